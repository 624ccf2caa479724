package su.veltatec.mis.client.authentication.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import su.veltatec.mis.client.authentication.model.AuthUserInfo;
import su.veltatec.mis.client.main.model.User;

/**
 * Interface for connect to MIS server for authentication procedures
 */
public interface AuthApi {
    /**
     * Get request to server for authentication procedure.
     *
     * @param userInfo authentication information
     * @return authentication information from the server
     */
    @POST("/mis/api/auth")
    Call<User> getAuth(@Body AuthUserInfo userInfo);
}
