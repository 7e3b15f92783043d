package com.samsung.android.sdk.gear360.device;

/**
 * This class defines device name that can be connected with a phone.
 */

public enum SupportDevice {
    GLOBE("GLOBE"),
    GEAR_360("Gear 360"),
    UNKNOWN("Unknown");

    private String mValue;

    /**
     * constructor
     *
     * @param value device name
     */
    SupportDevice(String value) {
        mValue = value;
    }

    /**
     * device name string (ex:"Gear 360", "Globe")
     *
     * @return device name string
     */
    public final String getValue() {
        return mValue;
    }

    /**
     * Finds the device whose name matches, ignoring case (ex:"Gear 360", "Globe")
     *
     * @param value device name
     * @return matching device
     */
    public static SupportDevice convertFrom(String value) throws IllegalArgumentException {
        // Matching ignores case, so "gear 360" finds GEAR_360. A null value matches nothing and
        // ends in the exception.
        for (SupportDevice state : SupportDevice.values()) {
            if (state.getValue().equalsIgnoreCase(value)) {
                return state;
            }
        }
        // UNKNOWN is returned only for the text "Unknown". Any other unmatched name throws.
        throw new IllegalArgumentException(value);
    }
}
