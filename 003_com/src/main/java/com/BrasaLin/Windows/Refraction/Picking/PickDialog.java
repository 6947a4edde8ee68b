package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.PickScanner;
import com.BrasaLin.Data.TraceTable.VelocityTraceScaler;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.UndoManager;
import com.BrasaLin.Windows.Shared.ParameterDialog;
import com.BrasaLin.Windows.Shared.ScanFilterPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 This dialog permits a user to add a new column
 to the trace table.
 */
public class PickDialog extends JDialog implements ActionListener
        , ITraceTableScannerMonitor {

    //--------------------
    // class variables
    //--------------------
    protected JButton _scanButton, _rangeButton, _pickButton, _closeButton;

    protected JRadioButton _unfilteredRadio, _filteredRadio;
    protected ButtonGroup _buttonGroup;
    protected JCheckBox _nonNegCheck;
    protected JCheckBox _epsCheck;
    protected ScanFilterPanel _filterPanel;

    protected JCheckBox _expandCheck;
    protected JTextField _thresholdField;

    protected JCheckBox _limitCheck;
    protected JComboBox<String> _limitCombo;
    protected ComboStringListWrapper _columnCombo, _modeCombo;

    protected JProgressBar _progressBar;

    public boolean finished;

    protected ArrayList<PickRow> rangeRows;

    //--------------------------------------------------------------------------
    // getInstance
    //--------------------------------------------------------------------------
    protected static PickDialog instance; // singleton instance

    /**
     Singleton pattern
     */
    public static PickDialog getInstance() {
        try {
            if (instance == null) {
                instance = new PickDialog();
            }

            return instance;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    //--------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------
    /**
     Constructs the dialog.
     */
    protected PickDialog() {
        String[] strings = STRINGS;
        //--------------------------------
        // init vars
        //--------------------------------
        _rangeButton = new JButton(strings[9]);
        _pickButton = new JButton(strings[10]);
        _closeButton = new JButton(strings[4]);

        _unfilteredRadio = new JRadioButton(strings[43]);
        _filteredRadio = new JRadioButton(strings[34]);
        _buttonGroup = new ButtonGroup();
        _nonNegCheck = new JCheckBox(strings[29]);
        _epsCheck = new JCheckBox(strings[14]);
        _filterPanel = new ScanFilterPanel();
        _expandCheck = new JCheckBox(strings[37]);
        _thresholdField = new JTextField("");

        _limitCheck = new JCheckBox(strings[5]);
        _limitCombo = new JComboBox<>();
        _columnCombo = new ComboStringListWrapper();
        _modeCombo = new ComboStringListWrapper();
        _progressBar = new JProgressBar();

        finished = false;

        rangeRows = new ArrayList<>();

        emptyValues = new ArrayList<>();

        picker = new PickColumnPicker();

        _updateOnClose = false;

        //--------------------------------
        // init UI
        //--------------------------------
        try {
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget verticalWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget layout = verticalWidget.createGridLayoutWidget(3, strings[1], 0);
            layout.addSimple(0, new JLabel(strings[2]), _columnCombo);
            layout.addSimple(1, new JLabel(strings[48]), _modeCombo);

            _columnCombo.setPreferredSelected(strings[23]);
            _modeCombo.setPreferredSelected(strings[35]);

            LinearLayoutWidget horizWidget = verticalWidget.createVertical(3, strings[40], 0);
            _buttonGroup.add(_filteredRadio);
            _buttonGroup.add(_unfilteredRadio);
            _filteredRadio.addActionListener(this);
            _unfilteredRadio.addActionListener(this);
            horizWidget.addComponent(_filteredRadio, 0);
            horizWidget.addComponent(_unfilteredRadio, 0);
            _filteredRadio.setSelected(true);

            horizWidget = verticalWidget.createVertical(3, strings[21], 0);
            horizWidget.addComponent(_expandCheck, 0);
            horizWidget.addHorzPair(new JLabel(strings[18]), 0, _thresholdField, 9);

            horizWidget = verticalWidget.createVertical(3, strings[24], 0);
            horizWidget.addComponent(_nonNegCheck, 0);
            _epsCheck.setSelected(true);
            horizWidget.addComponent(_epsCheck, 0);

            _limitCombo.addItem(strings[27]);
            for (int i = 1; i < 10; ++i) {
                _limitCombo.addItem(String.format(strings[49], i));
            }
            _limitCombo.setSelectedIndex(0);
            _limitCombo.setEnabled(_limitCheck.isSelected());
            horizWidget.addHorzPair(_limitCheck, 0, _limitCombo, 10);
            _limitCheck.addActionListener(this);

            //--------------------------------
            // rows panel
            //--------------------------------
            verticalWidget.addComponent(createRowsPanel(), 0);

            verticalWidget.addComponent(_filterPanel, 0);

            _progressBar.setMaximum(1000);
            verticalWidget.addComponent(_progressBar, 0);

            // finish the vertical widget
            verticalWidget.addStretch(10);

            // now the buttons in a row
            LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            layoutWidget.addComponent(_pickButton, 0);
            layoutWidget.addComponent(_closeButton, 0);
            _pickButton.addActionListener(this);
            _closeButton.addActionListener(this);

            layoutWidget.addStretch(10);

            layoutWidget.addComponent(_rangeButton, 0);
            _rangeButton.addActionListener(this);

            // put the 2 widgets in the dialog
            this.getContentPane().add(verticalWidget, strings[30]);
            this.getContentPane().add(layoutWidget, strings[12]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);
            pack();
            setSize((int) getSize().getWidth() + 100, (int) getSize().getHeight()
            );
            setTitle(strings[19]);
            this.setLocationRelativeTo(null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // constructor

    //--------------------------------------------------------------------------
    // source lists for the range rows
    //--------------------------------------------------------------------------
    protected ArrayList<String> lookupColumns;
    protected ArrayList<String> rawValueColumns;
    protected ArrayList<String> liveColumns;

    //-------------------
    // factory
    public JComponent createRowsPanel() {
        try {
            String[] strings = STRINGS;
            GridLayoutWidget grid = new GridLayoutWidget(0, strings[53]);

            grid.addSimple(0, new JLabel(strings[44]), new JLabel(strings[31]),
                    new JLabel(strings[56]), new JLabel(strings[17]));
            for (int i = 0; i < 4; ++i) {
                PickRow row = new PickRow();
                rangeRows.add(row);
                grid.addSimple(i + 1, row.sourceCombo, row.valueCombo, row.minField, row.maxField
                );
            }

            return grid;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    //--------------------------------------------------------------------------
    // ITraceTableScannerMonitor
    //--------------------------------------------------------------------------
    //----------------------------
    // setPercentDone
    //----------------------------
    @Override
    public void setPercentDone(double percentDone) {
        try {
            percentDone = Math.max(percentDone, 0);
            percentDone = Math.min(percentDone, 99.99);
            _progressBar.setValue((int) (10.0 * percentDone));
            _progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //--------------------
    // setMessage
    //--------------------
    public void setMessage(String message) {}

    //--------------------------------------------------------------------------
    // refreshColumns
    //--------------------------------------------------------------------------
    protected void refreshColumns() {
        try {
            ITraceTable tt = RefractionProject.getInstance().getDataModel().traceTable();
            ArrayList<String> columns = null;
            if (_filteredRadio.isSelected()) {
                columns = tt.columns(STRINGS[6]);
            } else {
                columns = tt.columns();
            }
            _columnCombo.setStringArray(columns);
            _modeCombo.setStringArray(columns);

            DatabaseConnection db = RefractionProject.getInstance().getDatabase();

            lookupColumns = db.getList(STRINGS[11]);
            rawValueColumns = RefractionProject.getInstance()
                    .getDatabase()
                    .getList(STRINGS[0]);

            liveColumns = tt.columns();
            liveColumns.add(0, STRINGS[7]);

            for (PickRow row : rangeRows) {
                row.updateSourceList();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // refreshColumns

    //--------------------
    // showDialog
    //--------------------
    protected boolean _updateOnClose;

    /**
     Displays the dialog.  This is used to pick a new column to add
     to the trace table.
     */
    public void showDialog(String preferredColumn) {
        try {
            _updateOnClose = false;
            finished = false;

            refreshColumns();
            try {
                if (preferredColumn != null && preferredColumn.length() >= 1) {
                    _columnCombo.setPreferredSelected(preferredColumn);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            _progressBar.setValue(0);
            _filterPanel.reset();
            setVisible(true);
            requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // showDialog

    //---------------------
    // runRangeScan
    //---------------------
    ParameterDialog rangeDialog;

    protected boolean isAccepting() {
        return true;
    }

    protected void runRangeScan() {
        try {
            String[] strings = STRINGS;
            int v = JOptionPane.showConfirmDialog(this, strings[33], strings[36], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);

            if (v != JOptionPane.OK_OPTION) return; // return unless confirmed

            //---------------------------------
            // create input dialog on demand
            //---------------------------------
            if (rangeDialog == null) {
                rangeDialog = new ParameterDialog(null, strings[13],
                        strings[15], strings[46], strings[25]);

            }
            rangeDialog.showDialog();
            if (!rangeDialog.accepted) return; // rejected the dialog

            //-----------------------------------------------
            // run the scan
            //-----------------------------------------------
            double minimum = rangeDialog.getValue(0, 3000
                    , 500, 10000);
            double radius = rangeDialog.getValue(1
                    , 500, 100, 2000);
            double maximum = rangeDialog.getValue(2
                    , minimum + 100, minimum + 50, 30000);

            double slope = (maximum - minimum) / radius;

            VelocityTraceScaler shader = new VelocityTraceScaler();
            shader.slope = slope;
            shader.minimum = minimum;
            ITraceTable table = RefractionProject.getInstance().getDataModel().traceTable();
            shader.scan(table, this);
            setCursor(Cursor.getDefaultCursor());
            _progressBar.setValue(0);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
       /*-----------------------------------------------------------------------
        actionPerformed
        -----------------------------------------------------------------------
       Processes UI events.<p>
      */

    @Override
    public void actionPerformed(ActionEvent evt) {
        try {
            RefractionProject mainData = RefractionProject.getInstance();

            if (evt.getSource() == _unfilteredRadio
                    || evt.getSource() == _filteredRadio) {

                refreshColumns();

            } else if (evt.getSource() == _scanButton) {

                runRangeScan();

            } else if (evt.getSource() == _rangeButton) {
                if (mainData.getDataModel().traceTable().needToExpandTableMemory(DataType.Float)) {
                    JOptionPane.showMessageDialog(null, STRINGS[32], STRINGS[52], javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }

                picker.showDialog();
                if (picker.accepted) {
                    refreshColumns();

                    Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
                }

            } else if (evt.getSource() == _limitCheck) {
                _limitCombo.setEnabled(_limitCheck.isSelected());

            } else if (evt.getSource() == _pickButton) {

                // the "new column"
                ITraceTable t = RefractionProject.getInstance().getDataModel().traceTable();

                String columnName = _columnCombo.getSelectedString();

                String opr = _modeCombo.getSelectedString();

                boolean invalid = false;

                // test for invalid modes
                if (opr.equalsIgnoreCase(STRINGS[51])
                        || opr.equalsIgnoreCase(STRINGS[45])
                        || opr.equalsIgnoreCase(STRINGS[54])
                        || opr.equalsIgnoreCase(STRINGS[3])
                        || opr.equalsIgnoreCase(STRINGS[26])
                        || opr.equalsIgnoreCase(STRINGS[20])
                ) {
                    invalid = true;
                }

                if (invalid) {
                    JOptionPane.showMessageDialog(null, STRINGS[28], STRINGS[50], javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }

                int v = JOptionPane.showConfirmDialog(this, STRINGS[55] + opr + "", STRINGS[41], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);

                if (v != JOptionPane.OK_OPTION) {
                    return;
                }

                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                int lod = _limitCombo.getSelectedIndex();

                float er = -1.0e30f;
                if (_nonNegCheck.isSelected()) {
                    er = 0;
                }

                // UI values are now set here in the PickScanner creator
                PickScanner scanner = new PickScanner(
                        // pass table, column,opr
                        t, columnName, opr
                        // limit info
                        , _limitCheck.isSelected(),
                        lod, _epsCheck.isSelected(),
                        -1, er);
                scanner.expand = _expandCheck.isSelected();

                double d = Tools_Widget.extractDouble(_thresholdField, 0, -20000, 20000);
                scanner.threshold = (float) d;

                scanner.sourceFilter = _filterPanel.getSourceFilter();

                scanner.receiverFilter = _filterPanel.getReceiverFilter();

                scanner.offsetFilter = _filterPanel.getOffsetFilter();

                // each row adds a range criterion for its selected source
                final double PickEpsilon = 1.0e-8;
                for (PickRow row : rangeRows) {
                    double minimumValue = Tools_Widget.extractDouble(row.minField, 0.0, -1.0e20, 1.0e20);
                    double maximumValue = Tools_Widget.extractDouble(row.maxField, 0.0, -1.0e20, 1.0e20);
                    try {
                        if (row.sourceCombo.getSelectedIndex() == 1) {
                            scanner.addRange(STRINGS[47],
                                    row.valueCombo.getSelectedString(),
                                    minimumValue - PickEpsilon, maximumValue + PickEpsilon);
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }

                    try {
                        if (row.sourceCombo.getSelectedIndex() == 2) {
                            scanner.addRange(STRINGS[39],
                                    row.valueCombo.getSelectedString(),
                                    minimumValue - PickEpsilon, maximumValue + PickEpsilon);
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                    try {
                        if (row.sourceCombo.getSelectedIndex() == 3) {
                            scanner.addRange(STRINGS[42],
                                    row.valueCombo.getSelectedString(),
                                    minimumValue - PickEpsilon, maximumValue + PickEpsilon);
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }

                } // for rangeRows

                long startTime = System.currentTimeMillis();

                scanner.scan(t, this);

                long duration = System.currentTimeMillis() - startTime;
                double d1 = duration * 0.001;
                double d2 = d1 / 60;
                double unit = t.rowCount();
                double denom = (2.0e-5 / 2.0) + d2;
                double rate = unit / denom;

                double test = rate * 1.0e-6;
                System.out.println(STRINGS[8] + Double.toString(test) + STRINGS[16]);
                _updateOnClose = opr.equalsIgnoreCase(STRINGS[35]);

                setCursor(Cursor.getDefaultCursor());
                _progressBar.setValue(0);

                JOptionPane.showMessageDialog(null, STRINGS[22] + columnName + STRINGS[57] + opr, STRINGS[38], javax.swing.JOptionPane.ERROR_MESSAGE);
                finished = true;

            } else if (evt.getSource() == _closeButton) {

                if (_updateOnClose) {

                    UndoManager.getInstance().update();
                }

                _updateOnClose = false;
                dispose();
                return;
            } // exit
        } catch (Exception ex) {
            setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(ex);
        }
    } //action Performed

    //--------------------------------------------------------------------------
    // PickRow - provides the panel for a single row.
    //--------------------------------------------------------------------------
    protected class PickRow implements ItemListener {

        public JComboBox<String> sourceCombo;
        public ComboStringListWrapper valueCombo;
        public JTextField minField, maxField;

        //---------------------------------------------
        // constructor
        //---------------------------------------------
        public PickRow() {
            String[] labels = LABELS;

            minField = new JTextField("");
            maxField = new JTextField("");
            sourceCombo = new JComboBox<>();
            valueCombo = new ComboStringListWrapper();

            try {
                // finish the combo
                sourceCombo.addItem(labels[3]);
                sourceCombo.addItem(labels[2]);
                sourceCombo.addItem(labels[1]);
                sourceCombo.addItem(labels[0]);
                sourceCombo.addItemListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void itemStateChanged(ItemEvent e) {

            try {
                updateSourceList();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        // the selected source decides which list the value combo offers
        public void updateSourceList() {
            try {
                if (sourceCombo.getSelectedIndex() == 0) {
                    valueCombo.setStringArray(emptyValues);
                }

                if (sourceCombo.getSelectedIndex() == 1) {
                    valueCombo.setStringArray(liveColumns);
                }

                if (sourceCombo.getSelectedIndex() == 2) {
                    valueCombo.setStringArray(lookupColumns);
                }

                if (sourceCombo.getSelectedIndex() == 3) {
                    valueCombo.setStringArray(rawValueColumns);
                }
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        private static final String[] LABELS;

        static {
            String[] table = new String[4];
            int index = 0;
            String data = "";
            int dataLength = data.length();
            char partLength = '\b';
            int position = -1;
            outer:
            while (true) {
                int key = 52;
                String part = data.substring(++position, position + partLength);
                int stage = -1;
                while (true) {
                    char[] chars = part.toCharArray();
                    for (int k = 0; k < chars.length; k++) {
                        int mask;
                        switch (k % 7) {
                            case 0:
                                mask = 14;
                                break;
                            case 1:
                                mask = 46;
                                break;
                            case 2:
                                mask = 4;
                                break;
                            case 3:
                                mask = 19;
                                break;
                            case 4:
                                mask = 72;
                                break;
                            case 5:
                                mask = 18;
                                break;
                            default:
                                mask = 100;
                                break;
                        }
                        chars[k] = (char) (chars[k] ^ (key ^ mask));
                    }
                    String decoded = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            table[index++] = decoded;
                            if ((position += partLength) < dataLength) {
                                partLength = data.charAt(position);
                                break;
                            }
                            LABELS = table;
                            break outer;
                        default:
                            table[index++] = decoded;
                            if ((position += partLength) < dataLength) {
                                partLength = data.charAt(position);
                                continue outer;
                            }
                            data = "";
                            dataLength = data.length();
                            partLength = '\u0005';
                            position = -1;
                            break;
                    }
                    key = 33;
                    part = data.substring(++position, position + partLength);
                    stage = 0;
                }
            }
        }

    } //class PickRow

    protected ArrayList<String> emptyValues;

    protected PickColumnPicker picker;

    private static final String[] STRINGS;

    static {
        String[] table = new String[58];
        int index = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '\b';
        int position = -1;
        outer:
        while (true) {
            int key = 46;
            String part = data.substring(++position, position + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 90;
                            break;
                        case 1:
                            mask = 84;
                            break;
                        case 2:
                            mask = 111;
                            break;
                        case 3:
                            mask = 63;
                            break;
                        case 4:
                            mask = 66;
                            break;
                        case 5:
                            mask = 124;
                            break;
                        default:
                            mask = 91;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        table[index++] = decoded;
                        if ((position += partLength) < dataLength) {
                            partLength = data.charAt(position);
                            break;
                        }
                        STRINGS = table;
                        instance = null;
                        break outer;
                    default:
                        table[index++] = decoded;
                        if ((position += partLength) < dataLength) {
                            partLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = data.length();
                        partLength = '\b';
                        position = -1;
                        break;
                }
                key = 125;
                part = data.substring(++position, position + partLength);
                stage = 0;
            }
        }
    }

}
