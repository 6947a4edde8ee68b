/*
 * Builds a profile along the straight line from (x1,y1) to (x2,y2). It samples the line at evenly
 * spaced points and sets V at each point to a Gaussian-weighted average of one named column over
 * the unkilled rows of the project's shot and receiver tables. prep_uphole_arrays then stores, for
 * each sample, the time and velocity arrays the uphole model gives there, as a column hanging down
 * from V, and records the vertical extent in RangeZ. supplementalData picks the mode for painting
 * and ranges: 1000 draws V as a line against distance along the profile, and 2000 or 2001 draw
 * time or velocity cells. Those two modes read Time, Velocity, NumZ and DeltaDepth, which only
 * prep_uphole_arrays sets, so it must run before them.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeSimple;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class Java2D_PaintableDatabaseProfile implements Java2D_PaintableInterface {
	
  // ============================================================ members

	public  double[] X;
	/**
	 * X, Y, V and W run parallel: index n is one sample point, V its averaged value and W the
	 * total weight behind that average.
	 */
	public  double[] Y;
	public  double[] V;
  public  double[] W;
  public  double   Length;

	protected  int[]   m_id;
  protected  boolean m_bContentsChangedSinceLastPaint = true;
	protected  Java2D_PointSymbol m_symbol = Java2D_PointSymbol.FilledOval;
	public     Color   SymbolColor = Color.BLACK;
	public     int     SymbolSize  = 5;
	public     boolean UseColorScale = true;

  protected boolean    m_isSparse = false;

  public  String  Column;

	//======================================================================

  public Java2D_PaintableDatabaseProfile(String column, double x1, double y1, double x2, double y2, int num) {
    try {
      // Forces at least 10 samples, which also keeps num-1 above zero in the spacing divisions
      // below.
      num = Math.max(num, 10);

      Column = column;
      X = new double[num];
      Y = new double[num];
      V = new double[num];
      W = new double[num];

      double dx = x2-x1;
      double dy = y2-y1;
      // The painted horizontal axis runs from 0 to this straight-line distance, not over easting.
      Length = Math.sqrt(dx*dx+dy*dy);

      RefractionStaticsProject p = RefractionStaticsProject.singleton();
      double scalar = 30.0;
      // scalar is the distance at which a station's weight falls to one half: 30 for feet, 10
      // otherwise.
      if (p.units_feet() == false) {
    	  scalar = 10;
      }
        
      // gaussian weighting
      
      double alpha        = -Math.log(0.5) / (scalar*scalar); // weight falls to half at a distance of scalar
      
      // The weights sit in a lookup table indexed by squared distance, which avoids a square root
      // and an exp per station. In feet, max_dist is 300, maxoff2 is 90000 and delta is 90000/999,
      // about 90.1.
      int    numw         = 1000;
      double[] weight     = new double[numw];
      double   max_dist   = 10.0 * scalar;
      double   maxoff2    = max_dist * max_dist;
      double   delta      = maxoff2 / (numw-1);
      
      for (int n=0; n<numw; n++) {
        double off2 = n * maxoff2 / (numw-1);
        weight[n] = Math.exp(-alpha*off2);
        // The floor keeps far stations at a tiny nonzero weight, so W[n] is positive whenever any
        // unkilled row exists.
        weight[n] = Math.max(weight[n], 1.0E-7);
      }   

      for (int n=0; n<num; n++) {
        // Both endpoints are included: n=0 gives x1 and n=num-1 gives x2.
        X[n] = x1 + (x2-x1)*n / (num-1);
        Y[n] = y1 + (y2-y1)*n / (num-1);
        V[n] = 0.0;
        W[n] = 0.0;
      }

      // Pass 0 reads the shot table and pass 1 the receiver table; both add into the same V and W,
      // so each sample averages stations of both kinds.
      for (int iter=0; iter<=1; iter++) {
      
        Table_Abstract t  = p.shotTable();
        if (iter == 1) t = p.receiverTable();

        int ix = t.column_indexOfColumn("Easting");
        int iy = t.column_indexOfColumn("Northing");
        int iv = t.column_indexOfColumn(column);
        int ik = t.column_indexOfColumn("Killed");

        for (int r=0; r<t.row_count(); r++) {
        	
        	// Rows whose Killed flag is true add nothing to any sample.
        	if (t.getBool(r, ik) == false) {

            double x = t.getDouble( r, ix );
            double y = t.getDouble( r, iy );
            double v = t.getDouble( r, iv );
            
            for (int n=0; n<num; n++) {
            	
            	dx = x - X[n];
            	dy = y - Y[n];
            	double off2 = dx*dx + dy*dy;
            	
            	// Truncation picks the entry at or below off2. A station 30 feet away has
            	// off2=900, index 9 (900/90.1 is 9.99), weight about 0.53. Anything past max_dist
            	// clamps to the last entry, whose weight is the 1.0E-7 floor.
            	int index_w = (int) (off2 / delta);
            	index_w = Math.min(index_w, numw-1);
            	double w = weight[index_w];   
            	
            	// Every unkilled station adds to every sample, so the work grows as rows times
            	// num.
            	V[n] += w * v;
            	W[n] += w;
            }
          }
        }
      }   // for (int iter=0; iter<=1; iter++)

        // normalize by the total weight
      
      for (int n=0; n<num; n++) {
        // Turns the weighted sums into averages; with no unkilled rows, W[n] is 0 and V[n] becomes
        // NaN.
        V[n] = V[n] / W[n];
      }   
    }
    catch (Exception error) {
      // An exception leaves the arrays as far as they got and only prints the trace.
      error.printStackTrace();
    }
  }

  // ============================================================ members

  public  int     NumZ  = 0;
  /**
   * NumX equals the sample count and NumZ the uphole depth count; Velocity and Time are indexed
   * [sample][depth step].
   */
  public  int     NumX  = 0;
  public double DeltaDepth;
  public  double[][] Velocity;
  public  double[][] Time;
  public  Range_Double RangeZ = new Range_Double();

  //======================================================================

  public void prep_uphole_arrays(UpholeSimple uphole) {
    try {
      NumZ = uphole.Time.length;
      NumX = X.length;

      Velocity = new double[NumX][NumZ];
      Time     = new double[NumX][NumZ];
      RangeZ.clearRange();  
      
      DeltaDepth = uphole.DeltaDepth;
      
      for (int n=0; n<NumX; n++) {
        uphole.interpolate_arrays( X[n], Y[n] );

        for (int z=0; z<NumZ; z++) {
          Velocity[n][z] = uphole.Velocity[z];
          Time[n][z]     = uphole.Time[z]; 
        }  
        // The column spans from V[n] down NumZ steps: with V[n]=100, DeltaDepth=2 and NumZ=50,
        // RangeZ grows to cover 0..100.
        RangeZ.expandRange(V[n]  );
        RangeZ.expandRange(V[n] - DeltaDepth*NumZ);
      }
    }
    catch (Exception error) {
      error.printStackTrace();
    }
  }

  //======================================================================

  @Override
	public boolean Java2D_ImageContentsDirty(int supplementalData)
	{
		// Starts true, so the first paint always happens; only Java2D_Paint clears it.
		return m_bContentsChangedSinceLastPaint;
	}

	//==================================================================

  @Override
	public int Java2D_MaximumPaintLevel(int supplementalData)
	{
		return 1;
	}

	//======================================================================

  @Override
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
	}

	//==================================================================

  @Override
	public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {

		try {
			// only paint on level 0
			if (paintParameter.PaintLevel != 0) return;

			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform         transform    = paintParameter.Transform;
			Graphics2D               g2d          = paintParameter.G2D;

			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();
			g2d.setColor( SymbolColor );
			g2d.setStroke( new BasicStroke(3.0F) );

			// Mode 2000 paints travel times and 2001 velocities, as cells centred at each sample
			// and depth step.
			if (supplementalData == 2000 ||
          supplementalData == 2001) {

        // The +1 keeps cells at least one pixel. Length 1000 over 100 samples gives deltaX 10; at
        // scaleX 0.5, sx is 1+5=6.
        double deltaX = Length / X.length;
				int    sx = 1 + (int) Math.abs(scaleX * deltaX);
        int    sy = 1 + (int) Math.abs(scaleY * DeltaDepth);

			  double[][] array = Time;
        if (supplementalData == 2001 )  array = Velocity;
        
        for (int n=0; n<X.length; n++) {
          // The horizontal position is distance along the profile, matching the 0..Length world
          // range.
          double x = Length * n / (V.length - 1);
          
          for (int iz=0; iz<NumZ; iz++) {
            // Depth steps go downward from V[n], so V serves as the top of each column.
            double z = V[n] - iz*DeltaDepth;
            int    ix1 = (int)(scaleX * x + shiftX);
            int    iy1 = (int)(scaleY * z + shiftY);
            
            Color c = colorWrapper.colorUsingValue( array[n][iz] );        

            g2d.setColor(c);        
            g2d.fillRect(ix1-sx/2, iy1-sy/2, sx, sy);        
          }                    
				}
			} // if (supplementalData == 2000 || supplementalData == 2001)

			// Mode 1000 joins consecutive samples of V with line segments.
			if (supplementalData == 1000) {
			  
        for (int n=1; n<V.length; n++) {
          double x1  = Length * (n-1) / (V.length - 1);
          double x2  = Length * (n  ) / (V.length - 1);
          
          int ix1 = (int)(scaleX * x1 + shiftX);
          int iy1 = (int)(scaleY * V[n-1] + shiftY);
          int ix2 = (int)(scaleX * x2 + shiftX);
          int iy2 = (int)(scaleY * V[n  ] + shiftY);
          
          g2d.drawLine(ix1, iy1, ix2, iy2);
        }    
      }   // if (supplementalData == 1000)

		  // contents are now painted
			m_bContentsChangedSinceLastPaint = false;
		}
		catch (Exception ex) {
			// Painting errors go to ExceptionMonitor instead of reaching the caller.
			ExceptionMonitor.add(ex);
		}
	}

	//==================================================================

  @Override
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {

		try {
		
			if (supplementalData == 2000 ||
          supplementalData == 2001) {
        
        // For cell modes the y extent is RangeZ, which stays empty until prep_uphole_arrays has
        // filled it.
        rangeX.expandRange(0.0);
      	rangeX.expandRange(Length);
        rangeY.expandRange(RangeZ);   
      }      
      
			if (supplementalData == 1000) {
        rangeX.expandRange(0.0);
        rangeX.expandRange(Length);
        // For the line mode the y extent is the spread of V itself.
        rangeY.expandRange(V);   
      }      
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	//==================================================================

  @Override
	public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
	  
		try {
      // Only the cell modes add to the colour range; mode 1000 draws in SymbolColor and adds
      // nothing.
      if (supplementalData == 2000  ) {
        
        for (int n=0; n<NumX; n++) {
          for (int z=0; z<NumZ; z++) rangeC.expandRange( Time[n][z]  );
        }
      }    
      
      if (supplementalData == 2001  ) {
        
        for (int n=0; n<NumX; n++) {
          for (int z=0; z<NumZ; z++) rangeC.expandRange( Velocity[n][z]  );
        }
      }                    
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
