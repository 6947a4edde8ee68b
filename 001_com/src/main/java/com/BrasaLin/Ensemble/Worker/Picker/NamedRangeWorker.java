/*
 * Assigns a name to a lower/upper value range on the incoming ensemble and passes that ensemble on
 * as its single output. The editor panel is built lazily with three text fields and a button.
 * Field edits and widget events go through storeWidgetValues, which writes the values into params
 * and can broadcast a change. The button broadcasts a separate event. Later, work reads params
 * back, checks the name and calls EnsembleHelper.setNamedRange. All captions, param keys and
 * messages come from the static strings table by index.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class NamedRangeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
  /**
   * Set by work before the name is checked, and stays null until then; outputValid and output rely
   * on it.
   */
  protected Ensemble ensemble = null;
  protected float[] outputValues = null;
  protected LinearLayoutWidget layout;
  protected SliderWidget slider;
  protected JTextField lowerField;
  protected JTextField upperField;
  protected JTextField nameField;
  protected JButton actionButton;

  protected String displayName;
  
  //============================================================================
  // object creation
  
  public NamedRangeWorker()
  {
    displayName = strings[0];
    try
    {
      workerName = strings[15];
      workerCategory = strings[17];
      workerDescription = strings[6];
      workerEnabled = true;
    }
    catch (Exception error)
    { ExceptionMonitor.add(error);
    }
  }

  //============================================================================
  // Op distribution

  @Override
  public String uniqueID()
  {
    return strings[14];
  }

  //============================================================================
  // Display methods
    
  public void handleParameterWidgetChanged(Object changeSource)
  { 
    try
    {
      storeWidgetValues(true);    
    }
    catch (Exception error)
    { ExceptionMonitor.add(error);
    }
  }

  @Override
  public void getParametersFromWidget()
  { 
    try
    {
      // If the editor was never opened there are no fields to read, so params stay as they are;
      // false keeps this pull from broadcasting.
      if (layout == null) return;
      storeWidgetValues(false);    
    }
    catch (Exception error)
    { ExceptionMonitor.add(error);
    }
  }

  @Override
  public boolean hasEditorWidget()
  { return true;
  }
 
  @Override
  public JComponent editorWidget() throws Exception 
  {
    try
    {
      // Built only once; later calls return the same panel without reloading the fields from
      // params.
      if (layout == null)
      {
        RefractionModel model = RefractionModel.getInstance();
        model.prepare();
        
        layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        // Incremented on each addSimple, so the three label/field pairs land on grid rows 0, 1 and
        // 2.
        int row = 0;

        GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
        
        lowerField = new JTextField("");
        upperField = new JTextField(strings[13]);
        nameField = new JTextField(strings[8]);
        
        grid.addSimple(row++, new JLabel(strings[3]), lowerField);
        grid.addSimple(row++, new JLabel(strings[5]), upperField);
        grid.addSimple(row++, new JLabel(strings[21]), nameField);

        // Replaces the constructor texts with stored params, or with table defaults when a key is
        // absent.
        lowerField.setText(params.string_get(strings[23], ""));
        upperField.setText(params.string_get(strings[19], strings[2]));
        nameField.setText(params.string_get(strings[4], strings[10]));

        // Only Enter in the bound fields triggers a store; nameField has no listener, so its text
        // is saved only when another event or getParametersFromWidget calls storeWidgetValues.
        lowerField.addActionListener(this);
        upperField.addActionListener(this);
        
        layout.createGapLabel(20);
        
        String buttonText = strings[22];
        
        actionButton = layout.createButton(buttonText, this, 0);
        
        layout.addStretch(10);
        
        // Runs after every child is added so the size change reaches the whole panel.
        Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
        
      } 
      
      return layout;
    }
    catch (Exception error)
    { ExceptionMonitor.add(error);
      // Logged and then rethrown, so the caller still sees the failure.
      throw error;
    }    
  }
  
  protected void storeWidgetValues(boolean isLive) 
  { 
    try
    {
      if (layout == null) return;      
      
      // Each bound is extracted and stored on its own; nothing here requires lower to be no
      // greater than upper.
      params.double_put(
        strings[11], 
        Tools_Widget.extractDouble(lowerField, 0.0, 0.0, 5000.0));
      
      params.double_put(
        strings[18], 
        Tools_Widget.extractDouble(upperField, 0.0, 0.0, 5000.0));
      
      params.string_put(
        strings[4], 
        nameField.getText());          

      // True for user-driven events, which notify listeners; false for the silent pull from
      // getParametersFromWidget.
      if (isLive) broadcast(this, strings[20]);

    }
    catch (Exception error)
    { ExceptionMonitor.add(error);
    }
  }

  public void reloadEditorWidgetFromParams()
  { 
  }

  @Override
  public void itemStateChanged(ItemEvent event)
  { 
    try
    {
      storeWidgetValues(true);
    }
    catch (Exception error)
    { ExceptionMonitor.add(error);
    }
  }

  //======================================================================
  // ActionListener methods

  @Override
  public void actionPerformed(ActionEvent event) 
  { 
    try
    {
      // A button press broadcasts its own event and returns without storing the fields; any other
      // source, such as Enter in a field, stores and broadcasts a change.
      if (actionButton == event.getSource())
      {
        String eventType = strings[12];
        broadcast(this, eventType);
        return;
      }
      
      storeWidgetValues(true);
    }
    catch (Exception error)
    { ExceptionMonitor.add(error);
    }
  }
  
  @Override
  public String getColumnName()
  { 
    try
    {
      // The column heading is the stored range name; the exception path returns the same default
      // as the missing-key case.
      return params.string_get(strings[4], strings[10]);
    }
    catch (Exception error)
    { ExceptionMonitor.add(error);
      return strings[10];
    }
  }

  //============================================================================
  // EnsembleWorker Support Methods
 
  protected void work(Ensemble ensemble) throws Exception
  { 
    try
    {
      RefractionModel model = RefractionModel.getInstance();
      model.prepare();
      this.ensemble = ensemble;
        
      // Defaults are 0.0 and 50.0 when the keys were never stored.
      double lower = params.double_get(strings[11], 0.0);
      double upper = params.double_get(strings[18], 50.0);
      String name = params.string_get(strings[4], strings[10]);
      
      // For example, a one-character name fails here. The ensemble was already kept above, so
      // outputValid still reports true after this failure.
      if (name.length() < 2)
      {
        workSucceeded = false;
        workErrorMessage = strings[1];
        return;
      }
      
      if (!Tools_Strings.isAlphaNumeric(name, true, false))
      {
        workSucceeded = false;
        workErrorMessage = strings[9];
        return;
      }
      
      // Both bounds are narrowed from double to float.
      EnsembleHelper.setNamedRange(ensemble, name, (float) lower, (float) upper);
    }
    catch (Exception error)
    { ExceptionMonitor.add(error);
      // Failures are logged and turned into workSucceeded/workErrorMessage instead of propagating,
      // despite the throws clause.
      workSucceeded = false;
      workErrorMessage = error.getMessage();
    }
  }
  
  public int outputCount()
  { return 1;
  }

  public boolean outputValid(int index) throws Exception
  { 
    try
    {
      // Only index 0 exists, and it is valid only once work has stored an ensemble.
      if (index != 0) return false;
      return (ensemble != null);
    }
    catch (Exception error)
    { throw unwrap(error);
    }
  }

  public String outputName(int index) throws Exception
  { 
    try
    {
      if (index == 0) return strings[7];
    }
    catch (Exception error)
    { throw unwrap(error);
    }

    // Reached for any index other than 0.
    return  strings[16];    
  }
  
  @Override
  public Ensemble output(int index) throws Exception
  { 
    try
    {
      if (index == 0) return ensemble;
      return null;
    }
    catch (Exception error)
    { throw unwrap(error);
    }
  }
  
  //============================================================================
  // String Collections  

  private static final String[] strings;
 
  // Decodes the packed string table when the class is loaded
  static
  {
    // Holds 24 entries, filled in order by the loop below; the members above read them by index.
    String[] decoded = new String[24];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // The packed text is read as chunks. The character before each chunk gives its length, and
    // this initial value serves the first chunk.
    char chunkLength = '"';
    int position = -1;
    outer:
    while (true)
    {
      int seed = 65;
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      int pass = -1;
      while (true)
      {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
          int key;
          // Picks one of seven key constants by position, cycling every seven characters.
          switch (i % 7)
          {
            case 0:
              key = 7;
              break;
            case 1:
              key = 12;
              break;
            case 2:
              key = 112;
              break;
            case 3:
              key = 90;
              break;
            case 4:
              key = 67;
              break;
            case 5:
              key = 35;
              break;
            default:
              key = 87;
              break;
          }
          // Each character is XORed with seed XOR key; for example with seed 65 at index 8, i % 7
          // is 1, so the mask is 65 ^ 12 = 77.
          chars[i] = (char) (chars[i] ^ (seed ^ key));
        }
        String value = new String(chars).intern();
        if (pass == 0)
        {
          decoded[count++] = value;
          // Skips past the decoded chunk; if text remains, the next character becomes the next
          // chunk's length.
          if ((position += chunkLength) < packedLength)
          {
            chunkLength = packed.charAt(position);
          }
          else
          {
            // Publishes the table once the second segment is used up.
            strings = decoded;
            break outer;
          }
        }
        else
        {
          decoded[count++] = value;
          if ((position += chunkLength) < packedLength)
          {
            chunkLength = packed.charAt(position);
            continue outer;
          }
          // When the first segment runs out, position and length are reset for a second segment,
          // which the code below reads with seed 64 and pass 0.
          packed = "";
          packedLength = "".length();
          chunkLength = '.';
          position = -1;
        }
        seed = 64;
        position++;
        chunk = packed.substring(position, position + chunkLength);
        pass = 0;
      }
    }
  }

  //============================================================================
  // Utility Collections  

  private static Exception unwrap(Exception error)
  { return error;
  }
  
  
}
