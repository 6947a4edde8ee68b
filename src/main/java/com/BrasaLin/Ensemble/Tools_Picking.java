package com.BrasaLin.Ensemble;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.MoveoutTrendData;
import com.BrasaLin.Refraction.PickEvent;
import com.BrasaLin.Refraction.RefractionStaticsProject;

/**
<b><h3>Functions for picking first arrivals - static methods only</h3></b>

*/

public class Tools_Picking
{

/**
* remove all picks that significantly deviate from true travel time */
@SuppressWarnings("unused") public static void killPicksUsingTrendLines(Ensemble Ens, String PickName, float MaxDeviancy)
{
	// Picks farther than MaxDeviancy from the trend-line time are set to -9999. Already killed
	// picks stay killed. Errors here and in every method below go to ExceptionMonitor, and the
	// work is cut short with the header possibly partly updated.
	try {
		MoveoutTrendData TrendData = null;
		if (RefractionStaticsProject.singleton().valid()) {
			TrendData = RefractionStaticsProject.singleton().moveoutTrendData();
			if (TrendData.numValidLocations(true) < 1)
				TrendData = null;
		}
		if (TrendData == null)
			return;
		
		int PickEntry = Ens.dictionary().addEntry("Trace", PickName, DataType.Float);
		int CdpXEntry = Ens.dictionary().getEntryIndex("Trace", "CdpX");
		int CdpYEntry = Ens.dictionary().getEntryIndex("Trace", "CdpY");
		int OffsetEntry = Ens.dictionary().getEntryIndex("Trace", "Offset");	

		for (int n = 0; n < Ens.traceCount(); n++) {
			Column_Abstract Header = Ens.trace(n).header(); 
			float Pick = Header.getFloat(PickEntry);
			double CdpX = Header.getDouble(CdpXEntry);
			double CdpY = Header.getDouble(CdpYEntry);	
			float Offset = Header.getFloat(OffsetEntry);
			float PickTrend = TrendData.getTime(CdpX, CdpY, Offset, true);
			float Diff = Math.abs(PickTrend - Pick);
			if (Diff > MaxDeviancy)
				Header.putFloat(PickEntry, -9999);
		}
		
	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}

/**
* keeps picks only in the specified time window */
public static void killPicksOutsideTimeWindow(Ensemble Ens, String PickName, float CenterTime, float TimeWindow)
{
	// The window is centred on CenterTime in the shifted time frame. Limits are inclusive. With
	// CenterTime 500, a shifted first sample of 100 and a TimeWindow of 50, picks from 350 to 450
	// are kept.
	try {
		int PickEntry = Ens.dictionary().addEntry("Trace", PickName, DataType.Float);

		for (int t = 0; t < Ens.traceCount(); t++) {
			EnsembleTrace Trace = Ens.trace(t);
			FloatArrayWrapper LocalFloatData = Trace.data();
			float Pick = Trace.header().getFloat(PickEntry);
			float ShiftedCenter = CenterTime - LocalFloatData.getFirstSampleCoord_WithShifts();
			float LimitTop = ShiftedCenter + TimeWindow;
			float LimitBot = ShiftedCenter - TimeWindow;
			if (Pick > LimitTop || Pick < LimitBot)
				Trace.header().putFloat(PickEntry, -9999);			
		}
		
	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}


// -------------------------------- RECEIVER LINE CALCULATIONS ----------------------------------------------------

/*
	For a single receiver line predict each pick from its neighbours using the trend line velocity to find the valid picks.
	If enough valid picks exist, the invalid picks are replaced by distance weighted predictions from nearby valid picks,
	snapped to the requested event.
*/
protected static void minimizeDeviancy_RecLine(Ensemble Ens, String PickName, PickEvent PickType)
{
	// Works on one receiver line. Every neighbour test below relies on the sort by PointNumber and
	// PointIndex, so that trace n-1 and n+1 sit next to trace n along the line. Without a trend
	// line that has at least one valid location, nothing is changed.
	try {

		// bounds on significance
		final int MinNumToFix = 4;
		final float AllowedError = 15;
		final float SmoothingLimit = 300.0f;
		
		// get trend line object
		MoveoutTrendData TrendData = null;
		if (RefractionStaticsProject.singleton().valid()) {
			TrendData = RefractionStaticsProject.singleton().moveoutTrendData();
			if (TrendData.numValidLocations(true) < 1)
				TrendData = null;
		}
		if (TrendData == null)
			return;
				
		int PickEntry = Ens.dictionary().addEntry("Trace", PickName, DataType.Float);
		int CdpXEntry = Ens.dictionary().getEntryIndex("Trace", "CdpX");
		int CdpYEntry = Ens.dictionary().getEntryIndex("Trace", "CdpY");
		int OffsetEntry = Ens.dictionary().getEntryIndex("Trace", "Offset");
	    float[] TempDataArray = new float[3];
		
		// sort by receiver point along the line
		Ens.sortInt(0, "Receiver", "PointNumber", "Receiver", "PointIndex");
		
		int n;
		
		// identify killed picks
		for (n = 0; n < Ens.traceCount(); n++) {
			Ens.trace(n).pickData().PickValid = false;
			Ens.trace(n).pickData().GoodEdge = false;
			Ens.trace(n).pickData().SetToKilled = false;
			// Any value below -100 counts as killed, which covers the -9999 marker. Killed traces
			// still get filled below, so they can support their neighbours, but they are reset at
			// the end.
			float Pick = Ens.trace(n).header().getFloat(PickEntry);
			if (Pick < -100)
				Ens.trace(n).pickData().SetToKilled = true;
		}
		
		// the end traces of the receiver line are not tested here, they start invalid
		// and can later be validated as edges next to a valid trace
		int nTracesOkay = 0;

		// using intervals along receiver line obtain time predictions and detect bad picks
		for (n = 1; n < Ens.traceCount()-1; n++) {
			// Only interior traces are tested here. Both neighbours must exist for the two-sided
			// test.
			Column_Abstract Header = Ens.trace(n).header(); 
			Column_Abstract LeftHeader = Ens.trace(n - 1).header(); 
			Column_Abstract RightHeader = Ens.trace(n + 1).header(); 
			double CdpX = Header.getDouble(CdpXEntry);
			double CdpY = Header.getDouble(CdpYEntry);			
			float Pick = Header.getFloat(PickEntry);
			float LeftPick = LeftHeader.getFloat(PickEntry);
			float RightPick = RightHeader.getFloat(PickEntry);
			float CurrentOffset = Header.getFloat(OffsetEntry);
			float LeftCurrentOffset = LeftHeader.getFloat(OffsetEntry);
			float RightCurrentOffset = RightHeader.getFloat(OffsetEntry);
			float PickTrend = TrendData.getTime(CdpX, CdpY, CurrentOffset, true);
			float Velocity = TrendData.getVelocity(CdpX, CdpY, CurrentOffset);
			// Predicts the neighbour's pick from this pick, moving along the trend velocity. For
			// example, offsets 1000 and 1050 with velocity 2000 give 1000 * 50 / 2000 = 25 added
			// to Pick.
			float PredPickLeft = Pick + 1000 * (LeftCurrentOffset - CurrentOffset) / Velocity;
			float PredPickRight = Pick + 1000 * (RightCurrentOffset - CurrentOffset) / Velocity;
			float LeftDiff = Math.abs(PredPickLeft - LeftPick);
			float RightDiff = Math.abs(PredPickRight - RightPick);
			// A trace is valid only if both neighbours agree with its prediction within 15, and
			// its own pick lies within 300 of the trend time.
			if (LeftDiff < AllowedError && RightDiff < AllowedError && Math.abs(Pick - PickTrend) < SmoothingLimit) {
				nTracesOkay ++;
				Ens.trace(n).pickData().PickValid = true;
				Ens.trace(n).pickData().GoodEdge = false; // not default edges
			}
		}		
		
		// if reasonable number of good picks exist then use them to calculate the bad ones
		if (nTracesOkay >= MinNumToFix && nTracesOkay < Ens.traceCount()) {
			
			// allow good edges to be valid also
			int nTracesOkay2 = nTracesOkay;
			// Runs once, so a trace becomes an edge only beside a trace that passed the test
			// itself. The GoodEdge check stops edges from chaining along the line.
			for (n = 0; n < Ens.traceCount(); n++) {
				boolean valid = Ens.trace(n).pickData().PickValid;
				int index = n - 1;
				if (!valid && index >= 0 && index < Ens.traceCount() && Ens.trace(index).pickData().PickValid && Ens.trace(index).pickData().GoodEdge == false) {
					Ens.trace(n).pickData().PickValid = true;
					Ens.trace(n).pickData().GoodEdge = true;
					valid = true;
					nTracesOkay2 ++;
				}
				index = n + 1;
				if (!valid && index >= 0 && index < Ens.traceCount() && Ens.trace(index).pickData().PickValid && Ens.trace(index).pickData().GoodEdge == false) {
					Ens.trace(n).pickData().PickValid = true;
					Ens.trace(n).pickData().GoodEdge = true;
					valid = true;
					nTracesOkay2 ++;
				}
			}
			nTracesOkay = nTracesOkay2;
			// All picks are valid, so there is nothing to fill. Header values have not been
			// touched at this point.
			if (nTracesOkay >= Ens.traceCount())
				return; // impossible but lets be paranoid
				
			// start traversal use in-line predictions to obtain invalid pick values
			boolean KeepGoingOn = true;
			// Each pass fills only invalid traces that touch a valid one, so fills spread outward
			// from the good picks. A fill early in a pass can support the next trace in the same
			// pass. The loop ends after a pass that finds no invalid trace. This needs at least
			// one valid trace, which the MinNumToFix check guarantees.
			while (KeepGoingOn) {
				KeepGoingOn = false;
				for (n = 0; n < Ens.traceCount(); n++) {
					if (Ens.trace(n).pickData().PickValid == false) {

						// Set even when the trace is skipped below, so another pass follows.
						KeepGoingOn = true;

						// only fix picks that are next to a valid pick in this pass
						boolean FixPick = false;
						if (n >= 1)
							FixPick = FixPick || Ens.trace(n - 1).pickData().PickValid;
						if (n < Ens.traceCount() - 1)
							FixPick = FixPick || Ens.trace(n + 1).pickData().PickValid;
						if (!FixPick)
							continue;

						// limit the prediction to neighbouring traces along the line
						int TotalDeltaNum = 5;
						// The window is at most 5 traces either side, clipped to the line ends.
						int MinIndex = Math.max(0, n - TotalDeltaNum);
						int MaxIndex = Math.min(Ens.traceCount() - 1, n + TotalDeltaNum);
						
						// have valid edge so lets commence to some pick predictions
						// predicted values are weighted around by distance and working in absolute offset space only
						Column_Abstract Header = Ens.trace(n).header();
						double CdpX = Header.getDouble(CdpXEntry);
						double CdpY = Header.getDouble(CdpYEntry);			
						float Offset = Header.getFloat(OffsetEntry);
						// The velocity at the trace being filled is used for every contributing
						// prediction.
						float Velocity = TrendData.getVelocity(CdpX, CdpY, Offset);
						
						// now use absolute offset to predict a pick
						double SumPick = 0;
						// The tiny start avoids division by zero. FixPick already ensures at least
						// one valid trace lies inside the window.
						double SumWt = 1.0e-40;
						for (int j = MinIndex; j <= MaxIndex; j++) {
							boolean okay = Ens.trace(j).pickData().PickValid;
							if (!okay)
								continue; // these cant be used, so CONTINUE
							// predict based on this offset and dist
							Column_Abstract HeaderTemp = Ens.trace(j).header(); 
							float OffsetTemp = HeaderTemp.getFloat(OffsetEntry);
							float PickTemp = HeaderTemp.getFloat(PickEntry);
							float PickPred = PickTemp + 1000 * (Offset - OffsetTemp) / Velocity;	
							double CdpXTemp = HeaderTemp.getDouble(CdpXEntry);
							double CdpYTemp = HeaderTemp.getDouble(CdpYEntry);		
							double DiffX = CdpX - CdpXTemp;
							double DiffY = CdpY - CdpYTemp;
							// This is the squared distance in CDP coordinates, not the distance
							// itself.
							double Dist = DiffX * DiffX + DiffY * DiffY;
							// The weight is 1 at the same CDP, 0.5 when the squared distance is
							// 100 (a separation of 10), and it falls off from there.
							double DistWt = 100 / (100 + Dist);
							SumPick += DistWt * PickPred;
							SumWt += DistWt;
						}
						float Pick = (float)(SumPick / SumWt); // our best guess
						
						// set to pick
						Header.putFloat(PickEntry, Pick);
						
						// then find exact pick that matches the event type
						FloatArrayWrapper LocalFloatData = Ens.trace(n).data();
						// Traces of 10 samples or fewer keep the weighted guess without snapping.
						if (LocalFloatData.length() > 10) {
							float FirstSampleTime = LocalFloatData.getFirstSampleCoord_Initial();
							float SampleInterval = LocalFloatData.getSampleInterval();
							// Converted with the unshifted first-sample time. Line 253 converts
							// back with the same value, so the pick stays in that frame.
							float StartSample = (Pick - FirstSampleTime) / SampleInterval;
							if (TempDataArray.length != LocalFloatData.length())
								TempDataArray = new float[LocalFloatData.length()]; // yuck, but makes a copy for our immediate needs
							LocalFloatData.copyToArray(TempDataArray);
							float GoodSample = getNearestEvent(TempDataArray, TempDataArray.length, PickType, StartSample, false);
							if (GoodSample > -9999)
								Pick = FirstSampleTime + SampleInterval * GoodSample; // new best guess
							Header.putFloat(PickEntry, Pick); // update pick
						}
						
						// mark as valid so it can support further predictions
						Ens.trace(n).pickData().PickValid = true;
					}
				}
			}
			
			// just before exiting set all killed values back
			for (n = 0; n < Ens.traceCount(); n++)
				if (Ens.trace(n).pickData().SetToKilled) {
					// Killed picks were filled only as stepping stones. They leave as -9999. This
					// runs only when the fill branch ran.
					Ens.trace(n).header().putFloat(PickEntry, -9999);
				}
		}
	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}

/**
* use functions appropriate to minimize line delta when possible */
public static void minimizeDeviancy(Ensemble Ens, String PickName, PickEvent PickType)
{
	// Splits by receiver LineNumber. Each group is processed on its own.
	try {

		// split the ensemble into receiver lines
		EnsembleGroupManager EnsGroupMan = new EnsembleGroupManager();
		EnsGroupMan.setParentEnsemble(Ens);
		EnsGroupMan.prepareGroupsBasedOnInteger("Receiver", "LineNumber");
		
		for (int i = 0; i < EnsGroupMan.GroupList.size(); i++) {
			// Lines with fewer than 10 traces are left unchanged.
			Ensemble EnsLine = EnsGroupMan.GroupList.get(i).GroupEnsemble;
			// minimize deviancy here based on line deviancy
			if (EnsLine.traceCount() >= 10)
				minimizeDeviancy_RecLine(EnsLine, PickName, PickType);
		}
		
	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}

// ---------------------------------------- PICKING DEFIANS ---------------------------------------------------

/**
* pick absolute height of peak or trough in each trace, if below threshold to total range then pick earliest event* 
* where threshold is a decimal value like 0.7 to imply that any event < 70% of max peak amplitude will be rejected
* can use if the operation is supposed to pick just the absolutely maximum peak or trough but this is irrespective of its amplitude  
*/
@SuppressWarnings("unused") public static void makeThresholdPicks(Ensemble Ens, String PickName, PickEvent PickType, 
float Threshold, boolean ApplyTimeLimits, float CenterTime, float TimeWindow, boolean ApplyOffsetLimits, double MinOff, double MaxOff)
{
	// Short or bad traces get -9999. With no Offset column, the offset limits are dropped.
	try {
		int PickEntry = Ens.dictionary().addEntry("Trace", PickName, DataType.Float);
		
		int OffsetEntry = -9999;
		if (ApplyOffsetLimits) {
			if (Ens.dictionary().containsEntry("Trace", "Offset"))
				OffsetEntry = Ens.dictionary().getEntryIndex("Trace", "Offset");
			else
				ApplyOffsetLimits = false;
		}
		
		float[] TempDataArray = new float[3];
		int nFunky = 0;
		int nOK = 0;
		
		for (int n = 0; n < Ens.traceCount(); n++) {
			EnsembleTrace Trace = Ens.trace(n);
			FloatArrayWrapper LocalFloatData = Trace.data();
			if (LocalFloatData.length() < 10 || Trace.traceOkay() == false) {
				Trace.header().putFloat(PickEntry, -9999);
				continue;
			}
			
			boolean bPick = true;
			if (ApplyOffsetLimits) {
				double Offset = Trace.header().getDouble(OffsetEntry);
				bPick = bPick && (Offset >= MinOff && Offset <= MaxOff);
			}
			
			// traces outside the offset limits keep their existing pick
			if (bPick) {
				float FirstSampleTimeInitial = LocalFloatData.getFirstSampleCoord_Initial();
				float FirstSampleTimeCurrent = LocalFloatData.getFirstSampleCoord_WithShifts();
				float SampleInterval = LocalFloatData.getSampleInterval();
				if (TempDataArray.length != LocalFloatData.length())
					TempDataArray = new float[LocalFloatData.length()]; // yuck, but makes a copy for our immediate needs
				LocalFloatData.copyToArray(TempDataArray);
				// The centre sample uses the shifted first sample, while the pick is converted
				// back with the initial one. The int cast truncates toward zero.
				int CenterSample = (int)((CenterTime - FirstSampleTimeCurrent) / SampleInterval);
				int nTimeWindow = (int)(TimeWindow / SampleInterval);
				float GoodSample = getThreshold(TempDataArray, PickType, Threshold, ApplyTimeLimits, CenterSample, nTimeWindow);
				float Pick = FirstSampleTimeInitial + SampleInterval * GoodSample;
				Trace.header().putFloat(PickEntry, Pick);
				if (Pick > 1)
					nOK ++;
				else
					nFunky ++;
			}
		}
	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}

/**
* return the percentage of energy in the window from min to maximum time specified */
public static void energyInWindow(Ensemble Ens, String PickName, float Time1, float Time2)
{
	// Stores, as a percentage from 0 to 100, the sum of absolute amplitudes between Time1 and
	// Time2 relative to the whole trace.
	try {
		int PickEntry = Ens.dictionary().addEntry("Trace", PickName, DataType.Float);

		float[] TempDataArray = new float[3];
		for (int n = 0; n < Ens.traceCount(); n++) {
			EnsembleTrace Trace = Ens.trace(n);
			FloatArrayWrapper LocalFloatData = Trace.data();
			if (LocalFloatData.length() < 10) {
				Trace.header().putFloat(PickEntry, -9999);
				continue;
			}		

			float FirstSampleTimeInitial = LocalFloatData.getFirstSampleCoord_Initial();
			float SampleInterval = LocalFloatData.getSampleInterval();
			if (TempDataArray.length != LocalFloatData.length())
				TempDataArray = new float[LocalFloatData.length()]; // yuck, but makes a copy for our immediate needs
			LocalFloatData.copyToArray(TempDataArray);
			
			// Adding 0.5 before truncation rounds to the nearest sample for non-negative values.
			// Min is clamped to 0 and Max to the last sample. If Max falls below Min, the result
			// is 0.
			int Min = (int)(0.5f + (Time1 - FirstSampleTimeInitial) / SampleInterval);
			Min = Math.max(Min , 0);
			int Max = (int)(0.5f + (Time2 - FirstSampleTimeInitial) / SampleInterval);
			Max = Math.min(Max , LocalFloatData.length() - 1);
			
			// The tiny start makes an all-zero trace give 0 instead of dividing by zero.
			double TotalSum = 1e-60;
			for (int k = 0; k < LocalFloatData.length(); k++) 
				TotalSum += Math.abs(TempDataArray[k]);
			
			double Sum = 0;
			for (int k = Min; k <= Max; k++) 
				Sum += Math.abs(TempDataArray[k]);
			
			float Pick = (float)(100 * Sum / TotalSum);
			Trace.header().putFloat(PickEntry, Pick);
		}
	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}

/**
* pick absolute height of peak or trough in each trace, and set the time when is lower threshold to the absolute max */
public static void makeAmplitudeOnsetPicks(Ensemble Ens, String PickName, float Threshold, boolean ApplyTimeLimits, float CenterTime, float TimeWindow)
{
	try {
		int PickEntry = Ens.dictionary().addEntry("Trace", PickName, DataType.Float);
				
		float[] TempDataArray = new float[3];
		for (int n = 0; n < Ens.traceCount(); n++) {
			EnsembleTrace Trace = Ens.trace(n);
			FloatArrayWrapper LocalFloatData = Trace.data();
			if (!Trace.traceOkay() || LocalFloatData.length() < 10) {
				Trace.header().putFloat(PickEntry, -9999);
				continue;
			}
						
			float FirstSampleTimeInitial = LocalFloatData.getFirstSampleCoord_Initial();
			float FirstSampleTimeCurrent = LocalFloatData.getFirstSampleCoord_WithShifts();
			float SampleInterval = LocalFloatData.getSampleInterval();
			if (TempDataArray.length != LocalFloatData.length())
				TempDataArray = new float[LocalFloatData.length()]; // yuck, but makes a copy for our immediate needs
			LocalFloatData.copyToArray(TempDataArray);
			// The window is in shifted time. The returned onset is converted with the unshifted
			// first sample.
			int CenterSample = (int)((CenterTime - FirstSampleTimeCurrent) / SampleInterval);
			int nTimeWindow = (int)(TimeWindow / SampleInterval);
			float GoodSample = getAmplitudeOnset(TempDataArray, Threshold, ApplyTimeLimits, CenterSample, nTimeWindow);
			float Pick = FirstSampleTimeInitial + SampleInterval * GoodSample;
			Trace.header().putFloat(PickEntry, Pick);
		}
	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}

/**
* starting from the peak nearest an input pick, set the time when the amplitude is lower than threshold times that peak */
public static void makeAmplitudeOnsetPicks_Snap(Ensemble Ens, String PrePickName, String PickName, float Threshold)
{
	try {
		int PickEntry = Ens.dictionary().addEntry("Trace", PickName, DataType.Float);
		
		int InputEntry = Ens.dictionary().addEntry("Trace", PrePickName, DataType.Float);
				
		float[] TempDataArray = new float[3];
		for (int n = 0; n < Ens.traceCount(); n++) {
			EnsembleTrace Trace = Ens.trace(n);
			FloatArrayWrapper LocalFloatData = Trace.data();
			
			float InputPick = Trace.header().getFloat(InputEntry);
			// Input picks below 1 count as missing.
			if (InputPick < 1 || Trace.traceOkay() == false || LocalFloatData.length() < 10) {
				Trace.header().putFloat(PickEntry, -9999);
				continue;
			}
			
			// non-shifted find sample closest to onset
			float FirstSampleTimeInitial = LocalFloatData.getFirstSampleCoord_Initial();
			float FirstSampleTimeCurrent = LocalFloatData.getFirstSampleCoord_WithShifts();
			float SampleInterval = LocalFloatData.getSampleInterval();
			float InputSample = (InputPick - FirstSampleTimeInitial) / SampleInterval;
			if (TempDataArray.length != LocalFloatData.length())
				TempDataArray = new float[LocalFloatData.length()]; // yuck, but makes a copy for our immediate needs
			LocalFloatData.copyToArray(TempDataArray);
			
			float GoodSample = getAmplitudeOnset_Snap(TempDataArray, Threshold, InputSample); // search only closest peak as onset
			float Pick = FirstSampleTimeInitial + SampleInterval * GoodSample;
			Trace.header().putFloat(PickEntry, Pick);
		}
	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}

/**
* shift the user picks and snap them to the nearest peak or trough in each trace
*/
public static void shiftUserPicks(Ensemble Ens, PickEvent PickType, float Shift)
{
	try {
		int PickEntry = Ens.dictionary().addEntry("Trace", "FBP_User", DataType.Float);
		
		float[] TempDataArray = new float[3];
		for (int n = 0; n < Ens.traceCount(); n++) {
			EnsembleTrace Trace = Ens.trace(n);
			
			FloatArrayWrapper LocalFloatData = Trace.data();
			float UserPickBefore = Trace.header().getFloat(PickEntry);
			// Only picks above -1000 are shifted, so -9999 markers stay.
			if (UserPickBefore > -1000) {
				
				float UserPickAfter = UserPickBefore + Shift;

				float FirstSampleTimeInitial = LocalFloatData.getFirstSampleCoord_Initial();
				float SampleInterval = LocalFloatData.getSampleInterval();
				if (TempDataArray.length != LocalFloatData.length())
					TempDataArray = new float[LocalFloatData.length()]; // yuck, but makes a copy for our immediate needs
				LocalFloatData.copyToArray(TempDataArray);
				float NearestSample = (UserPickAfter - FirstSampleTimeInitial) / SampleInterval;
				float GoodSample = -9999;
				if (PickType == PickEvent.Trough)
					GoodSample = getNearestTrough(TempDataArray, TempDataArray.length, NearestSample, false);
				else if (PickType == PickEvent.Peak)
					GoodSample = getNearestPeak(TempDataArray, TempDataArray.length, NearestSample, false);
				else
					GoodSample = getShiftedPickNoSnap(TempDataArray, TempDataArray.length, NearestSample, true);
				float Pick = LocalFloatData.getFirstSampleCoord_Initial() + SampleInterval * GoodSample;
				Trace.header().putFloat(PickEntry, Pick);
			}
			
		}
	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}

/**
* pick nearest peak or trough in each trace
*/
public static void pickEventNearestTime(Ensemble Ens, String PickName, PickEvent PickType, float DesiredPickTime, boolean BranchUsesOnly, int SelectedBranch)
{
	try {
		// Same as the overload below with snapping on.
		pickEventNearestTime(Ens, PickName, PickType, DesiredPickTime, BranchUsesOnly, SelectedBranch, true);
	} catch(Exception e) {
		ExceptionMonitor.add(e);
	}
}

/**
* pick nearest peak or trough in each trace
*/
public static void pickEventNearestTime(Ensemble Ens, String PickName, PickEvent PickType, float DesiredPickTime, boolean BranchUsesOnly, int SelectedBranch, boolean Snap)
{
	try {
		int nFunky = 0;
		int nOK = 0;
		
		int PickEntry = Ens.dictionary().addEntry("Trace", PickName, DataType.Float);
		
		int iBranchDelayEnt = -9999;
		// Without a Branch_DelayTime column, branch filtering is turned off.
		if (Ens.dictionary().containsEntry("Trace", "Branch_DelayTime"))
			iBranchDelayEnt = Ens.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
		else
			BranchUsesOnly = false;
				
		float[] TempDataArray = new float[3];
		for (int n = 0; n < Ens.traceCount(); n++) {
			EnsembleTrace Trace = Ens.trace(n);
							
			FloatArrayWrapper LocalFloatData = Trace.data();
			
			int Branch = BranchUsesOnly ? Trace.header().getInt(iBranchDelayEnt) : 0;
			boolean BranchOkay = true;
			if (BranchUsesOnly) {
				// SelectedBranch 0 accepts any branch of 1 or more.
				if (SelectedBranch == 0) {
					BranchOkay = (Branch >= 1);
				} else {
					BranchOkay = (Branch == SelectedBranch);
				}
			}
			
			if (Trace.traceOkay() && BranchOkay && LocalFloatData.length() >= 10) {
				
				float FirstSampleTimeCurrent = LocalFloatData.getFirstSampleCoord_WithShifts();
				float SampleInterval = LocalFloatData.getSampleInterval();
				if (TempDataArray.length != LocalFloatData.length())
					TempDataArray = new float[LocalFloatData.length()]; // yuck, but makes a copy for our immediate needs
				LocalFloatData.copyToArray(TempDataArray);
				
				// The sample is found in shifted time and converted back with the initial first
				// sample at line 576. With DesiredPickTime 200, a shifted first sample of 20, an
				// initial one of 0 and interval 2, the sample is 90 and, unsnapped, the pick is
				// 180.
				float NearestSample = (DesiredPickTime - FirstSampleTimeCurrent) / SampleInterval;
				float GoodSample = NearestSample;
				if (Snap) {
					if (PickType == PickEvent.Trough)
						GoodSample = getNearestTrough(TempDataArray, TempDataArray.length, NearestSample, false);
					else 
						GoodSample = getNearestPeak(TempDataArray, TempDataArray.length, NearestSample, false);
				}	
				float Pick = LocalFloatData.getFirstSampleCoord_Initial() + SampleInterval * GoodSample;
				if (Pick < 1)
					nFunky ++;
				else
					nOK ++;
				Trace.header().putFloat(PickEntry, Pick);
			} else {
				Trace.header().putFloat(PickEntry, -9999);
			}
			
		}
		
		// Printed only when some picks land below 1.
		if (nFunky > 0)
			System.out.println("pickEventNearestTime " + nOK + " " + nFunky);
	} catch(Exception e) {
		ExceptionMonitor.add(e);
	}
}

// ----------------------------------- CORE SEARCH METHODS -------------------------------------------------------

/**
* searches for ABSOLUTE earliest event that meets the threshold ratio, which is a decimal value like 0.7 to imply that any event < 70% of max peak amplitude will be rejected*/
public static float getThreshold(float[] DataArray, PickEvent PickType, float Threshold, boolean ApplyTimeLimits, int CenterSample, int nTimeWindow)
{
	try {		
		if (PickType == PickEvent.Peak)
			return getThresholdPeak(DataArray, Threshold, ApplyTimeLimits, CenterSample, nTimeWindow);
		else if (PickType == PickEvent.Trough)
			return getThresholdTrough(DataArray, Threshold, ApplyTimeLimits, CenterSample, nTimeWindow);
		else
			return -9999;
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return -9999;
	}
}

/**
 * The threshold is a ratio of the largest positive sample over the whole trace, even when time
 * limits apply. It returns the first peak inside the window that reaches it. For example, a
 * maximum of 10 and a ratio of 0.7 need a peak of at least 7. If no peak qualifies, the largest
 * sample inside the window is snapped instead.
 */
public static float getThresholdPeak(float[] DataArray, float Threshold, boolean ApplyTimeLimits, int CenterSample, int nTimeWindow)
{
	try {		
		// Starting just above zero means a trace with no positive sample returns -9999.
		float Max = 1.0e-20f;
		float MaxLimited = 1.0e-20f;
		float PeakSample = -9999;
		float PeakSampleLimited = -9999;
		int Min = 1;
		int Max0 = DataArray.length - 2;

		for (int n = Min; n <= Max0; n++) {
			if (DataArray[n] > Max) {
				PeakSample = n;
				Max = DataArray[n];
			}
		}
		if (ApplyTimeLimits) {
			int TempMin = CenterSample - nTimeWindow;
			Min = Math.max(Min, TempMin);
			int TempMax = CenterSample + nTimeWindow;
			Max0 = Math.min(Max0, TempMax);				
		}
		for (int n = Min; n <= Max0; n++) {
			if (DataArray[n] > MaxLimited) {
				PeakSampleLimited = n;
				MaxLimited = DataArray[n];
			}
		}
		if (PeakSample < 0)
			return -9999;
		
		Threshold = Max * Threshold; // set threshold as ratio to peak

		for (int n = Min; n <= Max0; n++) {
			boolean IsPeak1 = (DataArray[n] >= DataArray[n - 1] && DataArray[n] > DataArray[n + 1]);
			boolean IsPeak2 = (DataArray[n] > DataArray[n - 1] && DataArray[n] >= DataArray[n + 1]);
			boolean IsPeak0 = IsPeak1 || IsPeak2;
			boolean IsPeak = IsPeak0 && (DataArray[n] >= Threshold);
			if (IsPeak)
				return getNearestPeak(DataArray, DataArray.length, n, false);
		}
		
		return getNearestPeak(DataArray, DataArray.length, PeakSampleLimited, false); // best local ratio peak
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return -9999;
	}
}

/**
 * Onset of the largest positive sample inside the window. It is the first sample in the window
 * that reaches Threshold times that maximum, interpolated linearly from the sample before.
 */
public static float getAmplitudeOnset(float[] DataArray, float Threshold, boolean ApplyTimeLimits, int CenterSample, int nTimeWindow)
{
	try {		
		float Max = 1.0e-20f;
		float PeakSample = -9999;
		
		int Min = 1;
		int Max0 = DataArray.length - 2;
		
		if (ApplyTimeLimits) {
			int TempMin = CenterSample - nTimeWindow;
			Min = Math.max(Min, TempMin);
			int TempMax = CenterSample + nTimeWindow;
			Max0 = Math.min(Max0, TempMax);				
		}

		for (int n = Min; n <= Max0; n++) {
			if (DataArray[n] > Max) {
				PeakSample = n;
				Max = DataArray[n];
			}
		}
		
		if (PeakSample < 0)
			return -9999;
		
		Threshold = Max * Threshold; // set threshold as ratio to peak

		// Sample 0 is checked before the window limits, so it can be returned even when it lies
		// outside them.
		if (DataArray[0] >= Threshold)
			return 0;

		for (int n = Min; n <= Max0; n++) {
			if (DataArray[n] >= Threshold) {
				// use interpolation to go partial shots
				double ratio = (Threshold - DataArray[n - 1]) / (DataArray[n] - DataArray[n - 1]);
				return (n - 1 + (float)ratio);
			}
		}
		
		return -9999;
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return -9999;
	}
}

/**
 * Finds the local maximum of any sign closest to InputSample. On equal distance, the earlier one
 * wins. It then walks back to where the amplitude drops to Threshold times that maximum.
 */
public static float getAmplitudeOnset_Snap(float[] DataArray, float Threshold, float InputSample)
{
	try {		
		float Max = 1.0e-20f;
		int Min = 1;
		int Max0 = DataArray.length - 2;
		
		// go purely for the peak closest to the pick
		int NearestEvent = -99999;
		float MinDist = 1.0e6f;
		for (int n = Min; n <= Max0; n++) {
			boolean IsPeak1 = (DataArray[n] > DataArray[n - 1] && DataArray[n] >= DataArray[n + 1]);
			boolean IsPeak2 = (DataArray[n] >= DataArray[n - 1] && DataArray[n] > DataArray[n + 1]);
			boolean IsPeak = (IsPeak1 || IsPeak2);
			if (!IsPeak)
				continue;
			float Dist = Math.abs(n - InputSample);
			if (Dist < MinDist) {
				Max = DataArray[n];
				NearestEvent = n;
				MinDist = Dist;
			}
		}
		
		if (NearestEvent < 0)
			return -9999;
		
		Threshold = Max * Threshold; // set threshold as ratio to peak

		if (DataArray[0] >= Threshold)
			return 0;

		for (int n = NearestEvent; n >= 1; n--) {
			// Interpolates between the crossing sample and the one after it.
			if (DataArray[n] <= Threshold) {
				// use interpolation to go partial shots
				double ratio = (Threshold - DataArray[n]) / (DataArray[n + 1] - DataArray[n]);
				return (n + (float)ratio);
			}
			// stop at a local minimum before the peak
			if (n <= NearestEvent -1 && DataArray[n] > DataArray[n+1])
				return 0.5f + n;
		}
		
		return -9999;
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return -9999;
	}
}


/**
 * Mirror of the peak search using negative values. The threshold is a ratio of the most negative
 * sample. Candidates must lie strictly inside the limited range. If none qualifies, the result is
 * -9999.
 */
public static float getThresholdTrough(float[] DataArray, float Threshold, boolean ApplyTimeLimits, int CenterSample, int nTimeWindow)
{
	try {		
		float Min = -1.0e-20f;
		float MinLimit = -1.0e-20f;
		float TroughSample = -9999;
		float TroughSampleLimit = -9999;
		int Min0 = 1;
		int Max0 = DataArray.length - 2;
		int MinLimited = 1;
		int MaxLimited = DataArray.length - 2;

		for (int n = Min0; n <= Max0; n++) {
			if (DataArray[n] < Min) {
				TroughSample = n;
				Min = DataArray[n];
			}
		}
		if (ApplyTimeLimits) {
			int TempMin = CenterSample - nTimeWindow;
			MinLimited = Math.max(MinLimited, TempMin);
			int TempMax = CenterSample + nTimeWindow;
			MaxLimited = Math.min(MaxLimited, TempMax);	
		}
		
		for (int n = Min0; n <= Max0; n++) {
			if (DataArray[n] < MinLimit) {
				MinLimit = DataArray[n];
				TroughSampleLimit = n;
			}
		}

		if (TroughSample < 0)
			return -9999;
		
		Threshold = Min * Threshold; // set threshold as ratio to nadir

		for (int n = Min0; n <= Max0; n++) {
			boolean IsTrough1 = (DataArray[n] <= DataArray[n - 1] && DataArray[n] < DataArray[n + 1]);
			boolean IsTrough2 = (DataArray[n] < DataArray[n - 1] && DataArray[n] <= DataArray[n + 1]);
			boolean IsTrough0 = IsTrough1 || IsTrough2;
			boolean IsTrough = IsTrough0 && (DataArray[n] <= Threshold);
			if (n > MinLimited && n < MaxLimited && IsTrough)
				return getNearestTrough(DataArray, DataArray.length, n, false);
		}
		
		return -9999;
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return -9999;
	}
}

/**
 * NoEvent returns DesiredStartSample unchanged. Types other than Peak, Trough and NoEvent give
 * -9999.
 */
public static float getNearestEvent(float[] DataArray, int nWrapperDataLength, PickEvent PickType, float DesiredStartSample, boolean AllowInSampleEvents)
{
	try {
		if (PickType == PickEvent.Peak)
			return getNearestPeak(DataArray, nWrapperDataLength, DesiredStartSample, AllowInSampleEvents);
		else if (PickType == PickEvent.Trough)
			return getNearestTrough(DataArray, nWrapperDataLength, DesiredStartSample, AllowInSampleEvents);
		else if (PickType == PickEvent.NoEvent)
			return getShiftedPickNoSnap(DataArray, nWrapperDataLength, DesiredStartSample, AllowInSampleEvents);
		else
			return -9999; // unsupported event type
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return -9999;
	}
}

/**
 * Returns the fractional sample of the negative trough closest to DesiredStartSample, or -9999
 * when there is none. With AllowInSampleEvents, troughs of any sign count. On equal distance, the
 * earlier trough wins.
 */
public static float getNearestTrough(float[] DataArray, int nWrapperDataLength, float DesiredStartSample, boolean AllowInSampleEvents)
{
	try {		
		float MinDist = 1.0e7f;
		float NearestTrough = -9999;
		
		// Clipping to the array length keeps the n + 1 reads inside the array.
		nWrapperDataLength = Math.min(nWrapperDataLength, DataArray.length);
		for (int n = 1; n < nWrapperDataLength - 1; n++) {
			boolean IsTrough1 = (DataArray[n] <= DataArray[n - 1] && DataArray[n] < DataArray[n + 1]);
			boolean IsTrough2 = (DataArray[n] < DataArray[n - 1] && DataArray[n] <= DataArray[n + 1]);
			boolean IsTrough0 = IsTrough1 || IsTrough2;
			boolean IsTrough = IsTrough0 && (DataArray[n] < 0);
			
			if (IsTrough || (IsTrough0 && AllowInSampleEvents)) {
			
				// parabolic minimization
				float a = (0.5f * (DataArray[n + 1] + DataArray[n - 1])) - DataArray[n];
				float b = (0.5f * (DataArray[n + 1] - DataArray[n - 1]));
				float c = DataArray[n];
				// Vertex of the parabola through samples n-1, n, n+1. For samples 1, 3, 2: a =
				// -1.5, b = 0.5, shift = 0.167. So the event lies at n + 0.167, toward the larger
				// neighbour.
				float ShiftedSample = (-b) / (2 * a);
				float TroughSample = n + ShiftedSample;
				
				float Dist = Math.abs(DesiredStartSample - TroughSample);
				if (Dist < MinDist) {
					MinDist = Dist;
					NearestTrough = TroughSample;
				}
			}
		}
		
		return NearestTrough;
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return -9999;
	}
}

/**
 * Mirror of getNearestTrough for positive peaks. It has the same tie rule and the same -9999
 * result when no peak exists.
 */
public static float getNearestPeak(float[] DataArray, int nWrapperDataLength, float DesiredStartSample, boolean AllowInSampleEvents)
{
	try {		
		float MinDist = 1.0e7f;
		float NearestPeak = -9999;
		
		nWrapperDataLength = Math.min(nWrapperDataLength, DataArray.length);
		for (int n = 1; n < nWrapperDataLength - 1; n++) {
			// One strict and one non-strict comparison let a sample beside one equal neighbour
			// count. A flat run of three or more equal samples is never a peak at its middle.
			boolean IsPeak1 = (DataArray[n] >= DataArray[n - 1] && DataArray[n] > DataArray[n + 1]);
			boolean IsPeak2 = (DataArray[n] > DataArray[n - 1] && DataArray[n] >= DataArray[n + 1]);
			boolean IsPeak0 = IsPeak1 || IsPeak2;
			boolean IsPeak = IsPeak0 && (DataArray[n] > 0);
			
			if (IsPeak || (IsPeak0 && AllowInSampleEvents)) {
			
				// parabolic minimization
				float a = (0.5f * (DataArray[n + 1] + DataArray[n - 1])) - DataArray[n];
				float b = (0.5f * (DataArray[n + 1] - DataArray[n - 1]));
				float c = DataArray[n];
				float ShiftedSample = (-b) / (2 * a);
				float PeakSample = n + ShiftedSample;
				
				float Dist = Math.abs(DesiredStartSample - PeakSample);
				if (Dist < MinDist) {
					MinDist = Dist;
					NearestPeak = PeakSample;
				}
			}
		}
		
		return NearestPeak;
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return -9999;
	}
}

/**
* search for peaks and/or troughs with subsample resolution and convert them to times
* assumes peaks is an m-long allocated array (earliest events are lowest indexed)
* and that amplitudes and peakIndices are like arrays
* returns the total number of events* 
*/
public static int getPeaksAndTroughs(boolean bGetPeaks, boolean bGetTroughs, 
	float[] DataArray, int nWrapperDataLength, 
	float fDataStartTimeShifted, float fStartTimeShifted, float fLength, float fSampleRate,
	float[] peaks, float[] amplitudes, int[] peakIndices)
{
	// Fills up to peaks.length events in increasing sample order. It keeps only those whose
	// shifted time falls inside [fStartTimeShifted, fStartTimeShifted + fLength], both ends
	// included. peakIndices must be at least as long as peaks.
	int nPeaks = 0;
	int iPeak = 0;
	try {		
		float fStopTimeShifted = fStartTimeShifted + fLength;
		
		int nMaxPeaks = peaks.length;
		// On a length mismatch the arrays are left untouched and 0 is returned.
		if (peaks.length != amplitudes.length) {
			throw(new Exception("invalid peak amplitude length"));	
		}
		// Unused slots end as time -9999, amplitude 0 and index 0.
		for (int i=0; i < peaks.length; i++) {
			peaks[i] = -9999;
			amplitudes[i] = 0;
			peakIndices[i] = 0;
		}
		
		float MinDist = 1.0e7f;
		float NearestPeak = -9999;
		
		nWrapperDataLength = Math.min(nWrapperDataLength, DataArray.length);
		for (int n = 1; n < nWrapperDataLength - 1; n++) {
			boolean IsPeak = false;
			boolean IsTrough = false;
			if (bGetPeaks) {
				boolean IsPeak1 = (DataArray[n] >= DataArray[n - 1] && DataArray[n] > DataArray[n + 1]);
				boolean IsPeak2 = (DataArray[n] > DataArray[n - 1] && DataArray[n] >= DataArray[n + 1]);
				boolean IsPeak0 = IsPeak1 || IsPeak2;
				IsPeak = IsPeak0 && (DataArray[n] > 0);
			}

			if (bGetTroughs) {
				boolean IsTrough1 = (DataArray[n] <= DataArray[n - 1] && DataArray[n] < DataArray[n + 1]);
				boolean IsTrough2 = (DataArray[n] < DataArray[n - 1] && DataArray[n] <= DataArray[n + 1]);
				boolean IsTrough0 = IsTrough1 || IsTrough2;
				IsTrough = IsTrough0 && (DataArray[n] < 0);			
			}

			if (IsPeak || IsTrough) {
				// parabolic minimization
				float a = (0.5f * (DataArray[n + 1] + DataArray[n - 1])) - DataArray[n];
				float b = (0.5f * (DataArray[n + 1] - DataArray[n - 1]));
				float c = DataArray[n];
				float ShiftedSample = (-b) / (2 * a);
				float PeakSample = n + ShiftedSample;
				
				// fSampleRate is used as the time between samples.
				float fPeakTimeShifted =  fDataStartTimeShifted + (PeakSample * fSampleRate);
				if (fPeakTimeShifted >= fStartTimeShifted && fPeakTimeShifted <= fStopTimeShifted) {
					// Events beyond the array capacity are dropped.
					if (iPeak < nMaxPeaks) {
						// Amplitude at the parabola vertex, c - b*b/(4a). For samples 1, 3, 2 this
						// gives 3 + 0.25/6 = 3.042.
						float fAmplitude = DataArray[n] - (b*b) / (4*a) ;
						peakIndices[iPeak] = n;
						peaks[iPeak] = fPeakTimeShifted;
						amplitudes[iPeak] = fAmplitude;
						iPeak += 1;
					}
				}
			}
		}
		return iPeak;
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return nPeaks;
	}
}

public static float getShiftedPickNoSnap(float[] DataArray, int nWrapperDataLength, float DesiredStartSample, boolean AllowInSampleEvents)
{
	// Snapping is skipped, so the input sample is returned as is.
	return DesiredStartSample;
}

}
