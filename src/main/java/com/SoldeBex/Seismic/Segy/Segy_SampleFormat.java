/*
 * Maps the binary header's sample format code to the bytes each sample takes, with INVALID holding
 * -9999 for unknown codes.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Shared.ExceptionMonitor;

public enum Segy_SampleFormat {

    IBM(1, Float.BYTES),
    Int(2, Integer.BYTES),
    Short(3, 2),
    IEEE(5, Float.BYTES),
    INVALID(-9999,-9999);

    public final int Value;
    public final int BytesPerSample;

    private Segy_SampleFormat(int val, int count) {
        Value = val;
        BytesPerSample = count;
    }

    /**
     * Linear search over the constants; an unmatched code returns INVALID.
     */
    public static Segy_SampleFormat getFormat(int val) {
        try {

            for (int n = 0; n < Segy_SampleFormat.values().length; n++) {
                if (val == Segy_SampleFormat.values()[n].Value)
                    return Segy_SampleFormat.values()[n];
            }

            return INVALID;

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return INVALID;
    }
};
