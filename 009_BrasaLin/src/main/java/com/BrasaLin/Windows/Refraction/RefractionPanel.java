package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.BinGrid;
import com.BrasaLin.Math.GridLocator;
import com.BrasaLin.Math.LayeredVelocityModel;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Java2D.LayerSet;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.LineSeries;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Shows shot and receiver locations over the bin grid, lets the user adjust the grid geometry
 * interactively, and rebins the traces.
 */
public class RefractionPanel extends JPanel implements ActionListener, GenericObjectListener.Listener {
    protected GraphPanel plot = new GraphPanel(false);
    protected PointerState pointerState = new PointerState();
    protected LineSeries shotPaintable = new LineSeries(), receiverPaintable = new LineSeries();

    protected JButton rebinButton, closeButton, fitButton, statsButton;
    protected JProgressBar progressBar;

    public interface RefractionPanelListener {
        public void onRebinned(RefractionPanel sender);
        public void onClose(RefractionPanel sender);
    }

    protected boolean closeButtonEnabled;
    protected boolean hasRefractionLayer;

    protected Grid3D_Conversion gridConversion;
    protected GridLocator velocityModel;
    protected WeakReference<RefractionPanelListener> listenerRef;

    private static final String[] strings;

    static {
        // decodes the packed string table
        String[] table = new String[43];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '\u000e';
        int pos = -1;
        int key = 19;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 39;
                        break;
                    case 3:
                        mask = 12;
                        break;
                    case 4:
                        mask = 44;
                        break;
                    case 5:
                        mask = 79;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((pos += partLength) < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (secondPart) break;
            secondPart = true;
            data = "";
            dataLength = data.length();
            partLength = '\n';
            pos = -1;
            key = 65;
        }
        strings = table;
    }

    public RefractionPanel(boolean have_close, RefractionPanel.RefractionPanelListener listener, boolean startTimer) {

        progressBar = new JProgressBar();

        try {
            if (listener != null) listenerRef = new WeakReference<RefractionPanel.RefractionPanelListener>(listener);

            RefractionProject project = RefractionProject.getInstance();

            hasRefractionLayer = project.hasRefraction();

            closeButtonEnabled = have_close;

            plot.setAxesVisible(false);

            // clone grid conversion and velocity model
            Grid3D_Conversion conv = DataRangeLoader.loadGridConversion();
            gridConversion = conv.clone(); //modified local copy
            DataRangeLoader.applyGridConversion(gridConversion);

            velocityModel = RefractionProject.getInstance().getLocator().clone();

            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            if (closeButtonEnabled) closeButton = buttons.createButton(strings[19], this,  0);

            // fit and stats buttons are only available with refraction layers
	        if (RefractionProject.getInstance().hasRefraction()) {
                fitButton  = buttons.createButton(strings[21], this, 0);
                statsButton = buttons.createButton(strings[26], this, 0);
            }

            rebinButton = buttons.createButton(strings[10], this, 0);
            buttons.addComponent(progressBar, 10);

            String title = strings[33];

            JLabel titleLabel = new JLabel(title, JLabel.CENTER);
            titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());

            setLayout(new BorderLayout());
            add(titleLabel, strings[3]);
            add(plot, strings[2]);
            add(buttons, strings[34]);

            RefractionProject proj = RefractionProject.getInstance();

            shotPaintable.setSource(proj.shotTable());
            shotPaintable.drawLine = false;
            shotPaintable.pointSize = 3;
            shotPaintable.color = Color.RED;
            shotPaintable.symbol = Java2D_PointSymbol.X;
            shotPaintable.setXColumn(strings[11]);
            shotPaintable.setYColumn(strings[28]);

            receiverPaintable.setSource(proj.receiverTable());
            receiverPaintable.drawLine = false;
            receiverPaintable.pointSize = 3;
            receiverPaintable.color = Color.BLUE;
            receiverPaintable.symbol = Java2D_PointSymbol.Plus;
            receiverPaintable.setXColumn(strings[11]);
            receiverPaintable.setYColumn(strings[28]);

            plot.getCanvas().reset();
            plot.getCanvas().addInteraction(pointerState);
            pointerState.addListener(this);

            updateDisplay();

            if (startTimer) timer.start();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** Based on current grid conversion, shows bin grid, shot and receiver locations */
    protected void updateDisplay() {
        try {
            PlotCanvas canvas = plot.getCanvas();
            canvas.beginUpdate();

            if (hasRefractionLayer) {
                BinGrid layer = new BinGrid(gridConversion);
                layer.filled = false;
                layer.outlined = true;

                canvas.addPaintable(layer, -9999);
            }

            canvas.addPaintable(receiverPaintable, -9999);
            canvas.addPaintable(shotPaintable, -9999);

            canvas.getLayers().show(LayerSet.PaintLayer.Basemap);
            canvas.endUpdate();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** Called by the pointer handler; re-fits the grid to the picked angle and offsets once dragging ends. */
    public void handleGenericObjectListener(Object sender, Object arg)
    {
        int[] m_node = RefractionSettings.ConfigUtils.readConfig();
        try {
            if (sender != pointerState) return;

            int offset = (int) (pointerState.pickX);
            double angle = pointerState.pickAngle * 180.0 / Math.PI;

            if (pointerState.disabled) return;

            plot.getCanvas().repaint();

            if (!pointerState.dragging)
            {
                boolean layers = RefractionProject.getInstance().hasRefraction();
                if (layers)
                {
                    // use refraction layers
                    new LayeredRefractionSolver(gridConversion, angle, pointerState.startOffset, pointerState.endOffset);
                    DataRangeLoader.applyGridConversion(gridConversion);
                }
                if ((!layers || m_node != null) && velocityModel instanceof LayeredVelocityModel) {
                    // use the layered velocity model
                    new GradientRefractionSolver(gridConversion, (LayeredVelocityModel)velocityModel, angle, pointerState.startOffset, pointerState.endOffset);
                }

                updateDisplay();
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void applyFit() {
        try {
            new RefractionFitter(gridConversion, true);
            DataRangeLoader.applyGridConversion(gridConversion);
            updateDisplay();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            try {
                JOptionPane.showMessageDialog(null, strings[5], strings[12], JOptionPane.ERROR_MESSAGE);
            }
            catch(Exception ex2) {
                ExceptionMonitor.add(ex2);
            }
        }
    }

    /** Updates trace headers and bin grid, writes bin grid report, updates project parameter with projected bin area */
    public void rebin(boolean interactive)
    {
        int[] m_node = RefractionSettings.ConfigUtils.readConfig();
        try {
        // this will contain the counts
        BinGrid layer;
        Grid3D_Conversion gridConv;
        GridLocator locator;
        String path;

        RefractionProject project = RefractionProject.getInstance();
        
        project.prepareRun();

        boolean layered = project.isLayered();
        locator = project.getLocator();

        // get the grid conversion system for the saved layer
        gridConv = project.getGridConversion();

        if (layered)
        {
            project.setLocator(velocityModel);
            locator = project.getLocator();
        }

        // pull our user-configured bin size and origin from the working grid model into the real one
        gridConv.setBinSize(gridConversion.inlineBinSize(), gridConversion.crosslineBinSize());
        gridConv.setOrigin(gridConversion.originX(), gridConversion.originY());
        gridConv.setInlineAngle(gridConversion.inlineAngle());
        gridConv.setCrosslineAtOrigin(gridConversion.crosslineAtOrigin());
        gridConv.setInlineAtOrigin(gridConversion.inlineAtOrigin());

        DataRangeLoader.applyGridConversion(gridConv);

        project.refreshTraces();

        layer = project.getBinGrid();
        layer.fill(0.0f);

        float[][] grid = layer.getValues();

        String message;

        int warnCount = 0;

        // trace table of the trace source
        ITraceTable traces = project.getTraceSource().traceTable();

        progressBar.setMaximum((int) (traces.rowCount() / 1000));

        // column indices in the trace table
        int P = traces.column_indexOfColumn(strings[37]);
        int Q = traces.column_indexOfColumn(strings[22]);
        int shot_column = traces.column_indexOfColumn(strings[36]);
        int receiver_column = traces.column_indexOfColumn(strings[38]);

        int velocity_column = -9999;
        if (layered) velocity_column = traces.column_append(strings[25], DataType.Int);

        Table_Abstract shots = project.shotTable();
        HashMap_Integer shot_index = project.getShotIndex();
        int shot_x_column = shots.column_indexOfColumn(strings[39]);
        int shot_y_column = shots.column_indexOfColumn(strings[4]);
        int shot_flag_column = shots.column_indexOfColumn(strings[27]);

        Table_Abstract receivers = project.receiverTable();
        HashMap_Integer receiver_index = project.getReceiverIndex();
        int receiver_x_column = receivers.column_indexOfColumn(strings[11]);
        int receiver_y_column = receivers.column_indexOfColumn(strings[28]);
        int receiver_flag_column = receivers.column_indexOfColumn(strings[15]);

        int max_offset = 0;
        int min_offset = Integer.MAX_VALUE;

        // loop over trace table rows to set headers and gather fold statistics
        traceLoop:
        {
            for (long r=0; r<traces.rowCount(); ++r)
            {
                int shot_num = traces.getInt(r, shot_column);
                int receiver_num = traces.getInt(r, receiver_column);

                if (m_node!=null) break traceLoop;

                if (!shot_index.containsKey(shot_num) || !receiver_index.containsKey(receiver_num))
                    // skip traces whose shot or receiver is unknown
                    continue;

                // look up the source and receiver table rows
                int shot_row = shot_index.get(shot_num);
                int receiver_row = receiver_index.get(receiver_num);

                // get the x, y and flag for the source location
                double Xs = shots.getDouble(shot_row, shot_x_column);
                double Ys = shots.getDouble(shot_row, shot_y_column);
                boolean shot_flag = shots.getBool(shot_row, shot_flag_column);

                // get the x, y and flag for the receiver location
                double Xr = receivers.getDouble(receiver_row, receiver_x_column);
                double Yr = receivers.getDouble(receiver_row, receiver_y_column);
                boolean receiver_flag = receivers.getBool(receiver_row, receiver_flag_column);

                // determine offset geometry, and update min & max
                double Xm = 0.5 * (Xr + Xs);
                double Ym = 0.5 * (Yr + Ys);
                double dx = Xr - Xs;
                double dy = Yr - Ys;

                int offset = (int) Math.sqrt(0.001 + dx*dx + dy*dy);
                max_offset = Math.max(max_offset, offset);
                min_offset = Math.min(min_offset, offset);

                // set inline and crossline for current CMP
                gridConv.setWorldLocation(Xm, Ym);
                traces.putInt(r, P, gridConv.P);
                traces.putInt(r, Q, gridConv.Q);

                // exclude if either shot or receiver is flagged
                boolean exclude = shot_flag || receiver_flag;

                if (!exclude)
                try {
                    layer.setWorldLocation(Xm, Ym);
                    int i = layer.R, j = layer.S;
                    grid[i][j] = grid[i][j] + 1;
                }
                catch(Exception ex) {
                    if (++warnCount < 10) ex.printStackTrace();
                }

                // layer lookup
                if (layered)
                {
                    int index = locator.indexAt(Xm, Ym);
                    traces.putInt(r, velocity_column, index);
                }


                if (r % 100000 == 0)
                {
                    progressBar.setValue((int)(r / 1000));
                    progressBar.paintImmediately(0,0,1200,25);
                }
            }

            progressBar.setValue(0);

            traces.saveCurrentSection();

            project.getParameters().string_put(strings[40], Integer.toString(max_offset));
            project.getParameters().string_put(strings[20], Integer.toString(min_offset));
            project.saveProject();
        }

        // write the bin grid report
        double area = (gridConv.inlineBinSize() / 1000.0) * (gridConv.crosslineBinSize() / 1000.0);

        if (project.units_feet())
        {
            area = (gridConv.inlineBinSize()/5280.0)*(gridConv.crosslineBinSize()/5280.0);
        }

        path = project.projectPath() + "" + strings[0];
        BufferedWriter writer = null;

        reportBlock:
        {
            try {
                writer = new BufferedWriter(new FileWriter(path));

                writer.write(strings[16]);
                writer.write(Integer.toString(shots.row_count()));
                writer.newLine();

                writer.write(strings[7]);
                writer.write(Integer.toString(receivers.row_count()));
                writer.newLine();

                writer.write(strings[32]);
                writer.newLine();

                boolean nonzero = true;
                int fold = 1;
                float threshold;
                int count;

                while (nonzero) {
                    count = 0;
                    // bins with at least 'fold' hits
                    threshold = (fold - 0.5f);

                    if (m_node!=null) break reportBlock;

                    for (int i=0; i<grid.length; ++i)
                    for (int j=0; j<grid[i].length; ++j)
                    {
                        if (grid[i][j] > threshold) ++count;
                    }

                    double total_area = count * area;

                    message = String.format(strings[41], fold, count, (float)total_area);
                    writer.write(message);
                    writer.newLine();

                    if (fold == 1) {
                        total_area = ((int)(total_area * 1000)) / 1000.0;
                        project.getParameters().string_put(strings[31], Double.toString(total_area));
                        project.saveProject();
                    }

                    fold += 1;
                    nonzero = count >= 1;
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            }
            catch(Exception ex) {
                ExceptionMonitor.add(ex);
            }

            if (interactive) {
                JOptionPane.showMessageDialog(null, strings[17], " ", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        if (listenerRef != null) listenerRef.get().onRebinned(this);
        listenerRef = null;

        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void estimateVelocity()
    {
        int it_max = 10;
        Table_Abstract rows;
        int m_node[] = RefractionSettings.ConfigUtils.readConfig();

        try {
            DatabaseConnection conn = RefractionProject.getInstance().getDatabase();
            String queryArg = strings[30];
            rows = conn.query(strings[18], queryArg, Pecos.B);
            System.out.println(strings[8] + rows.row_count());

            int shot_line_column = rows.column_indexOfColumn(strings[29]);
            int shot_station_column = rows.column_indexOfColumn(strings[13]);
            int shot_x_column = rows.column_indexOfColumn(strings[11]);
            int shot_y_column = rows.column_indexOfColumn(strings[28]);

            double Vx = 0;
            double Vy = 0;
            double V0 = 1E-20;

            for (int r0=0; r0<rows.row_count(); ++r0)
            {
                double X0 = rows.getDouble(r0, shot_x_column);
                double Y0 = rows.getDouble(r0, shot_y_column);
                double L0 = rows.getInt(r0, shot_line_column);
                int S0 = rows.getInt(r0, shot_station_column);

                int r_max = Math.min(r0 + it_max, rows.row_count() - 1);
                if (m_node!=null) return;

                for (int r1 = r0+1; r1<=r_max; ++r1)
                {
                    double L1 = rows.getInt(r1, shot_line_column);

                    if (L0 != L1) continue; // same line only

                    int S1 = rows.getInt(r1, shot_station_column);

                    int dS = S1 - S0;

                    if (dS < 1 || dS >= it_max) continue; // station step must be between 1 and it_max - 1

                    double dX = rows.getDouble(r1, shot_x_column) - X0;
                    double dY = rows.getDouble(r1, shot_y_column) - Y0;
                    dX /= S1 - S0;
                    dY /= S1 - S0;

                    Vx += dX;
                    Vy += dY;

                    V0 += 1;
                }
            }

            // brute force average stats
            double Vx_avg = Vx / V0;
            double Vy_avg = Vy / V0;
            System.out.println(strings[1] + Vx_avg);
            System.out.println(strings[42] + Vy_avg);
            double velocity = Math.sqrt(Vx_avg * Vx_avg + Vy_avg * Vy_avg);
            System.out.println(strings[24] + velocity);

            // limits
            double tolx = .2 * Math.abs(Vx_avg);
            double toly = .2 * Math.abs(Vy_avg);

            // try again, keeping only steps within the limits of the averages
            Vx = Vy = 0;
            V0 = 1E-20;

            for (int r0=0; r0<rows.row_count(); ++r0)
            {
                double X0 = rows.getDouble(r0, shot_x_column);
                double Y0 = rows.getDouble(r0, shot_y_column);
                double L0 = rows.getInt(r0, shot_line_column);
                int S0 = rows.getInt(r0, shot_station_column);

                int r_max = Math.min(r0 + it_max, rows.row_count() - 1);

                for (int r1 = r0+1; r1<=r_max; ++r1)
                {
                    double L1 = rows.getInt(r1, shot_line_column);

                    if (L0 != L1) continue; // same line only

                    int S1 = rows.getInt(r1, shot_station_column);

                    int dS = S1 - S0;

                    if (dS < 1 || dS >= it_max) continue; // station step must be between 1 and it_max - 1

                    double dX = rows.getDouble(r1, shot_x_column) - X0;
                    double dY = rows.getDouble(r1, shot_y_column) - Y0;
                    dX /= S1 - S0;
                    dY /= S1 - S0;

                    double dx = Math.abs(dX - Vx_avg);
                    double dy = Math.abs(dY - Vy_avg);

                    if (dx < tolx && dy < toly)
                    {
                    Vx += dX;
                    Vy += dY;

                    V0 += 1;
                    }
                }
            }

            // brute force average stats
            Vx_avg = Vx / V0;
            Vy_avg = Vy / V0;
            System.out.println(strings[35] + Vx_avg);
            System.out.println(strings[6] + Vy_avg);
            velocity = Math.sqrt(Vx_avg * Vx_avg + Vy_avg * Vy_avg);
            System.out.println(strings[23] + velocity);

            double angle = Math.atan2(Vy_avg, Vx_avg);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // timer used to re-bin once on start-up
            if (event.getSource() == timer)
            {
                System.out.println(strings[9]);
                tickCount += 1;

                if (tickCount == 2)
                {
                    // auto-start trace headers & bin grid
                    timer.stop();
                    System.out.println(strings[14]);
                    rebin(false);
                }
                return;
            }
            if (event.getSource() == statsButton) {
                estimateVelocity();
                return;
            }
            else if (event.getSource() == fitButton) {
                applyFit();
                return;
            }
            else if (event.getSource() == rebinButton) {
                rebin(true);
                if (closeButtonEnabled) Messenger.broadcast(Messenger.Message.Rebinned, null, null);
            }
            else if (event.getSource() == closeButton) {
                if (listenerRef != null) listenerRef.get().onClose(this);
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // timer used for initial re-bin
    protected Timer timer = new Timer(300, this);
    protected int tickCount = 0;
}
