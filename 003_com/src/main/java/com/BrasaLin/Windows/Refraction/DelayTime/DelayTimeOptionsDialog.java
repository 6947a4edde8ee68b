package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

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

import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMode;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMode.DelayTimeOption;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

public class DelayTimeOptionsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

    protected RefractionContext refraction;
    protected DelayTimeModel delayTimeSurvey;
    protected DelayTimeSettings delayTimeSettings;
    protected JTextField velocityField;
    protected JTextField percentField;
    protected JCheckBox overrideCheckBox;
    protected JTextField smoothingField;
    protected JCheckBox includeCheckBox;
    protected ChoiceWidget2 upholeChoice;
    protected ChoiceWidget2 rangeChoice;
    protected JButton okButton;
    protected JButton cancelButton;
    public boolean accepted;
    private static final String[] labels;

    static {
        String[] decoded = new String[20];
        int count = decodeLabels("", '\u001a', 31, decoded, 0);
        decodeLabels("", '\u0005', 111, decoded, count);
        labels = decoded;
    }

    // Labels are stored XOR-encoded in length-prefixed chunks
    private static int decodeLabels(String packed, char firstLength, int key, String[] out, int count) {
        final int[] xorTable = {9, 33, 100, 14, 54, 15, 28};
        int position = -1;
        int chunkLength = firstLength;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ xorTable[index % 7]));
            }
            out[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= packed.length()) {
                return count;
            }
            chunkLength = packed.charAt(position);
        }
    }

    public boolean isIncluded() {
        return includeCheckBox.isSelected();
    }

    public double getSmoothingWindow() {
        return Tools_Widget.extractDouble(smoothingField, 2.0d, 1.0d, 100.0d);
    }

    public double getVelocity() {
        return Tools_Widget.extractDouble(velocityField, 1000.0, 1, 20000);
    }

    public double getPercent() {
        return Tools_Widget.extractDouble(percentField, 30.0, 1, 100);
    }

    public DelayTimeOption getUpholeMode() {
        if (upholeChoice.getSelectedIndex() == 1) {
            return DelayTimeOption.JustUseUpholeTime;
        } else if (upholeChoice.getSelectedIndex() == 2) {
            return DelayTimeOption.None;
        } else {
            return DelayTimeOption.SoftwareDeterminesBest;
        }
    }

    public boolean isUpholeChoice() {
        try {
            return rangeChoice.getSelectedIndex() == 1;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public DelayTimeOptionsDialog() {
        velocityField = new JTextField(labels[9]);
        percentField = new JTextField(labels[8]);
        overrideCheckBox = new JCheckBox(labels[1]);
        smoothingField = new JTextField(labels[6]);
        includeCheckBox = new JCheckBox(labels[15]);
        okButton = new JButton(labels[3]);
        cancelButton = new JButton(labels[16]);
        accepted = false;

        try {
            refraction = RefractionContext.getInstance();
            delayTimeSurvey = refraction.getDelayTimeModel();
            delayTimeSettings = delayTimeSurvey.getSettings();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget v = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            JLabel warningLabel = new JLabel(labels[17]);
            v.addComponent(warningLabel, 0);
            warningLabel.setForeground(Color.red);

            v.addComponent(new JLabel(labels[10]), 0);

            GridLayoutWidget grid = v.createGridLayoutWidget(0, labels[4], 0);
            int row = 0;
            grid.addSimple(row++, new JLabel(labels[13]), velocityField);
            grid.addSimple(row++, new JLabel(labels[11]), percentField);
            grid.addSimple(row++, new JLabel(""), includeCheckBox);
            grid.addSimple(row++, new JLabel(labels[0]), smoothingField);

            // included by default
            includeCheckBox.setSelected(true);

            upholeChoice = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical, labels[7],
                    DelayTimeOption.values()[0].Description, DelayTimeOption.values()[1].Description, DelayTimeOption.values()[2].Description);
            v.addComponent(upholeChoice, 0);

            rangeChoice = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical, labels[2],
                    labels[12], labels[14]);
            v.addComponent(rangeChoice, 0);

            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addComponent(okButton, 0);
            buttons.addComponent(cancelButton, 0);
            buttons.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(v, labels[19]);
            getContentPane().add(buttons, labels[18]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setTitle(labels[5]);

            // Center
            setLocationRelativeTo(null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void showDialog() {
        try {

            accepted = false;

            DelayTimeOption ConvertedChoice = refraction.getUpholeMode();

            int SelecttedIndex = DelayTimeMode.toIndex(ConvertedChoice);

            // need to be sure that when opened its at the right index
            upholeChoice.setSelectedIndex(SelecttedIndex);

            // Show
            setVisible(true);

            requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object arg0, Object arg1) {
        //Not Required for DelayTimeOption (Do Nothing)
    }

    //  Event handlers
    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            if (e.getSource() == okButton) {

                int Selecttion = upholeChoice.getSelectedIndex();

                DelayTimeOption ConvertedChoice = DelayTimeMode.fromIndex(Selecttion);

                refraction.setUpholeMode(ConvertedChoice);
                accepted = true;
                this.dispose();
            }

            if (e.getSource() == cancelButton) {
                this.dispose();
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
