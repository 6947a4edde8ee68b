/*
 * Writes ensembles to a binary file in four regions: a 300-byte header, 50 bytes of table and
 * column names per dictionary entry, an optional index section with 20 bytes per ensemble, then
 * the traces. The constructor deletes any existing file. The first appendEnsemble call runs
 * prepareFile, which copies the dictionary and writes placeholder header, name and index regions.
 * Later calls append trace records at the end of the file. finishedAppending then overwrites the
 * header and index section in place with the final counts. setSingleIndexArray must be called
 * before the first append, because prepareFile decides there whether the index section exists.
 */
package com.BrasaLin.Seismic.XtGeo;

import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Seismic.ITraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class XtGeo_Exporter
{
  protected ITraceInterpolator m_interpolator = new CubicTraceInterpolator();
  
  protected String      m_fileName;
  protected int         m_maxSampleCount;
  protected int         m_numTracesWritten         = 0;
  
                                                   
  /**
   * Holds the fixed 300-byte file header; it is written as a placeholder in prepareFile and filled
   * in by finishedAppending.
   */
  protected ByteBuffer                     m_binaryHeaderBuffer       = ByteBuffer.allocate(300);
  
  protected EnsembleHeaderDictionary       m_dictionary;
  protected ByteBuffer                     m_dictionaryHeaderBuffer;  
  protected int                            m_numDictionaryBytes       = 0;
  /**
   * Maps each dictionary position to the entry's Index, which is used to read the value from a
   * trace header.
   */
  protected int[]                          m_headerIndexLookup;
  /**
   * Running per-header extremes, seeded by prepareFile and only printed by finishedAppending.
   */
  protected double[]                       m_headerMax                = new double[300];
  protected double[]                       m_headerMin                = new double[300];
  
  protected int                            m_bytesPerTrace_Total;
  protected int                            m_bytesPerTrace_Header;
  protected int                            m_bytesPerTrace_Data;
  protected int                            m_bytesPerTrace_Info;
  protected int                            m_traceBufferLength        = 0;
  protected ByteBuffer                     m_traceBuffer;
  
  protected boolean                        m_createIndexSection       = false;
  protected int                            m_totalIndexSection        = 0;
  protected int                            m_currentIndexSection      = 0;
  protected int                            m_indexSectionByteCount    = 0;
  protected ByteBuffer                     m_indexHeaderBuffer;  
  
  
  protected int    m_index1     = -9999;
  protected int    m_index2     = -9999;
  protected int    m_index3     = -9999;
  protected String m_indexTbl1  = "";
  protected String m_indexTbl2  = "";
  protected String m_indexTbl3  = "";
  protected String m_indexCol1  = "";
  protected String m_indexCol2  = "";
  protected String m_indexCol3  = "";
  
  
  /**
   * Enables one index entry per appended ensemble, keyed by a table and column that prepareFile
   * later checks against the dictionary.
   */
  public void setSingleIndexArray(String tbl, String col, int count)
  {
    m_indexTbl1 = tbl;
    m_indexCol1 = col;
    m_createIndexSection = true;
    
    m_totalIndexSection     = count;
    m_currentIndexSection   = 0;
    // Each entry is five ints (id1, id2, id3, trace count, first trace number), so count 10 needs
    // 200 bytes.
    m_indexSectionByteCount = 5*Integer.BYTES*m_totalIndexSection;
      
    m_indexHeaderBuffer     = ByteBuffer.allocate(m_indexSectionByteCount);    
  }
  
  
    
  public XtGeo_Exporter (String fileName, int maxSamplesPerTrace)
  {
    try
    {      
      m_fileName       = fileName;
      // Traces are stored with at least 100 samples: a request for 50 still gives 100 slots per
      // trace, with unused slots zero-filled.
      m_maxSampleCount = Math.max(maxSamplesPerTrace, 100);
      
      Tools_FileSystem.deleteFile(fileName);
      
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void finishedAppending() 
  {
    try
    {
      m_binaryHeaderBuffer.putInt(0,  5445789);
      
      m_binaryHeaderBuffer.putInt(  4,  1000);
      m_binaryHeaderBuffer.putInt(  8,  1001);
      
      m_binaryHeaderBuffer.putInt( 12,  m_maxSampleCount);
      m_binaryHeaderBuffer.putInt( 16,  m_numTracesWritten);
      m_binaryHeaderBuffer.putInt( 20,  m_dictionary.size());
      
      // Reports zero index entries when prepareFile disabled the section because the key column
      // was missing.
      m_binaryHeaderBuffer.putInt( 24,  m_createIndexSection ? m_totalIndexSection : 0);      
      
      m_binaryHeaderBuffer.putInt( 28,  m_index1);
      m_binaryHeaderBuffer.putInt( 32,  m_index2);
      m_binaryHeaderBuffer.putInt( 36,  m_index3);
      
      m_binaryHeaderBuffer.putDouble(100, -9999);
      m_binaryHeaderBuffer.putDouble(108, 9999);
      m_binaryHeaderBuffer.putDouble(116, 1e10);
      
            
      RandomAccessFile raf = new RandomAccessFile(m_fileName, "rw");
      
      //first write the header;
      raf.seek(0);
      // Overwrites the placeholder header written by prepareFile without touching the appended
      // traces.
      raf.write(m_binaryHeaderBuffer.array(), 0, 300);
      
      if (m_createIndexSection && m_totalIndexSection > 0)
      {
        //second write the indexHeaders, if any
        raf.seek(300+50*(m_dictionary.size()));
        raf.write(m_indexHeaderBuffer.array(), 0, m_indexSectionByteCount);
      }
      
      raf.close();
      
      // Prints each header's table, column and observed minimum and maximum over all written
      // traces.
      for (int n=0; n<m_dictionary.size(); n++)
      {
        EnsembleHeaderDictionary.Entry e = m_dictionary.getEntry(n);
        
        String s = String.format("%s  %s  %f  %f", e.Table, e.Column, m_headerMin[n], m_headerMax[n]);
        
        System.out.println(s);
      }
      
      
      
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  
  protected float[]     m_inputTraceData = new float[100];
  
  /**
   * Appends every trace of the ensemble as one record of 20 info bytes, one double per header,
   * then the samples as shorts. All ensembles must share the first ensemble's dictionary.
   */
  public void appendEnsemble (Ensemble ensemble, int id1, int id2, int id3)
  {
    try
    {
      if (m_dictionary == null)
      {
        prepareFile(ensemble);
      }
      
      // Header slots are fixed by the first dictionary, so a differing one is rejected before
      // anything is written.
      if (m_dictionary.compare(ensemble.dictionary()) == false)
      {
        throw new Exception("m_dictionary.compare(ensemble.dictionary()) == false");
      }
      
      
      
      int   numTraces = ensemble.traceCount();
      
      if (m_createIndexSection)
      {
        // The index entry is recorded even for an empty ensemble; field 16 is the running number
        // of the ensemble's first trace.
        int offset = 5*Integer.BYTES*m_currentIndexSection;
        m_indexHeaderBuffer.putInt(offset +  0,  id1);
        m_indexHeaderBuffer.putInt(offset +  4,  id2);
        m_indexHeaderBuffer.putInt(offset +  8,  id3);
        m_indexHeaderBuffer.putInt(offset + 12, numTraces);
        m_indexHeaderBuffer.putInt(offset + 16, m_numTracesWritten);
        m_currentIndexSection ++;
      }
      
      
      
      if (numTraces < 1)
      {
        return;
      }
      
      // With 4 headers and 100 samples a record is 20+32+200 = 252 bytes, so 3 traces need 756
      // bytes.
      int numBytesNeeded = numTraces * m_bytesPerTrace_Total;
            
      if (numBytesNeeded > m_traceBufferLength)
      {
        // On growth the buffer gets room for 300 extra records, so slightly larger ensembles do
        // not reallocate.
        m_traceBufferLength = numBytesNeeded + 300*m_bytesPerTrace_Total;
        m_traceBuffer = ByteBuffer.allocate(m_traceBufferLength);
        m_traceBuffer.order(ByteOrder.nativeOrder());
      }
            
      for (int n=0; n<numTraces; n++)
      {
        EnsembleTrace trace = ensemble.trace(n);
        
        int offset = n * m_bytesPerTrace_Total;
        
        // Headers start after the 20-byte info block, which is filled last from the record start.
        offset += 20;
        
        for (int h=0; h<m_dictionary.size(); h++)
        {
          int index = m_headerIndexLookup[h];
          double v = trace.header().getDouble(index);
          m_traceBuffer.putDouble(offset+8*h, v);
          
          m_headerMin[h] = Math.min(m_headerMin[h], v);
          m_headerMax[h] = Math.max(m_headerMax[h], v);
        }
        
        if (m_inputTraceData.length < trace.data().length())
        {
          m_inputTraceData = new float[trace.data().length()];
        }
        
        trace.data().copyToArray(m_inputTraceData);
        // Samples beyond m_maxSampleCount are dropped.
        int traceLength = Math.min(trace.data().length(), m_maxSampleCount);
        
        offset += (m_dictionary.size()*Double.BYTES);
                        
        // The 1e-8 floor keeps the scale finite when every sample is zero.
        float max = 1e-8f;
        
        for (int s=0; s<traceLength; s++)
        {
          max = Math.max(max, Math.abs(m_inputTraceData[s]));
        }
        
        // Samples are scaled so the largest magnitude maps to 32000: with max 0.5 the scalar is
        // 64000 and 0.25 becomes 16000. The stored max lets a reader recover a value as short
        // times max over 32000.
        float scalar = 32000.0f / max;
        
        
        
        for (int s=0; s<traceLength; s++)
        {
          short v = (short)(m_inputTraceData[s]*scalar);
          m_traceBuffer.putShort(offset+s*2, v);
        }
        
        // Pads to the fixed record length so every record has the same size.
        for (int s=traceLength; s<m_maxSampleCount; s++)
        {
          m_traceBuffer.putShort(offset+s*2, (short)0);
        }
                
        // Returns to the record start to fill the 20-byte info block: trace number, kept sample
        // count, first sample coordinate, sample interval and scale maximum.
        offset = n * m_bytesPerTrace_Total;
        
        m_traceBuffer.putInt(offset+ 0, m_numTracesWritten);
        m_traceBuffer.putInt(offset+ 4, traceLength);
        m_traceBuffer.putFloat(offset+ 8, trace.data().getFirstSampleCoord_WithShifts());
        m_traceBuffer.putFloat(offset+12, trace.data().getSampleInterval());
        m_traceBuffer.putFloat(offset+16, max);
        
        m_numTracesWritten ++;
      }
      RandomAccessFile raf = new RandomAccessFile(m_fileName, "rw");
      // Records are always appended after the reserved header regions and earlier traces.
      raf.seek(raf.length());
      raf.write(m_traceBuffer.array(), 0, numBytesNeeded);
      
      raf.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  
  /**
   * Runs once, on the first ensemble, fixing the dictionary, the record size and the file's
   * leading regions.
   */
  protected void prepareFile (Ensemble ensemble) 
  {
    try
    {
      // Native byte order is used for every buffer written, so the file layout follows the writing
      // machine.
      m_binaryHeaderBuffer.order(ByteOrder.nativeOrder());
      m_dictionary = ensemble.dictionary().createExactCopy();
      
      int numheaders = m_dictionary.size();
      
      m_numDictionaryBytes = 50*numheaders;
      
      m_headerIndexLookup = new int[numheaders];
      
      m_dictionaryHeaderBuffer = ByteBuffer.allocate(m_numDictionaryBytes);
      m_dictionaryHeaderBuffer.order(ByteOrder.nativeOrder());
                  
      
      byte[] array = m_dictionaryHeaderBuffer.array();
      
      for (int n=0; n<array.length; n++)
      {
        array[n] = 0;
      }
      
      for (int n=0; n<m_dictionary.size(); n++)
      {
        // Each 50-byte record holds the table name from byte 0 and the column name from byte 10,
        // zero-padded.
        int offset = 50*n;
        
        EnsembleHeaderDictionary.Entry e = m_dictionary.getEntry(n);
        
        m_headerIndexLookup[n] = e.Index;
        
        byte[] bytes = e.Table.getBytes();
        for (int c=0; c<e.Table.length(); c++)
        {
          array[offset+c] = bytes[c];
        }
        offset += 10;
        
        bytes = e.Column.getBytes();
        for (int c=0; c<e.Column.length(); c++)
        {
          array[offset+c] = bytes[c];
        }
        
        // Inverted extremes, so the first value seen replaces both.
        m_headerMin[n] = 1e20;
        m_headerMax[n] = -1e20;
      }
      
      m_bytesPerTrace_Info = 5*Integer.BYTES;
      m_bytesPerTrace_Header = Double.BYTES*numheaders;
      m_bytesPerTrace_Data = Short.BYTES*m_maxSampleCount;
      
      m_bytesPerTrace_Total  = m_bytesPerTrace_Header+m_bytesPerTrace_Data+m_bytesPerTrace_Info;
      // The initial buffer holds 2000 trace records.
      m_traceBufferLength    = 2000*m_bytesPerTrace_Total;
      
      m_traceBuffer = ByteBuffer.allocate(m_traceBufferLength);
      m_traceBuffer.order(ByteOrder.nativeOrder());
      
      
      
      if (m_createIndexSection)
      {
        // The index section exists only if the chosen table and column are in the dictionary;
        // m_index1 then stores its position, which is written to the header.
        if (m_dictionary.containsEntry(m_indexTbl1, m_indexCol1))
        {
          m_indexSectionByteCount = m_totalIndexSection*(5*Integer.BYTES);
          m_index1                = m_dictionary.getIndexInListArray(m_indexTbl1, m_indexCol1);
          m_indexHeaderBuffer     = ByteBuffer.allocate(m_indexSectionByteCount);
          m_indexHeaderBuffer.order(ByteOrder.nativeOrder());

          m_currentIndexSection = 0;
          for (int n=0; n<m_totalIndexSection; n++)
          {
            int offset = 5*Integer.BYTES*n;          
                      
            // Placeholder values remain for any entry that no ensemble fills.
            m_indexHeaderBuffer.putInt( offset +  0, -9999);  // id1
            m_indexHeaderBuffer.putInt( offset +  4, -9999);  // id2
            m_indexHeaderBuffer.putInt( offset +  8, -9999);  // id3
            m_indexHeaderBuffer.putInt( offset + 12,     0);  // count
            m_indexHeaderBuffer.putInt( offset + 16,     0);  // offset
          }
          
        }
        else
        {
          m_createIndexSection = false;
        }
      }
      
      // The file was deleted in the constructor, so these writes start at offset 0 and reserve the
      // regions later overwritten by finishedAppending.
      RandomAccessFile file = new RandomAccessFile(m_fileName, "rw");
      file.write(m_binaryHeaderBuffer.array(), 0, 300);
      file.write(m_dictionaryHeaderBuffer.array(), 0, m_numDictionaryBytes);
      if (m_createIndexSection)
      {
        file.write(m_indexHeaderBuffer.array(), 0, m_indexSectionByteCount);
      }
      
      file.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  
}
