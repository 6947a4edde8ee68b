/*
 * Holds the user's choices for one delay-time model modification: which refractor and quantity to
 * change, the method, each method's parameters, and a follow-up option. The constructor loads the
 * branch count and project polygon, and getModDesc turns the current choices into a one-line
 * summary.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

public class DelayTimeModel_ModInfo {

        /**
         * The default of 1 stays if loading from the project fails.
         */
        public int MaxBranch = 1;
        public Java2D_Polygon Polygon;
        public enum FollowupOptions { Nothing, ModifyWeathering, ModifyElevations }
        public FollowupOptions Follow = FollowupOptions.Nothing;
        public String FollowDescription = "";
        public int Refractor = 0;
        public boolean ModifyVelocity = false;
        public boolean ModifyElevation = false;
        public boolean ModifyDelayTime = false;
        public String Description = "";

        /**
         * Expected to hold one of the Mod_ labels below; getModDesc compares it with them ignoring
         * case, and a null value makes it return ERROR.
         */
        public String ModificationMethod = "";
        /**
         * These labels serve both as display text and as the values matched against
         * ModificationMethod.
         */
        public String Mod_None = "Do not modify";
        public String Mod_Constant = "Set to a constant";
        public String Mod_GridSmooth = "Grid-based smoothing";
        public String Mod_Clip = "Clip to range";
        public String Mod_PolygonEdit = "Edit using polygon";
        public String Mod_ImportColumn = "Import database column";
        public String Mod_UpholeCompute = "Compute with uphole info";
        public String Mod_Percent = "Set to a percent";
        public String ImportColumn = "";
        /**
         * Chooses the polygon-edit wording: true cuts inside and interpolates, false cuts outside
         * and extrapolates.
         */
        public boolean CutInside = true;
        public double UpholeMin = 0.0;
        public double UpholeMax = 0.0;
        public double ClipMin = 0.0;
        public double ClipMax = 0.0;
        /**
         * Inside or Outside adds a polygon note to the clip description; NotUsed adds nothing.
         */
        public PolygonUsage ClipPolygon = PolygonUsage.NotUsed;
        public double Percent = 60.0;
        public double ConstantValue = 0.0;
        public PolygonUsage ConstantPolygon = PolygonUsage.NotUsed;
        public double SmoothRadius = 0.0;
        public PolygonUsage SmoothPolygon = PolygonUsage.NotUsed;
        public boolean SmoothUseWeight = false;
        public String SmoothColumn;

        public DelayTimeModel_ModInfo() {
            try {
                reloadInitialData();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * Can be called again to refresh the branch count and polygon; on failure, fields not yet
         * assigned keep their earlier values.
         */
        public void reloadInitialData() {
            try {
                var p = RefractionStaticsProject.singleton();
                MaxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
                Polygon = p.polygon();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        // Creates a text description of the modifications above.
        public String getModDesc() {
            try {
                // The method label starts the text and each matching branch appends its
                // parameters; importing a column replaces the label instead.
                var s = ModificationMethod;
                if (ModificationMethod.equalsIgnoreCase(Mod_ImportColumn))
                    s = String.format("Import column %s", ImportColumn);
                if (ModificationMethod.equalsIgnoreCase(Mod_UpholeCompute))
                        s += ", compute using uphole information";
                if (ModificationMethod.equalsIgnoreCase(Mod_PolygonEdit)) {
                    if (CutInside)
                        s += ", cut inside polygon and interpolate";
                    else
                        s += ", cut outside polygon and extrapolate";
                }
                // For example, clipping with ClipMin 1.0, ClipMax 5.0 and ClipPolygon Inside gives
                // "Clip to range, 1.0 to 5.0, inside polygon".
                if (ModificationMethod.equalsIgnoreCase(Mod_Clip)) {
                    s += ", " + Double.toString(ClipMin)
                            + " to " + Double.toString(ClipMax);
                    if (ClipPolygon == PolygonUsage.Inside)
                        s += ", inside polygon";
                    if (ClipPolygon == PolygonUsage.Outside)
                        s += ", outside polygon";
                }
                if (ModificationMethod.equalsIgnoreCase(Mod_GridSmooth)) {
                    s += ", radius = " + Double.toString(SmoothRadius);
                    if (SmoothPolygon == PolygonUsage.Inside)
                        s += ", inside polygon";
                    if (SmoothPolygon == PolygonUsage.Outside)
                        s += ", outside polygon";
                }
                if (ModificationMethod.equalsIgnoreCase(Mod_Constant)) {
                    s += ", value = " + Double.toString(ConstantValue);
                    if (ConstantPolygon == PolygonUsage.Inside)
                        s += ", inside polygon";
                    if (ConstantPolygon == PolygonUsage.Outside)
                        s += ", outside polygon";
                }
                return s;
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                // Failures are logged and reported to the caller as the text ERROR.
                return "ERROR";
            }
        }
    }
