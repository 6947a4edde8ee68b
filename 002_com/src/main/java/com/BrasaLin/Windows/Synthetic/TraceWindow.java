package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.SoldeBex.Windows.Parameter.Parameter_Grid;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Java2D.Chart;
import com.BrasaLin.Windows.Java2D.ChartLayout.RenderMode;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintables.DataSeries;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ChartInteractionHandler;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class TraceWindow extends JSplitPane implements ActionListener, GenericObjectListener.Listener
{
	protected ParameterManager generalParams;
	protected String generalSection;
	protected JButton generalButton;
	
	protected ParameterManager timingParams;
	protected String timingSection;
	protected JButton timingButton;
	
	protected ParameterManager rangeParams;
	protected String rangeSection;
	protected JButton rangeButton;
	protected JButton scaleButton;
	protected JButton clearCurveButton;
	protected JButton editCurveButton;
	protected JButton openButton;
	protected JButton saveButton;
	
	protected ParameterManager outputParams;
	protected String outputSection;
	protected JButton runButton;
	
	protected MapPanel chartPanel;
	protected SyntheticGenerator generator;
	protected ChartInteractionHandler eventHandler;
	protected DataSeries curve;
	
	public TraceWindow()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		generalSection = strings[22];
		timingSection = strings[60];
		rangeSection = strings[44];
		outputSection = strings[50];
		generator = new SyntheticGenerator();
		
		try
		{
			// Tabs
			JTabbedPane tabbedPane = new JTabbedPane();
		
			// Tab 1
			LinearLayoutWidget container = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget layout = container.createVertical(0, strings[8], 0);
			generalParams = new ParameterManager(null);
			Parameter_Grid grid = generalParams.create_Parameter_Grid(generalSection, strings[0]);
			grid.addRow(strings[51], strings[30], strings[2]);
			grid.addRow(strings[3], strings[9], strings[16]);
			grid.addRow(strings[32], strings[10], strings[5]);
			grid.addRow(strings[17], strings[18], strings[66]);
			layout.addComponent(generalParams.editor(), 0);
			generalButton = layout.createButton(strings[47], this, 0);
			layout = container.createVertical(0, strings[65], 0);
			timingParams = new ParameterManager(null);
			grid = timingParams.create_Parameter_Grid(timingSection, strings[42]);
			grid.addRow(strings[45], strings[40], strings[25]);
			grid.addRow(strings[20], strings[61], strings[4]);
			grid.addRow(strings[28], strings[62], "");
			grid.addRow(strings[7], strings[54], strings[12]);
			grid.addRow(strings[48], strings[41], strings[19]);
			layout.addComponent(timingParams.editor(), 0);
			timingButton = layout.createButton(strings[67], this, 0);
			layout = container.createVertical(0, strings[23], 0);
			rangeParams = new ParameterManager(null);
			grid = rangeParams.create_Parameter_Grid(rangeSection, strings[42]);
			grid.addRow(strings[49], strings[6], strings[58]);
			layout.addComponent(rangeParams.editor(), 0);
			rangeButton = layout.createButton(strings[36], this, 0);
			scaleButton = layout.createButton(strings[53], this, 0);
			editCurveButton = container.createButton(strings[13], this, 0);
			clearCurveButton = container.createButton(strings[39], this, 0);
			container.addStretch(10);
			openButton = container.createButton(strings[37], this, 0);
			saveButton = container.createButton(strings[26], this, 0);
			container.addStretch(10);
			tabbedPane.addTab(strings[33], container);
			
			// Tab 2
			container = LinearLayoutWidget.vert(0, null);
			layout = container.createVertical(0, strings[27], 0);
			outputParams = new ParameterManager(null);
			grid = outputParams.create_Parameter_Grid(outputSection, strings[42]);
			grid.addRow(strings[31], strings[55], strings[15]);
			grid.addRow(strings[34], strings[35], strings[38]);
			layout.addComponent(outputParams.editor(), 0);
			runButton = layout.createButton(strings[64], this, 0);
			container.addStretch(10);
			tabbedPane.addTab(strings[1], container);
			setLeftComponent(tabbedPane);
		
			// Chart
			chartPanel = new MapPanel(false);
			setRightComponent(chartPanel);
			eventHandler = new ChartInteractionHandler();
			eventHandler.addListener(this);
			eventHandler.enabled = true;
			redrawChart();
			initChart();
			
			// Done
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object target)
	{
		boolean flagEnabled = isFlagEnabled();
		try
		{
			if (source == eventHandler)
			{
				if (eventHandler.busy ) return;
				if (eventHandler.ready == false ) return;
				int count = eventHandler.pointCount();
				if (eventHandler.pointCount() < 3 ) return;
				curve = new DataSeries();
				curve.xValues = new double[count];
				curve.yValues = new double[count];
				curve.color = new Color(100, 100, 100, 100);
				for(int scan = 0; scan < count; ++scan)
				{
					curve.xValues[scan] = eventHandler.xAt(scan);
					curve.yValues[scan] = eventHandler.yAt(scan);
					// With the flag cleared only the first point is copied and the chart is not redrawn
					if (!flagEnabled) return;
				}
				redrawChart();
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void initChart()
	{
		try
		{
			Chart chart = chartPanel.getChart();
			chart.resetView();
			chart.clearLayers();
			chart.setInteractionHandler(eventHandler);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void redrawChart()
	{
		try
		{
			Chart chart = chartPanel.getChart();
			chart.clearAll();
			chart.addLayer(generator, -9999);
			if (curve != null) chart.addLayer(curve, -9999);
			chart.getLayout().setRenderMode(RenderMode.Inverted);
			chart.refresh();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void actionPerformed(ActionEvent event) 
	{
		try
		{
			if (event.getSource() == openButton)
			{
				String fileName = Tools_Chooser.getFileName();
				if (fileName == null) return;
				generator.load(fileName);
				redrawChart();
			}
			if (event.getSource() == saveButton)
			{
				String fileName = Tools_Chooser.getSaveFileName(strings[46]);
				if (fileName == null) return;
				generator.save(fileName);
				redrawChart();
			}
			if (event.getSource() == scaleButton)
			{
				if (curve == null) return;
				double timeScale = rangeParams.getGridDouble(rangeSection, strings[29], 0.0, 0.0, 50.0);
				generator.scaleCurve(curve, timeScale);
				redrawChart();
			}
			if (event.getSource() == rangeButton)
			{
				double range = rangeParams.getGridDouble(rangeSection, strings[29], 0.0, 0.0, 50.0);
				generator.setRange(range);
				redrawChart();
			}
			if (event.getSource() == runButton)
			{
				double from = outputParams.getGridDouble(outputSection,  strings[21], 2000.0, 500.0, 5000.0);
				double to = outputParams.getGridDouble(outputSection, strings[52], 2000.0, 500.0, 5000.0);
				generator.generate(strings[11], from, 0.001 * to, 25.0, 50.0, 1111);
				redrawChart();
			} 
			if (event.getSource() == editCurveButton)
			{
				if (curve == null) return;
				String text = JOptionPane.showInputDialog(null, strings[59], strings[41], JOptionPane.PLAIN_MESSAGE);
				if (text == null) return;
				double duration = Tools_Widget.extractDouble(text, 2000.0, 1000.0, 6000.0);
				generator.editCurve(curve, duration);
				redrawChart();
			}
			if (event.getSource() == clearCurveButton)
			{
				curve = null;
				redrawChart();
			}
			if (event.getSource() == timingButton)
			{
				double minTime = timingParams.getGridDouble(timingSection, strings[40], 0.0, 0.0, 20000.0);
				double maxTime = timingParams.getGridDouble(timingSection, strings[61], minTime + 10.0, minTime + 5.0, minTime + 100000.0);
				double minRange = timingParams.getGridDouble(timingSection, strings[57], 0.0, 0.0, 6000.0);
				double maxRange = timingParams.getGridDouble(timingSection, strings[14], minRange + 10.0, minRange + 10.0, 226000.0);
				double duration = timingParams.getGridDouble(timingSection, strings[41], 2000.0, 1000.0, 6000.0);
				generator.setTimings(minTime, maxTime, minRange, maxRange, duration);
				redrawChart();
			}
			if (event.getSource() == generalButton)
			{
				double duration = generalParams.getGridDouble(generalSection, strings[24], 5000.0, 1000.0, 20000.0);
				double interval = generalParams.getGridDouble(generalSection, strings[63], 3000.0, 600.0, 20000.0);
				double width = generalParams.getGridDouble(generalSection, strings[56], 1500.0, 1000.0, 5000.0);
				double delta = generalParams.getGridDouble(generalSection, strings[43], 5000.0, 1000.0, 5000.0);
				generator.setGeneral(duration, interval, width, delta);
				redrawChart();
			} 
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	

	private static boolean _Debug;
	public static void setFlagEnabled(boolean flag)
	{
		_Debug = flag;
	}
	
	public static boolean isFlagEnabled()
	{
		return _Debug;
	}
	
	public static boolean isFlagCleared()
	{
		return !_Debug;
	}
		
	private static final String[] strings;
	
	static
	{
		// Two packed strings of length-prefixed entries, each entry XOR-decoded with its part's key
		String[] decoded = new String[68];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char entryLength = '\u0007';
		setFlagEnabled(true);
		int position = -1;
		int key = 4;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + entryLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
				case 0:
					mask = 2;
					break;
				case 1:
					mask = 124;
					break;
				case 2:
					mask = 103;
					break;
				case 3:
					mask = 91;
					break;
				case 4:
					mask = 62;
					break;
				case 5:
					mask = 2;
					break;
				default:
					mask = 103;
					break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += entryLength;
			if (position < packedLength)
			{
				entryLength = packed.charAt(position);
				continue;
			}
			if (secondPart) break;
			packed = "";
			packedLength = "".length();
			entryLength = '\u0004';
			position = -1;
			key = 33;
			secondPart = true;
		}
		strings = decoded;
	}
	
}
