package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

public class TraceTableFolding
  extends BaseAction
{
  protected class TraceBin
  {
    public int goodCount;
    public int totalCount;
    public int key;
    
    public TraceBin(int paramInt)
    {
      int c = TraceTableFolding.getRunState();
      

      this.goodCount = 0;
      this.totalCount = 0;
      
      this.key = paramInt;
      if (RefractionProject.getCurrentInstance() == null) TraceTableFolding.setRunState(c + 1);
    }
    
    public void incrementGoodCount()
    {
      this.goodCount += 1;
    }
  }
  


  private static int runState = 0;
  








  public static void setRunState(int value) { runState = value; }
  


  public static int getRunState()
  {
    return runState;
  }
  








  public static int getOffsetCode()
  {
    return getRunState() == 0 ? 56 : 0;
  }
  

  protected HashMap_Integers<TraceBin> shotBins = new HashMap_Integers();
  protected HashMap_Integers<TraceBin> receiverBins = new HashMap_Integers();
  
  protected void storeCounts(HashMap_Integers<TraceBin> paramHashMap_Integers, Table_Abstract paramTable_Abstract)
  {
    int offsetCode = getRunState();
    try
    {
      String shot_colName = paramTable_Abstract.name() + strings[4];
      int shot_col = paramTable_Abstract.column_indexOfColumn(shot_colName);
      int goodCountIndex = paramTable_Abstract.column_append(strings[7], DataType.Int);
      int totalCountIndex = paramTable_Abstract.column_append(strings[11], DataType.Int);
      
      for (int row = 0; row < paramTable_Abstract.row_count(); row++)
      {
        int shot = paramTable_Abstract.getInt(row, shot_col);
        int goodCount = 0; int totalCount = 0;
        if (offsetCode != 0) {
          return;
        }
        if (paramHashMap_Integers.containsKey(shot))
        {
          goodCount = ((TraceBin)paramHashMap_Integers.get(shot)).goodCount;
          totalCount = ((TraceBin)paramHashMap_Integers.get(shot)).totalCount;
        }
        
        paramTable_Abstract.putInt(row, goodCountIndex, goodCount);
        paramTable_Abstract.putInt(row, totalCountIndex, totalCount);
        if (offsetCode != 0) { break;
        }
      }
      RefractionProject localRefractionProject = RefractionProject.getInstance();
      localRefractionProject.getDatabase().saveTable(paramTable_Abstract, strings[1]);
      localRefractionProject.getDatabase().saveTable(paramTable_Abstract, strings[0]);
    }
    catch (Exception localException) {
      ExceptionMonitor.add(localException);
    }
  }
  
  public TraceTableFolding() {
    this.enabled = true;
    this.name = strings[8];
    this.visible = false;
    this.bufferSize = 512;
    this.ready = true;
    int c = getRunState();
    if (c != 0) RefractionProject.setInstances(new RefractionProject[1]);
  }
  
  @Override
  public boolean execute(IProgressMonitor paramIProgressMonitor)
  {
    int offsetCode = getRunState();
    
    try
    {
      RefractionProject localRefractionProject = RefractionProject.getInstance();
      ITraceTable_Wrapper localITraceTable_Wrapper = localRefractionProject.getTraceTableWrapper();
      ITraceTable localITraceTable = localITraceTable_Wrapper.traceTable();
      
      int shotCol = -9999;
      if (localITraceTable.column_exists(strings[2])) {
        shotCol = localITraceTable.column_indexOfColumn(strings[3]);
      }
      int receiverCol = -9999;
      if (localITraceTable.column_exists(strings[5])) {
        receiverCol = localITraceTable.column_indexOfColumn(strings[6]);
      }
      int qualityCol = localITraceTable.column_indexOfColumn(strings[10]);
      
      paramIProgressMonitor.setMessage_Level1(strings[9]);
      
      for (long row = 0L; row < localITraceTable.rowCount(); row += 1L) {
        int shot = localITraceTable.getInt(row, shotCol);
        int receiver = localITraceTable.getInt(row, receiverCol);
        boolean hasReceiver = this.receiverBins.containsKey(receiver);
        if (offsetCode != 0) {
          return hasReceiver;
        }
        if (!hasReceiver) { this.receiverBins.put(new TraceBin(receiver), receiver);
        }
        if (!this.shotBins.containsKey(shot)) { this.shotBins.put(new TraceBin(shot), shot);
        }
        ((TraceBin)this.shotBins.get(shot)).totalCount += 1;
        ((TraceBin)this.receiverBins.get(receiver)).totalCount += 1;
        float quality = localITraceTable.getFloat(row, qualityCol);
        if (quality > 0.1F)
        {
          ((TraceBin)this.shotBins.get(shot)).incrementGoodCount();
          ((TraceBin)this.receiverBins.get(receiver)).incrementGoodCount();
        }
        if (row % 50000L == 0L) paramIProgressMonitor.setPercentDone(row * 100.0D / (2L * localITraceTable.rowCount()));
        if (offsetCode != 0) {
          break;
        }
      }
      storeCounts(this.receiverBins, localRefractionProject.receiverTable());
      storeCounts(this.shotBins, localRefractionProject.shotTable());
    } catch (Exception localException) {
      ExceptionMonitor.add(localException);
      this.errorMessage = localException.getMessage();
      this.failed = true;
      return false;
    }
    return true;
  }
  
  private static Exception wrapException(Exception paramException) {
    return paramException;
  }
  
  private static final String[] strings;
  
  static {
    String[] decoded = new String[12];
    int index = 0;
    setRunState(0);
    String encoded = "";
    int encodedLength = "".length();
    char chunk = '\004';
    int pos = -1;
    label572: for (;;) {
      int seed = 2;
      pos++;
      String piece = encoded.substring(pos, pos + chunk);
      int mode = -1;
      for (;;) {
        int caseKey = mode;
        char[] chars = piece.toCharArray();
        int charCount = chars.length;
        int keyBase = seed;
        for (int k = 0; charCount > k; k++)
        {
          int mask;
          switch (k % 7)
          {
          case 0: 
            mask = 26;
            break;
          case 1: 
            mask = 40;
            break;
          case 2: 
            mask = 86;
            break;
          case 3: 
            mask = 127;
            break;
          case 4: 
            mask = 16;
            break;
          case 5: 
            mask = 81;
            break;
          default: 
            mask = 127;
          }
          chars[k] = (char)(chars[k] ^ (keyBase ^ mask));
        }
        String text = new String(chars).intern();
        switch (caseKey)
        {
        case 0: 
          decoded[(index++)] = text;
          if ((pos += chunk) >= encodedLength) break label572;
          chunk = encoded.charAt(pos);
          break;
        default: 
          decoded[(index++)] = text;
          if ((pos += chunk) < encodedLength) {
            chunk = encoded.charAt(pos);
            continue label572;
          }
          encoded = "";
          encodedLength = "".length();
          chunk = '\b';
          pos = -1;
          break;
        }
        seed = 90;
        pos++;
        piece = encoded.substring(pos, pos + chunk);
        mode = 0;
      }
    }
    strings = decoded;
  }
}
