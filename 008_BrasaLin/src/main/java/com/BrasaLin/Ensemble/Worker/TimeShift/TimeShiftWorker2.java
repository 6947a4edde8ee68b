package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.ParameterWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class TimeShiftWorker2
        extends EnsembleWorker_Base
        implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
    private static final String[] STRINGS;

    // Unpacks the string table: length-prefixed chunks, each XOR-decoded with a per-block seed.
    static {
        String[] strings = new String[21];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0002';
        int position = -1;
        int seed = 16;
        boolean lastBlock = false;
        while (true) {
            position++;
            strings[count++] = decode(packed.substring(position, position + chunkLength), seed);
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\b';
            position = -1;
            seed = 123;
            lastBlock = true;
        }
        STRINGS = strings;
    }

    private static String decode(String chunk, int seed)
    {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 89;
                    break;
                case 4:
                    key = 124;
                    break;
                case 5:
                    key = 66;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ key));
        }
        return new String(chars).intern();
    }

    protected JTabbedPane tabbedPane;
    protected ArrayList<ParameterWidget> parameterWidgets;
    protected ArrayList<JCheckBox> checkBoxes;
    protected ArrayList<JTextField> scaleFields;
    protected Ensemble outputEnsemble = null;
    protected ArrayList<String> tableKeys = new ArrayList<>();
    protected ArrayList<String> columnKeys = new ArrayList<>();
    protected ArrayList<String> scaleKeys = new ArrayList<>();
    protected ArrayList<String> boolKeys = new ArrayList<>();

    public TimeShiftWorker2() {
        boolean suppressed = TimeShiftSliderWorker.isSuppressed();
        try {
            title = STRINGS[8];
            category = STRINGS[20];
            launch = STRINGS[19];
            enabled = true;

            for (int i = 0; i < 4; ++i) {
                tableKeys.add(STRINGS[1] + Integer.toString(i));
                columnKeys.add(STRINGS[9] + Integer.toString(i));
                scaleKeys.add(STRINGS[5] + Integer.toString(i));
                boolKeys.add(STRINGS[15] + Integer.toString(i));
                if (suppressed) {
                    return;
                }
            }
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String uniqueID() {
        return STRINGS[2];
    }
    @Override
    public void handleMessenger(Messenger.Message message, Object propertyChangeEvent, Object o) {
        try
        {
            if (message != Messenger.Message.ColumnsModified
                    && message != Messenger.Message.ProjectVersionChanged) {
                return;
            }
            this.refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void handleGenericObjectListener(Object o, Object o1) {
        try {
            RefractionProject.markModified();
            this.broadcast(this, STRINGS[10]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        boolean active = TimeShiftSliderWorker.isActive();
        try {
            for (int i = 0; i < this.parameterWidgets.size(); ++i) {
                if (!active) return;
                if (actionEvent.getSource() == this.checkBoxes.get(i)) {
                    params.bool_put(this.boolKeys.get(i),
                            this.checkBoxes.get(i).isSelected());
                }
                if (actionEvent.getSource() == this.scaleFields.get(i)) {
                    params.double_put(this.scaleKeys.get(i),
                            Double.parseDouble(this.scaleFields.get(i).getText()));
                }
            }
            this.broadcast(this, STRINGS[13]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    @Override
    public void getParametersFromWidget() {
        boolean active = TimeShiftSliderWorker.isActive();
        try {
            if (this.tabbedPane == null) {
                return;
            }
            RefractionProject.markModified();
            int i = 0;
            while (i < this.parameterWidgets.size()) {
                params.bool_put(this.boolKeys.get(i), this.checkBoxes.get(i).isSelected());
                params.double_put(this.scaleKeys.get(i), Double.parseDouble(this.scaleFields.get(i).getText()));
                ++i;
                if (!active) {
                    return;
                }
            }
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
        boolean suppressed = TimeShiftSliderWorker.isSuppressed();
        try {
            if (this.tabbedPane == null) {
                this.tabbedPane = new JTabbedPane();
                this.checkBoxes = new ArrayList<>();
                this.scaleFields = new ArrayList<>();
                this.parameterWidgets = new ArrayList<>();
                build:
                {
                    for (int i = 0; i < this.tableKeys.size(); ++i) {
                        LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
                        this.tabbedPane.addTab(String.format(STRINGS[18], i + 1), panel);
                        ParameterWidget widget = new ParameterWidget(null, 0, params, this, this.tableKeys.get(i),
                                this.columnKeys.get(i), STRINGS[11], STRINGS[12]);
                        JCheckBox checkBox = new JCheckBox(STRINGS[0]);
                        checkBox.addActionListener(this);
                        this.checkBoxes.add(checkBox);
                        JTextField scaleField = new JTextField(STRINGS[4]);
                        scaleField.addActionListener(this);
                        this.scaleFields.add(scaleField);
                        this.parameterWidgets.add(widget);
                        widget.addSimple(2, new JLabel(STRINGS[14]), scaleField);
                        widget.addSimple(3, new JLabel(" "), checkBox);
                        panel.addComponent(widget, 0);
                        double scale = params.double_get(this.scaleKeys.get(i), 1.0);
                        scaleField.setText(Double.toString(scale));
                        boolean selected = params.bool_get(this.boolKeys.get(i), false);
                        checkBox.setSelected(selected);
                        panel.addStretch(10);
                        if (suppressed) {
                            break build;
                        }
                    }
                    this.refresh();
                    Tools_FontChanger.changeSizeOfFont(this.tabbedPane, -2, null, true);
                }
                Messenger.singleton().addListener(this);
            }
            return this.tabbedPane;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void refresh() {
    }

    public boolean requiresTraceTableColumns() {
        boolean active = TimeShiftSliderWorker.isActive();
        try {
            for (int i = 0; i < this.tableKeys.size(); ++i) {
                String table = params.string_get(this.tableKeys.get(i), STRINGS[3]);
                boolean selected = params.bool_get(this.boolKeys.get(i), false);
                if (!active) {
                    return selected;
                }
                if (selected && table.equalsIgnoreCase(STRINGS[17])) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected void work(Ensemble ensemble) throws Exception {
        boolean active = TimeShiftSliderWorker.isActive();
        try {
            this.outputEnsemble = ensemble;

            int n = 0;
            if (this.tabbedPane != null) {
                while (n < this.scaleKeys.size()) {
                    params.double_put(this.scaleKeys.get(n),
                            Double.parseDouble(this.scaleFields.get(n).getText()));
                    ++n;
                    if (!active) {
                        break;
                    }
                }
                if (active) {
                    n = 0;
                }
            }
            while (n < this.tableKeys.size()) {
                String table = params.string_get(this.tableKeys.get(n), STRINGS[6]);
                String column = params.string_get(this.columnKeys.get(n), STRINGS[6]);
                double scale = params.double_get(this.scaleKeys.get(n), 1.0);
                boolean value = params.bool_get(this.boolKeys.get(n), false);
                if (!active) {
                    break;
                }
                if (value && this.outputEnsemble.dictionary().containsEntry(table, column)) {
                    final int entryIndex = this.outputEnsemble.dictionary().getEntryIndex(table, column);
                    for (int m = 0; m < this.outputEnsemble.traceCount(); ++m) {
                        final EnsembleTrace trace = this.outputEnsemble.trace(m);
                        final double shift = scale *
                                trace.header().getDouble(entryIndex);
                        trace.data().addShiftToFirstSampleCoord((float) shift);
                    }
                }
                ++n;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
        if (RefractionProject.current() != null) return;
        TimeShiftSliderWorker.setSuppressed(!active);
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int n) throws Exception {
        return n == 0 && this.outputEnsemble != null;
    }

    public String outputName(int n) throws Exception {
        if (n == 0) {
            return STRINGS[16];
        }
        return STRINGS[7];
    }

    @Override
    public Ensemble output(final int n) throws Exception {
        return (n == 0) ? this.outputEnsemble : null;
    }

    public void reloadEditorWidgetFromParams() {
    }
}
