/*
 * Builds a Swing workspace for uphole refraction data: a horizontal split whose left side stacks a
 * control panel over a shot basemap plot, and whose right side holds tabs for the depth/CDP time
 * plots, an earth plot with correction options, and a two-canvas layer stack for the selected
 * range. Buttons, text fields and combos all report to actionPerformed, which routes each source
 * to load, import or save, a model rebuild, a shot-plot redraw or a correction computation. Mouse
 * handlers on the two basemap canvases report back through handleGenericObjectListener, which
 * moves or selects model points or updates the shared selection box. Every redraw clears a
 * canvas's layers and handlers first, so applyEvents has to run afterwards to reattach the mouse
 * handlers. All visible labels and parameter keys come from the strings array that the static
 * initializer fills.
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
import com.BrasaLin.Math.CorrectionCalculator;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Refraction.Uphole.UpholeStation;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.LayerStack;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.Paintables.ClearLayer;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.Paintables.RangeOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.SelectionBox;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BinSelectionHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragEventHandler;
import com.BrasaLin.Windows.Shared.SelectionSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UpholePanel
		extends JSplitPane
		implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener,
		SelectionSource.SelectionListener, FrameContent, ChangeListener
{
	// Control panel widgets
	protected JButton _load,_save, _import, m_showShots;
	protected JCheckBox _plotShotsCheck, _plotEarthCheck;
	protected JComboBox _normalizeCombo; 
	/**
	 * Model taken from RefractionContext in the constructor; it is also added as a paint layer on
	 * the shot, earth and time canvases, so changing it and then refreshing those canvases redraws
	 * it everywhere.
	 */
	protected UpholeModel _uphole;
	protected PlotPanel _shotPlot;
	protected JTextField _holeDepth;
	protected PlotPanel _earthPlot;
	protected JTextField m_maxOffset, m_CDPSpacing;
	protected JComboBox	m_shotsCombo;
	protected JButton m_computeButton;
	protected PlotPanel _plotDepthTime, _plotCDPTime;

	// selection items
	protected BinSelectionHandler _pointHandler;
	protected DragEventHandler _dragHandler;
	protected ClickEventHandler _clickHandler;
	protected LayerStack _correctionPlot;
	/**
	 * One box instance is placed on both the shot canvas and the earth canvas, so a click there
	 * updates its coordinates and a canvas refresh repaints it in both views.
	 */
	public SelectionBox _selectionBox;

	/**
	 * The widgets are created before the layout methods run because createControlPanel and
	 * createFilterPanel place these same instances and register listeners on them.
	 */
	public UpholePanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		_import = new JButton(strings[39]);
		_load = new JButton(strings[1]);
		_save = new JButton(strings[5]);
		_plotShotsCheck = new JCheckBox(strings[28]);
		_plotEarthCheck = new JCheckBox(strings[12]);
		m_showShots = new JButton(strings[20]);
		_normalizeCombo = new JComboBox();
		_holeDepth = new JTextField(strings[7]);
		m_maxOffset = new JTextField(strings[32]);
		m_CDPSpacing = new JTextField(strings[21]);
		m_shotsCombo = new JComboBox();
		m_computeButton = new JButton(strings[31]);
		_selectionBox = new SelectionBox();

		try
		{
			// get model
			_uphole = RefractionContext.getInstance().getUpholeModel();

			// initialize selection event handlers
			_pointHandler = new BinSelectionHandler(1);
			_pointHandler.addListener(this);

			_dragHandler = new DragEventHandler();
			_dragHandler.addListener(this);

			_clickHandler = new ClickEventHandler();
			_clickHandler.addListener(this);

			// left side gets the control and shot split panel
			setLeftComponent(createSplitPane());

			// right side gets tab panel
			setRightComponent(createTabs());

			// refresh
			RefractionContext context = RefractionContext.getInstance();
			ParameterTree tree = context.getParameters().ParameterTree_get(strings[24]);
			// The stored hole depth is read with a fallback of 20.0, then written into the text
			// field so that updateModel parses it from there exactly as it would parse a value the
			// user typed.
			double holeDepth = tree.double_get(strings[10], 20.0);
			String initialText = java.lang.Double.toString(holeDepth);
			_holeDepth.setText(initialText);
			initialText = _holeDepth.getText();
			updateModel();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reattaches mouse handlers to the shot and earth canvases. With no stations, neither canvas
	 * gets any handler. With combo index 0, both get the point and drag handlers, and in manual
	 * mode the method stops there. In every other case both also get the click handler, so with
	 * index 1 only clicking is active.
	 */
	protected void applyEvents()
	{
		boolean manual = DatabaseSession.isManualMode();
		try
		{
			PlotCanvas canvas = _shotPlot.getCanvas();
			canvas.clearHandlers();

			PlotCanvas earthCanvas = _earthPlot.getCanvas();
			earthCanvas.clearHandlers();

			if (_uphole.stations.size() < 1)
				return;

			try
			{if(_normalizeCombo.getSelectedIndex() == 0)// point
			{
				canvas.addHandler(_pointHandler);
				canvas.addHandler(_dragHandler);

				earthCanvas.addHandler(_pointHandler);
				earthCanvas.addHandler(_dragHandler);

				if (manual)
					return;
			}} catch(Exception e){throw wrapException(e);}

			canvas.addHandler(_clickHandler);
			earthCanvas.addHandler(_clickHandler);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a light-gray, unlabelled marker layer with no lines, using the same x/y columns for
	 * either table. The field is compared with == against table entries; that can match because
	 * the static initializer interns every decoded string. If neither entry matches, no table or
	 * symbol is set. On failure it records the exception and returns null.
	 */
	protected Paintable createPointLayer(String field)
	{
		try
		{
			Paintable marker = new Paintable();
			String label = field + strings[43];

			marker.initialize();
			marker.drawLines = false;
			RefractionContext context = RefractionContext.getInstance();

			try
			{if (field == strings[42])
			{
				marker.setTable(context.receiverTable());
				marker.symbol = Java2D_PointSymbol.Plus;
			}} catch(Exception e){throw wrapException(e);}

			try
			{
			if (field == strings[4])
			{
				marker.setTable(context.shotTable());
				marker.symbol = Java2D_PointSymbol.HollowSquare;
			}} catch(Exception e){throw wrapException(e);}
			marker.useColorScale = false;
			marker.color = Color.LIGHT_GRAY;
			marker.showLabels = false;
			marker.setXColumn(strings[40]);
			marker.setYColumn(strings[33]);

			return marker;
		}
		catch (Exception x)
		{
			ExceptionMonitor.add(x);
		}
		return null;
	}

	// split panes
	protected JComponent createSplitPane()
	{
		try
		{
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			split.setTopComponent(createControlPanel());
			split.setBottomComponent(createShotPanel());
			return split;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Three tabs: a split with depth-time on the left and CDP-time on the right (each at least
	 * 300x300), the earth-plot filter panel, and the layer-stack depth panel.
	 */
	protected JComponent createTabs()
	{
		try
		{
			JTabbedPane tabPanel = new JTabbedPane();
			JSplitPane displayPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			_plotCDPTime = new PlotPanel(false);
			_plotCDPTime.setZoomable(true, true);
			_plotCDPTime.setLegendVisible(false);
			_plotCDPTime.setPannable(true, true);
			_plotCDPTime.getCanvas().initialize();
			_plotDepthTime = new PlotPanel(false);
			_plotDepthTime.setZoomable(true, true);
			_plotDepthTime.setLegendVisible(false);
			_plotDepthTime.setPannable(true, true);
			_plotDepthTime.getCanvas().initialize();
			_plotCDPTime.setMinimumSize(new Dimension(300, 300));
			_plotDepthTime.setMinimumSize(new Dimension(300, 300));
			displayPanel.setLeftComponent(_plotDepthTime);
			displayPanel.setRightComponent(_plotCDPTime);
			tabPanel.add(strings[17], displayPanel);
			tabPanel.add(strings[3], createFilterPanel());
			tabPanel.add(strings[2], createDepthPanel());
			return tabPanel;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The normalize combo gets exactly two items, and applyEvents reads index 0 as point mode.
	 * Registering _holeDepth here lets pressing Enter in that field trigger updateModel through
	 * actionPerformed.
	 */
	protected JComponent createControlPanel()
	{
		try
		{
			// build up main panel
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

			// add import/load/save
			main.addComponent(_import, 0);
			main.addComponent(_load, 0);
			main.addComponent(_save, 0);
			_save.addActionListener(this);
			_import.addActionListener(this);
			_load.addActionListener(this);

			_holeDepth.addActionListener(this);
			main.addHorzPair(new JLabel(strings[15]), 1,
					_holeDepth, 8);
			main.addStretch(10);

			LinearLayoutWidget line = LinearLayoutWidget.horz(0, null);
			line.addComponent(_plotShotsCheck, 0);
			line.addComponent(_plotEarthCheck, 0);
			line.addComponent(m_showShots, 0);
			line.addStretch(10);
			main.addComponent(line, 0);
			_plotShotsCheck.addActionListener(this);
			_plotEarthCheck.addActionListener(this);
			m_showShots.addActionListener(this);

			line = LinearLayoutWidget.horz(0, null);
			line.addComponent(new JLabel(strings[11]), 0);
			line.addComponent(_normalizeCombo, 0);
			_normalizeCombo.addItem(strings[41]);
			_normalizeCombo.addItem(strings[16]);
			_normalizeCombo.addActionListener(this);
			line.addStretch(10);
			main.addComponent(line, 0);

			return main;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	protected JComponent createShotPanel()
	{
		try
		{
			_shotPlot = new PlotPanel(true);
			_shotPlot.setZoomable(true, true);
			_shotPlot.setPannable(true, true);
			_shotPlot.getCanvas().initialize();
			return _shotPlot;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * m_shotsCombo's first item (index 0) later makes computeCorrection pass longp = true. The
	 * shots combo, max-offset field, CDP-spacing field and compute button all trigger the same
	 * recomputation.
	 */
	protected JComponent createFilterPanel()
	{
		try
		{
			LinearLayoutWidget outerBox = LinearLayoutWidget.vert(0, null);

			_earthPlot = new PlotPanel(false);
			_earthPlot.setZoomable(true, true);
			_earthPlot.setPannable(true, true);
			_earthPlot.getCanvas().initialize();

			LinearLayoutWidget opts = LinearLayoutWidget.horz(0, null);

			m_shotsCombo.addItem(strings[34]);
			m_shotsCombo.addItem(strings[36]);
			opts.addComponent(m_shotsCombo, 1);

			opts.addComponent(new JLabel(strings[19]), 0);
			opts.addComponent(m_maxOffset, 1);
			m_shotsCombo.addActionListener(this);
			m_maxOffset.addActionListener(this);

			opts.addComponent(new JLabel(strings[37]), 0);
			opts.addComponent(m_CDPSpacing, 1);
			m_CDPSpacing.addActionListener(this);

			opts.addComponent(m_computeButton, 1);
			m_computeButton.addActionListener(this);

			opts.addStretch(10);
			outerBox.addComponent(opts, 0);
			outerBox.addComponent(_earthPlot, 10);

			return outerBox;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	protected JComponent createDepthPanel()
	{
		try
		{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			// refreshSelection uses canvases 0 and 1 of this stack.
			_correctionPlot = new LayerStack(2);

			LinearLayoutWidget controls = LinearLayoutWidget.horz(0,null);
			controls.addStretch(10);
			main.addComponent(controls, 0);
			main.addComponent(_correctionPlot,10);
			return main;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
	}

	@Override
	public void onSelectionChanged(SelectionSource source, String selection)
	{
	}

	public void handleMessenger(Messenger.Message name, Object sender, Object body)
	{
	}

	@Override
	public void itemStateChanged(ItemEvent event)
	{
	}

	/**
	 * Redraws the range overlay for the current selection box on both canvases of the correction
	 * stack. The stack is cleared first, so an x1 below -9999.0 or an empty station list leaves it
	 * blank; in the first case the early return also skips restyling the box.
	 */
	protected void refreshSelection()
	{
		try
		{
			RefractionContext context;

			_correctionPlot.clear();
			if (_selectionBox.x1 < -9999.0)
				return;
			_selectionBox.filled = false;
			_selectionBox.visible = true;
			_selectionBox.lineStyle = 0;
			_selectionBox.color = Color.BLACK;
			context = RefractionContext.getInstance();

			if (_uphole.stations.size() < 1)
				return;

			RangeOverlay overlay = new RangeOverlay(strings[14],
					_selectionBox.x1, _selectionBox.y1,
					_selectionBox.x2, _selectionBox.y2, 200);

			overlay.setModel(_uphole);
			// The same overlay and ClearLayer objects are shared by both canvases, each canvas
			// with its own key.
			_correctionPlot.getCanvas(0).addLayer(overlay, 2000);
			_correctionPlot.getCanvas(1).addLayer(overlay, 2001);

			// clear old one
			ClearLayer layer = new ClearLayer();
			layer.clearBackground = true;
			layer.drawGrid = false;
			_correctionPlot.getCanvas(0).addLayer(layer, 1000);
			_correctionPlot.getCanvas(1).addLayer(layer, 1000);
			_correctionPlot.setAxisDirection(BlendSettings.AxisDirection.Normal);
			_correctionPlot.refresh();
			// The shot and earth canvases are refreshed too, because they draw _selectionBox,
			// whose style was just changed.
			_shotPlot.getCanvas().refresh();
			_earthPlot.getCanvas().refresh();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Dispatches on the identity of the handler that fired. A finished click copies the handler's
	 * rectangle into the shared selection box; a drag moves the model selection by dx/dy and
	 * refreshes the time plots; a point pick selects the nearest model point and refreshes all
	 * four plots. Each branch returns, so one event runs at most one branch.
	 */
	public void handleGenericObjectListener(Object object, Object info)
	{
		try
		{
			if(object == _clickHandler)
			{
				// Click events that arrive while a drag is in progress are ignored, so the box is
				// only set once the gesture ends.
				if (_clickHandler.dragging)
					return;

				if (_uphole.stations.size() >= 1)
				{
					_selectionBox.x1 = _clickHandler.x1;
					_selectionBox.y1 = _clickHandler.y1;
					_selectionBox.x2 = _clickHandler.x2;
					_selectionBox.y2 = _clickHandler.y2;
					refreshSelection();
				}
				return;
			}

			try
			{if (object == _dragHandler)
			{
				if (_uphole.stations.size() >= 1)
				{
					_uphole.moveSelection(_dragHandler.dx, _dragHandler.dy);
					_plotCDPTime.getCanvas().refresh();
					_plotDepthTime.getCanvas().refresh();
				}
				return;
			}} catch(Exception e){throw wrapException(e);}

			if (object == _pointHandler)
			{
				_uphole.selectPoint(_pointHandler.x, _pointHandler.y);
				_earthPlot.getCanvas().refresh();
				_shotPlot.getCanvas().refresh();
				refreshTimePlots();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Each block tests a different source, so one event runs at most one action. The nested
	 * rethrows pass the same exception to the final catch, which records it and skips any later
	 * tests.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
		try
		{if (e.getSource() == m_computeButton || e.getSource() == m_CDPSpacing || e.getSource() ==
				m_maxOffset || e.getSource() == m_shotsCombo)
		{
			try
			{computeCorrection();} catch(Exception ex){throw wrapException(ex);}
		}} catch(Exception e2){throw wrapException(e2);}

		try
		{if (e.getSource() == _normalizeCombo)
		{
			applyEvents();
		}} catch(Exception e2){throw wrapException(e2);}

		try
		{if (e.getSource() == _holeDepth)
		{
			// Rebuilding the model clears old geometry, so the selection overlay is redrawn
			// against the new model.
			updateModel();
			refreshSelection();
		}} catch(Exception e2){throw wrapException(e2);}
		try
		{if(e.getSource() == m_showShots || e.getSource() == _plotShotsCheck || e.getSource() == _plotEarthCheck)
		{
			refreshShotPlot();
		}} catch(Exception e2){throw wrapException(e2);}

		try
		{if(e.getSource() == _save)
		{
			saveModelFile();
		}} catch(Exception e2){throw wrapException(e2);}

		try
		{if(e.getSource() == _import)
		{
			importUpholeFile();
		}} catch(Exception e2){throw wrapException(e2);}

		try
		{if(e.getSource() == _load)
		{
			loadModelFile();
		}} catch(Exception e2){throw wrapException(e2);}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Order matters: the file is imported into the context model, station times are recomputed
	 * from the tables, listeners are notified, and then updateModel rebuilds and redraws using the
	 * current hole depth.
	 */
	protected void importUpholeFile()
	{
		try
		{
			String file = Tools_Chooser.getFileName();

			RefractionContext context = RefractionContext.getInstance();
			UpholeModel model = context.getUpholeModel();
			model.importFile(file);
			computeStaticCorrections();
			context.notifyDataChanged();
			updateModel();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void loadModelFile()
	{
		try
		{
			String file = Tools_Chooser.getFileName();

			RefractionContext context = RefractionContext.getInstance();
			UpholeModel model = context.getUpholeModel();
			model.load(file);

			context.notifyDataChanged();
			updateModel();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * After writing the file the model's station times are recomputed and the views rebuilt, just
	 * as after an import.
	 */
	protected void saveModelFile()
	{
		try
		{
			String file = Tools_Chooser.getFileName();

			RefractionContext context = RefractionContext.getInstance();
			UpholeModel model = context.getUpholeModel();
			model.save(file);
			computeStaticCorrections();
			context.notifyDataChanged();
			updateModel();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Sets each station's time to a distance-weighted mean of the time column over rows of the
	 * shot and receiver tables. Rows whose flag column is true are skipped. The weight is 1e6 /
	 * (1e6 + d^4), where d^2 is the squared horizontal distance; for example, an offset of (30,
	 * 10) gives d^2 = 1000 and weight 1e6/(1e6+1e6) = 0.5. Outside manual mode the method returns
	 * before any station is written.
	 */
	public void computeStaticCorrections()
	{
		boolean manual = DatabaseSession.isManualMode();
		try
		{
			RefractionContext context = RefractionContext.getInstance();
			UpholeModel upholeModel = context.getUpholeModel();

			for (UpholeStation station : upholeModel.stations)
			{
				double pick = 0.0;
				// The 1e-20 seed keeps the division below finite: a station with no usable rows
				// gets time 0/1e-20 = 0 instead of NaN.
				double weights = 1e-20;

					if(!manual)
						return;
					// distance weighted average over shot and receiver tables
					for (int i = 0; i <= 1; i++)
					{
						Table_Abstract table = context.shotTable();
						if (i == 1)
							table = context.receiverTable();
						int xColumn = table.column_indexOfColumn(strings[25]);
						int yColumn = table.column_indexOfColumn(strings[9]);
						int tColumn = table.column_indexOfColumn(strings[29]);
						int pColumn = table.column_indexOfColumn(strings[26]);

						for (int row = 0; row < table.row_count(); row++)
						{
							if(table.getBool(row, pColumn) || !manual)
								continue;

							double xRow = table.getDouble(row, xColumn);
							double yRow = table.getDouble(row, yColumn);
							double timeRow = table.getDouble(row, tColumn);

							double xDiff = xRow - station.x;
							double yDiff = yRow - station.y;
							double dist2 = xDiff*xDiff + yDiff*yDiff;
							// Fourth-power falloff: the weight halves at d^2 = 1000 and drops
							// below 0.01 once d^2 is about 10,000. Because dist2 is a double, the
							// int literals are promoted and the division is floating point.
							double weight = 1000000 / (1000000 + dist2*dist2);

							pick = pick + timeRow * weight;
							weights = weights + weight;
						}
					}
				station.time = pick / weights;
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Rebuilds the shot canvas from scratch: optional shot and earth marker layers, the model,
	 * then the selection box. Because the handlers are cleared along with the layers, applyEvents
	 * is called last to restore mouse interaction.
	 */
	protected void refreshShotPlot()
	{
		try
		{
			PlotCanvas canvas = _shotPlot.getCanvas();
			try
			{
				canvas.clearLayers();
				canvas.clearHandlers();

				// add a points layer
				if (_plotShotsCheck.isSelected())
				{
					Paintable shotLayer = createPointLayer(strings[27]);
					canvas.addLayer(shotLayer, 0);
				}
			} catch(Exception e){throw wrapException(e);}

			try{if (_plotEarthCheck.isSelected())
			{
				Paintable earthLayer = createPointLayer(strings[13]);
				canvas.addLayer(earthLayer, 0);
			}} catch(Exception e){throw wrapException(e);}
			canvas.addLayer(_uphole, 0);
			// add selection box too
			canvas.addLayer(_selectionBox, 1000);
			canvas.getSettings().setAxisDirection(BlendSettings.AxisDirection.Basemap);
			canvas.refresh();
			applyEvents();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Recomputes the correction view on the earth canvas. With stations present, max offset and
	 * CDP spacing are parsed from their fields (0.0, 0.0, 2000.0 and 100.0, 5.0, 1000.0 are passed
	 * to the parser), and a CorrectionCalculator layer is added along with the selection box. The
	 * model layer is added even when there are no stations.
	 */
	protected void computeCorrection()
	{
		try
		{
			PlotCanvas canvas = _earthPlot.getCanvas();
			canvas.clearLayers();
			canvas.clearHandlers();

			if (_uphole.stations.size() >= 1)
			{
				double maxOffset = Tools_Widget.extractDouble(m_maxOffset, 0.0, 0.0, 2000.0);
				double cdpSpacing = Tools_Widget.extractDouble(m_CDPSpacing, 100.0, 5.0, 1000.0);
				boolean longp = false;

				try
				{if (m_shotsCombo.getSelectedIndex() == 0)
				{
					longp = true;
				}} catch(Exception e){throw wrapException(e);}

				CorrectionCalculator calculator = new CorrectionCalculator(_uphole, cdpSpacing, longp, maxOffset);

				canvas.addLayer(calculator, 0);

				// add selection box too
				canvas.addLayer(_selectionBox, 1000);
			}

			canvas.addLayer(_uphole, 2000);
			canvas.getSettings().setAxisDirection(BlendSettings.AxisDirection.Basemap);

			canvas.refresh();
			// Handlers were cleared at the top, so they are reattached here.
			applyEvents();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Redraws both time plots from the model's curves with inverted axes. Both canvases are
	 * cleared first, so a model without curves leaves them blank, with no handlers, and returns
	 * before the axis labels are set.
	 */
	protected void refreshTimePlots()
	{
		try
		{
			PlotCanvas canvas = _plotCDPTime.getCanvas();
			canvas.clearLayers();
			canvas.clearHandlers();

			PlotCanvas depthCanvas = _plotDepthTime.getCanvas();
			depthCanvas.clearLayers();
			depthCanvas.clearHandlers();

			if (_uphole.curves == null)
				return;

			// The model, its curves and a grid-drawing ClearLayer go onto each canvas under
			// separate keys; the depth plot and the CDP plot get the same set of layers.
			depthCanvas.addLayer(_uphole, 4001);

			canvas.addLayer(_uphole, 4000);
			depthCanvas.addLayer(_uphole.curves, 1000);
			canvas.addLayer(_uphole.curves, 2000);

			ClearLayer layer = new ClearLayer();
			layer.clearBackground = true;
			layer.drawGrid = true;
			depthCanvas.addLayer(layer, 1000);
			depthCanvas.addLayer(_uphole.curves, 1000);

			layer = new ClearLayer();
			layer.clearBackground = true;
			layer.drawGrid = true;
			canvas.addLayer(layer, 1000);
			canvas.addLayer(_uphole.curves, 2000);

			depthCanvas.getSettings().setAxisDirection(BlendSettings.AxisDirection.Inverted);
			canvas.getSettings().setAxisDirection(BlendSettings.AxisDirection.Inverted);

			_plotDepthTime.setXAxisLabel(strings[22]);
			_plotDepthTime.setYAxisLabel(strings[8]);

			_plotCDPTime.setXAxisLabel(strings[23]);
			_plotCDPTime.setYAxisLabel(strings[18]);

			depthCanvas.refresh();
			canvas.refresh();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the hole depth from the text field (10.0, 3.0 and 100.0 are passed to the parser),
	 * resets the model and rebuilds it with that depth, redraws the shot and time plots, then
	 * writes the value into the project parameters and saves them. A failure at any step records
	 * the exception and skips the steps after it, including the parameter save.
	 */
	protected void updateModel()
	{
		try
		{
			String text = _holeDepth.getText();
			double dValue = Tools_Widget.extractDouble(_holeDepth, 10.0, 3.000, 100.0);
			_uphole.reset();
			_uphole.build(150, dValue);
			refreshShotPlot();
			refreshTimePlots();
			// store the hole depth in the project parameters

			RefractionContext context = RefractionContext.getInstance();
			ParameterTree projectTree = context.getParameters();
			ParameterTree tree = projectTree.ParameterTree_get(strings[38]);
			tree.double_put(strings[35], dValue);
			context.saveParameters();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String getTitle() {
		return strings[6];
	}

	@Override
	public String getHelpText() {
		return strings[0];
	}

	@Override
	public String getMenuName() {
		return strings[30];
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	/**
	 * Returns its argument unchanged; callers use it in throw statements, so the original
	 * exception and its stack trace reach the enclosing catch.
	 */
	private static Exception wrapException(Exception e)
	{
		return e;
	}

	/**
	 * Filled once by the static initializer below and never reassigned; every label, tab title,
	 * parameter key and column name in the class is read from it by index.
	 */
	private static final String[]strings;
	// decodes the string table
	static
	{
		// The decoding walks each encoded text in length-prefixed segments. The first segment's
		// length is initialChar, and each later length is the character just before its segment.
		// Every character is XORed with mask ^ key, where key cycles through seven fixed values by
		// position within the segment. Each result is interned and stored in the next of the 44
		// slots.
		String[]decoded = new String[44];
		int decodedIndex=0;
		String encoded = "";
		int encodedLength = "".length();
		int initialChar = 6;
		int encodedIndex = -1;
		int mask = 39;
		boolean secondPart = false;
		while(true)
		{
			encodedIndex++;
			String segment = encoded.substring(encodedIndex, encodedIndex+initialChar);
			char[]out = segment.toCharArray();
			for(int charIndex = 0; charIndex < out.length; charIndex++)
			{
				int key;
				switch (charIndex % 7)
				{
					case 0: key = 90; break;
					case 1: key = 64; break;
					case 2: key = 106; break;
					case 3: key = 118; break;
					case 4: key = 86; break;
					case 5: key = 43; break;
					default: key = 20; break;
				}
				out[charIndex] = (char)(out[charIndex] ^ (mask ^ key));
			}
			String result = new String(out).intern();
			decoded[decodedIndex++] = result;
			encodedIndex+=initialChar;
			if(encodedIndex < encodedLength)
			{
				initialChar = encoded.charAt(encodedIndex);
				continue;
			}
			// After the first text is consumed, the loop switches to a second text with its own
			// mask and first-segment length, and it breaks once that text is also consumed.
			if(secondPart)
				break;
			encoded = "";
			encodedLength = "".length();
			initialChar = 8;
			encodedIndex = -1;
			mask = 118;
			secondPart = true;
		}
		strings = decoded;
	}
}
