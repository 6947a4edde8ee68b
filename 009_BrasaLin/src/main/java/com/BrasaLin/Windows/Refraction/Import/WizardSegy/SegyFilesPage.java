/*
 * A wizard page where the user picks SEG-Y files, with a status line below the list. Every change
 * to the file list, and every time the page is hidden, triggers validateInput. validateInput first
 * runs collectSegyFiles, which keeps only the paths that Segy reports as readable, adds their byte
 * counts to totalBytes, shows an error dialog for each rejected path, and writes the filtered list
 * back into the panel. The page is valid only if at least one file survives this filtering.
 * applyToOptions then hands the resulting names to the shared settings.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SegyFilesPage extends LinearLayoutWidget
	implements WizardPage, GenericObjectListener.Listener
{
	// data members
	protected SegyImportSettings options;
	/**
	 * Added with weight 10 while the status label gets 0, so the list takes the extra space.
	 */
	protected FileListPanel fileList = new FileListPanel( STRINGS[2] );
	protected JLabel statusLabel = new JLabel( " " );
	/**
	 * Summed as a double so that the total of many file sizes is not limited to the range of an
	 * int.
	 */
	protected double totalBytes = 0.0;

	public SegyFilesPage( SegyImportSettings settings )
	{
		super( Direction.Vertical, 3, null );
		try
		{
			options = settings;
			addComponent( fileList, 10 );
			addComponent( statusLabel, 0 );
			fileList.getFileListListener().addListener( this );

		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );

		}

	}

	// implement WizardPage methods
	@Override
	public GenericObjectListener getListener() { return null; }
	@Override
	public void onPageShow() {}
	@Override
	public void onPageHide() { try { validateInput(); } catch ( Exception ex ) { ExceptionMonitor.add( ex); } }

	// implement Listener methods
	public void handleGenericObjectListener( Object sender, Object data )
	{
		try
		{
			// Fires whenever the file list panel reports a change, so the status tracks each edit.
			validateInput();

		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );

		}

	}

	/**
	 * Rebuilds the file list from scratch by testing each current path with a new Segy reader.
	 */
	protected void collectSegyFiles()
	{
		RefractionProject[] layers = SegyImportSettings.getLayers();
		Segy segy;
		try
		{
			// Reset on every pass so that repeated validation does not add the same files' sizes
			// again.
			totalBytes = 0;
			ArrayList<String> list = new ArrayList<String>();
			for ( String path : fileList.getFileNames() )
			{
				segy = new Segy();
				segy.setFileName( path);
				if ( layers != null ) return;
				if ( segy.isFileOK() )
				{
					list.add( path );
					totalBytes += segy.fileByteCount();

				}
				else
				{
					// The dialog is modal, so each rejected file blocks the page until the user
					// dismisses it.
					JOptionPane.showMessageDialog( null, path + STRINGS[0], " ", JOptionPane.ERROR_MESSAGE );

				}

			}
			// Replaces the panel's contents with only the accepted paths, which drops rejected
			// files from the user's list.
			fileList.setFileNames( list, false );

		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );

		}

	}

	// implement WizardPage methods
	@Override
	public boolean validateInput()
	{
		try
		{
			collectSegyFiles();
			// The check runs after filtering, so a list made up only of unreadable files also
			// fails.
			if ( fileList.getFileNames().size() < 1 )
			{
				statusLabel.setForeground( Color.RED );
				statusLabel.setText( STRINGS[1] );
				return false;

			}
			statusLabel.setForeground( Color.BLUE );
			statusLabel.setText( STRINGS[3] );
			return true;

		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
			// An exception counts as invalid input, and the status label may keep its previous
			// text.
			return false;

		}

	}

	@Override
	public void applyToOptions()
	{
		try
		{
			// Uses the filtered names, provided that validateInput has run since the list last
			// changed.
			options.fileList = fileList.getFileNames();

		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );

		}

	}

	// private static data members
	private static final String[] STRINGS;
	// decode the string table
	static {
		// Fills STRINGS once, at class initialization; this finishes before the fileList
		// initializer uses an entry from it.
		String[] decoded = new String[4];
		int count = 0;
		String s = "";
		int length = "".length();
		char key = (char) 26;
		int pos = -1;
		outer:
		while ( true ) {
			int seed = 50;
			pos++;
			String string = s.substring( pos, pos + key );
			int mode = -1;
			while ( true ) {
				char[] cArray = string.toCharArray();
				for ( int j = 0; j < cArray.length; j++ ) {
					int mask;
					switch ( j % 7 ) {
					case 0:
						mask = 118;
						break;
					case 1:
						mask = 22;
						break;
					case 2:
						mask = 118;
						break;
					case 3:
						mask = 37;
						break;
					case 4:
						mask = 90;
						break;
					case 5:
						mask = 38;
						break;
					default:
						mask = 18;
						break;
					}
					cArray[j] = (char) ( cArray[j] ^ ( seed ^ mask ) );
				}
				string = new String( cArray ).intern();
				switch ( mode ) {
				case 0:
					decoded[count ++] = string;
					if ( ( pos += key ) < length ) {
						key = s.charAt( pos );
						break;
					}
					break outer;
				default:
					decoded[count ++] = string;
					if ( ( pos += key ) < length ) {
						key = s.charAt( pos );
						continue outer;
					}
					s = "";
					length = "".length();
					key = (char) 20;
					pos = -1;
					break;
				}
				seed = 4;
				pos++;
				string = s.substring( pos, pos + key );
				mode = 0;
			}

		}
		STRINGS = decoded;

	}

}
