/*
 * Builds a horizontal split-pane tool that loads three SEGY files (P, H1, H2) plus a dictionary.
 * It shows a window of their processed traces stacked vertically, draws three hodograms from the
 * first trace of each and exports a P-SV file. The constructor reads saved settings from
 * RotateShear.xml in the project folder and builds the left tabs before the right view, then
 * restores file names and angles and calls reloadFiles. reloadFiles checks the files and, when
 * they agree, calls loadEnsemble. The text fields, the slider, the combo boxes and the listener
 * callbacks all lead into one of those two methods, which share m_data and m_tree.
 */
package com.BrasaLin.Windows.Shear;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.INumberedWidget;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own listener for buttons, text fields, combo boxes, the slider and generic
 * notifications, so each handler first tells its sources apart by object identity.
 */
public class ShearRotationWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener, INumberedWidget, ItemListener, ChangeListener
{
	/**
	 * Created in createLeftFile with this as listener; a notification from any of them makes
	 * handleGenericObjectListener call reloadFiles.
	 */
	protected FileWidget m_fileP, m_fileH1, m_fileH2, m_fileMap;
	protected JTextField m_txtOrientationH1 = new JTextField("90");
	protected JTextField m_txtOrientationH2 = new JTextField("0");
	protected JLabel m_lblP = new JLabel("", SwingConstants.CENTER);
	protected JLabel m_lblH1 = new JLabel("", SwingConstants.CENTER);
	protected JLabel m_lblH2 = new JLabel("", SwingConstants.CENTER);
	protected JLabel m_lblMap = new JLabel("", SwingConstants.CENTER);
	protected JLabel m_lblStatus = new JLabel("", SwingConstants.CENTER);
	/**
	 * Shared state for every handler: the three SEGY readers, the dictionary, the processed
	 * ensembles, the angles in radians, the flow sequence and the Valid flag that gates the trace
	 * controls.
	 */
	protected ShearRotationData m_data = new ShearRotationData();
	protected String m_fileName = "";
	/**
	 * Settings persisted to m_fileName; the keys SEGYP, SEGYH1, SEGYH2, SEGYMAP, ANGLEH1 and
	 * ANGLEH2 are written here and saved on each reloadFiles and loadEnsemble.
	 */
	protected ParameterTree m_tree = new ParameterTree();
	protected Sequence_MainWidget m_workerWidget;
	protected JComboBox<String> m_comboNumHeaders;
	protected JComboBox<String> m_comboNumHeaderPlot;
	protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
	protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
	/**
	 * The display is built with m_maxPlots panels, but only m_numVisible are shown, and
	 * itemStateChanged loops over just those visible ones.
	 */
	protected int m_maxPlots = 6;
	protected int m_numVisible = 4;
	protected JTextField m_firstTraceText = new JTextField("1");
	protected JTextField m_traceCountText = new JTextField("100");
	protected JSlider m_firstTraceSlider = new JSlider();
	/**
	 * While true, stateChanged ignores slider moves instead of reloading the ensemble.
	 */
	protected boolean m_bIgnoreSlider = false;
	protected Java2D_AxisLocker m_axisLockerTime;
	protected HodorGramWidget m_hodorGramWidget_P_H1, m_hodorGramWidget_P_H2, m_hodorGramWidget_H1_H2;
	protected JTextField m_txtOutput = new JTextField("");
	protected JButton m_btnSelectExport = new JButton("Export");
	protected JButton m_btnBeginExport = new JButton("Export");
	protected JProgressBar m_progress = new JProgressBar();
	
	public ShearRotationWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			// The settings are read first so the file names and angles restored below come from
			// the saved tree.
			m_fileName = RefractionStaticsProject.singleton().projectPath() + "/RotateShear.xml";
			m_tree.read(m_fileName);
			// Left must be built before right: createRightViewInput passes m_wiggleOptionsWidget,
			// which createLeftOptions makes, to the display widget.
			this.setLeftComponent(createLeft());
			this.setRightComponent(createRight());
			
			// The text is set only once the file widgets exist, and reloadFiles below is then
			// called to validate these files.
			m_fileP.setText(m_tree.string_get("SEGYP", ""));
			m_fileH1.setText(m_tree.string_get("SEGYH1", ""));
			m_fileH2.setText(m_tree.string_get("SEGYH2", ""));
			m_fileMap.setText(m_tree.string_get("SEGYMAP", ""));
			
			m_txtOrientationH1.setText(m_tree.string_get("ANGLEH1", "90"));
			m_txtOrientationH2.setText(m_tree.string_get("ANGLEH2", "0"));
			
			reloadFiles();
			
			// The listener on the flow sequence is added only after the first load, so only later
			// sequence messages reach handleGenericObjectListener.
			m_data.Sequence.addListener(this);
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		
		
		
	}
	protected JComponent createRight()
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab("PH1,PH2 ==> PH rotation", createRightViewInput());
			
			return tabs;
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return null;
	}

	protected JComponent createRightViewInput()
	{
		try
		{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget sub = main.createHorizontal(0, null, 0);
			sub.addComponent(new JLabel("Count"), 0);
			sub.addComponent(m_traceCountText, 2);
			sub.addComponent(new JLabel("First"), 0);
			sub.addComponent(m_firstTraceText, 2);
			sub.addComponent(m_firstTraceSlider, 7);
			m_firstTraceText.addActionListener(this);
			m_traceCountText.addActionListener(this);
			m_firstTraceSlider.addChangeListener(this);
			// Panel 0 starts with one header plot, matching the default index 1 of the plot-header
			// combo.
			m_widget = new Java2D_VertStackedEnsembleDisplayWidget(m_maxPlots);
			m_widget.setVisibleCount(m_numVisible);
			m_widget.setHeaderPlotVisibleCount(0, 1);
			m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
			main.addComponent(m_widget, 10);
			
			return main;
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return null;
	}

	protected JComponent createLeft()
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab("Files", createLeftFile());
			// The sequence is stored in m_data, so the data object and the listener added in the
			// constructor refer to the same sequence.
			m_workerWidget = new Sequence_MainWidget("ShearRotate", EnsembleWorker_Sequence.SequenceType.Interactive);
			m_data.Sequence = m_workerWidget.sequence();
			tabs.addTab("Flow", m_workerWidget);
			tabs.addTab("Display", createLeftOptions());
			tabs.addTab("Hodograms", createHodor());
			return tabs;
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return null;
	}

	protected JComponent createHodor()
	{
		try
		{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			
			m_hodorGramWidget_P_H1 = new HodorGramWidget();
			m_hodorGramWidget_P_H2 = new HodorGramWidget();
			m_hodorGramWidget_H1_H2 = new HodorGramWidget();
			main.addComponent(m_hodorGramWidget_P_H1, 5);
			main.addComponent(m_hodorGramWidget_P_H2, 5);
			main.addComponent(m_hodorGramWidget_H1_H2, 5);
			
			return main;
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return null;
	}

	protected JComponent createLeftOptions()
	{
		try
		{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
			m_wiggleOptionsWidget.listener().addListener(this);
			main.addComponent(m_wiggleOptionsWidget, 0);
			m_comboNumHeaders = new JComboBox<String>();
			m_comboNumHeaders.addItem("None");
			// The item index equals the header count ("None" at index 0, then 1 to 4), which lets
			// itemStateChanged use getSelectedIndex directly.
			for (int n = 1; n < 5; n++)
				m_comboNumHeaders.addItem(Integer.toString(n));
			m_comboNumHeaders.setSelectedIndex(1);
			m_comboNumHeaders.addItemListener(this);
			m_comboNumHeaderPlot = new JComboBox<String>();
			m_comboNumHeaderPlot.addItem("None");
			for (int n = 1; n <= 4; n++)
			{
				m_comboNumHeaderPlot.addItem(String.format("%d", n));
			}
			m_comboNumHeaderPlot.setSelectedIndex(1);
			m_comboNumHeaderPlot.addItemListener(this);
			
			GridLayoutWidget sub = new GridLayoutWidget(0, "Plot headers");
			sub.addSimple(1, new JLabel("# text headers"), m_comboNumHeaders);
			sub.addSimple(2, new JLabel("# plot headers"), m_comboNumHeaderPlot);
			
			main.addComponent(sub, 0);
			
			m_axisLockerTime = new Java2D_AxisLocker("Time lock", "Lock axis ");
			m_axisLockerTime.listener().addListener(this);
			// The default lock range is -70 to 100; the hodograms receive the locker's min and max
			// only when the locker notifies.
			m_axisLockerTime.setRange(-70.0, 100.0);
			main.addComponent(m_axisLockerTime, 0);
			
			main.addStretch(9);

			// Shrinks every font in this panel by 2 points, as createLeftFile does for its panel.
			Tools_FontChanger.changeSizeOfFont(main, -2, null, true, true);
			return main;
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return null;
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{

			// The selected index doubles as the count; for example, choosing "2" gives index 2, so
			// each visible panel gets two header plots.
			int numTextHeaders = m_comboNumHeaders.getSelectedIndex();
			int numPlotHeaders = m_comboNumHeaderPlot.getSelectedIndex();
			for (int n = 0; n < m_numVisible; n++)
			{
				m_widget.setHeaderPlotVisibleCount(n, numPlotHeaders);
				m_widget.HeaderTextRowCount = numTextHeaders;
			}
			// The layout is redone so the new header counts take effect.
			m_widget.placeWidgets();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
	}

	protected JComponent createLeftFile()
	{
		try
		{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			m_fileP = new FileWidget(false, true, 0, "Select P SEGY file", this);
			m_fileH1 = new FileWidget(false, true, 0, "Select H1 SEGY file", this);
			m_fileH2 = new FileWidget(false, true, 0, "Select H2 SEGY file", this);
			m_fileMap = new FileWidget(false, false, 0, "Select SEGY dictionary", this);
			
			
			main.addComponent(m_fileP, 0);
			main.addComponent(m_fileH1, 0);
			main.addComponent(m_fileH2, 0);
			main.addComponent(m_fileMap, 0);
			
			// reloadFiles fills these labels, with a trace count in blue or "File not valid" in
			// red.
			GridLayoutWidget grid = main.createGridLayoutWidget(0, "Status", 0);
			int row = 0;
			grid.addSimple(row++, new JLabel("P file:"), m_lblP);
			grid.addSimple(row++, new JLabel("H1 file:"), m_lblH1);
			grid.addSimple(row++, new JLabel("H2 file:"), m_lblH2);
			grid.addSimple(row++, new JLabel("Dictionary file:"), m_lblMap);
			main.addComponent(m_lblStatus, 0);
			m_lblStatus.setBorder(BorderFactory.createRaisedBevelBorder());
			final String s = "Geophone orientation - degrees counter-clockwise from easting";
			grid = main.createGridLayoutWidget(0, s, 0);
			row = 0;
			grid.addSimple(row++, new JLabel("H1 orientation"), m_txtOrientationH1);
			grid.addSimple(row++, new JLabel("H2 orientation"), m_txtOrientationH2);
			// Pressing Enter in either angle field reloads the ensemble with the new orientation.
			m_txtOrientationH1.addActionListener(this);
			m_txtOrientationH2.addActionListener(this);
			LinearLayoutWidget sub = main.createVertical(0, "P-SV file export", 0);
			LinearLayoutWidget sub1 = sub.createHorizontal(0, null, 0);
			sub1.addComponent(new JLabel("P-SV file name"), 0);
			sub1.addComponent(m_txtOutput, 10);
			m_btnSelectExport = sub1.createButton("Select...", this, 0);
			m_txtOutput.setText("/Users/someuser/Data/psv.sgy");
			
			sub1 = sub.createHorizontal(0, null, 0);
			sub1.addComponent(m_progress, 10);
			m_btnBeginExport = sub1.createButton("Create", this, 0);
			
			main.addStretch(9);

			Tools_FontChanger.changeSizeOfFont(main, -2, null, true, true);
			return main;
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Number set by the owning frame through INumberedWidget; it starts at 1.
	 */
	protected int m_widgetNumber = 1;
	@Override
	public int getWidgetNumber()
	{
		return m_widgetNumber;
	}

	@Override
	public void setWidgetNumber(int number)
	{
		m_widgetNumber = number;
	}

	/**
	 * Clears the shown traces, pushes the file names into m_data and persists them, then
	 * validates: all three SEGY files must open and have equal trace counts. On failure it
	 * disables the trace controls, clears the display and returns. On success it sets the slider
	 * to 1 through the trace count and loads from trace 1.
	 */
	protected void reloadFiles()
	{
		try
		{
			m_lblStatus.setText("");
			m_data.EnsemblesP.ProcessedEnsemble.clearTraces(false);
			m_data.EnsemblesH1.ProcessedEnsemble.clearTraces(false);
			m_data.EnsemblesH2.ProcessedEnsemble.clearTraces(false);
			m_widget.setEnsemble(0, m_data.EnsemblesP.ProcessedEnsemble);
			m_widget.setEnsemble(1, m_data.EnsemblesP.ProcessedEnsemble);
			m_widget.setEnsemble(2, m_data.EnsemblesP.ProcessedEnsemble);
			
			// Valid is cleared before the files change, so an exception further down leaves the
			// data marked invalid.
			m_data.Valid = false;
			m_data.SegyP.setFileName(m_fileP.getText(), false);
			m_data.SegyH1.setFileName(m_fileH1.getText(), false);
			m_data.SegyH2.setFileName(m_fileH2.getText(), false);
			m_data.Dict.setOpenFileName(m_fileMap.getText());
			m_tree.string_put("SEGYP", m_fileP.getText());
			m_tree.string_put("SEGYH1", m_fileH1.getText());
			m_tree.string_put("SEGYH2", m_fileH2.getText());
			m_tree.string_put("SEGYMAP", m_fileMap.getText());

			m_tree.save(m_fileName);
			if ( ! m_data.SegyH1.isFileOK())
			{
				m_lblH1.setText("File not valid");
				m_lblH1.setForeground(Color.red);
			}
			else
			{
				m_lblH1.setText(Integer.toString((int)m_data.SegyH1.traceCount()) + " traces");
				m_lblH1.setForeground(Color.blue);
			}
			if ( ! m_data.SegyH2.isFileOK())
			{
				m_lblH2.setText("File not valid");
				m_lblH2.setForeground(Color.red);
			}
			else
			{
				m_lblH2.setText(Integer.toString((int)m_data.SegyH2.traceCount()) + " traces");
				m_lblH2.setForeground(Color.blue);
			}
			if ( ! m_data.SegyP.isFileOK())
			{
				m_lblP.setText("File not valid");
				m_lblP.setForeground(Color.red);
			}
			else
			{
				m_lblP.setText(Integer.toString((int)m_data.SegyP.traceCount()) + " traces");
				m_lblP.setForeground(Color.blue);
			}
			// The dictionary file plays no part in validity; only the three SEGY files count.
			m_data.Valid = m_data.SegyP.isFileOK() && m_data.SegyH1.isFileOK() && m_data.SegyH2.isFileOK();
			if ( ! m_data.Valid)
			{
				m_lblStatus.setText("Not all SEGY files are valid!");
				m_lblStatus.setForeground(Color.red);
				enableStuff();
				m_widget.clearAndLoadWigglePaintables();
				m_widget.unzoom();
				return;
			}
			// Example: P with 500 traces, H1 with 500 and H2 with 499 fails here even though all
			// three files open.
			m_data.Valid = m_data.SegyP.traceCount() == m_data.SegyH1.traceCount() && m_data.SegyP.traceCount() == m_data.SegyH2.traceCount();
			if ( ! m_data.Valid)
			{
				m_lblStatus.setText("Trace counts must match!");
				m_lblStatus.setForeground(Color.red);
				enableStuff();
				m_widget.clearAndLoadWigglePaintables();
				m_widget.unzoom();
				return;
			}
			m_lblStatus.setText("Trace files appear to be valid");
			m_lblStatus.setForeground(Color.blue);
			enableStuff();
			m_firstTraceSlider.setValue(1);
			m_firstTraceSlider.setMinimum(1);
			// The H2 count is used for the maximum; after the check above it equals the P and H1
			// counts.
			m_firstTraceSlider.setMaximum((int)m_data.SegyH2.traceCount());
			m_firstTraceText.setText("1");
			loadEnsemble();
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		
	}

	/**
	 * Reads the window size, first trace and both angles from the text fields, saves the angles
	 * and converts them to radians, then has m_data fill the display. It then gives trace 0 of
	 * each processed ensemble to the hodograms and redraws.
	 */
	protected void loadEnsemble()
	{
		try
		{
			m_widget.clearUserEventConsumerList();
			// The trace count is passed a fallback of 100 and bounds of 10 and 1000, and the first
			// trace a fallback of 1.
			int count = Tools_Widget.extractInteger(m_traceCountText, 100, 10, 1000);
			int first = Tools_Widget.extractInteger(m_firstTraceText, 1, 1, 100000000);
			double angle1 = Tools_Widget.extractDouble(m_txtOrientationH1, 90.0, -360.0, 360.0);
			double angle2 = Tools_Widget.extractDouble(m_txtOrientationH2, 90.0, -360.0, 360.0);
			m_tree.double_put("ANGLEH1", angle1);
			m_tree.double_put("ANGLEH2", angle2);
			m_tree.save(m_fileName);
			// degrees to radians
			m_data.Angle1 = Math.PI * angle1 / 180.0;
			// Example: the default H1 angle of 90 becomes about 1.5708 radians, and an H2 angle of
			// 0 stays 0.
			m_data.Angle2 = Math.PI * angle2 / 180.0;
			m_data.loadEnsembles(m_widget, first, count);
			// The inner try keeps a failing hodogram update, such as an ensemble with no trace 0,
			// from skipping the redraw below.
			try
			{
				m_hodorGramWidget_P_H1.setTraces(m_data.EnsemblesP.ProcessedEnsemble.trace(0), m_data.EnsemblesH1.ProcessedEnsemble.trace(0));
				m_hodorGramWidget_P_H2.setTraces(m_data.EnsemblesP.ProcessedEnsemble.trace(0), m_data.EnsemblesH2.ProcessedEnsemble.trace(0));
				m_hodorGramWidget_H1_H2.setTraces(m_data.EnsemblesH1.ProcessedEnsemble.trace(0), m_data.EnsemblesH2.ProcessedEnsemble.trace(0));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// The display is rebuilt and its zoom reset before a zoomer is added, and
			// clearUserEventConsumerList runs at the top of each call before this.
			m_widget.clearAndLoadWigglePaintables();
			m_widget.unzoom();
			m_widget.addZoomer();
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * The trace navigation controls follow m_data.Valid, so they can be used only after
	 * reloadFiles has accepted the files.
	 */
	protected void enableStuff()
	{
		try
		{
			m_firstTraceSlider.setEnabled(m_data.Valid);
			m_firstTraceText.setEnabled(m_data.Valid);
			m_traceCountText.setEnabled(m_data.Valid);
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		try
		{
			// Only the slider drives this handler; the text fields are handled in actionPerformed.
			if (e.getSource() != m_firstTraceSlider)
				return;
			if (m_bIgnoreSlider)
				return;
			int v = m_firstTraceSlider.getValue();
			// Copies the slider value into the text field, because loadEnsemble reads the first
			// trace from that field.
			m_firstTraceText.setText(Integer.toString(v));
			loadEnsemble();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
	}

	protected void export()
	{
		try
		{
			// The output path is read from the text field when Create is pressed.
			m_data.OutFilename = m_txtOutput.getText();
			m_data.export(m_progress);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == m_btnBeginExport)
			{
				export();
				return;
			}
			if (e.getSource() == m_btnSelectExport)
			{
				// A cancelled chooser returns null and leaves the field unchanged; no return
				// follows, but no later branch matches this source.
				String s = Tools_Chooser.getFileName();
				if (s != null)
					m_txtOutput.setText(s);
			}
			if (e.getSource() == m_firstTraceText)
			{
				// The upper bound is the H2 trace count minus 2, so 500 traces allows 1 to 498;
				// setting the slider also fires stateChanged, which reloads unless m_bIgnoreSlider
				// is true.
				int n = Tools_Widget.extractInteger(m_firstTraceText, 1, 1, (int)m_data.SegyH2.traceCount() - 2);
				m_firstTraceSlider.setValue(n);
				loadEnsemble();
				return;
				
			}
			
			if (e.getSource() == m_txtOrientationH1 || e.getSource() == m_txtOrientationH2)
			{
				loadEnsemble();
				return;
			}
			// The only source left is the trace count field, and any other source is ignored.
			if (e.getSource() != m_traceCountText)
				return;
			loadEnsemble();
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		
	}
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			// A change in any file widget revalidates all four files, not just the one that
			// changed.
			boolean fileChanged = sender == m_fileH1 || sender == m_fileH2 || sender == m_fileP || sender == m_fileMap;
			if (fileChanged)
			{
				reloadFiles();
				return;
			}
			if (sender == m_data.Sequence)
			{
				// Only messages that mark the sequence as modified reload the ensemble; other
				// sequence messages are ignored.
				if (m_data.Sequence.MessageData.SequenceModified)
					loadEnsemble();
				return;
			}
			if (sender == m_wiggleOptionsWidget)
			{
				loadEnsemble();
				return;
			}
			if (sender != m_axisLockerTime)
				return;
			// The time lock goes to the trace display, and the same min and max set the window of
			// each of the three hodograms.
			m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
			try
			{
				m_hodorGramWidget_P_H1.setTimes(m_axisLockerTime.min(), m_axisLockerTime.max());
				m_hodorGramWidget_P_H2.setTimes(m_axisLockerTime.min(), m_axisLockerTime.max());
				m_hodorGramWidget_H1_H2.setTimes(m_axisLockerTime.min(), m_axisLockerTime.max());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return;
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

}
