/*
 * Smooths a 2D float array in place with a moving average over a square window clipped at the
 * array edges. The input is first copied into a reusable buffer, so each average uses unsmoothed
 * values. The buffer is reallocated only when the array size changes.
 */
package com.SoldeBex.Math;

public class GridSmoother{

    protected float[][] m_temp= new float[3][3];

    public void smooth( float[][] arr, int radius)
    {

        try{

            int nx= arr.length;
            int ny= arr[ 0].length;

            // Only row 0 is measured, so rows are taken to share one length.
            boolean realloc= (nx!= m_temp.length ||
                ny!= m_temp[ 0].length);

            if( realloc){

                m_temp= new float[ nx][ ny];

            }

            for( int x= 0; x< nx; x++)
            {

                for( int y= 0; y< ny; y++)
                {

                    m_temp[ x][ y]= arr[ x][ y];

                }

            }

            for( int x= 0; x< nx; x++)
            {

                for( int y= 0; y< ny; y++)
                {

                    // Window of radius cells on each side, cut at the borders. With radius 1, a
                    // corner cell averages 4 cells and an interior cell averages 9. Radius 0
                    // leaves the values unchanged.
                    int minx= Math.max( x- radius, 0);
                    int maxx= Math.min( x+ radius, nx- 1);

                    int miny= Math.max( y- radius, 0);
                    int maxy= Math.min( y+ radius, ny- 1);

                    float sum1= 0;
                    int sum2= 0;
                    for( int x1= minx; x1<= maxx; x1++)
                    {

                        for( int y1= miny; y1<= maxy; y1++)
                        {

                            sum1+= m_temp[ x1][ y1];
                            sum2++;

                        }

                    }
                    
                    arr[ x][ y]= sum1/ (float) sum2;

                }

            }

        }catch( Exception error){

            error.printStackTrace();

        }
        
    }

}
