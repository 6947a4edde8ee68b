/*
 * Builds a panel where the user picks a database table and three of its columns (X, Y and value),
 * then fills a value column in the shot and receiver tables by a distance-weighted average of that
 * table's points. computeInterpolation reads the qualifying rows into the shared pointX, pointY,
 * pointValue and pointCount fields and then calls interpolateInto on each table, which reads those
 * fields. interpolateInto must therefore run only after they are filled and before they are
 * cleared. Picking a different table reloads the grid and the column lists through the listener
 * callback.
 */
package com.BrasaLin.Windows.Volume;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;
import com.BrasaLin.Windows.JDBC.DatabaseDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * {@link LinearLayoutWidget} for interpolating a value at each shot and receiver,
 * using a weighted interpolation from a set of points in a table.
 */
public class VolumeInterpolationWidget extends LinearLayoutWidget implements
		ListSelectionListener, ActionListener, GenericObjectListener.Listener,
		ApplicationFrameHooks {
	protected JButton openDialogButton;
	protected JTable table = new JTable();
	protected ComboStringListWrapper tableSelector = new ComboStringListWrapper();
	protected ComboStringListWrapper xColumnSelector = new ComboStringListWrapper();
	protected ComboStringListWrapper yColumnSelector = new ComboStringListWrapper();
	protected ComboStringListWrapper valueColumnSelector = new ComboStringListWrapper();
	protected JButton computeButton = new JButton(lookupStrings[4]);
	/**
	 * Parallel arrays filled by computeInterpolation. They are sized to the table's row count, but
	 * only the first pointCount entries are valid, because rows with non-numeric values are
	 * skipped.
	 */
	protected double[] pointX, pointY, pointValue;
	protected int pointCount;

	@Override
	public String getTitle() {
		return lookupStrings[6];
	}
	@Override
	public String getSubtitle() {
		return lookupStrings[13];
	}
	@Override
	public String getIconName() {
		return lookupStrings[3];
	}
	@Override
	public boolean isClosable() {
		return true;
	}
	/**
	 * Lays out a vertical column of titled panels on the left and the scrollable table on the
	 * right, then loads the table names. Any exception goes to ExceptionMonitor, so construction
	 * never throws and may leave a partly built panel.
	 */
	public VolumeInterpolationWidget() {
		super(Direction.Horizontal, 3, null);
		try {
			LinearLayoutWidget left = createVertical(3, null, 0);
			{
				LinearLayoutWidget panel = left.createVertical(0,
						lookupStrings[1], 0);
				openDialogButton = panel.createButton(lookupStrings[7], this, 10);
			}
			{
				LinearLayoutWidget panel = left.createVertical(0,
						lookupStrings[8], 0);
				panel.addComponent(tableSelector, 2);
				// Registers this widget for selection changes; handleGenericObjectListener
				// responds by reloading the grid and the column selectors.
				tableSelector.listener().addListener(this);
			}
			{
				GridLayoutWidget grid = left.createGridLayoutWidget(0,
						lookupStrings[2], 0);
				int row = 0;
				grid.addSimple(row++, new JLabel(lookupStrings[11]),
						xColumnSelector);
				grid.addSimple(row++, new JLabel(lookupStrings[12]),
						yColumnSelector);
				grid.addSimple(row++, new JLabel(lookupStrings[5]),
						valueColumnSelector);
				grid.addSimple(row++, new JLabel(" "), computeButton);
				computeButton.addActionListener(this);
			}
			// The stretch keeps the left panels at the top.
			left.addStretch(10);
			table.setGridColor(Color.LIGHT_GRAY);
			table.setShowGrid(true);
			addComponent(new JScrollPane(table), 10);
			table.getSelectionModel().addListSelectionListener(this);
			table.getSelectionModel().setSelectionMode(
					ListSelectionModel.SINGLE_SELECTION);
			loadTableNames();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	protected DatabaseConnection getDatabase() {
		return VolumeManager.getInstance().getDatabase();
	}
	/**
	 * Ignores source and target, so any notification triggers a full reload.
	 */
	@Override
	public void handleGenericObjectListener(Object source, Object target) {
		try {
			reloadTable();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Clears the model first, so that an empty or null table name, or a failed query, leaves an
	 * empty grid rather than the previous table's rows. All three column selectors receive the
	 * same column list.
	 */
	protected void reloadTable() {
		try {
			table.setModel(new DefaultTableModel());
			String tableName = tableSelector.getSelectedString();
			if (tableName == null)
				return;
			if (tableName.length() < 1)
				return;
			String sql = lookupStrings[9] + tableName;
			Table_Abstract tabAdapt = getDatabase().query(tableName, sql, Pecos.B);
			table.setModel(new TableModelAdapter(tabAdapt));
			ArrayList<String> columnNames = getDatabase().getColumnNames(
					tableName);
			xColumnSelector.setStringArray(columnNames);
			yColumnSelector.setStringArray(columnNames);
			valueColumnSelector.setStringArray(columnNames);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Refreshes the table list, then reloads the grid for whatever selection results.
	 */
	protected void loadTableNames() {
		try {
			ArrayList<String> tableNames = getDatabase().getTableNames();
			tableSelector.setStringArray(tableNames);
			reloadTable();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public void valueChanged(ListSelectionEvent e) {
	}
	/**
	 * Reads the chosen table again, keeps only rows whose X, Y and value cells all parse as
	 * doubles, and interpolates from them into the shot and receiver tables. It then registers the
	 * new column with the context's value columns and refreshes the context.
	 */
	protected void computeInterpolation() {
		int state = PickingMenu.addSecondPickItem.getPrimaryState();
		try {
			// Get the name of the selected table
			String tableName = tableSelector.getSelectedString();
			if (tableName == null)
				return;
			if (tableName.length() < 1)
				return;

			// Get the base table
			String sql = lookupStrings[10] + tableName;
			Table_Abstract tab = getDatabase().query(tableName, sql, Pecos.B);
			// An empty table returns before any arrays are allocated, so neither target table is
			// changed.
			if (tab.row_count() < 1)
				return;

			// Create local point cloud arrays
			pointCount = 0;
			// The row count is an upper bound on usable points, so writing at pointCount can never
			// overflow.
			pointX = new double[tab.row_count()];
			pointY = new double[tab.row_count()];
			pointValue = new double[tab.row_count()];

			// Use all rows whose three values are numeric
			int xIndex = tab.column_indexOfColumn(xColumnSelector
					.getSelectedString());
			int yIndex = tab.column_indexOfColumn(yColumnSelector
					.getSelectedString());
			int valueIndex = tab.column_indexOfColumn(valueColumnSelector
					.getSelectedString());
			// For example, a row holding "12", "abc" and "3" is skipped by the second check and
			// does not advance pointCount.
			for (int row = 0; row < tab.row_count(); row++) {
				String xNumber = tab.getString(row, xIndex);
				String yNumber = tab.getString(row, yIndex);
				String valueNumber = tab.getString(row, valueIndex);
				if (state != 0)
					return;

				if (!Tools_Strings.canConvertToDouble(xNumber))
					continue;
				if (!Tools_Strings.canConvertToDouble(yNumber))
					continue;
				if (!Tools_Strings.canConvertToDouble(valueNumber))
					continue;

				// Copy the point values to the local point cloud
				pointX[pointCount] = Double.parseDouble(xNumber);
				pointY[pointCount] = Double.parseDouble(yNumber);
				pointValue[pointCount] = Double.parseDouble(valueNumber);
				pointCount++;
				if (state != 0)
					break;
			}

			// Interpolate shots and receivers
			RefractionContext context = RefractionContext.getInstance();
			interpolateInto(context.shotTable());
			interpolateInto(context.receiverTable());
			// The value column is registered for both tables under the selected column name, which
			// is the same name interpolateInto used when appending it.
			context.getValueColumns().update(context.shotTable(),
					valueColumnSelector.getSelectedString());
			context.getValueColumns().update(context.receiverTable(),
					valueColumnSelector.getSelectedString());
			context.refresh();

			// Clean up
			pointX = null;
			pointY = null;
			pointValue = null;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Finds the coordinate columns by fixed names and appends a double column named after the
	 * selected value column. For each row it computes a weighted mean of all points, where the
	 * weight falls off with squared distance.
	 */
	protected void interpolateInto(Table_Abstract tab) {
		int state = PickingMenu.addSecondPickItem.getSecondaryState();
		try {
			String[] s = lookupStrings;
			// Look up the coordinate columns and append the value column
			int xIndex = tab.column_indexOfColumn(s[0]);
			int yIndex = tab.column_indexOfColumn(s[14]);
			int valueIndex = tab.column_append(valueColumnSelector
					.getSelectedString(), DataType.Double);

			for (int row = 0; row < tab.row_count(); row++) {

				// Compute the interpolated value
				double value = 0.0;
				// Starting above zero prevents division by zero; with no points, each row receives
				// 0 divided by this tiny value, which is 0.
				double totalWeight = 1e-60;
				double shotX = tab.getDouble(row, xIndex);
				double shotY = tab.getDouble(row, yIndex);
				if (state == 0)
					break;
				for (int p = 0; p < pointCount; p++) {
					double dx = shotX - pointX[p];
					double dy = shotY - pointY[p];
					// The weight is 1 at distance 0. For dx = 30 and dy = 40, the squared distance
					// is 2500 and the weight is 1000 / 3500, about 0.286, before sharpening.
					double weight = 1000.0 / (1000.0 + dx * dx + dy * dy);
					// Increase the sharpness of the interpolation
					weight = weight * weight;
					value = value + weight * pointValue[p];
					totalWeight = totalWeight + weight;
					try {
						if (state == 0)
							return;
					} catch (Exception e) {
						throw wrapException(e);
					}
				}
				// Normalising by the summed weight gives a true weighted mean, so the result lies
				// within the range of the point values.
				tab.putDouble(row, valueIndex, value / totalWeight);
				if (state == 0)
					break;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Dispatches on the event source. After the database dialog is created, the table names are
	 * reloaded so that any changes made there show up in the selector.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == computeButton) {
				computeInterpolation();
			} else if (e.getSource() == openDialogButton) {
				new DatabaseDialog(null, lookupStrings[15], getDatabase(), true);
				loadTableNames();
			}
		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	}

	/**
	 * Returns the given exception unchanged.
	 */
	private static Exception wrapException(Exception e) {
		return e;
	}

	/**
	 * Built once during class initialisation, before any instance exists. Every index from 0 to 15
	 * is read elsewhere, including by the computeButton field initialiser.
	 */
	private final static String[] lookupStrings = deobfuscateStrings();

	/**
	 * Reads two blocks of characters chunk by chunk. Each character is XORed with a mask chosen by
	 * its position modulo seven and then with the block's key, and each decoded chunk fills the
	 * next slot of a 16-entry array. The first block starts with chunk size 7 and key 117; the
	 * second starts with chunk size 8 and key 95.
	 */
	private static String[] deobfuscateStrings() {
		int multiplier = 7;
		String[] strings = new String[16];
		int count = 0;
		String data = "";
		int length = "".length();
		int chunkSize = 7;
		int key = 117;
		boolean lastBlock = false;
		int index = -1;
		while (true) {
			index++;
			char[] buffer = data.substring(index, index + chunkSize)
					.toCharArray();
			for (int i = 0; i < buffer.length; i++) {
				switch (i % multiplier) {
				case 0:
					buffer[i] ^= 0x18;
					break;
				case 1:
					buffer[i] ^= 0x40;
					break;
				case 2:
					buffer[i] ^= 0x73;
					break;
				case 3:
					buffer[i] ^= 0x4e;
					break;
				case 4:
					buffer[i] ^= 0x53;
					break;
				case 5:
					buffer[i] ^= 0x63;
					break;
				default:
					buffer[i] ^= 0x58;
				}
				buffer[i] ^= key;
			}
			strings[count++] = new String(buffer).intern();
			// The character just after a chunk gives the next chunk's length, so chunks can vary
			// in size within a block.
			if ((index += chunkSize) < length) {
				chunkSize = data.charAt(index);
				continue;
			}
			// Returns only after the second block is finished; finishing the first block resets
			// the position, chunk size and key for the second.
			if (lastBlock)
				return strings;
			// Switch to the second block, which uses its own key
			data = "";
			length = "".length();
			chunkSize = 8;
			index = -1;
			key = 95;
			lastBlock = true;
		}
	}
}
