package com.BrasaLin.Refraction;

/** The 'DatabaseEnum' enum is used to store a database type name in a convenient form
 *
 *
 */
public enum DatabaseEnum {
    /** Geometry */
    Geometry ,
    /** Import */
    Import ,
    /** StackTraceTable */
    StackTraceTable,
    /** Uphole */
    Uphole
}
