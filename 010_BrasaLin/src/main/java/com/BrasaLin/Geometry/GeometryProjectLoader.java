/*
 * Loads a geometry project from its subdirectory, then links its header and detail tables taken
 * from the inherited table registry. loadTables fetches the tables, checks the detail table's
 * range columns, and builds two indexes. One maps each header row's keys to its row number. The
 * other groups detail rows by one detail column, keeping only rows whose keys match a header row.
 * filterByRange then uses those groups to count lookups whose value falls in none of a key's
 * detail ranges, while column and message names come from a string table decoded once in the
 * static initializer.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GeometryProjectLoader extends BuildMode {

	/**
	 * Holds the reason the last failed column or key check returned false; the code here only sets
	 * it on failure and never clears it.
	 */
	public String errorMessage = "";

	/**
	 * Collects the detail rows that share one group key, plus the header row the latest of them
	 * matched.
	 */
	public class KeyGroup{

		public KeyGroup( int key ){
			this.key = key;
		}

		public int key;
		public ArrayList< Integer > rowIndexes = new ArrayList< Integer >();
		/**
		 * Overwritten by each matching detail row, so it ends as the header row of the last match,
		 * or 0 if none matched.
		 */
		public int matchedRow = 0;

	}

	public static String sourceTableName;
	protected int detailKeyColumn;
	protected int detailSecondKeyColumn;
	protected int detailAltKeyColumn;
	public static String detailTableName;

	public static String keyColumnName;
	protected int headerKeyColumn;
	protected int headerAltKeyColumn;
	protected int headerSecondKeyColumn;

	protected Table_Abstract headerTable = null;
	protected Table_Abstract lookupTable = null;
	protected Table_Abstract detailTable = null;

	protected boolean hasAltKeyColumn = false;
	protected boolean hasSourceColumn = false;

	protected boolean isDirty = false;
	protected boolean isClosed = false;

	/**
	 * keyGroups maps a group key to its KeyGroup; rowIndex maps a header row's (alternate, main,
	 * second) key triple to that row number.
	 */
	protected HashMap_Integers< KeyGroup > keyGroups = new HashMap_Integers< KeyGroup >();
	protected HashMap_Integers< Integer > rowIndex = new HashMap_Integers< Integer >();

	protected int rangeStartColumn;
	protected int rangeEndColumn;
	protected int rangeMarkerColumn;

	protected int unmatchedCount = 0; //incremented for every lookup that found no matching range

	private static final String[] STRINGS;

	//decodes the packed string table
	static{
		// Each segment is XORed char by char with the seed combined with a mask that cycles over
		// seven positions. The char after a segment gives the next segment's length, and a second
		// packed block with its own seed follows the first, filling up to 31 entries.
		String[] decoded = new String[ 31 ];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = '@';
		int position = -1;
		int seed = 65;
		boolean secondBlock = false;
		while( true ){
			position++;
			char[] chars = packed.substring( position, position + segmentLength ).toCharArray();
			for( int index = 0; index < chars.length; index++ ){
				int mask;
				switch( index % 7 ){
					case 0:
						mask = 43;
						break;
					case 1:
						mask = 70;
						break;
					case 2:
						mask = 95;
						break;
					case 3:
						mask = 12;
						break;
					case 4:
						mask = 24;
						break;
					case 5:
						mask = 29;
						break;
					default:
						mask = 96;
						break;
				}
				chars[ index ] = (char)( chars[ index ] ^ ( seed ^ mask ) );
			}
			decoded[ count++ ] = new String( chars ).intern();
			position += segmentLength;
			if( position < packedLength ){
				segmentLength = packed.charAt( position );
				continue;
			}
			if( secondBlock ){
				break;
			}
			//the second block uses another seed
			packed = "";
			packedLength = packed.length();
			segmentLength = '\n';
			position = -1;
			seed = 3;
			secondBlock = true;
		}
		STRINGS = decoded;
		sourceTableName = STRINGS[ 5 ];
		detailTableName = STRINGS[ 14 ];
		keyColumnName = STRINGS[ 20 ];
	}

	public GeometryProjectLoader( String projectName ) throws Exception{
		// Failures while locating the directory or reading the project file go to ExceptionMonitor
		// rather than being thrown, so callers must check loaded, which is set only after a
		// successful read.
		try{
			this.projectName = projectName;
			projectDirectory = Tools_FileSystem.confirmSubDirectoryExists( SharedApplicationData.geometryProjectPath(), this.projectName );
			projectPath = projectDirectory + STRINGS[ 30 ];
			projectReader.read( projectPath );
			loaded = true;
		}
		catch( Exception err ){
			ExceptionMonitor.add( err );
		}
	}

	protected boolean checkDetailColumns(){

		// Returns false at the first missing required column, with errorMessage set; only when all
		// three exist are the range start, end and marker column indexes stored for filterByRange.
		try{

			if( !detailTable.column_exists( STRINGS[ 25 ] ) ){
				errorMessage = STRINGS[ 6 ];
				return false;
			}

			if( !detailTable.column_exists( STRINGS[ 27 ] ) ){
				errorMessage = STRINGS[ 23 ];
				return false;
			}

			if( !detailTable.column_exists( STRINGS[ 18 ] ) ){
				errorMessage = STRINGS[ 3 ];
				return false;
			}

			rangeStartColumn = detailTable.column_indexOfColumn( STRINGS[ 7 ] );
			rangeEndColumn = detailTable.column_indexOfColumn( STRINGS[ 8 ] );
			rangeMarkerColumn = detailTable.column_indexOfColumn( STRINGS[ 17 ] );

			return true;

		}catch( Exception err ){
			ExceptionMonitor.add( err );
			return false;
		}

	}

	protected boolean buildIndexes(){

		try{
			//clear existing indexes
			keyGroups.clear();
			rowIndex.clear();

			//optional key columns are skipped unless found below
			headerSecondKeyColumn = -1;
			// Resetting these to -1 matters because a later call on tables lacking the optional
			// columns would otherwise reuse indexes from an earlier call.
			detailSecondKeyColumn = -1;
			headerAltKeyColumn = -1;
			detailAltKeyColumn = -1;

			//confirm headerTable and detailTable columns
			if( !headerTable.column_exists( STRINGS[ 13 ] ) ){
				errorMessage = STRINGS[ 10 ];
				return false;
			}

			if( !detailTable.column_exists( STRINGS[ 16 ] ) ){
				errorMessage = STRINGS[ 1 ];
				return false;
			}

			//get the headerTable indexes
			headerKeyColumn = headerTable.column_indexOfColumn( STRINGS[ 4 ] );
			detailKeyColumn = detailTable.column_indexOfColumn( STRINGS[ 28 ] );

			//checking header and detail source columns
			hasSourceColumn = headerTable.column_exists( STRINGS[ 9 ] );
			if( hasSourceColumn ){
				if( detailTable.column_exists( STRINGS[ 21 ] ) ){
					headerSecondKeyColumn = headerTable.column_indexOfColumn( STRINGS[ 15 ] );
					detailSecondKeyColumn = detailTable.column_indexOfColumn( STRINGS[ 19 ] );
				}else{
					errorMessage = STRINGS[ 12 ];
					return false;
				}
			}

			//checking header and detail alternate key columns
			hasAltKeyColumn = headerTable.column_exists( STRINGS[ 29 ] );
			if( hasAltKeyColumn ){
				if( detailTable.column_exists( STRINGS[ 24 ] ) ){
					headerAltKeyColumn = headerTable.column_indexOfColumn( STRINGS[ 22 ] );
					detailAltKeyColumn = detailTable.column_indexOfColumn( STRINGS[ 26 ] );
				}else{
					errorMessage = STRINGS[ 2 ];
					return false;
				}
			}

			//populate the headerTable row index
			Integer row = new Integer( 0 );
			while( row < headerTable.row_count() ){

				//get the main key and alternate keys
				int key = headerTable.getInt( row, headerKeyColumn );
				int altKey = -9999;
				int altKey2 = -9999;
				if( headerSecondKeyColumn >= 0 )altKey2 = headerTable.getInt( row, headerSecondKeyColumn );
				if( headerAltKeyColumn >= 0 ) altKey = headerTable.getInt( row, headerAltKeyColumn );

				//check if keys are already in index
				if( !rowIndex.containsKey( altKey, key, altKey2 ) ){
					rowIndex.put( row, altKey, key, altKey2 );
					row++;
				}else{
					errorMessage = STRINGS[ 0 ];
					return false;
				}

			}

			//populate the keyGroups
			int key = 0;
			// Detail rows are grouped by column s, and every distinct value gets a group even if
			// none of its rows match a header row.
			int s = detailTable.column_indexOfColumn( STRINGS[ 11 ] );
			int unmatchedRows = 0;

			row = 0;
			while( row < detailTable.row_count() ){

				key = detailTable.getInt( row, s );

				if( !keyGroups.containsKey( key ) ){
					keyGroups.put( new KeyGroup( key ), key );
				}

				int altKey = -9999;
				int altKey2 = -9999;
				int altKey3 = -9999;
				// Detail keys are packed in the same order as the header index: alternate, main,
				// second. For example, with no optional columns, header row 3 with main key 12 is
				// stored as (-9999, 12, -9999), so a detail row whose main key is 12 joins its
				// group and sets matchedRow to 3.
				altKey2 = detailTable.getInt( row, detailKeyColumn );
				if( detailSecondKeyColumn >= 0 )altKey3 = detailTable.getInt( row, detailSecondKeyColumn );
				if( detailAltKeyColumn >= 0 ) altKey = detailTable.getInt( row, detailAltKeyColumn );


				if( rowIndex.containsKey( altKey, altKey2, altKey3 ) ){
					KeyGroup group = keyGroups.get( key );
					group.rowIndexes.add( row );
					group.matchedRow = rowIndex.get( altKey, altKey2, altKey3 );

				}else{
					unmatchedRows++;
				}

				row++;

			}

			return true;

		}catch( Exception err ){
			ExceptionMonitor.add( err );
			return false;
		}
	}

	//counts a miss unless one of the key's detail rows has a range holding keyB
	public void filterByRange( int keyA, int keyB, ByteBuffer result, int position ){

		try{

			// A key with no group at all counts as one miss.
			if( !keyGroups.containsKey( keyA ) ){
				//no group for this key
				unmatchedCount++;
				return;
			}

			KeyGroup group = keyGroups.get( keyA );

			for( Integer row : group.rowIndexes ){

				int start = detailTable.getInt( row, rangeStartColumn );
				int end = detailTable.getInt( row, rangeEndColumn );
				int u = detailTable.getInt( row, rangeMarkerColumn );

				// Bounds are inclusive: with start 10 and end 20, keyB 20 returns without counting
				// a miss, while keyB 21 against every row of the group adds one.
				if( keyB>= start && keyB<= end ){
					return;
				}

			}

			unmatchedCount++;
			return;

		}catch( Exception err ){
			// An exception while reading a row ends the call without counting a miss.
			ExceptionMonitor.add( err );
		}

	}

	public boolean loadTables(){

		try{
			// The miss count restarts on each load; checkDetailColumns must succeed before any
			// filterByRange call, since it sets the range column indexes those reads use.
			unmatchedCount = 0;
			headerTable = tableRegistry.get( GeometryProjectLoader.headerTableName );
			lookupTable = tableRegistry.get( lookupTableName );
			detailTable = tableRegistry.get( sampleTableName );
			if( !checkDetailColumns() ) return false;
			if( !buildIndexes() ) return false;
			return true;

		}catch( Exception err ){
			ExceptionMonitor.add( err );
			return false;
		}

	}

}
