package com.zalsaren.spirobanksmartsdk;

import java.util.Calendar;
import java.util.Date;

/**
 * The person blowing, with the predicted values of the published NHANES III equations (Hankinson
 * et al., 1999) for their age today, sex and group. Gender 0 is male, 1 female; ethnic code 18 is
 * Caucasian, 19 African-American, 20 Mexican-American.
 */
public class Patient {
    private static final int FEV1 = 0, FEV6 = 1, FVC = 2, PEF = 3, FEF2575 = 4;

    /**
     * b0, b1 (age), b2 (age squared), b3 (height in cm squared) per value; rows male Caucasian young
     * and adult, African-American young and adult, Mexican-American young and adult, then female
     * in the same order. Volumes in L, flows in L/s.
     */
    private static final double[][][] EQUATIONS = {
            { // FEV1
                    {-0.7453, -0.04106, 0.004477, 0.00014098}, {0.5536, -0.01303, -0.000172, 0.00014098},
                    {-0.7048, -0.05711, 0.004316, 0.00013194}, {0.3411, -0.02309, 0, 0.00013194},
                    {-0.8218, -0.04248, 0.004291, 0.00015104}, {0.6306, -0.02928, 0, 0.00015104},
                    {-0.871, 0.06537, 0, 0.00011496}, {0.4333, -0.00361, -0.000194, 0.00011496},
                    {-0.963, 0.05799, 0, 0.00010846}, {0.3433, -0.01283, -0.000097, 0.00010846},
                    {-0.9641, 0.06490, 0, 0.00012154}, {0.4529, -0.01178, -0.000113, 0.00012154}},
            { // FEV6
                    {-0.3119, -0.18612, 0.009717, 0.00018188}, {0.1102, -0.00842, -0.000223, 0.00018188},
                    {-0.5525, -0.14107, 0.007241, 0.00016429}, {-0.0547, -0.02114, 0, 0.00016429},
                    {-0.6646, -0.1127, 0.007306, 0.0001784}, {0.5757, -0.0286, 0, 0.0001784},
                    {-1.1925, 0.06544, 0, 0.00014395}, {-0.1373, 0.01317, -0.000352, 0.00014395},
                    {-0.637, -0.04243, 0.003508, 0.00013497}, {-0.1981, 0.00047, -0.00023, 0.00013497},
                    {-1.241, 0.07625, 0, 0.00014106}, {0.2033, 0.00020, -0.000232, 0.00014106}},
            { // FVC
                    {-0.2584, -0.20415, 0.010133, 0.00018642}, {-0.1933, 0.00064, -0.000269, 0.00018642},
                    {-0.4971, -0.15497, 0.007701, 0.00016643}, {-0.1517, -0.01821, 0, 0.00016643},
                    {-0.7571, -0.0952, 0.006619, 0.00017823}, {0.2376, -0.00891, -0.000182, 0.00017823},
                    {-1.2082, 0.05916, 0, 0.00014815}, {-0.356, 0.01870, -0.000382, 0.00014815},
                    {-0.6166, -0.04687, 0.003602, 0.00013606}, {-0.3039, 0.00536, -0.000265, 0.00013606},
                    {-1.2507, 0.07501, 0, 0.00014246}, {0.1210, 0.00307, -0.000237, 0.00014246}},
            { // PEF
                    {-0.5962, -0.12357, 0.013135, 0.00024962}, {1.0523, 0.08272, -0.001301, 0.00024962},
                    {-0.2684, -0.28016, 0.018202, 0.00027333}, {2.2257, -0.04082, 0, 0.00027333},
                    {-0.9537, -0.19602, 0.014497, 0.00030243}, {0.0870, 0.06580, -0.001195, 0.00030243},
                    {-3.6181, 0.60644, -0.016846, 0.00018623}, {0.9267, 0.06929, -0.001031, 0.00018623},
                    {-1.2398, 0.16375, 0, 0.00019746}, {1.3597, 0.03458, -0.000847, 0.00019746},
                    {-3.2549, 0.47495, -0.013193, 0.00022203}, {0.2401, 0.06174, -0.001023, 0.00022203}},
            { // FEF25-75
                    {-1.0863, 0.13939, 0, 0.00010345}, {2.7006, -0.04995, 0, 0.00010345},
                    {-1.1627, 0.12314, 0, 0.00010461}, {2.1477, -0.04238, 0, 0.00010461},
                    {-1.3592, 0.10529, 0, 0.00014473}, {1.7503, -0.05018, 0, 0.00014473},
                    {-2.5284, 0.52490, -0.015309, 0.00006982}, {2.3670, -0.01904, -0.0002, 0.00006982},
                    {-2.5379, 0.43755, -0.012154, 0.00008572}, {2.0828, -0.03793, 0, 0.00008572},
                    {-2.1825, 0.42451, -0.012415, 0.0000961}, {1.7456, -0.01195, -0.000291, 0.0000961}}};

    /**
     * FEV1/FVC in percent: b0 + b1 * age, rows male Caucasian, African-American, Mexican-American,
     * then female.
     */
    private static final double[][] FEV1_FVC = {
            {88.066, -0.2066}, {89.239, -0.1828}, {90.024, -0.2186},
            {90.809, -0.2125}, {91.655, -0.2039}, {92.36, -0.2248}};

    private final Date birthdate;
    private final int heightCm;
    private final int weightKg;
    private final int gender;
    private final int ethnicCode;

    /**
     * The target of a test as a percentage of the predicted FVC.
     */
    public int difficultyLevel = 100;

    /**
     * Volume blown so far in the running test, in L.
     */
    private float exhaledVolume;

    public Patient(Date birthdate, int heightCm, int weightKg, int gender, int ethnicCode) {
        this.birthdate = birthdate;
        this.heightCm = heightCm;
        this.weightKg = weightKg;
        this.gender = gender;
        this.ethnicCode = ethnicCode;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public int getHeigth() {
        return heightCm;
    }

    public int getWeigth() {
        return weightKg;
    }

    public int getGender() {
        return gender;
    }

    public int getEthnicCode() {
        return ethnicCode;
    }

    /**
     * Whole years of age today.
     */
    private int age() {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthdate);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * 0 Caucasian, 1 African-American, 2 Mexican-American; other codes count as Caucasian.
     */
    private int group() {
        return ethnicCode == 19 || ethnicCode == 20 ? ethnicCode - 18 : 0;
    }

    private double predicted(int value) {
        int age = age();
        // the young equations hold for males under 20 and females under 18
        boolean adult = age >= (gender == 1 ? 18 : 20);
        double[] b = EQUATIONS[value][gender * 6 + group() * 2 + (adult ? 1 : 0)];
        return b[0] + b[1] * age + b[2] * age * age + b[3] * heightCm * heightCm;
    }

    public double getFvcPredicted_L() {
        return predicted(FVC);
    }

    public double getFev1Predicted_L() {
        return predicted(FEV1);
    }

    public double getFev6Predicted_L() {
        return predicted(FEV6);
    }

    public double getFev1_FvcPredicted_perc() {
        double[] b = FEV1_FVC[gender * 3 + group()];
        return b[0] + b[1] * age();
    }

    public double getFef2575Predicted_Ls() {
        return predicted(FEF2575);
    }

    public double getPefPredicted_Lm() {
        return predicted(PEF) * 60;
    }

    /**
     * The tip code of an FVC result, or -1 for null (a result of another test).
     */
    public int getQualityMessage(ResultsFvc results) {
        return results == null ? -1 : results.getQualityCode();
    }

    /**
     * Adds one flow sample (cL/s, lasting step ms) to the volume blown, which a first package
     * restarts, and returns that volume as a percentage of the target: the predicted FVC times
     * the difficulty level.
     */
    public float actualPercentageOfTargetWithFlow(float flow, int step, boolean firstPackage) {
        if (firstPackage) {
            exhaledVolume = 0;
        }
        exhaledVolume += flow / 100 * step / 1000;
        return (float) (100 * exhaledVolume / (getFvcPredicted_L() * difficultyLevel / 100));
    }
}
