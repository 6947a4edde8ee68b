/*
 * Adds one constant time offset, set with a slider, to the first-sample coordinate of traces in an
 * ensemble. Slider and panel changes are copied into the worker parameters and broadcast. With
 * advanced options, three parameter trees can each enable a header-range test. When any of them is
 * enabled, the trace flags are cleared and then set by those tests, and only flagged traces are
 * shifted; otherwise every trace with data is. A static work tag, also read by
 * HeaderTimeShiftWorker, stops the trace loop when non-null, and the processed ensemble is the
 * single output.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.TraceParameterPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class SliderTimeShiftWorker extends EnsembleWorker_Base
                                   implements GenericObjectListener.Listener, ActionListener, Messenger.Listener,    	IParameterWidgetListener
{
    protected Ensemble ensemble = null;
    protected LinearLayoutWidget editorLayout;
    protected SliderWidget shiftSlider;
    /**
     * Created only when advancedOptions is on at the first editorWidget call and null otherwise,
     * which getParametersFromWidget checks.
     */
    protected TraceParameterPanel firstTracePane, secondTracePane, thirdTracePane;

    /**
     * Shared by every instance and also read by HeaderTimeShiftWorker.
     */
    private static String workTag;

    private static final int[] STRING_MASK = { 15, 101, 20, 118, 114, 42, 32 };
    private static final String[] STRINGS;

    static
    {
        // 28 slots are filled by two packed blocks, the second continuing at the count the first
        // returned.
        String[] table = new String[28];
        // The tag is reset before the tables are filled, so it starts null whenever this class is
        // loaded.
        setWorkTag(null);
        int count = unpackStrings("", 5, 102, table, 0);
        unpackStrings("", 6, 70, table, count);
        STRINGS = table;
    }

    // Splits a packed string into length-prefixed chunks and decodes each one into the table.
    private static int unpackStrings(String packed, int firstLength, int key, String[] table, int count)
    {
        // The first chunk length is given; each later chunk is preceded by one char holding its
        // length, and the return value is the next free table index.
        int length = firstLength;
        int pos = 0;
        while( true )
        {
            table[count++] = decodeString(packed.substring(pos, pos + length), key);
            pos += length;
            if( pos >= packed.length() )    return count;
            length = packed.charAt(pos);
            ++pos;
        }
    }

    private static String decodeString(String chunk, int key)
    {
        char[] chars = chunk.toCharArray();
        for(int jchar=0; jchar<chars.length; ++jchar)
        {
            // XOR with the key and a position-chosen mask entry; the char at index 9 uses
            // STRING_MASK[2].
            chars[jchar] = (char)(chars[jchar] ^ (key ^ STRING_MASK[jchar % 7]));
        }
        return new String(chars).intern();
    }

    public SliderTimeShiftWorker()
    {
        try
        {
            displayName = STRINGS[22];
            category = STRINGS[10];
            description = STRINGS[17];
            enabled = true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[24];
    }


    public void handleParameterWidgetChanged(Object source)
    {
        try
        {
            // Slider callback: current slider and pane values are saved to parameters before the
            // change is broadcast, so listeners read fresh values.
            getParametersFromWidget();
            broadcast( this, STRINGS[9] );
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Messages are ignored; this worker has no option list to refresh.
     */
    public void handleMessenger(Messenger.Message message, Object data0, Object data1){}

    public void handleGenericObjectListener(Object source, Object data)
    {
        try
        {
            getParametersFromWidget();
            broadcast( this, STRINGS[14] );
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            broadcast( this, STRINGS[9] );
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            // Returns before touching shiftSlider, which exists only once the widget is built.
            if( editorLayout == null )    return;

            parameters.double_put(STRINGS[15], shiftSlider.getDoubleValue());

            // Each pane's failure is rethrown to the outer catch, which records it; panes after
            // the failing one are then not stored.
            try
            {
                if( firstTracePane  != null )    firstTracePane.storeParameters();
            }
            catch(Exception e){    throw e;    }

            try
            {
                if( secondTracePane != null )    secondTracePane.storeParameters();
            }
            catch(Exception e){    throw e;    }

            try
            {
                if( thirdTracePane  != null )    thirdTracePane.storeParameters();
            }
            catch(Exception e){    throw e;    }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if( editorLayout == null )
            {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // The slider starts at the saved shift, 0.0 if none, within a fixed range of -2000
                // to 2000 that is then locked.
                double timeshiftParameter = parameters.double_get(STRINGS[4], 0.0);
                shiftSlider = new SliderWidget(this, null, STRINGS[20], 0, timeshiftParameter, -2000.0, 2000.0);
                shiftSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont( shiftSlider, -1, null, true);
                editorLayout.addComponent(shiftSlider, 0);

                // Tabs are built only if advanced options are on at this first call; because the
                // layout is cached, turning them on later adds no panes.
                if( advancedOptions )
                {
                    editorLayout.createGapLabel(20);
                    editorLayout.addComponent( new JLabel(STRINGS[16]), 0 );

                    JTabbedPane tabPane = new JTabbedPane();

                    // Each pane edits its own sub-tree of the parameters and writes it back
                    // through storeParameters.
                    firstTracePane  = new TraceParameterPanel(0, null, parameters.ParameterTree_get(STRINGS[5]));
                    tabPane.addTab( STRINGS[23], firstTracePane );

                    secondTracePane = new TraceParameterPanel(0, null, parameters.ParameterTree_get(STRINGS[19]));
                    tabPane.addTab( STRINGS[6], secondTracePane );

                    thirdTracePane  = new TraceParameterPanel(0, null, parameters.ParameterTree_get(STRINGS[13]));
                    tabPane.addTab( STRINGS[8], thirdTracePane );

                    editorLayout.addComponent(tabPane, 0);
                }

                editorLayout.addStretch(10);
            }

            return editorLayout;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public boolean requiresTraceTableColumns()
    {
        return false;
    }


    /**
     * Returns true only when the tree's enable flag is set and the flag pass ran; a disabled tree
     * leaves flags untouched. Both bounds default to -1E20. Exceptions are recorded and return
     * false, so a failing group does not switch work into flagged-only mode.
     */
    protected boolean flagTracesFromTree(Ensemble inputEnsemble, ParameterTree tree)
    {
        try
        {
            if( tree.bool_get(STRINGS[1], false) == false )
            {
                return false;
            }

            String headerID  = tree.string_get(STRINGS[11], STRINGS[25]);
            String paramType = tree.string_get(STRINGS[26], STRINGS[3]);
            double minTest   = tree.double_get(STRINGS[2], -1E20);
            double maxTest   = tree.double_get(STRINGS[7], -1E20);

            Tools_Ensemble.flagTracesForInputEnsemble(inputEnsemble, headerID, paramType, minTest, maxTest);
            return true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected void work(Ensemble inputEnsemble) throws Exception
    {
        // A non-null tag makes the loop below return before any trace is shifted.
        String tag = getWorkTag();
        double offset = 0.0;
        boolean testTraces = false;
        boolean testFirst  = false;
        boolean testSecond = false;
        boolean testThird  = false;

        try
        {
            // Keep a reference to the input ensemble.
            ensemble = inputEnsemble;

            // Reset the trace flags before the optional groups are tested.
            Tools_Ensemble.clearFlagTracesForInputEnsemble( inputEnsemble );

            // When any of the optional groups is enabled, only the
            //  traces it flags are shifted.
            if( advancedOptions )
            {
                // All three trees are tested in turn on the same ensemble, after the flags were
                // cleared.
                testFirst  = flagTracesFromTree( inputEnsemble, parameters.ParameterTree_get( STRINGS[27] ) );

                testSecond = flagTracesFromTree( inputEnsemble, parameters.ParameterTree_get(STRINGS[18]) );

                testThird  = flagTracesFromTree( inputEnsemble, parameters.ParameterTree_get(STRINGS[21]) );
            }

            // If any group is enabled, trace selection switches to the flags set above.
            testTraces = testFirst | testSecond | testThird;

            // The offset is read from parameters, not the slider, so it is the last stored value.
            offset = parameters.double_get(STRINGS[4], 0.0);
     
            int jtr = 0;
            do
            {
                // Leaves work once every trace has been visited.
                if( jtr >= inputEnsemble.traceCount() )    return;

                EnsembleTrace trace = inputEnsemble.trace(jtr);

                boolean shiftTrace = true;

                if( tag != null )    return;

                // In flagged-only mode the trace's own flag decides; otherwise shiftTrace stays
                // true.
                if( testTraces )    shiftTrace = trace.flagged;

                // Traces without data are skipped. With offset 12.5, three traces with data and no
                // group enabled, each first-sample coordinate gains 12.5f.
                if( shiftTrace && trace.hasData() )
                {
                    FloatArrayWrapper wrapper = trace.data();

                    wrapper.addShiftToFirstSampleCoord((float)offset);
                }

                // Advance trace index.
                ++jtr;
            }
            while( tag == null );

            RefractionContext.processAll(new RefractionContext[5]);
        }
        catch(Exception e)
        {
            // Failures are reported through workSucceeded and errorMessage rather than thrown.
            ExceptionMonitor.add(e);
            workSucceeded = false;
            errorMessage = e.getMessage();
        }
    }


    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int index) throws Exception
    {
        try
        {
            if( index != 0 )    return false;
            // Valid only after work has stored an ensemble, and only for index 0.
            return (ensemble != null);
        }
        catch(Exception e)
        {    throw e;
        }
    }

    public String outputName(int index) throws Exception
    {
        try
        {
            if( index == 0 )    return    STRINGS[12];
        }
        catch(Exception e)
        {    throw e;
        }

        // Any index other than 0 gets this fallback name.
        return STRINGS[0];
    }

    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            // Returns the same ensemble passed to work; other indices give null.
            if(  index==0  )    return    ensemble;
        }
        catch(Exception e)
        {    throw e;
        }

        return null;
    }


    /**
     * Left empty: the panes and slider are filled from parameters only when the widget is first
     * built.
     */
    public void reloadEditorWidgetFromParams() {}


    /**
     * Static, so a non-null tag affects the next work call of every instance of both time-shift
     * workers.
     */
    static public void setWorkTag(String tagIn){    workTag = tagIn;    }

    static public String getWorkTag(    ) {    return workTag;    }


}
// end of Worker class
