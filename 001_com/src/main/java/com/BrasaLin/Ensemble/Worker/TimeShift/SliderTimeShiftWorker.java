package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Ensemble.SequenceSettingsWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class SliderTimeShiftWorker
    extends
    EnsembleWorker_Base
    implements
    GenericObjectListener.Listener,
    ActionListener,
    Messenger.Listener,
    IParameterWidgetListener
{

    protected Ensemble currentEnsemble = null;

    protected LinearLayoutWidget editorPanel;
    protected SliderWidget shiftSlider;
    protected SequenceSettingsWidget flagPanelOne;
    protected SequenceSettingsWidget flagPanelTwo;
    protected SequenceSettingsWidget flagPanelThree;

    private static RefractionModel2[] savedRefractionArrays = new RefractionModel2[1];

    private static final String[] STRINGS;

    // Decodes the string table used by this worker.
    static {
        String[] decoded = new String[28];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                              .length();
        char chunkLength = '\u0007';
        int pos = -1;
        outer: while(true) {
            int key = 125;
            pos++;
            String chunk = encoded.substring(pos,
                                             pos + chunkLength);
            int pass = -1;
            while(true) {
                char[] chars = chunk.toCharArray();
                for(int j = 0; j < chars.length; j++) {
                    int mask;
                    switch(j % 7) {
                        case 0:
                            mask = 44;
                            break;
                        case 1:
                            mask = 67;
                            break;
                        case 2:
                            mask = 34;
                            break;
                        case 3:
                            mask = 33;
                            break;
                        case 4:
                            mask = 112;
                            break;
                        case 5:
                            mask = 15;
                            break;
                        default:
                            mask = 41;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch(pass) {
                    case 0:
                        decoded[count++] = value;
                        if((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\n';
                        pos = -1;
                        break;
                }
                key = 121;
                pos++;
                chunk = encoded.substring(pos,
                                          pos + chunkLength);
                pass = 0;
            }
        }
    }

    public SliderTimeShiftWorker() {
        try {
            workerName = STRINGS[26];
            workerGroup = STRINGS[19];
            workerDescription = STRINGS[25];
            workerEnabled = true;
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public String uniqueID() {
        return STRINGS[6];
    }

    @Override
    public void handleParameterWidgetChanged(Object sender) {
        try {
            getParametersFromWidget();
            broadcast(this,
                      STRINGS[20]);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleMessenger(Messenger.Message message,
                                Object source,
                                Object userData) {

    }

    @Override
    public void handleGenericObjectListener(Object sender,
                                            Object userData) {
        try {
            getParametersFromWidget();
            broadcast(this,
                      STRINGS[20]);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            broadcast(this,
                      STRINGS[7]);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if(editorPanel == null)
                return;

            parameters.double_put(STRINGS[14],
                                  shiftSlider.getDoubleValue());
            if(flagPanelOne != null)
                flagPanelOne.saveSettings();

            if(flagPanelTwo != null)
                flagPanelTwo.saveSettings();

            if(flagPanelThree != null)
                flagPanelThree.saveSettings();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if(editorPanel == null) {
                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                     0,
                                                     null);
                double prevShift = parameters
                                             .double_get(STRINGS[23],
                                                         0.0);
                shiftSlider = new SliderWidget(this,
                                               null,
                                               STRINGS[8],
                                               0,
                                               prevShift,
                                               -2000.0,
                                               2000.0);
                shiftSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(shiftSlider,
                                                   -1,
                                                   null,
                                                   true);

                editorPanel.addComponent(shiftSlider,
                                         0);
                if(flaggingEnabled) {
                    editorPanel.createGapLabel(20);
                    editorPanel.addComponent(new JLabel(STRINGS[15]),
                                             0);

                    JTabbedPane flagTabPane = new JTabbedPane();
                    flagPanelOne = new SequenceSettingsWidget(0,
                                                              null,
                                                              parameters.ParameterTree_get(STRINGS[13]));
                    flagTabPane.addTab(STRINGS[18],
                                       flagPanelOne);
                    flagPanelTwo = new SequenceSettingsWidget(0,
                                                              null,
                                                              parameters.ParameterTree_get(STRINGS[17]));
                    flagTabPane.addTab(STRINGS[16],
                                       flagPanelTwo);
                    flagPanelThree = new SequenceSettingsWidget(0,
                                                                null,
                                                                parameters.ParameterTree_get(STRINGS[2]));
                    flagTabPane.addTab(STRINGS[12],
                                       flagPanelThree);
                    editorPanel.addComponent(flagTabPane,
                                             0);
                }
                editorPanel.addStretch(10);

            }
            return editorPanel;
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public boolean requiresTraceTableColumns() {
        return false;
    }

    protected boolean flagTracesFrom(Ensemble ensemble,
                                     ParameterTree flagTree) {
        try {
            boolean activate = flagTree.bool_get(STRINGS[11],
                                                 false);
            if(!activate)
                return false;
            String headerName = flagTree
                                         .string_get(STRINGS[9],
                                                     STRINGS[10]);
            String operation = flagTree
                                       .string_get(STRINGS[3],
                                                   STRINGS[27]);
            double first = flagTree.double_get(STRINGS[22],
                                               -1E20);
            double second = flagTree
                                    .double_get(STRINGS[0],
                                                -1E20);
            Tools_Ensemble
                          .flagTracesForInputEnsemble(ensemble,
                                                      headerName,
                                                      operation,
                                                      first,
                                                      second);
            return true;
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    @Override
    protected void work(Ensemble ensemble) throws Exception {
        RefractionModel2[] arrays = getSavedRefractionArrays();
        try {
            this.currentEnsemble = ensemble;
            boolean flag = false;

            boolean flag_one = false;
            boolean flag_two = false;
            boolean flag_three = false;
            Tools_Ensemble
                          .clearFlagTracesForInputEnsemble(ensemble);
            if(flaggingEnabled) {
                ParameterTree flagTree = parameters
                                                   .ParameterTree_get(STRINGS[4]);
                flag_one = flagTracesFrom(ensemble,
                                          flagTree);
                flagTree = parameters.ParameterTree_get(STRINGS[24]);
                flag_two = flagTracesFrom(ensemble,
                                          flagTree);
                flagTree = parameters
                                     .ParameterTree_get(STRINGS[21]);
                flag_three = flagTracesFrom(ensemble,
                                            flagTree);

            }
            flag = (flag_one || flag_two || flag_three);

            double value = parameters
                                     .double_get(STRINGS[23],
                                                 0.0);
            for(int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace et = ensemble.trace(i);

                boolean x = true;
                if(arrays == null)
                    break;
                if(flag)
                    x = et.x;
                if(x && et.hasData()) {
                    FloatArrayWrapper data = et.data();
                    data.addShiftToFirstSampleCoord((float) value);
                }
                if(arrays == null)
                    break;
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            errorMessage = ex.getMessage();
        }
        if(RefractionModel2.current() != null) {
            setSavedRefractionArrays(new RefractionModel2[5]);
        }

    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int ic) throws Exception {
        if(ic != 0)
            return false;
        return (currentEnsemble != null);
    }

    @Override
    public String outputName(int ic) throws Exception {
        if(ic == 0)
            return STRINGS[1];
        return STRINGS[5];
    }

    @Override
    public Ensemble output(int ic) throws Exception {
        if(ic == 0)
            return currentEnsemble;
        return null;
    }

    @Override
    public void reloadEditorWidgetFromParams() {

    }

    public static void setSavedRefractionArrays(RefractionModel2[] arrays) {
        savedRefractionArrays = arrays;
    }

    public static RefractionModel2[] getSavedRefractionArrays() {
        return savedRefractionArrays;
    }
}
