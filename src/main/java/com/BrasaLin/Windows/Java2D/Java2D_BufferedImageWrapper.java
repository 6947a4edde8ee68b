/*
 * Keeps a cached BufferedImage of a list of paintable objects and repaints it only when needed. A
 * repaint happens when the view size changes, an object reports dirty contents, the visible world
 * extent has moved, or setRequireDisplay forced it. image() is the entry point: imageNeedsPainting
 * decides, allocating or resizing the image as a side effect. image() then clears the background,
 * recomputes the color range into the color scale, paints every object at level 0 and optionally
 * at overlay levels. All painters share one Java2D_PaintParameter whose G2D is set only for the
 * length of a paint. The transform extent of each finished paint is stored for the next
 * comparison.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Tools.Tools_ColorLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class Java2D_BufferedImageWrapper
{
	protected BufferedImage                         m_image;

	protected ArrayList<Java2D_PaintableObjectData> m_paintableObjectList;
	/**
	 * Set by every image() call: true when that call repainted, false when the cached image was
	 * returned.
	 */
	public    boolean                               ImageContentsPainted;

	protected Range_Double                          m_rangeX;
	protected Range_Double                          m_rangeY;
	protected Range_Double                          m_rangeC;
	/**
	 * Set by setRequireDisplay and cleared only at the end of a completed paint in image().
	 */
	protected boolean                               m_bForceImagePaint;

	protected Java2D_PaintParameter                 m_paintParameter;

	/**
	 * World extent of the last completed paint, compared by imageNeedsPainting. All four start at
	 * 0.0.
	 */
	protected double                                m_recentPaintLeft;
	protected double                                m_recentPaintRight;
	protected double                                m_recentPaintTop;
	protected double                                m_recentPaintBottom;

	protected boolean                               PrintMessages;
	public    boolean                               PaintOverlays;

	/**
	 * The transform and color wrapper are stored in the shared paint parameter. The image itself
	 * is created on first use in imageNeedsPainting.
	 */
	public Java2D_BufferedImageWrapper(Java2D_Transform transform, Java2D_ColorArrayWrapper colorArrayWrapper)
	{
		try
		{
			m_image             = null;
			m_paintableObjectList = new ArrayList<Java2D_PaintableObjectData>();
			ImageContentsPainted = false;

			m_rangeX            = new Range_Double();
			m_rangeY            = new Range_Double();
			m_rangeC            = new Range_Double();

			m_bForceImagePaint   = false;

			m_paintParameter = new Java2D_PaintParameter();
			m_paintParameter.Transform = transform;
			m_paintParameter.ColorArrayWrapper = colorArrayWrapper;

			m_recentPaintLeft   = 0.0;
			m_recentPaintRight  = 0.0;
			m_recentPaintTop    = 0.0;
			m_recentPaintBottom = 0.0;

			PrintMessages = false;
			PaintOverlays = false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}




	public void setColorArrayWrapper(Java2D_ColorArrayWrapper colorArrayWrapper)
	{
		try
		{
			m_paintParameter.ColorArrayWrapper = colorArrayWrapper;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}





	/**
	 * Clears all three ranges and lets each object widen them. With an empty list they stay
	 * cleared.
	 */
	public void recomputeAllRanges()
	{
		try
		{
			m_rangeX.clearRange();
			m_rangeY.clearRange();
			m_rangeC.clearRange();

			for (Java2D_PaintableObjectData displayObjectData : m_paintableObjectList)
			{
				displayObjectData.Paintable.Java2D_RangeWorld(m_rangeX, m_rangeY, displayObjectData.Supplemental);
				displayObjectData.Paintable.Java2D_RangeColor(m_rangeC, displayObjectData.Supplemental);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Also run by image() before each repaint, so the color scale follows the objects' current
	 * values.
	 */
	public void recomputeColorRange()
	{
		try
		{
			m_rangeC.clearRange();

			for (Java2D_PaintableObjectData displayObjectData : m_paintableObjectList)
				displayObjectData.Paintable.Java2D_RangeColor(m_rangeC, displayObjectData.Supplemental);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}


	public Range_Double rangeX() { return m_rangeX; }
	public Range_Double rangeY() { return m_rangeY; }
	public Range_Double rangeC() { return m_rangeC; }

	/**
	 * Returns the list itself, so objects added by callers are the ones ranged and painted.
	 */
	public ArrayList<Java2D_PaintableObjectData> displayList() { return m_paintableObjectList; }


	public void setRequireDisplay()
	{
		if (PrintMessages)
			System.out.println(String.format("setRequireDisplay "));

		m_bForceImagePaint = true;
	}

	public BufferedImage image()
	{
		try
		{
			if (!imageNeedsPainting())
			{
				if (PrintMessages)
					System.out.println(String.format("BufferedImage image imageNeedsPainting() == false"));

				ImageContentsPainted = false;
				return m_image;
			}

			if (PrintMessages)
				System.out.println(String.format("BufferedImage image "));

			ImageContentsPainted = true;

			// Sized by imageNeedsPainting just before, so both are at least 20.
			int w = m_image.getWidth();
			int h = m_image.getHeight();

			m_paintParameter.G2D = m_image.createGraphics();


			m_paintParameter.G2D.setColor(Tools_ColorLibrary.BufferedImage_Background);
			m_paintParameter.G2D.fillRect(0,0,w,h);

			m_paintParameter.G2D.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);


			// With an invalid transform only the background is drawn. The force flag and the
			// stored extent are left as they were.
			if (!m_paintParameter.Transform.transformValid())
			{
				m_paintParameter.G2D = null;
				return m_image;
			}


			m_paintParameter.ColorArrayWrapper.clearHistogram();


			recomputeColorRange();



			// When no object reports a valid color range, the color scale keeps its previous
			// limits.
			if (m_rangeC.rangeValid())
				m_paintParameter.ColorArrayWrapper.setColorScaleRange(m_rangeC.rangeMin(), m_rangeC.rangeMax());

			m_paintParameter.TextRects.clear();
			// Level 0 is the base pass. Overlay passes below reuse the same calls with higher
			// levels, so each painter reads PaintLevel to decide what to draw.
			m_paintParameter.PaintLevel = 0;

			for (Java2D_PaintableObjectData displayObjectData : m_paintableObjectList)
				displayObjectData.Paintable.Java2D_Paint(m_paintParameter, displayObjectData.Supplemental);

			if (PaintOverlays)
			{
				// Starts at 0, so if no object reports a level above 0 no overlay pass runs. For
				// reported levels 0, 2 and 1, passes run at levels 1 and 2, each calling every
				// object.
				int maxOverlayLevel = 0;
				for (Java2D_PaintableObjectData pod : m_paintableObjectList)
				{
					int level = pod.Paintable.Java2D_MaximumPaintLevel(pod.Supplemental);
					maxOverlayLevel = Math.max(maxOverlayLevel,level);
				}

				for (int overlayLevel = 1; overlayLevel <= maxOverlayLevel; overlayLevel++)
				{
					m_paintParameter.PaintLevel = overlayLevel;

					for (Java2D_PaintableObjectData pod : m_paintableObjectList)
						pod.Paintable.Java2D_Paint(m_paintParameter, pod.Supplemental);
				}
			}


			// Stored so the next imageNeedsPainting can tell whether the view has moved since this
			// paint.
			m_recentPaintBottom = m_paintParameter.Transform.actualBottom();
			m_recentPaintTop    = m_paintParameter.Transform.actualTop();
			m_recentPaintLeft   = m_paintParameter.Transform.actualLeft();
			m_recentPaintRight  = m_paintParameter.Transform.actualRight();


			m_paintParameter.G2D = null;
			m_bForceImagePaint = false;

			return m_image;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			// Callers receive null rather than a partly painted image when painting throws.
			return null;
		}
	}

	protected boolean imageNeedsPainting()
	{
		try
		{
			int viewWidth  = m_paintParameter.Transform.sizeX();
			int viewHeight = m_paintParameter.Transform.sizeY();



			// A 0×0 view still gets a 20×20 image; BufferedImage rejects a width or height of 0.
			viewWidth  = Math.max(viewWidth, 20);
			viewHeight = Math.max(viewHeight, 20);



			if (m_image == null)
			{
				// A new or resized image has no contents yet, so it always needs painting.
				m_image = new BufferedImage(viewWidth, viewHeight, BufferedImage.TYPE_INT_ARGB);
				return true;
			}

			if ((m_image.getWidth() != viewWidth) || (m_image.getHeight() != viewHeight))
			{
				m_image = new BufferedImage(viewWidth, viewHeight, BufferedImage.TYPE_INT_ARGB);
				return true;
			}


			// The first object reporting dirty contents is enough to repaint.
			for (Java2D_PaintableObjectData displayObjectData : m_paintableObjectList)
			{
				if (displayObjectData.Paintable.Java2D_ImageContentsDirty(displayObjectData.Supplemental))
				{
					if (PrintMessages)
						System.out.println("dirty, " + displayObjectData.Paintable.getClass().getName());
					return true;
				}
			}

			// Repaint when the visible world extent moved noticeably since the last paint
			{
				double diffX = Math.abs(m_recentPaintLeft - m_paintParameter.Transform.actualLeft()) + Math.abs(m_recentPaintRight - m_paintParameter.Transform.actualRight());
				double diffY = Math.abs(m_recentPaintTop - m_paintParameter.Transform.actualTop()) + Math.abs(m_recentPaintBottom - m_paintParameter.Transform.actualBottom());

				// Tolerance is a millionth of the visible range. With a visible X range of 1000,
				// the summed left and right edge shifts must exceed 0.001.
				double maxAllowedErrorX = 1.0E-6*m_paintParameter.Transform.actualRangeX();
				double maxAllowedErrorY = 1.0E-6*m_paintParameter.Transform.actualRangeY();

				if (diffX > maxAllowedErrorX)
					return true;

				if (diffY > maxAllowedErrorY)
					return true;


				if (PrintMessages)
					System.out.println("m_bForceImagePaint " + Boolean.toString(m_bForceImagePaint));

				// Nothing else changed, so only a pending setRequireDisplay triggers a repaint.
				return m_bForceImagePaint;
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			// On failure the cached image is reused instead of repainting.
			return false;
		}
	}
}
