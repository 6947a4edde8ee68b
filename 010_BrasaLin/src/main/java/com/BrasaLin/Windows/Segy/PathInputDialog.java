package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Implements a dialog that asks the user for a single path.
 *
 */
public class PathInputDialog extends javax.swing.JDialog
implements ActionListener, com.SoldeBex.Shared.GenericObjectListener.Listener
{
	protected JButton okButton, cancelButton;
	protected FileChooserWidget pathField;
	public String selectedPath;
	public boolean confirmed;
	private static final String[] STRINGS;


	static
	{
		//--------------------------------------------------------------------
		//  Decode the dialog's text strings.
		//--------------------------------------------------------------------

		String[] decoded = new String[6];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0004';
		int position = -1;
		int key = 99;
		boolean lastPart = false;

		while( true )
		{
			position++;
			char[] chars = encoded.substring( position, position + partLength ).toCharArray();

			for( int index = 0; index < chars.length; index++ )
			{
				int mask;

				switch( index % 7 )
				{
					case 0:
						mask = 41;
						break;
					case 1:
						mask = 73;
						break;
					case 2:
						mask = 118;
						break;
					case 3:
						mask = 17;
						break;
					case 4:
						mask = 124;
						break;
					case 5:
						mask = 113;
						break;
					default:
						mask = 73;
						break;
				}

				chars[index] = (char)( chars[index] ^ ( key ^ mask ) );
			}

			decoded[count++] = new String( chars ).intern();

			position += partLength;

			if( position < encodedLength )
			{
				partLength = encoded.charAt( position );
				continue;
			}

			if( lastPart )
				break;

			encoded = "";
			encodedLength = "".length();
			partLength = '\u0006';
			position = -1;
			key = 72;
			lastPart = true;
		}

		STRINGS = decoded;
	}


	/**
	 * Creates the dialog.
	 *
	 */
	public PathInputDialog()
	{
		//--------------------------------------------------------------------
		//  Create and attach the necessary components.
		//--------------------------------------------------------------------

		okButton = new JButton( STRINGS[0] );
		cancelButton = new JButton( STRINGS[4] );
		confirmed = false;

		try
		{
			//-----------------------------------------------------------------
			//  Group together the components.
			//-----------------------------------------------------------------

			getContentPane().setLayout( new BorderLayout() );

			LinearLayoutWidget pathGroup = LinearLayoutWidget.vert( 3, null );
			pathField = new FileChooserWidget( false, 3, STRINGS[2], this );

			pathField.selectionFlag = true;
			pathGroup.addComponent( pathField, 0 );

			//-----------------------------------------------------------------
			//  Group together the remaining components.
			//-----------------------------------------------------------------

			LinearLayoutWidget buttonGroup = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );
			buttonGroup.addComponent( okButton, 0 );
			buttonGroup.addComponent( cancelButton, 0 );
			buttonGroup.addStretch( 10 );

			//-----------------------------------------------------------------
			//  Put the parameter components into the dialog.
			//-----------------------------------------------------------------

			getContentPane().add( pathGroup, STRINGS[3] );
			getContentPane().add( buttonGroup, STRINGS[5] );

			okButton.addActionListener( this );
			cancelButton.addActionListener( this );

			setModalityType( ModalityType.APPLICATION_MODAL );
			setDefaultCloseOperation( HIDE_ON_CLOSE );
			pack();
			setSize( new Dimension( 300, 200 ) );
			setTitle( STRINGS[1] );
			setLocationRelativeTo( null );
		}  // end try

		catch( Exception ex )
			{ ExceptionMonitor.add( ex ); }  // end catch

	}  // end PathInputDialog()


	/**
	 * Ignores generic events from the file chooser widget.
	 */
	@Override
	public void handleGenericObjectListener( Object genericObject, Object command )
		{ return; }


	/**
	 * Displays the dialog; the user's choice is left in selectedPath
	 * and confirmed.
	 */
	public void showDialog()
	{
		try
		{
			confirmed = false;
			setVisible( true );
			requestFocus();
		}  // end try

		catch( Exception ex )
			{ ExceptionMonitor.add( ex ); }  // end catch
	}


	/**
	 * Handles button clicking events on this dialog.
	 *
	 * @param ex is the event argument.
	 */
	public void actionPerformed( ActionEvent ex )
	{
		try
		{
			//-----------------------------------------------------------------
			//  Handle an OK by accepting the chosen path.
			//-----------------------------------------------------------------

			if( ex.getSource() == okButton )
			{
				if( pathField.getPath() == null )
				{
					confirmed = false;
					return;
				}

				selectedPath = pathField.getPath();

				confirmed = true;
				dispose();
				return;
			}

			//-----------------------------------------------------------------
			//  Handle a cancellation by closing the dialog.
			//-----------------------------------------------------------------

			if( ex.getSource() == cancelButton )
			{
				dispose();
				return;
			}
		}  // end try

		catch( Exception ex2 )
			{ ExceptionMonitor.add( ex2 ); }  // end catch

	}  // end actionPerformed()

		   // end class PathInputDialog
}
