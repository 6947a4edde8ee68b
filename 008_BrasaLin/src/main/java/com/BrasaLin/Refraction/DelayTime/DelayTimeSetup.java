/*
 * Checks a DelayTimeSettings object against the current RefractionProject at construction and
 * records which polygon side it uses. Settings that are not loaded, or that already hold points,
 * are rejected before anything else runs. The inside and outside flags follow the settings' usage
 * only while the project's options are enabled, and a velocity marker is added when the velocity
 * column and label match. Any exception is passed to ExceptionMonitor and then rethrown, so the
 * caller still sees it.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Refraction.RefractionProject;

// Delay Time Setup Class
public class DelayTimeSetup {
    // Constructor Function
    public DelayTimeSetup(DelayTimeSettings project) throws Exception {
        try {
            // Get Current Pecos Project
            RefractionProject current = RefractionProject.getCurrent();

            // Store Delay Time Settings
            this.settings = project;

            // Check if Settings are Loaded
            if (!this.settings.loaded) {
                // The settings field is already assigned at this point, but both polygon flags are
                // still unset.
                throw new Exception(strings[0]);
            }

            // Check for Existing Points
            if (this.settings.pointCount != 0) {
                throw new Exception(strings[1]);
            }

            // Check if Polygon Type is Inside
            this.inside = false;
            // When options are disabled both flags stay false, whatever the usage says.
            if (current.getOptions().isEnabled()) {
                if (project.usage == PolygonUsage.Inside) {
                    this.inside = true;
                }
            }

            // Check if Polygon Type is Outside
            this.outside = false;
            if (current.getOptions().isEnabled()) {
                // Usage is compared with two different constants, so inside and outside are never
                // both true.
                if (project.usage == PolygonUsage.Outside) {
                    this.outside = true;
                }
            }

            // Check if Velocity Column Matches Velocity Label
            if (this.settings.velocityColumn.equalsIgnoreCase(this.settings.velocityLabel)) {
                // The match ignores case, so a column "VEL" matches a label "vel"; project and
                // this.settings are the same object here.
                MarkerFactory.addMarker(Pecos.getColNameVel(0), this.settings.velocity, project.usage);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // Rethrowing after logging keeps a failed setup from producing a usable instance.
            throw ex;
        }
    }

    // Create Delay Buffer Member
    protected DelayBuffer store = new DelayBuffer();

    // Create Settings Member
    protected DelayTimeSettings settings;

    // Create Polygon Definitions
    protected boolean inside;
    protected boolean outside;
    static {
        String[] ss = new String[2]; int ssi = 0;
        String s2 = ""; int s2i = s2.length(); int i2 = 33;
        for (int i1 = -1; ; ) {
            i1 ++;
            char[] ca = s2.substring(i1, i1 + i2).toCharArray();
            for (int i4 = 0; i4 < ca.length; i4 ++) {
                int k4;
                switch (i4 % 7) {
                    case 0: k4 = 6; break;
                    case 1: k4 = 51; break;
                    case 2: k4 = 28; break;
                    case 3: k4 = 63; break;
                    case 4: k4 = 71; break;
                    case 5: k4 = 116; break;
                    default: k4 = 86; break;
                }
                ca[i4] = (char) (ca[i4] ^ (65 ^ k4));
            }
            String s1 = new String(ca).intern();
            ss[ssi ++] = s1;
            i1 = i1 + i2;
            if (i1 < s2i) i2 = s2.charAt(i1); else break;
        }
        strings = ss;
    }
    /**
     * Holds the two messages thrown by the constructor's load and point-count checks.
     */
    private static final String[] strings;

    // Throwable wrapper method
    private static Exception unwrap(Exception ex) { return ex; }
}
