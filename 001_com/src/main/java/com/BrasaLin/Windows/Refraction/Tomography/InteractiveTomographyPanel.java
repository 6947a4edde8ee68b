/*
 * Provides the interactive tomography picking screen. The left side holds tabs for the basemap
 * input, the processing sequence and the wiggle settings. The right side splits into a gather view
 * and an offset plot. A click on the basemap builds an input ensemble at that spot and adds a pick
 * to the shared interactive model, with a value interpolated from the receiver and shot tables.
 * The traces then run through the sequence, get an optional linear moveout and are displayed.
 * Gather-view selections feed the current pick, and the Eikonal and VNS buttons run solvers on the
 * finalized picks. All model state lives in the RefractionModel2 singleton, and the constructor
 * must build the left side before the right and before the layers.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.BinIndexer2D;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveModel;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.PickLayer;
import com.BrasaLin.Tools.ColorOption;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationComponent;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleView;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceDisplayMode;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.MarkerPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SelectionHandler;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.MapView;
import com.BrasaLin.Windows.Java2D.RangeControl;
import com.BrasaLin.Windows.Java2D.ViewTransform.AxisDirection;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsModelPanel;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsSolver;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Shared.LayerTabs;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class InteractiveTomographyPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ApplicationComponent {

  /**
   * inputEnsemble keeps the raw traces loaded by the last click. Each refresh copies it into
   * workEnsemble, so the sequence never alters it, and resultEnsemble receives whatever the
   * sequence returns and is what the gather view shows.
   */
  protected Ensemble inputEnsemble = new Ensemble();
  protected Ensemble workEnsemble = new Ensemble();
  protected Ensemble resultEnsemble = new Ensemble();
  /**
   * Item 0 is a fixed first entry, and items 1 to 10 are odd sizes from 3 to 21. The selected
   * index itself, not the size, is passed to the binning calls in handlePickEvent.
   */
  protected JComboBox<String> sizeCombo = new JComboBox<>();
  protected EnsembleView ensembleView;
  protected EnsembleSettingsWidget ensembleOptions;
  protected SequenceWidget sequenceWidget;
  protected EnsembleWorker_Sequence sequenceWorker;
  protected RangeControl traceRangeControl;
  protected RangeControl offsetRangeControl;
  protected RangeControl timeRangeControl;
  protected JLabel statusLabel = new JLabel(" ", SwingConstants.CENTER);
  protected SelectionHandler selectionHandler = new SelectionHandler();
  /**
   * Location of the last pick, snapped to the chosen CMP or 2D bin centre on those paths.
   * pickedValue is the table-interpolated value stored with it.
   */
  protected double pickedX;
  protected double pickedY;
  protected double pickedValue;
  protected JCheckBox showGathersCheck;
  protected CanvasPanel basemapPanel = new CanvasPanel(false);
  protected JButton resetButton;
  protected Paintable basemapLayer = null;
  protected Paintable overlayLayer = null;
  protected ClickHandler clickHandler;
  /**
   * Only its keyCode and pointX/pointY are read, in handleGenericObjectListener, to remove picks
   * from the basemap.
   */
  protected DragHandler keyHandler;
  protected JTextField velocityField = new JTextField(strings[6]);
  protected JButton eikonalButton;
  protected JButton vnsButton;
  protected LinearLayoutWidget sidePanelLayout;
  protected TableWidget leftPane;
  protected TableWidget rightPane;
  protected CanvasPanel offsetPanel = new CanvasPanel(false);
  protected SliderWidget gainSlider;
  /**
   * Set inactive in the constructor. It is refilled from the gather-view selection and drawn on
   * the offset plot only while it has points.
   */
  protected PickLayer highlightLayer = new PickLayer();
  protected EikonalSolver eikonalSolver;
  protected VnsSolver vnsSolver;
  /**
   * The pick last drawn on the offset plot. updateLayers compares it with the model's current pick
   * so that refresh and rebuild run only when the pick has changed or is flagged as changed.
   */
  protected PickLayer selectedPick = null;
  protected float[] xValues = new float[100];
  protected float[] yValues = new float[100];
  /**
   * Built once when the class loads. Every label, header name and format pattern in the class is
   * read from it by index.
   */
  private static final String[] strings = decodeStrings();
  /**
   * XORs each character with the given number and with one of seven constants chosen by the
   * character's position modulo 7. Because XOR undoes itself, the same number and position pattern
   * map the text both ways. The result is interned, so equal entries share one instance.
   */
  private static final String decodeChunk(String chunk, int number) {
    char[] chars = chunk.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      switch (index % 7) {
        case 0:
          chars[index] = (char) (chars[index] ^ number ^ 81);
          break;
        case 1:
          chars[index] = (char) (chars[index] ^ number ^ 82);
          break;
        case 2:
          chars[index] = (char) (chars[index] ^ number ^ 15);
          break;
        case 3:
          chars[index] = (char) (chars[index] ^ number ^ 96);
          break;
        case 4:
          chars[index] = (char) (chars[index] ^ number ^ 9);
          break;
        case 5:
          chars[index] = (char) (chars[index] ^ number ^ 103);
          break;
        default:
          chars[index] = (char) (chars[index] ^ number ^ 37);
          break;
      }
    }
    return new String(chars).intern();
  }
  // Decodes the packed string table: two blocks of chunks, each chunk
  // preceded by its length character, decoded with a per-block key.
  private static final String[] decodeStrings() {
    int counter = 0;
    String result = "";
    int len = "".length();
    // Sized 53 because the highest index read anywhere in the class is 52.
    String[] array = new String[53];
    // i starts at -1 so the first increment lands on index 0. After each chunk, i points at the
    // length character of the next chunk, and the loop stops once that position passes the end of
    // the text.
    int i = -1;
    int c = 8;
    while(true) {
      i++;
      array[counter++] = decodeChunk(result.substring(i, i+c), 73);
      i += c;
      if(i < len) {
        c = result.charAt(i);
      }
      else {
        break;
      }
    }
    result = "";
    len = "".length();
    // The second block starts with a first chunk length of 6 and its own key, and it keeps filling
    // the array where the first block stopped.
    c = 6;
    i = -1;
    while(true) {
      i++;
      array[counter++] = decodeChunk(result.substring(i, i+c), 27);
      i += c;
      if(i < len) {
        c = result.charAt(i);
      }
      else {
        return array;
      }
    }
  }

  @Override
  public String getTitle() {
    return strings[14];
  }
  @Override
  public String getShortName() {
    return strings[19];
  }
  @Override
  public String getHelpTopic() {
    return strings[33];
  }
  @Override
  public boolean isPersistent() {
    return true;
  }

  /**
   Constructor for the interactive tomography panel.
  */
  public InteractiveTomographyPanel() {
    // createViewerPanel must run first. It creates ensembleOptions, which createGatherPanel hands
    // to the EnsembleView, and the click and key handlers that rebuildLayers attaches to the
    // basemap.
    super(HORIZONTAL_SPLIT);
    try {
      highlightLayer.active = false;
      RefractionModel2.getInstance();

      this.setLeftComponent(createViewerPanel());
      this.setRightComponent(createMainSplitPane());

      loadLayers();
      rebuildLayers();
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   Refresh the model.
  */
  public void refreshModel() {
    // Reruns the shared model's updater with its current settings.
    try {
      RefractionModel2 model = RefractionModel2.getInstance();
      model.getModelUpdater().update(model.getSettings());
    }
    catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   * Create the interactive tomography input panel, shown in the basemap
   * tab on the left side of the splitter pane.<br>
   */
  protected JComponent createInputPanel() {
    try {
      LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      showGathersCheck = new JCheckBox(strings[35]);
      // Only a 3D model gets the gather toolbar. There the check box mirrors whether the sparse
      // gathers are valid and listens for toggles. In 2D it stays unchecked and disabled, so
      // handlePickEvent never takes its gather path for a 2D model.
      if(RefractionModel2.getInstance().is3D()) {
        LinearLayoutWidget toolbar = panel.createVertical(3,strings[41], 0);
        toolbar.addComponent(showGathersCheck, 0);
        toolbar.createLabel(strings[2], 0, 0);
        SparseCmpGatherManager gathers = RefractionModel2.getInstance().getSparseGathers();
        showGathersCheck.setSelected(gathers.valid());
        showGathersCheck.setEnabled(gathers.valid());
        showGathersCheck.addActionListener(this);
      }
      else {
        showGathersCheck.setSelected(false);
        showGathersCheck.setEnabled(false);
      }
      eikonalButton = new JButton(strings[4]);
      eikonalButton.addActionListener(this);
      vnsButton = new JButton(strings[13]);
      vnsButton.addActionListener(this);
      velocityField.addActionListener(this);
      GridLayoutWidget grid = panel.createGridLayoutWidget(0, strings[15], 0);
      int row = 0;
      grid.addSimple(row++, new JLabel(strings[21]), velocityField);
      grid.addSimple(row++, new JLabel(" "), eikonalButton);
      grid.addSimple(row++, new JLabel(" "), vnsButton);
      LinearLayoutWidget sizeRow = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[17], 0);
      sizeCombo.addItem(strings[44]);
      if(RefractionModel2.getInstance().is3D()) {
        for (int index = 1; index < 11; index++) {
          // Index 1 gives size 3 and index 10 gives size 21. The 3D pattern receives the size
          // twice and the 2D pattern once.
          int size = 1 + (2 * index);
          String text = String.format(strings[1], size, size);
          sizeCombo.addItem(text);
        }
      }
      else {
        for (int index = 1; index < 11; index++) {
          int size = 1 + (2 * index);
          String text = String.format(strings[7], size);
          sizeCombo.addItem(text);
        }
      }
      // Selects the first numbered size, 3, by default.
      sizeCombo.setSelectedIndex(1);
      sizeRow.addComponent(sizeCombo, 10);

      panel.createLabel(strings[49], 2, 0);
      panel.createLabel(strings[42], 2, 0);
      basemapPanel.setAspectOptions(false, false);
      basemapPanel.setToolbarVisible(true);
      panel.addComponent(basemapPanel, 10);

      LinearLayoutWidget buttonRow = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
      resetButton = buttonRow.createButton(strings[39], this, 0);
      buttonRow.addStretch(10);

      // Only left-button clicks are reported. Both handlers notify this panel and are attached to
      // the basemap in rebuildLayers.
      clickHandler = new ClickHandler(MouseEvent.BUTTON1);
      clickHandler.addListener(this);
      keyHandler = new DragHandler();
      keyHandler.addListener(this);

      return panel;
    }
    catch (Exception err) {
      ExceptionMonitor.add(err);
    }
    return null;
  }

  /**
   Create the tabbed settings panel, which is shown on the left side of
   the splitter pane. The returned component contains the basemap input,
   the sequence selection and the wiggle display settings.
  */
  protected JComponent createViewerPanel() {
   try {
      // The worker reports to this panel. handleGenericObjectListener reprocesses the traces only
      // when the worker's status says something changed.
      sequenceWidget = new SequenceWidget(strings[40], EnsembleWorker_Sequence.SequenceType.Interactive);
      sequenceWorker = sequenceWidget.getWorker();
      sequenceWorker.addListener(this);

      LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      ensembleOptions = new EnsembleSettingsWidget(null);
      ensembleOptions.setLineAndMarkerChecks(false, true);
      ensembleOptions.setSmooth(true);
      ensembleOptions.selectPointMode();
      panel.addComponent(ensembleOptions, 0);
      panel.addStretch(10);


      // Shrinks the fonts by two points for the wiggle settings tab only, before it is placed in
      // the tabs.
      Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);

      LayerTabs tabs = new LayerTabs();
      tabs.addTab(ColorOption.Basemap, createInputPanel(), strings[3]);
      tabs.addTab(ColorOption.Sequence, sequenceWidget, strings[52]);
      tabs.addTab(ColorOption.Wiggle, panel, strings[20]);
      return tabs;
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
    return null;
  }

  /**
   * Create the gather display panel, shown on the left side of
   * the inner splitter. The returned object contains the wiggle gather
   * display and its associated controls.<br>
  */
  protected JComponent createGatherPanel() {
    try {
      LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
      LinearLayoutWidget buttonPanel = panel.createHorizontal(0, null, 0);
      traceRangeControl = new RangeControl(strings[16], strings[36]);
      traceRangeControl.getNotifier().addListener(this);
      buttonPanel.addComponent(traceRangeControl, 2);

      // Despite its name, this slider's check box switches moveout on and off and its value is the
      // moveout velocity. Both are read by applyMoveout, handlePickEvent and
      // handleParameterWidgetChanged.
      gainSlider = new SliderWidget(this, strings[47], strings[45], 0, 3000.0, 1000.0, 22000.0);
      buttonPanel.addComponent(gainSlider, 3);

      // Built with a single slot. Index 0 is used throughout for the ensemble, ranges, overlay and
      // event handler.
      ensembleView = new EnsembleView(1);
      ensembleView.setMargins(0, 0);
      ensembleView.axisLocation = 0;
      ensembleView.setDisplayMode(TraceDisplayMode.TraceHeader);
      ensembleView.setAxisLabels(strings[29], strings[37]);
      ensembleView.setSettingsWidget(ensembleOptions);
      panel.addComponent(statusLabel, 0);
      panel.addComponent(ensembleView, 10);
      ensembleView.enableEvents();
      // The selection handler reports selection changes and accepted picks back to this panel.
      ensembleView.addEventHandler(0, selectionHandler);
      selectionHandler.addListener(this);
      return panel;
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
    return null;
  }

  /**
   * Create the offset display panel, shown on the right side of
   * the inner splitter. The returned object contains the offset
   * display and its range controls.<br>
  */
  protected JComponent createOffsetPanel() {
    try {
      LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
      LinearLayoutWidget buttonPanel = panel.createHorizontal(0, null, 0);
      timeRangeControl = new RangeControl(strings[26],strings[10]);
      timeRangeControl.getNotifier().addListener(this);
      buttonPanel.addComponent(timeRangeControl, 2);

      offsetRangeControl = new RangeControl(strings[31], strings[36]);
      offsetRangeControl.getNotifier().addListener(this);
      buttonPanel.addComponent(offsetRangeControl, 2);

      offsetPanel.setToolbarVisible(false);
      panel.addComponent(offsetPanel, 10);
      return panel;
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
    return null;
  }

  protected JComponent createMainSplitPane() {
    try {
      JSplitPane mainSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      mainSplitter.setLeftComponent(createGatherPanel());
      mainSplitter.setRightComponent(createOffsetPanel());
      return mainSplitter;
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
    return null;
  }

  /**
   * Copies the slider state into the selection handler and into the current pick, so each pick
   * keeps its own moveout setting. The traces are then reprocessed without resetting the view.
   */
  public void handleParameterWidgetChanged(Object widget) {
    try {
      if (widget == gainSlider) {
        selectionHandler.moveoutEnabled = gainSlider.isCheckSelected();
        selectionHandler.moveoutVelocity = gainSlider.getDoubleValue();
        InteractiveModel pickModel = RefractionModel2.getInstance().getInteractiveModel();
        if (pickModel.getCurrentPick() != null) {
          pickModel.getCurrentPick().moveoutEnabled = gainSlider.isCheckSelected();
          pickModel.getCurrentPick().moveoutVelocity = gainSlider.getDoubleValue();
        }
        refreshTraces(false);
      }
    }
    catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  protected void loadLayers() {
    try {
      basemapLayer = DebugFlags.loadLayer(strings[34], strings[22]);
      overlayLayer = DebugFlags.loadLayer(strings[23], strings[32]);
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   * Rebuilds the basemap from scratch: base layer, overlay, optional sparse gathers, then the
   * interactive model, all at the same priority. Handlers are attached only after the zoom.
   * Because every call first removes them, each rebuild leaves one click handler and one key
   * handler.
   */
  protected void rebuildLayers() {
    try {
      MapView map = basemapPanel.getMapView();
      map.removeAllLayers();
      map.removeAllHandlers();

      if(basemapLayer != null) {
        map.addLayer(basemapLayer, -9999);
      }
      if (overlayLayer != null) {
        map.addLayer(overlayLayer, -9999);
      }

      if(showGathersCheck != null && showGathersCheck.isSelected()) {
        SparseCmpGatherManager gathers = RefractionModel2.getInstance().getSparseGathers();
        // A gather layer is added only when the check is on and the manager holds at least one
        // gather.
        if (gathers.size() > 0) {
          GatherPaintable gatherLayer = new GatherPaintable(gathers);
          map.addLayer(gatherLayer, -9999);
        }
      }

      InteractiveModel model = RefractionModel2.getInstance().getInteractiveModel();
      map.addLayer(model, -9999);

      map.getTransform().setAxisDirection(AxisDirection.Basemap);

      map.refresh();
      map.removeAllHandlers();
      map.zoomToExtent();

      map.addHandler(clickHandler);
      map.addHandler(keyHandler);
    }
    catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   * Needs at least one pick and finalizes the picks before solving. The solver is created on first
   * use and reused afterwards. If the run is not accepted, nothing is shown or broadcast.
   * Otherwise the tomography component is opened and the new model is sent to other listeners.
   */
  public void runEikonalModel() {
    try {
      InteractiveModel pickModel = RefractionModel2.getInstance().getInteractiveModel();
      int numOurPicks = pickModel.getPickCount();
      if (numOurPicks < 1) {
        JOptionPane.showMessageDialog(null, strings[27], "", JOptionPane.ERROR_MESSAGE);
        return;
      }
      pickModel.finalizePicks();
      if (eikonalSolver == null) {
        eikonalSolver = new EikonalSolver(EikonalSolver.Algorithm.Eikonal3D, EikonalSolver.EikonalPickMode.InteractivePicks);
      }
      eikonalSolver.run();
      if (eikonalSolver.accepted == false) {
        return;
      }

      SharedApplicationData.singleton().getComponentManager()
              .showComponent(TomographyComponent.class.getName(), strings[8], strings[48], true);
      Messenger.broadcast(Messenger.Message.EikonalModelChanged, this, eikonalSolver.getModel());
    }
    catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   * Follows the same steps as runEikonalModel, using the VNS solver, its panel and its change
   * message.
   */
  public void runVnsModel() {
    try {
      InteractiveModel pickModel = RefractionModel2.getInstance().getInteractiveModel();
      int numOurPicks = pickModel.getPickCount();
      if (numOurPicks < 1) {
        JOptionPane.showMessageDialog(null, strings[18], "", JOptionPane.ERROR_MESSAGE);
        return;
      }
      pickModel.finalizePicks();
      if (vnsSolver == null) {
        vnsSolver = new VnsSolver(VnsSolver.VnsMode.InteractivePicks);
      }
      vnsSolver.run();
      if (vnsSolver.accepted == false) {
        return;
      }
      SharedApplicationData.singleton().getComponentManager()
              .showComponent(VnsModelPanel.class.getName(), strings[30], strings[9], true);
      Messenger.broadcast(Messenger.Message.TomoVNSModelChanged, this, vnsSolver.getModel());
    }
    catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   Handle action events (mostly button clicks) fired from the panel.
  */
  @Override
  public void actionPerformed(ActionEvent evt) {
    try {
      // Pressing Enter in the velocity field redisplays the traces with a full view reset and
      // skips the other checks.
      if (evt.getSource() == velocityField) {
        refreshTraces(true);
        return;
      }
      if (evt.getSource() == vnsButton) {
        runVnsModel();
      }
      if (evt.getSource() == eikonalButton) {
        runEikonalModel();
      }
      // Reset clears every pick and the loaded traces, redisplays the now empty gather and
      // rebuilds the basemap so the removed picks disappear.
      if (evt.getSource() == resetButton) {
        InteractiveModel pickModel = RefractionModel2.getInstance().getInteractiveModel();
        pickModel.clearPicks();
        inputEnsemble.clearTraces(true);
        refreshTraces(true);
        rebuildLayers();
      }

      if (evt.getSource() == showGathersCheck) {
        rebuildLayers();
      }
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  public void updateVelocityDisplay() {
    try {
      // The velocity read from the field becomes the view's reduction velocity. The ensemble and
      // ranges are then reset to the current result.
      double velo = Tools_Widget.extractDouble(velocityField, 2000.0, 100.0, 22000.0);
      ensembleView.setReductionVelocity(true, 0.0, velo);
      ensembleView.setEnsemble(0, resultEnsemble);
      ensembleView.setRanges(0, true, 0.0, 0.0, true, 0.0, 0.0);
      ensembleView.resetView();
      InteractiveModel pickModel = RefractionModel2.getInstance().getInteractiveModel();
      // The current pick is refreshed and rebuilt, then overlaid at priority 1000 so it draws over
      // the traces after the reset.
      if (pickModel.getCurrentPick() != null) {
        pickModel.getCurrentPick().refresh();
        pickModel.getCurrentPick().rebuild();
        ensembleView.addOverlay(0, pickModel.getCurrentPick(), 1000);
      }
      ensembleView.redraw();
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   Refresh the trace data, i.e. get the current ensemble, pass it through
   the working sequence, and send it to the active ensemble view.<br>
  */
  protected void refreshTraces(boolean recalcGrid) {
    try {
      if (inputEnsemble == null) {
        resultEnsemble = null;
      }
      else {
        // Copying first means that a later sequence change reprocesses the raw input, not already
        // processed traces.
        inputEnsemble.copyToOtherEnsemble(workEnsemble);
        resultEnsemble = sequenceWorker.work(workEnsemble);
      }
      // Moveout is reapplied after every sequence run. recalcGrid picks a full view reset over a
      // plain trace update.
      applyMoveout();
      if(recalcGrid) {
        updateVelocityDisplay();
      }
      else {
        ensembleView.updateTraces();
      }
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  protected void applyMoveout() {
    try {
      if(resultEnsemble == null) {
        return;
      }
      // Without the offset header entry in the result's dictionary, the traces are left unshifted.
      if(! resultEnsemble.dictionary().containsEntry(strings[12],strings[24])) {
        return;
      }
      int iOffset = resultEnsemble.dictionary().getEntryIndex(strings[12], strings[24]);
      resultEnsemble.dictionary().getEntryIndex(strings[28],strings[50]);
      resultEnsemble.dictionary().getEntryIndex(strings[28],strings[43]);
      resultEnsemble.dictionary().getEntryIndex(strings[28],strings[32]);
      resultEnsemble.dictionary().getEntryIndex(strings[46],strings[50]);
      resultEnsemble.dictionary().getEntryIndex(strings[46],strings[43]);
      resultEnsemble.dictionary().getEntryIndex(strings[46],strings[32]);
      if(gainSlider.isCheckSelected() == false) {
        return;
      }
      double velo = gainSlider.getDoubleValue();
      for(int itrc = 0; itrc < resultEnsemble.traceCount(); itrc++) {
        FloatArrayWrapper trc = resultEnsemble.trace(itrc).data();
        double offset = resultEnsemble.trace(itrc).header().getDouble(iOffset);
        // The shift is 1000 times offset over velocity. For example, offset 1500 at velocity 3000
        // gives 500, which is subtracted from the trace's first-sample coordinate.
        float shiftVal = (float) (1000.0 * offset / velo);
        trc.addShiftToFirstSampleCoord(0.0F-shiftVal);
      }
    }
    catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   * Clears and rebuilds the offset plot on every call: a marker layer with axes and grid, the
   * current pick (drawn red when it has points) at 2001 above everything, and the highlight layer
   * when seqChanged is true. pickChanged forces a refresh even if the pick object is the same.
   */
  public void updateLayers(boolean seqChanged, boolean pickChanged) {
    try {
      InteractiveModel pickModel = RefractionModel2.getInstance().getInteractiveModel();
      MapView map = offsetPanel.getMapView();

      offsetPanel.setXAxisLabel(strings[5]);
      offsetPanel.setYAxisLabel(strings[25]);
      MarkerPaintable marker = new MarkerPaintable();

      marker.drawAxes = true;
      marker.drawGrid = true;
      map.removeAllLayers();
      map.addLayer(marker, 2000);
      if (pickChanged || selectedPick != pickModel.getCurrentPick()) {
        selectedPick = pickModel.getCurrentPick();
        if (selectedPick != null) {
          selectedPick.refresh();
          if (selectedPick.hasPoints()) {
            selectedPick.color = Color.RED;
            selectedPick.rebuild();
          }
        }
      }

      if (selectedPick != null) {
        map.addLayer(selectedPick, 2001);
      }

      // Since all layers were removed above, the highlight appears only on calls with seqChanged
      // true. Calls made after a pick is accepted pass false, which drops it.
      if (seqChanged) {
        selectionHandler.fillLayer(highlightLayer, true);
        highlightLayer.refresh();
        if (highlightLayer.hasPoints()) {
          map.addLayer(highlightLayer, 2000);
        }
      }

      // Uses the inverted axis direction, unlike the basemap direction used in rebuildLayers.
      map.getTransform().setAxisDirection(AxisDirection.Inverted);
      map.refresh();
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   This function responds to GenericObjectListener events. The
   Listener interface is triggered when changes occur that the
   panel should handle.
   
   @param notifier the object that sent the event
   @param arg additional argument specific to the event.
  */
  public void handleGenericObjectListener(Object notifier, Object arg) {
    try {
      InteractiveModel pickModel = RefractionModel2.getInstance().getInteractiveModel();
      // The status line is cleared on every selection event. A changed selection shows either the
      // handler's message in red or its value in blue, and redraws the highlight.
      if (notifier == selectionHandler) {
        statusLabel.setText(" ");
        if(selectionHandler.selectionChanged) {
          if(selectionHandler.isValid() == false) {
            statusLabel.setForeground(Color.red);
            statusLabel.setText(selectionHandler.getMessage());

          }
          else {
            statusLabel.setForeground(Color.blue);
            String sampText = String.format(strings[38], (int) selectionHandler.getValue());
            statusLabel.setText(sampText);
          }
          updateLayers(true, false);
        }
        // An accepted selection is copied into the current pick, cleared and announced through the
        // model. Both views are then redrawn.
        if(selectionHandler.pickAccepted) {
          if (pickModel.getCurrentPick() != null) {
            selectionHandler.fillLayer(pickModel.getCurrentPick(), false);
            selectionHandler.clear();
            pickModel.notifyChanged();
          }
          updateLayers(false, true);
          updateVelocityDisplay();
        }
      }
      // Each range control sets one axis range on its own view and returns.
      if (notifier == timeRangeControl) {
        offsetPanel.getMapView().getTransform().setYRange(timeRangeControl.getMinimum(), timeRangeControl.getMaximum(), timeRangeControl.getMode());
        offsetPanel.getMapView().refresh();
        return;
      }
      if (notifier == offsetRangeControl) {
        offsetPanel.getMapView().getTransform().setXRange(offsetRangeControl.getMinimum(), offsetRangeControl.getMaximum(), offsetRangeControl.getMode());
        offsetPanel.getMapView().refresh();
        return;
      }
      if (notifier == traceRangeControl) {
        ensembleView.setTraceRange(traceRangeControl.getMinimum(),
                traceRangeControl.getMaximum(), traceRangeControl.getMode());
        return;
      }
      if (notifier == sequenceWorker) {
        if (sequenceWorker.status.changed) {
          // Reprocesses without resetting the view, so zoom and ranges survive sequence edits.
          refreshTraces(false);
        }
        return;
      }
      // Key code 82 ('R') on the basemap
      if (notifier == keyHandler && keyHandler.keyCode == 82) {
        // Removes the pick at the key location, then clears and redisplays the traces and rebuilds
        // the basemap.
        pickModel.removePick(keyHandler.pointX, keyHandler.pointY);
        inputEnsemble.clearTraces(true);
        refreshTraces(true);
        rebuildLayers();
        basemapPanel.getMapView().repaint();
      }
      if (notifier == clickHandler) {
        handlePickEvent();
      }
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   This function is called when the user clicks on the map.
   The gather at the clicked location is loaded and the point is
   added to the model.
  */
  public void handlePickEvent() {
    // Picks one of three ways to load the input ensemble. With the gather check on, the nearest
    // CMP is loaded and the pick snaps to it. For a 3D model, the clicked grid bin is loaded and
    // the pick stays at the click. For a 2D model, the clicked bin is loaded and the pick snaps to
    // its centre. The selected size option is passed to the bin loaders.
    try {
      pickedX = clickHandler.worldX;
      pickedY = clickHandler.worldY;
      if(showGathersCheck.isSelected()) {
        SparseCmpGatherManager gathers = RefractionModel2.getInstance().getSparseGathers();
        gathers.selectNearestCMP(clickHandler.worldX, clickHandler.worldY, inputEnsemble);
        pickedX = gathers.selectedX;
        pickedY = gathers.selectedY;
        RefractionModel2.getInstance().prepareEnsemble(inputEnsemble, true, true);
        RefractionModel2.getInstance().finishEnsemble(inputEnsemble);
      }
      else if(RefractionModel2.getInstance().is3D()) {
        Grid3D_Conversion grid = RefractionModel2.getInstance().getGrid3D();
        grid.setWorldLocation(clickHandler.worldX, clickHandler.worldY);
        int iSizeOption = sizeCombo.getSelectedIndex();
        inputEnsemble.clearTraces(false);
        RefractionModel2.getInstance().ensemble_Bin3D(inputEnsemble, grid.binI, grid.binJ, iSizeOption, true);
      }
      else {
        BinIndexer2D binner = RefractionModel2.getInstance().getBinIndexer2D();
        int bin = binner.findBin(clickHandler.worldX, clickHandler.worldY);
        int iSizeOption = sizeCombo.getSelectedIndex();
        pickedX = binner.binX(bin);
        pickedY = binner.binY(bin);
        inputEnsemble.clearTraces(false);
        RefractionModel2.getInstance().ensemble_Bin2D(inputEnsemble, bin, iSizeOption, true);
      }

      InteractiveModel pickModel = RefractionModel2.getInstance().getInteractiveModel();
      double z = 50.0;
      if (RefractionModel2.getInstance().units_feet()) {
        z = 50.0;
      }
      pickedValue = interpolateValue(pickedX, pickedY);
      // The new pick becomes the current pick, so the slider's moveout state is copied onto it
      // right away.
      pickModel.addPick(pickedX, pickedY, pickedValue, z);
      if (pickModel.getCurrentPick() != null) {
        pickModel.getCurrentPick().moveoutEnabled = gainSlider.isCheckSelected();
        pickModel.getCurrentPick().moveoutVelocity = gainSlider.getDoubleValue();
      }
      // The traces are shown with a full view reset, and the basemap is recalculated so the new
      // pick is drawn.
      refreshTraces(true);
      MapView map = basemapPanel.getMapView();
      map.recalculate();
      map.repaint();
    }
    catch(Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  /**
   * Returns a weighted average of the value column over every unpicked row of the receiver and
   * shot tables, with weight 1/(1+d^4) for distance d. A row at distance 0 has weight 1, while one
   * at distance 2 has distSq 4 and weight 1/17, so nearby rows dominate. Any failure returns 0.
   */
  protected double interpolateValue(double xLocation, double yLocation) {
    double sumWtVal = 0.0;
    // Small start value keeps the division finite when no row contributes
    double sumWt = 1e-50;
    try {
      // Pass 1 reads the receiver table and pass 2 the shot table.
      for(int iTbl = 1; iTbl <=2; iTbl++) {
        Table_Abstract streamerTable = RefractionModel2.getInstance().receiverTable();
        if(iTbl == 2) {
          streamerTable = RefractionModel2.getInstance().shotTable();
        }
        int iColX = streamerTable.column_indexOfColumn(strings[11]);
        int iColY = streamerTable.column_indexOfColumn(strings[0]);
        int iColV = streamerTable.column_indexOfColumn(strings[32]);
        int iColPicked = streamerTable.column_indexOfColumn(strings[51]);
        for (int iRow = 0; iRow < streamerTable.row_count(); iRow++) {
          boolean isPicked = (streamerTable.getBool(iRow, iColPicked));
          if (isPicked == false) {
            double dx = (xLocation - streamerTable.getDouble(iRow, iColX));
            double dy = (yLocation - streamerTable.getDouble(iRow, iColY));
            double distSq = dx * dx + dy * dy;
            double value = streamerTable.getDouble(iRow, iColV);
            double weight = 1.0 / (1.0 + (distSq * distSq));
            sumWtVal += (weight * value);
            sumWt += weight;
          }
        }
      }
    }
    catch (Exception err) {
      ExceptionMonitor.add(err);
      return 0.0;
    }
    // When no row contributes, the result is 0 divided by the small start weight, which is 0.
    double result = sumWtVal/sumWt;
    return result;
  }

}
