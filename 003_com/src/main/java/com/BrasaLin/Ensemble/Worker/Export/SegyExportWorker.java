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
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileChooser;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyExportWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener {

    protected Ensemble currentEnsemble = null;
    protected LinearLayoutWidget editorLayout = null;
    protected FileChooser fileNameWidget;
    protected FileChooser headerWidget;
    protected JTextField sampleCountField;
    protected JTextField scaleField;
    protected Segy_Exporter exporter = null;

    public SegyExportWorker() {
        super();
        try {
            displayName = lookupStrings[5];
            category = lookupStrings[7];
            description = lookupStrings[8];
            recursed = false;
            sequenceSafe = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object o, Object event) {

    }

    @Override
    public String uniqueID() {
        return lookupStrings[4];
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = LinearLayoutWidget.vert(3, null);
                fileNameWidget = new FileChooser(false, 3, lookupStrings[17], this);
                headerWidget = new FileChooser(false, 3, lookupStrings[9], this);
                headerWidget.mustExist = false;
                editorLayout.addComponent(fileNameWidget, 0);
                editorLayout.addComponent(headerWidget, 0);
                GridLayoutWidget gridLayout;
                gridLayout = new GridLayoutWidget(3, null);
                int index = 0;
                sampleCountField = new JTextField();
                scaleField = new JTextField();
                gridLayout.addSimple(index++, new JLabel(lookupStrings[12]), sampleCountField);
                gridLayout.addSimple(index++, new JLabel(lookupStrings[16]), scaleField);
                editorLayout.addComponent(gridLayout, 0);
                editorLayout.addStretch(10);
                String fileName = parameters.string_get(lookupStrings[11], "");
                String fileHeader = parameters.string_get(lookupStrings[14], "");
                int sampleCount = parameters.int_get(lookupStrings[6], 500);
                double scaleFactor = parameters.double_get(lookupStrings[13], 4.0);
                scaleFactor = Math.max(scaleFactor, 1.0);
                scaleFactor = Math.min(scaleFactor, 10.0);
                scaleField.setText(Double.toString(scaleFactor));
                fileNameWidget.setFileName(fileName);
                headerWidget.setFileName(fileHeader);
                sampleCountField.setText(Integer.toString(sampleCount));
            }
            return editorLayout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (editorLayout == null) {
                return;
            }
            parameters.string_put(lookupStrings[3], fileNameWidget.getFileName());
            parameters.string_put(lookupStrings[0], headerWidget.getFileName());
            int n = Tools_Widget.extractInteger(sampleCountField, 100, 0, 2000);
            parameters.int_put(lookupStrings[1], n);
            double scale = Tools_Widget.extractDouble(scaleField, 4.0, 0.25, 10.0);
            parameters.double_put(lookupStrings[10], scale);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void work(Ensemble ens) throws Exception {
        SequenceGuard.enter();
        try {
            currentEnsemble = ens;
            if (SequenceState.currentType != EnsembleWorker_Sequence.SequenceType.Processing) {
                return;
            }
            if (exporter == null) {
                getParametersFromWidget();
                exporter = new Segy_Exporter();
                String fileName = parameters.string_get(lookupStrings[11], "");
                exporter.dictionary = new Segy_Dictionary();
                exporter.dictionary.setOpenFileName(fileName);
                exporter.headerFileName = parameters.string_get(lookupStrings[14], "");
                exporter.sampleCount = parameters.int_get(lookupStrings[6], 500);
                exporter.scaleFactor = (float) parameters.double_get(lookupStrings[13], 4.0);
                exporter.prepareFile();
            }
            exporter.appendEnsemble(ens);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
        try {
            if (RefractionContext.current() != null) {
                SequenceGuard.store(new RefractionContext[5]);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int outputPort) throws Exception {
        try {
            if (outputPort != 0) {
                return false;
            }
            return currentEnsemble != null;
        } catch (Exception e) {
            try {
                throw wrapException(e);
            } catch (Exception ne) {
                throw wrapException(ne);
            }
        }
    }

    public String outputName(int outputPort) throws Exception {
        try {
            if (outputPort == 0) {
                return lookupStrings[15];
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return lookupStrings[2];
    }

    @Override
    public Ensemble output(int outputPort) throws Exception {
        try {
            if (outputPort == 0) {
                return currentEnsemble;
            }
            return null;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static Exception wrapException(Exception e) {
        return e;
    }

    private static final String[] lookupStrings;

    // Decodes the packed string table.
    static {
        String[] strings = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0007';
        int position = -1;
        outer:
        while (true) {
            int salt = 69;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 114;
                            break;
                        case 1:
                            key = 65;
                            break;
                        case 2:
                            key = 2;
                            break;
                        case 3:
                            key = 67;
                            break;
                        case 4:
                            key = 127;
                            break;
                        case 5:
                            key = 69;
                            break;
                        default:
                            key = 37;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (salt ^ key));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        strings[count++] = decoded;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        lookupStrings = strings;
                        break outer;
                    default:
                        strings[count++] = decoded;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = packed.length();
                        chunkLength = '\u0014';
                        position = -1;
                        break;
                }
                salt = 50;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }
}
