package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class TraceRegionSelector extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget editorPanel;
	protected JCheckBox sourceTestBox, receiverTestBox, midpointTestBox;
	private static final String[] STRINGS;

	// decodes the class's packed string table
	static
	{
		String[] decoded = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u001f';
		int position = -1;
		outer: while(true)
		{
			int key = 43;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while(true)
				{
					if(charCount <= charIndex)
					{
						String value = new String(chars).intern();
						switch(mode)
						{
							case 0:
								decoded[count++] = value;
								if((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									break;
								}
								break outer;
							default:
								decoded[count++] = value;
								if((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u000f';
								position = -1;
								break;
						}
						key = 62;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch(charIndex % 7)
					{
						case 0: mask = 45; break;
						case 1: mask = 109; break;
						case 2: mask = 12; break;
						case 3: mask = 71; break;
						case 4: mask = 14; break;
						case 5: mask = 1; break;
						default: mask = 25; break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
		STRINGS = decoded;
	}

    public TraceRegionSelector()
	{
		try
		{
			workerLabel = STRINGS[0];
			inputLabel = STRINGS[15];
			outputLabel = STRINGS[18];
			multiInput = false;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public String uniqueID() { return STRINGS[8]; }

	public void handleParameterWidgetChanged(Object source) { try { storeParameters(true); } catch(Exception ex) { ExceptionMonitor.add(ex); } }
	protected void storeParameters(boolean broadcastChange) 
	{
		try
		{
			parameters.bool_put(STRINGS[19], sourceTestBox.isSelected());
			parameters.bool_put(STRINGS[1], receiverTestBox.isSelected());
			parameters.bool_put(STRINGS[16], midpointTestBox.isSelected());
			if(broadcastChange) 
			{ broadcast(this, STRINGS[13]); }
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void handleGenericObjectListener(Object source, Object param) {}

	@Override
	public void itemStateChanged(ItemEvent e) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			storeParameters(true);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void getParametersFromWidget() {
		try
		{
			if(editorPanel == null) {return;}
			storeParameters(false);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			try {
				if (editorPanel == null) {
					editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

					sourceTestBox = new JCheckBox(STRINGS[3]);
					receiverTestBox = new JCheckBox(STRINGS[9]);
					midpointTestBox = new JCheckBox(STRINGS[4]);
					sourceTestBox.setSelected(parameters.bool_get(STRINGS[19], false));
					receiverTestBox.setSelected(parameters.bool_get(STRINGS[1], false));
					midpointTestBox.setSelected(parameters.bool_get(STRINGS[16], false));

					sourceTestBox.addActionListener(this);
					receiverTestBox.addActionListener(this);
					midpointTestBox.addActionListener(this);

					editorPanel.addComponent(sourceTestBox, 0);
					editorPanel.addComponent(receiverTestBox, 0);
					editorPanel.addComponent(midpointTestBox, 0);
					editorPanel.addStretch(10);
					Tools_FontChanger.changeSizeOfFont(editorPanel, -2, null, true);
				}
			} catch (Exception ex) {
				throw ex;
			}
			return editorPanel;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected void work(Ensemble input) throws Exception
	{
		String status = TableSource.currentStatus();
		try
		{
            ensemble = input;
			boolean sourceTest = parameters.bool_get(STRINGS[14], false);
			boolean receiverTest = parameters.bool_get(STRINGS[11], false);
			boolean midpointTest = parameters.bool_get(STRINGS[17], false);
			CurvePaintable curve = RefractionContext.instance().selectedCurve();
			if(curve == null) { return; }
			int sourceXIndex = ensemble.dictionary().getEntryIndex(STRINGS[14], STRINGS[10]);
			int sourceYIndex = ensemble.dictionary().getEntryIndex(STRINGS[14], STRINGS[2]);
			int receiverXIndex = ensemble.dictionary().getEntryIndex(STRINGS[11], STRINGS[6]);
			int receiverYIndex = ensemble.dictionary().getEntryIndex(STRINGS[11], STRINGS[7]);
			int traceIndex = ensemble.traceCount()-1;
			do
			{
				if(traceIndex < 0) { return; }
				double sourceX = ensemble.trace(traceIndex).header().getDouble(sourceXIndex);
				double sourceY = ensemble.trace(traceIndex).header().getDouble(sourceYIndex);
				double receiverX = ensemble.trace(traceIndex).header().getDouble(receiverXIndex);
				double receiverY = ensemble.trace(traceIndex).header().getDouble(receiverYIndex);
				double midpointX = .5 * (sourceX + receiverX);
				double midpointY = .5 * (sourceY + receiverY);
				boolean sourceInPoly = curve.contains(sourceX, sourceY);
				boolean receiverInPoly = curve.contains(receiverX, receiverY);
				boolean midpointInPoly = curve.contains(midpointX, midpointY);
				boolean drawTrace = true;
				if(status != null) { return; }
				if(sourceTest) {
					drawTrace = drawTrace && sourceInPoly;
				} if(receiverTest) {
					drawTrace = drawTrace && receiverInPoly;
				} if(midpointTest) {
					drawTrace = drawTrace && midpointInPoly;
				}
				if(!drawTrace) {
					ensemble.removeTrace(traceIndex);
				}
				traceIndex--;
			} while(status == null);
            RefractionContext.mark(new int[1]);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); workSucceeded = false; errorMessage = ex.getMessage(); }
	}

    public int outputCount() { return 1; }
    public boolean outputValid(int n) throws Exception
	{
		if(n != 0) { return false; }
		return ensemble != null;
	}
    public String outputName(int n) throws Exception  
	{
		if(n == 0) { return STRINGS[12]; }
		return STRINGS[5];
	}
    @Override
    public Ensemble output(int n) throws Exception  
	{
		if(n == 0) { return ensemble; }
		return null;
	}

	public void reloadEditorWidgetFromParams() {}
}
