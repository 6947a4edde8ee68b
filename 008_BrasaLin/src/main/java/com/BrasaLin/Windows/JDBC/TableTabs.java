/*
 * Builds a tabbed view for one database table: a data tab, an optional conflict tab, a structure
 * tab and a relation tab, with titles taken from the static texts table. The main constructor
 * treats the table as a geometry table when its name matches one of two texts entries. It adds the
 * conflict tree only for such a table in Geometry mode. refreshDataTab replaces whatever sits at
 * tab index 0, which every constructor fills with the data tab first. buildConflictTree reads
 * primary or secondary conflicts from RefractionProject and shows each conflict as a node with one
 * child per column.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Geometry.TableParserConflict;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionKind;
import com.BrasaLin.Refraction.RefractionProject;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class TableTabs extends JTabbedPane
{
	/**
	 * Panels for the fixed tabs. refreshDataTab swaps dataTab for a new panel.
	 */
	protected ShotReceiverSplitPane relationTab;
	protected DataPanel dataTab;
	protected StructurePanel structureTab;
	
	protected RefractionKind refractionMode;

	protected DatabaseConnection database;
	public String tableName;
	
	/**
	 * True when tableName matches either of two texts entries, ignoring case. Only then can a
	 * conflict tab be added.
	 */
	protected boolean geometryFlag = false;
	
	public TableTabs(
		DatabaseConnection database, String tableName, 
		RefractionKind mode)
	{
		try
		{
			this.database = database;
			this.tableName = tableName;
			
			// A null tableName throws here, and the exception is logged before any tab is added.
			this.geometryFlag = tableName.equalsIgnoreCase(texts[11]) || tableName.equalsIgnoreCase(texts[5]);
			
			this.dataTab = new DataPanel(
					database, tableName, mode);
			
			this.structureTab = new StructurePanel(
					database, tableName, mode);
			
			this.relationTab = new ShotReceiverSplitPane(
					database, tableName, mode);
			
			this.addTab(texts[0], this.dataTab);
			
			// The conflict tab sits between the data and structure tabs, and appears only when the
			// name matches and mode is Geometry.
			if(this.geometryFlag)
			{
				if(RefractionKind.Geometry == mode)
				{
					this.addTab(texts[6], this.buildConflictTree(tableName));
				}
			}
			
			this.addTab(texts[9], this.structureTab);
			
			this.addTab(texts[8], this.relationTab);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Builds a placeholder with a blank name and null panels; create uses it.
	 */
	protected TableTabs()
	{
		try
		{
			this.database = null;
			this.tableName = " ";
			this.geometryFlag = false;
			
			this.dataTab = null;
			
			this.structureTab = null;
			
			this.relationTab = null;
			
			this.addTab(texts[4], this.dataTab);
			
			this.addTab(texts[12], this.structureTab);
			
			this.addTab(texts[2], this.relationTab);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Ignores mode and always returns a placeholder built by the no-argument constructor, or null
	 * if that throws.
	 */
	public static TableTabs create(RefractionKind mode)
	{
		try
		{
			TableTabs result = new TableTabs();
			
			return result;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			
			return null;
		}
	}
	
	/**
	 * Builds the three standard tabs for a blank table name, with no geometry check and no
	 * conflict tab.
	 */
	public TableTabs(
		DatabaseConnection database, RefractionKind mode)
	{
		try
		{
			this.database = database;
			this.tableName = " ";
			
			this.dataTab = new DataPanel(database, tableName, mode);
			
			this.structureTab = new StructurePanel(database, tableName, mode);
			
			this.relationTab = new ShotReceiverSplitPane(database, tableName, mode);
			
			this.addTab(texts[0], this.dataTab);
			
			this.addTab(texts[9], this.structureTab);
			this.addTab(texts[8], this.relationTab);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Rebuilds the data panel with the new mode and replaces tab 0. The other tabs keep their
	 * current panels.
	 */
	public void refreshDataTab(RefractionKind mode)
	{
		try
		{
			this.dataTab = new DataPanel(this.database, this.tableName, mode);
			
			this.setComponentAt(0, this.dataTab);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Builds the conflict tab: primary conflicts are used when kind matches texts[3], otherwise
	 * secondary ones.
	 */
	protected JComponent buildConflictTree(String kind)
	{
		String[] result = TableTabs.getStrings();
		
		try
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(
				LinearLayoutWidget.Direction.Vertical, 3, null);
			
			HashMap_Integers<TableParserConflict> conflictMap = null;
			
			if(kind.equalsIgnoreCase(texts[3]))
			{
				conflictMap = RefractionProject.getInstance().getPrimaryConflicts();
			}
			else
			{
				conflictMap = RefractionProject.getInstance().getSecondaryConflicts();
			}
			
			int count = conflictMap.size();
			
			// With no conflicts, a notice label is shown; otherwise a label formatted with the
			// conflict count is shown.
			if(count < 1)
			{
				layout.addComponent(new JLabel(texts[1]), 0);
			}
			
			if(count >= 1 || result != null)
			{
				layout.addComponent(
						new JLabel(
							String.format(
									texts[7], 
									Integer.valueOf(count))), 0);
			}
			
			JTree tree = new JTree();
			
			layout.addComponent(
				new JScrollPane(tree), 10);
			
			// The root node is hidden once conflicts exist, and each conflict becomes a direct
			// child of it.
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
			
			DefaultTreeModel model = new DefaultTreeModel(root);
			
			if(count < 1)
			{
				// The empty model replaces the sample content that a JTree built with no arguments
				// starts with.
				tree.setModel(model);
				
				return layout;
			}
			
			ArrayList<TableParserConflict> conflictList = conflictMap.getValues();
			
			tree.setRootVisible(false);
			
			for(TableParserConflict conflict : conflictList)
			{
				// Formats texts[13] with the conflict's line and its first, second and third
				// values, in that order.
				String lineLabel = String.format(texts[13],
					Integer.valueOf(conflict.line),
					Integer.valueOf(conflict.firstValue),
					Integer.valueOf(conflict.secondValue),
					Integer.valueOf(conflict.thirdValue));
				
				DefaultMutableTreeNode lineNode = new DefaultMutableTreeNode(lineLabel);
				
				root.add(lineNode);
				
				ArrayList<TableParserConflict.ConflictColumn> 
					columnList = conflict.columns;
				
				if(result != null)
				{
					return layout;
				}
				
				for(TableParserConflict.ConflictColumn column : columnList)
				{
					// Casts each column value to float and boxes it as Float, together with the
					// column name, for the format.
					String sampleLabel = String.format(texts[10], column.name, Float.valueOf((float)column.value));
					
					DefaultMutableTreeNode sampleNode = new DefaultMutableTreeNode(sampleLabel);
					
					lineNode.add(sampleNode);
				}
			}
			
			// The model is attached after all nodes are added, so the tree is built once with the
			// full content.
			tree.setModel(model);
			
			return layout;
		}
		catch(Exception e)
		{
			// On any failure an empty label is returned, so the constructor can still add a tab.
			ExceptionMonitor.add(e);
			
			return new JLabel();
		}
	}
	
	private static String[] strings;
	public static void setStrings(String[] values)
	{
		strings = values;
	}
	public static String[] getStrings()
	{
		return strings;
	}
	/**
	 * Filled by decodeTexts when the class loads, before any constructor reads a title.
	 */
	private static final String[] texts = decodeTexts();
	// The tab titles and labels are stored in two encoded parts of length-prefixed segments
	private static String[] decodeTexts()
	{
		setStrings(null);
		
		// Has fourteen slots. The second decodeSegments call continues at the index the first
		// returns.
		String[] result = new String[14];
		
		int count = decodeSegments("", (char)5, 1, result, 0);
		decodeSegments("", (char)10, 58, result, count);
		
		return result;
	}
	/**
	 * Performs the same length-prefixed segment walk as in IconSet and returns the next free index
	 * in target.
	 */
	private static int decodeSegments(String source, char firstLength, int key, String[] target, int count)
	{
		int length = source.length();
		char segmentLength = firstLength;
		int position = 0;
		
		while(true)
		{
			target[count++] = decode(source.substring(position, position + segmentLength), key);
			
			position += segmentLength;
			
			if(position >= length)
			{
				return count;
			}
			
			segmentLength = source.charAt(position);
			position++;
		}
	}
	/**
	 * Uses the same XOR of key ^ mask per char, with this class's own seven masks cycling by index
	 * mod 7.
	 */
	private static String decode(String segment, int key)
	{
		char[] chars = segment.toCharArray();
		
		for(int index = 0; index < chars.length; index++)
		{
			int mask;
			
			switch(index % 7)
			{
			case 0: mask = 127; break;
			case 1: mask = 31; break;
			case 2: mask = 54; break;
			case 3: mask = 43; break;
			case 4: mask = 114; break;
			case 5: mask = 76; break;
			default: mask = 122;
			}
			
			chars[index] = (char)(chars[index] ^ (key ^ mask));
		}
		
		return new String(chars).intern();
	}
}
