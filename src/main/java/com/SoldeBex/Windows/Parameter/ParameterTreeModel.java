/*
 * Holds the root node of a parameter tree for callers to pass around.
 */
package com.SoldeBex.Windows.Parameter;

public class ParameterTreeModel {

	
	ParameterTreeModelNode _rootNode;
	
	public ParameterTreeModel(ParameterTreeModelNode root) {
		_rootNode = root;
	}
	
	public ParameterTreeModelNode getRootNode() {
		return _rootNode;
	}
}
