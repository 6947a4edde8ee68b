package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.TracePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * A worker which time shifts the input traces based on a manually scrolled slider.
 */
public class SliderTimeShiftWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {

	protected Ensemble ensemble = null;
	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected TracePanel firstPanel, secondPanel, thirdPanel;
	private static RefractionContext[] holder;


	/**
	 * Constructor.
	 */
	public SliderTimeShiftWorker() {
		try {
			title=strings[10];
			category=strings[16];

			description=strings[20];
			shouldAutoUpdate=true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * @see EnsembleWorker_Base#uniqueID().
	 */
	@Override
	public String uniqueID() {
		return strings[14];
	}


	/**
	 * @see IParameterWidgetListener#handleParameterWidgetChanged(Object).
	 */
	public void handleParameterWidgetChanged(Object userData) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[8]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * @see Messenger.Listener#handleMessenger(Messenger.Message, Object, Object).
	 */
	public void handleMessenger(Messenger.Message message, Object arg1, Object arg2) {}


	/**
	 * @see GenericObjectListener.Listener#handleGenericObjectListener(Object, Object).
	 */
	public void handleGenericObjectListener(Object object, Object userData) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[8]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * @see ActionListener#actionPerformed(ActionEvent).
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			broadcast(this, strings[21]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * @see EnsembleWorker_Base#getParametersFromWidget()
	 */
	@Override
	public void getParametersFromWidget() {
		try {
			if (layout==null) { return; }

			try {
				params.double_put(strings[25], slider.getDoubleValue());

				if (firstPanel!=null) { firstPanel.storeParameters(); }
				if (secondPanel!=null) { secondPanel.storeParameters(); }
				if (thirdPanel!=null) { thirdPanel.storeParameters(); }
			} catch (Exception e) { throw e; }
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * @see EnsembleWorker_Base#hasEditorWidget()
	 */
	@Override
	public boolean hasEditorWidget() {
		return true;
	}


	/**
	 * @see EnsembleWorker_Base#editorWidget()
	 */
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if (layout==null) {
				layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				double initial=params.double_get(strings[25], 0.0);
				slider=new SliderWidget(this, null, strings[18], 0, initial, -2000.0, 2000.0);
				slider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
				layout.addComponent(slider, 0);

				if (flaggingEnabled) {
					layout.createGapLabel(20);
					layout.addComponent(new JLabel(strings[12]), 0);
					JTabbedPane tabs=new JTabbedPane();
						firstPanel=new TracePanel(0, null, params.ParameterTree_get(strings[27]));
						tabs.addTab(strings[7], firstPanel);
						secondPanel=new TracePanel(0, null, params.ParameterTree_get(strings[2]));
						tabs.addTab(strings[24], secondPanel);
						thirdPanel=new TracePanel(0, null, params.ParameterTree_get(strings[4]));
						tabs.addTab(strings[15], thirdPanel);
					layout.addComponent(tabs, 0);
				}

				layout.addStretch(10);
			}
			return layout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}


	/**
	 * @see EnsembleWorker_Base#reloadEditorWidgetFromParams()
	 */
	public void reloadEditorWidgetFromParams() {}


	/**
	 * @see EnsembleWorker_Base#requiresTraceTableColumns()
	 */
	public boolean requiresTraceTableColumns() {
		return false;
	}


	protected boolean flagTraces(Ensemble in, ParameterTree pane) {
		try {
			if (!pane.bool_get(strings[17], false)) { return false; }

			String column=pane.string_get(strings[13], strings[11]);
			String condition=pane.string_get(strings[6], strings[3]);
			double n1=pane.double_get(strings[22], -1e20);
			double n2=pane.double_get(strings[1], -1e20);

			Tools_Ensemble.flagTracesForInputEnsemble(in, column, condition, n1, n2);
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}


	/**
	 * @see EnsembleWorker_Base#work(Ensemble)
	 */
	protected void work(Ensemble in) throws Exception {
		RefractionContext[] holder=SliderTimeShiftWorker.getHolder();
		try {
			ensemble=in;

			boolean hasFlags=false, hasFirstFlags=false, hasSecondFlags=false, hasThirdFlags=false;

			Tools_Ensemble.clearFlagTracesForInputEnsemble(in);

			if (flaggingEnabled) {
				ParameterTree flags;

				// First
				flags=params.ParameterTree_get(strings[23]);
				hasFirstFlags=flagTraces(in, flags);

				// Second
				flags=params.ParameterTree_get(strings[5]);
				hasSecondFlags=flagTraces(in, flags);

				// Third
				flags=params.ParameterTree_get(strings[0]);
				hasThirdFlags=flagTraces(in, flags);
			}
			hasFlags=hasFirstFlags || hasSecondFlags || hasThirdFlags;

			double val=params.double_get(strings[19], 0.0);

			for (int i=0 ; i<in.traceCount() ; i++) {
				EnsembleTrace trace=in.trace(i);

				// Without the shared holder no trace is shifted.
				if (holder==null) { return; }

				if (hasFlags && !trace.flagged) { continue; }
				if (trace.hasData()) {
					FloatArrayWrapper dat=trace.data();
					dat.addShiftToFirstSampleCoord((float)val);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			success=false;
			errorMessage=e.getMessage();
		}
	}


	/**
	 * @see EnsembleWorker_Base#outputCount()
	 */
	@Override
	public int outputCount() {
		return 1;
	}


	/**
	 * @see EnsembleWorker_Base#outputValid(int)
	 */
	@Override
	public boolean outputValid(int ix) throws Exception {
		try {
			if (ix!=0) { return false; }
			return ensemble!=null;
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * @see EnsembleWorker_Base#outputName(int)
	 */
	@Override
	public String outputName(int ix) throws Exception {
		try {
			if (ix==0) { return strings[26]; }
		} catch (Exception e) {
			throw e;
		}
		return strings[9];
	}


	/**
	 * @see EnsembleWorker_Base#output(int)
	 */
	@Override
	public Ensemble output(int ix) throws Exception {
		try {
			if (ix==0) { return ensemble; }
		} catch (Exception e) {
			throw e;
		}
		return null;
	}


	public static void setHolder(RefractionContext[] value) {
		holder=value;
	}


	public static RefractionContext[] getHolder() {
		return holder;
	}


	// Encoded strings for the class.
	private static final String[] strings;

	static {
		String[] decoded=new String[28];
		RefractionContext[] initialHolder=new RefractionContext[1];
		setHolder(initialHolder);
		int count=decodeStrings("", '\r', 47, decoded, 0);
		decodeStrings("", '\u0007', 59, decoded, count);
		strings=decoded;
	}


	// Decodes a block of length-prefixed segments; the first segment's length is passed in.
	private static int decodeStrings(String data, int length, int key, String[] out, int count) {
		int[] mask={107, 70, 76, 40, 12, 113, 44};
		int pos=0;
		while (true) {
			char[] chars=data.substring(pos, pos+length).toCharArray();
			for (int j=0 ; j<chars.length ; j++) {
				chars[j]=(char)(chars[j] ^ (key ^ mask[j % 7]));
			}
			out[count++]=new String(chars).intern();
			pos+=length;
			if (pos>=data.length()) { return count; }
			length=data.charAt(pos);
			pos++;
		}
	}
}
