package com.BrasaLin.Windows.Ensemble.Sequence;

import com.BrasaLin.Tools.Tools_Bitmap;

import javax.swing.JLabel;

@SuppressWarnings("serial")
/**
 * A list item label that shows one of the following flag bitmaps.
 *
 */
public class Sequence_ListItemWidget extends JLabel
{
	public enum WhichBitmap
	{
		None,
		RedFlag,
		GreenFlag,
		BlueFlag,
		YellowFlag
	};
	
	// Fields
	protected WhichBitmap m_currentBitmap = WhichBitmap.None;

	// Constructor
	public Sequence_ListItemWidget()
	{
		super();
		// JLabel is not opaque by default. Without this its background would not be painted.
		setOpaque(true);
	}

	/**
	 * Sets the bitmap shown by this item, if it differs from the current one.
	 * @param which
	 */
	public void setBitmap(WhichBitmap which)
	{
		try
		{
			// Setting the same bitmap again does nothing. None clears the icon.
			if(which == m_currentBitmap) return;
			m_currentBitmap = which;
			
			if(m_currentBitmap == WhichBitmap.RedFlag)
			{
				setIcon(Tools_Bitmap.redFlag());
				return;
			}
			
			if(m_currentBitmap == WhichBitmap.GreenFlag)
			{
				setIcon(Tools_Bitmap.greenFlag());
				return;
			}
			
			if(m_currentBitmap == WhichBitmap.YellowFlag)
			{
				setIcon(Tools_Bitmap.yellowFlag());
				// The yellow flag is painted at once instead of waiting for the repaint queue.
				paintImmediately(0, 0, getSize().width, getSize().height);
				return;
			}
			
			if (m_currentBitmap == WhichBitmap.BlueFlag)
			{
				setIcon(Tools_Bitmap.blueFlag());
				return;
			}
			
			if (m_currentBitmap == WhichBitmap.None)
			{
				setIcon(null);
				return;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
