/*
 * Draws an ensemble of traces as wiggles, with filled positive and negative lobes and optional
 * coloured background bands. It can also draw a filled mute polygon and, at paint levels of 1 or
 * more, point symbols for header-stored picks. A level-0 paint places each trace on the horizontal
 * axis, either at consecutive integers or at a header value. It then converts that position to a
 * pixel column, decides which traces are visible, derives amplitude scaling and stick limits, and
 * draws each visible trace. The per-trace PlotData written in that pass (Visible, PixelX, ScaleY,
 * WiggleScalar) is read later by the overlay and background code. The scratch fields (m_g2d,
 * m_data, TempScalar, MidPixel, the Sample* values) are loaded per trace just before the fill and
 * wiggle helpers run, so those helpers only work when called from that loop.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchColors;

import java.awt.Color;
import java.awt.Graphics2D;

public class Java2D_Paintable_Ensemble_Wiggles implements Java2D_PaintableInterface
{
	// ===============================================================================
	// ===============================================================================
	// Variables...
	// ===============================================================================
	// ===============================================================================
	protected Ensemble m_ensemble = null;
	/**
	 * Count of traces marked Visible in the last level-0 paint; it is reset to 0 on each paint and
	 * divides the pixel width to give the average spacing per trace.
	 */
	public int NumberOfTracesPainted = 0;
	/**
	 * Set true by every setter and cleared only when a level-0 paint reaches its end;
	 * Java2D_ImageContentsDirty reports it.
	 */
	public boolean ImageContentsDirty = true;
	/**
	 * Highest paint level reported to the caller; any level of 1 or more draws only the pick
	 * overlays.
	 */
	public int MaxOverlayLevel = 1;
	/**
	 * UniformSpacing places shown traces at world x 0, 1, 2 and so on; TraceHeader uses the header
	 * value named by m_table and m_column.
	 */
	protected Java2D_EnsembleAxisEnum m_axisType = Java2D_EnsembleAxisEnum.UniformSpacing;
	protected String m_table = "";
	protected String m_column = "";
        
	/**
	 * When true, each visible trace's supplemental data under BackgroundColorKey is painted as
	 * coloured cells behind the wiggles, and Java2D_RangeColor contributes its value range.
	 */
	public boolean PlotBackgroundColor = false;
	public String BackgroundColorKey = "";
	
	/**
	 * World-to-pixel transform and world bounds, copied from the paint parameter at the start of
	 * every paint; Left and Right decide which traces are visible.
	 */
	public double ScaleX;
	public double ShiftX;
	public double ScaleY;
	public double ShiftY;
	public double Left;
	public double Right;
	public double Top;
	public double Bottom;
	/**
	 * Pixel height of the drawing area; it bounds the row loops and sets the height of the
	 * background bands.
	 */
	public int Height;
	/**
	 * Non-null only while Java2D_Paint runs, and set back to null on every exit path, so the
	 * drawing helpers must not be called outside a paint.
	 */
	protected Graphics2D m_g2d = null;
	/**
	 * When true, traces whose traceOkay() is false are still eligible for display.
	 */
	public boolean DrawKilledTraces = false;
	
	/**
	 * Peak stick length as a multiple of the average pixels per trace; with 20 pixels per trace,
	 * 1.1 lets the largest sample reach about 22 pixels.
	 */
	public float WiggleOverlap = 1.1f;
	/**
	 * Takes effect only when ApplyClipping is set and this value is below WiggleOverlap, in which
	 * case it caps the stick length instead.
	 */
	public float WiggleClipping = 1.1f;
	public boolean ApplyClipping = false;
	/**
	 * True normalises each trace by its own absolute maximum; false uses one scalar from the
	 * largest maximum among visible traces, keeping relative amplitudes.
	 */
	public boolean IndividualTraceAmplitudeScaling = true;
	public boolean DisplayBranch = true;
        
        /**
         * When false, a trace is skipped if any pixel column within PixelOverlapLimit of its own
         * column is already taken by an earlier visible trace.
         */
        public boolean DrawOverlappingTraces = true;
        public int PixelOverlapLimit = 5;
        /**
         * One byte per pixel column marking columns taken by visible traces; it grows to min(7000,
         * view width) and never shrinks.
         */
        protected byte[] m_pixelUsed = new byte[2000];
	
	public boolean FillPositiveWiggle = true;
	public Color PositiveColor = Color.black;
	
	public boolean FillNegativeWiggle = false;
	public Color NegativeColor = Color.red;
	
	public boolean DrawReceiverLineColor = true;
	public Color ReceiverLineColor = Color.yellow;

	// variables used for each trace.
	public int MaximumStickLength;
	public int MinimumStickLength;
	
	/**
	 * Work buffer reused for every trace and for background cells, reallocated whenever the length
	 * differs, so its contents belong to whichever trace was copied last.
	 */
	protected float[] m_data = new float[3];
		
	/**
	 * Per-trace values copied from PlotData before the fill and wiggle helpers run; the helpers
	 * read these fields rather than the trace.
	 */
	protected double TempScalar;
	protected int MidPixel;
	
	/**
	 * SampleScaleY is pixels per sample and SampleShiftY is the pixel row of sample 0; the inverse
	 * pair maps a pixel row back to a fractional sample index.
	 */
	protected double SampleScaleY;
	protected double SampleShiftY;
	protected double InverseSampleScaleY;
	protected double InverseSampleShiftY;
        
        /**
         * Colours looked up by the trace header value BackColorIndex; entries 0 and 1 are
         * translucent tints and entries 2 to 19 are opaque white.
         */
        public Color[] BackColorArray;
	
	// ===============================================================================
	// ===============================================================================
	// Constructor.
	// ===============================================================================
	// ===============================================================================
	public Java2D_Paintable_Ensemble_Wiggles()
	{
		try
		{
                    BackColorArray = new Color[20];
                    for (int n=0; n<BackColorArray.length; n++)
                            BackColorArray[n] = new Color(255,255,255);
                    BackColorArray[0] = new Color(128,255,128,64);
                    BackColorArray[1] = new Color(255,128,255,192);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	// ===============================================================================
	// ===============================================================================
	// Environments.
	// ===============================================================================
	// ===============================================================================
	public void setAxisTableColumn(String table, String column)
	{
		// Changing the header axis invalidates every pixel position, so all traces are hidden
		// until the next level-0 paint recomputes them.
		try
		{
			this.m_table = table;
			this.m_column = column;
			
			clearTracePlotData();
			
			ImageContentsDirty = true;
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	/**
	 * Same invalidation as setAxisTableColumn, for a change of positioning mode.
	 */
	public void setAxisType( Java2D_EnsembleAxisEnum axisType )
	{
		try
		{
			this.m_axisType = axisType;
			
			clearTracePlotData();
			
			ImageContentsDirty = true;
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	public Java2D_EnsembleAxisEnum axisType()
		{return this.m_axisType;}
	
	// ===============================================================================
	// ===============================================================================
	// Java2D Interface.
	// ===============================================================================
	// ===============================================================================
	@Override
	public boolean Java2D_ImageContentsDirty(int supplementalData)
		{return this.ImageContentsDirty;}
	@Override
	public int Java2D_MaximumPaintLevel(int supplementalData)
		{return this.MaxOverlayLevel;}
	/**
	 * Draws one symbol per visible trace for each pick entry, using PixelX and Visible from the
	 * previous level-0 paint and the ScaleY and ShiftY just cached by Java2D_Paint.
	 */
	protected void paintOverlays(Java2D_PaintParameter paintParameter, Object supplementalData)
	{
		try
		{
			EnsembleFirstBreakPickPlotData pickPlotData = m_ensemble.pickPlotData();
			
			this.m_g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
			
			for (int k=0; k<pickPlotData.size(); k++)
			{
				EnsembleFirstBreakPickPlotData.Entry entry = pickPlotData.getEntry(k);
				
				// Each entry names a Trace header column holding a pick time; entries whose column
				// is not in the dictionary are skipped.
				if (m_ensemble.dictionary().containsEntry("Trace", entry.Column))
				{
					this.m_g2d.setColor(entry.PickColor);
					int w = entry.SymbolSize;
					int w2 = w/2;

					int index = m_ensemble.dictionary().getEntryIndex("Trace", entry.Column);
					
					for (int n=0; n<m_ensemble.traceCount(); n++)
					{
						EnsembleTrace trace = m_ensemble.trace(n);
						
						float pick = trace.header().getFloat(index);
						
						// Picks at or below -980 are not drawn.
						if (trace.PlotData.Visible && pick > -980.0f)
						{
							// Adding the trace's total first-sample shift keeps the marker level
							// with samples drawn from getFirstSampleCoord_WithShifts.
							float shift = trace.data().getTotalFirstSampleShifts();
							float shifted = pick + shift;
							
							// For example, ScaleY 2, ShiftY 10 and a shifted pick of 100 give
							// pixel row 210.
							int py = (int)(ScaleY*shifted + ShiftY);
							int px = trace.PlotData.PixelX;
							
							if (entry.Symbol==Java2D_PointSymbol.FilledSquare)
								this.m_g2d.fillRect(px-w2,py-w2,w,w);
							
							if (entry.Symbol==Java2D_PointSymbol.FilledOval)
								this.m_g2d.fillOval(px-w2,py-w2,w,w);
							
							if (entry.Symbol==Java2D_PointSymbol.HollowSquare)
								this.m_g2d.drawRect(px-w2,py-w2,w,w);
							
							if (entry.Symbol==Java2D_PointSymbol.HollowOval)
								this.m_g2d.drawOval(px-w2,py-w2,w,w);
							
							if (entry.Symbol==Java2D_PointSymbol.X)
							{
								this.m_g2d.drawLine(px-w2, py-w2, px+w2, py+w2);
								this.m_g2d.drawLine(px+w2, py-w2, px-w2, py+w2);
							}
							
							if (entry.Symbol==Java2D_PointSymbol.Plus)
							{
								this.m_g2d.drawLine(px-w2, py, px+w2, py);
								this.m_g2d.drawLine(px, py-w2, px, py+w2);
							}
						}
					}
				}
			}
			
			// Restores the default stroke for later painting.
			this.m_g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	
	// ===============================================================================
	// ===============================================================================
	// Ensemble.
	// ===============================================================================
	// ===============================================================================
	public Ensemble ensemble()
		{return this.m_ensemble;}
	public void setEnsemble( Ensemble ensemble )
	{
		try
		{
			this.m_ensemble = ensemble;
		
			clearTracePlotData();
			
			ImageContentsDirty = true;
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	/**
	 * Resets the plot state of every trace: all traces become invisible, and PixelX and WorldX get
	 * -999999 so an unpositioned trace falls outside any normal viewport.
	 */
	protected void clearTracePlotData()
	{
		try
		{
			// With no ensemble this does nothing.
			if (this.m_ensemble==null) return;
			
			for (int n=0; n<m_ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_ensemble.trace(n);
			
				trace.PlotData.Visible = false;
				// DataOK is true only when the trace's absolute maximum exceeds 1e-10.
				trace.PlotData.DataOK = (trace.data().absoluteMax()>1.E-10f);
				trace.PlotData.PixelX = -999999;
				trace.PlotData.WorldX = -999999.0;
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	
	/**
	 * Fills one cell per supplemental-data sample for each visible trace, centred on the trace
	 * column and coloured through the paint parameter's colour array.
	 */
	public void Java2D_PaintBackground( Java2D_PaintParameter paintParameter, int supplementalData )
	{
		try
		{
			// Width of each trace column.
			int pixPerTrace = (int)(1 + this.ScaleX);
			
			Java2D_ColorArrayWrapper colorArray = paintParameter.ColorArrayWrapper;
			
			for (int n=0; n<m_ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_ensemble.trace(n);
				
				if (trace.PlotData.Visible && trace.hasSupplementalData(this.BackgroundColorKey))
				{
					FloatArrayWrapper data = trace.getSupplementalData(this.BackgroundColorKey);
					
					// Arrays of three or fewer values are skipped.
					if (data.length()>3)
					{
						// For example, ScaleX 8.6 gives a 9-pixel column, and PixelX 100 gives a
						// left edge of 96.
						int left = trace.PlotData.PixelX - pixPerTrace/2;
					
						if (this.m_data.length!=data.length())
							this.m_data = new float[data.length()];
					
						data.copyToArray(this.m_data);
						
						double digi = data.getSampleInterval();
						// Starting half a sample earlier centres each cell on its sample time.
						double time = data.getFirstSampleCoord_WithShifts() - 0.5*digi;
						double pixelY = this.ScaleY*time + this.ShiftY;
						
						double pixPerSample = this.ScaleY*digi;
						// Rounding plus one extra pixel keeps adjacent cells from leaving gaps;
						// for example, 2.4 pixels per sample gives cells 3 pixels high.
						int pixHeight = 1 + (int)(0.5+pixPerSample);
						
						for (int s=0; s<this.m_data.length; s++)
						{
							// This result is discarded; only values accepted by valueOK are
							// painted.
							colorArray.colorUsingValue(this.m_data[s]);
							
							if (colorArray.valueOK(this.m_data[s]))
							{
								this.m_g2d.setColor(colorArray.colorUsingValue(this.m_data[s]));
								this.m_g2d.fillRect(left, (int)pixelY, pixPerTrace, pixHeight);
							}
							
							// The row position accumulates as a double, so truncation does not
							// drift across many samples.
							pixelY += pixPerSample;
						}
					}
				}
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	/**
	 * Draws alternating vertical bands. Starting after the first visible trace, the draw flag
	 * flips each time the header value differs from the previous visible trace's value, and traces
	 * are banded while the flag is on. For example, values 5,5,7,7,9 band only the two 7s.
	 */
	protected void plotBackColors(int supplementalData)
	{
		try
		{
			if (m_ensemble==null)
				return;

			int numVisible=0;
			// The large start value is always replaced when two or more traces are visible, which
			// is required before it is used.
			int firstIndex=10000000;
			for (int n=0; n<m_ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_ensemble.trace(n);
				if (trace.PlotData.Visible)
				{
					numVisible++;
					firstIndex = Math.min(firstIndex,n);
				}
			}
			
			// The colour is set before the early returns, so the caller's colour state changes
			// even when no band is drawn.
			m_g2d.setColor(m_ensemble.BackColor);
			if (numVisible<2)
				return;

			if (!m_ensemble.dictionary().containsEntry(m_ensemble.BackColorTable,m_ensemble.BackColorColumn))
				return;

			int index = m_ensemble.dictionary().getEntryIndex(m_ensemble.BackColorTable,m_ensemble.BackColorColumn);
			EnsembleTrace trace = m_ensemble.trace(firstIndex);
			int curr = trace.header().getInt(index);
			boolean draw=false;
			
			// Band half-width from the stick length, clamped to 2..12 pixels.
			int w = MaximumStickLength/2;
			// For example, MaximumStickLength 30 gives 15, which is clamped to 12 for a 25-pixel
			// band.
			w = Math.max(2,w);
			w = Math.min(12,w);
			for (int n=firstIndex+1; n<m_ensemble.traceCount(); n++)
			{
				trace = m_ensemble.trace(n);
				if (trace.PlotData.Visible)
				{
					int val = trace.header().getInt(index);
					if (val!=curr)
					{
						curr=val;
						draw = !draw;
					}
					if (draw)
					{
						int ix = trace.PlotData.PixelX;
						m_g2d.fillRect(ix-w, 0, 2*w+1, Height+2);
					}
				}
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}	
	}
	/**
	 * Fills a band behind each visible trace after the first in BackColorArray[BackColorIndex];
	 * indices outside 0..19 are skipped. The caller must check that the header entry exists.
	 */
	protected void plotBackColorsUsingIndex(int supplementalData)
	{
		try
		{
			if (m_ensemble==null)
				return;

			int numVisible=0;
			int firstIndex=10000000;
			for (int n=0; n<m_ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_ensemble.trace(n);
				if (trace.PlotData.Visible)
				{
					numVisible++;
					firstIndex = Math.min(firstIndex,n);
				}
			}
			
			if (numVisible<2)
				return;

			// getEntryIndex is used without a containment check here; Java2D_Paint only calls this
			// after confirming the entry.
			int index = m_ensemble.dictionary().getEntryIndex("Trace","BackColorIndex");
			
			// Band half-width from the stick length, clamped to 2..12 pixels.
			int w = MaximumStickLength/2;
			w = Math.max(2,w);
			w = Math.min(12,w);
			for (int n=firstIndex+1; n<m_ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_ensemble.trace(n);
				if (trace.PlotData.Visible)
				{
					int val = trace.header().getInt(index);
					if (val>=0 && val<this.BackColorArray.length)
					{
						m_g2d.setColor(this.BackColorArray[val]);
						int ix = trace.PlotData.PixelX;
						m_g2d.fillRect(ix-w, 0, 2*w+1, Height+2);
					}
				}
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}	
	}
	/**
	 * A level-0 paint positions, selects, scales and draws the traces; higher levels only draw the
	 * pick overlays over the result of the last level-0 paint.
	 */
	@Override
	public void Java2D_Paint( Java2D_PaintParameter paintParameter, int supplementalData )
	{
		try
		{
			if (this.m_ensemble==null)
				return;
			
			if (!this.DrawOverlappingTraces)
			{
				// The overlap map is cleared on every paint so column claims from a previous view
				// do not carry over.
				int numPixels = Math.min(7000,paintParameter.Transform.sizeX());
				if (this.m_pixelUsed.length<numPixels)
					this.m_pixelUsed = new byte[numPixels];
				for (int p=0; p<this.m_pixelUsed.length; p++)
					this.m_pixelUsed[p]=0;

				// The limit is clamped to 2..20 and written back, so callers see the clamped
				// value.
				this.PixelOverlapLimit = Math.max(2,this.PixelOverlapLimit);
				this.PixelOverlapLimit = Math.min(20,this.PixelOverlapLimit);
			}

			this.ScaleX = paintParameter.Transform.scaleX();
			this.ShiftX = paintParameter.Transform.shiftX();
			this.ScaleY = paintParameter.Transform.scaleY();
			this.ShiftY = paintParameter.Transform.shiftY();
			this.Left = paintParameter.Transform.actualLeft();
			this.Right = paintParameter.Transform.actualRight();
			this.Top = paintParameter.Transform.actualTop();
			this.Bottom = paintParameter.Transform.actualBottom();
			this.Height = paintParameter.Transform.sizeY();
			
			this.m_g2d = paintParameter.G2D;
			
			// Returns before the trace positions are recomputed, so overlays depend on an earlier
			// level-0 paint having set PixelX and Visible.
			if (paintParameter.PaintLevel>=1)
			{
				paintOverlays(paintParameter, supplementalData);
				this.m_g2d = null;
				return;
			}
			
			// convert world-coords to pixel-x-coords for painting.
			clearTracePlotData();
			this.NumberOfTracesPainted = 0;
			
			// Uniform spacing positioning.
			double nextWorldCoord=0;
			// Only ShowTrace traces get consecutive coordinates; others keep WorldX -999999 from
			// the reset, which keeps them outside Left..Right.
			if (m_axisType==Java2D_EnsembleAxisEnum.UniformSpacing)
				for (int n=0; n<m_ensemble.traceCount(); n++)
				{
					EnsembleTrace trace = m_ensemble.trace(n);

					if (trace.PlotData.ShowTrace)
					{
						trace.PlotData.WorldX = nextWorldCoord;
						nextWorldCoord += 1.0;
						trace.PlotData.InsideViewport = (trace.PlotData.WorldX>=this.Left && trace.PlotData.WorldX<=this.Right);
					}
				}
			
			if (m_axisType==Java2D_EnsembleAxisEnum.TraceHeader)
			{
				// When the axis column is missing, nothing is drawn and ImageContentsDirty stays
				// true.
				if (!m_ensemble.dictionary().containsEntry(m_table, m_column))
				{
					this.m_g2d=null;
					return;
				}

				// Sort traces by the axis header value.
				m_ensemble.sortDouble(0,m_table, m_column);				
				
				int headerIndex = m_ensemble.dictionary().getEntryIndex(m_table, m_column);
				for (int n=0; n<m_ensemble.traceCount(); n++)
				{
					EnsembleTrace trace = m_ensemble.trace(n);
					trace.PlotData.WorldX = trace.header().getDouble(headerIndex);
					trace.PlotData.InsideViewport = (trace.PlotData.WorldX>=this.Left && trace.PlotData.WorldX<=this.Right);
				}
			}
			
			for (int n=0; n<m_ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_ensemble.trace(n);
				// For example, ScaleX 10, ShiftX 5 and WorldX 3 give pixel column 35.
				trace.PlotData.PixelX = (int)(this.ScaleX*trace.PlotData.WorldX + this.ShiftX);
				
				boolean traceOkay = trace.traceOkay() || this.DrawKilledTraces;

                                if (!this.DrawOverlappingTraces)
                                {
                                        int left = trace.PlotData.PixelX - PixelOverlapLimit;
                                        left = Math.max(left,0);
                                        int right = trace.PlotData.PixelX + PixelOverlapLimit;
                                        right = Math.min(right,this.m_pixelUsed.length-1);
                                        // Traces claim columns in trace order, so the first one
                                        // wins. With limit 5 and a claimed column 100, a trace at
                                        // 104 is rejected and one at 106 is accepted.
                                        for (int p=left; p<=right; p++)
                                        {
                                                if (this.m_pixelUsed[p]!=0)
                                                        traceOkay = false;
                                        }
                                }

				if (trace.PlotData.WorldX>=this.Left && trace.PlotData.WorldX<=this.Right &&
					trace.PlotData.ShowTrace &&
					traceOkay)
				{
					trace.PlotData.Visible = true;
					this.NumberOfTracesPainted++;
                                        // Only columns within the map are recorded; traces off the
                                        // left or right edge claim nothing.
                                        if (trace.PlotData.PixelX>=0 && trace.PlotData.PixelX<this.m_pixelUsed.length)
                                                this.m_pixelUsed[trace.PlotData.PixelX] = 1;
				}
			}
			
			// With nothing visible, the paint ends early and the dirty flag is left set.
			if (this.NumberOfTracesPainted<1)
			{
				this.m_g2d=null;
				return;
			}
			
			if (PlotBackgroundColor)
				this.Java2D_PaintBackground(paintParameter,supplementalData);
			
			// For example, an 800-pixel width with 40 visible traces gives 20 pixels per trace.
			double pixelsPerTrace = (double)paintParameter.Transform.sizeX() / (double)this.NumberOfTracesPainted;
			
			// With WiggleOverlap 1.1 this is 22.5, and the rounding below makes 23; with clipping
			// at 1.0 it is 20.5, which rounds to 21.
			double maxStickLength = 0.5 + this.WiggleOverlap*pixelsPerTrace;

			if (this.ApplyClipping && this.WiggleClipping<this.WiggleOverlap)
				maxStickLength = 0.5 + this.WiggleClipping*pixelsPerTrace;
			
			this.MaximumStickLength = (int)(0.5 + maxStickLength);
			this.MaximumStickLength = Math.max(this.MaximumStickLength,2);
			this.MaximumStickLength = Math.min(this.MaximumStickLength, 300);
			this.MinimumStickLength = -this.MaximumStickLength;
			
			// ====================================================================
			// Set trace amplitude scaling.
			if (this.IndividualTraceAmplitudeScaling)
			{
				for (int n=0; n<m_ensemble.traceCount(); n++)
				{
					EnsembleTrace trace = m_ensemble.trace(n);
					if (trace.PlotData.Visible)
					{
						// min maximum, to prevent divide by zero.
						float max = Math.max(1.0E-20f,trace.data().absoluteMax());
						// Maps the trace's absolute maximum to pixelsPerTrace times WiggleOverlap;
						// for example, 20 × 1.1 / 4.0 gives 5.5 pixels per amplitude unit.
						trace.PlotData.WiggleScalar = (float)(pixelsPerTrace*this.WiggleOverlap/max);
					}
				}
			}
			else
			{
				float ensembleMaximum = 1.0E-20f;
				
				for (int n=0; n<m_ensemble.traceCount(); n++)
				{
					EnsembleTrace trace = m_ensemble.trace(n);
					if (trace.PlotData.Visible)
					{
						// min maximum, to prevent divide by zero.
						float max = Math.max(1.0E-20f,trace.data().absoluteMax());
						ensembleMaximum = Math.max(ensembleMaximum,max);
					}
				}
				
				for (int n=0; n<m_ensemble.traceCount(); n++)
				{
					EnsembleTrace trace = m_ensemble.trace(n);
					if (trace.PlotData.Visible)
						trace.PlotData.WiggleScalar = (float)(pixelsPerTrace*this.WiggleOverlap/ensembleMaximum);
				}
			}
			// ====================================================================
			
                boolean backgroundPlotted = false;
                // The ensemble's ColorBackground takes priority; the BackColorIndex bands are
                // drawn only when it is off.
                if (this.m_ensemble.ColorBackground)
                {
                        this.plotBackColors(supplementalData);
                        backgroundPlotted=true;
                }
                if (!backgroundPlotted && this.m_ensemble.dictionary().containsEntry("Trace","BackColorIndex"))
                {
                        this.plotBackColorsUsingIndex(supplementalData);
                        backgroundPlotted=true;
                }
			
			// Per-trace vertical sample scaling.
			for (int n=0; n<m_ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_ensemble.trace(n);
				if (trace.PlotData.Visible && trace.hasData())
				{
					double time0 = trace.data().getFirstSampleCoord_WithShifts();
					double digi = trace.data().getSampleInterval();
					
					// PlotData.ShiftY becomes the pixel row of the first sample and ScaleY becomes
					// pixels per sample. For example, time0 100, digi 2, ScaleY 0.5 and ShiftY 10
					// give row 60 and 1 pixel per sample.
					trace.PlotData.ShiftY = this.ShiftY + this.ScaleY*time0;
					trace.PlotData.ScaleY = digi * this.ScaleY;
					
					trace.PlotData.InverseScaleY = 1.0/trace.PlotData.ScaleY;
					// With these inverses a pixel row maps back to a fractional sample index: (row
					// − ShiftY) / ScaleY.
					trace.PlotData.InverseShiftY = -trace.PlotData.ShiftY / trace.PlotData.ScaleY;
				}
			}

			this.m_g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);
			
			// -999 marks that the ensemble has no Branch_DelayTime column, so branch colouring is
			// skipped.
			int branchIndex = -999;
			if (m_ensemble.dictionary().containsEntry("Trace", "Branch_DelayTime"))
				branchIndex = m_ensemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
			
                        for (int n=0; n<m_ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_ensemble.trace(n);
                                if (trace.PlotData.Visible && trace.hasData())
				{
					Color posColor = this.PositiveColor;
					Color negColor = this.NegativeColor;
					
					if (trace.PlotData.ShowBranch && branchIndex>=0)
					{
						// Branch values of 1 or more colour both lobes with that branch's solid
						// colour.
						int branch = trace.header().getInt(branchIndex);
						
						if (branch>=1)
						{
							posColor = BranchColors.solidColor(branch);
							negColor = BranchColors.solidColor(branch);
						}
					}
					
					// Copy the trace samples into the work buffer.
					if (this.m_data.length != trace.data().length())
						this.m_data = new float[trace.data().length()];
					trace.data().copyToArray(this.m_data);
					
					double time0 = trace.data().getFirstSampleCoord_WithShifts();
					double digi = trace.data().getSampleInterval();
					
					// Loads the per-trace fields that the case and wiggle helpers read.
					this.SampleShiftY = trace.PlotData.ShiftY;
					this.SampleScaleY = trace.PlotData.ScaleY;
					
					this.InverseSampleScaleY = trace.PlotData.InverseScaleY;
					this.InverseSampleShiftY = trace.PlotData.InverseShiftY;
					
					this.TempScalar = trace.PlotData.WiggleScalar;
					
					this.MidPixel = trace.PlotData.PixelX;
					
					// A per-trace override colour takes priority over the branch colours.
					if (trace.PlotData.ColorOverride && trace.PlotData.OverrideColor!=null)
					{
						posColor = trace.PlotData.OverrideColor;
						negColor = trace.PlotData.OverrideColor;
					}
					
					if (this.FillNegativeWiggle)
					{
						this.m_g2d.setColor(negColor);
						
						// At 1 pixel or less per sample, Case1 draws one stick per sample; above
						// that, Case2 walks each pixel row and interpolates so rows between
						// samples are not left empty.
						if (this.SampleScaleY<=1.0)
							negative_Case1(trace);
						else
							negative_Case2(trace);
					}
					
					if (this.FillPositiveWiggle)
					{
						this.m_g2d.setColor(posColor);
						
						if (this.SampleScaleY<=1.0)
							positive_Case1(trace);
						else
							positive_Case2(trace);
					}
					
					// When both lobes are filled, only a vertical zero line through the trace
					// column is drawn; otherwise the wiggle outline is drawn in the positive
					// colour.
					if (this.FillPositiveWiggle && this.FillNegativeWiggle)
					{
						this.m_g2d.setColor(posColor);
						this.m_g2d.drawLine(this.MidPixel, 0, this.MidPixel, this.Height);
					}
					else
					{
						this.m_g2d.setColor(posColor);
						wiggle(trace);
					}
				}
			}
			
			// Builds a polygon that starts at the top of the first visible trace, follows each
			// visible trace's StretchMuteTime, and closes back at the top above the last one,
			// filling the area above the mute times.
			if (DrawMuteZone)
			{
				// Visible traces with data add at most traceCount + 2 points, which this size
				// covers.
				if (MuteX.length<m_ensemble.traceCount()+5)
				{
					MuteX = new int[m_ensemble.traceCount()+5];
					MuteY = new int[m_ensemble.traceCount()+5];
				}
				
				m_g2d.setColor(MuteColor);
				int numMute=0;
				int lastX=0;
				
				for (int n=0; n<m_ensemble.traceCount(); n++)
				{
					EnsembleTrace trace = m_ensemble.trace(n);
					if (trace.PlotData.Visible && trace.hasData())
					{
						if (numMute==0)
						{
							MuteX[numMute] = trace.PlotData.PixelX;
							MuteY[numMute] = 0;
							numMute++;
						}
						
						MuteX[numMute] = trace.PlotData.PixelX;
						MuteY[numMute] = (int)(this.ScaleY*trace.StretchMuteTime + this.ShiftY);
						lastX = trace.PlotData.PixelX;
						numMute++;
					}
				}
				
				MuteX[numMute] = lastX;
				MuteY[numMute] = 0;
				numMute++;
				
				// At least three points exist only when one or more visible traces with data were
				// found.
				if (numMute>=3)
					m_g2d.fillPolygon(MuteX, MuteY, numMute);
			}

			// The dirty flag is cleared only on this successful path.
			this.m_g2d=null;
			
			this.ImageContentsDirty = false;
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
		
		// The graphics reference is also cleared after an exception.
		this.m_g2d=null;
	}
	
	public boolean DrawMuteZone = false;
	public Color MuteColor = new Color(255,255,128,100);
	protected int[] MuteX = new int[4];
	protected int[] MuteY = new int[4];
	
	/**
	 * Walks pixel rows from the top, linearly interpolates the sample value at each row, and draws
	 * negative values as sticks to the left of MidPixel. For example, index 3.25 between -2 and -6
	 * gives -3, and with TempScalar 5.5 a 17-pixel stick before capping.
	 */
	protected void negative_Case2(EnsembleTrace trace)
	{
		try
		{
			int pixelY = 0;
			double floatIndex = pixelY*this.InverseSampleScaleY + this.InverseSampleShiftY;
			int lowIndex = (int)floatIndex;
			
			// Rows above the first sample give negative indices and are skipped until the index
			// reaches 0.
			while (floatIndex<0.0)
			{
				pixelY++;
				floatIndex = pixelY*this.InverseSampleScaleY + this.InverseSampleShiftY;
				lowIndex = (int)floatIndex;
			}
			
			// Stops at the bottom of the view or when no next sample remains for interpolation.
			while (pixelY<this.Height && lowIndex<this.m_data.length-1)
			{
				// Pairs with no negative endpoint cannot interpolate below zero and are skipped
				// without computing.
				if (this.m_data[lowIndex] < 0.0f || this.m_data[lowIndex+1] < 0.0f)
				{
					double w = floatIndex - lowIndex;
					double interp = (1.0-w)*this.m_data[lowIndex] + w*this.m_data[lowIndex+1];
					
					if (interp<0.0)
					{
						int stick = (int)(0.5 - (float)this.TempScalar*interp);
						stick = Math.min(stick,this.MaximumStickLength);
						
						if (stick!=0)
							this.m_g2d.drawLine(this.MidPixel-stick, pixelY, this.MidPixel, pixelY);
					}
				}
				
				pixelY++;
				floatIndex = pixelY*this.InverseSampleScaleY + this.InverseSampleShiftY;
				lowIndex = (int)floatIndex;
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	/**
	 * Mirror of negative_Case2, drawing interpolated positive values as sticks to the right of
	 * MidPixel.
	 */
	protected void positive_Case2(EnsembleTrace trace)
	{
		try
		{
			int pixelY = 0;
			double floatIndex = pixelY*this.InverseSampleScaleY + this.InverseSampleShiftY;
			int lowIndex = (int)floatIndex;
			
			while (floatIndex<0.0)
			{
				pixelY++;
				floatIndex = pixelY*this.InverseSampleScaleY + this.InverseSampleShiftY;
				lowIndex = (int)floatIndex;
			}
			
			while (pixelY<this.Height && lowIndex<this.m_data.length-1)
			{
				if (this.m_data[ lowIndex ] > 0.0f || this.m_data[ lowIndex+1 ] > 0.0f)
				{
					double w = floatIndex - lowIndex;
					double interp = (1.0-w)*this.m_data[ lowIndex ]   + w*this.m_data[ lowIndex+1 ];
					
					if (interp>0.0)
					{
						int stick = (int)(0.5 + (float)this.TempScalar*interp);
						stick = Math.min(stick,this.MaximumStickLength);
						
						if (stick!=0)
							this.m_g2d.drawLine(this.MidPixel+stick, pixelY, this.MidPixel, pixelY);
					}
				}
				
				pixelY++;
				floatIndex = pixelY*this.InverseSampleScaleY + this.InverseSampleShiftY;
				lowIndex = (int)floatIndex;
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	
	/**
	 * Draws the trace outline as a polyline through every sample, each offset from MidPixel by its
	 * capped stick, preceded by a vertical line from the top of the view down to the first sample
	 * row.
	 */
	protected void wiggle(EnsembleTrace trace)
	{
		try
		{
			int xold = this.MidPixel;
			int yold = (int)(this.SampleShiftY  +  0.0 * this.SampleScaleY);
			this.m_g2d.drawLine(xold, yold, xold, 0);
			
			for (int s=0; s<this.m_data.length; s++)
			{
				int x = this.MidPixel;
				
				if (this.m_data[s]>0.0f)
				{
					int stick = (int)(0.5f + (float)this.TempScalar*this.m_data[s]);
					stick = Math.min(stick,this.MaximumStickLength);
					x = this.MidPixel + stick;
				}
				else
				{
					// Zero samples fall here and give a stick of 0, so the line passes through
					// MidPixel.
					int stick = (int)(0.5f - (float)this.TempScalar*this.m_data[s]);
					stick = Math.min(stick,this.MaximumStickLength);
					x = this.MidPixel - stick;
				}
				
				int y = (int)(this.SampleShiftY  +  s * this.SampleScaleY);
				
				this.m_g2d.drawLine(xold, yold, x, y);
				
				xold = x;
				yold = y;
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	
	/**
	 * One stick per positive sample at that sample's row; when several samples share a row, the
	 * longest stick is what stays visible.
	 */
	protected void positive_Case1(EnsembleTrace trace)
	{
		try
		{
			for (int s=0; s<this.m_data.length; s++)
			{
				if (this.m_data[s]>0.0f)
				{
					int stick = (int)(0.5f + (float)this.TempScalar*this.m_data[s]);
					stick = Math.min(stick,this.MaximumStickLength);
					
					if (stick!=0)
					{
						int y = (int)(this.SampleShiftY  +  s * this.SampleScaleY);
						this.m_g2d.drawLine(this.MidPixel+stick, y, this.MidPixel, y);
					}
				}
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	/**
	 * Mirror of positive_Case1 for negative samples, drawn to the left.
	 */
	protected void negative_Case1(EnsembleTrace trace)
	{
		try
		{
			for (int s=0; s<this.m_data.length; s++)
			{
				if (this.m_data[s]<0.0f)
				{
					int stick = (int)(0.5f - (float)this.TempScalar*this.m_data[s]);
					stick = Math.min(stick,this.MaximumStickLength);
					
					if (stick!=0)
					{
						int y = (int)(this.SampleShiftY  +  s * this.SampleScaleY);
						this.m_g2d.drawLine(this.MidPixel-stick, y, this.MidPixel, y);
					}
				}
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	
	/**
	 * The time range comes from the ensemble. In uniform mode x spans 0 to the number of shown
	 * traces, so 40 shown traces give 0..40. In header mode x covers the header values of shown
	 * traces.
	 */
	@Override
	public void Java2D_RangeWorld( Range_Double rangeX, Range_Double rangeY, int supplementalData )
	{
		try
		{
			if (m_ensemble==null) return;
			if (m_ensemble.traceCount()<1) return;
			
			// Y-coords.
			m_ensemble.expandTimeRange( rangeY );
			
			// X-coords.
			if (m_axisType==Java2D_EnsembleAxisEnum.UniformSpacing)
			{
				rangeX.expandRange( 0.0 );
				int num=0;
				for (int n=0; n<m_ensemble.traceCount(); n++)
					if (m_ensemble.trace(n).PlotData.ShowTrace)
						num++;
				rangeX.expandRange( num );
			}
			
			if (m_axisType==Java2D_EnsembleAxisEnum.TraceHeader)
			{
				if (m_ensemble.dictionary().containsEntry(m_table, m_column))
				{
					int headerIndex = m_ensemble.dictionary().getEntryIndex(m_table, m_column);

					for (int n=0; n<m_ensemble.traceCount(); n++)
					{
						EnsembleTrace trace = m_ensemble.trace(n);
						if (trace.PlotData.ShowTrace)
						{
							double coord = trace.header().getDouble(headerIndex);
							rangeX.expandRange( coord );
						}
					}				
				}
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	/**
	 * Widens the colour range with each trace's valid supplemental-data range, and only when
	 * background colouring is enabled.
	 */
	@Override
	public void Java2D_RangeColor( Range_Double rangeC, int supplementalData )
	{
		try
		{
			if (!this.PlotBackgroundColor)
				return;
			
			for (int n=0; n<m_ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_ensemble.trace(n);
				
				if (trace.hasSupplementalData(this.BackgroundColorKey))
				{
					FloatArrayWrapper wrapper = trace.getSupplementalData(this.BackgroundColorKey);
					Range_Double range = wrapper.totalRange();
					if (range.rangeValid())
						rangeC.expandRange(range);
				}
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	/**
	 * Draws nothing for the datum.
	 */
	@Override
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
		{}
}
