/*
 * Fills a chosen target column of the current project's trace table, row by row, with first +
 * factor × second, or with a default value where a row is skipped. One shared instance is created
 * lazily by getInstance and reused. showDialog refreshes the three column lists from the current
 * table, resets the flags and then blocks, since the dialog is modal. actionPerformed runs the
 * whole computation after a confirmation prompt and moves the progress bar through setPercentDone.
 * Cancel calls the resource manager's restore only when a run has completed since the dialog was
 * opened.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ColumnCombineDialog 
	extends JDialog 
	implements ActionListener, ITraceTableScannerMonitor
{	
	/**
	 * Every UI text is read from this array by index; the static initializer fills it before any
	 * instance field initializer such as runButton reads it.
	 */
	private static final String labels[];

	// The labels are stored XOR-encoded and decoded once when the class is loaded
	static {
		String[] decoded = new String[19];
		int count = decodeLabels(decoded, 0, "", '\u001e', 38);
		decodeLabels(decoded, count, "", '\n', 61);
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
					case 0: key = 7; break;
					case 1: key = 65; break;
					case 2: key = 87; break;
					case 3: key = 36; break;
					case 4: key = 84; break;
					case 5: key = 118; break;
					default: key = 4; break;
				}
				chars[i] = (char) (chars[i] ^ (seed ^ key));
			}
			target[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length) return count;
			chunkLength = blob.charAt(pos);
		}
	}

  protected javax.swing.JButton runButton = new JButton(labels[11]);
  protected javax.swing.JButton cancelButton = new JButton(labels[9]);

	protected JTextField factorField=new JTextField(labels[8]);
	protected JTextField defaultValueField=new JTextField("");
	protected ComboStringListWrapper firstColumnCombo=new ComboStringListWrapper();
	protected ComboStringListWrapper secondColumnCombo=new ComboStringListWrapper();
	protected ComboStringListWrapper targetColumnCombo=new ComboStringListWrapper();
	protected JProgressBar progressBar = new JProgressBar();
	protected JCheckBox positiveOnlyCheckBox=new JCheckBox(labels[3]);

  public boolean accepted=false;
  
  /**
   * The instance is reused, so field text and the checkbox state carry over between openings;
   * getInstance returns null if construction throws.
   */
  protected static ColumnCombineDialog sharedInstance = null;
  public static ColumnCombineDialog getInstance() { 
    try {
      if (sharedInstance==null) sharedInstance=new ColumnCombineDialog(); 
      return sharedInstance;
    } catch(Exception e) {
      e.printStackTrace(); return null;
    }
  }
  protected ColumnCombineDialog() {
    try {
      getContentPane().setLayout(new BorderLayout());

      LinearLayoutWidget vLayout = new LinearLayoutWidget(
        LinearLayoutWidget.Direction.Vertical, 3, null);

      LinearLayoutWidget hLayout = new LinearLayoutWidget(
        LinearLayoutWidget.Direction.Horizontal, 3, null);

      // inputrow is incremented after each addSimple, so the five label/input pairs land on
      // consecutive grid rows.
      GridLayoutWidget inputs = vLayout.createGridLayoutWidget(3,labels[12],0);
			int inputrow=0;
      inputs.addSimple(inputrow++, new JLabel(labels[4]), firstColumnCombo);
      inputs.addSimple(inputrow++, new JLabel(labels[17]), secondColumnCombo);
      inputs.addSimple(inputrow++, new JLabel(labels[13]), factorField);
      inputs.addSimple(inputrow++, new JLabel(labels[14]), targetColumnCombo);
      inputs.addSimple(inputrow++, new JLabel(labels[1]), defaultValueField);

			vLayout.createLabel(labels[18], 2, 0);
      vLayout.addComponent(positiveOnlyCheckBox, 0);
  	  positiveOnlyCheckBox.setSelected(true);
      // A maximum of 1000 matches setPercentDone, which scales a percentage by ten, so the bar
      // moves in tenth-of-a-percent steps.
      progressBar.setMaximum(1000);
      vLayout.addComponent(progressBar, 0);

      hLayout.addComponent(runButton, 0);
			hLayout.addComponent(cancelButton, 0);
			
      runButton.addActionListener(this);
      cancelButton.addActionListener(this);

      hLayout.addStretch(10); 
			
      getContentPane().add(vLayout, labels[6]);
      getContentPane().add(hLayout, labels[2]);

      // Being application-modal is what makes setVisible in showDialog block until the dialog is
      // hidden or disposed.
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

      pack();

      //Make a bit wider
      setSize(getSize().width+100, getSize().height);
      setTitle(labels[5]);

      setLocationRelativeTo(null);

    } catch(Exception e) { 
      ExceptionMonitor.add(e); 
    }
  }
	/**
	 * Set only when the row loop finished every row; showDialog clears it.
	 */
	protected boolean computed=false;		
  @Override
  public void actionPerformed(ActionEvent event) {
		// Fetched once per event; when it is non-null, the run stops at row 0 before writing
		// anything and leaves completed false.
		com.BrasaLin.Refraction.RefractionProject[] projects = PickController.projects();
    try {
      if (event.getSource()==cancelButton) {
        if (computed) com.BrasaLin.Refraction.ResourceManager.getInstance().restore();
        computed=false;                
        dispose(); 
        return; 
      }

      // Both fields are parsed on every event, before the source is checked. extractDouble is
      // given 0.0 as a fallback and a range of ±2e7.
      double factor=Tools_Widget.extractDouble(factorField,0.0,-2.0e7,2.0e7);
      double defaultValue=Tools_Widget.extractDouble(defaultValueField,0.0,-2.0e7,2.0e7);

      if (event.getSource()!=runButton) return;

      boolean positiveOnly=positiveOnlyCheckBox.isSelected();

      ITraceTable traceTable =
        com.BrasaLin.Refraction.RefractionProject.getInstance().currentData().traceTable();                    
      
      String firstColumnName=firstColumnCombo.getSelectedString();
      String secondColumnName=secondColumnCombo.getSelectedString();
      String targetColumnName=targetColumnCombo.getSelectedString();
       
      // The table is written only if the user picks OK in this warning, which names the target
      // column.
      int answer=JOptionPane.showConfirmDialog(this, 
        new StringBuilder().append(labels[0]).append(targetColumnName).append("").toString(),
        labels[15],JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,
        null);

      if (answer!=JOptionPane.OK_OPTION)
        return;

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      double percentDone = 0;
      int firstColumnIndex=traceTable.column_indexOfColumn(firstColumnName);
      int secondColumnIndex=traceTable.column_indexOfColumn(secondColumnName);
      int targetColumnIndex=traceTable.column_indexOfColumn(targetColumnName);
      boolean completed=true;
      // The label lets the break inside the do-block leave the row loop entirely, not just the
      // do-block.
      rows:
			for (long row=0;row<traceTable.rowCount();row++) {
				float firstValue=traceTable.getFloat(row,firstColumnIndex);
				float secondValue=traceTable.getFloat(row,secondColumnIndex);
				
        // The result starts at the default, and do/while(false) lets a plain break skip the
        // formula. For example, factor 2, first 3 and second 4 give 11. With positiveOnly set and
        // second −1, the default is written instead.
        float result=(float)defaultValue;
        do {                    
  				if (projects!=null) {
  					completed=false;
  					break rows;
  				}
  				if (positiveOnly && !(firstValue > 0.0 && secondValue > 0.0))
  					break;					
  				
  				result=firstValue+(float)factor*secondValue;
        } while(false);
				
				traceTable.putFloat(row,targetColumnIndex,result);
				// The progress bar is updated every 100000 rows, row 0 included. For example, row
				// 500000 of 2000000 reports 25%.
				if (row%100000==0) {
          percentDone = (100.0*row)/((double)traceTable.rowCount());
          this.setPercentDone(percentDone);
				}
      }
      // The wait cursor and the progress bar are reset only after a run that covered every row.
      if (completed) {
        computed=true;
        setCursor(Cursor.getDefaultCursor());            
        progressBar.setValue(0);
      }
      
      JOptionPane.showMessageDialog(null,
        new StringBuilder().append(labels[10]).append(targetColumnName).toString(),
        labels[7],JOptionPane.ERROR_MESSAGE);		
			
    } catch(Exception e) { 
      ExceptionMonitor.add(e); 
    }
  }
  
  @Override
  public void setPercentDone(double percentDone) {
    try {
      // The value is clamped to 0..99.99, then scaled by ten. For example, 25.0 becomes 250 of
      // 1000, and 100 is capped to 999.
      percentDone = Math.max(percentDone, 0.0);
      percentDone = Math.min(percentDone, 99.99);
      progressBar.setValue((int)(percentDone*10));
      // The run loop occupies the event thread, so a normal queued repaint would not show until it
      // ends; painting immediately keeps the bar moving.
      progressBar.paintImmediately(0,0,500,30);
    } catch(Exception e) {
      ExceptionMonitor.add(e);
    }
  }  
  
  /**
   * Messages are accepted and ignored.
   */
  public void setMessage(String message) { 
  }
  
  /**
   * The same column list, from columns called with a label argument, goes to all three combos, so
   * any column can be chosen in any role.
   */
  protected void populateColumnCombos() {    
    try {
      ITraceTable traceTable=com.BrasaLin.Refraction.RefractionProject.getInstance().currentData().traceTable();
      
      ArrayList<String> columns=traceTable.columns(labels[16]);
      firstColumnCombo.setStringArray(columns);
      secondColumnCombo.setStringArray(columns);
      targetColumnCombo.setStringArray(columns);      
      
    } catch(Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  /**
   * Clears both flags and reloads the column lists so they match the table currently loaded. It
   * then resets the bar and blocks until the dialog closes.
   */
  public void showDialog(String currentFileName) {
    try {      
      computed=false;
      accepted=false;            
      populateColumnCombos();
			
      progressBar.setValue(0);      
      setVisible(true);    
			
			requestFocus();
    } catch(Exception e) {
      ExceptionMonitor.add(e);
    }
  }
}
