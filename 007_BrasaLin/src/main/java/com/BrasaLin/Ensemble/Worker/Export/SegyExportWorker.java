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
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyExportWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener
{

    protected Ensemble inputEnsemble = null;

    protected LinearLayoutWidget editorLayout = null;
    protected FileChooserWidget outputPathWidget, headerWidget;
    protected JTextField sampleIntervalField, scaleField;

    protected Segy_Exporter exporter = null;



    public SegyExportWorker()
    {
        try {
            name = S[1];
            description = S[9];
            category = S[4];
            hidden = false;
            enabled = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public void handleGenericObjectListener(Object source, Object event)
    {}


    @Override
    public String uniqueID()
    {
        return S[14];
    }


    @Override public boolean hasEditorWidget() {
        return true;
    }


    @Override public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = LinearLayoutWidget.vert(3, null);

                outputPathWidget = new FileChooserWidget(false, 3, S[12], this);
                headerWidget = new FileChooserWidget(false, 3, S[2], this);
                headerWidget.fileMode = false;
                editorLayout.addComponent(outputPathWidget, 0);
                editorLayout.addComponent(headerWidget, 0);

                GridLayoutWidget g = new GridLayoutWidget(3, null);
                int i = 0;
                sampleIntervalField = new JTextField();
                scaleField = new JTextField();
                g.addSimple(i++, new JLabel(S[3]), sampleIntervalField);
                g.addSimple(i++, new JLabel(S[15]), scaleField);
                editorLayout.addComponent(g, 0);

                editorLayout.addStretch(10);

                String filePath = parameters.string_get(S[5], "");
                String headerFile = parameters.string_get(S[11], "");
                int sampleInterval = parameters.int_get(S[8], 500);
                double scale = parameters.double_get(S[6], 4.0);
                scale = Math.max(scale, 1.0);
                scale = Math.min(scale, 10.0);

                scaleField.setText(Double.toString(scale));
                outputPathWidget.setPath(filePath);
                headerWidget.setPath(headerFile);
                sampleIntervalField.setText(Integer.toString(sampleInterval));
            }
            return editorLayout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }


    @Override public void getParametersFromWidget() {
        try {
            if (editorLayout == null) {
                return;
            }
            parameters.string_put(S[16], outputPathWidget.getPath());
            parameters.string_put(S[0], headerWidget.getPath());
            int i = Tools_Widget.extractInteger(sampleIntervalField, 100, 0, 2000);
            parameters.int_put(S[13], i);
            double d = Tools_Widget.extractDouble(scaleField, 4.0, 0.25, 10.0);
            parameters.double_put(S[7], d);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    protected void work(Ensemble e) throws Exception {
        WorkerSupport.begin();
        {
            try {
                inputEnsemble = e;

                if (sequence.type != EnsembleWorker_Sequence.SequenceType.Processing) {
                    return;
                }

                if (exporter == null) {
                    getParametersFromWidget();

                    exporter = new Segy_Exporter();
                    String fileName = parameters.string_get(S[16], "");
                    exporter.dictionary = new Segy_Dictionary();
                    exporter.dictionary.setOpenFileName(fileName);
                    exporter.header = parameters.string_get(S[0], "");
                    exporter.sampleInterval = parameters.int_get(S[13], 500);
                    exporter.scale = (float) parameters.double_get(S[7], 4.0);
                    exporter.prepareFile();
                }

                exporter.appendEnsemble(e);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
                ok = false;
                errorMessage = ex.getMessage();
            }
        }
        if (RefractionProject.current() == null) {
            WorkerSupport.store(new int[3]);
        }
    }


    public int outputCount() {
        return 1;
    }


    public boolean outputValid(int outputIndex) throws Exception {
        if (outputIndex == 0) {
            return inputEnsemble != null;
    }
        return false;
    }


    public String outputName(int outputIndex) throws Exception {
        if (outputIndex == 0) {
            return S[10];
    }
        return S[17];
    }


    @Override
    public Ensemble output(int outputIndex) throws Exception {
        if (outputIndex == 0) {
            return inputEnsemble;
    }
        return null;
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static final String[] S;

    // Decodes the packed string table: two blocks of length-prefixed, XOR-masked segments.
    static {
        String[] strings = new String[18];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char segmentLength = '\u0007';
        int pos = -1;
        int key = 40;
        boolean secondBlock = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    case 4:
                        mask = 111;
                        break;
                    case 5:
                        mask = 112;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < length) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            packed = "";
            length = packed.length();
            segmentLength = '\b';
            pos = -1;
            key = 1;
        }
        S = strings;
    }

}
