/*
 * A picking step in an ensemble pipeline that finds peaks in an incoming ensemble, records them
 * under a fixed pick name and hands the same ensemble on as its only output. The Swing editor
 * writes its controls into the shared parameters store through saveParameters, and work reads that
 * store back when it runs, so the two communicate only through parameter keys. Control changes
 * call broadcast to tell the surrounding framework about them. work picks peaks, may add
 * candidates and limit values, then registers the pick for plotting. Text for labels and keys
 * comes from a static string table filled once when the class loads.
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
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.AppContext;
import com.BrasaLin.Refraction.ConfigSnapshot;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.Picking.PickPlotWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Acts as its own listener for the slider, buttons, text fields, check boxes and the pick plot
 * widget, so every control event comes back into this instance.
 */
public class PeakPickWorker
  extends EnsembleWorker_Base
  implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
  /**
   * Set by work before picking starts, so a failure later in work still leaves output 0 valid and
   * returning this ensemble.
   */
  protected Ensemble inputEnsemble = null;
  protected float[] pickValues = null;
  protected JTabbedPane tabPane;
  protected SliderWidget thresholdSlider;
  protected JTextField pickNameField;
  protected PickPlotWidget pickPlotWidget;
  protected JButton runButton;
  protected JCheckBox extraCheckBox;
  protected JCheckBox smoothCheckBox;
  protected JTextField windowField;
  protected JCheckBox limitCheckBox;
  protected JTextField limitField;
  protected JCheckBox filterCheckBox;
  protected JTextField minValueField;
  protected JTextField maxValueField;
  /**
   * Cleared when the run button is pressed; nothing in this class sets it to true.
   */
  public boolean pending = false;
  /**
   * Field initializers run per instance after the static block, so the string table is already
   * filled here.
   */
  protected String title = strings[53];
  /**
   * Static, so the mode is shared by every instance and affects editors built after it changes.
   */
  private static boolean editorMode;
  private static final String[] strings;

  // Decodes the class's string table once at class load.
  static
  {
    String[] decoded = new String[59];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '(';
    // Runs before any string is read, so editorMode starts out false.
    setEditorMode(false);
    int position = -1;
    outer:
    while (true)
    {
      int key = 120;
      position++;
      // Each chunk is a run of chunkLength characters; the character right after it gives the next
      // chunk's length.
      String chunk = packed.substring(position, position + chunkLength);
      int pass = -1;
      while (true)
      {
        int currentPass = pass;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while (true)
        {
          if (charCount <= index)
          {
            String value = new String(chars).intern();
            // Pass -1 handles the first packed source with key 120; when it runs out, the default
            // branch switches to a second source with chunk length 22, key 16 and pass 0. Pass 0
            // stores its last value into strings and leaves the loop.
            switch (currentPass)
            {
            case 0:
              decoded[count++] = value;
              if ((position += chunkLength) < packedLength)
              {
                chunkLength = packed.charAt(position);
                break;
              }
              strings = decoded;
              break outer;
            default:
              decoded[count++] = value;
              if ((position += chunkLength) < packedLength)
              {
                chunkLength = packed.charAt(position);
                continue outer;
              }
              packed = "";
              packedLength = "".length();
              chunkLength = '\u0016';
              position = -1;
              break;
            }
            key = 16;
            position++;
            chunk = packed.substring(position, position + chunkLength);
            pass = 0;
            break;
          }
          char current = chars[index];
          int mask;
          // The mask cycles through seven values by position, so character 7 uses the same mask as
          // character 0; each character is XORed with key ^ mask.
          switch (index % 7)
          {
          case 0:
            mask = 102;
            break;
          case 1:
            mask = 72;
            break;
          case 2:
            mask = 10;
            break;
          case 3:
            mask = 42;
            break;
          case 4:
            mask = 23;
            break;
          case 5:
            mask = 82;
            break;
          default:
            mask = 57;
            break;
          }
          chars[index] = (char) (current ^ (key ^ mask));
          index++;
        }
      }
    }
  }

  public PeakPickWorker()
  {
    try
    {
      this.acceptsInput = true;
      this.providesOutput = true;
      // Any failure while setting these descriptor fields is recorded rather than thrown, so
      // construction never fails from here.
      this.category = strings[35];
      this.subCategory = strings[28];
      this.displayName = strings[49];
      this.isPicker = true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String uniqueID()
  {
    return strings[8];
  }

  /**
   * Called by the threshold slider; saves with notify set, so each slider move broadcasts a
   * change.
   */
  public void handleParameterWidgetChanged(Object source)
  {
    try
    {
      saveParameters(true);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void getParametersFromWidget()
  {
    try
    {
      // Before the editor has been built the widget fields are null, so saving then would fail;
      // returning early skips it.
      if (this.tabPane == null) {
        return;
      }
      saveParameters(false);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean hasEditorWidget()
  {
    return true;
  }

  @Override
  public JComponent editorWidget()
    throws Exception
  {
    // Read once per call, so the button text reflects the editor mode at the moment the editor is
    // first built.
    int editor = isEditorMode() ? 1 : 0;
    try
    {
      // Built lazily on the first call and cached, so later calls return the same tab pane with
      // its existing controls.
      if (this.tabPane == null)
      {
        RefractionContext context = RefractionContext.getInstance();
        boolean advanced = context.isAdvancedMode();

        this.tabPane = new JTabbedPane();

        LinearLayoutWidget tabLayout = LinearLayoutWidget.vert(3, null);
        this.tabPane.addTab(strings[44], tabLayout);

        double sliderValue = parameters.double_get(strings[32], 0.8D);
        // Starts at the stored value or 0.8, with a range of 0.01 to 1.0.
        this.thresholdSlider = new SliderWidget(this, null, strings[31], 0, sliderValue, 0.01D, 1.0D);
        this.thresholdSlider.setRangeLocked(false);
        Tools_FontChanger.changeSizeOfFont(this.thresholdSlider, -1, null, true);
        tabLayout.addComponent(this.thresholdSlider, 0);

        this.pickNameField = new JTextField(strings[43]);
        this.pickNameField.addActionListener(this);
        // Disabled for editing, but saveParameters still stores its text under a pick-name key.
        this.pickNameField.setEnabled(false);

        this.pickPlotWidget = new PickPlotWidget();
        this.pickPlotWidget.getObjectListener().addListener(this);

        LinearLayoutWidget picksLayout = tabLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[4], 0);
        LinearLayoutWidget rowLayout = picksLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
        rowLayout.addComponent(new JLabel(strings[58]), 0);
        rowLayout.addComponent(this.pickNameField, 10);
        rowLayout.addComponent(new JLabel(strings[33]), 0);
        rowLayout.addComponent(this.pickPlotWidget, 0);

        String buttonText = "";
        // In advanced mode the label depends on editor mode; in basic mode it is always
        // strings[42].
        if (advanced)
          buttonText = editor != 0 ? strings[42] : strings[50];
        else {
          buttonText = strings[42];
        }
        this.runButton = tabLayout.createButton(buttonText, this, 0);
        tabLayout.addStretch(10);

        // The advanced tab and its widgets are created only in advanced mode, so smooth, window,
        // limit and extra controls stay null otherwise and saveParameters skips them.
        if (advanced)
        {
          tabLayout = LinearLayoutWidget.vert(3, null);
          this.tabPane.addTab(strings[56], tabLayout);

          this.smoothCheckBox = new JCheckBox(strings[22]);
          boolean smooth = parameters.bool_get(strings[37], false);
          this.smoothCheckBox.setSelected(smooth);
          this.smoothCheckBox.addActionListener(this);

          double window = parameters.double_get(strings[19], 200.0D);
          this.windowField = new JTextField(Double.toString(window));
          this.windowField.addActionListener(this);

          rowLayout = tabLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[5], 0);
          rowLayout.addComponent(new JLabel(strings[38]), 0);
          rowLayout.addComponent(this.windowField, 10);
          rowLayout.addComponent(this.smoothCheckBox, 0);

          this.limitCheckBox = new JCheckBox(strings[26]);
          // A click on this box reaches actionPerformed, which calls saveParameters(true) and
          // updates the limit field's enabled state to match.
          this.limitCheckBox.addActionListener(this);
          boolean limitOn = parameters.bool_get(strings[23], false);
          this.limitCheckBox.setSelected(limitOn);

          this.limitField = new JTextField();
          this.limitField.addActionListener(this);
          this.limitField.setText(strings[21]);
          // The field keeps strings[21] unless a double exists under strings[27], in which case it
          // shows the value under strings[30] (default 100).
          if (parameters.double_exists(strings[27]))
          {
            double limit = parameters.double_get(strings[30], 100.0D);
            this.limitField.setText(Double.toString(limit));
          }

          rowLayout = tabLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[51], 0);
          rowLayout.addComponent(this.limitCheckBox, 0);
          rowLayout.addComponent(this.limitField, 10);

          // Sets the starting state so the limit field can be edited only when the limit box is
          // ticked.
          this.limitField.setEditable(this.limitCheckBox.isSelected());
          this.limitField.setEnabled(this.limitCheckBox.isSelected());

          LinearLayoutWidget extraLayout = tabLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[0], 0);
          this.extraCheckBox = new JCheckBox(strings[34]);
          boolean extra = parameters.bool_get(strings[55], false);
          this.extraCheckBox.setSelected(extra);
          this.extraCheckBox.addActionListener(this);
          extraLayout.addComponent(this.extraCheckBox, 0);
          extraLayout.addComponent(new JLabel(strings[7]), 0);

          tabLayout.addStretch(10);
        }

        {
          tabLayout = LinearLayoutWidget.vert(3, null);
          this.tabPane.addTab(strings[13], tabLayout);

          GridLayoutWidget grid = tabLayout.createGridLayoutWidget(0, strings[20], 0);
          int row = 0;
          this.filterCheckBox = new JCheckBox(strings[47]);
          this.filterCheckBox.setSelected(parameters.bool_get(strings[57], false));
          grid.addComponent(this.filterCheckBox, row, 1, 1.0D, 10.0D);row++;

          this.minValueField = new JTextField(parameters.string_get(strings[11], ""));
          this.maxValueField = new JTextField(parameters.string_get(strings[41], strings[45]));
          grid.addSimple(row++, new JLabel(strings[39]), this.minValueField);
          grid.addSimple(row++, new JLabel(strings[46]), this.maxValueField);

          tabLayout.addStretch(10);

          Tools_FontChanger.changeSizeOfFont(this.tabPane, -2, null, true);
        }
      }
      return this.tabPane;
    }
    catch (Exception e)
    {
      // Records the failure and rethrows it, so the caller still sees it and tabPane may stay null
      // for a later retry.
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  public void markChanged()
  {
    try
    {
      parameters.bool_put(strings[24], true);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void handleGenericObjectListener(Object source, Object value)
  {
    try
    {
      // Only events from the pick plot widget matter here; any other source is ignored.
      if (source != this.pickPlotWidget) {
        return;
      }
      // With auto-update off the plot change is not passed on.
      if (AppContext.getInstance().autoUpdate)
      {
        broadcast(this, strings[29]);
      }
      return;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Copies every built control into parameters and, when notify is true, broadcasts afterwards.
   * Each inner block passes failures to wrapException, which returns the same exception; the outer
   * catch then records it. A failure in one block therefore stops the later blocks and the
   * broadcast, so a bad min value also skips the window, limit and notify steps.
   */
  protected void saveParameters(boolean notify)
  {
    try
    {
      try
      {
        parameters.double_put(strings[31], this.thresholdSlider.getDoubleValue());
        parameters.string_put(strings[12], this.pickNameField.getText());
        parameters.bool_put(strings[17], this.filterCheckBox.isSelected());
        // Min and max go through Tools_Widget.extractDouble with the arguments 0, 0 and 1000000.
        parameters.double_put(strings[3], Tools_Widget.extractDouble(this.minValueField, 0.0D, 0.0D, 1000000.0D));
        parameters.double_put(strings[1], Tools_Widget.extractDouble(this.maxValueField, 0.0D, 0.0D, 1000000.0D));

        if (this.extraCheckBox != null) {
          parameters.bool_put(strings[10], this.extraCheckBox.isSelected());
        }
      } catch (Exception e) {
        throw wrapException(e);
      }
      try {
        if (this.smoothCheckBox != null) {
          parameters.bool_put(strings[18], this.smoothCheckBox.isSelected());
        }
      } catch (Exception e) {
        throw wrapException(e);
      }
      try {
        if (this.windowField != null) {
          // Uses arguments 200, 1 and 1000; 200 is also the window default that work reads.
          parameters.double_put(strings[14], Tools_Widget.extractDouble(this.windowField, 200.0D, 1.0D, 1000.0D));
        }
      } catch (Exception e) {
        throw wrapException(e);
      }
      try {
        if (this.limitCheckBox != null) {
          parameters.bool_put(strings[54], this.limitCheckBox.isSelected());
          parameters.double_put(strings[30], Tools_Widget.extractDouble(this.limitField, 100.0D, 0.0D, 200000.0D));
          // Redone on every save, so ticking the box enables the limit field and unticking it
          // disables and locks it.
          this.limitField.setEditable(this.limitCheckBox.isSelected());
          this.limitField.setEnabled(this.limitCheckBox.isSelected());
        }
      } catch (Exception e) {
        throw wrapException(e);
      }
      try {
        if (notify) {
          broadcast(this, strings[48]);
        }
      } catch (Exception e) {
        throw wrapException(e);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String getColumnName()
  {
    try {
      // Same name that work uses for the pick it writes.
      return strings[16];
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return "";
    }
  }

  @Override
  public void itemStateChanged(ItemEvent event)
  {
    try {
      saveParameters(true);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      // The run button saves without notify and then sends its own broadcast, so it produces one
      // broadcast instead of two. Any other source, such as Enter in a text field or a check box
      // click, saves with notify.
      if (this.runButton == event.getSource()) {
        this.pending = false;
        saveParameters(false);
        broadcast(this, strings[6]);
      } else {
        saveParameters(true);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected void work(Ensemble ensemble) throws Exception {
    try {
      boolean filterOn = false;
      double minValue = 0.0D;
      double maxValue = 100000.0D;

      boolean inGeoSpark = getIsRunningInGeoSpark();

      // Filtering happens only with a run context that has source filtering enabled. Otherwise
      // filterOn stays false and pickPeaks receives false, 0 and 100000.
      if (this.runContext != null)
      {
        if (this.runContext.sourceFilterEnabled)
        {
          filterOn = parameters.bool_get(strings[17], false);
          minValue = parameters.double_get(strings[3], 0.0D);
          maxValue = parameters.double_get(strings[1], 0.0D);

          if (filterOn) {
            ensemble.filter(strings[36], strings[15], minValue, maxValue);
          }
        }
      }

      boolean advanced = false;
      // In GeoSpark the advanced check is skipped, so advanced stays false and the red marker
      // below is always added.
      if (!inGeoSpark) {
        advanced = RefractionContext.getInstance().isAdvancedMode();
      }

      this.inputEnsemble = ensemble;
      boolean keepExtra = parameters.bool_get(strings[10], false);

      double threshold = parameters.double_get(strings[31], 0.8D);
      // Clamps to 0.01..0.99: a stored 1.0 from the slider top becomes 0.99, and 0.005 becomes
      // 0.01.
      threshold = Math.max(threshold, 0.01D);
      threshold = Math.min(threshold, 0.99D);
      String name = strings[16];
      parameters.string_get(strings[25], ConfigSnapshot.Peak.name());
      parameters.bool_get(strings[9], false);
      boolean smooth = parameters.bool_get(strings[18], false);
      double windowSize = parameters.double_get(strings[14], 200.0D);

      ConfigSnapshot snapshot = AppContext.getInstance().currentSnapshot();
      try
      {
        // Picks are written into the ensemble itself under name, using the clamped threshold,
        // smoothing flag, window size and the filter settings chosen above.
        EnsembleHelper.pickPeaks(ensemble, name, snapshot, (float)threshold, smooth, 0.0F, (float)windowSize, filterOn, minValue, maxValue);

        // Candidate peaks are added only after the main picking call succeeds, and under the same
        // pick name.
        if (keepExtra) {
          EnsembleHelper.addCandidatePeaks(ensemble, name, snapshot);
        }
      } catch (Exception e) {
        throw wrapException(e);
      }

      boolean limitOn = parameters.bool_get(strings[54], false);
      // Applied after picking, passing 0 and the stored limit (default 100) to limitPicks, so with
      // limit 250 the call gets 0 and 250.
      if (limitOn)
      {
        double limit = parameters.double_get(strings[30], 100.0D);
        EnsembleHelper.limitPicks(ensemble, name, 0.0F, (float)limit);
      }

      try {
        ensemble.pickPlotData().addRequiredPick(name);

        // In advanced mode no plot style is added here; only the required-pick entry is
        // registered.
        if (!advanced) {
          ensemble.pickPlotData().add(name, Color.red, 9, Java2D_PointSymbol.FilledOval);
        }
      } catch (Exception e) {
        throw wrapException(e);
      }

      // Reached only when every step succeeded; on failure these fields keep their earlier values.
      this.hasPicks = true;
      this.outputPickName = name;
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
      // Failures are recorded and reported through the status fields instead of being thrown to
      // the caller.
      this.workSucceeded = false;
      this.workErrorMessage = e.getMessage();
    }
  }

  public int outputCount()
  {
    return 1;
  }

  public boolean outputValid(int index) throws Exception {
    try {
      switch (index) {
      case 0:
        // Valid as soon as work has stored an ensemble, even if picking then failed.
        return this.inputEnsemble != null;
      }

      return false;
    }
    catch (Exception e) {
      throw wrapException(e);
    }
  }

  public String outputName(int index) throws Exception
  {
    try {
      switch (index) {
      case 0:
        // Indices other than 0 fall through to strings[52].
        return strings[40];
      }
    } catch (Exception e) {
      throw wrapException(e);
    }

    return strings[52];
  }

  @Override
  public Ensemble output(int index) throws Exception {
    try {
      switch (index) {
      case 0:
        // Returns the same ensemble work received, now carrying the picks, not a new one; other
        // indices give null.
        return this.inputEnsemble;
      }

      return null;
    }
    catch (Exception e) {
      throw wrapException(e);
    }
  }

  public void reloadEditorWidgetFromParams()
  {
  }

  public static void setEditorMode(boolean mode) { editorMode = mode; }

  public static boolean isEditorMode() {
    return editorMode;
  }

  public static boolean isNotEditorMode() {
    return !isEditorMode() ?  true :  false;
  }

  /**
   * Returns the exception unchanged; callers throw its result so the enclosing catch handles it.
   */
  private static Exception wrapException(Exception e) { return e; }
}
