/*
 * Checks profile travel-time analysis against straight-ray predictions in a constant-velocity 3D
 * model, and fits a rotated 2D model tightly around a set of points. The two 3D tests build a
 * 200x200x200 node model with uniform horizontal and vertical velocities. Each then cuts random
 * profiles between random map points, runs a forward analysis between two random depths and prints
 * the predicted and model times. The 2D fit keeps its state in instance fields. bestAngle2D_Prep
 * binds the model and resets the point buffers, bestAngle2D_AddPoint appends points, and
 * bestAngle2D_Compute searches rotation angles, sets the model's angle and origin and releases the
 * buffers, so the three must be called in that order.
 */
package com.BrasaLin.WaveEquation;

import com.SoldeBex.Data.Model.Model2D;
import com.SoldeBex.Data.Model.Model3D_Profile;
import com.SoldeBex.Data.Model.Model3D_Profile_SimpleAnalysis;

import java.util.Random;

public class Tools_Model
{
    /**
     * Runs only the darrell test; createTestModel and test are reached only by calling them
     * directly.
     */
    public static void testAll()
    {
        darrell();
    }

    /**
     * Prints 100 random profile comparisons using forward_method1 and returns the
     * constant-velocity model, or null if any step throws.
     */
    public static Model3D createTestModel()
    {
        try
        {
            Model3D model = new Model3D();
            Random rand = new Random();

            //===============================================================
            // Work on the MODEL file
            //===============================================================
            double nodeSizeH = 25.0;
            double nodeSizeZ = 25.0;
            int nodeCountX = 200;
            int nodeCountY = 200;
            int nodeCountZ = 200;
            double originX = 0.0;
            double originY = 0.0;
            double originZ = 0.0;
            double angle = 0.0;

            //----------------------------------------------
            // Set model geometry
            //----------------------------------------------
            model.setOrigin(originX, originY, originZ);
            model.setAngle(angle);
            model.setNodeCounts(nodeCountX, nodeCountY, nodeCountZ);

            //----------------------------------------------
            // Set velocity values as constant
            //----------------------------------------------
            float vh = 10000.0f;
            float vz = 12000.0f;
            model.array_setValue("VelocityZ", vz);
            model.array_setValue("VelocityH", vh);
            model.array_setValue("VelAngle", 0.0f);
            model.array_setValue("VelAnis", 0.0f);

            float maxError = 0.0f;

            //----------------------------------------------
            // Make random test profiles and compare model times with predicted times
            //----------------------------------------------
            Model3D_Profile profile = new Model3D_Profile();
            double maxZ = model.maximumGridZ();
            long start = System.currentTimeMillis();
            Model3D_Profile_SimpleAnalysis analysis = new Model3D_Profile_SimpleAnalysis();
            for(int iter = 0; iter < 100; iter++)
            {
                double x1 = rand.nextDouble() * model.maximumGridX();
                double y1 = rand.nextDouble() * model.maximumGridY();
                double x2 = rand.nextDouble() * model.maximumGridX();
                double y2 = rand.nextDouble() * model.maximumGridY();
                model.profile_Prepare(profile, x1, y1, x2, y2);
                model.profile_CopyDataToProfile(profile, "VelocityZ");
                model.profile_CopyDataToProfile(profile, "VelocityH");
                model.profile_CopyDataToProfile(profile, "VelAngle");
                model.profile_CopyDataToProfile(profile, "VelAnis");

                // Each depth is kept between 2% and 98% of the model's maximum grid Z, away from
                // the top and bottom edges; with maxZ 5000 the depths fall between 100 and 4900.
                double fromZ = maxZ * (0.02 + 0.96 * rand.nextDouble());
                double toZ   = maxZ * (0.02 + 0.96 * rand.nextDouble());

                analysis.forward_method1(profile, fromZ, toZ);

                double dh = profile.offset();
                double dz = fromZ - toZ;
                // Angle of the straight source-to-target path measured from the horizontal, taken
                // from the vertical and horizontal separations.
                double azimuth = Math.atan2(dz, dh);

                double cos2 = Math.cos(azimuth) * Math.cos(azimuth);
                double sin2 = Math.sin(azimuth) * Math.sin(azimuth);

                double dist = Math.sqrt(dh * dh + dz * dz);
                // Elliptical velocity along the path: a horizontal path gives vh = 10000, a
                // vertical one gives vz = 12000, and at 45 degrees the result is sqrt(0.5*1e8 +
                // 0.5*1.44e8), about 11045.
                double v = Math.sqrt(cos2 * vh * vh + sin2 * vz * vz);

                // Both times are scaled by 1000 so they are directly comparable; dist 1000 at v
                // 10000 gives 100.
                double predTime = 1000.0 * dist / v;
                double modelTime = 1000.0 * analysis.minTime();
                // Elapsed milliseconds since before the loop, so the printed time is cumulative
                // rather than per profile.
                long end = System.currentTimeMillis() - start;
                // Positive when the model time is shorter than the prediction; when both dh and dz
                // are zero, predTime is zero and the percentage is not finite.
                double perDiff = 100.0 * (predTime - modelTime) / predTime;

                String s;
                s = String.format("%2d  %4d  predicted=%8.4f  model=%8.4f  diff: %6.4f  %%diff: %5.3f  dh=%7.2f  dz=%8.2f", iter, end, predTime, modelTime, (predTime - modelTime), perDiff, dh, dz);
                System.out.println(s);
            }


            return model;
        } //end try
        catch (Exception error)
        {
            error.printStackTrace();
            return null;
        }

    } //end createTestModel()

    /**
     * Same procedure as createTestModel, but it runs numProfiles profiles with forward_method2,
     * uses a different prediction formula and returns nothing.
     */
    public static void darrell()
    {
        try
        {
            Model3D model = new Model3D();
            Random rand = new Random();

            //===============================================================
            // Work on the MODEL file
            //===============================================================
            double nodeSizeH = 25.0;
            double nodeSizeZ = 25.0;
            int nodeCountX = 200;
            int nodeCountY = 200;
            int nodeCountZ = 200;
            int numProfiles = 200;
            double originX = 0.0;
            double originY = 0.0;
            double originZ = 0.0;
            double angle = 0.0;

            //----------------------------------------------
            // Set model geometry
            //----------------------------------------------
            model.setOrigin(originX, originY, originZ);
            model.setAngle(angle);
            model.setNodeCounts(nodeCountX, nodeCountY, nodeCountZ);

            //----------------------------------------------
            // Set velocity values as constant
            //----------------------------------------------
            float vh = 10000.0f;
            float vz = 12000.0f;
            model.array_setValue("VelocityZ", vz);
            model.array_setValue("VelocityH", vh);
            model.array_setValue("VelAngle", 0.0f);
            model.array_setValue("VelAnis", 0.0f);

            //----------------------------------------------
            // Make random test profiles and compare model times with predicted times
            //----------------------------------------------
            Model3D_Profile profile = new Model3D_Profile();
            double maxZ = model.maximumGridZ();
            long start = System.currentTimeMillis();
            Model3D_Profile_SimpleAnalysis analysis = new Model3D_Profile_SimpleAnalysis();
            for(int iter = 0; iter < numProfiles; iter++)
            {
                double x1 = rand.nextDouble() * model.maximumGridX();
                double y1 = rand.nextDouble() * model.maximumGridY();
                double x2 = rand.nextDouble() * model.maximumGridX();
                double y2 = rand.nextDouble() * model.maximumGridY();
                model.profile_Prepare(profile, x1, y1, x2, y2);
                model.profile_CopyDataToProfile(profile, "VelocityZ");
                model.profile_CopyDataToProfile(profile, "VelocityH");
                model.profile_CopyDataToProfile(profile, "VelAngle");
                model.profile_CopyDataToProfile(profile, "VelAnis");

                double fromZ = maxZ * (0.02 + 0.96 * rand.nextDouble());
                double toZ   = maxZ * (0.02 + 0.96 * rand.nextDouble());

                analysis.forward_method2(profile, fromZ, toZ);

                double dh = profile.offset();
                double dz = fromZ - toZ;
                double azimuth = Math.atan2(dz, dh);

                double cos2 = Math.cos(azimuth) * Math.cos(azimuth);
                double sin2 = Math.sin(azimuth) * Math.sin(azimuth);

                double dist = Math.sqrt(dh * dh + dz * dz);
                double v = Math.sqrt(cos2 * vh * vh + sin2 * vz * vz);

                // Adds the horizontal and vertical travel times in quadrature. For dh 1000 and dz
                // 1200 this gives 1000*sqrt(0.01 + 0.01), about 141.4, while dist/v from the lines
                // above gives about 139.2.
                double predTime = 1000.0 * Math.sqrt((dh * dh) / (vh * vh) + (dz * dz) / (vz * vz));
                double modelTime = 1000.0 * analysis.minTime();
                long end = System.currentTimeMillis() - start;
                double perDiff = 100.0 * (predTime - modelTime) / predTime;

                String s;
                s = String.format("profile: %3d  time(ms): %4d  predicted=%8.4f  model=%8.4f  diff: %7.4f  %%diff: %6.3f  dh=%7.2f  dz=%8.2f", iter, end, predTime, modelTime, (predTime - modelTime), perDiff, dh, dz);
                System.out.println(s);
            }

        } //end try
        catch (Exception error)
        {
            error.printStackTrace();
        }

    }

    /**
     * Feeds the 2D fit a corner point plus 400 random points from a 4000 by 1000 rectangle rotated
     * by PI/6 about (-1000, 0), then runs the angle search.
     */
    public static void test()
    {
        try
        {
            Model2D model = new Model2D();
            Tools_Model tool = new Tools_Model();
            Random rand = new Random();

            double angle = 0.5235987755982988;     // PI / 6.0
            double lenX = 4000;
            double lenY = 1000;
            int num = 400;
            double x0 = -1000;
            double y0 = 0.0;

            // A 0.001 buffer is enforced around every point when the ranges are measured.
            tool.bestAngle2D_Prep(model, 0.001);
            tool.bestAngle2D_AddPoint(x0, y0);

            for(int n=0; n < num; n++)
            {
                double dx = lenX * rand.nextDouble();
                double dy = lenY * rand.nextDouble();
                // Rotates the offset (dx, dy) by angle about (x0, y0); for example dx 4000, dy 0
                // lands at about (2464.1, 2000).
                double x = x0 + dx * Math.cos(angle) - dy * Math.sin(angle);
                double y = y0 + dy * Math.cos(angle) + dx * Math.sin(angle);
                tool.bestAngle2D_AddPoint(x, y);
            }

            tool.bestAngle2D_Compute();

        } //end try
        catch (Exception error)
        {
            error.printStackTrace();
        }

    }

    //========================================================
    // Temporary storage of the points that the model must enclose
    //========================================================
    protected double[] m_tempX;
    protected double[] m_tempY;
    protected double[] m_tempZ;
    protected int      m_tempCount = 0;
    protected double   m_tempBuffer;  // Allow a buffer around each point
    /**
     * Bound by bestAngle2D_Prep; bestAngle2D_Compute writes its angle and origin.
     */
    protected Model2D  m_model2D;

    //===========================================================
    // Set up temporary storage for all the points that will be added.
    // The "buffer" parameter determines the size of a buffer around each point that will be enforced by the model.
    //===========================================================
    public void bestAngle2D_Prep(Model2D model, double buffer)
    {
        try
        {
            m_model2D = model;
            m_model2D.setOrigin(0.0, 0.0);
            m_tempCount = 0;
            m_tempBuffer = Math.max(0.0, buffer);
            m_tempX = new double[30];
            m_tempY = new double[30];
        } //end try
        catch (Exception error)
        {
            error.printStackTrace();
        }

    } //end prep();

    //===========================================================
    // Add each point to the temporary storage arrays.
    //===========================================================
    public void bestAngle2D_AddPoint(double x, double y)
    {
        try
        {
            // Grows both arrays when they are full: 30 points grow to 2060, then 2060 grow to
            // 6120. Only valid entries are copied. If Prep was not called, m_tempX is null and the
            // exception is printed.
            if(m_tempCount >= m_tempX.length)
            {
                int newLen = m_tempCount*2 + 2000;

                double[] temp = new double[newLen];
                for(int n=0; n < m_tempCount; n++)
                {
                    temp[n] = m_tempX[n];
                }
                m_tempX = temp;

                temp = new double[newLen];
                for(int n=0; n < m_tempCount; n++)
                {
                    temp[n] = m_tempY[n];
                }
                m_tempY = temp;
            }

            m_tempX[m_tempCount] = x;
            m_tempY[m_tempCount] = y;
            m_tempCount++;

        } //end try
        catch (Exception error)
        {
            error.printStackTrace();
        }

    } //end add point

    //===========================================================
    // Compute the orientation of the model that minimizes the total area of the model.
    // Finish up by placing the origin at the smallest rotated X and Y coordinates.
    //===========================================================
    public void bestAngle2D_Compute()
    {
        try
        {
            double bestAngle = 0.0;
            double maxRange = 0.0;

            //===========================================================
            // First search is for the rotation that gives the largest range along the X-axis.
            // Angles are tried from -PI/2 to PI/2; only a strictly larger range replaces the current angle.
            //===========================================================
            int num = 20;   // Try this number of equally-spaced rotation angles.
            for(int a=0; a < num; a++)
            {
                double angle = -Math.PI / 2.0 + a * Math.PI / (num-1);

                m_model2D.setAngle(angle);
                m_model2D.prepareRangeFinder();
                for(int n = 0; n < m_tempCount; n++)
                {
                    m_model2D.addToRangeFinder(m_tempX[n], m_tempY[n], m_tempBuffer);
                }

                //----------------------------------------------
                // If the X range gets larger, use the new angle.
                //----------------------------------------------
                if(m_model2D.RangeX.range() > maxRange )
                {
                    maxRange = m_model2D.RangeX.range();
                    bestAngle = angle;
                }

            } // Loop over first possible angles

            //===========================================================
            // Check a sequence of geometrically-shrinking ranges of angles looking for a smaller area
            //===========================================================
            double minAngle = bestAngle - Math.PI / 4.0;
            double maxAngle = bestAngle + Math.PI / 4.0;
            int numAngles = 11;

            // Kept across rounds, so a later window changes bestAngle only when it finds a
            // strictly smaller area; each window is centred on the current best, so that angle
            // stays inside it.
            double minArea = Double.MAX_VALUE;

            for(int iter = 0; iter < 9; iter++)
            {
                for(int a=0; a < numAngles; a++)
                {
                    double angle = minAngle + a * (maxAngle - minAngle) / (numAngles-1);
                    m_model2D.setAngle(angle);
                    m_model2D.prepareRangeFinder();
                    for(int n = 0; n < m_tempCount; n++)
                    {
                        m_model2D.addToRangeFinder(m_tempX[n], m_tempY[n], m_tempBuffer);
                    }
                    // Area of the enclosing rectangle at this angle, with the buffer included in
                    // both ranges.
                    double area = m_model2D.RangeX.range() * m_model2D.RangeY.range();

                    if(area < minArea         )
                    {
                        minArea = area;
                        bestAngle = angle;
                    }
                }

                //---------------------
                // Shrink the range of angles
                //---------------------
                double oldAngleRange = maxAngle - minAngle;
                minAngle = bestAngle - 0.2 * oldAngleRange;
                maxAngle = bestAngle + 0.2 * oldAngleRange;
            } //end iter

            //===========================================================
            // Set the origin at the smallest X and Y coordinates (the range finder includes the buffer)
            //===========================================================

            m_model2D.setAngle(bestAngle);
            m_model2D.prepareRangeFinder();

            double cos = Math.cos(bestAngle);
            double sin = Math.sin(bestAngle);

            // X/Y are in ROTATED coordinate system
            for(int n = 0; n < m_tempCount; n++)
            {
                m_model2D.addToRangeFinder(m_tempX[n], m_tempY[n], m_tempBuffer);
            }
            double minRotatedX = m_model2D.RangeX.rangeMin();
            double minRotatedY = m_model2D.RangeY.rangeMin();

            // x,y are in WORLD coordinate system
            double x = cos * minRotatedX - sin * minRotatedY;
            double y = cos * minRotatedY + sin * minRotatedX;
            m_model2D.setOrigin(x, y);

            // With the origin at the minimum corner, every point should map to non-negative grid
            // coordinates; any point that does not only prints a message and the loop goes on.
            for(int n = 0; n < m_tempCount; n++)
            {
                m_model2D.setWorldLocation(m_tempX[n], m_tempY[n]);
                if(m_model2D.GridX < 0.0 || m_model2D.GridY < 0.0)
                {
                    System.out.println("ERROR!!!! (this.GridX < 0 || this.GridY < 0)");
                }
            }

            // Free memory for temporary storage of points
            m_tempX = null;
            m_tempY = null;

        } //end try
        catch (Exception error)
        {
            error.printStackTrace();
        }

    } //end compute();


}
