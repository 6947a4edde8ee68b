/*
 * Estimates first-arrival traveltimes for one shot–receiver pair over a layered model sampled at
 * evenly spaced nodes along the straight horizontal line between them. The constructor or
 * resetProfile reads both positions from the project's shot and receiver tables, derives offset,
 * azimuth and the node grid, and allocates the per-layer arrays. Elevation and Velocity are public
 * and are not filled here, so they must be set before any traveltime method runs.
 * computeWeatheringTimes must run before findShortestPath(1), whose result adds those end-leg
 * times to refractor legs; findShortestPath(0) walks layer 0 alone. Results go into the per-layer
 * master arrays, and every method hands failures to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Refraction.GLI;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;

/*
Work area... to avoid allocation of lots of little arrays.  This class helps predict the traveltime.
 */
public class GliProfile
{
    /**
     * Read straight from the Easting, Northing and Elevation columns; only X and Y feed Offset and
     * Azimuth, so the Z values do not affect the node grid.
     */
    public double ShotWorldX, ShotWorldY, ShotWorldZ;
    public double ReceiverWorldX, ReceiverWorldY, ReceiverWorldZ;

    /**
     * Indexed [layer][node]: node 0 sits under the shot, node TotalNodeCount - 1 under the
     * receiver, and node NodeCount at the midpoint; layer 0 is treated as the surface by the
     * weathering and direct-arrival sums.
     */
    public double[][] Elevation; // (scalar field) centered on the straight line between shot and receiver.
    public double[][] Velocity; // (scalar field)
    public double Offset, Azimuth; // simple derived quantities.
    public int NodeCount;        // in this context "Node" is the center point of each 'raypath'
    public double NodeSpacing;    // spacing between successive nodes

    /**
     * Indexed by how many nodes the refractor entry point lies from its own end, 0...NodeCount, so
     * both arrays cover one half of the profile each.
     */
    protected double[]  m_weatheringTimeShot, m_weatheringTimeReceiver; // this is the time that it takes us to get from the shot to the "nearest node" along the starting layer.
    public int TotalNodeCount;
    protected int m_layerCount;       // valid layers are 0...N, so total number of layers is N+1.

    /**
     * Field initializers run before the constructor body, so both tables are already bound when
     * the constructor looks up their columns.
     */
    protected Table_Abstract m_shotTable = RefractionStaticsProject.singleton().shotTable ();
    protected Table_Abstract m_receiverTable = RefractionStaticsProject.singleton().receiverTable ();




    /**
     * Slot k holds the best time found for layer k; only slots 0 and 1 are written by the methods
     * here.
     */
    protected double[] m_masterTraveltime;     // as function of layer.
    /**
     * Each value is a half-profile offset counted from the corresponding end, not an absolute
     * index into Elevation.
     */
    protected int[] m_masterShotNode, m_masterReceiverNode;        // for each layer -> the nearest node.

    public GliProfile (int shotRow, int receiverRow)
    {
        try
        {
            //
            // Grab some global references.
            m_layerCount = RefractionStaticsProject.singleton().getGliModel ().LayerCount ();
            int indexShotX = m_shotTable.column_indexOfColumn ("Easting");
            int indexShotY = m_shotTable.column_indexOfColumn ("Northing");
            int indexShotZ = m_shotTable.column_indexOfColumn ("Elevation");
            int indexReceiverX = m_receiverTable.column_indexOfColumn ("Easting");
            int indexReceiverY = m_receiverTable.column_indexOfColumn ("Northing");
            int indexReceiverZ = m_receiverTable.column_indexOfColumn ("Elevation");

            //
            // Compute geometry
            ShotWorldX = m_shotTable.getDouble (shotRow , indexShotX);
            ShotWorldY = m_shotTable.getDouble (shotRow , indexShotY);
            ShotWorldZ = m_shotTable.getDouble (shotRow , indexShotZ);
            ReceiverWorldX = m_receiverTable.getDouble (receiverRow , indexReceiverX);
            ReceiverWorldY = m_receiverTable.getDouble (receiverRow, indexReceiverY);
            ReceiverWorldZ = m_receiverTable.getDouble (receiverRow , indexReceiverZ);

            //
            //
            Offset = Math.sqrt ((ReceiverWorldX - ShotWorldX) * (ReceiverWorldX - ShotWorldX) + (ReceiverWorldY - ShotWorldY) * (ReceiverWorldY - ShotWorldY));
            Azimuth = Math.atan2 (ReceiverWorldY - ShotWorldY , ReceiverWorldX - ShotWorldX);
            // Nodes are roughly 40 units apart on each half; e.g. Offset 1000 gives NodeCount 25,
            // NodeSpacing 20 and TotalNodeCount 51. The max keeps at least one node per half, so
            // Offset 30 gives 1, 15 and 3, and a zero offset gives spacing 0.
            NodeCount = Math.max (1, (int) (Offset / 40.0));
            NodeSpacing = Offset / (2 * NodeCount);
            TotalNodeCount = 2 * NodeCount + 1;
            m_weatheringTimeShot = new double [NodeCount + 1];
            m_weatheringTimeReceiver = new double [NodeCount + 1];

            //
            //
            Elevation = new double [m_layerCount + 1] [TotalNodeCount];
            Velocity = new double [m_layerCount + 1] [TotalNodeCount];
            m_masterTraveltime = new double [m_layerCount + 1];
            m_masterShotNode = new int [m_layerCount + 1];
            m_masterReceiverNode = new int [m_layerCount + 1];
        }
        catch (Exception ex)
        {
            // A failure here leaves the arrays from the previous state (null on first
            // construction), so later calls may fail and be logged in turn.
            ExceptionMonitor.add (ex);
        }
    }

    /**
     * Same steps as the constructor; new arrays are allocated each time, so values set in
     * Elevation and Velocity before the reset are discarded.
     */
    public void resetProfile(int shotRow, int receiverRow)
    {
        try
        {
            //
            // Grab some global references.
            m_layerCount = RefractionStaticsProject.singleton().getGliModel ().LayerCount ();
            int indexShotX = m_shotTable.column_indexOfColumn ("Easting");
            int indexShotY = m_shotTable.column_indexOfColumn ("Northing");
            int indexShotZ = m_shotTable.column_indexOfColumn ("Elevation");
            int indexReceiverX = m_receiverTable.column_indexOfColumn ("Easting");
            int indexReceiverY = m_receiverTable.column_indexOfColumn ("Northing");
            int indexReceiverZ = m_receiverTable.column_indexOfColumn ("Elevation");

            //
            // Compute geometry
            ShotWorldX= m_shotTable.getDouble (shotRow , indexShotX);
            ShotWorldY= m_shotTable.getDouble (shotRow , indexShotY);
            ShotWorldZ= m_shotTable.getDouble (shotRow , indexShotZ);
            ReceiverWorldX= m_receiverTable.getDouble (receiverRow , indexReceiverX);
            ReceiverWorldY= m_receiverTable.getDouble (receiverRow, indexReceiverY);
            ReceiverWorldZ=	m_receiverTable.getDouble (receiverRow , indexReceiverZ);


            //
            //
            Offset = Math.sqrt ((ReceiverWorldX - ShotWorldX) * (ReceiverWorldX - ShotWorldX) + (ReceiverWorldY - ShotWorldY) * (ReceiverWorldY - ShotWorldY));
            Azimuth = Math.atan2 (ReceiverWorldY - ShotWorldY , ReceiverWorldX - ShotWorldX);
            NodeCount = Math.max (1, (int) (Offset / 40.0));
            NodeSpacing = Offset / (2 * NodeCount);
            TotalNodeCount = 2 * NodeCount + 1;
            m_weatheringTimeShot = new double [NodeCount + 1];
            m_weatheringTimeReceiver = new double [NodeCount + 1];

            //
            //
            Elevation = new double [m_layerCount + 1] [TotalNodeCount];
            Velocity = new double [m_layerCount + 1] [TotalNodeCount];
            m_masterTraveltime = new double [m_layerCount + 1];
            m_masterShotNode = new int [m_layerCount + 1];
            m_masterReceiverNode = new int [m_layerCount + 1];
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }
    }

    public void computeWeatheringTimes ()
    {
        try
        {
            // Inclusive bound so entry node NodeCount, the midpoint, also gets a time;
            // findShortestPath_Weathering reads that slot as its no-refractor case.
            for (int i=0;i<=NodeCount;i++)
            {
                double distH = NodeSpacing * i;
                //
                // shot side...
                double distSV = Elevation [0] [0] - Elevation [1] [i];
                double distS = Math.sqrt (distH * distH + distSV * distSV);
                // Velocity is the plain mean of the surface-layer values at the two ends of the
                // leg, not a path integral.
                double avgVelS = (Velocity [0] [0] + Velocity [0] [i]) / 2.0;
                double timeS = distS / avgVelS;
                m_weatheringTimeShot [i] = timeS;

                //
                // receiver side..
                double distRV = Elevation [0] [TotalNodeCount - 1] - Elevation [1] [TotalNodeCount - 1 - i];
                double distR = Math.sqrt (distH * distH + distRV * distRV);
                double avgVelR = (Velocity [0] [TotalNodeCount - 1] + Velocity [0] [TotalNodeCount - 1 - i]) / 2.0;
                double timeR = distR / avgVelR;
                m_weatheringTimeReceiver [i] = timeR;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }
    }

    public void findShortestPath (int targetLayer)
    {
        try
        {
            //
            // do a different kind of search for each type of ray.
            if (targetLayer == 0)
            {
                findDirectArrival ();
                return;
            }
            // 01 is an octal literal equal to 1, so this branch handles the first refractor.
            if (targetLayer == 01)
            {
                findShortestPath_Weathering ();
                return;
            }

            int currentLayer = 0;
            for (int node1 = 0; node1 <= NodeCount; node1++)
            {
                while (currentLayer <=m_layerCount)
                {
                    currentLayer++;
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }
    }


    //
    //
    // Root layer.  (This may not necessarily be the same as the "weathering layer".)
    public void findDirectArrival ()
    {
        try
        {
            // Sums straight hops between adjacent layer-0 nodes from shot to receiver; e.g.
            // spacing 20, rise 15 and velocities 400 and 600 give a 25-unit hop taking 25 / 500 =
            // 0.05.
            double time = 0.0;
            for (int n=0;n<TotalNodeCount - 1;n++)
            {
                double z1 = Elevation [0] [n];
                double z2 = Elevation [0] [n + 1];
                double v1 = Velocity [0] [n];
                double v2 = Velocity [0] [n + 1];
                //
                // middle of the segment
                double distH = NodeSpacing;
                double distV = z2 - z1;
                //
                // next compute the travel time required.
                double segDist = Math.sqrt (distH * distH + distV * distV);
                double avgVel = (v1 + v2) / 2.0;
                double segTime = segDist / avgVel;

                time += segTime;
            }
            m_masterTraveltime [0] = time;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }
    }

    public void findShortestPath_Weathering ()
    {
        try
        {
            // Sentinel larger than any expected time; if no candidate compares lower, the node
            // indices stay -1.
            double bestShot = 10E23;
            double bestReceiver = 10E23;
            int shotNode = -1, receiverNode = -1;
            // Each i is a candidate point where the ray enters layer 1; the shot and receiver
            // halves are minimised independently, so the two chosen nodes need not match.
            for (int i=0;i<NodeCount;i++)
            {
                double refractTimeS = 0.0, refractTimeR = 0.0;
                //
                // for right now, simply hit the end of each ray.
                for (int n=i;n<NodeCount;n++)
                {
                    //
                    // first get traveltime to search for the shot
                    double zS1 = Elevation [1] [n];
                    double zS2 = Elevation [1] [n + 1];
                    double vS1 = Velocity [1] [n];
                    double vS2 = Velocity [1] [n + 1];

                    double distH = NodeSpacing;
                    double distSV = zS2 - zS1;
                    //
                    // next compute the travel time required.
                    double segDistS = Math.sqrt (distH * distH + distSV * distSV);
                    double avgVelS = (vS1 + vS2) / 2.0;
                    double segTimeS = segDistS / avgVelS;
                    //
                    // now get the traveltime to the receiver
                    double zR1 = Elevation [1] [TotalNodeCount - 1 - n];
                    double zR2 = Elevation [1] [TotalNodeCount - 2 - n];
                    double vR1 = Velocity [1] [TotalNodeCount - 1 - n];
                    double vR2 = Velocity [1] [TotalNodeCount - 2 - n];

                    double distRV = zR2 - zR1;
                    //
                    // next compute the travel time required.
                    double segDistR = Math.sqrt (distH * distH + distRV * distRV   );
                    double avgVelR = (vR1 + vR2) / 2.0;
                    double segTimeR = segDistR / avgVelR;

                    refractTimeS += segTimeS;
                    refractTimeR += segTimeR;
                }

                //
                //
                double travelTimeS = (refractTimeS + m_weatheringTimeShot [i]);
                if (travelTimeS < bestShot)
                {
                    bestShot = travelTimeS;
                    shotNode = i;
                }

                double travelTimeR = (refractTimeR + m_weatheringTimeReceiver [i]);
                if (travelTimeR < bestReceiver)
                {
                    bestReceiver = travelTimeR;
                    receiverNode = i;
                }
            }

            // Candidate i = NodeCount has no refractor leg left, so only its weathering time
            // competes.
            if (m_weatheringTimeShot [NodeCount] < bestShot)
            {
                bestShot = m_weatheringTimeShot [NodeCount];
                shotNode = NodeCount;
            }
            if (m_weatheringTimeReceiver [NodeCount] < bestReceiver)
            {
                bestReceiver = m_weatheringTimeReceiver [NodeCount];
                receiverNode = NodeCount;
            }

            //
            // and finally log the times, and the relevant nodes.
            m_masterTraveltime [1] = bestShot + bestReceiver;
            m_masterShotNode [1] = shotNode;
            m_masterReceiverNode [1] = receiverNode;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add (ex);
        }
    }


}
