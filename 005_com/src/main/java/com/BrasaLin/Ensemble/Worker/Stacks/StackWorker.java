package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
  //stack engine

  protected StackProcessor stacker;

  //the output ensemble is stored here

  protected Ensemble ensemble;
  protected float[] scratchArray;

  protected LinearLayoutWidget editorLayout;
  protected JTextField sizeField;
  protected JTextField overlapField;
  protected JTextField foldField;

  private static final String[] S;

  //decodes the string table

  static
  {
    String[] decoded = new String[19];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    char chunkLength = '\u0005';
    int pos = -1;
    decode: while (true)
    {
      int key = 89;
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      int mode = -1;
      while (true)
      {
        int currentMode = mode;
        int modeCopy = mode;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        char[] buffer = chars;
        int currentKey = key;
        int index = 0;
        while (true)
        {
          int remaining = charCount;
          char[] bufferCopy = buffer;
          int keyCopy = currentKey;
          charCount = remaining;
          if (remaining <= index)
          {
            String value = new String(buffer).intern();
            int countCopy = charCount;
            switch (currentMode)
            {
              case 0:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(pos);
                  break;
                }
                S = decoded;
                break decode;
              default:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(pos);
                  continue decode;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\b';
                pos = -1;
                break;
            }
            key = 1;
            pos++;
            chunk = packed.substring(pos, pos + chunkLength);
            mode = 0;
            break;
          }
          char[] target = buffer;
          int keyAtIndex = currentKey;
          int at = index;
          char original = target[at];
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 125;
              break;
            case 1:
              mask = 107;
              break;
            case 2:
              mask = 97;
              break;
            case 3:
              mask = 99;
              break;
            case 4:
              mask = 46;
              break;
            case 5:
              mask = 115;
              break;
            default:
              mask = 39;
              break;
          }
          target[at] = (char) (original ^ (keyAtIndex ^ mask));
          index++;
        }
      }
    }
  }

  //constructor

  public StackWorker()
  {
    stacker = new StackProcessor();
    ensemble = null;
    scratchArray = null;
    editorLayout = null;

    try
    {
      String[] ss = S;
      title = ss[10];
      category = ss[5];
      description = ss[14];
      enabled = true;

    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public String uniqueID()
  {
    return S[11];
  }

  //--------------------------------------------------------------------------------------------------------------------
  // EnsembleWorker_Base
  //--------------------------------------------------------------------------------------------------------------------

  protected void work(Ensemble input) throws Exception
  {
    try
    {
      ensemble = input;

      ParameterTree tree = parameters;
      String[] ss = S;
      int foldVal = tree.int_get(ss[12], 2);
      double length = parameters.double_get(ss[7], 48.0);
      double offset = parameters.double_get(ss[8], 16.0);
      double shift = parameters.double_get(ss[9], 0.0);

      double maxOffset = length / 2.0;
      offset = Math.min(offset, maxOffset);

      stacker.stack(input, foldVal, (float)length, (float)offset);

      stacker.shift(shift);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      succeeded = false;
      errorMessage = ex.getMessage();
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // ActionListener
  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      saveWidgetValues();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // ItemListener
  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void itemStateChanged(ItemEvent e)
  {
    try
    {
      saveWidgetValues();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // EnsembleWorker_Base: outputs
  //--------------------------------------------------------------------------------------------------------------------

  public int outputCount() { return 1; }

  public boolean outputValid(int index) throws Exception
  {
    try
    {
      if (index != 0)
        return false;

      return (ensemble != null);
    }
    catch (Exception ex)
    {
      throw passThrough(ex);
    }
  }

  public String outputName(int index) throws Exception
  {
    try
    {
      if (index == 0)
        return S[6];
    }
    catch (Exception ex)
    {
      throw passThrough(ex);
    }

    return S[0];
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
    catch (Exception ex)
    {
      throw passThrough(ex);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // EnsembleWorker_Base: editor widgets
  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean hasEditorWidget() { return true; }

  @Override
  public JComponent editorWidget() throws Exception
  {
    try
    {
      if (editorLayout == null)
      {
        RefractionContext r = RefractionContext.getInstance();
        r.prepare();

        editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        ParameterTree tree = parameters;
        String[] ss = S;
        int fold = tree.int_get(ss[12], 2);
        double length = parameters.double_get(ss[7], 48.0);
        double offset = parameters.double_get(ss[8], 16.0);

        sizeField = new JTextField(Double.toString(length));
        overlapField = new JTextField(Double.toString(offset));
        foldField = new JTextField(Integer.toString(fold));

        sizeField.addActionListener(this);
        overlapField.addActionListener(this);
        foldField.addActionListener(this);

        GridLayoutWidget g = editorLayout.createGridLayoutWidget(3, 0);

        int row = 0;
        g.addSimple(row++, new JLabel(ss[4]), sizeField);
        g.addSimple(row++, new JLabel(ss[3]), overlapField);
        g.addSimple(row++, new JLabel(ss[2]), foldField);

        editorLayout.addStretch(10);

        Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
      }

      return editorLayout;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public void reloadEditorWidgetFromParams()
  {
  }

  //--------------------------------------------------------------------------------------------------------------------
  // IParameterWidgetListener
  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void getParametersFromWidget()
  {
    try
    {
      if (editorLayout == null)
        return;

      saveWidgetValues();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void handleParameterWidgetChanged(Object sender)
  {
    try
    {
      saveWidgetValues();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected void saveWidgetValues()
  {
    try
    {
      int fold = Tools_Widget.extractInteger(foldField, 1, 1, 10);
      ParameterTree tree = parameters;
      String[] ss = S;
      tree.int_put(ss[18], fold);

      double length = Tools_Widget.extractDouble(sizeField, 100.0, 32.0, 500.0);
      parameters.double_put(ss[1], length);

      double overlap = Tools_Widget.extractDouble(overlapField, 8.0, 4.0, 64.0);
      parameters.double_put(ss[17], overlap);

      broadcast(this, ss[13]);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // Accessors
  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public String getColumnName()
  {
    try
    {
      String[] ss = S;
      return ss[15] + parameters.string_get(ss[16], "");
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

    return "";
  }

  private static Exception passThrough(Exception e)
  {
    return e;
  }

}
