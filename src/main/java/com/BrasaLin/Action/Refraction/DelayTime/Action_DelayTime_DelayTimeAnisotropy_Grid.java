/*
 * Estimates an azimuthal anisotropy term for the shot and receiver delay times of one refraction
 * branch, on a square grid of map cells, and writes each station's azimuth and magnitude into the
 * shot and receiver tables. work runs three rounds, and each round scans the whole shared trace
 * table twice. First updateAzimuths scores a fan of trial angles per cell and recentres the fan on
 * the best one. Then updateAmp fits a damped amplitude by least squares at that azimuth. Cells
 * live in m_hash, keyed by rounded grid indices and created on first touch, so a shot and a
 * receiver in the same cell share one Element whose term is Amplitude·cos(2(Azimuth − az)),
 * repeating every π.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class Action_DelayTime_DelayTimeAnisotropy_Grid extends Action_Base
{
	/**
	 * Sizes every Element's arrays when it is built, so it must not change once Elements exist,
	 * because later loops use it as the bound over those arrays.
	 */
	protected int m_numTestAngles = 9;
	/**
	 * Starting spacing of the trial angles: π/9, about 0.349 rad. updateAzimuths shrinks it at the
	 * end of each scan, and the shrink carries over between rounds.
	 */
	protected float m_deltaAz = (float) (Math.PI/m_numTestAngles);
	/**
	 * Only traces whose user branch equals this value enter the sums.
	 */
	protected int m_branch;
	protected double m_gridSize = 1000;
	protected double m_maxAmp = 12;
	
	protected class Element
	{
		public float Azimuth = 0;
		public float Amplitude = 0;
		/**
		 * AmpSum1 collects cos² and AmpSum2 collects cos·residual, so their ratio is the
		 * least-squares amplitude.
		 */
		public float AmpSum1 = 0;
		public float AmpSum2 = 0;
		/**
		 * Amplitude used only when scoring trial angles. It starts at 10 so the first azimuth
		 * search sees a nonzero pattern, and it later takes the damped amplitude before the
		 * m_maxAmp cap.
		 */
		public float TestAmplitude;
		public float[] TestAngle;
		public float[] ErrorSum;
		public float[] WeightSum;
		
		public Element()
		{
			Amplitude = 0;
			TestAmplitude = (float) 10.0;
			Azimuth = (float) (0.5*Math.PI);
			
			ErrorSum = new float[m_numTestAngles];
			WeightSum = new float[m_numTestAngles];
			TestAngle = new float[m_numTestAngles];
			
			for(int n = 0; n < m_numTestAngles; n++)
			{
				// Spreads the angles evenly over [0, π), the period of cos(2θ); with 9 angles, n=4
				// gives 4π/9.
				TestAngle[n] = (float) (n*Math.PI/m_numTestAngles);
			}
			
			clearSums();
		}
		
		/**
		 * Example: Amplitude 5, Azimuth π/2 and az 0 give 5·cos(−π) = −5 ms.
		 */
		public float getCurrent(float az)
		{
			return Amplitude*(float)Math.cos(2*(Azimuth - az));
		}
		
		public void clearSums()
		{
			// The tiny nonzero AmpSum1 keeps the division in updateAmp finite, so a cell no trace
			// reached gets newAmp 0.
			AmpSum1 = (float) 1.0e-20;
			AmpSum2 = 0;
			
			for(int n = 0; n < ErrorSum.length; n++)
			{
				ErrorSum[n] = 0;
				WeightSum[n] = (float) 1.0e-40;
			}
		}
	}
	
	protected HashMap_Integers<Element> m_hash = new HashMap_Integers<Element>();
	
	/**
	 * Creates the Element lazily, so every cell looked up, even one with no traces, keeps its
	 * default Azimuth π/2 and Amplitude 0 until updated.
	 */
	protected Element getElement(int ix, int iy) throws Exception
	{
		try
		{
			if(!m_hash.containsKey(ix, iy))
			{
				m_hash.put(new Element(), ix, iy);
			}
			
			return m_hash.get(ix, iy);
		}catch(Exception error){
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	protected Element getElementWorld(double x, double y) throws Exception
	{
		try
		{
			// Rounds to the nearest cell index: with a 1000 grid, x=1499 gives (int)1.999 = 1 and
			// x=1500 gives 2.
			int ix = (int) (0.5+x/m_gridSize);
			int iy = (int) (0.5+y/m_gridSize);
			return getElement(ix, iy);
		}catch(Exception error){
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	public Action_DelayTime_DelayTimeAnisotropy_Grid()
	{
		super();
		RequiresRefractionStaticsProject = true;
		Description = "Grid-based delay time anisotropy analysis";
		RequiresDelayTimeData = true;
		MemoryRequired = 64*8;
		RequiresCompleteTraceTable = false;
		DelayTimeDataModified = true;
	}
	
	/**
	 * For each accepted trace, predicts each end's delay as the corrected pick minus the
	 * straight-path travel time minus the other end's current anisotropic delay. It then adds the
	 * absolute misfit of every trial angle to that end's cell.
	 */
	protected void updateAzimuths(IProgressMonitor messageServer) throws Exception
	{
		try
		{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;
			
			UpholeCorrection.Method method = project.getUpholeCorrectionMethod();
			// These corrections fill the arrays read below. updateAmp recomputes only the uphole
			// ones, so this method must run before it.
			DelayTimeData.Shot.computeUpholeCorrections(method);
			DelayTimeData.Shot.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());
			DelayTimeData.Receiver.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());
			
			// Zeroes ErrorSum so each scan scores angles from scratch.
			for(Element elem : m_hash.getValues())
			{
				elem.clearSums();
			}
				
			Table_Abstract shotTable = project.shotTable();
			Table_Abstract recTable = project.receiverTable();
			int colShotX = shotTable.column_indexOfColumn("Easting");
			int colShotY = shotTable.column_indexOfColumn("Northing");
			int colRecX = recTable.column_indexOfColumn("Easting");
			int colRecY = recTable.column_indexOfColumn("Northing");
			
			float travelTime;
			
			for(long row = 0; row < sharedTraceTable.rowCount(); row++)
			{
				m_tracesScanned++;
				
				float offset = sharedTraceTable.getFloat(row, DelayTimeData.IndexOffset);
				float azimuth = sharedTraceTable.getFloat(row, DelayTimeData.IndexAzimuth);
				float pick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
				
				int branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
				int killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);
				
				// Rejected traces still advance m_tracesScanned, so progress is reported here too.
				if(killed != 0 || branch != m_branch || pick < (float) 0.1 || pick >= 4000)
				{
					if(m_tracesScanned % 50000 == 0)
					{
						double percent = 100.0*m_tracesScanned/m_totalTraces;
						messageServer.setPercentDone(percent);
					}
					
					continue;
				}
				
				int shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
				int recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);
				
				double shotX = shotTable.getDouble(shotRow, colShotX);
				double shotY = shotTable.getDouble(shotRow, colShotY);
				double recX = recTable.getDouble(recRow, colRecX);
				double recY = recTable.getDouble(recRow, colRecY);
				
				Element shotElem = getElementWorld(shotX, shotY);
				Element recElem = getElementWorld(recX, recY);
				
				float shotVel = DelayTimeData.Shot.getVelocity(branch, shotRow);
				float recVel = DelayTimeData.Receiver.getVelocity(branch, recRow);
				// Example: offset 2000 with velocities 1800 and 2200 gives 2000, so the travel
				// time is 1000 ms.
				float averageVel = (float) (0.5*(shotVel + recVel));
				
				//travel time in ms
				travelTime = 1000*offset/averageVel;
				
				float shotDT = DelayTimeData.Shot.getDelayTime(branch, shotRow);
				float recDT = DelayTimeData.Receiver.getDelayTime(branch, recRow);
				// Each end's prediction subtracts the other end's delay including its current
				// anisotropy term.
				float shotDTAnis = shotDT + shotElem.getCurrent(azimuth);
				float recDTAnis = recDT + recElem.getCurrent(azimuth);
				
				float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
				float shotWbCorrection = DelayTimeData.Shot.WaterBottomCorrectionTime[shotRow][branch];
				float recWbCorrection = DelayTimeData.Receiver.WaterBottomCorrectionTime[recRow][branch];
				pick = pick + upholeCorrection + shotWbCorrection + recWbCorrection;				
				
				//shot anisotropy
				double cos, dt, error;
				// A negative prediction is clamped to zero delay.
				float predShotDT = Math.max(0, pick - travelTime - recDTAnis);
				
				for(int a = 0; a < m_numTestAngles; a++)
				{
					// Trial delays use TestAmplitude, not the capped Amplitude.
					cos = Math.cos(2*(azimuth - shotElem.TestAngle[a]));
					dt = shotDT + cos*shotElem.TestAmplitude;
					error = Math.abs(predShotDT - dt);
					shotElem.ErrorSum[a] += (float) error;
				}
				
				//receiver anisotropy
				float predRecDT = (float) Math.max(0.0, pick - travelTime - shotDTAnis);
				
				for(int a = 0; a < m_numTestAngles; a++)
				{
					cos = Math.cos(2*(azimuth - recElem.TestAngle[a]));
					dt = recDT + cos*recElem.TestAmplitude;
					error = Math.abs(predRecDT - dt);
					recElem.ErrorSum[a] += (float) error;
				}
				//end receiver anisotropy
				
				if(m_tracesScanned % 50000 == 0)
				{
					double percent = 100.0*m_tracesScanned/m_totalTraces;
					messageServer.setPercentDone(percent);
				}
			}
			
			int halfIndex = m_numTestAngles/2;
			// With 9 angles halfIndex is 4, so the first call gives 1.2·0.349/4 ≈ 0.105 rad, and
			// the next fan spans about ±0.42 rad around the best angle. Each later call shrinks
			// the spacing by 0.3 again.
			m_deltaAz = (float) 1.2*m_deltaAz/halfIndex;
			
			for(Element elem : m_hash.getValues())
			{
				updateAzimuthInfo(elem);
			}
		}catch(Exception error){
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Fits each cell's amplitude with its azimuth held fixed, using the same prediction as
	 * updateAzimuths. It also drops traces whose shot or receiver station is flagged Killed, and
	 * it has no upper pick limit.
	 */
	protected void updateAmp(IProgressMonitor messageServer) throws Exception
	{
		try
		{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;
			UpholeCorrection.Method method = project.getUpholeCorrectionMethod();
			// The water-bottom correction arrays read below were filled by the preceding
			// updateAzimuths call.
			DelayTimeData.Shot.computeUpholeCorrections(method);
			
			for(Element elem : m_hash.getValues())
			{
				elem.clearSums();
			}
				
			Table_Abstract shotTable = project.shotTable();
			Table_Abstract recTable = project.receiverTable();
			int colShotX = shotTable.column_indexOfColumn("Easting");
			int colShotY = shotTable.column_indexOfColumn("Northing");
			int colRecX = recTable.column_indexOfColumn("Easting");
			int colRecY = recTable.column_indexOfColumn("Northing");
			
			int indexShotKilled = shotTable.column_indexOfColumn("Killed");
			int indexRecKilled = recTable.column_indexOfColumn("Killed");
			
			float travelTime;
			
			for(long row = 0; row < sharedTraceTable.rowCount(); row++)
			{
				m_tracesScanned++;
				
				float offset = sharedTraceTable.getFloat(row, DelayTimeData.IndexOffset);
				float azimuth = sharedTraceTable.getFloat(row, DelayTimeData.IndexAzimuth);
				float pick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
				
				int branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
				int killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);
				int shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
				int recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);
			
				// Station-level kill flags override a live trace.
				if(shotTable.getBool(shotRow, indexShotKilled)) killed = 1;
				if(recTable.getBool(recRow, indexRecKilled)) killed = 1;

				if(killed != 0 || branch != m_branch || pick < (float) 0.1)
				{
					if(m_tracesScanned % 50000 == 0)
					{
						double percent = 100.0*m_tracesScanned/m_totalTraces;
						messageServer.setPercentDone(percent);
					}
					
					continue;
				}
				
				double shotX = shotTable.getDouble(shotRow, colShotX);
				double shotY = shotTable.getDouble(shotRow, colShotY);
				double recX = recTable.getDouble(recRow, colRecX);
				double recY = recTable.getDouble(recRow, colRecY);
				
				Element shotElem = getElementWorld(shotX, shotY);
				Element recElem = getElementWorld(recX, recY);
				
				float shotVel = DelayTimeData.Shot.getVelocity(branch, shotRow);
				float recVel = DelayTimeData.Receiver.getVelocity(branch, recRow);
				float averageVel = (float) (0.5*(shotVel + recVel));
				
				//travel time in ms
				travelTime = 1000*offset/averageVel;
				
				//remove delay times previously computed
				float shotDT = DelayTimeData.Shot.getDelayTime(branch, shotRow);
				float recDT = DelayTimeData.Receiver.getDelayTime(branch, recRow);
				float shotDTAnis = shotDT + shotElem.getCurrent(azimuth);
				float recDTAnis = recDT + recElem.getCurrent(azimuth);
				
				float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
				float shotWbCorrection = DelayTimeData.Shot.WaterBottomCorrectionTime[shotRow][branch];
				float recWbCorrection = DelayTimeData.Receiver.WaterBottomCorrectionTime[recRow][branch];
				// Uphole and both water-bottom corrections are added to the pick in this pass.
				pick += upholeCorrection + shotWbCorrection + recWbCorrection;
				
				//shot anisotropy
				float predShotDT = (float) Math.max(0.0, pick - travelTime - recDTAnis);
				
				float shotCos = (float) Math.cos(2*(azimuth - shotElem.Azimuth));
				shotElem.AmpSum1 += shotCos*shotCos;
				// The residual is measured against the isotropic delay, so the fit explains only
				// the azimuthal part.
				shotElem.AmpSum2 += shotCos*(predShotDT - shotDT);
				
				//receiver anisotropy
				float predRecDT = (float) Math.max(0.0, pick - travelTime - shotDTAnis);
				float recCos = (float) Math.cos(2*(azimuth - recElem.Azimuth));
				recElem.AmpSum1 += recCos*recCos;
				recElem.AmpSum2 += recCos*(predRecDT - recDT);
				
				if(m_tracesScanned % 50000 == 0)
				{
					double percent = 100.0*m_tracesScanned/m_totalTraces;
					messageServer.setPercentDone(percent);
				}
			}
			
			for(Element elem : m_hash.getValues())
			{
				// Minimises Σ(r − A·cos)² over A for the cell's traces.
				float newAmp = elem.AmpSum2/elem.AmpSum1;
				float change = newAmp - elem.Amplitude;
				// Moves halfway toward the fit: current 0 and fit 8 give 4. For a capped 12 and a
				// fit of 30, the result is 21. TestAmplitude keeps 21, while Amplitude is capped
				// back to m_maxAmp.
				elem.Amplitude += (float) 0.5*change;
				elem.Amplitude = Math.max(0, elem.Amplitude);
				elem.TestAmplitude = elem.Amplitude;
				elem.Amplitude = (float) Math.min(this.m_maxAmp, elem.Amplitude);
			}
		}catch(Exception error){
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Takes the first lowest-misfit angle, so ties keep the lower index. It then rebuilds the fan
	 * with the middle entry on that angle, using the current m_deltaAz. Angles may leave [0, π]
	 * here; updateTable wraps them.
	 */
	protected void updateAzimuthInfo(Element elem)
	{
		try
		{
			int minIndex = 0;
			float minError = elem.ErrorSum[0];
			
			for(int n = 0; n < m_numTestAngles; n++)
			{
				if(elem.ErrorSum[n] < minError)
				{
					minError = elem.ErrorSum[n];
					minIndex = n;
				}
			}
			
			elem.Azimuth = elem.TestAngle[minIndex];
			int middleIndex = m_numTestAngles/2;
			
			for(int n = 0; n < m_numTestAngles; n++)
			{
				// Example: the best angle is 4π/9 and the spacing is 0.105. Entry 0 becomes 4π/9 −
				// 0.42, and entry 4 stays at 4π/9.
				elem.TestAngle[n] = (elem.Azimuth + m_deltaAz*(n - middleIndex));
				elem.ErrorSum[n] = 0;
			}
		}catch(Exception error){
			// Errors are logged but not rethrown, so the remaining cells are still updated.
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Progress counters; the total covers two full scans per round.
	 */
	protected long m_totalTraces = 0;
	protected long m_tracesScanned = 0;
	
	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			
			if(project.units_feet())
			{
				m_gridSize = 1000;
			}
			else
			{
				m_gridSize = 400;
			}
			
			// The "GridSize" parameter, default 600, replaces the unit-based value chosen just
			// above.
			m_gridSize = Hasher.double_get("GridSize", 600);

			TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;
			m_maxAmp = Hasher.double_get("MaxAnis", 12);
			m_branch = Hasher.int_get("Branch", 1);
			Description = "Anisotropy analysis, branch " + Integer.toString(m_branch);
			
			// Stored anisotropy is cleared first, before the estimate is rebuilt.
			DelayTimeData.Receiver.clearDelayTimeAnisotropy();
			DelayTimeData.Shot.clearDelayTimeAnisotropy();
			
			Hasher.string_get("PickVersion", "FBP_User");
			
			if(!sharedTraceTable.column_exists("FBP_User"))
			{
				FailureReason = "First-break picks not present (pickVersion column)";
				Failed = true;
				return false;
			}
			
			// Three rounds of alternating azimuth and amplitude updates.
			int niter = 3;
			
			m_totalTraces = 2*niter*sharedTraceTable.rowCount();
			
			for(int iter = 0; iter < niter; iter++)
			{
				updateAzimuths(messageServer);
				updateAmp(messageServer);
			}
			
			// Stations in cells no trace reached get a new Element, so they are written as Azimuth
			// π/2 and Amplitude 0.
			updateTable(project.receiverTable());
			updateTable(project.shotTable());
			
			History hist = project.getDelayTimeData().getHistory();
			hist.addWithTime("Delay time anisotropy term computed");
			hist.save();
			
			System.gc();
			System.gc();
			System.gc();
			
			return true;
		}catch(Exception error){
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}
	
	protected void updateTable(Table_Abstract table)
	{
		try
		{
			String colNameAz = Pecos.getColNameDtAnisAz(m_branch);
			String colNameMag = Pecos.getColNameDtAnisMag(m_branch);
			
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int indexAz = table.column_indexOfColumn(colNameAz);
			int indexMag = table.column_indexOfColumn(colNameMag);
			
			double x, y;
			
			for(int n = 0; n < table.row_count(); n++)
			{
				x = table.getDouble(n, indexX);
				y = table.getDouble(n, indexY);
				Element elem = getElementWorld(x, y);
				
				// Wraps into [0, π] in place: −0.3 becomes about 2.84. Values equal to π are left
				// as π.
				while(elem.Azimuth < 0)
				{
					elem.Azimuth += Math.PI;
				}
				
				while(elem.Azimuth > Math.PI)
				{
					elem.Azimuth -= Math.PI;
				}
				
				table.putDouble(n, indexAz, elem.Azimuth);
				table.putDouble(n, indexMag, elem.Amplitude);
			}
			
			// Persists both result columns to the geometry database after every row is filled.
			RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(table, colNameAz);
			RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(table, colNameMag);
		}catch(Exception error){
			// Failures are logged only, so the second updateTable call in work still runs.
			ExceptionMonitor.add(error);
		}
	}	
}
