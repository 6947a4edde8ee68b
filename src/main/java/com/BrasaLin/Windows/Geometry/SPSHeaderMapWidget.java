/*
 * Edits, for the shot and receiver import columns, how each is written to a header: byte offset,
 * export type, whether to export, and whether the elevation and coordinate scalars apply, plus two
 * project-wide scalar choices kept in the parameter tree. refresh copies each table's columns into
 * a fixed pool of 40 row widgets per table, hiding the rest. Any edit (Enter in an offset, a
 * checkbox click, a combo change) reaches saveAll, which stores the scalar indices, writes every
 * visible row back into its Column and saves definitions and parameters. m_ignoreSave blocks
 * saving while refresh sets widgets, and m_ignoreCombo blocks scalar-combo events while the
 * constructor sets initial selections.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryProject_SPS;
import com.BrasaLin.Windows.ASCII.AsciiImportData;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SPSHeaderMapWidget extends LinearLayoutWidget implements ItemListener, ActionListener
{
	protected GeometryProject_SPS m_project;
	protected Color m_colorOn = new Color(200,255,200);
	protected Color m_colorOff = new Color(255,255,200);
	
	/**
	 * One grid row; ColumnData is the Column it edits and is null while the row is hidden.
	 */
	protected class WidgetEntry
	{
		public JLabel ColumnLabel;
		public JTextField OffsetText;
		public JComboBox TypeCombo;
		public JCheckBox ExportCheck;
		public JCheckBox ApplyElevCheck;
		public JCheckBox ApplyCoordCheck;
		public AsciiImportData.Column ColumnData;
		
		public WidgetEntry()
		{
			ColumnLabel = new JLabel("", JLabel.LEFT);
			OffsetText = new JTextField();
			TypeCombo = new JComboBox();
			ExportCheck = new JCheckBox(" ");
			ApplyElevCheck = new JCheckBox(" ");
			ApplyCoordCheck = new JCheckBox(" ");
			ColumnData = null;
			
			try {
				ColumnLabel.setOpaque(true);
				ExportCheck.setOpaque(true);
				
				// Item order fixes the index mapping used by extract and setColumnData: 0 Int, 1
				// Short, 2 FloatIBM.
				TypeCombo.addItem("4 byte int");
				TypeCombo.addItem("2 byte int");
				TypeCombo.addItem("IBM float");
				
				// Rows start hidden until refresh assigns a column.
				setVisible(false);
				
			}
			catch(Exception error) {ExceptionMonitor.add(error);}
		}
		
		
		/**
		 * Copies widget state into ColumnData; hidden rows have null data and are skipped, so
		 * saveAll can call this on all 40 rows.
		 */
		public void extract()
		{
			try {
				if(ColumnData == null) return;
				
				ColumnData.Offset = Tools_Widget.extractInteger(OffsetText, 1, 1, 239);
				ColumnData.WriteToHeader = ExportCheck.isSelected();
				ColumnData.ApplyElevScalar = ApplyElevCheck.isSelected();
				ColumnData.ApplyCoordScalar = ApplyCoordCheck.isSelected();
				
				// Int is preset so any other selection, such as -1 when nothing is chosen, still
				// exports as a 4 byte int.
				ColumnData.ExportType = DataType.Int;
				if(TypeCombo.getSelectedIndex() == 0) ColumnData.ExportType = DataType.Int;
				if(TypeCombo.getSelectedIndex() == 1) ColumnData.ExportType = DataType.Short;
				if(TypeCombo.getSelectedIndex() == 2) ColumnData.ExportType = DataType.FloatIBM;
				
				// Recolors the Export box on every save so the grid shows which columns are
				// exported.
				if(ExportCheck.isSelected()) ExportCheck.setBackground(m_colorOn); else ExportCheck.setBackground(m_colorOff);
			}
			catch(Exception error) {ExceptionMonitor.add(error);}
		}
		
		/**
		 * Widget setters here do not cause a save: programmatic setSelected and setText fire no
		 * action events, and the combo's item event reaches saveAll while refresh holds
		 * m_ignoreSave.
		 */
		public void setColumnData(String table, AsciiImportData.Column colData)
		{
			try {
				ColumnData = colData;
				// A null column only blanks the label; hiding is left to the caller, as refresh
				// does right after.
				if(ColumnData == null) {ColumnLabel.setText(""); return;}
				setVisible(true);
				
				ColumnLabel.setText(ColumnData.Name);
				OffsetText.setText(Integer.toString(ColumnData.Offset));
				ExportCheck.setSelected(ColumnData.WriteToHeader);
				ApplyElevCheck.setSelected(ColumnData.ApplyElevScalar);
				ApplyCoordCheck.setSelected(ColumnData.ApplyCoordScalar);
				
				// Index 0 is preset so an export type outside the three listed shows as 4 byte
				// int.
				TypeCombo.setSelectedIndex(0);
				if(ColumnData.ExportType == DataType.Int) TypeCombo.setSelectedIndex(0);
				if(ColumnData.ExportType == DataType.Short) TypeCombo.setSelectedIndex(1);
				if(ColumnData.ExportType == DataType.FloatIBM) TypeCombo.setSelectedIndex(2);
			}
			catch(Exception error) {ExceptionMonitor.add(error);}
		}
		
		public void setVisible(boolean v)
		{
			try {
				ColumnLabel.setVisible(v);
				OffsetText.setVisible(v);
				TypeCombo.setVisible(v);
				ApplyElevCheck.setVisible(v);
				ApplyCoordCheck.setVisible(v);
				ExportCheck.setVisible(v);
				
				// Hiding drops the column link so a hidden row is never extracted.
				if(!v) ColumnData = null;
			}
			catch(Exception error) {ExceptionMonitor.add(error);}
		}
	}
	/**
	 * Each list gets exactly 40 rows from createGrid; index n shows the table's column n.
	 */
	protected ArrayList<WidgetEntry> m_shotWidgets = new ArrayList<WidgetEntry>();
	protected ArrayList<WidgetEntry> m_receiverWidgets = new ArrayList<WidgetEntry>();
	protected JComboBox m_cmbElevScalar = new JComboBox();
	protected JComboBox m_cmbCoordScalar = new JComboBox();
	protected JButton m_btnRefreshAll;
	protected JButton m_btnSaveAll;
	protected JButton m_btnDefSht;
	protected JButton m_btnDefRec;
	
	public SPSHeaderMapWidget(GeometryProject_SPS project)
	{
		super(LinearLayoutWidget.Direction.Vertical, 0, null);
		try {
			m_project = project;
			
			// create top layout
			LinearLayoutWidget top = createHorizontal(2, null, 0);
			LinearLayoutWidget sub = top.createVertical(5, null, 0);
			m_btnRefreshAll = sub.createButton("Refresh all", this, 0);
			m_btnSaveAll = sub.createButton("Save all", this, 0);
			top.createGapLabel(20);
			sub = top.createVertical(5, null, 0);
			m_btnDefSht = sub.createButton("Generate default shot map", this, 0);
			m_btnDefRec = sub.createButton("Generate default receiver map", this, 0);
			top.createGapLabel(20);
			{
				m_cmbCoordScalar.addItem("None");
				m_cmbCoordScalar.addItem("Multiply by 10");
				m_cmbCoordScalar.addItem("Multiply by 100");
				m_cmbCoordScalar.addItem("Multiply by 1000");
				m_cmbElevScalar.addItem("None");
				m_cmbElevScalar.addItem("Multiply by 10");
				m_cmbElevScalar.addItem("Multiply by 100");
				m_cmbElevScalar.addItem("Multiply by 1000");
				GridLayoutWidget grid = top.createGridLayoutWidget(2, 2);
				grid.addSimple(0, new JLabel("Elevation scalar "), m_cmbElevScalar);
				grid.addSimple(1, new JLabel("Coordinate scalar "), m_cmbCoordScalar);
				
				m_cmbElevScalar.addItemListener(this);
				m_cmbCoordScalar.addItemListener(this);
				
				// Set before the initial setSelectedIndex calls so their item events skip saveAll
				// while the grids are not yet built; cleared after the catch so it is reset even
				// on failure.
				m_ignoreCombo = true;
				// Stored value, read with fallback argument 1, is clamped to 0..3 to match the
				// four items; e.g. a stored 7 selects "Multiply by 1000".
				int coord = m_project.parameterTree().int_get("CoordScalar", 1);
				coord = Math.max(coord, 0);
				coord = Math.min(coord, 3);
				m_cmbCoordScalar.setSelectedIndex(coord);
				
				int elev = m_project.parameterTree().int_get("ElevScalar", 1);
				elev = Math.max(elev, 0);
				elev = Math.min(elev, 3);
				m_cmbElevScalar.setSelectedIndex(elev);
			}
			top.addStretch(10);
			
			
			// create the bottom layout
			LinearLayoutWidget bottom = createHorizontal(0, null, 10);
			LinearLayoutWidget left = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget right = LinearLayoutWidget.vert(0, null);
			
			// create the grids
			GridLayoutWidget sg = left.createGridLayoutWidget(0, "Shot export options", 0);
			GridLayoutWidget rg = right.createGridLayoutWidget(0, "Receiver export options", 0);
			
			// add the stretches
			left.addStretch(10);
			right.addStretch(10);
			
			bottom.addComponent(left, 10);
			bottom.addComponent(right, 10);
			
			// now fill the grids
			createGrid(sg, m_shotWidgets);
			createGrid(rg, m_receiverWidgets);
			
			// load the import options
			refresh();
			// Saving right after loading writes back the clamped scalar indices and the row data
			// as shown.
			saveAll();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}

		m_ignoreCombo = false;
	}
	
	
	protected boolean m_ignoreCombo = false;
	/**
	 * Receives events from both scalar combos and every row's TypeCombo; a Swing combo change
	 * fires a deselect and a select event, so saveAll runs twice per change.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		try {
			if(m_ignoreCombo) return;
			saveAll();
			
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	
	/**
	 * Order matters: scalar indices go into the parameter tree and rows into their Columns before
	 * the project saves column definitions and parameters.
	 */
	protected void saveAll()
	{
		try {
			if(m_ignoreSave) return;
			m_project.parameterTree().int_put("ElevScalar", m_cmbElevScalar.getSelectedIndex());
			m_project.parameterTree().int_put("CoordScalar", m_cmbCoordScalar.getSelectedIndex());
						
			for(WidgetEntry we : m_shotWidgets) we.extract();
			for(WidgetEntry we : m_receiverWidgets) we.extract();
			
			m_project.saveColumnDefinitions();
			m_project.saveParameters();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	public void actionPerformed(ActionEvent e)
	{
		try {
			// Saves first so edits not yet committed are stored before a default map or refresh
			// replaces what the rows show; plain row events fall through all branches after this
			// save.
			saveAll();
			
			if(e.getSource() == m_btnDefRec) {
				// Regenerates the receiver column map, shows it, then saves it; the shot button
				// below does the same for shots.
				m_project.asciiImportData("Receiver").defRecMap();
				refresh();
				saveAll();
				return;
			}
			if(e.getSource() == m_btnDefSht) {
				m_project.asciiImportData("Shot").defShotMap();
				refresh();
				saveAll();
				return;
			}
			
			// Nothing beyond the save above is needed for this button.
			if(e.getSource() == m_btnSaveAll) {
				return;
			}
			
			if(e.getSource() == m_btnRefreshAll) {
				refresh();
				return;
			}
			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	// suppresses saving while the widgets are being refilled
	protected boolean m_ignoreSave = false;
	/**
	 * Holds m_ignoreSave during the refill so combo events raised by setColumnData do not save
	 * half-filled rows; it is cleared again after the catch so an exception cannot leave saving
	 * off.
	 */
	protected void refresh()
	{
		try {
			m_ignoreSave = true;
			
			refresh(m_shotWidgets, m_project.asciiImportData("Shot"), "Shot");
			refresh(m_receiverWidgets, m_project.asciiImportData("Receiver"), "Receiver");
			
			m_ignoreSave = false;
			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
		m_ignoreSave = false;
	}
	
	/**
	 * Row n takes column n; e.g. with 12 columns rows 0-11 are filled and shown and rows 12-39 are
	 * cleared and hidden.
	 */
	protected void refresh(ArrayList<WidgetEntry> array, AsciiImportData aid, String table)
	{
		try {
			ArrayList<AsciiImportData.Column> columns = aid.columns();
			
			for(int n = 0; n < columns.size(); n++) {
				AsciiImportData.Column column = columns.get(n);
				array.get(n).setColumnData(table, column);
			}
			
			for(int n = columns.size(); n < array.size(); n++) {
				array.get(n).setColumnData(table, null);
				array.get(n).setVisible(false);
			}
				
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * Row 0 is the header, followed by 40 editable rows whose order matches the Column indices
	 * used by refresh.
	 */
	protected void createGrid(GridLayoutWidget g, ArrayList<WidgetEntry> array)
	{
		try {
			int row = 0;
			g.addComponent(new JLabel(" "), row, 0, 0.0, 1.0);
			g.addComponent(new JLabel("Export?"), row, 1, 0.0, 1.0);
			g.addComponent(new JLabel("Header type"), row, 2, 0.0, 1.0);
			g.addComponent(new JLabel("Byte offset"), row, 3, 0.0, 2.0);
			g.addComponent(new JLabel("Elevation scalar"), row, 4, 0.0, 1.0);
			g.addComponent(new JLabel("Coord scalar"), row, 5, 0.0, 1.0);
			
			row++;
			for(int n = 0; n < 40; n++) {
				WidgetEntry w = new WidgetEntry();
				array.add(w);
				g.addComponent(w.ColumnLabel, row, 0, 0.0, 1.0);
				g.addComponent(w.ExportCheck, row, 1, 0.0, 1.0);
				g.addComponent(w.TypeCombo, row, 2, 0.0, 1.0);
				g.addComponent(w.OffsetText, row, 3, 0.0, 2.0);
				g.addComponent(w.ApplyElevCheck, row, 4, 0.0, 1.0);
				g.addComponent(w.ApplyCoordCheck, row, 5, 0.0, 1.0);
				
				// Text fields report on Enter and checkboxes on click through actionPerformed,
				// which saves; the type combo reports through itemStateChanged.
				w.OffsetText.addActionListener(this);
				w.ExportCheck.addActionListener(this);
				w.ApplyElevCheck.addActionListener(this);
				w.ApplyCoordCheck.addActionListener(this);
				w.TypeCombo.addItemListener(this);
				
				row++;
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
}
