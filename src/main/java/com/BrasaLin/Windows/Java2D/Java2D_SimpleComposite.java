/*
 * Lays out a plot panel by hand, with a main rendering widget framed by X and Y axis widgets,
 * optional scroll bars, one color-scale widget (horizontal or vertical, chosen at construction)
 * and a range-lock button in the top-left corner. Every visibility setter and each resize ends in
 * manualWidgetLayout, which recomputes all pixel bounds from the panel size. Child events come
 * back here: a scroll-bar move sets the main widget's desired world range, a color-scale change
 * forces a redraw, and each paint of the main widget pushes its actual ranges back into the axes
 * and scroll bars. The color widget and the main widget share one color array wrapper.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_HorizontalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_VerticalColorCompositeWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Implements every child's listener interface, so all widget events are handled in this panel
 * rather than between the children themselves.
 */
public class Java2D_SimpleComposite extends JPanel
	implements ComponentListener, ActionListener, Java2D_Widget.Listener, Java2D_VerticalColorCompositeWidget.Listener, Java2D_HorizontalColorCompositeWidget.Listener, Java2D_ScrollBar.Listener
{

	protected Java2D_Widget m_mainWidget;
	public Java2D_Widget mainWidget() {return m_mainWidget;}

	protected boolean m_allowRangeLocking = false;
	/**
	 * Turning locking off also clears the locked flag and resets the icon. The button shows only
	 * when locking is allowed and both axes are visible, because it occupies the corner where the
	 * two axes meet.
	 */
	public void setAllowRangeLocking(boolean allow)
	{try {
		
		m_allowRangeLocking = allow;
		if (!m_allowRangeLocking) {
			m_isRangeLocked = false;
			m_btnLock.setIcon(m_unlockedIcon);
		}
		m_btnLock.setVisible(m_allowRangeLocking && m_axisVisibleX && m_axisVisibleY);

		manualWidgetLayout();
		
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	protected JButton m_btnLock = new JButton();
	/**
	 * Mirrors the icon on the lock button; actionPerformed, setAllowRangeLocking and
	 * manualWidgetLayout keep the two in step.
	 */
	protected boolean m_isRangeLocked = false;
	protected ImageIcon m_lockedIcon = Tools_Bitmap.makeIcon("Lock.png");
	protected ImageIcon m_unlockedIcon = Tools_Bitmap.makeIcon("Open lock.png");

	protected Java2D_ScrollBar m_scrollX;		
	protected boolean m_scrollVisibleX = false;
	protected Java2D_ScrollBar m_scrollY;
	protected boolean m_scrollVisibleY = false;
	/**
	 * The scroll bars are always children of the panel; this only decides whether the layout shows
	 * them and reserves 18 pixels for each one.
	 */
	public void setScrollVisible(boolean visibleX, boolean visibleY) {try {m_scrollVisibleX = visibleX; m_scrollVisibleY = visibleY; manualWidgetLayout();} catch (Exception ex) {ExceptionMonitor.add(ex);}}
	protected Java2D_XAxisWidget m_axisX;
	protected boolean m_axisVisibleX = true;
	protected Java2D_YAxisWidget m_axisY;
	protected boolean m_axisVisibleY = true;
	/**
	 * Hiding either axis also hides the lock button, and the relayout then forces the viewport
	 * unlocked.
	 */
	public void setAxesVisible(boolean axisVisibleX, boolean axisVisibleY) {try {m_axisVisibleX = axisVisibleX; m_axisVisibleY = axisVisibleY; m_btnLock.setVisible(m_allowRangeLocking && m_axisVisibleX && m_axisVisibleY); manualWidgetLayout();} catch (Exception ex) {ExceptionMonitor.add(ex);}}

	protected Java2D_VerticalColorCompositeWidget m_verticalColorWidget = null;
	protected Java2D_HorizontalColorCompositeWidget m_horizontalColorWidget = null;
	protected boolean m_colorScaleVisible = true;
	public void setColorScaleVisible(boolean colorScaleVisible) {try {m_colorScaleVisible = colorScaleVisible; manualWidgetLayout();} catch (Exception ex) {ExceptionMonitor.add(ex);}}

	public Java2D_SimpleComposite(boolean horizontalColorScale)
	{try {
		
		// With a null layout, children get their size and position only from manualWidgetLayout,
		// so any new child must be placed there as well.
		setLayout(null);

		//Scroll bars are added regardless (0 = horizontal, 1 = vertical)
		m_scrollX = new Java2D_ScrollBar(0, this);
		m_scrollY = new Java2D_ScrollBar(1, this);
		add(m_scrollX);
		add(m_scrollY);
		
		//Same for axis widgets
		m_axisX = new Java2D_XAxisWidget();
		m_axisY = new Java2D_YAxisWidget();
		add(m_axisX);
		add(m_axisY);

		//We make the color composite widget first, in order to get the same (reference to the) wrapper
		Java2D_ColorArrayWrapper colorWrapper = null;
		if (horizontalColorScale) {
			m_horizontalColorWidget = new Java2D_HorizontalColorCompositeWidget(this);
			add(m_horizontalColorWidget);
			colorWrapper = m_horizontalColorWidget.getColorArrayWrapper();
		}
		else {
			m_verticalColorWidget = new Java2D_VerticalColorCompositeWidget(this);
			add(m_verticalColorWidget);
			colorWrapper = m_verticalColorWidget.getColorArrayWrapper();
		}
		// If the color widget supplies no wrapper, the main widget gets one of its own, which the
		// color scale does not share.
		if (colorWrapper == null) colorWrapper = new Java2D_ColorArrayWrapper(40);
		
		//Now make the main rendering widget
		m_mainWidget = new Java2D_Widget(colorWrapper);
		m_mainWidget.addListener(this);
		add(m_mainWidget);

		this.addComponentListener(this);
				m_btnLock.setIcon(m_unlockedIcon);
				m_btnLock.setVisible(m_allowRangeLocking && m_axisVisibleX && m_axisVisibleY);
				add(m_btnLock);
				m_btnLock.addActionListener(this);
		// At construction the size is usually zero, so mainWidth falls below 10 and the layout
		// returns early; real placement waits for the first componentResized.
		manualWidgetLayout();

		
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Toggles the range lock from the corner button. Unlocking also calls mooz on the main widget,
	 * while locking only freezes the current viewport in the transform.
	 */
	public void actionPerformed(ActionEvent e)
	{try {
		if (e.getSource() == m_btnLock)
		{
			if (m_isRangeLocked)
			{
				m_isRangeLocked = false;
				m_btnLock.setIcon(m_unlockedIcon);
				m_mainWidget.transform().unlockCurrentViewport();
				m_mainWidget.mooz();
			}
			else
			{
				m_isRangeLocked = true;
				m_btnLock.setIcon(m_lockedIcon);
				m_mainWidget.transform().lockCurrentViewport();
			}
		}
		
		
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * Maps world X to a pixel through the main widget's transform; returns -99999 if that call
	 * throws.
	 */
	public int getPixelX(double worldX)
	{try {
		return m_mainWidget.transform().getPixelFromWorld_X(worldX);		
		} catch (Exception ex) {ExceptionMonitor.add(ex); return -99999;}
	}

	public int getPixelY(double worldY)
	{try {
		return m_mainWidget.transform().getPixelFromWorld_Y(worldY);		
		} catch (Exception ex) {ExceptionMonitor.add(ex); return -99999;}
	}
	
	/**
	 * Acts on the transform directly and leaves m_isRangeLocked and the button icon unchanged, as
	 * does unlockCurrentViewport below.
	 */
	public void lockCurrentViewport()
	{try {
		m_mainWidget.transform().lockCurrentViewport();
		} catch (Exception ex) {}
	}

	public void unlockCurrentViewport()
	{try {
		m_mainWidget.transform().unlockCurrentViewport();
		} catch (Exception ex) {}
	}
	
	/**
	 * The constructor creates only one of the two color widgets, so this returns that widget's
	 * wrapper, checking the horizontal one first.
	 */
	public Java2D_ColorArrayWrapper getColorArrayWrapper()
	{try {
		if (m_horizontalColorWidget != null) return m_horizontalColorWidget.getColorArrayWrapper();
		if (m_verticalColorWidget == null) return null;
		return m_verticalColorWidget.getColorArrayWrapper();
		} catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
	}

	/**
	 * Only one widget is non-null, so one wrapper is updated; because the main widget shares that
	 * wrapper, the plot uses the new colors too.
	 */
	public void setThreeColors(Color c1, Color c2, Color c3)
	{try {
		if (m_horizontalColorWidget != null)
			m_horizontalColorWidget.getColorArrayWrapper().setThreeColors(c1, c2, c3);
		if (m_verticalColorWidget != null) 
			m_verticalColorWidget.getColorArrayWrapper().setThreeColors(c1, c2, c3);		
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void setColorTitle(String title)
	{try {
		if (m_horizontalColorWidget != null) m_horizontalColorWidget.setLabel(title);
		if (m_verticalColorWidget != null) m_verticalColorWidget.setLabel(title);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	public void setVerticalTitle(String title)
	{try {
		m_axisY.setTitle(title);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void setVerticalAxisColor(Color c)
	{try {
		m_axisY.setBackColor(c);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	public void setHorizontalTitle(String title)
	{try {
		m_axisX.setTitle(title);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	/**
	 * Splits the panel into bands: the Y axis on the left and the X axis on top, the main widget
	 * in the middle, the scroll bars right of and below it, and the color scale outermost. Hidden
	 * parts get zero size, so the main widget takes their space. Example: a 600x400 panel with
	 * both axes, no scroll bars and a vertical scale gives a main area of 600-54-100=446 by
	 * 400-34=366 at (54,34).
	 */
	public void manualWidgetLayout()
	{try {
		Dimension size = this.getSize();
		
		//TODO: Add font size scaling?
		//TODO: These sizes should adjust with font sizing
		int horzAxisHeight = 34;
		int vertAxisWidth = 54;
		int scrollWidth = 18;
		int scrollHeight = 18;
		int vertColorWidth = 0;
		int horzColorHeight = 0;

		if (m_horizontalColorWidget != null) m_horizontalColorWidget.setVisible(m_colorScaleVisible);
		if (m_verticalColorWidget != null) m_verticalColorWidget.setVisible(m_colorScaleVisible);
		
		if (m_colorScaleVisible) {
			//Not sure how to get the proper size for this.
			if (m_verticalColorWidget != null) vertColorWidth = 100;
			if (m_horizontalColorWidget != null) horzColorHeight = 80;
		}

		m_scrollX.setVisible(m_scrollVisibleX);
		m_scrollY.setVisible(m_scrollVisibleY);
		if (!m_scrollVisibleX) scrollHeight = 0;
		if (!m_scrollVisibleY) scrollWidth = 0;
		
		m_axisX.setVisible(m_axisVisibleX);
		m_axisY.setVisible(m_axisVisibleY);
		if (!m_axisVisibleX) horzAxisHeight = 0;
		if (!m_axisVisibleY) vertAxisWidth = 0;

		int mainWidth = size.width - vertAxisWidth - scrollWidth - vertColorWidth;
		int mainHeight = size.height - horzAxisHeight - scrollHeight - horzColorHeight;
		// Returns before moving anything, so the children keep their previous bounds.
		if (mainWidth < 10 || mainHeight < 10) return; //Too small to matter

		//Define all positions from top left
		int mainLeft = vertAxisWidth;
		int mainTop = horzAxisHeight;
		// The scroll bars sit right after the main area and the color scale after them, so hiding
		// a scroll bar moves the color scale against the plot.
		int vertScrollLeft = mainLeft + mainWidth;
		int vertColorLeft = vertScrollLeft + scrollWidth;
		int horzScrollTop = mainTop + mainHeight;
		int horzColorTop = horzScrollTop + scrollHeight;

		//Now position each guy
		if (m_horizontalColorWidget != null && m_colorScaleVisible) m_horizontalColorWidget.setBounds(0, horzColorTop, size.width, horzColorHeight);
		// The horizontal scale spans the full panel width, while the vertical scale only matches
		// the main area's height.
		if (m_verticalColorWidget != null && m_colorScaleVisible) m_verticalColorWidget.setBounds(vertColorLeft, mainTop, vertColorWidth, mainHeight);
		if (m_scrollVisibleX) m_scrollX.setBounds(mainLeft, horzScrollTop, mainWidth, scrollHeight);
		if (m_scrollVisibleY) m_scrollY.setBounds(vertScrollLeft, mainTop, scrollWidth, mainHeight);
		if (m_axisVisibleX) m_axisX.setBounds(mainLeft, 0, mainWidth, horzAxisHeight);
		if (m_axisVisibleY) m_axisY.setBounds(0, mainTop, vertAxisWidth, mainHeight);

		// The button fills the corner cell left of the X axis and above the Y axis, the same
		// vertAxisWidth by horzAxisHeight block.
		if (m_btnLock.isVisible()) m_btnLock.setBounds(0, 0, vertAxisWidth, horzAxisHeight);
		else
		{
			//If it's hidden, the code can't detect actions.
			//to prevent an unlocked viewport and locked icon combo
			//we just force everything to unlocked here
			m_isRangeLocked = false;
			m_btnLock.setIcon(m_unlockedIcon);
			m_mainWidget.transform().unlockCurrentViewport();
		}

		m_mainWidget.setBounds(mainLeft, mainTop, mainWidth, mainHeight);
		
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	public void componentHidden(ComponentEvent e)
	{}
	public void componentMoved(ComponentEvent e)
	{}
	/**
	 * The only component event used; each resize recomputes every child's bounds.
	 */
	public void componentResized(ComponentEvent e)
	{try {
		manualWidgetLayout();
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	public void componentShown(ComponentEvent e)
	{}

	/**
	 * The sender's identity, not the orientation argument, picks the axis. The scroll bar's min
	 * and max become the desired world range, and the image is rebuilt with forceImageRepaint
	 * before repaint.
	 */
	@Override
	public void handleScrollBar(Java2D_ScrollBar sender, int orientation, double min, double max)
	{try {
		if (sender == m_scrollX) {
			m_mainWidget.transform().setDesiredWorldX(min, max);			
			m_mainWidget.forceImageRepaint();
			m_mainWidget.repaint();
		}
		if (sender == m_scrollY) {
			m_mainWidget.transform().setDesiredWorldY(min, max);			
			m_mainWidget.forceImageRepaint();
			m_mainWidget.repaint();
		}
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * The scale edits the shared wrapper, so the main image must be rebuilt with the new colors,
	 * not only repainted.
	 */
	@Override
	public void horizontalColorMapCompositeChanged(Object sender)
	{try {
		m_mainWidget.forceImageRepaint();
		m_mainWidget.repaint();		
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	@Override
	public void verticalColorMapCompositeChanged(Object sender)
	{try {
		m_mainWidget.forceImageRepaint();
		m_mainWidget.repaint();		
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * Runs after each paint of the main widget and syncs the other parts to the range actually
	 * shown. The Y axis takes actualTop to actualBottom, while the Y scroll bar takes actualMinY
	 * to actualMaxY. Each scroll bar gets the full data range from rangeX or rangeY plus the
	 * visible sub-range.
	 */
	@Override
	public void handleJava2DWidgetPaintEvent(Java2D_Widget widget, boolean imagePainted)
	{try {
		m_axisX.setRange(m_mainWidget.transform().actualLeft(), m_mainWidget.transform().actualRight());
		m_axisY.setRange(m_mainWidget.transform().actualTop(), m_mainWidget.transform().actualBottom());

		if (m_horizontalColorWidget != null) m_horizontalColorWidget.repaintScale();
		if (m_verticalColorWidget != null) m_verticalColorWidget.repaintScale();
		
		m_scrollY.Technique_2 = m_mainWidget.transform().technique();
		m_scrollX.Technique_2 = m_mainWidget.transform().technique();

		m_scrollY.setValues(m_mainWidget.rangeY().rangeMin(), m_mainWidget.rangeY().rangeMax(), m_mainWidget.transform().actualMinY(), m_mainWidget.transform().actualMaxY());
		m_scrollX.setValues(m_mainWidget.rangeX().rangeMin(), m_mainWidget.rangeX().rangeMax(), m_mainWidget.transform().actualLeft(), m_mainWidget.transform().actualRight());

		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

}
