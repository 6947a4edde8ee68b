package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Implements a graphical interface that allows the user to create a
 * compressed SEG-Y variant of one or more SEG-Y files.  The user can
 * navigate to a folder of raw SEG-Y files and output compressed
 * versions to another location.
 *
 */
public class SegyCompressDialog extends javax.swing.JDialog
implements ActionListener, com.SoldeBex.Shared.GenericObjectListener.Listener
{
	protected FileChooserWidget sourceField, targetField;
	protected JTextField windowField;
	protected JLabel statusLabel;
	protected JButton okButton, cancelButton, checkButton;
	protected JCheckBox windowedBox;
	protected boolean refractionEnabled;
	private static final String[] STRINGS;


	static
	{
		//--------------------------------------------------------------------
		//  Decode the dialog's text strings.
		//--------------------------------------------------------------------

		String[] decoded = new String[23];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\r';
		int position = -1;
		int key = 4;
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
						mask = 119;
						break;
					case 1:
						mask = 39;
						break;
					case 2:
						mask = 41;
						break;
					case 3:
						mask = 111;
						break;
					case 4:
						mask = 92;
						break;
					case 5:
						mask = 46;
						break;
					default:
						mask = 13;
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
			partLength = '\u001b';
			position = -1;
			key = 78;
			lastPart = true;
		}

		STRINGS = decoded;
	}


	/**
	 * Opens the dialog and walks the user through the steps necessary
	 * to convert the files.  This routine does not return until the
	 * user has completed the actions or cancelled the dialog.
	 *
	 */
	public SegyCompressDialog()
	{
		//--------------------------------------------------------------------
		//  Create and attach the necessary components.
		//--------------------------------------------------------------------

		windowField = new JTextField( STRINGS[20] );
		statusLabel = new JLabel( "" );
		windowedBox = new JCheckBox( STRINGS[21] );

		try
		{
			//-----------------------------------------------------------------
			//  Group together the path chooser components.
			//-----------------------------------------------------------------

			sourceField = new FileChooserWidget( true, 3, STRINGS[12], this );
			targetField = new FileChooserWidget( true, 3, STRINGS[6], this );

			LinearLayoutWidget pathGroup = LinearLayoutWidget.vert( 0, null );
			pathGroup.addComponent( sourceField, 0 );
			pathGroup.addComponent( targetField, 0 );

			//-----------------------------------------------------------------
			//  Group together the remaining input components.
			//-----------------------------------------------------------------

			GridLayoutWidget inputGroup = pathGroup.createGridLayoutWidget( 3, STRINGS[16], 0 );
			inputGroup.addSimple( 0, new JLabel( STRINGS[14] ), windowField );

			//-----------------------------------------------------------------
			//  Ask the refraction model whether it is enabled.
			//-----------------------------------------------------------------

			RefractionModel refraction = RefractionModel.getInstance();
			refractionEnabled = refraction.isEnabled();

			//-----------------------------------------------------------------
			//  Group together the button components.
			//-----------------------------------------------------------------

			LinearLayoutWidget buttonGroup = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );
			okButton = buttonGroup.createButton( STRINGS[0], this, 0 );
			cancelButton = buttonGroup.createButton( STRINGS[4], this, 0 );
			checkButton = buttonGroup.createButton( STRINGS[17], this, 0 );

			buttonGroup.addComponent( statusLabel, 10 );
			buttonGroup.addComponent( windowedBox, 0 );

			//-----------------------------------------------------------------
			//  Put the parameter components into the dialog and make it
			//  visible.
			//-----------------------------------------------------------------

			getContentPane().add( pathGroup, STRINGS[7] );
			getContentPane().add( buttonGroup, STRINGS[10] );

			setModalityType( ModalityType.APPLICATION_MODAL );
			setDefaultCloseOperation( DISPOSE_ON_CLOSE );
			pack();
			setSize( 850, getSize().height );
			setTitle( STRINGS[22] );
			setLocationRelativeTo( null );
			setVisible( true );
			requestFocus();
		}  	// end try

		catch( Exception ex )
			{ ExceptionMonitor.add( ex ); }  // end catch

	}  // end SegyCompressDialog()


	/**
	 * Ignores generic events from the file chooser widgets.
	 */
	@Override
	public void handleGenericObjectListener( Object genericObject, Object command )
	{
	}


	/**
	 * Converts a single SEG-Y file to its compressed variant.
	 *
	 * @param fname is the name of the file to encode.
	 */
	protected void processFile( String fname )
	{
		//---------------------------------------------------------------------
		//  Make sure fname is a file type of interest.
		//---------------------------------------------------------------------

		int[] keyValues = SegyDialog.getKeyData();

		try
		{
			boolean processFile =
				fname.endsWith( STRINGS[9] ) || fname.endsWith( STRINGS[5] ) ||
				fname.endsWith( STRINGS[11] ) || fname.endsWith( STRINGS[18] );

			if( !processFile )
				return;

			//---------------------------------------------------------------------
			//  Get the window length used for compression.  Also get the
			//  directory names where the source file can be found and where
			//  the encoded version goes.
			//---------------------------------------------------------------------

			int windowLimit = com.SoldeBex.Tools.Tools_Widget.extractInteger( windowField, 100, 10, 100000 );

			String sourcePath = this.sourceField.getPath(),
				targetPath = targetField.getPath();

			String inputName = sourcePath + "" + fname,
				outputName = targetPath + "" + fname;

			//---------------------------------------------------------------------
			//  Create a Segy object and read in the file to be converted.  If
			//  the file is not usable, the method exits.
			//---------------------------------------------------------------------

			Segy segyData = new Segy();
			segyData.setFileName( inputName );

			if( !segyData.isFileOK() )
				return;

			//---------------------------------------------------------------------
			//  For windowed compression, extend the output file name and write
			//  the windowed version.
			//---------------------------------------------------------------------

			if( windowedBox.isSelected() )
			{
				String stem = "";

				if( outputName.endsWith( STRINGS[8] ) )
					stem = outputName.substring( 0, outputName.length() - STRINGS[1].length() );

				outputName += STRINGS[15];

				try
				{ segyData.outputWindowedCompression( outputName, windowLimit ); 

					if( keyValues == null )
						return;
				}
				catch( Exception ex )
				{
					throw ex;
				}
			}  		// end if( windowedBox.isSelected )

			try
			{ segyData.outputCompressedVersion( outputName, windowLimit );  }
			catch (Exception e) {
				throw e;
			}

		}  // end try

		catch( Exception ex )
			{ ExceptionMonitor.add( ex ); }  // end catch

	}  // end processFile()


	/**
	 * Loops through all SEG-Y files in a directory, converting each
	 * to its compressed variant.
	 *
	 * @return true if everything went okay.
	 */
	public boolean convertFolder()
	{
		int[] keyValues = SegyDialog.getKeyData();

		try
		{
			String 	sourcePath = this.sourceField.getPath(),
				targetPath = this.targetField.getPath();

			statusLabel.setForeground( Color.RED );

			if( !com.SoldeBex.Tools.Tools_FileSystem.exists_path( sourcePath ) )
			{
				statusLabel.setText( STRINGS[19] );
				return( false );
			}

			if( !com.SoldeBex.Tools.Tools_FileSystem.exists_path( targetPath ) )
			{
				statusLabel.setText( STRINGS[2] );
				return( false );
			}

			if( targetPath.equalsIgnoreCase( sourcePath ) )
			{
				statusLabel.setText( STRINGS[13] );
				return( false );
			}

			//---------------------------------------------------------------------
			//  Loop through the directory, converting each file in turn.  Put
			//  each file name in a status label to show the user some action
			//  is being performed.
			//---------------------------------------------------------------------

			statusLabel.setForeground( Color.BLUE );
			statusLabel.setText( "" );
			statusLabel.paintImmediately( 0, 0, 1000, 30 );

			ArrayList<String> fileList = com.SoldeBex.Tools.Tools_FileSystem.files( sourcePath, false, false );

			for( String fileName : fileList )
			{
				//-----------------------------------------------------------------
				//  Display the file name and encode it.
				//-----------------------------------------------------------------

				statusLabel.setText( fileName );
				statusLabel.paintImmediately( 0, 0, 1000, 30 );

				processFile( fileName );
				if( keyValues != null )
					break;
			}  // end for( Iterator ... )

			return( true );
		}  // end try

		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
			return( false );
		}  // end catch

	}  // end convertFolder()


	/**
	 * Loops through all files in the source directory and sets the
	 * sample interval of each valid SEG-Y file to 4000.
	 *
	 * @return true if everything went okay.
	 */
	public boolean checkFiles()
	{
		int[] keyValues = SegyDialog.getKeyData();

		try
		{
			String 	sourcePath = this.sourceField.getPath();

			statusLabel.setForeground( Color.RED );

			if( !com.SoldeBex.Tools.Tools_FileSystem.exists_path( sourcePath ) )
			{
				statusLabel.setText( STRINGS[3] );
				return( false );
			}

			//---------------------------------------------------------------------
			//  Loop through the directory, handling each file in turn.  Put
			//  each file name in a status label to show the user some action
			//  is being performed.
			//---------------------------------------------------------------------

			statusLabel.setForeground( Color.BLUE );
			statusLabel.setText( "" );
			statusLabel.paintImmediately( 0, 0, 1000, 30 );

			ArrayList<String> fileList = com.SoldeBex.Tools.Tools_FileSystem.files( sourcePath, false, false );

			for( String fileName : fileList )
			{
				fileName = sourcePath + "" + fileName;

				statusLabel.setText( fileName );
				statusLabel.paintImmediately( 0, 0, 1000, 30 );

				Segy segy = new Segy();

				try
				{
					segy.setFileName( fileName );
					boolean validFile = segy.isFileOK();

					if( keyValues == null )
						;
					else
						return( validFile );

					try
					{
						if( validFile )
							segy.changeSampleInterval( 4000 );
					}  		// end try

					catch( Exception ex )
						{ throw ex; }  // end catch()

				}  // end try

				catch( Exception ex )
					{ throw ex; }  // end catch()

			}  // end for( Iterator ... )

			return( true );
		}  // end try

		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
			return( false );
		}  // end catch

	}  // end checkFiles()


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
			//  Handle the files in the source folder.
			//-----------------------------------------------------------------

			if( ex.getSource() == checkButton )
			{
				checkFiles();
				return;
			}

			//-----------------------------------------------------------------
			//  Loop through the directory, converting the files.
			//-----------------------------------------------------------------

			if( ex.getSource() == okButton )
			{
				if( !convertFolder() )
					return;

				dispose();
			}

			if( ex.getSource() == cancelButton )
				dispose();
		}  // end try

		catch( Exception ex2 )
			{ ExceptionMonitor.add( ex2 ); }  // end catch

	}  // end actionPerformed()

		   // end class SegyCompressDialog
}
