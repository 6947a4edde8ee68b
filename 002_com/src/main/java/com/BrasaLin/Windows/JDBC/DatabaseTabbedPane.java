/*
 * Builds a tabbed pane for one database source, with a data tab, a structure tab and a query tab.
 * For two specific table names in geometry mode it adds a tab listing parser conflicts taken from
 * the shared RefractionSession. Tab titles and the table names it compares against come from a
 * text table decoded by a static initializer, which also sets the static flag to true.
 * buildConflictPanel reads that flag: when it is cleared, the panel shows the count label even
 * when there are no conflicts and stops after the first conflict node. replaceDataTab relies on
 * every constructor putting the data tab at index 0.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Geometry.TableParserConflict;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionMode;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/*
Holds:
DataTab
JdbcSelectionPane
QueryTab
*/

public class DatabaseTabbedPane extends JTabbedPane
{
	public DatabaseTabbedPane(DatabaseAccess source, String table, RefractionMode mode){
		try{
			this.source = source;
			this.selectedTable = table;
			final boolean geometry;
			// The table counts as geometry when its name matches either text 1 or text 3, ignoring
			// case.
			if(table.equalsIgnoreCase(texts[1]) || table.equalsIgnoreCase(texts[3]))
			{
				geometry = true;
			}else{
				geometry = false;
			}
			this.geometry = geometry;
			this.dataTab = new DataTab(this.source,this.selectedTable,mode);
			this.structureTab = new JdbcSelectionPane(this.source,this.selectedTable,mode);
			this.queryTab = new QueryTab(this.source,this.selectedTable,mode);
			addTab(texts[7],dataTab);
			// The conflict tab is added only in Geometry mode and sits between the data and
			// structure tabs, so it shifts the indexes of the later tabs by one.
			if(geometry){
				if(RefractionMode.Geometry == mode)
				{
					addTab(texts[4],this.buildConflictPanel(table));
				}
			}
			addTab(texts[10],this.structureTab);
			addTab(texts[2],this.queryTab);
		}catch(Exception e){ExceptionMonitor.add(e);}
	}
	protected DatabaseTabbedPane(){
		try{
			this.source = null;
			// A single space is used as the table name, as in the source-only constructor.
			this.selectedTable = " ";
			this.geometry = false;
			this.dataTab = null;
			this.structureTab = null;
			this.queryTab = null;
			this.addTab(texts[7],dataTab);
			this.addTab(texts[10],this.structureTab);
			this.addTab(texts[2],this.queryTab);
		}catch(Exception e){ExceptionMonitor.add(e);}
	}
	public static DatabaseTabbedPane createEmpty(RefractionMode mode){
		try{
			// The mode argument is not passed on.
			return new DatabaseTabbedPane();
		}catch(Exception e){ExceptionMonitor.add(e);}
		return null;
	}
	/**
	 * Unlike the table constructor, this one leaves geometry at its default false and uses a
	 * different set of tab titles.
	 */
	public DatabaseTabbedPane(DatabaseAccess source, RefractionMode mode){
		try{
			this.source = source;
			this.selectedTable = " ";
			this.dataTab = new DataTab(this.source,this.selectedTable,mode);
			this.structureTab = new JdbcSelectionPane(this.source,this.selectedTable,mode);
			this.queryTab = new QueryTab(this.source,this.selectedTable,mode);
			addTab(texts[12],this.dataTab);
			addTab(texts[11],this.structureTab);
			addTab(texts[9],this.queryTab);
		}catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public void replaceDataTab(RefractionMode mode){
		try{
			// Rebuilds the tab from the stored source and selectedTable, so a caller can change
			// the public selectedTable first.
			this.dataTab = new DataTab(this.source,this.selectedTable,mode);
			this.setComponentAt(0,this.dataTab);
		}catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	protected JComponent buildConflictPanel(String tName)
	{
		// The flag is read once, so a change made while the panel is being built has no effect on
		// it.
		final int flagCopy = (DatabaseTabbedPane.getFlag()) ? 1 : 0;
		try
		{
			final LinearLayoutWidget lw =
				new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			HashMap_Integers<TableParserConflict> thmi = null;
			// Text 0 selects the primary conflicts; every other name, including the other geometry
			// name, gets the secondary conflicts.
			if(tName.equalsIgnoreCase(texts[0]))
				thmi = RefractionSession.getInstance().getPrimaryConflicts();
			else
				thmi = RefractionSession.getInstance().getSecondaryConflicts();
			final int nConflicts = thmi.size();
			final boolean empty = (nConflicts < 1);
			if(empty)
			{
				lw.addComponent(new JLabel(texts[5]),0);
				if(flagCopy == 0)
					lw.addComponent(new JLabel(String.format(texts[8],nConflicts)),0);
			}else{
				lw.addComponent(new JLabel(String.format(texts[8],nConflicts)),0);
			}
			final JTree tree = new JTree();
			lw.addComponent(new JScrollPane(tree),10);
			final DefaultMutableTreeNode root =
				new DefaultMutableTreeNode("");
			final DefaultTreeModel dtm = new DefaultTreeModel(root);

			// With no conflicts the tree gets a model holding only an unlabeled root.
			if(empty)
			{
				tree.setModel(dtm);
				return lw;
			}
			
			ArrayList<TableParserConflict> tConfs = thmi.getValues();

			// Hiding the root makes each conflict appear as a top-level node.
			tree.setRootVisible(false);
			for(TableParserConflict tpc : tConfs)
			{
				// Each conflict node is labelled from its id, row, position and count.
				String str = String.format(texts[6],tpc.id,tpc.row,tpc.position,tpc.count);
				DefaultMutableTreeNode tn = new DefaultMutableTreeNode(str);
				root.add(tn);
				ArrayList<TableParserConflict.ConflictColumn> cols = tpc.columns;
				// With the flag cleared the tree model is never set.
				if(flagCopy == 0)
					return lw;
				
				for(TableParserConflict.ConflictColumn cc : cols)
				{
					// The column value is cast to float to match the format in text 13.
					str = String.format(texts[13],cc.name,(float)cc.value);
					final DefaultMutableTreeNode ttc =
						new DefaultMutableTreeNode(str);
					tn.add(ttc);
				}
			}
			
			tree.setModel(dtm);
			
			return lw;
		}catch(Exception e){ExceptionMonitor.add(e);}
		// An empty label is returned on failure, so addTab still receives a component.
		return new JLabel();
	}
		
	public String selectedTable;

	protected RefractionMode mode;
	protected boolean geometry = false;
	protected DataTab dataTab;
	protected JdbcSelectionPane structureTab;
	protected QueryTab queryTab;
	protected DatabaseAccess source;
	
	private static boolean flag;
	
	public static void setFlag(boolean val)
	{
		DatabaseTabbedPane.flag = val;
	}

	public static boolean getFlag()
	{
		return DatabaseTabbedPane.flag;
	}
	
	public static boolean isFlagClear()
	{
		if(!getFlag())
			return true;
		return false;
	}
	

	private static final String[] texts;
	// Decodes the packed texts: a first run of 4-char chunks, then a second run of 5-char chunks.
	static{
		String[] arr = new String[14];
		int counter = 0;
		String packed = "";
		int packedLength = packed.length();
		// Setting the flag here makes it true by default once the class is initialized.
		setFlag(true);
		int chunkLength = 4;
		int pos = -1;
		int key = 97;
		boolean lastPart = false;
		while(true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int i = 0; i < chars.length; i++)
			{
				int mask;
				switch(i % 7)
				{
				case 0: mask = 19; break;
				case 1: mask = 90; break;
				case 2: mask = 8; break;
				case 3: mask = 40; break;
				case 4: mask = 44; break;
				case 5: mask = 58; break;
				default: mask = 121; break;
				}
				// Same scheme as the icon table: each character is XORed with key ^ mask over a
				// 7-step mask cycle, for example 97 ^ 19 = 114 at position 0 of the first run.
				chars[i] = (char)(chars[i] ^ (key ^ mask));
			}
			arr[counter++] = new String(chars).intern();
			pos += chunkLength;
			if(pos < packedLength)
			{
				// The character after each chunk gives the next chunk's length; the second run
				// starts over with length 5 and key 38.
				chunkLength = packed.charAt(pos);
				continue;
			}
			if(lastPart)
				break;
			lastPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = 5;
			pos = -1;
			key = 38;
		}
		texts = arr;
	}
}
