/*
 * Holds a depth grid laid along a straight map line, with columns Size apart along the line and
 * NumZ rows Size apart in depth from OriginZ. Each cell has time, slowness and weight values, and
 * each column has an elevation and a water-bottom depth. The constructors size every array through
 * allocateMemory. setEndpoints then sets MaxValidX for a given line and fills each column's world
 * coordinates, reallocating if the line needs more columns. Painting and range reporting walk
 * columns 0..MaxValidX, so they show just column 0 until setEndpoints has accepted a line.
 */
package com.BrasaLin.Refraction.FWI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class FwiModelProfile implements Java2D_PaintableInterface {



    public float						Size;
    public float						Diagonal;
    /**
     * Used for Diagonal, the diagonal length of a square Size-by-Size cell.
     */
    public float						SqrtTwo			= (float) Math.sqrt((double) 2);
    public float						MaxHack			= (float) 3.4028235E37;
    public double						OriginZ;


    public double[]						WorldX;
    public double[]						WorldY;
    /**
     * Straight-line distance between the endpoints last passed to setEndpoints; stays 0 until
     * then.
     */
    public double						Offset			= (double) 0;		 
    public int							NumZ;
    public int							TotalNumX;
    /**
     * Highest live column index for the current line; loops use <=, so MaxValidX + 1 columns are
     * used, and it must stay below TotalNumX.
     */
    public int							MaxValidX;
    /**
     * Per-cell arrays are indexed [column][depth row].
     */
    public float						Time[][];
    public float						Slowness[][];
    public float						GridZ[];
    public float						Elevation[];


    public boolean						ForceMarineSurvey = false;
    public float						WaterBottomZ[];
    public float						Weight[][];

	public boolean						m_minimum[];



    public float						ShotWorldZ;
    public int							PathIndexX[];
    public int							PathIndexZ[];
    public int							NumPathPoints	= 0;
    public int							LowerIndexX[];
    public int							LowerIndexY[];
    public int							UpperIndexX[];
    public int							UpperIndexY[];
    public float						LowerWeightX[];
    public float						LowerWeightY[];
    public float						UpperWeightX[];
    public float						UpperWeightY[];
    public boolean						LowerIndexValidX[];
    public boolean						LowerIndexValidY[];
    public boolean						UpperIndexValidX[];
    public boolean						UpperIndexValidY[];

	/**
	 * Passed as supplementalData to choose which per-cell array Java2D_Paint and Java2D_RangeColor
	 * use; any other value paints every cell white.
	 */
	public static final int				DrawVelocity = 1000;
	public static final int				DrawTime     = 1001;
	public static final int				DrawWeight   = 1002;



    /**
     * valuesDZ becomes the cell size in both directions; numX is the starting column capacity.
     */
    public FwiModelProfile(double valuesDZ, double originZ, int numZ, int numX) {
        try {
			NumZ = numZ;
            OriginZ = originZ;
            Size = (float) valuesDZ;
            Diagonal = Size * SqrtTwo;
            TotalNumX = numX;
            allocateMemory();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    /**
     * Same as the other constructor but starts with room for 200 columns.
     */
    public FwiModelProfile(double valuesDZ, double originZ, int numZ) {
        try {
			NumZ = numZ;
            OriginZ = originZ;
            Size = (float) valuesDZ;
            Diagonal = Size * SqrtTwo;
            TotalNumX = 200;
			allocateMemory();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


	/**
	 * Replaces every array with new zero-filled ones sized from TotalNumX and NumZ, so all earlier
	 * contents are lost; setEndpoints calls it again when a line needs more columns.
	 */
	public void allocateMemory() {
		try {
			WorldX= new double[TotalNumX];
			WorldY= new double[TotalNumX];
			Time= new float[TotalNumX][NumZ];
			Slowness= new float[TotalNumX][NumZ];
			Weight= new float[TotalNumX][NumZ];
			GridZ= new float[TotalNumX];
			Elevation= new float[TotalNumX];
			WaterBottomZ= new float[TotalNumX];
			m_minimum= new boolean[NumZ];
			LowerIndexValidX= new boolean[TotalNumX];
			LowerIndexValidY= new boolean[TotalNumX];
			UpperIndexValidX= new boolean[TotalNumX];
			UpperIndexValidY= new boolean[TotalNumX];
			LowerWeightX= new float[TotalNumX];
			LowerWeightY= new float[TotalNumX];
			UpperWeightX= new float[TotalNumX];
			UpperWeightY= new float[TotalNumX];
			LowerIndexX= new int[TotalNumX];
			LowerIndexY= new int[TotalNumX];
			UpperIndexX= new int[TotalNumX];
			UpperIndexY= new int[TotalNumX];
           
			PathIndexX= new int[2*TotalNumX];
			PathIndexZ= new int[2*TotalNumX];
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


    public void setEndpoints(double x1, double y1, double x2, double y2) {
        try {
            {
                {
                    // Reset first, so a rejected line leaves only column 0 in use.
                    NumPathPoints = 0;
                    MaxValidX = 0;
                    double dx = x2 - x1;
                    double dy = y2 - y1;
                    // The small constant keeps Offset above zero when both endpoints coincide.
                    Offset = Math.sqrt(1e-05 + dx * dx + dy * dy);
                    // Endpoints closer than 5 units are rejected, leaving MaxValidX at 0 and
                    // WorldX/WorldY unchanged.
                    if (Offset < 5.0D) {
                        return;
                    }
                    boolean test = false;
                    if (Offset > 2000.0D) {
                        test = true;
                    }
                    // Example: Offset 1000 and Size 25 give num = 2 + 40 = 42 and MaxValidX = 43,
                    // so the last column lies at 1075, past the far endpoint.
                    int num = 2 + (int) (Offset / (double) Size);
                    MaxValidX = num + 1;
                    // Index MaxValidX is written below, which needs TotalNumX > MaxValidX. Growing
                    // to MaxValidX + 50 reallocates and zeroes all slowness, time, elevation and
                    // weight data.
                    if (MaxValidX >= TotalNumX) {
                        TotalNumX = MaxValidX + 50;
                        allocateMemory();
                    }
                    double cos = dx / Offset;
                    double sin = dy / Offset;
                    // Columns are placed every Size units from (x1, y1) along the unit direction
                    // (cos, sin).
                    for (int n = 0; n <= MaxValidX; n++) {
                        WorldX[n] = x1 + cos * (double) Size * n;
                        WorldY[n] = y1 + sin * (double) Size * n;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    
	@Override 
	public boolean Java2D_ImageContentsDirty(int supplementalData) {
		return false; 
	}


	@Override 
	public int Java2D_MaximumPaintLevel(int supplementalData) {
		return 0; 
	}


	@Override
	public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
		try {
			//	paint all colors
			if (paintParameter.PaintLevel != 0) return;
			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);
			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();
			// One pixel is added so that neighbouring cells overlap rather than leave gaps; abs is
			// needed because scaleY can be negative.
			int pixX = 1+	(int) (scaleX * (double) Size);
			int pixY = 1+Math.abs(	(int) (scaleY * (double) Size));
			Color c = Color.BLACK;
			for (int ix = 0; ix <= MaxValidX; ix++) {
				// The horizontal axis is along-line distance ix * Size, not WorldX; the cell is
				// centred on that distance, so column 0 spans -Size/2 to Size/2.
				double x = (double) Size * ix - (double) 0.5F * Size;
				int x1 =	 (int) (x * scaleX + shiftX);
				for (int iz = 0; iz < NumZ; iz++) {
					// The rectangle's anchor is half a cell below row iz's depth, OriginZ + iz *
					// Size.
					double z = OriginZ + (double) Size * iz + (double) 0.5F * Size;
					int z1 =	 (int) (z * scaleY + shiftY);
					c = Color.WHITE;
					// Velocity is shown as 1000 / slowness, so slowness 0.5 gives 2000; slowness
					// of 0.001 or below stays white instead of mapping to a huge value.
					if (supplementalData == DrawVelocity && Slowness[ix][iz] > 0.001f) c = colorWrapper.colorUsingValue(1000. / Slowness[ix][iz]);
					if (supplementalData == DrawTime) c = colorWrapper.colorUsingValue(Time[ix][iz]);
					if (supplementalData == DrawWeight) c = colorWrapper.colorUsingValue(Weight[ix][iz]);
					g2d.setColor(c);
					g2d.fillRect(x1, z1, pixX, pixY);
				}
			}
			g2d.setColor(Color.BLACK);
			//	paint the surface elevation
			g2d.setColor(Color.BLACK);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
			// Each segment joins column ix - 1 to column ix, so the loop starts at 1; elevation is
			// mapped with the same Y transform as depth.
			for (int ix = 1; ix <= MaxValidX; ix++) {
				int x1 = (int) (scaleX * ((ix - 1) * Size) + shiftX);
				int x2 = (int) (scaleX * (ix * Size) + shiftX);
				int z1 = (int) (scaleY * Elevation[ix - 1] + shiftY);
				int z2 = (int) (scaleY * Elevation[ix] + shiftY);
				g2d.drawLine(x1, z1, x2, z2);
			}
			//	paint the water bottom
			if (ForceMarineSurvey) {
				// The water bottom is drawn only for a forced marine survey, using the same
				// segment scheme as the elevation.
				g2d.setColor(Color.BLACK);
				g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
				for (int ix = 1; ix <= MaxValidX; ix++) {
					int x1 = (int) (scaleX * ((ix - 1) * Size) + shiftX);
					int x2 = (int) (scaleX * (ix * Size) + shiftX);
					int z1 = (int) (scaleY * WaterBottomZ[ix - 1] + shiftY);
					int z2 = (int) (scaleY * WaterBottomZ[ix] + shiftY);
					g2d.drawLine(x1, z1, x2, z2);
				}
			}
			// Leaves the shared Graphics2D black with Stroke_1 after this painting.
			g2d.setColor(Color.BLACK);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	@Override 
	public void	Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
	}


	@Override
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
		try {
			// Extent is one cell beyond columns 0..MaxValidX horizontally, and from one cell above
			// OriginZ to the bottom of the last row vertically.
			rangeX.expandRange(-Size);
			rangeX.expandRange(Size + Size * MaxValidX);
			rangeY.expandRange(OriginZ - Size);
			rangeY.expandRange(OriginZ + NumZ * Size);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	@Override 
	public void	Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
		try {
			// Uses the same value selection as Java2D_Paint, including the skipped small slowness,
			// so the color scale covers exactly the painted values.
			for (int x = 0; x <= MaxValidX; x++) {
				for (int z = 0; z < NumZ; z++) {
					if (supplementalData == DrawTime ) rangeC.expandRange(Time[x][z]);
					if (supplementalData == DrawWeight ) rangeC.expandRange(Weight[x][z]);
					if (supplementalData == DrawVelocity && Slowness[x][z] > 0.001f) rangeC.expandRange(1000./Slowness[x][z]);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}



}
