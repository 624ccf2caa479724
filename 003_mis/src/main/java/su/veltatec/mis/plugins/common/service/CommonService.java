/*
 * Wraps the Retrofit interface CommonApi so that each server call returns a CompletionStage
 * instead of blocking. The constructor builds one OkHttp client and one Gson instance that knows
 * the java.time adapters. Each public method then creates a CompletableFuture, enqueues the
 * matching Retrofit call and returns the future at once. The future is handed to ServiceCallback
 * together with the call, and this class never completes it itself, so continuations may run on
 * whatever thread that callback uses.
 */
package su.veltatec.mis.plugins.common.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import su.veltatec.mis.plugins.common.service.dto.Insurance;
import su.veltatec.mis.plugins.common.service.dto.LocalDateAdapter;
import su.veltatec.mis.plugins.common.service.dto.LocalDateTimeAdapter;
import su.veltatec.mis.plugins.common.service.dto.LocalTimeAdapter;
import su.veltatec.mis.plugins.common.service.dto.Organization;
import su.veltatec.mis.plugins.common.service.dto.Person;
import su.veltatec.mis.plugins.common.service.dto.PersonDict;

public class CommonService {

	/**
	 * Retrofit-generated implementation of CommonApi; built once in the constructor and shared by
	 * all calls of this instance.
	 */
	private final CommonApi api;

	public CommonService() {

		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		// BASIC level logs each request line and response code, not the bodies with the patient data they carry.
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
		// Only the connect timeout is raised to one minute; read and write timeouts keep OkHttp's
		// defaults.
		OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.MINUTES)
				.addInterceptor(logging).build();

		// Gson has no built-in adapters for java.time types, so the date and time fields of the
		// DTOs go through these registered adapters.
		Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
				.registerTypeAdapter(LocalTime.class, new LocalTimeAdapter())
				.registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
				.create();

		// The base URL comes from the server.uri system property, which must be set before
		// construction, since Retrofit rejects a null base URL.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(System.getProperty("server.uri"))
				.addConverterFactory(GsonConverterFactory.create(gson))
				.client(okHttpClient)
				.build();

		api = retrofit.create(CommonApi.class);
	}

	/**
	 * Parameter order differs from CommonApi, which takes inMPI first; each search method here
	 * passes the arguments in the interface's order. The returned stage has no link to the
	 * Retrofit Call, so cancelling it does not cancel the HTTP request.
	 */
	public CompletionStage<List<Person>> searchPatientByFio(Person pers, boolean inMPI) {
		CompletableFuture<List<Person>> result = new CompletableFuture<>();
		api.searchPatientByFio(inMPI,pers).enqueue(new ServiceCallback<>(result));
		return result;
	}

	public CompletionStage<List<Person>> searchPatientByEnp(String enp, boolean inMPI) {
		CompletableFuture<List<Person>> result = new CompletableFuture<>();
		api.searchPatientByEnp(inMPI,enp).enqueue(new ServiceCallback<>(result));
		return result;
	}

	public CompletionStage<List<Person>> searchPatientBySnils(String snils, boolean inMPI) {
		CompletableFuture<List<Person>> result = new CompletableFuture<>();
		api.searchPatientBySnils(inMPI,snils).enqueue(new ServiceCallback<>(result));
		return result;
	}
	
	public CompletionStage<List<Person>> searchPatientByInsurance(Insurance insurance, boolean inMPI) {
		CompletableFuture<List<Person>> result = new CompletableFuture<>();
		api.searchPatientByInsurance(inMPI,insurance).enqueue(new ServiceCallback<>(result));
		return result;
	}

	public CompletionStage<Person> getPatientInfo(Person pers) {
		CompletableFuture<Person> result = new CompletableFuture<>();
		api.getPatientInfo(pers).enqueue(new ServiceCallback<>(result));
		return result;
	}

	public CompletionStage<Void> setPhone(long personId, String phone) {
		CompletableFuture<Void> result = new CompletableFuture<>();
		api.setPhone(personId,phone).enqueue(new ServiceCallback<>(result));
		return result;
	}

	public CompletionStage<Void> setAddress(long personId, String address) {
		CompletableFuture<Void> result = new CompletableFuture<>();
		api.setAddress(personId,address).enqueue(new ServiceCallback<>(result));
		return result;
	}

	public CompletionStage<Void> setJob(long personId, String job) {
		CompletableFuture<Void> result = new CompletableFuture<>();
		api.setJob(personId,job).enqueue(new ServiceCallback<>(result));
		return result;
	}

	public CompletionStage<PersonDict> getPersonDict() {
		CompletableFuture<PersonDict> result = new CompletableFuture<>();
		api.getPersonDict().enqueue(new ServiceCallback<>(result));
		return result;
	}

	public CompletionStage<List<Organization>> getSmoByRegion(long regionId) {
		CompletableFuture<List<Organization>> result = new CompletableFuture<>();
		api.getSmoByRegion(regionId).enqueue(new ServiceCallback<>(result));
		return result;
	}

	public CompletionStage<Long> createPerson(Person pers) {
		CompletableFuture<Long> result = new CompletableFuture<>();
		api.createPerson(pers).enqueue(new ServiceCallback<>(result));
		return result;
	}

}
