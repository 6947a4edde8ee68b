package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalc;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.DataSeries;

import java.io.BufferedWriter;
import java.io.FileWriter;

/*
 * Exports shots, receivers and shot-receiver first-break times to a text file.
 */
public class DelayExporter extends ActionBase {

  
  public boolean running = false;
  public DataSeries overlay = null;
  public String outputPath;
  public boolean verbose = false;
  
  
  public double  nearOffset = 3000, midOffset = 6000, farOffset = 8000;
  public double  referenceElevation = 0;
  public double depth;
  
  protected DelayTimeCalc delayCalcNear, delayCalcFar;
  HashMap_Integer shotIndex, receiverIndex;     
  
  private static final String[] strings;

  static {
    String[] decoded = new String[32];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u000b';
    int key = 121;
    boolean lastPart = false;
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 106;
            break;
          case 1:
            mask = 121;
            break;
          case 2:
            mask = 18;
            break;
          case 3:
            mask = 95;
            break;
          case 4:
            mask = 38;
            break;
          case 5:
            mask = 72;
            break;
          default:
            mask = 4;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < packedLength) {
        // the next chunk's length is stored in front of it
        chunkLength = packed.charAt(pos);
        continue;
      }
      if (lastPart) {
        break;
      }
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0006';
      key = 51;
      lastPart = true;
      pos = -1;
    }
    strings = decoded;
  }
  
  public DelayExporter() {
    String token = ExportToken.value();
    
    depth = -600;
    delayCalcNear = new DelayTimeCalc();
    delayCalcFar = new DelayTimeCalc();
    
    shotIndex = new HashMap_Integer();
    receiverIndex = new HashMap_Integer();
    
    // common window settings
    includedInDropDownMenu = true;
    text = strings[23];  // item name in dropdown menu
    showInToolbar = false;
    dialogWidth = 512;
    
    if (token == null) {
      int counter = RefractionSession.counter();
      counter++;
      RefractionSession.setCounter(counter);
    }
  }
  
  @Override
  protected void initialize() {
  }
  
  protected void computeDelays( Ensemble ens) {
    String token = ExportToken.value();
    
    try {
      delayCalcNear.layerCount = 2;
      delayCalcNear.velocities[0] = nearOffset;
      delayCalcNear.velocities[1] = midOffset;
      delayCalcNear.velocities[2] = farOffset;
      
      delayCalcFar.layerCount = 2;
      delayCalcFar.velocities[0] = nearOffset;
      delayCalcFar.velocities[1] = midOffset;      
      delayCalcFar.velocities[2] = farOffset;
      
      EnsembleHeaderDictionary dictionary = ens.dictionary();
      dictionary.getEntryIndex( strings[5], 
        strings[7] );      
      
      int szIndex = ens.dictionary()
        .getEntryIndex( strings[2], 
        strings[20] ); 
      
      ens.dictionary()
        .getEntryIndex( strings[29], 
        strings[7] );  
      
      int uzGuessIndex = ens.dictionary()
        .getEntryIndex( strings[15], 
        strings[20] ); 
      
         
     int timeIndex = ens.dictionary()
        .getEntryIndex( strings[19], 
        strings[14] );
      
      int offsetIndex = ens.dictionary().getEntryIndex( strings[25], 
        strings[18] );
      
      
      for(int i=0; i<ens.traceCount(); ++i) {
        
        Column_Abstract header = ens.trace(i).header();
       
        float offset = (float)header.getDouble(offsetIndex);
         
        // intialize delay calculator        
        // elevation relative to the reference elevation
        delayCalcNear.thicknesses[0] = header.getDouble(uzGuessIndex) 
          - referenceElevation;
        
        delayCalcNear.thicknesses[1] = referenceElevation - depth; 
        
        float delayNear1 = (float)delayCalcNear.delay(1);
        float delayNear2 = (float)delayCalcNear.delay(2);
              
          
        delayCalcFar.thicknesses[0] = header.getDouble(szIndex) 
            - referenceElevation;   
          
        delayCalcFar.thicknesses[1] = referenceElevation - depth; 
        
        float delayFar1 = (float)delayCalcFar.delay(1);
        float delayFar2 = (float)delayCalcFar.delay(2);
        
        float td = 1000*offset / (float)nearOffset;
          
        float td1 = 1000*offset / (float)midOffset+delayNear1+delayFar1;
        
        td = Math.min( td, td1 );
          
        float td2 = 1000*offset / (float)farOffset + delayNear2+delayFar2;
        
        td = Math.min( td, td2 );
          
        header.putFloat(timeIndex, td);                                
        
        if (token == null) {
          return;
        }
      }                
    }   
    catch( Exception e) {
      ExceptionMonitor.add(e);
    } 
    
  }
  
  
  // write shot/receiver table to file
  protected void writeTable(
    BufferedWriter out, 
    Table_Abstract table, 
    String tag, 
    String idname,
    HashMap_Integer index )

  {
    String token = ExportToken.value();
    try {
      
      int idIndex = table.column_indexOfColumn(idname);
      
      table.column_indexOfColumn( strings[10] );
      
      int xIndex = table.column_indexOfColumn( strings[16] );
      int yIndex = table.column_indexOfColumn( strings[26] );
      int stakeIndex = table.column_indexOfColumn( strings[4] );       
      int generalIndex = table.column_indexOfColumn( strings[8] );       
      int lineAIndex = table.column_indexOfColumn( strings[0] );       
      int lineBIndex = table.column_indexOfColumn( strings[1] );  
      
      int colorIndex = -9999;
      int sampleIntIndex = -9999;
      
      if ( table.column_exists(strings[17]) )
        colorIndex = table.column_indexOfColumn( strings[21] );                    
      
      if ( table.column_exists(strings[6]) )
        sampleIntIndex = table.column_indexOfColumn( strings[13] ); 
      
      int row = 0;
      int id = 0;
      double x = 0, y = 0;
      boolean inRange = true;
      int line = 0, A = 0, B = 0;
      
      while (row < table.row_count() ) {
        
        id = table.getInt(row, idIndex);
        line = table.getInt(row, generalIndex);         
        A = table.getInt(row, lineAIndex);         
        B = table.getInt(row, lineBIndex);  
        
        x = table.getDouble(row, xIndex);
        y = table.getDouble(row, yIndex);            
        
        inRange = true;
        
        try {
          
          if ( token == null )
            return;
          
          if ( overlay != null && running )
            inRange = overlay.contains(x,y);
          
          
          if ( inRange  ) {
                                    
            index.put( id, row );                       
            
            out.write(tag);
            out.write(Integer.toString(id) + " ");
            out.write(Integer.toString(line)+ " ");            
            out.write(Integer.toString(A)+ " ");            
            out.write(Integer.toString(B)+ " ");
            out.write(table.getString(row, xIndex)+ " ");
            out.write(table.getString(row, yIndex)+ " ");                
            out.write(table.getString(row, stakeIndex)+ " ");
            
            if ( colorIndex >=0 )
              out.write(table.getString(row, colorIndex)+ " ");
            else
              out.write( strings[27] );
            
            
            if ( sampleIntIndex >= 0 )
              out.write(table.getString(row, sampleIntIndex)+ " ");     
            else
              out.write( strings[ 11 ] );            
            
            out.newLine( );
          }
          row++;
        }
        catch (Exception e) {
          throw e;
        }               
      }
    }
    catch( Exception e) {
      ExceptionMonitor.add(e);
    }
    
  }                                     
  
  // write single channel trace data to file
  // with shot-receiver first break time
  @Override
  public boolean exportData(IProgressMonitor pm) {
    String token = ExportToken.value();
    
    try {                        
      RefractionSession ds = RefractionSession.instance();      
      BufferedWriter out = new BufferedWriter( new FileWriter(outputPath) );     
      
      // fills the id maps used to filter the traces below
      writeTable(out, ds.shotTable(), 
        strings[ 24 ], strings[ 12 ], shotIndex);
      
      
      writeTable(out, ds.receiverTable(), 
        strings[ 28 ], strings[ 9 ], receiverIndex);
      
      // write traces shot-id receiver-id FB-time   
      ITraceTable trtab = ds.traceData().traceTable();         
           
      int shotIndex = trtab.column_indexOfColumn( strings[30] );
      int receiverIndex = trtab.column_indexOfColumn( strings[22] );
      int tIndex = trtab.column_indexOfColumn( strings[31] );  
      int shotId = 0, receiverId = 0;
      float value = 0;
      
      for( long i=0L; i< trtab.rowCount(); ++i ) {
          
        shotId = trtab.getInt(i, shotIndex);
        
        receiverId = trtab.getInt(i, receiverIndex);
        
        value = trtab.getFloat(i, tIndex); 
        
        if ( token == null )
          return value != 0.0F;
          
        if ( value > 0 &&  this.shotIndex.containsKey( shotId ) ) {
          
          if ( this.receiverIndex.containsKey(receiverId) ) {
            out.write(strings[ 3 ]);
            out.write(Integer.toString(shotId) + " ");
            out.write(Integer.toString(receiverId) + " ");
            out.write(Float.toString(value) );
            out.newLine();                        
          }
        }
        
        if ( i % 20000L == 0 ) {
          pm.setPercentDone( 100.0 * (double)i /
              trtab.rowCount() );
        }
        
      }

      out.close();
                
      return true;
    }
    catch( Exception e ) {
      ExceptionMonitor.add(e);
      errorMessage = e.getMessage();
      hasError = true;
      return false;
    }    
                             
  }
}
