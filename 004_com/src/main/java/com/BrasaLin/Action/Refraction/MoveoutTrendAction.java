/*
 * Builds a per-area trend of a positive trace header value against offset and stores it as
 * refraction data. Traces are grouped into square map bins. A first pass counts each bin's traces,
 * offsets and peaks. selectBins then keeps only well-filled bins and sizes their per-offset
 * arrays. Five weighted passes follow: each pass weights a trace by how far its value lies from
 * the previous pass's average, using a threshold that narrows from pass to pass. Finally,
 * well-sampled offset intervals of each active bin are written as trend points, committed, and
 * broadcast.
 */
package com.BrasaLin.Action.Refraction;

import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

public class MoveoutTrendAction  extends AbstractAction
{
	/**
	 * Per-bin state: the scalar fields are running statistics, and the arrays hold one entry per
	 * offset interval of width binSpacing.
	 */
	protected class TrendBin
	{
	    public int             count; 
	    public double          maxOffset;
	    public double          maxAmplitude;
	    public boolean         active;
	    public double[]        average;
	    public double[]        weightedSums;
	    public double[]        weights;
	    public int[]          sampleCounts;
	    public double          binX;
	    public double          binY;
	
	    protected TrendBin()
	    {
	        count        = 0;
	        maxOffset    = 0;
	        maxAmplitude = 0;
	        active       = false;
	    }
	
	    public void allocate(final int samples)
	    {
	        average = new double [samples];
	        weightedSums = new double [samples];
	        weights = new double [samples];
	        sampleCounts = new int [samples];
	    }
	
	    /**
	     * Divides weighted sums into averages only where more than 20 traces fell, keeping the
	     * values non-decreasing with offset. For example, 10/2=5 followed by 8/2=4 stores 5 and 5.
	     * Intervals with 20 or fewer traces keep their old average and do not move the running
	     * floor.
	     */
	    public void normalize()
	    {
	        double lastValue = 0;
	        for(int s = 0; s < average.length; s++) 
	            if(sampleCounts[s] > 20)
	            {
	                average[s] = weightedSums[s] / weights[s];
	                average[s] = Math.max(average[s], lastValue);
	                lastValue = average[s];
	            }
	    }
	
	    /**
	     * Clears the sums but not average, so the previous pass's average stays the reference that
	     * accumulateSemblance weights against; weights start just above zero rather than at zero.
	     */
	    public void reset()
	    {
	        for(int s = 0; s < average.length; s++)
	        {
	            sampleCounts[s] = 0;
	            weightedSums [s] = 0;
	            weights[s] = 1e-40;
	        }
	    }
	}

	public MoveoutTrendAction()
	{
		reportEnabled = true;
		name = strings[5];
    	dirty         = true;
    	binSpacing = 1000;
    	limit = 512;
	}
	
	/**
	 * Keyed by the integer pair of rounded x and y bin indices.
	 */
	protected HashMap_Integers<TrendBin> bins = new HashMap_Integers<>();

	protected TrendBin getOrCreateBin(double x, double y)
	{
		try
		{
	        // Rounding centres bins on multiples of binSize; with binSize 1000, x=1499 maps to
	        // index 1 and x=1500 to index 2, giving binX 2000.
	        int xIndex = (int)Math.round(x / binSize);
	        int yIndex = (int)Math.round(y / binSize);
	
	        if (bins.containsKey(xIndex, yIndex)) return bins.get(xIndex, yIndex);
	
	        var bin = new TrendBin();
	        bin.binX = binSize * xIndex;
	        bin.binY = binSize * yIndex;
	        bins.put(bin, xIndex, yIndex);
	
	        return bin;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}

		// Reached only when an exception was logged above.
		return null;
	}
	
	protected boolean accumulateBins(IProgressMonitor progress)
	{
		try
		{
            progress.setMessage_Level1(strings[3]);

            var gathers = RefractionContext.getInstance().getDataset().traceTable();
            // Values come from the dataset trace table and coordinates from traceHeaders.table,
            // both read at the same row index.
            var traces  = traceHeaders.table;

            int headerIndex = gathers.column_indexOfColumn(headerName);

			for (long trace = 0; trace < gathers.rowCount(); trace++)
            {
                float maxAlongTrace = gathers.getFloat(trace, headerIndex);

                // Traces whose header value is zero or negative are left out of every bin.
                try { if (maxAlongTrace > 0)
                {
                    var x = traces.getInt  (trace, traceHeaders.xColumn);
                    var y = traces.getInt (trace, traceHeaders.yColumn);
                    var offset = traces.getFloat(trace, traceHeaders.offsetColumn);

                    var bin = getOrCreateBin(x, y);
                    bin.count++;
                    bin.maxOffset    = Math.max(bin.maxOffset, offset);
                    bin.maxAmplitude = Math.max(bin.maxAmplitude, maxAlongTrace);
                }}
                catch(Exception e) { throw e; }
                
                try { if(trace % 100000 == 0)
                {
                	double pct = 100.0 * trace / gathers.rowCount();
                	progress.setPercentDone(pct);
                }} 
                catch(Exception e) { throw e; }
            }
			
			return true;
		} 
        catch(Exception e)
		{
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}
	
	protected boolean accumulateSemblance(IProgressMonitor progress)
	{
		try
		{
			var gathers = RefractionContext.getInstance().getDataset().traceTable();
	        var traces = traceHeaders.table;
	        int headerIndex = gathers.column_indexOfColumn(headerName);
	        var bins = this. bins.getValues();
	
	        for (TrendBin bin : bins) { 
	        	try { bin.reset(); } 
		        catch(Exception e) { throw e; }
        	}
	
	
	        for (long trace = 0; trace < gathers.rowCount(); trace++)
	        {
	            float maxAlongTrace = gathers.getFloat(trace, headerIndex);
	            try { if (maxAlongTrace > 0)
	            {
	                var x = traces.getInt(trace, traceHeaders.xColumn);
	                var y = traces.getInt(trace, traceHeaders.yColumn);
	                var offset = traces.getFloat(trace, traceHeaders.offsetColumn);
	                var bin = getOrCreateBin(x, y);
	
	                try { if (bin.active)
	                {
	                    // With binSpacing 300, an offset of 950 falls into interval 3.
	                    int offsetIndex = (int)(offset / binSpacing);
	                    double mi = Math.abs(maxAlongTrace - bin.average[offsetIndex]);
	                    double sss = mi / thresholds[offsetIndex];
	                    // Weight is 1/(1+(d/threshold)^2), so a value one threshold away from the
	                    // average weighs 0.5; with the first pass's 1e7 threshold almost every
	                    // weight is about 1, giving a plain mean.
	                    double weight = 1.0 / (1 + sss * sss);
	
	                    bin.sampleCounts[offsetIndex] += 1;
	                    bin.weightedSums[offsetIndex] += (weight * maxAlongTrace);
	                    bin.weights[offsetIndex] += weight;
	                }}
	                catch(Exception e) { throw e; }
	
	                bin.count++;
	                bin.maxOffset = Math.max(bin.maxOffset, offset);
	                bin.maxAmplitude = Math.max(bin.maxAmplitude, maxAlongTrace);
	            }}
                catch(Exception e) { throw e; }

	            try {
	            	if (trace % 100000 == 0)
		            {
		                double pct = 100.0 * trace / gathers.rowCount();
		                progress.setPercentDone(pct);
		            }
	            }
	            catch(Exception e) { throw e; }
	        }
	        
	        // Averages are recomputed only after every trace of this pass has been added.
	        for(TrendBin bin :  bins) bin.normalize();
			
			return true;
		} 
        catch(Exception e)
		{
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}
	
	protected boolean selectBins()
	{
		try
		{
	        double maxOffset = 0;
	        double maxAmplitude = 0;
	        int maxTraceCount = 0;
	        var bins = this.bins.getValues();
	
	        for(var bin : bins) 
	        {
	        	try { 
	        		maxOffset    = Math.max(maxOffset, bin.maxOffset);
		            maxAmplitude = Math.max(maxAmplitude, bin.maxAmplitude);
		            maxTraceCount = Math.max(maxTraceCount, bin.count);
		
		            System.out.println(String.format(strings[4], (int)bin.binX, (int)bin.binY, bin.count, (int)bin.maxOffset, (int)bin.maxAmplitude));
	        	}
	        	catch(Exception e) { throw e; }
	        }
	
	        // Fails when even the fullest bin holds fewer than 3000 traces.
	        if(maxTraceCount < 3000)
	        {
	            failureReason = strings[0];
				failed = true;
				return false;
	        }
	
	        // Active bins need at least a third of the fullest bin's count, and never fewer than
	        // 3000; a maximum of 12000 gives 4000, and a maximum of 6000 gives 3000.
	        int minTraceCount = Math.max(3000, maxTraceCount / 3);
	        // For example, maxOffset 2950 with spacing 300 gives 2+9=11 intervals, which covers
	        // the largest interval index of 9 with room to spare.
	        int samples = 2 + (int)(maxOffset / binSpacing);
	
	        for (TrendBin bin : bins) {
	        	try { bin.active = bin.count >= minTraceCount; }
	        	catch(Exception e) { throw e; }
	            bin.allocate(samples);
	        }
	
	        // One threshold per offset interval, matching the bins' array length.
	        thresholds = new double [samples];
			
			return true;
		} 
        catch(Exception e)
		{
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}

	@Override
	public boolean runAction(IProgressMonitor progress)
	{
		try
		{
			headerName = parameters.string_get(strings[6], strings[7]);
	        // A bin size read from the parameters is clamped below by the unit system: to
	        // 1000–10000 in feet or 200–3000 otherwise, with the interval width fixed at 1000 or
	        // 300.
	        binSize = parameters.double_get(strings[1], 1000);
			
			var context = RefractionContext.getInstance();
			
	        {
	        	try {
			        if(context.units_feet())
			        {
			            binSize = Math.max(binSize, 1000);
			            binSize = Math.min(binSize, 10000);
			            binSpacing = 1000;
			        }
			        else
			        {
			            binSize = Math.max(binSize, 200);
			            binSize = Math.min(binSize, 3000);
			            binSpacing = 300;
				    }
	        	}
	        	catch(Exception e) { throw e; }
	        }
	
	        // The order matters: selectBins needs the counts from accumulateBins, and every later
	        // pass needs the arrays and thresholds that selectBins allocates.
	        if (!accumulateBins(progress)) return false;
	        if (!selectBins())    return false;
	
	        int maxPasses = 5;
	        for (int pass = 1; pass <= maxPasses; pass++)
	        {
	            progress.setMessage_Level1(String.format(strings[2], pass, maxPasses));
	
	            try { if (pass == 1) for (int i = 0; i < thresholds.length; i++) 
	            	try { thresholds[i] = 10000000; }
					catch(Exception e) { throw e; }
	            	  
	            else
	            {
	                // Thresholds rise with offset and narrow with each pass; with pass 2 and 11
	                // intervals, range is 250, so interval 0 gets about 52.7 and interval 10 gets
	                // 280.
	                double range = 500.0 / pass;
	                for (int i = 0; i < thresholds.length; i++) 
	                	try { thresholds[i] = 30 + (i + 1) * range / thresholds.length; }
		            	catch(Exception e) { throw e; }
	            }}
            	catch(Exception e) { throw e; }

	            accumulateSemblance(progress);
	        }
	
	        var heightField = context.getRefractionData();
	        heightField.clear();
	
	        var offsets = new float [thresholds.length];
	        var heights = new float [thresholds.length];
	
	        var bins = this.bins.getValues();
	        for (TrendBin bin : bins)
	        {
	        	try { if (!bin.active) continue; }
	        	catch(Exception e) { throw e; }

	            // Counts how many trend points this bin contributes; the offsets and heights
	            // arrays are reused across bins, and only their first temp entries are passed on.
	            int temp = 0;
	            for (int s = 0; s < thresholds.length; s++)
	                try { if (bin.sampleCounts[s] > 30)
	                {
	                    // Each point sits at the middle of its interval; interval 3 with spacing
	                    // 300 lies at 1050.
	                    offsets[temp] = (s + 0.5F) * (float)binSpacing;
	                    heights[temp] = (float)bin.average[s];
	                    temp++;
	                 }}
		        	catch(Exception e) { throw e; }
	
	            try { if (temp > 0)
	            {
	                heightField.setLocation(bin.binX, bin.binY);
	                heightField.setTrend(temp, offsets, heights);
	             }}
		        	catch(Exception e) { throw e; }
	        }
	
	        // Everything is committed at once after all bins are set, and listeners are notified
	        // only afterwards.
	        heightField.commit(context.getConfiguration());
	
	        Messenger.broadcast(Messenger.Message.MoveoutTrendModified, null, null);
			
			return true;
		} 
        catch(Exception e)
		{
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}
	
	protected  String headerName = "";
	/**
	 * Replaced in runAction by the parameter value, whose default is 1000, after clamping.
	 */
	protected  double binSize = 5000;
	/**
	 * Width of one offset interval; it indexes thresholds and the per-bin arrays.
	 */
	protected  double binSpacing;
	protected  double[] thresholds;
	
	private static final String strings[];
	
	// Decodes the obfuscated string table; it is stored in two length-prefixed blocks with different keys.
	static
	{
		var encrypted = new String[8];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		char ch = '\026';
		int pos   = -1;
		int key = 96;
		boolean lastBlock = false;
		while(true)
		{
			pos++;
			char decrypted[] = packed.substring(pos, pos + ch).toCharArray();
			for(int begin = 0; begin < decrypted.length; begin++)
				decrypted[begin] = (char)(decrypted[begin] ^ (key ^ forLoopHelper(begin % 7)));
			
			encrypted[index++] = new String(decrypted).intern();
			if((pos += ch) < packedLength)
			{
				ch = packed.charAt(pos);
				continue;
			}
			if(lastBlock)
				break;
			packed = "";
			packedLength = packed.length();
			ch = '\013';
			pos = -1;
			key = 75;
			lastBlock = true;
		}
		strings = encrypted;
	}

	private static int forLoopHelper(int intVal)
	{
		switch(intVal)
		{
		case 0:
			return 115;

		case 1:
			return 5;

		case 2:
			return 61;

		case 3:
			return 52;

		case 4:
			return 51;

		case 5:
			return 24;

		case 6:
			return 44;
		}
		return 0;
	}
}
