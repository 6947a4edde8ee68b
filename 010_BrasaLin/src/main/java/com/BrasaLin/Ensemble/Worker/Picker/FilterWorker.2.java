/*
 * Builds a Swing editor panel for a pick-filter worker and runs the filter over an ensemble. The
 * panel's widgets are copied into `paramTree` by `storeWidgetValues`, which the listener callbacks
 * call and which can broadcast a change. `work` later reads those stored settings and applies
 * picks through `PickFilter`, plus an override value when enabled. It then registers the pick
 * column for plotting and exposes the input ensemble as the worker's single output. `layout` being
 * null marks an editor that is not built yet, and the `updating` flag stops listener feedback
 * while the column list is being refilled.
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
import com.BrasaLin.Refraction.AppHost;
import com.BrasaLin.Refraction.PickSettings;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Ensemble.PickFilter;
import com.BrasaLin.Windows.Refraction.Picking.ModeComboBox;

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

public class FilterWorker extends EnsembleWorker_Base implements
    IParameterWidgetListener, ActionListener, ItemListener,
    GenericObjectListener.Listener {

  // packed string table
  private static final String[] STRINGS;

  static {
    // The table holds 55 slots and is filled by two unpack calls; the second call starts writing
    // at the count returned by the first, so the two sets of strings sit back to back.
    String[] table = new String[55];
    int count = unpackStrings("", 22, 100, table, 0);
    unpackStrings("", 10, 19, table, count);
    STRINGS = table;
  }

  /** Unpacks length-prefixed, masked strings into the table. */
  private static int unpackStrings(String packed, int firstLength, int key,
      String[] target, int count) {
    // Each segment's characters are XORed with `key ^ mask`, where the mask cycles through seven
    // values by index modulo 7. The character that follows a segment gives the next segment's
    // length, and the returned value is the next free slot in the target.
    int position = 0;
    int segmentLength = firstLength;
    while (true) {
      char[] chars = packed.substring(position, position + segmentLength)
          .toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int mask;
        // For example, index 9 gives 9 % 7 = 2, so the mask is 20; with key 100 the character is
        // XORed with 100 ^ 20 = 112.
        switch (index % 7) {
        case 0:
          mask = 34;
          break;
        case 1:
          mask = 74;
          break;
        case 2:
          mask = 20;
          break;
        case 3:
          mask = 34;
          break;
        case 4:
          mask = 79;
          break;
        case 5:
          mask = 19;
          break;
        default:
          mask = 5;
          break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
      }
      // Interning lets equal strings from the table share one instance.
      target[count++] = new String(chars).intern();
      position += segmentLength;
      // Reaching or passing the end of the packed text ends the loop; otherwise the next character
      // is read as a length and skipped before the next segment.
      if (position >= packed.length()) {
        return count;
      }
      segmentLength = packed.charAt(position);
      position++;
    }
  }

  ///////////
  // OUTPUT
  ///////////

  // the output ensemble
  protected Ensemble ensemble = null;

  protected float[] values = null;

  // ////////////
  // WIDGETS
  // ////////////

  protected LinearLayoutWidget layout;
  protected JComboBox columnCombo;
  protected ArrayList<String> columnNames;
  protected JTextField valueField;
  protected ModeComboBox pickWidget;
  protected JButton refreshButton;
  protected JCheckBox limitCheck;
  protected JComboBox<String> rangeCombo;
  protected JCheckBox overrideCheck;
  protected JTextField overrideField;
  protected JButton actionButton;
  protected JCheckBox showCheck;
  protected JCheckBox filterCheck;
  protected JTextField minField;
  protected JTextField maxField;

  /**
   * Set by `refreshColumns` while it rebuilds the column combo, so that `itemStateChanged` and
   * `actionPerformed` ignore the events this produces.
   */
  protected boolean updating = false;

  protected String label = STRINGS[26];

  /**
   * `autoWork` is set true here, alongside the worker's category, name and description.
   */
  public FilterWorker() {
    try {
      active = true;
      workerCategory = STRINGS[23];
      workerName = STRINGS[48];
      workerDescription = STRINGS[32];
      autoWork = true;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  // //////////////////////////////////////////
  // ENSEMBLE WORKER METHODS
  // //////////////////////////////////////////

  @Override
  public String uniqueID() {
    return STRINGS[50];
  }

  @Override
  public void handleParameterWidgetChanged(Object source) {
    // Parameter widget changes are stored and broadcast, unlike `getParametersFromWidget`, which
    // stores silently.
    try {
      storeWidgetValues(true);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void getParametersFromWidget() {
    try {
      // Before the editor has been built there are no widgets to read, so nothing is stored.
      if (layout == null) {
        return;
      }

      storeWidgetValues(false);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean hasEditorWidget() {
    return true;
  }

  /** Return editor widget. */
  @Override
  public JComponent editorWidget() throws Exception {
    final String tabKey = PickerWorker4.getTabKey();
    try {
      // The panel is built only once; later calls return the same `layout` with the widgets it
      // already holds.
      if (layout == null) {
        final RefractionModel model = RefractionModel.getInstance();
        final boolean batch = model.isBatch();

        layout = new LinearLayoutWidget(
            LinearLayoutWidget.Direction.Vertical, 0, null);

        // HEADER
        JLabel captionLabel = new JLabel(STRINGS[44]);
        captionLabel.setBorder(BorderFactory.createRaisedBevelBorder());

        // COLUMN
        columnCombo = new JComboBox<String>();
        columnCombo.addItemListener(this);

        // VALUE
        final double filterValue = paramTree.double_get(STRINGS[51], 0.0);
        valueField = new JTextField(Double.toString(filterValue));
        valueField.addActionListener(this);

        // PICK WIDGET
        pickWidget = new ModeComboBox();
        pickWidget.getListener().addListener(this);

        limitCheck = new JCheckBox(STRINGS[18]);
        limitCheck.addActionListener(this);

        rangeCombo = new JComboBox<String>();
        rangeCombo.addItem(STRINGS[47]);
        // an active tab key stops the range setup early
        boolean rangeComplete = true;
        // The combo gets a first item and then up to nine formatted items for 1 to 9. A non-null
        // tab key breaks out after the first formatted item, and then the stored selection and the
        // item listener are not applied.
        for (int i = 1; i < 10; i++) {
          rangeCombo.addItem(String.format(STRINGS[7], i));
          if (tabKey != null) {
            rangeComplete = false;
            break;
          }
        }
        if (rangeComplete) {
          int rangeIndex = paramTree.int_get(STRINGS[42], 0);
          // The stored index is clamped to the range 0 to 6, so a stored 8 selects index 6 and a
          // stored -1 selects index 0.
          rangeIndex = Math.max(rangeIndex, 0);
          rangeIndex = Math.min(rangeIndex, 6);
          rangeCombo.setSelectedIndex(rangeIndex);
          rangeCombo.addItemListener(this);
        }

        final boolean limitValue = paramTree.bool_get(STRINGS[49], false);
        limitCheck.setSelected(limitValue);

        overrideCheck = new JCheckBox(STRINGS[1]);
        overrideCheck.addActionListener(this);
        final boolean overrideValue = paramTree.bool_get(STRINGS[38], false);
        overrideCheck.setSelected(overrideValue);

        overrideField = new JTextField();
        overrideField.addActionListener(this);
        overrideField.setText(STRINGS[52]);
        // The field keeps its default text unless the tree holds a double under the checked key,
        // in which case the stored value, or 100.0 if absent, replaces it.
        if (paramTree.double_exists(STRINGS[8])) {
          final double overrideFieldValue = paramTree.double_get(STRINGS[39],
              100.0);
          overrideField.setText(Double.toString(overrideFieldValue));
        }

        GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
        int row = 0;
        grid.addSimple(row, new JLabel(STRINGS[30]), columnCombo);
        // The refresh button goes in column 2 of row 0, beside the column combo, and only then
        // does `row` advance.
        refreshButton = grid.createButton(STRINGS[46], this, row++, 2);

        grid.addSimple(row++, new JLabel(STRINGS[36]), pickWidget);
        grid.addSimple(row++, new JLabel(STRINGS[4]), valueField);

        // when show all picks is checked, then show all the picks
        final boolean showValue = paramTree.bool_get(STRINGS[14], true);
        showCheck = new JCheckBox(STRINGS[19]);
        layout.addComponent(showCheck, 0);
        showCheck.setSelected(showValue);
        showCheck.addActionListener(this);

        layout.addHorzPair(limitCheck, 0, rangeCombo, 10);
        // These enabled states match the checkboxes at build time; `storeWidgetValues` keeps them
        // matching after later clicks.
        rangeCombo.setEnabled(limitCheck.isSelected());
        layout.addHorzPair(overrideCheck, 0, overrideField, 10);

        overrideField.setEditable(overrideCheck.isSelected());
        overrideField.setEnabled(overrideCheck.isSelected());

        layout.createGapLabel(20);

        // PARAMETERS
        final GridLayoutWidget paramsGrid = layout.createGridLayoutWidget(0,
            STRINGS[41], 0);
        row = 0;

        // filter check
        filterCheck = new JCheckBox(STRINGS[45]);
        filterCheck.setSelected(paramTree.bool_get(STRINGS[33], false));
        paramsGrid.addComponent(filterCheck, row++, 1, 1.0, 10.0);

        // min
        minField = new JTextField(paramTree.string_get(STRINGS[35], ""));

        // max
        maxField = new JTextField(paramTree.string_get(STRINGS[15],
            STRINGS[10]));

        paramsGrid.addSimple(row++, new JLabel(STRINGS[28]), minField);
        paramsGrid.addSimple(row++, new JLabel(STRINGS[53]), maxField);

        // In batch mode without a tab key the button gets one label; any other case gets the other
        // label.
        String buttonName = "";
        if (batch) {
          buttonName = STRINGS[29];
          if (tabKey != null) {
            buttonName = STRINGS[54];
          }
        } else {
          buttonName = STRINGS[54];
        }
        actionButton = layout.createButton(buttonName, this, 0);

        layout.addStretch(10);

        // WIDGET SIZE
        Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

        // This runs last because it fills `columnCombo`, which must already exist.
        refreshColumns();
      }

      return (layout);
    } catch (final Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  /** Reload the columns, keeping last good value. */
  protected void refreshColumns() {
    final String tabKey = PickerWorker4.getTabKey();
    try {
      // While this is true, removing and adding combo items does not trigger a store and
      // broadcast. The reset after the try still runs when the catch handles an exception.
      updating = true;
      final String selected = paramTree.string_get(STRINGS[25], STRINGS[21]);

      final RefractionModel model = RefractionModel.getInstance();
      columnNames = model.currentEnsemble().traceTable().columns(STRINGS[37]);

      columnCombo.removeAllItems();
      int index = 0;
      int use = 0;
      // an active tab key stops the fill early and leaves the selection alone
      boolean complete = true;
      for (String item : columnNames) {
        columnCombo.addItem(item);
        if (tabKey != null) {
          complete = false;
          break;
        }
        // The match ignores case, and a later match overrides an earlier one. With no match, `use`
        // stays 0: for columns A and B with a stored name b, `use` becomes 1.
        if (item.equalsIgnoreCase(selected)) {
          use = index;
        }
        index++;
      }
      if (complete) {
        columnCombo.setSelectedIndex(use);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    updating = false;
  }

  @Override
  public void handleGenericObjectListener(Object source, Object reason) {
    try {
      // Only events from the pick widget matter, and they broadcast only when auto-pick is enabled
      // on the app host.
      if (source != pickWidget) {
        return;
      }
      AppHost appHost = AppHost.getInstance();
      if (appHost.autoPickEnabled) {
        broadcast(this, STRINGS[11]);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void requestReload() {
    try {
      // This only sets a flag in the parameter tree; it does not rebuild the widgets.
      paramTree.bool_put(STRINGS[31], true);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected void storeWidgetValues(boolean useBroadcast) {
    try {
      if (layout == null) {
        return;
      }

      final String newColumnName = columnCombo.getSelectedItem().toString();
      paramTree.string_put(STRINGS[22], newColumnName);

      // The value field is read with a default of 0.0 and the bounds -200000 and 200000, while the
      // override field below uses a default of 100.0 and the bounds 0 and 200000.
      final double newFromValue = Tools_Widget.extractDouble(valueField, 0.0,
          -200000.0, 200000.0);
      paramTree.double_put(STRINGS[3], newFromValue);

      paramTree.bool_put(STRINGS[5], showCheck.isSelected());
      paramTree.bool_put(STRINGS[13], limitCheck.isSelected());
      paramTree.int_put(STRINGS[34], rangeCombo.getSelectedIndex());
      // The range combo is usable only while the limit box is checked.
      rangeCombo.setEnabled(limitCheck.isSelected());

      final double value = Tools_Widget.extractDouble(overrideField, 100.0,
          0.0, 200000.0);

      paramTree.bool_put(STRINGS[27], overrideCheck.isSelected());
      paramTree.double_put(STRINGS[39], value);

      overrideField.setEditable(overrideCheck.isSelected());
      overrideField.setEnabled(overrideCheck.isSelected());

      // debug
      paramTree.bool_put(STRINGS[0], filterCheck.isSelected());
      // Both debug bounds are read with a default of 0.0 and the limits 0 and 1E06.
      double overrideDebugMinimumValue = Tools_Widget.extractDouble(minField,
          0.0, 0.0, 1E06);
      paramTree.double_put(STRINGS[12], overrideDebugMinimumValue);
      double overrideDebugMaximumValue = Tools_Widget.extractDouble(maxField,
          0.0, 0.0, 1E06);
      paramTree.double_put(STRINGS[6], overrideDebugMaximumValue);

      // Only callers that pass true notify listeners of the change.
      if (useBroadcast) {
        broadcast(this, STRINGS[24]);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String getColumnName() {
    try {
      // This falls back to a default column name when none is stored; if the lookup throws, the
      // exception is recorded and an empty string is returned.
      return paramTree.string_get(STRINGS[22], STRINGS[16]);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return "";
  }

  @Override
  public void itemStateChanged(ItemEvent itemEvent) {
    try {
      // This skips the selection changes made by `refreshColumns`.
      if (updating) {
        return;
      }

      storeWidgetValues(true);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    try {
      if (updating) {
        return;
      }

      // Sources are checked in this order: the refresh button reloads columns, the action button
      // broadcasts its own message, and any other source stores the widget values with a
      // broadcast.
      if (actionEvent.getSource() == refreshButton) {
        refreshColumns();
        return;
      }

      if (actionButton == actionEvent.getSource()) {
        broadcast(this, STRINGS[17]);
        return;
      }

      storeWidgetValues(true);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  ///////////////////////////////////////////
  // mathematical operations
  ///////////////////////////////////////////

  // Applies the configured pick to the input ensemble.
  @Override
  protected void work(Ensemble inputEnsemble) throws Exception {
    // The returned tab key is not used here.
    PickerWorker4.getTabKey();
    try {
      // The debug filter, when its toggle is stored as true, narrows the ensemble by the stored
      // min and max before the normal picking runs.
      if (DebugFlags.debug) {
        boolean d2 = paramTree.bool_get(STRINGS[0], false);
        double min = paramTree.double_get(STRINGS[12], 0.0);
        double max = paramTree.double_get(STRINGS[6], 0.0);

        String debugUid = STRINGS[2];
        // only execute code below when debug toggle is on
        try {
          if (d2) {
            inputEnsemble.filter(debugUid, STRINGS[43], min, max);
          }
        } catch (Exception e) {
          throw e;
        }
      }
      final RefractionModel model = RefractionModel.getInstance();
      final boolean batch = model.isBatch();

      // The output is assigned before picking, so `outputValid(0)` reports true even if a later
      // step fails.
      ensemble = inputEnsemble;

      double filterValue = paramTree.double_get(STRINGS[3], 0.0);
      String columnName = paramTree.string_get(STRINGS[22], STRINGS[16]);
      paramTree.bool_get(STRINGS[40], false);
      boolean limit = paramTree.bool_get(STRINGS[13], false);
      int range = paramTree.int_get(STRINGS[34], 0);
      boolean showAllPicks = paramTree.bool_get(STRINGS[5], true);

      // Retrieve settings.
      PickSettings s = AppHost.getInstance().getPickSettings();

      // The stored double filter value is narrowed to float for the pick call.
      PickFilter.applyPicks(inputEnsemble, columnName, s, (float) filterValue,
          limit, range, showAllPicks);

      // override pick
      boolean override = paramTree.bool_get(STRINGS[27], false);
      // The override is applied after the normal picks, using the same column and filter value.
      if (override) {
        double overrideValue = paramTree.double_get(STRINGS[39], 100.0);
        PickFilter.applyOverride(inputEnsemble, columnName,
            (float) filterValue, (float) overrideValue);
      }

      // Set up plots
      try {
        // The column is always registered as a required pick, but it is drawn only outside batch
        // mode, as red filled ovals of size 9.
        inputEnsemble.pickPlotData().addRequiredPick(columnName);
        if (!batch) {
          // Plot the pick when not in batch mode.
          inputEnsemble.pickPlotData().add(columnName, Color.red, 9,
              Java2D_PointSymbol.FilledOval);
        }
      } catch (Exception e) {
        throw e;
      }

      // These are set only when every step above succeeded.
      hasPicks = true;
      pickColumnName = columnName;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      workSuccess = false;
      workMessage = e.getMessage();
    }

    try {
      // This runs even after a failed work step, resetting the tab key to an empty string whenever
      // the active count is non-zero.
      if (RefractionModel.getActiveCount() != 0) {
        PickerWorker4.setTabKey("");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  @Override
  public int outputCount() {
    return 1;
  }

  @Override
  public boolean outputValid(int outputNumber) throws Exception {
    try {
      // Only output 0 exists, and it is valid once an ensemble has been assigned by `work`.
      switch (outputNumber) {
      case 0:
        return ensemble != null;
      }
    } catch (Exception e) {
      throw e;
    }
    return false;
  }

  @Override
  public String outputName(int outputNumber) throws Exception {
    try {
      switch (outputNumber) {
      case 0:
        return (STRINGS[9]);
      }
    } catch (Exception e) {
      throw e;
    }
    // Any output number other than 0 gets a fallback name.
    return STRINGS[20];
  }

  @Override
  public Ensemble output(int outputNumber) throws Exception {
    try {
      switch (outputNumber) {
      case 0:
        return (ensemble);
      }
    } catch (Exception e) {
      throw e;
    }
    // Output numbers other than 0 return null.
    return null;
  }

  /** Update edit widget from the paramTree. */
  public void reloadEditorWidgetFromParams() {
  }

}
