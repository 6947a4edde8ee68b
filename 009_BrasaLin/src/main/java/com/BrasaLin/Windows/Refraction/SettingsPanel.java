package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.BinGrid;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.AxisDirection;
import com.BrasaLin.Windows.Java2D.GraphPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SettingsPanel extends LinearLayoutWidget implements ActionListener {

    public SettingsPanel()
    {
        super(Direction.Vertical, 0, null);

        velocityField = new JTextField(strings[1]);
        try
        {
            LinearLayoutWidget buttonRow = createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);
            buttonRow.addComponent(new JLabel(strings[2]), 0);
            velocityField.setMinimumSize(new Dimension(200, 20));
            velocityField.setPreferredSize(new Dimension(200, 20));
            buttonRow.addComponent(velocityField, 0);
            computeButton = buttonRow.createButton(strings[4], this, 0);
            buttonRow.addStretch(10);

            addComponent(mapView, 10);
            mapView.getPlotCanvas().initialize();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    protected GraphPanel mapView = new GraphPanel(false);
    protected JTextField velocityField;
    protected JButton computeButton;

    static
    {
        // Decodes the string table from two blocks of length-prefixed chunks.
        final char[] chars = {93, 32, 62, 20, 38, 64, 122};
        final int charsLength = 7;
        final String[] blocks = {"", ""};
        final char[] firstLengths = {'\u0004', '\b'};
        final int[] keys = {107, 120};
        String[] decoded = new String[5];
        int count = 0;
        char[] temp;

        for (int x = 0; x < blocks.length; x++)
        {
            String block = blocks[x];
            int chunkLength = firstLengths[x];
            int pos = 0;
            while (true)
            {
                temp = block.substring(pos, pos + chunkLength).toCharArray();

                for (int y = 0; y < temp.length; y++)
                    temp[y] = (char)(temp[y]^(keys[x]^chars[y % charsLength]));

                decoded[count++] = (new String(temp)).intern();
                pos += chunkLength;
                if (pos >= block.length()) break;
                chunkLength = block.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
    }
    private static final String[] strings;

    protected DatabaseConnection getDataSource()
    {
        try
        {
            return RefractionProject.getInstance().getDatabaseConnection();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        
        int[] flags = FlowGuard.ConfigUtils.getFlags();
        try
        {
            double v = Tools_Widget.extractDouble(velocityField, 1000.0, 1.0, 30000.0);

            RefractionProject proj = RefractionProject.getInstance();
            BinGrid grid = proj.getBinGrid();
            float[][] results = grid.getValues();
            for (int i = 0; i < grid.numInline(); i++)
            {
                if (flags != null) return;
                for (int j = 0; j < grid.numCrossline(); j++)
                {
                    double x = grid.getX(i, j);
                    double y = grid.getY(i, j);
                    float time = proj.getTimeModel().getTime(x, y, (float)v, true);
                    results[i][j] = time;
                    if (flags != null) break;
                }
                if (flags != null) break;
            }

            mapView.getPlotCanvas().clearLayers();

            mapView.getPlotCanvas().addLayer(grid, -9999);
            mapView.getPlotCanvas().addLayer(DataRangeLoader.load(strings[0]), -9999);
            mapView.getPlotCanvas().addLayer(DataRangeLoader.load(strings[3]), -9999);
            mapView.getPlotCanvas().getAxisSettings().setPaintLayer(AxisDirection.PaintLayer.Basemap);
            mapView.getPlotCanvas().refresh();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
}
