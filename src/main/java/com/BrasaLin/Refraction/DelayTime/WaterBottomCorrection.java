/*
 * Computes a correction in milliseconds, never positive, for shots and receivers placed above the
 * water bottom. The correction is either the vertical water travel time over the height above the
 * bottom or a raypath time that also uses the refractor velocity. compute(Ensemble) takes the
 * method from the project and runs one pass over the Shot table and one over the Receiver table,
 * each writing a WaterBottomCorrection column per trace. It then stores the sum of the two in a
 * Trace column. The static and instance compute methods share one formula; the static one rethrows
 * errors, while the instance one logs them and returns 0.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class WaterBottomCorrection
{
	/**
	 * Ordinals serve as stored indexes through getIndexFromMethod and getMethodFromIndex, so their
	 * order matters.
	 */
	public enum Method
	{
		None                ("Do not apply a correction"),
		VerticalTime		("Use travel time from shot (or receiver) to water bottom"),
		RaypathCorrection	("Raypath correction (computed using refractor velocity)");

		public final String Description;
		Method( String description )
		{
			Description = description;
		}
	}

	/**
	 * A null method throws inside ordinal(), is logged, and gives 2, the ordinal of
	 * RaypathCorrection.
	 */
	public static int getIndexFromMethod( Method method )
	{
		try
		{
			return method.ordinal();
		}
		catch ( Exception error )
		{
            ExceptionMonitor.add( error );
			return 2;
		}
	}

	/**
	 * An index outside 0..2 is logged and gives VerticalTime.
	 */
	public static Method getMethodFromIndex( int index )
	{
		try
		{
			return Method.values()[ index ];
		}
		catch ( Exception error )
		{
            ExceptionMonitor.add( error );
			return Method.VerticalTime;
		}
	}







    protected static WaterBottomCorrection m_singleton = null;

    // Protected constructor prevents user from manufacturing individual objects of this class

    protected WaterBottomCorrection() { }

    // Singleton creator method

    public static WaterBottomCorrection singleton()
    {
        try
		{
			if ( m_singleton == null )
				m_singleton = new WaterBottomCorrection();
			return m_singleton;
        }
        catch ( Exception ex )
		{
            ExceptionMonitor.add(ex);
            return null;
		}
	}


	/**
	 * Returns 0 for None, for a water depth under 1, or for a point at or below the water bottom;
	 * a negative point depth counts as 0, that is, the surface.
	 */
	public static float computeThreadSafe( Method method, float waterDepth, float pointDepth, double waterVelocity, double refractorVelocity ) throws Exception
	{
		try
		{
		    if ( method == Method.None )
		        return 0;

            if ( waterDepth < 1 )
                return 0;

            // This correction does not apply if the point is below the water bottom.
            pointDepth = Math.max(0,pointDepth);

            if ( pointDepth >= waterDepth )
                return 0;

            // Compute the distance above the water bottom.

            double heightAboveOceanBottom = waterDepth - pointDepth;

            if ( method == Method.VerticalTime )
            {   //provide correction based on arrival time from point to water bottom:
                // Example: water depth 40, point depth 10 and water velocity 1500 give a height of
                // 30 and a correction of -20 ms.
                double wTime = 1000.0 * heightAboveOceanBottom / waterVelocity;
                return 0.0f - (float)wTime;
            }

            // Use ray path correction.

            // keep the refractor velocity at least 1.2 times the water velocity
            refractorVelocity = Math.max( refractorVelocity, 1.2*waterVelocity );

            // Equals height * cos(angle) / Vw with sin(angle) = Vw / Vr, and the 1.2 floor keeps
            // the root real and nonzero. For example, height 30, Vw 1500 and Vr 3000 give
            // sqrt(6.75e6) = 2598.08 and about -17.32 ms.
            double temp = 1000.0 * heightAboveOceanBottom * Math.sqrt( refractorVelocity * refractorVelocity - waterVelocity * waterVelocity) / ( waterVelocity * refractorVelocity);

            return 0.0f - (float)temp;
		}
		catch ( Exception error )
		{
            ExceptionMonitor.add(error);
			throw error;
		}
	}


	/**
	 * Same steps as computeThreadSafe but with double depths; errors are logged and give 0 instead
	 * of being thrown.
	 */
	public float compute( Method method, double waterDepth, double pointDepth, double waterVelocity, double refractorVelocity )
	{
		try
		{
        if ( method == Method.None )
	      return 0;

        if ( waterDepth < 1 )
	      return 0;

        // This correction does not apply if the point is below the water bottom.
        pointDepth = Math.max(0,pointDepth);

        if ( pointDepth >= waterDepth )
	      return 0;

        // Compute the distance above the water bottom.

        double heightAboveOceanBottom = waterDepth - pointDepth;

        if ( method == Method.VerticalTime )
        {   //provide correction based on arrival time from point to water bottom:
            double wTime = 1000.0 * heightAboveOceanBottom / waterVelocity;
            return 0.0f - (float)wTime;
        }

        // Use ray path correction.

        // keep the refractor velocity at least 1.2 times the water velocity
        refractorVelocity = Math.max( refractorVelocity, 1.2*waterVelocity );

        double temp = 1000.0 * heightAboveOceanBottom * Math.sqrt( refractorVelocity * refractorVelocity - waterVelocity * waterVelocity) / ( waterVelocity * refractorVelocity);

        return 0.0f - (float)temp;
		}
		catch ( Exception error )
		{
      ExceptionMonitor.add(error);
      return 0;
		}
	}


	public void compute( Ensemble ensemble )
	{
		try
		{
			computeWithMethod( ensemble, RefractionStaticsProject.singleton().getWaterDepthCorrectionMethod() );
		}
		catch ( Exception ex )
		{
            ExceptionMonitor.add(ex);
		}
	}



	/**
	 * The Shot and Receiver passes must run first, since the loop below reads the columns they
	 * write. The Trace value is their per-trace sum, so -20 and -5 give -25.
	 */
	private void computeWithMethod( Ensemble ensemble, Method method )
	{
		try
		{
			computeWithMethod( "Shot", ensemble, method );
			computeWithMethod( "Receiver", ensemble, method );

			// These addEntry calls use the same table and name as the per-table passes, and their
			// returned indexes are used to read those columns back.
			int indexShotCorrection = ensemble.dictionary().addEntry( "Shot","WaterBottomCorrection",DataType.Double );
			int indexRecCorrection = ensemble.dictionary().addEntry( "Receiver","WaterBottomCorrection",DataType.Double );
			int indexTraceCorrection = ensemble.dictionary().addEntry( "Trace","WaterBottomCorrection",DataType.Double );


			for ( int n = 0; n < ensemble.traceCount(); n++ )
			{
				double corrRec = ensemble.trace(n).header().getDouble( indexRecCorrection );
				double corrSht = ensemble.trace(n).header().getDouble( indexShotCorrection );
				double total = corrRec + corrSht;
				ensemble.trace(n).header().putDouble( indexTraceCorrection, total );
			}
		}
		catch ( Exception ex )
		{
            ExceptionMonitor.add(ex);
		}
	}


	private void computeWithMethod( String table, Ensemble ensemble, Method method )
	{
		try
		{
			// Every trace is set to 0 first, so any early return below leaves 0, which then adds
			// nothing to the Trace total.
			int indexCorrection = ensemble.dictionary().addEntry( table, "WaterBottomCorrection", DataType.Double );

			for ( int n = 0; n < ensemble.traceCount(); n++ )
				ensemble.trace(n).header().putDouble( indexCorrection, 0.0 );

			if ( method == Method.None )
				return;

			if ( ! ensemble.dictionary().containsEntry( table, "WaterDepth" ) )
				return;

			if ( ! ensemble.dictionary().containsEntry( table, "PointDepth" ) )
				return;

			// Without a refractor-velocity column the raypath formula has no input, so this pass
			// falls back to vertical time.
			if ( ! ensemble.dictionary().containsEntry( table, Pecos.getColNameVel(1) ) )
				method = Method.VerticalTime;

			int indexWaterDepth = ensemble.dictionary().getEntryIndex_ReturnInvalid( table, "WaterDepth" );
			int indexPointDepth = ensemble.dictionary().getEntryIndex_ReturnInvalid( table, "PointDepth" );
			int indexVelocity = ensemble.dictionary().getEntryIndex_ReturnInvalid( table, Pecos.getColNameVel(1) );

            // Both passes take the water velocity from the project; only the refractor velocity
            // comes from the headers.
            double waterVel = RefractionStaticsProject.singleton().getWaterVelocity();

			for ( int n = 0; n < ensemble.traceCount(); n++ )
			{
                double waterDepth = ensemble.trace(n).header().getDouble( indexWaterDepth );
                double pointDepth = ensemble.trace(n).header().getDouble( indexPointDepth );

				double corr = 0;

				// The 2*waterVel argument is not read by the VerticalTime branch of compute.
				if ( method == Method.VerticalTime )
                    		corr = compute( method, waterDepth, pointDepth, waterVel, 2.0*waterVel );

				if ( method == Method.RaypathCorrection )
				{
					// For a raypath correction, refractor velocities below 1.2 times the water
					// velocity are raised to that floor inside compute.
					double refVel = ensemble.trace(n).header().getDouble( indexVelocity );
                    corr = compute( method, waterDepth, pointDepth, waterVel, refVel );
				}
				ensemble.trace(n).header().putDouble( indexCorrection, corr );
			}
		}
		catch ( Exception ex )
		{
            ExceptionMonitor.add(ex);
		}
	}



}
