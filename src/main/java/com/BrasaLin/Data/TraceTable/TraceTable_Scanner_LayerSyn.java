/*
 * Writes a synthetic first-break time into the FBP_User column for each trace, taking the fastest
 * of a direct arrival at V[0] and refractions at V[1] and V[2], where each refraction adds
 * shot-side and receiver-side delay times from a layered delay-time model.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMath;

public class TraceTable_Scanner_LayerSyn extends TraceTable_ScannerBase
{
	public double[] V =new double[10];
	public double[] Z =new double[10];
	public double[] DT = new double[10];
	protected int m_indexToCol = -9999;

	@Override
	public void finishScan() throws Exception
	{
	}
	public boolean WorkCalled = false;

	protected DelayTimeMath m_dt;

	@Override
	public void work() throws Exception
	{
		try
		{
			if (m_indexToCol < 0)
			{
				m_indexToCol = m_traceTable.column_indexOfColumn("FBP_User");
			}

			// The model is built once on the first call, so V and Z must be set beforehand; later
			// changes to them are not seen.
			if (m_dt == null)
			{
				m_dt = new DelayTimeMath();
				m_dt.MaxBranch = 2;
				m_dt.Thickness[1] = Z[1] - Z[2];

				m_dt.Velocity[0] = V[0];
				m_dt.Velocity[1] = V[1];
				m_dt.Velocity[2] = V[2];

				DT[1] = m_dt.computeDelayTime(1);
				DT[2] = m_dt.computeDelayTime(2);
			}





			// Shot depth is subtracted so the shot-side top layer starts at the shot itself rather
			// than at the surface.
			double shotZ = m_shotZ - m_shotDepth;

			m_dt.Thickness[0] = shotZ - Z[1];
			double sdt1 = m_dt.computeDelayTime(1);
			double sdt2 = m_dt.computeDelayTime(2);

			m_dt.Thickness[0] = m_recZ - Z[1];
			double rdt1 = m_dt.computeDelayTime(1);
			double rdt2 = m_dt.computeDelayTime(2);



			float time = 0;

			// Offset 500 at V[0] 1000 gives a direct time of 500; the 1000.0 factor yields
			// milliseconds when velocities are per second.
			double t0 =1000.0 *  m_offset / V[0];
			double t1 = 1000.0 *  m_offset / V[1] + sdt1 + rdt1;
			double t2 = 1000.0 *  m_offset / V[2] + sdt2 + rdt2;

			time =(float) Math.min(t0, Math.min(t1, t2));

			m_traceTable.putFloat(m_traceRow,m_indexToCol,time);
			return;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
}
