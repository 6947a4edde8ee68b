/*
 * Builds a Swing tools menu whose handlers run SEG-Y and project utilities, with every menu label,
 * message, file suffix and format string taken from a string table that is decoded once when the
 * class loads. The constructor adds items through addMenuItem, which registers this object as the
 * listener, and actionPerformed then routes each click to one handler by comparing the event
 * source with the item fields. The static projects array is shared state: splitting, directory
 * processing, table export and the toggle item read it, and stop early or change behaviour when it
 * is null. Handlers report failures to ExceptionMonitor rather than throwing.
 */
package com.BrasaLin.Windows.Menus;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.ComplexMatrix_Tools;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Geometry;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackFilter;
import com.BrasaLin.Stack.StackWindow;
import com.BrasaLin.Windows.Refraction.Import.ImportDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
	Menu with commands that are used for processing raw data files.
 */

public class SegyMenu implements ActionListener {

/**
 * Shared static state checked for null by the long-running handlers; buildStrings installs a
 * one-element array while the class loads, and setProjects can replace it at any time.
 */
private static RefractionContext[] projects;

protected JMenu toolsMenu;
protected JMenuItem toggleItem;
protected JMenuItem errorItem;
protected JMenuItem importItem;
protected JMenuItem floatTestItem;
protected JMenuItem importWindowItem;
protected JMenuItem stackItem;
protected JMenuItem segyDirectoryItem;
protected JMenuItem stackResetItem;
protected JMenuItem exportItem;
protected JMenuItem matrixTestItem;
protected JMenuItem emptyItem;
protected JMenuItem geometryItem;
protected JMenuItem projectInfoItem;

protected JMenu utilitiesMenu;

/**
 * Filled once during class initialisation; the code below refers to entries only by index, so the
 * order of decoded segments fixes what each index means.
 */
private static final String[] decodedStrings = SegyMenu.buildStrings();

/**
 * Decodes the string table used by this menu.
 */
private static String[] buildStrings() {
	// The table has room for 33 entries; decoding more segments than that would overflow the
	// array.
	String[] decoded = new String[33];
	int decodedCount = 0;
	String encoded = "";
	int encStrLength = encoded.length();
	char next = ' ';
	setProjects( new RefractionContext[ 1 ] );
	int key = 87;
	boolean lastPart = false;
	int i = -1;
	while( true ) {
		i++;
		// next holds the length of the current segment as a char; the first length comes from its
		// starting value and each later length from the char that follows the previous segment.
		char[] cStrValue = encoded.substring( i, i + next ).toCharArray();
		for( int j = 0, len = cStrValue.length; j < len; j++ ) {
			int offset;
			// Each char is XORed with the block key combined with one of seven offsets, chosen by
			// the char's position within its segment, so the same mask pattern restarts for every
			// segment.
			switch( j % 7 ) {
				case 0:
					offset = 't';
					break;
				case 1:
					offset = 'p';
					break;
				case 2:
					offset = 'x';
					break;
				case 3:
					offset = '9';
					break;
				case 4:
					offset = '\u0019';
					break;
				case 5:
					offset = 'L';
					break;
				default:
					offset = '_';
					break;
			}
			cStrValue[ j ] = (char)( cStrValue[ j ] ^ ( key ^ offset ) );
		}
		decoded[ decodedCount++ ] = new String( cStrValue ).intern();
		// Moves past the decoded segment to the position of the next length prefix, or past the
		// end of the block.
		i += next;
		if( i < encStrLength ) {
			//	each following string is prefixed by its length
			next = encoded.charAt( i );
		} else if( lastPart ) {
			return decoded;
		} else {
			//	second block uses another key
			encoded = "";
			encStrLength = encoded.length();
			next = '\r';
			i = -1;
			key = 17;
			lastPart = true;
		}
	}
}


/**
 * Only the geometry and project-info items are created here, so only those two branches of
 * actionPerformed can be triggered by clicks on this menu.
 */
public SegyMenu( JMenuBar menuBar ) {
	toolsMenu = new JMenu( SegyMenu.decodedStrings[ 13 ] );
	emptyItem = null;
	utilitiesMenu = new JMenu( SegyMenu.decodedStrings[ 18 ] );
	try {
		menuBar.add( toolsMenu );
		geometryItem = addMenuItem( toolsMenu, SegyMenu.decodedStrings[ 20 ] );
		projectInfoItem = addMenuItem( toolsMenu, SegyMenu.decodedStrings[ 17 ] );
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
	}
}


/**
 * Returns null if creation fails, and a null field then never equals an event source in
 * actionPerformed.
 */
protected JMenuItem addMenuItem( JMenu menu, String title ) {
	try {
		JMenuItem item = new JMenuItem( title );
		menu.add( item );
		item.addActionListener( this );
		return item;
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
		return null;
	}
}


/**
 * The exception is caught in the same method, so it is only recorded by ExceptionMonitor and never
 * reaches the caller, despite the throws clause.
 */
protected void raiseError() throws Exception {
	try {
		throw new Exception( SegyMenu.decodedStrings[ 30 ] );
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
		return;
	}
}


public void openStackWindow() {
	try {
		new StackWindow();
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
	}
}


/**
 * Splits a SEG-Y file into three files by the value stored at byte 206 of each trace header.
 */
protected void splitSegyFile( final File file ) {
	RefractionContext[] currentProjects = getProjects();
	try {
		Segy sourceSEGY = new Segy();
		sourceSEGY.setFileName( file.getAbsolutePath() );
		if( !sourceSEGY.isFileOK() )
			return;
		System.out.println( file.getAbsolutePath() );

		Segy_FileHeader header = sourceSEGY.binaryHeader();
		// Each trace occupies traceByteLength bytes, and traces follow the 3600-byte file header
		// that the SEG-Y standard places at the start of the file.
		int traceLength = header.traceByteLength;
		int numTraces = (int)sourceSEGY.traceCount();
		int surveyTypeLocation = 206;
		String up = SegyMenu.decodedStrings[ 12 ];
		String breakCode = SegyMenu.decodedStrings[ 27 ];
		String decimalPoint = SegyMenu.decodedStrings[ 21 ];
		String up2 = up + "" + file.getName();
		String breakCode2 = breakCode + "" + file.getName();
		String decimalPoint2 = decimalPoint + "" + file.getName();
		String otherTxt = "";

		ByteBuffer smallBuffer = ByteBuffer_Shared.buffer( 0, 3600 );
		RandomAccessFile rAF1 = new RandomAccessFile( file.getAbsolutePath(), otherTxt );
		long seekLocation = 3600;
		long sizeDifference = rAF1.length() - seekLocation;

		long remainderTrace = sizeDifference / traceLength;
		// Traces are handled in chunks of 5000, so one buffer of 5000 * traceLength bytes is
		// reused; for a trace length of 1240 bytes that is 6,200,000 bytes.
		int tracesPerChunk = 5000;
		RandomAccessFile newSEGYFile = new RandomAccessFile( up2, SegyMenu.decodedStrings[ 29 ] );
		RandomAccessFile thirdSEGYFile = new RandomAccessFile( breakCode2, SegyMenu.decodedStrings[ 5 ] );
		RandomAccessFile extraNewSEGYFile = new RandomAccessFile( decimalPoint2, SegyMenu.decodedStrings[ 5 ] );

		//	copy the file header into every new file
		rAF1.read( smallBuffer.array(), 0, 3600 );
		newSEGYFile.write( smallBuffer.array(), 0, 3600 );
		thirdSEGYFile.write( smallBuffer.array(), 0, 3600 );
		extraNewSEGYFile.write( smallBuffer.array(), 0, 3600 );

		int chunkBufferSize = tracesPerChunk * traceLength;
		smallBuffer = ByteBuffer_Shared.buffer( 0, chunkBufferSize );
		// The buffer takes the file's byte order so that getShort reads the trace-header field the
		// way the file stores it.
		smallBuffer.order( header.byteOrder );

		int i = 0;
		while( i < numTraces ) {

			// For 12000 traces the chunks cover traces 0-4999, 5000-9999 and 10000-11999; the last
			// one is clamped below, giving numTracesThisChunk = 2000.
			int endTrace = i + tracesPerChunk - 1;
			//  last trace in chunk
			if( currentProjects == null ) {
				return;
			}
			if( endTrace >= numTraces )
				endTrace = numTraces - 1;

			int numTracesThisChunk = ( endTrace - i ) + 1;
			int chunkSize = numTracesThisChunk * traceLength;
			//  actual number of bytes in chunk

			long readSeekPosition = 3600L + (long)i * traceLength;
			rAF1.seek( readSeekPosition );
			rAF1.read( smallBuffer.array(), 0, chunkSize );
			//  read segy file

			for( int j = 0; j < numTracesThisChunk; j++ ) {
				int tracePos = j * traceLength;
				// The 16-bit value at offset 206 within each trace selects the output file; traces
				// holding any other value are written to none of them.
				if( smallBuffer.getShort( tracePos + surveyTypeLocation ) == 518 ) {
					//  first file
					newSEGYFile.write( smallBuffer.array(), tracePos, traceLength );
				}
			}

			// The passes run separately, so each output file receives its matching traces in the
			// same order as the source file.
			for( int j = 0; j < numTracesThisChunk; j++ ) {
				int tracePos = j * traceLength;
				if( smallBuffer.getShort( tracePos + surveyTypeLocation ) == 520 ) {
					//  second file
					extraNewSEGYFile.write( smallBuffer.array(), tracePos, traceLength );
				}
			}

			for( int j = 0; j < numTracesThisChunk; j++ ) {
				int tracePos = j * traceLength;
				if( smallBuffer.getShort( tracePos + surveyTypeLocation ) == 519 ) {
					//  third file
					thirdSEGYFile.write( smallBuffer.array(), tracePos, traceLength );
				}
			}

			i = endTrace + 1;
		}
		rAF1.close();
		newSEGYFile.close();
		thirdSEGYFile.close();
		extraNewSEGYFile.close();
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
	}
}


/**
 * Splits every entry in the directory whose absolute path ends with the suffix from the string
 * table. listFiles returns null on an I/O error, and the exception from iterating it is caught and
 * reported.
 */
protected void processSegyDirectory( final String pathName ) {
	RefractionContext[] currentProjects = getProjects();
	try {
		File directory = new File( pathName );
		if ( !directory.isDirectory() )
			return;
		File[] files = directory.listFiles();
		for( File file : files ) {
			if( currentProjects == null ) {
				return;
			}
			if( file.getAbsolutePath().endsWith( SegyMenu.decodedStrings[ 22 ] ) ) {
				splitSegyFile( file );
			}
		}
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
	}
}


protected void processDefaultDirectory() {
	try {
		processSegyDirectory( SegyMenu.decodedStrings[ 28 ] );
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
	}
}


/**
 * Encodes a float as an IBM hexadecimal float: sign bit, a base-16 exponent with bias 64, and a
 * 24-bit fraction. The exponent is floor(log2(f)/4 + 1) + 64, which keeps the fraction in [1/16,
 * 1). For 1.0: log2 is 0, so expCode is 65 and the fraction is 0.0625; mant = 16^6 * 0.0625 =
 * 0x100000, giving bytes 41 10 00 00.
 */
protected void encodeIbmFloat( float f3, byte[] bytes ) {
	try {
		int expCode;
		double mantissa;
		double checkFactor;
		double exponent;
		boolean negFloat = false;

		if( f3 < 0.0f ) {
			negFloat = true;
			f3 = -f3;
		}
		exponent = Math.log( f3 ) / Math.log( 2.0 );
		exponent = ( exponent / 4.0 ) + 1.0;
		double power = exponent + 64;
		expCode = (int)power;
		mantissa = f3 / Math.pow( 16.0, expCode - 64 );
		double mantissaPower = Math.pow( 16.0, 6.0 );
		int mant = (int)( mantissaPower * mantissa );
		int b2 = mant & 0xff;
		mant /= 256;
		int b1 = mant & 0xff;
		mant /= 256;
		int b0 = mant & 0xff;
		// Adding 128 sets the top bit of the exponent byte, so -1.0 gets C1 instead of 41.
		if( negFloat )
			expCode += 128;
		//  set sign bit for negative values

		bytes[ 3 ] = (byte)toSignedByte( b2 );
		//  least significant mantissa byte
		bytes[ 2 ] = (byte)toSignedByte( b1 );
		//  middle mantissa byte
		bytes[ 1 ] = (byte)toSignedByte( b0 );
		//  most significant mantissa byte
		bytes[ 0 ] = (byte)toSignedByte( expCode );
		//  sign bit and exponent
		float f4 = 0.0f;
		// The bytes are decoded back with the library's IBM reader, and the magnitude is printed
		// beside the round-trip value; because f3 was negated above, negative inputs print without
		// their sign.
		float floatArray[] = new float[ bytes.length / 4 ];
		Tools_ByteArray.populateFloatUsingIBM( bytes, floatArray );
		f4 = floatArray[ 0 ];
		checkFactor = mantissa * Math.pow( 16.0, expCode - 64 );
		System.out.println( String.format( SegyMenu.decodedStrings[ 1 ], f3, f4 ) );
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
	}
}


/**
 * Maps 0..255 to the signed value with the same low eight bits. For 193 (C1): c = 63, and the
 * result -63 casts back to the byte C1.
 */
protected int toSignedByte( final int b ) {
	try {
		if( b < 128 ) {
			return (byte)b;
		}
		else {
			int c = 256 - b;
			return -1 * (byte)c;
		}
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
		return 0;
	}
}


protected void testIbmFloatEncoding() {
	try {
		// All calls share one 4-byte array, so each encoding overwrites the previous one; the
		// output is only the printed comparison for each value.
		int numFloat = 1;
		float[] values = new float[ numFloat ];
		float[] valuesBack = new float[ numFloat ];
		byte[] bytes = new byte[ 4 * numFloat ];
		encodeIbmFloat( (float)0.00001, bytes );
		encodeIbmFloat( (float)0.0001, bytes );
		encodeIbmFloat( (float)0.001, bytes );
		encodeIbmFloat( (float)0.01, bytes );
		encodeIbmFloat( (float)0.1, bytes );
		encodeIbmFloat( (float)1.0, bytes );
		encodeIbmFloat( (float)10.0, bytes );
		encodeIbmFloat( (float)100.0, bytes );
		encodeIbmFloat( (float)1000.0, bytes );
		encodeIbmFloat( (float)10000.0, bytes );

		encodeIbmFloat( (float)100000.0, bytes );
		encodeIbmFloat( (float)10000000.0, bytes );
		encodeIbmFloat( (float)-0.00001, bytes );
		encodeIbmFloat( (float)-0.0001, bytes );
		encodeIbmFloat( (float)-0.001, bytes );
		encodeIbmFloat( (float)-0.01, bytes );
		encodeIbmFloat( (float)-0.1, bytes );
		encodeIbmFloat( (float)-1.0, bytes );
		encodeIbmFloat( (float)-10.0, bytes );
		encodeIbmFloat( (float)-100.0, bytes );

		encodeIbmFloat( (float)-1000.0, bytes );
		encodeIbmFloat( (float)-10000.0, bytes );
		encodeIbmFloat( (float)-100000.0, bytes );
		encodeIbmFloat( (float)-10000000.0, bytes );
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
	}
}


protected void exportTables( final String tag, final String tableKey ) {
	RefractionContext[] currentProjects = getProjects();
	try {
		RefractionContext project = RefractionContext.getInstance();
		if( !project.isProjectOpen() )
			return;

		String fullPath = project.projectPath();
		DatabaseConnection dbConn = project.getDatabase();

		// Station numbers run from 10 through 989, because the upper bound is exclusive.
		int minStaNum = 10;
		int maxStaNum = 990;

		for( int sta = minStaNum; sta < maxStaNum; sta++ ) {
			String staStr = Integer.toString( sta );
			// The query is built from table-string fragments around the user tag, the table key
			// and the station number.
			String query = SegyMenu.decodedStrings[ 6 ] + tag + SegyMenu.decodedStrings[ 25 ]
					+ tableKey + SegyMenu.decodedStrings[ 26 ] + staStr + SegyMenu.decodedStrings[ 4 ];
			Table_Abstract tableResult = dbConn.query( tableKey, query, Pecos.QUERY_MODE );
			if( currentProjects == null ) {
				return;
			}
			// Only stations whose query returns rows produce a file, named from the project path,
			// the table key, the station number and a suffix.
			if( tableResult.row_count() > 0 ) {
				String fileName = Integer.toString( sta );

				String filePath = fullPath + SegyMenu.decodedStrings[ 14 ]
						+ tableKey + "" + fileName
						+ SegyMenu.decodedStrings[ 16 ];
				tableResult.exportColumn( filePath );
			}
		}
	} catch ( Exception e ){
		ExceptionMonitor.add( e );
	}
}


protected void emptyAction() {
}


/**
 * Print to std out the project name and its location.
 */

public void printProjectInfo() {
	try{
		String projectPath = RefractionContext.getInstance().projectPath();
		String projectName = RefractionContext.getInstance().projectName();
		String msg = projectPath + SegyMenu.decodedStrings[ 7 ] + projectName + SegyMenu.decodedStrings[ 31 ];
		System.out.println( msg );
	}catch( Exception e ){
		ExceptionMonitor.add( e );
	}
}


/**
	Print current geometry expressed in world coordinate system.
 */

public void printGeometry () {
	try{
		Geometry geom = RefractionContext.getInstance().getGeometry();
		Range_Double inlineRange = new Range_Double(), crosslineRange = new Range_Double() ;
		// The ranges are filled in place through the two Range_Double arguments.
		geom.getRanges( inlineRange, crosslineRange, 0 );

		System.out.println( String.format( SegyMenu.decodedStrings[ 9 ], inlineRange.rangeMin(), inlineRange.rangeMax() ) ) ;
		System.out.println( String.format( SegyMenu.decodedStrings[ 11 ], crosslineRange.rangeMin(), crosslineRange.rangeMax() ) );
		double angle = geom.inlineAngle() ;

		double origX = geom.originX();
		double origY = geom.originY();

		double inlineLength = geom.inlineBinSize() * geom.numInline() ;
		// The world coordinates of the origin and of three grid corners, (inlineMax,
		// crosslineMin), (inlineMin, crosslineMax) and (inlineMax, crosslineMax), are printed
		// below.
		double endLineX = geom.getWorldX( geom.inlineMax(), geom.crosslineMin() );
		double endLineY = geom.getWorldY( geom.inlineMax(), geom.crosslineMin() );

		double crosslineLength = geom.crosslineBinSize() * geom.numCrossline() ;
		double endCrosslineX = geom.getWorldX( geom.inlineMin(), geom.crosslineMax() );
		double endCrosslineY = geom.getWorldY( geom.inlineMin(), geom.crosslineMax() );

		double oppositeCornerX = geom.getWorldX( geom.inlineMax(), geom.crosslineMax() );
		double oppositeCornerY = geom.getWorldY( geom.inlineMax(), geom.crosslineMax() );

		System.out.println( String.format( SegyMenu.decodedStrings[ 0 ], origX, origY ) );
		System.out.println( String.format( SegyMenu.decodedStrings[ 8 ], endLineX, endLineY ) );
		System.out.println( String.format( SegyMenu.decodedStrings[ 10 ], endCrosslineX, endCrosslineY ) );
		System.out.println( String.format( SegyMenu.decodedStrings[ 19 ], oppositeCornerX, oppositeCornerY ) );
	}catch( Exception e ){
		ExceptionMonitor.add( e );
	}
}


/**
 * Dispatches the menu commands to their handlers.
 *
 * @param e
 */

@Override
public void actionPerformed( final ActionEvent e ) {
	RefractionContext[] currentProjects = getProjects();
	try{
		RefractionContext context = RefractionContext.getInstance();
		// Sources are compared by identity; an event source is never null, so a branch whose field
		// is still null never runs. Each matching branch except the toggle returns at once.
		if( e.getSource() == matrixTestItem ){
			ComplexMatrix_Tools.testConjugateGradientSolution();
			return;
		}

		if( e.getSource() == emptyItem ){
			emptyAction();
			return;
		}

		if( e.getSource() == exportItem ){
			if( !context.isProjectOpen() )	return;
			String tag = JOptionPane.showInputDialog( null, SegyMenu.decodedStrings[ 23 ], SegyMenu.decodedStrings[ 2 ], JOptionPane.PLAIN_MESSAGE );
			if( tag == null )	return;
			// An empty tag is treated like a cancelled dialog.
			if( tag.length() < 1 )	return;
			exportTables( tag, SegyMenu.decodedStrings[ 15 ] );
			exportTables( tag, SegyMenu.decodedStrings[ 24 ] );
			return;
		}

		if ( e.getSource() == toggleItem ){
			// The toggle has no return, so checking continues through the remaining comparisons,
			// which a single item cannot also match.
			context.optionEnabled = !context.optionEnabled;

			if( context.optionEnabled ){
				toggleItem.setText( SegyMenu.decodedStrings[ 3 ] );
				// With projects null, the label shows the disabled text even though the option has
				// just been enabled.
				if( currentProjects == null )
					toggleItem.setText( SegyMenu.decodedStrings[ 32 ] );
			}else{
				toggleItem.setText( SegyMenu.decodedStrings[ 32 ] );
			}
		}

		if( e.getSource() == stackResetItem ){
			StackFilter.reset();
			return;
		}

		if ( e.getSource() ==  floatTestItem ){
			testIbmFloatEncoding();
			return;
		}

		if( e.getSource() == stackItem ){
			openStackWindow() ;
			return;
		}

		if( e.getSource() == segyDirectoryItem ){
			processDefaultDirectory() ;
			return;
		}

		if( e.getSource() == errorItem ){
			raiseError();
			return;
		}


		if( e.getSource() == importWindowItem ){
			// The dialog is constructed and the reference is dropped at once.
			ImportDialog importDialog = new ImportDialog() ;
			return;
		}

		if( e.getSource() == geometryItem ){
			printGeometry();
			return;
		}

		if( e.getSource() == projectInfoItem ){
			printProjectInfo();
			return;
		}



	}catch( Exception ex ){
		ExceptionMonitor.add( ex );
	}
}


public static RefractionContext[] getProjects() {

	return projects ;
}

/**
 * Passing null makes the splitting, directory and export loops return at their next check.
 */
public static void setProjects(
		final RefractionContext[] projects )
{
	SegyMenu.projects = projects ;
}

}	//	end of SegyMenu class
