package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.HybridGLI.GliModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class HybridShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	protected Ensemble ensemble = null;
	protected float[] timeShifts = null;
	private static final String[] STRINGS;

	/* Decodes the packed string table. */
	static {
		String[] decoded = new String[21];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\r';
		int position = -1;
		outer: while (true) {
			int key = 28;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				int currentMode = mode;
				int savedMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int charIndex = 0;
				while (true) {
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = remaining;
					if (remaining <= charIndex) {
						String value = new String(buffer).intern();
						int finalCount = charCount;
						switch (currentMode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0007';
								position = -1;
								break;
						}
						key = 18;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = currentKey;
					int slot = charIndex;
					char original = target[slot];
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 125;
							break;
						case 1:
							mask = 91;
							break;
						case 2:
							mask = 83;
							break;
						case 3:
							mask = 35;
							break;
						case 4:
							mask = 38;
							break;
						case 5:
							mask = 101;
							break;
						default:
							mask = 69;
							break;
					}
					target[slot] = (char) (original ^ (xorKey ^ mask));
					charIndex++;
				}
			}
		}
	}

	@Override public String uniqueID() {
		return STRINGS[18];
	}

	@Override public void actionPerformed(ActionEvent arg0) {
		try
		{
			getParametersFromWidget();
			broadcast(this, STRINGS[6]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override public void handleParameterWidgetChanged(Object obj) {
		
	}

	@Override public void getParametersFromWidget() {
		try
		{
			if(editorLayout == null) return;
			
			parameters.bool_put(STRINGS[14], primaryBox.isSelected());
			parameters.bool_put(STRINGS[15], tertiaryBox.isSelected());
			parameters.bool_put(STRINGS[8], secondaryBox.isSelected());
			parameters.bool_put(STRINGS[13], quaternaryBox.isSelected());
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected LinearLayoutWidget editorLayout;
	
	protected JCheckBox primaryBox;
	protected JCheckBox secondaryBox;
	protected JCheckBox tertiaryBox;
	protected JCheckBox quaternaryBox;

	public HybridShiftWorker() {
		try
		{
			category = STRINGS[16];
			group = STRINGS[9];
			title = STRINGS[2];
			enabled = true;
			visible = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	

	@Override public boolean hasEditorWidget(){
		return true;
	}

	@Override public JComponent editorWidget() throws Exception {
		try
		{
			if(editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				JLabel label = new JLabel(STRINGS[4]);
				editorLayout.addComponent(label, 0);
				editorLayout.createGapLabel(15);
				
				label = new JLabel(STRINGS[12]);
				editorLayout.addComponent(label, 0);
				editorLayout.createGapLabel(15);
				
				boolean secWell = parameters.bool_get(STRINGS[1], true);
				boolean terWell = parameters.bool_get(STRINGS[0], true);
				boolean priWell = parameters.bool_get(STRINGS[11], true);
				boolean quaWell = parameters.bool_get(STRINGS[5], true);
				
				primaryBox = new JCheckBox(STRINGS[3]);
				secondaryBox = new JCheckBox(STRINGS[7]);
				tertiaryBox = new JCheckBox(STRINGS[17]);
				quaternaryBox = new JCheckBox(STRINGS[10]);
				
				primaryBox.setSelected(priWell);
				secondaryBox.setSelected(secWell);
				quaternaryBox.setSelected(quaWell);
				tertiaryBox.setSelected(terWell);
				
				editorLayout.addComponent(primaryBox, 0);
				editorLayout.addComponent(secondaryBox, 0);
				editorLayout.addComponent(tertiaryBox, 0);
				editorLayout.addComponent(quaternaryBox, 0);
				primaryBox.addActionListener(this);
				secondaryBox.addActionListener(this);
				quaternaryBox.addActionListener(this);
				tertiaryBox.addActionListener(this);
				
				editorLayout.addStretch(10);
			}
			return editorLayout;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}


	@Override protected void work(Ensemble ens) throws Exception
	{
		try
		{
			ensemble = ens;

			if(!RefractionContext.instance().isEnabled())
				return;
			
			boolean SecSnap = parameters.bool_get(STRINGS[8], true);
			boolean PriSnap = parameters.bool_get(STRINGS[14], true);
			boolean QuaSnap = parameters.bool_get(STRINGS[13], true);
			boolean TerSnap = parameters.bool_get(STRINGS[15], true);
			
			GliModel model = RefractionContext.instance().hybridGli();
			
			model.applyShifts(ens, SecSnap, PriSnap, QuaSnap, TerSnap);
			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
	}
	
	@Override public int outputCount()
	{
		return 1;
	}

	@Override public boolean outputValid(int i) throws Exception
	{
		try
		{
			if(i != 0) return false;
			else return ensemble != null;
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	@Override public String outputName(int i) throws Exception
	{
		try
		{
			switch(i)
			{
				case 0:			return STRINGS[19];
				default:		return STRINGS[20];
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	@Override public Ensemble output(int i) throws Exception
	{
		try
		{
			switch(i)
			{
				case 0:		return ensemble;
				default:	return null;
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	@Override public void reloadEditorWidgetFromParams() {
		
	}
}
