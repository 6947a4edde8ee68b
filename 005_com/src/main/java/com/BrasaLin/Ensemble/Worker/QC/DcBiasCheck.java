package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DcBiasCheck extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{

    protected ArrayRenormalization renormalizer = new ArrayRenormalization();

    protected Ensemble ensemble = null;

    protected float[] buffer = null;

    //region UI

    protected LinearLayoutWidget widget;

    protected JCheckBox biasCheckBox;

    protected JTextField thresholdField;

    // Widget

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

            if (widget == null)
            {

                widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                boolean doCorrection = parameters.bool_get(strings[13], true);

                biasCheckBox = new JCheckBox(strings[8]);

                biasCheckBox.setSelected(doCorrection);

                biasCheckBox.addActionListener(this);

                widget.addComponent(biasCheckBox, 0);

                double bias = parameters.double_get(strings[11], 150.0);

                thresholdField = widget.createSubTextField(strings[0], Double.toString(bias), this);

                thresholdField.addActionListener(this);

                widget.addStretch(10);

            } // if

            // Stretch and return

            return widget;

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

            throw ex;

        } // catch

    } // editorWidget

    @Override
    public void actionPerformed(ActionEvent e)
    {

        try
        {

            applyParameters(true);

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

        } // catch

    } // actionPerformed

    public void handleParameterWidgetChanged(Object object)
    {

        try
        {

            applyParameters(true);

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

        } // catch

    } // handleParameterWidgetChanged

    protected void applyParameters(boolean broadcast)
    {

        try
        {

            if (widget == null)
                return;

            parameters.double_put(strings[2], Tools_Widget.extractDouble(thresholdField, 150.0, 50.0, 1E09));
            parameters.bool_put(strings[12], biasCheckBox.isSelected());

            // Propagate?

            if (broadcast)
                broadcast(this, strings[4]);

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

        } // catch

    } // applyParameters

    @Override
    public void getParametersFromWidget()
    {

        try
        {

            if (widget == null)
                return;

            applyParameters(false);

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

        } // catch

    } // getParametersFromWidget

    public void reloadEditorWidgetFromParams()
    {

    } // reloadEditorWidgetFromParams()

    //endregion

    //region Work

    private static final String[] strings;

    // Decodes the string table
    static
    {
        String[] decoded = new String[14];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char chunkLength = '\u0012';
        int position = -1;
        outer: while (true) {
            int key = 41;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                int passCopy = pass;
                char[] encodedChars = chunk.toCharArray();
                int charCount = encodedChars.length;
                char[] decodedChars = encodedChars;
                int currentKey = key;
                int charIndex = 0;
                while (true) {
                    int remaining = charCount;
                    char[] decodedCharsCopy = decodedChars;
                    int keyCopy = currentKey;
                    charCount = remaining;
                    if (remaining <= charIndex) {
                        String value = new String(decodedChars).intern();
                        int valueLength = charCount;
                        switch (currentPass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = "".length();
                                chunkLength = '\u0004';
                                position = -1;
                                break;
                        }
                        key = 80;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    char[] target = decodedChars;
                    int xorKey = currentKey;
                    int targetIndex = charIndex;
                    char original = target[targetIndex];
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 127;
                            break;
                        case 1:
                            mask = 66;
                            break;
                        case 2:
                            mask = 116;
                            break;
                        case 3:
                            mask = 79;
                            break;
                        case 4:
                            mask = 115;
                            break;
                        case 5:
                            mask = 35;
                            break;
                        default:
                            mask = 127;
                            break;
                    }
                    target[targetIndex] = (char) (original ^ (xorKey ^ mask));
                    charIndex++;
                }
            }
        }
    }

    ////////////////////////////////

    // Ensemble tools

    protected Tools_Ensemble ensembleTools = new Tools_Ensemble();

    // Constructor

    public DcBiasCheck()
    {

        try
        {

            displayName = strings[6];
            description = strings[1];
            warningText = strings[10];
            configurable = true;

        } // try
        catch (Exception e)
        {

            ExceptionMonitor.add(e);

        } // catch

    } // constructor

    @Override
    public String uniqueID()
    {

        return strings[3];

    } // uniqueID

    // Work

    protected void work(Ensemble input) throws Exception
    {

        boolean enabled = NoiseLevelWorker.isActive();

        try
        {

            ensemble = input;

            double dcBias = parameters.double_get(strings[2], 150.0);

            boolean rawBias = parameters.bool_get(strings[12], true);

            // Reject values below 4

            if (Math.abs(dcBias) < 4.0)
            {

                success = false;

                statusMessage = strings[5];

                return;

            } // if

            ensembleTools.computeDCBias(input, rawBias, dcBias);

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

            success = false;

            statusMessage = ex.getMessage();

        } // catch

        if (!enabled)
            RefractionContext.disable("");

    } // work

    public int outputCount()
    {

        return 1;

    } // outputCount

    public boolean outputValid(int i) throws Exception
    {

        if (i == 0)
        {

            return ensemble != null;

        } // if

        return false;

    } // outputValid

    public String outputName(int i) throws Exception
    {

        if (i == 0)
        {

            return strings[7];

        } // if

        return strings[9];

    } // outputName

    @Override
    public Ensemble output(int i) throws Exception
    {

        if (i == 0)
        {

            return ensemble;

        } // if

        return null;

    } // output

    //endregion

}
