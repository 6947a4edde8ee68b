/*
 * Gathers delay-time options in a modal Swing dialog and stores the chosen uphole delay mode on
 * the shared refraction project. The constructor builds the layout from the project singleton but
 * does not show the dialog. open() resets the result flag, preselects the project's current mode
 * and shows the dialog, blocking until OK or Cancel disposes it. Callers then read accepted and
 * the getters for velocity, interval, smoothing, the apply flag and the data option. OK writes
 * only the uphole mode to the project; the other values are left for the caller to read.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayModeOptions;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DelayTimeOptionsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

    /**
     * Taken from RefractionProject.getInstance() in the constructor; open() reads its delay mode
     * and OK writes the chosen one back.
     */
    protected RefractionProject refractionSession;
    protected DelayTimeModel delayTimeSettings;
    protected DelayTimeConfig parameters;

    protected JTextField maximumVelocity;
    protected JTextField interval;
    protected JCheckBox enableCheckBox;
    protected JTextField smoothingLength;
    protected JCheckBox applyCheckBox;
    protected ModeSelectorWidget upholeMethodGroup;
    protected ModeSelectorWidget dataGroup;
    protected JButton okButton;
    protected JButton cancelButton;
    /**
     * Starts false and is set true only by OK. open() clears it again, so each showing reports its
     * own outcome.
     */
    public boolean accepted;
    /**
     * Filled by the static block. The entries serve as field defaults, check box and button
     * captions, labels, the title and the two BorderLayout constraints.
     */
    private static final String[] TEXTS;

    // Decodes the dialog's text table.
    static {
        String[] decoded = new String[20];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '.';
        int position = -1;
        outer: while (true) {
            int key = 36;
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
                                chunkLength = ' ';
                                position = -1;
                                break;
                        }
                        key = 95;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 26;
                            break;
                        case 1:
                            mask = 47;
                            break;
                        case 2:
                            mask = 78;
                            break;
                        case 3:
                            mask = 102;
                            break;
                        case 4:
                            mask = 111;
                            break;
                        case 5:
                            mask = 15;
                            break;
                        default:
                            mask = 26;
                            break;
                    }
                    chars[index] = (char) (current ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public boolean isApplyChecked() {
        return this.applyCheckBox.isSelected();
    }

    /**
     * Reads the field through Tools_Widget.extractDouble with 2.0, 1.0 and 100.0 as the extra
     * arguments. The velocity and interval getters below use the same helper with their own three
     * values: 1000/1/20000 and 30/1/100.
     */
    public double getSmoothingLength() {
        return Tools_Widget.extractDouble(this.smoothingLength, 2.0, 1.0, 100.0);
    }

    public double getMaximumVelocity() {
        return Tools_Widget.extractDouble(this.maximumVelocity, 1000.0, 1.0, 20000.0);
    }

    public double getInterval() {
        return Tools_Widget.extractDouble(this.interval, 30.0, 1.0, 100.0);
    }

    /**
     * Maps the selector position by hand: 1 gives JustUseUpholeTime and 2 gives None. Any other
     * index, including 0, gives SoftwareDeterminesBest. OK converts with
     * DelayModeOptions.fromIndex instead, so the two mappings must be changed together.
     */
    public DelayModeOptions.DelayMode getUpholeMethod() {
        if (this.upholeMethodGroup.selectedIndex() == 1) {
            return DelayModeOptions.DelayMode.JustUseUpholeTime;
        }
        if (this.upholeMethodGroup.selectedIndex() == 2) {
            return DelayModeOptions.DelayMode.None;
        }
        return DelayModeOptions.DelayMode.SoftwareDeterminesBest;
    }

    /**
     * True only when the second of the two data options is selected. A failure while reading the
     * selector is logged and reported as false.
     */
    public boolean usesFirstDataOption() {
        try {
            try {
                return this.dataGroup.selectedIndex() == 1;
            } catch (Exception ex) {
                // rethrow hands back the same exception, so the outer catch logs it.
                throw rethrow(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Builds the components but leaves the dialog hidden until open() is called. Any exception is
     * logged rather than thrown, so the caller always receives a dialog object.
     */
    public DelayTimeOptionsDialog() {
        this.maximumVelocity = new JTextField(TEXTS[6]);
        this.interval = new JTextField(TEXTS[8]);
        this.enableCheckBox = new JCheckBox(TEXTS[3]);
        this.smoothingLength = new JTextField(TEXTS[2]);
        this.applyCheckBox = new JCheckBox(TEXTS[5]);
        this.okButton = new JButton(TEXTS[16]);
        this.cancelButton = new JButton(TEXTS[9]);
        this.accepted = false;
        try {
            this.refractionSession = RefractionProject.getInstance();
            this.delayTimeSettings = this.refractionSession.getDelayTimeModel();
            this.parameters = this.delayTimeSettings.getDelayTimeConfig();
            this.getContentPane().setLayout(new BorderLayout());
            final LinearLayoutWidget group = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            final JLabel label = new JLabel(TEXTS[19]);
            group.addComponent(label, 0);
            label.setForeground(Color.red);
            group.addComponent(new JLabel(TEXTS[12]), 0);
            // The four rows added below fill this titled grid from row 0 to row 3.
            final GridLayoutWidget grid = group.createGridLayoutWidget(0, TEXTS[11], 0);
            int r = 0;
            grid.addSimple(r++, new JLabel(TEXTS[10]), this.maximumVelocity);
            grid.addSimple(r++, new JLabel(TEXTS[17]), this.interval);
            // The empty label keeps the check box in the value column, aligned with the text
            // fields.
            grid.addSimple(r++, new JLabel(""), this.applyCheckBox);
            grid.addSimple(r++, new JLabel(TEXTS[1]), this.smoothingLength);
            // Preselected, so isApplyChecked() returns true unless the user clears it.
            this.applyCheckBox.setSelected(true);
            // The labels come from the first three DelayMode constants in declaration order, so
            // selector position i shows the description of values()[i].
            group.addComponent(this.upholeMethodGroup = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical, TEXTS[15], DelayModeOptions.DelayMode.values()[0].Description, DelayModeOptions.DelayMode.values()[1].Description, DelayModeOptions.DelayMode.values()[2].Description), 0);
            group.addComponent(this.dataGroup = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical, TEXTS[13], TEXTS[18], TEXTS[0]), 0);
            final LinearLayoutWidget layout2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            layout2.addComponent(this.okButton, 0);
            layout2.addComponent(this.cancelButton, 0);
            layout2.addStretch(10);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            // The option column and the button row are placed by the BorderLayout constraints held
            // in TEXTS[4] and TEXTS[14].
            this.getContentPane().add(group, TEXTS[4]);
            this.getContentPane().add(layout2, TEXTS[14]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Value 1 is WindowConstants.HIDE_ON_CLOSE. Closing the window only hides the dialog
            // and leaves accepted false, so the caller treats it like Cancel.
            this.setDefaultCloseOperation(1);
            this.pack();
            this.setTitle(TEXTS[7]);
            this.setLocationRelativeTo(null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Because the dialog is application-modal, setVisible(true) does not return until the dialog
     * is disposed or hidden. The dialog can be reopened, since open() re-reads the project's mode
     * each time.
     */
    public void open() {
        try {
            this.accepted = false;
            final DelayModeOptions.DelayMode delayMode = this.refractionSession.getDelayMode();
            // Converts the stored mode to a selector position, so the dialog opens showing the
            // project's current choice.
            final int index = DelayModeOptions.toIndex(delayMode);
            this.upholeMethodGroup.setSelectedIndex(index);
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(final Object source, final Object o) {
        
    }

    /**
     * OK converts the selected position with fromIndex, stores the mode on the project, sets
     * accepted and disposes the dialog. Cancel only disposes it. The two source checks are
     * independent, and only one can match a given event.
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        try {
            if (actionEvent.getSource() == this.okButton) {
                final int selectedIndex = this.upholeMethodGroup.selectedIndex();
                final DelayModeOptions.DelayMode delayModeFromIndex = DelayModeOptions.fromIndex(selectedIndex);
                this.refractionSession.setDelayMode(delayModeFromIndex);
                this.accepted = true;
                this.dispose();
            }
            if (actionEvent.getSource() == this.cancelButton) {
                this.dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns its argument unchanged, so throw rethrow(ex) throws the same exception object.
     */
    private static  Exception rethrow( Exception exception) {
        return exception;
    }

}
