/*
 * Builds a split-pane Swing panel that loads four input files, checks the three needed for
 * analysis, and shows a shear analysis of one chosen trace. File choosers, angle fields, the trace
 * controls, the sequence widget, the ensemble settings and the range control all report back
 * through actionPerformed, handleGenericObjectListener, itemStateChanged or stateChanged, which
 * route to validateInputs or updateAnalysis. validateInputs reloads the inputs into the shared
 * ShearDataModel, saves the chooser paths to the project ParameterTree and enables or disables the
 * trace controls. updateAnalysis reads the trace, sample count and angles, calls dataModel.compute
 * and feeds the three output ensembles to the plot and result panels; the run button hands the
 * whole job to dataModel.process.
 */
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
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleView;
import com.BrasaLin.Windows.Java2D.RangeControl;
import com.BrasaLin.Windows.Shared.StringParameterWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens as its own ActionListener, ItemListener, ChangeListener and generic listener, so each
 * handler first checks the event source to decide which control fired.
 */
public class ShearAnalysisPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ApplicationFrame, ItemListener, ChangeListener
{

	/**
	 * The first three choosers feed inputs that must all load with equal trace counts; the fourth
	 * feeds dataModel.fourthInput, which is never checked for validity.
	 */
	protected StringParameterWidget firstFileChooser;
	protected StringParameterWidget secondFileChooser;
	protected StringParameterWidget thirdFileChooser;
	protected StringParameterWidget fourthFileChooser;

	protected JTextField firstAngleField;
	protected JTextField secondAngleField;

	/**
	 * Show each input's trace count in blue, or an error text in red when its file does not load;
	 * fourthCountLabel is placed in the grid but never updated.
	 */
	protected JLabel firstCountLabel;
	protected JLabel secondCountLabel;
	protected JLabel thirdCountLabel;
	protected JLabel fourthCountLabel;

	protected JLabel statusLabel;
	/**
	 * Holds the inputs, outputs, angles and the sequence shared by every handler; its inputsValid
	 * flag decides whether the trace controls are enabled.
	 */
	protected ShearDataModel dataModel;
	/**
	 * Project directory plus a fixed file name; set in the constructor and reused by every
	 * parameters.save call.
	 */
	protected String projectFilePath;
	protected ParameterTree parameters;

	protected SequenceWidget sequencePanel;

	protected JComboBox<String> firstIndexCombo;
	protected JComboBox<String> secondIndexCombo;
	/**
	 * Created in createDispersionPanel and later handed to tracePlot.setSettings, so it must exist
	 * before createTraceSettingsPanel runs.
	 */
	protected EnsembleSettingsWidget ensembleView;

	protected EnsembleView tracePlot;
	/**
	 * Passed to EnsembleView as its width and used by itemStateChanged as the number of panels
	 * whose style it sets.
	 */
	protected int plotWidth;
	protected int plotHeight;

	protected JTextField traceIndexField;
	protected JTextField sampleCountField;
	protected JSlider traceSlider;
	/**
	 * When true, slider changes are ignored so they do not rerun the analysis.
	 */
	protected boolean sliderUpdating;

	protected RangeControl dispersionGraph;

	/**
	 * Each pairs two of the three output ensembles: A shows first with second, B first with third,
	 * C second with third.
	 */
	protected ResultPanel resultPanelA;
	protected ResultPanel resultPanelB;
	protected ResultPanel resultPanelC;

	protected JTextField outputPathField;
	protected JButton browseButton;

	protected JButton runButton;
	protected JProgressBar progressBar;
	/**
	 * Starts at 1 and is only read or written through getMode and setMode.
	 */
	protected int mode;

	/**
	 * Order matters: createTabbedPanel must run before createMainTabs because it creates
	 * ensembleView, which the trace plot takes as its settings, and it also sets
	 * dataModel.sequence before the listener is added at the end. Any exception stops the rest of
	 * the setup and is only printed.
	 */
	public ShearAnalysisPanel(){
		super(JSplitPane.HORIZONTAL_SPLIT);

		firstAngleField=new JTextField(strings[41]);
		secondAngleField=new JTextField("");
		firstCountLabel=new JLabel("",JLabel.CENTER);
		secondCountLabel=new JLabel("",JLabel.CENTER);
		thirdCountLabel=new JLabel("",JLabel.CENTER);
		fourthCountLabel=new JLabel("",JLabel.CENTER);
		statusLabel=new JLabel("",JLabel.CENTER);
		dataModel=new ShearDataModel();
		projectFilePath="";
		parameters=new ParameterTree();

		plotWidth=6;
		plotHeight=4;

		traceIndexField=new JTextField("");
		sampleCountField=new JTextField(strings[52]);
		traceSlider=new JSlider();
		sliderUpdating=false;
		outputPathField=new JTextField("");
		browseButton=new JButton(strings[47]);
		runButton=new JButton(strings[34]);
		progressBar=new JProgressBar();
		mode=1;

		try{
			projectFilePath=RefractionModel2.getInstance().projectPath()+strings[45];
			// Loads saved chooser paths and angles before the widgets exist, so the values below
			// can be restored into them.
			parameters.read(projectFilePath);
			setLeftComponent(createTabbedPanel());
			setRightComponent(createMainTabs());

			firstFileChooser.setValue(parameters.string_get(strings[30],""));
			secondFileChooser.setValue(parameters.string_get(strings[20],""));
			thirdFileChooser.setValue(parameters.string_get(strings[26],""));
			fourthFileChooser.setValue(parameters.string_get(strings[15],""));
			firstAngleField.setText(parameters.string_get(strings[19],strings[9]));
			secondAngleField.setText(parameters.string_get(strings[24],""));
			// Runs once with the restored paths so the count labels, status text and slider range
			// match the files on disk at startup.
			validateInputs();
			dataModel.sequence.addListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected JComponent createMainTabs(){
		try{
			JTabbedPane tabbedPane;
			tabbedPane=new JTabbedPane();
			tabbedPane.addTab(strings[8],createTraceSettingsPanel());
			return tabbedPane;
		}catch(Exception x){
			x.printStackTrace();

			return null;
		}
	}

	/**
	 * Lays out the sample-count field, trace index field and slider above a trace plot with four
	 * panels (plotHeight); the text fields and slider report to this panel.
	 */
	protected JComponent createTraceSettingsPanel(){
		try{
			LinearLayoutWidget verticalPanel;
			LinearLayoutWidget inputPanel;

			verticalPanel=LinearLayoutWidget.vert(0,null);

			inputPanel=verticalPanel.createHorizontal(0,null,0);

			inputPanel.addComponent(new JLabel(strings[7]),0);
			inputPanel.addComponent(sampleCountField,2);
			inputPanel.addComponent(new JLabel(strings[53]),0);
			inputPanel.addComponent(traceIndexField,2);
			inputPanel.addComponent(traceSlider,7);

			traceIndexField.addActionListener(this);
			sampleCountField.addActionListener(this);
			traceSlider.addChangeListener(this);

			tracePlot=new EnsembleView(plotWidth);
			tracePlot.setPlotHeight(plotHeight);
			tracePlot.setPanelStyle(0,1);
			// Shares the dispersion tab's ensemble settings with the plot, which is why
			// ensembleView must already exist here.
			tracePlot.setSettings(ensembleView);

			verticalPanel.addComponent(tracePlot,10);

			return verticalPanel;
		}catch(Exception x){
			x.printStackTrace();	
		}

		return null;
	}

	/**
	 * Besides building the tabs, wires dataModel.sequence to the sequence widget's own sequence
	 * object, so later listener checks compare against that instance.
	 */
	protected JComponent createTabbedPanel(){
		JTabbedPane tabbedPane;

		try{
			tabbedPane=new JTabbedPane();

			tabbedPane.addTab(strings[37],createFilesPanel());

			sequencePanel=new SequenceWidget(strings[25],EnsembleWorker_Sequence.SequenceType.Interactive);
			dataModel.sequence=sequencePanel.getSequence();
			tabbedPane.addTab(strings[18],sequencePanel);

			tabbedPane.addTab(strings[31],createDispersionPanel());
			tabbedPane.addTab(strings[16],createResultPanels());

			return tabbedPane;
		}catch(Exception x){
			x.printStackTrace();

			return null;
		}
	}

	protected JComponent createResultPanels(){
		LinearLayoutWidget parent;

		try{
			parent=LinearLayoutWidget.vert(0,null);

			resultPanelA=new ResultPanel();
			resultPanelB=new ResultPanel();
			resultPanelC=new ResultPanel();

			parent.addComponent(resultPanelA,5);
			parent.addComponent(resultPanelB,5);
			parent.addComponent(resultPanelC,5);

			return parent;
		}catch(Exception x){
			x.printStackTrace();

			return null;
		}
	}

	/**
	 * Adds the ensemble settings, two index combos and a range control; all three kinds of widget
	 * report back to this panel so changes redraw the plot.
	 */
	protected JComponent createDispersionPanel(){
		LinearLayoutWidget parent;
		GridLayoutWidget indexPanel;

		try{
			parent=LinearLayoutWidget.vert(0,null);

			ensembleView=new EnsembleSettingsWidget(strings[50]);
			ensembleView.getListener().addListener(this);
			parent.addComponent(ensembleView,0);

			firstIndexCombo=new JComboBox<String>();
			// The first entry sits at index 0 and the numbers 1 to 4 at indices 1 to 4, so the
			// selected index equals the chosen number; index 1 is selected at start.
			firstIndexCombo.addItem(strings[36]);
			for(int c=1;c<5;c++)
			{
				firstIndexCombo.addItem(Integer.toString(c));
			}
			firstIndexCombo.setSelectedIndex(1);
			firstIndexCombo.addItemListener(this);

			secondIndexCombo=new JComboBox<>();
			secondIndexCombo.addItem(strings[48]);
			for(int c=1;c<=4;c++){
				secondIndexCombo.addItem(String.format(strings[35],c));
			}
			secondIndexCombo.setSelectedIndex(1);
			secondIndexCombo.addItemListener(this);

			indexPanel=new GridLayoutWidget(0,strings[12]);
			indexPanel.addSimple(1,new JLabel(strings[51]),firstIndexCombo);
			indexPanel.addSimple(2,new JLabel(strings[13]),secondIndexCombo);
			parent.addComponent(indexPanel,0);

			dispersionGraph=new RangeControl(strings[43],strings[33]);
			dispersionGraph.getListener().addListener(this);
			// Limits the range control to -70.0 through 100.0; moves inside it reach
			// handleGenericObjectListener, which passes the bounds to the plot and result panels.
			dispersionGraph.setLimits(-70.0,100.0);
			parent.addComponent(dispersionGraph,0);

			parent.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(parent,-2,null,true,true);

			return parent;
		}catch(Exception x){
			x.printStackTrace();

			return null;
		}
	}

	/**
	 * Reads both combos by index: the second combo's index becomes the panel style for every plot
	 * panel and the first combo's index becomes tracePlot.activeIndex. For example, choosing index
	 * 3 in the second combo sets style 3 on panels 0 to 3, then refreshPanels redraws them.
	 */
	public void itemStateChanged(ItemEvent e){
		try{
			int row;
			int col;

			row=firstIndexCombo.getSelectedIndex();
			col=secondIndexCombo.getSelectedIndex();
			for(int c=0;c<plotHeight;c++)
			{
				tracePlot.setPanelStyle(c,col);
				tracePlot.activeIndex=row;
			}

			tracePlot.refreshPanels();
		}catch(Exception x){
			ExceptionMonitor.add(x);
		}
	}

	/**
	 * Builds the file, summary, angle and output sections; the choosers take this panel as
	 * listener, so a new path reaches handleGenericObjectListener and triggers validateInputs.
	 */
	protected JComponent createFilesPanel(){
		LinearLayoutWidget parent;
		GridLayoutWidget summaryGrid;
		LinearLayoutWidget outputPanel;
		LinearLayoutWidget buttonPanel;
		int row;

		try{
			parent=LinearLayoutWidget.vert(0,null);

			firstFileChooser=new StringParameterWidget(false,true,0,strings[11],this);
			secondFileChooser=new StringParameterWidget(false,true,0,strings[49],this);
			thirdFileChooser=new StringParameterWidget(false,true,0,strings[10],this);
			fourthFileChooser=new StringParameterWidget(false,false,0,strings[4],this);

			parent.addComponent(firstFileChooser,0);
			parent.addComponent(secondFileChooser,0);
			parent.addComponent(thirdFileChooser,0);
			parent.addComponent(fourthFileChooser,0);

			summaryGrid=parent.createGridLayoutWidget(0,strings[46],0);
			row=0;
			summaryGrid.addSimple(row++,new JLabel(strings[27]),firstCountLabel);
			summaryGrid.addSimple(row++,new JLabel(strings[42]),secondCountLabel);
			summaryGrid.addSimple(row++,new JLabel(strings[57]),thirdCountLabel);
			summaryGrid.addSimple(row++,new JLabel(strings[6]),fourthCountLabel);

			parent.addComponent(statusLabel,0);
			statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());

			summaryGrid=parent.createGridLayoutWidget(0,strings[0],0);
			row=0;
			summaryGrid.addSimple(row++,new JLabel(strings[1]),firstAngleField);

			summaryGrid.addSimple(row++,new JLabel(strings[58]),secondAngleField);
			firstAngleField.addActionListener(this);
			secondAngleField.addActionListener(this);

			outputPanel=parent.createVertical(0,strings[17],0);
			buttonPanel=outputPanel.createHorizontal(0,null,0);
			buttonPanel.addComponent(new JLabel(strings[55]),0);
			buttonPanel.addComponent(outputPathField,10);
			browseButton=buttonPanel.createButton(strings[56],this,0);
			outputPathField.setText(strings[28]);

			buttonPanel=outputPanel.createHorizontal(0,null,0);
			buttonPanel.addComponent(progressBar,10);
			runButton=buttonPanel.createButton(strings[54],this,0);

			parent.addStretch(9);

			Tools_FontChanger.changeSizeOfFont(parent,-2,null,true,true);

			return parent;
		}catch(Exception x){
			x.printStackTrace();
		}

		return null;
	}

	@Override
	public int getMode(){
		return mode;
	}

	@Override
	public void setMode(int value){
		mode=value;
	}

	/**
	 * Clears the outputs and plot first so stale results never show while inputs are invalid. The
	 * first three inputs must each load and share one trace count; on either failure the status
	 * turns red, the trace controls are disabled and the method returns without analysing. The
	 * fourth input is opened but plays no part in the check.
	 */
	protected void validateInputs(){
		try{
			statusLabel.setText("");
			dataModel.firstOutput.ensemble.clearTraces(false);
			dataModel.secondOutput.ensemble.clearTraces(false);
			dataModel.thirdOutput.ensemble.clearTraces(false);
			tracePlot.setPanelEnsemble(0,dataModel.firstOutput.ensemble);
			tracePlot.setPanelEnsemble(1,dataModel.firstOutput.ensemble);
			tracePlot.setPanelEnsemble(2,dataModel.firstOutput.ensemble);
			dataModel.inputsValid=false;
			dataModel.firstInput.setFileName(firstFileChooser.getValue(),false);
			dataModel.secondInput.setFileName(secondFileChooser.getValue(),false);
			dataModel.thirdInput.setFileName(thirdFileChooser.getValue(),false);
			dataModel.fourthInput.setOpenFileName(fourthFileChooser.getValue());
			parameters.string_put(strings[39],firstFileChooser.getValue());
			parameters.string_put(strings[29],secondFileChooser.getValue());
			parameters.string_put(strings[38],thirdFileChooser.getValue());
			parameters.string_put(strings[23],fourthFileChooser.getValue());
			// Saves the chooser paths on every call, even when the inputs turn out to be invalid.
			parameters.save(projectFilePath);

			if(!dataModel.secondInput.isFileOK())
			{
				secondCountLabel.setText(strings[32]);
				secondCountLabel.setForeground(Color.red);
			}else{
				secondCountLabel.setText(Integer.toString((int)dataModel.secondInput.traceCount())+strings[2]);
				secondCountLabel.setForeground(Color.blue);
			}
			if(!dataModel.thirdInput.isFileOK())
			{
				thirdCountLabel.setText(strings[21]);
				thirdCountLabel.setForeground(Color.red);
			}else{
				thirdCountLabel.setText(Integer.toString((int)dataModel.thirdInput.traceCount())+strings[14]);
				thirdCountLabel.setForeground(Color.blue);
			}
			if(!dataModel.firstInput.isFileOK())
			{
				firstCountLabel.setText(strings[21]);
				firstCountLabel.setForeground(Color.red);
			}else{
				firstCountLabel.setText(Integer.toString((int)dataModel.firstInput.traceCount())+strings[14]);
				firstCountLabel.setForeground(Color.blue);
			}
			// First gate: every one of the three required files must load.
			dataModel.inputsValid=dataModel.firstInput.isFileOK() && dataModel.secondInput.isFileOK() && dataModel.thirdInput.isFileOK();
			if(!dataModel.inputsValid)
			{
				statusLabel.setText(strings[40]);
				statusLabel.setForeground(Color.red);
				setInputsEnabled();

				tracePlot.autoScale();
				tracePlot.refreshView();

				return;
			}
			// Second gate: counts must match exactly, for example 1200, 1200 and 1199 traces fail
			// here and show the mismatch message.
			dataModel.inputsValid=dataModel.firstInput.traceCount()==dataModel.secondInput.traceCount() && dataModel.firstInput.traceCount()==dataModel.thirdInput.traceCount();
			if(!dataModel.inputsValid)
			{
				statusLabel.setText(strings[44]);
				statusLabel.setForeground(Color.red);
				setInputsEnabled();

				tracePlot.autoScale();
				tracePlot.refreshView();

				return;
			}
			statusLabel.setText(strings[3]);
			statusLabel.setForeground(Color.blue);
			setInputsEnabled();
			// With valid inputs the slider spans trace 1 to the third input's count, for example 1
			// to 500 for 500 traces; setValue fires stateChanged when the value changes, which
			// also runs updateAnalysis.
			traceSlider.setValue(1);
			traceSlider.setMinimum(1);
			traceSlider.setMaximum((int)dataModel.thirdInput.traceCount());
			traceIndexField.setText("");
			updateAnalysis();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the sample count, trace index and both angles through Tools_Widget, saves the angles,
	 * converts them to radians and recomputes one trace. For example, 90 degrees becomes
	 * 90*PI/180, about 1.5708 radians. beginUpdate and endUpdate bracket the redraw; an exception
	 * before endUpdate skips it.
	 */
	protected void updateAnalysis(){
		int sampleCount;
		int traceIndex;
		double angleDegrees;
		double secondAngleDegrees;

		try{
			tracePlot.beginUpdate();
			sampleCount=Tools_Widget.extractInteger(sampleCountField,100,10,1000);
			traceIndex=Tools_Widget.extractInteger(traceIndexField,1,1,100000000);
			angleDegrees=Tools_Widget.extractDouble(firstAngleField,90.0,-360.0,360.0);
			secondAngleDegrees=Tools_Widget.extractDouble(secondAngleField,90.0,-360.0,360.0);
			parameters.double_put(strings[5],angleDegrees);
			parameters.double_put(strings[22],secondAngleDegrees);
			parameters.save(projectFilePath);
			dataModel.firstAngle=angleDegrees*Math.PI/180.0;
			dataModel.secondAngle=secondAngleDegrees*Math.PI/180.0;
			dataModel.compute(tracePlot,traceIndex,sampleCount);
			// Kept in its own try so a missing trace 0 in an output only skips the result panels
			// and the plot still rescales and redraws.
			try{
				resultPanelA.setTraces(dataModel.firstOutput.ensemble.trace(0),dataModel.secondOutput.ensemble.trace(0));
				resultPanelB.setTraces(dataModel.firstOutput.ensemble.trace(0),dataModel.thirdOutput.ensemble.trace(0));
				resultPanelC.setTraces(dataModel.secondOutput.ensemble.trace(0),dataModel.thirdOutput.ensemble.trace(0));
			}catch(Exception x){
				x.printStackTrace();
			}
			tracePlot.autoScale();
			tracePlot.refreshView();
			tracePlot.endUpdate();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Ties the slider and both trace fields to inputsValid, so no trace can be picked until
	 * validateInputs has accepted the files.
	 */
	protected void setInputsEnabled(){
		try{
			traceSlider.setEnabled(dataModel.inputsValid);
			traceIndexField.setEnabled(dataModel.inputsValid);
			sampleCountField.setEnabled(dataModel.inputsValid);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void stateChanged(ChangeEvent e){
		int traceNumber;

		try{
			if(e.getSource()!=traceSlider)
			{
				return;
			}
			if(sliderUpdating)
			{
				return;
			}
			traceNumber=traceSlider.getValue();
			traceIndexField.setText(Integer.toString(traceNumber));
			updateAnalysis();
		}catch(Exception x){
			ExceptionMonitor.add(x);
		}
	}

	/**
	 * Takes the output path straight from the text field with no check and lets dataModel.process
	 * report progress through the bar; errors go to ExceptionMonitor.
	 */
	protected void runProcessing(){
		try{
			dataModel.outputFileName=outputPathField.getText();
			dataModel.process(progressBar);
		}catch(Exception x){
			ExceptionMonitor.add(x);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e){
		int index;
		String fileName;

		try{
			if(e.getSource()==runButton)
			{
				runProcessing();
				return;
			}
			if(e.getSource()==browseButton)
			{
				fileName=Tools_Chooser.getFileName();
				if(fileName!=null)
				{
					outputPathField.setText(fileName);
				}
			}
			if(e.getSource()==traceIndexField)
			{
				// Bounds the typed index by the third input's trace count minus 2; moving the
				// slider may fire stateChanged, which runs updateAnalysis before the explicit call
				// below runs it again.
				index=Tools_Widget.extractInteger(traceIndexField,1,1,(int)dataModel.thirdInput.traceCount()-2);
				traceSlider.setValue(index);
				updateAnalysis();
				return;
			}
			if(e.getSource()==traceIndexField)
			{
				updateAnalysis();
				return;
			}
			if(e.getSource()!=sampleCountField)
			{
				return;
			}
			updateAnalysis();
		}catch(Exception x){
			x.printStackTrace();
		}
	}

	@Override
	public void handleGenericObjectListener(Object candidate,Object data){
		boolean isFileWidget;
		boolean isInput;

		try{
			isFileWidget=candidate==secondFileChooser || candidate==thirdFileChooser || candidate==firstFileChooser || candidate==fourthFileChooser;
			isInput=isFileWidget;
			if(isInput)
			{
				validateInputs();
				return;
			}
			if(candidate==dataModel.sequence)
			{
				if(dataModel.sequence.settings.active)
				{
					updateAnalysis();
				}
				return;
			}
			if(candidate==ensembleView)
			{
				updateAnalysis();
				return;
			}
			if(candidate==dispersionGraph)
			{
				tracePlot.setRange(dispersionGraph.getRangeMode(),dispersionGraph.getLower(),dispersionGraph.getUpper());

				// Kept separate so a result panel failure does not undo the range already set on
				// the plot.
				try{
					resultPanelA.setRange(dispersionGraph.getLower(),dispersionGraph.getUpper());
					resultPanelB.setRange(dispersionGraph.getLower(),dispersionGraph.getUpper());
					resultPanelC.setRange(dispersionGraph.getLower(),dispersionGraph.getUpper());
				}catch(Exception x){
					x.printStackTrace();
				}
				return;
			}
		}catch(Exception x){
			x.printStackTrace();
		}
	}

	/**
	 * Holds the 59 fixed texts indexed by position throughout the class as parameter keys,
	 * captions, button text and status messages.
	 */
	private static final String[] strings;
	// Decodes the XOR-masked string table, first block with key 84, second with key 14.
	static {
		String[] decoded_strings=new String[59];
		int string_index=0;
		String string_source="";
		int string_length=string_source.length();
		// Each entry is read as a block whose length is given by the character before it; the
		// first block's length is fixed here and later ones come from string_source.charAt(i).
		int block_length='=';
		int i=-1;
		int xor_key=84;
		boolean last_source=false;
		char[] string_mask;
		int mask;

		do{
			i++;
			string_mask=string_source.substring(i,i+block_length).toCharArray();

			for(int xor_index=0;xor_index<string_mask.length;xor_index++)
			{
				// The per-character mask cycles through seven values by position and is combined
				// with the current key, so the same character decodes differently at different
				// positions.
				switch(xor_index%7){
					case 0:
						mask=66;
						break;
					case 1:
						mask=61;
						break;
					case 2:
						mask=47;
						break;
					case 3:
						mask=101;
						break;
					case 4:
						mask=69;
						break;
					case 5:
						mask=99;
						break;
					default:
						mask=90;
						break;
				}
				string_mask[xor_index]=(char)(string_mask[xor_index]^(xor_key^mask));
			}
			decoded_strings[string_index++]=new String(string_mask).intern();

			i+=block_length;
			if(i<string_length)
			{
				block_length=string_source.charAt(i);
				continue;
			}
			// After the first source is used up, the loop resets to a second source with its own
			// first block length and key 14, and stops once that one is used up too.
			if(last_source)
			{
				break;
			}
			string_source="";
			string_length=string_source.length();
			block_length='\b';
			i=-1;
			xor_key=14;
			last_source=true;
		}while(true);

		strings=decoded_strings;
	}

}
