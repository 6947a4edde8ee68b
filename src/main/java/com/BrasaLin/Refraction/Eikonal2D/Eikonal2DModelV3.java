/*
 * Holds a two-dimensional velocity model on a regular grid laid along a straight line in plan
 * view, with x the distance along the line and z the height above a base elevation. It computes
 * first-arrival times from a shot by marching column by column away from it with finite-difference
 * stencils, then compares those times with observed picks to adjust slowness. The usual order of
 * calls is prepUpdate, then fireShot for one shot followed by addRec for each of its receivers,
 * repeated over shots, then finishUpdateIter. addRec reads the times, back-pointers and current
 * shot left by the last fireShot. slowness() and convertCoords() leave their results in shared
 * fields (m_nodeX/m_nodeZ, R/NodeX) that callers read right after them. The model is saved to and
 * loaded from a header file, a velocity file and two per-shot and per-receiver statistics files,
 * and it paints itself as a plan-view line or a colored section.
 */
package com.BrasaLin.Refraction.Eikonal2D;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class Eikonal2DModelV3 implements Java2D_PaintableInterface
{
	public static final float BigTime = 3.4028235E+38f;

	/**
	 * Set true only after a full load or build succeeds; save() deletes the header and velocity
	 * files while it is false.
	 */
	protected               boolean           m_valid             = false;
	public boolean valid() { return m_valid; }

	protected               String            m_name;
	public String name() { return m_name; }

	/**
	 * Built by prepFileNames inside one directory per model name.
	 */
	protected               String            m_path, m_fileNameHeader, m_fileNameVelocity, m_fileNameShot, m_fileNameReceiver;

	//------------------  header information for storage

	protected               double            m_node         = 25;
	/**
	 * Grid spacing, used for both x and z, in the same units as the project coordinates and
	 * elevations.
	 */
	public double node() { return m_node; }

	/**
	 * Extra depth below the lowest project elevation, used only by the gradient builder.
	 */
	protected               double            m_depth        = 25;
	public double depth() { return m_depth; }

	protected               int               m_numX, m_numZ;
	public int numX() { return m_numX; }
	public int numZ() { return m_numZ; }

	//------------------  orientation and origin of the grid line
	protected               double            m_angle       = 25;
	/**
	 * Node (0,0) lies at (m_originX, m_originY) in plan and at elevation m_originZ. The along-line
	 * coordinate is cos(angle)*(x-originX)+sin(angle)*(y-originY), so m_angle is in radians.
	 */
	protected               double            m_originX     = 25, m_originY = 25, m_originZ = 25;

	//------------------  maximum node, for each x position, with non-default velocity.
	public                  int[]             m_maxNode;

	/**
	 * fireShot recomputes slowness from velocity if this is false.
	 */
	protected               boolean           m_slownessValid = false;
	/**
	 * All grids are indexed [ix][iz]. Slowness is 1000 divided by velocity, so every time is 1000
	 * times distance over velocity.
	 */
	protected               float[][]         m_velocity, m_slowness, m_time;
	/**
	 * Per-node ray accumulators filled by addRec and turned into a slowness scale by
	 * finishUpdateIter; m_temp is scratch space for smoothing.
	 */
	protected               float[][]         m_sumError, m_sumWeight, m_sumHits, m_temp;

	/**
	 * Classification of each row of the previous column by nodeStatus: -1 for a local time
	 * minimum, 1 for a maximum, 0 otherwise.
	 */
	protected int[] m_nodeStatus;

	//------------------  error statistics for one shot or receiver.
	public class Element
	{
		/**
		 * Count is the number of accepted picks. Error and AbsError are sums until
		 * finishUpdateIter turns them into means. X is along-line, while Z is absolute elevation.
		 */
		public int      ID    = 0;
		public int      Count = 0;
		public double   Error = 0, AbsError = 0;
		public double   X     = 0, Z        = 0;
	}
	/**
	 * Keyed by shot or receiver ID; put takes the value first and the key second.
	 */
	protected HashMap_Integers<Element>  m_shotHash = new HashMap_Integers<>(), m_recHash = new HashMap_Integers<>();
	public HashMap_Integers<Element> shotHash() { return m_shotHash; }
	public HashMap_Integers<Element> recHash()  { return m_recHash;  }

	/**
	 * Sizes every grid from m_numX and m_numZ, so both must be set first. A failure is only logged
	 * and leaves the arrays unset.
	 */
	protected void allocate() { try
	{
		m_nodeStatus = new int[m_numZ];
		m_fromNodeX = new int[m_numX][m_numZ];
		m_fromNodeZ = new int[m_numX][m_numZ];
		m_sumError   = new float[m_numX][m_numZ];
		m_sumWeight  = new float[m_numX][m_numZ];
		m_sumHits    = new float[m_numX][m_numZ];
		m_temp       = new float[m_numX][m_numZ];
		m_velocity = new float[m_numX][m_numZ];
		m_slowness = new float[m_numX][m_numZ];
		m_time     = new float[m_numX][m_numZ];
		m_maxNode = new int[m_numX];
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	/**
	 * Builds the model directory under the project's Eikonal2D subpath, creating it if needed, and
	 * fixes the four file names in it.
	 */
	protected void prepFileNames(String name) { try
	{
		m_name = name;
		RefractionStaticsProject p = RefractionStaticsProject.singleton();
		String path = p.getSubPath("Eikonal2D");
		m_path = Tools_FileSystem.confirmSubDirectoryExists(path, m_name);

		m_fileNameHeader   = m_path + "/header.data";
		m_fileNameVelocity = m_path + "/velocity.data";
		m_fileNameReceiver = m_path + "/receiver.data";
		m_fileNameShot     = m_path + "/shot.data";
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	/**
	 * Starts a new update pass. The pass clears the statistics and accumulators, then converts
	 * slowness to velocity, resets the air nodes and recomputes slowness so that both grids agree.
	 */
	public void prepUpdate() { try
	{
		m_shotHash.clear();
		m_recHash.clear();
		for(int ix=0; ix<m_numX; ++ix)
		{
			for(int iz=0; iz<m_numZ; ++iz)
			{
				m_sumError[ix][iz]  = 0;
				// A tiny seed weight keeps the weighted ratio in finishUpdateIter finite.
				m_sumWeight[ix][iz] = 0.0000000001f;
				m_sumHits[ix][iz]   = 0;
			}
		}

		computeVelocity(); setAirVelocity(); computeSlowness();
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	/**
	 * Every node above a column's surface node m_maxNode[ix] gets 0.4 times that surface node's
	 * velocity; for example a surface value of 2000 gives 800. This needs m_maxNode[ix] between 0
	 * and m_numZ-1.
	 */
	public void setAirVelocity() { try
	{
		for(int ix=0; ix<m_numX; ++ix)
		{ for(int iz=m_maxNode[ix]+1; iz<m_numZ; ++iz) { m_velocity[ix][iz] = 0.4f * m_velocity[ix][m_maxNode[ix]]; } }
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	/**
	 * Ends an update pass. It turns the per-shot and per-receiver sums into means and scales the
	 * slowness of each hit node by its clamped mean pick/time ratio. When enough hits were
	 * collected, it also smooths slowness below the surface and rebuilds velocity.
	 */
	public void finishUpdateIter(float maxPercentChange) { try
	{
		for(Element e : m_shotHash.getValues()) { e.Error /= e.Count; e.AbsError /= e.Count; }
		for(Element e : m_recHash.getValues())  { e.Error /= e.Count; e.AbsError /= e.Count; }

		// For example, 5 percent limits each node's scale factor to the range 0.95 to 1.05.
		float maxFractionChange = 1.0f + maxPercentChange / 100.0f;
		float minFractionChange = 1.0f - maxPercentChange / 100.0f;

		float  maxSumWeight = 0, maxHits = 0;
		double totalHits    = 0;

		for(int ix=0; ix<m_numX; ++ix)
		{
			for(int iz=0; iz<=m_maxNode[ix]; ++iz)
			{
				maxSumWeight = Math.max(maxSumWeight, m_sumWeight[ix][iz]);
				maxHits      = Math.max(maxHits, m_sumHits[ix][iz]);
				totalHits   += m_sumHits[ix][iz];
				if(m_sumHits[ix][iz] >= 1.0f)
				{
					// This is the weighted mean of pick/time ratios over the rays through this
					// node. A pick of 110 against a time of 100 gives 1.1, which is clamped to
					// 1.05 at 5 percent. That slows the node and lengthens later predicted times.
					float fraction = m_sumError[ix][iz] / m_sumWeight[ix][iz];
					fraction       = Math.max(fraction, minFractionChange);
					fraction       = Math.min(fraction, maxFractionChange);
					// The applied factor replaces the sum, so the PlotError view shows the factor
					// actually used.
					m_sumError[ix][iz] = fraction;
					float currentSlowness = m_slowness[ix][iz];
					m_slowness[ix][iz] = fraction * currentSlowness;
				}
			}
		}

		// With fewer than 100 hits in total, the scaled slowness stays as it is, and velocity is
		// not recomputed from it.
		if(totalHits < 100)
		{
			return;
		}

		// Column span that holds at least one hit node; totalHits of 100 or more ensures the span
		// is not empty.
		int minValidX = m_numX, maxValidX = 0;
		for(int ix=0; ix<m_numX; ++ix)
		{
			for(int iz=0; iz<=m_maxNode[ix]; ++iz)
			{
				if(m_sumHits[ix][iz] >= 1.0f)
				{
					minValidX = Math.min(minValidX, ix);
					maxValidX = Math.max(maxValidX, ix);
				}
			}
		}

		// Each node at or below its surface gets a weighted average of slowness over a window. The
		// weights are 1/(1+|nx-ix|) times 1/(1+|nz-iz|), and neighbors are taken only below their
		// own column's surface node.
		for(int ix=0; ix<m_numX; ++ix)
		{
			for(int iz=0; iz<=m_maxNode[ix]; ++iz)
			{
				float sum = 0, sumWeight = 0.0000001f, numHits = 0.0000001f;
				int dx = 6, dz = 0;
				// Columns outside the hit span start with a window wide enough to reach it. For
				// example, ix = minValidX-3 gives dx = 8.
				if(ix < minValidX) { dx = minValidX - ix + 5; }
				if(ix > maxValidX) { dx = ix - maxValidX + 5; }
				// The smoothed value is written to m_temp, so later averages still read unsmoothed
				// slowness.
				m_temp[ix][iz] = m_slowness[ix][iz];
				// widen the smoothing window until enough hits are covered
				while(numHits < 50)
				{
					numHits = 0.0000001f; sumWeight = 0.0000001f; sum = 0;
					for(int nx=ix-dx; nx<=ix+dx; ++nx)
					{
						for(int nz=iz-dz; nz<=iz+dz; ++nz)
						{
							if(nx < 0 || nx >= m_numX || nz < 0 || nz >= m_maxNode[nx]) { continue; }
							float wz       = 1.0f / ( 1.0f + Math.abs(nz-iz) );
							float wx       = 1.0f / ( 1.0f + Math.abs(nx-ix) );
							float w        = wx * wz;
							float hitCount = m_sumHits[nx][nz];
							numHits += hitCount;
							sumWeight += w;
							sum += w * m_slowness[nx][nz];
						}
					}
					if(numHits > 10) { m_temp[ix][iz] = sum / sumWeight; }
					dx += 12; ++dz;
				}
			}
		}

		// The copy happens only after every node is averaged, so no average sees a value already
		// smoothed in this pass.
		for(int ix=0; ix<m_numX; ++ix)
		{ for(int iz=0; iz<=m_maxNode[ix]; ++iz) { m_slowness[ix][iz] = m_temp[ix][iz]; } }

		computeVelocity(); setAirVelocity(); computeSlowness();
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	/**
	 * Writes the model to disk. The header file holds two check integers, the grid sizes and five
	 * doubles. The velocity file holds two check integers, the float grid ordered by column then
	 * row, and then the surface node of each column. m_depth is not stored.
	 */
	public void save() { try
	{
		if(  ! m_valid )
		{
			Tools_FileSystem.deleteFile(m_fileNameHeader);
			Tools_FileSystem.deleteFile(m_fileNameVelocity);
			return;
		}

		RandomAccessFile file = new RandomAccessFile(m_fileNameHeader, "rw");
		int magic = 927333, version = 1000;
		file.writeInt(magic); file.writeInt(version);
		if(version == 1000)
		{
			file.writeInt(m_numX);
			file.writeInt(m_numZ);			
			file.writeDouble(m_node);
			file.writeDouble(m_angle);
			file.writeDouble(m_originX);
			file.writeDouble(m_originY);
			file.writeDouble(m_originZ);
		}
		file.close();

		file = new RandomAccessFile(m_fileNameVelocity, "rw");
		magic = 4442266; version = 1000;
		file.writeInt(magic); file.writeInt(version);
		if(version == 1000)
		{
			// The buffer must hold 4 bytes for each grid node, since the loop below writes that
			// many.
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4*m_numX*m_numZ);
			int index = 0;
			for(int ix=0; ix<m_numX; ++ix)
			{
				for(int iz=0; iz<m_numZ; ++iz)
				{
					buff.putFloat(index, m_velocity[ix][iz]);
					index += 4;
				}
			}
			file.write(buff.array(), 0, 4*m_numX*m_numZ);

			index = 0;
			for(int ix=0; ix<m_numX; ++ix)
			{
				// The surface-node integers reuse the front of the same buffer after the grid has
				// been written out.
				buff.putInt(index, m_maxNode[ix]);
				index += 4;
			}
			file.write(buff.array(), 0, 4*m_numX);

			file.close();
		}

		saveHash(m_fileNameReceiver, m_recHash);
		saveHash(m_fileNameShot, m_shotHash);
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	/**
	 * Writes a count followed by one 40-byte record per element: ID and Count as ints, then X, Z,
	 * AbsError and Error as doubles. readHash reads the same order.
	 */
	protected void saveHash(String fileName, HashMap_Integers<Element> hash) { try
	{
		RandomAccessFile file = new RandomAccessFile(fileName, "rw");
		int magic = 555564, version = 1000;
		file.writeInt(magic); file.writeInt(version);
		if(version == 1000)
		{
			file.writeInt(hash.size());
			for(Element e : hash.getValues())
			{
				file.writeInt(e.ID);
				file.writeInt(e.Count);
				file.writeDouble(e.X);
				file.writeDouble(e.Z);
				file.writeDouble(e.AbsError);
				file.writeDouble(e.Error);
			}
		}
		file.close();
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	protected void readHash(String fileName, HashMap_Integers<Element> hash) { try
	{
		// Clearing first means a missing file, a wrong check integer or an unknown version leaves
		// the map empty.
		hash.clear();

		if( ! Tools_FileSystem.exists_file(fileName))
		{ return; }

		RandomAccessFile file = new RandomAccessFile(fileName, "rw");

		int magic = file.readInt();
		if(magic != 555564) { return; }

		int version = file.readInt();
		if(version == 1000)
		{
			int num = file.readInt();
			for(int n=0; n<num; ++n)
			{
				Element e = new Element();
				e.ID       = file.readInt();
				e.Count    = file.readInt();
				e.X        = file.readDouble();
				e.Z        = file.readDouble();
				e.AbsError = file.readDouble();
				e.Error    = file.readDouble();
				hash.put(e, e.ID);
			}
		}
		file.close();
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	//==========  read from files.
	public Eikonal2DModelV3(String name) { try
	{
		// Any early return below leaves the model invalid; m_valid becomes true only after both
		// files pass their checks and have been read.
		m_valid = false;
		prepFileNames(name);
		if( ! Tools_FileSystem.exists_file(m_fileNameHeader)) { return; }
		if( ! Tools_FileSystem.exists_file(m_fileNameVelocity)) { return; }

		// The statistics are loaded before the header is checked, so they are present even when
		// the grid is rejected.
		readHash(m_fileNameReceiver, recHash());
		readHash(m_fileNameShot, shotHash());

		RandomAccessFile file = new RandomAccessFile(m_fileNameHeader, "rw");
		int magic = file.readInt();
		int version = file.readInt();
		if(magic != 927333) { return; }
		if(version != 1000) { return; }
		m_numX    = file.readInt();
		m_numZ    = file.readInt();
		m_node    = file.readDouble();
		m_angle   = file.readDouble();
		m_originX = file.readDouble();
		m_originY = file.readDouble();
		m_originZ = file.readDouble();
		file.close();

		// Allocation has to follow the header read, because the grid sizes come from it.
		allocate();

		file = new RandomAccessFile(m_fileNameVelocity, "rw");
		magic = file.readInt();
		version = file.readInt();
		if(magic != 4442266) { return; }
		if(version != 1000) { return; }

		ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4*m_numX*m_numZ);
		file.read(buff.array(), 0, 4*m_numX*m_numZ);
		int index = 0;
		for(int ix=0; ix<m_numX; ++ix)
		{
			for(int iz=0; iz<m_numZ; ++iz)
			{
				m_velocity[ix][iz] = buff.getFloat(index);
				index += 4;
			}
		}

		// The surface nodes follow the grid in the file and are read into the front of the same
		// buffer.
		file.read(buff.array(), 0, 4*m_numX);
		index = 0;
		for(int ix=0; ix<m_numX; ++ix)
		{
			m_maxNode[ix] = buff.getInt(index);
			index += 4;
		}
		file.close();
		m_valid = true;

	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	//==========  build a gradient model from the project's shot and receiver elevations, then save it.
	public Eikonal2DModelV3(String name, double node, double depth, double v1, double v2) { try
	{
		//------------------  Velocity grades linearly from v2 at the bottom node to v1 at the surface node.

		prepFileNames(name);
		m_node  = node;
		m_depth = depth;

		//------------------  grid line geometry from the project defaults
		RefractionStaticsProject p = RefractionStaticsProject.singleton();
		// Fills the project's temporary grid fields (angle, origin, column count) for this node
		// spacing.
		p.grid2DPrepDefault(m_node);
		m_angle   = p.TempGrid2DAngle;
		m_originX = p.TempGrid2DOriginX;
		m_originY = p.TempGrid2DOriginY;
		m_numX    = p.TempGrid2DCount;

		Range_Double rz = Tools_RefractionStaticsProject.getRange("Elevation", true, true);
		// The base lies one node below depth under the lowest elevation. For example, a range of
		// 100 to 300 with depth 50 and node 25 gives originZ = 25 and numZ = 2 + (int)(275/25) =
		// 13. The top node then sits at elevation 325, above every station.
		m_originZ = rz.rangeMin() - depth - m_node;
		m_numZ = 2 + (int)( (rz.rangeMax() - m_originZ) / m_node );

		allocate();
		// -9999 marks columns that no live station has reached yet.
		for(int n=0; n<m_numX; ++n) { m_maxNode[n] = -9999; }

		//------------------  Run through all the shot and receiver points to establish the surface node for each x position.

		for(int iter=0; iter<=1; ++iter)
		{
			// Pass 0 reads receivers and pass 1 reads shots. Killed rows are skipped, and
			// convertCoords sets the NodeX used just below.
			Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
			if(iter == 1) { table = RefractionStaticsProject.singleton().shotTable(); }
			int indexX     = table.column_indexOfColumn("Easting");
			int indexY     = table.column_indexOfColumn("Northing");
			int indexZ     = table.column_indexOfColumn("Elevation");
			int indexKilled = table.column_indexOfColumn("Killed");

			for(int n=0; n<table.row_count(); ++n)
			{
				if(table.getBool(n, indexKilled)) { continue; }
				convertCoords(table.getDouble(n, indexX), table.getDouble(n, indexY));

				double z     = table.getDouble(n, indexZ) - m_originZ;
				// Rounds up to the node above the station. For example, elevation 260 with originZ
				// 25 gives z = 235, so nodeZ = 1 + 9 = 10, which is elevation 275.
				int    nodeZ = 1 + (int)(z / m_node);
				m_maxNode[NodeX] = Math.max(m_maxNode[NodeX], nodeZ);
			}
		}

		// Columns beyond the first and last stationed columns copy the nearest end value.
		int minValid=  m_numX, maxValid = 0;
		for(int n=0; n<m_numX; ++n)
		{
			if(m_maxNode[n] <= 0) { continue; }
			minValid = Math.min(minValid, n);
			maxValid = Math.max(maxValid, n);
		}

		for(int n=maxValid+1; n<m_numX; ++n) { m_maxNode[n] = m_maxNode[maxValid]; }
		for(int n=0; n<minValid;  ++n)       { m_maxNode[n] = m_maxNode[minValid]; }

		//------------------  interpolate the surface node across gaps between valid positions
		for(int currValid=minValid, next; currValid<maxValid; currValid = next)
		{
			// Finds the next column with a non-negative surface node, stopping at maxValid, and
			// fills the gap by rounded linear interpolation. For example, 8 at column 10 and 12 at
			// column 14 give 9, 10 and 11 in between.
			for( next=currValid+1; m_maxNode[next] < 0 && next<maxValid; ++next) { }
			double a1 = m_maxNode[currValid];
			double a2 = m_maxNode[next];
			for( int n=currValid+1; n<next; ++n)
			{
				double inv = 1.0 / (next - currValid);
				double a = (a1*(next-n) + a2*(n-currValid))*inv;
				m_maxNode[n] = (int)(a+0.5);
			}
		}

		for(int n=0; n<m_numX; ++n)
		{
			m_maxNode[n] = Math.min(m_maxNode[n], m_numZ-1);
			// Velocity runs linearly from v2 at row 0 to v1 at the surface node. For example, v2 =
			// 3000, v1 = 1500 and a surface node of 10 give alpha = -150, so row 5 has 2250.
			double alpha = (v1 - v2)/m_maxNode[n];
			for(int z=0; z<=m_maxNode[n]; ++z)
			{
				m_velocity[n][z] = (float)(v2 + alpha*z);
			}

			// Air nodes get the surface value for now; setAirVelocity then replaces them with 0.4
			// times that value.
			for(int z=m_maxNode[n]+1; z<m_numZ; ++z)
			{
				m_velocity[n][z] = m_velocity[n][m_maxNode[n]];
			}
		}

		// m_valid must be set before save(), which otherwise deletes the files instead of writing
		// them.
		setAirVelocity(); computeSlowness(); m_valid = true; save();
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	/**
	 * For example, a velocity of 2000 gives a slowness of 0.5.
	 */
	public void computeSlowness() { try
	{
		for(int ix=0; ix<m_numX; ++ix)
		{ for(int iz=0; iz<m_numZ; ++iz) { m_slowness[ix][iz] = 1000f / m_velocity[ix][iz]; } }
		m_slownessValid = true;
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	protected void computeVelocity() { try
	{
		for(int ix=0; ix< m_numX; ++ix)
		{ for(int iz=0; iz<m_numZ; ++iz)
		{ m_velocity[ix][iz] = 1000f / m_slowness[ix][iz]; } }
		// Clearing the color range and setting the dirty flag makes the section redraw with the
		// new velocities.
		m_velRange.clearRange(); m_velPlotDirty = true;
		m_slownessValid = true;
	} catch(Exception ex) { ExceptionMonitor.add(ex); } }

	//------------------  Velocity samples along the vertical path in travelTime()
	protected double[] m_velTemp = new double[100];

	/**
	 * Returns the vertical travel time at a plan position between two elevations, clamped to the
	 * grid's base and top. It samples velocity at 100 evenly spaced heights and sums 99 intervals
	 * of 1000*dz over the mean of each pair of velocities. With a constant 2000 from 100 to 199,
	 * each interval adds 0.5, giving 49.5. The result is positive when going down and negative
	 * when going up.
	 */
	public float travelTime(double x, double y, double initialZ, double finalZ)
	{
		try
		{
			double r = Math.cos(m_angle) * (x - m_originX) + Math.sin(m_angle) * (y - m_originY);

			double minZ = Math.min(initialZ, finalZ); minZ = Math.max(minZ, m_originZ);
			double top = m_originZ + m_node*(m_numZ-1);
			double maxZ = Math.max(initialZ, finalZ); maxZ = Math.min(maxZ, top);

			double dz = (maxZ - minZ)/(m_velTemp.length-1);
			for(int n=0; n<m_velTemp.length; ++n)
			{
				double z   = minZ + dz*n;
				// slowness() also overwrites m_nodeX and m_nodeZ as a side effect.
				float  s   = slowness(r, z - m_originZ);
				m_velTemp[n] = 1000.0 / s;
			}

			double sum = 0;
			for(int n=1; n<m_velTemp.length; ++n)
			{
				double v = 0.5 * (m_velTemp[n] + m_velTemp[n-1]);
				sum += 1000.0 * dz / v;
			}

			if(finalZ < initialZ)
			{ return (float) sum; }

			return -(float)sum;
		}
		catch(Exception ex)
		{ ExceptionMonitor.add(ex); return 0; }
	}

	/**
	 * With a pick of -9999, the error exceeds 1000 for any time above -8999. The call therefore
	 * returns the computed time only when recID is negative, returns 0 otherwise, and records no
	 * statistics.
	 */
	public float addRec(int recID, double x, double y, double z)
	{ return addRec(recID, x, y, z, -9999, -9999); }

	/**
	 * Computes the first-arrival time at a receiver from the last fired shot. It finds the best
	 * nearby reached node and, for a usable pick, spreads a weighted pick/time ratio along the
	 * back-pointer path into the accumulators.
	 */
	public float addRec(int recID, double x, double y, double z, float pick, float offset)
	{
		try
		{
			m_recX = Math.cos(m_angle) * (x - m_originX) + Math.sin(m_angle) * (y - m_originY);
			m_recZ = z - m_originZ;

			Element recElement = null;
			if(recID >= 0)
			{
				// The receiver element is created before the pick is checked, so a rejected pick
				// still leaves an entry with a Count of 0.
				if( ! m_recHash.containsKey(recID)) { m_recHash.put(new Element(), recID); }
				recElement = m_recHash.get(recID);
				recElement.ID = recID;
				recElement.X     = m_recX;
				recElement.Z     = z;
			}

			// This call sets m_nodeX and m_nodeZ to the receiver's cell; the search window below
			// depends on them.
			float shotSlowness = slowness(m_recX, m_recZ);

			int lowNodeX = Math.max(0, m_nodeX-1);
			int highNodeX = Math.min(m_numX-1, m_nodeX+2);

			float travelTime = Float.MAX_VALUE; int minIndexX = 0, minIndexZ = 0;
			for(int ix=lowNodeX; ix<=highNodeX; ++ix)
			{
				for(int iz=m_nodeZ-1; iz<=m_nodeZ+2; ++iz)
				{
					// A time of 1e7 or more marks a node that fireShot never reached.
					if(iz < 0 || iz >= m_numZ) { continue; } if(  ! (m_time[ix][iz] < 1e7f) ) { continue; }
					float  avgSlow = 0.5f * (shotSlowness + m_slowness[ix][iz]);
					double dx = ix * m_node - m_recX;
					double dz = iz * m_node - m_recZ;

					double distance = Math.sqrt(1e-10 + dx*dx + dz*dz);
					// The node time plus a straight segment to the receiver, using the mean of the
					// two slownesses; the smallest sum is kept along with its node.
					double t        = m_time[ix][iz] + distance * avgSlow;
					if((float)t < travelTime)
					{
						travelTime = (float)t; minIndexX = ix; minIndexZ = iz;
					}
				}
			}

			float error    = travelTime - pick;
			float absError = Math.abs(error);
			// Picks more than 1000 off the prediction are rejected without touching the
			// statistics.
			if(absError > 1000) { if(recID >= 0) { return 0.0f; } else { return travelTime; } }

			// The weight falls with error and offset. For example, error 50 with WeightTime 100
			// gives 1/1.5 = 0.667. Offset 500 with a corner of 500 gives 0.5, squared to 0.25. The
			// weight is then 0.167.
			if(pick > 1 && offset > 1 && travelTime > 1)
			{
				float fraction   = pick / travelTime;
				float errorWeight  = Math.abs(error) / WeightTime;
				errorWeight  = 1.0f / (1.0f + errorWeight);
				float offsetWeight = OffsetCorner / (OffsetCorner + offset);
				offsetWeight = Math.max(offsetWeight, 0.1f);
				offsetWeight = offsetWeight * offsetWeight;
				float weight = offsetWeight * errorWeight;
				m_sumWeight[minIndexX][minIndexZ] += weight;
				m_sumHits[minIndexX][minIndexZ]   += 1.0f;
				m_sumError[minIndexX][minIndexZ]  += weight * fraction;

				int  fromX = m_fromNodeX[minIndexX][minIndexZ];
				int  fromZ = m_fromNodeZ[minIndexX][minIndexZ];

				//------------------  follow the ray path back toward the shot
				int  numSegments = 0;
				boolean  funk = false;
				// Walks back toward the shot, adding the same weight and ratio to each path node
				// and its two vertical neighbors. The walk stops at a negative pointer, either -1
				// for unset or ShotLocation, or when a node points to itself.
				while(fromX >= 0 && fromZ >= 0)
				{
					minIndexX  = fromX;
					minIndexZ  = fromZ;
					for(int z2=minIndexZ-1; z2<=minIndexZ+1; ++z2)
					{
						if(z2 < 0 || z2 >= m_numZ) { continue; }
						m_sumWeight[minIndexX][z2] += weight;
						m_sumHits[minIndexX][z2]   += 1.0f;
						m_sumError[minIndexX][z2]  += weight * fraction;
					}
					fromX = m_fromNodeX[minIndexX][minIndexZ];
					fromZ = m_fromNodeZ[minIndexX][minIndexZ];

					++numSegments;
					if(fromX == minIndexX && fromZ == minIndexZ) { fromZ = -9999; }
					if(numSegments > 2000) { funk = true; }
				}

				// Only accepted picks count in the shot and receiver statistics.
				if(m_currentShot != null)
				{
					++ m_currentShot.Count;
					m_currentShot.Error    += error;
					m_currentShot.AbsError += Math.abs(error);
				}
				if(recElement != null)
				{
					++recElement.Count; recElement.Error += error; recElement.AbsError += Math. abs(error);
				}
			}

			return travelTime;
		}
		catch(Exception ex)
		{ ExceptionMonitor.add(ex); return 0; }
	}

	//------------------  Offset weight is (OffsetCorner / (OffsetCorner + offset)) squared, the ratio clamped at 0.1
	public float OffsetCorner = 500;

	/**
	 * WeightTime is the error at which the error weight falls to one half.
	 */
	public float MinOffset = 1000, MaxOffset = 10000, WeightTime = 100;

	/**
	 * Written by fireShot: for each node, the neighboring node its time was most likely reached
	 * from. Seeded nodes hold ShotLocation, and nodes outside the fired range hold -1.
	 */
	protected int[][] m_fromNodeX, m_fromNodeZ;
	protected final static int ShotLocation = -12345678;

	/**
	 * Set by fireShot and read by addRec, so receivers must be added after their own shot has been
	 * fired.
	 */
	protected Element m_currentShot = null;

	protected int    m_minFiredIndexX, m_maxFiredIndexX;
	protected int    m_shotNodeX, m_shotNodeZ;
	/**
	 * Along-line distance and height above m_originZ.
	 */
	protected double m_shotX, m_shotZ, m_recX, m_recZ;
	/**
	 * Outputs of convertCoords, read by the caller right after the call.
	 */
	public    double R;
	public    int    NodeX;

	/**
	 * Classifies row iz of column ix+dx against its vertical neighbors. In the top and bottom rows
	 * an equal time counts as a minimum and every other case as a maximum. Interior rows need
	 * strict comparisons, so a flat run gives 0.
	 */
	public int nodeStatus(int ix, int iz, int dx) throws Exception
	{
		try
		{
			int x = ix + dx;
			if(iz == m_numZ-1)
			{
				if(        m_time[x][iz] <= m_time[x][iz-1]               ) { return -1; }
				if( (m_time[x][iz] >= m_time[x][iz-1])                       ) { return 1; }
				return 0;
			}
			else
			if(iz == 0)
			{
				if(        m_time[x][ 0] <= m_time[x][ 1]             ) { return -1; }
				if(        m_time[x][ 0] >= m_time[x][ 1]             ) { return 1; }
				return 0;
			}
			else
			{
				if(m_time[x][iz] < m_time[x][iz-1]  &&  m_time[x][iz] < m_time[x][iz+1]) { return -1; }
				if(m_time[x][iz] > m_time[x][iz-1]  &&  m_time[x][iz] > m_time[x][iz+1]) { return 1; }
				return 0;
			}
		} catch(Exception error) { ExceptionMonitor.add(error); throw error; }
	}

	/**
	 * Makes times rise by at least 0.01 per row going up, so nodeStatus sees no flat runs. For
	 * example, 5.000 below 5.004 turns the upper value into 5.01. The change cascades because each
	 * row compares with the already adjusted row below it, and unreached times are left alone.
	 */
	public void fuzzify(int ix)
	{
		try
		{
			for(int iz=1; iz<m_numZ; ++iz)
			{
				if(m_time[ix][iz] < Float.MAX_VALUE * 0.5f)
				{
					float diff = Math.abs(m_time[ix][iz] - m_time[ix][iz-1]);
					if(diff < 0.01f) { m_time[ix][iz] = m_time[ix][iz-1] + 0.01f; }
				}
			}

		} catch(Exception error) { ExceptionMonitor.add(error); }
	}

	/**
	 * Computes first-arrival times for one shot. It seeds a 4 by 4 block of nodes around the shot
	 * with straight-line times and extends those columns vertically. It then marches right and
	 * left one column at a time and finally sets back-pointers for the ray walk in addRec. d is
	 * the source depth below the given elevation.
	 */
	public void fireShot(int shotID, double x, double y, double z, double d, double maxOffset)
	{
		try
		{
			if( ! m_slownessValid) { computeSlowness(); }

			d = Math.max(0, d);

			for(int ix=0; ix<m_numX; ++ix)
			{
				for(int iz=0; iz<m_numZ; ++iz) { m_fromNodeX[ix][iz] = -1; m_fromNodeZ[ix][iz] = -1; m_time[ix][iz] = Float.MAX_VALUE; }
			}

			m_shotX    = Math.cos(m_angle) * (x - m_originX) + Math.sin(m_angle) * (y - m_originY);
			m_shotZ    = z - d - m_originZ;
			m_currentShot = null;

			if(shotID >= 0)
			{
				if( ! m_shotHash.containsKey(shotID)) { m_shotHash.put(new Element(), shotID); }
				m_currentShot = m_shotHash.get(shotID);
				m_currentShot.ID = shotID;
				m_currentShot.X  = m_shotX;
				m_currentShot.Z  = z-d;
			}

			// This call sets m_nodeX and m_nodeZ to the shot cell; the seed block is built around
			// them.
			float shotSlowness = slowness(m_shotX, m_shotZ); 

			m_shotNodeX = m_nodeX;
			m_shotNodeZ = m_nodeZ;

			int lowNodeX = Math.max(0, m_nodeX-1);
			int highNodeX = Math.min(m_numX-1, m_nodeX+2);
			int minZ = Math.max(0, m_nodeZ-1);
			int maxZ = Math.min(m_numZ-1, m_nodeZ+2);

			for(int ix=lowNodeX; ix<=highNodeX; ++ix)
			{
				for(int iz=minZ; iz<=maxZ; ++iz)
				{
					float  avgSlow = 0.5f * (shotSlowness + m_slowness[ix][iz]);
					double dx = ix * m_node - m_shotX;
					double dz = iz * m_node - m_shotZ;

					double distance = Math.sqrt(1e-10 + dx*dx + dz*dz);
					double t = distance * avgSlow;
					m_time[ix][iz] = (float)t;
					m_fromNodeX[ix][iz] = ShotLocation;
					m_fromNodeZ[ix][iz] = ShotLocation;
				}
			}

			// Fills the seeded columns below the block from the row above, and above the block
			// from the row below.
			for(int iz=m_nodeZ-2; iz>=0; --iz)
			{
				for(int ix=lowNodeX; ix<=highNodeX; ++ix)
				{ if(iz < m_numZ) { m_time[ix][iz] = timeFromThreeHorz(ix, iz, 1); } }
			}

			for(int iz=m_nodeZ+3; iz<m_numZ; ++iz)
			{
				for(int ix=lowNodeX; ix<=highNodeX; ++ix)
				{ m_time[ix][iz] = timeFromThreeHorz(ix, iz, -1); }
			}

			for(int ix=lowNodeX; ix<=highNodeX; ++ix)
			{
				for(int iz=0; iz<m_numZ; ++iz) { }
			}

			// For example, a maximum offset of 5000 with node 25 gives 210 nodes, so the fired
			// range is the shot column plus or minus 410, clamped to the grid.
			int numNodes  = 10 + (int) (maxOffset / m_node);

			m_minFiredIndexX = Math.max(0, m_nodeX-numNodes - 200);
			m_maxFiredIndexX = Math.min(m_numX - 1, m_nodeX+numNodes + 200);

			//------------------  march outward from the shot, one column at a time.
			int crap = 0;

			// March right. The previous column is first made strictly increasing with fuzzify.
			// Each local minimum in it starts this column with a three-node stencil. From there,
			// corner stencils sweep up and down, keeping the smaller time, and each sweep stops
			// after passing a row that was a local maximum in the previous column.
			for(int ix=highNodeX+1; ix<=m_maxFiredIndexX; ++ix)
			{
				int dx = -1;
				fuzzify(ix+dx);

				for(int iz=0; iz<m_numZ; ++iz)
				{ m_nodeStatus[iz] = nodeStatus(ix, iz, dx); }

				int numMin = 0;
				for(int iz=0; iz<m_numZ; ++iz)
				{
					if(m_nodeStatus[iz] != -1)
					{ continue; }

					++numMin;
					m_time[ix][iz] = timeFromThreeVert(ix, iz, dx);

					for(int z2=iz-1; z2 >= 0; --z2)
					{
						if(ix == 3014 && iz == 46) { crap = 1; }
						float time = threePointCorner(ix, z2, dx, 1);
						if(time < m_time[ix][z2]) { m_time[ix][z2] = time; }
						if(m_nodeStatus[z2] == 1) { z2 = -1; }
					}

					for(int z2=iz+1; z2 < m_numZ; ++z2)
					{
						float time = threePointCorner(ix, z2, dx, -1);
						if(time < m_time[ix][z2]) { m_time[ix][z2] = time; }
						if(m_nodeStatus[z2] == 1) { z2 = 1000000; }
					}
				}

				if(numMin == 0)
				{
					System.out.println("nummin = 0");
				}

				// Nodes still unreached take the node below plus one vertical step. For example,
				// 40 plus 25 times 0.5 gives 52.5.
				for(int iz=1; iz<m_numZ; ++iz)
				{
					if(m_time[ix][iz] > 100000)
					{
						m_time[ix][iz] = m_time[ix][iz-1] + (float)m_node*m_slowness[ix][iz];
					}
				}

				int numBad = 0;
				for(int iz=0; iz<m_numZ; ++iz) { if(m_time[ix][iz] > 12000) { ++numBad; } }
			}

			// Mirror of the rightward march, moving left with the previous column at ix+1.
			for(int ix=lowNodeX-1; ix >= m_minFiredIndexX; --ix)
			{
				int dx = 1;
				fuzzify(ix+dx);

				for(int iz=0; iz<m_numZ; ++iz)
				{ m_nodeStatus[iz] = nodeStatus(ix, iz, dx); }

				int numMin = 0;
				for(int iz=0; iz<m_numZ; ++iz)
				{
					if(m_nodeStatus[iz] != -1)
					{ continue; }

					++numMin;
					m_time[ix][iz] = timeFromThreeVert(ix, iz, dx);

					for(int z2=iz-1; z2 >= 0; --z2)
					{
						float time = threePointCorner(ix, z2, dx, 1);
						if(time < m_time[ix][z2]) { m_time[ix][z2] = time; }
						if(m_nodeStatus[z2] == 1) { z2 = -1; }
					}

					for(int z2=iz+1; z2 < m_numZ; ++z2)
					{
						float time = threePointCorner(ix, z2, dx, -1);
						if(time < m_time[ix][z2]) { m_time[ix][z2] = time; }
						if(m_nodeStatus[z2] == 1) { z2 = 1000000; }
					}
				}

				if(numMin == 0)
				{
					System.out.println("nummin = 0");
				}

				for(int iz=1; iz<m_numZ; ++iz)
				{
					if(m_time[ix][iz] > 100000)
					{
						m_time[ix][iz] = m_time[ix][iz-1] + (float)m_node*m_slowness[ix][iz];
					}
				}

				int numBad = 0;
				for(int iz=0; iz<m_numZ; ++iz) { if(m_time[ix][iz] > 12000) { ++numBad; } }
			}

			// Reports to the error stream each fired column that still has a time above 12000.
			for(int ix=m_minFiredIndexX; ix<=m_maxFiredIndexX; ++ix)
			{
				int numBad = 0;
				for(int iz=0; iz<m_numZ; ++iz)
				{
					if(m_time[ix][iz] > 12000) {++numBad; }
				}

				if(numBad > 0)
				{
					System.err.println ("bad column, ix " + ix);
				}
			}

			// In the shot column, nodes outside the seed block point one row toward the shot row.
			for(int iz=0; iz<m_numZ; ++iz)
			{
				if(m_fromNodeX[m_shotNodeX][iz] == ShotLocation) { continue; }
				if(iz <= m_shotNodeZ)
				{
					m_fromNodeX[m_shotNodeX][iz] = m_shotNodeX;
					m_fromNodeZ[m_shotNodeX][iz] = iz+1;
				}
				else
				{
					m_fromNodeX[m_shotNodeX][iz] = m_shotNodeX;
					m_fromNodeZ[m_shotNodeX][iz] = iz-1;
				}
			}

			// Each column left of the shot points to the minimum-time node among rows iz-2 to iz+1
			// of the column to its right; the upper bound is excluded.
			int dx = 1;
			for(int ix=m_minFiredIndexX; ix<m_shotNodeX; ++ix)
			{
				for(int iz=0; iz<m_numZ; ++iz)
				{
					if(m_fromNodeX[ix][iz] == ShotLocation) { continue; }

					float  minTime = Float.MAX_VALUE;
					minZ = iz-2; maxZ = iz + 2;
					minZ = Math.max(0, minZ); maxZ = Math.min(m_numZ-1, maxZ);
					for(int zt=minZ; zt < maxZ; ++ zt)
					{
						float t = m_time[ix+dx][zt];
						if(t < minTime)
						{ minTime = t; m_fromNodeX[ix][iz] = ix+dx; m_fromNodeZ[ix][iz] = zt; }
					}
				}
			}

			// Mirror for columns right of the shot, pointing to the column on their left.
			dx = -1;
			for(int ix=m_maxFiredIndexX; ix> m_shotNodeX; --ix)
			{
				for(int iz=0; iz<m_numZ; ++iz)
				{
					if(m_fromNodeX[ix][iz] == ShotLocation) { continue; }

					float  minTime = Float.MAX_VALUE;
					minZ = iz-2; maxZ = iz + 2;
					minZ = Math.max(0, minZ); maxZ = Math.min(m_numZ-1, maxZ);
					for(int zt=minZ; zt < maxZ; ++ zt)
					{
						float t = m_time[ix+dx][zt];
						if(t < minTime)
						{ minTime = t; m_fromNodeX[ix][iz] = ix+dx; m_fromNodeZ[ix][iz] = zt; }
					}
				}
			}

			for(int ix=m_minFiredIndexX; ix<=m_maxFiredIndexX; ++ix)
			{
			}
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Updates node (ix,iz) from its diagonal (ix+dx, iz+dz), its horizontal neighbor in the
	 * previous column and its vertical neighbor in the same column. The vertical neighbor must be
	 * reached, or an exception is thrown. With all three it uses t = tDiag + sqrt(2(sh)^2 - (tHorz
	 * - tVert)^2). For example, s 0.5, h 25, tHorz = tVert = 10 and tDiag 5 give 5 + 17.68 =
	 * 22.68.
	 */
	protected float threePointCorner(int ix, int iz, int dx, int dz) throws Exception
	{
		try
		{
			int  x0 = ix + dx, z0 = iz + dz;
			int  x1 = ix + dx, z1 = iz + 0;
			int  x2 = ix + 0,  z2 = iz + dz;

			boolean  cornerOkay   = okay(x0, z0);
			boolean  okaySameZ    = okay(x1, z1);
			boolean  okaySameX    = okay(x2, z2);
			if( ! okaySameX) throw new Exception("!okaySameX");
			if(cornerOkay && okaySameZ)
			{
				double slow = 0.25  * (m_slowness[ix][iz] + m_slowness[x0][z0] + m_slowness[x1][z1]+ m_slowness[x2][z2]);
				double fc   = slow*slow*m_node*m_node*1.0;
				double dt   = m_time[x1][z1] - m_time[x2][z2];
				double temp = 2.0 * fc - dt*dt;
				if(temp <= 0)
				{ return m_time[x0][z0]; }
				return m_time[x0][z0] + (float)Math.sqrt(temp);
			}
			else
			if(cornerOkay && ! okaySameZ)
			{
				double slow = 0.3333333 * (m_slowness[ix][iz] + m_slowness[x0][z0] + m_slowness[x2][z2]);
				double fc   = slow*slow*m_node*m_node*1.0;
				double dt   = m_time[x0][z0] - m_time[x2][z2];
				double temp = fc - dt*dt;
				if(temp <= 0)
				{ return m_time[x2][z2]; }
				return m_time[x2][z2] + (float)Math.sqrt(temp);
			}

			// Without the diagonal, it takes a plain vertical step; for example, a mean slowness
			// of 0.5 and node 25 add 12.5.
			double  slow = 0.5  * (m_slowness[ix][iz] + m_slowness[x2][z2]);
			return (float)(1.0 * m_node * slow + m_time[x2][z2]);
		}
		catch(Exception ex)
		{ ExceptionMonitor.add(ex); throw ex; }
	}

	/**
	 * Computes node (ix,iz) from the previous column's nodes at iz-1, iz and iz+1, using the mean
	 * slowness of this node and those neighbors that were reached. With all three it uses tc +
	 * sqrt((sh)^2 - dt^2), where dt is half the top-bottom difference. For example, s 0.5, h 25,
	 * tc 100, top 104 and bottom 96 give 100 + 11.84. A negative radicand falls back to tc.
	 */
	protected float   timeFromThreeVert(int ix, int iz, int dx)
	{
		try
		{
			float   slowSum = m_slowness[ix][iz];
			int     slowCount = 1;
			boolean topValid = false, bottomValid = false, centerValid = false;
			if(okay(ix+dx, iz+1)) { topValid = true;    slowSum += m_slowness[ix+dx][iz+1]; ++slowCount; }
			if(okay(ix+dx, iz  )) { centerValid = true; slowSum += m_slowness[ix+dx][iz]; ++slowCount; }
			if(okay(ix+dx, iz-1)) { bottomValid = true; slowSum += m_slowness[ix+dx][iz-1]; ++slowCount; }
			float slowness = slowSum / slowCount;
			double fac      = slowness * slowness * m_node * m_node;

			// Without the center node, it takes a diagonal step of 1.41421 nodes from the bottom
			// neighbor, or from the top one if only that is reached.
			if( ! centerValid)
			{
				if(bottomValid)
					return (float)(m_time[ix+dx][iz-1] + slowness * 1.41421*m_node);
				else
				if(topValid)
					return (float)(m_time[ix+dx][iz+1]  + slowness * 1.41421*m_node);
				return Float.MAX_VALUE;
			}

			if(topValid && centerValid && bottomValid)
			{
				double dt = 0.5 * (m_time[ix+dx][iz+1] - m_time[ix+dx][iz-1]);
				double t  = m_time[ix+dx][iz] + Math.sqrt(fac - dt*dt);
				if(Double.isNaN(t)) { t = m_time[ix+dx][iz]; }
				return (float)t;
			}
			else
			if(topValid)
			{
				double dt = m_time[ix+dx][iz+1] - m_time[ix+dx][iz];
				double t  = m_time[ix+dx][iz] + Math.sqrt(fac - dt*dt);
				if(Double.isNaN(t)) { t = m_time[ix+dx][iz]; }
				return (float)t;
			}
			else
			if(bottomValid)
			{
				double dt = m_time[ix+dx][iz-1] - m_time[ix+dx][iz];
				double t = m_time[ix+dx][iz] + Math.sqrt(fac - dt*dt);
				if(Double.isNaN(t)) return m_time[ix+dx][iz];
				return (float)t;
			}
			return Float.MAX_VALUE;
		}
		catch(Exception ex)
		{ ExceptionMonitor.add(ex); return 1.0e10f; }
	}

	/**
	 * Vertical counterpart of timeFromThreeVert. It computes node (ix,iz) from the nodes at ix-1,
	 * ix and ix+1 in row iz+dz. All three use a central difference; otherwise it tries the left
	 * then the right one-sided difference. When the center node is missing, it takes the smaller
	 * diagonal step.
	 */
	protected float timeFromThreeHorz(int ix, int iz, int dz)
	{
		try
		{
			float   slowSum = m_slowness[ix][iz];
			int     slowCount = 1;
			boolean rightValid = false, leftValid = false, centerValid = false;
			if(okay(ix-1, iz+dz)) { leftValid = true;  slowSum += m_slowness[ix-1][iz+dz]; ++slowCount; }
			if(okay(ix,   iz+dz)) { centerValid = true; slowSum += m_slowness[ix][iz+dz]; ++slowCount; }
			if(okay(ix+1, iz+dz)) { rightValid = true;  slowSum += m_slowness[ix+1][iz+dz]; ++slowCount; }
			float slowness = slowSum / slowCount;
			double fac      = slowness * slowness * m_node * m_node;

			if( ! centerValid)
			{
				float  timeLeft = Float.MAX_VALUE, timeRight = Float.MAX_VALUE;
				if(leftValid)  { timeLeft  = m_time[ix-1][iz+dz] + (float)(m_node * 1.41421 * slowness); }
				if(rightValid) { timeRight = m_time[ix+1][iz+dz] + (float)(m_node * 1.41421 * slowness); }
				return Math.min(timeLeft, timeRight);
			}

			if(leftValid && centerValid && rightValid)
			{
				double dt = 0.5 * (m_time[ix+1][iz+dz] - m_time[ix-1][iz+dz]);
				double temp = fac - dt*dt;
				if(temp > 0)
					return (float)(m_time[ix][iz+dz] + Math.sqrt(temp));
				else
				{ return m_time[ix][iz+dz]; }
			}

			if(leftValid)
			{
				double dt   = m_time[ix][iz+dz] - m_time[ix-1][iz+dz];
				double temp = fac - dt*dt;
				if(temp > 0)
				{ return (float)(m_time[ix][iz+dz] + Math.sqrt(temp)); }
				else
				{ return m_time[ix][iz+dz]; }
			}

			if( ! rightValid) { return Float.MAX_VALUE; }
			{
				double dt   = m_time[ix+1][iz+dz] - m_time[ix][iz+dz];
				double temp = fac - dt*dt;
				if(temp > 0)
				{ return (float)(m_time[ix][iz+dz] + Math.sqrt(temp)); }
				else
				{ return m_time[ix][iz+dz]; }
			}
		}
		catch(Exception ex)
		{ ExceptionMonitor.add(ex); return 1.0e10f; }
	}

	/**
	 * A node counts as reached when it lies inside the grid and its time is below 1e6.
	 */
	protected boolean  okay(int ix, int iz)
	{
		try
		{
			if(ix < 0 || ix >= m_numX)
			{ return false; }
			if(iz < 0)
			{ return false; }
			if(iz >= m_numZ)
			{return false;}
			boolean okay = (m_time[ix][iz] < 1e6);
			if(okay) return true; return false;
		} catch(Exception ex) {ExceptionMonitor.add(ex); return false; } }

	/**
	 * Written by slowness() and read by callers immediately after it.
	 */
	protected int m_nodeX, m_nodeZ;

	/**
	 * Interpolates slowness with inverse-distance weights over the up to four grid nodes around
	 * the point. The 0.1 term keeps the weight finite on a node: there the weight is 0.316,
	 * against 0.004 for a node 25 away. The tiny s2 seed makes the result 0 instead of undefined
	 * when no corner lies in the grid.
	 */
	protected float slowness(double x, double z)
	{
		try
		{
			m_nodeX = (int)(x/m_node);
			m_nodeZ = (int)(z/m_node);

			double s1 = 0, s2 = 1.0e-20;
			for(int ix=m_nodeX; ix <= m_nodeX+1; ++ix)
			{
				for(int iz=m_nodeZ; iz<=m_nodeZ+1; ++iz)
				{
					if(ix >= m_numX || ix < 0 || iz < 0 || iz >= m_numZ) { continue; }
					double dx = ix*m_node - x;
					double dz = iz*m_node - z;
					double w  = 0.1 / Math.sqrt(0.1 + dx*dx + dz*dz);
					s1 += w * m_slowness[ix][iz];
					s2 += w;
				}
			}
			return (float)(s1/s2);
		}
		catch(Exception ex)
		{ ExceptionMonitor.add(ex); return 1; }
	}

	//==================  For Java2D paintable interface
	
	public static final int PlotMapView = 1000, PlotVelocity = 2000, PlotWeight = 2001, PlotError = 2002, PlotHitCount = 2003;

	/**
	 * Projects a plan point onto the line, giving R, and rounds it to the nearest column, clamped
	 * to the grid. For example, R 37.4 with node 25 gives (int)(0.5 + 1.496) = 1.
	 */
	public void convertCoords(double x, double y)
	{
		try
		{
			R    = Math.cos(m_angle) * (x - m_originX) + Math.sin(m_angle) * (y - m_originY);
			NodeX = (int)( 0.5 + R / m_node );
			NodeX = Math.max(NodeX, 0);
			NodeX = Math.min(NodeX, m_numX-1);
		}
		catch(Exception ex)
		{ ExceptionMonitor.add(ex); }
	}
	
	protected Range_Double m_velRange = new Range_Double();
    protected boolean      m_velPlotDirty = true;

	/**
	 * Fills one rectangle per node from row 0 up to each column's surface, centered on the node.
	 * Values other than velocity are shown only where hits exceed 0.5, and a rectangle is drawn
	 * only if the color wrapper accepts its value. Shots are then marked with crosses and
	 * receivers with small squares.
	 */
	protected void paintVelocity(Java2D_PaintParameter paintParameter, int supplementalData) { try
	{
		Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
		Java2D_Transform transform  = paintParameter.Transform;
		Graphics2D g2d = paintParameter.G2D;

		g2d.setStroke           (Tools_GraphicalObjectLibrary.Stroke_0);

		double scaleX = paintParameter.Transform.scaleX(); double shiftX = paintParameter.Transform.shiftX();
		double scaleY = paintParameter.Transform.scaleY(); double shiftY = paintParameter.Transform.shiftY();

		int    sizeX  = 1 + (int)(m_node * scaleX);
		// The Y scale is negated, so the height comes out positive when that scale is negative.
		int    sizeZ  = 1 + -(int)(m_node * scaleY);

		for(int ix=0; ix<m_numX; ++ix)
		{
			double x  = ix * m_node;
			int    x1 = (int)(scaleX * (x - 0.5 * m_node) + shiftX);
			double z1 = scaleY * (m_originZ - 0.5 * m_node) + shiftY;
			for(int iz=0; iz<=m_maxNode[ix]; ++iz)
			{
				double v = -9999999;
				if(supplementalData == PlotVelocity)
				{ v = m_velocity[ix][iz]; }
				else
				if(m_sumHits[ix][iz] > 0.5f)
				{
					if(supplementalData == PlotWeight) { v = m_sumWeight[ix][iz]; }
					if(supplementalData == PlotError)  { v = m_sumError[ix][iz]; }
					if(supplementalData == PlotHitCount)  { v = m_sumHits[ix][iz]; }
				}
				if(colorWrapper.valueOK(v))
				{
					g2d.setColor(colorWrapper.colorUsingValue(v));
					g2d.fillRect(x1, (int)z1, sizeX, sizeZ);
				}
				z1 += scaleY * m_node;
			}
		}

		m_velPlotDirty = false;
		g2d.setColor(Color.BLACK);
		for(Element e : m_shotHash.getValues())
		{
			int x1 = (int)(scaleX * e.X + shiftX);
			int z1 = (int)(scaleY * e.Z + shiftY);
			g2d.drawLine(x1, z1-1, x1, z1+1);
			g2d.drawLine(x1-1, z1, x1+1, z1);
		}

		for(Element e : m_recHash.getValues())
		{
			int x1 = (int)(scaleX * e.X + shiftX);
			int z1 = (int)(scaleY * e.Z + shiftY);
			g2d.drawRect(x1-1, z1-1, 3, 3);
		}
	}
	catch(Exception ex)
	{ ExceptionMonitor.add(ex); } }

	/**
	 * Only section plots report the dirty flag; the map view is never dirty.
	 */
	@Override public boolean Java2D_ImageContentsDirty(int supplementalData) { try
	{
		if(supplementalData < PlotVelocity) { return false; }
		return m_velPlotDirty;
	}
	catch(Exception ex)
	{ ExceptionMonitor.add(ex); return false; }
	}

	/**
	 * Level 0 is the only paint level, which Java2D_Paint checks.
	 */
	@Override public int Java2D_MaximumPaintLevel(int supplementalData) { return 0; }

	@Override public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) { try
	{
		if(paintParameter.PaintLevel != 0) { return; }

		Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
		Java2D_Transform transform  = paintParameter.Transform;
		Graphics2D g2d = paintParameter.G2D;

		g2d.setStroke           (Tools_GraphicalObjectLibrary.Stroke_0);

		if(supplementalData == PlotMapView)
		{
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_4);
			g2d.setColor(Color.BLUE);
			// Draws the grid line from its origin, along m_angle, for the length of its columns.
			double len = m_node * (m_numX - 1);
			paintParameter.drawLine(m_originX, m_originY, m_originX+len*Math.cos(m_angle), m_originY+len*Math.sin(m_angle));
			return;
		}

		if(supplementalData < PlotVelocity) { return; }

		paintVelocity(paintParameter, supplementalData);
		return;

	} catch(Exception ex) { ExceptionMonitor.add(ex); return; }
	}

	@Override public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
	{
	}

	/**
	 * The map view spans the line's two end points. The section spans 1.5 nodes below the first
	 * column and the base, and 3 nodes past the last column and the top.
	 */
	@Override public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) { try
	{
		if(supplementalData == PlotMapView)
		{
			double len = m_node * (m_numX - 1);
			rangeX.expandRange(m_originX); rangeX.expandRange(m_originX+len*Math.cos(m_angle));
			rangeY.expandRange(m_originY); rangeY.expandRange(m_originY+len*Math.sin(m_angle));
		}

		if(supplementalData >= PlotVelocity)
		{
			rangeX.expandRange(-1.5*m_node);
			rangeX.expandRange((m_numX+3)*m_node);
			rangeY.expandRange(m_originZ - 1.5*m_node);
			rangeY.expandRange(m_originZ + (m_numZ+3) * m_node);
		}
	}
	catch(Exception ex)
	{ ExceptionMonitor.add(ex); }
	}

	/**
	 * Uses the same node selection as paintVelocity, so the color range spans only values that can
	 * be drawn.
	 */
	@Override public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) { try
	{
		if(supplementalData >= PlotVelocity)
		{
			for(int x=0; x<m_numX; ++x)
			{
				for(int z=0; z<=m_maxNode[x]; ++z)
				{
					if(supplementalData == PlotVelocity)
					{ rangeC.expandRange(m_velocity[x][z]); }
					else
					if(m_sumHits[x][z] > 0.5f)
					{
						if(supplementalData == PlotWeight) { rangeC.expandRange(m_sumWeight[x][z]); }
						if(supplementalData == PlotError)  { rangeC.expandRange(m_sumError[x][z]); }
						if(supplementalData == PlotHitCount)  { rangeC.expandRange(m_sumHits[x][z]); }
					}
				}
			}
		}
	}
	catch(Exception ex)
	{ ExceptionMonitor.add(ex); }
	}
}
