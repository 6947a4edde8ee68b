package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.ContextRegistry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class TimeShiftByHeader extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener  {
	private static final String[] STRINGS;

	//Decodes the string table used by this worker
	static {
		String[] decoded = new String[18];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0005';
		int key = 29;
		boolean secondPart = false;
		int position = -1;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0: mask = 70; break;
				case 1: mask = 123; break;
				case 2: mask = 58; break;
				case 3: mask = 5; break;
				case 4: mask = 124; break;
				case 5: mask = 87; break;
				default: mask = 14; break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = '\b';
			position = -1;
			key = 123;
		}
		STRINGS = decoded;
	}

	public TimeShiftByHeader() {
		try {
			m_strLabel = STRINGS[14];
			m_strLocationMF = STRINGS[12];
			m_strDescription = STRINGS[4];
			flagValid = true;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	public String uniqueID() { return STRINGS[8]; }
	protected Ensemble ensemble = null;
	//Widget stuff
	protected LinearLayoutWidget editorLayout = null;
	protected ComboStringListWrapper headerCombo;


	public void handleMessenger(Messenger.Message eCommand, Object oSender, Object oParams) {
		try {
			if (eCommand == Messenger.Message.ProjectVersionChanged || eCommand == Messenger.Message.ColumnsModified) {
				refreshHeaderList();
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void handleGenericObjectListener(Object oSender, Object oParams) {
		try {
			//Grab the selected header and also do a workspace broadcast
			String sText = headerCombo.getSelectedString();
			parameters.string_put(STRINGS[2], sText);
			broadcast(this, STRINGS[13]);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}


	public void actionPerformed(ActionEvent e) {
		try {
			broadcast(this, STRINGS[11]);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}


	public void getParametersFromWidget() {
		try {
			if (this.editorLayout == null) return;
			//Get the header
			String sHdr = headerCombo.getSelectedString();
			parameters.string_put(STRINGS[5], sHdr);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	public boolean hasEditorWidget() {
		return true;
	}
	public JComponent editorWidget() throws Exception {
		try {
			if (this.editorLayout == null) {
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				//Grab the config by its string
				String sHdrCurr = parameters.string_get(STRINGS[5], STRINGS[10]);
				// Create header combo box and load the list of headers
				headerCombo = new ComboStringListWrapper();
				headerCombo.listener().addListener(this);
				headerCombo.setPreferredSelected(sHdrCurr);
				//Add to the layout
				editorLayout.addComponent(new JLabel(STRINGS[6]), 0);
				editorLayout.addComponent(headerCombo, 0);
				refreshHeaderList();
				editorLayout.addStretch(10);
				Messenger.singleton().addListener(this);
			}
			return this.editorLayout;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	public void reloadEditorWidgetFromParams() {
	}
	
	protected void refreshHeaderList() {
		try {
			RefractionModel.getInstance();
			if (editorLayout == null) return;
			ArrayList<String> lst = new ArrayList<String>();
			if(AppType.isRefraction()) 
				lst = ContextRegistry.getHeaderNames(STRINGS[15]);
			if(AppType.isVelocity()) { 
			}
			Collections.sort(lst);

			headerCombo.setStringArray(lst);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }

	}

	protected void work(Ensemble ensembleIn) throws Exception {
		String label = TimeShiftBySlider.getCurrentLabel();
		try {
			//Establish state with the given input/output
			this.ensemble = ensembleIn;
			if (this.editorLayout != null) {
				//Grab the selected header
				String sText = headerCombo.getSelectedString();
				//Set the header to use for the time shift in our config
				parameters.string_put(STRINGS[5], sText);
			}
			//Get the time shift header as a string
			String sHdrFriendlyName = parameters.string_get(STRINGS[5], STRINGS[17]);
			//Now find the header entry by this string.
			int i;
			if (this.ensemble.dictionary().containsEntry(STRINGS[16], sHdrFriendlyName)) {				
				int nIndex = ensemble.dictionary().getEntryIndex(STRINGS[9], sHdrFriendlyName);
				for (i=0;i<this.ensemble.traceCount();i++) {
					EnsembleTrace tr = this.ensemble.trace(i);
					//Pull the time shift off this trace			
					double dTimeShift = tr.header().getDouble(nIndex);
					//Time shift the trace.
					tr.data().addShiftToFirstSampleCoord((float)dTimeShift);
					//Without a current label only the first trace is shifted
					if (label == null) return;
				}
			}
			if (this.ensemble.dictionary().containsEntry(STRINGS[3], sHdrFriendlyName)) {
				int nIndex = ensemble.dictionary().getEntryIndex(STRINGS[1], sHdrFriendlyName);
				for (i=0;i<this.ensemble.traceCount();i++) {
					EnsembleTrace tr = this.ensemble.trace(i);
					//Pull the time shift off this trace			
					double dTimeShift = tr.header().getDouble(nIndex);
					//Time shift the trace.
					tr.data().addShiftToFirstSampleCoord((float)dTimeShift);
					//Without a current label only the first trace is shifted
					if (label == null) return;
				}
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); workSucceeded = false; workError = ex.getMessage(); }

	}
	public int outputCount() {
		return(1);
	}
	public boolean outputValid(int i) throws Exception {
		if (i != 0) return false;
		return (this.ensemble != null);
	}
	public String outputName(int i) throws Exception {
		if (i == 0) return(STRINGS[7]);
		return STRINGS[0];
	}
	public Ensemble output(int i) throws Exception {
		if (i == 0) return(this.ensemble);
		return null;
	}


}
