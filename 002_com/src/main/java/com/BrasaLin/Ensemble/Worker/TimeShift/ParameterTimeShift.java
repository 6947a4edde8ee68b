package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.ParameterSliderWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class ParameterTimeShift extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener,
		Messenger.Listener {
	protected Ensemble ensemble = null;
	protected JTabbedPane tabPane;
	protected ArrayList<ParameterSliderWidget> paramPanels;
	protected ArrayList<JCheckBox> enableBoxes;
	protected ArrayList<JTextField> valueFields;
	protected ArrayList<String> nameKeys;
	protected ArrayList<String> altNameKeys;
	protected ArrayList<String> valueKeys;
	protected ArrayList<String> enableKeys;
	private static final String[] strings;
	public ParameterTimeShift() {
		RefractionSession[] refractions = TimeShiftWorker.getRefractions();
		nameKeys = new ArrayList<String>();
		altNameKeys = new ArrayList<String>();
		valueKeys = new ArrayList<String>();
		enableKeys = new ArrayList<String>();
		try {
			name = strings[20];
			category = strings[14];
			description = strings[17];
			enabled = true;
			int i = 0;
			do {
				if (i >= 4) {
					return;
				}
				try {
					nameKeys.add(strings[9] + Integer.toString(i));
					altNameKeys.add(strings[0] + Integer.toString(i));
					valueKeys.add(strings[15] + Integer.toString(i));
					enableKeys.add(strings[19] + Integer.toString(i));
					++i;
				} catch (Exception ex2) {
					throw passThrough(ex2);
				}
			} while (refractions == null && refractions == null);
		} catch (Exception ex3) {
			ExceptionMonitor.add(ex3);
		}
	}

	@Override
	public String uniqueID() {
		return strings[6];
	}

	public void handleMessenger(Messenger.Message message, Object arg0, Object arg1) {
		try {
			try {
				try {
					if (message != Messenger.Message.ColumnsModified) {
						if (message != Messenger.Message.ProjectVersionChanged) {
							return;
						}
					}
				} catch (Exception ex) {
					throw passThrough(ex);
				}
				refreshTabs();
			} catch (Exception ex2) {
				throw passThrough(ex2);
			}
		} catch (Exception ex3) {
			ExceptionMonitor.add(ex3);
		}
	}

	public void handleGenericObjectListener(Object sender, Object data) {
		try {
			RefractionSession.refresh();
			broadcast(this, strings[1]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		RefractionSession[] refractions = TimeShiftWorker.getRefractions();
		try {
			int i = 0;
			while (i < paramPanels.size()) {
				block3: {
					try {
						if (refractions != null) {
							return;
						}
						try {
							if (event.getSource() == enableBoxes.get(i)) {
								parameters.bool_put(enableKeys.get(i), enableBoxes.get(i).isSelected());
							}
							break block3;
						} catch (Exception ex) {
							throw passThrough(ex);
						}
					} catch (Exception ex2) {
						throw passThrough(ex2);
					}
				}
				try {
					if (event.getSource() == valueFields.get(i)) {
						parameters.double_put(valueKeys.get(i), Double.parseDouble(valueFields.get(i).getText()));
					}
				} catch (Exception ex3) {
					throw passThrough(ex3);
				}
				++i;
				if (refractions != null) {
					break;
				}
			}
			broadcast(this, strings[4]);
		} catch (Exception ex4) {
			ExceptionMonitor.add(ex4);
		}
	}

	@Override
	public void getParametersFromWidget() {
		RefractionSession[] refractions = TimeShiftWorker.getRefractions();
		try {
			if (tabPane == null) {
				return;
			}
			RefractionSession.refresh();
			int i = 0;
			do {
				if (i >= paramPanels.size()) {
					return;
				}
				try {
					parameters.bool_put(enableKeys.get(i), enableBoxes.get(i).isSelected());
					parameters.double_put(valueKeys.get(i), Double.parseDouble(valueFields.get(i).getText()));
					++i;
				} catch (Exception ex) {
					throw passThrough(ex);
				}
			} while (refractions == null && refractions == null);
		} catch (Exception ex2) {
			ExceptionMonitor.add(ex2);
		}
	}

	public void reloadEditorWidgetFromParams() {
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		RefractionSession[] refractions = TimeShiftWorker.getRefractions();
		try {
			if (tabPane == null) {
				tabPane = new JTabbedPane();
				enableBoxes = new ArrayList<JCheckBox>();
				valueFields = new ArrayList<JTextField>();
				paramPanels = new ArrayList<ParameterSliderWidget>();
				int i = 0;
				buildTabs: {
					while (i < nameKeys.size()) {
						LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
						tabPane.addTab(String.format(strings[2], i + 1), layout);
						ParameterSliderWidget paramPanel = new ParameterSliderWidget(null, 0, parameters, this,
								nameKeys.get(i), altNameKeys.get(i), strings[7], strings[16]);
						final JCheckBox chk1 = new JCheckBox(strings[13]);
						chk1.addActionListener(this);
						enableBoxes.add(chk1);
						final JTextField txt1 = new JTextField(strings[5]);
						txt1.addActionListener(this);
						valueFields.add(txt1);
						paramPanels.add(paramPanel);
						paramPanel.addSimple(2, new JLabel(strings[8]), txt1);
						paramPanel.addSimple(3, new JLabel(" "), chk1);
						layout.addComponent(paramPanel, 0);
						final double value = parameters.double_get(valueKeys.get(i), 1.0);
						txt1.setText(Double.toString(value));
						final boolean enabled = parameters.bool_get(enableKeys.get(i), false);
						try {
							chk1.setSelected(enabled);
							layout.addStretch(10);
							++i;
						} catch (Exception ex) {
							throw passThrough(ex);
						}
						if (refractions != null) {
							break buildTabs;
						}
					}
					refreshTabs();
					Tools_FontChanger.changeSizeOfFont(tabPane, -2, null, true);
				}
				Messenger.singleton().addListener(this);
			}
			return tabPane;
		} catch (Exception ex2) {
			ExceptionMonitor.add(ex2);
			throw ex2;
		}
	}

	protected void refreshTabs() {
	}

	public boolean requiresTraceTableColumns() {
		RefractionSession[] refractions = TimeShiftWorker.getRefractions();
		try {
			int i = 0;
			while (i < nameKeys.size()) {
				final String name = parameters.string_get(nameKeys.get(i), strings[18]);
				final boolean enabled = parameters.bool_get(enableKeys.get(i), false);
				try {
					if (refractions != null) {
						return enabled;
					}
					try {
						if (enabled && name.equalsIgnoreCase(strings[10])) {
							return true;
						}
					} catch (Exception ex) {
						throw passThrough(ex);
					}
					++i;
				} catch (Exception ex2) {
					throw passThrough(ex2);
				}
				if (refractions != null) {
					break;
				}
			}
			return false;
		} catch (Exception ex3) {
			ExceptionMonitor.add(ex3);
			return false;
		}
	}

	protected void work(Ensemble ensemble_in) throws Exception {
		RefractionSession[] refractions = TimeShiftWorker.getRefractions();
		try {
			ensemble = ensemble_in;
			if (tabPane != null) {
				for (int n = 0; n < valueKeys.size(); ++n) {
					try {
						parameters.double_put(valueKeys.get(n), Double.parseDouble(valueFields.get(n).getText()));
						if (refractions != null) {
							break;
						}
						if (refractions == null) {
							continue;
						}
						break;
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
			}
			for (int istyle = 0; istyle < nameKeys.size(); ++istyle) {
				final String name = parameters.string_get(nameKeys.get(istyle), strings[3]);
				final String altName = parameters.string_get(altNameKeys.get(istyle), strings[3]);
				final double factor = parameters.double_get(valueKeys.get(istyle), 1.0);
				final boolean enabled = parameters.bool_get(enableKeys.get(istyle), false);
				try {
					if (refractions != null) {
						return;
					}
					try {
					shiftTraces:
						if (enabled && ensemble.dictionary().containsEntry(name, altName)) {
							final int itemIndex = ensemble.dictionary().getEntryIndex(name, altName);
							for (int itrace = 0; itrace < ensemble.traceCount(); ++itrace) {
								EnsembleTrace trace = ensemble.trace(itrace);
								final double shift = (factor * trace.header().getDouble(itemIndex));
								try {
									trace.data().addShiftToFirstSampleCoord((float) shift);
									if (refractions != null) {
										break shiftTraces;
									}
									if (refractions == null) {
										continue;
									}
									break shiftTraces;
								} catch (Exception ex2) {
									throw passThrough(ex2);
								}
							}
						}
					} catch (Exception ex3) {
						throw passThrough(ex3);
					}
				} catch (Exception ex4) {
					throw passThrough(ex4);
				}
				if (refractions != null) {
					return;
				}
			}
		} catch (Exception ex5) {
			ExceptionMonitor.add(ex5);
			success = false;
			errorMessage = ex5.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int ioutput) throws Exception {
		try {
			if (ioutput != 0) {
				return false;
			}
			return ensemble != null;
		} catch (Exception ex) {
			throw passThrough(ex);
		}
	}

	public String outputName(int ioutput) throws Exception {
		try {
			if (ioutput == 0) {
				return strings[11];
			}
		} catch (Exception ex) {
			throw passThrough(ex);
		}
		return strings[12];
	}

	@Override
	public Ensemble output(int ioutput) throws Exception {
		try {
			if (ioutput == 0) {
				return ensemble;
			}
			return null;
		} catch (Exception ex) {
			throw passThrough(ex);
		}
	}

	private static Exception passThrough(Exception e) {
		return e;
	}

	// Decodes the string table.
	static {
		String[] decoded = new String[21];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0006';
		int pos = -1;
		outer:
		while (true) {
			int key = 20;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
						case 0: {
							mask = 52;
							break;
						}
						case 1: {
							mask = 33;
							break;
						}
						case 2: {
							mask = 95;
							break;
						}
						case 3: {
							mask = 93;
							break;
						}
						case 4: {
							mask = 14;
							break;
						}
						case 5: {
							mask = 26;
							break;
						}
						default: {
							mask = 92;
							break;
						}
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				if (stage == 0) {
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt(pos);
					} else {
						strings = decoded;
						break outer;
					}
				} else {
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt(pos);
						continue outer;
					}
					packed = "";
					packedLength = packed.length();
					chunkLength = '\u0002';
					pos = -1;
				}
				key = 92;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}
}
