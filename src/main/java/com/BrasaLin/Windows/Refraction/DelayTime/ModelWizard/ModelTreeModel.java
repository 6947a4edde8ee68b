/*
 * Presents an InteractiveModel as a Swing tree: the wizard is the root, its child 0 is a summary
 * node built once in the constructor, and children 1 to n are its layers. Each layer's children
 * are the default views of its model data, one per type from getValidLayerDataTypes, in that
 * order. Views and any other objects are leaves.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ModelTreeModel implements TreeModel {
	
	InteractiveModel root;
	ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
	ModelSurfaceElevation summaryNode;
	
	/**
	 * root is assigned before the summary node is built, so if that construction throws, the
	 * exception goes to ExceptionMonitor and summaryNode stays null.
	 */
	public ModelTreeModel(InteractiveModel wizard){
		try{
			root = wizard;
			summaryNode = new ModelSurfaceElevation( root );
		}catch( Exception ex){ ExceptionMonitor.add( ex ); }
	}
	
	public InteractiveModel getWizard(){
		return root;
	}
	
	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if( parent instanceof InteractiveModel ){
			// Layer positions are shifted by one for the summary node, e.g. index 3 returns
			// getLayer(2).
			if( index == 0)
				return summaryNode;
			InteractiveModel wizard = (InteractiveModel) parent;
			return wizard.getLayer( index - 1 );
		}
		else if( parent instanceof ModelLayer ){
			ModelLayer node = (ModelLayer) parent;
			// An index past the end of the valid types array throws ArrayIndexOutOfBoundsException
			// rather than returning null.
			LayerDataType[] types = node.getValidLayerDataTypes();
			LayerDataType type = types[index];
			ModelDataViewModel group = node.getModelData( type ).getDefaultView();
			return group;
		}else if(parent instanceof ModelData){
			return null;
		}
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		
		if( parent instanceof InteractiveModel ){
			InteractiveModel wizard = (InteractiveModel) parent;
			// The extra 1 counts the summary node.
			return wizard.getLayerCount()+ 1 ;
		}
		else if( parent instanceof ModelLayer ){
			ModelLayer node = (ModelLayer) parent;
			LayerDataType[] types = node.getValidLayerDataTypes();
			return types.length;
		}else if(parent instanceof ModelData)
			return 0;
		else if(parent instanceof ModelDataViewModel)
			return 0;
		return 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		if( node instanceof ModelSurfaceElevation )
			return true;
		if( node instanceof InteractiveModel ){
			InteractiveModel wizard = (InteractiveModel) node;
			int n = wizard.getLayerCount();
			// A wizard with no layers reports itself as a leaf.
			if( n == 0 )
				return true;
			return false;
		}else if( node instanceof ModelLayer ){
			return false;
		}else if( node instanceof ModelData ){
			return true;
		}else if(node instanceof ModelDataViewModel){
			return true;
		}
		return true;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Checked first, so the summary node gives 0 whatever parent is passed.
		if( child instanceof ModelSurfaceElevation )
			return 0;
		if( parent instanceof InteractiveModel ){
			InteractiveModel wizard = (InteractiveModel) parent;
			int n = wizard.getLayerCount();
			for( int i = 0; i < n; i ++ ){
				// Index 0 is the summary node, so values start at 1.
				if( child == wizard.getLayer(i))
					return i + 1;
			}
			return -1;
		}else if( parent instanceof ModelLayer ){
			ModelLayer node = (ModelLayer ) parent;
			LayerDataType [] types = node.getValidLayerDataTypes();
			int n = types.length;
			for( int i = 0; i < n;i++ ){
				LayerDataType type = types[i];
				// Matches by identity against both the ModelData and its default view, so either
				// maps to the same index as the view getChild returns.
				if( node.getModelData( type ) == child)
					return i;
				if( node.getModelData( type ).getDefaultView() == child)
					return i;
			}
			return -1;
		}else if(parent instanceof ModelData){
			return -1;
		}
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

}
