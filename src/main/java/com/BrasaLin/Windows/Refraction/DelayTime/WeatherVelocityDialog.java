/*
 * Declares WeatherVelocityDialog, an empty class with no fields or methods.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

public class WeatherVelocityDialog
{
}
