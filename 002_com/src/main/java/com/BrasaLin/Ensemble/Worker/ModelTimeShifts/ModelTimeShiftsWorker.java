package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ModelTimeShiftsWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
    protected Ensemble outputEnsemble = null;
    protected float[] values = null;

    public ModelTimeShiftsWorker()
    {
        try
        {
            displayName = STRINGS[5];
            category = STRINGS[0];
            description = STRINGS[17];
            enabled = true;
            visible = true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add (e);
        }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[11];
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            getParametersFromWidget();
            broadcast(this, STRINGS[6]);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add (ex);
        }
    }

    public void handleParameterWidgetChanged(Object object) { }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if(widget == null)
                return;

            parameters.bool_put(STRINGS[20], taiSpreadBox.isSelected());
            parameters.bool_put(STRINGS[15], zbiSpreadBox.isSelected());
            parameters.bool_put(STRINGS[3], zaiSpreadBox.isSelected());
            parameters.bool_put(STRINGS[9], tbiSpreadBox.isSelected());
        }
        catch(Exception e)
        {
            ExceptionMonitor.add (e);
        }
    }

    public void reloadEditorWidgetFromParams()
    {

    }

    protected LinearLayoutWidget widget;
    protected JCheckBox taiSpreadBox;
    protected JCheckBox zaiSpreadBox;
    protected JCheckBox zbiSpreadBox;
    protected JCheckBox tbiSpreadBox;

    @Override
    public boolean hasEditorWidget()
    {
        return true;	// Assume worker always creates a Parameter Widget
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if (widget == null)
            {
                widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                String strLabel = STRINGS[7];
                JLabel lbl = new JLabel(strLabel);
                widget.addComponent(lbl, 0);
                widget.createGapLabel(15);
                strLabel = STRINGS[8];
                lbl = new JLabel(strLabel);
                widget.addComponent(lbl, 0);
                widget.createGapLabel(15);

                boolean ZaiSpread = parameters.bool_get(STRINGS[16], true);
                boolean ZbiSpread = parameters.bool_get(STRINGS[12], true);
                boolean TaiSpread = parameters.bool_get(STRINGS[14], true);
                boolean TbiSpread = parameters.bool_get(STRINGS[19], true);

                taiSpreadBox = new JCheckBox(STRINGS[1]);
                zaiSpreadBox = new JCheckBox(STRINGS[2]);
                zbiSpreadBox = new JCheckBox(STRINGS[10]);

                tbiSpreadBox = new JCheckBox(STRINGS[13]);

                taiSpreadBox.setSelected(TaiSpread);
                zaiSpreadBox.setSelected(ZaiSpread);
                tbiSpreadBox.setSelected(TbiSpread);
                zbiSpreadBox.setSelected(ZbiSpread);

                widget.addComponent(taiSpreadBox, 0);
                widget.addComponent(zaiSpreadBox, 0);
                widget.addComponent(zbiSpreadBox, 0);
                widget.addComponent(tbiSpreadBox, 0);

                taiSpreadBox.addActionListener(this);
                zaiSpreadBox.addActionListener(this);
                tbiSpreadBox.addActionListener(this);
                zbiSpreadBox.addActionListener(this);
                widget.addStretch(10);
            }
            return widget;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add (e);
            throw e;
        }
    }

    protected void work(Ensemble ens) throws Exception
    {
        try
        {
            outputEnsemble = ens;

            if(!RefractionSession.instance().isReady())
                return;

            boolean ZaiSpread = parameters.bool_get(STRINGS[3], true);
            boolean TaiSpread = parameters.bool_get(STRINGS[20], true);
            boolean TbiSpread = parameters.bool_get(STRINGS[9], true);

            boolean ZbiSpread = parameters.bool_get(STRINGS[15], true);

            com.BrasaLin.Refraction.HybridGLI.GliProcessor gliProcessor = RefractionSession.instance().gliProcessor();
            gliProcessor.process(ens, ZaiSpread, TaiSpread, TbiSpread, ZbiSpread);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add (e);
            succeeded = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() { return 1; }

    public boolean outputValid(int index) throws Exception
    {
        try
        {
            switch(index)
            {
                case 0:
                    return(outputEnsemble != null);
                default:
                    return false;
            }
        }
        catch(Exception e)
        {
            throw passException (e);
        }
    }

    public String outputName(int index) throws Exception
    {
        try
        {
            switch (index)
            {
                case 0:
                    return STRINGS[4];
                default:
                    return STRINGS[18];
            }
        }
        catch (Exception e)
        {
            throw passException (e);
        }
    }

    @Override
    public Ensemble output(int k) throws Exception
    {
        try
        {
            switch(k)
            {
                case 0:
                    return outputEnsemble;
                default:
                    return null;
            }
        }
        catch(Exception e)
        {
            throw passException (e);
        }
    }

    private static Exception passException (Exception e) { return e; }

    private static final String STRINGS[];

    static
    {
        String decoded[] = new String[21];
        int count = decodeInto(decoded, 0, "", '\u001d', 116);
        decodeInto(decoded, count, "", '\u000b', 28);
        STRINGS = decoded;
    }

    // Splits the data into length-prefixed segments (the first length is given) and unmasks each one.
    private static int decodeInto(String target[], int count, String data, char firstLength, int seed)
    {
        int length = data.length();
        int segmentLength = firstLength;
        int position = 0;
        while (true)
        {
            char chars[] = data.substring(position, position + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                chars[k] = (char) (chars[k] ^ (seed ^ maskFor(k)));
            }
            target[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length)
                return count;
            segmentLength = data.charAt(position);
            position++;
        }
    }

    private static int maskFor(int index)
    {
        switch (index % 7)
        {
            case 0:
                return 96;
            case 1:
                return 127;
            case 2:
                return 79;
            case 3:
                return 28;
            case 4:
                return 2;
            case 5:
                return 53;
            default:
                return 27;
        }
    }
}
