/*
 * For each receiver row, then each shot row, this derives a weathering thickness from the delay
 * time and V0/V1. It shifts the delay time by plus and minus the anisotropy magnitude and converts
 * each shifted delay back to a weathering velocity. The larger result goes in an appended fast
 * column and the smaller in a slow one, and both are written to the geometry database by name.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class DelayTimeAnisotropy
{

  public static void computeV0()
	{
		try
		{
			computeV0(RefractionStaticsProject.singleton().receiverTable());
			computeV0(RefractionStaticsProject.singleton().shotTable());
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

  public static void computeV0(Table_Abstract table)
	{
		try
		{
			int indexAnis = table.column_indexOfColumn(Pecos.getColNameDtAnisMag(1));
			int indexV0 = table.column_indexOfColumn(Pecos.getColNameVel(0));
			int indexV1 = table.column_indexOfColumn(Pecos.getColNameVel(1));
			int indexDT = table.column_indexOfColumn(Pecos.getColNameDT(1));
			int indexFast = table.column_append("DTA_AnisFastV0",DataType.Double);
			int indexSlow = table.column_append("DTA_AnisSlowV0",DataType.Double);

			for (int n = 0; n < table.row_count(); ++n)
			{
				double v0 = table.getDouble(n,indexV0);
				double v1 = table.getDouble(n,indexV1);
				// keep V0 in the range 0.1V1 < v0 < 0.99V1
				v0 = Math.max(0.1 * v1,v0);
				// For a positive V1 such as 2000, V0 is clamped to 200..1980, so V1*V1 - V0*V0
				// below stays positive.
				v0 = Math.min(0.99 * v1,v0);
				double dt = table.getDouble(n,indexDT);
				double anis = table.getDouble(n,indexAnis);
				// delay time at least 1 ms
				dt = Math.max(1.0,dt);

				// weathering thickness from the delay time
				double h = 0.001 * dt * (v1 * v0) / Math.sqrt(v1 * v1 - v0 * v0);

				// fast dt, slow dt
				double dt1 = Math.max(0.001,0.001 * (dt + anis));
				double dt2 = Math.max(0.001,0.001 * (dt - anis));
				// This inverts the thickness formula: with dt1 equal to dt/1000 it returns the
				// clamped V0, and a longer delay gives a lower velocity.
				double v01 = h * v1 / Math.sqrt(h * h + dt1 * dt1 * v1 * v1);
				double v02 = h * v1 / Math.sqrt(h * h + dt2 * dt2 * v1 * v1);
				// Which of the two is larger depends on the sign of anis, so max and min keep fast
				// >= slow.
				double fast = Math.max(v01,v02);
				double slow = Math.min(v01,v02);
				table.putDouble(n,indexFast,fast);
				table.putDouble(n,indexSlow,slow);
			}

			RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(table,"DTA_AnisFastV0");
			RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(table,"DTA_AnisSlowV0");
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

}
