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
import com.BrasaLin.Refraction.RefractionProject;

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

public class ErrorStatsWorker extends EnsembleWorker_Base implements
		IParameterWidgetListener, ActionListener, ItemListener,
		GenericObjectListener.Listener
{
	GridLayoutWidget layout;
	Ensemble outputEnsemble; 
	JLabel pathLabel;
	JTextField pathField;
	JButton browseButton;
	JButton cancelButton;
	JLabel secondLabel;
	JLabel thirdLabel;
	JTextField secondField;
	JTextField thirdField;
	static final String HEADER_B_KEY;
	static final String HEADER_A_KEY;
	static final String PATH_KEY;

	// Constructor
	public ErrorStatsWorker()
	{
		int guard = PickerWorker4.getOffset();
		layout = null;
		u = false;
		v = false;
		l_2 = strings[10];
		m_2 = strings[22];
		n = strings[23];
		s = true;
		if (guard == 0)
		{
			RefractionProject.setInstances(new RefractionProject[4]);
		}
	}
	// Internal tracking IDs
	@Override
	public String uniqueID() {return strings[5];}

	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
	{
		if (layout == null)
		{ // Create layout widget
			layout = new GridLayoutWidget(3);

			// Select save path
			pathLabel = layout.createLabel(strings[25], 0, 0); 
			pathField = layout.createTextField(
					"", 0, 1, 1.0, 1.0, 1, 1); 
			browseButton = layout.createButton(strings[2],
					this, 0, 2);

			secondLabel = layout.createLabel(strings[28], 1, 0);
			secondField = layout.createTextField(
					strings[4], 1, 1, 1.0, 1.0, 1, 1);

			thirdLabel = layout.createLabel(strings[14], 2, 0);
			thirdField = layout.createTextField(
					strings[6], 2, 1, 1.0, 1.0, 1, 1);
			
			cancelButton = layout.createButton(strings[0], this, 3, 0);
			// Set default value for text field (pathField)
			String dnPath = System.getProperty(strings[21]);
			dnPath += strings[12];
			pathField.setText(dnPath);
			// Store the initial widget values
			storeParameters(false);
		}
		
		return layout;
	}
	@Override
	public void reloadEditorWidgetFromParams() {}
	@Override
	public void handleParameterWidgetChanged(Object source) {}

	protected void storeParameters(boolean doBroadcast)
	{
		try { 
			// Store values from the widget controls
			B.string_put(strings[24], pathField.getText());


			B.string_put(strings[9], secondField.getText());
			B.string_put(strings[8], thirdField.getText());


			if (doBroadcast)
				broadcast(this, strings[13]);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	@Override
	public void getParametersFromWidget() {
		try {
			if (layout == null) return;
			storeParameters(false);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	// Work function
	@Override
	protected void work(Ensemble ensemble) throws Exception
	{
		int guard = PickerWorker4.getOffset();
		try {
			// Extract the diagnostic flag column(s)
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int shotTableIndex = dictionary.getEntryIndex(strings[1], strings[26]);
			int traceTableIndex = ensemble.dictionary().getEntryIndex(
					strings[3], strings[15]);
			int deadTableIndex = ensemble.dictionary().getEntryIndex(
					strings[19], strings[15]);

			// Get the header field names and the output path
			String headerFieldA = B.string_get(HEADER_A_KEY);
			String headerFieldB = B.string_get(HEADER_B_KEY);
			String path = B.string_get(PATH_KEY);
			int headerAIndex = ensemble.dictionary().getEntryIndex(strings[16], headerFieldA);
			int headerBIndex = ensemble.dictionary().getEntryIndex(strings[16], headerFieldB);


			// Traverse the ensemble collecting the absolute differences
			double sum = 0.0, count = 0.0;
			float maxError = Float.MIN_VALUE;
			float minError = Float.MAX_VALUE;

			int traceCount = ensemble.traceCount();
			int t = 0;
			int status;
			while (true)
			{
				if (t < traceCount)
				{
					EnsembleTrace trace = ensemble.trace(t);
					Column_Abstract traceHeader = trace.header();
					boolean flapped = traceHeader.getBool(shotTableIndex);
					boolean bad = traceHeader.getBool(traceTableIndex);
					boolean dead = traceHeader.getBool(deadTableIndex);
					status = flapped ? 1 : 0;
					if (guard == 0)
						break;

					// Always skip if flapped, bad or dead
					if (!(flapped || bad || dead))
					{
						float timeA = traceHeader.getFloat(headerAIndex);
						float timeB = traceHeader.getFloat(headerBIndex);
						float error = (timeA-timeB);
						float absError = Math.abs(error);
						minError = (absError < minError) ? absError : minError;
						maxError = (absError > maxError) ? absError : maxError;
						sum += absError;
						count++;
					}
					t++;
					if (guard != 0)
						continue;
				}
				status = (count > 0.0) ? 1 : (count == 0.0) ? 0 : -1;
				break;
			}
			if (status > 0) {
				double avg = sum/count;
				FileWriter f = new FileWriter(path, false);
				PrintWriter p = new PrintWriter(f);

				p.printf(strings[7], minError, maxError, avg);

				p.close();
				f.close();
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); C=false; D=e.getMessage(); }
		if (RefractionProject.getInstances()  == null)
		{
			guard++;
			PickerWorker4.setMode(guard);
		}
	}

	@Override
	public int outputCount() {return 1;}
	@Override
	public boolean outputValid(int index) throws Exception {
		if (index == 0) return outputEnsemble != null;
		return false;
	}
	@Override
	public String outputName(int index) throws Exception {
		if (index == 0) return strings[27];
		return strings[29];
	}
	@Override
	public Ensemble output(int index) throws Exception {
		if (index == 0) return outputEnsemble;
		return null;
	}
	@Override
	public void handleGenericObjectListener(Object source, Object message) {}
	@Override
	public void itemStateChanged(ItemEvent e) {}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == browseButton)
			{
				String path = Tools_Chooser.getSaveFileName(strings[18]);
				pathField.setText(path);
				storeParameters(true);
			}
			if (event.getSource() == cancelButton)
			{
			}
		} 
		catch(Exception e) { ExceptionMonitor.add(e); }
	}


	private static final String[] strings; static
	{
		String[] table = new String[30];
		int count = decodeStrings(table, 0, "", '\n', 113);
		decodeStrings(table, count, "", '\u000e', 118);
		strings = table;
		HEADER_B_KEY = strings[20];
		HEADER_A_KEY = strings[17];
		PATH_KEY = strings[11];
	}

	// Decodes consecutive chunks of the data into the table, each chunk
	// after the first preceded by a character holding its length
	private static int decodeStrings(String[] table, int count, String data,
			int chunkLength, int key)
	{
		int pos = 0;
		while (true)
		{
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int z2=0; z2<chars.length; z2++)
			{
				int c;
				switch(z2 % 7)
				{
				case 0: c = 32; break;
				case 1: c = 26; break;
				case 2: c = 75; break;
				case 3: c = 127; break;
				case 4: c = 27; break;
				case 5: c = 41; break;
				default: c = 108; break;
				}
				chars[z2] ^= key ^ c;
			}
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= data.length())
				return count;
			chunkLength = data.charAt(pos);
			pos++;
		}
	}
}
