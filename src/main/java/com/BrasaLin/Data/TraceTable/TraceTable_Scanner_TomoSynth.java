/*
 * Fills the FBP_User column with synthetic first-break times from the project's 3D eikonal model.
 * Offsets under three horizontal bins use a straight ray between shot and receiver; longer offsets
 * populate a profile along the shot-receiver line, fire the shot at the shot elevation and read
 * the time at the receiver elevation.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;

public class TraceTable_Scanner_TomoSynth extends TraceTable_ScannerBase
{
	protected TomoEikonal3D m_model;
	TomoEikonal3DProfile m_profile;

	public TraceTable_Scanner_TomoSynth()
	{
		try
		{
			m_model = RefractionStaticsProject.singleton().getEikonal3D();
			// One profile is created here and refilled for each long-offset trace.
			m_profile = m_model.createNewProfile();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	// TraceTable_Scanner routines.
	//-----------------------------
	@Override
	public void finishScan() throws Exception
	{
	}

	protected int m_indexToCol = -999;

	// TraceTable_ScannerBase overrides.
	//----------------------------------
	@Override
	public void work() throws Exception
	{
		try
		{
			if (m_indexToCol < 0)
			{
				m_indexToCol = m_traceTable.column_indexOfColumn("FBP_User");
			}

			double time = 0;

			// With a horizontal bin size of 10, offsets below 30 use the straight-line time.
			if (m_offset < 3 * m_model.binSizeHorz())
			{
				m_model.fireStraightLine(m_shotX, m_shotY, m_shotZ, m_recX, m_recY, m_recZ);
				time = m_model.StraightLineTotalTime;
			}
			else
			{
				m_model.populateProfile(m_profile, m_shotX, m_shotY, m_recX, m_recY);
				m_profile.fireShot((float) m_shotZ);
				m_profile.setReceiver((float) m_recZ, 0);
				time = m_profile.ReceiverTime;
			}

			m_traceTable.putFloat(m_traceRow, m_indexToCol, (float) time);

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
}
