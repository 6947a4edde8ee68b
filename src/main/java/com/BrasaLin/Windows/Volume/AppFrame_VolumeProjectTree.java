/*
 * Hosts a volume project window with a navigation tree on the left and a card-switched display
 * panel on the right. The constructor reads the project name from the launch codes and ends the
 * process if the project folder is missing; otherwise it builds the tree. reloadTree rebuilds the
 * Stacks branch from the stack folders that contain a ProjectDescription.xml, and every node under
 * one stack shares a single VolumeStackController. Pressing a profile, trace table, SWFT or
 * compute-attributes node creates that node's widget on first use and registers it as a card, then
 * shows the card. The node's TreeNodeData keeps the widget, so later presses reuse it until the
 * next reload. A popup on the Stacks node opens the import dialog and rebuilds the tree
 * afterwards.
 */
package com.BrasaLin.Windows.Volume;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Volume.VolumeProject;
import com.BrasaLin.Volume.VolumeStackController;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;
import com.BrasaLin.Windows.Volume.Import.ImportVolumeSegyDialog;
import com.BrasaLin.Windows.Volume.Stack.Attributes.VolumeStack_AttributeComputationWidget;
import com.BrasaLin.Windows.Volume.Stack.VolumeStack_SimpleViewerWidget;
import com.BrasaLin.Windows.Volume.Stack.VolumeStack_SingleTraceAnalysisWidget;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class AppFrame_VolumeProjectTree extends javax.swing.JFrame implements Messenger.Listener, ActionListener, MouseListener
{
	/**
	 * Kinds of tree node. mousePressed dispatches on these to choose which widget to open, and
	 * StackContainer is the only kind that can show the Add stack popup.
	 */
	protected enum TreeNodeType
	{
		Root,
		StackContainer,
		Stack,
		ViewStackProfile,
		ViewStackTraceTable,
		ComputeAttributes,
		ViewAttributes,
		SWFT
	}
	/**
	 * Payload stored as each DefaultMutableTreeNode's user object. JTree renders a node through
	 * toString, so NodeLabel is the visible text. DisplayComponent and ComponentName are filled on
	 * the first view and link the node to its card in m_mainPanel.
	 */
	protected class TreeNodeData
	{
		public TreeNodeType NodeType = TreeNodeType.Root;
		public boolean HasDisplay = false;
		public JComponent DisplayComponent = null;
		public String ComponentName = "";
		public String NodeLabel = "Project navigation";
		public String StackName = "";
		/**
		 * The same controller instance is set on a stack node and on all five of its child nodes.
		 */
		public VolumeStackController StackController;

		public String toString()
		{
			return NodeLabel;
		}
	}

	/**
	 * When running it fires actionPerformed every 1000 ms, and that handler ignores any source
	 * other than the reload button and the Add stack item.
	 */
	protected Timer m_timer = new Timer(1000, this);
	protected JPanel m_mainPanel = new JPanel();
	/**
	 * Each display widget is a card keyed by its node's ComponentName. The empty "Primer" card is
	 * added again on every reload, so the panel always has at least one card.
	 */
	protected CardLayout m_cardLayout = new CardLayout();

	/**
	 * Suffix for generated card names such as name_1 and name_2. It is never reset, not even by
	 * reloadTree, so card names stay distinct across rebuilds.
	 */
	protected int m_nextComponentIndex = 1;
	protected JTree m_tree;
	protected DefaultMutableTreeNode m_topNode = new DefaultMutableTreeNode();

	/**
	 * reloadTree replaces this with a fresh node each time, and reloadStacks appends to whichever
	 * node the field holds at that moment.
	 */
	protected DefaultMutableTreeNode m_stacksNode = new DefaultMutableTreeNode();;
	protected JButton m_reloadTreeButton;

	protected JPopupMenu m_stacksPopupMenu;
	protected JMenuItem m_addStackMI;
	protected ImportVolumeSegyDialog m_importStackDialog;

	public AppFrame_VolumeProjectTree()
	{
		try
		{
			Messenger.singleton().addListener(this);
			getContentPane().setLayout(new BorderLayout());
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			m_mainPanel.setLayout(m_cardLayout);
			splitter.setRightComponent(m_mainPanel);
			LinearLayoutWidget left = LinearLayoutWidget.vert(3, null);
			m_reloadTreeButton = left.createButton("Reload tree", this, 0);
			// The root gets a default TreeNodeData, so it shows "Project navigation" and has type
			// Root, which no press handler acts on.
			m_topNode.setUserObject(new TreeNodeData());
			m_tree = new JTree(m_topNode);
			m_tree.setRootVisible(true);
			m_tree.addMouseListener(this);
			left.addComponent(new JScrollPane(m_tree), 10);
			splitter.setLeftComponent(left);

			getContentPane().add(splitter, BorderLayout.CENTER);

			m_stacksPopupMenu = new JPopupMenu();
			m_addStackMI = new JMenuItem("Add stack");
			m_addStackMI.addActionListener(this);
			m_stacksPopupMenu.add(m_addStackMI);

			// The project name comes from the launch code ProjectName, with a fixed fallback name
			// when that key is absent.
			HashMap<String, String> map = SharedApplicationData.singleton().LaunchCodes;
			String projectName = map.get("ProjectName");
			if(projectName == null)
				projectName = "Waha";

			SharedApplicationData.singleton();
			String volumeProjectsPath = SharedApplicationData.volumeProjectPath();
			String fullPath = volumeProjectsPath + "/" + projectName;
			boolean projectExists = Tools_FileSystem.exists_path(fullPath);
			// Without the project folder the whole process ends from inside the constructor,
			// before anything else is set up.
			if(!projectExists)
				System.exit(0);

			VolumeProject.singleton().setName(projectName);
			setTitle(projectName);

			setSize(1100, 900);
			setLocationRelativeTo(null);
			// This replaces the plain project-name title set a few lines above.
			setTitle("Volume project - " + projectName);
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			RefractionStaticsProject.singleton().runCount();

			// The tree is built last, after VolumeProject has been given the project name.
			reloadTree();
		}
		catch(Exception ex)
		{
			// An exception anywhere above is reported, and the window is left only partly built.
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Scans the stack container directory, where every subdirectory holding ProjectDescription.xml
	 * becomes a stack node with five children. If the directory is missing, or listFiles returns
	 * null, the Stacks branch stays empty. Stacks are added in listFiles order, which the File API
	 * does not sort.
	 */
	protected void reloadStacks()
	{
		try
		{
			String dir = VolumeProject.singleton().stackContainerPath();
			File f = new File(dir);
			if(!f.exists())
				return;

			File[] files = f.listFiles();
			if(files == null)
				return;

			ParameterTree p = new ParameterTree();
			for(File temp : files)
			{
				if(temp.isDirectory())
				{
					String paramFileName = temp.getAbsolutePath() + "/ProjectDescription.xml";
					if(Tools_FileSystem.exists_file(paramFileName))
					{
						// The read comes before any node for this folder is built, so a read that
						// throws leaves this folder out, and because the catch sits outside the
						// loop it also skips every remaining folder.
						p.read(paramFileName);
						// One controller per stack folder name, shared by all views opened under
						// that stack.
						VolumeStackController stackController = new VolumeStackController(temp.getName());
						TreeNodeData nodeData = new TreeNodeData();
						nodeData.StackController = stackController;
						nodeData.NodeLabel = temp.getName();
						nodeData.NodeType = TreeNodeType.Stack;
						DefaultMutableTreeNode stackNode = new DefaultMutableTreeNode(nodeData);
						m_stacksNode.add(stackNode);

						nodeData = new TreeNodeData();
						nodeData.StackController = stackController;
						nodeData.StackName = temp.getName();
						nodeData.NodeLabel = "View profiles";
						nodeData.NodeType = TreeNodeType.ViewStackProfile;
						DefaultMutableTreeNode node = new DefaultMutableTreeNode(nodeData);
						stackNode.add(node);

						nodeData = new TreeNodeData();
						nodeData.StackController = stackController;
						nodeData.StackName = temp.getName();
						nodeData.NodeLabel = "View trace table";
						nodeData.NodeType = TreeNodeType.ViewStackTraceTable;
						node = new DefaultMutableTreeNode(nodeData);
						stackNode.add(node);

						nodeData = new TreeNodeData();
						nodeData.StackController = stackController;
						nodeData.StackName = temp.getName();
						nodeData.NodeLabel = "SWFT";
						nodeData.NodeType = TreeNodeType.SWFT;
						node = new DefaultMutableTreeNode(nodeData);
						stackNode.add(node);

						nodeData = new TreeNodeData();
						nodeData.StackController = stackController;
						nodeData.StackName = temp.getName();
						nodeData.NodeLabel = "Compute attributes";
						nodeData.NodeType = TreeNodeType.ComputeAttributes;
						node = new DefaultMutableTreeNode(nodeData);
						stackNode.add(node);

						nodeData = new TreeNodeData();
						nodeData.StackController = stackController;
						nodeData.StackName = temp.getName();
						nodeData.NodeLabel = "View attributes";
						nodeData.NodeType = TreeNodeType.ViewAttributes;
						node = new DefaultMutableTreeNode(nodeData);
						stackNode.add(node);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}
	protected void reloadTree()
	{
		try
		{
			// Removing all cards drops every open widget. The new nodes built below start with no
			// DisplayComponent, so each view is created again on its next press.
			m_mainPanel.removeAll();
			m_topNode.removeAllChildren();
			m_mainPanel.add(new JPanel(), "Primer");
			TreeNodeData nodeData;
			nodeData = new TreeNodeData();
			nodeData.NodeLabel = "Stacks";
			nodeData.NodeType = TreeNodeType.StackContainer;
			// The "Stacks" string user object is replaced at once by nodeData, whose label is also
			// "Stacks".
			m_stacksNode = new DefaultMutableTreeNode("Stacks");
			m_stacksNode.setUserObject(nodeData);
			m_topNode.add(m_stacksNode);
			reloadStacks();
			m_tree.setRootVisible(true);
			// Repainting alone does not show the replaced children; the model reload after this
			// line fires the structure change that makes the JTree rebuild its rows.
			m_tree.repaint();
			((DefaultTreeModel)m_tree.getModel()).reload();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}
	/**
	 * On the first view this opens the stack's trace table connection and wraps it in a table
	 * widget for the Trace table, keyed by StackTraceTable. Later presses skip creation and only
	 * show the cached card.
	 */
	protected void viewTraceTable(TreeNodeData nodeData)
	{
		try
		{
			if(nodeData.DisplayComponent == null)
			{
				IDatabaseConnection db = nodeData.StackController.traceTableConnection();
				nodeData.ComponentName = "name_" + Integer.toString(m_nextComponentIndex);
				nodeData.DisplayComponent = new TableWrapperWidget(db, "Trace", DatabaseEnum.StackTraceTable);
				m_mainPanel.add(nodeData.DisplayComponent, nodeData.ComponentName);

				++m_nextComponentIndex;
			}

			m_cardLayout.show(m_mainPanel, nodeData.ComponentName);
			++m_nextComponentIndex;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Shows the stack's single-trace analysis widget, which is created on the first press and
	 * reused afterwards.
	 */
	protected void viewSWFT(TreeNodeData nodeData)
	{
		try
		{
			if(nodeData.DisplayComponent == null)
			{
				nodeData.ComponentName = "name_" + Integer.toString(m_nextComponentIndex);
				nodeData.DisplayComponent = new VolumeStack_SingleTraceAnalysisWidget(nodeData.StackController);
				m_mainPanel.add(nodeData.DisplayComponent, nodeData.ComponentName);

				++m_nextComponentIndex;
			}

			m_cardLayout.show(m_mainPanel, nodeData.ComponentName);
			++m_nextComponentIndex;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Shows the stack's profile viewer, which is created on the first press and reused afterwards.
	 */
	protected void viewStackProfile(TreeNodeData nodeData)
	{
		try
		{
			if(nodeData.DisplayComponent == null)
			{
				nodeData.ComponentName = "name_" + Integer.toString(m_nextComponentIndex);
				nodeData.DisplayComponent = new VolumeStack_SimpleViewerWidget(nodeData.StackController);
				m_mainPanel.add(nodeData.DisplayComponent, nodeData.ComponentName);

				++m_nextComponentIndex;
			}

			m_cardLayout.show(m_mainPanel, nodeData.ComponentName);
			++m_nextComponentIndex;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Shows the stack's attribute computation widget, which is created on the first press and
	 * reused afterwards.
	 */
	protected void computeAttributes(TreeNodeData nodeData)
	{
		try
		{
			if(nodeData.DisplayComponent == null)
			{
				nodeData.ComponentName = "name_" + Integer.toString(m_nextComponentIndex);
				nodeData.DisplayComponent = new VolumeStack_AttributeComputationWidget(nodeData.StackController);
				m_mainPanel.add(nodeData.DisplayComponent, nodeData.ComponentName);

				++m_nextComponentIndex;
			}

			m_cardLayout.show(m_mainPanel, nodeData.ComponentName);
			++m_nextComponentIndex;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	//region MOUSE LISTENER

	public void mouseClicked(MouseEvent event)
	{

	}
	public void mouseEntered(MouseEvent event)
	{

	}
	public void mouseExited(MouseEvent event)
	{

	}
	/**
	 * Ignores presses that miss a row, then dispatches on the node type. The four view types open
	 * on a press of any mouse button, so a right-click on them also opens the view. Only other
	 * node types go on to the popup check.
	 */
	public void mousePressed(MouseEvent event)
	{
		try
		{
			if(event.getSource() != m_tree)
				return;
			// getRowForLocation returns -1 when the point is not on a node's bounds, such as the
			// empty space below the last row.
			int selRow = m_tree.getRowForLocation(event.getX(), event.getY());
			if(selRow < 0)
			{
				return;
			}
			TreePath path = m_tree.getPathForLocation(event.getX(), event.getY());
			if(path == null)
				return;
			Object obj = path.getLastPathComponent();
			if(!(obj instanceof DefaultMutableTreeNode))
				return;
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)obj;
			if(!(node.getUserObject() instanceof TreeNodeData))
				return;
			TreeNodeData nodeData = (TreeNodeData)node.getUserObject();
			if(nodeData.NodeType == TreeNodeType.SWFT)
			{
				viewSWFT(nodeData);
				return;
			}
			if(nodeData.NodeType == TreeNodeType.ViewStackTraceTable)
			{
				viewTraceTable(nodeData);
				return;
			}
			if(nodeData.NodeType == TreeNodeType.ViewStackProfile)
			{
				viewStackProfile(nodeData);
				return;
			}
			if(nodeData.NodeType == TreeNodeType.ComputeAttributes)
			{
				computeAttributes(nodeData);
				return;
			}

			// The Add stack menu appears only when the press or release is the popup trigger and the
			// pressed node is the Stacks container.
			if(!event.isPopupTrigger())
				return;
			if(nodeData.NodeType != TreeNodeType.StackContainer)
				return;
			m_stacksPopupMenu.show(m_tree, event.getX(), event.getY());
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	public void mouseReleased(MouseEvent event)
	{
		try
		{
			// Where the release is the popup trigger, only the Stacks popup is shown; the views
			// were already opened by the press.
			if(event.getSource() != m_tree || !event.isPopupTrigger())
				return;
			TreePath path = m_tree.getPathForLocation(event.getX(), event.getY());
			// The pattern variables node and nodeData are bound only when these type checks pass.
			if(path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode node))
				return;
			if(node.getUserObject() instanceof TreeNodeData nodeData && nodeData.NodeType == TreeNodeType.StackContainer)
				m_stacksPopupMenu.show(m_tree, event.getX(), event.getY());
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}


	//endregion
	//region MESSENGER
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
	}
	//endregion
	//region ACTION LISTENER

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// One handler serves the reload button, the Add stack item and the timer. Any other
			// source fails both checks and does nothing.
			if(e.getSource() == m_reloadTreeButton)
			{
				reloadTree();
				return;
			}
			if(e.getSource() != m_addStackMI)
				return;
			// The dialog is created once and reused for every later Add stack request.
			if(m_importStackDialog ==  null)
				m_importStackDialog = new ImportVolumeSegyDialog();
			// The tree is rebuilt once showDialog returns and picks up any stack folder that
			// exists by then.
			m_importStackDialog.showDialog();
			reloadTree();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//endregion

}
