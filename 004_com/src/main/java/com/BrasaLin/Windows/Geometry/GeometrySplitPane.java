/*
 * Shows a horizontal split window with a ProjectPanel on the left and, on the right, a tab area
 * that gains one geometry view per selected project item. The constructor builds both sides and
 * registers the pane with the Messenger singleton. When a GenericObjectListener notification
 * arrives, the pane reads the current selection name and kind from the ProjectPanel and formats a
 * tab title from them. It then either selects an existing tab with that title or adds a
 * GeometryTabs or GeometryTabs2 view for the kind. The title, frame name and key hooks return
 * fixed entries of the label table.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class GeometrySplitPane extends JSplitPane 
implements ActionListener, GenericObjectListener.Listener, Messenger.Listener, ItemListener, ApplicationFrameHooks
{
	/**
	 * Label table read by index: 0 is the key, 1 the frame name, 2 the format pattern for tab
	 * titles and 3 the window title.
	 */
	private static final String[] labels;
	
	// the labels are stored XOR-encoded in two blocks of length-prefixed segments
	static {
		String[] decoded = new String[4];
		int count = 0;
		String block = "";
		int key = 35;
		int segmentLength = 8;
		int start = 0;
		boolean lastBlock = false;
		// Each pass decodes one segment of the current block; the char right after a segment holds
		// the next segment's length. When the first block runs out, the loop restarts on the
		// second block with its own key and first length, and it stops when that block ends.
		while(true){
			decoded[count++] = decode(block.substring(start, start + segmentLength), key);
			start += segmentLength;
			if(start < block.length()){
				segmentLength = block.charAt(start);
				start++;
			}else if(!lastBlock){
				block = "";
				key = 90;
				segmentLength = 6;
				start = 0;
				lastBlock = true;
			}else{
				break;
			}
		}
		labels = decoded;
	}
	
	private static String decode(String segment, int key)
	{
		// Each char is XORed with the key combined with a mask entry that cycles every seven
		// positions; interning lets equal labels share one instance.
		int[] mask = {10, 126, 103, 67, 58, 41, 16};
		char[] chars = segment.toCharArray();
		for(int pos=0; pos<chars.length; pos++){
			chars[pos] = (char) (chars[pos] ^ (key ^ mask[pos % 7]));
		}
		return new String(chars).intern();
	}
	
	/**
	 * Holds one view per distinct title, so reselecting an item reuses its tab.
	 */
	protected JTabbedPane tabs = new JTabbedPane();
	protected ProjectPanel infoPanel;
	
	@Override
	public String getTitle(){ return labels[3]; }
	@Override
	public String getFrameName(){ return labels[1]; }
	@Override
	public String getKey(){ return labels[0]; }
	@Override
	public boolean isClosable(){return true;}
	
	public GeometrySplitPane()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try{
			// buildLeftPane also creates infoPanel, which handleGenericObjectListener reads.
			setRightComponent(tabs);
			setLeftComponent(buildLeftPane());
			
			setOneTouchExpandable(true);
			
			com.SoldeBex.Shared.Messenger.singleton().addListener(this);
			
		}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
	}
	
	protected JComponent buildLeftPane()
	{
		try{
			LinearLayoutWidget leftPane = LinearLayoutWidget.vert(0, null);
			
			// The panel receives this pane, and the field keeps it so that selection name and kind
			// can be read later.
			infoPanel = new ProjectPanel(this);
			
			leftPane.addComponent(infoPanel, 10);
			
			return leftPane;
		}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
		// Any failure yields null, which the constructor then installs as the left component.
		return null;
	}
	
	//======================================================================================
	// interface implementations
	//======================================================================================
	
	@Override
	public void itemStateChanged(ItemEvent evt){}
	@Override
	public void actionPerformed(ActionEvent evt){}
	public void handleMessenger(Messenger.Message msg, Object sender, Object data){}
	
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try{
			String name = infoPanel.selectedName;
			String type = infoPanel.selectedKind;
			// Both the name and the kind go into the title, so one name opened as two kinds gets
			// two tabs.
			String title = String.format(labels[2], name, type);
			
			// check for existing tab
			for(int i=0; i<tabs.getTabCount(); i++){
				String tabName = tabs.getTitleAt(i);
				if(tabName.equalsIgnoreCase(title)){
					tabs.setSelectedIndex(i);
					return;
				}
			}
			
			// create a new geometry tab
			if(type.equalsIgnoreCase(com.SoldeBex.Shared.Pecos.E)){
				tabs.addTab(title, new GeometryTabs(name));
				// The new tab was just appended, so its index is the tab count minus one.
				tabs.setTabComponentAt(
					tabs.getTabCount() -1,
					new com.BrasaLin.Windows.Shared.TabHeader(tabs));
			}
			
			// create a new tab
			if(type.equalsIgnoreCase(com.SoldeBex.Shared.Pecos.F)){
				tabs.addTab(title, new GeometryTabs2(name));
				tabs.setTabComponentAt(
					tabs.getTabCount() -1,
					new com.BrasaLin.Windows.Shared.TabHeader(tabs));
			}
			
		}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
	}
	
}
