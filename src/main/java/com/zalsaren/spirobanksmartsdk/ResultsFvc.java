package com.zalsaren.spirobanksmartsdk;

/**
 * Results of an FVC test: volumes in cL, flows in cL/s, FEV1/FVC in percent. The quality code is
 * the tip for the patient: 1 blow faster, 2 blow longer, 4 good.
 */
public class ResultsFvc {
    private final int pef;
    private final int fev1;
    private final int fvc;
    private final int qualityCode;
    private final int fev6;
    private final int fef2575;
    private final float fev1Fvc;

    /**
     * From the device's results packet. It carries no FEV6, and the test lasts six seconds, so
     * FEV6 is FVC. FEF25-75, the mean flow between 25 % and 75 % of FVC, follows from the three
     * flows by Simpson's rule on the time.
     */
    protected ResultsFvc(Integer fev1, Integer pef, Integer fef25, Integer fvc, Integer fef50, Integer fef75) {
        this(pef.intValue(), fev1.intValue(), fvc.intValue(), qualityCode(fev1, pef, fvc), fvc.intValue(),
                (int) Math.round(6 / (1.0 / fef25 + 4.0 / fef50 + 1.0 / fef75)));
    }

    protected ResultsFvc(int pef, int fev1, int fvc, int qualityCode, int fev6, int fef2575) {
        this.pef = pef;
        this.fev1 = fev1;
        this.fvc = fvc;
        this.qualityCode = qualityCode;
        this.fev6 = fev6;
        this.fef2575 = fef2575;
        this.fev1Fvc = 100f * fev1 / fvc;
    }

    /**
     * 2 (blow longer) when all air left in the first second, 1 (blow faster) when the peak flow in
     * L/s is below 1.5 times FEV1 in L, else 4 (good).
     */
    private static int qualityCode(int fev1, int pef, int fvc) {
        if (fev1 >= fvc) return 2;
        if (pef < 1.5 * fev1) return 1;
        return 4;
    }

    public int getPef_cLs() {
        return pef;
    }

    public int getFev1_cL() {
        return fev1;
    }

    public int getFvc_cL() {
        return fvc;
    }

    public int getFev6_cl() {
        return fev6;
    }

    public int getFef2575_cLs() {
        return fef2575;
    }

    public float getFev1_Fvc_pcnt() {
        return fev1Fvc;
    }

    public int getQualityCode() {
        return qualityCode;
    }
}
