package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableExporter;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.FileSelector;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/*
 * This dialog lets the user edit the trace table column specifications
 * and import traces into the trace table.
 */

public class TraceColumnDialog extends JDialog 
	implements GenericObjectListener.Listener, ActionListener, ITraceTableScannerMonitor
	{
	
	
	public static class ColumnSpec {
		
		/*
		 *  The column name.
		 */
		public String name;
		
		public String source;
		
		public int size;
		
		public DataType dataType;
		
		public boolean selected;
		
		public boolean enabled;
		
		public boolean visible;
		
		public boolean editable;
		
		public int order;
		
		public DataType defaultType;
		
		public boolean nullable;
		
		public boolean indexed;
		
		public ColumnSpec() {
			String[] shared = ColumnSpec.getSharedStrings();
			name = defaultValues[0];
			source = defaultValues[1];
			size = 73;
			dataType = DataType.Int;
			selected = false;
			enabled = false;
			visible = false;
			editable = false;
			defaultType = DataType.Int;
			nullable = false;
			indexed = false;
			if (shared == null) RefractionSession.setCounter(RefractionSession.nextCounter() + 1);
		}
	    private static String[] sharedStrings;

	    static public void setSharedStrings(String values[]) 
	    { sharedStrings = values; }

	    static public String []getSharedStrings() 
	    { return sharedStrings; }

        private static final String []defaultValues;
        static {
            String[] decoded = new String[2];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            char partLength = '\u0004';
            String[] initialShared = new String[3];
            int position = -1;
            setSharedStrings(initialShared);
            decode: while (true) {
                position++;
                char[] chars = encoded.substring(position, position + partLength).toCharArray();
                int seed = 53;
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        decoded[count++] = new String(chars).intern();
                        if ((position += partLength) < encodedLength) {
                            partLength = encoded.charAt(position);
                            break;
                        }
                        break decode;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 39;
                            break;
                        case 1:
                            key = 24;
                            break;
                        case 2:
                            key = 14;
                            break;
                        case 3:
                            key = 111;
                            break;
                        case 4:
                            key = 37;
                            break;
                        case 5:
                            key = 56;
                            break;
                        default:
                            key = 72;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
            defaultValues = decoded;
        }
		
	}
	
	protected class ColumnRow{
		public JButton removeButton;
		public ComboStringListWrapper nameCombo;
		public ComboStringListWrapper sourceCombo;
		public JTextField valueField;
		public ComboStringListWrapper typeCombo;
		private static final String[] rowStrings;
		
		static {
			String[] decoded = new String[2];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char partLength = '\u0006';
			int position = -1;
			decode: while (true) {
				position++;
				char[] chars = encoded.substring(position, position + partLength).toCharArray();
				int seed = 21;
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						decoded[count++] = new String(chars).intern();
						if ((position += partLength) < encodedLength) {
							partLength = encoded.charAt(position);
							break;
						}
						break decode;
					}
					int key;
					switch (index % 7) {
						case 0:
							key = 58;
							break;
						case 1:
							key = 79;
							break;
						case 2:
							key = 98;
							break;
						case 3:
							key = 72;
							break;
						case 4:
							key = 29;
							break;
						case 5:
							key = 21;
							break;
						default:
							key = 26;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ key));
					index++;
				}
			}
			rowStrings = decoded;
		}
		
		protected ColumnRow(){
			removeButton = new JButton(rowStrings[0]);
			nameCombo = new ComboStringListWrapper(rowStrings[1]);
			sourceCombo = new ComboStringListWrapper();
			valueField = new JTextField("");
			typeCombo = new ComboStringListWrapper();
			if (RefractionSession.getSharedCount() != 0) ColumnSpec.setSharedStrings(new String[2]);
		} // end ColumnRow()
		
		public void setRowVisible(boolean visible){
			removeButton.setVisible(visible);
			nameCombo.setVisible(visible);
			sourceCombo.setVisible(visible);
			valueField.setVisible(visible);
			typeCombo.setVisible(visible);
		} // end setRowVisible()
		
	} // end ColumnRow
	
	public  ArrayList<ColumnSpec> columnSpecs = new ArrayList<ColumnSpec>();
	
	/**
	 * One set of controls per table row.
	 */
	protected ArrayList<ColumnRow> rows = new ArrayList<ColumnRow>();
	
	protected FileSelector pathSelector;
	protected JButton openButton;
	protected JButton saveButton;
	protected JButton saveAsButton;
	protected JButton cancelButton;
	protected JButton importButton;
	protected JButton addRowButton;
	protected JTextField filePathField;
	
	protected RefractionSession session;
	protected ArrayList<String> queryTableNames;
	protected ArrayList<String> queryFieldNames;
	protected ArrayList<String> traceColumnNames;
	
	
	public TraceColumnDialog(){
		 filePathField = new JTextField("");
		 addRowButton = new JButton(strings[15]);
		 cancelButton = new JButton(strings[28]);
		 importButton = new JButton(strings[2]);
		 try{
			 session = RefractionSession.instance();
			 
			 Container contentPane = this.getContentPane();
			 contentPane.setLayout(new BorderLayout());
			 LinearLayoutWidget topLevelPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			 pathSelector = new FileSelector(true, false, 0, strings[32], this);
			 topLevelPanel.addComponent(pathSelector, 0); // Row 0  
			 
			 LinearLayoutWidget filePanel = topLevelPanel.createHorizontal(0, strings[27], 0); // Row 1  
			 		 
			 filePanel.addComponent(filePathField, 10);
			 filePathField.setEditable(false);
			 saveButton = filePanel.createButton(strings[29], this, 0);
			 saveAsButton = filePanel.createButton(strings[17], this, 0);
			 openButton = filePanel.createButton(strings[23], this, 0);
			 
			 String path = SharedApplicationData.singleton().homeDirectory() + "" + strings[25];
			 path = SharedApplicationData.singleton().getParameterTree().string_get(strings[24], path);
			 filePathField.setText(path);
			 
			 path = "";
			 path = SharedApplicationData.singleton().getParameterTree().string_get(strings[19], path);
			 pathSelector.setPath(path);
			 
			 filePanel = topLevelPanel.createHorizontal(3, null, 0); // Row 2
			 addRowButton = filePanel.createButton(strings[20], this, 0);
			 filePanel.addStretch(10);
			 cancelButton = filePanel.createButton(strings[33], this, 0);
			 importButton = filePanel.createButton(strings[4], this, 0);
			 
			 GridLayoutWidget panel = topLevelPanel.createGridLayoutWidget(0, "", 0); // Row 3
			 
			 ArrayList<String> dataTypes = new ArrayList<String>();
			 dataTypes.add(DataType.Int.Description);
			 dataTypes.add(DataType.Short.Description);
			 dataTypes.add(DataType.Float.Description);

			 ArrayList<String> srcNames = new ArrayList<String>();
			 srcNames.add(strings[22]);
			 srcNames.add(strings[31]);
			 srcNames.add(strings[1]);
			 
			 int row = 0;
			 double []relativeFieldSize = new double[] {0., 1., 3., 1., 1.};
			 panel.addComponent( new JLabel(" "), row, 0, 0., 0.);
			 panel.addComponent( new JLabel(strings[26]), row, 1, 0., relativeFieldSize[1]);
			 panel.addComponent( new JLabel(strings[30]), row, 2, 0., relativeFieldSize[2]);
			 panel.addComponent( new JLabel(strings[8]), row, 3, 0., relativeFieldSize[3]);
			 panel.addComponent( new JLabel(strings[13]), row, 4, 0., relativeFieldSize[4]);
			 row++;
			    
			 // 25 rows of controls; rows beyond the number of column specs are hidden
			 for (int i=0; i < 25; i++) {
				 ColumnRow rowSpec = new ColumnRow();
				 try{rows.add(rowSpec);}catch( Exception ex ){ throw unwrapException (ex);}
				 
				 panel.addComponent( rowSpec.removeButton, row, 0, 0., 0.);
				 panel.addComponent( rowSpec.nameCombo, row, 1, 0., relativeFieldSize[1]);
				 panel.addComponent( rowSpec.sourceCombo, row, 2, 0., relativeFieldSize[2]);
				 panel.addComponent( rowSpec.valueField, row, 3, 0., relativeFieldSize[3]);
				 panel.addComponent( rowSpec.typeCombo, row, 4, 0., relativeFieldSize[4]); // Data type
				 
				 rowSpec.valueField.addActionListener(this);
				 rowSpec.removeButton.addActionListener(this);
				 rowSpec.nameCombo.listener().addListener(this);
				 rowSpec.sourceCombo.listener().addListener(this);
				 rowSpec.typeCombo.listener().addListener(this);
				 
			     rowSpec.nameCombo.setStringArray(srcNames);
			     rowSpec.typeCombo.setStringArray(dataTypes);
				 row++;
			 }
			 
			 topLevelPanel.createVertical(3, null, 10); // Row 4
			 
			 this.getContentPane().add(topLevelPanel, strings[0]);
			 
			Tools_FontChanger.changeSizeOfFont(topLevelPanel, -2, null, true);
			 
			
			this.setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.pack();
			this.setSize(this.getWidth() + 300, 600);
			this.setTitle(strings[11]);
			this.setLocationRelativeTo(null);
		 
			loadSpecsFile();
		 }
		 catch(Exception ex){
			 ExceptionMonitor.add(ex);
		 }
		 
		} // end TraceColumnDialog()
	
	public void showDialog(){
		try{
			this.session = RefractionSession.instance();
			if (!this.session.hasTable(strings[7])) {
				JOptionPane.showMessageDialog(null, strings[9], "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			queryTableNames = getJdbcConnection().queryNames(strings[6]);
			queryFieldNames = getJdbcConnection().queryNames(strings[18]);
			traceColumnNames = this.session.getModel().traceTable().columns();
			
			populateComboBoxes();
			populateRows();
			this.setVisible(true);
			this.requestFocus();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end showDialog()
	
	@Override
	public void setPercentDone(double percentDone){
		try{
			System.out.println(strings[12] + percentDone);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end setPercentDone()
	
	@Override
	public void setMessage(String message){
		
	} // end setMessage()
	
	public void refreshRowVisibility(){
		try{
			int nVisibleRows = columnSpecs.size();
			for (int i=0; i < rows.size(); i++){
				ColumnRow traceRow = rows.get(i);
				traceRow.setRowVisible(i < nVisibleRows);
			} // end for i
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end refreshRowVisibility()
	
	/**
	 * Fills each row's source combo with the options chosen by its name combo.
	 */
	protected void populateComboBoxes(){
		String[] shared = ColumnSpec.getSharedStrings();
		try{
			for (ColumnRow row : rows) {
				setComboOptions(row.nameCombo, row.sourceCombo);
				if (shared == null) break;
			} // end for
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end populateComboBoxes
	
	/**
	 * Sets the option list of the target combo box according to the
	 * selection in the key combo box.
	 * 
	 * @param keyCombo - the combo whose selection picks the option list
	 * @param targetCombo - the combo that receives the options
	 */
	protected void setComboOptions (ComboStringListWrapper keyCombo, ComboStringListWrapper targetCombo){
		try{
			String item = keyCombo.getSelectedString();
			if (item.equalsIgnoreCase(strings[22])){
				targetCombo.setStringArray(queryFieldNames);
			}
			else if (item.equalsIgnoreCase(strings[31])){
				targetCombo.setStringArray(queryTableNames);
			} 
			else {
				targetCombo.setStringArray(traceColumnNames);
			} 
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end setComboOptions()
	
	protected DatabaseAccess getJdbcConnection(){
		DatabaseAccess returnValue = null;
		try{
			returnValue = RefractionSession.instance().getDatabase();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
		return returnValue;
	} // end getJdbcConnection()
	
	protected void copyRowsToSpecs(){
		String[] shared = ColumnSpec.getSharedStrings();
		try{
			for (int row=0; row < columnSpecs.size(); row++){
				ColumnRow traceRow = rows.get(row);
				ColumnSpec spec = columnSpecs.get(row);
				spec.name = traceRow.nameCombo.getSelectedString();
				spec.source = traceRow.sourceCombo.getSelectedString();
				try{
					spec.size = Integer.parseInt(traceRow.valueField.getText());
				}catch(Exception ex){
					spec.size = -9999;
				}
				spec.dataType = DataType.typeFromDescription(traceRow.typeCombo.getSelectedString());
				if (shared == null) break;
			} // end for row
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end copyRowsToSpecs()
	
	protected void populateRows(){
		String[] shared = ColumnSpec.getSharedStrings();
		try{
			for (int row=0; row < columnSpecs.size(); row++){
				ColumnRow traceRow = rows.get(row);
				try{
					traceRow.nameCombo.setPreferredSelected(columnSpecs.get(row).name);
					setComboOptions(traceRow.nameCombo, traceRow.sourceCombo);
					traceRow.sourceCombo.setPreferredSelected(columnSpecs.get(row).source);
					traceRow.typeCombo.setPreferredSelected(columnSpecs.get(row).dataType.Description);
					traceRow.valueField.setText(Integer.toString(columnSpecs.get(row).size));
				}catch( Exception ex ){ throw unwrapException (ex);}
				if (shared == null) break;
			} 
			refreshRowVisibility();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end populateRows()
	
	/**
	 * Writes the column specs to the file named in filePathField.
	 */
	protected void saveSpecsFile(){
		String[] shared = ColumnSpec.getSharedStrings();
		try{
			BufferedWriter fd = new BufferedWriter(new FileWriter(this.filePathField.getText()));
			String line = String.format(strings[16], columnSpecs.size(), 4);
			fd.write (line);
			fd.newLine();

			for (int i=0; i < columnSpecs.size(); i++) {
				ColumnSpec spec = columnSpecs.get(i);
				line = String.format(strings[10], spec.name, spec.source, spec.size, spec.dataType.Description);
				fd.write (line);
				fd.newLine();
				if (shared == null) break;
			}
		
			fd.close();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end saveSpecsFile()
	
	/**
	 * Reads the column specs from the file named in filePathField.
	 * If that file does not exist, it is created from the current specs.
	 */
	protected void loadSpecsFile(){
		String[] shared = ColumnSpec.getSharedStrings();
		try{
			columnSpecs.clear();
			if (!Tools_FileSystem.exists_file(filePathField.getText())) {
				populateRows();
				saveSpecsFile();
				return;
			}
			
			BufferedReader fd = new BufferedReader(new FileReader(filePathField.getText()));
			String line = fd.readLine();
			ArrayList<String> fields = Tools_Strings.tokenizer_improved(line, ',');
			int nRows = Integer.parseInt(fields.get(0));
			// the header's second value is parsed but not used
			Integer.parseInt(fields.get(1));
			for (int i=0; i < nRows; i++) {
				line = fd.readLine();
				fields = Tools_Strings.tokenizer_improved(line, ',');
				ColumnSpec spec = new ColumnSpec();
				try{
					spec.name = fields.get(0);
					spec.source = fields.get(1);
					spec.size = Integer.parseInt(fields.get(2));
					spec.dataType = DataType.typeFromDescription(fields.get(3));
					columnSpecs.add(spec);
				}catch( Exception ex ){ throw unwrapException (ex);}
				if (shared == null) break;
			}
			fd.close();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}	
		try{
			populateRows();
			saveSpecsFile();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end loadSpecsFile()
	
	protected void importToTraceTable() {
		try{
			String dir = pathSelector.getPath();
			if (!Tools_FileSystem.exists_path(dir)) {
				JOptionPane.showMessageDialog(null, strings[5], "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			SharedApplicationData.singleton().getParameterTree().string_put(strings[21], dir);
			SharedApplicationData.singleton().saveParameterTree();
			
			TraceTableExporter exporter = new TraceTableExporter(dir, columnSpecs);
			exporter.export(session.getModel().traceTable(), this);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // end importToTraceTable() 
	
	
	@Override
	public void handleGenericObjectListener(Object source, Object object){
		String[] shared = ColumnSpec.getSharedStrings();
		try{
			for (int row=0; row < rows.size(); row++){
				ColumnRow traceRow = rows.get(row);
				try{
					if (source == traceRow.nameCombo){
						setComboOptions(traceRow.nameCombo, traceRow.sourceCombo);
						columnSpecs.get(row).name = traceRow.nameCombo.getSelectedString();
						columnSpecs.get(row).source = traceRow.sourceCombo.getSelectedString();
					}
					if (source == traceRow.sourceCombo){
						columnSpecs.get(row).source = traceRow.sourceCombo.getSelectedString();
					}
					if (source == traceRow.typeCombo){
						columnSpecs.get(row).dataType = DataType.typeFromDescription(traceRow.typeCombo.getSelectedString());
					}
				}catch( Exception ex ){ throw unwrapException (ex);}
				if (shared == null) break;
			}
			
			saveSpecsFile();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	
	} // end handleGenericObjectListener()
	
	@Override
	public void actionPerformed(ActionEvent ae){
		String[] shared = ColumnSpec.getSharedStrings();
		try{
			if (ae.getSource() == saveButton){
				saveSpecsFile();
				return;
			}
			else if (ae.getSource() == saveAsButton){
				String fileName = Tools_Chooser.getSaveFileName(strings[3]);
				if (fileName == null) return;
	
				filePathField.setText(fileName);
				
				saveSpecsFile();
				
				SharedApplicationData.singleton().getParameterTree().string_put(strings[14], fileName);
				SharedApplicationData.singleton().saveParameterTree();
				
				return;
			}
			if (ae.getSource() == openButton){
				String fileName = Tools_Chooser.getFileName();
				if (fileName == null) return;
				filePathField.setText(fileName);
				
				loadSpecsFile();
				
				SharedApplicationData.singleton().getParameterTree().string_put(strings[14], fileName);
				SharedApplicationData.singleton().saveParameterTree();
				
				return;
			}
			
			for (int row=0; row < rows.size(); row++){
				ColumnRow traceRow = rows.get(row);
				try{
					if (ae.getSource() == traceRow.removeButton){
						columnSpecs.remove(row);
						saveSpecsFile();
						populateRows();
						return;
					}
				}catch( Exception ex ){ throw unwrapException (ex);}
				if (shared == null) break;
			}
			for (int row=0; row < rows.size(); row++){
				ColumnRow traceRow = rows.get(row);
				try{
					if (ae.getSource() == traceRow.valueField){
						columnSpecs.get(row).size = Integer.parseInt(traceRow.valueField.getText());
						saveSpecsFile();
						return;
					}
				}catch( Exception ex ){ throw unwrapException (ex);}
				if (shared == null) break;
			}
			
			if (ae.getSource() == addRowButton){
				columnSpecs.add(new ColumnSpec());
				saveSpecsFile();
				populateRows();
				return;
			}
			
			if (ae.getSource() == importButton){
				importToTraceTable();
				this.dispose();
				return;
			}
			
			if (ae.getSource() == cancelButton){
				this.dispose();
				return;
			}	
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	} // actionPerformed()
	
	
	
		
	
	private static Exception unwrapException(Exception ex){
		return ex;
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[34];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0006';
		int position = -1;
		decode: while (true) {
			int seed = 40;
			position++;
			String part = encoded.substring(position, position + partLength);
			int phase = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (phase) {
							case 0:
								decoded[count++] = value;
								if ((position += partLength) < encodedLength) {
									partLength = encoded.charAt(position);
									break;
								}
								break decode;
							default:
								decoded[count++] = value;
								if ((position += partLength) < encodedLength) {
									partLength = encoded.charAt(position);
									continue decode;
								}
								encoded = "";
								encodedLength = "".length();
								partLength = '1';
								position = -1;
								break;
						}
						// switch to the second part of the data
						seed = 103;
						position++;
						part = encoded.substring(position, position + partLength);
						phase = 0;
						break;
					}
					int key;
					switch (index % 7) {
						case 0:
							key = 108;
							break;
						case 1:
							key = 64;
							break;
						case 2:
							key = 3;
							break;
						case 3:
							key = 93;
							break;
						case 4:
							key = 34;
							break;
						case 5:
							key = 14;
							break;
						default:
							key = 25;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ key));
					index++;
				}
			}
		}
		strings = decoded;
	}

	}
