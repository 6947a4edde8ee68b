/*
 * A modal dialog that collects a geometry project name, three dimensions and a type choice, then
 * saves them as a new project through GeometryLoader. Each edit or event from the name field, the
 * dimension fields or the buttons runs refreshStatus, which shows the first failing check and
 * enables OK only when all checks pass. OK runs saveGeometry, sets accepted and disposes the
 * dialog; Cancel clears accepted. Callers run showDialog, which blocks while the dialog is open,
 * then read accepted and projectName, as GeometryListWidget does.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.DataFlags;
import com.BrasaLin.Windows.Shared.LabeledTextField;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class NewGeometryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * Project name input; its events are routed to handleGenericObjectListener so that every name
	 * change re-runs refreshStatus.
	 */
	protected DataFlags projectNameField = new DataFlags(3, DataFlags.FlagSet.Geometry);

	protected JButton okButton, cancelButton;
	protected LabeledTextField widthField, heightField, depthField;
	protected JLabel statusLabel = new JLabel(strings[21], SwingConstants.CENTER);
	protected ModeSelectorWidget typeSelector;

    /**
     * Set to true only by the OK button and to false only by Cancel; closing the window through
     * its frame hides the dialog without touching it.
     */
    public boolean accepted = false;
	/**
	 * Filled by saveGeometry from the name field before the project is written, so it is valid for
	 * callers only after OK.
	 */
	public String projectName;

	public NewGeometryDialog(java.awt.Frame owner)
	{
		// The third argument makes the dialog modal, which is why showDialog blocks until the
		// dialog is closed.
		super(owner, strings[2], true);

		try
		{
			LinearLayoutWidget mainPanel = LinearLayoutWidget.vert(0, null);

			mainPanel.addComponent(projectNameField, 0);
			projectNameField.flagSet = DataFlags.FlagSet.Geometry;
			projectNameField.getEvents().addListener(this);

			GridLayoutWidget parameterPanel = mainPanel.createGridLayoutWidget(3, strings[4], 0);			
            widthField = new LabeledTextField(parameterPanel, 0, strings[14], this);
            heightField = new LabeledTextField(parameterPanel, 1, strings[11], this);
            depthField = new LabeledTextField(parameterPanel, 2, strings[13], this);

			typeSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Horizontal, strings[16], strings[0], strings[10]);
			mainPanel.addComponent(typeSelector, 0);
			
			LinearLayoutWidget buttonPanel = mainPanel.createHorizontal(0, null, 0);
			okButton = buttonPanel.createButton(strings[8], this, 0);
			cancelButton = buttonPanel.createButton(strings[1], this, 0);
			buttonPanel.addComponent(statusLabel, 10);

			java.awt.BorderLayout dialogLayout = new java.awt.BorderLayout();
			getContentPane().setLayout(dialogLayout);

			getContentPane().add(mainPanel, strings[17]);
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			// Widens the packed size by 200 pixels and keeps the packed height.
			this.setSize(this.getSize().width + 200, this.getSize().height);
			this.setLocationRelativeTo(null);

			// Default dimension values are filled in after layout, so the first refreshStatus call
			// sees non-empty fields.
			widthField.textField.setText(strings[6]);
			heightField.textField.setText(strings[15]);
			depthField.textField.setText(strings[18]);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Checks run in a fixed order (name, width, height, depth) and the first failure sets the
	 * message and returns early, so only one problem is shown at a time.
	 */
	protected void refreshStatus()
	{
		try
		{
			// Starts from the failed state on every call so that a previous success cannot leave
			// OK enabled.
			statusLabel.setForeground(Color.red);
			okButton.setEnabled(false);

			if(!projectNameField.isReady())
			{
				statusLabel.setText(strings[7]);
				return;
			}

			if (!widthField.isValid())
			{
				statusLabel.setText(strings[19]);
				return;
			}

			if (!heightField.isValid())
			{
				statusLabel.setText(strings[5]);
				return;
			}

			if (!depthField.isValid())
			{
				statusLabel.setText(strings[12]);
				return;
			}

			// Reached only when every check passed.
			statusLabel.setText(strings[20]);
			statusLabel.setForeground(Color.blue);
			okButton.setEnabled(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void showDialog()
	{
		try
		{
			// Status is recomputed before showing so a reused dialog reflects its current field
			// contents.
			refreshStatus();
			setVisible(true);
			// Because setVisible blocks for a modal dialog, this runs only after the dialog has
			// been hidden or disposed.
			this.requestFocus();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object args)
	{
		try
		{
			refreshStatus();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void onItemChanged(java.awt.event.ItemEvent event)
	{
		try
		{
			refreshStatus();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	protected void saveGeometry()
	{
		// The hook array only decides whether the extra string and float requirements are applied
		// for the first type.
		RefractionProject[] pecosProcessDialogHooks = FieldDefinitionWidget.getCallbackHooks();
		
		try
		{
			projectName = projectNameField.getText();
			GeometryLoader pecosGeometry = new GeometryLoader(projectName);
			
			try
			{
				// Marks the saved parameters with the same Pecos.F value that GeometryListWidget
				// assigns to selectedInfo after a new project.
				pecosGeometry.getParameters().string_put(strings[3], Pecos.F);
				pecosGeometry.getParameters().string_put(strings[9], new java.util.Date().toString());

				pecosGeometry.setField(GeometryLoader.widthKey, widthField.textField.getText());
				pecosGeometry.setField(GeometryLoader.heightKey, heightField.textField.getText());
				pecosGeometry.setField(GeometryLoader.depthKey, depthField.textField.getText());

				// Index 0 of the type selector applies integer requirements to width and height
				// and a double requirement to depth; any other index applies string requirements
				// to width and height and a float requirement to depth.
				if(typeSelector.getSelectedIndex() == 0)
				{
					pecosGeometry.getField(GeometryLoader.widthKey).requireInt();
					pecosGeometry.getField(GeometryLoader.heightKey).requireInt();
					pecosGeometry.getField(GeometryLoader.depthKey).requireDouble();

					if (pecosProcessDialogHooks == null)
					{
						pecosGeometry.getField(GeometryLoader.widthKey).requireString();
						pecosGeometry.getField(GeometryLoader.heightKey).requireString();
						pecosGeometry.getField(GeometryLoader.depthKey).requireFloat();
					}
				}
				else
				{
					pecosGeometry.getField(GeometryLoader.widthKey).requireString();
					pecosGeometry.getField(GeometryLoader.heightKey).requireString();
					pecosGeometry.getField(GeometryLoader.depthKey).requireFloat();
				}

				// Parameters are saved before the loader is closed; any exception from these steps
				// is rethrown and then passed to ExceptionMonitor.
				pecosGeometry.saveParameters();
				pecosGeometry.close();
			}
			catch(Exception error)
			{
				throw logException(error);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent event)
	{
		try
		{
			// Re-run first so the button states match the current fields before either button is
			// handled.
			refreshStatus();

			if (event.getSource() == okButton)
			{
				saveGeometry();
				// Set after saveGeometry returns; saveGeometry reports its own exceptions to
				// ExceptionMonitor instead of throwing, so this line still runs when saving fails.
				accepted = true;
				dispose();
			}
			else if (event.getSource() == cancelButton)
			{
				accepted = false;
				dispose();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
   
   private static final String[] strings;

   // Decodes the string table used by this dialog.
   static
   {
	   String[] decoded = new String[22];
	   int count = 0;
	   String encoded = "";
	   int encodedLength = "".length();
	   char chunkLength = '\u0011';
	   int position = -1;
	   outer: while (true)
	   {
		   int seed = 87;
		   position++;
		   String chunk = encoded.substring(position, position + chunkLength);
		   int stage = -1;
		   while (true)
		   {
			   char[] chars = chunk.toCharArray();
			   int charCount = chars.length;
			   int index = 0;
			   while (true)
			   {
				   if (charCount <= index)
				   {
					   String value = new String(chars).intern();
					   switch (stage)
					   {
						   case 0:
							   decoded[count++] = value;
							   if ((position += chunkLength) < encodedLength)
							   {
								   chunkLength = encoded.charAt(position);
								   break;
							   }
							   strings = decoded;
							   break outer;
						   default:
							   decoded[count++] = value;
							   if ((position += chunkLength) < encodedLength)
							   {
								   chunkLength = encoded.charAt(position);
								   continue outer;
							   }
							   encoded = "";
							   encodedLength = "".length();
							   chunkLength = '\u0011';
							   position = -1;
							   break;
					   }
					   seed = 18;
					   position++;
					   chunk = encoded.substring(position, position + chunkLength);
					   stage = 0;
					   break;
				   }
				   int mask;
				   switch (index % 7)
				   {
					   case 0:
						   mask = 59;
						   break;
					   case 1:
						   mask = 18;
						   break;
					   case 2:
						   mask = 13;
						   break;
					   case 3:
						   mask = 17;
						   break;
					   case 4:
						   mask = 96;
						   break;
					   case 5:
						   mask = 7;
						   break;
					   default:
						   mask = 107;
						   break;
				   }
				   // Each character is XORed with seed XOR mask, where the mask cycles through
				   // seven values by index modulo 7; the second stage uses a different seed.
				   chars[index] = (char) (chars[index] ^ (seed ^ mask));
				   index++;
			   }
		   }
	   }
   }

   /**
    * Returns its argument unchanged, so throw logException(error) rethrows the same exception to
    * the enclosing catch.
    */
   private static Exception logException(Exception error) { return error; }

}
