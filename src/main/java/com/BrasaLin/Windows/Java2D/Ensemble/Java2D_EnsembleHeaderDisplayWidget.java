/*
 * Draws rows of trace-header values, one row for each configured table/column pair, with each
 * value centred on its trace's PixelX shifted by StartX. Pressing the mouse opens a popup menu
 * built from a cached copy of the ensemble's header dictionary. Choosing an item reassigns the
 * header shown in the row under the pointer and writes the choice to the ParameterTree if one is
 * attached. The cached copy is replaced and the menu dropped whenever the ensemble's dictionary no
 * longer compares equal to it, checked in both setEnsemble and paintComponent. Within a row,
 * OverlapManager skips any value whose padded span collides with one already drawn. A green band
 * marks the trace whose shot and receiver IDs match Messenger's current ones.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class Java2D_EnsembleHeaderDisplayWidget extends JPanel implements MouseListener, ActionListener
{
	public static enum PlotType
	{
		Text,
		Plot
	}

	protected PlotType m_plotType = PlotType.Text;

	protected final static Font m_labelFont   = new Font("SansSerif",Font.PLAIN,9);
	protected final static Font m_valueFont  = new Font("SansSerif",Font.PLAIN,12);

	protected final static Color m_oddRowTextColor   = new Color(0,0,0);
	protected final static Color m_evenRowTextColor  = new Color(0,0,0);
	protected final static Color m_validHeaderTextColor   = new Color(0,0,255);
	protected final static Color m_invalidHeaderTextColor   = new Color(255,0,0);
	protected final static Color m_backgroundColor    = new Color(240,240,255);
	protected final static Color m_dividingLineColor = new Color(200,200,200);
	protected final static Color m_selectedColor = new Color(44,255,44);

	/**
	 * StartX is the x of the divider and the offset added to every trace's PixelX. PixPerRow is
	 * the row height, used both to lay out rows and to turn a mouse y into a row index.
	 */
	public int StartX = 0;
	public int PixPerRow  = 24;

	/**
	 * paintComponent recomputes this from the panel height, so a value set through setNumRows
	 * lasts only until the next paint.
	 */
	protected int                    m_numberOfRowsVisible = 2;

	/**
	 * Scratch range reused for each row while painting.
	 */
	protected Range_Double              m_range = new Range_Double();
	protected EnsembleHeaderDictionary  m_dictionary = null;
	protected Ensemble                  m_ensemble = null;
	/**
	 * Twelve slots cap the number of header rows; row n shows m_tableName[n] and m_columnName[n].
	 */
	protected String[]                  m_tableName = new String[12];
	protected String[]                  m_columnName = new String[12];
	protected ParameterTree             m_paramTree;

	/**
	 * Keeps up to 120 pixel intervals drawn in the current row. Intervals are closed, so [100,140]
	 * and [140,180] overlap. Once the arrays are full, add drops new intervals, so later labels
	 * are tested only against the first 120.
	 */
	protected class OverlapManager
	{
		protected int[] m_pixelLeft  = new int[120];
		protected int[] m_pixelRight = new int[120];
		protected int   m_count = 0;

		public void clear() { m_count = 0; }

		public void add(int left, int right)
		{
			if (m_count >= m_pixelLeft.length)
			{
				return;
			}
			m_pixelLeft [m_count] = left;
			m_pixelRight[m_count] = right;
			m_count++;
		}

		/**
		 * Tests and records in one call. For example, with [100,140] stored, [141,180] does not
		 * overlap and is recorded, while [130,170] overlaps because 130<=140 and 170>=100.
		 */
		public boolean overlaps(int left, int right)
		{
			try
			{
				for (int n = 0; n < m_count; n++)
				{
					if (left <= m_pixelRight[n] && right >= m_pixelLeft[n])
					{
						return true;
					}
				}
				add(left,right);
				return false;
			}
			catch (Exception error)
			{
				ExceptionMonitor.add(error);
			}

			// Reached only after an exception, and reports an overlap so that the label is
			// skipped.
			return true;
		}
	}

	protected OverlapManager m_overlapManager = new OverlapManager();

	/**
	 * Carries the table/column pair that actionPerformed assigns to the chosen row.
	 */
	protected static class MenuItem extends JMenuItem
	{
		public String Table = "";
		public String Column = "";

		public MenuItem(String tbl, String col)
		{
			Table = tbl;
			Column = col;
		}
	}

	protected JPopupMenu m_popupMenu = null;
	/**
	 * The row under the last mouse press, computed in showPopupMenu before the menu is shown and
	 * read when a menu item fires.
	 */
	protected int        m_popopRow  = 0;

	public Java2D_EnsembleHeaderDisplayWidget()
	{
		try
		{
			addMouseListener(this);

			// Every row defaults to Trace/Offset, and rows 1 and 2 are then set to Shot Easting
			// and Northing.
			for (int n=0; n<m_tableName.length; ++n)
			{
				m_tableName [n] = "Trace";
				m_columnName[n] = "Offset";
			}
			m_tableName [1] = "Shot";
			m_columnName[1] = "Easting";
			m_tableName [2] = "Shot";
			m_columnName[2] = "Northing";
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Reloads all twelve rows from the tree, passing "Trace" and "Offset" to string_get. A null
	 * tree throws and is logged, leaving m_paramTree null.
	 */
	public void setParameterTree(ParameterTree pt)
	{
		try
		{
			m_paramTree = pt;
			for (int n=0; n<m_tableName.length; ++n)
			{
				m_tableName [n] = m_paramTree.string_get(Pecos.getHeaderLabel_Table (n),"Trace");
				m_columnName[n] = m_paramTree.string_get(Pecos.getHeaderLabel_Column(n),"Offset");
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * An index outside 0..11 throws and is logged. No repaint is requested.
	 */
	public void setTableColumn(int index, String table, String column)
	{
		try
		{
			m_tableName [index] = table;
			m_columnName[index] = column;
			if (m_paramTree != null)
			{
				m_paramTree.string_put(Pecos.getHeaderLabel_Table (index),table);
				m_paramTree.string_put(Pecos.getHeaderLabel_Column(index),column);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}


	/**
	 * For example, 2 rows at 24 pixels each give 48.
	 */
	public int totalHeight() { return m_numberOfRowsVisible*PixPerRow; }

	public int rowCount() { return m_numberOfRowsVisible; }

	public void setNumRows(int numRows)
	{
		try
		{
			// Clamped to 0..12, so 20 becomes 12 and -3 becomes 0.
			m_numberOfRowsVisible = Math.max(numRows,0);
			m_numberOfRowsVisible = Math.min(m_numberOfRowsVisible,m_tableName.length);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() instanceof MenuItem == false)
			{
				return;
			}

			MenuItem mi = (MenuItem)e.getSource();

			// A press below the twelfth row gives an index past the arrays. The exception is
			// logged and the row choice is left unchanged.
			m_tableName [m_popopRow] = mi.Table;
			m_columnName[m_popopRow] = mi.Column;
			if (m_paramTree != null)
			{
				try
				{
					m_paramTree.string_put(Pecos.getHeaderLabel_Table (m_popopRow),mi.Table);
					m_paramTree.string_put(Pecos.getHeaderLabel_Column(m_popopRow),mi.Column);
				}
				catch (Exception error)
				{
					// A failure to store the choice is only printed; the in-memory choice and the
					// repaint still go ahead.
					error.printStackTrace();
				}
			}
			this.repaint();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void setEnsemble(Ensemble ensemble)
	{
		try
		{
			m_ensemble = ensemble;
			if (m_ensemble != null)
			{
				// The first ensemble seeds the cache. Later ensembles replace it only when compare
				// reports a difference, and in either case the popup is rebuilt on the next press.
				if (m_dictionary == null)
				{
					m_dictionary = m_ensemble.dictionary().createExactCopy();
					m_popupMenu = null;
				}
				if (ensemble.dictionary().compare(m_dictionary) == false)
				{
					m_dictionary = m_ensemble.dictionary().createExactCopy();
					m_popupMenu = null;
				}
			}
		this.repaint();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void paintComponent(Graphics g)
	{
		try
		{
			Graphics2D g2d = (Graphics2D)g;
			Dimension size = this.getSize();

			g2d.setColor(m_backgroundColor);
			g2d.fillRect(0,0,size.width,size.height);
			g2d.setColor(m_dividingLineColor);
			g2d.drawLine(StartX,0,StartX,size.height);

			if (m_ensemble == null)
			{
				return;
			}
			// Checked again here so that a dictionary changed after setEnsemble is still picked up
			// before drawing.
			if (m_ensemble.dictionary().compare(m_dictionary) == false)
			{
				m_dictionary = m_ensemble.dictionary().createExactCopy();
				m_popupMenu = null;
			}

			// The highlight needs both Trace ShotID and Trace ReceiverID entries. The band is 9
			// pixels wide, running from pixel-4 to pixel+4.
			if (m_ensemble.dictionary().containsEntry("Trace","ShotID"))
			{
				if (m_ensemble.dictionary().containsEntry("Trace","ReceiverID"))
				{
					int indexShotID = m_ensemble.dictionary().getEntryIndex("Trace","ShotID");
					int indexRecID = m_ensemble.dictionary().getEntryIndex("Trace","ReceiverID");

					for (int k = 0; k < m_ensemble.traceCount(); k++)
					{
						EnsembleTrace t = m_ensemble.trace(k);
						int recID  = t.header().getInt(indexRecID);
						int shotID = t.header().getInt(indexShotID);
						int pixel  = t.PlotData.PixelX + StartX;
						boolean selected = (recID == Messenger.receiverID() && shotID == Messenger.shotID());

						if (selected && t.PlotData.Visible && pixel >= 0 && pixel < size.width)
						{
							g2d.setColor(m_selectedColor);
							g2d.fillRect(pixel-4,0,9,size.height);
						}
					}
				}
			}

			// For example, a height of 100 at 24 pixels per row gives 4 rows, capped at 12.
			m_numberOfRowsVisible = size.height / PixPerRow;
			m_numberOfRowsVisible = Math.min(m_numberOfRowsVisible,m_tableName.length);

			for (int n=0; n<m_numberOfRowsVisible; ++n)
			{
				int top = n * PixPerRow;
				int bottom = top + PixPerRow;

				if (n%2 == 0)
				{
					g2d.setColor(m_evenRowTextColor);
				}
				else
				{
					g2d.setColor(m_oddRowTextColor);
				}

				m_overlapManager.clear();
				// The sentinel interval from -99999 to StartX reserves the label area, so a value
				// whose padded span starts at or left of StartX is hidden.
				m_overlapManager.add(-99999,StartX);

				int pixy = bottom - 2;
				boolean headerOK = false;

				if (m_dictionary.containsEntry(m_tableName[n],m_columnName[n]))
				{
					headerOK = true;
					// The spread of this header across the ensemble, widened by
					// addPercentBuffer(5.0) and floored at 1.1, is passed to doubleToString. If
					// computeTraceHeaderRange fails, 100.0 is passed instead.
					double range = 100.0;
					if (Tools_Ensemble.computeTraceHeaderRange(m_range,m_ensemble,m_tableName[n],m_columnName[n]))
					{
						m_range.addPercentBuffer(5.0);
						range = m_range.range();
						range = Math.max(range,1.1);
					}

					g2d.setFont(m_valueFont);
					int index = m_dictionary.getEntryIndex(m_tableName[n],m_columnName[n]);
					for (int k = 0; k < m_ensemble.traceCount(); k++)
					{
						EnsembleTrace t = m_ensemble.trace(k);
						int pixel = t.PlotData.PixelX + StartX;

						if (t.PlotData.Visible && pixel >= 0 && pixel < size.width)
						{
							double headerValue = t.header().getDouble(index);
							String s = Tools_Strings.doubleToString(headerValue,range,true);
							int width = g2d.getFontMetrics().stringWidth(s);
							// Centred on the trace and padded by 10 pixels. For example, a
							// 30-pixel string at pixel 200 spans 185..215 and is checked as
							// 175..225.
							int left = pixel - width/2;
							int right = left + width;
							if (m_overlapManager.overlaps(left-10,right+10) == false)
							{
								g2d.drawString(s,left,pixy);
							}
						}
					}
				}

				if (headerOK)
				{
					g2d.setColor(m_validHeaderTextColor);
				}
				else
				{
					// A header missing from the dictionary draws no values, and its label is shown
					// in red.
					g2d.setColor(m_invalidHeaderTextColor);
				}

				g2d.setFont(m_labelFont);
				// The table name sits 10 pixels above the column name, both at x=2 in the small
				// label font.
				g2d.drawString(m_tableName[n] ,2,pixy-10);
				g2d.drawString(m_columnName[n],2,pixy);

				g2d.setColor(m_dividingLineColor);
				g2d.drawLine(0,bottom,size.width,bottom);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void mouseClicked(MouseEvent event) {}

	@Override
	public void mouseEntered(MouseEvent event) {}

	@Override
	public void mouseExited(MouseEvent event) {}

	protected void showPopupMenu(MouseEvent event)
	{
		try
		{
			if (m_ensemble == null)
			{
				return;
			}
			if (m_dictionary == null)
			{
				return;
			}

			// Built lazily and reused until a dictionary change resets it to null. Each table gets
			// both submenus even when empty, and columns prefixed DTA_ or STATICS_ go into them.
			if (m_popupMenu == null)
			{
				m_popupMenu = new JPopupMenu();
				ArrayList<String> tables = m_dictionary.getListOfTableNames();
				for (String table : tables)
				{
					JMenu menu = new JMenu(table);
					m_popupMenu.add(menu);
					JMenu menuDT = new JMenu("Delay time data");
					menu.add(menuDT);
					JMenu menuStatics = new JMenu("Statics");
					menu.add(menuStatics);
					ArrayList<String> columns = m_dictionary.getListOfColumnNames(table);
					for (String column : columns)
					{
						MenuItem item3 = new MenuItem(table,column);
						item3.setText(column);
						item3.addActionListener(this);
						if (column.startsWith("DTA_"))
						{
							menuDT.add(item3);
						}
						else if (column.startsWith("STATICS_"))
						{
							menuStatics.add(item3);
						}
						else
						{
							menu.add(item3);
						}
					}
				}
			}
			// For example, a press at y=50 with 24-pixel rows selects row 2.
			m_popopRow = event.getY() / PixPerRow;
			m_popupMenu.show(event.getComponent(),event.getX(),event.getY());
			m_popupMenu.setVisible(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
		try
		{
			showPopupMenu(event);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {}
}
