/*
 * Builds a horizontal split pane for working with a 3D FwiModel. The left tabs select a project,
 * show model statistics and hold the velocity and travel-time options; the right tabs hold a
 * second model view and a two-layer tomography section. Choosing a project loads an FwiModel into
 * the shared RefractionContext, and updateInfo then refreshes the labels and both ModelViewPanel
 * maps. The run button runs a TomographyRunner and reselects the resulting model, and the compute
 * button writes computed times into new columns of the shot and receiver tables. Start and end
 * points picked on the model map drive refreshModel, which samples tomography data between them.
 */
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
import com.BrasaLin.Math.DataGrid3d;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.Tomography.TomographyData;
import com.BrasaLin.Refraction.Tomography.TomographyGrid;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.LayerStack;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyRunner;
import com.BrasaLin.Windows.Shared.SelectionSource;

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

public class RefractionFwiPanel extends JSplitPane implements ActionListener,GenericObjectListener.Listener,ItemListener,Messenger.Listener,SelectionSource.SelectionListener,FrameContent
{
	/**
	 * Label and text table filled once by the static block; every index used by the fields and
	 * methods below must stay inside the 96 slots allocated here.
	 */
	private static final String[] strings;

	static
	{
		String[] decoded = new String[96];
		// Two packed segments fill one array: the count returned by the first call is the start
		// index for the second, so the segments end up back to back.
		int count = decodeStrings("",29,11,decoded,0);
		decodeStrings("",19,2,decoded,count);
		strings = decoded;
	}

	// Decodes the packed string table: each chunk is followed by the length of the next one
	private static int decodeStrings(String data,int firstLength,int key,String[] target,int count)
	{
		int length = firstLength;
		int pos = 0;
		while (true)
		{
			char[] chars = data.substring(pos,pos + length).toCharArray();
			for (int index=0; index<chars.length; index++)
			{
				int mask;
				// The mask depends on the character's position within its chunk and repeats every
				// seven characters, and it is XORed with key before use, so the same chunk gives
				// different text for each key.
				switch (index % 7)
				{
					case 0: mask = 40; break;
					case 1: mask = 61; break;
					case 2: mask = 57; break;
					case 3: mask = 6; break;
					case 4: mask = 124; break;
					case 5: mask = 29; break;
					default: mask = 16; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Interning lets identical entries share one String instance.
			target[count++] = new String(chars).intern();
			pos += length;
			// Returns the next free slot of target, which the caller passes as the start index for
			// a further segment.
			if (pos >= data.length()) return count;
			length = data.charAt(pos);
			pos++;
		}
	}

	/**
	 * Two independent views of the same context model; updateInfo refills and redraws both
	 * together.
	 */
	protected ModelViewPanel modelPanel = new ModelViewPanel(true);
	protected ModelViewPanel receiverPanel = new ModelViewPanel(false);
	/**
	 * Created in createRightPanel with two layers; refreshModel resets and refills it.
	 */
	protected LayerStack tomoView;

	/**
	 * Installed on the model map canvas in createFilePanel; its start and end coordinates are the
	 * section endpoints used by refreshModel.
	 */
	protected ClickEventHandler viewBounds = new ClickEventHandler();
	protected JButton runButton;
	protected ComboStringListWrapper projectCombo = new ComboStringListWrapper();
	/**
	 * Starts true so combo events during construction are ignored; reloadProjects and
	 * runTomography set it around programmatic combo changes so that they do not reload the
	 * project from disk.
	 */
	protected boolean updating = true;
	protected JLabel minValueLabel = new JLabel("",SwingConstants.RIGHT);
	protected JLabel maxValueLabel = new JLabel("",SwingConstants.RIGHT);
	protected JLabel shotCountLabel = new JLabel("",SwingConstants.RIGHT);
	protected JLabel receiverCountLabel = new JLabel("",SwingConstants.RIGHT);
	protected JLabel traceCountLabel = new JLabel("",SwingConstants.RIGHT);
	protected JLabel memoryEstimateLabel = new JLabel("",SwingConstants.RIGHT);


	protected JTextField nameField = new JTextField(strings[26]);
	protected JTextField pathField = new JTextField(strings[24]);
	protected JTextField sizeField = new JTextField(strings[73]);
	protected JTextField rateField = new JTextField(strings[30]);
	protected JButton pickButton;


	protected JTextField threadCountField = new JTextField("");
	protected JButton threadButton;


	protected ComboStringListWrapper columnCombo;
	protected JTextField offsetField = new JTextField(strings[31]);
	protected JTextField spacingField = new JTextField(strings[69]);
	protected JCheckBox flagCheck = new JCheckBox(strings[90]);

	protected DefaultListModel<String> listModel = new DefaultListModel<String>();
	protected JList<String> columnList = new JList<String>();
	protected JButton clearButton;

	protected JTextField velocityField = new JTextField(strings[88]);
	protected JButton applyButton;
	protected JCheckBox smoothCheck = new JCheckBox(strings[34]);

	protected JButton computeButton;
	protected ButtonGroup modeGroup = new ButtonGroup();
	protected JRadioButton fixedRadio = new JRadioButton(strings[66]);
	protected JRadioButton rangeRadio = new JRadioButton(strings[4]);
	protected JLabel statusLabel = new JLabel(" ");

	protected JTextField columnNameField = new JTextField(strings[46]);

	protected JTextField rangeValueField = new JTextField(strings[45]);
	protected JTextField fixedValueField = new JTextField(strings[12]);

	protected JTextField minOffsetField = new JTextField(strings[39]);
	protected JTextField maxOffsetField = new JTextField(strings[55]);
	protected JCheckBox exportCheck = new JCheckBox(strings[0]);


	protected JCheckBox weightCheck = new JCheckBox(strings[14]);
	protected JTextField weightField = new JTextField("");

	protected JCheckBox jitterCheck = new JCheckBox(strings[52]);
	protected JTextField jitterField = new JTextField(strings[3]);

	/**
	 * Created on the first run and reused for later runs.
	 */
	protected TomographyRunner tomography;
	/**
	 * Last output column name, including its prefix; set in applyOffsetColumn and read by
	 * exportResults for the time export.
	 */
	protected String outputName;


	@Override
	public String frameTitle() {return strings[37];}
	@Override
	public String frameDescription() {return strings[50];}
	@Override
	public String frameKey() {return strings[38];}
	@Override
	public boolean isFrameEnabled() {return true;}

	public RefractionFwiPanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			// Both sides are built before reloadProjects fills projectCombo, and
			// loadSelectedProject is then called directly, because combo events are ignored while
			// reloadProjects holds updating true.
			setLeftComponent(createLeftPanel());
			setRightComponent(createRightPanel());
			Messenger.singleton().addListener(this);
			reloadProjects();
			loadSelectedProject();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	protected ComboStringListWrapper createColumnCombo()
	{
		try
		{
			// Like the other create methods, reports any exception to ExceptionMonitor and returns
			// null, leaving that slot of the layout empty.
			ComboStringListWrapper comp = new ComboStringListWrapper(strings[43]);
			
			ITraceTable table = RefractionContext.instance().traceOptions().traceTable();
			ArrayList<String> list = table.columns(strings[32]);
			comp.setStringArray(list);
			comp.listener().addListener(this);
			return comp;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}

	protected JComponent createRightPanel()
	{
		try
		{
			JTabbedPane panel = new JTabbedPane();
			panel.addTab(strings[44],receiverPanel);

			tomoView = new LayerStack(2);
			panel.addTab(strings[25],tomoView);

			return panel;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}

	protected JComponent createLeftPanel()
	{
		try
		{
			JTabbedPane panel = new JTabbedPane();
			panel.addTab(strings[77],createFilePanel());

			panel.addTab(strings[95],createThreadPanel());
			panel.addTab(strings[27],createOptionsPanel());
			panel.addTab(strings[48],createApplyPanel());
			panel.addTab(strings[86],createListPanel());

			return panel;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}

	protected JComponent createListPanel()
	{
		try
		{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0,null);
			clearButton = panel.createButton(strings[28],this,0);
			panel.addComponent(new JScrollPane(columnList),10);
			return panel;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}

	protected void clearList()
	{
		try
		{
			listModel.clear();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	protected JComponent createOptionsPanel()
	{
		try
		{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0,null);

			// Grouping makes the two radios exclusive; fixed starts selected, so only the fixed
			// value field starts enabled.
			modeGroup.add(fixedRadio);
			modeGroup.add(rangeRadio);
			fixedRadio.setSelected(true);
			fixedRadio.addActionListener(this);
			rangeRadio.addActionListener(this);

			GridLayoutWidget grid = panel.createGridLayoutWidget(3,strings[82],0);
			int col = 0;
			grid.addSimple(col++,fixedRadio,fixedValueField);
			grid.addSimple(col++,rangeRadio,rangeValueField);
			fixedValueField.setEnabled(fixedRadio.isSelected());
			rangeValueField.setEnabled(rangeRadio.isSelected());


			grid = panel.createGridLayoutWidget(0,strings[9],0);
			col = 0;
			grid.addSimple(col++,new JLabel(strings[75]),minOffsetField);
			grid.addSimple(col++,new JLabel(strings[67]),maxOffsetField);

			String name = strings[20];
			LinearLayoutWidget lineLayout = panel.createVertical(0,strings[7],0);
			lineLayout.addComponent(new JLabel(name,SwingConstants.CENTER),0);
			lineLayout.addComponent(weightCheck,0);
			// Weighting starts switched on and jitter starts off; applyOffsetColumn reads both
			// checkboxes on each compute.
			weightCheck.setSelected(true);
			lineLayout.addHorzPair(new JLabel(strings[94]),0,weightField,10);



			name = strings[84];
			lineLayout = panel.createVertical(0,strings[11],0);
			lineLayout.addComponent(new JLabel(name,SwingConstants.CENTER),0);
			lineLayout.addComponent(jitterCheck,0);
			jitterCheck.setSelected(false);
			lineLayout.addHorzPair(new JLabel(strings[23]),0,jitterField,10);

			panel.addHorzPair(new JLabel(strings[76]),0,columnNameField,10);
			panel.addComponent(exportCheck,0);
			computeButton = panel.createButton(strings[85],this,0);
			panel.addComponent(statusLabel,0);

			panel.addStretch(10);
			return panel;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}

	protected JComponent createThreadPanel()
	{
		try
		{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0,null);

			pickButton = new JButton(strings[21]);
			pickButton.addActionListener(this);

			threadButton = new JButton(strings[29]);
			threadButton.addActionListener(this);

			columnCombo = createColumnCombo();

			GridLayoutWidget grid = panel.createGridLayoutWidget(3,strings[80],0);
			int col = 0;
			grid.addSimple(col++,new JLabel(" "),flagCheck);
			grid.addSimple(col++,new JLabel(strings[72]),offsetField);
			grid.addSimple(col++,new JLabel(strings[51]),spacingField);

			grid = panel.createGridLayoutWidget(3,strings[10],0);
			col = 0;
			grid.addSimple(col++,new JLabel(strings[63]),nameField);
			grid.addSimple(col++,new JLabel(strings[93]),pathField);
			grid.addSimple(col++,new JLabel(strings[42]),sizeField);
			grid.addSimple(col++,new JLabel(strings[64]),rateField);
			grid.addSimple(col++,new JLabel(strings[74]),columnCombo);
			grid.addSimple(col++,new JLabel(" "),pickButton);
			grid.addSimple(col++,new JLabel(strings[16]),threadCountField);
			grid.addSimple(col++,new JLabel(" "),threadButton);

			// On a machine with two or fewer processors, for example a dual-core one, the thread
			// controls are disabled and a red label spanning the grid is added instead.
			int num = Runtime.getRuntime().availableProcessors();
			if (num <= 2)
			{
				threadButton.setEnabled(false);
				threadCountField.setEnabled(false);
				JLabel label = new JLabel(strings[65]);
				label.setForeground(Color.red);
				grid.addComponent(label,col++,0,1.0,1.0,1,2);
			}

			panel.addStretch(10);
			return panel;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}

	protected JComponent createApplyPanel()
	{
		try
		{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(3,null);

			LinearLayoutWidget lineLayout = panel.createVertical(0,strings[92],0);

			JLabel label = new JLabel(strings[53],SwingConstants.CENTER);
			label.setForeground(Color.red);
			lineLayout.addComponent(label,0);
			lineLayout.addHorzPair(new JLabel(strings[61]),0,velocityField,10);
			lineLayout.addComponent(smoothCheck,0);
			smoothCheck.setSelected(true);


			applyButton = lineLayout.createButton(strings[89],this,0);
			// The smaller font is applied to the whole panel, including the button added just
			// above.
			Tools_FontChanger.changeSizeOfFont(panel,-2,null,true);
			panel.addStretch(10);
			return panel;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}

	protected JComponent createFilePanel()
	{
		try
		{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0,null);

			LinearLayoutWidget lineLayout = panel.createHorizontal(0,strings[81],0);
			lineLayout.addComponent(projectCombo,10);
			projectCombo.listener().addListener(this);
			runButton = lineLayout.createButton(strings[17],this,0);

			GridLayoutWidget grid = panel.createGridLayoutWidget(0,strings[91],0);
			int col = 0;
			grid.addSimple(col++,new JLabel(strings[83]),minValueLabel);
			grid.addSimple(col++,new JLabel(strings[58]),maxValueLabel);
			grid.addSimple(col++,new JLabel(strings[15]),shotCountLabel);
			grid.addSimple(col++,new JLabel(strings[79]),receiverCountLabel);
			grid.addSimple(col++,new JLabel(strings[36]),traceCountLabel);
			grid.addSimple(col++,new JLabel(strings[71]),memoryEstimateLabel);

			JLabel label = new JLabel(strings[33],SwingConstants.CENTER);
			label.setForeground(Color.blue);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			panel.addComponent(label,0);

			panel.addComponent(modelPanel,11);
			// Clearing the canvas's existing handlers first leaves viewBounds as its only handler,
			// so map clicks reach this panel through handleGenericObjectListener.
			modelPanel.mapPanel.canvas().clearEventHandlers();
			modelPanel.mapPanel.canvas().addEventHandler(viewBounds);
			viewBounds.addListener(this);

			return panel;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}


	protected void reloadProjects()
	{
		try
		{
			updating = true;
			String folder = RefractionContext.instance().projectFolder();
			ArrayList<String> list  = Tools_FileSystem.subdirectories(folder,false);
			ArrayList<String> names = new ArrayList<String>();

			for (String name : list)
			{
				// One reserved subdirectory name, compared without regard to case, is left out of
				// the project list.
				if (name.equalsIgnoreCase(strings[49]) == false) names.add(name);
			}
			projectCombo.setStringArray(names);
			updating = false;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	protected void updateInfo()
	{
		try
		{
			RefractionContext context = RefractionContext.instance();
			FwiModel model = context.fwiModel();

			modelPanel.fillValueCombo();
			receiverPanel.fillValueCombo();
			clearList();

			// With no model, the labels are blanked and the method returns before either map is
			// redrawn.
			if (model == null)
			{
				minValueLabel.setText("");
				maxValueLabel.setText("");
				shotCountLabel.setText("");
				receiverCountLabel.setText("");
				traceCountLabel.setText("");
				memoryEstimateLabel.setText("");
				return;
			}

			// The labels are filled by position, not by their field names: cell size, depth step,
			// then the X, Y and Z counts.
			minValueLabel.setText(Double.toString(model.cellSize()));
			maxValueLabel.setText(Double.toString(model.depthStep()));
			shotCountLabel.setText(Integer.toString(model.countX()));
			receiverCountLabel.setText(Integer.toString(model.countY()));
			traceCountLabel.setText(Integer.toString(model.countZ()));

			// 8 bytes per cell, estimate in megabytes
			double ret = (double)model.countX() * (double)model.countY() * (double)model.countZ();
			ret *= 8.0;

			ret *= 1.0e-6;
			// Adding one after truncation rounds up and never shows zero; e.g. 100×100×50 cells
			// gives 4,000,000 bytes, so 4.0, which is shown as 5.
			int memory = 1 + (int) ret;
			memoryEstimateLabel.setText(Integer.toString(memory));

			modelPanel.updateMap();
			receiverPanel.updateMap();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	protected void loadSelectedProject()
	{
		try
		{
			String name = projectCombo.getSelectedString();
			// A null or empty selection, such as an empty project folder, leaves the current
			// context model in place.
			if (name == null) return;
			if (name.length() < 1) return;

			// Each selection builds a fresh FwiModel from the project name and replaces the model
			// held by the context.
			FwiModel model = new FwiModel(name);
			RefractionContext.instance().setFwiModel(model);
			updateInfo();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}



	protected void runTomography()
	{
		try
		{
			if (tomography == null)
			{
				tomography = new TomographyRunner(TomographyRunner.TomographyMethod.FWI3D,TomographyRunner.SolverKind.Linear);
			}

			tomography.run();
			// A run that did not complete leaves the project list and labels as they were.
			if (tomography.completed == false) return;

			reloadProjects();
			FwiModel model = RefractionContext.instance().fwiModel();
			if (model != null)
			{
				// The tomography result is already in the context, so the combo event caused by
				// reselecting its name is suppressed to avoid loading it again.
				updating = true;
				projectCombo.setPreferredSelected(model.name());
				updating = false;
			}

			updateInfo();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}


	protected void applyVelocity()
	{
		try
		{
			RefractionContext context = RefractionContext.instance();
			FwiModel model = context.fwiModel();
			// A velocity is applied only when a model exists and at least one data file is
			// selected; otherwise an error dialog is shown and nothing changes.
			if (model == null)
			{
				JOptionPane.showMessageDialog(null, strings[59],strings[2], JOptionPane.ERROR_MESSAGE);
				return;
			}

			int count = RefractionContext.dataFiles().selectedFiles().size();
			if (count < 1)
			{
				JOptionPane.showMessageDialog(null, strings[54],strings[6], JOptionPane.ERROR_MESSAGE);
				return;
			}

			double velocity = Tools_Widget.extractDouble(velocityField,100.0,1.0,1000.0);
			boolean smooth = smoothCheck.isSelected();
			// The value read from the text field is narrowed to float for the model.
			model.applyVelocity((float)velocity,smooth);
			clearList();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	protected void exportResults()
	{
		try
		{
			RefractionContext context = RefractionContext.instance();
			FwiModel model = context.fwiModel();
			if (model == null) return;

			// Shots are processed first without history and receivers second with history; each
			// call appends a column with the same output name to its own table.
			applyOffsetColumn(model.shots,context.shotTable(),strings[40],false);
			applyOffsetColumn(model.receivers,context.receiverTable(),strings[13],true);
			// The export uses the name left in outputName by the calls above.
			if (exportCheck.isSelected()) CheckState.exportTimes(outputName);
			clearList();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	protected void applyOffsetColumn(HashMap_Integers<FwiModel.ReceiverInfo> receivers,Table_Abstract table,String sourceColumn,boolean addHistory)
	{
		try
		{
			RefractionContext context = RefractionContext.instance();
			FwiModel model = context.fwiModel();
			if (model == null) return;

			outputName = columnNameField.getText();
			outputName = Tools_Strings.removeCrap(outputName,true);
			// A name shorter than two characters after cleaning ends the call before any column is
			// appended, so the table is unchanged.
			if (outputName.length() < 2) return;
			outputName = strings[68] + outputName;


			boolean randomFlag = jitterCheck.isSelected();
			double randomDistance = Tools_Widget.extractDouble(jitterField,1.0,-10.0,10.0);
			double weightDistance = Tools_Widget.extractDouble(weightField,1.0,-10.0,10.0);
			boolean weightFlag = weightCheck.isSelected();

			boolean fixedFlag = fixedRadio.isSelected();
			double fixedValue = Tools_Widget.extractDouble(fixedValueField,0.0,-30000.0,30000.0);
			double rangeValue = 100.0;
			// The range value is read only in range mode; in fixed mode it keeps 100, and the
			// history records only the fixed value.
			if (fixedFlag == false) rangeValue = Tools_Widget.extractDouble(rangeValueField,100.0,1.0,30000.0);

			double minOffsetValue = Tools_Widget.extractDouble(minOffsetField,0.0,-30000.0,30000.0);
			double maxOffsetValue = Tools_Widget.extractDouble(maxOffsetField,1000.0,100.0,30000.0);


			// The output column is appended before the source columns are looked up, and every row
			// of it is then written by the loop.
			int outIndex = table.column_append(outputName,DataType.Double);
			int offsetIndex = table.column_indexOfColumn(sourceColumn);
			int randomIndex = table.column_indexOfColumn(strings[1]);
			int xindex = table.column_indexOfColumn(strings[60]);
			int yindex = table.column_indexOfColumn(strings[47]);
			int rindex = table.column_indexOfColumn(strings[62]);

			// The negative sentinel keeps elevation at zero for every row when the table has no
			// elevation column.
			int elevationIndex = -9999;
			if (table.column_exists(strings[35])) elevationIndex = table.column_indexOfColumn(strings[41]);

			double x,y,rangeOffset,newTime,random,elevation,weight;
			int shotRef;


			for (int id=0; id<table.row_count(); id++)
			{
				x = table.getDouble(id,xindex);
				y = table.getDouble(id,yindex);
				rangeOffset = table.getDouble(id,rindex);
				elevation = 0;
				if (elevationIndex >= 0) elevation = table.getDouble(id,elevationIndex);
				shotRef = table.getInt(id,offsetIndex);

				// In range mode the start is relative to the row; e.g. a row value of 250 with
				// range 100 starts at 150, and with elevation 20 the third argument passed is 230.
				double startingOffset = fixedValue;
				if (fixedFlag == false) startingOffset = rangeOffset - rangeValue; 
				model.computeTime(x,y,rangeOffset-elevation,startingOffset,minOffsetValue,maxOffsetValue);

				// computeTime leaves its result in model.travelTime, so it must run for each row
				// before that field is read.
				newTime = model.travelTime;

				if (randomFlag)
				{
					// The jitter added is the row's value in the random column scaled by the
					// jitter factor, e.g. 0.5 × 2.0 adds 1.0.
					random = randomDistance * table.getDouble(id,randomIndex);
					newTime += random;
				}
				
				// Weighting adds the factor times the matching entry's weight only when the row's
				// key from the source column is in the map; rows without a match keep the
				// unweighted time.
				if ((weightFlag) && (receivers.containsKey(shotRef)))
				{
					FwiModel.ReceiverInfo receiver = receivers.get(shotRef);
					weight = receiver.weight;
					newTime += weightDistance * weight;
				}
				table.putDouble(id,outIndex,newTime);
			}

			// Listeners are notified only after every row has been written.
			context.tableEvents().columnAdded(table,outputName);

			if (addHistory)
			{
				// History failures are printed rather than reported, and the column already
				// written stays in the table.
				try
				{
					model.history().addWithTime(strings[56]);
					model.history().add(strings[18] + outputName);
					if (weightFlag) model.history().add(strings[19] + Double.toString(weightDistance));
					if (exportCheck.isSelected()) model.history().add(strings[22]);
					if (fixedFlag) model.history().add(strings[87] + Double.toString(fixedValue));
					else model.history().add(strings[5] + Double.toString(rangeValue));
					model.history().add(strings[78] + Double.toString(minOffsetValue));
					model.history().add(strings[70] + Double.toString(maxOffsetValue));
					model.history().save();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	/**
	 * Invoked when an action occurs.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionContext context = RefractionContext.instance();

			if (e.getSource() == clearButton) {clearList(); return;}
			if (e.getSource() == applyButton) {applyVelocity(); return;}
			if (e.getSource() == computeButton) {exportResults(); return;}

			// Both radios resync the two fields, so that only the selected mode's value field is
			// editable.
			if (e.getSource() == rangeRadio)
			{
				fixedValueField.setEnabled(fixedRadio.isSelected());
				rangeValueField.setEnabled(rangeRadio.isSelected());
				return;
			}

			if (e.getSource() == fixedRadio)
			{
				fixedValueField.setEnabled(fixedRadio.isSelected());
				rangeValueField.setEnabled(rangeRadio.isSelected());
				return;
			}

			if (e.getSource() == runButton) {runTomography(); return;}
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	@Override
	public void onSelectionChanged(SelectionSource src,String text) {} 

	@Override
	public void itemStateChanged(ItemEvent evt)
	{
	}


	public void handleMessenger(Messenger.Message message,Object sender,Object parameter)
	{
	}



	protected void refreshModel()
	{
		try
		{
			// The view is reset first, so it stays empty when no tomography data exists.
			tomoView.reset();
			RefractionContext context = RefractionContext.instance();
			TomographyData data = context.tomographyData();
			if (data == null) return;

			double x1 = viewBounds.startX;
			double y1 = viewBounds.startY;
			double x2 = viewBounds.endX;
			double y2 = viewBounds.endY;

			// sampledValue is read straight after each sample call, because the next call replaces
			// it; the two endpoint values become the grid's lower and upper values.
			data.sample(x1,y1,true,true);
			double data1 = data.sampledValue;
			data.sample(x2,y2,true,true);
			double data2 = data.sampledValue;
			TomographyGrid grid = data.createGrid();
			data.fillGrid(grid,x1,y1,x2,y2);
			grid.setLowerValue((float)data1);
			grid.setUpperValue((float)data2,1000.0f);

			// Both layers show the same grid, each with a different display code.
			tomoView.layer(0).setGrid(grid,1000);
			tomoView.layer(1).setGrid(grid,1002);
			tomoView.setTitle(0,strings[57]);
			tomoView.setTitle(1,strings[8]);
			tomoView.setAxisDirection(BlendSettings.AxisDirection.Normal);
			tomoView.refresh();

			modelPanel.mapPanel.canvas().repaint();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	public void handleGenericObjectListener(Object src,Object p)
	{
		try
		{
			// Clicks on the map redraw the section; project combo changes load a project only when
			// they are not programmatic.
			if (src == viewBounds) {refreshModel(); return;}
			if (src == projectCombo)
			{
				if (updating) return;
				loadSelectedProject();
				return;
			}
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	/**
	 * Map view whose mode combo picks which grid of the context's FwiModel is drawn, with optional
	 * overlay layers on top.
	 */
	protected class ModelViewPanel extends LinearLayoutWidget implements ActionListener,ItemListener
	{
		private static final String[] texts;

		static
		{
			String[] decoded = new String[11];
			int count = decodeTexts("",8,9,decoded,0);
			decodeTexts("",23,62,decoded,count);
			texts = decoded;
		}

		// Decodes the packed string table: each chunk is followed by the length of the next one
		private static int decodeTexts(String data,int firstLength,int key,String[] target,int count)
		{
			int length = firstLength;
			int pos = 0;
			while (true)
			{
				char[] chars = data.substring(pos,pos + length).toCharArray();
				for (int index=0; index<chars.length; index++)
				{
					int mask;
					switch (index % 7)
					{
						case 0: mask = 36; break;
						case 1: mask = 113; break;
						case 2: mask = 47; break;
						case 3: mask = 107; break;
						case 4: mask = 120; break;
						case 5: mask = 1; break;
						default: mask = 58; break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				target[count++] = new String(chars).intern();
				pos += length;
				if (pos >= data.length()) return count;
				length = data.charAt(pos);
				pos++;
			}
		}

		public PlotPanel mapPanel;
		public JComboBox<String> optionCombo = new JComboBox<String>();
		public JComboBox<String> valueCombo = new JComboBox<String>();
		public JTextField customField = new JTextField("");
		public JCheckBox gridCheck = new JCheckBox(texts[1]);
		public JCheckBox aerialCheck = new JCheckBox(texts[2]);
		public JButton resetButton;

		/**
		 * While true, combo events neither resync the inputs nor redraw the map.
		 */
		public boolean muted = false;

		public ModelViewPanel(boolean showCombo)
		{
			super(Direction.Vertical,0,null);

			try
			{
				LinearLayoutWidget lineLayout = createHorizontal(0,null,0);
				lineLayout.addComponent(optionCombo,0);
				lineLayout.addComponent(new JLabel(texts[4]),0);
				lineLayout.addComponent(valueCombo,2);
				lineLayout.addComponent(new JLabel(texts[6]),0);
				lineLayout.addComponent(customField,2);

				// The order of these items sets mode indices 0 to 3, which updateMap and
				// itemStateChanged test directly.
				optionCombo.addItem(texts[7]);
				optionCombo.addItem(texts[3]);
				optionCombo.addItem(texts[10]);
				optionCombo.addItem(texts[9]);

				optionCombo.setSelectedIndex(0);
				optionCombo.addItemListener(this);
				valueCombo.addItemListener(this);
				customField.addActionListener(this);
				// The custom value field is usable only in mode 3, and the value combo only in
				// modes 1 and 2.
				customField.setEnabled(optionCombo.getSelectedIndex() == 3);
				valueCombo.setEnabled((optionCombo.getSelectedIndex() == 1) || (optionCombo.getSelectedIndex() == 2));

				LinearLayoutWidget buttonLayout = createHorizontal(0,null,0);
				buttonLayout.addComponent(aerialCheck,0);
				aerialCheck.addActionListener(this);
				buttonLayout.addComponent(gridCheck,0);
				gridCheck.addActionListener(this);
				resetButton = buttonLayout.createButton(texts[8],this,0);
				buttonLayout.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(lineLayout, -2,null,true);
                Tools_FontChanger.changeSizeOfFont(buttonLayout, -2,null,true);
				mapPanel = new PlotPanel(true);
				mapPanel.setScrollable(true,true);
				mapPanel.setZoomable(true,true);
				addComponent(mapPanel,10);
			}
			catch (Exception e) {ExceptionMonitor.add(e);}
		}

		public void fillValueCombo()
		{
			try
			{
				FwiModel model = RefractionContext.instance().fwiModel();
				valueCombo.removeAllItems();
				if (model == null) return;

				double value;
				for (int index=0; index<model.countZ(); index++)
				{
					// The entries are the depth of each Z level; e.g. origin 0, step 5 and four
					// levels list 0.0, 5.0, 10.0 and 15.0, so a combo index equals a Z index for
					// depthSlice.
					value = model.depthOrigin() + (double)index * model.depthStep();
					valueCombo.addItem(Double.toString(value));
				}
				valueCombo.setSelectedIndex(0);
			}
			catch (Exception e) {ExceptionMonitor.add(e);}
		}

		public void updateMap()
		{
			try
			{
				FwiModel model = RefractionContext.instance().fwiModel();
				PlotCanvas canvas = mapPanel.canvas();
				// Layers are rebuilt from scratch on each call, so an older grid never stays under
				// the new one.
				canvas.clearLayers();
				if (model == null)
				{
					canvas.refresh();
					return;
				}

				DataGrid3d grid = null;
				if (optionCombo.getSelectedIndex() == 0)
				{
					grid = model.velocityGrid();
				}

				if (optionCombo.getSelectedIndex() == 1)
				{
					int index = valueCombo.getSelectedIndex();
					// Modes 1 and 2 use the selected depth index, and mode 3 uses the typed value
					// to build a contour.
					grid = model.depthSlice(index);
				}

				if (optionCombo.getSelectedIndex() == 2)
				{
					int index = valueCombo.getSelectedIndex();
					grid = model.depthSliceDifference(index);
				}

				if (optionCombo.getSelectedIndex() == 3)
				{
					float value = (float) Tools_Widget.extractDouble(customField,0.0,0.0,100000.0);
					grid = model.velocityContour(value);
				}

				if (grid != null)
				{
					grid.visible = true;
					canvas.addLayer(grid,0);
				}
				// Each overlay is loaded by a fixed key; a failed load is printed and skipped, so
				// the map still draws.
				if (gridCheck.isSelected()) try	{canvas.addLayer(CheckState.loadLayer(texts[5]),0);} catch (Exception ex) {ex.printStackTrace();}
				if (aerialCheck.isSelected()) try	{canvas.addLayer(CheckState.loadLayer(texts[0]),0);} catch (Exception ex) {ex.printStackTrace();}
				canvas.blendSettings().setAxisDirection(BlendSettings.AxisDirection.Basemap);
				canvas.refresh();
			}
			catch (Exception e) {ExceptionMonitor.add(e);}
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			try
			{
				if (muted) return;
				customField.setEnabled(optionCombo.getSelectedIndex() == 3);
				valueCombo.setEnabled((optionCombo.getSelectedIndex() == 1) || (optionCombo.getSelectedIndex() == 2));
				// Only the two combos trigger a redraw here; the enabled states are resynced for
				// every event.
				if (e.getSource() == optionCombo) updateMap();
				if (e.getSource() == valueCombo) updateMap();
			}
			catch (Exception ex) {ExceptionMonitor.add(ex);}
		}

		/**
		 * Invoked when an action occurs.
		 */
		@Override
 		public void actionPerformed(ActionEvent e)
		{
 			try
			{
				// Any action, whether a checkbox toggle, the reset button or Enter in the custom
				// field, redraws the whole map.
				updateMap();
			}
			catch (Exception ex) {ExceptionMonitor.add(ex);}
		}
	}
}
