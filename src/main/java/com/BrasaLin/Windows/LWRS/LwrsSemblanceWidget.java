/*
 * Shows the semblance panel of one bin of a seismic profile, with an optional offset gather beside
 * it, and lets the user pick velocities on it. The user moves between bins with a bin combo box, a
 * 1-based slider and prev/next buttons that move by the chosen skip. Clicking adds or deletes
 * picks, and "Move right and pick" carries the current picks into the next bin. All navigation
 * controls share the 0-based m_selectedBin and are guarded by m_ignoreNav, so that setting one
 * control from code does not fire the others. Nothing loads until setSeismicProfile supplies a
 * profile whose semblance volume is valid, and every change to picks is saved to the profile's
 * velocity collection.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.SemblanceProfileVolume;
import com.BrasaLin.Stack.StackGizmo;
import com.BrasaLin.Stack.VelocityLocation;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_HorizontalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisWidget;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Wiggles;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_MoveoutOverlay;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing widget that lays out the axes, the semblance and gather plots and the colour bar by hand
 * on m_mainPanel, and listens to its own controls, to paint events, to colour-map changes and to
 * global messages.
 */
public class LwrsSemblanceWidget
    extends LinearLayoutWidget
    implements
        ComponentListener,
        ActionListener,
        ItemListener,
        ChangeListener,
        Java2D_Widget.Listener,
        Java2D_HorizontalColorCompositeWidget.Listener,
        GenericObjectListener.Listener,
        Messenger.Listener
{
    // Widgets
    protected Java2D_YAxisWidget            m_timeAxis;
    /**
     * Shows the selected bin's semblance, with velocity on X and time on Y, and takes the mouse
     * consumers for picking.
     */
    protected Java2D_Widget                 m_semblanceWidget;
    protected Java2D_XAxisWidget            m_semblanceAxis;
    /**
     * Shows the wiggle and moveout paintables, but only once clearAndLoadPaintables finds an
     * ensemble on the wiggle painter.
     */
    protected Java2D_Widget                 m_gatherWidget;
    protected Java2D_XAxisWidget            m_gatherAxis;
    /**
     * Colour bar whose colour array both plot widgets share, so editing it changes the colours of
     * both.
     */
    protected Java2D_HorizontalColorCompositeWidget m_horizontalColorWidget = null;

    protected JPanel                        m_mainPanel = new JPanel();

    protected JCheckBox                     m_chkShowGather = new JCheckBox("Show gather");
    protected JComboBox<String>             m_comboBin = new JComboBox<>();
    protected JButton                       m_btnPrev;
    protected JComboBox<String>             m_comboStep = new JComboBox<>();
    protected JButton                       m_btnNext;
    protected JLabel                        m_lblCount = new JLabel("");
    protected JSlider                       m_slider = new JSlider();
    /**
     * Starts true, so combo and slider events are ignored until a valid profile has been loaded.
     * It is also set to true around each setting of a control from code, so that the listeners do
     * not load the bin again.
     */
    protected boolean                       m_ignoreNav = true;
    protected JLabel                        m_lblPick = new JLabel("", JLabel.RIGHT);
    protected JButton                       m_btnClearAllPicks;
    protected JButton                       m_btnMoveRightAndPick;
    protected JButton                       m_btnMoveLeftAndPick;
    protected JButton                       m_btnMoveRightAndPickMultiple;
    protected JButton                       m_btnMoveLeftAndPickMultiple;


    protected SeismicProfile                m_profile;
    /**
     * The constructor registers its listener argument here, and listener() exposes it to other
     * code.
     */
    protected GenericObjectListener         m_listener = new GenericObjectListener();

    public GenericObjectListener listener() { return m_listener; }

    protected Ensemble                      m_ensemble;
    /**
     * Added to the gather widget by clearAndLoadPaintables, only when it holds an ensemble.
     */
    protected Java2D_Paintable_Ensemble_Wiggles  m_wigglePainter = new Java2D_Paintable_Ensemble_Wiggles();
    protected Java2D_Paintable_MoveoutOverlay m_moveoutOverlay = new Java2D_Paintable_MoveoutOverlay();

    protected Range_Double m_rangeOffset = new Range_Double();
    protected Range_Double m_rangeTime = new Range_Double();
    protected Range_Double m_rangeVelocity = new Range_Double();

    protected Java2D_UserEventConsumer_MouseMove m_mouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(1);
    /**
     * Receives every non-null ensemble passed to setEnsemble.
     */
    protected StackGizmo m_stackGizmo = new StackGizmo();
    public StackGizmo getStackGizmo() { return m_stackGizmo; }


    public LwrsSemblanceWidget(GenericObjectListener.Listener listener)
    {
        // The try wraps the whole build, so a failure part way through is only reported to
        // ExceptionMonitor and leaves a widget that is only partly built.
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        try
        {
            m_listener.addListener(listener);

            // Global notifications
            Messenger.singleton().addListener(this);

            // Buttons
            {
                m_lblCount.setPreferredSize(new Dimension(120, 18));
                m_lblCount.setMinimumSize(new Dimension(80, 18));

                // Navigation panel
                LinearLayoutWidget top = createHorizontal(3, "Bin navigation", 0);
                {
                    // The skip combo holds "1" to "10", so a step is always its selected index
                    // plus 1.
                    for(int n = 1; n <= 10; n++)
                        m_comboStep.addItem(String.format("%d", n));
                    m_comboStep.setSelectedIndex(0);

                    top.addComponent(new JLabel("Bin:"), 0);
                    top.addComponent(m_comboBin, 2);
                    m_btnPrev = top.createButton("<<", this, 0);
                    m_btnNext = top.createButton(">>", this, 0);

                    top.addComponent(new JLabel("Skip:"), 0);
                    top.addComponent(m_comboStep, 0);

                    top.addComponent(m_slider, 10);
                    top.addComponent(m_lblCount, 2);

                    // The checkbox only feeds actionPerformed; placeWidgets reads its state each
                    // time it runs.
                    m_chkShowGather.addActionListener(this);
                    m_comboBin.addItemListener(this);
                    m_slider.addChangeListener(this);
                }

                // Tracking panel
                top = createHorizontal(3, "Automated picks", 0);
                {
                    m_btnMoveLeftAndPick = top.createButton("Move left and pick", this, 0);
                    m_btnMoveRightAndPick = top.createButton("Move right and pick", this, 0);
                    m_btnClearAllPicks = top.createButton("Remove all picks", this, 0);
                    top.addComponent(m_lblPick, 20);
                }

                // Add all layouts to this
                // Main panel should extend to bottom
                addComponent(m_mainPanel, 10);
            }

            // Widgets on the main panel are placed manually
            m_mainPanel.setLayout(null);

            // HORIZONTAL COLOR /////////////////////////////////////////////////////////////
            m_horizontalColorWidget = new Java2D_HorizontalColorCompositeWidget(this);
            Java2D_ColorArrayWrapper colorWrapper = m_horizontalColorWidget.getColorArrayWrapper();
            int numColors = colorWrapper.colorCount();

            // Sets four anchor colours at 0, a third, two thirds and the last index, then blends
            // between each pair. With 256 colours, for example, third is 85, giving anchors at 0,
            // 85, 170 and 255.
            int third = numColors / 3;
            colorWrapper.setColor(0, Color.black);
            colorWrapper.setColor(third, Color.blue);
            colorWrapper.setColor(2 * third, Color.red);
            colorWrapper.setColor(numColors - 1, Color.yellow);

            colorWrapper.interpolateColors(0, third);
            colorWrapper.interpolateColors(third, 2 * third);
            colorWrapper.interpolateColors(2 * third, numColors - 1);

            // AXES /////////////////////////////////////////////////////////////////////////
            m_timeAxis = new Java2D_YAxisWidget();
            m_semblanceAxis = new Java2D_XAxisWidget();
            m_semblanceAxis.setTitle("Velocity");

            m_gatherAxis = new Java2D_XAxisWidget();
            m_gatherAxis.setTitle("Offset");

            // ALL WIDGETS //////////////////////////////////////////////////////////////////
            {
                // Both plots are built on the colour wrapper of the colour bar, so they use the
                // same colour map.
                m_semblanceWidget = new Java2D_Widget(colorWrapper);
                m_gatherWidget = new Java2D_Widget(colorWrapper);
                // Let this display know when the widget was painted
                m_semblanceWidget.addListener(this);
                m_gatherWidget.addListener(this);

                // Listens to the main panel rather than to this widget, because the plots are
                // placed inside that panel.
                m_mainPanel.addComponentListener(this);
            }

            // ADD /////////////////////////////////////////////////////////////////////
            {
                m_mainPanel.add(m_horizontalColorWidget);
                m_mainPanel.add(m_timeAxis);
                m_mainPanel.add(m_semblanceAxis);
                m_mainPanel.add(m_gatherAxis);

                m_mainPanel.add(m_semblanceWidget);
                m_mainPanel.add(m_gatherWidget);
            }

            // Only the left-click consumer leads to an action in handleGenericObjectListener;
            // mouse-move events are ignored there.
            m_mouseMoveUEC.addListener(this);
            m_leftClickUEC.addListener(this);

            loadSemblanceUEC();
            placeWidgets();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Resets navigation to bin 0 and sizes the slider 1..binCount, with value 1. reloadCombo fills
     * the bin combo, and the method only clears m_ignoreNav after both controls are set. If the
     * profile is null or its semblance volume is not valid, it returns early and m_ignoreNav stays
     * true, so every combo and slider event is ignored.
     */
    protected void loadProfile()
    {
        try
        {
            m_ignoreNav = true;

            if(m_profile == null)
                return;
            if(!m_profile.semblanceProfileVolume().valid())
                return;

            m_selectedBin = 0;
            m_slider.setMaximum(m_profile.binCount());
            m_slider.setMinimum(1);
            m_slider.setValue(1);

            reloadCombo();
            m_ignoreNav = false;
            loadCurrentBin();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Public entry point: stores the profile and reloads everything from bin 0.
     */
    public void setSeismicProfile(SeismicProfile profile)
    {
        try
        {
            m_profile = profile;
            loadProfile();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Reacts only to ProfileSemblanceRecomputed, by reloading the profile, which also moves the
     * view back to bin 0.
     */
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        try
        {
            if(message == Messenger.Message.ProfileSemblanceRecomputed)
            {
                loadProfile();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    // Pick

    protected VelocityLocation getVelocityLocation()
    {
        // Uses the current m_selectedBin. Any failure is reported and gives null, and callers
        // check for null before using the result.
        try
        {
            return getVelocityLocation(m_selectedBin);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Fetches the picks for a 0-based bin from the profile's velocity collection. It returns null
     * if that lookup throws, for example when no profile has been set.
     */
    protected VelocityLocation getVelocityLocation(int bin)
    {
        try
        {
            return m_profile.semblanceProfileVelocityCollection().getVelocityLocation(bin);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Copies the current bin's picks into the next bin. It returns false when already on the last
     * bin, when the current bin has no picks, or on an exception. It returns true when the next
     * bin is already picked, and also after trying, even if no pick succeeded, so the caller still
     * moves on. For example, with 10 bins and m_selectedBin 4, the picks are tried in bin 5, while
     * at bin 9 it stops at once.
     */
    protected boolean moveRightAndPick()
    {
        try
        {
            // Clears the previous message, so that a success leaves the label empty.
            m_lblPick.setText("");
            if(m_selectedBin >= (m_profile.binCount() - 1))
            {
                return false;
            }

            SemblanceProfileVolume spv = m_profile.semblanceProfileVolume();
            VelocityLocation currentLoc = getVelocityLocation(m_selectedBin);
            VelocityLocation nextLoc = getVelocityLocation(m_selectedBin + 1);

            if(currentLoc.numPicks() < 1)
            {
                m_lblPick.setText("Current location not picked");
                m_lblPick.setForeground(Color.red);
                return false;
            }

            if(nextLoc.numPicks() >= 1)
            {
                m_lblPick.setText("Next location already picked");
                m_lblPick.setForeground(Color.red);
                return true;
            }

            // Next location is an empty bin
            // Try to make picks
            int numPicksMade = 0;
            // Each current pick seeds a try in the next bin. On success the volume holds the
            // result in PickedTime and PickedVel, which are read right after the call and before
            // the next try overwrites them.
            for(int n = 0; n < currentLoc.numPicks(); n++)
            {
                VelocityLocation.Pick currentPick = currentLoc.pick(n);

                boolean ok = spv.tryToMakePick(currentPick.Time, currentPick.Velocity, m_selectedBin + 1);
                if(ok)
                {
                    numPicksMade++;

                    nextLoc.addPickFromAuto(spv.PickedTime, spv.PickedVel);
                }
            }

            // The collection is saved only when at least one pick was added.
            if(numPicksMade < 1)
            {
                m_lblPick.setText("Failed to make picks at new location");
            }
            else
                m_profile.semblanceProfileVelocityCollection().save();

            return true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    /**
     * Rebuilds the semblance plot for the bin chosen in the combo box. The combo box, not
     * m_selectedBin, is the source here, so callers must set the combo index first. With no
     * profile, it clears both plots and returns.
     */
    protected void loadCurrentBin()
    {
        try
        {
            m_lblCount.setText("");

            m_semblanceWidget.clearPaintableList();
            m_gatherWidget.clearPaintableList();

            // Check profile

            if(m_profile == null)
            {
                m_gatherWidget.repaint(); // Clears
                m_semblanceWidget.repaint(); // Clears
                return;
            }

            m_selectedBin = m_comboBin.getSelectedIndex();

            // Semblance
            SemblanceProfileVolume spv = m_profile.semblanceProfileVolume();
            VelocityLocation loc = getVelocityLocation();

            // The volume is added with the code PlotBin plus the bin index, so it draws that bin's
            // slice. The pick paintable goes on top of it when a location exists.
            m_semblanceWidget.addPaintable(spv, spv.PlotBin + m_selectedBin);
            if(loc != null)
                m_semblanceWidget.addPaintable(loc, VelocityLocation.PlotType.Semblance.ordinal());

            // The world window is the full velocity range by the full time range. computeTransform
            // must follow the setters before repaint, or the plot uses the old mapping.
            m_semblanceWidget.transform().setTechnique(Java2D_Transform.Technique.Inverted);
            m_semblanceWidget.transform().setDesiredWorldX(spv.minimumVelocity(), spv.maximumVelocity());
            m_semblanceWidget.transform().setDesiredWorldY(spv.minimumTime(), spv.maximumTime());
            m_semblanceWidget.transform().computeTransform();
            m_semblanceWidget.repaint();

            // A failure to read the trace count only leaves the count label empty; it does not
            // stop the plot that has already been loaded.
            try
            {
                int count = m_profile.bin(m_selectedBin).Count;
                m_lblCount.setText(count + " traces in the current bin");
            }
            catch(Exception ignore) {}
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Fills the bin combo with the labels 1..binCount for indexes 0..binCount-1, then selects
     * m_selectedBin. If the profile is null, it returns with the combo empty and m_ignoreNav still
     * true.
     */
    protected void reloadCombo()
    {
        try
        {
            m_ignoreNav = true;
            m_comboBin.removeAllItems();

            if(m_profile == null)
            {
                return;
            }

            for(int n = 0; n < m_profile.binCount(); n++)
                m_comboBin.addItem(Integer.toString(n + 1));

            // Now select the current
            m_comboBin.setSelectedIndex(m_selectedBin);
            m_ignoreNav = false;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * 0-based index; the combo index equals it, while the combo label and the slider value are one
     * more.
     */
    protected int m_selectedBin = 0; // Kept in step with the combo box and slider

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // Change in current bin

        try
        {
            // Drops events caused by code that sets the controls, including reloadCombo's
            // removeAllItems and addItem.
            if(m_ignoreNav) return;

            if(e.getSource() == m_comboBin)
            {
                m_ignoreNav = true;

                // For example, combo index 3 sets the slider to 4. The guard stops that slider
                // change from calling loadCurrentBin a second time.
                m_selectedBin = m_comboBin.getSelectedIndex(); // +1 when used for labels
                m_slider.setValue(m_selectedBin + 1);

                m_ignoreNav = false;
                loadCurrentBin();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }

    }

    /**
     * Public jump to a 0-based bin, clamped into 0..binCount-1. For example, 12 with 10 bins
     * becomes 9, with slider 10. If no profile is set, the exception is reported and nothing
     * changes.
     */
    public void setCurrentBin(int bin)
    {
        try
        {
            // Enforce legal index
            bin = Math.max(0, bin);
            bin = Math.min(bin, m_profile.binCount() - 1);

            m_ignoreNav = true;
            m_selectedBin = bin;
            m_slider.setValue(m_selectedBin + 1);
            m_comboBin.setSelectedIndex(m_selectedBin);
            m_ignoreNav = false;
            loadCurrentBin();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        try
        {
            if(m_ignoreNav) return;

            if(e.getSource() == m_slider)
            {
                m_ignoreNav = true;

                m_selectedBin = m_slider.getValue() - 1;
                m_comboBin.setSelectedIndex(m_selectedBin);

                m_ignoreNav = false;
                loadCurrentBin();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Moves forward by the skip step and stops at the last bin. For example, with bin 7, skip "3"
     * and 10 bins, 10 becomes 9.
     */
    protected void gotoNextBin()
    {
        try
        {
            // Move forward by the selected step, clamped to the last bin
            int step = 1 + m_comboStep.getSelectedIndex();
            m_selectedBin += step;
            m_selectedBin = Math.min(m_selectedBin, m_profile.binCount() - 1);

            m_ignoreNav = true;
            m_comboBin.setSelectedIndex(m_selectedBin);
            m_slider.setValue(m_selectedBin + 1);
            m_ignoreNav = false;
            loadCurrentBin();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Moves back by the skip step and stops at bin 0. For example, with bin 2 and skip "3", -1
     * becomes 0.
     */
    protected void gotoPrevBin()
    {
        try
        {
            int step = 1 + m_comboStep.getSelectedIndex();
            m_selectedBin -= step;
            m_selectedBin = Math.max(m_selectedBin, 0);

            m_ignoreNav = true;
            m_comboBin.setSelectedIndex(m_selectedBin);
            m_slider.setValue(m_selectedBin + 1);
            m_ignoreNav = false;
            loadCurrentBin();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Clears the picks of every bin and saves after each bin, then redraws the current
            // one. The checks below still run for this event.
            if(m_btnClearAllPicks == e.getSource())
            {
                for(int b = 0; b < m_profile.binCount(); b++)
                {
                    VelocityLocation loc = getVelocityLocation(b);
                    loc.removeAllPicks();
                    m_profile.semblanceProfileVelocityCollection().save();
                }
                loadCurrentBin();
            }
            // Navigation and automated picking run only when the profile has at least one bin.
            if(m_profile.binCount() >= 1)
            {
                if(e.getSource() == m_btnMoveRightAndPick)
                {
                    // Moves on only when moveRightAndPick returns true, so the view lands on the
                    // bin that now holds the carried picks. Its early return stops the prev and
                    // next checks from running for this event.
                    if(moveRightAndPick())
                    {
                        gotoNextBin();
                    }
                    return;
                }
                else
                if(e.getSource() == m_btnPrev)
                    gotoPrevBin();

                if(e.getSource() == m_btnNext)
                    gotoNextBin();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Clears first, so calling it again does not register the consumers twice.
     */
    protected void loadSemblanceUEC()
    {
        try
        {
            m_semblanceWidget.clearEventConsumerList();
            m_semblanceWidget.addEventConsumer(m_mouseMoveUEC);
            m_semblanceWidget.addEventConsumer(m_leftClickUEC);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Clears both plots. Only the gather gets the wiggle and moveout paintables again, both with
     * the code -9999, and only when the wiggle painter has an ensemble.
     */
    public void clearAndLoadPaintables()
    {
        try
        {
            m_semblanceWidget.clearPaintableList();
            m_gatherWidget.clearPaintableList();

            if(m_wigglePainter.ensemble() != null)
            {
                m_gatherWidget.addPaintable(m_wigglePainter, -9999);
                m_gatherWidget.addPaintable(m_moveoutOverlay, -9999);
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void unzoom()
    {
    }

    /**
     * A null ensemble blanks both plots. forceImageRepaint comes before repaint so that the cached
     * images are redrawn and not shown again. A non-null ensemble is passed to the stack gizmo
     * with false.
     */
    public void setEnsemble(Ensemble e)
    {
        try
        {
            m_ensemble = e;

            if(m_ensemble == null)
            {
                m_semblanceWidget.clearPaintableList();
                m_gatherWidget.clearPaintableList();

                m_semblanceWidget.forceImageRepaint();
                m_gatherWidget.forceImageRepaint();

                m_semblanceWidget.repaint();
                m_gatherWidget.repaint();

                return;
            }

            // Speak to the gizmo
            if(m_ensemble != null)
                m_stackGizmo.insertEnsemble(m_ensemble, false);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    // Listener

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            if(sender != m_leftClickUEC)
                return;

            VelocityLocation loc = getVelocityLocation();
            if(loc != null)
            {
                // Control-click deletes, plain click adds
                if(m_leftClickUEC.ControlDown)
                    loc.deletePick_SemblancePlot(m_leftClickUEC.PixelY);
                else
                    loc.addPick_SemblancePlot(m_leftClickUEC.PixelX, m_leftClickUEC.PixelY);

                m_semblanceWidget.repaint();
                m_profile.semblanceProfileVelocityCollection().save();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * The colour array is shared, so the cached semblance image must be rebuilt; repaint alone
     * would reuse the old colours. Only the semblance plot is rebuilt here.
     */
    @Override
    public void horizontalColorMapCompositeChanged(Object sender)
    {
        try
        {
            // Color map changed in widget
            m_semblanceWidget.forceImageRepaint();
            m_semblanceWidget.repaint();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Copies the extents each widget actually drew into its axes. The time axis and the velocity
     * axis follow the semblance transform, and the offset axis follows the gather transform. The
     * colour bar is repainted along with the semblance plot.
     */
    @Override
    public void handleJava2DWidgetPaintEvent(Java2D_Widget widget, boolean imagePainted)
    {
        try
        {
            if(widget == m_semblanceWidget)
            {
                // The velocity axis can be set from the main transform
                m_semblanceAxis.setRange(m_semblanceWidget.transform().actualLeft(), m_semblanceWidget.transform().actualRight());
                m_timeAxis.setRange(m_semblanceWidget.transform().actualTop(), m_semblanceWidget.transform().actualBottom());

                m_horizontalColorWidget.repaint();
                return;
            }
            if(widget != m_gatherWidget)
                return;

            m_gatherAxis.setRange(m_gatherWidget.transform().actualLeft(), m_gatherWidget.transform().actualRight());
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    // Layout widgets

    public void placeWidgets()
    {
        try
        {
            // Lay out all the widgets on the panel

            int width = m_mainPanel.getSize().width;
            int height = m_mainPanel.getSize().height;
            int horzAxisHeight = 34;
            int vertAxisWidth = 54;
            int scrollWidth = 18;
            int scrollHeight = 18;
            int horzColorHeight = 80;

            int weightSemb = 2;
            int weightGather = 0;

            if(m_chkShowGather.isSelected())
                weightGather = 3;
            int totalWeight = (weightGather + weightSemb);

            int buffer = 8;
            int totalPixels = width - vertAxisWidth - 2 * buffer;

            // Can we even fit it?
            if(totalPixels < 100) return;

            int mainHeight = height - horzAxisHeight - horzColorHeight;
            if(mainHeight < 10) return;

            int left = 0;
            m_timeAxis.setBounds(left, horzAxisHeight, vertAxisWidth, mainHeight);
            left += vertAxisWidth;

            {
                int pixForSemb = (int)(totalPixels * weightSemb / (double)totalWeight);
                m_semblanceAxis.setBounds(left, 0, pixForSemb, horzAxisHeight);
                m_semblanceWidget.setBounds(left, horzAxisHeight, pixForSemb, mainHeight);
                // The colour bar sits across the bottom, under the semblance plot and with the
                // same width.
                m_horizontalColorWidget.setBounds(left, height - horzColorHeight, pixForSemb, horzColorHeight);
                left += (pixForSemb + buffer);
            }

            {
                int pixForGather = (int)(totalPixels * weightGather / (double)totalWeight);
                // Visibility follows the checkbox on every call, so the gather appears or hides on
                // the next layout, not when the box is clicked.
                m_gatherAxis.setVisible(m_chkShowGather.isSelected());
                m_gatherWidget.setVisible(m_chkShowGather.isSelected());

                if(m_chkShowGather.isSelected())
                {
                    m_gatherAxis.setBounds(left, 0, pixForGather, horzAxisHeight);
                    m_gatherWidget.setBounds(left, horzAxisHeight, pixForGather, mainHeight);
                    left += (pixForGather + buffer);
                }
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void componentHidden(ComponentEvent e)
    {
    }

    @Override
    public void componentMoved(ComponentEvent e)
    {
    }

    /**
     * Fires for resizes of m_mainPanel, so the manual layout always tracks the size of the panel.
     */
    @Override
    public void componentResized(ComponentEvent e)
    {
        try
        {
            placeWidgets();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
    }
}
