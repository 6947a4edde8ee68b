package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.HeaderSelector;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

//===========================================================
public class SortPickingWidget extends LinearLayoutWidget
							   implements ActionListener,
										  GenericObjectListener.Listener
//===========================================================
{

	// promoted fields
	protected ParameterBinder                settings                 = new ParameterBinder();
	protected PickPlaneEnum                  pickPlane                = PickPlaneEnum.Shot;
	protected EnsembleGroupManager           groupManager             = new EnsembleGroupManager();
	protected GenericObjectListener          broadcaster              = new GenericObjectListener();
	// internal fields
	protected JRadioButton                   unsortedRadio;
	protected JRadioButton                   sortedRadio;
	protected ButtonGroup                    radioGroup               = new ButtonGroup();
	protected HeaderSelector                 primaryHeaderSelector;
	protected HeaderSelector                 secondaryHeaderSelector;
	protected HeaderSelector                 customHeaderSelector;

	// encoded label strings
	private static final String[]            labels;

	static {
		String[] decoded       = new String[22];
		int      count         = 0;
		String   packed        = "";
		int      packedLength  = "".length();
		char     segmentLength = '\u000b';
		int      position      = -1;
		int      key           = 36;
		boolean  lastBlock     = false;
		while( true ) {
			position++;
			char[] chars = packed.substring( position, position + segmentLength ).toCharArray();
			for( int index = 0; index < chars.length; index++ ) {
				int mask;
				switch( index % 7 ) {
					case 0:  mask = 53;  break;
					case 1:  mask = 62;  break;
					case 2:  mask = 100; break;
					case 3:  mask = 28;  break;
					case 4:  mask = 84;  break;
					case 5:  mask = 93;  break;
					default: mask = 31;  break;
				}
				chars[index] = (char)( chars[index] ^ ( key ^ mask ) );
			}
			decoded[count++] = new String( chars ).intern();
			position += segmentLength;
			if( position < packedLength ) {
				segmentLength = packed.charAt( position );
				continue;
			}
			if( lastBlock ) break;
			// switch to the second packed block
			lastBlock     = true;
			packed        = "";
			packedLength  = "".length();
			segmentLength = '\u0004';
			position      = -1;
			key           = 104;
		}
		labels = decoded;
	}

//===========================================================
public EnsembleGroupManager   					getGroupManager       () { return groupManager         ; }
public GenericObjectListener 					getBroadcaster        () { return broadcaster          ; }

//===========================================================
public SortPickingWidget()    					
//===========================================================
{
	super( Direction.Vertical, 4 , null );

	try {

	// create components
	unsortedRadio                = new JRadioButton( labels[11] );
	sortedRadio                  = new JRadioButton( labels[14] );
	// register event handlers
	unsortedRadio.addActionListener( this );
	sortedRadio.addActionListener( this );
	// set up radio group
	radioGroup.add( unsortedRadio        );
	radioGroup.add( sortedRadio          );
	// defaults
	unsortedRadio.setSelected( true );

	//----------------------
	// custom header select

	customHeaderSelector = new HeaderSelector( 3, labels[0] );

	//-----------------------
	// primary header select

	primaryHeaderSelector = new HeaderSelector( 3, labels[8] );
	primaryHeaderSelector.setDefaultSelection( PickPlaneEnum.Shot    , labels[5] , labels[4] );
	primaryHeaderSelector.setDefaultSelection( PickPlaneEnum.Receiver, labels[18], labels[16] );

	//-------------------------
	// secondary header select

	secondaryHeaderSelector = new HeaderSelector( 3, labels[10] );
	secondaryHeaderSelector.setDefaultSelection( PickPlaneEnum.Shot    , labels[1] , labels[12] );
	secondaryHeaderSelector.setDefaultSelection( PickPlaneEnum.Receiver, labels[17], labels[3]  );

	//-------------------
	// register handlers

	primaryHeaderSelector.getBroadcaster().addListener( this );
	secondaryHeaderSelector.getBroadcaster().addListener( this );
	customHeaderSelector.getBroadcaster().addListener( this );

	//-----------
	// add to gui

	int stretch = 0;
	addComponent( unsortedRadio          , stretch );
	addComponent( primaryHeaderSelector  , stretch );
	addComponent( secondaryHeaderSelector, stretch );
	//
	int strut = 15;
	createGapLabel( strut );
	//
	addComponent( sortedRadio        , stretch );
	addComponent( customHeaderSelector   , stretch );
	//
	createGapLabel( strut );
	addStretch( 12 );

	// set font size
	int    change    = -2;
	boolean bold      = true;
	Tools_FontChanger.changeSizeOfFont( this, change, null, bold );
	
	//----------------
	// register with settings

	settings.bindInteger( labels[19], 0 );
	settings.bindRadioButton( labels[2], unsortedRadio );
	settings.bindRadioButton( labels[2], sortedRadio );
	settings.bindHeaderSelector( labels[20], customHeaderSelector, labels[6], labels[15] );
	settings.bindHeaderSelector( labels[13], primaryHeaderSelector, labels[1], labels[16] );
	settings.bindHeaderSelector( labels[7], secondaryHeaderSelector, labels[1], labels[3] );

	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
}

//===========================================================
public void setCustomSelection( String sortColumn, String sortOrder )
//===========================================================
{
	try {
		customHeaderSelector.setSelection( sortColumn, sortOrder );
		sortedRadio.setSelected( true );
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // SortPickingWidget.setCustomSelection

//===========================================================
public String getCustomHeader()
//===========================================================
{
	return customHeaderSelector.getPrimaryHeader();
} // SortPickingWidget.getCustomHeader

//===========================================================
public String getSortHeader()
//===========================================================
{
	return customHeaderSelector.getSecondaryHeader();
} // SortPickingWidget.getSortHeader

//===========================================================
public boolean isUnsortedSelected()
//===========================================================
{
	return unsortedRadio.isSelected();
} // SortPickingWidget.isUnsortedSelected

//===========================================================
public void sortEnsemble( Ensemble ensemble )
//===========================================================
{

	String[] strings = PickStrings.getStrings();
	
	try {

	if( ensemble == null ) return;

	String primaryHeader = primaryHeaderSelector.getSecondaryHeader();
	boolean twoHeadersAreNeeded = false;
	if(
		primaryHeader.equalsIgnoreCase( labels[16] ) ||
		primaryHeader.equalsIgnoreCase( labels[3] ) ||
		primaryHeader.equalsIgnoreCase( labels[9] )
	) {
		twoHeadersAreNeeded = true;
	}

	if( twoHeadersAreNeeded )
	{
		ensemble.sortInt(
			0,
			primaryHeaderSelector.getPrimaryHeader(),
			primaryHeaderSelector.getSecondaryHeader(),
			secondaryHeaderSelector.getPrimaryHeader(),
			secondaryHeaderSelector.getSecondaryHeader()
		);
		// the double sort also runs when no strings are available
		if( strings != null ) return;
	}
	ensemble.sortDouble(
		0,
		primaryHeaderSelector.getPrimaryHeader(),
		primaryHeaderSelector.getSecondaryHeader()
	);

	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}

} // SortPickingWidget.sortEnsemble

//===========================================================
public void applyHeaderDictionary( EnsembleHeaderDictionary dictionary )
//===========================================================
{
	try {
		primaryHeaderSelector.setDictionary( dictionary );
		secondaryHeaderSelector.setDictionary( dictionary );
		customHeaderSelector.setDictionary( dictionary );
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}

} // SortPickingWidget.applyHeaderDictionary

//===========================================================
public void loadParameters( ParameterTree parmTree )
//===========================================================
{
	try {
		settings.load( parmTree.ParameterTree_get( labels[21] ) );
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // SortPickingWidget.loadParameters

//===========================================================
public void resetParameters()
//===========================================================
{
	try {
		settings.reset();
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // SortPickingWidget.resetParameters

//===========================================================
public void setPickPlane( PickPlaneEnum pickPlane )
//===========================================================
{
	try {
		this.pickPlane = pickPlane;
		primaryHeaderSelector.setPickPlane( pickPlane );
		secondaryHeaderSelector.setPickPlane( pickPlane );
		customHeaderSelector.setPickPlane( pickPlane );
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // SortPickingWidget.setPickPlane

//===========================================================
public void actionPerformed( ActionEvent e )
//===========================================================
{
	try {
		broadcaster.broadcast( this, null );
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // SortPickingWidget.actionPerformed

//===========================================================
public void handleGenericObjectListener( Object sender, Object object )
//===========================================================
{
	try {
		broadcaster.broadcast( this, null );
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // SortPickingWidget.handleGenericObjectListener

} // class SortPickingWidget
