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

public class HeaderRangeFilter extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{

	public HeaderRangeFilter()
	{
		try
		{
			displayName = strings[8];
			shortName = strings[2];
			tooltip = strings[17];
			usesSettings = false;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public String uniqueID()
	{
		return strings[7];
	}
	 	
	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected void storeParameters(boolean tellWorker)
	{
		try
		{
			parameters.bool_put(strings[18], firstBox.isSelected());
			parameters.bool_put(strings[0], secondBox.isSelected());
			parameters.bool_put(strings[12], thirdBox.isSelected());
			if (tellWorker == true)
				broadcast(this, strings[4]);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object subject)
	{
		//Nothing to do		
	}

	@Override
	public void itemStateChanged(ItemEvent arg0)
	{

	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (editorPanel == null) return;
			storeParameters(false);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		// Create editor panel
		try
		{
			if (editorPanel == null)
			{
				editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				firstBox = new JCheckBox (strings[14]);
				secondBox = new JCheckBox (strings[19]);
				thirdBox = new JCheckBox (strings[16]);
				
				firstBox.addActionListener (this);
				secondBox.addActionListener (this);
				thirdBox.addActionListener (this);

				editorPanel.addComponent(firstBox, 0);
				editorPanel.addComponent(secondBox, 0);
				editorPanel.addComponent(thirdBox, 0);	

				editorPanel.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(editorPanel, -2, null, true);
			}
			return editorPanel;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	@Override
	protected void work(Ensemble input) throws Exception
	{		
		try
		{
			ensemble = input;
			
			// Get params
			boolean filterFirst = parameters.bool_get(strings[9], false);
			boolean filterSecond = parameters.bool_get(strings[5], false);
			boolean filterThird = parameters.bool_get(strings[3], false);
			
			//Get the curve
			CurvePaintable curve = RefractionContext.getInstance ().getCurve ();			
			if (curve == null) return;
			
			//Get the header indices
			int ix1 = ensemble.dictionary().getEntryIndex(strings[9], strings[11]);
			int iy1 = ensemble.dictionary().getEntryIndex(strings[9], strings[1]);
			int ix2 = ensemble.dictionary().getEntryIndex(strings[5], strings[13]);
			int iy2 = ensemble.dictionary().getEntryIndex(strings[5], strings[10]);
			
			//Process
			for (int i = ensemble.traceCount() - 1; i >= 0; i--)
			{
				//Get the header
				double hx1 = ensemble.trace(i).header().getDouble(ix1);
				double hy1 = ensemble.trace(i).header().getDouble(iy1);
				double hx2 = ensemble.trace(i).header().getDouble(ix2);
				double hy2 = ensemble.trace(i).header().getDouble(iy2);
				
				//Calculate midpoint
				double hx3 = .5 * (hx1 + hx2);
				double hy3 = .5 * (hy1 + hy2);
				
				//Check the points
				boolean inCurve1 = curve.contains (hx1, hy1);
				boolean inCurve2 = curve.contains (hx2, hy2);
				boolean inCurve3 = curve.contains (hx3, hy3);
				
				//Adjust
				boolean keepTrace = true;
				if (filterFirst) keepTrace = keepTrace && inCurve1;
				if (filterSecond) keepTrace = keepTrace && inCurve2;
				if (filterThird) keepTrace = keepTrace && inCurve3;
				
				//Remove the trace
				if (keepTrace == false) ensemble.removeTrace(i);
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); valid = false; errorMessage = ex.getMessage(); }
	}
	
	//Result
	protected Ensemble ensemble = null;	

	@Override
	public int outputCount()
	{
		return 1;
	}

	@Override
	public boolean outputValid(int index) throws Exception
	{
		if (index != 0) return false;
		return (ensemble != null);
	}

	@Override
	public String outputName(int index) throws Exception
	{
		if (index == 0) return strings[15];
		return strings[6];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		if (index == 0)
			return ensemble;
		return null;
	}

	@Override
	public void reloadEditorWidgetFromParams()
	{
		
	}

	protected LinearLayoutWidget editorPanel;
	protected JCheckBox firstBox, secondBox, thirdBox;
	
	private static final String[] strings;
	// Decodes the string table: length-prefixed segments, each XORed with a key and a 7-byte mask
	static
	{
		String[] decoded = new String[20];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\b';
		int position = -1;
		outer:
		while (true)
		{
			int key = 48;
			position++;
			String segment = encoded.substring(position, position + segmentLength);
			int part = -1;
			while (true)
			{
				char[] chars = segment.toCharArray();
				for (int i = 0; i < chars.length; i++)
				{
					int mask;
					switch (i % 7)
					{
					case 0:
						mask = 74;
						break;
					case 1:
						mask = 97;
						break;
					case 2:
						mask = 28;
						break;
					case 3:
						mask = 34;
						break;
					case 4:
						mask = 1;
						break;
					case 5:
						mask = 58;
						break;
					default:
						mask = 15;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (part)
				{
				case 0:
					decoded[count++] = value;
					if ((position += segmentLength) < encodedLength)
					{
						segmentLength = encoded.charAt(position);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((position += segmentLength) < encodedLength)
					{
						segmentLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					segmentLength = '\u0004';
					position = -1;
					break;
				}
				key = 27;
				position++;
				segment = encoded.substring(position, position + segmentLength);
				part = 0;
			}
		}
	}
}
