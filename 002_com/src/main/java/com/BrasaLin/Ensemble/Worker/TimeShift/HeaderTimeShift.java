package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class HeaderTimeShift extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener,
		Messenger.Listener, IParameterWidgetListener {
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget layoutWidget;
	private static final String[] strings;
	@Override
	public String uniqueID() {
		return strings[5];
	}

	public HeaderTimeShift() {
		try {
			name = strings[8];
			category = strings[3];
			description = strings[10];
			enabled = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void handleMessenger(Messenger.Message message, Object arg0, Object arg1) {
	}

	public void handleParameterWidgetChanged(Object sender) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[7]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void handleGenericObjectListener(Object sender, Object data) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[9]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			broadcast(this, strings[7]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			if (layoutWidget == null) {
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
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
		try {
			try {
				if (layoutWidget == null) {
					layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
					layoutWidget.addStretch(10);
				}
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			return layoutWidget;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public boolean requiresTraceTableColumns() {
		return false;
	}

	protected void work(Ensemble ensemble_in) throws Exception {
		RefractionSession[] refractions = TimeShiftWorker.getRefractions();
		try {
			ensemble = ensemble_in;
			if (!ensemble.dictionary().containsEntry(strings[11], strings[1])) {
				return;
			}
			if (!ensemble.dictionary().containsEntry(strings[4], strings[13])) {
				return;
			}
			int index_master = ensemble.dictionary().getEntryIndex(strings[2], strings[13]);
			int index_V0 = ensemble.dictionary().getEntryIndex(strings[0], strings[13]);
			for (int itrace = 0; itrace < ensemble_in.traceCount(); itrace++) {
				EnsembleTrace trace = ensemble_in.trace(itrace);
				float master = trace.header().getFloat(index_master);
				float V0 = trace.header().getFloat(index_V0);
				float shift = 0.0f;
				try {
					if (refractions != null) {
						return;
					}
					if (Math.abs(V0) < 2000.0f) {
						shift -= V0;
					}
				} catch (Exception ex0) {
					throw passThrough(ex0);
				}
				if (Math.abs(master) < 2000.0f) {
					shift -= master;
				}
				if (trace.hasData()) {
					FloatArrayWrapper floats = trace.data();
					floats.addShiftToFirstSampleCoord(shift);
				}
				if (refractions != null) {
					return;
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			success = false;
			errorMessage = ex.getMessage();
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
				return strings[6];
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
		String[] decoded = new String[14];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\b';
		int pos = -1;
		outer:
		while (true) {
			int key = 14;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
						case 0: {
							mask = 87;
							break;
						}
						case 1: {
							mask = 60;
							break;
						}
						case 2: {
							mask = 76;
							break;
						}
						case 3: {
							mask = 100;
							break;
						}
						case 4: {
							mask = 21;
							break;
						}
						case 5: {
							mask = 77;
							break;
						}
						default: {
							mask = 14;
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
					chunkLength = '\u0005';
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
