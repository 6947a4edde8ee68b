/*
 * Node kinds; ParameterPanel builds controls for Group and Parameter only.
 */
package com.SoldeBex.Windows.Parameter;

public enum ParameterTreeModelNodeType {

	Root,
	Group,
	Parameter
	
}
