/*
 * Relays mouse-wheel activity to listeners. Move events quietly record the pointer's world
 * position. A wheel event copies its scroll data into public fields and broadcasts this object, so
 * listeners read both the scroll and the last recorded position from it. Nothing is painted.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

public class Java2D_UserEventConsumer_Wheel extends Java2D_UserEventConsumerBase {

  public Java2D_UserEventConsumer_Wheel() {
    super();
  }

  // ---------------------------------------------------------------------------------
  //                           Members start here
  // ---------------------------------------------------------------------------------
  public int ScrollAmount;
  public int ScrollType;
  public int UnitsToScroll;
  public int WheelRotation;
  /**
   * These are world coordinates taken only from move events, not from the wheel event itself. They
   * hold the last MouseMoved position, or zero before any move.
   */
  public double MouseX;
  public double MouseY;

  // ---------------------------------------------------------------------------------
  //                           Methods start here
  // ---------------------------------------------------------------------------------
  @Override
  public void handleUserEvent(Java2D_UserEventDataWrapper eventData) {
    try {
      if (eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseMoved) {
        MouseX = eventData.WorldX;
        MouseY = eventData.WorldY;
      }
      // ---------------------------------------------------------------------------------
      if (eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseWheelMoved) {
        ScrollAmount = eventData.InputMouseWheelEvent.getScrollAmount();
        ScrollType = eventData.InputMouseWheelEvent.getScrollType();
        UnitsToScroll = eventData.InputMouseWheelEvent.getUnitsToScroll();
        // A negative rotation means the wheel turned away from the user. For unit scrolling,
        // getUnitsToScroll is the scroll amount times the rotation, so an amount of 3 and a
        // rotation of -1 give -3.
        WheelRotation = eventData.InputMouseWheelEvent.getWheelRotation();
        broadcast(this, null);
        return;
      }
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /** We do nothing during the paint request. */
  @Override
  public void paint(Java2D_PaintParameter paintParameter) {
  }

  /**
   * Nothing in this class sets NeedsToBePainted, so this only makes sure it reads false after a
   * paint.
   */
  @Override
  public void handleImageJustPainted() {
    try {
      // ---------------------------------------------------------------------------------
      // The scene has just been painted, cleanup
      NeedsToBePainted = false;
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
}
