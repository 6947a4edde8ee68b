/*
 * A wizard page that lets the user assign settings entries to the name, path and flag columns of a
 * ten-row table, then writes those choices back into the shared settings list. The constructor
 * builds an in-memory table with an integer id column and three text columns, wraps it in a
 * FlagTableModel, and gives the three text columns one shared choice editor and renderer. Each
 * time the page is shown, reloadTable rebuilds the model and the choice list over the same memory
 * table. Each time it is left, syncEntries rewrites every chosen settings entry into a
 * column-specific text followed by its row number. A check box turns editing of the flag column on
 * and off.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.FlagTableModel;
import com.BrasaLin.Refraction.Uphole.Settings;
import com.BrasaLin.Windows.Shared.TablePanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.table.DefaultTableModel;

public class SelectionTableWidget extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener {


    /**
     * Every FlagTableModel built here wraps this same instance, so cell values chosen by the user
     * survive each rebuild in reloadTable.
     */
    protected Table_Memory memoryTable=new Table_Memory();
    protected JCheckBox showCheckBox;
    protected FlagTableModel tableModel;
    protected TablePanel table=new TablePanel();
    protected Settings settings;
    /**
     * Indices returned by column_append in append order; all later code addresses columns through
     * these fields rather than literal positions.
     */
    protected int idColumn, nameColumn, pathColumn, flagColumn;
    protected ArrayList<String> hiddenItems=new ArrayList<String>();
    protected ArrayList<String> availableItems=new ArrayList<String>();
    protected ArrayList<String> items=new ArrayList<String>();


    public SelectionTableWidget(Settings settings) {
        super(Direction.Vertical,3,null);
        this.showCheckBox=new JCheckBox(texts[16]);
        try {
            this.settings=settings;
            this.addComponent(showCheckBox,0);
            // Starting unselected means the flag column below starts out not editable.
            this.showCheckBox.setSelected(false);
            this.showCheckBox.addActionListener(this);

            this.table.getTable().setGridColor(Color.black);
            this.table.getTable().setShowGrid(true);
            this.addComponent(table,10);
            this.table.getTable().setModel(new DefaultTableModel());

            this.memoryTable.setName(texts[12]);
            this.idColumn=memoryTable.column_append(texts[3],DataType.Int);
            this.nameColumn=memoryTable.column_append(texts[4],DataType.Text);
            this.pathColumn=memoryTable.column_append(texts[0],DataType.Text);
            this.flagColumn=memoryTable.column_append(texts[15],DataType.Text);


            // Fill the cell editor with visible components
            ArrayList<String> choices=new ArrayList<String>();
            // A single space is the empty choice; syncEntries skips cells holding it, so picking
            // it leaves the settings untouched.
            choices.add(" ");
            for (String line: settings.entries) {
                boolean isHidden=false;
                // Entries matching any of three excluded texts, ignoring case, stay in
                // settings.entries but are not offered as choices.
                isHidden |= (line.equalsIgnoreCase(texts[2]))? true : false;
                isHidden |= (line.equalsIgnoreCase(texts[10]))? true : false;
                isHidden |= (line.equalsIgnoreCase(texts[5]))? true : false;
                if (!isHidden) {
                    choices.add(line);
                }
            }


            // Fill the memory table with rows
            for (int i=0;i<10;i++) {
                // row_increment returns the new row's index, which is stored as its id;
                // syncEntries numbers its replacements by this same row index.
                int row=memoryTable.row_increment();
                memoryTable.putInt(row,idColumn,row);
            }


            // Create the table model then bind it to the table widget
            this.tableModel=new FlagTableModel(memoryTable);
            this.table.getTable().setModel(tableModel);

            // Create the editor and flag renderer
            FlagTableModel.FlagEditor editor=tableModel.createEditor(choices);
            // One editor and one renderer instance are shared by all three text columns, so they
            // all offer the same choices.
            FlagTableModel.FlagRenderer renderer=tableModel.createRenderer();

            // Assign the editor and renderer to the name column
            this.table.getTable().getColumnModel().getColumn(nameColumn).setCellEditor(editor);
            this.table.getTable().getColumnModel().getColumn(nameColumn).setCellRenderer(renderer);

            // Assign the editor and renderer to the path column
            this.table.getTable().getColumnModel().getColumn(pathColumn).setCellEditor(editor);
            this.table.getTable().getColumnModel().getColumn(pathColumn).setCellRenderer(renderer);

            // Assign the editor and renderer to the flag column
            this.table.getTable().getColumnModel().getColumn(flagColumn).setCellEditor(editor);
            this.table.getTable().getColumnModel().getColumn(flagColumn).setCellRenderer(renderer);

            // Disable the id column; the flag column follows the check box
            this.tableModel.setColumnEnabled(idColumn,false);
            this.tableModel.setColumnEnabled(nameColumn,true);
            this.tableModel.setColumnEnabled(pathColumn,true);
            // The flag column is editable only while the check box is ticked; actionPerformed
            // keeps this in step afterwards.
            this.tableModel.setColumnEnabled(flagColumn,this.showCheckBox.isSelected());

            // Set the column widths
            table.setColumnWidth(idColumn,200);
            table.setColumnWidth(nameColumn,200);
            table.setColumnWidth(pathColumn,200);
            table.setColumnWidth(flagColumn,200);
        } catch (Exception e) {
            // Failures are logged, not rethrown, so the widget keeps whatever parts were built
            // before the failure.
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Returns the first settings entry that contains texts[17] (ignoring case) and that, once
     * texts[14] is stripped, equals the decimal id; returns null when none matches or on error.
     */
    protected String findPrefixedEntry(int id) {
        try {
            String flag = texts[17];
            for (String p : settings.entries) {
                if (p.toLowerCase().contains(flag.toLowerCase())) {
                    // replaceAll reads texts[14] as a regular expression; the remainder must equal
                    // the id text exactly, so id 3 matches a remainder of "3" but not "03".
                    String number = p.replaceAll(texts[14], "");
                    if (Integer.toString(id).equalsIgnoreCase(number)) {
                        return p;
                    }
                }
            }

            // Nothing found
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }



    /**
     * Same search as findPrefixedEntry, but the entry must contain texts[6].
     */
    protected String findTaggedEntry(int id) {
        try {
            String flag = texts[6];
            for (String p : settings.entries) {
                if (p.toLowerCase().contains(flag.toLowerCase())) {
                    String number = p.replaceAll(texts[14], "");
                    if (Integer.toString(id).equalsIgnoreCase(number)) {
                        return p;
                    }
                }
            }

            // Nothing found
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }



    protected String findNumberedEntry(int id) {
        try {
            String flag = texts[1];
            for (String p : settings.entries) {
                if (p.toLowerCase().contains(flag.toLowerCase())) {
                    // Unlike the two searches above, this one strips texts[13] before comparing.
                    String number = p.replaceAll(texts[13], "");
                    if (Integer.toString(id).equalsIgnoreCase(number)) {
                        return p;
                    }
                }
            }

            // Nothing found
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }



    /**
     * Writes the table's choices back into settings.entries. For each non-id cell holding a real
     * choice, every settings entry equal to it (ignoring case) is replaced by a column-specific
     * text plus that cell's row number.
     */
    protected void syncEntries() {
        try {
            Table_Abstract table=this.tableModel.getDataTable();
            for (int row=0;row<table.row_count();row++) {
                for (int col=0;col<table.column_count();col++) {
                    if (col!=idColumn) {
                        String entry=table.getString(row,col);
                        // Null cells and the single-space blank choice mean nothing was chosen.
                        if ((entry!=null)&&(!entry.equalsIgnoreCase(" "))) {
                            for (String s : this.settings.entries) {
                                if (s.equalsIgnoreCase(entry)) {
                                    String replace="";
                                    if (col==nameColumn) {
                                        // Name and path use the decimal row, e.g. row 5 gives "5".
                                        String number=Integer.toString(row);
                                        replace=texts[9]+number;
                                    } else if (col==pathColumn) {
                                        String number=Integer.toString(row);
                                        replace=texts[18]+number;
                                    } else if (col==flagColumn) {
                                        // The flag column uses the row in binary instead, e.g. row
                                        // 5 gives "101" and row 0 gives "0".
                                        String number=Integer.toBinaryString(row);
                                        replace=texts[7]+number;
                                    }
                                    // A column other than name, path or flag leaves replace empty,
                                    // so nothing is written for it.
                                    if (replace.length()>0) {
                                        // s comes from the list itself, so indexOf finds its slot,
                                        // or an earlier equal element when there are duplicates.
                                        settings.entries.set(settings.entries.indexOf(s),replace);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }



    /**
     * Rebuilds the model and choices from the current settings.entries, so entries renamed by
     * syncEntries show up in the editor.
     */
    protected void reloadTable() {
        try {


            // Fill the cell editor with visible components
            ArrayList<String> choices=new ArrayList<String>();
            choices.add(" ");
            for (String line: settings.entries) {
                boolean isHidden=false;
                // This excludes a different set of three texts from the one the constructor uses.
                isHidden |=(line.equalsIgnoreCase(texts[8]))? true : false;
                isHidden |= (line.equalsIgnoreCase(texts[11]))? true : false;
                isHidden |= (line.equalsIgnoreCase(texts[19]))? true : false;
                if (!isHidden) {
                    choices.add(line);
                }
            }


            // Create the table model then bind it to the table widget
            this.tableModel=new FlagTableModel(memoryTable);
            // The new model wraps the existing memoryTable, so the rows and the cells already
            // chosen are kept.
            this.table.getTable().setModel(tableModel);

            // Create the editor and flag renderer
            FlagTableModel.FlagEditor editor=tableModel.createEditor(choices);
            FlagTableModel.FlagRenderer renderer=tableModel.createRenderer();

            // Assign the editor and renderer to the name column
            this.table.getTable().getColumnModel().getColumn(nameColumn).setCellEditor(editor);
            this.table.getTable().getColumnModel().getColumn(nameColumn).setCellRenderer(renderer);

            // Assign the editor and renderer to the path column
            this.table.getTable().getColumnModel().getColumn(pathColumn).setCellEditor(editor);
            this.table.getTable().getColumnModel().getColumn(pathColumn).setCellRenderer(renderer);

            // Assign the editor and renderer to the flag column
            this.table.getTable().getColumnModel().getColumn(flagColumn).setCellEditor(editor);
            this.table.getTable().getColumnModel().getColumn(flagColumn).setCellRenderer(renderer);

            // Disable the id column; the flag column follows the check box
            this.tableModel.setColumnEnabled(idColumn,false);
            this.tableModel.setColumnEnabled(nameColumn,true);
            this.tableModel.setColumnEnabled(pathColumn,true);
            this.tableModel.setColumnEnabled(flagColumn,this.showCheckBox.isSelected());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }



    @Override
    public void reset() {
    }

    @Override
    public void onLeave() {
        try {
            // Leaving the page commits the table choices into the shared settings before any other
            // page reads them.
            syncEntries();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void onShow() {
        // Showing the page rebuilds from the settings as they are now, after any changes made by
        // other pages.
        reloadTable();
    }

    @Override
    public boolean isComplete() {
        // The page never blocks the wizard from moving on.
        return true;
    }


    @Override
    public GenericObjectListener getListener() {
        return null;
    }

    public void handleGenericObjectListener(Object source, Object argument) {
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource()==this.showCheckBox) {
                // Reads the current tableModel field, which reloadTable may have replaced since
                // the constructor ran.
                tableModel.setColumnEnabled(flagColumn,showCheckBox.isSelected());
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
/**
 * Filled once, at class load, by the static block below; each index in the code refers to one
 * decoded string.
 */
private static final String[] texts;
// Decodes the string table from two length-prefixed blocks, each with its own key
static{
	String[] strings=new String[20];
	int string_index=0;
	String data="";
	int data_len=data.length();
	int data_index=-1;
	int quantum=5;
	int key=19;
	boolean second_part=false;
	while (true){
		data_index++;
		// Reads a chunk of quantum characters that starts just after the current position.
		String quantum_string=data.substring(data_index, data_index+quantum);
		char[] quantum_chars=quantum_string.toCharArray();
		int chars_len=quantum_chars.length;
		for (int i=0;i<chars_len;i++){
			int mask;
			// The mask repeats with period seven by position within the chunk, and is combined
			// with the block's key before the XOR.
			switch (i%7){
				case 0:
					mask=48;
					break;
				case 1:
					mask=47;
					break;
				case 2:
					mask=60;
					break;
				case 3:
					mask=12;
					break;
				case 4:
					mask=5;
					break;
				case 5:
					mask=94;
					break;
				default:
					mask=109;
					break;
			}
			quantum_chars[i]=(char) (quantum_chars[i] ^ (key ^ mask));
		}
		// Strings are stored in decoding order, which fixes the index each one has in texts.
		strings[string_index++]=new String(quantum_chars).intern();
		data_index+=quantum;
		if (data_index<data_len){
			// The character after a chunk gives the next chunk's length; the increment at the top
			// of the loop then steps past it.
			quantum=data.charAt(data_index);
			continue;
		}
		// Running out of data in the second block ends decoding.
		if (second_part){
			break;
		}
		data="";
		data_len=data.length();
		quantum=5;
		data_index=-1;
		// The second block uses its own key, and its strings continue in the same array after
		// those of the first block.
		key=118;
		second_part=true;
	}
	texts=strings;
}
}
