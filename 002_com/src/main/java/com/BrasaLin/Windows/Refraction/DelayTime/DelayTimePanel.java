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
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayConfig;
import com.BrasaLin.Refraction.DelayTime.DelayCorrection;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayCategory;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayEditDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayFinishPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayInfoDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayLevel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayLevelSet;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayOffsetPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayRange;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelaySourcePage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTiePage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTreeGroupNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTreeNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayViewPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayWizardState;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelImportDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelRenameDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog;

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

public class DelayTimePanel extends JSplitPane
		implements FrameContent, ActionListener, Messenger.Listener, GenericObjectListener.Listener, ItemListener, ChangeListener, MouseListener,
		ModelListener {
	DelayWizardState wizard;
	WizardDialog wizardDialog;

	protected com.BrasaLin.Windows.Java2D.MapPanel graphView;
	protected com.BrasaLin.Windows.Java2D.MapPanel profileView;
	protected JTree tree;

	protected DelayViewPanel editorPanel = new DelayViewPanel(true, false);
	protected DelayViewPanel resultsPanel = new DelayViewPanel(false, true);
	protected com.BrasaLin.Windows.Java2D.UserEventHandler.BoxSelectHandler eventHandler = new com.BrasaLin.Windows.Java2D.UserEventHandler.BoxSelectHandler();
	protected DelayLevelSet delaySet = new DelayLevelSet(3);

	DelayModel model;
	DelayTreeModel treeModel;

	protected JButton openButton;
	protected ComboStringListWrapper modelCombo = new ComboStringListWrapper();
	protected boolean updating = true;

	JScrollPane treeScroll;
	JButton helpButton;
	JButton editButton;
	JButton propertiesButton;
	JButton saveButton;

	// setup panel
	protected JButton actionButton;
	protected ButtonGroup unitGroup = new ButtonGroup();
	protected JRadioButton firstModeRadio = new JRadioButton(strings[54]);
	protected JRadioButton secondModeRadio = new JRadioButton(strings[20]);
	protected JRadioButton thirdModeRadio = new JRadioButton(strings[62]);
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField nameField = new JTextField(strings[14]);
	protected JTextField secondValueField = new JTextField(strings[4]);
	protected JTextField thirdValueField = new JTextField(strings[37]);
	protected JTextField firstValueField = new JTextField(strings[0]);
	protected JTextField startField = new JTextField(strings[52]);
	protected JTextField endField = new JTextField(strings[26]);
	protected JCheckBox applyCheck = new JCheckBox(strings[11]);
	protected JCheckBox zeroMeanCheck = new JCheckBox(strings[34]);
	protected JTextField offsetField = new JTextField("");
	protected JCheckBox tieCheck = new JCheckBox(strings[55]);
	protected JTextField tieField = new JTextField(strings[47]);

	protected JRadioButton linearRadio = new JRadioButton(strings[21]);
	protected JRadioButton logRadio = new JRadioButton(strings[36]);
	protected ButtonGroup scaleGroup = new ButtonGroup();
	protected JTextField factorField = new JTextField(strings[41]);
	protected int levelCount = 4;
	protected int currentIndex = 0;

	// level panel
	protected JComboBox<String> levelCombo = new JComboBox<String>();
	protected JCheckBox optionCheck = new JCheckBox(strings[60]);

	private static final String[] strings;
	static {
		// unpacks the string table used by this class
		String[] decoded = new String[63];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		outer: while (true) {
			int seed = 75;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (currentStage) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0006';
								position = -1;
								break;
						}
						seed = 105;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int key;
					switch (index % 7) {
						case 0:
							key = 78;
							break;
						case 1:
							key = 45;
							break;
						case 2:
							key = 20;
							break;
						case 3:
							key = 37;
							break;
						case 4:
							key = 65;
							break;
						case 5:
							key = 55;
							break;
						default:
							key = 45;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ key));
					index++;
				}
			}
		}
	}

	@Override
	public String getTitle() {
		return strings[6];
	}

	@Override
	public String getDescription() {
		return strings[8];
	}

	@Override
	public String getIconName() {
		return strings[22];
	}

	@Override
	public boolean canClose() {
		return false;
	}

	public DelayTimePanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			this.setRightComponent(createRightComponent());
			this.setLeftComponent(createLeftComponent());
			Messenger.singleton().addListener(this);

			this.reloadModelNames();
			this.loadSelectedModel();
			// reload the levels
			int count = this.levelCombo.getSelectedIndex() + 1;
			this.delaySet.setLevelCount(count);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void showHelp() throws Exception {
		try {
			SharedApplicationData.singleton().getComponentManager().showComponent(com.BrasaLin.Windows.ASCII.TableViewPanel.class.getName(),
					strings[9], strings[1], false);
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void loadSelectedModel() {
		try {
			String name = this.modelCombo.getSelectedString();
			if (name == null)
				return;
			if (name.length() < 1)
				return;
			DelayModel newModel = new DelayModel(name);
			this.setModel(newModel);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void recalculate() {
		try {
			int saveLevel = this.delaySet.levels.size();
			double maxPower = Tools_Widget.extractDouble(factorField, 100.0, 1.0, 10000.0);
			for (int i = 0; i < saveLevel; i++) {
				DelayLevel each = delaySet.levels.get(i);
				each.calculate(model, each.x1, each.y1, each.x2, each.y2, this.logRadio.isSelected(), maxPower);
				delaySet.levelViews.get(i).getCanvas().rebuild();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void advanceDelay() {
		try {
			while (this.currentIndex < 0)
				this.currentIndex++;

			if (this.currentIndex > this.levelCombo.getSelectedIndex())
				this.currentIndex = 0;

			DelayLevel set = delaySet.levels.get(currentIndex);

			double maxPower = Tools_Widget.extractDouble(factorField, 100.0, 1.0, 10000.0);
			set.calculate(model, this.eventHandler.x1, this.eventHandler.y1, this.eventHandler.x2, this.eventHandler.y2, this.logRadio.isSelected(), maxPower);
			delaySet.levelViews.get(currentIndex).getCanvas().rebuild();
			this.refreshLevels();
			currentIndex++;
			editorPanel.mapPanel.getCanvas().repaint();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object object, Object info) {
		try {
			if (object == this.modelCombo) {
				if (this.updating) // between disable / enable
					return;
				this.loadSelectedModel();
			}
			if (object == this.eventHandler) {
				if (this.eventHandler.dragging)
					return;
				if (eventHandler.cancelled)
					return;
				this.advanceDelay();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	void loadDefaultModel() {
		try {
			@SuppressWarnings("unused")
			DelayInfoDialog info = new DelayInfoDialog(null, strings[58]);

			String fullName = SharedApplicationData.singleton().defaultModelFile;
			if (DelayModel.exists(fullName)) {
				DelayModel newModel = new DelayModel(fullName);
				this.setModel(newModel);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void setModel(DelayModel newModel) {
		try {
			if (newModel == this.model)
				return;

			if (this.model != null)
				this.model.close();

			this.wizardDialog = null;
			this.wizard = null;
			this.model = newModel;
			this.treeModel = new DelayTreeModel(this.model);
			this.model.setLevelEnabled(0, true);
			this.model.setListener(this);
			this.tree.setModel(this.treeModel);
			this.editorPanel.setModel(newModel);
			this.resultsPanel.setModel(newModel);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void importModel() {
		try {
			ModelImportDialog dialog = new ModelImportDialog();
			dialog.showDialog();
			if (dialog.isAccepted()) {
				String fileName = dialog.getFileName();
				DelayModel imported = new DelayModel(fileName);
				this.reloadModelNames();
				this.updating = true;
				this.modelCombo.setPreferredSelected(imported.getName());
				this.updating = false;
				this.setModel(imported);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
	}

	protected void refreshLevels() {
		try {
			ArrayList<DelayLevel> list = new ArrayList<DelayLevel>();
			for (int i = 0; i <= this.levelCombo.getSelectedIndex(); i++)
				list.add(this.delaySet.levels.get(i));
			editorPanel.setLevels(list);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		try {
			Object spot = arg0.getSource();
			if (spot == this.levelCombo) {
				this.currentIndex = 0;
				this.delaySet.setLevelCount(this.levelCombo.getSelectedIndex() + 1);
				this.refreshLevels();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected DatabaseAccess getDatabase() {
		try {
			return RefractionSession.getInstance().getDatabase();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	@Override
	public void handleMessenger(com.SoldeBex.Shared.Messenger.Message message, Object info, Object message2) {
		try {
			if (message == Messenger.Message.ProjectPolygonModified) {
				this.editorPanel.refresh();
				this.resultsPanel.refresh();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (openButton == event.getSource())
				this.importModel();
			if (event.getSource() == this.helpButton)
				this.showHelp();
			if (event.getSource() == this.editButton)
				this.runWizard();
			if (event.getSource() == this.saveButton) {
				RefractionSession.getInstance().getDelayTable().apply();
				RefractionSession.getInstance().updateProject();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
			}
			if (event.getSource() == optionCheck)
				delaySet.setOption(optionCheck.isSelected());

			if (event.getSource() == this.propertiesButton) {
				ModelRenameDialog modelDialog = new ModelRenameDialog(this.model);
				modelDialog.showDialog();
				if (modelDialog.isAccepted()) {
					String name = modelDialog.getModelName();
					String description = modelDialog.getDescription();
					this.model.setProperties(name, description);
				}
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected JComponent createLeftComponent() {
		JComponent result = null;
		try {
			JTabbedPane pane = new JTabbedPane();
			pane.addTab(strings[23], createTreePanel());
			pane.addTab(strings[33], createLevelPanel());
			result = pane;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return result;
	}

	protected JComponent createRightComponent() {
		JComponent result = null;
		try {
			JTabbedPane pane = new JTabbedPane();
			pane.addTab(strings[51], this.resultsPanel);
			this.resultsPanel.mapPanel.getCanvas().initialize();
			this.delaySet = new DelayLevelSet(4);
			pane.addTab(strings[35], this.delaySet);

			result = pane;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return result;
	}

	protected JComponent createSettingsPanel() {
		JComponent result = null;
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);

			this.unitGroup.add(this.firstModeRadio);
			this.unitGroup.add(this.secondModeRadio);
			this.unitGroup.add(this.thirdModeRadio);
			this.firstModeRadio.setSelected(true);
			this.firstModeRadio.addActionListener(this);
			this.secondModeRadio.addActionListener(this);
			this.thirdModeRadio.addActionListener(this);
			GridLayoutWidget radioLayout = layout.createGridLayoutWidget(3, strings[49], 0);
			int row = 0;
			radioLayout.addSimple(row++, this.firstModeRadio, this.firstValueField);
			radioLayout.addSimple(row++, this.secondModeRadio, this.secondValueField);
			radioLayout.addSimple(row++, this.thirdModeRadio, this.thirdValueField);
			this.firstValueField.setEnabled(this.firstModeRadio.isSelected());
			this.secondValueField.setEnabled(this.secondModeRadio.isSelected());
			this.thirdValueField.setEnabled(this.thirdModeRadio.isSelected());
			// next panel
			GridLayoutWidget gridLayout = layout.createGridLayoutWidget(0, strings[16], 0);
			row = 0;
			gridLayout.addSimple(row++, new JLabel(strings[57]), this.startField);
			gridLayout.addSimple(row++, new JLabel(strings[45]), this.endField);

			String sectionTitle = strings[48];
			LinearLayoutWidget vertLayout = layout.createVertical(0, strings[42], 0);
			vertLayout.addComponent(new JLabel(sectionTitle, JLabel.CENTER), 0);
			vertLayout.addComponent(this.zeroMeanCheck, 0);
			this.zeroMeanCheck.setSelected(true);
			vertLayout.addHorzPair(new JLabel(strings[28]), 0, this.offsetField, 10);

			sectionTitle = strings[53];
			vertLayout = layout.createVertical(0, strings[19], 0);
			vertLayout.addComponent(new JLabel(sectionTitle, JLabel.CENTER), 0);
			vertLayout.addComponent(this.tieCheck, 0);
			this.tieCheck.setSelected(false);
			vertLayout.addHorzPair(new JLabel(strings[32]), 0, this.tieField, 10);

			layout.addHorzPair(new JLabel(strings[44]), 0, this.nameField, 10);
			layout.addComponent(this.applyCheck, 0);

			this.actionButton = layout.createButton(strings[2], this, 0);
			layout.addComponent(this.statusLabel, 0);
			layout.addStretch(10);

			result = layout;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return result;
	}

	protected JComponent createLevelPanel() {
		JComponent result = null;
		try {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			// add the combo to select the level
			for (int i = 1; i <= this.levelCount; i++) {
				String suffix = strings[29];
				String text = Integer.toString(i) + suffix;
				this.levelCombo.addItem(text);
			}
			this.levelCombo.setSelectedIndex(2);
			this.levelCombo.addItemListener(this);
			layout.addComponent(this.levelCombo, 0);
			layout.addComponent(this.optionCheck, 0);
			this.optionCheck.setSelected(true);
			this.optionCheck.addActionListener(this);

			String sectionTitle = strings[43];
			GridLayoutWidget gridLayout = layout.createGridLayoutWidget(3, sectionTitle, 0);
			int row = 0;
			gridLayout.addSimple(row++, this.linearRadio, this.logRadio);
			gridLayout.addSimple(row++, new JLabel(strings[5]), this.factorField);
			this.scaleGroup.add(this.linearRadio);
			this.scaleGroup.add(this.logRadio);
			this.logRadio.setSelected(true);

			Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			panel.add(layout, strings[46]);

			result = panel;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return result;
	}

	protected JComponent createTreePanel() {
		JComponent result = null;
		try {
			JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget chooser = layout.createHorizontal(0, strings[10], 0);
			chooser.addComponent(this.modelCombo, 10);
			this.modelCombo.listener().addListener(this);
			this.openButton = chooser.createButton(strings[24], this, 0);

			LinearLayoutWidget navigation = LinearLayoutWidget.horz(0, null);
			this.helpButton = navigation.createButton(strings[27], this, 1);
			this.editButton = navigation.createButton(strings[13], this, 1);
			this.propertiesButton = navigation.createButton(strings[61], this, 1);
			this.saveButton = navigation.createButton(strings[31], this, 0);
			layout.addComponent(navigation, 0);
			JLabel label = new JLabel(strings[59], JLabel.LEFT);
			label.setForeground(Color.blue);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			layout.addComponent(label, 0);
			label = new JLabel(strings[38], JLabel.LEFT);
			label.setForeground(Color.blue);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			layout.addComponent(label, 0);

			// create empty model to fill the tree structure
			DelayModel nullModel = new DelayModel();
			DelayTreeModel nullTreeModel = new DelayTreeModel(nullModel);
			// the tree component for the wizard
			this.tree = new JTree();
			this.tree.setModel(nullTreeModel);
			this.tree.addMouseListener(this);
			this.treeScroll = new JScrollPane(this.tree);
			layout.addComponent(this.treeScroll, 10);
			pane.setTopComponent(layout);
			pane.setBottomComponent(editorPanel);
			pane.setOneTouchExpandable(true);
			pane.setDividerLocation(0.5);
			// install the event handler for the editor panel
			this.editorPanel.mapPanel.getCanvas().initialize();
			this.editorPanel.mapPanel.getCanvas().setEventHandler(this.eventHandler);
			this.eventHandler.addListener(this);

			result = pane;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return result;
	}

	protected void reloadModelNames() {
		try {
			this.updating = true;
			ArrayList<String> modelNames = DelayModel.getModelNames();
			this.modelCombo.setStringArray(modelNames);
			this.updating = false;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void runWizard() {
		try {
			if (this.wizardDialog == null) {
				this.wizard = new DelayWizardState(this.model);
				ArrayList<WizardDialog.WizardPage> pages = new ArrayList<WizardDialog.WizardPage>();
				DelaySourcePage sourceUI = new DelaySourcePage(this.wizard);
				DelayTiePage tieUI = new DelayTiePage(this.wizard);
				DelayOffsetPage offsetUI = new DelayOffsetPage(this.wizard);
				DelayFinishPage finishUI = new DelayFinishPage(this.wizard);
				pages.add(new WizardDialog.WizardPage(sourceUI, strings[7], strings[56]));
				pages.add(new WizardDialog.WizardPage(tieUI, strings[50], strings[12]));
				pages.add(new WizardDialog.WizardPage(offsetUI, strings[17], strings[30]));
				pages.add(new WizardDialog.WizardPage(finishUI, strings[3], strings[25]));
				this.wizardDialog = new WizardDialog(pages, strings[18], 600, 550);
			}
			else {
				// fresh start each time
				this.wizard.reset();
				this.wizard.refresh();
			}
			this.wizardDialog.showWizard();
			// see if we want no changes
			if (!this.wizardDialog.finished)
				return;
			this.wizard.apply();
			// model is updated, now refresh the views
			this.resultsPanel.setModel(this.model);
			this.editorPanel.setModel(this.model);
			this.model.setProperties(this.wizard.name, this.wizard.name);
			RefractionSession.getInstance().getProject().getHistory().addWithTime(strings[40] + this.wizard.name);
			RefractionSession.getInstance().getProject().getHistory().add(this.wizard.describeSettings());
			RefractionSession.getInstance().getProject().getHistory().add(this.wizard.describeParameters());
			RefractionSession.getInstance().getProject().getHistory().add(this.wizard.describeMethod());
			if (this.wizard.mode == DelayConfig.DelayMode.ZeroMean)
				RefractionSession.getInstance().getProject().getHistory().add(strings[39]);
			if (this.wizard.mode == DelayConfig.DelayMode.TieToAnother)
				RefractionSession.getInstance().getProject().getHistory().add(strings[15] + this.wizard.tieTarget);
			RefractionSession.getInstance().getProject().getHistory().save();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void mouseClicked(MouseEvent arg0) {
		try {
			Point screen = arg0.getLocationOnScreen();
			Point tree = arg0.getPoint();
			DelayTreeNode node = null;
			TreePath path = this.tree.getClosestPathForLocation(tree.x, tree.y);
			Object object = path.getLastPathComponent();
			if (object == null)
				return;
			if (object instanceof DelayTreeNode)
				node = (DelayTreeNode) (object);
			if (object instanceof DelayTreeGroupNode) {
				DelayTreeGroupNode group = (DelayTreeGroupNode) (object);
				node = group.getNode();
			}
			if (node == null)
				return;
			if (node.getCategory() != DelayCategory.Elevation && node.getCategory() != DelayCategory.Velocity)
				return;
			DelayEditDialog dialog = new DelayEditDialog(node, this.model);
			dialog.showDialog();
			if (dialog.isAccepted()) {
				double value = dialog.getValue();
				DelayRange range = node.getRange();
				DelayCorrection correction = dialog.getCorrection();
				this.model.setCorrection(correction, range, node, value);
				this.resultsPanel.mapPanel.repaint();
				this.editorPanel.mapPanel.repaint();
				this.recalculate();
				this.model.save(model.getName(), true);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void mousePressed(MouseEvent arg0) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
		// none
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
		// none
	}

	@Override
	public void expandAllRows(Object component, String label) {
		try {
			this.tree.setModel(this.treeModel);
			int count = this.tree.getRowCount();
			for (int k = 0; k < count; k++) {
				this.tree.expandRow(k);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

}
