package com.BrasaLin.Windows.Java2D.Ensemble;

public enum Java2D_EnsembleAxisEnum
{
	/**
	 * Traces placed by a trace header value rather than with uniform spacing.
	 */
	TraceHeader,
	UniformSpacing; // Traces placed with uniform spacing
}
