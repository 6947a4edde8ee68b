package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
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
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

    protected Ensemble ensemble = null;
    protected float [] pickValues = null;

    protected LinearLayoutWidget
            layout;
    protected JComboBox columnCombo;
    protected ArrayList<String> columnNames;
    protected JTextField valueField;
    protected PickSelector pickWidget;
    protected JButton refreshButton;
    protected JCheckBox rangeCheck;
    protected JComboBox<String> filterCombo;
    protected JCheckBox limitCheck;
    protected JTextField limitField;
    protected JButton actionButton;
    protected JCheckBox enabledCheck, flagCheck;
    protected JTextField minField, maxField;

    protected boolean updating = false;
    protected String pickTypeName = strings[31];
    private static final String[] strings;

    // Decodes the encrypted string table used by this worker.
    static {
        String[] decoded = new String[55];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u000e';
        int pos = -1;
        outer: while (true) {
            int key = 12;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0005';
                                pos = -1;
                                break;
                        }
                        key = 75;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 60;
                            break;
                        case 1:
                            mask = 111;
                            break;
                        case 2:
                            mask = 87;
                            break;
                        case 3:
                            mask = 80;
                            break;
                        case 4:
                            mask = 53;
                            break;
                        case 5:
                            mask = 18;
                            break;
                        default:
                            mask = 21;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public PickWorker()
    {
        try {
            listed = true;
            displayName = (strings[24]);
            category = (strings[35]);
            description = (strings[37]);
            interactive = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public String uniqueID() {
        return strings[15];
    }

    public void handleParameterWidgetChanged(Object widget) {
        try {
            this.storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (this.layout == null) {
                return;
            }

            this.storeParameters(false);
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
        // Non-zero control state cuts the setup loops short.
        int controlState = ControlState.value();

        try {
            if (this.layout == null) {
                RefractionContext context = RefractionContext.instance();
                boolean alternateMode = context.isAlternateMode();
                this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                String titleText = strings[4];
                JLabel titleLabel = new JLabel(titleText);
                titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
                this.columnCombo = new JComboBox<>();
                this.columnCombo.addItemListener(this);
                double value = this.params.double_get(strings[44], 0.0);
                this.valueField = new JTextField(Double.toString(value));
                this.valueField.addActionListener(this);
                this.pickWidget = new PickSelector();
                this.pickWidget.listener().addListener(this);
                this.rangeCheck = new JCheckBox(strings[27]);
                this.rangeCheck.addActionListener(this);
                this.filterCombo = new JComboBox<>();
                this.filterCombo.addItem(strings[22]);
                int level = 1;

                while (true) {
                    if (level < 10) {
                        try {
                            this.filterCombo.addItem(String.format(strings[21], Integer.valueOf(level)));
                            ++level;
                            if (controlState != 0) {
                                break;
                            }
                            if (controlState == 0) {
                                continue;
                            }
                        } catch (Exception e) {
                            throw wrapException(e);
                        }
                    }

                    int selectedLevel = this.params.int_get(strings[11], 0);
                    selectedLevel = Math.max(selectedLevel, 0);
                    selectedLevel = Math.min(selectedLevel, 6);
                    this.filterCombo.setSelectedIndex(selectedLevel);
                    this.filterCombo.addItemListener(this);
                    break;
                }

                boolean selected = this.params.bool_get(strings[34], false);
                this.rangeCheck.setSelected(selected);
                this.limitCheck = new JCheckBox(strings[19]);
                this.limitCheck.addActionListener(this);
                selected = this.params.bool_get(strings[1], false);
                this.limitCheck.setSelected(selected);
                this.limitField = new JTextField();
                this.limitField.addActionListener(this);
                this.limitField.setText(strings[10]);
                if (this.params.double_exists(strings[51])) {
                    double limit = this.params.double_get(strings[51], 100.0);
                    this.limitField.setText(Double.toString(limit));
                }

                GridLayoutWidget grid = this.layout.createGridLayoutWidget(3, 0);
                int row = 0;
                grid.addSimple(row, new JLabel(strings[41]), this.columnCombo);
                this.refreshButton = grid.createButton(strings[8], this, row++, 2);
                grid.addSimple(row++, new JLabel(strings[48]), this.pickWidget);
                grid.addSimple(row++, new JLabel(strings[39]), this.valueField);
                selected = this.params.bool_get(strings[3], true);
                this.enabledCheck = new JCheckBox(strings[16]);
                this.layout.addComponent(this.enabledCheck, 0);
                this.enabledCheck.setSelected(selected);
                this.enabledCheck.addActionListener(this);
                this.layout.addHorzPair(this.rangeCheck, 0, this.filterCombo, 10);
                this.filterCombo.setEnabled(this.rangeCheck.isSelected());
                this.layout.addHorzPair(this.limitCheck, 0, this.limitField, 10);
                this.limitField.setEditable(this.limitCheck.isSelected());
                this.limitField.setEnabled(this.limitCheck.isSelected());
                this.layout.createGapLabel(20);
                GridLayoutWidget rangeGrid = this.layout.createGridLayoutWidget(0, strings[12], 0);
                row = 0;
                this.flagCheck = new JCheckBox(strings[9]);
                this.flagCheck.setSelected(this.params.bool_get(strings[5], false));
                rangeGrid.addComponent(this.flagCheck, row, 1, 1.0, 10.0);
                ++row;
                this.minField = new JTextField(this.params.string_get(strings[18], ""));
                this.maxField = new JTextField(this.params.string_get(strings[0], strings[28]));
                rangeGrid.addSimple(row++, new JLabel(strings[45]), this.minField);
                rangeGrid.addSimple(row++, new JLabel(strings[50]), this.maxField);
                String buttonText = "";
                if (alternateMode) {
                    buttonText = strings[43];
                    if (controlState != 0) {
                        buttonText = strings[29];
                    }
                } else {
                    buttonText = strings[29];
                }

                this.actionButton = this.layout.createButton(buttonText, this, 0);
                this.layout.addStretch(10);
                Tools_FontChanger.changeSizeOfFont(this.layout, -2, null, true);
                this.refreshColumns();
            }

            return this.layout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void refreshColumns() {
        int controlState = ControlState.value();

        try {
            this.updating = true;
            ParameterTree tree = this.params;
            String selectedName = tree.string_get(strings[49], strings[42]);
            RefractionContext context = RefractionContext.instance();
            this.columnNames = context.dataset().traceTable().columns(strings[52]);
            this.columnCombo.removeAllItems();
            int index = 0;
            int selectedIndex = 0;
            Iterator iterator = this.columnNames.iterator();

            while (true) {
                if (iterator.hasNext()) {
                    String name = (String) iterator.next();

                    try {
                        this.columnCombo.addItem(name);
                        if (controlState != 0) {
                            break;
                        }
                        if (name.equalsIgnoreCase(selectedName)) {
                            selectedIndex = index;
                        }
                    } catch (Exception e) {
                        throw wrapException(e);
                    }
                    index++;
                    if (controlState == 0) {
                        continue;
                    }
                }

                this.columnCombo.setSelectedIndex(selectedIndex);
                break;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        this.updating = false;
    }

    public void handleGenericObjectListener(Object source, Object value) {
        try {
            if (source != this.pickWidget) {
                return;
            }

            if (AppState.instance().autoApply) {
                this.broadcast(this, strings[20]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public void flagRebuild() {
        try {
            this.params.bool_put(strings[40], true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    protected void storeParameters(boolean notify) {
        try {
            if (this.layout == null) {
                return;
            }

            String column = this.columnCombo.getSelectedItem().toString();
            ParameterTree tree = this.params;
            tree.string_put(strings[49], column);
            double value = Tools_Widget.extractDouble(this.valueField, 0.0, -200000.0, 200000.0);
            this.params.double_put(strings[44], value);
            this.params.bool_put(strings[3], this.enabledCheck.isSelected());
            this.params.bool_put(strings[34], this.rangeCheck.isSelected());
            this.params.int_put(strings[11], this.filterCombo.getSelectedIndex());
            this.filterCombo.setEnabled(this.rangeCheck.isSelected());
            double limit = Tools_Widget.extractDouble(this.limitField, 100.0, 0.0, 200000.0);

            try {
                this.params.bool_put(strings[1], this.limitCheck.isSelected());
                this.params.double_put(strings[51], limit);
                this.limitField.setEditable(this.limitCheck.isSelected());
                this.limitField.setEnabled(this.limitCheck.isSelected());
                this.params.bool_put(strings[5], this.flagCheck.isSelected());
                this.params.double_put(strings[18], Tools_Widget.extractDouble(this.minField, 0.0, 0.0, 1000000.0));
                this.params.double_put(strings[0], Tools_Widget.extractDouble(this.maxField, 0.0, 0.0, 1000000.0));
                if (notify) {
                    this.broadcast(this, strings[30]);
                }

            } catch (Exception e) {
                throw wrapException(e);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public String getColumnName() {
        try {
            ParameterTree tree = this.params;
            return tree.string_get(strings[6], strings[47]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return "";
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            if (this.updating) {
                return;
            }

            this.storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (this.updating) {
                return;
            }
            if (event.getSource() == this.refreshButton) {
                this.refreshColumns();
            } else if (this.actionButton == event.getSource()) {
                this.broadcast(this, strings[23]);
            } else {
                this.storeParameters(true);
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    protected void work(Ensemble input) throws Exception {
        try {
            boolean filter = false;
            double lower = 0.0;
            double upper = 100000.0;
            if (this.runOptions.applyFilter) {
                ParameterTree tree = this.params;
                filter = tree.bool_get(strings[7], false);
                lower = this.params.double_get(strings[33], 0.0);
                upper = this.params.double_get(strings[36], 0.0);

                try {
                    if (filter) {
                        input.filter(strings[53], strings[2], lower, upper);
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }
            }

            RefractionContext context = RefractionContext.instance();
            boolean alternateMode = context.isAlternateMode();
            this.ensemble = input;
            ParameterTree tree = this.params;
            double threshold = tree.double_get(strings[13], 0.0);
            String pickName = this.params.string_get(strings[49], strings[42]);
            this.params.bool_get(strings[32], false);
            boolean useRange = this.params.bool_get(strings[14], false);
            int rangeLevel = this.params.int_get(strings[25], 0);
            boolean enabled = this.params.bool_get(strings[26], true);
            PickType pickType = AppState.instance().pickType();
            EnsemblePickOperations.computePicks(input, pickName, pickType, (float) threshold, useRange, rangeLevel, enabled);
            boolean useLimit = this.params.bool_get(strings[46], false);
            if (useLimit) {
                double limit = this.params.double_get(strings[38], 100.0);
                EnsemblePickOperations.applyLimit(input, pickName, (float) threshold, (float) limit);
            }

            try {
                input.pickPlotData().addRequiredPick(pickName);
                if (!alternateMode) {
                    input.pickPlotData().add(pickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            this.hasPickOutput = true;
            this.outputPickName = pickName;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.workSucceeded = false;
            this.workError = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0) {
                return false;
            }
            return this.ensemble != null;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    public String outputName(int index) throws Exception {
        try {
            if (index == 0) {
                return strings[54];
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return strings[17];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if (index == 0) {
                return this.ensemble;
            }

            return null;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static Exception wrapException(Exception e) {
        return e;
    }
}
