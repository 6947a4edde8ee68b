/*
 * Shows one database table as a point plot inside a split pane, with column pickers and an
 * optional range filter on the left and the plot on the right. The constructor builds the left
 * panel and fills every combo with the table's column names. "Reload list of columns" repeats that
 * lookup. "Reload plot" queries the chosen X, Y and color columns plus the table's ID column into
 * m_table and replaces the plot contents with a new m_paintable. Once a plot exists, a button
 * press in it is resolved to the nearest plotted row's ID and broadcast as a shot selection or a
 * receiver selection.
 */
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
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Shared.CardWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class SimpleTablePlotterWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener
{
	public String m_tableName;
	
	/**
	 * Set in the constructor to true when the table name equals "Shot" or "Receiver", ignoring
	 * case.
	 */
	protected boolean              m_shotOrRecTable = false;
	protected DatabaseEnum         m_whichDatabase;
	protected IDatabaseConnection  m_db;
	/**
	 * Holds the last column list fetched, shared by the X, Y, color and filter combos.
	 */
	protected ArrayList<String>    m_columnNameList = null;
	protected Table_Abstract       m_table = null;
	protected Java2D_Paintable_Table m_paintable;
	
	protected Java2D_SimpleComposite               m_plotWidget = new Java2D_SimpleComposite(false);
	/**
	 * Supplies the pixel position of a press in the plot through its PixelX and PixelY fields,
	 * which handleGenericObjectListener reads.
	 */
	protected Java2D_UserEventConsumer_ButtonPressed m_clicker = new Java2D_UserEventConsumer_ButtonPressed (1);
	
	protected CardWidget            m_cardWidget = new CardWidget();
	protected ComboStringListWrapper m_xCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_yCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_cCombo = new ComboStringListWrapper();
	protected JButton m_reloadAxesButton = new JButton("Reload list of columns");
	protected JButton m_reloadPlotButton = new JButton("Reload plot");
	protected JCheckBox m_forceBasemapScaling = new JCheckBox("Force basemap axis scaling");
	
	protected JCheckBox          m_filterCheck = new JCheckBox("Limit selected data based on column");
	protected ComboStringListWrapper m_filterCombo = new ComboStringListWrapper();
	/**
	 * The bounds text is read as a double in reloadPlot, and the parsed minimum is also passed
	 * when reading the maximum.
	 */
	protected JTextField         m_filterMinText = new JTextField("-200");
	protected JTextField         m_filterMaxText = new JTextField("100000");
	
	public SimpleTablePlotterWidget(IDatabaseConnection db, String tableName, DatabaseEnum whichDatabase)
	{
		// A horizontal split puts the card panel on the left and the plot on the right.
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
		{
			m_db            = db;
			m_whichDatabase = whichDatabase;
			m_tableName     = tableName;
			// The match is whole-name only, so "shot" matches but "ShotLines" does not.
			m_shotOrRecTable = tableName.equalsIgnoreCase("Shot") || tableName.equalsIgnoreCase("Receiver");
			
			setRightComponent (m_plotWidget);  
			setLeftComponent  (m_cardWidget);  			
			
			m_cardWidget.addCardPanel ("Select axis", buildAxisWidget());
			
			// This needs m_db assigned first, because database() returns that field.
			reloadListOfColumns();
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	protected JComponent buildFilterWidget()
	{
		try
		{
			LinearLayoutWidget main = new LinearLayoutWidget (LinearLayoutWidget.Direction.Vertical, 0, "Data selection limitations");
			main.addComponent(m_filterCheck, 0);
			m_filterCheck.setSelected (false);
			
			LinearLayoutWidget temp = main.createLinearLayoutWidget (LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			temp.createLabel("The value of ", 2, 0);
			temp.addComponent(m_filterCombo, 10);
			main.createLabel("Must be in the range:", 2, 0);
			temp = main.createLinearLayoutWidget (LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			temp.addComponent(m_filterMinText, 10);
			temp.createLabel(" to ", 2, 0);
			temp.addComponent(m_filterMaxText, 10);
			
			Tools_FontChanger.changeSizeOfFont(main, -2, null, true);

			return main;
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	protected JComponent buildAxisWidget()
	{
		try
		{
			// The combos report to this object, but handleGenericObjectListener ignores every
			// sender except m_clicker, so changing a selection does not redraw the plot.
			m_xCombo.listener().addListener(this);
			m_yCombo.listener().addListener(this);
			m_cCombo.listener().addListener(this);
			
			LinearLayoutWidget main = new LinearLayoutWidget (LinearLayoutWidget.Direction.Vertical, 3, null);
			
			main.addComponent(m_reloadAxesButton, 0);
			m_reloadAxesButton.addActionListener(this);
			
			GridLayoutWidget grid = main.createGridLayoutWidget(0, "Axis columns", 0);
			int row = 0;
			grid.addComponent(new JLabel("X:"), row, 0, 1.0, 0.0);
			grid.addComponent(m_xCombo, row, 1, 1.0, 10.0);
			row++;
			grid.addComponent(new JLabel("Y:"), row, 0, 1.0, 0.0);
			grid.addComponent(m_yCombo, row, 1, 1.0, 10.0);
			row++;
			grid.addComponent(new JLabel("Color:"), row, 0, 1.0, 0.0);
			grid.addComponent(m_cCombo, row, 1, 1.0, 10.0);
			
			Tools_FontChanger.changeSizeOfFont(grid, -2, null, true);

			// The filter controls are nested inside the axis card, and that is the only card
			// added.
			main.addComponent(buildFilterWidget(), 0);
			
			main.addComponent(m_forceBasemapScaling, 0);
			
			main.addComponent(m_reloadPlotButton, 0);
			m_reloadPlotButton.addActionListener(this);
			main.addStretch(10);
			
			return main;
		}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}

	@Override public void actionPerformed(ActionEvent e)
	{
		try 
		{
			if (e.getSource() == m_reloadAxesButton) 
			{
				reloadListOfColumns();
				return;
			}
			// Events from any source other than the two buttons fall through here without effect.
			if (e.getSource() != m_reloadPlotButton) return;
			reloadPlot();
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	public void handleGenericObjectListener(Object sender, Object data)
	{
		try 
		{
			// Only presses from m_clicker count, and it is registered only after a plot has been
			// built.
			if (sender != m_clicker) return;
			if (m_paintable != null)
			{ 
				// The nearest point to the pressed pixel gives the ID of that row, taken from the
				// ID column the query always appends.
				int id = m_paintable.getNearestID(m_clicker.PixelX, m_clicker.PixelY);
				// Any table name other than "Shot", including unrelated tables, is broadcast as a
				// receiver selection.
				if (m_tableName.equalsIgnoreCase("Shot"))
					Messenger.broadcastShotSelected(this, id);
				else
					Messenger.broadcastReceiverSelected(this, id);
			}
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	protected void reloadPlot()
	{
		try 
		{
			// Clearing state and the widget's lists first means an early return or an exception
			// leaves an empty plot, not a stale one.
			m_paintable = null;
			m_table = null;
			Java2D_Widget w = m_plotWidget.mainWidget();
			w.clearPaintableList();
			w.clearEventConsumerList();

			// With no columns loaded there is nothing to query, so the cleared plot stays empty.
			if (m_xCombo.getItemCount () < 1) return;
			
			String axisX = m_xCombo.getSelectedString();
			String axisY = m_yCombo.getSelectedString();
			String axisC = m_cCombo.getSelectedString();		
			
			m_plotWidget.setHorizontalTitle(axisX);
			m_plotWidget.setVerticalTitle(axisY);
			m_plotWidget.setColorTitle(axisC);			

			 
			if (m_filterCheck.isSelected() == true)
			{
				String axisFilter = m_filterCombo.getSelectedString();
				double min = Tools_Widget.extractDouble (m_filterMinText , -9998.0, -1e+50, +1e+50);
				double max = Tools_Widget.extractDouble (m_filterMaxText, 100000.0, min, +1e+50);
				// Locale.ROOT keeps the dot as the decimal separator. For example, table Shot with
				// X Easting, Y Northing, color Elev, filter Elev, min -200 and max 100000 gives
				// "SELECT Easting, Northing, Elev, ShotID FROM Shot WHERE Elev > -200.000000 AND
				// Elev < 100000.000000". The comparisons are strict, so rows exactly at a bound
				// are left out.
				String query = String.format(Locale.ROOT, "SELECT %s, %s, %s, %s FROM %s WHERE %s > %f AND %s < %f", 
						axisX, axisY, axisC, m_tableName + "ID", 
						m_tableName,
						axisFilter, min,
						axisFilter, max);
				m_table = database().extractTableDataUsingQuery (m_tableName, query, Pecos.MaxQueryRowCount);
			}
			else
			{
				String query = String.format("SELECT %s, %s, %s, %s FROM %s", axisX, axisY, axisC, m_tableName + "ID", m_tableName);
				m_table = database().extractTableDataUsingQuery (m_tableName, query, Pecos.MaxQueryRowCount);
			}
			
			// The transform technique is chosen before the paintable is added and before mooz()
			// runs on the new data.
			if (m_forceBasemapScaling.isSelected() ==  true)
				w.transform().setTechnique (Java2D_Transform.Technique.Basemap);
			else
				w.transform().setTechnique (Java2D_Transform.Technique.Normal);
			
			// The paintable reads its columns from m_table by the same names used in the query.
			m_paintable = new Java2D_Paintable_Table ();
			m_paintable.AttemptToPlotText = true;
			m_paintable.setTable(m_table);
			m_paintable.setAxisX(axisX);
			m_paintable.setAxisY(axisY);
			m_paintable.setAxisC(axisC);
			m_paintable.Size_Pixel = 5;
			m_paintable.Symbol = Java2D_PointSymbol.FilledOval;
			w.addPaintable(m_paintable, -9999);
			w.addZoomer();
			w.mooz();

			
			// The clicker is re-added here because clearEventConsumerList removed it at the start
			// of this method.
			w.addEventConsumer(m_clicker);
			  m_clicker.addListener(this);
		}
		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
			// After a failure m_table is null, so the plot has no data behind it.
			m_table = null;
		}
	}
	

	protected void reloadListOfColumns()
	{
		try 
		{
			// All four combos get the same list, so any column can serve as axis, color or filter.
			m_columnNameList = database().listOfColumnNames(m_tableName);
			m_xCombo      .setStringArray(m_columnNameList);
			m_yCombo      .setStringArray(m_columnNameList);
			m_cCombo      .setStringArray(m_columnNameList);
			m_filterCombo .setStringArray(m_columnNameList);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	

	protected IDatabaseConnection database()
	{
		// Any failure is reported to ExceptionMonitor and null is returned.
		try {return m_db;}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}

	
}
