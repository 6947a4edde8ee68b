/*
 * Samples a layered velocity model along a straight map line and paints it as a vertical
 * cross-section. createProfile must run first: it places evenly spaced samples between the two end
 * points, blends each layer's velocity and elevation at every sample from all live receiver and
 * shot rows by distance weight, and records per-layer extremes and the plot's vertical limits. The
 * Java2D callbacks then read those arrays, either drawing the segment on the map or filling each
 * layer as colored columns between its top and the next layer's top. When the first layer is an
 * uphole survey, that layer is colored from a per-sample velocity-at-depth grid instead.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelProfileWidget;

import java.awt.Color;
import java.awt.Graphics2D;

public class ModelProfileLine implements Java2D_PaintableInterface
{
    /**
     * Values for supplementalData that select the cross-section or the map segment; the paint and
     * range methods compare against the widget's own PlotLine constant.
     */
    public static int                            PlotProfile    =  1000;
    public static int                            PlotLine       =  1001;
    
    public Color                                 ProfileLineColor = Color.BLACK;

    /**
     * Set true only at the end of a successful createProfile; every paint and range method returns
     * early while it is false, so a failed build draws nothing.
     */
    public boolean                               Valid          = false;
    public int                                   LineIndex      = -999;

    /**
     * After createProfile, DX and DY hold the per-sample step, not the full span, and Length is
     * the end-to-end distance that becomes the cross-section's horizontal extent.
     */
    public double                                X1;
    public double                                Y1;
    public double                                X2;
    public double                                Y2;
    public double                                DX;
    public double                                DY;
    public double                                Length;

    /**
     * Velocity and Elevation are sized from NumPoints in the constructor while createProfile and
     * painting loop to its current value, so it must not grow after construction.
     */
    public int                                   NumPoints      = 500;
    public int                                   NumPointsZ     = 500;

    /**
     * Indexed [layer][sample]; Elevation[z] is the top of layer z and Elevation[z + 1] its bottom,
     * with the row after the last layer used as a floor. With 10 rows the model can have at most 9
     * layers; at 10 the floor write throws and Valid stays false.
     */
    public float[][]                             Velocity;
    public float[][]                             Elevation;
    /**
     * Depth grid shared by all samples and the velocity at each depth per sample
     * ([sample][depth]); allocated only when the first layer is an uphole survey.
     */
    public float[]                               UpholeSurveyDepths;
    public float[][]                             UpholeSurveyVelocityAtDepth;
    
    public float[]                               MaxVelocity    = new float[10];
    public float[]                               MaxElevation   = new float[10];
    public float[]                               MinVelocity    = new float[10];
    public float[]                               MinElevation   = new float[10];
    public float                                 PlotMaxY;
    public float                                 PlotMinY;

    InteractiveModel                             _model;

    public ModelProfileLine(InteractiveModel model)
    {
        try
        {
            Velocity = new float[10][NumPoints];
            Elevation = new float[10][NumPoints];
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns the WaterDepth column index when it exists and the deepest value among rows not
     * marked Killed exceeds 1.0, else -9999. Live depths 0.4 and 0.9 give a maximum of 0.9 and so
     * -9999; a table failure is logged and also gives -9999.
     */
    protected int checkWaterDepth(Table_Abstract tbl)
    {
        try
        {
            int indexDepth = -9999;

            if (tbl.column_exists("WaterDepth") == false)
            {
                return -9999;
            }

            indexDepth = tbl.column_indexOfColumn("WaterDepth");
            int indexDead = tbl.column_indexOfColumn("Killed");
            double maxDepth = 0.0;
            for (int n = 0; n < tbl.row_count(); ++n)
            {
                if (tbl.getBool(n, indexDead) == false)
                {
                    double depth = tbl.getDouble(n, indexDepth);
                    maxDepth = Math.max(depth, maxDepth);
                }
            }

            if (maxDepth <= 1.0)
            {
                return -9999;
            }

            return indexDepth;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return -9999;
        }
    }

    /**
     * radius sets how fast a row's weight falls with distance, and inverseFourth squares that
     * weight so near rows dominate. Valid is cleared first, so returning early on a null model or
     * no layers leaves the profile hidden.
     */
    public void createProfile(InteractiveModel model, double x1, double y1, double x2, double y2, boolean inverseFourth, double radius)
    {
        try
        {
            _model = model;
            Valid = false;
            if (_model == null)
            {
                return;
            }
            int nLayers = _model.getLayerCount();
            if (nLayers <= 0)
            {
                return;
            }
            
            Table_Abstract recTable = _model.getReceiverTable();
            Table_Abstract shotTable = _model.getSourceTable();

            // Uphole Model -- if the first layer is based on an uphole model
            // (i.e., vertical time-depth boreholes), then create velocity at
            // depth grid to
            // support vertical interpolation of velocity time-depth model based
            // on x/y and elevation
            //
            ModelLayer firstLayer = _model.getLayer(0);
            boolean bHasUpholeSurvey = (firstLayer.getLayerType() == ModelLayerType.UpholeSurvey);
            UpholeModel upholeModel = null;
            double dUpholeDepthDigi = 0.0;
            double dMaxUpholeDepth = 0.0;
            if (bHasUpholeSurvey)
            {
                upholeModel = firstLayer.getUpholeModel();
                if( upholeModel == null )
                {
                    throw new Exception("missing uphole survey data");
                }
                
                // An uphole model not yet interpolated is interpolated over its full depth before
                // the grid is sampled from it.
                if( upholeModel.getInterpolationMaxDepth() <= 0.0 )
                {
                    upholeModel.interpolateVelocities(0.5, upholeModel.getMaxDepth());
                }
                
                dMaxUpholeDepth = upholeModel.getMaxDepth();
                // The grid starts at depth zero in NumPointsZ equal steps: a maximum depth of 50
                // with 500 steps gives 0.1 per step and a last grid depth of 49.9.
                dUpholeDepthDigi = dMaxUpholeDepth / (double) NumPointsZ;
                UpholeSurveyDepths = new float[NumPointsZ];
                UpholeSurveyVelocityAtDepth = new float[NumPoints][NumPointsZ];
                float fDepth = 0.0F;
                for( int iDepth=0; iDepth < NumPointsZ; ++iDepth )
                {
                    UpholeSurveyDepths[iDepth] = fDepth;
                    fDepth = (float) (fDepth + dUpholeDepthDigi);
                }
            }

            // populate indexes referencing the shot and rec table columns
            // for quicker access
            //
            int[] shotIndexVel = new int[20];
            // Column lookups happen once instead of per row. Layer 0 reads the surface Elevation
            // column, while layer n reads the model's elevation column for layer n - 1, which
            // painting treats as the top of layer n.
            int[] shotIndexElev = new int[20];
            int shotIndexX = shotTable.column_indexOfColumn("Easting");
            int shotIndexY = shotTable.column_indexOfColumn("Northing");
            int shotIndexDead = shotTable.column_indexOfColumn("Killed");

            shotIndexElev[0] = shotTable.column_indexOfColumn("Elevation");
            shotIndexVel[0] = shotTable.column_indexOfColumn(_model.getColumnName(0, LayerDataType.Velocity));
            for (int n = 1; n < nLayers; ++n)
            {
                shotIndexVel[n] = shotTable.column_indexOfColumn(_model.getColumnName(n, LayerDataType.Velocity));
                shotIndexElev[n] = shotTable.column_indexOfColumn(_model.getColumnName(n - 1, LayerDataType.Elevation));
            }
            int[] recIndexVel = new int[20];
            int[] recIndexElev = new int[20];
            int recIndexX = recTable.column_indexOfColumn("Easting");
            int recIndexY = recTable.column_indexOfColumn("Northing");
            int recIndexDead = recTable.column_indexOfColumn("Killed");

            recIndexElev[0] = recTable.column_indexOfColumn("Elevation");
            recIndexVel[0] = recTable.column_indexOfColumn(_model.getColumnName(0, LayerDataType.Velocity));
            for (int n = 1; n < nLayers; ++n)
            {
                recIndexVel[n] = recTable.column_indexOfColumn(_model.getColumnName(n, LayerDataType.Velocity));
                recIndexElev[n] = recTable.column_indexOfColumn(_model.getColumnName(n - 1, LayerDataType.Elevation));
            }

            // set up the min max over the line
            //
            for (int z = 0; z < nLayers; ++z)
            {
                // Elevation maxima start at -Float.MAX_VALUE and minima at Float.MAX_VALUE so the
                // first sample replaces both; only the first nLayers slots are reset.
                MaxVelocity[z] = Float.MIN_VALUE;
                MinVelocity[z] = Float.MAX_VALUE;
                MaxElevation[z] = -Float.MAX_VALUE;
                MinElevation[z] = Float.MAX_VALUE;
            }

            double radiusSquared = radius * radius;
            double[] sum1z = new double[20];
            double[] sum2z = new double[20];
            double[] sum1v = new double[20];
            double[] sum2v = new double[20];
            X1 = x1;
            X2 = x2;
            Y1 = y1;
            Y2 = y2;
            DX = X2 - X1;
            DY = Y2 - Y1;
            Length = Math.sqrt(DX * DX + DY * DY);
            // Dividing by NumPoints - 1 lands the last sample on the end point: with 500 samples,
            // X1 + 499 * DX equals X2.
            DX /= NumPoints - 1;
            DY /= NumPoints - 1;

            // foreach plot line point
            //
            for (int n = 0; n < NumPoints; ++n)
            {
                double x = X1 + DX * n;
                double y = Y1 + DY * n;
                
                for (int z = 0; z < nLayers; ++z)
                {
                    sum1z[z] = 0.0;
                    // The tiny starting denominators keep the division finite when no live row
                    // contributes; the sample then becomes 0.
                    sum2z[z] = 1.0e-24;
                    sum1v[z] = 0.0;
                    sum2v[z] = 1.0e-24;
                }

                for (int t = 0; t < recTable.row_count(); ++t)
                {
                    if (recTable.getBool(t, recIndexDead) == false)
                    {
                        double dx = x - recTable.getDouble(t, recIndexX);
                        double dy = y - recTable.getDouble(t, recIndexY);
                        double dsq = dx * dx + dy * dy;
                        // Weight is 10 at the row and halves at one radius: with radius 100, a row
                        // 100 away gets 5 and one 300 away gets 1, or 100, 25 and 1 with
                        // inverseFourth. Every live row contributes however far away, so this is a
                        // smooth weighted mean, not a cutoff.
                        double w = (10.0 * radiusSquared) / (radiusSquared + dsq);
                        if (inverseFourth)
                        {
                            w *= w;
                        }

                        for (int z = 0; z < nLayers; ++z)
                        {
                            double elev = recTable.getDouble(t, recIndexElev[z]);
                            double v = recTable.getDouble(t, recIndexVel[z]);
                            sum1v[z] += w * v;
                            sum2v[z] += w;
                            sum1z[z] += w * elev;
                            sum2z[z] += w;
                        }
                    }
                }

                // Shots add into the same sums with the same weighting, so shots and receivers
                // count equally as control points.
                for (int t = 0; t < shotTable.row_count(); ++t)
                {
                    if (shotTable.getBool(t, shotIndexDead) == false)
                    {
                        double dx = x - shotTable.getDouble(t, shotIndexX);
                        double dy = y - shotTable.getDouble(t, shotIndexY);
                        double dsq = dx * dx + dy * dy;
                        double w = (10.0 * radiusSquared) / (radiusSquared + dsq);
                        if (inverseFourth)
                        {
                            w *= w;
                        }

                        for (int z = 0; z < nLayers; ++z)
                        {
                            double elev = shotTable.getDouble(t, shotIndexElev[z]);
                            double v = shotTable.getDouble(t, shotIndexVel[z]);
                            sum1v[z] += w * v;
                            sum2v[z] += w;
                            sum1z[z] += w * elev;
                            sum2z[z] += w;
                        }
                    }
                }

                for (int z = 0; z < nLayers; ++z)
                {
                    Velocity[z][n] = (float) (sum1v[z] / sum2v[z]);
                    Elevation[z][n] = (float) (sum1z[z] / sum2z[z]);

                    MinElevation[z] = Math.min(MinElevation[z], Elevation[z][n]);
                    MaxElevation[z] = Math.max(MaxElevation[z], Elevation[z][n]);
                    MinVelocity[z] = Math.min(MinVelocity[z], Velocity[z][n]);
                    MaxVelocity[z] = Math.max(MaxVelocity[z], Velocity[z][n]);
                }
                
                if( upholeModel != null )
                {
                    // The blended surface elevation anchors the uphole depths; this sample's row
                    // of the grid is passed with the shared depth list.
                    double dSurfaceElevation = Elevation[0][n];
                    upholeModel.getInterpolatedVelocity(x, y, dSurfaceElevation, UpholeSurveyDepths, UpholeSurveyVelocityAtDepth[n] );
                    
                    // only update for surface layer color range...
                    //
                    MinVelocity[0] = Math.min(MinVelocity[0], UpholeSurveyVelocityAtDepth[n][0]);
                    MaxVelocity[0] = Math.max(MaxVelocity[0], UpholeSurveyVelocityAtDepth[n][0]);
                }
            }

            // Padding is 10% of the span from the highest top of the first layer to the lowest top
            // of the last: 120 and 20 give a span of 100, so PlotMaxY is 130 and PlotMinY 10.
            float plotRange = MaxElevation[0] - MinElevation[nLayers - 1];
            PlotMaxY = MaxElevation[0] + 0.1F * plotRange;
            PlotMinY = MinElevation[nLayers - 1] - 0.1F * plotRange;
            for (int n = 0; n < NumPoints; ++n)
            {
                // The floor row is flat at PlotMinY, so the last layer fills down to the bottom of
                // the plot.
                Elevation[nLayers][n] = PlotMinY;
            }

            Valid = true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            Valid = false;
        }
    }

    // --------------------------------------------------------------------------------
    // Java2D_PaintableInterface
    // --------------------------------------------------------------------------------
    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData)
    {
        // Nothing is ever reported dirty and only paint level 0 exists; Java2D_Paint ignores other
        // levels.
        return false;
    }

    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData)
    {
        return 0;
    }

    /**
     * Reads the arrays from the last successful createProfile but asks the model again for the
     * layer count and the first layer's type, so the model must not change between building and
     * painting.
     */
    @Override
    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
    {
        try
        {
            if (!Valid)
            {
                return;
            }
            if (paintParameter.PaintLevel != 0)
            {
                return;
            }

            int nLayers = _model.getLayerCount();

            // Uphole Model -- if the first layer is based on an uphole model
            // (i.e., vertical time-depth boreholes), the surface layer is
            // painted using the velocity at depth grid
            //
            UpholeModel upholeModel = null;
            if( nLayers > 0 )
            {
                ModelLayer firstLayer = _model.getLayer(0);
                boolean bHasUpholeSurvey = (firstLayer.getLayerType() == ModelLayerType.UpholeSurvey);
                if (bHasUpholeSurvey)
                {
                    upholeModel = firstLayer.getUpholeModel();
                }
            }

            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;
            double scaleX = transform.scaleX();
            double shiftX = transform.shiftX();
            double scaleY = transform.scaleY();
            double shiftY = transform.shiftY();
            double worldHeightY = transform.sizeY();
            double worldWidthX = transform.sizeX();

            if (supplementalData == DelayTimeModelProfileWidget.ProfileLine.PlotLine)
            {
                g2d.setColor(ProfileLineColor);
                g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
                int x1 = (int) (X1 * scaleX + shiftX);
                int y1 = (int) (Y1 * scaleY + shiftY);
                int x2 = (int) (X2 * scaleX + shiftX);
                int y2 = (int) (Y2 * scaleY + shiftY);

                g2d.drawLine(x1, y1, x2, y2);
                return;
            }

            // Each column is one sample step in pixels plus one, so neighbours overlap instead of
            // leaving gaps: a 10-unit step at scale 0.5 gives px = 6.
            double segLength = Length / (NumPoints - 1);
            int px = 1 + (int) (scaleX * segLength);

            for (int r = 0; r < nLayers; ++r)
            {
                for (int n = 0; n < NumPoints; ++n)
                {
                    // The horizontal axis is distance along the line from 0 to Length, not map
                    // position.
                    double x = (n * Length) / (NumPoints - 1);
                    int ix = (int) (x * scaleX + shiftX);
                    int y1 = (int) (Elevation[r][n] * scaleY + shiftY);
                    int y2 = (int) (Elevation[r + 1][n] * scaleY + shiftY);
                    
                    // An uphole surface column is split into depth slices below the surface; a
                    // slice is painted only while its lower edge stays at or above the layer
                    // bottom, colored by the velocity at its upper depth. A surface at 100 with
                    // its bottom at 95 and 0.1 steps paints about 50 slices.
                    if( (r==0) && (upholeModel != null) )
                    {
                        float fSurfaceElevation = Elevation[r][n];
                        float fLayerElevation = Elevation[r+1][n];
                        
                        for( int iDepth=1; iDepth < UpholeSurveyDepths.length; ++iDepth )
                        {
                            float fUpperDepth = UpholeSurveyDepths[iDepth-1];
                            float fLowerDepth = UpholeSurveyDepths[iDepth];
                            
                            float fUpperElev = fSurfaceElevation - fUpperDepth;
                            float fLowerElev = fSurfaceElevation - fLowerDepth;
                            
                            if( fLowerElev >= fLayerElevation )
                            {
                                float fUpperVel = UpholeSurveyVelocityAtDepth[n][iDepth-1];
        
                                y1 = (int) (fUpperElev * scaleY + shiftY);
                                y2 = (int) (fLowerElev * scaleY + shiftY);
                                Color c = colorWrapper.colorUsingValue(fUpperVel);
                                g2d.setColor(c);
                                g2d.fillRect(ix - (px / 2), y1, px + 1, y2 - y1);
                            }
                        }
                    }
                    else if( colorWrapper.valueOK(Velocity[r][n]) ) 
                    {
                        Color c = colorWrapper.colorUsingValue(Velocity[r][n]);
                        g2d.setColor(c);
                        g2d.fillRect(ix - (px / 2), y1, px + 1, y2 - y1);
                    }
                }
            }

            // Layer tops are traced after the fill so boundaries lie on top; the floor row is not
            // traced because r stops before nLayers.
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
            g2d.setColor(Color.BLACK);
            for (int r = 0; r < nLayers; ++r)
            {
                for (int n = 1; n < NumPoints; ++n)
                {
                    double x1 = (n - 1) * Length / (NumPoints - 1);
                    int ix1 = (int) (x1 * scaleX + shiftX);

                    double x2 = (n * Length) / (NumPoints - 1);
                    int ix2 = (int) (x2 * scaleX + shiftX);

                    int iy1 = (int) (scaleY * Elevation[r][n - 1] + shiftY);
                    int iy2 = (int) (scaleY * Elevation[r][n] + shiftY);
                    g2d.drawLine(ix1, iy1, ix2, iy2);
                }
            }

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
    {

    }

    /**
     * Pads the horizontal range by 5% of Length on each side and uses the vertical limits from
     * createProfile; map mode leaves both ranges unchanged.
     */
    @Override
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
    {
        try
        {
            if (!Valid)
            {
                return;
            }
            if (supplementalData == DelayTimeModelProfileWidget.ProfileLine.PlotLine)
            {
                return;
            }

            rangeX.expandRange(0.0 - Length * 0.05);
            rangeX.expandRange(Length * 1.05);
            rangeY.expandRange(PlotMaxY);
            rangeY.expandRange(PlotMinY);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Covers every layer's velocity extremes, which include the uphole surface velocities when
     * present.
     */
    @Override
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
    {
        try
        {
            if (!Valid)
            {
                return;
            }
            int nLayers = _model.getLayerCount();
            if (supplementalData == DelayTimeModelProfileWidget.ProfileLine.PlotLine)
            {
                return;
            }

            for (int z = 0; z < nLayers; ++z)
            {
                rangeC.expandRange(MinVelocity[z]);
                rangeC.expandRange(MaxVelocity[z]);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
