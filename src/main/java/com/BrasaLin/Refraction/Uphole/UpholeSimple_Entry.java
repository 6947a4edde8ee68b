/*
 * Holds one depth reading at a location: its measured time, a corrected time and an interval
 * velocity.
 */
package com.BrasaLin.Refraction.Uphole;

public class UpholeSimple_Entry {

    public double Depth;
    public double Time;
    public double TimeCorrected;
    public double VInt;

    public UpholeSimple_Entry(double d, double t, double tc, double v) {
        Depth = d;
        Time = t;
        TimeCorrected = tc;
        VInt = v;
    }

}
