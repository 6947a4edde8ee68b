/*
 * Keeps an off-screen image wrapper together with the transform, paint parameters and 30-entry
 * color array it draws with. The constructor clamps the size, gives it to the transform, then
 * builds the wrapper around that transform and color array. forcePaint fits the transform's world
 * window to the wrapper's data ranges plus a margin and then flags the image for display.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_BufferedImageWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

/**
@brief Off-screen painter for ensemble snapshots
*/
public class Java2D_EnsembleSnapshots {
	
	/**
	 * Stays null if construction fails, and forcePaint dereferences it.
	 */
	public Java2D_BufferedImageWrapper BufferedImageWrapper;
	public Java2D_Transform Transform = new Java2D_Transform();
	public Java2D_PaintParameter PaintParameter = new Java2D_PaintParameter();
	public Java2D_ColorArrayWrapper ColorArrayWrapper = new Java2D_ColorArrayWrapper(30);
	
	
	public Java2D_EnsembleSnapshots (int width, int height) {
		try {
			// Each side is clamped to 300 to 2000 pixels: a width of 100 becomes 300, and 2500
			// becomes 2000.
			width = Math.max(300, Math.min(width, 2000));
			height = Math.max(300, Math.min(height, 2000));
			
			Transform.setSize(width, height);
			BufferedImageWrapper = new Java2D_BufferedImageWrapper(Transform, ColorArrayWrapper);
	
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	
	
	public void forcePaint () {
		try {
			BufferedImageWrapper.PaintOverlays = true;
	
			// Ranges are recomputed before they are read, so the fitted window reflects the
			// current content.
			BufferedImageWrapper.recomputeAllRanges();
			
			Range_Double rangeX = BufferedImageWrapper.rangeX();
			Range_Double rangeY = BufferedImageWrapper.rangeY();
			// Pads the X range by 1 percent and the Y range by 2 percent before fitting.
			rangeX.addPercentBuffer(1.0);
			rangeY.addPercentBuffer(2.0);
			Transform.setTechnique(Java2D_Transform.Technique.Inverted);
			Transform.setDesiredWorldX(rangeX.rangeMin(), rangeX.rangeMax());
			Transform.setDesiredWorldY(rangeY.rangeMin(), rangeY.rangeMax());
			Transform.computeTransform();
			
			BufferedImageWrapper.setRequireDisplay();
	
		} catch (Exception error) { 
			ExceptionMonitor.add(error);
		}
	}
	
}
