package com.BrasaLin.Windows.Shear;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.Tab;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleWiggleView;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ShearPanel — loads three component files that must have matching trace
 * counts, shows them in a wiggle view and plots pairs of components
 * against each other.
 */
public class ShearPanel extends JSplitPane
	implements ActionListener, GenericObjectListener.Listener, Tab, ItemListener, ChangeListener
{
	protected FileSelectWidget firstFileChooser, secondFileChooser, thirdFileChooser, outputFileChooser;
	protected JTextField strikeField, dipField;

	protected JLabel firstCountLabel=new JLabel("",JLabel.CENTER);
	protected JLabel secondCountLabel=new JLabel("",JLabel.CENTER);
	protected JLabel thirdCountLabel=new JLabel("",JLabel.CENTER);
	protected JLabel totalCountLabel=new JLabel("",JLabel.CENTER);
	protected JLabel statusLabel=new JLabel("",JLabel.CENTER);

	protected EchoSettings model=new EchoSettings();
	protected String parameterPath="";
	protected ParameterTree parameters=new ParameterTree();

	protected com.BrasaLin.Windows.Ensemble.Sequence.IntArrayGuard sequenceWidget;
	protected JComboBox<String> firstCombo, secondCombo;
	protected com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget sourceView;
	protected EnsembleWiggleView chart;
	protected int chartRows=6, chartColumns=4;
	protected JTextField sliceIndexField=new JTextField("");
	protected JTextField sampleCountField=new JTextField(STRINGS[34]);
	protected JSlider sliceSlider=new JSlider();
	protected boolean suppressSliderEvents=false;
	protected JTextField outputPathField=new JTextField("");
	protected JButton browseButton=new JButton(STRINGS[39]);
	protected JButton runButton=new JButton(STRINGS[46]);
	protected JProgressBar progressBar=new JProgressBar();

	private static final String[] STRINGS;

	// decodes the table of labels, titles and parameter keys
	static
		{
		String[] decoded=new String[59];
		int count=0;
		String data="";
		int dataLength="".length();
		char chunkLength='\u0007';
		int position=-1;
		decode:
		while(true)
			{
			int key=21;
			position++;
			String chunk=data.substring(position, position+chunkLength);
			int pass=-1;
			while(true)
				{
				char[] chars=chunk.toCharArray();
				int index=0;
				while(true)
					{
					if(chars.length<=index)
						{
						String text=new String(chars).intern();
						switch(pass)
							{
							case 0:
								decoded[count++]=text;
								if((position+=chunkLength)<dataLength)
									{
									chunkLength=data.charAt(position);
									break;
									}
								STRINGS=decoded;
								break decode;
							default:
								decoded[count++]=text;
								if((position+=chunkLength)<dataLength)
									{
									chunkLength=data.charAt(position);
									continue decode;
									}
								data="";
								dataLength="".length();
								chunkLength='\u0007';
								position=-1;
								break;
							}
						key=125;
						position++;
						chunk=data.substring(position, position+chunkLength);
						pass=0;
						break;
						}
					int mask;
					switch(index%7)
						{
						case 0:
							mask=107;
							break;
						case 1:
							mask=114;
							break;
						case 2:
							mask=24;
							break;
						case 3:
							mask=40;
							break;
						case 4:
							mask=105;
							break;
						case 5:
							mask=60;
							break;
						default:
							mask=124;
							break;
						}
					chars[index]=(char) (chars[index]^(key^mask));
					index++;
					}
				}
			}
		}

	public ShearPanel()
		{
		super(JSplitPane.HORIZONTAL_SPLIT);
		strikeField=new JTextField(STRINGS[49]);
		dipField=new JTextField("");

		try	{
            RefractionProject proj=RefractionProject.getInstance();
			parameterPath=proj.projectPath()+""+STRINGS[4];
			parameters.read(parameterPath);

			setLeftComponent(this.buildTabbedPanel());
			setRightComponent(this.buildLeftPanel());

			firstFileChooser.setFileName(parameters.string_get(STRINGS[35], ""));
			secondFileChooser.setFileName(parameters.string_get(STRINGS[5], ""));
			thirdFileChooser.setFileName(parameters.string_get(STRINGS[53], ""));
			outputFileChooser.setFileName(parameters.string_get(STRINGS[26], ""));
			strikeField.setText(parameters.string_get(STRINGS[3], STRINGS[51]));
			dipField.setText(parameters.string_get(STRINGS[29], ""));

			this.refreshStatus();
			model.sequenceData.addListener(this);
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			}
		}

	protected javax.swing.JComponent buildLeftPanel()
		{
		try {
			JTabbedPane tp=new JTabbedPane();
			tp.addTab(STRINGS[14],this.buildChartPanel());
			return tp;
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			return null;
			}
		}

	protected javax.swing.JComponent buildChartPanel()
		{
		try {
			LinearLayoutWidget wp=LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget row=wp.createHorizontal(0, null, 0);
			row.addComponent(new JLabel(STRINGS[23]), 0);
			row.addComponent(sampleCountField, 2);
			row.addComponent(new JLabel(STRINGS[1]), 0);
			row.addComponent(sliceIndexField, 2);
			row.addComponent(sliceSlider, 7);
			sliceIndexField.addActionListener(this);
			sampleCountField.addActionListener(this);
			sliceSlider.addChangeListener(this);

			chart=new EnsembleWiggleView(chartRows);
			chart.setTraceCount(chartColumns);
			chart.setTrace(0, 1);
			chart.setOptions(sourceView);
			wp.addComponent(chart, 10);
			return wp;
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			return null;
			}
		}

	protected javax.swing.JComponent buildTabbedPanel()
		{
		try {
			JTabbedPane np=new JTabbedPane();
			np.addTab(STRINGS[2], this.buildFilesPanel());
			sequenceWidget=new com.BrasaLin.Windows.Ensemble.Sequence.IntArrayGuard(STRINGS[21], EnsembleWorker_Sequence.SequenceType.Interactive);
			model.sequenceData=sequenceWidget.getSequenceData();
			np.addTab(STRINGS[50], sequenceWidget);
			np.addTab(STRINGS[0], this.buildControlPanel());
			np.addTab(STRINGS[16], this.buildPlotsPanel());
			return np;
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			return null;
			}
		}

	protected PlotView rangeWidget;
	protected createWigglePanel plotBC, plotBD, plotCD;

	protected javax.swing.JComponent buildPlotsPanel()
		{
		try {
		    LinearLayoutWidget wp=LinearLayoutWidget.vert(0, null);
			plotBC=new createWigglePanel();
			plotBD=new createWigglePanel();
			plotCD=new createWigglePanel();
			wp.addComponent(plotBC, 5);
			wp.addComponent(plotBD, 5);
			wp.addComponent(plotCD, 5);


			return wp;
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			return null;			
			}
		}
		
	protected javax.swing.JComponent buildControlPanel()
		{
		try {
			LinearLayoutWidget wp=LinearLayoutWidget.vert(0, null);

			sourceView=new com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget(STRINGS[42]);
			sourceView.getChangeListener().addListener(this);
			wp.addComponent(sourceView, 0);
			firstCombo=new JComboBox<String>();
			firstCombo.addItem(STRINGS[17]); 
			for(int i=1;i<5;i++) firstCombo.addItem(Integer.toString(i));
			firstCombo.setSelectedIndex(1);
			firstCombo.addItemListener(this);

			secondCombo=new JComboBox<String>();
			secondCombo.addItem(STRINGS[28]); 
			for(int i=1;i<=4;i++) secondCombo.addItem(String.format(STRINGS[32],i));
			secondCombo.setSelectedIndex(1);
			secondCombo.addItemListener(this);

			GridLayoutWidget glp=new GridLayoutWidget(0, STRINGS[54]);
			glp.addSimple(1, new JLabel(STRINGS[38]), firstCombo);
			glp.addSimple(2, new JLabel(STRINGS[31]), secondCombo);
			wp.addComponent(glp, 0);

			this.rangeWidget=new PlotView(STRINGS[58], STRINGS[43]);
			this.rangeWidget.getChangeListener().addListener(this);
			rangeWidget.setRange(-70.0, 100.0);
			wp.addComponent(rangeWidget, 0);
			wp.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(wp,-2,null,true,true);

			return wp;
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			return null;			
			}		
		}
	public void itemStateChanged(ItemEvent e)
		{
		try {
			int or=firstCombo.getSelectedIndex();
			int os=secondCombo.getSelectedIndex();
			for(int col=0; col<chartColumns; col++) {
				chart.setTrace(col, os);
				chart.firstIndex=or;
				}
			chart.refresh();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}		
		}

	protected javax.swing.JComponent buildFilesPanel()
		{
		try {
			LinearLayoutWidget wp=LinearLayoutWidget.vert(0, null);

			firstFileChooser=new FileSelectWidget(false, true, 0, STRINGS[25], this);
			secondFileChooser=new FileSelectWidget(false, true, 0, STRINGS[41], this);
			thirdFileChooser=new FileSelectWidget(false, true, 0, STRINGS[10], this);
			outputFileChooser=new FileSelectWidget(false, false, 0, STRINGS[44], this);
			wp.addComponent(firstFileChooser, 0);
			wp.addComponent(secondFileChooser, 0);
			wp.addComponent(thirdFileChooser, 0);
			wp.addComponent(outputFileChooser, 0);

			int i=0;
			GridLayoutWidget np=wp.createGridLayoutWidget(0, STRINGS[52], 0);
			np.addSimple(i++, new JLabel(STRINGS[20]), firstCountLabel);
			np.addSimple(i++, new JLabel(STRINGS[6]), secondCountLabel);
		np.addSimple(i++, new JLabel(STRINGS[11]), thirdCountLabel);
			np.addSimple(i++, new JLabel(STRINGS[19]), totalCountLabel);

			wp.addComponent(statusLabel, 0);
			statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());

			np=wp.createGridLayoutWidget(0, STRINGS[22], 0);
			i=0;
			np.addSimple(i++, new JLabel(STRINGS[48]), strikeField);
			np.addSimple(i++, new JLabel(STRINGS[55]), dipField);
			this.strikeField.addActionListener(this);
			this.dipField.addActionListener(this);

			LinearLayoutWidget sp=wp.createVertical(0, STRINGS[47], 0);
			LinearLayoutWidget lp=sp.createHorizontal(0, null, 0);
			lp.addComponent(new JLabel(STRINGS[37]), 0);
			lp.addComponent(outputPathField, 10);
			browseButton=lp.createButton(STRINGS[24], this, 0);
			outputPathField.setText(STRINGS[8]);
            
			lp=sp.createHorizontal(0, null, 0);
			lp.addComponent(progressBar, 10);
			runButton=lp.createButton(STRINGS[7], this, 0);

			wp.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(wp,-2,null,true,true);

			return wp;
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			return null;
			}
		}

	// ---- Tab contract ----

    protected int fitMode=1;
	@Override
	public int getFitMode() { return fitMode; }
	@Override
	public void setFitMode(int mode) { fitMode=mode; }



	public void handleGenericObjectListener(Object whose, Object what)
		{
		try {
			boolean fileEvt=whose==secondFileChooser || whose==thirdFileChooser ||
				whose==firstFileChooser || whose==outputFileChooser;
			if(fileEvt) { refreshStatus(); return; }
			if(whose==model.sequenceData) {
				if(model.sequenceData.state.changed) recompute();
				return;
				}
			if(whose==sourceView) { recompute(); return; }
			if(whose==this.rangeWidget) {
				this.chart.setColorScheme(this.rangeWidget.getColorMode(), this.rangeWidget.getMinValue(), this.rangeWidget.getMaxValue());
				try {
				this.plotBC.plot(this.rangeWidget.getMinValue(), this.rangeWidget.getMaxValue());
				this.plotBD.plot(this.rangeWidget.getMinValue(), this.rangeWidget.getMaxValue());
				this.plotCD.plot(this.rangeWidget.getMinValue(), this.rangeWidget.getMaxValue());
				}
				catch(Exception ex)
					{
					ex.printStackTrace();
					}
				}
			}
		catch(Exception ex)
			{
		    ex.printStackTrace();
			}
		}

	protected void refreshStatus()
		{
		try {
			statusLabel.setText("");
			model.importRow.tracer.clearTraces(false);
			model.secondRow.tracer.clearTraces(false);
			model.thirdRow.tracer.clearTraces(false);
			chart.setTrace(0, model.importRow.tracer);
			chart.setTrace(1, model.importRow.tracer);
			chart.setTrace(2, model.importRow.tracer);
			model.ready=false;
			model.firstFile.setFileName(firstFileChooser.getFileName(), false);
			model.secondFile.setFileName(secondFileChooser.getFileName(), false);
			model.thirdFile.setFileName(thirdFileChooser.getFileName(), false);
			model.outputFile.setOpenFileName(outputFileChooser.getFileName());
			parameters.string_put(STRINGS[45], firstFileChooser.getFileName());
			parameters.string_put(STRINGS[15], secondFileChooser.getFileName());
			parameters.string_put(STRINGS[12], thirdFileChooser.getFileName());
			parameters.string_put(STRINGS[40], outputFileChooser.getFileName());
			parameters.save(parameterPath);

			if(!model.secondFile.isFileOK()) {
				secondCountLabel.setText(STRINGS[30]);
				secondCountLabel.setForeground(Color.red);
				}
			else {
				secondCountLabel.setText(Integer.toString((int) model.secondFile.traceCount())+STRINGS[36]);
				secondCountLabel.setForeground(Color.blue);
				}
			if(!model.thirdFile.isFileOK()) {
				thirdCountLabel.setText(STRINGS[13]);
				thirdCountLabel.setForeground(Color.red);
				}
			else {
				thirdCountLabel.setText(Integer.toString((int) model.thirdFile.traceCount())+STRINGS[18]);
				thirdCountLabel.setForeground(Color.blue);
				}
			if(!model.firstFile.isFileOK()) {
				firstCountLabel.setText(STRINGS[13]);
				firstCountLabel.setForeground(Color.red);
				}
			else {
				firstCountLabel.setText(Integer.toString((int) model.firstFile.traceCount())+STRINGS[18]);
				firstCountLabel.setForeground(Color.blue);
				}
			model.ready=model.firstFile.isFileOK() && model.secondFile.isFileOK() && model.thirdFile.isFileOK();
			if(!model.ready) {
				statusLabel.setText(STRINGS[9]);
				statusLabel.setForeground(Color.red);
				this.updateEnabledState();
				chart.reset();
				chart.update();
				return;
				}
			model.ready=(model.firstFile.traceCount()==model.secondFile.traceCount())
				&& (model.firstFile.traceCount()==model.thirdFile.traceCount());
			if(!model.ready) {
				statusLabel.setText(STRINGS[27]);
				statusLabel.setForeground(Color.red);
				this.updateEnabledState();
				chart.reset();
				chart.update();
				return;
				}
			statusLabel.setText(STRINGS[33]);
			statusLabel.setForeground(Color.blue);
			this.updateEnabledState();
			sliceSlider.setValue(1);
			sliceSlider.setMinimum(1);
			sliceSlider.setMaximum((int) model.thirdFile.traceCount());
			sliceIndexField.setText("");
			this.recompute();
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			}
		}

	protected void recompute()
		{
		try {
			chart.clear();
			int sampleCount=Tools_Widget.extractInteger(
				sampleCountField, 100, 10, 1000);
			int sliceIndex=Tools_Widget.extractInteger(
				sliceIndexField, 1, 1, 100000000);
			double strike=Tools_Widget.extractDouble(strikeField, 90.0, -360.0, 360.0);
			double dip=Tools_Widget.extractDouble(dipField, 90.0, -360.0, 360.0);
			parameters.double_put(STRINGS[56], strike);
			parameters.double_put(STRINGS[57], dip);
			parameters.save(parameterPath);
			model.strikeRadians=Math.PI*strike/180;
			model.dipRadians=Math.PI*dip/180;

			model.apply(chart, sliceIndex, sampleCount);
		    try {
		    	plotBC.plot(model.importRow.tracer.trace(0),model.secondRow.tracer.trace(0));
		    	plotBD.plot(model.importRow.tracer.trace(0),model.thirdRow.tracer.trace(0));
		    	plotCD.plot(model.secondRow.tracer.trace(0),model.thirdRow.tracer.trace(0));
			    }	
			catch(Exception ex)
				{
				ex.printStackTrace();
				}
			chart.reset();
			chart.update();			
			chart.render();
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			}
		}

	protected void updateEnabledState()
		{
		try {
			sliceSlider.setEnabled(model.ready);
			sliceIndexField.setEnabled(model.ready);
			sampleCountField.setEnabled(model.ready);
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			}
		}

	public void stateChanged(ChangeEvent e)
		{
		try {
			if(e.getSource()!=sliceSlider) return;
			if(suppressSliderEvents) return;
			int value=sliceSlider.getValue();
			sliceIndexField.setText(Integer.toString(value));
			this.recompute();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	protected void applySettings()
		{
		try {
			model.outputPath=outputPathField.getText();
			model.run(progressBar);
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	public void actionPerformed(ActionEvent e)
		{
		try {
			if(e.getSource()==runButton) { applySettings(); return; }
			if(e.getSource()==browseButton) {
				String picked=Tools_Chooser.getFileName();
				if(picked!=null) outputPathField.setText(picked);
				}
			if(e.getSource()==sliceIndexField) {
				int idx=Tools_Widget.extractInteger(sliceIndexField, 1, 1, (int) model.thirdFile.traceCount()-2);
				sliceSlider.setValue(idx);
				this.recompute();
				return;
				}
			if(e.getSource()==sliceIndexField) {
				this.recompute();
				return;
				}
			if(e.getSource()==sampleCountField) {
				recompute();
				return;
				}
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			}
		}
	}
