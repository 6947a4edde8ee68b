/*
 * Lets the user limit traces by azimuth. The user picks a direction and an acceptance angle in
 * degrees, with an optional second sector 180 degrees opposite, and a small pie display shows the
 * result. prepEnsemble reads the text fields, configures an AzimuthSelector in radians and sets
 * each trace's AzimuthAccepted flag from its Azimuth header value. Text fields and sliders are
 * kept in step in both directions. m_ignoreSliderChangeEvent stops a slider moved by code from
 * echoing back into the text or broadcasting. Every user change and every forwarded event is
 * broadcast through m_listener.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Arc2D;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AzimuthSelectorWidget extends LinearLayoutWidget implements ComponentListener, ActionListener, ChangeListener, GenericObjectListener.Listener {
    /**
     * Draws the whole disc in DeadColor, then covers the accepted sector in OkColor. Direction and
     * Angle are in degrees and are set by prepEnsemble.
     */
    protected class AzDispWidget extends JPanel {
        public AzDispWidget() {
            super();
        }
        public double Direction = 0;
        public double Angle = 45;
        public Color BackColor = Color.LIGHT_GRAY;
        public Color DeadColor = Color.RED;
        public Color OkColor = Color.GREEN;
        public boolean Symmetric = false;
        
        public void paintComponent(Graphics g) {
            try {
                Dimension size = this.getSize();
                Graphics2D g2d = (Graphics2D) g;
                g2d.setColor(BackColor);
                g2d.fillRect(0, 0, size.width, size.height);

                int midx = size.width / 2;
                int midy = size.height / 2;
                // Keeps a 5 pixel margin inside the shorter side; the 70 by 70 size set in the
                // constructor gives a radius of 30.
                int radius = Math.min(midx, midy) - 5;

                g2d.setColor(DeadColor);
                g2d.fillOval(midx - radius, midy - radius, 2*radius, 2*radius);

                g2d.setColor(OkColor);
                // Arc2D measures angles in degrees counterclockwise from the positive X axis, so
                // starting at Direction - Angle/2 with extent Angle centres the wedge on
                // Direction. For example, Direction 90 and Angle 45 fill from 67.5 to 112.5,
                // pointing up.
                Arc2D pie = new Arc2D.Double(midx - radius, midy - radius, 2*radius, 2*radius, Direction - Angle / 2.0, Angle, Arc2D.PIE);
                g2d.fill(pie);
                if (Symmetric) {
                    // The same wedge rotated by 180 degrees, drawn only when shot/receiver
                    // symmetry is on.
                    pie = new Arc2D.Double(midx - radius, midy - radius, 2*radius, 2*radius, 180 + Direction - Angle / 2.0, Angle, Arc2D.PIE);
                    g2d.fill(pie);
                }
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }
    }

    protected GenericObjectListener m_listener = new GenericObjectListener();
    public GenericObjectListener listener() { return m_listener; }

    protected JCheckBox m_chkOn = new JCheckBox("Apply azimuth limitations");
    protected JCheckBox m_chkSymmetric = new JCheckBox("Apply shot/receiver symmetry");
    protected JSlider m_slideDirection = new JSlider();
    protected JSlider m_slideAngle = new JSlider();
    protected JTextField m_txtDirection = new JTextField("0");
    protected JTextField m_txtAngle = new JTextField("45");
    protected AzDispWidget m_widget = new AzDispWidget();
    protected LinearLayoutWidget m_dirWidget;
    protected LinearLayoutWidget m_angleWidget;

    public AzimuthSelectorWidget() {
        super(LinearLayoutWidget.Direction.Vertical, 3, "Trace azimuth selection (degrees, X axis is zero)");
        try {
            //widget
            LinearLayoutWidget top = createHorizontal(3, null, 0);
            top.addComponent(m_chkOn, 1);
            top.addComponent(m_chkSymmetric, 1);

            LinearLayoutWidget bottom = createHorizontal(3, null, 10);
            m_dirWidget = bottom.createVertical(0, "", 5);
            m_dirWidget.addComponent(new JLabel("Direction"), 0);
            m_dirWidget.addComponent(m_txtDirection, 0);
                m_dirWidget.addComponent(m_slideDirection, 0);
                m_dirWidget.addStretch(10);
            m_angleWidget = bottom.createVertical(0, "", 5);
            m_angleWidget.addComponent(new JLabel("Acceptance"), 0);
            m_angleWidget.addComponent(m_txtAngle, 0);
                m_angleWidget.addComponent(m_slideAngle, 0);
                m_angleWidget.addStretch(10);
                JLabel lbl = new JLabel("");
                // Takes its background from a fresh label so the area behind the disc matches
                // other labels.
                m_widget.BackColor = lbl.getBackground();
            bottom.addComponent(m_widget, 5);

            int w = 70;
            int h = 70;
            m_widget.setMinimumSize(new Dimension(w, h));
            m_widget.setPreferredSize(new Dimension(w, h));

            // Slider ranges are 0..359 for direction and 0..180 for angle, and their starting
            // values match the initial text "0" and "45".
            m_slideDirection.setMinimum(0);
            m_slideDirection.setMaximum(359);
            m_slideDirection.setValue(0);
            m_slideAngle.setMinimum(0);
            m_slideAngle.setMaximum(180);
            m_slideAngle.setValue(45);

            m_slideDirection.addChangeListener(this);
            m_slideAngle.addChangeListener(this);

            m_chkOn.addActionListener(this);
            m_chkSymmetric.addActionListener(this);
            m_txtDirection.addActionListener(this);
            m_txtAngle.addActionListener(this);

            // Limits start switched off, so the four value controls start disabled;
            // actionPerformed enables them when the box is checked.
            m_chkOn.setSelected(false);
            m_txtDirection.setEnabled(m_chkOn.isSelected());
            m_slideDirection.setEnabled(m_chkOn.isSelected());
            m_txtAngle.setEnabled(m_chkOn.isSelected());
            m_slideAngle.setEnabled(m_chkOn.isSelected());

            this.addComponentListener(this);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    protected AzimuthSelector m_azimuthSelector = new AzimuthSelector();
    /**
     * Sets AzimuthAccepted on every trace. When setShowTrace is true it also clears
     * PlotData.ShowTrace for rejected traces. A null ensemble is ignored.
     */
    public void prepEnsemble(Ensemble ensemble, boolean setShowTrace) {
        try {
            if (ensemble == null)
                return;

            // Marks all traces as accepted first, so if the limits are off or the ensemble has no
            // Azimuth header, every trace ends up accepted.
            for (int n = 0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                trace.AzimuthAccepted = true;
            }

            // The returns here leave every trace accepted and skip the display update below.
            if (!m_chkOn.isSelected())
                return;

            // cannot apply to certain ensemble types
            if (!ensemble.dictionary().containsEntry("Trace", "Azimuth"))
                return;

            // Reads degrees from the text, with 0 and 45 passed as fallbacks and -720..720 and
            // 0..180 as the bounds, and converts them to radians. For example, "90" gives π/2.
            double dir = Math.PI*Tools_Widget.extractDouble(m_txtDirection, 0, -720, 720)/180.0;
            double angle = Math.PI*Tools_Widget.extractDouble(m_txtAngle, 45, 0, 180)/180.0;
            // The selector gets radians, while the display gets the same values converted back to
            // degrees.
            m_azimuthSelector.setLimits(dir, angle, m_chkSymmetric.isSelected());
            m_widget.Angle = 180 * angle / Math.PI;
            m_widget.Direction = 180 * dir / Math.PI;
            m_widget.Symmetric = m_chkSymmetric.isSelected();
            m_widget.repaint();

            int azIndex = ensemble.dictionary().getEntryIndex("Trace" ,"Azimuth");

            for (int n = 0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                double az = trace.header().getDouble(azIndex);
                trace.AzimuthAccepted = m_azimuthSelector.accept(az);
                // Can only turn ShowTrace off, never on, so traces already hidden for other
                // reasons stay hidden.
                if (setShowTrace)
                    trace.PlotData.ShowTrace = trace.PlotData.ShowTrace && trace.AzimuthAccepted;
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Set only around slider changes made by code, so stateChanged skips the text rewrite and
     * broadcast for those changes.
     */
    protected boolean m_ignoreSliderChangeEvent = false;
    @Override
    public void stateChanged(ChangeEvent e) {
        try {
            if (m_ignoreSliderChangeEvent) return;
            if (e.getSource() == m_slideDirection) {
                m_txtDirection.setText(Integer.toString(m_slideDirection.getValue()));
            }
            if (e.getSource() == m_slideAngle) {
                m_txtAngle.setText(Integer.toString(m_slideAngle.getValue()));
            }
            // Broadcasts on every slider move, including while it is being dragged.
            m_listener.broadcast(this, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    public void setOn(boolean on) {
        m_chkOn.setSelected(on);
    }
    public boolean isOn() {
        return m_chkOn.isSelected();
    }
    /**
     * Parses the direction text as an integer within -360..360, with 0 as fallback, and returns
     * radians. For example, "180" gives π.
     */
    public double dir() {
        return Math.PI*Tools_Widget.extractInteger(m_txtDirection, 0, -360, 360)/180.0;
    }
    public void setDir(double dir) {
        try {
            // Converts radians to degrees and truncates toward zero, so 0.5 rad (about 28.6
            // degrees) becomes 28.
            int v = (int)(dir * 180 / Math.PI);
            m_txtDirection.setText(Integer.toString(v));
            // The slider limits its value to 0..359, so -90 stays in the text but the slider shows
            // 0. No broadcast happens for this change.
            m_ignoreSliderChangeEvent = true;
            m_slideDirection.setValue(v);
            m_ignoreSliderChangeEvent = false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Same as dir, but with range 0..180 and fallback 45.
     */
    public double angle() {
        return Math.PI*Tools_Widget.extractInteger(m_txtAngle, 45, 0, 180)/180.0;
    }
    public void setAngle(double angle) {
        try {
            // Truncates like setDir. The slider's 0..180 range limits the slider but not the text
            // written above.
            int v = (int)(angle * 180 / Math.PI);
            m_txtAngle.setText(Integer.toString(v));
            m_ignoreSliderChangeEvent = true;
            m_slideAngle.setValue(v);
            m_ignoreSliderChangeEvent = false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        try {
            // Fires when Enter is pressed in a text field or a check box is toggled. The angle is
            // limited to 0..180 and copied to the slider without an echo.
            if (m_txtAngle == e.getSource()) {
                int angle = (int)Tools_Widget.extractDouble(m_txtAngle, 45, 0, 180);
                angle = Math.max(angle, 0);
                angle = Math.min(angle, 180);
                m_ignoreSliderChangeEvent = true;
                m_slideAngle.setValue(angle);
                m_ignoreSliderChangeEvent = false;
            }
            if (m_txtDirection == e.getSource()) {
                // Wraps the direction into 0..359, so -90 becomes 270 and 400 becomes 40. The
                // wrapped value is then written back to the text.
                int dir = (int)Tools_Widget.extractDouble(m_txtDirection, 0, -720, 720);
                while (dir < 0) dir+=360;
                while (dir >= 360) dir-=360;
                m_txtDirection.setText(Integer.toString(dir));
                m_ignoreSliderChangeEvent = true;
                m_slideDirection.setValue(dir);
                m_ignoreSliderChangeEvent = false;
            }

            // Runs for every source, so toggling the main check box enables or disables all four
            // value controls.
            m_txtDirection.setEnabled(m_chkOn.isSelected());
            m_slideDirection.setEnabled(m_chkOn.isSelected());
            m_txtAngle.setEnabled(m_chkOn.isSelected());
            m_slideAngle.setEnabled(m_chkOn.isSelected());

            // Each action, including a symmetry toggle, tells listeners to re-apply the limits.
            m_listener.broadcast(this, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Passes any event received from another GenericObjectListener on to this widget's own
     * listeners, with this widget as the sender.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            m_listener.broadcast(this, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }
}
