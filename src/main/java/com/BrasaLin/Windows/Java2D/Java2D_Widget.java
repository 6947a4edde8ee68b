package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumerBase;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Rectangle;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Wheel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventDataWrapper;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventOrigin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * This class is a Java Swing control that paints itself such that the entire control contains
 * user-defined data.  If a rectangular region of the control is required, use a separate JPanel
 * and add this control to the JPanel.
 */
public class Java2D_Widget extends JPanel implements ComponentListener, KeyListener, MouseWheelListener, MouseMotionListener, MouseListener, GenericObjectListener.Listener
{
    /**
     * Widget listener.  The widget listener is a facility that allows another
     * class to subscribe to the fact that this Java Swing control has been
     * painted.
     */
    public static interface Listener
    {
        /**
         * This method is called by this Java Swing Widget when a paint
         * event is handled.
         * @param senderWidget The Java Swing Widget that is sending this event
         *          to the receiver.
         * @param imageContentsPainted True if the image was painted into the
         *          contents of the widget.  If false, the user in this method
         *          must paint their content.
         */
        void handleJava2DWidgetPaintEvent(Java2D_Widget senderWidget, boolean imageContentsPainted);
    }

    /**
     * Flag to indicate the control should be verbose in its messages to the
     * console.
     */
    public boolean Verbose = false;
    
    /**
     * Flag to control whether a border is drawn around the perimeter of the
     * Java Swing widget.
     */
    public boolean PaintBorder = false;

    /**
     * Color for the border of the Java Swing control.  This field is only
     * referenced if PaintBorder is true.
     */
    public Color BorderColor = Color.BLACK;
    
    /**
     * Width for lines drawn for the border of the Java Swing control.
     * This field is only referenced if PaintBorder is true.
     */
    public int BorderWidth = 1;

    /**
     * The transform from world points to pixel points
     */
    protected Java2D_Transform m_transform = new Java2D_Transform();

    /**
     * Parameter sent to the list of Java2D_PaintableInterface objects
     * when an image needs to be created.
     */
    protected Java2D_PaintParameter m_paintParameter = new Java2D_PaintParameter();

    /**
     * Buffered image used for painting.
     */
    protected Java2D_BufferedImageWrapper m_image;

    /**
     * Wrapper for user-event data.
     */
    protected Java2D_UserEventDataWrapper m_userEventDataWrapper = new Java2D_UserEventDataWrapper();

    /**
     * An arraylist of instances of a sub-class of Java2D_UserEventConsumerBase
     * that will be called when the user interacts with the Java Swing control
     * in some way (e.g. MouseEntered, etc.)
     */
    protected ArrayList<Java2D_UserEventConsumerBase> m_userEventList = new ArrayList<Java2D_UserEventConsumerBase>();

    /**
     * x-coordinate of the recent cursor position.  A value of this variable
     * less than -100,000 is meant to be an illegal cursor position.
     */
    protected int m_recentCursorX = -999999;

    /**
     * y-coordinate of the recent cursor position.  A value of this variable
     * less than -100,000 is meant to be an illegal cursor position.
     */
    protected int m_recentCursorY = -999999;

    // Controllers for zooming in/out
    protected Java2D_UserEventConsumer_Rectangle m_zoomerRect = new Java2D_UserEventConsumer_Rectangle();
    protected Java2D_UserEventConsumer_Wheel m_zoomerWheel = new Java2D_UserEventConsumer_Wheel();
    
    /** Flag to denote that the 'X' axis should be zoomed on the mouse wheel. */
    protected boolean m_wheelZoomX = false;
    
    /** Flag to denote that the 'Y' axis should be zoomed on the mouse wheel. */
    protected boolean m_wheelZoomY = false;

    /** Objects that subscribe to the fact that this Java Swing widget was painted.  */
    protected ArrayList<WeakReference<Listener>> m_listeners = new ArrayList<WeakReference<Listener>>();

    /**
     * Constructor for a shared bitmap color usage.
     */
    public Java2D_Widget(Java2D_ColorArrayWrapper sharedColorArrayWrapper)
    {
        // The widget listens to its own component, mouse and key events. The zoomers report back
        // through handleGenericObjectListener, but they receive events only after addZoomer or
        // addZoomerWheel puts them in the consumer list.
        try
         {
            // Add the listeners to this control that pertain to component movement/resizing and
            // mouse events.
            addComponentListener(this);
            addMouseMotionListener(this);
            addMouseWheelListener(this);
            addMouseListener(this);
            addKeyListener(this);

            // Record the shared color array wrapper for use in the paint parameter
            m_paintParameter.ColorArrayWrapper = sharedColorArrayWrapper;
            
            // Assign the transform for the paint parameter
            m_paintParameter.Transform = m_transform;
                    
            // Create the image that supports color mapping or shared color maps
            m_image = new Java2D_BufferedImageWrapper(m_transform, sharedColorArrayWrapper);

            // Allow the widget to be notified of the rectangular zoomer interacting
            m_zoomerRect.addListener(this);
            
            // Allow the widget to be notified of the mouse wheel zoomer interacting
            m_zoomerWheel.addListener(this);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * This method sets a new color array wrapper as the requested color
     * array wrapper.
     *
     * @param wrapper The wrapper for a color array needed in the image
     *              creation process.
     */
    public void setColorArrayWrapper(Java2D_ColorArrayWrapper wrapper)
    {
        try
        {
            // The paint parameter and the image are both updated so that they use the same color
            // array.
            m_paintParameter.ColorArrayWrapper = wrapper;
            m_image.setColorArrayWrapper(wrapper);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Notifies this Java-Swing control that the image it paints must be re-created
     * prior to painting for some reason.
     */
    public void setRequireDisplay()
    {
        m_image.setRequireDisplay();
    }

    /**
     * Returns the transform between world and pixel coordinates for
     * this Java Swing control.
     */
    public Java2D_Transform transform()
    {
        return m_transform;
    }

    /**
     * This method is used to inform a Java Swing control of a new
     * registrant for Java2DWidgetPaintEvents.  Notice that this
     * method uses weak references to avoid invalid object references
     * that would otherwise crop up.
     * @param listener Listener that will be notified of the event.
     */
    public void addListener(Listener listener)
    {
        try
        {
            if (listener == null)
            {
                return;
            }

            // Only a weak reference is held, so the caller must keep its own strong reference or
            // notifications stop. Adding the same listener twice notifies it twice.
            m_listeners.add(new WeakReference<Listener>(listener));
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * This method erases the subscribers to the paint event for this Java
     * Swing control.
     */
    public void clearListeners()
    {
        m_listeners.clear();
    }

    /**
     * This internal method is used to send a paint event to each of the
     * registered listeners that has been added via the addListener method.
     * The listener list should include non-null weak references to listeners.
     * If the listener reference is found to be still valid, the listener
     * is notified that this Java Swing control has been painted.
     * @param imageContentsPainted boolean flag that is true if an image that
     *                              contains the contents of this Java Swing
     *                              control has been painted directly into
     *                              the control's graphical object.  If false,
     *                              the subscribers should paint the contents
     *                              themselves.
     */
    protected void sendPaintEventToListeners(boolean imageContentsPainted)
    {
        try
        {
            // Entries whose listener has been collected are skipped but stay in the list. An
            // exception from one listener ends the loop, so later listeners are not notified on
            // that paint.
            for(WeakReference<Listener> wr: m_listeners)
            {
                Listener listener = wr.get();
                if (listener != null)
                {
                    listener.handleJava2DWidgetPaintEvent(this, imageContentsPainted);
                }
            }            
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * This method handles a need to paint the contents of the Java-Swing
     * Widget
     * @param g Graphical object onto which the image is painted.
     */
     @Override public void paintComponent(Graphics g)
    {   
        try
        {
            long start = System.currentTimeMillis();

            // Convert the graphical object into a G2D version.
            Graphics2D g2d = (Graphics2D)g;
            
            // Clear the set of text rects to keep on display
            m_paintParameter.TextRects.clear();
            
            // Paint the buffered image onto the Java Swing control
            g2d.drawImage(m_image.image(), 0, 0, null);

            // If the world coordinates are not valid, leave now
            if (m_transform.transformValid() == false)
            {
                // If Verbose, print a message to the console
                if (Verbose)
                {
                    System.out.println("paintComponent: (m_transform.transformValid() == false)");
                }
                return;
            }
            
            // Paint the user map list over the image
            
            ArrayList<Java2D_PaintableObjectData> list = m_image.displayList();
            
            // Find the maximum level to which to paint (so to include only the
            // active levels)
            int maxOverlayLevel = 0;
            // Levels start at 1, so an object reporting 0 or less is never painted. An empty list
            // gives no paint pass at all.
            for(Java2D_PaintableObjectData pod: list)
            {
                // Obtain the maximum painting level for this object
                int level = pod.Paintable.Java2D_MaximumPaintLevel(pod.Supplemental);
                
                // Update the max if needed
                maxOverlayLevel = Math.max(maxOverlayLevel, level);
            }

            // Fill in the paintable information
            m_paintParameter.G2D = g2d;
            
            // Loop over the range of painting levels, always starting at level 1
            for(int n = 1; n <= maxOverlayLevel; n++)
            {
                m_paintParameter.PaintLevel = n;
                // Every object is called once for each level up to the maximum. Each object
                // decides from PaintLevel what, if anything, to draw in that pass.
                for(Java2D_PaintableObjectData paintableObject: list)
                {
                    paintableObject.Paintable.Java2D_Paint(m_paintParameter, paintableObject.Supplemental);
                }
            }
            
            // If there is a user event consumer list, allow each object to paint the
            // contents that it needs to paint.  If ImageContentsPainted is true,
            // this signals the event consumer list members that the image just
            // created needs to be handled, should it be needed.  If the image
            // was not painted to this object's contents, the consumer list members
            // must paint themselves.
            if (m_image.ImageContentsPainted)
            {
                // User must update contents... This consumer list would be
                // expected to rebuild any image that supports the list
                // contents
                for(Java2D_UserEventConsumerBase eventConsumer: m_userEventList)
                {
                    eventConsumer.handleImageJustPainted();
                }
            }
            
            // If the contents were not painted into an image, the consumer
            // list members must paint themselves.
            if (m_image.ImageContentsPainted == false)
            {
                // User must paint the contents of this widget.  This list
                // would be expected to paint all of its contents
                for(Java2D_UserEventConsumerBase eventConsumer: m_userEventList)
                {
                    // Paint this consumer's contents
                    eventConsumer.paint(m_paintParameter);
                }                
            }
            
            if (PaintBorder)
            {
                g2d.setColor(BorderColor);
                // Only widths 2 and 3 have their own stroke. Any other value, including 0 or more
                // than 3, draws with Stroke_1.
                if (BorderWidth == 2)
                {
                    g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
                }
                else if (BorderWidth == 3)
                {
                    g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
                }
                else
                {
                    g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
                }
                // The last pixel column and row are width-1 and height-1, so these lines land on
                // the widget's outer edge.
                int right = this.getSize().width-1;
                int top = this.getSize().height-1;
                g2d.drawLine(0, 0, right, 0);
                g2d.drawLine(0, top, right, top);
                g2d.drawLine(0, 0, 0, top);
                g2d.drawLine(right, 0, right, top);
            }
            
            // Remove the G2D object from the paintable parameter list
            m_paintParameter.G2D = null;

            // Elapsed paint time
            long total = System.currentTimeMillis() - start;

            // Send the paint event to the listeners to this Java-Swing control.
            // This occurs regardless as to whether the contents were painted.
            // The flag m_image.ImageContentsPainted indicates whether this
            // Java Swing control was checked for content and, if so, whether
            // the contents were painted into this object's graphics object.
            sendPaintEventToListeners(m_image.ImageContentsPainted);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Calling this method causes the image to generate the range for
     * each of the objects in the associated display list.  The ranges
     * used to set the screen transform for the display list.
     */
    public void recomputeAllRanges()
    {
        try
        {
            m_image.recomputeAllRanges();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Returns the x range used by the Java2D_Widget for the
     * bitmap that will be displayed
     */
    public Range_Double rangeX()
    {
        return m_image.rangeX();
    }

    /**
     * Returns the y range used by the Java2D_Widget for the
     * bitmap that will be displayed
     */
    public Range_Double rangeY()
    {
        return m_image.rangeY();
    }

    /**
     * Forces a complete repaint of the image
     */
    public void forceImageRepaint()
    {
        try
        {
            // Update the transform, then tell the master bitmap that it
            // has lost sync with the parent transform.
            m_transform.setSize(this.getSize().width, getSize().height);
            m_transform.computeTransform();
            m_image.setRequireDisplay();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     *  This method determines the largest range for the objects that
     *  are contained in the image's display list.  
     * @param rx Range for x coordinates that have been extended to
     *           include the range of x coordinate values for items
     *           in this image's paintable list.
     * @param ry Range for y coordinates that have been extended to
     *           include the range of y coordinate values for items
     *           in this image's paintable list.
     */
    public void getRanges(Range_Double rx, Range_Double ry)
    {
        try
        {
            // Recompute myself first.
            m_image.recomputeAllRanges();

            // The ranges are expanded only if they are valid
            if (rangeX().rangeValid() && rangeY().rangeValid())
            {
                // Expand to include my range
                rx.expandRange(rangeX());

                // Expand to include my range
                ry.expandRange(rangeY());
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Method that sets the actual range, as well as the desired range for
     * the x axis and y axis.  In addition, the viewport is reset to the
     * desired quantities
     */
    public void setRanges(Range_Double rx, Range_Double ry)
    {
        try
        {
            // Apply the ranges...
            rangeX().setRange(rx);
            rangeY().setRange(ry);

            // Set the desired x
            if (rangeX().rangeValid() && rangeY().rangeValid())
            {
                // Copy range data
                m_transform.setDesiredWorldX(rangeX().rangeMin(), rangeX().rangeMax());
                m_transform.setDesiredWorldY(rangeY().rangeMin(), rangeY().rangeMax());
            }

            // Compute the transform
            m_transform.computeTransform();

            // Repaint the Java Swing control to handle the new transform
            this.repaint();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Method to force the displayed image to be re-created and to
     * refresh the transform to the initial values (moo z)
     */
    public void mooz()
    {
        try
        {
            // Moo the image to match the appearance of any new display lists
            m_image.setRequireDisplay();

            // Clear any desired viewport values
            m_transform.clearDesiredViewport();

            // Recompute the ranges of the display list
            m_image.recomputeAllRanges();

            // Set the desired point range to the range used by the
            // paintables contained in this master image.
            if (rangeX().rangeValid() && rangeY().rangeValid())
            {
                // Adjust the display range
                rangeX().addPercentBuffer(5.0);
                rangeY().addPercentBuffer(5.0);

                // Copy range data
                m_transform.setDesiredWorldX(rangeX().rangeMin(), rangeX().rangeMax());
                m_transform.setDesiredWorldY(rangeY().rangeMin(), rangeY().rangeMax());
            }

            // Set the actual viewport that matches the desired viewport
            m_transform.computeTransform();

            // Repaint the Java Swing control to handle the new transform
            this.repaint();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Method to clear the display list for the Java2D_Widget control.
     */
    public void clearPaintableList()
    {
        try
        {
            // The display list is cleared in place and the image is marked for re-creation, so the
            // removed objects disappear on the next paint.
            m_image.displayList().clear();
            m_image.setRequireDisplay();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Method that adds a new paintable to the list of paintable items
     * for a Java2D_Widget
     * @param paintable The paintable item (e.g. bitmap, text string)
     *                  to add to the paintable object list for this
     *                  Java Swing control.
     * @param supplemental Supplemental value for the paintable data object.
     */
    public void addPaintable(Java2D_PaintableInterface paintable,
                             int supplemental)
    {
        try
        {
            // A null paintable is ignored so the display list never holds a null Paintable.
            if (paintable == null)
            {
                return;
            }

            // Create the paintable object data that contains the pointer to
            // the paintable object, as well as any supplemental material
            Java2D_PaintableObjectData pod = new Java2D_PaintableObjectData();
            pod.Paintable = paintable;
            pod.Supplemental = supplemental;

            // Record the paintable to the display list
            m_image.displayList().add(pod);

            // The master-bitmap image needs to be redisplayed to handle the new object
            m_image.setRequireDisplay();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * This method handles the mouse wheel scroll event for the mouse wheel
     * zoomer.
     */
    protected void handleZoomerWheel()
    {
        try
        {
            // The x and y ranges are changed as requested. The transform is recomputed and a
            // repaint is scheduled even when the rotation is zero.
            if (m_wheelZoomX && m_zoomerWheel.WheelRotation != 0)
            {
                double r = 1.01;
                if (m_zoomerWheel.WheelRotation > 0)
                {
                    r = 1.06;
                }
                else
                {
                    r = 0.94;
                }
                double x1 = this.transform().actualLeft();
                double x2 = this.transform().actualRight();
                double x = m_zoomerWheel.MouseX;
                // Scales each side's distance from x by r, so x stays at the same fraction of the
                // range. With left 0, right 100, x = 25 and r = 1.06, the range becomes -1.5 to
                // 104.5. Positive rotation widens the range by 6% and negative rotation narrows it
                // by 6%.
                double x2p = x + r*(x2-x);
                double x1p = x - r*(x-x1);

                // Set the x range to the zoomed range.
                this.transform().setDesiredWorldX(x1p, x2p);
            }

            if (m_wheelZoomY && m_zoomerWheel.WheelRotation != 0)
            {
                double r = (m_zoomerWheel.WheelRotation > 0) ? 1.06 : 0.94;
                double y1 = this.transform().actualMinY();
                double y2 = this.transform().actualMaxY();
                double y = m_zoomerWheel.MouseY;

                // Set the y range to the zoomed range, scaled about the cursor
                this.transform().setDesiredWorldY(y - r*(y-y1), y + r*(y2-y));
            }

            // Compute the transform, either way
            this.transform().computeTransform();

            // Schedule this control for repainting
            this.repaint();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * This method handles a user event from the rectangular zoomer.
     */
    protected void handleZoomer()
    {
        try
        {
            // While dragging, only a repaint is scheduled so the rectangle can be drawn. The
            // transform changes only once dragging has stopped.
            if (m_zoomerRect.Dragging)
            {
                // Dragging always schedules a repaint
                this.repaint();
            }
            else
            {
                if (m_zoomerRect.RequestMooz)
                {
                    // Moo the transform.  mooz() handles the repaint
                    mooz();
                }
                else
                {
                     // Get the left, right, top, bottom values of the zoom rectangle
                    double minX, maxX, minY, maxY;

                    // Left side is the min of the x values of the mouse down/up coordinates
                    minX = Math.min(m_zoomerRect.StartWorldX, m_zoomerRect.EndWorldX);

                     // Right side is the max of the x values of the mouse down/up coordinates
                    maxX = Math.max(m_zoomerRect.StartWorldX, m_zoomerRect.EndWorldX);

                     // Bottom side is the min of the y values of the mouse down/up coordinates
                        minY = Math.min(m_zoomerRect.StartWorldY, m_zoomerRect.EndWorldY);

                      // Top side is the max of the y values of the mouse down/up coordinates
                    maxY = Math.max(m_zoomerRect.StartWorldY, m_zoomerRect.EndWorldY);

                    // Set the world desired values to the zoomed rectangle
                    transform().setDesiredWorldX(minX, maxX);
                    transform().setDesiredWorldY(minY, maxY);

                    // Compute the transform between the world and the actual
                    transform().computeTransform();

                    // Paint on the Java-Swing control
                    this.repaint();
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * This method is the one that actually implements the method listening
     * for notification of the genericObjectListener event.
     *
     * @param sender   The object that sends the event to the receiver.
     * @param eventData The data, if any, associated with the event.  This
     *                  value can be null to signify no supplemental data
     *                  is available.
     */
    public void handleGenericObjectListener(Object sender, Object eventData)
    {
        try
        {      
            // Dispatch is by the identity of the sending zoomer. Events from other senders are
            // ignored.
            if (sender == m_zoomerRect)
            {
                handleZoomer();
            }

            if (sender == m_zoomerWheel)
            {
                handleZoomerWheel();
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * This method handles a component hidden event
     *
     * @param e ComponentEvent data
     */
    @Override public void componentHidden(ComponentEvent e)
    {
    }

    /**
     * This method handles a move event for the component
     *
     * @param e ComponentEvent data
     */
    @Override public void componentMoved(ComponentEvent e)
    {
    }

    /**
     * This method handles a resize event for the component
     * @param e Event data for the resize event
     */
    @Override public void componentResized(ComponentEvent e)
    {
        try
        {
            // Update the transform
            m_transform.setSize(this.getSize().width, getSize().height);
            m_transform.computeTransform();
            
            // Schedule a repaint (this simply schedules the repaint with
            // the o/s)
            repaint();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * This method handles a component shown event
     *
     * @param e ComponentEvent data
     */
    @Override public void componentShown(ComponentEvent e)
    {
    }

    /**
     * This method is called by any mouse or key event so as to have a single
     * method to call from each of the user-interface listeners.
     */
    protected void handleEvents(Java2D_UserEventOrigin userEventType,
                                MouseWheelEvent mouseWheelEventData,
                                KeyEvent keyEventData,
                                MouseEvent mouseEventData)
    {
        try
        {
            // If the transform is not valid, do nothing
            if (m_transform.transformValid() == false)
            {
                // Events are dropped entirely while the transform is invalid, including the cursor
                // position update.
                return;
            }

            // Clear the control/shift/alt flags
            m_userEventDataWrapper.IsControlDown = false;
            m_userEventDataWrapper.IsShiftDown = false;
            m_userEventDataWrapper.IsAltDown = false;
            
            
            // If the mouse event is not null, this data exists and
            // is used to update the mouse position if this is a mouse
            // wheel event or a mouse event.
            if (mouseEventData != null)
            {
                m_recentCursorX = mouseEventData.getX();
                m_recentCursorY = mouseEventData.getY();

                // Set the event flags for the mouse event
                m_userEventDataWrapper.IsControlDown = mouseEventData.isControlDown();
                m_userEventDataWrapper.IsShiftDown = mouseEventData.isShiftDown();
                m_userEventDataWrapper.IsAltDown = mouseEventData.isAltDown();
            }
            
            if (mouseWheelEventData != null)
            {
                m_recentCursorX = mouseWheelEventData.getX();
                m_recentCursorY = mouseWheelEventData.getY();

                // Set the event flags for the mouse event
                m_userEventDataWrapper.IsControlDown = mouseWheelEventData.isControlDown();
                m_userEventDataWrapper.IsShiftDown = mouseWheelEventData.isShiftDown();
                m_userEventDataWrapper.IsAltDown = mouseWheelEventData.isAltDown();
            }
            
            // Key events never update the cursor, so PixelX and WorldX below come from the last
            // mouse event. Before any mouse event they come from the -999999 placeholder.
            if (keyEventData != null)
            {
                // Set the event flags for the key event
                m_userEventDataWrapper.IsControlDown = keyEventData.isControlDown();
                m_userEventDataWrapper.IsShiftDown = keyEventData.isShiftDown();
                m_userEventDataWrapper.IsAltDown = keyEventData.isAltDown();
            }

            // Initialize the event wrapper data
            m_userEventDataWrapper.UserEventOrigin = userEventType;
            m_userEventDataWrapper.InputKeyEvent = keyEventData;
            m_userEventDataWrapper.InputMouseEvent = mouseEventData;
            m_userEventDataWrapper.InputMouseWheelEvent = mouseWheelEventData;
            // The one wrapper instance is reused for every event, so a consumer that keeps it will
            // see its fields overwritten by the next event.
            m_userEventDataWrapper.Transform = m_transform;
            m_userEventDataWrapper.PixelX = m_recentCursorX;
            m_userEventDataWrapper.PixelY = m_recentCursorY;
            m_userEventDataWrapper.WorldX = m_transform.getWorldFromPixel_X(m_recentCursorX);
            m_userEventDataWrapper.WorldY = m_transform.getWorldFromPixel_Y(m_recentCursorY);

            // Repaint requests are combined, so at most one repaint is scheduled per event however
            // many consumers ask.
            boolean repaintNeeded = false;

            // Handle each active item
            for(int n = 0; n < m_userEventList.size(); n++)
            {
                Java2D_UserEventConsumerBase eventConsumer = m_userEventList.get(n);

                // Update the event consumer actual min/max values
                eventConsumer.Viewport_MinX = m_transform.m_actualLeft;
                eventConsumer.Viewport_MaxX = m_transform.m_actualRight;
                eventConsumer.Viewport_MinY = m_transform.m_actualMinY;
                eventConsumer.Viewport_MaxY = m_transform.m_actualMaxY;

                // Handle the user event
                eventConsumer.handleUserEvent(m_userEventDataWrapper);

                // Does this widget now need to be redisplayed?
                repaintNeeded = repaintNeeded || eventConsumer.NeedsToBePainted;
            }

            // If any of the items requires a repaint, do this
            if (repaintNeeded)
            {
                this.repaint();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Add a event consumer to the default Java Swing control.
     * @param eventConsumer The Java2D_UserEventConsumer object to add
     *              to the list.
     */
    public void addEventConsumer(Java2D_UserEventConsumerBase eventConsumer)
    {
        try
        {
            // A null consumer is ignored. Duplicates are not checked, so adding the same consumer
            // twice makes it handle each event twice.
            if (eventConsumer != null)
            {
                m_userEventList.add(eventConsumer);
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * This method adds a mouse wheel zoom facility for either the 'x' axis
     * or the 'y' axis.
     *
     * @param zoomX This flag, if true, states that the mouse wheel should zoom
     *              the x axis.
     * @param zoomY This flag, if true, states that the mouse wheel should zoom
     *              the y axis.
     */
    public void addZoomerWheel(boolean zoomX, boolean zoomY)
    {
        try
        {
            // Record the zoom event for X or for Y
            m_wheelZoomX = zoomX;
            m_wheelZoomY = zoomY;
            
            // Handle adding this event consumer
            addEventConsumer(m_zoomerWheel);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Add a zoomer to the default Java Swing control.
     */
    public void addZoomer()
    {
        try
        {
            addEventConsumer(m_zoomerRect);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Clear the event consumer list.
     */
    public void clearEventConsumerList()
    {
        m_userEventList.clear();
    }

    /**
     * This method handles a mouse click on the Java Swing control.
     * @param event Event data for the mouse clicked event.
     */
    @Override  public void mouseClicked(MouseEvent event)
    {
        try
        { 
            this.handleEvents(Java2D_UserEventOrigin.MouseClicked, null, null, event);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * This method handles a mouse entering the Java Swing control.
     * @param event Event data for the mouse entered event.
     */
    @Override public void mouseEntered(MouseEvent event)
    {
        try
        {
            // Force the focus onto this Java Swing Widget.  This allows
            // key events to be received
            this.requestFocus();
            
            this.handleEvents(Java2D_UserEventOrigin.MouseEntered, null, null, event);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * This method handles a mouse exiting the Java Swing control.
     * @param event Event data for the mouse exited event.
     */
    @Override public void mouseExited(MouseEvent event)
    {
        try
        {
            this.handleEvents(Java2D_UserEventOrigin.MouseExited, null, null, event);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * This method handles a mouse being pressed on the Java Swing control.
     * @param event Event data for the mouse pressed event.
     */
    @Override public void mousePressed(MouseEvent event)
    {
        try
        {
            this.handleEvents(Java2D_UserEventOrigin.MousePressed, null, null, event);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * This method handles a mouse being released on the Java Swing control.
     * @param event Event data for the mouse released event.
     */
    @Override public void mouseReleased(MouseEvent event)
    {
        try
        {
            this.handleEvents(Java2D_UserEventOrigin.MouseReleased, null, null, event);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Handle the key pressed event (e.g. ctrl-space, shift-s, alt-x)
     * @param event Event data for the key pressed event.
     */
    @Override public void keyPressed(KeyEvent event)
    {
        try
        {
            this.handleEvents(Java2D_UserEventOrigin.KeyPressed, null, event, null);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Handle the key released event (e.g. ctrl-space, shift-s, alt-x)
     * @param event Event data for the key released event.
     */
    @Override public void keyReleased(KeyEvent event)
    {
        try
        {
            this.handleEvents(Java2D_UserEventOrigin.KeyReleased, null, event, null);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Handle the key typed event (e.g. ctrl-space, shift-s, alt-x)
     * @param event Event data for the key typed event.
     */
    @Override public void keyTyped(KeyEvent event)
    {
        try
        {
            this.handleEvents(Java2D_UserEventOrigin.KeyTyped, null, event, null);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * This method handles the mouse being dragged on the Java Swing control.
     * @param event Event data for the mouse dragged event.
     */
    @Override public void mouseDragged(MouseEvent event)
    {
        try
        {
            this.handleEvents(Java2D_UserEventOrigin.MouseDragged, null, null, event);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * This method handles the mouse being moved on the Java Swing control
     * when a mouse button is not pressed.
     * @param event Event data for the mouse moved event.
     */
    @Override public void mouseMoved(MouseEvent event)
    {
        try
        {
            this.handleEvents(Java2D_UserEventOrigin.MouseMoved, null, null, event);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Handles the mouse wheel event for the graph
     * @param event Event data for the mouse wheel event.
     */
    @Override public void mouseWheelMoved(MouseWheelEvent event)
    {
        try
        {
            this.handleEvents(Java2D_UserEventOrigin.MouseWheelMoved, event, null, null);
        }
        catch(Exception error)
        {
             ExceptionMonitor.add(error);
        }
    }
}
