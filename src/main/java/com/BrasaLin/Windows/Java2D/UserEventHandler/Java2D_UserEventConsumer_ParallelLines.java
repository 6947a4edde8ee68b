package com.BrasaLin.Windows.Java2D.UserEventHandler;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

/**
 * The Java2D_UserEventConsumer_ParallelLines shows multiple lines,
 * drawn parallel to the dragged line.
 */
public class Java2D_UserEventConsumer_ParallelLines extends Java2D_UserEventConsumerBase {

  /**
   * The start point is fixed at the press, and the end point follows every drag and the release.
   * Pixel values drive the tiny-line test, and world values drive the drawn lines.
   */
  public Java2D_UserEventConsumer_ParallelLines() {
    super();
  }

  public Color LineColor = Color.MAGENTA;
  public Stroke LineStroke = new BasicStroke(3);
  public boolean Dragging = false;
  public boolean BroadcastWhenDragging = true;
  public int MouseButton = MouseEvent.BUTTON1;
  public int StartPixelX, StartPixelY, EndPixelX, EndPixelY;
  public double StartWorldX, StartWorldY, EndWorldX, EndWorldY;

  /**
   * <li>Press mouse: record the start point
   * <li>Drag mouse: record the end point
   * <li>Release mouse: record the end point
   *
   * @param eventData (Java2D_UserEventDataWrapper) The event data
   */
  @Override
  public void handleUserEvent(Java2D_UserEventDataWrapper eventData) {
    try {
      // ---------------------------------------------------------------------------------
      if (Dragging == false) {
        // Are we pressing?
        NeedsToBePainted = false;
        // While idle, only a press of MouseButton starts a drag. Every other event returns here
        // with NeedsToBePainted already cleared.
        if (eventData.UserEventOrigin != Java2D_UserEventOrigin.MousePressed) return;
        if (eventData.InputMouseEvent.getButton() != MouseButton) return;
        // Record the start/end locations
        StartPixelX = eventData.PixelX;
        StartPixelY = eventData.PixelY;
        StartWorldX = eventData.Transform.getWorldFromPixel_X(StartPixelX);
        StartWorldY = eventData.Transform.getWorldFromPixel_Y(StartPixelY);
        // The end point starts equal to the start, so a release with no drag gives a zero-length
        // line that the tiny-line test catches.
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
        NeedsToBePainted = true;
        // Record the end location
        EndPixelY = eventData.PixelY;
        EndPixelX = eventData.PixelX;
        EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
        EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
        // if it's a tiny line, it's a click rather than a drag
        TinyLine = (Math.abs(EndPixelX - StartPixelX) < 3) && (Math.abs(EndPixelY - StartPixelY) < 3);
          // A move under 3 pixels on both axes counts as a click. For example, start (100,100) and
          // end (102,98) is tiny, but end (103,100) is not.
          if (TinyLine) {
            Offset = 0.0;
            Azimuth = 0.0;
          } else {
              double run = EndWorldX - StartWorldX;
              double rise = EndWorldY - StartWorldY;
              // Azimuth is the line angle in radians from -PI to PI, and Offset is its world
              // length. For example, run 3000 and rise 4000 give an Offset of 5000.
              Azimuth = atan2(rise, run);
              Offset = sqrt(run * run + rise * rise);
          }
        if (BroadcastWhenDragging) broadcast(this, null);
        return;
      }
      // ---------------------------------------------------------------------------------
      // Are we releasing?
      if (eventData.UserEventOrigin != Java2D_UserEventOrigin.MouseReleased) return;
      // Reaching here means a release. Any other event during a drag has already returned with the
      // drag still open.
      NeedsToBePainted = false;
      Dragging = false;
      // Record the end location
      EndPixelY = eventData.PixelY;
      EndPixelX = eventData.PixelX;
      EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
      EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
      // if it's a tiny line, it's a click rather than a drag
      TinyLine = (Math.abs(EndPixelX - StartPixelX) < 3) && (Math.abs(EndPixelY - StartPixelY) < 3);
        if (TinyLine) {
          Offset = 0.0;
          Azimuth = 0.0;
        } else {
            double run = EndWorldX - StartWorldX;
            double rise = EndWorldY - StartWorldY;
            Azimuth = atan2(rise, run);
            Offset = sqrt(run * run + rise * rise);
        }
      // The release always broadcasts, even for a tiny line, so listeners must check TinyLine.
      broadcast(this, null);
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public boolean TinyLine = true;
  public double Azimuth = 0.0;
  public double Offset = 0.0;
  /**
   * Lines are drawn for i from -TotalLines/2 to TotalLines/2, so 3 draws three lines and 4 draws
   * five.
   */
  public int TotalLines = 3;

  /**
   * The perpendicular gap between neighbouring lines, in world units.
   */
  public double LineSpacing = 5000;

  /**
   * If we're dragging, draw the lines
   */
  @Override
  public void paint(Java2D_PaintParameter paintParameter) {
    try {
      // ---------------------------------------------------------------------------------
      // Are we dragging?
      if (!Dragging) return;

      // If the line is tiny, we don't actually paint because it's like a click event
      if (TinyLine) return;
      // Pickup graphics2D point & TRS
      Graphics2D g2D = paintParameter.G2D;
      // ---------------------------------------------------------------------------------
      // Set up to paint
      g2D.setStroke(LineStroke);
      g2D.setColor(LineColor);
      // ---------------------------------------------------------------------------------
      int halfWay = TotalLines/2;
      double run = EndWorldX - StartWorldX;
      double rise = EndWorldY - StartWorldY;
      double AngleOfLineDrawing = atan2(rise, run);
      // Adding PI/2 turns the direction by 90 degrees, so each step is LineSpacing across the
      // line. For a horizontal drag the step is (0, 5000).
      double runPer = LineSpacing * cos(AngleOfLineDrawing + PI/2.0);
      double risePer = LineSpacing * sin(AngleOfLineDrawing + PI/2.0);
      for (int i = -halfWay; i <= halfWay; i++) {
        double x0 = StartWorldX + i*runPer;
        double y0 = StartWorldY + i*risePer;
        double x1 = EndWorldX + i*runPer;
        double y1 = EndWorldY + i*risePer;
        // Both ends shift by the same step, so every copy stays parallel and the same length. The
        // coordinates passed are world values.
        paintParameter.drawLine(x0, y0, x1, y1);
      }
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * A finished image ends any drag in progress, so the next event must be a fresh press.
   */
  @Override
  public void handleImageJustPainted() {
    try {
      // ---------------------------------------------------------------------------------
      // The image has just been created, cleanup
      Dragging = false;
      NeedsToBePainted = false;
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
}
