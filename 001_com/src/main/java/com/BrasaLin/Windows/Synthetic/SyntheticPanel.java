/*
 * Builds a horizontal split pane whose left side is a two-tab form of parameter grids and buttons,
 * and whose right side is a plot canvas showing a DataModel and an optional hand-drawn curve. Each
 * button press reads values from its grid and calls a model-building, adjusting, simulating,
 * loading or saving method on the shared DataModel, then calls redrawPlot. Points clicked on the
 * plot reach handleGenericObjectListener through a PointInputHandler and are copied into a
 * CurvePaintable, which the adjust and layer-input buttons need before they do anything. Every
 * label and key comes from a static string table built when the class is first loaded.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.SoldeBex.Windows.Parameter.Parameter_Grid;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Java2D.ChartPlot;
import com.BrasaLin.Windows.Java2D.MapView;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointInputHandler;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * One instance owns its dataset, curve and plot, while sharedTargets is static and is seen by
 * every panel.
 */
public class SyntheticPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener {

    /**
     * Each ParameterManager is paired with a key naming its grid; the same key has to be passed
     * back to getGridDouble to read that grid's values.
     */
    protected ParameterManager primaryParameters ;
    protected String primaryKey ;
    protected JButton primaryButton;

    protected ParameterManager secondaryParameters ;
    protected String secondaryKey ;
    protected JButton secondaryButton;

    protected ParameterManager tertiaryParameters ;
    protected String tertiaryKey ;
    protected JButton tertiaryButton;
    protected JButton adjustButton;

    protected JButton clearButton;
    protected JButton inputButton;
    protected JButton openButton;
    protected JButton saveButton;

    protected ParameterManager simulationParameters ;
    protected String simulationKey ;
    protected JButton simulationButton;

    /**
     * The plot canvas, model, click collector and current curve are shared by the listener, the
     * action handler and the two plot methods; a null curvePaintable means no curve has been drawn
     * or it was cleared.
     */
    protected CanvasPanel plotPanel ;
    protected DataModel dataset ;
    protected PointInputHandler pointInput;
    protected CurvePaintable curvePaintable ;

    /**
     * Assembles the widgets in display order and wires every button to this panel's
     * actionPerformed. Any exception is passed to ExceptionMonitor, so fields created after the
     * failing step can stay null.
     */
    public SyntheticPanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);

        // Grid keys are set before any grid is created, because create_Parameter_Grid and the
        // later reads use them.
        primaryKey = strings[43];
        secondaryKey = strings[3];
        tertiaryKey = strings[60];
        simulationKey = strings[53];

        // The dataset is created outside the try block, so it exists even if widget construction
        // fails.
        dataset = new DataModel();

         try
        {
            JTabbedPane tabBook = new JTabbedPane();

            // The first tab stacks three titled groups, each holding a parameter editor and its
            // button(s), followed by the curve and file buttons.
            LinearLayoutWidget leftVerticalWidget = LinearLayoutWidget.vert(0,null);
            LinearLayoutWidget w ;
            Parameter_Grid grid ;
            LinearLayoutWidget simulationTab ;

            w = leftVerticalWidget.createVertical(0,
                    strings[27], 0);

            primaryParameters = new ParameterManager(null) ;

            grid = primaryParameters.create_Parameter_Grid(primaryKey,
                    strings[62]);
            grid.addRow(strings[12], strings[9], strings[66]);
            grid.addRow(strings[10], strings[37], strings[21]);
            grid.addRow(strings[35], strings[38], strings[28]);
            grid.addRow(strings[52], strings[40], strings[39]);
            w.addComponent(primaryParameters.editor(), 0);
            primaryButton = w.createButton(strings[50], this, 0);

            w = leftVerticalWidget.createVertical(0,
                    strings[17], 0);

            secondaryParameters = new ParameterManager(null) ;

            grid = secondaryParameters.create_Parameter_Grid(secondaryKey,strings[47]);
            grid.addRow(strings[4], strings[1], strings[18]);
            grid.addRow(strings[23], strings[45], strings[49]);
            // This row is given an empty third value, unlike the other rows.
            grid.addRow(strings[51], strings[67], "");
            grid.addRow(strings[32], strings[55], strings[25]);
            grid.addRow(strings[46], strings[56], strings[59]);
            w.addComponent(secondaryParameters.editor(), 0);
            secondaryButton = w.createButton(strings[2], this, 0);

            w = leftVerticalWidget.createVertical(0,
                    strings[63], 0);
            tertiaryParameters = new ParameterManager(null) ;

            grid = tertiaryParameters.create_Parameter_Grid(tertiaryKey,strings[47]);
            grid.addRow(strings[48], strings[30], strings[11]);
            w.addComponent(tertiaryParameters.editor(), 0);
            tertiaryButton = w.createButton(strings[41], this, 0);
            // The adjust and tertiary buttons both read the same grid value but send it to
            // different dataset methods.
            adjustButton = w.createButton(strings[5], this, 0);

            inputButton = leftVerticalWidget.createButton(strings[64], this, 0);
            clearButton = leftVerticalWidget.createButton(strings[14], this, 0);

            // Equal stretches above and below the open and save buttons separate them from the
            // groups above.
            leftVerticalWidget.addStretch(10);
            openButton = leftVerticalWidget.createButton(strings[61], this, 0);
            saveButton = leftVerticalWidget.createButton(strings[54], this, 0);
            leftVerticalWidget.addStretch(10);

            tabBook.addTab(strings[22], leftVerticalWidget);

            // The second tab holds only the simulation grid and its button.
            simulationTab = LinearLayoutWidget.vert(0,null);

            w = simulationTab.createVertical(0,
                    strings[15], 0);

            simulationParameters = new ParameterManager(null) ;

            grid = simulationParameters.create_Parameter_Grid(simulationKey,strings[47]);
            grid.addRow(strings[58], strings[31], strings[0]);
            grid.addRow(strings[26], strings[16], strings[6]);
            w.addComponent(simulationParameters.editor(), 0);
            simulationButton = w.createButton(strings[65], this, 0);

            simulationTab.addStretch(10);

            tabBook.addTab(strings[24], simulationTab);
            setLeftComponent(tabBook);

            plotPanel = new CanvasPanel(false);
            setRightComponent(plotPanel);

            // The point handler has to exist before setupPlot, which registers it on the map view,
            // and it is enabled straight away so clicks are collected from the start.
            pointInput = new PointInputHandler();
            pointInput.addListener(this);
            pointInput.enabled = true;

            // At this point curvePaintable is still null, so the first draw shows only the
            // dataset.
            redrawPlot();
            setupPlot();

            // Applies a font-size change of -2 to this panel through Tools_FontChanger.
            Tools_FontChanger.changeSizeOfFont(this,-2,null, true);
         }
         catch (Exception ex) {
             ExceptionMonitor.add(ex);
         }
     }

    /**
     * Reacts only to events whose source is the point handler, and only after a finished input of
     * three or more points; in-progress or shorter inputs are ignored without changing the current
     * curve.
     */
    public void handleGenericObjectListener(Object source, Object context)
    {
        RefractionModel2[] targetSNRs = getSharedTargets();

        try {
            if (source == pointInput) {
                if (pointInput.inProgress) {
                    return;
                }
                if (!pointInput.completed) {
                    return;
                }
                int n = pointInput.getPointCount();
                if (pointInput.getPointCount() < 3) {
                    return;
                }

                // A new CurvePaintable replaces any earlier one, sized to the point count read
                // above.
                curvePaintable = new CurvePaintable();
                curvePaintable.x = new double[n];
                curvePaintable.y = new double[n];
                // Grey with an alpha of 100 out of 255, so the curve is drawn partly transparent
                // over the dataset.
                curvePaintable.color = new Color(100, 100, 100, 100);

                for (int i = 0; i < n; i++)
                {
                    curvePaintable.x[i] = pointInput.getX(i);
                    curvePaintable.y[i] = pointInput.getY(i);
                    if (targetSNRs != null) {
                        return;
                    }
                    if (targetSNRs == null) {
                        continue;
                    }
                    return;
                }

                // Redraws so the new curve joins the dataset on the plot.
                redrawPlot();
                return;
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Clears any handlers already on the map view before adding the point handler, so calling this
     * again does not register it twice.
     */
    protected void setupPlot()
    {
        try {
            MapView prv = plotPanel.getMapView();
            prv.clearHandlers();

            prv.resetView();

            prv.addHandler(pointInput);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Rebuilds the paint list from scratch on each call: the dataset first, then the curve if one
     * exists, both with the same value -9999. Redrawing after clearHandlers is not needed, since
     * only paintables are cleared.
     */
    protected void redrawPlot()
    {
        try {
            MapView prv = plotPanel.getMapView();
            prv.clearPaintables();

            prv.addPaintable(dataset,-9999);
            if (curvePaintable != null) {
                prv.addPaintable(curvePaintable,-9999);
            }

            // The axis direction is set again on every redraw, after the paintables are added and
            // before refresh.
            prv.getChartPlot().setAxisDirection(ChartPlot.AxisDirection.Inverted);
            prv.refresh();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Compares the event source against each button in turn; the early returns stop the chain once
     * a button's work is done or its input is missing.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == openButton) {
                String fileName = Tools_Chooser.getFileName();
                // A null name ends the handler without loading or redrawing, and the same holds
                // for the save chooser.
                if (fileName == null) {
                    return;
                }
                dataset.load(fileName);
                redrawPlot();
            }

            if (e.getSource() == saveButton) {
                String fileName = Tools_Chooser.getSaveFileName(strings[57]);
                if (fileName == null) {
                    return;
                }
                dataset.save(fileName);
                redrawPlot();
            }

            // Adjusting needs a drawn curve; without one the press does nothing.
            if (e.getSource() == adjustButton) {
                if (curvePaintable == null) {
                    return;
                }

                // Both this branch and the tertiary one read the same grid entry with the same
                // three numbers, 0, 0 and 50.
                double v = tertiaryParameters.getGridDouble(tertiaryKey,strings[7], 0,0,50);
                dataset.adjustToCurve(curvePaintable,v);
                redrawPlot();
             }

            if (e.getSource() == tertiaryButton) {
                double v = tertiaryParameters.getGridDouble(tertiaryKey,strings[7], 0,0,50);
                dataset.adjust(v);
                redrawPlot();
            }

            // Rate and time are read with the same numbers, 2000, 500 and 5000.
            if (e.getSource() == simulationButton) {
                double rate = simulationParameters.getGridDouble(simulationKey,strings[33], 2000,500,5000);
                double time = simulationParameters.getGridDouble(simulationKey,strings[44], 2000,500,5000);
                // The time is scaled by a thousandth before it is passed, so an entry of 2000
                // becomes 2.0; the trailing 25, 50 and 1111 are fixed arguments.
                dataset.simulate(strings[19], rate, time * 1.0e-3, 25, 50, 1111);
                redrawPlot();
            }

            // Adding a layer needs a drawn curve, and a cancelled dialog returns null and skips
            // it.
            if (e.getSource() == inputButton) {
                if (curvePaintable == null) {
                    return;
                }
                String name = JOptionPane.showInputDialog(null, strings[42], strings[56], JOptionPane.PLAIN_MESSAGE);
                if (name == null) {
                    return;
                }
                // The dialog text is turned into a number by Tools_Widget.extractDouble with the
                // numbers 2000, 1000 and 6000.
                double v = Tools_Widget.extractDouble(name, 2000, 1000, 6000);
                dataset.addCurveLayer(curvePaintable,v);
                redrawPlot();
                return;
            }

            // Clearing drops only the curve; the dataset is untouched and is redrawn alone.
            if (e.getSource() == clearButton) {
                curvePaintable = null;
                redrawPlot();
                return;
            }

            if (e.getSource() == secondaryButton) {
                double model1_startDepth = secondaryParameters.getGridDouble(secondaryKey,strings[1], 0.0,0.0,20e3);
                // The second and third numbers for the first end depth are offset by the start
                // depth just read, so a start of 2000 gives 2010, 2005 and 102000.
                double model1_endDepth = secondaryParameters.getGridDouble(secondaryKey,strings[45], 10 + model1_startDepth,
                        5 + model1_startDepth,100e3 + model1_startDepth);
                double model2_startDepth = secondaryParameters.getGridDouble(secondaryKey,strings[13], 0,0,6e3);
                // For the second end depth only the second and third numbers move with the start
                // depth, while the last stays at 226e3.
                double model2_endDepth = secondaryParameters.getGridDouble(secondaryKey,strings[34], 10 + model2_startDepth,
                        10 + model2_startDepth,226e3);
                double velocity2 = secondaryParameters.getGridDouble(secondaryKey,strings[56], 2e3,1e3,6e3);

                dataset.createTwoLayerModel(model1_startDepth, model1_endDepth, model2_startDepth, model2_endDepth, velocity2);
                redrawPlot();
            }

            if (e.getSource() == primaryButton) {
                double maxDepth= primaryParameters.getGridDouble(primaryKey,strings[36], 5e3,1e3,20e3);
                double structureDepth = primaryParameters.getGridDouble(primaryKey,strings[8], 
                        3e3,600,20e3);
                double velocity1 = primaryParameters.getGridDouble(primaryKey,strings[20], 1.5e3,1e3,5e3);
                // Unlike the first velocity, this read passes 5e3 as both its first and last
                // number.
                double velocity2 = primaryParameters.getGridDouble(primaryKey,strings[29], 5e3,1e3,5e3);

                dataset.createModel(maxDepth, structureDepth,velocity1,velocity2);

                redrawPlot();
            }

        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Static, so the value set here is shared by every panel and by any caller of the two
     * accessors.
     */
    private static RefractionModel2[] sharedTargets;
    public static void setSharedTargets(RefractionModel2[] newValue) {
        sharedTargets = newValue;
    }
    public static RefractionModel2[] getSharedTargets() {
        return sharedTargets;
    }

    /**
     * Holds every label and key used by this class; the indices used run up to 67, matching the
     * table size of 68.
     */
    private static final String[] strings;

    // Decodes the string table: a first block with key 108, then a second block with key 1
    static
    {
        // Each item in the source text is preceded by one char giving its length, except the first
        // item of a block, whose length is seeded in ch before the loop.
        String[] table = new String[68];
        int stringIndex = 0 ;
        String encrypted = "";
        int itemLen = "".length() ;
        char ch = '\4' ;
        int nextItem = -1 ;

        // sharedTargets is set to null when the class loads, before the table is built.
        setSharedTargets(null);

        outer:

        while (true) {
            // The first block's key is reset at each pass through the outer loop, while the second
            // block runs entirely inside the inner loop with key 1.
            int key = 108 ;
            nextItem++ ;
            // nextItem is moved past the length char, and ch chars are taken as the next item.
            String item = encrypted.substring(nextItem, nextItem + ch) ;
            int pass = -1 ;

            while (true) {
                char[] buffer = item.toCharArray();
                int len = buffer.length ;

                for (int index = 0; index < len; index++) {
                    int s ;
                    // The XOR mask cycles through seven constants by position, each combined with
                    // the block key, so index 7 uses the same mask as index 0.
                    switch (index % 7) {
                        case 0:
                            s = 29 ;
                            break ;
                        case 1:
                            s = 88 ;
                            break;
                        case 2:
                            s = 40 ;
                            break ;
                        case 3:
                            s = 20 ;
                            break ;
                        case 4:
                            s = 28 ;
                            break ;
                        case 5:
                            s = 3 ;
                            break ;
                        default:
                            s = 50 ;
                            break ;
                    }
                    // XOR is its own inverse, so applying the same mask restores the stored
                    // characters.
                    buffer[index] = (char) (buffer[index] ^ (key ^ s)) ;
                }

                // Interning lets equal decoded strings share one instance.
                String decoded = new String(buffer).intern() ;

                // pass is -1 while the first block is read and 0 for the second; the two cases
                // differ only in what happens when their block runs out.
                switch (pass) {
                    case 0:
                        // In the second block, breaking out of the switch falls through to the
                        // key-1 step below and reads the next item.
                        table[stringIndex++] = decoded ;
                        nextItem += ch ;
                        if (nextItem < itemLen) {
                            ch = encrypted.charAt(nextItem) ;
                            break ;
                        }
                        // The table is published only after both blocks are decoded, which ends
                        // the outer loop.
                        strings = table ;
                        break outer ;

                    default:
                        // In the first block, continue outer restarts with key 108 for the next
                        // item.
                        table[stringIndex++] = decoded ;
                        nextItem += ch ;
                        if (nextItem < itemLen) {
                            ch = encrypted.charAt(nextItem) ;
                            continue outer ;
                        }
                        // When the first block runs out, the state is reset for the second block,
                        // whose first item length is seeded as 5.
                        encrypted = "";
                        itemLen = "".length() ;
                        ch = '\5' ;
                        nextItem = -1 ;
                        break;
                }

                // The second block is decoded with key 1 in place of 108.
                key = 1 ;
                nextItem++ ;
                item = encrypted.substring(nextItem, nextItem + ch) ;
                pass = 0 ;
            }
        }
    }
}
