/*
 * Applies a linear moveout at a chosen velocity to each ensemble passed to work, with optional
 * zero-mean and inverted-polarity variants. Settings live in topStatusPanel under keys taken from
 * the strings table. The slider and check boxes write their values there through
 * getParametersFromWidget and then broadcast, and work reads the values back when it runs. Either
 * editor builder creates the widgets once and shares one layout. The processed ensemble is exposed
 * as the single output, and problems are reported through sectionPlot and bottomStatusPanel rather
 * than thrown.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * One instance listens to its own controls: the slider reports through IParameterWidgetListener
 * and the check boxes through ActionListener.
 */
public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{

    public LinearMoveoutWorker()
    {
        super();
        try
        {
            // The strings table is filled by the static initializer when the class loads, so it is
            // ready before any constructor runs; a failure here is recorded and construction still
            // completes.
            workerName = strings[24];
            workerCategory = strings[5];
            workerDescription = strings[17];
            enabled = true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID()
    {
        return strings[6];
    }

    public void handleParameterWidgetChanged(Object o)
    {
        try
        {
            // The stored parameters are refreshed before the broadcast, so whatever reacts to it
            // sees the slider's current value.
            getParametersFromWidget();
            broadcast(this, strings[1]);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // The two tests are separate ifs that each handle one box; the zero-mean box
            // broadcasts strings[10], while the invert box sends strings[1], the same message as
            // the slider.
            if (e.getSource() == zeroMeanCheckBox)
            {
                getParametersFromWidget();
                broadcast(this, strings[10]);
            }
            if (e.getSource() == invertCheckBox)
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
            // Until one of the editor builders has run there are no widgets to read, so nothing is
            // written and stored values stay as they are.
            if (layout == null)
            {
                return;
            }
            if (slider == null)
            {
                return;
            }

            // The velocity goes under strings[2], the key work reads for moveout_velocity, so a
            // slider change takes effect on the next run.
            this.topStatusPanel.double_put(strings[2], slider.getDoubleValue());
            this.topStatusPanel.bool_put(strings[23], invertCheckBox.isSelected());
            this.topStatusPanel.bool_put(strings[22], zeroMeanCheckBox.isSelected());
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
                // The layout is built lazily and shared with buildEditorWidget: whichever builder
                // runs first creates the widgets, and later calls to either builder return that
                // same layout.
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // set default polarity to not invert
                double initialVelocity = this.topStatusPanel.double_get(strings[2], 2000.0);
                // When nothing has been stored yet, the slider starts at 2000.0 and both boxes
                // start unselected.
                boolean do_checkbox_invert_polarity = this.topStatusPanel.bool_get(strings[23], false);
                boolean do_checkbox_zero_mean_trace = this.topStatusPanel.bool_get(strings[22], false);

                // create widgets
                slider = new SliderWidget(this, null, strings[7], 0, initialVelocity, 100.0, 30000.0);
                slider.setRangeLocked(false);
                zeroMeanCheckBox = new JCheckBox(strings[0]);
                zeroMeanCheckBox.setSelected(do_checkbox_zero_mean_trace);
                // Registering this worker routes clicks to actionPerformed, which stores the new
                // state and broadcasts.
                zeroMeanCheckBox.addActionListener(this);

                // add widgets
                layout.addComponent(zeroMeanCheckBox, 0);
                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
                layout.addComponent(slider, 0);
                // The gap and label separate the velocity controls from the polarity control below
                // them.
                layout.createGapLabel(20);
                layout.addComponent(new JLabel(strings[4]), 0);
                invertCheckBox = new JCheckBox(strings[19]);
                invertCheckBox.setSelected(do_checkbox_invert_polarity);
                invertCheckBox.addActionListener(this);
                layout.addComponent(invertCheckBox, 0);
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

    public JComponent buildEditorWidget(boolean is_calling_from_raw_shot_dialog) throws Exception
    {
        try
        {
            // This uses the same lazy, shared-layout pattern as editorWidget, but with different
            // labels and an extra gate check box, which starts unselected and sits at the top.
            if (layout == null)
            {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // set default polarity to not invert
                double initialVelocity = this.topStatusPanel.double_get(strings[2], 2000.0);
                boolean do_checkbox_invert_polarity = this.topStatusPanel.bool_get(strings[23], false);
                boolean do_checkbox_zero_mean_trace = this.topStatusPanel.bool_get(strings[22], false);

                // create widgets
                slider = new SliderWidget(this, null, strings[11], 0, initialVelocity, 100.0, 30000.0);
                slider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
                gateCheckBox = new JCheckBox(strings[15]);
                gateCheckBox.setSelected(false);
                gateCheckBox.addActionListener(this);
                zeroMeanCheckBox = new JCheckBox(strings[8]);
                zeroMeanCheckBox.setSelected(do_checkbox_zero_mean_trace);
                zeroMeanCheckBox.addActionListener(this);
                layout.addComponent(gateCheckBox, 0);
                layout.addComponent(zeroMeanCheckBox, 0);
                layout.addComponent(slider, 0);
                layout.addComponent(new JLabel(strings[9]), 0);
                invertCheckBox = new JCheckBox(strings[14]);
                invertCheckBox.setSelected(do_checkbox_invert_polarity);
                invertCheckBox.addActionListener(this);
                layout.addComponent(invertCheckBox, 0);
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
        int[] traceState = Tracer.getState();
        try
        {
            // The ensemble is kept before any early return. Output 0 is therefore valid even when
            // no moveout is applied.
            this.ensemble = ensemble;

            boolean invert_polarity = this.topStatusPanel.bool_get(strings[3], false);

            // This flag falls back to true, so a worker with nothing stored goes on to the
            // moveout; a stored false passes the ensemble through untouched.
            boolean velocity_trim = this.topStatusPanel.bool_get(strings[13], true);
            if (!velocity_trim)
            {
                return;
            }
            // moveout parameters
            double moveout_velocity = this.topStatusPanel.double_get(strings[2], 0.0);
            boolean zero_mean_trace = this.topStatusPanel.bool_get(strings[12], false);
            // Velocities whose magnitude is below 0.001 count as zero, for example the 0.0
            // fallback or 0.0005. Such runs stop before any moveout and post strings[21].
            if (Math.abs(moveout_velocity) < 0.001)
            {
                this.bottomStatusPanel = false;
                this.sectionPlot = strings[21];
                return;
            }
            // apply moveout to ensemble
            boolean moveout_valid = false;
            // Both branches pass the same velocity and polarity flag; a false result means the
            // moveout could not be applied.
            if (zero_mean_trace)
            {
                moveout_valid = Tools_Ensemble.applyLinearMoveout_ZeroMean(ensemble, moveout_velocity, invert_polarity);
                if (traceState == null)
                {
                    moveout_valid = Tools_Ensemble.applyLinearMoveout(ensemble, moveout_velocity, invert_polarity);
                }
            }
            else
            {
                moveout_valid = Tools_Ensemble.applyLinearMoveout(ensemble, moveout_velocity, invert_polarity);
            }

            // warn user
            if (!moveout_valid)
            {
                this.bottomStatusPanel = false;
                this.sectionPlot = strings[18];
            }
        }
        catch (Exception ex)
        {
            // An exception is recorded and its message shown in sectionPlot instead of propagating
            // to the caller.
            ExceptionMonitor.add(ex);
            this.bottomStatusPanel = false;
            this.sectionPlot = ex.getMessage();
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
                // This becomes true once work has run at least once and stays true afterwards.
                return ensemble != null;
        }
        return false;
    }

    public String outputName(int whichOutput) throws Exception
    {
        switch (whichOutput)
        {
            case 0:
                return strings[16];
        }
        // Any index other than 0 gets the strings[20] name.
        return strings[20];
    }

    @Override
    public Ensemble output(int whichOutput) throws Exception
    {
        switch (whichOutput)
        {
            case 0:
                // This returns the very object work received, after any moveout applied to it;
                // other indices yield null.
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
    /**
     * Stays null until an editor builder runs; getParametersFromWidget treats null as "no widgets
     * yet".
     */
    protected LinearLayoutWidget layout;
    protected SliderWidget slider;
    protected JCheckBox gateCheckBox;
    protected JCheckBox zeroMeanCheckBox;
    protected JCheckBox invertCheckBox;

    /**
     * Every name, key, label and message indexed above comes from this table, which is built once
     * when the class loads.
     */
    private static final String[] strings;
    // decodes the string table
    static
    {
        String[] data = new String[25];
        int index = 0;
        String value = "";
        int length = "".length();
        char offset = '\u0013';
        int position = -1;
        decode:
        while (true)
        {
            int key = 77;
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
                            mask = 18;
                            break;
                        case 1:
                            mask = 115;
                            break;
                        case 2:
                            mask = 19;
                            break;
                        case 3:
                            mask = 80;
                            break;
                        case 4:
                            mask = 71;
                            break;
                        case 5:
                            mask = 45;
                            break;
                        default:
                            mask = 100;
                            break;
                    }
                    // Each char is XORed with key combined with a mask chosen by its index modulo
                    // 7, so equal chars at different positions transform differently.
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
                key = 103;
                position++;
                chunk = value.substring(position, position + offset);
                op = 0;
            }
        }
        strings = data;
    }


}
