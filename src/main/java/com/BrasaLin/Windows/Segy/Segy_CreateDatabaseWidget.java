/*
 * Declares an empty class with no fields or methods.
 */
package com.BrasaLin.Windows.Segy;

public class Segy_CreateDatabaseWidget
{}
