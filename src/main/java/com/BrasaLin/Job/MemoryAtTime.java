package com.BrasaLin.Job;

//*** Memory usage at a point in time
//***
public class MemoryAtTime
{
    //***************************************************************
    //***** member variables
    //***************************************************************
    public long Memory = 0;
    public long Time = 0; //*** milliseconds since January 1970


    /**
     * Plain value holder whose fields stay public and mutable.
     */
    public MemoryAtTime(long lMemory, long lTime)
    {
        Memory = lMemory;
        Time = lTime;
    }
}
