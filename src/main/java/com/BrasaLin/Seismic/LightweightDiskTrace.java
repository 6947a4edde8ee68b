package com.BrasaLin.Seismic;

/**
 * provides a single trace easily stored out to disk
 */
public class LightweightDiskTrace {
    
    public int ShotID;
    public int ReceiverID;
    
    /**
     * -9999 marks an unassigned trace index.
     */
    public int TraceIndex = -9999;
    public float Scalar;
    public short[] Data;
}
