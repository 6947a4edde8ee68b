package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.AgcWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsNormalizeWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.RuntimeFlags;
import com.BrasaLin.Stack.StackInputs;
import com.BrasaLin.Stack.StackManager;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.Java2D.CanvasView;
import com.BrasaLin.Windows.Java2D.ChartCanvas;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.Paintables.SparseGatherPaintable;
import com.BrasaLin.Windows.Shared.FormBuilder;
import com.BrasaLin.Windows.Shared.TabbedWidgetPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Window used to display and compute the refraction stack result.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class RefractionStackPanel extends JSplitPane
    implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, StackManager.Listener,
    com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel {
  // controls
  protected TabbedWidgetPanel mainTabs = new TabbedWidgetPanel();
  protected com.BrasaLin.Windows.Ensemble.Sequence.SequenceEnsembleWidget sequenceWidget;
  protected JButton statusButton;
  protected com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget ensembleWidget;
  protected EnsembleWorker_Sequence sequenceWorker;  // gets a reference to the sequenceWidget's worker
  protected JCheckBox primaryCheckBox;
  protected JCheckBox secondaryCheckBox;
  protected ParameterTree parameters = new ParameterTree();
  protected String parameterPath;
  protected FormBuilder stateHolder = new FormBuilder();
  // controls related to stack computation
  protected GridLayoutWidget gridWidget;
  protected JTextField minVelocityField;
  protected JTextField maxVelocityField;
  protected JTextField traceCountField;
  protected JTextField minOffsetField;
  protected JTextField maxOffsetField;
  protected JTextField stackWidthField;
  protected JTextField minDistanceField;
  protected JTextField maxDistanceField;
  protected JTextField gridSpacingField;
  protected JCheckBox optionCheckBox;
  protected StackView stackView;  // displays the stack result
  protected PlotPanel plotHolder;
  protected JButton clearButton;
  protected JButton redrawButton;
  protected JComboBox<String> binCountCombo;
  protected JCheckBox gatherCheckBox;
  protected JButton chooseFileButton;
  protected LineSelector inputSelector;
  protected com.BrasaLin.Windows.Java2D.LabeledValueWidget firstLayer, secondLayer;
  protected Ensemble traceEnsemble;  // for the stack inputs
  protected Ensemble workEnsemble;  // for the stack inputs
  protected Ensemble resultEnsemble;  // for the stack display window
  protected String lineName;
  protected StackManager stackManager;
  // map event handlers
  protected com.BrasaLin.Windows.Java2D.UserEventHandler.MouseDragHandler pointSelector;
  protected com.BrasaLin.Windows.Java2D.UserEventHandler.TomoPickHandler dragHandler;
  protected boolean hasGathers;  // if gathers can/will be displayed
  private static final String[] STRINGS;

  static {
    // decode the two encoded string tables
    String[] decoded = new String[63];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int chunkLength = 12;
    int position = -1;
    int key = 18;
    boolean lastTable = false;
    while (true) {
      position++;
      decoded[count++] = decode(encoded.substring(position, position + chunkLength), key);
      position += chunkLength;
      if (position < encodedLength) {
        chunkLength = encoded.charAt(position);
        continue;
      }
      if (lastTable) {
        break;
      }
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = 14;
      position = -1;
      key = 121;
      lastTable = true;
    }
    STRINGS = decoded;
  }

  private static String decode(String chunk, int key) {
    char[] chars = chunk.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 124;
          break;
        case 1:
          mask = 78;
          break;
        case 2:
          mask = 122;
          break;
        case 3:
          mask = 44;
          break;
        case 4:
          mask = 125;
          break;
        case 5:
          mask = 115;
          break;
        default:
          mask = 14;
          break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

  /**
   * Gets the reference to the embedded sequence worker.
   *
   * @return the worker
   */
  public EnsembleWorker_Sequence getSequenceWorker() { return sequenceWorker; }

  @Override
  public String getTitle() { return STRINGS[5]; }

  @Override
  public String getHelpTopic() { return STRINGS[38]; }

  @Override
  public String getIconName() { return STRINGS[31]; }

  @Override
  public boolean isAvailable() { return true; }

  public RefractionStackPanel() {
    super(JSplitPane.HORIZONTAL_SPLIT);   // 1 for horiz, 0 for vert
    // initialize variables
    minVelocityField = new JTextField(STRINGS[10]);
    maxVelocityField = new JTextField(STRINGS[19]);
    traceCountField = new JTextField(STRINGS[20]);
    minOffsetField = new JTextField("");   // blank strings are ok since defaults are read from the file
    maxOffsetField = new JTextField(STRINGS[22]);
    stackWidthField = new JTextField("");
    minDistanceField = new JTextField(STRINGS[16]);
    maxDistanceField = new JTextField(STRINGS[46]);
    gridSpacingField = new JTextField(STRINGS[2]);
    optionCheckBox = new JCheckBox(STRINGS[14]);
    plotHolder = new PlotPanel(false);
    binCountCombo = new JComboBox<>();
    gatherCheckBox = new JCheckBox(STRINGS[51]);
    traceEnsemble = new Ensemble();
    workEnsemble = new Ensemble();
    pointSelector = new com.BrasaLin.Windows.Java2D.UserEventHandler.MouseDragHandler(1);
    dragHandler = new com.BrasaLin.Windows.Java2D.UserEventHandler.TomoPickHandler();
    hasGathers = false;
    try {
      RefractionContext context = RefractionContext.singleton();
      stackManager = RefractionContext.singleton().getStackManager();
      stackManager.addListener(this);
      // layout the window
      this.setLeftComponent(createMainPanel());
      this.setRightComponent(createStackView());
      parameterPath = context.getDataDirectory() + STRINGS[4];
      parameters.read(parameterPath);
      // register the controls used for state management
      stateHolder.register(STRINGS[43], minVelocityField, STRINGS[3]);
      stateHolder.register(STRINGS[40], maxVelocityField, STRINGS[52]);
      stateHolder.register(STRINGS[23], traceCountField, STRINGS[44]);
      stateHolder.register(STRINGS[12], minOffsetField, "");
      stateHolder.register(STRINGS[56], maxOffsetField, STRINGS[58]);
      stateHolder.register(STRINGS[11], stackWidthField, "");
      stateHolder.register(STRINGS[26], minDistanceField, STRINGS[13]);
      stateHolder.register(STRINGS[0], maxDistanceField, STRINGS[9]);
      stateHolder.register(STRINGS[45], gridSpacingField, STRINGS[7]);
      stateHolder.setParameters(parameters.ParameterTree_get(STRINGS[1]));
      // force default values into the EnsembleOptions widget so they exist in the worker
      ensembleWidget.loadSettings(parameters);
      // listen to messages
      Messenger.singleton().addListener(this);
      refreshPlot();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /** Saves window state. */
  public void saveState() {
    try {
      stateHolder.saveFields();
      ensembleWidget.saveSettings();
      parameters.save(parameterPath);  // update the parameter file to reflect state
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void onStackUpdate(String lineName, StackManager.StackPoint point) {}

  protected JComponent createStackView() {
    try {
      stackView = new StackView(this);
      stackView.setLineName(inputSelector.getLineName());
      System.out.println(STRINGS[39] + inputSelector.getLineName());
      stackView.setOptionsWidget(ensembleWidget);
      return stackView;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
    return null;
  }

  /**
   * Constructs and returns the parameter form.
   * @return the panel
   */
  protected JComponent createParameterForm() {
    try {
      // *** create the user input fields
      GridLayoutWidget gridWidget = new GridLayoutWidget(0, STRINGS[8]);
      int rowIndex = 0;
      gridWidget.addSimple(rowIndex++, new JLabel(STRINGS[17]), minVelocityField);
      gridWidget.addSimple(rowIndex++, new JLabel(STRINGS[34]), maxVelocityField);
      gridWidget.addSimple(rowIndex++, new JLabel(STRINGS[61]), traceCountField);
      gridWidget.addSimple(rowIndex++, new JLabel(STRINGS[60]), minOffsetField);
      gridWidget.addSimple(rowIndex++, new JLabel(STRINGS[47]), maxOffsetField);
      gridWidget.addSimple(rowIndex++, new JLabel(STRINGS[30]), stackWidthField);
      gridWidget.addSimple(rowIndex++, new JLabel(STRINGS[62]), gridSpacingField);
      gridWidget.addSimple(rowIndex++, new JLabel(STRINGS[15]), minDistanceField);
      gridWidget.addSimple(rowIndex++, new JLabel(STRINGS[50]), maxDistanceField);
      // *** listen for user changes
      optionCheckBox.addActionListener(this);
      minVelocityField.addActionListener(this);
      maxVelocityField.addActionListener(this);
      traceCountField.addActionListener(this);
      minOffsetField.addActionListener(this);
      maxOffsetField.addActionListener(this);
      stackWidthField.addActionListener(this);
      minDistanceField.addActionListener(this);
      maxDistanceField.addActionListener(this);
      gridSpacingField.addActionListener(this);
      return gridWidget;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return null;
    }
  }

  /**
   * Constructs and returns the control tab panel, which contains the stacking grid
   * and all its display/editing tools.
   * @return the component
   */
  protected JComponent createControlPanel() {
    final boolean primaryFlag = StackFlags.primaryFlag();
    // controls related to user input
    try {
      LinearLayoutWidget vertLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      // +++ create the refraction line selector
      inputSelector = new LineSelector(this);
      vertLayoutWidget.addComponent(inputSelector, 0);
      lineName = inputSelector.getLineName();
      // +++ create the user input fields
      vertLayoutWidget.addComponent(createParameterForm(), 0);
      // +++ create the file chooser button
      chooseFileButton = vertLayoutWidget.createButton(STRINGS[42], this, 0);
      // +++ create the check box for viewing SparseGathers (if available)
      vertLayoutWidget.addComponent(gatherCheckBox, 0);
      gatherCheckBox.addActionListener(this);
      // +++ create the combo box for choosing bin size
      LinearLayoutWidget layoutWidget = vertLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[6], 0);
      binCountCombo.addItem(STRINGS[24]);
      String binSpec;
      String formatString;
      addBins: {
        if (RefractionContext.singleton().is3D()) {
          for (int m = 1;m <= 3;++m) {
            final int size = (2 * m) + 1;
            formatString = STRINGS[35];
            binSpec = String.format(formatString, size, size);
            binCountCombo.addItem(binSpec);
            if (primaryFlag)
              break addBins;
          }
        } else {
          for (int m = 1;m <= 3;++m) {
            final int size = (2 * m) + 1;
            formatString = STRINGS[59];
            binSpec = String.format(formatString, size);
            binCountCombo.addItem(binSpec);
            if (primaryFlag)
              break addBins;
          }
        }
        binCountCombo.setSelectedIndex(0);
        layoutWidget.addComponent(binCountCombo, 10);
      }
      // +++ create the graphics view area
      vertLayoutWidget.addComponent(new JLabel(STRINGS[28]), 0);
      plotHolder.setAxisFlip(false, false);  // do not flip x or y axis
      plotHolder.setAutoBounds(false);  // do not compute bounds from data
      vertLayoutWidget.addComponent(plotHolder, 10);   // use all the remaining space
      // listen for user changes
      pointSelector.addListener(this);
      dragHandler.addListener(this);
      // +++ create the optional buttons
      LinearLayoutWidget buttonLayout = vertLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
      clearButton = buttonLayout.createButton(STRINGS[55], this, 0);
      redrawButton = buttonLayout.createButton(STRINGS[25], this, 0);
      buttonLayout.addStretch(10);
      // shrink the fonts on all the controls
      Tools_FontChanger.changeSizeOfFont(vertLayoutWidget, -2, null, true);
      return vertLayoutWidget;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
    return null;
  }
    
  protected JComponent createSidePanel() {
    try {
      LinearLayoutWidget vertLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      primaryCheckBox = new JCheckBox(STRINGS[29]);
      secondaryCheckBox = new JCheckBox(STRINGS[32]);
      primaryCheckBox.setSelected(true);
      secondaryCheckBox.setSelected(false);
      primaryCheckBox.addActionListener(this);
      secondaryCheckBox.addActionListener(this);
      vertLayoutWidget.addComponent(primaryCheckBox, 0);
      vertLayoutWidget.addComponent(secondaryCheckBox, 0);
      // create a bit of extra space between the sections
      final int spaceHeight = 20;
      vertLayoutWidget.createGapLabel(spaceHeight);
      // create the worker panel containing the track choosing table and parameters
      ensembleWidget = new com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget(STRINGS[49]);
      vertLayoutWidget.addComponent(ensembleWidget, 0);
      // add an automatic stretch; relieves worry about which components truly need it
      vertLayoutWidget.addStretch(10);
      return vertLayoutWidget;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
    return null;
  }

  protected JComponent createMainPanel() {
    try {
      RefractionContext context = RefractionContext.singleton();
      String defaultSequencePath = context.getDataDirectory() + STRINGS[53];
      // ===== create the worker panel and the sequence panel, and combine them onto the secondary tabbed panel
      LinearLayoutWidget sequenceLayout = LinearLayoutWidget.vert(3, null);
      statusButton = sequenceLayout.createButton(STRINGS[57], this, 0);
      sequenceWidget = new com.BrasaLin.Windows.Ensemble.Sequence.SequenceEnsembleWidget(STRINGS[37], EnsembleWorker_Sequence.SequenceType.Interactive);
      sequenceWidget.load(defaultSequencePath);   // read worker parameters
      sequenceLayout.addComponent(sequenceWidget, 10);   // all the remaining space
      // create a direct reference to the sequence worker to call within the app
      sequenceWorker = sequenceWidget.getWorker();
      sequenceWorker.addListener(this);   // will listen for status changes and highlight the button red
      if (sequenceWorker.size() < 1) {
        // create a default sequence
        sequenceWorker.add(new AgcWorker());
        sequenceWorker.add(new RmsNormalizeWorker());
      }
      // ===== fill the tabbed widget that wraps the above widget tabs
      // +++ add the control panel
      mainTabs.addTab(IconType.Basemap, createControlPanel(), STRINGS[18]);
      mainTabs.addTab(IconType.Sequence, sequenceLayout, STRINGS[48]);
      mainTabs.addTab(IconType.Wiggle, createSidePanel(), STRINGS[27]);
      mainTabs.setPreferredSize(new Dimension(300, 500));  // will be layed out to fill its container
      Tools_FontChanger.changeSizeOfFont(statusButton, 2);
      return mainTabs;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
    return null;
  }

  protected void applyParameters() {
    try {
      StackInputs stackInputs = stackView.getStackInputs();
      stackInputs.option = optionCheckBox.isSelected();
      // read the distance
      double minDistance = Tools_Widget.extractDouble(minDistanceField, 0,0,25000);
      double maxDistance = Tools_Widget.extractDouble(maxDistanceField, 0, minDistance+100,30000);
      stackInputs.setDistanceRange(minDistance, maxDistance);
      stackView.setDistanceRange(minDistance, maxDistance);
      // read the velocities
      double minVel = Tools_Widget.extractDouble(minVelocityField, 1000,10,25000);
      double maxVel = Tools_Widget.extractDouble(maxVelocityField, 7000, minVel+100,30000);
      int traceCount = Tools_Widget.extractInteger(traceCountField, 50,20,200);
      stackInputs.setVelocityRange(minVel, maxVel);
      stackInputs.setTraceCount(traceCount);
      // read the offsets
      double minOffset = Tools_Widget.extractDouble(minOffsetField, 100,0,3000);
      double maxOffset = Tools_Widget.extractDouble(maxOffsetField, 2000, minOffset+100,100000);
      double windowSize = Tools_Widget.extractDouble(stackWidthField, 8,1,32);
      stackInputs.setOffsetRange(minOffset, maxOffset);
      stackInputs.setWindowSize(windowSize);
      // read the bin size
      double binSize = Tools_Widget.extractDouble(gridSpacingField, 25,5,200);
      stackInputs.setBinSize(binSize);
      saveState();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /** The refresh method for this window. */
  protected void refreshPlot() {
    try {
      RefractionContext.singleton();
      ChartCanvas chart = plotHolder.getCanvas();
      chart.clearPaintables();
      chart.updateBounds();
      chart.addPaintable(DebugFlags.paintableFor(STRINGS[21]), -9999);
      chart.addPaintable(DebugFlags.paintableFor(STRINGS[41]), -9999);
      // paint the stacking grid
      RuntimeFlags runtime = stackManager.getRuntimeFlags(lineName);
      hasGathers = false;
      do {  // not a loop
        if (!gatherCheckBox.isSelected())
          break;
        SparseCmpGatherManager gmanager = RefractionContext.singleton().getSparseCmpGatherManager();
        if (gmanager.size() <= 0)
          break;
        SparseGatherPaintable plotable = new SparseGatherPaintable(gmanager);
        chart.addPaintable(plotable, -9999);
        hasGathers = true;
      } while (false);
      chart.addPaintable(runtime, -9999);
      chart.getView().setDrawMode(CanvasView.DrawMode.Basemap);
      chart.fitToData();
      // draw everything
      chart.updateBounds();
      chart.redraw();
      // listen for points clicked on the grid
      chart.addEventHandler(pointSelector);   // enables detection of user clicks
      chart.addEventHandler(dragHandler);   // enables detection of user clicks
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  public void handleMessenger(Messenger.Message message, Object object1, Object object2) {
    try {
      // no messages are handled by this window
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }   // end of try-catch
  }

  /**
   * Gets a reference to the shared connection.
   *
   * @return the connection
   */
  protected DatabaseConnection getDataStore() {
    try {
      return RefractionContext.singleton().getConnection();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
    return null;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {}

  protected void chooseAndLoadFile() {
    try {
      String pathname = Tools_Chooser.getFileName();
      if (pathname.length() < 3)
        return;
      // +++ load the new pathname
      RuntimeFlags runtime = stackManager.getRuntimeFlags(lineName);
      runtime.load(pathname);
      stackManager.reloadLine(lineName);
      refreshPlot();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      if (event.getSource() == chooseFileButton) {
        chooseAndLoadFile();
        return;
      }
      if (event.getSource() == gatherCheckBox) {
        refreshPlot();
        return;
      }
      if (event.getSource() == statusButton) {
        statusButton.setForeground(Color.BLACK);   // clear status even if sequence run fails
        runSequence(false);  // apply worker; rebuild the stack
      }
      // user changed a stack view attribute
      if (event.getSource() == primaryCheckBox) {
        stackView.showPrimary(primaryCheckBox.isSelected());
        return;
      }
      if (event.getSource() == secondaryCheckBox) {
        stackView.showSecondary(secondaryCheckBox.isSelected());
        return;
      }
      // +++ one of the parameter values was changed
      if ( (event.getSource() == minVelocityField) ||
          (event.getSource() == maxVelocityField) ||
          (event.getSource() == traceCountField) ||
          (event.getSource() == minOffsetField) ||
          (event.getSource() == maxOffsetField) ||
          (event.getSource() == minDistanceField) ||
          (event.getSource() == maxDistanceField) ||
          (event.getSource() == stackWidthField) ||
          (event.getSource() == gridSpacingField) ) {
        // apply the parameters to the user's input values
        applyParameters();
        stackView.computeStack();
        stackView.refreshImage();
        stackView.repaintStack();
      }
      if (event.getSource() == optionCheckBox) {
      }
      if (event.getSource() == redrawButton) {
        refreshPlot();
      }
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }   // end of try-catch
  }

  /**
   * Updates the grid to display the nearest point to the current mouse location.
   */
  public void updateSelection() {
    final boolean primaryFlag = StackFlags.primaryFlag();
    try {
      RuntimeFlags runtime = stackManager.getRuntimeFlags(lineName);
      do {  // not a loop
        if (hasGathers) {
          final RefractionContext context = RefractionContext.singleton();
          final SparseCmpGatherManager gmanager = context.getSparseCmpGatherManager();
          gmanager.selectNearestCMP(pointSelector.surveyX, pointSelector.surveyY, traceEnsemble);
          // update the trace header fields using information from the SparseGather database manager
          context.getProject().traceTable().fillEnsembleHeaders(traceEnsemble);
          // apply the stacking parameters to each trace
          context.applyStackParameters(traceEnsemble, true, true);
          // compute the attributes
          context.computeAttributes(traceEnsemble);
          int gridx = plotHolder.toGridX(gmanager.l);
          int gridy = plotHolder.toGridY(gmanager.m);
          runtime.setGridLocation(gridx, gridy);
          runSequence(true);
          if (!primaryFlag)
            break;
        }
        final boolean changed = runtime.setGridLocation(pointSelector.gridX, pointSelector.gridY);
        if (changed)
          binEnsemble();
      } while (false);
      // display the map
      ChartCanvas chart = plotHolder.getCanvas();
      chart.invalidateImage();
      chart.repaint();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }   // end of try-catch
  }

  /**
   * Runs the sequence on the binned traces and passes the result to the stack view.
   *
   * @param interpolationMode not used by this implementation
   */
  protected void runSequence(boolean interpolationMode) {
    final boolean primaryFlag = StackFlags.primaryFlag();
    try {
      if (traceEnsemble == null) {
        resultEnsemble = null;   // force redraw of the empty stack view
      }
      if (traceEnsemble != null || primaryFlag) {
        traceEnsemble.copyToOtherEnsemble(workEnsemble);
        resultEnsemble = sequenceWorker.work(workEnsemble);
      }
      // +++ pass the binned ensemble to the stack editor
      applyParameters();
      stackView.setEnsemble(resultEnsemble);
      long time0 = System.currentTimeMillis();
      stackView.computeStack();
      long msec = System.currentTimeMillis() - time0;
      int traceCount = resultEnsemble.traceCount();
      System.out.println(STRINGS[36] + msec + STRINGS[54] + traceCount);
      stackView.refreshImage();
      stackView.repaintStack();
      statusButton.setForeground(Color.BLACK);
      statusButton.repaint();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }   // end of try-catch
  }


  /** Bins all the traces in the ensemble at the specified node location.
   * This method will call the override prepareEnsemble() before binning the trace ensemble. */
  public void binEnsemble() {
    final boolean secondaryFlag = StackFlags.secondaryFlag();
    try {
      prepareEnsemble();
      RuntimeFlags runtime = stackManager.getRuntimeFlags(lineName);
      do {  // not a loop
        if (RefractionContext.singleton().is3D()) {
          final Grid3D_Conversion grid = RefractionContext.singleton().getGrid3D();
          final int binIndex = binCountCombo.getSelectedIndex();
          grid.setWorldLocation(runtime.currentNode.x, runtime.currentNode.y);
          traceEnsemble.clearTraces(false);
          RefractionContext.singleton().ensemble_Bin3D(traceEnsemble, grid.P, grid.Q, binIndex, true);
          if (secondaryFlag)
            break;
        }
        // +++ 2D binning
        final com.BrasaLin.Math.CoordinateLookup lutb = RefractionContext.singleton().getGrid2D();
        final int binIndex = binCountCombo.getSelectedIndex();
        final int line2D = lutb.lineIndexAt(runtime.currentNode.x, runtime.currentNode.y);
        traceEnsemble.clearTraces(false);
        RefractionContext.singleton().ensemble_Bin2D(traceEnsemble, line2D, binIndex, true);
      } while (false);
      runSequence(true);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }   // end of try-catch
  }

  /** An override method for use by sub-classes of RefractionStackPanel */
  public void prepareEnsemble() {}

  public void handleGenericObjectListener(Object object1, Object object2) {
     try {
       if (object1 == stackView) {
       }
       // user changed the selected line
       if (object1 == inputSelector) {
         System.out.println(STRINGS[33]);
         lineName = inputSelector.getLineName();
         stackView.setLineName(lineName);
         stackView.setEnsemble((Ensemble) null);
         refreshPlot();
         return;
       }
       // user picked a node on the map
       if (object1 == dragHandler) {
         if (dragHandler.eventCode != 82)
           return;
         RuntimeFlags runtime = stackManager.getRuntimeFlags(lineName);
         runtime.addNode(dragHandler.surveyX, dragHandler.surveyY);
         if (runtime.currentNode == null)
           prepareEnsemble();
         stackManager.notifyLineChanged(lineName);
         ChartCanvas gridCanvas = plotHolder.getCanvas();
         gridCanvas.repaint();
         return;
       }
       if (object1 == sequenceWorker) {
         statusButton.setForeground(Color.red);
         return;
       }
       // the user clicked on the map
       if (object1 == pointSelector) {
         updateSelection();
         return;
       }
     } catch (Exception error) {
      ExceptionMonitor.add(error);
    }   // end of try-catch
  }

}   // end of class RefractionStackPanel
