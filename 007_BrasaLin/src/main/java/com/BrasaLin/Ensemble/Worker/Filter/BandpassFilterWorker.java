package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.BandpassFilter;
import com.BrasaLin.Math.Filter.FilterDesign;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class BandpassFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{

    protected BandpassFilter bandpassFilter = new BandpassFilter();
    protected FilterDesign filterDesign = new FilterDesign();

    protected Ensemble inputEnsemble = null;

    protected float[] sampleBuffer = null;

    protected LinearLayoutWidget editorLayout;
    protected JTextField lowStopField, lowPassField, highPassField, highStopField, filterLengthField;



    public BandpassFilterWorker()
    {
        try {
            name = S[14];
            description = S[7];
            category = S[4];
            bandpassFilter.setDesign(filterDesign);
            enabled = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public String uniqueID()
    {
        return S[16];
    }


    @Override
    public void handleParameterWidgetChanged(Object object)
    {
        try {
            applyParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try {
            applyParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    protected void applyParameters(boolean notify)
    {
        try {
            if (editorLayout == null) {
                return;
            }

            float lowStop = (float) Tools_Widget.extractDouble(lowStopField, 5.0, 0.0, 100.0);
            float lowPass = (float) Tools_Widget.extractDouble(lowPassField, 10.0, lowStop, 120.0);
            float highPass = (float) Tools_Widget.extractDouble(highPassField, 35.0, lowPass, 140.0);
            float highStop = (float) Tools_Widget.extractDouble(highStopField, 45.0, highPass, 200.0);

            parameters.double_put(S[20], lowStop);
            parameters.double_put(S[11], lowPass);
            parameters.double_put(S[9], highPass);
            parameters.double_put(S[5], highStop);

            int filterLength = Tools_Widget.extractInteger(filterLengthField, 21, 11, 121);

            try {
                parameters.int_put(S[12], filterLength);
                if (notify) {
                    broadcast(this, S[15]);
                }
            } catch (Exception e) {
                throw passThrough(e);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void getParametersFromWidget()
    {
        try {
            if (editorLayout == null) {
                return;
            }

            applyParameters(false);
        } catch (Exception e) {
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
        try {
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                GridLayoutWidget g = editorLayout.createGridLayoutWidget(3, 0);
                int filterLength = parameters.int_get(S[8], 21);
                float lowStop = (float) parameters.double_get(S[13], 5.0);
                float lowPass = (float) parameters.double_get(S[21], 10.0);
                float highPass = (float) parameters.double_get(S[0], 35.0);
                float highStop = (float) parameters.double_get(S[2], 45.0);

                filterLengthField = new JTextField(Integer.toString(filterLength));
                lowStopField = new JTextField(Float.toString(lowStop));
                lowPassField = new JTextField(Float.toString(lowPass));
                highPassField = new JTextField(Float.toString(highPass));
                highStopField = new JTextField(Float.toString(highStop));

                filterLengthField.addActionListener(this);
                lowStopField.addActionListener(this);
                lowPassField.addActionListener(this);
                highPassField.addActionListener(this);
                highStopField.addActionListener(this);

                int i = 0;
                g.addSimple(i++, new JLabel(S[17]), filterLengthField);
                g.addSimple(i++, new JLabel(S[1]), lowStopField);
                g.addSimple(i++, new JLabel(S[10]), lowPassField);
                g.addSimple(i++, new JLabel(S[6]), highPassField);
                g.addSimple(i++, new JLabel(S[3]), highStopField);

                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    protected void work(Ensemble e) throws Exception {
        String cancelMsg = AbortMonitor.pendingMessage();
        {
            try {
                inputEnsemble = e;

                int filterLength = parameters.int_get(S[12], 21);
                float lowStop = (float) parameters.double_get(S[20], 5.0);
                float lowPass = (float) parameters.double_get(S[11], 10.0);
                float highPass = (float) parameters.double_get(S[9], 35.0);
                float highStop = (float) parameters.double_get(S[5], 45.0);

                filterDesign.setCorners(lowStop, lowPass, highPass, highStop);
                bandpassFilter.setLength(filterLength);

                for (int i = 0; i < e.traceCount(); ++i) {
                    EnsembleTrace tc = e.trace(i);
                    if (cancelMsg == null) {
                        if (tc.hasData()) {
                            FloatArrayWrapper availableArrayWrapper = tc.data();
                            if (sampleBuffer == null) {
                                sampleBuffer = new float[availableArrayWrapper.length()];
                            }
                            try {
                                if (sampleBuffer.length != availableArrayWrapper.length()) {
                                    sampleBuffer = new float[availableArrayWrapper.length()];
                                }
                            } catch (Exception ex) {
                                throw passThrough(ex);
                            }
                            availableArrayWrapper.copyToArray(sampleBuffer);
                            bandpassFilter.setSampleInterval(availableArrayWrapper.getSampleInterval());
                            bandpassFilter.apply(sampleBuffer, sampleBuffer.length);
                            availableArrayWrapper.insertArray(sampleBuffer, sampleBuffer.length);
                    }
                    if (cancelMsg == null) {
                            continue;
                        }
                    }
                    return;
                }
            } catch(Exception ex) {
                ExceptionMonitor.add(ex);
                ok = false;
                errorMessage = ex.getMessage();
            }
        }
    }


    public int outputCount()
    {
        return 1;
    }


    public boolean outputValid(int outputIndex) throws Exception
    {
        if (outputIndex == 0) {
            return inputEnsemble != null;
    }
        return false;
    }


    public String outputName(int outputIndex) throws Exception
    {
        if (outputIndex == 0) {
            return S[18];
    }
        return S[19];
    }


    @Override
    public Ensemble output(int outputIndex) throws Exception
    {
        if (outputIndex == 0) {
            return inputEnsemble;
    }
        return null;
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static final String[] S;

    private static Exception passThrough(final Exception e) {
        return e;
    }

    // Decodes the packed string table: two blocks of length-prefixed, XOR-masked segments.
    static {
        String[] strings = new String[22];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char segmentLength = '\u0007';
        int pos = -1;
        int key = 12;
        boolean secondBlock = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 19;
                        break;
                    case 1:
                        mask = 121;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 53;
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
            segmentLength = '\u0007';
            pos = -1;
            key = 125;
        }
        S = strings;
    }

}
