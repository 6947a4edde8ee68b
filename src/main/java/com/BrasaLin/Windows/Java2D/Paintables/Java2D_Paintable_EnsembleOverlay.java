/*
 * Draws an ensemble's acquisition geometry on a Java2D map. In the bin modes it draws a small dot
 * at each trace's Trace table CdpX and CdpY values. In ShotReceiver mode it reads shot and
 * receiver coordinates from the columns named ColumnX and ColumnY in the Shot and Receiver tables.
 * It then draws either shot-to-receiver lines or receiver dots followed by shot dots, and the
 * table being picked can be shown as a single large dot. Afterwards drawMouseTrace highlights any
 * visible trace whose shot and receiver IDs match the mouse IDs. Every setting is a public field
 * read at paint time, and neither range method adds any extent.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Set of ensemble geometry overlay paintable
 */
public class Java2D_Paintable_EnsembleOverlay implements Java2D_PaintableInterface
    {
    // ---------------------------------------------------------------------------------------------
    // inner class
    public enum DisplayType
        {
        /**
         * ShotReceiver is the default. Bin3D and Bin2D both go to paintBin and are drawn the same
         * way.
         */
        ShotReceiver,
        Bin3D,
        Bin2D
        };
    public DisplayType Display = DisplayType.ShotReceiver;
    
    // ---------------------------------------------------------------------------------------------
    // public members
    public Ensemble m_ensemble = null;
    /**
     * The same two column names are looked up in both the Shot and Receiver tables. A table that
     * lacks either name is not drawn.
     */
    public String ColumnX = "";
    public String ColumnY = "";
    public int Size = 7;
    public boolean UseColorScale = false;
    /**
     * Alpha 128 makes the dots translucent, so overlapping dots darken. ReceiverColor also colors
     * the bin dots.
     */
    public Color ShotColor = new Color(0, 0, 0, 128);
    public Color ReceiverColor = new Color(0, 0, 0, 128);
    public Color LineColor = Color.BLACK;
    public Color MouseLineColor = Color.GREEN;
    
    /**
     * Java2D_Paint recomputes this from PickPlane and ForceDrawLines every time, so a value
     * assigned from outside is overwritten.
     */
    public boolean DrawLine = false;
    /**
     * Draw gates only the small per-trace dots; the single large dot is drawn even when Draw is
     * false.
     */
    public boolean Draw = true;
    
    /**
     * Offset switches the display to lines. Shot or Receiver picks which table may get the large
     * dot.
     */
    public PickPlaneEnum PickPlane = PickPlaneEnum.Shot;
    
    /**
     * The mouse highlight runs only when both IDs are non-negative, and the -9999 defaults keep it
     * off.
     */
    public int MouseShotID = -9999;
    public int MouseReceiverID = -9999;
    
    // ---------------------------------------------------------------------------------------------
    // protected methods
    /**
     * Overlay the shot-receiver line of the trace matching the mouse ID tuple
     * @param paintParameter
     * @param supplementalData
     */
    protected void drawMouseTrace(final Java2D_PaintParameter paintParameter, final int supplementalData)
        {
        try
            {
            if (MouseReceiverID < 0)
                return;
            if (MouseShotID < 0)
                return;
            // Both ID columns must exist, or nothing is highlighted.
            if (!m_ensemble.dictionary().containsEntry("Shot", "ShotID"))
                return;
            if (!m_ensemble.dictionary().containsEntry("Receiver", "ReceiverID"))
                return;
            
            int indexShotID = m_ensemble.dictionary().getEntryIndex("Shot", "ShotID");
            int indexReceiverID = m_ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
            
            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;
            
            final double scaleX = transform.scaleX();
            final double shiftX = transform.shiftX();

            final double scaleY = transform.scaleY();
            final double shiftY = transform.shiftY();
            
            // Unlike the ID columns, these coordinate entries are not checked with containsEntry
            // first. Any exception ends the highlight through the catch below.
            int indexRecX = m_ensemble.dictionary().getEntryIndex("Receiver", ColumnX);
            int indexRecY = m_ensemble.dictionary().getEntryIndex("Receiver", ColumnY);
            
            int indexShotX = m_ensemble.dictionary().getEntryIndex("Shot", ColumnX);
            int indexShotY = m_ensemble.dictionary().getEntryIndex("Shot", ColumnY);
            
            // predraw stuff
            g2d.setColor(MouseLineColor);
            // The stroke and color are set once before the loop, so every matching trace uses
            // them. Stroke_3 draws the highlight apart from the Stroke_1 lines.
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
            
            for (int n = 0; n < m_ensemble.traceCount(); n++)
                {
                EnsembleTrace trace = m_ensemble.trace(n);
                
                if (trace.PlotData.Visible)
                    {
                    int recID = trace.header().getInt(indexReceiverID);
                    int shotID = trace.header().getInt(indexShotID);
                    
                    // The nested ifs act as a logical AND. Every visible trace that matches is
                    // drawn, not just the first.
                    if (recID == MouseReceiverID)
                    if (shotID == MouseShotID)
                        {
                        // draw a stroke
                        double sx = trace.header().getDouble(indexShotX);
                        double sy = trace.header().getDouble(indexShotY);
                        double rx = trace.header().getDouble(indexRecX);
                        double ry = trace.header().getDouble(indexRecY);

                        // transform.drawLine maps the world coordinates itself, which is why the
                        // scale and shift read above are not used here.
                        transform.drawLine(g2d, sx, sy, rx, ry);
                        }
                    }
                }
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    // -----------------------------------------------------------------------------------
    // Java2D_Paintable implementation
    
    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData)
        {
        // Always reports the image as clean.
        return false;  // assume the image is not dirty
        }
    
    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData)
        {
        // Level 1 is the only level that Java2D_Paint draws.
        return 1; // paint the paintable in its entirety
        }
    
    /**
     * Bin paint method
     * @param paintParameter
     * @param supplementalData
     */
    protected void paintBin(final Java2D_PaintParameter paintParameter, final int supplementalData)
        {
        try
            {
            // Bin mode needs both CdpX and CdpY in the Trace table, or nothing is drawn.
            boolean ok = m_ensemble.dictionary().containsEntry("Trace", "CdpX");
            ok = ok && m_ensemble.dictionary().containsEntry("Trace", "CdpY");
            if (!ok)
                return;
            
            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;
            
            final double scaleX = transform.scaleX();
            final double shiftX = transform.shiftX();

            final double scaleY = transform.scaleY();
            final double shiftY = transform.shiftY();

            int indexX = m_ensemble.dictionary().getEntryIndex("Trace", "CdpX");
            int indexY = m_ensemble.dictionary().getEntryIndex("Trace", "CdpY");
            
            // Bin dots use a fixed 5-pixel size that does not follow Size. With h at 2, each oval
            // spans ix-2 to ix+2.
            int s = 5;
            int h = s / 2;
            
            g2d.setColor(ReceiverColor);
            
            for (int n = 0; n < m_ensemble.traceCount(); n++)
                {
                EnsembleTrace trace = m_ensemble.trace(n);
                // When DrawBinDotsEvenIfTraceNotVisible is set, hidden traces are drawn as well.
                // The other modes draw only visible traces.
                if (trace.PlotData.Visible || DrawBinDotsEvenIfTraceNotVisible)
                    {
                    double x = trace.header().getDouble(indexX);
                    double y = trace.header().getDouble(indexY);

                    int ix = (int) (scaleX * x + shiftX);
                    int iy = (int) (scaleY * y + shiftY);
                    
                    g2d.fillOval(ix - h, iy - h, s, s);
                    }
                }
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    // ---------------------------------------------------------------------------------------------
    // parameters
    public boolean DrawBinDotsEvenIfTraceNotVisible = false;
    /**
     * When true, the picked table is drawn as one 15-pixel dot at the first visible trace, instead
     * of a dot for each trace.
     */
    public boolean DrawMassiveDot = true;
    /**
     * This forces line mode on any pick plane, which also turns off every dot.
     */
    public boolean ForceDrawLines = false;
    
    @Override
    public void Java2D_Paint(final Java2D_PaintParameter paintParameter, final int supplementalData)
        {
        try
            {
            if (m_ensemble == null)
                return;
            
            // only paint when supplied by level 1
            if (paintParameter.PaintLevel != 1)
                return;
            
            // check for special
            if (Display == DisplayType.Bin3D || Display == DisplayType.Bin2D)
                {
                // Bin modes return here, so they skip the shot and receiver drawing and the mouse
                // highlight.
                paintBin(paintParameter, supplementalData);
                return;
                }

            boolean recOkay = m_ensemble.dictionary().containsEntry("Receiver", ColumnX);
            recOkay = recOkay && m_ensemble.dictionary().containsEntry("Receiver", ColumnY);
            
            boolean shotOkay = m_ensemble.dictionary().containsEntry("Shot", ColumnX);
            shotOkay = shotOkay && m_ensemble.dictionary().containsEntry("Shot", ColumnY);
            
            boolean drawLittleShots = false;
            boolean drawBigShot = false;
            // In line mode no dots are drawn. Otherwise, take PickPlane Shot with DrawMassiveDot
            // set: the shots become one big dot, and the receivers are small dots if Draw is on.
            final boolean offsetPlane = PickPlane == PickPlaneEnum.Offset;
            DrawLine = offsetPlane || ForceDrawLines;
            if (shotOkay && !DrawLine)
                {
                if (PickPlane == PickPlaneEnum.Shot)
                    {
                    if (DrawMassiveDot)
                        drawBigShot = true;
                    else
                        drawLittleShots = Draw;
                    }
                else
                    {
                    // When the pick plane is not Shot, shots always get small dots, gated by Draw.
                    drawLittleShots = Draw;
                    }
                }
                
            
            boolean drawLittleRecs = false;
            boolean drawBigRec = false;
            if (recOkay && !DrawLine)
                {
                if (PickPlane == PickPlaneEnum.Receiver)
                    {
                    if (DrawMassiveDot)
                        drawBigRec = true;
                    else
                        drawLittleRecs = Draw;
                    }
                else
                    {
                    drawLittleRecs = Draw;
                    }
                }
            
            // ID's
            int indexShotID = -9999;
            int indexRecID = -9999;
            
            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;
            
            final double scaleX = transform.scaleX();
            final double shiftX = transform.shiftX();

            final double scaleY = transform.scaleY();
            final double shiftY = transform.shiftY();

            // The -9999 placeholders remain only when a table check failed, and every draw flag
            // that would read them is then false.
            int indexRecX = -9999;
            int indexRecY = -9999;
            int indexShotX = -9999;
            int indexShotY = -9999;
            
            if (recOkay)
                {
                indexRecX = m_ensemble.dictionary().getEntryIndex("Receiver", ColumnX);
                indexRecY = m_ensemble.dictionary().getEntryIndex("Receiver", ColumnY);
                }
            
            if (shotOkay)
                {
                indexShotX = m_ensemble.dictionary().getEntryIndex("Shot", ColumnX);
                indexShotY = m_ensemble.dictionary().getEntryIndex("Shot", ColumnY);
                }
            
            // draw lines?
            if (DrawLine && recOkay && shotOkay)
                {
                // predraw stuff
                g2d.setColor(LineColor);
                // Stroke_1 stays set for the dot passes that follow, though fillOval does not use
                // a stroke.
                g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
                
                for (int n = 0; n < m_ensemble.traceCount(); n++)
                    {
                    EnsembleTrace trace = m_ensemble.trace(n);
                    if (trace.PlotData.Visible)
                        {
                        double sx = trace.header().getDouble(indexShotX);
                        double sy = trace.header().getDouble(indexShotY);
                        double rx = trace.header().getDouble(indexRecX);
                        double ry = trace.header().getDouble(indexRecY);

                        transform.drawLine(g2d, sx, sy, rx, ry);
                        }
                    }
                }
            
            // force some limits
            Size = Math.max(Size, 3);
            // The clamped value is written back to the public field.
            Size = Math.min(Size, 21);
            
            // do the receivers?
            if (drawLittleRecs || drawBigRec)
                {
                // predraw stuff
                g2d.setColor(ReceiverColor);
                
                int s;
                int h;
                // The big dot is 15 pixels with h at 7. A small dot uses Size, so Size 7 gives h 3
                // and the dot spans ix-3 to ix+3.
                if (drawBigRec)
                    {
                    s = 15;
                    h = s /2;
                    }
                else
                    {
                    s = Size;
                    h = Size / 2;
                    }
                
                for (int n = 0; n < m_ensemble.traceCount(); n++)
                    {
                    EnsembleTrace trace = m_ensemble.trace(n);
                    if (trace.PlotData.Visible)
                        {
                        double x = trace.header().getDouble(indexRecX);
                        double y = trace.header().getDouble(indexRecY);

                        int ix = (int) (scaleX * x + shiftX);
                        int iy = (int) (scaleY * y + shiftY);
                        
                        g2d.fillOval(ix - h, iy - h, s, s);
                        // one big dot is enough, stop after the first visible trace
                        if (drawBigRec)
                            n = 100000;
                        }
                    }
                }
            
            // do the shots?
            if (drawLittleShots || drawBigShot)
                {
                // predraw stuff
                g2d.setColor(ShotColor);
                
                // Shots are drawn after receivers, so shot dots sit on top where the two overlap.
                int s;
                int h;
                if (drawBigShot)
                    {
                    s = 15;
                    h = s /2;
                    }
                else
                    {
                    s = Size;
                    h = Size / 2;
                    }
                
                for (int n = 0; n < m_ensemble.traceCount(); n++)
                    {
                    EnsembleTrace trace = m_ensemble.trace(n);
                    if (trace.PlotData.Visible)
                        {
                        double x = trace.header().getDouble(indexShotX);
                        double y = trace.header().getDouble(indexShotY);

                        int ix = (int) (scaleX * x + shiftX);
                        int iy = (int) (scaleY * y + shiftY);
                        
                        g2d.fillOval(ix - h, iy - h, s, s);
                        // one big dot is enough, stop after the first visible trace
                        if (drawBigShot)
                            n = 100000;
                        }
                    }
                }
            
            // maybe overlay the mouse trace
            drawMouseTrace(paintParameter, supplementalData);
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    /**
     * Adds nothing to the world range, so this overlay never widens the view.
     */
    @Override
    public void Java2D_RangeWorld(final Range_Double rangeX, final Range_Double rangeY, final int supplementalData)
        {
        }
    
    /**
     * Adds nothing to the color range, and the color wrapper is never used for drawing here.
     */
    @Override
    public void Java2D_RangeColor(final Range_Double rangeC, final int supplementalData)
        {
        }
    
    /**
     * Nothing is drawn per datum.
     */
    @Override
    public void Java2D_PaintDatum(final Java2D_PaintParameter paintParameter)
        {
        }
    }
