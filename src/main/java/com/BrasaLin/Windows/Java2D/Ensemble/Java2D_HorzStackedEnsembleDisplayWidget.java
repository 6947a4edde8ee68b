/*
 * Lays out a row of side-by-side ensemble plots. They share one vertical time axis on the left and
 * one vertical scroll bar on the right, and each has its own horizontal scroll bar below. Each
 * column's parts live in a Wrapper kept in m_list, and above each main drawing widget it stacks
 * optional strips: external component, label, horizontal axis, header plot and header text. Only
 * the first m_numVisible wrappers are shown and laid out, and placeWidgets places every child with
 * absolute bounds on construction, on each resize and after each setter. unzoom gives each plot
 * its own X range but one shared Y range, and every main widget paint is turned into axis and
 * header updates plus a notice to weakly held listeners.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisWidget;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Color;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Wiggles;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumerBase;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Rectangle;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Java2D_HorzStackedEnsembleDisplayWidget extends JPanel implements 
	ComponentListener, Java2D_EnsembleScrollBar.Listener, Java2D_Widget.Listener, GenericObjectListener.Listener, Messenger.Listener
{	
	//----------------------------------------------------------------
	//-----  Eventing
	//----------------------------------------------------------------
	public interface Listener
	{
		/**
		 * Fired once per repaint of a visible plot's main widget, with that plot's column index
		 * and the reinit flag the widget reported.
		 */
		void handleEnsembleWidgetPaintEvent(Java2D_HorzStackedEnsembleDisplayWidget sender, int plotIndex, boolean imageRequiresReinitialization);
	}
	/**
	 * Held through weak references so registering does not keep a listener alive; cleared
	 * references are skipped when firing but are not removed from the list.
	 */
	protected ArrayList<WeakReference<Listener>> m_listeners = new ArrayList<>();
	/**
	 * Null is ignored; a listener added twice is notified twice.
	 */
	public void addListener(Listener l) { try { if(l == null) return; m_listeners.add(new WeakReference(l)); } catch(Exception ex) { ExceptionMonitor.add(ex); }}
	
	//-----------------------------------------------
	//-----  External Components
	//-----------------------------------------------
	protected boolean m_externalComponentVisible = false;
	/**
	 * Pixel height reserved at the top of each column when m_externalComponentVisible is set;
	 * setExternalComponentHeight keeps it at 20 or more.
	 */
	protected int m_externalComponentHeight = 24;
	protected boolean m_horzAxisVisible = true;
	protected boolean m_headerPlotVisible = true;
	protected boolean m_headerTextVisible = true;
	/**
	 * Multiplied by the header widget's pixels per row to size the header text strip;
	 * setHeaderTextCount keeps it between 1 and 10.
	 */
	protected int m_headerTextCount = 2;
	protected boolean m_labelsVisible = true;
	
	/**
	 * Clamps to 1..10, so 0 becomes 1 and 15 becomes 10. It pushes the row count to every wrapper,
	 * hidden ones included, then lays out again because the header strip height changes.
	 */
	public void setHeaderTextCount(int h)
	{
		try
		{
			m_headerTextCount = Math.max(h, 1);
			m_headerTextCount = Math.min(m_headerTextCount, 10);
			
			for(Wrapper w : m_list) w.HeaderText.setNumRows(m_headerTextCount);
			
			placeWidgets();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	/**
	 * A value below 20 is raised to 20; the new height reaches the children through placeWidgets.
	 */
	public void setExternalComponentHeight(int h)
	{
		try { m_externalComponentHeight = Math.max(20,h); placeWidgets();} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	/**
	 * Each visibility setter stores its flag and reruns placeWidgets, which toggles the components
	 * and also adds or removes their height from the space above the plots.
	 */
	public void setExternalComponentVisible(boolean b)
	{
		try { m_externalComponentVisible = b; placeWidgets(); } catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	public void setHeaderPlotVisible(boolean b)
	{
		try { m_headerPlotVisible = b; placeWidgets(); } catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	public void setLabelsVisible(boolean b)
	{
		try { m_labelsVisible = b; placeWidgets(); } catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	public void setHeaderTextVisible(boolean b)
	{
		try { m_headerTextVisible = b; placeWidgets(); } catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	public void setHorzAxisVisible(boolean b)
	{
		try { m_horzAxisVisible = b; placeWidgets(); } catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	//-----------------------------------------------
	//-----  Wrapper class definition
	//-----------------------------------------------
	public static class Wrapper
	{
		/**
		 * Created in the outer constructor with the shared color array; its transform is cached in
		 * Transform.
		 */
		public Java2D_Widget Main;
		public Java2D_XAxisWidget Axis = new Java2D_XAxisWidget();
		public Java2D_EnsembleScrollBar ScrollBar;
		/**
		 * Same object as Main.transform(), so changing it changes what Main draws.
		 */
		public Java2D_Transform Transform;
		public Java2D_EnsembleHeaderDisplayWidget HeaderText  = new Java2D_EnsembleHeaderDisplayWidget();
		public Java2D_EnsembleHeaderPlotWidget HeaderPlot = new Java2D_EnsembleHeaderPlotWidget();
		public JLabel Label = new JLabel("Ensemble description", SwingConstants.CENTER);
		/**
		 * Stored by setExternalComponent without being added to this panel; placeWidgets sizes it
		 * only when external components are visible and this is non-null.
		 */
		public JComponent ExternalComponent = null;
		/**
		 * Rectangle drag consumer that reports to the outer widget through
		 * handleGenericObjectListener; it is attached to Main only by addZoomer.
		 */
		public Java2D_UserEventConsumer_Rectangle Zoomer = new Java2D_UserEventConsumer_Rectangle();
		public Java2D_EnsembleAxisEnum AxisType = Java2D_EnsembleAxisEnum.TraceHeader;
		public String AxisTable = "Trace";
		public String AxisColumn = "Offset";
		
		/**
		 * Pixel extent of the column, filled in by placeWidgets; Right is Left plus Width, and the
		 * next column starts buffer pixels after Right.
		 */
		public int Left=0,Right=0,Width=0;
		public Java2D_Paintable_Ensemble_Wiggles WigglePainter = new Java2D_Paintable_Ensemble_Wiggles();
		public Java2D_Paintable_Ensemble_Color ColorPainter = new Java2D_Paintable_Ensemble_Color();
		/**
		 * Set up in the outer constructor to draw horizontal lines only; its place in the paint
		 * list depends on TimeLinesOnTop.
		 */
		public Java2D_Paintable_AxisLines TimeLines = new Java2D_Paintable_AxisLines();

		
		/**
		 * Gives one ensemble to both header widgets and both painters so they all describe the
		 * same data; clearAndLoadWigglePaintables later decides which painter is drawn.
		 */
		public void setEnsemble(Ensemble e) 
		{
			try 
			{ 
				m_ensemble = e;  
				HeaderPlot.setEnsemble(e);
				HeaderText.setEnsemble(e);
				WigglePainter.setEnsemble(e);
				ColorPainter.setEnsemble(e);
			} 
			catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
		public Ensemble ensemble() { return m_ensemble; }
		protected Ensemble m_ensemble;


		/**
		 * This column's world X extent, rebuilt from Main by unzoom; X is kept per column while Y
		 * is shared.
		 */
		public Range_Double RangeX = new Range_Double();
		
		/**
		 * Used for wrappers past the visible count; the external component is not toggled here.
		 */
		public void setInvisible()
		{
			Main.setVisible(false);
			Label.setVisible(false);
			HeaderPlot.setVisible(false);
			HeaderText.setVisible(false);
			ScrollBar.setVisible(false);
			Axis.setVisible(false);
		}
		/**
		 * An optional part shows only when the column is shown and its own flag is set; header
		 * text also needs at least one row.
		 */
		public void setVisible(boolean b, int numTextRows, boolean textVisible, boolean plotVisible, boolean axisVisible, boolean labelVisible)
		{
			Main.setVisible(b);
			Label.setVisible(b && labelVisible);
			HeaderPlot.setVisible(b && plotVisible);
			HeaderText.setVisible(b && textVisible && numTextRows >= 1);
			ScrollBar.setVisible(b);
			Axis.setVisible(b && axisVisible);
		}
	}
	
	/**
	 * One wrapper per column, created in the constructor and never resized, so indices 0 to size-1
	 * stay valid for the per-plot methods.
	 */
	protected ArrayList<Wrapper> m_list = new ArrayList<>();
	
	/**
	 * While null, prepWiggleOptions returns at once.
	 */
	protected Java2D_EnsembleDisplayOptionsWidget m_optionsWidget = null;
	
	/**
	 * When true, time lines are added after the data painters; read only by
	 * clearAndLoadWigglePaintables.
	 */
	public boolean TimeLinesOnTop = false;
	
	/**
	 * Number of leading wrappers that are shown, laid out, zoomed and matched to paint events;
	 * placeWidgets keeps it between 1 and the list size.
	 */
	protected int m_numVisible = 1;
	/**
	 * Both switches may be true, in which case both painters are added with the same order value.
	 */
	public boolean DrawWiggles = true;
	public boolean DrawColor = false;
	
	protected Java2D_YAxisWidget m_axisY = new Java2D_YAxisWidget();
	protected boolean m_axisYVisible = true;
	protected Java2D_EnsembleScrollBar m_scrollBarVert;
	
	/**
	 * One Y range for all visible plots so their time axes line up; rebuilt by unzoom.
	 */
	protected Range_Double m_rangeY = new Range_Double();
	/**
	 * A single color array handed to every main widget.
	 */
	protected Java2D_ColorArrayWrapper m_colorArray = new Java2D_ColorArrayWrapper(10);
	
	/**
	 * Clamps the requested count to 1..20, so 0 gives one column and 25 gives twenty, and starts
	 * with all of them visible. Null layout means every child is placed by placeWidgets. Each
	 * zoomer is wired to this panel here, but it is attached to its plot only by addZoomer.
	 */
	public Java2D_HorzStackedEnsembleDisplayWidget(int numDisplays)
	{
		try
		{
			setLayout(null);
			numDisplays = Math.max(numDisplays, 1);
			numDisplays = Math.min(numDisplays, 20);
			m_numVisible = numDisplays;
			for(int n=0;  n<numDisplays; n++)
			{
				Wrapper wrapper = new Wrapper();
				wrapper.Main = new Java2D_Widget(m_colorArray);
				wrapper.Main.addListener(this);
				wrapper.Transform = wrapper.Main.transform();
				// Per-plot bars are built with 0; the shared vertical bar below uses 1.
				wrapper.ScrollBar = new Java2D_EnsembleScrollBar(0, this);
				wrapper.Zoomer.addListener(this);
				wrapper.TimeLines.DrawHorizontalLines = true;
				wrapper.TimeLines.DrawVerticalLines = false;
				add(wrapper.Main);
				add(wrapper.Axis);
				add(wrapper.Label);
				add(wrapper.ScrollBar);
				add(wrapper.HeaderText);
				add(wrapper.HeaderPlot);
				
				m_list.add(wrapper);
			}
			m_scrollBarVert = new Java2D_EnsembleScrollBar(1,this);
			add(m_axisY);
			add(m_scrollBarVert);
			addComponentListener(this);
			// handleMessenger ignores every message it receives.
			Messenger.singleton().addListener(this);
			// Before the panel is shown its size is usually zero, so this pass falls back on the
			// 10-pixel minimums; componentResized lays out again once a real size exists.
			placeWidgets();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * An out-of-range index throws inside the try and is only logged by ExceptionMonitor, as in
	 * every per-plot method here.
	 */
	public void setLabelText(int plotIndex, String text)
	{
		try
		{
			Wrapper w = m_list.get(plotIndex);
			w.Label.setText(text);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	/**
	 * Only the reference is stored; its bounds are set at the next placeWidgets call.
	 */
	public void setExternalComponent(int plotIndex, JComponent component)
	{
		try
		{
			Wrapper w = m_list.get(plotIndex);
			w.ExternalComponent = component; 
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Applies to every wrapper, hidden ones included, and requests no repaint.
	 */
	public void setPlotBorder(boolean drawBorders, Color borderColor, int borderWidth)
	{
		try
		{	
			for(Wrapper wrapper : m_list)
			{
				wrapper.Main.PaintBorder = drawBorders;
				wrapper.Main.BorderColor = borderColor;
				wrapper.Main.BorderWidth = borderWidth;
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Updates every wrapper's time line painter without repainting.
	 */
	public void setTimeLineColorAndSpacing(Color c, double space)
	{
		try
		{	
			for(Wrapper wrapper : m_list)
			{
				wrapper.TimeLines.HorizontalLineSpacing = space;
				wrapper.TimeLines.HorizontalLineColor = c;
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	//-----------------------------------------------------------------------
	//-----  messenger 
	//-----------------------------------------------------------------------
	@Override
	public void handleMessenger(Messenger.Message message, Object sender, Object data) 
	{
	}
	
	//-----------------------------------------------------------------------
	//-----  wiggle options
	//-----------------------------------------------------------------------
	protected void prepWiggleOptions()
	{
		try
		{
			// The options widget configures each wiggle painter. forcePaintAll then marks every
			// main widget as needing display so the new settings are drawn.
			if(m_optionsWidget == null) return;
			for(Wrapper wrapper : m_list)
			{
				m_optionsWidget.prepPainter(wrapper.WigglePainter);
			}
			forcePaintAll();
		}
		catch(Exception error) { ExceptionMonitor.add(error); }
	}
	public void setEnsembleDisplayOptionsWidget(Java2D_EnsembleDisplayOptionsWidget w)
	{
		try
		{
			m_optionsWidget = w;
			// Option changes come back through handleGenericObjectListener. Null throws here and
			// is only logged, leaving m_optionsWidget null.
			m_optionsWidget.listener().addListener(this);
			prepWiggleOptions();
		}
		catch(Exception error) { ExceptionMonitor.add(error); }
	}
	
	//-----------------------------------------------------------------------
	//-----  user events
	//-----------------------------------------------------------------------
	public void clearUserEventConsumerList()
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				wrapper.Main.clearEventConsumerList();
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	public void clearUserEventConsumerList(int plotIndex)
	{
		try
		{
			m_list.get(plotIndex).Main.clearEventConsumerList();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	public void addZoomer()
	{
		try
		{
			// Covers hidden plots too; each plot gets only its own zoomer.
			for(Wrapper wrapper : m_list)
			{
				wrapper.Main.addEventConsumer(wrapper.Zoomer);
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void addEventConsumer(int plotIndex, Java2D_UserEventConsumerBase consumer)
	{
		try
		{
			m_list.get(plotIndex).Main.addEventConsumer(consumer);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void setVisibleCount(int num)
	{
		try
		{
			// placeWidgets applies the final clamp, so the stored count ends between 1 and the
			// wrapper count; unzoom then rescales only the plots now visible.
			m_numVisible = Math.max(num,1);
			m_numVisible = Math.min(num,m_list.size());
			placeWidgets();
			
			unzoom();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	//----------------------------------------------------------------
	//-----  set and load 
	//----------------------------------------------------------------
	
	public void clearAndLoadWigglePaintables()
	{
		try
		{
			// Rebuilds each visible plot's paint list from scratch. Time lines go first or last
			// according to TimeLinesOnTop, and a data painter is added only when its switch is on
			// and it holds an ensemble; anything added through addPaintable is dropped.
			for(int n=0; n<m_numVisible; n++)
			{
				m_list.get(n).Main.clearPaintableList();
				if(!TimeLinesOnTop)
					m_list.get(n).Main.addPaintable(m_list.get(n).TimeLines, -1);
				if(DrawWiggles && m_list.get(n).WigglePainter.ensemble() != null)
					m_list.get(n).Main.addPaintable(m_list.get(n).WigglePainter, -9999);
				if(DrawColor && m_list.get(n).ColorPainter.ensemble() != null)
					m_list.get(n).Main.addPaintable(m_list.get(n).ColorPainter, -9999);
				if(TimeLinesOnTop)
					m_list.get(n).Main.addPaintable(m_list.get(n).TimeLines, -1);
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Resets the view to the data's full extent: each visible plot recomputes its ranges, keeps
	 * its own X range, and contributes to one union Y range. For example, plots spanning Y 0..2
	 * and 1..4 both get 0..4 before buffering.
	 */
	public void unzoom()
	{
		try
		{
			m_rangeY.clearRange();
			for(int n=0; n<m_numVisible; n++)
			{
				m_list.get(n).RangeX.clearRange();
				m_list.get(n).Main.recomputeAllRanges();
				m_list.get(n).RangeX.expandRange(m_list.get(n).Main.rangeX());
				m_rangeY.expandRange(m_list.get(n).Main.rangeY());
			}
			
			// With no valid Y range the transforms are left unchanged and the plots are only
			// repainted.
			if(m_rangeY.rangeValid() == false) 
			{
				for(int n=0; n<m_numVisible; n++)
				{
					m_list.get(n).Main.repaint();
				}
				prepareScrollBars(true);
				return;
			}
			
			// Y gets a 1 percent buffer and each X range a 2 percent buffer, so data does not
			// touch the plot edges.
			m_rangeY.addPercentBuffer(1.0);
			
			for(int n=0; n<m_numVisible; n++)
			{
				m_list.get(n).RangeX.addPercentBuffer(2.0);
				m_list.get(n).Transform.setTechnique(Java2D_Transform.Technique.Inverted);
				// X comes from this plot alone and Y from the union, so columns line up vertically
				// but can differ horizontally.
				m_list.get(n).Transform.setDesiredWorldX(m_list.get(n).RangeX.rangeMin(), m_list.get(n).RangeX.rangeMax());
				m_list.get(n).Transform.setDesiredWorldY(m_rangeY.rangeMin(), m_rangeY.rangeMax());
				m_list.get(n).Transform.computeTransform();
				m_list.get(n).Main.repaint();
			}
			prepareScrollBars(true);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void setAxisTableColumn(int plotIndex, String table, String column)
	{
		try
		{
			m_list.get(plotIndex).WigglePainter.setAxisTableColumn(table,  column);
			m_list.get(plotIndex).Axis.setTitle(table + " - " + column);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	public void setAxisType(int plotIndex, Java2D_EnsembleAxisEnum axisType)
	{
		try
		{
			m_list.get(plotIndex).AxisType = axisType;
			m_list.get(plotIndex).WigglePainter.setAxisType(axisType);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Passes the lock to every transform, hidden ones too; unzoom then recomputes so the lock
	 * takes effect at once.
	 */
	public void setAxisLocked_Time(boolean isLocked, double minTime, double maxTime)
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				wrapper.Transform.setAxisLockedY(isLocked, minTime, maxTime);
			}
			unzoom();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void setEnsemble(int plotIndex, Ensemble e)
	{
		try
		{
			m_list.get(plotIndex).setEnsemble(e);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	/**
	 * Returns null both when no ensemble is set and when the index is out of range.
	 */
	public Ensemble getEnsemble(int plotIndex)
	{
		try
		{
			return m_list.get(plotIndex).ensemble();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		return null;
	}
	public void addPaintable(int index, Java2D_PaintableInterface p,int paintableOrder) 
	{ 
		try 
		{
			// A null paintable is ignored.
			if(p == null) return;
			m_list.get(index).Main.addPaintable(p, paintableOrder);
		} 
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//---------------------------------------------------------------
	//--------  Zooming
	//---------------------------------------------------------------
	protected void handleZoomRequest(Java2D_UserEventConsumer_Rectangle zoomer)
	{
		try
		{
			// RequestMooz asks for a full reset instead of a rectangle zoom.
			if(zoomer.RequestMooz)
			{
				unzoom();
				return;
			}
			
			// Min and max make the rectangle independent of drag direction. The Y span goes to
			// every visible plot so their time windows stay identical.
			double top = Math.min(zoomer.StartWorldY, zoomer.EndWorldY);
			double bot = Math.max(zoomer.StartWorldY, zoomer.EndWorldY);
			double left = Math.min(zoomer.StartWorldX, zoomer.EndWorldX);
			double right = Math.max(zoomer.StartWorldX, zoomer.EndWorldX);
			
			for(int n=0; n<m_numVisible; n++)
			{
				m_list.get(n).Transform.setDesiredWorldY(top, bot);
				m_list.get(n).Transform.computeTransform();
				m_list.get(n).Main.repaint();
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//---------------------------------------------------------------
	//-------  Scrollbar extras
	//---------------------------------------------------------------
	
	protected void prepareScrollBars(boolean unzoomed)
	{
	}
	
	//---------------------------------------------------------------
	//-----  Handlers
	//---------------------------------------------------------------
	
	@Override
	public void handleGenericObjectListener(Object sender, Object data) 
	{
		try
		{
			// The sender is either the options widget or a zoomer rectangle; any other sender is
			// ignored.
			if(sender == m_optionsWidget)
			{
				prepWiggleOptions();
				return;
			}
			Java2D_UserEventConsumer_Rectangle zoomer;
			if(sender instanceof Java2D_UserEventConsumer_Rectangle == false) return;
			zoomer = (Java2D_UserEventConsumer_Rectangle) sender;
			// Updates during a drag are skipped, so the zoom is applied only once Dragging is
			// false.
			if(zoomer.Dragging) return;
			handleZoomRequest((Java2D_UserEventConsumer_Rectangle) sender);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void handleEnsembleScrollBar(Java2D_EnsembleScrollBar scrollbar, int direction, double value1,
			double value2) 
	{
	}
	@Override
	public void handleJava2DWidgetPaintEvent(Java2D_Widget widget, boolean requireReinit) 
	{
		try
		{
			// Only the first plot drives the shared Y axis; zooming and unzooming give all visible
			// plots the same Y range, so its top and bottom stand for all of them.
			if(m_list.get(0).Main == widget)
			{
				double top = m_list.get(0).Transform.actualTop();
				double bot = m_list.get(0).Transform.actualBottom();
				m_axisY.setRange(top, bot);
				m_axisY.repaint();
				m_axisY.invalidate();
			}
			// Plots past m_numVisible are not matched, so their paints neither update headers nor
			// reach listeners.
			for(int n=0; n<m_numVisible; n++)
			{
				if(m_list.get(n).Main == widget)
				{	
					m_list.get(n).HeaderText.repaint();
					m_list.get(n).HeaderText.invalidate();
					m_list.get(n).HeaderPlot.repaint();
					m_list.get(n).HeaderPlot.invalidate();
					
					double left = m_list.get(n).Transform.actualLeft();
					double right = m_list.get(n).Transform.actualRight();

					m_list.get(n).Axis.setRange(left, right);
					
					// Listeners receive the column index n, not the widget that painted.
					for(WeakReference<Listener> wrl : m_listeners)
					{
						if(wrl.get() != null)
							wrl.get().handleEnsembleWidgetPaintEvent(this, n, requireReinit);
					}
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	//----------------------------------------------------------
	//---------  repainting, revalidating
	//----------------------------------------------------------
	public void forcePaintAll()
	{
		try
		{
			for(Wrapper w : m_list)
			{
				// Covers hidden wrappers too; setRequireDisplay flags the widget before the
				// repaint is queued.
				w.Main.setRequireDisplay();
				w.Main.repaint();
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	public void repaintAll()
	{
		try
		{
			// Unlike forcePaintAll, sets no display flag.
			for(Wrapper w : m_list) w.Main.repaint();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	//---------------------------------------------------------------
	//----------- Arrange Bounds
	//---------------------------------------------------------------
	public void placeWidgets()
	{
		try
		{
			int panelWidth = getSize().width;
			int panelHeight = getSize().height;
			
			// Clamped again here so callers may set the count freely; extra wrappers are hidden
			// before the visible ones are shown.
			m_numVisible = Math.max(1, m_numVisible);
			m_numVisible = Math.min(m_numVisible, m_list.size());
			for(int n=m_numVisible; n<m_list.size(); n++)
			{
				m_list.get(n).setInvisible();
			}
			
			for(int n=0;n<m_numVisible; n++)
			{
				m_list.get(n).setVisible(true, m_headerTextCount, m_headerTextVisible, m_headerPlotVisible, m_horzAxisVisible, m_labelsVisible);
			}
			
			int axisHeight = 30;
			int labelHeight = 20;
			int scrollBarHeight = 15;
			int yAxisWidth = 54;
			int externalPlotHeight = 80;
			
			// Row height is read from the first wrapper and used for every column.
			int pixelsPerTextRow = m_list.get(0).HeaderText.PixPerRow;
			int externalTextHeight = pixelsPerTextRow * m_headerTextCount;
			
			int buffer = 5;
			
			int externalCompHeight = 0;
			
			if(m_externalComponentVisible) externalCompHeight += m_externalComponentHeight;
			if(m_labelsVisible) externalCompHeight += labelHeight;
			if(m_horzAxisVisible) externalCompHeight += axisHeight;
			if(m_headerPlotVisible) externalCompHeight += externalPlotHeight;
			if(m_headerTextVisible) externalCompHeight += externalTextHeight;
			
			// All main plots share one top, below the sum of every enabled strip, so columns line
			// up even where a column has no external component.
			int plotsTop = externalCompHeight;
			int barsTop = panelHeight - scrollBarHeight;
			int plotsHeight = panelHeight - externalCompHeight - scrollBarHeight;
			
			// The 10-pixel floors on height and width keep components non-empty on small panels,
			// even if the total then exceeds the panel.
			plotsHeight = Math.max(plotsHeight, 10);
			
			// Worked example: a 600x400 panel, two plots, every strip but the external one on, 2
			// text rows and PixPerRow 15. Text height is 30, so plotsTop is 20+30+80+30=160 and
			// plotsHeight is 400-160-15=225. The buffers are 5*(2+1)=15, usePixels is
			// 600-54-15-15=516 and plotWidth is 258. The plots sit at 59..317 and 322..580, and
			// the vertical bar at 585..600.
			int plotBufferSize = buffer * (2 + (m_numVisible - 1) ); //	before axis, before vert scrollbar, between plots
			int usePixels = panelWidth - yAxisWidth - scrollBarHeight - plotBufferSize;
			
			int plotWidth = usePixels / m_numVisible;
			plotWidth = Math.max(plotWidth, 10);
			
			int left = 0;
			m_axisY.setBounds(left, plotsTop, yAxisWidth, plotsHeight);
			left = yAxisWidth + buffer;
			for(int n=0; n<m_numVisible; n++)
			{
				m_list.get(n).Left = left;
				m_list.get(n).Width = plotWidth;
				m_list.get(n).Right = left + plotWidth;
				// top restarts at 0 for each column and steps through the strips in the same order
				// used to sum externalCompHeight, so the last strip ends at plotsTop.
				int top = 0;
				if(m_externalComponentVisible)
				{
					if(m_list.get(n).ExternalComponent != null)
						m_list.get(n).ExternalComponent.setBounds(left,top,plotWidth,m_externalComponentHeight);
					top += m_externalComponentHeight;
				}
				if(m_labelsVisible)
				{
					m_list.get(n).Label.setBounds(left, top, plotWidth, labelHeight);
					top += labelHeight;
				}
				if(m_horzAxisVisible)
				{
					m_list.get(n).Axis.setBounds(left,top,plotWidth,axisHeight);
					top += axisHeight;
				}
				if(m_headerPlotVisible)
				{
					m_list.get(n).HeaderPlot.setBounds(left,top,plotWidth,externalPlotHeight);
					top += externalPlotHeight;
				}
				if(m_headerTextVisible)
				{
					m_list.get(n).HeaderText.setBounds(left,top,plotWidth,externalTextHeight);
					top += externalTextHeight;
				}
				m_list.get(n).Main.setBounds(left, plotsTop, plotWidth, plotsHeight);
				m_list.get(n).ScrollBar.setBounds(left, barsTop, plotWidth, scrollBarHeight);
				m_list.get(n).ScrollBar.setVisible(true);
				left = m_list.get(n).Right + buffer;
			}
			
			
			// left is now buffer pixels past the last visible plot.
			m_scrollBarVert.setBounds(left,plotsTop,scrollBarHeight,plotsHeight);
			m_scrollBarVert.setVisible(true);
			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	//---------------------------------------------------------------------
	//-----------  Basic Swing 
	//---------------------------------------------------------------------
	@Override
	public void componentHidden(ComponentEvent arg0) { }

	@Override
	public void componentMoved(ComponentEvent arg0) { }

	/**
	 * With a null layout nothing moves by itself, so every resize recomputes all bounds.
	 */
	@Override
	public void componentResized(ComponentEvent arg0) {
		try 
		{ 
			placeWidgets();
		} 
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void componentShown(ComponentEvent arg0) { }
	
}
