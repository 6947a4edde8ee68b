package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class NormalMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    protected Ensemble ensemble = null;
    protected float[] values = null;

    /*
     * Editor Components
     */
    protected LinearLayoutWidget editor;
    protected SliderWidget primarySlider;
    protected SliderWidget velocitySlider;


    public NormalMoveoutWorker() {
        displayName = lookupStrings[5];
        category = lookupStrings[4];
        description = lookupStrings[13];
        editable = true;
    }

    @Override
    public String uniqueID() {
        return lookupStrings[7];
    }
    
    @Override
    public void handleParameterWidgetChanged(Object widget) {
        try {
            this.getParametersFromWidget();
            this.broadcast(this, lookupStrings[1]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void getParametersFromWidget() {
        try {
            if (editor == null) {
                return;
            }

            parameters.double_put(lookupStrings[10], primarySlider.getDoubleValue());
            parameters.double_put(lookupStrings[3], velocitySlider.getDoubleValue());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public boolean hasEditorWidget() {
        return true;
    }
    
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editor == null) {
                editor = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                
                double primary_current = parameters.double_get(lookupStrings[5], 2000.0);
                double velocity_current = parameters.double_get(lookupStrings[0], 2000.0);
                
                // Primary Slider
                primarySlider = new SliderWidget(
                        this, null, lookupStrings[9], 0, primary_current, 100.0, 30000.0);
                
                // Velocity Slider
                velocitySlider = new SliderWidget(
                        this, null, lookupStrings[2], 0, velocity_current, 0.0, 10000.0);
                
                primarySlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(primarySlider, -1, null, true);
                Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);

                editor.addComponent(primarySlider, 0);
                editor.addComponent(velocitySlider, 0);
                editor.addStretch(10);
            }
            return editor;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    @Override
    protected void work(Ensemble ens) throws Exception {
        ensemble = ens;
        
        try {
            double primaryOffset = parameters.double_get(lookupStrings[5], 0.0);
            double velocityOffset = parameters.double_get(lookupStrings[0], 2000.0);

            if (Math.abs(primaryOffset) < 0.001) {
                this.success = false;
                this.errorMessage = lookupStrings[8];
                return;
            }
            
            boolean didApply = Tools_Ensemble.applyNormalMoveout(ensemble, primaryOffset, velocityOffset);
            if (!didApply) {
                this.success = false;
                this.errorMessage = lookupStrings[6];
            }
        } catch (Exception ex) { 
            ExceptionMonitor.add(ex);
            this.success = false;
            this.errorMessage = ex.getMessage();
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }
    
    @Override
    public boolean outputValid(int index) throws Exception {
        if (index == 0) {
            return (ensemble != null);
        }
        return false;
    }
    
    @Override
    public String outputName(int index) throws Exception {
        if (index == 0) {
            return lookupStrings[11];
        }
        
        return lookupStrings[12];
    }
    
    @Override
    public Ensemble output(int index) throws Exception {
        if (index == 0) {
            return ensemble;
        }
        
        return null;
    }
    
    @Override
    public void reloadEditorWidgetFromParams() {
        
    }

    private static final String[] lookupStrings;

    /*
     * Decodes the string table used by this worker.
     */
    static {
        String[] table = new String[14];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;

        mainloop:
        while (true) {
            int key = 115;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;

            while (true) {
                char[] chars = chunk.toCharArray();

                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0: mask = 109; break;
                        case 1: mask = 117; break;
                        case 2: mask = 118; break;
                        case 3: mask = 39; break;
                        case 4: mask = 1; break;
                        case 5: mask = 12; break;
                        default: mask = 48; break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }

                String decoded = new String(chars).intern();
                switch (mode) {
                    case 0:
                        table[count++] = decoded;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        lookupStrings = table;
                        break mainloop;
                    default:
                        table[count++] = decoded;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue mainloop;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u0005';
                        position = -1;
                        break;
                }
                key = 61;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }
    
    private static Exception passThrough(Exception ex) {
        return ex;
    }
}
