/*
 * Shows a moveout trend as a map, with a top row holding an offset field and a "Load plot" button
 * above a Java2D composite view. The trend data and whether to plot velocity or time are fixed by
 * the constructor. Each button press samples the trend at every node of the project's empty grid
 * for the entered offset. It then replaces the view contents with that grid plus shot and receiver
 * geometry in basemap mode.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.MoveoutTrendData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** Widget to display moveout trend
 */
public class LinearMoveoutTrend_DisplayWidget extends LinearLayoutWidget implements ActionListener
{	 
	/**
	 * Picks the sampler used for each grid node in actionPerformed: Velocity calls getVelocity and
	 * Time calls getTime.
	 */
	public enum Display
	{
		Velocity,
		Time
	}
	
	/** Moveout trend data to display
	 */
	protected MoveoutTrendData m_moveoutTrendData = new MoveoutTrendData();
	
	protected Display m_display = Display.Velocity;
	
	/** Widget to display datablocs	
	 */
	protected Java2D_SimpleComposite m_widget = new Java2D_SimpleComposite(false);
	
	/** Offset to display
	 */
	protected JTextField m_timeText = new JTextField("100");

	/** Apply button
	 */
	protected JButton m_applyButton;
	
	/**
	 * Both arguments are stored before any controls are built; an exception while building is
	 * logged and leaves the widget partly assembled.
	 */
	public LinearMoveoutTrend_DisplayWidget(MoveoutTrendData mtd, Display display)
	{
		super(LinearLayoutWidget.Direction.Vertical, 0, null);
		try
		{
			m_moveoutTrendData = mtd;
			m_display = display;
						
			LinearLayoutWidget top = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			top.addComponent(new JLabel("Enter offset"), 0);
			m_timeText.setMinimumSize(new Dimension(200, 20));
			m_timeText.setPreferredSize(new Dimension(200, 20));
			top.addComponent(m_timeText, 0);
			// This widget is the button's listener, so each click runs actionPerformed with
			// whatever offset the field then holds.
			m_applyButton = top.createButton("Load plot", this, 0);
			top.addStretch(10);
			
			addComponent(m_widget, 10);
			
			m_widget.mainWidget().addZoomer();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/** Database to use
	 */
	protected IDatabaseConnection database()
	{
		try
		{
			// On failure the error is logged and null is returned, so callers must check the
			// result.
			return RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			double offset = Tools_Widget.extractDouble(m_timeText, 1000, 1, 30000);
			
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			Grid3D grid = project.getEmptyGrid3D();
			float[][] data = grid.data();
			for (int ix = 0; ix < grid.numInline(); ix++)
			{
				for (int iy = 0; iy < grid.numCrossline(); iy++)
				{
					// World coordinates, not indices, are passed to the trend, so it is sampled at
					// each node's map position.
					double x = grid.getWorldX_Indices(ix, iy);
					double y = grid.getWorldY_Indices(ix, iy);
					
					if (m_display == Display.Velocity)
						data[ix][iy] = m_moveoutTrendData.getVelocity(x, y, (float) offset);
					else
						data[ix][iy] = m_moveoutTrendData.getTime(x, y, (float) offset, true);
				}
			}
	
			// Clearing first makes each click replace the previous plot instead of stacking
			// layers.
			m_widget.mainWidget().clearPaintableList();
			m_widget.mainWidget().addPaintable(grid, -9999);
			m_widget.mainWidget().addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Shot"), -9999);
			m_widget.mainWidget().addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Receiver"), -9999);
			m_widget.mainWidget().transform().setTechnique(Java2D_Transform.Technique.Basemap);
			m_widget.mainWidget().mooz();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}		
	}
}
