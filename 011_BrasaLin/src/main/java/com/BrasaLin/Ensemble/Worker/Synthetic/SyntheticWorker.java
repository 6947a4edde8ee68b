package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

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

public class SyntheticWorker extends EnsembleWorker_Base 
												implements ItemListener, ActionListener, DocumentListener
{

protected JTabbedPane tabPane = null;

// output ensemble (echoes the last input ensemble)
protected Ensemble outputEnsemble = null;
protected Ensemble ensemble = new Ensemble();

// parameters edited in the parameter display
protected JLabel traceCountLabel = new JLabel(STRINGS[43]);
protected JLabel sampleCountLabel = new JLabel(STRINGS[0]);
protected JLabel sampleRateLabel = new JLabel(STRINGS[23]);
protected JLabel minOffsetLabel = new JLabel(STRINGS[28]);
protected JLabel maxOffsetLabel = new JLabel(STRINGS[13]);
protected JLabel minDepthLabel = new JLabel(STRINGS[44]);
protected JLabel maxDepthLabel = new JLabel(STRINGS[2]);
protected JLabel minVelocityLabel = new JLabel(STRINGS[6]);
protected JLabel maxVelocityLabel = new JLabel(STRINGS[18]);
protected JLabel cellSizeXLabel = new JLabel(STRINGS[62]);
protected JLabel cellSizeYLabel = new JLabel(STRINGS[34]);
protected JLabel cellSizeZLabel = new JLabel(STRINGS[61]);
protected JLabel layerBoundary1Label = new JLabel(STRINGS[59]);
protected JLabel layerBoundary2Label = new JLabel(STRINGS[1]);
protected JLabel layerBoundary3Label = new JLabel(STRINGS[57]);
protected JLabel layerBoundary4Label = new JLabel(STRINGS[49]);
protected JLabel spacerLabel = new JLabel(" ");

protected JTextField traceCountField = new JTextField( 1000 ); 
protected JTextField sampleCountField = new JTextField( 2000 ); 
protected JTextField sampleRateField = new JTextField( 500 ); 
protected JTextField minOffsetField = new JTextField( Double.toString( 100. ) ); 
protected JTextField maxOffsetField = new JTextField( Double.toString( 800. ) ); 
protected JTextField minDepthField = new JTextField( Double.toString( 100. ) ); 
protected JTextField maxDepthField = new JTextField( Double.toString( 800. ) ); 
protected JTextField minVelocityField = new JTextField( Double.toString( 100000. ) ); 
protected JTextField maxVelocityField = new JTextField( Double.toString( 100000. ) ); 
protected JTextField cellSizeXField = new JTextField( Double.toString( 300. ) ); 
protected JTextField cellSizeYField = new JTextField( Double.toString( 300. ) ); 
protected JTextField cellSizeZField = new JTextField( Double.toString( 300. ) ); 
protected JTextField layerBoundary1Field = new JTextField( Double.toString( 3000. ) ); 
protected JTextField layerBoundary2Field = new JTextField( Double.toString( 5000. ) ); 
protected JTextField layerBoundary3Field = new JTextField( Double.toString( 7000. ) ); 
protected JTextField layerBoundary4Field = new JTextField( Double.toString( 9000. ) ); 
protected JTextField timeField;
protected long startTime;

protected int shotIndex = 0;

protected JCheckBox optionCheckBox = new JCheckBox();

protected SyntheticCreator creator;

private static final String[] STRINGS;

	// decodes the packed string table used for labels and parameter keys
	static {
		String[] decoded = new String[ 64 ];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u000e';
		int pos = -1;
		int key = 36;
		boolean secondPart = false;
		while (true) {
			pos++;
			String part = packed.substring( pos, pos + partLength );
			char[] chars = part.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 47; break;
					case 1: mask = 77; break;
					case 2: mask = 82; break;
					case 3: mask = 21; break;
					case 4: mask = 40; break;
					case 5: mask = 96; break;
					default: mask = 47; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String( chars ).intern();
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt( pos );
				continue;
			}
			if (secondPart)
				break;
			packed = "";
			packedLength = "".length();
			partLength = '\u0014';
			pos = -1;
			key = 109;
			secondPart = true;
		}
		STRINGS = decoded;
	}

//-----------------------------------------------
// Constructor
//-----------------------------------------------

public SyntheticWorker() 
{ 
	super();
	try {
			workerName = STRINGS[41]; workerDescription = STRINGS[35]; workerGroup = STRINGS[63]; acceptsInput = false; isSink = false; isSource = true;
	} catch (Exception e) { ExceptionMonitor.add( e ); }
}

//-----------------------------------------------
// interface methods
//-----------------------------------------------

public String uniqueID() { return STRINGS[20]; }

//-----------------------------------------------
// process methods
//-----------------------------------------------

/** @return true upon success */
public boolean prepareSource()
{
	try {
		shotIndex = 0;
		return true;
	} catch (Exception e) { ExceptionMonitor.add( e ); return false; }
}

public boolean hasMoreEnsembles() 
{
	try {
		if (creator == null)
			{ creator = new SyntheticCreator(); }
		if (shotIndex == 0) {
			creator.createGeometry( params );
			creator.setVelocityModel( params );
		}
		if (shotIndex >= creator.shotCount())
			return false;

		final int ensembleNumber = 1000 + shotIndex;

			ensemble.clearTraces( false );		// clear ensemble trace count
			storeParameters( false );		// store the widget parameters
			creator.createEnsemble( ensemble,		// fill the ensemble with data
									ensembleNumber,
									optionCheckBox.isSelected() );
			++shotIndex;
			return true;
	} catch (Exception e) { ExceptionMonitor.add( e ); return false; }
}

public Ensemble nextEnsemble() { try { return ensemble; } catch (Exception e) { ExceptionMonitor.add( e ); return null; } }

public boolean hasEditorWidget() { return true; }

/** @return a JTabbedPane with internal panel pages */
public JComponent editorWidget() throws Exception
{
	RefractionContext[] ci_new = RefractionContexts.current();
	JTabbedPane pane;
	try {
		params.int_get( traceCountField,    STRINGS[50], 1000 );
		params.int_get( sampleCountField,   STRINGS[10], 2000 );
		params.int_get( sampleRateField,    STRINGS[7], 500 );
		params.double_get( minOffsetField,    STRINGS[22], 100. );
		params.double_get( maxOffsetField,    STRINGS[37], 800. );
		params.double_get( minDepthField,     STRINGS[12], 100. );
		params.double_get( maxDepthField,     STRINGS[21], 800. );
		params.double_get( minVelocityField,  STRINGS[36], 100000. );
		params.double_get( maxVelocityField,  STRINGS[38], 100000. );
		params.double_get( cellSizeXField,    STRINGS[39], 300. );
		params.double_get( cellSizeYField,    STRINGS[47], 300. );
		params.double_get( cellSizeZField,    STRINGS[56], 300. );
		params.double_get( layerBoundary1Field, STRINGS[60], 3000. );
		params.double_get( layerBoundary2Field, STRINGS[51], 5000. );
		params.double_get( layerBoundary3Field, STRINGS[9], 7000. );
		params.double_get( layerBoundary4Field, STRINGS[52], 9000. );
	
		tabPane = new JTabbedPane();
		// first tab
		GridLayoutWidget paramPanel = new GridLayoutWidget( 3, null );
			int row = 0;
		paramPanel.addSimple( row++, traceCountLabel,  traceCountField );
		paramPanel.addSimple( row++, sampleCountLabel,  sampleCountField );
		paramPanel.addSimple( row++, sampleRateLabel,   sampleRateField );
		paramPanel.addSimple( row++, minOffsetLabel,    minOffsetField );
		paramPanel.addSimple( row++, maxOffsetLabel,    maxOffsetField );
		paramPanel.addSimple( row++, minDepthLabel,     minDepthField );
		paramPanel.addSimple( row++, maxDepthLabel,     maxDepthField );
		paramPanel.addSimple( row++, spacerLabel,  spacerLabel );
		paramPanel.addSimple( row++, minVelocityLabel,  minVelocityField );
		paramPanel.addSimple( row++, maxVelocityLabel,  maxVelocityField );
		tabPane.add(paramPanel, STRINGS[30] );

		// second tab: method option, time and model parameters
		LinearLayoutWidget velPanel = LinearLayoutWidget.vert( 3, null );
	    optionCheckBox.setSelected( params.bool_get( STRINGS[5] ) );
		double wantedInterval  = params.double_get( STRINGS[24], 2000. );
		timeField = new JTextField( Double.toString( wantedInterval ) ); 
		timeField.addActionListener( this );
	    velPanel.addHorzPair( optionCheckBox,                0, new JLabel( STRINGS[53] ), 10 );
		velPanel.addHorzPair( new JLabel( STRINGS[3] ), 0, timeField,   10 );

		paramPanel = velPanel.createGridLayoutWidget( 0, null, 0 );
		int rowy = 0;
		paramPanel.addSimple( rowy++, cellSizeXLabel,  cellSizeXField );
		paramPanel.addSimple( rowy++, cellSizeYLabel,  cellSizeYField );
		paramPanel.addSimple( rowy++, cellSizeZLabel,  cellSizeZField );
		paramPanel.addSimple( rowy++, spacerLabel,  spacerLabel );
		paramPanel.addSimple( rowy++, layerBoundary1Label,  layerBoundary1Field );
		paramPanel.addSimple( rowy++, layerBoundary2Label,  layerBoundary2Field );
		paramPanel.addSimple( rowy++, layerBoundary3Label,  layerBoundary3Field );
		paramPanel.addSimple( rowy++, layerBoundary4Label,  layerBoundary4Field );
		tabPane.add(velPanel, STRINGS[54] );

		pane = tabPane;

	} catch (Exception e) { ExceptionMonitor.add( e ); throw e; }		// on exceptions, there just won't be a Param display
	if (ci_new != null) { RefractionContext.apply( new int[3] ); }
	return pane;
}

public void getParametersFromWidget()
{
	try {
		storeParameters( false );
	} catch (Exception e) { ExceptionMonitor.add( e ); }
}

public double percentDone() { 
	if (creator != null)
		return (100. * shotIndex) / (0.01 + creator.shotCount());
	return 0.; 
}
	
private static Exception passException( Exception e ) { return e; }

protected void work( Ensemble ensemble ) throws Exception
{
	try {
		outputEnsemble = ensemble;
	} catch (Exception e) {
		ExceptionMonitor.add( e );
		workSucceeded = false; workMessage = e.getMessage();
	}
}

/** @return the number of output ensembles this worker offers */
public int outputCount() { return 1; }

/** @return true if the outputEnsemble set by the last work call is valid */
public boolean outputValid( int outputIndex ) throws Exception
{
	try {
		if (outputIndex != 0)
			return false;                                   // safety
		return outputEnsemble != null;
	} catch (Exception e) { throw passException( e ); }
}

/** @return the name of the given output */
public String outputName( int outputIndex ) throws Exception
{
	try {
		if ( outputIndex == 0) {
			return STRINGS[8];
		}
	} catch (Exception e) {
		throw passException( e );
	}
	return STRINGS[29];
}

public Ensemble output( int outputIndex ) throws Exception
{
	try {
	if ( outputIndex == 0)
		return outputEnsemble;
	return null;
	} catch (Exception e) {
		throw passException( e );
	}
}

public void reloadEditorWidgetFromParams() {}

public void itemStateChanged(ItemEvent e) 
{ 
	try {
		getParametersFromWidget();
	} catch (Exception ee) { ExceptionMonitor.add( ee ); }
}

public void actionPerformed( ActionEvent ee )
{
	try {
		getParametersFromWidget();
		broadcast( this, STRINGS[14] );
	} catch (Exception e) { ExceptionMonitor.add( e ); }
}

public void insertUpdate(DocumentEvent de) {
	try {
		storeParameters( false );
	} catch (Exception e) { ExceptionMonitor.add( e ); }
}
public void removeUpdate(DocumentEvent de) {
	try {
		storeParameters( false );
	} catch (Exception e) { ExceptionMonitor.add( e ); }
}
public void changedUpdate(DocumentEvent de) {
	try {
		storeParameters( false );
	} catch (Exception e) { ExceptionMonitor.add( e ); }
}

public void storeParameters( boolean shouldNotify )
{
	try {
		if (tabPane == null)
			return;
		int newTrcCnt = Tools_Widget.extractInteger( traceCountField, 1000, 1, 1000000 );
		int newSmpCnt = Tools_Widget.extractInteger( sampleCountField, 2000, 1, 3000000 );
		int newSmpRate = Tools_Widget.extractInteger( sampleRateField, 500, 1, 10000000 );
		double newMinOffset = Tools_Widget.extractDouble( minOffsetField, 100., 1., 1000. );
		double newMaxOffset = Tools_Widget.extractDouble( maxOffsetField, 800., 1., 10000. );
		double newMinDepth = Tools_Widget.extractDouble( minDepthField, 100., 1., 1000. );
		double newMaxDepth = Tools_Widget.extractDouble( maxDepthField, 800., 1., 10000. );
		double newMinVelo = Tools_Widget.extractDouble( minVelocityField, 100000., 0., Double.MAX_VALUE );
		double newMaxVelo = Tools_Widget.extractDouble( maxVelocityField, 100000., 0., Double.MAX_VALUE );
		double newCellSizeX = Tools_Widget.extractDouble( cellSizeXField, 300., 1., 100000000. );
		double newCellSizeY = Tools_Widget.extractDouble( cellSizeYField, 300., 1., 100000000. );
		double newCellSizeZ = Tools_Widget.extractDouble( cellSizeZField, 300., 1., 100000000. );
		double newLB1 = Tools_Widget.extractDouble( layerBoundary1Field, 3000., 50., 1000000. );
		double newLB2 = Tools_Widget.extractDouble( layerBoundary2Field, 5000., newLB1+1, 1000000. );
		double newLB3 = Tools_Widget.extractDouble( layerBoundary3Field, 7000., newLB2+1, 1000000. );
		double newLB4 = Tools_Widget.extractDouble( layerBoundary4Field, 9000., newLB3+1, 1000000. );
	
		params.int_put( STRINGS[33], newTrcCnt );
		params.int_put( STRINGS[11], newSmpCnt );	
		params.int_put( STRINGS[16], newSmpRate );	
		params.double_put( STRINGS[58], newMinOffset );
		params.double_put( STRINGS[26], newMaxOffset );
		params.double_put( STRINGS[55], newMinDepth );
		params.double_put( STRINGS[32], newMaxDepth );
		params.double_put( STRINGS[4], newMinVelo );
		params.double_put( STRINGS[31], newMaxVelo );
		// second tab
		boolean useHeavyWeightMethod = optionCheckBox.isSelected();
		params.bool_put( STRINGS[25], useHeavyWeightMethod );

		double newTime = Tools_Widget.extractDouble( timeField, 2000., 0., 20000. );
		params.double_put( STRINGS[27], newTime );
		params.double_put( STRINGS[19], newCellSizeX );
		params.double_put( STRINGS[40], newCellSizeY );
		params.double_put( STRINGS[48], newCellSizeZ );
		params.double_put( STRINGS[15], newLB1 );
		params.double_put( STRINGS[45], newLB2 );
		params.double_put( STRINGS[17], newLB3 );
		params.double_put( STRINGS[46], newLB4 );

		if (shouldNotify)
			broadcast( this, STRINGS[42] );

	} catch (Exception e) { ExceptionMonitor.add( e ); }
}

} // class SyntheticWorker
