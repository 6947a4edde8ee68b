/*
 * Assigns CDP numbers to traces and builds a table with one row per CDP, writing the matching ID
 * back into each trace header. Each call to handleEnsemble takes a CDP number either from the CDP
 * header or from an (inline, crossline) pair numbered in first-seen order. The first qualifying
 * trace of a new CDP copies its CDP-table header values into a new table row. The CDP-to-row map
 * and the inline/crossline numbering live in the instance, so a CDP seen in an earlier ensemble
 * reuses its row.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

public class CdpParser
{
	/**
	 * Appends the CDPID and CDP int columns once; every row written later fills them. If appending
	 * throws, the error is only recorded with ExceptionMonitor and construction still completes.
	 */
	public CdpParser(Table_Abstract table, boolean useCDP)
	{
		try
		{
			m_useCDP = useCDP;
			Table = table;
			ColumnIndex_ID = Table.column_append("CDPID", DataType.Int);
			ColumnIndex_CDP = Table.column_append("CDP", DataType.Int);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public Table_Abstract Table;
	/**
	 * NextID is incremented for each new CDP row, but the ID written to rows and headers is the
	 * CDP number itself.
	 */
	public int NextID = 1000;
	public int ColumnIndex_ID;
	public int ColumnIndex_CDP;
	/**
	 * Maps a CDP number to its table row; a CDP found here never gets a second row.
	 */
	protected HashMap_Integers<Integer> m_mapCDP = new HashMap_Integers<Integer>();
	protected HashKey_Integer m_keyID = new HashKey_Integer(1);
	protected HashMap_Integer m_mapID = new HashMap_Integer();
	protected boolean m_useCDP;
	/**
	 * Maps an (inline, crossline) pair to its generated CDP number; it persists across ensembles
	 * so a pair keeps its number.
	 */
	protected HashMap_Integers<Integer> m_hashIC = new HashMap_Integers<Integer>();
	protected int m_nextCDP = 1;

	public boolean IgnoreTraceCode = false;

	/**
	 * Parallel scratch arrays: slot k holds the header index, type and table column of the k-th
	 * CDP dictionary entry. They start at 60 slots and grow on demand.
	 */
	protected int[] m_columnIndex = new int[60];
	protected int[] m_headerIndex = new int[60];
	protected DataType[] m_dataType = new DataType[60];

	public void handleEnsemble(Ensemble ensemble)
	{
		try
		{
			EnsembleHeaderDictionary dict = ensemble.dictionary();
			int headerIndex_Inline = -9999;
			int headerIndex_Crossline = -9999;

			// In CDP mode an ensemble whose dictionary lacks CDP/CDP is skipped and its traces are
			// left unchanged.
			if (m_useCDP)
			{
				if (!dict.containsEntry("CDP", "CDP"))
				{
					return;
				}
			}
			else
			{
				headerIndex_Inline = dict.getEntryIndex("CDP", "Inline");
				headerIndex_Crossline = dict.getEntryIndex("CDP", "Crossline");
			}

			dict.getEntryIndex("Trace", "FileID");
			dict.getEntryIndex("Trace", "IndexInFile");
			int indexTraceCode = -9999;
			if (ensemble.dictionary().containsEntry("Trace", "TraceCode"))
			{
				indexTraceCode = ensemble.dictionary().getEntryIndex("Trace", "TraceCode");
			}

			// Adds the three entries written to every trace below; in inline/crossline mode the
			// generated number goes into CDP/CDP.
			int headerIndex_CDP = dict.addEntry("CDP", "CDP", DataType.Int);
			int headerIndex_ID = dict.addEntry("CDP", "CDPID", DataType.Int);
			int headerIndex_TraceID = dict.addEntry("Trace", "CDPID", DataType.Int);

			// At most dict.size() entries can belong to the CDP table, so sizing to dict.size() +
			// 10 keeps the fill loop in bounds.
			if (m_columnIndex.length < dict.size())
			{
				m_columnIndex = new int[dict.size() + 10];
				m_headerIndex = new int[dict.size() + 10];
				m_dataType = new DataType[dict.size() + 10];
			}

			int numConnections = 0;

			// Collects every entry of the CDP table, including the ones just added, and appends a
			// matching column to Table for each.
			for (int n = 0; n < dict.size(); n++)
			{
				EnsembleHeaderDictionary.Entry entry = dict.getEntry(n);
				if (entry.Table.equalsIgnoreCase("CDP"))
				{
					m_headerIndex[numConnections] = entry.Index;
					m_dataType[numConnections] = entry.PreferredType;
					m_columnIndex[numConnections] = Table.column_append(entry.Column, entry.PreferredType);
					numConnections++;
				}
			}

			for (int n = 0; n < ensemble.traceCount(); n++)
			{
				Column_Abstract header = ensemble.trace(n).header();

				int cdp = -9999;
				if (m_useCDP)
				{
					cdp = header.getInt(headerIndex_CDP);
				}
				else
				{
					int inline = header.getInt(headerIndex_Inline);
					int crossline = header.getInt(headerIndex_Crossline);

					// Pairs are numbered on first sight: (10,20) gets 1, then (10,21) gets 2, and
					// a later (10,20) reads back 1.
					if (m_hashIC.containsKey(inline, crossline))
					{
						cdp = m_hashIC.get(inline, crossline);
					}
					else
					{
						cdp = m_nextCDP;
						m_hashIC.put(new Integer(cdp), inline, crossline);
						m_nextCDP++;
					}

					header.putInt(headerIndex_CDP, cdp);
				}

				// Without a TraceCode entry every trace is treated as code 1.
				int traceCode = 1;
				if (indexTraceCode >= 0)
				{
					traceCode = header.getInt(indexTraceCode);
				}

				int id = -9999;
				// Only code-1 traces, or all traces when IgnoreTraceCode is set, create or look up
				// a CDP row; the rest keep ID -9999.
				if (IgnoreTraceCode || traceCode == 1)
				{
					// The first trace of a CDP fills a new row from its header. Int and Short
					// entries are copied as ints and every other type as doubles.
					if (!m_mapCDP.containsKey(cdp))
					{
						id = cdp;

						int row = Table.row_increment();
						for (int k = 0; k < numConnections; k++)
						{
							if (m_dataType[k] == DataType.Int || m_dataType[k] == DataType.Short)
							{
								int v = header.getInt(m_headerIndex[k]);
								Table.putInt(row, m_columnIndex[k], v);
							}
							else
							{
								double v = header.getDouble(m_headerIndex[k]);
								Table.putDouble(row, m_columnIndex[k], v);
							}
						}

						Table.putInt(row, ColumnIndex_ID, id);
						Table.putInt(row, ColumnIndex_CDP, cdp);

						m_mapCDP.put(new Integer(row), cdp);

						NextID++;
					}
					else
					{
						// Later traces of a known CDP take the ID stored in that CDP's row.
						int row = m_mapCDP.get(cdp);
						id = Table.getInt(row, ColumnIndex_ID);
						header.putInt(headerIndex_TraceID, id);
					}
				}

				// Writes the ID to both the trace and CDP header entries, including -9999 for
				// skipped trace codes.
				header.putInt(headerIndex_TraceID, id);
				header.putInt(headerIndex_ID, id);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
