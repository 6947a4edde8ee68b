package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.SoldeBex.Windows.Parameter.Parameter_Grid;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.Refraction;
import com.BrasaLin.Windows.Java2D.Paintables.PolylinePaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PolylineInputHandler;
import com.BrasaLin.Windows.Java2D.PlotCamera;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class RefractionControlPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener {

	//GUI Interfaces
	protected ParameterManager layerParams; protected String layerGridName; protected JButton buildLayerButton;
	protected ParameterManager stackParams; protected String stackGridName; protected JButton buildStackButton;
	protected ParameterManager sampleParams; protected String sampleGridName; protected JButton applySampleButton;
	protected JButton scaleCurveButton;protected JButton clearCurveButton; protected JButton editCurveButton;
	protected JButton openFileButton; protected JButton saveFileButton;
	protected ParameterManager optionsParams; protected String optionsGridName; protected JButton computeButton;
	protected PlotPanel plotPanel;

	//Data Model
	protected SyntheticModel dataModel;

	//Curve Input
	protected PolylineInputHandler curveInput;
	protected PolylinePaintable curvePaintable;

	//Constructor
	public RefractionControlPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);

		//parameter layout
		layerGridName = strings[21];
		stackGridName = strings[45];
		sampleGridName = strings[12];
		optionsGridName = strings[56];

		//construct data model
		dataModel = new SyntheticModel();

		try {
			//left side
			JTabbedPane tabs = new JTabbedPane();

			//task 1
			LinearLayoutWidget master = null;
			LinearLayoutWidget area = null;
			Parameter_Grid grid = null;
			master = LinearLayoutWidget. vert(0, null);

			area = master.createVertical(0, strings[4], 0);

			layerParams = new ParameterManager(null);
			grid = layerParams.create_Parameter_Grid(layerGridName, strings[51]);
			grid.addRow(strings[24], strings[62], strings[1]);
			grid.addRow(strings[47], strings[15], strings[54]);
			grid.addRow(strings[64], strings[67], strings[6]);
			grid.addRow(strings[18], strings[55], strings[16]);
			area.addComponent(layerParams.editor(), 0);

			buildLayerButton = area.createButton(strings[32], this, 0);

			area = master.createVertical(0, strings[44], 0);

			stackParams = new ParameterManager(null);
			grid = stackParams.create_Parameter_Grid(stackGridName, strings[13]);
			grid.addRow(strings[35], strings[35], strings[42]);
			grid.addRow(strings[63], strings[63], strings[43]);
			grid.addRow(strings[25], strings[14], "");
			grid.addRow(strings[0], strings[50], strings[34]);
			grid.addRow(strings[58], strings[58], strings[60]);
			area.addComponent(stackParams.editor(), 0);

			buildStackButton = area.createButton(strings[17], this, 0);

			area = master.createVertical(0, strings[52], 0);

			sampleParams = new ParameterManager(null);
			grid = sampleParams.create_Parameter_Grid(sampleGridName, strings[13]);
			grid.addRow(strings[48], strings[28], strings[49]);
			area.addComponent(sampleParams.editor(), 0);

			applySampleButton = area.createButton(strings[53], this, 0);

			scaleCurveButton = area.createButton(strings[2], this, 0);

			editCurveButton = master.createButton(strings[23], this, 0);
			clearCurveButton = master.createButton(strings[7], this, 0);

			master.addStretch(10);

			openFileButton = master.createButton(strings[3], this, 0);
			saveFileButton = master.createButton(strings[65], this, 0);

			master.addStretch(10);

			tabs.addTab(strings[10], master);

			//task 2
			master = LinearLayoutWidget. vert(0, null);

			area = master.createVertical(0, strings[46], 0);

			optionsParams = new ParameterManager(null);
			grid = optionsParams.create_Parameter_Grid(optionsGridName, strings[13]);
			grid.addRow(strings[29], strings[57], strings[20]);
			grid.addRow(strings[30], strings[36], strings[8]);
			area.addComponent(optionsParams.editor(), 0);

			computeButton = area.createButton(strings[22], this, 0);

			master.addStretch(10);

			tabs.addTab(strings[39], master);

			setLeftComponent(tabs);

			//right side - plot pane
			plotPanel = new PlotPanel(false);
			setRightComponent(plotPanel);

			//manage plots
			curveInput = new PolylineInputHandler();
			curveInput.addListener(this);
			curveInput.enabled = true;
			redrawPlot();
			attachCurveInput();

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	//Curve Input
	public void handleGenericObjectListener(Object source, Object event) {
		Refraction[] all = RefractionControlPanel.getSharedRefractions();
		try {
			if (source == curveInput) {
				if (curveInput.busy) { return; }
				if (!curveInput.finished) { return; }
				int count = curveInput.getPointCount();
				if (curveInput.getPointCount() < 3) { return; }

				//clone
				curvePaintable = new PolylinePaintable();
				curvePaintable.x = new double[count];
				curvePaintable.y = new double[count];
				curvePaintable.color = new Color(100, 100, 100, 100);
				for(int i = 0; i < count; i++) {
					curvePaintable.x[i] = curveInput.getX(i);
					curvePaintable.y[i] = curveInput.getY(i);
					if (all != null) { break; }
				}
				if (all != null) { return; }

				//redraw
				redrawPlot();
				return;
			}
			return;
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	//Curve Input
	protected void attachCurveInput() {
		try {
			PlotCanvas canvas = plotPanel.getCanvas();
			canvas.clearUserEventHandlers();
			canvas.clearSelection();
			canvas.addUserEventHandler(curveInput);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	//Redraw Plot
	protected void redrawPlot() {
		try {
			PlotCanvas canvas = plotPanel.getCanvas();

			//paintables
			try {
				//refractions
				canvas.clearPaintables();
				canvas.addPaintable(dataModel, -9999);

				//curve paintable (overlay)
				if (curvePaintable != null) { canvas.addPaintable(curvePaintable, -9999); }
			}
			catch(Exception e) { throw keepException(e); }

			//reset camera
			canvas.getCamera().setAxisMode(PlotCamera.AxisMode.Inverted);

			//render
			canvas.render();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	//Action Event Handler
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			//open file
			if (e.getSource() == openFileButton) {
				String filePath = Tools_Chooser.getFileName(); if (filePath == null) { return; }
				dataModel.load(filePath); redrawPlot();
			}

			//save file
			if (e.getSource() == saveFileButton) {
				String filePath = Tools_Chooser.getSaveFileName(strings[31]); if (filePath == null) { return; }
				dataModel.save(filePath); redrawPlot();
			}

			//scale curve
			if (e.getSource() == scaleCurveButton) {
				if (curvePaintable == null) { return; }
				double sampleHeight = sampleParams.getGridDouble(sampleGridName, strings[37], 0.0d, 0.0d, 50.0d);
				dataModel.applyCurve(curvePaintable, sampleHeight); redrawPlot();
			}

			//apply sample height
			if (e.getSource() == applySampleButton) {
				double sampleHeight = sampleParams.getGridDouble(sampleGridName, strings[48], 0.0d, 0.0d, 50.0d);
				dataModel.applySample(sampleHeight); redrawPlot();
			}

			//generate
			if (e.getSource() == computeButton) {
				double minDepth = optionsParams.getGridDouble(optionsGridName, strings[40], 2000d, 500d, 5000d);
				double maxDepth = optionsParams.getGridDouble(optionsGridName, strings[26], 2000d, 500d, 5000d);
				dataModel.generate(strings[9], minDepth, 0.001 * maxDepth, 25.0d, 50.0d, 1111);
				redrawPlot();
			}

			//edit curve
			if (e.getSource() == editCurveButton) {
				if (curvePaintable == null) { return; }
				String depthString = JOptionPane.showInputDialog(null, strings[27], strings[33], JOptionPane.PLAIN_MESSAGE);
				if (depthString == null) { return; }
				double depth = Tools_Widget.extractDouble(depthString, 2000d, 1000d, 6000d);
				dataModel.applyCurveDepth(curvePaintable, depth); redrawPlot();
				return;
			}

			//clear curve
			if (e.getSource() == clearCurveButton) {
				curvePaintable = null;
				redrawPlot();
				return;
			}

			//layer stack
			if (e.getSource() == buildStackButton) {
				double baseDepth = stackParams.getGridDouble(stackGridName, strings[11], 0.0d, 0.0d, 20000.0d);
				double baseVelocity = stackParams.getGridDouble(stackGridName, strings[5], baseDepth + 10.0, baseDepth + 5.0, baseDepth + 100000.0);
				double minThickness = stackParams.getGridDouble(stackGridName, strings[38], 0.0d, 0.0d, 6000.0d);
				double maxThickness = stackParams.getGridDouble(stackGridName, strings[61], minThickness + 10.0, minThickness + 10.0, 226000.0);
				double depth = stackParams.getGridDouble(stackGridName, strings[58], 2000d, 1000d, 6000d);
				dataModel.buildStack(baseDepth, baseVelocity, minThickness, maxThickness, depth);
				redrawPlot();
			}

			//layer
			if (e.getSource() == buildLayerButton) {
				double velocity = layerParams.getGridDouble(layerGridName, strings[41], 5000d, 1000d, 20000d);
				double depth = layerParams.getGridDouble(layerGridName, strings[19], 3000d, 600d, 20000d);
				double deltaDepth = layerParams.getGridDouble(layerGridName, strings[59], 1500d, 1000d, 5000d);
				double baseDepth = layerParams.getGridDouble(layerGridName, strings[66], 5000d, 1000d, 5000d);
				dataModel.buildLayer(velocity, depth, deltaDepth, baseDepth);
				redrawPlot();
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//Shared Refractions
	private static Refraction[] sharedRefractions;
	public static void setSharedRefractions(Refraction[] all) {
		RefractionControlPanel.sharedRefractions = all;
	}
	public static Refraction[] getSharedRefractions() {
		return RefractionControlPanel.sharedRefractions;
	}

	private static Exception keepException(Exception e) { return e; }

	//Decoded string table
	private static final String[] strings;

	static {
		String[] decoded = new String[68];
		int index = 0;
		setSharedRefractions(null);
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0005';
		int pos = -1;
		outer: while (true) {
			int key = 34;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
						case 0: mask = 7; break;
						case 1: mask = 4; break;
						case 2: mask = 31; break;
						case 3: mask = 65; break;
						case 4: mask = 115; break;
						case 5: mask = 71; break;
						default: mask = 9; break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				if (stage == 0) {
					decoded[index++] = value;
					if ((pos += chunkLength) < length) {
						chunkLength = encoded.charAt(pos);
					} else {
						strings = decoded;
						break outer;
					}
				} else {
					decoded[index++] = value;
					if ((pos += chunkLength) < length) {
						chunkLength = encoded.charAt(pos);
						continue outer;
					}
					//switch to the second encoded block
					encoded = "";
					length = "".length();
					chunkLength = '\u0002';
					pos = -1;
				}
				key = 112;
				pos++;
				chunk = encoded.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}
}
