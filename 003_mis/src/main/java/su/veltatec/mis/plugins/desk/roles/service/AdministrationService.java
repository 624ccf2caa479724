/*
 * Wraps AdministrationApi so that each remote call starts asynchronously and comes back as a
 * future the caller can chain on. The constructor builds one OkHttp client and one Retrofit
 * instance per service object. Every method creates a fresh CompletableFuture, enqueues the
 * matching call and hands the future to a ServiceCallback, then returns at once without blocking
 * the caller's thread.
 */
package su.veltatec.mis.plugins.desk.roles.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import su.veltatec.mis.plugins.common.service.ServiceCallback;
import su.veltatec.mis.plugins.desk.users.service.dto.Organization;
import su.veltatec.mis.plugins.desk.roles.service.dto.Role;
import su.veltatec.mis.plugins.desk.roles.service.dto.Staff;

public class AdministrationService
{
    private final AdministrationApi api;

    public AdministrationService() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC level logs the request line and response code of every call, not the bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // A connection attempt may wait up to one minute before failing; read and write timeouts
        // keep OkHttp's defaults.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .addInterceptor(logging)
                .build();
        Gson gson = new GsonBuilder().create();
        // The server.uri system property must be set before construction and must end with a
        // slash, or Retrofit's builder throws; the paths in AdministrationApi are resolved against
        // it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("server.uri"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
        api = retrofit.create(AdministrationApi.class);
    }

    public CompletionStage<List<Organization>> getOrganizationByUserId(long userId) {
        CompletableFuture<List<Organization>> result = new CompletableFuture<>();
        // Completing the future, whether with the body or with an error, is left to
        // ServiceCallback; nothing in this method completes it.
        api.getOrganizationByUserId(userId)
                .enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<Staff>> getStaffByOrganizationId(long orgId){
        CompletableFuture<List<Staff>> result = new CompletableFuture<>();
        api.getStaffByOrganizationId(orgId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<Role>> getAllRoles(){
        CompletableFuture<List<Role>> result = new CompletableFuture<>();
        api.getAllRoles().enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<Role>> getRolesForStaff(long userId){
        CompletableFuture<List<Role>> result = new CompletableFuture<>();
        api.getRolesForStaff(userId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<Void> changeRolesForStaff(long staffID, List<Long> rolesIDs){
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The caller gets a Void stage, so it learns only whether the update call finished, not
        // which roles were stored.
        api.changeRolesForStaff(staffID, rolesIDs).enqueue(new ServiceCallback<>(result));
        return result;
    }

    /**
     * Unlike the methods above, this one and changeManyStaffRoles return CompletableFuture, so
     * callers can also join or complete it directly.
     */
    public CompletableFuture<Set<Long>> getAllRolesForFewStaffs(List<Long> staffIds) {
        CompletableFuture<Set<Long>> result = new CompletableFuture<>();
        api.getAllRolesForFewStaffs(staffIds).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletableFuture<Void> changeManyStaffRoles(List<Long> staffIds, List<Long> rolesIds) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        api.changeManyStaffRoles(staffIds, rolesIds)
                .enqueue(new ServiceCallback<>(result));
        return result;
    }

}
