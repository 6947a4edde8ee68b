/*
 * Builds a Swing split-pane editor around the uphole model held by the refraction session. The
 * left side holds file, velocity, layer and mode controls above a main map. The right side is a
 * tabbed area with receiver and shot plots, an offset-gridding plot and a two-chart selection
 * view. Every control reports to actionPerformed, which dispatches to a redraw, regrid, reload or
 * file method, while chart handlers report to handleGenericObjectListener to pick, drag or
 * box-select samples. One UpholeModel and one SelectionRectangle are shared across several charts,
 * so each redraw method clears a chart before re-adding paintables, and updateListeners must
 * follow a rebuild to reattach handlers.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.VelocityGridder;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Refraction.Uphole.UpholeSample;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.ChartLayout;
import com.BrasaLin.Windows.Java2D.Chart;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.MultiPlotPanel;
import com.BrasaLin.Windows.Java2D.Paintables.OverlayLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.Paintables.SelectionRectangle;
import com.BrasaLin.Windows.Java2D.Paintables.ZoneLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BoxSelectHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler;
import com.BrasaLin.Windows.Shared.ChoiceWidget;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeListener;

public class UpholePanel
extends javax.swing. JSplitPane 
implements
	ActionListener,GenericObjectListener.Listener,ItemListener,Messenger.Listener,ChoiceWidget.ChoiceListener,FrameContent,
	ChangeListener {
	protected javax.swing.JButton loadButton;
	protected javax.swing.JButton saveButton;
	protected javax.swing.JButton importButton;
	protected javax.swing.JCheckBox firstLayerBox;
	protected javax.swing.JCheckBox secondLayerBox;
	protected javax.swing.JButton refreshButton;
	protected javax.swing.JComboBox<String> modeCombo;

	protected UpholeModel model;
	protected MapPanel mainPlot;
	protected PickHandler pointClickHandler;
	protected DragHandler dragHandler;
	protected BoxSelectHandler boxSelectHandler;
	protected javax.swing.JTextField velocityField;
	
	protected MapPanel secondaryPlot;
	protected javax.swing.JTextField maxOffsetField;
	protected javax.swing.JTextField spacingField;
	protected javax.swing.JComboBox<String> typeCombo;
	protected javax.swing.JButton computeButton;
	protected MapPanel shotPlot;
	protected MapPanel receiverPlot;
	/**
	 * Holds the 44 strings that every label, title, parameter key and column lookup indexes into;
	 * filled once by the static initializer below.
	 */
	private static final String[] lookupStrings;
	static {
		// Decode the string table: two encoded sources, each split into length-prefixed chunks
		String[] strings = new String[44];
		int count = 0;
		String data = "";
		int length = data.length();
		int chunk = 5;
		int position = -1;
		int key = 90;
		boolean secondSource = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunk).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask cycles with the character's position modulo 7 and is combined with the
				// current source's key before each XOR.
				switch (i % 7) {
					case 0:
						mask = 54;
						break;
					case 1:
						mask = 30;
						break;
					case 2:
						mask = 112;
						break;
					case 3:
						mask = 35;
						break;
					case 4:
						mask = 89;
						break;
					case 5:
						mask = 29;
						break;
					default:
						mask = 111;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			// After each chunk, the next character, when present, gives the length of the
			// following chunk; when the first source is used up the loop switches once to the
			// second source with a new key, then stops.
			if ((position += chunk) < length) {
				chunk = data.charAt(position);
				continue;
			}
			if (secondSource) {
				break;
			}
			data = "";
			length = data.length();
			chunk = '\n';
			position = -1;
			key = 3;
			secondSource = true;
		}
		lookupStrings = strings;
	}
	/**
	 * Titles and description come from the lookup table; the panel reports itself as dockable.
	 */
	@Override
	public java.lang.String getTitle() {
		return UpholePanel.lookupStrings[43];
	}
	@Override
	public java.lang.String getShortTitle() {
		return UpholePanel.lookupStrings[1];
	}
	@Override
	public java.lang.String getDescription() {
		return UpholePanel.lookupStrings[16];
	}
	@Override
	public boolean isDockable() {
		return true;
	}

	public UpholePanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		loadButton = new JButton(UpholePanel.lookupStrings[22]);
		saveButton = new JButton(UpholePanel.lookupStrings[33]);
		importButton = new JButton(UpholePanel.lookupStrings[31]);
		firstLayerBox = new javax.swing.JCheckBox(UpholePanel.lookupStrings[35]);
		secondLayerBox = new javax.swing.JCheckBox(UpholePanel.lookupStrings[29]);
		refreshButton = new javax.swing.JButton(UpholePanel.lookupStrings[8]);
		modeCombo = new javax.swing.JComboBox<>();
		velocityField = new javax.swing.JTextField(UpholePanel.lookupStrings[39]);
		maxOffsetField = new javax.swing.JTextField(UpholePanel.lookupStrings[11]);
		spacingField = new javax.swing.JTextField(UpholePanel.lookupStrings[26]);
		typeCombo = new javax.swing.JComboBox<>();
		computeButton = new javax.swing.JButton(UpholePanel.lookupStrings[12]);
		// Created before the builders run because redrawShots, computeGridLayer and
		// refreshSelection all add or read this rectangle.
		selectionRectangle = new SelectionRectangle();
		try {
			model = RefractionSession.getInstance().getUpholeModel();

			// The handlers exist before any chart is built but are attached only later, by
			// updateListeners, depending on the mode combo.
			pointClickHandler = new PickHandler(1);
			pointClickHandler.addListener(this);
			dragHandler = new DragHandler();
			dragHandler.addListener(this);
			boxSelectHandler = new BoxSelectHandler();
			boxSelectHandler.addListener(this);
			// Both sides must be built before refreshModel runs, since its redraw path touches
			// mainPlot, secondaryPlot, shotPlot and receiverPlot.
			setLeftComponent(buildSplitPane());
			setRightComponent(buildTabbedPane());
			// Restore the saved value into the velocity field
			RefractionSession session = RefractionSession.getInstance();
			// Reads a stored value with a fallback of 20.0, so the velocity field holds a number
			// before refreshModel parses it.
			ParameterTree p = session.getParameters().ParameterTree_get(UpholePanel.lookupStrings[36]);
			double d = p.double_get(UpholePanel.lookupStrings[38], 20.0);
			String s = Double.toString(d);
			velocityField.setText(s);
			s = velocityField.getText();
			// Initialize model
			refreshModel();
		}
		catch(Exception e) {
			// Construction failures are only printed, so the panel can be left partly built.
			e.printStackTrace();
		}
	}

	/**
	 * Stacks the file buttons, the velocity row, the layer toggles and the interaction-mode combo
	 * in one column, and registers this panel as their action listener; returns null if building
	 * fails.
	 */
	protected javax.swing.JComponent buildControlPanel() {
		try {
			LinearLayoutWidget vpanel = LinearLayoutWidget.vert(0, null);

			// File buttons
			vpanel.addComponent(loadButton, 0);
			vpanel.addComponent(saveButton, 0);
			vpanel.addComponent(importButton, 0);
			importButton.addActionListener(this);
			loadButton.addActionListener(this);
			saveButton.addActionListener(this);

			// Velocity
			vpanel.addHorzPair(new javax.swing.JLabel(UpholePanel.lookupStrings[5]), 1, 
					velocityField, 8);
			velocityField.addActionListener(this);

			vpanel.addStretch(10);
			LinearLayoutWidget hpanel = LinearLayoutWidget.horz(0, null);

			// Layer toggles
			hpanel.addComponent(firstLayerBox, 0);
			hpanel.addComponent(secondLayerBox, 0);
			hpanel.addComponent(refreshButton, 0);
			hpanel.addStretch(10);
			vpanel.addComponent(hpanel, 0);
			firstLayerBox.addActionListener(this);
			secondLayerBox.addActionListener(this);
			refreshButton.addActionListener(this);

			// mode combo
			hpanel = LinearLayoutWidget.horz(0, null);
			hpanel.addComponent(new javax.swing.JLabel(UpholePanel.lookupStrings[24]), 0);
			hpanel.addComponent(modeCombo, 0);
			// Index 0 of modeCombo selects pick-and-drag handling; any other index selects box
			// selection, as read by updateListeners.
			modeCombo.addItem(UpholePanel.lookupStrings[14]);
			modeCombo.addItem(UpholePanel.lookupStrings[25]);
			modeCombo.addActionListener(this);
			hpanel.addStretch(10);
			vpanel.addComponent(hpanel, 0);

			return vpanel;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected javax.swing.JComponent buildPlotPanel() {
		try {
			mainPlot = new MapPanel(true);
			mainPlot.setAxesVisible(true, true);
			mainPlot.setZoomEnabled(true, true);
			mainPlot.getChart().initialize();
			return mainPlot;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Clears handlers on mainPlot and secondaryPlot, then reinstalls the same handler instances on
	 * both, so events from either chart arrive at handleGenericObjectListener the same way.
	 */
	protected void updateListeners() {
		try {
			    Chart chart = mainPlot.getChart();
			    chart.removeHandlers();
			chart = secondaryPlot.getChart();
			    chart.removeHandlers();
			    // With no samples, both charts are left without handlers, so clicks and drags do
			    // nothing until the model has samples.
			    if(model.samples.size() < 1) return;
			if(modeCombo.getSelectedIndex() == 0) {
				mainPlot.getChart().addHandler(pointClickHandler);
				mainPlot.getChart().addHandler(dragHandler);
				secondaryPlot.getChart().addHandler(pointClickHandler);
				secondaryPlot.getChart().addHandler(dragHandler);
			}
			else {
				mainPlot.getChart().addHandler(boxSelectHandler);
				secondaryPlot.getChart().addHandler(boxSelectHandler);
			}

		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected void redrawShots() {
		try {
			    Chart chart = mainPlot.getChart();
			    // Both paintables and handlers are wiped here, so everything the main plot shows
			    // must be re-added below.
			    chart.removePaintables();
			    chart.removeHandlers();
			    boolean boo;
			    try {
			        boo = firstLayerBox.isSelected();
			    }
			    catch(Exception e) {
			        throw e;
			    }
			    // Each checked box adds a light-gray point layer built by createLayer.
			    if(boo) {
			    	PointLayer pointLayer = createLayer((UpholePanel.lookupStrings[4]));
			    	mainPlot.getChart().addPaintable(pointLayer, 0);
			    }
			    try {
			    	boo = secondLayerBox.isSelected();
			    } catch (Exception e) {
			    	throw e;
			    }
			    if(boo) {
			    	PointLayer pointLayer = createLayer((UpholePanel.lookupStrings[6]));
			    	mainPlot.getChart().addPaintable(pointLayer, 0);
			    }
			// The model and the selection rectangle are always re-added, the rectangle with the
			// larger value 1000.
			mainPlot.getChart().addPaintable(model, 0);
			mainPlot.getChart().addPaintable(selectionRectangle,1000);
			mainPlot.getChart().getLayout().setRenderMode(ChartLayout.RenderMode.Basemap);
			    chart = mainPlot.getChart();
			    chart.refresh();
			// Needed because removeHandlers above also stripped the main plot's handlers.
			updateListeners();
		}

		catch(Exception e) {

			e.printStackTrace();
		}


	}

	/**
	 * Builds a non-selectable, unlabelled light-gray point layer. The table and symbol are set
	 * only when title is the same String object as one of two lookup entries, since == compares
	 * references. Any error is sent to ExceptionMonitor and yields null.
	 */
	protected PointLayer createLayer(String title) {
		PointLayer pointLayer;

		try {
			pointLayer = new PointLayer();
			new StringBuilder().append(title).append(UpholePanel.lookupStrings[15]).toString();
			pointLayer.setDefaults();
			pointLayer.selectable = false;

			RefractionSession session;
			session = RefractionSession.getInstance();
			try {
			    if(title == UpholePanel.lookupStrings[30]) {
			    	pointLayer.setTable(session.receiverTable());
			    	pointLayer.symbol = Java2D_PointSymbol.Plus;
			    }
			    try {
			    	if (title == UpholePanel.lookupStrings[41]) {
			    		pointLayer.setTable(session.shotTable());
			    		pointLayer.symbol = Java2D_PointSymbol.HollowSquare;
			    	}
			    } catch (Exception e) {
			    	throw e;
			    }
			} catch (Exception e) {
			    throw e;
			}
			pointLayer.colorByValue = false;
			pointLayer.color = java.awt.Color.LIGHT_GRAY;
			pointLayer.showLabels = false;
			pointLayer.setXColumn(UpholePanel.lookupStrings[17]);
			pointLayer.setYColumn(UpholePanel.lookupStrings[32]);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			pointLayer = null;
		}


		return pointLayer;
	}

	/**
	 * Places the control column on top and the main map below.
	 */
	protected javax.swing.JComponent buildSplitPane() {
		try {
			javax.swing.JSplitPane splitPane = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT);
			splitPane.setTopComponent(buildControlPanel());
			splitPane.setBottomComponent(buildPlotPanel());
			return splitPane;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected void computeGridLayer() {
		try {
			Chart chart = secondaryPlot.getChart();
			chart.removePaintables();
			chart.removeHandlers();
			if(model.samples.size() >= 1) {
				// The fields are parsed with fallbacks 0 and 100 and the bounds 0 to 2000 and 5 to
				// 1000, for the maximum offset and the spacing.
				double maxOffset = Tools_Widget.extractDouble(maxOffsetField, 0.0, 0.0, 2000.0);
				double spacing = Tools_Widget.extractDouble(spacingField, 100.0, 5.0, 1000.0);
				boolean boo;
				try {
				    // typeCombo index 0 passes true to VelocityGridder, and index 1 passes false.
				    boo = typeCombo.getSelectedIndex() == 0;
				}
				catch(Exception e) {
				    throw e;
				}
				VelocityGridder velocityGridder = new VelocityGridder(model, spacing, 
						boo, maxOffset);
				chart.addPaintable(velocityGridder, 0);
				chart.addPaintable(selectionRectangle,1000);
			}
			// The model is added even with no samples, at 2000, above the grid at 0.
			chart.addPaintable(model, 2000);
			chart.getLayout().setRenderMode(ChartLayout.RenderMode.Basemap);
			    chart = secondaryPlot.getChart();
			    chart.refresh();
			updateListeners();

		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected void setupPlotLayers() {
		try {
			Chart chart = shotPlot.getChart();
			chart.removePaintables();
			chart.removeHandlers();
			chart = receiverPlot.getChart();
			chart.removePaintables();
			chart.removeHandlers();
			// Without a profile, both charts stay empty after the clears above.
			if(model.profile == null) return;
			receiverPlot.getChart().addPaintable(model, 4001);
			shotPlot.getChart().addPaintable(model, 4000);
			receiverPlot.getChart().addPaintable(model.profile, 1000);
			shotPlot.getChart().addPaintable(model.profile, 2000);

			// Each chart gets its own OverlayLayer with the grid and labels turned on.
			OverlayLayer olayer = new OverlayLayer();
			olayer.drawGrid = true;
			olayer.drawLabels = true;
			receiverPlot.getChart().addPaintable(olayer, 1000);
			receiverPlot.getChart().addPaintable(model.profile, 1000);
			olayer = new OverlayLayer();
			olayer.drawGrid = true;
			olayer.drawLabels = true;
			shotPlot.getChart().addPaintable(olayer, 1000);
			shotPlot.getChart().addPaintable(model.profile, 2000);
			// Both profile charts use the inverted render mode.
			receiverPlot.getChart().getLayout().setRenderMode(ChartLayout.RenderMode.Inverted);
			shotPlot.getChart().getLayout().setRenderMode(ChartLayout.RenderMode.Inverted);
			receiverPlot.setTitle((UpholePanel.lookupStrings[19]));
			receiverPlot.setSubtitle((UpholePanel.lookupStrings[2]));
			shotPlot.setTitle((UpholePanel.lookupStrings[21]));
			shotPlot.setSubtitle((UpholePanel.lookupStrings[0]));
			    chart = receiverPlot.getChart();
			    chart.refresh();
			    chart = shotPlot.getChart();
			    chart.refresh();

		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * tablePlotGroup is made with two charts, which refreshSelection addresses as getChart(0) and
	 * getChart(1).
	 */
	protected javax.swing.JComponent buildTablePanel() {
		try {
			LinearLayoutWidget vpanel = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget hpanel = LinearLayoutWidget.horz(0, null);

			tablePlotGroup = new MultiPlotPanel(2);
			hpanel.addStretch(10);
			vpanel.addComponent(hpanel, 0);
			vpanel.addComponent(tablePlotGroup, 10);
			return vpanel;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	protected javax.swing.JComponent buildOffsetPanel() {
		try {
			LinearLayoutWidget vpanel = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget hpanel;
			// secondaryPlot is created here, so buildTabbedPane must run before updateListeners or
			// computeGridLayer touch it.
			secondaryPlot = new MapPanel(false);
			secondaryPlot.setAxesVisible(true, true);
			secondaryPlot.setZoomEnabled(true, true);
			secondaryPlot.getChart().initialize();

			hpanel = LinearLayoutWidget.horz(0, null);
			// The order of items sets the index that computeGridLayer turns into the
			// VelocityGridder flag.
			typeCombo.addItem(UpholePanel.lookupStrings[34]);
			typeCombo.addItem(UpholePanel.lookupStrings[23]);
			hpanel.addComponent(typeCombo, 1);
			hpanel.addComponent(new javax.swing.JLabel(UpholePanel.lookupStrings[42]),
					0);
			hpanel.addComponent(maxOffsetField, 1);
			typeCombo.addActionListener(this);
			maxOffsetField.addActionListener(this);

			hpanel.addComponent(new javax.swing.JLabel(UpholePanel.lookupStrings[27]),
					0);
			hpanel.addComponent(spacingField, 1);
			spacingField.addActionListener(this);

			hpanel.addComponent(computeButton, 1);
			computeButton.addActionListener(this);

			hpanel.addStretch(10);
			vpanel.addComponent(hpanel, 0);

			vpanel.addComponent(secondaryPlot, 10);
			return vpanel;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first tab splits the receiver plot on the left from the shot plot on the right, followed
	 * by the offset-gridding tab and the selection-table tab.
	 */
	protected javax.swing.JComponent buildTabbedPane() {
		try {
			javax.swing.JTabbedPane tabbedPane = new javax.swing.JTabbedPane();
			javax.swing.JSplitPane panel = new javax.swing.JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT);
			shotPlot = new MapPanel(false);
			shotPlot.setAxesVisible(true, true);
			shotPlot.setToolbarVisible(false);
			shotPlot.setZoomEnabled(true, true);
			shotPlot.getChart().initialize();
			receiverPlot = new MapPanel(false);
			receiverPlot.setAxesVisible(true, true);
			receiverPlot.setToolbarVisible(false);
			receiverPlot.setZoomEnabled(true, true);
			receiverPlot.getChart().initialize();
			// The 300 by 300 minimum stops the divider from squeezing either plot below that size.
			shotPlot.setMinimumSize(new java.awt.Dimension(300, 300));
			receiverPlot.setMinimumSize(new java.awt.Dimension(300, 300));
			panel.setLeftComponent(receiverPlot);
			panel.setRightComponent(shotPlot);
			tabbedPane.add((UpholePanel.lookupStrings[7]), panel);
			tabbedPane.add((UpholePanel.lookupStrings[28]), buildOffsetPanel());
			tabbedPane.add((UpholePanel.lookupStrings[37]), buildTablePanel());

			return tabbedPane;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
    protected MultiPlotPanel tablePlotGroup;
	/**
	 * The change, choice, messenger and item callbacks are required by the implemented interfaces
	 * but act on nothing.
	 */
	@Override
	public void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
	}
	@Override
	public void choiceChanged(ChoiceWidget choiceWidget, java.lang.String s) {
	}
	public void handleMessenger(Messenger.Message message, java.lang.Object obj, java.lang.Object obj1) {
	}
	@Override
	public void itemStateChanged(java.awt.event.ItemEvent itemEvent) {
	}
	/**
	 * Shared by mainPlot, secondaryPlot and refreshSelection; its corners are copied from
	 * boxSelectHandler when a box selection ends.
	 */
	public SelectionRectangle selectionRectangle;
	protected void refreshSelection() {
		try {
		// Clearing first makes a stale zone disappear even when the method returns early.
		tablePlotGroup.clearPlots();
		// An x1 below -9999 is read as no selection; otherwise the rectangle is styled as an
		// unfilled black outline.
		if(selectionRectangle.x1 < -9999.0) {
			return;
		}
		selectionRectangle.filled = false;
		selectionRectangle.outlined = true;
		selectionRectangle.lineStyle = 0;
		selectionRectangle.lineColor = Color.BLACK;
		RefractionSession.getInstance();
		if(model.samples.size() < 1) return;
		// One ZoneLayer built from the rectangle corners and the model is shared by both table
		// charts, as is one grid overlay without labels.
		ZoneLayer zlayer = new ZoneLayer((UpholePanel.lookupStrings[3]),selectionRectangle.x1, selectionRectangle.y1, selectionRectangle.x2, selectionRectangle.y2,
				200);
		zlayer.setModel(model);
		tablePlotGroup.getChart(0).addPaintable(zlayer,2000);
		tablePlotGroup.getChart(1).addPaintable(zlayer,2001);
		OverlayLayer olayer = new OverlayLayer();
		olayer.drawGrid = true;
		olayer.drawLabels= false;
		tablePlotGroup.getChart(0).addPaintable(olayer,1000);
		tablePlotGroup.getChart(1).addPaintable(olayer,1000);		

		tablePlotGroup.setRenderMode(ChartLayout.RenderMode.Normal);
		tablePlotGroup.refresh();
		// The map charts are refreshed so the restyled rectangle is redrawn there too.
		mainPlot.getChart().refresh();
		secondaryPlot.getChart().refresh();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e); 
		}


	}

	/**
	 * Routes chart handler events by identity: box selection updates the rectangle, a drag moves
	 * selected samples, and a pick selects and rebuilds the profile plots. Any exception goes to
	 * ExceptionMonitor.
	 */
	public void handleGenericObjectListener(java.lang.Object obj, java.lang.Object obj1) {

		try {
			if(obj == boxSelectHandler) {
			    boolean boo;
			    try {
			        boo = boxSelectHandler.dragging;
			    }
			    catch(Exception e) {
			        throw e;
			    }
			    // Box events are ignored while the drag is still in progress; the rectangle is
			    // copied and the zone rebuilt only once dragging is false.
			    if(boo) return;
			    if(model.samples.size() < 1) return;
				selectionRectangle.x1 = boxSelectHandler.x1;
				selectionRectangle.y1 = boxSelectHandler.y1;
				selectionRectangle.x2 = boxSelectHandler.x2;
				selectionRectangle.y2 = boxSelectHandler.y2;
				refreshSelection();
			}
			else try {
			    if(obj == dragHandler) {
			    	if(model.samples.size() < 1) {
			    		return;
			    	}
			    	// The handler's drag offsets go to moveSelected, and only the shot and
			    	// receiver plots are refreshed.
			    	model.moveSelected(dragHandler.dragX, dragHandler.dragY);
			    	shotPlot.getChart().refresh();
			    	receiverPlot.getChart().refresh();
			    }
			    else if(obj == pointClickHandler) {
			        // A pick passes its coordinates to select, refreshes both map charts, then
			        // rebuilds the profile plots.
			        model.select(pointClickHandler.pickX, pointClickHandler.pickY);
			        secondaryPlot.getChart().refresh();
			        mainPlot.getChart().refresh();
			    	setupPlotLayers();
			    }
			}
			catch(Exception e) {
			    throw e;
			}
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
		try {
		    Object source;
		    try {
		        source = actionEvent.getSource();
		    }
		    catch(Exception e) {
		        throw e;
		    }
		    // Any gridding input, whether a button press or Enter in a field or a combo change,
		    // recomputes the secondary plot.
		    if(source == computeButton
		    || source == maxOffsetField
		    || source == spacingField
		    || source == typeCombo) {
		        computeGridLayer();
		    }
		    else try {
		        if(actionEvent.getSource() == modeCombo) {
		            updateListeners();
		        }
		        else if(actionEvent.getSource() == velocityField) {
		        	// A new velocity regenerates the model, then re-applies the current selection
		        	// to the table charts.
		        	refreshModel();
		        	refreshSelection();
		        }
				else  if(actionEvent.getSource() == refreshButton
				||  actionEvent.getSource() == secondLayerBox
				||  actionEvent.getSource() == firstLayerBox){
				    try {
				        redrawShots();
				    }
				    catch(Exception e) {
				        throw e;
				    }
				}
		        else if(actionEvent.getSource() == importButton) {
		            importFile();
		        }
		        else if (actionEvent.getSource() == loadButton) {
		        	loadFile();
		        }
		        else if (actionEvent.getSource() == saveButton) {
		        	saveFile();
		        }
		    }
		    catch(Exception e) {
		        throw e;
		    }
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Reads a file chosen by the user into the session's uphole model. It fills sample velocities,
	 * notifies the session, then regenerates the panel. saveFile follows the same path without
	 * interpolation, and importFile uses importData instead of load.
	 */
	protected void loadFile() {
		try {
			String fileName;
			RefractionSession session;
			UpholeModel uphole;
			fileName = Tools_Chooser.getFileName();
			session = RefractionSession.getInstance();
			uphole = session.getUpholeModel();
			uphole.load(fileName);
			interpolateVelocities();
			session.upholeModelChanged();
			refreshModel();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void saveFile() {
		try {
			String fileName;
			RefractionSession session;
			UpholeModel uphole;
			fileName = Tools_Chooser.getFileName();
			session = RefractionSession.getInstance();
			uphole = session.getUpholeModel();
			uphole.save(fileName);
			session.upholeModelChanged();
			refreshModel();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void importFile() {
		try {
			String fileName;
			RefractionSession session;
			UpholeModel uphole;
			fileName = Tools_Chooser.getFileName();
			session = RefractionSession.getInstance();
			uphole = session.getUpholeModel();
			uphole.importData(fileName);
			interpolateVelocities();
			session.upholeModelChanged();
			refreshModel();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Sets every sample's velocity to a weighted average of one column over all shot and receiver
	 * rows, using w = 1e6 / (1e6 + d^4), where d is the horizontal distance from the sample.
	 * Errors go to ExceptionMonitor.
	 */
	public void interpolateVelocities() {
		{
			try
			{
				RefractionSession session;
				UpholeModel uphole;
				double d;
				double d2;
				double sum;
				double weight;

    		
				session = RefractionSession.getInstance();
				uphole = session.getUpholeModel();
				for(UpholeSample sample : uphole.samples)
				{
					sum = 0;
					// The tiny starting weight keeps the division finite; with no usable rows, sum
					// is 0 and the velocity becomes 0.
					weight = .00000000000000000001;
					// Weighted average over shots and receivers, weight falling off with distance^4
					for(int i = 0; i <= 1; i++)
					{
						Table_Abstract table = session.shotTable();
						if(i == 1)
						{
							table = session.receiverTable();
						}
						// Both tables are searched for the same four column names, once for each
						// sample.
						int xcol = table.column_indexOfColumn((lookupStrings[9]));
						int ycol = table.column_indexOfColumn((lookupStrings[40]));
						int zcol = table.column_indexOfColumn((lookupStrings[18]));
						int fcol = table.column_indexOfColumn((lookupStrings[10]));
						for(int row = 0; row < table.row_count(); row++)
						{
							// Rows whose flag column is true take no part in the average.
							if(table.getBool(row, fcol))
							{
								continue;
							}
							d = table.getDouble(row, xcol);
							double x = d - sample.x;
							d = table.getDouble(row, ycol);
							double y = d - sample.y;
							double dist2 = x*x + y*y;
							dist2 *= dist2;
							// For d = 10, d^4 is 10,000 and w is 1e6 / 1,010,000, about 0.99; for
							// d = 100, d^4 is 1e8 and w is about 0.0099; w is 0.5 at d^4 = 1e6,
							// about 31.6 units.
							double w = 1000000 / (1000000 + dist2);
							d2 = w * table.getDouble(row, zcol);
							sum += d2;
							weight += w;
						}
					}
					sample.velocity = sum / weight;
				}
			}
			catch(java.lang.Exception exception)
			{
				ExceptionMonitor.add(exception);
			}
			return;
		}
	}
	
	protected void refreshModel() {
		try {
			velocityField.getText();
			// Parses the velocity with a fallback of 10 and the bounds 3 and 100, then resets the
			// model and regenerates it from that value with 150.
			double u = Tools_Widget.extractDouble(velocityField, 10.0, 3.0, 100.0);
			model.reset();
			model.generate(150,u);
			// The main plot is redrawn before the receiver and shot plots, and redrawShots also
			// reattaches the handlers.
			redrawShots();
			setupPlotLayers();
			RefractionSession session = RefractionSession.getInstance();
			ParameterTree p = session.getParameters();
			// The parsed value is written into the session parameters, and saveParameters is
			// called right after.
			ParameterTree o = p.ParameterTree_get(UpholePanel.lookupStrings[13]);
			o.double_put(UpholePanel.lookupStrings[20], u);
			session.saveParameters();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

}
