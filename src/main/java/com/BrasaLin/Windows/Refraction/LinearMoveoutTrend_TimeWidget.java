/*
 * Follows the same layout and flow as the display widget but keeps no trend or mode of its own.
 * Each "Load plot" press reads the trend from the project singleton and fills every node of the
 * project's empty grid with its time at the entered offset. The filled grid and the shot and
 * receiver geometry then replace the view contents as a basemap.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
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

/** Widget to display moveout trend times
 */
public class LinearMoveoutTrend_TimeWidget extends LinearLayoutWidget implements ActionListener
{	 		
	/** Widget to display datablocs	
	 */
	protected Java2D_SimpleComposite m_widget = new Java2D_SimpleComposite(false);
	
	/** Offset to display
	 */
	protected JTextField m_timeText = new JTextField("100");

	/** Apply button
	 */
	protected JButton m_applyButton;
	
	public LinearMoveoutTrend_TimeWidget()
	{
		super(LinearLayoutWidget.Direction.Vertical, 0, null);
		try
		{
			LinearLayoutWidget top = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			top.addComponent(new JLabel("Enter offset"), 0);
			m_timeText.setMinimumSize(new Dimension(200, 20));
			m_timeText.setPreferredSize(new Dimension(200, 20));
			top.addComponent(m_timeText, 0);
			// The widget listens to its own button, and actionPerformed does all the work.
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
			// The offset is parsed on each click, so edits to the field take effect only when the
			// button is pressed.
			double offset = Tools_Widget.extractDouble(m_timeText, 1000, 1, 30000);
			
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			Grid3D grid = project.getEmptyGrid3D();
			float[][] data = grid.data();
			for (int ix = 0; ix < grid.numInline(); ix++)
			{
				for (int iy = 0; iy < grid.numCrossline(); iy++)
				{
					double x = grid.getWorldX_Indices(ix, iy);
					double y = grid.getWorldY_Indices(ix, iy);
					
					// The trend is looked up through the project at every node, so a trend
					// replaced on the project between clicks is picked up on the next click.
					data[ix][iy] = project.moveoutTrendData().getTime(x, y, (float) offset, true);
				}
			}
	
			// Removing the old paintables first leaves one grid and one geometry set in the view
			// after repeated clicks.
			m_widget.mainWidget().clearPaintableList();
			m_widget.mainWidget().addPaintable(grid, -9999);
			m_widget.mainWidget().addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Shot"), -9999);
			m_widget.mainWidget().addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Receiver"), -9999);
			m_widget.mainWidget().transform().setTechnique(Java2D_Transform.Technique.Basemap);
			m_widget.mainWidget().mooz();
		}
		catch (Exception ex)
		{
			// Any failure is logged; if it happens after clearing, the view keeps only what was
			// added before the failure.
			ExceptionMonitor.add(ex);
		}		
	}
}
