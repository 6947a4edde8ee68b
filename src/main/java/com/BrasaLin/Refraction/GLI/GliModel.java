package com.BrasaLin.Refraction.GLI;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.ArrayList;

/**
 * One instance holds one model at a time, and its current_*, depth_* and delta fields are scratch
 * state passed between methods, so calls on the same instance must not overlap.
 */
public class GliModel
{
	/**
	 * Set true by prepModel, prepInteractiveModel and a successful load; save writes nothing while
	 * it is false.
	 */
	private boolean Initialized = false;
	/**
	 * Number of interfaces below the surface; the elevation and velocity lists, ray arrays and
	 * hit-count arrays hold this plus one entries, with entry 0 for the surface and top layer.
	 */
	private int model_layerCount;
	private int modelGridCountX;
	private int modelGridCountY;
	/**
	 * Radii handed to interp_Finish: interpRadiusElevation for surface, interface and
	 * elevation-change grids, interpRadiusVelocity for velocity grids.
	 */
	private int interpRadiusElevation = 1;
	private int interpRadiusVelocity = 16;
	/**
	 * Absolute-error sums and trace counts for the last pass; the depth pair is reset by
	 * updateDepthCG, the velocity pair by updateVelocity and simpleVelocityUpdate.
	 */
	private double depthErrorTotal;
	private double velocityErrorTotal;
	private long depthHitCount;
	private long velocityHitCount;
	
	private String m_name;
	private String m_gridFileName;
	/**
	 * These references are taken from the project singleton once, at construction, so the
	 * project's shot and receiver tables and its ID-to-row maps must already be loaded by then;
	 * the maps turn a shot or receiver ID into its table row.
	 */
	private RefractionStaticsProject m_project = RefractionStaticsProject.singleton();
	private	Table_Abstract m_shotTable = RefractionStaticsProject.singleton().shotTable();
	private Table_Abstract m_receiverTable = RefractionStaticsProject.singleton().receiverTable();
	private HashMap_Integer m_shotMap = RefractionStaticsProject.singleton().shotMap();
	private HashMap_Integer m_receiverMap = RefractionStaticsProject.singleton().receiverMap();
	/**
	 * Disk-backed per-trace work table built by createTempTraceTable and read or written by every
	 * update pass; m_tempTraceTablePath is its directory, which the test runs delete when they
	 * finish.
	 */
	private TraceTable_Huge m_tempTraceTable;
	private TraceTable_Huge_Wrapper m_tempTraceTableWrapper;
	private String m_gliDirectory;
	private String m_tempTraceTablePath;
	/**
	 * Reused by createShotEnsemble, which clears it before each fill.
	 */
	private Ensemble m_ensemble = new Ensemble(); 
		
	/**
	 * elevationGrid.get(n) is the elevation of interface n, with n = 0 the ground surface;
	 * velocityGrid.get(n) is the velocity of the layer below interface n, so velocityGrid.get(0)
	 * is the top layer used for the direct path.
	 */
	private ArrayList<Grid3D> elevationGrid;
	private ArrayList<Grid3D> velocityGrid;
	/**
	 * Per-node elevation change for the layer that updateDepthCG is working on; it is subtracted
	 * from the interface, so positive values lower it.
	 */
	private Grid3D deltaElevation;
	private Grid3D deltaVelocity;
	/**
	 * Numerator and denominator grids whose per-node ratio gives the starting elevation change
	 * before conjugate-gradient refinement.
	 */
	private Grid3D deltaElevNum;
	private Grid3D deltaElevDenom;
	/**
	 * Per-node count of live traces whose shot or receiver falls on that node during
	 * updateDepthCG.
	 */
	private int[][] elevCount;
	/**
	 * Per shot or receiver and per refractor layer: summed slant time through the overlying layers
	 * (T) and the horizontal distance those legs cover (HD), filled by computeSRTimes; the first
	 * index is the ID minus 1000, not the table row.
	 */
	private float[][] ray_shotT;
	private float[][] ray_receiverT;
	private float[][] ray_shotHD;
	private float[][] ray_receiverHD;
	
	/**
	 * Column indices into the shot and receiver tables; interpolateElevation and computeSRTimes
	 * set most of them, and any method that reads one before they run gets the int default 0.
	 */
	private int index_shotRow;
	private int index_shotID;
	private int index_shotX;
	private int index_shotY;
	private int index_receiverRow;
	private int index_receiverID;
	private int index_receiverX;
	private int index_receiverY;
	private int index_shotKilled;
	private int index_receiverKilled;
	private int index_shotElevation;
	private int index_receiverElevation;

	/**
	 * Column indices into the temp trace table, set in createTempTraceTable.
	 */
	private int index_tempTraceIndex;
	private int index_tempTraceKilled;
	private int index_tempTraceMidX;
	private int index_tempTraceMidY;
	private int index_tempTraceShotRow;
	private int index_tempTraceReceiverRow;
	private int index_tempTraceFBP;
	private int index_tempTraceOffset;
	private int index_tempTraceAzimuth;
	private int index_tempTraceChangeFactorShot;
	private int index_tempTraceChangeFactorReceiver;
	private int index_tempTraceResidual;
	private int index_tempTraceProduct;
	private int index_tempTraceError;
	
	/**
	 * State of the trace being processed: a single-trace method fills these fields and rayTrace
	 * reads them, so they must be set for the same trace before rayTrace is called.
	 */
	private int current_shotID;
	private double current_shotWorldX;
	private double current_shotWorldY;
	private int current_shotGridX;
	private int current_shotGridY;
	private int current_receiverID;
	private double current_receiverWorldX;
	private double current_receiverWorldY;
	private int current_receiverGridX;
	private int current_receiverGridY;
	private double current_traceOffset;
	private float current_traceFBP;

	/**
	 * Conjugate-gradient scalars: rSq is the squared length of the node gradient, tSq the squared
	 * length of the per-trace products, alpha = rSq/tSq the step, and beta the factor that mixes
	 * the old direction into the new one.
	 */
	private double depth_rSq;
	private double depth_tSq;
	private double depth_alpha;
	private double depth_beta;
	/**
	 * Node-sized vectors: basis is the search direction, residualVector the gradient (sum over
	 * traces of residual times change factor at each end node), and nextResidual a scratch
	 * accumulator cleared after each iteration.
	 */
	private double[][] depth_basisVector;
	private double[][] depth_residualVector;
	private double[][] depth_nextResidual;
	
	/**
	 * Maps a source-table column, by position, to its ensemble header entry, its type, and whether
	 * it is copied as a double; rebuilt per table by ensemble_prepIndexConnectors and grown for
	 * wider tables.
	 */
	private int[] m_headerIndex = new int[50];
	private DataType[] m_headerType = new DataType[50];
	private boolean[] m_headerDoubleType = new boolean[50];
	
	/**
	 * Mean absolute trace error accumulators for a whole run; the depth single-trace methods add
	 * to them, and updateModel and testModelUpdate print the mean.
	 */
	private double m_traceErrorSum;
	private long m_traceErrorCount;
	/**
	 * Per-layer counts of traces used by the depth and velocity updates.
	 */
	private int[] m_layerHitCountElev;
	private int[] m_layerHitCountVel;
	int hitCount;
	
	/**
	 * Only ensures the project's GLI subdirectory exists and keeps its path for
	 * createTempTraceTable; grids and work arrays stay null until prepModel, prepInteractiveModel
	 * or load runs.
	 */
	public GliModel()
	{
		try
		{
			m_gliDirectory = Tools_FileSystem.confirmSubDirectoryExists(RefractionStaticsProject.singleton().projectPath(), "GLI");
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Builds the temp trace table with one row per project trace row, holding its row index, a
	 * kill count, truncated midpoint, shot and receiver rows, offset, azimuth and pick, plus work
	 * columns that the depth passes fill. It reads index_shotKilled, index_receiverKilled and the
	 * coordinate indices, so interpolateElevation must have run first. Rows are gathered in memory
	 * and appended to disk in batches, then the table is closed and reopened so that later reads
	 * and writes go through the stored copy.
	 */
	public void createTempTraceTable()
	{
		try
		{
			Table_Abstract tempTraceTable = new Table_Memory();
			ITraceTable fullTraceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
			
			String tempDirectory = Tools_FileSystem.confirmSubDirectoryExists(m_gliDirectory, "Temp");
			String oldTempTablePath = tempDirectory + "/Trace";
			// A table left by an earlier run is deleted first, so the appends below start from an
			// empty table.
			Tools_FileSystem.deletePathIfExists(oldTempTablePath);
			m_tempTraceTablePath = Tools_FileSystem.confirmSubDirectoryExists(tempDirectory, "Trace");
			
			// Columns are appended in this order to the in-memory table, which then serves as the
			// layout for the disk table.
			index_tempTraceIndex = tempTraceTable.column_append("TraceTableIndex", DataType.Int);
			index_tempTraceKilled = tempTraceTable.column_append("Killed", DataType.Int);
			index_tempTraceMidX = tempTraceTable.column_append("CdpX", DataType.Int);
			index_tempTraceMidY = tempTraceTable.column_append("CdpY", DataType.Int);
			index_tempTraceShotRow = tempTraceTable.column_append("ShotRow", DataType.Int);
			index_tempTraceReceiverRow = tempTraceTable.column_append("ReceiverRow", DataType.Int);
			index_tempTraceFBP = tempTraceTable.column_append("FBP_User", DataType.Float);
			index_tempTraceOffset = tempTraceTable.column_append("Offset", DataType.Float);
			index_tempTraceAzimuth = tempTraceTable.column_append("Azimuth", DataType.Float);
			index_tempTraceChangeFactorShot = tempTraceTable.column_append("GliChangeFactorShot", DataType.Float);
			index_tempTraceChangeFactorReceiver = tempTraceTable.column_append("GliChangeFactorReceiver", DataType.Float);
			index_tempTraceProduct = tempTraceTable.column_append("GliProduct", DataType.Float);
			index_tempTraceResidual = tempTraceTable.column_append("GliResidual", DataType.Float);
			index_tempTraceError = tempTraceTable.column_append("Error", DataType.Float);
			
			// Rows reach disk only through appendTable; the in-memory table is the staging buffer.
			m_tempTraceTable = new TraceTable_Huge(m_tempTraceTablePath, "Trace", tempTraceTable, 4);
			
			// -9999 marks an absent column; the trace kill check below reads the flag only when
			// the index is non-negative.
			int indexKilled = -9999;
			if(fullTraceTable.column_exists("Killed")) { indexKilled = fullTraceTable.column_indexOfColumn("Killed"); }
			int indexFBP = -9999;
			if(fullTraceTable.column_exists("FBP_User")) { indexFBP = fullTraceTable.column_indexOfColumn("FBP_User"); }
			int indexShotID = fullTraceTable.column_indexOfColumn("ShotID");
			int indexReceiverID = fullTraceTable.column_indexOfColumn("ReceiverID");
			for(long row=0; row<fullTraceTable.rowCount(); row++)
			{
				int shotID = fullTraceTable.getInt(row, indexShotID);
				int receiverID = fullTraceTable.getInt(row, indexReceiverID);
				// IDs are mapped to rows once here; the temp table stores rows, so later passes
				// need no map lookups.
				int shotRow = m_shotMap.get(shotID);
				int receiverRow = m_receiverMap.get(receiverID);
				
				// check shot killed status
				boolean shotKilled = m_shotTable.getBool(shotRow, index_shotKilled);
				
				// check receiver killed status
				boolean receiverKilled = m_receiverTable.getBool(receiverRow, index_receiverKilled);
				
				// check trace killed status
				boolean traceKilled = false;
				if(indexKilled >= 0) { traceKilled = (fullTraceTable.getInt(row, indexKilled) != 0);}
				
				// killed counts how many of the shot, receiver and trace flags are set, from 0 to
				// 3; later passes exclude a trace for any value above 0.
				int killed = 0;
				if(shotKilled) { killed += 1; }
				if(receiverKilled) { killed += 1;}
				if(traceKilled) { killed += 1; }
				
				double shotX = m_shotTable.getDouble(shotRow, index_shotX);
				double shotY = m_shotTable.getDouble(shotRow, index_shotY);
				double receiverX = m_receiverTable.getDouble(receiverRow, index_receiverX);
				double receiverY = m_receiverTable.getDouble(receiverRow, index_receiverY);
				// The midpoint is stored truncated toward zero as an int: shot X 1000.5 and
				// receiver X 1001.9 give 1001.2, stored as 1001.
				double midX = (shotX+receiverX)/2.0;
				double midY = (shotY+receiverY)/2.0;
				double distanceX = receiverX - shotX;
				double distanceY = receiverY - shotY;
				// The 1e-24 term keeps the root positive when shot and receiver coincide, giving
				// an offset of 1e-12, which the 0.00001 test below maps to azimuth 0.
				double offset = Math.sqrt(distanceX*distanceX + distanceY*distanceY + 1.0e-24);
				double azimuth = 0.0;
				// atan2(dx, dy) measures the angle from the +Y axis toward +X: dx 0, dy 100 gives
				// 0; dx 100, dy 0 gives pi/2; dx 0, dy -100 gives pi.
				if(offset > 0.00001) { azimuth = Math.atan2(distanceX, distanceY); }
				float fbp = fullTraceTable.getFloat(row, indexFBP);
				// Any negative pick becomes -9999, so later passes can skip unpicked traces with
				// one less-than-zero test.
				if(fbp < 0.0f) { fbp = -9999.0f; }
				
				boolean addOkay = true;
				if(addOkay)
				{
					int currentRow = tempTraceTable.row_increment();
					tempTraceTable.putLong(currentRow, index_tempTraceIndex, row);
					tempTraceTable.putInt(currentRow, index_tempTraceKilled, killed);
					tempTraceTable.putInt(currentRow, index_tempTraceMidX, (int)midX);
					tempTraceTable.putInt(currentRow, index_tempTraceMidY, (int)midY);
					tempTraceTable.putInt(currentRow, index_tempTraceShotRow, shotRow);
					tempTraceTable.putInt(currentRow, index_tempTraceReceiverRow, receiverRow);
					tempTraceTable.putFloat(currentRow, index_tempTraceOffset, (float)offset);
					tempTraceTable.putFloat(currentRow, index_tempTraceAzimuth, (float)azimuth);
					tempTraceTable.putFloat(currentRow, index_tempTraceFBP, fbp);
					
					// write the in-memory rows out in batches
					if(tempTraceTable.row_count() > 50000)
					{
						// Once more than 50,000 rows are buffered they are appended and the buffer
						// is emptied, which bounds memory use however many traces there are.
						m_tempTraceTable.appendTable(tempTraceTable);
						tempTraceTable.row_clear(false);
					}
				}
			}
			
			// Appends what is left after the last full batch; with no traces nothing is appended.
			if(tempTraceTable.row_count() > 0)
			{
				m_tempTraceTable.appendTable(tempTraceTable);
				tempTraceTable.row_clear(false);
			}
			
			// The table is finished and reopened with the two-argument constructor, and the column
			// indices below are looked up again in the stored layout.
			m_tempTraceTable.finishedAppending(null);
			m_tempTraceTable = null;
			
			m_tempTraceTable = new TraceTable_Huge(m_tempTraceTablePath, "Trace");
			index_tempTraceIndex = m_tempTraceTable.column_indexOfColumn("TraceTableIndex");
			index_tempTraceMidX = m_tempTraceTable.column_indexOfColumn("CdpX");
			index_tempTraceMidY = m_tempTraceTable.column_indexOfColumn("CdpY");
			index_tempTraceShotRow = m_tempTraceTable.column_indexOfColumn("ShotRow");
			index_tempTraceReceiverRow = m_tempTraceTable.column_indexOfColumn("ReceiverRow");
			index_tempTraceOffset = m_tempTraceTable.column_indexOfColumn("Offset");
			index_tempTraceAzimuth = m_tempTraceTable.column_indexOfColumn("Azimuth");
			index_tempTraceChangeFactorShot = m_tempTraceTable.column_indexOfColumn("GliChangeFactorShot");
			index_tempTraceChangeFactorReceiver = m_tempTraceTable.column_indexOfColumn("GliChangeFactorReceiver");
			index_tempTraceProduct = m_tempTraceTable.column_indexOfColumn("GliProduct");
			index_tempTraceResidual = m_tempTraceTable.column_indexOfColumn("GliResidual");
			index_tempTraceFBP = m_tempTraceTable.column_indexOfColumn("FBP_User");
			index_tempTraceError = m_tempTraceTable.column_indexOfColumn("Error");
			
			// The wrapper over the same directory is what createShotEnsemble uses to pull traces
			// into an ensemble.
			m_tempTraceTableWrapper = new TraceTable_Huge_Wrapper(m_tempTraceTablePath);
			
			long totalTraceCount = m_tempTraceTable.rowCount();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * Builds a model with one constant velocity per layer and interfaces at fixed depths below the
	 * interpolated ground surface. depths.length must equal layers and velocities.length must
	 * equal layers + 1, or the method returns without building anything. For example, layers 2,
	 * velocities {3300, 7000, 9000}, depths {250, 100} and a surface node at 1200 give interfaces
	 * at 950 and 850 at that node.
	 */
	public void prepModel(int layers, float[] velocities, float[] depths)
	{
		//*** depths has one entry per layer, velocities one more (including the surface layer)
		//*** elevations are calculated by interpolating shot/receiver elevations and subtracting given depth
		try
		{
			// The layer count is stored before the length checks, so a rejected call changes it
			// while the grids stay as they were.
			model_layerCount = layers;
			if(depths.length != model_layerCount) { return; }
			if(velocities.length != model_layerCount + 1) { return; }
			
			// Build Layer grids
			elevationGrid = new ArrayList<Grid3D>();
			velocityGrid = new ArrayList<Grid3D>();
			
			// Index 0 holds the surface and the top-layer velocity; indices 1 to layers hold the
			// interfaces and the layers beneath them.
			for(int n=0; n<=model_layerCount; n++)
			{
				elevationGrid.add( RefractionStaticsProject.singleton().getEmptyGrid3D() );
				velocityGrid.add( RefractionStaticsProject.singleton().getEmptyGrid3D() );
			}

			// prepare Elevation and Velocity Finitie Differencing Grids
			deltaElevation = RefractionStaticsProject.singleton().getEmptyGrid3D();
			deltaVelocity = RefractionStaticsProject.singleton().getEmptyGrid3D();
	
			// prepare HD, T, and scaling arrays
			ray_shotT = new float[ m_shotTable.row_count() ][model_layerCount + 1];
			ray_shotHD = new float[ m_shotTable.row_count()][model_layerCount + 1];
			ray_receiverT = new float[ m_receiverTable.row_count()][model_layerCount + 1];
			ray_receiverHD = new float[  m_receiverTable.row_count()][model_layerCount + 1];
			
			// prepare inline crossline arrays and grids
			modelGridCountX = elevationGrid.get(0).numInline();
			modelGridCountY = elevationGrid.get(0).numCrossline();
			deltaElevNum = RefractionStaticsProject.singleton().getEmptyGrid3D();
			deltaElevDenom = RefractionStaticsProject.singleton().getEmptyGrid3D();
			elevCount = new int[modelGridCountX][modelGridCountY];
			depth_basisVector = new double[modelGridCountX][modelGridCountY];
			depth_residualVector = new double[modelGridCountX][modelGridCountY];
			depth_nextResidual = new double[modelGridCountX][modelGridCountY];
			m_layerHitCountElev = new int[model_layerCount+1];
			m_layerHitCountVel = new int[model_layerCount+1];
				
			// Fills grid 0 from shot and receiver elevations and sets the column indices; it must
			// come before the depth loop, which derives every interface from grid 0.
			interpolateElevation();
			
			// Velocity grids are written through data() directly, so no interpolation step is
			// needed.
			for(int n=0; n<velocities.length; n++)
			{
				for(int x=0; x<modelGridCountX; x++)
				{
					for(int y=0; y<modelGridCountY; y++)
					{
						velocityGrid.get(n).data()[x][y] = velocities[n];
					}
				}
			}
			
			// Interface n+1 is built from interface n, so depths act as layer thicknesses that add
			// up downward.
			for(int n=0; n<depths.length; n++)
			{
				for(int x=0; x<modelGridCountX; x++)
				{
					for(int y=0; y<modelGridCountY; y++)
					{
						// each interface lies the given depth below the interface above it
						elevationGrid.get(n + 1).data()[x][y] = elevationGrid.get(n).data()[x][y] - depths[n];
					}
				}
			}
			// save writes only if m_name is already set, for example by an earlier load or
			// prepInteractiveModel; otherwise it prints a message and returns.
			Initialized = true;
			save();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	
	/**
	 * Builds a model from the interactive pick collection: each pick location supplies a depth for
	 * every interface and a velocity for every layer, and these point values are interpolated onto
	 * the grids. The layer count comes from the project setting. interpolateElevation must run
	 * first, because each interface elevation is the nearest surface value minus the location's
	 * depth.
	 */
	public void prepInteractiveModel(String name)
	{
		try
		{
			m_name = name;
			model_layerCount = RefractionStaticsProject.singleton().gliNewModelLayerCount();
			
			// Build Layer grids
			elevationGrid = new ArrayList<Grid3D>();
			velocityGrid = new ArrayList<Grid3D>();
			// As in prepModel, there are layers + 1 grids of each kind, index 0 being the surface.
			for(int n=0; n<=model_layerCount; n++)
			{
				elevationGrid.add( RefractionStaticsProject.singleton().getEmptyGrid3D() );
				velocityGrid.add( RefractionStaticsProject.singleton().getEmptyGrid3D() );
			}

			// prepare Elevation and Velocity Finitie Differencing Grids
			deltaElevation = RefractionStaticsProject.singleton().getEmptyGrid3D();
			deltaVelocity = RefractionStaticsProject.singleton().getEmptyGrid3D();
	
			// prepare HD, T, and scaling arrays
			ray_shotT = new float[ m_shotTable.row_count() ][model_layerCount + 1];
			ray_shotHD = new float[ m_shotTable.row_count()][model_layerCount + 1];
			ray_receiverT = new float[ m_receiverTable.row_count()][model_layerCount + 1];
			ray_receiverHD = new float[m_receiverTable.row_count()][model_layerCount + 1];
			
			// prepare inline crossline arrays and grids
			modelGridCountX = elevationGrid.get(0).numInline();
			modelGridCountY = elevationGrid.get(0).numCrossline();
			deltaElevNum = RefractionStaticsProject.singleton().getEmptyGrid3D();
			deltaElevDenom = RefractionStaticsProject.singleton().getEmptyGrid3D();
			elevCount = new int[modelGridCountX][modelGridCountY];
			depth_basisVector = new double[modelGridCountX][modelGridCountY];
			depth_residualVector = new double[modelGridCountX][modelGridCountY];
			depth_nextResidual = new double[modelGridCountX][modelGridCountY];
				
			interpolateElevation();
			m_layerHitCountElev = new int[model_layerCount+1];
			m_layerHitCountVel = new int[model_layerCount+1];
			
			// Interfaces start at 1, since interpolateElevation above already filled the surface
			// grid.
			for(int n=1; n<=model_layerCount; n++)
			{
				elevationGrid.get(n).interp_Prep();
				GliInteractiveModel_PickCollection pickCollection = RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection();
				for(GliInteractiveModel_SingleLocation location : pickCollection.m_picks)
				{
					// computeGliModel(false) is called on each location before its m_top and
					// m_velocity arrays are read.
					location.computeGliModel(false);
					double x = location.WorldX;
					double y = location.WorldY;
					// m_top[n] is used as a depth below the surface: a surface of 1200 and a value
					// of 80 give an interface elevation of 1120.
					double depth = location.m_top[n];
					double surface = elevationGrid.get(0).getNearestValue(x, y);
					double elev = surface - depth;
					
					elevationGrid.get(n).interp_Add(x, y, (float)elev, 1.0f);
				}
				
				// Interfaces use interpRadiusElevation and velocities below use
				// interpRadiusVelocity; interp_Free follows each finish.
				elevationGrid.get(n).interp_Finish(interpRadiusElevation);
				elevationGrid.get(n).interp_Free();
			}
			
			// Velocities start at 0, since the top-layer velocity also comes from the picks.
			for(int n=0; n<=model_layerCount; n++)
			{
				velocityGrid.get(n).interp_Prep();
				GliInteractiveModel_PickCollection pickCollection = RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection();
				for(GliInteractiveModel_SingleLocation location : pickCollection.m_picks)
				{
					location.computeGliModel(false);
					double x = location.WorldX;
					double y = location.WorldY;
					double vel = location.m_velocity[n];
					
					velocityGrid.get(n).interp_Add(x, y, (float)vel, 1.0f);
				}
				velocityGrid.get(n).interp_Finish(interpRadiusVelocity);
				velocityGrid.get(n).interp_Free();
			}
	
			// Initialized is set before save, so the model is written under the given name.
			Initialized = true;
			save();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}


	
//***********************************
//***********************************
//******** UTILITY FUNCTIONS ********
//***********************************
//***********************************
	
	public double findMax(double[] array1, double[] array2)
	{
		try
		{
			// Starting at -1e24 lets any realistic value replace it; when both arrays are empty,
			// -1e24 itself is returned.
			double max = -1.0e24;
			for(int n=0; n<array1.length; n++)
			{
				if(array1[n] > max) { max = array1[n]; }
			}
			for(int n=0; n<array2.length; n++)
			{
				if(array2[n] > max) { max = array2[n]; }
			}

			return max;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); return 0.0;}
	}
	
	/**
	 * Smallest value in either array, starting from 1e24, which is returned when both arrays are
	 * empty.
	 */
	public double findMin(double[] array1, double[] array2)
	{
		try
		{
			double min = 1.0e24;
			for(int n=0; n<array1.length; n++)
			{
				if(array1[n] < min) { min = array1[n]; }
			}
			for(int n=0; n<array2.length; n++)
			{
				if(array2[n] < min) { min = array2[n]; }
			}

			return min;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); return 0.0;}
	}
	
	// fills the surface elevation grid from live shot and receiver elevations
	public void interpolateElevation()
	{
		// Each live shot and receiver adds one sample of weight 1 at its world location, so shots
		// and receivers count equally; killed ones add nothing.
		try
		{
			
			// These indices are kept in fields and reused by createTempTraceTable, the
			// single-trace updates and computeStatics, so this method is what makes them valid.
			index_shotKilled = m_shotTable.column_indexOfColumn("Killed");
			index_receiverKilled = m_receiverTable.column_indexOfColumn("Killed");
			index_shotX = m_shotTable.column_indexOfColumn("Easting");
			index_shotY = m_shotTable.column_indexOfColumn("Northing");
			index_receiverX = m_receiverTable.column_indexOfColumn("Easting");
			index_receiverY = m_receiverTable.column_indexOfColumn("Northing");
			index_shotElevation = m_shotTable.column_indexOfColumn("Elevation");
			index_receiverElevation = m_receiverTable.column_indexOfColumn("Elevation");
			
			// interp_Prep, interp_Add, interp_Finish and interp_Free run in that order on the same
			// grid.
			elevationGrid.get(0).interp_Prep();
			
			// interpolate shot elevations
			for(int shot=0; shot<m_shotTable.row_count(); shot++)
			{
				boolean sKilled = m_shotTable.getBool(shot, index_shotKilled);
				if(!sKilled)
				{
					double shotWorldX = m_shotTable.getDouble(shot, index_shotX);
					double shotWorldY = m_shotTable.getDouble(shot, index_shotY);
					double elev = m_shotTable.getDouble(shot, index_shotElevation);
	
					elevationGrid.get(0).interp_Add(shotWorldX, shotWorldY, (float)elev, 1.0f);
				}
			}
			
			// interpolate receiver elevations
			for(int rec=0; rec<m_receiverTable.row_count(); rec++)
			{
				boolean rKilled = m_receiverTable.getBool(rec, index_receiverKilled);
				if(!rKilled)
				{
					double receiverWorldX = m_receiverTable.getDouble(rec, index_receiverX);
					double receiverWorldY = m_receiverTable.getDouble(rec, index_receiverY);
					double elev = m_receiverTable.getDouble(rec, index_receiverElevation);
					elevationGrid.get(0).interp_Add(receiverWorldX, receiverWorldY, (float)elev, 1.0f);
				}
			}
			
			// finish interpolation
			elevationGrid.get(0).interp_Finish(interpRadiusElevation);
			elevationGrid.get(0).interp_Free();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	//**********************************
	//**********************************
	//******** CORE FUNCTIONS **********
	//**********************************
	//**********************************
	
	public void computeSRTimes(int thislayer)
	{
		// For each shot and receiver, and for each refractor layer from 1 to model_layerCount,
		// sums over every interface j down to that refractor the slant time through layer j-1 and
		// the horizontal distance it covers, using nearest-node values at the station. The ray
		// crosses each layer at angle asin(v_above / v_refractor). Example with one 250-thick
		// layer of 3300 over 7000: sin 0.4714, cos 0.8819, tan 0.5345, so T = 250 / (3300 *
		// 0.8819) = 0.0859 and HD = 250 * 0.5345 = 133.6.
		try
		{
			// assumes surface model is up to date
			
			double elev_aboveS;
			double elev_belowS;
			double elev_aboveR;
			double elev_belowR;
			double vel_aboveS;
			double vel_belowS;
			double vel_aboveR;
			double vel_belowR;
			
			double refraction_angleS;
			double refraction_angleR;
			
			// ID and coordinate indices are refreshed here; killed flags are not read, so killed
			// stations get times too.
			index_shotID = m_shotTable.column_indexOfColumn("ShotID");
			index_shotX = m_shotTable.column_indexOfColumn("Easting");
			index_shotY = m_shotTable.column_indexOfColumn("Northing");
			index_receiverID = m_receiverTable.column_indexOfColumn("ReceiverID");
			index_receiverX = m_receiverTable.column_indexOfColumn("Easting");
			index_receiverY = m_receiverTable.column_indexOfColumn("Northing");
			
			// Both arrays are zeroed first because HD is only ever added to below.
			clearArray(ray_shotT, 0.0f);
			clearArray(ray_shotHD, 0.0f);
			clearArray(ray_receiverT, 0.0f);
			clearArray(ray_receiverHD, 0.0f);
			
			for(int shot=0; shot<m_shotTable.row_count(); shot++) // for each shot...
			{	
				int shotID = m_shotTable.getInt(shot, index_shotID);
				// The arrays are indexed by ID minus 1000, so shot IDs must run from 1000 to 1000
				// + rows - 1; an ID outside that range raises an index exception, which is caught
				// and ends the whole computation.
				int shot_index = shotID - 1000;
				
				current_shotWorldX = m_shotTable.getDouble(shot, index_shotX);
				current_shotWorldY = m_shotTable.getDouble(shot, index_shotY);
				
				for(int layer=1; layer<=model_layerCount; layer++) // for each layer...
				{
					// Only T is reset per layer; HD relies on the clearArray calls above.
					ray_shotT[shot_index][layer] = 0.0f; // clear time array
				
					// The refractor's velocity at the shot sets the angle used for every overlying
					// layer in this sum.
					double vel_baseS = velocityGrid.get(layer).getNearestValue(current_shotWorldX, current_shotWorldY); // find shot based velocity
					for(int j=1; j<=layer; j++) // for every layer above chosen model layer...
					{
						// get elevation and velocities above and below interface nearest the shot
						elev_aboveS = elevationGrid.get(j-1).getNearestValue(current_shotWorldX, current_shotWorldY);
						elev_belowS = elevationGrid.get(j).getNearestValue(current_shotWorldX, current_shotWorldY);
						vel_aboveS = velocityGrid.get(j-1).getNearestValue(current_shotWorldX, current_shotWorldY);
						vel_belowS = velocityGrid.get(j).getNearestValue(current_shotWorldX, current_shotWorldY);
						
						// find shot raypaths
						refraction_angleS = Math.asin(vel_aboveS / vel_baseS);
						ray_shotT[shot_index][layer] += (elev_aboveS - elev_belowS)/(vel_aboveS * Math.cos(refraction_angleS));
						ray_shotHD[shot_index][layer] += (elev_aboveS - elev_belowS) * Math.tan(refraction_angleS);
					}
				}
			}
			
			for(int rec=0; rec<m_receiverTable.row_count(); rec++) // for each receiver...
			{	
				int recID = m_receiverTable.getInt(rec, index_receiverID);
				// Receivers follow the same rule: IDs from 1000 upward, one per receiver row.
				int rec_index = recID -1000;
				
				current_receiverWorldX = m_receiverTable.getDouble(rec, index_receiverX);
				current_receiverWorldY = m_receiverTable.getDouble(rec, index_receiverY);
				
				for(int layer=1; layer<=model_layerCount; layer++) // for each layer...
				{
					ray_receiverT[rec_index][layer] = 0.0f; // clear time array
				
					double vel_baseR = velocityGrid.get(layer).getNearestValue(current_receiverWorldX, current_receiverWorldY); // find receiver based velocity
					for(int j=1; j<=layer; j++) // for every layer above chosen model layer...
					{
						// get elevation and velocities above and below interface nearest the receiver
						elev_aboveR = elevationGrid.get(j-1).getNearestValue(current_receiverWorldX, current_receiverWorldY);
						elev_belowR = elevationGrid.get(j).getNearestValue(current_receiverWorldX, current_receiverWorldY);
						vel_aboveR = velocityGrid.get(j-1).getNearestValue(current_receiverWorldX, current_receiverWorldY);
						vel_belowR = velocityGrid.get(j).getNearestValue(current_receiverWorldX, current_receiverWorldY);
						
						// find receiver raypaths
						refraction_angleR = Math.asin(vel_aboveR / vel_baseR);
						ray_receiverT[rec_index][layer] += (elev_aboveR - elev_belowR)/(vel_aboveR * Math.cos(refraction_angleR));
						ray_receiverHD[rec_index][layer] += (elev_aboveR - elev_belowR) * Math.tan(refraction_angleR);
					}
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	} // end computeSRTimes function
	
	
	/*********** RAYTRACE FUNCTION **************/
	
	public double rayTrace(int w_layer)
	{
		try
		{
			// Predicts the first-arrival time for the trace held in the current_* fields, using
			// the ray arrays from the last computeSRTimes call. Each refractor path is shot delay
			// plus receiver delay plus a horizontal leg, and path 0 is the direct line at the mean
			// top-layer velocity. The result is the fastest time only if that path is refractor
			// w_layer and is clearly fastest; otherwise findShortestPath gives -100, and callers
			// skip the trace on any negative value.
			double[] t_total = new double[model_layerCount + 1];
			double[] t_horiz = new double[model_layerCount + 1];
			int shot_index;
			int rec_index;
			
			// Same ID minus 1000 indexing as computeSRTimes.
			shot_index = current_shotID - 1000;
			rec_index = current_receiverID - 1000;
			
	
			// refracted paths for layers 1..model_layerCount; the direct wave (layer 0) follows below
			for(int layer=1; layer<=model_layerCount; layer++)
			{
				double elev_aboveS = elevationGrid.get(layer-1).getNearestValue(current_shotWorldX, current_shotWorldY);
				double elev_aboveR = elevationGrid.get(layer-1).getNearestValue(current_receiverWorldX, current_receiverWorldY);
				double vel_belowS = velocityGrid.get(layer).getNearestValue(current_shotWorldX, current_shotWorldY);
				double vel_belowR = velocityGrid.get(layer).getNearestValue(current_receiverWorldX, current_receiverWorldY);
				
				// The horizontal leg is the offset less both HD values, combined with the height
				// difference of interface layer-1 between shot and receiver, divided by the mean
				// of the two refractor velocities. Example: offset 1000, HD 133.6 at each end,
				// equal heights and 7000 at both ends give 732.8 * 2 / 14000 = 0.1047. Squaring
				// makes the leg |offset - HDs - HDr|, so offsets shorter than HDs + HDr still give
				// a positive length.
				t_horiz[layer] = 2*( Math.sqrt((current_traceOffset-ray_shotHD[shot_index][layer]-ray_receiverHD[rec_index][layer])*(current_traceOffset-ray_shotHD[shot_index][layer]-ray_receiverHD[rec_index][layer]) + (elev_aboveS-elev_aboveR)*(elev_aboveS-elev_aboveR)) / (vel_belowS+vel_belowR) );
				// Continuing the example, delays of 0.0859 at each end give 0.1718 + 0.1047 =
				// 0.2765.
				t_total[layer] = ray_shotT[shot_index][layer] + ray_receiverT[rec_index][layer] + t_horiz[layer];
			}
			
			
			double elev_directS = elevationGrid.get(0).getNearestValue(current_shotWorldX, current_shotWorldY);
			double elev_directR = elevationGrid.get(0).getNearestValue(current_receiverWorldX, current_receiverWorldY);
			double vel_directS = velocityGrid.get(0).getNearestValue(current_shotWorldX, current_shotWorldY);
			double vel_directR = velocityGrid.get(0).getNearestValue(current_receiverWorldX, current_receiverWorldY);
			
			// Direct path: straight-line distance over the mean top velocity; offset 1000, equal
			// heights and 3300 give 0.3030, slower than the 0.2765 refraction, so layer 1 would
			// win.
			t_total[0] = 2 * ( Math.sqrt(current_traceOffset*current_traceOffset+(elev_directS-elev_directR)*(elev_directS-elev_directR)) / (vel_directS+vel_directR));

			
	
			double t_best = findShortestPath(w_layer, t_total);
			return t_best;
	    }
		catch(Exception ex) { ExceptionMonitor.add(ex); return -9999.0;}
			
	} // end rayTrace function
	
	/**
	 * Time for any shot and receiver pair given by ID, independent of the current_* fields:
	 * coordinates come through the ID maps, and the result is the fastest of all paths, with no
	 * layer or 5% check. It still reads the ray arrays, so computeSRTimes must have run on the
	 * present model.
	 */
	public double rayTrace_ensembleWorker(int shotID, int receiverID)
	{
		try
		{
			double[] t_total = new double[model_layerCount + 1];
			double[] t_horiz = new double[model_layerCount + 1];
			// Same ID minus 1000 indexing into the ray arrays as computeSRTimes.
			int shot_index = shotID - 1000;
			int rec_index = receiverID - 1000;
			
			// ensemble worker gathers information from the shot and receiver tables.
			int indexShotX = m_shotTable.column_indexOfColumn("Easting");
			int indexShotY = m_shotTable.column_indexOfColumn("Northing");
			int indexShotZ = m_shotTable.column_indexOfColumn("Elevation");
			int indexReceiverX = m_receiverTable.column_indexOfColumn("Easting");
			int indexReceiverY = m_receiverTable.column_indexOfColumn("Northing");
			int indexReceiverZ = m_receiverTable.column_indexOfColumn("Elevation");
			
			int shotRow = m_shotMap.get(shotID);
			int receiverRow = m_receiverMap.get(receiverID);
			double shotX = m_shotTable.getDouble(shotRow, indexShotX);
			double shotY = m_shotTable.getDouble(shotRow, indexShotY);
			double shotZ = m_shotTable.getDouble(shotRow, indexShotZ);
			double receiverX = m_receiverTable.getDouble(receiverRow, indexReceiverX);
			double receiverY = m_receiverTable.getDouble(receiverRow, indexReceiverY);
			double receiverZ = m_receiverTable.getDouble(receiverRow, indexReceiverZ);
			// There is no 1e-24 term here, so a shot and receiver at the same point give an offset
			// of exactly 0.
			double offset = Math.sqrt((receiverX-shotX)*(receiverX-shotX) + (receiverY-shotY)*(receiverY-shotY));
			
			// refracted paths for layers 1..model_layerCount; the direct wave (layer 0) follows below
			for(int layer=1; layer<=model_layerCount; layer++)
			{
				double elev_aboveS = elevationGrid.get(layer-1).getNearestValue(shotX, shotY);
				double elev_aboveR = elevationGrid.get(layer-1).getNearestValue(receiverX, receiverY);
				double vel_belowS = velocityGrid.get(layer).getNearestValue(shotX, shotY);
				double vel_belowR = velocityGrid.get(layer).getNearestValue(receiverX, receiverY);
	
				t_horiz[layer] = 2.0*( Math.sqrt((offset-ray_shotHD[shot_index][layer]-ray_receiverHD[rec_index][layer])*(offset-ray_shotHD[shot_index][layer]-ray_receiverHD[rec_index][layer]) + (elev_aboveS-elev_aboveR)*(elev_aboveS-elev_aboveR)) / (vel_belowS+vel_belowR) );
				t_total[layer] = ray_shotT[shot_index][layer] + ray_receiverT[rec_index][layer] + t_horiz[layer];
				int pause = 0;
			}
			
			double elev_directS = elevationGrid.get(0).getNearestValue(shotX, shotY);
			double elev_directR = elevationGrid.get(0).getNearestValue(receiverX, receiverY);
			double vel_directS = velocityGrid.get(0).getNearestValue(shotX, shotY);
			double vel_directR = velocityGrid.get(0).getNearestValue(receiverX, receiverY);
			
			t_total[0] = 2 * ( Math.sqrt(offset*offset+(elev_directS-elev_directR)*(elev_directS-elev_directR)) / (vel_directS+vel_directR));
	
			// NaN times never compare below best, so if every path is NaN the method returns 0.0.
			double best = 1.0e24;
			for(int n=0; n<t_total.length; n++)
			{
				if(t_total[n] < best) { best = t_total[n]; }
			}
			
			if(best < 1.0e24) { return best; }
			else { return 0.0; }
	    }
		catch(Exception ex) { ExceptionMonitor.add(ex); return -9999.0;}
			
	} // end rayTrace_Ensemble function
	
	/**
	 * Returns the smallest time only if its index equals layer and no other path lies strictly
	 * within 5% of it; every other case returns -100. Example: rays {0.3030, 0.2765} with layer 1
	 * return 0.2765, since the band is 0.2627 to 0.2903; a direct time of 0.285 would fall inside
	 * the band and give -100. An exact tie always gives -100, because the other path sits inside
	 * the band.
	 */
	public double findShortestPath(int layer, double[] rays)
	{
		try
		{
			double best = 1.0e24;
			int raypath = -1;
	
			for(int n=0; n<rays.length; n++)
			{
				if(rays[n] < best) { best = rays[n]; raypath = n; }
			}
			if(raypath == layer)
			{
				for(int n=0; n<rays.length; n++) // if another path's time is within 5% of the shortest path...
				{
					if(n != raypath && rays[n] > 0.95*best && rays[n] < 1.05*best)
					{
						return -100.0;
					}
				}
				
				return best;
			}
			return -100.0;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); return 0.0;}
	}
	
	
	/********* CUBIC INTERPOLATION FUNCTIONS ***********/
	
	public float findCoeffA(int index, double value1)
	{
		try
		{
			// Evaluates the four cubic Hermite basis functions at value, chosen by index 1 to 4
			// and computed in float; any other index gives 0. At 0.5 they are 0.5, 0.5, 0.125 and
			// -0.125; at 0 they are 1, 0, 0, 0; at 1 they are 0, 1, 0, 0.
			float value = (float)value1;
			float coeff;
			if(index == 1) { coeff = 2.0f*value*value*value - 3.0f*value*value + 1.0f; }
			else if(index == 2) { coeff = -(2.0f*value*value*value) + 3.0f*value*value; }
			else if(index == 3) { coeff = value*value*value - 2.0f*value*value + value; }
			else if(index == 4) { coeff = value*value*value - value*value; }
			else { coeff = 0.0f; }
			return coeff;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);  return 0.0f;}
	}
	
	
	/********** Find Change Factor Functions *************/
	
	public void updateDepthCG(int layer)
	{
		// Updates the depth of interface layer by conjugate gradients. It clears the work state
		// and recomputes delays, then lets every live trace store its time error and change
		// factors and feed the starting-estimate grids. It divides numerator by denominator per
		// node, runs a first pass and ten iterations, and subtracts the change from the interface.
		// It needs the temp trace table and the column indices set by interpolateElevation and
		// computeSRTimes.
		try
		{
			// These clears matter because the CG routines only add into the vectors, and traces
			// skipped in this pass must keep zero error and change factors so that they contribute
			// nothing.
			clearArray(elevCount, 0);
			clearArray(depth_residualVector, 0.0);
			clearArray(depth_basisVector, 0.0);
			deltaElevation.setValue(0.0f);
			deltaElevNum.setValue(0.0f);
			deltaElevDenom.setValue(0.0f);
			clearChangeFactors();
			clearTraceColumns();
			depth_rSq = 0.0;
			depth_tSq = 0.0;
			depth_alpha = 0.0;
			
			long start = System.currentTimeMillis();
			// computeSRTimes must come before the trace loop, since rayTrace reads the delay
			// arrays it fills.
			computeSRTimes(layer);
			
			// The interpolators are opened here and closed after the loop;
			// singleTraceDepthUpdateCG adds one shot and one receiver sample to each.
			deltaElevNum.interp_Prep();
			deltaElevDenom.interp_Prep();
			
			depthErrorTotal = 0.0;
			depthHitCount = 0;
			for(long trace=0; trace<m_tempTraceTable.rowCount(); trace++) // for each trace...
			{
				singleTraceDepthUpdateCG(trace, layer);
			}
			deltaElevNum.interp_Finish(interpRadiusElevation);
			deltaElevDenom.interp_Finish(interpRadiusElevation);
			
			long end = System.currentTimeMillis();
			long time = end - start;
			long timeSec = time/1000;
			double averageError = depthErrorTotal / (double)depthHitCount ;
			
			int pause = 0;
			for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
					// Nodes with a zero denominator keep a change of 0. For one trace alone with
					// change factor 2.672e-4 and error 0.01, the ratio is (2.672e-4 * 0.005) /
					// (2.672e-4)^2 = 18.7.
					if(deltaElevDenom.data()[x][y] != 0.0f) { deltaElevation.data()[x][y] = deltaElevNum.data()[x][y] / deltaElevDenom.data()[x][y];}
				}
			}
			
			double absChange = 0;
			double count = 0;
			int a = 0; // debug pause
			// The first pass builds the starting gradient, direction and step; each of the ten
			// calls that follow adds alpha times the direction to deltaElevation and then updates
			// them.
			depthConjugateGradient_FirstPass();
			for(int n=0; n<10; n++)
			{
				depthConjugateGradient();
			}
			for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
					absChange += Math.abs(deltaElevation.data()[x][y]);
					if(deltaElevation.data()[x][y] != 0.0f) { count += 1.0f;}
				}
			}
				
			// Prevent the elevation from crossing top layer.
			for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
					// A positive change lowers the interface: a pick later than predicted, with a
					// positive change factor, gives a positive change and deepens the interface.
					elevationGrid.get(layer).data()[x][y] -= deltaElevation.data()[x][y];
			    	// Example: with the interface above at 950 and a new value of 960, the node is
			    	// set to 949.
			    	if(elevationGrid.get(layer).data()[x][y] > elevationGrid.get(layer-1).data()[x][y]) { elevationGrid.get(layer).data()[x][y] = elevationGrid.get(layer-1).data()[x][y]-1.0f;}
				}
			}
		    	
			// Smoothing runs after the clamp, over the whole interface grid.
			elevationGrid.get(layer).smooth(2);
			
			double averageElevation = findAverageElevation(layer);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	} // end updateDepth function
	
	
	/**
	 * Starts the conjugate gradient for the layer. For each live trace, the residual is its stored
	 * error minus the effect the current deltaElevation predicts at its two end nodes, and
	 * residual times change factor is summed into both the gradient and the first direction at
	 * those nodes. A second trace loop stores each trace's change factors dotted with the
	 * direction, and alpha becomes the squared gradient length over the squared product length. It
	 * needs the Error and change-factor columns written by singleTraceDepthUpdateCG in the same
	 * pass.
	 */
	public void depthConjugateGradient_FirstPass()
	{
		try
		{
			
			// calculate length of time discrepancy, divide by sum of squares of scaling factors. keep for numerator AND denominator in next calcualtion
			// multiply resulting alpha by scaling factors keeping sign, treat as changes to be added to residual to make new residual vector
			// calculate residual array - time difference - (scaling_factors dot new_alpha_array)
			
			// The residual is the time error minus the dot of the scaling factors and the elevation change
			
	    	for(long trace=0; trace<m_tempTraceTable.rowCount(); trace++)
	    	{
	    		int shotRow = m_tempTraceTable.getInt(trace, index_tempTraceShotRow);
	    		int receiverRow = m_tempTraceTable.getInt(trace, index_tempTraceReceiverRow);
	
	    		// check shot and receiver killed status
	    		boolean shotKilled = m_shotTable.getBool(shotRow, index_shotKilled);
	    		boolean receiverKilled = m_receiverTable.getBool(receiverRow, index_receiverKilled);
	    		boolean traceKilled = false;
	    		
	    		// check trace killed status
	    		if( m_tempTraceTable.getInt(trace, index_tempTraceKilled) > 0 )
	    		{
	    			traceKilled = true;
	    		}
	    		
	    		// Killed traces are skipped; traces rejected earlier for a missing pick or a path
	    		// mismatch still enter, but their change factors and error were cleared to 0, so
	    		// they add nothing.
	    		if(!shotKilled && !receiverKilled && !traceKilled)
				{
	    			current_shotWorldX = m_shotTable.getDouble(shotRow, index_shotX);
	    			current_shotWorldY = m_shotTable.getDouble(shotRow, index_shotY);
					// setWorldLocation on grid 0 sets its InlineGridIndex and CrosslineGridIndex,
					// which are read right after; all grids share one size, so these indices also
					// address the change grid and the node vectors.
					elevationGrid.get(0).setWorldLocation(current_shotWorldX, current_shotWorldY);					
					current_shotGridX = elevationGrid.get(0).InlineGridIndex;
					current_shotGridY = elevationGrid.get(0).CrosslineGridIndex;
					
					current_receiverWorldX = m_receiverTable.getDouble(receiverRow, index_receiverX);
					current_receiverWorldY = m_receiverTable.getDouble(receiverRow, index_receiverY);
					elevationGrid.get(0).setWorldLocation(current_receiverWorldX, current_receiverWorldY);
					current_receiverGridX = elevationGrid.get(0).InlineGridIndex;
					current_receiverGridY = elevationGrid.get(0).CrosslineGridIndex;
					
					double error = m_tempTraceTable.getFloat(trace, index_tempTraceError);
					double scaledChangeS = m_tempTraceTable.getFloat(trace, index_tempTraceChangeFactorShot);
					double scaledChangeR = m_tempTraceTable.getFloat(trace, index_tempTraceChangeFactorReceiver);
					// Change factors were stored multiplied by 1e8; dividing restores them.
					double changeS = scaledChangeS / 1.0e8;
					double changeR = scaledChangeR / 1.0e8;
					// With deltaElevation still holding the ratio estimate, term2 is the time
					// change that estimate predicts for this trace.
					double term2 = changeS*deltaElevation.data()[current_shotGridX][current_shotGridY] + changeR*deltaElevation.data()[current_receiverGridX][current_receiverGridY];
					double residual = (error - term2);
					
					m_tempTraceTable.putFloat(trace, index_tempTraceResidual, (float)residual);
					
					depth_residualVector[current_shotGridX][current_shotGridY] += residual*changeS;
					depth_residualVector[current_receiverGridX][current_receiverGridY] += residual*changeR;
					// The first direction equals the first gradient, so the method starts as a
					// steepest-descent step.
					depth_basisVector[current_shotGridX][current_shotGridY] += residual*changeS;
					depth_basisVector[current_receiverGridX][current_receiverGridY] += residual*changeR;
					
				}
	    	}
	    	
	    	for(long trace=0; trace<m_tempTraceTable.rowCount(); trace++)
	    	{
	    		int shotRow = m_tempTraceTable.getInt(trace, index_tempTraceShotRow);
	    		int receiverRow = m_tempTraceTable.getInt(trace, index_tempTraceReceiverRow);

	    		// check shot and receiver killed status
	    		boolean shotKilled = m_shotTable.getBool(shotRow, index_shotKilled);
	    		boolean receiverKilled = m_receiverTable.getBool(receiverRow, index_receiverKilled);
	    		boolean traceKilled = false;
	    		
	    		// check trace killed status
	    		if( m_tempTraceTable.getInt(trace, index_tempTraceKilled) > 0 )
	    		{
	    			traceKilled = true;
	    		}
	    		
	    		if(!shotKilled && !receiverKilled && !traceKilled)
				{
	    			current_shotWorldX = m_shotTable.getDouble(shotRow, index_shotX);
	    			current_shotWorldY = m_shotTable.getDouble(shotRow, index_shotY);
					elevationGrid.get(0).setWorldLocation(current_shotWorldX, current_shotWorldY);					
					current_shotGridX = elevationGrid.get(0).InlineGridIndex;
					current_shotGridY = elevationGrid.get(0).CrosslineGridIndex;
					
					current_receiverWorldX = m_receiverTable.getDouble(receiverRow, index_receiverX);
					current_receiverWorldY = m_receiverTable.getDouble(receiverRow, index_receiverY);
					elevationGrid.get(0).setWorldLocation(current_receiverWorldX, current_receiverWorldY);
					current_receiverGridX = elevationGrid.get(0).InlineGridIndex;
					current_receiverGridY = elevationGrid.get(0).CrosslineGridIndex;
					
					double scaledChangeS = m_tempTraceTable.getFloat(trace, index_tempTraceChangeFactorShot);
					double scaledChangeR = m_tempTraceTable.getFloat(trace, index_tempTraceChangeFactorReceiver);
					double changeS = scaledChangeS / 1.0e8;
					double changeR = scaledChangeR / 1.0e8;
					
					double product = changeS*depth_basisVector[current_shotGridX][current_shotGridY] + changeR*depth_basisVector[current_receiverGridX][current_receiverGridY];
					// Stored multiplied by 1e12, and divided by 1e12 again when
					// depthConjugateGradient reads it.
					double product_scaled = product * 1.0e12;
					
					m_tempTraceTable.putFloat(trace, index_tempTraceProduct, (float)product_scaled);
	    		
					// tSq collects the unscaled products.
					depth_tSq += product*product;
	    		}
	    	}
	    	
	    	for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
	    			depth_rSq += depth_residualVector[x][y]*depth_residualVector[x][y];
				}
			}
				
				
			// If no live trace had a non-zero product, tSq is 0 and alpha becomes infinite or NaN,
			// which then enters deltaElevation on the next step.
			depth_alpha = depth_rSq/depth_tSq;
			int debug = 0;
	
		}
		
		catch(Exception ex) {ExceptionMonitor.add(ex);}
		
		
	}
	
	/**
	 * Runs one conjugate-gradient step. It moves deltaElevation by alpha along the direction and
	 * lowers each stored trace residual by alpha times its stored product. It rebuilds the
	 * gradient from the new residuals and mixes it with the old direction by beta, the new squared
	 * gradient length over the old. It then computes new products, tSq, rSq and alpha for the next
	 * call, and returns the sum of squared trace residuals over the sum of squared node changes,
	 * or -1 after an exception.
	 */
	public double depthConjugateGradient()
	{
		try
		{
			
			// calculate length of time discrepancy, divide by sum of squares of scaling factors. keep for numerator AND denominator in next calcualtion
			// multiply resulting alpha by scaling factors keeping sign, treat as changes to be added to residual to make new residual vector
			// calculate residual array - time difference - (scaling_factors dot new_alpha_array)
			
			int shot_tracecount = 0;
			double dSq = 0.0;
			double zSq = 0.0;
			
			// Indices are refreshed here; the other CG routines rely on them already being set.
			index_shotX =  m_shotTable.column_indexOfColumn("Easting");
			index_shotY = m_shotTable.column_indexOfColumn("Northing");
			index_shotKilled = m_shotTable.column_indexOfColumn("Killed");
			index_receiverX = m_receiverTable.column_indexOfColumn("Easting");
			index_receiverY = m_receiverTable.column_indexOfColumn("Northing");
			index_receiverKilled = m_receiverTable.column_indexOfColumn("Killed");
	
			int pause = 0;
	    	for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
					// The grid stores floats, so each update is kept at float precision.
					deltaElevation.data()[x][y] =  (float)(deltaElevation.data()[x][y] + depth_alpha*depth_basisVector[x][y]);

			    	zSq += (double)(deltaElevation.data()[x][y] * deltaElevation.data()[x][y]);

				}
			}
			
			pause = 0;
	    	for(long trace=0; trace<m_tempTraceTable.rowCount(); trace++)
	    	{
	    		int shotRow = m_tempTraceTable.getInt(trace, index_tempTraceShotRow);
	    		int receiverRow = m_tempTraceTable.getInt(trace, index_tempTraceReceiverRow);
	
	    		// check shot and receiver killed status
	    		boolean shotKilled = m_shotTable.getBool(shotRow, index_shotKilled);
	    		boolean receiverKilled = m_receiverTable.getBool(receiverRow, index_receiverKilled);
	    	
	    		boolean traceKilled = false;
	    		
	    		// check trace killed status
	    		if( m_tempTraceTable.getInt(trace, index_tempTraceKilled) > 0 )
	    		{
	    			traceKilled = true;
	    		}
	
	    		if(!shotKilled && !receiverKilled && !traceKilled)
				{
	    			current_shotWorldX = m_shotTable.getDouble(shotRow, index_shotX);
	    			current_shotWorldY = m_shotTable.getDouble(shotRow, index_shotY);
					elevationGrid.get(0).setWorldLocation(current_shotWorldX, current_shotWorldY);
					current_shotGridX = elevationGrid.get(0).InlineGridIndex;
					current_shotGridY = elevationGrid.get(0).CrosslineGridIndex;
					
					current_receiverWorldX = m_receiverTable.getDouble(receiverRow, index_receiverX);
					current_receiverWorldY = m_receiverTable.getDouble(receiverRow, index_receiverY);
					elevationGrid.get(0).setWorldLocation(current_receiverWorldX, current_receiverWorldY);
					current_receiverGridX = elevationGrid.get(0).InlineGridIndex;
					current_receiverGridY = elevationGrid.get(0).CrosslineGridIndex;
					
					double residual = m_tempTraceTable.getFloat(trace, index_tempTraceResidual);
					double scaledChangeS = m_tempTraceTable.getFloat(trace, index_tempTraceChangeFactorShot);
					double scaledChangeR = m_tempTraceTable.getFloat(trace, index_tempTraceChangeFactorReceiver);
					double product_scaled = m_tempTraceTable.getFloat(trace, index_tempTraceProduct);
					double changeS = scaledChangeS / 1.0e8;
					double changeR = scaledChangeR / 1.0e8;
					double product = product_scaled / 1.0e12;	
					// With residual 0.004, alpha 2000 and product 1e-6, the new residual is 0.004
					// - 0.002 = 0.002.
					double residual_new = residual - (depth_alpha * product);
					
					m_tempTraceTable.putFloat(trace, index_tempTraceResidual, (float)residual_new);
	    		
					dSq += residual_new*residual_new;
					if(residual_new != 0.0) { pause = 0; }
					
					// The new gradient builds up at both end nodes of the trace, weighted by its
					// change factor.
					depth_nextResidual[current_shotGridX][current_shotGridY] += changeS * residual_new;
					depth_nextResidual[current_receiverGridX][current_receiverGridY] += changeR * residual_new;
				}
	    	}
	    	
	    	double r_temp = 0;
	    	for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
					r_temp += depth_nextResidual[x][y]*depth_nextResidual[x][y];
					depth_residualVector[x][y] = depth_nextResidual[x][y];
				}
			}
	    	// Cleared after copying, so the next call accumulates from zero.
	    	clearArray(depth_nextResidual, 0.0);
	    	
	    	// depth_rSq still holds the previous gradient length here and is replaced only further
	    	// down, so beta compares new to old.
	    	depth_beta = r_temp/depth_rSq;
	    	pause = 0;
	    	for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
					double temp = depth_basisVector[x][y];
					// New direction = new gradient + beta * old direction.
					depth_basisVector[x][y] = (float) (depth_residualVector[x][y] + depth_beta*temp);
				}
			}
	
	    	// tSq is rebuilt from the new direction, so that alpha matches it.
	    	depth_tSq = 0.0;
	    	for(long trace=0; trace<m_tempTraceTable.rowCount(); trace++)
	    	{
	    		int shotRow = m_tempTraceTable.getInt(trace, index_tempTraceShotRow);
	    		int receiverRow = m_tempTraceTable.getInt(trace, index_tempTraceReceiverRow);

	    		// check shot and receiver killed status
	    		boolean shotKilled = m_shotTable.getBool(shotRow, index_shotKilled);
	    		boolean receiverKilled = m_receiverTable.getBool(receiverRow, index_receiverKilled);
	    		boolean traceKilled = false;
	    		
	    		// check trace killed status
	    		if( m_tempTraceTable.getInt(trace, index_tempTraceKilled) > 0 )
	    		{
	    			traceKilled = true;
	    		}
	
				if(!shotKilled && !receiverKilled && !traceKilled)
				{
	    			current_shotWorldX = m_shotTable.getDouble(shotRow, index_shotX);
	    			current_shotWorldY = m_shotTable.getDouble(shotRow, index_shotY);
					elevationGrid.get(0).setWorldLocation(current_shotWorldX, current_shotWorldY);					
					current_shotGridX = elevationGrid.get(0).InlineGridIndex;
					current_shotGridY = elevationGrid.get(0).CrosslineGridIndex;
					
					current_receiverWorldX = m_receiverTable.getDouble(receiverRow, index_receiverX);
					current_receiverWorldY = m_receiverTable.getDouble(receiverRow, index_receiverY);
					elevationGrid.get(0).setWorldLocation(current_receiverWorldX, current_receiverWorldY);
					current_receiverGridX = elevationGrid.get(0).InlineGridIndex;
					current_receiverGridY = elevationGrid.get(0).CrosslineGridIndex;
					
					double scaledChangeS = m_tempTraceTable.getFloat(trace, index_tempTraceChangeFactorShot);
					double scaledChangeR = m_tempTraceTable.getFloat(trace, index_tempTraceChangeFactorReceiver);
					double changeS = scaledChangeS / 1.0e8;
					double changeR = scaledChangeR / 1.0e8;
					
					// The stored product for the next call is built from the change factors and
					// depth_basisVector at the two end nodes. depth_tSq, and with it the next
					// alpha, comes from these products.
					double t_new = (changeS*depth_basisVector[current_shotGridX][current_shotGridY] + changeR*depth_basisVector[current_receiverGridX][current_receiverGridY] );
					double t_scaled = t_new * 1.0e12;
					
					m_tempTraceTable.putFloat(trace, index_tempTraceProduct, (float)t_scaled);
					
					depth_tSq += t_new*t_new;
					if(changeS > 0.0) { pause = 0;}
	    		}
	    	}
	    	
	    	depth_rSq = 0;
	    	for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
	    			depth_rSq += depth_residualVector[x][y]*depth_residualVector[x][y];
				}
			}
			
			depth_alpha = depth_rSq/depth_tSq;
			// zSq is 0 when every node change is 0, which makes the quotient infinite or NaN.
			double error_quotient = dSq/zSq;
			return error_quotient;
	
		}
		
		catch(Exception ex) {ExceptionMonitor.add(ex); return -1.0;}
		
		
	}

	
	/**
	 * Runs a depth update and then a velocity update for each layer from the top down; deeper
	 * layers get delay times through the layers just updated above them. The printed mean divides
	 * by the number of traces used, and prints NaN when there were none.
	 */
	public void updateModel() // update all layers including first and second
	{
		try
		{
			long start = System.currentTimeMillis();
			
			m_traceErrorSum = 0.0;
			m_traceErrorCount = 0;
			for(int n=1; n<=model_layerCount; n++)
			{
				//**** Reset all depth and velocity change arrays
				clearAllArrays();
				// clearAllArrays runs before each layer, so no change grid or ray array carries
				// values from the previous layer.
				updateDepthCG(n);
				updateVelocity(n);
			}
				
			long end = System.currentTimeMillis();
			long time = end - start;
			long timeSec = time/1000;
	
			double averageError = m_traceErrorSum / m_traceErrorCount;
			System.out.println("Total model update time: " + timeSec + " seconds");
			System.out.println("Average trace error: " + averageError);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Per-trace step of updateDepthCG. It skips killed or unpicked traces and traces whose fastest
	 * path is not this layer. For the rest, it stores the time error and the shot and receiver
	 * change factors in the temp table and adds numerator and denominator samples for the starting
	 * elevation change.
	 */
	public void singleTraceDepthUpdateCG(long trace, int layer)
	{
		// trace table index is valid
		
		try
		{
			// check to see if shot or gather is killed. if killed, return
			int shotRow = m_tempTraceTable.getInt(trace, index_tempTraceShotRow);
			int receiverRow = m_tempTraceTable.getInt(trace, index_tempTraceReceiverRow);
			boolean shotKilled = m_shotTable.getBool(shotRow, index_shotKilled);
			if(shotKilled) { return; }
			boolean receiverKilled = m_receiverTable.getBool(receiverRow, index_receiverKilled);
			if(receiverKilled) { return; }
			if(m_tempTraceTable.getInt(trace, index_tempTraceKilled) > 0) { return; }
			// current_traceFBP is set before rayTrace; a negative value, such as -9999 from
			// createTempTraceTable, means no pick.
			current_traceFBP = m_tempTraceTable.getFloat(trace, index_tempTraceFBP);
			if(current_traceFBP < 0.0f) { return; }
	
			// get shot and receiver locations from the shot and receiver rows of the trace table
			current_shotWorldX = m_shotTable.getDouble(shotRow, index_shotX);
			current_shotWorldY = m_shotTable.getDouble(shotRow, index_shotY);
			
			elevationGrid.get(0).setWorldLocation(current_shotWorldX, current_shotWorldY);					
			current_shotGridX = elevationGrid.get(0).InlineGridIndex;
			current_shotGridY = elevationGrid.get(0).CrosslineGridIndex;
	
			current_receiverWorldX = m_receiverTable.getDouble(receiverRow, index_receiverX);
			current_receiverWorldY = m_receiverTable.getDouble(receiverRow, index_receiverY);
			elevationGrid.get(0).setWorldLocation(current_receiverWorldX, current_receiverWorldY);	
			current_receiverGridX = elevationGrid.get(0).InlineGridIndex;
			current_receiverGridY = elevationGrid.get(0).CrosslineGridIndex;
			
			// IDs are needed because rayTrace indexes the ray arrays by ID minus 1000.
			current_shotID = m_shotTable.getInt(shotRow, index_shotID);
			current_receiverID = m_receiverTable.getInt(receiverRow, index_receiverID);
			
			current_traceOffset = Math.sqrt( (current_shotWorldX - current_receiverWorldX)*(current_shotWorldX - current_receiverWorldX) + (current_shotWorldY - current_receiverWorldY)*(current_shotWorldY - current_receiverWorldY) );
			
			// A negative result means the fastest predicted path is another layer, or is too close
			// to another; such traces are skipped.
			double traceTime = rayTrace(layer);
			if(traceTime < 0.0) { return; } // traces killed by ray path mismatches
	
	    	m_layerHitCountElev[layer] += 1;
			
			// Picks are divided by 1000 before being compared with modelled times: a pick of 280
			// becomes 0.28, and against a predicted 0.2765 the error is 0.0035, positive when the
			// pick is later.
			float pickTime = current_traceFBP / (float)1000.0;
			float traceError = (float)( pickTime - traceTime);
			m_traceErrorSum += Math.abs(traceError);
			m_traceErrorCount += 1;
	
			double vel_aboveS = velocityGrid.get(layer-1).getNearestValue(current_shotWorldX, current_shotWorldY);
			double vel_belowS = velocityGrid.get(layer).getNearestValue(current_shotWorldX, current_shotWorldY);
			double vel_aboveR = velocityGrid.get(layer-1).getNearestValue(current_receiverWorldX, current_receiverWorldY);
			double vel_belowR = velocityGrid.get(layer).getNearestValue(current_receiverWorldX, current_receiverWorldY);
			// As in computeSRTimes, the upper velocity must not exceed the lower one, or asin
			// gives NaN.
			double refraction_angleS = Math.asin(vel_aboveS / vel_belowS);
			double refraction_angleR = Math.asin(vel_aboveR / vel_belowR);
			
			// Change factor: time added per unit of extra thickness at that end, which is the
			// slant-time term less the shortened horizontal leg. With 3300 over 7000 at both ends:
			// 1/2910.3 - 2 * 0.5345/14000 = 3.436e-4 - 0.764e-4 = 2.672e-4.
			float change_factorS = (float)( (1.0 / (vel_aboveS * Math.cos(refraction_angleS) )) - 2.0*Math.tan(refraction_angleS)/(vel_belowS+vel_belowR)  );
			float change_factorR = (float)( (1.0 / (vel_aboveR * Math.cos(refraction_angleR) )) - 2.0*Math.tan(refraction_angleR)/(vel_belowS+vel_belowR)  );
			
			if(change_factorS > 0.0) { int pause = 0;}
			if(change_factorR > 0.0) { int pause = 0;}

	    	// Stored multiplied by 1e8; the CG routines divide by 1e8 when reading.
	    	float scaledChangeFactorS = change_factorS * 1.0e8f;
	    	float scaledChangeFactorR = change_factorR * 1.0e8f;
			
			depthErrorTotal += Math.abs(traceError);
			depthHitCount += 1;
			m_tempTraceTable.putFloat(trace, index_tempTraceChangeFactorShot, scaledChangeFactorS);
			m_tempTraceTable.putFloat(trace, index_tempTraceChangeFactorReceiver, scaledChangeFactorR);
			m_tempTraceTable.putFloat(trace, index_tempTraceError, traceError);
					
			// The error is split evenly between the shot and receiver ends, hence the division by
			// 2.
			double num_changeS = change_factorS*(traceError/2.0f);
			double denom_changeS = change_factorS*change_factorS;
			double num_changeR = change_factorR*(traceError/2.0f);
			double denom_changeR = change_factorR*change_factorR;
			
			if(current_shotGridX >= modelGridCountX)  { int pause = 0;}
			if(current_shotGridY >= modelGridCountY)  { int pause = 0;}
		
					
			// Samples go at world locations; numerator and denominator are interpolated separately
			// and divided per node after the loop.
			deltaElevNum.interp_Add(current_shotWorldX, current_shotWorldY, (float)num_changeS, 1.0f);
			deltaElevNum.interp_Add(current_receiverWorldX, current_receiverWorldY, (float)num_changeR, 1.0f);
			deltaElevDenom.interp_Add(current_shotWorldX, current_shotWorldY, (float)denom_changeS, 1.0f);
			deltaElevDenom.interp_Add(current_receiverWorldX, current_receiverWorldY, (float)denom_changeR, 1.0f);
			elevCount[current_shotGridX][current_shotGridY] += 1;
			elevCount[current_receiverGridX][current_receiverGridY] += 1;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
		
	}
	
	/**
	 * Per-trace step of updateDepthGS: scales the layer thickness at the shot and at the receiver
	 * by the relative time error, and adds the resulting interface elevations as samples to the
	 * layer's grid. It must run between interp_Prep and interp_Finish on elevationGrid.get(layer),
	 * as updateDepthGS does.
	 */
	public void singleTraceDepthUpdateGS(long trace, int layer)
	{
		// trace table index is valid
		
		try
		{
			// check to see if shot or gather is killed. if killed, return
			int shotRow = m_tempTraceTable.getInt(trace, index_tempTraceShotRow);
			int receiverRow = m_tempTraceTable.getInt(trace, index_tempTraceReceiverRow);
			boolean shotKilled = m_shotTable.getBool(shotRow, index_shotKilled);
			if(shotKilled) { return; }
			boolean receiverKilled = m_receiverTable.getBool(receiverRow, index_receiverKilled);
			if(receiverKilled) { return; }
			if(m_tempTraceTable.getInt(trace, index_tempTraceKilled) > 0) { return; }
			current_traceFBP = m_tempTraceTable.getFloat(trace, index_tempTraceFBP);
			if(current_traceFBP < 0.0f) { return; }
	
			// get shot and receiver locations from the shot and receiver rows of the trace table
			current_shotWorldX = m_shotTable.getDouble(shotRow, index_shotX);
			current_shotWorldY = m_shotTable.getDouble(shotRow, index_shotY);
			
			elevationGrid.get(0).setWorldLocation(current_shotWorldX, current_shotWorldY);					
			current_shotGridX = elevationGrid.get(0).InlineGridIndex;
			current_shotGridY = elevationGrid.get(0).CrosslineGridIndex;
	
			current_receiverWorldX = m_receiverTable.getDouble(receiverRow, index_receiverX);
			current_receiverWorldY = m_receiverTable.getDouble(receiverRow, index_receiverY);
			elevationGrid.get(0).setWorldLocation(current_receiverWorldX, current_receiverWorldY);	
			current_receiverGridX = elevationGrid.get(0).InlineGridIndex;
			current_receiverGridY = elevationGrid.get(0).CrosslineGridIndex;
			
			current_shotID = m_shotTable.getInt(shotRow, index_shotID);
			current_receiverID = m_receiverTable.getInt(receiverRow, index_receiverID);
			
			current_traceOffset = Math.sqrt( (current_shotWorldX - current_receiverWorldX)*(current_shotWorldX - current_receiverWorldX) + (current_shotWorldY - current_receiverWorldY)*(current_shotWorldY - current_receiverWorldY) );
			
			// The midpoint node is located on the velocity grid; all grids share one size, so its
			// indices also address the elevation grids.
			double cdpX = (current_shotWorldX + current_receiverWorldX)/2.0;
			double cdpY = (current_shotWorldY + current_receiverWorldY)/2.0;
			velocityGrid.get(0).setWorldLocation(cdpX, cdpY);
			int cdpGridX = velocityGrid.get(0).InlineGridIndex;
			int cdpGridY = velocityGrid.get(0).CrosslineGridIndex;
			
			double traceTime = rayTrace(layer);
			if(traceTime < 0.0) { return; } // traces killed by ray path mismatches
	
	    	m_layerHitCountElev[layer] += 1;
	    	if(layer == 2) { int pause = 0; }
			
			float pickTime = current_traceFBP / (float)1000.0;
			float traceError = (float)( pickTime - traceTime);
			m_traceErrorSum += Math.abs(traceError);
			m_traceErrorCount += 1;
	
			// Relative error, for example 0.0035 / 0.28 = 0.0125.
			double percentError = traceError / pickTime;
			
			double thicknessShot = elevationGrid.get(layer-1).data()[current_shotGridX][current_shotGridY] - elevationGrid.get(layer).data()[current_shotGridX][current_shotGridY];
			double thicknessReceiver = elevationGrid.get(layer-1).data()[current_receiverGridX][current_receiverGridY] - elevationGrid.get(layer).data()[current_receiverGridX][current_receiverGridY];
			double thicknessCDP = elevationGrid.get(layer-1).data()[cdpGridX][cdpGridY] - elevationGrid.get(layer).data()[cdpGridX][cdpGridY];
			
			// Half the relative error is applied at each end: a thickness of 250 grows by 0.0125 *
			// 250 * 0.5 = 1.5625, to 251.5625.
			double deltaThicknessShot = percentError*thicknessShot * 0.5;
			double deltaThicknessReceiver = percentError*thicknessReceiver * 0.5;
			double deltaThicknessCDP = percentError*thicknessCDP * 0.2;
			
			double newThicknessShot = thicknessShot + deltaThicknessShot;
			double newThicknessReceiver = thicknessReceiver + deltaThicknessReceiver;
			double newThicknessCDP = thicknessCDP + deltaThicknessCDP;
			
			// Each sample keeps a thickness of at least 1 below the interface above it.
			if(newThicknessShot < 1.0) { newThicknessShot = 1.0; }
			if(newThicknessReceiver < 1.0) { newThicknessReceiver = 1.0; }
			if(newThicknessCDP < 1.0) { newThicknessCDP = 1.0; }
			
			
			// New elevation = elevation of interface layer-1 minus the new thickness.
			double newElevShot = elevationGrid.get(layer-1).data()[current_shotGridX][current_shotGridY] - newThicknessShot;
			double newElevReceiver = elevationGrid.get(layer-1).data()[current_receiverGridX][current_receiverGridY] - newThicknessReceiver;
			double newElevCDP = elevationGrid.get(layer-1).data()[cdpGridX][cdpGridY] - newThicknessCDP;
			
			if(layer == 2) { int pause = 0; }
			// Each trace adds a shot sample and a receiver sample, both of weight 1.
			elevationGrid.get(layer).interp_Add(current_shotWorldX, current_shotWorldY, (float)newElevShot, 1.0f);
			elevationGrid.get(layer).interp_Add(current_receiverWorldX, current_receiverWorldY, (float)newElevReceiver, 1.0f);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
		
	}
	
	
	/**
	 * Per-trace step of updateVelocity: scales the slowness at the shot and receiver nodes by the
	 * relative time error and adds the resulting velocities as samples to the layer's grid. It
	 * keeps only samples that lie between the mean velocity of the layer above and that of the
	 * layer below. It also adds the relative error to deltaVelocity at both end nodes.
	 */
	public void singleTraceVelocityUpdate(long trace, int layer)
	{
		try
		{
			// check to see if shot or gather is killed. if killed, return
			int shotRow = m_tempTraceTable.getInt(trace, index_tempTraceShotRow);
			int receiverRow = m_tempTraceTable.getInt(trace, index_tempTraceReceiverRow);
			boolean shotKilled = m_shotTable.getBool(shotRow, index_shotKilled);
			if(shotKilled) { return; }
			boolean receiverKilled = m_receiverTable.getBool(receiverRow, index_receiverKilled);
			if(receiverKilled) { return; }
			if(m_tempTraceTable.getInt(trace, index_tempTraceKilled) > 0) { return; }
			current_traceFBP = m_tempTraceTable.getFloat(trace, index_tempTraceFBP);
			if(current_traceFBP < 0.0f) { return; }
			
			// Counted before the path check, unlike the elevation count, so the count includes
			// traces that rayTrace then rejects.
			m_layerHitCountVel[layer] += 1;
			
			// get shot and receiver locations from the shot and receiver rows of the trace table
			current_shotWorldX = m_shotTable.getDouble(shotRow, index_shotX);
			current_shotWorldY = m_shotTable.getDouble(shotRow, index_shotY);
			
			elevationGrid.get(0).setWorldLocation(current_shotWorldX, current_shotWorldY);					
			current_shotGridX = elevationGrid.get(0).InlineGridIndex;
			this.current_shotGridY = elevationGrid.get(0).CrosslineGridIndex;
	
			current_receiverWorldX = m_receiverTable.getDouble(receiverRow, index_receiverX);
			current_receiverWorldY = m_receiverTable.getDouble(receiverRow, index_receiverY);
			elevationGrid.get(0).setWorldLocation(current_receiverWorldX, current_receiverWorldY);	
			current_receiverGridX = elevationGrid.get(0).InlineGridIndex;
			this.current_receiverGridY = elevationGrid.get(0).CrosslineGridIndex;
			
			current_shotID = m_shotTable.getInt(shotRow, index_shotID);
			current_receiverID = m_receiverTable.getInt(receiverRow, index_receiverID);
			
			current_traceOffset = Math.sqrt( (current_shotWorldX - current_receiverWorldX)*(current_shotWorldX - current_receiverWorldX) + (current_shotWorldY - current_receiverWorldY)*(current_shotWorldY - current_receiverWorldY) );
			
			double traceTime = rayTrace(layer);
			if(traceTime < 0.0) { return; } // traces killed by ray path mismatches
			
			// Same pick scaling as in the depth updates: the pick divided by 1000, minus the
			// predicted time.
			float pickTime = current_traceFBP / (float)1000.0;
			float traceError = (float)( pickTime - traceTime);
			int intTrace = (int)trace;

			velocityErrorTotal += Math.abs(traceError);
			velocityHitCount += 1;
			
			double cdpX = (current_shotWorldX + current_receiverWorldX)/2.0;
			double cdpY = (current_shotWorldY + current_receiverWorldY)/2.0;
			velocityGrid.get(0).setWorldLocation(cdpX, cdpY);	
			int cdpGridX = velocityGrid.get(0).InlineGridIndex;
			int cdpGridY = velocityGrid.get(0).CrosslineGridIndex;
			
			// Worked case: relative error 0.0125 and 7000 at the shot give slowness 1.4286e-4, a
			// change of 8.93e-7 and a new velocity of 1 / 1.4375e-4 = 6956.5, so a later pick
			// slows the layer.
			double percentError = traceError / pickTime;
			double slownessShot = 1.0 / velocityGrid.get(layer).data()[current_shotGridX][this.current_shotGridY];
			double slownessReceiver = 1.0 / velocityGrid.get(layer).data()[current_receiverGridX][this.current_receiverGridY];
			double slownessCDP = 1.0 / velocityGrid.get(layer).data()[cdpGridX][cdpGridY];
			
			double deltaSlownessShot = percentError*slownessShot * 0.5;
			double deltaSlownessReceiver = percentError*slownessReceiver * 0.5;
			double deltaSlownessCDP = percentError*slownessCDP * 0.2;
			
			double newVelocityShot = 1.0 / (slownessShot + deltaSlownessShot);
			double newVelocityReceiver = 1.0 / (slownessReceiver + deltaSlownessReceiver);
			double newVelocityCDP = 1.0 / (slownessCDP + deltaSlownessCDP);
			
			// only accept velocities between the average velocities of the neighbouring layers
			double avgVelocityUpper = 0.0;
			double avgVelocityLower = 0.0;
			// The lower bound is the mean velocity of layer-1 and the upper bound the mean of
			// layer+1, or 28000 for the deepest layer; a layer above model_layerCount leaves both
			// bounds at 0, so no sample is accepted. These means are recomputed over the whole
			// grid for every trace.
			if(layer < model_layerCount)
			{
				avgVelocityUpper = findAverageVelocity(layer-1);
				avgVelocityLower = findAverageVelocity(layer+1);
			}
			if(layer == model_layerCount)
			{
				avgVelocityUpper = findAverageVelocity(layer-1);
				avgVelocityLower = 28000.0;
			}
			
			
			// With bounds of 3300 and 28000 the 6956.5 sample is accepted; a sample equal to a
			// bound is rejected.
			if( (newVelocityShot > avgVelocityUpper) && (newVelocityShot < avgVelocityLower)) { velocityGrid.get(layer).interp_Add(current_shotWorldX, current_shotWorldY, (float)newVelocityShot, 1.0f); }
			if( (newVelocityReceiver > avgVelocityUpper) && (newVelocityReceiver < avgVelocityLower)) { velocityGrid.get(layer).interp_Add(current_receiverWorldX, current_receiverWorldY, (float)newVelocityReceiver, 1.0f); }
					
			// deltaVelocity sums relative errors per node rather than averaging them.
			deltaVelocity.data()[current_shotGridX][current_shotGridY] += percentError;
			deltaVelocity.data()[current_receiverGridX][current_receiverGridY] += percentError;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	} // end singleTraceUpdate Function
	
	
	//******** SINGLE TRACE VELOCITY UPDATE *******
	public void singleTraceSimpleVelocityUpdate(long trace, int layer)
	{
		// trace table index is valid
		
		try
		{
			// check to see if shot or gather is killed. if killed, return
			int shotRow = m_tempTraceTable.getInt(trace, index_tempTraceShotRow);
			int receiverRow = m_tempTraceTable.getInt(trace, index_tempTraceReceiverRow);
			boolean shotKilled = m_shotTable.getBool(shotRow, index_shotKilled);
			if(shotKilled) { return; }
			boolean receiverKilled = m_receiverTable.getBool(receiverRow, index_receiverKilled);
			if(receiverKilled) { return; }
			if(m_tempTraceTable.getInt(trace, index_tempTraceKilled) > 0) { return; }
			current_traceFBP = m_tempTraceTable.getFloat(trace, index_tempTraceFBP);
			if(current_traceFBP < 0.0f) { return; }
	
			// get shot and receiver locations from the shot and receiver rows of the trace table
			current_shotWorldX = m_shotTable.getDouble(shotRow, index_shotX);
			current_shotWorldY = m_shotTable.getDouble(shotRow, index_shotY);
			elevationGrid.get(0).setWorldLocation(current_shotWorldX, current_shotWorldY);					
			current_shotGridX = elevationGrid.get(0).InlineGridIndex;
			current_shotGridY = elevationGrid.get(0).CrosslineGridIndex;
	
			current_receiverWorldX = m_receiverTable.getDouble(receiverRow, index_receiverX);
			current_receiverWorldY = m_receiverTable.getDouble(receiverRow, index_receiverY);
			elevationGrid.get(0).setWorldLocation(current_receiverWorldX, current_receiverWorldY);	
			current_receiverGridX = elevationGrid.get(0).InlineGridIndex;
			current_receiverGridY = elevationGrid.get(0).CrosslineGridIndex;
			
			current_shotID = m_shotTable.getInt(shotRow, index_shotID);
			current_receiverID = m_receiverTable.getInt(receiverRow, index_receiverID);
			
			current_traceOffset = Math.sqrt( (current_shotWorldX - current_receiverWorldX)*(current_shotWorldX - current_receiverWorldX) + (current_shotWorldY - current_receiverWorldY)*(current_shotWorldY - current_receiverWorldY) );
		
			// Only traces whose fastest predicted path is this layer feed the fit, so
			// computeSRTimes must be current.
			double traceTime = rayTrace(layer);
			if(traceTime < 0.0) { return; } // traces killed by ray path mismatches
			
	    	// Psuedo-CMP algorithm For velocity determination
			double cdpX = (current_shotWorldX + current_receiverWorldX)/2.0;
			double cdpY = (current_shotWorldY + current_receiverWorldY)/2.0;
			
			// Adds an (offset, pick) pair at the midpoint; after linearFit_Compute,
			// simpleVelocityUpdate treats Alpha as the slope of pick against offset.
			velocityGrid.get(layer).linearFit_Add(cdpX, cdpY, (float)current_traceOffset, current_traceFBP, 1.0f);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	} // end singleTraceSimpleUpdate Function
	
	/**
	 * Replaces the layer's velocity grid with values from a per-node straight-line fit of pick
	 * time against offset, using traces refracted at that layer.
	 */
	public void simpleVelocityUpdate(int layer)
	{
		try
		{
			
			long start = System.currentTimeMillis();
			computeSRTimes(layer);
			
			velocityErrorTotal = 0.0;
			velocityHitCount = 0;
			
			velocityGrid.get(layer).linearFit_Prep();
	
			for(long t=0; t<m_tempTraceTable.rowCount(); t++) // for each trace...
			{
				singleTraceSimpleVelocityUpdate(t, layer);
			}
			velocityGrid.get(layer).linearFit_Compute(1.0, false);
			// Example: a slope of 0.1429 gives 1000 / 0.1429 = 7000, and a slope of 0 gives an
			// infinite velocity.
			for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
					// fitted slope is in ms per unit offset; invert to get velocity
					velocityGrid.get(layer).data()[x][y] = 1000.0f / velocityGrid.get(layer).Alpha[x][y];
				}
			}
			velocityGrid.get(layer).linearFit_Free();
			
			long end = System.currentTimeMillis();
			long time = end - start;
			long timeSec = time/1000;
			
			double averageVelocity = findAverageVelocity(layer);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
		
	} // end simpleVelocityUpdate function

	/**
	 * Box-filter smoothing of a 2D array, first along the second index and then along the first,
	 * each done by differences of running sums so a cell costs the same whatever the window size.
	 * Windows are clipped at the edges and divided by the number of cells they actually cover. The
	 * input is only read and a new array is returned; an empty input throws inside and gives null.
	 */
	public double[][] surfaceSmooth(double[][] inputArray, int smootherLengthX, int smootherLengthY)
	{
		try
		{
			
			int xDim = inputArray.length;
			int yDim = inputArray[0].length;
			int upperLimitX[] = new int[xDim];
			int lowerLimitX[] = new int[xDim];
			int upperLimitY[] = new int[yDim];
			int lowerLimitY[] = new int[yDim];
			double cumulativeX[][] = new double[xDim][yDim];
			double cumulativeY[][] = new double[xDim][yDim];
			double intermediateArray[][] = new double[xDim][yDim];
			double finalArray[][] = new double[xDim][yDim];
			
			// cumulativeY[row][col] is the sum of inputArray[row][0..col].
			for(int row=0; row<xDim; row++)
			{
				cumulativeY[row][0] = inputArray[row][0];
			}
			for(int col=1; col<yDim; col++)
			{
				for(int row=0; row<xDim; row++)
				{
					cumulativeY[row][col] = inputArray[row][col] + cumulativeY[row][col-1];
				}
			}
			// The window for index j runs from lower+1 to upper, that is from j - L/2 to j + L/2
			// with integer division, so L = 5 and L = 4 both give five cells; near an edge it is
			// clipped, so j = 0 with L = 5 covers 0..2.
			for(int j=0; j<yDim; j++)
			{
				upperLimitY[j] = j + smootherLengthY/2;
				if(upperLimitY[j] > (yDim - 1) ) { upperLimitY[j] = yDim - 1; }
				lowerLimitY[j] = j - smootherLengthY/2 - 1;
				// -1 means the window starts at index 0, so the running sum subtracted is taken as
				// 0.
				if(lowerLimitY[j] < 0) { lowerLimitY[j] = -1; }
			}
			for(int i=0; i<xDim; i++)
			{
				upperLimitX[i] = i + smootherLengthX/2;
				if(upperLimitX[i] > (xDim - 1) ) { upperLimitX[i] = xDim - 1; }
				lowerLimitX[i] = i - smootherLengthX/2 - 1;
				if(lowerLimitX[i] < 0) { lowerLimitX[i] = -1; }
			}
			for(int row=0; row<xDim; row++)
			{
				for(int col=0; col<yDim; col++)
				{
					double lowerValue;
					if(lowerLimitY[col] == -1) { lowerValue = 0.0; }
					else { lowerValue = cumulativeY[row][lowerLimitY[col]]; }
					double upperValue = cumulativeY[row][upperLimitY[col]];
					// upper - lower is the cell count: for j = 0 and L = 5, the values 3, 6 and 9
					// average to 18 / 3 = 6.
					intermediateArray[row][col] = (upperValue - lowerValue)/( (double)(upperLimitY[col] - lowerLimitY[col]));
				}
			}
			
			// The same running-sum scheme runs along the first index, on the values already
			// smoothed along the second.
			for(int col=0; col<yDim; col++)
			{
				cumulativeX[0][col] = intermediateArray[0][col];
			}
			for(int row=1; row<xDim; row++)
			{
				for(int col=0; col<yDim; col++)
				{
					cumulativeX[row][col] = intermediateArray[row][col] + cumulativeX[row-1][col];
				}
			}
			for(int col=0; col<yDim; col++)
			{
				for(int row=0; row<xDim; row++)
				{
					double lowerValue;
					if(lowerLimitX[row] == -1) { lowerValue = 0.0; }
					else { lowerValue = cumulativeX[lowerLimitX[row]][col]; }
					double upperValue = cumulativeX[upperLimitX[row]][col];
					finalArray[row][col] = (upperValue - lowerValue)/( (double)(upperLimitX[row] - lowerLimitX[row]) );
				}
			}
			
			return finalArray;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
			
	}


	
	/**
	 * One velocity update of a layer: recompute delays, let every usable trace add velocity
	 * samples through singleTraceVelocityUpdate, then interpolate them into the layer's grid with
	 * interpRadiusVelocity.
	 */
	public void updateVelocity(int layer)
	{
		try
		{
			// deltaVelocity is added to per trace, so it is cleared first.
			deltaVelocity.setValue(0.0f);
			
			long start = System.currentTimeMillis();
			computeSRTimes(layer);
			
			velocityErrorTotal = 0.0;
			velocityHitCount = 0;
			
			// Pairs with the interp_Finish and interp_Free below; the trace loop sends samples
			// into this layer's grid only.
			velocityGrid.get(layer).interp_Prep();
	
			for(long t=0; t<m_tempTraceTable.rowCount(); t++) // for each trace...
			{
				singleTraceVelocityUpdate(t, layer);
			}
			if(layer == 2) { int pause = 0; }
			velocityGrid.get(layer).interp_Finish(interpRadiusVelocity);
			velocityGrid.get(layer).interp_Free();
			
			long end = System.currentTimeMillis();
			long time = end - start;
			long timeSec = time/1000;

			findAverageVelocity(layer);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
		
	} // end updateVelocity function

	
	
	/**
	 * One depth update of a layer by relative thickness scaling: recompute delays, collect shot
	 * and receiver elevation samples from each usable trace, then interpolate them into the
	 * interface grid with interpRadiusElevation.
	 */
	public void updateDepthGS(int layer)
	{
		try
		{
			computeSRTimes(layer);
			elevationGrid.get(layer).interp_Prep();
			
			for(long t=0; t<m_tempTraceTable.rowCount(); t++) // for each trace...
			{
				singleTraceDepthUpdateGS(t, layer);
			}
			if(layer == 1) { int pause = 0; }
			if(layer == 2) { int pause = 0; }

			elevationGrid.get(layer).interp_Finish(interpRadiusElevation);
			elevationGrid.get(layer).interp_Free();
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	} // end updateDepthGS function

	/**
	 * Fills a profile with the nearest-node elevation and velocity of every layer at
	 * TotalNodeCount points, spaced NodeSpacing apart from (ShotWorldX, ShotWorldY), stepping
	 * cos(Azimuth) in X and sin(Azimuth) in Y. Azimuth 0 and spacing 25 give points at x, x + 25,
	 * x + 50. Elevation and Velocity must each have at least model_layerCount + 1 rows of
	 * TotalNodeCount entries.
	 */
	public void computeProfile(GliProfile profile)
	{
		try
		{
			if(profile == null) { return; }
			
			int count = profile.TotalNodeCount;
			double spacing = profile.NodeSpacing;
			double az = profile.Azimuth;
			double sx = profile.ShotWorldX;
			double sy = profile.ShotWorldY;
			
			for(int i=0; i<count; i++)
			{
				double x = sx + i*spacing*Math.cos(az);
				double y = sy + i*spacing*Math.sin(az);
				for(int l=0; l<=model_layerCount; l++)
				{
					double ele = elevationGrid.get(l).getNearestValue(x, y);
					double vel = velocityGrid.get(l).getNearestValue(x, y);
					
					profile.Elevation[l][i] = ele;
					profile.Velocity[l][i] = vel;
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Fills m_ensemble with traces whose ShotID lies in the range shotID to shotID, read through
	 * the temp table wrapper, then copies shot and receiver table values into their headers;
	 * createTempTraceTable must have run so that the wrapper exists.
	 */
	public void createShotEnsemble(int shotID)
	{
		try
		{
			m_ensemble.clearTraces(false);
			
			m_tempTraceTableWrapper.populateEnsemble(m_ensemble, "ShotID", shotID, shotID);
			
			ensemble_prepGeometryHeaders();
			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	/**
	 * Does nothing for an empty ensemble; otherwise it clears every trace's status flags and then
	 * copies shot geometry, then receiver geometry, into the headers.
	 */
	public void ensemble_prepGeometryHeaders()
	{
		try
		{
			if(m_ensemble.traceCount() < 1) { return; }
			
			// reset ensemble trace status flags
			for(int n=0; n<m_ensemble.traceCount(); n++) { m_ensemble.trace(n).Removed = false; m_ensemble.trace(n).PureDC=false; m_ensemble.trace(n).DC_Biased=false; m_ensemble.trace(n).TooNoisy=false; m_ensemble.trace(n).TraceKilled=false; }
			
			// populate shot and receiver headers
			ensemble_populateShotHeader(m_ensemble);
			ensemble_populateReceiverHeader(m_ensemble);
			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Copies every column of each trace's shot row into its header and adds a Shot/ShotRow entry
	 * with the row number; returns at once if the ensemble has no Trace/ShotID entry.
	 */
	public void ensemble_populateShotHeader(Ensemble ensemble)
	{
		try
		{
			if(!ensemble.dictionary().containsEntry("Trace", "ShotID")) { return; }
	
			int indexID = ensemble.dictionary().getEntryIndex("Trace", "ShotID");
			int indexRow = ensemble.dictionary().addEntry("Shot", "ShotRow", DataType.Int);
	
			int crap = 0;
			// Must run right before the copy loop, because the receiver call reuses the same
			// mapping arrays for its own table.
			ensemble_prepIndexConnectors(ensemble, m_shotTable);
	
			for(int t=0; t<ensemble.traceCount(); t++)
			{
				Column_Abstract header = ensemble.trace(t).header();
				int id = header.getInt(indexID);
				
				if(!m_shotMap.containsKey(id)) { crap = 1; }
				int row = m_shotMap.get(id);
				
				header.putInt(indexRow, row);
								
				for(int col=0; col<m_shotTable.column_count(); col++)
				{
					int headerIndex = m_headerIndex[col];
					// Float and Double columns are copied through getDouble and putDouble; all
					// other types are copied as int.
					if(m_headerDoubleType[col]) { header.putDouble(headerIndex, m_shotTable.getDouble(row, col)); }
					else { header.putInt(headerIndex, m_shotTable.getInt(row, col)); }
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
			
	}
	
	/**
	 * Receiver counterpart of the shot version, keyed by Trace/ReceiverID and adding a
	 * Receiver/ReceiverRow entry.
	 */
	public void ensemble_populateReceiverHeader(Ensemble ensemble)
	{
		try
		{
			if(!ensemble.dictionary().containsEntry("Trace", "ReceiverID")) { return; }
	
			int indexID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");
			int indexRow = ensemble.dictionary().addEntry("Receiver", "ReceiverRow", DataType.Int);
			
			ensemble_prepIndexConnectors(ensemble, m_receiverTable);
	
			for(int t=0; t<ensemble.traceCount(); t++)
			{
				Column_Abstract header = ensemble.trace(t).header();
				int id = header.getInt(indexID);
				
				int row = m_receiverMap.get(id);
				
				header.putInt(indexRow, row);
								
				for(int col=0; col<m_receiverTable.column_count(); col++)
				{
					int headerIndex = m_headerIndex[col];
					if(m_headerDoubleType[col]) { header.putDouble(headerIndex, m_receiverTable.getDouble(row, col)); }
					else { header.putInt(headerIndex, m_receiverTable.getInt(row, col)); }
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
			
	}
	
	/**
	 * Registers each column of table under the table's name in the ensemble dictionary, and fills
	 * m_headerIndex, m_headerType and m_headerDoubleType by column position. An array is regrown
	 * to column count + 20 when its length does not exceed the column count: 60 columns with
	 * length 50 give length 80.
	 */
	protected void ensemble_prepIndexConnectors(Ensemble ensemble, Table_Abstract table)
	{
		try
		{
			if(m_headerIndex.length <= table.column_count()) { m_headerIndex = new int[20 + table.column_count()]; }
			if(m_headerType.length <= table.column_count()) { m_headerType = new DataType[20 + table.column_count()]; }
			if(m_headerDoubleType.length <= table.column_count()) { m_headerDoubleType = new boolean[20 + table.column_count()]; }
	
			String tableName = table.name();
			for(int col=0; col<table.column_count(); col++)
			{
				String name = table.column_name(col);
				m_headerType[col] = table.column_type(col);
				m_headerIndex[col] = ensemble.dictionary().addEntry(tableName, name, m_headerType[col]);
				m_headerDoubleType[col] = ( (m_headerType[col] == DataType.Double) || (m_headerType[col] == DataType.Float) );
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	
	//***** FUNCTIONS TO CLEAR COLUMNS AND ARRAYS *****
	
	
	public void clearTraceColumns()
	{
		// Zeroes residual, product and error in every row, so traces skipped in the next depth
		// pass carry no values from an earlier pass.
		try
		{
			for(long trace=0; trace<m_tempTraceTable.rowCount(); trace++)
			{
				m_tempTraceTable.putFloat(trace, index_tempTraceResidual, 0.0f);
				m_tempTraceTable.putFloat(trace, index_tempTraceProduct, 0.0f);
				m_tempTraceTable.putFloat(trace, index_tempTraceError, 0.0f);
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Zeroes both change-factor columns in every row, for the same reason as clearTraceColumns.
	 */
	public void clearChangeFactors()
	{
		try
		{
			for(long trace=0; trace<m_tempTraceTable.rowCount(); trace++)
			{
				m_tempTraceTable.putFloat(trace, index_tempTraceChangeFactorShot, 0.0f);
				m_tempTraceTable.putFloat(trace, index_tempTraceChangeFactorReceiver, 0.0f);
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	

	
	// clear all change grids and ray arrays
	public void clearAllArrays()
	{
		// updateModel calls this before each layer's updateDepthCG.
		try
		{
			deltaElevation.setValue(0.0f);
			deltaVelocity.setValue(0.0f);
			deltaElevNum.setValue(0.0f);
			deltaElevDenom.setValue(0.0f);
			clearArray(ray_shotT, 0.0f);
			clearArray(ray_shotHD, 0.0f);
			clearArray(ray_receiverT, 0.0f);
			clearArray(ray_receiverHD, 0.0f);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	// Basic Array clearing methods
	
	public void clearArray(float[][][] array, float value)
	{
		try
		{
			// The lengths of the first sub-arrays are used for all of them, so the array must be
			// rectangular; an empty outer array throws on array[0] and is reported.
			int dim1 = array.length;
			int dim2 = array[0].length;
			int dim3 = array[0][0].length;
			for(int i=0; i<dim1; i++)
			{
				for(int j=0; j<dim2; j++)
				{
					for(int k=0; k<dim3; k++)
					{
						array[i][j][k] = value;
					}
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Every row is filled to the length of row 0, so the array must be rectangular; an empty array
	 * throws on array[0] and is reported.
	 */
	public void clearArray(float[][] array, float value)
	{
		try
		{
			int dim1 = array.length;
			int dim2 = array[0].length;
			for(int i=0; i<dim1; i++)
			{
				for(int j=0; j<dim2; j++)
				{
					array[i][j] = value;
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Same rectangular rule as the float version.
	 */
	public void clearArray(double[][] array, double value)
	{
		try
		{
			int dim1 = array.length;
			int dim2 = array[0].length;
			for(int i=0; i<dim1; i++)
			{
				for(int j=0; j<dim2; j++)
				{
					array[i][j] = value;
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Same rectangular rule as the float version.
	 */
	public void clearArray(int[][] array, int value)
	{
		try
		{
			int dim1 = array.length;
			int dim2 = array[0].length;
			for(int i=0; i<dim1; i++)
			{
				for(int j=0; j<dim2; j++)
				{
					array[i][j] = value;
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Sets every element to value; an empty array is left as it is.
	 */
	public void clearArray(float[] array, float value)
	{
		try
		{
		
			int dim = array.length;
			for(int i=0; i<dim; i++)
			{
				array[i] = value;
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void clearArray(double[] array, double value)
	{
		try
		{
			int dim = array.length;
			for(int i=0; i<dim; i++)
			{
				array[i] = value;
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Count of interfaces below the surface; the grid lists hold one more entry.
	 */
	public int LayerCount()
	{
		return model_layerCount;
	}
	
 
//*******************************
//*******************************
//******* TESTING FUNCTIONS *****
//*******************************
//*******************************
	
	public void testModelUpdate()
	{
		// Test run: prints layer means and builds the temp table, then fits the layer 1 velocity
		// from offsets. Next, for each layer, it runs ten rounds of updateDepthGS and
		// updateVelocity, printing the mean absolute error of each round. Finally it deletes the
		// temp table directory.
		try
		{
			long start = System.currentTimeMillis();
			
			for(int l=0; l<=model_layerCount; l++)
			{
				System.out.println("Layer " + l + " Initial Elevation: " + findAverageElevation(l));
				System.out.println("Layer " + l + " Initial Velocity: " + findAverageVelocity(l));
			}
			
			createTempTraceTable();
	
			// The layer 1 velocity is fitted once, before any depth and velocity rounds.
			simpleVelocityUpdate(1);
			
			for(int l=1; l<=model_layerCount; l++)
			{
				System.out.println("Updating layer " + l);
				
				for(int i=0; i<10; i++)
				{
					// Counters are reset each round so that each printed error covers one round;
					// only the depth pass adds to m_traceErrorSum, so the figure reflects the
					// depth step.
					m_traceErrorSum = 0.0;
					m_traceErrorCount = 0;
					m_layerHitCountElev[l]=0;
					m_layerHitCountVel[l]=0;
					
					updateDepthGS(l);
					updateVelocity(l);
					
					// Prints NaN when no trace was used in the round.
					double averageError = m_traceErrorSum / m_traceErrorCount;
					System.out.println("     Iteration " + (i+1) + ": error = " + averageError);
				}
			}
			
			long end = System.currentTimeMillis();
			long time = end - start;
			long timeSec = time/1000;
			System.out.println("Total model update time: " + timeSec + " seconds");
			
			for(int l=0; l<=model_layerCount; l++)
			{
				System.out.println("Layer " + l + " Elevation: " + findAverageElevation(l));
				System.out.println("Layer " + l + " Velocity: " + findAverageVelocity(l));
			}

			// The directory is removed at the end, so a later pass needs createTempTraceTable
			// again.
			Tools_FileSystem.deletePathIfExists(m_tempTraceTablePath);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}

	} // end update function
	
	/**
	 * Repeats the full cycle for layer 1 in each iteration: rebuild the temp table, run one depth
	 * and one velocity pass, then delete the table directory.
	 */
	public void testLoopUpdate(int iterations)
	{
		try
		{
			for(int i=0; i<iterations; i++)
			{
				createTempTraceTable();
		
				updateDepthGS(1);
				updateVelocity(1);
				findAverageElevation(1);
				findAverageVelocity(1);
				
				Tools_FileSystem.deletePathIfExists(m_tempTraceTablePath);
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); }
			
	}

	/**
	 * Sets grids 0 and 1 to constants; needs at least one interface, and any exception is dropped
	 * without being reported.
	 */
	public void testModelSetDepthVel()
	{
		try
		{
			velocityGrid.get(0).setValue(4000.0f); // top velocity
			velocityGrid.get(1).setValue(8000.0f); // base velocity
			elevationGrid.get(1).setValue(4500.0f); // elevation of layer boundary
			
		}
		catch(Exception ex) { return;}
			
	}
	
	/**
	 * Builds a one-interface model: 3300 over 7000, with the interface 250 below the surface.
	 */
	public void testNewModel()
	{
		try
		{
			float velocities[] = new float[2];
			float depths[] = new float[1];
			
			
			velocities[0] = 3300.0f;
			velocities[1] = 7000.0f;
			depths[0] = 250.0f;
			
			prepModel(1, velocities, depths);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void testTrace()
	{
		try
		{
			// A local ensemble is used, so m_ensemble is not touched; shot IDs are taken as row +
			// 1000.
			Ensemble m_ensemble = new Ensemble();
			for(int shot=0; shot<m_shotTable.row_count(); shot++) // for each shot...
			{	
				this.current_shotID = shot+1000;
				this.index_shotRow = m_shotMap.get(current_shotID);
				RefractionStaticsProject.singleton().ensemble_Shot(m_ensemble, current_shotID, false);
				int shot_tracecount = m_ensemble.traceCount();
				
		        int headerIndex = m_ensemble.dictionary().getEntryIndex("Trace", "GliChangeFactorShot");
		        int headerIndex2 = m_ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");
				
				for(int trace=0; trace<shot_tracecount; trace++)
				{
					EnsembleTrace m_trace = m_ensemble.trace(trace);
					long row = m_trace.header().getLong(headerIndex2);
				}
			}
			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	public void test_tempTraceTableColumns()
	{
		try
		{
			ArrayList<String> columnList = m_tempTraceTable.columns();
			for(String s : columnList)
			{
			}
			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}	
	
	
	/**
	 * Mean of all node values of interface layer; with no nodes, 0/0 gives NaN.
	 */
	public double findAverageElevation(int layer)
	{
		try
		{
			double average;
			int count = 0;
			double sum = 0.0;
			for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
					sum += (double)(elevationGrid.get(layer).data()[x][y]);
					count += 1;
				}
			}
			average = sum / count;
			return average;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return 0.0;}
			
	}
	
	/**
	 * Mean of all node values of velocity layer; singleTraceVelocityUpdate uses it for its
	 * acceptance window.
	 */
	public double findAverageVelocity(int layer)
	{
		try
		{
			double average;
			int count = 0;
			double sum = 0.0;
			for(int x=0; x<modelGridCountX; x++)
			{
				for(int y=0; y<modelGridCountY; y++)
				{
					sum += (double)(velocityGrid.get(layer).data()[x][y]);
					count += 1;
				}
			}
			average = sum / count;
			return average;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return 0.0;}
			
	}
	
	/**
	 * Writes a static shift for each shot and receiver into a STATICS_GLI column, then stores that
	 * column in the geometry database. Each shift is (up - down) * 1000, with up = (120 - datum) /
	 * replacement and down = (surface - interface 1) / v0 + (interface 1 - datum) / v1. Only grids
	 * 0 and 1 enter, so deeper layers do not change the result. index_shotX and the related
	 * indices must already be set by interpolateElevation.
	 */
	public void computeStatics()
	{
		try
		{
			double replacement = 4800.0;
			
			String staticsName = "STATICS_GLI";
			int shotStaticsIndex;
			// The column is reused if present, otherwise appended as Float.
			if(m_shotTable.column_exists(staticsName))
			{
				shotStaticsIndex = m_shotTable.column_indexOfColumn(staticsName);
			}
			else { shotStaticsIndex = m_shotTable.column_append(staticsName, DataType.Float); }
			
			int receiverStaticsIndex;
			if(m_receiverTable.column_exists(staticsName))
			{
				receiverStaticsIndex = m_receiverTable.column_indexOfColumn(staticsName);
			}
			else { receiverStaticsIndex = m_receiverTable.column_append(staticsName, DataType.Float); }
			
			
			// datum lies 10 units below the lowest point of the first interface
			Range_Double range = new Range_Double();
			// The datum is the lowest node of interface 1 minus 10, cast to int, which truncates
			// toward zero: 903.7 gives 893, while -3.2 gives -13.2 and then -13.
			elevationGrid.get(1).getRange(range);
			double tempDatum = range.rangeMin();
			int intDatum = ((int)(tempDatum-10.0));
			double datum = (double)intDatum;
			
			for(int shot=0; shot<m_shotTable.row_count(); shot++)
			{
				double shotX = m_shotTable.getDouble(shot, index_shotX);
				double shotY = m_shotTable.getDouble(shot, index_shotY);
				double surface = elevationGrid.get(0).getNearestValue(shotX, shotY);
				double layer1 = elevationGrid.get(1).getNearestValue(shotX, shotY);
				double v0 = velocityGrid.get(0).getNearestValue(shotX, shotY);
				double v1 = velocityGrid.get(1).getNearestValue(shotX, shotY);
				// Worked case: surface 1200, interface 950, datum 890, v0 3300 and v1 7000 give
				// down = 250/3300 + 60/7000 = 0.08433, up = (120 - 890)/4800 = -0.16042, and a
				// shift of (-0.16042 - 0.08433) * 1000 = -244.75.
				double down = ((surface - layer1)*1.0/v0 + (layer1-datum)*1.0/v1);
				double up = (120.0 - datum)*1.0/replacement;
				double staticShift = (up - down)*1000.0;
				
				m_shotTable.putFloat(shot, shotStaticsIndex, (float)staticShift);
			}
			
			for(int receiver=0; receiver<m_receiverTable.row_count(); receiver++)
			{
				double receiverX = m_receiverTable.getDouble(receiver, index_receiverX);
				double receiverY = m_receiverTable.getDouble(receiver, index_receiverY);
				double surface = elevationGrid.get(0).getNearestValue(receiverX, receiverY);
				double layer1 = elevationGrid.get(1).getNearestValue(receiverX, receiverY);
				double v0 = velocityGrid.get(0).getNearestValue(receiverX, receiverY);
				double v1 = velocityGrid.get(1).getNearestValue(receiverX, receiverY);
				double down = ((surface - layer1)*1.0/v0 + (layer1-datum)*1.0/v1);
				double up = (120.0 - datum)*1.0/replacement;
				double staticShift = (up - down)*1000.0;
				
				m_receiverTable.putFloat(receiver, receiverStaticsIndex, (float)staticShift);
			}
			
			RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(m_shotTable, staticsName);
			RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(m_receiverTable, staticsName);
			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
			
	}
	
	/**
	 * Writes each layer's elevation and velocity grids to files model.elevation<i> and
	 * model.velocity<i>, in a directory named after the model, once it has checked that the model
	 * is initialized and has a name of at least two characters.
	 */
	public void save()
	{
		try
		{
			if(!Initialized)
			{
				System.out.println("Model not initialized; not saving");
				return;
			}
			else if(m_name == null)
			{
				System.out.println("Model does not have a name; not saving");
				return;
			}
			else if(m_name.length() < 2)
			{
				System.out.println("Model name is too short; not saving");
				return;
			}

			

			String gliPath = RefractionStaticsProject.singleton().gliProjectsPath();
			String modelPath = gliPath + "/" + m_name;
			
			// The old directory is removed first, so files from a model with more layers cannot
			// remain; load counts elevation files to find the layer count.
			Tools_FileSystem.deletePathIfExists(modelPath);
			
			modelPath = Tools_FileSystem.confirmSubDirectoryExists(gliPath, m_name);
			
			int version = 1000;
			
			if(version == 1000)
			{
				for(int i=0; i<=model_layerCount; i++)
				{
					Grid3D eGrid = elevationGrid.get(i);
	
					String eLayerName = "model.elevation" + i;
					String eLayerPath = modelPath + "/" + eLayerName;
					eGrid.save(eLayerPath);
					
					Grid3D vGrid = velocityGrid.get(i);
	
					String vLayerName = "model.velocity" + i;
					String vLayerPath = modelPath + "/" + vLayerName;
					vGrid.save(vLayerPath);
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	/**
	 * Reads a saved model. It counts elevation files to size the lists and set the layer count,
	 * loads each grid into the slot given by the number after its kind, and then allocates the
	 * same work arrays prepModel does. If the directory is missing, the name still changes, the
	 * lists are left empty with a layer count of -1, and Initialized keeps its old value.
	 */
	public void load(String modelName)
	{
		try
		{
			m_name = modelName;
			// Starts at -1, so that n elevation files give n - 1 interfaces.
			model_layerCount = -1;
			elevationGrid = new ArrayList<Grid3D>();
			velocityGrid = new ArrayList<Grid3D>();
			
			String gliPath = RefractionStaticsProject.singleton().gliProjectsPath();
			String modelPath = gliPath + "/" + modelName;
			
			if(Tools_FileSystem.exists_path(modelPath))
			{
				ArrayList<String> gridList = Tools_FileSystem.files(modelPath, false);
				if(!modelPath.endsWith("/")) { modelPath = modelPath + "/"; } // ensure a trailing separator
				// file names are "model." followed by "elevation<n>" or "velocity<n>"
				for(String grid : gridList)
				{
					// substring(6) drops the six-character model. prefix; a file name shorter than
					// six characters throws and ends the load.
					String extension = grid.substring(6);
					// The first pass only creates empty grids, so the second pass can place each
					// file by its number whatever order the listing returns.
					if(extension.startsWith("elevation")) {	elevationGrid.add(RefractionStaticsProject.singleton().getEmptyGrid3D()); model_layerCount += 1; }
					if(extension.startsWith("velocity")) {	velocityGrid.add(RefractionStaticsProject.singleton().getEmptyGrid3D()); }
				}
				
				for(String grid : gridList)
				{
					String filePath = (modelPath + grid);
					String extension = grid.substring(6);
					if(extension.startsWith("elevation"))
					{
						// The nine characters of elevation (and, below, the eight of velocity) are
						// skipped to reach the number, so model.elevation2 goes to slot 2; a
						// non-numeric suffix maps to 0, and a number past the list size throws.
						String indexString = extension.substring(9);
						int indexInt = Tools_Strings.toInt(indexString, 0);
						elevationGrid.get(indexInt).read(filePath);
					}
					else if(extension.startsWith("velocity"))
					{
						String indexString = extension.substring(8);
						int indexInt = Tools_Strings.toInt(indexString, 0);
						velocityGrid.get(indexInt).read(filePath);
					}
				}
				
				// prepare work arrays and grids, as for a new model

				deltaElevation = RefractionStaticsProject.singleton().getEmptyGrid3D();
				deltaVelocity = RefractionStaticsProject.singleton().getEmptyGrid3D();
		
				// Work arrays are sized from the loaded layer count and grid 0's dimensions, as in
				// prepModel.
				ray_shotT = new float[ m_shotTable.row_count() ][model_layerCount + 1];
				ray_shotHD = new float[ m_shotTable.row_count()][model_layerCount + 1];
				ray_receiverT = new float[ m_receiverTable.row_count()][model_layerCount + 1];
				ray_receiverHD = new float[  m_receiverTable.row_count()][model_layerCount + 1];
				
				modelGridCountX = elevationGrid.get(0).numInline();
				modelGridCountY = elevationGrid.get(0).numCrossline();
				deltaElevNum = RefractionStaticsProject.singleton().getEmptyGrid3D();
				deltaElevDenom = RefractionStaticsProject.singleton().getEmptyGrid3D();
				elevCount = new int[modelGridCountX][modelGridCountY];
				depth_basisVector = new double[modelGridCountX][modelGridCountY];
				depth_residualVector = new double[modelGridCountX][modelGridCountY];
				depth_nextResidual = new double[modelGridCountX][modelGridCountY];
				m_layerHitCountElev = new int[model_layerCount+1];
				m_layerHitCountVel = new int[model_layerCount+1];
				
				Initialized = true;
			}
			else
			{
				System.out.println("Model does not exist");
			}
		}
		catch(Exception ex) {	ExceptionMonitor.add(ex);}
	}

	
	public String name()
	{
		return m_name;
	}
	
	public boolean initialized() { return Initialized; }

	/**
	 * The field's own lists are returned, so changes made by callers alter this model.
	 */
	public ArrayList<Grid3D> elevationGrid() { return elevationGrid; }
	public ArrayList<Grid3D> velocityGrid() { return velocityGrid; }
	
}
