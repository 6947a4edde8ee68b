package com.BrasaLin.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

//
//
//  Travel time computation using finite difference method.
//  Use the Eikonal equation.
//
public class TomoEikonal3DProfile_Anisotropy
		implements Java2D_PaintableInterface
{
	/**
	 * Grid is indexed [x][z]. x steps Size along the line from (x1,y1), and z steps Size from
	 * OriginZ. Only columns 0..MaxValidX are in use, while the arrays hold TotalNumX columns.
	 */
	public float 	Size;								// (positive!) grid size
	public float    Diagonal;                                                       // helper quantity: Size * sqrt (2).
	public float    SqrtTwo = (float) Math.sqrt (2.0);
	public float 	MaxHack = 3.4028235E37f;             // "almost" the maximum allowed value.

	// Geometry
	public double			OriginZ;							// Z origin
	public double			WorldX [], WorldY [];		// the origin points of the grid boxes along the line.
	public double   	Offset = 0.0;               // offset between shot & receiver
	public int 				NumZ;										// basic dimensions of model -- number of grids along depth axis.
	public int    	  TotalNumX;  		        // count of grids along the length of the line.
    public int        MaxValidX;                        // the max "valid" value of X (you really do not need the full array nearly all of the time!)

	// Model values
	// First index is "x", second index is "z"
	public float 		  Time [] [];				      // Computed traveltime (assuming point source) in ms
												                // NOT the receiver "arrival" time.
	public float    SlownessH [] [];           // -- horizontal (or parallel to layer) component of slowness (= 1 / velocity)
	public float 	  SlownessV [] [];	          // -- vertical (or perpendicular to layer) component of slowness (= 1 / velocity)

	public float    Weight [] [];

	// Surface Elevation
	public float 		GridZ [];							    // min Z of each 'line segment'
	public float 		Elevation [];		            // surface Z of each column


    // TRACE ROUTINES...
    public float    ReceiverTime = 0.0f;                                            // traveltime at the receiver
	public float    ShotWorldZ;

    public int      PathIndexX [], PathIndexZ []; // the indices of a given path.
    public int	NumPathPoints = 0;

    // THESE ARE "SCRATCH VARIABLES" ...
    protected boolean m_minimum [];

	// INTERPOLATION ROUTINES...
	public int LowerIndexX [], LowerIndexY [], UpperIndexX [], UpperIndexY [];                                          // indices to the four corner points.
	public float LowerWeightX [], LowerWeightY [], UpperWeightX [], UpperWeightY []; // inverse distances... helpful.
	public boolean LowerIndexValidX [], LowerIndexValidY [], UpperIndexValidX [], UpperIndexValidY [];          // valid indices for the four corner points (true-false).


	public TomoEikonal3DProfile_Anisotropy (double size , double originZ , int numZ)
	{
		try
		{
			NumZ = numZ;
			OriginZ = originZ; // "depth" where model starts...
			Size = (float) size;
			Diagonal = Size * SqrtTwo;
            // Columns allocated up front; setEndpoints raises this once MaxValidX reaches it.
            TotalNumX = 200; // initial size; grown by setEndpoints when a longer line is needed.

			allocateMemory ();
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add (ex);
		}
	}

	// this needs the receiver elevation!!
	public void setReceiver (float elev , float pickTime)	throws Exception	{
    }

	// basically works off of ShotZ.
	public void fireShot   (float z) throws Exception
	{
		try
		{
			// Times are reset only in columns 0..MaxValidX, so setEndpoints must come first.
			// Float.MAX_VALUE marks a cell not yet reached. Exceptions are logged and then
			// rethrown.
			ShotWorldZ = z;
            NumPathPoints = 0;

            //
            // initialize times...
            for (int ix=0;ix<=MaxValidX;ix++)
			{
			    for (int iz=0;iz<NumZ;iz++)
                {
                    Time [ix] [iz] = Float.MAX_VALUE;
                }
            }

			//
			// now do the first few columns, to get the Eikonal equation rolling.
			int maxCol = 3;
			firstFewColumns (z , maxCol);

            //
            // loop over all trace positions.
            for (int n=maxCol+1;n<=MaxValidX;n++)
			{
				updateColumn (n);
			}
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add (ex);
			throw ex;
		}
	}

	protected void updateColumn (int index) throws Exception
	{
		try
		{
			// This is a reference into Time, so the kick below changes the stored previous column.
			float priorTime [] = Time [index - 1];

			for (int n=0;n<NumZ;n++) m_minimum [n] = false;

			//
			// Hack -- if two times in a given master trace are too close, it will fail to identify the minimum point.
			// gently "kick" these apart.
            for (int n=0;n<NumZ - 1;n++)
			{
				// Near Float.MAX_VALUE, 0.0001f is far below float resolution, so equal unreached
				// neighbours stay equal.
				if (Math.abs (priorTime [n + 1] - priorTime [n]) < 0.0001f) priorTime [n + 1] = priorTime [n] - 0.0001f;
			}

			//
			// First make a list of all the minima.
            for (int n=1;n<NumZ - 1;n++)
			{
                // With <=, a flat run of equal times marks every cell of the run as a minimum.
                if (priorTime [n] <= priorTime [n + 1] && priorTime [n] <= priorTime [n - 1])
				{
					//
					// we found a minimum
					m_minimum [n] = true;
					updateVert (index , n);
				}
            }

			//
			// add the terminal points...
            if (priorTime [0] <= priorTime [1])
			{
                //
                // first point is forced to one side.
				m_minimum [0] = true;
				updateVert (index , 0);
            }
            
			if (priorTime [NumZ - 1] <= priorTime [NumZ - 2])
			{
				m_minimum [NumZ - 1] = true;
				updateVert (index , NumZ - 1);
			}

			//
			// going up --> dz=-1, going down --> dz=+1
			// note: "only two passes" are required
			for (int iter=1;iter<=2;iter++)
			{
				for (int z=1;z<NumZ;z++)
				{
					if (!m_minimum [z])
					{
						updateCorner (index , z , -1);
					}
				}
				for (int z=NumZ-2;z>=0;z--)
				{
					if (!m_minimum [z])
					{
						updateCorner (index , z , 1);
					}
				}
			}
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add (ex);
			throw ex;
		}
    }

    protected void updateVert (int x , int z)	throws Exception
	{
	}

    protected void updateCorner (int x , int z , int dz) throws Exception
	{
	}

	protected void firstFewColumns (float z , int maxIndex) throws Exception
	{
	}


	/////////////////////////////////////////////////////////////////
	//
	// Utility Routines
    public void allocateMemory ()
	{
		try
		{
            // Fresh zeroed arrays drop all contents of Time, slowness, Weight and the elevations.
            // The path arrays get twice the column count.
            WorldX = new double [TotalNumX];
            WorldY = new double [TotalNumX];
			Time = new float [TotalNumX] [NumZ];
            SlownessH = new float [TotalNumX] [NumZ];
            SlownessV = new float [TotalNumX] [NumZ];
			Weight = new float [TotalNumX] [NumZ];

    		GridZ = new float [TotalNumX];
			Elevation = new float [TotalNumX];
			
			m_minimum = new boolean [NumZ];

			LowerIndexValidX = new boolean [TotalNumX];
			LowerIndexValidY = new boolean [TotalNumX];
			UpperIndexValidX = new boolean [TotalNumX];
			UpperIndexValidY = new boolean [TotalNumX];

			LowerWeightX = new float [TotalNumX];
			LowerWeightY = new float [TotalNumX];
			UpperWeightX = new float [TotalNumX];
			UpperWeightY = new float [TotalNumX];
			LowerIndexX = new int [TotalNumX];
			LowerIndexY = new int [TotalNumX];
			UpperIndexX = new int [TotalNumX];
			UpperIndexY = new int [TotalNumX];
            PathIndexX = new int [2 * TotalNumX];
            PathIndexZ = new int [2 * TotalNumX];
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add (ex);
		}
	}

    public void setEndpoints (double x1 , double y1 , double x2 , double y2)
	{
		try
		{
            NumPathPoints = 0;
            MaxValidX = 0;

			double dx = (x2 - x1);
			double dy = (y2 - y1);
            // The tiny term keeps the square-root argument positive when the endpoints coincide.
            Offset = Math.sqrt (0.00001 + dx * dx + dy * dy);

			//
			if (Offset < 5.0)
			{
				return;
			}

			boolean test = false;
			if (Offset > 2000.0)
			{
				test = true;
			}

			// Example: Offset 1000 and Size 10 give num 102 and MaxValidX 103. That is 104
			// columns, about three cells past the far endpoint.
			int num = 2 + (int) (Offset / Size);
            MaxValidX = num + 1;

            //
            // safety check on memory!
            if (MaxValidX >= TotalNumX)
            {
                TotalNumX = MaxValidX + 50;
                allocateMemory ();
            }

            double cos = dx / Offset;
            double sin = dy / Offset;
            for (int n=0;n<=MaxValidX;n++)
            {
                // Column n lies n*Size from (x1,y1) along the line.
                WorldX [n] = x1 + cos * Size * n;
                WorldY [n] = y1 + sin * Size * n;
            }
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add (ex);
		}
	}  


	/////////////////////////////////////////////////////////////////
	//
	// Paint some stuff

	public static final int DrawVelocity = 1000;
	public static final int DrawTime = 1001;
	public static final int DrawWeight = 1002;

	@Override
	public boolean Java2D_ImageContentsDirty (int supplementalData)
	{
		return false;
	}

	@Override
	public int Java2D_MaximumPaintLevel (int supplementalData)
	{
		return 0;
	}

	@Override
	public void Java2D_Paint (Java2D_PaintParameter paintParameter , int supplementalData)
	{
		try
		{
			// Only level 0 is painted, matching Java2D_MaximumPaintLevel.
			if (paintParameter.PaintLevel != 0) return;
			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;
			g2d.setStroke (Tools_GraphicalObjectLibrary.Stroke_0);

			//
			double scaleX = transform.scaleX ();
			double shiftX = transform.shiftX ();
			double scaleY = transform.scaleY ();
			double shiftY = transform.shiftY ();
			// The extra pixel covers gaps left by truncating to int. abs is used because scaleY
			// may be negative.
			int pixX = 1 + (int) (scaleX * Size);
			int pixY = 1 + Math.abs ((int) (scaleY * Size));

			Color c = Color.BLACK;
			for (int ix=0;ix<=MaxValidX;ix++)
			{
				// Each filled cell starts half a cell before node ix and half a cell past depth
				// iz.
				double x = (Size * ix) - 0.5 * Size;
				int x1 = (int) (x * scaleX + shiftX);

				for (int iz=0;iz<NumZ;iz++)
				{
					double z = OriginZ + (Size * iz) + 0.5 * Size;
					int z1 = (int) (z * scaleY + shiftY);


					c = Color.WHITE;
					// Cells with slowness at or below 0.001 stay white, which keeps 1000/slowness
					// at most 1e6; a slowness of 0.5 gives 2000.
					if (supplementalData == DrawVelocity && SlownessV [ix] [iz] > 0.001f)
					{
						c = colorWrapper.colorUsingValue (1000.0 / SlownessV [ix] [iz]);
					}

					if (supplementalData == DrawTime)
					{
						c = colorWrapper.colorUsingValue (Time [ix] [iz]);
					}

					if (supplementalData == DrawWeight)
					{
						c = colorWrapper.colorUsingValue (Weight [ix] [iz]);
					}

					g2d.setColor (c);
					g2d.fillRect (x1 , z1 , pixX , pixY);
				}
			}

			g2d.setColor (Color.BLACK);
			for (int ix=0;ix<=MaxValidX;ix++)
			{
				for (int iz=0;iz<NumZ;iz++)
				{
					int x = (int) (scaleX * (ix * Size) + shiftX);
					int z = (int) (scaleY * (OriginZ + iz * Size) + shiftY);
					g2d.fillRect (x , z , 1 , 1);
				}
			}

			//
			// now the surface elevation...
			g2d.setColor (Color.BLACK);
			g2d.setStroke (Tools_GraphicalObjectLibrary.Stroke_2);
			for (int ix=1;ix<=MaxValidX;ix++)
			{
				int x1 = (int) (scaleX * ((ix - 1) * Size) + shiftX);
				int x2 = (int) (scaleX * ((ix) * Size) + shiftX);
				int z1 = (int) (scaleY * Elevation [ix - 1] + shiftY);
				int z2 = (int) (scaleY * Elevation [ix] + shiftY);
				g2d.drawLine (x1 , z1 , x2 , z2);
			}
			
			//
			// restore the default color and stroke.
			g2d.setColor (Color.BLACK);
			g2d.setStroke (Tools_GraphicalObjectLibrary.Stroke_1);			
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add (ex);
		}
	}

	@Override
	public void Java2D_PaintDatum (Java2D_PaintParameter paintParameter)
	{
	}

	@Override
	public void Java2D_RangeWorld (Range_Double rangeX , Range_Double rangeY , int supplementalData)
	{
		try
		{
        	// One cell of margin on every side: x runs from -Size to Size*(MaxValidX+1).
        	rangeX.expandRange (-Size);
        	rangeX.expandRange (Size + Size * MaxValidX);
        	rangeY.expandRange (OriginZ - Size);
        	rangeY.expandRange (OriginZ + NumZ * Size);            
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add (ex);
		}
	}

	@Override
	public void Java2D_RangeColor (Range_Double rangeC , int supplementalData)
	{
		try
		{
            for (int x=0;x<=MaxValidX;x++)
			{
                for (int z=0;z<NumZ;z++)
				{
					if (supplementalData == DrawTime)
					{
						rangeC.expandRange (Time [x] [z]);
					}
					if (supplementalData == DrawWeight)
					{
						rangeC.expandRange (Weight [x] [z]);
					}
					// Same 0.001 cutoff as in painting, so the color range matches the painted
					// cells.
					if (supplementalData == DrawVelocity && SlownessV [x] [z] > 0.001f)
					{
						rangeC.expandRange (1000.0 / SlownessV [x] [z]);
					}
				}
			}
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add (ex);
		}
	}    
}
