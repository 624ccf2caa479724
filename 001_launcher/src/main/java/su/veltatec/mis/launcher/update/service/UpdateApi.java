/*
 * Retrofit interface for fetching the latest Version from the update server.
 */
package su.veltatec.mis.launcher.update.service;

import retrofit2.Call;
import retrofit2.http.POST;

import su.veltatec.mis.launcher.update.model.Version;

public interface UpdateApi {
    /**
     * A leading slash resolves this path from the host root of the base URL and drops any path the
     * base URL has.
     */
    @POST("/mis/api/update/v1/version")
    Call<Version> getVersion();
}
