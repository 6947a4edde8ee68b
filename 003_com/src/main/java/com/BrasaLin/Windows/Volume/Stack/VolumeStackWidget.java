/*
 * Builds a tabbed panel for the volume named by VolumeManager's volumeState. It opens a
 * VolumeDataset for that volume and shows two tabs: a StackTableWidget over the dataset, and a
 * DataTableWidget over the StackTraceTable in the dataset's database.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.StackTraceTable;
import com.BrasaLin.Volume.VolumeDataset;
import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Windows.JDBC.DataTableWidget;

import javax.swing.JTabbedPane;

public class VolumeStackWidget extends LinearLayoutWidget {
	
	protected VolumeDataset volumeModel;
	
	protected JTabbedPane tabs;
	protected DataTableWidget dataTable;
	protected StackTableWidget stackTablePanel;
	
    /**
     * The tab pane is added before its tabs are built, so if creating a widget throws, the pane
     * stays in the layout with only the tabs created so far.
     */
    public VolumeStackWidget() {
		super(Direction.Vertical, 0, null);
		tabs = new JTabbedPane();
		try {
			String volumeName = VolumeManager.getInstance().volumeState;
			volumeModel = new VolumeDataset(volumeName);
			addComponent(tabs, 10);
			dataTable = new DataTableWidget(volumeModel.getDatabase(), labels[1], StackTraceTable.StackTraceTable);
			stackTablePanel = new StackTableWidget(volumeModel);
			tabs.addTab(labels[0], stackTablePanel);
			tabs.addTab(labels[2], dataTable);
		} catch (Exception e){
			ExceptionMonitor.add(e);
		}
	}
    
 // ------ static data --------------------------------------------------------------------------------    
 	private static final String[] labels = class_labels();
 	// decodes the encoded label strings; each chunk's length is stored before it
 	private static final String[] class_labels() {
 		// Three strings are produced; chunk lengths after the first 8 come from the character that
 		// follows each chunk, and there is a single part with key 32.
 		String[] result = new String[3];
 		int i=0;
 		final String s = "";
 		int p=-1;
 		int n = s.length();
 		int limit=8; int key=32;
 		cloop: for(;;) { p++;
 			char[] c = s.substring(p,p+limit).toCharArray();
 			for(int r=0;r<c.length;r++) {
 				int mask;
 				switch (r % 7) {
 					case 0: mask = 101; break;
 					case 1: mask = 79; break;
 					case 2: mask = 74; break;
 					case 3: mask = 18; break;
 					case 4: mask = 98; break;
 					case 5: mask = 82; break;
 					default: mask = 118; break;
 				}
 				c[r]^=key^mask;
 			}
 			result[i++]=new String(c).intern();
 			if((p+=limit)<n) { limit=s.charAt(p); } else break cloop;
 		}
 		return result;
 	}
}
