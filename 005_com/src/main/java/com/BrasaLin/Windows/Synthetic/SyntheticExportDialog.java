package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticExportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	private static final String[] labels;

	// Decodes the label table at class load
	static
		{
		String[] result = new String[23];
		int index = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u0013';
		int position = -1;
		outer: while (true)
			{
			int key = 42;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
				{
				char[] chars = chunk.toCharArray();
				for (int charIndex = 0; charIndex < chars.length; charIndex++)
					{
					int mask;
					switch (charIndex % 7)
						{
						case 0:
							mask = 106;
							break;
						case 1:
							mask = 81;
							break;
						case 2:
							mask = 97;
							break;
						case 3:
							mask = 28;
							break;
						case 4:
							mask = 47;
							break;
						case 5:
							mask = 8;
							break;
						default:
							mask = 97;
							break;
						}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					}
				String decoded = new String(chars).intern();
				switch (pass)
					{
					case 0:
						result[index++] = decoded;
						if ((position += chunkLength) < dataLength)
							{
							chunkLength = data.charAt(position);
							break;
							}
						break outer;
					default:
						result[index++] = decoded;
						if ((position += chunkLength) < dataLength)
							{
							chunkLength = data.charAt(position);
							continue outer;
							}
						data = "";
						dataLength = "".length();
						chunkLength = '\u0003';
						position = -1;
						break;
					}
				key = 44;
				position++;
				chunk = data.substring(position, position + chunkLength);
				pass = 0;
				}
			}
		labels = result;
		}

	protected JButton exportButton;
	protected JButton cancelButton;
	protected JTextField bValueField;
	protected JTextField cValueField;
	protected JTextField dValueField;
	protected JTextField eValueField;
	protected JTextField fValueField;
	protected JTextField outputPathField;
	protected FileSelectWidget widget;
	protected JButton browseButton;
	protected Range_Double range;

   public SyntheticExportDialog()
	{
	exportButton = new JButton(labels[14]);
	cancelButton = new JButton(labels[17]);
	bValueField = new JTextField(labels[16]);
	cValueField = new JTextField(labels[19]);
	dValueField = new JTextField(labels[8]);
	eValueField = new JTextField(labels[13]);
	fValueField = new JTextField(labels[20]);
	outputPathField = new JTextField("");

   try
      {
      getContentPane().setLayout(new BorderLayout());

      range = CheckState.getRange(labels[11], true, true);
      double rangeMin = range.rangeMin();
		String selectedRangeTop = labels[18];
		double rangeBottom = range.rangeMin();
		String rangeText = Integer.toString((int)rangeBottom) + labels[21] + Integer.toString((int)range.rangeMax());

		LinearLayoutWidget topLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
		JLabel exportLabel = topLayout.createLabel(labels[9], 0, 0);
		exportLabel.setForeground(Color.blue);
		GridLayoutWidget gridLayoutWidget = topLayout.createGridLayoutWidget(3, labels[22], 0);
		int rowCount = 0;
		gridLayoutWidget.addSimple(rowCount++, new JLabel(labels[0]), bValueField);
		gridLayoutWidget.addSimple(rowCount++, new JLabel(selectedRangeTop), new JLabel(rangeText));
		gridLayoutWidget.addSimple(rowCount++, new JLabel(labels[3]), eValueField);
		gridLayoutWidget.addSimple(rowCount++, new JLabel(labels[6]), cValueField);
		gridLayoutWidget.addSimple(rowCount++, new JLabel(labels[15]), fValueField);
		gridLayoutWidget.addSimple(rowCount++, new JLabel(labels[10]), dValueField);
		eValueField.setText(Double.toString(rangeMin - 200.0));
		fValueField.setText(Double.toString(rangeMin - 800.0));

		LinearLayoutWidget fileLayoutWidget = topLayout.createHorizontal(3, labels[4], 0);
		fileLayoutWidget.addComponent(outputPathField, 10);
		outputPathField.setEnabled(false);
		browseButton = fileLayoutWidget.createButton(labels[2], this, 0);

		LinearLayoutWidget bottomLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		bottomLayout.addComponent(exportButton, 0);
		bottomLayout.addComponent(cancelButton, 0);
		exportButton.addActionListener(this);
		cancelButton.addActionListener(this);
		bottomLayout.addStretch(10);

		getContentPane().add(topLayout, labels[5]);
		getContentPane().add(bottomLayout, labels[12]);

		Tools_FontChanger.changeSizeOfFont(bottomLayout, -2, null, true);
		Tools_FontChanger.changeSizeOfFont(topLayout, -2, null, true);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		setSize(400, getSize().height);
		String exportTitle = labels[7];
		setTitle(exportTitle);
		setLocationRelativeTo(null);
		setVisible(true);
		this.requestFocus();
      }
      catch (Exception exception)
         {
         ExceptionMonitor.add(exception);
         }
   }

   protected boolean canSubmit()
   {
   return true;
   }

   @Override
   public void handleGenericObjectListener(Object object1, Object object2)
   {
   }

	@Override
	public void actionPerformed(ActionEvent event)
	{
	try
		{
		if (event.getSource() == browseButton)
			{
			String outputFilePath = Tools_Chooser.getSaveFileName(labels[1]);
			if (outputFilePath == null)
				{
				return;
				}
			outputPathField.setText(outputFilePath);
			return;
			}
		if (event.getSource() == exportButton)
			{
			RefractionContext refractionContext = RefractionContext.getInstance();
			double rangeBottom = range.rangeMin();
			com.BrasaLin.Action.Export.ShotFileExport shotFileExport = new com.BrasaLin.Action.Export.ShotFileExport();
			shotFileExport.nearOffset = Tools_Widget.extractDouble(bValueField, 3000.0, 300.0, 10000.0);
			shotFileExport.midOffset = Tools_Widget.extractDouble(cValueField, 6000.0, shotFileExport.nearOffset + 300.0, shotFileExport.nearOffset + 10000.0);
			shotFileExport.farOffset = Tools_Widget.extractDouble(dValueField, 8000.0, shotFileExport.midOffset + 300.0, shotFileExport.midOffset + 10000.0);
			shotFileExport.minOffset = Tools_Widget.extractDouble(eValueField, -2000.0, rangeBottom - 2000.0, rangeBottom - 100.0);
			shotFileExport.maxOffset = Tools_Widget.extractDouble(fValueField, -4000.0, shotFileExport.minOffset - 2000.0, shotFileExport.minOffset - 100.0);
			shotFileExport.outputPath = outputPathField.getText();
			if (shotFileExport.outputPath.isEmpty())
				{
				return;
				}
			refractionContext.runExport(shotFileExport);
			dispose();
			}
		if (event.getSource() != cancelButton)
			{
			return;
			}
		dispose();
		}
	catch (Exception exception)
		{
		ExceptionMonitor.add(exception);
		}
	}
}
