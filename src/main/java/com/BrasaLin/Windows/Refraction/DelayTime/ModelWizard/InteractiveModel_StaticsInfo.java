/*
 * Holds the user's settings for computing receiver and source statics from a layered interactive
 * model, and runs that computation over the model's receiver and source tables. computeStatics
 * drives the work: it clears the datum columns, zeroes the static column, fills Datum_Intermediate
 * by the chosen method, and stores a vertical traveltime in milliseconds to that datum. It then
 * fills Datum_Final, adds the replacement-velocity shift between the two datums, and optionally
 * applies a mean or tie shift. Each table pass calls prepIndices once and then prepValues for each
 * row, and both write shared member fields that the time and layer helpers read. The description
 * getters build summary text from the same settings.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeModel;

/**
 * Contains information used to define the receiver/source statics in an interactive model
 */
public class InteractiveModel_StaticsInfo {
	//
	//=========================================================================================
	//
	public String ColumnName = "";
	
	/**
	 * computeStatics and prepIndices compare the fields against DelayTimeModel_StaticsInfo's enum
	 * constants, not against the ones declared on this line.
	 */
	public enum WeatheringVelocityEnum {Normal, AnisotropicFast, AnisotropicSlow}; 
		
	/**
	 * In prepIndices, AnisotropicFast or AnisotropicSlow replaces the layer-0 velocity column with
	 * DTA_AnisFastV0 or DTA_AnisSlowV0, but only when that column exists; Normal keeps the model's
	 * own velocity column.
	 */
	public DelayTimeModel_StaticsInfo.WeatheringVelocityEnum WeatheringVelocity = DelayTimeModel_StaticsInfo.WeatheringVelocityEnum.Normal; 
	
	/**
	 * The constructor builds both tables in memory as per-surface and per-layer min/max summaries,
	 * and the two reload methods rebuild their rows from the model.
	 */
	public Table_Abstract ElevationTable;
	public Table_Abstract VelocityTable;
	//
	//=========================================================
	//
	public enum IMB_IntermediateDatumEnum
	{
		FixedElevation ("Intermediate datum at a constant elevation"), 
		FixedDepth ("Intermediate datum at a fixed depth below the surface"), 
		LayerSurface("Intermediate datum at a layer surface"), 
		Surface("Intermediate datum at surface (smoothed and shifted down!)"); 

		IMB_IntermediateDatumEnum(String desc){Description = desc;}
		 public final String Description;
	}
	
	/**
	 * Picks which computeIntermediateDatum method computeStatics runs; FixedElevation has no
	 * method and writes Intermediate_FixedElevation to every row.
	 */
	public IMB_IntermediateDatumEnum IntermediateDatum = IMB_IntermediateDatumEnum.FixedElevation;
	public double Intermediate_FixedElevation = 0;
	public double Intermediate_FixedDepth = 0;
	public int Intermediate_RefractorNumber = 0;
	public boolean Intermediate_SmoothRefractor = false;
	public double Intermediate_SmoothRadius = 2000;
	/**
	 * The three Intermediate_Smooth* and Downward fields are used only by LayerSurface when
	 * Intermediate_SmoothRefractor is true; the Surface mode has its own pair below.
	 */
	public double Intermediate_DownwardDistance = 0;
	//
	public double Intermediate_SurfaceSmoothRadius = 2000;
	/**
	 * A positive value moves the smoothed surface datum down, because
	 * computeIntermediateDatum_SmoothedSurface shifts the column by its negative.
	 */
	public double Intermediate_SurfaceDownwardDistance = 1000;
	//

	public String getIntermediateDatumDescription()
	{
	try {
		String sDesc = "";

		// Each branch below starts from the enum's fixed Description; the two formatted branches
		// rebuild the whole string, so they pass the Description in again.
		sDesc = IntermediateDatum.Description; 

		if (IntermediateDatum == IMB_IntermediateDatumEnum.FixedElevation)
			sDesc += ": " + Double.toString(Intermediate_FixedElevation);
		else
			if (IntermediateDatum == IMB_IntermediateDatumEnum.FixedDepth)
				sDesc += ": " + Double.toString(Intermediate_FixedDepth);
			else
				if (IntermediateDatum == IMB_IntermediateDatumEnum.LayerSurface)
				{
					if (Intermediate_SmoothRefractor)
					{
					// Values are cast to float before %f formatting, so they print with six
					// decimals, e.g. radius 2000 prints as 2000.000000.
					sDesc = String.format("%s: Refractor # %d, Smooth radius %f, Pushed down %f: ", 
							IntermediateDatum.Description, 
							Intermediate_RefractorNumber, 
							(float) Intermediate_SmoothRadius, 
							(float) Intermediate_DownwardDistance
							);
					}
					else
					{
					sDesc = String.format("%s: Refractor # %d, refractor surface not smoothed", 
							IntermediateDatum.Description, 
							Intermediate_RefractorNumber 
							);
					}

				} 
				else
					if (IntermediateDatum == IMB_IntermediateDatumEnum.Surface)
					{
						sDesc = String.format("%s: Smooth radius %f, Pushed down %f: ", 
								IntermediateDatum.Description, 
								(float) Intermediate_SurfaceSmoothRadius, 
								(float) Intermediate_SurfaceDownwardDistance
						);

					} 
		return sDesc;
	} catch (Exception e) 
	{
		// Any exception is logged to ExceptionMonitor and the method falls through to a fixed
		// error string instead of throwing.
		ExceptionMonitor.add(e);
	}
		return "ERROR getIntermediateDatumDescription";
	}
	//
	//=========================================================
	//
	public enum IMB_FinalDatumEnum
	{
		FixedElevation ("Final datum at a constant elevation"), 
		FixedDepth ("Final datum at a fixed depth below the (smoothed) surface");

		 IMB_FinalDatumEnum(String desc){Description = desc;}
		 public final String Description;
	}

	/**
	 * With FixedElevation every row's final datum is Final_FixedElevation; with FixedDepth it is
	 * the row's surface elevation minus Final_FixedDepth, then optionally smoothed.
	 */
	public IMB_FinalDatumEnum FinalDatum = IMB_FinalDatumEnum.FixedElevation;

	public double Final_FixedElevation = 0;
	public double Final_FixedDepth = 0; 
	public double Final_FixedDepthSmoothRadius = 0; 
	/**
	 * Divides the datum difference in computeFinalStatics_FromIntermediateDatum, so it must be
	 * non-zero; 1000 * metres / velocity gives milliseconds when velocity is in units per second.
	 */
	public double Final_ReplacementVelocity = 1000; 

	public String getReplacementVelocityDescription()
	{
		try 
		{
			String sDesc = String.format("Replacement velocity %f", (float) Final_ReplacementVelocity); 
			return sDesc;
		} catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
		return "ERROR getReplacementVelocityDescription";
	}
	public String getFinalDatumDescription()
	{
		try 
		{
		String sDesc = "";

		sDesc = FinalDatum.Description; 

		if (FinalDatum == IMB_FinalDatumEnum.FixedElevation)
			sDesc += ": " + Double.toString(Final_FixedElevation);
		else
			if (FinalDatum == IMB_FinalDatumEnum.FixedDepth)
			{
				// The text calls a radius below 5 unsmoothed, while computeStatics smooths the
				// final datum whenever the radius is above 3.
				if (Final_FixedDepthSmoothRadius < 5)
					sDesc += ": " + Double.toString(Final_FixedDepth) + " (unsmoothed)";
				else
					sDesc += ": " + Double.toString(Final_FixedDepth) + ", smooth radius = " + Double.toString(Final_FixedDepthSmoothRadius);
			}

		return sDesc;
		} catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
		return "ERROR getFinalDatumDescription";
	}
	//
	//=========================================================
	//
	public enum FinalShiftMethod {None, ZeroMean, TieToAnother}

	/**
	 * None leaves the statics as computed; ZeroMean subtracts the average over unkilled rows;
	 * TieToAnother shifts both tables so that average matches the average of TieStaticsColumn.
	 */
	public DelayTimeModel_StaticsInfo.FinalShiftMethod ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.None;
	public String TieStaticsColumn = "";
	//
	public double m_sumStatic = 0;
	/**
	 * The sum of weights starts at a tiny positive number, not zero, so m_sumStatic / m_sumValid
	 * gives 0 instead of NaN when every row is killed; computeStatics resets it to 1e-40 before
	 * each run.
	 */
	public double m_sumValid = 1e-20;
	public double m_averageStatic = 0;

	/**
	 * Column indexes found by prepIndices for the table being processed; they are valid only for
	 * that table until prepIndices runs again on another one.
	 */
	protected int m_indexEasting;
	protected int m_indexNorthing;
	/**
	 * Index i holds the column for layer i; both arrays are sized for 20 layers, so the model's
	 * layer count must not exceed 20 or the per-layer loops run past the array end.
	 */
	protected int[] m_indexZ = new int[20];
	protected int[] m_indexV = new int[20];
	protected int m_indexDepth;
	protected int m_indexWaterDepth;
	protected int m_indexStatic;
	protected int m_indexDatumIntermediate;
	protected int m_indexDatumFinal;

	/**
	 * Per-row values loaded by prepValues; m_elevation[i] is the top of layer i, with index 0 the
	 * surface elevation.
	 */
	protected double m_easting;
	protected double m_northing;
	protected double[] m_elevation = new double[20];
	protected double[] m_velocity = new double[20];
	/**
	 * Uphole sample depths from the surface in steps of m_fUpholeDepthDigi, paired by index with
	 * the velocity at each depth; they stay null unless layer 0 is an uphole survey layer.
	 */
	protected float[] m_upholeSurveyDepths;
	protected float[] m_upholeSurveyVels;

	protected double m_depth;
	protected double m_waterDepth;
	protected double m_waterVel;
	/**
	 * Elevation where the vertical path starts: the surface minus the point depth from the
	 * PointDepth column.
	 */
	protected double m_startZ;
	protected double m_datumIntermediate;
	protected double m_datumFinal;

	protected int m_finalLayer;
	protected int m_startLayer;

	//
	// reference to this user's InteractiveModel
	//
	InteractiveModel _model;
	UpholeModel _upholeModel;
	/**
	 * Depth spacing of the uphole sample arrays; for example, a maximum uphole depth of 10 gives
	 * 10 / 0.5 + 1 = 21 samples at depths 0, 0.5, ..., 10.
	 */
	float m_fUpholeDepthDigi = 0.5F;

	//
	public InteractiveModel_StaticsInfo(InteractiveModel model)
	{
		// The model reference must be set before the reload calls, which read the model's layers.
		try {
			_model = model;
			
			// Columns are appended in a fixed order, and the reload methods look them up by name.
			ElevationTable = new Table_Memory();
			VelocityTable = new Table_Memory();
			ElevationTable.column_append("Surface name", DataType.Text);
			ElevationTable.column_append("Minimum elevation", DataType.Double);
			ElevationTable.column_append("Maximum elevation", DataType.Double);
			//
			VelocityTable.column_append("Layer", DataType.Text);
			VelocityTable.column_append("Minimum velocity", DataType.Double);
			VelocityTable.column_append("Maximum velocity", DataType.Double);
			
			reloadElevationTable();
			reloadVelocityTable();
		} catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}

	}
	public InteractiveModel getModel()
	{
		return _model;
	}
	/**
	 * Rebuilds one row per model layer, with the layer name and its velocity range.
	 */
	public void reloadVelocityTable()
	{
	try {
		int nLayers = _model.getLayerCount();

		int indexName = VelocityTable.column_indexOfColumn("Layer");
		int indexMin = VelocityTable.column_indexOfColumn("Minimum velocity");
		int indexMax = VelocityTable.column_indexOfColumn("Maximum velocity");
		// Empties the table first so that repeated reloads do not keep adding rows.
		VelocityTable.row_clear(true);


		for (int b = 0; b < nLayers; b++)
		{
			int row = VelocityTable.row_increment();
			//
			ModelLayer layer = _model.getLayer(b);
			String sLayerName = layer.getLayerName();
			VelocityTable.putString(row, indexName, sLayerName);
			Range_Double range = layer.getModelData(LayerDataType.Velocity).getRange();
			// Min and max are written only when the range is valid, so those cells stay unset for
			// a layer with no velocity data.
			if (range.rangeValid())
			{
				VelocityTable.putDouble(row, indexMin, range.rangeMin());
				VelocityTable.putDouble(row, indexMax, range.rangeMax());
			}

		}
	} catch (Exception e) 
	{
		ExceptionMonitor.add(e);
	}

	}
	/**
	 * Rebuilds one row for the surface and then one for each layer elevation except the last
	 * layer's, giving nLayers rows in all.
	 */
	public void reloadElevationTable()
	{
	try {
		int nLayers = _model.getLayerCount();

		int indexName = ElevationTable.column_indexOfColumn("Surface name");
		int indexMin = ElevationTable.column_indexOfColumn("Minimum elevation");
		int indexMax = ElevationTable.column_indexOfColumn("Maximum elevation");
		ElevationTable.row_clear(true);


		// The loop starts at -1 so that the first row holds the model's surface elevation range
		// instead of a layer's.
		for (int iLayer = -1; iLayer < nLayers -1 ; iLayer++)
		{
			int row = ElevationTable.row_increment();
			Range_Double range = null; 
			//
			//	Special case for -1  surface record
			//
			if (iLayer == -1)
			{
				ElevationTable.putString(row, indexName, "Surface elevation");
				range = _model.getSurfaceElevationRange();
			}
			else
			{
				ModelLayer layer = _model.getLayer(iLayer);
				String sLayerName = layer.getLayerName();
				ElevationTable.putString(row, indexName, sLayerName);
				ModelData elevData = layer.getModelData(LayerDataType.Elevation);
				range = elevData.getRange();
			}
			
			// Unlike the velocity table, the range is written without a validity check.
			ElevationTable.putDouble(row, indexMin, range.rangeMin());
			ElevationTable.putDouble(row, indexMax, range.rangeMax());

		}
	} catch (Exception e) 
	{
		ExceptionMonitor.add(e);
	}

	}
	/**
	 * Must run before prepValues on the same table: it resolves every column index, sets up the
	 * uphole sampling when layer 0 is an uphole survey layer, and applies the anisotropic velocity
	 * column choice.
	 */
	protected void prepIndices(Table_Abstract table) throws Exception
	  {
	    try {
	  		int nLayers = _model.getLayerCount();
	  		// Reset on every call, so the uphole path in the time calculation is used only when
	  		// the current model's first layer is an uphole survey layer.
	  		_upholeModel = null;
	  		if (nLayers > 0)
	  		{
	  			ModelLayer layer = _model.getLayer(0);
	  			if (layer.getLayerType() == ModelLayerType.UpholeSurvey)
	  			{
					_upholeModel = layer.getUpholeModel();
					if (_upholeModel == null)
						throw new Exception("null uphole model");
					double dMaxUpholeDepth = _upholeModel.getMaxDepth(); 
					// Interpolates the uphole velocities only if that has not already been done,
					// with a 0.5 depth step up to the deepest uphole depth.
					if (_upholeModel.getInterpolationMaxDepth() <= 0)
						_upholeModel.interpolateVelocities(0.5, dMaxUpholeDepth);
					//
					int nSamples = (int) (dMaxUpholeDepth / m_fUpholeDepthDigi) + 1;
					// The arrays are reused across calls and reallocated when they are missing or
					// when the sample count has changed.
					if ((m_upholeSurveyDepths == null) || (m_upholeSurveyVels == null))
					{
						m_upholeSurveyDepths = new float[nSamples];
						m_upholeSurveyVels = new float[nSamples];
					}
					if ((m_upholeSurveyDepths.length != nSamples) || (m_upholeSurveyVels.length != nSamples))
					{
						m_upholeSurveyDepths = new float[nSamples];
						m_upholeSurveyVels = new float[nSamples];
					}
					// Depths are filled once here; only the velocity array changes per row, in
					// prepValues.
					float fDepth = 0;
					for (int iDepthSample = 0; iDepthSample < nSamples; iDepthSample++)
					{
						m_upholeSurveyDepths[iDepthSample] = fDepth;
						fDepth += m_fUpholeDepthDigi;
					}
					
				}
	  		}

	      m_indexEasting   = table.column_indexOfColumn("Easting");
	      m_indexNorthing   = table.column_indexOfColumn("Northing");
	      // The static column is the one named by ColumnName, which computeStatics appends through
	      // setStaticToZero.
	      m_indexStatic = table.column_indexOfColumn(ColumnName);
	      m_indexDatumIntermediate = table.column_indexOfColumn("Datum_Intermediate");
	      m_indexDatumFinal = table.column_indexOfColumn("Datum_Final");

	      // WaterDepth and PointDepth are optional, and a missing column leaves a negative index
	      // so that prepValues uses 0 for it.
	      m_indexWaterDepth = -9999;
	      if (table.column_exists("WaterDepth"))
	    	  m_indexWaterDepth = table.column_indexOfColumn("WaterDepth");
	  
	      m_indexWaterDepth = -9999;
	      if (table.column_exists("WaterDepth"))
	    	  m_indexWaterDepth = table.column_indexOfColumn("WaterDepth");
	  
	      m_indexDepth = -9999;
	      if (table.column_exists("PointDepth"))
	    	  m_indexDepth = table.column_indexOfColumn("PointDepth");

	      // Layer 0 reads the surface Elevation column and layer i reads the elevation column of
	      // layer i-1, so m_elevation[i] is the top of layer i; velocities line up with layers
	      // directly.
	      for (int iLayer = 0; iLayer < nLayers; iLayer++)
	      {
	    	  	String sElevationColumn;
	    	  	if (iLayer == 0)
	    	  		sElevationColumn = "Elevation";
	    	  	else
	    	  		sElevationColumn = _model.getColumnName(iLayer-1, LayerDataType.Elevation);
	    	  	String sVelocityColumn = _model.getColumnName(iLayer, LayerDataType.Velocity);
	    	  	m_indexZ[iLayer] = table.column_indexOfColumn(sElevationColumn);
	    	  	m_indexV[iLayer] = table.column_indexOfColumn(sVelocityColumn);
	      }
	      //
	      if (WeatheringVelocity == DelayTimeModel_StaticsInfo.WeatheringVelocityEnum.AnisotropicFast)
	      {
	    	  // Overrides only the weathering (layer 0) velocity column, and only if the
	    	  // anisotropic column exists.
	    	  if (table.column_exists("DTA_AnisFastV0"))
	    		  m_indexV[0] = table.column_indexOfColumn("DTA_AnisFastV0");
	      }
	      if (WeatheringVelocity == DelayTimeModel_StaticsInfo.WeatheringVelocityEnum.AnisotropicSlow)
	      {
	    	  if (table.column_exists("DTA_AnisSlowV0"))
	    		  m_indexV[0] = table.column_indexOfColumn("DTA_AnisSlowV0");
	      }
	    } catch (Exception e) 
	    {
	      ExceptionMonitor.add(e);
	      throw e;
	    }
	  }
	  //
	  protected void prepValues(Table_Abstract table, int row) throws Exception
	  {
	    // Loads one row into the shared member fields, using the indexes from the latest
	    // prepIndices call. Water depth and point depth default to 0 and are clamped at 0, so
	    // negative entries do not move the start point up.
	    try {
	      int nLayers = _model.getLayerCount();

	      m_easting       = table.getDouble(row, m_indexEasting);
	      m_northing      = table.getDouble(row, m_indexNorthing);
	      for (int iLayer = 0; iLayer < nLayers; iLayer++)
	      {
	    	  m_elevation[iLayer] = table.getDouble(row, m_indexZ[iLayer]);
	    	  m_velocity[iLayer]  = table.getDouble(row, m_indexV[iLayer]);
	     }
	      m_datumIntermediate = table.getDouble(row, m_indexDatumIntermediate);
	      m_datumFinal        = table.getDouble(row, m_indexDatumFinal);
	      //
	      m_waterDepth = 0;
	      //
	      if (m_indexWaterDepth >= 0)
	    	  m_waterDepth = table.getDouble(row, m_indexWaterDepth);
	      m_waterDepth = Math.max(m_waterDepth, 0.0);

	      m_depth = 0;
	      //
	      if (m_indexDepth >= 0)
	    	  m_depth = table.getDouble(row, m_indexDepth);
	      m_depth = Math.max(m_depth, 0.0);
	      //
	      m_waterDepth = 0;
	      //
	      if (m_indexWaterDepth >= 0)
	    	  m_waterDepth = table.getDouble(row, m_indexWaterDepth);
	      m_waterDepth = Math.max(m_waterDepth, 0.0);

	      
	      // For example, surface 100 with point depth 5 gives a start elevation of 95.
	      m_startZ        = m_elevation[0] - m_depth;
	      //
	      if (_upholeModel != null)
	      {
		      // Supplies the sample depths together with this point's position and surface
		      // elevation to the uphole model, and the first layer branch of
		      // computeTimeFromStartToIntermediate_New then reads m_upholeSurveyVels.
		      _upholeModel.getInterpolatedVelocity(m_easting, m_northing, m_elevation[0], m_upholeSurveyDepths, m_upholeSurveyVels);
	      }


	    } catch (Exception e) 
	    {
	      ExceptionMonitor.add(e);
	      throw e;
	    }

	  }
	  /**
	   * Returns the layer containing elevation z, using the current row's layer tops. For tops
	   * 100, 80, 60 and z = 70, the loop finds 70 >= 60 at index 2 and returns 1. It reads
	   * m_elevation[1], so it assumes at least two layers.
	   */
	  protected int findLayer(double z) throws Exception
	  {
	    int iLayer;
	    try {

	    int nLayers = _model.getLayerCount();
	    int iMaxLayer = nLayers - 1;

	    // Anything at or above the top of layer 1 is in layer 0, including points above the
	    // surface.
	    if (z >= m_elevation[1])
	      return 0;
	    else
			if (z <= m_elevation[iMaxLayer])
			      return iMaxLayer;
			else
				{
				for (iLayer = 1; iLayer < nLayers; iLayer++)
					if (z >= m_elevation[iLayer])
						return iLayer - 1;
				return iMaxLayer;
				}
	    } catch (Exception e) 
	    {
	      ExceptionMonitor.add(e);
	      throw e;
	    }
	  }
	  /**
	   * Returns the vertical time in ms from the start elevation down to the given datum, negated.
	   * It works in four stages: water column, each layer down to the top of the deepest layer
	   * (with uphole samples in layer 0), then the deepest layer's velocity down to the datum.
	   * Example with tops 100, 80, 60, velocities 500, 1500, 2500, start 100, datum 40, no water
	   * or uphole: 40 + 13.33 + 8 = 61.33, returned as -61.33.
	   */
	  protected float computeTimeFromStartToIntermediate_New(double intermediateDatum) throws Exception
	  {
	    try {
		      int nLayers = _model.getLayerCount();
			int iMaxLayer = nLayers - 1;
			
			//
			// if start is in deepest layer...
			//
			if (m_startZ <= m_elevation[iMaxLayer])
			{
				// When the start is already in the deepest layer, the signed difference gives the
				// result directly; start 90, datum 50, velocity 2000 gives 1000 * (50 - 90) / 2000
				// = -20 ms.
				return (float) (1000.0 * (intermediateDatum - m_startZ) / m_velocity[iMaxLayer]);
			}

			double currentZ = 0;
			// Only depths of at least 1 count as water, and time through water is used only when
			// the start is above the water bottom.
			float timeToWaterBottom = 0;
			{

			
			
		//
		// receiver depth (or shot depth) 
		//
			currentZ = m_startZ;
		
		//
		// water depth
		//
			if (m_waterDepth >= 1) 
			{
				// Water time uses m_waterVel, which computeStatics sets from the project before
				// any statics are computed.
				double waterBottomZ = m_elevation[0] - m_waterDepth;
				if (currentZ > waterBottomZ)
				{
					timeToWaterBottom = (float) (1000 * (currentZ - waterBottomZ) / m_waterVel); 
					currentZ = waterBottomZ;
				}
			}
			}
			//
		//
		// Elevation
		//
			double timeToLowestRefractor = 0;
			{
			// Branch b covers layer b-1, from the current elevation down to the top of layer b;
			// branches the start point is already below add nothing.
			for (int currentBranch = 1; currentBranch <= iMaxLayer; currentBranch++) 
			{
			//
			//	special logic to handle upholes
			//
				if ((_upholeModel != null) && (currentBranch == 1))
				{
					//
					// velocity from uphole
					//
					int iLastValidDepth = -1;
					// Uphole path for layer 0: it steps from sample to sample downward, using each
					// sample's velocity over the gap from the current elevation to that sample's
					// elevation, for samples strictly between the current elevation and the top of
					// layer 1.
					if (currentZ > m_elevation[currentBranch])
					{
						for (int i = 0; i < m_upholeSurveyDepths.length; i++)
						{
							double elev = m_elevation[0] - m_upholeSurveyDepths[i]; 
							double vel = m_upholeSurveyVels[i]; 
							if ((currentZ > elev) && (elev > m_elevation[currentBranch]))
							{
								double time = 1000 * (currentZ - elev) / vel;
								//
								timeToLowestRefractor += time;
								currentZ = elev;
								iLastValidDepth = i;
							}
						}
					}
					//
					// from bottom of last uphole survey sample to end of interval
					//
					if ((currentZ > m_elevation[currentBranch]) && (iLastValidDepth >= 0))
					{
						// The remaining gap to the top of layer 1 uses the last sample's velocity;
						// if no sample lay inside the interval, this branch adds no time.
						double vel = m_upholeSurveyVels[iLastValidDepth];
						double time = 1000 * (currentZ - m_elevation[currentBranch]) / vel;
						timeToLowestRefractor += time;
						currentZ = m_elevation[currentBranch];
					}
				}
				else
				{
					// Non-uphole layers use one velocity per layer, taken from the layer above the
					// boundary.
					if (currentZ > m_elevation[currentBranch]) 
					{
						double time = 1000 * (currentZ - m_elevation[currentBranch]) / m_velocity[currentBranch-1];
						timeToLowestRefractor += time;
						currentZ = m_elevation[currentBranch];
					}
				}
			}
			}
			//
		//---------------------------------------------------
		// Constant velocity below lowest layer
		//---------------------------------------------------
		//
			double timeToDatum ;
			// This term is negative when the datum is above the top of the deepest layer, which
			// subtracts the time already counted below the datum.
			timeToDatum = 1000 * (m_elevation[iMaxLayer] - intermediateDatum) / m_velocity[iMaxLayer];

		//---------------------------------------------------
		// Finally, sum all of the times (in ms).
		//---------------------------------------------------
		//
			double totalTime = timeToWaterBottom + timeToLowestRefractor + timeToDatum;
			// The sign is flipped, so a datum below the start gives a negative static.
			return -(float)totalTime;
	    } catch (Exception e) 
	    {
	      ExceptionMonitor.add(e);
	      throw e;
	    }
	  }
	  /**
	   * Older layer-index variant of the start-to-datum time, built on findLayer. Besides the
	   * time, it moves the shared m_startZ to the water bottom when there is water, which
	   * prepValues resets for the next row.
	   */
	  protected float computeTimeFromStartToIntermediate_Old(double finalZ) throws Exception
	  {
	    try {
	      float timeStart;
	      float timeFinal;
	      float timeMiddle;
	      //
	      // if there is water, compute time from start to water bottom
	      //
	      float timeToWaterBottom = 0;
	      // If the start is above the water bottom, the water velocity is used; otherwise the
	      // signed distance up to the water bottom is timed at the layer-0 velocity.
	      if (m_waterDepth >= 1) 
	      {
	    	  		double waterBottomZ = m_elevation[0] - m_waterDepth;
	    	  	  if (m_startZ > waterBottomZ)
	    	  	  {
	    	  		  timeToWaterBottom = (float) (1000 * ( m_startZ - waterBottomZ) / m_waterVel); 
	    	  	  }
	    	  	  else
	    	  	  {
	    	  		  timeToWaterBottom = (float) (1000 * ( m_startZ - waterBottomZ) / m_velocity[0]); 
	    	  	  }
	    	  	  m_startZ = waterBottomZ; 
	      }
	      // Layer indexes grow with depth, so startLayer <= finalLayer means the datum is at or
	      // below the start's layer.
	      int startLayer = findLayer(m_startZ);
	      int finalLayer = findLayer(finalZ);

	      // When both points are in one layer, the signed difference over that layer's velocity is
	      // the time.
	      if (startLayer == finalLayer)
	      {
	    	  	return (float) (1000 * (finalZ - m_startZ) / m_velocity[finalLayer]);
	      }
	      else
	      if (startLayer <= finalLayer)     // start,   layer,   layer,  final
	      {
	    	  	// Start-layer time runs to the top of the next layer, middle layers use their full
	    	  	// thickness, and final-layer time runs from that layer's top down to the datum.
	    	  	float timeFinal1  = (float) (1000 * ( m_elevation[finalLayer] - finalZ) / m_velocity[finalLayer]) ;  // rest of the way
	    	  	float timeStart1  = (float) (1000 * ( m_startZ - m_elevation[startLayer + 1]) / m_velocity[startLayer]) ;  // rest of the way
	    	  	float timeMiddle1 = 0;

	    	  	for (int layer = startLayer + 1; layer < finalLayer; layer++)
	    	  	{
	    	  		float time = (float) (1000 * ( m_elevation[layer] - m_elevation[layer+1]) / m_velocity[layer]) ;
	    	  		timeMiddle1 += time;
	    	  	}
	    	  	return -(timeMiddle1 + timeStart1 + timeFinal1 + timeToWaterBottom);
	      }
	      else  //   final,   layer,   layer,   start
	      {
	    	  	// Datum above the start: times run upward from the start to the top of its layer
	    	  	// and from the base of the datum's layer to the datum.
	    	  	timeStart = (float) (1000 * (m_elevation[startLayer] - m_startZ) / m_velocity[startLayer]);  // start to bottom of layer
	    	  	timeFinal = (float) (1000 * (finalZ - m_elevation[finalLayer + 1]) / m_velocity[finalLayer]); // top of layer to final

	    	  	timeMiddle = 0;
	    	  	for (int layer = finalLayer + 1; layer < startLayer; layer++)
	    	  	{
	    	  		float time = (float) (1000 * ( m_elevation[layer] - m_elevation[layer+1]) / m_velocity[layer]) ;
	    	  		timeMiddle += time;
	    	  	}
	      }
	      return timeMiddle + timeStart + timeFinal ;
	    } catch (Exception e) 
	    {
	      ExceptionMonitor.add(e);
	      throw e;
	    }
	  }
	  //
	  //=====================================================================================
	  //
	  public void computeStatics() throws Exception
	  {
	  	// Full run that must follow this order: reset, intermediate datum, intermediate statics,
	  	// final datum (and smoothing), final shift, averaging shift, then writing the statics
	  	// column to the geometry database. Any failure is logged and rethrown.
	  	try {
		RefractionStaticsProject refractionProject = RefractionStaticsProject.singleton();
		// Must be set before computeIntermediateStatics, which reads m_waterVel for the water
		// column time.
		m_waterVel = refractionProject.getWaterVelocity();
		//
		//	clear existing datums 
		//
		_model.setColumnValue_Double("Datum_Final", -999999.0); 
		// Both datum columns get a placeholder before recomputation, and the static column is then
		// created or zeroed on both tables.
		_model.setColumnValue_Double("Datum_Intermediate", -999999.0); 
		setStaticToZero(_model.getReceiverTable());
		setStaticToZero(_model.getSourceTable());
		//
		//=====================================================
		//	Intermediate datum 
		//=====================================================
		//
		if (IntermediateDatum == IMB_IntermediateDatumEnum.FixedDepth)
		{
			// The branch order decides the method; any other enum value, which here is
			// FixedElevation, falls to the final else and gets a constant datum.
			computeIntermediateDatum_FixedDepth(_model.getReceiverTable());
			computeIntermediateDatum_FixedDepth(_model.getSourceTable());
		}
		else
		if (IntermediateDatum == IMB_IntermediateDatumEnum.Surface)
		{
			computeIntermediateDatum_SmoothedSurface();
		}
		else
		if (IntermediateDatum == IMB_IntermediateDatumEnum.LayerSurface)
		{
			if (!Intermediate_SmoothRefractor)
			{
				computeIntermediateDatum_RefractorSurface(_model.getReceiverTable());
				computeIntermediateDatum_RefractorSurface(_model.getSourceTable());
			}
			else
			{
				computeIntermediateDatum_SmoothedRefractorSurface();
			}
		}
		else
			_model.setColumnValue_Double("Datum_Intermediate", Intermediate_FixedElevation);
		//
		_model.geometryDatabase().writeColumnContentsToDatabase(_model.getSourceTable(),   "Datum_Intermediate");
		_model.geometryDatabase().writeColumnContentsToDatabase(_model.getReceiverTable(), "Datum_Intermediate");

		//
		//	compute the intermediate statics 
		//
		computeIntermediateStatics(_model.getSourceTable());
		computeIntermediateStatics(_model.getReceiverTable());
		//
		//=====================================================
		//	final datum (may be smoothed)
		//=====================================================
		//
		m_sumStatic = 0;
		// The running sum is reset here because computeFinalStatics_FromIntermediateDatum adds to
		// it across both tables.
		m_sumValid = 1e-40;
		if (FinalDatum == IMB_FinalDatumEnum.FixedElevation)
		{
			computeFinalDatum_FixedElevation(_model.getReceiverTable());
			computeFinalDatum_FixedElevation(_model.getSourceTable());
		}
		else
		{
			computeFinalDatum_FixedDepth(_model.getReceiverTable());
			computeFinalDatum_FixedDepth(_model.getSourceTable());
			//
			//	smooth the final Datum
			//
			if (Final_FixedDepthSmoothRadius > 3)
			{
				// Smoothing runs only above a radius of 3, and it must finish before the final
				// statics read Datum_Final.
				_model.smoothColumn("Datum_Final", -99999999.0, Final_FixedDepthSmoothRadius, PolygonUsage.NotUsed);
			}
		}
		_model.geometryDatabase().writeColumnContentsToDatabase(_model.getSourceTable(),   "Datum_Final");
		_model.geometryDatabase().writeColumnContentsToDatabase(_model.getReceiverTable(), "Datum_Final");
		//
		//	compute the final statics; this must be done after the final datum is smoothed 
		//
		computeFinalStatics_FromIntermediateDatum(_model.getReceiverTable());
		computeFinalStatics_FromIntermediateDatum(_model.getSourceTable());
	    //
	    //
	    //	Final static shift
	    //
		m_averageStatic = m_sumStatic / m_sumValid;
		// The average covers only unkilled rows from both tables and is then subtracted from every
		// row, killed ones included.
		if (ShiftMethod == DelayTimeModel_StaticsInfo.FinalShiftMethod.ZeroMean)
		{
			subtractAverage(_model.getReceiverTable());
			subtractAverage(_model.getSourceTable());
		}
		if (ShiftMethod == DelayTimeModel_StaticsInfo.FinalShiftMethod.TieToAnother)
		{
			// The tie is skipped silently when the source table lacks the tie column.
			if (_model.getSourceTable().column_exists(TieStaticsColumn))
			{
				double avg = _model.computeAverage(TieStaticsColumn, -1.0E20, 1.0E20);
				// For example, a tie average of 12 and an average here of 5 give a shift of +7 ms
				// on every source and receiver.
				double shift = (avg - m_averageStatic);
				addShift(_model.getSourceTable(), (float) shift);
				addShift(_model.getReceiverTable(), (float) shift);
			}
			
		}
		//
		_model.geometryDatabase().writeColumnContentsToDatabase(_model.getReceiverTable(), ColumnName);
		_model.geometryDatabase().writeColumnContentsToDatabase(_model.getSourceTable(),   ColumnName);
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}
	  }
	  //
	  protected void computeEffectiveRepVel(Table_Abstract table)
	  {
	  // Derives, per row, the velocity that would carry the path between the two datums in the
	  // time stat + Time_Intermediate: v = 1000 * |id - fd| / |stat + timeInt|. For example,
	  // datums 40 and 50 with a 20 ms total give 500. The result goes to a newly appended
	  // EffectiveRepVel column.
	  try {
		    int indexTI = table.column_indexOfColumn("Time_Intermediate");
		    int indexS = table.column_indexOfColumn(ColumnName);
		    int indexID = table.column_indexOfColumn("Datum_Intermediate");
		    int indexFD = table.column_indexOfColumn("Datum_Final");
		    int indexEV = table.column_append("EffectiveRepVel", DataType.Float);

		    for (int row = 0; row < table.row_count(); row++)
		    {
		    	  float timeInt = table.getFloat(row, indexTI);
		    	  float stat = table.getFloat(row, indexS);
		    	  float id = table.getFloat(row, indexID);
		    	  float fd = table.getFloat(row, indexFD);
		    	  float t = Math.abs(stat + timeInt);
		    	  // When stat + timeInt is 0, float division gives Infinity, or NaN when the
		    	  // datums are also equal, rather than an exception.
		    	  float v = 1000.0f * Math.abs(id - fd) / t;
		    	  table.putFloat(row, indexEV, v);
		    }
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  	}

	  }
	  /**
	   * Writes Final_FixedElevation to every row; it still calls prepIndices so that
	   * m_indexDatumFinal points into this table.
	   */
	  public void computeFinalDatum_FixedElevation(Table_Abstract table) throws Exception
	  {
	  try {
		    prepIndices(table);

		    for (int row = 0; row < table.row_count(); row++)
		    {
		    	  table.putDouble(row, m_indexDatumFinal, Final_FixedElevation);
		    }
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}

	  }
	  /**
	   * Places the final datum at Final_FixedDepth below each row's surface elevation; e.g.
	   * surface 120 and depth 15 give 105.
	   */
	  public void computeFinalDatum_FixedDepth(Table_Abstract table) throws Exception
	  {
	  try {
		    prepIndices(table);

		    for (int row = 0; row < table.row_count(); row++)
		    {
			      prepValues(table, row);
			      double surface = table.getDouble(row, m_indexZ[0]);
			      m_datumFinal = surface - Final_FixedDepth;
			      table.putDouble(row, m_indexDatumFinal, m_datumFinal);
		    }
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}

	  }
	  /**
	   * Adds to each row's intermediate static the time between the two datums at the replacement
	   * velocity, and collects the sum and count over rows not flagged Killed for the later
	   * averaging shift.
	   */
	  public void computeFinalStatics_FromIntermediateDatum(Table_Abstract table) throws Exception
	  {
	  	try {
		    prepIndices(table);
		    //
		    float maxStatic = -1.0e6f;
		    float minStatic =  1.0e6f;
		    int numHuge = 0;
		    int indexKilled = table.column_indexOfColumn("Killed");

		    for (int row = 0; row < table.row_count(); row++)
		    {
		    	  prepValues(table, row);
			      // Example: intermediate datum 40, final datum 50, replacement velocity 1000 give
			      // 1000 * 10 / 1000 = +10 ms.
			      double shift = 1000 * (m_datumFinal - m_datumIntermediate) / Final_ReplacementVelocity; 
		    	  float currentStatic = table.getFloat(row, m_indexStatic);
		    	  float totalStatic = currentStatic + (float) shift;
		    	  {
		    		  // Requires a Killed column; killed rows still get the shift but are left out
		    		  // of the average.
		    		  if (!table.getBool(row, indexKilled))
		    		  {
				    	  m_sumStatic += totalStatic;
				    	  m_sumValid += 1.0;
		    		  }
		    	  }
		    	  table.putFloat(row, m_indexStatic, totalStatic);
		    }
		      String s = String.format("computeFinalStatics_FromIntermediateDatum %f  to %f   %d", minStatic, maxStatic, numHuge);
      System.out.println(s);

	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}

	  }
	  /**
	   * Adds the same shift to the static of every row, with no check on the Killed flag.
	   */
	  public void addShift(Table_Abstract table, float shift) throws Exception
	  {
	  	try {
		    prepIndices(table);

		    for (int row = 0; row < table.row_count(); row++)
		    {
		    	  float stat = table.getFloat(row, m_indexStatic);
		    	  stat += shift;
		    	  table.putFloat(row, m_indexStatic, stat);
		    }
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}

	  }
	  /**
	   * Subtracts the average computed by computeStatics, so m_averageStatic must be set before
	   * this is called.
	   */
	  public void subtractAverage(Table_Abstract table) throws Exception
	  {
	  	try {
		    prepIndices(table);

		    for (int row = 0; row < table.row_count(); row++)
		    {
		    	  float stat = table.getFloat(row, m_indexStatic);
		    	  stat -= (float) m_averageStatic;
		    	  table.putFloat(row, m_indexStatic, stat);
		    }
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}

	  }
	  /**
	   * Copies the chosen refractor's elevation into Datum_Intermediate on both tables, smooths it
	   * across the model, then moves it down by Intermediate_DownwardDistance.
	   */
	  public void computeIntermediateDatum_SmoothedRefractorSurface() throws Exception
	  {
	  	try {
	  	RefractionStaticsProject.singleton();
	  		
		//========================================================================================
			computeIntermediateDatum_RefractorSurface(_model.getReceiverTable());
			computeIntermediateDatum_RefractorSurface(_model.getSourceTable());
		
		    double smoothRadius = Intermediate_SmoothRadius;
		    // The radius is clamped to at least 1, so a zero or negative setting still leads to a
		    // smoothing call.
		    smoothRadius = Math.max(smoothRadius, 1);
			_model.smoothColumn("Datum_Intermediate", -99999999.0, smoothRadius, PolygonUsage.NotUsed);
			
			double downShift = Intermediate_DownwardDistance;
			// The shift is negated, so a positive downward distance lowers the datum.
			_model.shiftColumnValue_Double("Datum_Intermediate", -downShift);
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}
	  }

	  /**
	   * Same sequence as the smoothed refractor method, but it starts from the surface elevation
	   * and uses the surface-specific radius and downward distance.
	   */
	  public void computeIntermediateDatum_SmoothedSurface() throws Exception
	  {
	  	try {
		//========================================================================================
	  	RefractionStaticsProject.singleton();
	  		
			computeIntermediateDatum_Surface(_model.getReceiverTable());
			computeIntermediateDatum_Surface(_model.getSourceTable());
			//
			//	uses the surface-specific smooth radius and downward distance
			//
		    double smoothRadius = Intermediate_SurfaceSmoothRadius;
		    smoothRadius = Math.max(smoothRadius, 1);
			_model.smoothColumn("Datum_Intermediate", -99999999.0, smoothRadius, PolygonUsage.NotUsed);
			
			double downShift = Intermediate_SurfaceDownwardDistance;
			_model.shiftColumnValue_Double("Datum_Intermediate", -downShift);
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}
	  }

	  /**
	   * Copies each row's Elevation value into Datum_Intermediate without any smoothing or shift.
	   */
	  public void computeIntermediateDatum_Surface(Table_Abstract table) throws Exception
	  {
	  	try {
	    	  int indexDatum = table.column_indexOfColumn("Datum_Intermediate");
		      int indexSurface = table.column_indexOfColumn("Elevation");
	
		      //
		      for (int row = 0; row < table.row_count(); row++)
		      {
		    	  double surface = table.getDouble(row, indexSurface);
		    	  table.putDouble(row, indexDatum, surface);
		      }
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}

	  }

	  /**
	   * Copies the elevation column of the chosen refractor into Datum_Intermediate for every row.
	   */
	  public void computeIntermediateDatum_RefractorSurface(Table_Abstract table) throws Exception
	  {
	  	try {
	    	  int indexDatum = table.column_indexOfColumn("Datum_Intermediate");
		      // Refractor numbers start at 1: refractor 1 reads layer 0's elevation column, which
		      // prepIndices treats as the top of layer 1.
		      int iLayer = Intermediate_RefractorNumber - 1;
		      String sColumn = _model.getColumnName(iLayer, LayerDataType.Elevation);
		      int indexSurface = table.column_indexOfColumn(sColumn);

		      for (int row = 0; row < table.row_count(); row++)
		      {
		    	  double surface = table.getDouble(row, indexSurface);
		    	  table.putDouble(row, indexDatum, surface);
		      }
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}

	  }
	  /**
	   * Per row: loads the values, then stores the negated time to that row's intermediate datum
	   * in the static column, replacing the zeros from setStaticToZero.
	   */
	  public void computeIntermediateStatics(Table_Abstract table) throws Exception
	  {
	  	try {
		    prepIndices(table);
		      for (int row = 0; row < table.row_count(); row++)
		      {
			      prepValues(table, row);
		      	 float time = computeTimeFromStartToIntermediate_New(m_datumIntermediate);
			      table.putFloat(row, m_indexStatic, time);
		      }

	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}

	  }
	  //
	  //=====================================================================================
	  //
	  public void computeIntermediateDatum_FixedDepth(Table_Abstract table) throws Exception
	  {
	  	try {
	    prepIndices(table);

	    int indexDatum = table.column_indexOfColumn("Datum_Intermediate");
	      int indexSurface = table.column_indexOfColumn(Pecos.getColNameElev(0));

	      //
	      for (int row = 0; row < table.row_count(); row++)
	      {
	    	  double surface = table.getDouble(row, indexSurface);
	    	  // Example: surface 120 and fixed depth 15 give an intermediate datum at 105.
	    	  double intermediateDepth = surface - Intermediate_FixedDepth; //  offset from surface
	    	  table.putDouble(row, indexDatum, intermediateDepth);
	      }
	  	} catch (Exception e) 
	  	{
	  		ExceptionMonitor.add(e);
	  		throw e;
	  	}
	  }
	  /**
	   * Obtains the static column through column_append and writes 0 to every row, so later passes
	   * start from zero.
	   */
	  protected void setStaticToZero(Table_Abstract table) throws Exception
	  {
		  try {
	  		int indexStatic = table.column_append(ColumnName, DataType.Float);
	  		for (int row = 0; row < table.row_count(); row++)
	  		{
	  			table.putFloat(row, indexStatic, 0);
	  		}

		  }catch (Exception e) 
			{
				ExceptionMonitor.add(e);
				throw e;
			}
	  
	  }
		//
}
