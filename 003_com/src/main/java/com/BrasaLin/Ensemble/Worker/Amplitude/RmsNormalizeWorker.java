package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;

import javax.swing.JComponent;

/**
 * Applies RMS amplitude processing to every trace of the ensemble.
 */
public class RmsNormalizeWorker extends EnsembleWorker_Base  implements IParameterWidgetListener {

    //region variables

    //processed data
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    protected Ensemble outputEnsemble = null;
    protected float[] buffer = null;

    private static final String[] STRINGS;

    //endregion

    // decodes the packed string table
    static {
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        setToken("");
        char chunkLength = '\u0011';
        int position = -1;
        outer: while (true) {
            int seed = 34;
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
                                packedLength = "".length();
                                chunkLength = '\u0005';
                                position = -1;
                                break;
                        }
                        seed = 24;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 4;
                            break;
                        case 1:
                            key = 87;
                            break;
                        case 2:
                            key = 78;
                            break;
                        case 3:
                            key = 121;
                            break;
                        case 4:
                            key = 28;
                            break;
                        case 5:
                            key = 116;
                            break;
                        default:
                            key = 62;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    //region Construction

    public RmsNormalizeWorker(){
        try{
            name = STRINGS[2];
            menuCategory = STRINGS[0];
            menuSubCategory = STRINGS[5];
            toolTip = true;
        } catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    //endregion

    //region Parameters


    @Override
    public String uniqueID() {
        return STRINGS[3];
    }



    public void handleParameterWidgetChanged(Object source)  {

    }

    @Override
    public void getParametersFromWidget() {

    }

    //endregion

    //region Implement EnsembleWorker_Base

    @Override
    public boolean hasEditorWidget() {
        return false;
    }


    @Override
    public JComponent editorWidget() throws Exception {
        return null;
    }

    @Override
    public void reloadEditorWidgetFromParams() {

    }

    protected void work(Ensemble input) throws Exception {


        String currentToken = getToken();
        try {

            outputEnsemble = input;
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

                renormalizer.rms(buffer);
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
    public String outputName(int i) throws Exception{
        try {
            if(i == 0){
                return STRINGS[1];
            }
        } catch (Exception e) {
            throw e;
        }
        return STRINGS[4];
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

    //region thread token


    private static String token;
    public static void setToken(String s){
        token = s;
    }
    public static String getToken(){
        return token;
    }

    //endregion
}
