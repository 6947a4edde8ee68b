package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

import java.awt.event.MouseEvent;

/** The Java2D_UserEventConsumer_PenMode broadcasts a message
 * when the pen is moved or released while the selected mouse button is depressed.
 */
public class Java2D_UserEventConsumer_PenMode extends Java2D_UserEventConsumerBase {

    /** PenMode is a simple UserEvent consumer that reports the
     * position of the mouse while the selected mouse button is pressed.
     *<br><br>
     * Your broadcast listener will be notified with a reference to <b>this</b>.<br>
     * You can inspect this to see which pixel you're over, and so on.<br>
     * On receiving your broadcast, you can choose to reject it if
     * it's out of scope.
     */
    public Java2D_UserEventConsumer_PenMode() {
        super();
    }

    /** The dragging flag. */
    public boolean Dragging = false;
    /** The broadcast when dragging control flag. */
    public boolean BroadcastWhenDragging = true;
    /** The mouse button we respond to.<br>
     * The button codes are MouseEvent.BUTTON1, MouseEvent.BUTTON2, MouseEvent.BUTTON3.
     */
    public int MouseButton = MouseEvent.BUTTON1;

    /** The pixel of the pen location. */
    public int PixelX, PixelY;
    /** The world of the pen location. */
    public double WorldX, WorldY;
    /** The flag for control key state. */
    public boolean ControlDown;

    /** Handle a user data event.
     * @param eventData (Java2D_UserEventDataWrapper) Access to the user event data
     */
    @Override
    public void handleUserEvent(Java2D_UserEventDataWrapper eventData) {
        try {
            // ---------------------------------------------------------------------------------
            // Are we NOT dragging?
            if (!Dragging) {
                // While idle, only a press of MouseButton starts tracking. The press records the
                // location but neither broadcasts nor updates ControlDown.
                if (eventData.UserEventOrigin != Java2D_UserEventOrigin.MousePressed) return;
                if (eventData.InputMouseEvent.getButton() != MouseButton) return;
                // The world location is converted through this event's transform at the moment the
                // event arrives.
                PixelX = eventData.PixelX;
                PixelY = eventData.PixelY;
                WorldX = eventData.Transform.getWorldFromPixel_X(PixelX);
                WorldY = eventData.Transform.getWorldFromPixel_Y(PixelY);
                Dragging = true;
                return;
            }
            // ---------------------------------------------------------------------------------
            // Are we dragging?
            if (eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseDragged) {
                // Broadcast a message every time the mouse moves.
                // The broadcast carries a reference to this,
                // so listeners can query the location data.
                PixelX = eventData.PixelX;
                PixelY = eventData.PixelY;
                WorldX = eventData.Transform.getWorldFromPixel_X(PixelX);
                WorldY = eventData.Transform.getWorldFromPixel_Y(PixelY);
                Dragging = true;
                // ControlDown is refreshed before the broadcast so it matches this move. Every
                // drag event broadcasts.
                ControlDown = eventData.IsControlDown;
                broadcast(this, null);
                return;
            }

            // Are we releasing?
            if (eventData.UserEventOrigin != Java2D_UserEventOrigin.MouseReleased) return;
            // Reaching here means a release. Other events during a drag are ignored and tracking
            // continues.
            Dragging = false;
            PixelX = eventData.PixelX;
            PixelY = eventData.PixelY;
            WorldX = eventData.Transform.getWorldFromPixel_X(PixelX);
            WorldY = eventData.Transform.getWorldFromPixel_Y(PixelY);
            ControlDown = eventData.IsControlDown;
            // Dragging is already false at this broadcast, so listeners can tell the final point
            // from the drag points.
            broadcast(this, null);
            // ---------------------------------------------------------------------------------
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** We do nothing during the paint request. */
    @Override
    public void paint(Java2D_PaintParameter paintParameter) {
    }

    /** Nothing to clean up after the image has been painted. */
    @Override
    public void handleImageJustPainted() {
    }
}
