package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.CoordinateTransform;
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.GLI.GLIManager;
import com.BrasaLin.Refraction.GLI.GLIModel;
import com.BrasaLin.Refraction.GLI.GLIRecord;
import com.BrasaLin.Tools.TabKind;
import com.BrasaLin.Windows.Ensemble.Sequence.FeatureFlags;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleChooserWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsemblePlotWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceSortMode;
import com.BrasaLin.Windows.Java2D.Paintables.CanvasOptions;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableMarkers;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.PaintCanvas;
import com.BrasaLin.Windows.Java2D.TraceRangeWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyboardHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ListenerHub;
import com.BrasaLin.Windows.Java2D.UserEventHandler.GatherPickHandler;
import com.BrasaLin.Windows.Shared.ValidatingWidget;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class GLIDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener {
    public boolean accepted = false;

    protected CanvasPanel canvasPanel;
    protected RadioGroupWidget widgetSet;
    protected ComboStringListWrapper stringListCombo = new ComboStringListWrapper();

    protected JLabel titleLabel;
    protected JLabel statusLabel;
    protected JLabel infoLabel;
    protected JLabel rangeLabel;
    protected JLabel detailLabel;
    protected JLabel hintLabel;
    protected JLabel messageLabel;

    protected JTextField angleField;
    protected JTextField dataNameField;
    protected JTextField outputField;
    protected JTextField nameField;
    protected JTextField frequencyField;

    protected JButton okButton;
    protected JButton cancelButton;
    protected JButton recomputeButton;

    protected JCheckBox gatherCheckBox;
    protected JComboBox<String> offsetComboBox;

    protected ListenerHub rotationHandler;
    protected GatherPickHandler selectionHandler;
    protected PointPicker pointHandler;
    protected KeyboardHandler keyHandler;

    protected TraceRangeWidget sourceSpacingWidget;
    protected TraceRangeWidget traceRangeWidget;
    protected TraceRangeWidget timeRangeWidget;
    protected SliderWidget offsetSlider;

    protected EnsemblePlotWidget gatherPanel;
    protected EnsembleChooserWidget ensembleView;
    protected FeatureFlags sequenceWidget;
    protected EnsembleWorker_Sequence sequenceWorker;

    protected CanvasPanel mapPanel;
    protected CanvasPanel sectionPanel;

    protected PaintableMarkers basemapPaintable;
    protected PaintableMarkers overlayPaintable;
    protected double cmpX;
    protected double cmpY;
    protected double estimatedVelocity;

    protected Ensemble traceEnsemble;
    protected Ensemble workEnsemble;
    protected Ensemble resultEnsemble;

    protected GLIModel draftModel;
    protected GLIModel currentModel;

    protected boolean modelChanged;
    protected boolean isInitialized;

    private static final String[] strings;

    // Decodes the string table used by this dialog.
    static {
        String[] decoded = new String[59];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        outer: while (true) {
            int key = 53;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int section = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int index = 0;
                while (true) {
                    if (length <= index) {
                        String value = new String(chars).intern();
                        switch (section) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\n';
                                position = -1;
                                break;
                        }
                        key = 84;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        section = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 100;
                            break;
                        case 1:
                            mask = 40;
                            break;
                        case 2:
                            mask = 19;
                            break;
                        case 3:
                            mask = 27;
                            break;
                        case 4:
                            mask = 65;
                            break;
                        case 5:
                            mask = 96;
                            break;
                        default:
                            mask = 61;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public GLIDialog() {
        this.titleLabel = new JLabel(strings[51]);
        this.statusLabel = new JLabel("");
        this.infoLabel = new JLabel("", 4);
        this.rangeLabel = new JLabel("", 4);
        this.detailLabel = new JLabel("", 4);
        this.hintLabel = new JLabel("", 4);
        this.messageLabel = new JLabel("", 4);
        this.angleField = new JTextField("");
        this.dataNameField = new JTextField(strings[12]);
        this.outputField = new JTextField(strings[22]);
        this.nameField = new JTextField("");
        this.frequencyField = new JTextField(strings[38]);
        this.offsetComboBox = new JComboBox<>();
        this.rotationHandler = new ListenerHub();
        this.selectionHandler = new GatherPickHandler();
        this.mapPanel = new CanvasPanel(false);
        this.sectionPanel = new CanvasPanel(false);
        this.basemapPaintable = null;
        this.overlayPaintable = null;
        this.traceEnsemble = new Ensemble();
        this.workEnsemble = new Ensemble();
        this.resultEnsemble = new Ensemble();
        this.draftModel = new GLIModel();
        this.currentModel = null;
        this.isInitialized = false;
        try {
            this.getContentPane().setLayout(new BorderLayout());
            this.draftModel.active = false;
            JSplitPane splitPane = new JSplitPane(1);
            splitPane.setLeftComponent(this.createLeftPanel());
            splitPane.setRightComponent(this.createSplitPanel());
            this.loadPaintables();
            this.refreshMap();
            this.getContentPane().add(splitPane, strings[47]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(1);
            this.setSize(950, 750);
            this.setTitle(strings[42]);
            this.setLocationRelativeTo(null);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void reloadStringList() {
        try {
            ArrayList<String> strings = RefractionProject.getInstance().nameList();
            this.stringListCombo.setStringArray(strings);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void showDialog() {
        try {
            this.accepted = false;
            this.refreshViews();
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent createLeftPanel() {
        try {
            this.sequenceWidget = new FeatureFlags(strings[40], EnsembleWorker_Sequence.SequenceType.Interactive);
            this.sequenceWorker = this.sequenceWidget.worker();
            this.sequenceWorker.addListener(this);
            LinearLayoutWidget wigglePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.ensembleView = new EnsembleChooserWidget(null);
            this.ensembleView.configure(false, true);
            this.ensembleView.setCompact(true);
            this.ensembleView.build();
            wigglePanel.addComponent(this.ensembleView, 0);
            wigglePanel.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(wigglePanel, -2, null, true);
            ValidatingWidget tabWidget = new ValidatingWidget();
            tabWidget.addTab(TabKind.Basemap, this.createOptionsPanel(), strings[34]);
            tabWidget.addTab(TabKind.Sequence, this.sequenceWidget, strings[19]);
            tabWidget.addTab(TabKind.Wiggle, wigglePanel, strings[46]);
            return tabWidget;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createSplitPanel() {
        try {
            JSplitPane splitPane = new JSplitPane(1);
            splitPane.setLeftComponent(this.createTraceControls());
            splitPane.setRightComponent(this.createRangeControls());
            return splitPane;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createTraceControls() {
        try {
            LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget horzPanel = panel.createHorizontal(0, null, 0);
            this.sourceSpacingWidget = new TraceRangeWidget(strings[49], strings[57]);
            this.sourceSpacingWidget.listeners().addListener(this);
            horzPanel.addComponent(this.sourceSpacingWidget, 2);
            this.offsetSlider = new SliderWidget(this, strings[27], strings[2], 0, 3000.0, 1000.0, 22000.0);
            horzPanel.addComponent(this.offsetSlider, 3);
            this.gatherPanel = new EnsemblePlotWidget(1);
            this.gatherPanel.setMargins(0, 0);
            this.gatherPanel.activePanel = 0;
            this.gatherPanel.setSortMode(TraceSortMode.TraceHeader);
            this.gatherPanel.setAxisHeaders(strings[30], strings[44]);
            this.gatherPanel.setDisplayWidget(this.ensembleView);
            panel.addComponent(statusLabel, 0);
            panel.addComponent(this.gatherPanel, 10);
            this.gatherPanel.build();
            this.gatherPanel.setPickHandler(0, this.selectionHandler);
            this.selectionHandler.addListener(this);
            return panel;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createRangeControls() {
        try {
            LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget horzPanel = panel.createHorizontal(0, null, 0);
            this.traceRangeWidget = new TraceRangeWidget(strings[35], strings[32]);
            this.traceRangeWidget.listeners().addListener(this);
            horzPanel.addComponent(this.traceRangeWidget, 2);
            this.timeRangeWidget = new TraceRangeWidget(strings[3], strings[32]);
            this.timeRangeWidget.listeners().addListener(this);
            horzPanel.addComponent(this.timeRangeWidget, 2);
            this.sectionPanel.setToolbarVisible(false);
            panel.addComponent(this.sectionPanel, 10);
            return panel;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createOptionsPanel() {
        int[] flags = FlowFlags.current();
        try {
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.gatherCheckBox = new JCheckBox(strings[25]);
            checkBoxSetup: {
                if (RefractionProject.getInstance().is3D()) {
                    LinearLayoutWidget groupPanel = panel.createVertical(3, strings[31], 0);
                    groupPanel.addComponent(this.gatherCheckBox, 0);
                    groupPanel.createLabel(strings[52], 0, 0);
                    SparseCmpGatherManager gathers = RefractionProject.getInstance().sparseCmpGathers();
                    this.gatherCheckBox.setSelected(gathers.valid());
                    this.gatherCheckBox.setEnabled(gathers.valid());
                    this.gatherCheckBox.addActionListener(this);
                    if (flags == null) {
                        break checkBoxSetup;
                    }
                }
                this.gatherCheckBox.setSelected(false);
                this.gatherCheckBox.setEnabled(false);
            }
            this.okButton = new JButton(strings[7]);
            this.okButton.addActionListener(this);
            this.frequencyField.addActionListener(this);
            this.nameField.addActionListener(this);
            GridLayoutWidget grid = panel.createGridLayoutWidget(0, strings[17], 0);
            grid.addSimple(0, new JLabel(strings[43]), this.nameField);
            grid.addSimple(1, new JLabel(strings[24]), this.frequencyField);
            grid.addSimple(2, new JLabel(" "), this.okButton);
            LinearLayoutWidget offsetPanel = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[14], 0);
            this.offsetComboBox.addItem(strings[45]);
            comboSetup: {
                binItems: {
                    if (RefractionProject.getInstance().is3D()) {
                        for (int i = 1; i < 11; ++i) {
                            int binSize = 2 * i + 1;
                            String label = String.format(strings[48], binSize, binSize);
                            this.offsetComboBox.addItem(label);
                            if (flags != null) {
                                break comboSetup;
                            }
                        }
                        if (flags == null) {
                            break binItems;
                        }
                    }
                    for (int i = 1; i < 11; ++i) {
                        int binSize = 2 * i + 1;
                        String formatString = String.format(strings[58], binSize);
                        this.offsetComboBox.addItem(formatString);
                        if (flags != null) {
                            break comboSetup;
                        }
                    }
                }
                this.offsetComboBox.setSelectedIndex(1);
                offsetPanel.addComponent(this.offsetComboBox, 10);
                panel.createLabel(strings[26], 2, 0);
                panel.createLabel(strings[9], 2, 0);
                this.mapPanel.setScrollbarsVisible(false, false);
                this.mapPanel.setToolbarVisible(true);
                panel.addComponent(this.mapPanel, 10);
            }
            LinearLayoutWidget buttonPanel = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            this.recomputeButton = buttonPanel.createButton(strings[53], this, 0);
            buttonPanel.addStretch(10);
            this.pointHandler = new PointPicker(1);
            this.pointHandler.addListener(this);
            this.keyHandler = new KeyboardHandler();
            this.keyHandler.addListener(this);
            return panel;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected PaintableMarkers createOverlay(String layerName, String tableName, String baseMapName) {
        try {
            PaintableMarkers paintMarkers = new PaintableMarkers();
            String layerTableName = layerName + strings[21];
            String formatString = String.format(strings[39], tableName, baseMapName, layerTableName, layerName);
            DatabaseConnection db = this.getDatabase();
            Table_Abstract markerTable = db.queryTable(layerName, formatString, Pecos.B);
            paintMarkers.setTable(markerTable);
            paintMarkers.showLabels = false;
            paintMarkers.color = Color.BLACK;
            paintMarkers.symbol = Java2D_PointSymbol.Plus;
            paintMarkers.filled = false;
            paintMarkers.visible = true;
            paintMarkers.symbolSize = 3;
            paintMarkers.setXColumn(tableName);
            paintMarkers.setYColumn(baseMapName);
            return paintMarkers;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected DatabaseConnection getDatabase() {
        try {
            return RefractionProject.getInstance().database();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected boolean validateName() {
        try {
            String id = this.nameField.getText();
            if (id == null) {
                JOptionPane.showMessageDialog(null, strings[1], strings[33], 0);
                return false;
            }
            this.nameField.setText(id = Tools_Strings.removeCrap(id, true));
            if (id.length() < 2) {
                JOptionPane.showMessageDialog(null, strings[20], strings[13], 0);
                return false;
            }
            String path = RefractionProject.getInstance().gliProjectsPath() + "" + id;
            if (Tools_FileSystem.exists_path(path)) {
                JOptionPane.showMessageDialog(null, strings[8], strings[13], 0);
                return false;
            }
            if (id.equalsIgnoreCase(strings[55])) {
                JOptionPane.showMessageDialog(null, strings[16], strings[13], 0);
                return false;
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected void saveModel() {
        try {
            if (!this.validateName()) {
                return;
            }
            String id = this.nameField.getText();
            GLIRecord seq = new GLIRecord();
            seq.setName(id);
            RefractionProject.getInstance().addGLI(seq);
            this.dispose();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected boolean isValidTable(Table_Abstract table) {
        try {
            if (!table.column_exists(strings[15])) {
                return false;
            }
            if (!table.column_exists(strings[50])) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected boolean hasValidTables() {
        try {
            RefractionProject project = RefractionProject.getInstance();
            Table_Abstract pazTable = project.shotTable();
            Table_Abstract gazTable = project.receiverTable();
            try {
                if (!this.isValidTable(pazTable)) {
                    return false;
                }
                if (!this.isValidTable(gazTable)) {
                    return false;
                }
            }
            catch (Exception ex) {
                throw asException(ex);
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected void refreshViews() {
        try {
            this.refreshMap();
            this.refreshGatherPanel();
            this.refreshSection(false, false);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void refreshMap() {
        try {
            PaintCanvas canvas = this.mapPanel.canvas();
            try {
                canvas.removePaintables();
                canvas.resetView();
                if (this.basemapPaintable != null) {
                    canvas.addPaintable(this.basemapPaintable, -9999);
                }
            }
            catch (Exception ex) {
                throw asException(ex);
            }
            try {
                if (this.overlayPaintable != null) {
                    canvas.addPaintable(this.overlayPaintable, -9999);
                }
            }
            catch (Exception ex) {
                throw asException(ex);
            }
            try {
                GatherPaintable gatherPaint;
                SparseCmpGatherManager gathers;
                if (this.gatherCheckBox != null && this.gatherCheckBox.isSelected() && (gathers = RefractionProject.getInstance().sparseCmpGathers()).size() > 0) {
                    gatherPaint = new GatherPaintable(gathers);
                    canvas.addPaintable(gatherPaint, -9999);
                }
            }
            catch (Exception ex) {
                throw asException(ex);
            }
            GLIManager project = RefractionProject.getInstance().gliManager();
            canvas.addPaintable(project, -9999);
            canvas.view().setLayerType(RenderMode.LayerType.Basemap);
            canvas.updateView();
            canvas.resetView();
            canvas.zoomToFit();
            canvas.addUserEventHandler(this.pointHandler);
            canvas.addUserEventHandler(this.keyHandler);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void refreshSection(boolean updateModel, boolean recompute) {
        try {
            GLIManager project = RefractionProject.getInstance().gliManager();
            PaintCanvas canvas = this.sectionPanel.canvas();
            this.sectionPanel.setHorizontalTitle(strings[37]);
            this.sectionPanel.setVerticalTitle(strings[28]);
            CanvasOptions opts = new CanvasOptions();
            opts.showGrid = true;
            opts.showAxes = true;
            canvas.removePaintables();
            canvas.addPaintable(opts, 2000);
            if (recompute || this.currentModel != project.currentModel()) {
                this.currentModel = project.currentModel();
                if (this.currentModel != null) {
                    this.currentModel.setEdited(this.modelChanged);
                    if (this.currentModel.hasContent()) {
                        this.currentModel.color = Color.RED;
                    }
                }
            }
            if (this.currentModel != null) {
                canvas.addPaintable(this.currentModel, 2001);
            }
            if (updateModel) {
                this.selectionHandler.transferPicks(this.draftModel, true);
                this.draftModel.setEdited(this.modelChanged);
                if (this.draftModel.hasContent()) {
                    canvas.addPaintable(this.draftModel, 2000);
                }
            }
            canvas.view().setLayerType(RenderMode.LayerType.Inverted);
            canvas.updateView();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void updateTracesAtPoint() {
        int[] flags = FlowFlags.current();
        try {
            gatherLoaded: {
                sparseGather: {
                    binned2D: {
                        this.cmpX = this.pointHandler.worldX;
                        this.cmpY = this.pointHandler.worldY;
                        if (this.gatherCheckBox.isSelected()) {
                            break sparseGather;
                        }
                        if (!RefractionProject.getInstance().is3D()) {
                            break binned2D;
                        }
                        Grid3D_Conversion gridConversion = RefractionProject.getInstance().grid3D();
                        gridConversion.setWorldLocation(this.pointHandler.worldX, this.pointHandler.worldY);
                        int sortBy = this.offsetComboBox.getSelectedIndex();
                        this.traceEnsemble.clearTraces(false);
                        RefractionProject.getInstance().ensemble_Bin3D(this.traceEnsemble, gridConversion.P, gridConversion.Q, sortBy, true);
                        if (flags == null) {
                            break gatherLoaded;
                        }
                    }
                    CoordinateTransform ct = RefractionProject.getInstance().coordinateTransform();
                    int binIndex = ct.nearestBin(this.pointHandler.worldX, this.pointHandler.worldY);
                    int sortBy = this.offsetComboBox.getSelectedIndex();
                    this.cmpX = ct.binX(binIndex);
                    this.cmpY = ct.binY(binIndex);
                    this.traceEnsemble.clearTraces(false);
                    RefractionProject.getInstance().ensemble_Bin2D(this.traceEnsemble, binIndex, sortBy, true);
                    if (flags == null) {
                        break gatherLoaded;
                    }
                }
                SparseCmpGatherManager gathers = RefractionProject.getInstance().sparseCmpGathers();
                gathers.selectNearestCMP(this.pointHandler.worldX, this.pointHandler.worldY, this.traceEnsemble);
                this.cmpX = gathers.l;
                this.cmpY = gathers.m;
                RefractionProject.getInstance().prepareGather(this.traceEnsemble, true, true);
                RefractionProject.getInstance().finishGather(this.traceEnsemble);
            }
            GLIManager project = RefractionProject.getInstance().gliManager();
            double minimumSpacing = 300.0;
            if (RefractionProject.getInstance().units_feet()) {
                minimumSpacing = 1000.0;
            }
            this.estimatedVelocity = this.interpolateValue(this.cmpX, this.cmpY);
            project.selectLocation(this.cmpX, this.cmpY, this.estimatedVelocity, minimumSpacing);
            if (project.currentModel() != null) {
                project.currentModel().reductionEnabled = this.offsetSlider.isCheckSelected();
                project.currentModel().reductionVelocity = this.offsetSlider.getDoubleValue();
            }
            this.runSequence(true);
            PaintCanvas canvas = this.mapPanel.canvas();
            canvas.markDirty();
            canvas.repaint();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Inverse-distance weighted average of the shot and receiver values around the point.
    protected double interpolateValue(double x, double y) {
        int[] flags = FlowFlags.current();
        double dictTime;
        double totalWeight;
        try {
            dictTime = 0.0;
            totalWeight = 1.0E-50;
            double weight = 0.0;
            Table_Abstract shotTable = RefractionProject.getInstance().shotTable();
            Table_Abstract recTable = RefractionProject.getInstance().receiverTable();
            int col_px = shotTable.column_indexOfColumn(strings[5]);
            int col_py = shotTable.column_indexOfColumn(strings[6]);
            int col_travelTime = shotTable.column_indexOfColumn(strings[41]);
            int col_gx = recTable.column_indexOfColumn(strings[4]);
            int col_gy = recTable.column_indexOfColumn(strings[10]);
            int col_dictTime = recTable.column_indexOfColumn(strings[54]);
            int col_pcv = shotTable.column_indexOfColumn(strings[0]);
            int col_gcv = recTable.column_indexOfColumn(strings[29]);
            boolean rcv = false;
            int receiverStart;
            int i = 0;
            while (true) {
                if (i < shotTable.row_count()) {
                    rcv = shotTable.getBool(i, col_pcv);
                    receiverStart = rcv ? 1 : 0;
                    if (flags != null) {
                        break;
                    }
                    if (!rcv) {
                        double px = shotTable.getDouble(i, col_px);
                        double py = shotTable.getDouble(i, col_py);
                        double travelTime = shotTable.getDouble(i, col_travelTime);
                        double dx = x - px;
                        double dy = y - py;
                        double d2 = dx * dx + dy * dy;
                        weight = 1.0 / (1.0 + d2 * d2);
                        dictTime += weight * travelTime;
                        totalWeight += weight;
                    }
                    ++i;
                    if (flags == null) {
                        continue;
                    }
                }
                receiverStart = 0;
                break;
            }
            i = receiverStart;
            do {
                if (i >= recTable.row_count()) break;
                rcv = recTable.getBool(i, col_gcv);
                if (!rcv) {
                    double px = recTable.getDouble(i, col_gx);
                    double py = recTable.getDouble(i, col_gy);
                    double dt = recTable.getDouble(i, col_dictTime);
                    double dx = x - px;
                    double dy = y - py;
                    double d2 = dx * dx + dy * dy;
                    weight = 1.0 / (1.0 + d2 * d2);
                    dictTime += weight * dt;
                    totalWeight += weight;
                }
                ++i;
            } while (flags == null);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0.0;
        }
        return dictTime / totalWeight;
    }

    protected void runSequence(boolean refresh) {
        int[] flags = FlowFlags.current();
        try {
            sequenceRun: {
                if (this.traceEnsemble == null) {
                    this.resultEnsemble = null;
                    if (flags == null) {
                        break sequenceRun;
                    }
                }
                this.traceEnsemble.copyToOtherEnsemble(this.workEnsemble);
                this.resultEnsemble = this.sequenceWorker.work(this.workEnsemble);
            }
            this.applyShifts();
            if (refresh) {
                this.refreshGatherPanel();
                if (flags == null) {
                    return;
                }
            }
            this.gatherPanel.repaintPlot();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void applyShifts() {
        int[] flags = FlowFlags.current();
        try {
            if (this.resultEnsemble == null) {
                return;
            }
            if (!this.resultEnsemble.dictionary().containsEntry(strings[23], strings[18])) {
                return;
            }
            int offsetIndex = this.resultEnsemble.dictionary().getEntryIndex(strings[23], strings[18]);
            if (this.offsetSlider.isCheckSelected()) {
                double showInterval = this.offsetSlider.getDoubleValue();
                int i = 0;
                while (i < this.resultEnsemble.traceCount()) {
                    FloatArrayWrapper tmp = this.resultEnsemble.trace(i).data();
                    double offset = this.resultEnsemble.trace(i).header().getDouble(offsetIndex);
                    float shift = (float)(1000.0 * (offset / showInterval));
                    try {
                        tmp.addShiftToFirstSampleCoord(0.0f - shift);
                    }
                    catch (Exception ex) {
                        throw asException(ex);
                    }
                    ++i;
                    if (flags != null) {
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void refreshGatherPanel() {
        try {
            double frequencyMax = Tools_Widget.extractDouble(this.frequencyField, 2000.0, 10.0, 22000.0);
            this.gatherPanel.setTimeWindow(true, 0.0, frequencyMax);
            this.gatherPanel.setEnsemble(0, this.resultEnsemble);
            this.gatherPanel.setAxisLimits(0, true, 0.0, 0.0, true, 0.0, 0.0);
            this.gatherPanel.updatePlot();
            GLIManager project = RefractionProject.getInstance().gliManager();
            try {
                if (project.currentModel() != null) {
                    project.currentModel().setEdited(this.modelChanged);
                    this.gatherPanel.addOverlay(0, project.currentModel(), 1000);
                }
            }
            catch (Exception ex) {
                throw asException(ex);
            }
            this.gatherPanel.refresh();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void loadPaintables() {
        try {
            this.basemapPaintable = MarkerFactory.createMarkers(strings[56], strings[54]);
            this.overlayPaintable = MarkerFactory.createMarkers(strings[36], strings[54]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object silentState, Object data) {
        int[] flags = FlowFlags.current();
        try {
            GLIManager project = RefractionProject.getInstance().gliManager();
            if (silentState == this.selectionHandler) {
                this.statusLabel.setText(" ");
                this.modelChanged = false;
                if (this.selectionHandler.picking) {
                    boolean showPickCount = true;
                    if (!this.selectionHandler.isValid()) {
                        this.statusLabel.setForeground(Color.RED);
                        this.statusLabel.setText(this.selectionHandler.errorMessage());
                        if (flags == null) {
                            showPickCount = false;
                        }
                    }
                    if (showPickCount) {
                        this.statusLabel.setForeground(Color.BLUE);
                        String message = String.format(strings[11], (int)this.selectionHandler.pickCount());
                        this.statusLabel.setText(message);
                    }
                    this.refreshSection(true, false);
                }
                if (this.selectionHandler.finished) {
                    this.modelChanged = true;
                    if (project.currentModel() != null) {
                        this.selectionHandler.transferPicks(project.currentModel(), false);
                        this.selectionHandler.clearPicks();
                        project.updateModel();
                    }
                    this.refreshSection(false, true);
                    this.refreshGatherPanel();
                }
            }
            if (silentState == this.stringListCombo) {
                return;
            }
            if (silentState == this.rotationHandler) {
                double angle = 180.0 * this.rotationHandler.angle / 3.141592653589793;
                this.angleField.setText(Double.toString(angle));
                this.refreshViews();
            }
            if (silentState == this.traceRangeWidget) {
                this.sectionPanel.canvas().view().setHorizontalRange(this.traceRangeWidget.rangeMode(), this.traceRangeWidget.rangeMinimum(), this.traceRangeWidget.rangeMaximum());
                this.sectionPanel.canvas().updateView();
                return;
            }
            if (silentState == this.timeRangeWidget) {
                this.sectionPanel.canvas().view().setVerticalRange(this.timeRangeWidget.rangeMode(), this.timeRangeWidget.rangeMinimum(), this.timeRangeWidget.rangeMaximum());
                this.sectionPanel.canvas().updateView();
                return;
            }
            if (silentState == this.sourceSpacingWidget) {
                this.gatherPanel.setTraceRange(this.sourceSpacingWidget.rangeMode(), this.sourceSpacingWidget.rangeMinimum(), this.sourceSpacingWidget.rangeMaximum());
                return;
            }
            if (silentState == this.sequenceWorker) {
                if (this.sequenceWorker.f.e) {
                    this.runSequence(false);
                }
                return;
            }
            // 82 is the 'R' key: redraw the map
            if (silentState == this.keyHandler && this.keyHandler.keyCode == 82) {
                this.refreshMap();
                this.mapPanel.canvas().repaint();
            }
            if (silentState == this.pointHandler) {
                this.updateTracesAtPoint();
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    @Override
    public void handleParameterWidgetChanged(Object src) {
        try {
            if (src == this.offsetSlider) {
                this.selectionHandler.reductionEnabled = this.offsetSlider.isCheckSelected();
                this.selectionHandler.reductionVelocity = this.offsetSlider.getDoubleValue();
                GLIManager project = RefractionProject.getInstance().gliManager();
                try {
                    if (project.currentModel() != null) {
                        project.currentModel().reductionEnabled = this.offsetSlider.isCheckSelected();
                        project.currentModel().reductionVelocity = this.offsetSlider.getDoubleValue();
                    }
                }
                catch (Exception ex) {
                    throw asException(ex);
                }
                this.runSequence(false);
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == this.angleField) {
                this.refreshViews();
                return;
            }
            if (e.getSource() == this.dataNameField) {
                this.refreshViews();
                return;
            }
            if (e.getSource() == this.outputField) {
                this.refreshViews();
                return;
            }
            if (e.getSource() == this.cancelButton) {
                this.dispose();
                return;
            }
            if (e.getSource() == this.okButton) {
                this.saveModel();
                return;
            }
            if (e.getSource() == this.recomputeButton) {
                GLIManager project = RefractionProject.getInstance().gliManager();
                project.reset();
                this.traceEnsemble.clearTraces(true);
                this.runSequence(true);
                this.refreshMap();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return;
        }
    }

    private static Exception asException(Exception exception) {
        return exception;
    }
}
