/*
 * Samples surface and refractor elevations and velocities along a straight line between two world
 * points, and draws them as a map line or as depth or velocity profiles. setLocation stores the
 * endpoints, derives the line length and sample spacing, and calls compute. compute reads the
 * project's shot and receiver tables and fills 200 samples per branch by inverse-squared-distance
 * weighting of live stations. The paint and range methods then use the stored arrays, choosing the
 * plot by matching supplementalData against PlotType ordinals. m_worldOK gates both computing and
 * painting, while m_valid gates range reporting and is set only after a compute finishes without
 * an exception.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchColors;

import java.awt.Color;
import java.awt.Graphics2D;

public class DelayTimeModelProfiler implements Java2D_PaintableInterface {

    // Member variables.
    protected double m_startWorldX;
    protected double m_startWorldY;
    protected double m_endWorldX;
    protected double m_endWorldY;
    /**
     * Straight-line distance between the endpoints, used as the right edge of the profile's
     * horizontal range.
     */
    protected double m_length;
    /**
     * Horizontal spacing in world units between plotted samples: m_length divided by the 200
     * samples per row.
     */
    protected double m_delta;

    /**
     * The ordinals of these values are what supplementalData carries: Map is 0, Velocity 1 and
     * Depth 2.
     */
    public enum PlotType {
        Map, Velocity, Depth
    }

    /**
     * Set once setLocation has stored endpoints; until then compute and Java2D_Paint return
     * without doing anything.
     */
    protected boolean m_worldOK = false;
    /**
     * True only after compute has filled every sample without throwing; Java2D_RangeWorld reports
     * nothing while it is false.
     */
    protected boolean m_valid = false;
    /**
     * Indexed [branch][sample]: row 0 is the surface and rows 1 to m_maxBranch are refractors,
     * giving at most ten branches of 200 samples along the line.
     */
    protected double[][] m_depth = new double[10][200];
    protected double[][] m_velocity = new double[10][200];
    /**
     * Marks which rows came from at least one existing table column; rows left false are neither
     * plotted nor ranged.
     */
    protected boolean[] m_depthOK = new boolean[10];
    protected boolean[] m_velocityOK = new boolean[10];
    /**
     * Highest refractor branch from the project's branch assignment, refreshed on each compute.
     */
    protected int m_maxBranch = 0;


    // Public functions --------------------------->

    public void setLocation(double x1, double y1, double x2, double y2) {
        try {
            m_startWorldX = x1;
            m_startWorldY = y1;
            m_endWorldX = x2;
            m_endWorldY = y2;
            var dx = m_endWorldX - m_startWorldX;
            var dy = m_endWorldY - m_startWorldY;
            // The small constant under the root keeps the length at least 0.01 when both endpoints
            // coincide, so m_delta is never zero.
            m_length = Math.sqrt(dx * dx + dy * dy + 0.0001);
            m_delta = m_length / m_depth[0].length;
            m_worldOK = true;
            // Resampling happens at once, so moving the line always refreshes the profile arrays.
            compute();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void compute() {
        try {
            // Cleared first so that an early return or an exception leaves the profile marked as
            // unusable.
            m_valid = false;
            var num = 0;
            for (var b = 0; b <= 8; b++) {
                m_depthOK[b] = false;
                m_velocityOK[b] = false;
            }
            if (!m_worldOK)
                return;

            // Find the tables.
            var project = RefractionStaticsProject.singleton();
            m_maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
            // Column-index arrays have room for the surface branch 0 plus every refractor branch.
            var indexShotZ = new int[3 + m_maxBranch];
            var indexShotV = new int[3 + m_maxBranch];
            var indexRecZ = new int[3 + m_maxBranch];
            var indexRecV = new int[3 + m_maxBranch];
            Table_Abstract shotTable = project.shotTable();
            Table_Abstract recTable = project.receiverTable();

            // Find the column indices.
            var indexSX = shotTable.column_indexOfColumn("Easting");
            var indexSY = shotTable.column_indexOfColumn("Northing");
            var indexSK = shotTable.column_indexOfColumn("Killed");
            var indexRX = recTable.column_indexOfColumn("Easting");
            var indexRY = recTable.column_indexOfColumn("Northing");
            var indexRK = recTable.column_indexOfColumn("Killed");
            // Branch 0 is the surface elevation, read from the plain Elevation columns and always
            // treated as present.
            indexShotZ[0] = shotTable.column_indexOfColumn("Elevation");
            indexRecZ[0] = recTable.column_indexOfColumn("Elevation");
            m_depthOK[0] = true;
            for (var b = 1; b <= m_maxBranch; b++) {
                var name = Pecos.getColNameElev(b);
                // -9999 marks a branch column missing from a table; the summing loops skip any
                // negative index.
                indexShotZ[b] = -9999;
                if (shotTable.column_exists(name))
                    indexShotZ[b] = shotTable.column_indexOfColumn(name);
                indexRecZ[b] = -9999;
                if (recTable.column_exists(name))
                    indexRecZ[b] = recTable.column_indexOfColumn(name);
                // A branch counts as present if either table has its column, so shots alone or
                // receivers alone can supply it.
                m_depthOK[b] = indexShotZ[b] >= 0 || indexRecZ[b] >= 0;
            }

            // Unlike elevation, velocity branch 0 is also looked up through its named column, so
            // it can be missing too.
            for (var b = 0; b <= m_maxBranch; b++) {
                var name = Pecos.getColNameVel(b);
                indexShotV[b] = -9999;
                if (shotTable.column_exists(name))
                    indexShotV[b] = shotTable.column_indexOfColumn(name);
                indexRecV[b] = -9999;
                if (recTable.column_exists(name))
                    indexRecV[b] = recTable.column_indexOfColumn(name);
                m_velocityOK[b] = indexShotV[b] >= 0 || indexRecV[b] >= 0;
            }

            // Process profile points that lie along a line between valid locations.
            // Each point is an inverse-squared-distance weighted average of all live stations.
            num = m_depth[0].length;
            // Dividing by num - 1 places the first sample on the start point and the last sample,
            // n = 199, exactly on the end point.
            var dx = (m_endWorldX - m_startWorldX) / (num - 1);
            var dy = (m_endWorldY - m_startWorldY) / (num - 1);
            double[] sumV = new double[10];
            double[] sumVW = new double[10];
            double[] sumZ = new double[10];
            double[] sumZW = new double[10];
            for (var n = 0; n < num; n++) {
                double x = m_startWorldX + dx * n;
                double y = m_startWorldY + dy * n;

                // Sum up receivers.
                for (var b = 0; b < 10; b++) {
                    sumV[b] = 0.0;
                    // Seeding the weight sums with a tiny positive value avoids division by zero:
                    // a point with no contributing station gets 0 / 1e-70, which is 0.
                    sumVW[b] = 1.e-70;
                    sumZ[b] = 0.0;
                    sumZW[b] = 1.e-70;
                }
                for (var row = 0; row < recTable.row_count(); row++) {
                    // Stations flagged as killed contribute nothing.
                    if (!recTable.getBool(row, indexRK)) {
                        double x1 = recTable.getDouble(row, indexRX);
                        double y1 = recTable.getDouble(row, indexRY);
                        double delx = x - x1;
                        double dely = y - y1;
                        // Adding 1 keeps the weight finite at a station: a station 3 units away
                        // gets 1 / (9 + 1) = 0.1, and one directly under the point gets 1.0.
                        double rsq = delx * delx + dely * dely + 1.;
                        double weight = 1.0 / rsq;
                        // Every live station adds to every branch whose column exists, so all
                        // stations, not only nearby ones, influence each sample.
                        for (var b = 0; b <= m_maxBranch; b++) {
                            if (indexRecZ[b] >= 0) {
                                double z = recTable.getDouble(row, indexRecZ[b]);
                                sumZ[b] += z * weight;
                                sumZW[b] += weight;
                            }
                            if (indexRecV[b] >= 0) {
                                double v = recTable.getDouble(row, indexRecV[b]);
                                sumV[b] += v * weight;
                                sumVW[b] += weight;
                            }
                        }
                    }
                }

                // Sum up shots.
                for (var row = 0; row < shotTable.row_count(); row++) {
                    if (!shotTable.getBool(row, indexSK)) {
                        double x1 = shotTable.getDouble(row, indexSX);
                        double y1 = shotTable.getDouble(row, indexSY);
                        double delx = x - x1;
                        double dely = y - y1;
                        double rsq = delx * delx + dely * dely + 1.;
                        double weight = 1.0 / rsq;
                        for (var b = 0; b <= m_maxBranch; b++) {
                            if (indexShotZ[b] >= 0) {
                                double z = shotTable.getDouble(row, indexShotZ[b]);
                                sumZ[b] += z * weight;
                                sumZW[b] += weight;
                            }
                            if (indexShotV[b] >= 0) {
                                double v = shotTable.getDouble(row, indexShotV[b]);
                                sumV[b] += v * weight;
                                sumVW[b] += weight;
                            }
                        }
                    }
                }

                // Compute results.
                for (var b = 0; b <= m_maxBranch; b++) {
                    // Branches with no column still get a value here (0, from the seeded weight),
                    // but their OK flag keeps them out of plots and ranges.
                    m_depth[b][n] = sumZ[b] / sumZW[b];
                    m_velocity[b][n] = sumV[b] / sumVW[b];
                }
            }
            // Reached only when every sample is filled; a branch count above nine overflows the
            // ten-row arrays and ends in the handler with m_valid still false.
            m_valid = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData) {
        try {
            // Only the map view reports clean contents; depth and velocity views are redrawn every
            // time.
            if (supplementalData != PlotType.Map.ordinal())
                return true;
            return false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return true;
        }
    }

    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData) {
        // All drawing happens on paint level 0, matching the check in Java2D_Paint.
        return 0;
    }

    // Protected functions ------------------------>

    protected void mapPlot(Java2D_PaintParameter pp) {
        try {
            Java2D_Transform transform = pp.Transform;
            Graphics2D g2d = pp.G2D;
            g2d.setColor(Color.red);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
            // The world-to-screen transform maps the endpoints onto the map view.
            transform.drawLine(g2d, m_startWorldX, m_startWorldY, m_endWorldX, m_endWorldY);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void depthPlot(Java2D_PaintParameter pp) {
        try {
            Java2D_Transform transform = pp.Transform;
            Graphics2D g2d = pp.G2D;
            g2d.setColor(Color.red);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
            // Scale and shift are applied by hand because the x axis is distance along the line
            // rather than a world coordinate: sample n sits at m_delta * n.
            var scaleX = transform.scaleX();
            var shiftX = transform.shiftX();
            var scaleY = transform.scaleY();
            var shiftY = transform.shiftY();
            g2d.setFont(Tools_FontLibrary.Font14);
            var stringHeight = g2d.getFontMetrics().getHeight();
            var stringWidth = g2d.getFontMetrics().stringWidth("0");

            for (var b = 0; b <= m_maxBranch; b++) {
                if (b == 0)
                    g2d.setColor(Color.black);
                else
                    g2d.setColor(BranchColors.solidColor(b));
                String s;
                int iy1;
                // Each label sits beside the first sample of its curve; the surface label goes
                // below the curve and refractor labels above it.
                if (b == 0) {
                    s = "Surface elevation";
                    iy1 = (int) (scaleY * m_depth[b][0] + shiftY);
                    g2d.drawString(s, 10, iy1 + 3 + stringHeight);
                } else {
                    s = "Refractor " + Integer.toString(b) + " Elevation";
                    iy1 = (int) (scaleY * m_depth[b][0] + shiftY);
                    g2d.drawString(s, 10, iy1 - 3);
                }

                // The label is drawn even for a missing branch, but the curve only when its column
                // was found.
                if (m_depthOK[b]) {
                    // Consecutive samples are joined by straight segments, 199 per row.
                    for (var n = 0; n < m_depth[b].length - 1; n++) {
                        double x1 = m_delta * n;
                        double x2 = m_delta * (n + 1);
                        var ix1 = (int) (scaleX * x1 + shiftX);
                        iy1 = (int) (scaleY * m_depth[b][n] + shiftY);
                        var ix2 = (int) (scaleX * x2 + shiftX);
                        var iy2 = (int) (scaleY * m_depth[b][n + 1] + shiftY);
                        g2d.drawLine(ix1, iy1, ix2, iy2);
                    }
                }
            }
            // The world endpoints are also drawn through the transform, in the colour of the last
            // branch drawn.
            transform.drawLine(g2d, m_startWorldX, m_startWorldY, m_endWorldX, m_endWorldY);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void velPlot(Java2D_PaintParameter pp) {
        try {
            Java2D_Transform transform = pp.Transform;
            Graphics2D g2d = pp.G2D;
            g2d.setColor(Color.red);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
            var scaleX = transform.scaleX();
            var shiftX = transform.shiftX();
            var scaleY = transform.scaleY();
            var shiftY = transform.shiftY();
            g2d.setFont(Tools_FontLibrary.Font14);
            var stringHeight = g2d.getFontMetrics().getHeight();
            var stringWidth = g2d.getFontMetrics().stringWidth("0");
            for (var b = 0; b <= m_maxBranch; b++) {
                if (b == 0)
                    g2d.setColor(Color.black);
                else
                    g2d.setColor(BranchColors.solidColor(b));
                String s;
                int iy1;
                // Placement is the reverse of depthPlot: the weathering label sits above its curve
                // and refractor labels below it.
                if (b == 0) {
                    s = "Weathering velocity";
                    iy1 = (int) (scaleY * m_velocity[b][0] + shiftY);
                    g2d.drawString(s, 10, iy1 - 6);
                } else {
                    s = "Refractor " + Integer.toString(b) + " Velocity";
                    iy1 = (int) (scaleY * m_velocity[b][0] + shiftY);
                    g2d.drawString(s, 10, iy1 + 3 + stringHeight);
                }

                if (m_velocityOK[b]) {
                    for (var n = 0; n < m_velocity[b].length - 1; n++) {
                        double x1 = m_delta * n;
                        double x2 = m_delta * (n + 1);
                        var ix1 = (int) (scaleX * x1 + shiftX);
                        iy1 = (int) (scaleY * m_velocity[b][n] + shiftY);
                        var ix2 = (int) (scaleX * x2 + shiftX);
                        var iy2 = (int) (scaleY * m_velocity[b][n + 1] + shiftY);
                        g2d.drawLine(ix1, iy1, ix2, iy2);
                    }
                }
            }
            transform.drawLine(g2d, m_startWorldX, m_startWorldY, m_endWorldX, m_endWorldY);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
        try {
            if (!m_worldOK)
                return;
            // Only level 0 is painted, matching Java2D_MaximumPaintLevel.
            if (paintParameter.PaintLevel != 0)
                return;
            // Each plot type has its own method; any other supplementalData draws nothing.
            if (supplementalData == PlotType.Map.ordinal())
                mapPlot(paintParameter);
            if (supplementalData == PlotType.Depth.ordinal())
                depthPlot(paintParameter);
            if (supplementalData == PlotType.Velocity.ordinal())
                velPlot(paintParameter);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * No colour scale is used, so the colour range is left unchanged.
     */
    @Override
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
    }

    @Override
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
        try {
            if (m_valid) {
                // We never need to do anything for the map.
            }
            // The depth view spans distance 0 to m_length horizontally and every present branch's
            // samples vertically, padded by 5 percent.
            if (m_valid && supplementalData == PlotType.Depth.ordinal()) {
                rangeX.expandRange(0.0);
                rangeX.expandRange(m_length);
                for (var b = 0; b <= m_maxBranch; b++) {
                    if (m_depthOK[b])
                        rangeY.expandRange(m_depth[b]);
                }
                rangeY.addPercentBuffer(5.0);
            }
            // Velocities are ranged the same way; the map view adds nothing, since its endpoints
            // are not ranged here.
            if (m_valid && supplementalData == PlotType.Velocity.ordinal()) {
                rangeX.expandRange(0.0);
                rangeX.expandRange(m_length);
                for (var b = 0; b <= m_maxBranch; b++) {
                    if (m_velocityOK[b])
                        rangeY.expandRange(m_velocity[b]);
                }
                rangeY.addPercentBuffer(5.0);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * No datum is drawn for this paintable.
     */
    @Override
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
    }
}
