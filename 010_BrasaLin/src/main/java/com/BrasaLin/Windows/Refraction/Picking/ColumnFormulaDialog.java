/*
 * Builds a modal dialog that rewrites one column of the current refraction data set's trace table
 * as base + scale × add, row by row. A single shared instance comes from getInstance. showDialog
 * clears the flags, fills the three column combos from the table and shows the dialog. Apply asks
 * for confirmation, loops over every row writing floats, and reports progress to its own
 * ITraceTableScannerMonitor method setPercentDone. After a completed apply, the applied flag makes
 * Close reload through RefractionController before disposing, so the rest of the program picks up
 * the changed table.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionController;
import com.BrasaLin.Refraction.RefractionModel;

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

public class ColumnFormulaDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor {
    
    protected JButton applyButton = new JButton(strings[18]);
    protected JButton closeButton = new JButton(strings[5]);

    protected JTextField scaleField = new JTextField(strings[7]);
    protected JTextField defaultField = new JTextField("");
    
    protected ComboStringListWrapper baseColumnCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper addColumnCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper targetColumnCombo = new ComboStringListWrapper();
    
    protected JProgressBar progressBar = new JProgressBar();
    
    protected JCheckBox requirePositiveCheckBox = new JCheckBox(strings[1]);
    
    public boolean accepted = false;
    protected boolean applied = false;
    
    /**
     * Lazily created shared dialog, with a plain check-then-create and no synchronization.
     * getInstance returns null only when the constructor throws; the stack trace is printed
     * instead of going to ExceptionMonitor.
     */
    protected static ColumnFormulaDialog instance = null;
	public static ColumnFormulaDialog getInstance() {
		try {
			if (instance == null) {
				instance =  new ColumnFormulaDialog();
			}
			return instance;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

    /**
     * Protected so that callers use getInstance and share one dialog and its flags.
     */
    protected ColumnFormulaDialog() {
    	
        try {
            
        	this.getContentPane().setLayout(new BorderLayout());
            
            LinearLayoutWidget top_layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            
            {
            	// The grid has label/field rows: base column, add column, scale, target column and
            	// the constant written when the positive test fails.
            	GridLayoutWidget gridLayoutWidget = top_layoutWidget.createGridLayoutWidget(3, strings[12], 0);
            	
            	int gridWidget_rowIndex = 0;
                
        		gridLayoutWidget.addSimple(gridWidget_rowIndex++, new JLabel(strings[9]), baseColumnCombo);
        		gridLayoutWidget.addSimple(gridWidget_rowIndex++, new JLabel(strings[14]), addColumnCombo);
        		gridLayoutWidget.addSimple(gridWidget_rowIndex++, new JLabel(strings[8]), scaleField);
        		
        		gridLayoutWidget.addSimple(gridWidget_rowIndex++, new JLabel(strings[11]), targetColumnCombo);
        		gridLayoutWidget.addSimple(gridWidget_rowIndex++, new JLabel(strings[13]), defaultField);
            }
            
            top_layoutWidget.createLabel(strings[17], 2, 0);
            top_layoutWidget.addComponent(requirePositiveCheckBox, 0);
            // Checked by default, so unless the user unchecks it, any row whose base or add value
            // is not positive receives the constant.
            requirePositiveCheckBox.setSelected(true);
            
            // A range of 1000 lets setPercentDone show tenths of a percent, so 45.3% becomes 453.
            progressBar.setMaximum(1000);
            top_layoutWidget.addComponent(progressBar, 0);
            
            
            LinearLayoutWidget bottom_layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom_layoutWidget.addComponent(applyButton, 0);
            bottom_layoutWidget.addComponent(closeButton, 0);
            
            applyButton.addActionListener(this);
            closeButton.addActionListener(this);
            
            bottom_layoutWidget.addStretch(10);
            
            this.getContentPane().add(top_layoutWidget, strings[4]);
            this.getContentPane().add(bottom_layoutWidget, strings[10]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setSize(this.getSize().width + 100, this.getSize().height);
            this.setTitle(strings[15]);
            this.setLocationRelativeTo(null);
            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    
// implement ITraceTableScannerMonitor
    
    public void setMessage(String message) {
    }
    

    /**
     * Clamps the input to [0, 99.99] before scaling, so 150 shows as 999 and -5 as 0, and the bar
     * never shows complete during the loop. paintImmediately is needed because the apply loop runs
     * inside the button listener and blocks normal repaints.
     */
    @Override
    public void setPercentDone(double percentDone) {
        try {
        	// scale to the progress bar's range of 1000
        	percentDone = Math.max(percentDone, 0.0);
        	percentDone = Math.min(percentDone, 99.99);
        	
        	int percentDone_scaled = (int)(10*percentDone);
        	
            progressBar.setValue(percentDone_scaled);
            progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    
// end ITraceTableScannerMonitor
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Close discards no changes already written. It only triggers a reload when an apply
            // succeeded since the last showDialog or Close.
            if (e.getSource() == closeButton) {
                if (applied) {
                	RefractionController.getInstance().reload();
                }
                applied = false;
                this.dispose();
                return;
            }
            
            // Both text fields are parsed on every event that is not Close, before the apply
            // check. The values are narrowed to float, the type that getFloat and putFloat use.
            float scale = (float)Tools_Widget.extractDouble(scaleField, 0.0, -20000000.0, 20000000.0);

            float constantValue = (float)Tools_Widget.extractDouble(defaultField, 0.0, -20000000.0, 20000000.0);
            
            if (e.getSource() == applyButton) {
                
            	boolean requirePositive = requirePositiveCheckBox.isSelected();
            	
                ITraceTable traceTable = RefractionModel.getInstance().getDataSet().traceTable();
                
                String baseColumnName = baseColumnCombo.getSelectedString();
                String addColumnName = addColumnCombo.getSelectedString();
                String targetCoumnName = targetColumnCombo.getSelectedString();
                
                int result = JOptionPane.showConfirmDialog(this, strings[2] + targetCoumnName + "", 
                        strings[0], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                        //do not use a custom Icon
                        null);
                // 0 is JOptionPane.OK_OPTION. Cancel or closing the confirmation box returns
                // before anything is written or the cursor changes.
                if (result!= 0) {
                    return;
                }
                
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                // Column indices are resolved once, outside the row loop.
                int baseColumnIndex = traceTable.column_indexOfColumn(baseColumnName);
                int addColumnIndex = traceTable.column_indexOfColumn(addColumnName);
                int targetCoumnIndex = traceTable.column_indexOfColumn(targetCoumnName);
                
                // The row index is a long because rowCount is compared as a long. rowCount is
                // re-read on every iteration.
                for (long traceIndex = 0; traceIndex < traceTable.rowCount(); ++traceIndex) {
                    float val1 = traceTable.getFloat(traceIndex, baseColumnIndex);
                    
                    float val2 = traceTable.getFloat(traceIndex, addColumnIndex);
                    
                    // The constant is the fallback, and the formula overwrites it only when
                    // allowed.
                    float newVal = constantValue;
                    
                    // if required, calc result only if BOTH inputs are positive
                    if (val1 > 0 && val2 > 0 || !requirePositive) {
	                    // && binds tighter than ||, so the formula applies when both inputs are
	                    // positive or when the check is off. For example, val1=2, val2=3 and
	                    // scale=0.5 give 3.5. With the check on and val2=0, the constant is
	                    // written instead.
	                    newVal = val1 + scale * val2;
                    }
                    
                    // The write happens after both reads of the same row. Because of that order,
                    // picking the base or add column as the target still uses the old value of
                    // that row.
                    traceTable.putFloat(traceIndex, targetCoumnIndex, newVal);

                    // Reports at rows 0, 100000, 200000 and so on. Row 0 reports 0%, and the last
                    // partial block is never reported before the bar is reset.
                    if (traceIndex % 100000 == 0) {
                    	double percentDone  = 100.0 * traceIndex / traceTable.rowCount();
                        this.setPercentDone(percentDone);
                    }
                }
                
                // indicate that under "cancel" we must reload
                applied = true;
                
                this.setCursor(Cursor.getDefaultCursor());
                // Resets the bar so the next run or showDialog starts empty.
                progressBar.setValue(0);
                
                JOptionPane.showMessageDialog(null, strings[6] + targetCoumnName, strings[3], JOptionPane.ERROR_MESSAGE);
            }
            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * All three combos get the same list, taken from the table's columns() with a fixed filter
     * argument. Any of them can therefore name the same column.
     */
    protected void refreshColumnLists() {
        try {
            ITraceTable traceTable = RefractionModel.getInstance().getDataSet().traceTable();
            
            ArrayList<String> columns = traceTable.columns(strings[16]);

            baseColumnCombo.setStringArray(columns);
            addColumnCombo.setStringArray(columns);
            targetColumnCombo.setStringArray(columns);
            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Resets accepted and applied for this session, then reloads column names from the current
     * data set, which may have changed since the last showing.
     */
    public void showDialog(String columnName) {
        try {
            applied = false;
            accepted = false;
            
            this.refreshColumnLists();
            
            progressBar.setValue(0);

            this.setVisible(true);
            this.requestFocus();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

// ------------ OBFUSCATED STRINGS ------------------

	private static final String[] strings;
	static {
		// The 19 slots are filled by two decodeStrings calls. The second call starts at the index
		// returned by the first, so the two calls fill consecutive slots.
		String[] ss_3 = new String[19];
		int I_3 = decodeStrings("", '\f', 84, ss_3, 0);
		decodeStrings("", '#', 80, ss_3, I_3);
		strings = ss_3;
	}

	// each chunk is preceded by its length; the first chunk's length is given
	private static int decodeStrings(String packed, char firstLength, int key, String[] target, int offset) {
		int index = offset;
		char chunkLength = firstLength;
		int position = -1;
		while (true) {
			// decrypt new string
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ decodeMask(i)));
			}
			target[index++] = new String(chars).intern();
	
			position += chunkLength;
			if (position >= packed.length()) {
				return index;
			}
			// loop to next decrypted chunk
			chunkLength = packed.charAt(position);
		}
	}

	/**
	 * The mask repeats every 7 characters of a chunk, and any position reduced to 6 falls to the
	 * default branch.
	 */
	private static int decodeMask(int position) {
		switch (position % 7) {
			case 0:
				return 86;
			case 1:
				return 55;
			case 2:
				return 53;
			case 3:
				return 104;
			case 4:
				return 92;
			case 5:
				return 106;
			default:
				return 110;
		}
	}

}
