/*
 * Sets a starting slowness for every model cell from a layered delay-time model. For each branch
 * it fetches gridded elevation and velocity. Each depth in a column then gets 1000 divided by the
 * velocity of the layer whose boundaries bracket it, written into the array model.slowness()
 * returns.
 */
package com.BrasaLin.Refraction.Tomography;

import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

public class TomoEikonal3D_Tools 
{
		
	public static void initializeWithDelayTimeModel( TomoEikonal3D model )
	{
		try
		{
	        double binSize = model.binSizeHorz();
	        
	        RefractionStaticsProject project = RefractionStaticsProject.singleton();
	        int maxBranch = project.getDelayTimeData().branchAssignment().maxBranch();
	        int num = maxBranch + 1;
	        
	        Grid3D[] gridZ = new Grid3D[num];
	        Grid3D[] gridV = new Grid3D[num];
	    	// Fixed at 20 entries; more than 20 branches throws, which is printed and ends the
	    	// method.
	    	double[] elev = new double[20];
	    	double[] vel = new double[20];

	    	for ( int k = 0; k <= maxBranch; k++ )
	        {
	        	gridZ[k] = Tools_RefractionStaticsProject.getInterpolatedGrid( binSize, binSize, Pecos.getColNameElev( k ), false );
	        	gridV[k] = Tools_RefractionStaticsProject.getInterpolatedGrid( binSize, binSize, Pecos.getColNameVel( k ), false );
	        }
			
			int nx = model.numX();
			int ny = model.numY();
			int nz = model.numZ();
			
			float[][][] slow = model.slowness();
			
			for ( int ix = 0; ix < nx; ix++ )
			{
				for ( int iy = 0; iy < ny; iy++ )
				{
					model.setGridLocation( ix, iy, 0 );
					
					for ( int m = 0; m < num; m++ )
					{
						vel[m] = gridV[m].getNearestValue(  model.WorldX, model.WorldY );
					}
					
					for ( int m = 0; m < num; m++ )
					{
						elev[m] = gridZ[m].getNearestValue(  model.WorldX, model.WorldY );
					}
					

					for ( int iz = 0; iz < nz; iz++ )
					{
						model.setGridLocation( ix, iy, iz );

						boolean found = false;
						
						// elev[0] is treated as the top boundary and elev[num-1] as the deepest.
						if ( model.WorldZ <= elev[num-1] )
						{
							slow[ix][iy][iz] = (float)( 1000.0 / vel[num-1] );
							found = true;
						}
						
						// Above the top boundary this overrides the case before and uses 90% of
						// the top slowness, e.g. velocity 800 gives 0.9*1.25 = 1.125.
						if ( model.WorldZ >= elev[0] )
						{
							slow[ix][iy][iz] = .9f*(float)( 1000.0 / vel[0] );
							found = true;
						}
						
						if ( !found )
						{
							for ( int m = 0; m < num - 1; m++ )
							{
								// If intervals overlap, the last matching m wins.
								if ( model.WorldZ >= elev[m+1] && model.WorldZ <= elev[m] )
								{
									slow[ix][iy][iz] = (float)( 1000.0 / vel[m] );
									found = true;
								}
							}
						}
						
						// Used when no interval brackets WorldZ, e.g. when elevations do not
						// decrease with m.
						if ( !found )
						{
							slow[ix][iy][iz] = (float)( 1000.0 / vel[num-1] );
						}
					}
				}
			}
		}
		catch ( Exception error )
		{
			error.printStackTrace();
		}
	}

}
