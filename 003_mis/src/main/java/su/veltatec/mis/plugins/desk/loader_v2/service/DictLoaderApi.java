/*
 * Retrofit interface that POSTs a Person body to dict-loader/staff/personbyoid with the oid as a
 * query parameter; the response body is discarded.
 */
package su.veltatec.mis.plugins.desk.loader_v2.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import su.veltatec.mis.plugins.desk.loader_v2.model.Person;

public interface DictLoaderApi {

    @POST("dict-loader/staff/personbyoid")
    Call<Void> loadPerson(@Query("oid") String oid, @Body Person person);

}
