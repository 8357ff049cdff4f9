package com.zalsaren.spirobanksmartsdk;

/**
 * Results of a PEF/FEV1 test as the device sends them. The packet also carries FEV6, FEF25 and
 * FEF75, which the app doesn't read.
 */
public class ResultsPefFev1 {
    private final int fev1;
    private final int pef;

    protected ResultsPefFev1(Integer fev1, Integer fev6, Integer pef, Integer fef25, Integer fef75) {
        this.fev1 = fev1;
        this.pef = pef;
    }

    /**
     * The packet carries no extrapolated volume, so this is always 0.
     */
    public int geteVol_mL() {
        return 0;
    }

    public int getFev1_cL() {
        return fev1;
    }

    public int getPef_cLs() {
        return pef;
    }

    /**
     * The packet carries no time to peak flow, so this is always 0.
     */
    public int getPefTime_msec() {
        return 0;
    }

    /**
     * The packet carries no quality code, so this is always 0.
     */
    public int getQualityCode() {
        return 0;
    }
}
