package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PointPickWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {


    protected Ensemble inputEnsemble = null;
    protected float[] samples = null;
    protected LinearLayoutWidget layoutWidget;
    protected JCheckBox showMarkersBox;
    protected JCheckBox showLabelsBox;
    protected JCheckBox showOutlineBox;
    protected JCheckBox showTrendBox;
    protected JCheckBox showRegionBox;

    public PointPickWorker() {
        try
        {
            workerName = strings[18];
            workerGroup = strings[0];
            workerDescription = strings[12];
            visible = enabled = true;
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Return unique ID for this plugin.
     */
    public String uniqueID() {return strings[20];}


    /**
     * Handle any settings changed for this worker.
     */
    public void actionPerformed(ActionEvent e) {
        try{
            getParametersFromWidget();
            broadcast(this,strings[8]);
        }
        catch(Exception e2) {ExceptionMonitor.add(e2);}
    }

    public void handleParameterWidgetChanged(Object owner) {}

    public void getParametersFromWidget()
    {
        try
        {
            if(layoutWidget == null) return;
            ParameterTree tree = parameters;
            tree.bool_put(strings[19],showMarkersBox.isSelected());
            parameters.bool_put(strings[16],showOutlineBox.isSelected());
            parameters.bool_put(strings[24],showLabelsBox.isSelected());
            parameters.bool_put(strings[1],showTrendBox.isSelected());
            parameters.bool_put(strings[15],showRegionBox.isSelected());
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }



    public boolean hasEditorWidget(){return true;}
    public JComponent editorWidget() throws Exception {
        try {
            if(layoutWidget == null)
            {
                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
                String headerName = strings[14];
                JLabel label = new JLabel(headerName);
                layoutWidget.addComponent(label, 0);
                layoutWidget.createGapLabel(15);
                headerName = strings[26];
                label = new JLabel(headerName);
                layoutWidget.addComponent(label, 0);
                layoutWidget.createGapLabel(15);

                boolean showLabels = parameters.bool_get(strings[9],true);
                boolean showOutline = parameters.bool_get(strings[2],true);
                boolean showMarkers=  parameters.bool_get(strings[17],true);
                boolean showTrend =  parameters.bool_get(strings[25],true);
                boolean showRegion =  parameters.bool_get(strings[10],true);

                showMarkersBox = new JCheckBox(strings[5]);
                showLabelsBox = new JCheckBox(strings[22]);
                showOutlineBox = new JCheckBox(strings[7]);
                showTrendBox = new JCheckBox(strings[3]);
                showRegionBox = new JCheckBox(strings[6]);

                showMarkersBox.setSelected(showMarkers);
                showLabelsBox.setSelected(showLabels);
                showTrendBox.setSelected(showTrend);
                showOutlineBox.setSelected(showOutline);
                showRegionBox.setSelected(showRegion);

                layoutWidget.addComponent(showMarkersBox,0);
                layoutWidget.addComponent(showLabelsBox,0);
                layoutWidget.addComponent(showOutlineBox,0);
                layoutWidget.addComponent(showTrendBox,0);
                layoutWidget.addComponent(showRegionBox,0);


                showMarkersBox.addActionListener(this);
                showLabelsBox.addActionListener(this);
                showTrendBox.addActionListener(this);
                showOutlineBox.addActionListener(this);
                showRegionBox.addActionListener(this);


                layoutWidget.addStretch(10);
            }

            return layoutWidget;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    public void reloadEditorWidgetFromParams() {}


    /**
     * Apply the delay time model to the ensemble.
     */
    protected void work(Ensemble ensemble) throws Exception {
        try {
            //save for later
            inputEnsemble = ensemble;

            //have we been initialized?
            if(!RefractionContext.getState().isInitialized()) return;

            //get the model (make sure there's at least one pick)
            DelayTimeModel model = RefractionContext.getDelayTimeModel();
            if(model.getPickSet().getPickCount() < 1)
            {
                valid = false;
                errorMessage = strings[23];
                return;

            }
            //display the delay time plugin data
            ParameterTree tree = parameters;
            boolean showPickLabels = tree.bool_get(strings[24], true);
            boolean showMarkers = parameters.bool_get(strings[19], true);
            boolean showTrend = parameters.bool_get(strings[1], true);
            boolean showOutline = parameters.bool_get(strings[16], true);
            boolean showRegion = parameters.bool_get(strings[15], true);
            model.display(ensemble,showPickLabels, showMarkers,showTrend, showOutline,showRegion);


            //add a pick set to the ensemble's plot data
            ensemble.pickPlotData().addRequiredPick(strings[4]);
            ensemble.pickPlotData().add(strings[13], Color.blue, 9, Java2D_PointSymbol.X);
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
            valid = false;
            errorMessage = e.getMessage();
        }
    }


    /**
     * Number of ensemble outputs.
     */
    public int outputCount() {
        return 1;
    }


    /**
     * Return whether the output is OK...
     */
    public boolean outputValid(int output) throws Exception
    {
        if(output != 0) return false;
        return inputEnsemble != null;
    }
    /**
     * Ensemble output name
     */
    public String outputName(int outputNumber) throws Exception {
        if (outputNumber == 0) return strings[11];
            return strings[21];
    }


    /**
     * Get the output Ensemble
     */
    public Ensemble output(int ensembleOutputNumber) throws Exception {
        if (ensembleOutputNumber == 0) return inputEnsemble;
        return null;
    }

    private static final String[] strings;
    static {
        String[] decoded = new String[27];
        int index = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0018';
        int position = -1;
        outer: while (true) {
            int key = 36;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int m = 0; m < chars.length; m++) {
                    int mask;
                    switch (m % 7) {
                        case 0:
                            mask = 36;
                            break;
                        case 1:
                            mask = 125;
                            break;
                        case 2:
                            mask = 113;
                            break;
                        case 3:
                            mask = 75;
                            break;
                        case 4:
                            mask = 99;
                            break;
                        case 5:
                            mask = 81;
                            break;
                        default:
                            mask = 21;
                            break;
                    }
                    chars[m] = (char) (chars[m] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[index++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = ""
                                .length();
                        chunkLength = '\u000b';
                        position = -1;
                        break;
                }
                key = 43;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }
}
