package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_VerticalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseoverInfo;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Rectangle;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Stacks up to 20 plot panels vertically, all sharing one X range, one X axis along the top and
 * one horizontal scroll bar along the bottom. Each panel has its own Y axis, vertical scroll bar,
 * label and color bar. All positions are set by hand in placeWidgets().
 */
public class Java2D_VerticalStackWidget extends JPanel implements ComponentListener, Java2D_Widget.Listener, GenericObjectListener.Listener, Messenger.Listener,
		Java2D_ScrollBar.Listener, Java2D_VerticalColorCompositeWidget.Listener
	{
	//----------------------------------------------------------------------------
	/**
	*   This class contains a single instance's members: the X range of the data
	*   the original transform, the border and label widgets, etc.
	*/
	//----------------------------------------------------------------------------
	public class Wrapper
		{
		public Java2D_Widget							Main;				// The main, central, Java2D display of the data
		public Java2D_YAxisWidget						AxisVert = new Java2D_YAxisWidget();
		public Java2D_ScrollBar							ScrollBar;			// The vertical scroll bar
		public Java2D_Transform							Transform;
		public JLabel									Label = new JLabel("Ensemble description",  SwingConstants.CENTER);		// The label that goes at the top of the widget
		public Java2D_VerticalColorCompositeWidget		ColorWidget;		// The custom Java2D widget that makes the vertical color scale
		public Java2D_UserEventConsumer_MouseoverInfo	MouseUEC = null;
		public Java2D_UserEventConsumer_Rectangle		Zoomer = new Java2D_UserEventConsumer_Rectangle();
		public int										Top = 0;
		public int										Bottom = 0;
		public int										Height = 0;
		public double									SizeWeight = 1.0;
		public boolean									ColorVisible = true;	// True if the vertical color bar is visible
		public Java2D_Paintable_AxisLines				TimeLines = new Java2D_Paintable_AxisLines();

		//------------------------------------------------------------------------
		/**
		*   Helper method to set the visibility of all the internal components.
		*/
		//------------------------------------------------------------------------
		public void setVisible(boolean visible, boolean labelVisible)
			{
			Main.setVisible(visible);
			// The label shows only when the panel is visible and labels are turned on; the color
			// bar likewise also needs ColorVisible.
			Label.setVisible(visible && labelVisible);
			ScrollBar.setVisible(visible);		// make invisible if not 'numVis'
			AxisVert.setVisible(visible);
			ColorWidget.setVisible(visible && ColorVisible);
			}
		}
	// Members
	//----------------------------------------------------------------------------
	/**
	*   Returns the number of widgets that are defined. This is usually larger than
	*   'm_numVisible', which is the number of widgets that are actually visible.
	*/
	//----------------------------------------------------------------------------
	public int				numWidgets()				{ return m_list.size(); }
	/**
	 * Holds every panel ever created. It is filled only in the constructor, so its size never
	 * changes afterwards and is always at least 1.
	 */
	protected ArrayList<Wrapper>			m_list = new ArrayList<Wrapper>();
	protected boolean						m_labelVisible = false;
	protected Range_Double					m_rangeX = new Range_Double();
	/**
	 * Only the first m_numVisible entries of m_list are shown, placed and unzoomed; placeWidgets()
	 * keeps it within 1..m_list.size().
	 */
	protected int							m_numVisible = 1;
	protected Java2D_XAxisWidget			m_axisX = new Java2D_XAxisWidget();	// The X axis scale showing time. Since all display widgets have the same X range, they can share this axis.
	protected boolean						m_axisXVisible = true;
	protected Java2D_ScrollBar				m_scrollBarHorz;
	//------------------------------------------------------------------------
	/**
	*   Basic constructor.
	*   @param numDisplays		Number of display panels to create. This is the
	*							number of panels VISIBLE; more panels can be
	*							created than displayed. This can be changed
	*							dynamically by 'setNumVisible()'.
	*/
	//------------------------------------------------------------------------
	public Java2D_VerticalStackWidget(int numDisplays)
		{
		try	{
			// With no layout manager, the bounds set in placeWidgets() stay as given; a layout
			// manager would overwrite them.
			setLayout(null);
			// Clamped to 1..20, so m_list.get(0) is always valid elsewhere. For example, 0 gives 1
			// panel and 50 gives 20.
			numDisplays = Math.max(numDisplays, 1);
			numDisplays = Math.min(numDisplays, 20);
			m_numVisible = numDisplays;
			for (int n = 0; n < m_numVisible; n++)
				{
				Wrapper	wrapper = new Wrapper();
				wrapper.ColorWidget = new Java2D_VerticalColorCompositeWidget(this);
				// The plot is built on the color widget's own color array, so edits to the color
				// scale change how the plot paints.
				wrapper.Main = new Java2D_Widget(wrapper.ColorWidget.getColorArrayWrapper());
				wrapper.Main.addListener(this);
				wrapper.Transform = wrapper.Main.transform();
				wrapper.ScrollBar = new Java2D_ScrollBar(1, this);		// vertical
				wrapper.Zoomer.addListener(this);
				wrapper.TimeLines.DrawHorizontalLines = true;
				wrapper.TimeLines.DrawVerticalLines = false;
				add(wrapper.Main);
				add(wrapper.AxisVert);
				add(wrapper.Label);
				add(wrapper.ScrollBar);
				add(wrapper.ColorWidget);
				Tools_FontChanger.changeSizeOfFont(wrapper.Label, 4);
				wrapper.Label.setForeground(Color.blue);
				m_list.add(wrapper);
				}
			m_scrollBarHorz = new Java2D_ScrollBar(0, this);			// horizontal
			add(m_axisX);
			add(m_scrollBarHorz);
			// Every resize reruns placeWidgets(), so the layout always follows the panel size.
			addComponentListener(this);
			Messenger.singleton().addListener(this);
			placeWidgets();
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*	Forces the '0' color to be a particular color, then re-interpolates
	*	all of the colors past 0.
	*/
	//------------------------------------------------------------------------
	public void					setZeroColor(Color c)
		{
		try	{
			for (Wrapper w : m_list)
				{
				Java2D_ColorArrayWrapper	ca = w.ColorWidget.getColorArrayWrapper();
				ca.setColor(0, c);
				// Integer division. With 256 colors the range is 0..51; with fewer than 5 colors
				// both ends are 0.
				ca.interpolateColors(0, ca.colorCount() / 5);
				}
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*   Clear out all widgets. Used rarely, but maybe after data reading has
	*	errored out and need to get back to the blank screen.
	*/
	//------------------------------------------------------------------------
	public void clear()
		{
		try	{
			for (Wrapper w : m_list)
				w.Main.clearPaintableList();
			// Transforms are rebuilt from the emptied panels. If no valid X range is left,
			// unzoom() only repaints.
			unzoom();
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*   Set the transform for ALL plots.
	*/
	//------------------------------------------------------------------------
	public void					setTransform(Java2D_Transform.Technique t)
		{
		try {
			// Applies to hidden panels too, so they match when made visible.
			for (Wrapper w : m_list)
				w.Transform.setTechnique(t);
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*   Return the widget at index.
	*/
	//------------------------------------------------------------------------
	public Java2D_Widget		mainWidget(int index)
		{
		try {
			// A bad index is caught and logged, and null is returned instead.
			return (m_list.get(index).Main);
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		return (null);
		}
	//------------------------------------------------------------------------
	/**
	*   Return the vertical color widget at index. This is the color bar on
	*   the far right of the display.
	*/
	//------------------------------------------------------------------------
	public Java2D_VerticalColorCompositeWidget	colorWidget(int index)
		{
		try {
			return (m_list.get(index).ColorWidget);
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		return (null);
		}
	//------------------------------------------------------------------------
	/**
	*   Set the weight (i.e. size) of the vertical section at 'index'.
	*/
	//------------------------------------------------------------------------
	public void setSectionWeight(int index, double w)
		{
		try {
			// Only the lower bound is applied here; placeWidgets() also caps the weight at 10.
			m_list.get(index).SizeWeight = Math.max(1.0,  w);
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*   Set the Y axis locked for the panel at 'index'. If 'locked' is true,
	*   the Y initial range is set to ('min', 'max').
	*/
	//------------------------------------------------------------------------
	public void setAxisLockedY(int index, boolean locked, double min, double max)
		{
		try	{
			m_list.get(index).Transform.setAxisLockedY(locked, min, max);
			}
		catch (Exception error)	{ error.printStackTrace(); }
		}
	//------------------------------------------------------------------------
	/**
	*   Pass-through method that sets the label on the color scale.
	*/
	//------------------------------------------------------------------------
	public void setColorLabel(int index, String lbl)
		{
		try {
			m_list.get(index).ColorWidget.setLabel(lbl);
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*   Affects all displays.
	*/
	//------------------------------------------------------------------------
	public void setColorVisible(boolean vis)
		{
		try {
			for (Wrapper w : m_list)
				w.ColorVisible = vis;
			// The layout is rebuilt because the right-hand color column is 100 pixels wide if any
			// visible panel shows its bar, and 0 otherwise.
			placeWidgets();
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*   Pass-through method that sets the label above the Java2D display.
	*/
	//------------------------------------------------------------------------
	public void setLabel(int index, String lbl)
		{
		try {
			JLabel		label = m_list.get(index).Label;
			label.setText(lbl);
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*   Sets the color bar visibility of the panel at 'index' only; the layout
	*   is not rebuilt.
	*/
	//------------------------------------------------------------------------
	public void setColorVisible(int index, boolean vis)
		{
		try {
			// Takes effect on the next placeWidgets() call, such as a resize or setLabelVisible().
			m_list.get(index).ColorVisible = vis;
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*	Sets whether string labels associated with each panel in the ensemble
	*	are visible or not.
	*/
	//------------------------------------------------------------------------
	public void					setLabelVisible(boolean labelVisible)
		{
		try {
			m_labelVisible = labelVisible;
			// Label height is taken out of each section, so the plots must be resized.
			placeWidgets();
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*   Installs a mouseover info consumer on every panel. For the tomography
	*   model types the first panel shows velocity and the second shows count.
	*/
	//------------------------------------------------------------------------
	public void initializeMouseoverPanel(Java2D_PaintableInterface paintable, Java2D_UserEventConsumer_MouseoverInfo.ModelType modelType)
		{
		try	{
			for (int n = 0; n < m_list.size(); n++)
				{
				if ( (modelType == Java2D_UserEventConsumer_MouseoverInfo.ModelType.TomoVNS) || (modelType == Java2D_UserEventConsumer_MouseoverInfo.ModelType.Tomo3D) )
					{
					Wrapper		wrapper = m_list.get(n);
					// For these model types the first panel reports velocity and the second
					// reports count.
					if (n == 0)
						{	// no way to clean these up?
						wrapper.MouseUEC = new Java2D_UserEventConsumer_MouseoverInfo(
							paintable,
							modelType,
							Java2D_UserEventConsumer_MouseoverInfo.DisplayType.Velocity);
						}
					else if (n == 1)
						{	// no way to clean these up?
						wrapper.MouseUEC = new Java2D_UserEventConsumer_MouseoverInfo(
							paintable,
							modelType,
							Java2D_UserEventConsumer_MouseoverInfo.DisplayType.Count);
						}
					wrapper.Main.addEventConsumer(wrapper.MouseUEC);
					wrapper.MouseUEC.addListener(this);
					}
				else if (modelType == Java2D_UserEventConsumer_MouseoverInfo.ModelType.DelayTime)
					{
					Wrapper		wrapper = m_list.get(n);
					wrapper.MouseUEC = new Java2D_UserEventConsumer_MouseoverInfo(
						paintable,
						modelType,
						Java2D_UserEventConsumer_MouseoverInfo.DisplayType.Velocity);
					wrapper.Main.addEventConsumer(wrapper.MouseUEC);
					wrapper.MouseUEC.addListener(this);
					}
				else
					{
					Wrapper		wrapper = m_list.get(n);
					wrapper.MouseUEC = new Java2D_UserEventConsumer_MouseoverInfo(
						paintable,
						modelType,
						Java2D_UserEventConsumer_MouseoverInfo.DisplayType.Velocity);
					wrapper.Main.addEventConsumer(wrapper.MouseUEC);
					wrapper.MouseUEC.addListener(this);
					}
				}
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	//==========================================================================
	//  Outside Listener Reactions
	//==========================================================================
	public void					handleMessenger(Messenger.Message message, Object sender, Object data)
		{
		}
	//------------------------------------------------------------------------
	/**
	*   ScrollBar Listener implementation. Scroll bar events are ignored.
	*/
	//------------------------------------------------------------------------
	@Override
	public void handleScrollBar(Java2D_ScrollBar sender, int orientation, double min, double max)
		{
		}
	//------------------------------------------------------------------------
	/**
	*	One of the contained display vertical color scaling widgets has changed.
	*   All it's listeners will have already repainted, so an outside entity
	*   doesn't explicitly have to worry about its colors becoming out of sync.
	*/
	//------------------------------------------------------------------------
	@Override
	public void verticalColorMapCompositeChanged(Object sender)
		{
		try {
			// Only visible panels whose color bar is shown are repainted.
			for (int n = 0; n < m_numVisible; n++)
				{
				Wrapper w = m_list.get(n);
				if ( (w.ColorWidget == sender) && (w.ColorVisible) )
					{
					w.Main.forceImageRepaint();
					w.Main.repaint();
					}
				}
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*	Fill the range variables with the merged bounds of the ensembles, then
	*   add a small buffer so everything displays.  This unzooms vertically
	*   and horizontally across all visible panels.
	*/
	//------------------------------------------------------------------------
	public void unzoom()
		{
		try {
			boolean		unzoomScrollBars = true;
			unzoomScrollBars = true;
			// X is merged across all visible panels so they share one X range; each Y range stays
			// per panel.
			m_rangeX.clearRange();
			for (int n = 0; n < m_numVisible; n++)
				{
				Wrapper w = m_list.get(n);
				w.Main.recomputeAllRanges();
				m_rangeX.expandRange(w.Main.rangeX());
				w.Main.rangeY().addPercentBuffer(2.0);
				}
			// With no valid X data, transforms are left as they are and the panels are only
			// repainted.
			if (!m_rangeX.rangeValid())
				{
				for (int n = 0; n < m_numVisible; n++)
					m_list.get(n).Main.repaint();
				return;
				}
			// The buffer is added once to the merged range, so every panel gets the same X limits.
			m_rangeX.addPercentBuffer(2.0);
			for (int n = 0; n < m_numVisible; n++)
				{
				Wrapper w = m_list.get(n);
				// A panel without valid Y data keeps its old transform but is still repainted.
				if (w.Main.rangeY().rangeValid())
					{
					w.Transform.setDesiredWorldX(m_rangeX.rangeMin(), m_rangeX.rangeMax());
					w.Transform.setDesiredWorldY(w.Main.rangeY().rangeMin(), w.Main.rangeY().rangeMax());					
					w.Transform.computeTransform();
					}
				w.Main.repaint();
				}
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	//   Set the number of plot panels visible on the screen. Can be more plot
	//   panels defined than visible.
	//------------------------------------------------------------------------
	public void					setNumVisible(int num)
		{
		try {
			// Not clamped here; placeWidgets() clamps it to 1..m_list.size().
			m_numVisible = num;
			placeWidgets();			// All of them
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*	Build the overall widget layout, taking into consideration the size
	*	weights for each section.
	*/
	//------------------------------------------------------------------------
	public void placeWidgets()
		{
		try {
			int				width = getSize().width;
			int				height = getSize().height;
			m_numVisible = Math.max(1, m_numVisible);
			// This stores the clamped value, so a request above m_list.size() is remembered as
			// m_list.size().
			m_numVisible = Math.min(m_numVisible, m_list.size());
			// Disable all, then enable the valid ones
			for (int n = 0; n < m_list.size(); n++)
				{
				Wrapper wrapper = m_list.get(n);
				wrapper.setVisible(n < m_numVisible, m_labelVisible);
				}
			boolean			anyColorShown = false;
			double			sumWeight = 0.0;
			for (int n = 0; n < m_numVisible; n++)
				{
				Wrapper w = m_list.get(n);
				w.SizeWeight = Math.max(w.SizeWeight, 1.0);		// ensure a minimum border
				// Capping at 10 keeps the tallest section at most ten times the smallest.
				w.SizeWeight = Math.min(w.SizeWeight, 10.0);
				sumWeight += w.SizeWeight;
				anyColorShown = anyColorShown || w.ColorVisible;
				}
			int				buffer = 10;
			int				vertColorWidth = 100;
			// The color column width is dropped entirely when no visible panel shows a color bar,
			// giving the plots that width.
			if (!anyColorShown)
				vertColorWidth = 0;
			int				labelHeight = 20;
			int				axisHeight = 30;
			int				scrollSize = 15;
			int				axisWidth = 54;
			// With width 800 and a color bar shown, this is 800 - 54 - 15 - 100 = 631.
			int				mainWidth = width - axisWidth - scrollSize - vertColorWidth;
			m_axisX.setVisible(true);
			m_scrollBarHorz.setVisible(true);

			int				numVertBuffer = m_numVisible - 1;
			int				pixForBuffer = numVertBuffer * buffer;
			// With height 600 and 3 visible panels this is 600 - 2*10 - 30 - 15 = 535.
			int				pixForPlots = height - pixForBuffer - axisHeight - scrollSize;

			// When space is too small, everything is hidden rather than given zero or negative
			// sizes. The next resize that fits lays it out again.
			if ( (pixForPlots < 20) || (mainWidth < 10) )
				{	// Don't make these widgets too small (negative or zero sizes!)
				m_axisX.setVisible(false);
				m_scrollBarHorz.setVisible(false);
				for (int n = 0; n < m_list.size(); n++)
					m_list.get(n).setVisible(false, m_labelVisible);
				return;
				}

			int				top = 0;
			m_axisX.setBounds(axisWidth, top, mainWidth, axisHeight);
			top += axisHeight;
			// First place everything
			for (int n = 0; n < m_numVisible; n++)
				{
				if (n >= 1)
					top += buffer;
				Wrapper w = m_list.get(n);
				// Each section gets a share of pixForPlots in proportion to its weight, truncated.
				// With 535 pixels and weights 1, 1, 2 the sections are 133, 133 and 267, and the 2
				// leftover pixels stay unused at the bottom.
				int			sectionHeight = (int)(pixForPlots * w.SizeWeight / sumWeight);
				if (m_labelVisible)
					{
					w.Label.setBounds(axisWidth, top, mainWidth, labelHeight);
					w.Label.setVisible(true);
					top += labelHeight;
					// The label is taken from the section's own share, so with labels shown a
					// 133-pixel section leaves 113 for the plot.
					sectionHeight -= labelHeight;
					}
				w.Main.setBounds(axisWidth, top, mainWidth, sectionHeight);
				w.AxisVert.setBounds(0, top, axisWidth, sectionHeight);
				// The vertical scroll bar sits just left of the color column; when that column is
				// 0 wide it sits at the right edge.
				w.ScrollBar.setBounds(width - scrollSize - vertColorWidth, top, scrollSize, sectionHeight);
				if (w.ColorVisible)
					w.ColorWidget.setBounds(width - vertColorWidth, top, vertColorWidth, sectionHeight);
				w.ScrollBar.invalidate();
				w.ScrollBar.repaint();
				w.ColorWidget.setVisible(w.ColorVisible);
				top += sectionHeight;
				}
			// After the loop, top is the bottom of the last section, so the horizontal scroll bar
			// sits directly below the plots.
			m_scrollBarHorz.setBounds(axisWidth, top, mainWidth, scrollSize);
			m_scrollBarHorz.setVisible(true);
			m_scrollBarHorz.repaint();
			m_scrollBarHorz.invalidate();
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//==========================================================================
	//  Imported Listener
	//==========================================================================
	//------------------------------------------------------------------------
	/**
	*	The listener callback for Java2D_Widget.
	*/
	//------------------------------------------------------------------------
	@Override
	public void handleJava2DWidgetPaintEvent(Java2D_Widget widget, boolean imagePainted)
		{
		try	{
			// Only the first panel drives the shared X axis and the horizontal scroll bar, since
			// all panels share the same X range.
			if (m_list.get(0).Main == widget)
				{
				Wrapper w = m_list.get(0);
				double		left = w.Transform.actualLeft();
				double		right = w.Transform.actualRight();
				m_axisX.setRange(left, right);
				m_axisX.repaint();
				m_axisX.invalidate();
				// Copies the first panel's transform technique so the horizontal scroll bar maps
				// positions the same way as the plot.
				m_scrollBarHorz.Technique_2 = w.Main.transform().technique();
				if (w.Main.rangeX().rangeValid() != false)
					{
					m_scrollBarHorz.setValues(
						w.Main.rangeX().rangeMin(),
						w.Main.rangeX().rangeMax(),
						w.Main.transform().actualLeft(),
						w.Main.transform().actualRight());
					}
				}
			// Every visible panel updates its own Y axis, and its color scale when shown, from its
			// current transform.
			for (int n = 0; n < m_numVisible; n++)
				{
				Wrapper w = m_list.get(n);
				if (w.Main == widget)
					{
					double		top = w.Transform.actualTop();
					double		bottom = w.Transform.actualBottom();
					w.AxisVert.setRange(top, bottom);
					if (w.ColorVisible)
						w.ColorWidget.repaintScale();	// Y range changed
					}
				}
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//------------------------------------------------------------------------
	/**
	*	Our simple listener interface, this one used by, and only by, mouseover events.
	*/
	//------------------------------------------------------------------------
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
		{
		try {
			for (Wrapper wrapper : m_list)
				{
				// Only the panel whose mouseover consumer sent the event is repainted.
				if (sender == wrapper.MouseUEC)
					wrapper.Main.repaint();
				}
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}
	//==========================================================================
	//  Component Listener
	//==========================================================================
	@Override
	public void componentHidden(ComponentEvent e) {}

	@Override
	public void componentMoved(ComponentEvent e) {}

	@Override
	public void componentResized(ComponentEvent e)
		{
		try {
			placeWidgets();
			}
		catch (Exception error)	{ ExceptionMonitor.add(error); }
		}

	@Override
	public void componentShown(ComponentEvent e) {}
	}
