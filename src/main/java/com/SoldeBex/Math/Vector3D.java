/*
 * A mutable 3D vector whose operations write their result into the vector itself.
 */
package com.SoldeBex.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

public class Vector3D{

    public double X= 0;
    public double Y= 0;
    public double Z= 0;

    public void set( double x, double y, double z){

        X= x;
        Y= y;
        Z= z;

    }

    /**
     * Scales the vector to unit length. Vectors whose squared length is below 1e-20 are left
     * unchanged, which avoids dividing by a near-zero length.
     */
    public void normalize()
    {

        try{

            double lensq= X* X+ Y* Y+ Z* Z;

            if( lensq< 0.00000000000000000001)
            {

                return;

            }

            double len= Math.sqrt( lensq);

            X/= len;
            Y/= len;
            Z/= len;

        }catch( Exception ex){

            ExceptionMonitor.add( ex);

        }

    }

    /**
     * Stores v1 × v2 in this vector, e.g. X axis × Y axis gives the Z axis (0,0,1).
     */
    public void crossProduct( Vector3D v1, Vector3D v2)
    {

        try{

            X= (v1.Y* v2.Z)- (v1.Z* v2.Y);
            Y= (v1.Z* v2.X)- (v1.X* v2.Z);
            Z= (v1.X* v2.Y)- (v1.Y* v2.X);

        }catch( Exception ex){

            ExceptionMonitor.add( ex);

        }

    }

    public void dotProduct( Vector3D v1, Vector3D v2)
    {

        try{

            X= (v1.X* v2.X);
            Y= (v1.Y* v2.Y);
            Z= (v1.Z* v2.Z);

        }catch( Exception ex){

            ExceptionMonitor.add( ex);

        }

    }
    
}
