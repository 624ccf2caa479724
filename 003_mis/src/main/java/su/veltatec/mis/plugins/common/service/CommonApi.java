/*
 * Declares the Retrofit endpoints for patient search, patient detail updates, reference lists and
 * patient creation, which CommonService turns into asynchronous calls. Every path starts with a
 * slash, so Retrofit resolves it against the host of the base URL and drops any path that URL
 * carries.
 */
package su.veltatec.mis.plugins.common.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import su.veltatec.mis.plugins.common.service.dto.Insurance;
import su.veltatec.mis.plugins.common.service.dto.Organization;
import su.veltatec.mis.plugins.common.service.dto.Person;
import su.veltatec.mis.plugins.common.service.dto.PersonDict;

/**
 * Package-private, so only code in this package, such as CommonService, can build calls from it.
 */
interface CommonApi {

	/**
	 * The Person goes out as a JSON request body through the Gson converter, with inMPI as a query
	 * parameter.
	 */
	@POST("/mis/api/patient_search/search/fio")
	Call<List<Person>> searchPatientByFio(
			@Query("inMPI") boolean inMPI,
			@Body Person person
			);

	@GET("/mis/api/patient_search/search/enp")
	Call<List<Person>> searchPatientByEnp(
			@Query("inMPI") boolean inMPI,
			@Query("enp") String enp
			);

	@GET("/mis/api/patient_search/search/snils")
	Call<List<Person>> searchPatientBySnils(
			@Query("inMPI") boolean inMPI,
			@Query("snils") String snils
			);

	@POST("/mis/api/patient_search/search/insurance")
	Call<List<Person>> searchPatientByInsurance(
			@Query("inMPI") boolean inMPI,
			@Body Insurance insurance
			);

	@POST("/mis/api/patient_search/search/info")
	Call<Person> getPatientInfo(
			@Body Person person
			);

	/**
	 * These three setters send their value as a query parameter and expect no response body.
	 */
	@PUT("/mis/api/patient_search/search/info/setphone")
	Call<Void> setPhone(@Query("personid") long personId, @Query("phone") String personPhone);

	@PUT("/mis/api/patient_search/search/info/setaddress")
	Call<Void> setAddress(@Query("personid") long personId, @Query("address") String personAddress);

	@PUT("/mis/api/patient_search/search/info/setjob")
	Call<Void> setJob(@Query("personid") long personId, @Query("job") String personJob);

	@GET("/mis/api/patient_search/dict/persdict")
	Call<PersonDict> getPersonDict();

	@GET("/mis/api/patient_search/dict/dictsmo")
	Call<List<Organization>> getSmoByRegion(@Query("regionid") long regionId);

	/**
	 * Posts the new Person and reads a single Long from the response body.
	 */
	@POST("/mis/api/patient_search/search/create")
	Call<Long> createPerson(@Body Person person);

}
