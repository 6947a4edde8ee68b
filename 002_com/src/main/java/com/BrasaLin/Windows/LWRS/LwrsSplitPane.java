package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QualityCheckAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.SeismicData;
import com.BrasaLin.Stack.ProcessingParameters;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.ChartLayout;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler;
import com.BrasaLin.Windows.Refraction.Picking.PickControl;
import com.BrasaLin.Windows.Shared.TabManager;
import com.BrasaLin.Windows.Stack.StackWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LwrsSplitPane extends JSplitPane implements ItemListener, GenericObjectListener.Listener, Messenger.Listener, ActionListener, ChangeListener, FrameContent
{
    protected SharedState settings = new SharedState();

    protected StackWidget stack;

    protected TabManager toolbar = new TabManager();
    protected SequenceWidget sequenceWidget;
    protected EnsembleWorker_Sequence worker;

    protected JTabbedPane tabs = new JTabbedPane();
    protected PickControl pickControl;
    protected GridLayoutWidget gridWidget;
    protected JTextField startVelocityField = new JTextField(strings[29]);
    protected JTextField endVelocityField = new JTextField(strings[5]);
    protected JTextField countField = new JTextField(strings[33]);
    protected JTextField startTimeField = new JTextField("");
    protected JTextField endTimeField = new JTextField(strings[30]);
    protected JTextField stepField = new JTextField("");
    protected JTextField minOffsetField = new JTextField(strings[6]);
    protected JTextField maxOffsetField = new JTextField(strings[21]);
    protected JTextField sampleField = new JTextField(strings[22]);
    protected JButton qcButton;

    protected ProfilePanel semblancePanel;
    protected SummaryPanel summaryPanel;
    protected ArrayList<SemblancePanel> panels = new ArrayList<>();

    protected JButton recomputeButton;
    protected MapPanel plotPanel;
    protected JLabel statusLabel = new JLabel("", SwingConstants.LEFT);

    protected PickHandler pickHandler;

    private static final String[] strings;

    static
    {
        // Decode the string table: each block holds chunks, the length of every chunk after the first precedes it
        String[] decoded = new String[38];
        int count = 0;
        String[] blocks = { "", "" };
        char[] firstLengths = { '\u000e', '\u0019' };
        int[] keys = { 51, 102 };
        int[] masks = { 10, 52, 120, 12, 96, 20, 123 };
        for (int block = 0; block < blocks.length; block++)
        {
            String source = blocks[block];
            int length = source.length();
            char chunkLength = firstLengths[block];
            int pos = -1;
            while (true)
            {
                pos++;
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++)
                    chars[i] = (char) (chars[i] ^ (keys[block] ^ masks[i % 7]));
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= length)
                    break;
                chunkLength = source.charAt(pos);
            }
        }
        strings = decoded;
    }

    public static class SharedState
    {
        static
        {
            if (SharedState.getFlags() == null)
                SharedState.setFlags(new int[5]);
        }

        public Ensemble ensemble;

        public static void setFlags(int[] flags)
        {
            SharedState.flags = flags;
        }

        public static int[] getFlags()
        {
            return flags;
        }

        private static int[] flags;
    }

    @Override
    public String getFrameTitle()
    {
        return strings[12];
    }

    @Override
    public String getFrameName()
    {
        return strings[3];
    }

    @Override
    public String getHelpKey()
    {
        return strings[32];
    }

    @Override
    public boolean isDockable()
    {
        return true;
    }

    public SeismicData loadSeismic()
    {
        try
        {
            var result = this.stack.getSeismic();
            return result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public LwrsSplitPane()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {
            this.setLeftComponent(this.buildLeftPanel());
            this.setRightComponent(this.buildRightPanel());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected JComponent buildLeftPanel()
    {
        try
        {
            // Create profile tab
            this.stack = new StackWidget(false, this, 0);
            toolbar.addTab(IconType.Profile, this.stack, strings[34]);

            // Create sequence tab
            sequenceWidget = new SequenceWidget(strings[32], EnsembleWorker_Sequence.SequenceType.Interactive);
            this.worker = sequenceWidget.getWorker();
            this.worker.addListener(this);

            // Create diagram tab
            toolbar.addTab(IconType.Diagram, this.buildDiagramPanel(), strings[28]);

            toolbar.addTab(IconType.Sequence, this.sequenceWidget, strings[1]);

            // Create pick control tab
            this.pickControl = new PickControl();
            toolbar.addTab(IconType.PickControl, this.pickControl, strings[37]);

            return toolbar;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    protected JComponent buildRightPanel()
    {
        var dev1 = SharedState.getFlags();
        try
        {
            tabs.addChangeListener(this);

            var pnl = this.semblancePanel = new ProfilePanel(null);
            tabs.addTab(strings[35], pnl);

            var pnl2 = LinearLayoutWidget.vert(3, null);
            var toolbar2 = pnl2.createHorizontal(3, null, SwingConstants.CENTER);
            this.recomputeButton = toolbar2.createButton(strings[19], this, SwingConstants.CENTER);
            toolbar2.addComponent(this.statusLabel, 10);

            this.plotPanel = new MapPanel(false);
            pnl2.addComponent(this.plotPanel, 10);

            tabs.addTab(strings[15], pnl2);

            var pnl3 = this.summaryPanel = new SummaryPanel(this.settings, null, this.worker);
            tabs.addTab(strings[16], pnl3);

            this.panels = new ArrayList<>();


            for (int i = 1; i <= 3; i++)
            {
                var pnl4 = new SemblancePanel(this.settings, null, this.worker);
                this.panels.add(pnl4);
                if (dev1 == null)
                    return tabs;
                tabs.addTab(strings[26] + Integer.toString(i), pnl4);
            }

            return tabs;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    protected JComponent buildDiagramPanel()
    {
        try
        {
            var pnl = LinearLayoutWidget.vert(4, null);
            var topPnl = this.buildParameterPanel();
            pnl.addComponent(topPnl, SwingConstants.CENTER);

            var label1 = new JLabel(strings[20]);
            label1.setBorder(BorderFactory.createRaisedBevelBorder());
            label1.setBackground(java.awt.Color.yellow);
            pnl.addComponent(label1, SwingConstants.CENTER);

            this.qcButton = pnl.createButton(strings[13], this, SwingConstants.CENTER);
            pnl.addStretch(10); // Add spacer beneath components

            return pnl;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    protected JComponent buildParameterPanel()
    {
        try
        {
            GridLayoutWidget pnl = new GridLayoutWidget(0, strings[36]);

            int row = 0;
            pnl.addSimple(row++, new JLabel(strings[23]), startVelocityField);
            pnl.addSimple(row++, new JLabel(strings[11]), endVelocityField);
            pnl.addSimple(row++, new JLabel(strings[8]), countField);
            pnl.addSimple(row++, new JLabel(strings[17]), startTimeField);
            pnl.addSimple(row++, new JLabel(strings[24]), endTimeField);
            pnl.addSimple(row++, new JLabel(strings[14]), stepField);
            pnl.addSimple(row++, new JLabel(strings[4]), sampleField);
            pnl.addSimple(row++, new JLabel(strings[0]), minOffsetField);
            pnl.addSimple(row++, new JLabel(strings[25]), maxOffsetField);

            return pnl;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    protected void applyParameters(ProcessingParameters p)
    {
        try
        {
            p.restrictSensors = false;

            // Offsets
            double mn = Tools_Widget.extractDouble(this.minOffsetField, 0, 0, 25000);
            double mx = Tools_Widget.extractDouble(this.maxOffsetField, 0, mn + 100, 30000);
            p.setOffsetRange(mn, mx);

            // Velocities
            double start = Tools_Widget.extractDouble(this.startVelocityField, 1000, 10, 25000);
            double end = Tools_Widget.extractDouble(this.endVelocityField, 7000, start + 100, 30000);
            int cnt = Tools_Widget.extractInteger(this.countField, 50, 20, 200);
            p.setVelocityRange(start, end);
            p.setVelocityCount(cnt);

            // Times
            double startTime = Tools_Widget.extractDouble(this.startTimeField, 100, 0, 3000);
            double endTime = Tools_Widget.extractDouble(this.endTimeField, 2000, startTime + 100, 100000);
            double step = Tools_Widget.extractDouble(this.stepField, 8, 1, 32);
            p.setTimeRange(startTime, endTime);
            p.setTimeStep(step);

            // Sample interval
            double sampleRate = Tools_Widget.extractDouble(this.sampleField, 25, 5, 200);
            p.setSampleInterval(sampleRate);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void stateChanged(ChangeEvent evt)
    {
        try
        {
            System.out.println(strings[18] + tabs.getSelectedIndex());

            // Run analysis
            if (tabs.getSelectedIndex()==1)
                runAnalysis();

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            if (evt.getSource() == this.qcButton)
            {
                runQualityCheck();
                return;
            }

            // Run analysis
            if (evt.getSource() == this.recomputeButton)
                runAnalysis();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void runAnalysis()
    {
        var dev1 = SharedState.getFlags();
        try
        {
            this.statusLabel.setText(" ");
            this.statusLabel.setForeground(Color.red);

            // Load seismic
            var seismic = this.loadSeismic();

            // Initialize plot
            this.plotPanel.setTitle(strings[10]);
            var chart = this.plotPanel.getChart();
            chart.clear();
            chart.clearPaintables();
            chart.clearEventHandlers();

            // Create the pick handler once
            if (this.pickHandler == null)
            {
                this.pickHandler = new PickHandler(1);
                this.pickHandler.addListener(this);
            }

            // Add data and pick handler
            addData:
            {
                if (seismic == null)
                {
                    this.statusLabel.setText(strings[7]);

                    if (dev1 != null)
                        break addData;
                }

                // Check algorithm
                if (!seismic.getAlgorithm().isValid())
                {
                    this.statusLabel.setText(strings[2]);

                    if (dev1 != null)
                        break addData;
                }

                // Check semblances
                if (seismic.getSemblances().getComputedCount() < 1)
                {
                    this.statusLabel.setText(strings[27]);

                    if (dev1 != null)
                        break addData;
                }

                // Update plot
                var subsetData = seismic.getShotGather();
                chart.addPaintable(subsetData, -9999);
                chart.addSemblances(seismic.getSemblances(), -9999);
                chart.addEventHandler(this.pickHandler);
            }

            // Repaint chart
            var layout = chart.getLayout();
            layout.setRenderMode(ChartLayout.RenderMode.Inverted);
            chart.repaintChart();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void selectClosestSample()
    {
        var dev1 = SharedState.getFlags();
        try
        {
            // Load seismic
            var seismic = this.loadSeismic();
            var data = seismic.getSemblances();

            // Find the profile closest to the picked position; profiles that are not computed get 10 points added
            int closestIndex = 0;
            int bestScore = 100000;
            var closestDist = this.pickHandler.pickedPosition;
            for (int i = 0; i < data.size() ; i++)
            {
                var item = data.get(i);
                int score = Math.abs(item.position - closestDist);

                if (dev1 == null)
                    return;

                if (item.getValueCount() < 1)
                    score += 10;

                if (score < bestScore)
                {
                    bestScore = score;
                    closestIndex = i;
                }
                if (dev1 == null)
                    break;
            }
            
            // Open profile
            this.semblancePanel.selectProfile(closestIndex);
            tabs.setSelectedIndex(0);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void runQualityCheck()
    {
        try
        {
            // Build action
            var act = new QualityCheckAction();

            // Get shots
            act.seismic = this.loadSeismic();
            if (act.seismic == null)
            {
                JOptionPane.showMessageDialog(null, strings[9], "", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (act.seismic.getShotCount() < 1)
            {
                JOptionPane.showMessageDialog(null, strings[31], "", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Set algorithm
            this.applyParameters(act.parameters);
            this.worker.getParametersFromWidgets();
            act.worker = this.worker;

            // Pass to session
            RefractionSession.getInstance().submit(act);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void refreshAll()
    {
        var dev1 = SharedState.getFlags();
        try
        {
            this.semblancePanel.setSeismic(this.loadSeismic());
            this.summaryPanel.setSeismic(this.loadSeismic());

            for (var panel : this.panels)
            {
                panel.setSeismic(this.loadSeismic());

                if (dev1 == null)
                    return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleMessenger(Messenger.Message id, Object sender, Object data)
    {
        try
        {
            if (id != Messenger.Message.ProfileSemblanceRecomputed)
                return;

            this.refreshAll();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent evt)
    {

    }

    public void handleGenericObjectListener(Object sender, Object args)
    {
        try
        {
            if (sender == this.pickHandler)
            {
                this.selectClosestSample();
                return;
            }

            if (sender == this.stack)
            {
                this.refreshAll();
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
