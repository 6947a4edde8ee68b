package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class ColumnExportDialog extends JDialog implements ActionListener {

    protected JButton exportButton = new JButton(strings[1]);
    protected JButton closeButton = new JButton(strings[5]);

    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    
    public boolean exported = false;

    public ColumnExportDialog() {
        
        try {
            this.getContentPane().setLayout(new BorderLayout());
            
            LinearLayoutWidget top_layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            
            {
                GridLayoutWidget gridLayoutWidget = top_layoutWidget.createGridLayoutWidget(3, 0);
                int gridWidget_rowIndex = 0;
                
                gridLayoutWidget.addSimple(gridWidget_rowIndex++, new JLabel(strings[0]), columnCombo);
                this.columnCombo.setPreferredSelected(strings[2]);
            }
            
            top_layoutWidget.addStretch(10);

            LinearLayoutWidget bottom_layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom_layoutWidget.addComponent(exportButton, 0);
            bottom_layoutWidget.addComponent(closeButton, 0);
            
            exportButton.addActionListener(this);
            closeButton.addActionListener(this);
            
            bottom_layoutWidget.addStretch(10);
            
            this.getContentPane().add(top_layoutWidget, strings[4]);
            this.getContentPane().add(bottom_layoutWidget, strings[6]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setSize(this.getSize().width + 100, this.getSize().height);
            this.setTitle(strings[3]);
            this.setLocationRelativeTo(null);
            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void showDialog() {
        try {
            exported = false;
            
            ITraceTable traceTable = RefractionModel.getInstance().getDataSet().traceTable();
            
            ArrayList<String> columns = traceTable.columns();

            this.columnCombo.setStringArray(columns);
            
            this.setVisible(true);
            this.requestFocus();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected boolean isExportAllowed() {
       return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == exportButton) {
                RefractionModel.getInstance().getDataSet().traceTable();
                String columnName = columnCombo.getSelectedString();

                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                boolean exportAllGuts = false;
                RefractionModel.getInstance().getDataSet().exportColumn(columnName, exportAllGuts);
                
                this.setCursor(Cursor.getDefaultCursor());
                
                // indicate that a column was exported
                exported = true;

                this.dispose();
            }
            
            if (e.getSource() == closeButton) {
                this.dispose();
            }
        } catch (Exception ex) {
            // making sure cursor is restored
            this.setCursor(Cursor.getDefaultCursor());
            
            ExceptionMonitor.add(ex);
        }
    }

// ------------ OBFUSCATED STRINGS ------------------

	private static final String[] strings;
	static {
		String[] ss_3 = new String[7];
		int I_3 = decodeStrings("", '\u000e', 100, ss_3, 0);
		decodeStrings("", '\u0006', 38, ss_3, I_3);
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

	private static int decodeMask(int position) {
		switch (position % 7) {
			case 0:
				return 80;
			case 1:
				return 26;
			case 2:
				return 42;
			case 3:
				return 97;
			case 4:
				return 56;
			case 5:
				return 117;
			default:
				return 1;
		}
	}

}
