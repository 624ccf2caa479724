/*
 * Declares the booking server's HTTP endpoints as a Retrofit interface; Retrofit generates the
 * implementation, and ErService enqueues the Call that each method returns. Paths are relative and
 * resolve against the base URL given when the Retrofit instance is built. Arguments travel as
 * query parameters; only schedule day lists, appointments and medical files are sent as JSON
 * bodies through the configured converter. Because the interface is package-private, only classes
 * in this package can reach it.
 */
package su.veltatec.mis.plugins.desk.booking.service;

import java.time.LocalDate;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import su.veltatec.mis.plugins.common.service.dto.MedicalFile;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorScheduleDay;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorScheduleInfo;
import su.veltatec.mis.plugins.desk.booking.service.dto.ERDictMessage;
import su.veltatec.mis.plugins.desk.booking.service.dto.ScheduleDictMessage;
import su.veltatec.mis.plugins.desk.booking.service.dto.SeparateDepartment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;
import su.veltatec.mis.plugins.desk.booking.service.dto.Speciality;
import su.veltatec.mis.plugins.desk.booking.service.dto.Staff;

interface ErApi {
    @GET("er/specialities")
    Call<List<Speciality>> getAvailableSpeciality();

    @GET("er/separate-departments")
    Call<List<SeparateDepartment>> getSeparateDepartment(@Query("orgid") long orgId);

    @GET("er/erdict")
    Call<ERDictMessage> getERDict(@Query("orgid") long orgId);

    @GET("er/doctors/bysepdepart")
    Call<List<Staff>> getDoctorListBySeparateDepartment(@Query("sepdepid") long sepDepartId);

    @GET("er/doctors/bysepdepartandspec")
    Call<List<Staff>> getDoctorListBySeparateDepartmentAndSpeciality(@Query("sepdepid") long sepDepartId, @Query("specid") long specId);

    @GET("er/doctors/byorgandspec")
    Call<List<Staff>> getDoctorListByOrganizationAndSpeciality(@Query("orgid") long orgId, @Query("specid") long specId);

    @GET("er/specialities/byorg")
    Call<List<Speciality>> getSpecByOrg(@Query("orgid") long orgId);

    /**
     * This parameter is spelled sepDepartid, while the other endpoints use sepdepid. Retrofit
     * sends names exactly as written, so renaming either one changes the request the server
     * receives.
     */
    @GET("er/specialities/bydepart")
    Call<List<Speciality>> getSpecByDepart(@Query("sepDepartid") long sepDepartId);

    /**
     * Dates are plain strings here. ErService passes LocalDate.toString(), the ISO year-month-day
     * form, because the Gson date adapters are not used for query values.
     */
    @GET("er/schedules/info")
    Call<List<DoctorScheduleInfo>> getDoctorScheduleInfo(@Query("doctorid") long staffId, @Query("begindate") String beginDate, @Query("enddate") String endDate);

    @GET("er/scheduledict")
    Call<ScheduleDictMessage> getScheduleDict();

    /**
     * Sends the whole list of days as the JSON body, with the doctor id in the query. Call<Void>
     * means no response body is decoded.
     */
    @POST("er/schedules")
    Call<Void> saveSchedule(@Query("doctorId") long staffId, @Body List<DoctorScheduleDay> doctorScheduleDayList);

    @GET("er/schedules/info/oneday")
    Call<DoctorScheduleDay> getDoctorScheduleOneDay(@Query("doctorid") long staffId, @Query("date") String date);

    /**
     * Removing a schedule day and removing an appointment both use PUT with the id in the query,
     * not DELETE.
     */
    @PUT("er/schedules/delete/oneday")
    Call<Void> deleteDoctorScheduleDay(@Query("dayid") long dayId);

    @GET("er/schedules/info/getdaysbydoct")
    Call<List<LocalDate>> getScheduleDaysByDoctor(@Query("doctorid") long staffId);

    /**
     * If scheduleTypeCode is null, Retrofit leaves that parameter out of the URL instead of
     * sending an empty value.
     */
    @GET("er/schedules/slot")
    Call<List<Slot>> getSlotsByDoctor(@Query("doctorId") long staffId, @Query("date") String date, @Query("scheduleTypeCode") String scheduleTypeCode);

    /**
     * The appointment is posted as a JSON body, and the reply body is decoded as a single Long.
     */
    @POST("er/appointment/create")
    Call<Long> createAppointment(@Body Appointment appointment);

    @PUT("er/appointment/delete")
    Call<Long> deleteAppointment(@Query("id") long appointmentId, @Query("reason") String reason);

    @PUT("er/appointment/setcomment")
    Call<Void> setAppointmentComment(@Query("id") long appointmentId, @Query("comment") String comment);

    @PUT("er/appointment/setaddress")
    Call<Void> setAppointmentAddress(@Query("id") long appointmentId, @Query("address") String address);

    @GET("er/appointment/infobypers")
    Call<List<Appointment>> getAppointmentHistoryByPers(@Query("persid") long personId, @Query("orgid") long organizationId);

    /**
     * The person id goes in the query, while the MedicalFile itself is the JSON body.
     */
    @POST("er/medicalfile/setmedicalfile")
    Call<Void> setMedicalFile(@Query("personid") long personId, @Body MedicalFile medicalFile);

    @GET("er/medicalfile/info")
    Call<MedicalFile> getMedicalFile(@Query("personid") long personId, @Query("orgid") long organizationId);
}
