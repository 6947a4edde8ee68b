/*
 * Turns ensemble trace headers into delay times and writes them to the project's shot or receiver
 * table and to the delay store. For each trace it takes one header value as the correction and
 * another as the base. Traces whose correction is not strictly between -300 and 300 are skipped.
 * The delay is the base plus the correction times a scale read from xSamples and divided by 100,
 * floored at zero. Header keys, the store key and the label, unit and key strings come from
 * lookupStrings, which is filled once when the class loads.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;

public class DelayTimeTool extends DelayTimeBase implements FrameContent
{
	public DelayTimeTool()
	{
		super(1000);
	}

	@Override
	public String getDelayKey()
	{
		return lookupStrings[1];
	}

	@Override
	public String getDelayUnit()
	{
		return lookupStrings[9];
	}

	@Override
	public String getDelayLabel()
	{
		return lookupStrings[7];
	}

	@Override
	public boolean isDelayEnabled()
	{
		return true;
	}

	@Override
	public void recalculateShotTimes()
	{
try
{
		// Requires a non-null ensemble; a failure here is logged by the catch and no values are
		// written.
		if (ensemble.traceCount() < 1)
			return;
		RefractionProject project = RefractionProject.getInstance();
		String colName = Pecos.getColNameDT(dtColumn);
		ensemble.dictionary().getEntryIndex(lookupStrings[5], lookupStrings[3]);
		// k indexes the correction header and s the base header for shot traces.
		int k = ensemble.dictionary().getEntryIndex(lookupStrings[11], lookupStrings[6]);
		int s = ensemble.dictionary().getEntryIndex(lookupStrings[14], lookupStrings[12]);
		HashMap_Integer shotMap = project.shotRowMap();
		Table_Abstract table = project.shotTable();
		// The value from xSamples is treated as a percent, so 50 becomes a scale of 0.5.
		double delayscale = .01 * Tools_Widget.extractDouble(xSamples, 50, 10, 100);
		int col = table.column_indexOfColumn(colName);
		for (int j = 0; j < ensemble.traceCount(); j++)
		{
			EnsembleTrace trace = ensemble.trace(j);
			// shotMap turns the trace's A value into the row of that shot in the shot table.
			int key = shotMap.get(trace.A);
			double adcorr = trace.header().getDouble(k);
			double basestatic = trace.header().getDouble(s);
			// NaN also fails this test, so such traces are skipped too.
			if (!(adcorr > -300 && adcorr < 300))
				continue;
			double value = basestatic+(delayscale * adcorr);
			// With scale 0.5, a base of 12 and a correction of 40 give 32, while a base of 5 and a
			// correction of -20 give -5, which becomes 0.
			value = Math.max(value, 0);
			table.putDouble(key, col, value);
			// The same value is kept in both the project table and the delay store, so the two
			// stay in step.
			getDelayStore().storeValue(lookupStrings[14],colName, trace.A, value);
		}
}
catch (Exception ex)
{
	ExceptionMonitor.add(ex);
}
	}

	@Override
	public void recalculateReceiverTimes()
	{
try
{
		if (ensemble.traceCount() < 1)
			return;
		RefractionProject project = RefractionProject.getInstance();
		String colName = Pecos.getColNameDT(dtColumn);
		ensemble.dictionary().getEntryIndex(lookupStrings[13], lookupStrings[4]);
		// i indexes the correction header and j the base header; the loop works as in
		// recalculateShotTimes but uses the receiver row map and table.
		int i = ensemble.dictionary().getEntryIndex(lookupStrings[10], lookupStrings[2]);
		int j = ensemble.dictionary().getEntryIndex(lookupStrings[8], lookupStrings[0]);
		double delayscale = .01 * Tools_Widget.extractDouble(xSamples, 50, 10, 100);
		HashMap_Integer recvMap = project.receiverRowMap();
		Table_Abstract table = project.receiverTable();
		int col = table.column_indexOfColumn(colName);
		for (int s = 0; s < ensemble.traceCount(); s++)
		{
			EnsembleTrace trace = ensemble.trace(s);
			int key = recvMap.get(trace.A);
			double adcorr = trace.header().getDouble(i);
			double basestatic = trace.header().getDouble(j);
			if (!(adcorr > -300 && adcorr < 300))
				continue;
			double value = basestatic+(delayscale * adcorr);
			value = Math.max(value, 0);
			table.putDouble(key, col, value);
			getDelayStore().storeValue(lookupStrings[8], colName, trace.A, value);
		}
}
catch (Exception ex)
{
	ExceptionMonitor.add(ex);
}
	}

	// lookup strings, decoded from two packed parts when the class loads
	private static final String lookupStrings[];

	/**
	 * Fills 15 slots from two packed parts. The first chunk has a set length, and each later
	 * chunk's length is read from the character just after the previous chunk. Each character is
	 * XORed with the part's key XORed with a mask that cycles by position mod 7. After the first
	 * part, the loop moves to the second part with key 27 and a first length of 8.
	 */
	static
	{
		String[] decoded = new String[15];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\t';
		int key = 39;
		boolean lastPart = false;
		int pos = -1;
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				int mask;
				switch (n % 7)
				{
					case 0:
						mask = 57;
						break;
					case 1:
						mask = 114;
						break;
					case 2:
						mask = 123;
						break;
					case 3:
						mask = 94;
						break;
					case 4:
						mask = 78;
						break;
					case 5:
						mask = 28;
						break;
					default:
						mask = 118;
						break;
				}
				chars[n] = (char)(chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\b';
			pos = -1;
			key = 27;
			lastPart = true;
		}
		lookupStrings = decoded;
	}
}
