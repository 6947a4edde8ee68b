/*
 * A split-pane Swing panel for loading, inspecting and post-processing a three-dimensional
 * velocity model held by the shared RefractionSession. The left tabs pick a model directory, set
 * run options, rescale the model and compute per-station values into the shot and receiver tables.
 * The right tabs hold the receiver gather view and a two-plot section view. A box selection on the
 * shot gather map drives the section plots through handleGenericObjectListener and
 * refreshTomography. The `updating` flag suppresses model reloads while the file list is filled or
 * selected from code, and the static `guard` array, once non-null, stops the row and item loops.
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
import com.BrasaLin.Math.ComputedField;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.Tomography.TomographyCalculator;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.Chart;
import com.BrasaLin.Windows.Java2D.ChartLayout;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.MultiPlotPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BoxSelectHandler;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyRunner;
import com.BrasaLin.Windows.Shared.ChoiceWidget;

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

public class FwiPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, ChoiceWidget.ChoiceListener, FrameContent
{
	/**
	 * Gather view built with `true` and placed in the File tab; its chart's box-selection handler
	 * feeds refreshTomography.
	 */
	protected GatherPanel shotPanel = new GatherPanel(true);
	/**
	 * Gather view built with `false` and shown as the first tab on the right-hand side.
	 */
	protected GatherPanel receiverPanel = new GatherPanel(false);
	/**
	 * Created in createPlotTabs with two plots; refreshTomography fills plot 0 and plot 1.
	 */
	protected MultiPlotPanel plotPanel;
	/**
	 * Box selection on the shot gather chart; its start and end corners bound the section in
	 * refreshTomography.
	 */
	protected BoxSelectHandler selection = new BoxSelectHandler();
	
	
	protected JButton runButton;
	/**
	 * Directory names listed under the session's model directory; a selection made by the user
	 * loads that model.
	 */
	protected ComboStringListWrapper fileList = new ComboStringListWrapper();
	/**
	 * While true, selection events from fileList are ignored by handleGenericObjectListener so
	 * that filling or selecting from code does not reload the model; starts true so events raised
	 * during construction are ignored.
	 */
	protected boolean updating = true;
	/**
	 * The six labels below are written by updateInfo with model values and cleared when no model
	 * is loaded.
	 */
	protected JLabel sampleRateLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel offsetLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel traceCountLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel timeLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel ratioLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel sizeLabel = new JLabel("", SwingConstants.RIGHT);
	
	
	protected JTextField dirField;
	protected JTextField outputField;
	protected JTextField inputField;
	protected JTextField modelField;
	protected JButton refreshButton;
	protected JTextField threadField;
	protected JButton threadsButton;
	protected ComboStringListWrapper columnCombo;
	protected JTextField minField;
	protected JTextField maxField;
	protected JCheckBox includeCheck;
	
	
	/**
	 * Cleared by clearList after every model load, scale or compute.
	 */
	protected DefaultListModel<String> listModel;
	protected JList<String> list;
	protected JButton clearButton;
	
	
	protected JTextField scaleField;
	protected JButton applyButton;
	protected JCheckBox normalizeCheck;
	
	
	/**
	 * Makes timeRadio and offsetRadio exclusive; the chosen one selects how appendStaticsColumn
	 * derives its datum.
	 */
	protected ButtonGroup modeGroup;
	protected JRadioButton timeRadio;
	protected JRadioButton offsetRadio;
	protected JButton computeButton;
	protected JLabel messageLabel;
	
	
	protected JTextField outputNameField;
	protected JTextField offsetValueField;
	protected JTextField timeValueField;
	protected JTextField minValueField;
	protected JTextField maxValueField;
	protected JCheckBox saveCheck;
	protected JCheckBox timeCheck;
	protected JTextField secondScaleField;
	protected JCheckBox weightCheck;
	protected JTextField weightField;
	/**
	 * Built lazily on the first run and reused, so its dialog keeps its settings between runs.
	 */
	protected TomographyRunner tomography;
	/**
	 * Set by appendStaticsColumn to the prefixed column name and read by computeOutput when
	 * saving, so it must be assigned before that save.
	 */
	protected String outputName;
	
	
	// Checked inside the loops below; a non-null value stops them.
	private static int[] guard;
	/**
	 * Label and column-name table filled once by the static block; the indices used below refer to
	 * this table.
	 */
	private static final String[] TEXT;
	
	static
	{
		// Sized for indices 0 to 95; the two decodeStrings calls fill it in sequence.
		String[] decoded = new String[96];
		// Cleared before any loop can run, so loops proceed until setGuard is called with a
		// non-null array.
		setGuard(null);
		// The returned count is the next free slot, so the second call appends after the first
		// call's entries.
		int count = decodeStrings("", 10, 2, decoded, 0);
		decodeStrings("", 27, 47, decoded, count);
		TEXT = decoded;
	}
	
	
	// Unpacks the length-prefixed, XOR-masked string table.
	private static int decodeStrings(String data, int firstLength, int key, String[] target, int index)
	{
		// Each chunk after the first is preceded by one char holding its length, so a chunk of
		// length 10 at position 0 is followed by a length char at position 10 and the next chunk
		// starts at 11.
		int position = 0;
		int length = firstLength;
		while (true)
		{
			char[] chars = data.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				// The mask repeats every seven chars and is combined with the per-call key, so
				// both calls share the loop but use different keys.
				switch (i % 7)
				{
					case 0: mask = 115; break;
					case 1: mask = 34; break;
					case 2: mask = 56; break;
					case 3: mask = 48; break;
					case 4: mask = 108; break;
					case 5: mask = 40; break;
					default: mask = 50; break;
				}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
			}
			// Interning lets equal entries share one String instance.
			target[index++] = new String(chars).intern();
			position += length;
			// Stops once the data is used up and returns the index after the last entry written.
			if (position >= data.length())
				return index;
			
			length = data.charAt(position);
			position++;
		}
	}//__________________________________________________________________________________________________________________________
	
	
	public FwiPanel()
	{
		// Controls go on the left and plots on the right of a horizontal split.
		super(JSplitPane.HORIZONTAL_SPLIT);
		// All fields are created before the tab builders run, because those builders place these
		// same components into their grids.
		dirField = new JTextField(TEXT[95]);		
		outputField = new JTextField(TEXT[28]);
		inputField = new JTextField(TEXT[8]);
		modelField = new JTextField(TEXT[1]);
		threadField = new JTextField("");
		minField = new JTextField(TEXT[35]);
		maxField = new JTextField(TEXT[4]);
		includeCheck = new JCheckBox(TEXT[83]);
		listModel = new DefaultListModel<>();
		list = new JList<>();
		scaleField = new JTextField(TEXT[30]);
		normalizeCheck = new JCheckBox(TEXT[63]);
		modeGroup = new ButtonGroup();
		timeRadio = new JRadioButton(TEXT[84]);
		offsetRadio = new JRadioButton(TEXT[6]);
		messageLabel = new JLabel(" ");
		outputNameField = new JTextField(TEXT[88]);
		offsetValueField = new JTextField(TEXT[51]);
		timeValueField = new JTextField(TEXT[56]);
		minValueField = new JTextField(TEXT[55]);
		maxValueField = new JTextField(TEXT[64]);
		saveCheck = new JCheckBox(TEXT[65]);
		timeCheck = new JCheckBox(TEXT[33]);
		secondScaleField = new JTextField("");
		weightCheck = new JCheckBox(TEXT[44]);
		weightField = new JTextField(TEXT[12]);
		
		// Builders run first so that fileList, the labels and both gather panels exist before
		// reloadFileList and loadSelectedFile use them; each failure is recorded in
		// ExceptionMonitor and the panel stays partly built.
		try
		{
			setLeftComponent(createControlTabs());
			setRightComponent(createPlotTabs());
			// Registers for application messages; handleMessenger ignores every message it
			// receives.
			Messenger.singleton().addListener(this);
			// Fills the list and clears `updating`, so later selections by the user load models.
			reloadFileList();
			// Loads whatever entry the list selected after filling, if any.
			loadSelectedFile();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * The next three getters supply FrameContent with fixed entries from the string table.
	 */
	@Override
	public String getDescription()
	{
		return TEXT[58];
	}//__________________________________________________________________________________________________________________________


	@Override
	public String getKey()
	{
		return TEXT[29];
	}//__________________________________________________________________________________________________________________________


	@Override
	public String getTitle()
	{
		return TEXT[53];
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Reports the panel as available in every case.
	 */
	@Override
	public boolean isAvailable()
	{
		return true;
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Builds a combo of column names taken from the session's trace table, filtered by the given
	 * table entry, and registers this panel for its changes; returns null after recording any
	 * failure.
	 */
	protected ComboStringListWrapper createColumnCombo()
	{
		try
		{
			ComboStringListWrapper combo = new ComboStringListWrapper(TEXT[26]);
			ITraceTable table = RefractionSession.instance().traceData().traceTable();
			ArrayList<String> columns = table.columns(TEXT[42]);
			combo.setStringArray(columns);
			combo.listener().addListener(this);
			return combo;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Builds the right-hand tabs: the receiver gather view first, then a two-plot panel whose
	 * reference is kept for refreshTomography.
	 */
	protected JComponent createPlotTabs()
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(TEXT[2], receiverPanel);
			plotPanel = new MultiPlotPanel(2);
			tabs.addTab(TEXT[47], plotPanel);
			return tabs;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Builds the five left-hand tabs in order: file, settings, output, scale and list; a builder
	 * that fails returns null for its tab.
	 */
	protected JComponent createControlTabs()
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(TEXT[13], createFilePanel());
			tabs.addTab(TEXT[68], createSettingsPanel());
			tabs.addTab(TEXT[54], createOutputPanel());
			tabs.addTab(TEXT[60], createScalePanel());
			tabs.addTab(TEXT[43], createListPanel());
			return tabs;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * A clear button above the scrolling list; the button is routed by actionPerformed to
	 * clearList.
	 */
	protected JComponent createListPanel()
	{
		try
		{
			LinearLayoutWidget w = LinearLayoutWidget.vert(0, null);
			clearButton = w.createButton(TEXT[10], this, 0);
			w.addComponent(new JScrollPane(list), 10);
			return w;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Empties the list model; called after each load, scale and compute so the list never shows
	 * entries from an earlier model state.
	 */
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
	}//__________________________________________________________________________________________________________________________

	
	/**
	 * Builds the output tab whose fields appendStaticsColumn reads: datum mode, time range, two
	 * optional additive terms, the column name, the save flag and the compute button.
	 */
	protected JComponent createOutputPanel()
	{
		try
		{
			LinearLayoutWidget w = LinearLayoutWidget.vert(0, null);
			// Grouping keeps exactly one datum mode selected; time mode is the default.
			modeGroup.add(timeRadio);
			modeGroup.add(offsetRadio);
			timeRadio.setSelected(true);
			timeRadio.addActionListener(this);
			offsetRadio.addActionListener(this);
			
			
			GridLayoutWidget g = w.createGridLayoutWidget(3, TEXT[59], 0);
			int row = 0;
			g.addSimple(row++, timeRadio, timeValueField);
			g.addSimple(row++, offsetRadio, offsetValueField);
			// Only the value field beside the selected radio is enabled; actionPerformed repeats
			// this whenever a radio is clicked.
			timeValueField.setEnabled(timeRadio.isSelected());
			offsetValueField.setEnabled(offsetRadio.isSelected());
			
			g = w.createGridLayoutWidget(0, TEXT[19], 0);
			row = 0;
			g.addSimple(row++, new JLabel(TEXT[31]), minValueField);
			g.addSimple(row++, new JLabel(TEXT[41]), maxValueField);
			
			
			String caption = TEXT[45];
			LinearLayoutWidget side = w.createVertical(0, TEXT[94], 0);
			side.addComponent(new JLabel(caption, SwingConstants.CENTER), 0);
			side.addComponent(timeCheck, 0);
			// Starts checked, so by default appendStaticsColumn adds the station correction when a
			// station matches.
			timeCheck.setSelected(true);
			side.addHorzPair(new JLabel(TEXT[86]), 0, secondScaleField, 10);
			
			caption = TEXT[74];
			side = w.createVertical(0, TEXT[85], 0);
			side.addComponent(new JLabel(caption, SwingConstants.CENTER), 0);
			side.addComponent(weightCheck, 0);
			// Starts unchecked, so by default the weight-column term is not added.
			weightCheck.setSelected(false);
			side.addHorzPair(new JLabel(TEXT[48]), 0, weightField, 10);
			
			w.addHorzPair(new JLabel(TEXT[3]), 0, outputNameField, 10);
			w.addComponent(saveCheck, 0);
			computeButton = w.createButton(TEXT[70], this, 0);
			
			w.addComponent(messageLabel, 0);
			w.addStretch(10);
			return w;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Builds the settings tab with range fields, path fields, the column combo and thread
	 * controls.
	 */
	protected JComponent createSettingsPanel()
	{
		try
		{
			LinearLayoutWidget w = LinearLayoutWidget.vert(0, null);
			refreshButton = new JButton(TEXT[81]);
			refreshButton.addActionListener(this);
			
			
			threadsButton = new JButton(TEXT[50]);
			threadsButton.addActionListener(this);
			
			
			// May return null if the trace table could not be read; it is still placed into the
			// grid below.
			columnCombo = createColumnCombo();
			
			
			
			GridLayoutWidget g = w.createGridLayoutWidget(3, TEXT[38], 0);
			int row = 0;
			g.addSimple(row++, new JLabel(" "), includeCheck);
			g.addSimple(row++, new JLabel(TEXT[75]), minField);
			g.addSimple(row++, new JLabel(TEXT[40]), maxField);
			
			
			g = w.createGridLayoutWidget(3, TEXT[67], 0);
			row = 0;
			g.addSimple(row++, new JLabel(TEXT[32]), dirField);
			g.addSimple(row++, new JLabel(TEXT[91]), outputField);
			g.addSimple(row++, new JLabel(TEXT[69]), inputField);
			g.addSimple(row++, new JLabel(TEXT[87]), modelField);
			g.addSimple(row++, new JLabel(TEXT[11]), columnCombo);
			g.addSimple(row++, new JLabel(" "), refreshButton);
			g.addSimple(row++, new JLabel(TEXT[77]), threadField);
			g.addSimple(row++, new JLabel(" "), threadsButton);
			// On machines with two or fewer processors the thread controls are disabled and a red
			// note is added spanning two grid columns, so thread count cannot be edited there.
			int bestCount = Runtime.getRuntime().availableProcessors();
			if (bestCount <= 2)
			{
				threadsButton.setEnabled(false);
				threadField.setEnabled(false);
				JLabel warning = new JLabel(TEXT[5]);
				warning.setForeground(Color.red);
				g.addComponent(warning, row++, 0, 1.0, 1.0, 1, 2);
			}
			
			w.addStretch(10);
			return w;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}//__________________________________________________________________________________________________________________________
	

	/**
	 * Builds the scale tab: a red note, the scale factor, the normalize option (on by default) and
	 * an apply button wired to applyScale, all in a font two points smaller.
	 */
	protected JComponent createScalePanel()
	{
		try
		{
			LinearLayoutWidget w = LinearLayoutWidget.vert(3, null);
			String caption = TEXT[18];
			LinearLayoutWidget side = w.createVertical(0, caption, 0);
			
			JLabel warning = new JLabel(TEXT[7], SwingConstants.CENTER);
			warning.setForeground(Color.red);
			side.addComponent(warning, 0);
			
			side.addHorzPair(new JLabel(TEXT[93]), 0, scaleField, 10);
			side.addComponent(normalizeCheck, 0);
			normalizeCheck.setSelected(true);
			applyButton = side.createButton(TEXT[90], this, 0);
			
			Tools_FontChanger.changeSizeOfFont(w, -2, null, true);
			w.addStretch(10);
			return w;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}//__________________________________________________________________________________________________________________________
	
	

	/**
	 * Builds the file tab: the model list with a run button, six read-only info rows, a blue
	 * bevelled note and the shot gather view.
	 */
	protected JComponent createFilePanel()
	{
		try
		{
			LinearLayoutWidget w = LinearLayoutWidget.vert(0, null);
			
			
			LinearLayoutWidget side = w.createHorizontal(0, TEXT[73], 0);
			side.addComponent(fileList, 10);
			fileList.listener().addListener(this);
			runButton = side.createButton(TEXT[37], this, 0);
			
			GridLayoutWidget g = w.createGridLayoutWidget(0, TEXT[92], 0);
			int row = 0;
			g.addSimple(row++, new JLabel(TEXT[46]), sampleRateLabel);
			g.addSimple(row++, new JLabel(TEXT[27]), offsetLabel);
			g.addSimple(row++, new JLabel(TEXT[16]), traceCountLabel);
			g.addSimple(row++, new JLabel(TEXT[23]), timeLabel);
			g.addSimple(row++, new JLabel(TEXT[25]), ratioLabel);
			g.addSimple(row++, new JLabel(TEXT[20]), sizeLabel);
			
			JLabel warning = new JLabel(TEXT[80], SwingConstants.CENTER);
			warning.setForeground(Color.blue);
			warning.setBorder(BorderFactory.createRaisedBevelBorder());
			w.addComponent(warning, 0);
			w.addComponent(shotPanel, 11);
			// Removes the chart's existing mouse handlers before adding the box selection, so a
			// drag on the shot gather selects a box and this panel is told about it.
			shotPanel.mapPanel.chart().clearHandlers();
			shotPanel.mapPanel.chart().addHandler(selection);
			selection.addListener(this);
			return w;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Lists the subdirectories of the session's model directory into fileList, leaving out the one
	 * name matched case-insensitively against a table entry.
	 */
	protected void reloadFileList()
	{
		try
		{
			// Set first so the selection change caused by setStringArray does not trigger
			// loadSelectedFile.
			updating = true;
			String prefix = RefractionSession.instance().fwiDirectory();
			ArrayList<String> list = Tools_FileSystem.subdirectories(prefix, false);
			
			
			ArrayList<String> fixed = new ArrayList<>();
			for (String name : list)
			{
				// A non-null guard stops the scan and returns before the list is replaced.
				if (guard != null)
					return;
				try
				{
					
					if (!name.equalsIgnoreCase(TEXT[52]))
						fixed.add(name);
				}
				catch (Exception ex)
				{
					  // Rethrows to the outer handler, which records it; fileList is then left as
					  // it was.
					  throw ex;
				}
			}
			
			fileList.setStringArray(fixed);
			updating = false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Refreshes both gather views and the info labels from the session's current model; with no
	 * model the labels are blanked and the charts are not redrawn here.
	 */
	protected void updateInfo()
	{
		try
		{
			FwiModel model = RefractionSession.instance().fwiModel();
			// Depth lists are refilled before redraw so the slice indices they select match the
			// current model.
			shotPanel.populateValues();
			receiverPanel.populateValues();
			clearList();
			
			if (model == null)
			{
				sampleRateLabel.setText("");
				offsetLabel.setText("");
				traceCountLabel.setText("");
				timeLabel.setText("");
				ratioLabel.setText("");
				sizeLabel.setText("");
				return;
			}
			
			
			sampleRateLabel.setText(Double.toString(model.gridSpacing()));
			offsetLabel.setText(Double.toString(model.depthSpacing()));
			traceCountLabel.setText(Integer.toString(model.countX()));
			timeLabel.setText(Integer.toString(model.countY()));
			ratioLabel.setText(Integer.toString(model.depthCount()));
			
			// estimated size in MB, 8 bytes per cell
			double count = model.countX();
			count = count * model.countY() * model.depthCount();
			count = count * 8.0;
			count = count * 1.0e-6;
			int size = 1 + (int)count;
			sizeLabel.setText(Integer.toString(size));
			shotPanel.redraw();
			receiverPanel.redraw();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Builds a model from the selected directory name and makes it the session's current model; a
	 * null or empty selection changes nothing.
	 */
	protected void loadSelectedFile()
	{
		try
		{
			String prefix = fileList.getSelectedString();
			if (prefix == null)
				return;
			
			if (prefix.length() < 1)
				return;
			
			FwiModel model = new FwiModel(prefix);
			RefractionSession.instance().setFwiModel(model);
			updateInfo();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Shows the run dialog and, if it was accepted, relists the model directories and selects the
	 * session's current model by name.
	 */
	protected void runTomography()
	{
		try
		{
			if (tomography == null)
				tomography = new TomographyRunner(TomographyRunner.Method.FWI3D, TomographyRunner.Scheme.Linear);
			
			tomography.showDialog();
			
			if (tomography.accepted)
			{
				reloadFileList();
				FwiModel model = RefractionSession.instance().fwiModel();
				
				try
				{
					if (model != null)
					{
						// Selecting from code with `updating` raised keeps
						// handleGenericObjectListener from reloading the model that is already
						// current; updateInfo then refreshes the display directly.
						updating = true;
						fileList.setPreferredSelected(model.name());
						updating = false;
					}
				}
				catch (Exception ex)
				{
					  throw ex;
				}
				updateInfo();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Rescales the current model in place by the scale field value and the normalize option; an
	 * error dialog is shown and nothing changes when there is no model or no traces in the
	 * workspace.
	 */
	protected void applyScale()
	{
		try
		{
			RefractionSession session = RefractionSession.instance();
			FwiModel model = session.fwiModel();
			if (model == null)
			{
				String title = TEXT[39];
				String message = TEXT[78];
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			
			int traceCount = RefractionSession.workspace().traces().count();
			if (traceCount < 1)
			{
				String message = TEXT[17];
				String title = TEXT[61];
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The argument order shown is default, then lower and upper bound, as the other calls
			// in this class pass them.
			double scale = Tools_Widget.extractDouble(scaleField, 100.0, 1.0, 1000.0);
			boolean normalize = normalizeCheck.isSelected();
			model.scale((float)scale, normalize);
			clearList();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//__________________________________________________________________________________________________________________________
	

	/**
	 * Writes a computed column into the shot table and then into the receiver table; only the
	 * receiver pass records history, so history is written once per compute.
	 */
	protected void computeOutput()
	{
		try
		{
			RefractionSession session = RefractionSession.instance();
			FwiModel model = session.fwiModel();
			if (model == null)
				return;
			
			
			try
			{
				appendStaticsColumn(model.shotStations, session.shotTable(), TEXT[71], false);
				appendStaticsColumn(model.receiverStations, session.receiverTable(), TEXT[36], true);
				// Uses outputName as set by the receiver-table call just above, so the applied
				// column matches the one just written.
				if (saveCheck.isSelected())
					LoopControl.applyColumn(outputName);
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
	}//__________________________________________________________________________________________________________________________


	/**
	 * For each table row, asks the model for a value at the row's x, y and adjusted elevation,
	 * optionally adds a weight term and a station correction, and stores the sum in a newly
	 * appended double column named from the output field.
	 */
	protected void appendStaticsColumn(HashMap_Integers<FwiModel.Station> stations, Table_Abstract table, String idName, boolean saveEvents)
	{
		try
		{
			RefractionSession session = RefractionSession.instance();
			FwiModel model = session.fwiModel();
			
			if (model == null)
				return;
			
			
			// The cleaned name must have at least two characters, otherwise the call returns
			// before any column is added; the prefix is then prepended to the cleaned name.
			outputName = outputNameField.getText();
			outputName = Tools_Strings.removeCrap(outputName, true);
			if (outputName.length() < 2)
				return;
			
			outputName = TEXT[49] + outputName;
			boolean includeStation = weightCheck.isSelected();
			double scale = Tools_Widget.extractDouble(weightField, 1.0, -10.0, 10.0);
			double stationScale = Tools_Widget.extractDouble(secondScaleField, 1.0, -10.0, 10.0);
			boolean applyStation = timeCheck.isSelected();
			
			// In time mode the datum is the fixed value from timeValueField; in offset mode the
			// datum is each row's elevation minus the value from offsetValueField.
			boolean fromTime = timeRadio.isSelected();
			double offset = Tools_Widget.extractDouble(timeValueField, 0.0, -30000.0, 30000.0);
			double timeValue = 100.0;
			if (!fromTime)
				timeValue = Tools_Widget.extractDouble(offsetValueField, 100.0, 1.0, 30000.0);
			
			double minTime = Tools_Widget.extractDouble(minValueField, 0.0, -30000.0, 30000.0);
			double maxTime = Tools_Widget.extractDouble(maxValueField, 1000.0, 100.0, 30000.0);
			// A new column is appended on each call, so computing twice with the same name appends
			// another column under that name.
			int staticsColumn = table.column_append(outputName, DataType.Double);
			int idColumn = table.column_indexOfColumn(idName);
			int weightColumn = table.column_indexOfColumn(TEXT[62]);
			int xColumn = table.column_indexOfColumn(TEXT[22]);
			int yColumn = table.column_indexOfColumn(TEXT[9]);
			int elevationColumn = table.column_indexOfColumn(TEXT[15]);
			
			// Stays -9999 unless the column check passes, and the loop reads the group value only
			// when this index is above -1, so a missing column leaves the elevation unadjusted.
			int statics = -9999;
			if (table.column_exists(TEXT[66]))
				statics = table.column_indexOfColumn(TEXT[0]);
			
			for (int row = 0; row < table.row_count(); row++)
			{
				// A non-null guard ends the row loop early; rows already written keep their values
				// and the column event below is still raised.
				if (guard != null)
					break;
				
				double x = table.getDouble(row, xColumn);
				double y = table.getDouble(row, yColumn);
				double elevation = table.getDouble(row, elevationColumn);
				double group = 0.0;
				if (statics > -1)
					group = table.getDouble(row, statics);
				int shot = table.getInt(row, idColumn);
				
				
				// Example in offset mode: elevation 250 with offset value 100 gives a datum of
				// 150.
				double datum = offset;
				if (!fromTime)
					datum = elevation - timeValue;
				
				// The result is read back from the model's staticValue field, so this call must
				// come right before that read.
				model.computeStatic(x, y, elevation - group, datum, minTime, maxTime);
				double value = model.staticValue;
				// Example: staticValue 12.0, weight column 2.0 and scale 1.5 gives 12.0 plus 3.0,
				// which is 15.0.
				if (includeStation)
				{
					double weight = table.getDouble(row, weightColumn);
					double hold = scale * weight;
					value += hold;
				}
				
				if (applyStation)
				{
					// Rows whose id has no entry in the station map get no correction term.
					if (stations.containsKey(shot))
					{
						FwiModel.Station station = stations.get(shot);
						double hold = stationScale * station.correction;
						value += hold;
					}
				}
				
				table.putDouble(row, staticsColumn, value);
			}
			
			// Raised after all rows are written so listeners see the filled column.
			session.columnEvents().columnAdded(table, outputName);
			// The history steps record the column name, the options used and the range, then save;
			// a failure here is only printed and does not undo the column.
			if (saveEvents)
			{
				try
				{
					try
					{
						model.history().addWithTime(TEXT[79]);
						model.history().add(TEXT[14] + outputName);
						if (applyStation)
							model.history().add(TEXT[21] + Double.toString(stationScale));
					}
					catch (Exception ex)
					{
						  throw ex;
					}
					
					try
					{
						if (saveCheck.isSelected())
							model.history().add(TEXT[76]);
					}
					catch (Exception ex)
					{
						  throw ex;
					}
					
					
					try
					{
						if (fromTime)
							model.history().add(TEXT[72] + Double.toString(offset));
						else
							model.history().add(TEXT[82] + Double.toString(timeValue));
					}
					catch (Exception ex)
					{
						  throw ex;
					}
					
					model.history().add(TEXT[57] + Double.toString(minTime));
					model.history().add(TEXT[34] + Double.toString(maxTime));
					model.history().save();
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
	}//__________________________________________________________________________________________________________________________
	

	/**
	 * Dispatches on the event source; each branch returns so that only one action runs per event.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionSession session = RefractionSession.instance();
			
			if (e.getSource() == clearButton)
			{
				clearList();
				return;
			}
			
			
			if (e.getSource() == applyButton)
			{
				applyScale();
				return;
			}
			
			if (e.getSource() == computeButton)
			{
				computeOutput();
				return;
			}
			
			// Both radios share this update, so the enabled value field always follows the
			// selected mode.
			if (e.getSource() == offsetRadio)
			{
				timeValueField.setEnabled(timeRadio.isSelected());
				offsetValueField.setEnabled(offsetRadio.isSelected());
				return;
			}
			
			if (e.getSource() == timeRadio)
			{
				timeValueField.setEnabled(timeRadio.isSelected());
				offsetValueField.setEnabled(offsetRadio.isSelected());
				return;
			}
			
			if (e.getSource() == runButton)
				runTomography();
				
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//__________________________________________________________________________________________________________________________


	/**
	 * No-op for the choice listener interface.
	 */
	@Override
	public void onSelectionChanged(ChoiceWidget choiceWidget, String prefix)
	{
	}//__________________________________________________________________________________________________________________________


	/**
	 * No-op; this panel's own item events are not handled.
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Receives messages from the Messenger registered in the constructor and does nothing with
	 * them.
	 */
	public void handleMessenger(Messenger.Message message, Object p1, Object p2)
	{
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Redraws the two section plots for the box selected on the shot gather, using the session's
	 * tomography model; with no such model the plots are left cleared.
	 */
	protected void refreshTomography()
	{
		try
		{
			plotPanel.clearPlots();
			RefractionSession session = RefractionSession.instance();
			TomographyModel model = session.tomographyModel();
			if (model == null)
				return;
			
			// The box's start corner is treated as left-bottom and its end corner as right-top.
			double left = selection.startX;
			double bottom = selection.startY;
			double right = selection.endX;
			double top = selection.endY;
			
			// Values located at the two corners set the section's minimum and maximum below.
			model.locate(left, bottom, true, true);
			double y1 = model.locatedValue;
			
			model.locate(right, top, true, true);
			double y2 = model.locatedValue;
			
			
			TomographyCalculator calc = model.createSection();
			model.fillSection(calc, left, bottom, right, top);
			calc.setMinimum((float)y1);
			calc.setMaximum((float)y2, 1000.0F);
			// Both plots show the same section; the second argument differs between them.
			plotPanel.plot(0).setSection(calc, 1000);
			plotPanel.plot(1).setSection(calc, 1002);
			plotPanel.setTitle(0, TEXT[24]);
			plotPanel.setTitle(1, TEXT[89]);
			plotPanel.setRenderMode(ChartLayout.RenderMode.Normal);
			plotPanel.refresh();
			// Repaints the shot gather so the selection box is redrawn over the chart.
			shotPanel.mapPanel.chart().repaint();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Routes listener callbacks: the box selection redraws the sections, and a user selection in
	 * fileList loads that model; the column combo and other senders fall through to the return.
	 */
	public void handleGenericObjectListener(Object sender, Object intentCode)
	{
		try
		{
			if (sender == selection)
				refreshTomography();
			
			
			
			
			if (sender != fileList)
				return;
			
			if (updating)
				return;
			
			loadSelectedFile();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//__________________________________________________________________________________________________________________________
	
	
	/**
	 * Any non-null array stops the loops that check it, in every instance, until null is set
	 * again.
	 */
	public static void setGuard(int[] value)
	{
		guard = value;
	}//__________________________________________________________________________________________________________________________
	
	
	public static int[] getGuard()
	{
		return guard;
	}//__________________________________________________________________________________________________________________________


	/**
	 * A gather view: a mode combo, a depth combo and a value field choose which field of the
	 * current model the map shows, with two optional overlays on top.
	 */
	protected class GatherPanel extends LinearLayoutWidget implements ActionListener, ItemListener
	{
		public MapPanel mapPanel;
		public JComboBox<String> modeCombo = new JComboBox<>();
		public JComboBox<String> valueCombo = new JComboBox<>();
		public JTextField valueField = new JTextField("");
		public JCheckBox topCheck;
		public JCheckBox bottomCheck;
		public JButton pickButton;
		/**
		 * When true, itemStateChanged ignores events; it starts false.
		 */
		public boolean suppressEvents;
		/**
		 * This panel's own label and name table, filled once in the static block below.
		 */
		private static final String[] PANEL_TEXT;
		
		static
		{
			String[] decoded = new String[11];
			// The returned count places the second call's entries after the first's.
			int count = decodePanelStrings("", 14, 91, decoded, 0);
			decodePanelStrings("", 27, 60, decoded, count);
			PANEL_TEXT = decoded;
		}
		
		
		// Unpacks the length-prefixed, XOR-masked string table of this panel.
		private static int decodePanelStrings(String data, int firstLength, int key, String[] target, int index)
		{
			int position = 0;
			int length = firstLength;
			while (true)
			{
				// Chunks are read the same way as in decodeStrings, but with this panel's own
				// seven-value mask cycle.
				char[] chars = data.substring(position, position + length).toCharArray();
				for (int i = 0; i < chars.length; i++)
				{
					int mask;
					switch (i % 7)
					{
						case 0: mask = 83; break;
						case 1: mask = 67; break;
						case 2: mask = 40; break;
						case 3: mask = 118; break;
						case 4: mask = 39; break;
						case 5: mask = 59; break;
						default: mask = 89; break;
					}
					chars[i] = (char)(chars[i] ^ (key ^ mask));
				}
				target[index++] = new String(chars).intern();
				position += length;
				if (position >= data.length())
					return index;
				
				length = data.charAt(position);
				position++;
			}
		}//__________________________________________________________________________________________________________________________
		
		
		/**
		 * Builds the combo row, the check row with the pick button and a pannable, zoomable map
		 * below them.
		 */
		public GatherPanel(boolean shot)
		{
			super(Direction.Vertical, 0, null);
			topCheck = new JCheckBox(PANEL_TEXT[1]);
			bottomCheck = new JCheckBox(PANEL_TEXT[0]);
			suppressEvents = false;
			
			try
			{
				LinearLayoutWidget w = createHorizontal(0, null, 0);
				w.addComponent(modeCombo, 0);
				w.addComponent(new JLabel(PANEL_TEXT[4]), 0);
				w.addComponent(valueCombo, 2);
				w.addComponent(new JLabel(PANEL_TEXT[5]), 0);
				w.addComponent(valueField, 2);
				
				
				// Mode index 0 shows the surface field, 1 a model slice, 2 a gradient slice and 3
				// a slice at the typed depth, matching the branches in redraw.
				modeCombo.addItem(PANEL_TEXT[6]);
				modeCombo.addItem(PANEL_TEXT[9]);
				modeCombo.addItem(PANEL_TEXT[10]);
				modeCombo.addItem(PANEL_TEXT[3]);
				modeCombo.setSelectedIndex(0);
				modeCombo.addItemListener(this);
				
				
				valueCombo.addItemListener(this);
				valueField.addActionListener(this);
				// The value field is used only by mode 3 and the depth combo only by modes 1 and
				// 2, so each is enabled just for those modes.
				valueField.setEnabled(modeCombo.getSelectedIndex() == 3);
				valueCombo.setEnabled((modeCombo.getSelectedIndex() == 1) || (modeCombo.getSelectedIndex() == 2));
				
				LinearLayoutWidget checks = createHorizontal(0, null, 0);
				checks.addComponent(bottomCheck, 0);
				bottomCheck.addActionListener(this);
				checks.addComponent(topCheck, 0);
				topCheck.addActionListener(this);
				
				pickButton = checks.createButton(PANEL_TEXT[7], this, 0);
				checks.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(w, -2, null, true);
				Tools_FontChanger.changeSizeOfFont(checks, -2, null, true);
				mapPanel = new MapPanel(true);
				mapPanel.setPannable(true, true);
				mapPanel.setZoomable(true, true);
				addComponent(mapPanel, 10);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}//__________________________________________________________________________________________________________________________
		
		
		/**
		 * Refills the depth combo with one entry per model depth and selects the first; with no
		 * model the combo is left empty.
		 */
		public void populateValues()
		{
			try
			{
				FwiModel model = RefractionSession.instance().fwiModel();
				valueCombo.removeAllItems();
				if (model == null)
					return;
				
				for (int i = 0; i < model.depthCount(); i++)
				{
					if (guard != null)
						return;
					
					try
					{
						// Example: start 0, spacing 5 and three depths give the entries 0.0, 5.0
						// and 10.0.
						double value = model.depthStart() + i * model.depthSpacing();
						valueCombo.addItem(Double.toString(value));
					}
					catch (Exception ex)
					{
						  throw ex;
					}
				}
				
				// Selecting the first entry makes the combo index match depth 0 for modes 1 and 2.
				valueCombo.setSelectedIndex(0);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}//__________________________________________________________________________________________________________________________
		
		
		/**
		 * Clears the chart and draws the field chosen by the mode combo, then the checked
		 * overlays, in basemap render mode; with no model the chart is only cleared.
		 */
		public void redraw()
		{
			try
			{
				FwiModel model = RefractionSession.instance().fwiModel();
				Chart chart = mapPanel.chart();
				chart.clear();
				
				if (model == null)
				{
					chart.refresh();
					return;
				}
				
				
				ComputedField field = null;
				
				if (modeCombo.getSelectedIndex() == 0)
					field = model.surfaceField();
				
				if (modeCombo.getSelectedIndex() == 1)
				{
					// The combo index is passed as the slice index, so it relies on populateValues
					// listing one entry per depth in order.
					int index = valueCombo.getSelectedIndex();
					field = model.modelSlice(index);
				}
				
				if (modeCombo.getSelectedIndex() == 2)
				{
					int index = valueCombo.getSelectedIndex();
					field = model.gradientSlice(index);
				}
				
				if (modeCombo.getSelectedIndex() == 3)
				{
					// In mode 3 the typed value is passed to the model as a depth rather than as
					// an index.
					float offset = (float)Tools_Widget.extractDouble(valueField, 0.0, 0.0, 100000.0);
					field = model.sliceAtDepth(offset);
				}
				
				try
				{
					if (field != null)
					{
						// The field's value range is set to automatic before the field is added.
						field.autoRange = true;
						chart.addField(field, 0);
					}
				}
				catch (Exception ex)
				{
					  throw ex;
				}
				
				
				
				if (topCheck.isSelected())
				{
					try
					{
						// An overlay that fails to load is only printed, so the field is still
						// shown without it.
						chart.addOverlay(LoopControl.loadOverlay(PANEL_TEXT[2]), 0);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				
				if (bottomCheck.isSelected())
				{
					try
					{
						chart.addOverlay(LoopControl.loadOverlay(PANEL_TEXT[8]), 0);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
				// The render mode is set after all layers are added so the refresh below draws
				// them together.
				chart.chartLayout().setRenderMode(ChartLayout.RenderMode.Basemap);
				chart.refresh();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}//__________________________________________________________________________________________________________________________
		
		
		/**
		 * Keeps the enabled state of the value controls in step with the mode and redraws when
		 * either combo changes.
		 */
		@Override
		public void itemStateChanged(ItemEvent e)
		{
			try
			{
				if (suppressEvents)
					return;
				
				
				valueField.setEnabled(modeCombo.getSelectedIndex() == 3);
				valueCombo.setEnabled((modeCombo.getSelectedIndex() == 1) || (modeCombo.getSelectedIndex() == 2));
				if (e.getSource() == modeCombo)
					redraw();
				
				if (e.getSource() == valueCombo)
					redraw();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}//__________________________________________________________________________________________________________________________
		

		/**
		 * The value field, both check boxes and the pick button all lead here, and each simply
		 * redraws the chart.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				redraw();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}//__________________________________________________________________________________________________________________________
		
	}
    
}
