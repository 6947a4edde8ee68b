/*
 * Generates synthetic ensembles as a pipeline source that takes no input, with a Swing editor for
 * the generation settings. The editor's text fields and checkbox are copied into the shared
 * parameters store by updateParameters. The caller is expected to call prepareSource first, then
 * alternate hasMoreEnsembles and nextEnsemble. On the first shot, hasMoreEnsembles builds the
 * geometry and velocity model in a SyntheticCreator, and on every shot it refills one reused
 * Ensemble. The work and output methods pass the ensemble they receive through as the worker's
 * single output.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SyntheticEnsembleWorker extends EnsembleWorker_Base implements ItemListener, ActionListener, DocumentListener
{
  /**
   * Stays null until editorWidget runs; updateParameters returns early while it is null, so no
   * widget values reach the parameters before the editor exists.
   */
  protected JTabbedPane tabPane = null;

  /**
   * Set by work and read by outputValid and output.
   */
  protected Ensemble outputEnsemble = null;
  
  /**
   * One instance is reused for every shot: it is cleared and refilled by each hasMoreEnsembles
   * call, so a kept reference sees later shots overwrite it.
   */
  protected Ensemble ensemble = new Ensemble();
  protected JLabel traceCountLabel, sampleCountLabel, channelCountLabel, shotSpacingMinLabel,
                   shotSpacingMaxLabel, receiverSpacingMinLabel,
                   receiverSpacingMaxLabel, offsetMinLabel,
                   offsetMaxLabel, depthMinLabel, depthMaxLabel,
                   velocityLabel, timeMinLabel, timeMidLabel,
                   timeMaxLabel, amplitudeLabel, spacerLabel;
  /**
   * depthMidField is the field shown beside depthMaxLabel and is stored as depthMax.
   */
  protected JTextField traceCountField, sampleCountField, channelCountField, shotSpacingMinField,
                       shotSpacingMaxField, receiverSpacingMinField,
                       receiverSpacingMaxField, offsetMinField,
                       offsetMaxField, depthMinField, depthMidField,
                       velocityField, timeMinField, timeMidField,
                       timeMaxField, amplitudeField, amplitudeScaleField;

  protected long seedValue;
  /**
   * Number of shots built since prepareSource; zero means the next hasMoreEnsembles builds
   * geometry first, and percentDone reads it for progress.
   */
  protected int shotIndex;

  /**
   * Its state is passed to createEnsemble for each shot and stored as a boolean parameter.
   */
  protected JCheckBox optionCheckBox;

  /**
   * Created lazily on the first hasMoreEnsembles call and kept across later runs.
   */
  protected SyntheticCreator creator;

  /**
   * Every label text, parameter key, worker name and output name in the class is an index into
   * this 64-entry array.
   */
  private static final String[] STRINGS;

  // decodes the class's string table
  static
  {
    String[] decoded = new String[64];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    // Length of the first chunk; each later chunk's length is the character stored just before it.
    char chunkLength = '\n';
    // Starts at -1 because each pass increments it before reading, which also steps past the
    // length character of later chunks.
    int position = -1;
    int key = 109;
    boolean secondBlock = false;
    while (true)
    {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        switch (k % 7)
        {
          case 0:
            mask = 68;
            break;
          case 1:
            mask = 78;
            break;
          case 2:
            mask = 114;
            break;
          case 3:
            mask = 39;
            break;
          case 4:
            mask = 68;
            break;
          case 5:
            mask = 41;
            break;
          default:
            mask = 68;
            break;
        }
        // The mask cycles with the index inside the chunk; for example, k = 8 gives 8 % 7 = 1, so
        // mask 78, and with key 109 the character is XORed with 109 ^ 78 = 35.
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }
      // Interned so equal decoded strings share one instance.
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      // While data remains, the character at position gives the next chunk's length and the loop
      // continues.
      if (position < dataLength)
      {
        chunkLength = data.charAt(position);
        continue;
      }
      // When the first block is exhausted, the second is loaded with its own key and first chunk
      // length; when the second is exhausted, the loop ends.
      if (secondBlock)
        break;
      data = "";
      dataLength = "".length();
      chunkLength = '\t';
      position = -1;
      key = 54;
      secondBlock = true;
    }
    STRINGS = decoded;
  }

  /**
   * Builds the labels and fields with the same defaults that editorWidget and updateParameters
   * fall back to, then marks the worker as a source that takes no input and does not run in batch.
   */
  public SyntheticEnsembleWorker()
  {
    traceCountLabel = new JLabel(STRINGS[0]);
    sampleCountLabel = new JLabel(STRINGS[26]);
    channelCountLabel = new JLabel(STRINGS[33]);
    shotSpacingMinLabel = new JLabel(STRINGS[57]);
    shotSpacingMaxLabel = new JLabel(STRINGS[28]);
    receiverSpacingMinLabel = new JLabel(STRINGS[59]);
    receiverSpacingMaxLabel = new JLabel(STRINGS[21]);
    offsetMinLabel = new JLabel(STRINGS[47]);
    offsetMaxLabel = new JLabel(STRINGS[48]);
    depthMinLabel = new JLabel(STRINGS[32]);
    depthMaxLabel = new JLabel(STRINGS[54]);
    velocityLabel = new JLabel(STRINGS[58]);
    timeMinLabel = new JLabel(STRINGS[42]);
    timeMidLabel = new JLabel(STRINGS[45]);
    timeMaxLabel = new JLabel(STRINGS[52]);
    amplitudeLabel = new JLabel(STRINGS[3]);
    spacerLabel = new JLabel(" ");
    traceCountField = new JTextField(Integer.toString(1000));
    sampleCountField = new JTextField(Integer.toString(2000));
    channelCountField = new JTextField(Integer.toString(500));
    shotSpacingMinField = new JTextField(Double.toString(100.));
    shotSpacingMaxField = new JTextField(Double.toString(800.));
    receiverSpacingMinField = new JTextField(Double.toString(100.));
    receiverSpacingMaxField = new JTextField(Double.toString(800.));
    offsetMinField = new JTextField(Double.toString(100000.));
    offsetMaxField = new JTextField(Double.toString(100000.));
    depthMinField = new JTextField(Double.toString(300.));
    depthMidField = new JTextField(Double.toString(300.));
    velocityField = new JTextField(Double.toString(300.));
    timeMinField = new JTextField(Double.toString(3000.));
    timeMidField = new JTextField(Double.toString(5000.));
    timeMaxField = new JTextField(Double.toString(7000.));
    amplitudeField = new JTextField(Double.toString(9000.));
    shotIndex = 0;
    optionCheckBox = new JCheckBox();
    try
    {
      workerName = STRINGS[38];
      workerDescription = STRINGS[15];
      workerGroup = STRINGS[20];
      acceptsInput = false;
      allowsBatch = false;
      isSource = true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String uniqueID()
  {
    return STRINGS[4];
  }
  // =============== INPUT ====================
  // Restart the shot sequence.
  @Override
  public boolean prepareSource()
  {
    try
    {
      // Resetting to zero makes the next hasMoreEnsembles rebuild the geometry and velocity model
      // from the current parameters.
      shotIndex = 0;
      return true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    return false;
  }
  // Builds the next synthetic shot; false once all shots are done.
  @Override
  public boolean hasMoreEnsembles()
  {
    try
    {
      if (creator == null)
        creator = new SyntheticCreator();
      // The geometry and velocity model are taken from the parameters only at shot 0, so changes
      // made during a run affect them only after prepareSource.
      if (shotIndex == 0)
      {
        creator.createGeometry(parameters);
        creator.setVelocityModel(parameters);
      }
      // shotCount is read after the geometry is built; once every shot has been produced, this
      // returns false without touching the ensemble.
      if (shotIndex >= creator.shotCount())
        return false;
      // Numbers shots from 1000 upward; for example, shotIndex 2 gives ensemble 1002.
      int ensembleNumber = shotIndex + 1000;

      // The reused ensemble is emptied before it is refilled, so traces from the previous shot do
      // not remain.
      ensemble.clearTraces(false);
      // Copies the current widget values into the parameters without broadcasting; it does nothing
      // if the editor was never built.
      updateParameters(false);
      creator.createEnsemble(ensemble, ensembleNumber, optionCheckBox.isSelected());

      // Advanced only after the shot is built; if an exception occurs, it is logged, false is
      // returned and the index stays where it was.
      shotIndex++;
      return true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    return false;
  }
  // Returns the ensemble filled by the last call to hasMoreEnsembles().
  @Override
  public Ensemble nextEnsemble()
  {
    try
    {
      // Returns the same object on every call, so it must be read before the next
      // hasMoreEnsembles.
      return ensemble;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    return null;
  }
  /**
   * Re-reads the parameters when the checkbox changes.
   * 
   * @param aEvent
   *          Sent by checkbox
   */
  @Override
  public void itemStateChanged(ItemEvent aEvent)
  {
    try
    {
      getParametersFromWidget();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  // =============== USER INTERFACE ====================
  // Fetch a swing widget for showing options
  @Override
  public boolean hasEditorWidget()
  {
    return true;
  }
  @Override
  public JComponent editorWidget()
  throws
    Exception
  {
    // Captured before the widgets are built and checked after them.
    int[] state = WorkerState.flags();
    try
    {
      // Each call pairs a field with a parameter key and the same default that the constructor
      // shows.
      parameters.int_get(traceCountField, STRINGS[43], 1000);
      parameters.int_get(sampleCountField, STRINGS[40], 2000);
      parameters.int_get(channelCountField, STRINGS[37], 500);
      parameters.double_get(shotSpacingMinField, STRINGS[13], 100.);
      parameters.double_get(shotSpacingMaxField, STRINGS[11], 800.);
      parameters.double_get(receiverSpacingMinField, STRINGS[35], 100.);
      parameters.double_get(receiverSpacingMaxField, STRINGS[1], 800.);
      parameters.double_get(offsetMinField, STRINGS[14], 100000.);
      parameters.double_get(offsetMaxField, STRINGS[16], 100000.);
      parameters.double_get(depthMinField, STRINGS[39], 300.);
      parameters.double_get(depthMidField, STRINGS[44], 300.);
      parameters.double_get(velocityField, STRINGS[6], 300.);
      parameters.double_get(timeMinField, STRINGS[29], 3000.);
      parameters.double_get(timeMidField, STRINGS[12], 5000.);
      parameters.double_get(timeMaxField, STRINGS[18], 7000.);
      parameters.double_get(amplitudeField, STRINGS[27], 9000.);

      // Assigning the pane here is what lets updateParameters start writing values.
      tabPane = new JTabbedPane();

      GridLayoutWidget grid;
      int r = 0;

      // The first tab holds counts, spacings and offsets, with a blank row before the offsets.
      grid = new GridLayoutWidget(3, null);
      r = 0;
      grid.addSimple(r++, traceCountLabel, traceCountField);
      grid.addSimple(r++, sampleCountLabel, sampleCountField);
      grid.addSimple(r++, channelCountLabel, channelCountField);
      grid.addSimple(r++, shotSpacingMinLabel, shotSpacingMinField);
      grid.addSimple(r++, shotSpacingMaxLabel, shotSpacingMaxField);
      grid.addSimple(r++, receiverSpacingMinLabel, receiverSpacingMinField);
      grid.addSimple(r++, receiverSpacingMaxLabel, receiverSpacingMaxField);
      grid.addSimple(r++, spacerLabel, spacerLabel);
      grid.addSimple(r++, offsetMinLabel, offsetMinField);
      grid.addSimple(r++, offsetMaxLabel, offsetMaxField);
      tabPane.add(grid, STRINGS[7]);

      // The second tab stacks the checkbox row and the scale row above a grid of depth, velocity,
      // time and amplitude fields.
      LinearLayoutWidget linear = LinearLayoutWidget.vert(3, null);
      optionCheckBox.setSelected(parameters.bool_get(STRINGS[25]));
      double maxScale = parameters.double_get(STRINGS[23], 2000.0);
      // Created here rather than in the constructor, so it exists only once the editor has been
      // built.
      amplitudeScaleField = new JTextField(Double.toString(maxScale));
      // Pressing Enter in this field triggers actionPerformed, which re-reads the widgets and
      // broadcasts.
      amplitudeScaleField.addActionListener(this);
      linear.addHorzPair(optionCheckBox, 0, new JLabel(STRINGS[36]), 10);
      linear.addHorzPair(new JLabel(STRINGS[30]), 0, amplitudeScaleField, 10);

      // The grid is created inside the linear layout, so its rows appear below the two pairs added
      // above.
      grid = linear.createGridLayoutWidget(0, null, 0);
      r = 0;
      grid.addSimple(r++, depthMinLabel, depthMinField);
      grid.addSimple(r++, depthMaxLabel, depthMidField);
      grid.addSimple(r++, velocityLabel, velocityField);
      grid.addSimple(r++, spacerLabel, spacerLabel);
      grid.addSimple(r++, timeMinLabel, timeMinField);
      grid.addSimple(r++, timeMidLabel, timeMidField);
      grid.addSimple(r++, timeMaxLabel, timeMaxField);
      grid.addSimple(r++, amplitudeLabel, amplitudeField);

      tabPane.add(linear, STRINGS[61]);
    }
    catch (Exception e)
    {
      // Logged and then rethrown, so the caller still sees the editor failure.
      ExceptionMonitor.add(e);
      throw e;
    }
    // runs only when the shared state is set
    if (state != null)
      RefractionProject.setFlags(new String[3]);
    return tabPane;
  }
  // ==============================================================
  // ============= PARMETERS ==============
  @Override
  public void getParametersFromWidget()
  {
    try
    {
      updateParameters(false);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  @Override
  public double percentDone()
  {
    if (creator != null)
      return (100.0 * shotIndex) / (0.01 + creator.shotCount());
    return 0.;
  }
  /**
   * Only stores the reference; output(0) hands the same object back.
   */
  protected void work(Ensemble ensemble) throws Exception
  {
    try
    {
      outputEnsemble = ensemble;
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

  /**
   * Valid only for index 0 and only after work has stored an ensemble.
   */
  public boolean outputValid(int index) throws Exception
  {
    try
    {
      if (index != 0)
        return false;
      return outputEnsemble != null;
    }
    catch (Exception e)
    {
      throw forward(e);
    }
  }

  public String outputName(int index) throws Exception
  {
    try
    {
      // Index 0 has its own name; every other index gets a shared fallback name.
      if (index == 0)
        return STRINGS[55];
    }
    catch (Exception e)
    {
      throw forward(e);
    }
    return STRINGS[56];
  }

  /**
   * Returns null for any index other than 0, or before work has run.
   */
  @Override
  public Ensemble output(int index) throws Exception
  {
    try
    {
      if (index == 0)
        return outputEnsemble;
    }
    catch (Exception e)
    {
      throw forward(e);
    }
    return null;
  }
  public void reloadEditorWidgetFromParams()
  {
  }
  /**
   * Unlike the document and item handlers, this one also broadcasts after re-reading the widgets.
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      getParametersFromWidget();
      broadcast(this, STRINGS[17]);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Each text edit re-reads every widget into the parameters without broadcasting.
   */
  @Override
  public void insertUpdate(DocumentEvent e)
  {
    try
    {
      updateParameters(false);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  @Override
  public void removeUpdate(DocumentEvent e)
  {
    try
    {
      updateParameters(false);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  @Override
  public void changedUpdate(DocumentEvent e)
  {
    try
    {
      updateParameters(false);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Reads each field with a fallback and a lower and upper bound, writes all values into the
   * parameters, and broadcasts only when asked; every call in this class passes false.
   */
  public void updateParameters(boolean broadcastChanges)
  {
    try
    {
      if (tabPane == null)
        return;
      int traceCount = Tools_Widget.extractInteger(traceCountField, 1000, 1, 1000000);
      int sampleCount = Tools_Widget.extractInteger(sampleCountField, 2000, 1, 3000000);
      int channelCount = Tools_Widget.extractInteger(channelCountField, 500, 1, 10000000);
      double shotSpacingMin = Tools_Widget.extractDouble(shotSpacingMinField, 100., 1., 1000.);
      double shotSpacingMax = Tools_Widget.extractDouble(shotSpacingMaxField, 800., 1., 10000.);
      double receiverSpacingMin = Tools_Widget.extractDouble(receiverSpacingMinField, 100., 1., 1000.);
      double receiverSpacingMax = Tools_Widget.extractDouble(receiverSpacingMaxField, 800., 1., 10000.);
      double offsetMin = Tools_Widget.extractDouble(offsetMinField, 100000., 0., Double.MAX_VALUE);
      double offsetMax = Tools_Widget.extractDouble(offsetMaxField, 100000., 0., Double.MAX_VALUE);
      double depthMin = Tools_Widget.extractDouble(depthMinField, 300., 1., 1.0e8);
      double depthMax = Tools_Widget.extractDouble(depthMidField, 300., 1., 1.0e8);
      double velocity = Tools_Widget.extractDouble(velocityField, 300., 1., 1.0e8);
      double timeMin = Tools_Widget.extractDouble(timeMinField, 3000., 50., 1.0e6);
      // The time bounds are chained, so each value must exceed the previous one by at least 1;
      // with the defaults, timeMin 3000 sets a lower bound of 3001 for timeMid, timeMid 5000 sets
      // 5001 for timeMax, and timeMax 7000 sets 7001 for the amplitude value.
      double timeMid = Tools_Widget.extractDouble(timeMidField, 5000., timeMin + 1., 1e6);
      double timeMax = Tools_Widget.extractDouble(timeMaxField, 7000., timeMid + 1., 1e6);
      double amplitudeMin = Tools_Widget.extractDouble(amplitudeField, 9000., timeMax + 1., 1.0e6);

      parameters.int_put(STRINGS[62], traceCount);
      parameters.int_put(STRINGS[41], sampleCount);
      parameters.int_put(STRINGS[50], channelCount);
      parameters.double_put(STRINGS[9], shotSpacingMin);
      parameters.double_put(STRINGS[53], shotSpacingMax);
      parameters.double_put(STRINGS[60], receiverSpacingMin);
      parameters.double_put(STRINGS[22], receiverSpacingMax);
      parameters.double_put(STRINGS[46], offsetMin);
      parameters.double_put(STRINGS[49], offsetMax);
      boolean selected = optionCheckBox.isSelected();
      parameters.bool_put(STRINGS[51], selected);

      // Bounded to 0 through 20000, with 2000 as the fallback, the same default editorWidget uses.
      double maxScale = Tools_Widget.extractDouble(amplitudeScaleField, 2000.0, 0.0, 20000.0);
      parameters.double_put(STRINGS[10], maxScale);
      parameters.double_put(STRINGS[8], depthMin);
      parameters.double_put(STRINGS[34], depthMax);
      parameters.double_put(STRINGS[63], velocity);
      parameters.double_put(STRINGS[5], timeMin);
      parameters.double_put(STRINGS[24], timeMid);
      parameters.double_put(STRINGS[31], timeMax);
      parameters.double_put(STRINGS[19], amplitudeMin);
      if (broadcastChanges)
        broadcast(this, STRINGS[2]);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Returns the same exception so that catch blocks can write throw forward(e) and satisfy the
   * compiler's return checks.
   */
  private static Exception forward(Exception e)
  {
    return e;
  }

}
