package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.HybridGLI.HybridGLI;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class HybridOptionsWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
    protected Ensemble ensemble = null;
    protected float[] floatBuffer = null;

    protected LinearLayoutWidget widget;

    protected JCheckBox firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox;
    private static final String[] lookupStrings;

    public HybridOptionsWorker() {
        try {
            displayName = lookupStrings[7];
            category = lookupStrings[1];
            launch = lookupStrings[3];
            enabled = true;
            visible = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override public String uniqueID() { return lookupStrings[6]; }

    @Override public void actionPerformed(ActionEvent e) {
        try {
            getParametersFromWidget();
            broadcast(this, lookupStrings[2]);
        } catch (Exception except) {
            ExceptionMonitor.add(except);
        }
    }

    public void handleParameterWidgetChanged(Object source) {
    }

    @Override public void getParametersFromWidget() {
        try {
            if (widget == null) return;

            parameters.bool_put(lookupStrings[20],firstCheckBox.isSelected());
            parameters.bool_put(lookupStrings[10],thirdCheckBox.isSelected());
            parameters.bool_put(lookupStrings[11],secondCheckBox.isSelected());
            parameters.bool_put(lookupStrings[8],fourthCheckBox.isSelected());

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override public boolean hasEditorWidget() { return true; }
    @Override public JComponent editorWidget() throws Exception{
        try {
            if (widget == null) {
                widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                JLabel label1 = new JLabel(lookupStrings[14]);
                widget.addComponent(label1, 0);
                widget.createGapLabel(15);

                JLabel label2 = new JLabel(lookupStrings[5]);
                widget.addComponent(label2, 0);
                widget.createGapLabel(15);

                boolean din = parameters.bool_get(lookupStrings[4], true);
                boolean gal = parameters.bool_get(lookupStrings[13], true);
                boolean ela = parameters.bool_get(lookupStrings[16], true);
                boolean kend = parameters.bool_get(lookupStrings[19], true);

                firstCheckBox = new JCheckBox(lookupStrings[17]);
                secondCheckBox = new JCheckBox(lookupStrings[9]);
                thirdCheckBox = new JCheckBox(lookupStrings[15]);
                fourthCheckBox = new JCheckBox(lookupStrings[0]);

                firstCheckBox.setSelected(ela);
                secondCheckBox.setSelected(din);
                fourthCheckBox.setSelected(kend);
                thirdCheckBox.setSelected(gal);

                widget.addComponent(firstCheckBox, 0);
                widget.addComponent(secondCheckBox, 0);
                widget.addComponent(thirdCheckBox, 0);
                widget.addComponent(fourthCheckBox, 0);

                firstCheckBox.addActionListener(this);
                secondCheckBox.addActionListener(this);
                fourthCheckBox.addActionListener(this);
                thirdCheckBox.addActionListener(this);
                widget.addStretch(10);
            }

            return widget;

        } catch (Exception ex) { ExceptionMonitor.add(ex);throw ex;}
    }

    protected void work(Ensemble e) throws Exception {
        try {
            ensemble = e;
            if (!RefractionProject.singleton().isReady()) return;

             boolean din = parameters.bool_get(lookupStrings[11], true);
            boolean ela = parameters.bool_get(lookupStrings[20], true);
            boolean kend = parameters.bool_get(lookupStrings[8], true);
            boolean gal = parameters.bool_get(lookupStrings[10], true);


            HybridGLI hybrid = RefractionProject.singleton().getHybridGLI();

            hybrid.apply(e,din,ela,kend,gal);

        } catch (Exception ex) { ExceptionMonitor.add(ex);succeeded = false;errorMessage = ex.getMessage();}
    }

    public int outputCount() { return 1; }

    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0) return false;
            return ensemble != null;
        } catch (Exception e) {
            throw e;
        }
    }
    public String outputName(int index) throws Exception {
        try {if (index == 0) return lookupStrings[12];} catch (Exception e) {throw e;}
        return lookupStrings[18];
    }
    @Override
    public Ensemble output(int index)  throws Exception {
        try {
            if (index ==0) return ensemble;
            return null;
        } catch (Exception e) {
            throw e;
        }

    }
    // Decodes the lookup string table.
    static {
        String[] table = new String[21];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u001c';
        int pos = -1;
        decode: while (true) {
            int key = 61;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                lookupStrings = table;
                                break decode;
                            default:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\u000b';
                                pos = -1;
                                break;
                        }
                        key = 1;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        phase = 0;
                        break;
                    }
                    char original = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 88;
                            break;
                        case 2:
                            mask = 118;
                            break;
                        case 3:
                            mask = 113;
                            break;
                        case 4:
                            mask = 77;
                            break;
                        case 5:
                            mask = 39;
                            break;
                        default:
                            mask = 36;
                            break;
                    }
                    chars[index] = (char) (original ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
