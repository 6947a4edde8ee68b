package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class StaticsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor
{
	protected RefractionSession project;

	protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();

	protected JProgressBar progressBar = new JProgressBar();

	protected JTextField velocityField = new JTextField(labels[10]);

	protected JTextField offsetField = new JTextField(labels[15]);

	protected JTextField outputNameField = new JTextField(labels[11]);

	protected JTextField datumField = new JTextField(labels[0]);

	protected JTextField smoothingField = new JTextField(labels[1]);

	protected JButton okButton = new JButton(labels[13]);

	protected JButton cancelButton = new JButton(labels[2]);

	public boolean confirmed = false;

	public StaticsDialog()
	{
		try
		{
			this.project = RefractionSession.getInstance();

			this.getContentPane().setLayout(new BorderLayout());

			{
				GridLayoutWidget gridLayoutWidget = new GridLayoutWidget (3, null);

				int count = 0;

				gridLayoutWidget.addSimple (count++, new JLabel(labels[7]), this.columnCombo);
		        gridLayoutWidget.addSimple (count++, new JLabel(labels[8]), this.velocityField);
		        gridLayoutWidget.addSimple (count++, new JLabel(labels[3]), this.offsetField);
		        gridLayoutWidget.addSimple (count++, new JLabel(labels[14]), this.outputNameField);
		        gridLayoutWidget.addSimple (count++, new JLabel(labels[5]), this.datumField);
		        gridLayoutWidget.addSimple (count++, new JLabel(labels[4]), this.smoothingField);
				{
					ArrayList<String> list = this.project.getDataset().traceTable().columns();
					
					this.columnCombo.setStringArray (list);
				}

		        LinearLayoutWidget linearLayoutWidget = new LinearLayoutWidget (LinearLayoutWidget.Direction.Horizontal, 3, null);

		        linearLayoutWidget.addComponent (this.okButton, 0);
		        linearLayoutWidget.addComponent (this.cancelButton, 0);
		        linearLayoutWidget.addComponent (this.progressBar, 10);

		        this.okButton.addActionListener (this);
		        this.cancelButton.addActionListener (this);

		        this.getContentPane().add (gridLayoutWidget, labels[12]);
		        this.getContentPane().add (linearLayoutWidget, labels[9]);
			}
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
			this.pack();
			this.setTitle(labels[6]);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void setPercentDone(double percentDone)
	{
		try
		{
			percentDone = Math.max (percentDone, 0.0);
			percentDone = Math.min (percentDone, 99.99);

			{
				this.progressBar.setValue((int)(10.0 * percentDone));

				this.progressBar.paintImmediately (0, 0, 500, 30);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void setMessage(String message)
	{
		
	}

	public void handleGenericObjectListener (Object sourceObject, Object data)
	{

	}

	protected void applyCorrection()
	{
		try
		{
            double offset = Tools_Widget.extractDouble (this.offsetField, 500.0, 100.0, 2000.0);
            double velocity = Tools_Widget.extractDouble (this.velocityField, 140.0, 1.0, 5000.0);
            double datum = Tools_Widget.extractDouble (this.datumField, 3000.0, 300.0, 19000.0);
            double smoothing = Tools_Widget.extractDouble (this.smoothingField, 100.0, 1.0, 2000.0);
            String outputName = this.outputNameField.getText();
			String tt = this.columnCombo.getSelectedString();
			{
				TraceTableScanner scanner = new TraceTableScanner (this.project.getDataset().traceTable(), tt, outputName, velocity, offset, this.project.createGridGeometry (offset, offset, offset));
	
				scanner.scan (this.project.getDataset().traceTable(), this, true);
	
				com.BrasaLin.Math.ComputedField grid = scanner.getGrid();
	
				double min = datum - 2.0 * smoothing;
				double max = datum + 2.0 * smoothing;
	
				{
					float gridMean = grid.getMean();
		            float stdevScale = grid.stdDev;
		            float[][] f  = grid.getValues();
	
		            for (int i = 0; i < grid.numInline(); i++)
		            {
		            	for (int j = 0; j < grid.numCrossline(); j++)
		            	{
			                float z = f[i][j];
	
			                float dev = z - gridMean;
	
			                double zNew = datum + smoothing * dev / stdevScale;
	
			                zNew = Math.min (zNew, max);
	
			                zNew = Math.max (zNew, min);
	
			                f[i][j] = (float)zNew;
		            	}
		            }
				}
	
				scanner.writeResults();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == this.okButton)
			{
				this.applyCorrection();
				
				this.confirmed = true;
				
				this.dispose();
			}

			if (e.getSource() == this.cancelButton)
			{
				this.dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] labels;

	// Decodes the label strings.
	static {
		String[] decoded = new String[16];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0004';
		int position = -1;
		decoding:
		while (true) {
			int seed = 107;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int key;
					switch (index % 7) {
						case 0:
							key = 5;
							break;
						case 1:
							key = 59;
							break;
						case 2:
							key = 88;
							break;
						case 3:
							key = 26;
							break;
						case 4:
							key = 22;
							break;
						case 5:
							key = 19;
							break;
						default:
							key = 31;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ key));
				}
				String value = new String(chars).intern();
				if (stage == 0) {
					decoded[count++] = value;
					position += chunkLength;
					if (position >= encodedLength) {
						labels = decoded;
						break decoding;
					}
					chunkLength = encoded.charAt(position);
				} else {
					decoded[count++] = value;
					position += chunkLength;
					if (position < encodedLength) {
						chunkLength = encoded.charAt(position);
						continue decoding;
					}
					encoded = "";
					encodedLength = encoded.length();
					chunkLength = '\u0012';
					position = -1;
				}
				seed = 21;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
}
