/*
 * Swing panel showing a ParameterTreeModelNode hierarchy in a scrolling JTree, with a label that
 * shows the help message of the selected node. The constructor builds the tree from the root,
 * installs the cell renderer and a selection listener, and adds both components to a
 * GridBagLayout.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class ParameterTreeWidget extends JPanel {

	ParameterTreeModelNode _root;
	GridBagLayout _layout;
	
	Random seed;
	
	public ParameterTreeWidget(ParameterTreeModelNode root) {
		
		try {

			_root = root;
			
			final JLabel helpLabel = new JLabel();
			helpLabel.setHorizontalAlignment(JLabel.CENTER);
			// Keeps the label's preferred width but fixes its height at 25 pixels.
			Dimension d = helpLabel.getPreferredSize();
			d.height = 25;
			helpLabel.setPreferredSize(d);
			
			JTree tree = createTree(_root);
		    tree.setCellRenderer(new PanelRenderer());
			tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
				
				@Override
				public void valueChanged(TreeSelectionEvent e) {
					TreePath path = e.getNewLeadSelectionPath();
					// the lead path is null when the selection is cleared
					Object obj = path != null ? path.getLastPathComponent() : null;
					if(obj != null) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
						// Every node in the tree must be a ParameterTreeModelNode, or this cast
						// throws inside the listener.
						ParameterTreeModelNode parameterNode = (ParameterTreeModelNode)node;
						helpLabel.setText(parameterNode.getHelpMessage());
					}
				}
			});

			_layout = new GridBagLayout();
			setBorder(BorderFactory.createRaisedBevelBorder());
			setLayout(_layout);
			// Added with default constraints, both components share one row, the help label to the
			// right of the tree.
			add(new JScrollPane(tree));
			add(helpLabel);
			// A layout manager in the parent may override this size and location.
			setSize(400, 400);
			setLocation(200, 200);
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Casts each node up to three levels below the root, so a node of another type there throws
	 * before the tree is built; the JTree model wraps the same root rather than a copy.
	 */
	private JTree createTree(ParameterTreeModelNode root) throws Exception {

		try {
			
			int nChildren = root.getChildCount();
			for(int iChild=0; iChild<nChildren; iChild++) {
				ParameterTreeModelNode child = (ParameterTreeModelNode)root.getChildAt(iChild);
				
				int nGrandChildren = child.getChildCount();
				for(int iGC=0; iGC<nGrandChildren; iGC++) {
					ParameterTreeModelNode gc = (ParameterTreeModelNode)child.getChildAt(iGC);
					
					for (int iGGC=0; iGGC<gc.getChildCount(); iGGC++) {
						ParameterTreeModelNode childAt = (ParameterTreeModelNode)gc.getChildAt(iGGC);
					}
				}
			}

			DefaultTreeModel model = new DefaultTreeModel(root);
			return new JTree(model);
		} catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	class PanelRenderer implements TreeCellRenderer {

		/**
		 * DefaultMutableTreeNode does not override equals or hashCode, so this map is keyed by
		 * node identity.
		 */
		HashMap<ParameterTreeModelNode, ParameterPanel> _panelHash = new HashMap<>();
		JLabel _lblDescription;
		JTextField _txtValue;
		
		public PanelRenderer() {
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,boolean selected, boolean expanded, boolean leaf, int row,boolean hasFocus) {
			
			// The renderer requires every value passed by the JTree to be a
			// ParameterTreeModelNode.
			ParameterTreeModelNode treeNode = (ParameterTreeModelNode) value;
			
			ParameterPanel panel = null;
			
			if (_panelHash.containsKey(treeNode)) {
				panel = _panelHash.get(treeNode);
			}

			return null;
		}
	}
}
