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
import com.BrasaLin.Math.BinGrid;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.FWI.FwiModel.Trace;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Refraction.Tomography.TomographyProfile;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.AxisDirection.PaintLayer;
import com.BrasaLin.Windows.Java2D.ChartPanel;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Refraction.Tomography.EikonalModel;
import com.BrasaLin.Windows.Refraction.Tomography.EikonalModel.EikonalType;
import com.BrasaLin.Windows.Refraction.Tomography.EikonalModel.PickMode;
import com.BrasaLin.Windows.Shared.ComboChangeNotifier;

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

//=================================================================================================
public class FwiRefractionPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, ComboChangeNotifier.Listener, FrameContent
{
	//--------------------------------------------------------------------------------------------
	static private String baseFolder = null;
	static public void setBaseFolder(String folder)
	{
		baseFolder = folder;
	}
	static public String getBaseFolder()
	{
		return baseFolder;
	}
	//--------------------------------------------------------------------------------------------
	// Variables
	protected GeometryPanel shotPanel = new GeometryPanel(true);
	protected GeometryPanel receiverPanel = new GeometryPanel(false);
	protected ChartPanel plotPanel;
	protected PointerState eventHandler = new PointerState();

	protected JButton loadButton;
	protected ComboStringListWrapper directoryList = new ComboStringListWrapper();
	protected boolean updating = true;

	protected JLabel spacingLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel intervalLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel shotsLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel receiversLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel tracesLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel sizeLabel = new JLabel("", SwingConstants.RIGHT);

	protected JTextField sourceNameField;
	protected JTextField dataPathField;
	protected JTextField gainField;
	protected JTextField offsetField;
	protected JButton refreshButton;
	protected JTextField outputField;
	protected JButton runButton;

	protected ComboStringListWrapper columnCombo;
	protected JTextField sourceField;
	protected JTextField receiverField;
	protected JCheckBox headersCheck;

	protected DefaultListModel<String> listModel;
	protected JList<String> fileList;
	protected JButton listRefreshButton;

	protected JTextField topographyField;
	protected JButton applyButton;
	protected JCheckBox autoCheck;

	protected JButton saveButton;

	protected ButtonGroup modeGroup;
	protected JRadioButton offsetRadio;
	protected JRadioButton velocityRadio;
	protected JLabel statusLabel;

	protected JTextField outputNameField;
	protected JTextField velocityField;
	protected JTextField constVelocityField;
	protected JTextField minOffsetField;
	protected JTextField maxOffsetField;
	protected JCheckBox saveCheck;
	protected JCheckBox timeStampCheck;
	protected JTextField timeShiftField;
	protected JCheckBox shiftCheck;
	protected JTextField shiftField;

	protected EikonalModel tomographyTask;

	protected String outputName;
	// Constructor and Generic Functions
	//--------------------------------------------------------------------------------------------
	@Override
	public String getTitle()
	{
		return strings[50];
	}
	//--------------------------------------------------------------------------------------------
	@Override
	public String getSubtitle()
	{
		return strings[42];
	}
	//--------------------------------------------------------------------------------------------
	@Override
	public String getHelpTopic()
	{
		return strings[18];
	}
	//--------------------------------------------------------------------------------------------
	@Override
	public boolean isClosable()
	{
		return true;
	}
	//--------------------------------------------------------------------------------------------
	public FwiRefractionPanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		sourceNameField = new JTextField(strings[85]);
		dataPathField = new JTextField(strings[52]);
		gainField = new JTextField(strings[70]);
		offsetField = new JTextField(strings[79]);
		outputField = new JTextField("");
		sourceField = new JTextField(strings[54]);
		receiverField = new JTextField(strings[22]);
		headersCheck = new JCheckBox(strings[65]);
		listModel = new DefaultListModel<String>();
		fileList = new JList<String>();

		topographyField = new JTextField(strings[21]);
		autoCheck = new JCheckBox(strings[10]);

		modeGroup = new ButtonGroup();
		offsetRadio = new JRadioButton(strings[93]);
		velocityRadio = new JRadioButton(strings[74]);
		statusLabel = new JLabel(" ");

		outputNameField = new JTextField(strings[73]);
		velocityField = new JTextField(strings[19]);
		constVelocityField = new JTextField(strings[68]);
		minOffsetField = new JTextField(strings[6]);
		maxOffsetField = new JTextField(strings[17]);
		saveCheck = new JCheckBox(strings[27]);
		timeStampCheck = new JCheckBox(strings[12]);
		timeShiftField = new JTextField("");
		shiftCheck = new JCheckBox(strings[16]);
		shiftField = new JTextField(strings[48]);

		try
		{
			setLeftComponent(createLeftPanel());
			setRightComponent(createRightPanel());

			Messenger.singleton().addListener(this);

			refreshDirectories();
			loadSelectedFile();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	protected ComboStringListWrapper createColumnCombo()
	{
		try
		{
			ComboStringListWrapper columnCombo = new ComboStringListWrapper(strings[57]);

			ITraceTable table = RefractionProject.getInstance().getTraceData().traceTable();
			ArrayList<String> list = table.columns(strings[71]);
			columnCombo.setStringArray(list);
			columnCombo.listener().addListener(this);

			return columnCombo;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	//--------------------------------------------------------------------------------------------
	protected JComponent createRightPanel()
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();

			tabs.addTab(strings[1], receiverPanel);

			plotPanel = new ChartPanel(2);
			tabs.addTab(strings[87], plotPanel);

			return tabs;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}
	//--------------------------------------------------------------------------------------------
	protected JComponent createLeftPanel()
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();

			tabs.addTab(strings[76], createDirectoryPanel());
			tabs.addTab(strings[46], createInputPanel());
			tabs.addTab(strings[33], createGeometryPanel());
			tabs.addTab(strings[0], createOptionsPanel());
			tabs.addTab(strings[9], createFileListPanel());

			return tabs;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	protected JComponent createFileListPanel()
	{
		try
		{		
			LinearLayoutWidget box = LinearLayoutWidget.vert(0, null);

			listRefreshButton = box.createButton(strings[28], this, 0);
			box.addComponent(new JScrollPane(fileList), 10);

			return box;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}
	//--------------------------------------------------------------------------------------------
	protected void clearList()
	{
		try
		{
			listModel.clear();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	protected JComponent createGeometryPanel()
	{
		try
		{
			LinearLayoutWidget box = LinearLayoutWidget.vert(0, null);

			modeGroup.add(offsetRadio);
			modeGroup.add(velocityRadio);
			offsetRadio.setSelected(true);
			offsetRadio.addActionListener(this);
			velocityRadio.addActionListener(this);

			GridLayoutWidget grid = box.createGridLayoutWidget(3, strings[30], 0); int row = 0;
			grid.addSimple(row++, offsetRadio, constVelocityField);
			grid.addSimple(row++, velocityRadio, velocityField);
			constVelocityField.setEnabled(offsetRadio.isSelected());
			velocityField.setEnabled(velocityRadio.isSelected());

			grid = box.createGridLayoutWidget(0, strings[20], 0); row = 0;
			grid.addSimple(row++, new JLabel(strings[94]), minOffsetField);
			grid.addSimple(row++, new JLabel(strings[75]), maxOffsetField);

			LinearLayoutWidget ts, ts2;
			String label = strings[95];
			int h = SwingConstants.CENTER;
			ts = box.createVertical(0, strings[64], 0);
			ts.addComponent(new JLabel(label, h), 0);
			ts.addComponent(timeStampCheck, 0);
			timeStampCheck.setSelected(true);
			ts.addHorzPair(new JLabel(strings[78]), 0, timeShiftField, 10);

			label = strings[81];
			ts2 = box.createVertical(0, strings[58], 0);
			ts2.addComponent(new JLabel(label, h), 0);
			ts2.addComponent(shiftCheck, 0);
			shiftCheck.setSelected(false);
			ts2.addHorzPair(new JLabel(strings[24]), 0, shiftField, 10);

			box.addHorzPair(new JLabel(strings[91]), 0, outputNameField, 10);
			box.addComponent(saveCheck, 0);
			saveButton = box.createButton(strings[82], this, 0);
			box.addComponent(statusLabel, 0);
			box.addStretch(10);

			return box;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}
	//--------------------------------------------------------------------------------------------
	protected JComponent createInputPanel()
	{
		try
		{
			LinearLayoutWidget box = LinearLayoutWidget.vert(0, null);

			refreshButton = new JButton(strings[56]);
			refreshButton.addActionListener(this);
			runButton = new JButton(strings[72]);
			runButton.addActionListener(this);

			columnCombo = createColumnCombo();

			GridLayoutWidget grid = box.createGridLayoutWidget(3, strings[77], 0); int row = 0;
			grid.addSimple(row++, new JLabel(" "), headersCheck);
			grid.addSimple(row++, new JLabel(strings[4]), sourceField);
			grid.addSimple(row++, new JLabel(strings[60]), receiverField);

			grid = box.createGridLayoutWidget(3, strings[32], 0); row = 0;
			grid.addSimple(row++, new JLabel(strings[29]), sourceNameField);
			grid.addSimple(row++, new JLabel(strings[26]), dataPathField);
			grid.addSimple(row++, new JLabel(strings[13]), gainField);
			grid.addSimple(row++, new JLabel(strings[63]), offsetField);
			grid.addSimple(row++, new JLabel(strings[38]), columnCombo);
			grid.addSimple(row++, new JLabel(" "), refreshButton);

			grid.addSimple(row++, new JLabel(strings[88]), outputField);
			grid.addSimple(row++, new JLabel(" "), runButton);

			int nCores = Runtime.getRuntime().availableProcessors();
			if (nCores <= 2)
			{
				runButton.setEnabled(false);
				outputField.setEnabled(false);
				JLabel label = new JLabel(strings[47]);
				label.setForeground(Color.red);
				grid.addComponent(label, row++, 0, 1.0, 1.0, 1, 2);
			}

			box.addStretch(10);

			return box;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}
	//--------------------------------------------------------------------------------------------
	protected JComponent createOptionsPanel()
	{
		try
		{
			LinearLayoutWidget box = LinearLayoutWidget.vert(3, null);

			LinearLayoutWidget sub = box.createVertical(0, strings[35], 0);
			JLabel label = new JLabel(strings[37], SwingConstants.CENTER);
			label.setForeground(Color.red);
			sub.addComponent(label, 0);
			sub.addHorzPair(new JLabel(strings[86]), 0, topographyField, 10);
			sub.addComponent(autoCheck, 0);
			autoCheck.setSelected(true);
			applyButton = sub.createButton(strings[14], this, 0);

			Tools_FontChanger.changeSizeOfFont(box, -2, null, true);

			box.addStretch(10);

			return box;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	//--------------------------------------------------------------------------------------------
	protected JComponent createDirectoryPanel()
	{
		try
		{
			LinearLayoutWidget box = LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget horz = box.createHorizontal(0, strings[66], 0);
			horz.addComponent(directoryList, 10);
			directoryList.listener().addListener(this);
			loadButton = horz.createButton(strings[44], this, 0);

			GridLayoutWidget grid = box.createGridLayoutWidget(0, strings[53], 0); int row = 0;
			grid.addSimple(row++, new JLabel(strings[90]), spacingLabel);
			grid.addSimple(row++, new JLabel(strings[34]), intervalLabel);
			grid.addSimple(row++, new JLabel(strings[80]), shotsLabel);
			grid.addSimple(row++, new JLabel(strings[39]), receiversLabel);
			grid.addSimple(row++, new JLabel(strings[45]), tracesLabel);
			grid.addSimple(row++, new JLabel(strings[31]), sizeLabel);

			// Create the shot panel
			JLabel label = new JLabel(strings[55], SwingConstants.CENTER);
			label.setForeground(Color.blue);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			box.addComponent(label, 0);

			box.addComponent(shotPanel, 11);
			shotPanel.plot.getCanvas().enableSelection();
			shotPanel.plot.getCanvas().setEventHandler(eventHandler);
			eventHandler.addListener(this);

			return box;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	protected void refreshDirectories()
	{
		String bf = getBaseFolder();

		try
		{
			updating = true;
			String prjDir = RefractionProject.getInstance().getDirectory();
			ArrayList<String> list = Tools_FileSystem.subdirectories(prjDir, false);

			ArrayList<String> data = new ArrayList<String>();
			for (String sub : list)
			{
				if (bf != null) return;
				if (!sub.equalsIgnoreCase(strings[36]))
				{
					data.add(sub);
				}
			}
			directoryList.setStringArray(data);
			updating = false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	protected void updateInfo()
	{
		try
		{
			FwiModel model = RefractionProject.getInstance().getFwiModel();

			shotPanel.fillIndexCombo();
			receiverPanel.fillIndexCombo();

			clearList();

			if (model == null)
			{
				spacingLabel.setText("");
				intervalLabel.setText("");
				shotsLabel.setText("");
				receiversLabel.setText("");
				tracesLabel.setText("");
				sizeLabel.setText("");
				return;
			}

			spacingLabel.setText(Double.toString(model.getSpacing()));
			intervalLabel.setText(Double.toString(model.getInterval()));
			shotsLabel.setText(Integer.toString(model.getShotCount()));
			receiversLabel.setText(Integer.toString(model.getReceiverCount()));
			tracesLabel.setText(Integer.toString(model.getSampleCount()));

			double size = (model.getShotCount() * (double) model.getReceiverCount());
			size *= model.getSampleCount();
			size *= 8;
			size *= 1e-6;  // To megabytes
			int sizeInMb = 1 + (int) size;  // Round up
			sizeLabel.setText(Integer.toString(sizeInMb));

			shotPanel.updatePlot();
			receiverPanel.updatePlot();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	protected void loadSelectedFile()
	{
		try
		{
			String name = directoryList.getSelectedString();

			if (name == null)
			{
				return;
			}

			if (name.length() < 1)
			{
				return;
			}

			FwiModel model = new FwiModel(name);
			RefractionProject prj = RefractionProject.getInstance();
			prj.setFwiModel(model);

			updateInfo();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	protected void runTomography()
	{
		try
		{
			if (tomographyTask == null)
			{
				tomographyTask = new EikonalModel(EikonalType.FWI3D, PickMode.Linear);
			}

			tomographyTask.showDialog();
			if (tomographyTask.accepted)
			{
				refreshDirectories();
				RefractionProject prj = RefractionProject.getInstance();
				FwiModel model = prj.getFwiModel();
				if (model != null)
				{
					updating = true;
					String name = model.getName();
					directoryList.setPreferredSelected(name);
					updating = false;
				}
				updateInfo();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	protected void applyCorrection()
	{
		try
		{
			RefractionProject prj = RefractionProject.getInstance();
			FwiModel model = prj.getFwiModel();
			if (model == null)
			{
				JOptionPane.showMessageDialog(null, strings[61], strings[84], JOptionPane.ERROR_MESSAGE);
				return;
			}
			int n = RefractionProject.getSession().getData().size();
			if (n < 1)
			{
				JOptionPane.showMessageDialog(null, strings[15], strings[92], JOptionPane.ERROR_MESSAGE);
				return;
			}

			double topo = Tools_Widget.extractDouble(topographyField, 100, 1, 1000);
			boolean auto = autoCheck.isSelected();
			model.correct((float) topo, auto);

			clearList();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	protected void exportData()
	{
		try
		{
			RefractionProject prj = RefractionProject.getInstance();
			FwiModel model = prj.getFwiModel();
			if (model == null)
			{
				return;
			}

			try
			{
				computeColumn(model.shotTraces, prj.shotTable(), strings[69], false);
				computeColumn(model.receiverTraces, prj.receiverTable(), strings[2], true);

				if (saveCheck.isSelected())
				{
					DataRangeLoader.export(outputName);
				}
			}
			catch (Exception ex)
			{
				throw ex;
			}

			clearList();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	protected void computeColumn(HashMap_Integers<Trace> traceMap, Table_Abstract table, String keyColumn, boolean writeHistory)
	{
		String bf = getBaseFolder();

		try
		{
			RefractionProject prj = RefractionProject.getInstance();
			FwiModel model = prj.getFwiModel();
			if (model == null)
			{
				return;
			}

			outputName = outputNameField.getText();
			outputName = Tools_Strings.removeCrap(outputName, true);
			if (outputName.length() < 2)
			{
				return;
			}

			outputName = strings[51] + outputName;

			boolean doShift;
			double shiftInMs, maxShiftMs = 10; // ms
			double stampShiftFactor;

			doShift = shiftCheck.isSelected();
			shiftInMs = Tools_Widget.extractDouble(shiftField, 1, -maxShiftMs, maxShiftMs);  // ms

			stampShiftFactor = Tools_Widget.extractDouble(timeShiftField, 1, -maxShiftMs, maxShiftMs);
			boolean doStampShift = timeStampCheck.isSelected();

			boolean constVelMode;

			constVelMode = offsetRadio.isSelected();
			double vel = Tools_Widget.extractDouble(constVelocityField, 0, -30000, 30000);
			double maxVel = 100;
			if (!constVelMode)
			{
				maxVel = Tools_Widget.extractDouble(velocityField, 100, 1, 30000);
			}

			double minOffset = Tools_Widget.extractDouble(minOffsetField, 0, -30000, 30000);
			double maxOffset = Tools_Widget.extractDouble(maxOffsetField, 1000, 100, 30000);

			int vtcInd = table.column_append(outputName, DataType.Double);

			int jdCol = table.column_indexOfColumn(keyColumn);
			int shiftCol = table.column_indexOfColumn(strings[67]);
			int xCol = table.column_indexOfColumn(strings[8]);
			int yCol = table.column_indexOfColumn(strings[3]);
			int zCol = table.column_indexOfColumn(strings[11]);
			int datumCol = -9999;
			if (table.column_exists(strings[25]))
			{
				datumCol = table.column_indexOfColumn(strings[89]);
			}

			for (int n = 0; n < table.row_count(); n++)
			{
				if (bf != null) return;
				double x = table.getDouble(n, xCol);
				double y = table.getDouble(n, yCol);
				double z = table.getDouble(n, zCol);
				double t = 0;
				if (datumCol >= 0) t = table.getDouble(n, datumCol);
				int traceJd = table.getInt(n, jdCol);

				double offset = vel;
				if (!constVelMode)
				{
					offset = z - maxVel;
				}

				model.compute(x, y, z - t, offset, minOffset, maxOffset);
				double time = model.travelTime;

				if (doShift)
				{
					double shift = table.getDouble(n, shiftCol);
					shift *= shiftInMs;
					time += shift;
				}

				if (doStampShift)
				{
					if (traceMap.containsKey(traceJd))
					{
						Trace trace = traceMap.get(traceJd);
						time += stampShiftFactor * trace.delay;
					}
				}

				table.putDouble(n, vtcInd, time);
			}

			prj.getTableManager().notifyColumnAdded(table, outputName);

			if (writeHistory)
			{
				try
				{
					model.getHistory().addWithTime(strings[59]);

					model.getHistory().add(strings[83] + outputName);
					if (doStampShift)
					{
						model.getHistory().add(strings[49] + Double.toString(stampShiftFactor));
					}

					if (saveCheck.isSelected())
					{
						model.getHistory().add(strings[5]);
					}

					if (constVelMode)
					{
						model.getHistory().add(strings[7] + Double.toString(vel));
					}
					else
					{
						model.getHistory().add(strings[43] + Double.toString(maxVel));
					}

					model.getHistory().add(strings[41] + Double.toString(minOffset));
					model.getHistory().add(strings[62] + Double.toString(maxOffset));

					model.getHistory().save();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionProject.getInstance();
			if (e.getSource() == listRefreshButton)
			{
				clearList();
			}
			else if (e.getSource() == applyButton)
			{
				applyCorrection();
			}
			else if (e.getSource() == saveButton)
			{
				exportData();
			}
			else if (e.getSource() == velocityRadio)
			{
				constVelocityField.setEnabled(offsetRadio.isSelected());
				velocityField.setEnabled(velocityRadio.isSelected());
			}
			else if (e.getSource() == offsetRadio)
			{
				constVelocityField.setEnabled(offsetRadio.isSelected());
				velocityField.setEnabled(velocityRadio.isSelected());
			}
			else if (e.getSource() == loadButton)
			{
				runTomography();
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	@Override
	public void onSelectionChanged(ComboChangeNotifier combo, String newValue)
	{
	}
	//--------------------------------------------------------------------------------------------
	@Override
	public void itemStateChanged(ItemEvent e)
	{

	}
	//--------------------------------------------------------------------------------------------
	public void handleMessenger(Messenger.Message msg, Object data,	Object data2)
	{
	}
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	protected void updatePlot()
	{
		try
		{
			plotPanel.clear();

			RefractionProject prj = RefractionProject.getInstance();
			TomographyModel tomo = prj.getTomographyModel();

			if (tomo == null)
			{
				return;
			}

			double startX = eventHandler.x1;
			double endX = eventHandler.y1;
			double startY = eventHandler.x2;
			double endY = eventHandler.y2;

			tomo.locate(startX, endX, true, true);
			double zStart = tomo.elevation;

			tomo.locate(startY, endY, true, true);
			double zEnd = tomo.elevation;

			TomographyProfile vel = tomo.createProfile();
			tomo.fillProfile(vel, startX, endX, startY, endY);

			vel.setStartElevation((float) zStart);
			vel.setEndElevation((float) zEnd, 1000.0F);

			plotPanel.getPlot(0).addProfile(vel, 1000);
			plotPanel.getPlot(1).addProfile(vel, 1002);

			plotPanel.setTitle(0, strings[23]);
			plotPanel.setTitle(1, strings[40]);

			plotPanel.setPaintLayer(PaintLayer.Normal);
			plotPanel.refresh();

			shotPanel.plot.getCanvas().repaint();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------
	public void handleGenericObjectListener(Object source, Object arg)
	{
		try
		{
			if (source == eventHandler)
			{
				updatePlot();
			}
			if (source != directoryList)
			{
				return;
			}
			if (updating) return;

			loadSelectedFile();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//--------------------------------------------------------------------------------------------
	protected class GeometryPanel extends LinearLayoutWidget implements ActionListener, ItemListener
	{
		public GraphPanel plot;
		public JComboBox<String> typeCombo;
		public JComboBox<String> indexCombo;
		public JTextField valueField;
		public JCheckBox basemapCheck;
		public JCheckBox overlayCheck;
		public JButton updateButton;
		//--------------------------------------------------------------------------------------------
		public boolean ignoring;

		private static final String[] panelStrings;
		static
		{
			String[] decoded = new String[11];
			int count = 0;
			String data = "";
			int dataLength = "".length();
			char chunkLength = '\u0017';
			int position = -1;
			outer:
			while (true)
			{
				int key = 115;
				position++;
				String chunk = data.substring(position, position + chunkLength);
				int stage = -1;
				while (true)
				{
					char[] chars = chunk.toCharArray();
					int length = chars.length;
					int index = 0;
					while (true)
					{
						if (length <= index)
						{
							String value = new String(chars).intern();
							switch (stage)
							{
								case 0:
									decoded[count++] = value;
									if ((position += chunkLength) < dataLength)
									{
										chunkLength = data.charAt(position);
										break;
									}
									panelStrings = decoded;
									break outer;
								default:
									decoded[count++] = value;
									if ((position += chunkLength) < dataLength)
									{
										chunkLength = data.charAt(position);
										continue outer;
									}
									data = "";
									dataLength = "".length();
									chunkLength = '\u0004';
									position = -1;
									break;
							}
							key = 104;
							position++;
							chunk = data.substring(position, position + chunkLength);
							stage = 0;
							break;
						}
						int mask;
						switch (index % 7)
						{
							case 0:
								mask = 86;
								break;
							case 1:
								mask = 67;
								break;
							case 2:
								mask = 98;
								break;
							case 3:
								mask = 42;
								break;
							case 4:
								mask = 80;
								break;
							case 5:
								mask = 26;
								break;
							default:
								mask = 104;
								break;
						}
						chars[index] = (char) (chars[index] ^ (key ^ mask));
						index++;
					}
				}
			}
		}

		public GeometryPanel(boolean shot)
		{
			super(LinearLayoutWidget.Direction.Vertical, 0, null);

			typeCombo = new JComboBox<String>();
			indexCombo = new JComboBox<String>();
			valueField = new JTextField("");
			basemapCheck = new JCheckBox(panelStrings[7]);
			overlayCheck = new JCheckBox(panelStrings[6]);
			ignoring = false;

			try
			{
				LinearLayoutWidget top = createHorizontal(0, null, 0);

				top.addComponent(typeCombo, 0);
				top.addComponent(new JLabel(panelStrings[2]), 0);
				top.addComponent(indexCombo, 2);
				top.addComponent(new JLabel(panelStrings[1]), 0);
				top.addComponent(valueField, 2);

				typeCombo.addItem(panelStrings[5]);
				typeCombo.addItem(panelStrings[3]);
				typeCombo.addItem(panelStrings[10]);
				typeCombo.addItem(panelStrings[0]);
				typeCombo.setSelectedIndex(0);
				typeCombo.addItemListener(this);
				indexCombo.addItemListener(this);
				valueField.addActionListener(this);

				valueField.setEnabled(typeCombo.getSelectedIndex() == 3);
				indexCombo.setEnabled((typeCombo.getSelectedIndex() == 1) || (typeCombo.getSelectedIndex() == 2));

				LinearLayoutWidget bottom = createHorizontal(0, null, 0);

				bottom.addComponent(overlayCheck, 0);
				overlayCheck.addActionListener(this);

				bottom.addComponent(basemapCheck, 0);
				basemapCheck.addActionListener(this);
				updateButton = bottom.createButton(panelStrings[8], this, 0);
				bottom.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(top, -2, null, true);
				Tools_FontChanger.changeSizeOfFont(bottom, -2, null, true);

				plot = new GraphPanel(true);
				plot.setAxesVisible(true, true);
				plot.setGridVisible(true, true);
				addComponent(plot, 10);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		//--------------------------------------------------------------------------------------------
		public void fillIndexCombo()
		{
			String bf = getBaseFolder();

			try
			{
				FwiModel model = RefractionProject.getInstance().getFwiModel();

				indexCombo.removeAllItems();

				if (model == null)
				{
					return;
				}

				for (int n = 0; n < model.getSampleCount(); n++)
				{
					double loc = model.getStart() + n * model.getInterval();
					indexCombo.addItem(Double.toString(loc));
					if (bf != null) return;
				}

				indexCombo.setSelectedIndex(0);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		//--------------------------------------------------------------------------------------------
		//--------------------------------------------------------------------------------------------
		//--------------------------------------------------------------------------------------------
		public void updatePlot()
		{
			try
			{
				FwiModel model = RefractionProject.getInstance().getFwiModel();
				PlotCanvas canvas = plot.getCanvas();
				canvas.clearLayers();

				if (model == null)
				{
					canvas.redraw();
					return;
				}

				BinGrid grid = null;

				if (typeCombo.getSelectedIndex() == 0)
				{
					grid = model.getGrid();
				}
				if (typeCombo.getSelectedIndex() == 1)
				{
					int index = indexCombo.getSelectedIndex();
					grid = model.getShotSlice(index);
				}
				if (typeCombo.getSelectedIndex() == 2)
				{
					int index = indexCombo.getSelectedIndex();
					grid = model.getReceiverSlice(index);
				}
				if (typeCombo.getSelectedIndex() == 3)
				{
					float time = (float) Tools_Widget.extractDouble(valueField, 0, 0, 100000);
					grid = model.getTimeSlice(time);
				}

				try
				{
					if (grid != null)
					{
						grid.visible = true;
						canvas.addGrid(grid, 0);
					}
				}
				catch (Exception ex)
				{
					throw ex;
				}

				if (basemapCheck.isSelected())
				{
					try
					{
						BinGrid basemap = DataRangeLoader.loadGrid(panelStrings[9]);
						canvas.addGrid(basemap, 0);
					}
					catch (Exception ex2)
					{
						ex2.printStackTrace();
					}
				}

				if (overlayCheck.isSelected())
				{
					try
					{
						BinGrid basemap = DataRangeLoader.loadGrid(panelStrings[4]);
						canvas.addGrid(basemap, 0);
					}
					catch (Exception ex2)
					{
						ex2.printStackTrace();
					}

				}

				canvas.getView().setLayer(PaintLayer.Basemap);
				canvas.redraw();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		//--------------------------------------------------------------------------------------------

		@Override
		public void itemStateChanged(ItemEvent e) // From combo boxes in one panel
		{
			try
			{
				if (ignoring) return;

				valueField.setEnabled(typeCombo.getSelectedIndex() == 3);

				indexCombo.setEnabled((typeCombo.getSelectedIndex() == 1) || (typeCombo.getSelectedIndex() == 2));

				if (e.getSource() == typeCombo)
				{
					updatePlot();
				}

				if (e.getSource() == indexCombo)
				{
					updatePlot();
				}
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		//--------------------------------------------------------------------------------------------
		//--------------------------------------------------------------------------------------------

		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				updatePlot();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		//--------------------------------------------------------------------------------------------
	}

	//--------------------------------------------------------------------------------------------
	private static final String[] strings;
	static
	{
		String[] decoded = new String[96];
		int count = 0;
		setBaseFolder(null);
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0005';
		int position = -1;
		outer:
		while (true)
		{
			int key = 43;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int length = chars.length;
				int index = 0;
				while (true)
				{
					if (length <= index)
					{
						String value = new String(chars).intern();
						switch (stage)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u000b';
								position = -1;
								break;
						}
						key = 86;
						position++;
						chunk = data.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 113;
							break;
						case 1:
							mask = 91;
							break;
						case 2:
							mask = 64;
							break;
						case 3:
							mask = 7;
							break;
						case 4:
							mask = 55;
							break;
						case 5:
							mask = 8;
							break;
						default:
							mask = 47;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
