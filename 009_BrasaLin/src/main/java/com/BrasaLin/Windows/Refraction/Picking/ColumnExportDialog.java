/*
 * Lets the user pick one column of the current project's trace table and export it through
 * currentData().exportColumn. showDialog reloads the column list from the current table each time
 * and then blocks, because the dialog is modal. The caller can read the exported flag after
 * showDialog returns. It is true only when the export call returned normally.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class ColumnExportDialog 
	extends JDialog 
	implements ActionListener
{		
	/**
	 * The static initializer fills this array before the button field initializers read it by
	 * index.
	 */
	private static final String labels[];

	// The labels are stored XOR-encoded and decoded once when the class is loaded
	static {
		String[] decoded = new String[7];
		int count = decodeLabels(decoded, 0, "", '\u0019', 113);
		decodeLabels(decoded, count, "", '\b', 67);
		labels = decoded;
	}

	// Decodes the length-prefixed chunks of one encoded blob into target, returns the new count
	private static int decodeLabels(String[] target, int count, String blob, int firstLength, int seed) {
		int length = blob.length();
		int chunkLength = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
					case 0: key = 35; break;
					case 1: key = 4; break;
					case 2: key = 113; break;
					case 3: key = 82; break;
					case 4: key = 99; break;
					case 5: key = 86; break;
					default: key = 6; break;
				}
				chars[i] = (char) (chars[i] ^ (seed ^ key));
			}
			target[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length) return count;
			chunkLength = blob.charAt(pos);
		}
	}

  protected javax.swing.JButton exportButton = new JButton(labels[4]);
  protected javax.swing.JButton cancelButton = new JButton(labels[6]);

  protected ComboStringListWrapper columnCombo=new ComboStringListWrapper();
  /**
   * Reset by showDialog and set only after exportColumn completes without an exception.
   */
  public boolean exported=false;
  
  public ColumnExportDialog() {
    try {      
      getContentPane().setLayout(new BorderLayout());

      LinearLayoutWidget vLayout = new LinearLayoutWidget(
        LinearLayoutWidget.Direction.Vertical, 3, null);

      // A single grid row holds the column label and combo; the stretch below keeps it at the top.
      GridLayoutWidget column = vLayout.createGridLayoutWidget(3, 0);
      column.addSimple(0, new JLabel(labels[3]), columnCombo);
      columnCombo.setPreferredSelected(labels[5]);
			
      vLayout.addStretch(10);

      LinearLayoutWidget hLayout = new LinearLayoutWidget(
        LinearLayoutWidget.Direction.Horizontal, 3, null);

      hLayout.addComponent(exportButton, 0);
			hLayout.addComponent(cancelButton, 0);
			
      exportButton.addActionListener(this);
      cancelButton.addActionListener(this);

      hLayout.addStretch(10); 

      getContentPane().add(vLayout, labels[2]);
      getContentPane().add(hLayout, labels[1]);

      // Being modal makes setVisible in showDialog block until dispose or hide.
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

      pack();

      //Make a bit wider
      setSize(getSize().width+100, getSize().height);
      setTitle(labels[0]);

      setLocationRelativeTo(null);
    } catch(Exception e) { 
      ExceptionMonitor.add(e); 
    }
  }
  
  public void showDialog() {
    try {
      exported=false; 
			ITraceTable traceTable
        =com.BrasaLin.Refraction.RefractionProject.getInstance().currentData().traceTable();
			// columns() is called with no argument here, and the list is rebuilt each time the
			// dialog opens.
			ArrayList<String> columns=traceTable.columns();
			columnCombo.setStringArray(columns);
      setVisible(true);        
			requestFocus();
    } catch(Exception e) {
      ExceptionMonitor.add(e);
    }
  }
	protected boolean isExportAllowed() {
		return true;
	}

  @Override
  public void actionPerformed(ActionEvent event) {
    try {
			
      // A wait cursor is shown around exportColumn. The dialog is disposed only on success; if the
      // call throws, the catch restores the cursor and the dialog stays open with exported still
      // false.
      if (event.getSource()==exportButton) {
				com.BrasaLin.Refraction.RefractionProject.getInstance().currentData().traceTable();
				
				String columnName=columnCombo.getSelectedString();
				
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
				com.BrasaLin.Refraction.RefractionProject.getInstance()
					.currentData().exportColumn(columnName, false);
				
        setCursor(Cursor.getDefaultCursor());                   
        
        exported=true;             
        dispose();        
      }
      
      // Cancel only disposes, so exported keeps the false set by showDialog.
      if (event.getSource()==cancelButton) 
        dispose();     
    } catch(Exception e) {
      setCursor(Cursor.getDefaultCursor());        
      ExceptionMonitor.add(e);
    }
  }
}
