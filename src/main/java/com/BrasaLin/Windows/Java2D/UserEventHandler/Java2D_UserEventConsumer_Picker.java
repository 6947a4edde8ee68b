package com.BrasaLin.Windows.Java2D.UserEventHandler;

import static java.lang.Math.abs;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchColors;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * The Java2D_UserEventConsumer_Picker is used to pick time-vs-offset coords.
 */
public class Java2D_UserEventConsumer_Picker extends Java2D_UserEventConsumerBase {

  /**
   * Constructor.
   */
  public Java2D_UserEventConsumer_Picker() {
    super();
  }

  // ---------------------------------------------------------------------------------
  //                           Members start here
  // ---------------------------------------------------------------------------------
  /** The apply LMO flag. */
  public boolean ApplyLMO = false;
  /** The LMO velocity. */
  public double VelLMO = 100.0;
  /** The refractor number. */
  public int Refractor = 1;
  /** The dragging flag. */
  public boolean Dragging = false;
  /** The broadcast when dragging control flag. */
  public boolean BroadcastWhenDragging = true;
  /** The mouse button to listen for. */
  public int MouseButton = MouseEvent.BUTTON1;
  /** The starting pixel X location. */
  public int StartPixelX;
  /** The starting pixel Y location. */
  public int StartPixelY;
  /** The ending pixel X location. */
  public int EndPixelX;
  /** The ending pixel Y location. */
  public int EndPixelY;
  /** The starting world X location. */
  public double StartWorldX;
  /** The starting world Y location. */
  public double StartWorldY;
  /** The ending world X location. */
  public double EndWorldX;
  /** The ending world Y location. */
  public double EndWorldY;
  /** The minimum offset. */
  public double MinOff;
  /** The maximum offset. */
  public double MaxOff;
  /** The time at the minimum offset. */
  public double MinTime;
  /** The time at the maximum offset. */
  public double MaxTime;
  /** The stuff OK flag. */
  public boolean StuffOK = false;
  /** The velocity. */
  public double Velocity = 0.0;
  /** The delay time. */
  public double DelayTime = 0.0;

  // ---------------------------------------------------------------------------------
  //                           Methods start here
  // ---------------------------------------------------------------------------------

  /**
   * Compute the velocity and delay time of the picked line.
   */
  protected void computeStuff() {
    try {
      // StuffOK stays false unless every check passes. Velocity and DelayTime keep their last
      // values, so read them only when StuffOK is true.
      StuffOK = false;
      // The ends are ordered by pixel X. Equal X takes the start as the minimum.
      if (StartPixelX <= EndPixelX) {
        MinOff = StartWorldX;
        MaxOff = EndWorldX;
        MinTime = StartWorldY;
        MaxTime = EndWorldY;
      } else {
        MaxOff = StartWorldX;
        MinOff = EndWorldX;
        MaxTime = StartWorldY;
        MinTime = EndWorldY;
      }
      if (ApplyLMO) {
        // With LMO on, 1000*offset/VelLMO is added to each time. For example, offset 500 at VelLMO
        // 100 adds 5000.
        MinTime = MinTime + 1000 * MinOff / VelLMO;
        MaxTime = MaxTime + 1000 * MaxOff / VelLMO;
      }

      // A drag under 4 pixels in X gives no result. A time span under 1e-6 gives none either,
      // which also keeps the next division off zero.
      if (abs(EndPixelX - StartPixelX) < 4) return;
      if (abs(MaxTime - MinTime) < 0.000001) return;
      // For offsets 200..1200 and times 200..700, Velocity = 1000*1000/500 = 2000 and DelayTime =
      // 0.5*(200 - 1000*200/2000) = 50.
      Velocity = 1000 * (MaxOff - MinOff) / (MaxTime - MinTime);
      DelayTime = 0.5 * (MinTime - 1000 * MinOff / Velocity);

      StuffOK = true;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      // Any exception leaves no valid result.
      StuffOK = false;
    }
  }

  /**
   * Handle the User's event.<br>
   * <li>Press mouse: record the start point
   * <li>Drag mouse: record the end point
   * <li>Release mouse: record the end point
   */
  @Override
  public void handleUserEvent(Java2D_UserEventDataWrapper eventData) {
    try {
      // ---------------------------------------------------------------------------------
      if (Dragging == false) {
        // Are we pressing?
        NeedsToBePainted = false;
        if (eventData.UserEventOrigin != Java2D_UserEventOrigin.MousePressed) return;
        if (eventData.InputMouseEvent.getButton() != MouseButton) return;
        // Record the start/end locations
        StartPixelX = eventData.PixelX;
        StartPixelY = eventData.PixelY;
        StartWorldX = eventData.Transform.getWorldFromPixel_X(StartPixelX);
        StartWorldY = eventData.Transform.getWorldFromPixel_Y(StartPixelY);
        EndPixelY = eventData.PixelY;
        EndPixelX = eventData.PixelX;
        EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
        EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
        Dragging = true;
        // This also runs at the press, where the zero-length line leaves StuffOK false.
        computeStuff();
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
        computeStuff();
        if (BroadcastWhenDragging) broadcast(this, null);
        return;
      }
      // ---------------------------------------------------------------------------------
      // Are we releasing?
      if (eventData.UserEventOrigin != Java2D_UserEventOrigin.MouseReleased) return;
      NeedsToBePainted = false;
      Dragging = false;
      // Record the end location
      EndPixelY = eventData.PixelY;
      EndPixelX = eventData.PixelX;
      EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
      EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
      computeStuff();
      broadcast(this, null);
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * If we're dragging, draw the line
   */
  @Override
  public void paint(Java2D_PaintParameter paintParameter) {
    try {
      // ---------------------------------------------------------------------------------
      // Are we dragging?
      if (!Dragging) {
        return;
      }
      // Recomputed here so the label matches the current end points even when paint runs without a
      // new event.
      computeStuff();
      // ---------------------------------------------------------------------------------
      // Pickup graphics2D point & TRS
      Graphics2D g2D = paintParameter.G2D;
      g2D.setColor(BranchColors.solidColor(Refractor));
      // ---------------------------------------------------------------------------------
      g2D.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
      // The line is drawn in pixel coordinates, and its colour follows the refractor number.
      g2D.drawLine(EndPixelX, EndPixelY, StartPixelX, StartPixelY);
      // ---------------------------------------------------------------------------------
      if (StuffOK) {
        // The label sits 40 pixels right of and 40 pixels above the midpoint. Ends at x 100 and
        // 300 and y 200 and 400 put it at (240, 260).
        int midX = 40 + (EndPixelX + StartPixelX) / 2;
        int midY = -40 + (EndPixelY + StartPixelY) / 2;
        g2D.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
        // Velocity is truncated, and DelayTime is rounded half up for positive values, so 49.6
        // shows as 50.
        String S = String.format("V=%d  DT=%d", (int) Velocity, (int) (0.5 + DelayTime));
        g2D.drawString(S, midX, midY);
      }
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * A finished image ends the drag, so the line and label stop painting.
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
