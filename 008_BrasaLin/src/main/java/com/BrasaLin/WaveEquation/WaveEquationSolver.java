/*
 * Builds a gridded model around the source positions and steps a wave engine through time,
 * recording grid values into output traces. reconstruct copies each source trace whose offset
 * header is below maxDepth into a pair of output traces. It then sizes a grid from maxDepth,
 * cellSize, margin and the statics model's deepest layer, and fills one volume from the statics
 * model. It prepares the engine chosen by mode, and for each time sample writes the grid value at
 * the output traces' positions before advancing that engine. Header and volume names come from a
 * static string table built when the class loads.
 */
package com.BrasaLin.WaveEquation;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.VNS.StaticsModel;

public class WaveEquationSolver
  {  

    //======================================================================================================================

    protected Ensemble inputEnsemble = new Ensemble ();
    /**
     * Cleared and refilled by every reconstruct call; its odd-indexed traces are overwritten
     * sample by sample during time stepping.
     */
    protected Ensemble outputEnsemble = new Ensemble ();
    /**
     * Read-only input for reconstruct apart from being sorted in place at the start of each call.
     */
    protected Ensemble sourceEnsemble = new Ensemble ();
    /**
     * Reconfigured from scratch on each call: dimensions, spacing, origin and the statics volume
     * are all set before the engine is prepared.
     */
    protected Grid geometry = new Grid ();

    public Ensemble getInputEnsemble () { return inputEnsemble; }
    public Ensemble getOutputEnsemble () { return outputEnsemble; }
    public Ensemble getSourceEnsemble () { return sourceEnsemble; }
    public Grid getGeometry () { return geometry; }
    /**
     * Only the engine matching mode is prepared and stepped: 0 uses kernel, 1 uses propagator, 2
     * and 3 both use solver and differ only in the flag passed to its step.
     */
    public Kernel kernel = new Kernel ();
    public Propagator propagator = new Propagator ();
    public Solver solver = new Solver ();

    //======================================================================================================================

    public double maxDepth = 1000.0;
    /**
     * Divided by each trace's sample interval to get the number of time samples, e.g. 300 / 4
     * rounds to 75.
     */
    public double windowLength = 300.0;
    public double cellSize = 50.0;
    /**
     * Requested time step for the engine; reconstruct overwrites it so it never exceeds, and
     * evenly divides, the trace sample interval.
     */
    public double gridSpacing = 0.25;
    public int margin = 10;
    public int mode = 0;

    //======================================================================================================================

    public void reconstruct ()
      {
      
      try
        {
        // Sorting first fixes the trace order, which decides the output pair order and which
        // trace's position becomes the grid centre.
        sourceEnsemble.sortDouble (0, strings [10], strings [8]);
    
        outputEnsemble.clearTraces (false);

        // addEntry returns the integer key used later for getDouble and putDouble on that header
        // field.
        int keyReflectionTime = outputEnsemble.dictionary ().addEntry (strings [2], strings [6], DataType.Double);

        int keyOffset = sourceEnsemble.dictionary ().addEntry (strings [10], strings [17], DataType.Double);
        int keyOffsetOut = outputEnsemble.dictionary ().addEntry (strings [10], strings [17], DataType.Double);

        int keyX = sourceEnsemble.dictionary ().addEntry (strings [1], strings [3], DataType.Double);
        int keyTransX = outputEnsemble.dictionary ().addEntry (strings [16], strings [5], DataType.Double);

        int keyY = sourceEnsemble.dictionary ().addEntry (strings [16], strings [13], DataType.Double);
        int keyTransY = outputEnsemble.dictionary ().addEntry (strings [16], strings [7], DataType.Double);

        int keyZ = sourceEnsemble.dictionary ().addEntry (strings [16], strings [15], DataType.Double);
        int keyTransZ = outputEnsemble.dictionary ().addEntry (strings [16], strings [18], DataType.Double);

        // Three source keys (A, C, E) are mirrored into three output keys (B, D, F); the time loop
        // reads B, D and F back to place each receiver point in the grid.
        int keyTransXYZA = sourceEnsemble.dictionary ().addEntry (strings [9], strings [5], DataType.Double);
        int keyTransXYZB = outputEnsemble.dictionary ().addEntry (strings [11], strings [5], DataType.Double);
        int keyTransXYZC = sourceEnsemble.dictionary ().addEntry (strings [11], strings [7], DataType.Double);
        int keyTransXYZD = outputEnsemble.dictionary ().addEntry (strings [11], strings [7], DataType.Double);
        int keyTransXYZE = sourceEnsemble.dictionary ().addEntry (strings [11], strings [18], DataType.Double);
        int keyTransXYZF = outputEnsemble.dictionary ().addEntry (strings [11], strings [18], DataType.Double);

        double tOutput = 0.0;
        
        float [] samples = new float [2];
        float [] inputSamples = new float [2];

        int nxp = 0;
        int nyp = 0;
        int nzp = 0;

        double sourceX = 0.0;
        double sourceY = 0.0;
        double sourceZ = 0.0;

        double xMin = 0.0;
        double yMin = 0.0;
        double zMin = 0.0;
        double zMax = 0.0;
        // zBottom and zTop start at opposite extremes so the first accepted trace sets both
        // through Math.min and Math.max.
        double zBottom = Double.MAX_VALUE;
        double zTop = Double.MIN_VALUE;

        int sampleCount = 20;
        float sampleSpacing = 4.0f;

        for (int it = 0; it < sourceEnsemble.traceCount (); ++it)
          {
          EnsembleTrace tri = sourceEnsemble.trace (it);
          
          if (inputSamples.length != tri.data ().length ())
            inputSamples = new float [tri.data ().length ()];
          
          tri.data ().copyToArray (inputSamples);
          sampleSpacing = tri.data ().getSampleInterval ();
          // Rounds to the nearest integer; samples is reallocated only when this count changes
          // between traces.
          sampleCount = (int)(0.5 + (windowLength / sampleSpacing));
          
          if (samples.length != sampleCount)
            samples = new float [sampleCount];
          
          for (int is = 0; is < samples.length; ++is)
            samples [is] = 0.0f;
          
          // Input shorter than the window leaves the zero padding in place; longer input is
          // truncated to the window.
          for (int is = 0; is < Math.min (sampleCount, inputSamples.length); ++is)
            samples [is] = inputSamples [is];

          double offset = tri.header ().getDouble (keyOffset);
          
          if (offset < maxDepth)
            {
            // Each accepted trace yields two output traces with times it - 0.15 and it + 0.15, so
            // output traces come in pairs at even and odd indices.
            for (int i = 0; i <= 1; ++i)
              {
              tOutput = it - 0.15;

              if (i == 1)
                tOutput = it + 0.15;
              
              EnsembleTrace tro = outputEnsemble.addTrace ();

              tro.data ().setSampleInterval (sampleSpacing);
              tro.data ().insertArray (samples, sampleCount);

              // Overwritten on every accepted trace, so the grid is centred on the last accepted
              // trace's position.
              sourceX = tri.header ().getDouble (keyX);
              sourceY = tri.header ().getDouble (keyY);
              sourceZ = tri.header ().getDouble (keyZ);

              // The vertical extent covers both the Z header and the E header of every accepted
              // trace.
              zBottom = Math.min (zBottom, tri.header ().getDouble (keyZ));
              zBottom = Math.min (zBottom, tri.header ().getDouble (keyTransXYZE));
              zTop = Math.max (zTop, tri.header ().getDouble (keyZ));
              zTop = Math.max (zTop, tri.header ().getDouble (keyTransXYZE));
              
              tro.header ().putDouble (keyReflectionTime, tOutput);

              tro.header ().putDouble (keyTransX, tri.header ().getDouble (keyX));
              tro.header ().putDouble (keyTransY, tri.header ().getDouble (keyY));
              tro.header ().putDouble (keyTransZ, tri.header ().getDouble (keyZ));

              tro.header ().putDouble (keyTransXYZB, tri.header ().getDouble (keyTransXYZA));
              tro.header ().putDouble (keyTransXYZD, tri.header ().getDouble (keyTransXYZC));
              tro.header ().putDouble (keyTransXYZF, tri.header ().getDouble (keyTransXYZE));

              tro.header ().putDouble (keyOffsetOut, tri.header ().getDouble (keyOffset));
              }
            }
          }

        // Worked example with defaults: halfCells = 10 + 1000 / 50 = 30, so nxp = nyp = 61 cells
        // and cellMargin = 500 below the deepest point.
        double cellMargin = margin * cellSize;

        // cells on each side of the source
        int halfCells = margin + (int)(maxDepth / cellSize);

        nxp = 2 * halfCells + 1;
        nyp = nxp;

        RefractionProject refractionProject = RefractionProject.getCurrent ();
        StaticsModel statics = refractionProject.getStatics ();
        float [] depths = statics.getDepths ();
        // The last entry of the statics depth array is taken as extra thickness added beneath
        // zBottom.
        float floorThickness = depths [depths.length - 1];

        zMin = zBottom - floorThickness;
        zMin -= cellMargin;
        zMax = zTop;

        // Vertical cell count is margin plus the truncated span, e.g. a span of 1700 with cellSize
        // 50 gives 10 + 34 = 44.
        nzp = margin + (int)((zMax - zMin) / cellSize);

        System.out.format (strings [12], zBottom, zTop, zMin, floorThickness, nzp);

        xMin = sourceX - halfCells * cellSize;  
        yMin = sourceY - halfCells * cellSize;

        geometry.setDimensions (nxp, nyp, nzp);
        geometry.setAngle (0.0);
        geometry.setSpacing (cellSize);
        geometry.setOrigin (xMin, yMin, zMin);

        // Dimensions, spacing and origin must be set before this call because the volume is
        // created with the grid's current shape.
        float [][][] gridStatics = geometry.createVolume (strings [0]);

        for (int ix = 0; ix < nxp; ++ix)
          for (int iy = 0; iy < nyp; ++iy)
            for (int iz = 0; iz < nzp; ++iz)
              {
              double x = xMin + ix * cellSize;
              double y = yMin + iy * cellSize;
              double z = zMin + iz * cellSize;

              statics.evaluate (x, y, z, true, true);

              // Each cell stores 1000 divided by the statics model's energy at that cell's corner
              // coordinates.
              gridStatics [ix][iy][iz] = (float)(1000.0 / statics.energy);
              }

        // A requested step at or above the sample interval is clamped to it; a smaller one is
        // rounded so a whole number fits in the interval, e.g. 4 / 0.3 rounds to 13 steps of about
        // 0.3077.
        if (this.gridSpacing >= sampleSpacing)
          this.gridSpacing = sampleSpacing;
        else
          {
          int npts = (int)(0.5 + (sampleSpacing / this.gridSpacing));
          this.gridSpacing = sampleSpacing / npts;
          }

        if (mode == 0)
          {
          kernel.prepare (geometry, sourceX, sourceY, sourceZ, this.gridSpacing);
          // Modes 0 and 1 taper with 0.5, while both solver modes use 0.006 over the same margin.
          kernel.taper (geometry, margin, 0.5);
          }

        if (mode == 1)
          {
          propagator.prepare (geometry, sourceX, sourceY, sourceZ, this.gridSpacing);
          propagator.taper (geometry, margin, 0.5);
          }

        if (mode == 2)
          {
          solver.prepare (geometry, sourceX, sourceY, sourceZ, this.gridSpacing);
          solver.taper (geometry, margin, 0.006);
          }

        if (mode == 3)
          {
          solver.prepare (geometry, sourceX, sourceY, sourceZ, this.gridSpacing);
          solver.taper (geometry, margin, 0.006);
          }

        // Loops over sampleCount from the last trace read, so every output trace must hold at
        // least that many samples.
        for (int it = 0; it < sampleCount; ++it)
          {
          System.out.println (String.format (strings [4], it, sampleCount, sampleSpacing, this.gridSpacing));

          // every second output trace, starting with the second of the first pair
          for (int itt = 1; itt < outputEnsemble.traceCount (); itt += 2)
            {
            // Only the second trace of each pair is updated, so even-indexed traces keep the
            // copied input samples.
            EnsembleTrace tri = outputEnsemble.trace (itt);

            double x = tri.header ().getDouble (keyTransXYZB);
            double y = tri.header ().getDouble (keyTransXYZD);
            double z = tri.header ().getDouble (keyTransXYZF);

            geometry.setPoint (x, y, z, true);

            tri.data ().copyToArray (samples);

            // Sample it receives the grid value at the point set just above, read before the
            // engine advances, so sample 0 holds the prepared state.
            samples [it] = geometry.getValue (strings [14]);

            tri.data ().insertArray (samples, samples.length);
            }

          // Stepping follows recording so each sample reflects the grid state after it earlier
          // steps.
          if (mode == 0)
            kernel.step (geometry, sampleSpacing);

          if (mode == 1)
            propagator.step (geometry, sampleSpacing);

          if (mode  == 2)
            solver.step (geometry, sampleSpacing, 0);

          if (mode  == 3)
            solver.step (geometry, sampleSpacing, 1);
          }
        }
      catch (Exception ex) { ExceptionMonitor.add (ex); }
      }

    //======================================================================================================================
    
    private static final String [] strings;
    /**
     * Runs once at class load, before reconstruct can read any entry.
     */
    static
      {
      // decodes the string table from two length-prefixed blocks
      String [] strs = new String [19];
      int str = 0;
      String buf = "";
      int len = buf.length ();
      int idx = -1;
      char segment = 8;
      int key = 62;
      boolean secondBlock = false;
      while (true)
        {
        String tmp = buf.substring (++ idx, idx + segment);
        char [] ach = tmp.toCharArray ();
        for (int j = 0; j < ach.length; ++ j)
          {
          int mask;
          // The mask cycles through seven constants by character position and is combined by XOR
          // with the current block's key.
          switch (j % 7)
            {
            case 0: mask = 47; break;
            case 1: mask = 6; break;
            case 2: mask = 5; break;
            case 3: mask = 61; break;
            case 4: mask = 101; break;
            case 5: mask = 38; break;
            default: mask = 77; break;
            }
          ach [j] = (char)(ach [j] ^ (key ^ mask));
          }
        strs [str ++] = new String (ach).intern ();
        idx += segment;
        // The character just after a segment gives the next segment's length; when a block ends,
        // the second block starts with its own key and first length, and the loop stops after it.
        if (idx < len) { segment = buf.charAt (idx); continue; }
        if (secondBlock) break;
        buf = ""; len = buf.length (); segment = 6; idx = -1; key = 124; secondBlock = true;
        }
      strings = strs;
      }

    //======================================================================================================================
    
  }
