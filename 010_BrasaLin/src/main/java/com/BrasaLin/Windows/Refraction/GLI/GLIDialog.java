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
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Math.SectionGeometry;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.GLI.GliEstimator;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.GLI.ModelLayer;
import com.BrasaLin.Tools.ComponentKind;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceViewer;
import com.BrasaLin.Windows.Java2D.AxisTransform;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.GraphView;
import com.BrasaLin.Windows.Java2D.MarkerWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleViewer;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderSource;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintSettingsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.HighlightStyle;
import com.BrasaLin.Windows.Java2D.Paintables.SparseGatherLayer;
import com.BrasaLin.Windows.Java2D.Paintables.TableLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AngleWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ValidatedPicker;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;
import com.BrasaLin.Windows.Shared.LayerWidgetPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class GLIDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener
{
    public boolean dirty = false;

    protected Canvas2D overlayPanel;
    protected ChoiceGroupWidget parameterWidget;
    protected ComboStringListWrapper comboList = new ComboStringListWrapper();

    protected javax.swing.JLabel infoLabel;
    protected javax.swing.JLabel statusLabel;

    protected javax.swing.JLabel minLabel;
    protected javax.swing.JLabel maxLabel;
    protected javax.swing.JLabel stepLabel;
    protected javax.swing.JLabel unitLabel;
    protected javax.swing.JLabel countLabel;

    protected javax.swing.JTextField angleField;
    protected javax.swing.JTextField shotField;
    protected javax.swing.JTextField receiverField;
    protected javax.swing.JTextField nameField;
    protected javax.swing.JTextField spacingField;

    protected javax.swing.JButton saveButton;
    protected javax.swing.JButton cancelButton;
    protected javax.swing.JButton recomputeButton;

    protected javax.swing.JCheckBox sparseCheckBox;

    protected javax.swing.JComboBox<String> offsetCombo;

    protected AngleWidget rotationWidget;

    protected ValidatedPicker pickHandler;
    protected PointPicker pointPicker;
    protected KeyHandler keyHandler;

    protected MarkerWidget zoomWidget;
    protected MarkerWidget startWidget;
    protected MarkerWidget endWidget;

    protected SliderWidget shiftSlider;

    protected EnsembleViewer traceViewer;
    protected PaintSettingsWidget ensembleSelector;

    protected SequenceViewer sequenceViewer;
    protected EnsembleWorker_Sequence sequenceWorker;

    protected Canvas2D mapPanel;
    protected Canvas2D sectionPanel;

    protected TableLayer shotLayer;
    protected TableLayer receiverLayer;

    protected double cmpX;
    protected double cmpY;
    protected double estimatedVelocity;

    protected Ensemble traceEnsemble;
    protected Ensemble workingEnsemble;
    protected Ensemble resultEnsemble;

    protected ModelLayer workingModel;
    protected ModelLayer displayedModel;
    protected boolean invertedDisplay;

    protected boolean ready;

    private static final String[] strings;

    // Decodes the packed string table used by this dialog.
    static
    {
        String[] decoded = new String[59];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\r';
        int position = -1;
        outer:
        while (true)
        {
            int key = 96;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 95;
                            break;
                        case 1:
                            mask = 112;
                            break;
                        case 2:
                            mask = 68;
                            break;
                        case 3:
                            mask = 86;
                            break;
                        case 4:
                            mask = 77;
                            break;
                        case 5:
                            mask = 78;
                            break;
                        default:
                            mask = 14;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (pass == 0)
                {
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength)
                    {
                        chunkLength = packed.charAt(position);
                    }
                    else
                    {
                        strings = decoded;
                        break outer;
                    }
                }
                else
                {
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength)
                    {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0003';
                    position = -1;
                }
                key = 62;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }

    public GLIDialog()
    {
        String[] str = strings;

        infoLabel = new javax.swing.JLabel(str[33]);
        statusLabel = new javax.swing.JLabel("");

        minLabel = new javax.swing.JLabel("", javax.swing.SwingConstants.RIGHT);
        maxLabel = new javax.swing.JLabel("", javax.swing.SwingConstants.RIGHT);
        stepLabel = new javax.swing.JLabel("", javax.swing.SwingConstants.RIGHT);
        unitLabel = new javax.swing.JLabel("", javax.swing.SwingConstants.RIGHT);
        countLabel = new javax.swing.JLabel("", javax.swing.SwingConstants.RIGHT);

        angleField = new javax.swing.JTextField("");

        shotField = new javax.swing.JTextField(str[10]);
        receiverField = new javax.swing.JTextField(str[57]);


        nameField = new javax.swing.JTextField("");
        spacingField = new javax.swing.JTextField(str[40]);

        offsetCombo = new javax.swing.JComboBox<String>();

        rotationWidget = new AngleWidget();
        pickHandler = new ValidatedPicker();

        mapPanel = new Canvas2D(false);
        sectionPanel = new Canvas2D(false);

        shotLayer = null;
        receiverLayer = null;

        traceEnsemble = new Ensemble();
        workingEnsemble = new Ensemble();
        resultEnsemble = new Ensemble();

        workingModel = new ModelLayer();
        displayedModel = null;

        ready = false;

        try
        {
            getContentPane().setLayout(new java.awt.BorderLayout());

            workingModel.active = false;

            javax.swing.JSplitPane splitPane = new javax.swing.JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT);

            JComponent seqComponent = createSequencePanel();
            splitPane.setLeftComponent(seqComponent);

            JComponent leftComponent = createSplitPanel();
            splitPane.setRightComponent(leftComponent);

            loadLayers();
            redrawMap();

            getContentPane().add(splitPane, str[19]);

            setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);

            setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

            setSize(950, 750);
            setTitle(str[21]);
            setLocationRelativeTo(null);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void populateComboList()
    {
        try
        {
            ArrayList<String> nameList = RefractionModel.getInstance().getModelNames();
            comboList.setStringArray(nameList);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void showDialog()
    {
        try
        {
            dirty = false;
            refreshAll();
            setVisible(true);
            requestFocus();
       }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected JComponent createSequencePanel()
    {
        try
        {
            String[] str = strings;

            sequenceViewer = new SequenceViewer(str[41], EnsembleWorker_Sequence.SequenceType.Interactive);

            sequenceWorker = sequenceViewer.getWorker();
            sequenceWorker.addListener(this);

            LinearLayoutWidget paintWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            ensembleSelector = new PaintSettingsWidget(null);
            ensembleSelector.setCheckBoxes(false, true);
            ensembleSelector.setFlagSelected(true);
            ensembleSelector.selectSecondRadio();

            paintWidget.addComponent(ensembleSelector, 0);

            paintWidget.addStretch(10);

            Tools_FontChanger.changeSizeOfFont(paintWidget, -2, null, true);

            LayerWidgetPanel paint48 = new LayerWidgetPanel();

            paint48.addTab(ComponentKind.Basemap, createControlPanel(), str[13]);
            paint48.addTab(ComponentKind.Sequence, sequenceViewer, str[4]);
            paint48.addTab(ComponentKind.Wiggle, paintWidget, str[38]);

            return paint48;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createSplitPanel()
    {
        try
        {
            javax.swing.JSplitPane splitPane = new javax.swing.JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT);

            JComponent tracePanel = createTracePanel();
            splitPane.setLeftComponent(tracePanel);

            JComponent offsetPanel = createOffsetPanel();
            splitPane.setRightComponent(offsetPanel);

            return splitPane;

       }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createTracePanel()
    {
        try
        {
            LinearLayoutWidget predictedPanel = LinearLayoutWidget.vert(0, null);

            LinearLayoutWidget tracePanel = predictedPanel.createHorizontal(0, null, 0);

            String[] str = strings;

            zoomWidget = new MarkerWidget(str[35], str[6]);
            zoomWidget.getNotifier().addListener(this);

            tracePanel.addComponent(zoomWidget, 2);

            shiftSlider = new SliderWidget(this, str[47], str[49], 0, 3000.0, 1000.0, 22000.0);

            tracePanel.addComponent(shiftSlider, 3);

            traceViewer = new EnsembleViewer(1);

            traceViewer.setSelection(0, 0);
            traceViewer.displayMode = 0;
            traceViewer.setAxisSource(HeaderSource.TraceHeader);
            traceViewer.setAxisLabels(str[3], str[18]);
            traceViewer.setPaintSettings(ensembleSelector);

            predictedPanel.addComponent(statusLabel, 0);
            predictedPanel.addComponent(traceViewer, 10);

            traceViewer.initialize();

            traceViewer.setEventHandler(0, pickHandler);
            pickHandler.addListener(this);

            return predictedPanel;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createOffsetPanel()
    {
        try
        {
            LinearLayoutWidget topPanel = LinearLayoutWidget.vert(0, null);

            LinearLayoutWidget sectionPanel = topPanel.createHorizontal(0, null, 0);

            String[] ops = strings;

            startWidget = new MarkerWidget(ops[16], ops[34]);

            startWidget.getNotifier().addListener(this);
            sectionPanel.addComponent(startWidget, 2);

            endWidget = new MarkerWidget(ops[0], ops[34]);

            endWidget.getNotifier().addListener(this);
            sectionPanel.addComponent(endWidget, 2);

            this.sectionPanel.setToolbarVisible(false);
            topPanel.addComponent(this.sectionPanel, 10);

            return topPanel;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createControlPanel()
    {
        final int[] offset = FlowMarkers.marker();

        try
        {
            LinearLayoutWidget paint37 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            String[] str = strings;

            sparseCheckBox = new javax.swing.JCheckBox(str[30]);

            sparseOption:
            {
                if (RefractionModel.getInstance().is3D())
                {
                    LinearLayoutWidget formWizardPanel = paint37.createVertical(3, str[5], 0);

                    formWizardPanel.addComponent(sparseCheckBox, 0);
                    formWizardPanel.createLabel(str[45], 0, 0);

                    SparseCmpGatherManager sparseEnsembleManager = RefractionModel.getInstance().getSparseGatherManager();

                    sparseCheckBox.setSelected(sparseEnsembleManager.valid());
                    sparseCheckBox.setEnabled(sparseEnsembleManager.valid());

                    sparseCheckBox.addActionListener(this);

                    if (offset == null) break sparseOption;
                }

                sparseCheckBox.setSelected(false);
                sparseCheckBox.setEnabled(false);
            }

            str = strings;

            saveButton = new javax.swing.JButton(str[43]);
            saveButton.addActionListener(this);

            spacingField.addActionListener(this);
            nameField.addActionListener(this);

            GridLayoutWidget formWizardPanel = paint37.createGridLayoutWidget(0, str[7], 0);

            formWizardPanel.addSimple(0, new javax.swing.JLabel(str[25]), nameField);
            formWizardPanel.addSimple(1, new javax.swing.JLabel(str[32]), spacingField);

            formWizardPanel.addSimple(2, new javax.swing.JLabel(" "), saveButton);

            LinearLayoutWidget offsetPanel = paint37.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, str[51], 0);

            offsetCombo.addItem(str[31]);

            comboSetup:
            {
                if (RefractionModel.getInstance().is3D())
                {
                    for (int i=1; i<11; i++)
                    {
                        int size = 2 * i + 1;

                        String text = String.format(strings[8], size, size);

                        offsetCombo.addItem(text);

                        if (offset != null) break comboSetup;

                    }
                }
                else
                {
                    for (int i=1; i<11; i++)
                    {
                        int size = 2 * i + 1;

                        String text = String.format(strings[50], size);

                        offsetCombo.addItem(text);

                        if (offset != null) break comboSetup;
                    }
                }

                offsetCombo.setSelectedIndex(1);
                offsetPanel.addComponent(offsetCombo, 10);

                String[] textStr = strings;

                paint37.createLabel(textStr[2], 2, 0);

                paint37.createLabel(textStr[23], 2, 0);

                mapPanel.setScrollable(false, false);
                mapPanel.setToolbarVisible(true);

                paint37.addComponent(mapPanel, 10);
            }

            LinearLayoutWidget lastRow = paint37.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

            recomputeButton = lastRow.createButton(strings[37], this, 0);

            lastRow.addStretch(10);

            pointPicker = new PointPicker(1);
            pointPicker.addListener(this);

            keyHandler = new KeyHandler();
            keyHandler.addListener(this);

            return paint37;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected TableLayer createPointLayer(String name, String xField, String yField)
    {
        try
        {
            TableLayer pointLayer = new TableLayer();

            String[] str = strings;

            String tableName = name + str[12];
            String query = String.format(str[58], xField, yField, tableName, name);

            Table_Abstract pointTable = getDataSource().loadTable(name, query, Pecos.B);

            pointLayer.setTable(pointTable);

            pointLayer.showLines = false;
            pointLayer.pointColor = java.awt.Color.BLACK;
            pointLayer.pointSymbol = Java2D_PointSymbol.Plus;
            pointLayer.showLabels = false;
            pointLayer.showPoints = true;
            pointLayer.pointSize = 3;

            pointLayer.setXColumn(xField);
            pointLayer.setYColumn(yField);

            return pointLayer;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JdbcSession getDataSource()
    {
        try
        {
            return RefractionModel.getInstance().getDatabase();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected boolean validateName()
    {
        try
        {
            String name = nameField.getText();

            if (name == null)
            {
                String[] str = strings;

                JOptionPane.showMessageDialog(null, str[26], str[52], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            name = Tools_Strings.removeCrap(name, true);
            nameField.setText(name);

            if (name.length() < 2)
            {
                String[] str = strings;

                JOptionPane.showMessageDialog(null, str[42], str[27], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            String tempPath = RefractionModel.getInstance().gliProjectsPath() + "" + name;

            if (Tools_FileSystem.exists_path(tempPath))
            {
                String[] str = strings;

                JOptionPane.showMessageDialog(null, str[9], str[27], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            String[] str = strings;

            if (name.equalsIgnoreCase(str[14]))
            {
                JOptionPane.showMessageDialog(null, str[46], str[27], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    protected void saveAndClose()
    {
        try
        {
            if (!validateName()) return;

            String name = nameField.getText();

            GliModel params = new GliModel();

            params.setName(name);

            RefractionModel.getInstance().addModel(params);

            dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected boolean hasRequiredColumns(Table_Abstract table)
    {
        try
        {
            String[] str = strings;

            if (!table.column_exists(str[48])) return false;

            if (!table.column_exists(str[20])) return false;

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    protected boolean hasShotAndReceiverColumns()
    {
        try
        {
            RefractionModel rz = RefractionModel.getInstance();

            Table_Abstract shotTable = rz.shotTable();
            Table_Abstract receiverTable = rz.receiverTable();

            if (!hasRequiredColumns(shotTable)) return false;

            if (!hasRequiredColumns(receiverTable)) return false;

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    protected void refreshAll()
    {
        try
        {
            redrawMap();
            redrawTraces();

            redrawSection(false, false);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void redrawMap()
    {
        try
        {
            GraphView view = mapPanel.getView();

           try
            {
                view.clearLayers();
                view.resetZoom();

                if (shotLayer != null)
                {
                    view.addLayer(shotLayer, -9999);
                }
            }
            finally
            {
            }

            try
            {
                if (receiverLayer != null)
                {
                    view.addLayer(receiverLayer, -9999);
                }
            }
            finally
            {
            }

            try
            {
                if ((sparseCheckBox != null) && (sparseCheckBox.isSelected()))
                {
                    SparseCmpGatherManager gatherManager = RefractionModel.getInstance().getSparseGatherManager();

                    if (gatherManager.size() > 0)
                    {
                        SparseGatherLayer gatherLayer = new SparseGatherLayer(gatherManager);

                        view.addLayer(gatherLayer, -9999);
                    }
                }
            }
            finally
            {
            }

            GliEstimator rz = RefractionModel.getInstance().getGliEstimator();

            view.addLayer(rz, -9999);

            view.getTransform().setOrientation(AxisTransform.Orientation.Basemap);

            view.fitToData();
            view.resetZoom();
            view.updateBounds();

            view.addEventHandler(pointPicker);
            view.addEventHandler(keyHandler);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void redrawSection(boolean redrawWorking, boolean redrawModel)
    {
        try
        {
            GliEstimator rz = RefractionModel.getInstance().getGliEstimator();

            GraphView view = sectionPanel.getView();

            String[] str = strings;

            sectionPanel.setHorizontalLabel(str[39]);
            sectionPanel.setVerticalLabel(str[55]);

            HighlightStyle highPx = new HighlightStyle();

            try
            {
                highPx.drawFrame = true;
                highPx.drawGrid = true;

                view.clearLayers();
                view.addLayer(highPx, 2000);

                if (redrawModel || (displayedModel != rz.getModel()))
                {
                    displayedModel = rz.getModel();

                    double velMin = 0;

                    if (invertedDisplay) velMin = 1;

                    try
                    {
                        if (displayedModel != null)
                        {
                            displayedModel.setInverted(invertedDisplay);

                            if (displayedModel.hasPoints())
                            {
                                displayedModel.lineColor = Color.RED;
                            }
                        }
                    }
                    finally
                    {
                    }
                }

               try
                {
                    if (displayedModel != null)
                    {
                        view.addLayer(displayedModel, 2001);
                    }
                }
                finally
                {
               }

                try
                {
                    if (redrawWorking)
                    {
                        pickHandler.syncModel(workingModel, true);                        workingModel.setInverted(invertedDisplay);

                        if (workingModel.hasPoints())
                        {
                            view.addLayer(workingModel, 2000);
                        }
                    }
                }
                finally
                {
                }

                view.getTransform().setOrientation(AxisTransform.Orientation.Inverted);
                view.fitToData();
            }
            finally
           {
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void updateEnsembleAtPoint()
    {
        final int[] offset = FlowMarkers.marker();

        try
        {
            try
            {
                loadGather:
                {
                    sparseGather:
                    {
                        sectionGather:
                        {
                            cmpX = pointPicker.pickedX;
                            cmpY = pointPicker.pickedY;

                            if (sparseCheckBox.isSelected()) break sparseGather;

                            if (!RefractionModel.getInstance().is3D()) break sectionGather;

                            Grid3D_Conversion grid3d = RefractionModel.getInstance().getGrid3D();

                            grid3d.setWorldLocation(pointPicker.pickedX, pointPicker.pickedY);

                            int selectedIndex = offsetCombo.getSelectedIndex();

                            traceEnsemble.clearTraces(false);

                            RefractionModel.getInstance().ensemble_Bin3D(traceEnsemble, grid3d.P, grid3d.Q, selectedIndex, true);

                            if (offset == null) break loadGather;
                        }

                        SectionGeometry sectionGeom = RefractionModel.getInstance().getSectionGeometry();
                        int sectionIndexer = sectionGeom.nearestIndex(pointPicker.pickedX, pointPicker.pickedY);

                        int selectedIndex = offsetCombo.getSelectedIndex();

                        cmpX = sectionGeom.getX(sectionIndexer);
                        cmpY = sectionGeom.getY(sectionIndexer);

                        traceEnsemble.clearTraces(false);

                        RefractionModel.getInstance().ensemble_Bin2D(traceEnsemble, sectionIndexer, selectedIndex, true);

                        if (offset == null) break loadGather;
                    }

                    SparseCmpGatherManager sparseEnsembler = RefractionModel.getInstance().getSparseGatherManager();
                    sparseEnsembler.selectNearestCMP(pointPicker.pickedX, pointPicker.pickedY, traceEnsemble);

                    cmpX = sparseEnsembler.l;
                    cmpY = sparseEnsembler.m;

                    RefractionModel.getInstance().prepareEnsemble(traceEnsemble, true, true);
                    RefractionModel.getInstance().finishEnsemble(traceEnsemble);
                }
            }
            finally
            {
            }

            GliEstimator rz = RefractionModel.getInstance().getGliEstimator();

            double rayDistance = 300;

            if (RefractionModel.getInstance().units_feet()) rayDistance = 1000;

            estimatedVelocity = estimateVelocity(cmpX, cmpY);

            double[] location = null;

            rz.estimateAt(cmpX, cmpY, estimatedVelocity, rayDistance);

            try
            {
                if (rz.getModel() != null)
                {
                    rz.getModel().shiftEnabled = shiftSlider.isCheckSelected();
                    rz.getModel().shiftVelocity = shiftSlider.getDoubleValue();
                }
            }
            finally
            {
            }

            recomputeModel(true);

            GraphView view = mapPanel.getView();
            view.refreshLayers();
            view.repaint();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected double estimateVelocity(double cmpX, double cmpY)
    {
        final int[] offset = FlowMarkers.marker();

        try
        {
            double num = 0;
            double denom = 1e-50;

            Table_Abstract shotTable = RefractionModel.getInstance().shotTable();
            Table_Abstract receiverTable = RefractionModel.getInstance().receiverTable();

            String[] str = strings;

            int shotXindex = shotTable.column_indexOfColumn(str[44]);
            int shotYindex = shotTable.column_indexOfColumn(str[24]);
            int shotValIndex = shotTable.column_indexOfColumn(str[22]);

            int recXindex = receiverTable.column_indexOfColumn(str[15]);
            int recYindex = receiverTable.column_indexOfColumn(str[1]);
            int recValIndex = receiverTable.column_indexOfColumn(str[22]);

            int shotUseIndex = shotTable.column_indexOfColumn(str[11]);
            int recUseIndex = receiverTable.column_indexOfColumn(str[29]);

            int receiverStart = 0;

            for (int i=0; i<shotTable.row_count(); i++)
            {
                boolean use = shotTable.getBool(i, shotUseIndex);

                if (offset != null)
                {
                    receiverStart = use ? 1 : 0;
                    break;
                }

                if (use) continue;

                double x = shotTable.getDouble(i, shotXindex);
                double y = shotTable.getDouble(i, shotYindex);
                double val = shotTable.getDouble(i, shotValIndex);

                double dx = cmpX - x;
                double dy = cmpY - y;
                double dis = (dx*dx + dy*dy);
                double aim = 1 / (1 + dis * dis);

                num += aim * val;
                denom += aim;
            }
            for (int i=receiverStart; i<receiverTable.row_count(); i++)
            {
                boolean del = receiverTable.getBool(i, recUseIndex);

                if (!del)
                {
                    double x = receiverTable.getDouble(i, recXindex);
                    double y = receiverTable.getDouble(i, recYindex);
                    double val = receiverTable.getDouble(i, recValIndex);

                    double dx = cmpX - x;
                    double dy = cmpY - y;
                    double dis = (dx*dx + dy*dy);
                    double aim = 1 / (1 + dis * dis);

                    num += aim * val;
                    denom += aim;
                }
                if (offset != null) break;
            }

            return num / denom;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return 0.0;
        }
    }

    protected void recomputeModel(boolean refreshTraces)
    {
        final int[] offset = FlowMarkers.marker();

        try
        {
            try
            {
                prepareResult:
                {
                    if (traceEnsemble == null)
                    {
                        resultEnsemble = null;

                        if (offset == null) break prepareResult;
                    }

                    traceEnsemble.copyToOtherEnsemble(workingEnsemble);

                    resultEnsemble = sequenceWorker.work(workingEnsemble);
                }
            }
            finally
            {
            }

            applyStaticShifts();

            if (refreshTraces)
            {
                redrawTraces();
                if (offset == null) return;
            }

            traceViewer.repaintTraces();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void applyStaticShifts()
    {
        final int[] offset = FlowMarkers.marker();

        try
        {
            if (resultEnsemble == null) return;

            String[] str = strings;

            if (!resultEnsemble.dictionary().containsEntry(str[17], str[53])) return;

            int offHd = resultEnsemble.dictionary().getEntryIndex(str[17], str[53]);

            if (shiftSlider.isCheckSelected())
            {
                double altVel = shiftSlider.getDoubleValue();

                for (int n=0; n<resultEnsemble.traceCount(); n++)
                {
                    FloatArrayWrapper data = resultEnsemble.trace(n).data();

                    double traceOffset = resultEnsemble.trace(n).header().getDouble(offHd);

                    float shift = (float)(1000 * (traceOffset / altVel));

                    try
                    {
                        data.addShiftToFirstSampleCoord(0f - shift);
                        if (offset != null) return;
                    }
                    finally
                    {

                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void redrawTraces()
    {
        try
        {
            double traceGap = Tools_Widget.extractDouble(spacingField, 2000.0, 10.0, 22000.0);

            traceViewer.setTraceSpacing(true, 0.0, traceGap);
            traceViewer.setEnsemble(0, resultEnsemble);

            traceViewer.setAxisRanges(0, true, 0.0, 0.0, true, 0.0, 0.0);

            traceViewer.rescale();

            GliEstimator rz = RefractionModel.getInstance().getGliEstimator();

            try
            {
                if (rz.getModel() != null)
                {
                    rz.getModel().setInverted(invertedDisplay);

                    traceViewer.addOverlay(0, rz.getModel(), 1000);
                }
            }
            finally
            {
            }

            traceViewer.repaintAll();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void loadLayers()
    {
        try
        {
            String[] str = strings;

            shotLayer = ContextRegistry.createPointLayer(str[54], str[28]);
            receiverLayer = ContextRegistry.createPointLayer(str[36], str[22]);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object sender, Object data)
    {
        final int[] offset = FlowMarkers.marker();

        try
        {
            GliEstimator rz = RefractionModel.getInstance().getGliEstimator();

            try
            {
                if (sender == pickHandler)
                {
                    try
                    {
                        String message;

                        statusLabel.setText(" ");

                        invertedDisplay = false;

                        if (pickHandler.pickAdded)
                        {
                            countMessage:
                            {
                                if (!pickHandler.picksValid())
                                {
                                    statusLabel.setForeground(java.awt.Color.RED);
                                    statusLabel.setText(pickHandler.getErrorMessage());

                                    if (offset == null) break countMessage;
                                }

                                statusLabel.setForeground(java.awt.Color.BLUE);
                                message = String.format(strings[56], (int) pickHandler.getPickCount());

                                statusLabel.setText(message);
                            }

                            redrawSection(true, false);
                        }

                        if (pickHandler.pickDeleted)
                        {
                            invertedDisplay = true;

                            try
                            {
                                if (rz.getModel() != null)
                                {
                                    pickHandler.syncModel(rz.getModel(), false);
                                    pickHandler.clearPicks();

                                    rz.applyEdits();
                                }
                            }
                            finally
                            {
                            }

                            redrawSection(false, true);
                            redrawTraces();
                        }
                    }
                    finally
                    {
                    }
                }
            }
            finally
            {

            }

            if (sender == comboList) { return; }

            if (sender == rotationWidget)
            {
                double degrees = 180 * rotationWidget.angle / Math.PI;

                angleField.setText(java.lang.Double.toString(degrees));
                refreshAll();
            }

            if (sender == startWidget)
            {
                sectionPanel.getView().getTransform().setHorizontalRange(startWidget.getStart(), startWidget.getEnd(), startWidget.getStep());

                sectionPanel.getView().fitToData();

                return;
            }

            if (sender == endWidget)
            {
                sectionPanel.getView().getTransform().setVerticalRange(endWidget.getStart(), endWidget.getEnd(), endWidget.getStep());

                sectionPanel.getView().fitToData();

                return;
            }

            if (sender == zoomWidget)
            {
                traceViewer.setZoom(zoomWidget.getStart(), zoomWidget.getEnd(), zoomWidget.getStep());
                return;
            }

            try
            {
                if (sender == sequenceWorker)
                {
                    try
                    {
                        if (sequenceWorker.f.e)
                        {
                            recomputeModel(false);
                        }

                        return;
                    }
                    finally
                    {
                    }
                }
            }
            finally
            {
            }

            try
            {
                if (sender == keyHandler)
                {
                    try
                    {
                        if (keyHandler.keyCode == java.awt.event.KeyEvent.VK_R)
                        {
                            redrawMap();
                            mapPanel.getView().repaint();
                        }
                    }
                    finally
                    {
                    }
                }
            }
            finally
            {
            }

            if (sender == pointPicker)
            {
                updateEnsembleAtPoint();
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
    }

    @Override
    public void handleParameterWidgetChanged(Object sender)
    {
		  try
			{
				if (sender == shiftSlider)
				{
					pickHandler.shiftEnabled = shiftSlider.isCheckSelected();
					pickHandler.shiftVelocity = shiftSlider.getDoubleValue();

					GliEstimator rz = RefractionModel.getInstance().getGliEstimator();

					try
					{
						if (rz.getModel() != null)
						{
							rz.getModel().shiftEnabled = shiftSlider.isCheckSelected();
							rz.getModel().shiftVelocity = shiftSlider.getDoubleValue();
						}
					}
					finally
					{
					}

					recomputeModel(false);
				}
		  }
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if (event.getSource() == angleField)
            {
                refreshAll();
                return;
            }

            if (event.getSource() == shotField)
            {
                refreshAll();
                return;
            }

            if (event.getSource() == receiverField)
            {
                refreshAll();
                return;
            }

            if (event.getSource() == cancelButton)
            {
                dispose();
                return;
            }

            if (event.getSource() == saveButton)
            {
                saveAndClose();
                return;
            }

            if (event.getSource() != recomputeButton) return;

            GliEstimator rz = RefractionModel.getInstance().getGliEstimator();

            rz.reset();

            traceEnsemble.clearTraces(true);
            recomputeModel(true);

            redrawMap();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
