/*
 * Builds one Retrofit client for AdministrationApi and wraps each endpoint as an asynchronous call
 * that hands back a CompletionStage. Each method creates a fresh CompletableFuture, enqueues the
 * Retrofit call with a ServiceCallback holding that future, and returns the future at once without
 * waiting for the response. How the future is completed on success, error status or failure rests
 * with ServiceCallback. The api field is set once in the constructor and shared by all methods.
 */
package su.veltatec.mis.plugins.desk.users.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import su.veltatec.mis.plugins.common.service.ServiceCallback;
import su.veltatec.mis.plugins.desk.users.service.dto.DataByOrg;
import su.veltatec.mis.plugins.desk.users.service.dto.User;
import su.veltatec.mis.plugins.desk.users.service.dto.UserPermission;
import su.veltatec.mis.plugins.desk.users.service.dto.UsersDict;

public class AdministrationService {

  private final AdministrationApi api;

  public AdministrationService() {

    // log request lines and response codes
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // BASIC level leaves out the bodies, so user records sent to save are not logged.
    logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

    // Only the connect timeout is raised to one minute; read and write timeouts keep OkHttp's
    // defaults.
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(1L, TimeUnit.MINUTES)
        .addInterceptor(logging)
        .build();

    Gson gson = new GsonBuilder().create();
    // The base URL comes from the server.uri system property, so it must be set before
    // construction: Retrofit rejects a null base URL, and one not ending in a slash, which the
    // relative endpoint paths need.
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(System.getProperty("server.uri"))
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(okHttpClient)
        .build();
    // Retrofit returns a dynamic proxy, so each interface method builds a new Call on every
    // invocation.
    this.api = retrofit.create(AdministrationApi.class);
  }

  public CompletionStage<UsersDict> getUsersDict() {
    CompletableFuture<UsersDict> res = new CompletableFuture<>();
    this.api.getUsersDict().enqueue(new ServiceCallback<>(res));
    return res;
  }

  public CompletionStage<List<User>> getUsers(long orgId) {
    CompletableFuture<List<User>> res = new CompletableFuture<>();
    this.api.getUsers(orgId).enqueue(new ServiceCallback<>(res));
    return res;
  }

  public CompletionStage<DataByOrg> getDataByOrg(long orgId) {
    CompletableFuture<DataByOrg> res = new CompletableFuture<>();
    this.api.getDataByOrg(orgId).enqueue(new ServiceCallback<>(res));
    return res;
  }

  public CompletionStage<Long> saveUser(User user) {
    CompletableFuture<Long> res = new CompletableFuture<>();
    this.api.saveUser(user).enqueue(new ServiceCallback<>(res));
    return res;
  }

  public CompletionStage<Void> saveUserList(List<User> userList) {
    CompletableFuture<Void> res = new CompletableFuture<>();
    this.api.saveUserList(userList).enqueue(new ServiceCallback<>(res));
    return res;
  }

  public CompletionStage<Void> deleteUser(long userId) {
    CompletableFuture<Void> res = new CompletableFuture<>();
    this.api.deleteUser(userId).enqueue(new ServiceCallback<>(res));
    return res;
  }

  public CompletionStage<List<UserPermission>> commonUserPermission(List<Long> userIds) {
    CompletableFuture<List<UserPermission>> res = new CompletableFuture<>();
    this.api.commonUserPermission(userIds).enqueue(new ServiceCallback<>(res));
    return res;
  }
}
