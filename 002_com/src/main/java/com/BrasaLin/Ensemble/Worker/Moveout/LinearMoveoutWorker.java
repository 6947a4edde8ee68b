package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
    protected Ensemble inputEnsemble = null;
    protected float[] floatBuffer = null;

    public LinearMoveoutWorker()
    {
        super();

        try
        {
            workerName = STRINGS[15];
            workerCategory = STRINGS[9];
            workerDescription = STRINGS[13];

            modifiesInput = true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[24];
    }


    protected LinearLayoutWidget editorLayout;
    protected SliderWidget slider;
    protected JCheckBox selectAllBox, zeroMeanBox;
    protected JCheckBox checkBox;

    public void handleParameterWidgetChanged(Object param)
    {
        try
        {
            getParametersFromWidget();
            broadcast(this, STRINGS[0]);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void actionPerformed(ActionEvent event)
    {
        try
        {
            try
            {
                if (event.getSource() == zeroMeanBox)
                {
                    getParametersFromWidget();
                    broadcast(this, STRINGS[20]);
                }
            }
            catch (Exception _ex)
            {
                throw passThrough(_ex);
            }

            try
            {
                if (event.getSource() == checkBox)
                {
                    getParametersFromWidget();
                    broadcast(this, STRINGS[20]);
                }
            }
            catch (Exception _ex)
            {
                throw passThrough(_ex);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void getParametersFromWidget()
    {
        try
        {
            if (editorLayout == null)
            {
                return;
            }

            if (slider == null) return;

            parameters.double_put(STRINGS[15], slider.getDoubleValue());

            parameters.bool_put(STRINGS[18], checkBox.isSelected());

            parameters.bool_put(STRINGS[11], zeroMeanBox.isSelected());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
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
            if (editorLayout == null)
            {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                double slow = parameters.double_get(STRINGS[15], 2000.0);
                boolean quadratic = parameters.bool_get(STRINGS[18], false);
                boolean zeroMean = parameters.bool_get(STRINGS[11], false);

                slider = new SliderWidget(this, null, STRINGS[17], 0, slow, 100.0, 30000.0);
                slider.setRangeLocked(false);

                zeroMeanBox = new JCheckBox(STRINGS[8]);
                zeroMeanBox.setSelected(zeroMean);
                zeroMeanBox.addActionListener(this);
                editorLayout.addComponent(zeroMeanBox, 0);

                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);

                editorLayout.addComponent(slider, 0);

                editorLayout.createGapLabel(20);

                editorLayout.addComponent(new JLabel(STRINGS[12]), 0);

                checkBox = new JCheckBox(STRINGS[5]);
                checkBox.setSelected(quadratic);
                checkBox.addActionListener(this);
                editorLayout.addComponent(checkBox, 0);

                editorLayout.addStretch(10);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

        return editorLayout;
    }

    public JComponent buildEditorWidget(boolean fullyOpen) throws Exception
    {
        try
        {
            if (editorLayout == null)
            {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                double slow = parameters.double_get(STRINGS[15], 2000.0);
                boolean quadratic = parameters.bool_get(STRINGS[18], false);
                boolean zeroMean = parameters.bool_get(STRINGS[11], false);

                slider = new SliderWidget(this, null, STRINGS[16], 0, slow, 100.0, 30000.0);
                slider.setRangeLocked(false);

                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);

                selectAllBox = new JCheckBox(STRINGS[7]);
                selectAllBox.setSelected(false);
                selectAllBox.addActionListener(this);

                zeroMeanBox = new JCheckBox(STRINGS[19]);
                zeroMeanBox.setSelected(zeroMean);
                zeroMeanBox.addActionListener(this);

                editorLayout.addComponent(selectAllBox, 0);

                editorLayout.addComponent(zeroMeanBox, 0);

                editorLayout.addComponent(slider, 0);

                editorLayout.addComponent(new JLabel(STRINGS[3]), 0);

                checkBox = new JCheckBox(STRINGS[2]);
                checkBox.setSelected(quadratic);
                checkBox.addActionListener(this);
                editorLayout.addComponent(checkBox, 0);

                editorLayout.addStretch(10);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

        return editorLayout;
    }

    protected void work(Ensemble ensemble) throws Exception
    {
        int[] scratch = ScratchBuffers.acquire();

        try
        {
            inputEnsemble = ensemble;

            boolean reverse = parameters.bool_get(STRINGS[1], false);

            boolean enabled = parameters.bool_get(STRINGS[21], true);

            if (!enabled)
            {
                return;
            }

            double velocity = parameters.double_get(STRINGS[14], 0.0);
            boolean zeroMean = parameters.bool_get(STRINGS[6], false);

            if (Math.abs(velocity) < 0.001)
            {
                workSucceeded = false;
                errorMessage = STRINGS[4];
                return;
            }

            // ============================= Process ============================

            boolean worked = false;

            if (zeroMean)
            {
                worked = Tools_Ensemble.applyLinearMoveout_ZeroMean(ensemble, velocity, reverse);
            }
            else
            {
                worked = Tools_Ensemble.applyLinearMoveout(ensemble, velocity, reverse);
            }

            if (!worked)
            {
                workSucceeded = false;
                errorMessage = STRINGS[10];
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);

            workSucceeded = false;
            errorMessage = e.getMessage();
        }

        if (RefractionSession.getStatus() != 0)
        {
            ScratchBuffers.release(new int[2]);
        }
    }

    @Override
    public int outputCount()
    {
        return 1;
    }

    @Override
    public boolean outputValid(int port) throws Exception
    {
        try
        {
            switch (port)
            {
                case 0:
                    return (inputEnsemble != null);
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }

        return false;
    }

    @Override
    public String outputName(int port) throws Exception
    {
        try
        {
            switch (port)
            {
                case 0:
                    return STRINGS[23];
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return STRINGS[22];
    }

    @Override
    public Ensemble output(int port) throws Exception
    {
        try
        {
            switch (port)
            {
                case 0:
                    return inputEnsemble;
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return null;
    }

    @Override
    public void reloadEditorWidgetFromParams()
    {
    }




    private static Exception passThrough(Exception exception)
    {
        return exception;
    }

    private static final String[] STRINGS;

    static
    {
        String[] decoded = new String[25];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\b';
        int position = -1;
        int key = 32;
        boolean lastPart = false;

        // Each chunk is XOR-decoded with the part key and a 7-value mask; the char after a chunk holds the next chunk's length
        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                int mask;
                switch (j % 7)
                {
                    case 0:
                        mask = 101;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 95;
                        break;
                    default:
                        mask = 60;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            if ((position += chunkLength) < encodedLength)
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
            chunkLength = '\u0007';
            position = -1;
            key = 95;
            lastPart = true;
        }
        STRINGS = decoded;
    }
}
