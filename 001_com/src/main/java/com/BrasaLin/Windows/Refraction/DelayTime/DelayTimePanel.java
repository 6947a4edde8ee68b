/*
 * Builds a horizontal split panel for editing delay-time refraction models. The left side holds a
 * model chooser, action buttons, a parameter tree and a segment editor. The right side holds a
 * second segment editor and the segment list. Choosing a model, importing one or loading the
 * project model all end in setCurrentModel, which closes the previous document, rebuilds the tree
 * and registers this panel as the document's listener. Segment steps are applied one at a time in
 * rotation by advanceSegment when the broadcaster fires, or all together by applyToSegments after
 * a tree pick. All visible text comes from a static string table, and most methods pass exceptions
 * to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.DelayTime.DelayTimeParameters;
import com.BrasaLin.Refraction.DelayTime.DelayValue;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame2;
import com.BrasaLin.Windows.ASCII.DataTablePanel;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventBroadcaster;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.CreateStep;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.EditStep;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ImportStep;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelDocument;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelElement;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelImportDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeGroup;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ParameterType;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.PickDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ProjectLoader;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RenameDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ReviewStep;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SegmentEditor;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SegmentList;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SegmentStep;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.WizardSession;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class DelayTimePanel extends JSplitPane implements ApplicationFrame2, ActionListener, Messenger.Listener, GenericObjectListener.Listener, ItemListener, ChangeListener, MouseListener, ModelListener {

/**
 * Built on the first runWizard call and reused after that; setCurrentModel nulls both so the next
 * wizard run starts a fresh session bound to the new document.
 */
WizardSession wizard;
WizardDialog wizardDialog;
protected CanvasPanel modelView;
protected CanvasPanel previewView;
protected JTree modelTree;
/**
 * Sits under the tree in createTreePanel, where its canvas is connected to eventBroadcaster; it
 * receives the active steps from updateSegmentSelection.
 */
protected SegmentEditor topEditor = new SegmentEditor(true, false);
protected SegmentEditor bottomEditor = new SegmentEditor(false, true);
/**
 * Its events reach handleGenericObjectListener and drive advanceSegment; its row and column fields
 * give the region that advanceSegment applies.
 */
protected EventBroadcaster eventBroadcaster = new EventBroadcaster();
/**
 * Replaced with a SegmentList(4) in createRightTabs before the constructor first uses it; its
 * steps and panels lists are read with the same index.
 */
protected SegmentList segmentList = new SegmentList(3);
ModelDocument currentModel;
ModelTreeModel treeModel;
protected JButton importButton;
protected ComboStringListWrapper modelList = new ComboStringListWrapper();
/**
 * Starts true so list events are ignored until reloadModelList first finishes; it is also raised
 * around programmatic list changes so they don't reload the model.
 */
protected boolean updating = true;

JScrollPane treeScroll;
JButton viewButton;
JButton wizardButton;
JButton renameButton;
JButton clearButton;

protected JRadioButton depthRadio = new JRadioButton(strings[17]);
protected JRadioButton distanceRadio = new JRadioButton(strings[32]);
protected JRadioButton offsetRadio = new JRadioButton(strings[52]);
protected JTextField distanceField = new JTextField(strings[21]);
protected JTextField offsetField = new JTextField(strings[23]);
protected JTextField depthField = new JTextField(strings[49]);

protected JTextField startField = new JTextField(strings[8]);
protected JTextField endField = new JTextField(strings[19]);

protected JTextField nameField = new JTextField(strings[45]);
protected JCheckBox enableCheck = new JCheckBox(strings[10]);
protected JCheckBox zeroMeanCheck = new JCheckBox(strings[61]);
protected JTextField zeroMeanValueField = new JTextField("");
protected JCheckBox tieCheck = new JCheckBox(strings[39]);
protected JTextField tieTargetField = new JTextField(strings[37]);

protected JRadioButton fixedRadio = new JRadioButton(strings[14]);
protected JRadioButton percentRadio = new JRadioButton(strings[48]);
protected ButtonGroup typeGroup = new ButtonGroup();
protected JTextField scaleField = new JTextField(strings[36]);

protected JButton applyButton;
/**
 * Number of entries put in countCombo, so combo index i means i + 1 active segments.
 */
protected int itemCount = 4;
protected JComboBox<String> countCombo = new JComboBox<String>();
/**
 * Index of the step advanceSegment applies next; it wraps to 0 past the selected count and is
 * reset when the count changes.
 */
protected int currentIndex = 0;
protected JCheckBox syncCheck = new JCheckBox(strings[28]);

protected ButtonGroup modeGroup = new ButtonGroup();
protected JLabel statusLabel = new JLabel(" ");

@Override
public String getTitle() {
  return strings[1];
}

@Override
public String getGroupName() {
  return strings[9];
}

@Override
public String getDescription() {
  return strings[31];
}

@Override
public boolean isStandalone() {
  return false;
}

/**
 * The right tabs are built first because createRightTabs replaces segmentList, and the left tabs
 * must exist before modelTree and countCombo are used below.
 */
public DelayTimePanel() {
  super(JSplitPane.HORIZONTAL_SPLIT);
  try {
    setRightComponent(createRightTabs());
    setLeftComponent(createLeftTabs());
    Messenger.singleton().addListener(this);
    // Filling the list clears the updating flag, so later user selections in the list load models.
    reloadModelList();
    loadSelectedModel();
    // countCombo defaults to index 2 in createSegmentPanel, so the segment list starts with a
    // count of 3.
    segmentList.setCount(countCombo.getSelectedIndex() + 1);
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * Asks the shared component manager to show the DataTablePanel by its class name; failures are
 * caught here even though the method declares throws.
 */
protected void showAsciiPanel() throws Exception {
  try {
    (SharedApplicationData.singleton().getComponentManager())
    .showComponent(DataTablePanel.class.getName(), strings[62], strings[56], false);
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * A null or empty selection leaves the current model in place; otherwise a document is built from
 * the selected name and handed to setCurrentModel.
 */
protected void loadSelectedModel() {
  try {
  
    String name = modelList.getSelectedString();
    if (name == null) {
      return;
    }
    if (name.length() < 1) {
      return;
    }
    ModelDocument model = new ModelDocument(name);
    setCurrentModel(model);

  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * Applies every step to currentModel using the bounds stored on each step, not the broadcaster's
 * region that advanceSegment uses, then redraws the matching canvas.
 */
protected void applyToSegments() {
  try {
  
    int count = segmentList.steps.size();
    // Read with 100.0 as the fallback and 1 and 10000 as the bounds passed to extractDouble; the
    // same reading is used in advanceSegment.
    double scaleFactor = Tools_Widget.extractDouble(scaleField, 100.0, 1, 10000);
    for (int i = 0; i < count; i++) {
      SegmentStep step = segmentList.steps.get(i);
      step.apply(
        currentModel,
        step.topRow,
        step.bottomRow,
        step.leftCol,
        step.rightCol,
        percentRadio.isSelected(),
        scaleFactor
      );
      CanvasPanel panel = segmentList.panels.get(i);
      panel.getCanvas().redraw();
    }
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * Applies the broadcaster's current region to a single step and then moves on, so repeated events
 * rotate through the active steps.
 */
protected void advanceSegment() {
  try {
    // Raises a negative index to 0 before it is used to index the list.
    while (currentIndex < 0) {
      currentIndex++;
    }
    // Wraps past the last active step; with combo index 2 (three segments), a currentIndex of 3
    // becomes 0.
    if (currentIndex > countCombo.getSelectedIndex()) {
      currentIndex = 0;
    }
    SegmentStep step = segmentList.steps.get(currentIndex);
    double scaleFactor = Tools_Widget.extractDouble(scaleField, 100.0, 1, 10000);
    step.apply(currentModel, eventBroadcaster.topRow, eventBroadcaster.bottomRow,
      eventBroadcaster.leftCol, eventBroadcaster.rightCol, percentRadio.isSelected(),
      scaleFactor
    );
    CanvasPanel panel = segmentList.panels.get(currentIndex);
    panel.getCanvas().redraw();
    // Pushes the active steps to the top editor before its canvas is repainted below.
    updateSegmentSelection();
    // Incremented after applying, so successive events go to steps 0, 1, 2, then 0 again with
    // three segments.
    currentIndex++;
    topEditor.segmentList.getCanvas().repaint();
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * Handles two sources independently; events from any other source are ignored.
 */
public void handleGenericObjectListener(Object source, Object message) {
  try {
  
    if (source == modelList) {
      // Selection changes made while the list is being refilled or set in code are skipped, so
      // they don't load a second document.
      if (updating) {
        return;
      }
      loadSelectedModel();
    }
    if (source == eventBroadcaster) {
      // Broadcaster events are dropped while it reports ignoring or processing, which keeps
      // advanceSegment from running in those states.
      if (eventBroadcaster.ignoreEvents) {
        return;
      }
      if (eventBroadcaster.processing) {
        return;
      }
      advanceSegment();
    }
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

void loadProjectModel() {
  try {
  
    // The loader is constructed only for its side effects; afterwards the path is read back from
    // the shared application data.
    new ProjectLoader(null, strings[40]);
    String path = SharedApplicationData.singleton().projectModelPath;
    // Only a path that ModelDocument reports as loadable replaces the current model.
    if (ModelDocument.isLoadable(path)) {
      ModelDocument model = new ModelDocument(path);
      setCurrentModel(model);
    }
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * modelTree must already exist, which the constructor ensures by building the left tabs before
 * calling loadSelectedModel.
 */
protected void setCurrentModel(ModelDocument model) {
  try {
  
    // Passing the current document again does nothing, so it is never closed and then reinstalled.
    if (model == currentModel) {
      return;
    }
    if ((currentModel != null)) {
      currentModel.close();
    }
    // Wizard state is tied to the old document, so it is dropped here and rebuilt by the next
    // runWizard call.
    wizardDialog = null;
    wizard = null;
    currentModel = model;
    treeModel = new ModelTreeModel(currentModel);
    currentModel.setOption(0, true);
    // Registering this panel means modelChanged rebuilds and expands the tree when the document
    // reports changes.
    currentModel.addListener(this);
    modelTree.setModel(treeModel);

    topEditor.setModel(model);
    bottomEditor.setModel(model);

  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * Nothing changes unless the import dialog is confirmed.
 */
protected void importModel() {
  try {
  
    ModelImportDialog dialog = new ModelImportDialog();
    dialog.show();
    if (dialog.isConfirmed()) {
      ModelDocument model = new ModelDocument(dialog.getSelectedPath());
      // Reloads the list so the imported name can be selected in the next step.
      reloadModelList();
      // Holding updating true while the selection is set in code stops loadSelectedModel from
      // opening a second document for the same name; setCurrentModel then installs the one already
      // built.
      updating = true; 
      String name = model.getName();
      modelList.setPreferredSelected(name);
      updating = false;
      setCurrentModel(model);
    }
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

@Override
public void stateChanged(ChangeEvent e) {
}

/**
 * Collects the first selectedIndex + 1 steps; combo index 2 gives steps 0, 1 and 2.
 */
protected void updateSegmentSelection() {
  try {
  
    ArrayList<SegmentStep> selected = new ArrayList<SegmentStep>();
    for (int i = 0; i <= countCombo.getSelectedIndex(); i++) {
      SegmentStep step = segmentList.steps.get(i);
      selected.add(step);
    }
    topEditor.setSegments(selected);
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * Only the count combo matters here; the rotation restarts at step 0 and the segment list is
 * resized to the new count.
 */
@Override
public void itemStateChanged(ItemEvent e) {
  try {
    if (e.getSource() != countCombo) {
      return;
    }
    currentIndex = 0;
    segmentList.setCount(countCombo.getSelectedIndex() + 1);
    updateSegmentSelection();
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * Returns null when the database cannot be obtained, after the fault is reported.
 */
protected DatabaseConnection getDatabase() {
  try {
  
    DatabaseConnection database
    = RefractionModel2.getInstance().getDatabase();
    return database;
    
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
    return null;
  }
}

public void handleMessenger(Messenger.Message messageValue, Object sender, Object data) {
  try {
  
    // A polygon change refreshes both editors; the clear button sends this same message after it
    // wipes the project data.
    if ((messageValue == Messenger.Message.ProjectPolygonModified)) {
      topEditor.refresh();
      bottomEditor.refresh();
    }
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

@Override
public void actionPerformed(ActionEvent e) {
  try {
    // Import returns at once; the other sources are checked one after another.
    if (importButton == e.getSource()) {
      importModel();
      return;
    }
    if (e.getSource() == viewButton) {
      showAsciiPanel();
    }
    if (e.getSource() == wizardButton) {
      runWizard();
    }
    if (e.getSource() == clearButton) {
      // Clears the project data, reloads the shared model and then tells listeners that the
      // polygons changed.
      RefractionModel2.getInstance().getProjectData().clear();
      RefractionModel2.getInstance().reload();
      Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
    }
    if (e.getSource() == syncCheck) {
      segmentList.setSynced(syncCheck.isSelected());
    }
    // The rename dialog supplies both the new and old names, and the document is renamed only if
    // the dialog is confirmed.
    if (e.getSource() == renameButton) {
      RenameDialog dialog = new RenameDialog(currentModel);
      dialog.show();
      if (dialog.isConfirmed()) {
        String newName = dialog.getNewName();
        String oldName = dialog.getOldName();
        currentModel.rename(newName, oldName);
      }
    }
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * Returns null if building either tab fails, after the fault is reported.
 */
protected JComponent createLeftTabs() {
  try {
  
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab(strings[58], createTreePanel());
    tabs.addTab(strings[2], createSegmentPanel());
    return tabs;

  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
    return null;
  }
}

protected JComponent createRightTabs() {
  try {
  
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab(strings[44], bottomEditor);
    // Clears the bottom editor's canvas before the segment list is swapped in.
    bottomEditor.segmentList.getCanvas().clear();
    // Replaces the list built at field initialization, so the tab and all later calls use this
    // instance.
    segmentList = new SegmentList(4);
    tabs.addTab(strings[11], segmentList);
    return tabs;
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
    return null;
  }
}

/**
 * Groups three modes so only one can be selected, with depth selected first; each field's enabled
 * state is set once from its radio button's selection when the panel is built.
 */
protected JComponent createSettingsPanel() {
  try {
  
    LinearLayoutWidget
    layout = LinearLayoutWidget.vert(0, null);
    
    modeGroup.add(depthRadio);
    modeGroup.add(distanceRadio);
    modeGroup.add(offsetRadio);
    depthRadio.setSelected(true);
    depthRadio.addActionListener(this);
    distanceRadio.addActionListener(this);
    offsetRadio.addActionListener(this);
  
    GridLayoutWidget
    grid = layout.createGridLayoutWidget(3, strings[54], 0);
    int col = 0;
    grid.addSimple(col++, depthRadio, depthField);
    grid.addSimple(col++, distanceRadio, distanceField);
    grid.addSimple(col++, offsetRadio, offsetField);
    depthField.setEnabled(depthRadio.isSelected());
    distanceField.setEnabled(distanceRadio.isSelected());
    offsetField.setEnabled(offsetRadio.isSelected());
  
    grid = layout.createGridLayoutWidget(0, strings[60], 0);
    col = 0;
    grid.addSimple(col++, new JLabel(strings[47]), startField);
    grid.addSimple(col++, new JLabel(strings[33]), endField);
  
  //--- Shift modes
  
    String text = strings[16];
    LinearLayoutWidget
    subPanel = layout.createVertical(0, strings[34], 0);
    subPanel.addComponent(new JLabel(text, JLabel.CENTER), 0);
    subPanel.addComponent(zeroMeanCheck, 0);
    // Zero-mean shifting starts checked and tie shifting starts unchecked.
    zeroMeanCheck.setSelected(true);
    subPanel.addHorzPair(new JLabel(strings[0]), 0, zeroMeanValueField, 10);
  
    text = strings[13];
    subPanel = layout.createVertical(0, strings[35], 0);
    subPanel.addComponent(new JLabel(text, JLabel.CENTER), 0);
    subPanel.addComponent(tieCheck, 0);
    tieCheck.setSelected(false);
    subPanel.addHorzPair(new JLabel(strings[15]), 0, tieTargetField, 10);
  
    layout.addHorzPair(new JLabel(strings[55]), 0, nameField, 10);
    layout.addComponent(enableCheck, 0);
    applyButton = layout.createButton(strings[26], this, 0);
    layout.addComponent(statusLabel, 0);
  
    layout.addStretch(10);
    return layout;
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
    return null;
  }
}

/**
 * Fills the count combo, the sync check and the fixed or percent scaling controls, then shrinks
 * the panel's font by two.
 */
protected JComponent createSegmentPanel() {
  try {
  
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    LinearLayoutWidget
    layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
    for (int i = 1; i <= itemCount; i++) {
      // Entries read "1" through "4" followed by a suffix from the string table, so the combo
      // index plus one is the count.
      String item = Integer.toString(i) + strings[59];
      countCombo.addItem(item);
    }
    countCombo.setSelectedIndex(2);
    // The listener is added after the default selection, so setting index 2 does not fire
    // itemStateChanged while the panel is being built.
    countCombo.addItemListener(this);
    layout.addComponent(countCombo, 0);

    layout.addComponent(syncCheck, 0);
    syncCheck.setSelected(true);
    syncCheck.addActionListener(this);
    
    GridLayoutWidget
    grid = layout.createGridLayoutWidget(3, strings[43], 0);
    int col = 0;
    grid.addSimple(col++, fixedRadio, percentRadio);
    grid.addSimple(col++, new JLabel(strings[27]), scaleField);
    typeGroup.add(fixedRadio);
    typeGroup.add(percentRadio);
    percentRadio.setSelected(true);
    Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
  
    panel.add(layout, strings[24]);
    return panel;
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
    return null;
  }
}

/**
 * Puts the model chooser, buttons, notes and parameter tree above the top editor in a vertical
 * split, and wires the editor's canvas to eventBroadcaster, whose events return to this panel.
 */
protected JComponent createTreePanel() {
  try {
  
    JSplitPane
    split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    LinearLayoutWidget
    layout = LinearLayoutWidget.vert(0, null);
    LinearLayoutWidget
    row = layout.createHorizontal(0, strings[4], 0);
    row.addComponent(modelList, 10);
    modelList.listener().addListener(this);
    importButton = row.createButton(strings[5], this, 0);
    
    LinearLayoutWidget
    buttons = LinearLayoutWidget.horz(0, null);
    viewButton = buttons.createButton(strings[38], this, 1);
    wizardButton = buttons.createButton(strings[30], this, 1);
    renameButton = buttons.createButton(strings[3], this, 1);
    clearButton = buttons.createButton(strings[57], this, 0);
    layout.addComponent(buttons, 0);

    JLabel label = new JLabel(strings[6], JLabel.LEFT);
    label.setForeground(Color.blue);
    label.setBorder(BorderFactory.createRaisedBevelBorder());
    layout.addComponent(label, 0);

    label = new JLabel(strings[20], JLabel.LEFT);
    label.setForeground(Color.blue);
    label.setBorder(BorderFactory.createRaisedBevelBorder());
    layout.addComponent(label, 0);

    // The tree starts on an empty document until a real model is installed by setCurrentModel.
    ModelDocument model = new ModelDocument();
    ModelTreeModel tree = new ModelTreeModel(model);
    modelTree = new JTree();
    modelTree.setModel(tree);
    // Clicks on the tree open the pick dialog through mouseClicked.
    modelTree.addMouseListener(this);
    treeScroll = new JScrollPane(modelTree);
    layout.addComponent(treeScroll, 10);

    split.setTopComponent(layout);
    split.setBottomComponent(topEditor);
    split.setOneTouchExpandable(true);
    split.setDividerLocation(0.5);
    topEditor.segmentList.getCanvas().clear();
    topEditor.segmentList.getCanvas().setBroadcaster(eventBroadcaster);
    eventBroadcaster.addListener(this);
    return split;

  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
    return null;
  }
}

/**
 * Raises updating while the list is refilled, so selection events fired by the refill don't load a
 * model.
 */
protected void reloadModelList() {
  try {
  
    updating = true;
    ArrayList<String> items = ModelDocument.listModelNames();
    modelList.setStringArray(items);
    updating = false;
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

/**
 * The first call builds a session and four pages; later calls reset and restart the same session
 * until setCurrentModel discards it.
 */
protected void runWizard() {
  try {
    if (wizardDialog == null) {
      wizard = new WizardSession(currentModel);
      ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
      CreateStep createStep = new CreateStep(wizard);
      EditStep editStep = new EditStep(wizard);
      ImportStep importStep = new ImportStep(wizard);
      ReviewStep reviewStep = new ReviewStep(wizard);
      pages.add(new WizardPage(createStep, strings[53], strings[18]));
      pages.add(new WizardPage(editStep, strings[50], strings[29]));
      pages.add(new WizardPage(importStep, strings[7], strings[46]));
      pages.add(new WizardPage(reviewStep, strings[25], strings[22]));
      wizardDialog = new WizardDialog(pages, strings[12], 600, 550);
    } else {
      wizard.reset();
      wizard.start();
    }
    wizardDialog.show();
    // A cancelled wizard leaves the model and history unchanged.
    if (!wizardDialog.confirmed) {
      return;
    }
    
    // After the wizard's changes are applied, both editors are pointed at the updated document
    // again.
    wizard.apply();
    bottomEditor.setModel(currentModel);
    topEditor.setModel(currentModel);

    // Passes the wizard's name as both the new and old names.
    currentModel.rename(wizard.name, wizard.name);
    String text = strings[41];
    // Writes a timed entry with the model name, then summary, detail and note lines, plus an extra
    // line for zero-mean or tie-to-another shifting, and saves the history at the end.
    RefractionModel2.getInstance().getProjectState().getHistory()
      .addWithTime(text + wizard.name);
    RefractionModel2.getInstance().getProjectState().getHistory()
      .add(wizard.getSummary());
    RefractionModel2.getInstance().getProjectState().getHistory()
      .add(wizard.getDetail());
    RefractionModel2.getInstance().getProjectState().getHistory()
      .add(wizard.getNote());
    if (wizard.shiftMode == DelayTimeParameters.ShiftMode.ZeroMean) {
      RefractionModel2.getInstance().getProjectState().getHistory()
        .add(strings[42]);
    }
    if (wizard.shiftMode == DelayTimeParameters.ShiftMode.TieToAnother) {
      RefractionModel2.getInstance().getProjectState().getHistory()
      .add(strings[51] + wizard.tieTarget);
    }
    RefractionModel2.getInstance().getProjectState().getHistory().save();

  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}

@Override
public void mouseClicked(MouseEvent e) {
  try {
    Point pPos = e.getLocationOnScreen();
    // Component coordinates from getPoint are what getClosestPathForLocation expects.
    pPos = e.getPoint();
    ModelTreeNode selected = null;
    TreePath sel = modelTree.getClosestPathForLocation(pPos.x, pPos.y);
    Object nodeObject = sel.getLastPathComponent();
    if (nodeObject == null) {
      return;
    }
    if (nodeObject instanceof ModelTreeNode) {
      selected = (ModelTreeNode)nodeObject;
    }
    // A group node is resolved to the node it represents, so clicks on groups and on plain nodes
    // lead to the same dialog.
    if (nodeObject instanceof ModelTreeGroup) {
      ModelTreeGroup group = (ModelTreeGroup)nodeObject;
      selected = group.getNode();
    }
    if (selected == null) {
      return;
    }
    // Only elevation and velocity parameters open the pick dialog; clicks on other nodes are
    // ignored.
    if (!(
      selected.getParameterType() == ParameterType.Elevation ||
      selected.getParameterType() == ParameterType.Velocity)) {
      return;
    }
    PickDialog dialog = new PickDialog(selected, currentModel);
    dialog.show();
    if (dialog.isConfirmed()) {
      double value = dialog.getValue();
      ModelElement element = selected.getElement();
      DelayValue delay = dialog.getDelayValue();
      // Applies the picked delay to the element, repaints both editors, reapplies every segment
      // step and then notifies the document's listeners of the change.
      currentModel.applyDelay(delay, element, selected, value);
      bottomEditor.segmentList.repaint();
      topEditor.segmentList.repaint();
      applyToSegments();
      currentModel.notifyChanged(currentModel.getName(), true);
    }
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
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

/**
 * Setting the same tree model again makes the JTree reload its nodes before the rows are expanded.
 */
@Override
public void modelChanged(Object source, String event) {
  try {
  
    modelTree.setModel(treeModel);
    // The row count is read once, so expansion covers indexes 0 to that count minus one even as
    // expanding rows inserts child rows.
    int count = modelTree.getRowCount();
    for (int i = 0; i < count; i++) {
      modelTree.expandRow(i);
    }
  
  } catch (Exception ex) {
    ExceptionMonitor.add(ex);  //Capture and report any faults...
  }
}


 /**
  * Indexed by the field initializers and labels throughout the panel; the static block below fills
  * it before any instance is built.
  */
 private static final String[] strings;
 
 // Decodes the string table used by this panel.
 static {
   // Holds 63 entries, filled in order by decodedCount.
   String[] decoded = new String[63];
   int decodedCount = 0;
   String encoded = "";
   int encodedLength = encoded.length();
   char chunkLength = '\u0013';
   int position = -1;
   // Reads length-prefixed chunks: the character after each chunk gives the next chunk's length,
   // and each character is XORed with key ^ mask. The first encoded text uses key 28; when it runs
   // out, the loop switches to the second text with key 23 and an initial length of 25, and the
   // table is published when the second text ends.
   decode: while (true) {
     int key = 28;
     position++;
     String chunk = encoded.substring(position, position + chunkLength);
     int pass = -1;
     while (true) {
       char[] chars = chunk.toCharArray();
       int charCount = chars.length;
       int charIndex = 0;
       while (true) {
         if (charCount <= charIndex) {
           String value = new String(chars).intern();
           // pass is -1 for the first text and 0 for the second, so the default branch handles the
           // switch and case 0 handles the final assignment.
           switch (pass) {
             case 0:
               decoded[decodedCount++] = value;
               if ((position += chunkLength) < encodedLength) {
                 chunkLength = encoded.charAt(position);
                 break;
               }
               strings = decoded;
               break decode;
             default:
               decoded[decodedCount++] = value;
               if ((position += chunkLength) < encodedLength) {
                 chunkLength = encoded.charAt(position);
                 continue decode;
               }
               encoded = "";
               encodedLength = encoded.length();
               chunkLength = '\u0019';
               position = -1;
               break;
           }
           key = 23;
           position++;
           chunk = encoded.substring(position, position + chunkLength);
           pass = 0;
           break;
         }
         int mask;
         // The mask cycles through seven values by character position, so characters 0 and 7 use
         // the same mask.
         switch (charIndex % 7) {
           case 0:
             mask = 81;
             break;
           case 1:
             mask = 72;
             break;
           case 2:
             mask = 8;
             break;
           case 3:
             mask = 124;
             break;
           case 4:
             mask = 126;
             break;
           case 5:
             mask = 121;
             break;
           default:
             mask = 52;
             break;
         }
         chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
         charIndex++;
       }
     }
   }
 }
}
