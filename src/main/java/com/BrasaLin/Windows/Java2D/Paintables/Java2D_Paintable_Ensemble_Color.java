/*
 * Paints an Ensemble as a color image with one column of colored sample rectangles per trace, and
 * draws pick symbols on overlay levels 1 and up. setEnsemble stores the ensemble, kills its traces
 * and resets each trace's PlotData. Java2D_Paint at level 0 lays out the displayable traces one
 * world-X unit apart, picks a per-trace or ensemble-wide amplitude scale, and fills the
 * rectangles. Overlay levels go through paintOverlays, which reads the PixelX and Visible values
 * left by the last level-0 pass, so level 0 must run first. createBufferedImage is a separate
 * static path that builds a one-pixel-per-sample red/white/blue image.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Windows.Java2D.Java2D_EnsembleColorArray;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
* Shows an Ensemble as a color image.<BR>
*/
public class Java2D_Paintable_Ensemble_Color implements Java2D_PaintableInterface {

	//OBJECTS
	protected Ensemble m_ensemble = null;
  /**
   * Count of traces given a world X in the last level-0 pass; while laying out, it is also the
   * world X handed to the next trace.
   */
  public int NumberOfTracesPainted = 0;
	
  /**
   * Set by setEnsemble and cleared only after a level-0 paint runs to the end.
   */
  public boolean ImageContentsDirty = true;
  
	/**
	 * Returned as the highest paint level, so level 1 (picks) is requested by default.
	 */
	public int MaxOverlayLevel = 1;
	public boolean UseGrayScale = false;
	public double ScaleX;
	public double ShiftX;
	public double ScaleY;
	public double ShiftY;
	public double Left;
	public double Right;
	public double Top;
	public double Bottom;
	public int Height;

	/**
	 * Held only for the length of one Java2D_Paint call and set back to null on every exit path.
	 */
	protected java.awt.Graphics2D m_g2d = null;
	public float WiggleOverlap = 1.1F;
	public float WiggleClipping = 1.1F;
	public boolean ApplyClipping = false;
  public boolean IndividualTraceAmplitudeScaling = true;
	
	//TEMPORARY OBJECTS, PREVENTS RE-ALLOCATION
	protected float[] m_data = new float[3];
	
	// TEMPORARY FOR SPEED
	protected double TempScalar;
	protected int MidPixel;

	protected double SampleScaleY;
	protected double SampleShiftY;
	protected double InverseSampleScaleY;
	protected double InverseSampleShiftY;

	
	//****************************************************************************
	//** METHODS ** METHODS ** METHODS ** METHODS ** METHODS ** METHODS **
	//****************************************************************************

	/**
	* Java2D method constructor.
	*/
	public Java2D_Paintable_Ensemble_Color() {
		super();
	}
	/**
	* Java2D method.  Tells the calling method whether the calling method should
	* re-paint this layer completely--including recalculating the image buffer.
	*/
	public boolean Java2D_ImageContentsDirty(int supplementalData) {
		return ImageContentsDirty;
	}
	public int Java2D_MaximumPaintLevel(int supplementalData) {
		return MaxOverlayLevel;
	}	
	/**
	 * For each pick-plot entry whose column exists in the "Trace" dictionary, reads that header
	 * value from every trace and marks it at the trace's PixelX. It uses ScaleY/ShiftY cached by
	 * Java2D_Paint.
	 */
	protected void paintOverlays(Java2D_PaintParameter paintParameter, Object supplementalData) {
		try {
			EnsembleFirstBreakPickPlotData pickPlotData = m_ensemble.pickPlotData();
			
			
			EnsembleTrace trace;
			EnsembleFirstBreakPickPlotData.Entry entry;
			float pick;
			int index;
			float shift;
			int px, py;
			int w, w2;
			
			
			for (int k=0; k < pickPlotData.size(); k++) {
				entry = pickPlotData.getEntry(k);
				
				// Entries naming a column the ensemble lacks are skipped rather than failing.
				if (m_ensemble.dictionary().containsEntry("Trace", entry.Column)) {
					m_g2d.setColor(entry.PickColor);
					w = entry.SymbolSize;
					w2 = w/2;
					
					// get index
					index = m_ensemble.dictionary().getEntryIndex("Trace", entry.Column);
					for (int n=0; n < m_ensemble.traceCount(); n++) {
						trace = m_ensemble.trace(n);
						
						// check pick
						pick = trace.header().getFloat(index);
						// A pick at or below -980 counts as no pick. Traces not marked visible by
						// the last level-0 pass get no symbol.
						if (trace.PlotData.Visible && pick > -980.0F) {
							// get shift
							shift = trace.data().getTotalFirstSampleShifts();
							
							// get pixel coordinate
							pick = pick + shift;
							// Example: ScaleY 2, ShiftY 10, header pick 100, shift 5 gives py =
							// 2*105+10 = 220.
							py = (int) ((ScaleY * pick) + ShiftY);
							px = trace.PlotData.PixelX;
							
							// draw symbol
							if (entry.Symbol == Java2D_PointSymbol.FilledSquare) {
								// With w2 = w/2, an odd size such as 11 gives w2 = 5, so the
								// 11-pixel square spans px-5 to px+5.
								m_g2d.fillRect(px-w2, py-w2, w, w);
							}
							if ( entry.Symbol == Java2D_PointSymbol.FilledOval) {
								m_g2d.fillOval(px-w2, py-w2, w, w);
							}
							if ( entry.Symbol == Java2D_PointSymbol.HollowSquare) {
								m_g2d.drawRect(px-w2, py-w2, w, w);
							}
							if ( entry.Symbol == Java2D_PointSymbol.HollowOval) {
								m_g2d.drawOval(px-w2, py-w2, w, w);
							}
							if ( entry.Symbol == Java2D_PointSymbol.X) {
								m_g2d.drawLine(px-w2, py-w2, px+w2, py+w2);
								m_g2d.drawLine(px+w2, py-w2, px-w2, py+w2);
							}
							if ( entry.Symbol == Java2D_PointSymbol.Plus) {
								m_g2d.drawLine(px-w2, py, px+w2, py);
								m_g2d.drawLine(px, py-w2, px, py+w2);
							}
						} // end pick symbol
					} // end trace
				} // end plot column
			} // end plot data
			
		}
		catch (Exception error) {	
			ExceptionMonitor.add(error);
		}
	}
	public Ensemble ensemble() {
		return m_ensemble;
	}
	/**
	 * A null ensemble is accepted. Traces are killed before the plot data is reset, so the reset
	 * sees the final trace set.
	 */
	public void setEnsemble(Ensemble ensemble) {
		try {
			m_ensemble = ensemble;
			ImageContentsDirty = true;
      if (m_ensemble!=null) {
        Tools_Ensemble.killTraces(m_ensemble);
      }
      
      clearTracePlotData();
		}
		catch (Exception error) {	
			ExceptionMonitor.add(error);
		}
	}
  /**
   * Resets every trace so that only traces laid out in the next pass become visible. The -999999
   * positions fall outside any normal Left/Right window. DataOK is true only when the absolute
   * maximum exceeds 1e-10.
   */
  protected void clearTracePlotData() {
		try {
      if (m_ensemble==null) {
        return;
      }
      EnsembleTrace trace;
      for (int n=0; n < m_ensemble.traceCount(); n++) {
        trace = m_ensemble.trace(n);
        trace.PlotData.Visible = false;
				trace.PlotData.DataOK = (trace.data().absoluteMax()>1.0E-10F);
        trace.PlotData.PixelX = -999999;
        trace.PlotData.WorldX = -999999.0;
      }
      
    }
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
  }
	/**
	* Java2D method.  Paints this layer in transient graphic mode.
	*/
	public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
		try {
      if (m_ensemble==null) {
    		return;
      }
			// Transform values are cached in fields so that paintOverlays can use the same
			// mapping.
			ScaleX = paintParameter.Transform.scaleX();
			ShiftX = paintParameter.Transform.shiftX();
			ScaleY = paintParameter.Transform.scaleY();
			ShiftY = paintParameter.Transform.shiftY();

			Left = paintParameter.Transform.actualLeft();
			Right = paintParameter.Transform.actualRight();
			Top = paintParameter.Transform.actualTop();
			Bottom = paintParameter.Transform.actualBottom();
			Height = paintParameter.Transform.sizeY();
			
			m_g2d = paintParameter.G2D;
    
			// Overlay levels only draw picks and return without touching ImageContentsDirty.
			if (paintParameter.PaintLevel>=1) {
				paintOverlays(paintParameter, supplementalData);
				m_g2d = null;
				return;
			}
      
      clearTracePlotData();
      NumberOfTracesPainted = 0;
			
			// KILL TRACES
      Tools_Ensemble.killTraces(m_ensemble);
			
			//-------------------------------------------------------------------------
			//-- FIRST PASS: FIND TRACES THAT ACTUALLY NEED TO BE DRAWN, AND LIST
			//-- THOSE TO DRAW FIRST
			//-------------------------------------------------------------------------
      for (int n=0; n < m_ensemble.traceCount(); n++) {
        EnsembleTrace trace = m_ensemble.trace(n);

				// World X is assigned consecutively to shown, okay traces (0, 1, 2, ...). Example:
				// ScaleX 20, ShiftX 5, third such trace gives WorldX 2 and PixelX 45.
				if (trace.traceOkay() && trace.PlotData.ShowTrace) {
					trace.PlotData.WorldX = NumberOfTracesPainted;
					trace.PlotData.PixelX = (int)((ScaleX * trace.PlotData.WorldX) + ShiftX);
					NumberOfTracesPainted ++;
				}
        
        // A trace is visible only when its world X lies inside the window's actual Left..Right.
        if (
          (trace.PlotData.WorldX >= Left) &&
          (trace.PlotData.WorldX <= Right) &&
          trace.PlotData.ShowTrace &&
          trace.traceOkay()
        ) {
        	trace.PlotData.Visible = true;
				}
      }
			
			// When no trace was laid out, the method returns early and leaves ImageContentsDirty
			// unchanged.
			if (NumberOfTracesPainted<1) {
				m_g2d = null;
				return;			
			}
		
			// Each trace's colors are scaled by its own absolute maximum. The 1e-20 floor keeps
			// the scale non-zero for silent traces.
			if (IndividualTraceAmplitudeScaling) {
				for (int n=0; n < m_ensemble.traceCount(); n++) {
					EnsembleTrace trace = m_ensemble.trace(n);
					if (trace.PlotData.Visible) {
						float max = Math.max(1.0E-20F, trace.data().absoluteMax());
						trace.PlotData.WiggleScalar = max;
					}
				}
			}
			else {
				// The largest absolute maximum over the visible traces is used, so weaker traces
				// appear fainter than the strongest one.
				float ensembleMaximum = 1.0E-20F;
				for (int n=0; n < m_ensemble.traceCount(); n++) {
					EnsembleTrace trace = m_ensemble.trace(n);
					if (trace.PlotData.Visible) {
						float max = Math.max(1.0E-20F, trace.data().absoluteMax());
						ensembleMaximum = Math.max(ensembleMaximum, max);
					}
				}
				for (int n=0; n < m_ensemble.traceCount(); n++) {
					EnsembleTrace trace = m_ensemble.trace(n);
					if (trace.PlotData.Visible) {
						trace.PlotData.WiggleScalar = ensembleMaximum;
					}
				}
			}
			
			// Both choices are shared singletons. The scale max set on them below changes per
			// trace.
			Java2D_EnsembleColorArray colors = Java2D_EnsembleColorArray.singleton();
			if (UseGrayScale) {
				colors = Java2D_EnsembleColorArray.singletonGrayScale();
			
			}
			
			
			
			//-------------------------------------------------------------------------
			//-- GET SCALES, SHIFT, ETC.
			//-------------------------------------------------------------------------
			for (int n=0; n < m_ensemble.traceCount(); n++) {
				EnsembleTrace trace = m_ensemble.trace(n);
				if (trace.PlotData.Visible && trace.hasData()) {
					
					// Stores a per-trace mapping from sample index to pixel and its inverse.
					// Example: time0 100, digi 4, ScaleY 0.5, ShiftY 10 gives ShiftY 60, ScaleY 2,
					// InverseScaleY 0.5, InverseShiftY -30.
					double time0 = trace.data().getFirstSampleCoord_WithShifts();
					double digi = trace.data().getSampleInterval();
					
					// SCALE + SHIFT
					trace.PlotData.ShiftY = ShiftY + (ScaleY * time0);
					trace.PlotData.ScaleY = digi * ScaleY;
					trace.PlotData.InverseScaleY = 1.0 / trace.PlotData.ScaleY;
					trace.PlotData.InverseShiftY = -trace.PlotData.ShiftY / trace.PlotData.ScaleY;
					
				
				}
			}
			
			m_g2d.setStroke(com.BrasaLin.Tools.Tools_GraphicalObjectLibrary.Stroke_0);
			
			//-------------------------------------------------------------------------
			//-- FOR EACH TRACE, FILL ONE RECTANGLE PER SAMPLE
			//-------------------------------------------------------------------------
			double time0;
			double digi;
			double pixPerSample;
			
			double currentPixelY;
			int height;
			int leftPixel;
			int width;
			
			int branchIndex = -999;
			if (m_ensemble.dictionary().containsEntry("Trace", "Branch_DelayTime")) {
				branchIndex = m_ensemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
			}

			for (int n=0; n < m_ensemble.traceCount(); n++) {
				EnsembleTrace trace = m_ensemble.trace(n);
				
				//-----------------------------------------------------------------------
				//-- TRACE VISIBLE?
				//-----------------------------------------------------------------------
				if (trace.PlotData.Visible && trace.hasData()) {
					
					//-- COPY DATA
					if (m_data.length != trace.data().length()) {
						m_data = new float[trace.data().length()];
					}
					trace.data().copyToArray(m_data);
					
					time0 = trace.data().getFirstSampleCoord_WithShifts();
					digi = trace.data().getSampleInterval();
					pixPerSample = digi * ScaleY;
					currentPixelY = (time0 * ScaleY) + ShiftY;
					// Adding 1 to the truncated step lets neighboring rectangles overlap instead
					// of leaving gaps. Example: 2.5 pixels per sample gives height 3.
					height = 1 + (int) pixPerSample;
					
          // The column is centered on WorldX, spanning half a unit on each side. Example: ScaleX
          // 20, ShiftX 5, WorldX 2 gives leftPixel 35 and width 21.
          leftPixel = (int) (ScaleX * (trace.PlotData.WorldX-0.5) + ShiftX);
					width = 1 + (int) ScaleX;
					
					// Each sample's color depends on its value relative to this trace's
					// WiggleScalar.
					colors.setScaleMax(trace.PlotData.WiggleScalar);
          for (int s=0; s < m_data.length; s++) {
            colors.setColor(m_g2d, m_data[s]);
						m_g2d.fillRect(leftPixel, (int)currentPixelY, width, height);
						
						// The running position stays a double so truncation is applied only at
						// drawing and never accumulates over the samples.
						currentPixelY += pixPerSample;
					}
				}
			}
		
			m_g2d = null;
      // Reached only when the pass finishes; an exception leaves the flag set so a later paint
      // redoes the image.
      ImageContentsDirty = false;
		}
		catch (Exception error) {	
			ExceptionMonitor.add(error);
		}
		m_g2d = null;
	}
	
	protected void wiggle(EnsembleTrace trace) {
		
		
	}
	/**
	* Java2D method to get range on actual XY plot on screen.
	*/
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
		try {
			if (m_ensemble==null) {
        return;
      }
			if (m_ensemble.traceCount()<1) {
        return;
      }
			m_ensemble.expandTimeRange(rangeY);
			rangeX.expandRange(0.0);
			int numOK = 0;
			for (int n=0; n<m_ensemble.traceCount(); n++) {
				if (m_ensemble.trace(n).traceOkay() && m_ensemble.trace(n).PlotData.ShowTrace) {
					numOK++;
				}
			}
			rangeX.expandRange(numOK);
		}
		catch (Exception error) {	
			ExceptionMonitor.add(error);
		}
	}
	/**
	* Java2D method.  Currently doesn't do anything.
	*/
	public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
	}
	/**
	* Java2D method.  Currently doesn't do anything.
	*/
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
	}
	/**
	 * Builds an image with one column per trace and one row per sample. The height comes from
	 * trace 0, so an empty ensemble throws, the error is recorded, and null is returned.
	 */
	public static BufferedImage createBufferedImage(Ensemble e) {
		try {
			final int nt = e.traceCount();
			final int ns = e.trace(0).data().length();
			float max = 1.0E-5F;
			long start = System.currentTimeMillis();
			EnsembleTrace trace;
			for (int n=0; n<e.traceCount(); n++) {
				trace = e.trace(n);
				max = Math.max(max, trace.data().absoluteMax());
			}
			
			// DEFINE SCALE
			float scalar = 255.0F / max;
			
			// DEFINE ARRAY
			float[] data = new float[ns];  
			
			int[] red = new int[256];
			int[] blue = new int[256];
			Color c;
			// Ramp index 0 is white. Index 255 is pure red (255,0,0) in the red table and pure
			// blue (0,0,255) in the blue table.
			for (int n=0; n<256; n++) {
				c = new Color(255, 255-n, 255-n);
				red[n] = c.getRGB();
				c = new Color(255-n, 255-n, 255);
				blue[n] = c.getRGB();
			}
			
			// CREATE IMAGE
			BufferedImage image = new BufferedImage(nt, ns, (BufferedImage.TYPE_INT_RGB));
			
			// POPULATE IMAGE
			float v;
			for (int n=0; n<e.traceCount(); n++) {
				trace = e.trace(n); 
				trace.data().copyToArray(data);
				// Each trace is scaled by its own absolute maximum, so |v| maps to at most about
				// 255. Example: absolute max 10 and v = 5 give index 127, and blue[127] is
				// (128,128,255).
				scalar = 255F / (0.0000001F + trace.data().absoluteMax());
				for (int s=0; s<ns; s++) {
					image.setRGB(n, s, 0);
					
					v = data[s];
					// Positive samples take the blue ramp. Zero and negative samples take the red
					// ramp, so zero shows as white.
					if (v > 0.0F) {
						image.setRGB(n, s, blue[(int)(scalar*v)]);
					}
					else {
						v = -v;
						image.setRGB(n, s, red[(int)(scalar*v)]);
					}
				}
			}
			long tim = System.currentTimeMillis() - start;
			// Prints the elapsed build time in milliseconds to standard output.
			System.out.println("createBufferedImage time = "+ tim);
			return image;
		}
		catch (Exception error) {	
			ExceptionMonitor.add(error);
			return null;
		}
	}
}
