package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceGridScanner;
import com.BrasaLin.Math.BinGrid;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ApplyDelayTimeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor {
    
    private static final String[] TEXTS;
    protected RefractionProject refractionSession;
    protected ComboStringListWrapper columnCombo;
    protected JProgressBar progressBar;
    protected JTextField weatheringVelocity;
    protected JTextField replacementVelocity;
    protected JTextField outputName;
    protected JTextField medianVelocity;
    protected JTextField clampRange;
    protected JButton okButton;
    protected JButton cancelButton;
    public boolean accepted;

    // Decodes the dialog's text table.
    static {
        String[] decoded = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0012';
        int position = -1;
        outer: while (true) {
            int key = 90;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                TEXTS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0003';
                                position = -1;
                                break;
                        }
                        key = 14;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 37;
                            break;
                        case 1:
                            mask = 95;
                            break;
                        case 2:
                            mask = 95;
                            break;
                        case 3:
                            mask = 65;
                            break;
                        case 4:
                            mask = 81;
                            break;
                        case 5:
                            mask = 36;
                            break;
                        default:
                            mask = 6;
                            break;
                    }
                    chars[index] = (char) (current ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public ApplyDelayTimeDialog() {
        this.columnCombo = new ComboStringListWrapper();
        this.progressBar = new JProgressBar();
        this.weatheringVelocity = new JTextField(ApplyDelayTimeDialog.TEXTS[8]);
        this.replacementVelocity = new JTextField(ApplyDelayTimeDialog.TEXTS[14]);
        this.outputName = new JTextField(ApplyDelayTimeDialog.TEXTS[7]);
        this.medianVelocity = new JTextField(ApplyDelayTimeDialog.TEXTS[9]);
        this.clampRange = new JTextField(ApplyDelayTimeDialog.TEXTS[5]);
        this.okButton = new JButton(ApplyDelayTimeDialog.TEXTS[12]);
        this.cancelButton = new JButton(ApplyDelayTimeDialog.TEXTS[1]);
        this.accepted = false;
        try {
            this.refractionSession = RefractionProject.getInstance();
            this.getContentPane().setLayout(new BorderLayout());
            final GridLayoutWidget grid = new GridLayoutWidget(3, null);
            int r = 0;
            grid.addSimple(r++, new JLabel(ApplyDelayTimeDialog.TEXTS[0]), this.columnCombo);
            grid.addSimple(r++, new JLabel(ApplyDelayTimeDialog.TEXTS[3]), this.weatheringVelocity);
            grid.addSimple(r++, new JLabel(ApplyDelayTimeDialog.TEXTS[6]), this.replacementVelocity);
            grid.addSimple(r++, new JLabel(ApplyDelayTimeDialog.TEXTS[4]), this.outputName);
            grid.addSimple(r++, new JLabel(ApplyDelayTimeDialog.TEXTS[13]), this.medianVelocity);
            grid.addSimple(r++, new JLabel(ApplyDelayTimeDialog.TEXTS[15]), this.clampRange);
            final ArrayList<String> obj = this.refractionSession.getData().traceTable().columns();
            this.columnCombo.setStringArray(obj);
            final LinearLayoutWidget layout2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            layout2.addComponent(this.okButton, 0);
            layout2.addComponent(this.cancelButton, 0);
            layout2.addComponent(this.progressBar, 10);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.getContentPane().add(grid, ApplyDelayTimeDialog.TEXTS[11]);
            this.getContentPane().add(layout2, ApplyDelayTimeDialog.TEXTS[2]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(2);
            this.pack();
            this.setTitle(ApplyDelayTimeDialog.TEXTS[10]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void setPercentDone(double percentDone) {
        try {
            percentDone = Math.max(percentDone, 0.0);
            percentDone = Math.min(percentDone, 99.99);
            this.progressBar.setValue((int)(10.0 * percentDone));
            this.progressBar.paintImmediately(0, 0, 500, 30);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void setMessage(final String message) {
    }

    public void handleGenericObjectListener(final Object source, final Object o) {
        
    }

    protected void applyCorrection() {
        final RefractionProject[] allWorkers = RefractionProjectList.getProjects();
        try {
            final double replacementVelocity = Tools_Widget.extractDouble(this.replacementVelocity, 500.0, 100.0, 2000.0);
            final double weatheringVelocity = Tools_Widget.extractDouble(this.weatheringVelocity, 140.0, 1.0, 5000.0);
            final double median = Tools_Widget.extractDouble(this.medianVelocity, 3000.0, 300.0, 19000.0);
            final double range = Tools_Widget.extractDouble(this.clampRange, 100.0, 1.0, 2000.0);
            final String outputName = this.outputName.getText();
            final String selectedString = this.columnCombo.getSelectedString();
            final TraceGridScanner scanner = new TraceGridScanner(this.refractionSession.getData().traceTable(), selectedString, outputName, weatheringVelocity, replacementVelocity, this.refractionSession.getDatum(replacementVelocity, replacementVelocity, replacementVelocity));
            scanner.scan(this.refractionSession.getData().traceTable(), this, true);
            final BinGrid grid = scanner.getBinGrid();
            final double low = median - 2.0 * range;
            final double high = median + 2.0 * range;
            final float reference = grid.getReference();
            final float scale = grid.scale;
            final float[][] grid2 = grid.getGrid();
            for (int inl = 0; inl < grid.numInline(); ++inl) {
                if (allWorkers == null) {
                    return;
                }
                for (int xl = 0; xl < grid.numCrossline(); ++xl) {
                    final float n = grid2[inl][xl];
                    final float n2 = n - reference;
                    double v = median + range * n2 / scale;
                    v = Math.min(v, high);
                    v = Math.max(v, low);
                    try {
                        grid2[inl][xl] = (float)v;
                        if (allWorkers == null) {
                            break;
                        }
                        if (allWorkers != null) {
                            continue;
                        }
                    }
                    catch (Exception ex) {
                        throw rethrow(ex);
                    }
                }
                if (allWorkers == null) {
                    break;
                }
            }
            scanner.finish();
        }
        catch (Exception ex2) {
            ExceptionMonitor.add(ex2);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        try {
            try {
                if (actionEvent.getSource() == this.okButton) {
                    this.applyCorrection();
                    this.accepted = true;
                    this.dispose();
                }
            }
            catch (Exception ex) {
                throw rethrow(ex);
            }
            if (actionEvent.getSource() != this.cancelButton) {
                return;
            }
            this.dispose();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static  Exception rethrow( Exception exception) {
        return exception;
    }
}
