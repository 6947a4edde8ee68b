/*
 * Contract for data shown as a Swing tree that can be rebuilt on demand and whose root node can be
 * fetched.
 */
package com.SoldeBex.Data;

import javax.swing.tree.DefaultMutableTreeNode;

public interface IDataTreeWrapper {

	void reloadTree();
	
	DefaultMutableTreeNode getTopNode();
	
}
