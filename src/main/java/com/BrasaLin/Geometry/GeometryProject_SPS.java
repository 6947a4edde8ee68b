/*
 * Prepares an SPS-style geometry project for header import by linking its Shot, Relation and
 * Receiver tables, which it takes from the inherited TableHash. prepareForImport runs
 * prepareRelation, which records the channel-range column positions, and then prepareShot, which
 * indexes shot rows by line, point and index and groups relation rows by FFID. populateHeader
 * relies on that prepared state: for a trace's FFID and channel it looks for a relation row of
 * that FFID whose range covers the channel. Traces that find none are counted in
 * m_numHeadersFailed. A failed column or uniqueness check stops preparation and leaves a message
 * in FailureReason.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GeometryProject_SPS extends GeometryProject_Base
{
	public static String SPS_Version   = "SPS_Version";
	public static String SPS_Version_0 = "SPS_Version_0";
	public static String SPS_Version_21= "SPS_Version_21";

	public GeometryProject_SPS(String projectName) throws Exception
	{
		try
		{
			// m_valid becomes true only after the project directory is confirmed and
			// ProjectDescription.xml is read, and exceptions are logged with ExceptionMonitor
			// rather than thrown.
			m_projectName = projectName;

			String path = SharedApplicationData.geometryProjectPath();

			m_projectPath = Tools_FileSystem.confirmSubDirectoryExists(path, m_projectName);

			m_parameterTreeFileName = m_projectPath + "/ProjectDescription.xml";

			m_parameterTree.read(m_parameterTreeFileName);

			m_valid = true;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * prepareShot builds one entry per FFID, holding every relation row of that FFID whose shot
	 * was found, plus the matching shot table row.
	 */
	public class FFIDENTRY
	{
		public FFIDENTRY(int ffid)
		{
			FFID = ffid;
		}
		public int FFID;
		public ArrayList<Integer> RelationRow = new ArrayList<Integer>();
		/**
		 * Each matching relation row overwrites this, so with several rows the last one's shot
		 * wins; it stays 0 if no row matched a shot.
		 */
		public int ShotRow = 0;
	}
	/**
	 * m_ffidHash maps an FFID to its entry, and m_shotHashLPI maps a (line, point, index) key to a
	 * shot table row.
	 */
	protected HashMap_Integers<FFIDENTRY> m_ffidHash   = new HashMap_Integers<FFIDENTRY>();
	protected HashMap_Integers<Integer>   m_shotHashLPI= new HashMap_Integers<Integer>();

	protected Table_Abstract m_shotTable     = null;
	protected Table_Abstract m_receiverTable = null;
	protected Table_Abstract m_relationTable = null;

	public String FailureReason = "";

	protected boolean m_useShotLineNumber    = false;
	protected boolean m_useShotPointIndex    = false;
	protected boolean m_useReceiverLineNumber= false;
	protected boolean m_useReceiverPointIndex= false;

	/**
	 * The m_is_ fields are column positions in the shot table and the m_ix_ fields are positions
	 * in the relation table; they hold meaningful values only after prepareShot and
	 * prepareRelation succeed.
	 */
	protected int m_is_PointNumber;
	protected int m_is_LineNumber;
	protected int m_is_PointIndex;

	protected int m_ix_ShotPointNumber;
	protected int m_ix_ShotLineNumber;
	protected int m_ix_ShotPointIndex;
	protected int m_ix_FromChannel;
	protected int m_ix_ToChannel;
	protected int m_ix_ChannelInc;

	protected boolean prepareRelation()
	{
		try
		{
			// The checks stop at the first missing column, so FailureReason names only one, and
			// ChannelIncrement is checked first.
			if (!m_relationTable.column_exists("ChannelIncrement"))
			{
				FailureReason = "Relation must have ChannelIncrement"; return false;
			}
			if (!m_relationTable.column_exists("FromChannel"))
			{
				FailureReason = "Relation must have FromChannel"; return false;
			}
			if (!m_relationTable.column_exists("ToChannel"))
			{
				FailureReason = "Relation must have ToChannel"; return false;
			}

			m_ix_FromChannel = m_relationTable.column_indexOfColumn("FromChannel");
			m_ix_ToChannel   = m_relationTable.column_indexOfColumn("ToChannel");
			m_ix_ChannelInc  = m_relationTable.column_indexOfColumn("ChannelIncrement");

			return true;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); return false; }
	}

	protected boolean prepareShot()
	{
		try
		{
			// Both maps are emptied first, so entries from an earlier import do not survive even
			// when a check below fails.
			m_ffidHash.clear();
			m_shotHashLPI.clear();

			if (!m_shotTable.column_exists("PointNumber"))
			{
				this.FailureReason = "Shot must have PointNumber"; return false;
			}

			if (!m_relationTable.column_exists("ShotPointNumber"))
			{
				FailureReason = "Relation must have ShotPointNumber"; return false;
			}

			m_is_PointNumber   = m_shotTable.column_indexOfColumn("PointNumber");
			m_ix_ShotPointNumber = m_relationTable.column_indexOfColumn("ShotPointNumber");

			// LineNumber and PointIndex are optional in Shot, but once Shot has one of them,
			// Relation must carry the matching column so both sides build the same key.
			m_useShotPointIndex = m_shotTable.column_exists("PointIndex");
			if (m_useShotPointIndex)
			{
				if (!m_relationTable.column_exists("ShotPointIndex"))
				{
					FailureReason = "Shot has PointIndex, therefore Relation must have ShotPointIndex";
					return false;
				}

				m_is_PointIndex  = m_shotTable.column_indexOfColumn("PointIndex");
				m_ix_ShotPointIndex = m_relationTable.column_indexOfColumn("ShotPointIndex");
			}

			m_useShotLineNumber = m_shotTable.column_exists("LineNumber");
			if (m_useShotLineNumber)
			{
				if (!m_relationTable.column_exists("ShotLineNumber"))
				{
					FailureReason = "Shot has LineNumber, therefore Relation must have ShotLineNumber";
					return false;
				}

				m_is_LineNumber  = m_shotTable.column_indexOfColumn("LineNumber");
				m_ix_ShotLineNumber = m_relationTable.column_indexOfColumn("ShotLineNumber");
			}

			for (int row=0; row<m_shotTable.row_count(); row++)
			{
				// Missing key parts use -9999 on both the shot side and the relation side, so a
				// project with only PointNumber matches on point alone, for example the key
				// (-9999, 101, -9999).
				int line  = -9999;
				int point = m_shotTable.getInt(row, m_is_PointNumber);
				int index = -9999;

				if (m_useShotPointIndex) index = m_shotTable.getInt(row, m_is_PointIndex);

				if (m_useShotLineNumber) line = m_shotTable.getInt(row, m_is_LineNumber);

				// Two shot rows with the same key would make the relation lookup ambiguous, so
				// preparation fails.
				if (m_shotHashLPI.containsKey(line, point, index))
				{
					FailureReason = "LineNumber/PointNumber/PointIndex do not uniquely identify shots";
					return false;
				}

				// The row goes with the shot line point
				m_shotHashLPI.put(new Integer(row), line, point, index);
			}

			int numShotsNotFound= 0;

			int indexFFID = m_relationTable.column_indexOfColumn("FFID");

			for (int row=0; row<m_relationTable.row_count(); row++)
			{
				int ffid = m_relationTable.getInt(row, indexFFID);
				// An entry is created for each FFID even when no shot matches; such an entry has
				// no relation rows, so populateHeader counts its traces as failed.
				if (!m_ffidHash.containsKey(ffid))
				{
					m_ffidHash.put(new FFIDENTRY(ffid), ffid);
				}

				int line  = -9999;
				int point = m_relationTable.getInt(row, m_ix_ShotPointNumber);
				int index = -9999;

				if (m_useShotPointIndex) index = m_relationTable.getInt(row, m_ix_ShotPointIndex);
				if (m_useShotLineNumber) line  = m_relationTable.getInt(row, m_ix_ShotLineNumber);

				// Only relation rows whose shot exists are added to RelationRow.
				if (m_shotHashLPI.containsKey(line, point, index))
				{
					FFIDENTRY entry = m_ffidHash.get(ffid);

					entry.RelationRow.add(row);
					entry.ShotRow  = m_shotHashLPI.get(line, point, index).intValue();
				}
				else
				{
					numShotsNotFound++;
				}
			}

			return true;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return false;}
	}

	protected int m_numHeadersFailed= 0;
	/**
	 * prepareForImport must have succeeded first, because this method reads the relation column
	 * positions and m_ffidHash.
	 */
	public void populateHeader(int ffid, int chan, ByteBuffer buff, int offset)
	{
		try
		{
			// An FFID that does not appear in the relation table counts as a failed header.
			if (!m_ffidHash.containsKey(ffid)) { m_numHeadersFailed++; return ; }

			FFIDENTRY entry = m_ffidHash.get(ffid);

			for (Integer row : entry.RelationRow)
			{
				int fromChan= m_relationTable.getInt(row, this.m_ix_FromChannel);
				int toChan  = m_relationTable.getInt(row, this.m_ix_ToChannel);
				int inc     = m_relationTable.getInt(row, this.m_ix_ChannelInc);

				// The range test includes both ends: with rows covering 1..120 and 121..240,
				// channels 120 and 240 match, while 241 falls through and is counted.
				if (chan >= fromChan && chan <= toChan)
				{
					return;
				}
			}

			m_numHeadersFailed++;
		}

		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public boolean prepareForImport()
	{
		try
		{
			m_numHeadersFailed = 0;

			// Shot, Receiver and Relation are identifiers from the base class, used here as keys
			// into TableHash.
			m_shotTable     = this.TableHash.get(Shot);
			m_receiverTable = this.TableHash.get(Receiver);
			m_relationTable = this.TableHash.get(Relation);

			// The relation checks run first, so a missing channel column is reported before any
			// shot problem.
			if (!prepareRelation()) return false;

			if (!prepareShot()) return false;

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}
}
