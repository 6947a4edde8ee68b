package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.ChartCanvas;
import com.BrasaLin.Windows.Java2D.DisplayMode;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.PaintableEntry;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PaintCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.PickPlanePaintable;
import com.BrasaLin.Windows.Java2D.Paintables.SparseGatherPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.LayerSelectionHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseDragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointSelectionHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TomoPickHandler;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class PickPlaneWidget2 extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener {
	public interface PickPlaneListener {
		void ensembleSelected(Ensemble ensemble);
		void bin2DSelected(int bin);
		void bin3DSelected(int binX, int binY);
		void shotSelected(int shot);
		void shotEntrySelected(int shot, int entry);
		void shotPointDragged(double x, double y);
		void shotPointDropped(double x, double y);
		void receiverSelected(int station);
		void receiverPointDragged(double x, double y);
		void receiverPointDropped(double x, double y);
	}
	protected void updateHandlers() {
		try {
			ChartCanvas canvas = plotWidget.getCanvas();
			
			canvas.clearEventHandlers();
			canvas.resetEventHandlers();
			if (mouseHandler != null) canvas.addEventHandler(mouseHandler);
			
			if (pointerHandler == null) {
				pointerHandler = new PointerHandler();
				pointerHandler.addListener(this);
			}
			if (shotSelector == null) {
				shotSelector = new LayerSelectionHandler(canvas);
				shotSelector.addListener(this);
			}
			shotSelector.linked = linkCheck.isSelected();
			if (clickHandler == null) {
				clickHandler = new MouseDragHandler(1);
				clickHandler.addListener(this);
			}
		
			if (modeCombo.getSelectedIndex() == 2) {
				pointerHandler.enabled = false;
				if (pickPlane == PickPlaneEnum.Shot) pointerHandler.attach(paintOptions.highlightEnsemble, STRINGS[39]);
				if (pickPlane == PickPlaneEnum.Receiver) pointerHandler.attach(paintOptions.highlightEnsemble, STRINGS[10]);
				
				if (pointerHandler.enabled) canvas.addEventHandler(pointerHandler); else System.err.println(STRINGS[11]);
			} else if (modeCombo.getSelectedIndex() == 0) {
				if (pickPlane == PickPlaneEnum.Bin || pickPlane == PickPlaneEnum.Sparse) {
					canvas.addEventHandler(clickHandler);
				} else if (pickPlane == PickPlaneEnum.Receiver) {
					canvas.addEventHandler(shotSelector);
					shotSelector.targetLayer = receiverLayer;
				} else if (pickPlane == PickPlaneEnum.Shot) {
					canvas.addEventHandler(shotSelector);
					shotSelector.targetLayer = shotLayer;
				}
			} else if (modeCombo.getSelectedIndex() == 1) {
				if (polygonHandler == null) {
					polygonHandler = new PointSelectionHandler();
					polygonHandler.addListener(this);
					polygonHandler.closed = true;
				}
				canvas.addEventHandler(polygonHandler);
			}
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public void setCursorPosition(int shotIndex, int receiverIndex) {
		try {
			paintOptions.receiverCursor = receiverIndex;
			paintOptions.shotCursor = shotIndex;
			plotWidget.repaint();
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	protected Ensemble ensemble = new Ensemble();
	public Ensemble getEnsemble() {return ensemble;}
	public void setHighlight(Ensemble e) {
		try {
			if (pointerHandler != null && pointerHandler.enabled && pointerHandler.dragging) return;
			paintOptions.highlightEnsemble = e;
			plotWidget.repaint();
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public void refreshForSelection() {
		try {
			if (selectionChoices == null) return;
			String selected = selectionCombo.getSelectedString();
			boolean redraw = false;
			if (selected.equalsIgnoreCase(STRINGS[12]) || selected.equalsIgnoreCase(STRINGS[2]) || selected.startsWith(STRINGS[3]) || selected.startsWith(STRINGS[4])) redraw = true;
			if (redraw) redraw(false);
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	protected PlotPanel plotWidget;
	public PlotPanel getPlotWidget() {return plotWidget;}
	protected ArrayList<WeakReference<PickPlaneListener>> listeners = new ArrayList<WeakReference<PickPlaneListener>>();
	protected MouseDragHandler clickHandler;
	protected PointerHandler pointerHandler;
	protected TomoPickHandler mouseHandler;
	protected LayerSelectionHandler shotSelector;
	protected PointSelectionHandler polygonHandler;
	protected PaintCanvas shotLayer;
	protected PaintCanvas receiverLayer;
	protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
	protected PickPlanePaintable paintOptions = new PickPlanePaintable();
	protected boolean basemapEnabled;
	protected DatabaseConnection getDataSource() {
		try {
			return RefractionContext.instance().getDatabase();
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
		return null;
	}
	protected boolean suppressEvents = true;
	public void redraw(boolean nosuspend) {
		try {
			paintOptions.receiverCursor = -9999;
			paintOptions.shotCursor = -9999;
			if (nosuspend == false) getPlotWidget().suspendRepaint();
			ChartCanvas chart = plotWidget.getCanvas();

			chart.clearPaintables();
			Iterator<PaintableEntry> iterator = pickEntries.iterator();
			while (iterator.hasNext()) {
				PaintableEntry entry = iterator.next();
				
				int entryIndex = entry.index;
				Paintable entrySpecification = entry.paintable;
				chart.addPaintable(entrySpecification, entryIndex);
			}
			int selected = -9999;
			
			String xColumn = STRINGS[18];
			String yColumn = STRINGS[24];
			String binColumn = STRINGS[33];
			
			if (selectionChoices != null) {
				binColumn = selectionCombo.getSelectedString();
			}
			paintOptions.xColumn = xColumn;
			paintOptions.yColumn = yColumn;
			basemapEnabled = (xColumn.equalsIgnoreCase(STRINGS[36]) && yColumn.equalsIgnoreCase(STRINGS[26])) ? true : false;
			if (basemapEnabled) {
				CurvePaintable basemap = RefractionContext.instance().getProjectPolygon();
				boolean gotPoint = basemap.hasPoints();
				if (gotPoint) {
					chart.addPaintable(basemap, selected);
				}
			}
			receiverLayer = null; shotLayer = null;
			if (pickPlane == PickPlaneEnum.Sparse) {
				shotLayer = buildPaintable(STRINGS[39], xColumn, yColumn, null);
				chart.addPaintable(shotLayer, selected);
				
				receiverLayer = buildPaintable(STRINGS[10], xColumn, yColumn, null);
				chart.addPaintable(receiverLayer, selected);
				
				SparseCmpGatherManager manager = RefractionContext.instance().getSparseCmpGatherManager();
				if (manager.size() > 0) {
					SparseGatherPaintable sparse = new SparseGatherPaintable(manager);
					chart.addPaintable(sparse, selected);
				}
			}
			if (pickPlane == PickPlaneEnum.Bin) {
				shotLayer = buildPaintable(STRINGS[39], xColumn, yColumn, binColumn);
				chart.addPaintable(shotLayer, selected);
				
				receiverLayer = buildPaintable(STRINGS[10], xColumn, yColumn, binColumn);
				chart.addPaintable(receiverLayer, selected);
			}
			if (pickPlane == PickPlaneEnum.Shot) {
				if (basemapEnabled) {
					if (includeCheck.isSelected()) {
						receiverLayer = buildPaintable(STRINGS[10], xColumn, yColumn, null);
						chart.addPaintable(receiverLayer, selected);
					}
				}
				shotLayer = buildPaintable(STRINGS[39], xColumn, yColumn, binColumn);
				chart.addPaintable(shotLayer, selected);
			}
			if (pickPlane == PickPlaneEnum.Receiver) {
				if (basemapEnabled) {
					if (includeCheck.isSelected()) {
						shotLayer = buildPaintable(STRINGS[39], xColumn, yColumn, null);
						chart.addPaintable(shotLayer, selected);
					}
				}
				receiverLayer = buildPaintable(STRINGS[10], xColumn, yColumn, binColumn);
				chart.addPaintable(receiverLayer, selected);
			}
			if (pickPlane == PickPlaneEnum.Offset) {
				shotLayer = buildPaintable(STRINGS[39], xColumn, yColumn, binColumn);
				chart.addPaintable(shotLayer, selected);
				
				receiverLayer = buildPaintable(STRINGS[10], xColumn, yColumn, binColumn);
				chart.addPaintable(receiverLayer, selected);
			}
			paintOptions.pickPlane = pickPlane;
			chart.addPaintable(paintOptions, selected);
			
			if (basemapEnabled) {
				chart.getDisplayMode().setDrawMode(DisplayMode.DrawMode.Basemap);
			} else {
				chart.getDisplayMode().setDrawMode(DisplayMode.DrawMode.Normal);
			}
			plotWidget.setXColumnName(xColumn);
			plotWidget.setYColumnName(yColumn);
			plotWidget.setBinColumnName(binColumn);
			
			chart.refresh();
			
			updateHandlers();
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
		try {
			getPlotWidget().resumeRepaint();
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	protected PaintCanvas buildPaintable(String facnumOrStaname, String xcol, String ycol, String bincol) {
		try {
			PaintCanvas p = new PaintCanvas();
			String tableName = facnumOrStaname + STRINGS[20];
			p.reset();
			p.elevationShading = false;
			RefractionContext context = RefractionContext.instance();
			boolean enableElevation = false;
			if (facnumOrStaname.equalsIgnoreCase(STRINGS[23])) {
				enableElevation = (context.shotTable().column_exists(STRINGS[27])) ? true : false;
			}
			if (facnumOrStaname.equalsIgnoreCase(STRINGS[0])) {
				enableElevation = (context.receiverTable().column_exists(STRINGS[12])) ? true : false;
			}
			if (bincol != null) {
				p.elevationShading = (enableElevation && useReceiverCheck.isSelected()) ? true : false; 
				String query = "";
				if (p.elevationShading) {
					query = String.format(STRINGS[16], STRINGS[31], STRINGS[32], STRINGS[12], STRINGS[28], xcol, ycol, bincol, tableName, facnumOrStaname);
				} else {
					query = String.format(STRINGS[8], STRINGS[17], STRINGS[25], xcol, ycol, bincol, tableName, facnumOrStaname);
				}
				Table_Abstract table = getDataSource().query(facnumOrStaname, query, Pecos.C);
				p.setTable(table);
				p.setBinColumn(bincol);
				p.colorByValue = true;
				p.symbol = Java2D_PointSymbol.FilledSquare;
				p.useOffset = useOffsetCheck.isSelected();
			} else {
				String query = String.format(STRINGS[43], xcol, ycol, tableName, facnumOrStaname);
				Table_Abstract table = getDataSource().query(facnumOrStaname, query, Pecos.C);
				p.setTable(table);
				p.colorByValue = false;
				p.pointColor = Color.LIGHT_GRAY;
				p.symbol = Java2D_PointSymbol.Plus;
				p.useOffset = false;
			}
			p.setXColumn(xcol);
			p.setYColumn(ycol);
			
			return p;
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
		return null;
	}


	protected JButton refreshButton;
	protected JComponent createPanel() {
		try {
			LinearLayoutWidget linear = new LinearLayoutWidget(Direction.Vertical, 0, null);
			return linear;
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
		return null;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			if (e.getSource() == modeCombo) {
				if (suppressEvents == false) {
					updateHandlers();
				}
			}
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	
	protected JButton reloadButton;
	protected ComboStringListWrapper selectionCombo = new ComboStringListWrapper(STRINGS[7]);
	protected ArrayList<String> selectionChoices = null;
	protected JCheckBox showLabelsCheck = new JCheckBox(STRINGS[13]);
	protected JCheckBox includeCheck = new JCheckBox(STRINGS[15]);
	protected JCheckBox useOffsetCheck = new JCheckBox(STRINGS[40]);
	protected JCheckBox useReceiverCheck = new JCheckBox(STRINGS[42]);
	protected JCheckBox linkCheck = new JCheckBox(STRINGS[1]);
	protected JComboBox<String> modeCombo = new JComboBox<String>();
	protected JButton applyButton;
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			RefractionContext context = RefractionContext.instance();
			if (e.getSource() == includeCheck || e.getSource() == useOffsetCheck || e.getSource() == useReceiverCheck) {
				redraw(false);
				return;
			} else if (e.getSource() == linkCheck) {
				updateHandlers();
				return;
			} else if (e.getSource() == showLabelsCheck) {
				paintOptions.showLabels = showLabelsCheck.isSelected();
				plotWidget.repaint();
			} else if (e.getSource() == reloadButton) {
				reloadSelectionList();
				return;
			}  else if (e.getSource() == refreshButton) {
				redraw(false);
				return;
			} else if (applyButton == e.getSource()) {
				context.getProjectPolygon().clear();
				context.saveProjectPolygon();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, this);
				return;
			};
			
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public void reloadSelectionList() {
		try {
			selectionChoices = null;
			if (pickPlane == PickPlaneEnum.Shot) {
				DatabaseConnection dataSource = getDataSource();
				selectionChoices = dataSource.getColumnNames(STRINGS[39]);
			}
			if (pickPlane == PickPlaneEnum.Receiver) {
				selectionChoices = getDataSource().getColumnNames(STRINGS[10]);
			}
			if (pickPlane == PickPlaneEnum.Bin) {
				selectionChoices = getDataSource().getSharedColumnNames(STRINGS[10], STRINGS[39]);
			}
			if (pickPlane == PickPlaneEnum.Sparse) {
				selectionChoices = getDataSource().getSharedColumnNames(STRINGS[10], STRINGS[39]);
			}
			if (pickPlane == PickPlaneEnum.Offset) {
				selectionChoices = getDataSource().getSharedColumnNames(STRINGS[10], STRINGS[39]);
			}
			selectionCombo.removeAllItems();
			selectionCombo.setEnabled(selectionChoices != null);
			if (selectionChoices != null) {
				selectionCombo.setStringArray(selectionChoices);
			}
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public int getPickedX() {
		return clickHandler.pixelX;
	}
	public int getPickedY() {
		return clickHandler.pixelY;
	}

	public double getWorldX() {
		return clickHandler.worldX;
	}
	public double getWorldY() {
		return clickHandler.worldY;
	}
	protected ArrayList<PaintableEntry> pickEntries = new ArrayList<PaintableEntry>();
	public void clearPickEntries() {
		pickEntries.clear();
	}
	public void addPickEntry(Paintable entry, int itemNumber) {
		try {
			if (entry == null) return;
			PaintableEntry pe = new PaintableEntry();
			pe.paintable = entry;
			pe.index = itemNumber;
			pickEntries.add(pe);
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	@Override
	public void handleGenericObjectListener(Object source, Object data) {
		try {
			if (source == selectionCombo) {
				redraw(false);
				return;
			}
			RefractionContext context = RefractionContext.instance();
			if (source == pointerHandler) {
				if (pointerHandler.dragging) {
					for (WeakReference<PickPlaneListener> ref : listeners) {
						PickPlaneListener listener = ref.get();
						if (listener == null) continue;
						if (pickPlane == PickPlaneEnum.Shot) {
							listener.shotPointDragged(pointerHandler.worldX, pointerHandler.worldY);
						}
					 	if (pickPlane == PickPlaneEnum.Receiver) {
							listener.receiverPointDragged(pointerHandler.worldX, pointerHandler.worldY);
						}
					}
				} else if (pointerHandler.dropped) {
					modeCombo.setSelectedIndex(0);
					for (WeakReference<PickPlaneListener> ref : listeners) {
						PickPlaneListener listener = ref.get();
						if (listener == null) continue;
						if (pickPlane == PickPlaneEnum.Receiver) {
							listener.receiverPointDropped(pointerHandler.worldX, pointerHandler.worldY);
						}
						if (pickPlane == PickPlaneEnum.Shot) {
							listener.shotPointDropped(pointerHandler.worldX, pointerHandler.worldY);
						}
					}
				}
			} else if (source == polygonHandler) {
				if (polygonHandler.cancelled) return;
				if (polygonHandler.completed == false) return;
				int pointCount = polygonHandler.getPointCount();
				if (polygonHandler.getPointCount() < 3) return;
				
				CurvePaintable curve = RefractionContext.instance().getProjectPolygon();
				curve.xValues = new double[pointCount];
				curve.yValues = new double[pointCount];
				for (int i=0; i<pointCount; i++) {
					curve.xValues[i] = polygonHandler.getX(i);
					curve.yValues[i] = polygonHandler.getY(i);
				}
				RefractionContext.instance().saveProjectPolygon();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, source, null);
			} else if (source == shotSelector) {
				if (pickPlane == PickPlaneEnum.Receiver) {
					int selectedReceiver = shotSelector.selectedIndex;
					if (selectedReceiver < 0) return;
					
					PickPlaneListener lastListener =  null;
					for (WeakReference<PickPlaneListener> ref : listeners) {
						PickPlaneListener listener = ref.get();
						lastListener = listener;
						if (lastListener != null) {
							if (shotSelector.secondaryIndex < 0) listener.receiverSelected(selectedReceiver);
						}
					}
				} else if (pickPlane == PickPlaneEnum.Shot) {
					int selectedShot = shotSelector.selectedIndex;
					if (selectedShot < 0) return;
					PickPlaneListener lastListener =  null;
					for (WeakReference<PickPlaneListener> ref : listeners) {
						PickPlaneListener listener = ref.get();
						lastListener = listener;
						if (lastListener != null) {
							if (shotSelector.secondaryIndex >= 0) listener.shotEntrySelected(selectedShot, shotSelector.secondaryIndex); else listener.shotSelected(selectedShot);
						}
					}
				}
			} else if (source == clickHandler) { 
				if (pickPlane == PickPlaneEnum.Bin) {
					if (basemapEnabled && context.hasBin2DGrid()) {
						int bin = context.getBin2DGrid().findBin(clickHandler.worldX, clickHandler.worldY);
						if (clickHandler.broadcastSelection) {
							Messenger.broadcastBin2DSelected(this, bin);
						} else {
							for (WeakReference<PickPlaneListener> ref : listeners) {
								PickPlaneListener listener = ref.get();
								if (listener != null) {
									listener.bin2DSelected(bin);
								}
							}
						}
					}
				}
				if (pickPlane == PickPlaneEnum.Sparse) {
					if (basemapEnabled && context.hasBin3DGrid()) {
						RefractionContext context2 = RefractionContext.instance();
						SparseCmpGatherManager manager = RefractionContext.instance().getSparseCmpGatherManager();
						manager.selectNearestCMP(clickHandler.worldX, clickHandler.worldY, ensemble);

						context2.getTraceSource().traceTable().fillEnsembleHeaders(ensemble);
						context2.loadEnsembleTraces(ensemble, true, true);

						context2.prepareEnsemble(ensemble);
						for (WeakReference<PickPlaneListener> ref : listeners) {
							PickPlaneListener listener = ref.get();
							if (listener != null) {
								listener.ensembleSelected(ensemble);
							}
						}
					}
				}
				if (pickPlane == PickPlaneEnum.Bin) {
					if (basemapEnabled && context.hasBin3DGrid()) {
						context.getBin3DGrid().setWorldLocation(clickHandler.worldX, clickHandler.worldY);
						int binX = context.getBin3DGrid().binX;
						int binY = context.getBin3DGrid().binY;
						if (clickHandler.broadcastSelection) {
							Messenger.broadcastBin3DSelected(this, binX, binY);
						} else {
							for (WeakReference<PickPlaneListener> ref : listeners) {
								PickPlaneListener listener = ref.get();
								if (listener != null) {
									listener.bin3DSelected(binX, binY);
								}
							}
						}
					}
				}
					
				if (pickPlane == PickPlaneEnum.Shot) {
					int shotNumber = shotLayer.findIdAt(clickHandler.pixelX, clickHandler.pixelY);
					if (shotNumber < 0) return;
					if (clickHandler.broadcastSelection) {
						Messenger.broadcastShotSelected(this, shotNumber);
					} else {
						for (WeakReference<PickPlaneListener> ref : listeners) {
							PickPlaneListener listener = ref.get();
							if (listener != null) {
								listener.shotSelected(shotNumber);
							}
						}
					}
				}
					
				if (pickPlane == PickPlaneEnum.Receiver) {
					int staNumber = receiverLayer.findIdAt(clickHandler.pixelX, clickHandler.pixelY);
					if (staNumber < 0) return;
					if (clickHandler.broadcastSelection) {
						Messenger.broadcastReceiverSelected(this, staNumber);
					} else {
						for (WeakReference<PickPlaneListener> ref : listeners) {
							PickPlaneListener listener = ref.get();
							if (listener != null) {
								listener.receiverSelected(staNumber);
							}
						}
					}
				}
			}
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public void setMouseHandler(TomoPickHandler handler) {
		try {
			mouseHandler = handler;
			updateHandlers();
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public void setPrimaryOption(boolean value) {
		try {
			paintOptions.primaryOption = value;
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public void setSecondaryOption(boolean value) {
		try {
			paintOptions.secondaryOption = value;
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public void addPickPlaneListener(PickPlaneListener listener) {
		try {
			if (listener != null) {
				listeners.add(new WeakReference<PickPlaneListener>(listener));
			}
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public void setPickPlane(PickPlaneEnum pickplane) {
		try {
			pickPlane = pickplane;
			suppressEvents = true;
			int savedIndex = modeCombo.getSelectedIndex();
			modeCombo.removeAllItems();
			if (pickPlane == PickPlaneEnum.Shot) modeCombo.addItem(STRINGS[21]);
			if (pickPlane == PickPlaneEnum.Receiver) modeCombo.addItem(STRINGS[41]);
			if (pickPlane == PickPlaneEnum.Bin) modeCombo.addItem(STRINGS[9]);
			if (pickPlane == PickPlaneEnum.Sparse) modeCombo.addItem(STRINGS[14]);
			if (pickPlane == PickPlaneEnum.Shot) includeCheck.setText(STRINGS[6]);
			if (pickPlane == PickPlaneEnum.Receiver) includeCheck.setText(STRINGS[19]);
			includeCheck.setVisible(pickPlane != PickPlaneEnum.Bin);
			modeCombo.addItem(STRINGS[38]);
			modeCombo.setSelectedIndex(savedIndex);
			if (pickPlane == PickPlaneEnum.Shot) modeCombo.addItem(STRINGS[30]);
			if (pickPlane == PickPlaneEnum.Receiver) modeCombo.addItem(STRINGS[5]);
			suppressEvents = false;
			reloadSelectionList();
			
			redraw(true);
			updateHandlers();
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	public PickPlaneWidget2(final PickPlaneListener listener) {
		super(Direction.Vertical, 0, null);
		try {
			listeners.add(new WeakReference<PickPlaneListener>(listener));
			
			LinearLayoutWidget option_panel = horz(0,null);
			option_panel.addComponent(showLabelsCheck,0);
			option_panel.addComponent(includeCheck,0);
			option_panel.addComponent(useReceiverCheck,0);
			option_panel.addComponent(useOffsetCheck, 10);
			
			useReceiverCheck.setSelected(true);
			useReceiverCheck.addActionListener(this);

			
			showLabelsCheck.setSelected(true);
			showLabelsCheck.addActionListener(this);

			includeCheck.setSelected(true);
			includeCheck.addActionListener(this);

			useOffsetCheck.setSelected(true);
			useOffsetCheck.addActionListener(this);

			
			GridLayoutWidget mousePanel = createGridLayoutWidget(0,0);
			int _row = 0;
			
			refreshButton = mousePanel.createButton(STRINGS[34], this, _row, 0);
			mousePanel.addComponent(option_panel, _row, 1, 0.0, 0.0);
			++_row;
			reloadButton = mousePanel.createButton(STRINGS[37], this, _row, 0);
			mousePanel.addComponent(selectionCombo, _row, 1, 0.0, 10.0, 1, 2);
			++_row;
			
			selectionCombo.listener().addListener(this);
			applyButton = mousePanel.createButton(STRINGS[29], this, _row, 0);
			mousePanel.addComponent(modeCombo, _row, 1, 0.0, 10.0, 1, 2);
			++_row;
			modeCombo.addItem(STRINGS[35]);
			modeCombo.addItem(STRINGS[22]);
			modeCombo.setSelectedIndex(0);
			modeCombo.addItemListener(this);
			
			plotWidget = new PlotPanel(true);
			plotWidget.setScaleOptions(false, false);
			plotWidget.setViewOptions(true, true);
			
			

			linkCheck.setSelected(false);
			linkCheck.addActionListener(this);
			
			this.addComponent(linkCheck,0);
			
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			
			
			this.addComponent(plotWidget, 10);
			
			reloadSelectionList();
			redraw(true);
			updateHandlers();
			
			com.SoldeBex.Shared.Messenger.singleton().addListener(this);

		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[44];
		int count = decodeGroup("", '\b', 119, decoded, 0);
		decodeGroup("", '\u0005', 112, decoded, count);
		STRINGS = decoded;
	}

	// Reads length-prefixed masked chunks from the packed text into target, starting at count; returns the new count.
	private static int decodeGroup(String packed, char firstLength, int key, String[] target, int count) {
		int position = -1;
		char length = firstLength;
		while (true) {
			position++;
			target[count++] = unmask(packed.substring(position, position + length), key);
			position += length;
			if (position >= packed.length()) {
				return count;
			}
			length = packed.charAt(position);
		}
	}

	private static String unmask(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 126;
					break;
				case 1:
					mask = 50;
					break;
				case 2:
					mask = 40;
					break;
				case 3:
					mask = 92;
					break;
				case 4:
					mask = 11;
					break;
				case 5:
					mask = 92;
					break;
				default:
					mask = 29;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	public void suspendPlot()
	{
		try {
			getPlotWidget().suspendRepaint();
		} catch (Exception e) {}
	}
	public void resumePlot()
	{
		try {
			getPlotWidget().resumeRepaint();
		} catch (Exception e) {}
	}	
	@Override
	public void handleMessenger(Messenger.Message message, Object source, Object data) {
		try {
			boolean needToRedraw = false;
			if (message == Messenger.Message.ProjectPolygonModified) {
				needToRedraw = true;
			} else if (message == Messenger.Message.ProjectVersionChanged) {
				needToRedraw = true;
			} else if (message == Messenger.Message.ReceiverGeometryChanged) {
				needToRedraw = true;
			} else if (message == Messenger.Message.ShotGeometryChanged) {
				needToRedraw = true;
			} else if (message == Messenger.Message.ShotKilled) {
				needToRedraw = true;
			} else if (message == Messenger.Message.ReceiverKilled) {
				needToRedraw = true;
			}
			if (needToRedraw) redraw(false);
		} catch (Exception fault) {ExceptionMonitor.add(fault);}
	}
		
}
