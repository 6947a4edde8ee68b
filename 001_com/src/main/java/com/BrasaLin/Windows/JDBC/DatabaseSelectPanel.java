package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DataSourceType;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.ChartPlot;
import com.BrasaLin.Windows.Java2D.PlotAxes;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Shared.SettingsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class DatabaseSelectPanel extends JSplitPane implements java.awt.event.ActionListener, GenericObjectListener.Listener
	{
	public DatabaseSelectPanel(DatabaseConnection database, String mode, DataSourceType refraction)
		{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
			{
			this.database = database;
			this.refraction = refraction;
			this.mode = mode;
			enabled = mode.equalsIgnoreCase(strings[2]) || mode.equalsIgnoreCase(strings[14]);
			{
			this.setRightComponent(mapPanel);
			this.setLeftComponent(settingsPanel);
			settingsPanel.addPanel(strings[3], createControlPanel());
			}
			loadColumns();
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	public String mode;
	protected boolean enabled = false;
	protected DataSourceType refraction;
	protected DatabaseConnection database;
	protected ArrayList <String> columnNames = null;
	protected Table_Abstract table = null;
	protected Paintable paintable;
	protected CanvasPanel mapPanel = new CanvasPanel(false);
	protected ClickHandler eventHandler = new ClickHandler(1);
	protected SettingsPanel settingsPanel = new SettingsPanel();

	//Settings
	protected ComboStringListWrapper xCombo = new ComboStringListWrapper(), yCombo = new ComboStringListWrapper(), zCombo = new ComboStringListWrapper();
	protected JButton reloadButton = new JButton(strings[5]), runButton = new JButton(strings[1]);
	protected JCheckBox basemapCheckBox = new JCheckBox(strings[16]), filterCheckBox = new JCheckBox(strings[9]);
	protected ComboStringListWrapper filterCombo = new ComboStringListWrapper();
	protected JTextField minField = new JTextField(strings[11]), maxField = new JTextField(strings[7]);
	
	protected JComponent createFilterPanel()
		{
		try
			{
			LinearLayoutWidget filterPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[21]);
			filterPanel.addComponent(filterCheckBox, 0);
			filterCheckBox.setSelected(false);
			LinearLayoutWidget filterRow = filterPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			filterRow.createLabel(strings[8], 2, 0);
			filterRow.addComponent(filterCombo, 10);
			filterPanel.createLabel(strings[10], 2, 0);
			filterRow = filterPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			filterRow.addComponent(minField, 10);
			filterRow.createLabel(strings[18], 2, 0);
			filterRow.addComponent(maxField, 10);
			Tools_FontChanger.changeSizeOfFont(filterPanel, -2, null, true);
			return filterPanel;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}
	
	protected JComponent createControlPanel()
		{
		try
			{
			xCombo.listener().addListener(this);
			yCombo.listener().addListener(this);
			zCombo.listener().addListener(this);
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			layout.addComponent(this.reloadButton, 0);
			this.reloadButton.addActionListener(this);
			
			GridLayoutWidget gridLayoutPanel = layout.createGridLayoutWidget(0, strings[20], 0);
			int i=0;
			gridLayoutPanel.addComponent(new JLabel(strings[0]), i, 0, 1.0, 0.0);
			gridLayoutPanel.addComponent(xCombo, i, 1, 1.0, 10.0);
			i++;
			gridLayoutPanel.addComponent(new JLabel(strings[15]), i, 0, 1.0, 0.0);
			gridLayoutPanel.addComponent(yCombo, i, 1, 1.0, 10.0);
			i++;
			gridLayoutPanel.addComponent(new JLabel(strings[12]), i, 0, 1.0, 0.0);
			gridLayoutPanel.addComponent(zCombo, i, 1, 1.0, 10.0);
			Tools_FontChanger.changeSizeOfFont(gridLayoutPanel, -2, null, true);
			
			layout.addComponent(createFilterPanel(), 0);
			
			layout.addComponent(this.basemapCheckBox, 0);

			layout.addComponent(this.runButton, 0); this.runButton.addActionListener(this);
			layout.addStretch(10);
			return layout;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}
	
	@Override public void actionPerformed(java.awt.event.ActionEvent actionEvent)
		{
		try
			{
			if (actionEvent.getSource() == this.reloadButton)
				{
				loadColumns();
				return;
				}
			if (actionEvent.getSource() != this.runButton) return;
			refreshMap();
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	public void handleGenericObjectListener(Object object, Object vars)
		{
		try
			{
			if (object != eventHandler) return;
			if (paintable != null)
				{
				int shot = paintable.findNearestPoint(eventHandler.lastX, eventHandler.lastY);
				if (mode.equalsIgnoreCase(strings[4])) Messenger.broadcastShotSelected(this, shot);
				else Messenger.broadcastReceiverSelected(this, shot);
				}
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	protected void refreshMap()
		{
		try
			{
			paintable = null;
			table = null;
			ChartPlot mapView = mapPanel.getPlot();
			mapView.removeAllPaintables();
			mapView.resetView();
			
			if (xCombo.getItemCount() < 1) return;
			String xName = xCombo.getSelectedString(), yName = yCombo.getSelectedString(), zName = zCombo.getSelectedString();
			mapPanel.setXAxisName(xName);
			mapPanel.setYAxisName(yName);
			mapPanel.setZAxisName(zName);
					
			if (this.filterCheckBox.isSelected())
				{
				String filter = filterCombo.getSelectedString();
				double min = Tools_Widget.extractDouble(minField, -9998.0, -1e50, 1e50);
				double max = Tools_Widget.extractDouble(maxField, 100000.0, min, 1e50);
				String query = String.format(strings[13], xName, yName, zName, mode + strings[19], mode, filter, min, filter, max);
				table = getDatabase().query(mode, query, Pecos.C);
				}
			else
				{
				String query = String.format(strings[6], xName, yName, zName, mode + strings[17], mode);
				table = getDatabase().query(mode, query, Pecos.C);
				}
			
			if (this.basemapCheckBox.isSelected()) mapView.getAxes().setDirection(PlotAxes.AxisDirection.Basemap);
			else mapView.getAxes().setDirection(PlotAxes.AxisDirection.Normal);
			paintable = new Paintable();
			paintable.visible = true;
			paintable.setTable(table);
			paintable.setXColumn(xName);
			paintable.setYColumn(yName);
			paintable.setZColumn(zName);
			paintable.symbolSize = 5;
			paintable.pointSymbol = Java2D_PointSymbol.FilledOval;
			mapView.addPaintable(paintable, -9999);
			mapView.fitToData();
			mapView.refresh();
			mapView.addUserEventHandler(eventHandler); eventHandler.addListener(this);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			table = null;
			}
		}
	protected void loadColumns()
		{
		try
			{
			columnNames = getDatabase().getColumnNames(mode);
			xCombo.setStringArray(columnNames);
			yCombo.setStringArray(columnNames);
			zCombo.setStringArray(columnNames);
			filterCombo.setStringArray(columnNames);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	protected DatabaseConnection getDatabase()
		{
		try
			{
			return database;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}
	private static final String[] strings;
	// Decodes the packed string table: each packed text holds length-prefixed chunks, the first chunk's length given separately
	static
	{
	String[] S = new String[22];
	int i = 0;
	String[] packed = {"", ""};
	char[] firstLength = {'\u0002', '\f'};
	int[] base = {24, 108};
	for (int p = 0; p < packed.length; p++)
		{
		String d = packed[p];
		int l = d.length();
		int n = 0;
		int len = firstLength[p];
		while (true)
			{
			char[] c = d.substring(n, n + len).toCharArray();
			for (int k = 0; k < c.length; k++)
				{
				int mask;
				switch (k % 7)
					{
					case 0: mask = 58; break;
					case 1: mask = 116; break;
					case 2: mask = 30; break;
					case 3: mask = 17; break;
					case 4: mask = 98; break;
					case 5: mask = 60; break;
					default: mask = 83; break;
					}
				c[k] = (char) (c[k] ^ (base[p] ^ mask));
				}
			S[i++] = new String(c).intern();
			n += len;
			if (n >= l) break;
			len = d.charAt(n);
			n++;
			}
		}
	strings = S; 
	}
	}
