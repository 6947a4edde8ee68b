/*
 * Runs a multi-threaded, iterative 3D eikonal tomography update on the project's first-break
 * picks. work first builds optional uphole grids. It then scans the trace table twice: the first
 * pass counts accepted picks and the second hands them out to ThreadData objects, which spool them
 * to per-thread disk tables. Each iteration prepares the parent model, points every thread model
 * at its slowness, runs the threads in parallel, then merges and smooths their statistics back
 * into the parent. One extra final iteration only measures per-shot and per-receiver errors and
 * optional hybrid shifts, and writes them to the model and the trace table.
 */
package com.BrasaLin.Action.Tomography;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;

import java.util.ArrayList;

/**
 * All settings are public fields that work reads. The ThreadData workers also read several of
 * them, along with Halt, while they run.
 */
public class Action_Eikonal_DiskBased extends Action_Base {

	/**
	 * Tells the action framework that this action needs a refraction statics project and a
	 * complete trace table, uses no delay-time data and does not change it, and declares a memory
	 * requirement of 512.
	 */
	public Action_Eikonal_DiskBased() {
		RequiresRefractionStaticsProject = true;
		Description = "3D Eikonal model update";
		RequiresDelayTimeData = false;
		MemoryRequired = 512;
		RequiresCompleteTraceTable = true;
		DelayTimeDataModified = false;
	}
	
	// General variables:
	/** Number of threads to use */
	public int NumThreads = 2;
	/** Number of iterations to perform for current run */
	public int NumIter = 10;
	/** Select picks to utilize below this offset */
	public double MaxOffset = 12000.0;
	/** Select picks to utilize above this offset */
	public double MinOffset = 0.0;
	/** For offsets smaller than this, assign progressively lower weights */
	public double OffsetCorner = 1000.0;
	/** Horizontal smoothing radius used in later iterations */
	public int SmoothRadius = 3;
	/** Save a working copy of the model after each iteration? */
	public boolean SaveAfterEachIter = false;
	/** Name of the version of first break picks to utilize for the inversion */
	public String PickVersion = "FBP_User";
	/** Shift applied to first break picks */
	public double PickShift = 0.0;
	/** Current tomography model */
	public TomoEikonal3D Model;
	/** Limit picks based on azimuth? */
	public boolean ApplyAzimuthLimits = false;
	/** Center azimuth for limiting tomography inversion */
	public double AzimuthCenter = 0.0;
	/** Radius in radians for azimuth limits */
	public double AzimuthRadius = Math.PI/4.0;
	/** Compute hybrid time shifts? */
	public boolean ComputeHybridTimeShifts = false;
	/** Velocity for lmo when computing hybrid time shifts */
	public double HybridLMOVelocity = 20000.0;
	/** Time shifts (in ms) added to final hybrid shifts*/
	public double HybridTimeShifts = 200.0;
	/** Apply pick decimation? */
	public boolean ApplyDecimation = false;
	/** Pick decimation factor */
	public int Decimation = 1;
	/** Attempt to fix shallow velocity structure using uphole data */
	public boolean Uphole_LockShallow = false;
	/** Uphole table name */
	public String Uphole_Table = "";
	/** Uphole X column name */
	public String Uphole_X = "";
	/** Uphole Y column name */
	public String Uphole_Y = "";
	/** Uphole Z column name */
	public String Uphole_Z = "";
	/** Uphole velocity column name */
	public String Uphole_V = "";

//--------------------------------------------------------------------------------------------
	/** Thread-specific data for each thread */
	protected class ThreadData {
		/** Per-thread copy of the parent model */
		public TomoEikonal3D ThreadModel;
		/** Profile used in run */
		public TomoEikonal3DProfile Profile;
		/** ID for thread (from 0 to (NumThreads-1)) */
		public int ID;
		/** Stores total number of traces processed by this thread */
		public long TotalTraces = 0;

		// Source and receiver info
		public Table_Abstract ShotTable;
		public int ShotIndexX;
		public int ShotIndexY;
		public int ShotIndexZ;
		/**
		 * -9999 means the shot table has no PointDepth column. run only reads depth when this
		 * index is at least 0, and otherwise uses 0.
		 */
		public int ShotIndexDepth = -9999;
		public Table_Abstract ReceiverTable;
		public int ReceiverIndexX;
		public int ReceiverIndexY;
		public int ReceiverIndexZ;
		public int ReceiverIndexDepth = -9999;

		/**
		 * Disk-backed copy of this thread's picks. addPick and finishedAddingPicks fill it, run
		 * reads it each iteration, and run writes its Hybrid column.
		 */
		public TraceTable_Huge TempTraceTable;
		/**
		 * In-memory staging buffer that holds the same columns. It is flushed to TempTraceTable in
		 * batches.
		 */
		public Table_Abstract TempDiskTable = new Table_Memory();
		public String DiskPath;
		/**
		 * The source trace row is stored split over two int columns: IndexRowBig holds row/1000000
		 * and IndexRowSmall holds the remainder.
		 */
		public int IndexRowBig;
		public int IndexRowSmall;
		public int IndexShotRow;
		public int IndexReceiverRow;
		public int IndexPick;
		public int IndexHybrid;
		
		/**
		 * Creates a per-thread subdirectory named Trace plus the id under SandboxPath. It defines
		 * the staging table's columns before building TempTraceTable from it, so both share one
		 * layout, and it caches the shot and receiver column indexes that run uses. Any exception
		 * is reported to ExceptionMonitor and not rethrown.
		 */
		public ThreadData(int id, TomoEikonal3D parentModel, int maxPickCount) {
			try {
				DiskPath = Tools_FileSystem.confirmSubDirectoryExists(SandboxPath, "Trace" + Integer.toString(id));
				IndexRowBig = TempDiskTable.column_append("Big", DataType.Int);
				IndexRowSmall = TempDiskTable.column_append("Small", DataType.Int);
				IndexPick = TempDiskTable.column_append("Pick", DataType.Float);
				IndexHybrid = TempDiskTable.column_append("Hybrid", DataType.Int);
				IndexShotRow = TempDiskTable.column_append("Shot", DataType.Int);
				IndexReceiverRow = TempDiskTable.column_append("Receiver", DataType.Int);
				TempTraceTable = new TraceTable_Huge(DiskPath, "Trace", TempDiskTable, 1);
				ID = id;
				// Each thread gets its own model object built from the parent, and its own profile
				// created from that model, so run can trace rays and gather statistics without
				// touching the parent.
				ThreadModel = new TomoEikonal3D(parentModel);
				Profile = ThreadModel.createNewProfile();
				maxPickCount = 100 + Math.max(maxPickCount, 1000);

				RefractionStaticsProject project = RefractionStaticsProject.singleton();
				ReceiverTable = project.receiverTable();
				ReceiverIndexX = ReceiverTable.column_indexOfColumn("Easting");
				ReceiverIndexY = ReceiverTable.column_indexOfColumn("Northing");
				ReceiverIndexZ = ReceiverTable.column_indexOfColumn("Elevation");
				// PointDepth is optional. Without it, receiver depth stays at 0 and the surface
				// elevation is used.
				if (ReceiverTable.column_exists("PointDepth")) {
					ReceiverIndexDepth = ReceiverTable.column_indexOfColumn("PointDepth");
				}
				ShotTable = project.shotTable();
				ShotIndexX = ShotTable.column_indexOfColumn("Easting");
				ShotIndexY = ShotTable.column_indexOfColumn("Northing");
				ShotIndexZ = ShotTable.column_indexOfColumn("Elevation");
				if (ShotTable.column_exists("PointDepth")) {
					ShotIndexDepth = ShotTable.column_indexOfColumn("PointDepth");
				}
			}
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}

		/**
		 * Example: traceRow 2,345,678,901 gives big = 2345 and small = 678,901, and work rebuilds
		 * it as small + big*1000000. Both parts fit in an int while traceRow stays below about
		 * 2.1e15.
		 */
		public void addPick(float pick, int shotRow, int recRow, long traceRow) {
			try {
				// split the trace row so it fits into two int columns
				long big = traceRow/1000000;
				long small = traceRow - big * 1000000;
				int r = TempDiskTable.row_increment();
				TempDiskTable.putInt(r, IndexRowBig, (int)big);
				TempDiskTable.putInt(r, IndexRowSmall, (int)small);
				TempDiskTable.putInt(r, IndexShotRow, shotRow);
				TempDiskTable.putInt(r, IndexReceiverRow, recRow);
				TempDiskTable.putFloat(r, IndexPick, pick);
				// The buffer is flushed once it holds more than 50000 rows, that is, on the
				// 50001st pick.
				if (TempDiskTable.row_count() > 50000) {
					TempTraceTable.appendTable(TempDiskTable);
					TempDiskTable.row_clear(false);
				}
			}
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		/**
		 * Must be called once after the last addPick and before run reads TempTraceTable. It
		 * flushes any partial batch and then closes the disk table for appending.
		 */
		public void finishedAddingPicks() {
			try {
				if (TempDiskTable.row_count() > 0) {
					TempTraceTable.appendTable(TempDiskTable);
					TempDiskTable.row_clear(true);
				}
				TempTraceTable.finishedAppending(null);
			}
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		
		/**
		 * Keyed by shot or receiver table row, not by ID. These maps are filled only on the final
		 * iteration, and finishMap later rekeys the merged results by ID.
		 */
		public HashMap_Integers<TomoEikonal3D.Element> SrcHash = new HashMap_Integers<TomoEikonal3D.Element>();
		public HashMap_Integers<TomoEikonal3D.Element> RecHash = new HashMap_Integers<TomoEikonal3D.Element>();

		// Iteration specific variables:
		/** Current run is on this iteration */
		public int Iteration;
		/** Current run will finish on this iteration */
		public int NumIter;
		/** Sum of absolute errors */
		public double SumError;
		/** Average absolute error */
		public double AverageError;
		/** Number of traces found used to determine the sum error */
		public double ErrorCount;
		
		/**
		 * Creates the element for a row the first time that row is seen, then passes each further
		 * error to the same element.
		 */
		protected void updateElement(HashMap_Integers<TomoEikonal3D.Element> map, int row, float error) {
			try {
				if (!map.containsKey(row)) {
					map.put(new TomoEikonal3D.Element(row), row);
				}
				TomoEikonal3D.Element element = map.get(row);
				element.addError(error);
			}
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		/**
		 * Adds this thread's Count, Error and Residual sums into the matching parent element,
		 * creating it when absent. work calls this one thread at a time, after all threads have
		 * finished, so the parent map is never updated concurrently.
		 */
		public void updateParentHash(HashMap_Integers<TomoEikonal3D.Element> parent, HashMap_Integers<TomoEikonal3D.Element> map) {
			try {
				for (TomoEikonal3D.Element childElement : map.getValues()) {
					int row = childElement.ID;
					if (!parent.containsKey(row)) {
						parent.put(new TomoEikonal3D.Element(row), row);
					}
					TomoEikonal3D.Element parentElement = parent.get(row);
					parentElement.Count += childElement.Count;
					parentElement.Error += childElement.Error;
					parentElement.Residual += childElement.Residual;
				}
			}
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		
		/**
		 * Traces every stored pick through ThreadModel and stops early when Halt is set. Before
		 * the final iteration it also accumulates update statistics. On the final iteration it
		 * records per-shot and per-receiver errors instead.
		 */
		public void run() {
			try {
				SrcHash.clear();
				RecHash.clear();
				System.out.println("run started for ID = " + Integer.toString(ID));
				int zSpray = 2;
				if (Iteration >= 4) zSpray = 2;
				if (Iteration >= 6) zSpray = 2;
				// The vertical spray scalar is 0.5 for iterations 1 to 3 and 0.4 from iteration 4
				// on.
				float scalarSprayZ = (float)0.5;
				if (Iteration >= 4) scalarSprayZ = (float)0.4;
				AverageError = 0.0;
				SumError = 0.0;
				// Starting the count at a tiny positive value keeps SumError / ErrorCount defined
				// even before any pick is read.
				ErrorCount = 1.0e-10;
				// Five times the larger bin size. For example, bins of 50 horizontally and 10
				// vertically give 250, and shorter offsets are traced as straight lines.
				double straightLineTransition = 5.0 * Math.max(ThreadModel.binSizeHorz(), ThreadModel.binSizeVert());
				for (long n=0; n<TempTraceTable.rowCount() && !Halt; n++) {
					this.TotalTraces++;
					int shotRow = TempTraceTable.getInt(n, IndexShotRow);
					int recRow = TempTraceTable.getInt(n, IndexReceiverRow);
					float pick = TempTraceTable.getFloat(n, IndexPick); // pick shift was applied when the pick was stored
					double sx = ShotTable.getDouble(shotRow, ShotIndexX);
					double sy = ShotTable.getDouble(shotRow, ShotIndexY);
					double sz = ShotTable.getDouble(shotRow, ShotIndexZ);
					double sd = 0.0;
					if (ShotIndexDepth >= 0) sd = ShotTable.getDouble(shotRow, ShotIndexDepth);
					double rx = ReceiverTable.getDouble(recRow, ReceiverIndexX);
					double ry = ReceiverTable.getDouble(recRow, ReceiverIndexY);
					double rz = ReceiverTable.getDouble(recRow, ReceiverIndexZ);
					double rd = 0.0;
					if (ReceiverIndexDepth >= 0) rd = ReceiverTable.getDouble(recRow, ReceiverIndexDepth);
					double dx = sx - rx;
					double dy = sy - ry;
					// The 0.01 term keeps the offset above zero when shot and receiver share a
					// location.
					double off = Math.sqrt(dx*dx + dy*dy + 0.01);
					// Weight is 100*(OffsetCorner/(OffsetCorner+off))^2, floored at 0.01. With
					// OffsetCorner 1000: off ≈ 0 gives about 100, off 1000 gives 25, off 9000
					// gives 1, and the floor is reached near off 99000.
					double offsetWeight = OffsetCorner / (OffsetCorner + off);
					offsetWeight = 100.0 * offsetWeight * offsetWeight;
					offsetWeight = Math.max(offsetWeight, 0.01);
					double error = 0.0;
					if (off < straightLineTransition) {
						// Subtracting the point depth from elevation places each end of the ray at
						// its buried position.
						ThreadModel.fireStraightLine(sx, sy, sz-sd, rx, ry, rz-rd);
						error = ThreadModel.StraightLineTotalTime - pick;
						// Statistics feed the model update only on iterations before the last one.
						// The last iteration only measures misfit.
						if (Iteration < NumIter) ThreadModel.updateStatisticsFromStraightLine(pick, (float)offsetWeight);
					}
					else {
						ThreadModel.populateProfile(this.Profile, sx, sy, rx, ry);
						Profile.fireShot((float)(sz-sd));
						Profile.setReceiver((float)(rz-rd), pick);
						error = Profile.ReceiverTime - pick;
						// Profiles with no path points contribute error but no update statistics.
						if (Iteration < NumIter && Profile.NumPathPoints > 0) {
							ThreadModel.updateStatisticsFromProfile(Profile, pick, (float)offsetWeight, zSpray, scalarSprayZ);
						}
					}
					// Per-shot and per-receiver signed errors are collected only on the
					// residual-only final iteration.
					if (Iteration == NumIter) {
						updateElement(SrcHash, shotRow, (float)error);
						updateElement(RecHash, recRow, (float)error);
					}
					if (ComputeHybridTimeShifts) {
						 // Example: HybridTimeShifts 200, off 3000, HybridLMOVelocity 20000 and
						 // error 5 give 200 + 150 + 5 = 355, truncated to an int.
						 double hybrid = HybridTimeShifts + 1000.0 * off / HybridLMOVelocity + error;
						 TempTraceTable.putInt(n, IndexHybrid, (int)(hybrid));
					}
					// The error is made absolute only after the signed value has been used for the
					// shot, receiver and hybrid terms, so AverageError is a mean absolute misfit.
					error = Math.abs(error);
					SumError += error;
					ErrorCount ++;
					AverageError = SumError / ErrorCount;
				}
			}
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
			System.out.println("run finished for ID = " + Integer.toString(ID));
		}
	}
//--------------------------------------------------------------------------------------------

	protected class LocalThread extends Thread {
		protected ThreadData m_td;
		/**
		 * Wraps one ThreadData so its run executes on a separate Java thread. Exceptions are
		 * reported to ExceptionMonitor instead of ending silently.
		 */
		public LocalThread(ThreadData td) {
			m_td = td;
		}
		@Override
		public void run() {
			try {
				m_td.run();
			}
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
	}
	
	/**
	 * Rekeys the merged row-keyed elements by the ID column of the given table and turns the
	 * summed Error and Residual into means by dividing by Count. For example, Error 12 over Count
	 * 4 becomes 3. It returns null if an exception occurs.
	 */
	protected HashMap_Integers<TomoEikonal3D.Element> finishMap(Table_Abstract table, String colNameID, HashMap_Integers<TomoEikonal3D.Element> map) {
		try {
			HashMap_Integers<TomoEikonal3D.Element> newMap = new HashMap_Integers<TomoEikonal3D.Element>();
			int index = table.column_indexOfColumn(colNameID);
			for (TomoEikonal3D.Element e : map.getValues()) {
				e.ID = table.getInt(e.ID, index);
				e.Residual /= e.Count;
				e.Error /= e.Count;
				e.ComputedResidual = e.Residual;
				newMap.put(e, e.ID);
			}
			return newMap;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	/**
	 * Returns false when halted before the iterations start or when an exception escapes, and
	 * returns true otherwise, including after a halt mid-run. Progress and messages go through
	 * messageServer.
	 */
	@Override
	public boolean work(IProgressMonitor messageServer) {

		try {
		RefractionStaticsProject project = RefractionStaticsProject.singleton();
		long startTime = System.currentTimeMillis();

		// If loading the uphole table or building its grids fails, Uphole_LockShallow is switched
		// off for the rest of the run and for later runs of this object.
		if (Uphole_LockShallow) {
			try {
				IDatabaseConnection dc = project.importDatabase();
				String sql = String.format("SELECT * FROM %s", Uphole_Table);
				Table_Abstract table = dc.extractTableDataUsingQuery(Uphole_Table, sql, 1000000);
				Model.createInterpolatedGrid("UpholeVelocity", table, Uphole_X, Uphole_Y, Uphole_V);
				Model.createInterpolatedGrid("UpholeElevation", table, Uphole_X, Uphole_Y, Uphole_Z);
			}
			catch (Exception uex) {
				uex.printStackTrace();
				Uphole_LockShallow = false;
			}
		}
		
		// Adds one extra iteration. The loop below treats iter == NumIter as the residual-only
		// pass, so a setting of 10 gives 10 update iterations plus 1 measurement pass.
		NumIter++;

		ITraceTable traceTable = project.traceTableWrapper().traceTable();
		int indexShotID = traceTable.column_indexOfColumn("ShotID");
		int indexRecID = traceTable.column_indexOfColumn("ReceiverID");
		int indexPick = traceTable.column_indexOfColumn(PickVersion);
		int indexKilled = traceTable.column_indexOfColumn("Killed");
		double totalTraces = this.NumIter * traceTable.rowCount();
		double traceCount = 0.0;
		
		Table_Abstract shotTable = project.shotTable();
		HashMap_Integer shotMap = project.shotMap();
		int indexShotX = shotTable.column_indexOfColumn("Easting");
		int indexShotY = shotTable.column_indexOfColumn("Northing");
		int indexShotZ = shotTable.column_indexOfColumn("Elevation");
		int indexShotDead = shotTable.column_indexOfColumn("Killed");
		// -9999 means there is no PointDepth column, so shot depth is taken as 0.
		int indexShotDepth = -9999;
		if (shotTable.column_exists("PointDepth")) indexShotDepth = shotTable.column_indexOfColumn("PointDepth");
		Table_Abstract recTable = project.receiverTable();
		HashMap_Integer recMap = project.receiverMap();
		int indexRecX = recTable.column_indexOfColumn("Easting");
		int indexRecY = recTable.column_indexOfColumn("Northing");
		int indexRecZ = recTable.column_indexOfColumn("Elevation");
		int indexRecDead = recTable.column_indexOfColumn("Killed");

		AzimuthSelector azimuthSelector = new AzimuthSelector();
		azimuthSelector.setLimits(AzimuthCenter, AzimuthRadius, true);
		// Hybrid shifts are computed only when the trace table has an FBP_Back3 column. The
		// velocity and the added shift are then given a lower bound of 100.
		ComputeHybridTimeShifts = ComputeHybridTimeShifts && traceTable.column_exists("FBP_Back3");
		HybridLMOVelocity = Math.max(HybridLMOVelocity, 100.0);
		HybridTimeShifts = Math.max(HybridTimeShifts, 100.0);
		int indexHybrid = -9999;
		if (ComputeHybridTimeShifts) {
			indexHybrid = traceTable.column_indexOfColumn("FBP_Back3");
		}

		// Count valid picks, then distribute them across the threads
		
		messageServer.setMessage_Level1(String.format("Counting valid picks"));
		int numValid = 0;
		
		// For decimation routine
		int numOkay = 0;
		// Decimation is used only when the factor is at least 2.
		ApplyDecimation = ApplyDecimation && Decimation >= 2;
		long twobillion = 2000000000L;

		ArrayList<ThreadData> m_threadDataList = new ArrayList<ThreadData>();
		ThreadData td = null;
		int picksAddedToCurrentThread = 0;
		int numPicksperThread = 0;
		int threadIndex = 0;

		// Decimation applies only to offsets of at least MaxOffset/4, for example 3000 when
		// MaxOffset is 12000. All shorter accepted picks are kept.
		double decimationMinOffset = this.MaxOffset / 4.0;
		// Pass 0 only counts accepted picks to size the threads. Pass 1 applies the same filters
		// and stores the picks in the threads.
		for (int pass = 0; pass <= 1; pass++) {
			numValid = 0;
			for (long row=0; row<traceTable.rowCount() && !Halt; row++) {
				// Every row's hybrid value is reset to -9999 first, so rows that are not used keep
				// that value.
				if (indexHybrid >= 0) traceTable.putFloat(row, indexHybrid, -9999.0f);
				int shotID = traceTable.getInt(row, indexShotID);
				int recID = traceTable.getInt(row, indexRecID);
				int killed = traceTable.getInt(row, indexKilled);
				if (shotMap.containsKey(shotID) && recMap.containsKey(recID)) {
					int shotRow = shotMap.get(shotID);
					int recRow = recMap.get(recID);
					float pick = traceTable.getFloat(row, indexPick) + (float)PickShift;
					// Picks below 20 after PickShift, killed traces, dead shots and dead receivers
					// are skipped before any decimation counting.
					if (pick < 20.0f || killed != 0) continue;
					if (shotTable.getBool(shotRow, indexShotDead)) continue;
					if (recTable.getBool(recRow, indexRecDead)) continue;
					double sx = shotTable.getDouble(shotRow, indexShotX);
					double sy = shotTable.getDouble(shotRow, indexShotY);
					double sz = shotTable.getDouble(shotRow, indexShotZ);
					double sd = 0.0;
					if (indexShotDepth >= 0) sd = shotTable.getDouble(shotRow, indexShotDepth);
					double rx = recTable.getDouble(recRow, indexRecX);
					double ry = recTable.getDouble(recRow, indexRecY);
					double rz = recTable.getDouble(recRow, indexRecZ);
					double dx = sx - rx;
					double dy = sy - ry;
					double off = Math.sqrt(dx*dx + dy*dy + 0.01);
					
					// Check azimuth triggers
					boolean azimuthOkay = true;
					if (ApplyAzimuthLimits && off > 0.0) {
						// Azimuth of the receiver-to-shot vector, in radians, measured from the
						// Easting axis toward Northing.
						double az = Math.atan2(dy, dx);
						azimuthOkay = azimuthSelector.accept(az);
					}
					
					// Check offset triggers
					if (azimuthOkay && off > MinOffset && off < MaxOffset) {
						boolean addToThread = false;
						if (ApplyDecimation && !(off < decimationMinOffset)) {
							// Keeps a pick when the running counter of decimation-eligible picks
							// is a multiple of Decimation. For example, with 3 it keeps the 1st,
							// 4th and 7th.
							if (numOkay % Decimation == 0) {
								addToThread = pass == 1;
								if (pass == 0) numValid++;
							}
							numOkay++;
						}
						else {
							addToThread = pass == 1;
							if (pass == 0) numValid++;
						}
						if (addToThread) {
							td.addPick(pick, shotRow, recRow, row);
							picksAddedToCurrentThread++;
							// When the current thread reaches its quota, its picks are finalized
							// and the next thread is taken. Once the list runs out, td stays on
							// the last thread.
							if (picksAddedToCurrentThread >= numPicksperThread) {
								td.finishedAddingPicks();
								threadIndex++;
								if (threadIndex < this.NumThreads) {
									td = m_threadDataList.get(threadIndex);
								}
								picksAddedToCurrentThread = 0;
							}
							numValid++;
						}
					}
				}
			}
			// Finalizes the last thread when it holds a partial quota.
			if (pass==1 && picksAddedToCurrentThread >= 1) td.finishedAddingPicks();
			if (pass==0) {
				// Quota is 20 + numValid/NumThreads. For example, 1000 picks over 4 threads gives
				// 270, so the threads fill as 270, 270, 270 and 190.
				numPicksperThread = 20 + numValid / this.NumThreads;
				// allocate data for each thread
				for (int n=0; n<this.NumThreads; n++) {
					td = new ThreadData(n, Model, numPicksperThread);
					m_threadDataList.add(td);
				}
				threadIndex = 0;
				td = m_threadDataList.get(threadIndex);
			}
		}
		if (Halt) return false;
		System.gc();
		System.gc();
		if (Halt) return false;
		// Expected total traces across all iterations, used as the progress denominator. The added
		// 1 keeps it above zero.
		long totalValidTraces = 1L + (long)numValid * this.NumIter;
		if (Model.getHistory() != null) {
			Model.getHistory().addWithTime("Begin batch update");
			Model.getHistory().add("Minimum offset = " + Double.toString(MinOffset));
			Model.getHistory().add("Maximum offset = " + Double.toString(MaxOffset));
			Model.getHistory().add("Offset corner = " + Double.toString(OffsetCorner));
			Model.getHistory().add("Num threads = " + Integer.toString(NumThreads));
			Model.getHistory().add("Smooth radius = " + Integer.toString(SmoothRadius));
			Model.getHistory().add("Pick version = " + PickVersion);
			if (ApplyDecimation && Decimation > 1) Model.getHistory().add("Decimation = " + Integer.toString(Decimation));
			else Model.getHistory().add("Picks not decimated");
		}
		
		HashMap_Integers<TomoEikonal3D.Element> srcHash = new HashMap_Integers<TomoEikonal3D.Element>();
		HashMap_Integers<TomoEikonal3D.Element> recHash = new HashMap_Integers<TomoEikonal3D.Element>();
		// Each iteration stops early if Halt is set. The final iteration only measures residuals.
		for (int iter=1; iter<=this.NumIter && !Halt; iter++) {
			messageServer.setMessage_Level1(String.format("Working on iteration %d of %d", iter, this.NumIter));
			if (iter == NumIter) messageServer.setMessage_Level1(String.format("Compute residuals: iteration %d of %d", iter, this.NumIter));
			long currTime = System.currentTimeMillis();
			for (ThreadData threadData : m_threadDataList) {
				threadData.Iteration = iter;
				threadData.NumIter = this.NumIter;
			}
			if (iter < NumIter) {
				// prepare the model for updating
				Model.prepUpdate();
				// Time weight falls by 10 per iteration, so iteration 1 gives 90 and iteration 5
				// gives 50, with a floor of 10 from iteration 9 on.
				Model.WeightTime = 100.0f - 10.0f * iter;
				Model.WeightTime = Math.max(Model.WeightTime, 10.0f);
				if (Uphole_LockShallow) {
					Model.applyUpholeVelocityLayer("UpholeElevation", "UpholeVelocity");
				}
				for (ThreadData threadData : m_threadDataList) {
					// Every thread model takes the parent's current slowness before tracing, so
					// all threads work from the same updated model in this iteration.
					threadData.ThreadModel.copySlownessFromParent(Model);
					threadData.ThreadModel.prepUpdate();
					threadData.ThreadModel.WeightTime = Model.WeightTime;
				}
			}
			// Create the threads
			ArrayList<LocalThread> threads = new ArrayList<LocalThread>();
			for (ThreadData threadData : m_threadDataList) {
				threads.add(new LocalThread(threadData));
			}
			for (LocalThread lt : threads) {
				lt.start();
			}
			System.out.println("Threads started...");
			for (LocalThread lt : threads) {
				if (!lt.isAlive()) {
					System.out.println("THREAD NOT ALIVE!?!?!?");
				}
			}
			// Monitor threads
			boolean keepLooping = true;
			// Polls every 100 ms until no thread is alive. At most once a second it reports
			// progress as the summed TotalTraces over totalValidTraces.
			while (keepLooping) {
				keepLooping = false;
				for (LocalThread lt : threads) {
					keepLooping = keepLooping || lt.isAlive();
				}
				if (keepLooping) {
					Thread.sleep(100);
				}
				long checkTime = System.currentTimeMillis();
				if (checkTime - currTime > 1000) {
					long total = 0;
					for (ThreadData threadData : m_threadDataList) {
						total += threadData.TotalTraces;
					}
					double percent = 100.0 * total / (double)totalValidTraces;
					messageServer.setPercentDone(percent);
					currTime = checkTime;
				}
			}
			System.out.println("Threads finished");
			
			// Threads should be done, now process the results
			if (iter < NumIter) {
				// Thread statistics are merged into the parent only after every thread has
				// stopped.
				for (ThreadData threadData : m_threadDataList) {
					threadData.ThreadModel.updateParentWeightAndError(Model);
				}

				if (!Halt) {
					// Smoothing and extrapolation schedule: iteration 1 uses the widest values,
					// iterations 2 to 5 tighten them, and from iteration 6 on SmoothRadius is used
					// with no vertical smoothing and a 10 percent change limit.
					float extrapolateDown = 1.04f;
					float extrapolateUp = 0.96f;
					float fractionCoarse = 0.5f;
					int smoothH = 10;
					int smoothZ = 1;
					float maxPercentChange = 20.0f;
					if (iter >= 2) {
						extrapolateDown = 1.015f;
						extrapolateUp = 0.985f;
						smoothH = 8;
						maxPercentChange = 15.0f;
					}
					if (iter >= 6) {
						fractionCoarse = 0.5f;
						extrapolateDown = 1.005f;
						extrapolateUp = 0.995f;
						smoothH = SmoothRadius;
						smoothZ = 0;
						maxPercentChange = 10.0f;
					}
					if (iter < NumIter) Model.finishUpdate(smoothH, smoothZ, extrapolateDown, extrapolateUp, fractionCoarse, this.NumIter, iter, maxPercentChange);
					if (SaveAfterEachIter) {
						Model.save(Model.name());
					}
				}
				// Example with NumIter 11: iteration 1 gives about 1.0137 and iteration 10 gives
				// about 1.0023.
				float frac = 1.015f - (float)iter * 0.013999939f / (float)NumIter;
				Model.forceIncreasingVelocity(frac);
				if (Uphole_LockShallow) {
					Model.applyUpholeVelocityLayer("UpholeElevation", "UpholeVelocity");
				}
				Model.prepWaterVelocity();
			}
			// The logged error is the plain mean of the threads' average errors, not weighted by
			// how many picks each thread holds.
			double sumAvgError = 0.0;
			for (ThreadData threadData : m_threadDataList) {
				sumAvgError += threadData.AverageError;
			}
			if (Model.getHistory() != null) {
				String s = String.format("Iter %d, error = %f", iter, sumAvgError / m_threadDataList.size());
				Model.getHistory().addWithTimeNoSpace(s);
			}
			Model.prepWaterVelocity();
			// The model is saved after every iteration, including the final residual pass.
			Model.save(Model.name());
			if (Model.getHistory() != null) Model.getHistory().save();
		}
		Model.freeInterpolator();
		if (!Halt) {
			// Merges each thread's row-keyed errors one after another, then finishMap converts
			// them to ID-keyed means that are stored on the model and written to the database.
			for (ThreadData threadData : m_threadDataList) {
				threadData.updateParentHash(recHash, threadData.RecHash);
				threadData.updateParentHash(srcHash, threadData.SrcHash);
			}
			Model.SourceHash = finishMap(shotTable, "ShotID", srcHash);
			Model.ReceiverHash = finishMap(recTable, "ReceiverID", recHash);
			Model.save(Model.name());
			Model.writeResidualsToDatabase();
		}
		if (!Halt && ComputeHybridTimeShifts) {
			// We need to write the hybrid time shifts to the trace table on disk
			try {
				// For each stored pick, the trace row is rebuilt from its big and small parts, and
				// that thread's int hybrid shift is written into the FBP_Back3 column before the
				// section is saved.
				for (int t=0; t<m_threadDataList.size(); t++) {
					td = m_threadDataList.get(t);
					for (long n=0; n<td.TempTraceTable.rowCount(); n++) {
						int hybrid = td.TempTraceTable.getInt(n, td.IndexHybrid);
						long big = td.TempTraceTable.getInt(n, td.IndexRowBig);
						long small = td.TempTraceTable.getInt(n, td.IndexRowSmall);
						long row = small + big * 1000000L;
						traceTable.putFloat(row, indexHybrid, hybrid);
					}
				}
				traceTable.saveCurrentSection();
			}
			catch (Exception errr) {
				errr.printStackTrace();
			}
		}
		
		// The history records either the completion and run time in seconds or that the update was
		// halted, then saves.
		if (Model.getHistory() != null) {
			if (!Halt) {
				Model.getHistory().add("End batch update");
				long totalTime = System.currentTimeMillis() - startTime;
				String timeMessage = Tools_Strings.runTimeMessage((int)totalTime/1000);
				Model.getHistory().add("Total time = " + timeMessage);
			}
			else Model.getHistory().add("Batch update HALTED");
			Model.getHistory().save();
		}
		return true;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			return false;
		}
	}
}
