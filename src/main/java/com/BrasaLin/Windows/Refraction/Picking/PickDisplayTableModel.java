/*
 * Keeps one shared table model of display settings for first-break pick columns and stores them in
 * picks.desc in the application home directory. The private constructor loads saved entries once.
 * handleEnsemble matches the list to the ensemble's Trace columns whose names start with FBP_,
 * then rebuilds the ensemble's pick plot data from required or visible entries. Cell edits in
 * setValueAt and list changes in handleEnsemble both rewrite the whole list with save, and
 * setValueAt also tells listeners so views can redraw.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

public class PickDisplayTableModel extends AbstractTableModel {
	// Display settings for one pick column
	public static class Entry {
		/**
		 * Trace header column name, compared without regard to case against dictionary columns and
		 * used as the saved key.
		 */
		public String Column = "";
		public Color PickColor = Color.RED;
		public int SymbolSize = 9;
		public Java2D_PointSymbol Symbol = Java2D_PointSymbol.FilledOval;
		/**
		 * Refreshed from the ensemble's pick plot data on each handleEnsemble call, so the saved
		 * value is only a starting point.
		 */
		public boolean Required = false;
		public boolean Visible = false;
		/**
		 * Ordering key for Sorter_PickEntry; it is neither saved nor loaded, so loaded entries
		 * keep 0.
		 */
		public int InHeader = 0;
	};
	
	// Listener
	protected GenericObjectListener m_listenerManager = new GenericObjectListener();
	/**
	 * Listeners get a broadcast with this model as sender after each cell edit handled by
	 * setValueAt.
	 */
	public GenericObjectListener getListenerController() { return m_listenerManager; }

	// Members
	public ArrayList<Entry> m_list = new ArrayList<>();

	/**
	 * Sorts ascending by InHeader, e.g. 2 against 5 gives -1, 5 against 2 gives 1, and equal
	 * values give 0.
	 */
	public static class Sorter_PickEntry implements Comparator<PickDisplayTableModel.Entry> {
		@Override
		public int compare(PickDisplayTableModel.Entry e1, PickDisplayTableModel.Entry e2) {
			try {
				if (e1.InHeader < e2.InHeader) return -1;
				if (e1.InHeader <= e2.InHeader) return 0;
				return 1;
			}
			catch (Exception error) {
				ExceptionMonitor.add(error);
			}
			return 0;
		}
	}

	protected static PickDisplayTableModel m_singleton;
	/**
	 * Creates the one instance on first call, which is when picks.desc is read; later calls return
	 * the same object, so every view shares one list.
	 */
	public static PickDisplayTableModel singleton() {
		try {
			if (m_singleton == null) m_singleton = new PickDisplayTableModel();
			return m_singleton;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	private PickDisplayTableModel() {
		try {
			String path = SharedApplicationData.singleton().homeDirectory();
			String fileName = path+"/picks.desc";
			// With no saved file the list starts empty and gains entries only as handleEnsemble
			// finds FBP_ columns.
			if (!Tools_FileSystem.exists_file(fileName)) return;
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			int magic = file.readInt();
			// A file whose leading int differs from the one save writes is ignored and the list
			// stays empty.
			if (magic != 9364) {
				file.close();
				return;
			}
			int version = file.readInt();
			// Only this format version is parsed; any other version leaves the list empty.
			if (version == 1000) {
				int num = file.readInt();
				// Fields are read in the order save writes them: name, size, required, visible,
				// red, green, blue, symbol ordinal; the two methods must change together.
				for (int n=0; n<num; n++) {
					Entry e = new Entry();
					e.Column = file.readUTF();
					e.SymbolSize = file.readInt();
					e.Required = file.readBoolean();
					e.Visible = file.readBoolean();
					int r = file.readInt();
					int g = file.readInt();
					int b = file.readInt();
					e.PickColor = new Color(r, g, b);
					int sym = file.readInt();
					// Symbols are stored by enum ordinal, so reordering Java2D_PointSymbol changes
					// what a saved file maps to, and an ordinal past the end throws and stops
					// loading with earlier entries kept.
					e.Symbol = Java2D_PointSymbol.values()[sym];
					m_list.add(e);
				}
			}
			file.close();
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * Table column positions also used by PickDisplayWidget; getColumnCount returns Count, so it
	 * must stay one past the last index.
	 */
	public class ColumnIndex {
		public static final int Column = 0;
		public static final int Visible = 1;
		public static final int Color = 2;
		public static final int Size = 3;
		public static final int Required = 4;
		public static final int Count = 5;
	}
	
	// Elements
	protected int m_numInHeader = 0;

	// Process ensemble
	public void handleEnsemble(Ensemble ensemble) {
		// A null ensemble or one with no traces leaves the list and plot data untouched.
		try {
			if (ensemble == null) return;
			if (ensemble.traceCount() < 1) return;

			boolean dirty = false;
			
			// Step 1 - flag columns no longer present in the header
			for (int n=m_list.size()-1; n>=0; n--) {
				Entry e = m_list.get(n);
				// Only marks the list dirty here; entries are removed in step 3, after new columns
				// are added.
				if (!ensemble.dictionary().containsEntry("Trace", e.Column)) {
					dirty = true;
				}
			}

			// Step 2 - add any missing columns
			ArrayList<String> list = ensemble.dictionary().getListOfColumnNames("Trace", "FBP_");
			// A column already listed (ignoring case) only gets its Required flag refreshed, which
			// on its own does not mark the list dirty or trigger a save.
			for (String col : list) {
				boolean exists = false;
				for (Entry e : m_list) {
					if (col.equalsIgnoreCase(e.Column)) {
						exists = true;
						e.Required = ensemble.pickPlotData().isPickRequired(col);
					}
				}
				if (!exists) {
					Entry e = new Entry();
					e.Column = col;
					e.Required = ensemble.pickPlotData().isPickRequired(col);
					e.Symbol = Java2D_PointSymbol.FilledOval;
					e.InHeader = 0;
					// Defaults for a new entry: FBP_User is a cyan filled oval, FBP_PriorPick a
					// magenta X, and any other column a hidden green oval.
					if (col.equalsIgnoreCase("FBP_User")) {
						e.PickColor = Color.CYAN;
						e.Visible = true;
					}
					else if (col.equalsIgnoreCase("FBP_PriorPick")) {
						e.PickColor = Color.MAGENTA;
						e.Symbol = Java2D_PointSymbol.X;
						e.SymbolSize = 9;
						e.Visible = true;
					}
					else {
						e.PickColor = Color.GREEN;
						e.Visible = false;
					}
					m_list.add(e);
					dirty = true;
				}
			}

			m_numInHeader = 0;

			// Step 3 - remove any necessary extra columns
			for (int n=m_list.size()-1; n>=0; n--) {
				// Walking from the end lets remove(n) run without shifting entries that are still
				// to be checked.
				Entry e = m_list.get(n);
				if (!ensemble.dictionary().containsEntry("Trace", e.Column)) {
					m_list.remove(n);
					dirty = true;
				}
			}
			
			// Step 4 - save if changed
			if (dirty) save();
			
			// Both events are fired even when nothing changed, so the JTable rebuilds its columns
			// and reloads its rows.
			fireTableStructureChanged();
			fireTableDataChanged();

			// Step 5 - Rebuild the pick plot data				
			EnsembleFirstBreakPickPlotData ppd = ensemble.pickPlotData();
			// Plot data is rebuilt from scratch in list order; an entry is drawn if it is required
			// or visible, so a hidden but required column still shows.
			ppd.clear();
			for (Entry e : m_list) {
				if (!e.Required && !e.Visible) continue;
				ppd.add(e.Column, e.PickColor, e.SymbolSize, e.Symbol);
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	// Save
	public void save() {
		// Writes over picks.desc from the start; "rw" does not truncate, but loading reads only
		// the stored count of entries, so leftover bytes are never read. Alpha is not written, so
		// colors reload opaque.
		try {
			String path = SharedApplicationData.singleton().homeDirectory();
			String fileName = path+"/picks.desc";
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			int magic = 9364;
			int version = 1000;
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000) {
				file.writeInt(m_list.size());
				for (Entry e : m_list) {
					file.writeUTF(e.Column);
					file.writeInt(e.SymbolSize);
					file.writeBoolean(e.Required);
					file.writeBoolean(e.Visible);
					file.writeInt(e.PickColor.getRed());
					file.writeInt(e.PickColor.getGreen());
					file.writeInt(e.PickColor.getBlue());
					file.writeInt(e.Symbol.ordinal());
				}
			}
			file.close();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	//**************************************************************************************************
	// Model Overrides
	//**************************************************************************************************
	
	@Override
	public boolean isCellEditable(int row, int column) {
		// Name and Required are read-only; Show, Color and Size can be edited.
		if (column == ColumnIndex.Column) return false;
		if (column == ColumnIndex.Required) return false;
		return true;
	}

	@Override
	public String getColumnName(int column) {
		try {
			if (column == ColumnIndex.Column) return "Name";
			if (column == ColumnIndex.Visible) return "Show";
			if (column == ColumnIndex.Color) return "Color";
			if (column == ColumnIndex.Size) return "Size";
			if (column == ColumnIndex.Required) return "Required";
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return "Error";
	}

	@Override
	public Class getColumnClass(int column) {
		// Color and Boolean let the JTable use the color renderer or editor and checkboxes; Size
		// stays String and is parsed in setValueAt.
		try {
			if (column == ColumnIndex.Color) return Color.class;
			if (column == ColumnIndex.Visible) return Boolean.class;
			if (column == ColumnIndex.Required) return Boolean.class;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return String.class;
	}

	@Override
	public int getRowCount() {
		return m_list.size();
	}

	@Override
	public int getColumnCount() {
		return ColumnIndex.Count;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		try {
			if (value == null) return;
			Entry e = m_list.get(row);

			if ((column == ColumnIndex.Color) && (value instanceof Color)) e.PickColor = (Color)value;
			if ((column == ColumnIndex.Visible) && (value instanceof Boolean)) e.Visible = (Boolean)value;
			if (column == ColumnIndex.Size) {
				// Size text is parsed and clamped to 5..25, e.g. "3" becomes 5 and "40" becomes
				// 25; text that is not a number throws, so nothing is saved or broadcast.
				e.SymbolSize = Integer.parseInt((String)value);
				e.SymbolSize = Math.max(5, e.SymbolSize);
				e.SymbolSize = Math.min(25, e.SymbolSize);
			}

			// Runs after any non-null edit, even one whose value type matched no column and
			// changed nothing.
			save();
			m_listenerManager.broadcast(this, null);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		try {
			Entry e = m_list.get(row);
			if (column == ColumnIndex.Column) return e.Column;
			if (column == ColumnIndex.Visible) return e.Visible;
			if (column == ColumnIndex.Color) return e.PickColor;
			// Size is returned as text to match its String column class.
			if (column == ColumnIndex.Size) return Integer.toString(e.SymbolSize);
			if (column == ColumnIndex.Required) return e.Required;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		// A column index outside the known ones falls through to this placeholder.
		return "error";
	}
}
