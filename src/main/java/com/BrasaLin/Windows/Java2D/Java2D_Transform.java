package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Graphics2D;

public class Java2D_Transform {
    //Summary:
    //	This class has methods for transformations between world and pixel coordinates in the X and Y axes.
    //The transform is recomputed lazily whenever it has been invalidated.

    protected boolean m_transformValid = false;
    public boolean transformValid(){
        return m_transformValid;
    }

    public boolean Verbose = false;

    public String ReasonTransformNotValid = "";

    /**
     * Each getter recomputes on demand and throws if the transform still cannot be computed.
     */
    public double scaleX() throws Exception {
        if (!m_transformValid) {
            computeTransform();
        }
        if (!m_transformValid) {
            throw  new Exception("Transform not valid");
        }
        return  m_scaleX;
    }

    public double shiftX() throws Exception {
        if (!m_transformValid) {
            computeTransform();
        }
        if (!m_transformValid) {
            throw  new Exception("Transform not valid");
        }
        return m_shiftX;
    }


    public double scaleY() throws Exception {
        if (!m_transformValid) {
            computeTransform();
        }
        if (!m_transformValid) {
            throw  new Exception("Transform not valid");
        }
        return  m_scaleY;
    }

    public double shiftY() throws Exception {
        if (!m_transformValid) {
            computeTransform();
        }
        if (!m_transformValid) {
            throw  new Exception("Transform not valid");
        }
        return m_shiftY;
    }

    protected double m_scaleX = 1;
    protected double m_shiftX = 0;

    protected double m_scaleY = 1;
    protected double m_shiftY = 0;

    //Reciprocals of the scale factors, used for pixel to world conversion.
    protected double m_inverseScaleX = 1;
    protected double m_inverseScaleY = 1;

    public int getPixelFromWorld_X(double w) throws Exception {
        if (!m_transformValid) {
            computeTransform();
        }
        if (!m_transformValid) {
            throw  new Exception("Transform not valid");
        }
        // The int cast truncates toward zero, so 12.9 gives 12 and -0.5 gives 0.
        return (int)(w * m_scaleX + m_shiftX);
    }

    public int getPixelFromWorld_Y(double w) throws Exception {
        if (!m_transformValid) {
            computeTransform();
        }
        if (!m_transformValid) {
            throw  new Exception("Transform not valid");
        }
        return (int)(w * m_scaleY + m_shiftY);
    }

    public double getWorldFromPixel_X(double pixelX) throws Exception {
        if (!m_transformValid) {
            computeTransform();
        }
        if (!m_transformValid) {
            throw  new Exception("Transform not valid");
        }
        // Multiplies by the stored reciprocal, the exact inverse of the world-to-pixel mapping
        // before truncation.
        return m_inverseScaleX * (pixelX - m_shiftX);
    }

    public double getWorldFromPixel_Y(double pixelY) throws Exception {
        if (!m_transformValid) {
            computeTransform();
        }
        if (!m_transformValid) {
            throw  new Exception("Transform not valid");
        }
        return m_inverseScaleY * (pixelY - m_shiftY);
    }

    //Draws a line given in world coordinates using the current transform.
    public void drawLine(Graphics2D g2d, double x1, double y1, double x2, double y2){
        try {
            // Uses the stored scale and shift as they are; this method does not call
            // computeTransform or check validity.
            int ix1 = (int) (x1 * m_scaleX + m_shiftX);
            int iy1 = (int) (y1 * m_scaleY + m_shiftY);
            int ix2 = (int) (x2 * m_scaleX + m_shiftX);
            int iy2 = (int) (y2 * m_scaleY + m_shiftY);

            g2d.drawLine(ix1, iy1, ix2, iy2);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    public boolean computeTransform(){
        //Summary:
        //	Returns true if successful, otherwise false
        try {
            if (Verbose) {
                System.out.println("enter computeTransform");
            }

            // Cleared first so every early return or exception leaves the transform invalid.
            m_transformValid = false;
            // The reason text is only filled in when Verbose is on; otherwise it stays empty on
            // failure.
            ReasonTransformNotValid = "";

            if (!m_desiredWorldValidY) {
                if (Verbose) {
                    ReasonTransformNotValid = "(m_desiredWorldValidY == false)";
                    System.out.println("computeTransform failed" + ReasonTransformNotValid);
                }
                return false;
            }
            if (!m_desiredWorldValidX) {
                if (Verbose) {
                    ReasonTransformNotValid = "(m_desiredWorldValidX == false)";
                    System.out.println("computeTransform failed" + ReasonTransformNotValid);
                }
                return false;
            }
            if (!m_sizeValid) {
                if (Verbose) {
                    ReasonTransformNotValid = "(m_sizeValid == false)";
                    System.out.println("computeTransform failed" + ReasonTransformNotValid);
                }
                return false;
            }

            // A locked axis replaces the desired range. The locked range is not checked against
            // max > min here.
            double desiredWorldMaximumY = m_desiredWorldMaximumY;
            double desiredWorldMinimumY = m_desiredWorldMinimumY;
            if (m_axisLockedY) {
                desiredWorldMaximumY = m_lockMaxY;
                desiredWorldMinimumY = m_lockMinY;
            }

            double desiredWorldMaximumX = m_desiredWorldMaximumX;
            double desiredWorldMinimumX = m_desiredWorldMinimumX;
            if (m_axisLockedX) {
                desiredWorldMaximumX = m_lockMaxX;
                desiredWorldMinimumX = m_lockMinX;
            }

            // Worked example for size 100 by 100 and world Y 0 to 110: Normal gives scaleY =
            // -99/110 = -0.9 and shiftY = 99, so world 110 lands on row 0 and world 0 on row 99.
            // Inverted gives scaleY = 0.9 and shiftY = 0, so world 0 lands on row 0.
            if (m_technique == Technique.Inverted) { //minimum world Y maps to pixel row 0 (top), maximum to the last row
                m_scaleY = (m_sizeY - 1) / (desiredWorldMaximumY - desiredWorldMinimumY);
                m_shiftY = 0 - m_scaleY * desiredWorldMinimumY;
            } else { //maximum world Y maps to pixel row 0 (top), minimum to the last row
                m_scaleY = -(double) (m_sizeY - 1) / (desiredWorldMaximumY - desiredWorldMinimumY);
                m_shiftY = 0 - m_scaleY * desiredWorldMaximumY;
            }

            m_scaleX = (double) (m_sizeX - 1) / (desiredWorldMaximumX - desiredWorldMinimumX);
                m_shiftX = 0 - m_scaleX * desiredWorldMinimumX;

            // Basemap takes the Normal branch above first, which is why the Y scale is negative
            // and Math.abs is needed before comparing.
            if (m_technique == Technique.Basemap) {
                //Same scale on both axes, centered on the middle of the desired world range.
                double scaleMin = Math.min(m_scaleX, Math.abs(m_scaleY));
                m_scaleY = -scaleMin;
                m_scaleX = scaleMin;

                double centerX = (desiredWorldMaximumX + desiredWorldMinimumX) / 2;
                double centerY = (desiredWorldMaximumY + desiredWorldMinimumY) / 2;

                // The centre uses size/2, not the (size - 1) span used above. Example: size 200 by
                // 100, world 0 to 100 on both axes gives scaleMin = 0.99, shiftX = 100 - 49.5 =
                // 50.5 and shiftY = 50 + 49.5 = 99.5.
                m_shiftX = (double) m_sizeX / 2 - m_scaleX * centerX;
                m_shiftY = (double) m_sizeY / 2 - m_scaleY * centerY;
            }

            m_inverseScaleX = 1.0 / m_scaleX;
            m_inverseScaleY = 1.0 / m_scaleY;
            // Must be set before the getWorldFromPixel calls below; otherwise each call would see
            // an invalid transform and call computeTransform again without end.
            m_transformValid = true;

            m_actualLeft =  getWorldFromPixel_X(0);
            m_actualRight =  getWorldFromPixel_X(m_sizeX-1);
            m_actualTop =  getWorldFromPixel_Y(0);
            m_actualBottom =  getWorldFromPixel_Y(m_sizeY-1);

            // In Normal and Basemap the top value is the larger one, in Inverted the smaller, so
            // min and max are taken explicitly.
            m_actualMinY =  Math.min(m_actualTop, m_actualBottom);
            m_actualMaxY =  Math.max(m_actualTop, m_actualBottom);

            return true;
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
            m_transformValid = false;
            return false;
        }
    }

    protected double m_actualLeft = 0;
    protected double m_actualRight  = 0;

    protected double m_actualTop = 0;
    protected double m_actualBottom  = 0;

    protected double m_actualMinY = 0;
    protected double m_actualMaxY  = 0;

    /**
     * The actual values are 0 until the first successful computeTransform and are not refreshed by
     * these getters.
     */
    public double actualMinY(){
        return m_actualMinY;
    }

    public double actualMaxY(){
        return m_actualMaxY;
    }

    public double actualTop(){
        return m_actualTop;
    }

    public double actualBottom(){
        return m_actualBottom;
    }

    public double actualLeft(){
        return m_actualLeft;
    }

    public double actualRight(){
        return m_actualRight;
    }

    public double actualRangeX(){
        return Math.abs(m_actualRight-m_actualLeft);
    }
    public double actualRangeY(){
        return Math.abs(m_actualBottom-m_actualTop);
    }


    protected boolean m_axisLockedX = false;
    protected double m_lockMinX = 0;
    protected double m_lockMaxX = 0;

    //Summary:
    //	Use to hard lock the axis range at a specific value.
    //If locked on, the locked range is used instead of the desired
    //world range when the transform is computed.
    public void setAxisLockedX(boolean locked, double min, double max){
        m_axisLockedX = locked;
        m_lockMinX = min;
        m_lockMaxX = max;
    }

    protected boolean m_axisLockedY = false;
    protected double m_lockMinY = 0;
    protected double m_lockMaxY = 0;

    //Summary:
    //	Use to hard lock the axis range at a specific value.
    //If locked on, the locked range is used instead of the desired
    //world range when the transform is computed.
    public void setAxisLockedY(boolean locked, double min, double max){
        m_axisLockedY = locked;
        m_lockMinY = min;
        m_lockMaxY = max;
    }

    /**
     * Locks to the visible range from the last computation. setAxisLocked does not clear
     * m_transformValid, so the lock takes effect at the next recompute.
     */
    public void lockCurrentViewport(){
        try {
            setAxisLockedY(true, m_actualMinY, m_actualMaxY);
            setAxisLockedX(true, m_actualLeft, m_actualRight);
        } catch (Exception e) {}
    }

    /**
     * The range arguments are stored but ignored while the axis is unlocked.
     */
    public void unlockCurrentViewport(){
        try {
            setAxisLockedY(false, m_actualMinY, m_actualMaxY);
            setAxisLockedX(false, m_actualLeft, m_actualRight);
        } catch (Exception e) {}
    }

    /**
     * The next computeTransform fails until both desired ranges are set again.
     */
    public void clearDesiredViewport(){
        m_desiredWorldValidX = false;
        m_desiredWorldValidY = false;

        m_transformValid = false;
    }

    protected double m_desiredWorldMinimumX = 0;
    protected double m_desiredWorldMaximumX = 110;
    protected boolean m_desiredWorldValidX = false;

    //Summary:
    //	Invalidates the transform; it is recomputed on next use.
    public void setDesiredWorldX(double min, double max){
        m_transformValid = false;

        m_desiredWorldMinimumX = min;
        m_desiredWorldMaximumX = max;

        double diff = Math.abs(max-min);

        // Valid only when max exceeds min by more than 1e-8; reversed or equal bounds are
        // rejected, not swapped.
        m_desiredWorldValidX = max > min && diff > .00000001;
    }

    public boolean desiredWorldValidX(){
        return m_desiredWorldValidX;
    }

    public double desiredWorldMaximumX(){
        return m_desiredWorldMaximumX;
    }

    public double desiredWorldMinimumX(){
        return m_desiredWorldMinimumX;
    }

    protected double m_desiredWorldMinimumY = 0;
    protected double m_desiredWorldMaximumY = 110;
    protected boolean m_desiredWorldValidY = false;

    //Summary:
    //	Invalidates the transform; it is recomputed on next use.
    public void setDesiredWorldY(double min, double max){
        m_transformValid = false;

        m_desiredWorldMinimumY = min;
        m_desiredWorldMaximumY = max;

        double diff = Math.abs(max-min);

        // Valid only when max exceeds min by more than 1e-8; reversed or equal bounds are
        // rejected, not swapped.
        m_desiredWorldValidY = max > min && diff > .00000001;
    }

    public boolean desiredWorldValidY(){
        return m_desiredWorldValidY;
    }

    public double desiredWorldMaximumY(){
        return m_desiredWorldMaximumY;
    }

    public double desiredWorldMinimumY(){
        return m_desiredWorldMinimumY;
    }

    //Summary:
    //  How the transform is computed:
    //  Normal: the greatest world Y value maps to the top pixel row and the
    //  lowest to the bottom row (negative Y scale).
    //  Inverted: the lowest world Y value maps to the top pixel row and the
    //  greatest to the bottom row (positive Y scale).
    //  Basemap: both axes share the smaller scale factor, the Y axis is
    //  flipped as in Normal, and the world range is centered in the pixel area.
    public enum Technique {
        Basemap,
        Normal,
        Inverted
    }

    protected Technique m_technique = Technique.Normal;

    public void setTechnique(Technique technique){
        m_technique = technique;

        m_transformValid = false;
    }

    public Technique technique(){
        return m_technique;
    }

    protected int m_sizeX = 100;
    protected int m_sizeY = 100;
    protected boolean m_sizeValid = false;

    //Summary:
    //	Invalidates the transform; it is recomputed on next use.
    public void setSize(int sizeX, int sizeY){
        m_transformValid = false;

        m_sizeX = sizeX;
        m_sizeY = sizeY;

        // Each axis needs at least 5 pixels; smaller sizes make computeTransform fail.
        m_sizeValid = m_sizeX >= 5 && m_sizeY >= 5;
    }

    public int sizeY(){
        return m_sizeY;
    }

    public int sizeX(){
        return m_sizeX;
    }

    public boolean sizeValid(){
        return m_sizeValid;
    }

}
