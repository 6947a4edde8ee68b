package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.DelayTime.DelayTimeOptions;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ASCII.AsciiPanel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ListenerHub;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeWizardState;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeGroupNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeValue;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeSeries;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NodeType;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.MessageDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NewModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RenameModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ValueEditDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeTablePanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeSeriesPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ElevationPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.VelocityPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.InputPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelChoicePage;
import com.BrasaLin.Windows.Wizard.Wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * The panel is its own listener for its buttons, the series combo, tree mouse clicks, messenger
 * broadcasts, model-combo and chart-selection notifications, and tree changes of the model it
 * currently holds.
 */
public class DelayTimePanel2 extends JSplitPane
    implements ApplicationFrame, ActionListener,
    Messenger.Listener, GenericObjectListener.Listener, ItemListener,
    ChangeListener, MouseListener, ModelListener {

  /*Route to wizard data and current model.*/
  DelayTimeWizardState wizardState;
  /**
   * Built lazily by runWizard and reused on later runs; setCurrentModel clears it and wizardState
   * so the next run builds pages for the new model.
   */
  Wizard wizardDialog;

  /*Decoded string table.*/
  private static final String[] strings = decompile(new String[]{
      "",
      ""
  });

  /**
   * The title, help id and description are fixed entries of the string table, so reordering that
   * table changes these texts.
   */
  @Override
  public String getTitle() {
    return strings[24];
  }

  @Override
  public String getHelpId() {
    return strings[6];
  }

  @Override
  public String getDescription() {
    return strings[30];
  }

  /**
   * Always false, so this frame reports itself as not closeable.
   */
  @Override
  public boolean isCloseable() {
    return false;
  }

  /**
   * Create new delay time view.
   */
  public DelayTimePanel2() {
    // The left component holds the model tree and controls, and the right one holds the table and
    // series plots.
    super(JSplitPane.HORIZONTAL_SPLIT);
    try {
      // The right side must be built first because createRightComponent replaces seriesListPanel;
      // everything below that uses the field then reaches the instance shown in the tab. The left
      // side creates modelTree, which setCurrentModel needs.
      this.setRightComponent(this.createRightComponent());
      this.setLeftComponent(this.createLeftComponent());
      // Registering here lets ProjectPolygonModified broadcasts refresh the chart and table.
      Messenger.singleton().addListener(this);
      // suppressEvents starts true, so combo notifications during construction are ignored until
      // refreshModelList clears it. loadSelectedModel then loads whatever name the combo ends up
      // selecting.
      refreshModelList();
      loadSelectedModel();
      // The combo index is zero-based; createSeriesPanel selects index 2, so this starts with 3
      // series. It is set here because that selection happens before the item listener is
      // attached.
      this.seriesListPanel.setSeriesCount
          (this.seriesCombo.getSelectedIndex() + 1);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /*Views and model tree.*/
  protected CanvasPanel primaryView;
  protected CanvasPanel secondaryView;
  protected JTree modelTree;

  /*Render chart panel.*/
  protected DelayTimeTablePanel chartPanel = new DelayTimeTablePanel(true,
      false);
  protected DelayTimeTablePanel tablePanel = new DelayTimeTablePanel(false,
      true);
  /**
   * The chart canvas publishes selections through this hub; its first to fourth values are copied
   * into a series by recalculateCurrent.
   */
  protected ListenerHub selectionSource = new ListenerHub();
  /**
   * This 3-series instance is replaced in createRightComponent by a 4-series panel, matching
   * maxSeries.
   */
  protected DelayTimeSeriesPanel seriesListPanel = new DelayTimeSeriesPanel(3);
  /**
   * Null until the first setCurrentModel; both recalculate methods pass it to
   * DelayTimeSeries.update.
   */
  DelayTimeModel currentModel;
  ModelTreeModel treeModel;
  protected JButton importButton;

  /*Render model control panel.*/
  protected ComboStringListWrapper modelCombo
      = new ComboStringListWrapper();
  /**
   * While true, model-combo notifications do not load a model, so filling the list or selecting a
   * name in code does not reload anything.
   */
  protected boolean suppressEvents = true;
  JScrollPane treeScroll;

  /**
   * Create and show export panel.
   */
  protected void showExportPanel() throws Exception {
    try {
      IComponentManager manager = SharedApplicationData.singleton()
          .getComponentManager();
      manager.showComponent(AsciiPanel.class.getName(), strings[40],
          strings[38], false);

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  JButton exportButton;

  /**
   * Load the model currently selected in the model list.
   */
  protected void loadSelectedModel() {
    // A null or empty selection leaves the current model in place.
    try {
      String name = this.modelCombo.getSelectedString();
      if (name == null) {
        return;
      }
      if (name.length() < 1) {
        return;
      }
      // A new instance is built on every call, so the identity check in setCurrentModel never
      // skips it and the old model is always closed and replaced.
      DelayTimeModel model = new DelayTimeModel(name);
      this.setCurrentModel(model);

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Update everything.
   */
  protected void recalculateAll() {
    // Refreshes every series in seriesListPanel, not just the selected count, and reuses each
    // series' stored first to fourth values. Only the model, the linear/log choice and the
    // increment change.
    try {
      int count = this.seriesListPanel.series.size();
      // Same call as in recalculateCurrent, so both paths read the scale field the same way.
      double increment = Tools_Widget.extractDouble(this.scaleField, 100.0,
          1.0, 10000.0);
      for (int i = 0; i < count; i++) {
        DelayTimeSeries series = this.seriesListPanel.series.get(i);
        series.update(this.currentModel, series.first, series.second,
            series.third, series.fourth, this.logRadio.isSelected(), increment);
        // Each plot is redrawn right after its own series changes.
        this.seriesListPanel.plots.get(i).getCanvas().refresh();
      }

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Serves as a beacon to update particular series.
   */
  protected int currentIndex = 0;

  /**
   * Recalculate the current series selection.
   */
  protected void recalculateCurrent() {
    try {
      // Any negative value is stepped up to 0.
      while (currentIndex < 0) {
        currentIndex++;
      }
      // Wraps past the last visible series. With index 2 selected (3 series), selections fill
      // series 0, 1 and 2, leaving currentIndex at 3, which is above 2, so it resets to 0 and
      // series 0 is overwritten next.
      if (currentIndex > this.seriesCombo.getSelectedIndex()) {
        currentIndex = 0;
      }
      DelayTimeSeries series = this.seriesListPanel.series.get(currentIndex);
      double increment = Tools_Widget.extractDouble(this.scaleField, 100.0,
          1.0, 10000.0);
      // Unlike recalculateAll, this stores the new selection's four values in the series,
      // replacing what it held.
      series.update(this.currentModel, this.selectionSource.first,
          this.selectionSource.second, this.selectionSource.third,
          this.selectionSource.fourth, this.logRadio.isSelected(), increment);
      this.seriesListPanel.plots.get(currentIndex).getCanvas().refresh();
      // The chart gets the updated series list before it repaints.
      this.updateSelectedSeries();
      currentIndex++;
      this.chartPanel.panel.getCanvas().repaint();

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Handle notifications from the selection list.
   */
  public void handleGenericObjectListener(Object source, Object data) {
    // Handles two sources. A model-combo change loads the chosen model, then falls through to the
    // selectionSource check and returns, because the combo is not that source.
    try {
      if (source == this.modelCombo) {
        // Ignored while refreshModelList or importModel is setting the combo in code.
        if (this.suppressEvents) {
          return;
        }
        this.loadSelectedModel();
      }
      if (source != this.selectionSource) {
        return;
      }
      // If either flag is set on the selection source, the notification is dropped without
      // touching any series.
      if (this.selectionSource.muted) {
        return;
      }
      if (this.selectionSource.locked) {
        return;
      }
      this.recalculateCurrent();

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Model action buttons.
   */
  JButton runWizardButton;
  JButton renameButton;
  JButton refreshButton;

  /**
   * Show a message and load the model named in the shared application data,
   * if it exists.
   */
  void loadCurrentModel() {
    // Shows a MessageDialog, then loads the model named by the shared application data's v field,
    // but only when DelayTimeModel.exists accepts that name; otherwise the current model stays.
    try {
      new MessageDialog(null, strings[17]);
      String name = SharedApplicationData.singleton().v;
      if (DelayTimeModel.exists(name)) {
        DelayTimeModel model = new DelayTimeModel(name);
        this.setCurrentModel(model);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Set currently selected model.
   */
  protected void setCurrentModel(DelayTimeModel model) {
    try {
      // Compares references, so passing the model already held does nothing and does not close it.
      if (model == this.currentModel) {
        return;
      }
      if (this.currentModel != null) {
        // The previous model is closed before the field is replaced.
        this.currentModel.close();
      }
      // The wizard was built for the old model, so it is dropped and runWizard rebuilds it next
      // time.
      wizardDialog = null;
      wizardState = null;

      this.currentModel = model;
      this.treeModel = new ModelTreeModel(this.currentModel);
      this.currentModel.setFlag(0, Boolean.valueOf(true));
      // Registering as listener routes this model's tree changes to onTreeChanged.
      this.currentModel.addListener(this);
      modelTree.setModel(treeModel);

      this.chartPanel.setModel(model);
      this.tablePanel.setModel(model);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Import a new model.
   */
  protected void importModel() {
    // Nothing changes if the dialog is not accepted.
    try {
      NewModelDialog dialog = new NewModelDialog();
      dialog.show();
      if (!dialog.isAccepted()) {
        return;
      }
      DelayTimeModel model = new DelayTimeModel(dialog.getModelName());
      // The list is reloaded after the model object is built. The new name is then selected with
      // suppressEvents set, so the combo notification does not run loadSelectedModel and build a
      // second instance; setCurrentModel loads this one directly.
      this.refreshModelList();
      this.suppressEvents = true;
      this.modelCombo.setPreferredSelected(model.getName());
      this.suppressEvents = false;
      this.setCurrentModel(model);

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void stateChanged(ChangeEvent e) {
  }

  /**
   * Pass the series up to the selected count to the chart panel.
   */
  protected void updateSelectedSeries() {
    // The combo index is zero-based, so the loop includes it. For example, index 1 passes series 0
    // and 1 to the chart.
    try {
      ArrayList<DelayTimeSeries> series
          = new ArrayList<DelayTimeSeries>();
      for (int i = 0; i <= this.seriesCombo.getSelectedIndex(); i++) {
        DelayTimeSeries s = this.seriesListPanel.series.get(i);
        series.add(s);
      }
      this.chartPanel.setSeries(series);

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Swing fires item events for both the deselected and the selected entry, so this runs twice per
   * change; both runs set the same count.
   */
  @Override
  public void itemStateChanged(ItemEvent e) {
    try {
      if (e.getSource() != this.seriesCombo) {
        return;
      }
      // After a count change, the next chart selection fills series 0 again.
      currentIndex = 0;

      this.seriesListPanel.setSeriesCount(this.seriesCombo.getSelectedIndex()
          + 1);
      this.updateSelectedSeries();

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Get the shared database connection.
   */
  protected DatabaseConnection getDatabase() {
    // Returns null if the project lookup throws, so callers must handle a null connection.
    try {
      return RefractionProject.singleton().getDatabase();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  /**
   * Catch messages emitted from the shared messenger.
   */
  public void handleMessenger(Messenger.Message message, Object source,
      Object data) {
    try {
      // Only polygon changes are handled. The refresh button broadcasts this same message, so it
      // also reaches this panel.
      if (message == Messenger.Message.ProjectPolygonModified) {
        this.chartPanel.refresh();
        this.tablePanel.refresh();
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {

      // Import returns at once; every other source is tested in turn and matches at most one
      // branch.
      if (this.importButton == e.getSource()) {
        this.importModel();
        return;
      }
      if (e.getSource() == this.exportButton) {
        this.showExportPanel();
      }
      if (e.getSource() == this.runWizardButton) {
        this.runWizard();
      }
      if (e.getSource() == this.refreshButton) {
        // Polygons are cleared and models refreshed before the broadcast, so listeners redraw from
        // the reloaded project data.
        RefractionProject.singleton().getPolygons().clear();
        RefractionProject.singleton().refreshModels();
        Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this,
            null);
      }
      if (e.getSource() == this.autoScaleCheck) {
        // Auto-scaling follows the checkbox, which starts checked.
        this.seriesListPanel.setAutoScale(this.autoScaleCheck.isSelected());
      }
      if (e.getSource() == this.renameButton) {
        // The rename dialog works on the current model; name and description are applied only when
        // it is accepted.
        RenameModelDialog dialog = new RenameModelDialog(this.currentModel);
        dialog.show();
        if (dialog.isAccepted()) {
          String name = dialog.getName();
          String description = dialog.getDescription();
          this.currentModel.rename(name, description);
        }
      }

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Create the main GUI component.
   */
  protected JComponent createLeftComponent() {
    // Returns null if building fails, and the constructor then installs null as the left
    // component. The tabs are the model tree with its chart, then the series controls.
    JTabbedPane tabs;
    try {
      tabs = new JTabbedPane();
      tabs.addTab(strings[47], this.createTreePanel());
      tabs.addTab(strings[27], this.createSeriesPanel());

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
    return tabs;
  }

  /**
   * Create the main GUI component.
   */
  protected JComponent createRightComponent() {
    JTabbedPane tabs;
    try {
      tabs = new JTabbedPane();

      tabs.addTab(strings[46], this.tablePanel);
      // The table canvas is cleared before any model is set.
      this.tablePanel.panel.getCanvas().clear();
      int tabIndex = 0;

      // Replaces the field with a 4-series panel; this instance is the one shown in the tab and
      // updated by later code.
      this.seriesListPanel = new DelayTimeSeriesPanel(4);
      tabs.addTab(strings[11], this.seriesListPanel);

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
    return tabs;
  }

  /**
   * Settings panel controls.
   */
  protected ButtonGroup radioGroup = new ButtonGroup();
  protected JRadioButton firstRadio = new JRadioButton(strings[21]);
  protected JRadioButton secondRadio = new JRadioButton(strings[36]);
  protected JRadioButton thirdRadio = new JRadioButton(strings[22]);
  protected JLabel statusLabel = new JLabel(" ");
  protected JTextField nameField = new JTextField(strings[25]);
  protected JTextField secondValueField = new JTextField(strings[12]);
  protected JTextField thirdValueField = new JTextField(strings[49]);
  protected JTextField firstValueField = new JTextField(strings[3]);
  protected JTextField startField = new JTextField(strings[31]);
  protected JTextField endField = new JTextField(strings[55]);
  protected JCheckBox showLabelsCheck = new JCheckBox(strings[32]);
  protected JCheckBox zeroMeanCheck = new JCheckBox(strings[43]);
  protected JTextField zeroMeanField = new JTextField("");
  protected JCheckBox tieCheck = new JCheckBox(strings[18]);
  protected JTextField tieField = new JTextField(strings[60]);
  protected JRadioButton linearRadio = new JRadioButton(strings[45]);
  protected JRadioButton logRadio = new JRadioButton(strings[4]);
  protected ButtonGroup unitGroup = new ButtonGroup();
  protected JTextField scaleField = new JTextField(strings[33]);
  protected JButton applyButton;

  /**
   * Builds a vertical settings column: three radio-selected value fields, a start/end pair, a
   * zero-mean block, a tie block, a name field, a labels checkbox, an apply button and a status
   * line.
   */
  protected JComponent createSettingsPanel() {
    try {
      LinearLayoutWidget mainPanel = LinearLayoutWidget.vert(0, null);
      radioGroup.add(this.firstRadio);
      radioGroup.add(this.secondRadio);
      radioGroup.add(this.thirdRadio);
      this.firstRadio.setSelected(true);
      this.firstRadio.addActionListener(this);
      this.secondRadio.addActionListener(this);
      this.thirdRadio.addActionListener(this);
      GridLayoutWidget valuePanel = mainPanel.createGridLayoutWidget(3,
          strings[61], 0);
      int y = 0;
      valuePanel.addSimple(y++, this.firstRadio, this.firstValueField);
      valuePanel.addSimple(y++, this.secondRadio, this.secondValueField);
      valuePanel.addSimple(y++, this.thirdRadio, this.thirdValueField);

      // Each value field is enabled only if its radio is selected, and firstRadio is pre-selected,
      // so only firstValueField is editable here.
      this.firstValueField.setEnabled(this.firstRadio.isSelected());
      this.secondValueField.setEnabled(this.secondRadio.isSelected());
      this.thirdValueField.setEnabled(this.thirdRadio.isSelected());

      GridLayoutWidget stationPanel = mainPanel.createGridLayoutWidget(0,
          strings[1], 0);
      y = 0;
      stationPanel.addSimple(y++, new JLabel(strings[14]), this.startField);
      stationPanel.addSimple(y++, new JLabel(strings[62]), this.endField);

      String label = strings[41];
      LinearLayoutWidget panel = mainPanel.createVertical(0,
          strings[10], 0);
      panel.addComponent(new JLabel(label, SwingConstants.CENTER), 0);
      panel.addComponent(this.zeroMeanCheck, 0);
      // Zero mean starts checked and tie starts unchecked.
      this.zeroMeanCheck.setSelected(true);
      panel.addHorzPair(new JLabel(strings[16]), 0, this.zeroMeanField, 10);

      label = strings[28];
      panel = mainPanel.createVertical(0,
          strings[19], 0);
      panel.addComponent(new JLabel(label, SwingConstants.CENTER), 0);
      panel.addComponent(this.tieCheck, 0);
      this.tieCheck.setSelected(false);
      panel.addHorzPair(new JLabel(strings[20]), 0, this.tieField, 10);

      mainPanel.addHorzPair(new JLabel(strings[51]), 0,
          this.nameField, 10);
      mainPanel.addComponent(this.showLabelsCheck, 0);

      this.applyButton = mainPanel.createButton(strings[58], this, 0);
      mainPanel.addComponent(this.statusLabel, 0);
      mainPanel.addStretch(10);
      return mainPanel;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }
  /**
   * Number of entries added to seriesCombo; index i stands for i + 1 series.
   */
  protected int maxSeries = 4;
  protected JComboBox<String> seriesCombo = new JComboBox<String>();
  protected JCheckBox autoScaleCheck = new JCheckBox(strings[0]);

  /**
   * Create the main GUI component.
   */
  protected JComponent createSeriesPanel() {
    try {
      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BorderLayout());
      LinearLayoutWidget panel = new LinearLayoutWidget(
          LinearLayoutWidget.Direction.Vertical,
          3, null);
      // Adds one entry per count from 1 to maxSeries, in order, so the index-to-count mapping
      // holds.
      for (int i = 1; i <= this.maxSeries; i++) {
        String s = Integer.toString(i) + strings[2];
        this.seriesCombo.addItem(s);
      }
      // Selected before the item listener is attached, so no item event fires; the constructor
      // sets the series count itself.
      this.seriesCombo.setSelectedIndex(2);
      this.seriesCombo.addItemListener(this);
      panel.addComponent(this.seriesCombo, 0);

      panel.addComponent(this.autoScaleCheck, 0);
      this.autoScaleCheck.setSelected(true);
      this.autoScaleCheck.addActionListener(this);

      GridLayoutWidget grid = panel.createGridLayoutWidget(3,
          strings[42], 0);
      int y = 0;
      grid.addSimple(y++, this.linearRadio, this.logRadio);
      grid.addSimple(y++, new JLabel(strings[56]), this.scaleField);
      this.unitGroup.add(this.linearRadio);
      this.unitGroup.add(this.logRadio);
      // Log is the default; recalculate methods pass logRadio.isSelected() to
      // DelayTimeSeries.update.
      this.logRadio.setSelected(true);
      Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);

      mainPanel.add(panel, strings[54]);

      return mainPanel;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  /**
   * Create the main GUI component.
   */
  protected JComponent createTreePanel() {
    // The top half holds the model combo, import button, action buttons, two labels and the tree;
    // the bottom half holds the chart.
    try {
      JSplitPane mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
      LinearLayoutWidget line = panel.createHorizontal(0,
          strings[7], 0);
      line.addComponent(this.modelCombo, 10);
      this.modelCombo.listener().addListener(this);
      this.importButton = line.createButton(strings[15], this, 0);

      LinearLayoutWidget Ln = LinearLayoutWidget.horz(0, null);

      this.exportButton = Ln.createButton(strings[39], this, 1);
      this.runWizardButton = Ln.createButton(strings[26], this, 1);
      this.renameButton = Ln.createButton(strings[48], this, 1);
      this.refreshButton = Ln.createButton(strings[5], this, 0);
      panel.addComponent(Ln, 0);

      JLabel label = new JLabel(strings[53],
          SwingConstants.LEFT);
      label.setForeground(Color.blue);
      label.setBorder(BorderFactory.createRaisedBevelBorder());
      panel.addComponent(label, 0);

      label = new JLabel(strings[57],
          SwingConstants.LEFT);
      label.setForeground(Color.blue);
      label.setBorder(BorderFactory.createRaisedBevelBorder());
      panel.addComponent(label, 0);

      // The tree starts on a model from the no-argument constructor, so it has a model before
      // setCurrentModel installs the selected one.
      DelayTimeModel model = new DelayTimeModel();

      ModelTreeModel mtreeModel = new ModelTreeModel(model);
      modelTree = new JTree();
      modelTree.setModel(mtreeModel);
      // Clicks on tree rows go to mouseClicked, which opens the value editor.
      modelTree.addMouseListener(this);
      this.treeScroll = new JScrollPane(modelTree);
      panel.addComponent(treeScroll, 10);
      mainPanel.setTopComponent(panel);

      mainPanel.setBottomComponent(this.chartPanel);
      mainPanel.setOneTouchExpandable(true);
      mainPanel.setDividerLocation(0.5);
      this.chartPanel.panel.getCanvas().clear();
      // Connects the chart canvas to selectionSource and listens to it, so chart selections arrive
      // in handleGenericObjectListener.
      this.chartPanel.panel.getCanvas().setSelectionSource(this.selectionSource);
      this.selectionSource.addListener(this);
      return mainPanel;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  /**
   * List of valid models.
   */
  protected void refreshModelList() {
    // The flag is raised while the list is replaced and then cleared whatever its earlier value.
    // If loading names throws, it stays true and later combo selections are ignored.
    try {
      this.suppressEvents = true;
      ArrayList<String> names = DelayTimeModel.getModelNames();
      this.modelCombo.setStringArray(names);
      this.suppressEvents = false;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Run Wizard.
   */
  protected void runWizard() {
    // The first run builds the shared wizard state and four pages (input, velocity, elevation,
    // model choice). Later runs reset and show the existing state instead of rebuilding.
    try {
      if (wizardDialog == null) {
        this.wizardState = new DelayTimeWizardState(this.currentModel);
        ArrayList<Wizard.WizardPage> pages = new ArrayList<Wizard.WizardPage>();
        InputPage page1 = new InputPage(wizardState);
        VelocityPage page2 = new VelocityPage(wizardState);
        ElevationPage page3 = new ElevationPage(wizardState);
        ModelChoicePage page4 = new ModelChoicePage(wizardState);
        pages.add(new Wizard.WizardPage(page1, strings[37], strings[8]));
        pages.add(new Wizard.WizardPage(page2, strings[9], strings[29]));
        pages.add(new Wizard.WizardPage(page3, strings[13], strings[44]));
        pages.add(new Wizard.WizardPage(page4, strings[35], strings[23]));
        wizardDialog = new Wizard(pages, strings[50], 600, 550);
      } else {
        wizardState.reset();
        wizardState.show();
      }
      wizardDialog.run();
      // The model is changed only when the wizard reports finished; otherwise the method returns
      // with nothing committed.
      if (!wizardDialog.finished) {
        return;
      }
      // The wizard state is committed before the table and chart are given the model again, so
      // they read the committed values.
      this.wizardState.commit();
      this.tablePanel.setModel(this.currentModel);
      this.chartPanel.setModel(this.currentModel);
      // The wizard's name is passed as both arguments of rename.
      this.currentModel.rename(wizardState.name, this.wizardState.name);
      // History gets a timestamped heading with the model name, then the elevation, velocity and
      // input summaries, then one line for zero-mean or tie mode, and is saved once at the end.
      RefractionProject.singleton().getHistory().getLog()
          .addWithTime(strings[52] + this.wizardState.name);
      RefractionProject.singleton().getHistory().getLog().add(this.wizardState
          .elevationSummary());
      RefractionProject.singleton().getHistory().getLog().add(this.wizardState
          .velocitySummary());
      RefractionProject.singleton().getHistory().getLog().add(this.wizardState
          .inputSummary());
      if (this.wizardState.mode == DelayTimeOptions.DelayTimeMode.ZeroMean) {
        RefractionProject.singleton().getHistory().getLog()
            .add(strings[59]);
      }
      if (this.wizardState.mode == DelayTimeOptions.DelayTimeMode.TieToAnother) {
        RefractionProject.singleton().getHistory().getLog().add(strings[34]
            + this.wizardState.tieTarget);
      }
      RefractionProject.singleton().getHistory().getLog().save();

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    try {
      Point p = e.getLocationOnScreen();
      // The screen location is overwritten by the component-relative point, which is what
      // getClosestPathForLocation expects.
      p = e.getPoint();
      DelayTimeNode node = null;
      // The nearest row is taken, so a click beside a row still selects it.
      TreePath path = modelTree.getClosestPathForLocation(p.x, p.y);
      Object obj = path.getLastPathComponent();
      if (obj == null) {
        return;
      }
      if (obj instanceof DelayTimeNode) {
        node = (DelayTimeNode) obj;
      }
      // A group node is resolved to its child node, which is then handled like a direct node
      // click.
      if (obj instanceof DelayTimeGroupNode) {
        DelayTimeGroupNode groupNode = (DelayTimeGroupNode) obj;
        node = groupNode.getChildNode();
      }
      if (node == null) {
        return;
      }
      // Only elevation and velocity nodes can be edited; any other node type returns.
      if ((node.getNodeType() != NodeType.Elevation) && (node.getNodeType()
          != NodeType.Velocity)) {
        return;
      }

      ValueEditDialog dialog = new ValueEditDialog(node, this.currentModel);
      dialog.show();
      if (dialog.isConfirmed() == true) {
        double dv = dialog.getValue();
        DelayTimeValue value = node.getValue();
        DelayTimeConfig valueConfig = dialog.getConfig();
        // The edited value is applied to the model first; the panels are repainted and every
        // series recalculated, then updateNode is called with the model's own name.
        this.currentModel.applyValue(valueConfig, value, node, dv);
        this.tablePanel.panel.repaint();
        this.chartPanel.panel.repaint();
        recalculateAll();
        this.currentModel.updateNode(this.currentModel
            .getName(), true);

      }

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void mousePressed(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }

  @Override
  public void mouseEntered(MouseEvent e) {
  }

  @Override
  public void mouseExited(MouseEvent e) {
  }

  @Override
  public void onTreeChanged(Object caller, String reason) {
    try {
      // Setting the same tree model again makes the JTree reload its contents.
      this.modelTree.setModel(this.treeModel);
      // treeRows is read before expanding, so the loop covers that many rows of a list that grows
      // as rows expand.
      int treeRows = modelTree.getRowCount();
      for (int i = 0; i < treeRows; i++) {
        this.modelTree.expandRow(i);
      }

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Decodes the packed string table. Each packed string is a sequence of
   * chunks; the first chunk is 26 characters long and each later chunk is
   * preceded by a character holding its length.
   */
  private static String[] decompile(String v[]) {

    // Holds 63 entries, matching the highest index the class uses, 62.
    String[] strings = new String[63];
    int[] keys = {13, 20};
    int[] mask = {10, 107, 83, 94, 49, 24, 108};

    int i = 0;
    // The output index i runs across all input strings, so entries are numbered in chunk order
    // over the whole input.
    for (int k = 0; k < v.length; k++) {
      String s = v[k];
      int pos = 0;
      int length = 26;
      while (true) {
        char[] c = s.substring(pos, pos + length).toCharArray();
        for (int j = 0; j < c.length; j++) {
          // Each char is XORed with the key for its input string combined with a mask entry. The
          // mask repeats every 7 chars and restarts at the beginning of each chunk because j
          // starts at 0.
          c[j] = (char) (c[j] ^ (keys[k] ^ mask[j % 7]));
        }

        String news = new String(c);

        // Interning means equal decoded texts share one String instance.
        news = news.intern();
        strings[i++] = news;
        pos += length;
        if (pos >= s.length()) {
          break;
        }
        // The next chunk's length is the numeric value of this char. For example, a char with code
        // 40 means the next 40 chars form one chunk.
        length = s.charAt(pos);
        pos++;
      }
    }
    return strings;
  }
}
