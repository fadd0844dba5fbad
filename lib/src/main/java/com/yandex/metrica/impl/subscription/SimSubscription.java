package com.yandex.metrica.impl.subscription;

/**
 * One active SIM subscription. mcc, mnc and carrierName are null when the system does not know
 * them.
 */
public final class SimSubscription {
    private final Integer mcc;
    private final Integer mnc;
    private final boolean dataRoaming;
    private final String carrierName;

    public SimSubscription(Integer mcc, Integer mnc, boolean dataRoaming, String carrierName) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.dataRoaming = dataRoaming;
        this.carrierName = carrierName;
    }

    public Integer getMcc() {
        return mcc;
    }

    public Integer getMnc() {
        return mnc;
    }

    public boolean isDataRoaming() {
        return dataRoaming;
    }

    public String getCarrierName() {
        return carrierName;
    }
}
