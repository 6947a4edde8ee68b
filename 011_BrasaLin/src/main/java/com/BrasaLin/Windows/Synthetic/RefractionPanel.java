/*
 * Builds a horizontal split pane whose left side holds tabbed forms of parameter grids with
 * buttons and whose right side is a canvas showing a seismic model plus an optional picked curve.
 * Each button click in actionPerformed reads values from one grid, hands them to the model and
 * then calls refreshPlot to rebuild the canvas. A pick handler attached to the canvas reports back
 * through handleGenericObjectListener, which turns a finished pick into the curve field. That
 * curve is shared state read by the scale and edit actions and dropped by clear. Every visible
 * label is fetched by index through text from a static table.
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
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler2;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.CanvasRenderer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class RefractionPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener {

	/**
	 * Static, so one array is shared by every panel instance; it is written only through
	 * setSeriesData and by the static initializer.
	 */
	private static RefractionContext[] seriesData = null;
	
	protected ParameterManager layerParameters;
	protected String layerGroup = text(39);
	protected JButton layerButton;

	protected ParameterManager geometryParameters;
	protected String geometryGroup = text(40);
	protected JButton geometryButton;
	
	protected ParameterManager sourceParameters;
	protected String sourceGroup = text(23);
	protected JButton sourceButton;
	protected JButton scaleButton;
	protected JButton clearButton;
	protected JButton editButton;
	protected JButton openButton;
	protected JButton saveButton;
	
	protected ParameterManager modelParameters;
	protected String modelGroup = text(48);
	protected JButton generateButton;
	
	protected CanvasWidget plotView;
	/**
	 * Created at field initialization, so it already exists when the constructor first calls
	 * refreshPlot.
	 */
	protected SeismicModel model = new SeismicModel();
	protected PickHandler2 pickHandler;
	/**
	 * Null until a pick of at least three points completes, and set back to null by the clear
	 * button; refreshPlot draws it only when non-null.
	 */
	protected CurvePaintable curve;

	/**
	 * Fills the first tab with the layer, geometry and source sections plus the edit, clear, open
	 * and save buttons, and the second tab with the model section and generate button; every
	 * button reports to this panel.
	 */
	public RefractionPanel() {
		
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try {
			
			LinearLayoutWidget v = null;
			LinearLayoutWidget l = null;
			Parameter_Grid g = null;
			
			JTabbedPane tabs = new JTabbedPane();
			
			v = LinearLayoutWidget.vert(0, null);
			l = v.createVertical(0, text(19), 0);
			layerParameters = new ParameterManager(null);
			g = layerParameters.create_Parameter_Grid(layerGroup, text(56));
			g.addRow(text(3), text(55), text(42));
			g.addRow(text(50), text(43), text(62));
			g.addRow(text(58), text(8), text(47));
			g.addRow(text(34), text(46), text(37));
			l.addComponent(layerParameters.editor(), 0);
			layerButton = l.createButton(text(24), this, 0);

			l = v.createVertical(0, text(2), 0);
			geometryParameters = new ParameterManager(null);
			g = geometryParameters.create_Parameter_Grid(geometryGroup, text(31));
			g.addRow(text(32), text(32), text(65));
			g.addRow(text(11), text(11), text(29));
			g.addRow(text(53), text(60), "");
			g.addRow(text(41), text(35), text(15));
			g.addRow(text(38), text(38), text(20));
			l.addComponent(geometryParameters.editor(), 0);
			geometryButton = l.createButton(text(7), this, 0);			
			
			l = v.createVertical(0, text(33), 0);
			sourceParameters = new ParameterManager(null);
			g = sourceParameters.create_Parameter_Grid(sourceGroup, text(31));
			g.addRow(text(9), text(27), text(51));
			l.addComponent(sourceParameters.editor(), 0);
			sourceButton = l.createButton(text(5), this, 0);
			scaleButton = l.createButton(text(45), this, 0);
			
			editButton = v.createButton(text(28), this, 0);
			clearButton = v.createButton(text(0), this, 0);			

			v.addStretch(10);
			openButton = v.createButton(text(30), this, 0);
			saveButton = v.createButton(text(12), this, 0);

			v.addStretch(10);			
			tabs.addTab(text(67), v);
			
			v = LinearLayoutWidget.vert(0, null);
			l = v.createVertical(0, text(57), 0);
			modelParameters = new ParameterManager(null);
			g = modelParameters.create_Parameter_Grid(modelGroup, text(31));
			g.addRow(text(1), text(16), text(14));
			g.addRow(text(6), text(59), text(13));
			l.addComponent(modelParameters.editor(), 0);
			generateButton = l.createButton(text(44), this, 0);
			v.addStretch(10);
			tabs.addTab(text(61), v);

			this.setLeftComponent(tabs);
			
			plotView = new CanvasWidget(false);
			this.setRightComponent(plotView);

			// The handler has to exist before initPlot, which registers it on the renderer.
			pickHandler = new PickHandler2();
			pickHandler.addListener(this);
			pickHandler.enabled = true;
			
			refreshPlot();
			// initPlot clears the renderer's handlers and resets the view, then adds pickHandler.
			initPlot();
			
			// Runs last so the size change of -2 reaches every widget created above; any exception
			// earlier goes to ExceptionMonitor and leaves the panel partly built.
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	/**
	 * Acts only on events from pickHandler, and only once the pick is no longer in progress and is
	 * finished. A pick of fewer than three points is ignored.
	 */
	public void handleGenericObjectListener(Object sender, Object event) {
		
		int i, n;
		RefractionContext[] series = getSeriesData();
		
		try {
			
			if(sender == pickHandler) {
				if(pickHandler.inProgress == true) return;
				if(pickHandler.finished == false) return;
				n = pickHandler.getPointCount();
				if(pickHandler.getPointCount() < 3) return;
				// A fresh curve replaces any earlier one, and each picked point is copied by index
				// into the parallel x and y arrays.
				curve = new CurvePaintable();
				curve.x = new double[n];
				curve.y = new double[n];
				curve.color = new Color(100, 100, 100, 100);
				for(i=0; i<n; i++) {
					curve.x[i] = pickHandler.getX(i);
					curve.y[i] = pickHandler.getY(i);
					if(series != null) return;
					if(series == null) continue;
				}
				refreshPlot();
			}
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	/**
	 * Clearing first keeps handlers from piling up if this is called more than once; afterwards
	 * pickHandler is the only handler.
	 */
	protected void initPlot() {
		
		try {
			
			CanvasRenderer s = plotView.getRenderer();
			
			s.clearHandlers();
			s.resetView();
			
			s.addHandler(pickHandler);
			
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		
	}

	/**
	 * Rebuilds the whole scene on every call: all paintables are removed, then the model is added,
	 * then the curve if present, both at -9999. The inverted axis mode is set again before update.
	 */
	protected void refreshPlot() {
		
		try {
		
			CanvasRenderer s = plotView.getRenderer();
			
			s.clearPaintables();
			
			s.addPaintable(model, -9999);
			
			if(curve != null) s.addPaintable(curve, -9999);
			
			s.getAxisSettings().setDisplayMode(AxisSettings.MapDisplayMode.Inverted);
			
			s.update();
			
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	/**
	 * Compares the event source with each button in turn. A null file name, a cancelled dialog or
	 * a missing curve ends the method early without redrawing.
	 */
	@Override
    public void actionPerformed(ActionEvent action) {

		double u = 0.0;
		double h = 0.0f;
		
		try {

			if(action.getSource() == openButton) {
				String file = Tools_Chooser.getFileName();
				if(file == null) return;
				model.load(file);
				refreshPlot();
			}

			if(action.getSource() == saveButton) {
				String file = Tools_Chooser.getSaveFileName(text(52));
				if(file == null) return;
				model.save(file);
				refreshPlot();
			}

			// Scaling needs a picked curve; the value read from the source grid is applied to that
			// curve through the model.
			if(action.getSource() == scaleButton) {
				if(curve == null) return;
				u = sourceParameters.getGridDouble(sourceGroup, text(22), 0.0, 0.0, 50.0);
				model.applyScale(curve, u);
				refreshPlot();
			}

			if(action.getSource() == sourceButton) {
				u = sourceParameters.getGridDouble(sourceGroup, text(9), 0.0, 0.0, 50.0);
				model.applySource(u);
				refreshPlot();
			}
			
			// vmax is scaled by 0.001 before use, so an entry of 2000.0 reaches generate as 2.0,
			// while vmin passes through unchanged.
			if(action.getSource() == generateButton) {
				double vmin;
				double vmax;
				vmin = modelParameters.getGridDouble(modelGroup, text(21), 2000.0, 500.0, 5000.0);
				vmax = modelParameters.getGridDouble(modelGroup, text(25), 2000.0, 500.0, 5000.0);
				model.generate(text(10), vmin, 0.001 * vmax, 25.0, 50.0, 1111);
				refreshPlot();
			}

			// The typed text is turned into a number by extractDouble with 2000.0, 1000.0 and
			// 6000.0 passed alongside it, then applied to the current curve.
			if(action.getSource() == editButton) {
				if(curve == null) return;
				String input = JOptionPane.showInputDialog(null, text(26), text(49), JOptionPane.PLAIN_MESSAGE);
				if(input == null) return;
				u = Tools_Widget.extractDouble(input, 2000.0, 1000.0, 6000.0);
				model.applyEdit(curve, u);
				refreshPlot();
				return;
			}
			
			// Drops only the picked curve; the model is left as it is.
			if(action.getSource() == clearButton) {
				curve = null;
				refreshPlot();
				return;
			}

			// The values passed for R are offset by n and those for x0 by h. With n = 100 they
			// become 110, 105 and 100100, and with h = 50 x0 gets 60, 60 and 226000. n and h must
			// therefore be read before R and x0.
			if(action.getSource() == geometryButton) {
				double n, R, x0, xR;
				n  = geometryParameters.getGridDouble(geometryGroup, text(63), 0.0, 0.0, 20000.0);
				R  = geometryParameters.getGridDouble(geometryGroup, text(54), n+10.0, n+5.0, n+100000.0);
				h  = geometryParameters.getGridDouble(geometryGroup, text(4), 0.0, 0.0, 6000.0);
				x0 = geometryParameters.getGridDouble(geometryGroup, text(17), h+10.0, h+10.0, 226000.0);
				xR = geometryParameters.getGridDouble(geometryGroup, text(38), 2000.0, 1000.0, 6000.0);
				model.setGeometry(n, R, h, x0, xR);
				refreshPlot();
			}
			
			// Reads two z values and two n values from the layer grid and passes them to setLayers
			// in the order zL, zR, nL, nR.
			if(action.getSource() == layerButton) {
				double zL, zR, nL, nR;
				zL = layerParameters.getGridDouble(layerGroup, text(66), 5000.0, 1000.0, 20000.0);
				zR = layerParameters.getGridDouble(layerGroup, text(64), 3000.0, 600.0, 20000.0);
				nL = layerParameters.getGridDouble(layerGroup, text(18), 1500.0, 1000.0, 5000.0);
				nR = layerParameters.getGridDouble(layerGroup, text(36), 5000.0, 1000.0, 5000.0);
				model.setLayers(zL, zR, nL, nR);
				refreshPlot();
			}
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}

	/**
	 * Replaces the shared array for all instances; the pick handler looks it up again on each
	 * event.
	 */
	public static void setSeriesData(RefractionContext[] value) {
		seriesData = value;
	}

	public static RefractionContext[] getSeriesData() {
		return seriesData;
	}
	private static final String[] strings;
	/**
	 * Maps a label index to its entry in the table built by the static initializer; an index
	 * outside 0 to 67 throws.
	 */
	private static String text(int i){return strings[i];}
	// decodes the string table: segments are length-prefixed and XOR-masked with a 7-value key cycle
	static{
		// Holds 68 entries, filled in order through k as each segment is processed.
		String[] table = new String[68];
		int k = 0;
		String s = "";
		int n = s.length();
		char r = '\r';
		int j = -1;
		seriesData = null;
		outer:
		while(true){
			// The first segment of each pass is masked with key 1; the inner loop then switches
			// key to 26 for the following segment.
			int key = 1;
			j = j+1;
			String s2 = s.substring(j, j+r);
			int q = -1;
			while(true){
				char[] chars = s2.toCharArray();
				for(int L=0; L<chars.length; L++){
					int m;
					switch(L%7){
					case 0: m=99;break;
					case 1: m=40;break;
					case 2: m=13;break;
					case 3: m=102;break;
					case 4: m=101;break;
					case 5: m=48;break;
					default: m=57;break;
					}
					chars[L] = (char)(chars[L] ^ (key ^ m));
				}
				String y = (new String(chars)).intern();
				// A q of 0 marks the second segment of a pass; when no input remains after it, the
				// filled table is published to strings and the loop ends.
				switch(q){
				case 0:
					table[k++]=y;
					j=j+r;
					if(j<n) { r=s.charAt(j); break; }
					strings=table;
					break outer;
				default:
					table[k++]=y;
					j=j+r;
					if(j<n) { r=s.charAt(j); continue outer; }
					s="";
					n=s.length();
					r=5;
					j=-1;
					break;
				}
				key=26;
				j=j+1;
				s2=s.substring(j,j+r);
				q=0;
			}
		}
	}
}
