/*
 * Writes a TomoEikonal3D model to a little-endian binary file. The file holds an id and version,
 * the number of int and double descriptor entries, those descriptors, then four 3D and three 2D
 * float arrays. The enums serve only as slot indices, and each Total ordinal gives its count: 5
 * ints, 7 doubles. One ByteBuffer sized for a full 3D array is reused by every write, which fills
 * it from offset 0 and writes out just that prefix.
 */
package com.BrasaLin.Refraction.Tomography;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TomoEikonal3D_XtGeoConnection 
{
    protected enum Grid3DDescriptorInt
    {
        gdi_NodeCountX,
        gdi_NodeCountY,
        gdi_NodeCountZ,
        gdi_VolumeCount,
        gdi_MembraneCount,
        gdi_Total
    };

    protected enum Grid3DDescriptorDouble
    {
        gdd_OriginX,
        gdd_OriginY,
        gdd_OriginZ,
        gdd_NodeSpacingX,
        gdd_NodeSpacingY,
        gdd_NodeSpacingZ,
        gdd_Angle,
        gdd_Total
    };

    
    
    /**
     * x runs fastest, then y, then z, so node (x,y,z) sits at byte 4*(x + nx*(y + ny*z)) of its
     * block; with nx 10 and ny 20, node (2,3,1) is at 928. Failures are printed and rethrown
     * unchecked.
     */
    protected static void saveArray3D( RandomAccessFile raf, float[][][] array, ByteBuffer buff, int nx, int ny, int nz )
    {
    	try
    	{
    		int off = 0;
    		
    		for ( int z = 0; z < nz; z++ )
    		{
    			for ( int y = 0; y < ny; y++ )
    			{
    				for ( int x = 0; x < nx; x++ )
    				{
    					// writes the array value of the node
    					float val = array[x][y][z];
    					// Node (2,3,1) is taken from array[2][3][1].
    					buff.putFloat( off, val );
    					off += 4;
    				}
    			}
    		}
    		
    		raf.write( buff.array(), 0, off );
    	}
    	catch ( Exception error )
    	{
    		error.printStackTrace();
    		throw new RuntimeException( error );
    	}
    }
    
    /**
     * Same layout, but each double is narrowed to a 4-byte float.
     */
    protected static void saveArray3D( RandomAccessFile raf, double[][][] array, ByteBuffer buff, int nx, int ny, int nz )
    {
    	try
    	{
    		int off = 0;
    		
    		for ( int z = 0; z < nz; z++ )
    		{
    			for ( int y = 0; y < ny; y++ )
    			{
    				for ( int x = 0; x < nx; x++ )
    				{
    					// writes the array value of the node
    					float val = (float)array[x][y][z];
    					
    					buff.putFloat( off, val );
    					off += 4;
    				}
    			}
    		}
    		
    		raf.write( buff.array(), 0, off );
    	}
    	catch ( Exception error )
    	{
    		error.printStackTrace();
    		throw new RuntimeException( error );
    	}
    }

    /**
     * nx*ny floats, x fastest then y.
     */
    protected static void saveArray2D( RandomAccessFile raf, float[][] array, ByteBuffer buff, int nx, int ny )
    {
    	try
    	{
    		int off = 0;
    		
    		for ( int y = 0; y < ny; y++ )
    		{
    			for ( int x = 0; x < nx; x++ )
    			{
    				buff.putFloat( off, array[x][y] );
    				off += 4;
    			}
    		}
    		
    		raf.write( buff.array(), 0, off );
    	}
    	catch ( Exception error )
    	{
    		error.printStackTrace();
    		throw new RuntimeException( error );
    	}
    }

    public static void saveTomoEikonal3D( TomoEikonal3D model, String fileName ) throws Exception
    {
    	try
    	{
            RandomAccessFile raf = new RandomAccessFile( fileName, "rw" );

    		
    		int nx = model.numX();
    		int ny = model.numY();
    		int nz = model.numZ();
    		// The long product cannot overflow int before the check.
    		long numNodes = (long)nx * ny * nz;
    		
            // Keeps 4*numNodes at most 2,000,000,000, within int range for the cast and
            // allocation.
            if ( numNodes > 500000000 )
                throw new Exception( "Limit 500,000,000 nodes" );
    		
         	ByteBuffer buff = ByteBuffer.allocate( (int)(4 * numNodes) );
         	// Set before any put so every value below is little-endian.
         	buff.order( ByteOrder.LITTLE_ENDIAN );

    		int id = 0x1e903c;
      		int version = 1000;
    		
    		
    		buff.putInt( 0, id );
    		buff.putInt( 4, version );
    		raf.write( buff.array(), 0, 8 );
    		
    		if ( version == 1000 )
    		{
       			// Entry counts for the descriptors that follow: 5 ints, then 7 doubles.
       			buff.putInt( 0, Grid3DDescriptorInt.gdi_Total.ordinal() );
       			buff.putInt( 4, Grid3DDescriptorDouble.gdd_Total.ordinal() );

       			raf.write( buff.array(), 0, 8 );
        		
        		// Match the four 3D and three 2D arrays written below.
        		int numVolumes = 4;
        		int numMembranes = 3;

           		buff.putInt( 4 * Grid3DDescriptorInt.gdi_NodeCountX.ordinal(), nx );
           		buff.putInt( 4 * Grid3DDescriptorInt.gdi_NodeCountY.ordinal(), ny );
           		buff.putInt( 4 * Grid3DDescriptorInt.gdi_NodeCountZ.ordinal(), nz );
           		buff.putInt( 4 * Grid3DDescriptorInt.gdi_VolumeCount.ordinal(), numVolumes );
           		buff.putInt( 4 * Grid3DDescriptorInt.gdi_MembraneCount.ordinal(), numMembranes );
           		

            	// 20 bytes; with the 16 before and 56 after, the header is 92 bytes before the
            	// first array.
            	raf.write( buff.array(), 0, 4 * Grid3DDescriptorInt.gdi_Total.ordinal() );
            	
           		buff.putDouble( 8 * Grid3DDescriptorDouble.gdd_OriginX.ordinal(), model.originX() );
           		buff.putDouble( 8 * Grid3DDescriptorDouble.gdd_OriginY.ordinal(), model.originY() );
           		buff.putDouble( 8 * Grid3DDescriptorDouble.gdd_OriginZ.ordinal(), model.originZ() );
           		buff.putDouble( 8 * Grid3DDescriptorDouble.gdd_NodeSpacingX.ordinal(), model.binSizeHorz() );
           		// X and Y spacing both take the single horizontal bin size.
           		buff.putDouble( 8 * Grid3DDescriptorDouble.gdd_NodeSpacingY.ordinal(), model.binSizeHorz() );
           		buff.putDouble( 8 * Grid3DDescriptorDouble.gdd_NodeSpacingZ.ordinal(), model.binSizeVert() );
           		buff.putDouble( 8 * Grid3DDescriptorDouble.gdd_Angle.ordinal(), model.inlineAngle() );
           		
            	raf.write( buff.array(), 0, 8 * Grid3DDescriptorDouble.gdd_Total.ordinal() );

           		// Block order: slowness, count, error, weight, then surface elevation, surface
           		// grid z, water-bottom elevation.
           		saveArray3D( raf, model.slowness(), buff, nx, ny, nz );
           		saveArray3D( raf, model.count(), buff, nx, ny, nz );
           		saveArray3D( raf, model.error(), buff, nx, ny, nz );
           		saveArray3D( raf, model.weight(), buff, nx, ny, nz );

           		saveArray2D( raf, model.surfaceElevation(), buff, nx, ny );
           		saveArray2D( raf, model.surfaceGridZ(), buff, nx, ny );
           		saveArray2D( raf, model.waterBottomElevation(), buff, nx, ny );
    		}
    		

    		raf.close();
    		// Drops the large buffer and requests a garbage collection.
    		buff = null;
    		System.gc();
    	}
    	catch ( Exception error )
    	{
    		error.printStackTrace();
    		// Rethrown after printing so callers see the failure.
    		throw error;
    	}
    }
}
