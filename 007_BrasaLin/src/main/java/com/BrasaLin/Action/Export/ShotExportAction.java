/*
 * Exports shots and their traces from the active refraction project to a space-separated text
 * file. Each row of the shot table that is not flagged as skipped and passes the optional polygon
 * filter has its shot ensemble loaded and, if `recomputeEnsemble` is set, its delay headers
 * recomputed. The row is then written as one shot line, followed by one line for each trace that
 * passes the filter and has a positive delay. Callers set the public fields before calling
 * `execute`. All column names, header keys and output tokens are taken by index from a string
 * table built once in the static initializer.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ShotExportAction extends ActionBase{
	/**
	 * Holds 29 entries filled by the static block in decoding order, so every index used below
	 * depends on that order.
	 */
	private static final String[] _lookupStrings;
	public boolean applyFilter;
	public PolygonPaintable filter;
	public String filePath;

	public boolean recomputeEnsemble;
	public double timeNear;
	public double timeMid;
	public double timeFar;
	public double rangeStart;
	public double rangeEnd;
	protected DelayTimeCalculator delayCurveNear;
	protected DelayTimeCalculator delayCurveFar;
	/**
	 * Static, so it is shared by every instance and read by `SubdirectoryExportAction` through
	 * `getCurrentShots`; the static initializer resets it to null.
	 */
	private static RefractionProject[] currentShots;

	@Override
	public boolean execute(IProgressMonitor monitor){

		//  copy project list from calling thread
		RefractionProject[] allProjects = getCurrentShots();

		try{

			ParameterTree p = parameters;
			p.string_get(_lookupStrings[0], _lookupStrings[24]);

			//  setup the current project - individual project headers not needed here
			RefractionProject project = RefractionProject.getActiveProject();

			double xVel = 0;
			double yVel = 0;

			Ensemble values_ens = new Ensemble();

			Table_Abstract st = project.shotTable();

			// Column indices are looked up once and reused for every row.
			int shotIndex = st.column_indexOfColumn(_lookupStrings[20]);
			int shotSkip = st.column_indexOfColumn(_lookupStrings[1]);
			int shotOffset = st.column_indexOfColumn(_lookupStrings[5]);
			int shotElevation = st.column_indexOfColumn(_lookupStrings[17]);
			int shotLabel = st.column_indexOfColumn(_lookupStrings[7]);
			// -9999 marks an optional column as absent; the `>= 0` tests below then write a fixed
			// fallback token instead of a value.
			int shotSx=-9999;
			int shotSy=-9999;
			if(st.column_exists(_lookupStrings[9]))
				shotSx = st.column_indexOfColumn(_lookupStrings[21]);
			if(st.column_exists(_lookupStrings[4]))
				shotSy = st.column_indexOfColumn(_lookupStrings[12]);

			double offset = 0;
			double elevation = 0;
			boolean addit = true;
			// Opened once for the whole run, replacing any existing file; it is closed after the
			// last row.
			BufferedWriter roads = new BufferedWriter(new FileWriter(filePath));
			for(int j = 0;j < st.row_count();++j){

				offset = st.getDouble(j, shotOffset);
				elevation = st.getDouble(j, shotElevation);

				//  keep the shot unless the filter rejects it
				addit = true;
				// The filter takes effect only when `applyFilter` is true and a polygon is set;
				// with `applyFilter` true but a null filter, every shot is kept.
				if(applyFilter){

					if(filter != null)
						addit = filter.contains(offset, elevation);

				}

				if(addit && !st.getBool(j, shotSkip)){

					//  get data for this shot index
					int shot = st.getInt(j, shotIndex);
					// One ensemble is reused for every shot, so it is cleared before loading to
					// keep the previous shot's traces out.
					values_ens.clearTraces(false);
					project.ensemble_Shot(values_ens, shot, false);

					if(recomputeEnsemble)
						computeDelayHeaders(values_ens);

					// Shot line layout: token, shot number, offset, elevation, label, then sx and
					// sy or their fallback tokens, each followed by a space.
					roads.write(_lookupStrings[25]);
					roads.write(Integer.toString(shot) + " ");
					roads.write(st.getString(j, shotOffset) + " ");
					roads.write(st.getString(j, shotElevation) + " ");
					roads.write(st.getString(j, shotLabel) + " ");
					if(shotSx >= 0)
						roads.write(st.getString(j, shotSx) + " ");
					else
						roads.write(_lookupStrings[28]);

					if(shotSy >= 0)
						roads.write(st.getString(j, shotSy) + " ");
					else
						roads.write(_lookupStrings[8]);
					roads.newLine();

					// Header indices are looked up again for each shot because each loaded
					// ensemble carries its own dictionary.
					EnsembleHeaderDictionary dict = values_ens.dictionary();
					dict.getEntryIndex(_lookupStrings[11], _lookupStrings[1]);
					int traceIndex = dict.getEntryIndex(_lookupStrings[11], _lookupStrings[18]);
					int traceOffset = dict.getEntryIndex(_lookupStrings[11], _lookupStrings[10]);
					int traceElevation = dict.getEntryIndex(_lookupStrings[11], _lookupStrings[16]);
					int traceLabel = dict.getEntryIndex(_lookupStrings[11], _lookupStrings[7]);
					int traceDelay = dict.getEntryIndex(_lookupStrings[24], _lookupStrings[6]);

					//  write only traces with positive delay times
					for(int mb = 0;mb < values_ens.traceCount();++mb){

						EnsembleTrace t = values_ens.trace(mb);

						// get data
						float delay = t.header().getFloat(traceDelay);
						offset = t.header().getDouble(traceOffset);
						elevation = t.header().getFloat(traceElevation);

						//  keep the trace unless the filter rejects it
						addit = true;
						if(applyFilter){
							if(filter != null)
								addit = filter.contains(offset, elevation);
						}

						//  check if need culling
						if(!addit || !(delay > 0)){
							continue;
						}

						// Trace line layout: token, trace id, offset, elevation, label, delay,
						// each followed by a space.
						roads.write(_lookupStrings[15]);
						int traceID = t.header().getInt(traceIndex);
						roads.write(Integer.toString(traceID) + " ");
						roads.write(t.header().getString(traceOffset) + " ");
						roads.write(t.header().getString(traceElevation) + " ");
						roads.write(t.header().getString(traceLabel) + " ");
						roads.write(t.header().getString(traceDelay) + " ");
						roads.newLine();

					}
				}

				// Reported after the row is handled, so 20 rows give 0, 5, … 95; the loop never
				// reports 100.
				monitor.setPercentDone(100.0 * j / st.row_count());

				// Check to see if the user has cancelled the job
				if (cancelled){
					// A huge index fails the loop test on the next pass, so the loop ends early
					// and the writer is still closed.
					j = 100000000;
				}
			}
			roads.close();

		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			hasError = true;
			errorMessage = ex.getMessage();
			return false;
		}

		return true;
	}

	/**
	 * Defaults: `rangeStart` -100 and `rangeEnd` -800 give a second-layer thickness of 700. The
	 * filter is off and the project is read but not modified.
	 */
	public ShotExportAction(){
		recomputeEnsemble = false;
		timeNear = 3000;
		timeMid = 6000;
		timeFar = 8000;
		rangeStart = -100;
		rangeEnd = -800;
		delayCurveNear = new DelayTimeCalculator();
		delayCurveFar = new DelayTimeCalculator();
		applyFilter = false;
		filter = null;

		requiresProject = true;

		actionName = _lookupStrings[22];
		modifiesProject = false;
		actionType = 512;
	}

	@Override
	protected void initialize()
	{
	}

	/**
	 * Writes one value per trace into a header slot. The value is the smallest of three
	 * candidates: the elevation scaled by `timeNear`, and two candidates scaled by `timeMid` and
	 * `timeFar` with calculator delays added. Errors are logged and swallowed, so `execute` goes
	 * on writing whatever headers the ensemble holds.
	 */
	protected void computeDelayHeaders(Ensemble ens){

		//  copy project list from calling thread
		RefractionProject[] allProjects = getCurrentShots();

		try{

			// Both calculators get the same velocities; they differ only in the first-layer
			// thickness set per trace below.
			delayCurveNear.layerCount = 2;
			delayCurveNear.velocities[0] = timeNear;// near field
			delayCurveNear.velocities[1] = timeMid;// mid field
			delayCurveNear.velocities[2] = timeFar;// far field

			delayCurveFar.layerCount = 2;
			delayCurveFar.velocities[0] = timeNear;// near field
			delayCurveFar.velocities[1] = timeMid;// mid field
			delayCurveFar.velocities[2] = timeFar;// far field


			ens.dictionary().getEntryIndex(_lookupStrings[23], _lookupStrings[3]);
			int gx = ens.dictionary().getEntryIndex(_lookupStrings[11], _lookupStrings[14]);
			ens.dictionary().getEntryIndex(_lookupStrings[19], _lookupStrings[1]);
			int gy = ens.dictionary().getEntryIndex(_lookupStrings[2], _lookupStrings[7]);
			int hDelay = ens.dictionary().getEntryIndex(_lookupStrings[26], _lookupStrings[27]);
			int hElevation = ens.dictionary().getEntryIndex(_lookupStrings[24], _lookupStrings[13]);


			for (int i = 0; i < ens.traceCount(); i++)
			{
				Column_Abstract hdr = ens.trace(i).header();
				float z = (float)hdr.getDouble(hElevation);

				// set offset from near field
				delayCurveNear.thicknesses[0] = hdr.getDouble(gy) - rangeStart;
				delayCurveNear.thicknesses[1] = rangeStart - rangeEnd;

				// compute delay
				float dt_nearSrc = (float)delayCurveNear.delayTime(2 - 1);
				float dt_midSrc = (float)delayCurveNear.delayTime(3 - 1);

				// set offset from far field
				delayCurveFar.thicknesses[0] = hdr.getDouble(gx) - rangeStart;
				delayCurveFar.thicknesses[1] = rangeStart - rangeEnd;

				// compute delay
				float dt_nearRec = (float)delayCurveFar.delayTime(1);
				float dt_midRec = (float)delayCurveFar.delayTime(2);

				// take the min from the three slopes
				float min_slope = 1000.0F * z / (float)timeNear;

				// check middle slope against minimum
				float mid_depth = 1000.0F * z / (float)timeMid + dt_nearSrc + dt_nearRec;
				min_slope = (float)Math.min(min_slope, mid_depth);

				// check far slope against minimum
				float far_depth = 1000.0F * z / (float)timeFar + dt_midSrc + dt_midRec;
				min_slope = (float)Math.min(min_slope, far_depth);

				// save value in trace header
				hdr.putFloat(hDelay, min_slope);
			}

		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public static void setCurrentShots(RefractionProject[] currentShots) {
		ShotExportAction.currentShots = currentShots;
	}

	public static RefractionProject[] getCurrentShots() {
		return currentShots;
	}

	//  decode the lookup strings
	static
	{

		// Builds the string table from two encoded blocks. Each block is read in chunks whose
		// length comes from the character that follows the previous chunk. Every character is
		// XORed with the block key combined with a mask picked by its position mod 7. Each result
		// is interned and stored in order of decoding.
		String decoded[] = new String[29];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\004';
		setCurrentShots((RefractionProject[])null);
		int pos = -1;
		int key = 67;
		boolean lastBlock = false;
		while (true)
		{
			// Starting at -1 makes the first chunk begin at 0. Later, this skips the length
			// character that `pos += chunkLength` lands on.
			pos++;
			char chars[] = data.substring(pos, pos + chunkLength).toCharArray();
			for (int i2 = 0; i2 < chars.length; i2++)
			{
				int mask = key;
				switch (i2 % 7)
				{
				case 0: // '\0'
					mask ^= 0x59;
					break;

				case 1: // '\001'
					mask ^= 8;
					break;

				case 2: // '\002'
					mask ^= 0x5d;
					break;

				case 3: // '\003'
					mask ^= 0x49;
					break;

				case 4: // '\004'
					mask ^= 0x36;
					break;

				case 5: // '\005'
					mask ^= 0x5a;
					break;

				default:
					mask ^= 0x6d;
					break;
				}
				chars[i2] = (char)(chars[i2] ^ mask);
			}

			String value = (new String(chars)).intern();
			decoded[count++] = value;
			// Characters remain in this block, so the next chunk length is read and decoding
			// continues.
			if ((pos += chunkLength) < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}
			// The first time a block runs out, decoding switches to the second block with its own
			// key and chunk length; the second time, the loop ends.
			if (lastBlock)
				break;

			//  second encoded block
			data = "";
			dataLength = data.length();
			chunkLength = '\b';
			pos = -1;
			key = 92;
			lastBlock = true;
		}
		_lookupStrings = decoded;
	}
}
