/*
 * Declares the server's role-administration endpoints for Retrofit, which turns each method into
 * an HTTP call under the base URL set in AdministrationService. Every argument is sent as a query
 * parameter, and list arguments repeat the parameter once per element. The PUT methods carry no
 * body and return Call<Void>; the rest return Gson-decoded lists or sets.
 */
package su.veltatec.mis.plugins.desk.roles.service;

import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import su.veltatec.mis.plugins.desk.users.service.dto.Organization;
import su.veltatec.mis.plugins.desk.roles.service.dto.Role;
import su.veltatec.mis.plugins.desk.roles.service.dto.Staff;

public interface AdministrationApi
{
    @GET("administration/roles/org")
    Call<List<Organization>> getOrganizationByUserId(@Query("userId") long userId);

    @GET("administration/roles/staff")
    Call<List<Staff>> getStaffByOrganizationId(@Query("orgId") long orgId);

    @GET("administration/roles/allroles")
    Call<List<Role>> getAllRoles();

    @GET("administration/roles/rolesforuser")
    Call<List<Role>> getRolesForStaff(@Query("userId") long userId);

    @PUT("administration/roles/changerolesforstaff")
    Call<Void> changeRolesForStaff(@Query("staffId") long staffID, @Query("rolesIDs") List<Long> rolesIDs);

    @GET("administration/roles/getallrolesforfewstaffs")
    Call<Set<Long>> getAllRolesForFewStaffs(@Query("staffIds")List<Long> staffIds);

    @PUT("administration/roles/changemanystaffroles")
    Call<Void> changeManyStaffRoles(@Query("staffIds") List<Long> staffIds, @Query("rolesIds") List<Long> rolesIds);

}
