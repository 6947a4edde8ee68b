/*
 * A Swing tab that draws two stacked histograms of pick-error counts, one bar per millisecond bin,
 * on a log scale. Each chart has its own version, branch and anisotropy choice, and the data comes
 * from the project singleton's PickHistogram. Combo, radio and reload events all go through
 * reloadAllPlots, which fetches one Entry per chart and repaints it. Moving the mouse over either
 * chart finds the nearest bar, and both charts' side labels then show the counts below and above
 * that cutoff. Buttons run the histogram action, reload the version names, or kill picks above a
 * typed error limit, with an optional polygon dialog.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_PickHistogram;
import com.BrasaLin.Refraction.PickHistogram;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Refraction.Picking.PickPolygonDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * One listener object serves everything here: its own buttons, every wrapper's radio and kill
 * buttons (ActionListener), the branch combos (ItemListener), and both the charts' and the version
 * combos' generic listeners.
 */
public class PickHistogramWidget
        extends LinearLayoutWidget
        implements ActionListener,
        Messenger.Listener,
        PopupMenuButton.Listener,
        GenericObjectListener.Listener,
        ItemListener,
        ISaveableFrame {
    public String TAB_NAME(){return "com.BrasaLin.Windows.Refraction.DelayTime.PickHistogramWidget";}
    public String TAB_LABEL(){return "Pick histogram";}
    public String TAB_DESCRIPTION(){return "Pick error histogram";}
    public boolean TAB_UNIQUE(){return true;}

    /**
     * Paints one PickHistogram.Entry as vertical bars over a log10 count axis. It records each
     * bar's centre x so that mouse moves can be mapped back to a bin index.
     */
    protected class HistogramWidget extends JPanel implements MouseMotionListener {
        public PickHistogram.Entry PHE = null;
        /**
         * Set to true only after a paint completes, so mouseMoved never searches Pixel from a
         * failed or partial paint.
         */
        public boolean PlotValid = false;
        /**
         * The centre x pixel of each bin's bar. paintComponent resizes it to the entry's bin
         * count; the initial 100 slots are never read before the first valid paint.
         */
        public int[] Pixel = new int[100];
        public Color BackColor;
        /**
         * Broadcasts on each mouse move over a valid plot, and the outer widget reads
         * NearestStickIndex from the sender.
         */
        public GenericObjectListener Listener = new GenericObjectListener();
        public HistogramWidget() {
            addMouseMotionListener(this);
        }
        public void mouseDragged(MouseEvent e) {
        }
        public int NearestStickIndex = 0;
        public void mouseMoved(MouseEvent e) {
            try {
                if(PlotValid == false) return;
                NearestStickIndex = 0;
                int minDist = 100000;
                for(int n=0; n<Pixel.length; n++) {
                    // The strict less-than keeps the lower index when two centres are equally far
                    // from the cursor.
                    if( Math.abs(e.getX() - Pixel[n]) < minDist) {
                        minDist = Math.abs(e.getX() - Pixel[n]);
                        NearestStickIndex = n;
                    }
                }
                // No data is passed; receivers read NearestStickIndex directly from this widget.
                Listener.broadcast(this, null);
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }
        public void paintComponent(Graphics g) {
            try {
                // Cleared first so that an early return or an exception leaves mouse tracking
                // disabled.
                PlotValid = false;

                Dimension size = getSize();
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(BackColor);

                g2d.fillRect(0,0,size.width,size.height);

                // With no entry the chart stays blank, but the background is still filled.
                if(PHE == null) return;

                int axisWidth = 90;
                int axisHeight = 40;
                
                int mainWidth = size.width - axisWidth;

                // Each bin gets an equal share of the width right of the axis, at least 5 px. The
                // bar is 3 px narrower, bumped to an odd width so it can be centred; for example,
                // 600 px and 60 bins give 10 px, a width of 7 and a halfWidth of 3, which draws
                // columns -3..3.
                int pixPerCount = mainWidth / PHE.Count.length;
                pixPerCount = Math.max(pixPerCount, 5);
                int stickWidth = pixPerCount - 3;
                if(stickWidth % 2 == 0) stickWidth++;
                int halfWidth = stickWidth / 2;

                int stickGap = pixPerCount - stickWidth;

                // maxPlot becomes the smallest power of ten that is at least the largest count,
                // with a floor of 10; for example, a max of 350 gives 1000.
                int max = PHE.maxCount();
                int maxPlot = 10;
                while(max > maxPlot) maxPlot *= 10;

                int baseline = size.height - axisHeight;
                int stickBottom = baseline - 7;
                int stickTop = 7;

                // pixel = alpha*log10(count) + beta
                double alpha = (stickTop - stickBottom) / Math.log10(maxPlot);
                // alpha is negative, so a count of 1 lands on stickBottom and maxPlot lands on
                // stickTop. For example, with height 240 the baseline is 200 and stickBottom is
                // 193; with maxPlot 1000, alpha is -62, so a count of 100 plots at 193 - 124 = 69.
                double beta = stickBottom;

                int stringHeight = g2d.getFontMetrics().getHeight();

                // Draws a grey grid line at each power of ten from 1 to maxPlot, with its label
                // right-aligned 3 px left of the vertical axis.
                for(int c=1; c<=maxPlot; c*=10) {
                    double y = Math.log10(c);
                    int iy = (int)( y * alpha + beta );
                    g2d.setColor(Color.LIGHT_GRAY);
                    g2d.drawLine(axisWidth, iy, size.width, iy);
                    String s = Integer.toString(c);
                    int stringWidth = g2d.getFontMetrics().stringWidth(s);
                    g2d.setColor(Color.black);
                    g2d.drawString(s, axisWidth - stringWidth - 3, iy + 4);
                }
                g2d.setColor(Color.LIGHT_GRAY);
                g2d.drawLine(axisWidth, 0, axisWidth, baseline);
                g2d.drawLine(axisWidth, baseline, size.width, baseline);

                if(Pixel.length != PHE.Count.length)
                    Pixel = new int[PHE. Count.length];
                
                // Starts at the centre of the first bin slot; each later bar is one pixPerCount
                // further right.
                int stickPixelX = axisWidth + 1 + pixPerCount / 2;
                int rightText = -9999;
                for(int n=0; n<PHE.Count.length; n++) {
                    Pixel[n] = stickPixelX;
                    // Empty bins get no bar because log10(0) is undefined, but their centre is
                    // still stored in Pixel and they still get a label.
                    if(PHE.Count[n] >= 1) {
                        double y = Math.log10(PHE.Count[n]);
                        int iy = (int)( y * alpha + beta );

                        g2d.setColor(Color.BLUE);
                        for(int h=-halfWidth; h<=halfWidth; h++)
                            g2d.drawLine(stickPixelX+h, baseline, stickPixelX+h, iy);
                    }
                    // Bin n is labelled n+1 milliseconds, matching the cutoff shown by
                    // updateMouse.
                    String s = Integer.toString(n+1);
                    int stringWidth = g2d.getFontMetrics().stringWidth(s);
                    int left = stickPixelX - stringWidth / 2;
                    // A label is skipped when it would start within 12 px of the previous drawn
                    // label's right edge, which thins the labels on narrow charts.
                    if(left > rightText) {
                        g2d.setColor(Color.black);
                        g2d.drawString(s, left, baseline + 2 + stringHeight);
                        rightText = left + stringWidth + 12;
                    }
                    stickPixelX += pixPerCount;
                }

                g2d.setColor(Color.black);
                g2d.drawString("Pick error (milliseconds)", size.width / 2, size.height - 3);

                PlotValid = true;
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }
    } // end HistogramWidget

    /**
     * One chart plus its control column: selection combos, radio buttons, four cursor-info labels
     * and the kill controls.
     */
    protected class Wrapper extends LinearLayoutWidget {
        public HistogramWidget      Widget = new HistogramWidget();
        public ComboStringListWrapper VersionCombo = new ComboStringListWrapper();
        public JComboBox<String>    BranchCombo = new JComboBox<>();
        public ButtonGroup          Group = new ButtonGroup();
        public JRadioButton   RadioWithAnis = new JRadioButton("With anisotropy term");
        public JRadioButton RadioWithoutAnis = new JRadioButton("Without anisotropy term");
        public JButton KillButton;
        public JTextField           KillText = new JTextField("20");
        public JLabel               Label1 = new JLabel(" ");
        public JLabel               Label2 = new JLabel(" ");
        public JLabel               Label3 = new JLabel(" ");
        public JLabel               Label4 = new JLabel(" ");

        /**
         * The radio buttons and the kill button report to the given listener, which is the outer
         * widget.
         */
        public Wrapper(Color color, ActionListener listener) {
            super(Direction.Horizontal,0, null);
            try {
                LinearLayoutWidget left = createVertical(0,null,0);

                LinearLayoutWidget sub = left.createVertical(0,"Select version/branch",0);
                sub.addComponent(VersionCombo,0);
                sub.addComponent(BranchCombo,0);

                sub = left.createVertical(0,"Pick errors computed",0);
                sub.addComponent(RadioWithAnis,0);
                sub.addComponent(RadioWithoutAnis,0);
                Group.add(RadioWithAnis);
                Group.add(RadioWithoutAnis);
                // Pick errors computed without the anisotropy term are selected by default.
                RadioWithoutAnis.setSelected(true);
                RadioWithAnis.addActionListener(listener);
                RadioWithoutAnis.addActionListener(listener);

                sub = left.createVertical(0,"Info from cursor location",0);
                sub.addComponent(Label1,0);
                sub.addComponent(Label2,0);
                sub.addComponent(Label3,0);
                sub.addComponent(Label4,0);

                sub = left.createVertical(0,"Kill bad picks",0);
                KillButton = sub.createButton("Kill bad picks",listener,0);
                sub.addComponent(new JLabel("Max error (ms):"),0);
                sub.addComponent(KillText,0);

                left.addStretch(10);

                addComponent(Widget, 10);
                // Set after construction; paintComponent uses it to fill the background on each
                // paint.
                Widget.BackColor = color;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }
        /**
         * Shows cumulative statistics for the given bin. Labels are cleared first, so a null entry
         * leaves them blank.
         */
        public void updateMouse(int mouseIndex) {
            try {
                clearLabels();
                if(Widget.PHE == null) return;
                int index = mouseIndex;
                index = Math.max(index, 0);
                // Clamped into the entry's bin range because the index may come from the other
                // chart, which can have a different bin count.
                index = Math.min(index, Widget.PHE.Count.length - 1);

                int    numLess = 0;
                int    numMore = 0;
                // numLess includes the cursor bin itself. For example, counts {5,3,2} at index 1
                // give numLess 8, numMore 2 and a cutoff of 2 ms.
                for(int n=0; n<=index; n++)                     numLess += Widget.PHE.Count[n];
                for(int n=index+1; n<Widget.PHE.Count.length; n++) numMore += Widget.PHE.Count[n];
                int    total = numMore + numLess;
                // The added 0.001 keeps the division defined when both totals are zero, which
                // gives roughly 0 percent.
                double percentLess = 100.0 * numLess / (0.001 + total);
                double percentMore = 100.0 * numMore / (0.001 + total);

                String s = Tools_Strings.getString(percentLess,3);

                Label1.setText("Cutoff error (ms): " + Integer.toString(index+1));
                Label2.setText("# less:  " + Integer.toString(numLess));
                Label3.setText("# greater:  " + Integer.toString(numMore));
                Label4.setText("Percent less:  " + s);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }
        /**
         * Two spaces instead of an empty string, which matches the blank content set when the
         * labels were constructed.
         */
        public void clearLabels() {
            Label1.setText("  ");
            Label2.setText("  ");
            Label3.setText("  ");
            Label4.setText("  ");
        }
    } // end Wrapper

    /**
     * The two chart wrappers, in display order; all the handlers loop over this list.
     */
    protected ArrayList<Wrapper> m_list = new ArrayList<>();
    /**
     * Created on the first kill that has a project polygon, then reused, so its selections carry
     * over between kills.
     */
    protected PickPolygonDialog m_PickPolygonDialog;
    protected JButton m_btnComputeHistogram;
    protected JButton m_btnReload;

    public PickHistogramWidget() {
        super(Direction.Vertical,0,null);
        try {

            LinearLayoutWidget top = createHorizontal(3,null,0);
            m_btnComputeHistogram = top.createButton("Recompute error histograms",this,0);
            m_btnReload = top.createButton("Reload histogram data",this,0);
            top.addStretch(10);

            LinearLayoutWidget bottom = createVertical(3,null,10);
            for(int n=0; n<2; n++) {
                // The two charts alternate tints: index 0 gets the cyan-white background and index
                // 1 gets the yellow-white one.
                Color color = new Color(255,255,245);
                if(n%2 == 0)
                    color = new Color(245,255,255);
                Wrapper w = new Wrapper(color,this);
                bottom.addComponent(w,10);

                w.VersionCombo.setPreferredSelected("FBP_User");
                // Branches 1 to 9; reloadAllPlots turns the combo index back into a branch number
                // by adding 1.
                for(int b=1; b<10; b++)
                    w.BranchCombo.addItem("Branch " + Integer.toString(b));
                w.BranchCombo.setSelectedIndex(0);

                m_list.add(w);

                // Listeners are attached after the items and the initial selection, so the setup
                // steps above do not trigger a reload.
                w.BranchCombo.addItemListener(this);
                w.VersionCombo.listener().addListener(this);
                w.Widget.Listener.addListener(this);

            }

            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            Messenger.singleton().addListener(this);
            // Fills the version combos and then loads both plots, so the tab opens with data
            // already shown.
            reloadHistData();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Refreshes the version names from the project's histogram data and then reloads both plots
     * with the current selections.
     */
    protected void reloadHistData() {
        try {
            PickHistogram ph = RefractionStaticsProject.singleton().pickHistogram();
            ArrayList<String> list = ph.pickNames();
            for(Wrapper w : m_list)
                w.VersionCombo.setStringArray(list);
            reloadAllPlots();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Fetches a fresh entry for each chart from its version, branch and anisotropy choices, then
     * repaints it. The old cursor statistics are cleared because they described the previous
     * entry.
     */
    protected void reloadAllPlots() {
        try {
            PickHistogram ph = RefractionStaticsProject.singleton().pickHistogram();

            for(Wrapper w : m_list) {
                String name = w.VersionCombo.getSelectedString();
                int    branch = w.BranchCombo.getSelectedIndex() + 1;
                boolean anis = w.RadioWithAnis.isSelected();
                w.Widget.PHE = ph.getEntry(name, branch, anis);

                w.Widget.repaint();
                w.clearLabels();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * A sender that matches a chart widget is a mouse move, and its nearest bin index updates both
     * charts' labels. Any other sender leaves mouseIndex at -9999 and reloads the plots.
     */
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            int mouseIndex = -9999;
            for (Wrapper w : m_list) {
                if(sender == w.Widget)
                    mouseIndex = w.Widget.NearestStickIndex;
            }
            if(mouseIndex >= 0) {
                for(Wrapper w : m_list)
                    w.updateMouse(mouseIndex);
            } else {
                reloadAllPlots();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
    }
    public void handlePopupMenuButton(PopupMenuButton button, String text) {
    }
    /**
     * The histogram is fetched before dispatch because only the kill branch uses it. Sources that
     * are not buttons, such as the radio buttons, fall through to the final reload.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            PickHistogram ph = RefractionStaticsProject.singleton().pickHistogram();
            // Runs the histogram action with its default settings. The plots are not reloaded
            // here; the reload button does that.
            if(e.getSource() == m_btnComputeHistogram) {
                Action_DelayTime_PickHistogram action = new Action_DelayTime_PickHistogram();
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
            }
            if(e.getSource() == m_btnReload) {
                reloadHistData();
                return;
            }
            for (Wrapper w : m_list) {
                if (e.getSource() == w.KillButton) {
                    String name = w.VersionCombo.getSelectedString();
                    int branch = w.BranchCombo.getSelectedIndex() + 1;
                    boolean anis = w.RadioWithAnis.isSelected();
                    PickHistogram.Entry entry = ph.getEntry(name,branch,anis);
                    // Killing is skipped when the current selection has no histogram entry.
                    if(entry == null) return;
                    float maxError = (float)Tools_Widget.extractDouble(w.KillText,20,5,1000);
                    Action_DelayTime_PickHistogram action = new Action_DelayTime_PickHistogram();
                    action.KillAnisotropy    = anis;
                    action.KillBranch        = branch;
                    action.KillVersionName   = name;
                    action.KillError         = maxError;
                    // When the project has a polygon, it is attached, and the modal dialog chooses
                    // whether to kill inside or outside it and whether the shot, receiver or CDP
                    // must lie inside.
                    if (RefractionStaticsProject.singleton().polygon() != null) {
                        action.Polygon = RefractionStaticsProject.singleton().polygon();
                        try {
                            if (m_PickPolygonDialog == null)
                                m_PickPolygonDialog = new PickPolygonDialog(true);
                            m_PickPolygonDialog.showDialog();
                            action.KillInsidePolygon = m_PickPolygonDialog.RadioKillInside.isSelected();
                            action.RequireShotInsidePolygon = m_PickPolygonDialog.CheckRequireSource.isSelected();
                            action.RequireReceiverInsidePolygon = m_PickPolygonDialog.CheckRequireRec.isSelected();
                            action.RequireCdpInsidePolygon = m_PickPolygonDialog.CheckRequireCdp.isSelected();
                        } catch (Exception exp) {
                            ExceptionMonitor.add(exp);
                        }
                    }
                    // Runs the kill and then reloads the plots, so both charts reflect the removed
                    // picks.
                    RefractionStaticsProject.singleton().executeSingleAction(action);
                    reloadAllPlots();
                    return;
                }
            }
            reloadAllPlots();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Swing fires both a deselect and a select event for one combo change, so a branch change can
     * reload the plots twice.
     */
    public void itemStateChanged(ItemEvent e) {
        try {
            reloadAllPlots();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
