/*
 * Builds a horizontal split pane whose left side switches among a StackPanel, a parameter diagram,
 * an IntArrayGuard sequence panel and a PickController, and whose right side holds tabs for a
 * profile view, a graph, a results panel and three trace panels. Every consumer gets the seismic
 * profile through loadSeismicData, which asks the stack panel for it on each call. Selecting the
 * graph tab or pressing its update button draws the profile and its semblance, and a click on that
 * drawing selects the nearest trace and jumps back to the profile tab. The diagram's button reads
 * the text fields into stack parameters and submits a QC action, while recompute messages or
 * stack-panel notifications push the current profile into every right-side panel.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.StackParameters;
import com.BrasaLin.Stack.SemblanceSet;
import com.BrasaLin.Stack.SemblancePoint;
import com.BrasaLin.Action.QC.QcAction;
import com.BrasaLin.Tools.ViewType;
import com.BrasaLin.Windows.Ensemble.Sequence.IntArrayGuard;
import com.BrasaLin.Windows.Java2D.Paintables.ProfilePaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.AxisDirection;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Refraction.Picking.PickController;
import com.BrasaLin.Windows.Shared.ModeTabs;
import com.BrasaLin.Windows.Stack.StackPanel;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;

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

/**
 * Registers itself as the listener for tab changes, button actions, messenger messages and generic
 * object notifications, so each handler below tells its sources apart by comparing the event
 * source with its own fields.
 */
public class ProfileControlPanel extends JSplitPane implements ItemListener,GenericObjectListener.Listener,Messenger.Listener,ActionListener,ChangeListener,FrameContent
{
    /**
     * Holder passed to the results panel and to every trace panel, so all four share one instance.
     */
    public static class RunState
    {
        public Ensemble ensemble;

        /**
         * Static, so every RunState in the program sees the same delay value.
         */
        private static int delay;

        static
        {
            // Sets the delay only when getDelayStatus reports 0, which happens only while the
            // stored delay is nonzero.
            if (getDelayStatus()==0) setDelay(0x7D);
        }

        public RunState()
        {
        }

        public static void setDelay(int newDelay)
        {
            delay=newDelay;
        }

        public static int getDelay()
        {
            return delay;
        }

        public static int getDelayStatus()
        {
            // Maps a zero delay to 101 and any other value to 0; the static block above tests for
            // the 0 case.
            if (getDelay()==0) return 101;
            return 0;
        }
    }

    // Frame content ----------------------------------------

    @Override
    public String getFrameTitle()
    {
        // Title, name and description of the frame are fixed entries of the decoded string table.
        return strings[24];
    }

    @Override
    public String getFrameName()
    {
        return strings[19];
    }

    @Override
    public String getFrameDescription()
    {
        return strings[5];
    }

    @Override
    public boolean isFrameEnabled()
    {
        return true;
    }

    // Input data -----------------------------------------

    public SeismicProfile loadSeismicData()
    {
        try
        {
            // A new request to the stack panel is made on every call, so callers that call this
            // several times, such as refreshViews, may receive different objects if the profile
            // changes in between.
            return stackPanel.getProfile();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Failures surface only as a stack trace and a null result; runProcessing and launchQc
            // test for null before using the profile.
            return null;
        }
    }

    /**
     * Single instance shared by resultsPanel and all three trace panels built in buildRightPanel.
     */
    protected RunState rawTraces=new RunState();

    // Sub-panels ----------------------------------------

    protected StackPanel stackPanel;
    /**
     * Receives the four left-side views in buildLeftPanel, each keyed by a ViewType.
     */
    protected ModeTabs viewSwitcher=new ModeTabs();
    protected IntArrayGuard sequencePanel;
    protected EnsembleWorker_Sequence worker;
    protected JTabbedPane tabs=new JTabbedPane();
    protected PickController pickController;

    // Diagram view-------------------------------------

    protected GridLayoutWidget parameterGrid;

    /**
     * Fields read by readParameters; most start with a string-table entry, while the minimum
     * frequency and gain fields start empty.
     */
    protected JTextField firstOffsetField=new JTextField(strings[4]);
    protected JTextField lastOffsetField=new JTextField(strings[7]);
    protected JTextField traceCountField=new JTextField(strings[18]);

    protected JTextField minFrequencyField=new JTextField("");
    protected JTextField maxFrequencyField=new JTextField(strings[22]);
    protected JTextField gainField=new JTextField("");

    protected JTextField nearOffsetField=new JTextField(strings[23]);
    protected JTextField farOffsetField=new JTextField(strings[3]);
    protected JTextField stepField=new JTextField(strings[8]);

    protected JButton reprocessButton;

    // Profile---------------------------------------------

    protected ProfilePanel profilePanel;

    // LWRS-----------------------------------------------

    protected LwrsPanel resultsPanel;
    /**
     * Replaced by a fresh list in buildRightPanel, so only the panels created there are refreshed
     * by refreshViews.
     */
    protected ArrayList<LwrsTracePanel> tracePanels = new ArrayList<>();

    protected JButton updateButton;
    protected GraphPanel graphPanel;
    protected JLabel statusLabel=new JLabel("",SwingConstants.LEFT);

    // Event handling -------------------------------------

    protected ClickEventHandler eventHandler;

    // Constructor ----------------------------------------

    public ProfileControlPanel()
    {
        // The left side must be built before the right because buildRightPanel hands the worker,
        // created on the left, to the results and trace panels; with the order reversed they would
        // receive null.
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {
            setLeftComponent(buildLeftPanel());
            setRightComponent(buildRightPanel());
        }
        catch (Exception e)
        {
            // An exception here is only recorded, so the pane may end up with one or both sides
            // missing.
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent buildLeftPanel()
    {
        try
        {
            stackPanel=new StackPanel(false,this,0);

            viewSwitcher.addView(ViewType.Profile,stackPanel,strings[10]);

            sequencePanel=new IntArrayGuard(strings[19], EnsembleWorker_Sequence.SequenceType.Interactive);
            // The worker belongs to the sequence panel; registering this object lets it receive
            // the worker's notifications through handleGenericObjectListener.
            worker=sequencePanel.getWorker();
            worker.addListener(this);

            viewSwitcher.addView(ViewType.Diagram,buildDiagramPanel(),strings[29]);
            viewSwitcher.addView(ViewType.Sequence,sequencePanel,strings[20]);

            pickController=new PickController();

            viewSwitcher.addView(ViewType.PickControl,pickController,strings[1]);

            return viewSwitcher;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent buildRightPanel()
    {
        try
        {
            // The listener is added before any tab, so adding the first tab already reports a
            // change with index 0, which does not start processing.
            tabs.addChangeListener(this);

            profilePanel=new ProfilePanel(null);
            // Tab order is fixed here: 0 is the profile panel, 1 the graph, 2 the results panel
            // and 3 to 5 the trace panels; stateChanged and selectNearestTrace rely on indices 0
            // and 1.
            tabs.addTab(strings[31],profilePanel);

            LinearLayoutWidget l2=LinearLayoutWidget.vert(3,null);

            LinearLayoutWidget l3=l2.createHorizontal(3,null,0);

            updateButton=l3.createButton(strings[27],this,0);
            l3.addComponent(statusLabel,10);

            graphPanel=new GraphPanel(false);
            l2.addComponent(graphPanel,10);

            tabs.addTab(strings[16],l2);

            resultsPanel=new LwrsPanel(rawTraces,null,worker);
            tabs.addTab(strings[35],resultsPanel);

            // Trace views

            tracePanels=new ArrayList<>();

            for (int i = 1; i <= 3; i++)
            {
                LwrsTracePanel tracePanel = new LwrsTracePanel(rawTraces, null, worker);
                tracePanels.add(tracePanel); // Add to internal list

                // Create the tab
                tabs.addTab(strings[28] + Integer.toString(i), tracePanel);
            }

            return tabs;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent buildDiagramPanel()
    {
        try
        {
            LinearLayoutWidget l1=LinearLayoutWidget.vert(4,null);

            l1.addComponent(buildParameterPanel(),0);

            JLabel l2=new JLabel(strings[15]);
            l2.setBorder(BorderFactory.createRaisedBevelBorder());
            l2.setBackground(Color.yellow);
            l1.addComponent(l2,0);

            // Identified by reference in actionPerformed, where it launches the QC action.
            reprocessButton=l1.createButton(strings[37],this,0);

            l1.addStretch(10);

            return l1;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent buildParameterPanel()
    {
        try
        {
            GridLayoutWidget grid=new GridLayoutWidget(0,strings[36]);

            int row=0;

            grid.addSimple(row++,new JLabel(strings[32]),firstOffsetField);
            grid.addSimple(row++,new JLabel(strings[25]),lastOffsetField);
            grid.addSimple(row++,new JLabel(strings[33]),traceCountField);

            grid.addSimple(row++,new JLabel(strings[21]),minFrequencyField);
            grid.addSimple(row++,new JLabel(strings[17]),maxFrequencyField);
            grid.addSimple(row++,new JLabel(strings[34]),gainField);

            grid.addSimple(row++,new JLabel(strings[14]),stepField);
            grid.addSimple(row++,new JLabel(strings[9]),nearOffsetField);
            grid.addSimple(row++,new JLabel(strings[30]),farOffsetField);

            return grid;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    // Control methods------------------------------------------------------

    protected void readParameters(StackParameters parameters)
    {
        try
        {
            // useDefaults is cleared first, so if a later read throws, the setters already called
            // stay applied and the rest keep their previous values.
            parameters.useDefaults=false;

            double o1=Tools_Widget.extractDouble(nearOffsetField,0.0,0.0,25000.0);
            // The far offset's third argument is derived from o1, so o1 must be read first; with a
            // near offset of 500 that argument is 600.
            double o2=Tools_Widget.extractDouble(farOffsetField,0.0,o1+100.0,30000.0);

            parameters.setOffsetRange(o1,o2);

            // Despite their names, firstOffsetField and lastOffsetField feed the scan range and
            // traceCountField the scan count; the offset range comes from nearOffsetField and
            // farOffsetField.
            double v1=Tools_Widget.extractDouble(firstOffsetField,1000.0,10.0,25000.0);
            double v2=Tools_Widget.extractDouble(lastOffsetField,7000.0,v1+100.0,30000.0);

            int count=Tools_Widget.extractInteger(traceCountField,50,20,200);

            parameters.setScanRange(v1,v2);
            parameters.setScanCount(count);

            double f1=Tools_Widget.extractDouble(minFrequencyField,100.0,0.0,3000.0);
            // As with the offsets, the third argument depends on the value read just before: a
            // minimum frequency of 100 gives 200.
            double f2=Tools_Widget.extractDouble(maxFrequencyField,2000.0,f1+100.0,100000.0);

            double gain=Tools_Widget.extractDouble(gainField,8.0,1.0,32.0);

            parameters.setFrequencyRange(f1,f2);
            parameters.setGain(gain);

            double step=Tools_Widget.extractDouble(stepField,25.0,5.0,200.0);

            parameters.setStep(step);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    // Processing---------------------------------------------------------------

    public void stateChanged(ChangeEvent e)
    {
        try
        {
            System.out.println(strings[26]+tabs.getSelectedIndex());

            // Index 1 is the graph tab, so merely switching to it redraws the canvas.
            if (tabs.getSelectedIndex()==1) runProcessing();
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Sources are compared by reference with the two buttons this panel created; any other
            // source is ignored.
            if (e.getSource()==reprocessButton) launchQc();
            else if (e.getSource()==updateButton) runProcessing();
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public void runProcessing()
    {
        try
        {
            // The label is cleared first and shown in red, so only the failure cases below leave
            // visible text.
            statusLabel.setText(" ");
            statusLabel.setForeground(Color.red);

            SeismicProfile profile=loadSeismicData();

            graphPanel.setCaption(strings[12]);

            PlotCanvas canvas=graphPanel.getCanvas();

            // Layers and handlers are removed on each run so that repeated runs do not stack
            // copies of the same paintables or handlers.
            canvas.clearLayers();
            canvas.clearEventHandlers();
            canvas.resetView();

            // The handler is created once and reused, which keeps the reference comparison in
            // handleGenericObjectListener valid across runs.
            if (eventHandler==null)
            {
                eventHandler=new ClickEventHandler(1);
                eventHandler.addListener(this);
            }

            // Checks run in order: no profile, an invalid profile status, then no picked semblance
            // points; each writes its own message and draws nothing.
            if (profile==null)
            {
                statusLabel.setText(strings[0]);
            }
            else if (!profile.getStatus().isValid())
            {
                statusLabel.setText(strings[11]);
            }
            else if (profile.getSemblance().countPicked()<1)
            {
                statusLabel.setText(strings[6]);
            }
            else
            {
                ProfilePaintable profilePaintable=profile.getPaintable();

                // Both paintables are added with the same argument -9999, and the click handler is
                // attached only when a drawable profile exists.
                canvas.addPaintable(profilePaintable,-9999);
                canvas.addPaintable(profile.getSemblance(),-9999);
                canvas.addEventHandler(eventHandler);
            }

            canvas.getAxis().setLayer(AxisDirection.PaintLayer.Inverted);
            canvas.repaintCanvas();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected void selectNearestTrace()
    {
        try
        {
            SemblanceSet semblance=loadSeismicData().getSemblance();

            int bestIndex=0;
            // The starting distance of 100000 means any point closer than that wins; with an empty
            // semblance set bestIndex stays 0 and trace 0 is selected.
            int bestDistance=100000;
            int y=eventHandler.clickY;

            for (int n=0; n<semblance.size(); n++)
            {
                SemblancePoint point=semblance.get(n);
                int distance=Math.abs(point.yPosition-y);
                // With a click at y 200, an unpicked point at 195 scores 5 plus 10, that is 15,
                // and loses to a picked point at 210 scoring 10.
                if (point.getPickCount()<1) distance+=10; // Put higher priority on points with picks --------

                // The strict comparison keeps the earlier index when two points tie.
                if (distance<bestDistance)
                {
                    bestDistance=distance;
                    bestIndex=n;
                }
            }

            profilePanel.selectTrace(bestIndex);

            // Returns to tab 0, the profile panel, where the chosen trace is now selected.
            tabs.setSelectedIndex(0);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void launchQc()
    {
        try
        {
            QcAction action=new QcAction();
            // The profile is fetched once and stored on the action, so both checks and the
            // submission use the same object.
            action.profile=loadSeismicData();

            if (action.profile==null) JOptionPane.showMessageDialog(null,strings[13],"",
                    JOptionPane.ERROR_MESSAGE);
            else if (action.profile.getTraceCount()<1) JOptionPane.showMessageDialog(null,strings[2],"",
                    JOptionPane.ERROR_MESSAGE);
            else
            {
                // The parameters are filled from this panel's fields and the worker reads its own
                // widgets before the action is submitted.
                readParameters(action.parameters);
                worker.getParametersFromWidgets();
                action.worker=worker;

                RefractionProject.getInstance().submit(action);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    // Paintable refreshing ---------------------------------------------

    public void refreshViews()
    {
        try
        {
            // Each panel gets its own loadSeismicData call.
            profilePanel.setProfile(loadSeismicData());
            resultsPanel.setProfile(loadSeismicData());
            for (LwrsTracePanel tracePanel : tracePanels)
            {
                tracePanel.setProfile(loadSeismicData());
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void handleMessenger(Messenger.Message message,Object tag,Object param)
    {
        try
        {
            // Every other message type is ignored.
            if (message==Messenger.Message.ProfileSemblanceRecomputed) refreshViews();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void itemStateChanged(ItemEvent e)
    {
        // does nothing
    }

    public void handleGenericObjectListener(Object source,Object tag)
    {
        try
        {
            // Clicks from the canvas handler select a trace; notifications from the stack panel
            // refresh the views; other sources, including the worker, are ignored.
            if (source==eventHandler) selectNearestTrace();
            else if (source==stackPanel) refreshViews();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    private static final String[] strings;

    // Decodes the packed, XOR-masked string table
    static
    {
        // Holds up to 38 entries, filled in order by count.
        String[] decoded=new String[38];
        int count=0;
        String data="";
        int length=data.length();
        // Data is read as segments: the first segment's length is this initial value, 20, and each
        // later length is the character that follows the previous segment.
        char partLength='\u0014';
        int index=-1;
        outer:
        while (true)
        {
            // Key for segments of the first data string; segments read with mode 0 use key 53
            // instead.
            int key=6;
            String part=data.substring(++index,index+partLength);
            int mode=-1;
            while (true)
            {
                char[] chars=part.toCharArray();
                for (int n=0; n<chars.length; n++)
                {
                    int mask;
                    // Each character is combined with key XOR one of seven masks chosen by its
                    // position modulo 7; with key 6, position 8 uses mask 27 and so 6 XOR 27,
                    // which is 29.
                    switch (n%7)
                    {
                        case 0:
                            mask=17;
                            break;
                        case 1:
                            mask=27;
                            break;
                        case 2:
                            mask=22;
                            break;
                        case 3:
                            mask=49;
                            break;
                        case 4:
                            mask=75;
                            break;
                        case 5:
                            mask=26;
                            break;
                        default:
                            mask=25;
                            break;
                    }
                    chars[n]=(char)(chars[n]^(key^mask));
                }
                String value=new String(chars).intern();
                // Mode 0 means the second data string is being read, and running past its end ends
                // decoding.
                if (mode==0)
                {
                    decoded[count++]=value;
                    if ((index+=partLength)>=length) break outer;
                    partLength=data.charAt(index);
                }
                else
                {
                    decoded[count++]=value;
                    if ((index+=partLength)<length)
                    {
                        partLength=data.charAt(index);
                        continue outer;
                    }
                    // When the first data string is used up, decoding switches to a second string,
                    // with a first segment length of 25 and key 53.
                    data="";
                    length=data.length();
                    partLength='\u0019';
                    index=-1;
                }
                key=53;
                part=data.substring(++index,index+partLength);
                mode=0;
            }
        }
        // The table is assigned only after the loops finish, so every use in the fields and
        // methods above reads the completed array.
        strings=decoded;
    }
}
