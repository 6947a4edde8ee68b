package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableGridder;
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ApplyDelayTimeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor
{
    protected RefractionContext refraction;

    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected JProgressBar progressBar = new JProgressBar();

    protected JTextField velocityField;
    protected JTextField weatheringVelocityField;
    protected JTextField outputNameField;
    protected JTextField datumField;
    protected JTextField bandwidthField;

    protected JButton okButton;
    protected JButton cancelButton;

    public boolean accepted;

    public ApplyDelayTimeDialog()
    {
        velocityField = new JTextField(_labels[3]);
        weatheringVelocityField = new JTextField(_labels[6]);
        outputNameField = new JTextField(_labels[2]);
        datumField = new JTextField(_labels[10]);
        bandwidthField = new JTextField(_labels[7]);
        okButton = new JButton(_labels[15]);
        cancelButton = new JButton(_labels[8]);
        accepted = false;

        try
        {
            refraction = RefractionContext.getInstance();

            getContentPane().setLayout(new BorderLayout());

            GridLayoutWidget gridLayout = new GridLayoutWidget(3, null);

            int index = 0;
            gridLayout.addSimple(index++, new JLabel(_labels[4]), columnCombo);
            gridLayout.addSimple(index++, new JLabel(_labels[0]), velocityField);
            gridLayout.addSimple(index++, new JLabel(_labels[5]), weatheringVelocityField);
            gridLayout.addSimple(index++, new JLabel(_labels[12]), outputNameField);
            gridLayout.addSimple(index++, new JLabel(_labels[9]), datumField);
            gridLayout.addSimple(index++, new JLabel(_labels[13]), bandwidthField);

            ArrayList<String> columnList = refraction.getDataSet().traceTable().columns();
            columnCombo.setStringArray(columnList);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addComponent(progressBar, 10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(gridLayout, _labels[11]);
            getContentPane().add(buttonLayout, _labels[14]);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            pack();
            setTitle(_labels[1]);

            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void setPercentDone(double percent)
    {
        try
        {
            percent = Math.max(percent, 0.0);
            percent = Math.min(percent, 99.99);
            progressBar.setValue((int) (10.0 * percent));
            progressBar.paintImmediately(0, 0, 500, 30);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void setMessage(String message)
    {
    }

    @Override
    public void handleGenericObjectListener(Object src, Object obj)
    {
    }

    protected void applyCorrection()
    {
        String[] cancelStrings = StringArrayProvider.getCancelTokens();

        try
        {
            double weatheringVelocity = Tools_Widget.extractDouble(weatheringVelocityField, 500.0, 100.0, 2000.0);
            double velocity = Tools_Widget.extractDouble(velocityField, 140.0, 1.0, 5000.0);
            double datum = Tools_Widget.extractDouble(datumField, 3000.0, 300.0, 19000.0);
            double bandwidth = Tools_Widget.extractDouble(bandwidthField, 100.0, 1.0, 2000.0);
            String outputName = outputNameField.getText();
            String columnName = columnCombo.getSelectedString();

            TraceTableGridder gridder = new TraceTableGridder(refraction.getDataSet().traceTable(), columnName, outputName, velocity, weatheringVelocity, refraction.computeAperture(weatheringVelocity, weatheringVelocity, weatheringVelocity));
            gridder.process(refraction.getDataSet().traceTable(), this, true);

            ContourGrid thicknessGrid = gridder.getGrid();

            double datumMin = datum - 2.0 * bandwidth;
            double datumMax = datum + 2.0 * bandwidth;

            float zave = thicknessGrid.computeMean();
            float zrms = thicknessGrid.rmsError;
            float[][] zData = thicknessGrid.getValues();

            // Rescale each value around the datum and clamp it to two bandwidths either side.
            for (int i = 0; i < thicknessGrid.numInline(); i++)
            {
                if (cancelStrings != null)
                {
                    return;
                }

                for (int j = 0; j < thicknessGrid.numCrossline(); j++)
                {
                    float z = zData[i][j];
                    float zdiff = z - zave;
                    double zdiffNew = bandwidth * zdiff / zrms;
                    zdiffNew += datum;
                    zdiffNew = Math.min(zdiffNew, datumMax);
                    zdiffNew = Math.max(zdiffNew, datumMin);

                    zData[i][j] = (float) zdiffNew;

                    if (cancelStrings != null)
                    {
                        break;
                    }
                }

                if (cancelStrings != null)
                {
                    break;
                }
            }

            gridder.close();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            if (evt.getSource() == okButton)
            {
                applyCorrection();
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
        String[] decoded = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        int key = 92;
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
                        mask = 19;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    case 4:
                        mask = 100;
                        break;
                    case 5:
                        mask = 10;
                        break;
                    default:
                        mask = 81;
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
            chunkLength = '\u0005';
            position = -1;
            key = 46;
            lastPart = true;
        }

        _labels = decoded;
    }
}
