/*
 * Declares an empty class with no fields or methods.
 */
package com.BrasaLin.Windows.Refraction.LayeredTomo;

public class LayeredTomoWidget {
}
