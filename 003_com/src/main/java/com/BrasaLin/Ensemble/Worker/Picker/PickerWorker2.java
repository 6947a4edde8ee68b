package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePickOperations;
import com.BrasaLin.Refraction.AppState;
import com.BrasaLin.Refraction.PickType;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.Picking.PickSelector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Pick worker.
 * This picks an ensemble by calling EnsemblePickOperations.pick(), and optionally also calls EnsemblePickOperations.addExtraPick().
 */
public class PickerWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
    // internal members
    protected Ensemble pickedEnsemble = null;
    protected float[] pickValues = null;

    // widgets
    protected JTabbedPane tabs;
    protected SliderWidget fractionSlider;
    protected JTextField pickNameField;
    protected PickSelector pickSelector;
    protected JButton pickButton;
    protected JCheckBox extraCheck;
    protected JCheckBox windowCheck;
    protected JTextField windowField;
    protected JCheckBox limitCheck;
    protected JTextField limitField;
    protected JCheckBox filterCheck;
    protected JTextField minField;
    protected JTextField maxField;

    public boolean running = false;

    protected String defaultName = STRINGS[16];

    // encoded strings, decoded once when the class is loaded
    private static final String[] STRINGS;

    static
    {
        String[] decoded = new String[59];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\t';
        int position = -1;
        setMode(0);
        int seed = 52;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                switch (i % 7)
                {
                    case 0:
                        key = 94;
                        break;
                    case 1:
                        key = 66;
                        break;
                    case 2:
                        key = 108;
                        break;
                    case 3:
                        key = 113;
                        break;
                    case 4:
                        key = 123;
                        break;
                    case 5:
                        key = 117;
                        break;
                    default:
                        key = 84;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < dataLength)
            {
                partLength = data.charAt(position);
                continue;
            }
            if (secondPart)
                break;
            // switch over to the second block of encoded data
            secondPart = true;
            data = "";
            dataLength = "".length();
            partLength = '\u0006';
            position = -1;
            seed = 8;
        }
        STRINGS = decoded;
    }

    public PickerWorker2()
    {
        try
        {
            requiresColumnSelection = true;
            acceptsEnsembles = true;
            inputLabel = STRINGS[22];
            outputLabel = STRINGS[51];
            workerDescription = STRINGS[32];
            producesEnsembles = true;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[44];
    }

    //---------
    // IParameterWidgetListener implementation
    //---------

    // called by parameter widgets to tell us that they've been edited by the user
    public void handleParameterWidgetChanged(Object source)
    {
        try
        {
            saveParameters(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // update the parameters from the widgets
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if (tabs == null)
                return;

            saveParameters(false);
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

    // build our editor window, only once
    @Override
    public JComponent editorWidget() throws Exception
    {
        int mode = PickerWorker2.this.getMode();

        try
        {
            if (tabs == null) {
                RefractionContext context = RefractionContext.current();
                boolean SuperRefractionMode = context.isSuperRefractionMode();

                tabs = new JTabbedPane();

                // main picker params
                LinearLayoutWidget layout = LinearLayoutWidget.vert(3, null);
                tabs.addTab(STRINGS[56], layout);
                double defaultFraction = parameters.double_get(STRINGS[50], 0.80);
                fractionSlider = new SliderWidget(this, null, STRINGS[50], 0, defaultFraction, 0.01, 1.0);
                fractionSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(fractionSlider, -1, null, true);
                layout.addComponent(fractionSlider, 0);

                pickNameField = new JTextField(STRINGS[36]);
                pickNameField.addActionListener(this);
                pickNameField.setEnabled(false);
                            
                pickSelector = new PickSelector();
                pickSelector.getObjectListener().addListener(this);
                
                LinearLayoutWidget pickLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[45], 0);                
                LinearLayoutWidget horizontal = pickLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);                
                horizontal.addComponent(new JLabel(STRINGS[41]), 0);
                horizontal.addComponent(pickNameField, 10);
                horizontal.addComponent(new JLabel(STRINGS[25]), 0);
                horizontal.addComponent(pickSelector, 0);

                String label = "";
                if (SuperRefractionMode)
                {
                    label = STRINGS[10];
                    if (mode != 0)
                        label = STRINGS[39];
                }
                else
                {
                    label = STRINGS[39];
                }

                pickButton = layout.createButton(label, this, 0);
                layout.addStretch(10);

                if (SuperRefractionMode) {

                    // extra params
                    layout = LinearLayoutWidget.vert(3, null);
                    tabs.addTab(STRINGS[30], layout);

                    String windowTab = STRINGS[26];
                    windowCheck = new JCheckBox(STRINGS[19]);
                    boolean useWindow = parameters.bool_get(STRINGS[52], false);
                    windowCheck.setSelected(useWindow);
                    windowCheck.addActionListener(this);

                    double maxWindow = parameters.double_get(STRINGS[58], 200.0);

                    windowField = new JTextField(Double.toString(maxWindow));
                    windowField.addActionListener(this);

                    LinearLayoutWidget horizontalLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[1], 0);
                    horizontalLayout.addComponent(new JLabel(STRINGS[11]), 0);
                    horizontalLayout.addComponent(windowField, 10);
                    horizontalLayout.addComponent(windowCheck, 0);

                    limitCheck = new JCheckBox(STRINGS[21]);
                    limitCheck.addActionListener(this);
                    boolean useLimit = parameters.bool_get(STRINGS[13], false);
                    limitCheck.setSelected(useLimit);

                    limitField = new JTextField();
                    limitField.addActionListener(this);
                    String defaultValue = STRINGS[17];
                    limitField.setText(defaultValue);

                    if (parameters.double_exists(STRINGS[24])) {
                        double limit = parameters.double_get(STRINGS[24], 100.0);
                        defaultValue = Double.toString(limit);
                        limitField.setText(defaultValue);
                    }

                    horizontalLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[40], 0);
                    horizontalLayout.addComponent(limitCheck, 0);
                    horizontalLayout.addComponent(limitField, 10);
                    limitField.setEditable(limitCheck.isSelected());
                    limitField.setEnabled(limitCheck.isSelected());

                    LinearLayoutWidget headerLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[12], 0);
                    extraCheck = new JCheckBox(STRINGS[9]);
                    boolean saveExtras = parameters.bool_get(STRINGS[46], false);
                    extraCheck.setSelected(saveExtras);
                    extraCheck.addActionListener(this);
                    headerLayout.addComponent(extraCheck, 0);
                    headerLayout.addComponent(new JLabel(STRINGS[5]), 0);

                    // finish the group
                    layout.addStretch(10);
                }

                // pick ranging
                layout = LinearLayoutWidget.vert(3, null);
                tabs.addTab(STRINGS[57], layout);
                GridLayoutWidget grid = layout.createGridLayoutWidget(0, STRINGS[48], 0);
                int row = 0;

                filterCheck = new JCheckBox(STRINGS[31]);
                boolean defaultCheck = parameters.bool_get(STRINGS[42], false);
                filterCheck.setSelected(defaultCheck);
                grid.addComponent(filterCheck, 0, 1, 1.0, 10.0);
                row++;

                // min value
                String str = parameters.string_get(STRINGS[28], "");
                minField = new JTextField(str);

                // max value
                str = parameters.string_get(STRINGS[53], STRINGS[15]);
                maxField = new JTextField(str);

                grid.addSimple(row++, new JLabel(STRINGS[20]), minField);
                grid.addSimple(row++, new JLabel(STRINGS[55]), maxField);
                layout.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
            }
            return tabs;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // set a flag in the parameter tree
    public void saveDefaults()
    {
        try
        {
            parameters.bool_put(STRINGS[3], true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object obj)
    {
        try {
            if (source != pickSelector)
                return;
            if (AppState.getInstance().notifyPickChanges) {
                broadcast(this, STRINGS[37]);
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex); }
    }

    // transfer values from the editor widgets into the parameter tree
    protected void saveParameters(boolean broadcastUpdate)
    {
        try
        {
            try {
                parameters.double_put(STRINGS[49], fractionSlider.getDoubleValue());
                // save the fraction for next time

                parameters.string_put(STRINGS[54], pickNameField.getText());

                // filtering
                parameters.bool_put(STRINGS[38], filterCheck.isSelected());
                parameters.double_put(STRINGS[34], Tools_Widget.extractDouble(minField, 0.0, 0, 1e6));
                parameters.double_put(STRINGS[4], Tools_Widget.extractDouble(maxField, 0.0, 0, 1e6));

                if (extraCheck != null)
                    parameters.bool_put(STRINGS[0], extraCheck.isSelected());
            } catch (Exception ex) {
                throw wrapException(ex);
            }


            try {
                if (windowCheck != null)
                    parameters.bool_put(STRINGS[7], windowCheck.isSelected());
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            try {
                if (windowField != null)
                    parameters.double_put(STRINGS[14], Tools_Widget.extractDouble(windowField, 200.0, 1.0, 1000.0));
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            // only allow editing of the limit while its check box is on
            try {
                if (limitCheck != null) {
                    parameters.bool_put(STRINGS[6], limitCheck.isSelected());
                    parameters.double_put(STRINGS[8], Tools_Widget.extractDouble(limitField, 100.0, 0.0, 200000.0));
                    limitField.setEditable(limitCheck.isSelected());
                    limitField.setEnabled(limitCheck.isSelected());
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            try {
                if (broadcastUpdate)
                    broadcast(this, STRINGS[23]);
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // name of the picked column
    @Override
    public String getColumnName()
    {
        try
        {
            return STRINGS[36];
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return "";
    }

    // ItemListener callback
    @Override
    public void itemStateChanged(ItemEvent arg0)
    {
        try
        {
            saveParameters(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // button and text field callback
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try {
            if (pickButton == evt.getSource()) {
                // we just use the button to set running = false
                // but either way we have to make sure params are up-to-date
                running = false;
                saveParameters(false);

                broadcast(this, STRINGS[27]);
            } else
                saveParameters(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // process one ensemble
    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            double minFilter = 0.0;
            double maxFilter = 100000.0;
            boolean filter = false;

            boolean isRunningInGeoSpark = getIsRunningInGeoSpark();
            if (runOptions != null && runOptions.filteringEnabled)
            {
                try {
                    filter = parameters.bool_get(STRINGS[42], false);
                    minFilter = parameters.double_get(STRINGS[28], 0.0);
                    maxFilter = parameters.double_get(STRINGS[53], 0.0);

                    if (filter)
                        ensemble.filter(STRINGS[33], STRINGS[35], minFilter, maxFilter);
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
            }

            boolean superRefractionMode = false;

            if (!isRunningInGeoSpark)
            {
                RefractionContext context = RefractionContext.current();
                superRefractionMode = context.isSuperRefractionMode();
            }

            // everything is ok, save the pointer. this is then returned by the output() method.
            pickedEnsemble = ensemble;
            boolean saveExtras = parameters.bool_get(STRINGS[46], false);
            double fraction = parameters.double_get(STRINGS[50], 0.80);
            fraction = Math.max(fraction, 0.01);
            fraction = Math.min(fraction, 0.99);
            String pickName = STRINGS[2];

            parameters.string_get(STRINGS[18], PickType.Peak.name());
            parameters.bool_get(STRINGS[43], false);
            boolean windowFlag = parameters.bool_get(STRINGS[52], false);
            double maxWindow = parameters.double_get(STRINGS[58], 200.0);

            PickType type = AppState.getInstance().getPickType();

            try {
                EnsemblePickOperations.pick(ensemble, pickName, type, (float)fraction, windowFlag, 0.0f, (float)maxWindow, filter, minFilter, maxFilter);

                if (saveExtras) {
                    EnsemblePickOperations.addExtraPick(ensemble, pickName, type);
                }

            } catch (Exception ex) {
                throw wrapException(ex);
            }

            boolean applyLimit = parameters.bool_get(STRINGS[13], false);

            if (applyLimit) {
                double maxAverageChange = parameters.double_get(STRINGS[24], 100.0);
                EnsemblePickOperations.limitPicks(ensemble, pickName, 0.0f, (float)maxAverageChange);
            }

            // make sure the pick has a pickPlotData entry
            try {
                ensemble.pickPlotData().addRequiredPick(pickName);

                if (!superRefractionMode) {
                    ensemble.pickPlotData().add(pickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            picksAvailable = true;
            pickColumnName = pickName;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            workError = ex.getMessage();
        }
    }

    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int i) throws Exception
    {
        try {
            if (i != 0)
                return false;
            return pickedEnsemble != null;
        } catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    public String outputName(int i) throws Exception
    {
        try {
            switch(i)
            {
                case 0:
                    return STRINGS[47];
            }
        } catch (Exception ex) {
            throw wrapException(ex);
        }
        return STRINGS[29];
    }

    @Override
    public Ensemble output(int i) throws Exception
    {
        try {
            if (i == 0)
                return pickedEnsemble;
            return null;
        } catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    public void reloadEditorWidgetFromParams()
    {
    }

    //------------------------------
    // mode
    //------------------------------
    private static int mode;

    public static void setMode(int m)
    {
        mode = m;
    }

    public static int getMode()
    {
        return mode;
    }

    public static int getFlagCode()
    {
        return getMode() == 0 ? 0x75 : 0x00;
    }

    private static Exception wrapException(Exception ex) {
        return ex;
    }
}
