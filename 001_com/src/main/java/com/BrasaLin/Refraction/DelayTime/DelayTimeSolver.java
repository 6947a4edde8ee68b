package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionModel2;

import javax.swing.JOptionPane;

public class DelayTimeSolver {
	//
	// Decode the string table
	//
	
	static private final String [] strings;
	static {
		String [] decoded = new String [ 27 ];
		int count = 0;

		// Two packed blocks: the first is decoded with key 82, the second with key 113
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 33;
		int pos = -1;
		int key = 82;
		boolean secondBlock = false;
		while ( true ) {
			pos++;
			char[] e = packed.substring ( pos, pos + chunkLength ).toCharArray();
			for ( int h = 0;  h < e.length;  h++ ) {
				char x = e[ h ];
				int a;
				switch ( h % 7 ) {
				case  0:   a = 88;  break;
				case  1:   a = 92;  break;
				case  2:   a = 10;  break;
				case  3:   a = 1;  break;
				case  4:   a = 12;  break;
				case  5:   a = 18;  break;
				default:   a = 6;  break;
				}
				e[ h ] = (char) ( x ^ ( key ^ a ) );
			}
			decoded[ count++ ] = new String ( e ) .intern();
			pos += chunkLength;
			if ( pos < packedLength ) {
				// Next chunk length is stored in front of the chunk
				chunkLength = packed.charAt ( pos );
				continue;
			}
			if ( secondBlock ) break;
			packed = "";
			packedLength = packed.length();
			chunkLength = 16;
			pos = -1;
			key = 113;
			secondBlock = true;
		}
		strings = decoded;
	}

	//
	// Singleton logic
	//
	protected static DelayTimeSolver instance = null;
	protected DelayTimeSolver() { 
	}

	public static DelayTimeSolver getInstance() { 
		try {
			if ( instance==null) instance = new DelayTimeSolver(); 
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
		return instance;
	} // end getInstance
	//
	// Singleton logic
	//
	
	
	protected double []  weightedResidualSums = new double[10];		// Used for storing sum across traces of weighted residual delay times
	protected double []  weightedPositiveSums = new double[10];		// Used for storing sum across traces of weighted positive delay times
	protected double []  weightSums           = new double[10];		// Used for storing sum across traces of weights


	//*********************************************************************************************
	//*********************************************************************************************
	//*********************************************************************************************
	
	
	/**
	 * Swap delay time values between two geophone columns, as specified by the user.  One of these
	 * columns is always the last in th etable, so its becomes vacated.  
	 * 
	 * @param desCol          -  Index of the column we're moving to
	 * @param curCol          -  Index of the column we're moving from. 
	 */
	public void swapColumns(  int desCol, int curCol ) {
		try {
			RefractionModel2	refractionModel = RefractionModel2.getInstance();
			DelayTimeCalculator2 calc2             = refractionModel.delayTimeCalculator();
			DelayTimeCalculator  calc              = calc2.calculator();
			
			int numColumns = calc.columnCount();

			// Check bounds
			if ( curCol < 1 || curCol > numColumns ) return;
			if ( desCol < 1 || desCol > numColumns ) return;
			if ( desCol == curCol   ) return;
			
			//
			// Begin safety dialog
			//
			String m = String.format( strings[ 2 ], curCol, desCol );
			m = m + strings[ 0 ];
			int answer = JOptionPane.showConfirmDialog (null, m, strings[ 20 ], JOptionPane.YES_NO_OPTION);
			if ( answer != JOptionPane.YES_OPTION ) return;

			//
			// All necessary data verified
			//
			// Do column manipulations
			//
			boolean  isNormSwap = ( desCol==numColumns);
			calc.swapColumns( desCol, curCol );
			calc2.reloadColumns(); 

			// Copy all columns
			copyColumn( Pecos.getColNameDT      ( desCol ), Pecos.getColNameDT( curCol )       );
			copyColumn( Pecos.getColNameDtAnisAz( desCol ), Pecos.getColNameDtAnisAz( curCol ) );
			copyColumn( Pecos.getColNameDtAnisMag( desCol ), Pecos.getColNameDtAnisMag( curCol ) );
			copyColumn( Pecos.getColNameElev    ( desCol ), Pecos.getColNameElev( curCol )     );
			copyColumn( Pecos.getColNameError   ( desCol ), Pecos.getColNameError( curCol )    );
			copyColumn( Pecos.getColNameVel     ( desCol ), Pecos.getColNameVel( curCol )      );

			// Handle special case when desCol is to be deleted
			if ( isNormSwap ) {
				refractionModel.database().dropColumn ( strings[ 14 ], Pecos.getColNameDT      ( desCol ) );
				refractionModel.database().dropColumn ( strings[ 14 ], Pecos.getColNameDtAnisAz( desCol ) );
				refractionModel.database().dropColumn ( strings[ 14 ], Pecos.getColNameDtAnisMag( desCol ) );
				refractionModel.database().dropColumn ( strings[ 14 ], Pecos.getColNameElev    ( desCol ) );
				refractionModel.database().dropColumn ( strings[ 14 ], Pecos.getColNameError   ( desCol ) );
				refractionModel.database().dropColumn ( strings[ 14 ], Pecos.getColNameVel     ( desCol ) );

				refractionModel.database().dropColumn ( strings[ 16 ], Pecos.getColNameDT      ( desCol ) );
				refractionModel.database().dropColumn ( strings[ 16 ], Pecos.getColNameDtAnisAz( desCol ) );
				refractionModel.database().dropColumn ( strings[ 16 ], Pecos.getColNameDtAnisMag( desCol ) );
				refractionModel.database().dropColumn ( strings[ 16 ], Pecos.getColNameElev    ( desCol ) );
				refractionModel.database().dropColumn ( strings[ 16 ], Pecos.getColNameError   ( desCol ) );
				refractionModel.database().dropColumn ( strings[ 16 ], Pecos.getColNameVel     ( desCol ) );
			}
			
			refractionModel.commitChanges();
			
			Messenger.broadcast( Messenger.Message.ColumnsModified, null, null );
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
		
	}  // end swapColumns

	
	/**
	 * Copy a column from one name to another
	 * 
	 * @param desCol          -  Name of the column we're moving to
	 * @param curCol          -  Name of the column we're moving from. 
	 */
	protected void copyColumn(  String desCol, String curCol ) {
		try {
			System.out.println( strings[ 13 ] + desCol + strings[ 7 ] + curCol );
			
			RefractionModel2	refractionModel = RefractionModel2.getInstance();
			
			// Handle receivers table
			if ( refractionModel.receiverTable().column_exists( desCol ) ) {
				refractionModel.receiverTable().column_copy_double( desCol, curCol );
				refractionModel.database().writeColumn ( refractionModel.receiverTable(), curCol );
			}
			
			// Handle shot table
			if ( refractionModel.shotTable().column_exists( desCol ) ) {
				refractionModel.shotTable().column_copy_double( desCol, curCol );
				refractionModel.database().writeColumn ( refractionModel.shotTable(), curCol );
			}
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
		
	} // end copyColumn
	

	//*********************************************************************************************
	//*********************************************************************************************
	//*********************************************************************************************
	
	public void computePickErrors( Ensemble ensemble ) {
		try {
			RefractionModel2	refractionModel = RefractionModel2.getInstance();
			DelayTimeCalculator2 calc2             = refractionModel.delayTimeCalculator();

			//
			// Error checking
			//
			if ( ensemble==null ) return;
			if ( calc2.calculator().columnCount() < 1 ) return;
			
			PickShiftCorrection pVersion = PickShiftCorrection.getInstance();
			pVersion.applyPickShifts( ensemble );
			int pIndex = ensemble.dictionary().getEntryIndex( strings[ 23 ], strings[ 8 ] );

			AnisotropyCorrection holOrder = AnisotropyCorrection.getInstance();
			holOrder.applyAnisotropy( ensemble );

			// Holders for anis
			int anisIndex       = ensemble.dictionary().getEntryIndex( strings[ 16 ], strings[ 6 ] );

			// Holders for sensor index and pick
			int idIndex   = ensemble.dictionary().getEntryIndex( strings[ 23 ], strings[ 17 ] );
			int pickIndex = ensemble.dictionary().getEntryIndex( strings[ 23 ], strings[ 18 ] );
			
			int   recX  = ensemble.dictionary().getEntryIndex( strings[ 16 ], strings[ 3 ] );
			int   recY  = ensemble.dictionary().getEntryIndex( strings[ 16 ], strings[ 24 ] );
			
			int   shotX = ensemble.dictionary().getEntryIndex( strings[ 14 ], strings[ 3 ] );
			int   shotY = ensemble.dictionary().getEntryIndex( strings[14 ], strings[ 24 ] );

			// Look for and fill in pseudo-indices
			ensemble.prepDelayTimeAnalysisIndices();

			//
			// Loop over all traces
			//
			Column_Abstract header;
			for ( int iTrace=0;  iTrace<ensemble.traceCount(); iTrace++) {
				header = ensemble.trace(iTrace).header();

				// Load geoph data if applicable
				EnsembleTrace.DelayTimePickError     predData           = ensemble.trace( iTrace ).delayTimePickErrorData();
				predData.sensorIndex   = header.getInt( idIndex );
				predData.error = -9999.0f;

				// Only record error for non-null DT picks for non-null sensors
				float  pick = header.getFloat( pickIndex );
				if ( predData.sensorIndex < 1 || !( pick > 0.1f ) || ensemble.trace( iTrace ).killed )
					continue;

				// Compute offset distance
				double dx = header.getDouble( shotX ) - header.getDouble( recX );
				double dy = header.getDouble( shotY ) - header.getDouble( recY );
				float dist = (float) Math.sqrt( dx * dx + dy * dy + 1.0E-40 );

				// Compute arrival time estimate
				float   velG = header.getFloat( ensemble.shotVelocityIndices[ predData.sensorIndex ] );
				float   velA = header.getFloat( ensemble.receiverVelocityIndices[ predData.sensorIndex ] );
				float   vel  = 0.5f * ( velG + velA );
				float   pred = 1000f * dist / vel;
				
				// Pick all elev and DT terms for sensor
				float    elevShot = (float) header.getDouble( ensemble.shotDelayIndices[ predData.sensorIndex ] );
				float    elevRec  = (float) header.getDouble( ensemble.receiverDelayIndices[ predData.sensorIndex ] );
				
				// Additional refraction-specific time shifts
				float   anis = header.getFloat( anisIndex    );
				float   hold = header.getFloat( pIndex );

				// Compute delay time from sum of four delay time terms
				pick = pick + anis + hold;
				float    dt = pick - ( pred + elevShot + elevRec );
				predData.error = Math.abs( dt );
				
			} // end loop over traces
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	} // end computePickErrors method

	
	//*********************************************************************************************
	//*********************************************************************************************
	//*********************************************************************************************
	
	/**
	 * Solve receiver delay times from specified receiver ensemble.
	 * 
	 * If updateTables false, then results are only stored in ensembles
	 * If updateTables true, then likewise results are stored in ReceiverTable.
	 * 
	 * We use a well-behaved misfit function that limits the influence of outliers.  
	 * Data for each stations are loadeded into arrays (weightedResidualSums, weightedPositiveSums, weightSums)  
	 * and an averaging technique is used to estimate the delay times
	 * 
	 * @param ensemble             -        Ensemble to be used
	 * @param updateTables         -        Whether to store results in the ReceiverTable as well
	 *
	 * @return true if at least one sensor was given a delay time
	 */
	public boolean solveReceiverDelays( Ensemble ensemble, boolean updateTables ) {
		try {
			RefractionModel2	refractionModel = RefractionModel2.getInstance();
			DelayTimeCalculator2 calc2             = refractionModel.delayTimeCalculator();

			//
			// Error checking
			//
			if ( ensemble==null ) return false;
			if ( calc2.calculator().columnCount() < 1 ) return false;
		
			// Verify this is a receiver ensemble
			int ensNum = Tools_Ensemble.isReceiverEnsemble( ensemble );
			if ( ensNum < 1 ) return false;

			// Initialize all work arrays for receiver delay times
			for ( int j=0; j<weightedResidualSums.length; j++) {
				weightedResidualSums[j] = 0.0f;
				weightedPositiveSums[j] = 0.0f;
				weightSums[j]           = 1.0E-40;
			}
			
			// Holders for time shifts
			PickShiftCorrection.getInstance().applyPickShifts( ensemble );
			int lutIndex   = ensemble.dictionary().getEntryIndex( strings[ 23 ], strings[ 8 ] );
			AnisotropyCorrection.getInstance().applyAnisotropy( ensemble );
			int anisIndex = ensemble.dictionary().getEntryIndex( strings[ 16 ], strings[ 6 ] );

			// Holders for sensor index and pick
			int idIndex   = ensemble.dictionary().getEntryIndex( strings[ 23 ], strings[ 17 ] );
			int pickIndex = ensemble.dictionary().getEntryIndex( strings[ 23 ], strings[ 18 ] );

			int   recX  = ensemble.dictionary().getEntryIndex( strings[ 16 ], strings[ 3 ] );
			int   recY  = ensemble.dictionary().getEntryIndex( strings[ 16 ], strings[ 24 ] );
			
			int   shotX = ensemble.dictionary().getEntryIndex( strings[ 14 ], strings[ 3 ] );
			int   shotY = ensemble.dictionary().getEntryIndex( strings[14 ], strings[ 24 ] );
			
			// Look for and fill in pseudo-indices
			ensemble.prepDelayTimeAnalysisIndices();

			//
			// Loop over all traces computing misfit along the way
			//
			Column_Abstract header;
			int idx;
			for ( int iTrace=0;  iTrace<ensemble.traceCount(); iTrace++ ) {
				header = ensemble.trace(iTrace).header();

				// Load geoph data if applicable
				idx = header.getInt( idIndex );
				float pick = header.getFloat( pickIndex );
				if ( idx < 1 || !( pick > 0.1f ) || ensemble.trace( iTrace ).killed) continue;

				// Compute offset distance
				double dx = header.getDouble( shotX ) - header.getDouble( recX );
				double dy = header.getDouble( shotY ) - header.getDouble( recY );
				float dist = (float) Math.sqrt( dx * dx + dy * dy + 1.0E-40 );

				// Compute arrival time estimate
				float   velG = header.getFloat( ensemble.shotVelocityIndices[ idx ] );
				float   velA = header.getFloat( ensemble.receiverVelocityIndices[ idx ] );
				float   vel  = 0.5f * ( velG + velA );
				float   pred = 1000f * dist / vel;
				
				float    elevShot = (float) header.getDouble( ensemble.shotDelayIndices[ idx ] );
				float    elevRec  = (float) header.getDouble( ensemble.receiverDelayIndices[ idx ] );

				// Additional refraction-specific time shifts
				float   anis = header.getFloat( anisIndex    );
				float   hold = header.getFloat( lutIndex );

				// Ensemble-specific adjustments
				pick = pick + anis + hold; 
				
				// Compute delay time from sum of four time terms
				float    dt = pick - ( pred + elevShot + elevRec );

				// Downweight misfits that are large compared to 20 msec
				float t = Math.abs( dt ) / 20f;
				double  p = 1.0 / ( 1.0 + t * t );
				
				// Positive part of the pick left after removing prediction and shot delay
				float positive = pick - pred - elevShot;
				positive = Math.max( positive, 0.0f );
				
				weightedResidualSums[ idx ] += Math.abs( dt ) * p;
				weightedPositiveSums[ idx ] += positive * p;
				weightSums[ idx ]           += p;
			}

			
			//
			// Loop over all sensors getting best residual 
			//
			boolean status = false;
			double residual;
			for (idx=0; idx< weightedResidualSums.length; idx++) {
				if ( !( weightSums[ idx ] > 0.5 ) ) continue;

				status = true;
				// Compute delay time residual and misfit for this sensor
				residual = weightedPositiveSums[ idx ] / weightSums[ idx ];
				double positives = weightedResidualSums[ idx ] / weightSums[ idx ];

				int eIndex    = ensemble.dictionary().getEntryIndex( strings[ 14 ], Pecos.getColNameError( idx ) );
				for ( int iTrace=0;  iTrace<ensemble.traceCount(); iTrace++ ) {
					header = ensemble.trace(iTrace).header();

					// Store results in each trace header
					header.putDouble( ensemble.receiverDelayIndices[ idx ], residual );
					header.putDouble( eIndex,              positives );  
				}

				//
				// Update tables?
				//
				if ( updateTables ) {

					//
					// DT column
					// 
					String col = Pecos.getColNameDT( idx );
					int    row = refractionModel.receiverRowMap().get(ensNum);
					int    colIdx = refractionModel.receiverTable().column_indexOfColumn( col );
					refractionModel.receiverTable().putDouble( row, colIdx, residual );
					String m = String.format( strings[ 15 ], col, residual, ensNum );
					refractionModel.database().record( m );

					//
					// Error column
					// 
					col = Pecos.getColNameError( idx   );
					colIdx = refractionModel.receiverTable().column_indexOfColumn( col );
					refractionModel.receiverTable().putDouble( row, colIdx, positives );
					m = String.format( strings[ 21 ], col, positives, ensNum );
					refractionModel.database().record( m );
				}

			}

			return status;
		
		} catch (Exception e) {
			ExceptionMonitor.add(e);

			return false;
		}
	} // end solveReceiverDelays method
	
	
	//*********************************************************************************************
	//*********************************************************************************************
	//*********************************************************************************************
	
	/** 
	 * Compute delay time estimate for a single shot ensemble
	 * 
	 * 
	 * @param ensemble             -        Ensemble to be used
	 * @param updateTables         -        Whether to store results in the ShotTable as well
	 *
	 * @return true if solution was obtained, false if solver could not be run due to data problems
	 *         or if no geophones were given good delay times.
	 */
	public boolean solveShotDelays( Ensemble ensemble, boolean updateTables ) {
		try {
			RefractionModel2	refractionModel = RefractionModel2.getInstance();
			DelayTimeCalculator2 calc2             = refractionModel.delayTimeCalculator();

			//
			// Error checking
			//
			if ( ensemble==null ) return false;
			if ( calc2.calculator().columnCount() < 1 ) return false;
			int     ensNum = Tools_Ensemble.isShotEnsemble( ensemble );
			if ( ensNum < 1 ) return false;

			// Initialize all work arrays for shot delay times
			for ( int j=0; j<weightedResidualSums.length; j++) {
				weightedResidualSums[j] = 0.0;
				weightedPositiveSums[j] = 0.0;
				weightSums[j]           = 1.0E-40;
			}
			
			// Holders for misfit analysis
			PickShiftCorrection.getInstance().applyPickShifts( ensemble );
			int lutIndex   = ensemble.dictionary().getEntryIndex( strings[ 26 ], strings[ 11 ] );
			AnisotropyCorrection.getInstance().applyAnisotropy( ensemble );
			int anisIndex = ensemble.dictionary().getEntryIndex( strings[ 12 ], strings[ 19 ] );

			// Holders for sensor index and pick
			int skIndex   = ensemble.dictionary().getEntryIndex( strings[ 23 ], strings[ 25 ] );
			int pickIndex = ensemble.dictionary().getEntryIndex( strings[ 23 ], strings[ 22 ] );

			int   recX  = ensemble.dictionary().getEntryIndex( strings[ 16 ], strings[ 9 ] );
			int   recY  = ensemble.dictionary().getEntryIndex( strings[ 16 ], strings[ 4 ] );
			
			int   shotX = ensemble.dictionary().getEntryIndex( strings[ 10 ], strings[ 3 ] );
			int   shotY = ensemble.dictionary().getEntryIndex( strings[14 ], strings[ 24 ] );
		
			// Look for and fill in pseudo-indices
			ensemble.prepDelayTimeAnalysisIndices();

			//
			// Loop over traces tallying 
			//	
			Column_Abstract header;
			int s;
			
			for ( int iTrace=0;  iTrace<ensemble.traceCount(); iTrace++) {
				//
				// Fetch shot delay component corresponding to this trace
				//
				header = ensemble.trace(iTrace).header();
				s = header.getInt( skIndex );
				float  pick = header.getFloat( pickIndex );
				if ( s < 1 || !( pick > 0.1f ) || ensemble.trace( iTrace ).killed ) continue;

				// Compute offset distance
				double dx = header.getDouble( recX ) - header.getDouble( shotX );
				double dy = header.getDouble( recY ) - header.getDouble( shotY );
				float dist = (float) Math.sqrt( dx * dx + dy * dy + 1.0E-40 );

				// Compute arrival time estimate
				float   velG = header.getFloat( ensemble.shotVelocityIndices[ s ] );
				float   velA = header.getFloat( ensemble.receiverVelocityIndices[ s ] );
				float   vel  = 0.5f * ( velG + velA );
				float   pred = 1000f * dist / vel;
				
				float    elevShot = (float) header.getDouble( ensemble.shotDelayIndices[ s ] );
				float    elevRec  = (float) header.getDouble( ensemble.receiverDelayIndices[ s ] );
				
				// Time shifts from pick file and anis
				float   hold = header.getFloat( lutIndex    );
				float   anis = header.getFloat( anisIndex       );
				

				// Apply local block shift
				pick = pick + anis + hold;

				// Compute delay time from sum of four totals (predicted arrival, shot elevation, receiver elevation and delay time)
				float    dt = pick - ( pred + elevShot + elevRec );

				// Downweight misfits that are large compared to 60 msec
				float t = Math.abs( dt ) / 60f;
				double  p = 1.0 / ( 1.0 + t * t );
				
				// Positive part of the pick left after removing prediction and receiver delay
				float positive = pick - pred - elevRec;
				positive = Math.max( positive, 0.0f );

				weightedResidualSums[ s ] += Math.abs( dt ) * p;
				weightedPositiveSums[ s ] += positive * p;
				weightSums[ s ]           += p;
			} // end loop over all traces
			
			
			//
			// Loop over all sensors modifying delay time and error as necessary
			//
			boolean status = false;
			double residual;
			int idx;
			for (idx=0; idx<weightedResidualSums.length; idx++) {
				if ( !( weightSums[ idx ] > 0.5 ) ) continue;
				status = true;

				// Compute delay time residual and positive error for this sensor
				residual = weightedPositiveSums[ idx ] / weightSums[ idx ];
				double positives = weightedResidualSums[ idx ] / weightSums[ idx ];

				// Update ensemble
				int eIndex = ensemble.dictionary().getEntryIndex( strings[16 ], Pecos.getColNameError( idx ) );
				for ( int iTrace=0;  iTrace<ensemble.traceCount(); iTrace++) {
					header = ensemble.trace(iTrace).header();
					
					// Store results in each trace header
					header.putDouble( ensemble.shotDelayIndices[ idx ], residual );
					header.putDouble( eIndex,              positives );  
				}

				//
				// Update tables?
				//
				if ( updateTables ) {
					// DT column
					String col = Pecos.getColNameDT( idx );
					int    row = refractionModel.shotRowMap().get(ensNum);
					int    colIdx = refractionModel.shotTable().column_indexOfColumn( col );
					refractionModel.shotTable().putDouble( row, colIdx, residual );
					String m = String.format( strings[5], col, residual, ensNum );
					refractionModel.database().record( m );

					//
					// Error column
					// 
					col = Pecos.getColNameError( idx   );
					colIdx = refractionModel.shotTable().column_indexOfColumn( col );
					refractionModel.shotTable().putDouble( row, colIdx, positives );
					m = String.format( strings[1], col, positives, ensNum );
					refractionModel.database().record( m );
				}


			}

			return status;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);

			return false;
		}
	} // end solveShotDelays method
	
	

} // end class
