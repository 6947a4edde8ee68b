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
import com.BrasaLin.Stack.ControlFlags;
import com.BrasaLin.Stack.StackMonitor;
import com.BrasaLin.Stack.StackProcessor;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Math.CoordinateTransform;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Tools.TabKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.FeatureFlags;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.PaintCanvas;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.TraceRangeWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleChooserWidget;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyboardHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Shared.ParameterBinder;
import com.BrasaLin.Windows.Shared.ValidatingWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.AgcWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsWorker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Split pane with the analysis controls on the left and the trace display on the right.
 */
public class RefractionAnalysisPanel 
  extends JSplitPane implements ActionListener, GenericObjectListener.Listener, 
    ItemListener, Messenger.Listener, StackMonitor.Listener, ApplicationFrame {

  protected ValidatingWidget tabPane = new ValidatingWidget();
  protected FeatureFlags sequenceWidget;
  protected JButton runButton;
  protected EnsembleChooserWidget ensembleView;
  protected EnsembleWorker_Sequence sequenceWorker;
  protected JCheckBox firstOptionBox, secondOptionBox;
  
  protected ParameterTree parameters = new ParameterTree();
  protected String parameterFilePath;
  protected ParameterBinder settings = new ParameterBinder();
  
  protected GridLayoutWidget gridWidget;
  
  protected javax.swing.JTextField minOffsetField, maxOffsetField, traceCountField;
  protected javax.swing.JTextField minVelocityField, maxVelocityField, binSizeField;
  protected javax.swing.JTextField minSpreadField, maxSpreadField, smoothingField;
  protected javax.swing.JCheckBox autoScaleCheck;
  protected RefractionDisplay traceDisplay;
  protected CanvasPanel gridPanelWidget;
  protected JButton previewButton, refreshButton;
  protected JComboBox<String> velocityChooser;
  protected JCheckBox overlayCheck;
  protected JButton loadButton;
  protected SequenceSelector headerSelector;
  protected TraceRangeWidget xAxis, yAxis;
  protected Ensemble traceEnsemble, workEnsemble, resultEnsemble; // input and output ensembles
  protected String dataKey; // key into data manager
  
  /**
   * data manager for plot flags
   */
  protected StackMonitor dataManager;
  /**
   * event handler for picking trace
   */
  protected PointPicker pickEventHandler = new PointPicker(1);
  protected KeyboardHandler dragEventHandler = new KeyboardHandler();
  protected boolean overlayActive = false;

  public EnsembleWorker_Sequence getSequenceWorker() {
    return sequenceWorker;
  }
  
  @Override
  public String getTitle() {
    return strings[19];
  }
  
  @Override
  public String getHelpText() {
    return strings[62];
  }
  
  @Override
  public String getCategory() {
    return strings[23];
  }
  
  @Override
  public boolean isResizable() {
    return true;
  }
  
  /**
   * Builds the control tabs (left) and the trace display (right), registers
   * with the data manager, binds the parameter fields and refreshes the grid display.
   */
  public RefractionAnalysisPanel() {
    super(HORIZONTAL_SPLIT);
    
    minOffsetField = new javax.swing.JTextField(strings[47]);
    maxOffsetField = new javax.swing.JTextField(strings[51]);
    traceCountField = new javax.swing.JTextField(strings[63]);
    minVelocityField = new javax.swing.JTextField("");
    maxVelocityField = new javax.swing.JTextField(strings[27]);
    binSizeField = new javax.swing.JTextField("");
    minSpreadField = new javax.swing.JTextField(strings[7]);
    maxSpreadField = new javax.swing.JTextField(strings[46]);
    smoothingField = new javax.swing.JTextField(strings[28]);
    autoScaleCheck = new JCheckBox(strings[31]);
    gridPanelWidget = new CanvasPanel(false);
    velocityChooser = new JComboBox<>();
    overlayCheck = new JCheckBox(strings[15]);
    
    traceEnsemble = new Ensemble();
    workEnsemble = new Ensemble();
    
    overlayActive = false;
    
    try {
      RefractionProject project = RefractionProject.getInstance();
      dataManager = RefractionProject.getInstance().getStackMonitor();
      dataManager.addListener(this);
      
      JComponent panel = createMainPanel();
      setLeftComponent(panel);
      
      
      panel = createTracePanel();
      setRightComponent(panel);
      
      parameterFilePath = project.getProjectPath() + "" + strings[20];
      
      parameters.read(parameterFilePath);
      
      settings.bind(strings[16], minOffsetField, strings[33]);
      settings.bind(strings[61], maxOffsetField, strings[14]);
      settings.bind(strings[53], traceCountField, strings[57]);
      settings.bind(strings[11], minVelocityField, "");
      settings.bind(strings[50], maxVelocityField, strings[54]);
      settings.bind(strings[59], binSizeField, "");
      settings.bind(strings[39], minSpreadField, strings[8]);
      settings.bind(strings[45], maxSpreadField, strings[37]);
      settings.bind(strings[2], smoothingField, strings[42]);
      
      settings.setParameters(parameters.ParameterTree_get(strings[34]));
      
      ensembleView.readParameters(parameters);
      
      Messenger.singleton().addListener(this);
      this.updateDisplay();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  public void saveSettings() {
    try {
      settings.storeValues();
      ensembleView.writeParameters();
      
      parameters.save(parameterFilePath);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void onStatusChanged(String s, StackMonitor.Status status) {
    
  }

  /**
   * Creates the trace display shown on the right of the split pane.
   * @return the trace display, or null on failure
   */
  protected JComponent createTracePanel() {
    try {
      traceDisplay = new RefractionDisplay(this);
      traceDisplay.setDataKey(headerSelector.getSelectedKey());
      System.out.println(strings[22] + headerSelector.getSelectedKey());
      traceDisplay.setEnsembleChooser(ensembleView);
      
      return traceDisplay;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return null;
  }
  
  protected JComponent createParameterPanel() {
    try {      
      GridLayoutWidget layoutWidget = new GridLayoutWidget(0, strings[24]);
      int i = 0;
      layoutWidget.addSimple(i++, new JLabel(strings[10]), minOffsetField);
      layoutWidget.addSimple(i++, new JLabel(strings[5]), maxOffsetField);
      layoutWidget.addSimple(i++, new JLabel(strings[56]), traceCountField);
      layoutWidget.addSimple(i++, new JLabel(strings[0]), minVelocityField);
      layoutWidget.addSimple(i++, new JLabel(strings[38]), maxVelocityField);
      layoutWidget.addSimple(i++, new JLabel(strings[52]), binSizeField);
      layoutWidget.addSimple(i++, new JLabel(strings[6]), smoothingField);
      layoutWidget.addSimple(i++, new JLabel(strings[1]), minSpreadField);
      layoutWidget.addSimple(i++, new JLabel(strings[21]), maxSpreadField);
      
      autoScaleCheck.addActionListener(this);
      minOffsetField.addActionListener(this);
      maxOffsetField.addActionListener(this);
      traceCountField.addActionListener(this);
      minVelocityField.addActionListener(this);
      maxVelocityField.addActionListener(this);
      binSizeField.addActionListener(this);
      minSpreadField.addActionListener(this);
      maxSpreadField.addActionListener(this);
      smoothingField.addActionListener(this);
      
      return layoutWidget;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return null;
  }

  /**
   * Creates the control tab: data key selector, parameter fields,
   * neighborhood chooser, grid area and action buttons.
   * @return the control panel, or null on failure
   */
  protected JComponent createControlPanel() {
    int i;
    try {
      LinearLayoutWidget controlPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      
      headerSelector = new SequenceSelector(this);
      controlPanel.addComponent(headerSelector, 0);
      dataKey = headerSelector.getSelectedKey();
      
      controlPanel.addComponent(createParameterPanel(), 0);
      
      loadButton = controlPanel.createButton(strings[41], this, 0);
      controlPanel.addComponent(overlayCheck, 0);
      overlayCheck.addActionListener(this);
      
      LinearLayoutWidget controlRanges = controlPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[3], 0);
      
      velocityChooser.addItem(strings[13]);

      // neighborhood sizes 3, 5 and 7
      if (RefractionProject.getInstance().is3D()) {
        for (i = 1; i <= 3; i++) {
          int j = 2 * i + 1;
          String s = String.format(strings[36], j, j);
          
          velocityChooser.addItem(s);
        }
      } else {
        for (i = 1; i <= 3; i++) {
          String s = String.format(strings[49], 2 * i + 1);
          velocityChooser.addItem(s);
        }
      }
      velocityChooser.setSelectedIndex(0);
      controlRanges.addComponent(velocityChooser, 10);

      JLabel label = new JLabel(strings[9]);
      
      controlPanel.addComponent(label, 0);
      gridPanelWidget.setAxesVisible(false, false);
      gridPanelWidget.setToolBarVisible(false);
      controlPanel.addComponent(gridPanelWidget, 10);
      
      pickEventHandler.addListener(this);
      dragEventHandler.addListener(this);
      
      LinearLayoutWidget linear = controlPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
      previewButton = linear.createButton(strings[4], this, 0);
      refreshButton = linear.createButton(strings[55], this, 0);
      linear.addStretch(10);
      
      Tools_FontChanger.changeSizeOfFont(controlPanel, -2, null, true);
      
      return controlPanel;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return null;
  }
  
  /**
   * Create LinearLayoutWidget for panel tab option
   * @return JComponent for panel with one tab
   */
  protected JComponent createOptionPanel() {
    LinearLayoutWidget panel;
    
    try {
      panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      
      
      firstOptionBox = new JCheckBox(strings[18]);
      secondOptionBox = new JCheckBox(strings[30]);
      
      firstOptionBox.setSelected(true);
      secondOptionBox.setSelected(false);
      
      firstOptionBox.addActionListener(this);
      secondOptionBox.addActionListener(this);
      
      panel.addComponent(firstOptionBox, 0);
      panel.addComponent(secondOptionBox, 0);
      panel.createGapLabel(20);
      
      ensembleView = new EnsembleChooserWidget(strings[32]);
      panel.addComponent(ensembleView, 0);
      panel.addStretch(10);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      panel = null;
    }
    return panel;
  }
  
  /**
   * Creates the tabbed control pane (controls, sequence work flow, ensemble options).
   * @return the tab pane, or null on failure
   */
  protected JComponent createMainPanel() {
    JComponent widget;
    LinearLayoutWidget panel2;
    String sequenceName; 
    
    try {
      RefractionProject project = RefractionProject.getInstance();
      sequenceName = project.getProjectPath() + "" + strings[43] + strings[44];
      
      panel2 = LinearLayoutWidget.vert(3, null);
      runButton = panel2.createButton(strings[12], this, 0);
      sequenceWidget = new FeatureFlags(strings[29], EnsembleWorker_Sequence.SequenceType.Interactive); 
      sequenceWidget.setParameterFile(sequenceName);
      panel2.addComponent(sequenceWidget, 10);

      sequenceWorker = sequenceWidget.getSequenceWorker();
      sequenceWorker.addListener(this);
      
      if (sequenceWorker.size() < 1) {
        sequenceWorker.add(new AgcWorker());
        sequenceWorker.add(new RmsWorker());
      }

      tabPane.addTab(TabKind.Basemap, createControlPanel(), strings[60]);
      tabPane.addTab(TabKind.Sequence, panel2, strings[40]);
      tabPane.addTab(TabKind.Wiggle, createOptionPanel(), strings[58]);
      tabPane.setPreferredSize(new Dimension(300, 500));
      
      Tools_FontChanger.changeSizeOfFont(runButton, 2);
      
      widget = tabPane;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      widget = null;
    }
    return widget;
  }
  
  /**
   * Reads the parameter fields into the stack processor and the trace display,
   * then saves the settings.
   */
  protected void applyParameters() {
    double value, velocity, velocity2;
    double trough, crest;
    double binSize;
    int iterations;
    double p;
    StackProcessor stackProcessor;
    
    try {
      stackProcessor = traceDisplay.getStackProcessor();
      
      stackProcessor.autoScale = autoScaleCheck.isSelected();
      
      trough = Tools_Widget.extractDouble(minSpreadField, 0.0f, 0.0f, 25000);
      crest = Tools_Widget.extractDouble(maxSpreadField, 0.0f, trough + 100, 30000);
      stackProcessor.setSpreadRange(trough, crest);
      traceDisplay.setSpreadRange(trough, crest);

      value = Tools_Widget.extractDouble(minOffsetField, 1000.0f, 10.0f, 25000);
      p = Tools_Widget.extractDouble(maxOffsetField, 7000.0f, value + 100, 30000);
      iterations = Tools_Widget.extractInteger(traceCountField, 50, 20, 200);
      stackProcessor.setOffsetRange(value, p);
      stackProcessor.setTraceCount(iterations);

      velocity = Tools_Widget.extractDouble(minVelocityField, 100.0f, 0.0f, 3000);
      velocity2 = Tools_Widget.extractDouble(maxVelocityField, 2000.0f, velocity + 100, 100000);
      binSize = Tools_Widget.extractDouble(binSizeField, 8.0, 1.0, 32.0);
      stackProcessor.setVelocityRange(velocity, velocity2);
      stackProcessor.setBinSize(binSize);
      
      value = Tools_Widget.extractDouble(smoothingField, 25, 5, 200);
      stackProcessor.setSmoothing(value);
      
      saveSettings();
      
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  protected void updateDisplay() {
    try {
      RefractionProject.getInstance();
      
      PaintCanvas renderer = gridPanelWidget.getCanvas();
      renderer.clearPaintables();
      renderer.resetView();
      
      renderer.addPaintable(MarkerFactory.createMarker(strings[48]), -9999);
      renderer.addPaintable(MarkerFactory.createMarker(strings[25]), -9999);

      ControlFlags flags = dataManager.getFlags(dataKey);
      
      // optionally overlay the sparse CMP gather locations
      this.overlayActive = false;
      if (overlayCheck.isSelected()) {
        SparseCmpGatherManager gatherManager = RefractionProject.getInstance().getSparseCmpGatherManager();
        if (gatherManager.size() > 0) {
          GatherPaintable paintable = new GatherPaintable(gatherManager);
          renderer.addPaintable(paintable, -9999);
          this.overlayActive = true;
        }
      }
      
      renderer.addPaintable(flags, -9999);
      
      renderer.getLayerSettings().setLayerType(RenderMode.LayerType.Basemap);
      
      renderer.computeBounds();
      renderer.resetView();
      renderer.zoomToFit();
      
      renderer.addEventHandler(pickEventHandler);
      renderer.addEventHandler(dragEventHandler);
      
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  
  @Override
  public void handleMessenger(Messenger.Message message, Object sender, Object obj) {
  }

  protected DatabaseConnection getDataSource() {
    try {
      return RefractionProject.getInstance().getDatabaseConnection();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return null;
  }

  
  @Override
  public void itemStateChanged(ItemEvent e) {
    
  }
  
  /**
   * Asks for a file name, loads it into the current flags and refreshes the grid display.
   */
  protected void loadFileFromChooser() {
    try {
      String filename = Tools_Chooser.getFileName();
      
      if (filename.length() < 3) return;
          
      ControlFlags plotFlags = dataManager.getFlags(dataKey);
      plotFlags.loadFile(filename);
      dataManager.fireFileLoaded(dataKey);
      
      this.updateDisplay();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  /**
   * Handle actions of clicking different kinds of buttons
   * <ul><li>Trace edit field changes => applyParameters()</li>
   * <li>refresh button => updateDisplay()</li></ul>
   * @param e event to process
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getSource() == loadButton) {
        loadFileFromChooser();
        return;
      }
      if (e.getSource() == overlayCheck) {
        this.updateDisplay();
        return;
      }

      if (e.getSource() == runButton) {
        runButton.setForeground(Color.BLACK);
        this.runSequence(false);
      }

      if (e.getSource() == firstOptionBox) {
         traceDisplay.setFirstOptionEnabled(firstOptionBox.isSelected());
         return;
      }
      if (e.getSource() == secondOptionBox) {
        traceDisplay.setSecondOptionEnabled(secondOptionBox.isSelected());
        return;
      }
      if (e.getSource() == minOffsetField || e.getSource() == maxOffsetField
              || e.getSource() == traceCountField
              || e.getSource() == minVelocityField || e.getSource() == maxVelocityField
              || e.getSource() == minSpreadField || e.getSource() == maxSpreadField
              || e.getSource() == binSizeField || e.getSource() == smoothingField) {
        applyParameters();
        traceDisplay.updateTraces();
        traceDisplay.updateLayout();
        traceDisplay.repaintPanels();
        return;
      }
      if (e.getSource() == refreshButton) {
        updateDisplay();
        return;
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Updates the trace selection from the picked grid point: with the gather
   * overlay the nearest sparse CMP gather is loaded, otherwise the ensemble is
   * rebinned when the selection changed. The grid display is then repainted.
   */
  public void refreshTraceSelection() {
    boolean changed;
    try {
      ControlFlags vesperFlags = dataManager.getFlags(dataKey);
      
      if (overlayActive) {
        RefractionProject project = RefractionProject.getInstance();
        SparseCmpGatherManager gatherManager = project.getSparseCmpGatherManager();
        
        gatherManager.selectNearestCMP(pickEventHandler.worldX, pickEventHandler.worldY, traceEnsemble);
        project.getTraceDatabase().traceTable().fillEnsembleHeaders(traceEnsemble);
        project.loadTraces(traceEnsemble, true, true);
        project.prepareEnsemble(traceEnsemble);
        
        int j = gridPanelWidget.toScreenX(gatherManager.selectedX);
        int k = gridPanelWidget.toScreenY(gatherManager.selectedY);
        
        vesperFlags.selectPoint(j, k);
        
        this.runSequence(true);
      } else {
        changed = vesperFlags.selectPoint(pickEventHandler.screenX, pickEventHandler.screenY);
        if (changed) {
          rebinEnsemble();
        }
      }
      
      PaintCanvas renderer = gridPanelWidget.getCanvas();
      renderer.refreshImage();
      renderer.repaint();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  /**
   * Runs the sequence worker on a copy of the trace ensemble, applies the
   * parameters and shows the result in the trace display.
   * @param ignoreEmpty not used
   */
  protected void runSequence(boolean ignoreEmpty) {
    try {
      if (traceEnsemble == null) {
        resultEnsemble = null;
      } else {
        traceEnsemble.copyToOtherEnsemble(workEnsemble);
      
        resultEnsemble = sequenceWorker.work(workEnsemble);
      }
      applyParameters();
      //display wiggle trace
      traceDisplay.setEnsemble(resultEnsemble);
      long start = System.currentTimeMillis();
      traceDisplay.updateTraces();
      long stop = System.currentTimeMillis() - start;
      System.out.println(strings[35] + stop + strings[26] + resultEnsemble.traceCount());
      traceDisplay.updateLayout();
      traceDisplay.repaintPanels();
      
      runButton.setForeground(Color.BLACK);
      runButton.repaint();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  /**
   * Bins the traces at the selected grid location and runs the sequence
   */
  public void rebinEnsemble() {
    boolean isFatMap;
    int i;
    
    try {
      prepareData();
      ControlFlags vesperFlags = dataManager.getFlags(dataKey);
      
      isFatMap = RefractionProject.getInstance().is3D();
      
      if (isFatMap) {
        Grid3D_Conversion projection = RefractionProject.getInstance().getGrid3DConversion();
        
        i = velocityChooser.getSelectedIndex();
        projection.setWorldLocation(vesperFlags.location.x, vesperFlags.location.y);
        traceEnsemble.clearTraces(false);
        RefractionProject.getInstance().ensemble_Bin3D(traceEnsemble, projection.inlineIndex, projection.crosslineIndex, i, true);
      } else {
        CoordinateTransform projection = RefractionProject.getInstance().getCoordinateTransform();
        i = velocityChooser.getSelectedIndex();
        int j = projection.toIndex(vesperFlags.location.x, vesperFlags.location.y);
        traceEnsemble.clearTraces(false);
        RefractionProject.getInstance().ensemble_Bin2D(traceEnsemble, j, i, true);
      }
      
      
      this.runSequence(true);
            
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    
    
  }

  /**
   * Prepare data before interpolation
   */
  public void prepareData() {
    
  }

  @Override
  public void handleGenericObjectListener(Object source, Object obj) {
    try {
      if (source == headerSelector) {
        System.out.println(strings[17]);
        dataKey = headerSelector.getSelectedKey();
        traceDisplay.setDataKey(dataKey);
        traceDisplay.setEnsemble((Ensemble)null);
        updateDisplay();
      }  else if (source == dragEventHandler) {
        if (dragEventHandler.keyCode != KeyEvent.VK_R) return;
        
        ControlFlags vesperFlags = dataManager.getFlags(dataKey);
        
        vesperFlags.markPoint(dragEventHandler.mouseX, dragEventHandler.mouseY);
        if (vesperFlags.location == null) this.prepareData();
        dataManager.fireFlagsChanged(dataKey);
        
        this.gridPanelWidget.getCanvas().repaint();
      } else if (source == sequenceWorker) {
        runButton.setForeground(Color.RED);
      } else if (source == pickEventHandler) {
        this.refreshTraceSelection();
      }
      
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  

  private static final String[] strings;

  // decodes the string table: each segment is xor-ed with a key and a rotating mask
  static {
    String[] decoded = new String[64];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char segmentLength = '\f';
    int position = -1;
    nextSegment:
    while (true) {
      int key = 117;
      position++;
      String segment = encoded.substring(position, position + segmentLength);
      int pass = -1;
      while (true) {
        char[] chars = segment.toCharArray();
        for (int index = 0; index < chars.length; index++) {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 46;
              break;
            case 1:
              mask = 73;
              break;
            case 2:
              mask = 15;
              break;
            case 3:
              mask = 57;
              break;
            case 4:
              mask = 12;
              break;
            case 5:
              mask = 68;
              break;
            default:
              mask = 12;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        decoded[count++] = value;
        if (pass == 0) {
          if ((position += segmentLength) < encodedLength) {
            segmentLength = encoded.charAt(position);
          } else {
            strings = decoded;
            break nextSegment;
          }
        } else {
          if ((position += segmentLength) < encodedLength) {
            segmentLength = encoded.charAt(position);
            continue nextSegment;
          }
          encoded = "";
          encodedLength = "".length();
          segmentLength = '\u000e';
          position = -1;
        }
        key = 36;
        position++;
        segment = encoded.substring(position, position + segmentLength);
        pass = 0;
      }
    }
  }
    
}
