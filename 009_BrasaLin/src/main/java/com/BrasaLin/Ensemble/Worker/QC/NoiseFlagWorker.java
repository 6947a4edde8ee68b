package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Noise flagging worker. Estimates a noise level for every trace, stores it
 * in a header column and flags traces above the threshold. The noise flags
 * and the DC-bias flags can then be merged into an existing header column.
 */
public class NoiseFlagWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
    protected ArrayRenormalization noiseEstimator = new ArrayRenormalization();
    protected Ensemble ensemble = null;
    protected float[] sampleBuffer = null;

    //Editor widget
    protected LinearLayoutWidget layout;
    protected SliderWidget slider;
    protected JCheckBox flagCheckBox;
    protected JTextField peakWindowField;
    protected JCheckBox biasCheckBox;
    protected JTextField biasCutoffField;
    protected Tools_Ensemble ensembleTools = new Tools_Ensemble();

    public NoiseFlagWorker()
    {
        try
        {
            titleKey = strings[20];
            labelKey = strings[21];
            pickX = strings[16];
            resetButton = true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID()
    {
        return strings[17];
    }

    protected void storeParameters(boolean doBroadcast)
    {
        try
        {
            double windowSize = slider.getDoubleValue();
            topStatusPanel.double_put(strings[0], windowSize);

            double peakWindow = Tools_Widget.extractDouble(peakWindowField, 10.0, 0.01, 100.0);
            topStatusPanel.double_put(strings[27], peakWindow);

            boolean flagEnabled = flagCheckBox.isSelected();
            topStatusPanel.bool_put(strings[18], flagEnabled);

            boolean biasEnabled = biasCheckBox.isSelected();
            topStatusPanel.bool_put(strings[29], biasEnabled);

            double biasCutoff = Tools_Widget.extractDouble(biasCutoffField, 100.0, 10.0, 3000.0);
            topStatusPanel.double_put(strings[24], biasCutoff);

            if (doBroadcast)
                broadcast(this, strings[8]);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            storeParameters(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleParameterWidgetChanged(Object source)
    {
        try
        {
            storeParameters(true);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if (layout == null)
                return;
            storeParameters(false);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if (layout == null)
            {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double windowSize = topStatusPanel.double_get(strings[0], 100.0);
                slider = new SliderWidget(this, null, strings[10], 0, windowSize, 12.0, 2000.0);
                slider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
                layout.addComponent(slider, 0);

                LinearLayoutWidget flagPanel = layout.createVertical(0, strings[13], 0);
                boolean flagEnabled = topStatusPanel.bool_get(strings[18], true);
                flagCheckBox = new JCheckBox(strings[15]);
                flagCheckBox.setSelected(flagEnabled);
                flagCheckBox.addActionListener(this);
                flagPanel.addComponent(flagCheckBox, 0);

                double peakWindow = topStatusPanel.double_get(strings[27], 20.0);
                peakWindowField = flagPanel.createSubTextField(strings[23], Double.toString(peakWindow), this);

                LinearLayoutWidget biasPanel = layout.createVertical(0, strings[5], 0);
                boolean biasEnabled = topStatusPanel.bool_get(strings[29], true);
                biasCheckBox = new JCheckBox(strings[25]);
                biasCheckBox.setSelected(biasEnabled);
                biasCheckBox.addActionListener(this);
                biasPanel.addComponent(biasCheckBox, 0);

                double biasCutoff = topStatusPanel.double_get(strings[24], 150.0);
                biasCutoffField = biasPanel.createSubTextField(strings[22], Double.toString(biasCutoff), this);
                biasCutoffField.addActionListener(this);

                layout.addStretch(10);
            }
            return layout;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void setPeakWindow(double windowSeconds)
    {
        try
        {
            topStatusPanel.double_put(strings[9], windowSeconds);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void setMinimumAmplitude(double minAmplitude)
    {
        try
        {
            topStatusPanel.double_put(strings[2], minAmplitude);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void setFlagEnabled(boolean enabled)
    {
        try
        {
            topStatusPanel.bool_put(strings[18], enabled);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void setSecondFlag(boolean enabled)
    {
        try
        {
            topStatusPanel.bool_put(strings[12], enabled);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    protected void work(Ensemble ens) throws Exception
    {
        String state = getStateKey();
        try
        {
            ensemble = ens;

            double windowSeconds = topStatusPanel.double_get(strings[0], 100.0);
            double peakThreshold = topStatusPanel.double_get(strings[27], 10.0);
            boolean flagEnabled = topStatusPanel.bool_get(strings[1], true);

            if (Math.abs(windowSeconds) < 4.0)
            {
                bottomStatusPanel = false;
                sectionPlot = strings[6];
                return;
            }

            EnsembleHeaderDictionary dic = ens.dictionary();
            int peakColumn = dic.addEntry(strings[4], strings[11], DataType.Double);

            for (int i = 0; i < ens.traceCount(); i++)
            {
                EnsembleTrace trace = ens.trace(i);
                if (state == null)
                    return;

                if (!trace.hasData())
                    continue;

                FloatArrayWrapper samples = trace.data();
                if (sampleBuffer == null)
                    sampleBuffer = new float[samples.length()];
                if (sampleBuffer.length != samples.length())
                    sampleBuffer = new float[samples.length()];

                samples.copyToArray(sampleBuffer);
                int windowSamples = (int) (windowSeconds / samples.getSampleInterval());
                float peak = 100.0f * noiseEstimator.computeNoiseLevel(sampleBuffer, windowSamples);

                trace.header().putDouble(peakColumn, peak);
                trace.noisy = false;
                if (flagEnabled && peak > peakThreshold)
                    trace.noisy = true;

                if (state == null)
                {
                    RefractionProject.resetState(new int[2]);
                    break;
                }
            }

            double biasCutoff = topStatusPanel.double_get(strings[14], 150.0);
            boolean biasEnabled = topStatusPanel.bool_get(strings[29], true);
            ensembleTools.computeDCBias(ens, biasEnabled, biasCutoff);

            if (ens.dictionary().containsEntry(strings[19], strings[7]))
            {
                int columnNo = ens.dictionary().getEntryIndex(strings[19], strings[26]);
                for (int i = 0; i < ens.traceCount(); i++)
                {
                    EnsembleTrace trace = ens.trace(i);
                    boolean existing = trace.header().getBool(columnNo);
                    if (state == null)
                        return;

                    if (flagEnabled)
                        existing = existing || trace.noisy;
                    if (biasEnabled)
                        existing = existing || trace.dcBiased;
                    trace.header().putBool(columnNo, existing);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            bottomStatusPanel = false;
            sectionPlot = e.getMessage();
        }
    }

    @Override
    public int outputCount()
    {
        return 1;
    }

    @Override
    public boolean outputValid(int index) throws Exception
    {
        if (index != 0)
            return false;
        return ensemble != null;
    }

    @Override
    public String outputName(int index) throws Exception
    {
        if (index == 0)
            return strings[3];
        return strings[28];
    }

    @Override
    public Ensemble output(int index) throws Exception
    {
        if (index == 0)
            return ensemble;
        return null;
    }

    public void reloadEditorWidgetFromParams()
    {
    }
    private static String stateKey;

    public static void setStateKey(String k)
    {
        stateKey = k;
    }

    public static String getStateKey()
    {
        return stateKey;
    }
    private static final String[] strings;

    // Decodes the packed string table: chunks are XOR-decoded, first block with key 20, second with key 64.
    static
    {
        String[] decoded = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int offset = -1;
        setStateKey("");
        outer:
        while (true)
        {
            int key = 20;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++)
                {
                    int mask;
                    switch (j % 7)
                    {
                        case 0:
                            mask = 81;
                            break;
                        case 1:
                            mask = 70;
                            break;
                        case 2:
                            mask = 96;
                            break;
                        case 3:
                            mask = 43;
                            break;
                        case 4:
                            mask = 23;
                            break;
                        case 5:
                            mask = 19;
                            break;
                        default:
                            mask = 6;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass)
                {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(offset);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0005';
                        offset = -1;
                        break;
                }
                key = 64;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                pass = 0;
            }
        }
    }

    private static Exception unwrap(Exception e)
    {
        return e;
    }

}
