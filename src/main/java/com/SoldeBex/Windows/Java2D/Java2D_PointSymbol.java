/*
 * Squares and ovals each come filled or hollow; X and Plus have one form each.
 */
package com.SoldeBex.Windows.Java2D;

/**
 * Symbol drawn at a plotted point.
 */
public enum Java2D_PointSymbol {
	X,
	Plus,
	FilledSquare,
	HollowSquare,
	FilledOval,
	HollowOval
}
