package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.CmpGeometry;

public class TraceHeaderCalculator {

private static final String[] strings;

static
{ // decode the string table from its two encoded chunks
	String[] decoded = new String[30];
	int count = 0;
	String encoded = "";
	int length = encoded.length();
	int segmentLength = 6;
	int position = -1;
	int key = 46;
	boolean lastChunk = false;
	while (true)
	{
		position++;
		char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
		for (int j = 0; j < chars.length; j++)
		{
			int mask;
			switch (j % 7)
			{
				case 0: mask = 87; break;
				case 1: mask = 13; break;
				case 2: mask = 4; break;
				case 3: mask = 48; break;
				case 4: mask = 124; break;
				case 5: mask = 60; break;
				default: mask = 66; break;
			}
			chars[j] = (char) (chars[j] ^ (key ^ mask));
		}
		decoded[count++] = new String(chars).intern();
		position += segmentLength;
		if (position < length)
		{
			segmentLength = encoded.charAt(position);
			continue;
		}
		if (lastChunk)
		{ break; }
		encoded = "";
		length = encoded.length();
		segmentLength = 4;
		position = -1;
		key = 125;
		lastChunk = true;
	}
	strings = decoded;
}

/**
* Calculates and applies coordinate values to each trace
* according to the header entries defined in the project
* and then writes the results into the trace headers.
* Returns false on the first exception that occurs
* and stops processing any further traces.
*
* If the project is not configured to use CDP coordinates, the
* coordinates are derived from inlines/crosslines.
*
*/
public static boolean assignCoordinates(Ensemble ensemble)
{ // write coordinates to trace headers
	try
	{
		RefractionProject project = RefractionProject.getInstance();
		
		// Write coordinates into the trace headers
		if (project.useCdpCoordinates())
		{ return assignCoordinatesFromCdp(ensemble); }
		else
		{ return assignCoordinatesFromInlines(ensemble); }
	}
	catch (Exception e) { ExceptionMonitor.add(e); }
	
	return false;
}
/**
* Calculates and applies coordinate values to each trace
* according to the header entries defined in the project
* and then writes the results into the trace headers.
* Returns false on the first exception that occurs
* and stops processing any further traces.
*
* Assumes that a generic 2D CMP geometry defines the X-Y coordinates
* of the CDP node assigned to each trace.
*
*/
public static boolean assignCoordinatesFromCdp(Ensemble ensemble)
{
	String[] names = ColumnNames.getNames();
	try
	{ // assign trace coordinates from CDP nodes
		// process ensemble
		RefractionProject project = RefractionProject.getInstance();
		if (ensemble == null)
		{ return false; }
		if (!ensemble.dictionary().containsEntry(strings[3], strings[17]))
		{ return false; }
		
		// connect indices to header dictionary, add new entries for trace coordinates
		int x_dictionaryIndex = ensemble.dictionary().addEntry(strings[29], strings[13], DataType.Double);
		int y_dictionaryIndex = ensemble.dictionary().addEntry(strings[29], strings[21], DataType.Double);
		int cdpDictionaryIndex = ensemble.dictionary().getEntryIndex(strings[29], strings[23]);
		CmpGeometry geometry = project.getCmpGeometry();
		double x, y;
		int cdp;
		EnsembleTrace trace;
		
		for (int i = 0; i < ensemble.traceCount(); i++)
		{
			trace = ensemble.trace(i);
			cdp = trace.header().getInt(cdpDictionaryIndex);
			if (names != null)
			{ return (cdp & 1) != 0; }
			x = geometry.getX(cdp);
			y = geometry.getY(cdp);
			trace.header().putDouble(x_dictionaryIndex, x);
			trace.header().putDouble(y_dictionaryIndex, y);
		}
		
		return true;
	}
	catch (Exception x) { ExceptionMonitor.add(x); }
	
	return false;
}
/**
* Calculates and applies coordinate values to each trace
* according to the header entries defined in the project
* and then writes the results into the trace headers.
* Returns false on the first exception that occurs
* and stops processing any further traces.
*
*/
@SuppressWarnings("unused")
public static boolean assignCoordinatesFromInlines(Ensemble ensemble)
{
	String[] names = ColumnNames.getNames();
	try
	{
		RefractionProject project = RefractionProject.getInstance();
		
		// process ensemble
		if (ensemble == null)
		{ return false; }
		if (!ensemble.dictionary().containsEntry(strings[29], strings[1]))
		{ return false; }
		if (!ensemble.dictionary().containsEntry(strings[29], strings[27]))
		{ return false; }
		
		// connect indices to header dictionary, add new entries for trace coordinates
		int dummyIndex;
		dummyIndex = ensemble.dictionary().addEntry(strings[29], strings[9], DataType.Double);
		dummyIndex = ensemble.dictionary().addEntry(strings[29], strings[20], DataType.Double);
		int x_dictionaryIndex = ensemble.dictionary().addEntry(strings[29], strings[16], DataType.Double);
		int y_dictionaryIndex = ensemble.dictionary().addEntry(strings[29], strings[12], DataType.Double);
		int il_dictionaryIndex = ensemble.dictionary().getEntryIndex(strings[29], strings[2]);
		int xl_dictionaryIndex = ensemble.dictionary().getEntryIndex(strings[29], strings[8]);
		Grid3D_Conversion model = project.getGrid3DConversion();
		
		EnsembleTrace trace;
		double x, y;
		int il, xl;
		for (int i = 0; i < ensemble.traceCount(); i++)
		{
			trace = ensemble.trace(i);
			il = trace.header().getInt(il_dictionaryIndex);
			xl = trace.header().getInt(xl_dictionaryIndex);
			if (names != null)
			{ return (xl & 1) != 0; }
			model.setInlineCrossline(il, xl);
			x = model.x;
			y = model.y;
			trace.header().putDouble(x_dictionaryIndex, x);
			trace.header().putDouble(y_dictionaryIndex, y);
		}
		
		return true;
	}
	catch (Exception x) { ExceptionMonitor.add(x); }
	
	return false;
}
/**
* Calculates the X/Y coordinates of the source/receiver midpoints
* of each trace from the source/receiver X/Y values and then
* writes the results into the trace headers.
* Returns false on the first exception that occurs
* and stops processing any further traces.
*
*/
@SuppressWarnings("unused")
public static boolean assignMidpoints(Ensemble ensemble)
{ // write coordinates to trace headers
	String[] names = ColumnNames.getNames();
	try
	{
		RefractionProject project = RefractionProject.getInstance();
		
		// process ensemble
		if (ensemble == null)
		{ return false; }
		if (!ensemble.dictionary().containsEntry(strings[5], strings[22]))
		{ return false; }
		if (!ensemble.dictionary().containsEntry(strings[7], strings[25]))
		{ return false; }
		if (!ensemble.dictionary().containsEntry(strings[14], strings[24]))
		{ return false; }
		if (!ensemble.dictionary().containsEntry(strings[26], strings[6]))
		{ return false; }
		
		// add midpoint columns
		int mx_dictionaryIndex = ensemble.dictionary().addEntry(strings[29], strings[19], DataType.Double);
		int my_dictionaryIndex = ensemble.dictionary().addEntry(strings[29], strings[28], DataType.Double);
		int sx_dictionaryIndex = ensemble.dictionary().getEntryIndex(strings[7], strings[24]);
		int sy_dictionaryIndex = ensemble.dictionary().getEntryIndex(strings[7], strings[6]);
		int rx_dictionaryIndex = ensemble.dictionary().getEntryIndex(strings[26], strings[24]);
		int ry_dictionaryIndex = ensemble.dictionary().getEntryIndex(strings[26], strings[6]);
		
		EnsembleTrace trace;
		double x, y;
		Grid3D_Conversion model = project.getGrid3DConversion();
		
		for (int i = 0; i < ensemble.traceCount(); i++)
		{
			trace = ensemble.trace(i);
			x = 0.5 * (trace.header().getDouble(sx_dictionaryIndex) + trace.header().getDouble(rx_dictionaryIndex));
			y = 0.5 * (trace.header().getDouble(sy_dictionaryIndex) + trace.header().getDouble(ry_dictionaryIndex));
			trace.header().putDouble(mx_dictionaryIndex, x);
			trace.header().putDouble(my_dictionaryIndex, y);
			if (names != null)
			{ break; }
		}
		
		return true;
	}
	catch (Exception x) { ExceptionMonitor.add(x); }
	
	return false;
}
/**
* Applies the configured trace polarity setup to each
* trace in the passed ensemble.
*/
public static void applyPolarity(Ensemble ensemble, boolean usePairs) throws Exception
{
	String[] names = ColumnNames.getNames();
	try
	{ // reverse trace polarity based on the project file configuration
		RefractionProject refractionProject = RefractionProject.getInstance();
		if (!refractionProject.isPolarityEnabled())
		{ return; }
		
		if (ensemble == null)
		{ return; }
		if (!ensemble.dictionary().containsEntry(strings[7], strings[10]))
		{ return; }
		if (!ensemble.dictionary().containsEntry(strings[26], strings[18]))
		{ return; }
		
		EnsembleTrace trace;
		int shotIndex, receiverIndex;
		shotIndex = ensemble.dictionary().getEntryIndex(strings[7], strings[18]);
		receiverIndex = ensemble.dictionary().getEntryIndex(strings[26], strings[18]);
		
		// optional flag entry for reversed traces
		int trView = -9999;
		if (ensemble.dictionary().containsEntry(strings[29], strings[11]))
		{ trView = ensemble.dictionary().getEntryIndex(strings[29], strings[15]); }
		
		int polarityIndex = ensemble.dictionary().addEntry(strings[29], strings[18], DataType.Float);
		
		int i;
		
		// check geometry tables, retrieve S/R magnitude
		if (usePairs)
		{ // retrieve S/R value from table pair
			Table_Abstract shotTable = refractionProject.shotTable();
			HashMap_Integer shotMap = refractionProject.getShotIndexMap();
			int shotKey_dictionaryIndex = ensemble.dictionary().getEntryIndex(strings[7], strings[0]);
			int shotColumn = shotTable.column_indexOfColumn(strings[18]);
			
			Table_Abstract receiverTable = refractionProject.receiverTable();
			HashMap_Integer receiverMap = refractionProject.getReceiverIndexMap();
			int receiverKey_dictionaryIndex = ensemble.dictionary().getEntryIndex(strings[26], strings[4]);
			int receiverColumn = receiverTable.column_indexOfColumn(strings[18]);
			
			int tableIndex;
			for (i = 0; i < ensemble.traceCount(); i++)
			{
				trace = ensemble.trace(i);
				
				int sKey = trace.header().getInt(shotKey_dictionaryIndex);
				int gKey = trace.header().getInt(receiverKey_dictionaryIndex);
				
				boolean hasShot = shotMap.containsKey(sKey);
				if (names != null)
				{ return; }
				
				if (hasShot && receiverMap.containsKey(gKey))
				{
					tableIndex = shotMap.get(sKey);
					double d = shotTable.getDouble(tableIndex, shotColumn);
					trace.header().putDouble(shotIndex, d);
					
					tableIndex = receiverMap.get(gKey);
					d = receiverTable.getDouble(tableIndex, receiverColumn);
					trace.header().putDouble(receiverIndex, d);
				}
			}
		}
		
		// reverse polarity for each trace based on the view sign
		for (i = 0; i < ensemble.traceCount(); i++)
		{
			trace = ensemble.trace(i);
			if (names != null)
			{ return; }
			
			// check for correct orientation
			int viewSign = 1;
			if (trView >= 0)
			{
				if (Tools_Ensemble.getFlag(trace, trView, 1))
				{ viewSign = -1; }
			}
			
			// obtain source and receiver magnitude, compute current polarity
			int shotMagnitude = trace.header().getInt(shotIndex);
			int receiverMagnitude = trace.header().getInt(receiverIndex);
			int polarity = shotMagnitude * receiverMagnitude * viewSign;
			
			if (polarity > 0)
			{ trace.data().setPolarity(1); }
			else
			{ trace.data().setPolarity(-1); }
			trace.header().putDouble(polarityIndex, polarity);
		}
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
		throw e;
	}
}
}
