/*
 * Tracks the areas already taken by text labels, so that a new label is accepted only if it
 * overlaps none of them. Call clear before each pass and tryToAdd for each candidate label.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class Java2D_TextRects {

	protected ArrayList<Rectangle2D.Float> m_list = new ArrayList<Rectangle2D.Float>();
	protected int m_numUsed = 0;
	protected Rectangle2D.Float m_rect = new Rectangle2D.Float();
	/**
	 * Padding added on every side of each stored rectangle. For example, a 40x10 label at (100,50)
	 * is stored as 52x22 at (94,44).
	 */
	public float Buffer = 6;

	public boolean tryToAdd(float x, float y, float w, float h)
	{try {
		
		//First check if this rectangle intersects any of the previous ones
		m_rect.x = x;
		m_rect.y = y;
		m_rect.width = w;
		m_rect.height = h;
		for (int n=0; n<m_numUsed; n++) {
			Rectangle2D.Float r = m_list.get(n);
			if (r.intersects(m_rect)) return false;
		}

		//No intersections... so we carry on to update list
		Rectangle2D.Float rect = null;
		// Reuses rectangles kept from before the last clear; m_numUsed counts the live entries,
		// and the list never shrinks.
		if (m_numUsed < m_list.size()) {
			rect = m_list.get(m_numUsed);
			m_numUsed += 1;
		} else {
			rect = new Rectangle2D.Float();
			m_list.add(rect);
			m_numUsed = m_list.size();
		}

		rect.x = x - Buffer;
		rect.y = y - Buffer;
		rect.width = w + 2f * Buffer;
		rect.height = h + 2f * Buffer;
		
		return true;
		
		} catch (Exception ex) {ExceptionMonitor.add(ex); return false;}
	}

	public void clear()
	{try {
		m_numUsed = 0;
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
}
