package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleEvents;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

	protected Ensemble ensemble = null;
	protected float[] values = null;

	protected JTabbedPane tabs;
	protected SliderWidget slider;
	protected JTextField valueField;
	protected JButton actionButton;
	protected JCheckBox extraCheckBox;
	protected JCheckBox selectCheckBox;
	protected JTextField thresholdField;
	protected JCheckBox limitCheckBox;
	protected JTextField limitField;

	protected JCheckBox outputCheckBox;
	protected JTextField startField;
	protected JTextField endField;
	public boolean useFlag = false;
	public double startValue = 0.0;
	public double endValue = 0.0;

	protected String title;

	private static final String[] strings;

	// Decodes the string table used by this worker.
	static {
		String[] decoded = new String[55];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u000e';
		int position = -1;
		outer: while (true) {
			int key = 109;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int mask;
					switch (i % 7) {
					case 0:
						mask = 76;
						break;
					case 1:
						mask = 53;
						break;
					case 2:
						mask = 47;
						break;
					case 3:
						mask = 59;
						break;
					case 4:
						mask = 13;
						break;
					case 5:
						mask = 8;
						break;
					default:
						mask = 64;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (mode) {
				case 0:
					decoded[count++] = value;
					if ((position += chunkLength) < length) {
						chunkLength = encoded.charAt(position);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((position += chunkLength) < length) {
						chunkLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					length = "".length();
					chunkLength = '\b';
					position = -1;
					break;
				}
				key = 118;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				mode = 0;
			}
		}
	}

	public PickerWorker() {
		title = strings[25];
		try {
			surfaceVisible = true;
			pickY = strings[15];
			EchoPanel = strings[30];
			pickX = strings[21];
			resetButton = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return strings[19];
	}

	public void handleParameterWidgetChanged(Object source) {
		try {
			saveParameters(true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			if (tabs == null)
				return;
			saveParameters(false);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public javax.swing.JComponent editorWidget() throws Exception {
		String[] seq = PeakPickerWorker.getStringsCache();

		try {
			if (tabs == null) {
				RefractionProject project;
				project = RefractionProject.getInstance();
				boolean dot;
				dot = project.isEventMode();
				tabs = new JTabbedPane();
				LinearLayoutWidget tab;

				tab = LinearLayoutWidget.vert(3, null);
				tabs.addTab(strings[54], tab);

				JLabel label;
				label = new JLabel(strings[14]);
				label.setBorder(BorderFactory.createRaisedBevelBorder());
				tab.addComponent(label, 0);

				double sval;
				sval = topStatusPanel.double_get(strings[8], 20.0);
				slider = new SliderWidget(this, null, strings[31], 0, sval, 0.1, 100.0);
				slider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
				tab.addComponent(slider, 0);

				valueField = new JTextField(strings[18]);
				valueField.addActionListener(this);
				valueField.setEnabled(false);
				LinearLayoutWidget vert;
				vert = tab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[10], 0);
				LinearLayoutWidget horiz;
				horiz = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

				horiz.addComponent(new JLabel(strings[1]), 0);
				horiz.addComponent(valueField, 10);

				String title;
				title = "";

				if (dot) {
					title = strings[47];
					if (seq == null)
						title = strings[29];
				} else {
					title = strings[29];
				}
				actionButton = tab.createButton(title, this, 0);

				if (dot) {
					tab = LinearLayoutWidget.vert(3, null);
					tabs.addTab(strings[51], tab);

					selectCheckBox = new JCheckBox(strings[34]);
					boolean aflag;
					aflag = topStatusPanel.bool_get(strings[16], false);
					selectCheckBox.setSelected(aflag);
					selectCheckBox.addActionListener(this);

					double threshold = topStatusPanel.double_get(strings[44], 200.0);
					thresholdField = new JTextField(Double.toString(threshold));
					thresholdField.addActionListener(this);
					horiz = tab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[4], 0);

					horiz.addComponent(new JLabel(strings[48]), 0);
					horiz.addComponent(thresholdField, 10);
					horiz.addComponent(selectCheckBox, 0);

					limitCheckBox = new JCheckBox(strings[23]);
					limitCheckBox.addActionListener(this);
					boolean limitFlag;
					limitFlag = topStatusPanel.bool_get(strings[24], false);
					limitCheckBox.setSelected(limitFlag);
					limitField = new JTextField();
					limitField.addActionListener(this);
					limitField.setText(strings[17]);
					if (topStatusPanel.double_exists(strings[11])) {
						double limit;
						limit = topStatusPanel.double_get(strings[11], 100.0);
						limitField.setText(Double.toString(limit));
					}
					horiz = tab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[42], 0);
					horiz.addComponent(limitCheckBox, 0);
					horiz.addComponent(limitField, 10);
					limitField.setEditable(limitCheckBox.isSelected());
					limitField.setEnabled(limitCheckBox.isSelected());
					vert = tab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[6], 0);
					extraCheckBox = new JCheckBox(strings[52]);
					boolean xflag;
					xflag = topStatusPanel.bool_get(strings[2], false);
					extraCheckBox.setSelected(xflag);
					extraCheckBox.addActionListener(this);
					vert.addComponent(extraCheckBox, 0);
					vert.addComponent(new JLabel(strings[27]), 0);
				}

				tab = LinearLayoutWidget.vert(3, null);
				tabs.addTab(strings[3], tab);

				GridLayoutWidget grid;
				grid = tab.createGridLayoutWidget(0, strings[50], 0);
				int column = 0;
				outputCheckBox = new JCheckBox(strings[45]);
				outputCheckBox.setSelected(topStatusPanel.bool_get(strings[39], false));
				grid.addComponent(outputCheckBox, column, 1, 1.0, 10.0);
				column++;
				startField = new JTextField(topStatusPanel.string_get(strings[49], ""));
				endField = new JTextField(topStatusPanel.string_get(strings[33], strings[35]));
				grid.addSimple(column++, new JLabel(strings[9]), startField);
				grid.addSimple(column++, new JLabel(strings[13]), endField);
				tab.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
			}
			return tabs;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public void markChanged() {
		try {
			topStatusPanel.bool_put(strings[12], true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void saveParameters(boolean broadcastMessageFlag) {
		try {
			if (tabs == null)
				return;

			try {
				topStatusPanel.double_put(strings[8], slider.getDoubleValue());

				if (extraCheckBox != null)
					topStatusPanel.bool_put(strings[2], extraCheckBox.isSelected());
			} catch (Exception e) {
				throw wrapException(e);
			}

			try {
				if (selectCheckBox != null) {
					topStatusPanel.bool_put(strings[16], selectCheckBox.isSelected());
				}
			} catch (Exception e) {
				throw wrapException(e);
			}

			try {
				if (thresholdField != null) {
					double thresh;
					thresh = Tools_Widget.extractDouble(thresholdField, 200.0, 1.0, 1000.0);
					topStatusPanel.double_put(strings[44], thresh);
				}
			} catch (Exception e) {
				throw wrapException(e);
			}

			try {
				if (limitCheckBox != null) {
					topStatusPanel.bool_put(strings[24], limitCheckBox.isSelected());
					topStatusPanel.double_put(strings[11], Tools_Widget.extractDouble(limitField, 100.0, 0.0, 200000.0));
					limitField.setEditable(limitCheckBox.isSelected());
					limitField.setEnabled(limitCheckBox.isSelected());
				}
			} catch (Exception e) {
				throw wrapException(e);
			}

			try {
				topStatusPanel.bool_put(strings[36], outputCheckBox.isSelected());
				topStatusPanel.double_put(strings[0], Tools_Widget.extractDouble(startField, 0.0, 0.0, 1E06));
				topStatusPanel.double_put(strings[43], Tools_Widget.extractDouble(endField, 0.0, 0.0, 1E06));
				useFlag = topStatusPanel.bool_get(strings[36], false);
				startValue = topStatusPanel.double_get(strings[0], 0.0);
				endValue = topStatusPanel.double_get(strings[43], 1E06);
				if (broadcastMessageFlag) {
					broadcast(this, strings[53]);
				}
			} catch (Exception e) {
				throw wrapException(e);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getColumnName() {
		try {
			return strings[18];
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return "";
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			saveParameters(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (actionButton == e.getSource()) {
				broadcast(this, strings[7]);
				return;
			}
			saveParameters(true);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void work(Ensemble input) throws Exception {
		try {
			RefractionProject project;
			project = RefractionProject.getInstance();
			boolean dot;
			dot = project.isEventMode();
			ensemble = input;
			topStatusPanel.bool_get(strings[20], false);

			double value;
			value = topStatusPanel.double_get(strings[28], 20.0);
			value = Math.max(value, 0.1);
			value = Math.min(value, 100.0);
			String type;
			type = strings[37];

			topStatusPanel.bool_get(strings[41], false);

			boolean vflag;
			vflag = topStatusPanel.bool_get(strings[5], false);

			double thresh;
			thresh = topStatusPanel.double_get(strings[40], 200.0);
			value = 0.01f * value;

			try {
				EnsembleEvents.createPicks(input, type, (float) value, vflag, 0.0f, (float) thresh);
				if (vflag) {
					EnsembleEvents.adjustPicks(input, type, (float) thresh);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			boolean spc;
			spc = topStatusPanel.bool_get(strings[38], false);
			if (spc) {
				double alt;
				alt = topStatusPanel.double_get(strings[46], 100.0);
				EnsembleEvents.limitPicks(input, type, 0.0f, (float) alt);
			}
			try {
				input.pickPlotData().addRequiredPick(type);
				if (!dot)
					input.pickPlotData().add(type, Color.red, 9, Java2D_PointSymbol.FilledOval);
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			shiftSlider = true;
			hoverLayer = type;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			keepStatusBar = false;
			statusBar = e.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int output) throws Exception {
		try {
			switch (output) {
			case 0:
				return ensemble != null;
			default:
				return false;
			}
		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	public String outputName(int output) throws Exception {
		try {
			switch (output) {
			case 0:
				return strings[22];
			default:
				break;
			}
		} catch (Exception e) {
			throw wrapException(e);
		}
		return strings[32];
	}

	@Override
	public com.SoldeBex.Ensemble.Ensemble output(int output) throws Exception {
		try {
			switch (output) {
			case 0:
				return ensemble;
			default:
				return null;
			}
		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	public void reloadEditorWidgetFromParams() {
	}
	private static Exception wrapException(Exception ex){return ex;}
}
