package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleEvents;
import com.BrasaLin.Refraction.EventType;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EventPicker extends EnsembleWorker_Base implements
		IParameterWidgetListener, ActionListener, ItemListener {
	// Decodes the string table used by this worker
	static {
		String[] decoded = new String[22];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0004';
		int pos = -1;
		outer: while (true) {
			int key = 125;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0005';
								pos = -1;
								break;
						}
						key = 117;
						pos++;
						chunk = packed.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 20;
							break;
						case 1:
							mask = 36;
							break;
						case 2:
							mask = 18;
							break;
						case 3:
							mask = 92;
							break;
						case 4:
							mask = 8;
							break;
						case 5:
							mask = 103;
							break;
						default:
							mask = 52;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public EventPicker() {
		try {
			name = strings[15];
			launch = strings[10];
			editorEnabled = true;
			description = strings[12];
			category = strings[19];
			supportsParameters = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String uniqueID() {
		return strings[11];
	}

	public void handleParameterWidgetChanged(Object obj) {
		try {
			this.saveParameters(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			if (layout == null)
				return;
			this.saveParameters(false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		int flag = PickerState.flag();
		try {
			if (layout == null) {
				RefractionSession project = RefractionSession.instance();
				boolean ok = project.isActive();

				layout = new LinearLayoutWidget(
						LinearLayoutWidget.Direction.Vertical, 0, null);

				JLabel title = new JLabel(strings[5]);
				title.setBorder(BorderFactory.createRaisedBevelBorder());
				layout.addComponent(title, 0);

				String eventString = parameters.string_get(strings[20],
						EventType.Peak.name());
				double offset = parameters.double_get(strings[0], 0.0);

				slider = new SliderWidget(this, null, strings[4], 0, offset,
						-200.0, 200.0);
				slider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
				layout.addComponent(slider, 0);

				eventCombo = new JComboBox<String>();
				eventCombo.addItem(EventType.Peak.name());
				eventCombo.addItem(EventType.Trough.name());
				eventCombo.addItem(EventType.NoEvent.name());

				if (eventString.equalsIgnoreCase(EventType.Peak.name())) {
					eventCombo.setSelectedIndex(0);
					if (flag == 0)
						eventCombo.setSelectedIndex(2);
				} else if (eventString.equalsIgnoreCase(EventType.Trough.name())) {
					eventCombo.setSelectedIndex(1);
					if (flag == 0)
						eventCombo.setSelectedIndex(2);
				} else
					eventCombo.setSelectedIndex(2);
				eventCombo.addItemListener(this);

				GridLayoutWidget gridLayout = layout.createGridLayoutWidget(3, 0);

				int row = 0;
				gridLayout.addSimple(row++, new JLabel(strings[20]), eventCombo);

				layout.createGapLabel(20);
				String text = "";
				if (ok) {
					text = strings[7];
					if (flag == 0)
						text = strings[6];
				} else {
					text = strings[6];
				}
				actionButton = layout.createButton(text, this, 0);
				layout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			}
			return layout;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void resetState() {
	}

	public void reloadEditorWidgetFromParams() {
	}

	protected void saveParameters(boolean doBroadcast) {
		try {
			parameters.double_put(strings[8], slider.getDoubleValue());
			parameters.string_put(strings[2],
					(String) eventCombo.getSelectedItem());
			if (doBroadcast)
				broadcast(this, strings[14]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String getColumnName() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(strings[21]);
			String name = parameters.string_get(strings[18], "");
			sb.append(name);
			return sb.toString();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return "";
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			this.saveParameters(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (actionButton == e.getSource())
				broadcast(this, strings[9]);
			else {
				this.saveParameters(true);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void work(Ensemble ensemble) throws Exception {
		PickerState.flag();
		try {
			RefractionSession project = RefractionSession.instance();
			project.isActive();

			this.ensemble = ensemble;
			double offset = parameters.double_get(strings[0], 0.0);
			String eventString = parameters.string_get(strings[20],
					EventType.Peak.name());

			// Check that the dictionary index is there
			if (!(this.ensemble.dictionary().containsEntry(strings[17],
					strings[3]))) {
				// Report the error and do not do the work
				success = false;
				errorMessage = strings[16];
				return;
			}

			EventType eventType = EventType.Peak;
			if (eventString.equalsIgnoreCase(EventType.Trough.name()))
				eventType = EventType.Trough;
			else {
				if (eventString.equalsIgnoreCase(EventType.NoEvent.name()))
					eventType = EventType.NoEvent;
			}
			EnsembleEvents.pick(ensemble, eventType, (float) offset);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.success = false;
			this.errorMessage = ex.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int index) throws Exception {
		try {
			if (index != 0)
				return false;
			if (this.ensemble == null)
				return false;
			return true;
		} catch (Exception ex) {
			throw ex;
		}
	}

	public String outputName(int index) throws Exception {
		try {
			if (index == 0)
				return strings[1];
		} catch (Exception ex) {
			throw ex;
		}
		return strings[13];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if (index == 0)
				return this.ensemble;
			return null;
		} catch (Exception ex) {
			throw ex;
		}
	}

	protected Ensemble ensemble = null;
	protected float[] levels = null;
	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected JComboBox<String> eventCombo;
	protected JButton actionButton;
	protected String name;
	private static final String[] strings;
}
