package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrendWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener
{
    protected Ensemble inputEnsemble = null;
    protected float[] floatBuffer = null;

    public MoveoutTrendWorker()
    {
        super();

        try
        {
            workerName = STRINGS[4];
            workerCategory = STRINGS[9];
            workerDescription = STRINGS[1];

            modifiesInput = true;
            listensToMessenger = true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[8];
    }


    protected LinearLayoutWidget editorLayout;
    protected JCheckBox enabledBox;
    protected SliderWidget slider;

    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        try
        {
            if (message == Messenger.Message.MoveoutTrendModified)
            {
                broadcast(this, STRINGS[7]);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void handleParameterWidgetChanged(Object param)
    {
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == enabledBox)
            {
                getParametersFromWidget();
                broadcast(this, STRINGS[2]);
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
            if (editorLayout == null) return;

            if (enabledBox != null)
            {
                parameters.bool_put(STRINGS[5], enabledBox.isSelected());
            }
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
        try
        {
            inputEnsemble = ensemble;

            boolean enabled = parameters.bool_get(STRINGS[3], false);

            RefractionSession.getInstance().getMoveoutTrend().applyTo(inputEnsemble, true);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);

            workSucceeded = false;
            errorMessage = e.getMessage();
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
                    return STRINGS[6];
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return STRINGS[0];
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




    private static final String[] STRINGS;

    static
    {
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 28;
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
                        mask = 57;
                        break;
                    case 2:
                        mask = 106;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    case 4:
                        mask = 29;
                        break;
                    case 5:
                        mask = 98;
                        break;
                    default:
                        mask = 75;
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
            chunkLength = '$';
            position = -1;
            key = 44;
            lastPart = true;
        }
        STRINGS = decoded;
    }

}
