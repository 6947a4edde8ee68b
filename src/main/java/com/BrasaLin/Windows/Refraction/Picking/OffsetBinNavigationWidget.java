/*
 * Bins every row of the project's trace table by offset and lets the user step through the bins,
 * loading the selected bin's traces into an ensemble. The inner scanner builds the bins in three
 * scans over the same table: the first finds the largest offset, the second counts rows per bin,
 * and the third stores each row's trace-table index in arrays sized from those counts. The widget
 * reads the bin size and signed option from its controls and runs the binner with itself as
 * progress monitor. A table model reads the binner's list directly. Selecting a row, or pressing
 * Previous/Next, loads that bin and broadcasts to the widget's listeners.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_ScannerBase;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * This handles binning of the refraction input data by its offset, then allow
 * the use to navigate through the offset bins
 *
 */
public class OffsetBinNavigationWidget extends LinearLayoutWidget implements ActionListener, ListSelectionListener, ITraceTableScannerMonitor {

    /**
     * A single offset bin and the TraceTable rows that fall into it.
     */
    protected class OffsetBin {

        /**
         * +1 for the bin always created per offset range, -1 for the extra bin added beside it
         * when signed binning is on.
         */
        public int Sign = 1;
        /**
         * Holds the row total from the second scan, then is reset to zero and reused as the write
         * position in the third scan, ending equal to the number of stored indices.
         */
        public int Count = 0;
        /**
         * Sized from the second scan's count; stays null for a bin that counted no rows.
         */
        public long[] TraceTableIndex;
        /**
         * Bounds are b*binSize and (b+1)*binSize; an offset exactly equal to MaxOffset lands in
         * the next bin because the index truncates offset/binSize.
         */
        public double MinOffset;
        public double MaxOffset;
    }

    /**
     * This handles binning the TraceTable into its offset bins.
     */
    protected class OffsetBinner extends TraceTable_ScannerBase {

        /**
         * bin() overwrites this with at least 10, so the default only holds before the first
         * binning.
         */
        protected double m_binSize = 100.0;
        /**
         * When true, each offset range gets a positive and a negative bin in adjacent list
         * positions, doubling the list length.
         */
        public boolean SignedOffset = false;
        public ArrayList<OffsetBin> BinList = new ArrayList<OffsetBin>();
        /**
         * Chooses what work() does for the running scan: 0 tracks the largest offset, 1 counts
         * rows, 2 stores indices.
         */
        protected int m_iter = 0;
        /**
         * Shot and receiver positions projected onto one axis, indexed by shot-table and
         * receiver-table row; only the signed case reads them.
         */
        protected double[] m_shotCoord;
        protected double[] m_recCoord;
        protected double m_maxOffset;

        /**
         * Projects each row's Easting/Northing onto the unit direction at the given angle as x cos
         * a + y sin a, so an angle of 0 returns the eastings unchanged. Reports the error and
         * returns null if the columns or values can't be read.
         */
        protected double[] rotatedCoords(double angle, Table_Abstract table) {
            try {
                int num = table.row_count();
                double[] coord = new double[num];
                int indexX = table.column_indexOfColumn("Easting");
                int indexY = table.column_indexOfColumn("Northing");
                for (int n = 0; n < num; n++) {
                    double x = table.getDouble(n, indexX);
                    double y = table.getDouble(n, indexY);
                    coord[n] = x * Math.cos(angle) + y * Math.sin(angle);
                }

                return coord;
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
            return null;
        }

        /**
         * Rebuilds BinList from scratch. The three scans must run in this order because each uses
         * state left by the one before: the maximum offset sizes the list, and the counts size the
         * index arrays. An exception stops the remaining passes and is only reported.
         */
        public void bin(ITraceTableScannerMonitor monitor, double binSize) {
            try {
                BinList.clear();
                m_binSize = Math.max(10.0, binSize);
                RefractionStaticsProject project = RefractionStaticsProject.singleton();
                ITraceTable traceTable = project.traceTableWrapper().traceTable();
                // Project shot and receiver positions onto the direction of maximum survey range
                double angle = Tools_RefractionStaticsProject.findMaximumSurveyRangeAngle();
                // Both tables use the same angle so that receiver minus shot in work() compares
                // positions along one common axis.
                m_shotCoord = rotatedCoords(angle, project.shotTable());
                m_recCoord = rotatedCoords(angle, project.receiverTable());
                m_iter = 0;
                m_maxOffset = 0;
                // Scan through to find the max offset so we can configure
                // its bins
                scan(traceTable, monitor);

                // Configure the bins
                m_iter++;
                // Adding one bin width before dividing leaves room for the largest offset itself:
                // with a maximum of 950 and size 100, 1050/100 gives 10 bins covering 0 to 1000,
                // and 950 falls in bin 9. Signed binning then holds 20 entries.
                m_maxOffset += m_binSize;
                int maxBinIndex = (int) (m_maxOffset / m_binSize);
                for (int b = 0; b < maxBinIndex; b++) {
                    // for signed offsets we have the option of storing
                    // every two bins (positive on even, negative on odd)
                    OffsetBin bin = new OffsetBin();
                    bin.MinOffset = b * m_binSize;
                    bin.MaxOffset = bin.MinOffset + m_binSize;
                    BinList.add(bin);
                    if (SignedOffset) {
                        bin = new OffsetBin();
                        bin.Sign = -1;
                        bin.MinOffset = b * m_binSize;
                        bin.MaxOffset = bin.MinOffset + m_binSize;
                        BinList.add(bin);
                    }
                }

                // Now we go back through to count up the number of offsets
                // in each bin.
                m_iter = 1;
                // Second pass: counts rows per bin against the list just built.
                scan(traceTable, monitor);

                // now create index arrays for each bin
                for (OffsetBin bin : BinList) {
                    // Arrays get exactly the counted length; Count goes back to zero so the third
                    // pass can use it as the write position.
                    if (bin.Count > 0) {
                        bin.TraceTableIndex = new long[bin.Count];
                    }
                    bin.Count = 0;
                }

                // Now we go through the table for a final time, assigning
                // each bin the raw index of the TraceTable rows.
                m_iter = 2;
                // Third pass fills each bin's array with the row indices in scan order.
                scan(traceTable, monitor);
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * No work at the end of a scan; bin() does the setup between scans itself.
         */
        @Override
        public void finishScan() throws Exception {

        }

        @Override
        public void work() throws Exception {
            try {

                // The first pass only records the largest offset, since the list doesn't exist
                // yet.
                if (m_iter == 0) {
                    m_maxOffset = Math.max(m_maxOffset, m_offset);
                    return;
                }

                // Find the correct bin
                int binIndex = (int) (m_offset / m_binSize);
                OffsetBin bin = BinList.get(binIndex);

                // Unsigned index b maps to list position 2b for positive and 2b+1 for negative,
                // matching the order bin() added them. The sign is receiver position minus shot
                // position along the projected axis, so index 2 with the receiver on the lower
                // side goes to position 5.
                if (SignedOffset) {
                    binIndex *= 2;
                    double rot = m_recCoord[m_recRow] - m_shotCoord[m_shotRow];
                    if (rot < 0) {
                        binIndex++;
                    }
                    bin = BinList.get(binIndex);
                }

                if (m_iter == 1) {
                    // In the simple pass we count the number of traces per bin
                    bin.Count++;
                    return;
                }

                // store the trace table index in this bin
                if (bin.Count < bin.TraceTableIndex.length) {
                    bin.TraceTableIndex[bin.Count] = m_traceRow;
                    bin.Count++;
                }
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }
    }

    /**
     * Basic table presenting the list of offset bins.
     */
    protected class OffsetBinTableModel extends AbstractTableModel {

        /**
         * The binner owns BinList and the model reads it directly, so the table shows whatever the
         * last binning produced once a change event is fired.
         */
        public OffsetBinner Binnner = new OffsetBinner();

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }

        /**
         * Column order here must match getValueAt: min, max, count, sign.
         */
        public String getColumnName(int column) {
            try {
                if (column == 0) {
                    return "Min Off";
                }
                if (column == 1) {
                    return "Max Off";
                }
                if (column == 2) {
                    return "Count";
                }
                if (column == 3) {
                    return "Sign";
                }
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
            return "Error";
        }

        public int getRowCount() {
            return Binnner.BinList.size();
        }

        public int getColumnCount() {
            return 4;
        }

        /**
         * Offsets show rounded to the nearest integer by adding 0.5 before truncating, so 99.6
         * shows as 100. Out-of-range rows return a text marker instead of throwing.
         */
        public Object getValueAt(int row, int column) {
            try {
                if (row < 0 || row >= Binnner.BinList.size()) {
                    return "ERROR:";
                }
                if (column == 0) {
                    return Integer.toString((int) (0.5 + Binnner.BinList.get(row).MinOffset));
                }
                if (column == 1) {
                    return Integer.toString((int) (0.5 + Binnner.BinList.get(row).MaxOffset));
                }
                if (column == 2) {
                    return Integer.toString(Binnner.BinList.get(row).Count);
                }
                if (column == 3) {
                    // Every row shows "Off" here when signed binning is off.
                    if (!Binnner.SignedOffset) {
                        return "Off";
                    }
                    if (Binnner.BinList.get(row).Sign >= 0) {
                        return "Positive";
                    } else {
                        return "Negative";
                    }
                }
                return "error";
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
            return "Error";
        }
    }
    protected OffsetBinTableModel m_offsetBinList = new OffsetBinTableModel();
    protected JTextField m_txtBinSize = new JTextField("100");
    protected JCheckBox m_chkSignedOffset = new JCheckBox("Use signed offset");
    protected JButton m_btnBin = new JButton("Perform binning");
    protected JProgressBar m_progress = new JProgressBar();
    protected JButton m_btnNext = new JButton("Next");
    protected JButton m_btnPrev = new JButton("Previous");
    /**
     * Set while code changes the selection itself so valueChanged doesn't load the bin a second
     * time. Starts true, so selection events before the first binning are ignored.
     */
    protected boolean m_ignoreTable = true;
    /**
     * When true, selection changes only broadcast and loadSelected does nothing, leaving a
     * listener to call populateEnsemble with its own ensemble.
     */
    protected boolean m_noAutoLoad = false;

    protected ScrollTable m_scrollTable = new ScrollTable();

    protected Ensemble m_ensemble = new Ensemble();

    public Ensemble getEnsemble() {
        return m_ensemble;
    }

    protected GenericObjectListener m_listener = new GenericObjectListener();

    public GenericObjectListener listener() {
        return m_listener;
    }

    /**
     * The navigation buttons are built and wired only when includeNavButtons is true; otherwise
     * the owner must call goToNext/goToPrev itself.
     */
    public OffsetBinNavigationWidget(boolean includeNavButtons, boolean noAutoLoad) {
        super(Direction.Vertical, 0, null);
        try {
            m_noAutoLoad = noAutoLoad;
            GridLayoutWidget grid = createGridLayoutWidget(0, "Create offset bins", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Offset bin size (ft/m)"), m_txtBinSize);
            grid.addSimple(row++, m_chkSignedOffset, new JLabel("   "));
            grid.addSimple(row++, m_btnBin, m_progress);
            m_progress.setMaximum(100);
            if (includeNavButtons) {
                grid = createGridLayoutWidget(0, "Navigation", 0);
                row = 0;
                grid.addSimple(row++, m_btnPrev, m_btnNext);
                m_btnNext.addActionListener(this);
                m_btnPrev.addActionListener(this);
            }
            m_btnBin.addActionListener(this);

            // Single selection, since populateEnsemble reads just one selected row.
            m_scrollTable.table().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_scrollTable.table().getSelectionModel().addListSelectionListener(this);
            m_scrollTable.table().setModel(m_offsetBinList);

            addComponent(m_scrollTable, 10);
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            if (m_ignoreTable) {
                return;
            }
            // Only react to the offset bin table
            if (e.getSource() != m_scrollTable.table().getSelectionModel()) {
                return;
            }
            if (!m_ignoreTable) {
                // With auto-load off, listeners get the broadcast and decide themselves whether to
                // populate.
                if (m_noAutoLoad) {
                    m_listener.broadcast(this, null);
                    return;
                }
                loadSelected();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void loadSelected() {
        try {
            if (m_noAutoLoad) {
                return;
            }
            populateEnsemble(m_ensemble, true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Clears the target ensemble before checking the selection, so no selection or an out-of-range
     * row leaves it empty and sends no broadcast. Otherwise the project loads the first Count
     * indices of the bin's array into the ensemble, which is then sorted on the listed headers.
     */
    public void populateEnsemble(Ensemble ensemble, boolean emitSignal) {
        try {
            int row = m_scrollTable.table().getSelectedRow();
            int num = m_offsetBinList.Binnner.BinList.size();
            ensemble.clearTraces(false);
            if (row < 0 || row >= num) {
                return;
            }
            OffsetBin bin = m_offsetBinList.Binnner.BinList.get(row);
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            project.ensemble_Indices(ensemble, bin.TraceTableIndex, bin.Count, true);

            ensemble.sortInt(0, "Trace", "Bin2D", "Trace", "TraceCode");
            if (emitSignal) {
                m_listener.broadcast(this, null);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Called by the binner as its monitor. paintImmediately is needed because the scans run inside
     * the button's event handler, which blocks normal repainting until binning ends.
     */
    public void setPercentDone(double percent) {
        try {
            m_progress.setValue((int) percent);
            m_progress.paintImmediately(0, 0, 600, 30);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Scanner messages are ignored; only the percentage is shown.
     */
    public void setMessage(String message) {
    }

    /**
     * Row 0 is selected while m_ignoreTable is still true, so the bin is loaded once, through the
     * explicit loadSelected call at the end.
     */
    public void bin() {
        try {
            m_ignoreTable = true;
            // OffsetBinner.bin raises any size below 10 to 10, so an entry of 5 still bins at 10.
            int binSize = Tools_Widget.extractInteger(m_txtBinSize, 50, 1, 5000);
            m_offsetBinList.Binnner.SignedOffset = m_chkSignedOffset.isSelected();
            m_offsetBinList.Binnner.bin(this, binSize);
            m_progress.setValue(0);
            m_offsetBinList.fireTableStructureChanged();
            m_progress.setValue(0);
            m_offsetBinList.fireTableStructureChanged();
            m_scrollTable.table().setRowSelectionInterval(0, 0);
            m_ignoreTable = false;
            loadSelected();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * With no selection getSelectedRow returns -1, so Next selects row 0; on the last row it does
     * nothing. The selection moves with m_ignoreTable set so valueChanged skips it, and loading
     * happens only when load is true.
     */
    public void goToNext(boolean load) {
        try {
            int num = m_offsetBinList.Binnner.BinList.size();
            if (num < 1) {
                return;
            }
            int row = m_scrollTable.table().getSelectedRow();
            if (row >= num - 1) {
                return;
            }
            m_ignoreTable = true;
            m_scrollTable.table().setRowSelectionInterval(row + 1, row + 1);
            m_ignoreTable = false;
            if (load) {
                loadSelected();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Stops at row 0, and does nothing when no row is selected (row -1).
     */
    public void goToPrev(boolean load) {
        try {
            int num = m_offsetBinList.Binnner.BinList.size();
            if (num < 1) {
                return;
            }
            int row = m_scrollTable.table().getSelectedRow();
            if (row < 1) {
                return;
            }
            m_ignoreTable = true;
            m_scrollTable.table().setRowSelectionInterval(row - 1, row - 1);
            m_ignoreTable = false;
            if (load) {
                loadSelected();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Dispatches on the event source; any other source is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        try {

            if (e.getSource() == m_btnBin) {
                bin();
                return;
            }
            if (e.getSource() == m_btnPrev) {
                goToPrev(true);
                return;
            }
            if (e.getSource() != m_btnNext) {
                return;
            }
            goToNext(true);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
