package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.GLI.GliAnalysis;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class ModelTimeShiftWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
  protected Ensemble ensemble = null;
  protected float[] shiftValues = null;
  protected LinearLayoutWidget editorLayout;
  protected int missingIndex = -9999;
  private static final String[] STRINGS;

  // decodes the string table when the class is loaded
  static
  {
    String[] decoded = new String[24];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u000b';
    int pos = -1;
    outer: while (true)
    {
      int key = 2;
      pos++;
      String chunk = encoded.substring(pos, pos + chunkLength);
      int mode = -1;
      while (true)
      {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while (true)
        {
          if (charCount <= index)
          {
            String value = new String(chars).intern();
            switch (mode)
            {
              case 0:
                decoded[count++] = value;
                if ((pos += chunkLength) < encodedLength)
                {
                  chunkLength = encoded.charAt(pos);
                  break;
                }
                break outer;
              default:
                decoded[count++] = value;
                if ((pos += chunkLength) < encodedLength)
                {
                  chunkLength = encoded.charAt(pos);
                  continue outer;
                }
                encoded = "";
                encodedLength = "".length();
                chunkLength = '\u0006';
                pos = -1;
                break;
            }
            key = 95;
            pos++;
            chunk = encoded.substring(pos, pos + chunkLength);
            mode = 0;
            break;
          }
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 127;
              break;
            case 1:
              mask = 84;
              break;
            case 2:
              mask = 35;
              break;
            case 3:
              mask = 7;
              break;
            case 4:
              mask = 78;
              break;
            case 5:
              mask = 122;
              break;
            default:
              mask = 105;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        }
      }
    }
    STRINGS = decoded;
  }

  public ModelTimeShiftWorker2()
  {
    try
    {
      messageAware = true;
      displayName = STRINGS[15];
      categoryName = STRINGS[11];
      descriptionText = STRINGS[19];
      visibleInMenu = true;
      enabledByDefault = true;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      getParametersFromWidget();
      broadcast(this, STRINGS[2]);
    } catch (Exception e1) {
      ExceptionMonitor.add(e1);
    }
  }

  @Override
  public void handleParameterWidgetChanged(Object source)
  {
  }
  @Override
  public void getParametersFromWidget()
  {
    if (editorLayout == null)
      return;
  }
  public void reloadEditorWidgetFromParams()
  {
    
  }
  public void setFlag(boolean firstBound)
  {
    try
    {
	  parameters.bool_put(STRINGS[13],firstBound);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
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
      if (editorLayout == null)
      {
    	
	    editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        Messenger.singleton().addListener(this);
      } 


      return editorLayout;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void handleMessenger(Messenger.Message e, Object source, Object originator)
  {
  }
  
  protected void work(Ensemble inputEnsemble) throws Exception
  {
    // when this flag is off only the first shot is processed and no trace is shifted
    boolean flowEnabled = WorkerFlags.isEnabled();
    try
    {
        this.ensemble = inputEnsemble;
        if (this.ensemble.traceCount() < 1)
          return;
        
        if (!RefractionProject.getInstance().isLoaded())
          return;

        GliAnalysis gli = RefractionProject.getInstance().gliAnalysis();

        if (!gli.isComputed())
        {
			gli.compute();
		}
        
        int shot = 1;
        while (true)
        {
          if (shot <= gli.shotCount())
          {
            gli.processShot(shot);
            shot++;
            if (!flowEnabled)
              break;
            continue;
          }
          parameters.bool_get(STRINGS[3], true);
          break;
        }

		if (gli == null)
        {
          workSucceeded = false;
          errorMessage = STRINGS[21];
          return;
        }
            
        EnsembleHeaderDictionary dict = ensemble.dictionary();
        int rewardedDataIdx = dict.getEntryIndex(STRINGS[7], STRINGS[17]);
        int shotStrIdx = -9999;
        if (ensemble.dictionary().containsEntry(STRINGS[10], STRINGS[23]))
          shotStrIdx = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[18]);
        
        int reverseFlagIdx = ensemble.dictionary().getEntryIndex(STRINGS[9], STRINGS[22]);
        int reverseStrIdx = -9999;
        if (ensemble.dictionary().containsEntry(STRINGS[12], STRINGS[5]))
        	reverseStrIdx = ensemble.dictionary().getEntryIndex(STRINGS[12], STRINGS[4]);

        ensemble.dictionary().addEntry(STRINGS[6], STRINGS[8], DataType.Double);

	    ensemble.dictionary().addEntry(STRINGS[16], STRINGS[0], DataType.Double);

        for (int i = 0; i < ensemble.traceCount(); i++) // Loop through all traces
        {

          EnsembleTrace tr = ensemble.trace(i);

          if (!flowEnabled)
            return;

          boolean reverse;
          if (tr.header().getBool(rewardedDataIdx) || tr.header().getBool(reverseFlagIdx)) 
            reverse = true;
          else
            reverse = false;

          int shotStr = tr.header().getInt(shotStrIdx);
          int shotEnd = tr.header().getInt(reverseStrIdx);

          float delay_offset_ms = 0f;
          if (!reverse)
          {
            try
            {
              delay_offset_ms = 1000.0f * (float) gli.delayBetween(shotStr, shotEnd);
              tr.data().addShiftToFirstSampleCoord(-delay_offset_ms);
            } catch (Exception e)
            {
              delay_offset_ms = 0f;
            }
          }
        }

    } catch (Exception e) {
      ExceptionMonitor.add(e);
      workSucceeded = false;
      errorMessage = e.getMessage();
    }
  }


  public int outputCount()
  {
    return 1;
  }
  public boolean outputValid(int idx) throws Exception
  {
	  // only teh ensemble is output
	  switch (idx)
	  {
	  case 0:	return ensemble != null;
	  default:  return false;
	  }
  }
  public String outputName(int idx) throws Exception
  {
	  // only teh ensemble is output
	  switch (idx)
	  {
	  case 0:	return STRINGS[20];
	  default:  return STRINGS[1];
	  }
  }
  @Override
  public Ensemble output(int idx) throws Exception
  {
	  // only teh ensemble is output
	  switch (idx)
	  {
	  case 0:	return ensemble;
	  default:  return null;
	  }
  }

  @Override
  public String uniqueID()
  {
	  return STRINGS[14];
  }
  
  public void handleGenericObjectListener(Object source, Object n)
  {
  }
}
