/*
 * Builds a delay-time grid for one line from the first-break picks in the shared trace table.
 * Picks with status 0, on the chosen line and with usable time and offset are kept, their apparent
 * velocity is range-checked, and accepted samples go into the shared grid, which is then gridded
 * and smoothed. Each cell is turned into 1000 divided by its gridded velocity, then optionally
 * filtered and clipped. The same grid is then assigned to both shared models, which are rebuilt
 * and refreshed, and a history entry is saved for the line.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.ComputedField;
import com.BrasaLin.Refraction.RefractionSession;

public class DelayTimeCalculator extends ActionBase
{
	/**
	 * When true, gridding uses a fixed 7.0 and smoothing length 5; when false, it uses 2.0 and
	 * smoothLength.
	 */
	public boolean applyFilter = true;
	public int smoothLength = 1;
	public boolean applySmoothing = false;
	/**
	 * Used only when applySmoothing is true.
	 */
	public double smoothFactor = 2.0;
	public boolean clipValues = false;
	/**
	 * These bounds apply only when clipValues is true and are narrowed to float when passed on.
	 */
	public double minDelay = 30.0;
	public double maxDelay = 30000.0;
	
	private static final String[] TEXT;
	
	static
	{
		String[] strings = new String[7];
		// The second call resumes filling at the index the first call returned, so the two chunks
		// share one seven-entry table.
		int count = decodeStrings("", 11, 55, strings, 0);
		decodeStrings("", 8, 109, strings, count);
		TEXT = strings;
	}
	
	// Unpacks length-prefixed, XOR-masked chunks into the string table.
	private static int decodeStrings(String packed, int firstLength, int key, String[] target, int count)
	{
		int length = firstLength;
		int position = 0;
		while (true)
		{
			char[] chars = packed.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++)
				chars[index] = (char)(chars[index] ^ (key ^ mask(index)));
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= packed.length())
				return count;
			length = packed.charAt(position);
			position++;
		}
	}
	
	private static int mask(int index)
	{
		switch (index % 7)
		{
			case 0:
				return 14;
			case 1:
				return 15;
			case 2:
				return 10;
			case 3:
				return 124;
			case 4:
				return 61;
			case 5:
				return 79;
			default:
				return 83;
		}
	}
	
	public DelayTimeCalculator()
	{
		this.visible = true;
		this.title = TEXT[1];
		this.hasParameters = true;
		this.preferredWidth = 512;
		this.showProgress = false;
		this.refreshAfterRun = true;
	}
	@Override
	public boolean execute(IProgressMonitor parent)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			
			// These limits are for feet; otherwise both are divided by 3.1, giving about 129.0 and
			// 9354.8.
			double maxVelocity = 29000.0;
			double minVelocity = 400.0;
			
			if (!session.units_feet())
			{
				maxVelocity /= 3.1;
				minVelocity /= 3.1;
			}
			
			TraceTable_Huge table = DelayTimeShared.traceTable;
			
			this.parameters.string_get(TEXT[0], TEXT[5]);
			int lineIndex = this.parameters.int_get(TEXT[4], 1);
			
			// The line number is 1-based and must lie within 1..lineCount, or the run fails before
			// touching the grid.
			if ((lineIndex < 1) || (lineIndex > DelayTimeShared.lineCount))
			{
				this.errorMessage = TEXT[3];
				failed = true;
				return false;
			}
			
			ComputedField velocityModel = DelayTimeShared.delayGrid;
			
			// Clearing first keeps samples from an earlier run out of this line's grid.
			velocityModel.clear();
			
			// Counts picks whose apparent velocity falls outside the accepted range
			int first = 0;
			
			for (long i = 0; i < table.rowCount(); i++)
			{
				int otherIndex = table.getInt(i, DelayTimeShared.lineColumn);
				float time = table.getFloat(i, DelayTimeShared.timeColumn);
				float offset = table.getFloat(i, DelayTimeShared.offsetColumn);
				int error = table.getInt(i, DelayTimeShared.statusColumn);
				
				// Keeps only picks with status 0 on the selected line, time in [0.1, 6000) and
				// offset of at least 10.
				if (!((error == 0) && (lineIndex == otherIndex) && (time >= 0.1f) && (time < 6000.0f) && (offset >= 10.0f)))
					continue;
				
				// For example, offset 500 and time 250 give 1000 * 500 / 250 = 2000, which passes
				// in both unit systems.
				double velocity = 1000.0 * (double)offset / (double)time;
				
				if (!(velocity >= minVelocity) || !(velocity <= maxVelocity))
				{
					first ++;
					continue;
				}
				
				int x = table.getInt(i, DelayTimeShared.inlineColumn);
				int y = table.getInt(i, DelayTimeShared.crosslineColumn);
				
				// The raw offset and time are stored, not the velocity; the velocity only decides
				// whether the pick is accepted.
				velocityModel.addSample(x, y, offset, time, 1.0f);
			}
			
			System.out.println(TEXT[6] + first);
			
			if (this.applyFilter)
			{
				velocityModel.grid(7.0, true);
				velocityModel.smooth(5);
			}
			else
			{
				velocityModel.grid(2.0, true);
				velocityModel.smooth(this.smoothLength);
			}
			
			float [][] delayValues = velocityModel.values();
			float [][] apple2 = velocityModel.secondaryValues;
			int inlineCount = velocityModel.numInline();
			int crosslineCount = velocityModel.numCrossline();
			
			// Each cell of values() becomes 1000 divided by the gridded velocity in
			// secondaryValues, so 2000 gives 0.5; a zero velocity yields float Infinity.
			for (int i = 0; i < inlineCount; i++)
			{
				for (int j = 0; j < crosslineCount; j++)
				{
					float velocityValue = apple2[i][j];
					float delayValue = 1000.0f / velocityValue;
					
					delayValues[i][j] = delayValue;
				}
			}
			
			// Filtering and clipping run after the conversion loop.
			if (this.applySmoothing)
				velocityModel.filter(this.smoothFactor);
			
			if (this.clipValues)
				velocityModel.clip((float)this.minDelay, (float)this.maxDelay, PolygonUsage.NotUsed, null);
			
			// Both models get the same grid for this line; they are then rebuilt and refreshed,
			// and marked modified after the project update.
			DelayTimeShared.firstModel.assignGrid(velocityModel, lineIndex);
			DelayTimeShared.secondModel.assignGrid(velocityModel, lineIndex);
			
			DelayTimeShared.firstModel.rebuild();
			DelayTimeShared.secondModel.rebuild();
			
			DelayTimeShared.firstModel.refresh();
			DelayTimeShared.secondModel.refresh();
			
			session.project().update();
			
			DelayTimeShared.firstModel.modified = true;
			DelayTimeShared.secondModel.modified = true;
			
			History history = session.project().history();
			
			// Each successful run appends one timestamped history entry naming the line, then
			// saves the history.
			String header = TEXT[2] + Integer.toString(lineIndex);
			
			history.addWithTime(header);
			history.save();				
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			failed = true;
			return false;
		}
		
		return true;
	}
}
