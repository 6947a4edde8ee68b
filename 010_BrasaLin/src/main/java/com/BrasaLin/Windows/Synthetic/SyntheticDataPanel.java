package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.SoldeBex.Windows.Parameter.Parameter_Grid;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointInputHandler;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.GraphView;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Top-level panel for interactive synthetic model design.
 * <p>
 * The panel is split horizontally: the left half holds a tabbed set of
 * parameter groups and action buttons; the right half holds a {@link Canvas2D}
 * that draws the current {@link SyntheticDataModel}. Users can draw curves with
 * the {@link PointInputHandler} and apply the model operations to them.
 * <p>
 * The static {@link #models} array can be set from outside through
 * {@link #setModels(RefractionModel[])}.
 */
public class SyntheticDataPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener
{
	// Parameter groups
	protected ParameterManager modelParams;
	protected String modelGroup = strings[65];
	protected JButton modelButton;
	
	protected ParameterManager exportParams;
	protected String exportGroup = strings[29];
	protected JButton exportButton;
	
	protected ParameterManager filterParams;
	protected String filterGroup = strings[33];
	protected JButton filterButton, applyFilterButton, clearButton, adjustButton;
	protected JButton openButton, saveButton;
	
	protected ParameterManager runParams;
	protected String runGroup = strings[42];
	protected JButton runButton;
	
	protected Canvas2D canvas;
	protected SyntheticDataModel model;
	
	protected PointInputHandler inputHandler;
	protected CurvePaintable curve;
	

	private static RefractionModel[] models;
	
	
	
	/**
	 * Default constructor.
	 * <p>
	 * Builds the two-panel {@link JSplitPane} layout: left side is a tabbed
	 * notebook with two tabs, each containing grouped parameter widgets and
	 * action buttons; right side is the drawing {@link Canvas2D}. Attaches a
	 * {@link PointInputHandler} to the canvas graph to support interactive
	 * curve drawing.
	 */
	public SyntheticDataPanel() 
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		model = new SyntheticDataModel();
		
		try {
			JTabbedPane notebook = new JTabbedPane();
			
			LinearLayoutWidget llayout = LinearLayoutWidget.vert(0, null);
			
			
			LinearLayoutWidget vlayout = llayout.createVertical(0, strings[14], 0);
			modelParams = new ParameterManager(null);
			Parameter_Grid pg = modelParams.create_Parameter_Grid(modelGroup, strings[40]);			
			
			pg.addRow(strings[37], strings[26], strings[15]);
			pg.addRow(strings[18], strings[28], strings[51]);
			pg.addRow(strings[63], strings[8], strings[30]);
			pg.addRow(strings[43], strings[54], strings[24]);
					
			vlayout.addComponent(modelParams.editor(), 0);
			modelButton = vlayout.createButton(strings[12], this, 0);
			
			
			
			vlayout = llayout.createVertical(0, strings[34], 0);
			exportParams = new ParameterManager(null);
			pg = exportParams.create_Parameter_Grid(exportGroup, strings[25]);
			pg.addRow(strings[20], strings[31], strings[49]);
			pg.addRow(strings[58], strings[62], strings[35]);
			pg.addRow(strings[56], strings[66], "");
			pg.addRow(strings[21], strings[59], strings[36]);
			pg.addRow(strings[13], strings[67], strings[52]);
			
			vlayout.addComponent(exportParams.editor(), 0);			
			exportButton = vlayout.createButton(strings[64], this, 0);


			
			vlayout = llayout.createVertical(0, strings[47], 0);
			filterParams = new ParameterManager(null);
			pg = filterParams.create_Parameter_Grid(filterGroup, strings[25]);
			pg.addRow(strings[61], strings[32], strings[44]);
			vlayout.addComponent(filterParams.editor(), 0);
			filterButton = vlayout.createButton(strings[22], this, 0);
			applyFilterButton = vlayout.createButton(strings[23], this, 0);
			
			adjustButton =       llayout.createButton(strings[7], this, 0);
			clearButton  =       llayout.createButton(strings[55], this, 0);
			llayout.addStretch(10);
			openButton = llayout.createButton(strings[48], this, 0);
			saveButton = llayout.createButton(strings[41], this, 0);
			llayout.addStretch(10);
			
			notebook.addTab(strings[53], llayout);
			
			
			llayout = LinearLayoutWidget.vert(0, null);
			vlayout = llayout.createVertical(0, strings[6], 0);
			
			runParams = new ParameterManager(null);
			pg = runParams.create_Parameter_Grid(runGroup, strings[25]);
			pg.addRow(strings[17], strings[60], strings[16]);
			pg.addRow(strings[10], strings[38], strings[45]);

			vlayout.addComponent(runParams.editor(), 0);
			runButton = vlayout.createButton(strings[27], this, 0);
			llayout.addStretch(10);
			
			notebook.addTab(strings[11], llayout);
			
			
			
			setLeftComponent(notebook);
			
			
			canvas = new Canvas2D(false);
			setRightComponent(canvas);
			
			inputHandler = new PointInputHandler();
			inputHandler.addListener(this);
			inputHandler.enabled = true;
			
			
			redraw();
			setupPlot();
			Tools_FontChanger.changeSizeOfFont(this, (int)-2, null, true);
		} catch(Exception e) {
			ExceptionMonitor.add(e);			
		}
	}
	
	
	
	/**
	 * Handles events from the {@link PointInputHandler}.
	 * <p>
	 * When the user has finished drawing a curve of at least three points,
	 * builds a {@link CurvePaintable} from the collected input points and
	 * repaints the canvas.
	 *
	 * @param caller  object that fired the event
	 * @param oArg    optional argument passed through (unused)
	 */
	@Override
	public void handleGenericObjectListener(Object caller, Object oArg) {
		RefractionModel[] attachedModels = getModels();
		
		try {
			if (caller == inputHandler) {
				if (inputHandler.drawing) return;
				if (!inputHandler.finished) return;
						
				int directionCount = inputHandler.getPointCount();
				if (inputHandler.getPointCount() < 3) return;
						
				curve = new CurvePaintable();
				curve.xValues = new double[directionCount];
				curve.yValues = new double[directionCount];					
				curve.color = new Color(100, 100, 100, 100);
				
				int i=0; 
				do {
					curve.xValues[i] = inputHandler.getX(i);
					curve.yValues[i] = inputHandler.getY(i);
					
					i++;
					if (attachedModels != null) return;
				} while(i<directionCount);
				
				redraw();
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);			
		}
	}
	
	
	/**
	 * Configures the {@link GraphView} attached to the canvas and registers
	 * the point-input handler with it.
	 */
	protected void setupPlot() {
		try {
			GraphView graph = canvas.getGraph();
			graph.initAxes();
			graph.initView();
			graph.addInputHandler(inputHandler);
		} catch(Exception e) {
			ExceptionMonitor.add(e);			
		}		
	}

	/**
	 * Re-renders the canvas graph with the current {@link SyntheticDataModel}
	 * and optional {@link CurvePaintable} overlay. Clears existing paintables,
	 * re-adds them, and sets the layer order to inverted.
	 */
	protected void redraw() {
		try {
			GraphView graph = canvas.getGraph();	
			graph.clearPaintables();
			
			graph.addPaintable(model, -9999);
			if (curve != null) graph.addPaintable(curve, -9999);
			
			graph.getPaintables().setLayerOrder(RenderMode.PlotLayerType.Inverted);
			
			graph.refresh();
		} catch(Exception e) {
			ExceptionMonitor.add(e);			
		}
	}
	

	
	/**
	 * Dispatches all button actions to the {@link SyntheticDataModel}.
	 * <p>
	 * Each branch corresponds to one button:
	 * <ul>
	 * <li>model/export/filter/run: read parameter grid values and call the
	 *     corresponding model method;</li>
	 * <li>adjust: prompt for a value via {@link JOptionPane} and apply it to the curve;</li>
	 * <li>clear: discard the current curve;</li>
	 * <li>open/save: load or save the model through a file chooser.</li>
	 * </ul>
	 *
	 * @param event  button-click event from any of the panel's {@link JButton}s
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		double dVal1, dVal2, dVal3, dVal4, dVal5;
		
		try {
			if (event.getSource() == openButton) {
				String path = Tools_Chooser.getFileName();
				if (path == null) return;
				model.load(path);
				redraw();
			}
			if (event.getSource() == saveButton) {
				String path = Tools_Chooser.getSaveFileName(strings[0]);
				if (path == null) return;
				model.save(path);
				redraw();
			}
			if (event.getSource() == applyFilterButton) {
				if (curve == null) return;
				
				dVal1 = filterParams.getGridDouble(filterGroup, strings[57], 0., 0., 50.);
				model.filterAlongCurve(curve, dVal1);
				redraw();
			}
			if (event.getSource() == filterButton) {
				dVal1 = filterParams.getGridDouble(filterGroup, strings[57], 0., 0., 50.);
				model.filterAll(dVal1);
				redraw();
			}
			if (event.getSource() == runButton) {
				dVal1 = runParams.getGridDouble(runGroup, strings[50], 2000., 500., 5000.);
				dVal2 = runParams.getGridDouble(runGroup, strings[9], 2000., 500., 5000.);
				model.generate(strings[5], dVal1, dVal2 * .001, 25., 50., 1111);
				redraw();
			}
			if (event.getSource() == adjustButton) {
				if (curve == null) return;
				
				String text = JOptionPane.showInputDialog(null, strings[19], strings[67], -1);
				
				if (text == null) return;
				dVal2 = Tools_Widget.extractDouble(text, 2000., 1000., 6000.);
				model.adjustToCurve(curve, dVal2);
				redraw();
				return;
			}
			if (event.getSource() == clearButton) {
				curve = null;
				redraw();
				return;
			}

			if (event.getSource() == exportButton) {
				dVal1 = exportParams.getGridDouble(exportGroup, strings[31], 0., 0., 20000.);
				dVal2 = exportParams.getGridDouble(exportGroup, strings[62], dVal1 + 10., dVal1 + 5., dVal1 + 100000.);
					
				dVal3 = exportParams.getGridDouble(exportGroup, strings[3], 0., 0., 6000.);
				dVal4 = exportParams.getGridDouble(exportGroup, strings[1], dVal3 + 10., dVal3 + 10., 226000.);
				dVal5 = exportParams.getGridDouble(exportGroup, strings[67], 2000., 1000., 6000.);
				model.export(dVal1, dVal2, dVal3, dVal4, dVal5);
				redraw();
			}
			if (event.getSource() == modelButton) {
				dVal1 = modelParams.getGridDouble(modelGroup, strings[4], 5000., 1000., 20000.);
				dVal2 = modelParams.getGridDouble(modelGroup, strings[46], 3000., 600., 20000.);
				dVal3 = modelParams.getGridDouble(modelGroup, strings[2], 1500., 1000., 5000.);
				dVal4 = modelParams.getGridDouble(modelGroup, strings[39], 5000., 1000., 5000.);
				model.createModel(dVal1, dVal2, dVal3, dVal4);
				redraw();
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);			
		}
	}
	
	
	
	// ----------------------------------------
	
	
	/**
	 * Sets the static array of {@link RefractionModel} instances.
	 *
	 * @param m  array of refraction models (may be null)
	 */
	public static void setModels(RefractionModel[] m)  {
		models = m;
	}

	/**
	 * Returns the static array of refraction models, or {@code null}.
	 * 
	 * @return attached RefractionModels, or null if no models are attached.
	 */
	public static RefractionModel[] getModels() {
		return models;
	}
	
	
	private static final String[] strings;
	
	// Decodes the string table: two encoded segments, each a sequence of
	// length-prefixed chunks XOR-ed with a segment key and a 7-step mask.
	static {
		String[] decoded = new String[68];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0007';
		setModels(null);
		int pos = -1;
		
		segments: while (true)
		{
			int key = 108;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int stage = -1;
			
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int m = 0;
				
				while (true)
				{
					if (chars.length <= m)
					{
						String text = new String(chars).intern();
						if (stage == 0)
						{
							decoded[count++] = text;
							pos += chunkLength;
							if (pos >= length) break segments;
							chunkLength = encoded.charAt(pos);
						}
						else
						{
							decoded[count++] = text;
							pos += chunkLength;
							if (pos < length)
							{
								chunkLength = encoded.charAt(pos);
								continue segments;
							}
							encoded = "";
							length = "".length();
							chunkLength = '\u0004';
							pos = -1;
						}
						key = 48;
						pos++;
						chunk = encoded.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					
					chars[m] ^= key ^ ( (m%7) == 0 ? 0xC : ((m%7) == 1 ? 0x30 : ((m%7) == 2 ? 0xB : ((m%7) == 3 ? 0x13 : ((m%7) == 4 ? 0x2A : ((m%7) == 5 ? 0x6E : 0x37))))) );
					m++;
				}
			}
		}
		
		strings = decoded;
	}
}
