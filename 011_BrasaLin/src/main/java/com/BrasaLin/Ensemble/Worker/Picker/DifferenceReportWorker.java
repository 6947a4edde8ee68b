package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DifferenceReportWorker
extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
	GridLayoutWidget layoutWidget = null;
	Ensemble ensemble;
	JLabel pathLabel;
	JTextField pathField;
	JButton browseButton;
	JButton extraButton;
	JLabel fileLabel;
	JLabel nameLabel;
	JTextField fileField;
	JTextField nameField;
	static final String outputFileKey;
	static final String startColumnKey;
	static final String endColumnKey;

	// decodes the string table in two passes over the encoded chunks
	static
	{
		String[] decrypted = new String[30];
		int decryptedIndex = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		decode:
		while (true)
		{
			int key = 111;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (pass)
						{
							case 0:
							{
								decrypted[decryptedIndex++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decrypted;
								String[] keys = DifferenceReportWorker.strings;
								outputFileKey = keys[19];
								startColumnKey = keys[29];
								endColumnKey = keys[16];
								break decode;
							}
							default:
								decrypted[decryptedIndex++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue decode;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u0006';
								position = -1;
								break;
						}
						key = 57;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 34;
							break;
						case 1:
							mask = 19;
							break;
						case 2:
							mask = 22;
							break;
						case 3:
							mask = 75;
							break;
						case 4:
							mask = 24;
							break;
						case 5:
							mask = 3;
							break;
						default:
							mask = 17;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public DifferenceReportWorker()
	{
		int[] keyBuffer = PickerWorker2.getKeyBuffer();
		
		autoRun = false;
		keepOutput = false;
		
		String[] s = strings;
		category = s[18];
		title = s[7];
		description = s[6];
		configurable = true;
		if (keyBuffer == null)
		{
			RefractionContext.setKeyBuffer(new int[1]);
		}
	}
	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		if (layoutWidget == null)
		{
			layoutWidget = new GridLayoutWidget(3);
			
			pathLabel = layoutWidget.createLabel(strings[21], 0, 0);
			pathField = layoutWidget.createTextField("", 0, 1, 1.0D, 1.0D, 1, 1);
			browseButton = layoutWidget.createButton(strings[26], this, 0, 2);
			
			fileLabel = layoutWidget.createLabel(strings[20], 1, 0);
			fileField = layoutWidget.createTextField(strings[3], 1, 1, 1.0D, 1.0D, 1, 1);
			
			nameLabel = layoutWidget.createLabel(strings[27], 2, 0);
			nameField = layoutWidget.createTextField(strings[15], 2, 1, 1.0D, 1.0D, 1, 1);
			
			extraButton = layoutWidget.createButton(strings[8], this, 3, 0);
			
			String home = System.getProperty(strings[22]);
			String path = home + strings[12];
			pathField.setText(path);
			
			storeParameters(false);
		}
		
		return layoutWidget;
	}
	
	protected void storeParameters(boolean notify)
	{
		try
		{
			parameters.string_put(strings[23], pathField.getText());
			parameters.string_put(strings[2], fileField.getText());
			parameters.string_put(strings[13], nameField.getText());
			if (notify)
			{
				broadcast(this, strings[10]);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (layoutWidget == null)
			{
				return;
			}
			
			storeParameters(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String uniqueID()
	{
		return strings[5];
	}
	
	@Override
	protected void work(Ensemble ensemble)
	throws Exception
	{
		int[] keyBuffer = PickerWorker2.getKeyBuffer();
		try
		{
			EnsembleHeaderDictionary dict = ensemble.dictionary();
			String[] s = strings;
			int firstFlagIndex = dict.getEntryIndex(s[17], s[4]);
			int secondFlagIndex = ensemble.dictionary().getEntryIndex(s[14], s[28]);
			int thirdFlagIndex = ensemble.dictionary().getEntryIndex(s[9], s[28]);
			
			String startColumn = parameters.string_get(s[29]);
			String endColumn = parameters.string_get(s[16]);
			String outputFile = parameters.string_get(s[19]);
			
			int startColumnIndex = ensemble.dictionary().getEntryIndex(s[24], startColumn);
			int endColumnIndex = ensemble.dictionary().getEntryIndex(s[24], endColumn);
			
			double sum = 0.0D;
			double count = 0.0D;
			float mix = 3.4028235E+038F;
			float max = 1.4E-045F;
			int traceCount = ensemble.traceCount();
			boolean stoppedOnFlag = false;
			
			for (int i = 0; i < traceCount; i++)
			{
				EnsembleTrace trace = ensemble.trace(i);
				Column_Abstract header = trace.header();
				boolean firstFlag = header.getBool(firstFlagIndex);
				boolean secondFlag = header.getBool(secondFlagIndex);
				boolean thirdFlag = header.getBool(thirdFlagIndex);
				if (keyBuffer == null)
				{
					// without a key buffer only the first trace's first flag decides on the report
					stoppedOnFlag = firstFlag;
					break;
				}
				if ((firstFlag) || (secondFlag) || (thirdFlag))
				{
					continue;
				}
				
				float startValue = header.getFloat(startColumnIndex);
				float endValue = header.getFloat(endColumnIndex);
				float difference = startValue - endValue;
				difference = Math.abs(difference);
				if (difference < mix) {
					mix = difference;
				}
				if (difference > max) {
					max = difference;
				}
				sum += difference;
				count += 1.0D;
			}
			
			if (count > 0.0D || stoppedOnFlag)
			{
				double avg = sum / count;
				try
				{
					FileWriter fileWriter = new FileWriter(outputFile, false);
					PrintWriter printWriter = new PrintWriter(fileWriter);
					printWriter.printf(s[11], new Object[] { Float.valueOf(mix), 
							Float.valueOf(max), Double.valueOf(avg) });
					printWriter.close();
					fileWriter.close();
				}
				catch (Exception ex)
				{
					throw ex;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
			return;
		}
	}
	
	public int outputCount()
	{
		return 1;
	}
	
	public boolean outputValid(int port)
	throws Exception
	{
		try
		{
			if (port != 0) {
				return false;
			}
			return ensemble != null;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	public String outputName(int port)
	throws Exception
	{
		try
		{
			if (port == 0) {
				return strings[0];
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return strings[1];
	}
	
	public Ensemble output(int port)
	throws Exception
	{
		try
		{
			if (port == 0)
			{
				return ensemble;
			}
			return null;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	private static final String[] strings;
	
	@Override
	public void handleParameterWidgetChanged(Object arg0) {
		
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try
		{
			
			if (event.getSource() == browseButton)
			{
				String defaultPath = Tools_Chooser.getSaveFileName(strings[25]);
				pathField.setText(defaultPath);
				storeParameters(true);
			}

			if (event.getSource() == extraButton)
			{
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		
	}

	@Override
	public void handleGenericObjectListener(Object arg0, Object arg1) {
		
	}
	
	@Override
	public void reloadEditorWidgetFromParams() {
		
	}
}
