/*
 * Draws filled circle markers for a chosen set of shot or receiver IDs at their Easting and
 * Northing positions. The constructor fixes which project table is used, and callers build the
 * list of IDs and colors with add and clearList. At paint level 0 the table and its ID-to-row map
 * are fetched from the RefractionStaticsProject singleton. Each listed ID is looked up, and its
 * coordinates are mapped to pixels through the transform. It adds nothing to the world or color
 * ranges.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class Java2D_Paintable_SelectedEntries implements Java2D_PaintableInterface
{
	/**
	 * One selected ID with the fill color for its marker. The values -9999 and black hold only
	 * until add sets them.
	 */
	protected class Entry
	{
		public int ID = -9999;
		public Color PointColor = Color.black;
	}

	protected ArrayList<Entry> m_list = new ArrayList<Entry>();
	public void clearList()
	{
		m_list.clear();
	}
	public void add(int id, Color c)
	{
		Entry e = new Entry();
		e.ID = id;
		e.PointColor = c;
		m_list.add(e);
	}

	protected String m_table;
	protected String m_colNameID;
	public Java2D_Paintable_SelectedEntries(final String table)
	{
		m_table = table;
		// The ID column name is the table name plus "ID", so "Receiver" reads the column
		// "ReceiverID".
		m_colNameID = table + "ID";
	}

	@Override
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
	{
	}
	@Override
	public boolean Java2D_ImageContentsDirty(int supplementalData)
	{
		return false;
	}
	@Override
	public int Java2D_MaximumPaintLevel(int supplementalData)
	{
		return 0;
	}
	@Override
	public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
	{
		try
		{
			if (paintParameter.PaintLevel != 0) return;
			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;

			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();

			Table_Abstract table = null;
			HashMap_Integer map = null;

			// The name is matched ignoring case. Any name other than Receiver or Shot leaves table
			// null, and nothing is drawn.
			if(m_table.equalsIgnoreCase("Receiver"))
			{
				table = RefractionStaticsProject.singleton().receiverTable();
				map = RefractionStaticsProject.singleton().receiverMap();
			}
			if(m_table.equalsIgnoreCase("Shot"))
			{
				table = RefractionStaticsProject.singleton().shotTable();
				map = RefractionStaticsProject.singleton().shotMap();
			}
			if(table == null) return;

			final int colID = table.column_indexOfColumn(m_colNameID);
			final int colX = table.column_indexOfColumn("Easting");
			final int colY = table.column_indexOfColumn("Northing");

			// The marker diameter is a fixed world size, 205 when units are feet and 60 otherwise,
			// scaled by scaleX and clamped to 13–33 pixels. For example, scaleX 0.3 gives 18,
			// while 0.1 gives 6, which is raised to 13.
			double sizeWorld = 60.0;
			if(RefractionStaticsProject.singleton().units_feet())
				sizeWorld = 205.0;
			int size = (int)(scaleX * sizeWorld);
			size = Math.max(size, 13);
			size = Math.min(size, 33);

			// Half the diameter, used to center the circle on the point. Integer division makes it
			// 9 for size 18 and 6 for size 13.
			int h = size / 2;

			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);
			for(Entry e: m_list)
			{
				// IDs not found in the map are skipped without any notice.
				if(map.containsKey(e.ID))
				{
					int row = map.get(e.ID);
					double x = table.getDouble(row, colX);
					double y = table.getDouble(row, colY);
					int ix = (int) (scaleX * x + shiftX);
					int iy = (int) (scaleY * y + shiftY);
					g2d.setColor(e.PointColor);
					g2d.fillOval(ix - h, iy - h, size, size);
					// Each marker is first filled in its own color and then outlined in black.
					g2d.setColor(Color.BLACK);
					g2d.drawOval(ix - h, iy - h, size, size);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
	{
	}
	@Override
	public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
	{
	}
}
