/*
 * Computes, for each row of the receiver table and then the shot table, a fast and a slow
 * upper-layer velocity from a fast velocity, a standard velocity, a delay time and a signed
 * magnitude. It first derives a layer thickness from the standard velocity and delay time. It then
 * inverts the delay-time relation at that thickness for delays of dt plus and minus the magnitude.
 * The two results are written to appended columns and then saved through the project database.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionProject;

public class AnisotropyCalculator
{
	/**
	 * Both tables share one try, so an exception raised while reaching the receiver table also
	 * skips the shot table.
	 */
	public static void computeAllVelocities()
	{
		try {
			computeAnisotropy(RefractionProject.singleton().receiverTable());
			computeAnisotropy(RefractionProject.singleton().shotTable());
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
	}// end computeAllVelocities()
	
	
	/**
	 * Failures are logged to ExceptionMonitor and not rethrown, so a missing input column stops
	 * this table without affecting the caller.
	 */
	public static void computeAnisotropy(Table_Abstract table)
	{
		int colIndex_SignedMag;
		int colIndex_velFast;
		int colIndex_velStd;
		int colIndex_dt;
		int colIndex_dtFast;
		int colIndex_dtSlow;
		double velStd, velFast;
		double dt;
		double magnitude;
		double thickness, dtPlus, dtMinus;
		double velPlus, velMinus, velHigh, velLow;
		
		try {
			// input columns
			colIndex_SignedMag = table.column_indexOfColumn(Pecos.getColNameDtAnisMag(1));
			colIndex_velStd = table.column_indexOfColumn(Pecos.getColNameVel(0));
			colIndex_velFast = table.column_indexOfColumn(Pecos.getColNameVel(1));
			
			colIndex_dt = table.column_indexOfColumn(Pecos.getColNameDT(1));
			
			colIndex_dtFast = table.column_append(strings[1], DataType.Double);
			colIndex_dtSlow = table.column_append(strings[3], DataType.Double);
			
			// go through all rows
			for (int r = 0; r < table.row_count(); r++) {
				velStd = table.getDouble(r, colIndex_velStd);
				velFast = table.getDouble(r, colIndex_velFast);
				// Clamping the standard velocity into 0.1 to 0.99 times the fast velocity keeps
				// velFast² − velStd² at least about 0.02·velFast², so the square root below stays
				// real and non-zero.
				velStd = Math.max(0.1 * velFast, velStd);
				velStd = Math.min(0.99 * velFast, velStd);
				
				dt = table.getDouble(r, colIndex_dt);
				magnitude = table.getDouble(r, colIndex_SignedMag);
				// A delay below 1.0 is raised to 1.0, so the thickness is never zero or negative.
				dt = Math.max(1.0, dt);
				
				// upper layer thickness from the standard velocity and delay time
				thickness = 0.001 * dt * (velFast * velStd) / Math.sqrt(velFast * velFast - velStd * velStd);
				// The 0.001 floor keeps both shifted delays positive even when the magnitude is as
				// large as dt or larger.
				dtPlus = Math.max(0.001, 0.001 * (dt + magnitude));
				dtMinus = Math.max(0.001, 0.001 * (dt - magnitude));
				
				// upper layer velocities giving the delay times dt +/- magnitude at that thickness
				velPlus = thickness * velFast / Math.sqrt(thickness * thickness + dtPlus * dtPlus * velFast * velFast);
				velMinus = thickness * velFast / Math.sqrt(thickness * thickness + dtMinus * dtMinus * velFast * velFast);
				// The sign of the magnitude can swap which delay is larger, so max and min sort
				// the results. The smaller delay always yields the higher velocity.
				velHigh = Math.max(velPlus, velMinus);
				velLow = Math.min(velPlus, velMinus);
				
				// write results
				table.putDouble(r, colIndex_dtFast, velHigh);
				table.putDouble(r, colIndex_dtSlow, velLow);
			}// end for r
			
			// update database
			RefractionProject.singleton().database().saveColumn(
					table, strings[2]);
			
			RefractionProject.singleton().database().saveColumn(
					table, strings[0]);
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
	}// end computeAnisotropy()
	
/**
 * Holds the column names this class looks up by position, filled once by the static initializer.
 */
private static final String[] strings;
	
	static
	{
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = 14;
		int offset = -1;
		decode: while (true)
		{
			int seed = 119;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (mode)
						{
						case 0:
							decoded[count++] = value;
							if ((offset += chunkLength) < packedLength)
							{
								chunkLength = packed.charAt(offset);
								break;
							}
							strings = decoded;
							break decode;
						default:
							decoded[count++] = value;
							if ((offset += chunkLength) < packedLength)
							{
								chunkLength = packed.charAt(offset);
								continue decode;
							}
							packed = "";
							packedLength = "".length();
							chunkLength = 14;
							offset = -1;
							break;
						}
						// second block uses a different seed
						seed = 111;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						mode = 0;
						break;
					}
					int key;
					switch (index % 7) {
					  case 0:  key =  10; break;
					  case 1:  key =  56; break;
					  case 2:  key =  21; break;
					  case 3:  key =  60; break;
					  case 4:  key =  70; break;
					  case 5:  key =  31; break;
					  default: key =  57; break;
					}
					chars[index] = (char)(chars[index] ^ (seed ^ key));
					index++;
				}
			}
		}
	}	
}
