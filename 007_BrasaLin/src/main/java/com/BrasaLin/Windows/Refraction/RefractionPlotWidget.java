package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.GridGeometry;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.AxisOrientation;
import com.BrasaLin.Windows.Java2D.CanvasHolder;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RefractionPlotWidget extends LinearLayoutWidget implements ActionListener
{
    protected CanvasHolder plot = new CanvasHolder(false);
    protected JTextField valueField;

    protected JButton runButton;

    //region "Construction"
    public RefractionPlotWidget() {
        super(LinearLayoutWidget.Direction.Vertical, 0, null);

        valueField = new JTextField(strings[2]);

        try {
            var layout = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

            layout.addComponent(new JLabel(strings[0]), 0);

            valueField.setMinimumSize(new Dimension(200, 20));
            valueField.setPreferredSize(new Dimension(200, 20));

            layout.addComponent(valueField, 0);

            runButton = layout.createButton(strings[1], this, 0);

            layout.addStretch(10);

            addComponent(plot, 10);

            plot.getCanvas().initialize();

        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    //endregion

    //region "Support Methods"
    protected Database loadData() {
        try {
            return RefractionProject.current().getDatabase();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        return null;
    }
    //endregion

    //region "Action Methods"
    @Override
    public void actionPerformed(ActionEvent e) {

        int saveState = RuntimeState.Counter.current();

        try {
            double velocity = Tools_Widget.extractDouble(valueField, 1000.0, 1.0, 30000.0);

            RefractionProject project = RefractionProject.current();

            GridGeometry grid = project.getGrid();

            float[][] nodes = grid.getValues();

            // Fill every grid node with the travel time for the entered value.
            for ( int iy = 0; iy < grid.numInline(); iy++) {

                if ( saveState != 0) return;

                for ( int ix = 0; ix < grid.numCrossline(); ix++) {
                    double sx = grid.getX(iy, ix);
                    double sy = grid.getY(iy, ix);
                    double sz = velocity;

                    nodes[iy][ix] = project.getTravelTimes().getTime(sx, sy, (float)sz, true);

                    if ( saveState != 0) break;

                }

            }

            plot.getCanvas().clear();
            plot.getCanvas().setGrid(grid, -9999);

            plot.getCanvas().addLayer(ColumnNames.resolve(strings[3]), -9999);
            plot.getCanvas().addLayer(ColumnNames.resolve(strings[4]), -9999);

            plot.getCanvas().getLayers().setAxis(AxisOrientation.AxisDirection.Basemap);
            plot.getCanvas().refresh();

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    //endregion

    // Decodes the string table used by this widget.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\f';
        int position = -1;
        outer:
        while (true) {
            int key = 70;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 73;
                            break;
                        case 1:
                            mask = 113;
                            break;
                        case 2:
                            mask = 29;
                            break;
                        case 3:
                            mask = 63;
                            break;
                        case 4:
                            mask = 86;
                            break;
                        case 5:
                            mask = 90;
                            break;
                        default:
                            mask = 60;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            continue outer;
                        }
                        source = "";
                        sourceLength = "".length();
                        chunkLength = '\u0004';
                        position = -1;
                        break;
                }
                key = 85;
                position++;
                chunk = source.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }

    private static final String[] strings;
}
