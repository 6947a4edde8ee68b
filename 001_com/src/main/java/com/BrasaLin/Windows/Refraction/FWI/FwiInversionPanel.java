package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Overlay;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.Tomography.EikonalSolver;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame2;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.ChartPanel;
import com.BrasaLin.Windows.Java2D.ChartPlot;
import com.BrasaLin.Windows.Java2D.MapView;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventBroadcaster;
import com.BrasaLin.Windows.Refraction.Tomography.EikonalPanel;
import com.BrasaLin.Windows.Shared.ListWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class FwiInversionPanel extends JSplitPane implements ActionListener,
		GenericObjectListener.Listener, ItemListener,
		Messenger.Listener, ListWidget.ListWidgetListener, ApplicationFrame2 {

	// CONSTRUCTOR
	public FwiInversionPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			setLeftComponent(createLeftPanel());
			setRightComponent(createRightPanel());
			Messenger.singleton().addListener(this);
			loadModelFolders();
			loadSelectedModel();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	protected ComboStringListWrapper createColumnCombo() {
		try {
			ComboStringListWrapper stringList = new ComboStringListWrapper(strings[20]);
			RefractionModel2 refraction = RefractionModel2.singleton();
			ITraceTable traceTable = refraction.seismicData().traceTable();
			ArrayList<String> columns = traceTable
					.columns(strings[38]);
			stringList.setStringArray(columns);
			stringList.listener().addListener(this);
			return stringList;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
			return null;
		}
	}

	protected JComponent createRightPanel() {
		try {
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab(strings[18], receiverPanel);
			plotPanel = new ChartPanel(2);
			tabbedPane.addTab(strings[19], plotPanel);
			return tabbedPane;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
			return null;
		}
	}

	protected JComponent createLeftPanel() {
		try {
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab(strings[39], createModelPanel());
			tabbedPane.addTab(strings[30], createSetupPanel());
			tabbedPane.addTab(strings[24], createOffsetPanel());
			tabbedPane.addTab(strings[64], createExportPanel());
			tabbedPane.addTab(strings[23], createReceiverPanel());
			return tabbedPane;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
			return null;
		}
	}

	protected JComponent createReceiverPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			inspectButton = panel.createButton(strings[12], this, 0);
			panel.addComponent(new JScrollPane(folderJList), 10);
			return panel;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
			return null;
		}
	}

	protected void clearFolderItems() {
		try {
			folderItems.clear();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	protected JComponent createOffsetPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			radioGroup.add(fixedRadio);
			radioGroup.add(autoRadio);
			fixedRadio.setSelected(true);
			fixedRadio.addActionListener(this);
			autoRadio.addActionListener(this);
			int i;
			GridLayoutWidget radio = panel.createGridLayoutWidget(3,
					strings[91], 0);
			i = 0;
			radio.addSimple(i++, fixedRadio, fixedOffsetField);
			radio.addSimple(i++, autoRadio, autoOffsetField);
			fixedOffsetField.setEnabled(fixedRadio.isSelected());
			autoOffsetField.setEnabled(autoRadio.isSelected());
			radio = panel.createGridLayoutWidget(0, strings[74], 0);
			i = 0;
			radio.addSimple(i++, new JLabel(strings[56]), minValueField);
			radio.addSimple(i++, new JLabel(strings[84]), maxValueField);
			String blanks = strings[68];
			LinearLayoutWidget grid = panel.createVertical(0,
					strings[31], 0);
			grid.addComponent(new JLabel(blanks, SwingConstants.CENTER), 0);
			grid.addComponent(basemapCheck, 0);
			basemapCheck.setSelected(true);
			grid.addHorzPair(new JLabel(strings[87]), 0, ampField, 10);
			blanks = strings[94];
			grid = panel.createVertical(0, strings[44], 0);
			grid.addComponent(new JLabel(blanks, SwingConstants.CENTER), 0);
			grid.addComponent(rmsCheck, 0);
			rmsCheck.setSelected(false);
			grid.addHorzPair(new JLabel(strings[17]), 0, rmsField, 10);
			panel.addHorzPair(new JLabel(strings[55]), 0, nameField, 10);
			panel.addComponent(saveCheck, 0);
			addButton = panel.createButton(strings[21], this, 0);
			panel.addComponent(statusLabel, 0);
			panel.addStretch(10);
			return panel;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
			return null;
		}
	}

	protected JComponent createSetupPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			int i;
			applyButton = new JButton(strings[22]);
			applyButton.addActionListener(this);
			cancelButton = new JButton(strings[69]);
			cancelButton.addActionListener(this);
			columnCombo = createColumnCombo();
			GridLayoutWidget grid = panel.createGridLayoutWidget(3,
					strings[29], 0);
			i = 0;
			grid.addSimple(i++, new JLabel(" "), topCheck);
			grid.addSimple(i++, new JLabel(strings[5]), offsetField);
			grid.addSimple(i++, new JLabel(strings[78]), velocityField);
			grid = panel.createGridLayoutWidget(3, strings[85], 0);
			i = 0;
			grid.addSimple(i++, new JLabel(strings[42]), titleField);
			grid.addSimple(i++, new JLabel(strings[8]), spacingField);
			grid.addSimple(i++, new JLabel(strings[45]), minField);
			grid.addSimple(i++, new JLabel(strings[36]), maxField);
			grid.addSimple(i++, new JLabel(strings[26]), columnCombo);
			grid.addSimple(i++, new JLabel(" "), applyButton);
			grid.addSimple(i++, new JLabel(strings[75]), statusField);
			grid.addSimple(i++, new JLabel(" "), cancelButton);
			int cpuCount = Runtime.getRuntime().availableProcessors();
			if (cpuCount <= 2) {
				cancelButton.setEnabled(false);
				statusField.setEnabled(false);
				JLabel warning = new JLabel(strings[14]);
				warning.setForeground(Color.red);
				grid.addComponent(warning, i++, 0, 1.0, 1.0, 1, 2);
			}
			panel.addStretch(10);
			return panel;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
			return null;
		}
	}

	protected JComponent createExportPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(3,
					null);
			LinearLayoutWidget grid = panel.createVertical(0,
					strings[57], 0);
			JLabel caution = new JLabel(strings[50], SwingConstants.CENTER);
			caution.setForeground(Color.red);
			grid.addComponent(caution, 0);
			grid.addHorzPair(new JLabel(strings[66]), 0, fileField,
					10);
			grid.addComponent(exportCheck, 0);
			exportCheck.setSelected(true);
			exportButton = grid.createButton(strings[60], this, 0);
			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			panel.addStretch(10);
			return panel;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
			return null;
		}
	}

	protected JComponent createModelPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			int i;
			LinearLayoutWidget comboPanel = panel.createHorizontal(0,
					strings[67], 0);
			comboPanel.addComponent(modelList, 10);
			modelList.listener().addListener(this);
			loadButton = comboPanel.createButton(strings[77], this, 0);
			GridLayoutWidget radio = panel.createGridLayoutWidget(0,
					strings[53], 0);
			i = 0;
			radio.addSimple(i++, new JLabel(strings[83]), startLabel);
			radio.addSimple(i++, new JLabel(strings[90]), intervalLabel);
			radio.addSimple(i++, new JLabel(strings[28]), xCountLabel);
			radio.addSimple(i++, new JLabel(strings[81]), yCountLabel);
			radio.addSimple(i++, new JLabel(strings[43]), zCountLabel);
			radio.addSimple(i++, new JLabel(strings[49]), memoryLabel);
			JLabel instructions = new JLabel(strings[59], SwingConstants.CENTER);
			instructions.setForeground(Color.blue);
			instructions.setBorder(BorderFactory.createRaisedBevelBorder());
			panel.addComponent(instructions, 0);
			panel.addComponent(shotPanel, 11);
			shotPanel.canvas.mapView().enableSelection();
			shotPanel.canvas.mapView().setEventHandler(selection);
			selection.addListener(this);
			return panel;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
			return null;
		}
	}

	protected void loadModelFolders() {
		int count = getPendingCode();
		try {
			loadingFlag = true;
			RefractionModel2 model = RefractionModel2.singleton();
			String fold = model.fwiDirectory();
			ArrayList<String> folders = Tools_FileSystem.subdirectories(
					fold, false);
			ArrayList<String> newFolders = new ArrayList<String>();
			for (String folder : folders) {
				if (count == 0)
					return;
				if (folder.equalsIgnoreCase(strings[32]))
					continue;
				newFolders.add(folder);
			}
			modelList.setStringArray(newFolders);
			loadingFlag = false;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	protected void refreshInfo() {
		try {
			RefractionModel2 refraction = RefractionModel2
					.singleton();
			FwiModel model = refraction.fwiModel();
			shotPanel.loadDepthValues();
			receiverPanel.loadDepthValues();
			clearFolderItems();
			if (model == null) {
				startLabel.setText("");
				intervalLabel.setText("");
				xCountLabel.setText("");
				yCountLabel.setText("");
				zCountLabel.setText("");
				memoryLabel.setText("");
				return;
			}
			startLabel.setText(Double.toString(model.start()));
			intervalLabel.setText(Double.toString(model.interval()));
			xCountLabel.setText(Integer.toString(model.countX()));
			yCountLabel.setText(Integer.toString(model.countY()));
			zCountLabel.setText(Integer.toString(model.countZ()));
			// memory estimate in MB: 8 bytes per cell
			double speed = model.countX();
			speed *= model.countY();
			speed *= model.countZ();
			speed *= 8;
			speed *= 0.000001;
			int speed1 = 1 + (int) speed;
			memoryLabel.setText(Integer.toString(speed1));
			shotPanel.refreshMap();
			receiverPanel.refreshMap();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	protected void loadSelectedModel() {
		try {
			String modelName = modelList.getSelectedString();
			if (modelName == null)
				return;
			if (modelName.length() < 1)
				return;
			FwiModel model = new FwiModel(modelName);
			RefractionModel2.singleton().setFwiModel(model);
			refreshInfo();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	protected void runTomography() {
		try {
			if (tomoRunner == null)
				tomoRunner = new EikonalPanel(
						EikonalPanel.ModelType.FWI3D,
						EikonalPanel.Interpolation.Linear);
			tomoRunner.run();
			if (tomoRunner.completed) {
				loadModelFolders();
				FwiModel model = RefractionModel2.singleton()
						.fwiModel();
				if (model != null) {
					loadingFlag = true;
					modelList.setPreferredSelected(model.name());
					loadingFlag = false;
				}
				refreshInfo();
			}
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	protected void applyFilter() {
		try {
			RefractionModel2 refraction = RefractionModel2.singleton();
			FwiModel model = refraction.fwiModel();
			if (model == null) {
				JOptionPane.showMessageDialog(null, strings[93],
						strings[70],
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			int result = RefractionModel2.preferences().compute().deviceCount();
			if (result < 1) {
				JOptionPane.showMessageDialog(null, strings[65],
						strings[63],
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			double inc = Tools_Widget.extractDouble(fileField, 100.0,
					1.0, 1000.0);
			boolean export = exportCheck.isSelected();
			model.process((float) inc, export);
			clearFolderItems();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	protected void saveGatherTables() {
		try {
			RefractionModel2 refraction = RefractionModel2.singleton();
			FwiModel model = refraction.fwiModel();
			if (model == null)
				return;
			processGathers(model.shots, refraction.shotTable(),
					strings[76], false);
			processGathers(model.receivers, refraction.receiverTable(),
					strings[86], true);
			if (saveCheck.isSelected())
				DebugFlags.export(currentName);
			clearFolderItems();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	protected void processGathers(HashMap_Integers<FwiModel.FwiStation> table,
			Table_Abstract gatherTable, String gatherColumn, boolean export) {
		int code = getDebugLevel();
		try {
			RefractionModel2 refraction = RefractionModel2
					.singleton();
			FwiModel model = refraction.fwiModel();
			if (model == null)
				return;
			currentName = nameField.getText();
			currentName = Tools_Strings.removeCrap(currentName, true);
			if (currentName.length() < 2)
				return;
			currentName = strings[16] + currentName;
			boolean rmsFlag = rmsCheck.isSelected();
			double rmsScale = Tools_Widget.extractDouble(rmsField, 1.0,
					-10, 10);
			double ampScale = Tools_Widget.extractDouble(ampField, 1.0,
					-10, 10);
			boolean ampFlag = basemapCheck.isSelected();
			boolean fixedFlag = fixedRadio.isSelected();
			double fixedValue = Tools_Widget.extractDouble(
					fixedOffsetField, 0.0, -30000, 30000);
			double autoValue = 100.0;
			if (!fixedFlag)
				autoValue = Tools_Widget.extractDouble(
						autoOffsetField, 100.0, 1, 30000);
			double minOffset = Tools_Widget.extractDouble(
					minValueField, 0.0, -30000, 30000);
			double maxOffset = Tools_Widget.extractDouble(
					maxValueField, 1000.0, 100, 30000);
			int newColumn = gatherTable.column_append(currentName,
					DataType.Double);
			int gatherIndex = gatherTable
					.column_indexOfColumn(gatherColumn);
			String columnName = strings[82];
			int rmsIndex = gatherTable.column_indexOfColumn(columnName);
			columnName = strings[62];
			int roiIndex = gatherTable.column_indexOfColumn(columnName);
			columnName = strings[6];
			int latIndex = gatherTable.column_indexOfColumn(columnName);
			columnName = strings[89];
			int altIndex = gatherTable.column_indexOfColumn(columnName);
			columnName = strings[7];
			int userTopIndex = -9999;
			if (gatherTable.column_exists(columnName))
				userTopIndex = gatherTable
						.column_indexOfColumn(columnName);
			double userTop = 0;
			boolean writeHistory = export;
			boolean stopped = false;
			for (int i = 0; i < gatherTable.row_count(); i++) {
				double x = gatherTable.getDouble(i, roiIndex);
				double y = gatherTable.getDouble(i, latIndex);
				double z = gatherTable.getDouble(i, altIndex);
				userTop = 0;
				if (code != 0) {
					stopped = true;
					writeHistory = userTopIndex != 0;
					break;
				}
				if (userTopIndex >= 0)
					userTop = gatherTable.getDouble(i, userTopIndex);
				int shotID = gatherTable.getInt(i, gatherIndex);
				double baseOffset = fixedValue;
				if (!fixedFlag)
					baseOffset = z - autoValue;
				model.compute(x, y, z - userTop, baseOffset, minOffset,
						maxOffset);
				double velocity = model.result;
				if (rmsFlag) {
					double rmsValue = gatherTable.getDouble(i, rmsIndex);
					rmsValue *= rmsScale;
					velocity += rmsValue;
				}
				if (ampFlag) {
					if (table.containsKey(shotID)) {
						FwiModel.FwiStation station = table
								.get(shotID);
						velocity += station.value * ampScale;
					}
				}
				gatherTable.putDouble(i, newColumn, velocity);
			}
			if (!stopped)
				refraction.tableNotifier().columnAdded(gatherTable, currentName);
			if (writeHistory) {
				try {
					model.history().addWithTime(
							strings[2]);
					model.history().add(strings[0] + currentName);
					if (ampFlag) {
						model.history().add(
								strings[34]
										+ Double.toString(ampScale));
					}
					if (saveCheck.isSelected()) {
						model.history().add(strings[92]);
					}
					if (fixedFlag)
						model.history().add(
								strings[80]
										+ Double.toString(fixedValue));
					if (!fixedFlag || code != 0)
						model.history().add(
								strings[27]
										+ Double.toString(autoValue));
					model.history().add(strings[41]
							+ Double.toString(minOffset));
					model.history().add(strings[51]
							+ Double.toString(maxOffset));
					model.history().save();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		try {
			RefractionModel2.singleton();
			if (actionEvent.getSource() == inspectButton) {
				clearFolderItems();
				return;
			}
			if (actionEvent.getSource() == exportButton) {
				applyFilter();
				return;
			}
			if (actionEvent.getSource() == addButton) {
				saveGatherTables();
				return;
			}
			if (actionEvent.getSource() == autoRadio) {
				fixedOffsetField.setEnabled(fixedRadio.isSelected());
				autoOffsetField.setEnabled(autoRadio.isSelected());
				return;
			}
			if (actionEvent.getSource() == fixedRadio) {
				fixedOffsetField.setEnabled(fixedRadio.isSelected());
				autoOffsetField.setEnabled(autoRadio.isSelected());
				return;
			}
			if (actionEvent.getSource() == loadButton) {
				runTomography();
				return;
			}
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public void onListChanged(ListWidget comboList, String newName) {
	}

	@Override
	public void itemStateChanged(ItemEvent itemEvent) {
	}

	public void handleMessenger(Messenger.Message message, Object obj1, Object obj2) {
	}

	@Override
	public String getFrameTitle() {
		return strings[58];
	}

	@Override
	public String getFrameDescription() {
		return strings[79];
	}

	@Override
	public String getFrameKey() {
		return strings[13];
	}

	protected void updatePlot() {
		try {
			plotPanel.clear();
			RefractionModel2 model = RefractionModel2.singleton();
			TomographyModel tomo = model.tomographyModel();
			if (tomo == null)
				return;
			double fx = selection.startX;
			double fy = selection.startY;
			double lx = selection.endX;
			double ly = selection.endY;
			tomo.locate(fx, fy, true, true);
			double firstDist = tomo.distance;
			tomo.locate(lx, ly, true, true);
			double lastDist = tomo.distance;
			EikonalSolver eikonal = tomo.createSolver();
			tomo.fillProfile(eikonal, fx, fy, lx, ly);
			eikonal.setStart((float) firstDist);
			eikonal.setEnd((float) lastDist, 1000.0F);
			plotPanel.chart(0).setData(eikonal, 1000);
			plotPanel.chart(1).setData(eikonal, 1002);
			plotPanel.setTitle(0, strings[71]);
			plotPanel.setTitle(1, strings[1]);
			plotPanel.setStyle(ChartPlot.Style.Normal);
			plotPanel.refresh();
			shotPanel.canvas.mapView().repaint();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	public void handleGenericObjectListener(Object root, Object info) {
		try {
			if (root == selection)
				updatePlot();
			if (root != modelList)
				return;
			if (loadingFlag)
				return;
			loadSelectedModel();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public boolean isFrameResizable() {
		return true;
	}

	public static void setDebugLevel(int level) {
		debugLevel = level;
	}

	public static int getDebugLevel() {
		return debugLevel;
	}

	public static int getPendingCode() {
		if (getDebugLevel() == 0)
			return 109;
		return 0;
	}

	protected class GatherSelectPanel extends LinearLayoutWidget implements
			ActionListener, ItemListener {

		// ATTRIBUTES
		public CanvasPanel canvas;
		public JComboBox<String> typeCombo = new JComboBox<String>();
		public JComboBox<String> valueCombo = new JComboBox<String>();
		public JTextField valueField = new JTextField("");
		public JCheckBox basemapCheck = new JCheckBox(
				panelStrings[1]);
		public JCheckBox overlayCheck = new JCheckBox(
				panelStrings[2]);
		public JButton applyButton;
		public boolean updating = false;

		private static final String[] panelStrings;

		// decodes the panel's string table
		static {
			String[] decoded = new String[11];
			int count = 0;
			String encoded = "";
			int length = encoded.length();
			char chunkLength = '\u0011';
			int position = -1;
			int key = 29;
			boolean lastBlock = false;
			while (true) {
				position++;
				char[] chars = encoded.substring(position,
						position + chunkLength).toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 108;
						break;
					case 1:
						mask = 83;
						break;
					case 2:
						mask = 104;
						break;
					case 3:
						mask = 31;
						break;
					case 4:
						mask = 34;
						break;
					case 5:
						mask = 101;
						break;
					default:
						mask = 12;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position < length) {
					chunkLength = encoded.charAt(position);
					continue;
				}
				if (lastBlock)
					break;
				encoded = "";
				length = encoded.length();
				chunkLength = '\u001b';
				position = -1;
				key = 103;
				lastBlock = true;
			}
			panelStrings = decoded;
		}

		// CONSTRUCTOR
		public GatherSelectPanel(boolean isShot) {
			super(LinearLayoutWidget.Direction.Vertical, 0, null);
			try {
				LinearLayoutWidget panel = createHorizontal(0,
						null, 0);
				panel.addComponent(typeCombo, 0);
				panel.addComponent(new JLabel(panelStrings[3]), 0);
				panel.addComponent(valueCombo, 2);
				panel.addComponent(new JLabel(panelStrings[10]), 0);
				panel.addComponent(valueField, 2);
				typeCombo.addItem(panelStrings[0]);
				typeCombo.addItem(panelStrings[9]);
				typeCombo.addItem(panelStrings[7]);
				typeCombo.addItem(panelStrings[6]);
				typeCombo.setSelectedIndex(0);
				typeCombo.addItemListener(this);
				valueCombo.addItemListener(this);
				valueField.addActionListener(this);
				valueField.setEnabled(typeCombo.getSelectedIndex() == 3);
				valueCombo
						.setEnabled(typeCombo.getSelectedIndex() == 1
								|| typeCombo.getSelectedIndex() == 2);
				LinearLayoutWidget optionPanel = createHorizontal(0, null, 0);
				optionPanel.addComponent(overlayCheck, 0);
				overlayCheck.addActionListener(this);
				optionPanel.addComponent(basemapCheck, 0);
				basemapCheck.addActionListener(this);
				applyButton = optionPanel.createButton(panelStrings[5], this, 0);
				optionPanel.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
				Tools_FontChanger.changeSizeOfFont(optionPanel, -2, null, true);
				canvas = new CanvasPanel(true);
				canvas.setZoomable(true, true);
				canvas.setPannable(true, true);
				addComponent(canvas, 10);
			} catch (Exception exc) {
				ExceptionMonitor.add(exc);
			}
		}

		// METHOD: loadDepthValues
		public void loadDepthValues() {
			int code = getDebugLevel();
			try {
				FwiModel model = RefractionModel2.singleton()
						.fwiModel();
				valueCombo.removeAllItems();
				if (model == null)
					return;
				for (int k = 0; k < model.countZ(); k++) {
					double value = model.depthStart() + k * model.interval();
					valueCombo.addItem(Double.toString(value));
					if (code != 0)
						return;
					if (code == 0) {
						continue;
					}
					break;
				}
				valueCombo.setSelectedIndex(0);
			} catch (Exception exc) {
				ExceptionMonitor.add(exc);
			}
		}

		// METHOD: refreshMap
		public void refreshMap() {
			try {
				FwiModel model = RefractionModel2.singleton()
						.fwiModel();
				MapView mapView = canvas.mapView();
				mapView.clearOverlays();
				if (model == null) {
					mapView.refresh();
					return;
				}
				Overlay overlay = null;
				if (typeCombo.getSelectedIndex() == 0)
					overlay = model.topOverlay();
				if (typeCombo.getSelectedIndex() == 1) {
					int step = valueCombo.getSelectedIndex();
					overlay = model.sliceOverlay(step);
				}
				if (typeCombo.getSelectedIndex() == 2) {
					int line = valueCombo.getSelectedIndex();
					overlay = model.layerOverlay(line);
				}
				if (typeCombo.getSelectedIndex() == 3) {
					float depth = (float) Tools_Widget.extractDouble(
							valueField, 0.0, 0.0, 100000.0);
					overlay = model.depthOverlay(depth);
				}
				if (overlay != null) {
					overlay.visible = true;
					mapView.addOverlay(overlay, 0);
				}
				if (basemapCheck.isSelected()) {
					try {
						mapView.addOverlay(DebugFlags.loadOverlay(
								panelStrings[4]), 0);
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
				if (overlayCheck.isSelected()) {
					try {
						mapView.addOverlay(DebugFlags
								.loadOverlay(panelStrings[8]), 0);
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
				mapView.chartPlot().setStyle(ChartPlot.Style.Basemap);
				mapView.refresh();
			} catch (Exception exc) {
				ExceptionMonitor.add(exc);
			}
		}

		// METHOD: itemStateChanged
		@Override
		public void itemStateChanged(ItemEvent itemEvent) {
			try {
				if (updating)
					return;
				valueField.setEnabled(typeCombo.getSelectedIndex() == 3);
				valueCombo
						.setEnabled(typeCombo.getSelectedIndex() == 1
								|| typeCombo.getSelectedIndex() == 2);
				if (itemEvent.getSource() == typeCombo)
					refreshMap();
				if (itemEvent.getSource() == valueCombo)
					refreshMap();
			} catch (Exception exc) {
				ExceptionMonitor.add(exc);
			}
		}

		// METHOD: actionPerformed
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			try {
				refreshMap();
			} catch (Exception exc) {
				ExceptionMonitor.add(exc);
			}
		}
	}

	// ATTRIBUTES
	protected GatherSelectPanel shotPanel = new GatherSelectPanel(
			true);
	protected GatherSelectPanel receiverPanel = new GatherSelectPanel(
			false);
	protected ChartPanel plotPanel;
	protected EventBroadcaster selection = new EventBroadcaster();
	protected JButton loadButton;
	protected ComboStringListWrapper modelList = new ComboStringListWrapper();
	protected boolean loadingFlag = true;
	protected JLabel startLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel intervalLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel xCountLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel yCountLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel zCountLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel memoryLabel = new JLabel("", SwingConstants.RIGHT);
	protected JTextField titleField = new JTextField(
			strings[88]);
	protected JTextField spacingField = new JTextField(strings[37]);
	protected JTextField minField = new JTextField(strings[9]);
	protected JTextField maxField = new JTextField(strings[40]);
	protected JButton applyButton;
	protected JTextField statusField = new JTextField("");
	protected JButton cancelButton;
	protected ComboStringListWrapper columnCombo;
	protected JTextField offsetField = new JTextField(strings[35]);
	protected JTextField velocityField = new JTextField(strings[95]);
	protected JCheckBox topCheck = new JCheckBox(strings[61]);
	protected DefaultListModel<String> folderItems = new DefaultListModel<String>();
	protected JList<String> folderJList = new JList<String>();
	protected JButton inspectButton;
	protected JTextField fileField = new JTextField(strings[3]);
	protected JButton exportButton;
	protected JCheckBox exportCheck = new JCheckBox(strings[48]);
	protected JButton addButton;
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JRadioButton fixedRadio = new JRadioButton(strings[47]);
	protected JRadioButton autoRadio = new JRadioButton(strings[33]);
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField nameField = new JTextField(strings[54]);
	protected JTextField autoOffsetField = new JTextField(strings[15]);
	protected JTextField fixedOffsetField = new JTextField(strings[4]);
	protected JTextField minValueField = new JTextField(strings[73]);
	protected JTextField maxValueField = new JTextField(strings[11]);
	protected JCheckBox saveCheck = new JCheckBox(strings[72]);
	protected JCheckBox basemapCheck = new JCheckBox(strings[52]);
	protected JTextField ampField = new JTextField("");
	protected JCheckBox rmsCheck = new JCheckBox(strings[46]);
	protected JTextField rmsField = new JTextField(strings[10]);
	protected EikonalPanel tomoRunner;
	protected String currentName;

	// STATIC

	private static int debugLevel;

	private static final String[] strings;

	// decodes the string table
	static {
		String[] decoded = new String[96];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		setDebugLevel(0);
		char chunkLength = '\u000e';
		int position = -1;
		int key = 72;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position,
					position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 120;
					break;
				case 1:
					mask = 58;
					break;
				case 2:
					mask = 25;
					break;
				case 3:
					mask = 66;
					break;
				case 4:
					mask = 29;
					break;
				case 5:
					mask = 18;
					break;
				default:
					mask = 85;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < length) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastBlock)
				break;
			encoded = "";
			length = encoded.length();
			chunkLength = 'V';
			position = -1;
			key = 17;
			lastBlock = true;
		}
		strings = decoded;
	}
}
