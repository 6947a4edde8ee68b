package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/**
 * The composite widget has a Sequence_PaintWidget and a JScrollBar used
 * for two things
 * (1) indicating the location of the data currently visible (ie IF no scroll
 * bar possible, then all is visible)
 * (2) dragging to move the data being viewed
 * 
 *
 */
public class Sequence_PaintCompositeWidget extends LinearLayoutWidget implements Sequence_PaintWidget.Listener, AdjustmentListener
{
	// Fields
	protected Sequence_PaintWidget m_widget;
	protected JScrollBar m_scroll;
	/**
	 * This starts true so that no scroll event moves the view before the first paint.
	 */
	protected boolean m_bIgnore = true;
	
	/**
	 * Constructor
	 * @param sequence
	 */
	public Sequence_PaintCompositeWidget(EnsembleWorker_Sequence sequence)
	{
		super(Direction.Horizontal, 0, null);
		
		try
		{
			m_widget = new Sequence_PaintWidget(sequence);
			m_scroll = new JScrollBar(JScrollBar.VERTICAL);
			
			addComponent(m_widget, 10);
			addComponent(m_scroll, 0);
			
			m_widget.addListener(this);
			
			m_scroll.addAdjustmentListener(this);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Call through to get the paint widget to repaint itself
	 */
	void force_paint()
	{
		try
		{
			m_widget.repaint();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Calls back from the paint widget.
	 */
	@Override
	public void justPainted(Sequence_PaintWidget sender)
	{
		try
		{
			// Optimize the scroll bar
			m_bIgnore = true;
			// For example, 1500 pixels required in a 400 pixel window leaves 1100 pixels hidden.
			// When everything fits, the bar is disabled and events stay ignored.
			int numNeeded = m_widget.NumPixelsRequired - m_widget.Height;
			if(numNeeded <= 0)
			{
				// It all fits
				m_scroll.setEnabled(false);
				return;
			}
			
			if(! m_scroll.isEnabled())
			{
				m_scroll.setEnabled(true);
			}
			
			// The thumb spans Height of NumPixelsRequired. The largest value is NumPixelsRequired
			// minus Height, 1100 in the example above.
			m_scroll.setValues(m_widget.TopPixel, m_widget.Height, 0, m_widget.NumPixelsRequired);
			m_bIgnore = false;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	//-------------------------------------
	// Handlers
	//-------------------------------------
	
	/**
	 * Handler for JScrollBar adjustment
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		try
		{
			if(m_bIgnore) return;
			// The repaint calls justPainted again, which resets the bar to match.
			m_widget.TopPixel = m_scroll.getValue();
			m_widget.repaint();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
	}
}
