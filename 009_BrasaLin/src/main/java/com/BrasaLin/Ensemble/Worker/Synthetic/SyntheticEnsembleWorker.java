package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SyntheticEnsembleWorker 
	extends EnsembleWorker_Base
	implements ItemListener, ActionListener, DocumentListener
{
	protected JTabbedPane tabbedPane = null;
	protected Ensemble outputEnsemble = null;		// the last ensemble passed to work()
	protected Ensemble ensemble = new Ensemble();	// holds the generated synthetic ensemble
	protected JLabel traceCountLabel = new JLabel(strings[62]);
	protected JLabel sampleCountLabel = new JLabel(strings[31]);
	protected JLabel shotCountLabel = new JLabel(strings[43]);
	protected JLabel sourceDepthLabel = new JLabel(strings[6]);
	protected JLabel receiverOffsetLabel = new JLabel(strings[54]);
	protected JLabel minOffsetLabel = new JLabel(strings[50]);
	protected JLabel maxOffsetLabel = new JLabel(strings[15]);
	protected JLabel velocityLabel1 = new JLabel(strings[46]);
	protected JLabel velocityLabel2 = new JLabel(strings[27]);
	protected JLabel layerDepthLabel1 = new JLabel(strings[13]);
	protected JLabel layerDepthLabel2 = new JLabel(strings[60]);
	protected JLabel layerDepthLabel3 = new JLabel(strings[4]);
	protected JLabel timeLabel1 = new JLabel(strings[12]);
	protected JLabel timeLabel2 = new JLabel(strings[17]);
	protected JLabel timeLabel3 = new JLabel(strings[47]);
	protected JLabel timeLabel4 = new JLabel(strings[1]);
	protected JLabel spacerLabel = new JLabel(" ");
	protected JTextField traceCountField = new JTextField(Integer.toString(1000));
	protected JTextField sampleCountField = new JTextField(Integer.toString(2000));
	protected JTextField shotCountField = new JTextField(Integer.toString(500));
	protected JTextField sourceDepthField = new JTextField(Double.toString(100.0));
	protected JTextField receiverOffsetField = new JTextField(Double.toString(800.0));
	protected JTextField minOffsetField = new JTextField(Double.toString(100.0));
	protected JTextField maxOffsetField = new JTextField(Double.toString(800.0));
	protected JTextField velocityField1 = new JTextField(Double.toString(100000.0));
	protected JTextField velocityField2 = new JTextField(Double.toString(100000.0));
	protected JTextField layerDepthField1 = new JTextField(Double.toString(300.0));
	protected JTextField layerDepthField2 = new JTextField(Double.toString(300.0));
	protected JTextField layerDepthField3 = new JTextField(Double.toString(300.0));
	protected JTextField timeField1 = new JTextField(Double.toString(3000.0));
	protected JTextField timeField2 = new JTextField(Double.toString(5000.0));
	protected JTextField timeField3 = new JTextField(Double.toString(7000.0));
	protected JTextField timeField4 = new JTextField(Double.toString(9000.0));
	protected JTextField offsetField;

	protected long lastUpdateTime;
	protected int shotIndex = 0;		// index of the next shot to generate
	protected JCheckBox flagCheckBox = new JCheckBox();
	protected SyntheticCreator synthCreator;	// the synthetic ensemble creator

	public SyntheticEnsembleWorker()
	{
		try
		{
			workerCategory = strings[29];
			EchoPanel = strings[25];
			pickX = strings[3];
			resetButton = false;
			velocityField = false;
			sectionEndField = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//=========================================================================
	/**
	 * the unique ID for this class.
	 */
	public String uniqueID()
	{
		return strings[24];
	}

	//----------------------------------------------------------------------
	/**
	 * this routine is called when the ensembles are about to be read from
	 * the data source.  
	 * @return true if call completed successfully
	 */
	public boolean prepareSource()
	{
		shotIndex = 0;	// always start at shot zero
		return true;
	}

	//-----------------------------------------------------------------------
	/**
	 * @return true if there is another ensemble to be read,
	 * false if not.
	 */
	public boolean hasMoreEnsembles()
	{
		// A series of synthetic ensembles is generated, one per shot.
		try
		{
			// get the synthetic object
			if(synthCreator == null) synthCreator = new SyntheticCreator();
			if(shotIndex == 0)
			{
				synthCreator.createGeometry(topStatusPanel);
				synthCreator.setVelocityModel(topStatusPanel);
			}

			if(shotIndex >= synthCreator.shotCount()) return false;
			int id = 1000 + shotIndex;

			// prepare the ensemble that will hold the synthetic create

			ensemble.clearTraces(false);
			storeParameters(false);
			synthCreator.createEnsemble(ensemble, id, flagCheckBox.isSelected());

			++shotIndex;
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * @return the next ensemble read from the data source.
	 */
	public Ensemble nextEnsemble()
	{
		// just return the internal ensemble

		return ensemble;
	}

	//-------------------------------------------------------------------------
	/**
	 * ItemListener method -- called when the user changes
	 * a check or combo box in the editor widget for this worker.  
	 */
	public void itemStateChanged(ItemEvent evt)
	{
		getParametersFromWidget();
	}

	//-------------------------------------------------------------------------
	/**
	 * @return true if this worker has an editor widget.
	 */
	public boolean hasEditorWidget() { return true; }

	//-------------------------------------------------------------------------
	/**
	 * @return the editor widget for this worker.
	 * @throws Exception if error
	 */
	public JComponent editorWidget()
		throws Exception
	{
		try
		{
			// fill fields

			topStatusPanel.int_get(traceCountField, strings[30], 1000);
			topStatusPanel.int_get(sampleCountField, strings[56], 2000);
			topStatusPanel.int_get(shotCountField, strings[10], 500);
			topStatusPanel.double_get(sourceDepthField, strings[7], 100.0);
			topStatusPanel.double_get(receiverOffsetField, strings[42], 800.0);
			topStatusPanel.double_get(minOffsetField, strings[5], 100.0);
			topStatusPanel.double_get(maxOffsetField, strings[19], 800.0);
			topStatusPanel.double_get(velocityField1, strings[39], 100000.0);
			topStatusPanel.double_get(velocityField2, strings[45], 100000.0);
			topStatusPanel.double_get(layerDepthField1, strings[38], 300.0);
			topStatusPanel.double_get(layerDepthField2, strings[11], 300.0);
			topStatusPanel.double_get(layerDepthField3, strings[53], 300.0);
			topStatusPanel.double_get(timeField1, strings[26], 3000.0);
			topStatusPanel.double_get(timeField2, strings[57], 5000.0);
			topStatusPanel.double_get(timeField3, strings[2], 7000.0);
			topStatusPanel.double_get(timeField4, strings[36], 9000.0);

			// create the tabbed panel

			tabbedPane = new JTabbedPane();

			// create the first panel (geometry and velocity fields)

			GridLayoutWidget gridLayoutPanel = new GridLayoutWidget(3, null);
			int row = 0;
			gridLayoutPanel.addSimple(row++, traceCountLabel, traceCountField);
			gridLayoutPanel.addSimple(row++, sampleCountLabel, sampleCountField);
			gridLayoutPanel.addSimple(row++, shotCountLabel, shotCountField);
			gridLayoutPanel.addSimple(row++, sourceDepthLabel, sourceDepthField);
			gridLayoutPanel.addSimple(row++, receiverOffsetLabel, receiverOffsetField);
			gridLayoutPanel.addSimple(row++, minOffsetLabel, minOffsetField);
			gridLayoutPanel.addSimple(row++, maxOffsetLabel, maxOffsetField);
			gridLayoutPanel.addSimple(row++, spacerLabel, spacerLabel);
			gridLayoutPanel.addSimple(row++, velocityLabel1, velocityField1);
			gridLayoutPanel.addSimple(row++, velocityLabel2, velocityField2);
			tabbedPane.add(gridLayoutPanel, strings[32]);

			// create the second panel (flag, offset, layer depths and times)

			LinearLayoutWidget linearLayoutPanel = LinearLayoutWidget.vert(3, null);

			flagCheckBox.setSelected(topStatusPanel.bool_get(strings[35]));

			double offset = topStatusPanel.double_get(strings[20], 2000.0);
			offsetField = new JTextField(Double.toString(offset));
			offsetField.addActionListener(this);
			linearLayoutPanel.addHorzPair(flagCheckBox, 0, new JLabel(strings[61]), 10);
			linearLayoutPanel.addHorzPair(new JLabel(strings[14]), 0, offsetField, 10);

			gridLayoutPanel = linearLayoutPanel.createGridLayoutWidget(0, null, 0);
			row = 0;
			gridLayoutPanel.addSimple(row++, layerDepthLabel1, layerDepthField1);
			gridLayoutPanel.addSimple(row++, layerDepthLabel2, layerDepthField2);
			gridLayoutPanel.addSimple(row++, layerDepthLabel3, layerDepthField3);
			gridLayoutPanel.addSimple(row++, spacerLabel, spacerLabel);
			gridLayoutPanel.addSimple(row++, timeLabel1, timeField1);
			gridLayoutPanel.addSimple(row++, timeLabel2, timeField2);
			gridLayoutPanel.addSimple(row++, timeLabel3, timeField3);
			gridLayoutPanel.addSimple(row++, timeLabel4, timeField4);
			tabbedPane.add(linearLayoutPanel, strings[0]);

			// now return

			return tabbedPane;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * reloads the editor widget from the parameters; nothing to do here.
	 */
	public void reloadEditorWidgetFromParams() { }
	//-------------------------------------------------------------------------
	/**
	 * called to update the parameters from the editor widget.
	 */
	public void getParametersFromWidget()
	{
		storeParameters(false);
	}

	//------------------------------------------------------------------------
	/**
	 * @return the percent complete for the current job
	 * (0-100).
	 */
	public double percentDone()
	{
		if(synthCreator != null)
		{
			return 100.0 * shotIndex / (0.01 + synthCreator.shotCount());
		}
		return 0.0;
	}

	//------------------------------------------------------------------------
	/**
	 * called to do the work.
	 * @param ensemble the ensemble that becomes the output ensemble
	 */
	protected void work(Ensemble ensemble)
		throws Exception
	{
		try
		{
			outputEnsemble = ensemble;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
	}

	//-----------------------------------------------------------------
	/**
	 * @return the number of output ensembles that can be 
	 * obtained from this worker.
	 */
	public int outputCount() { return 1; }
	public boolean outputValid(int ipipe) throws Exception {
		if(ipipe != 0) return false;
		return (outputEnsemble != null);
	}
	public String outputName(int ipipe) throws Exception {
		if(ipipe == 0) return strings[16];
		return strings[44];
	}
	public Ensemble output(int ipipe) throws Exception {
		if(ipipe == 0) return outputEnsemble;
		return null;
	}

	//-------------------------------------------------------------------------
	// action listener is used only when the user presses Enter in a text field

	public void actionPerformed(ActionEvent evt)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this, strings[59]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void insertUpdate(DocumentEvent e) { storeParameters(false); }
	public void removeUpdate(DocumentEvent e) { storeParameters(false); }
	public void changedUpdate(DocumentEvent e) { storeParameters(false); }


	public void storeParameters(boolean broadcast)
	{
		try
		{
			if(tabbedPane == null) return;

			// get the parameters from the panel

			int traceCount = Tools_Widget.extractInteger(traceCountField, 1000, 1, 1000000);
			int sampleCount = Tools_Widget.extractInteger(sampleCountField, 2000, 1, 3000000);
			int shotCount = Tools_Widget.extractInteger(shotCountField, 500, 1, 10000000);
			double sourceDepth = Tools_Widget.extractDouble(sourceDepthField, 100.0, 1.0, 1000.0);
			double receiverOffset = Tools_Widget.extractDouble(receiverOffsetField, 800.0, 1.0, 10000.0);
			double minOffset = Tools_Widget.extractDouble(minOffsetField, 100.0, 1.0, 1000.0);
			double maxOffset = Tools_Widget.extractDouble(maxOffsetField, 800.0, 1.0, 10000.0);
			double velocity1 = Tools_Widget.extractDouble(velocityField1, 100000.0, 0.0, Double.MAX_VALUE);
			double velocity2 = Tools_Widget.extractDouble(velocityField2, 100000.0, 0.0, Double.MAX_VALUE);
			double layerDepth1 = Tools_Widget.extractDouble(layerDepthField1, 300.0, 1.0, 100000000.0);
			double layerDepth2 = Tools_Widget.extractDouble(layerDepthField2, 300.0, 1.0, 100000000.0);
			double layerDepth3 = Tools_Widget.extractDouble(layerDepthField3, 300.0, 1.0, 100000000.0);
			double time1 = Tools_Widget.extractDouble(timeField1, 3000.0, 50.0, 1000000.0);
			double time2 = Tools_Widget.extractDouble(timeField2, 5000.0, time1 + 1.0, 1000000.0);
			double time3 = Tools_Widget.extractDouble(timeField3, 7000.0, time2 + 1.0, 1000000.0);
			double time4 = Tools_Widget.extractDouble(timeField4, 9000.0, time3 + 1.0, 1000000.0);

			// store the parameters

			topStatusPanel.int_put(strings[22], traceCount);
			topStatusPanel.int_put(strings[28], sampleCount);
			topStatusPanel.int_put(strings[21], shotCount);
			topStatusPanel.double_put(strings[18], sourceDepth);
			topStatusPanel.double_put(strings[40], receiverOffset);
			topStatusPanel.double_put(strings[51], minOffset);
			topStatusPanel.double_put(strings[34], maxOffset);
			topStatusPanel.double_put(strings[55], velocity1);
			topStatusPanel.double_put(strings[49], velocity2);
			boolean flag = flagCheckBox.isSelected();
			topStatusPanel.bool_put(strings[23], flag);

			double offset = Tools_Widget.extractDouble(offsetField, 2000.0, 0.0, 20000.0);
			topStatusPanel.double_put(strings[41], offset);
			topStatusPanel.double_put(strings[48], layerDepth1);
			topStatusPanel.double_put(strings[37], layerDepth2);
			topStatusPanel.double_put(strings[52], layerDepth3);
			topStatusPanel.double_put(strings[8], time1);
			topStatusPanel.double_put(strings[63], time2);
			topStatusPanel.double_put(strings[58], time3);
			topStatusPanel.double_put(strings[9], time4);

			// broadcast message

			if(broadcast) broadcast(this, strings[33]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}


	private static final String[] strings;
	// decodes the string table: two encoded parts, each split into
	// length-prefixed chunks that are XOR-ed with a per-part key
	static
	{
		String[] decoded = new String[64];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0005';
		int position = -1;
		int key = 83;
		boolean secondPart = false;
		while(true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for(int i = 0; i < chars.length; ++i)
			{
				int mask;
				switch(i % 7)
				{
					case 0: mask = 118; break;
					case 1: mask = 8; break;
					case 2: mask = 71; break;
					case 3: mask = 1; break;
					case 4: mask = 16; break;
					case 5: mask = 100; break;
					default: mask = 108; break;
				}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			position += chunkLength;
			if(position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if(secondPart) break;

			// switch to the second encoded part
			secondPart = true;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\n';
			position = -1;
			key = 84;
		}
		strings = decoded;
	}
}
