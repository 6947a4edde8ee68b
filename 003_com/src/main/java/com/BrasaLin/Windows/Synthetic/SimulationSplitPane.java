/*
 * Builds a horizontal split pane with two tabs of parameter grids and buttons on the left and a
 * graph panel on the right that draws a SimulationModel. Each button press reads values from its
 * grid and passes them to the model, then redraws the canvas. A point-pick handler on the canvas
 * reports picked points, and once three or more are ready they are copied into a translucent
 * curve. The scale and edit buttons pass that curve to the model, and the clear button drops it.
 * Labels and grid keys come from a static string table filled when the class loads, and errors in
 * the constructor, drawing and event handlers go to ExceptionMonitor instead of propagating.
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
import com.BrasaLin.Refraction.RefractionSource;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPickHandler;
import com.BrasaLin.Windows.Java2D.DisplayMode;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Java2D.DrawingCanvas;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * The pane listens to its own buttons and to the point-pick handler, so every button press and
 * pick event arrives at actionPerformed or handleGenericObjectListener.
 */
public class SimulationSplitPane extends JSplitPane implements ActionListener, GenericObjectListener.Listener
{
////////////////////////////////////////////////////////////////////////////////////////////////////

    protected ParameterManager	layerParameters;
    /**
     * Names the grid inside layerParameters that is read back in actionPerformed. The span, rate
     * and run groups follow the same pattern of manager, key and button.
     */
    protected String		layerKey;
    protected JButton		layerButton;

    protected ParameterManager	spanParameters;
    protected String		spanKey;
    protected JButton		spanButton;

    protected ParameterManager	rateParameters;
    protected String		rateKey;
    protected JButton		rateButton;
    /**
     * Sits in the rate group and reads the same rate cell as rateButton, but applies it to the
     * picked curve instead of the model.
     */
    protected JButton		scaleButton;

    protected JButton		clearButton;
    protected JButton		editButton;

    protected JButton		openButton;
    protected JButton		saveButton;

    protected ParameterManager	runParameters;
    protected String		runKey;
    protected JButton		runButton;

    protected GraphPanel		graphView;
    protected SimulationModel	dataModel;
    protected PointPickHandler	pointHandler;
    /**
     * Stays null until a pick event with at least three points arrives. While it is null, the
     * scale and edit buttons return without acting.
     */
    protected CurvePaintable		curve;

    /**
     * Static, so it is shared by every instance. The static block sets it to a two-element array,
     * and the pick handler reads it.
     */
    private static RefractionSource[] sources;
    /**
     * Indexed by fixed positions throughout the class, so the order of decoded chunks fixes which
     * label each index gets.
     */
    private static final String[] STRINGS;

    // Decodes the encoded string table used by this class
    static
    {
        // The two decode calls together must not produce more than these 68 entries.
        String[] strings = new String[68];
        setSources(new RefractionSource[2]);

        int count = decodeStrings("", 4, 82, strings, 0);
        // Starts at the index returned by the first call, so the second call's chunks follow the
        // first call's without a gap.
        decodeStrings("", 5, 25, strings, count);

        STRINGS = strings;
    }

    /**
     * Decodes length-prefixed chunks of the given data into the output array,
     * starting at the given index, and returns the next free index.
     */
    private static int decodeStrings(String data, int firstLength, int key, String[] out, int count)
    {
        int length = data.length();
        // Only the first chunk's length comes from the argument. Each later length is read from
        // the character that follows the previous chunk.
        int chunkLength = firstLength;
        int pos = 0;

        while (true)
        {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                // The mask depends on the position within the chunk, repeating every seven
                // characters, and is XORed with the key. For example, position 9 gives 9 % 7 = 2,
                // so mask 72, and with key 82 every such character is XORed with 82 ^ 72 = 26.
                switch (k % 7)
                {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 26;
                        break;
                    case 5:
                        mask = 103;
                        break;
                    default:
                        mask = 9;
                        break;
                }
                // XOR is its own inverse, so applying the same step again would give back the
                // input characters.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }

            // Interning makes equal labels share one String instance.
            out[count++] = new String(chars).intern();

            pos += chunkLength;
            // Stops as soon as the position reaches or passes the end, so no length character is
            // read after the last chunk.
            if (pos >= length)
                return count;

            // The length is the character's numeric code value, not a digit.
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    public SimulationSplitPane()
    {
    	super(JSplitPane.HORIZONTAL_SPLIT);

    	// The keys must be set before the grids below are created with them and before
    	// actionPerformed reads from them.
    	layerKey = STRINGS[44];
    	spanKey  = STRINGS[33];
    	rateKey  = STRINGS[49];
    	runKey   = STRINGS[26];

    	// Created before the try block, so the model exists even if building the widgets fails.
    	dataModel = new SimulationModel();

    	try
        {
            JTabbedPane tabs = new JTabbedPane();

            // Left column of the first tab, holding the layer, span and rate groups and the edit,
            // clear, open and save buttons.
            LinearLayoutWidget vert1 = LinearLayoutWidget.vert(0, null);

            LinearLayoutWidget vert11 = vert1.createVertical(0,
            		STRINGS[45], 0);

            layerParameters = new ParameterManager(null);
            Parameter_Grid grid = layerParameters.create_Parameter_Grid(layerKey, STRINGS[18]);
            grid.addRow(STRINGS[21], STRINGS[29], STRINGS[32]);
            grid.addRow(STRINGS[64], STRINGS[28], STRINGS[7]);
            grid.addRow(STRINGS[60], STRINGS[40], STRINGS[13]);
            grid.addRow(STRINGS[57], STRINGS[2],  STRINGS[6]);

            vert11.addComponent(layerParameters.editor(), 0);

            layerButton = vert11.createButton(STRINGS[35], this, 0);

            vert11 = vert1.createVertical(0, STRINGS[56], 0);

            spanParameters = new ParameterManager(null);
            grid = spanParameters.create_Parameter_Grid(spanKey, STRINGS[59]);
            grid.addRow(STRINGS[51], STRINGS[36], STRINGS[54]);
            grid.addRow(STRINGS[61], STRINGS[3],  STRINGS[16]);
            grid.addRow(STRINGS[14], STRINGS[0],  "");
            grid.addRow(STRINGS[34], STRINGS[27], STRINGS[66]);
            grid.addRow(STRINGS[58], STRINGS[46], STRINGS[62]);

            vert11.addComponent(spanParameters.editor(), 0);

            spanButton = vert11.createButton(STRINGS[22], this, 0);

            vert11 = vert1.createVertical(0, STRINGS[47], 0);

            rateParameters = new ParameterManager(null);
            grid = rateParameters.create_Parameter_Grid(rateKey, STRINGS[59]);
            grid.addRow(STRINGS[65], STRINGS[24], STRINGS[20]);

            vert11.addComponent(rateParameters.editor(), 0);

            rateButton = vert11.createButton(STRINGS[53], this, 0);

            // Added to the same group as rateButton because both read the rate grid.
            scaleButton = vert11.createButton(STRINGS[4], this, 0);

            editButton = vert1.createButton(STRINGS[25], this, 0);

            clearButton = vert1.createButton(STRINGS[10], this, 0);

            vert1.addStretch(10);

            openButton = vert1.createButton(STRINGS[38], this, 0);
            saveButton = vert1.createButton(STRINGS[37], this, 0);

            vert1.addStretch(10);

            tabs.addTab(STRINGS[39], vert1);

            LinearLayoutWidget vert2 = LinearLayoutWidget.vert(0, null);

            vert11 = vert2.createVertical(0, STRINGS[19], 0);

            runParameters = new ParameterManager(null);
            grid = runParameters.create_Parameter_Grid(runKey, STRINGS[59]);
            grid.addRow(STRINGS[52], STRINGS[67], STRINGS[8]);
            grid.addRow(STRINGS[17], STRINGS[23], STRINGS[1]);

            vert11.addComponent(runParameters.editor(), 0);
            runButton = vert11.createButton(STRINGS[11], this, 0);

            vert2.addStretch(10);

            tabs.addTab(STRINGS[30], vert2);

            setLeftComponent(tabs);

            graphView = new GraphPanel(false);

            setRightComponent(graphView);

            // The listener is registered before the handler is enabled, so no pick event can fire
            // without a receiver.
            pointHandler = new PointPickHandler();
		pointHandler.addListener(this);
		pointHandler.enabled = true;

            redraw();

            attachPointHandler();

            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
    	} catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }	// End constructor

    public void handleGenericObjectListener(Object source, Object event)
    {
        RefractionSource[] s = getSources();

        try {
            // Events from any other source are ignored.
            if (source == pointHandler) // if updating curve
            {
                // Returns while the handler is mid-update or not ready, so a partial point set
                // never becomes a curve.
                if (pointHandler.updating)
                    return;

                if (!pointHandler.ready)
                    return;

                int count = pointHandler.getPointCount();

                // With fewer than three points, the previous curve is kept unchanged.
                if (pointHandler.getPointCount() < 3)
                    return;

                // Each accepted event builds a new curve that replaces the old one.
                curve = new CurvePaintable();

                curve.xValues = new double[count];
                curve.yValues = new double[count];
                // Grey with alpha 100, so the model drawn underneath stays visible.
                curve.color = new Color(100, 100, 100, 100);

                for (int i = 0; i < count; i++) {
                    curve.xValues[i] = pointHandler.getX(i);
                    curve.yValues[i] = pointHandler.getY(i);

                    if (s == null)
                        return;
                    if (s != null)
                        try {
                    } catch (Exception exception) {
                        throw wrapException(exception);
                    }
                }   // End for

                redraw();
            }   // End if
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

/**
 * Clears the canvas and resets its view, then installs the pick handler so clicks on the graph
 * reach handleGenericObjectListener.
 */
protected void attachPointHandler()
{
try
{
DrawingCanvas canvas = graphView.getCanvas();

canvas.clear();

canvas.resetView();

canvas.addHandler(pointHandler);
}
catch (Exception e)
{
ExceptionMonitor.add(e);
}
}	// End attachPointHandler
/**
 * Adds the model and then the curve at the same layer value, -9999, between beginUpdate and
 * endUpdate, and switches the display to inverted drawing before ending the update.
 */
protected void redraw()
{
try
{
DrawingCanvas canvas = graphView.getCanvas();

try
{
canvas.beginUpdate();

canvas.addDrawable(dataModel, -9999);

if (curve != null)
canvas.addDrawable(curve, -9999);
}
catch (Exception e)
{
// A failure while adding drawables skips the draw-mode change and endUpdate, and the outer catch
// reports it.
throw wrapException(e);
}

canvas.getDisplayMode().setDrawMode(DisplayMode.DrawMode.Inverted);
canvas.endUpdate();
}
catch (Exception e)
{
ExceptionMonitor.add(e);
}
}	// End redraw
/**
 * Compares the event source with each button in turn. Each button is a distinct object, so at most
 * one branch acts, whether it ends in a return or falls through.
 */
@Override
public void actionPerformed(ActionEvent event)
{
try
{
if (event.getSource() == openButton)
{
String name = Tools_Chooser.getFileName();

// A null name leaves the model and the display untouched.
if (name == null)
return;

dataModel.load(name);

redraw();
}

if (event.getSource() == saveButton)
{
String name = Tools_Chooser.getSaveFileName(STRINGS[5]);

if (name == null)
return;

dataModel.save(name);

redraw();
}

try
{
if (event.getSource() == scaleButton)
{
if (curve == null)
return;

// Uses the same key, cell and numbers as the rate button, so scale and rate always read one shared
// value.
double rate = rateParameters.getGridDouble(rateKey, STRINGS[42], 0.0, 0.0, 50.0);

dataModel.scaleCurve(curve, rate);

redraw();
}
}
catch (Exception ex)
{
throw wrapException(ex);
}

if (event.getSource() == rateButton)
{
double rate = rateParameters.getGridDouble(rateKey, STRINGS[42], 0.0, 0.0, 50.0);

dataModel.setRate(rate);

redraw();
}

if (event.getSource() == runButton)
{
double engage = runParameters.getGridDouble(runKey, STRINGS[63], 2000.0, 500.0, 5000.0);

double sample = runParameters.getGridDouble(runKey, STRINGS[43], 2000.0, 500.0, 5000.0);

// The sample value is multiplied by 0.001 before it is passed on, so the 2000.0 passed here as its
// first number becomes 2.0.
dataModel.runSimulation(STRINGS[41], engage, 0.001*sample, 25.0, 50.0, 1111);

redraw();
}

try
{
if (event.getSource() == editButton)
{
if (curve == null)
return;

String response = JOptionPane.showInputDialog
(null, STRINGS[12], STRINGS[46], JOptionPane.PLAIN_MESSAGE);

if (response == null)
return;

// Uses the same numbers as the span height read, 2000, 1000 and 6000, so the typed amount is
// handled on the same terms as the grid value.
double amt = Tools_Widget.extractDouble(response, 2000.0, 1000.0, 6000.0);

dataModel.applyCurve(curve, amt);

redraw();

return;
}
}
catch (Exception ex)
{
throw wrapException(ex);
}

if (event.getSource() == clearButton)
{
// After the curve is dropped, redraw draws only the model, and scale and edit do nothing until a
// new curve is picked.
curve = null;

redraw();

return;
}

try
{
if (event.getSource() == spanButton)
{
double begin = spanParameters.getGridDouble(spanKey, STRINGS[36], 0.0, 0.0, 20000.0);

// The numbers passed here shift with begin. For begin = 100 they become 110, 105 and 100100.
double final_ = spanParameters.getGridDouble(spanKey, STRINGS[3], begin + 10.0, begin + 5.0, begin + 100000.0);

double altitude = spanParameters.getGridDouble(spanKey, STRINGS[50], 0.0, 0.0, 6000.0);

// Depends on altitude in the same way. For altitude = 500 the first two numbers are both 510,
// while the last stays 226000.
double resolution = spanParameters.getGridDouble(spanKey, STRINGS[31], altitude + 10.0, altitude + 10.0, 226000.0);

double height = spanParameters.getGridDouble(spanKey, STRINGS[46], 2000.0, 1000.0, 6000.0);

dataModel.setSpan(begin, final_, altitude, resolution, height);

redraw();
}
}
catch (Exception ex)
{
throw wrapException(ex);
}

try
{
if (event.getSource() == layerButton)
{
double h1 = layerParameters.getGridDouble(layerKey, STRINGS[48], 5000.0, 1000.0, 20000.0);

double h2 = layerParameters.getGridDouble(layerKey, STRINGS[55], 3000.0, 600.0, 20000.0);

double k1 = layerParameters.getGridDouble(layerKey, STRINGS[15], 1500.0, 1000.0, 5000.0);

double Re = layerParameters.getGridDouble(layerKey, STRINGS[9], 5000.0, 1000.0, 5000.0);

// All four values are read before the model is changed, so a failed read leaves the layer
// unchanged.
dataModel.setLayer(h1, h2, k1, Re);

redraw();
}
}
catch (Exception ex)
{
throw wrapException(ex);
}
}
catch (Exception ex)
{
ExceptionMonitor.add(ex);
}
}	// End actionPerformed

/**
 * Static, so the new array replaces the one seen by every instance's pick handler.
 */
public static void setSources(RefractionSource[] s)
{
sources = s;
}

public static RefractionSource[] getSources()
{
return sources;
}

/**
 * Returns the given exception unchanged so that it can be rethrown.
 */
private static Exception wrapException(Exception e)
{
// Because the exception is returned unchanged, each throw wrapException(...) just rethrows to the
// enclosing catch, which reports it to ExceptionMonitor.
return e;
}
////////////////////////////////////////////////////////////////////////////////////////////////////

}	// End class
////////////////////////////////////////////////////////////////////////////////////////////////////
