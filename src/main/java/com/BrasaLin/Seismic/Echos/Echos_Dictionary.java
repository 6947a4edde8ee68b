/*
 * Keeps an ordered list of entries, each mapping a header value (looked up by its EchosHeader key)
 * to a table/column pair with types, an optional integer modification and a default value, and
 * shows that list as a Swing table model. Entries are loaded from and saved to an XML file, and
 * the table shows rows only while a file name is valid. Every edit goes through handleMod, which
 * recomputes the test columns, fires a table change, saves and then tells listeners.
 * fillTraceHeader writes values from a key/value map into a Column_Abstract at each entry's
 * HeaderIndex, so a prepare method must set those indexes first. With a null header it fills the
 * two test columns instead.
 */
package com.BrasaLin.Seismic.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Echos.XtType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings( "serial" )
public class Echos_Dictionary extends AbstractTableModel
{
	/**
	 * Column positions used by the table-model methods; getColumnCount returns Count, or
	 * TestHeaderValue (8) to hide the last two test columns.
	 */
	public class ColumnIndex
	{
		public static final int Table = 0;
		public static final int Column = 1;
		public static final int EchosHeader = 2;
		public static final int Modification = 3;
		public static final int Factor = 4;
		public static final int DatabaseType = 5;
		public static final int Valid = 6;
		public static final int DefaultValue = 7;
		public static final int TestHeaderValue = 8;
		public static final int TestDatabaseValue = 9;
		//
		public static final int Count = 10;
	}

	/**
	 * Description is the text shown in the table and parsed back by modFromDescription, while XML
	 * stores the constant name and reads it with getModFromString.
	 */
	public enum Modification
	{
		None( "None" ),
		FactorDivide( "Divide by factor" ),
		FactorRemainder( "Divide by factor, use remainder" ),
		ElevationScalar( "Apply the elevation scalar" ),
		CoordScalar( "Apply the coordinate scalar" ),
		TimeScalar( "Apply the time scalar" );

		public final String Description;

		Modification( String desc )
		{
			Description = desc;
		}

		/**
		 * Case-insensitive match against Description; unknown text yields None, and a null
		 * argument throws because it is the receiver of equalsIgnoreCase.
		 */
		public static Modification modFromDescription( String s )
		{
			Modification[] arr = Modification.values();
			for( int n = 0; n < arr.length; n++ )
			{
				if ( s.equalsIgnoreCase( arr[n].Description ) )
					return arr[n];
			}

			return None;
		}
	}

	public static class Entry
	{
		public String EchosHeader = "";
		public DataType HeaderType = DataType.Int;
		public Modification ModMethod = Modification.None;
		/**
		 * Zero is allowed here; fillTraceHeader and prepareSeismicHeaderDictionary raise any value
		 * below 1 to 1 before it can be used as a divisor.
		 */
		public int Factor = 0;

		/**
		 * Stays "Error" only until addEntry assigns the real table and column.
		 */
		public String Table = "Error";
		public String Column = "Error";
		public DataType DatabaseType = DataType.Int;

		/**
		 * Slot in the Column_Abstract written by fillTraceHeader; prepareEnsembleHeaderDictionary
		 * sets -9999 when the pair is not in its dictionary.
		 */
		public int HeaderIndex = 0;
		public DataType EnsembleType = DataType.Int;
		public boolean IsEnsembleFloatType = false;

		/**
		 * When false, fillTraceHeader ignores any map value and writes DefaultValue unmodified.
		 */
		public boolean Valid = true;
		public double DefaultValue;

		// Test data
		protected String TestHeader = "";
		/**
		 * Display strings filled by fillTraceHeader when it runs with a null header, shown in the
		 * two test columns.
		 */
		protected String TestDatabase = "";

		// Echos header info
		public int EchosHeaderWordIndex = -1;
		public XtType EchosType = XtType.XtTypeUnknown;
		public int EchosHeaderIndex = -1;

		public String toString()
		{
			try
			{
				// Both fields are right-justified in ten characters, so "Trace" and "CdpX" give a
				// twenty-character string.
				String s = String.format( "%10s%10s", Table, Column );
				return s;
			}
			catch(Exception error)
			{
			}

			return "Error";
		}
	}
	
	/**
	 * List order is the table row order; addEntry keeps Table/Column pairs unique, ignoring case.
	 */
	protected ArrayList<Entry> m_mapEntries = new ArrayList<Entry>();

	/**
	 * Orders by Table, then Column, with case-sensitive compareTo even though lookups elsewhere
	 * ignore case; an exception such as a null field is logged and the pair counts as equal.
	 */
	public static class Sorter_TableColumn implements Comparator<Entry>
	{
		@Override
		public int compare( Entry e1, Entry e2 )
		{

			try
			{
				if ( e1.Table.equals( e2.Table ) )
					return e1.Column.compareTo( e2.Column );

				return e1.Table.compareTo( e2.Table );
			}
			catch( Exception error )
			{
				ExceptionMonitor.add( error );
			}

			return 0;
		}
	}

	/**
	 * Plain lexicographic order of the EchosHeader key strings, so "recx" sorts before "shotx".
	 */
	public static class Sorter_Offset implements Comparator<Entry>
	{
		@Override
		public int compare( Entry e1, Entry e2 )
		{

			try
			{
				int iCompare = e1.EchosHeader.compareTo( e2.EchosHeader );
				return iCompare;
			}
			catch( Exception error )
			{
				ExceptionMonitor.add( error );
			}

			return 0;
		}
	}

	// Listeners are notified whenever the dictionary changes
	protected GenericObjectListener m_listenerManager = new GenericObjectListener();
	
	public GenericObjectListener getListenerController()
	{
		return m_listenerManager;
	}

	/**
	 * m_fileNameValid gates getRowCount, getValueAt, setValueAt and save, so entries exist in
	 * memory but are neither shown nor written until a file name is set.
	 */
	public String m_fileName = "";
	public boolean m_fileNameValid = false;
	public static String FileSuffix = "EchosDictXML";
	/**
	 * Cleared during readContentsFromNode so each entry read does not trigger a recompute, save
	 * and broadcast.
	 */
	protected boolean m_sendModMessage = true;

	protected HashMap<String,Object> m_testDataMap = new HashMap<String,Object>();
	/**
	 * A negative index means no test data; computeTestValues then leaves the test columns blank.
	 */
	protected long m_firstTraceIndex = -999L;
	protected String m_testHeaderLabel = "";
	protected String m_testDatabaseLabel = "";

	/**
	 * Entries added here come before any valid file name, so the saves triggered through addEntry
	 * return early and the rows stay hidden; setOpenFileName clears them when a file is opened.
	 */
	public Echos_Dictionary( String sApplication, boolean b3d )
	{
		try
		{
			addDefaultEntries( sApplication, b3d );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	
	/**
	 * Stale test strings are cleared first, so a null map or negative index leaves both test
	 * columns blank and the index at -999999. The labels are one-based: an index of 4 gives "QC:
	 * Header value, 5".
	 */
	public void setTestData( HashMap<String,Object> dataMap, long firstTraceIndex )
	{
		try
		{
			m_firstTraceIndex = -999999;

			for( Entry e : m_mapEntries )
			{
				e.TestDatabase = "";
				e.TestHeader = "";
			}

			if ( dataMap == null )
			{
				fireTableDataChanged();
				return;
			}

			if ( firstTraceIndex < 0 )
			{
				fireTableDataChanged();
				return;
			}

			m_firstTraceIndex = firstTraceIndex;
			m_testHeaderLabel = "QC: Header value, " + Long.toString(m_firstTraceIndex + 1);
			m_testDatabaseLabel = "QC: Database value, " + Long.toString(m_firstTraceIndex + 1);

			m_testDataMap = dataMap;
			computeTestValues();
			fireTableDataChanged();
		}
		catch( Exception error )
		{
			ExceptionMonitor.add(error);
		}
	}

	public boolean isFileNameValid()
	{
		return m_fileNameValid;
	}

	public String getFileName()
	{
		return m_fileName;
	}

	/**
	 * Entries and validity are reset before any check, so a missing file, a wrong suffix or a read
	 * failure leaves an empty, invalid model. The suffix test ignores case, so "a.echosdictxml" is
	 * accepted.
	 */
	public void setOpenFileName( String fileName )
	{
		try
		{
			m_mapEntries.clear();
			m_fileNameValid = false;
			m_fileName = "";

				// Does the file exist?
			if ( ! Tools_FileSystem.exists_file( fileName ) )
			{
				fireTableDataChanged();
				return;
			}

				// Is the proper file suffix?
			if ( ! fileName.toLowerCase().endsWith( FileSuffix.toLowerCase() ) )
			{
				fireTableDataChanged();
				return;
			}

				// Read the dictionary
			Document doc = Tools_XML.readDocument( fileName );
			// The document's first child is taken as the root written by save; a read error from
			// readContentsFromNode lands in the catch below with the model still invalid.
			Element root = (Element) doc.getFirstChild();
			readContentsFromNode( root );

			m_fileNameValid = true;
			m_fileName = fileName;
			fireTableDataChanged();

			// Recomputes test values and notifies listeners without saving, since the contents
			// were just read from this file.
			handleMod( true, false, null );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	/**
	 * Used to give the current entries a new file: the suffix is enforced, the entries are written
	 * at once, and a failed write resets the name through save's own catch.
	 */
	public void setFileName( String fileName )
	{
		try
		{
			m_fileName = Tools_Strings.confirmSuffix( fileName, FileSuffix );
			m_fileNameValid = true;

			save();
			fireTableDataChanged();
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	/**
	 * Writes only with a valid name of at least two characters; each entry becomes one "Entry"
	 * element under an "EchosDictionary" root, matching what readContentsFromNode expects.
	 */
	public void save()
	{
		try
		{
			if ( ! m_fileNameValid )
				return;

			if( m_fileName.length() < 2 )
				return;

			Document document = Tools_XML.createDocument();
			Element root = document.createElement( "EchosDictionary" );
			document.appendChild( root );

			writeContentsToNode( root );
			Tools_XML.writeDocumentToFile( document, m_fileName );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );

			// A failed write drops the file name, leaving an invalid dictionary. The entries stay
			// in memory.
			try
			{
				m_fileNameValid = false;
				m_fileName = "";
				fireTableDataChanged();
			}
			catch( Exception error2 )
			{
				ExceptionMonitor.add( error2 );
			}
		}
	}

	/**
	 * Table names match ignoring case and columns come back in list order; null is returned only
	 * when an exception is thrown.
	 */
	public ArrayList<String> columns( String tableName )
	{
		try
		{
			ArrayList<String> list = new ArrayList<String>();

			for( Entry e : m_mapEntries )
			{
				if ( e.Table.equalsIgnoreCase( tableName ) )
					list.add( e.Column );
			}

			return list;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return null;
	}
	
	/**
	 * Works only on the stored test map: prepareSeismicHeaderDictionary with null just clamps each
	 * Factor, then fillTraceHeader with a null header fills the test strings.
	 */
	protected void computeTestValues()
	{
		try
		{
			for( Entry e : m_mapEntries )
			{
				e.TestDatabase = "";
				e.TestHeader = "";
			}

			if ( m_firstTraceIndex < 0 )
				return;

			prepareSeismicHeaderDictionary( null );
			fillTraceHeader( m_testDataMap, null );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	/**
	 * The central change path. Test values are recomputed before fireTableDataChanged so the
	 * redraw shows them, the save comes next, and listeners are told last, receiving modData.
	 */
	protected void handleMod( boolean fireTableMod, boolean bSave, Object modData )
	{
		try
		{
			if ( fireTableMod )
			{
				computeTestValues();
				fireTableDataChanged();
			}

			if ( bSave )
				save();

			m_listenerManager.broadcast(this,modData);
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	/**
	 * Looks up each pair in an existing dictionary rather than adding it; pairs it lacks keep
	 * HeaderIndex -9999.
	 */
	public void prepareEnsembleHeaderDictionary( EnsembleHeaderDictionary headerDict )
	{
		try
		{
			for( Entry entry : m_mapEntries )
			{
				entry.HeaderIndex = -9999;

				if ( headerDict.containsEntry( entry.Table, entry.Column ) )
					entry.HeaderIndex = headerDict.getEntryIndex( entry.Table, entry.Column );
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	protected int TotalDumps = 0;

	/**
	 * For each entry the value starts as DefaultValue and is replaced only when the entry is valid
	 * and the map holds a Float, Double or Integer under its EchosHeader key. A valid entry whose
	 * key is missing or holds another type writes its default unmodified and leaves TestHeader
	 * blank. A null map throws at the first entry and is logged.
	 */
	public void fillTraceHeader( HashMap<String,Object> dataMap, Column_Abstract header )
	{
		try
		{
			int tempInt = 0;
			double tempDouble = 0.0D;

			for( Entry entry : m_mapEntries )
			{
				Object objValue = null;

				if ( dataMap.containsKey( entry.EchosHeader ) )
					objValue = dataMap.get( entry.EchosHeader );

				tempInt = (int) entry.DefaultValue;
				tempDouble = entry.DefaultValue;

				// Prevents division by zero in the factor modes; the refraction default UpholeTime
				// entry is created with factor 0.
				if ( entry.Factor < 1 )
					entry.Factor = 1;

				// Get the header value
				if ( entry.Valid )
				{
					boolean bFoundType = false;

					if ( objValue instanceof Float )
					{
						bFoundType = true;

						Float fVal = (Float) objValue;
						tempDouble = (double) fVal.floatValue();

						if ( header == null )
							entry.TestHeader = Double.toString( tempDouble );
					}
					else if ( objValue instanceof Double )
					{
						bFoundType = true;

						Double dVal = (Double) objValue;
						tempDouble = dVal.doubleValue();

						if ( header == null )
							entry.TestHeader = Double.toString( tempDouble );
					}
					else if ( objValue instanceof Integer )
					{
						bFoundType = true;

						Integer iVal = (Integer) objValue;
						tempInt = iVal.intValue();

						if ( header == null )
							entry.TestHeader = Integer.toString( tempInt );
						tempDouble = (double) tempInt;
					}

					if ( bFoundType )
					{
						// The integer form is rounded from the read value, so 7.6 becomes 8 before
						// any integer arithmetic.
						tempInt = (int) Math.round( tempDouble );

						// For 1234.0 and factor 10, a Double or Float column gets 123.4, while an
						// Int column gets the integer quotient 123. Modes other than the two
						// factor modes leave the value as read.
						if ( entry.ModMethod == Modification.FactorDivide )
						{
							if ( ( entry.DatabaseType == DataType.Double ) || ( entry.DatabaseType == DataType.Float ) )
								tempDouble = tempDouble / entry.Factor;
							else
							{
								tempInt = tempInt / entry.Factor;
								tempDouble = (double) tempInt;
							}
						}

						// Always uses integer arithmetic whatever the database type: 1234 with
						// factor 10 gives 4, and -1234 gives -4 because Java's remainder keeps the
						// dividend's sign.
						if ( entry.ModMethod == Modification.FactorRemainder )
						{
							tempInt = tempInt % entry.Factor;
							tempDouble = (double) tempInt;
						}
					}

					if ( TotalDumps < 100 )
					{
						if ( entry.Column.equalsIgnoreCase( "CdpX" ) )
							TotalDumps += 1;
					}
				}
				else
				{
					// An invalid entry writes its default, and the test column shows that default
					// as the header value.
					tempDouble = entry.DefaultValue;
					tempInt = (int) Math.round( tempDouble );

					if ( header == null )
						entry.TestHeader = Double.toString( tempDouble );
				}

				// Put the value into the ensemble header
				if ( entry.DatabaseType == DataType.Int )
				{
					// Rounds and clamps to the int range before narrowing, so 3.0e9 is stored as
					// 2147483647 instead of wrapping.
					long l = Math.round( tempDouble );
					l = Math.min( l, Integer.MAX_VALUE );
					l = Math.max( l, Integer.MIN_VALUE );

					if ( header != null )
						header.putInt( entry.HeaderIndex, (int) l );
					else
						entry.TestDatabase = Long.toString( l );
				}

				// A type other than Int, Double or Float matches none of these blocks, so nothing
				// is written for that entry.
				if ( entry.DatabaseType == DataType.Double )
				{
					if ( header != null )
						header.putDouble( entry.HeaderIndex, tempDouble );
					else
						entry.TestDatabase = Double.toString( tempDouble );
				}

				if ( entry.DatabaseType == DataType.Float )
				{
					// The test string shows the double before the float cast, so it can carry more
					// digits than the stored float.
					if ( header != null )
						header.putFloat( entry.HeaderIndex, (float) tempDouble );
					else
						entry.TestDatabase = Double.toString( tempDouble );
				}
			}

		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

	}

	/**
	 * With a dictionary, each pair is registered and the returned index becomes HeaderIndex, in
	 * list order. With null, only the factors are clamped to at least 1.
	 */
	public void prepareSeismicHeaderDictionary( EnsembleHeaderDictionary headerDict )
	{
		try
		{
			for( Entry entry : m_mapEntries )
			{
				if ( headerDict != null )
					entry.HeaderIndex = headerDict.addEntry( entry.Table, entry.Column, entry.DatabaseType );

				entry.Factor = Math.max( entry.Factor, 1 );
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	public void sortByTableColumn()
	{
		try
		{
			// Sorting is saved through handleMod, so the file keeps the new row order.
			Collections.sort( m_mapEntries, new Sorter_TableColumn() );
			handleMod( true, true, null );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	public void sortByOffset()
	{
		try
		{
			Collections.sort( m_mapEntries, new Sorter_Offset() );
			handleMod( true, true, null );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	public void removeAll()
	{
		try
		{
			m_mapEntries.clear();
			// Saves the now-empty list to the file when one is valid.
			handleMod( true, true, null );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	public int entryCount()
	{
		return m_mapEntries.size();
	}

	public void removeEntry( int row )
	{
		try
		{
			// Rows outside 0..size-1 are ignored without notifying anyone.
			if ( row < 0 )
				return;

			if ( row >= m_mapEntries.size() )
				return;

			m_mapEntries.remove( row );
			handleMod( true, true, null );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	/**
	 * Parses the constant name written by writeContentsToNode; the match is exact and
	 * case-sensitive, unknown text gives None, and a null argument is logged and also gives None.
	 */
	public static Modification getModFromString( String mod )
	{
		try
		{
			if ( mod.equals( "None" ) )
				return Modification.None;

			if ( mod.equals( "FactorDivide" ) )
				return Modification.FactorDivide;

			if ( mod.equals( "FactorRemainder" ) )
				return Modification.FactorRemainder;

			if ( mod.equals( "ElevationScalar" ) )
				return Modification.ElevationScalar;

			if ( mod.equals( "CoordScalar" ) )
				return Modification.CoordScalar;

			if ( mod.equals( "TimeScalar" ) )
				return Modification.TimeScalar;

			return Modification.None;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return Modification.None;
	}

	// ** Xml file management
	public void writeContentsToNode( Element node ) throws Exception
	{
		// Types are stored by Description and read back with DataType.typeFromDescription; Factor
		// is written even for modes that do not use it. Errors are logged and rethrown so save's
		// catch can drop the file name.
		try
		{
			for( Entry entry : m_mapEntries )
			{
				Element e = node.getOwnerDocument().createElement( "Entry" );
				e.setAttribute( "Table", entry.Table );
				e.setAttribute( "Column", entry.Column );
				e.setAttribute( "EchosHeader", entry.EchosHeader );
				e.setAttribute( "HeaderType", entry.HeaderType.Description );
				e.setAttribute( "DatabaseType", entry.DatabaseType.Description );
				e.setAttribute( "ModMethod", entry.ModMethod.toString() );
				e.setAttribute( "Factor", Integer.toString( entry.Factor ) );
				e.setAttribute( "Valid", Boolean.toString( entry.Valid ) );
				e.setAttribute( "DefaultValue", Double.toString( entry.DefaultValue ) );
				node.appendChild( e );
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}

	public void readContentsFromNode( Element node ) throws Exception
	{
		try
		{
			// Elements are appended after any entries already in the list; setOpenFileName has
			// cleared the list before calling this.
			ArrayList<Element> nodes = Tools_XML.getChildListWithTagName( node, "Entry" );

			m_sendModMessage = false;

			for( Element e : nodes )
			{
				String table = e.getAttribute( "Table" );
				String column = e.getAttribute( "Column" );
				String echosHeader = e.getAttribute( "EchosHeader" );
				String HeaderType = e.getAttribute( "HeaderType" );
				String DatabaseType = e.getAttribute( "DatabaseType" );
				e.getAttribute( "Offset" ); // value is not used
				String mod = e.getAttribute( "ModMethod" );
				String fac = e.getAttribute( "Factor" );
				// The column name is cleaned the same way as a table edit in setValueAt, so names
				// read from the file compare like names typed in.
				column = Tools_Strings.removeCrap( column, true );

				boolean valid = true;

				// Files without Valid or DefaultValue attributes give true and 0.0.
				if ( e.hasAttribute( "Valid" ) )
					valid = Boolean.valueOf( e.getAttribute( "Valid" ) );

				double defvalue = 0.0D;

				if ( e.hasAttribute( "DefaultValue" ) )
					defvalue = Double.valueOf( e.getAttribute( "DefaultValue" ) );

				DataType ht = DataType.typeFromDescription( HeaderType );
				DataType dt = DataType.typeFromDescription( DatabaseType );

				// A missing Factor reads as an empty string, so parseInt throws and the whole read
				// aborts through the rethrow.
				int factor = Integer.parseInt( fac );
				Modification m = getModFromString( mod );

				// A later element repeating a pair gets back the earlier entry, and its Valid and
				// DefaultValue then overwrite that entry's values.
				Entry entry = addEntry( table, column, echosHeader, ht, dt, m, factor );
				entry.Valid = valid;
				entry.DefaultValue = defvalue;
			}

			m_sendModMessage = true;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}

	// *** Setup for Pre stack migration
	public String PreStackErrorMessage = "";

	/**
	 * Pairs collected by each validity check; m_requiredList is scratch storage cleared and
	 * refilled on every call.
	 */
	protected class RequiredPair
	{
		public String Table;
		public String Column;

		public RequiredPair( String tbl, String col )
		{
			Table = tbl;
			Column = col;
		}
	}

	protected ArrayList<RequiredPair> m_requiredList = new ArrayList<RequiredPair>();

	protected void addRequiredPair( String table, String column )
	{
		m_requiredList.add( new RequiredPair( table, column) );
	}

	/**
	 * Presence is tested ignoring case, and the entry's Valid flag is not consulted. The message
	 * is set only on a miss, so an earlier message survives a later success.
	 */
	public boolean checkPreStackEntry( String table, String column )
	{
		try
		{

			if ( hasEntry( table, column ) )
				return true;

			PreStackErrorMessage = "Required entry not present: " + table + " " + column;
			return false;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return false;
	}

	public String ReasonNotValidPostStack = "";

	/**
	 * Requires CdpX and CdpY, plus Inline and Crossline for 3D or CDP for 2D. The first missing
	 * pair stops the loop and is named in ReasonNotValidPostStack.
	 */
	public boolean isValidPostStack( boolean is3D )
	{
		try
		{
			this.ReasonNotValidPostStack = "";
			m_requiredList.clear();

			addRequiredPair( "Trace", "CdpX" );
			addRequiredPair( "Trace", "CdpY" );

			if ( is3D )
			{
				addRequiredPair( "Trace", "Inline" );
				addRequiredPair( "Trace", "Crossline" );
			}
			else
				addRequiredPair( "Trace", "CDP" );

			for( RequiredPair pair : m_requiredList )
			{
				if ( ! checkPreStackEntry( pair.Table, pair.Column ) )
				{
					this.ReasonNotValidPostStack = "Required header (" + pair.Table + ", " + pair.Column + ") not defined";
					return false;
				}
			}

			return true;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return false;
	}

	/**
	 * Requires Bin2D, CdpX, CdpY and Offset; a miss sets only PreStackErrorMessage, not
	 * ReasonNotValidPostStack.
	 */
	public boolean isValidVelocity2D()
	{
		try
		{
			// The required list is rebuilt for this check, replacing pairs left by an earlier
			// check.
			m_requiredList.clear();
			if ( m_requiredList.size() < 1 )
			{
				addRequiredPair( "Trace", "Bin2D" );
				addRequiredPair( "Trace", "CdpX" );
				addRequiredPair( "Trace", "CdpY" );
				addRequiredPair( "Trace", "Offset" );
			}

			for( RequiredPair pair : m_requiredList )
			{
				if ( ! checkPreStackEntry( pair.Table, pair.Column ) )
				{
					return false;
				}
			}

			return true;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return false;
	}

	/**
	 * Requires Inline, Crossline, CdpX, CdpY and Offset, reporting a miss only through
	 * PreStackErrorMessage.
	 */
	public boolean isValidVelocity3D()
	{
		try
		{
			// As in isValidVelocity2D, the list is rebuilt for this check.
			m_requiredList.clear();
			if ( m_requiredList.size() < 1 )
			{
				addRequiredPair( "Trace", "Inline" );
				addRequiredPair( "Trace", "Crossline" );
				addRequiredPair( "Trace", "CdpX" );
				addRequiredPair( "Trace", "CdpY" );
				addRequiredPair( "Trace", "Offset" );
			}

			for( RequiredPair pair : m_requiredList )
			{
				if ( ! checkPreStackEntry( pair.Table, pair.Column ) )
				{
					return false;
				}
			}

			return true;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return false;
	}

	/**
	 * Adds shot and receiver coordinates and point numbers to the post-stack pairs, and reports a
	 * miss through ReasonNotValidPostStack as isValidPostStack does.
	 */
	public boolean isValidResidual( boolean is3D )
	{
		try
		{
			this.ReasonNotValidPostStack = "";
			m_requiredList.clear();

			addRequiredPair( "Trace", "CdpX" );
			addRequiredPair( "Trace", "CdpY" );

			addRequiredPair( "Shot", "Easting" );
			addRequiredPair( "Shot", "Northing" );
			addRequiredPair( "Shot", "PointNumber" );

			addRequiredPair( "Receiver", "Easting" );
			addRequiredPair( "Receiver", "Northing" );
			addRequiredPair( "Receiver", "PointNumber" );

			if ( is3D )
			{
				addRequiredPair( "Trace", "Inline" );
				addRequiredPair( "Trace", "Crossline" );
			}
			else
				addRequiredPair( "Trace", "CDP" );

			for( RequiredPair pair : m_requiredList )
			{
				if ( ! checkPreStackEntry( pair.Table, pair.Column ) )
				{
					this.ReasonNotValidPostStack = "Required header (" + pair.Table + ", " + pair.Column + ") not defined";
					return false;
				}
			}

			return true;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return false;
	}

	/**
	 * Requires easting, northing, elevation and point number for both Shot and Receiver.
	 */
	public boolean isValidPreStack()
	{
		try
		{
			// As in isValidVelocity2D, the list is rebuilt for this check.
			m_requiredList.clear();
			if ( m_requiredList.size() < 1 )
			{
				addRequiredPair( "Shot", "Easting" );
				addRequiredPair( "Shot", "Northing" );
				addRequiredPair( "Shot", "Elevation" );
				addRequiredPair( "Shot", "PointNumber" );

				addRequiredPair( "Receiver", "Easting" );
				addRequiredPair( "Receiver", "Northing" );
				addRequiredPair( "Receiver", "Elevation" );
				addRequiredPair( "Receiver", "PointNumber" );
			}

			for( RequiredPair pair : m_requiredList )
			{
				if ( ! checkPreStackEntry( pair.Table, pair.Column ) )
				{
					return false;
				}
			}

			return true;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return false;
	}

	// ** Entry map interface
	public boolean hasEntry( String table, String column ) throws Exception
	{
		try
		{
			for( Entry entry : m_mapEntries )
			{
				if ( ( table.equalsIgnoreCase( entry.Table ) ) && ( column.equalsIgnoreCase( entry.Column ) ) )
					return true;
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}

		return false;
	}

	public void removeEntry( String table, String column ) throws Exception
	{
		try
		{
			for( Entry entry : m_mapEntries )
			{
				if ( ( table.equalsIgnoreCase( entry.Table ) ) && ( column.equalsIgnoreCase( entry.Column ) ) )
				{
					// Returning right after the removal keeps the for-each loop from advancing
					// over the modified list. No handleMod follows, so nothing is saved, redrawn
					// or broadcast.
					m_mapEntries.remove( entry );
					return;
				}
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}

	public Entry getEntry( int index ) throws Exception
	{
		try
		{
			// An index out of range throws IndexOutOfBoundsException, which is logged and
			// rethrown.
			return m_mapEntries.get( index );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}

	/**
	 * Same search as getEntry, but a miss returns null without logging.
	 */
	public Entry getEntryNullIfNotExists( String table, String column )
	{
		for( Entry entry : m_mapEntries )
		{
			if ( ( table.equalsIgnoreCase( entry.Table ) ) && ( column.equalsIgnoreCase( entry.Column ) ) )
				return entry;
		}

		return null;
	}

	public Entry getEntry( String table, String column ) throws Exception
	{
		try
		{
			for( Entry entry : m_mapEntries )
			{
				if ( ( table.equalsIgnoreCase( entry.Table ) ) && ( column.equalsIgnoreCase( entry.Column ) ) )
					return entry;
			}

			// Thrown here so a miss is logged by the catch below before reaching the caller.
			throw new Exception( "Does not have entry" );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}

	/**
	 * A created entry has an empty key, Int types and factor 1, and is then marked invalid with
	 * default 0, so fillTraceHeader writes 0 for it until it is configured.
	 */
	public Entry getEntry_Create( String table, String column ) throws Exception
	{
		try
		{
			for( Entry entry : m_mapEntries )
			{
				if ( ( table.equalsIgnoreCase( entry.Table ) ) && ( column.equalsIgnoreCase( entry.Column ) ) )
					return entry;
			}

			addEntry( table, column, "", DataType.Int, DataType.Int, Modification.None, 1 );
			Entry entry = getEntry( table, column );
			entry.Valid = false;
			entry.DefaultValue = 0.0D;
			return entry;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}

	// ** Add an entry
	public Entry addEntry( String table, String column, String echosHeader,
			DataType HeaderType, DataType DatabaseType, Modification mod, int factor )
	{
		try
		{
			// A pair already present, ignoring case, returns the existing entry unchanged and the
			// new arguments are ignored; null is returned only when an exception is caught.
			if ( hasEntry( table, column ) )
				return getEntry( table, column );

			Entry entry = new Entry();

			entry.Table = table;
			entry.Column = column;
			entry.EchosHeader = echosHeader;
			entry.HeaderType = HeaderType;
			entry.DatabaseType = DatabaseType;
			entry.ModMethod = mod;
			entry.Factor = factor;

			m_mapEntries.add( entry );

			// Outside an XML read, each add recomputes, redraws, saves and notifies listeners.
			if ( m_sendModMessage )
				handleMod( true, true, null );

			return entry;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return null;
	}

	/**
	 * Each add triggers its own handleMod because no read is in progress; a 2D dictionary gets a
	 * "Bin" column fed from the "cdp" key.
	 */
	public void addDefaultResidualStaticsEntries( boolean b3D )
	{
		// Add a Default Residual statics entries
		addEntry( "Trace", "CdpX", "cdpx", DataType.Double, DataType.Double, Modification.None, 1 );
		addEntry( "Trace", "CdpY", "cdpy", DataType.Double, DataType.Double, Modification.None, 1 );

		if ( b3D )
		{
			addEntry( "Trace", "Inline", "inline", DataType.Int, DataType.Int, Modification.None, 1 );
			addEntry( "Trace", "Crossline", "xline", DataType.Int, DataType.Int, Modification.None, 1 );
		}
		else
		{
			addEntry( "Trace", "Bin", "cdp", DataType.Int, DataType.Int, Modification.None, 1 );
		}

		addEntry( "Shot", "PointNumber", "shtstn", DataType.Int, DataType.Int, Modification.None, 1 );
		addEntry( "Shot", "LineNumber", "shtline", DataType.Int, DataType.Int, Modification.None, 1 );
		addEntry( "Shot", "PointIndex", "shot", DataType.Int, DataType.Int, Modification.None, 1 );

		addEntry( "Receiver", "PointNumber", "recstn", DataType.Int, DataType.Int, Modification.None, 1 );
		addEntry( "Receiver", "LineNumber", "recline", DataType.Int, DataType.Int, Modification.None, 1 );

		addEntry( "Shot", "Easting", "shotx", DataType.Double, DataType.Double, Modification.None, 1 );
		addEntry( "Shot", "Northing", "shoty", DataType.Double, DataType.Double, Modification.None, 1 );

		addEntry( "Receiver", "Easting", "recx", DataType.Double, DataType.Double, Modification.None, 1 );
		addEntry( "Receiver", "Northing", "recy", DataType.Double, DataType.Double, Modification.None, 1 );

		addEntry( "Trace", "Offset", "offset", DataType.Int, DataType.Int, Modification.None, 1 );
	}

	public void addDefaultEntries( String sApplication, boolean b3d )
	{
		// Application names match exactly and case-sensitively; any other name leaves the
		// dictionary empty.
		if ( sApplication.equals( "Qualavo" ) )
			addDefaultRefractionStaticsEntries();

		if ( sApplication.equals( "Pecos" ) )
			addDefaultResidualStaticsEntries( b3d );
	}

	public void addDefaultRefractionStaticsEntries()
	{
		try
		{
			//    Offset channel
			addEntry( "Trace", "Channel", "chan", DataType.Int, DataType.Int, Modification.None, 1 );

			//    Receiver station
			addEntry( "Receiver", "Easting", "recx", DataType.Double, DataType.Double, Modification.None, 1 );
			addEntry( "Receiver", "Northing", "recy", DataType.Double, DataType.Double, Modification.None, 1 );
			addEntry( "Receiver", "Elevation", "relev", DataType.Float, DataType.Double, Modification.None, 1 );

			addEntry( "Receiver", "PointNumber", "recstn", DataType.Int, DataType.Int, Modification.None, 1 );
			addEntry( "Receiver", "LineNumber", "recline", DataType.Int, DataType.Int, Modification.None, 1 );

			//    Shot station
			addEntry( "Shot", "Easting", "shotx", DataType.Double, DataType.Double, Modification.None, 1 );
			addEntry( "Shot", "Northing", "shoty", DataType.Double, DataType.Double, Modification.None, 1 );
			addEntry( "Shot", "Elevation", "selev", DataType.Float, DataType.Double, Modification.None, 1 );
			addEntry( "Shot", "PointDepth", "shtdpth", DataType.Float, DataType.Double, Modification.None, 1 );
			// Created with factor 0, which the clamp in fillTraceHeader raises to 1 before any
			// division.
			addEntry( "Shot", "UpholeTime", "uphole", DataType.Float, DataType.Int, Modification.None, 0 );

			//    Shot index ensemble
			addEntry( "Shot", "PointNumber", "shtstn", DataType.Int, DataType.Int, Modification.None, 1 );
			addEntry( "Shot", "LineNumber", "shtline", DataType.Int, DataType.Int, Modification.None, 1 );
			addEntry( "Shot", "PointIndex", "shot", DataType.Int, DataType.Int, Modification.None, 1 );

			//    FFID
			addEntry( "Shot", "FFID", "ffid", DataType.Int, DataType.Int, Modification.None, 1 );

			// One more recompute, save and broadcast after all the adds have each triggered their
			// own.
			handleMod( true, true, null );
		}
		catch(Exception error)
		{
			ExceptionMonitor.add( error );
		}
	}

	public String getColumnName( int column )
	{
		try
		{
			if ( column == ColumnIndex.Table )
				return "Table";

			if ( column == ColumnIndex.Column )
				return "Column";

			if ( column == ColumnIndex.EchosHeader )
				return "Echos Header";

			if ( column == ColumnIndex.DatabaseType )
				return "Database type";

			if ( column == ColumnIndex.Modification )
				return "Modification";

			if ( column == ColumnIndex.Factor )
				return "Factor";

			if ( column == ColumnIndex.Valid )
				return "Value valid";

			if ( column == ColumnIndex.DefaultValue )
				return "Default value";

			if ( column == ColumnIndex.TestHeaderValue )
				return "Test: Header value";

			if ( column == ColumnIndex.TestDatabaseValue )
				return "Test: Database value";

			return "Error";			
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return "Error";
	}

	public int getRowCount()
	{
		// Rows stay hidden until a file has been opened or named, even when default entries exist.
		if ( ! m_fileNameValid )
			return 0;

		int rows = m_mapEntries.size();
		return rows;
	}

	public boolean ShowTestColumnsInTable = true;

	public int getColumnCount()
	{
		if ( ShowTestColumnsInTable )
			return ColumnIndex.Count;

		return ColumnIndex.TestHeaderValue;
	}

	public Class	getColumnClass( int column )
	{
		// Boolean makes the Valid column render and edit as a check box; every other column is
		// text.
		if ( column == ColumnIndex.Valid )
			return Boolean.class;

		return String.class;
	}

	public boolean isCellEditable( int row, int column )
	{
		// The two test columns are computed output; every other cell reports editable, though
		// setValueAt ignores edits while no file is valid.
		if ( column == ColumnIndex.TestHeaderValue )
			return false;

		if ( column == ColumnIndex.TestDatabaseValue )
			return false;

		return true;
	}

	public void setValueAt( Object value, int row, int column )
	{
		try
		{
			if ( ! m_fileNameValid )
				return;

			if ( value == null )
				return;

			Entry entry = m_mapEntries.get( row );

			// A Boolean changes only the Valid column; a Boolean in any other column is dropped.
			if ( value instanceof Boolean )
			{
				Boolean b = (Boolean) value;

				if ( column == ColumnIndex.Valid )
				{
					entry.Valid = b.booleanValue();
					handleMod( true, true, null );
				}

				return;
			}

			if ( ! ( value instanceof String ) )
				return;

			String s = (String) value;

			// Empty text is ignored, so a cell cannot be cleared to an empty string.
			if ( s.length() < 1 )
				return;

			if ( column == ColumnIndex.Table )
				entry.Table = s;

			if ( column == ColumnIndex.EchosHeader )
				entry.EchosHeader = s;

			if ( column == ColumnIndex.Column )
			{
				// Spaces are stripped before the same cleaning used when reading XML, so "Cdp X"
				// is stored as "CdpX".
				s = Tools_Strings.removeSpace( s );
				s = Tools_Strings.removeCrap( s, true );
				entry.Column = s;
			}

			if ( column == ColumnIndex.DatabaseType )
				entry.DatabaseType = DataType.typeFromDescription( s );

			if ( column == ColumnIndex.Modification )
				entry.ModMethod = Modification.modFromDescription( s );

			// Non-numeric text throws here, so the catch skips handleMod and the entry keeps its
			// old factor without a save.
			if ( column == ColumnIndex.Factor )
				entry.Factor = Integer.parseInt( s );

			if ( column == ColumnIndex.DefaultValue )
				entry.DefaultValue = Double.parseDouble( s );

			handleMod( true, true, null );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}

	public Object getValueAt( int rowIndex, int columnIndex )
	{
		try
		{
			if ( ! m_fileNameValid )
				return "";

			Entry e = m_mapEntries.get( rowIndex );

			if ( columnIndex == ColumnIndex.Table )
				return e.Table;

			if ( columnIndex == ColumnIndex.Column )
				return e.Column;

			if ( columnIndex == ColumnIndex.EchosHeader )
				return e.EchosHeader;

			if ( columnIndex == ColumnIndex.DatabaseType )
				return e.DatabaseType.Description;

			if ( columnIndex == ColumnIndex.Modification )
				return e.ModMethod.Description;

			if ( columnIndex == ColumnIndex.Factor )
			{
				// The factor appears only for the two modes that divide by it, and shows blank
				// otherwise.
				if ( ( e.ModMethod == Modification.FactorDivide ) || ( e.ModMethod == Modification.FactorRemainder ) )
					return Integer.toString( e.Factor );
				else
					return "";
			}

			// Autoboxed to Boolean to match the class returned by getColumnClass.
			if ( columnIndex == ColumnIndex.Valid )
				return e.Valid;

			if ( columnIndex == ColumnIndex.DefaultValue )
				return Double.toString( e.DefaultValue );

			if ( columnIndex == ColumnIndex.TestHeaderValue )
				return e.TestHeader;

			if ( columnIndex == ColumnIndex.TestDatabaseValue )
				return e.TestDatabase;

			return "Error";
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}

		return "Error";
	}
}
