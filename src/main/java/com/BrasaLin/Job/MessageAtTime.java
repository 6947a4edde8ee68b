/*
 * Pairs a message text with the time it was recorded, in milliseconds since January 1970; both
 * public fields are set by the constructor.
 */
package com.BrasaLin.Job;

public class MessageAtTime
{
    //***************************************************************
    //***** member variables
    //***************************************************************
    public String Description = "";
    public long Time = 0; //*** milliseconds since January 1970


    public MessageAtTime(String sDescription, long lTime)
    {
        Description = sDescription;
        Time = lTime;
    }
}
