/*
 * Gives the booking screens an asynchronous client for the booking server; every public method
 * returns a stage that completes later, so callers never block on network I/O. The constructor
 * wires an OkHttp client, a Gson instance with java.time adapters and Retrofit into one ErApi
 * proxy that all methods share. Except for the doctor list by speciality, each method creates a
 * CompletableFuture, enqueues the matching ErApi call with a ServiceCallback that is responsible
 * for completing it, and returns the future at once. LocalDate arguments are turned into ISO
 * strings before they reach the query.
 */
package su.veltatec.mis.plugins.desk.booking.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import su.veltatec.mis.plugins.common.service.ServiceCallback;
import su.veltatec.mis.plugins.common.service.dto.MedicalFile;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorScheduleDay;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorScheduleInfo;
import su.veltatec.mis.plugins.desk.booking.service.dto.ERDictMessage;
import su.veltatec.mis.plugins.common.service.dto.LocalDateAdapter;
import su.veltatec.mis.plugins.common.service.dto.LocalDateTimeAdapter;
import su.veltatec.mis.plugins.common.service.dto.LocalTimeAdapter;
import su.veltatec.mis.plugins.desk.booking.service.dto.ScheduleDictMessage;
import su.veltatec.mis.plugins.desk.booking.service.dto.SeparateDepartment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;
import su.veltatec.mis.plugins.desk.booking.service.dto.Speciality;
import su.veltatec.mis.plugins.desk.booking.service.dto.Staff;

public class ErService {
    /**
     * The Retrofit proxy is created once in the constructor and used by every call; each ErService
     * instance builds its own HTTP client and proxy.
     */
    private final ErApi api;

    public ErService() {
        // BASIC level logs the request line and response code of every call, not the bodies with
        // patient and appointment data.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Only the connect timeout is set, to one minute; the read and write timeouts keep
        // OkHttp's defaults.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.MINUTES).addInterceptor(logging).build();
        // The adapters tell Gson how to read and write LocalDateTime, LocalTime and LocalDate in
        // request and response bodies, such as the day list returned by getScheduleDaysByDoctor.
        // Their text format is defined in the adapter classes.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                .registerTypeAdapter(LocalTime.class, new LocalTimeAdapter())
                .registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
                .create();
        // The base URL comes from the server.uri system property, which must be set before
        // construction. Retrofit rejects a null base URL and one whose path does not end in a
        // slash, and that trailing slash is what makes the relative er/ paths resolve beneath it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("server.uri"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
        // create returns a dynamic proxy; no network traffic happens until a method's Call is
        // enqueued.
        api = retrofit.create(ErApi.class);
    }

    // Returns a fixed stub list regardless of the speciality
    public CompletionStage<List<Staff>> getAvailableDoctorsBySpeciality(long specialityId) {
        // This future is completed before it is returned, so stages chained onto it run at once on
        // the calling thread, whereas on the other methods they run only after the HTTP reply
        // arrives.
        CompletableFuture<List<Staff>> result = new CompletableFuture<>();
        List<Staff> doctorList = new ArrayList<>();
        // The three entries have ids 1 to 3 and all carry the same post.
        doctorList.add(Staff.create(1, "Иванов И. B.", "Врач-терапевт"));
        doctorList.add(Staff.create(2, "Петров И. B.", "Врач-терапевт"));
        doctorList.add(Staff.create(3, "Сидоров И. B.", "Врач-терапевт"));
        result.complete(doctorList);
        return result;
    }

    public CompletionStage<List<SeparateDepartment>> getSeparateDepartment(long organizationId) {
        CompletableFuture<List<SeparateDepartment>> result = new CompletableFuture<>();
        // enqueue returns immediately and runs the request on OkHttp's threads, after which
        // ServiceCallback completes result. Dependent stages added without an executor may
        // therefore run on that network thread rather than on the JavaFX application thread.
        api.getSeparateDepartment(organizationId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<ERDictMessage> getERDict(long organizationId) {
        CompletableFuture<ERDictMessage> result = new CompletableFuture<>();
        api.getERDict(organizationId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<Staff>> getDoctorsBySeparateDepartment(long separateDepartmentId) {
        CompletableFuture<List<Staff>> result = new CompletableFuture<>();
        api.getDoctorListBySeparateDepartment(separateDepartmentId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<Staff>> getDoctorListBySeparateDepartmentAndSpeciality(long separateDepartmentId, long specialityId) {
        CompletableFuture<List<Staff>> result = new CompletableFuture<>();
        // Both ids go into the query; no local check is made that the department and the
        // speciality belong together.
        api.getDoctorListBySeparateDepartmentAndSpeciality(separateDepartmentId, specialityId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<Staff>> getDoctorListByOrganizationAndSpeciality(long organizationId, long specialityId) {
        CompletableFuture<List<Staff>> result = new CompletableFuture<>();
        api.getDoctorListByOrganizationAndSpeciality(organizationId, specialityId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<Speciality>> getSpecialityListByOrg(long organizationId) {
        CompletableFuture<List<Speciality>> result = new CompletableFuture<>();
        api.getSpecByOrg(organizationId).enqueue(new ServiceCallback<>(result));
        return result;
    }
    public CompletionStage<List<Speciality>> getSpecialityListBySeparateDepartment(long separateDepartmentId) {
        CompletableFuture<List<Speciality>> result = new CompletableFuture<>();
        api.getSpecByDepart(separateDepartmentId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<DoctorScheduleInfo>> getDoctorScheduleInfo(long staffId, LocalDate beginDate, LocalDate endDate) {
        CompletableFuture<List<DoctorScheduleInfo>> result = new CompletableFuture<>();
        // toString sends each date in ISO year-month-day form. A null date throws a
        // NullPointerException here, before any request is made.
        api.getDoctorScheduleInfo(staffId, beginDate.toString(), endDate.toString()).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<ScheduleDictMessage> getScheduleDict() {
        CompletableFuture<ScheduleDictMessage> result = new CompletableFuture<>();
        api.getScheduleDict().enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<Void> saveSchedule(long staffId, List<DoctorScheduleDay> doctorScheduleDayList) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The list is sent as the JSON body, and staffId travels as the doctorId query parameter.
        api.saveSchedule(staffId, doctorScheduleDayList).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<DoctorScheduleDay> getDoctorScheduleOneDay(long staffId, LocalDate date) {
        CompletableFuture<DoctorScheduleDay> result = new CompletableFuture<>();
        // The same ISO date conversion applies here; a null date fails before anything is sent.
        api.getDoctorScheduleOneDay(staffId, date.toString()).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<Void> deleteDoctorScheduleDay(long dayId) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // dayId identifies a stored schedule day, not a doctor, whereas getDoctorScheduleOneDay
        // looks a day up by doctor and date.
        api.deleteDoctorScheduleDay(dayId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<LocalDate>> getScheduleDaysByDoctor(long staffId) {
        CompletableFuture<List<LocalDate>> result = new CompletableFuture<>();
        api.getScheduleDaysByDoctor(staffId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<List<Slot>> getSlotsByDoctor(long staffId, LocalDate date, String scheduleTypeCode) {
        CompletableFuture<List<Slot>> result = new CompletableFuture<>();
        // The date is sent in ISO form like the other date methods, and scheduleTypeCode is passed
        // through unchanged.
        api.getSlotsByDoctor(staffId, date.toString(), scheduleTypeCode).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<Long> createAppointment(Appointment appointment) {
        CompletableFuture<Long> result = new CompletableFuture<>();
        // The appointment is serialized with the same Gson instance, so its java.time fields use
        // the registered adapters.
        api.createAppointment(appointment).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<Long> deleteAppointment(long appointmentId, String reason) {
        CompletableFuture<Long> result = new CompletableFuture<>();
        // The reason is sent as a query value, so Retrofit URL-encodes it; text with spaces or
        // Cyrillic letters is escaped in the URL instead of being sent in a body.
        api.deleteAppointment(appointmentId, reason).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<Void> setAppointmentComment(long appointmentId, String comment) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The comment text is likewise URL-encoded into the query string.
        api.setAppointmentComment(appointmentId, comment).enqueue(new ServiceCallback<>(result));
        return result;
    }
    public CompletionStage<Void> setAppointmentAddress(long appointmentId, String address) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The address is also URL-encoded into the query rather than sent as a body.
        api.setAppointmentAddress(appointmentId, address).enqueue(new ServiceCallback<>(result));
        return result;
    }

    /**
     * This method is declared to return CompletableFuture rather than CompletionStage, so callers
     * also get methods such as join and complete on the result.
     */
    public CompletableFuture<List<Appointment>> getAppointmentHistoryByPerson(long personId, long organizationId){
        CompletableFuture<List<Appointment>> result = new CompletableFuture<>();
        api.getAppointmentHistoryByPers(personId, organizationId).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<Void> setMedicalFile(long personId, MedicalFile medicalFile) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The medical file is the JSON body and the person id is the query parameter; reading it
        // back through getMedicalFile also needs the organization id.
        api.setMedicalFile(personId, medicalFile).enqueue(new ServiceCallback<>(result));
        return result;
    }

    public CompletionStage<MedicalFile> getMedicalFile(long personId, long organizationId) {
        CompletableFuture<MedicalFile> result = new CompletableFuture<>();
        // Both ids go in the query, and the reply is decoded into a single MedicalFile.
        api.getMedicalFile(personId, organizationId).enqueue(new ServiceCallback<>(result));
        return result;
    }

}
