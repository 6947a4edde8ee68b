package com.BrasaLin.Velocity;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Stack.VelocityLocationCollection;

/**
 * Stacks ensemble traces into a [inline][crossline][sample] sum and weight volume. It works one
 * inline segment at a time so each segment's arrays stay near a byte budget.
 */
public class StackSegmentizor
{
	protected          VolumeStackTools      m_stacker;
	protected          Grid3D                m_grid;
	protected          VelocityLocationCollection m_vlc;
	
	protected          double                m_velFunctionSpacing;
	protected          int                   m_outputCount;
	protected          int                   m_sumCount;
	protected          float                 m_outputDigi;
	protected          float                 m_outputStartTime;
	protected          float                 m_outputEndTime;
	protected          float                 m_sumDigi;

	protected          int                   m_inputCount;
	protected          float                 m_inputDigi;
	protected          float                 m_inputTime0;
	protected          float[]               m_inputData;	

	protected          double                m_maxOffset;
	protected          double                m_minOffset;
	protected          int                   m_numOffsets;
	protected          float[]               m_outputData;
	protected          float[]               m_outputWeight;

	protected          int                   m_numInline;
	protected          int                   m_numCrossline;
	protected          int                   m_numInlinesPerSegment;
	protected          int                   m_numSegments;

	protected          float                 m_muteStretch;
	
	// If zero, then each CDP really does only add into one bin.
	// Otherwise the CDPs are sprayed into the neighboring bins:
	// 	 1 = 3x3 bins
	// 	 2 = 5x5 bins
	// 	 3 = 7x7 bins
	protected          int                   m_binSprayRadius;

	public StackSegmentizor(VelocityLocationCollection vlc, double velFunctionSpacing, Grid3D grid,
		float  inputTime0, float inputDigi, int inputCount,
		float  outputStartTime, float outputEndTime,
		double minOffset, double maxOffset, int numOffsets, int binSprayRadius, float muteStretch)
	{
		try{
			m_grid = grid;
			m_vlc = vlc;
			m_velFunctionSpacing = velFunctionSpacing;
			m_muteStretch = muteStretch;
			
			// User parameters for stacking.
			m_binSprayRadius = Math.max(binSprayRadius, 0);
			m_binSprayRadius = Math.min(m_binSprayRadius, 3);

			m_minOffset = minOffset;
			m_maxOffset = maxOffset;
			m_numOffsets = numOffsets;
			
			// Must be updated for each gather.
			m_inputTime0 = inputTime0;
			m_inputDigi = inputDigi;
			m_inputCount = inputCount;
			m_inputData = new float[m_inputCount];
			
			// The output uses a fixed 4 msec sample interval.
			m_outputStartTime = outputStartTime;
			m_outputEndTime = outputEndTime;
			m_outputDigi = 4.0f;

			// Working time sample interval.
			m_sumDigi = 1.0f;
			// Summing runs at 1 msec, four sum samples per 4 msec output sample. A start of 0 and
			// end of 4000 give 1000 output samples and 4000 sum samples; a fractional count
			// truncates.
			m_outputCount = (int)((m_outputEndTime - m_outputStartTime) / m_outputDigi);
			m_sumCount = 4*m_outputCount;
			
			// Allocate output scratch arrays.
			m_outputWeight = new float[m_sumCount];
			m_outputData = new float[m_sumCount];
			
			// There is only one stacker so far, it simply moves out and 
			// recomputes parameters when it needs to.
			m_stacker = new VolumeStackTools(m_velFunctionSpacing, m_vlc,
				m_inputTime0, m_inputDigi, m_inputCount, 
				m_outputStartTime, m_sumDigi, m_sumCount, 
				m_minOffset, m_maxOffset, m_numOffsets, 
				m_muteStretch);
			
			// 8 bytes per sum sample covers one float in m_stackSum plus one in m_stackWeight.
			int bytesPerSumTrace = 8*m_sumCount;
			m_numInline = 1 + m_grid.inlineMax() - m_grid.inlineMin();
			m_numCrossline = 1 + m_grid.crosslineMax() - m_grid.crosslineMin();
			
			long bytesPerInline = (long)bytesPerSumTrace * (long)m_numCrossline;
			
			// Byte budget of one segment.
			int maxArraySize = 300000000; 
			
			// With 4000 sum samples and 1000 crosslines, one inline is 32,000,000 bytes, which
			// gives 9 + 1 = 10 inlines per segment. The +1 keeps at least one inline even when a
			// single inline exceeds the budget.
			m_numInlinesPerSegment = 1 + (maxArraySize / (int)(bytesPerInline));
			// When the inline count is an exact multiple, this counts one extra: 100 inlines at 10
			// per segment gives 11. prepareNextSegment returning false is what ends the loop.
			m_numSegments = 1 + (m_numInline / m_numInlinesPerSegment);
			
			long totalBytes = ((long)bytesPerSumTrace) * ((long)m_numInline) * ((long)m_numCrossline);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public int numInlinesPerSegment()
	{
		return m_numInlinesPerSegment;
	}
	
	public int numSegments()
	{
		return m_numSegments;
	}
	
	protected boolean     m_bFirstSegment = true;
	protected int         m_segmentMinInline;
	protected int         m_segmentMaxInline;
	protected int         m_segmentMinCrossline;
	protected int         m_segmentMaxCrossline;
	protected float [][][]m_stackSum;
	protected float [][][]m_stackWeight;
	
	/**
	 * Move to the next inline segment, allocating the arrays on the first call.
	 * @return false when there are no more segments.
	 */
	public boolean prepareNextSegment()
	{
		// The arrays are allocated once at full segment size and zeroed on every call so sums
		// never carry into the next segment. The last segment may extend past inlineMax, leaving
		// unused rows.
		try {
			
			// Each segment covers all crosslines.
			m_segmentMinCrossline = m_grid.crosslineMin();
			m_segmentMaxCrossline = m_grid.crosslineMax();
			
			// Set up the first segment.
			if(m_bFirstSegment) {
				
				// This happens only once.
				m_bFirstSegment = false;
				
				// Set up the first inline segment.
				m_segmentMinInline = m_grid.inlineMin();
				m_segmentMaxInline = m_segmentMinInline + (m_numInlinesPerSegment - 1);
				
				// This only happens once at the beginning.
				m_stackSum = new float [m_numInlinesPerSegment][m_numCrossline][m_sumCount];
				m_stackWeight = new float [m_numInlinesPerSegment][m_numCrossline][m_sumCount];
				
			}
			
			// Advance to the following segment.
			else {
				
				m_segmentMinInline = m_segmentMaxInline + 1;
				m_segmentMaxInline = m_segmentMinInline + (m_numInlinesPerSegment - 1);
				// By this point the segment bounds have already advanced past the grid.
				if(m_segmentMinInline > m_grid.inlineMax()) return false;
			}
			
			// Current segment is ready to take ensembles.
			for(int i=0; i<m_numInlinesPerSegment; i++) {
				for(int c=0; c<m_numCrossline; c++) {
					for(int s=0; s<m_sumCount; s++) {
						m_stackSum[i][c][s] = 0;
						m_stackWeight[i][c][s] = 0;
					}
				}
			}
			return true;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			return false;
		}	
	}

	public boolean finishCurrentSegment()
	{
		return false;
	}
	
	/**
	 * prepareNextSegment must have run first so the segment bounds and arrays exist. Ensembles
	 * without Inline or Crossline headers are ignored entirely.
	 */
	public void addEnsemble(Ensemble ensemble)
	{
		try {
			if(!ensemble.dictionary().containsEntry("Trace", "Inline" )) return;
			if(!ensemble.dictionary().containsEntry("Trace", "Crossline" )) return;
		
			int  indexInline = ensemble.dictionary().getEntryIndex("Trace", "Inline" );
			int  indexCrossline = ensemble.dictionary().getEntryIndex("Trace", "Crossline" );
			int  indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset" );
			int  indexShotKilled = ensemble.dictionary().getEntryIndex("Shot", "Killed" );
			int  indexRecKilled = ensemble.dictionary().getEntryIndex("Receiver", "Killed" );
			int  inline, crossline;
			double offset, cdpx, cdpy;
			
			// The window is widened by the spray radius so traces just outside the segment still
			// reach its edge bins. A segment of 100..109 with radius 2 accepts inlines 98..111.
			int minInlineWithSpray = m_segmentMinInline - m_binSprayRadius;
			int maxInlineWithSpray = m_segmentMaxInline + m_binSprayRadius;
			
			for(int n=0; n<ensemble.traceCount(); n++) {
				EnsembleTrace trace = ensemble.trace(n);
				boolean killed = trace.header().getBool( indexShotKilled );
				killed = killed || trace.header().getBool( indexRecKilled );
				offset = trace.header().getDouble( indexOffset );
	 			inline = trace.header().getInt(indexInline);
	 			crossline = trace.header().getInt(indexCrossline);   
				
				// Traces whose spray cannot reach this segment's
				// start/end inlines are quietly ignored.  
				if(inline < minInlineWithSpray) continue;
				if(inline > maxInlineWithSpray) continue;

				if(killed) continue;
			 	
				cdpx = m_grid.getWorldX(inline, crossline);
			 	cdpy = m_grid.getWorldY(inline, crossline);  

			 	// Set up the input buffer and define CDP location for the stacker.
			 	if(m_stacker.prepareOutput(cdpx, cdpy, m_outputData, m_inputData, m_outputWeight, offset)) {

			 		for(int i=inline-m_binSprayRadius; i<=inline+m_binSprayRadius; i++) {
			 			for(int c=crossline-m_binSprayRadius; c<=crossline+m_binSprayRadius; c++) {
			 			
							// Spray bins may fall outside this segment's 
							// region in which case quietly do nothing. 
							if(i < m_segmentMinInline || i > m_segmentMaxInline) continue;
							if(c < m_segmentMinCrossline || c > m_segmentMaxCrossline) continue;
							
							// Inline indexes are relative to the segment start; crosslines always
							// span the full grid.
							int inlineIndexInArray = i - m_segmentMinInline;
							int crosslineIndexInArray = c - m_segmentMinCrossline;
							float sampleStackScratch[] = m_stackSum[inlineIndexInArray][crosslineIndexInArray];
							float sampleWeightScratch[] = m_stackWeight[inlineIndexInArray][crosslineIndexInArray];
							
							// Stack in one mute-stretched sample to the volume grid.
							for(int s=0; s<m_sumCount; s++) {
								sampleStackScratch[s] += m_outputData[s];
								// Weights are summed in step with the samples, bin by bin and
								// sample by sample.
								sampleWeightScratch[s] += m_outputWeight[s];
							}
			 			}
			 		}
			 	}

			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}	
	}
}
