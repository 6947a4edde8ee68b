/*
 * A Swing split pane for building a layered synthetic model, editing it with a hand-drawn polygon
 * and running a synthetic computation on it. The left side holds two tabs of parameter grids and
 * buttons, and the right side holds a canvas. Every button reports to actionPerformed, which reads
 * grid values, calls SyntheticModel and then redraws. The point handler on the canvas reports to
 * handleGenericObjectListener, which turns a finished curve into the shared polygon field used by
 * the polygon buttons. redrawGraph repaints the model and that polygon after every change.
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
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CurvePointHandler;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.CanvasWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Acts as its own listener for both button clicks and curve-point events, so all UI state lives in
 * the fields below and is changed only from those two callbacks.
 */
public class SyntheticSeismogramPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener {

    /**
     * Each parameter section pairs a ParameterManager with the grid name used to read values back
     * from it; the name must match the one given to create_Parameter_Grid.
     */
    protected ParameterManager modelParameters;
    protected String modelGridName;
    protected JButton createModelButton;
    protected ParameterManager blockParameters;
    protected String blockGridName;
    protected JButton addBlockButton;
    protected ParameterManager polygonParameters;
    protected String polygonGridName;
    protected JButton applyAllButton;
    protected JButton applyPolygonButton;
    protected JButton clearPolygonButton;
    protected JButton fillPolygonButton;
    protected JButton loadButton;
    protected JButton save;
    protected ParameterManager options;
    protected String optionsGridName;
    protected JButton run;
    protected CanvasHolder canvasHolder;
    /**
     * Created once in the constructor and never replaced; load, createModel and addBlock change
     * its contents in place.
     */
    protected SyntheticModel model;
    protected CurvePointHandler pointHandler;
    /**
     * Null until the user draws a curve of at least three points; clearPolygonButton sets it back
     * to null, and the polygon buttons return early while it is null.
     */
    protected PolygonSet polygon;

    /**
     * Holds the 68 labels and keys, filled once by the static initializer and read by fixed index
     * everywhere else.
     */
    private static final String[] stringTable;

    /**
     * Static, so its value is shared by every instance of the panel.
     */
    private static String currentKey;
    static {
        String[] table = new String[68];
        int count = 0;
        // Resets the shared key before the table is built.
        setCurrentKey(null);
        // Decodes the string table from two encoded blocks; each chunk after the first is preceded by its length.
        String data = "";
        int length = "".length();
        // The char literal is used as a number, so '\t' makes the first chunk nine characters
        // long.
        char chunkLength = '\t';
        int index = -1;
        int key = 47;
        boolean lastBlock = false;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                // Each character is XORed with the block key combined with one of seven constants
                // picked by pos % 7, so the mask repeats every seven characters.
                int cc = switch (pos % 7) {
                    case 0 -> 36;
                    case 1 -> 67;
                    case 2 -> 18;
                    case 3 -> 82;
                    case 4 -> 19;
                    case 5 -> 30;
                    default -> 31;
                };
                chars[pos] = (char) (chars[pos] ^ (key ^ cc));
            }
            // Interning makes repeated labels share one String instance.
            table[count++] = new String(chars).intern();
            // While the block has characters left, the character at the new index gives the next
            // chunk's length. At the end of the first block the loop switches to the second block
            // with key 101 and a first chunk of '!' (33), and at the end of the second block it
            // stops.
            if ((index += chunkLength) < length) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            length = "".length();
            chunkLength = '!';
            index = -1;
            key = 101;
            lastBlock = true;
        }
        stringTable = table;
    }

    public SyntheticSeismogramPanel() {
        // The argument 1 is JSplitPane.HORIZONTAL_SPLIT, which puts the tabs on the left and the
        // canvas on the right.
        super(1);
        modelGridName = stringTable[49];
        blockGridName = stringTable[11];
        polygonGridName = stringTable[3];
        optionsGridName = stringTable[13];
        // The model is created before the try block, so it exists even if building the widgets
        // fails.
        model = new SyntheticModel();

        // Any failure while building the layout is passed to ExceptionMonitor, and the panel is
        // left partly built rather than the constructor throwing.
        try {
            String label;
            Parameter_Grid parameter_Grid;
            JTabbedPane jTabbedPane = new JTabbedPane();
            // Each createVertical call adds a titled column to this outer widget, and createButton
            // registers this panel as the button's ActionListener.
            LinearLayoutWidget linearLayoutWidgetH = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget linearLayoutWidgetV = linearLayoutWidgetH.createVertical(0, stringTable[52], 0);
            modelParameters = new ParameterManager(null);
            parameter_Grid = modelParameters.create_Parameter_Grid(modelGridName, stringTable[56]);
            parameter_Grid.addRow(stringTable[62], stringTable[57], stringTable[9]);
            parameter_Grid.addRow(stringTable[67], stringTable[43], stringTable[14]);
            parameter_Grid.addRow(stringTable[26], stringTable[8], stringTable[44]);
            parameter_Grid.addRow(stringTable[7], stringTable[65], stringTable[27]);
            linearLayoutWidgetV.addComponent(modelParameters.editor(), 0);
            createModelButton = linearLayoutWidgetV.createButton(stringTable[54], this, 0);
            linearLayoutWidgetV = linearLayoutWidgetH.createVertical(0, stringTable[24], 0);
            blockParameters = new ParameterManager(null);
            parameter_Grid = blockParameters.create_Parameter_Grid(blockGridName, stringTable[29]);
            parameter_Grid.addRow(stringTable[55], stringTable[55], stringTable[15]);
            parameter_Grid.addRow(stringTable[16], stringTable[16], stringTable[39]);
            // This row is given an empty third value, unlike the other rows.
            parameter_Grid.addRow(stringTable[17], stringTable[32], "");
            parameter_Grid.addRow(stringTable[40], stringTable[50], stringTable[25]);
            parameter_Grid.addRow(stringTable[30], stringTable[30], stringTable[64]);
            linearLayoutWidgetV.addComponent(blockParameters.editor(), 0);
            addBlockButton = linearLayoutWidgetV.createButton(stringTable[0], this, 0);
            linearLayoutWidgetV = linearLayoutWidgetH.createVertical(0, stringTable[59], 0);
            polygonParameters = new ParameterManager(null);
            parameter_Grid = polygonParameters.create_Parameter_Grid(polygonGridName, stringTable[29]);
            parameter_Grid.addRow(stringTable[41], stringTable[23], stringTable[36]);
            linearLayoutWidgetV.addComponent(polygonParameters.editor(), 0);
            applyAllButton = linearLayoutWidgetV.createButton(stringTable[63], this, 0);
            applyPolygonButton = linearLayoutWidgetV.createButton(stringTable[4], this, 0);
            // These buttons are added to the outer widget, not to the polygon column, so they
            // appear below the sections.
            fillPolygonButton = linearLayoutWidgetH.createButton(stringTable[37], this, 0);
            clearPolygonButton = linearLayoutWidgetH.createButton(stringTable[18], this, 0);
            linearLayoutWidgetH.addStretch(10);
            linearLayoutWidgetV = linearLayoutWidgetH;
            label = stringTable[12];
            loadButton = linearLayoutWidgetV.createButton(label, this, 0);
            linearLayoutWidgetV = linearLayoutWidgetH;
            label = stringTable[1];
            save = linearLayoutWidgetV.createButton(label, this, 0);
            linearLayoutWidgetH.addStretch(10);
            jTabbedPane.addTab(stringTable[33], linearLayoutWidgetH);

            // The options tab gets a new outer widget, which the variable now points to.
            linearLayoutWidgetH = LinearLayoutWidget.vert(0, null);

            linearLayoutWidgetV = linearLayoutWidgetH.createVertical(0, stringTable[61], 0);
            options = new ParameterManager(null);
            parameter_Grid = options.create_Parameter_Grid(optionsGridName, stringTable[29]);
            parameter_Grid.addRow(stringTable[45], stringTable[31], stringTable[53]);
            parameter_Grid.addRow(stringTable[47], stringTable[51], stringTable[48]);
            linearLayoutWidgetV.addComponent(options.editor(), 0);
            run = linearLayoutWidgetV.createButton(stringTable[21], this, 0);
            linearLayoutWidgetH.addStretch(10);
            jTabbedPane.addTab(stringTable[22], linearLayoutWidgetH);
            setLeftComponent(jTabbedPane);
            canvasHolder = new CanvasHolder(false);
            setRightComponent(canvasHolder);
            pointHandler = new CurvePointHandler();
            pointHandler.addListener(this);
            pointHandler.enabled = true;
            // Paints the empty model first, then installs the event handlers; setupGraph clears
            // the canvas handlers before adding the default ones and the point handler.
            redrawGraph();
            setupGraph();
            // Shrinks the fonts of the whole panel, which is done last so it reaches every child
            // component created above.
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Acts only when the point handler is the source, is not busy, has finished and has at least
     * three points, since fewer points cannot enclose an area. Any other source is ignored.
     */
    public void handleGenericObjectListener(Object o, Object instance) {
        String key = getCurrentKey();
        try {
            try {
                if (o == pointHandler) {
                    if (pointHandler.busy) {
                        return;
                    }
                    if (!pointHandler.finished) {
                        return;
                    }
                    int pointCount = pointHandler.getPointCount();
                    if (pointHandler.getPointCount() < 3) {
                        return;
                    }
                    // A new PolygonSet replaces any earlier polygon rather than adding to it.
                    polygon = new PolygonSet();
                    polygon.x = new double[pointCount];
                    polygon.y = new double[pointCount];
                    // Gray at alpha 100 of 255, so the model stays visible under the polygon.
                    polygon.color = new Color(100, 100, 100, 100);
                    int index = 0;
                    while (index < pointCount) {
                        polygon.x[index] = pointHandler.getX(index);
                        polygon.y[index] = pointHandler.getY(index);
                        ++index;
                        // Copying continues only while the shared key is null.
                        if (key == null) continue;
                        return;
                    }
                    redrawGraph();
                }
            } catch (Exception exception) {
                // passException returns its argument unchanged, so this rethrow just sends the
                // exception to the outer catch and ExceptionMonitor.
                throw SyntheticSeismogramPanel.passException(exception);
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void setupGraph() {
        try {
            CanvasWidget canvasWidget = canvasHolder.getCanvas();
            // Clearing first keeps repeated calls from stacking duplicate handlers.
            canvasWidget.clearUserEventHandlers();
            canvasWidget.addDefaultUserEventHandlers();
            canvasWidget.addUserEventHandler(pointHandler);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Rebuilds the paint list from scratch so the canvas always matches the current model and
     * polygon fields.
     */
    protected void redrawGraph() {
        try {
            CanvasWidget canvasWidget = canvasHolder.getCanvas();
            try {
                canvasWidget.clearPaintables();
                // Both paintables get the same level, -9999, and the model is added before the
                // polygon.
                canvasWidget.addPaintable(model, -9999);
                if (polygon != null) {
                    canvasWidget.addPaintable(polygon, -9999);
                }
            } catch (Exception exception) {
                throw SyntheticSeismogramPanel.passException(exception);
            }
            // The axis direction is set again on every redraw.
            canvasWidget.getAxisSettings().setDirection(AxisSettings.AxisDirection.Inverted);
            canvasWidget.refresh();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Matches the source against each button in turn. Load, save, both apply buttons and run fall
     * through to the inner block, which returns at its end for every button except
     * fillPolygonButton. Only fillPolygonButton with a polygon present reaches the value prompt at
     * the bottom.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        String prompt;
        String text;
        try {
            double value;
            String runName;
            double first;
            double second;
            if (actionEvent.getSource() == loadButton) {
                text = Tools_Chooser.getFileName();
                // A null file name ends the handler with the model unchanged.
                if (text == null) {
                    return;
                }
                model.load(text);
                redrawGraph();
            }

            if (actionEvent.getSource() == save) {
                text = stringTable[60];
                text = Tools_Chooser.getSaveFileName(text);
                if (text == null) {
                    return;
                }
                model.save(text);
                redrawGraph();
            }

            // Applying to a polygon needs one drawn first; without one the click does nothing.
            if (actionEvent.getSource() == applyPolygonButton) {
                if (polygon == null) {
                    return;
                }
                // The two apply buttons read different keys from the same polygon grid.
                value = polygonParameters.getGridDouble(polygonGridName, stringTable[42], 0.0, 0.0, 50.0);
                model.applyToPolygon(polygon, value);
                redrawGraph();
            }

            if (actionEvent.getSource() == applyAllButton) {
                value = polygonParameters.getGridDouble(polygonGridName, stringTable[41], 0.0, 0.0, 50.0);
                model.applyToAll(value);
                redrawGraph();
            }

            if (actionEvent.getSource() == run) {
                first = options.getGridDouble(optionsGridName, stringTable[35], 2000.0, 500.0, 5000.0);
                second = options.getGridDouble(optionsGridName, stringTable[34], 2000.0, 500.0, 5000.0);
                runName = stringTable[66];
                int mode = 1111;
                // The second option is scaled by 0.001 before the call, so the default 2000 is
                // passed as 2.0. The fixed values 25.0, 50.0 and 1111 go in unchanged.
                model.computeSynthetic(runName, first, 0.001 * second, 25.0, 50.0, mode);
                redrawGraph();
            }

            try {
                if (actionEvent.getSource() == fillPolygonButton) {
                    if (polygon == null) {
                        return;
                    }
                } else {
                    // Clearing drops the polygon and repaints at once, so only the model stays on
                    // the canvas.
                    if (actionEvent.getSource() == clearPolygonButton) {
                        polygon = null;
                        redrawGraph();
                        return;
                    }
                    if (actionEvent.getSource() == addBlockButton) {
                        first = blockParameters.getGridDouble(blockGridName, stringTable[38], 0.0, 0.0, 20000.0);
                        // The numeric arguments for the second value are offsets of the first, so
                        // they follow the first value. For example, a first value of 100 gives
                        // 110, 105 and 100100.
                        second = blockParameters.getGridDouble(blockGridName, stringTable[2], first + 10.0, first + 5.0, first + 100000.0);
                        double third = blockParameters.getGridDouble(blockGridName, stringTable[46], 0.0, 0.0, 6000.0);
                        // The fourth value depends on the third in the same way: a third value of
                        // 0 gives 10, 10 and 226000.
                        double fourth = blockParameters.getGridDouble(blockGridName, stringTable[20], third + 10.0, third + 10.0, 226000.0);
                        double fifth = blockParameters.getGridDouble(blockGridName, stringTable[30], 2000.0, 1000.0, 6000.0);
                        model.addBlock(first, second, third, fourth, fifth);
                        redrawGraph();
                    }

                    if (actionEvent.getSource() == createModelButton) {
                        first = modelParameters.getGridDouble(modelGridName, stringTable[58], 5000.0, 1000.0, 20000.0);
                        second = modelParameters.getGridDouble(modelGridName, stringTable[5], 3000.0, 600.0, 20000.0);
                        value = modelParameters.getGridDouble(modelGridName, stringTable[28], 1500.0, 1000.0, 5000.0);
                        double fourth = modelParameters.getGridDouble(modelGridName, stringTable[10], 5000.0, 1000.0, 5000.0);
                        model.createModel(first, second, value, fourth);
                        this.redrawGraph();
                    }
                    // Reached by every button except fillPolygonButton, so none of them falls
                    // through to the fill prompt.
                    return;
                }
            } catch (Exception exception) {
                throw SyntheticSeismogramPanel.passException(exception);
            }
            // Only fillPolygonButton gets here, and only with a non-null polygon.
            prompt = stringTable[19];
            text = JOptionPane.showInputDialog(null, prompt, stringTable[6], -1);
            // Cancelling the dialog returns null, and the polygon is left unfilled.
            if (text == null) {
                return;
            }
            // The typed text is read through Tools_Widget.extractDouble with 2000.0, 1000.0 and
            // 6000.0, the same numbers the block grid uses for its fifth value.
            double parsedValue = Tools_Widget.extractDouble(text, 2000.0, 1000.0, 6000.0);
            model.fillPolygon(polygon, parsedValue);
            redrawGraph();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Returns the exception as it is, so the callers' throw statements rethrow the original
     * exception to their outer catch.
     */
    private static Exception passException(Exception ex) {
        return ex;
    }

    /**
     * Writes the static key shared by all instances; handleGenericObjectListener checks it while
     * copying polygon points.
     */
    public static void setCurrentKey(String key) {
        currentKey = key;
    }

    public static String getCurrentKey() {
        return currentKey;
    }


}
