/*
 * Describes the HTTP endpoints for user administration as a Retrofit interface: reads by
 * organisation id, saving one user or a list, deleting by id, and a permissions query over several
 * user ids. Paths resolve against the base URL of the Retrofit instance that builds it.
 */
package su.veltatec.mis.plugins.desk.users.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import su.veltatec.mis.plugins.desk.users.service.dto.DataByOrg;
import su.veltatec.mis.plugins.desk.users.service.dto.User;
import su.veltatec.mis.plugins.desk.users.service.dto.UserPermission;
import su.veltatec.mis.plugins.desk.users.service.dto.UsersDict;

public interface AdministrationApi {

  @GET(value = "administration/dict/users/")
  Call<UsersDict> getUsersDict();

  @GET(value = "administration/user/org/")
  Call<List<User>> getUsers(@Query("orgid") long orgId);

  @GET(value = "administration/user/dataorg/")
  Call<DataByOrg> getDataByOrg(@Query("orgid") long orgId);

  @POST(value = "administration/user/save/")
  Call<Long> saveUser(@Body User user);

  @POST(value = "administration/user/savelist/")
  Call<Void> saveUserList(@Body List<User> userList);

  @PUT(value = "administration/user/delete/")
  Call<Void> deleteUser(@Query("id") long userId);

  /**
   * Retrofit sends the list as one repeated userIds parameter per element, so an empty list adds
   * no parameter at all.
   */
  @GET(value = "administration/user/commonuserspermissions/")
  Call<List<UserPermission>> commonUserPermission(@Query("userIds") List<Long> userIds);
}
