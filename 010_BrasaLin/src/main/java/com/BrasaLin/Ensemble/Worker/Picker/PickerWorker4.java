/*
 * A pipeline worker that runs automatic picking on an ensemble and offers the picked ensemble on
 * one output port. editorWidget builds a tabbed Swing editor once from params, and the editor's
 * listener callbacks route through saveParameters, which copies widget values back into params and
 * can broadcast a change. work reads those params, applies an optional distance filter, calls
 * PickFilter.autoPick, and can then add trigger picks and limit picks. It then registers the pick
 * column for plotting and records it as the result column. The ensemble kept by work is what
 * outputValid and output report, and the static tabKey, shared by all instances, affects only the
 * pick button's text.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Ensemble.PickFilter;
import com.BrasaLin.Refraction.AppHost;
import com.BrasaLin.Refraction.PickSettings;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Refraction.Picking.ModeComboBox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker4 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener,
		GenericObjectListener.Listener {
	/**
	 * Shared by every instance; the static initializer sets it to null, and editorWidget reads it
	 * only while building the pick button.
	 */
	private static String tabKey;

	/**
	 * Table of texts read by index for labels, parameter keys, column names and broadcast messages
	 * throughout the class.
	 */
	private static final String[] strings;
	static {
		String[] strs = new String[59];
		int strs_idx = 0;
		{
			setTabKey(null);
			String srcstr = "";
			int srcstr_len = srcstr.length();
			int chunk_size = 14;
			int chunk_offset = -1;
			int keysize = 118;
			int state = -1;
			// strings are decoded in two passes, the second one with another key
			while (true) {
				chunk_offset++;
				String chunk_data = srcstr
						.substring(chunk_offset, chunk_offset + chunk_size);
				char[] arr = chunk_data.toCharArray();
				for (int i = 0, arr_len = arr.length; i < arr_len; i++) {
					int keyword;
					switch (i % 7) {
					case 0:
						keyword = 82;
						break;
					case 1:
						keyword = 63;
						break;
					case 2:
						keyword = 10;
						break;
					case 3:
						keyword = 114;
						break;
					case 4:
						keyword = 56;
						break;
					case 5:
						keyword = 34;
						break;
					default:
						keyword = 46;
						break;
					}
					arr[i] ^= keyword ^ keysize;
				}
				String tmp = new String(arr);
				strs[strs_idx++] = tmp.intern();
				if ((chunk_offset += chunk_size) < srcstr_len) {
					chunk_size = srcstr.charAt(chunk_offset);
					continue;
				}
				if (state == 0) {
					break;
				}
				srcstr = "";
				srcstr_len = srcstr.length();
				chunk_size = 3;
				chunk_offset = -1;
				keysize = 113;
				state = 0;
			}
		}
		strings = strs;
	}

	/**
	 * Set by work and returned by output; it stays null until work reaches the point where it
	 * stores it, so outputValid is false before that.
	 */
	protected Ensemble ensemble = null;
	protected float values[] = null;
	protected javax.swing.JTabbedPane tabbedPane;
	protected SliderWidget slider;
	protected JTextField pickText;
	protected ModeComboBox modeCombo;
	protected JButton pickButton;
	protected JCheckBox optionCheck;
	protected JCheckBox flagCheck;
	protected JTextField valueField;
	// limit
	protected JCheckBox limitCheck;
	protected JTextField limitField;
	// filter
	protected JCheckBox filterCheck;
	protected JTextField minField;
	protected JTextField maxField;
	public boolean active = false;
	protected String label = strings[47];
	{
		// Marks the worker as taking input, producing output and being configurable; a failure
		// here is logged and construction continues.
		try {
			acceptsInput = true;
			producesOutput = true;
			displayName = strings[57];
			category = strings[16];
			description = strings[30];
			isConfigurable = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return strings[8];
	}

	@Override
	public void handleParameterWidgetChanged(Object object) {
		try {
			saveParameters(true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			if (this.tabbedPane == null) {
				return;
			}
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
	public JComponent editorWidget() throws Exception {
		String tab_key = getTabKey();
		try {
			if (tabbedPane == null) {
				RefractionModel model = RefractionModel.getInstance();
				boolean isFull = model.isFull();
				tabbedPane = new JTabbedPane();
				LinearLayoutWidget autoPanel = LinearLayoutWidget.vert(3, null);
				tabbedPane.addTab(strings[51], autoPanel);
				double threshold = params.double_get(strings[22], 0.80);
				slider = new SliderWidget(this, null, strings[48], 0, threshold, 0.01, 1.0);
				slider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
				autoPanel.addComponent(slider, 0);
				pickText = new JTextField(strings[45]);
				pickText.addActionListener(this);
				// Disabled, so the user cannot type into it, but saveParameters still stores its
				// text.
				pickText.setEnabled(false);
				modeCombo = new ModeComboBox();
				// Mode changes arrive through handleGenericObjectListener, not through
				// actionPerformed.
				modeCombo.getBroadcaster().addListener(this);
				LinearLayoutWidget panel = autoPanel.createLinearLayoutWidget(Direction.Vertical, 0, strings[24], 0);
				LinearLayoutWidget row = panel.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
				row.addComponent(new JLabel(strings[10]), 0);
				row.addComponent(pickText, 10);
				row.addComponent(new JLabel(strings[49]), 0);
				row.addComponent(modeCombo, 0);
				{
					String buttonText = "";
					// Label choice: full mode with no tab key uses one label; full mode with a tab
					// key, and any non-full mode, use the other.
					if (isFull) {
						buttonText = strings[58];
						if (tab_key != null) {
							buttonText = strings[25];
						}
					} else {
						buttonText = strings[25];
					}
					pickButton = autoPanel.createButton(buttonText, this, 0);
				}
				autoPanel.addStretch(10);
				// Without full mode these widgets stay null, which is why saveParameters
				// null-checks flagCheck, valueField, limitCheck and optionCheck.
				if (isFull) {
					boolean status;
					double value;
					autoPanel = LinearLayoutWidget.vert(3, null);
					tabbedPane.addTab(strings[28], autoPanel);
					flagCheck = new JCheckBox(strings[32]);
					status = params.bool_get(strings[11], false);
					flagCheck.setSelected(status);
					flagCheck.addActionListener(this);
					value = params.double_get(strings[5], 200.0);
					valueField = new JTextField(Double.toString(value));
					valueField.addActionListener(this);
					panel = autoPanel.createLinearLayoutWidget(Direction.Horizontal, 0, strings[15], 0);
					panel.addComponent(new JLabel(strings[46]), 0);
					panel.addComponent(valueField, 10);
					panel.addComponent(flagCheck, 0);
					{
						// limit
						limitCheck = new JCheckBox(strings[33]);
						limitCheck.addActionListener(this);
						status = params.bool_get(strings[23], false);
						limitCheck.setSelected(status);
						limitField = new JTextField();
						limitField.addActionListener(this);
						// Starts with fixed text and is replaced by the stored limit (default
						// 100.0) only when the checked parameter exists.
						limitField.setText(strings[1]);
						if (params.double_exists(strings[7])) {
							value = params.double_get(strings[35], 100.0);
							limitField.setText(Double.toString(value));
						}
						panel = autoPanel.createLinearLayoutWidget(Direction.Horizontal, 0, strings[26], 0);
						panel.addComponent(limitCheck, 0);
						panel.addComponent(limitField, 10);
						// The field is usable only while the limit box is ticked; saveParameters
						// reapplies this on every save so toggling the box takes effect at once.
						limitField.setEditable(limitCheck.isSelected());
						limitField.setEnabled(limitCheck.isSelected());
					}
					{
						panel = autoPanel.createLinearLayoutWidget(Direction.Vertical, 0, strings[55], 0);
						optionCheck = new JCheckBox(strings[2]);
						status = params.bool_get(strings[37], false);
						optionCheck.setSelected(status);
						optionCheck.addActionListener(this);
						panel.addComponent(optionCheck, 0);
						panel.addComponent(new JLabel(strings[42]), 0);
					}
					autoPanel.addStretch(10);
				}
				{
					autoPanel = LinearLayoutWidget.vert(3, null);
					tabbedPane.addTab(strings[14], autoPanel);
					GridLayoutWidget gridPanel = autoPanel.createGridLayoutWidget(0, strings[40], 0);
					int currentRow = 0;
					{
						// No listener is attached, so its state reaches params only when another
						// widget triggers a save or getParametersFromWidget runs.
						filterCheck = new JCheckBox(strings[21]);
						boolean check = params.bool_get(strings[12], false);
						filterCheck.setSelected(check);
						gridPanel.addComponent(filterCheck, currentRow, 1, 1.0, 10);
						++currentRow;
					}
					{
						minField = new JTextField(params.string_get(strings[17], ""));
						maxField = new JTextField(params.string_get(strings[20], strings[3]));
						gridPanel.addSimple(currentRow++, new JLabel(strings[38]), minField);
						gridPanel.addSimple(currentRow++, new JLabel(strings[39]), maxField);
					}
					autoPanel.addStretch(10);
				}
				Tools_FontChanger.changeSizeOfFont(tabbedPane, -2, null, true);
			}
			return tabbedPane;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public void markReady() {
		// Only writes the flag; nothing is broadcast.
		try {
			params.bool_put(strings[50], true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object object, Object owner) {
		try {
			// Ignores every source except the mode combo, and broadcasts only while AppHost has
			// picking enabled; params are not saved here.
			if (object != modeCombo) {
				return;
			}
			AppHost appHost = AppHost.getInstance();
			boolean valid = appHost.pickingEnabled;
			if (valid) {
				broadcast(this, strings[18]);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Stores the widget values in the parameters.
	 * 
	 * @param doBroadcast whether listeners are notified afterwards
	 */
	protected void saveParameters(boolean doBroadcast) {
		// Writes the widget values in a fixed order. The first exception stops the remaining
		// writes and the broadcast and is logged rather than rethrown, because the nested catches
		// only pass the same exception outward to the last one.
		try {
			try {
				double threshold;
				threshold = slider.getDoubleValue();
				params.double_put(strings[48], threshold);
				params.string_put(strings[27], pickText.getText());
				// filter
				{
					params.bool_put(strings[6], filterCheck.isSelected());
					threshold = Tools_Widget.extractDouble(minField, 0, 0, 1000000);
					params.double_put(strings[0], threshold);
					threshold = Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1000000);
					params.double_put(strings[34], threshold);
				}
				try {
					if (optionCheck != null) {
						params.bool_put(strings[52], optionCheck.isSelected());
					}
				} catch (Exception e) {
					throw passException(e);
				}
				try {
					if (flagCheck != null) {
						params.bool_put(strings[36], flagCheck.isSelected());
					}
				} catch (Exception e) {
					throw passException(e);
				}
				try {
					if (valueField != null) {
						threshold = Tools_Widget.extractDouble(valueField, 200, 1, 1000);
						params.double_put(strings[4], threshold);
					}
				} catch (Exception e) {
					throw passException(e);
				}
				try {
					if (limitCheck != null) {
						params.bool_put(strings[54], limitCheck.isSelected());
						threshold = Tools_Widget.extractDouble(limitField, 100, 0, 200000);
						params.double_put(strings[35], threshold);
						// Example: ticking limitCheck fires actionPerformed, which saves and lands
						// here, so the limit field becomes editable in the same event.
						limitField.setEditable(limitCheck.isSelected());
						limitField.setEnabled(limitCheck.isSelected());
					}
				} catch (Exception e) {
					throw passException(e);
				}
				try {
					// The broadcast comes last so listeners see the full updated parameter set.
					if (doBroadcast) {
						broadcast(this, strings[56]);
					}
				} catch (Exception e) {
					throw passException(e);
				}
			} catch (Exception e) {
				throw passException(e);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getColumnName() {
		try {
			// The same text work uses as the pick column name.
			return strings[41];
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return "";
		}
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		try {
			saveParameters(true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (pickButton == event.getSource()) {
				active = false;
				saveParameters(false);
				broadcast(this, strings[9]);
			} else {
				saveParameters(true);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	protected void work(Ensemble ensemble) throws Exception {
		try {
			double threshold;
			boolean status;
			boolean filter;
			double minDistance;
			double maxDistance;
			filter = false;
			minDistance = 0;
			// These defaults apply when filtering is off; when filtering is on, missing min and
			// max params read as 0.
			maxDistance = 100000;
			boolean isRunningInGeoSpark = this.getIsRunningInGeoSpark();
			try {
				// Filtering needs a non-null run context with filtering enabled and the filter
				// param set; the same min and max then also go to autoPick.
				if ((runContext != null) && runContext.filterEnabled) {
					try {
						filter = params.bool_get(strings[6], false);
						minDistance = params.double_get(strings[0], 0);
						maxDistance = params.double_get(strings[34], 0);
						try {
							if (filter) {
								ensemble.filter(strings[31], strings[44], minDistance, maxDistance);
							}
						} catch (Exception e) {
							throw passException(e);
						}
					} catch (Exception e) {
						throw passException(e);
					}
				}
			} catch (Exception e) {
				throw passException(e);
			}
			boolean isFull = false;
			// RefractionModel is consulted only outside GeoSpark, so there isFull stays false and
			// the plot style below is always added.
			if (!isRunningInGeoSpark) {
				RefractionModel model = RefractionModel.getInstance();
				isFull = model.isFull();
			}
			// Stored before picking, so if a later step fails the ensemble is still offered on
			// output.
			this.ensemble = ensemble;
			boolean addTriggers = params.bool_get(strings[52], false);
			threshold = params.double_get(strings[48], 0.8);
			// Clamps to 0.01..0.99; a stored 1.0 becomes 0.99 and a stored 0 becomes 0.01.
			threshold = Math.max(threshold, 0.01);
			threshold = Math.min(threshold, 0.99);
			String pick = strings[41];
			String peakType = params.string_get(strings[43], PickSettings.Peak.name());
			status = params.bool_get(strings[13], false);

			status = params.bool_get(strings[36], false);
			double value = params.double_get(strings[4], 200.0);
			PickSettings pickSettings = AppHost.getInstance().getPickSettings();

			try {
				PickFilter.autoPick(ensemble, pick, pickSettings, (float) threshold, status, 0.0f, (float) value, filter, minDistance, maxDistance);
				if (addTriggers) {
					PickFilter.addTriggerPicks(ensemble, pick, pickSettings);
				}
			} catch (Exception e) {
				throw passException(e);
			}
			// Limiting runs after the auto and trigger picks have been written to the column.
			status = params.bool_get(strings[54], false);
			if (status) {
				value = params.double_get(strings[35], 100);
				PickFilter.limitPicks(ensemble, pick, 0, (float) value);
			}
			try {
				ensemble.pickPlotData().addRequiredPick(pick);
				// Outside full mode the pick is also given a plot style: red, size 9, filled oval.
				if (!isFull) {
					ensemble.pickPlotData().add(pick, Color.red, 9, Java2D_PointSymbol.FilledOval);
				}
			} catch (Exception e) {
				throw passException(e);
			}
			// Reached only when every step succeeded.
			hasResultColumn = true;
			resultColumn = pick;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			succeeded = false;
			errorMessage = e.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	/**
	 * True only for port 0, and only once work has stored an ensemble.
	 */
	public boolean outputValid(int i) throws Exception {
		try {
			if (i != 0) {
				return false;
			}
			return (this.ensemble != null);
		} catch (Exception e) {
			try {
				throw passException(e);
			} catch (Exception e1) {
				throw passException(e1);
			}
		}
	}

	public String outputName(int i) throws Exception {
		try {
			if (i == 0) {
				// Port 0 has its own name; every other index gets a second fixed name.
				return strings[53];
			}
		} catch (Exception e) {
			throw passException(e);
		}
		return strings[19];
	}

	@Override
	public Ensemble output(int ioPort) throws Exception {
		try {
			// Only port 0 carries data; any other port yields null.
			if (ioPort == 0) {
				return this.ensemble;
			} else {
				return null;
			}
		} catch (Exception e) {
			throw passException(e);
		}
	}

	public void reloadEditorWidgetFromParams() {

	}

	/**
	 * @param tabKey the tabKey to set
	 */
	public static void setTabKey(String tabKey) {
		PickerWorker4.tabKey = tabKey;
	}

	/**
	 * @return the tabKey
	 */
	public static String getTabKey() {
		return tabKey;
	}

	@SuppressWarnings("unused")
	private static Exception passException(Exception e) {
		return e;
	}

}
