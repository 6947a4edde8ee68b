package com.BrasaLin.Ensemble.Worker.Export;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Shared.StringParameterWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyExportWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener {
    
    protected Ensemble ensemble = null;
    protected LinearLayoutWidget editorPanel = null;
    protected StringParameterWidget fileNameWidget;
    protected StringParameterWidget commentWidget;
    protected JTextField countField;
    protected JTextField intervalField;
    
    protected Segy_Exporter exporter = null;

    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] decoded = new String[18];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        char chunkLength = '\u0007';
        int pos = -1;
        int key = 83;
        boolean lastBlob = false;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 61;
                        break;
                    case 1:
                        mask = 65;
                        break;
                    case 2:
                        mask = 105;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    case 4:
                        mask = 123;
                        break;
                    case 5:
                        mask = 92;
                        break;
                    default:
                        mask = 7;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            blob = "";
            blobLength = blob.length();
            chunkLength = '\u0007';
            pos = -1;
            key = 120;
        }
        STRINGS = decoded;
    }

    public SegyExportWorker()
    {
        try {
            workerName = STRINGS[11];
            workerCategory = STRINGS[4];
            workerDescription = STRINGS[5];

            parallelizable = false;
            modifiesData = false;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public String uniqueID()
    {
        return STRINGS[17];
    }
    
    public boolean hasEditorWidget() {
        return true;
    }
    
    public JComponent editorWidget() throws Exception
    {
        try {
            
            if (editorPanel == null) {
                
                editorPanel = LinearLayoutWidget.vert(3, null);
                
                fileNameWidget = new StringParameterWidget(false, 3, STRINGS[12], this);
                commentWidget = new StringParameterWidget(false, 3, STRINGS[7], this);
                commentWidget.editable = false;
                
                editorPanel.addComponent(fileNameWidget, 0);
                editorPanel.addComponent(commentWidget, 0);
                
                GridLayoutWidget gw = new GridLayoutWidget(3, null);
                
                countField = new JTextField();
                intervalField = new JTextField();

                int gy = 0;
                gw.addSimple(gy++, new JLabel(STRINGS[2]), countField);
                gw.addSimple(gy++, new JLabel(STRINGS[15]), intervalField);
                
                editorPanel.addComponent(gw, 0);
                
                editorPanel.addStretch(10);

                String fileName = parameters.string_get(STRINGS[3], "");
                String comment = parameters.string_get(STRINGS[16], "");
                int count = parameters.int_get(STRINGS[10], 500);
                double startTime = parameters.double_get(STRINGS[6], 4.0);
                startTime = Math.max(startTime, 0.25);
                startTime = Math.min(startTime, 10.0);
                
                intervalField.setText(Double.toString(startTime));
                fileNameWidget.setValue(fileName);
                commentWidget.setValue(comment);
                countField.setText(Integer.toString(count));
            }
            
            return editorPanel;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }

    }
    
    public void getParametersFromWidget() {
        try {
            
            if (editorPanel == null)
                return;
            
            parameters.string_put(STRINGS[14], fileNameWidget.getValue());
            parameters.string_put(STRINGS[9], commentWidget.getValue());
            int count = Tools_Widget.extractInteger(countField, 100, 0, 2000);
            parameters.int_put(STRINGS[0], count);
            
            double startTime = Tools_Widget.extractDouble(intervalField, 4.0, 0.25, 10.0);
            parameters.double_put(STRINGS[1], startTime);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void work(Ensemble input) throws Exception
    {
        WorkerHooks.begin();
        try {
            
            ensemble = input;
            
            
            if (sequence.type != EnsembleWorker_Sequence.SequenceType.Processing) {
                return;
            }
            
            
            if (exporter == null) {
                
                getParametersFromWidget();
                
                exporter = new Segy_Exporter();
           
                String fileName = parameters.string_get(STRINGS[14], "");
                exporter.dictionary = new Segy_Dictionary();
                exporter.dictionary.setOpenFileName(fileName);
                exporter.comment = parameters.string_get(STRINGS[9], "");
                exporter.count = parameters.int_get(STRINGS[0], 500);
                exporter.interval = (float)parameters.double_get(STRINGS[1], 4.0);
                
                exporter.prepareFile();
            }

            exporter.appendEnsemble(input);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            succeeded = false;
            errorMessage = e.getMessage();
        }

        try {
            if (RefractionModel2.current() != null) {
                WorkerHooks.end(new RefractionModel2[2]);
            }
            else
                return;
        }
        catch (Exception e) {
            throw wrapException(e);
        }
    }

    public void reloadEditorWidgetFromParams()
    {

    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception
    {
        try {
            if (i == 0)
                return ensemble != null;

            return false;
        }
        catch (Exception e) {
            throw wrapException(e);
        }
    }

    public String outputName(int i) throws Exception
    {
        try {
            if (i == 0)
                return STRINGS[13];
        }
        catch (Exception e) {
            throw wrapException(e);
        }
        return STRINGS[8];
    }

    public Ensemble output(int i) throws Exception
    {
        try {
            if (i == 0)
                return ensemble;
            return null;
        }
        catch (Exception e) {
            throw wrapException(e);
        }
    }


    public void handleGenericObjectListener(Object source, Object value)
    {
    }

    private static Exception wrapException(Exception e) {return e;}
}
