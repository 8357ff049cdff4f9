/*
 * Holds one spirometry maneuver and serializes it as a FHIR-style Observation panel in JSON. A
 * caller builds a Result, appends flow or volume samples with addDataPoint, and fills the scores
 * through one of the setScores overloads. It then adds symptom remarks, a location and a Patient,
 * and finally calls toJson. toJson formats the start time once and builds two parallel lists:
 * getRelated writes "has-member" references, and getContained writes the observations those
 * references point at by local id. The Patient supplies predicted values and the quality message
 * used for the tip, and for FVC tests the A–F grade.
 */
package nl.melranex.apps.spiro.model.result;

import android.content.Context;
import android.util.Log;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.Patient;
import com.zalsaren.spirobanksmartsdk.ResultsFvc;
import com.zalsaren.spirobanksmartsdk.ResultsPefFev1;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nl.melranex.apps.base.model.Location;
import nl.melranex.apps.spiro.constants.SPIRO_CONSTANTS;
import nl.melranex.apps.spirogram.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One zalsaren maneuver: its curve, its scores and the patient's symptom remarks. toJson turns
 * it into a FHIR Observation panel whose "related" entries reference the observations in
 * "contained" by id.
 */
public class Result {
    /**
     * Stamped at construction and formatted in UTC as the effectiveDateTime of the panel and of
     * every contained observation.
     */
    private final Date startedAt;
    private final Device.TestType testType;
    /**
     * Milliseconds between consecutive samples; getDataPoints turns the sample index times this
     * value into seconds.
     */
    private final int stepSize;
    /**
     * Samples in arrival order, so the list index is the sample number. getDataPoints() hands out
     * this same list, not a copy.
     */
    private List<Float> dataPoints = new ArrayList<>();
    /**
     * Stays null after the (Date, TestType, int) constructor; setLocation must be called before
     * toJson, because getRelated and getContained read its coordinates.
     */
    private Location location;

    /**
     * Filled from the SDK's centilitre getters (cL and cL/s); getContained divides these by 100 to
     * report litres and L/s.
     */
    private int fev1;
    private int pef;
    private int qualityCode;
    /**
     * Milliseconds; getContained reports it in seconds.
     */
    private int duration;

    // Fvc specific values
    private Integer fef2575 = null;
    /**
     * Boxed and null until an FVC setScores overload runs. getResultsFvc and getContained unbox
     * them for FVC tests, so these must be set before either is used.
     */
    private Integer fev6 = null;
    private Float fev1_fvc = null;
    private Integer fvc = null;
    /**
     * Set only by setFvcTarget and otherwise stays null when written as the TARGET value.
     */
    private Float fvcTarget = null;

    // PefFev1 specific values
    private Integer eVol = null;
    /**
     * Set only by the PefFev1 setScores overloads.
     */
    private Integer pefTime = null;

    /**
     * The empty default means no NOTE observation is written; setRemarks may also store null,
     * which getRelated and getContained both check for.
     */
    private String note = "";

    /**
     * Symptom scores kept as floats; getContained rounds each to the nearest whole number when
     * writing it.
     */
    private float buitenAdem = 0;
    private float hoesten = 0;
    private float piepen = 0;
    private float pijnOpBorst = 0;
    private float sputum = 0;
    private float maagzuur = 0;

    /**
     * Only stored and read through isSubmitted and setSubmitted in this class.
     */
    private boolean submitted = false;

    // These parameters are needed to calculate grade
    private Patient patient;

    /**
     * Packs the stored FVC scores into the SDK's ResultsFvc type so they can be handed to
     * patient.getQualityMessage. It is created only by getResultsFvc.
     */
    public class FvcResult extends ResultsFvc {
        private FvcResult(int pef, int fev1, int fvc, int qualityCode, int fev6, int fef2575) {
            super(pef, fev1, fvc, qualityCode, fev6, fef2575);
        }
    }

    /**
     * Sets the start time to the moment of construction and takes the location up front.
     */
    public Result(Device.TestType testType, int stepSize, Location location) {
        this.startedAt = new Date();
        this.testType = testType;
        this.stepSize = stepSize;
        this.location = location;
    }

    /**
     * Takes an explicit start time but leaves location null.
     */
    public Result(Date startedAt, Device.TestType testType, int stepSize) {
        this.startedAt = startedAt;
        this.testType = testType;
        this.stepSize = stepSize;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Device.TestType getTestType() {
        return testType;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location l) {
        location = l;
    }

    public int getStepSize() {
        return stepSize;
    }

    /**
     * Appends one sample; the new sample's position in the list fixes its timestamp as index ×
     * stepSize ms.
     */
    public void addDataPoint(float volume) {
        dataPoints.add(volume);
    }

    public List<Float> getDataPoints() {
        return dataPoints;
    }

    /**
     * Leaves eVol and pefTime untouched, so values from an earlier PefFev1 call survive.
     */
    public void setScores( // Fvc specific
                           int fef2575, int fev1,
                           float fev1_fvc, int fev6,int fvc,
                           // General
                           int pef, int quality, int duration) {
        this.fev1 = fev1;
        this.pef = pef;
        this.qualityCode = quality;
        this.duration = duration;
        this.fef2575 = fef2575;
        this.fev6 = fev6;
        this.fev1_fvc = fev1_fvc;
        this.fvc = fvc;
    }

    /**
     * Leaves the FVC-only fields untouched; for an FVC test they stay null unless set elsewhere.
     */
    public void setScores( // PefFev1 specific
                           int eVol, int fev1, int pef, int pefTime,
                           // General
                           int quality, int duration) {
        this.fev1 = fev1;
        this.pef = pef;
        this.qualityCode = quality;
        this.duration = duration;
        this.eVol = eVol;
        this.pefTime = pefTime;
    }

    /**
     * Copies every FVC score from the SDK result; duration comes from the caller.
     */
    public void setScores(ResultsFvc res, int duration) {
        this.fef2575 = res.getFef2575_cLs();
        this.fev1 = res.getFev1_cL();
        this.fev1_fvc = res.getFev1_Fvc_pcnt();
        this.fev6 = res.getFev6_cl();
        this.fvc = res.getFvc_cL();
        this.pef = res.getPef_cLs();
        this.qualityCode = res.getQualityCode();
        this.duration = duration;
    }

    public void setScores(ResultsPefFev1 res, int duration) {
        this.eVol = res.geteVol_mL();
        this.fev1 = res.getFev1_cL();
        this.pef = res.getPef_cLs();
        this.pefTime = res.getPefTime_msec();
        this.qualityCode = res.getQualityCode();
        this.duration = duration;
    }

    /**
     * The float is boxed, so after this call the TARGET observation carries a number.
     */
    public void setFvcTarget(float target) {
        this.fvcTarget = target;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setBuitenAdem(float aantal) {
        buitenAdem = aantal;
    }

    public void setHoesten(float aantal) {
        hoesten = aantal;
    }

    public void setPiepen(float aantal) {
        piepen = aantal;
    }

    public void setPijnOpBorst(float aantal) {
        pijnOpBorst = aantal;
    }

    public void setSputum( float aantal) {
        sputum = aantal;
    }

    public void setMaagzuur(float aantal) {
        maagzuur = aantal;
    }

    public int getFev1() { return fev1; }
    public int getPef() { return pef; }
    public int getQualityCode() { return qualityCode; }
    public int getDuration() { return duration; }

    public Integer getFef2575() { return fef2575; }
    public Integer getFev6() { return fev6; }
    public Float getFev1_fvc() { return fev1_fvc; }
    public Integer getFvc() { return fvc; }
    public Float getFvcTarget() { return fvcTarget; }

    public void setPatient(Patient patient) { this.patient = patient; }
    public Patient getPatient() { return patient; }

    /**
     * Requires patient to be set. The code comes from the SDK's judgement of the stored FVC
     * scores.
     */
    public int getQualityMessageCode() {
        return patient.getQualityMessage(getResultsFvc());
    }

    /**
     * Maps the SDK message code 0–6 to a localized string. Only code 4 counts as a good maneuver
     * in calculateFvcQualityControlGrade.
     */
    public String getQualityMessage(Context appContext) {
        int msgCode = patient.getQualityMessage(getResultsFvc());
        switch (msgCode) {
            case 0: // hesitate
                return appContext.getString(R.string.qual_msg_hesitate);
            case 1: // faster
                return  appContext.getString(R.string.qual_msg_faster);
            case 2: // longer
                return appContext.getString(R.string.qual_msg_longer);
            case 3: // abrupt
                return appContext.getString(R.string.qual_msg_abrupt);
            case 4: // good
                return appContext.getString(R.string.qual_msg_good);
            case 5: // early
                return appContext.getString(R.string.qual_msg_early);
            case 6: // coughing
                return appContext.getString(R.string.qual_msg_coughing);
            default:
                // An unlisted code only logs a warning and falls through to the empty-string
                // return.
                Log.w("result", "We shouldn't reach this code, missed a case? val=" + msgCode);
        }
        return "";
    }

    public Integer getEVol() { return eVol; }
    public Integer getPefTime() { return pefTime; }

    /**
     * Replaces the note and all six symptom scores in one call.
     */
    public void setRemarks( String note,
                            float buitenAdem,
                            float hoesten,
                            float piepen,
                            float pijnOpBorst,
                            float sputum,
                            float maagzuur) {
        this.note = note;
        this.buitenAdem = buitenAdem;
        this.hoesten = hoesten;
        this.piepen = piepen;
        this.pijnOpBorst = pijnOpBorst;
        this.sputum = sputum;
        this.maagzuur = maagzuur;
    }

    public String getNote() {return note; }
    public float getBuitenAdem() {return buitenAdem; }
    public float getHoesten() {return hoesten; }
    public float getPiepen() {return piepen; }
    public float getPijnOpBorst() {return pijnOpBorst;}
    public float getSputum() {return sputum; }
    public float getMaagzuur() {return maagzuur; }


    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean res) {
        submitted = res;
    }

    /**
     * Builds a fresh SDK object on each call from the current fields; any test type other than Fvc
     * gets null.
     */
    public ResultsFvc getResultsFvc() {
        if (testType == Device.TestType.Fvc) {
            return new FvcResult(pef, fev1, fvc, qualityCode, fev6, fef2575);
        }
        return null;
    }

    // Returns the fvc quality control grade, or null for other test types
    public Character calculateFvcQualityControlGrade()
    {
        if ( testType != Device.TestType.Fvc) return null;
        // F when the maneuver didn't get the "good" quality message, otherwise
        // A - D by how far FEV1 (and for A also FEV6) fall below the predicted
        // values, compared in cL.

        int graderFev1Predicted = (int)(patient.getFev1Predicted_L() * 100);
        int graderFev6Predicted = (int)(patient.getFev6Predicted_L() * 100);
        // Needs patient set; this is the same code that toJson writes as TIP.
        int maneuverQualityCode = getQualityMessageCode();

        // incorrect test
        if (maneuverQualityCode != 4) {  // Not "you did a good job"
            // Any message other than 4, such as 1 for "faster", grades F regardless of the
            // volumes.
            return 'F';
        }

        /** Grade A */
        if ((graderFev1Predicted - fev1) < 10 && (graderFev6Predicted - (fev6)) < 10) {
            return 'A';
        }
        /** Grade B */

        if (graderFev1Predicted - fev1 < 15) {
            return 'B';
        }

        /** Grade C */

        if (graderFev1Predicted - fev1 < 20) {
            // A difference of exactly 15 fails B and lands here; exactly 20 falls through to D.
            return 'C';
        }
        return 'D';
    }

    /**
     * Builds one FHIR coding entry: system, code and display.
     */
    private JSONObject getCodeObject(String system, String code, String display) throws JSONException {
        JSONObject codingObj = new JSONObject();
        codingObj.put("system", system);
        codingObj.put("code", code);
        codingObj.put("display", display);
        return codingObj;
    }

    /**
     * The "#" prefix makes the reference point at the contained observation whose "id" equals
     * localId, so each id used here must also be produced by getContained.
     */
    private JSONObject getRelatedObject(String display, String localId) throws JSONException {
        JSONObject targetObj = new JSONObject();
        targetObj.put("display", display);
        targetObj.put("reference", "#" + localId);
        JSONObject obj = new JSONObject();
        obj.put("type", "has-member");
        obj.put("target", targetObj);
        return obj;
    }

    /**
     * Shared shape for numeric observations. value may be a BigDecimal, Float, Double, Integer or
     * Character, depending on the caller.
     */
    private JSONObject getContainedQuantityObject(String id, String system, String code, String display, JSONObject subject, String effectiveDateTime, Object value, String valueCode) throws JSONException{
        JSONArray codingArray = new JSONArray();
        codingArray.put(getCodeObject(system, code, display));
        JSONObject codingObj = new JSONObject();
        codingObj.put("coding", codingArray);
        JSONObject valueQuantity = new JSONObject();
        valueQuantity.put("value", value);
        // An empty unit skips the "code" key, which is how the unitless tip, coordinates and
        // symptom scores are written.
        if (!valueCode.isEmpty()) {
            valueQuantity.put("code", valueCode);
        }
        JSONObject quantityObj = new JSONObject();
        quantityObj.put("resourceType", "Observation");
        quantityObj.put("id", id);
        quantityObj.put("effectiveDateTime", effectiveDateTime);
        quantityObj.put("code", codingObj);
        quantityObj.put("subject", subject);
        quantityObj.put("valueQuantity", valueQuantity);
        quantityObj.put("status", "final");
        return quantityObj;
    }

    /**
     * Same wrapper as the quantity version but with valueString; it is used for the QUAL grade
     * character and the free-text note.
     */
    private JSONObject getContainedStringObject(String id, String system, String code, String display, JSONObject subject, String effectiveDateTime, Object value) throws JSONException{
        JSONArray codingArray = new JSONArray();
        codingArray.put(getCodeObject(system, code, display));
        JSONObject codingObj = new JSONObject();
        codingObj.put("coding", codingArray);

        JSONObject stringObj = new JSONObject();
        stringObj.put("resourceType", "Observation");
        stringObj.put("id", id);
        stringObj.put("effectiveDateTime", effectiveDateTime);
        stringObj.put("code", codingObj);
        stringObj.put("subject", subject);
        stringObj.put("valueString", value);
        stringObj.put("status", "final");
        return stringObj;
    }


    /**
     * Lists the members of the panel. Its conditions (test type, non-zero coordinates, non-empty
     * note) must stay in step with getContained so every "#id" has a matching contained entry.
     */
    private JSONArray getRelated() throws JSONException {
        JSONArray relatedArray = new JSONArray();
        relatedArray.put(getRelatedObject("FEV1", "FEV1"));
        relatedArray.put(getRelatedObject("FEV1 REF", "FEV1REF"));
        relatedArray.put(getRelatedObject("PEF", "PEF"));
        // Only an FVC test has a grade to contain.
        if (testType == Device.TestType.Fvc) relatedArray.put(getRelatedObject("Quality code", "QUAL"));
        relatedArray.put(getRelatedObject("Tip", "TIP"));
        relatedArray.put(getRelatedObject("Duration", "DUR"));
        // A coordinate of exactly 0 is treated as absent, both here and in getContained.
        if (location.getLatitude() != 0) relatedArray.put(getRelatedObject("Latitude", "LAT"));
        if (location.getLongitude() != 0) relatedArray.put(getRelatedObject("Longitude", "LONG"));

        if (testType == Device.TestType.Fvc) {
            relatedArray.put(getRelatedObject("FEF2575", "FEF2575"));
            relatedArray.put(getRelatedObject("FEV6", "FEV6"));
            relatedArray.put(getRelatedObject("FEV6 REF", "FEV6REF"));
            relatedArray.put(getRelatedObject("FEV1/FVC", "FEV1FVC"));
            relatedArray.put(getRelatedObject("FEV1/FVC REF", "FEV1FVCREF"));
            relatedArray.put(getRelatedObject("FVC (L) Observation", "FVC"));
            relatedArray.put(getRelatedObject("Target FVC (L)", "TARGET"));
            relatedArray.put(getRelatedObject("FVC REF", "FVCREF"));
        } else if (testType == Device.TestType.PefFev1) {
            relatedArray.put(getRelatedObject("Extrapolated volume", "EVOL"));
            relatedArray.put(getRelatedObject("Time to reach PEF", "PEFTIME"));
        }
        // Written for every test type, even when no samples were added.
        relatedArray.put(getRelatedObject("Datapunten", "DATA"));

        // Same null-or-empty test as in getContained, so NOTE is referenced only when it is also
        // contained.
        if (note != null && !note.isEmpty()) {
            relatedArray.put(getRelatedObject("Aantekening", "NOTE"));
        }

        relatedArray.put(getRelatedObject("Buiten adem", "ADEM"));
        relatedArray.put(getRelatedObject("Hoesten", "HOEST"));
        relatedArray.put(getRelatedObject("Piepen", "PIEP"));
        relatedArray.put(getRelatedObject("Pijn op borst", "PIJN"));
        relatedArray.put(getRelatedObject("Sputumvorming", "SPUTUM"));
        relatedArray.put(getRelatedObject("Maagzuur", "ZUUR"));
        return relatedArray;
    }

    /**
     * Wraps the samples in a custom extension; the series travels as a JSON string nested inside
     * the extension's valueString.
     */
    private JSONObject getDataPoints(JSONObject subject, String effectiveDateTime) throws JSONException{
        // Converts stepSize ms to seconds at scale 2 with RoundingMode.UNNECESSARY. 10 gives 0.01,
        // but a stepSize that is not a multiple of 10, such as 15, makes divide throw
        // ArithmeticException.
        BigDecimal ms = BigDecimal.valueOf(stepSize).divide(BigDecimal.valueOf(1000),2, RoundingMode.UNNECESSARY);

        JSONArray codingArray = new JSONArray();
        codingArray.put(getCodeObject("https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","541bc6af-6d50-4392-a396-7e19174b6f40","Data points"));
        JSONObject codingObj = new JSONObject();
        codingObj.put("coding", codingArray);

        // Declares an origin of 0 in L/s and 0 in L for the series.
        JSONObject unit1 = new JSONObject();
        unit1.put("value", 0);
        unit1.put("code", "L/s");
        JSONObject unit2 = new JSONObject();
        unit2.put("value", 0);
        unit2.put("code", "L");
        JSONArray origin = new JSONArray();
        origin.put(unit1);
        origin.put(unit2);

        // Pairs of value and time in seconds, separated by spaces
        StringBuilder s = new StringBuilder();
        // Each sample adds "value/100 time". With stepSize 10 and samples 250 and 260, s becomes
        // "2.50000000 0.00 2.60000000 0.01 ".
        for (int i=0; i<dataPoints.size();i++) {
            BigDecimal b = BigDecimal.valueOf(dataPoints.get(i)).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP);
            s.append(b);
            s.append(" ");
            b = ms.multiply(BigDecimal.valueOf(i));
            s.append(b);
            s.append(" ");
        }
        JSONObject multiDim = new JSONObject();
        multiDim.put("origin", origin);
        // trim drops the trailing space; with no samples, data is an empty string.
        multiDim.put("data", s.toString().trim());
        JSONObject extValueString = new JSONObject();
        extValueString.put("url", "https://www.vitals.example/vm/api/fhir-v1/StructureDefinition/MultidimensionalDataSet");
        // multiDim is serialized to text, so readers must parse this string as JSON a second time.
        extValueString.put("valueString", multiDim.toString());

        JSONArray extensionValueArray = new JSONArray();
        extensionValueArray.put(extValueString);
        JSONObject extensionValue = new JSONObject();
        extensionValue.put("url", "https://www.vitals.example/vm/api/fhir-v1/StructureDefinition/valueExtension");
        extensionValue.put("extension", extensionValueArray);

        JSONArray extensionArray = new JSONArray();
        extensionArray.put(extensionValue);

        JSONObject obj = new JSONObject();
        obj.put("resourceType", "Observation");
        obj.put("id", "DATA");
        obj.put("effectiveDateTime", effectiveDateTime);
        obj.put("code", codingObj);
        obj.put("subject", subject);
        obj.put("extension",extensionArray);
        obj.put("status", "final");
        return obj;
    }

    /**
     * Builds the observations referenced by getRelated, using the ids given there. It needs
     * patient for the reference values and tip, and location for the coordinates.
     */
    private JSONArray getContained(JSONObject subject, String effectiveDateTime) throws JSONException{
        JSONArray containedArray = new JSONArray();

        // Common values
        BigDecimal b = BigDecimal.valueOf(fev1).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP);
        BigDecimal pefLiter = BigDecimal.valueOf(pef).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP);
        // Float division, so 1500 ms becomes 1.5 s instead of being truncated to 1.
        float durationSeconds = (float)duration/1000;
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        containedArray.put(getContainedQuantityObject("FEV1", "http://loinc.org","20150-9","FEV1 (forced expiratory volume in 1 second)", subject, effectiveDateTime, b,"L"));
        containedArray.put(getContainedQuantityObject("FEV1REF", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","0f0b6a6b-9593-4aca-b03c-6c93a7d2ad38","FEV1 REF", subject,effectiveDateTime, patient.getFev1Predicted_L(), "L"));
        containedArray.put(getContainedQuantityObject("PEF", "http://loinc.org", "33452-4", "Maximum expiratory gas flow Respiratory system airway by Zalsaren", subject,effectiveDateTime, pefLiter,"L/s"));
        // The raw SDK message code (0–6) is stored as a unitless quantity, not the localized text.
        containedArray.put(getContainedQuantityObject("TIP", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","54afe84a-8d1b-40fa-8f4d-2f89f1dd0ced","tip", subject, effectiveDateTime, getQualityMessageCode(),""));
        containedArray.put(getContainedQuantityObject("DUR", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","f4e6d3cf-4404-4bef-8875-f405dc644104","Duration", subject, effectiveDateTime, durationSeconds, "s"));
        if (lat != 0) containedArray.put(getContainedQuantityObject("LAT", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes", "d4c8c76e-2ea9-4492-9714-5913289128bd","Latitude", subject, effectiveDateTime, lat,""));
        if (lng != 0) containedArray.put(getContainedQuantityObject("LONG","https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes", "b72cc495-61dd-4610-9f1f-f3ec543c0997","Longitude", subject, effectiveDateTime, lng,""));

        if (testType == Device.TestType.Fvc) {
            // The grade character goes in as a valueString.
            containedArray.put(getContainedStringObject("QUAL", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","2c02f382-95cc-4dc3-80dd-0a19c29bd512","Quality code", subject, effectiveDateTime, calculateFvcQualityControlGrade()));
            // Unboxing the FVC fields here requires the FVC scores to have been set.
            BigDecimal fef2575Var = BigDecimal.valueOf(fef2575).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP);
            BigDecimal fev6Var = BigDecimal.valueOf(fev6).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP);
            BigDecimal fvcVar = BigDecimal.valueOf(fvc).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP);

            containedArray.put(getContainedQuantityObject("FEF2575", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes", "961802b9-55aa-4436-9dc9-8fb81a05b80b","FEF2575", subject, effectiveDateTime, fef2575Var,"L/s"));
            containedArray.put(getContainedQuantityObject("FEV6", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","8aa8c0e8-3b89-4b40-8bd5-b5f5461d0670","FEV6 (loinc 65655-3?)", subject, effectiveDateTime, fev6Var,"L"));
            containedArray.put(getContainedQuantityObject("FEV6REF", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","c5dd6199-e2f0-4ae6-b961-863dde0dd33b","FEV6 REF", subject, effectiveDateTime, patient.getFev6Predicted_L(),"L"));
            containedArray.put(getContainedQuantityObject("FEV1FVC", "http://loinc.org", "19926-5","Volume expired during 1.0 s of forced expiration/Forced vital capacity", subject ,effectiveDateTime, fev1_fvc,"%"));
            containedArray.put(getContainedQuantityObject("FEV1FVCREF", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes", "81a3786f-1d50-44fa-8a50-ddaa66ca1934","FEV1/FVC REF ", subject, effectiveDateTime, patient.getFev1_FvcPredicted_perc(),"%"));
            containedArray.put(getContainedQuantityObject("FVC", "http://loinc.org", "19868-9","Forced vital capacity [Volume] Respiratory system by Zalsaren", subject, effectiveDateTime, fvcVar,"L"));
            containedArray.put(getContainedQuantityObject("FVCREF", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","5e6d2e68-7ebe-4e43-8d14-58a1022fe989","FVC REF", subject, effectiveDateTime, patient.getFvcPredicted_L(),"L"));
            containedArray.put(getContainedQuantityObject("TARGET", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","313a9ffa-bdbe-40cc-8327-90203ee63d7d","fvc target volume in L", subject, effectiveDateTime, fvcTarget, "L"));
        } else if (testType == Device.TestType.PefFev1) {

        }
        // Added after the test-specific entries and before the note and symptoms.
        containedArray.put(getDataPoints(subject,effectiveDateTime));

        if (note != null && !note.isEmpty()) {
            containedArray.put(getContainedStringObject("NOTE", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","56f00a88-0e87-44c5-8979-54b06ee9f36f","Aantekening", subject, effectiveDateTime,note));
        }

        // Math.round on a float returns an int, so for example 2.6 is written as 3.
        containedArray.put(getContainedQuantityObject("ADEM", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","ef8d615d-bdc5-4adc-95c6-17e5d165e127","Buiten adem", subject, effectiveDateTime, Math.round(buitenAdem),""));
        containedArray.put(getContainedQuantityObject("HOEST","https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","2f53fb6f-3be0-4a87-8527-0e50c1ff9db2","Hoesten", subject, effectiveDateTime, Math.round(hoesten),""));
        containedArray.put(getContainedQuantityObject("PIEP", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","688abfce-a582-43a6-b556-94a1d052eb0e","Piepen", subject, effectiveDateTime, Math.round(piepen),""));
        containedArray.put(getContainedQuantityObject("PIJN", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","a1c0c7cd-bd81-4e88-9d2b-9eab97f9557f","Pijn op de borst", subject, effectiveDateTime, Math.round(pijnOpBorst),""));
        containedArray.put(getContainedQuantityObject("SPUTUM", "https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","a4eb6d4c-a233-4cab-bd7e-d153a90b0a65","Sputumvorming", subject, effectiveDateTime, Math.round(sputum),""));
        containedArray.put(getContainedQuantityObject("ZUUR","https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-codes","8362ac51-fca7-427d-9925-0a69075cdb3a","Maagzuur", subject, effectiveDateTime, Math.round(maagzuur),""));
        return containedArray;
    }


    /**
     * uuid selects the patient reference that is shared by the panel and all contained
     * observations as "subject".
     */
    public JSONObject toJson(final String uuid) throws JSONException {
        JSONArray codingArray = new JSONArray();
        codingArray.put(getCodeObject("https://www.vitals.example/vm/api/fhir-v1/NamingSystem/observation-packets", "7e68e1ca-3a53-43d2-9985-c7cfb25070b9", "Packet-code"));
        JSONObject codeObj = new JSONObject();
        codeObj.put("coding", codingArray);
        codeObj.put("text", "Zalsaren panel");
        JSONObject subjectObj = new JSONObject();
        subjectObj.put("reference", SPIRO_CONSTANTS.getPatientResourceLink(uuid));
        // Locale.US keeps the digits ASCII, and the UTC zone makes the literal 'Z' suffix correct,
        // giving for example 2024-01-02T08:30:00Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String effectiveDateTimeObj = format.format(startedAt);
        // Both calls read location and patient state as it stands now, so all setters must run
        // before toJson.
        JSONArray relatedArray = getRelated();
        JSONArray containedArray = getContained(subjectObj, effectiveDateTimeObj);

        JSONObject observationObj = new JSONObject();
        observationObj.put("resourceType", "Observation");
        observationObj.put("code", codeObj);
        observationObj.put("subject", subjectObj);
        observationObj.put("effectiveDateTime", effectiveDateTimeObj);
        observationObj.put("related", relatedArray);
        observationObj.put("status" ,"final");
        observationObj.put("contained", containedArray);
        return observationObj;
    }
}
