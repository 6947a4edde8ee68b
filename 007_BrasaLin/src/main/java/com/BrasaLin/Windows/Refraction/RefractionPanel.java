package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.CmpGeometry;
import com.BrasaLin.Data.TraceTable.ModelTraceGenerator;
import com.BrasaLin.Data.TraceTable.TraceExporter;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.ProjectContext;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.PickOverlay;
import com.BrasaLin.Windows.Java2D.AxisOrientation;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.RangeControl;
import com.BrasaLin.Windows.Java2D.Paintables.DisplayOptions;
import com.BrasaLin.Windows.Java2D.Paintables.MediumSource;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.Paintables.ReferenceLine;
import com.BrasaLin.Windows.Java2D.Paintables.TraceLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CustomHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DataHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseTracker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

// Left side: options and the map with a reset button.
// Right side: tabbed trace and model plots plus a ray plot.
// Clicking the map loads the traces of the nearest shot or bin.
public class RefractionPanel extends JSplitPane implements GenericObjectListener.Listener, IParameterWidgetListener, ActionListener, ITraceTableScannerMonitor {
    private static final String[] strings;

    // decodes the string table
    static {
        String[] decoded = new String[53];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0004';
        int pos = -1;
        outer:
        while (true) {
            int key = 35;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 77;
                            break;
                        case 1:
                            mask = 103;
                            break;
                        case 2:
                            mask = 109;
                            break;
                        case 3:
                            mask = 121;
                            break;
                        case 4:
                            mask = 71;
                            break;
                        case 5:
                            mask = 52;
                            break;
                        default:
                            mask = 25;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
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
                        dataLength = ""
                                .length();
                        chunkLength = '\u0015';
                        pos = -1;
                        break;
                }
                key = 28;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
    }

    protected CanvasHolder mapView = new CanvasHolder(false);
    protected CanvasHolder inversionView = new CanvasHolder(false);
    protected RangeControl startPoint;
    protected RangeControl endPoint;
    protected JButton resetButton;
    protected JTabbedPane tabbedPane = new JTabbedPane();
    protected PickOverlay interactiveModel = new PickOverlay();

    protected LinearLayoutWidget inputPanel;
    protected GridLayoutWidget parameterGrid;
    protected JTextField velocityField = new JTextField(strings[0]);
    protected JTextField offsetField = new JTextField(strings[37]);
    protected JButton startButton;
    protected JButton actionButton;
    protected JProgressBar runProgress = new JProgressBar();

    protected JRadioButton inversionRadio = new JRadioButton(strings[27]);
    protected JRadioButton firstModeRadio = new JRadioButton(strings[4]);
    protected JRadioButton secondModeRadio = new JRadioButton(strings[32]);
    protected ButtonGroup modeGroup = new ButtonGroup();
    protected JCheckBox reverseCheckBox = new JCheckBox(strings[23]);
    protected JTextField frequencyField = new JTextField(strings[47]);
    protected JButton exportButton;
    protected ComboStringListWrapper tableCombo;
    protected JProgressBar tableProgress = new JProgressBar();
    protected JProgressBar activeProgress;

    protected JComboBox<String> binCombo = new JComboBox<>();
    protected ComboStringListWrapper columnCombo;

    protected PaintableLayer baseLayer = null;
    protected PaintableLayer overlayLayer = null;
    protected MouseTracker clickHandler;
    protected CustomHandler keyHandler;
    protected String selectedColumn = "";

    protected Ensemble ensemble = new Ensemble();
    protected TraceLayer traceLayer = new TraceLayer();
    protected ReferenceLine referenceLine = new ReferenceLine();
    protected DataHandler dataHandler = new DataHandler();
    protected ProjectContext refractionModel = new ProjectContext();
    protected double clickX;
    protected double clickY;
    protected RangeControl yRangeWidget;
    protected RangeControl xRangeWidget;

    protected CanvasHolder rayPlot = new CanvasHolder(false);

    public RefractionPanel() {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try {
            RefractionProject refract = RefractionProject.instance();
            refractionModel.initialize(refract.storage());
            selectedColumn = strings[30];

            // plots and plot controls
            setRightComponent(createMainSplit());

            // options and map plot
            setLeftComponent(createLeftPane());

            // load overlays and draw the map
            loadOverlays();
            refreshMapView();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected JComponent createMainSplit() {
        try {
            JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            mainSplit.setLeftComponent(createControlTabs());
            mainSplit.setRightComponent(createRangeControls());
            mainSplit.setOneTouchExpandable(true);

            return mainSplit;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected JComponent createRangeControls() {
        try {
            LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget range = panel.createHorizontal(0, null, 0);

            String[] localRef = strings;
            xRangeWidget = new RangeControl(localRef[24], localRef[33]);
            xRangeWidget.listener().addListener(this);
            range.addComponent(xRangeWidget, 2);

            yRangeWidget = new RangeControl(localRef[18], localRef[41]);
            yRangeWidget.listener().addListener(this);
            range.addComponent(yRangeWidget, 2);

            // display the plot
            rayPlot.setControlsVisible(false);
            panel.addComponent(rayPlot, 10);

            return panel;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // tabbed trace, velocity and time plots
    protected JComponent createControlTabs() {
        try {
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            LinearLayoutWidget horz = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

            String[] _l = strings;
            startPoint = new RangeControl(_l[49], _l[13]);
            startPoint.listener().addListener(this);

            endPoint = new RangeControl(_l[2], _l[26]);
            endPoint.listener().addListener(this);

            horz.addComponent(startPoint, 0);
            horz.addComponent(endPoint, 0);

            LinearLayoutWidget rayPlotPanel = horz.createVertical(0, _l[46], 0);
            rayPlotPanel.addComponent(reverseCheckBox, 0);
            rayPlotPanel.addHorzPair(new JLabel(_l[9]), 0, frequencyField, 10);
            rayPlotPanel.addStretch(10);

            reverseCheckBox.addActionListener(this);
            frequencyField.addActionListener(this);

            LinearLayoutWidget exportPanel = horz.createVertical(0, _l[16], 0);
            exportButton = exportPanel.createButton(_l[31], this, 0);
            tableCombo = createColumnCombo();
            exportPanel.addHorzPair(new JLabel(_l[34]), 0, tableCombo, 10);
            exportPanel.addComponent(tableProgress, 0);
            tableProgress.setMaximum(1000);
            tableProgress.setMinimum(0);
            exportPanel.addStretch(10);

            horz.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(horz, -2, null, true);

            // view traces
            inversionView.setAxesVisible(true, true);
            inversionView.setControlsVisible(false);

            dataHandler.addListener(this);
            dataHandler.trackDrag = true;
            panel.addComponent(inversionView, 10);

            tabbedPane.addTab(_l[10], panel);
            tabbedPane.addTab(_l[6], new ModelPlotPanel(refractionModel, ModelPlotPanel.Kind.Velocity));
            tabbedPane.addTab(_l[21], new ModelPlotPanel(refractionModel, ModelPlotPanel.Kind.Time));

            return tabbedPane;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // left side of split screen
    protected JComponent createLeftPane() {
        try {
            JSplitPane mapSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            mapSplit.setMinimumSize(new Dimension(300, 300));
            mapSplit.setPreferredSize(new Dimension(300, 300));
            mapSplit.setTopComponent(createOptionsPanel());
            mapSplit.setBottomComponent(createBottomPanel());

            return mapSplit;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // map controls
    protected JComponent createBottomPanel() {
        try {
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            // labels
            String[] _l = strings;
            panel.createLabel(_l[25], 2, 0);
            panel.createLabel(_l[28], 2, 0);

            // map view
            mapView.setAxesVisible(false, false);
            mapView.setControlsVisible(false);
            panel.addComponent(mapView, 10);

            // reset button
            LinearLayoutWidget buttons = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            resetButton = buttons.createButton(_l[3], this, 0);
            buttons.addStretch(10);

            // mouse and key handlers for the map
            clickHandler = new MouseTracker(1);
            clickHandler.addListener(this);
            keyHandler = new CustomHandler();
            keyHandler.addListener(this);

            return panel;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // empty placeholder panel
    protected JComponent createEmptyPanel() {
        try {
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            return panel;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // mode radio buttons and model controls
    protected JComponent createOptionsPanel() {
        try {
            LinearLayoutWidget optionsPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            // mode selection
            LinearLayoutWidget modePanel = optionsPanel.createVertical(3, strings[51], 0);

            modePanel.addComponent(inversionRadio, 0);
            modePanel.addComponent(firstModeRadio, 0);
            modePanel.addComponent(secondModeRadio, 0);

            // prepare the inversion model
            getInversionModel().prepare();
            boolean modelValid = RefractionProject.instance().is3D()
                    && getInversionModel().isValid();
            inversionRadio.setEnabled(modelValid);
            inversionRadio.setSelected(modelValid);
            secondModeRadio.setSelected(!modelValid);

            // model creation
            boolean enableForward = RefractionProject.instance().is3D();
            if (enableForward) {
                String[] _l = strings;
                inputPanel = optionsPanel.createVertical(0, _l[22], 0);
                GridLayoutWidget grid = inputPanel.createGridLayoutWidget(3, 0);
                grid.addSimple(0, new JLabel(_l[20]), velocityField);
                grid.addSimple(1, new JLabel(_l[12]), offsetField);

                startButton = inputPanel.createButton(_l[50], this, 0);
                actionButton = inputPanel.createButton(_l[1], this, 0);

                inputPanel.addComponent(runProgress, 0);
                runProgress.setMaximum(1000);
                runProgress.setMinimum(0);
            }

            // actions
            inversionRadio.addActionListener(this);
            firstModeRadio.addActionListener(this);
            secondModeRadio.addActionListener(this);

            modeGroup.add(inversionRadio);
            modeGroup.add(firstModeRadio);
            modeGroup.add(secondModeRadio);

            if (RefractionProject.instance().is3D()) {
                parameterGrid = optionsPanel.createGridLayoutWidget(0, strings[44], 0);
            } else {
                parameterGrid = optionsPanel.createGridLayoutWidget(0, 0);
            }

            // combo for binning
            binCombo.addItem(strings[14]);
            if (RefractionProject.instance().is3D()) {
                for (int i = 1; i < 11; i++) {
                    int range = 2 * i + 1;
                    String label = String.format(strings[36], range, range);
                    binCombo.addItem(label);
                }
            } else {
                for (int i = 1; i < 11; i++) {
                    int range = 2 * i + 1;
                    String label = String.format(strings[42], range);
                    binCombo.addItem(label);
                }
            }
            binCombo.setSelectedIndex(2);

            columnCombo = createColumnCombo();

            parameterGrid.addSimple(0, new JLabel(strings[11]), binCombo);
            parameterGrid.addSimple(1, new JLabel(strings[35]), columnCombo);

            Tools_Widget.setEnabled(parameterGrid, !inversionRadio.isSelected(), true);

            optionsPanel.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(optionsPanel, -2, null, true);

            return optionsPanel;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected ComboStringListWrapper createColumnCombo() {
        try {
            ComboStringListWrapper combo = new ComboStringListWrapper(strings[52]);
            ITraceTable table = RefractionProject.instance().traceData().traceTable();
            ArrayList<String> columns = table.columns(strings[7]);
            combo.setStringArray(columns);
            combo.listener().addListener(this);

            return combo;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected MediumSource getInversionModel() {
        try {
            RefractionProject refract = RefractionProject.instance();
            MediumSource result = refract.inversionModel();

            return result;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    public void loadModel(String fileName) {
        try {
            refractionModel.loadFile(fileName);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void reloadModel() {
        try {
            RefractionProject refract = RefractionProject.instance();
            refractionModel.update(refract.storage());
            refract.modelRegistry().refresh(refract.storage());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected Database getDatabase() {
        try {
            return RefractionProject.instance().database();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected void resetInversion() {
        try {
            getInversionModel().clearModel();
            inversionRadio.setEnabled(false);
            inversionRadio.setSelected(false);
            Tools_Widget.setEnabled(parameterGrid, !inversionRadio.isSelected(), true);

            // switch to the second mode
            secondModeRadio.setSelected(true);

            refreshMapView();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void setPercentDone(double percent) {
        try {
            if (activeProgress != null) {
                System.out.println(strings[15] + percent);
                activeProgress.setValue((int) (percent * 10));
                activeProgress.paintImmediately(0, 0, 777, 33);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void setMessage(String blob) {
    }

    protected void exportTraces() {
        try {
            // nothing to export
            if (refractionModel.pickCount(true) < 1) {
                JOptionPane.showMessageDialog(null, strings[43], "", JOptionPane.ERROR_MESSAGE);
                return;
            }

            String tableName = tableCombo.getSelectedString();

            // confirm
            String question = new StringBuilder().append(strings[45]).append(tableName).append(strings[8]).toString();
            int yesno = JOptionPane.showConfirmDialog(null, question, "", JOptionPane.YES_NO_OPTION);
            if (yesno != JOptionPane.YES_OPTION) {
                return;
            }

            // report progress to a visual widget
            activeProgress = tableProgress;

            // build the traces
            float frequency = (float) Tools_Widget.extractDouble(frequencyField, 40, 5, 2000);
            TraceExporter traceExporter = new TraceExporter(tableName, frequency, refractionModel);

            // write traces to the project trace table
            ITraceTable mainTraces = RefractionProject.instance().traceData().traceTable();
            traceExporter.export(mainTraces, this);

            activeProgress = null;
            tableProgress.setValue(0);

            JOptionPane.showMessageDialog(null, strings[17], "", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void runForwardModel() {
        try {
            resetInversion();

            getInversionModel().clearModel();
            inversionRadio.setEnabled(false);
            inversionRadio.setSelected(false);
            MediumSource medium = getInversionModel();

            double velocity = Tools_Widget.extractDouble(velocityField, 5000, 1, 20000);
            double thickness = Tools_Widget.extractDouble(offsetField, 300, 1, 10000);
            medium.setParameters(velocity, thickness);

            activeProgress = runProgress;
            ModelTraceGenerator build = new ModelTraceGenerator(medium);
            ITraceTable mainTraces = RefractionProject.instance().traceData().traceTable();
            build.generate(mainTraces, this);
            medium.computeModel();
            medium.finishModel();
            activeProgress = null;

            inversionRadio.setEnabled(medium.isValid());
            inversionRadio.setSelected(medium.isValid());

            Tools_Widget.setEnabled(parameterGrid, !inversionRadio.isSelected(), true);
            refreshMapView();
            runProgress.setValue(0);

            ensemble.clearTraces(false);
            refreshInversionView();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == reverseCheckBox || e.getSource() == frequencyField) {
                refractionModel.frequency = Tools_Widget.extractDouble(frequencyField, 40, 5, 2000);
                refractionModel.reverse = reverseCheckBox.isSelected();
                inversionView.canvas().refresh();
            } else if (e.getSource() == exportButton) {
                exportTraces();
            } else if (e.getSource() == startButton) {
                runForwardModel();
            } else if (e.getSource() == inversionRadio) {
                Tools_Widget.setEnabled(parameterGrid, !inversionRadio.isSelected(), true);
                refreshMapView();

                if (inversionRadio.isSelected()) {
                    refractionModel.clear();
                    ensemble.clearTraces(false);
                    refreshInversionView();
                }
            } else if (e.getSource() == secondModeRadio || e.getSource() == firstModeRadio) {
                Tools_Widget.setEnabled(parameterGrid, true, true);
                refreshMapView();
            } else if (e.getSource() == resetButton) {
                refractionModel.clear();
                refreshInversionView();
                refreshMapView();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleParameterWidgetChanged(Object widget) {
    }

    protected void updateRayPlot() {
        try {
            interactiveModel.clearPoints();
            interactiveModel.closed = false;
            String _l[] = strings;
            for (int i = 0; i < dataHandler.pointCount; ++i) {
                interactiveModel.addVertex(dataHandler.pointX[i], dataHandler.pointY[i]);
            }

            // add the last point
            interactiveModel.addVertex(dataHandler.lastX, dataHandler.lastY);
            interactiveModel.finish();
            PlotCanvas canvas = rayPlot.canvas();
            rayPlot.setHorizontalLabel(_l[40]);
            rayPlot.setVerticalLabel(_l[5]);
            DisplayOptions rayPlotOptions = new DisplayOptions();
            rayPlotOptions.showAxes = true;
            rayPlotOptions.showGrid = true;

            canvas.clearLayers();
            canvas.addLayer(interactiveModel, 2000);
            canvas.addLayer(rayPlotOptions, 2000);
            canvas.axes().setDirection(AxisOrientation.AxisDirection.Inverted);
            canvas.refresh();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object source, Object event) {
        try {
            if (source == dataHandler) {
                if (dataHandler.clickOnly) {
                    updateRayPlot();
                } else {
                    // rebuild the model from the edited point
                    refractionModel.editPoint(dataHandler.editIndex, dataHandler.editX, dataHandler.editY);
                    refractionModel.compute();
                    refreshInversionView();
                }
            } else if (source == xRangeWidget) {
                mapView.canvas().axes().setHorizontalRange(xRangeWidget.rangeMinimum(), xRangeWidget.rangeMaximum(), xRangeWidget.isRangeFixed());
                mapView.canvas().refresh();
            } else if (source == yRangeWidget) {
                mapView.canvas().axes().setVerticalRange(yRangeWidget.rangeMinimum(), yRangeWidget.rangeMaximum(), yRangeWidget.isRangeFixed());
                mapView.canvas().refresh();
            } else if (source == columnCombo) {
                selectedColumn = columnCombo.getSelectedString();
                refreshInversionView();
            } else if (source == keyHandler) {
                // add a new data point to the model by pressing the R key
                if (keyHandler.keyCode == KeyEvent.VK_R) {
                    refractionModel.addPoint(keyHandler.worldX, keyHandler.worldY);
                    refreshMapView();
                    mapView.canvas().repaint();

                    if (refractionModel.selection == null) {
                        ensemble.clearTraces(false);
                        refreshInversionView();
                    }
                }
            } else if (source == clickHandler) {
                // respond to clicks by finding and displaying traces at the clicked location
                handleMapClick();
            } else if (source == startPoint || source == endPoint) {
                refreshInversionView();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleMapClick() {
        try {
            ensemble.clearTraces(false);
            clickX = clickHandler.worldX;
            clickY = clickHandler.worldY;

            if (secondModeRadio.isSelected()) {
                // find nearest data point
                refractionModel.setLocation(clickHandler.pixelX, clickHandler.pixelY, clickX, clickY);
                refractionModel.compute();
                clickX = refractionModel.selection.x;
                clickY = refractionModel.selection.y;
                ensemble.clearTraces(true);

                // get traces for this shot
                RefractionProject.instance().shotTable().selectNearestSpatialPoint(clickX, clickY);
                int shot = RefractionProject.instance().shotTable().selectedIndex;
                RefractionProject.instance().ensemble_Shot(ensemble, shot, false);
            } else if (RefractionProject.instance().is3D() && inversionRadio.isSelected()) {
                // take the location from the inversion model
                getInversionModel().collectTraces(ensemble, clickHandler.pixelX, clickHandler.pixelY);
                refractionModel.setLocation(getInversionModel().pixelX, getInversionModel().pixelY, getInversionModel().worldX, getInversionModel().worldY);
                refractionModel.compute();
            } else if (RefractionProject.instance().is3D()) {
                refractionModel.setLocation(clickHandler.pixelX, clickHandler.pixelY, clickX, clickY);
                refractionModel.compute();

                Grid3D_Conversion g3d = RefractionProject.instance().grid3D();
                g3d.setWorldLocation(clickHandler.worldX, clickHandler.worldY);
                int bin = binCombo.getSelectedIndex() + 0;
                RefractionProject.instance().ensemble_Bin3D(ensemble, g3d.P, g3d.Q, bin, false);
            } else {
                refractionModel.setLocation(clickHandler.pixelX, clickHandler.pixelY, clickX, clickY);
                refractionModel.compute();

                CmpGeometry c2d = RefractionProject.instance().cmpGeometry();
                int cmp = c2d.nearestCmp(clickHandler.worldX, clickHandler.worldY);
                int bin = binCombo.getSelectedIndex() + 0;
                RefractionProject.instance().ensemble_Bin2D(ensemble, cmp, bin, false);
            }

            refreshInversionView();
            PlotCanvas canvas = mapView.canvas();
            canvas.markDirty();
            canvas.repaint();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void loadOverlays() {
        try {
            String[] _l = strings;
            // load overlays and display
            baseLayer = ColumnNames.loadOverlay(_l[29]);
            overlayLayer = ColumnNames.loadOverlay(_l[38]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void refreshInversionView() {
        try {
            PlotCanvas canvas = inversionView.canvas();
            canvas.clearLayers();
            canvas.updateExtent();

            if (ensemble.traceCount() < 1) {
                canvas.refresh();
                return;
            }

            // add traces
            traceLayer.setEnsemble(ensemble);
            String[] _l = strings;
            traceLayer.setHeaders(_l[48], _l[19]);
            traceLayer.setColorColumn(_l[39], selectedColumn);
            traceLayer.symbolSize = 5;
            traceLayer.symbolColor = Color.BLACK;
            traceLayer.symbol = Java2D_PointSymbol.Plus;
            traceLayer.connect = false;
            traceLayer.offset = 0.0;
            canvas.addLayer(traceLayer, -9999);

            // reference lines
            referenceLine.showFirst = true;
            referenceLine.firstStart = -200;
            referenceLine.firstEnd = 0;
            referenceLine.showSecond = true;
            referenceLine.secondStart = -100;
            referenceLine.secondEnd = 0;
            canvas.addLayer(referenceLine, -9999);

            // draw the dynamic model
            refractionModel.frequency = Tools_Widget.extractDouble(frequencyField, 40, 5, 2000);
            refractionModel.reverse = reverseCheckBox.isSelected();
            canvas.addLayer(refractionModel, ProjectContext.Layer.Branch.ordinal());

            // axis setup
            canvas.axes().setVerticalRange(startPoint.rangeMinimum(), startPoint.rangeMaximum(), startPoint.isRangeFixed());
            canvas.axes().setHorizontalRange(endPoint.rangeMinimum(), endPoint.rangeMaximum(), endPoint.isRangeFixed());
            canvas.axes().setDirection(AxisOrientation.AxisDirection.Inverted);
            canvas.refresh();
            canvas.updateExtent();

            canvas.resetView();

            canvas.addHandler(dataHandler);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void refreshMapView() {
        try {
            PlotCanvas canvas = mapView.canvas();
            canvas.clearLayers();
            canvas.updateExtent();

            if (baseLayer != null) {
                canvas.addLayer(baseLayer, -9999);
            }

            if (overlayLayer != null) {
                canvas.addLayer(overlayLayer, -9999);
            }

            // show overlays
            if (inversionRadio != null) {
                if (getInversionModel() != null) {
                    if (inversionRadio.isSelected()) {
                        if (getInversionModel().isValid()) {
                            canvas.addLayer(getInversionModel(), -9999);
                        }
                    }
                }
            }

            canvas.addLayer(refractionModel, ProjectContext.Layer.Map.ordinal());

            canvas.axes().setDirection(AxisOrientation.AxisDirection.Basemap);
            canvas.refresh();
            canvas.updateExtent();

            canvas.resetView();

            canvas.addHandler(clickHandler);
            canvas.addHandler(keyHandler);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void ensureModelComputed() {
        try {
            if (refractionModel.hasPicks) {
                if (refractionModel.selection.travelTimes == null) {
                    refractionModel.setPicks(refractionModel.pickX.length, refractionModel.pickX, refractionModel.pickY);
                    refractionModel.compute();
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

}
