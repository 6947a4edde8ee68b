package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.LayerStack;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StackEnsembleWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

    //----------------------------------------------------------------------

    public StackEnsembleWorker() {

        try {

            name = stringTable[0];
            group = stringTable[1];
            description = stringTable[8];
            enabled = true;

        }
        catch (Exception e) { ExceptionMonitor.add(e); }

    }

    @Override
    public String uniqueID() { return (stringTable[7]); }

    //----------------------------------------------------------------------
    // Interface implementation and event handlers
    //----------------------------------------------------------------------

    //! This event fires when any of our input widgets changed
    @Override
    public void handleParameterWidgetChanged(Object param) {

        try {

            //Simply update our parameters here.
            applyParameters();

        }
        catch (Exception e) { ExceptionMonitor.add(e); }

    } //handleParameterWidgetChanged

    //----------------------------------------------------------------------

    //! Simply get the UI parameters and make sure they're 
    //! written to our parameter tree.
    @Override
    public void getParametersFromWidget() {

        try {

            if (layout == null) return;

            //The layout exists, so its values can be fetched
            applyParameters();

        }
        catch (Exception e) { ExceptionMonitor.add(e); }

    } //getParametersFromWidget

    //----------------------------------------------------------------------

    //! We provide an editor widget.
    @Override public boolean hasEditorWidget() { return (true); }

    //----------------------------------------------------------------------

    //! Here we prepare and return our parameter editing widget
    @Override
    public JComponent editorWidget() throws Exception {

        try {

            //If our editor layout doesn't yet exist, build it...
            if (layout == null) {

                RefractionSession rs = RefractionSession.getInstance();
                rs.refresh();

                //Create the basic layout
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                //Extract previous parameters, or create our default values
                int count = params.int_get(stringTable[11], 2);
                double size = params.double_get(stringTable[14], 48.0);
                double space = params.double_get(stringTable[15], 16.0);

                //Now create our editing elements...
                sizeField = new JTextField(Double.toString(size));
                spacingField = new JTextField(Double.toString(space));
                countField = new JTextField(Integer.toString(count));

                //Connect the various items of the layout to our event handler
                sizeField.addActionListener(this);
                spacingField.addActionListener(this);
                countField.addActionListener(this);

                //Create our compound layout elements
                GridLayoutWidget gw = layout.createGridLayoutWidget(3, 0);
                int pos = 0;
                gw.addSimple(pos++, new JLabel(stringTable[10]), sizeField);
                gw.addSimple(pos++, new JLabel(stringTable[17]), spacingField);
                gw.addSimple(pos++, new JLabel(stringTable[13]), countField);

                //And a bit of artificial stretch
                layout.addStretch(10);

                //Reduce the font size of the layout
                Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

            } //ensure layout exists

            //Now simply return the root control widget
            return (layout);

        } // ! try
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        } //!catch

    } //editorWidget

    //----------------------------------------------------------------------

    //! Nothing to reload here.
    public void reloadEditorWidgetFromParams() {}

    //----------------------------------------------------------------------
    // Internal helpers
    //----------------------------------------------------------------------

    protected void applyParameters() {

        try {

            //Process the stack image count... use a minimum stack size of
            //just one image.
            int count = Tools_Widget.extractInteger(countField, 1, 1, 10);
            params.int_put(stringTable[18], count);

            {
                //Process the stack size.. use bounds of 32x32 to 500x500.
                double size = Tools_Widget.extractDouble(sizeField, 100.0, 32.0, 500.0);
                params.double_put(stringTable[9], size);
            }

            {
                //Process the stack spacing.. use bounds of 4x4 to 64x64.
                double spac = Tools_Widget.extractDouble(spacingField, 8.0, 4.0, 64.0);
                params.double_put(stringTable[12], spac);
            }

            //Finally, inform the universe
            broadcast(this, stringTable[4]);

        } //try
        catch (Exception e) { ExceptionMonitor.add(e); }

    } //applyParameters

    //----------------------------------------------------------------------
    // Column name: a fixed prefix followed by a parameter value.
    //----------------------------------------------------------------------

    @Override
    public String getColumnName() {

        try {

            //A fixed prefix, followed by a value read from our parameter set.
            return (stringTable[6] + params.string_get(stringTable[16], ""));

        } //try
        catch (Exception e) { ExceptionMonitor.add(e); }

        //All done
        return ("");

    } //getColumnName

    //----------------------------------------------------------------------
    // Item state changed... update
    //----------------------------------------------------------------------

    @Override
    public void itemStateChanged(ItemEvent ie) {

        try {

            applyParameters();

        }
        catch (Exception e) { ExceptionMonitor.add(e); }

    } //itemStateChanged

    //----------------------------------------------------------------------
    // Text field changed... update
    //----------------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {

        try {

            applyParameters();

        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }

    } //actionPerformed

    //----------------------------------------------------------------------
    //! Builds the stack from the given input ensemble.
    //----------------------------------------------------------------------

    protected void work(Ensemble en) throws Exception {

        try {

            //Keep a reference to the input
            input  = en;

            //Fetch all configuration parameters... if needed, create default values
            int   count = params.int_get(stringTable[18], 2);
            double size = params.double_get(stringTable[9], 48.0);
            double spac = params.double_get(stringTable[12], 16.0);
            double blur = params.double_get(stringTable[2], 0.0);

            //Always make sure the spacing is at most half the size.
            spac = Math.min(spac, size * 0.5);

            //Create the stack
            stack.build(en, count, (float) size, (float) spac);

            stack.applyBlur(blur);

        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            workSucceeded = false;
            errorMessage = e.getMessage();
        }

    } //work

    //----------------------------------------------------------------------

    public int outputCount() {
        return (1);
    }

    public String outputName(int which) throws Exception {
        return (which == 0 ? stringTable[3] : stringTable[5]);
    }

    public boolean outputValid(int which) throws Exception {

        //It doesn't make any sense to ask for a non-existent output!
        if (which != 0) return (false);

        //Our one and only output is valid if we have a known input
        return (input != null);

    }

    @Override
    public Ensemble output(int which) throws Exception {
        if (which == 0) return (this.input);
        return (null);
    }

    //----------------------------------------------------------------------


    protected LayerStack        stack = new LayerStack();

    protected Ensemble          input = null;
    protected float[]            kernel = null;


    protected LinearLayoutWidget  layout;
    protected JTextField        sizeField;
    protected JTextField        spacingField;
    protected JTextField        countField;

private static final String[] stringTable;
private static final int stringTableLength  = 19; 
private static final int string0Length      = 11;

//Decodes the string table used for parameter keys and labels.
static {
    String[] table = new String[stringTableLength];
    int index = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = (char) string0Length;
    int pos = -1;
    int key = 54;
    boolean secondPart = false;
    while (true) {
        pos++;
        char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 7) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 88;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 34;
                    break;
                case 4:
                    mask = 118;
                    break;
                case 5:
                    mask = 119;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
        table[index++] = new String(chars).intern();
        pos += chunkLength;
        if (pos < dataLength) {
            chunkLength = data.charAt(pos);
            continue;
        }
        if (secondPart) {
            break;
        }
        //Continue with the second encoded block
        secondPart = true;
        data = "";
        dataLength = data.length();
        chunkLength = '\u0011';
        pos = -1;
        key = 18;
    }
    stringTable = table;
}

}
