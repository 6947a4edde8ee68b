package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.BinLocator;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.GLI.ModelLayer;
import com.BrasaLin.Refraction.GLI.ModelManager;
import com.BrasaLin.Refraction.GLI.ModelSaveRequest;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceResources;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceAnnotation;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceDisplayWidget;
import com.BrasaLin.Windows.Java2D.Paintables.ClearLayer;
import com.BrasaLin.Windows.Java2D.Paintables.GatherOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotLayer;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BinSelectionHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.StaticShiftWidget;
import com.BrasaLin.Windows.Shared.LabeledPanelStack;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class GLIModelDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener
{
  private static final String[] STRINGS;
  public boolean accepted;
  protected PlotPanel plotPanel;
  protected RadioButtonGroupWidget mainPanel;
  protected ComboStringListWrapper stringList;
  protected JLabel titleLabel;
  protected JLabel statusLabel;
  protected JLabel minLabel;
  protected JLabel maxLabel;
  protected JLabel stepLabel;
  protected JLabel velocityLabel;
  protected JLabel depthLabel;
  protected JTextField angleField;
  protected JTextField xField;
  protected JTextField yField;
  protected JTextField nameField;
  protected JTextField frequencyField;
  protected JButton saveButton;
  protected JButton cancelButton;
  protected JButton refreshButton;
  protected JCheckBox gatherCheckBox;
  protected JComboBox<String> binSizeComboBox;
  protected ClickEventHandler angleWidget;
  protected StaticShiftWidget pickTool;
  protected BinSelectionHandler locator;
  protected EventHandler keyHandler;
  protected PlotLayer sourceCoordWidget;
  protected PlotLayer shotCoordWidget;
  protected PlotLayer receiverCoordWidget;
  protected SliderWidget velocitySlider;
  protected TraceDisplayWidget traceView;
  protected EnsembleOptionsWidget ensemblePanel;
  protected SequenceResources sequenceWidget;
  protected EnsembleWorker_Sequence sequenceWorker;
  protected PlotPanel sectionPanel;
  protected PlotPanel modelPanel;
  protected Paintable shotLayer;
  protected Paintable receiverLayer;
  protected double selectedX;
  protected double selectedY;
  protected double selectedElevation;
  protected Ensemble displayEnsemble;
  protected Ensemble workingEnsemble;
  protected Ensemble resultEnsemble;
  protected ModelLayer currentModel;
  protected ModelLayer previousModel;
  protected boolean smoothed;
  protected boolean loaded;

  public GLIModelDialog()
  {
    this.accepted = false;
    this.stringList = new ComboStringListWrapper();
    this.titleLabel = new JLabel(STRINGS[52]);
    this.statusLabel = new JLabel("");
    this.minLabel = new JLabel("", 4);
    this.maxLabel = new JLabel("", 4);
    this.stepLabel = new JLabel("", 4);
    this.velocityLabel = new JLabel("", 4);
    this.depthLabel = new JLabel("", 4);
    this.angleField = new JTextField("");
    this.xField = new JTextField(STRINGS[56]);
    this.yField = new JTextField(STRINGS[42]);
    this.nameField = new JTextField("");
    this.frequencyField = new JTextField(STRINGS[5]);
    this.binSizeComboBox = new JComboBox<>();
    this.angleWidget = new ClickEventHandler();
    this.pickTool = new StaticShiftWidget();
    this.sectionPanel = new PlotPanel(false);
    this.modelPanel = new PlotPanel(false);
    this.shotLayer = null;
    this.receiverLayer = null;
    this.displayEnsemble = new Ensemble();
    this.workingEnsemble = new Ensemble();
    this.resultEnsemble = new Ensemble();
    this.currentModel = new ModelLayer();
    this.previousModel = null;
    this.loaded = false;

    try {
      getContentPane().setLayout(new BorderLayout());
      this.currentModel.editable = false;

      JSplitPane horizontalSplitter = new JSplitPane(1);
      horizontalSplitter.setLeftComponent(createLeftPanel());
      horizontalSplitter.setRightComponent(createContentPanel());

      loadLayers();
      redrawMap();

      getContentPane().add(horizontalSplitter, STRINGS[30]);
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(1);
      setSize(950, 750);
      setTitle(STRINGS[27]);
      setLocationRelativeTo(null);
    }
    catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  protected void refreshStringList() {
    try {
      ArrayList<String> stringArray = RefractionContext.getInstance().getModelNames();
      this.stringList.setStringArray(stringArray);
    }
    catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  public void showDialog() {
    try {
      this.accepted = false;
      refreshViews();

      setVisible(true);
      requestFocus();
    }
    catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  protected JComponent createLeftPanel() {
    try {
      this.sequenceWidget = new SequenceResources(STRINGS[1], EnsembleWorker_Sequence.SequenceType.Interactive);
      this.sequenceWorker = this.sequenceWidget.getWorker();
      this.sequenceWorker.addListener(this);

      LinearLayoutWidget wiggleLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      this.ensemblePanel = new EnsembleOptionsWidget(null);
      this.ensemblePanel.setFillAndStrokeEnabled(false, true);
      this.ensemblePanel.setLinkedWidth(true);
      this.ensemblePanel.enableCustomSize();
      wiggleLayout.addComponent(this.ensemblePanel, 0);
      wiggleLayout.addStretch(10);

      Tools_FontChanger.changeSizeOfFont(wiggleLayout, -2, null, true);

      LabeledPanelStack mainStack = new LabeledPanelStack();

      mainStack.addPanel(ButtonIcon.Basemap, createControlPanel(), STRINGS[36]);
      mainStack.addPanel(ButtonIcon.Sequence, this.sequenceWidget, STRINGS[9]);
      mainStack.addPanel(ButtonIcon.Wiggle, wiggleLayout, STRINGS[6]);

      return mainStack;
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return null;
    }  }

  protected JComponent createContentPanel() {
    try {
      JSplitPane horizontalSplitter = new JSplitPane(1);

      horizontalSplitter.setLeftComponent(createVelocityPanel());
      horizontalSplitter.setRightComponent(createLayerPanel());

      return horizontalSplitter;
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return null;
    }  }

  protected JComponent createVelocityPanel() {
    try {
      LinearLayoutWidget mainLayout = LinearLayoutWidget.vert(0, null);

      LinearLayoutWidget horizontal = mainLayout.createHorizontal(0, null, 0);

      this.sourceCoordWidget = new PlotLayer(STRINGS[22], STRINGS[50]);
      this.sourceCoordWidget.getNotifier().addListener(this);
      horizontal.addComponent(this.sourceCoordWidget, 2);

      this.velocitySlider = new SliderWidget(this, STRINGS[15], STRINGS[54], 0, 3000.0D, 1000.0D, 22000.0D);
      horizontal.addComponent(this.velocitySlider, 3);

      this.traceView = new TraceDisplayWidget(1);
      this.traceView.setPadding(0, 0);
      this.traceView.headerIndex = 0;
      this.traceView.setAnnotation(TraceAnnotation.TraceHeader);
      this.traceView.setAxisLabels(STRINGS[53], STRINGS[23]);
      this.traceView.setOptionsWidget(this.ensemblePanel);

      mainLayout.addComponent(this.statusLabel, 0);
      mainLayout.addComponent(this.traceView, 10);
      this.traceView.setupDisplay();

      this.traceView.setTool(0, this.pickTool);
      this.pickTool.addListener(this);

      return mainLayout;
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return null;
    }  }

  protected JComponent createLayerPanel() {
    try {
      LinearLayoutWidget mainLayout = LinearLayoutWidget.vert(0, null);

      LinearLayoutWidget horizontal = mainLayout.createHorizontal(0, null, 0);

      this.shotCoordWidget = new PlotLayer(STRINGS[34], STRINGS[16]);
      this.shotCoordWidget.getNotifier().addListener(this);
      horizontal.addComponent(this.shotCoordWidget, 2);

      this.receiverCoordWidget = new PlotLayer(STRINGS[4], STRINGS[16]);
      this.receiverCoordWidget.getNotifier().addListener(this);
      horizontal.addComponent(this.receiverCoordWidget, 2);

      this.modelPanel.setToolbarVisible(false);
      mainLayout.addComponent(this.modelPanel, 10);

      return mainLayout;
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return null;
    }  }

  protected JComponent createControlPanel() {
    int flow = ControlFlags.primary();

    try {
      LinearLayoutWidget leftPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      this.gatherCheckBox = new JCheckBox(STRINGS[43]);
      gatherSetup: {
        if (RefractionContext.getInstance().is3D()) {
          LinearLayoutWidget lv = leftPanel.createVertical(3, STRINGS[58], 0);
          lv.addComponent(this.gatherCheckBox, 0);
          lv.createLabel(STRINGS[57], 0, 0);
          SparseCmpGatherManager gatherManager = RefractionContext.getInstance().getGatherManager();
          this.gatherCheckBox.setSelected(gatherManager.valid());
          this.gatherCheckBox.setEnabled(gatherManager.valid());
          this.gatherCheckBox.addActionListener(this);
          if (flow != 0) break gatherSetup;
        }
        this.gatherCheckBox.setSelected(false);
        this.gatherCheckBox.setEnabled(false);
      }

      this.saveButton = new JButton(STRINGS[11]);
      this.saveButton.addActionListener(this);

      this.frequencyField.addActionListener(this);
      this.nameField.addActionListener(this);

      GridLayoutWidget labelLayout = leftPanel.createGridLayoutWidget(0, STRINGS[14], 0);

      labelLayout.addSimple(0, new JLabel(STRINGS[17]), this.nameField);
      labelLayout.addSimple(1, new JLabel(STRINGS[40]), this.frequencyField);
      labelLayout.addSimple(2, new JLabel(" "), this.saveButton);

      LinearLayoutWidget binLayout = leftPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[13], 0);

      this.binSizeComboBox.addItem(STRINGS[45]);

      // The flow flag decides whether the full bin list and the section panel are set up.
      binSetup: {
        binItems: {
          if (RefractionContext.getInstance().is3D()) {
            for (int i = 1; i < 11; i++) {
              int number = (2 * i + 1);
              String gridString = String.format(STRINGS[2], new Object[] { Integer.valueOf(number), Integer.valueOf(number) });
              this.binSizeComboBox.addItem(gridString);
              if (flow == 0) break binSetup;
            }
            if (flow != 0) break binItems;
          }
          for (int k = 1; k < 11; k++) {
            int number = (2 * k + 1);
            String binString = String.format(STRINGS[35], new Object[] { Integer.valueOf(number) });
            this.binSizeComboBox.addItem(binString);
            if (flow == 0) break binSetup;
          }
        }
        this.binSizeComboBox.setSelectedIndex(1);
        binLayout.addComponent(this.binSizeComboBox, 10);

        leftPanel.createLabel(STRINGS[3], 2, 0);
        leftPanel.createLabel(STRINGS[51], 2, 0);

        this.sectionPanel.setScrollBars(false, false);
        this.sectionPanel.setToolbarVisible(true);
        leftPanel.addComponent(this.sectionPanel, 10);
      }

      LinearLayoutWidget buttonLayout = leftPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

      this.refreshButton = buttonLayout.createButton(STRINGS[7], this, 0);
      buttonLayout.addStretch(10);

      this.locator = new BinSelectionHandler(1);
      this.locator.addListener(this);

      this.keyHandler = new EventHandler();
      this.keyHandler.addListener(this);

      return leftPanel;
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return null;
    }  }

  protected Paintable createLayer(String tableName, String xColumn, String yColumn) {
    try {
      Paintable paintable = new Paintable();

      String idColumn = tableName + STRINGS[49];
      String query = String.format(STRINGS[38], new Object[] { xColumn, yColumn, idColumn, tableName });
      Table_Abstract table = getDatabase().queryTable(tableName, query, Pecos.database);

      paintable.setTable(table);
      paintable.fillSymbols = false;
      paintable.symbolColor = Color.BLACK;
      paintable.symbol = Java2D_PointSymbol.Plus;
      paintable.drawLines = false;
      paintable.drawSymbols = true;
      paintable.symbolSize = 3;
      paintable.setXColumn(xColumn);
      paintable.setYColumn(yColumn);

      return paintable;
    }
    catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return null;
    }  }

  protected Database getDatabase() {
    try {
      return RefractionContext.getInstance().getDatabase();
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return null;
    }  }

  protected boolean validateName() {
    try {
      String name = this.nameField.getText();

      if (name == null) {
        JOptionPane.showMessageDialog(null, STRINGS[47], STRINGS[48], 0);
        return false;
      }

      name = Tools_Strings.removeCrap(name, true);
      this.nameField.setText(name);

      if (name.length() < 2) {
        JOptionPane.showMessageDialog(null, STRINGS[46], STRINGS[21], 0);
        return false;
      }

      String path = "";

      if (Tools_FileSystem.exists_path(path)) {
        JOptionPane.showMessageDialog(null, STRINGS[26], STRINGS[21], 0);
        return false;
      }

      if (name.equalsIgnoreCase(STRINGS[32])) {
        JOptionPane.showMessageDialog(null, STRINGS[25], STRINGS[21], 0);
        return false;
      }

      return true;
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return false;
    }  }

  protected void saveModel() {
    try {
      if (!validateName()) return;
      String name = this.nameField.getText();

      ModelSaveRequest request = new ModelSaveRequest();
      request.setName(name);

      RefractionContext.getInstance().addModel(request);

      dispose();
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  protected boolean hasRequiredColumns(Table_Abstract table) {
    try {
      if (!table.column_exists(STRINGS[44])) return false;
      if (!table.column_exists(STRINGS[24])) return false;
      return true;
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return false;
    }  }

  protected boolean hasValidTables() {
    try {
      RefractionContext controller = RefractionContext.getInstance();
      Table_Abstract shotTable = controller.shotTable();
      Table_Abstract receiverTable = controller.receiverTable();

      if (!hasRequiredColumns(shotTable)) return false;
      if (!hasRequiredColumns(receiverTable)) return false;
      return true;
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return false;
    }  }

  protected void refreshViews() {
    try {
      redrawMap();
      updateTraceView();
      redrawSection(false, false);
    }
    catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  public void redrawMap() {
    try {
      PlotCanvas canvas = this.sectionPanel.getCanvas();

      try {
        canvas.clearPaintables();
        canvas.updateExtents();

        if (this.shotLayer != null) canvas.addPaintable(this.shotLayer, -9999);

      } catch (Exception k) {
        throw k;
      }

      try {
        if (this.receiverLayer != null) canvas.addPaintable(this.receiverLayer, -9999);

      } catch (Exception k) {
        throw k;
      }

      try {
        if (this.gatherCheckBox != null && this.gatherCheckBox.isSelected()) {
          SparseCmpGatherManager gatherManager = RefractionContext.getInstance().getGatherManager();

          if (gatherManager.size() > 0) {
            GatherOverlay overlay = new GatherOverlay(gatherManager);

            canvas.addPaintable(overlay, -9999);
          }
        }
      } catch (Exception k) {
        throw k;
      }

      ModelManager modelManager = RefractionContext.getInstance().getModelManager();
      canvas.addPaintable(modelManager, -9999);

      canvas.getAxes().setDirection(BlendSettings.AxisDirection.Basemap);
      canvas.redraw();
      canvas.updateExtents();
      canvas.fitToExtents();

      canvas.addUserEventHandler(this.locator);
      canvas.addUserEventHandler(this.keyHandler);
    }
    catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  public void redrawSection(boolean recomputeOnly, boolean forceRefresh) {
    try {
      ModelManager modelManager = RefractionContext.getInstance().getModelManager();

      PlotCanvas canvas = this.modelPanel.getCanvas();

      this.modelPanel.setXLabel(STRINGS[19]);
      this.modelPanel.setYLabel(STRINGS[37]);

      ClearLayer clear = new ClearLayer();

      try {
        clear.clearBackground = true;
        clear.clearOverlay = true;

        canvas.clearPaintables();
        canvas.addPaintable(clear, 2000);

        if (forceRefresh || this.previousModel != modelManager.getActiveModel()) {
          this.previousModel = modelManager.getActiveModel();

          try {
            if (this.previousModel != null) {
              this.previousModel.setSmoothed(this.smoothed);
              if (this.previousModel.isValid()) this.previousModel.color = Color.RED;

            }
          } catch (Exception k) {
            throw k;
          }
        }
      } catch (Exception k) {
        throw k;
      }

      try {
        if (this.previousModel != null) canvas.addPaintable(this.previousModel, 2001);

      } catch (Exception k) {
        throw k;
      }

      try {
        if (recomputeOnly) {
          this.pickTool.applyTo(this.currentModel, true);
          this.currentModel.setSmoothed(this.smoothed);
          if (this.currentModel.isValid()) canvas.addPaintable(this.currentModel, 2000);
        }
      } catch (Exception k) {
        throw k;
      }

      canvas.getAxes().setDirection(BlendSettings.AxisDirection.Inverted);
      canvas.redraw();

    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  public void updateSelection() {
    int flow = ControlFlags.primary();

    try {
      selection: {
        gather: {
          binned2D: {
            this.selectedX = this.locator.worldX;
            this.selectedY = this.locator.worldY;

            if (this.gatherCheckBox.isSelected()) break gather;
            if (!RefractionContext.getInstance().is3D()) break binned2D;

            Grid3D_Conversion converter = RefractionContext.getInstance().getGridConversion();
            converter.setWorldLocation(this.locator.worldX, this.locator.worldY);

            int binRadius = this.binSizeComboBox.getSelectedIndex();

            this.displayEnsemble.clearTraces(false);
            RefractionContext.getInstance().ensemble_Bin3D(this.displayEnsemble, converter.inline, converter.crossline, binRadius, true);

            if (flow != 0) break selection;
          }

          BinLocator binLocator = RefractionContext.getInstance().getBinLocator();
          int selectedBin = binLocator.findBin(this.locator.worldX, this.locator.worldY);

          int binRadius = this.binSizeComboBox.getSelectedIndex();

          this.selectedX = binLocator.binX(selectedBin);
          this.selectedY = binLocator.binY(selectedBin);

          this.displayEnsemble.clearTraces(false);
          RefractionContext.getInstance().ensemble_Bin2D(this.displayEnsemble, selectedBin, binRadius, true);

          if (flow != 0) break selection;
        }

        SparseCmpGatherManager gatherManager = RefractionContext.getInstance().getGatherManager();
        gatherManager.selectNearestCMP(this.locator.worldX, this.locator.worldY, this.displayEnsemble);

        this.selectedX = gatherManager.cmpX;
        this.selectedY = gatherManager.cmpY;

        RefractionContext.getInstance().prepareGather(this.displayEnsemble, true, true);
        RefractionContext.getInstance().updateGather(this.displayEnsemble);
      }

      ModelManager modelManager = RefractionContext.getInstance().getModelManager();

      double maximumOffset = 300.0D;
      if (RefractionContext.getInstance().units_feet()) maximumOffset = 1000.0D;

      this.selectedElevation = estimateVelocity(this.selectedX, this.selectedY);

      modelManager.setLocation(this.selectedX, this.selectedY, this.selectedElevation, maximumOffset);

      try {
        if (modelManager.getActiveModel() != null) {
          modelManager.getActiveModel().useVelocity = this.velocitySlider.isCheckSelected();
          modelManager.getActiveModel().velocity = this.velocitySlider.getDoubleValue();
        }
      } catch (Exception k) {
        throw k;
      }

      processEnsemble(true);

      PlotCanvas canvas = this.sectionPanel.getCanvas();
      canvas.refreshImage();
      canvas.repaint();
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }
  }

  protected double estimateVelocity(double x, double y) {
    int flow = ControlFlags.primary();

    try {
      double summed = 0.0D;
      double weights = 1.0E-50D;

      Table_Abstract sources = RefractionContext.getInstance().shotTable();
      Table_Abstract receivers = RefractionContext.getInstance().receiverTable();

      int sourceXIndex = sources.column_indexOfColumn(STRINGS[33]);
      int sourceYIndex = sources.column_indexOfColumn(STRINGS[55]);
      int sourceVelocityIndex = sources.column_indexOfColumn(STRINGS[28]);

      int receiverXIndex = receivers.column_indexOfColumn(STRINGS[12]);
      int receiverYIndex = receivers.column_indexOfColumn(STRINGS[8]);
      int receiverVelocityIndex = receivers.column_indexOfColumn(STRINGS[28]);

      int sourceActiveIndex = sources.column_indexOfColumn(STRINGS[31]);
      int receiverActiveIndex = receivers.column_indexOfColumn(STRINGS[39]);

      // With the flow flag cleared the source loop stops at once and the receiver loop starts at that flag.
      int receiverStart;
      int i = 0;
      while (true) {
        if (i < sources.row_count()) {
          boolean active = sources.getBool(i, sourceActiveIndex);
          receiverStart = active ? 1 : 0;
          if (flow == 0)
            break;
          if (!active) {
            double sourceX = sources.getDouble(i, sourceXIndex);
            double sourceY = sources.getDouble(i, sourceYIndex);
            double sourceVelocity = sources.getDouble(i, sourceVelocityIndex);

            double dx = x - sourceX;
            double dy = y - sourceY;

            double r2 = dx * dx + dy * dy;
            double w = 1.0D / (1.0D + r2 * r2);

            summed += w * sourceVelocity;
            weights += w;
          }
          i++;
          if (flow != 0)
            continue;
        }
        receiverStart = 0;
        break;
      }
      for (int j = receiverStart; j < receivers.row_count(); j++) {
        boolean active = receivers.getBool(j, receiverActiveIndex);
        if (!active) {
          double receiverX = receivers.getDouble(j, receiverXIndex);
          double receiverY = receivers.getDouble(j, receiverYIndex);
          double receiverVelocity = receivers.getDouble(j, receiverVelocityIndex);

          double dx = x - receiverX;
          double dy = y - receiverY;

          double r2 = dx * dx + dy * dy;
          double w = 1.0D / (1.0D + r2 * r2);

          summed += w * receiverVelocity;
          weights += w;
        }

        if (flow == 0)
          break;
      }
      double result = summed / weights;
      return result;
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
      return 0.0D;
    }  }

  protected void processEnsemble(boolean recomputeSequence) {
    int flow = ControlFlags.primary();

    try {
      work: {
        try {
          if (this.displayEnsemble == null) {
            this.resultEnsemble = null;
            if (flow != 0)
              break work;
          }

          this.displayEnsemble.copyToOtherEnsemble(this.workingEnsemble);
          this.resultEnsemble = this.sequenceWorker.work(this.workingEnsemble);
        } catch (Exception k) {
          throw k;
        }
      }

      try {
        applyStaticShift();

        if (recomputeSequence) {
          updateTraceView();

          if (flow != 0)
            return;
        }
      } catch (Exception k) {
        throw k;
      }

      this.traceView.refreshDisplay();

    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  protected void applyStaticShift() {
    int flow = ControlFlags.secondary();
    try {
      if (this.resultEnsemble == null) return;

      if (!this.resultEnsemble.dictionary().containsEntry(STRINGS[0], STRINGS[10])) return;

      int modelIndex = this.resultEnsemble.dictionary().getEntryIndex(STRINGS[0], STRINGS[10]);
      if (this.velocitySlider.isCheckSelected()) {
        double modelVelocity = this.velocitySlider.getDoubleValue();

        for (int i = 0; i < this.resultEnsemble.traceCount(); i++) {
          FloatArrayWrapper samples = this.resultEnsemble.trace(i).data();
          double modelDepth = this.resultEnsemble.trace(i).header().getDouble(modelIndex);
          float corrections = (float)(1000.0D * (modelDepth / modelVelocity));

          samples.addShiftToFirstSampleCoord(0.0F - corrections);

          if (flow != 0)
            break;
        }
      }
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  public void updateTraceView() {
    try {
      double frequencyValue = Tools_Widget.extractDouble(this.frequencyField, 2000.0D, 10.0D, 22000.0D);

      this.traceView.setTimeRange(true, 0.0D, frequencyValue);

      this.traceView.setEnsemble(0, this.resultEnsemble);
      this.traceView.setScaling(0, true, 0.0D, 0.0D, true, 0.0D, 0.0D);
      this.traceView.updateDisplay();

      ModelManager modelManager = RefractionContext.getInstance().getModelManager();
      try {
        if (modelManager.getActiveModel() != null) {
          modelManager.getActiveModel().setSmoothed(this.smoothed);
          this.traceView.addOverlay(0, modelManager.getActiveModel(), 1000);
        }
      } catch (Exception k) {
        throw k;
      }
      this.traceView.repaintDisplay();
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  public void loadLayers() {
    try {
      this.shotLayer = CheckState.createStateLayer(STRINGS[29], STRINGS[20]);
      this.receiverLayer = CheckState.createStateLayer(STRINGS[41], STRINGS[28]);
    }
    catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }  }

  public void handleGenericObjectListener(Object sender, Object event) {
    int flow = ControlFlags.secondary();

    try {
      ModelManager modelManager = RefractionContext.getInstance().getModelManager();

      try {
        if (sender == this.pickTool) {
          this.statusLabel.setText(" ");
          this.smoothed = false;

          try {
            if (this.pickTool.pickChanged) {
              message: {
                if (!this.pickTool.isValid()) {
                  this.statusLabel.setForeground(Color.RED);
                  this.statusLabel.setText(this.pickTool.getMessage());
                  if (flow == 0)
                    break message;
                }
                this.statusLabel.setForeground(Color.BLUE);

                String pickMessage = String.format(STRINGS[18], new Object[] { Integer.valueOf((int)this.pickTool.getValue()) });
                this.statusLabel.setText(pickMessage);
              }
              redrawSection(true, false);
            }
          } catch (Exception k) {
            throw k;
          }

          try {
            if (this.pickTool.smoothRequested) {
              this.smoothed = true;

              if (modelManager.getActiveModel() != null) {
                this.pickTool.applyTo(modelManager.getActiveModel(), false);
                this.pickTool.clearPicks();
                modelManager.refresh();
              }

              redrawSection(false, true);
              updateTraceView();
            }
          } catch (Exception k) {
            throw k;
          }
        }
      } catch (Exception k) {
        throw k;
      }

      if (sender == this.stringList) {
        return;
      }

      if (sender == this.angleWidget) {
        double updatedAngle = 180.0D * this.angleWidget.angle / Math.PI;
        this.angleField.setText(Double.toString(updatedAngle));
        refreshViews();
      }

      if (sender == this.shotCoordWidget) {
        this.modelPanel.getCanvas().getAxes().setHorizontalRange(this.shotCoordWidget.getLower(), this.shotCoordWidget.getUpper(), this.shotCoordWidget.isAutomatic());
        this.modelPanel.getCanvas().redraw();

        return;
      }

      if (sender == this.receiverCoordWidget) {
        this.modelPanel.getCanvas().getAxes().setVerticalRange(this.receiverCoordWidget.getLower(), this.receiverCoordWidget.getUpper(), this.receiverCoordWidget.isAutomatic());
        this.modelPanel.getCanvas().redraw();

        return;
      }

      if (sender == this.sourceCoordWidget) {
        this.traceView.setRange(this.sourceCoordWidget.getLower(), this.sourceCoordWidget.getUpper(), this.sourceCoordWidget.isAutomatic());

        return;
      }

      try {
        if (sender == this.sequenceWorker) {
          if (this.sequenceWorker.status.changed) {
            processEnsemble(false);
          }

          return;
        }
      } catch (Exception k) {
        throw k;
      }

      try {
        // 82 is the key code of 'R'
        if (sender == this.keyHandler && this.keyHandler.keyCode == 82)
        {
          redrawMap();
          this.sectionPanel.getCanvas().repaint();
        }

      } catch (Exception k) {
        throw k;
      }

      if (sender == this.locator) updateSelection();
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent itemEvent) {}

  public void handleParameterWidgetChanged(Object sender) {
    try {
      if (sender == this.velocitySlider) {
        this.pickTool.useVelocity = this.velocitySlider.isCheckSelected();
        this.pickTool.velocity = this.velocitySlider.getDoubleValue();

        ModelManager modelManager = RefractionContext.getInstance().getModelManager();
        try {
          if (modelManager.getActiveModel() != null) {
            modelManager.getActiveModel().useVelocity = this.velocitySlider.isCheckSelected();
            modelManager.getActiveModel().velocity = this.velocitySlider.getDoubleValue();
          }
        } catch (Exception k) {
          throw k;
        }

        processEnsemble(false);
      }
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    try {
      if (actionEvent.getSource() == this.angleField) {
        refreshViews();

        return;
      }

      if (actionEvent.getSource() == this.xField) {
        refreshViews();

        return;
      }

      if (actionEvent.getSource() == this.yField) {
        refreshViews();

        return;
      }

      if (actionEvent.getSource() == this.cancelButton) {
        dispose();

        return;
      }

      if (actionEvent.getSource() == this.saveButton) {
        saveModel();

        return;
      }

      if (actionEvent.getSource() == this.refreshButton) {
        ModelManager modelManager = RefractionContext.getInstance().getModelManager();
        modelManager.reset();

        this.displayEnsemble.clearTraces(true);
        processEnsemble(true);

        redrawMap();
        return;
      }
    } catch (Exception ep) {
      ExceptionMonitor.add(ep);
    }
  }

  // Decodes the string table.
  static {
    String[] decoded = new String[59];
    int index = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0005';
    int position = -1;
    decode: while (true) {
      int key = 41;
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      int pass = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        for (int n = 0; n < chars.length; n++) {
          int mask;
          switch (n % 7) {
            case 0:
              mask = 25;
              break;
            case 1:
              mask = 81;
              break;
            case 2:
              mask = 127;
              break;
            case 3:
              mask = 102;
              break;
            case 4:
              mask = 17;
              break;
            case 5:
              mask = 92;
              break;
            default:
              mask = 86;
              break;
          }
          chars[n] = (char) (chars[n] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        switch (pass) {
          case 0:
            decoded[index++] = value;
            if ((position += chunkLength) < packedLength) {
              chunkLength = packed.charAt(position);
              break;
            }
            STRINGS = decoded;
            break decode;
          default:
            decoded[index++] = value;
            if ((position += chunkLength) < packedLength) {
              chunkLength = packed.charAt(position);
              continue decode;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '/';
            position = -1;
            break;
        }
        key = 96;
        position++;
        chunk = packed.substring(position, position + chunkLength);
        pass = 0;
      }
    }
  }
}
