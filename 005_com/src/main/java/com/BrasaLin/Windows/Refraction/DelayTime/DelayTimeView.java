/*
 * A split pane for drawing a line on a plot canvas and computing values along it. The left side
 * holds mode and display controls above the canvas, and the right side holds a layer selector, a
 * run button and a table plot. A click on the canvas is handled by pointHandler and reaches
 * handleGenericObjectListener. That calls computeCurve, which samples the clicked segment into a
 * new table, passes it to CheckState.compute, and then calls updatePlot to show the table. redraw
 * rebuilds the canvas layers from the radio and combo state, and all listener methods dispatch by
 * comparing the event source to these fields.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.FrameComponent;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.Paintables.SelectionBox;
import com.BrasaLin.Windows.Java2D.TablePlot.TablePlotPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class DelayTimeView extends JSplitPane implements
		FrameComponent,
		GenericObjectListener.Listener,
		ActionListener,
		IParameterWidgetListener,
		ItemListener,
		FrameContent
{
	protected PlotPanel plot;
	protected TablePlotPanel tablePlot = new TablePlotPanel();
	protected int zeroIndex = 0;
	protected int oneIndex = 1;
	protected JComboBox<String> layerCombo = new JComboBox<String>();

	/**
	 * Stays null until the first computeCurve runs; updatePlot hands whatever it holds to
	 * tablePlot.
	 */
	protected Table_Abstract table;

	protected JButton runButton;

	/**
	 * Outlines the clicked segment's bounding rectangle; its corners are copied from pointHandler
	 * in computeCurve.
	 */
	protected SelectionBox boundaryPaintable;
	protected JRadioButton symbolRadio = new JRadioButton(strings[20]);
	protected JRadioButton stringListRadio = new JRadioButton(strings[10]);
	protected ButtonGroup pointLineGroup = new ButtonGroup();
	protected ComboStringListWrapper stringListCombo = new ComboStringListWrapper();
	protected JButton refreshButton;
	protected JButton addButton;

	protected JRadioButton modeRadioA = new JRadioButton(strings[13]);
	protected JRadioButton modeRadioB = new JRadioButton(strings[11]);
	protected ButtonGroup modeGroup = new ButtonGroup();
	protected JTextField valueField = new JTextField(strings[9]);

	protected ClickEventHandler pointHandler;
	protected EventHandler rectHandler;

	/**
	 * Only stored and returned by getMode and setMode; nothing else in this class reads it.
	 */
	protected int mode = 1;
	
@Override public String getTitle()
{
	return strings[24];
}
	
@Override public String getIdentifier()
{
	return strings[22];
}
	
@Override public String getDescription()
{
	return strings[7];
}

@Override public boolean isStandalone()
{
	return false;
}



public DelayTimeView()
{
	super(JSplitPane.HORIZONTAL_SPLIT);

	try
	{
		// buildControlPanel creates plot, so it must run before redraw and before the event
		// handlers are attached to plot's canvas.
		this.setLeftComponent(buildControlPanel());
		this.setRightComponent(buildRightPanel());

		// The combo is filled before redraw so the string-list branch can read a selection.
		reloadStringList();

		// Must exist before redraw, because redraw adds it to the canvas every time.
		boundaryPaintable = new SelectionBox();
		boundaryPaintable.visible = false;
		boundaryPaintable.color = Color.RED;
		boundaryPaintable.filled = false;
		redraw();

		int tableColumnIndex = 0;
		tablePlot.setColumn(tableColumnIndex++, Pecos.getColNameDT(1));
		tablePlot.setColumn(tableColumnIndex++, Pecos.getColNameElev(0));
		tablePlot.setColumn(tableColumnIndex++, Pecos.getColNameVel(0));
		// Sets the count to the three columns above; updatePlot later resets the count from the
		// layer combo, to 4 with the default selection.
		tablePlot.setCount(tableColumnIndex);

		rectHandler = new EventHandler();
		rectHandler.addListener(this);

		pointHandler = new ClickEventHandler();
		// Both handlers report to this object, but handleGenericObjectListener acts only on
		// pointHandler.
		pointHandler.showSelection = false;
		pointHandler.addListener(this);

		plot.getCanvas().addEventHandler(pointHandler);
		plot.getCanvas().addEventHandler(rectHandler);
		plot.getCanvas().enableEvents();

		updatePlot();
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}
	
	
	
protected JComponent buildControlPanel()
{
	try
	{
		LinearLayoutWidget m = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

		double maxValA = 1200.0;
		double maxValB = 10000.0;
		boolean units_feet = RefractionContext.settings().units_feet();
		if (!units_feet) { maxValA = 360.0; maxValB = 3000.0; }

		// Radio B is preselected, so computeCurve passes true to CheckState.compute until the user
		// switches.
		GridLayoutWidget mode = m.createGridLayoutWidget(3, strings[2], 0);
		int row = 0;
		mode.addSimple(row++, modeRadioA, modeRadioB);
		mode.addSimple(row++, new JLabel(strings[17]), valueField);

		modeGroup.add(modeRadioA);
		modeGroup.add(modeRadioB);
		valueField.addActionListener(this);
		modeRadioA.addActionListener(this);
		modeRadioB.addActionListener(this);
		modeRadioB.setSelected(true);

		LinearLayoutWidget type = m.createVertical(0, strings[15], 0);
		type.addComponent(symbolRadio, 0);
		type.addComponent(stringListRadio, 0);
		type.addComponent(stringListCombo, 0);
		refreshButton = type.createButton(strings[19], this, 0);
		addButton = type.createButton(strings[1], this, 0);

		stringListCombo.setPreferredSelected(strings[8]);
		// Stays disabled while the symbol radio is selected; actionPerformed re-enables it from
		// stringListRadio's state.
		stringListCombo.setEnabled(false);
		stringListCombo.listener().addListener(this);

		pointLineGroup.add(symbolRadio);
		pointLineGroup.add(stringListRadio);
		symbolRadio.setSelected(true);
		symbolRadio.addActionListener(this);
		stringListRadio.addActionListener(this);

		Tools_FontChanger.changeSizeOfFont(m, -2, null, true);

		plot = new PlotPanel(true);
		plot.setOptions(false, false);

		m.addComponent(plot, 10);

		return m;
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
		return null;
	}
}
	
	
	
protected JComponent buildRightPanel()
{
	try
	{
		return buildTimeSelector();
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
		return null;
	}
}
	
	
	
protected JComponent buildTimeSelector()
{
	try
	{
		LinearLayoutWidget m = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
		LinearLayoutWidget row = m.createHorizontal(3, null, 0);

		// Adds ten entries, formatted with the numbers 1 to 10.
		for (int index = 1; index <= 10; index++)
			layerCombo.addItem(String.format(strings[6], index));

		// Index 3 selects the fourth entry, which updatePlot turns into a count of 4.
		layerCombo.setSelectedIndex(3);
		row.addComponent(layerCombo, 0);
		// Registered after the initial selection so setting the default does not trigger
		// updatePlot.
		layerCombo.addItemListener(this);

		row.createLabel(strings[12], 2, 0);
		runButton = row.createButton(strings[5], this, 0);
		row.addStretch(10);
		Tools_FontChanger.changeSizeOfFont(row, -2, null, true);

		m.addComponent(tablePlot, 10);

		return m;
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
		return null;
	}
}
	

	
@Override public int getMode()
{
	return mode;
}
	
@Override public void setMode(int m)
{
	mode = m;
}



@Override public void itemStateChanged(ItemEvent e)
{
	try
	{
		// A JComboBox sends a deselect event and then a select event, so updatePlot can run twice
		// per change.
		if (e.getSource() == layerCombo)
			updatePlot();
	}
	catch (Exception x)
	{
		ExceptionMonitor.add(x);
	}
}
	
	
	
public void handleParameterWidgetChanged(Object source)
{
}
	
	
	
protected void reloadStringList()
{
	try
	{
		ArrayList<String> columns = CheckState.listNames();
		stringListCombo.setStringArray(columns);
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}
	
	
	
@Override public void actionPerformed(ActionEvent e)
{
	try
	{
		if (e.getSource() == runButton)
			computeCurve();

		else if (e.getSource() == refreshButton)
			reloadStringList();

		else if (e.getSource() == symbolRadio || e.getSource() == stringListRadio || e.getSource() == addButton)
		{
			stringListCombo.setEnabled(stringListRadio.isSelected());
			redraw();
		}
		else if (e.getSource() == modeRadioB ||
				e.getSource() == modeRadioA ||
				e.getSource() == valueField)
			computeCurve();
	}
	catch (Exception x)
	{
		ExceptionMonitor.add(x);
	}
}
	
	
	
protected void updatePlot()
{
	try
	{
		// Turns the zero-based combo index into a count, so index 3 gives 4.
		int layer = 1 + layerCombo.getSelectedIndex();
		tablePlot.setCount(layer);

		RefractionContext.current().results().layer();

		tablePlot.setTable(table);
		tablePlot.repaint();
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}



protected void computeCurve()
{
	try
	{
		// Each cursor change has its own try, so a cursor failure does not block the computation,
		// and the default cursor is restored even after the computation fails.
		if (SharedApplicationData.singleton().appFrame() != null)
			SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}

	try
	{
		table = new Table_Memory();
		table.setName(strings[23]);

		// Samples 200 points along the segment, endpoints included.
		int count = 200;

		double x1 = pointHandler.x1;
		double y1 = pointHandler.y1;
		double width = pointHandler.x2 - pointHandler.x1;
		double height = pointHandler.y2 - pointHandler.y1;
		boundaryPaintable.x1 = x1;
		boundaryPaintable.y1 = y1;
		boundaryPaintable.x2 = pointHandler.x2;
		boundaryPaintable.y2 = pointHandler.y2;
		boundaryPaintable.visible = true;

		// The spacing divides by count minus one so that k equal to 199 lands exactly on x2 and
		// y2; for x1 equal to 0 and x2 equal to 398, rx is 2 and x runs 0, 2, 4 and so on up to
		// 398.
		double rx = width / (double)(count - 1);
		double ry = height / (double)(count - 1);

		int xi = table.column_append(strings[14], DataType.Double);
		int yi = table.column_append(strings[0], DataType.Double);

		for (int k = 0; k < count; k++)
		{
			int row = table.row_increment();
			table.putDouble(row, xi, x1 + rx * (double)k);
			table.putDouble(row, yi, y1 + ry * (double)k);
		}

		// The value 50 and the limits 1 and 1000 are passed to the helper together with the
		// field's text.
		double radius = Tools_Widget.extractDouble(valueField, 50.0, 1.0, 1000.0);
		boolean unlockAll = modeRadioB.isSelected();
		// CheckState.compute receives the filled table together with the radius and the mode flag.
		CheckState.compute(table, radius, unlockAll);

		updatePlot();
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}

	try
	{
		if (SharedApplicationData.singleton().appFrame() != null)
			SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}


	
public void handleGenericObjectListener(Object source, Object obj)
{
	try
	{
		if (source == stringListCombo)
			redraw();

		else if (source == pointHandler)
		{
			// Events that arrive during a drag are ignored; the recompute happens once the drag
			// ends.
			if (!pointHandler.dragging)
			{
				computeCurve();
				updatePlot();
				// computeCurve does not repaint the canvas, so redraw is needed to show the newly
				// visible boundary box.
				redraw();
			}
		}
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}
	
	
	
protected void redraw()
{
	try
	{
		System.out.println(strings[21]);

		PlotCanvas canvas = plot.getCanvas();
		// The caption is cleared and is set again only in string-list mode.
		plot.setCaption("");
		// The canvas is rebuilt from scratch each time, so every layer that should show must be
		// added again below.
		canvas.clear();

		// The two radios share a button group, so normally exactly one of these branches runs.
		if (symbolRadio.isSelected())
		{
			Paintable point = CheckState.createPointPaintable(strings[18]);
			point.symbol = Java2D_PointSymbol.FilledSquare;
			canvas.addPaintable(point, -9999);

			point = CheckState.createPointPaintable(strings[3]);
			point.symbol = Java2D_PointSymbol.FilledSquare;
			canvas.addPaintable(point, -9999);
		}

		if (stringListRadio.isSelected())
		{
			String selected = stringListCombo.getSelectedString();
			plot.setCaption(selected);

			Paintable pt = CheckState.createListPaintable(strings[16], selected);
			canvas.addPaintable(pt, -9999);

			pt = CheckState.createListPaintable(strings[4], selected);
			canvas.addPaintable(pt, -9999);
		}

		// Added in both modes; it stays hidden until computeCurve first makes it visible.
		canvas.addPaintable(boundaryPaintable, -9999);

		canvas.getAxisSettings().setAxisDirection(BlendSettings.AxisDirection.Basemap);

		canvas.refresh();
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}

private static final String[] strings;

// Decodes the UI strings: each block is a sequence of length-prefixed chunks XOR-ed with a per-block key.
static
{
	String[] decoded = new String[25];
	int stringIndex = 0;
	String data = "";
	int dataLength = data.length();
	char chunkLength = '\b';
	int pos = -1;
	// Each block has its own key (121 for the first block, 115 for the second), which is combined
	// with a mask that cycles through seven values by character position.
	int key = 121;
	boolean lastBlock = false;

	while (true)
	{
		pos++;
		char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 7)
			{
				case 0: mask = 82; break;
				case 1: mask = 23; break;
				case 2: mask = 39; break;
				case 3: mask = 88; break;
				case 4: mask = 125; break;
				case 5: mask = 39; break;
				default: mask = 73; break;
			}
			chars[i] = (char)(chars[i] ^ (key ^ mask));
		}

		decoded[stringIndex++] = new String(chars).intern();

		// The character right after each chunk gives the length of the next chunk; reaching the
		// block's end switches to the second block once, and lastBlock ends the loop after that.
		if ((pos += chunkLength) < dataLength)
		{
			chunkLength = data.charAt(pos);
			continue;
		}

		if (lastBlock)
			break;

		data = "";
		dataLength = data.length();
		chunkLength = '\f';
		pos = -1;
		key = 115;
		lastBlock = true;
	}

	strings = decoded;
}

}
