/*
 * Builds a modal dialog where the user picks a mode, a format with options, a path and a name for
 * importing a project, and turns those choices into an ImportSettingsAction without running it.
 * The constructor lays out the widgets and shows the dialog. Because the dialog is
 * application-modal, the constructor blocks until OK or Cancel disposes it. actionPerformed checks
 * the input through validateInput and, on OK, fills importAction with keyed string parameters, so
 * importAction holds the outcome once the constructor returns.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.ImportSettingsAction;
import com.BrasaLin.Windows.Refraction.ControlFlags;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.LabeledSelectorPanel;
import com.BrasaLin.Windows.Shared.OptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportProjectDialog extends JDialog implements java.awt.event.ActionListener, GenericObjectListener.Listener
{
	/**
	 * Label, layout and parameter-key text all comes from this table, which the static block fills
	 * before any instance field initializer reads it.
	 */
	private final static String STRINGS[];

	//decodes the string table at class load
	static
	{
		// Holds fourteen entries, and count advances by one for each decoded chunk.
		String[] decoded=new String[14];
		int count=0;
		String encoded="";
		int encodedLength="".length();
		// The first chunk's length is preset here, and each later chunk is preceded by one
		// character that gives its length.
		char chunkLength='\t';
		int position=-1;
		outer:
		while (true)
		{
			// The first encoded section uses seed 48, and the second section, entered after the
			// first runs out, uses seed 36 with phase 0 so that finishing it publishes the table.
			int seed=48;
			position++;
			String chunk=encoded.substring(position,position+chunkLength);
			int nextPhase=-1;
			while (true)
			{
				int phase=nextPhase;
				char[] chars=chunk.toCharArray();
				int charCount=chars.length;
				int chunkSeed=seed;
				int index=0;
				while (true)
				{
					if (charCount<=index)
					{
						String value=new String(chars).intern();
						switch (phase)
						{
							case 0:
								decoded[count++]=value;
								// Moving position past the chunk lands it on the next length
								// character; continue outer then steps one further to the chunk
								// text.
								if ((position+=chunkLength)<encodedLength)
								{
									chunkLength=encoded.charAt(position);
									break;
								}
								STRINGS=decoded;
								break outer;
							default:
								decoded[count++]=value;
								if ((position+=chunkLength)<encodedLength)
								{
									chunkLength=encoded.charAt(position);
									continue outer;
								}
								encoded="";
								encodedLength="".length();
								chunkLength='\t';
								position=-1;
								break;
						}
						seed=36;
						position++;
						chunk=encoded.substring(position,position+chunkLength);
						nextPhase=0;
						break;
					}
					int key;
					// The key cycles through seven values by character index modulo 7, so index 8
					// uses the same key as index 1.
					switch (index%7)
					{
						case 0:
							key=82;
							break;
						case 1:
							key=120;
							break;
						case 2:
							key=72;
							break;
						case 3:
							key=34;
							break;
						case 4:
							key=45;
							break;
						case 5:
							key=39;
							break;
						default:
							key=112;
							break;
					}
					// Each character is XORed with the section seed combined with the cyclic key,
					// and since XOR undoes itself the same step encodes and decodes.
					chars[index]=(char)(chars[index]^(chunkSeed^key));
					index++;
				}
			}
		}
	}

	// widgets
	protected JButton okButton =			new JButton(STRINGS[1]);
	protected JButton cancelButton =		new JButton(STRINGS[9]);

	protected ControlFlags modeSelector = new ControlFlags(3,ControlFlags.Counter.Statics);
	protected FileChooserWidget pathSelector = new FileChooserWidget(true,false,2,STRINGS[2],this);
	protected JTextField nameField = new JTextField("");
	protected LabeledSelectorPanel formatSelector = new LabeledSelectorPanel(3,STRINGS[8]);
	protected OptionsPanel optionsPanel = new OptionsPanel(3);

	/**
	 * Stays null unless OK passes validation, and Cancel sets it back to null, so a null here
	 * means nothing should be imported.
	 */
	public ImportSettingsAction importAction=null;

///////////////////////////////////////////////////////////////////////////////////////
//	builds and shows the dialog
///////////////////////////////////////////////////////////////////////////////////////
	public ImportProjectDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget content=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			content.addComponent(modeSelector,0);
			
			LinearLayoutWidget formatRow=content.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null,0);
			formatRow.addComponent(formatSelector,10);
			formatRow.addComponent(optionsPanel,10);

			content.addComponent(pathSelector,0);
			
			content.addHorzPair(new JLabel(STRINGS[6]),0,nameField,10);
			
			
			//buttons
			LinearLayoutWidget buttons=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			buttons.addComponent(okButton,0);
			buttons.addComponent(cancelButton,0);
			
			//add event handlers
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			//fill the remaining space
			buttons.addStretch(10);
			
			//add content and buttons
			getContentPane().add(content,STRINGS[5]);
			getContentPane().add(buttons,STRINGS[10]);
			// Application modality makes setVisible below block the calling thread until the
			// dialog is hidden or disposed.
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setSize(650,400);
			setTitle(STRINGS[3]);
			setLocationRelativeTo(null);

			setVisible(true);
			requestFocus();
			
			// Runs only after setVisible returns, that is, after the dialog has been closed.
			validateInput();
		}
		
    	catch (Exception e)
         { ExceptionMonitor.add(e); }
	}
	
//////////////////////////////////////////////////////////////////////////////
//	shows the dialog again
//////////////////////////////////////////////////////////////////////////////
	public void showDialog()
	{
		try
		{
	    	//show the dialog
			setVisible(true);
			requestFocus();
		
			//validate user input
			validateInput();
		}
		
    	catch (Exception e)
         { ExceptionMonitor.add(e); }

	}

///////////////////////////////////////////////////////////////////////////////////////
//	validate user input
//
//	returns true if everything is ok
///////////////////////////////////////////////////////////////////////////////////////
	protected boolean validateInput()
	{
		boolean returncode=true;

		try
		{
			// Rejects the input before any path check when the mode control reports an invalid
			// state.
			if (!modeSelector.isValid()) return false;

			String displacementPath=pathSelector.path();
			// The chosen path must exist on the file system, or OK does nothing and the dialog
			// stays open.
			if (!Tools_FileSystem.exists_path(displacementPath)) return false;
		
			return returncode;
			
		} catch (Exception e)
		{ ExceptionMonitor.add(e); return false; }	
	}
	
///////////////////////////////////////////////////////////////////////////////////////
//	GenericObjectListener callback, nothing to do here
///////////////////////////////////////////////////////////////////////////////////////
	public void handleGenericObjectListener(Object sender,Object source)
	{
		{}
	}

///////////////////////////////////////////////////////////////////////////////////////
//	returns the selected mode
///////////////////////////////////////////////////////////////////////////////////////
	public String selectedMode()
	{
		return modeSelector.value();
	}
	
///////////////////////////////////////////////////////////////////////////////////////
//	handles the OK and Cancel buttons
///////////////////////////////////////////////////////////////////////////////////////	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		try
		{
			if (e.getSource()==okButton)
			{
				if (!validateInput()) return;
				
				importAction=new ImportSettingsAction();
				
				// The project path comes from shared application data, not from anything the user
				// entered in this dialog.
				String trueProjectPath=SharedApplicationData.staticsProjectPath();
				
				// Every value is stored as a string under a key taken from the table, so the
				// import action reads them back by those same keys.
				importAction.parameters.string_put(STRINGS[4],nameField.getText());
				importAction.parameters.string_put(STRINGS[11],trueProjectPath);
				importAction.parameters.string_put(STRINGS[13],modeSelector.value());
				importAction.parameters.string_put(STRINGS[12],formatSelector.selection());
				importAction.parameters.string_put(STRINGS[7],optionsPanel.options());
				importAction.parameters.string_put(STRINGS[0],pathSelector.path());

				// Disposing ends the modal wait, so the constructor or showDialog returns with
				// importAction already set.
				this.dispose();
			}
			
			
			// Checked separately from OK, and returning here leaves importAction null so the
			// caller sees a cancelled import.
			if (e.getSource()==cancelButton) { importAction=null; this.dispose(); return; }
		}
		catch (Exception exception)
		{ ExceptionMonitor.add(exception); }
	}

}
