/*
 * Runs a modal dialog that checks a new table name and a source file path, then reads a comma- or
 * space-delimited text file into an in-memory table. When a database connection is given, the
 * table is also created there and its rows inserted. Text-field edits and the file chooser's
 * callback go to updateButtonState, which enables OK only when every check passes. Pressing OK
 * runs importIfSelected, then importFile, and disposes the dialog only on success. Callers read
 * the result through getTable after the constructor returns, since the constructor shows the modal
 * dialog and blocks until it closes.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Windows.Shared.StringParameterWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The ItemListener and ListSelectionListener methods are empty, so only button, document and
 * chooser events have any effect.
 */
public class TableImportDialog extends JDialog
implements GenericObjectListener.Listener, 
		ActionListener, 
		ListSelectionListener,
		ItemListener, DocumentListener
{	protected LinearLayoutWidget buttonRow=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
	protected LinearLayoutWidget mainColumn=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
	/**
	 * This column and its name field are added only when a connection exists; without one, the
	 * name field is never shown or checked.
	 */
	protected LinearLayoutWidget nameColumn=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,message(30));
	
	protected JTextField tableNameField=new JTextField("");
	protected JCheckBox importDataBox=new JCheckBox(message(7));
	protected JCheckBox textTypeBox=new JCheckBox(message(11));
	protected JComboBox<String> delimiterBox=new JComboBox<String>();
	protected JLabel statusLabel=new JLabel(message(20),SwingConstants.CENTER);
	
	protected JButton okButton=new JButton(message(16));
	protected JButton cancelButton=new JButton(message(29));
	
	protected DatabaseConnection database;
	protected StringParameterWidget fileChooser;
	
	/**
	 * Holds the connection's table names for the duplicate-name check; without a connection it
	 * stays empty.
	 */
	protected ArrayList<String> existingTableNames=new ArrayList<String>();
	/**
	 * Remains null until importFile reaches table creation.
	 */
	protected Table_Abstract table=null;
	
	public TableImportDialog(Frame parent,String title,DatabaseConnection connectionIn,boolean forceText)
	{	super(parent,title,true);
	 	try
	 	{
		 	getContentPane().setLayout(new BorderLayout());
		 	
		 	database=connectionIn;
		 	if(database!=null)
		 	{	existingTableNames=connectionIn.getTableNames();
		 	}
		 		
		 	{	getContentPane().add(mainColumn,message(3));
		 		if(database!=null)
		 		{	mainColumn.addComponent(nameColumn,0);
		 			nameColumn.addComponent(tableNameField,0);
		 			// Every insert, remove or change in the name field leads to updateButtonState
		 			// through the DocumentListener methods.
		 			tableNameField.getDocument().addDocumentListener(this);
		 		}
		 			
		 		// The dialog is passed as the listener argument; handleGenericObjectListener
		 		// responds by re-running the validation.
		 		fileChooser=new StringParameterWidget(false,3,message(24),this);
		 		mainColumn.addComponent(fileChooser,0);
		 		
		 		// The import box is forced on and locked, so importIfSelected always goes on to
		 		// importFile.
		 		importDataBox.setSelected(true);
		 		importDataBox.setEnabled(false);
		 		
		 		mainColumn.addComponent(importDataBox,0);
		 		mainColumn.addComponent(textTypeBox,0);
		 		// forceText locks the type choice to text, so every column is read as a string.
		 		if(forceText)
		 		{	textTypeBox.setSelected(true);
		 			textTypeBox.setEnabled(false);
		 		}
		 		
		 		delimiterBox.addItem(message(17));
		 		delimiterBox.addItem(message(12));
		 		// Index 0 means comma and index 1 means space; importFile tests these exact
		 		// indices.
		 		delimiterBox.setSelectedIndex(0);
		 		
		 		LinearLayoutWidget delimiterRow=mainColumn.createHorizontal(0,null,0);
		 		delimiterRow.addComponent(new JLabel(message(4)),0);
		 		delimiterRow.addComponent(delimiterBox,10);
		 		
		 		mainColumn.addComponent(statusLabel,0);
			 	statusLabel.setForeground(Color.red);
	 		}

			buttonRow.addStretch(12);
			buttonRow.addComponent(okButton,0);
			buttonRow.addComponent(cancelButton,0);
			buttonRow.addStretch(12);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			// OK starts disabled and is enabled only by a fully successful updateButtonState.
			okButton.setEnabled(false);
			
			getContentPane().add(buttonRow,message(19));
			
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		 	pack();
		 	Dimension size=getSize();
		 	// The packed size is widened by 300 pixels so long paths and messages fit.
		 	setSize(size.width+300,size.height);
	  		setLocationRelativeTo(null);
	  		// Runs before the modal wait starts, so the status label already reports the first
	  		// failing rule for the empty inputs.
	  		updateButtonState();
		 	setVisible(true);
	 	}
	 	catch(Exception e)
	 	{	ExceptionMonitor.add(e);
        } 	
	}
	
	/**
	 * Checks run in a fixed order, and the first failure shows its red message and returns with OK
	 * still disabled. Table-name rules apply only when a connection exists; the file-path rules
	 * always apply.
	 */
	protected void updateButtonState()
	{	try
		{	okButton.setEnabled(false);
			
			if(database!=null)
			{	String tableName=tableNameField.getText();
				
				if(tableName.length()<1)
				{	statusLabel.setText(message(6));
					statusLabel.setForeground(Color.red);
				 	return;		
				}	
			
				if(!Tools_Strings.isAlphaNumeric(tableName,true,false))
				{	statusLabel.setText(message(1));
					statusLabel.setForeground(Color.red);
				 	return;		
				}
				
				if(Tools_Strings.startsWithNumber(tableName))
				{	statusLabel.setText(message(8));
					statusLabel.setForeground(Color.red);
				 	return;		
				}
				
				boolean found=false;
				// The comparison ignores case, so "Sales" is rejected if "SALES" already exists.
				for(String name:existingTableNames)
				{	if(name.equalsIgnoreCase(tableName)) 
					{	found=true;
						break;
					}
				}
				if(found) 
				{	statusLabel.setText(message(18));
					statusLabel.setForeground(Color.red);
				 	return;		
				}	
			}	
			
			String filePath=fileChooser.getValue();
			if(filePath.length()<1)
			{	statusLabel.setText(message(23));
				statusLabel.setForeground(Color.red);
			 	return;		
			}
			
			if(!Tools_FileSystem.exists_file(filePath))
			{	statusLabel.setText(message(10));
				statusLabel.setForeground(Color.red);
			 	return;		
			}
		 	
			// Reached only when all checks pass: the status turns blue and OK is enabled.
			statusLabel.setText(message(14));
			statusLabel.setForeground(Color.blue);
		 	okButton.setEnabled(true);
		}
	 	catch(Exception e)
	 	{	ExceptionMonitor.add(e);
        }
	}
	
	@Override
	public void handleGenericObjectListener(Object originator,Object source)
	{	try
	
	 	{	updateButtonState();
	 	}
	 	catch(Exception e)
	 	{	ExceptionMonitor.add(e);
        }
		
	}
	
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		
	}
	
	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		
	}
	
	/**
	 * Returns null unless importFile has reached table creation, so call it after the dialog
	 * closes.
	 */
	public Table_Abstract getTable()
	{	return table;	
	}
	
	/**
	 * The first line gives the column names and each later line becomes one row. Returns false
	 * after showing an error dialog for an empty file, a rejected header or duplicate names. Any
	 * exception also yields false, which keeps the dialog open.
	 */
	protected boolean importFile()
	{	try
	 	{	boolean delimitedByComma=(delimiterBox.getSelectedIndex()==0);
		 	boolean delimitedBySpace=(delimiterBox.getSelectedIndex()==1);
		 	// Without a connection the table gets a fixed name from the message table instead of
		 	// the field's text.
		 	String tableName=message(0);
		 	if(database!=null)
		 	{	tableName=tableNameField.getText();
		 	}
		 	String filePath=fileChooser.getValue();
	 		BufferedReader reader=new BufferedReader(new FileReader(filePath));
		 	String nextLine=reader.readLine();
		 	if(nextLine==null)
		 	{	JOptionPane.showMessageDialog(null,message(15),message(5),JOptionPane.ERROR_MESSAGE);
				return false;
		 	}	
		 	if(delimitedByComma && Tools_Strings.containsDoubleChar(nextLine,','))
		 	{	JOptionPane.showMessageDialog(null,message(25),message(9),JOptionPane.ERROR_MESSAGE);
				return false;
		 	}
		 	// The header is split with tokenizer_comma, while data lines use tokenizer_improved.
		 	ArrayList<String> tokens=null;
		 	if(delimitedByComma)
		 	{	tokens=Tools_Strings.tokenizer_comma(nextLine,true);
		 	}	
		 	if(delimitedBySpace)
		 	{	tokens=Tools_Strings.tokenizer_space(nextLine,false);
		 	}	
		 	
		 	System.out.println(message(26)+Integer.toString(tokens.size()));
		 	ArrayList<String> columnNames=new ArrayList<String>();
		 	HashMap<String,String> uniqueNames=new HashMap<String,String>();
		 	for(String token:tokens)
		 	{	String name=Tools_Strings.removeCrap(token);
		 		// A name that starts with a digit gets a fixed prefix, which also applies to the
		 		// name used in the duplicate check below.
		 		if(Tools_Strings.startsWithNumber(name))
		 		{	name=message(28)+name;
		 		}
		 		System.out.println(String.format(message(13),token,name));
		 		columnNames.add(name);
		 		// Two header tokens that clean to the same name abort the import, because column
		 		// names must be unique.
		 		if(uniqueNames.containsKey(name))
		 		{	JOptionPane.showMessageDialog(null,message(22)+name,message(9),JOptionPane.ERROR_MESSAGE);
					return false;
		 		}	
		 		uniqueNames.put(name,name);
		 	} 			 	
		 	
		 	table=new Table_Memory();
		 	table.setName(tableName);
		 	
		 	// Every column gets one shared type: Double by default, Text when the box is checked.
		 	boolean allText=textTypeBox.isSelected();
		 	DataType type=DataType.Double;
		 	if(allText)
		 	{	type=DataType.Text;
		 	}
		 	for(int a=0;a<columnNames.size();a++)
		 	{	String columnName=columnNames.get(a);
		 		table.column_append(columnName,type);
		 	}
		 	
		 	// The id column name is the table name plus a fixed suffix. It is appended either way,
		 	// but filled only when no header column already had that name.
		 	String idColumn=tableName+message(21);
		 	int idIndex=-1;
		 	boolean createId=false;
		 	if(!table.column_exists(idColumn))
		 	{	createId=true;
		 	}
		 	idIndex=table.column_append(idColumn,DataType.Int);
		 	
	 		// Ids start at 1000 and rise by one per kept row, so the third kept row gets 1002.
	 		int nextIndex=1000;
		 	nextLine=reader.readLine();
		 	while(nextLine!=null)
		 	{	tokens=null;
		 		if(delimitedByComma) 
		 		{	tokens=Tools_Strings.tokenizer_improved(nextLine,',');
		 		}
		    	if(delimitedBySpace) {	tokens=Tools_Strings.tokenizer_space(nextLine,false);}
		 			 		
		 		// A line with fewer tokens than columns is skipped without using an id; extra
		 		// tokens beyond the column count are ignored.
		 		if(tokens.size()>=columnNames.size())
		 		{	int rowIndex=table.row_increment();
			 		for(int a=0;a<columnNames.size();a++)
		 			{	String token=tokens.get(a);

		 				// -999999 marks a missing or unparsable numeric value
		 				double doubleValue=-999999;
		 				String stringValue="";
		 				// An empty token or one equal to the marker message keeps the defaults: ""
		 				// for text, -999999 for numbers.
		 				if(token.length()>0) 
		 				{	if(!token.equalsIgnoreCase(message(27)))
		 					{	try
		 						{	if(allText)
		 							{	stringValue=Tools_Strings.removeMostSpecialChars(token);
		 							}
		 							else 
		 							{	doubleValue=Double.parseDouble(token);
		 							}
		 						}
		 						catch(Exception e)
		 						{	doubleValue=-999999;
		 							// A parse failure resets the value to the sentinel and logs
		 							// the row index, column index and raw token.
		 							System.out.println(String.format(message(2),rowIndex,a,token));
		 						}
		 					}	
		 				}	
		 				if(allText) {table.putString(rowIndex,a,stringValue);}
		 				else {table.putDouble(rowIndex,a,doubleValue);}
		 			}
			 		if(createId)
		 			{	table.putInt(rowIndex,idIndex,nextIndex);
		 				nextIndex++;
		 			}	
		 		}
		 		nextLine=reader.readLine();
		 	}
		 	reader.close();
		 	
		 	// The table is created in the database first, then filled with rows starting at index
		 	// 0.
		 	if(database!=null)
		 	{	database.createTable(table);
		 		database.insertRows(table,0);
		 	}
		 	return true;
	 	}
	 	catch(Exception e)
	 	{	ExceptionMonitor.add(e);
        }
	 	
	 	return false;
	}
	
	/**
	 * Returns true without importing when the box is unchecked, and otherwise passes on
	 * importFile's result.
	 */
	protected boolean importIfSelected()
	{	try
	 	{	if(!importDataBox.isSelected())
	 		{	return true;
	 		}
	 		else
	 		{	return importFile();
	 		}
	 	}
	 	catch(Exception e)
	 	{	ExceptionMonitor.add(e);
        }
		
		return false;
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{	try
	 	{	if(event.getSource()==cancelButton)
	 		{	dispose();
	 			return;	
	 		}
		 	if(event.getSource()!=okButton) return;
		 	// A failed import returns here, leaving the dialog open so the user can change the
		 	// inputs.
		 	if(!importIfSelected()) return;
		 	dispose();
	 	}
	 	catch(Exception e)
	 	{	ExceptionMonitor.add(e);
        }
	}
	
	/**
	 * Each of the three document callbacks re-runs the same validation.
	 */
	@Override
    public void insertUpdate(DocumentEvent event)
	{	try
		{	this.updateButtonState();
		}
	 	catch(Exception e)
	 	{	ExceptionMonitor.add(e);
        }
	}

	@Override
    public void removeUpdate(DocumentEvent event)
	{	try
	{		this.updateButtonState();
	}
 	catch(Exception e)
 	{	ExceptionMonitor.add(e);
    }
	}

	@Override
    public void changedUpdate(DocumentEvent event)
	{	try
	{		this.updateButtonState();
	}
 	catch(Exception e)
 	{	ExceptionMonitor.add(e);
    }
	}
	
	

	/**
	 * Filled once by the static block and then read only through message.
	 */
	private static final String[] messages;

	static
	{	String[] decoded=new String[31];
		// The second block continues writing at the index returned by the first, so together they
		// fill the 31 slots in order.
		int count=decodeBlock(decoded,0,"",'\t',68);
		decodeBlock(decoded,count,"",(char)6,94);
		messages=decoded;
	}

	/**
	 * Decodes a block of length-prefixed segments into the target array.
	 * The first segment length is given; each following length is the char
	 * right after the previous segment. Every char is XORed with the seed and
	 * a position-dependent mask.
	 */
	private static int decodeBlock(String[] target,int count,String block,char firstLength,int seed)
	{	int length=firstLength;
		// The current offset in the block; after each segment it moves past that segment and past
		// the next length char.
		int position=0;
		while(true)
		{	char[] chars=block.substring(position,position+length).toCharArray();
			for(int i=0;i<chars.length;i++)
			{	chars[i]=(char)(chars[i]^(seed^maskAt(i)));
			}
			// Each decoded string is interned and stored, and count advances to the next free
			// slot.
			target[count++]=new String(chars).intern();
			position+=length;
			if(position>=block.length())
			{	return count;
			}
			// The char that follows a segment holds the next segment's length and is not decoded
			// itself.
			length=block.charAt(position);
			position++;
		}
	}

	/**
	 * Gives a mask from a seven-value cycle indexed by position within a segment, restarting at 0
	 * for each segment. For example, index 8 gives 8%7=1, so 84; with seed 68 the char is XORed
	 * with 68^84=16.
	 */
	private static int maskAt(int index)
	{	switch(index%7)
		{	case 0: return 74;
			case 1: return 84;
			case 2: return 39;
			case 3: return 92;
			case 4: return 100;
			case 5: return 17;
			default: return 47;
		}
	}

    /**
     * Plain index lookup with no bounds check beyond the array's own.
     */
    private static String message(int x)
    {   return messages[x];
    }

	
}
