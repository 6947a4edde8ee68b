/*
 * Lays out a column of vertically stacked ensemble plot displays (between 1 and 20) that share one
 * horizontal axis and one horizontal scroll bar. Each display is a Wrapper holding its plot
 * widget, transform, time axis, vertical scroll bar, header text, four header plots and painters.
 * placeWidgets sets absolute bounds from the panel size; unzoom merges the data ranges of the
 * visible displays and gives every visible transform the same world window. The zoom, shift and
 * scroll handlers also push one shared range into the displays, then realign the scroll bars from
 * display 0's transform. Paint events from each display refresh its time axis and headers and are
 * passed on to weakly held listeners.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisWidget;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Color;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Wiggles;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_RangeExpander;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumerBase;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Rectangle;

import java.awt.event.ComponentEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Java2D_VertStackedEnsembleDisplayWidget
	extends javax.swing.JPanel
	implements java.awt.event.ComponentListener,Java2D_EnsembleScrollBar.Listener,Java2D_Widget.Listener,com.SoldeBex.Shared.GenericObjectListener.Listener,com.SoldeBex.Shared.Messenger.Listener
{		
	//####################
	//# Settings
	//#
	public int HeaderTextRowCount = 2;
	//#
	//####################

	
	//####################
	//# Listeners
	//#
	protected java.util.ArrayList<java.lang.ref.WeakReference<Listener>> m_listeners = new java.util.ArrayList<java.lang.ref.WeakReference<Listener>>();
		public static interface Listener
		{
			/**
			 * Called once for each visible display whose plot widget reported a paint, with that
			 * display's index and the widget's imageContentsPainted flag.
			 */
			public void handleEnsembleWidgetPaintEvent(Java2D_VertStackedEnsembleDisplayWidget sender,int displayIndex,boolean imageContentsPainted);
		}
		public void addListener(Listener listener)
		{
			try
			{
				// Null listeners are ignored; the same listener added twice is notified twice.
				if(listener!=null) m_listeners.add(new java.lang.ref.WeakReference<Listener>(listener));
			}
			catch(Exception error){ ExceptionMonitor.add(error); }
		}
	
	//#
	//####################

	
	//####################
	//# Wrapper class
	//#
	public class Wrapper
	{
		public Java2D_Widget Main; 
		/**
		 * Vertical time axis drawn to the left of Main; its range is refreshed from Transform each
		 * time Main paints.
		 */
		public Java2D_YAxisWidget AxisTime = new Java2D_YAxisWidget(); 
		
		public Java2D_EnsembleScrollBar ScrollBar;
		/**
		 * Same object as Main.transform(), cached so zoom and scroll code can reach it directly.
		 */
		public Java2D_Transform Transform;
		public Java2D_EnsembleHeaderDisplayWidget HeaderText = new Java2D_EnsembleHeaderDisplayWidget();
		public ArrayList<Java2D_EnsembleHeaderPlotWidget> HeaderPlotList = new ArrayList<Java2D_EnsembleHeaderPlotWidget>();
		/**
		 * How many entries of HeaderPlotList are shown and given space by placeWidgets, counted
		 * from index 0.
		 */
		public int HeaderPlotVisibleCount = 1;
		
		public javax.swing.JLabel Label = new javax.swing.JLabel("Ensemble description",javax.swing.SwingConstants.CENTER);
		public Java2D_UserEventConsumer_Rectangle Zoomer = new Java2D_UserEventConsumer_Rectangle();
		
		/**
		 * These three fields are not written by the code shown here; placeWidgets works from local
		 * values.
		 */
		public int Top = 0;
		public int Bottom = 0;
		public int Height = 0;

		public Java2D_Paintable_Ensemble_Wiggles WigglePainter = new Java2D_Paintable_Ensemble_Wiggles();
		public Java2D_Paintable_Ensemble_Color ColorPainter = new Java2D_Paintable_Ensemble_Color();
		public Java2D_Paintable_RangeExpander RangeExpander = new Java2D_Paintable_RangeExpander();
		public java.util.ArrayList<Java2D_PaintableInterface> OverlayList = new java.util.ArrayList<Java2D_PaintableInterface>();
		public Java2D_Paintable_AxisLines TimeLines = new Java2D_Paintable_AxisLines();
		
		/**
		 * The ensemble is handed to every header plot, the header text and both painters, so all
		 * of them show the same data.
		 */
		protected com.SoldeBex.Ensemble.Ensemble m_ensemble;
		public void setEnsemble(com.SoldeBex.Ensemble.Ensemble ens)
		{
			try
			{
				m_ensemble = ens;
				for(int n=0;n<HeaderPlotList.size();n++) HeaderPlotList.get(n).setEnsemble(ens);
				HeaderText.setEnsemble(ens);
				WigglePainter.setEnsemble(ens);
				ColorPainter.setEnsemble(ens);
			}
			catch(Exception error){ ExceptionMonitor.add(error); }
		}
		public com.SoldeBex.Ensemble.Ensemble ensemble()
		{
			return m_ensemble;
		}
		
		public Wrapper()
		{
			try
			{
				// Creates four header plots; odd indices (1 and 3) get red dots and a pale
				// background, so adjacent plots alternate in look.
				for(int n=0;n<4;n++)
				{
					Java2D_EnsembleHeaderPlotWidget headerPlot = new Java2D_EnsembleHeaderPlotWidget();
					HeaderPlotList.add(headerPlot);
					if(n % 2 == 1)
					{
						headerPlot.DotColor = java.awt.Color.RED;
						headerPlot.BackgroundColor = new java.awt.Color(240,255,255);
					}
				}
			}
			catch(Exception error){ ExceptionMonitor.add(error); }
		}
		
		/**
		 * Called after Main paints, so the headers redraw in step with the plot's current view.
		 */
		public void repaintAllHeaders()
		{
			try
			{
				for(int n=0;n<HeaderPlotList.size();n++)
				{
					HeaderPlotList.get(n).repaint();
					HeaderPlotList.get(n).invalidate();
				}
				HeaderText.repaint();
				HeaderText.invalidate();
			}
			catch(Exception error){ ExceptionMonitor.add(error); }
		}
		
		/**
		 * Main and ScrollBar start as null and must be assigned before this runs, or the first
		 * call throws. It is called from placeWidgets, which catches the error.
		 */
		public void setVisible(boolean vis)
		{
			this.Main.setVisible(vis);
			this.Label.setVisible(vis);
			// Header text stays hidden even for a visible display when HeaderTextRowCount is below
			// 1.
			this.HeaderText.setVisible(vis && HeaderTextRowCount >= 1);
			this.ScrollBar.setVisible(vis);
			this.AxisTime.setVisible(vis);
			for(Java2D_EnsembleHeaderPlotWidget headerPlot : this.HeaderPlotList)
			{				
				for(int n=0;n<HeaderPlotList.size();n++)
				{
					// With HeaderPlotVisibleCount 2, plots 0 and 1 are shown and plots 2 and 3 are
					// hidden.
					HeaderPlotList.get(n).setVisible(vis && n < HeaderPlotVisibleCount);
				}
			}
		}
	};
	//#
	//####################

	
	//####################
	//# Members
	//#
	public Java2D_Transform transform(int displayIndex)
	{
		// An out-of-range index is logged and yields null, so callers must check the result.
		try{ return m_list.get(displayIndex).Transform; }
		catch(Exception error){ ExceptionMonitor.add(error); }
		return null;
	}
	public void setStackSelectedMode(boolean stacked)
	{
		try
		{
			for(Wrapper w : m_list)
			{
				for(Java2D_EnsembleHeaderPlotWidget p : w.HeaderPlotList)
				{
					// Applied to every display, visible or not, so hidden stacks keep the same
					// mode when they are shown again.
					p.StackSelectionMode = stacked;
				}
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	protected java.util.ArrayList<Wrapper> m_list = new java.util.ArrayList<Wrapper>();
	/**
	 * Optional source of wiggle painter options; it stays null until
	 * setEnsembleDisplayOptionsWidget is called.
	 */
	protected Java2D_EnsembleDisplayOptionsWidget m_optionsWidget = null;
	public boolean TimeLinesOnTop = false;
	/**
	 * Pixel height given to each visible header plot, both in the height budget and when setting
	 * bounds.
	 */
	protected int m_headerPlotHeight = 80;
	public void setHeaderPlotVisibleCount(int displayIndex,int visibleCount)
	{
		try
		{
			Wrapper w = m_list.get(displayIndex);
			// Clamped to between 0 and the list size (4), so a request for 7 shows 4 plots and -1
			// shows none.
			visibleCount = Math.max(0,visibleCount);
			visibleCount = Math.min(visibleCount,w.HeaderPlotList.size());
			w.HeaderPlotVisibleCount = visibleCount;
			double percentBuffer = 5.0;
			// One visible plot (or none) uses a buffer of 5; two or more use 10.
			if(visibleCount >= 2) percentBuffer = 10.0;
			for(int n=0;n<w.HeaderPlotList.size();n++) w.HeaderPlotList.get(n).PercentBuffer = percentBuffer;
			
			// Visible header plots take height from the main plots, so the layout is recomputed at
			// once.
			placeWidgets();
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void setHeaderPlotHeader(int displayIndex,int plotIndex,String table,String column)
	{
		try{ m_list.get(displayIndex).HeaderPlotList.get(plotIndex).setTableColumn(table,column); }
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void setUseGrayScale(boolean gray)
	{
		try
		{
			for(Wrapper w : m_list){ w.ColorPainter.UseGrayScale = gray; }
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	/**
	 * Count of displays from index 0 that are laid out, ranged, zoomed and painted; placeWidgets
	 * keeps it between 1 and m_list.size().
	 */
	protected int m_numVisible = 1;	
	public boolean LabelsVisible = false;
	public boolean DrawWiggles = true;
	public boolean DrawColor = false;
	protected Java2D_XAxisWidget m_axisX = new Java2D_XAxisWidget();
	protected boolean m_axisXVisible = true;
	protected Java2D_EnsembleAxisEnum m_axisType = Java2D_EnsembleAxisEnum.UniformSpacing;
	protected String m_axisTable = "Trace";
	protected String m_axisColumn = "Offset";
	protected Java2D_EnsembleScrollBar m_scrollBarHorz;
	/**
	 * Union of the visible displays' data extents, built by unzoom; it bounds horizontal zoom and
	 * shifts and sets the scroll bars.
	 */
	protected com.SoldeBex.Shared.Range_Double m_rangeX = new com.SoldeBex.Shared.Range_Double();
	protected com.SoldeBex.Shared.Range_Double m_rangeY = new com.SoldeBex.Shared.Range_Double();
	protected com.SoldeBex.Shared.Range_Double m_rangeC = new com.SoldeBex.Shared.Range_Double();
	/**
	 * One color array shared by every display's plot widget, passed in at construction.
	 */
	protected Java2D_ColorArrayWrapper m_colorArray = new Java2D_ColorArrayWrapper(10);
	protected ParameterTree m_paramTree;
	//#
	//####################


	//####################
	//# Construction
	//#
	public Java2D_VertStackedEnsembleDisplayWidget(int numberVertStacks)
	{
		try
		{
			// With no layout manager, child positions come only from placeWidgets.
			setLayout(null);
			// The stack count is clamped to 1 through 20, so 0 gives one display and 50 gives
			// twenty.
			numberVertStacks = Math.max(numberVertStacks,1);
			numberVertStacks = Math.min(numberVertStacks,20);
			m_numVisible = numberVertStacks;
			
			for(int n=0;n<numberVertStacks;n++)
			{
				Wrapper wrapper = new Wrapper();
				wrapper.Main = new Java2D_Widget(m_colorArray);
				// This panel hears each widget's paint events, each zoomer's rectangle events and
				// each scroll bar's moves, which drive the shared axes.
				wrapper.Main.addListener(this);
			
				wrapper.Transform = wrapper.Main.transform();
				
				// orientation 1: vertical
				wrapper.ScrollBar = new Java2D_EnsembleScrollBar(1,this);
				wrapper.Zoomer.addListener(this);
				wrapper.TimeLines.DrawHorizontalLines = true;
				wrapper.TimeLines.DrawVerticalLines = false;
				add(wrapper.Main);
				add(wrapper.AxisTime);
				add(wrapper.Label);
				add(wrapper.ScrollBar);
				add(wrapper.HeaderText);
				// Every widget of every display is added now, even beyond the visible count;
				// placeWidgets hides the extras.
				for(int p=0;p<wrapper.HeaderPlotList.size();p++){ add(wrapper.HeaderPlotList.get(p)); }

				m_list.add(wrapper);
			}
			
			// orientation 0: horizontal
			m_scrollBarHorz = new Java2D_EnsembleScrollBar(0,this);
			add(m_axisX);
			add(m_scrollBarHorz);
			addComponentListener(this);
			com.SoldeBex.Shared.Messenger.singleton().addListener(this);
			// The panel size is usually zero here, so this first layout hides the children;
			// componentResized lays them out again once the panel has a size.
			placeWidgets();
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void setParameterTree(ParameterTree ptParent)
	{
		try
		{
			// Subtrees are taken by name, so display 1's plot 2 reads its settings from "Wrapper1"
			// and then "Plot2".
			m_paramTree = ptParent;

			for(int n=0;n<m_list.size();n++)
			{
				Wrapper wrapper = m_list.get(n);
				String wrapperRoot = "Wrapper" + Integer.toString(n);
				// A null tree throws here; the exception is logged and the remaining displays are
				// left unconfigured.
				ParameterTree wpt = m_paramTree.ParameterTree_get(wrapperRoot);
				wrapper.HeaderText.setParameterTree(wpt);
				int index = 0;
				for(Java2D_EnsembleHeaderPlotWidget hp : wrapper.HeaderPlotList)
				{
					String plotRoot = "Plot" + Integer.toString(index);
					ParameterTree ppt = wpt.ParameterTree_get(plotRoot);
					hp.setParameterTree(ppt);
					index ++;
				}
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}

	public void setHeaderTableColumn(int displayIndex,int headerIndex,String tableName,String columnName)
	{
		try{ m_list.get(displayIndex).HeaderText.setTableColumn(headerIndex,tableName,columnName); }
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	/**
	 * Border settings go to every display, including hidden ones.
	 */
	public void setPlotBorder(boolean visible,java.awt.Color c,int width)
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				wrapper.Main.PaintBorder = visible;
				wrapper.Main.BorderColor = c;
				wrapper.Main.BorderWidth = width;
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void setTimeLineColorAndSpacing(java.awt.Color c, double spacing)
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				wrapper.TimeLines.HorizontalLineSpacing = spacing;
				wrapper.TimeLines.HorizontalLineColor = c;
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}

	/**
	 * Registered with the messenger in the constructor, but messages are ignored.
	 */
	public void handleMessenger(com.SoldeBex.Shared.Messenger.Message message,Object sender,Object param){}
	
	/**
	 * Copies the options widget's settings into each wiggle painter, then forces every display to
	 * redraw with them.
	 */
	protected void prepWiggleOptions()
	{
		try
		{
			if( m_optionsWidget == null ) return;
			
			for(Wrapper wrapper : m_list)
			{
				m_optionsWidget.prepPainter(wrapper.WigglePainter);
			}
			
			forcePaintAll();
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void setTimeAxisColor(int displayIndex,java.awt.Color c)
	{
		try
		{
			// Indexes outside the list are ignored without logging.
			if(displayIndex >= 0 && displayIndex < m_list.size())
			{
				m_list.get(displayIndex).AxisTime.setBackColor(c);
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}

	public void setEnsembleDisplayOptionsWidget( Java2D_EnsembleDisplayOptionsWidget w )
	{
		try
		{
			m_optionsWidget = w;
			// Registers for change notices from the options widget; handleGenericObjectListener
			// then calls prepWiggleOptions again.
			m_optionsWidget.listener().addListener(this);
			prepWiggleOptions();
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void clearUserEventConsumerList()
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				wrapper.Main.clearEventConsumerList();
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void clearUserEventConsumerList(int displayIndex)
	{
		try
		{
			m_list.get(displayIndex).Main.clearEventConsumerList();
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void addZoomer()
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				// Each display gets its own zoomer, but every zoomer reports to this panel, so a
				// rectangle drawn on any display zooms all visible ones.
				wrapper.Main.addEventConsumer( wrapper.Zoomer );
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void addEventConsumer(int displayIndex, Java2D_UserEventConsumerBase consumer )
	{
		try
		{
			m_list.get(displayIndex).Main.addEventConsumer(consumer);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void setVisibleCount(int count)
	{
		try
		{
			// placeWidgets then keeps the stored count between 1 and the list size.
			m_numVisible = Math.max(count,1);			
			m_numVisible = Math.min(count,m_list.size());
			placeWidgets();
			// Unzoom runs after layout because the shared ranges are merged only over the displays
			// that are now visible.
			unzoom();
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void clearAllOverlays()
	{
		try
		{
			// Only the first m_numVisible displays are cleared; overlays on hidden displays keep
			// their entries.
			for(int n=0;n<m_numVisible;n++)
			{
				m_list.get(n).OverlayList.clear();
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void addOverlayPaintable(int displayIndex,Java2D_PaintableInterface overlay)
	{
		try{ m_list.get(displayIndex).OverlayList.add(overlay); }
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	/**
	 * Rebuilds each visible display's paintable list. The range expander, wiggle and color
	 * painters (when enabled and given an ensemble) and overlays are added in that order, with the
	 * time lines before them or after them depending on TimeLinesOnTop.
	 */
	public void clearAndLoadWigglePaintables()
	{
		try
		{
			for(int n=0;n<m_numVisible;n++)
			{
				m_list.get(n).Main.clearPaintableList();
				if(!TimeLinesOnTop) m_list.get(n).Main.addPaintable(m_list.get(n).TimeLines,-1);
				m_list.get(n).Main.addPaintable(m_list.get(n).RangeExpander,-9999);
				if(DrawWiggles && m_list.get(n).WigglePainter.ensemble() != null) m_list.get(n).Main.addPaintable(m_list.get(n).WigglePainter,-9999);
				if(DrawColor    && m_list.get(n).ColorPainter.ensemble() != null) m_list.get(n).Main.addPaintable(m_list.get(n).ColorPainter,-9999);
				for(Java2D_PaintableInterface paintable : m_list.get(n).OverlayList) m_list.get(n).Main.addPaintable(paintable,-9999);
				if(TimeLinesOnTop) m_list.get(n).Main.addPaintable(m_list.get(n).TimeLines,-1);
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	/**
	 * When set, the next unzoom keeps each transform's current desired window, then clears the
	 * flag, so the lock lasts for one call.
	 */
	public boolean ApplyTemporaryLock = false;
	/**
	 * World coordinates of the last rectangle zoom, with top and left the smaller values and
	 * bottom and right the larger.
	 */
	protected double m_zoomTop;
	protected double m_zoomBottom;
	protected double m_zoomLeft;
	protected double m_zoomRight;
	public void unzoom()
	{
		try
		{
			boolean unzoomScrollBars = true;

			if(!ApplyTemporaryLock)
			{
				// Ranges are rebuilt from scratch over the visible displays, so every stack ends
				// up with the same X and Y window.
				m_rangeX.clearRange();
				m_rangeY.clearRange();
				
				for(int n=0;n<m_numVisible;n++)
				{
					m_list.get(n).Main.recomputeAllRanges();
					m_rangeX.expandRange( m_list.get(n).Main.rangeX() );
					m_rangeY.expandRange( m_list.get(n).Main.rangeY() );
				}

				// If any data extent is missing, the transforms are left alone and the scroll bars
				// are reset.
				if( !m_rangeY.rangeValid() || !m_rangeX.rangeValid() )
				{
					for(int n=0;n<m_numVisible;n++)
					{
						m_list.get(n).Main.repaint();
					}
					prepareScrollBars(true);
					return;
				}

				m_rangeY.addPercentBuffer(1.0);
				m_rangeX.addPercentBuffer(2.0);

				for(int n=0;n<m_numVisible;n++)
				{
					// The Inverted technique is set on every unzoom, before the desired world
					// window is given and the transform computed.
					m_list.get(n).Transform.setTechnique(Java2D_Transform.Technique.Inverted);
					
					m_list.get(n).Transform.setDesiredWorldX(m_rangeX.rangeMin(),m_rangeX.rangeMax());
					m_list.get(n).Transform.setDesiredWorldY(m_rangeY.rangeMin(),m_rangeY.rangeMax()); 
					m_list.get(n).Transform.computeTransform();
					m_list.get(n).Main.repaint();
				}
			}
			else
			{
				// The scroll bars are then positioned from the current view, not reset.
				unzoomScrollBars = false;
				ApplyTemporaryLock = false;
				for(int n=0;n<m_numVisible;n++)
				{
					m_list.get(n).Transform.computeTransform();
					m_list.get(n).Main.repaint();
				}
			}
			
			prepareScrollBars(unzoomScrollBars);
		}
		catch( Exception error ){ ExceptionMonitor.add(error); }
	}
	
	public void setAxisTableColumn( String table, String column )
	{
		try
		{	
			for(Wrapper wrapper : m_list)
			{
				wrapper.WigglePainter.setAxisTableColumn(table,column);
			}

			// The horizontal axis title joins table and column with " - ", so "Trace" and "Offset"
			// give "Trace - Offset".
			m_axisX.setTitle(table+" - "+column);
		}
		catch( Exception error ){ ExceptionMonitor.add(error); }
	}
	public void setAxisType( Java2D_EnsembleAxisEnum newType )
	{
		try
		{
			m_axisType = newType;
			
			for(Wrapper wrapper : m_list)
			{
				wrapper.WigglePainter.setAxisType(newType);
			}
			
			// UniformSpacing hides the horizontal axis and takes back its 30 pixels, so layout
			// comes before unzoom.
			placeWidgets();
			unzoom();
		}
		catch( Exception error ){ ExceptionMonitor.add(error); }
	}
	public void setAxisLocked_Time( boolean locked, double startTime, double endTime )
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				// The lock goes to every display; unzoom then recomputes transforms so the lock
				// takes effect.
				wrapper.Transform.setAxisLockedY(locked,startTime,endTime);
			}

			unzoom();
		}
		catch( Exception error ){ ExceptionMonitor.add(error); }
	}
	public void setAxisLocked_X( boolean locked, double startX, double endX )
	{
		try
		{			
			for(Wrapper wrapper : m_list)
			{
				wrapper.Transform.setAxisLockedX(locked,startX,endX);
			}
			
			unzoom();
		}
		catch( Exception error ){ ExceptionMonitor.add(error); }
	}
	public void setBackground( int displayIndex, boolean plotBackground, String keyword )
	{
		try
		{
			// Used when the display's wiggle painter draws; nothing is repainted here.
			m_list.get(displayIndex).WigglePainter.BackgroundColorKey = keyword;
			m_list.get(displayIndex).WigglePainter.PlotBackgroundColor = plotBackground;			
		}
		catch( Exception error ){ ExceptionMonitor.add(error); }
	}
	public void setEnsemble( int displayIndex, com.SoldeBex.Ensemble.Ensemble ensemble )
	{
		try
		{			
			m_list.get(displayIndex).setEnsemble(ensemble);
		}
		catch( Exception error ){ ExceptionMonitor.add(error); }
	}
	public void clearRangeExpander()
	{
		try
		{
			for(Wrapper w : m_list)
			{
				w.RangeExpander.ApplyX = false;
				w.RangeExpander.ApplyY = false;
				// Clears the color flag as well, which setRangeExpander does not change.
				w.RangeExpander.ApplyC = false;
			}
		}
		catch( Exception error ){ ExceptionMonitor.add(error); }
	}
	/**
	 * The expander is in each visible display's paintable list once clearAndLoadWigglePaintables
	 * runs; until then these values are only stored.
	 */
	public void setRangeExpander(int displayIndex, boolean applyXRange, double minX, double maxX, boolean applyYRange, double minY, double maxY )
	{
		try
		{
			m_list.get(displayIndex).RangeExpander.ApplyY = applyYRange;
			m_list.get(displayIndex).RangeExpander.MinY = minY;
			m_list.get(displayIndex).RangeExpander.MaxY = maxY;
			m_list.get(displayIndex).RangeExpander.ApplyX = applyXRange;
			m_list.get(displayIndex).RangeExpander.MinX = minX;
			m_list.get(displayIndex).RangeExpander.MaxX = maxX;
		}
		catch( Exception error ){ ExceptionMonitor.add(error); }
	}
	public void clearHeaderPlotLockInfo(int displayIndex,int headerIndex)
	{
		try{ m_list.get(displayIndex).HeaderPlotList.get(headerIndex).clearLockInfo(); }
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void setLockedRangeAndTableColumn(int displayIndex,int headerIndex,
		double minY, double maxY, String table, String column )
	{
		try
		{
			m_list.get(displayIndex).HeaderPlotList.get(headerIndex).setLockedRangeAndTableColumn(minY,maxY,table,column);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public com.SoldeBex.Ensemble.Ensemble getEnsemble(int displayIndex)
	{
		try{ return m_list.get(displayIndex).ensemble(); }
		catch(Exception error){ ExceptionMonitor.add(error); }
		return null;
	}
	public void addPaintable(int displayIndex, Java2D_PaintableInterface paintable, int level)
	{
		try
		{
			if(paintable == null) return;
			m_list.get(displayIndex).Main.addPaintable(paintable,level);
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
	protected void handleZoomRequest(Java2D_UserEventConsumer_Rectangle zoomer)
	{
		try
		{
			// RequestMooz from the zoomer means go back to the full view.
			if( zoomer.RequestMooz )
			{
				unzoom();
				return;
			}
			
			// Min and max make the zoom match for a drag in any direction; dragging from (10,50)
			// to (4,20) gives X 4..10 and Y 20..50.
			m_zoomTop = Math.min(zoomer.StartWorldY,zoomer.EndWorldY);
			m_zoomBottom = Math.max(zoomer.StartWorldY,zoomer.EndWorldY);
			m_zoomLeft = Math.min( zoomer.StartWorldX,zoomer.EndWorldX);
			m_zoomRight = Math.max( zoomer.StartWorldX,zoomer.EndWorldX);
			
			for(int n=0;n<m_numVisible;n++)
			{
				m_list.get(n).Transform.setDesiredWorldX( m_zoomLeft, m_zoomRight );
				m_list.get(n).Transform.setDesiredWorldY( m_zoomTop, m_zoomBottom );
				m_list.get(n).Transform.computeTransform(); 
				m_list.get(n).Main.repaint();
			}
			
			prepareScrollBars(false);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	/**
	 * Zooms around sliderX while keeping it at the same fraction of the view. With view 0..100,
	 * sliderX 40 and factor 0.5, x1 = 40 - 0.5*40 = 20 and x2 = 20 + 0.5*100 = 70, so 40 stays at
	 * 40% of the new 20..70 view.
	 */
	public void horz_zoom( double sliderX, double factor )
	{
		try
		{
			double minx = m_list.get(0).Transform.actualLeft();
			double maxx = m_list.get(0).Transform.actualRight();

			// The zoom centre is clamped into the full data range first.
			sliderX = Math.max(m_rangeX.rangeMin(),sliderX);
			sliderX = Math.min(m_rangeX.rangeMax(),sliderX);				

			double x1 = sliderX - factor * (sliderX - minx);
			double x2 = x1 + factor * (maxx - minx);
			minx = x1;
			maxx = x2;
			double range = x2 - x1;
			// The new width cannot exceed the full data width, so zooming out stops at showing
			// everything.
			range = Math.min(range,m_rangeX.range());

			// A window that runs past either end is slid back inside while its width is kept; a
			// 50-wide window starting at -10 becomes 0..50.
			if (minx < m_rangeX.rangeMin())
			{
				minx = m_rangeX.rangeMin();
				maxx = minx + range;
			}
			if (maxx > m_rangeX.rangeMax())
			{
				maxx = m_rangeX.rangeMax();
				minx = maxx - range;
			}

			for(int n=0;n<m_numVisible;n++)
			{
				m_list.get(n).Transform.setDesiredWorldX(minx,maxx);
				m_list.get(n).Transform.computeTransform();
				m_list.get(n).Main.repaint();
			}

			prepareScrollBars(false);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	/**
	 * Moves the view right by a fraction of its width. View 20..70 with percent 0.1 becomes
	 * 25..75, clamped so it stays inside the full X range.
	 */
	public void horz_shift_right(double percent)
	{
		try
		{
			double minx = m_list.get(0).Transform.actualLeft();
			double maxx = m_list.get(0).Transform.actualRight();
			double range = maxx - minx;				
			
			maxx += range * percent;
			minx = maxx - range;

			if (minx < m_rangeX.rangeMin())
			{
				minx = m_rangeX.rangeMin();
				maxx = minx + range;
			}
			if (maxx > m_rangeX.rangeMax())
			{
				maxx = m_rangeX.rangeMax();
				minx = maxx - range;
			}

			for(int n=0;n<m_numVisible;n++)
			{
				m_list.get(n).Transform.setDesiredWorldX(minx,maxx);
				m_list.get(n).Transform.computeTransform();
				m_list.get(n).Main.repaint();
			}

			prepareScrollBars(false);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	/**
	 * The mirror of horz_shift_right: view 20..70 with percent 0.1 becomes 15..65, and a start
	 * below the data minimum is pinned to it.
	 */
	public void horz_shift_left(double percent)
	{
		try
		{
			double minx = m_list.get(0).Transform.actualLeft();
			double maxx = m_list.get(0).Transform.actualRight();
			double range = maxx - minx;

			minx -= range * percent;
			maxx = minx + range;

			if (minx < m_rangeX.rangeMin())
			{
				minx = m_rangeX.rangeMin();
				maxx = minx + range;
			}
			if (maxx > m_rangeX.rangeMax())
			{
				maxx = m_rangeX.rangeMax();
				minx = maxx - range;
			}

			for(int n=0;n<m_numVisible;n++)
			{
				m_list.get(n).Transform.setDesiredWorldX(minx,maxx);
				m_list.get(n).Transform.computeTransform();
				m_list.get(n).Main.repaint();
			}

			prepareScrollBars(false);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	protected void prepareScrollBars(boolean unzoomBars)
	{
		try
		{
			// Display 0's transform stands for all of them, since every zoom path gives the
			// displays the same window.
			Java2D_Transform transform = m_list.get(0).Transform;
			boolean rangeOK = m_rangeX.rangeValid() && m_rangeY.rangeValid();
			boolean enabled = rangeOK && !unzoomBars && transform.transformValid();
			
			// Bars are reset when asked, or when the ranges or the reference transform are not
			// valid.
			if(unzoomBars || !enabled)
			{
				m_scrollBarHorz.unzoom();
				for(Wrapper wrapper : m_list) wrapper.ScrollBar.unzoom();
			}
			else
			{
				// Each bar gets the full data extent and the visible part of it.
				m_scrollBarHorz.setValues(m_rangeX.rangeMin(), m_rangeX.rangeMax(), transform.actualLeft(), transform.actualRight());
				for(Wrapper wrapper : m_list)
				{
					wrapper.ScrollBar.setValues(m_rangeY.rangeMin(), m_rangeY.rangeMax(), transform.actualTop(), transform.actualBottom());
				}
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}

	public void handleGenericObjectListener(Object sender, Object genericObject)
	{
		try
		{
			// A change in the options widget reapplies wiggle settings and redraws.
			if(sender == m_optionsWidget)
			{
				prepWiggleOptions();
				return;
			}

			if (!(sender instanceof Java2D_UserEventConsumer_Rectangle)) return;
			// Zoom events that arrive during a drag are ignored, so zooming happens only once the
			// rectangle is finished.
			if (((Java2D_UserEventConsumer_Rectangle)sender).Dragging) return;
			handleZoomRequest((Java2D_UserEventConsumer_Rectangle)sender);				
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void handleJava2DWidgetPaintEvent(Java2D_Widget sender,boolean imageContentsPainted)
	{
		try
		{
			// Only display 0's paint updates the shared horizontal axis, which sits above all
			// stacks.
			if(m_list.get(0).Main == sender)
			{
				double left = m_list.get(0).Transform.actualLeft();
				double right = m_list.get(0).Transform.actualRight();
				m_axisX.setRange(left,right);
				m_axisX.repaint();
				m_axisX.invalidate();
			}
			for(int n=0;n<m_numVisible;n++)
			{
				// A widget found among the visible displays refreshes its headers and time axis,
				// and its index goes to each live listener.
				if(m_list.get(n).Main == sender)
				{
					m_list.get(n).repaintAllHeaders();
					
					double top = m_list.get(n).Transform.actualTop();
					double bottom = m_list.get(n).Transform.actualBottom();
					m_list.get(n).AxisTime.setRange(top,bottom);
					for(WeakReference<Listener> listener : m_listeners)
					{
						if(listener.get() != null) listener.get().handleEnsembleWidgetPaintEvent(this,n,imageContentsPainted);
					}
				}
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	/**
	 * Orientation 0 is the horizontal bar and sets the X window; any other value sets Y. The two
	 * values are passed to the transform as the desired world range for every display.
	 */
	public void handleEnsembleScrollBar(Java2D_EnsembleScrollBar sender, int orientation, double fixedSlider, double factor)
	{
		try
		{
			// orientation 0: horizontal
			if(orientation == 0)
			{
				for(Wrapper wrapper : m_list)
				{
					wrapper.Transform.setDesiredWorldX(fixedSlider,factor);
					wrapper.Transform.computeTransform();
					// The display is flagged before repainting, unlike repaintAll, so the new
					// window is drawn again.
					wrapper.Main.setRequireDisplay();
					wrapper.Main.repaint();
				}
			}
			else
			{
				for(Wrapper wrapper : m_list)
				{
					wrapper.Transform.setDesiredWorldY(fixedSlider,factor);
					wrapper.Transform.computeTransform();
					wrapper.Main.setRequireDisplay();
					wrapper.Main.repaint();
				}
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void forcePaintAll()
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				wrapper.Main.setRequireDisplay();
				wrapper.Main.repaint();
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void repaintAll()
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				wrapper.Main.repaint();
			}
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}

	/**
	 * Gives each visible display, from the top, its label, header text, visible header plots, then
	 * Main with the time axis on its left and its scroll bar on the right, with the horizontal bar
	 * below all stacks. The height left after the axis, scroll bar, header plots and gaps is split
	 * evenly among the visible displays.
	 */
	public void placeWidgets()
	{
		try
		{
			int width = getSize().width;
			int height = getSize().height;
			m_numVisible = Math.max(1,m_numVisible);
			m_numVisible = Math.min(m_numVisible,m_list.size());
			
			// Displays at index m_numVisible or above are hidden along with all their widgets.
			for(int n=0;n<m_list.size();n++) m_list.get(n).setVisible(n < m_numVisible);
			
			int   axisHeight = 30;
			int   labelHeight = 16;
			int   scrollSize = 15;
									
			int   totalPlotPixels = 0;
			for(int n=0;n<m_numVisible;n++)
			{
				int numVis = m_list.get(n).HeaderPlotVisibleCount;
				if( numVis >= 1 ) totalPlotPixels += numVis*m_headerPlotHeight;
			}
			int   axisWidth = 54;
			int   mainWidth = width - axisWidth - scrollSize;
			int   buffer = 0;
			// With no header text rows, stacks are separated by a 10-pixel gap.
			if(HeaderTextRowCount < 1) buffer = 10;

			if(!LabelsVisible) labelHeight = 0;
			if(m_axisType == Java2D_EnsembleAxisEnum.UniformSpacing)
			{
				m_axisX.setVisible(false);
				axisHeight = 0;
			}
			else m_axisX.setVisible(true);
			
			int pixForBuffer = (m_numVisible - 1) * buffer;
			// For a 600-pixel panel with two displays, one header plot each, no gap and no axis:
			// (600 - 0 - 0 - 15 - 160) / 2 = 212 pixels per display.
			int pixelsPerSection = (height - pixForBuffer - axisHeight - scrollSize - totalPlotPixels)/m_numVisible;
			int headerHeight = HeaderTextRowCount * m_list.get(0).HeaderText.PixPerRow;
			// Continuing that example with labels hidden and PixPerRow 20, two header rows take 40
			// pixels, leaving 172 for Main.
			int   mainHeight = pixelsPerSection - labelHeight - headerHeight;
			
			// If the plot area would be under 10 pixels in either direction, everything is hidden
			// and nothing is placed.
			if(mainHeight < 10 || mainWidth < 10)
			{
				m_axisX.setVisible(false);
				m_scrollBarHorz.setVisible(false);				
				for(int n=0;n<m_list.size();n++) m_list.get(n).setVisible(false);
				return;
			}

			int top = 0;

			if(m_axisX.isVisible())
			{
				m_axisX.setBounds( axisWidth, top, mainWidth, axisHeight );
				top += axisHeight;
			}

			for(int n=0;n<m_numVisible;n++)
			{
				if(n >= 1)
				{
					top += buffer;
				}			

				m_list.get(n).Label.setVisible(LabelsVisible);
				if(LabelsVisible)
				{
					m_list.get(n).Label.setBounds( axisWidth, top, mainWidth, labelHeight );
					top += labelHeight;
				}
				
				// Header text and header plots span the time axis column and the plot width;
				// StartX tells them where the plot area begins.
				int headerWidth = axisWidth + mainWidth;
				if(HeaderTextRowCount > 0)
				{
					m_list.get(n).HeaderText.setBounds(0,top,headerWidth,headerHeight);
					m_list.get(n).HeaderText.StartX = axisWidth;
					m_list.get(n).HeaderText.invalidate();
					m_list.get(n).HeaderText.repaint();
				}
				else m_list.get(n).HeaderText.setVisible(false);

				top += headerHeight;
				int numPlotVis = m_list.get(n).HeaderPlotVisibleCount;
				for(int p=0;p<numPlotVis;p++)
				{
					m_list.get(n).HeaderPlotList.get(p).setBounds(0, top, headerWidth, m_headerPlotHeight);
					m_list.get(n).HeaderPlotList.get(p).StartX = axisWidth;					
					m_list.get(n).HeaderPlotList.get(p).invalidate();
					m_list.get(n).HeaderPlotList.get(p).repaint();
					
					top += m_headerPlotHeight;
				}
				int mainTop = top;
				m_list.get(n).Main.setBounds( axisWidth, top, mainWidth, mainHeight );
				top += mainHeight;		
					
				// The time axis and the vertical scroll bar share Main's top and height, so they
				// line up with the plot.
				m_list.get(n).AxisTime.setBounds( 0, mainTop, axisWidth, mainHeight );
					
				m_list.get(n).ScrollBar.setBounds( width - scrollSize, mainTop, scrollSize, mainHeight );
					
				m_list.get(n).ScrollBar.invalidate();
				m_list.get(n).ScrollBar.repaint();
			}
				
			m_scrollBarHorz.setBounds(axisWidth, top, mainWidth, scrollSize);
			m_scrollBarHorz.setVisible(true);
			m_scrollBarHorz.repaint();
			m_scrollBarHorz.invalidate();
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
    //#
    //####################	
    
	//####################
	//# Viewport management
	//#
	public void lockViewports()
	{
		// Locks the viewport of every display, including hidden ones.
		try
		{
			for(Wrapper wrapper : m_list)
			{
				wrapper.Main.transform().lockCurrentViewport();				
			}
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
	public void unlockViewports()
	{
		try
		{
			for(Wrapper wrapper : m_list)
			{
				wrapper.Main.transform().unlockCurrentViewport();
			}
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
    //#
    //####################
	public void componentHidden(ComponentEvent arg0) {}
	public void componentMoved(ComponentEvent arg0) {}
	/**
	 * Any change of panel size recomputes the whole layout.
	 */
	public void componentResized(ComponentEvent arg0)
	{
		try
		{
			placeWidgets();
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public void componentShown(ComponentEvent arg0) {}	
}
