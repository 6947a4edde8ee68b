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
import com.BrasaLin.Refraction.DelayTime.DelayTimeRange;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceMuteExport extends ActionBase
{
  public boolean useCurve = false;
  public CurvePaintable curve = null;
  public String outputPath;
  public boolean bypass = false;
  public double minVelocity = 3000;
  public double midVelocity = 6000;
  public double maxVelocity = 8000;
  public double datumShift;
  public double datumLimit;

  HashMap_Integer shotKeys;
  HashMap_Integer receiverKeys;

  public TraceMuteExport()
  {
    boolean fullRun = TraceTableCsvWriter.isFullRun();
    datumShift =  0;
    datumLimit = -600;
    leftDelay  = new DelayTimeRange();
    rightDelay = new DelayTimeRange();
    shotKeys = new HashMap_Integer();
    receiverKeys = new HashMap_Integer();

    enabled = true;
    name = strings[30];
    modified = false;
    bufferSize = 512;
    if (!fullRun) RefractionModel.setCount(RefractionModel.getCount()+1);
  }

  @Override protected void             reset         (){}
  protected DelayTimeRange leftDelay ;
  protected DelayTimeRange rightDelay;

  protected void     applyMute(Ensemble ensemble)
  {
    boolean fullRun = TraceTableCsvWriter.isFullRun();
    try
    {
      // Get values needed to compute muting

      leftDelay.count     = 2;
      leftDelay.limits[0] = minVelocity;
      leftDelay.limits[1] = midVelocity;
      leftDelay.limits[2] = maxVelocity;

      rightDelay.count     = 2;
      rightDelay.limits[0] = minVelocity;
      rightDelay.limits[1] = midVelocity;
      rightDelay.limits[2] = maxVelocity;


      EnsembleHeaderDictionary  dic = ensemble.dictionary();
      int                        colsFFID =
        dic.getEntryIndex(strings[17], strings[22]);
      int                         colsSX  =
        dic.getEntryIndex(strings[14], strings[31]);
      int                         colGFID =
        dic.getEntryIndex(strings[21], strings[22]);
      int                         colGX   =
        dic.getEntryIndex(strings[29], strings[31]);
      int                         colOFFSET =
        dic.getEntryIndex(strings[23], strings[12]);
      int                         colCOORDINATES =
        dic.getEntryIndex(strings[28], strings[26]);

      // Loop over traces

      for(int t=0;t<ensemble.traceCount();t++)
      {
        // Extract header

        Column_Abstract h = ensemble.trace(t).header();
        float traceX =
          (float)h.getDouble(colCOORDINATES);

        // Compute times

        float leftMargin1;
        float leftMargin2;
        leftDelay.offsets[0] =
          (h.getDouble(colGX)-datumShift);
        leftDelay.offsets[1] =
          (datumShift-datumLimit);
        leftMargin1 =  (float)leftDelay.valueAt(1);
        leftMargin2 =(float)(leftDelay.valueAt(2));

        float rightMargin1;
        float rightMargin2;
        rightDelay.offsets[0] =
          (h.getDouble(colSX)-datumShift);
        rightDelay.offsets[1] =
          (datumShift-datumLimit);
        rightMargin1 =  (float)rightDelay.valueAt(1);
        rightMargin2 =(float)(rightDelay.valueAt(2));

        // Compute minimum travel time over the three velocities

        float SrcRcvDist;

        SrcRcvDist =
          ((1000f * traceX) / (float)minVelocity);
        SrcRcvDist=
          Math.min(
                    SrcRcvDist,
                    (1000f * traceX) / (float)midVelocity + leftMargin1+rightMargin1);

        SrcRcvDist=
          Math.min(
                    SrcRcvDist,
                    (1000f * traceX) / (float)maxVelocity + leftMargin2+rightMargin2);


        try
        {
          h.putFloat(colOFFSET,SrcRcvDist);
        } catch(Exception exception) {throw exception;}
        if (!fullRun) return;
      }
    }

    // Control exceptions

    catch(Exception exception) {ExceptionMonitor.add(exception);}
  }

  protected void writeTable(BufferedWriter out,Table_Abstract table, String prefix, String key_colName, HashMap_Integer keys)
  {
    boolean dryRun = TraceTableCsvWriter.isDryRun();
    try
    {
      int key_col   = table.column_indexOfColumn(key_colName);
      int shot_col  = table.column_indexOfColumn(strings[8]);
      int x_col     = table.column_indexOfColumn(strings[9]);
      int y_col     = table.column_indexOfColumn(strings[11]);
      int label_col = table.column_indexOfColumn(strings[16]);
      int id_col    = table.column_indexOfColumn(strings[18]);
      int group_col = table.column_indexOfColumn(strings[25]);

      int kind_col     = table.column_indexOfColumn(strings[5]);
      int elevation_col = -9999;
      int depth_col     = -9999;
      if (table.column_exists(strings[2])) elevation_col = table.column_indexOfColumn(strings[20]);
      if (table.column_exists(strings[1])) depth_col     = table.column_indexOfColumn(strings[0]);

      double x;
      double y;

      for(int r=0;r<table.row_count();r++)
      {
        int key   = table.getInt(r,key_col);
        int id    = table.getInt(r,id_col);
        int group = table.getInt(r,group_col);
        int kind  = table.getInt(r,kind_col);

        x = table.getDouble(r,x_col);
        y = table.getDouble(r,y_col);
        if (dryRun) return;

        boolean inside=true;
        if (curve!=null && useCurve)
        {
          inside=curve.contains(x,y);
        }
        if (inside)
        {
          keys.put(key,r);
          // Write one line, use blank separator

          out.write(prefix);
          out.write(Integer.toString(key)         +" ");
          out.write(Integer.toString(id)          +" ");
          out.write(Integer.toString(group)       +" ");
          out.write(Integer.toString(kind)        +" ");
          out.write(table.getString(r,x_col)      +" ");
          out.write(table.getString(r,y_col)      +" ");
          out.write(table.getString(r,label_col)  +" ");
          if (elevation_col>=0)
          {
            out.write(table.getString(r,elevation_col)+" ");
          }
          else
          {
            out.write(strings[27]);
          }
          if (depth_col>=0)
          {
            out.write(table.getString(r,depth_col)+" ");
          }
          else
          {
            out.write(strings[7]);
          }
          out.newLine();
        }
      }
    }
    catch(Exception exception) {ExceptionMonitor.add(exception);}

  }
  @Override
  public boolean export(IProgressMonitor monitor)
  {
    boolean dryRun = TraceTableCsvWriter.isDryRun();
    try
    {
      // Get refraction model

      RefractionModel model = RefractionModel.instance();

      // Create output file

      BufferedWriter out = new BufferedWriter(new FileWriter(outputPath));

      // Write source table and store uid keys
      writeTable(out,model.shotTable()     , strings[4]  ,strings[19],shotKeys);

      // Write receiver table and store uid keys

      writeTable(out,model.receiverTable() , strings[6]  ,strings[3] ,receiverKeys);


      // Open trace table

      ITraceTable table = model.getData().traceTable();
      int         c1    = table.column_indexOfColumn(strings[15]);
      int         c2    = table.column_indexOfColumn(strings[13]);
      int         c3    = table.column_indexOfColumn(strings[24]);

      // Write trace time delays

      for(long r=0;r<table.rowCount();r++)
      {

        int shotId    = table.getInt  (r,c1);
        int receiverId= table.getInt  (r,c2);
        float velocity = table.getFloat(r,c3);
        // Dry run stops at the first trace
        if (dryRun) return velocity != 0;
        if (velocity>0)
        {
          if (shotKeys.containsKey(shotId) &&
              receiverKeys.containsKey(receiverId)
          )
          {
            out.write(strings[10]);
            out.write(Integer.toString(shotId)+" ");
            out.write(Integer.toString(receiverId)+" ");
            out.write(Float.toString(velocity));
            out.newLine();
          }
        }
        if (r%20000==0)  monitor.setPercentDone(
          100.0D * r / table.rowCount());
      }
      out.close();
    }
    catch(Exception exception)
    {
      ExceptionMonitor.add(exception);
      errorMessage=exception.getMessage();
      failed=true;
      return false;
    }
    return true;
  }
private static final String[] strings;
static
{
    String[] s = new String[32];
    int si = 0;
    String[] blobs = { "", "" };
    char[] firstLengths = { '\n', '\u000f' };
    int[] keys = { 100, 65 };
    for (int b = 0; b < blobs.length; b++)
    {
        String d = blobs[b];
        int m = d.length();
        char k = firstLengths[b];
        int c = -1;
        while (true)
        {
            c++;
            char[] a = d.substring(c, c + k).toCharArray();
            for (int i = 0; i < a.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0: mask = 126; break;
                    case 1: mask =  21; break;
                    case 2: mask =  49; break;
                    case 3: mask =  70; break;
                    case 4: mask = 109; break;
                    case 5: mask =  73; break;
                    default: mask = 16; break;
                }
                a[i] = (char) (a[i] ^ (keys[b] ^ mask));
            }
            s[si++] = new String(a).intern();
            if ((c += k) < m)
            {
                k = d.charAt(c);
            }
            else
            {
                break;
            }
        }
    }
    strings = s;
}
}
