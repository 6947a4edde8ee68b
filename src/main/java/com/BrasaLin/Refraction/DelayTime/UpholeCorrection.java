/*
 * Computes a per-shot uphole correction time in milliseconds. It can return the recorded uphole
 * time, an estimate from depth and half the first-layer velocity, or the time along a ray through
 * the weathering layer, whose thickness comes from the delay time. compute(Ensemble) reads the
 * method from the project and copies each trace's shot header values into the shared instance
 * fields. It then calls compute(int, Method) and writes the result into a Shot UpholeCorrection
 * column. computeThreadSafe follows the same branches but reads per-row arrays and keeps all
 * intermediate values in locals.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class UpholeCorrection
{
	/**
	 * The ordinal of each constant is the index used by getIndexFromMethod and getMethodFromIndex,
	 * so reordering the constants changes what stored indexes map to.
	 */
	public enum Method
	{
		None                ("Do not apply an uphole correction"),
		JustUseUpholeTime   ("Use the uphole time"),
		SoftwareDeterminesBest  ("Raypath correction (computed using delay time solution)");

		public final String Description;
		Method( String description )
		{
			Description = description;
		}
	}

	/**
	 * A null method throws inside ordinal(), is logged, and yields 2, the ordinal of
	 * SoftwareDeterminesBest, the same method getMethodFromIndex falls back to.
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
	 * An index outside 0..2, negative included, throws an out-of-bounds exception that is logged
	 * and mapped to SoftwareDeterminesBest.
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
			return Method.SoftwareDeterminesBest;
		}
	}

    protected static UpholeCorrection m_singleton = null;  // see "protected" constructor below

    protected UpholeCorrection() { }

    /**
     * Creates the one shared instance on the first call and returns that same instance on every
     * later call.
     */
    public static UpholeCorrection singleton()
    {
        try
        {
            if ( m_singleton == null )
                m_singleton = new UpholeCorrection();
            return m_singleton;
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

	/**
	 * Inputs to compute(int, Method); UpholeTime is in milliseconds, since 1000 * depth / time is
	 * used as a velocity.
	 */
	public double UpholeTime = 0;

	public double PointDepth = 0;
	/**
	 * Only index 1 is read or written; compute(Ensemble) sets it to -9999 so that a missing header
	 * column fails the validity check in compute.
	 */
	public double [] DelayTime = new double[10];
	public double [] Velocity = new double[10];

	/**
	 * Outputs of the raypath branch, left in place after each call; UpholeVelocity ends up within
	 * 0.35..0.65 of Velocity[1].
	 */
	public double UpholeVelocity = 0;
	public double WeatheringThickness = 0;


	/**
	 * Any exception is logged and gives 0. A delay time under 1, velocity under 100 or depth under
	 * 1 gives the recorded uphole time for JustUseUpholeTime and 0 for the other methods.
	 */
	public float compute( int branch, Method method )
	{
		try
		{
			if ( DelayTime[1] < 1 || Velocity[1] < 100 || PointDepth < 1 )
			{
				if ( method == Method.JustUseUpholeTime )
					return (float)UpholeTime;
				return 0;
			}

			if ( method == Method.None )
				return 0;

			if ( method == Method.JustUseUpholeTime )
			{
				// Uphole times of 0.2 or less are treated as absent and replaced by the estimate
				// below.
				if ( UpholeTime > 0.2 )
					return (float) Math.max(UpholeTime, 0.0);
				else
				{
					// No usable uphole time in the header,
					// so estimate the uphole velocity as 0.5*Vel[1].

					if ( Velocity[1] < 100 ) return 0;

					// Example: depth 10 and Velocity[1] 2000 give 1000 * 10 / 1000 = 10 ms, which
					// lies inside the 0..50 clamp.
					double approxVel = 0.5 * Velocity[1];
					double uphole = 1000 * Math.max(PointDepth,0) / approxVel;
					uphole = Math.max(uphole, 0.0);
					uphole = Math.min(uphole, 50.0);

					return (float)uphole;
				}
			}

			if ( DelayTime[1] < 1 || Velocity[1] < 100 || PointDepth < 1 )
				return 0;

			// An uphole time over 2 ms gives the average velocity down to the shot; otherwise half
			// the layer velocity is assumed. For example, depth 20 and uphole time 10 give 2000.
			if ( UpholeTime > 2.0 )
			{	UpholeVelocity = 1000 * PointDepth / UpholeTime;
			}
			else
			{	UpholeVelocity = 0.5*Velocity[1];
			}

			// Check for reasonableness.

			UpholeVelocity = Math.min(UpholeVelocity, 0.65 * Velocity[1]);
			// The upper bound keeps UpholeVelocity below Velocity[1], so fac1 below is a real,
			// nonzero square root; the lower bound limits how slow the layer can be taken to be.
			UpholeVelocity = Math.max(UpholeVelocity, 0.35 * Velocity[1]);

			// Weathering thickness from the delay time and the two velocities.

			double fac1 = Math.sqrt(Velocity[1]*Velocity[1] - UpholeVelocity*UpholeVelocity);
			// Thickness = delay * V * Vu / sqrt(V^2 - Vu^2). For example, V 2000, Vu 1000 and
			// delay 20 ms give fac1 1732.05, fac2 1154.7 and a thickness of 23.09.
			double fac2 = Velocity[1] * UpholeVelocity / fac1;
			WeatheringThickness = 0.001 * DelayTime[1] * fac2;

			// A shot shallower than the layer gets the critical-angle ray time, which reduces to
			// depth * cos(angle) / Vu. Continuing with depth 10: the angle is 30 degrees, path1 is
			// 0.011547 s and path2 is 0.002887 s, so the correction is 8.66 ms.
			if ( PointDepth < WeatheringThickness )
			{	double angle = Math.asin(UpholeVelocity / Velocity[1]);
				double path1 = (PointDepth / (UpholeVelocity * Math.cos(angle)));
				double path2 = (PointDepth * Math.tan(angle) / Velocity[1]);
				double upholeCorr = path1 - path2;
				upholeCorr *= 1000;   // convert seconds to ms
				upholeCorr = Math.max(0.0, upholeCorr);
				return (float)upholeCorr;
			}

			// Point is below the weathering layer: use the delay time.

			return (float)DelayTime[1];
		}
		catch ( Exception ex )
		{
            ExceptionMonitor.add(ex);
			return 0.0f;
		}
	}


	/**
	 * Reads row `row` of the arrays and only column 1 of delayTimes and velocities, keeping the
	 * uphole velocity and thickness in locals so calls share no state. Exceptions, such as an
	 * out-of-range row, are logged and rethrown rather than turned into 0.
	 */
	public static float computeThreadSafe( int branch, int row, Method method, float [][] delayTimes, float [][] velocities, float [] pointDepth, float [] upholeTime  ) throws Exception
	{
		try
		{
			if ( delayTimes[row][1] < 1 || velocities[row][1] < 100 || pointDepth[row] < 1 )
			{
				if ( method == Method.JustUseUpholeTime )
					return upholeTime[row];
				return 0;
			}

			if ( method == Method.None )
				return 0;

			if ( method == Method.JustUseUpholeTime )
			{
				if ( upholeTime[row] > 0.2 )
					return (float)Math.max(upholeTime[row],0.0);
				else
				{
					// No usable uphole time in the header,
					// so estimate the uphole velocity as 0.5*Vel[1].

					if ( velocities[row][1] < 100 ) return 0;

					double approxVel = 0.5 * velocities[row][1];
					double uphole = 1000 * Math.max(pointDepth[row],0.0) / approxVel;
					uphole = Math.max(uphole, 0.0);
					uphole = Math.min(uphole, 50.0);

					return (float)uphole;
				}
			}

			if ( delayTimes[row][1] < 1 || velocities[row][1] < 100 || pointDepth[row] < 1 )
				return 0;

			double UpholeVelocity;

			// Same uphole-velocity rule and 0.35..0.65 clamp as in compute(int, Method).
			if ( upholeTime[row] > 2 )
			{	UpholeVelocity = 1000 * pointDepth[row] / upholeTime[row];
			}
			else
			{	UpholeVelocity = 0.5*velocities[row][1];
			}

			// Check for reasonableness.

			UpholeVelocity = Math.min(UpholeVelocity, 0.65 * velocities[row][1]);
			UpholeVelocity = Math.max(UpholeVelocity, 0.35 * velocities[row][1]);


			// Weathering thickness from the delay time and the two velocities.

			double fac1 = Math.sqrt(velocities[row][1]*velocities[row][1] - UpholeVelocity*UpholeVelocity);
			double fac2 = velocities[row][1] * UpholeVelocity / fac1;
			double weatheringThickness = 0.001* delayTimes[row][1]* fac2;



			// A shot above the computed layer base gets the raypath time; otherwise the delay time
			// itself is returned.
			if ( pointDepth[row] < weatheringThickness )
			{
				double angle = Math.asin(UpholeVelocity / velocities[row][1]);
				double path1 = (pointDepth[row] / (UpholeVelocity * Math.cos(angle)));
				double path2 = (pointDepth[row] * Math.tan(angle) / velocities[row][1]);
				double upholeCorr = path1 - path2;
				upholeCorr *= 1000;   // convert seconds to ms
				upholeCorr = Math.max(0.0,upholeCorr);
				return (float)upholeCorr;
			}
			// Point is below the weathering layer: use the delay time.
			return delayTimes[row][1];
		}
		catch ( Exception ex )
		{
            ExceptionMonitor.add(ex);
			throw ex;
		}
	}




	/**
	 * The correction method is read from the project singleton on every call.
	 */
	public void compute( Ensemble ensemble )
	{
		try
		{
			computeWithMethod( ensemble, RefractionStaticsProject.singleton().getUpholeCorrectionMethod() );
		}
		catch ( Exception ex )
		{
            ExceptionMonitor.add(ex);
		}
	}

	private void computeWithMethod( Ensemble ensemble, Method method )
	{
		try
		{
			// The column is added and set to 0 on every trace first, so each early return below
			// still leaves a value of 0 for every trace.
			int indexUpholeCorrection = ensemble.dictionary().addEntry( "Shot", "UpholeCorrection", DataType.Double );

			for ( int n = 0; n < ensemble.traceCount(); n++ )
				ensemble.trace(n).header().putDouble( indexUpholeCorrection, 0.0 );

			if ( method == Method.None )
				return;

			// Without an UpholeTime column nothing is computed and all traces keep 0.
			if ( ! ensemble.dictionary().containsEntry( "Shot", "UpholeTime" ) )
				return;

			int indexUphole = ensemble.dictionary().getEntryIndex_ReturnInvalid( "Shot", "UpholeTime" );
			int indexDepth = ensemble.dictionary().getEntryIndex_ReturnInvalid( "Shot", "PointDepth" );
			int indexDelayTime = ensemble.dictionary().getEntryIndex_ReturnInvalid( "Shot", Pecos.getColNameDT(1) );
			int indexVelocity = ensemble.dictionary().getEntryIndex_ReturnInvalid( "Shot", Pecos.getColNameVel(1) );
			int indexWaterDepth = ensemble.dictionary().getEntryIndex_ReturnInvalid( "Shot", "WaterDepth" );

			// The sentinels make compute treat a missing depth, delay-time or velocity column as
			// invalid input. When a column exists, each trace overwrites its sentinel; when it is
			// absent, the sentinel stays.
			PointDepth = 0.0;
			DelayTime[1] = -9999;
			Velocity[1] = -9999;

			for ( int n = 0; n < ensemble.traceCount(); n++ )
			{
				boolean shotInWater = false;

				// A positive water depth marks the shot as in water, and its correction is forced
				// to 0 after compute.
				if ( indexWaterDepth >= 0  )
				{
					double depth = ensemble.trace(n).header().getDouble( indexWaterDepth );
					shotInWater = depth > 0.0;
				}

				UpholeTime = ensemble.trace(n).header().getDouble( indexUphole );

				if ( indexDepth >= 0 )
					PointDepth = ensemble.trace(n).header().getDouble( indexDepth );

				if ( indexDelayTime >= 0 )
					DelayTime[1] = ensemble.trace(n).header().getDouble( indexDelayTime );

				if ( indexVelocity >= 0 )
					Velocity[1] = ensemble.trace(n).header().getDouble( indexVelocity );

				double corr = compute( 1, method );

				if ( shotInWater )
					corr = 0.0;

				ensemble.trace(n).header().putDouble( indexUpholeCorrection, corr );
			}
		}
		catch ( Exception ex )
		{
            ExceptionMonitor.add(ex);
		}
	}
}
