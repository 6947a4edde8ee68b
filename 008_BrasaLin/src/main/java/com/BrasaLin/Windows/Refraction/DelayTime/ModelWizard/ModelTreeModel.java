package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ModelTreeModel implements TreeModel {
	
	DelayTimeModel root;
	ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
	SummaryNode summaryNode;
	
	public ModelTreeModel(DelayTimeModel wizard){
		try{
			root = wizard;
			summaryNode = new SummaryNode( root );
		}catch( Exception ex){ ExceptionMonitor.add( ex ); }
	}
	
	public DelayTimeModel getWizard(){
		return root;
	}
	
	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if( parent instanceof DelayTimeModel ){
			if( index == 0)
				return summaryNode;
			DelayTimeModel wizard = (DelayTimeModel) parent;
			return wizard.getValue( index - 1 );
		}
		else if( parent instanceof DelayTimeValue ){
			DelayTimeValue node = (DelayTimeValue) parent;
			NodeType[] types = node.getNodeTypes();
			NodeType type = types[index];
			DelayTimeGroupNode group = node.getNode( type ).getGroup();
			return group;
		}else if(parent instanceof DelayTimeNode){
			return null;
		}
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		
		if( parent instanceof DelayTimeModel ){
			DelayTimeModel wizard = (DelayTimeModel) parent;
			return wizard.getValueCount()+ 1 ;
		}
		else if( parent instanceof DelayTimeValue ){
			DelayTimeValue node = (DelayTimeValue) parent;
			NodeType[] types = node.getNodeTypes();
			return types.length;
		}else if(parent instanceof DelayTimeNode)
			return 0;
		else if(parent instanceof DelayTimeGroupNode)
			return 0;
		return 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		if( node instanceof SummaryNode )
			return true;
		if( node instanceof DelayTimeModel ){
			DelayTimeModel wizard = (DelayTimeModel) node;
			int n = wizard.getValueCount();
			if( n == 0 )
				return true;
			return false;
		}else if( node instanceof DelayTimeValue ){
			return false;
		}else if( node instanceof DelayTimeNode ){
			return true;
		}else if(node instanceof DelayTimeGroupNode){
			return true;
		}
		return true;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		int flag = DelayTimeModel.getBranchFlag();
		if( child instanceof SummaryNode )
			return 0;
		if( parent instanceof DelayTimeModel ){
			DelayTimeModel wizard = (DelayTimeModel) parent;
			int n = wizard.getValueCount();
			for( int i = 0; i < n; i ++ ){
				// Index 0 is the summary node, so values start at 1.
				if( child == wizard.getValue(i))
					return i + 1;
				if(flag == 0)
					break;
			}
			return -1;
		}else if( parent instanceof DelayTimeValue ){
			DelayTimeValue node = (DelayTimeValue ) parent;
			NodeType [] types = node.getNodeTypes();
			int n = types.length;
			for( int i = 0; i < n;i++ ){
				NodeType type = types[i];
				if( node.getNode( type ) == child)
					return i;
				if( node.getNode( type ).getGroup() == child)
					return i;
				if(flag == 0)
					break;
			}
			return -1;
		}else if(parent instanceof DelayTimeNode){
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
