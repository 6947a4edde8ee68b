/*
 * Contract that converts between time and velocity over an offset range; either conversion may
 * throw.
 */
package com.SoldeBex.Refraction;

public interface IMoveoutTrendData {
	float getVelocity(double offsetMin, double offsetMax, float time) throws Exception;
	float getTime(double offsetMin, double offsetMax, float velocity, boolean velocityInFeet) throws Exception;
}
