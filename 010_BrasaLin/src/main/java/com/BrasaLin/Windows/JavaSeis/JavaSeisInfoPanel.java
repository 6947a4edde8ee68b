package com.BrasaLin.Windows.JavaSeis;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.JavaSeis.JavaSeisWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationTab;
import com.BrasaLin.Windows.Shared.FileChooserPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.javaseis.grid.GridDefinition;
import org.javaseis.io.Seisio;
import org.javaseis.properties.AxisDefinition;
import org.javaseis.properties.DataDefinition;
import org.javaseis.properties.PropertyDescription;
import org.javaseis.properties.TraceProperties;

public class JavaSeisInfoPanel extends JTabbedPane implements ItemListener, GenericObjectListener.Listener, ApplicationTab  {
	
	//GUI elements
	protected FileChooserPanel fileChooser;
	protected JTable traceTable = new JTable();
	protected JTable summaryTable = new JTable();
	protected JTable axisTable = new JTable();
	protected JTable rawHeaderTable = new JTable();
	
	protected JLabel axis4Label = new JLabel(stringTable[20], SwingConstants.RIGHT);
	protected JLabel axis3Label = new JLabel(stringTable[17], SwingConstants.RIGHT);
	protected JLabel axis2Label = new JLabel(stringTable[17], SwingConstants.RIGHT);
	
	protected JComboBox<String> axis4Combo = new JComboBox<String>();
	protected JComboBox<String> axis3Combo = new JComboBox<String>();
	protected JComboBox<String> axis2Combo = new JComboBox<String>();
	
	//load helpers
	protected JavaSeisWrapper wrapper = new JavaSeisWrapper();
	
	//internals
	protected boolean updating = true;
	
	@Override
	public String getTabTitle() { return stringTable[5]; }
	@Override
	public String getTabDescription() { return stringTable[40]; }
	@Override
	public String getTabIconName() { return stringTable[27]; }
	@Override
	public boolean isRefreshable() { return true; }
	
	public JavaSeisInfoPanel() {
		try {
			addTab(stringTable[39], createMainPanel());
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected JComponent createMainPanel() {
		try {
			JSplitPane result = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			
			LinearLayoutWidget mainLayout = LinearLayoutWidget.vert(0, null);
			result.setLeftComponent(mainLayout);
			
			fileChooser = new FileChooserPanel(true, false, 0, stringTable[33], this);
			mainLayout.addComponent(fileChooser, 0);
			
			JTabbedPane tabs = new JTabbedPane();
			mainLayout.addComponent(tabs, 10);
			
			tabs.addTab(stringTable[22], 
					createTablesPanel());
			tabs.addTab(stringTable[14], new JScrollPane(traceTable));
			
			result.setRightComponent(createHeaderPanel());
			
			return result;
		}catch(Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createHeaderPanel() {
		try {
			LinearLayoutWidget result = LinearLayoutWidget.vert(5, null);
			
			LinearLayoutWidget panel = result.createHorizontal(3, null, 0);
			
			LinearLayoutWidget inline = panel.createHorizontal(3, 
					stringTable[0], 10);
			inline.addComponent(axis4Label, 0);
			inline.addComponent(axis4Combo, 4);
			
			LinearLayoutWidget crossline = panel.createHorizontal(3, 
					stringTable[18], 10);
			crossline.addComponent(axis3Label, 0);
			crossline.addComponent(axis3Combo, 4);
			
			LinearLayoutWidget time = panel.createHorizontal(3, 
					stringTable[3], 10);
			time.addComponent(axis2Label, 0);
			time.addComponent(axis2Combo, 4);
			
			axis4Combo.addItemListener(this);
			axis3Combo.addItemListener(this);
			axis2Combo.addItemListener(this);
			
			result.addComponent(new JScrollPane(rawHeaderTable), 10);

			return result;
		}catch(Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected JComponent createTablesPanel() {
		try {
			LinearLayoutWidget result = LinearLayoutWidget.vert(5, null);
			result.addComponent(new JScrollPane(summaryTable), 10);
			result.addComponent(new JScrollPane(axisTable), 10);
			return result;
		}catch(Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected void loadFileInfo() {
		try {
			clearSummaryTable();
			
			if(!Seisio.isJavaSeis(fileChooser.getSelectedPath())) {
				return;
			}
			
			Seisio jiSeis = new Seisio(fileChooser.getSelectedPath());
			jiSeis.open("");
			
			//load general information
			GridDefinition grid = jiSeis.getGridDefinition();
			DataDefinition data = jiSeis.getDataDefinition();
			
			long ndim = grid.getNumDimensions();
			
			Table_Abstract summaryTable = new Table_Memory();
			int c = summaryTable.column_append(stringTable[1], DataType.Text);
			int v = summaryTable.column_append(stringTable[9], DataType.Text);
			
			int r;
			if(ndim >= 4) {
				r = summaryTable.row_increment();
				summaryTable.putString(r, c, stringTable[13]);
				summaryTable.putString(r, v, Long.toString(grid
						.getNumVolumesPerHypercube()));
			}
			r = summaryTable.row_increment();
			summaryTable.putString(r, c, stringTable[32]);
			summaryTable.putString(r, v, Long.toString(grid
					.getNumFramesPerVolume()));
			
			r = summaryTable.row_increment();
			summaryTable.putString(r, c, stringTable[7]);
			summaryTable.putString(r, v, Long.toString(grid
					.getNumTracesPerFrame()));
			
			r = summaryTable.row_increment();
			summaryTable.putString(r, c, stringTable[10]);
			summaryTable.putString(r, v, Long.toString(grid
					.getNumSamplesPerTrace()));
			
			r = summaryTable.row_increment();
			summaryTable.putString(r, c, stringTable[8]);
			summaryTable.putString(r, v, Long.toString(grid
					.getNumDimensions()));
			
			r = summaryTable.row_increment();
			summaryTable.putString(r, c, stringTable[25]);
			summaryTable.putString(r, v, data
					.getByteOrderString());
			
			r = summaryTable.row_increment();
			summaryTable.putString(r, c, stringTable[19]);
			summaryTable.putString(r, v, data
					.getDataTypeString());
			
			r = summaryTable.row_increment();
			summaryTable.putString(r, c, stringTable[4]);
			summaryTable.putString(r, v, data
					.getTraceFormatString());
		
			this.summaryTable.setModel(new TableModelAdapter(summaryTable));
			
			//load axis information
			Table_Abstract axisTable = new Table_Memory();
			c = axisTable.column_append(stringTable[11], DataType.Text);
	
			int[] columns = new int[(int)ndim];
			for(int i = 0; i < ndim; ++i) {
				columns[i] = axisTable.column_append(stringTable[38] + Integer.toString(i), DataType.Text);
			}
			
			r = axisTable.row_increment();
			axisTable.putString(r, c, stringTable[35]);
			for(int i = 0; i < ndim; ++i) {
				axisTable.putString(r, columns[i], grid
						.getAxisDomainString(i));
			}
			
			r = axisTable.row_increment();
			axisTable.putString(r, c, stringTable[6]);
			for(int i = 0; i < ndim; ++i) {
				axisTable.putString(r, columns[i], grid
						.getAxisLabelString(i));
			}
			
			r = axisTable.row_increment();
			axisTable.putString(r, c, stringTable[30]);
			for(int i = 0; i < ndim; ++i) {
				axisTable.putString(r, columns[i], grid
						.getAxisUnitsString(i));
			}
			
			r = axisTable.row_increment();
			axisTable.putString(r, c, stringTable[21]);
			for(int i = 0; i < ndim; ++i) {
				axisTable.putString(r, columns[i], Long
						.toString(grid.getAxisLength(i)));
			}
			
			r = axisTable.row_increment();
			axisTable.putString(r, c, stringTable[31]);
			for(int i = 0; i < ndim; ++i) {
				axisTable.putString(r, columns[i], Long
						.toString(grid.getAxisLogicalDelta(i)));
			}
			
			r = axisTable.row_increment();
			axisTable.putString(r, c, stringTable[36]);
			for(int i = 0; i < ndim; ++i) {
				axisTable.putString(r, columns[i], Long
						.toString(grid.getAxisLogicalOrigin(i)));
			}
			
			r = axisTable.row_increment();
			axisTable.putString(r, c, stringTable[24]);
			for(int i = 0; i < ndim; ++i) {
				axisTable.putString(r, columns[i], Double
						.toString(grid.getAxisPhysicalDelta(i)));
			}
			
			r = axisTable.row_increment();
			axisTable.putString(r, c, stringTable[26]);
			for(int i = 0; i < ndim; ++i) {
				axisTable.putString(r, columns[i], Double
						.toString(grid.getAxisPhysicalOrigin(i)));
			}
			
			this.axisTable.setModel(new TableModelAdapter(axisTable));
			
			//load combo box data
			updating = true;
			axis4Combo.removeAllItems();
			axis3Combo.removeAllItems();
			axis2Combo.removeAllItems();
			
			//axis 4
			if(ndim < 5) {
				axis4Label.setText(stringTable[37]);
				axis4Combo.setEnabled(false);
			}else {
				AxisDefinition axisDef = grid
						.getAxis(4);
				for(long i = 0; i < axisDef.getLength(); ++i) {
					long lVal = axisDef.getLogicalOrigin() + i * axisDef
							.getLogicalDelta();
					double pVal = axisDef.getPhysicalOrigin() + i * axisDef
							.getPhysicalDelta();
					
					String comboVal = String.format(stringTable[23], (int)lVal, 
							(float)pVal);
					axis4Combo.addItem(comboVal);
				}
				axis4Combo.setSelectedIndex(0);
				axis4Label
						.setText(grid.getAxisLabelString(4));
				axis4Combo.setEnabled(true);
			}
			
			//axis 3
			if(ndim < 4) {
				axis3Label.setText(stringTable[34]);
				axis3Combo.setEnabled(false);
			}else {
				AxisDefinition axisDef = grid
						.getAxis(3);
				for(long i = 0; i < axisDef.getLength(); ++i) {
					long lVal = axisDef.getLogicalOrigin() + i * axisDef
							.getLogicalDelta();
					double pVal = axisDef.getPhysicalOrigin() + i * axisDef
							.getPhysicalDelta();
					
					String comboVal = String.format(stringTable[2], (int)lVal, 
							(float)pVal);
					axis3Combo.addItem(comboVal);
				}
				axis3Combo.setSelectedIndex(0);
				axis3Label
						.setText(grid.getAxisLabelString(3));
				axis3Combo.setEnabled(true);
			}
			//axis 2
			if(ndim < 3) {
				axis2Label.setText(stringTable[34]);
				axis2Combo.setEnabled(false);
			}else {
				AxisDefinition axisDef = grid
						.getAxis(2);
				for(long i = 0; i < axisDef.getLength(); ++i) {
					long lVal = axisDef.getLogicalOrigin() + i * axisDef
							.getLogicalDelta();
					double pVal = axisDef.getPhysicalOrigin() + i * axisDef
							.getPhysicalDelta();
					
					String comboVal = String.format(stringTable[2], (int)lVal, 
							(float)pVal);
					axis2Combo.addItem(comboVal);
				}
				axis2Combo.setSelectedIndex(0);
				axis2Label
						.setText(grid.getAxisLabelString(2));
				axis2Combo.setEnabled(true);
			}
			updating = false;
			
			//header table components
			TraceProperties tp = jiSeis.getTraceProperties();
			PropertyDescription[] propDesc = tp
					.getTraceProperties();
				
			Table_Abstract table = new Table_Memory();
			c = table.column_append(stringTable[15], DataType.Text);
			int d = table.column_append(stringTable[12], DataType.Text);
			int f = table.column_append(stringTable[29], DataType.Text);
			int l = table.column_append(stringTable[28], DataType.Text);
			int o = table.column_append(stringTable[16], DataType.Text);
			
			for(int i = 0; i < propDesc.length; ++i) {
				r = table.row_increment();
				table.putInt(r, c, propDesc[i].getCount());
				table.putString(r, d, propDesc[i].getDescription());
				table.putString(r, f, propDesc[i].getFormatString());
				table.putString(r, l, propDesc[i].getLabel());
				table.putInt(r, o, propDesc[i].getOffset());
			}
			
			this.traceTable.setModel(new TableModelAdapter(table));

			
			jiSeis.close();
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void loadRawHeader() {
		try {
			rawHeaderTable.setModel(new DefaultTableModel());
			
			wrapper.setJavaSeisPath(fileChooser.getSelectedPath());
			if(!wrapper.valid()) {
				return;
			
				
			}else if(wrapper.numDimensions() == 5) {
				int i1 = axis4Combo.getSelectedIndex();
				int i2 = axis3Combo.getSelectedIndex();
				int i3 = axis2Combo.getSelectedIndex();
				
				wrapper.load_Cube_Volume_Frame(i1, i2, i3);
				rawHeaderTable.setModel(new TableModelAdapter(wrapper
						.rawHeaderTable()));
			}
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		try {
			if(updating) {
				return;
			}
			
			loadRawHeader();
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void clearSummaryTable() {
		try {
			summaryTable.setModel(new DefaultTableModel());
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object sender, 
			Object message) {
		try {
			if(sender == fileChooser) {
				loadFileInfo();
				loadRawHeader();
			}
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	private static int[] indices;

	public static void setIndices(int[] indices) {
		JavaSeisInfoPanel.indices = indices;
	}

	public static int[] getIndices() {
		return JavaSeisInfoPanel.indices;
	}


	static {
		String[] decoded = new String[41];
		int count = 0;

	    setIndices(null);

		String str = "";
		int strLength = ""
		        .length();
		char length = '\t';
		int key = 13;
		int offset = -1;
		boolean secondBlock = false;

		while(true) {
			offset++;
			char[] chars = str.substring(offset, offset + length)
			        .toCharArray();

			for(int i = 0; i < chars.length; i++) {
				int b;
				switch(i % 7) {
				case 0:
					b = 108;
					break;
				case 1:
					b = 50;
					break;
				case 2:
					b = 49;
					break;
				case 3:
					b = 17;
					break;
				case 4:
					b = 35;
					break;
				case 5:
					b = 22;
					break;
				default:
					b = 18;
				}

				chars[i] = (char) (chars[i] ^ (key ^ b));
			}

			String result = new String(chars)
			        .intern();

			decoded[count++] = result;
			offset += length;
			if(offset < strLength) {
				length = str
				        .charAt(offset);
				continue;
			}
			if(secondBlock)
				break;

			// the second encoded block uses its own key and first segment length
			str = "";
			strLength = "".length();
			length = '\u000e';
			key = 19;
			offset = -1;
			secondBlock = true;
		}
		stringTable = decoded;
	}
	private static final String[] stringTable;
	private static Exception unwrap(Exception ex) {
		
		return ex;
	}

}
