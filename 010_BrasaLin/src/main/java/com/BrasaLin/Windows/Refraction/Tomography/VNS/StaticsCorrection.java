/*
 * Writes shot and receiver elevations from the current ensemble's trace headers into the
 * refraction model's shot or receiver table, then asks the model's travel-time solver to refresh.
 * Each apply method looks up a header column and a table column by name. It maps each trace's
 * group key to a table row through the model's sequence map, writes in-range values and logs each
 * one to the report. All texts come from the strings table built once at class load, and any
 * exception inside the try block is handed to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Tomography.VNS.TravelTimeSolver;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ApplicationInfo;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

public class StaticsCorrection extends ApplicationInfo implements ApplicationFrame
{
	@Override
	public String getMenuName() 
	{ 
		return strings[1]; 
	}
	
	@Override
	public String getTitle()
	{ 
		return strings[0]; 
	}
	
	@Override
	public String getShortName() 
	{ 
		return strings[3]; 
	}
	
	@Override
	public boolean isAvailable() 
	{ 
		return true;
	}
	
	public StaticsCorrection()
	{
		super( 4000 );
	}
	
	@Override
	public void applyShotStatics()
	{
		// The settings version is read before the try block, so a failure here is not caught by
		// the handler below.
		int version = StaticsSettings.shotVersion();
		try
		{
			// An empty ensemble leaves both the table and the solver untouched.
			if ( ensemble.traceCount() < 1 ) return;
			
			RefractionModel model = RefractionModel.instance();
			
			TravelTimeSolver solver = model.travelTimeSolver();
			// Without a solver the method returns before any table write, so the table and solver
			// never disagree because of this call.
			if ( solver == null ) return;
			
			HashMap_Integers<TravelTimeSolver.ShotGroup> shotGroups = solver.shotGroups;
			
			// Get ensemble column index...
			int uShotElev = ensemble.dictionary().getEntryIndex( strings[ 2 ], strings[ 5 ] );
			
			HashMap_Integer shotSequence = model.shotSequence();
			Table_Abstract shotTable = model.shotTable();
			
			// Get table column index...
			int shotTableColumn = shotTable.column_indexOfColumn( strings[ 9 ] );
			
			for ( int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++ )
			{
				EnsembleTrace trace = ensemble.trace( traceIndex );

				// Get table row index...
				int shotTableRow = shotSequence.get( trace.groupKey );
				
				double shotElev = trace.header().getDouble( uShotElev );
				
				// A nonzero shot version ends the method at the first trace, before any write and
				// before the solver update.
				if ( version != 0 ) return;
				
				// Only elevations strictly between -3000 and 3000 are stored: 2999.5 is written
				// and reported, while 3000 is skipped and the row keeps its earlier value.
				if ( shotElev > -3000 && shotElev < 3000 )
				{
					shotTable.putDouble( shotTableRow, shotTableColumn, shotElev );
					getReport().appendRecord( strings[ 4 ], strings[ 9 ], trace.groupKey, shotElev );
				}
			}
			
			// Runs once after the loop, so the solver refreshes only after every row has been
			// written.
			solver.updateShots();
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}

	@Override
	public void applyReceiverStatics()
	{
		int version = StaticsSettings.receiverVersion();
		try
		{
			if ( ensemble.traceCount() < 1 ) return;
			
			RefractionModel model = RefractionModel.instance();
			
			TravelTimeSolver solver = model.travelTimeSolver();
			if ( solver == null ) return;
			
			HashMap_Integers<TravelTimeSolver.ShotGroup> recGroups = solver.receiverGroups;
			
			// Get ensemble column index...
			int uSrcElev = ensemble.dictionary().getEntryIndex( strings[ 10 ], strings[ 8 ] );
			
			HashMap_Integer recSequence = model.receiverSequence();
			Table_Abstract recTable = model.receiverTable();
			
			// Get table column index...
			int recTableColumn = recTable.column_indexOfColumn( strings[ 7 ] );
			
			for ( int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++ )
			{
				EnsembleTrace trace = ensemble.trace( traceIndex );

				// Get table row index...
				int recTableRow = recSequence.get( trace.groupKey );
				
				double recElev = trace.header().getDouble( uSrcElev );
				
				// Here the test is reversed: a version of zero ends the method at the first trace,
				// with no writes and no receiver update.
				if ( version == 0 ) return;

				if ( recElev > -3000 && recElev < 3000 )
				{
					recTable.putDouble( recTableRow, recTableColumn, recElev );
					getReport().appendRecord( strings[ 6 ], strings[ 9 ], trace.groupKey, recElev );
				}
			}
			
			solver.updateReceivers();
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}
	
	private static final String[] strings;
	
	// Decodes the texts from two encoded blocks
	static
	{
		// Fills the table once at class load. Each segment's length comes from the character just
		// after the previous segment. Each character is XORed with the block's base combined with
		// one of seven keys, chosen by its position mod 7.
		String[] as = new String[ 11 ];
		int count = 0;
		String data = "";
		boolean firstPart = true;
		int base = 120;
		int length = 19;
		int pos = -1;
		
		for ( ;; )
		{
			pos++;
			// pos has just moved past the length character, so the substring starts at the
			// segment's first character.
			char[] cs = data.substring( pos, pos + length ).toCharArray();
			
			for ( int l = 0; l < cs.length; l++ )
			{
				int key;
				// Example: index 8 gives 8 % 7 = 1 and key 31, so in the first block the mask is
				// 120 ^ 31 = 103.
				switch ( l % 7 )
				{
				case 0:
					key = 65;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 101;
					break;
				case 4:
					key = 25;
					break;
				case 5:
					key = 81;
					break;
				default:
					key = 90;
					break;
				}
				cs[ l ] = ( char ) ( cs[ l ] ^ ( base ^ key ) );
			}
			
			as[ count++ ] = new String( cs ).intern();
			
			pos += length;
			if ( pos < data.length() )
			{
				// The character after the segment holds the next length. The pos++ at the top of
				// the loop then skips it.
				length = data.charAt( pos );
			}
			else if ( firstPart )
			{
				// The second block resets the position and sets its own base and first length, and
				// its texts continue filling the same array after the first block's.
				firstPart = false;
				data = "";
				base = 98;
				length = 21;
				pos = -1;
			}
			else
			{
				break;
			}
		}
		
		strings = as;
	}
}
