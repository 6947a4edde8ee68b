/*
 * Indexes shot rows by a (line, point, index) key and links relation rows to those shots by FFID.
 * The constructor does all the work in order: it checks the required columns, records their
 * positions, fills the key map from shot rows while writing repeated keys to an in-memory
 * duplicates table, then groups relation rows under each FFID with the matching shot row. Callers
 * should check valid() first. failureReason() explains a false result only when a column check
 * failed; an exception leaves it empty and is passed to ExceptionMonitor.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class GeometryShotTableWrapper {
	protected boolean m_valid = false;
	public boolean valid() { return m_valid; } 
	
	protected String m_failureReason = "";
	
	protected Table_Abstract m_table;
	protected Table_Abstract m_relationTable;
	
	protected Table_Abstract m_duplicateTable;
	
	public String failureReason() {
		return m_failureReason;
	}
	
	public Table_Abstract duplicateTable() {
		return m_duplicateTable;
	}
	
	/**
	 * -9999 marks an absent column, and each loop tests the position with >=0 before reading from
	 * it.
	 */
	protected int m_index_Line = -9999;
	protected int m_index_Point = -9999;
	protected int m_index_Index = -9999;
	
	protected int m_index_Line_Rel = -9999;
	protected int m_index_Point_Rel = -9999;
	protected int m_index_Index_Rel = -9999;
	
	// shot row keyed by (line, point, index)
	protected HashMap_Integers<Integer> m_hashLPI = new HashMap_Integers<Integer>();		
	
	/**
	 * Holds, for one FFID, every relation row whose shot key matched a shot row, plus the shot row
	 * of the last such match. ShotRow stays 0 when none of that FFID's rows matched.
	 */
	public static class FFIDENTRY {
		public FFIDENTRY(int ffid) {
			FFID = ffid;
		}
		public int FFID;
		public ArrayList<Integer> RelationRow = new ArrayList<Integer>();
		public int ShotRow = 0;
	}
	
	protected HashMap_Integers<FFIDENTRY> m_ffidHash = new HashMap_Integers<FFIDENTRY>();
	
	public HashMap_Integers<FFIDENTRY> ffidHash() {
		return m_ffidHash;
	}
	
	protected HashMap_Integers<String> m_fileHash;
	
	public GeometryShotTableWrapper(Table_Abstract table, Table_Abstract relationTable, HashMap_Integers<String> fileHash) {
		try {
			m_fileHash = fileHash;
			
			m_table = table;
			m_relationTable = relationTable;
			
			m_duplicateTable = new Table_Memory();
			m_duplicateTable.setName("Duplicates");
			int indexLine = m_duplicateTable.column_append("LineNumber", DataType.Int);
			int indexPoint = m_duplicateTable.column_append("PointNumber", DataType.Int);
			int indexIndex = m_duplicateTable.column_append("PointIndex", DataType.Int);
			int indexFile1 = m_duplicateTable.column_append("File 1", DataType.Text);
			int indexLine1 = m_duplicateTable.column_append("Line 1", DataType.Int);
			int indexFile2 = m_duplicateTable.column_append("File 2", DataType.Text);
			int indexLine2 = m_duplicateTable.column_append("Line 2", DataType.Int);
					
			if(!m_table.column_exists("PointNumber")) {
				m_failureReason = "Shot must have PointNumber field";
				return;
			}
			if(!m_relationTable.column_exists("ShotPointNumber")) {
				m_failureReason = "Relation must have ShotPointNumber";
				return;
			}
			
			m_index_Point = m_table.column_indexOfColumn("PointNumber");			
			m_index_Point_Rel = m_relationTable.column_indexOfColumn("ShotPointNumber");			
			
			// Optional keys stay at -9999 unless the shot table has the column. The relation
			// position is only set alongside it, so a relation key column is ignored when the shot
			// table lacks its counterpart.
			m_index_Index = -9999;
			m_index_Index_Rel = -9999;
			if(m_table.column_exists("PointIndex")) {
				if(!m_relationTable.column_exists("ShotPointIndex")) {
					m_failureReason = "Shot has PointIndex, therefore Relation must have ShotPointIndex";
					return;
				}			
				m_index_Index = m_table.column_indexOfColumn("PointIndex");			
				m_index_Index_Rel = m_relationTable.column_indexOfColumn("ShotPointIndex");							
			}						
			m_index_Line = -9999;
			m_index_Line_Rel = -9999;
			if(m_table.column_exists("LineNumber")) {
				if(!m_relationTable.column_exists("ShotLineNumber")) {
					m_failureReason = "Shot has LineNumber, therefore Relation must have ShotLineNumber";					
					return;
				}
				m_index_Line = m_table.column_indexOfColumn("LineNumber");			
				m_index_Line_Rel = m_relationTable.column_indexOfColumn("ShotLineNumber");										
			}
			
			// These two columns are read only for duplicate rows, to report where each copy came
			// from. The FileID is turned into a file name through fileHash.
			int colLineNumber = m_table.column_indexOfColumn("LineNumberInFile");
			int colFileID = m_table.column_indexOfColumn("FileID");
			
			for(int row=0;row<m_table.row_count();row++) {				
				// Missing line or index columns default to 0. For example, point 101 in a table
				// with only PointNumber is keyed as (0, 101, 0).
				int line = 0;
				int point = m_table.getInt(row, m_index_Point);
				int index = 0;
				if(m_index_Index>=0) {
					index = m_table.getInt(row, m_index_Index);
				}
				if(m_index_Line>=0) {
					line = m_table.getInt(row, m_index_Line);
				}		
				
				// The first row with a key keeps its place in the map. Each later row with that
				// key adds a duplicate record, with the current row as File 1 and the first row as
				// File 2. Three rows sharing a key therefore give two records, each paired with
				// the first row.
				if(m_hashLPI.containsKey(line, point, index)) {
					int otherRow = m_hashLPI.get(line, point, index);
					
					int otherFileID = m_table.getInt(otherRow, colFileID);
					int otherLineNumber = m_table.getInt(otherRow, colLineNumber);
					String otherFile = m_fileHash.get(otherFileID);
					
					int fileID = m_table.getInt(row, colFileID);
					int lineNumber = m_table.getInt(row, colLineNumber);
					String file = m_fileHash.get(fileID);
					
					int dr = m_duplicateTable.row_increment();
					m_duplicateTable.putInt(dr, indexLine, line);
					m_duplicateTable.putInt(dr, indexPoint, point);
					m_duplicateTable.putInt(dr, indexIndex, index);		
					m_duplicateTable.putString(dr, indexFile1, file);
					m_duplicateTable.putInt(dr, indexLine1, lineNumber);
					m_duplicateTable.putString(dr, indexFile2, otherFile);
					m_duplicateTable.putInt(dr, indexLine2, otherLineNumber);
				} else {
					m_hashLPI.put(new Integer(row), line, point, index);
				}				
			}
			
			int numShotsNotFound = 0;
			
			int indexFFID = m_relationTable.column_indexOfColumn("FFID");
			for(int row=0;row<m_relationTable.row_count();row++) {
				int ffid = m_relationTable.getInt(row, indexFFID);
				// An entry is created for every FFID seen, even if none of its relation rows match
				// a shot.
				if(!m_ffidHash.containsKey(ffid)) {
					FFIDENTRY entry = new FFIDENTRY(ffid);
					m_ffidHash.put(entry, ffid);
				}				
				
				// The relation key uses the same zero defaults as the shot key, so columns absent
				// on both sides compare equal.
				int line = 0;
				int point = m_relationTable.getInt(row, m_index_Point_Rel);
				int index = 0;
				if(m_index_Index_Rel>=0) {
					index = m_relationTable.getInt(row, m_index_Index_Rel);
				}
				if(m_index_Line_Rel>=0) {
					line = m_relationTable.getInt(row, m_index_Line_Rel);
				}		
				
				// A relation row whose key has no shot row is only counted. Because ShotRow is
				// overwritten on each match, the last matching row for an FFID decides it.
				if(m_hashLPI.containsKey(line, point, index)) {
					FFIDENTRY entry = m_ffidHash.get(ffid);
					entry.RelationRow.add(row);
					entry.ShotRow = m_hashLPI.get(line, point, index);						
				} else {
					numShotsNotFound++;
				}				
			}
								
			// This is reached only if every check passed and no exception occurred.
			m_valid = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);	
		}
	}
}
