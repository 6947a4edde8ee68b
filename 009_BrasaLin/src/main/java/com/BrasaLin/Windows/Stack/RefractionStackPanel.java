package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.AgcWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.RefractionStack;
import com.BrasaLin.Stack.StackCatalog;
import com.BrasaLin.Stack.StackParameters;
import com.BrasaLin.Math.GridLocator;
import com.BrasaLin.Tools.ViewType;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.AxisDirection;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragEventHandler;
import com.BrasaLin.Windows.Java2D.Paintables.CmpGatherPaintable;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Ensemble.Sequence.IntArrayGuard;
import com.BrasaLin.Windows.Shared.ModeTabs;
import com.BrasaLin.Windows.Shared.WidgetSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class RefractionStackPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener,
        Messenger.Listener, StackCatalog.Listener, FrameContent {

    protected ModeTabs tabPane;
    protected IntArrayGuard sequenceWidget;
    protected JButton runButton;
    protected EnsembleOptionsWidget wiggleView;
    protected EnsembleWorker_Sequence sequenceWorker;
    protected JCheckBox waveformCheckBox, overlayCheckBox;

    protected ParameterTree parameters;
    protected String parameterFilePath;
    protected WidgetSettings fieldBinder;

    protected GridLayoutWidget gridLayout;
    protected JTextField minVelocityField, maxVelocityField, stackCountField, minOffsetField, maxOffsetField, binSizeField,
            minTimeField, maxTimeField, windowLengthField;
    protected JCheckBox enableCheckBox;
    protected ArrayUtil stackView;
    protected GraphPanel plotHolder;
    protected JButton resetButton, refreshButton;
    protected JComboBox<String> stackSizeCombo;
    protected JCheckBox showGathersCheckBox;
    protected JButton chooseFileButton;
    protected TableProvider fileSelector;
    protected PlotView primaryLayer;
    protected PlotView secondaryLayer;

    protected Ensemble traceEnsemble, workingEnsemble, resultEnsemble;
    protected String selectedFile;
    protected StackCatalog stackManager;
    protected ClickEventHandler pickHandler;
    protected DragEventHandler dragHandler;
    protected boolean hasGathers;

    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] result = new String[64];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000e';
        int pos = -1;
        outer: while (true) {
            int key = 114;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 43;
                            break;
                        case 1:
                            mask = 108;
                            break;
                        case 2:
                            mask = 86;
                            break;
                        case 3:
                            mask = 91;
                            break;
                        case 4:
                            mask = 47;
                            break;
                        case 5:
                            mask = 56;
                            break;
                        default:
                            mask = 20;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (mode) {
                    case 0:
                        result[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        STRINGS = result;
                        break outer;
                    default:
                        result[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u001e';
                        pos = -1;
                        break;
                }
                key = 77;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
    }

    public EnsembleWorker_Sequence getSequenceWorker() {
        return sequenceWorker;
    }

    @Override
    public String getWindowTitle() { return STRINGS[6]; }

    @Override
    public String getWindowSubtitle() { return STRINGS[21]; }

    @Override
    public String getMenuLabel() {
        return STRINGS[51];
    }

    @Override
    public boolean isTabbed() {
        return true;
    }

    public RefractionStackPanel() {
        super(JSplitPane.HORIZONTAL_SPLIT);

        this.parameters = new ParameterTree();
        this.fieldBinder = new WidgetSettings();

        this.minVelocityField = new JTextField(STRINGS[34]);
        this.maxVelocityField = new JTextField(STRINGS[55]);
        this.stackCountField = new JTextField(STRINGS[8]);
        this.minOffsetField = new JTextField("");
        this.maxOffsetField = new JTextField(STRINGS[47]);
        this.binSizeField = new JTextField("");
        this.minTimeField = new JTextField(STRINGS[56]);
        this.maxTimeField = new JTextField(STRINGS[19]);
        this.windowLengthField = new JTextField(STRINGS[26]);
        this.enableCheckBox = new JCheckBox(STRINGS[49]);
        this.tabPane = new ModeTabs();
        this.plotHolder = new GraphPanel(false);
        this.stackSizeCombo = new JComboBox<>();
        this.showGathersCheckBox = new JCheckBox(STRINGS[28]);
        this.traceEnsemble = new Ensemble();
        this.workingEnsemble = new Ensemble();
        this.pickHandler = new ClickEventHandler(1);
        this.dragHandler = new DragEventHandler();
        this.hasGathers = false;

        try {
            RefractionProject rp = RefractionProject.getInstance();
            this.stackManager = RefractionProject.getInstance().getStackCatalog();
            this.stackManager.addListener(this);

            this.setLeftComponent(createMainPanel());
            this.setRightComponent(createStackView());

            this.parameterFilePath = rp.getProjectDirectory() + "" + STRINGS[48];
            this.parameters.read(this.parameterFilePath);

            this.fieldBinder.bind(STRINGS[11], this.minVelocityField, STRINGS[52]);
            this.fieldBinder.bind(STRINGS[61], this.maxVelocityField, STRINGS[12]);
            this.fieldBinder.bind(STRINGS[60], this.stackCountField, STRINGS[58]);
            this.fieldBinder.bind(STRINGS[41], this.minOffsetField, "");
            this.fieldBinder.bind(STRINGS[33], this.maxOffsetField, STRINGS[1]);
            this.fieldBinder.bind(STRINGS[0], this.binSizeField, "");
            this.fieldBinder.bind(STRINGS[4], this.minTimeField, STRINGS[37]);
            this.fieldBinder.bind(STRINGS[35], this.maxTimeField, STRINGS[44]);
            this.fieldBinder.bind(STRINGS[29], this.windowLengthField, STRINGS[15]);

            this.fieldBinder.setParameterTree(this.parameters.ParameterTree_get(STRINGS[16]));
            this.wiggleView.loadParameters(this.parameters);

            Messenger.singleton().addListener(this);

            this.refreshView();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void saveParameters() {
        try {
            this.fieldBinder.storeValues();
            this.wiggleView.storeParameters();
            this.parameters.save(this.parameterFilePath);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void onStackUpdate(String stackKey, StackCatalog.StackUpdate update) {

    }

    protected JComponent createStackView() {
        try {
            this.stackView = new ArrayUtil(this);
            this.stackView.setFile(this.fileSelector.getSelectedFile());
            System.out.println(STRINGS[57] + this.fileSelector.getSelectedFile());

            this.stackView.setEnsembleOptions(wiggleView);

            return this.stackView;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    protected JComponent createParameterPanel() {
        try {
            GridLayoutWidget ret = new GridLayoutWidget(0, STRINGS[14]);
            int i = 0;

            ret.addSimple(i++, new JLabel(STRINGS[39]), this.minVelocityField);
            ret.addSimple(i++, new JLabel(STRINGS[27]), this.maxVelocityField);
            ret.addSimple(i++, new JLabel(STRINGS[18]), this.stackCountField);
            ret.addSimple(i++, new JLabel(STRINGS[2]), this.minOffsetField);
            ret.addSimple(i++, new JLabel(STRINGS[25]), this.maxOffsetField);
            ret.addSimple(i++, new JLabel(STRINGS[32]), this.binSizeField);
            ret.addSimple(i++, new JLabel(STRINGS[7]), this.windowLengthField);
            ret.addSimple(i++, new JLabel(STRINGS[24]), this.minTimeField);
            ret.addSimple(i++, new JLabel(STRINGS[31]), this.maxTimeField);

            this.enableCheckBox.addActionListener(this);
            this.minVelocityField.addActionListener(this);
            this.maxVelocityField.addActionListener(this);
            this.stackCountField.addActionListener(this);
            this.minOffsetField.addActionListener(this);
            this.maxOffsetField.addActionListener(this);
            this.binSizeField.addActionListener(this);
            this.minTimeField.addActionListener(this);
            this.maxTimeField.addActionListener(this);
            this.windowLengthField.addActionListener(this);

            return ret;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    protected JComponent createControlPanel() {
        try {
            LinearLayoutWidget ret = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.fileSelector = new TableProvider(this);
            ret.addComponent(fileSelector, 0);
            this.selectedFile = this.fileSelector.getSelectedFile();

            LinearLayoutWidget row;
            ret.addComponent(createParameterPanel(), 0);

            this.chooseFileButton = ret.createButton(STRINGS[13], this, 0);
            ret.addComponent(this.showGathersCheckBox, 0);
            this.showGathersCheckBox.addActionListener(this);

            row = ret.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[45], 0);
            this.stackSizeCombo.addItem(STRINGS[10]);
            if (RefractionProject.getInstance().is3D()) {
                for (int i = 1; i <= 3; i++) {
                    int nx = 2 * i + 1;
                    this.stackSizeCombo.addItem(String.format(STRINGS[46], nx, nx));
                }
            } else {
                for (int i = 1; i <= 3; i++) {
                    int nRadius = 2 * i + 1;
                    this.stackSizeCombo.addItem(String.format(STRINGS[5], nRadius));
                }
            }
            this.stackSizeCombo.setSelectedIndex(0);
            row.addComponent(this.stackSizeCombo, 10);

            ret.addComponent(new JLabel(STRINGS[50]), 0);

            this.plotHolder.setAxesVisible(false, false);
            this.plotHolder.setToolbarVisible(false);
            ret.addComponent(this.plotHolder, 10);
            this.pickHandler.addListener(this);
            this.dragHandler.addListener(this);

            row = ret.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            this.resetButton = row.createButton(STRINGS[30], this, 0);
            this.refreshButton = row.createButton(STRINGS[38], this, 0);
            row.addStretch(10);

            Tools_FontChanger.changeSizeOfFont(ret, -2, null, true);

            return ret;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    protected JComponent createWigglePanel() {
        try {
            LinearLayoutWidget ret = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.waveformCheckBox = new JCheckBox(STRINGS[22]);
            this.overlayCheckBox = new JCheckBox(STRINGS[62]);
            this.waveformCheckBox.setSelected(true);
            this.overlayCheckBox.setSelected(false);
            this.waveformCheckBox.addActionListener(this);
            this.overlayCheckBox.addActionListener(this);
            ret.addComponent(this.waveformCheckBox, 0);
            ret.addComponent(this.overlayCheckBox, 0);
            ret.createGapLabel(20);
            this.wiggleView = new EnsembleOptionsWidget(STRINGS[36]);

            ret.addComponent(this.wiggleView, 0);
            ret.addStretch(10);
            return ret;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    protected JComponent createMainPanel() {
        try {
            RefractionProject rp = RefractionProject.getInstance();
            String sequenceFile = rp.getProjectDirectory() + "" + STRINGS[53] + STRINGS[40];
            LinearLayoutWidget row;

            row = LinearLayoutWidget.vert(3, null);

            this.runButton = row.createButton(STRINGS[42], this, 0);

            this.sequenceWidget = new IntArrayGuard(STRINGS[23],
                    EnsembleWorker_Sequence.SequenceType.Interactive);
            this.sequenceWidget.loadSequence(sequenceFile);

            row.addComponent(sequenceWidget, 10);
            this.sequenceWorker = this.sequenceWidget.getSequence();
            this.sequenceWorker.addListener(this);
            if (this.sequenceWorker.size() < 1) {
                this.sequenceWorker.add(new AgcWorker());
                this.sequenceWorker.add(new RmsWorker());
            }

            this.tabPane.addTab(ViewType.Basemap, createControlPanel(), STRINGS[17]);
            this.tabPane.addTab(ViewType.Sequence, row, STRINGS[54]);
            this.tabPane.addTab(ViewType.Wiggle, createWigglePanel(), STRINGS[59]);

            this.tabPane.setPreferredSize(new Dimension(300, 500));

            Tools_FontChanger.changeSizeOfFont(this.runButton, 2);

            return this.tabPane;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    protected void applyParameters() {
        try {
            StackParameters params = this.stackView.getParameters();
            params.enabled = this.enableCheckBox.isSelected();

            double minTime = Tools_Widget.extractDouble(this.minTimeField, 0.0, 00, 25000);
            double maxTime = Tools_Widget.extractDouble(this.maxTimeField, 0.0, minTime + 100.0, 30000.0);
            params.setTimeRange(minTime, maxTime);
            this.stackView.setTimeRange(minTime, maxTime);

            double minSpeed = Tools_Widget.extractDouble(this.minVelocityField, 1000, 10, 25000);
            double maxSpeed = Tools_Widget.extractDouble(this.maxVelocityField, 7000, minSpeed + 100.0, 30000.0);
            int stackCount = Tools_Widget.extractInteger(this.stackCountField, 50, 20, 200);
            params.setVelocityRange(minSpeed, maxSpeed);
            params.setStackCount(stackCount);

            double minOffset = Tools_Widget.extractDouble(this.minOffsetField, 100, 00, 3000);
            double maxOffset = Tools_Widget.extractDouble(this.maxOffsetField, 2000, minOffset + 100.0, 100000.0);
            double binSize = Tools_Widget.extractDouble(this.binSizeField, 8, 1, 32);

            params.setOffsetRange(minOffset, maxOffset);
            params.setOffsetBinSize(binSize);

            double stackLength = Tools_Widget.extractDouble(this.windowLengthField, 25, 5, 200);
            params.setWindowLength(stackLength);

            this.saveParameters();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void refreshView() {
        try {
            RefractionProject.getInstance();
            PlotCanvas canvas = this.plotHolder.getCanvas();
            canvas.clearPaintables();
            canvas.updateExtent();
            canvas.addPaintable(DataRangeLoader.getPaintable(STRINGS[43]), -9999);
            canvas.addPaintable(DataRangeLoader.getPaintable(STRINGS[20]), -9999);

            RefractionStack rs = this.stackManager.getStack(this.selectedFile);

            this.hasGathers = false;
            if (this.showGathersCheckBox.isSelected()) {
                SparseCmpGatherManager cmpManager = RefractionProject.getInstance().getCmpGatherManager();
                if (cmpManager.size() > 0) {
                    CmpGatherPaintable pt = new CmpGatherPaintable(cmpManager);
                    canvas.addPaintable(pt, -9999);
                    this.hasGathers = true;
                }
            }

            canvas.addPaintable(rs, -9999);
            canvas.getAxisDirection().setPaintLayer(AxisDirection.PaintLayer.Basemap);
            canvas.fitToExtent();
            canvas.updateExtent();
            canvas.clearHandlers();
            canvas.addHandler(this.pickHandler);
            canvas.addHandler(this.dragHandler);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleMessenger(Messenger.Message message, Object source, Object arg1) {
        try {
            // No messages are handled by this panel.
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected DatabaseConnection getDataSource() {
        try {
            return RefractionProject.getInstance().getDatabaseConnection();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    protected void importFile() {
        try {
            String fileName = Tools_Chooser.getFileName();
            if (fileName.length() < 3)
                return;

            RefractionStack rs = this.stackManager.getStack(this.selectedFile);
            rs.importTextFile(fileName);
            this.stackManager.storeStack(this.selectedFile);
            this.refreshView();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == this.chooseFileButton) {
                this.importFile();
            } else if (e.getSource() == this.showGathersCheckBox) {
                this.refreshView();
            } else if (e.getSource() == this.runButton) {
                this.runButton.setForeground(Color.BLACK);
                this.runSequence(false);
            } else if (e.getSource() == this.waveformCheckBox) {
                this.stackView.setPlotWaveform(this.waveformCheckBox.isSelected());
            } else if (e.getSource() == this.overlayCheckBox) {
                this.stackView.setPlotFill(this.overlayCheckBox.isSelected());
            } else if (e.getSource() == this.minVelocityField || e.getSource() == this.maxVelocityField
                    || e.getSource() == this.stackCountField || e.getSource() == this.minOffsetField
                    || e.getSource() == this.maxOffsetField || e.getSource() == this.minTimeField
                    || e.getSource() == this.maxTimeField || e.getSource() == this.binSizeField
                    || e.getSource() == this.windowLengthField) {

                this.applyParameters();
                this.stackView.recompute();
                this.stackView.updateDisplay();
                this.stackView.repaintPlots();

            } else if (e.getSource() == this.enableCheckBox) {
                ;
            } else if (e.getSource() == this.refreshButton) {
                this.refreshView();
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handlePick() {
        try {
            RefractionStack rs = this.stackManager.getStack(this.selectedFile);
            if (this.hasGathers) {
                RefractionProject rp = RefractionProject.getInstance();
                SparseCmpGatherManager cmpManager = rp.getCmpGatherManager();
                cmpManager.selectNearestCMP(this.pickHandler.worldX, this.pickHandler.worldY, this.traceEnsemble);
                rp.getTraceDatabase().traceTable().fillEnsembleHeaders(this.traceEnsemble);
                rp.loadEnsembleTraces(this.traceEnsemble, true, true);
                rp.prepareEnsemble(this.traceEnsemble);

                int ixLocation = this.plotHolder.worldToIndexX(cmpManager.selectedX);
                int iyLocation = this.plotHolder.worldToIndexY(cmpManager.selectedY);
                rs.selectLocation(ixLocation, iyLocation);
                this.runSequence(true);
            } else if (rs.selectLocation(this.pickHandler.indexX, this.pickHandler.indexY)) {
                this.binEnsemble();
            }
            PlotCanvas canvas = this.plotHolder.getCanvas();
            canvas.refreshPaintables();
            canvas.repaint();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void runSequence(boolean showProgress) {
        try {
            if (this.traceEnsemble == null)
                this.resultEnsemble = null;
            else {
                this.traceEnsemble.copyToOtherEnsemble(this.workingEnsemble);
                this.resultEnsemble = this.sequenceWorker.work(this.workingEnsemble);

            }
            this.applyParameters();
            this.stackView.setEnsemble(this.resultEnsemble);

            long currentTimer = System.currentTimeMillis();
            this.stackView.recompute();
            long delta = System.currentTimeMillis() - currentTimer;
            System.out.println(STRINGS[9] + delta + STRINGS[63] + this.resultEnsemble.traceCount());

            this.stackView.updateDisplay();
            this.stackView.repaintPlots();

            this.runButton.setForeground(Color.BLACK);
            this.runButton.repaint();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void binEnsemble() {
        try {
            this.prepareBinning();
            RefractionStack rs = this.stackManager.getStack(this.selectedFile);

            if (RefractionProject.getInstance().is3D()) {
                Grid3D_Conversion indexing = RefractionProject.getInstance().getGrid3DConversion();
                int binIndex = this.stackSizeCombo.getSelectedIndex();
                indexing.setWorldLocation(rs.location.x, rs.location.y);
                this.traceEnsemble.clearTraces(false);
                RefractionProject.getInstance().ensemble_Bin3D(this.traceEnsemble, indexing.P, indexing.Q, binIndex, true);
            } else {
                GridLocator indexing = RefractionProject.getInstance().getGridLocator();
                int binRadius = this.stackSizeCombo.getSelectedIndex();
                int binIndex = indexing.getBinIndex(rs.location.x, rs.location.y);
                this.traceEnsemble.clearTraces(false);
                RefractionProject.getInstance().ensemble_Bin2D(this.traceEnsemble, binIndex, binRadius, true);
            }
            this.runSequence(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void prepareBinning() {
    }

    public void handleGenericObjectListener(Object source, Object arg) {
        try {
            if (source == this.stackView) {
                ;
            } else if (source == this.fileSelector) {
                System.out.println(STRINGS[3]);
                this.selectedFile = this.fileSelector.getSelectedFile();
                this.stackView.setFile(this.selectedFile);
                this.stackView.setEnsemble((Ensemble) null);
                this.refreshView();
            } else if (source == this.dragHandler && this.dragHandler.lastKeyCode == 82) {
                RefractionStack rs = this.stackManager.getStack(this.selectedFile);
                rs.moveLocation(this.dragHandler.worldX, this.dragHandler.worldY);
                if (rs.location == null) {
                    this.prepareBinning();
                }
                this.stackManager.notifyStackChanged(this.selectedFile);

                PlotCanvas canvas = this.plotHolder.getCanvas();
                canvas.repaint();
            } else if (source == this.sequenceWorker) {
                this.runButton.setForeground(Color.red);
            } else if (source == this.pickHandler) {
                this.handlePick();
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

}
