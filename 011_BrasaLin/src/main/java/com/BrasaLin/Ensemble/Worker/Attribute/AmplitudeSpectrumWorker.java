/*
 * Runs a short-window FFT over every trace of an incoming ensemble and records, for each analysis
 * window, where the amplitude peak falls inside the first frequency band and how large it is.
 * Results are attached to each trace as two supplemental data arrays, and the same ensemble is
 * then offered on a single output port. A lazily built Swing editor holds six numeric fields;
 * confirming any of them reads all six, writes them into the worker's parameters and broadcasts a
 * change. All labels, keys and names come from a static string table filled once at class load,
 * and a static context tag, when null, cuts the processing loops short.
 */
package com.BrasaLin.Ensemble.Worker.Attribute;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_ShortWindowAnalysis;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.LinearTransform2D;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class AmplitudeSpectrumWorker extends EnsembleWorker_Base implements IParameterWidgetListener,ActionListener
{

    /**
     * Filled once by the static initializer; the code reads indices 0 to 30 from it, so the table
     * size of 31 must stay in step with the blocks decoded into it.
     */
    private static final String[] stringTable;

    static {
        setContextTag("");
        String[] table = new String[31];
        int count = decodeStrings("", 5, 59, table, 0);
        // The second block is written starting at the index the first block returned, so the two
        // blocks fill the table back to back without overlap.
        decodeStrings("", '\n', 29, table, count);
        stringTable = table;
    }

    // Decodes a block of length-prefixed encoded strings into the table, returning the next free index
    private static int decodeStrings(String data, int firstLength, int seed, String[] table, int index)
    {
        int pos = 0;
        int length = firstLength;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 106;
                        break;
                    case 1:
                        key = 46;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 99;
                        break;
                    case 4:
                        key = 120;
                        break;
                    case 5:
                        key = 33;
                        break;
                    default:
                        key = 37;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (seed ^ key));
            }
            // Interning lets equal decoded keys share one String instance across the table.
            table[index++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) {
                return index;
            }
            length = data.charAt(pos);
            pos++;
        }
    }



    /**
     * Metadata is taken from the shared table; a failure is logged rather than thrown, so
     * construction itself never fails.
     */
    public AmplitudeSpectrumWorker()
    {
        super();

        try {
            title = stringTable[23];
            category = stringTable[2];
            description = stringTable[6];
            enabled = true;


        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Holds spectral state across calls: work feeds each trace in and reads amplitudes back out,
     * so one instance serves one trace at a time.
     */
    protected FFT_ShortWindowAnalysis fft = new FFT_ShortWindowAnalysis();

    /**
     * Set at the start of work and served by output port 0; it stays null until the first run,
     * which keeps outputValid false until then.
     */
    protected Ensemble currentEnsemble = null;
    /**
     * Scratch copy of the current trace's samples, reused between traces of equal length through
     * resizeBuffer.
     */
    protected float [] traceBuffer = null;

    @Override
    public String uniqueID()
    {
        return stringTable[13];
    }


    protected LinearLayoutWidget editorLayout;
    protected JTextField windowSizeField;
    protected JTextField stepField;
    protected JTextField band1StartField;
    protected JTextField band1EndField;
    protected JTextField band2StartField;
    protected JTextField band2EndField;


    @Override
    public void handleParameterWidgetChanged(Object obj)
    {
        try {
            pushWidgetsToParams();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try {
            pushWidgetsToParams();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Every field is re-read on each call, not only the one that changed, so all six parameters
     * are always written together before a single broadcast.
     */
    protected void pushWidgetsToParams()
    {
        try {
            float band1HzMin = (float) Tools_Widget.extractDouble(band1StartField,35,0,120);
            // The third argument is built from the band start just read, so each band's start
            // field has to be read before its end field.
            float band1HzMax = (float) Tools_Widget.extractDouble(band1EndField,80,band1HzMin+1,240);
            float band2HzMin = (float) Tools_Widget.extractDouble(band2StartField,0,0,120);
            float band2HzMax = (float) Tools_Widget.extractDouble(band2EndField,25,band2HzMin+1,240);
            float win_size = (float) Tools_Widget.extractDouble(windowSizeField,64,10,1020);
            float windowIncrement = (float) Tools_Widget.extractDouble(stepField,12,4,100);

            parameters.double_put(stringTable[8],win_size);
            parameters.double_put(stringTable[0],windowIncrement);
            parameters.double_put(stringTable[24],band1HzMin);
            parameters.double_put(stringTable[12],band1HzMax);
            parameters.double_put(stringTable[21],band2HzMin);
            parameters.double_put(stringTable[17],band2HzMax);

            broadcast(this,stringTable[19]);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }



    @Override
    public void getParametersFromWidget()
    {
        try {
            // Without this guard the fields would still be null when no editor has been created.
            if(editorLayout == null) return;

            pushWidgetsToParams();

        } catch (Exception e) {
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
        getContextTag();

        LinearLayoutWidget widget;
        try {
            // The layout is built only on the first call; later calls return the same instance,
            // keeping the field references stable for pushWidgetsToParams.
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                float win_size = (float) parameters.double_get(stringTable[10],64);
                float windowIncrement = (float) parameters.double_get(stringTable[3],12);
                float band1HzMin = (float) parameters.double_get(stringTable[9],35);
                float band1HzMax = (float) parameters.double_get(stringTable[1],80);
                float band2HzMin = (float) parameters.double_get(stringTable[27],5);
                float band2HzMax = (float) parameters.double_get(stringTable[11],25);

                windowSizeField = new JTextField(Float.toString(win_size));
                stepField = new JTextField(Float.toString(windowIncrement));

                band1StartField = new JTextField(Float.toString(band1HzMin));
                band1EndField = new JTextField(Float.toString(band1HzMax));

                band2StartField = new JTextField(Float.toString(band2HzMin));
                band2EndField = new JTextField(Float.toString(band2HzMax));

                // A JTextField fires its action when Enter is pressed, so confirming a value in
                // any field triggers actionPerformed and a full parameter sync.
                windowSizeField.addActionListener(this);
                stepField.addActionListener(this);
                band1StartField.addActionListener(this);
                band1EndField.addActionListener(this);
                band2StartField.addActionListener(this);
                band2EndField.addActionListener(this);

                GridLayoutWidget group;

                group = editorLayout.createGridLayoutWidget(3,stringTable[20],0);

                group.addSimple(1,new JLabel(stringTable[18]),windowSizeField);
                group.addSimple(2,new JLabel(stringTable[29]),stepField);

                group = editorLayout.createGridLayoutWidget(3,stringTable[4],0);

                group.addSimple(1,new JLabel(stringTable[30]),band1StartField);
                group.addSimple(2,new JLabel(stringTable[28]),band1EndField);

                group = editorLayout.createGridLayoutWidget(3,stringTable[7],0);

                group.addSimple(3,new JLabel(stringTable[26]),band2StartField);
                group.addSimple(4,new JLabel(stringTable[14]),band2EndField);

                editorLayout.addStretch(10);
            }



            widget = editorLayout;

        } catch(Exception e){
            ExceptionMonitor.add(e);
            // The failure is logged and then rethrown, so the caller still learns the editor could
            // not be built.
            throw e;
        }

        if(RefractionContext.current() != null)
            setContextTag("");

        return widget;
    }


    @Override
    public void reloadEditorWidgetFromParams()
    {
    }



    /**
     * Shared between the two methods below: plotAmplitudeRange fills it, and work reads its
     * peakPosition and peakValue right afterwards. Any call in between would overwrite those
     * results.
     */
    protected LinearTransform2D peakSearch = new LinearTransform2D();


    /**
     * Frequencies are turned into bin indices by rounding to the nearest bin. For example, with
     * hzInc 2, hzMin 35 and hzMax 80, the bins are (int)(0.5+17.5)=18 and (int)(0.5+40)=40, and
     * every bin from 18 to 40 inclusive is added. The upper index is capped at half the array
     * length, so for a 64-entry row it cannot go past 32.
     */
    protected void plotAmplitudeRange(float [] amps,float hzInc,float hzMin,float hzMax,boolean useDecibels)
    {
        String _pt = getContextTag();

        try {
            int i_b0 = (int)(0.5+hzMin/hzInc), i_b1 = (int)(0.5+hzMax/hzInc);
            i_b0 = Math.max(0,i_b0);
            i_b1 = Math.min(i_b1,amps.length/2);

            peakSearch.reset();
            for(int i=i_b0;i<=i_b1;i++){
                float amp = amps[i];

                if(_pt == null) return;
                 // This takes a plain base-10 logarithm of the amplitude, with no scale factor
                 // applied.
                 if(useDecibels) amp = (float)Math.log10(amp);
                peakSearch.addPoint(hzInc*i,amp);
                if(_pt == null) break;
             }
            peakSearch.finish();

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Sizes below 10 are raised to 10, so a 4-sample trace still gets a 10-entry array. An
     * existing array is reused only on an exact length match; otherwise a new zero-filled array is
     * returned and the old contents are not carried over.
     */
    protected float[] resizeBuffer(int size,float[] array)
    {
        try {

        size = Math.max(10,size);

        if(array == null) return new float[size];
        if(array.length == size) return array;

        return new float[size];

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return new float[size];
        }
    }


    /**
     * Failures are not thrown to the caller; they are logged and recorded in success and
     * errorMessage. currentEnsemble is still set, so port 0 reports valid even after a failed run.
     */
    protected void work(Ensemble ensemble) throws Exception
    {
        String _pt = getContextTag();

        try {
            currentEnsemble = ensemble;

            parameters.int_get(stringTable[16],21);
            float band1HzMin = (float) parameters.double_get(stringTable[24],35);
            float band1HzMax = (float) parameters.double_get(stringTable[12],80);
            float band2HzMin = (float) parameters.double_get(stringTable[21],5);
            float band2HzMax = (float) parameters.double_get(stringTable[17],25);

            float win_size = (float) parameters.double_get(stringTable[8],64);
            float windowIncrement = (float) parameters.double_get(stringTable[0],12);

            // These start at 10 entries and are replaced or reused per trace by resizeBuffer, so
            // their length follows the current trace's sample count.
            float[] peakValues = new float[10];
            float[] peakPositions = new float[10];


            //loop over each trace in ensemble
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
               EnsembleTrace trace = ensemble.trace(traceIndex);

                   if(_pt == null) break;
                if (!trace.hasData()) continue;

               FloatArrayWrapper data = trace.data();

                peakValues = resizeBuffer(data.length(),peakValues);
                peakPositions = resizeBuffer(data.length(),peakPositions);
                traceBuffer = resizeBuffer(data.length(),traceBuffer);

               data.copyToArray(traceBuffer);

               // Calls must come in this order: the data is inserted, then resampled, then
               // windowed with the chosen size and step, and only then are the amplitudes read
               // through fftAmp.
               fft.insertTraceData(traceBuffer,data.getFirstSampleCoord_WithShifts(),data.getSampleInterval());
               fft.computeResampledTrace();
               fft.computeAllData(win_size,windowIncrement,true);

                float [][]amps = fft.fftAmp();



                for(int k=0;k<data.length();k++) {


                    // Only the first band is searched here. The second band's limits are read from
                    // the parameters, but this loop does not use them.
                    plotAmplitudeRange(amps[k],fft.frequencyIncrement(),band1HzMin,band1HzMax,false);

                    peakPositions[k] = (float)peakSearch.peakPosition;
                    peakValues[k] = (float)peakSearch.peakValue;


                    if(_pt == null) return;
                    if(_pt != null) continue;
                    RefractionContext.update(new int[3]);
                    break;
                   }

                float sampleInterval = data.getSampleInterval();
                float firstSampleCoord = data.getFirstSampleCoord_WithShifts();

                // Both arrays share the trace's sample interval and shifted first-sample
                // coordinate, so entry k lines up with the trace's own time axis.
                trace.putSupplementalData(stringTable[22],peakValues,sampleInterval,firstSampleCoord);
                trace.putSupplementalData(stringTable[15],peakPositions,sampleInterval,firstSampleCoord);
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
    }



    @Override
    public int outputCount()
    {
        return 1;
    }

    @Override
    public boolean outputValid(int port) throws Exception
    {
        try {
            // Only port 0 exists, matching outputCount; any other port reports invalid.
            if (port != 0) return false;

            return currentEnsemble != null;
        } catch (Exception e) {
  throw wrapException(e);
        }
    }

    @Override
    public String outputName(int port) throws Exception
    {
        try {if (port == 0) return stringTable[25];
                    return stringTable[5];
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public Ensemble output(int port) throws Exception
    {
        try {
            if(port == 0) return currentEnsemble;
            return null;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }






    /**
     * Static, so a single tag is shared by every instance of this worker; the methods capture it
     * once at entry into their local _pt.
     */
    private static String contextTag;

    public static void setContextTag(String tag){
        contextTag = tag;
    }

    public static String getContextTag(){
        return contextTag;
    }


    /**
     * Hands back the same exception unchanged, so callers see the original type and message.
     */
    private static Exception wrapException(Exception e){
        return e;
    }






}
