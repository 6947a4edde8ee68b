/*
 * Swing panel that lets the user pick a table from the shared database connection and the columns
 * that give each point's x, y and label, then loads that table into a point paintable. The
 * constructor builds the widgets, registers the panel as listener on its check boxes, combos and
 * refresh button, and calls refreshTables, which fills the table combo and then the column combos.
 * A table change reloads the columns, while label, line and enabled changes are broadcast to
 * subscribers of getBroadcaster. buildPaintable reads the current selections when asked, and every
 * failure is logged to ExceptionMonitor with a fallback value returned.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.TablePointPaintable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * A panel for choosing a database table and its columns to be drawn as points.
 */
public class DatabasePointPanel extends LinearLayoutWidget implements
        ActionListener, GenericObjectListener.Listener {

	/**
	 * Subscribers are notified through broadcast with this panel as the object and a null subject,
	 * so they must read the panel's state themselves.
	 */
	protected GenericObjectListener listener = new GenericObjectListener();

	public GenericObjectListener getBroadcaster() {
		return listener;
	}

	protected JCheckBox enabledCheckBox, lineCheckBox, optionCheckBox;
	protected ComboStringListWrapper tableCombo;
	protected JButton refreshButton;

	protected ComboStringListWrapper xColumnCombo, yColumnCombo, labelCombo;
	/**
	 * Created once and reconfigured by every buildPaintable call, so all callers receive the same
	 * instance.
	 */
	protected TablePointPaintable paintable;

	/**
	 * Creates a new instance of DatabasePointPanel
	 */
	public DatabasePointPanel() {
		super(LinearLayoutWidget.Direction.Vertical, 0, null);

		enabledCheckBox = new JCheckBox(STRINGS[5]);
		lineCheckBox = new JCheckBox(STRINGS[2]);
		optionCheckBox = new JCheckBox(STRINGS[7]);

		tableCombo = new ComboStringListWrapper();

		xColumnCombo = new ComboStringListWrapper();
		yColumnCombo = new ComboStringListWrapper();
		labelCombo = new ComboStringListWrapper();

		paintable = new TablePointPaintable();

		try {
			addComponent(enabledCheckBox, 0);
			addComponent(lineCheckBox, 0);
			// Both check boxes are handled in actionPerformed, where either one triggers a
			// broadcast.
			lineCheckBox.addActionListener(this);
			enabledCheckBox.addActionListener(this);

			LinearLayoutWidget vPanel;

			vPanel = createVertical(0, STRINGS[8], 0);
			vPanel.addComponent(tableCombo, 0);
			// The refresh button routes its clicks to actionPerformed, which reloads tables and
			// then columns.
			refreshButton = vPanel.createButton(STRINGS[1], this, 0);

			GridLayoutWidget glw0;
			glw0 = createGridLayoutWidget(0, STRINGS[4], 0);
			glw0.addSimple(0, new JLabel(""), xColumnCombo);
			glw0.addSimple(1, new JLabel(""), yColumnCombo);
			glw0.addSimple(2, new JLabel(STRINGS[3]), labelCombo);

			// All four combos report to handleGenericObjectListener, but only table and label
			// changes act there; x and y changes are read only at build time.
			xColumnCombo.listener().addListener(this);
			yColumnCombo.listener().addListener(this);
			labelCombo.listener().addListener(this);
			tableCombo.listener().addListener(this);

			// Runs once at construction; if it throws, the failure is logged and the panel stays
			// with whatever was added so far.
			refreshTables();
		} //try
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} //catch
	} //DatabasePointPanel


	/**
	 * Fills the paintable from the selected table and columns, or returns
	 * null when the panel is not enabled.
	 */
	public TablePointPaintable buildPaintable() {
		try {
			// Null means the panel is disabled, and it is also returned when any step below fails.
			if (isEnabledCheckBoxSelected() == false)
				return null;

			String tableName = tableCombo.getSelectedString();
			String xColumn = xColumnCombo.getSelectedString();
			String yColumn = yColumnCombo.getSelectedString();
			String labelColumn = labelCombo.getSelectedString();

			// The selected table name is formatted into a query template from the text table
			// before the table is fetched through the shared connection.
			String query = String.format(STRINGS[6], tableName);
			DatabaseConnection dataSource = RefractionContext.getInstance().getDatabaseConnection();
			Table_Abstract s = dataSource.getTable(tableName, query, Pecos.C);

			paintable.setTable(s);
			paintable.setXColumn(xColumn);
			paintable.setYColumn(yColumn);
			paintable.setLabelColumn(labelColumn);
			// Only the line flag comes from the user; size 3 and the filled oval symbol are fixed
			// on every build.
			paintable.drawLine = isLineCheckBoxSelected();
			paintable.pointSize = 3;
			paintable.pointSymbol = Java2D_PointSymbol.FilledOval;

			return paintable;
		} //try
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		} //catch
	} //buildPaintable


	public boolean isLineCheckBoxSelected() {
		try {
			return lineCheckBox.isSelected();
		} //try
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		} //catch
	} //isLineCheckBoxSelected


	public boolean isEnabledCheckBoxSelected() {
		try {
			if (enabledCheckBox.isSelected() == true)
				return true;
			else
				return false;
		} //try
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		} //catch
	} //isEnabledCheckBoxSelected


	public String getLabelColumn() {
		try {
			return labelCombo.getSelectedString();
		} //try
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			// On failure the first entry of the text table is returned instead of a column name.
			return STRINGS[0];
		} //catch
	} //getLabelColumn


	protected void refreshTables() {
		try {
			DatabaseConnection dataSource = RefractionContext.getInstance().getDatabaseConnection();
			ArrayList<String> tables = dataSource.getTableNames();

			// The enabled box is usable only when at least one table exists, and it is cleared
			// when none exist, so buildPaintable then returns null.
			enabledCheckBox.setEnabled(tables.size() >= 1);
			if (tables.size() < 1)
				enabledCheckBox.setSelected(false);

			tableCombo.setStringArray(tables);

			refreshColumns();
		} //try
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} //catch
	} //refreshTables


	protected void refreshColumns() {
		try {
			DatabaseConnection dataSource = RefractionContext.getInstance().getDatabaseConnection();
			// Table names are fetched again because this method is also called alone from the
			// table combo handler.
			ArrayList<String> tables = dataSource.getTableNames();

			// With no tables, all three column combos are emptied, and the method returns before
			// the table selection is read.
			if (tables.size() < 1) {
				xColumnCombo.setStringArray(
					new ArrayList<String>());
				yColumnCombo.setStringArray(
					new ArrayList<String>());
				labelCombo.setStringArray(
					new ArrayList<String>());
				return;
			}

			String selectedTable = tableCombo.getSelectedString();

			// One column list is shared by the x, y and label combos.
			ArrayList<String> columnNames = dataSource.getColumnNames(selectedTable);
			xColumnCombo.setStringArray(columnNames);
			yColumnCombo.setStringArray(columnNames);
			labelCombo.setStringArray(columnNames);
		} //try
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} //catch
	} //refreshColumns


	/**
	 * ActionListener
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Sources are compared by identity against the panel's own widgets, and other sources
			// are ignored.
			if (e.getSource() == refreshButton)
				refreshTables();
			else if (e.getSource() == lineCheckBox)
				listener.broadcast(this, null);
			else if (e.getSource() == enabledCheckBox)
				listener.broadcast(this, null);
		} //try
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} //catch
	} //actionPerformed


	/**
	 * GenericObjectListener.Listener
	 */
	public void handleGenericObjectListener(Object object, Object subject) {
		try {
			if (object == tableCombo)
				refreshColumns();
			else if (object == labelCombo)
				listener.broadcast(this, null);
		} //try

		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} //catch
	} //handleGenericObjectListener


	/************************************************************************/
	/*                         Static Final Objects                         */
	/************************************************************************/

	private static final String[] STRINGS;

	// decodes the panel's text from its encoded blocks
	static {
		// Nine entries are filled in order through count.
		String[] strings = new String[9];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 5;
		int key = 103;
		int pos = -1;
		boolean lastBlock = false;
		// Each pass takes chunkLength characters starting at pos. The character right after a
		// chunk gives the next chunk's length, and the next pos++ skips over it. For example, a
		// chunk of 5 at pos 0 covers 0 to 4, the length sits at 5, and the next chunk starts at 6.
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask cycles through seven constants by position, and each character is XORed
				// with key XOR mask.
				switch (i % 7) {
					case 0:
						mask = 69;
						break;
					case 1:
						mask = 71;
						break;
					case 2:
						mask = 50;
						break;
					case 3:
						mask = 19;
						break;
					case 4:
						mask = 66;
						break;
					case 5:
						mask = 30;
						break;
					default:
						mask = 89;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			// While data remains, the stored length character becomes the next chunk's length.
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock)
				break;
			// After the first block, the loop switches to a second block with its own key and a
			// first length of 15, and it stops once that block is used up.
			data = "";
			dataLength = data.length();
			chunkLength = 15;
			key = 125;
			pos = -1;
			lastBlock = true;
		}
		STRINGS = strings;
	}

} //class DatabasePointPanel
