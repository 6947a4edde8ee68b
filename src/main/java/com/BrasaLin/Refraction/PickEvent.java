package com.BrasaLin.Refraction;

/** A PickEvent which can be snapped to
 *
 *
 */
public enum PickEvent
{
    /** Peak event */
    Peak,
    /** Trough event */
    Trough,
    /** no event */
    NoEvent
}
