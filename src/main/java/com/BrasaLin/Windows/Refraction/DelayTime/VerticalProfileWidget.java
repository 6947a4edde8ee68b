/*
 * Provides a horizontal split pane for drawing a profile on a basemap and plotting data sampled
 * along it. The left side holds interpolation and plot options above a basemap of shot and
 * receiver points; the right side holds a stacked table plot. When the user finishes dragging a
 * line on the map, reloadCurrentSlice samples 200 evenly spaced points between its ends into a new
 * in-memory table, interpolates project data onto them, and prepTable hands that table to the
 * stacked plot. The shared state is m_currentTable, the line consumer's start and end coordinates,
 * and m_lineSegment, which reloadMap redraws on the map.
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
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.INumberedWidget;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_LineSegment;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.TablePlot.Java2D_TablePlotWidget_Stacked;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;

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

public class VerticalProfileWidget extends JSplitPane implements INumberedWidget, GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener, ISaveableFrame
{
	public String TAB_NAME() { return "com.BrasaLin.Windows.Refraction.DelayTime.VerticalProfileWidget"; }
	public String TAB_LABEL() { return "Profiles"; }
	public String TAB_DESCRIPTION() { return "Profiles"; }
	public boolean TAB_UNIQUE() { return false; }

	public VerticalProfileWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
		{
			// createLeft builds m_widgetBasemap, which reloadMap and the event consumer
			// registration below both use, so it must run first.
			setLeftComponent(createLeft());
			setRightComponent(createRight());
			
			// Reload the combobox content
			reloadCombo();
			
			// Create the line symbol
			{
				// The segment is created before reloadMap runs, so the first map already holds
				// this object and later redraws only change its end points.
				m_lineSegment = new Java2D_Paintable_LineSegment();
				// The segment stays marked not valid until reloadCurrentSlice copies a finished
				// line into it and sets Valid to true.
				m_lineSegment.Valid = false;
				m_lineSegment.LineColor = Color.RED;
				m_lineSegment.DrawSymbols = false;
			}
			
			reloadMap();
			
			/**** Create the plot ****/
			{
				int row = 0;
				// Three plot rows are named: delay time column 1, elevation column 0 and velocity
				// column 0, leaving row at 3 for setNumVisible.
				m_stackWidget.addColumnName(row++, Pecos.getColNameDT(1));
				m_stackWidget.addColumnName(row++, Pecos.getColNameElev(0));
				m_stackWidget.addColumnName(row++, Pecos.getColNameVel(0));
				
				m_stackWidget.setNumVisible(row);
			}
			
			/**** Basemap related event consumers ****/
			
			m_mapKeyUEC = new Java2D_UserEventConsumer_KeyPressed();
			// The widget registers itself as listener, so a finished drag arrives in
			// handleGenericObjectListener with the line consumer as sender.
			m_mapKeyUEC.addListener(this);
			
			m_lineUEC = new Java2D_UserEventConsumer_Line();
			m_lineUEC.SymmetricLine = false;
			m_lineUEC.addListener(this);
			m_widgetBasemap.mainWidget().addEventConsumer(m_lineUEC);
			
			m_widgetBasemap.mainWidget().addEventConsumer(m_mapKeyUEC);
			m_widgetBasemap.mainWidget().addZoomer();
			
			// m_currentTable is still null here, so the plot gets real data only once a line has
			// been drawn; prepTable also resets the visible count to the combo's choice of 4.
			prepTable();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	protected Java2D_SimpleComposite m_widgetBasemap;
	protected Java2D_TablePlotWidget_Stacked m_stackWidget = new Java2D_TablePlotWidget_Stacked();
	protected int m_elevationRow = 0;
	protected int m_velocityRow = 1;
	protected JComboBox<String> m_plotCountCombo = new JComboBox<>();
	protected Table_Abstract m_currentTable;
	protected JButton m_reloadSlice;
	protected Java2D_Paintable_LineSegment m_lineSegment;
	
	protected JRadioButton m_blackRadio = new JRadioButton("No colors");
	protected JRadioButton m_tableRadio = new JRadioButton("Use database value");
	protected ButtonGroup m_plotGroup = new ButtonGroup();
	protected ComboStringListWrapper m_columnCombo = new ComboStringListWrapper();
	protected JButton m_reloadComboButton, m_reloadPlotButton;
	
	protected JRadioButton m_squareRadio = new JRadioButton("Inverse square");
	protected JRadioButton m_fourthRadio = new JRadioButton("Inverse fourth");
	protected ButtonGroup m_interpGroup = new ButtonGroup();
	protected JTextField m_interpRadiusText = new JTextField("100");
	protected Java2D_UserEventConsumer_Line m_lineUEC;
	protected Java2D_UserEventConsumer_KeyPressed m_mapKeyUEC;
	
	protected JComponent createLeft()
	{
		try
		{
			LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			double minVel = 1200.0;
            double maxVel = 10000.0;
            if (!RefractionStaticsProject.singleton().units_feet())
            {
                minVel = 360.0;
                maxVel = 3000.0;
            }
            
            // Interpolation options
            {			
				GridLayoutWidget grid = w.createGridLayoutWidget(3, "Interpolation options", 0);
				int row = 0;

				grid.addSimple(row++, m_squareRadio, m_fourthRadio);
				grid.addSimple(row++, new JLabel("Interpolation radius"), m_interpRadiusText);
				
				m_interpGroup.add(m_squareRadio);
				m_interpGroup.add(m_fourthRadio);
				
				// Any change to the radius or weighting choice calls reloadCurrentSlice, which
				// re-interpolates along the last drawn line.
				m_interpRadiusText.addActionListener(this);
				m_squareRadio.addActionListener(this);
				m_fourthRadio.addActionListener(this);
				// Inverse fourth is the default, so reloadCurrentSlice passes inverseFourth as
				// true until the user picks inverse square.
				m_fourthRadio.setSelected(true);
            }
			
			// Plot options
			{				
				LinearLayoutWidget sub = w.createVertical(0, "Plot options", 0);
				sub.addComponent(m_blackRadio, 0);
				sub.addComponent(m_tableRadio, 0);
				sub.addComponent(m_columnCombo, 0);
				m_reloadComboButton = sub.createButton("Reload database column list", this, 0);
				m_reloadPlotButton = sub.createButton("Reload the plot", this, 0);
				
				// The column combo starts disabled; actionPerformed enables it only while the
				// database value radio is selected.
				m_columnCombo.setPreferredSelected("Elevation");
				m_columnCombo.setEnabled(false);
				// Selection changes come back through handleGenericObjectListener, which redraws
				// the map with the new colour column.
				m_columnCombo.listener().addListener(this);
				
				m_plotGroup.add(m_blackRadio);
				m_plotGroup.add(m_tableRadio);
				
				// With no colours selected by default, the first reloadMap draws shots and
				// receivers as plain filled squares.
				m_blackRadio.setSelected(true);
				
				m_blackRadio.addActionListener(this);
				m_tableRadio.addActionListener(this);
			}
			
			Tools_FontChanger.changeSizeOfFont(w, -2, null, true);
			
			// The basemap is created after the font change on w, so the smaller font is not
			// applied to it.
			m_widgetBasemap = new Java2D_SimpleComposite(true);
			m_widgetBasemap.setAxesVisible(false, false);
			w.addComponent(m_widgetBasemap, 10);
			return w;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	protected JComponent createRight()
	{
		try
		{
			return createRightPlot();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	protected JComponent createRightPlot()
	{
		try
		{
			LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget top = w.createHorizontal(3, null, 0);
			// Entries run from "1 plots visible" to "10 plots visible", so entry index i means i +
			// 1 plots in prepTable.
			for(int n = 1; n <= 10; n++)
				m_plotCountCombo.addItem(String.format("%d plots visible", n));
			// Index 3 selects "4 plots visible".
			m_plotCountCombo.setSelectedIndex(3);
			
			top.addComponent(m_plotCountCombo, 0);
			// The listener is added after the initial selection, so setting index 3 does not
			// trigger prepTable.
			m_plotCountCombo.addItemListener(this);
			top.createLabel("Left-click on a plot to show up option menu", 2, 0);
			
			m_reloadSlice = top.createButton("Reload the current profile data", this, 0);
			top.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(top, -2, null, true);
			
			w.addComponent(m_stackWidget, 10);
			return w;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	protected int m_widgetNumber = 1;
	public int getWidgetNumber() { return m_widgetNumber; }
	public void setWidgetNumber(int number) { m_widgetNumber = number; }
	
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			// Only the plot count combo is handled; any other item source is ignored.
			if(e.getSource() != m_plotCountCombo)
				return;
			// A combo change fires item events for both the deselected and the selected entry, so
			// prepTable may run twice per change. Each run reads the current selection, so the
			// result is the same.
			prepTable();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override public void handleParameterWidgetChanged(Object sender) { }
	
	protected void reloadCombo()
	{
		try
		{
			// The combo is refilled from the project's intersection column list, so the list
			// changes only when this is called.
			ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection();
			m_columnCombo.setStringArray(cols);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The reload button and the interpolation controls all rebuild the slice from the
			// current line end points.
			if(e.getSource() == m_reloadSlice || e.getSource() == m_fourthRadio || e.getSource() == m_squareRadio || e.getSource() == m_interpRadiusText)
			{
				reloadCurrentSlice();
			}
			else if(e.getSource() == m_reloadComboButton)
			{
				reloadCombo();
			}
			else if(m_blackRadio == e.getSource() || m_tableRadio == e.getSource() || m_reloadPlotButton == e.getSource())
			{
				// The combo stays usable only while colours come from a database column.
				m_columnCombo.setEnabled(m_tableRadio.isSelected());
				reloadMap();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void prepTable()
	{
		try
		{
			// Maps combo index 0 to 9 onto 1 to 10 visible plots.
			m_stackWidget.setNumVisible(1 + m_plotCountCombo.getSelectedIndex());
			RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
			m_stackWidget.setTable(m_currentTable);
			m_stackWidget.repaint();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void reloadCurrentSlice()
	{
		try
		{
			// The wait cursor is set in its own try block. The default cursor is restored in a
			// separate block, so an interpolation failure still resets it.
			if(SharedApplicationData.singleton().appFrame() != null)
				SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		try
		{	
			// Each call builds a fresh table that replaces the previous one, so earlier slices are
			// not kept.
			m_currentTable = new Table_Memory();
			m_currentTable.setName("Interpolated");
			
			// Create a line along the input values
			int numPoints = 200;
			{
				double x1 = m_lineUEC.StartWorldX;
				double y1 = m_lineUEC.StartWorldY;
				
				double diffx = m_lineUEC.EndWorldX - m_lineUEC.StartWorldX;
				double diffy = m_lineUEC.EndWorldY - m_lineUEC.StartWorldY;
				
				m_lineSegment.X1 = x1;
				m_lineSegment.Y1 = y1;
				m_lineSegment.X2 = m_lineUEC.EndWorldX;
				m_lineSegment.Y2 = m_lineUEC.EndWorldY;
				m_lineSegment.Valid = true;
				
				// Dividing by numPoints - 1 makes point 0 the start and point 199 the end. For
				// example, x from 1000 to 2990 gives dx = 10 and points 1000, 1010, … 2990.
				double dx = diffx / (numPoints - 1);
				double dy = diffy / (numPoints - 1);
				
				// Before the interpolation call below, the table holds only these two coordinate
				// columns.
				int indexX = m_currentTable.column_append("Easting", DataType.Double);
				int indexY = m_currentTable.column_append("Northing", DataType.Double);
				for(int n = 0; n < numPoints; n++)
				{
					int row = m_currentTable.row_increment();
					m_currentTable.putDouble(row, indexX, x1 + dx*n);
					m_currentTable.putDouble(row, indexY, y1 + dy*n);
				}
			}
			
			// Interpolate the table with information in the databases
			{
				// The radius text is read through extractDouble with the values 50, 1 and 1000.
				double smoothRadius = Tools_Widget.extractDouble(m_interpRadiusText, 50, 1, 1000);
				boolean inverseFourth = m_fourthRadio.isSelected();
				Tools_RefractionStaticsProject.computeInterpolatedTable(m_currentTable, smoothRadius, inverseFourth);
			}
			
			// Hands the new table to the stacked plot and repaints it.
			prepTable();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
		try
		{
			if(SharedApplicationData.singleton().appFrame() != null)
				SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if(sender == m_columnCombo)
			{
				reloadMap();
			}
			else if(sender == m_lineUEC)
			{
				// Events sent while the line is still being dragged are ignored; only the release
				// rebuilds the slice and then redraws the map with the updated segment.
				if(m_lineUEC.Dragging == false)
				{
					reloadCurrentSlice();
					prepTable();
					reloadMap();
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void reloadMap()
	{
		try
		{
			System.out.println("reloadMap()");
			
			Java2D_Widget w = m_widgetBasemap.mainWidget();
			// The colour title is cleared first, and only the database value mode sets it again.
			m_widgetBasemap.setColorTitle("");
			w.clearPaintableList();

			// Source-receiver
			if(m_blackRadio.isSelected())
			{
				Java2D_Paintable_Table po = Tools_RefractionStaticsProject.loadGeomPO("Shot");
				po.Symbol = Java2D_PointSymbol.FilledSquare;
				w.addPaintable(po, -9999);
				
				po = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
				po.Symbol = Java2D_PointSymbol.FilledSquare;
				w.addPaintable(po, -9999);
			}
			if(m_tableRadio.isSelected())
			{
				String col = m_columnCombo.getSelectedString();
				
				// The selected column name becomes the colour title, and the same column colours
				// both the shot and receiver points.
				m_widgetBasemap.setColorTitle(col);
				
				Java2D_Paintable_Table po = Tools_RefractionStaticsProject.loadGeomPO("Shot", col);
				w.addPaintable(po, -9999);
				
				po = Tools_RefractionStaticsProject.loadGeomPO("Receiver", col);
				w.addPaintable(po, -9999);
			}
			// The profile segment is added in every mode, after the point layers.
			w.addPaintable(m_lineSegment, -9999);
			
			w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			w.mooz();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
