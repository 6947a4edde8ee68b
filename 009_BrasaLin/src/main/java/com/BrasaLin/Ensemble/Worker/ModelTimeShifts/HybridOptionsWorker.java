package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.HybridGLI.HybridGliAnalysis;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class HybridOptionsWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
  protected Ensemble ensemble = null;
  protected float[] shiftValues = null;
  protected LinearLayoutWidget editorLayout;
  protected javax.swing.JCheckBox firstCheck, secondCheck, thirdCheck, fourthCheck;
  private static final String[] STRINGS;

  // decodes the string table when the class is loaded
  static
  {
    String[] decoded = new String[21];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u000f';
    int pos = -1;
    outer: while (true)
    {
      int key = 115;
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
                chunkLength = '\u000f';
                pos = -1;
                break;
            }
            key = 101;
            pos++;
            chunk = encoded.substring(pos, pos + chunkLength);
            mode = 0;
            break;
          }
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 123;
              break;
            case 1:
              mask = 50;
              break;
            case 2:
              mask = 46;
              break;
            case 3:
              mask = 78;
              break;
            case 4:
              mask = 49;
              break;
            case 5:
              mask = 111;
              break;
            default:
              mask = 58;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        }
      }
    }
    STRINGS = decoded;
  }

  public HybridOptionsWorker()
  {
    try
    {
      displayName = STRINGS[12];
      categoryName = STRINGS[5];
      descriptionText = STRINGS[4];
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
      broadcast(this, STRINGS[13]);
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
    try
    {
      if (editorLayout == null)
        return;
      parameters.bool_put(STRINGS[16], firstCheck.isSelected());
      parameters.bool_put(STRINGS[15], thirdCheck.isSelected());
      parameters.bool_put(STRINGS[2], secondCheck.isSelected());
      parameters.bool_put(STRINGS[7], fourthCheck.isSelected());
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
    JLabel msgLabel = new JLabel(STRINGS[9]);
    
    editorLayout.addComponent(msgLabel, 0);
    editorLayout.createGapLabel(15);
    msgLabel = new JLabel(STRINGS[3]);
    editorLayout.addComponent(msgLabel, 0);
    editorLayout.createGapLabel(15);
    
    boolean secondActive = parameters.bool_get(STRINGS[0], true),
    		thirdActive = parameters.bool_get(STRINGS[17],true),
    		firstActive = parameters.bool_get(STRINGS[19],true),
    		fourthActive = parameters.bool_get(STRINGS[6],true);
    
    
    firstCheck = new JCheckBox(STRINGS[1]);
    secondCheck = new JCheckBox(STRINGS[8]);
    thirdCheck = new JCheckBox(STRINGS[11]);
    fourthCheck = new JCheckBox(STRINGS[18]);
    
    firstCheck.setSelected(firstActive);
    secondCheck.setSelected(secondActive);
    thirdCheck.setSelected(thirdActive);
    fourthCheck.setSelected(fourthActive);
    
    editorLayout.addComponent(firstCheck, 0);
    editorLayout.addComponent(secondCheck, 0);
    editorLayout.addComponent(thirdCheck, 0);
    editorLayout.addComponent(fourthCheck, 0);
    firstCheck.addActionListener(this);
    secondCheck.addActionListener(this);
    thirdCheck.addActionListener(this);
    fourthCheck.addActionListener(this);
    
    editorLayout.addStretch(10);
    }
    
    return editorLayout;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }
  protected void work(Ensemble inputEnsemble) throws Exception
  {
    try
    {
      this.ensemble = inputEnsemble;
      if (!RefractionProject.getInstance().isLoaded())
        return;
      
      boolean firstBound = parameters.bool_get(STRINGS[0], true);
      boolean useSource = parameters.bool_get(STRINGS[19],true);
      boolean useReceiver = parameters.bool_get(STRINGS[6], true);
      boolean nIterations = parameters.bool_get(STRINGS[17], true);
      
      HybridGliAnalysis hybridgli = RefractionProject.getInstance().hybridGliAnalysis();
      hybridgli.apply(inputEnsemble, firstBound, useSource, useReceiver, nIterations);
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
	  case 0:	return STRINGS[10];
	  default:  return STRINGS[20];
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
  
  public void reloadEditorWidgetFromParams()
  {
    
  }
}
