package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceFileWriter extends AbstractTraceScanner
{  
  
 public int  rowIndex2 = -9999;
  
 public float minValue   = -9999;
  
 public boolean enabled = false;
  
  protected int lastSequenceValue =  -9999;
  
  protected boolean columnsResolved = false;
 
  protected int firstColumnIndex;
   
  protected int secondColumnIndex;
  
  protected int lastFirstValue  = -999;
  
  protected int lastSecondValue = -999;
  
  
  protected BufferedWriter writer;
  
  
  protected String rowFormat;
  
  protected String valueFormat;
  
  protected String emptyValueLine;
  
  protected String extraText;
  
  
  protected RefractionProject.Session currentSession = null;
  
  
  // per-position masks of the packed string table
  private static final int[] MASK = { 1, 42, 55, 12, 8, 122, 20 };
  
  private static final String[] texts;
  
  static
  {
    String[] table = new String[17];
    int count = unpack( "", '\n', 38, table, 0 );
    unpack( "", '\u000b', 73, table, count );
    texts = table;
  }
  
  /** Unpacks length-prefixed, masked strings into the table from position count on and returns the new count. */
  private static int unpack( String packed, int length, int key, String[] table, int count )
  {
    int pos = 0;
    while (true)
    {
      char[] chars = packed.substring( pos, pos + length ).toCharArray();
      for (int k = 0; k < chars.length; k++)
        chars[k] = (char) (chars[k] ^ (key ^ MASK[k % 7]));
      table[count++] = new String( chars ).intern();
      pos += length;
      if (pos >= packed.length())
        return count;
      length = packed.charAt( pos );
      pos++;
    }
  }
  
  
  public TraceFileWriter() throws Exception
  {
    rowFormat = texts[10];
    valueFormat = texts[2];
    emptyValueLine = texts[12];
  }
  
  
  @Override
  public void finish() throws Exception
  {    
    try 
    {
      if ( writer != null) 
      {
        writer.close();
         
      }
    }
    catch  (Exception e) { ExceptionMonitor.add(e);throw(e); }
  }

  
  @Override
  public void processTrace() throws Exception 
  {    
    
    try     
    {
      if (!this.columnsResolved)
      {
        this.columnsResolved = true;
        this.firstColumnIndex  = this.shotTableRef.column_indexOfColumn( texts[0] );
        this.secondColumnIndex = this.shotTableRef.column_indexOfColumn( texts[15] );
      }
      
      
      if ( ! (this.sequenceValue >= 0))
        return;
      
      
      // a new sequence starts a new file
      if ( this.lastSequenceValue != this.sequenceValue )
      {
        if (this.writer != null)
          this.writer.close();
        
        this.writeHeader();
      }
      
      
      if ( this.writer == null)     
        return;
   
      int firstNumber  = this.shotTableRef.getInt( this.shotRow, this.firstColumnIndex  );
      int secondNumber = this.shotTableRef.getInt( this.shotRow, this.secondColumnIndex );
     
      
      if ( (firstNumber != this.lastFirstValue) || (secondNumber != this.lastSecondValue) )
      {
        this.lastFirstValue  = firstNumber;
        this.lastSecondValue = secondNumber;
        
        writer.write( String.format(this.rowFormat, this.lastFirstValue, this.lastSecondValue ));
        writer.newLine();
      } 
      
      
      if ( this.amplitude > 0 )
      {
        int iValue = (int) (0.5f + this.amplitude);            
        this.writer.write( String.format(this.valueFormat, iValue));
        this.writer.newLine();
      }
      else
      {
        writer.write( this.emptyValueLine );
        writer.newLine();
      }
    }
    catch (Exception e) { ExceptionMonitor.add(e);throw(e);}
  }

  
  protected void writeHeader()
  {
    try
    {
      
      this.lastFirstValue  = -999;
      this.lastSecondValue = -999;
       
      this.writer = null;
      
      this.lastSequenceValue = this.sequenceValue;
      
      this.currentSession = this.refraction.findSession( lastSequenceValue );
      
      if (this.currentSession == null)
        return;
      
      Date dtm        = new java.util.Date();      
      String timeText = dtm.toString();
      String fileName = (this.currentSession.basePath + texts[6]);
      
      
      this.writer = new BufferedWriter( new FileWriter(fileName));
      
      writer.write( texts[8] );
      writer.newLine();
      writer.write( texts[7] );
      writer.newLine();
      writer.write( texts[11] + timeText);
      writer.newLine();
      writer.write( "" );
      writer.newLine();
      writer.write( texts[4] );
      writer.newLine();
      writer.write( texts[9] );
      writer.newLine();
      writer.write( "" );
      writer.newLine();
      writer.write( "" );
      writer.newLine();
      writer.write( texts[1] );
      writer.newLine();
      writer.write( texts[13] );
      writer.newLine();
      writer.write( texts[5] );
      writer.newLine();
      writer.write( "" );
      writer.newLine();
      writer.write( texts[3] );
      writer.newLine();
      writer.write( texts[16] );
      writer.newLine();
      writer.write( "" );
      writer.newLine();
      writer.write( texts[14] );
      writer.newLine();
    }
    catch  (Exception e) 
    { 
      ExceptionMonitor.add(e);     
      this.writer = null;
    }
    
  }
  
}
