/*
 * Holds the FHIR server endpoints, the LOINC and naming-system URLs, and the program code. Every
 * derived URL is made by plain string concatenation onto one of two base URLs, so each base must
 * keep its trailing slash.
 */
package nl.melranex.apps.spiro.constants;

public class SPIRO_CONSTANTS {
	public static final String GZM8_FHIR_BASE_URL = "https://www.health-portal.example/gzm/gzm8/api-alias/fhir-v1/";
	public static final String GZM_FHIR_BASE_URL = "https://www.health-portal.example/gzm/api/fhir-v1/";
	public static final String GZM_PERSON_EXTERNAL_ID = "https://www.health-portal.example/gzm/gzm8/persoon/SPIROMIR/id";
    public static final String SUBMIT_OBSERVATION = GZM8_FHIR_BASE_URL + "Observation";
    public static final String FHIR_STRUCTURE_DEFINITION_BASE_URL = GZM_FHIR_BASE_URL + "StructureDefinition/";

	/**
	 * Appends the id to the base, so id 42 gives the base URL followed by Patient/42.
	 */
	public static String getPatientResourceLink(String mappedPatientID) {
		return GZM_FHIR_BASE_URL + "Patient/" + mappedPatientID;
	}

	public static final String LOINC_URL = "http://loinc.org";

    public static final String GZM_OBSERVATION_CODES_URL = GZM_FHIR_BASE_URL + "NamingSystem/observation-codes";

	public static final String GZM_OBSERVATION_PACKETS_URL = GZM_FHIR_BASE_URL + "NamingSystem/observation-packets";

    public static final String PROGRAM_CODE = "SPIROMIR";

}
