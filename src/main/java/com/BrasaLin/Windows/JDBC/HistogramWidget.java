/*
 * Counts numeric values into equal-width buckets between a minimum and a maximum, and draws the
 * counts as a bar chart under a row of input fields. The owner calls prepare() to read the bounds
 * and bucket count from the fields and reset the counts, then add() once per value, then finish()
 * to find the tallest bucket and repaint. A single HistogramData instance is shared by the outer
 * widget and its paint panel, so the panel draws whatever the last fill left. Editing a field or
 * switching the scale only broadcasts a change to the registered listeners; nothing is recounted
 * until the owner repeats that sequence.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_Plot;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HistogramWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	//===============================================================================================
	protected class HistogramData
	{
		public double Min = -100.0, Max = 100.0;
		public int[] Count = new int[201];

		public int MaxCount = 0;

		/**
		 * Resets every bucket to zero and sets the range. The array is rebuilt only when the
		 * requested count differs from its current length, and a rebuilt array is clamped to
		 * 30..500 buckets, so a request of 21 yields 30. Max is kept at least 0.001 above Min so
		 * add() never divides by zero.
		 */
		public void prepare(final double min, double max, int num)
		{
			try
			{
				if (num != Count.length)
				{
					num = Math.max(num, 30);
					num = Math.min(num, 500);
					Count = new int[num];
				}

				Min = min;
				Max = Math.max(max, Min + 0.001);

				for (int n = 0; n < Count.length; ++n)
					Count[n] = 0;
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}

		/**
		 * Values outside [Min, Max] are dropped. The bucket is the value's fraction of the range
		 * times the bucket count, truncated: with -100..100 and 201 buckets, 0 gives 201*100/200 =
		 * 100.5, which is bucket 100. Exactly Max gives 201, which the clamp folds into the last
		 * bucket, 200.
		 */
		public void add(final double v)
		{
			try
			{
				if (v < Min || v > Max)
					return;

				int index = (int) (Count.length * (v - Min) / (Max - Min));

				index = Math.max(0, index);
				index = Math.min(index, Count.length - 1);

				Count[index]++;
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}

		/**
		 * Must run after the last add(), because the paint code scales bar heights by MaxCount and
		 * draws nothing while it is zero.
		 */
		public void finish()
		{
			try
			{
				MaxCount = 0;

				for (int n = 0; n < Count.length; ++n)
					MaxCount = Math.max(MaxCount, Count[n]);
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}
	}
	//===============================================================================================
	protected class HistPaintWidget extends JPanel
	{
		protected HistogramData m_data = new HistogramData();
		public boolean LinearScale = true;

		public HistPaintWidget(HistogramData data)
		{
			m_data = data;
		}

		protected void paintLog(Graphics g)
		{
			try
			{
				Dimension size = getSize();
				Graphics2D g2d = (Graphics2D) g;

				g2d.setColor(Color.WHITE);
				g2d.fillRect(0, 0, size.width, size.height);
			}
			catch (final Exception error) { ExceptionMonitor.add(error); }
		}

		@Override
		public void paintComponent(Graphics g)
		{
			try
			{
				Dimension size = getSize();
				Graphics2D g2d = (Graphics2D) g;

				if (LinearScale == false) // log scale
				{
					paintLog(g);
					return;
				}

				g2d.setColor(Color.LIGHT_GRAY);
				g2d.fillRect(0, 0, size.width, size.height);

				if (m_data.MaxCount <= 0)
					return;

				// The plot area leaves 100 px on the left, 30 px on the right, 20 px at the top
				// and 50 px below for the axis labels; a plot narrower or shorter than 20 px is
				// not drawn.
				int leftPix = 100;
				int rightPix = size.width - 30;
				int w = rightPix - leftPix;
				if (w < 20)
					return;

				int top = 20;
				int bottom = size.height - 50;
				int h = bottom - top;
				if (h < 20)
					return;

				// With w = 400 and 201 buckets, each bucket spans about 1.99 px. Bars are drawn
				// one pixel wider than that so truncated x positions leave no gaps between them.
				double pixPerBucket = ((double) w) / m_data.Count.length;
				double alphaY = ((double) h) / m_data.MaxCount;

				g2d.setColor(Color.BLUE);
				for (int n = 0; n < m_data.Count.length; ++n)
				{
					if (m_data.Count[n] > 0)
					{
						int x = leftPix + (int) (n * pixPerBucket);
						int bh = (int) (m_data.Count[n] * alphaY);

						g2d.fillRect(x, bottom - bh, (int) (1.0 + pixPerBucket), bh);
					}
				}

				//-------------------------------------------------------------------------------
				double range = m_data.Max - m_data.Min;
				if (range < 0.0001)
					return;

				double scale = (w - 1) / range;
				// Maps a value to an offset from leftPix: Min lands at 0 and Max at w-1.
				double shift = 0.0 - scale * m_data.Min;

				double tick = Tools_Plot.tickMarkInterval(range, 10);
				// The first tick is Min truncated toward zero to a multiple of tick. With Min =
				// -95 and tick 20, (long)(-4.75) = -4 gives a first tick at -80.
				long temp = (long) (m_data.Min / tick);
				double v = temp * tick;

				g2d.setFont(Tools_FontLibrary.AxisFont);
				int stringHeight = g2d.getFontMetrics().getHeight();

				int stickTop = bottom;
				int stickBottom = stickTop + 6;

				g2d.setColor(Color.BLACK);
				g2d.drawLine(leftPix, bottom, rightPix, bottom);

				// Holds the right edge of the last drawn label. A label is drawn only when its
				// left edge lies more than 12 px past that edge, so crowded labels are skipped
				// while every tick mark is still drawn.
				int priorRight = -99999;

				while (v < m_data.Max)
				{
					String s = Tools_Strings.doubleToString(v, range, true);

					int ix = leftPix + (int) (v * scale + shift);

					g2d.drawLine(ix, stickTop, ix, stickBottom);
					//- Draw label
					int stringWidth = g2d.getFontMetrics().stringWidth(s);
					int strLeft = ix - stringWidth / 2;

					if (strLeft > priorRight + 12)
					{
						priorRight = ix + stringWidth / 2;

						g2d.drawString(s, strLeft, stickBottom + stringHeight);
					}

					v += tick;
				}
			}
			catch (final Exception error) { ExceptionMonitor.add(error); }
		}
	}
	//===============================================================================================
	protected GenericObjectListener m_listener = new GenericObjectListener();

	protected HistogramData m_data = new HistogramData();

	protected JTextField m_txtMin = new JTextField("-100");
	protected JTextField m_txtMax = new JTextField("100");
	protected JTextField m_txtCount = new JTextField("201");

	protected RadioPanel m_rad;

	protected HistPaintWidget m_widget;

	public HistogramWidget(GenericObjectListener.Listener listener)
	{
		super(Direction.Vertical, 0, null);
		try
		{
			if (listener != null)
				m_listener.addListener(listener);

			LinearLayoutWidget top = createHorizontal(0, null, 0);
			top.addComponent(new JLabel("Minimum value"), 0);
			top.addComponent(m_txtMin, 1);
			top.addComponent(new JLabel("Maximum value"), 0);
			top.addComponent(m_txtMax, 1);
			top.addComponent(new JLabel("Bucket count"), 0);
			top.addComponent(m_txtCount, 1);

			m_txtMin.addActionListener(this);
			m_txtMax.addActionListener(this);
			m_txtCount.addActionListener(this);

			// Index 0 is log scale and index 1 is linear; finish() reads this index to choose the
			// paint mode.
			m_rad = new RadioPanel(Direction.Horizontal, null, "Log scale", "Linear scale");
			m_rad.listener().addListener(this);
			top.addComponent(m_rad, 1);

			top.addStretch(4);

			m_widget = new HistPaintWidget(m_data);
			addComponent(m_widget, 10);
		}
		catch (final Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			m_listener.broadcast(this, null);
		}
		catch (final Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Enter pressed in any of the three fields lands here and is forwarded the same way as
			// a radio change: this widget as sender, no data.
			m_listener.broadcast(this, null);
		}
		catch (final Exception ex) { ex.printStackTrace(); }
	}

	//===============================================================================================

	public void finish()
	{
		try
		{
			m_data.finish();
			
			// The scale choice is applied only here, so switching the radio shows up on the next
			// finish().
			m_widget.LinearScale = m_rad.getSelectedIndex() == 1;
			m_widget.repaint();
		}
		catch (final Exception ex) { ex.printStackTrace(); }
	}

	public void prepare()
	{
		try
		{
			double min = Tools_Widget.extractDouble(m_txtMin, -100.0, -1e20, 1e20);
			double max = Tools_Widget.extractDouble(m_txtMax, 100.0, -1e20, 1e20);
			int num = Tools_Widget.extractInteger(m_txtCount, 201, 21, 401);

			m_data.prepare(min, max, num);
		}
		catch (final Exception ex) { ex.printStackTrace(); }
	}

	public void add(double v)
	{
		m_data.add(v);
	}
	//===============================================================================================

}
