/*
 * Shows a modal dialog for importing statics from a single file: the user picks a mode, a format
 * with options, and a file. On OK, validateInput checks the mode and that the file exists, then a
 * GridImportAction is filled with keyed string parameters and run at once through an ActionRunner
 * before the dialog closes. Cancel just closes the dialog. Everything happens inside the
 * constructor's modal wait, so no result is handed back to the caller.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.Action.Import.GridImportAction;
import com.BrasaLin.Windows.Refraction.ControlFlags;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.LabeledSelectorPanel;
import com.BrasaLin.Windows.Shared.OptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ImportStaticsDialog extends JDialog implements java.awt.event.ActionListener, GenericObjectListener.Listener
{
	/**
	 * Filled once by the static block, and the button and selector field initializers below index
	 * into it.
	 */
	private final static String STRINGS[];

	//decodes the string table at class load
	static
	{
		// Has room for twelve decoded entries, one per chunk.
		String[] decoded=new String[12];
		int count=0;
		String encoded="";
		int encodedLength="".length();
		// Gives the first chunk's length, and later chunk lengths are read from the character just
		// before each chunk.
		char chunkLength='\r';
		int position=-1;
		outer:
		while (true)
		{
			// Seed for the first encoded section, and the second section switches to seed 44 and
			// phase 0, where finishing the last chunk stores the table.
			int seed=61;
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
						seed=44;
						position++;
						chunk=encoded.substring(position,position+chunkLength);
						nextPhase=0;
						break;
					}
					int key;
					// Picks one of seven keys by character index modulo 7, which repeats every
					// seven characters.
					switch (index%7)
					{
						case 0:
							key=66;
							break;
						case 1:
							key=27;
							break;
						case 2:
							key=62;
							break;
						case 3:
							key=80;
							break;
						case 4:
							key=18;
							break;
						case 5:
							key=3;
							break;
						default:
							key=109;
							break;
					}
					// Applies the XOR of the section seed and the cyclic key to each character,
					// which reverses an identical encoding step.
					chars[index]=(char)(chars[index]^(chunkSeed^key));
					index++;
				}
			}
		}
	}

	// widgets
	protected JButton okButton =			new JButton(STRINGS[0]);
	protected JButton cancelButton =		new JButton(STRINGS[2]);

	/**
	 * Left unset until the constructor creates it, so it is null if construction fails before that
	 * point.
	 */
	protected FileChooserWidget pathSelector;
	protected ControlFlags modeSelector = new ControlFlags(3,ControlFlags.Counter.Statics);
	protected LabeledSelectorPanel formatSelector = new LabeledSelectorPanel(3,STRINGS[6]);
	protected OptionsPanel optionsPanel = new OptionsPanel(3);
	
///////////////////////////////////////////////////////////////////////////////////////
//	builds and shows the dialog
///////////////////////////////////////////////////////////////////////////////////////
	public ImportStaticsDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget content=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			content.addComponent(modeSelector,0);
			
			// Created here and not in a field initializer, and it must exist before validateInput
			// or actionPerformed call path on it.
			pathSelector=new FileChooserWidget(false,3,STRINGS[7],this);
			content.addComponent(pathSelector,0);
			
			LinearLayoutWidget formatRow=content.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null,0);
			formatRow.addComponent(formatSelector,10);
			formatRow.addComponent(optionsPanel,10);
			
			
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
			getContentPane().add(content,STRINGS[3]);
			getContentPane().add(buttons,STRINGS[4]);
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			// Pack computes the natural height of the layout, and the next line then fixes the
			// width at 650 while keeping that height.
			pack();
			setSize(650,getSize().height);
			setTitle(STRINGS[5]);
			setLocationRelativeTo(null);
			// The dialog is application-modal, so this call blocks until OK or Cancel disposes it.
			setVisible(true);
			requestFocus();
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
		try
		{
			// An invalid mode rejects the input before the file system is consulted.
			if (!modeSelector.isValid()) return false;

			// Requires an existing file rather than any path, so choosing a directory keeps OK
			// from proceeding.
			if (!Tools_FileSystem.exists_file(pathSelector.path())) return false;

			return true;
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
				
				ActionRunner runner=new ActionRunner();
				
				GridImportAction action=new GridImportAction();

				// The target statics project path comes from shared application data rather than
				// from the dialog.
				String staticsPath=SharedApplicationData.staticsProjectPath();
				action.parameters.string_put(STRINGS[1],staticsPath);

				// Keys come from the string table, and values are the current widget selections as
				// strings.
				action.parameters.string_put(STRINGS[9],modeSelector.value());
				action.parameters.string_put(STRINGS[0xA],formatSelector.selection());
				action.parameters.string_put(STRINGS[0xb],optionsPanel.options());
				action.parameters.string_put(STRINGS[8],pathSelector.path());

				// The action is run before the dialog is disposed, so any work it does
				// synchronously happens while the dialog is still open.
				runner.run(action);

				this.dispose();
			}
			
			
			// Cancel runs no action and just disposes the dialog, which ends the modal wait.
			if (e.getSource()==cancelButton) { this.dispose(); return; }
		}
		catch (Exception exception)
		{ ExceptionMonitor.add(exception); }
	}

}
