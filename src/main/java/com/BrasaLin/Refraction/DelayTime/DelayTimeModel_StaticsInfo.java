/*
 * Computes refraction statics from a layered delay-time model kept in the project's shot and
 * receiver tables, and holds the settings that choose the intermediate datum, the final datum, the
 * replacement velocity and the final shift. computeStatics runs the whole sequence. It resets the
 * datum and static columns and fills Datum_Intermediate by the chosen method. It then takes a
 * vertical time from each point down through the layers to that datum, fills Datum_Final, adds a
 * replacement-velocity term, optionally shifts all statics, and writes each column to the geometry
 * database. Per-row work shares protected fields: prepIndices must run on a table before
 * prepValues reads a row, and prepValues must run before a time solver reads m_elevation,
 * m_velocity, m_startZ and m_waterDepth.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

public class DelayTimeModel_StaticsInfo {

	/**
	 * Name of the shot and receiver column that receives the statics; setStaticToZero appends it,
	 * and every static read or write goes through it, so it must be set before computeStatics.
	 */
	public String ColumnName = "";
	public enum WeatheringVelocityEnum {Normal, AnisotropicFast, AnisotropicSlow};
	/**
	 * Chooses where the layer-0 velocity comes from: prepIndices swaps in DTA_AnisFastV0 or
	 * DTA_AnisSlowV0 when that column exists, and otherwise keeps the normal velocity column.
	 */
	public WeatheringVelocityEnum WeatheringVelocity = WeatheringVelocityEnum.Normal;
	/**
	 * Set by both reload methods; every layer loop runs from 0 to MaxBranch inclusive, so there
	 * are MaxBranch+1 layers and elevation entries.
	 */
	public int MaxBranch; // Highest branch (refractor) number

	public Table_Abstract ElevationTable = new Table_Memory(); // Elevation range per surface
	public Table_Abstract VelocityTable = new Table_Memory(); // Velocity range per layer



	/**
	 * The columns are created before the reloads because both reloads look columns up by name;
	 * failures are logged to ExceptionMonitor and not thrown, so a failed reload can leave the
	 * tables partly filled.
	 */
	public DelayTimeModel_StaticsInfo() {
		try {
			// Summary tables filled from the project

			ElevationTable.column_append("Surface name", DataType.Text);
			ElevationTable.column_append("Minimum elevation", DataType.Double);
			ElevationTable.column_append("Maximum elevation", DataType.Double);

			VelocityTable.column_append("Layer", DataType.Text);
			VelocityTable.column_append("Minimum velocity", DataType.Double);
			VelocityTable.column_append("Maximum velocity", DataType.Double);

			// Each reload reads the project singleton and refreshes MaxBranch, so an instance
			// built without a loaded project only logs the error.
			reloadElevationTable();
			reloadVelocityTable();

		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}





	/**
	 * Rebuilds one row per layer from 0 to MaxBranch, e.g. MaxBranch 2 gives "Weathering layer",
	 * "Refractor 1", "Refractor 2". The minimum and maximum come from the project's velocity
	 * column for that layer and are written only when the range is valid, so empty cells mean no
	 * valid range.
	 */
	public void reloadVelocityTable() {
		try {
			// The returned instance is not kept; the next line reaches the project data through
			// static accessors.
			RefractionStaticsProject.singleton();
			MaxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();

			int indexName = VelocityTable.column_indexOfColumn("Layer");
			int indexMin = VelocityTable.column_indexOfColumn("Minimum velocity");
			int indexMax = VelocityTable.column_indexOfColumn("Maximum velocity");

			// Clearing first keeps repeated reloads from appending duplicate rows.
			VelocityTable.row_clear(true);
			for (int b = 0; b <= MaxBranch; b++) {
				int r = VelocityTable.row_increment();
				Range_Double _rv = Tools_RefractionStaticsProject.getRange(Pecos.getColNameVel(b), true, true);
				if (b == 0) VelocityTable.putString(r, indexName, "Weathering layer");
				else VelocityTable.putString(r, indexName, String.format("Refractor %d", b));
				if (_rv.rangeValid()) {
					VelocityTable.putDouble(r, indexMin, _rv.rangeMin());
					VelocityTable.putDouble(r, indexMax, _rv.rangeMax());
				}
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}



	/**
	 * Same layout as reloadVelocityTable, with one row per elevation surface; unlike the velocity
	 * table, the range bounds are written even when the range is not valid.
	 */
	public void reloadElevationTable() {
		try {
			RefractionStaticsProject.singleton();
			MaxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();

			int indexName = ElevationTable.column_indexOfColumn("Surface name");
			int indexMin = ElevationTable.column_indexOfColumn("Minimum elevation");
			int indexMax = ElevationTable.column_indexOfColumn("Maximum elevation");

			ElevationTable.row_clear(true);
			for (int b = 0; b <= MaxBranch; b++) {
				int r = ElevationTable.row_increment();
				Range_Double _rz = Tools_RefractionStaticsProject.getRange(Pecos.getColNameElev(b), true, true);
				if (b == 0) ElevationTable.putString(r, indexName, "Surface elevation");
				else ElevationTable.putString(r, indexName, String.format("Refractor %d elevation", b));
				ElevationTable.putDouble(r, indexMin, _rz.rangeMin());
				ElevationTable.putDouble(r, indexMax, _rz.rangeMax());
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}




	/**************************************************************************************************************************************************************************
	 * Datum and static control
	 **************************************************************************************************************************************************************************/

	public enum IntermediateDatumEnum {FixedElevation("Intermediate datum at a constant elevation"),
		FixedDepth("Intermediate datum at a fixed depth below the surface"),
		RefractorSurface("Intermediate datum at a refractor surface"),
		Surface("Intermediate datum at surface (smoothed and shifted down!)"),
		DatabaseColumn("Use database column");
		public final String Description;
		IntermediateDatumEnum(String description) {Description = description;}
	};
	
	/**
	 * Selects how computeStatics fills Datum_Intermediate; the fields below each serve one choice:
	 * a constant elevation, a depth below the surface, a database column, a refractor number with
	 * optional smoothing radius and downward shift, or a surface smoothing radius and downward
	 * shift.
	 */
	public IntermediateDatumEnum IntermediateDatum = IntermediateDatumEnum.FixedElevation;
	public String Intermediate_DatabaseColumn = "Elevation";
	public double Intermediate_FixedElevation = 0;
	public double Intermediate_FixedDepth = 0;
	public int Intermediate_RefractorNumber = 0;
	public boolean Intermediate_SmoothRefractor = false;
	public double Intermediate_SmoothRadius = 2000;
	public double Intermediate_DownwardDistance = 0;
	public double Intermediate_SurfaceSmoothRadius = 2000;
	public double Intermediate_SurfaceDownwardDistance = 1000;
	
	
	/**
	 * Builds a one-line summary from the enum's Description plus that mode's own settings, e.g.
	 * FixedElevation with 150 gives "Intermediate datum at a constant elevation: 150.0". The
	 * refractor and surface modes cast to float and format with %f, so a radius of 2000 prints as
	 * 2000.000000. On any exception it returns a fixed error text instead of throwing.
	 */
	public String getIntermediateDatumDescription() {
		try {
			String s = IntermediateDatum.Description;
			if (IntermediateDatum == IntermediateDatumEnum.FixedElevation) return s + ": " + Double.toString(Intermediate_FixedElevation);
				
			if (IntermediateDatum == IntermediateDatumEnum.FixedDepth) return s + ": " + Double.toString(Intermediate_FixedDepth);
			
			if (IntermediateDatum == IntermediateDatumEnum.DatabaseColumn) return s + " - " + Intermediate_DatabaseColumn;
			
			if (IntermediateDatum == IntermediateDatumEnum.RefractorSurface) {
				if (Intermediate_SmoothRefractor) return String.format("%s: Refractor # %d, Smooth radius %f, Pushed down %f: ", IntermediateDatum.Description, Intermediate_RefractorNumber, (float) Intermediate_SmoothRadius, (float) Intermediate_DownwardDistance);
				else return String.format("%s: Refractor # %d, refractor surface not smoothed", IntermediateDatum.Description, Intermediate_RefractorNumber);
			}
	
			if (IntermediateDatum == IntermediateDatumEnum.Surface) return String.format("%s: Smooth radius %f, Pushed down %f: ", IntermediateDatum.Description, (float) Intermediate_SurfaceSmoothRadius, (float) Intermediate_SurfaceDownwardDistance);
	
			return s;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return "ERROR getIntermediateDatumDescription";
		}
	}

	public enum FinalDatumEnum {
		FixedElevation("Final datum at a constant elevation"),
		FixedDepth("Final datum at a fixed depth below the (smoothed) surface"),
		DatabaseColumn("Use database column");
		public final String Description;
		FinalDatumEnum(String description) {Description = description;}
	};
	/**
	 * Selects how computeStatics fills Datum_Final; FixedElevation and DatabaseColumn are tested
	 * explicitly, and any other value takes the fixed-depth path.
	 */
	public FinalDatumEnum FinalDatum = FinalDatumEnum.FixedElevation;
	public String Final_DatabaseColumn = "Elevation";
	public double Final_FixedElevation = 0;
	public double Final_FixedDepth = 0;
	/**
	 * computeStatics smooths Datum_Final only when this exceeds 3, and getFinalDatumDescription
	 * reports "(unsmoothed)" when it is below 5.
	 */
	public double Final_FixedDepthSmoothRadius = 0;
	/**
	 * Used in computeFinalStatics_FromIntermediateDatum as 1000 * (final datum - intermediate
	 * datum) / velocity; with velocity in length per second the factor 1000 gives milliseconds,
	 * e.g. -50 over 2000 adds -25.
	 */
	public double Final_ReplacementVelocity = 1000;
	
	/**
	 * Example: 1000 gives "Replacement velocity 1000.000000", since the value is cast to float and
	 * formatted with %f.
	 */
	public String getReplacementVelocityDescription() {
		try {
			String s = String.format("Replacement velocity %f", (float) Final_ReplacementVelocity);
			return s;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return "ERROR getReplacementVelocityDescription";
		}
	}
	

	/**
	 * Example: FixedDepth with depth 10 and radius 0 gives the description followed by ": 10.0
	 * (unsmoothed)"; a radius of 5 or more appends the radius instead.
	 */
	public String getFinalDatumDescription() {
		try {
			String s = FinalDatum.Description;
			if (FinalDatum == FinalDatumEnum.DatabaseColumn) return s + ": " + Final_DatabaseColumn;
			if (FinalDatum == FinalDatumEnum.FixedElevation) return s + ": " + Double.toString(Final_FixedElevation);
			if (FinalDatum == FinalDatumEnum.FixedDepth) {
				if (Final_FixedDepthSmoothRadius < 5) return s + ": " + Double.toString(Final_FixedDepth) + " (unsmoothed)";
				else return s + ": " + Double.toString(Final_FixedDepth) + ", smooth radius = " + Double.toString(Final_FixedDepthSmoothRadius);
			}
			return s;		
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return "ERROR getFinalDatumDescription";
		}
	}

	
	/**
	 * None leaves the statics as computed, ZeroMean subtracts the average over rows not marked
	 * Killed, and TieToAnother shifts all statics so their average matches the average of
	 * TieStaticsColumn.
	 */
	public enum FinalShiftMethod {None, ZeroMean, TieToAnother};
	public FinalShiftMethod ShiftMethod = FinalShiftMethod.None;
	public String TieStaticsColumn = "";
	/**
	 * Running sum and count of unkilled final statics over both tables; computeStatics resets
	 * them, and the tiny positive count makes the average 0 rather than NaN when no row counts.
	 */
	public double m_sumStatic = 0;
	public double m_sumValid = 1.e-20;
	public double m_averageStatic = 0;

	/**
	 * Column indexes per layer, filled by prepIndices; with 20 slots MaxBranch must stay at or
	 * below 19 or the loops index past the arrays.
	 */
	protected int m_indexZ[] = new int[20];  //for elevation
	protected int m_indexV[] = new int[20];  //for velocity
	/**
	 * An optional column that is absent keeps the index -9999, which prepValues tests as negative
	 * to skip the read.
	 */
	protected int m_indexDepth, m_indexWaterDepth, m_indexStatic, m_indexDatumIntermediate, m_indexDatumFinal;
	protected double m_elevation[] = new double[20];
	protected double m_velocity[] = new double[20];
	/**
	 * m_startZ is the point's own elevation (surface minus point depth); m_waterVel is set once
	 * per run in computeStatics from the project.
	 */
	protected double m_depth, m_waterDepth, m_waterVel, m_startZ, m_datumIntermediate, m_datumFinal;
	protected int m_finalLayer, m_startLayer;





	/**
	 * Resolves column indexes for the given table. It must be rerun whenever the table changes,
	 * because shot and receiver tables are read with indexes looked up in each table.
	 */
	protected void prepIndices(Table_Abstract table0) throws Exception {
		try {
			m_indexStatic = table0.column_indexOfColumn(ColumnName);
			m_indexDatumIntermediate = table0.column_indexOfColumn("Datum_Intermediate");
			m_indexDatumFinal = table0.column_indexOfColumn("Datum_Final");

			m_indexWaterDepth = -9999;
			
			if (table0.column_exists("WaterDepth")) m_indexWaterDepth = table0.column_indexOfColumn("WaterDepth");
			m_indexWaterDepth = -9999;
			if (table0.column_exists("WaterDepth")) m_indexWaterDepth = table0.column_indexOfColumn("WaterDepth");

			m_indexDepth = -9999;
			if (table0.column_exists("PointDepth")) m_indexDepth = table0.column_indexOfColumn("PointDepth");

			for (int b = 0; b <= MaxBranch; b++) {
				m_indexZ[b] = table0.column_indexOfColumn(Pecos.getColNameElev(b));
				m_indexV[b] = table0.column_indexOfColumn(Pecos.getColNameVel(b));
			}
			
			// Only layer 0 is affected; when the anisotropic column is missing, the normal
			// velocity column stays in use without any error.
			if (WeatheringVelocity == WeatheringVelocityEnum.AnisotropicFast && table0.column_exists("DTA_AnisFastV0")) m_indexV[0] = table0.column_indexOfColumn("DTA_AnisFastV0");
			if (WeatheringVelocity == WeatheringVelocityEnum.AnisotropicSlow && table0.column_exists("DTA_AnisSlowV0")) m_indexV[0] = table0.column_indexOfColumn("DTA_AnisSlowV0");
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}



	/**
	 * Loads row r into the shared fields that the time solvers read. Negative water depth or point
	 * depth is clamped to 0, and m_startZ is derived last, e.g. surface 100 with PointDepth 12
	 * gives 88.
	 */
	protected void prepValues(Table_Abstract table0, int r) throws Exception {
		try {
			for (int b = 0; b <= MaxBranch; b++) {
				m_elevation[b] = table0.getDouble(r, m_indexZ[b]);
				m_velocity[b] = table0.getDouble(r, m_indexV[b]);
			}
			m_datumIntermediate = table0.getDouble(r, m_indexDatumIntermediate);
			m_datumFinal = table0.getDouble(r, m_indexDatumFinal);
			
			m_waterDepth = 0;
			if (m_indexWaterDepth >= 0) m_waterDepth = table0.getDouble(r, m_indexWaterDepth);
			m_waterDepth = Math.max(m_waterDepth, 0);
			
			m_depth = 0;
			if (m_indexDepth >= 0) m_depth = table0.getDouble(r, m_indexDepth);
			m_depth = Math.max(m_depth, 0);
			
			m_waterDepth = 0;
			if (m_indexWaterDepth >= 0) m_waterDepth = table0.getDouble(r, m_indexWaterDepth);
			m_waterDepth = Math.max(m_waterDepth, 0);
			
			m_startZ = m_elevation[0] - m_depth;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}



	/**************************************************************************************************************************************************************************
	 * Search
	 **************************************************************************************************************************************************************************/


	protected int findLayer(double z) throws Exception {
		// Returns the layer holding z, where layer b lies between m_elevation[b] and
		// m_elevation[b+1]; refractor elevations must fall as b rises. With elevations 100, 80, 50
		// and MaxBranch 2: z 90 gives 0, z 60 fails 60 >= 80 and passes 60 >= 50 at b 2, so it
		// gives 1, and z 40 gives 2. A z exactly on a refractor counts in the layer above.
		try {
			if (z >= m_elevation[1]) return 0;
			if (z <= m_elevation[MaxBranch]) return MaxBranch;
			for (int b = 2; b <= MaxBranch; b++) if (z >= m_elevation[b]) return b-1;
			return MaxBranch;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}






	/**************************************************************************************************************************************************************************
	 * Simple model delay time solver
	 **************************************************************************************************************************************************************************/


	protected float computeTimeFromStartToIntermediate_Newer(double finalZ) throws Exception {
		try {
			Math.max(m_startZ, finalZ);
			Math.min(m_startZ, finalZ);

			if (m_startZ <= m_elevation[MaxBranch]) { // Start is at or below the deepest refractor
				double hor = 1000 * (finalZ - m_startZ) / m_velocity[MaxBranch];
				return (float) hor;
			}

			double currentZ = m_startZ;
			// First go up the water column
			float tw = 0;
			if (m_waterDepth >= 1) {
				double waterElevation = m_elevation[0] - m_waterDepth;
				if (currentZ > waterElevation) {
					tw = (float) (1000 * (currentZ - waterElevation) / m_waterVel);
					currentZ = waterElevation;
				}
			}

			// Then go down through each layer to the deepest refractor
			double tdt = 0;
			int currentBranch;
			for (currentBranch = 1; currentBranch <= MaxBranch; currentBranch++) {
				if (currentZ > m_elevation[currentBranch]) {
					double hor = 1000 * (currentZ - m_elevation[currentBranch]) / m_velocity[currentBranch-1];
					tdt += hor;
					currentZ = m_elevation[currentBranch];
				}
			}
			
			double endTime = 1000 * (m_elevation[MaxBranch] - finalZ) / m_velocity[MaxBranch];


			double totalTime = tw + tdt + endTime;
			float output = -(float) (totalTime);


			return output;

		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}






	/**
	 * Solver used for AlwaysUseDeepestRefractor: the path always reaches the deepest refractor and
	 * then travels to finalZ at the refractor velocity. With elevations 100, 80, 50, velocities
	 * 500, 1000, 2000, start 100, no water and finalZ 40: 40 + 30 + 5 gives -75; for finalZ 60 the
	 * last leg is -5, giving -65. A start at or below the deepest refractor returns a single
	 * positive-signed leg instead.
	 */
	protected float computeTimeFromStartToIntermediate_New(double finalZ) throws Exception {
		try {

			if (m_startZ <= m_elevation[MaxBranch]) {
				double hor = 1000 * (finalZ - m_startZ) / m_velocity[MaxBranch];
				return (float) hor;
			}

			double currentZ = m_startZ;
			// First go up the water column
			float tw = 0;
			// The water leg applies only for water at least 1 deep: the start rises to the water
			// bottom (surface minus water depth) at m_waterVel, if it is above it.
			if (m_waterDepth >= 1) {
				double waterElevation = m_elevation[0] - m_waterDepth;
				if (currentZ > waterElevation) {
					tw = (float) (1000 * (currentZ - waterElevation) / m_waterVel);
					currentZ = waterElevation;
				}
			}

			// Then go down through each layer to the deepest refractor
			double tdt = 0;
			int currentBranch;
			// A layer is skipped when currentZ is already below its top; the velocity used is that
			// of the layer above refractor currentBranch.
			for (currentBranch = 1; currentBranch <= MaxBranch; currentBranch++) {
				if (currentZ > m_elevation[currentBranch]) {
					double hor = 1000 * (currentZ - m_elevation[currentBranch]) / m_velocity[currentBranch-1];
					tdt += hor;
					currentZ = m_elevation[currentBranch];
				}
			}
			
			double endTime = 1000 * (m_elevation[MaxBranch] - finalZ) / m_velocity[MaxBranch];


			double totalTime = tw + tdt + endTime;
			// The total is negated; computeIntermediateStatics stores this value as the static and
			// its negation in Time_Intermediate.
			float output = -(float) (totalTime);


			return output;

		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}




	/**
	 * Solver used for JustUseIntermediateDatum: times only the layers between the start and
	 * finalZ. With elevations 100, 80, 50, velocities 500, 1000, 2000, start 90 and finalZ 60:
	 * layer 0 gives 20, layer 1 from 80 to 60 gives 20, and the result is -40. A start below the
	 * datum instead sums positive times, and a shared layer gives one leg.
	 */
	protected float computeTimeFromStartToIntermediate_Old(double finalZ) throws Exception {
		try {
			float tw = 0;
			if (m_waterDepth >= 1) {
				double waterElevation = m_elevation[0] - m_waterDepth;
				// When the start is already below the water bottom the else branch gives a
				// negative tw at the weathering velocity.
				if (m_startZ > waterElevation) tw = (float) (1000 * (m_startZ - waterElevation) / m_waterVel);
				else tw = (float) (1000 * (m_startZ - waterElevation) / m_velocity[0]);
				// This overwrites the shared m_startZ; prepValues recomputes it for the next row.
				m_startZ = waterElevation;
			}

			int startLayer = findLayer(m_startZ);
			int finalLayer = findLayer(finalZ);
			if (startLayer == finalLayer) {
				float hor = (float) (1000 * (finalZ - m_startZ) / m_velocity[finalLayer]);
				return hor - tw;
			}
			if (startLayer <= finalLayer) { // Start is above end. Start is calculated to the bottom of its layer. End is from end to bottom of layer
				float bottomLayerTime = (float) (1000 * (m_elevation[finalLayer] - finalZ) / m_velocity[finalLayer]);
				float insideLayerTime = (float) (1000 * (m_startZ - m_elevation[startLayer+1]) / m_velocity[startLayer]);
				float insideTime = 0;
				for (int layer = startLayer+1; layer < finalLayer; layer++) {
					float t = (float) (1000 * (m_elevation[layer] - m_elevation[layer+1]) / m_velocity[layer]);
					insideTime += t;
				}
				return -(insideTime + insideLayerTime + bottomLayerTime + tw);
			}
			float topLaterTime = (float) (1000 * (m_elevation[startLayer] - m_startZ) / m_velocity[startLayer]); // Static until the bottom of the layer
			float bottomLayerTime = (float) (1000 * (finalZ - m_elevation[finalLayer+1]) / m_velocity[finalLayer]); // Final from the bottom of the layer
			float insideTime = 0;
			for (int layer = finalLayer+1; layer < startLayer; layer++) {
				float t = (float) (1000 * (m_elevation[layer] - m_elevation[layer+1]) / m_velocity[layer]);
				insideTime += t;
			}
			return insideTime + topLaterTime + bottomLayerTime;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}



	/**
	 * Runs the full statics sequence for both tables in a fixed order: each stage writes columns
	 * that the next stage reads, and each datum column is written to the geometry database before
	 * its statics are computed. Any exception is logged and rethrown, stopping the remaining
	 * stages.
	 */
	public void computeStatics() throws Exception {
		try {

			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			m_waterVel = p.getWaterVelocity();

			// Both datum columns start at -999999 before the chosen method fills them.
			Tools_RefractionStaticsProject.setColumnValue_Double("Datum_Final", -999999);
			Tools_RefractionStaticsProject.setColumnValue_Double("Datum_Intermediate", -999999);

			// Both tables get a zeroed static column before any datum is computed.
			setStaticToZero(p.receiverTable());
			setStaticToZero(p.shotTable());

			// FixedElevation has no branch of its own and falls through to the final else, which
			// sets the constant elevation.
			if (IntermediateDatum == IntermediateDatumEnum.FixedDepth) {
				computeIntermediateDatum_FixedDepth(p.receiverTable());
				computeIntermediateDatum_FixedDepth(p.shotTable());
			}
			else if (IntermediateDatum == IntermediateDatumEnum.DatabaseColumn) computeIntermediateDatum_Database(); 
			else if (IntermediateDatum == IntermediateDatumEnum.Surface) computeIntermediateDatum_SmoothedSurface();
			else if (IntermediateDatum == IntermediateDatumEnum.RefractorSurface) {
				
				if (!Intermediate_SmoothRefractor) {
					computeIntermediateDatum_RefractorSurface(p.receiverTable());
					computeIntermediateDatum_RefractorSurface(p.shotTable());
				}
				else computeIntermediateDatum_SmoothedRefractorSurface();
				
			}
			else Tools_RefractionStaticsProject.setColumnValue_Double("Datum_Intermediate", Intermediate_FixedElevation);

			p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), "Datum_Intermediate");
			p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), "Datum_Intermediate");
			// Shots and receivers each get their own Time_Intermediate column here, and the static
			// column now holds the intermediate time.
			computeIntermediateStatics(p.shotTable());
			computeIntermediateStatics(p.receiverTable());
			p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), "Time_Intermediate");
			p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), "Time_Intermediate");

			// The sums restart here so that the average covers only this run's final statics.
			m_sumStatic = 0; m_sumValid = 1.e-40;
			if (FinalDatum == FinalDatumEnum.FixedElevation) {
				computeFinalDatum_FixedElevation(p.receiverTable());
				computeFinalDatum_FixedElevation(p.shotTable());
			}
			else if (FinalDatum == FinalDatumEnum.DatabaseColumn) computeFinalDatum_Database(); 
			else {
				computeFinalDatum_FixedDepth(p.receiverTable());
				computeFinalDatum_FixedDepth(p.shotTable());
				// Smoothing runs after both tables hold their fixed-depth values and only for a
				// radius above 3.
				if (Final_FixedDepthSmoothRadius > 3) Tools_RefractionStaticsProject.smoothColumn("Datum_Final", -99999999, Final_FixedDepthSmoothRadius, PolygonUsage.NotUsed);
			}
			p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), "Datum_Final");
			p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), "Datum_Final");
			computeFinalStatics_FromIntermediateDatum(p.receiverTable());
			computeFinalStatics_FromIntermediateDatum(p.shotTable());
			// The average is taken only after both tables have added to the sums.
			m_averageStatic = m_sumStatic / m_sumValid;
			if (ShiftMethod == FinalShiftMethod.ZeroMean) {
				subtractAverage(p.receiverTable());
				subtractAverage(p.shotTable());
			}
			// Example: a tie column averaging 12 and statics averaging 8 give a shift of 4 added
			// to every row of both tables; nothing is shifted when the shot table lacks the tie
			// column.
			if (ShiftMethod == FinalShiftMethod.TieToAnother) {
				if (p.shotTable().column_exists(TieStaticsColumn)) {
					double avg = Tools_RefractionStaticsProject.computeAverage(TieStaticsColumn, -1.e20, 1.e20);
					double shift = avg - m_averageStatic;
					addShift(p.shotTable(), (float) shift);
					addShift(p.receiverTable(), (float) shift);
				}
			}
			p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), ColumnName);
			p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), ColumnName);
			// Runs last because it reads the final statics after any shift.
			computeEffectiveRepVel(p.receiverTable());
			computeEffectiveRepVel(p.shotTable());
			p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), "EffectiveRepVel");
			p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), "EffectiveRepVel");
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	
	/**
	 * Derives v = 1000 * |intermediate - final datum| / |static + Time_Intermediate|. Since
	 * Time_Intermediate is the negated intermediate time, the denominator is the replacement term
	 * plus any shift. Example: datums 50 and 0, intermediate time -75, replacement 2000: static
	 * -100, Time_Intermediate 75, so v = 1000 * 50 / 25 = 2000. Equal datums with no shift divide
	 * by zero and give a non-finite float. Errors are logged, not thrown.
	 */
	protected void computeEffectiveRepVel(Table_Abstract table0) {
		try {
			int indexTI = table0.column_indexOfColumn("Time_Intermediate");
			int indexS = table0.column_indexOfColumn(ColumnName);
			int indexID = table0.column_indexOfColumn("Datum_Intermediate");
			int indexFD = table0.column_indexOfColumn("Datum_Final");
			
			int indexEV = table0.column_append("EffectiveRepVel", DataType.Float);
			for (int r = 0; r < table0.row_count(); r++) {
				float ti = table0.getFloat(r, indexTI);
				float s0 = table0.getFloat(r, indexS);
				float id = table0.getFloat(r, indexID);
				float fd = table0.getFloat(r, indexFD);
				float t = Math.abs(s0 + ti);
				float v = 1000 * Math.abs(id - fd) / t;
				table0.putFloat(r, indexEV, v);
			}
			
			// EFFECTIVE_REPLACEMENT_VELOCITY = 1000 * abs(final - intermediate) / abs(TIME_INTERMEDIATE + STATIC);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	

	/**
	 * Writes the constant Final_FixedElevation into every row of Datum_Final.
	 */
	public void computeFinalDatum_FixedElevation(Table_Abstract table0) throws Exception {
		try {
			prepIndices(table0);
			for (int r = 0; r < table0.row_count(); r++) {
				table0.putDouble(r, m_indexDatumFinal, Final_FixedElevation);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Sets Datum_Final to surface elevation minus Final_FixedDepth, e.g. surface 120 and depth 20
	 * give 100.
	 */
	public void computeFinalDatum_FixedDepth(Table_Abstract table0) throws Exception {
		try {
			prepIndices(table0);
			for (int r = 0; r < table0.row_count(); r++) {
				prepValues(table0, r);

				double z = table0.getDouble(r, m_indexZ[0]); // Surface elevation
				m_datumFinal = z - Final_FixedDepth;
				table0.putDouble(r, m_indexDatumFinal, m_datumFinal);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	// Compute the final statics
	public void computeFinalStatics_FromIntermediateDatum(Table_Abstract table0) throws Exception {
		// Adds the replacement-velocity time between the two datums to the intermediate static
		// already in the column, e.g. final 0, intermediate 50 and velocity 2000 add -25 to -75 to
		// give -100. The column is rewritten in place, so a second call adds the term again.
		try {
			prepIndices(table0);

			float maximumStatic = -1000000;
			float minimumStatic = +1000000;
			int numHuge = 0;
			
			// The Killed column must exist in the table.
			int indexKilled = table0.column_indexOfColumn("Killed");

			for (int r = 0; r < table0.row_count(); r++) {
				prepValues(table0, r);

				double hor = 1000 * (m_datumFinal - m_datumIntermediate) / Final_ReplacementVelocity;
				float currentStatic = table0.getFloat(r, m_indexStatic);
				float finalStatic = currentStatic + (float) hor;
				
				// Killed rows are still updated but are left out of the sum and count behind the
				// average.
				if (!table0.getBool(r, indexKilled)) {
					m_sumStatic += finalStatic;
					m_sumValid += 1;
				}

				table0.putFloat(r, m_indexStatic, finalStatic);
			}
			String s = String.format("computeFinalStatics_FromIntermediateDatum %f  to %f   %d", minimumStatic, maximumStatic, numHuge);
			System.out.println(s);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Adds the same shift to every row, killed or not.
	 */
	public void addShift(Table_Abstract table0, float shift) throws Exception {
		try {
			prepIndices(table0);

			for (int r = 0; r < table0.row_count(); r++) {
				float currentStatic = table0.getFloat(r, m_indexStatic);
				currentStatic += shift;
				table0.putFloat(r, m_indexStatic, currentStatic);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * m_averageStatic must already be computed; killed rows are shifted too, although they were
	 * left out of the mean.
	 */
	public void subtractAverage(Table_Abstract table0) throws Exception {
		try {
			prepIndices(table0);

			for (int r = 0; r < table0.row_count(); r++) {
				float currentStatic = table0.getFloat(r, m_indexStatic);
				currentStatic -= (float) m_averageStatic;
				table0.putFloat(r, m_indexStatic, currentStatic);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Copies the chosen refractor elevation into Datum_Intermediate in both tables, smooths it
	 * with a radius of at least 1 and then moves it down by Intermediate_DownwardDistance. Both
	 * tables are filled before smoothing, since the smoothing and shift address the column by name
	 * through the project.
	 */
	public void computeIntermediateDatum_SmoothedRefractorSurface() throws Exception {
		try {
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			
			computeIntermediateDatum_RefractorSurface(p.receiverTable());
			computeIntermediateDatum_RefractorSurface(p.shotTable());

			double smoothRadius = Intermediate_SmoothRadius;
			smoothRadius = Math.max(smoothRadius, 1);
			Tools_RefractionStaticsProject.smoothColumn("Datum_Intermediate", -99999999, smoothRadius, PolygonUsage.NotUsed);
			
			double downShift = Intermediate_DownwardDistance;
			Tools_RefractionStaticsProject.shiftColumnValue_Double("Datum_Intermediate", -downShift);		
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	
	
	/**
	 * Same copy, smooth and shift-down sequence as the refractor version, but from the "Elevation"
	 * column and with the surface radius and downward distance.
	 */
	public void computeIntermediateDatum_SmoothedSurface() throws Exception {
		try {
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			
			computeIntermediateDatum_Surface(p.receiverTable());
			computeIntermediateDatum_Surface(p.shotTable());

			double smoothRadius = Intermediate_SurfaceSmoothRadius;
			smoothRadius = Math.max(smoothRadius, 1);
			Tools_RefractionStaticsProject.smoothColumn("Datum_Intermediate", -99999999, smoothRadius, PolygonUsage.NotUsed);
			
			double downShift = Intermediate_SurfaceDownwardDistance;
			Tools_RefractionStaticsProject.shiftColumnValue_Double("Datum_Intermediate", -downShift);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Copies the "Elevation" column unchanged into Datum_Intermediate; smoothing and shifting are
	 * left to the caller.
	 */
	public void computeIntermediateDatum_Surface(Table_Abstract table0) throws Exception {
		try {
			int indexDatum = table0.column_indexOfColumn("Datum_Intermediate");
			int indexSurface = table0.column_indexOfColumn("Elevation");

			for (int r = 0; r < table0.row_count(); r++) {
				double elevation = table0.getDouble(r, indexSurface);
				table0.putDouble(r, indexDatum, elevation);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Copies the elevation column of refractor Intermediate_RefractorNumber into
	 * Datum_Intermediate; number 0 selects the column that reloadElevationTable labels as surface
	 * elevation.
	 */
	public void computeIntermediateDatum_RefractorSurface(Table_Abstract table0) throws Exception {
		try {
			int indexDatum = table0.column_indexOfColumn("Datum_Intermediate");
			int indexSurface = table0.column_indexOfColumn(Pecos.getColNameElev(Intermediate_RefractorNumber));
			
			for (int r = 0; r < table0.row_count(); r++) {
				double elevation = table0.getDouble(r, indexSurface);
				table0.putDouble(r, indexDatum, elevation);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	
	
	
	

	public enum IntermediateDatumComputationMethod {AlwaysUseDeepestRefractor, JustUseIntermediateDatum};
	/**
	 * Picks the solver in computeIntermediateStatics: the deepest-refractor path or only the
	 * layers between the point and the datum.
	 */
	public IntermediateDatumComputationMethod ComputationMethod = IntermediateDatumComputationMethod.AlwaysUseDeepestRefractor;


	/**
	 * Appends Time_Intermediate, then for each row overwrites the static with the solver time and
	 * stores its negation, e.g. -75 becomes static -75 and Time_Intermediate 75. A
	 * ComputationMethod matching neither branch leaves the time 0.
	 */
	public void computeIntermediateStatics(Table_Abstract table0) throws Exception {
		try {
			prepIndices(table0);
			int indexIntermediateStatic = table0.column_append("Time_Intermediate", DataType.Float);

			for (int r = 0; r < table0.row_count(); r++) {
				prepValues(table0, r);
				float time=0;
				if (ComputationMethod == IntermediateDatumComputationMethod.AlwaysUseDeepestRefractor) time = computeTimeFromStartToIntermediate_New(m_datumIntermediate);
				if (ComputationMethod == IntermediateDatumComputationMethod.JustUseIntermediateDatum) time = computeTimeFromStartToIntermediate_Old(m_datumIntermediate);
				table0.putFloat(r, m_indexStatic, time);
				table0.putFloat(r, indexIntermediateStatic, -time);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}


	/**
	 * Fill the final datum column with the value in the database
	 * @throws Exception
	 */
	public void computeFinalDatum_Database() throws Exception {
		// Pass 0 fills the receiver table and pass 1 the shot table; the source column must exist
		// in both, and its values are copied unchanged.
		try {
			RefractionStaticsProject p = RefractionStaticsProject.singleton();

			for (int iter=0; iter<=1; iter++) {
				Table_Abstract t = p.shotTable();
				if (iter == 0) t = p.receiverTable();

				int indexDatum = t.column_indexOfColumn("Datum_Final");
				int indexCol = t.column_indexOfColumn(Final_DatabaseColumn);

				for (int r = 0; r < t.row_count(); r++) {
					double v = t.getDouble(r, indexCol);
					t.putDouble(r, indexDatum, v);
				}
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}



	/**
	 * Fill the intermediate datum column with the value in the database
	 * @throws Exception
	 */
	public void computeIntermediateDatum_Database() throws Exception {
		// Same two passes as computeFinalDatum_Database, receivers first, with
		// Intermediate_DatabaseColumn as the source.
		try {
			RefractionStaticsProject p = RefractionStaticsProject.singleton();

			for (int iter=0; iter<=1; iter++) {
				Table_Abstract t = p.shotTable();
				if (iter == 0) t = p.receiverTable();

				int indexDatum = t.column_indexOfColumn("Datum_Intermediate");
				int indexCol = t.column_indexOfColumn(Intermediate_DatabaseColumn);

				for (int r = 0; r < t.row_count(); r++) {
					double v = t.getDouble(r, indexCol);
					t.putDouble(r, indexDatum, v);
				}
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}


	/**
	 * Fill the intermediate datum column at a fixed depth below the surface
	 * @param table0
	 * @throws Exception
	 */
	public void computeIntermediateDatum_FixedDepth(Table_Abstract table0) throws Exception {
		// Example: surface elevation 120 and Intermediate_FixedDepth 20 give a datum of 100.
		try {
			prepIndices(table0);
			int indexDatum = table0.column_indexOfColumn("Datum_Intermediate");
			int indexSurface = table0.column_indexOfColumn(Pecos.getColNameElev(0));

			for (int r = 0; r < table0.row_count(); r++) {
				double el = table0.getDouble(r, indexSurface);
				double v = el - Intermediate_FixedDepth;
				table0.putDouble(r, indexDatum, v);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}



	/**
	 * Appends the static column and writes 0 into every row, so values from an earlier run are
	 * replaced.
	 */
	protected void setStaticToZero(Table_Abstract table0) throws Exception {
		try {
			int indexStatic = table0.column_append(ColumnName, DataType.Float);
			for (int r = 0; r < table0.row_count(); r++) {
				table0.putFloat(r, indexStatic, 0);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}








}
