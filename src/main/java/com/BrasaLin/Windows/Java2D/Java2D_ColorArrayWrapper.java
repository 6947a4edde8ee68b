package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

public class Java2D_ColorArrayWrapper {
	/**	Hold onto one or more colors and ranges for coloring drawn shapes
	 */
	
	public Java2D_ColorArrayWrapper (int colorCount) {
		// Failures are logged, not thrown, so the object may exist with m_array still null.
		try {
			setColorCount(colorCount);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}   
	
	protected Color m_array[] = null;
	
	/**	Keep data on how many times each color is chosen. 
	 *	Cleared explicitly or when the number of colors changes.
	 */
	public int m_histogram[] = null;

	/** Null if owner is unknown;
	 *  otherwise, the owning component to repaint when needed
	 */
	protected WeakReference<JComponent> m_owningPanel;

	/** Clear all histogram entries, create if necessary
	 */
	public void clearHistogram () {
		try {
			// Sanity first
			if (m_histogram  == null) {
				// m_array must already exist. Otherwise the exception is logged and the histogram
				// stays as it was.
				m_histogram = new int[m_array.length];
			}
			
			// A length change reallocates the histogram, which discards the old counts.
			if (m_histogram.length != m_array.length) {
				m_histogram = new int[m_array.length];
			}
			
			for (int n=0; n<m_histogram.length; n++) {
				m_histogram[n] = 0;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public int maxHistogram() {
		/**	Return the maximum histogram (color-chosen) count
		 * 	or 0 if none or null
		 */
		try {
			// Sanity first
			if (m_histogram == null)
				return 0;
			
			// Search for and capture the maximum entry
			int max = 0;
			// Counts only increase from zero, so 0 is a valid floor for the maximum.
			for (int n=0; n<m_histogram.length; n++)
				max = Math.max(max, m_histogram[n]);
			
			return max;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return 0;
	}
	
	public int histogram(int colorIndex) {
		/**	Return the histogram (color-chosen) count for the given index
		 * 	or 0 if none or null (or something goes wrong) 
		 */
		try {
			// Sanity first
			if (m_histogram == null)
				return 0;
			
			// An index out of range is logged and reported as 0.
			return m_histogram[colorIndex];
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return 0;
	}
	
	public void repaintOwner() {
		try {
			// The owner is held weakly so this wrapper does not keep the component alive. Once it
			// is collected, get() returns null and no repaint happens.
			if (m_owningPanel != null) {
				JComponent panel = m_owningPanel.get();
				if (panel != null) {
					panel.repaint();
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/** Indicate the owning component so that it can be repainted when the colors 
	 * change.
	 * @param owner
	 */
	public void setOwningComponent(JComponent owner) {
		try {
			
			// Accept a valid component
			if (owner != null) {
				// Passing null detaches the owner, so later color changes repaint nothing.
				m_owningPanel = new WeakReference<JComponent>(owner);
			} else {
				// Reset
				m_owningPanel = null;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void setThreeColors(Color c1, Color c2, Color c3) {
		/**	makeTheColors with three colors, manually
		 * 
		 */
		try {
			int numColors = colorCount();
			
			// setColor skips null colors and repaints the owner on each call. makeColors instead
			// assigns directly and repaints once.
			setColor(0, c1);
			setColor(numColors/2, c2);
			setColor(numColors-1, c3);
			
			interpolateColors(0, numColors/2);
			interpolateColors(numColors/2, numColors-1);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected double		m_colorScaleMinimum = 0;
	protected double		m_colorScaleMaximum = 90;
	
	protected double		m_transform = 1.0;

	protected boolean	m_bRangeLocked = false;
	
	public void setRangeLocked(boolean bLocked) {
		try {
			m_deadDirty = true;
			// Unlocking recomputes the transform for the current array length and range. Locking
			// freezes the current transform.
			m_bRangeLocked = bLocked;
			
			// If we're going to allow free range control,
			// recompute the value-to-index transform
			if (!m_bRangeLocked) 
				m_transform = m_array.length / (m_colorScaleMaximum - m_colorScaleMinimum);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	};
	
	public boolean valueOK(double value) {
		// Is the value within range 
		
		try {
			// Unlike inside(), this also rejects values in dead zones and refreshes stale
			// dead-zone bounds first.
			if (value < m_colorScaleMinimum) return false;
			if (value > m_colorScaleMaximum) return false;
			
			// Make sure that any dead zones are up-to-date
			if (m_deadDirty) {
				m_deadDirty = false;
				for (DeadZone dz : m_deadList) {
					// Dead zones are stored as fractions of the range and converted lazily. With
					// range 0..90, fractions 0.25..0.5 become 22.5..45.
					dz.Minimum = m_colorScaleMinimum + dz.Fraction1 * (m_colorScaleMaximum - m_colorScaleMinimum);
					dz.Maximum = m_colorScaleMinimum + dz.Fraction2 * (m_colorScaleMaximum - m_colorScaleMinimum);
				}
			}
			
			// We're inside of the max and min; if there are any dead zones, check 
			// the dead zones as well
			for (DeadZone dz : m_deadList) {
				// Bounds are exclusive, so a value exactly on a zone edge is still accepted.
				if (value > dz.Minimum && value < dz.Maximum)
					return false;
			}
			
			// We made it ... the value is OK
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	public boolean inside (double value) {
		try {
			// Both ends are inclusive, and dead zones are ignored.
			return value >= m_colorScaleMinimum && value <= m_colorScaleMaximum;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	public double rangeMin() {
		return m_colorScaleMinimum;
	}
	
	public double rangeMax() {
		return m_colorScaleMaximum;
	}
		
	public void setColorScaleRange(double min, double max) {
		try {
			
			// Flag all dead zones as dirty so that they're recalculated 
			// when values are next checked 
			m_deadDirty = true;
			
			// Ignore if the range is locked
			if (m_bRangeLocked)
				return;
			
			m_colorScaleMinimum = min;
			// Forcing max to at least min + 0.001 keeps the transform denominator positive, so it
			// never divides by zero or flips sign.
			m_colorScaleMaximum = Math.max(max, min+0.001);
			m_transform = m_array.length / (m_colorScaleMaximum - m_colorScaleMinimum);
			
			// Repaint anyone who owns this object
			repaintOwner();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public class DeadZone {
		/**	A part of the color range to omit from picked colors 
		 */
		
		public double	Fraction1 = 0.0;
		public double	Fraction2 = 0.0;
		
		// The values based on the actual range 
		public double	Minimum = 0.0;
		public double	Maximum = 0.0;
	};
	
	protected ArrayList<DeadZone> m_deadList = new ArrayList<DeadZone>();
	
	/**
	 * This returns the live list, not a copy. Edits to Fraction1/Fraction2 through it take effect
	 * only after something sets m_deadDirty, such as addDeadZone or setColorScaleRange.
	 */
	public ArrayList<DeadZone> deadZone() {
		// Let users manually update the list
		
		return m_deadList;
	};
	
	/**	Flag that a dead zone has been added or changed such that
	 * 	the actual values need to be recalculated (in valueOK).
	 */
	protected boolean m_deadDirty = true;
	
	public void clearDead() {
		// Remove any/all dead zones 
		
		m_deadList.clear();
		// The flag is harmless with an empty list, but it forces a refresh once zones are added
		// again.
		m_deadDirty = true;
	}
	
	public void addDeadZone(double fraction1, double fraction2) {
		// Add a dead zone to the list 
		
		try {
			// Sanity first
			DeadZone dz = new DeadZone();
			// Fractions may reach slightly past 0 and 1 so that a zone can swallow the range ends
			// despite the exclusive comparison.
			dz.Fraction1 = Math.max(fraction1, -0.01);
			dz.Fraction2 = Math.min(fraction2, 1.01);
			
			// Empty or reversed zones are dropped silently.
			if (dz.Fraction2 <= dz.Fraction1) {
				return;
			}
			
			m_deadList.add(dz);
			m_deadDirty = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public Color colorUsingValue(double value) {
		/**	Return just the appropriate color
		 */
		try {
			// The value maps to an index as transform * (value - min), truncated and then clamped
			// to 0..length-1. With 256 colors over 0..90 the transform is 256/90 ≈ 2.84, so 45
			// gives index 128, and 90 gives 256, which is clamped to 255. Values below the minimum
			// land on index 0.
			int colorIndex = (int)(m_transform  * (value - m_colorScaleMinimum));
			colorIndex = Math.max(0, colorIndex);
			colorIndex = Math.min(m_array.length-1, colorIndex);
			// The histogram must match m_array in length. setColorCount keeps them matched through
			// clearHistogram.
			m_histogram[colorIndex]++;		
			return m_array[colorIndex];
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return Color.BLACK;
	}
	
	public int colorCount() {
		return m_array.length;
	};
	
	public Color colorAtIndex(int index) {
		// Unlike setColor, this has no bounds check and throws for an index outside
		// 0..colorCount()-1.
		return m_array[index];
	}
	
	public void setColor(int index, Color c) {
		try {
			// An out-of-range index or a null color is ignored, but the owner is still repainted.
			if (index >= 0 && index < colorCount())
				if (c != null)
					m_array[index] = c;
			
			repaintOwner();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void setColorCount(int colorCount) {
		/**	Set a new number of colors, clamped between 10 and 256
		 * 
		 */
		try {
			// The minimum of 10 keeps numColors/6 at least 1, so the seven-anchor makeColors still
			// gets distinct anchor indices.
			colorCount = Math.max(10, colorCount);
			colorCount = Math.min(256, colorCount);
			
			// A new array discards all colors. They are rebuilt with the default palette, and the
			// histogram is reset to the new length.
			m_array = new Color[colorCount];
			
			makeColors(Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED);
			clearHistogram();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void makeBrewer() {
		/**	Force an array of exactly 256 colors and 
		 * 	make them very Brewer-like.
		 */
		try {
			// The fixed anchor indices below assume exactly 256 entries, which this call
			// guarantees. It also overwrites the default palette it creates.
			setColorCount(256);
			
			// Put down anchor points
			setColor(0, new Color(53,  0, 53));	// Dark violet (first index)
			setColor(64,  new Color( 0, 72,255));	// Medium blue
			setColor(128, new Color(0,166,  0));	// Medium green
			setColor(192, new Color(255,166,  0));	// Medium orange
			setColor(255, new Color(255,217,217));	// Pale pink (last index)
			
			// Interpolate all colors between
			interpolateColors(0, 64);
			interpolateColors(64, 128);
			interpolateColors(128, 192);
			interpolateColors(192, 255);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void makeGrayCyanYellow() {
		/**	Make three colors that are Gray, Cyan, and Yellow
		 */
		try {	
			makeColors(Color.LIGHT_GRAY, Color.CYAN, Color.YELLOW);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void makeWGRY() {
		/**	Make four colors that are White, Gray, Red, and Yellow
		 */
		try {	
			makeColors(Color.WHITE, Color.GRAY, Color.RED, Color.YELLOW);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void makeHeat() {
		/**	Make four colors that are Black, Blue, Red, Yellow
		 */
		try {	
			makeColors(Color.BLACK, Color.BLUE, Color.RED, Color.YELLOW);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	public void makeDefault() {
		// Make four colors that are Blue, Green, Yellow, and Red
		try {	
			makeColors(Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void makeGrey() {
		/**	Make four colors ranging without saturating
		 */
		try {
			Color c0 = new Color(230, 230, 230);
			Color c1 = new Color(180, 180, 180);
			Color c2 = new Color(150, 150, 150);
			Color c3 = new Color(120, 120, 120);
			
			makeColors(c0, c1, c2, c3);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	

	public void makeAnis() {
		/**	Make the given number of colors that go from Red, Green,
		 *  Blue, and back to Red in the array
		 */
		try {
			int numColors = m_array.length;
			setColor(0, Color.RED);
			setColor(numColors/3, Color.GREEN);
			setColor(2*numColors/3, Color.BLUE);
			setColor(numColors-1, Color.RED);
			
			interpolateColors(0, numColors/3);
			interpolateColors(numColors/3, 2* numColors/3);
			interpolateColors(2* numColors/3, numColors-1);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	
	public void makeRWB() {
		/*	Make the given number of colors that go from red White
		 * and blue */
		try {
			int numColors = m_array.length;
			setColor(0, Color.RED);
			setColor(numColors/2, Color.WHITE);
			setColor(numColors-1, Color.BLUE);
			
			interpolateColors(0, numColors/2);
			interpolateColors(numColors/2, numColors-1);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void makeBFC() {
		/**	Make colors that go from violet to blue to cyan to
		 *  green to yellow to red.
		 */
		try { 
			int numColors = m_array.length;
			// These anchors are written straight into m_array, bypassing setColor's index and null
			// checks.
			int fifth = numColors/5;
			int i0 = 0;
			int i1 = i0+fifth;
			int i2 = i1+fifth;
			int i3 = i2+fifth;
			int i4 = i3+fifth;
			int i5 = numColors-1;
			
			m_array[i0] = new Color(255,  0, 255);
			m_array[i1] = new Color(  0,  0, 255);
			m_array[i2] = new Color(  0,255, 255);
			m_array[i3] = new Color(  0,255,  0);
			m_array[i4] = new Color(255,255,  0);
			m_array[i5] = new Color(255,  0,  0);

			interpolateColors(i0, i1);
			interpolateColors(i1, i2);
			interpolateColors(i2, i3);
			interpolateColors(i3, i4);
			interpolateColors(i4, i5);
			
			repaintOwner();
			
			// If we're going to allow free range control,
			// recompute the value-to-index transform
			if (!m_bRangeLocked) 
				m_transform = m_array.length / (m_colorScaleMaximum - m_colorScaleMinimum);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	/**	Internally, make all colors between c0 and c1 and also between c1 and c2
	 * @param c0 - First color 
	 * @param c1 - Second color
	 * @param c2 - Third color
	 */
	public void makeColors (Color c0, Color c1, Color c2) {
		try {
			// How many total colors and colors between ranges
			int numColors = m_array.length;
			// With 256 colors, the middle anchor is index 128.
			int rangeColors = numColors / 2;
			
			// Explicitly set the anchor colors
			m_array[0] = c0;
			m_array[rangeColors] = c1;
			m_array[numColors-1] = c2;
			
			// Fill in c0-c1 and c1-c2
			interpolateColors(0, rangeColors);
			interpolateColors(rangeColors, numColors-1);
			
			repaintOwner();
			

			// If we're going to allow free range control,
			// recompute the value-to-index transform
			if (!m_bRangeLocked) 
				m_transform = m_array.length / (m_colorScaleMaximum - m_colorScaleMinimum);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void makeColors(Color c0, Color c1, Color c2, Color c3) {
		/**	Make all colors between c0 and c1, between c1 and c2, and also between c2 and c3
		 * 
		 */
		try {
			// How many total colors and colors between ranges
			int numColors = m_array.length;
			// With 256 colors, the anchors sit at 0, 85, 170 and 255. With 10 colors, they sit at
			// 0, 3, 6 and 9.
			int rangeColors = numColors / 3;
			
			// Explicitly set the anchor colors
			m_array[0] = c0;
			m_array[rangeColors] = c1;
			m_array[2*rangeColors] = c2;
			m_array[numColors-1] = c3;
			
			// Fill in c0-c1, c1-c2, and c2-c3
			interpolateColors(0, rangeColors);
			interpolateColors(rangeColors, 2*rangeColors);
			interpolateColors(2*rangeColors, numColors-1);
			
			repaintOwner();
			// If we're going to allow free range control,
			// recompute the value-to-index transform
			if (!m_bRangeLocked) 
				m_transform = m_array.length / (m_colorScaleMaximum - m_colorScaleMinimum);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void makeRainbowRev() {
		/**	Make seven colors going from violet, indigo, blue, green, yellow, orange,
		 *  to red 	 */
		try {
			Color c0 = new Color(139, 0, 255);
			Color c1 = new Color(75, 0, 130);
			Color c2 = new Color(0,0, 255);
			Color c3 = new Color(0,255, 0);
			Color c4 = new Color(255, 255, 0);
			Color c5 = new Color(255, 127, 0);
			Color c6 = new Color(255, 0, 0);
			
			
			makeColors(c0, c1, c2, c3, c4, c5, c6);
		}   catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	public void makeColors(Color c0, Color c1, Color c2, Color c3, Color c4, Color c5, Color c6) {
		/**	Make all colors between c0 and c1, between c1 and c2, between c2 and c3, between
		 *  c3 and c4, between c4 and c5 and between c5 and c6	 */
		try {
			// How many total colors and colors between ranges
			int numColors = m_array.length;
			// With 256 colors, the anchors are 0, 42, 84, 126, 168, 210 and 255. The last segment
			// is the longest.
			int rangeColors = numColors / 6;

			// Explicitly set the anchor colors
			m_array[0] = c0;
			m_array[rangeColors] = c1;
			m_array[2*rangeColors] = c2;
			m_array[3*rangeColors] = c3;
			m_array[4*rangeColors] = c4;
			m_array[5*rangeColors] = c5;
			m_array[numColors-1] = c6;

			// Fill in c0-c1, c1-c2, c2-c3, c3-c4, c4-c5, and c5-c6
			interpolateColors(0, rangeColors);
			interpolateColors(rangeColors, 2*rangeColors);
			interpolateColors(2*rangeColors, 3*rangeColors);
			interpolateColors(3*rangeColors, 4*rangeColors);
			interpolateColors(4*rangeColors, 5*rangeColors);
			interpolateColors(5*rangeColors, numColors-1);

			repaintOwner();
			// If we're going to allow free range control,
			// recompute the value-to-index transform
			if (!m_bRangeLocked) 
				m_transform = m_array.length / (m_colorScaleMaximum - m_colorScaleMinimum);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void makeColors(Color c0, Color c1, Color c2, Color c3, Color c4, Color c5) {
		/**	Make all colors between c0 and c1, between c1 and c2, between c2 and c3, between
		 *  c3 and c4 and between c4 and c5
		 */
		try {
			// How many total colors and colors between ranges
			int numColors = m_array.length;
			// With 256 colors, the anchors are 0, 51, 102, 153, 204 and 255.
			int rangeColors = numColors / 5;

			// Explicitly set the anchor colors
			m_array[0] = c0;
			m_array[rangeColors] = c1;
			m_array[2*rangeColors] = c2;
			m_array[3*rangeColors] = c3;
			m_array[4*rangeColors] = c4;
			m_array[numColors-1] = c5;

			// Fill in c0-c1, c1-c2, c2-c3, c3-c4, and c4-c5
			interpolateColors(0, rangeColors);
			interpolateColors(rangeColors, 2*rangeColors);
			interpolateColors(2*rangeColors, 3*rangeColors);
			interpolateColors(3*rangeColors, 4*rangeColors);
			interpolateColors(4*rangeColors, numColors-1);

			repaintOwner();
			// If we're going to allow free range control,
			// recompute the value-to-index transform
			if (!m_bRangeLocked) 
				m_transform = m_array.length / (m_colorScaleMaximum - m_colorScaleMinimum);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void interpolateColors(int i1, int i2) {
		/**	Internally, make colors between 
		 * 	index1 and index2, linearly interpolating between them */
		try {
			// Sanity first
			i1 = Math.max(0, i1);
			i2 = Math.min(i2, m_array.length-1);
			// Endpoints are never rewritten and must already hold non-null colors. Adjacent or
			// reversed indices leave nothing to fill.
			if (i2 <= i1+1) return;
			
			// Adding 0.5 before the (int) truncation rounds each channel to the nearest integer.
			// For red 0 at i1=0 and 255 at i2=2, the midpoint is 0.5 + 127.5 = 128, not 127.
			// Interpolated points stay below 255.5, so channels never exceed 255.
			float r1 = 0.5f + m_array[i1].getRed();
			float g1 = 0.5f + m_array[i1].getGreen();
			float b1 = 0.5f + m_array[i1].getBlue();
			
			float r2 = 0.5f + m_array[i2].getRed();
			float g2 = 0.5f + m_array[i2].getGreen();
			float b2 = 0.5f + m_array[i2].getBlue();

			// Derive the slope and intercept between i1 and i2
			float ra = (r2-r1) / (i2-i1);     // Red   = ra*i + rb
			float rb = r1 - ra*i1;

			float ga = (g2-g1) / (i2-i1);     // Green = ga*i + gb
			float gb = g1 - ga*i1;

			float ba = (b2-b1) / (i2-i1);     // Blue  = ba*i + bb
			float bb = b1 - ba*i1;

			// Interpolate between i1 and i2 (exclusive of the end-points)
			for (int i=i1+1; i<i2; i++) {

				// Three interpolated
				float r = ra*i + rb;  
				float g = ga*i + gb;
				float b = ba*i + bb;

				// Place in the color array
				m_array[i] = new Color((int) r, (int) g, (int) b);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
