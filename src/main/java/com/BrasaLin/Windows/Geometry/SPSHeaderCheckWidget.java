/*
 * Shows, for the shot, receiver and relation import data of the project, which columns the chosen
 * point-definition scheme requires and whether each one is defined. The left pane holds a recheck
 * button, two three-way radio panels and three grids of Entry rows, and every Entry is kept in
 * m_entryList so it can be found again by table and column name. checkShot and checkRec read the
 * radio selections, mark each row required or not, and color its status from
 * AsciiImportData.hasColumn. They run once at the end of construction and again on every radio
 * change or button press, so the grids must exist before either check runs.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryProject_SPS;
import com.BrasaLin.Windows.ASCII.AsciiImportData;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class SPSHeaderCheckWidget extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{
	protected GeometryProject_SPS m_project;
	
	
	/**
	 * Layouts are created before createLeft because the option builders add straight into
	 * m_leftWidget; the right pane stays an empty vertical layout.
	 */
	public SPSHeaderCheckWidget(GeometryProject_SPS project) 
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try {
			m_project = project;
			
			m_leftWidget = LinearLayoutWidget.vert(3, null);
			m_rightWidget = LinearLayoutWidget.vert(3, null);
			
			createLeft();
			
			setLeftComponent(m_leftWidget);
			setRightComponent(m_rightWidget);
			
			// Initial check fills the Required and Status columns, which are blank until the first
			// setRequired call.
			checkShot();
			checkRec();
			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	
	/**
	 * Returns a vertical layout holding only a stretch; the parent argument is not used by the
	 * body.
	 */
	protected JComponent createReceiverOptions(LinearLayoutWidget parent)
	{
		try {
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			
			
			main.addStretch(10);
			return main;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	
	/**
	 * Status backgrounds: green when a required column is present, red when it is missing, grey
	 * when the column is not required.
	 */
	protected Color m_colorOK = new Color(200, 255, 200);
	protected Color m_colorBad = new Color(255, 200, 200);
	protected Color m_colorIgnore = Color.LIGHT_GRAY;
	/**
	 * One grid row tying a table/column name to the import data that is asked whether that column
	 * exists.
	 */
	protected class Entry
	{
		public AsciiImportData AID;
		public JLabel Label_Required;
		public JLabel Label_Status;
		public String Table;
		public String Column;
		
		/**
		 * Adds the name, Required and Status labels to the given grid row and registers itself in
		 * the list, so creating an Entry is enough to make it findable by getEntry.
		 */
		public Entry(AsciiImportData aid, String table, String column, GridLayoutWidget grid, int row, ArrayList<Entry> list)
		{
			AID = aid;
			Table = table;
			Column = column;
			
			Label_Required = new JLabel("", JLabel.CENTER);
			Label_Status = new JLabel("", JLabel.CENTER);
			Label_Status.setOpaque(true);
			JLabel lbl = new JLabel(Column, JLabel.RIGHT);
			grid.addSimple(row, lbl, Label_Required, Label_Status);
			
			list.add(this);
		}
		
		/**
		 * Returns false only when the column is required and AID lacks it (or an exception is
		 * logged); a non-required row counts as fine and is greyed with empty status.
		 */
		public boolean setRequired(boolean required)
		{
			try {
				if(required) {
					Label_Required.setText("Yes");
					if(AID.hasColumn(Column)) {
						Label_Status.setText("Ok");
						Label_Status.setBackground(m_colorOK);
						return true;
					}
					else {
						Label_Status.setText("Undefined");
						Label_Status.setBackground(m_colorBad);
						return false;
					}
				}
				else {
					Label_Required.setText("No");
					Label_Status.setText("");
					Label_Status.setBackground(m_colorIgnore);
					return true;
				}
			}
			catch(Exception ex) {ExceptionMonitor.add(ex); return false;}
		}
	}
	protected ArrayList<Entry> m_entryList = new ArrayList<Entry>();
	/**
	 * Linear, case-insensitive search; the first match wins and null is returned when no row was
	 * created for that pair.
	 */
	protected Entry getEntry(String table, String column)
	{
		try {
			for(Entry e : m_entryList)
				if(e.Table.equalsIgnoreCase(table) && e.Column.equalsIgnoreCase(column)) return e;
			return null;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	
	protected void createShotOptions()
	{
		try {
			m_shotRadio = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Shot definition columns", "LineNumber, PointNumber, and PointIndex", 
					"LineNumber and PointNumber", "PointNumber");
			
			// Registering this widget makes every selection change rerun both checks through
			// handleGenericObjectListener.
			m_shotRadio.listener().addListener(this);
			
			m_leftWidget.addComponent(m_shotRadio, 0);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	protected RadioPanel m_shotRadio;
	
	protected void createReceiverOptions()
	{
		try {
			m_receiverRadio = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Receiver definition columns", "LineNumber, PointNumber, and PointIndex", 
					"LineNumber and PointNumber", "PointNumber");
			m_receiverRadio.listener().addListener(this);
			m_leftWidget.addComponent(m_receiverRadio, 0);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	protected RadioPanel m_receiverRadio;
	
	/**
	 * Relation rows all go in one grid, numbered on after the header row, so their order here is
	 * their display order.
	 */
	protected void createRelationOptions()
	{
		try {
			AsciiImportData aidrel = m_project.asciiImportData(GeometryProject_SPS.Relation);
			AsciiImportData aidsht = m_project.asciiImportData(GeometryProject_SPS.Shot);
			AsciiImportData aidrec = m_project.asciiImportData(GeometryProject_SPS.Receiver);
			
			GridLayoutWidget grid = m_leftWidget.createGridLayoutWidget(0, "Shot definition requirements", 0);
			int row = 0;
			// Header row takes row 0, which is why the Entry rows start at 1.
			grid.addSimple(row++, new JLabel(" "), new JLabel("Required ? ", JLabel.CENTER), new JLabel("Status:", JLabel.CENTER));
			Entry e = new Entry(aidsht, "Shot", "LineNumber", grid, row++, m_entryList);
			e = new Entry(aidsht, "Shot", "PointNumber", grid, row++, m_entryList);
			e= new Entry(aidsht, "Shot", "PointIndex", grid, row++, m_entryList);
			
			grid = m_leftWidget.createGridLayoutWidget(0, "Receiver definition requirements", 0);
			row = 0;
			grid.addSimple(row++, new JLabel(" "), new JLabel("Required ? ", JLabel.CENTER), new JLabel("Status:", JLabel.CENTER));
			e = new Entry(aidrec, "Receiver", "LineNumber", grid, row++, m_entryList);
			e = new Entry(aidrec, "Receiver", "PointNumber", grid, row++, m_entryList);
			e = new Entry(aidrec, "Receiver", "PointIndex", grid, row++, m_entryList);
			
			grid = m_leftWidget.createGridLayoutWidget(0, "Relation definition requirements", 0);
			row = 0;
			grid.addSimple(row++, new JLabel(" "), new JLabel("Required ? ", JLabel.CENTER), new JLabel("Status:", JLabel.CENTER));
			e = new Entry(aidrel, "Relation", "FFID", grid, row++, m_entryList);
			e = new Entry(aidrel, "Relation", "ShotLineNumber", grid, row++, m_entryList);
			e = new Entry(aidrel, "Relation", "ShotPointNumber", grid, row++, m_entryList);
			e = new Entry(aidrel, "Relation", "ShotPointIndex", grid, row++, m_entryList);
			
			e = new Entry(aidrel, "Relation", "ReceiverLineNumber", grid, row++, m_entryList);
			e = new Entry(aidrel, "Relation", "FromReceiverPointNumber", grid, row++, m_entryList);
			e = new Entry(aidrel, "Relation", "ToReceiverPointNumber", grid, row++, m_entryList);
			e = new Entry(aidrel, "Relation", "ReceiverPointIndex", grid, row++, m_entryList);
			
			e = new Entry(aidrel, "Relation", "FromChannel", grid, row++, m_entryList);
			e = new Entry(aidrel, "Relation", "ToChannel", grid, row++, m_entryList);
			e = new Entry(aidrel, "Relation", "ChannelIncrement", grid, row++, m_entryList);
			

		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Same scheme as checkShot but for receiver rows; point numbers, the receiver point range ends
	 * and the three channel columns are always required. Returns true only when no required column
	 * is missing; the callers shown ignore the result.
	 */
	protected boolean checkRec()
	{
		try {
			int numBad = 0;
			// Selection 0 requires line and index, 1 requires line only, 2 requires neither; e.g.
			// selecting 2 greys Receiver LineNumber/PointIndex and Relation
			// ReceiverLineNumber/ReceiverPointIndex.
			boolean reqIndex = m_receiverRadio.getSelectedIndex() == 0;
			boolean reqLine = (m_receiverRadio.getSelectedIndex() == 0) || (m_receiverRadio.getSelectedIndex() == 1);
			
			if(!getEntry("Receiver", "PointNumber").setRequired(true)) numBad++;
			if(!getEntry("Receiver", "LineNumber").setRequired(reqLine)) numBad++;
			if(!getEntry("Receiver", "PointIndex").setRequired(reqIndex)) numBad++;
			
			if(!getEntry("Relation", "ReceiverLineNumber").setRequired(reqLine)) numBad++;
			if(!getEntry("Relation", "ReceiverPointIndex").setRequired(reqIndex)) numBad++;

			if(!getEntry("Relation", "FromReceiverPointNumber").setRequired(true)) numBad++;
			if(!getEntry("Relation", "ToReceiverPointNumber").setRequired(true)) numBad++;
			
			if(!getEntry("Relation", "FromChannel").setRequired(true)) numBad++;
			if(!getEntry("Relation", "ToChannel").setRequired(true)) numBad++;
			if(!getEntry("Relation", "ChannelIncrement").setRequired(true)) numBad++;
			
			return numBad == 0;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return false;}
	}
	
	/**
	 * Counts required-but-missing columns across Shot and the shot-related Relation rows;
	 * PointNumber and FFID are required under every selection.
	 */
	protected boolean checkShot()
	{
		try {
			int numBad = 0;
			// Example: selection 1 gives reqLine true and reqIndex false, so LineNumber rows show
			// Yes with Ok/Undefined while PointIndex rows show No.
			boolean reqIndex = m_shotRadio.getSelectedIndex() == 0;
			boolean reqLine = (m_shotRadio.getSelectedIndex() == 0) || (m_shotRadio.getSelectedIndex() == 1);
			
			if(!getEntry("Shot", "PointNumber").setRequired(true)) numBad++;
			if(!getEntry("Shot", "LineNumber").setRequired(reqLine)) numBad++;
			if(!getEntry("Shot", "PointIndex").setRequired(reqIndex)) numBad++;
			
			if(!getEntry("Relation", "ShotPointNumber").setRequired(true)) numBad++;
			if(!getEntry("Relation", "FFID").setRequired(true)) numBad++;

			if(!getEntry("Relation", "ShotLineNumber").setRequired(reqLine)) numBad++;
			if(!getEntry("Relation", "ShotPointIndex").setRequired(reqIndex)) numBad++;
			
			return numBad == 0;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return false;}
	}
	
	
	protected JButton m_btnRecheck;
	protected LinearLayoutWidget m_leftWidget;
	/**
	 * The button is added first and the radio panels before the grids, which must all exist before
	 * the constructor calls the checks.
	 */
	protected void createLeft()
	{
		try {
			// The button's action event lands in actionPerformed, which reruns both checks.
			m_btnRecheck = m_leftWidget.createButton("Recheck entries", this, 0);
			createShotOptions();
			createReceiverOptions();
			createRelationOptions();
			m_leftWidget.addStretch(11);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	protected LinearLayoutWidget m_rightWidget;
	/**
	 * Builds an empty vertical split pane; the constructor fills the right side with m_rightWidget
	 * instead.
	 */
	protected JComponent createRight()
	{
		try {
			JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			
			return splitter;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
		
	/**
	 * Fired by either radio panel; reruns both checks so Relation rows that depend on the other
	 * panel stay consistent.
	 */
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try {
			checkShot();
			checkRec();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	/**
	 * Handles the Recheck button, useful after the import column definitions change elsewhere.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try {
			checkShot();
			checkRec();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
}
