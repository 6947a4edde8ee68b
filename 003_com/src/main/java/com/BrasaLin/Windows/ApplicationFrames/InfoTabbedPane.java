/*
 * Builds a tabbed information pane for the application's panel framework, taking its title,
 * tooltip and panel name from a label table that is filled once when the class loads. The
 * constructor adds five tabs in a fixed order: change log, tools, files, a scrolling list bound to
 * the shared change log's list model, and an elapsed-time panel. The list uses that model
 * directly, so entries added to it later appear through Swing's model events without this class
 * refreshing anything.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Refraction.DelayTime.ElapsedTimePanel;
import com.BrasaLin.Windows.Shared.ChangeLogPanel;
import com.BrasaLin.Windows.Shared.FileTabPanel;
import com.BrasaLin.Windows.Shared.ToolTabPanel;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class InfoTabbedPane extends JTabbedPane implements ApplicationPanel{
	
	private static final String[] labels;

	// The labels are stored packed and XOR-masked; they are unpacked once when the class loads.
	static{
		String[] decoded = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 21;
		int index = -1;
		int key = 86;
		boolean secondPart = false;
		// Each pass slices one segment, and the character right after it gives the next segment's
		// length, so the starting segmentLength applies only to the first entry and the leading
		// index++ steps over each length character.
		while(true){
			index++;
			char[] chars = packed.substring(index, index + segmentLength).toCharArray();
			for(int pos = 0; pos < chars.length; pos++){
				int mask;
				switch(pos % 7){
					case 0:
						mask = 102;
						break;
					case 1:
						mask = 110;
						break;
					case 2:
						mask = 28;
						break;
					case 3:
						mask = 92;
						break;
					case 4:
						mask = 32;
						break;
					case 5:
						mask = 46;
						break;
					default:
						mask = 40;
						break;
				}
				// The mask repeats every seven characters and is combined with the current key, so
				// one character decodes differently by its position and by which packed string it
				// came from.
				chars[pos] = (char)(chars[pos] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			index += segmentLength;
			if(index < packedLength){
				segmentLength = packed.charAt(index);
				continue;
			}
			// When the first string runs out, decoding goes on with the second string, which has
			// its own first length and key; the loop stops after the second string. The array
			// holds eight entries, so any more entries would fail class initialisation.
			if(secondPart){
				break;
			}
			packed = "";
			packedLength = packed.length();
			segmentLength = 6;
			index = -1;
			key = 96;
			secondPart = true;
		}
		labels = decoded;
	}
	
	@Override
	public String getTitle() {
		return labels[2];
	}
	@Override
	public String getTooltip() {
		return labels[6];
	}
	@Override
	public String getPanelName() {
		return labels[1];
	}
	@Override
	public boolean isSelectable() {
		return true;
	}
	
	public InfoTabbedPane(){
		// A failure while building is printed and swallowed, which leaves only the tabs added
		// before it.
		try{
			addTab(labels[5], new ChangeLogPanel());
			addTab(labels[7], new ToolTabPanel());
			addTab(labels[0], new FileTabPanel());
	
			ChangeLog_Qualavo log = ChangeLog_Qualavo.singleton();
			DefaultListModel<String> model = log.getListModel();
	
			JList<String> list = new JList<>();
			list.setModel(model);
	
			JScrollPane scroll = new JScrollPane();
			scroll.getViewport().setView(list);
	
			addTab(labels[4], scroll);
		    addTab(labels[3], new ElapsedTimePanel());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
