/*
 * Applies the project's shared moveout trend to each ensemble passed to work, taking the trend
 * from the RefractionProject singleton. When a MoveoutTrendModified message arrives, the worker
 * broadcasts so downstream processing can react to the edited trend. The editor is an empty
 * layout, and the only parameter it can store is the state of checkBox. The ensemble last given to
 * work is exposed as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Messenger.Listener lets the worker respond to project-wide messages, alongside the widget and
 * action callbacks.
 */
public class MoveoutTrendWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener
{

    public MoveoutTrendWorker()
    {
        super();
        try
        {
            workerName = strings[2];
            workerCategory = strings[0];
            workerDescription = strings[5];
            enabled = true;
            // usesMessenger is set together with the other descriptors; handleMessenger below is
            // the callback for those messages.
            usesMessenger = true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID()
    {
        return strings[7];
    }

    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        try
        {
            // All other message types are ignored. A trend edit is turned into a strings[9]
            // broadcast from this worker.
            if (message == Messenger.Message.MoveoutTrendModified)
            {
                broadcast(this, strings[9]);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * The editor holds no parameter widgets, so there is nothing to read when one changes.
     */
    public void handleParameterWidgetChanged(Object o)
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Only events from checkBox are handled: its state is stored first, and then
            // strings[1] is broadcast.
            if (e.getSource() == checkBox)
            {
                getParametersFromWidget();
                broadcast(this, strings[1]);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            // A null layout means the editor was never built. The separate checkBox test guards
            // against a layout that holds no check box.
            if (layout == null) return;
            if (checkBox != null)
            {
                topStatusPanel.bool_put(strings[8], checkBox.isSelected());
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
            if (layout == null)
            {
                // The editor is just a vertical layout with stretch, created on the first call and
                // returned unchanged after that.
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                layout.addStretch(10);
            }
            return layout;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void work(Ensemble ensemble) throws Exception
    {
        Tracer.getState();
        try
        {
            // The ensemble is kept before apply is called, so output 0 reports valid even if apply
            // throws.
            this.ensemble = ensemble;

            this.topStatusPanel.bool_get(strings[3], false);

            // Because the trend comes from the singleton project, every ensemble processed uses
            // whatever trend is current at that moment.
            RefractionProject.getInstance().getMoveoutTrend().apply(ensemble, true);
        }
        catch (Exception ex)
        {
            // A failure is recorded and its message is shown in sectionPlot with bottomStatusPanel
            // cleared, instead of propagating.
            ExceptionMonitor.add(ex);
            this.sectionPlot = ex.getMessage();
            this.bottomStatusPanel = false;
        }
        // This check runs after the try/catch, whether or not apply succeeded.
        if (RefractionProject.getTraceState() != null)
        {
            Tracer.setState(new int[1]);
        }
    }

    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int whichOutput) throws Exception
    {
        switch (whichOutput)
        {
            case 0:
                // This becomes true once work has stored an ensemble, even when that run failed.
                return ensemble != null;
        }
        return false;
    }

    public String outputName(int whichOutput) throws Exception
    {
        switch (whichOutput)
        {
            case 0:
                return strings[6];
        }
        // Any index other than 0 is named strings[4].
        return strings[4];
    }

    @Override
    public Ensemble output(int whichOutput) throws Exception
    {
        switch (whichOutput)
        {
            case 0:
                // This returns the very object work received; every other index yields null.
                return ensemble;
        }
        return null;
    }

    public void reloadEditorWidgetFromParams()
    {
    }

    /**
     * Holds the last ensemble given to work and is shared with the output methods.
     */
    protected Ensemble ensemble = null;
    protected float[] samples = null;
    protected LinearLayoutWidget layout;
    protected JCheckBox checkBox;
    protected SliderWidget slider;

    /**
     * Every name, key and message indexed above comes from this table, which is built once when
     * the class loads.
     */
    private static final String[] strings;
    // decodes the string table
    static
    {
        String[] data = new String[10];
        int index = 0;
        String value = "";
        int length = "".length();
        char offset = '\u001f';
        int position = -1;
        decode:
        while (true)
        {
            int key = 94;
            position++;
            String chunk = value.substring(position, position + offset);
            int op = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++)
                {
                    int mask;
                    switch (j % 7)
                    {
                        case 0:
                            mask = 89;
                            break;
                        case 1:
                            mask = 111;
                            break;
                        case 2:
                            mask = 17;
                            break;
                        case 3:
                            mask = 105;
                            break;
                        case 4:
                            mask = 19;
                            break;
                        case 5:
                            mask = 105;
                            break;
                        default:
                            mask = 97;
                            break;
                    }
                    // Each char is XORed with key combined with a mask chosen by its index modulo
                    // 7.
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();

                switch (op)
                {
                    case 0:
                        data[index++] = decoded;
                        if ((position += offset) < length)
                        {
                            offset = value.charAt(position);
                            break;
                        }
                        break decode;
                    default:
                        data[index++] = decoded;
                        if ((position += offset) < length)
                        {
                            offset = value.charAt(position);
                            continue decode;
                        }
                        value = "";
                        length = "".length();
                        offset = '\b';
                        position = -1;
                        break;
                }
                key = 26;
                position++;
                chunk = value.substring(position, position + offset);
                op = 0;
            }
        }
        strings = data;
    }


}
