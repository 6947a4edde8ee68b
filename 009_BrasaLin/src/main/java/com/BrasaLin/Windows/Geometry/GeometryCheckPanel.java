package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryLoader;
import com.BrasaLin.Windows.ASCII.AsciiFieldMap;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class GeometryCheckPanel extends JSplitPane
	implements GenericObjectListener.Listener, ActionListener {
	protected GeometryLoader geometry;
	protected JButton button;
	protected ModeSelectorWidget upperSection, lowerSection;
	protected LinearLayoutWidget leftLayout, rightLayout;
	protected Color okColor = new Color(200,255,200), errorColor = new Color(255,200,200);
	protected Color neutralColor = Color.LIGHT_GRAY;
	protected ArrayList<CheckRow> rows = new ArrayList<>();
	
	protected class CheckRow
	{
		public AsciiFieldMap category;
		public JLabel stateLabel, resultLabel;
		public String groupName, itemName;
		private static final String[] labels;
		
		// Decodes the packed label strings.
		static {
			String[] decoded = new String[4];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			char partLength = '\t';
			int pos = -1;
			int seed = 28;
			boolean lastPart = false;
			while ( true ) {
				pos++;
				char[] chars = data.substring(pos, pos + partLength).toCharArray();
				for ( int index = 0; index < chars.length; index++ ) {
					int mask;
					switch ( index % 7 ) {
						case 0:
							mask = 29;
							break;
						case 1:
							mask = 122;
							break;
						case 2:
							mask = 97;
							break;
						case 3:
							mask = 51;
							break;
						case 4:
							mask = 65;
							break;
						case 5:
							mask = 79;
							break;
						default:
							mask = 100;
							break;
					}
					chars[index] = (char)(chars[index] ^ (seed ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				if ( (pos += partLength) < dataLength ) {
					partLength = data.charAt(pos);
					continue;
				}
				if ( lastPart ) {
					break;
				}
				lastPart = true;
				data = "";
				dataLength = data.length();
				partLength = '\u0003';
				pos = -1;
				seed = 25;
			}
			labels = decoded;
		}
		
		public CheckRow(AsciiFieldMap theCategory, String theGroupName, String theItemName
				, GridLayoutWidget grid, int row, ArrayList<CheckRow> theRows) {
			category = theCategory;
			groupName = theGroupName;
			itemName = theItemName;
			stateLabel = new JLabel("", JLabel.CENTER);
			resultLabel = new JLabel("", JLabel.CENTER);
			resultLabel.setOpaque(true);
			grid.addSimple(row, new JLabel(itemName, JLabel.RIGHT), stateLabel, resultLabel);
			theRows.add(this);
		}
		
		public boolean updateResult(boolean theState) {
			boolean success;
			try {
				if ( theState ) {
					stateLabel.setText(labels[2]);
					if ( category.hasField(itemName)) {
						success = true;
						resultLabel.setText(labels[3]);
						resultLabel.setBackground(okColor);
					} else {
						success = false;
						resultLabel.setText(labels[0]);
						resultLabel.setBackground(errorColor);
					}
				} else {
					success = true;
					stateLabel.setText(labels[1]);
					resultLabel.setText("");
					resultLabel.setBackground(neutralColor);
				}
			} catch ( Exception e ) {
				success = false;
				ExceptionMonitor.add(e);
			}
			return success;
		}
	}
	
	private static final String[] strings;
	
	// Decodes the packed label strings.
	static {
		String[] decoded = new String[48];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u0004';
		int pos = -1;
		int seed = 83;
		boolean lastPart = false;
		while ( true ) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			for ( int index = 0; index < chars.length; index++ ) {
				int mask;
				switch ( index % 7 ) {
					case 0:
						mask = 108;
						break;
					case 1:
						mask = 46;
						break;
					case 2:
						mask = 117;
						break;
					case 3:
						mask = 40;
						break;
					case 4:
						mask = 12;
						break;
					case 5:
						mask = 96;
						break;
					default:
						mask = 127;
						break;
				}
				chars[index] = (char)(chars[index] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ( (pos += partLength) < dataLength ) {
				partLength = data.charAt(pos);
				continue;
			}
			if ( lastPart ) {
				break;
			}
			lastPart = true;
			data = "";
			dataLength = data.length();
			partLength = '\b';
			pos = -1;
			seed = 33;
		}
		strings = decoded;
	}

	public GeometryCheckPanel(GeometryLoader theWidget) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			geometry = theWidget;
			leftLayout = LinearLayoutWidget.vert(3, null);
			rightLayout = LinearLayoutWidget.vert(3, null);
			buildUi();
			setLeftComponent(leftLayout);
			setRightComponent(rightLayout);
			validateUpper();
			validateLower();
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected JComponent createSpacer(LinearLayoutWidget theLayout) {
		JComponent comp;
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			panel.addStretch(10);
			comp = panel;
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
			comp = null;
		}
		return comp;
	}
	
	protected CheckRow findRow(String theCategory, String theItem) {
		CheckRow output = null;
		try {
			Iterator<CheckRow> iter = rows.iterator();
			while ( iter.hasNext() ) {
				CheckRow testRow = iter.next();
				if ( testRow.groupName.equalsIgnoreCase(theCategory)
						&& testRow.itemName.equalsIgnoreCase(theItem) ) {
					output = testRow;
					break;
				}
			}
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
		return output;
	}
	
	protected void buildUpperSection() {
		try {
			upperSection = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical
							, strings[47], strings[8], strings[41], strings[35]);
			upperSection.getSelectionListener().addListener(this);
			leftLayout.addComponent(upperSection, 0);
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void buildLowerSection() {
		try {
			lowerSection = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical
							, strings[22], strings[5], strings[17], strings[20]);
			lowerSection.getSelectionListener().addListener(this);
			leftLayout.addComponent(lowerSection, 0);
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void buildRows() {
		try {
			final String sourceGroupName = strings[46];
			final String auxGroupName = strings[44];
			final String receiverGroupName = strings[7];
			AsciiFieldMap sourceFieldMap = geometry.getPage(GeometryLoader.sourceKey);
			AsciiFieldMap receiverFieldMap = geometry.getPage(GeometryLoader.receiverKey);
			AsciiFieldMap auxiliaryFieldMap = geometry.getPage(GeometryLoader.auxKey);
			GridLayoutWidget grid;
			int row = 0;
			grid = leftLayout.createGridLayoutWidget(0, strings[11], 0);
			row = 0;
			grid.addSimple(row++, new JLabel(" "), new JLabel(strings[28], JLabel.CENTER)
				, new JLabel(strings[10], JLabel.CENTER));
			CheckRow checkRow;
			checkRow = new CheckRow(receiverFieldMap, strings[0], strings[6]
				, grid, row++, rows);
			checkRow = new CheckRow(receiverFieldMap, receiverGroupName, strings[20]
				, grid, row++, rows);
			checkRow = new CheckRow(receiverFieldMap, receiverGroupName, strings[9]
				, grid, row++, rows);
			grid = leftLayout.createGridLayoutWidget(0, strings[24], 0);
			row = 0;
			grid.addSimple(row++, new JLabel(" "), new JLabel(strings[25], JLabel.CENTER)
				, new JLabel(strings[40], JLabel.CENTER));
			checkRow = new CheckRow(auxiliaryFieldMap, auxGroupName, strings[6]
				, grid, row++, rows);
			checkRow = new CheckRow(auxiliaryFieldMap, auxGroupName, strings[20]
				, grid, row++, rows);
			checkRow = new CheckRow(auxiliaryFieldMap, auxGroupName, strings[9]
				, grid, row++, rows);
			grid = leftLayout.createGridLayoutWidget(0, strings[37], 0);
			row = 0;
			grid.addSimple(row++, new JLabel(" "), new JLabel(strings[25], JLabel.CENTER)
				, new JLabel(strings[40], JLabel.CENTER));
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[16]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[34]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[39]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[27]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[30]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[31]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[1]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[19]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[42]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[29]
				, grid, row++, rows);
			checkRow = new CheckRow(sourceFieldMap, sourceGroupName, strings[15]
				, grid, row++, rows);
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected boolean validateLower() {
		boolean success = true; 
		try {
			boolean isLogSpaced = lowerSection.getSelectedIndex() == 0;
			boolean isUserSpecified;
			if ( lowerSection.getSelectedIndex() == 0 || lowerSection.getSelectedIndex() == 1 ) {
				isUserSpecified = true;
			} else {
				isUserSpecified = false;
			}
			if ( !findRow(strings[44], strings[20])
					.updateResult(true) ) {
				success = false;
			}
			if ( !findRow(strings[44], strings[6])
					.updateResult(isUserSpecified) ) {
				success = false;
			}
			if ( !findRow(strings[44], strings[9])
					.updateResult(isLogSpaced) ) {
				success = false;
			}
			if ( !findRow(strings[46], strings[30])
				.updateResult(isUserSpecified) ) {
			success = false;
			}
			if ( !findRow(strings[46], strings[19])
					.updateResult(isLogSpaced) ) {
				success = false;
			}
			if ( !findRow(strings[46], strings[31])
					.updateResult(true) ) {
				success = false;
			}
			if ( !findRow(strings[46], strings[1])
					.updateResult(true) ) {
				success = false;
			}
			if ( !findRow(strings[46], strings[42])
					.updateResult(true) ) {
				success = false;
			}
			if ( !findRow(strings[46], strings[29])
					.updateResult(true) ) {
				success = false;
			}
			if ( !findRow(strings[46], strings[15])
					.updateResult(true) ) {
				success = false;
			}
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
			success = false;
		}
		return success;
	}
	
	protected boolean validateUpper() {
		boolean success = true; 
		try {
			boolean isLinearSpaced = upperSection.getSelectedIndex() == 0;
			boolean isUserSpecified;
			if ( upperSection.getSelectedIndex() == 0 || upperSection.getSelectedIndex() == 1 ) {
				isUserSpecified = true;
			} else {
				isUserSpecified = false;
			}
			if ( !findRow(strings[7], strings[20])
					.updateResult(true) ) {
				success = false;
			}
			if ( !findRow(strings[0], strings[6])
					.updateResult(isUserSpecified) ) {
				success = false;
			}
			if ( !findRow(strings[7], strings[9])
					.updateResult(isLinearSpaced) ) {
				success = false;
			}
			if ( !findRow(strings[46], strings[39])
				.updateResult(true) ) {
			success = false;
			}
			if ( !findRow(strings[46], strings[16])
				.updateResult(true) ) {
			success = false;
			}
			if ( !findRow(strings[46], strings[34])
					.updateResult(isUserSpecified) ) {
				success = false;
			}
			if ( !findRow(strings[46], strings[27])
					.updateResult(isLinearSpaced) ) {
				success = false;
			}
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
			success = false;
		}
		return success;
	}
	
	protected void buildUi() {
		try {
			button = leftLayout.createButton(strings[36], this, 0);
			buildUpperSection();
			buildLowerSection();
			buildRows();
			leftLayout.addStretch(11);
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}
	protected JComponent createSplitPane() {
		JSplitPane splitPane;
		try {
			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
			splitPane = null;
		}
		return splitPane;
	}
	@Override
	public void handleGenericObjectListener(Object sender, Object key) {
		try {
			validateUpper();
			validateLower();
		} catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			validateUpper();
			validateLower();
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
	}
}
