/*
 * Builds a vertical profile grid between two map points: horizontal nodes are placed along the
 * line from (x1,y1) toward (x2,y2) at the horizontal spacing, and depth nodes start at originZ at
 * the vertical spacing. Named 2-D float arrays, sized by horizontal capacity and depth node count,
 * are created on request and cached in a map. Changing either spacing or the depth count, or
 * outgrowing the horizontal capacity, clears that map, so later requests get fresh zeroed arrays.
 * setNodeSpacing must run before setEndPointCoords, because the horizontal node count is derived
 * from the spacing.
 */
package com.SoldeBex.Data.Model;

import java.util.HashMap;
import java.util.Set;

public class Model3D_Profile_VariableZ
{
	protected double m_preferredNodeSpacingZ;
	public double preferredNodeSpacingZ(){ return m_preferredNodeSpacingZ;}
	protected double m_preferredNodeSpacingH;
	public double preferredNodeSpacingH(){ return m_preferredNodeSpacingH;}
	public void setPreferredNodeSpacingZ( double value ){ m_preferredNodeSpacingZ=value;}
	public void setPreferredNodeSpacingH( double value ){ m_preferredNodeSpacingH=value;}
	public Model3D_Profile_VariableZ()
	{
		m_preferredNodeSpacingZ=10.0;
		m_preferredNodeSpacingH=10.0;
	}

	protected boolean m_forceSameNodeSpacing=false;
	public void setForceSameNodeSpacing( boolean value ){m_forceSameNodeSpacing=value;}
	public boolean forceSameNodeSpacing(){ return m_forceSameNodeSpacing;}	
	
	protected double m_originZ=0.0;
	public double originZ(){ return m_originZ; }
	/**
	 * Spacings actually used for the grid; the preferred spacings above do not feed into them in
	 * this class.
	 */
	protected double m_nodeSpacingH=25.0;
	protected double m_nodeSpacingZ=25.0;
	public double nodeSpacingH(){ return m_nodeSpacingH; }
	public double nodeSpacingZ(){ return m_nodeSpacingZ; }
	/**
	 * Allocated horizontal capacity, not the used count NumNodesH; starting at 1 means the first
	 * setEndPointCoords call always allocates, since NumNodesH is at least 2.
	 */
	protected int m_nodeCountH=1;
	protected int m_nodeCountZ=1;
	public void setNodeSpacing( double value1, double value2) 
	{ 
		// the inputs ARE in H/Z order
		value1=Math.max( value1, 1.0);
		value2=Math.max( value2, 1.0);
		// Cached arrays are dropped only when a spacing moves by more than 0.01, so tiny
		// floating-point differences keep them.
		if( Math.abs(value1-m_nodeSpacingH)>0.01 || Math.abs(value2-m_nodeSpacingZ)>0.01)
		{
			freeMemory();
		}
		m_nodeSpacingH=value1;
		m_nodeSpacingZ=value2;
	}
	public int nodeCountZ(){ return m_nodeCountZ; }
	public void setNodeCountZ( int value)
	{
		// At least two depth nodes, so prepZ always has one interval to interpolate across.
		value=Math.max( value, 2);
		if( m_nodeCountZ!=value)
		{
			freeMemory();
		}
		m_nodeCountZ = value;
		// The Z index and weight arrays are reallocated, and so zeroed, only when their length no
		// longer matches.
		if(LowerIndexZ.length!=m_nodeCountZ)
		{
			LowerIndexZ = new int[m_nodeCountZ];
			UpperIndexZ = new int[m_nodeCountZ];
			LowerWeightZ = new float[m_nodeCountZ];
			UpperWeightZ = new float[m_nodeCountZ];
		}
		
	}
	public void setOriginZ( double value ){ m_originZ=value;}
	public int[] LowerIndexZ=new int[3];
	public int[] UpperIndexZ=new int[3];
	public float[] LowerWeightZ=new float[3];
	public float[] UpperWeightZ=new float[3];
	public int[] LowerIndexX=new int[3];
	public int[] UpperIndexX=new int[3];
	public float[] LowerWeightX=new float[3];
	public float[] UpperWeightX=new float[3];
	public int[] LowerIndexY=new int[3];
	public int[] UpperIndexY=new int[3];
	public float[] LowerWeightY=new float[3];
	public float[] UpperWeightY=new float[3];
	public double[] X;
	public double[] Y;
	public int NumNodesH;
	protected double m_x1,m_y1,m_x2,m_y2,m_azimuth,m_offset;
	protected int m_maximumIndexH;
	public int maximumIndexH(){ return m_maximumIndexH;}
	public double x1(){ return m_x1;}
	public double y1(){ return m_y1;}
	public double x2(){ return m_x2;}
	public double y2(){ return m_y2;}
	public double offset(){ return m_offset;}
	public double azimuth(){ return m_azimuth;}
	public void setEndPointCoords( double x1, double y1, double x2, double y2 )
	{
		try
		{
			m_x1=x1;
			m_y1=y1;
			m_x2=x2;
			m_y2=y2;
			double dx=x2-x1;
			double dy=y2-y1;
			m_offset=Math.sqrt(1e-20+dx*dx+dy*dy);//keeps the offset non-zero
			m_azimuth=Math.atan2(dy,dx);
			// One node per full spacing plus two. For example, offset 1000 and spacing 25 give
			// 2+40 = 42 nodes, and the last one sits at 1025, past the end point.
			NumNodesH = 2+(int)(m_offset /m_nodeSpacingH);
			if( NumNodesH >= m_nodeCountH)
			{
				// handles first item and resets
				freeMemory();
				// Twenty spare slots let slightly longer profiles reuse the arrays; the capacity
				// is also the first dimension of every new data array.
				m_nodeCountH = NumNodesH+20;
				X = new double[m_nodeCountH];
				Y = new double[m_nodeCountH];
				LowerIndexX = new int[m_nodeCountH];
				UpperIndexX = new int[m_nodeCountH];
				LowerIndexY = new int[m_nodeCountH];
				UpperIndexY = new int[m_nodeCountH];
				LowerWeightX = new float[m_nodeCountH];
				UpperWeightX = new float[m_nodeCountH];
				LowerWeightY = new float[m_nodeCountH];
				UpperWeightY = new float[m_nodeCountH];
			}
			for(int n=0;n<NumNodesH;n++)
			{
				// Nodes step from (x1,y1) along the azimuth, so node n lies n spacings from the
				// start point.
				X[n] = x1 + n*m_nodeSpacingH*Math.cos(m_azimuth);
				Y[n] = y1 + n*m_nodeSpacingH*Math.sin(m_azimuth);
			}
			// last node index that lies within the profile
			m_maximumIndexH=NumNodesH-1;
			double temp=m_maximumIndexH*m_nodeSpacingH;
			// Steps back until the node lies at least a tenth of a spacing short of the end. With
			// offset 1000 and spacing 25: 41 gives 1025 and 40 gives 1000, both above 997.5, so
			// the maximum index becomes 39.
			while( temp>m_offset-0.1*m_nodeSpacingH )
			{
				m_maximumIndexH--;
				temp=m_maximumIndexH*m_nodeSpacingH;
			}
		}
		catch(Exception error)
		{
			// Errors are only printed, so fields set before the failure keep their new values.
			error.printStackTrace();
		}
	}
	protected void freeMemory()
	{
		try
		{
			m_hash.clear();
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}		
	}
	/**
	 * Named arrays keyed by caller-chosen names; freeMemory empties it, so references taken
	 * earlier are no longer held here.
	 */
	protected HashMap<String,float[][]> m_hash=new HashMap<>();
	protected int m_lowerIndex,m_upperIndex;
	protected float m_lowerWeight,m_upperWeight;
	public float[][] getDataArray( String name ) throws Exception
	{
		try
		{
			// Each array is sized from the counts at creation time and returned unchanged for the
			// same name until the map is cleared.
			if( !m_hash.containsKey(name) )
			{
				m_hash.put(name, new float[m_nodeCountH][m_nodeCountZ]);
			}
			return m_hash.get(name);
		}
		catch( Exception error)
		{
			error.printStackTrace();
			throw error;
		}
	}
	public void removeDataArray( String name )
	{
		try
		{
			if( m_hash.containsKey(name) )
			{
				m_hash.remove(name);
			}
		}
		catch( Exception error)
		{
			error.printStackTrace();
		}		
	}
	public Set<String> getDataNames()
	{
		// Live key view of the map, so it changes as arrays are added, removed or cleared.
		return m_hash.keySet();
	}
	// linear interpolation indices and weights for depth z
	protected void prepZ( double z)
	{
		try
		{
			// Depths at or above the origin take node 0 with full weight.
			if( z<=m_originZ)
			{
				m_lowerIndex=0;
				m_upperIndex=0;
				m_lowerWeight=1.0f;
				m_upperWeight=0.0f;
				return;
			}
			// With origin 0, spacing 25 and 40 nodes, z=60 gives lower 2 and upper 3; lowerZ is
			// 50, so the upper weight is 0.4 and the lower weight 0.6.
			m_lowerIndex= (int)((z-m_originZ)/m_nodeSpacingZ);
			// Depths at or past the last node are clamped; with 40 nodes, z=975 gives index 39 and
			// takes node 39 alone.
			if( m_lowerIndex>=m_nodeCountZ-1)
			{
				m_lowerIndex=m_nodeCountZ-1;
				m_upperIndex=m_nodeCountZ-1;
				m_lowerWeight=1.0f;
				m_upperWeight=0.0f;
				return;
			}
			m_upperIndex=m_lowerIndex+1;
			double lowerZ = m_originZ+m_lowerIndex*m_nodeSpacingZ;
			m_upperWeight = (float)((z-lowerZ)/m_nodeSpacingZ );
			m_lowerWeight = 1.0f-m_upperWeight;
		} 
		catch (Exception error) 
		{
			error.printStackTrace();
		}
	}
	public void propagate_RayTracing( double zOld, double zNew ) throws Exception
	{
		try
		{
			// Only zOld is processed; the result stays in the lower/upper index and weight fields.
			prepZ(zOld);
		} 
		catch (Exception error) 
		{
			error.printStackTrace();
			throw error;
		}
		
	}		
}
