package com.SoldeBex.Data.Model;

/**
*
* Defines a list of computational methods available for model propagation.
**
*/
public enum Model3D_AnalysisMethod
{
    /** Propagation using ray tracing */
    RayTracing,

    /** Propagation using the Eikonal equation */
    Eikonal

}
