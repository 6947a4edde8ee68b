package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Stack.ModelRegistry;
import com.BrasaLin.Stack.StackAnalyzer;
import com.BrasaLin.Stack.TraveltimeModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class MoveoutStackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {

    protected Ensemble ensemble = null;
    protected float[] values = null;

    /*
     * Editor Components
     */
    protected LinearLayoutWidget editor;
    protected SliderWidget slider;
        
    protected StackAnalyzer analyzer = new StackAnalyzer();
    private static int currentValue;

    public MoveoutStackWorker() {
        displayName = lookupStrings[2];
        category = lookupStrings[4];
        description = lookupStrings[5];
        editable = true;
        listensToMessenger = true;
    }

    @Override
    public String uniqueID() {
        return lookupStrings[1];
    }
    
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object object) {
    }
    
    @Override
    public void handleParameterWidgetChanged(Object widget) {
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        
    }
    
    @Override
    public void getParametersFromWidget() {
        if (editor == null) {
            return;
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
        try {
            ensemble = ens;
            if (ensemble.traceCount() < 1) return;

            ensemble.trace(0).data().length();

            ModelRegistry reg = RefractionModel2.getInstance().modelRegistry();
            String name = (String) reg.modelNames().get(0);
            TraveltimeModel model = reg.model(name);
            
            float offsetMin = 0.0F;
            double offsetMax = 35.0;
            
            analyzer.analyze(ensemble, model, offsetMin, offsetMax);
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
            return lookupStrings[3];
        }
        
        return lookupStrings[0];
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
    
    public static void setValue(int val) {
        MoveoutStackWorker.currentValue = val;
    }
    
    public static int getValue() {
        return MoveoutStackWorker.currentValue;
    }

    private static final String[] lookupStrings;

    /*
     * Sets the initial counter value and decodes the string table used by this worker.
     */
    static {
        String[] table = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0005';
        setValue(49);
        int position = -1;

        mainloop:
        while (true) {
            int key = 55;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;

            while (true) {
                char[] chars = chunk.toCharArray();

                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0: mask = 21; break;
                        case 1: mask = 29; break;
                        case 2: mask = 28; break;
                        case 3: mask = 115; break;
                        case 4: mask = 2; break;
                        case 5: mask = 21; break;
                        default: mask = 29; break;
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
                        chunkLength = '\t';
                        position = -1;
                        break;
                }
                key = 96;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }
    
    private static Exception passThrough(Exception ex) {
        return ex;
    }
    
    public static int defaultCode() {
        if (getValue() == 0) {
            return 78;
        } else {
            return 0;
        }
    }
}
