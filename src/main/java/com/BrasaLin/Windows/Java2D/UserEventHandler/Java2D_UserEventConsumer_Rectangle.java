/*
 * Tracks one mouse drag as a rectangle in both pixel and world coordinates and reports it to
 * listeners. A press of the configured button puts the start and end at the same point and turns
 * on dragging. Each drag event moves only the end and may broadcast. Release fixes the end, ends
 * dragging, computes RequestMooz and always broadcasts. Listeners read the public fields of the
 * broadcast object. While dragging, paint draws either the box or a full-width band between the
 * two Y pixels. handleImageJustPainted ends the drag once the scene has been redrawn.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import static java.lang.Math.abs;
import static java.lang.Math.min;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

/**
 * The Java2D_UserEventConsumer_Rectangle paints a draggable rectangle.<br>
 * When the rectangle is released,
 * if the rectangle is too small (less than 5 pixels wide or tall),
 * the RequestMooz (zoom-out) property is set.
 */
public class Java2D_UserEventConsumer_Rectangle extends Java2D_UserEventConsumerBase {

  public Java2D_UserEventConsumer_Rectangle() {
    super();
  }

  // ---------------------------------------------------------------------------------
  //                           Members start here
  // ---------------------------------------------------------------------------------
  public boolean DrawRectangle = false;
  public Color LineColor = Color.BLACK;
  public Stroke LineStroke = new BasicStroke(2);
  public boolean FillRectangle = true;
  public Color FillColor = new Color(192, 192, 255, 128);
  public boolean Dragging = false;
  public boolean BroadcastWhenDragging = true;
  public int MouseButton = MouseEvent.BUTTON3;
  public int StartPixelX, StartPixelY, EndPixelX, EndPixelY;
  public double StartWorldX, StartWorldY, EndWorldX, EndWorldY;
  /**
   * Press and drag events clear this flag and only a release can set it, so listeners see a
   * meaningful value only in the release broadcast.
   */
  public boolean RequestMooz = true;

  // ---------------------------------------------------------------------------------
  //                           Methods start here
  // ---------------------------------------------------------------------------------
  @Override
  public void handleUserEvent(Java2D_UserEventDataWrapper eventData) {
    try {
      // ---------------------------------------------------------------------------------
      if (Dragging == false) {
        // Are we pressing?
        RequestMooz = false;
        // These flags are cleared on every event seen while not dragging, even one that is then
        // ignored, so a stale zoom-out request from the last release does not survive the next
        // event.
        NeedsToBePainted = false;
        if (eventData.UserEventOrigin != Java2D_UserEventOrigin.MousePressed) return;
        // The button is checked only on press, so drag and release events finish the gesture no
        // matter which button they carry.
        if (eventData.InputMouseEvent.getButton() != MouseButton) return;
        // Record the start/end locations
        StartPixelX = eventData.PixelX;
        StartPixelY = eventData.PixelY;
        StartWorldX = eventData.Transform.getWorldFromPixel_X(StartPixelX);
        StartWorldY = eventData.Transform.getWorldFromPixel_Y(StartPixelY);
        // The end starts out equal to the start, so a release with no drag gives a zero-size box
        // and therefore a zoom-out request.
        EndPixelY = eventData.PixelY;
        EndPixelX = eventData.PixelX;
        EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
        EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
        Dragging = true;
        return;
      }
      // ---------------------------------------------------------------------------------
      // Are we dragging?
      if (eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseDragged) {
        RequestMooz = false;
        NeedsToBePainted = true;
        // Record the end location
        EndPixelY = eventData.PixelY;
        EndPixelX = eventData.PixelX;
        EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
        EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
        // With BroadcastWhenDragging off, listeners hear only the release.
        if (BroadcastWhenDragging) broadcast(this, null);
        return;
      }
      // ---------------------------------------------------------------------------------
      // Are we releasing?
      if (eventData.UserEventOrigin != Java2D_UserEventOrigin.MouseReleased) return;
      // On release, RequestMooz is true if either side is under 5 pixels. For example, start
      // (100,100) and end (300,103) give a height of 3, so it is true even though the box is 200
      // pixels wide.
      NeedsToBePainted = false;
      Dragging = false;
      // Record the end location
      EndPixelY = eventData.PixelY;
      EndPixelX = eventData.PixelX;
      EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
      EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
      // Are we ZooMOuting?
      RequestMooz = (abs(EndPixelX - StartPixelX) < 5) || (abs(EndPixelY - StartPixelY) < 5);
      // Either way, I broadcast the message
      broadcast(this, null);
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      // The exception is logged and swallowed, so the fields may be left partly updated from this
      // event.
      ExceptionMonitor.add(ex);
    }
  }

  
  /**
   * When true, paint ignores the X coordinates and fills a horizontal band across the whole view
   * instead of the box.
   */
  public boolean PaintFullWidth = false;
  
  /**
   * If we're dragging, draw the rectangle
   */
  @Override
  public void paint(Java2D_PaintParameter paintParameter) {
    try {
      // ---------------------------------------------------------------------------------
      // Are we dragging?
      if (!Dragging) return;
      // Instantiate a G2D
      Graphics2D g2D = paintParameter.G2D;
      // ---------------------------------------------------------------------------------
      if (PaintFullWidth) {
        // Compute start/end points
        int x0 = 0;
        // The band runs from x 0 across the transform's full width. Its height counts both end
        // rows: start y 40 and end y 10 give y0 10 and h0 31. Only the fill is drawn here and
        // DrawRectangle is not consulted.
        int w0 = paintParameter.Transform.sizeX();
        int y0 = min(StartPixelY, EndPixelY);
        int h0 = 1 + abs(StartPixelY - EndPixelY);
        // Are we paint-filing?
        if (FillRectangle) {
          g2D.setColor(FillColor);
          g2D.fillRect(x0, y0, w0, h0);
        }
      } else {
        
        
        
      
      // Compute start/end points
      int x0 = min(StartPixelX, EndPixelX);
      // The size includes both edge pixels, so x 10 and x 13 give w0 4 whichever end is the start.
      int w0 = 1 + abs(StartPixelX - EndPixelX);
      int y0 = min(StartPixelY, EndPixelY);
      int h0 = 1 + abs(StartPixelY - EndPixelY);
      // Are we paint-drawing?
      if (DrawRectangle) {
        // The outline is drawn first and the fill is painted after it, so the fill colour lies
        // over the inner half of the outline stroke.
        g2D.setColor(LineColor);
        g2D.setStroke(LineStroke);
        g2D.drawRect(x0, y0, w0, h0);
      }
      // Are we paint-filing?
      if (FillRectangle) {
        g2D.setColor(FillColor);
        g2D.fillRect(x0, y0, w0, h0);
      }
      
      } // End the else
      
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void handleImageJustPainted() {
    try {
      // ---------------------------------------------------------------------------------
      // The image has just been created, cleanup
      Dragging = false;
      // Once this runs, later drag or release events fall into the not-dragging branch and are
      // ignored until the next press.
      NeedsToBePainted = false;
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
}
