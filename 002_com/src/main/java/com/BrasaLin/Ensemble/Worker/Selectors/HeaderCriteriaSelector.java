package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.DataSeries;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class HeaderCriteriaSelector extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener{

	protected Ensemble ensemble = null;
	protected LinearLayoutWidget widget;
	protected JCheckBox firstCheckBox;
	protected JCheckBox secondCheckBox;
	protected JCheckBox thirdCheckBox;
	
	private static final String[] STRINGS;

	//decodes the string table: two blocks of length-prefixed chunks, each chunk xor-masked
	static
	{
		String[] strings = new String[20];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		int key = 24;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 69;
						break;
					case 1:
						mask = 25;
						break;
					case 2:
						mask = 66;
						break;
					case 3:
						mask = 20;
						break;
					case 4:
						mask = 22;
						break;
					case 5:
						mask = 15;
						break;
					default:
						mask = 12;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\u0007';
			position = -1;
			key = 31;
			lastBlock = true;
		}
		STRINGS = strings;
	}

	public HeaderCriteriaSelector() {
		try {
			workerName = STRINGS[12];
			workerCategory = STRINGS[4];
			workerDescription = STRINGS[14];
			
			FLAG_hasAPrioriMenuOption = false;
			
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	//UniqueID
	//-----------------------------------------------------------
	//* returns the unique id
	@Override
	public String uniqueID() {
		return STRINGS[9];
	}

	//Listeners
	//-----------------------------------------------------------
	@Override
	public void handleParameterWidgetChanged(Object object) {
		try {
			storeParameters(true);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	//-----------------------------------------------------------
	//store the editor widget's parameters
	//-----------------------------------------------------------
	protected void storeParameters(boolean broadcast) {
		try {
			parameterTree.bool_put(STRINGS[2], firstCheckBox.isSelected());
			parameterTree.bool_put(STRINGS[0], secondCheckBox.isSelected());
			parameterTree.bool_put(STRINGS[8], thirdCheckBox.isSelected());
			
			if (broadcast == true) {
				broadcast(this, STRINGS[17]);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object argument) {
	}
	
	//Item Listener
	//-----------------------------------------------------------
	@Override
	public void itemStateChanged(ItemEvent event) {
	}
	
	//Action Listener: Checkboxes
	//-----------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			storeParameters(true);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			if (widget == null) {
				return;
			}

			storeParameters(false);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	//-----------------------------------------------------------
	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	//editorWidget
	//-----------------------------------------------------------
	//* create the widget for the parameter editor
	//-----------------------------------------------------------
	@Override
	public JComponent editorWidget() throws Exception {
		try {	
			if (widget == null) {
				widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
					
				firstCheckBox = new JCheckBox(STRINGS[1]);
				secondCheckBox = new JCheckBox(STRINGS[19]);
				thirdCheckBox = new JCheckBox(STRINGS[16]);
				firstCheckBox.setSelected(parameterTree.bool_get(STRINGS[2], false));
				secondCheckBox.setSelected(parameterTree.bool_get(STRINGS[0], false));
				thirdCheckBox.setSelected(parameterTree.bool_get(STRINGS[8], false));
				
				firstCheckBox.addActionListener(this);
				secondCheckBox.addActionListener(this);
				thirdCheckBox.addActionListener(this);
				
				widget.addComponent(firstCheckBox, 0);
				widget.addComponent(secondCheckBox, 0);
				widget.addComponent(thirdCheckBox, 0);
				
				widget.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(widget, -2, null, true);
			}
			
			return widget;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	
	protected void work(Ensemble ensemble) throws Exception {
		
		int flag = AbortFlags.runFlag();
		
		try {
			this.ensemble = ensemble;
			
			boolean first = parameterTree.bool_get(STRINGS[3], false);
			boolean second = parameterTree.bool_get(STRINGS[10], false);
			boolean third = parameterTree.bool_get(STRINGS[15], false);
			
			//Get the series the positions are tested against
			DataSeries dataSeries = RefractionSession.getInstance().getDataSeries();
			if (dataSeries == null) {
				return;
			}
			
			//Retrieve the trace headers needed
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();

			int startXColumn = dictionary.getEntryIndex(STRINGS[3], STRINGS[7]);
			int startYColumn = ensemble.dictionary().getEntryIndex(STRINGS[3], STRINGS[6]);

			int endXColumn = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[13]);
			int endYColumn = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[11]);
			
			for (int i = ensemble.traceCount() - 1; i >= 0; i--) {

				double startX = ensemble.trace(i).header().getDouble(startXColumn);
				double startY = ensemble.trace(i).header().getDouble(startYColumn);
				double endX = ensemble.trace(i).header().getDouble(endXColumn);
				double endY = ensemble.trace(i).header().getDouble(endYColumn);
				double avX = 0.5 * (startX + endX);
				double avY = 0.5 * (startY + endY);


				boolean sourceWithin = dataSeries.contains(startX, startY);
				boolean receiverWithin = dataSeries.contains(endX, endY);
				boolean midpointWithin = dataSeries.contains(avX, avY);

				if (flag == 0) {
					return;
				}
				
				boolean keep = true;
				if (first == true) {
					keep = keep && sourceWithin;
				}
				if (second == true) {
					keep = keep && receiverWithin;
				}
				if (third == true) {
					keep = keep && midpointWithin;
				}


				if (keep == false) {
					ensemble.removeTrace(i);
				}

			}

		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.FLAG_passedFunction = false;
			this.outputMessage = ex.getMessage();
		}
	}
	
	//------------------------------------------------------
	//* return the number of outputs this Worker produces
	@Override
	public int outputCount() {
		return 1;
	}

	//* true if the output is valid
	@Override
	public boolean outputValid(int index) throws Exception {
		if (index == 0) {
			return ((ensemble != null) ? true : false);		
		}
		return false;
	}

	//* returns the name of the output
	@Override
	public String outputName(int index) throws Exception {
		switch (index) {
			case(0): {
				return STRINGS[18];
			}
		}
		return STRINGS[5];
	}

	//* return a reference to the output value
	@Override
	public Ensemble output(int index) throws Exception {
		if (index == 0) {
			return ensemble;
		}
		return null;
	}
	
	//-----------------------------------------------------------
	@Override
	public void reloadEditorWidgetFromParams() {
	}
	
	
}
