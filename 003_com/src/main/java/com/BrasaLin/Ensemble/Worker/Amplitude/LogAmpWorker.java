package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

/**
 * Applies a logarithmic amplitude adjustment to every trace of the ensemble,
 * computed over a window given in the same unit as the sample interval.
 */
public class LogAmpWorker extends EnsembleWorker_Base  implements IParameterWidgetListener {

    //region variables

    //processed data
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    protected Ensemble outputEnsemble = null;
    protected float[] buffer = null;

    //UI elements
    protected LinearLayoutWidget editorLayout;
    protected SliderWidget windowSlider;
    protected SliderWidget gainSlider;

    private static final String[] STRINGS;

    //endregion

    // decodes the packed string table
    static {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0005';
        int position = -1;
        outer: while (true) {
            int seed = 64;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\t';
                                position = -1;
                                break;
                        }
                        seed = 71;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 126;
                            break;
                        case 1:
                            key = 113;
                            break;
                        case 2:
                            key = 3;
                            break;
                        case 3:
                            key = 39;
                            break;
                        case 4:
                            key = 65;
                            break;
                        case 5:
                            key = 100;
                            break;
                        default:
                            key = 46;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    //region Construction

    public LogAmpWorker(){
        try{
            name = STRINGS[0];
            menuCategory = STRINGS[1];
            menuSubCategory = STRINGS[2];
            toolTip = true;
        } catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    //endregion

    //region Parameters


    @Override
    public String uniqueID() {
        return STRINGS[8];
    }



    public void handleParameterWidgetChanged(Object source)  {
        try {
            getParametersFromWidget();
            broadcast(this, STRINGS[6]);
        } catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try{
            if(editorLayout == null) return;
            parameters.double_put(STRINGS[11], gainSlider.getDoubleValue());
            parameters.double_put(STRINGS[10], windowSlider.getDoubleValue());
        } catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    //endregion

    //region Implement EnsembleWorker_Base

    @Override
    public boolean hasEditorWidget() {
        return true;
    }


    @Override
    public JComponent editorWidget() throws Exception {
        try{
            //we need the ability to draw our interface
            if(editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double window = parameters.double_get(STRINGS[7], 200.0);
                windowSlider = new SliderWidget(this, null, STRINGS[5], 0, window, 12.0, 2000.0);
                windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);

                double gain = parameters.double_get(STRINGS[12], 10.0);
                gainSlider = new SliderWidget(this, null, STRINGS[13], 0, gain, 0.0, 100.0);
                gainSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);

                editorLayout.addComponent(windowSlider, 0);
                editorLayout.addComponent(gainSlider, 0);
                editorLayout.addStretch(10);

            }

            return editorLayout;
        } catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
            throw e;
        }

    }

    @Override
    public void reloadEditorWidgetFromParams() {

    }

    protected void work(Ensemble input) throws Exception {


        String currentToken = RmsNormalizeWorker.getToken();
        try {

            outputEnsemble = input;
            double window =  parameters.double_get(STRINGS[7], 200.0);
            float amp =  (float) parameters.double_get(STRINGS[12], 1.0);
            double ampScale = 0.01 * amp;
            if(Math.abs(window) < 4.0){
                success = false;
                errorMessage = STRINGS[4];
                return;
            }

            for(int i=0; i<input.traceCount(); i++) {

                EnsembleTrace trace = input.trace(i);

                //stop when no token is set
                if(currentToken == null) return;

                //do the work
                if(!trace.hasData())
                    continue;

                FloatArrayWrapper data = trace.data();
                if(buffer == null)
                    buffer = new float[data.length()];
                if(buffer.length != data.length())
                    buffer = new float[data.length()];
                data.copyToArray(buffer);

                int samples = (int) (window / data.getSampleInterval());
                renormalizer.applyLogAmp(buffer, ampScale, samples);
                data.insertArray(buffer, buffer.length);

            }

        } catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }

    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int outputIndex) throws Exception {
        try{
            if(outputIndex != 0) return false;
            return outputEnsemble != null;
        } catch (Exception e) {
            throw e;
        }

    }

    @Override
    public String outputName(int index) throws Exception {
        try {
            if(index == 0){
                return STRINGS[3];
            }
        } catch (Exception e) {
            throw e;
        }
        return STRINGS[9];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
           if(index == 0) return outputEnsemble;
           return null;
        } catch (Exception e) {
            throw e;
        }
    }
    //endregion
}
