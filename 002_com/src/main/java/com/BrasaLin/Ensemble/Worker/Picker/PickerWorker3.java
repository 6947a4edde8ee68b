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
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Refraction.AppContext;
import com.BrasaLin.Refraction.PickType;
import com.BrasaLin.Refraction.RefractionSession;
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

public class PickerWorker3 extends EnsembleWorker_Base
        implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

    protected Ensemble resultEnsemble = null;
    protected float[] samples = null;

    protected JTabbedPane tabPane;
    protected SliderWidget thresholdSlider;
    protected JTextField pickNameField;
    protected PickSelector pickSelector;

    protected JButton actionButton;
    protected JCheckBox exportCheckBox;
    protected JCheckBox smoothCheckBox;
    protected JTextField smoothWidthField;

    protected JCheckBox baselineCheckBox;
    protected JTextField baselineField;

    protected JCheckBox filterCheckBox;
    protected JTextField filterMinField;
    protected JTextField filterMaxField;

    public boolean pendingBroadcast = false;

    protected String workerName = strings[26];
    private static String editorKey;

    public PickerWorker3() {
        try {
            usesEditor = true;
            savesParameters = true;
            workerGroup = strings[33];
            workerTitle = strings[28];
            workerHelp = strings[3];
            providesOutput = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[12];
    }

    @Override
    public void handleParameterWidgetChanged(Object owner) {
        try {
            storeParams(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (tabPane == null)
                return; // editor widget not built yet
            storeParams(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        String editorKey = getEditorKey();
        try {
            if (tabPane == null) {
                LinearLayoutWidget v;
                RefractionSession session = RefractionSession.getInstance();
                boolean runningInRefraction = session.isActive();

                tabPane = new JTabbedPane();

                v = LinearLayoutWidget.vert(3, null);
                tabPane.addTab(strings[40], v);

                {
                    double thresholdDefault = params.double_get(strings[2], 0.8);
                    thresholdSlider = new SliderWidget(this, null, strings[32], 0, thresholdDefault, 0.01, 1.0);
                    thresholdSlider.setRangeLocked(false);
                    Tools_FontChanger.changeSizeOfFont(thresholdSlider, -1, null, true);
                    v.addComponent(thresholdSlider, 0);

                    pickNameField = new JTextField(strings[9]);
                    pickNameField.addActionListener(this);
                    pickNameField.setEnabled(false);

                    pickSelector = new PickSelector();
                    pickSelector.listeners().addListener(this);

                    LinearLayoutWidget row, col = v.createLinearLayoutWidget(Direction.Vertical, 0, strings[22], 0);

                    row = col.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
                    row.addComponent(new JLabel(strings[13]), 0);
                    row.addComponent(pickNameField, 10);
                    row.addComponent(new JLabel(strings[56]), 0);
                    row.addComponent(pickSelector, 0);

                    String buttonLabel = "";
                    if (runningInRefraction) {
                        buttonLabel = strings[5];
                        if (editorKey != null) {
                            buttonLabel = strings[29];
                        }
                    } else {
                        buttonLabel = strings[29];
                    }
                    actionButton = v.createButton(buttonLabel, this, 0);
                }
                v.addStretch(10);

                if (runningInRefraction) {
                    v = LinearLayoutWidget.vert(3, null);
                    tabPane.addTab(strings[30], v);

                    smoothCheckBox = new JCheckBox(strings[41]);
                    boolean defaultValue_moothEnabled_boolean = params.bool_get(strings[18], false);
                    smoothCheckBox.setSelected(defaultValue_moothEnabled_boolean);
                    smoothCheckBox.addActionListener(this);

                    double smoothWidthDefault = params.double_get(strings[7], 200);
                    smoothWidthField = new JTextField(Double.toString(smoothWidthDefault));
                    smoothWidthField.addActionListener(this);
                    LinearLayoutWidget col2 = v.createLinearLayoutWidget(Direction.Horizontal, 0, strings[14], 0);

                    col2.addComponent(new JLabel(strings[36]), 0);
                    col2.addComponent(smoothWidthField, 10);
                    col2.addComponent(smoothCheckBox, 0);

                    baselineCheckBox = new JCheckBox(strings[19]);
                    baselineCheckBox.addActionListener(this);
                    boolean baselineEnabledDefault = params.bool_get(strings[0], false);
                    baselineCheckBox.setSelected(baselineEnabledDefault);
                    baselineField = new JTextField();
                    baselineField.addActionListener(this);
                    baselineField.setText(strings[48]);
                    if (params.double_exists(strings[54])) {
                        double baselineLevelDefault = params.double_get(strings[42], 100.0);
                        baselineField.setText(Double.toString(baselineLevelDefault));
                    }

                    col2 = v.createLinearLayoutWidget(Direction.Horizontal, 0, strings[8], 0);
                    col2.addComponent(baselineCheckBox, 0);
                    col2.addComponent(baselineField, 10);
                    baselineField.setEditable(baselineCheckBox.isSelected());
                    baselineField.setEnabled(baselineCheckBox.isSelected());

                    col2 = v.createLinearLayoutWidget(Direction.Vertical, 0, strings[52], 0);
                    exportCheckBox = new JCheckBox(strings[16]);

                    boolean exportEnabled = params.bool_get(strings[51], false);
                    exportCheckBox.setSelected(exportEnabled);
                    exportCheckBox.addActionListener(this);
                    col2.addComponent(exportCheckBox, 0);
                    col2.addComponent(new JLabel(strings[11]), 0);

                    v.addStretch(10);
                }

                v = LinearLayoutWidget.vert(3, null);
                tabPane.addTab(strings[39], v);
                {
                    GridLayoutWidget g = v.createGridLayoutWidget(0, strings[37], 0);
                    int gridi = 0;

                    filterCheckBox = new JCheckBox(strings[49]);
                    boolean defaultValue_filterEnabled_boolean = params.bool_get(strings[24], false);
                    filterCheckBox.setSelected(defaultValue_filterEnabled_boolean);
                    g.addComponent(filterCheckBox, gridi, 1, 1d, 10);
                    gridi++;

                    filterMinField = new JTextField(params.string_get(strings[34], ""));
                    filterMaxField = new JTextField(params.string_get(strings[50], strings[57]));

                    g.addSimple(gridi++, new JLabel(strings[23]), filterMinField);
                    g.addSimple(gridi++, new JLabel(strings[45]), filterMaxField);
                }
                v.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(tabPane, -2, null, true);
            }

            return tabPane;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void markDirty() {
        try {
            params.bool_put(strings[1], true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object tag, Object parameterSpecId) {
        try {
            if (tag != pickSelector)
                return;
            AppContext appContext = AppContext.getInstance();
            if (appContext.autoRepick)
                broadcast(this, strings[44]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void storeParams(boolean broadcast) {
        try {
            try {
                params.double_put(strings[32], thresholdSlider.getDoubleValue());

                params.string_put(strings[20], pickNameField.getText());

                params.bool_put(strings[47], filterCheckBox.isSelected());
                params.double_put(strings[21], Tools_Widget.extractDouble(filterMinField, 0, 0, 1e6d));
                params.double_put(strings[31], Tools_Widget.extractDouble(filterMaxField, 0, 0, 1e6d));

                if (exportCheckBox != null) {
                    params.bool_put(strings[38], exportCheckBox.isSelected());
                }

            } catch (Exception e) {
                throw e;
            }

            try {

                if (smoothCheckBox != null) {
                    params.bool_put(strings[25], smoothCheckBox.isSelected());
                }
            } catch (Exception e) {
                throw e;
            }

            try {

                if (smoothWidthField != null)
                    params.double_put(strings[17], Tools_Widget.extractDouble(smoothWidthField, 200, 1, 1000));
            } catch (Exception e) {
                throw e;
            }

            try {

                if (baselineCheckBox != null) {
                    params.bool_put(strings[6], baselineCheckBox.isSelected());
                    params.double_put(strings[42], Tools_Widget.extractDouble(baselineField, 100, 0, 200000));
                    baselineField.setEditable(baselineCheckBox.isSelected());
                    baselineField.setEnabled(baselineCheckBox.isSelected());
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                if (broadcast)
                    broadcast(this, strings[43]);
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getColumnName() {
        try {
            return strings[27];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return "";
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            storeParams(true);
        } catch (Exception ee) {
            ExceptionMonitor.add(ee);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (actionButton == e.getSource()) {
                pendingBroadcast = false;
                storeParams(false);
                broadcast(this, strings[53]);
            } else {
                storeParams(true);
            }
        } catch (Exception ee) {
            ExceptionMonitor.add(ee);
        }
    }

    protected void work(Ensemble inputEnsemble) throws Exception {
        try {
            boolean filterEnabled = false;
            double filterMin = 0.0;

            double filterMax = 100000.0;

            boolean isGeospark = getIsRunningInGeoSpark();
            if (runContext != null && runContext.enabled) {
                filterEnabled = params.bool_get(strings[47], false);
                filterMin = params.double_get(strings[21], 0);
                filterMax = params.double_get(strings[31], 0);
                if (filterEnabled)
                    inputEnsemble.filter(strings[4], strings[46], filterMin, filterMax);
            }

            boolean runningInRefraction = false;
            if (!isGeospark) {
                RefractionSession session = RefractionSession.getInstance();
                runningInRefraction = session.isActive();
            }

            resultEnsemble = inputEnsemble;

            boolean exportEnabled = params.bool_get(strings[38], false);
            double thresholdDefault = params.double_get(strings[32], 0.8);

            thresholdDefault = Math.max(thresholdDefault, 0.01);
            thresholdDefault = Math.min(thresholdDefault, 0.99);

            String pick0 = strings[27];
            String pickName = pick0;

            params.string_get(strings[10], PickType.Peak.name());
            params.bool_get(strings[15], false);
            boolean smoothEnabled = params.bool_get(strings[25], false);
            double moothRadius = params.double_get(strings[17], 200);

            PickType thePick = AppContext.getInstance().currentPickType();

            try {
                EnsemblePicks.applyPicks(inputEnsemble, pickName, thePick, (float) thresholdDefault, smoothEnabled, 0f, (float) moothRadius, filterEnabled, filterMin, filterMax);
                if (exportEnabled)
                    EnsemblePicks.exportPicks(inputEnsemble, pickName, thePick);

            } catch (Exception e) {
                throw e;
            }

            boolean baselineEnabled = params.bool_get(strings[6], false);
            if (baselineEnabled) {
                double baselineLevel = params.double_get(strings[42], 100);
                EnsemblePicks.applyBaseline(inputEnsemble, pickName, 0f, (float) baselineLevel);
            }

            try {
                inputEnsemble.pickPlotData().addRequiredPick(pickName);

                if (!runningInRefraction)
                    inputEnsemble.pickPlotData().add(pickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
            } catch (Exception e) {
                throw e;
            }

            producesPick = true;
            producedPickName = pickName;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            workSucceeded = false;
            workErrorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception {
        try {
            if (i != 0)
                return false;
            return (resultEnsemble != null);
        } catch (Exception e) {throw e;}
    }

    public String outputName(int i) throws Exception {
        try {
            if (i == 0)
                return strings[55];
            return strings[58];
        } catch (Exception e) {throw e;}
    }

    @Override
    public Ensemble output(int i) throws Exception {
        try {
            if (i == 0)
                return resultEnsemble;
            return null;
        } catch (Exception e) {throw e;}
    }

    @Override
    public void reloadEditorWidgetFromParams() {

    }

    public static void setEditorKey(String _key) {
        editorKey = _key;
    }

    public static String getEditorKey() {
        return editorKey;
    }
    private static final String[] strings;
    static {
        String[] decoded = new String[59];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000b';
        int position = -1;
        PickerWorker3.setEditorKey(null);
        int xorKey = 75;
        boolean lastBlock = false;
        // each chunk is prefixed by its length; two blocks decoded with different keys
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 88;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 111;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0006';
            position = -1;
            xorKey = 73;
            lastBlock = true;
        }
        strings = decoded;
    }
}
