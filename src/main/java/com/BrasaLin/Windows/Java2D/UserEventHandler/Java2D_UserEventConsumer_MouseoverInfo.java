/*
 * Shows a label next to the pointer with the nearest velocity or count from a tomography profile.
 * handleUserEvent stores the pointer position on each mouse move and requests a repaint. paint
 * then casts the paintable given at construction to the class that ModelType selects, queries it
 * at the stored world position and draws the label at the stored pixel position. A negative result
 * is drawn as a single space instead of a label.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;
import com.BrasaLin.Refraction.Tomography.VNS.TomoProfileV2_VNS;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 *
 * Event consumer that draws the nearest model velocity or count at the mouse position.   
 * 
 */
public class Java2D_UserEventConsumer_MouseoverInfo extends  Java2D_UserEventConsumerBase
{       
    public  int      PixelX;
    public  int      PixelY;    
    public  double   WorldX;
    public  double   WorldY;
      
    /**
     * paint has branches only for TomoVNS and Tomo3D, so DelayTime and Uphole draw nothing.
     */
    public enum ModelType { TomoVNS, Tomo3D, DelayTime, Uphole};
    public enum DisplayType { Velocity, Count};

    protected ModelType m_modelType;
    protected DisplayType m_displayType;
    /**
     * This object must be an instance of the profile class that matches m_modelType; otherwise
     * paint returns without drawing.
     */
    protected Java2D_PaintableInterface m_paintable;

    public Java2D_UserEventConsumer_MouseoverInfo(Java2D_PaintableInterface paintable, ModelType modelType, DisplayType displayType)
    {
        m_paintable = paintable;
        m_modelType = modelType;
        m_displayType = displayType;
    }

    @Override
    public void paint(Java2D_PaintParameter paintParameter)
    {
        try
        {
            // With no paintable there is nothing to query, so no label is drawn.
            if ( m_paintable == null) return;

            String label = " ";

            if ( m_modelType == ModelType.TomoVNS ) {
                // If the paintable is not a TomoProfileV2_VNS, paint returns silently.
                if (! (m_paintable instanceof TomoProfileV2_VNS) ) return;
                TomoProfileV2_VNS profile = (TomoProfileV2_VNS)m_paintable;

                Graphics2D g2        = paintParameter.G2D;
                g2.setColor(Color.BLACK);

                // Any display type other than Velocity takes the count branch.
                if ( m_displayType == DisplayType.Velocity ) {
                    double vel = profile.getNearestVelocity(WorldX, WorldY);
                    // %f prints six decimals, so a velocity of 2500.0 shows as "Vel: 2500.000000".
                    label = String.format("Vel: %f", vel);
                    if (vel < 0) {
                        g2.drawString(" ", PixelX, PixelY);
                    }
                    else {
                        g2.drawString(label, PixelX, PixelY);
                    }
                }
                else {
                    int count = profile.getNearestCount(WorldX, WorldY);
                    label = String.format("Count: %d", count);
                    if (count < 0) {
                        g2.drawString(" ", PixelX, PixelY);
                    }
                    else {
                        g2.drawString(label, PixelX, PixelY);
                    }
                }

            }

            // This is a separate if rather than an else, but it cannot also run for a TomoVNS
            // model because the model type differs.
            if ( m_modelType == ModelType.Tomo3D ) {
                // If the paintable is not a TomoEikonal3DProfile, paint returns silently.
                if (! (m_paintable instanceof TomoEikonal3DProfile) ) return;
                TomoEikonal3DProfile profile = (TomoEikonal3DProfile)m_paintable;

                Graphics2D g2        = paintParameter.G2D;
                g2.setColor(Color.BLACK);

                if ( m_displayType == DisplayType.Velocity ) {
                    double vel = profile.getNearestVelocity(WorldX, WorldY);
                    label = String.format("Vel: %f", vel);
                    if (vel < 0) {
                        g2.drawString(" ", PixelX, PixelY);
                    }
                    else {
                        g2.drawString(label, PixelX, PixelY);
                    }
                }
                else {
                    int count = profile.getNearestCount(WorldX, WorldY);
                    label = String.format("Count: %d", count);
                    if (count < 0) {
                        g2.drawString(" ", PixelX, PixelY);
                    }
                    else {
                        g2.drawString(label, PixelX, PixelY);
                    }
                }
            }

         }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleImageJustPainted() {}
     
    @Override
    public void handleUserEvent(Java2D_UserEventDataWrapper eventData)
    {
        try
        {
            // Only mouse moves update the position; paint keeps using the last stored values until
            // the next move.
            if ( eventData.UserEventOrigin != Java2D_UserEventOrigin.MouseMoved) return;

            PixelX = eventData.PixelX;
            PixelY = eventData.PixelY;
            WorldX = eventData.Transform.getWorldFromPixel_X(PixelX);
            WorldY = eventData.Transform.getWorldFromPixel_Y(PixelY);

            // The repaint request makes paint redraw the label at the new position, using the
            // WorldX and WorldY just set.
            this.NeedsToBePainted = true;
            broadcast(this, null);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
