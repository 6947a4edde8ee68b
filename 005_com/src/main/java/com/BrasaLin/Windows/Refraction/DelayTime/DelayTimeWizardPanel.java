/*
 * Builds a horizontal split-pane frame for choosing a delay model, browsing and editing its tree,
 * and computing delay sections from clicks on a plot. The constructor builds the right tabs (model
 * plot and section list) before the left tabs (model selector, buttons, tree, clickable plot,
 * section options). It then registers with the Messenger, fills the model selector and loads the
 * selected model. setModel is where the active DelayModel is swapped: it closes the previous model
 * and points the tree and both ModelPanels at the new one. Clicks on the top plot reach
 * runNextCalculation through eventNotifier and fill section slots in turn, while tree clicks open
 * an edit dialog, recompute the sections and save.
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
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayCalculator;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModelPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.EditPointDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ElementNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelItem;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelListPane;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNamePage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NewModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NodeType;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NodeValue;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NoticeDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RenameDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ResultStep;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SetupStep;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.TreeModelAdapter;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.WizardState;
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * One instance serves as the listener for its own buttons, combo box, tree mouse events, Messenger
 * broadcasts, generic object events and model callbacks. Each handler picks its branch by
 * comparing the event source with these fields, and exceptions are reported to ExceptionMonitor
 * instead of being thrown to the caller.
 */
public class DelayTimeWizardPanel  extends JSplitPane implements 
	FrameContent, ActionListener, Messenger.Listener, GenericObjectListener.Listener, 
	ItemListener, ChangeListener, MouseListener, ModelListener{
	
	/**
	 * Built lazily by runWizard and set back to null by setModel, so a newly installed model gets
	 * a fresh wizard state and dialog.
	 */
	WizardState wizardState;
	WizardDialog wizardDialog;
	protected PlotPanel topCanvas;
	protected PlotPanel bottomCanvas;
	/**
	 * Created in buildTreePanel with a placeholder model; setModel and expandAllRows later install
	 * treeModel into it.
	 */
	protected JTree modelTree; 
	/**
	 * Placed under the tree in the left split; its canvas sends clicks to eventNotifier, and
	 * updateSelectedLayers marks the active sections on it.
	 */
	protected ModelPanel topPanel = new ModelPanel(true, false);
	/**
	 * Shown as the first right-hand tab and reloaded together with topPanel.
	 */
	protected ModelPanel bottomPanel = new ModelPanel(false, true);
	/**
	 * Installed as the top canvas's event handler; runNextCalculation reads its start and end
	 * coordinates, and its dragging and cancelled flags suppress a calculation.
	 */
	protected ClickEventHandler eventNotifier = new ClickEventHandler();
	/**
	 * Replaced by buildRightTabs before the constructor uses it; its items and plots lists are
	 * read with the same index, one entry per section.
	 */
	protected  ModelListPane sectionList = new ModelListPane(3);
	/**
	 * The active model, null until the first successful setModel.
	 */
	DelayModel model; 
	/**
	 * Rebuilt around the active model by setModel and reinstalled into the tree by expandAllRows.
	 */
	TreeModelAdapter treeModel;
	
	/**
	 * Read by fixed index throughout the class for titles, captions, button labels and history-log
	 * text, and filled once by the static initializer below.
	 */
	private static final String[] STRINGS;

	// decodes the packed string table
	static {
		String[] decoded = new String[63];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u001d';
		int position = -1;
		outer: while (true) {
			int key = 51;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\f';
								position = -1;
								break;
						}
						key = 61;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 54;
							break;
						case 1:
							mask = 77;
							break;
						case 2:
							mask = 47;
							break;
						case 3:
							mask = 7;
							break;
						case 4:
							mask = 66;
							break;
						case 5:
							mask = 95;
							break;
						default:
							mask = 57;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
	/**
	 * Metadata for the hosting frame; the panel cannot be closed by the user.
	 */
	@Override public String getTitle() {return STRINGS[33];}
	@Override public String getIconPath() {return STRINGS[60];}
	@Override public String getPanelName() {return STRINGS[2];}
	@Override public boolean isClosable() {return false;}

	/**
	 * Order matters: buildLeftTabs creates modelTree and fills countCombo, and both must exist
	 * before loadSelectedModel and setSectionCount run at the end.
	 */
	public DelayTimeWizardPanel(){
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			setRightComponent(buildRightTabs());
			setLeftComponent(buildLeftTabs());
			// Registers for ProjectPolygonModified so both model panels reload when polygons
			// change.
			Messenger.singleton().addListener(this);
			reloadModelNames();
			loadSelectedModel();
			// countCombo holds the section count minus one, so the default index 2 gives three
			// sections.
			sectionList.setSectionCount(countCombo.getSelectedIndex() +1);
		} catch (Exception e_1) {ExceptionMonitor.add(e_1);}
	}
	
	/**
	 * Asks the shared component manager to show the ASCII editor, identified by its class name.
	 */
	protected void showAsciiComponent() throws Exception {
		try {
			IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
			String dp = com.BrasaLin.Windows.ASCII.AsciiEditor2.class.getName();
			cm.showComponent(dp, STRINGS[43], STRINGS[42], false);
        } catch (Exception e_1) {ExceptionMonitor.add(e_1);}
	}
	
	/**
	 * These three radios share radioGroup, and each enables its matching text field only once,
	 * when buildParameterPanel runs.
	 */
	protected JRadioButton fileRadio = new JRadioButton(STRINGS[24]);
	protected JRadioButton pathRadio = new JRadioButton(STRINGS[38]);
	protected JRadioButton inputRadio = new JRadioButton(STRINGS[35]);
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField nameField = new JTextField(STRINGS[14]);
	protected JTextField pathField = new JTextField(STRINGS[52]);
	protected JTextField sourceField = new JTextField(STRINGS[25]);
	protected JTextField fileField = new JTextField(STRINGS[26]);
	protected JButton addButton;
	JButton showAsciiButton, wizardButton, renameButton, deleteButton;
	protected JTextField delayField = new JTextField(STRINGS[15]);
	protected JTextField rateField = new JTextField(STRINGS[47]);
	protected JCheckBox optionCheck = new JCheckBox(STRINGS[0]);
	protected JCheckBox zeroMeanCheck = new JCheckBox(STRINGS[17]);
	protected JTextField zeroMeanField = new JTextField("");
	protected JCheckBox tieCheck = new JCheckBox(STRINGS[53]);
	protected JTextField tieField = new JTextField(STRINGS[16]);
	protected JButton runButton;
	protected JRadioButton intervalRadio = new JRadioButton(STRINGS[18]);
	protected JRadioButton meanRadio = new JRadioButton(STRINGS[34]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected ButtonGroup modeGroup = new ButtonGroup();
	protected JTextField scaleField = new JTextField(STRINGS[6]);
	
	protected ComboStringListWrapper modelSelector = new ComboStringListWrapper();
	/**
	 * Starts true so selector events fired while the panel is being built do not load a model;
	 * reloadModelNames clears it.
	 */
	protected boolean suppressEvents = true;
	/**
	 * Number of choices offered in countCombo, labelled from 1 up to this value.
	 */
	protected int maxCount = 4;
	/**
	 * Slot the next plot click will fill; it wraps to 0 once it passes the selected section count.
	 */
	protected int currentIndex = 0;
	protected JComboBox<String> countCombo = new JComboBox<String>();
	protected JCheckBox sectionsCheck = new JCheckBox(STRINGS[7]);
	
	/**
	 * A null or empty selection leaves the current model unchanged; otherwise a new DelayModel is
	 * opened from the selected string and made active.
	 */
	protected void loadSelectedModel() {
		try {
			String path = modelSelector.getSelectedString();
			if(path == null) return;
			if(path.length() < 1) return;
			DelayModel m = new DelayModel(path);
			setModel(m);
		} catch (Exception e_1) {ExceptionMonitor.add(e_1);}
	}
	
	/**
	 * Recomputes every item in sectionList from its own stored endpoints, not only the selected
	 * ones, using meanRadio to pick the mode. The first failure stops the loop and is reported.
	 */
	protected void runCalculations() {
		try {
			int count = sectionList.items.size();
			double scale = Tools_Widget.extractDouble(scaleField, 100, 1, 10000);
			for(int ii = 0; ii < count; ii++){
				ModelItem item = sectionList.items.get(ii);
				try {
					item.calculate(model, item.startX, item.startY, 
						item.endX, item.endY,
						meanRadio.isSelected(), scale);
					sectionList.plots.get(ii).getCanvas().refresh();
				} catch (Exception e){throw e;}
			}
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	/**
	 * Fills one section from the latest click and then advances. Example: with index 2 selected
	 * (three sections), successive clicks fill slots 0, 1 and 2, and the fourth click finds 3 > 2
	 * and restarts at slot 0. A negative index is raised to 0 first.
	 */
	protected void runNextCalculation() {
		try{
			while(currentIndex < 0){
				currentIndex++;
			}
			try {
				if(currentIndex > countCombo.getSelectedIndex()) {
					currentIndex = 0;
				}
			} catch (Exception e) {throw e;}
			
			ModelItem item = sectionList.items.get(currentIndex);
			double scale = Tools_Widget.extractDouble(scaleField, 100, 1, 10000);
			item.calculate(model, eventNotifier.startX, eventNotifier.startY, 
				eventNotifier.endX, eventNotifier.endY,
				meanRadio.isSelected(), scale);
			sectionList.plots.get(currentIndex).getCanvas().refresh();
			// Highlights the currently selected sections on topPanel before the slot advances.
			updateSelectedLayers();
			currentIndex++; 
			topPanel.plotPanel.getCanvas().repaint();
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}

	/**
	 * Model selector changes are ignored while suppressEvents is set, and plot events are ignored
	 * while a drag is still in progress or the gesture was cancelled.
	 */
	public void handleGenericObjectListener(Object source, Object data) {
		// calculate item for clicked position
		try {
			if(source == modelSelector) {
				if(suppressEvents) return;
				loadSelectedModel();
			}
			if(source == eventNotifier){
				if(eventNotifier.dragging) return;
				if(eventNotifier.cancelled) return;
				runNextCalculation();
			}
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	/**
	 * Shows a notice, then opens the shared default model path only if DelayModel.exists confirms
	 * it; otherwise the current model stays.
	 */
	void openDefaultModel() {
		try {
			new NoticeDialog(null, STRINGS[36]);
			String path = SharedApplicationData.singleton().modelPath;
			if(DelayModel.exists(path)){
				DelayModel model = new DelayModel(path);
				setModel(model); 
			}
		} catch (Exception e_1) {ExceptionMonitor.add(e_1);}
	}
	
	/**
	 * Passing the active instance returns at once, so a model is never closed and then
	 * reinstalled. If closing the old model throws, the outer catch reports it and the old model
	 * stays active.
	 */
	protected void setModel(DelayModel model_1){
		try {
			if(model_1 == model) return;
			try {
				if(model != null){
					model.close();
				}
			} catch (Exception e){throw e;}
			
			// Clearing the wizard forces runWizard to build state over the new model rather than
			// the closed one.
			wizardDialog = null;
			wizardState = null;
			
			model = model_1;
			treeModel = new TreeModelAdapter(model);
			model.setFlag(0, true);
			// Registering as listener lets the model call expandAllRows when its content changes.
			model.addModelListener(this);
			modelTree.setModel(treeModel);
			topPanel.setModel(model_1);
			bottomPanel.setModel(model_1);
		} catch (Exception e_1) {ExceptionMonitor.add(e_1);}
	}
	
	/**
	 * After an accepted dialog, the new model is opened, the name list is refreshed and the
	 * selector is pointed at the new name. suppressEvents is raised around that selection so the
	 * selector does not open a second copy through loadSelectedModel.
	 */
	protected void importModel(){
		try {
			NewModelDialog nmd = new NewModelDialog();
			nmd.showDialog();
			if(nmd.isAccepted()){
				DelayModel nmodel = new DelayModel(nmd.getModelPath());
				reloadModelNames();
				suppressEvents = true;
				modelSelector.setPreferredSelected(nmodel.getName());
				suppressEvents = false;
				setModel(nmodel);
			}
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}

	@Override public void stateChanged(ChangeEvent arg0) {}
	
	/**
	 * Collects the first selectedIndex + 1 items, for example items 0 to 2 when index 2 is chosen,
	 * and hands them to topPanel.
	 */
	protected void updateSelectedLayers() {
		try {
			ArrayList<ModelItem> selected = new ArrayList<ModelItem>();
			for(int ii = 0; ii <= countCombo.getSelectedIndex(); ii++){
				try {
					ModelItem item = sectionList.items.get(ii);
					selected.add(item);
				} catch (Exception e) {throw e;}
			}
			topPanel.setSelectedItems(selected);
			
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}

	/**
	 * Changing the section count restarts click filling at slot 0 and resizes the section list. A
	 * JComboBox fires an ItemEvent for both the deselected and the selected entry, so this branch
	 * runs twice per change.
	 */
	@Override public void itemStateChanged(ItemEvent arg0) {
		try {
			if(arg0.getSource() ==  countCombo){
				currentIndex = 0;
				sectionList.setSectionCount(countCombo.getSelectedIndex() +1);
				updateSelectedLayers();
			}
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	/**
	 * Returns null after reporting an exception, so callers must handle null.
	 */
	protected Database getProjectDatabase(){
		try {
			return RefractionContext.singleton().getDatabase();
		} catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}

	/**
	 * Also handles the broadcast this panel sends itself after deleteButton clears the polygons.
	 */
	@Override
	public void handleMessenger(Messenger.Message message, Object sender, Object intent) {
		try {
			if(message == Messenger.Message.ProjectPolygonModified){
				topPanel.reload();
				bottomPanel.reload();
			}
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		try {
			// Import returns immediately; the remaining sources are compared one after another.
			if(addButton == arg0.getSource()){
				importModel(); return;
			}
		if(arg0.getSource() == showAsciiButton) showAsciiComponent();
		if(arg0.getSource() == wizardButton) runWizard();
		// Clears every project polygon, refreshes the context and broadcasts the change, which
		// comes back through handleMessenger to reload both panels.
		if(arg0.getSource() == deleteButton){
			RefractionContext.singleton().getPolygons().clear();
			RefractionContext.singleton().refresh();
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
		}
		if(arg0.getSource() == sectionsCheck) {
			sectionList.setSectionsVisible(sectionsCheck.isSelected());
		}
		// The name and description are changed only when the dialog is accepted.
		if(arg0.getSource() == renameButton){
			RenameDialog dialog = new RenameDialog(model);
			dialog.showDialog();
			if(dialog.isAccepted()){
				String rename = dialog.getModelName();
				String describe = dialog.getDescription();
				model.setNameAndDescription(rename, describe);
			}
		}
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	/**
	 * The first tab holds the selector, buttons, tree and plot, and the second holds the section
	 * options. Returns null if building fails.
	 */
	protected JComponent buildLeftTabs() {
		try {
			JTabbedPane tabber = new JTabbedPane();
			tabber.addTab(STRINGS[44], buildTreePanel());
			tabber.addTab(STRINGS[10], buildDelayPanel());
			return tabber;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	
	/**
	 * Builds the model plot tab, then replaces sectionList with a new pane and shows it as the
	 * second tab.
	 */
	protected JComponent buildRightTabs() {
		try {
			JTabbedPane tabber = new JTabbedPane();
			tabber.addTab(STRINGS[62], bottomPanel);
			bottomPanel.plotPanel.getCanvas().setup();
			sectionList = new  ModelListPane(4);
			tabber.addTab(STRINGS[56], sectionList);
			return tabber;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	/**
	 * The radio choice enables its text field only at build time; later radio clicks have no
	 * branch in actionPerformed.
	 */
	protected JComponent buildParameterPanel(){
		try {
			LinearLayoutWidget lw = LinearLayoutWidget.vert(0, null);
			radioGroup.add(fileRadio);
			radioGroup.add(pathRadio);
			radioGroup.add(inputRadio);
			fileRadio.setSelected(true);
			fileRadio.addActionListener(this);
			pathRadio.addActionListener(this);
			inputRadio.addActionListener(this);
			
			// Each group appears as a grid or vertical section with its own caption, stacked in
			// the outer vertical layout.
			GridLayoutWidget gw = lw.createGridLayoutWidget(3,  STRINGS[3], 0);
			int row = 0;
			gw.addSimple(row++, fileRadio, fileField);
			gw.addSimple(row++, pathRadio, pathField);
			gw.addSimple(row++, inputRadio, sourceField);
			fileField.setEnabled(fileRadio.isSelected());
			pathField.setEnabled(pathRadio.isSelected());
			sourceField.setEnabled(inputRadio.isSelected());

			gw = lw.createGridLayoutWidget(0, STRINGS[19], 0);
			row = 0;
			gw.addSimple(row++, new JLabel(STRINGS[27]), delayField);
			gw.addSimple(row++, new JLabel(STRINGS[9]), rateField);
			
			String caption = STRINGS[21];
			LinearLayoutWidget lvertw = lw.createVertical(0, STRINGS[1], 0);
			lvertw.addComponent(new JLabel(caption, JLabel.CENTER), 0);
			lvertw.addComponent(zeroMeanCheck, 0);
			zeroMeanCheck.setSelected(true);
			lvertw.addHorzPair(new JLabel(STRINGS[13]), 0, zeroMeanField, 10);

			caption = STRINGS[48];
			lvertw = lw.createVertical(0, STRINGS[31], 0);
			lvertw.addComponent(new JLabel(caption, JLabel.CENTER), 0);
			lvertw.addComponent(tieCheck, 0);
			tieCheck.setSelected(false);
			lvertw.addHorzPair(new JLabel(STRINGS[39]), 0, tieField, 10);
			
			lw.addHorzPair(new JLabel(STRINGS[32]), 0, nameField, 10);
			lw.addComponent(optionCheck, 0);
			runButton = lw.createButton(STRINGS[23], this, 0);
			lw.addComponent(statusLabel, 0);
			lw.addStretch(10);
			return lw;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	
	/**
	 * Builds the section-count combo, the visibility toggle and the interval or mean mode choice,
	 * then shrinks the fonts by 2.
	 */
	protected JComponent buildDelayPanel(){
		try {
			JPanel panelOne = new JPanel();
			panelOne.setLayout(new BorderLayout());
			String lab = null;
			LinearLayoutWidget lw = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, lab);
			for(int ii = 1; ii <= maxCount; ii++){
				try {
					String labe = Integer.toString(ii) + STRINGS[28];
					countCombo.addItem(labe);
				} catch (Exception e) {throw e;}
			}
			// The default index is selected before the item listener is added, so this initial
			// choice does not reach itemStateChanged.
			countCombo.setSelectedIndex(2);
			countCombo.addItemListener(this);
			lw.addComponent(countCombo, 0);
			lw.addComponent(sectionsCheck, 0);
			sectionsCheck.setSelected(true);
			sectionsCheck.addActionListener(this);
			
			GridLayoutWidget gw = lw.createGridLayoutWidget(3, STRINGS[50], 0);
			int row = 0;
			gw.addSimple(row++, intervalRadio, meanRadio);
			gw.addSimple(row++, new JLabel(STRINGS[20]), scaleField);
			modeGroup.add(intervalRadio);
			modeGroup.add(meanRadio);
			// Mean mode is the default passed to item.calculate.
			meanRadio.setSelected(true);
			Tools_FontChanger.changeSizeOfFont(lw, -2, null, true);
			panelOne.add(lw, STRINGS[8]);
			return panelOne;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	
	/**
	 * The tree first shows an empty DelayModel until setModel installs a real one.
	 */
	protected JComponent buildTreePanel(){
		try {
			JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			LinearLayoutWidget lw = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget lh = lw.createHorizontal(0, STRINGS[49], 0);
			lh.addComponent(modelSelector, 10);
			modelSelector.listener().addListener(this);
			addButton = lh.createButton(STRINGS[37], this, 0);
			LinearLayoutWidget hw = LinearLayoutWidget.horz(0, null);
			showAsciiButton = hw.createButton(STRINGS[61], this, 1);
			wizardButton = hw.createButton(STRINGS[54], this, 1);
			renameButton = hw.createButton(STRINGS[51], this, 1);
			deleteButton = hw.createButton(STRINGS[55], this, 0);
			lw.addComponent(hw, 0);
			JLabel testlab = new JLabel(STRINGS[58], SwingConstants.LEFT);
			testlab.setForeground(Color.blue);
			testlab.setBorder(BorderFactory.createRaisedBevelBorder());
			lw.addComponent(testlab, 0);
			JLabel editlabo = new JLabel(STRINGS[5], SwingConstants.LEFT);
			editlabo.setForeground(Color.blue);
			editlabo.setBorder(BorderFactory.createRaisedBevelBorder());
			lw.addComponent(editlabo, 0);
			DelayModel ammodel = new DelayModel();
			TreeModelAdapter treeModel = new TreeModelAdapter(ammodel);
			modelTree = new JTree();
			modelTree.setModel(treeModel);
			modelTree.addMouseListener(this);
			treeScroll = new JScrollPane(modelTree);
			lw.addComponent(treeScroll, 10);
			mainPane.setTopComponent(lw);
			mainPane.setBottomComponent(topPanel);
			mainPane.setOneTouchExpandable(true);
			mainPane.setDividerLocation(0.5);
			// The canvas is set up before eventNotifier is installed, and this panel then listens
			// to the notifier for clicks.
			topPanel.plotPanel.getCanvas().setup();
			topPanel.plotPanel.getCanvas().setEventHandler(eventNotifier);
			eventNotifier.addListener(this);
			return mainPane;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	
	/**
	 * suppressEvents wraps the list refresh so the selector's change events do not load a model.
	 * If listing fails, the flag stays true and selector changes remain ignored.
	 */
	protected void reloadModelNames(){
		try {
			suppressEvents = true;
			ArrayList<String> ns = DelayModel.listModelNames();
			modelSelector.setStringArray(ns);
			suppressEvents = false;
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
    /**
     * The first call builds the state and four pages; later calls reset and reload the existing
     * state. A cancelled dialog returns without applying anything.
     */
    protected void runWizard(){
    	try {
    		if(wizardDialog == null){
    			wizardState = new WizardState(model);
    			ArrayList<WizardPage> pageList = new ArrayList<WizardPage>();
    			ModelNamePage page1 = new ModelNamePage(wizardState);
    			DelayModelPage page2 = new DelayModelPage(wizardState);
    			SetupStep page3 = new SetupStep(wizardState);
    			ResultStep page4 = new ResultStep(wizardState); try {
	    			pageList.add(new WizardPage(page1, STRINGS[29], STRINGS[59]));
	    			pageList.add(new WizardPage(page2, STRINGS[22], STRINGS[46]));
	    			pageList.add(new WizardPage(page3, STRINGS[41], STRINGS[30]));
	    			pageList.add(new WizardPage(page4, STRINGS[45], STRINGS[57]));
	    			wizardDialog = new WizardDialog(pageList, STRINGS[11], 600, 550);
    			} catch (Exception e) {throw e;}
    		} else{
    			try {
    				wizardState.reset();
    				wizardState.reload();
    			} catch (Exception e) {throw e;}
    		}
    		wizardDialog.showDialog();
    		if(!wizardDialog.accepted) return;
    		try {
    			// On accept, the state is applied and both panels are refreshed. The name and
    			// description are both set to the wizard's model name, and summary lines are
    			// written to the project history log.
    			wizardState.apply();
    			bottomPanel.setModel(model);
    			topPanel.setModel(model);
        		model.setNameAndDescription(wizardState.modelName, wizardState.modelName);
        		RefractionContext.singleton().getProject().getHistoryLog().addWithTime(STRINGS[40] + wizardState.modelName);
        		RefractionContext.singleton().getProject().getHistoryLog().add(wizardState.describeModel());
        		RefractionContext.singleton().getProject().getHistoryLog().add(wizardState.describeSetup());
        		RefractionContext.singleton().getProject().getHistoryLog().add(wizardState.describeResult());
				// Extra log lines record zero-mean or tie-to-another mode, the tie line including
				// its target, before the log is saved.
				if(wizardState.delayMode ==  DelayCalculator.DelayMode.ZeroMean){
					RefractionContext.singleton().getProject().getHistoryLog().add(STRINGS[12]);
				} 
			} catch (Exception e) {throw e;}
			try {
				if(wizardState.delayMode ==  DelayCalculator.DelayMode.TieToAnother){
					RefractionContext.singleton().getProject().getHistoryLog().add(STRINGS[4] + wizardState.tieTarget);
				}
			} catch (Exception e) {throw e;}
    		RefractionContext.singleton().getProject().getHistoryLog().save();
    	} catch (Exception e) {ExceptionMonitor.add(e);}
    }
    
    JScrollPane treeScroll;
	
	/**
	 * Maps the click to the closest tree row, and an ElementNode resolves to its owning ModelNode.
	 * Only Elevation and Velocity nodes open the edit dialog.
	 */
	@Override public void mouseClicked(MouseEvent arg0) {
		try {
			Point point = arg0.getLocationOnScreen();
			point = arg0.getPoint();
			ModelNode node = null;
			TreePath pathLoc = modelTree.getClosestPathForLocation(point.x, point.y);
			Object path = pathLoc.getLastPathComponent();
			if(path == null) return;
			if(path instanceof ModelNode){
				node = (ModelNode) path;
			}
			if(path instanceof ElementNode){
				ElementNode enode = (ElementNode) path;
				node = enode.getNode();
			}
			if(node == null) return;
			if(node.getType() == NodeType.Elevation ||
				node.getType() == NodeType.Velocity){
				
				EditPointDialog dialog = new EditPointDialog(node, model);
				dialog.showDialog();
				if(dialog.isAccepted()){
					double value = dialog.getValue();
					NodeValue nodeValue = node.getNodeValue();
					DelayTimeSettings settings = dialog.getSettings();
					// After an accepted edit the node is updated, both plots are repainted, every
					// section is recomputed and the model is saved under its current name.
					model.updateNode(settings, nodeValue, node, value);
					bottomPanel.plotPanel.repaint();
					topPanel.plotPanel.repaint();
					runCalculations();
					model.save(model.getName(), true);
				}
			}
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}

	@Override public void mousePressed(MouseEvent arg0) {}
	@Override public void mouseReleased(MouseEvent arg0) {}
	@Override public void mouseEntered(MouseEvent arg0) {}
	@Override public void mouseExited(MouseEvent arg0) {}

	/**
	 * Reinstalling treeModel refreshes the tree from the model's current content, and the loop
	 * then expands the rows counted before it starts.
	 */
	@Override
	public void expandAllRows(Object eventount, String eventetype) {
		try {
			modelTree.setModel(treeModel);
			int rowCount = modelTree.getRowCount();
			for(int ii = 0; ii < rowCount; ii++) {
				try {
					modelTree.expandRow(ii);
				} catch (Exception e) {throw e;}
			}
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
}
