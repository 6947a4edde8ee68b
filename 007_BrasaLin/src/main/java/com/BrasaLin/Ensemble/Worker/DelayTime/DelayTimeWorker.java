package com.BrasaLin.Ensemble.Worker.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/** Worker that applies delay time settings to an ensemble. */
public class DelayTimeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    // data
    protected Ensemble  inputEnsemble   = null;
    protected float[]   delayValues     = null;
    protected LinearLayoutWidget editorLayout;
    protected JCheckBox checkBoxOne;
    protected JCheckBox checkBoxTwo;
    protected JCheckBox checkBoxThree;
    protected JCheckBox checkBoxFour;
    protected JCheckBox checkBoxFive;
    private static RefractionProject[] helperCache;
    private static final String[] stringTable;

    // decodes the string table chunk by chunk with a rotating xor mask
    static {
        String[] table = new String[25];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = 'N';
        int position = -1;
        setHelperCache(null);
        outer:
        while (true) {
            int key = 15;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 84;
                            break;
                        case 1:
                            mask = 105;
                            break;
                        case 2:
                            mask = 112;
                            break;
                        case 3:
                            mask = 33;
                            break;
                        case 4:
                            mask = 18;
                            break;
                        case 5:
                            mask = 59;
                            break;
                        default:
                            mask = 44;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (pass == 0) {
                    table[count++] = value;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                    } else {
                        // store table
                        stringTable = table;
                        break outer;
                    }
                } else {
                    table[count++] = value;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u000f';
                    position = -1;
                }
                key = 45;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }

    // construction
    /** Construct */
    public DelayTimeWorker() {
        try {
            name     = stringTable[12];
            group    = stringTable[21];
            category = stringTable[15];
            canEdit  = true;
            canLoad  = true;

        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /** Returns unique ID. */
    public String uniqueID() {
        return stringTable[20];
    }

    // EXECUTION

    /** Handles check box actions */
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            // set params from selection
            getParametersFromWidget();

            // changed
            broadcast(this, stringTable[17]);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /** Not used */
    public void handleParameterWidgetChanged(Object parameterWidget) {
    } 

    /** Retrieve user settings and set internal parameters */
    public void getParametersFromWidget() {
        try {
            if (editorLayout == null) return;
            parameters.bool_put(stringTable[23], checkBoxOne.isSelected());
            parameters.bool_put(stringTable[11], checkBoxThree.isSelected());
            parameters.bool_put(stringTable[4], checkBoxTwo.isSelected());
            parameters.bool_put(stringTable[7], checkBoxFour.isSelected());
            parameters.bool_put(stringTable[18], checkBoxFive.isSelected());

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /** True */
    public boolean hasEditorWidget() {
        return true;
    }

    /** Create editor widget for worker params. */
    public JComponent editorWidget() 
    throws Exception {
        getHelperCache();
        LinearLayoutWidget widget;
        try {
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // create label
                String text = stringTable[0];
                JLabel inputLabel = new JLabel(text);
                editorLayout.addComponent(inputLabel, 0);
                editorLayout.createGapLabel(15);

                text = stringTable[22];
                inputLabel = new JLabel(text);
                editorLayout.addComponent(inputLabel, 0);
                editorLayout.createGapLabel(15);

                // retrieve param values
                boolean doVert = parameters.bool_get(stringTable[8], true);
                boolean doStatic = parameters.bool_get(stringTable[6], true);
                boolean doDyn = parameters.bool_get(stringTable[1], true);
                boolean doFour = parameters.bool_get(stringTable[24], true);
                boolean doFive = parameters.bool_get(stringTable[5], true);
        
                // create component
                checkBoxOne = new JCheckBox(stringTable[13]);
                checkBoxTwo = new JCheckBox(stringTable[2]);
                checkBoxThree = new JCheckBox(stringTable[9]);
                checkBoxFour = new JCheckBox(stringTable[3]);
                checkBoxFive = new JCheckBox(stringTable[16]);
                checkBoxOne.setSelected(doDyn);
                checkBoxTwo.setSelected(doVert);
                checkBoxFour.setSelected(doFour);
                checkBoxThree.setSelected(doStatic);
                checkBoxFive.setSelected(doFive);

                // add and attach listener to component
                editorLayout.addComponent(checkBoxOne, 0);
                editorLayout.addComponent(checkBoxTwo, 0);
                editorLayout.addComponent(checkBoxThree, 0);
                editorLayout.addComponent(checkBoxFour, 0);
                editorLayout.addComponent(checkBoxFive, 0);
                checkBoxOne.addActionListener(this);
                checkBoxTwo.addActionListener(this);
                checkBoxFour.addActionListener(this);
                checkBoxThree.addActionListener(this);
                checkBoxFive.addActionListener(this);

                // stretch
                editorLayout.addStretch(10);
            }

            widget = editorLayout;

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
        if (RefractionProject.peek() == null) setHelperCache(new RefractionProject[1]);
        return widget;
    }

    /** Gather and process worker parameters  */
    protected void work(Ensemble inputEnsemble)
    throws Exception {
        // data
        RefractionProject[] cache = getHelperCache();
        try {
            this.inputEnsemble = inputEnsemble;

            // if project not available, return
            if (RefractionProject.current().isOpen() == false) return;
            DelayTimeSettings delayData = RefractionProject.delayTimeSettings();

            if (delayData.traces().count() < 1) {
                workSucceeded = false;
                workMessage = stringTable[14];
                return;
            }

            // set delay inputs
            boolean doVert = parameters.bool_get(stringTable[4], true);
            boolean doFour = parameters.bool_get(stringTable[23], true);
            boolean doFive = parameters.bool_get(stringTable[7], true);
            boolean doStatic = parameters.bool_get(stringTable[11], true);
            boolean doDyn = parameters.bool_get(stringTable[18], true);
            delayData.apply(inputEnsemble, doVert, doFour, doFive, doStatic, doDyn);
       
        } catch (Exception error) {
            // caught exception
            ExceptionMonitor.add(error);
            workSucceeded = false;
            workMessage = error.getMessage();
        }
        try {
            if (cache != null) RefractionProject.reset(new String[3]);
        } catch (Exception error) {
            throw wrapError(error);
        }
    }

    /** One ouput */
    public int outputCount() { return 1; }

    /** Whether an output ensemble is available */
    public boolean outputValid(int ensembleID)
    throws Exception {
        try {
            if (ensembleID != 0) return false;
            return inputEnsemble != null;

        } catch (Exception error) {
            throw wrapError(error);
        }
    }

    /** Returns names of output types */
    public String outputName(int ensembleID)
    throws Exception {
        try {
            if (ensembleID == 0) return stringTable[10];
            return stringTable[19];
          
        } catch (Exception error) {
            throw wrapError(error);
        }
    }

    /** Get an output ensemble */
    public Ensemble output(int ensembleID)
    throws Exception {
        try {
            if (ensembleID == 0) return inputEnsemble;
            return null;

        } catch (Exception error) {
            throw wrapError(error);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    /** Set/Get help class cache */
    public static void setHelperCache(RefractionProject[] helper) { helperCache = helper; }
    public static RefractionProject[] getHelperCache() { return helperCache; }

    // Returns the exception unchanged.
    private static Exception wrapError(Exception exception) {
        return exception;
    }

}
