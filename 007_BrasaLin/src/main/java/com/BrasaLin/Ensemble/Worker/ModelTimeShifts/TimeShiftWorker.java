package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.GLI.GliReader;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class TimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
  //methods
  public TimeShiftWorker()
  {
    try
    {
      IsNonInteractive = true;
      name = strings[4];
      category = strings[3];
      description = strings[23];
      HasEditorWidget = true;
      IsEnabled = true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      getParametersFromWidget();

      broadcast(this, strings[2]);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void handleParameterWidgetChanged(Object forWidget)
  {
  }

  public void handleGenericObjectListener(Object broadcastedBy, Object param)
  {
  }

  public void handleMessenger(Messenger.Message message, Object broadcastedBy, Object param)
  {
  }

  @Override
  public String uniqueID()
  {
    return strings[0];
  }

  @Override
  public void getParametersFromWidget()
  {
    try
    {
      if (widget == null)
        return;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void setFlag(boolean tf)
  {
    try
    {
      params.bool_put(strings[16], tf);
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
    }
  }

  @Override
  public boolean hasEditorWidget()
  {
    return true;
  }

  @Override
  public JComponent editorWidget() throws Exception
  {
    try
    {
      try
      {
        if (widget == null)
        {
          widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

          Messenger.singleton().addListener(this);
        }
      }
      catch (Exception ex)
      {
        throw asException(ex);
      }

      return widget;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  protected void work(Ensemble input) throws Exception
  {
    final int[] flags = EchosValueType.flags();

    try
    {
      ensemble = input;

      if (ensemble.traceCount() < 1)
        return;

      if (!RefractionProject.instance().isReady())
        return;

      //* get the GLI reader and load it if needed
      GliReader reader = RefractionProject.instance().gliReader();

      try
      {
        if (!reader.isLoaded())
          reader.load();
      }
      catch (Exception e)
      {
        throw asException(e);
      }

      //* read each shot
      int shot = 1;
      while (true)
      {
        if (shot <= reader.shotCount())
        {
          try
          {
            reader.readShot(shot);
            shot++;

            if (flags == null)
              break;
            continue;
          }
          catch (Exception e)
          {
            throw asException(e);
          }
        }
        params.bool_get(strings[11], true);
        break;
      }

      if (reader == null)
      {
        errorMessage = strings[5];
        success = false;
        return;
      }
      //* get an index for the parameters being used on the headers
      int inpbad = ensemble.dictionary().getEntryIndex(strings[1], strings[17]),
          predIdx = -9999;

      if (ensemble.dictionary().containsEntry(strings[10], strings[22]))
        predIdx = ensemble.dictionary().getEntryIndex(strings[10], strings[21]);

      int inpbaddest = ensemble.dictionary().getEntryIndex(strings[9], strings[8]),
          predDestIdx = -9999;

      if (ensemble.dictionary().containsEntry(strings[20], strings[7]))
        predDestIdx = ensemble.dictionary().getEntryIndex(strings[20], strings[6]);

      //* add the output header entries
      ensemble.dictionary().addEntry(strings[12], strings[19], DataType.Double);
      ensemble.dictionary().addEntry(strings[14], strings[15], DataType.Double);

      //* process each trace
      int computed = 0;
      int skipped = 0;

      for (int n = 0; n < ensemble.traceCount(); n++)
      {
        try
        {
          if (flags == null)
            break;
        }
        catch (Exception e)
        {
          throw asException(e);
        }
        EnsembleTrace trace = ensemble.trace(n);

        boolean skip;

        try
        {
          skip = trace.header().getBool(inpbad) || trace.header().getBool(inpbaddest);
        }
        catch (Exception e)
        {
          throw asException(e);
        }

        int shotidx = trace.header().getInt(predIdx),
            spidx = trace.header().getInt(predDestIdx);
        float shift = 0;
        float finalShift = 0;

        //* shift the first sample by the reader's time shift, scaled by 1000
        if (!skip)
        {
          try
          {
            shift = (float) reader.timeShift(shotidx, spidx) * 1000;
            trace.data().addShiftToFirstSampleCoord(-shift);
          }
          catch (Exception e)
          {
            shift = 0;
          }
        }
      }

      return;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      success = false;
      errorMessage = e.getMessage();
    }
  }

  public int outputCount()
  {
    return 1;
  }

  public boolean outputValid(int index) throws Exception
  {
    try
    {
      if (index != 0)
        return false;

      return ensemble != null;
    }
    catch (Exception e)
    {
      throw asException(e);
    }
  }

  public String outputName(int index) throws Exception
  {
    try
    {
      if (index == 0)
        return strings[13];
    }
    catch (Exception e)
    {
      throw asException(e);
    }

    return strings[18];
  }

  @Override
  public Ensemble output(int index) throws Exception
  {
    try
    {
      if (index == 0)
        return ensemble;

      return null;
    }
    catch (Exception e)
    {
      throw asException(e);
    }
  }

  public void reloadEditorWidgetFromParams()
  {
  }

  private static Exception asException(Exception e1)
  {
    return e1;
  }

  private static final String[] strings = decode();

  //* decodes the string table
  static private String[] decode()
  {
    String strings[] = new String[24];
    int b = 0;
    String bytes = "";
    int brx = bytes.length();
    char chunkOffset = '\u0012';
    int br = -1;
    outer:
    for (;;)
    {
      int bx = 86;
      br++;
      String chunk = bytes.substring(br, br + chunkOffset);
      int mode = -1;
      for (;;)
      {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++)
          chars[i] ^= bx ^ (i % 7 == 0 ? 21 : i % 7 == 1 ? 111 : i % 7 == 2 ? 120 : i % 7 == 3 ? 31 : i % 7 == 4 ? 60 : i % 7 == 5 ? 12 : 104);
        String decoded = new String(chars).intern();
        switch (mode)
        {
          case 0:
            strings[b++] = decoded;
            if ((br += chunkOffset) < brx)
            {
              chunkOffset = bytes.charAt(br);
              break;
            }
            return strings;
          default:
            strings[b++] = decoded;
            if ((br += chunkOffset) < brx)
            {
              chunkOffset = bytes.charAt(br);
              continue outer;
            }
            bytes = "";
            brx = bytes.length();
            chunkOffset = '\u0006';
            br = -1;
            break;
        }
        bx = 96;
        br++;
        chunk = bytes.substring(br, br + chunkOffset);
        mode = 0;
      }
    }
  }

protected com.SoldeBex.Ensemble.Ensemble ensemble = null;
protected float[] shiftValues = null;
protected LinearLayoutWidget widget;
protected int entryIndex = -9999;
}
