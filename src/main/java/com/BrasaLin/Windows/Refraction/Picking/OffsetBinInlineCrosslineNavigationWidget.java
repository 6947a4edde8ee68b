/*
 * Lets the user pick an inline or crossline number, gathers that line's traces from the project
 * trace table into overlapping bins by absolute offset, and shows one row per bin with its range
 * and trace count. setInlineCrossline and the Prev/Next buttons store the line numbers and may
 * call bin(). bin() runs a Scanner whose work routes each matching trace into both InlineData and
 * CrosslineData, and the plane combo picks which of the two the table shows. Selecting a bin,
 * changing plane or navigating broadcasts through m_listener, and populateEnsemble then fills a
 * given ensemble from the bin at m_selectedRow. The m_ignoreTableSelection flag keeps selections
 * made in code from feeding back into m_selectedRow.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_ScannerBase;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Acts as its own listener for the combo, buttons, table selection and scan monitoring, so each
 * handler checks the event source before acting.
 */
public class OffsetBinInlineCrosslineNavigationWidget extends LinearLayoutWidget implements ActionListener, ItemListener, ListSelectionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor {
	//
	protected GenericObjectListener m_listener = new GenericObjectListener();
	public GenericObjectListener listener() { return m_listener; }
	
	protected JComboBox<String> m_plane = new JComboBox<String>();
	protected JLabel m_selected = new JLabel("Nothing selected", JLabel.CENTER);
	protected JButton m_btnPrev = new JButton("Prev");
	protected JButton m_btnNext = new JButton("Next");
	
	protected JTable m_table = new JTable();

	protected JTextField m_txtBinSize = new JTextField("100");
	protected JTextField m_txtOverlap = new JTextField("25");
	protected JButton m_btnBin = new JButton("Perform binning");
	protected JProgressBar m_progress = new JProgressBar();
	protected JCheckBox m_chkAutoBin = new JCheckBox("Automatic offset binning");

	//
	protected AzimuthSelectorWidget m_azimuthSelectorWidget;
	public AzimuthSelectorWidget azimuthSelectorWidget() { return m_azimuthSelectorWidget; }

	//
	protected int m_inline = -9999;
	protected int m_crossline = -9999;
	/**
	 * One row index shared by both planes; it is not reset when the plane changes, so readers
	 * clamp it to the current table's size first.
	 */
	protected int m_selectedRow = 0;
	
	//
	protected class OffsetBin {
		public double MinOffset;
		public double MaxOffset;
		public int Count = 0;
		public Column_Long Indices = new Column_Long();
		public OffsetBin(double min, double max) {
			MinOffset = min;
			MaxOffset = max;
		}
		public void add(long index) {
			try {
				// Count advances only after the store succeeds, so a failed store leaves Count
				// matching the stored entries.
				Indices.putLong(Count, index);
				Count++;
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
	}
	
	/**
	 * MaxOffset here is the start of the next bin to be created, not the largest offset seen; bins
	 * are created in ascending order, so list position equals start / chunk.
	 */
	protected class BinData extends AbstractTableModel {
		public ArrayList<OffsetBin> Bins = new ArrayList<OffsetBin>();
		public double MaxOffset = 0;
		public double OffsetBinSize = 100;
		public double Overlap = 25;
		//
		public void add(double offset, long row) {
			try {
				//
				double chunk = OffsetBinSize*(1 - 0.01*Overlap);
				// Creates bins lazily until one starts beyond the offset; for offset 160 from
				// empty it adds bins starting at 0, 75 and 150 and leaves MaxOffset at 225.
				while(offset >= MaxOffset) {
					Bins.add(new OffsetBin(MaxOffset, MaxOffset + OffsetBinSize));
					MaxOffset += chunk;
				}
				//
				// every bin that may contain the offset, overlap included
				int index = (int)(offset/chunk);
				// Checks candidate bins from index - span up to index + 1, and the range test in
				// the helper decides membership. For offset 160 with chunk 75: index 2, span 2, k
				// runs 0..3; bin 0 rejects it, bins 1 and 2 take it, and 3 is past the list.
				int span = (int)Math.ceil(OffsetBinSize/chunk);
				for (int k = index - span; k <= index + 1; k++) add(k, offset, row);
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		/**
		 * Out-of-range indices are ignored rather than failing, because the caller's window can
		 * reach below zero or beyond the last bin; an offset exactly on a boundary joins both
		 * bins.
		 */
		protected void add(int index, double offset, long row) {
			try {
				if (index < 0) return;
				if (index >= Bins.size()) return;
				OffsetBin bin = Bins.get(index);
				if (offset < bin.MinOffset) return;
				if (offset > bin.MaxOffset) return;
				bin.add(row);
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		//////////////////////////////////////////////////////////////////
		// Table display
		@Override
		public String getColumnName(int column) {
			try {
				if (column == 0) return "Min offset";
				if (column == 1) return "Max offset";
				if (column == 2) return "Count";
				return "ERROR";
			} catch (Exception error) {
				ExceptionMonitor.add(error);
			}
			return "Error";
		}
		@Override
		public int getRowCount() {
			return Bins.size();
		}
		@Override
		public int getColumnCount() {
			return 3;
		}
		@Override
		public Object getValueAt(int row, int column) {
			try {
				// A row past the list gives an empty cell instead of an exception.
				if (row >= Bins.size()) return "";
				// Offsets are truncated to whole numbers for display only.
				if (column == 0) return Integer.toString((int)Bins.get(row).MinOffset);
				if (column == 1) return Integer.toString((int)Bins.get(row).MaxOffset);
				if (column == 2) return Integer.toString(Bins.get(row).Count);
				return "Error";
			} catch (Exception error) {
				ExceptionMonitor.add(error);
			}
			return "Error";
		}
		//////////////////////////////////////////////////////////////////
	}
	/**
	 * Both models are filled by the same scan; only the one matching the plane combo is attached
	 * to the table.
	 */
	protected BinData InlineData = new BinData();
	protected BinData CrosslineData = new BinData();
	
	//
	protected class Scanner extends TraceTable_ScannerBase {
		//
		protected double m_offsetBinSize;
		protected double m_overlap;
		//
		//
		public Scanner(double offsetBinSize, double overlap) {
			// Creating a Scanner wipes both models' previous results; MaxOffset must return to 0
			// so bin starts restart at zero for the new size and overlap.
			try {
				InlineData.OffsetBinSize = offsetBinSize;
				InlineData.Overlap = overlap;
				InlineData.MaxOffset = 0;
				InlineData.Bins.clear();
				CrosslineData.OffsetBinSize = offsetBinSize;
				CrosslineData.Overlap = overlap;
				CrosslineData.MaxOffset = 0;
				CrosslineData.Bins.clear();
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		//////////////////////////////////////////////////////////////////
		@Override
		public void work() throws Exception {
		try {//
			// Offsets are folded to their absolute value, so traces on either side of the source
			// share bins.
			m_offset = Math.abs(m_offset);
			//
			if (m_inline == m_inlineBin) InlineData.add(m_offset, m_traceRow);
			if (m_crossline == m_crosslineBin) CrosslineData.add(m_offset, m_traceRow);
			//
		} catch (Exception ex) {
			// Logged and then rethrown, so the failure also reaches the caller of work.
			ExceptionMonitor.add(ex); throw ex;
		}}
		//
		@Override
		public void finishScan() throws Exception {
		}
		//////////////////////////////////////////////////////////////////
	};
	//
	//
	@Override
	public void setPercentDone(double percent) {
		// not applicable
	}
	public void setMessage(String message) {
		// not applicable
	}
	//
	protected void bin() {
		try {//
			try {
				if (SharedApplicationData.singleton().appFrame() != null) {
					SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
			//
			double offsetBinSize = Tools_Widget.extractDouble(m_txtBinSize, 100, 1, 5000);
			double overlap = Tools_Widget.extractDouble(m_txtOverlap, 25, 0, 80);
			//
			Scanner scanner = new Scanner(offsetBinSize, overlap);
			//
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			ITraceTable traceTable = project.traceTableWrapper().traceTable();
			// Passing this as the monitor routes the scan's progress calls to the no-op methods
			// above.
			scanner.scan(traceTable, this);
			//
			if (m_plane.getSelectedIndex() == 0) m_table.setModel(InlineData);
			else m_table.setModel(CrosslineData);
			
			// Both models are notified because the scan rebuilt both, not just the one on display.
			InlineData.fireTableDataChanged();
			CrosslineData.fireTableDataChanged();
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		// Sits in its own try after the main block, so the wait cursor is restored even when
		// binning throws.
		try {
			if (SharedApplicationData.singleton().appFrame() != null) {
				SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
	//////////////////////////////////////////////////////////
	public OffsetBinInlineCrosslineNavigationWidget() {
		super(LinearLayoutWidget.Direction.Vertical, 0, null);
		try {//
			LinearLayoutWidget topWidget = createHorizontal(0, "Navigation", 0);
			m_plane.addItem("Inline");
			m_plane.addItem("Crossline");
			m_plane.setSelectedIndex(0);
			m_plane.addItemListener(this);
			topWidget.addComponent(m_plane, 0);
			topWidget.addComponent(m_selected, 0);
			m_selected.setPreferredSize(new Dimension(120, 12));
			//
			m_btnPrev = topWidget.createButton("Previous", this, 0);
			m_btnNext = topWidget.createButton("Next", this, 0);
			//
			topWidget.addStretch(10);
			//
			//
			GridLayoutWidget grid = createGridLayoutWidget(0, "Binning options", 0);
			//
			grid.addSimple(0, new JLabel("Offset bin size (ft/m)"), m_txtBinSize);
			grid.addSimple(1, new JLabel("Percent offset bin overlap"), m_txtOverlap);
			grid.addSimple(2, m_btnBin, m_progress);
			grid.addSimple(3, new JLabel(""), m_chkAutoBin);
			//
			m_btnBin.addActionListener(this);
			m_chkAutoBin.setSelected(true);
			m_chkAutoBin.setToolTipText("Automatically perform offset binning when new inline/crossline selected");
			//
			addComponent(new JScrollPane(m_table), 10);
			//
			m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			m_table.getSelectionModel().addListSelectionListener(this);
			//
			//
			m_azimuthSelectorWidget = new AzimuthSelectorWidget();
			addComponent(m_azimuthSelectorWidget, 0);
			//
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//
	//
	//////////////////////////////////////////////////////////////////
	protected long[] m_indices = new long[200];
	//
	protected void populate(Ensemble ensemble, OffsetBin bin) {
		try {//
			// An empty bin leaves the ensemble as populateEnsemble cleared it.
			if (bin.Count < 1) return;
			// Grows with spare room; a bin of 250 rows replaces the 200-slot buffer with one of
			// 350.
			if (m_indices.length < bin.Count) m_indices = new long[bin.Count + 100];
			for (int n=0; n<bin.Count; n++) m_indices[n] = bin.Indices.getInt(n);
			//
			try {
				if (SharedApplicationData.singleton().appFrame() != null) {
					SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
			//
			RefractionStaticsProject.singleton().ensemble_Indices(ensemble, m_indices, bin.Count, true);
			//
			try {
				if (SharedApplicationData.singleton().appFrame() != null) {
					SharedApplicationData.singleton().appFrame().setCursor(Cursor.getDefaultCursor());
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//
	public void populateEnsemble_Crossline(Ensemble ensemble, boolean emitSignal) {
		try {//
			//
			m_selectedRow = Math.max(m_selectedRow, 0);
			m_selectedRow = Math.min(m_selectedRow, CrosslineData.Bins.size() - 1);
			if (m_selectedRow < 0) return; // empty table
			//
			populate(ensemble, CrosslineData.Bins.get(m_selectedRow));
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//
	public void populateEnsemble_Inline(Ensemble ensemble, boolean emitSignal) {
		try {//
			//
			m_selectedRow = Math.max(m_selectedRow, 0);
			m_selectedRow = Math.min(m_selectedRow, InlineData.Bins.size() - 1);
			if (m_selectedRow < 0) return; // empty table
			//
			populate(ensemble, InlineData.Bins.get(m_selectedRow));
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//
	protected boolean m_ignoreTableSelection = false;
	public void populateEnsemble(Ensemble ensemble, boolean emitSignal) {
		try {//
			// Clearing first means an empty table or empty bin yields an empty ensemble rather
			// than stale traces.
			ensemble.clearTraces(false);
			//
			if (m_plane.getSelectedIndex() == 0) populateEnsemble_Inline(ensemble, emitSignal);
			else populateEnsemble_Crossline(ensemble, emitSignal);
			//
			if (emitSignal) m_listener.broadcast(this, null);
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		try {//
			// Prevents valueChanged, fired by setSelectionInterval, from overwriting m_selectedRow
			// and broadcasting a second time.
			m_ignoreTableSelection = true;
			if (m_selectedRow >= 0) {
				m_table.getSelectionModel().setSelectionInterval(m_selectedRow, m_selectedRow);
			}
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		// Reset outside both try blocks so a failure cannot leave selection events suppressed.
		m_ignoreTableSelection = false;
	}
	//
	public void setInlineCrossline(int inlineBin, int crossBin, boolean auto) {
		try {//
			m_inline = inlineBin;
			m_crossline = crossBin;
			//
			m_ignoreTableSelection = true;
			InlineData.Bins.clear();
			CrosslineData.Bins.clear();
			//
			if (m_chkAutoBin.isSelected() || auto) bin();
			//
			//
			if (m_plane.getSelectedIndex() == 0) {
				m_selected.setText(Integer.toString(m_inline));
				m_table.setModel(InlineData);
			} else { 
				m_selected.setText(Integer.toString(m_crossline));
				m_table.setModel(CrosslineData);
			}
			//
			m_ignoreTableSelection = false;
			//
			m_listener.broadcast(this, null);
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		// Repeated after the catch so an exception cannot leave the flag set.
		m_ignoreTableSelection = false;
	}
	//
	public void goToPriorOffsets() {
		try {
		// Stops at the first bin; moving the selection then broadcasting lets listeners repopulate
		// from the new row.
		if (m_plane.getSelectedIndex() == 0) {// inline
			if (InlineData.Bins.size() < 1) return;
			if (m_selectedRow < 1) return;
			//
			m_selectedRow--;
			m_table.getSelectionModel().setSelectionInterval(m_selectedRow, m_selectedRow);
			listener().broadcast(this, null);
		} else { // crossline
			if (CrosslineData.Bins.size() < 1) return;
			if (m_selectedRow < 1) return;
			//
			m_selectedRow--;
			m_table.getSelectionModel().setSelectionInterval(m_selectedRow, m_selectedRow);
			listener().broadcast(this, null);
		}
		//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	public void goToNextOffsets() {
		try {
		if (m_plane.getSelectedIndex() == 0) {// inline
			if (InlineData.Bins.size() < 1) return;
			// Stops at the last bin of the current table.
			if (m_selectedRow >= InlineData.Bins.size() - 1) return;
			//
			m_selectedRow++;
			m_table.getSelectionModel().setSelectionInterval(m_selectedRow, m_selectedRow);
			listener().broadcast(this, null);
		} else { // crossline
			if (CrosslineData.Bins.size() < 1) return;
			if (m_selectedRow < CrosslineData.Bins.size() - 1) {
				m_selectedRow++;
				m_table.getSelectionModel().setSelectionInterval(m_selectedRow, m_selectedRow);
				listener().broadcast(this, null);
			}
		}
		//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//////////////////////////////////////////////////////////////////
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {//
			// Swaps the label and table model to the chosen plane; m_selectedRow is kept and
			// clamped later by populateEnsemble.
			if (e.getSource() == m_plane) {
				if (m_plane.getSelectedIndex() == 0) {
					m_selected.setText(Integer.toString(m_inline));
					m_table.setModel(InlineData);
				} else {
					m_selected.setText(Integer.toString(m_crossline));
					m_table.setModel(CrosslineData);
				}
				m_listener.broadcast(this, null);
			}
			//
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	//
	//
	@Override
	public void actionPerformed(ActionEvent e) {
		try {//
			if (e.getSource() == m_btnBin) {
				bin();
			}
			if (e.getSource() == m_btnPrev) {
				// Prev and Next step only the line of the current plane by one, and pass auto as
				// true so the new line is always rebinned.
				if (m_plane.getSelectedIndex() == 0) setInlineCrossline(m_inline - 1, m_crossline, true);
				else setInlineCrossline(m_inline, m_crossline - 1, true);
			} else
			if (e.getSource() == m_btnNext) {
				if (m_plane.getSelectedIndex() == 0) setInlineCrossline(m_inline + 1, m_crossline, true);
				else setInlineCrossline(m_inline, m_crossline + 1, true);
			}
			//
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	//
	//
	@Override
	public void handleGenericObjectListener(Object sender, Object data) {
		try {//
			if (sender == null) return;
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//
	//
	//
	//////////////////////////////////////////////////////////////////
	// 
	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {//
			// Only the table's own selection events count, and while m_ignoreTableSelection is set
			// nothing is taken from them. getSelectedRow gives -1 when the selection is cleared,
			// which the populate methods later clamp to 0.
			if (e.getSource() != m_table.getSelectionModel()) return;
			//
			//
			if (!m_ignoreTableSelection) {
				//
				m_selectedRow = m_table.getSelectedRow();
				//
				m_listener.broadcast(this, null);
			}
			//
			
			
			//
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//
	//////////////////////////////////////////////////////////////////
	//
}
