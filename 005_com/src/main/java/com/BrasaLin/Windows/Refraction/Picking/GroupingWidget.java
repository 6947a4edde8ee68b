package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.HeaderSelector;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

//===========================================================
public class GroupingWidget extends LinearLayoutWidget
	                        implements ActionListener,
							           GenericObjectListener.Listener
//===========================================================
{

	// promoted fields ---------------------------------------------------
	protected ParameterBinder settings            = new ParameterBinder();
	protected PickPlaneEnum                  pickPlane           = PickPlaneEnum.Shot;
	protected String                         firstHeader;
	protected String                        secondHeader;
	protected EnsembleHeaderDictionary       headerDictionary    = new EnsembleHeaderDictionary();
	protected Ensemble                       ensemble            = null;
	protected EnsembleGroupManager           groupManager        = new EnsembleGroupManager();
	protected boolean                        initialFlag         = true;
	protected GenericObjectListener          broadcaster         = new GenericObjectListener();

	// internal fields ---------------------------------------------------
	protected JRadioButton                   noGroupingRadio;
	protected JRadioButton                   integerRadio;
	protected JRadioButton                   countRadio;
	protected ButtonGroup                    radioGroup           = new ButtonGroup();
	protected HeaderSelector                 headerSelector;
	protected JTextField                     countField;
	protected boolean                        suppressEvents       = false;

	// encoded label strings
	private static final String[]            labels;

	static {
		String[] decoded       = new String[17];
		int      count         = 0;
		String   packed        = "";
		int      packedLength  = "".length();
		char     segmentLength = '\u0006';
		int      position      = -1;
		int      key           = 116;
		boolean  lastBlock     = false;
		while( true ) {
			position++;
			char[] chars = packed.substring( position, position + segmentLength ).toCharArray();
			for( int index = 0; index < chars.length; index++ ) {
				int mask;
				switch( index % 7 ) {
					case 0:  mask = 59; break;
					case 1:  mask = 11; break;
					case 2:  mask = 6;  break;
					case 3:  mask = 37; break;
					case 4:  mask = 60; break;
					case 5:  mask = 44; break;
					default: mask = 62; break;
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
			segmentLength = '\n';
			position      = -1;
			key           = 84;
		}
		labels = decoded;
	}

//===========================================================
public EnsembleGroupManager getGroupManager() { return groupManager; }
public GenericObjectListener getBroadcaster() { return broadcaster; }

//===========================================================
public GroupingWidget()
//===========================================================
{
	// attach
	super(  Direction.Vertical, 4 ,  null  );

	// create components
	noGroupingRadio = new JRadioButton( labels[4] );
	integerRadio    = new JRadioButton( labels[5] );
	countRadio      = new JRadioButton( labels[14] );
	countField      = new JTextField( labels[6] );

	try {

	// register event handlers
	noGroupingRadio.addActionListener( this );
	integerRadio.addActionListener( this );
	countRadio.addActionListener( this );
	countField.addActionListener( this );

	// create components
	headerSelector = new HeaderSelector(  0 ,  labels[1] );
	headerSelector.getBroadcaster().addListener( this );
	headerSelector.setDefaultSelection(  PickPlaneEnum.Shot , labels[8], labels[13] );
	headerSelector.setDefaultSelection(  PickPlaneEnum.Receiver, labels[11], labels[15] );
	headerSelector.setDefaultSelection(  PickPlaneEnum.Bin, labels[7], labels[15] );

	// set up radio group
	radioGroup.add( noGroupingRadio  );
	radioGroup.add( integerRadio  );
	radioGroup.add( countRadio  );

	//--------------------------
	// add to gui
	int str = 0;
	addComponent( noGroupingRadio  , str );
	createGapLabel( 12 );
	//
	addComponent( integerRadio, str );
	addComponent( headerSelector, str );
	//
	createGapLabel( 12 );
	addComponent( countRadio, str );
	GridLayoutWidget glw = createGridLayoutWidget( 3, 0 );
	glw.addSimple( 0, new JLabel( labels[2] ) , countField );
	createGapLabel( 12 );
	//
	addStretch( 10 );

	// defaults
	integerRadio.setSelected( true );
	headerSelector.setEnabled( true );
	countField.setEnabled( false );
	int    change    = -2;
	boolean bold      = true;
	Tools_FontChanger.changeSizeOfFont( this, change, null, bold );

	//-----------------------
	// register with settings

		  settings.bindTextField( labels[3], countField, labels[9] ) ;
		  settings.bindInteger( labels[0], 1  );
		  settings.bindRadioButton( labels[12], noGroupingRadio );
		  settings.bindRadioButton( labels[12], integerRadio );
		  settings.bindRadioButton( labels[12], countRadio );
		  settings.bindHeaderSelector( labels[16], headerSelector, labels[7], labels[15] );

	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}

} // GroupingWidget.GroupingWidget

//===========================================================
public void selectNoGrouping()
//===========================================================
{
	try {
		noGroupingRadio.setSelected( true );
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // GroupingWidget.selectNoGrouping

//===========================================================
public boolean isNoGroupingSelected()
//===========================================================
{
	return noGroupingRadio.isSelected();
} // GroupingWidget.isNoGroupingSelected

//===========================================================
public void setEnsemble(  Ensemble newEnsemble  )
//===========================================================
{
	try {
		if( newEnsemble == null )
		{
			return;
		}

		ensemble = newEnsemble;
		headerSelector.setDictionary( newEnsemble.dictionary() );

		//  update groups 
		updateGroups();

	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // GroupingWidget.setEnsemble

//===========================================================
public void loadParameters( ParameterTree parmTree )
//===========================================================
{
	try {
		settings.load( parmTree.ParameterTree_get( labels[10] ) );
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // GroupingWidget.loadParameters

//===========================================================
public void resetParameters()
//===========================================================
{
	try {
		settings.reset();
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // GroupingWidget.resetParameters

//===========================================================
public void setPickPlane( PickPlaneEnum pickPlane )
//===========================================================
{
	try {
		this.pickPlane = pickPlane;

		headerSelector.setPickPlane( pickPlane );

	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // GroupingWidget.setPickPlane

//===========================================================
public void updateGroups()
//===========================================================
{
	try {

		groupManager.setParentEnsemble( ensemble );
		if( noGroupingRadio.isSelected() ) {
			groupManager.prepareNoGrouping();
		} else if( countRadio.isSelected() ) {
	    	int groupingCount = Tools_Widget.extractInteger( countField, 100, 10, 1000 );
			groupManager.prepareGroupsBasedOnCount( groupingCount );
		} else {
			String primaryHeader = headerSelector.getPrimaryHeader();
			String secondaryHeader = headerSelector.getSecondaryHeader();
			groupManager.prepareGroupsBasedOnInteger( primaryHeader, secondaryHeader );
		}

	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
} // GroupingWidget.updateGroups

//===========================================================
public void selectNoGroupingSilently()
//===========================================================
{
	try {
		suppressEvents = true;
		noGroupingRadio.setSelected( true );
		suppressEvents = false;
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
	suppressEvents = false;
} // GroupingWidget.selectNoGroupingSilently

//===========================================================
public void selectIntegerGroupingSilently()
//===========================================================
{
	try {
		suppressEvents = true;
		integerRadio.setSelected( true );
		suppressEvents = false;
	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
	suppressEvents = false;
} // GroupingWidget.selectIntegerGroupingSilently

//===========================================================
public void actionPerformed( ActionEvent e )
//===========================================================
{
	try {

		headerSelector.setEnabled( integerRadio.isSelected() );
		countField.setEnabled( countRadio.isSelected() );

		updateGroups();

		broadcaster.broadcast( this, null );

	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
	return;
} // GroupingWidget.actionPerformed

//===========================================================
public void handleGenericObjectListener( Object sender, Object object )
//===========================================================
{
	try {

		if( sender != headerSelector ) return;

		broadcaster.broadcast( this, null );

	} catch( Exception ex ) {
		ExceptionMonitor.add( ex );
	}
	return;
} // GroupingWidget.handleGenericObjectListener

} // class GroupingWidget
