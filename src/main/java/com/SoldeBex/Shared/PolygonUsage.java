package com.SoldeBex.Shared;

/** Descibe how a record with a location that intersects a polygon should be used */
public enum PolygonUsage
{
  /** Ignore polygon */
  NotUsed,
  /** Record is used if location is inside the boundary of the polygon */
  Inside,
  /** Record is used if location is outside of the polygon boundary */
  Outside
}
