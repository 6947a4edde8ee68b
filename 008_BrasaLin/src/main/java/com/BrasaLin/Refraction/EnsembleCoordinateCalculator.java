/*
 * Fills per-trace header values of an ensemble: x/y coordinates taken either from a project
 * coordinate transform keyed by a header id or from a grid conversion of two header line numbers,
 * midpoint x/y from two pairs of header positions, and a signed product of two header values that
 * also sets each trace's data polarity. Every method reads its settings and lookup objects from
 * the RefractionProject singleton. Dictionary group and entry names come from indices into the
 * constants array filled by the static block. The worker methods check that their required entries
 * exist, add their output entries, resolve indices once, then loop over all traces. Exceptions go
 * to ExceptionMonitor; the boolean methods then return false, while applyCoordinateScalars
 * rethrows.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.CoordinateTransform;

public class EnsembleCoordinateCalculator
{
	/**
	 * Decoded names, looked up by position, that supply the dictionary group, entry and table
	 * column names used by every method below; it is assigned only once the static block finishes.
	 */
	private static final String[] constants;

	//decode the packed string table
	static
	{
		// The decode walks the packed text in chunks. Each character is XORed with the key
		// combined with a mask that cycles every seven characters, and the character after a chunk
		// gives the next chunk's length.
		String[] decoded = new String[30];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\t';
		int position = -1;
		int key = 49;
		boolean lastPart = false;
		while(true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for(int k = 0; k < chars.length; k++)
			{
				int mask;
				switch(k % 7)
				{
					case 0:
						mask = 29;
						break;
					case 1:
						mask = 75;
						break;
					case 2:
						mask = 50;
						break;
					case 3:
						mask = 45;
						break;
					case 4:
						mask = 73;
						break;
					case 5:
						mask = 36;
						break;
					default:
						mask = 5;
						break;
				}
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if(position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if(lastPart)
			{
				break;
			}
			// Once the first packed text is used up, decoding switches once to a second packed
			// text with its own starting length and key; lastPart ends the loop after that second
			// pass.
			packed = "";
			packedLength = packed.length();
			chunkLength = '\b';
			position = -1;
			key = 72;
			lastPart = true;
		}
		constants = decoded;
	}

	/**
	 * Dispatches on the project's transform flag. It does no null check itself and relies on the
	 * chosen method to reject a null ensemble; an exception thrown while reading the project is
	 * logged and reported as false.
	 */
	public static boolean computeCoordinates(Ensemble ensemble_)
	{
		try
		{
			boolean success = false;
			RefractionProject project = RefractionProject.getInstance();

			if(project.isCoordinateTransformEnabled())
			{
				// apply coordinate transform
				success = computeTransformedCoordinates(ensemble_);
			}
			else
			{
				// apply grid conversion
				success = computeGridCoordinates(ensemble_);
			}

			return success;
		}
		catch(Exception e_)
		{
			ExceptionMonitor.add(e_);
		}

		return false;
	}

	/**
	 * Returns false with nothing written when the ensemble is null or the required entry is
	 * absent; otherwise it writes x/y doubles for every trace and returns true.
	 */
	public static boolean computeTransformedCoordinates(Ensemble ensemble_)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			if(ensemble_ == null)
			{
				return false;
			}

			//ensure the required entry exists in the ensemble header dictionary
			if(!ensemble_.dictionary().containsEntry(constants[13], constants[27]))
			{
				return false;
			}

			//create xy coordinate entries in the ensemble header dictionary
			int x_index = ensemble_.dictionary().addEntry(constants[13], constants[12], DataType.Double);
			int y_index = ensemble_.dictionary().addEntry(constants[13], constants[9], DataType.Double);

			int receiver_index = ensemble_.dictionary().getEntryIndex(constants[13], constants[18]);
			int receiver_id = -1;

			//initialize coordinates and compute
			CoordinateTransform coordinate_transform 		= project.getCoordinateTransform();
			double x = 0.0;
			double y = 0.0;

			EnsembleTrace trace = null;
			for(int i = 0; i < ensemble_.traceCount(); i++)
			{
				trace = ensemble_.trace(i);
				// The header value is cast to int and used as the lookup key for both getX and
				// getY, so both coordinates come from the same id.
				receiver_id = (int)trace.header().getInt(receiver_index);

				x = coordinate_transform.getX(receiver_id);
				y = coordinate_transform.getY(receiver_id);

				trace.header().putDouble(x_index, x);
				trace.header().putDouble(y_index, y);
			}

			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return false;
	}

	/**
	 * Converts each trace's two integer line numbers into x/y through the project's shared
	 * Grid3D_Conversion and stores them as doubles. If the ensemble is null or either required
	 * entry is missing, it returns false before adding any entry.
	 */
	public static boolean computeGridCoordinates(Ensemble ensemble_)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();

			if(ensemble_ == null)
			{
				return false;
			}

			//ensure the required entries exist in the ensemble header dictionary
			if(!ensemble_.dictionary().containsEntry(constants[1], constants[10]))
			{
				return false;
			}
			if(!ensemble_.dictionary().containsEntry(constants[13], constants[0]))
			{
				return false;
			}

			ensemble_.dictionary().addEntry(constants[13], constants[8], DataType.Double);

			//create an additional entry in the ensemble header dictionary
			ensemble_.dictionary().addEntry(constants[13], constants[3], DataType.Double);

			//create x/y coordinate entries in the ensemble header dictionary
			int x_index 		= ensemble_.dictionary().addEntry(constants[13], constants[17], DataType.Double);
			int y_index 		= ensemble_.dictionary().addEntry(constants[13], constants[14], DataType.Double);

			int i_index 		= ensemble_.dictionary().getEntryIndex(constants[13], constants[11]);
			int j_index 		= ensemble_.dictionary().getEntryIndex(constants[13], constants[19]);

			Grid3D_Conversion gridConversion	= project.getGridConversion();

			EnsembleTrace trace  = null;
			for(int i = 0; i < ensemble_.traceCount(); i++)
			{
				//get trace and set grid conversion
				trace = ensemble_.trace(i);

				int iLine = trace.header().getInt(i_index);
				int jLine = trace.header().getInt(j_index);
				// setInlineCrossline updates the conversion object's state, and J and K are read
				// from that state, so these reads must stay after this call and before the next
				// trace's call.
				gridConversion.setInlineCrossline(iLine, jLine);

				//calculate coordinates
				double xCoor = gridConversion.J;
				double yCoor = gridConversion.K;

				trace.header().putDouble(x_index, xCoor);
				trace.header().putDouble(y_index, yCoor);
			}

			return true;
		}
		catch(Exception e_)
		{
			ExceptionMonitor.add(e_);
		}

		return false;
	}

	/**
	 * Stores the midpoint of the source and receiver x/y header values in two new double entries
	 * for each trace; all four required entries must exist, or the method returns false before
	 * adding anything.
	 */
	public static boolean computeCdpCoordinates(Ensemble ensemble_)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();

			if(ensemble_ == null)
			{
				return false;
			}

			//ensure the required entries exist in the ensemble header dictionary
			if(!ensemble_.dictionary().containsEntry(constants[25], constants[5]))
			{
				return false;
			}
			if(!ensemble_.dictionary().containsEntry(constants[25], constants[28]))
			{
				return false;
			}
			if(!ensemble_.dictionary().containsEntry(constants[23], constants[22]))
			{
				return false;
			}
			if(!ensemble_.dictionary().containsEntry(constants[23], constants[7]))
			{
				return false;
			}

			//create corresponding CDP x/y entry in the ensemble header dictionary
			int cdp_x_index 		= ensemble_.dictionary().addEntry(constants[13], constants[21], DataType.Double);
			int cdp_y_index 		= ensemble_.dictionary().addEntry(constants[13], constants[2], DataType.Double);

			int src_x_index 		= ensemble_.dictionary().getEntryIndex(constants[25], constants[22]);
			int src_y_index 		= ensemble_.dictionary().getEntryIndex(constants[25], constants[7]);
			int rcv_x_index 		= ensemble_.dictionary().getEntryIndex(constants[23], constants[22]);
			int rcv_y_index 		= ensemble_.dictionary().getEntryIndex(constants[23], constants[7]);

			project.getGridConversion();

			for(int i = 0; i < ensemble_.traceCount(); i++)
			{
				EnsembleTrace trace = ensemble_.trace(i);

				//calculate coordinates
				double cdp_x = 0.5*(trace.header().getDouble(src_x_index)+ trace.header().getDouble(rcv_x_index));
				double cdp_y = 0.5*(trace.header().getDouble(src_y_index)+ trace.header().getDouble(rcv_y_index));
				trace.header().putDouble(cdp_x_index, cdp_x);
				trace.header().putDouble(cdp_y_index, cdp_y);
			}

			return true;
		}
		catch(Exception e_)
		{
			ExceptionMonitor.add(e_);
		}

		return false;
	}

	/**
	 * Optionally copy shot and receiver table values into the trace headers,
	 * then store the signed product of both values per trace and set the
	 * trace polarity from its sign
	 */
	public static void applyCoordinateScalars(Ensemble ensemble_, boolean hasShots_) throws Exception
	{
		try
		{
			// Unlike the other methods, the early exits here return silently with nothing written,
			// and a caught exception is logged and then rethrown to the caller.
			RefractionProject project = RefractionProject.getInstance();
			if(project.isScalarEnabled() == false)
			{
				return;
			}

			if(ensemble_ == null)
			{
				return;
			}

			//ensure the required entries exist in the ensemble header dictionary
			if(!ensemble_.dictionary().containsEntry(constants[24], constants[15]))
			{
				return;
			}
			if(!ensemble_.dictionary().containsEntry(constants[16], constants[20]))
			{
				return;
			}

			int shot_value_index = ensemble_.dictionary().getEntryIndex(constants[25], constants[20]);
			int receiver_value_index = ensemble_.dictionary().getEntryIndex(constants[23], constants[20]);

			// -9999 marks that no flag entry exists; the trace loop tests flags only when a
			// non-negative index was found.
			int scalar_index = -9999;
			if(ensemble_.dictionary().containsEntry(constants[13], constants[26]))
			{
				scalar_index = ensemble_.dictionary().getEntryIndex(constants[13], constants[6]);
			}

			// The product is stored in this new entry for every trace, whether or not hasShots_
			// caused table values to be copied.
			int product_index = ensemble_.dictionary().addEntry(constants[13], constants[20], DataType.Float);

            if(hasShots_)
            {
                int shot_column_index = 0;
                int receiver_column_index = 0;
                int shot_index   = 0;
                int receiver_index = 0;

                //retrieve shot table and shotmap and cache according index data
                Table_Abstract shot_dictionary = project.shotTable();
                HashMap_Integer shot_map      = project.getShotMap();
                shot_index = ensemble_.dictionary().getEntryIndex(constants[25], constants[29]);
                // Column indices are resolved once by column name before the loop, and each map
                // turns a header key into a table row index.
                shot_column_index = shot_dictionary.column_indexOfColumn(constants[20]);

                //retrieve receiver table and receiver map and cache according index data
                Table_Abstract receiver_dictionary = project.receiverTable();
                HashMap_Integer receiver_map      = project.getReceiverMap();
                receiver_index = ensemble_.dictionary().getEntryIndex(constants[23], constants[4]);
                receiver_column_index = receiver_dictionary.column_indexOfColumn(constants[20]);

                //variables to aide in storage of row indices
                int shot = 0;
                int row = 0;

                //variables for storage of table values
                double x_value = 0.0;
                double y_value = 0.0;

                EnsembleTrace trace = null;
                for(int i = 0; i < ensemble_.traceCount(); i++)
                {
                    trace = ensemble_.trace(i);

                    shot = (int)trace.header().getInt(shot_index);
                    row = (int)trace.header().getInt(receiver_index);

                    // Values are copied only when both keys are found in their maps. Otherwise the
                    // trace keeps whatever shot and receiver values its header already held, and
                    // the product below uses those.
                    if(shot_map.containsKey(shot) && receiver_map.containsKey(row))
                    {
                        //retrieve row data and copy the table values
                        shot = shot_map.get(shot);
                        row = receiver_map.get(row);

                        x_value = shot_dictionary.getDouble(shot, shot_column_index);
                        trace.header().putDouble(shot_value_index, x_value);

                        y_value = receiver_dictionary.getDouble(row, receiver_column_index);
                        trace.header().putDouble(receiver_value_index, y_value);
                    }
                }
            }

			//initialize local variables
			int x = 0;
			int y = 0;
			int coordinate = 0;

			int sign_check = 1;

			EnsembleTrace trace = null;
			for(int i = 0; i < ensemble_.traceCount(); i++)
			{
				trace = ensemble_.trace(i);
				sign_check = 1;

				if(scalar_index >= 0)
				{
					//invert the sign if the flag is set
					if(Tools_Ensemble.getFlag(trace, scalar_index, 1) == true)
					{
						sign_check = -1;
					}
				}

				// Both values are read back with getInt, so the product is computed in int
				// arithmetic and wraps if it exceeds the int range.
				x = trace.header().getInt(shot_value_index);
				y = trace.header().getInt(receiver_value_index);

				// Example: x = 3 and y = -2 with the flag set give 3 * -2 * -1 = 6, so the
				// polarity becomes 1; without the flag the result is -6 and the polarity is -1.
				coordinate = x*y*sign_check;

				// Only a strictly positive product gives polarity 1. A zero product, such as when
				// either value is 0, falls to the else branch and sets -1.
				if(coordinate > 0)
				{
					trace.data().setPolarity(1);
				}
				else
				{
					trace.data().setPolarity(-1);
				}

				trace.header().putDouble(product_index, coordinate);
			}
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
			throw e_;
		}
	}
}
