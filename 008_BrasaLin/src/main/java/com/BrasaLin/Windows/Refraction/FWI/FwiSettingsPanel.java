package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.SurfaceGrid;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.TomographyData;
import com.BrasaLin.Refraction.Tomography.TomographySection;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.MultiPlotPanel;
import com.BrasaLin.Windows.Java2D.PaintCanvas;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ListenerHub;
import com.BrasaLin.Windows.Refraction.Tomography.EikonalSolver;
import com.BrasaLin.Windows.Shared.OptionField;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class FwiSettingsPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener,
        ItemListener, Messenger.Listener, OptionField.OptionListener, ApplicationFrame {

    protected class ModelOptionsPanel extends LinearLayoutWidget implements ActionListener, ItemListener {

        /*
        *   Displays the selected model grid as a 2D plot
        *   together with its display options.
        *
        * */

        public CanvasPanel plotView;
        public JComboBox<String> sourceCombo = new JComboBox<>();
        public JComboBox<String> valueCombo = new JComboBox<>();
        public JTextField valueField = new JTextField("");
        public JCheckBox overlayBox, gridBox;
        public JButton applyButton;
        public boolean ignoreEvents = false;

        private static final String[] labels;
        static {
            // decodes the string table
            String[] theText = new String[11];
            int count = 0;

            String data = "";
            int chunk = '\u000e';
            int key = 103;
            int pos = 0;
            boolean secondBlock = false;

            while (true) {
                char[] chars = data.substring(pos, pos + chunk).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    chars[k] = (char) (chars[k] ^ key ^ (k % 7 == 0 ? 114 :
                                                        k % 7 == 1 ? 92 :
                                                        k % 7 == 2 ? 60 :
                                                        k % 7 == 3 ? 23 :
                                                        k % 7 == 4 ? 94 :
                                                        k % 7 == 5 ? 114 :
                                                        7));
                }
                theText[count++] = new String(chars).intern();
                pos += chunk;
                if (pos < data.length()) {
                    chunk = data.charAt(pos);
                    pos++;
                    continue;
                }
                if (secondBlock) break;
                secondBlock = true;
                data = "";
                chunk = '\u0011';
                key = 122;
                pos = 0;
            }

            labels = theText;
        } //static

        public ModelOptionsPanel(boolean enabled) {
            super(Direction.Vertical, 0, null);
            overlayBox = new JCheckBox(labels[5]);
            gridBox = new JCheckBox(labels[0]);
            try {
                LinearLayoutWidget part = createHorizontal(0, null, 0);
                part.addComponent(sourceCombo, 0);
                part.addComponent(new JLabel(labels[3]), 0);
                part.addComponent(valueCombo, 2);
                part.addComponent(new JLabel(labels[7]), 0);
                part.addComponent(valueField, 2);
                sourceCombo.addItem(labels[9]);
                sourceCombo.addItem(labels[6]);
                sourceCombo.addItem(labels[8]);
                sourceCombo.addItem(labels[4]);
                sourceCombo.setSelectedIndex(0);
                sourceCombo.addItemListener(this);
                valueCombo.addItemListener(this);
                valueField.addActionListener(this);
                valueField.setEnabled(sourceCombo.getSelectedIndex() == 3);
                valueCombo.setEnabled(sourceCombo.getSelectedIndex() == 1 || sourceCombo.getSelectedIndex() == 2);

                LinearLayoutWidget optionsPart = createHorizontal(0, null, 0);
                optionsPart.addComponent(gridBox, 0);
                gridBox.addActionListener(this);
                optionsPart.addComponent(overlayBox, 0);
                overlayBox.addActionListener(this);
                applyButton = optionsPart.createButton(labels[2], this, 0);
                optionsPart.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(part, -2, null, true);
                Tools_FontChanger.changeSizeOfFont(optionsPart, -2, null, true);
                plotView = new CanvasPanel(true);
                plotView.enableZoom(true, true);
                plotView.enablePan(true, true);
                addComponent(plotView, 10);
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        public void refreshValues() {
            boolean notDebug = FwiSettingsPanel.isNotDebug();
            try {
                FwiModel model = RefractionProject.singleton().fwiModel();
                valueCombo.removeAllItems();

                if (model == null) return;
                for (int k=0; k<model.countZ(); k++) {
                    double value = model.verticalOrigin() + k * model.verticalSpacing();
                    valueCombo.addItem(Double.toString(value));
                    if (notDebug) return;
                } //k
                valueCombo.setSelectedIndex(0);
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        public void redrawPlot() {
            try {
                FwiModel model = RefractionProject.singleton().fwiModel();
                PaintCanvas canvas = plotView.canvas();
                canvas.clear();
                if (model == null) {
                    canvas.refresh();
                    return;
                }

                SurfaceGrid grid = null;
                if (sourceCombo.getSelectedIndex() == 0) grid = model.baseGrid();
                if (sourceCombo.getSelectedIndex() == 1) {
                    int index = valueCombo.getSelectedIndex();
                    grid = model.layerGrid(index);
                }
                if (sourceCombo.getSelectedIndex() == 2) {
                    int index = valueCombo.getSelectedIndex();
                    grid = model.secondaryLayerGrid(index);
                }
                if (sourceCombo.getSelectedIndex() == 3) {
                    float value = (float) Tools_Widget.extractDouble(valueField, 0, 0, 100000);
                    grid = model.gridAt(value);
                }
                if (grid != null) {
                    grid.autoRange = true;
                    canvas.addLayer( grid , 0);
                }

                if (overlayBox.isSelected()) {
                    try {
                        canvas.addOverlay(MarkerFactory.loadOverlay(labels[1]), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (gridBox.isSelected()) {
                    try {
                        canvas.addOverlay(MarkerFactory.loadOverlay(labels[10]), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                canvas.layerManager().setLayerType(RenderMode.LayerType.Basemap);
                canvas.refresh();
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public void itemStateChanged(ItemEvent event) {
            try {
                if (ignoreEvents) return;
                valueField.setEnabled(sourceCombo.getSelectedIndex() == 3);
                valueCombo.setEnabled(sourceCombo.getSelectedIndex() == 1 || sourceCombo.getSelectedIndex() == 2);
                if (event.getSource() == sourceCombo) redrawPlot();
                if (event.getSource() == valueCombo) redrawPlot();
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                redrawPlot();
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

    }

    protected ModelOptionsPanel shotPanel = new ModelOptionsPanel(true);
    protected ModelOptionsPanel receiverPanel = new ModelOptionsPanel(false);
    protected MultiPlotPanel plotPanel;
    protected ListenerHub boundsListener = new ListenerHub();

    protected JButton runButton;

    protected ComboStringListWrapper directoryCombo = new ComboStringListWrapper();

    protected boolean suppressEvents = true;
    protected JLabel spacingXLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel spacingYLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel countXLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel countYLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel countZLabel = new JLabel("", SwingConstants.RIGHT);
    protected JLabel sampleCountLabel = new JLabel("", SwingConstants.RIGHT);

    protected JTextField fileNameField = new JTextField(messages[10]);
    protected JTextField pathField = new JTextField(messages[43]);
    protected JTextField nameField = new JTextField(messages[35]);
    protected JTextField sizeField = new JTextField(messages[90]);

    protected JButton selectButton;
    protected JTextField outputField = new JTextField("");
    protected JButton remoteButton;

    protected ComboStringListWrapper columnCombo;
    protected JTextField offsetField = new JTextField(messages[42]);
    protected JTextField startField = new JTextField(messages[0]);
    protected JCheckBox enableBox = new JCheckBox(messages[72]);

    protected DefaultListModel<String> logModel = new DefaultListModel<>();
    protected JList<String> logList = new JList<>();
    protected JButton clearButton;

    protected JTextField dampingField = new JTextField(messages[95]);
    protected JButton applyButton;

    protected JCheckBox useDampingBox = new JCheckBox(messages[19]);
    protected JButton exportButton;
    protected ButtonGroup modeGroup = new ButtonGroup();
    protected JRadioButton absoluteRadio = new JRadioButton(messages[3]);
    protected JRadioButton relativeRadio = new JRadioButton(messages[22]);
    protected JLabel statusLabel = new JLabel(" ");
    protected JTextField outputNameField = new JTextField(messages[17]);
    protected JTextField relativeField = new JTextField(messages[25]);
    protected JTextField absoluteField = new JTextField(messages[26]);
    protected JTextField minField = new JTextField(messages[13]);
    protected JTextField maxField = new JTextField(messages[48]);
    protected JCheckBox exportFilesBox = new JCheckBox(messages[79]);

    protected JCheckBox timeStampBox = new JCheckBox(messages[88]);
    protected JTextField timeField = new JTextField("");
    protected JCheckBox useWeightBox = new JCheckBox(messages[69]);
    protected JTextField weightField = new JTextField(messages[65]);

    protected EikonalSolver tomography;
    protected String outputPrefix;

    public FwiSettingsPanel() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            setLeftComponent(createLeftPanel());
            setRightComponent(createPlotArea());
            Messenger.singleton().addListener(this);
            loadDirectories();
            loadSelectedModel();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected ComboStringListWrapper createColumnCombo() {
        try {
            ComboStringListWrapper c = new ComboStringListWrapper( messages[36] );
            ITraceTable traces = RefractionProject.singleton().traceSource().traceTable();
            ArrayList<String> list = traces.columns( messages[30] );
            c.setStringArray(list);
            c.listener().addListener(this);
            return c;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createPlotArea() {
        try {
            JTabbedPane tabs = new JTabbedPane();

            tabs.addTab(messages[83], receiverPanel);

            plotPanel = new MultiPlotPanel(2);
            tabs.addTab(messages[32], plotPanel);

            return tabs;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createLeftPanel() {
        try {
            JTabbedPane tabs = new JTabbedPane();

            tabs.addTab( messages[18] , createDirectoryTab());
            tabs.addTab( messages[46] , createInputTab() );
            tabs.addTab( messages[6] , createParametersTab() );
            tabs.addTab( messages[86], createFilterTab() );
            tabs.addTab( messages[87], createLogTab() );
            return tabs;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createLogTab() {
        try {
            LinearLayoutWidget part = LinearLayoutWidget.vert(0, null);

            clearButton = part.createButton(messages[47], this, 0);

            part.addComponent( new JScrollPane(logList), 10);

            return part;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected void clearLog() {
        try {
            logModel.clear();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent createParametersTab() {
        try {
            LinearLayoutWidget part = LinearLayoutWidget.vert(0, null);
            GridLayoutWidget grid;

            modeGroup.add(absoluteRadio);
            modeGroup.add(relativeRadio);
            absoluteRadio.setSelected(true);
            absoluteRadio.addActionListener(this);
            relativeRadio.addActionListener(this);
            grid = part.createGridLayoutWidget(3, messages[49], 0);

            int k = 0;
            grid.addSimple(k++, absoluteRadio, absoluteField);
            grid.addSimple(k++, relativeRadio, relativeField);
            absoluteField.setEnabled( absoluteRadio.isSelected());
            relativeField.setEnabled( relativeRadio.isSelected());

            grid = part.createGridLayoutWidget(0, messages[50], 0);
            k = 0;

            grid.addSimple(k++, new JLabel( messages[64] ), minField);
            grid.addSimple(k++, new JLabel( messages[89] ), maxField);

            LinearLayoutWidget timeBox = part.createVertical(0,
                    messages[73],
                    0);
            timeBox.addComponent( new JLabel( messages[76], SwingConstants.CENTER),0);

            timeBox.addComponent(timeStampBox, 0);
            timeStampBox.setSelected(true);
            timeBox.addHorzPair( new JLabel( messages[71] ), 0, timeField,10);

            LinearLayoutWidget weightBox = part.createVertical(0,
                    messages[11],
                    0);
            weightBox.addComponent( new JLabel( messages[62], SwingConstants.CENTER),0);

            weightBox.addComponent(useWeightBox, 0);
            useWeightBox.setSelected(false);
            weightBox.addHorzPair( new JLabel( messages[53] ), 0, weightField, 10);

            part.addHorzPair( new JLabel( messages[41]), 0, outputNameField, 10);
            part.addComponent(exportFilesBox, 0);

            exportButton = part.createButton( messages[33], this, 0);
            part.addComponent(statusLabel, 0);

            part.addStretch(10);
            return part;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createInputTab() {
        try {
            LinearLayoutWidget part = LinearLayoutWidget.vert(0, null);
            GridLayoutWidget grid;

            selectButton = new JButton( messages[58]);
            selectButton.addActionListener(this);

            remoteButton = new JButton( messages[1]);
            remoteButton.addActionListener(this);

            columnCombo = createColumnCombo();

            grid = part.createGridLayoutWidget(3,  messages[81], 0);

            int k = 0;
            grid.addSimple(k++, new JLabel(" "), enableBox);
            grid.addSimple(k++, new JLabel( messages[93] ), offsetField);
            grid.addSimple(k++, new JLabel( messages[82] ), startField);

            grid = part.createGridLayoutWidget(3,  messages[7], 0);
            k = 0;
            grid.addSimple(k++, new JLabel( messages[16] ), fileNameField);
            grid.addSimple(k++, new JLabel( messages[12] ), pathField);
            grid.addSimple(k++, new JLabel( messages[23] ), nameField);
            grid.addSimple(k++, new JLabel( messages[44] ), sizeField);
            grid.addSimple(k++, new JLabel( messages[2] ), columnCombo);
            grid.addSimple(k++, new JLabel(" "), selectButton);
            grid.addSimple(k++, new JLabel( messages[52] ), outputField);
            grid.addSimple(k++, new JLabel(" "), remoteButton);

            int procCount = Runtime.getRuntime().availableProcessors();
            if (procCount <= 2) {
                remoteButton.setEnabled(false);
                outputField.setEnabled(false);
                JLabel noteLabel = new JLabel( messages[74] );
                noteLabel.setForeground(Color.red);
                grid.addComponent(noteLabel, k++, 0, 1, 1, 1, 2);
            }

            part.addStretch(10);
            return part;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createFilterTab() {
        try {
            LinearLayoutWidget part = LinearLayoutWidget.vert(3, null);

            LinearLayoutWidget filterPart = part.createVertical(0, messages[27], 0);

            JLabel noteLabel = new JLabel( messages[54], SwingConstants.CENTER);
            noteLabel.setForeground(Color.red);
            filterPart.addComponent(noteLabel, 0);

            filterPart.addHorzPair( new JLabel( messages[59] ), 0, dampingField, 10);
            filterPart.addComponent(useDampingBox, 0);
            useDampingBox.setSelected(true);

            applyButton = filterPart.createButton( messages[56], this, 0);

            Tools_FontChanger.changeSizeOfFont(part, -2, null, true);
            part.addStretch(10);
            return part;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createDirectoryTab() {
        try {
            LinearLayoutWidget part = LinearLayoutWidget.vert(0, null);
            GridLayoutWidget grid;

            LinearLayoutWidget handle = part.createHorizontal(0,  messages[63], 0);
            handle.addComponent(directoryCombo, 10);
            directoryCombo.listener().addListener(this);
            runButton = handle.createButton( messages[37], this, 0);

            grid = part.createGridLayoutWidget(0,  messages[70], 0);

            int k = 0;
            grid.addSimple(k++, new JLabel( messages[28] ), spacingXLabel);
            grid.addSimple(k++, new JLabel( messages[77] ), spacingYLabel);
            grid.addSimple(k++, new JLabel( messages[67] ), countXLabel);
            grid.addSimple(k++, new JLabel( messages[20] ), countYLabel);
            grid.addSimple(k++, new JLabel( messages[38] ), countZLabel);
            grid.addSimple(k++, new JLabel( messages[21] ), sampleCountLabel);

            JLabel reportLabel = new JLabel( messages[8] , SwingConstants.CENTER);
            reportLabel.setForeground(Color.blue);
            reportLabel.setBorder( BorderFactory.createRaisedBevelBorder());
            part.addComponent(reportLabel, 0);

            part.addComponent( shotPanel, 11);
            shotPanel.plotView.canvas().enableRegionSelection();
            shotPanel.plotView.canvas().setEventHandler(boundsListener);
            boundsListener.addListener(this);

            return part;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected void loadDirectories() {
        boolean debug = isDebug();
        try {
            suppressEvents = true;
            String path = RefractionProject.singleton().fwiDirectory();
            ArrayList<String> subdirs = Tools_FileSystem.subdirectories(path,false);

            ArrayList<String> finalList = new ArrayList<>();
            for (String s : subdirs) {
                if (!debug) return;
                if (!s.equalsIgnoreCase( messages[80])) {
                    finalList.add(s);
                }
            } //s
            directoryCombo.setStringArray(finalList);
            suppressEvents = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void refreshSummary() {
        try {
            FwiModel model = RefractionProject.singleton().fwiModel();
            shotPanel.refreshValues();
            receiverPanel.refreshValues();
            clearLog();
            if (model == null) {
                spacingXLabel.setText("");
                spacingYLabel.setText("");
                countXLabel.setText("");
                countYLabel.setText("");
                countZLabel.setText("");
                sampleCountLabel.setText("");
                return;
            } //region null

            spacingXLabel.setText( Double.toString( model.horizontalSpacing()) );
            spacingYLabel.setText( Double.toString( model.verticalSpacing()));
            countXLabel.setText( Integer.toString(model.countX()));
            countYLabel.setText( Integer.toString(model.countY()));
            countZLabel.setText( Integer.toString(model.countZ()) );

            double fCount = (double) model.countX() * model.countY() * model.countZ();
            double bytes = fCount * 8;
            bytes = bytes * 0.000001;
            int megaBytes = 1 + (int) bytes;
            sampleCountLabel.setText( Integer.toString(megaBytes) );
            shotPanel.redrawPlot();
            receiverPanel.redrawPlot();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void loadSelectedModel() {
        try {
            String dirPath = directoryCombo.getSelectedString();
            if (dirPath == null) return;
            if (dirPath.length() < 1) return;

            FwiModel model = new FwiModel(dirPath);
            RefractionProject.singleton().setFwiModel(model);
            refreshSummary();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void runTomography() {
        try {
            if (tomography == null) tomography = new EikonalSolver( EikonalSolver.EikonalMode.FWI3D, EikonalSolver.PickSource.Linear);
            tomography.showDialog();
            if (tomography.completed) {
                loadDirectories();
                FwiModel selected = RefractionProject.singleton().fwiModel();
                if (selected != null) {
                    suppressEvents = true;
                    directoryCombo.setPreferredSelected(selected.directoryName());
                    suppressEvents = false;
                } //selected
                refreshSummary();
            } //complete
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void applyParameters() {
        try {
            RefractionProject project = RefractionProject.singleton();
            FwiModel model = project.fwiModel();
            if (model == null) {
                JOptionPane.showMessageDialog(null, messages[24], messages[92], JOptionPane.ERROR_MESSAGE);
                return;
            } //model == null

            int pickCount = RefractionProject.tomographyProject().picks().pickCount();
            if (pickCount < 1) {
                JOptionPane.showMessageDialog(null,  messages[15], messages[61], JOptionPane.ERROR_MESSAGE);
                return;
            }

            double Beta = Tools_Widget.extractDouble(dampingField, 100, 1, 1000);
            boolean adaptive = useDampingBox.isSelected();
            model.applyDamping((float) Beta, adaptive);
            clearLog();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void exportResults() {
        try {
            RefractionProject project = RefractionProject.singleton();
            FwiModel model = project.fwiModel();
            if (model == null) return;

            writeTable( model.shotRecords, project.shotTable(), messages[29], false);
            writeTable( model.receiverRecords, project.receiverTable(), messages[34], true);
            if (exportFilesBox.isSelected()) MarkerFactory.exportFiles( outputPrefix );

            clearLog();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void writeTable(HashMap_Integers<FwiModel.FwiReceiverRecord> recordMap,
                               Table_Abstract outputTable, String culprit, boolean lastSwipe) {
        boolean notDebug = isNotDebug();
        try {
            RefractionProject project = RefractionProject.singleton();
            FwiModel model = project.fwiModel();
            if (model == null) return;

            outputPrefix = outputNameField.getText();
            outputPrefix = Tools_Strings.removeCrap(outputPrefix, true);
            if (outputPrefix.length() < 2) return;
            outputPrefix =  messages[85] + outputPrefix;

            boolean adaptive = useWeightBox.isSelected();
            double weightFactor = Tools_Widget.extractDouble(weightField,1,-10, 10);
            double timeFactor = Tools_Widget.extractDouble(timeField,1,-10, 10);
            boolean useStack = timeStampBox.isSelected();

            boolean absolute = absoluteRadio.isSelected();
            double absoluteZ = Tools_Widget.extractDouble(absoluteField, 0, -30000, 30000);
            double zOffset = 100;
            if (!absolute) zOffset = Tools_Widget.extractDouble(relativeField, 100, 1, 30000);

            double minLimit = Tools_Widget.extractDouble(minField, 0, -30000, 30000);
            double maxLimit = Tools_Widget.extractDouble(maxField, 1000, 100, 30000);

            int newCol = outputTable.column_append(outputPrefix,
                    DataType.Double);
            int shotCol;
            shotCol = outputTable.column_indexOfColumn(culprit);

            int timeCol = outputTable.column_indexOfColumn( messages[75]);
            int xCol = outputTable.column_indexOfColumn( messages[55]);
            int yCol = outputTable.column_indexOfColumn( messages[68]);
            int zCol = outputTable.column_indexOfColumn( messages[57]);

            int ampCol = -9999;
            if (outputTable.column_exists( messages[51])) ampCol = outputTable.column_indexOfColumn( messages[39]);

            boolean writeHistory = lastSwipe;
            boolean interrupted = false;
            for (int k=0; k<outputTable.row_count(); k++) {
                double receiverX = outputTable.getDouble(k, xCol);
                double receiverY = outputTable.getDouble(k, yCol);
                double receiverZ = outputTable.getDouble(k, zCol);
                double damping = 0;
                if (notDebug) {
                    interrupted = true;
                    break;
                }
                if (ampCol >= 0) damping = outputTable.getDouble(k, ampCol);

                int shotId = outputTable.getInt(k, shotCol);
                double useZ = absoluteZ;
                if (!absolute) useZ = receiverZ - zOffset;

                model.sample(receiverX, receiverY, receiverZ-damping,
                        useZ, minLimit, maxLimit);
                double value = model.sampledValue;
                if (adaptive) value += weightFactor * outputTable.getDouble(k, timeCol); //adaptive

                if (useStack) {
                    if (recordMap.containsKey(shotId)) {
                        FwiModel.FwiReceiverRecord r = recordMap.get(shotId);
                        value += timeFactor * r.timeShift;
                    } // containsKey
                } //stack

                outputTable.putDouble(k, newCol, value);
            } //k

            if (interrupted) {
                writeHistory = ampCol != 0;
            } else {
                project.tableManager().registerColumn(outputTable, outputPrefix);
            }
            if (writeHistory) {

                try {
                    model.history().addWithTime( messages[9] );
                    model.history().add( messages[66] + outputPrefix);
                    if (useStack) {
                        model.history().add( messages[4] + Double.toString(timeFactor));
                    } //stack
                    if (exportFilesBox.isSelected()) model.history().add( messages[84] );
                    if (absolute) {
                        model.history().add( messages[45] + Double.toString(absoluteZ));
                    }
                    if (!absolute || notDebug) {
                        model.history().add( messages[91] + Double.toString(zOffset));
                    } //absolute
                    model.history().add( messages[94] +Double.toString(minLimit));
                    model.history().add( messages[5] + Double.toString(maxLimit));
                    model.history().save();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } //lastSwipe
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            RefractionProject project = RefractionProject.singleton();

            if (e.getSource() == clearButton) {
                clearLog();
                return;
            }

            if (e.getSource() == applyButton) {
                applyParameters();
                return;
            } //apply

            if (e.getSource() == exportButton) {
                exportResults();
                return;
            } //export

            if (e.getSource() == relativeRadio) {
                absoluteField.setEnabled( absoluteRadio.isSelected());
                relativeField.setEnabled( relativeRadio.isSelected());
                return;
            }

            if (e.getSource() == absoluteRadio) {
                absoluteField.setEnabled( absoluteRadio.isSelected());
                relativeField.setEnabled( relativeRadio.isSelected());
                return;
            }

            if (e.getSource() == runButton) {
                runTomography();
                return;
            }

        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    @Override
    public void optionChanged(OptionField sourceOptions, String key) {
    }

    @Override
    public void itemStateChanged(ItemEvent event) {

    }

    @Override
    public void handleMessenger(Messenger.Message what, Object sender, Object argument) {
        // Messenger.Listener
    }

    protected void updatePlots() {
        try {
            this.plotPanel.clearPlots();
            RefractionProject project = RefractionProject.singleton();
            TomographyData tomoData = project.tomographyData();
            if (tomoData == null) return;

            double minX = boundsListener.minX;
            double minY = boundsListener.minY;
            double maxX = boundsListener.maxX;
            double maxY = boundsListener.maxY;

            tomoData.locate(minX, minY, true, true);
            double u1 = tomoData.sampledValue;

            tomoData.locate(maxX, maxY, true, true);
            double u2 = tomoData.sampledValue;

            TomographySection s = tomoData.createSection();
            tomoData.fillSection(s,minX, minY, maxX, maxY);
            s.markStart((float) u1);
            s.markEnd((float) u2, 1000.0F);

            this.plotPanel.plot(0).setSection(s, 1000);
            this.plotPanel.plot(1).setSection(s, 1002);
            this.plotPanel.setTitle(0, messages[31]);
            this.plotPanel.setTitle(1, messages[14]);
            this.plotPanel.setLayerType(RenderMode.LayerType.Normal);
            this.plotPanel.refresh();
            shotPanel.plotView.canvas().repaint();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object who, Object why) {
        try {
            if (who == boundsListener) updatePlots();
            if (who != directoryCombo) return;
            if (suppressEvents) return;
            loadSelectedModel();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // strings

    private static boolean debugMode = false;
    public static void setDebug(boolean f) {
        debugMode = f;
    }

    public static boolean isDebug() {
        return debugMode;
    }

    public static boolean isNotDebug() {
        return !isDebug();
    }

    private static final String[] messages;
    static {
        // decodes the string table
        String[] theText = new String[96];
        int count = 0;
        setDebug(true);

        String data = "";
        int chunk = '\u0002';
        int key = 114;
        int pos = 0;
        boolean secondBlock = false;

        while (true) {
            char[] chars = data.substring(pos, pos + chunk).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key ^ (k % 7 == 0 ? 41 :
                                                    k % 7 == 1 ? 8 :
                                                    k % 7 == 2 ? 49 :
                                                    k % 7 == 3 ? 108 :
                                                    k % 7 == 4 ? 73 :
                                                    k % 7 == 5 ? 61 :
                                                    97));
            }
            theText[count++] = new String(chars).intern();
            pos += chunk;
            if (pos < data.length()) {
                chunk = data.charAt(pos);
                pos++;
                continue;
            }
            if (secondBlock) break;
            secondBlock = true;
            data = "";
            chunk = '\u000e';
            key = 113;
            pos = 0;
        }

        messages = theText;
    } //static

    @Override
    public String frameTitle() {
        return messages[60];
    }

    @Override
    public String frameName() {
        return messages[40];
    }

    @Override
    public String frameDescription() {
        return messages[78];
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

}
