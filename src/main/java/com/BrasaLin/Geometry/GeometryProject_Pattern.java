/*
 * Turns a shot table and a receiver table into in-memory geometry for a peg-based project.
 * createShots starts a new Shot at each row with a positive ShotPeg, and rows below it whose
 * ShotPeg is under 1 add more channel-to-peg patterns to that shot. createReceivers loads the
 * receiver table into a peg-keyed hash and a list ordered by peg. Each shot row carries two
 * candidate patterns, and a pattern is kept only if its channel span equals its peg span. Both
 * builders clear their earlier results first, so calling one again replaces its results instead of
 * adding to them.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.util.ArrayList;

public class GeometryProject_Pattern extends GeometryProject_Base
{
	/**
	 * One contiguous mapping of channels ChanFrom..ChanTo onto pegs PegFrom..PegTo, one peg per
	 * channel.
	 */
	public class Pattern
	{
		public boolean Valid = false;

		public int ChanFrom;
		public int ChanTo;
		public int PegFrom;
		public int PegTo;

		public Pattern(int ch1, int ch2, int peg1, int peg2)
		{
			ChanFrom = ch1; ChanTo = ch2;
			PegFrom = peg1; PegTo = peg2;
			// Valid needs a rising channel range with the same span as the peg range: ch 1..24
			// with pegs 101..124 passes (23 = 23), ch 1..24 with pegs 101..120 fails, and so does
			// a single channel where ChanFrom equals ChanTo.
			Valid = (ChanFrom < ChanTo && (ChanTo - ChanFrom == PegTo - PegFrom));
		}
	}

	public class Receiver
	{
		public Receiver() {} 
		/**
		 * TableRow is the receiver table row the values came from, and -9999 marks it as unset
		 * until createReceivers fills it.
		 */
		public int TableRow = -9999;
		public int Peg      = -9999;
		public double Distance  = 0.0;
		public double Elevation = 0.0;
		public double Easting   = 0.0;
		public double Northing  = 0.0;
		public double Increment = 0.0;
	}

	public class Shot
	{
		public Shot() { } 
		public int TableRow = -9999;
		public int FFID     = -9999;
		/**
		 * -9999 marks an unset peg, and createShots relies on a fresh Shot failing its ShotPeg > 0
		 * test.
		 */
		public int ShotPeg  = -9999;
		public double SkidI = 0.0;
		public double SkidC = 0.0;
		public double Depth = 0.0;
		public double Easting   = 0.0;
		public double Northing  = 0.0;
		public double Elevation = 0.0;
		public ArrayList<Pattern> PatternList = new ArrayList<Pattern>();

		public boolean addPattern(int ch1, int ch2, int peg1, int peg2)
		{
			// Returns false and adds nothing when any argument is negative or the pattern breaks
			// the span rule; createShots ignores the result, so a rejected pair is simply dropped.
			if (ch1 < 0 || ch2 < 0 || peg1 < 0 || peg2 < 0) return false;

			Pattern p = new Pattern(ch1, ch2, peg1, peg2);

			
			if (p.Valid)
			{
				PatternList.add(p);
				return true;
			}

			return false;
		}	
	}

	public ArrayList<Shot> ShotList = new ArrayList<Shot>();
	public boolean createShots(Table_Abstract table)
	{
		try
		{
			// If an exception stops the loop, ShotList keeps the shots added before it and the
			// method returns false.
			ShotList.clear();

			int indexFFID    = table.column_indexOfColumn("FFID");
			int indexShotPeg = table.column_indexOfColumn("ShotPeg");
			int indexSkidI   = table.column_indexOfColumn("SkidI");
			int indexSkidC   = table.column_indexOfColumn("SkidC");
			int indexDepth   = table.column_indexOfColumn("Depth");
			
			int indexCh1 = table.column_indexOfColumn("Ch1"); 
			int indexCh2 = table.column_indexOfColumn("Ch2"); 
			int indexCh3 = table.column_indexOfColumn("Ch3"); 
			int indexCh4 = table.column_indexOfColumn("Ch4"); 

			int indexPeg1 = table.column_indexOfColumn("Peg1");
			int indexPeg2 = table.column_indexOfColumn("Peg2");
			int indexPeg3 = table.column_indexOfColumn("Peg3");
			int indexPeg4 = table.column_indexOfColumn("Peg4");

			// This placeholder is never added to ShotList, so continuation rows that come before
			// the first real shot are dropped because its ShotPeg is not positive.
			Shot currentShot = new Shot();

			for (int n=0; n<table.row_count(); n++)
			{
				int nextShotPeg = table.getInt(n, indexShotPeg);

				int peg1 = table.getInt(n, indexPeg1); int peg2 = table.getInt(n, indexPeg2);
				int peg3 = table.getInt(n, indexPeg3); int peg4 = table.getInt(n, indexPeg4);
				
				int ch1  = table.getInt(n, indexCh1);  int ch2  = table.getInt(n, indexCh2);
				int ch3  = table.getInt(n, indexCh3);  int ch4  = table.getInt(n, indexCh4);

				// A ShotPeg below 1 marks a continuation row: rows with ShotPeg 10, 0, 0 give one
				// shot with up to six patterns.
				if (nextShotPeg < 1)
				{
					if (currentShot.ShotPeg > 0)
					{
						// currentShot is already in ShotList, so these patterns update the listed
						// shot in place.
						currentShot.addPattern(ch1, ch2, peg1, peg2);
						currentShot.addPattern(ch3, ch4, peg3, peg4);
					}
				}
				else
				{
					currentShot = new Shot();

					currentShot.ShotPeg = nextShotPeg;

					currentShot.addPattern(ch1, ch2, peg1, peg2);
					currentShot.addPattern(ch3, ch4, peg3, peg4);

					// Depth and the skids fall back to 0.0 when the cell's magnitude is 99999 or
					// more, while FFID is stored as read.
					currentShot.Depth = getValid(table.getDouble(n, indexDepth), 0.0);
					currentShot.SkidI = getValid(table.getDouble(n, indexSkidI), 0.0);
					currentShot.SkidC = getValid(table.getDouble(n, indexSkidC), 0.0);
					currentShot.FFID  = table.getInt(n, indexFFID);

					ShotList.add(currentShot);
				}
			}


			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	// Values at or beyond the null marker fall back to ok
	protected double getValid(double v, double ok)
	{
		// The test is strict, so 99998.9 is kept but 99999.0 or -99999.0 returns ok.
		if (Math.abs(v) < 99999.0) return v;

		return ok;
	}

	public HashMap_Integers<Receiver> ReceiverHash = new HashMap_Integers<Receiver>();
	public ArrayList<Receiver> ReceiverList = new ArrayList<Receiver>();
	public int MinPeg;
	public int MaxPeg;

	/**
	 * Builds one receiver per table row, keyed by Peg, and rebuilds ReceiverList in ascending peg
	 * order. Distance, Elevation, Easting, Northing and Increment are read as doubles.
	 */
	public boolean createReceivers(Table_Abstract table)
	{
		try
		{
			ReceiverList.clear();
			ReceiverHash.clear();

			// These sentinels let the first row set both bounds; with an empty table they stay at
			// MAX_VALUE and MIN_VALUE, the ordering loop never runs, and ReceiverList ends empty.
			this.MinPeg = Integer.MAX_VALUE;
			this.MaxPeg = Integer.MIN_VALUE;

			int indexPeg       = table.column_indexOfColumn("Peg");
			int indexDistance  = table.column_indexOfColumn("Distance");
			int indexElevation = table.column_indexOfColumn("Elevation");
			int indexEasting   = table.column_indexOfColumn("Easting");
			int indexNorthing  = table.column_indexOfColumn("Northing");
			int indexIncrement = table.column_indexOfColumn("Increment");

			for (int n=0; n<table.row_count(); n++)
			{
				Receiver r = new Receiver();

				r.TableRow = n;
				r.Peg      = table.getInt(n, indexPeg);
				r.Distance = table.getDouble(n, indexDistance);
				r.Elevation= table.getDouble(n, indexElevation);
				r.Easting  = table.getDouble(n, indexEasting);
				r.Northing = table.getDouble(n, indexNorthing);
				r.Increment= table.getDouble(n, indexIncrement);

				ReceiverHash.put(r, r.Peg);

				this.MinPeg = Math.min(this.MinPeg, r.Peg);
				this.MaxPeg = Math.max(this.MaxPeg, r.Peg);
			}

			// Walking every integer from MinPeg to MaxPeg gives ascending order without a sort,
			// but the cost follows the peg range: pegs 1 and 500000 mean 500000 lookups.
			for (int p=this.MinPeg; p<=this.MaxPeg; p++)
			{
				if (this.ReceiverHash.containsKey(p))
				{
					ReceiverList.add(ReceiverHash.get(p));
				}
			}

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	/**
	 * MinPeg and MaxPeg keep their last values.
	 */
	public void clearAll()
	{
		try
		{
			ReceiverList.clear();
			ReceiverHash.clear();
			ShotList.clear();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	public GeometryProject_Pattern(String  projectName) throws Exception
	{
	
		try
		{
			// m_valid becomes true only after the directory and the parameter tree both succeed,
			// and any exception is logged with ExceptionMonitor instead of leaving the
			// constructor.
			m_projectName = projectName;

			String path = SharedApplicationData.geometryProjectPath();

			m_projectPath = Tools_FileSystem.confirmSubDirectoryExists(path, m_projectName);

			m_parameterTreeFileName = m_projectPath + "/ProjectDescription.xml";

			m_parameterTree.read(m_parameterTreeFileName);

			m_valid = true;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
}
