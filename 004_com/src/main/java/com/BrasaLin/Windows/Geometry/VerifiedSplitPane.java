package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryDataLoader;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ASCII.AsciiDataFile;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class VerifiedSplitPane 
	extends JSplitPane
	implements GenericObjectListener.Listener, ActionListener {
	protected GeometryDataLoader source;
	protected JButton button;
	protected LinearLayoutWidget leftPanel;
	protected LinearLayoutWidget rightPanel;
	protected ModeSelectorWidget topControl;
	protected ModeSelectorWidget bottomControl;
	protected Color okColor = new Color(200, 255, 200);
	protected Color failColor = new Color(255, 200, 200);
	protected Color neutralColor = Color.LIGHT_GRAY;
	protected ArrayList<CheckRow> rows = new ArrayList<CheckRow>();
	private static final String[] TEXTS;
	//---------------------------------------------------------------------
	// Decodes the packed display strings.
	static {
		String[] decoded = new String[48];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u000e';
		int offset = -1;
		outer: while (true) {
			int key = 10;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									break;
								}
								TEXTS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									continue outer;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '\u001c';
								offset = -1;
								break;
						}
						key = 51;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 71;
							break;
						case 1:
							mask = 66;
							break;
						case 2:
							mask = 26;
							break;
						case 3:
							mask = 59;
							break;
						case 4:
							mask = 32;
							break;
						case 5:
							mask = 100;
							break;
						default:
							mask = 109;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	//---------------------------------------------------------------------
	public VerifiedSplitPane(GeometryDataLoader source) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			this.source = source;
			leftPanel = LinearLayoutWidget.vert(3, null);
			rightPanel = LinearLayoutWidget.vert(3, null);
			buildLayout();
			this.setLeftComponent(leftPanel);
			this.setRightComponent(rightPanel);
			validateTop();
			validateBottom();
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	//---------------------------------------------------------------------
	protected JComponent createSpacer(
		LinearLayoutWidget parent) {
		try {
			LinearLayoutWidget spacer = LinearLayoutWidget.vert(0, null);
			spacer.addStretch(10);
			return spacer;
		} catch (Exception x) {
			ExceptionMonitor.add(x);
			return null;
		}
	}
	//---------------------------------------------------------------------
	protected CheckRow findRow(
		String category,
		String item) {
		RefractionContext[] context = GeometryWindowContext.getRefractionContexts();
		try {
			for (CheckRow row : rows) {
				try {
					if (row.category.equalsIgnoreCase(category) &&
						row.item.equalsIgnoreCase(item)) {
						return row;
					}
				} catch (Exception x) {
					throw x;
				}
				if (context != null) {
					break;
				}
			}
			return null;
		} catch (Exception x) {
			ExceptionMonitor.add(x);
			return null;
		}
	}
	//---------------------------------------------------------------------
	protected void addTopControl() {
		try {
			topControl = new ModeSelectorWidget(
					LinearLayoutWidget.Direction.Vertical,
					TEXTS[10],
					TEXTS[38],
					TEXTS[24],
					TEXTS[4]);
			topControl.getSelector().addListener(this);
			leftPanel.addComponent(topControl, 0);
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}   
	}
	//---------------------------------------------------------------------
	protected void addBottomControl() {
		try {
			bottomControl = new ModeSelectorWidget(
					LinearLayoutWidget.Direction.Vertical,
					TEXTS[22],
					TEXTS[18],
					TEXTS[27],
					TEXTS[15]);
			bottomControl.getSelector().addListener(this);
			leftPanel.addComponent(bottomControl, 0);
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}   
	}
	//---------------------------------------------------------------------
	protected void buildRows() {
		try {
			AsciiDataFile traceFile = source.getAsciiFile(GeometryDataLoader.traceFileName);
			AsciiDataFile headerFile = source.getAsciiFile(GeometryDataLoader.headerFileName);
			AsciiDataFile detailFile = source.getAsciiFile(GeometryDataLoader.detailFileName);
			CheckRow row;
			GridLayoutWidget grid;
			int col;
			//
			grid = leftPanel.createGridLayoutWidget(0, TEXTS[46], 0);
			col = 0;
			grid.addSimple(col++,
				new JLabel(" "),
				new JLabel(TEXTS[1], JLabel.CENTER),
				new JLabel(TEXTS[2], JLabel.CENTER));
			row = new CheckRow(headerFile, TEXTS[12],
				TEXTS[6], grid, col++, rows);
			row = new CheckRow(headerFile, TEXTS[12],
				TEXTS[15], grid, col++, rows);
			row = new CheckRow(headerFile, TEXTS[12],
				TEXTS[43], grid, col++, rows);
			//
			grid = leftPanel.createGridLayoutWidget(0, TEXTS[19], 0);
			col = 0;
			grid.addSimple(col++,
				new JLabel(" "),
				new JLabel(TEXTS[41], JLabel.CENTER),
				new JLabel(TEXTS[7], JLabel.CENTER));
			row = new CheckRow(detailFile, TEXTS[35],
				TEXTS[6], grid, col++, rows);
			row = new CheckRow(detailFile, TEXTS[35],
				TEXTS[15], grid, col++, rows);
			row = new CheckRow(detailFile, TEXTS[35],
				TEXTS[43], grid, col++, rows);
			//
			grid = leftPanel.createGridLayoutWidget(0, TEXTS[17], 0);
			col = 0;
			grid.addSimple(col++,
				new JLabel(" "),
				new JLabel(TEXTS[41], JLabel.CENTER),
				new JLabel(TEXTS[7], JLabel.CENTER));
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[47], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[0], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[23], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[33], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[36], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[31], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[44], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[8], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[11], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[20], grid, col++, rows);
			row = new CheckRow(traceFile, TEXTS[37],
				TEXTS[14], grid, col++, rows);
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	//---------------------------------------------------------------------
	protected boolean validateBottom() {
		try {
			int stagePass = 0;
			//
			boolean precisionMode = bottomControl.getMode() == 0;
			boolean structuredMode = 
				bottomControl.getMode() == 0 ||
				bottomControl.getMode() == 1;
			//
			if (!findRow(TEXTS[35], TEXTS[15]).update(true)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[35], TEXTS[6]).update(structuredMode)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[35], TEXTS[43]).update(precisionMode)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[36]).update(structuredMode)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[8]).update(precisionMode)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[31]).update(true)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[44]).update(true)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[11]).update(true)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[20]).update(true)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[14]).update(true)) {
				stagePass += 1;
			}
			//
			return stagePass == 0;
		} catch (Exception x) {
			ExceptionMonitor.add(x);
			return false;
		}
	}
	//---------------------------------------------------------------------
	protected boolean validateTop() {
		try {
			int stagePass = 0;
			//
			boolean precisionMode = topControl.getMode() == 0;
			boolean structuredMode = 
				topControl.getMode() == 0 ||
				topControl.getMode() == 1;
			//
			if (!findRow(TEXTS[12], TEXTS[15]).update(true)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[12], TEXTS[6]).update(structuredMode)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[12], TEXTS[43]).update(precisionMode)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[23]).update(true)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[47]).update(true)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[0]).update(structuredMode)) {
				stagePass += 1;
			}
			if (!findRow(TEXTS[37], TEXTS[33]).update(precisionMode)) {
				stagePass += 1;
			}
			//
			return stagePass == 0;
		} catch (Exception x) {
			ExceptionMonitor.add(x);
			return false;
		}
	}
	//---------------------------------------------------------------------
	protected void buildLayout() {
		try {
			button = leftPanel.createButton(TEXTS[42],
				this, 0);
    		addTopControl();
			addBottomControl();
    		buildRows();
			leftPanel.addStretch(11);
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	//---------------------------------------------------------------------
	protected JComponent createSplitPane() {   
		try {
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			return splitPane;
		} catch (Exception x) {
			ExceptionMonitor.add(x);
			return null;
		}
	}
	//---------------------------------------------------------------------
	@Override
	public void handleGenericObjectListener(
		Object sender,
		Object parameter) {
		try {
			validateTop();
			validateBottom();
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	//---------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			validateTop();
			validateBottom();
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	//=====================================================================
	//=====================================================================
	protected class CheckRow {
		public AsciiDataFile validator;
		public JLabel statusLabel;
		public JLabel valueLabel;
		public String category;
		public String item;     
		private static final String[] ROW_TEXTS;
		//-----------------------------------------------------------------
		// Decodes the packed display strings.
		static {
			String[] decoded = new String[4];
			int count = 0;
			String packed = "";
			int packedLength = "".length();
			char chunkLength = '\u0002';
			int offset = -1;
			outer: while (true) {
				int key = 56;
				offset++;
				String chunk = packed.substring(offset, offset + chunkLength);
				int stage = -1;
				while (true) {
					char[] chars = chunk.toCharArray();
					int charCount = chars.length;
					int index = 0;
					while (true) {
						if (charCount <= index) {
							String value = new String(chars).intern();
							switch (stage) {
								case 0:
									decoded[count++] = value;
									if ((offset += chunkLength) < packedLength) {
										chunkLength = packed.charAt(offset);
										break;
									}
									ROW_TEXTS = decoded;
									break outer;
								default:
									decoded[count++] = value;
									if ((offset += chunkLength) < packedLength) {
										chunkLength = packed.charAt(offset);
										continue outer;
									}
									packed = "";
									packedLength = "".length();
									chunkLength = '\u0002';
									offset = -1;
									break;
							}
							key = 67;
							offset++;
							chunk = packed.substring(offset, offset + chunkLength);
							stage = 0;
							break;
						}
						int mask;
						switch (index % 7) {
							case 0:
								mask = 44;
								break;
							case 1:
								mask = 19;
								break;
							case 2:
								mask = 57;
								break;
							case 3:
								mask = 18;
								break;
							case 4:
								mask = 50;
								break;
							case 5:
								mask = 100;
								break;
							default:
								mask = 8;
								break;
						}
						chars[index] = (char) (chars[index] ^ (key ^ mask));
						index++;
					}
				}
			}
		}
		//-----------------------------------------------------------------    
		public CheckRow(
			AsciiDataFile validator,
			String category,
			String item,
			GridLayoutWidget grid,
			int row,
			ArrayList<CheckRow> rows) {
			RefractionContext[] context = GeometryWindowContext.getRefractionContexts();
			this.validator = validator;
			this.category   = category;
			this.item       = item;
			statusLabel     = new JLabel("", JLabel.CENTER);
			valueLabel      = new JLabel("", JLabel.CENTER);
			valueLabel.setOpaque(true);
			JLabel itemLabel = new JLabel(this.item, JLabel.TRAILING);
			grid.addSimple(row, itemLabel, statusLabel, valueLabel);
			rows.add(this);
			if (context != null) {
				RefractionContext.setActive(!RefractionContext.isActive());
			}
		}
		//-----------------------------------------------------------------
		public boolean update(boolean demand) {
			try {
				if (demand) {
					statusLabel.setText(ROW_TEXTS[3]);
					if (validator.validate(item)) {
						valueLabel.setText(ROW_TEXTS[2]);
						valueLabel.setBackground(okColor);
						return true;
					} else {
						valueLabel.setText(ROW_TEXTS[1]);
						valueLabel.setBackground(failColor);
						return false;
					}
				} else {
					statusLabel.setText(ROW_TEXTS[0]);
					valueLabel.setText("");
					valueLabel.setBackground(neutralColor);
					return true;
				}
			} catch (Exception x) {
				ExceptionMonitor.add(x);
				return false;
			}
		}
	}
}
