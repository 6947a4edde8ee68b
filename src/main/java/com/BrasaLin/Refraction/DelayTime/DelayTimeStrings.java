/*
 * Builds, once, a table of database column names for twenty layers by appending the layer number
 * to fixed roots, and looks them up by layer through a shared instance. It also holds fixed action
 * key strings.
 */
package com.BrasaLin.Refraction.DelayTime;

// This class defines strings used for delay-time processing.
// It also defines default names for the database columns.

public class DelayTimeStrings {

    /**
     * Fixed key strings for delay-time processing steps and options.
     */
    public static final String Action_RunDelayTime = "RunDelayTime";
    public static final String Action_RunSimpleVelocityAnalysis = "RunSimpleVelocityAnalysis";
    public static final String Action_RunVelocityUpdate_Slope = "RunVelocityUpdate_Slope";
    public static final String Action_RunVelocityUpdate_CMPDT = "RunVelocityUpdate_CMPDT";
    public static final String Action_OuterLoopCount = "OuterLoopCount";
    public static final String Action_NumDelayTimeIterations = "NumDelayTimeIterations";

    public static final String Action_AlwaysUseUserBranch = "AlwaysUseUserBranch";

    public static final String Root_Velocity = "dta_Velocity";
    public static final String Root_DelayTime = "dta_DelayTime";
    public static final String Root_Elevation = "dta_Elevation";
    public static final String Root_Thickness = "dta_Thickness";

    /**
     * Column names for one layer, one per quantity.
     */
    protected class Layer {
        String Velocity;
        String DelayTime;
        String Elevation;
        String Thickness;
    }

    /**
     * Twenty entries, so valid layer numbers are 0 to 19; any other number throws
     * ArrayIndexOutOfBoundsException in the getters.
     */
    public Layer[] m_layer = new Layer[20];
    protected static DelayTimeStrings m_singleton = null;

    // This list limits the possible number of refractors.
    protected DelayTimeStrings() {
        for (var n = 0; n < m_layer.length; n++) {
            m_layer[n] = new Layer();
            // Each name is a root followed by the layer number: layer 3 gives dta_DelayTime3 and
            // dta_Velocity3.
            m_layer[n].DelayTime = Root_DelayTime + Integer.toString(n);
            m_layer[n].Velocity = Root_Velocity + Integer.toString(n);
            m_layer[n].Elevation = Root_Elevation + Integer.toString(n);
            m_layer[n].Thickness = Root_Thickness + Integer.toString(n);
        }
    }

    /**
     * Created on the first call and reused afterwards; if construction throws, the trace is
     * printed and null is returned.
     */
    public static DelayTimeStrings singleton() {
        try {
            if (m_singleton == null)
                m_singleton = new DelayTimeStrings();
            return m_singleton;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getVelocity(int layer) {
        return m_layer[layer].Velocity;
    }

    /**
     * Static shortcuts route through the shared instance, so callers need not hold one.
     */
    public static String velocity(int layer) {
        return singleton().getVelocity(layer);
    }

    public String getElevation(int layer) {
        return m_layer[layer].Elevation;
    }

    public static String elevation(int layer) {
        return singleton().getElevation(layer);
    }

    public String getThickness(int layer) {
        return m_layer[layer].Thickness;
    }

    public static String thickness(int layer) {
        return singleton().getThickness(layer);
    }

    public String getDelayTime(int layer) {
        return m_layer[layer].DelayTime;
    }

    public static String delayTime(int layer) {
        return singleton().getDelayTime(layer);
    }
}
