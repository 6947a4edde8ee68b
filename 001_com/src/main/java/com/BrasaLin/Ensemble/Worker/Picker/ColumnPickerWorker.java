/*
 * Configures and runs an ensemble step that computes picks from a trace-table column the user
 * chooses, and publishes the ensemble as its one output. editorWidget builds a Swing panel once
 * from the stored params. Edits reach applyParameters through the listener methods; it copies the
 * widget state back into params and can broadcast a notice. work reads those params, may first
 * filter the ensemble by value bounds in advanced mode, then calls EnsembleHelper to compute and
 * optionally limit picks, and registers the pick for plotting. All labels and parameter keys come
 * by index from a static string table filled when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionHub;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.RefractionSource;
import com.BrasaLin.Windows.Refraction.Picking.PickingWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ColumnPickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
  /**
   * Sets the descriptive metadata from the string table; an exception here is passed to
   * ExceptionMonitor instead of being thrown to the caller.
   */
  public ColumnPickerWorker()
  {
    try
    {
      visible = true;
      category = strings[42];
      name = strings[18];
      description = strings[53];
      configurable = true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  
  
  /**
   * Holds the ensemble given to the last work call; output(0) returns it, and outputValid(0) stays
   * false until work has stored one.
   */
  protected Ensemble ensemble = null;
  protected float[] values = null;
  
  protected LinearLayoutWidget layout;
  protected JComboBox columnCombo;
  protected ArrayList<String> columnNames;
  protected JTextField valueField;
  protected PickingWidget pickWidget;
  protected JButton pickButton;
  protected JCheckBox filterCheck;
  protected JComboBox<String> filterModeCombo;
  protected JCheckBox secondFilterCheck;
  protected JTextField secondFilterField;
  protected JButton applyButton;
  protected JCheckBox enabledCheck;
  protected JCheckBox boundsCheck;
  protected JTextField lowerBoundField;
  protected JTextField upperBoundField;
  
  /**
   * Set while populateColumns refills the column combo, so itemStateChanged and actionPerformed
   * ignore the events fired during the refill.
   */
  protected boolean updating = false;
  
  protected String typeName = strings[43];

  
  
  
  
  
  
  @Override
  public String uniqueID()
  {
    return( strings[27] );
  }
  
  
  
  /**
   * Saves the widget state to params and broadcasts the change, with errors reported and not
   * thrown.
   */
  public void handleParameterWidgetChanged(Object sender)
  {
    try
    {
      applyParameters(true);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  @Override
  public void getParametersFromWidget()
  {
    try
    {
      // If the editor was never built, the params keep their earlier values; otherwise they are
      // saved without a broadcast.
      if (layout == null) { return; }
      applyParameters(false);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  @Override
  public boolean hasEditorWidget()
  {
    return true;
  }
  
  /**
   * Builds the panel only on the first call and caches it in layout, so later calls return the
   * same component; failures are reported and then rethrown.
   */
  @Override
  public JComponent editorWidget() throws Exception
  {
    try
    {
      if (layout == null)
      {
        RefractionModel2 model = RefractionModel2.instance();
        boolean simpleMode = model.isSimpleMode();
        
        layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
        
        
        String text = strings[48];
        JLabel label = new JLabel(text);
        label.setBorder( BorderFactory.createRaisedBevelBorder() );
        
        columnCombo = new JComboBox<>();
        // The listener is attached before the combo is filled; populateColumns raises the updating
        // flag so the fill does not trigger a save.
        columnCombo.addItemListener(this);
        
        double value = params.double_get(strings[16], 0.0);
        valueField = new JTextField( Double.toString(value) );
        valueField.addActionListener(this);
        
        pickWidget = new PickingWidget();
        pickWidget.changeListener().addListener(this);
        
        
        filterCheck = new JCheckBox( strings[37] );
        filterCheck.addActionListener(this);
        
        filterModeCombo = new JComboBox<>();
        filterModeCombo.addItem( strings[11] );
        // One fixed entry plus one formatted entry for each i2 from 1 to 9 gives ten modes, with
        // indices 0 to 9.
        for (int i2=1; i2<10; i2++)
        {
          filterModeCombo.addItem(  String.format(strings[32], i2) );
        }
        {
          int index = params.int_get(strings[23],0);
          // Clamps the stored index into 0..itemCount-1; for example a stored 15 becomes 9 and a
          // stored -3 becomes 0.
          index = Math.max(index, 0);
          index = Math.min(index, filterModeCombo.getItemCount() - 1);
          
          filterModeCombo.setSelectedIndex(index);
          // Added after setSelectedIndex so that setting the initial selection does not call
          // applyParameters.
          filterModeCombo.addItemListener(this);
        }
        
        boolean state = params.bool_get(strings[50], false);
        filterCheck.setSelected(state);
        
        
        secondFilterCheck = new JCheckBox( strings[0] );
        secondFilterCheck.addActionListener(this);
        
        state = params.bool_get(strings[34], false);
        secondFilterCheck.setSelected(state);
        
        
        secondFilterField = new JTextField();
        secondFilterField.addActionListener(this);
        secondFilterField.setText(strings[54]);
        
        // The field keeps its preset text unless the checked key exists in params, in which case
        // the stored value is shown, with 100.0 as the default.
        if (params.double_exists(strings[47]))
        {
          double value_of_100 = params.double_get(strings[1], 100.0);
          secondFilterField.setText( Double.toString(value_of_100) );
        }
        
        
        
        
        GridLayoutWidget gridLayout = layout.createGridLayoutWidget(3, 0);
        int row = 0;
        
        
        gridLayout.addSimple(row, new JLabel( strings[25] ), columnCombo);
        // The refresh button sits in column 2 of the combo's row; row is advanced only after it,
        // so the combo and the button share row 0.
        pickButton = gridLayout.createButton( strings[17], this, row++, 2);
        
        gridLayout.addSimple(row++, new JLabel( strings[44] ), pickWidget );
        gridLayout.addSimple(row++, new JLabel( strings[24] ), valueField);
        
        state = params.bool_get(strings[19], true);
        enabledCheck = new JCheckBox( strings[4] );
        layout.addComponent(enabledCheck, 0);
        enabledCheck.setSelected(state);
        enabledCheck.addActionListener(this);
        
        layout.addHorzPair(filterCheck, 0, filterModeCombo, 10);
        
        // Enabled state follows the checkbox at build time; applyParameters keeps it in step
        // afterwards.
        filterModeCombo.setEnabled( filterCheck.isSelected() );
        
        
        layout.addHorzPair(secondFilterCheck, 0, secondFilterField, 10);
        secondFilterField.setEditable( secondFilterCheck.isSelected() );
        secondFilterField.setEnabled( secondFilterCheck.isSelected() );

        layout.createGapLabel(20);
        
        
        
        
        {
          GridLayoutWidget gl = layout.createGridLayoutWidget(0, strings[20], 0);
          row = 0;
          
          
          boundsCheck = new JCheckBox( strings[31] );
          // The bounds check box and fields get no listeners, so their values reach params only
          // when applyParameters runs because of another control or getParametersFromWidget.
          boundsCheck.setSelected( params.bool_get(strings[49], false) );
          gl.addComponent(boundsCheck, row, 1, 1.0, 10.0);
          row++;
          lowerBoundField = new JTextField( params.string_get(strings[30], "") );
          upperBoundField = new JTextField( params.string_get(strings[41], strings[9]) );
          gl.addSimple(row++, new JLabel( strings[28] ), lowerBoundField);
          gl.addSimple(row++, new JLabel( strings[29] ), upperBoundField);
        }
        
        String buttonText = "";
        if (simpleMode)
        {
          buttonText = strings[10];
        }
        else
        {
          buttonText = strings[14];
        }
        // The label depends on simple mode; pressing this button only broadcasts, because
        // actionPerformed returns before applyParameters.
        applyButton = layout.createButton(buttonText, this, 0);
        
        
        layout.addStretch(10);
        
        
        
        
        
        // Make the font small.
        Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
        
        
        // Fills the column list last, after the fonts are set, and selects the stored column.
        populateColumns();
        
      }
      
      return( layout );
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  
  
  
  
  
  /**
   * Gets the column names from the model's trace table, refills the combo and selects the last
   * name that matches the stored selection ignoring case, falling back to index 0; for example
   * with [A, B, C] and a stored "b", index 1 is selected.
   */
  protected void populateColumns()
  {
    try
    {
      updating = true;
      
      String currSelection = params.string_get(strings[26], strings[2]);
      
      RefractionModel2 model = RefractionModel2.instance();
      columnNames = model.dataModel().traceTable().columns( strings[40] );
      
      columnCombo.removeAllItems();
      int index = 0;
      int index2 = 0;
      for (String cn: columnNames)
      {
        columnCombo.addItem(cn);
        
        if (cn.equalsIgnoreCase(currSelection))
        {
          index2 = index;
        }
        
        index++;
      }
      columnCombo.setSelectedIndex(index2);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    
    // Cleared outside the try block, so the flag is reset even when filling the combo throws.
    updating = false;
  }
  
  
  
  
  public void handleGenericObjectListener(Object source, Object data)
  {
    try
    {
      // Only changes from the picking widget are handled; the params are not saved on this path.
      if (source != pickWidget) { return; }
      
      // The notice is sent only when the hub's auto-update switch is on.
      if (RefractionHub.instance().autoUpdate)
      {
        broadcast( this, strings[38] );
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  
  
  
  public void requestReload()
  {
    try
    {
      // Only records a boolean flag in params.
      params.bool_put(strings[52], true);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  
  
  
  protected void applyParameters(boolean broadcastNotify)
  {
    try
    {
      // Without a built editor there are no widgets to read, so nothing is saved or broadcast.
      if (layout == null) { return; }
      
      String columnName = columnCombo.getSelectedItem().toString();
      params.string_put(strings[51], columnName);
      
      // Reads the value field with a default of 0.0 and limits of -200000 to 200000, as passed to
      // Tools_Widget.extractDouble.
      double defValue = Tools_Widget.extractDouble(valueField, 0.0, -200000.0, 200000.0);
      
      params.double_put(strings[21], defValue);
      
      
      
      boolean state = enabledCheck.isSelected();
      params.bool_put(strings[46], state);
      
      
      state = filterCheck.isSelected();
      params.bool_put(strings[6], state);
      
      int index = filterModeCombo.getSelectedIndex();
      params.int_put(strings[22], index);
      
      // Re-syncs the enabled state of the mode combo each time its check box may have changed.
      filterModeCombo.setEnabled( filterCheck.isSelected() );
      
      
      // The second filter value uses a default of 100.0 and a range of 0 to 200000.
      double second_value = Tools_Widget.extractDouble(secondFilterField, 100.0, 0.0, 200000.0);
      
      
      
      state = secondFilterCheck.isSelected();
      params.bool_put(strings[35], state);
      params.double_put(strings[1], second_value);
      
      secondFilterField.setEditable( secondFilterCheck.isSelected() );
      secondFilterField.setEnabled( secondFilterCheck.isSelected() );
      
      
      params.bool_put(strings[12], boundsCheck.isSelected());
      
      // Both bounds use a default of 0.0 and a range of 0 to 1000000.
      double vMin = Tools_Widget.extractDouble(lowerBoundField, 0.0, 0.0, 1000000.0);
      params.double_put(strings[7], vMin);
      
      double vMax = Tools_Widget.extractDouble(upperBoundField, 0.0, 0.0, 1000000.0);
      params.double_put(strings[39], vMax);
      
      
      // Listener paths pass true; getParametersFromWidget passes false, so saving for the
      // framework stays silent.
      if (broadcastNotify)
      {
        broadcast( this, strings[15] );
      }
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  
  
  
  @Override
  public String getColumnName()
  {
    try
    {
      // Returns the stored column name or the table default; if an exception occurs, an empty
      // string is returned instead.
      String columnName = params.string_get(strings[51], strings[13]);
      return( columnName );
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    return "";
  }
  
  
  
  
  
  
  
  
  
  @Override
  public void itemStateChanged(ItemEvent event)
  {
    try
    {
      // Swing fires a DESELECTED and then a SELECTED event for one combo change, so one user
      // change can save and broadcast twice.
      if (updating) { return; }
      applyParameters(true);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  
  
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      // Routes events: the refresh button reloads the column list, the apply button only
      // broadcasts, and every other source (text fields on Enter, check boxes) saves and
      // broadcasts.
      if (updating) { return; }
      
      if (event.getSource() == pickButton)
      {
        populateColumns();
        return;
      }
      else if (applyButton == event.getSource())
      {
        broadcast( this, strings[8] );
        return;
      }
      
      applyParameters(true);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  
  
  
  protected void work(Ensemble ensemble) throws Exception
  {
    try
    {
      boolean filterOn = false;
      double vMin = 0.0;
      double vMax = 100000.0;
      
      // In advanced mode the stored bounds replace the local defaults, with 0.0 as the default for
      // both, and the bounds filter runs before any picks are computed.
      if (config.advancedMode)
      {
        filterOn = params.bool_get(strings[12], false);
        vMin = params.double_get(strings[7], 0.0);
        vMax = params.double_get(strings[39], 0.0);
        
        try
        {
          if (filterOn)
          {
            ensemble.filter(strings[3], strings[36], vMin, vMax);
          }
        }
        catch (Exception ex)
        {
          throw ex;
        }
      }
      
      
      RefractionModel2 model = RefractionModel2.instance();
      boolean simpleMode = model.isSimpleMode();
      
      
      // Stored before the picks are computed, so output(0) returns this ensemble even if a later
      // step fails.
      this.ensemble = ensemble;
      
      
      double defValue = params.double_get(strings[21], 0.0);
      String columnName = params.string_get(strings[51], strings[13]);
      params.bool_get(strings[33], false);
      
      filterOn = params.bool_get(strings[6], false);
      int mode = params.int_get(strings[22], 0);
      // Unlike the editor's other checks, this setting defaults to true when absent.
      boolean applyToRaw = params.bool_get(strings[46], true);
      
      RefractionSource refractionSource = RefractionHub.instance().currentSource();
      // The default value is narrowed to float, as are the limit values passed below.
      EnsembleHelper.computePicks(ensemble, columnName, refractionSource, (float) defValue, filterOn, mode, applyToRaw);
      
      
      
      // Limiting runs after computePicks, on the same column, and uses both the default value and
      // the second value.
      boolean do2ndFilt = params.bool_get(strings[35], false);
      if (do2ndFilt)
      {
        double v2 = params.double_get(strings[1], 100.0);
        EnsembleHelper.limitPicks(ensemble, columnName, (float) defValue, (float) v2);
      }
      
      
      
      
      
      
      try
      {
        // The pick is always registered as required; a red filled-oval plot style is added only
        // outside simple mode.
        ensemble.pickPlotData().addRequiredPick(columnName);
        
        if (!simpleMode)
        {
          ensemble.pickPlotData().add(columnName, Color.red, 9, Java2D_PointSymbol.FilledOval);
        }
      }
      catch (Exception ex)
      {
        throw ex;
      }
      
      
      
      // Set the output values.
      pickDefined = true;
      pickName = columnName;
    }
    catch (Exception ex)
    {
      // Failures are recorded in success and errorMessage instead of being thrown, so the caller
      // must check those fields.
      ExceptionMonitor.add(ex);
      success = false;
      errorMessage = ex.getMessage();
    }
  }
  
  
  
  
  
  /**
   * Exactly one output exists, at index 0.
   */
  public int outputCount()        { return 1; }
  public boolean outputValid(int index) throws Exception
  {
    try
    {
      if (index != 0) { return false; }
      return(ensemble != null);
    }
    catch (Exception ex)
    {
      throw ex;
    }
  }
  public String outputName(int index) throws Exception
  {
    try
    {
      // Any index other than 0 gets the fallback name returned below.
      if (index == 0) { return strings[5]; }
    }
    catch (Exception ex)
    {
      throw ex;
    }
    return strings[45];
  }
  @Override
  public Ensemble output(int index) throws Exception
  {
    try
    {
      // Returns the stored ensemble only for index 0; any other index gives null.
      if (index == 0) { return ensemble; }
      return null;
    }
    catch (Exception ex)
    {
      throw ex;
    }
  }
  
  
  
  
  
  public void reloadEditorWidgetFromParams()
  {
  }
  
  
  
  
  
  
  
  
  /**
   * Filled once by the static initializer, so it is ready before any field initializer or
   * constructor reads it.
   */
  private static final String[] strings;
  
  // Decodes the string table from two encoded blocks of length-prefixed parts.
  static
  {
    String[] table = new String[55];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // Sets the length of the first part of the first block; the lengths of later parts are read
    // from the data.
    int partLength = 27;
    // Starts at -1 so that the pos++ at the top of the loop reads the first part from offset 0,
    // and later skips the length character.
    int pos = -1;
    int key = 110;
    boolean secondBlock = false;
    while (true)
    {
      pos++;
      char[] str = data.substring(pos, pos + partLength).toCharArray();
      for (int i = 0; i < str.length; i++)
      {
        int mask;
        // The mask repeats every seven characters, and positions 5 and 6 both use 31; for example
        // i = 9 gives i % 7 = 2, mask 56, and with key 110 the XOR value is 110 ^ 56 = 86.
        switch (i % 7)
        {
          case 0: mask = 89; break;
          case 1: mask = 69; break;
          case 2: mask = 56; break;
          case 3: mask = 65; break;
          case 4: mask = 45; break;
          default: mask = 31; break;
        }
        str[i] = (char) (str[i] ^ (key ^ mask));
      }
      // Each decoded part is interned and stored in the next slot; count rises by one per part.
      table[count++] = new String(str).intern();
      
      pos += partLength;
      // While data remains, the character after a part is the length of the next part.
      if (pos < dataLength)
      {
        partLength = data.charAt(pos);
        continue;
      }
      
      // Stops once the second block has also been consumed.
      if (secondBlock)
      {
        break;
      }
      
      // Switches to the second block, with its own first part length of 19 and key 101.
      data = "";
      dataLength = data.length();
      partLength = 19;
      pos = -1;
      key = 101;
      secondBlock = true;
    }
    
    strings = table;
  }

}
