/*
 * Shows a map chart with one row of controls: a label, a velocity text field and a compute button.
 * The button's action reads the velocity and visits every cell of the current RefractionSession's
 * computed field. For each cell it stores the time that the session's velocity model gives at the
 * cell's x and y, then redraws the chart with the field and two named LoopControl layers. Fixed
 * texts come from a string array that a static initializer fills at class load.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Math.ComputedField;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.ChartLayout;
import com.BrasaLin.Windows.Java2D.MapPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 ******************************************************************************
 ** Provides map plot widget.
 ******************************************************************************
 */
public class RefractionTimePanel extends LinearLayoutWidget implements ActionListener {

    /* declarations */
    protected MapPanel map;
    /**
     * Holds the velocity text and is read again on every compute.
     */
    protected JTextField velocityField;
    /**
     * Created with this panel as listener, so pressing it runs actionPerformed.
     */
    protected JButton computeButton;

    /**
     * Five entries, filled by the static initializer and read by fixed index in the constructor
     * and in actionPerformed.
     */
    private static final String[] strings;

    static {
        /* decode the string table from two blocks of length-prefixed segments */
        String[] decoded = new String[5];
        // Works like the label initializer in ProjectTablePanel, but with its own seeds, first
        // lengths and mask cycle.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 4;
        int position = -1;
        int seed = 27;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    case 4:
                        mask = 109;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // The character after a segment gives the next segment's length; when no data is left,
            // the loop moves to the second block or stops.
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Starts the second, final block from index 0 with a new seed.
            data = "";
            dataLength = data.length();
            segmentLength = 9;
            position = -1;
            seed = 100;
            lastBlock = true;
        }
        strings = decoded;
    }

    /**
     ***************************************************************************
     ** Default constructor.
     **
     ***************************************************************************
     */
    public RefractionTimePanel() {
        // Vertical layout with no spacing argument.
        super(LinearLayoutWidget.Direction.Vertical, 0, null);

        /* map */
        this.map = new MapPanel(false);

        // Created before the try, so actionPerformed can read it even if the layout below fails.
        this.velocityField = new JTextField(strings[2]);

        try {
            /* component panel */
            LinearLayoutWidget componentPanel = this.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

            componentPanel.addComponent(new JLabel(strings[4]), 0);

            // Gives the field a fixed 200 by 20 minimum and preferred size, so the row layout
            // keeps it at a usable width.
            this.velocityField.setMinimumSize(new Dimension(200, 20));
            this.velocityField.setPreferredSize(new Dimension(200, 20));
            componentPanel.addComponent(velocityField, 0);

            this.computeButton = componentPanel.createButton(strings[3], this, 0);

            componentPanel.addStretch(10);

            /* add */
            this.addComponent(this.map, 10);

            /* initialize */
            this.map.getChart().initialize();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     **************************************************************************
     ** Outputs database connection.
     **
     ** @return Database.
     **
     **************************************************************************
     */
    protected DatabaseAccess getConnection() {
        // Gives the current session's database, or null after reporting the error if the lookup
        // throws.
        try {
            return RefractionSession.current().getDatabase();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     ***************************************************************************
     ** Callback for action events.
     **
     ** @param event Event.
     **
     ***************************************************************************
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {

            /* velocity */
            final double velocity = Tools_Widget.extractDouble(this.velocityField, 1000., 1., 30000.);

            /* get computed field */
            RefractionSession engine = RefractionSession.current();
            // The same session object supplies both the field being filled and the velocity model.
            ComputedField field = engine.getComputedField();

            /* compute value */
            float[][] values = field.getValues();
            for (int i = 0; i < field.numInline(); i++) {
                for (int j = 0; j < field.numCrossline(); j++) {

                    /* position */
                    double x = field.getX(i, j);
                    double y = field.getY(i, j);

                    /* set value */
                    values[i][j] = engine.getVelocityModel().getTime(x, y, (float) velocity, true);
                }
            }

            /* update chart */
            this.map.getChart().clear();
            this.map.getChart().addLayer(field, -9999);
            // The two named layers are added after the computed field.
            this.map.getChart().addLayer(LoopControl.getLayer(strings[0]), -9999);
            this.map.getChart().addLayer(LoopControl.getLayer(strings[1]), -9999);
            // Sets the render mode before refresh, so the new layers are drawn in basemap mode.
            this.map.getChart().getLayout().setRenderMode(ChartLayout.RenderMode.Basemap);
            this.map.getChart().refresh();
        } catch (Exception e) {
            // A failure anywhere here goes to ExceptionMonitor. Cells already written keep their
            // new values, and the chart may be left cleared or only partly rebuilt.
            ExceptionMonitor.add(e);
        }

    }

}
