/*
 * Adds a "P-SV" menu to a menu bar and sends each item to a converted-wave step. The steps are:
 * importing delay times from another project, checking branch assignment, queuing a shear receiver
 * delay-time action, computing per-layer converted-wave velocities, and writing a user-named
 * statics column. The velocity and statics steps run on the receiver table and then the shot
 * table. Both reuse the fixed-size index and work arrays declared below. Both take the branch
 * count from the project's branch assignment. The statics step reads the converted-wave velocity
 * columns that the velocity step fills. Every step logs its errors to ExceptionMonitor instead of
 * throwing.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeUpdate;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.ImportOtherProjectDelayTimeDialog;
import com.BrasaLin.Windows.Shear.ShearRotationWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

//*****************************************************************************
//
// P-SV analysis.
//
//*****************************************************************************
public class Menu_ConvertedWave
implements ActionListener
{

/**
 * The menu is created at field initialisation so the constructor can attach it first and then fill
 * it.
 */
protected JMenu m_menu = new JMenu("P-SV");

protected JMenuItem m_menuItem_ImportOtherProject;
protected JMenuItem m_menuItem_CheckBranch;
protected JMenuItem m_menuItem_ComputeShearDelayTime;
protected JMenuItem m_menuItem_ComputeShearWeatherVelocity;
protected JMenuItem m_menuItem_ComputeShearStatics;

protected JMenuItem m_menuItem_ShearWidget;
//****************************************************************
// Constructor
//****************************************************************
public
Menu_ConvertedWave(JMenuBar menuBar)
{
	try
	{
		// Computations
		menuBar.add(m_menu);
		// The labels number the steps 1 to 5; the rotation display sits apart below a separator.
		m_menuItem_ImportOtherProject =
			addMenuItem(m_menu, "1) Import P-wave delay time data from another project");
		m_menuItem_CheckBranch = 
			addMenuItem(m_menu, "2) Check branch assignment using picks");
		m_menuItem_ComputeShearDelayTime = 
			addMenuItem(m_menu, "3) Compute shear-wave receiver delay times");
		m_menuItem_ComputeShearWeatherVelocity =
			addMenuItem(m_menu, "4) Compute shear wave weathering velocity");
		m_menuItem_ComputeShearStatics =
			addMenuItem(m_menu, "5) Compute shear wave statics");
		
		m_menu.addSeparator();
		m_menuItem_ShearWidget = addMenuItem(m_menu, "Shear rotation display");
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
}
//***************************************************************************
// Action menu items
//***************************************************************************
protected JMenuItem addMenuItem(JMenu menu, String text)
{
	try
	{
		// Every item gets this object as listener. actionPerformed tells items apart by comparing
		// the event source to these fields. On failure it returns null, which leaves that field
		// null.
		JMenuItem mi = new JMenuItem(text);
		menu.add(mi);
		mi.addActionListener(this);
		return mi;
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
		return null;
	}
}
//**************************************************************************
// Compute shear-wave delay times at each receiver and shot.
//**************************************************************************
protected void shearDT()
{
	try
	{
		// The message names shot columns too, but the action below sets UpdateRec true and
		// UpdateShot false.
		JOptionPane.showMessageDialog(null,
			"This will use FBP_User picks to modify the following:\n" +
			"Receiver: CW_DELAYTIME, \n"+
			"Shot: CW_DELAYTIME, \n",
				"", JOptionPane.INFORMATION_MESSAGE);
		
		RefractionStaticsProject project = RefractionStaticsProject.singleton();
		
		BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
		// The returned branch count is discarded here.
		ba.maxBranch();
		
		// Action
		Action_Sequence sequence = project.actionSequence();
		// The project's shared sequence is cleared, so only the delay-time action queued below
		// runs.
		sequence.clear();
		
		Action_DelayTime_DelayTimeUpdate actionDelayTime =
			new Action_DelayTime_DelayTimeUpdate();
		
		actionDelayTime.ComputingShearWaveDelayTimes = true;
		actionDelayTime.UseErrorCornerFromUser = false;
		actionDelayTime.UserErrorCorner = 200.0;
		
		// The pick version matches the FBP_User picks named in the message.
		actionDelayTime.Hasher.string_put("PickVersion", "FBP_User");
		actionDelayTime.Hasher.int_put("IterationCount", 12);
		actionDelayTime.Hasher.bool_put("EnsureNoDCBias", false);
		actionDelayTime.Hasher.bool_put("UseAnisotropy", false);
		
		actionDelayTime.InterpolateUsingInverseSquare = false;
		actionDelayTime.ForceNearbyToBeTheSame = false;
		actionDelayTime.NearbyDistance = 100.0;
		actionDelayTime.UpdateRec = true;
		actionDelayTime.UpdateShot = false;
		actionDelayTime.Hasher.bool_put("ResetDelayTimes", false);
		
		sequence.addAction(actionDelayTime);

		// Runs the queued sequence through the project.
		project.executeActionSequence();
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
}
//**************************************************************************
// Compute shear-wave weathering velocity at each receiver and shot.
//**************************************************************************
protected double[] m_z = new double[20];
/**
 * All arrays hold 20 entries, so maxbranch must be at most 19. A larger value throws an index
 * exception, which is logged. Horizon arrays (z, pv, indexZ, indexPV) use 0..maxbranch. Delay-time
 * arrays use 1..maxbranch. Layer arrays (h, cv, indexCV) use 0..maxbranch-1.
 */
protected double[] m_t = new double[20];
protected double[] m_h = new double[20];
protected double[] m_pv = new double[20];
protected double[] m_cv = new double[20];
protected int[] m_indexZ = new int[20];
protected int[] m_indexT = new int[20];
protected int[] m_indexPV = new int[20];
protected int[] m_indexCV = new int[20];

/**
 * The dialog from the latest statics() call. staticsBottom reads its values, so it needs statics()
 * to have set this first.
 */
protected ConvertedWaveStaticsDialog m_statDlg;

protected void shearVels(Table_Abstract table)
{
	try
	{
		RefractionStaticsProject project = RefractionStaticsProject.singleton();
		
		BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
		int maxbranch = ba.maxBranch();
		
		// Horizon 0 has a velocity and an elevation column but no delay-time column.
		m_indexPV[0] = table.column_indexOfColumn(Pecos.getColNameVel(0));
		m_indexZ[0] = table.column_indexOfColumn(Pecos.getColNameElev(0));
		for (int b = 1; b <= maxbranch; b++)
		{
			m_indexPV[b] = table.column_indexOfColumn(Pecos.getColNameVel(b));
			m_indexZ[b] = table.column_indexOfColumn(Pecos.getColNameElev(b));
			m_indexT[b] = table.column_indexOfColumn(Pecos.getConvWave_DT(b));
		}
		
		for (int b = 0; b < maxbranch; b++)
		{
			// Each layer's velocity column is appended to the table and then confirmed in the
			// geometry database.
			m_indexCV[b] = table.column_append(Pecos.getConvWave_Vel(b), DataType.Double);
			project.geometryDatabase().confirmColumn(
				table.name(), Pecos.getConvWave_Vel(b), DataType.Double);
		}
		
		int indexKilled = table.column_indexOfColumn("Killed");
		
		int indexX = table.column_indexOfColumn("Easting");
		int indexY = table.column_indexOfColumn("Northing");
		
		// All live receiver locations.
		for (int row = 0; row < table.row_count(); row++)
		{
			// Killed rows are skipped in this pass. They are filled afterwards by
			// distance-weighted averaging of the live rows.
			if (table.getBool(row, indexKilled))				continue;
			
			m_z[0] = table.getDouble(row, m_indexZ[0]);
			m_pv[0] = table.getDouble(row, m_indexPV[0]);
			
			for (int b = 1; b <= maxbranch; b++)
			{
				m_z[b] = table.getDouble(row, m_indexZ[b]);
				m_t[b] = 0.001 * table.getDouble(row, m_indexT[b]);		// msec to sec
				m_pv[b] = table.getDouble(row, m_indexPV[b]);
				
				// Layer b-1's thickness is the drop in elevation between horizons. Example:
				// z0=1000 and z1=980 give h0=20.
				m_h[b-1] = m_z[b-1] - m_z[b];
			}
			
			// Compute converted-wave interval velocity for branch b.
			for (int b = 0; b < maxbranch; b++)
			{
				// pv is the velocity at the horizon beneath layer b.
				double pv = m_pv[b+1];
				
				double sumdt = 0.0;
				for (int n = 0; n <= b -1; n++)
				{
					// Subtracts the delay each overlying layer adds at velocity m_cv[n]. Only n<b
					// is used, and those values were computed earlier for this same row, so the
					// ascending loop order is required.
					double dt  = m_h[n] * Math.sqrt(pv*pv - m_cv[n]*m_cv[n]) / (pv * m_cv[n]);
					sumdt += dt;
				}
				
				// The remaining delay is floored at 1 ms, so a negative or zero remainder still
				// gives a positive time.
				double t = Math.max(0.001, m_t[b+1] - sumdt);
				// Solves t = h*sqrt(pv^2-cv^2)/(pv*cv) for cv. Example: h=20, pv=2000 and t=0.01
				// give pv*t=20 and sqrt(400+400)=28.28, so cv = 40000/28.28 ≈ 1414, which is below
				// pv.
				m_cv[b] = m_h[b] * pv / Math.sqrt(m_h[b]*m_h[b] + pv*pv*t*t);
			}
			
			// Write velocity.
			for (int b = 0; b < maxbranch; b++)
				table.putDouble(row, m_indexCV[b], m_cv[b]);
		}
		
		// Ensure all killed receiver locations get something.
		for (int r1 = 0; r1 < table.row_count(); r1++)
		{
			// Only killed rows are filled here, from the live rows' values written above, so this
			// pass must follow the live pass.
			if (!table.getBool(r1, indexKilled))				continue;
			
			double x = table.getDouble(r1, indexX);
			double y = table.getDouble(r1, indexY);
			
			for (int b = 0; b < maxbranch; b++)
			{
				double s1 = 0.0;
				// s2 starts at a tiny value. If no live rows exist, s1/s2 is then 0 instead of
				// NaN.
				double s2 = 1.0e-20;
				
				for (int r2 = 0; r2 < table.row_count(); r2++)
				{
					if (table.getBool(r2, indexKilled))			continue;
					
					double dx = x - table.getDouble(r2, indexX);
					double dy = y - table.getDouble(r2, indexY);
					double v0 = table.getDouble(r2, m_indexCV[b]);
					// The weight falls with squared distance. It is 1 at distance 0, 0.5 at 10 and
					// about 0.0099 at 100.
					double w = 100.0 / (100.0 + dx*dx + dy*dy);
					
					s1 += v0 * w;
					s2 += w;
				}
				
				double v0 = s1 / s2;
				table.putDouble(r1, m_indexCV[b], v0);
			}
		}
		// The database is written only after both passes, so killed rows' interpolated values are
		// included.
		for (int b = 0; b < maxbranch; b++)
			project.geometryDatabase().writeColumnContentsToDatabase(table, Pecos.getConvWave_Vel(b));
		
		return;
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
}
//**************************************************************************
// Compute shear-wave weathering velocity at each receiver and shot.
//**************************************************************************
protected void shear()
{
	try
	{
		JOptionPane.showMessageDialog(null,
			"This will modify the following:\n" +
			"Receiver: CW_VELOCITY, \n"+
			"Shot: CW_VELOCITY, \n"
			,
				"", JOptionPane.INFORMATION_MESSAGE);
		
		RefractionStaticsProject project = RefractionStaticsProject.singleton();
		
		BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
		// The returned branch count is discarded here; shearVels reads it again itself.
		ba.maxBranch();
		
		// Each table gets its own pass. Column indexes are re-looked-up per table in the shared
		// arrays.
		shearVels(project.receiverTable());
		shearVels(project.shotTable());

	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
}
protected void computeShearStatics()
{
}
//**************************************************************************
// Create user input statics.
//**************************************************************************
protected void staticsBottom(Table_Abstract table)
{
	try
	{
		RefractionStaticsProject project = RefractionStaticsProject.singleton();
		
		// Reads the dialog's values, so m_statDlg must already exist.
		String colName = m_statDlg.columnName();
		double repVel = m_statDlg.repVel();
		double datum = m_statDlg.datum();
		
		BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
		int maxbranch = ba.maxBranch();
		
		m_indexPV[0] = table.column_indexOfColumn(Pecos.getColNameVel(0));
		m_indexZ[0] = table.column_indexOfColumn(Pecos.getColNameElev(0));
		for (int b = 1; b <= maxbranch; b++)
		{
			m_indexPV[b] = table.column_indexOfColumn(Pecos.getColNameVel(b));
			m_indexZ[b] = table.column_indexOfColumn(Pecos.getColNameElev(b));
			m_indexT[b] = table.column_indexOfColumn(Pecos.getConvWave_DT(b));
		}
		
		for (int b = 0; b < maxbranch; b++)
		{
			m_indexCV[b] = table.column_append(Pecos.getConvWave_Vel(b), DataType.Double);
		}
		// The user-named statics column is appended; indexStatic is where each row's result goes.
		int indexStatic = table.column_append(colName, DataType.Double);
		
		// Unlike shearVels, this loop has no Killed check, so every row receives a static.
		for (int row = 0; row < table.row_count(); row++)
		{
			double downTime = 0.0;
			for (int b = 0; b < maxbranch; b++)
			{
				double zt = table.getDouble(row, m_indexZ[b]);
				double zb = table.getDouble(row, m_indexZ[b+1]);
				double v = table.getDouble(row, m_indexCV[b]);
				
				double h = zt - zb;
				// Adds the vertical time through each layer in ms. Example: h=20 at v=1414 adds
				// about 14.14 ms.
				downTime += 1000.0 * h / v;
			}
			
			double bottom = table.getDouble(row, m_indexZ[maxbranch]);
			// Time from the bottom horizon up to the datum at the replacement velocity. Example:
			// datum 1000, bottom 960 and repVel 2000 give 20 ms, so the static is 20 - 14.14 =
			// 5.86 ms.
			double upTime = 1000.0 * (datum - bottom) / repVel;
			table.putDouble(row, indexStatic, upTime - downTime);
		}
		// The column is confirmed in the database before its contents are written.
		project.geometryDatabase().confirmColumn(table.name(), colName, DataType.Double);
		project.geometryDatabase().writeColumnContentsToDatabase(table, colName);
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
}
//**************************************************************************
// Compute shear-wave statics at each receiver and shot.
//**************************************************************************
protected void statics()
{
	try
	{
		m_statDlg = new ConvertedWaveStaticsDialog();
		// The modal dialog's constructor returns only after it closes, so OK is final here. Cancel
		// or close skips all changes.
		if (!m_statDlg.OK)				return;
		
		RefractionStaticsProject project = RefractionStaticsProject.singleton();
		
		staticsBottom(project.receiverTable());
		staticsBottom(project.shotTable());
		
		// Reloads project data only after both tables have been written.
		project.reloadAllData();
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
}
//**************************************************************************
// Dialog to import delay times from other Refraction project.
//**************************************************************************
protected ImportOtherProjectDelayTimeDialog m_importDialog = null;
//***************************************************************************
// Menu action listener
//***************************************************************************
public void actionPerformed(ActionEvent e)
{
	try
	{
		IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
		
		if (e.getSource() == m_menuItem_ShearWidget)
		{
			cm.showComponent(
					ShearRotationWidget.class.getName(),
					"Rotate", "Rotate", true);
			return;
		}
		if (e.getSource() == m_menuItem_ComputeShearStatics)
		{
			statics();
			return;
		}
		if (e.getSource() == m_menuItem_ComputeShearWeatherVelocity)
		{
			shear();
			return;
		}
		if (e.getSource() == m_menuItem_ComputeShearDelayTime)
		{
			shearDT();
			return;
		}
		if (e.getSource() == m_menuItem_CheckBranch)
		{
			// A new branch-assignment dialog is created on each click.
			new BranchAssignmentDialog(BranchAssignmentWidget.PlotType.Picks, true);
			
			return;
		}
		if (e.getSource() != m_menuItem_ImportOtherProject)				return;
		
		// The import dialog is created on first use and reused on later clicks.
		if (m_importDialog == null)
			m_importDialog = new ImportOtherProjectDelayTimeDialog(false);
		m_importDialog.showDialog();
		return;
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
}
}
