/*
 * Reads and writes stacked trace records and holds them per integer key, with one map for shots
 * and one for receivers, plus labelled groups of stacks. Each StackData record is the magic
 * number, a version, ID, Count, DelayTime, OriginalPolarity (from version 1001 on) and then the
 * samples. read takes its sample count from the enclosing m_stackLength, while save writes
 * Data.length samples. So the outer object's length must be set before any read, and it must match
 * the saved arrays for a record to read back. read reports errors and rethrows them, but save only
 * reports them.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SolutionStackData
{   
    // ----------------------------------------------------------------
    //                              Variables
    // ----------------------------------------------------------------
    protected int   m_magic = 2770071;
    
    protected double m_stackMinTime;
    protected double m_stackMaxTime;
    protected double m_stackDigi;
    /**
     * Number of samples each StackData.read allocates and consumes; it must be set before reading,
     * since read does not take it from the file.
     */
    protected int m_stackLength;
    protected int m_stackBranch;
    
    /**
     * StackData keyed by integer, kept separately for shots and receivers.
     */
    protected HashMap_Integers<StackData> m_shotHash = new HashMap_Integers<>();
    protected HashMap_Integers<StackData> m_recHash = new HashMap_Integers<>();
    
    protected float[] m_tempArray = new float[10];
    
    protected ArrayList<GroupData> m_groupList = new ArrayList<>();
    protected Ensemble m_groupEnsemble = new Ensemble();
    
    // ----------------------------------------------------------------
    //                           StackData
    // ----------------------------------------------------------------
    protected class StackData
    {
        public int ID;
        public int Count;
        public float []  Data;
        /**
         * -9999 marks no pick; neither read nor save touches this field, so a loaded stack keeps
         * the marker.
         */
        public float PickTime = -9999.0f;
        public double DelayTime;
        /**
         * Stays 1.0 when a version 1000 record is read, because that layout has no polarity field.
         */
        public double OriginalPolarity = 1.0;
        
        // -------------------------------------
        //              Constructor
        // -------------------------------------
        public StackData()
        {            
        }
        
        // -------------------------------------
        //                  Read
        // -------------------------------------
        public void read(RandomAccessFile file) throws Exception        
        {
            try
            {
                // Every record starts with the shared magic number; a mismatch throws before any
                // field of this object is assigned.
                int magic = file.readInt();
                if (magic != m_magic)
                {
                    throw new Exception("magic != m_magic");
                }
                int version = file.readInt();
                // Versions 1000 and 1001 read the samples one float at a time and differ only in
                // whether OriginalPolarity is stored.
                if (version == 1000)
                {
                    this.ID = file.readInt();
                    this.Count = file.readInt();
                    this.DelayTime = file.readDouble();

                    this.Data = new float [m_stackLength]; 
                    for (int n=0; n<m_stackLength; ++n)
                    {
                        this.Data[n] = file.readFloat();
                    }
                }
                else if (version == 1001)
                {
                    this.ID = file.readInt();
                    this.Count = file.readInt();
                    this.DelayTime = file.readDouble();
                    this.OriginalPolarity = file.readDouble();

                    this.Data = new float [m_stackLength]; 
                    for (int n=0; n<m_stackLength; ++n)
                    {
                        this.Data[n] = file.readFloat();
                    }
                }                
                else if (version == 1002)
                {
                    this.ID = file.readInt();
                    this.Count = file.readInt();
                    this.DelayTime = file.readDouble();
                    this.OriginalPolarity = file.readDouble();
                
                    // Version 1002 pulls all samples into a shared scratch buffer with one
                    // readFully, then takes each float at byte offset 4*n; a file holding fewer
                    // than 4*m_stackLength bytes here ends in EOFException.
                    ByteBuffer buff =  ByteBuffer_Shared.buffer(0, 4*m_stackLength);
                    file.readFully(buff.array(), 0, 4*m_stackLength);
                
                    this.Data = new float [m_stackLength]; 
                    for (int n=0; n<m_stackLength; ++n)
                    {
                        this.Data[n] = buff.getFloat(4*n);
                    }
                }
                else
                {
                    throw new Exception("Unrecognized version");
                }
            }
            catch(Exception error)
            {
                // The error is reported and rethrown, so the caller sees the read fail; fields
                // assigned before the failure keep their new values.
                ExceptionMonitor.add(error);
                throw error;
            }
        }
        
        // -------------------------------------
        //                  Save
        // -------------------------------------
        public void save(RandomAccessFile file) 
        {
            // Writes the layout read expects, but with Data.length samples, so the record reads
            // back only if that equals the reader's m_stackLength; errors are reported and
            // swallowed.
            try
            {
                // Starting magic number and version
                file.writeInt(m_magic);
                // The version chosen here decides which layout below is written; read accepts
                // 1000, 1001 and 1002.
                int version = 1002;
                file.writeInt(version);

                if (version == 1000)
                {
                    file.writeInt(this.ID);
                    file.writeInt(this.Count);
                    file.writeDouble(this.DelayTime);

                    for (int n=0; n<this.Data.length; ++n)
                    {
                        file.writeFloat(this.Data[n]);
                    }
                }
                if (version == 1001)
                {
                    file.writeInt(this.ID);
                    file.writeInt(this.Count);
                    file.writeDouble(this.DelayTime);
                    file.writeDouble(this.OriginalPolarity);
                
                    for (int n=0; n<this.Data.length; ++n)
                    {
                        file.writeFloat(this.Data[n]);
                    }
                }                    
                if (version == 1002)
                {
                    file.writeInt(this.ID);
                    file.writeInt(this.Count);
                    file.writeDouble(this.DelayTime);    
                    file.writeDouble(this.OriginalPolarity);                    
                
                    // Samples are packed at byte offset 4*n and written in one call, the mirror of
                    // the version 1002 read.
                    ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4*this.Data.length);
                    for (int n=0; n<this.Data.length; ++n)
                    {
                        buff.putFloat(n*4, this.Data[n]);
                    }
                    file.write(buff.array(), 0, 4*this.Data.length);
                }
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }
    }
    
    // ----------------------------------------------------------------
    //                           GroupData
    // ----------------------------------------------------------------
    protected class GroupData
    {
        /**
         * Label of the group; the stacks in StackArray belong to it.
         */
        public String Label = "";
        public ArrayList<StackData> StackArray = new ArrayList<>();
    }    
    
}
