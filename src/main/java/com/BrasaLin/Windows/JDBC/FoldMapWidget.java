/*
 * Builds a fold map that counts, in each cell of a project grid, the traces whose offset is in a
 * chosen range and, when asked, whose first-break pick is valid. compute takes an empty grid from
 * the project and runs a FoldScanner over the project trace table, passing this widget as the
 * progress monitor, then broadcasts through m_listener. Toggling the display checkbox also
 * broadcasts. getFoldMap returns the grid only while that box is ticked.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_ScannerBase;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class FoldMapWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor
{
    /**
     * work reads the current trace's m_offset, m_fbp, m_midX and m_midY fields inherited from
     * TraceTable_ScannerBase and adds one to the grid cell under the trace midpoint.
     */
    protected class FoldScanner extends TraceTable_ScannerBase
    {
        protected double m_min;
        protected double m_max;
        protected Grid3D m_grid;
        protected boolean m_needPick;

        public FoldScanner(double min, double max, boolean needPick, Grid3D grid)
        {
            try {
                m_min = min;
                m_max = max;
                m_grid = grid;
                m_needPick = needPick;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        public void work() throws Exception
        {
            try {
                // The range is half-open, so with max 30000 a trace at offset 30000 is not
                // counted, while one at offset min is.
                if (m_offset < m_min || m_offset >= m_max) return;
                if (m_needPick) {
                    // A pick below 1.0 counts as missing, so that trace is skipped.
                    if (m_fbp < 1.0f) return;
                }
                // Sets InlineGridIndex and CrosslineGridIndex for the midpoint. The checks that
                // follow skip midpoints that fall outside the grid.
                m_grid.setWorldLocation(m_midX, m_midY);
                float [][] data = m_grid.data();
                int i = m_grid.InlineGridIndex;
                int c = m_grid.CrosslineGridIndex;
                if (i < 0 ) return;
                if (i >= m_grid.numInline()) return;
                if (c < 0 ) return;
                if (c >= m_grid.numCrossline()) return;
                data[i][c]++;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        public void finishScan() throws Exception
        {
        }
    }

    protected GenericObjectListener m_listener = new GenericObjectListener();
    public GenericObjectListener listener() { return m_listener; }

    protected JCheckBox m_chkDisplay = new JCheckBox("Display fold (if computed)");
    protected JTextField m_txtMin = new JTextField("0");
    protected JTextField m_txtMax = new JTextField("30000");
    protected JCheckBox m_chkNeedPick = new JCheckBox("Require valid pick");
    protected JProgressBar m_progress = new JProgressBar();
    protected JButton m_btnCompute;

    protected Grid3D m_grid;


    public FoldMapWidget()
    {
        super(LinearLayoutWidget.Direction.Vertical, 0, null);
        try {
            addComponent(m_chkDisplay, 0);
            m_chkDisplay.addActionListener(this);
            GridLayoutWidget grid = createGridLayoutWidget(0, 0);
            grid.addSimple(0, new JLabel("Min offset"), m_txtMin);
            grid.addSimple(1, new JLabel("Max offset"), m_txtMax);
            grid.addSimple(2, new JLabel(" "), m_chkNeedPick);
            m_btnCompute = createButton("Compute fold map", this, 0);

            addComponent(m_progress, 0);
            // The scale runs 0 to 1000 because setPercentDone multiplies by 10, so 42.5 percent
            // shows as 425.
            m_progress.setMaximum(1000);
            m_progress.setMinimum(0);

            addStretch(10);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void setPercentDone(double percent)
    {
        try {
            if (m_progress != null) {
                m_progress.setValue((int)(10.0*percent));
                // Repaints the bar area at once rather than waiting for a queued repaint.
                m_progress.paintImmediately(0, 0, 777, 33);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    public void setMessage(String message)
    {
    }

    /**
     * Returns null while the box is unticked, so listeners get no map to draw.
     */
    public Grid3D getFoldMap()
    {
        try {
            if (!m_chkDisplay.isSelected()) return null;
            return m_grid;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected void compute()
    {
        try {
            m_grid = RefractionStaticsProject.singleton().getEmptyGrid3D();
            // Ticks the display box before the broadcast below, so listeners calling getFoldMap
            // receive the new grid.
            m_chkDisplay.setSelected(true);
            double min = Tools_Widget.extractDouble(m_txtMin, 0.0, 0.0, 100000.0);
            // The bounds for max are tied to min (min + 1.0 to min + 100000.0).
            double max = Tools_Widget.extractDouble(m_txtMax, 30000.0, min + 1.0, min + 100000.0);
            FoldScanner scanner = new FoldScanner(min, max, m_chkNeedPick.isSelected(), m_grid);
            ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            scanner.scan(table, this);

            // Resets the bar once the scan has returned.
            m_progress.setValue(0);
            m_listener.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
    }

    public void actionPerformed(ActionEvent e)
    {
        try {
            if (e.getSource() == m_btnCompute) {
                compute();
                return;
            }
            if (e.getSource() != m_chkDisplay) return;
            // Toggling display tells listeners to fetch getFoldMap again, which gives the grid or
            // null.
            m_listener.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
