/*
 * Builds a horizontal split window for semblance analysis: the left side is a card panel with a
 * profile stack selector, a parameter form with a Run button, an interactive worker sequence and
 * pick controls, and the right side is a tab set holding a profile view, a semblance canvas, a
 * stack panel and three semblance panels. Every view and action gets the current SeismicProfile
 * through loadSeismicData, which reads it from the stack widget. Run copies the form into a
 * SemblanceAction and submits it to the project, and a ProfileSemblanceRecomputed message then
 * pushes the profile into all views. A pick on the semblance canvas moves the profile view to the
 * nearest stack point.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.SemblanceAction;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.Interpolator;
import com.BrasaLin.Stack.StackPoint;
import com.BrasaLin.Stack.StackProcessor;
import com.BrasaLin.Tools.TabKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.FeatureFlags;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.PaintCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.RasterImage;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Refraction.Picking.RefractionListeners;
import com.BrasaLin.Windows.Shared.ValidatingWidget;
import com.BrasaLin.Windows.Stack.StatsHelper;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
 * Title: GUI frame for semblance workbench
 * 
 *  This class is designed to process semblance analysis 
 * 
 */
public class SemblanceWorkbench extends JSplitPane implements ItemListener, GenericObjectListener.Listener,
		 Messenger.Listener, ActionListener, ChangeListener, ApplicationFrame{
	
	/**
	 * One instance is created per workbench and handed to the stack panel and to each semblance
	 * panel, so all of them see the same ensemble field; the message, by contrast, is static and
	 * shared by every instance.
	 */
	public static class SharedState {
		public Ensemble ensemble;
		private static String sharedMessage;

		static {
			// Runs once when the class loads, so the shared message starts as an empty string
			// rather than null.
			if(getSharedMessage()==null) setSharedMessage("");
		}

		public static void setSharedMessage(String sMessage) {
			sharedMessage = sMessage;
		}

		public static String getSharedMessage() {
			return sharedMessage;
		}
	}
	
	
	/**
	 * Title, name and key all come from the string table; name and key return the same entry, 33.
	 */
	@Override
	public String getFrameTitle() { return(encodedStrings[35]); }
	
	
	@Override
	public String getFrameName() { return(encodedStrings[33]); }
	
	
	@Override
	public String getFrameKey() { return(encodedStrings[33]); }
	
	
	@Override
	public boolean isFrameAvailable() { return true; }
	
	
	/**
	 * Passed by reference to the stack panel and the semblance panels in createRightPanel.
	 */
	protected SharedState state=new SharedState();
	protected StatsHelper stackWidget;
	protected ValidatingWidget cardPanel=new ValidatingWidget(); // left card panel
	protected FeatureFlags sequence; // sequence card within card panel
	/**
	 * Taken from the sequence card in createLeftPanel, which must run before createRightPanel so
	 * the panels receive a non-null worker.
	 */
	protected EnsembleWorker_Sequence ensembleWorker; // same ensemble worker as sequence
	protected JTabbedPane tabs=new JTabbedPane(); // for right side with tab per view
	protected RefractionListeners pickControl;
	protected GridLayoutWidget parameterGrid; //parameters for semblance
	protected JTextField startVelocityField=new JTextField(encodedStrings[22]);
	protected JTextField endVelocityField=new JTextField(encodedStrings[15]);
	protected JTextField velocityCountField=new JTextField(encodedStrings[23]);
	protected JTextField offsetStartField=new JTextField("");
	protected JTextField offsetEndField=new JTextField(encodedStrings[36]);
	protected JTextField stepField=new JTextField("");
	protected JTextField firstVelocityField=new JTextField(encodedStrings[18]);
	protected JTextField secondVelocityField=new JTextField(encodedStrings[32]);
	protected JTextField traceSpacingField=new JTextField(encodedStrings[31]);
	protected JButton runButton; //embedded run button at bottom of the grid
	protected ProfileView profileView; // profile view in profile tab
	protected StackPanel stackPanel;// same stacking panel for entire window
	/**
	 * Replaced by a fresh list in createRightPanel; refreshViews walks whatever list is current.
	 */
	protected ArrayList<SemblancePanel> panels=new ArrayList<SemblancePanel>(); //for 3 semblance plots
	protected JButton computeButton; // compute button
	protected CanvasPanel resultWidget; //canvas at tab 1
	
	protected JLabel statusLabel=new JLabel("",JLabel.LEFT); // diagnostic at bottom
	protected PointPicker pickHandler;

	/**
	 * Filled by the static block below; every label, caption and message in the window is read
	 * from it by index.
	 */
	private static final String[] encodedStrings;
	// decodes the string table: two blocks of length-prefixed chunks, each XOR-ed with its own key
	static {
		int encodedStringIndex=0;
		String[] encodedStringArray=new String[38];
		String encodedData="";
		int currentChunkSize=encodedData.length();
		// The first chunk length of the first block; later lengths are read from the data itself,
		// one character before each chunk.
		int offset=17;
		int encodedChunkIndex=-1;
		int key=108;
		boolean secondBlock=false;
		while(true) {
			encodedChunkIndex=encodedChunkIndex+1;
			char chunkChar[]=encodedData.substring(encodedChunkIndex,encodedChunkIndex+offset).toCharArray();
			int len=chunkChar.length;
			for(int i=0;i<len;i++) {
				// Each character is XOR-ed with the block key combined with one of seven fixed
				// masks, chosen by the character's position modulo 7, so the mask cycles every
				// seven characters.
				chunkChar[i]=(char)((((int)chunkChar[i])^(key^((i%7==0)?45:((i%7==1)?69:((i%7==2)?77:((i%7==3)?119:((i%7==4)?13:((i%7==5)?48:4)))))))));
			}
			encodedStringArray[encodedStringIndex++]=new String(chunkChar).intern();
			encodedChunkIndex=encodedChunkIndex+offset;
			// When more data remains, the character at the new index gives the next chunk's
			// length, and the loop starts again one past it.
			if(encodedChunkIndex<currentChunkSize) {
				offset=encodedData.charAt(encodedChunkIndex);
				continue;
			}
			// After the first block ends, the state is reset once for the second block with its
			// own initial length of 4 and key 75; the second time the data runs out, the loop
			// exits.
			if(secondBlock) break;
			encodedData="";
			currentChunkSize=encodedData.length();
			offset=4;
			encodedChunkIndex=-1;
			key=75;
			secondBlock=true;
		}
		
		encodedStrings=encodedStringArray;

	}
		
	/**
	 * Any failure in the stack widget is printed and turned into null, so callers must handle a
	 * null profile.
	 */
	public SeismicProfile loadSeismicData() {
		try {
			return stackWidget.getSeismicProfile();
		} catch (Exception err) { err.printStackTrace(); }
		return null;
	}

	 
	public SemblanceWorkbench() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			// The left panel is built first because it creates the ensemble worker that the right
			// panel's stack and semblance panels are given.
			setLeftComponent(createLeftPanel());
			setRightComponent(createRightPanel());
		} catch (Exception err) { ExceptionMonitor.add(err); }
	}
	
	
	/*
	 * The left panel is a collection of cards with workflow actions 
	 * 
	 * profile stack, parameter diagram, sequence and pick control
	 *                          
	 */
	protected JComponent createLeftPanel() {
		try {
			//prepare tab1 with detail under tab label
			stackWidget=new StatsHelper(false,this,0);
			cardPanel.addCard(TabKind.Profile, stackWidget, encodedStrings[6]);
			// tab 2 with worker sequence
			sequence=new FeatureFlags(encodedStrings[12],EnsembleWorker_Sequence.SequenceType.Interactive);
			ensembleWorker=sequence.getWorker();
			// Registers the workbench for events from the worker.
			ensembleWorker.addListener(this);
			cardPanel.addCard(TabKind.Diagram,createDiagramPanel(),encodedStrings[21]);
			cardPanel.addCard(TabKind.Sequence,sequence,encodedStrings[27]);
			pickControl=new RefractionListeners();
			cardPanel.addCard(TabKind.PickControl,pickControl,encodedStrings[9]);
			return cardPanel;
		} catch (Exception err) { ExceptionMonitor.add(err); }
		return null;
	}
	
	/*
	 * Right side tabs: profile view, semblance view with compute button,
	 *  stack panel and three semblance panels
	 */
	protected JComponent createRightPanel() {
		try {
			tabs.addChangeListener(this);
			profileView=new ProfileView(null);
			// Tab order sets the indexes used elsewhere: 0 is the profile view, 1 the semblance
			// canvas, 2 the stack panel and 3 to 5 the semblance panels.
			tabs.addTab(encodedStrings[30],profileView); // profile view 
			LinearLayoutWidget main=LinearLayoutWidget.vert(3,null);
			LinearLayoutWidget buttRow=main.createHorizontal(3,null,0);
			computeButton=buttRow.createButton(encodedStrings[8],this,0);
			buttRow.addComponent(statusLabel,10);
			resultWidget=new CanvasPanel(false);
			main.addComponent(resultWidget,10);
			tabs.addTab(encodedStrings[2],main); //view of semblance
			stackPanel=new StackPanel(state, null, ensembleWorker);
			tabs.addTab(encodedStrings[25],stackPanel); // stack panel
			panels=new ArrayList<SemblancePanel>();
			// Tabs are labelled with one shared prefix plus 1, 2 and 3.
			for(int p=1;p<=3;p++) { // three semblance panels
				SemblancePanel panel=new SemblancePanel(state, null, ensembleWorker);
				panels.add(panel);
				tabs.addTab(encodedStrings[19]+Integer.toString(p),panel);
			}
			return tabs;
		} catch (Exception err) { ExceptionMonitor.add(err); }
		return null;
	}
	
	
	/*
	 * Diagram card in left panel: parameter grid, label and Run button
	 *  
	 */
	protected JComponent createDiagramPanel() {
		try {
			LinearLayoutWidget main=LinearLayoutWidget.vert(4,null);
			main.addComponent(createParameterPanel(),0); //parameter grid
			JLabel label=new JLabel(encodedStrings[34]);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			label.setBackground(Color.yellow);
			main.addComponent(label,0);
			runButton=main.createButton(encodedStrings[14],this,0);
			main.addStretch(10);
			return main;

		} catch (Exception err) { ExceptionMonitor.add(err); }
		return null;
	}
	

	/*
	 * called from createDiagramPanel()
	 * paints the user input selections for semblance analysis
	 * 
	 */
	protected JComponent createParameterPanel() {
		try {
			GridLayoutWidget grid=new GridLayoutWidget(0,encodedStrings[7]);
			int n=0;
			grid.addSimple(n++,new JLabel(encodedStrings[26]),startVelocityField);
			grid.addSimple(n++,new JLabel(encodedStrings[13]),endVelocityField);
			grid.addSimple(n++,new JLabel(encodedStrings[28]),velocityCountField);
			grid.addSimple(n++,new JLabel(encodedStrings[17]),offsetStartField);
			grid.addSimple(n++,new JLabel(encodedStrings[24]),offsetEndField);
			grid.addSimple(n++,new JLabel(encodedStrings[20]),stepField);
			grid.addSimple(n++,new JLabel(encodedStrings[4]),traceSpacingField);
			grid.addSimple(n++,new JLabel(encodedStrings[37]),firstVelocityField);
			grid.addSimple(n++,new JLabel(encodedStrings[3]),secondVelocityField);
			return grid;
		} catch (Exception err) { ExceptionMonitor.add(err); }
		return null;
	}
	
	
	/*
	 * copies the parameter fields into the processor, called from submitQualityControl()
	 */
	protected void applyParameters(StackProcessor processor) {
		try {
			// Set first, before the fields are read, so the processor does not compute while its
			// values are changed one by one.
			processor.computeImmediately=false;
			double[] vals=new double[2];
			vals[0]=Tools_Widget.extractDouble(firstVelocityField,0,0D,25000D);
			// Each end value is read after its start value, because its call takes the start value
			// plus 100; for example, a start of 1000 passes 1100 for the end.
			vals[1]=Tools_Widget.extractDouble(secondVelocityField,0,vals[0]+100D,30000D);
			processor.setVelocityBounds(vals[0],vals[1]);
			vals=new double[2];
			vals[0]=Tools_Widget.extractDouble(startVelocityField,1000D,10D,25000D);
			vals[1]=Tools_Widget.extractDouble(endVelocityField,7000D,vals[0]+100D,30000D);
			// The count is read here but applied only after the velocity range is set.
			int count=Tools_Widget.extractInteger(velocityCountField,50,20,200);
			processor.setVelocityRange(vals[0],vals[1]);
			processor.setVelocityCount(count);
			vals=new double[2];
			vals[0]=Tools_Widget.extractDouble(offsetStartField,100D,0D,3000D);
			vals[1]=Tools_Widget.extractDouble(offsetEndField,2000D,vals[0]+100D,100000D);
			double step=Tools_Widget.extractDouble(stepField,8D,1D,32D);
			processor.setOffsetRange(vals[0],vals[1]);
			processor.setStep(step);
			double spacing=Tools_Widget.extractDouble(traceSpacingField,25D,5D,200D);
			processor.setTraceSpacing(spacing);
		} catch (Exception err) { ExceptionMonitor.add(err); }
	}
	
	/*
	 * tab controller: selecting the semblance view tab (1) recomputes it
	 * 
	 */
	@Override
	public void stateChanged(ChangeEvent event) {
		try { System.out.println(encodedStrings[5]+tabs.getSelectedIndex());
			// Only the semblance canvas tab recomputes, and it does so every time it is selected,
			// so the canvas reflects the current profile without the compute button.
			if(tabs.getSelectedIndex()==1) computeSemblance();
		} catch (Exception err) { ExceptionMonitor.add(err); }
	}
	
	
	/*
	 * this is when user clicks the Run or compute button
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Events are told apart by source: Run submits the batch action, while compute only
		// redraws the canvas.
		try { if(event.getSource()==runButton) submitQualityControl();
			else if(event.getSource()==computeButton) computeSemblance();
		} catch (Exception err) { ExceptionMonitor.add(err); }
	}
	
	
	/*
	 * draws the semblance raster and picks of the current profile,
	 * or shows a diagnostic in the status label
     * 
     */
	public void computeSemblance() { 
		try {
			// The label is cleared and turned red up front; the guard block below only sets text
			// on failure, so a blank label means the draw went through.
			statusLabel.setText(" ");
			statusLabel.setForeground(Color.red);
			SeismicProfile profile=loadSeismicData();
			resultWidget.setCaption(encodedStrings[16]);
			PaintCanvas canvas=resultWidget.getCanvas();
			canvas.clear();
			canvas.resetView();
			canvas.resetAxes();
			// The picker is created once and kept, so later recomputes reuse the same handler and
			// listener.
			if(pickHandler==null) { 
						pickHandler=new PointPicker(1);
						pickHandler.addListener(this);
			}
			// The loop runs at most once and serves as a guard block: each failed check sets its
			// diagnostic and breaks out, skipping the raster.
			while(true) {
				if (profile==null) {
					statusLabel.setText(encodedStrings[29]);
					break;
				}
				if(!profile.getHeaderInfo().isValid()) {
					statusLabel.setText(encodedStrings[11]);
					break;
				}
				Interpolator interp=profile.getInterpolator();
				int num=interp.getPickCount();
				if(num<1) {
					statusLabel.setText(encodedStrings[10]);
					break;
				}
				RasterImage raster=profile.createRaster();
				// The raster and the interpolator's picks are both added at layer -9999.
				canvas.addPaintable(raster,-9999);
				canvas.addPaintable(profile.getInterpolator(),-9999);
				canvas.addEventHandler(pickHandler);
				break;
			}
			// Runs on every path, including failures, so the cleared canvas is still redrawn.
			canvas.getRenderMode().setLayerType(RenderMode.LayerType.Inverted);
			canvas.refresh();
		} catch (Exception err) { ExceptionMonitor.add(err); }
	}

	//utility to select nearest stack profile to where user picked presently
	protected void selectNearestProfile() {
		try { Interpolator interp=loadSeismicData().getInterpolator();
			// Starting at 100000 means a point farther than that from the pick is never chosen,
			// and index 0 is used when no point is closer.
			int minDist=100000;
			int min=0;
			int num=interp.getPointCount(); // number of points
			int V=pickHandler.pickedPosition; // click location
			for(int p=0;p<num;p++) {
				StackPoint item=interp.get(p);
				int dist=Math.abs(item.position-V);
				// Points with a count below 1 get a penalty of 10; with a pick at 500, an empty
				// point at 495 scores 15 and a filled point at 510 scores 10, so the filled one
				// wins.
				if(item.getCount()<1) dist=dist+10;
				// Strict less-than keeps the earlier index on ties.
				if(dist<minDist) {
					minDist=dist;
					min=p;
				}
			}
			
			profileView.selectProfile(min);
			// Switching to tab 0 fires stateChanged, but only index 1 recomputes, so this just
			// shows the selected profile.
			tabs.setSelectedIndex(0);
			
		} catch(Exception err) { ExceptionMonitor.add(err); }
	}
	
	/*
	 * when user clicks Run it submits a semblance action, or shows an error message
	 */
	public void submitQualityControl() {
		try {
			SemblanceAction action=new SemblanceAction();
			action.gather=loadSeismicData();
			// Both checks stop with an error dialog before anything is submitted.
			if(action.gather==null) {
				JOptionPane.showMessageDialog(null,encodedStrings[1],"",JOptionPane.ERROR_MESSAGE);
				return;
			}
			int checkSize=action.gather.size();
			if(checkSize<1) {
				JOptionPane.showMessageDialog(null,encodedStrings[0],"",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The form goes into the action's own stack processor, and the worker then reads its
			// settings from the sequence card, so both parameter sets travel with the action.
			applyParameters(action.stackProcessor);
			ensembleWorker.getParametersFromWidgets();
			action.sequenceWorker=ensembleWorker;
			// Submission goes through the project singleton; the views are refreshed later, when
			// the recompute message arrives.
			RefractionProject.getInstance().submitAction(action);
		} catch (Exception err) { ExceptionMonitor.add(err); 
		}
	}

	/*
	 *refreshes all the views 
	 * 
	 */
	public void refreshViews() {
		try {
			// Each view fetches the profile separately, so each may get null if the stack widget
			// fails.
			profileView.setProfile(loadSeismicData());
			stackPanel.setProfile(loadSeismicData());
			for(SemblancePanel panel:panels) {
				panel.setProfile(loadSeismicData());
			}
		} catch(Exception err) { ExceptionMonitor.add(err); }
	}
	
	
	/*
	 * refreshes views when the profile semblance was recomputed 
	 */
	@Override
	public void handleMessenger(Messenger.Message event,Object sender,Object arg2) {
		try {
			// Every other message type is ignored.
			if(event==Messenger.Message.ProfileSemblanceRecomputed) refreshViews();
		} catch (Exception err) { ExceptionMonitor.add(err); }
	}
	
	
	@Override
	public void itemStateChanged(ItemEvent event) {
		
	}
	
	/*
	 * a pick in the semblance canvas selects the nearest profile,
	 * a change in the stack widget refreshes the views
     * 
     */
	@Override
	public void handleGenericObjectListener(Object a1,Object a2) {
		// The first argument identifies the sender: the canvas picker or the stack widget, which
		// was built with this workbench as its second argument.
		try { if(a1==pickHandler) selectNearestProfile();
			else if(a1==stackWidget) refreshViews(); // the profile has been changed
		} catch (Exception err) { ExceptionMonitor.add(err); }
	}
		
}
