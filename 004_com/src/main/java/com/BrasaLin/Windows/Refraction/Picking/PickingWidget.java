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
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.Drawable;
import com.BrasaLin.Windows.Java2D.PlotLayer;
import com.BrasaLin.Windows.Java2D.Paintables.CmpOverlayPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PickPaintSettings;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CurvePointHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EnsemblePickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPickHandler;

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

public class PickingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener
{
	protected JButton refreshButton;
	protected ArrayList<WeakReference<PickListener>> listeners;
	protected CanvasHolder plot;
	protected PickPlaneEnum pickPlane;
	protected JButton reloadButton;
	protected ComboStringListWrapper stringCombo;
	protected ArrayList<String> choices;
	protected JCheckBox labelCheckBox;
	protected JCheckBox previewCheckBox;
	protected JCheckBox lineCheckBox;
	protected JCheckBox filterCheckBox;
	protected JCheckBox sortCheckBox;
	protected JComboBox<String> modeCombo;
	protected boolean updating;
	protected JButton broadcastButton;
	protected PaintableLayer shotPaintable;
	protected PaintableLayer receiverPaintable;
	protected boolean hasBasemap;
	protected ClickHandler binHandler;
	protected PointPickHandler shotHandler;
	protected CurvePointHandler polygonHandler;
	protected EnsemblePickHandler selectionHandler;
	protected DragHandler eventHandler;
	protected PickPaintSettings paintSettings;
	protected Ensemble selectedEnsemble;
	protected ArrayList<PlotLayer> overlays;
	private static final String[] strings;
	
	// Decodes the string table: each entry is prefixed by its length and XOR-masked with a per-source key
	static
	{
		String[] decoded = new String[44];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char partLength = '\u0007';
		int position = -1;
		int key = 26;
		boolean secondSource = false;
		while (true)
		{
			position++;
			char[] chars = source.substring(position, position + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 24;
						break;
					case 1:
						mask = 13;
						break;
					case 2:
						mask = 125;
						break;
					case 3:
						mask = 25;
						break;
					case 4:
						mask = 84;
						break;
					case 5:
						mask = 81;
						break;
					default:
						mask = 31;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += partLength) < sourceLength)
			{
				partLength = source.charAt(position);
				continue;
			}
			if (secondSource)
			{
				break;
			}
			secondSource = true;
			source = "";
			sourceLength = "".length();
			partLength = '\u0004';
			position = -1;
			key = 59;
		}
		strings = decoded;
	}
	
	public Ensemble getEnsemble()
	{
		return selectedEnsemble;
	}
	
	public PickingWidget(PickingWidget.PickListener target)
	{
		super(Direction.Vertical, 0, null);
		this.listeners = new ArrayList<WeakReference<PickListener>>();
		this.pickPlane = PickPlaneEnum.Shot;
		this.stringCombo = new ComboStringListWrapper(strings[24]);
		this.choices = null;
		this.labelCheckBox = new JCheckBox(strings[0]);
		this.previewCheckBox = new JCheckBox(strings[8]);
		this.lineCheckBox = new JCheckBox(strings[36]);
		this.filterCheckBox = new JCheckBox(strings[17]);
		this.sortCheckBox = new JCheckBox(strings[25]);
		this.modeCombo = new JComboBox<String>();
		this.updating = true;
		this.shotPaintable = null;
		this.receiverPaintable = null;
		this.hasBasemap = false;
		this.eventHandler = null;
		this.paintSettings = new PickPaintSettings();
		this.selectedEnsemble = new Ensemble();
		this.overlays = new ArrayList<>();
		try
		{
			this.listeners.add(new WeakReference<PickingWidget.PickListener>(target));
			LinearLayoutWidget checkBar = LinearLayoutWidget.horz(0, null);
			checkBar.addComponent(labelCheckBox, 0);
			checkBar.addComponent(previewCheckBox, 0);
			checkBar.addComponent(filterCheckBox, 0);
			checkBar.addComponent(lineCheckBox, 10);
			filterCheckBox.setSelected(true);
			filterCheckBox.addActionListener(this);
			labelCheckBox.setSelected(true);
			labelCheckBox.addActionListener(this);
			previewCheckBox.setSelected(true);
			previewCheckBox.addActionListener(this);
			lineCheckBox.setSelected(true);
			lineCheckBox.addActionListener(this);
			GridLayoutWidget layout = this.createGridLayoutWidget(0, 0);
			int row = 0;
			this.refreshButton = layout.createButton(strings[33], this, row, 0);
			layout.addComponent(checkBar, row, 1, 0.0d, 0.0d);
			row++;
			this.reloadButton = layout.createButton(strings[1], this, row, 0);
			layout.addComponent(this.stringCombo, row, 1, 0.0d, 10.0d, 1, 2);
			row++;
			this.stringCombo.listener().addListener(this);
			this.broadcastButton = layout.createButton(strings[26], this, row, 0);
			layout.addComponent(modeCombo, row, 1, 0.0d, 10.0d, 1, 2);
			row++;
			modeCombo.addItem(strings[14]);
			modeCombo.addItem(strings[30]);
			modeCombo.setSelectedIndex(0);
			modeCombo.addItemListener(this);
			this.plot = new CanvasHolder(true);
			this.plot.setGridVisible(false, false);
			this.plot.setAxesVisible(true, true);
			this.sortCheckBox.setSelected(false);
			this.sortCheckBox.addActionListener(this);
			this.addComponent(sortCheckBox, 0);
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			this.addComponent(this.plot, 10);
			this.reloadOptions();
			this.redraw(true);
			this.updateHandlers();
			Messenger.singleton().addListener(this);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setEventHandler(DragHandler eventHandler)
	{
		try
		{
			this.eventHandler = eventHandler;
			this.updateHandlers();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setPaintEnabled(boolean enabled)
	{
		try
		{
			this.paintSettings.paintEnabled = enabled;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void handleMessenger(Messenger.Message message, Object objectArgument, Object dataArgument)
	{
		try
		{
			boolean redraw = false;
			if (message == Messenger.Message.ProjectPolygonModified ||
					message == Messenger.Message.ProjectVersionChanged ||
					message == Messenger.Message.ReceiverGeometryChanged ||
					message == Messenger.Message.ShotGeometryChanged ||
					message == Messenger.Message.ShotKilled ||
					message == Messenger.Message.ReceiverKilled)
			{
				redraw = true;
			}
			if (redraw)
			{
				this.redraw(false);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void fitPlot()
	{
		try
		{
			this.getPlot().storeView();
		}
		catch (Exception ignored)
		{
		}
	}
	
	public void clearPlot()
	{
		try
		{
			this.getPlot().restoreView();
		}
		catch (Exception ignored)
		{
		}
	}
	
	public void addPickListener(PickListener listener)
	{
		try
		{
			if (listener!=null)
			{
				this.listeners.add(new WeakReference<PickingWidget.PickListener>(listener));
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected DatabaseConnection getDatabase()
	{
		try
		{
			return RefractionContext.instance().database();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected PaintableLayer createPickPaintable(String table, String xHeader, String yHeader, String filter)
	{
		String[] flags = PickingFlags.get();
		try
		{
			PaintableLayer p = new PaintableLayer();
			String filterName = table + strings[4];
			p.initialize();
			p.filtered = false;
			RefractionContext context = RefractionContext.instance();
			boolean canFilter = false;
			if (table.equalsIgnoreCase(strings[9]))
			{
				canFilter = context.shotTable().column_exists(strings[2]);
			}
			if (table.equalsIgnoreCase(strings[28]))
			{
				canFilter = context.receiverTable().column_exists(strings[2]);
			}
			if (filter!=null)
			{
				p.filtered = canFilter && this.filterCheckBox.isSelected();
				String sql = "";
				if (p.filtered)
				{
					sql = String.format(strings[32], strings[37], strings[12], strings[2], strings[31], xHeader, yHeader, filter, filterName, table);
					if (flags!=null)
					{
						sql = String.format(strings[34], strings[21], strings[11], xHeader, yHeader, filter, filterName, table);
					}
				}
				else
				{
					sql = String.format(strings[34], strings[21], strings[11], xHeader, yHeader, filter, filterName, table);
				}
				Table_Abstract label = this.getDatabase().queryTable(table, sql, Pecos.B);
				p.setTable(label);
				p.setFilter(filter);
				p.colored = true;
				p.symbol = Java2D_PointSymbol.FilledSquare;
				p.drawLines = this.lineCheckBox.isSelected();
				// When flags are set, the layer is reconfigured as a background layer below
				if (flags==null)
				{
					p.setXColumn(xHeader);
					p.setYColumn(yHeader);
					return p;
				}
			}
			String sql = String.format(strings[16], xHeader, yHeader, filterName, table);
			Table_Abstract label = this.getDatabase().queryTable(table, sql, Pecos.B);
			p.setTable(label);
			p.colored = false;
			p.color = Color.LIGHT_GRAY;
			p.symbol = Java2D_PointSymbol.Plus;
			p.drawLines = false;
			p.setXColumn(xHeader);
			p.setYColumn(yHeader);
			return p;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	public void setMouseLocation(int mouseX, int mouseY)
	{
		try
		{
			this.paintSettings.mouseY = mouseY;
			this.paintSettings.mouseX = mouseX;
			this.plot.repaint();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setEnsemble(Ensemble ensemble)
	{
		try
		{
			if (this.selectionHandler!=null)
			{
				if (this.selectionHandler.valid && this.selectionHandler.dragging)
				{
					return;
				}
			}
			this.paintSettings.ensemble = ensemble;
			this.plot.repaint();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public CanvasHolder getPlot()
	{
		return this.plot;
	}
	
	public void onSelectionChanged()
	{
		try
		{
			if (this.choices==null)
			{
				return;
			}
			boolean redraw = false;
			String selected = this.stringCombo.getSelectedString();
			if (selected.equalsIgnoreCase(strings[29])||selected.equalsIgnoreCase(strings[38])||selected.startsWith(strings[6])||selected.startsWith(strings[42]))
			{
				redraw = true;
			}
			if (redraw)
			{
				this.redraw(false);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void clearOverlays()
	{
		overlays.clear();
	}
	
	public void addOverlay(Drawable overlay, int cacheIndex)
	{
		try
		{
			if (overlay==null)
			{
				return;
			}
			PlotLayer layer = new PlotLayer();
			layer.drawable = overlay;
			layer.cacheIndex = cacheIndex;
			overlays.add(layer);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setTraceVisible(boolean visible)
	{
		try
		{
			this.paintSettings.traceVisible = visible;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void redraw(boolean fitToSize)
	{
		String[] flags = PickingFlags.get();
		try
		{
			try
			{
				this.paintSettings.mouseY = -9999;
				this.paintSettings.mouseX = -9999;
				if (!fitToSize)
				{
					this.getPlot().storeView();
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			CanvasWidget c = this.plot.canvas();
			c.clearPaintables();
			for (PlotLayer layer : this.overlays)
			{
				c.addPaintable(layer.drawable, layer.cacheIndex);
				if (flags!=null)
				{
					return;
				}
			}
			
			String xName = strings[40];
			String yName = strings[5];
			String filter = strings[23];
			if (this.choices!=null)
			{
				filter = this.stringCombo.getSelectedString();
			}
			try
			{
				this.paintSettings.xColumn = xName;
				this.paintSettings.yColumn = yName;
			}
			catch (Exception e)
			{
				throw e;
			}
			this.hasBasemap = xName.equalsIgnoreCase(strings[27])&&yName.equalsIgnoreCase(strings[3]);
			if (this.hasBasemap)
			{
				PolygonSet polygonSet = RefractionContext.instance().getPolygon();
				try
				{
					if (polygonSet.isValid())
					{
						c.addPaintable(polygonSet, -9999);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			this.receiverPaintable = null;
			this.shotPaintable = null;
			if (this.pickPlane==PickPlaneEnum.Sparse)
			{
				this.shotPaintable = this.createPickPaintable(strings[9], xName, yName, null);
				c.addPaintable(this.shotPaintable, -9999);
				this.receiverPaintable = this.createPickPaintable(strings[28], xName, yName, null);
				c.addPaintable(this.receiverPaintable, -9999);
				SparseCmpGatherManager gathers = RefractionContext.instance().sparseCmpGathers();
				if (gathers.size()>0)
				{
					CmpOverlayPaintable moverFold = new CmpOverlayPaintable(gathers);
					c.addPaintable(moverFold, -9999);
				}
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Bin)
				{
					this.shotPaintable = this.createPickPaintable(strings[9], xName, yName, filter);
					c.addPaintable(this.shotPaintable, -9999);
					this.receiverPaintable = this.createPickPaintable(strings[28], xName, yName, filter);
					c.addPaintable(this.receiverPaintable, -9999);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			if (this.pickPlane==PickPlaneEnum.Shot)
			{
				try
				{
					if (this.hasBasemap&&this.previewCheckBox.isSelected())
					{
						this.receiverPaintable = this.createPickPaintable(strings[28], xName, yName, null);
						c.addPaintable(this.receiverPaintable, -9999);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				this.shotPaintable = this.createPickPaintable(strings[9], xName, yName, filter);
				c.addPaintable(this.shotPaintable, -9999);
			}
			if (this.pickPlane==PickPlaneEnum.Receiver)
			{
				try
				{
					if (this.hasBasemap&&this.previewCheckBox.isSelected())
					{
						this.shotPaintable = this.createPickPaintable(strings[9], xName, yName, null);
						c.addPaintable(this.shotPaintable, -9999);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				this.receiverPaintable = this.createPickPaintable(strings[28], xName, yName, filter);
				c.addPaintable(this.receiverPaintable, -9999);
			}
			if (this.pickPlane==PickPlaneEnum.Offset)
			{
				try
				{
					this.shotPaintable = this.createPickPaintable(strings[9], xName, yName, filter);
					c.addPaintable(this.shotPaintable, -9999);
					this.receiverPaintable = this.createPickPaintable(strings[28], xName, yName, filter);
					c.addPaintable(this.receiverPaintable, -9999);
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			try
			{
				this.paintSettings.pickPlane = this.pickPlane;
				c.addPaintable(this.paintSettings, -9999);
				if (this.hasBasemap)
				{
					c.axisSettings().setDirection(AxisSettings.AxisDirection.Basemap);
				}
				if (!this.hasBasemap||flags!=null)
				{
					c.axisSettings().setDirection(AxisSettings.AxisDirection.Normal);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			this.plot.setXLabel(xName);
			this.plot.setYLabel(yName);
			this.plot.setTitle(filter);
			c.rebuild();
			this.updateHandlers();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		try
		{
			this.getPlot().restoreView();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void updateHandlers()
	{
		String[] flags = PickingFlags.get();
		try
		{
			CanvasWidget c = this.plot.canvas();
			try
			{
				c.removeEventHandlers();
				c.resetEventHandlers();
				if (this.eventHandler!=null)
				{
					c.addEventHandler(this.eventHandler);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.selectionHandler==null)
				{
					this.selectionHandler = new EnsemblePickHandler();
					this.selectionHandler.addListener(this);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.shotHandler==null)
				{
					this.shotHandler = new PointPickHandler(c);
					this.shotHandler.addListener(this);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				this.shotHandler.sortEnabled = this.sortCheckBox.isSelected();
				if (this.binHandler==null)
				{
					this.binHandler = new ClickHandler(1);
					this.binHandler.addListener(this);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.modeCombo.getSelectedIndex()==2)
				{
					try
					{
						this.selectionHandler.valid = false;
						if (this.pickPlane==PickPlaneEnum.Shot)
						{
							this.selectionHandler.setEnsemble(this.paintSettings.ensemble, strings[9]);
						}
					}
					catch (Exception e)
					{
						throw e;
					}
					try
					{
						if (this.pickPlane==PickPlaneEnum.Receiver)
						{
							this.selectionHandler.setEnsemble(this.paintSettings.ensemble, strings[28]);
						}
					}
					catch (Exception e)
					{
						throw e;
					}
					try
					{
						if (this.selectionHandler.valid)
						{
							c.addEventHandler(this.selectionHandler);
							if (flags==null)
							{
								return;
							}
						}
					}
					catch (Exception e)
					{
						throw e;
					}
					System.err.println(strings[22]);
					return;
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.modeCombo.getSelectedIndex()==0)
				{
					if (this.pickPlane==PickPlaneEnum.Bin||this.pickPlane==PickPlaneEnum.Sparse)
					{
						c.addEventHandler(this.binHandler);
						return;
					}
					if (this.pickPlane==PickPlaneEnum.Receiver)
					{
						c.addEventHandler(this.shotHandler);
						this.shotHandler.layer = this.receiverPaintable;
						return;
					}
					if (this.pickPlane==PickPlaneEnum.Shot)
					{
						c.addEventHandler(this.shotHandler);
						this.shotHandler.layer = this.shotPaintable;
						return;
					}
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.modeCombo.getSelectedIndex()!=1)
				{
					return;
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.polygonHandler==null)
				{
					this.polygonHandler = new CurvePointHandler();
					this.polygonHandler.addListener(this);
					this.polygonHandler.closed = true;
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			c.addEventHandler(this.polygonHandler);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void reloadOptions()
	{
		try
		{
			try
			{
				this.choices = null;
				if (this.pickPlane==PickPlaneEnum.Shot)
				{
					this.choices = this.getDatabase().getStringList(strings[41]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Receiver)
				{
					this.choices = this.getDatabase().getStringList(strings[7]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Bin)
				{
					this.choices = this.getDatabase().getCommonStringList(strings[28], strings[9]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Sparse)
				{
					this.choices = this.getDatabase().getCommonStringList(strings[28], strings[9]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Offset)
				{
					this.choices = this.getDatabase().getCommonStringList(strings[28], strings[9]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				this.stringCombo.removeAllItems();
				this.stringCombo.setEnabled(this.choices!=null);
				if (this.choices!=null)
				{
					this.stringCombo.setStringArray(this.choices);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setPickPlane(PickPlaneEnum pickPlane)
	{
		try
		{
			this.pickPlane = pickPlane;
			this.updating = true;
			int mode = this.modeCombo.getSelectedIndex();
			try
			{
				this.modeCombo.removeAllItems();
				if (this.pickPlane==PickPlaneEnum.Shot)
				{
					this.modeCombo.addItem(strings[13]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Receiver)
				{
					this.modeCombo.addItem(strings[39]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Bin)
				{
					this.modeCombo.addItem(strings[35]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Sparse)
				{
					this.modeCombo.addItem(strings[10]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Shot)
				{
					this.previewCheckBox.setText(strings[19]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Receiver)
				{
					this.previewCheckBox.setText(strings[20]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				this.previewCheckBox.setVisible(this.pickPlane!=PickPlaneEnum.Bin);
				this.modeCombo.addItem(strings[15]);
				this.modeCombo.setSelectedIndex(mode);
				if (this.pickPlane==PickPlaneEnum.Shot)
				{
					this.modeCombo.addItem(strings[18]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.pickPlane==PickPlaneEnum.Receiver)
				{
					this.modeCombo.addItem(strings[43]);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			this.updating = false;
			this.reloadOptions();
			this.redraw(true);
			this.updateHandlers();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected JComponent createContainer()
	{
		try
		{
			return new LinearLayoutWidget(Direction.Vertical, 0, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		try
		{
			if (arg0.getSource()==this.modeCombo&&!this.updating)
			{
				this.updateHandlers();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try
		{
			RefractionContext context = RefractionContext.instance();
			if (arg0.getSource()==this.previewCheckBox||arg0.getSource()==this.lineCheckBox||arg0.getSource()==this.filterCheckBox)
			{
				this.redraw(false);
			}
			else if (arg0.getSource()==this.sortCheckBox)
			{
				this.updateHandlers();
			}
			else if (arg0.getSource()==this.labelCheckBox)
			{
				this.paintSettings.showLabels = this.labelCheckBox.isSelected();
				this.plot.repaint();
			}
			else if (arg0.getSource()==this.reloadButton)
			{
				this.reloadOptions();
			}
			else if (arg0.getSource()==this.refreshButton)
			{
				this.redraw(false);
			}
			else if (this.broadcastButton==arg0.getSource())
			{
				context.getPolygon().clear();
				context.savePolygon();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, this);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public int getShotIndex()
	{
		return this.binHandler.mouseX;
	}
	
	public int getReceiverIndex()
	{
		return this.binHandler.mouseY;
	}
	
	public double getWorldX()
	{
		return this.binHandler.worldX;
	}
	
	public double getWorldY()
	{
		return this.binHandler.worldY;
	}
	
	public void handleGenericObjectListener(Object sender, Object event)
	{
		String[] flags = PickingFlags.get();
		try
		{
			if (sender==this.stringCombo)
			{
				this.redraw(false);
				return;
			}
			RefractionContext context = RefractionContext.instance();
			Iterator<WeakReference<PickListener>> iterator;
			PickListener p;
			WeakReference<PickListener> weakReference;
			PickListener tempRef;
			int id;
			try
			{
				if (sender==this.selectionHandler)
				{
					if (this.selectionHandler.dragging)
					{
						iterator = this.listeners.iterator();
						while (iterator.hasNext())
						{
							weakReference = iterator.next();
							p = weakReference.get();
							try
							{
								if (p!=null&&this.pickPlane==PickPlaneEnum.Shot)
								{
									p.shotPickDragged(this.selectionHandler.pickX, this.selectionHandler.pickY);
								}
							}
							catch (Exception e)
							{
								throw e;
							}
							try
							{
								if (p!=null&&this.pickPlane==PickPlaneEnum.Receiver)
								{
									p.receiverPickDragged(this.selectionHandler.pickX, this.selectionHandler.pickY);
								}
							}
							catch (Exception e)
							{
								throw e;
							}
							if (flags!=null)
							{
								return;
							}
						}
						return;
					}
					if (this.selectionHandler.released)
					{
						this.modeCombo.setSelectedIndex(0);
						iterator = this.listeners.iterator();
						while (iterator.hasNext())
						{
							weakReference = iterator.next();
							p = weakReference.get();
							try
							{
								if (p!=null&&this.pickPlane==PickPlaneEnum.Receiver)
								{
									p.receiverPickReleased(this.selectionHandler.pickX, this.selectionHandler.pickY);
								}
							}
							catch (Exception e)
							{
								throw e;
							}
							try
							{
								if (p!=null&&this.pickPlane==PickPlaneEnum.Shot)
								{
									p.shotPickReleased(this.selectionHandler.pickX, this.selectionHandler.pickY);
								}
							}
							catch (Exception e)
							{
								throw e;
							}
							if (flags!=null)
							{
								break;
							}
						}
						return;
					}
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			if (sender==this.polygonHandler)
			{
				if (this.polygonHandler.cancelled)
				{
					return;
				}
				if (!this.polygonHandler.finished)
				{
					return;
				}
				int pointCount = this.polygonHandler.pointCount();
				if (this.polygonHandler.pointCount()<3)
				{
					return;
				}
				PolygonSet polygonSet = RefractionContext.instance().getPolygon();
				polygonSet.x = new double[pointCount];
				polygonSet.y = new double[pointCount];
				for (int i = 0; i<pointCount; i++)
				{
					try
					{
						polygonSet.x[i] = this.polygonHandler.getX(i);
						polygonSet.y[i] = this.polygonHandler.getY(i);
					}
					catch (Exception e)
					{
						throw e;
					}
					if (flags!=null)
					{
						return;
					}
				}
				RefractionContext.instance().savePolygon();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, sender, null);
				return;
			}
			try
			{
				if (sender==this.shotHandler)
				{
					if (this.pickPlane==PickPlaneEnum.Receiver)
					{
						id = this.shotHandler.pickedIndex;
						if (id<0)
						{
							return;
						}
						iterator = this.listeners.iterator();
						p = null;
						while (iterator.hasNext())
						{
							weakReference = iterator.next();
							tempRef = weakReference.get();
							try
							{
								p = tempRef;
								// With flags set, this listener is notified as in shot mode
								if (flags!=null)
								{
									if (p!=null)
									{
										if (this.shotHandler.receiverIndex>=0)
										{
											tempRef.shotReceiverSelected(id, this.shotHandler.receiverIndex);
										}
										tempRef.shotSelected(id);
									}
									return;
								}
								if (p!=null&&this.shotHandler.receiverIndex<0)
								{
									tempRef.receiverSelected(id);
								}
							}
							catch (Exception e)
							{
								throw e;
							}
						}
						return;
					}
					try
					{
						if (this.pickPlane!=PickPlaneEnum.Shot)
						{
							return;
						}
					}
					catch (Exception e)
					{
						throw e;
					}
					id = this.shotHandler.pickedIndex;
					try
					{
						if (id<0)
						{
							return;
						}
					}
					catch (Exception e)
					{
						throw e;
					}
					iterator = this.listeners.iterator();
					p = null;
					while (iterator.hasNext())
					{
						weakReference = iterator.next();
						tempRef = weakReference.get();
						try
						{
							p = tempRef;
							if (p!=null)
							{
								if (this.shotHandler.receiverIndex>=0)
								{
									tempRef.shotReceiverSelected(id, this.shotHandler.receiverIndex);
								}
								if (this.shotHandler.receiverIndex<0||flags!=null)
								{
									tempRef.shotSelected(id);
								}
							}
						}
						catch (Exception e)
						{
							throw e;
						}
						if (flags!=null)
						{
							break;
						}
					}
					return;
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			if (sender!=this.binHandler)
			{
				return;
			}
			try
			{
				int binIndex;
				if (this.pickPlane==PickPlaneEnum.Bin&&this.hasBasemap&&context.hasBinGrid2D())
				{
					binIndex = context.binGrid2D().binIndex(this.binHandler.worldX, this.binHandler.worldY);
					try
					{
						if (this.binHandler.broadcast)
						{
							Messenger.broadcastBin2DSelected(this, binIndex);
						}
					}
					catch (Exception e)
					{
						throw e;
					}
					// Listeners are notified directly only when the selection is not broadcast
					if (!this.binHandler.broadcast||flags!=null)
					{
						iterator = this.listeners.iterator();
						while (iterator.hasNext())
						{
							weakReference = iterator.next();
							tempRef = weakReference.get();
							try
							{
								p = tempRef;
								if (flags!=null)
								{
									if (p!=null)
									{
										tempRef.receiverSelected(binIndex);
									}
									return;
								}
								if (p!=null)
								{
									tempRef.bin2DSelected(binIndex);
								}
							}
							catch (Exception e)
							{
								throw e;
							}
						}
					}
				}
				if (this.pickPlane==PickPlaneEnum.Sparse&&this.hasBasemap&&context.hasBinGrid3D())
				{
					Ensemble ensemble = this.selectedEnsemble;
					SparseCmpGatherManager sparse = RefractionContext.instance().sparseCmpGathers();
					sparse.selectNearestCMP(this.binHandler.worldX, this.binHandler.worldY, ensemble);
					context.seismicData().traceTable().fillEnsembleHeaders(ensemble);
					context.loadEnsemble(ensemble, true, true);
					context.updateEnsemble(ensemble);
					iterator = this.listeners.iterator();
					while (iterator.hasNext())
					{
						weakReference = iterator.next();
						tempRef = weakReference.get();
						try
						{
							if (flags!=null)
							{
								break;
							}
							if (tempRef!=null)
							{
								tempRef.ensembleSelected(ensemble);
							}
						}
						catch (Exception e)
						{
							throw e;
						}
						if (flags!=null)
						{
							break;
						}
					}
				}
				if (this.pickPlane==PickPlaneEnum.Bin&&this.hasBasemap&&context.hasBinGrid3D())
				{
					context.binGrid3D().setWorldLocation(this.binHandler.worldX, this.binHandler.worldY);
					binIndex = context.binGrid3D().binX;
					int midIndex = context.binGrid3D().binY;
					try
					{
						if (this.binHandler.broadcast)
						{
							Messenger.broadcastBin3DSelected(this, binIndex, midIndex);
						}
					}
					catch (Exception e)
					{
						throw e;
					}
					if (!this.binHandler.broadcast||flags!=null)
					{
						iterator = this.listeners.iterator();
						while (iterator.hasNext())
						{
							weakReference = iterator.next();
							tempRef = weakReference.get();
							try
							{
								p = tempRef;
								if (flags!=null)
								{
									break;
								}
								if (p!=null)
								{
									tempRef.bin3DSelected(binIndex, midIndex);
								}
							}
							catch (Exception e)
							{
								throw e;
							}
							if (flags!=null)
							{
								break;
							}
						}
					}
				}
				if (this.pickPlane==PickPlaneEnum.Shot)
				{
					id = this.shotPaintable.findNearest(this.binHandler.mouseX, this.binHandler.mouseY);
					if (id<0)
					{
						return;
					}
					try
					{
						if (this.binHandler.broadcast)
						{
							Messenger.broadcastShotSelected(this, id);
						}
					}
					catch (Exception e)
					{
						throw e;
					}
					if (!this.binHandler.broadcast||flags!=null)
					{
						iterator = this.listeners.iterator();
						while (iterator.hasNext())
						{
							weakReference = iterator.next();
							tempRef = weakReference.get();
							try
							{
								p = tempRef;
								if (flags!=null)
								{
									if (p!=null)
									{
										tempRef.receiverSelected(id);
									}
									return;
								}
								if (p!=null)
								{
									tempRef.shotSelected(id);
								}
							}
							catch (Exception e)
							{
								throw e;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			if (this.pickPlane!=PickPlaneEnum.Receiver)
			{
				return;
			}
			id = this.receiverPaintable.findNearest(this.binHandler.mouseX, this.binHandler.mouseY);
			try
			{
				if (id<0)
				{
					return;
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				if (this.binHandler.broadcast)
				{
					Messenger.broadcastReceiverSelected(this, id);
					if (flags==null)
					{
						return;
					}
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			iterator = this.listeners.iterator();
			p = null;
			while (iterator.hasNext())
			{
				weakReference = iterator.next();
				tempRef = weakReference.get();
				try
				{
					if (flags!=null)
					{
						break;
					}
					p = tempRef;
				}
				catch (Exception e)
				{
					throw e;
				}
				try
				{
					if (p!=null)
					{
						tempRef.receiverSelected(id);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				if (flags!=null)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public interface PickListener
	{
		
		public void ensembleSelected(Ensemble ensemble);
		
		public void bin2DSelected(int binIndex);

		public void bin3DSelected(int binX, int binY);

		public void shotSelected(int shotIndex);

		public void shotReceiverSelected(int shotIndex, int receiverIndex);

		public void shotPickDragged(double x, double y);

		public void shotPickReleased(double x, double y);

		public void receiverSelected(int receiverIndex);

		public void receiverPickDragged(double x, double y);

		public void receiverPickReleased(double x, double y);
	}

}
