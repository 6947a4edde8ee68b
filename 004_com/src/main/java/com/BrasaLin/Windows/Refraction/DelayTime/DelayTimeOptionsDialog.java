package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DelayTimeOptionsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    protected RefractionContext refraction;

    protected com.BrasaLin.Refraction.DelayTime.DelayTimeModel delayTimeModel;
    protected com.BrasaLin.Refraction.DelayTime.DataLayout delayTimeSettings;

    protected JTextField depthField;
    protected JTextField sampleIntervalField;
    protected JCheckBox upholeCheckBox;
    protected JTextField smoothingField;
    protected JCheckBox applyCheckBox;
    protected ModeSelectorWidget methodSelector;
    protected ModeSelectorWidget modeSelector;

    protected JButton okButton;
    protected JButton cancelButton;

    public boolean accepted;

    public boolean isOptionEnabled() {
        return applyCheckBox.isSelected();
    }

    public double getSmoothing() {
        return Tools_Widget.extractDouble(smoothingField, 2.0, 1.0, 100.0);
    }

    public double getDepth() {
        return Tools_Widget.extractDouble(depthField, 1000.0, 1.0, 20000.0);
    }

    public double getSampleInterval() {
        return Tools_Widget.extractDouble(sampleIntervalField, 30.0, 1.0, 100.0);
    }

    public com.BrasaLin.Refraction.DelayTime.ShotPrep.DelayMethod getDelayMethod()
    {
        if (methodSelector.getSelectedIndex() == 1) {
            return com.BrasaLin.Refraction.DelayTime.ShotPrep.DelayMethod.JustUseUpholeTime;
        }
        else if (methodSelector.getSelectedIndex() == 2) {
            return com.BrasaLin.Refraction.DelayTime.ShotPrep.DelayMethod.None;
        }
        else {
            return com.BrasaLin.Refraction.DelayTime.ShotPrep.DelayMethod.SoftwareDeterminesBest;
        }
    }

    public boolean isUpholeMode()
    {
        try
        {
            return modeSelector.getSelectedIndex() == 1;
        }
        catch (Exception err)
        {
            ExceptionMonitor.add(err);
            return false;
        }
    }

    public DelayTimeOptionsDialog()
    {
        depthField = new JTextField(_labels[9]);
        sampleIntervalField = new JTextField(_labels[18]);
        upholeCheckBox = new JCheckBox(_labels[1]);
        smoothingField = new JTextField(_labels[5]);
        applyCheckBox = new JCheckBox(_labels[6]);
        okButton = new JButton(_labels[4]);
        cancelButton = new JButton(_labels[13]);
        accepted = false;

        try
        {
            refraction = RefractionContext.getInstance();
            delayTimeModel = refraction.getDelayTimeModel();
            delayTimeSettings = delayTimeModel.getSettings();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            JLabel warningLabel = new JLabel(_labels[11]);
            mainLayout.addComponent(warningLabel, 0);
            warningLabel.setForeground(Color.red);

            JLabel temporaryWarningLabel = new JLabel(_labels[0]);
            mainLayout.addComponent(temporaryWarningLabel, 0);

            GridLayoutWidget gridLayout = mainLayout.createGridLayoutWidget(0, _labels[19], 0);
            int index = 0;
            gridLayout.addSimple(index++, new JLabel(_labels[16]), depthField);
            gridLayout.addSimple(index++, new JLabel(_labels[7]), sampleIntervalField);
            gridLayout.addSimple(index++, new JLabel(""), applyCheckBox);
            gridLayout.addSimple(index++, new JLabel(_labels[12]), smoothingField);
            applyCheckBox.setSelected(true);

            methodSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical, _labels[17], com.BrasaLin.Refraction.DelayTime.ShotPrep.DelayMethod.values()[0].Description, com.BrasaLin.Refraction.DelayTime.ShotPrep.DelayMethod.values()[1].Description, com.BrasaLin.Refraction.DelayTime.ShotPrep.DelayMethod.values()[2].Description);
            mainLayout.addComponent(methodSelector, 0);

            modeSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical, _labels[15], _labels[8], _labels[14]);
            mainLayout.addComponent(modeSelector, 0);

            LinearLayoutWidget bottomLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottomLayout.addComponent(okButton, 0);
            bottomLayout.addComponent(cancelButton, 0);
            bottomLayout.addStretch(10);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(mainLayout, _labels[2]);
            getContentPane().add(bottomLayout, _labels[10]);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            pack();
            setTitle(_labels[3]);

            setLocationRelativeTo(null);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void showDialog()
    {
        try
        {
            accepted = false;
            com.BrasaLin.Refraction.DelayTime.ShotPrep.DelayMethod method = refraction.getShotPrepMethod();
            int index = com.BrasaLin.Refraction.DelayTime.ShotPrep.toIndex(method);
            methodSelector.setSelectedIndex(index);
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object src, Object obj)
    {
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            if (evt.getSource() == okButton)
            {
                int index = methodSelector.getSelectedIndex();
                com.BrasaLin.Refraction.DelayTime.ShotPrep.DelayMethod method = com.BrasaLin.Refraction.DelayTime.ShotPrep.fromIndex(index);
                refraction.applyShotPrepMethod(method);

                accepted = true;
                dispose();
            }

            if (evt.getSource() == cancelButton)
            {
                dispose();
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    private static final String[] _labels;

    // Decodes the dialog's string table.
    static
    {
        String[] decoded = new String[20];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        int key = 58;
        boolean lastPart = false;

        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();

            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 76;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            position += chunkLength;
            if (position < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }

            if (lastPart)
            {
                break;
            }

            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0002';
            position = -1;
            key = 125;
            lastPart = true;
        }

        _labels = decoded;
    }
}
