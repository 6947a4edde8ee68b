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
import com.BrasaLin.Math.LineFitter;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FftSpectrumAttribute extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
    
    protected FFT_ShortWindowAnalysis fftAnalysis = new FFT_ShortWindowAnalysis();
    protected Ensemble outputEnsemble = null;
    protected float[] traceData = null;
    
    protected LinearLayoutWidget layoutWidget;
    protected JTextField windowField;
    protected JTextField overlapField;
    protected JTextField lowFreqStartField;
    protected JTextField lowFreqEndField;
    protected JTextField highFreqStartField;
    protected JTextField highFreqEndField;
    
    protected LineFitter pointSeries = new LineFitter();
    
    private static String[] sharedStrings;
    private static final String[] strings;
    
    // Decodes the packed table of parameter keys and labels.
    static {
        String[] decoded = new String[31];
        int count = 0;
        setSharedStrings(null);
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u000b';
        int position = -1;
        int key = 127;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 92;
                        break;
                    case 1:
                        mask = 42;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 24;
                        break;
                    case 5:
                        mask = 49;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) break;
            packed = "";
            packedLength = packed.length();
            segmentLength = '\f';
            position = -1;
            key = 84;
            lastBlock = true;
        }
        strings = decoded;
    }
    
    
    public FftSpectrumAttribute(){
      try {
          workerName = strings[3];
          workerGroup = strings[7];
          workerDescription = strings[17];
          enabled = true;
      }
      catch(Exception e){ ExceptionMonitor.add(e); }
    }
    
    
    @Override
    public String uniqueID(){
      return strings[28];
    }
    
    
    /**
     * Stores the widget values into the parameters when a parameter widget changes.
     * @param param The changed widget; not used directly.
     */
    public void handleParameterWidgetChanged(Object param){
      try {
          applyWidgetValues(); 
      }
      catch(Exception e){ExceptionMonitor.add(e);}
    }
    
    
    /** 
     * Update the parameters based on changes in the widget component. 
     * 
     * @param e The event of changing the widget, but it is not used directly.
     */
    @Override
    public void actionPerformed(ActionEvent e){
      try {
          applyWidgetValues();
      }
      catch(Exception e2){ ExceptionMonitor.add(e2); }
    }
    
    
    protected void applyWidgetValues(){
        try {
            float f = (float)Tools_Widget.extractDouble(lowFreqStartField , 35.0, 0.0, 120.0);
            float g = (float)Tools_Widget.extractDouble(lowFreqEndField, 80.0, f+1, 240.0);
            float h = (float)Tools_Widget.extractDouble(highFreqStartField, 00.0, 0.0, 120.0);
            float i = (float)Tools_Widget.extractDouble(highFreqEndField, 25.0, h+1, 240.0);
            float j = (float)Tools_Widget.extractDouble(windowField, 64.0, 10.0, 1020);
            float k = (float)Tools_Widget.extractDouble(overlapField, 12.0, 4, 100.0);

            parameters.double_put(strings[9], (double)j); 
            parameters.double_put(strings[12], (double)k); 
            parameters.double_put(strings[29], (double)f);
            parameters.double_put(strings[5], (double)g); 
            parameters.double_put(strings[19], (double)h); 
            parameters.double_put(strings[10], (double)i); 
            
            broadcast(this, strings[26]);
        }
        catch(Exception e){ ExceptionMonitor.add(e); }
    }
    
    
    @Override
    public void getParametersFromWidget(){
        try {    
            if(layoutWidget == null) return;

            applyWidgetValues();
        }
        catch(Exception e){ExceptionMonitor.add(e);}
    }
    
    
    @Override
    public boolean hasEditorWidget(){
        return true;    
    }
    
    
    @Override
    public JComponent editorWidget() throws Exception {
        getSharedStrings();
        try {
            if(layoutWidget == null) {
                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                float j = (float) parameters.double_get(strings[9], 64.00);
                float k = (float) parameters.double_get(strings[12], 12.0);
                float l = (float) parameters.double_get(strings[29], 35.0);
                float m = (float) parameters.double_get(strings[5], 80.0);
                float n = (float) parameters.double_get(strings[19], 05.0);
                float p = (float) parameters.double_get(strings[10], 25.0);

                windowField = new JTextField(Float.toString(j));
                overlapField = new JTextField(Float.toString(k));
                lowFreqStartField = new JTextField(Float.toString(l));
                lowFreqEndField = new JTextField(Float.toString(m));
                highFreqStartField = new JTextField(Float.toString(n));
                highFreqEndField = new JTextField(Float.toString(p));
                
                
                windowField.addActionListener(this);
                overlapField.addActionListener(this);
                lowFreqStartField.addActionListener(this);
                lowFreqEndField.addActionListener(this);
                highFreqStartField.addActionListener(this);
                highFreqEndField.addActionListener(this);
                
                GridLayoutWidget grid = layoutWidget.createGridLayoutWidget(3, strings[24], 0);
                grid.addSimple(1, new JLabel(strings[0]), windowField);
                grid.addSimple(2, new JLabel(strings[30]), overlapField);
                
                grid = layoutWidget.createGridLayoutWidget(3, strings[27], 0);
                grid.addSimple(1, new JLabel(strings[21]), lowFreqStartField);
                grid.addSimple(2, new JLabel(strings[13]), lowFreqEndField);
                
                grid = layoutWidget.createGridLayoutWidget(3, strings[11], 0);
                grid.addSimple(3, new JLabel(strings[15]), highFreqStartField);
                grid.addSimple(4, new JLabel(strings[23]), highFreqEndField);
                
                layoutWidget.addStretch(10);
            }
        }
        catch(Exception e){
            ExceptionMonitor.add(e);
            throw e;
        }
        if(RefractionContext.current() == null)  setSharedStrings(new String[3]);
        return layoutWidget;
    }
    
    
    /**
     * Adds the spectrum amplitudes between two frequencies to the line fitter and fits them.
     *
     * @param data Amplitude spectrum to process.
     * @param frequency Frequency increment between spectrum samples.
     * @param freq0 First frequency to process (Hz).
     * @param freq1 Last frequency to process (Hz).
     * @param useLog Set true to use the log of the resultant data.
     */
    protected void addSpectrumPoints(float[] data, float frequency, float freq0, float freq1,
        boolean useLog) {
        String str[] = getSharedStrings(); 
        try {
            int startIndex = (int) (0.5 + freq0 / frequency), endIndex = (int) (0.5 + freq1 / frequency);
            startIndex = Math.max(0, startIndex);
            endIndex = Math.min(endIndex, data.length / 2);
            pointSeries.reset();
            for (int index = startIndex; index <= endIndex; ++index) {
                float yValue = data[index];
                if (str != null) return;
                if (useLog) yValue = (float) Math.log10(yValue);
                pointSeries.addPoint(index * frequency, yValue);
                if (str != null) break; 
            }
            pointSeries.fit();
        }
        catch(Exception e){ ExceptionMonitor.add(e); }
    }
    

    /**
    *  This method checks to ensure data buffers are not null. 
    *  If non-null and or incorrect size, they will be reused or 
    *  reallocated accordingly, and returned.
    *  Otherwise,they will be allocated and returned.
    *  The length is at least 10.
    *
    *  @param length The required array length.
    *  @param data The input data array.
    *  @return The ensured (possibly new) output array.
    */
    protected float[] ensureLength(int length, float[] data) {
        try {
            length = Math.max(10, length);
            if (data == null)  return new float[length];
            if (data.length == length)  return data;
            return new float[length];
        }
        catch(Exception e){
            ExceptionMonitor.add(e);
            return new float[length];
        }
    }
    
    
    /**
     * Fits a line to each sample's amplitude spectrum and stores both fit values
     * as supplemental data on every trace that has data.
     */
    protected void work( Ensemble ensemble) throws Exception { 
        String str[] = getSharedStrings();
        try {
            outputEnsemble = ensemble;
            parameters.int_get(strings[8], 21);
            float freq0 = (float) parameters.double_get(strings[6], 35.00);
            float freq1 = (float) parameters.double_get(strings[4], 80.00);
            float freq2 = (float) parameters.double_get(strings[18], 05.00);
            float freq3 = (float) parameters.double_get(strings[22], 25.00);
            float windowMillis = (float) parameters.double_get(strings[25], 64.00);
            float overlapMillis = (float) parameters.double_get(strings[1], 12.00);
            float[] value1 = new float[10], value2 = new float[10];
            for (int index = 0; index < ensemble.traceCount(); ++index) {
                EnsembleTrace trace = ensemble.trace(index);
                if (str != null) return;
                if (!trace.hasData()) continue; 
                FloatArrayWrapper samples = trace.data();
                value1 = ensureLength(samples.length(), value1);
                value2 = ensureLength(samples.length(), value2);
                traceData = ensureLength(samples.length(), traceData);
                samples.copyToArray(traceData);
                fftAnalysis.insertTraceData(traceData, samples.getFirstSampleCoord_WithShifts(), samples.getSampleInterval());
                fftAnalysis.computeResampledTrace();
                fftAnalysis.computeAllData(windowMillis, overlapMillis, true);
                float[][] spectrum = fftAnalysis.fftAmp();
                for (int index1=0; index1 < samples.length(); ++index1) {
                    addSpectrumPoints(spectrum[index1], fftAnalysis.frequencyIncrement(), freq0, freq1, false);
                    value2[index1] = (float) pointSeries.slope;
                    value1[index1] = (float) pointSeries.intercept;
                    if (str != null) return;
                    if (str == null) continue; 
                    RefractionContext.report("");
                    break;
                }
                float sampleInterval = samples.getSampleInterval();
                float firstCoord = samples.getFirstSampleCoord_WithShifts();
                String label = strings[16];
                trace.putSupplementalData(label, value1, sampleInterval, firstCoord);
                trace.putSupplementalData(strings[20], value2, sampleInterval, firstCoord); 
                if (str == null) continue; 
                break;
            }
        }
        catch(Exception e){
            ExceptionMonitor.add(e);
            workSucceeded = false;
            errorMessage = e.getMessage();
        }
    }
    
    
    /**
    * Returns number of outputs.
    */
    public int outputCount(){ return 1; }
    
    
    /**
    * Returns true if output at the specified index is valid.
     * @param index Output index.
     * @return True if the index is 0 and an ensemble has been processed.
    */
    public boolean outputValid(int index) throws Exception {
        try {
            if(index != 0) return false;
            return (outputEnsemble != null);
        }
        catch(Exception e){
            throw e;
        }
    }
    
    
    /**
    * Returns name of output at index.
     * @param index Output index.
     * @return Name of the output.
    */
    public String outputName(int index) throws Exception {
        try {
            if(index == 0) return strings[14];
        }
        catch(Exception e){ throw e; }
        return strings[2];
    }


    /**
    * Returns output ensemble at specified output index.
     * @param index Output index.
     * @return The processed ensemble for index 0, otherwise null.
    */
    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if(index == 0) return outputEnsemble;
            return null;
        }
        catch(Exception e){ throw e; }
    }


    /**
    * Does nothing; the editor fields are not reloaded from the parameters.
    */
    public void reloadEditorWidgetFromParams(){ }


    public static void setSharedStrings(String[] values){
        sharedStrings = values;
    }


    public static String[] getSharedStrings(){
        return sharedStrings;
    }

}
