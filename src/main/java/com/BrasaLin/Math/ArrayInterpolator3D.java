/*
 * Sorts float sample arrays into square spatial bins, keyed by x/y coordinates rounded to BinSize,
 * and returns the stored array closest to a query point. addSegy reads Segy traces in chunks and
 * passes each trace's CdpX/CdpY header values to add, which files it under its bin. nearest scans
 * ever wider squares of bins around the query bin. add and nearest share one mutable key object
 * for map lookups, so concurrent calls would interfere.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashKey_Integers;
import com.SoldeBex.Seismic.Segy.Segy;

import java.util.ArrayList;
import java.util.HashMap;

public class ArrayInterpolator3D 
{	
	public class Entry
	{
		public Entry(float[] data,double x,double y)
		{
			Data = data;
			X = x;
			Y = y;
		}
		public float[] Data;
		public double X;
		public double Y;
	}
	
	public class Location
	{
		public Location(double x,double y)
		{
			CenterX = x;
			CenterY = y;			
		}
		public double CenterX;
		public double CenterY;
		public ArrayList<Entry> EntryList = new ArrayList<Entry>();
		public void add(float[] data,double x,double y)
		{
			EntryList.add(new Entry(data,x,y));
		}
	}

	/**
	 * Reused for lookups only, because each call overwrites it; a new bin is stored under its own
	 * freshly built key.
	 */
	protected HashKey_Integers m_key = new HashKey_Integers(0);
	
	
	public HashMap<HashKey_Integers,Location> LocMap = new HashMap<HashKey_Integers,Location>();
	
	public double BinSize = 500;
	
	
	
	
	public void addSegy(Segy segy)
	{
		try
		{
			Ensemble gather = new Ensemble();
			int numPerChunk = 1000;
			for(int start=0;start<segy.traceCount();start+=numPerChunk)
			{
				gather.clearTraces(true);
				segy.populateEnsemble(gather,start,numPerChunk,true,true);
				// A chunk whose dictionary lacks either CdpX or CdpY adds no traces.
				if(gather.dictionary().containsEntry("Trace","CdpX") && gather.dictionary().containsEntry("Trace","CdpY"))
				{
					int indexx = gather.dictionary().getEntryIndex("Trace","CdpX");
					int indexy = gather.dictionary().getEntryIndex("Trace","CdpY");
					for(int n=0;n<gather.traceCount();n++)
					{
						EnsembleTrace t = gather.trace(n);
						double x = t.header().getDouble(indexx);
						double y = t.header().getDouble(indexy);
						FloatArrayWrapper faw = t.data();
						this.add(faw.cloneData(),x,y);
					}
				}
			}
		}
		catch(Exception e){e.printStackTrace();}
	}

	public void add(float[] data,double x,double y)
	{
		try
		{
			// Rounds to the nearest bin index, e.g. x=740 with BinSize 500 gives (int)(0.5+1.48) =
			// 1.
			int ix = (int)(0.5 + x/BinSize);
			int iy = (int)(0.5 + y/BinSize);

			m_key.setKey(ix,iy);
			if(!LocMap.containsKey(m_key))
				LocMap.put(new HashKey_Integers(ix,iy),new Location(ix*BinSize,iy*BinSize));
			LocMap.get(m_key).add(data, x, y);
		}
		catch(Exception e){e.printStackTrace();}		
	}

	public float[] nearest(double x,double y)
	{
		try
		{
			int ix = (int)(0.5 + x/BinSize);
			int iy = (int)(0.5 + y/BinSize);		
			
			float[] arr = null;
			double minDist = 1.0e30;
			// Search growing square neighbourhoods of bins until any entry is found
			for(int rad=2;rad<1000;rad++)
			{
				for(int ix1 = ix - rad;ix1<=ix + rad;ix1++)
				{
					for(int iy1 = iy - rad;iy1<=iy + rad;iy1++)
					{
						m_key.setKey(ix1, iy1);
						if(LocMap.containsKey(m_key))
						{
							Location loc = LocMap.get(m_key);
							for(Entry e:loc.EntryList)
							{
								double dx = x - e.X;
								double dy = y - e.Y;
								// The tiny offset keeps the root argument positive without
								// changing which entry is closest.
								double dist = Math.sqrt(1e-10 + dx*dx + dy*dy);
								if(dist < minDist)
								{
									minDist = dist;
									arr = e.Data;
								}
							}
						}
					}
				}
				// Stops at the first square holding any entry; rad starts at 2, so the first pass
				// covers a 5x5 block of 25 bins.
				if(arr != null)
					return arr;
			}
			// Reached only when no entry lies within 999 bins, so arr is null here.
			return arr;		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
}
