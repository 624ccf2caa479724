/*
 * Retrofit declaration of three POST endpoints under dict-loader/staff; each sends its model as
 * the request body and expects no response body, and depart and person also send ogrn as a query.
 */
package su.veltatec.mis.plugins.desk.loader.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import su.veltatec.mis.plugins.desk.loader.model.Depart;
import su.veltatec.mis.plugins.desk.loader.model.MO;
import su.veltatec.mis.plugins.desk.loader.model.Person;

public interface DictLoaderApi {

    @POST("dict-loader/staff/mo")
    Call<Void> loadMO(@Body MO mo);

    @POST("dict-loader/staff/depart")
    Call<Void> loadDepart(@Query("ogrn") String ogrn, @Body Depart depart);

    @POST("dict-loader/staff/person")
    Call<Void> loadPerson(@Query("ogrn") String ogrn, @Body Person person);
}
