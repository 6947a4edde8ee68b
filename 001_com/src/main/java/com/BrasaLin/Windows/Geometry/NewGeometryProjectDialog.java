/*
 * Collects a project name, three text labels and an option choice in a modal dialog, then builds
 * and saves a new geometry document from them. The name widget and the input rows report changes
 * back to this dialog, and each report re-runs the validation that enables or disables OK. A
 * caller calls showDialog, which blocks until OK or Cancel disposes the window, and then reads
 * accepted and projectName. On OK the document gets its type and creation time, three traces named
 * from the inputs, and the chosen option before it is committed and closed.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryDocument;
import com.BrasaLin.Windows.Refraction.LocalizedStrings;
import com.BrasaLin.Windows.Shared.OffsetSelector;
import com.BrasaLin.Windows.Shared.TextInputRow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class NewGeometryProjectDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected LocalizedStrings nameWidget = new LocalizedStrings(3, LocalizedStrings.Mode.Geometry);
	
	protected JButton okButton;
	protected JButton cancelButton;	
	protected TextInputRow firstInput;
	protected TextInputRow secondInput;
	protected TextInputRow thirdInput;
	/**
	 * Instance field initializers run after the static block, so the string table is already
	 * filled when this label is built.
	 */
	protected JLabel statusLabel = new JLabel(strings[18], SwingConstants.CENTER);
	protected OffsetSelector optionSelector;
	
	/**
	 * Set true on OK and false on Cancel; closing the window hides it without changing this, so
	 * the value from the previous showing remains.
	 */
	public boolean accepted = false;
	/**
	 * Filled only in createProject, from the name widget, before the document is created.
	 */
	public String projectName;
	
	private static final String[] strings;

	// Decodes the encoded string table.
	static
	{
		String[] decoded = new String[22];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u001e';
		int position = -1;
		outer: while (true)
		{
			int key = 32;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true)
				{
					if (chars.length <= index)
					{
						String text = new String(chars).intern();
						switch (stage)
						{
							case 0:
								decoded[count++] = text;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = text;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								dataLength = ""
										.length();
								chunkLength = '\u0013';
								position = -1;
								break;
						}
						key = 80;
						position++;
						chunk = data.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 22;
							break;
						case 1:
							mask = 35;
							break;
						case 2:
							mask = 120;
							break;
						case 3:
							mask = 46;
							break;
						case 4:
							mask = 22;
							break;
						case 5:
							mask = 103;
							break;
						default:
							mask = 126;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public NewGeometryProjectDialog(Frame parentFrame)
	{
		// The dialog is modal, so setVisible(true) in showDialog does not return until the dialog
		// is disposed or hidden.
		super(parentFrame, strings[16], true);
		
		try {
		LinearLayoutWidget entire = LinearLayoutWidget.vert(0, null);
		entire.addComponent(nameWidget, 0);
		nameWidget.mode = LocalizedStrings.Mode.Geometry;
		// Registering here makes every name change reach handleGenericObjectListener and so
		// re-validate the OK button.
		nameWidget.getListeners().addListener(this);

		// Three-row grid; the input rows below take rows 0, 1 and 2 in order.
		GridLayoutWidget grid = entire.createGridLayoutWidget(3, strings[3], 0);
		firstInput = new TextInputRow(grid, 0, strings[21], this);
		secondInput = new TextInputRow(grid, 1, strings[5], this);
		thirdInput = new TextInputRow(grid, 2, strings[8], this);		
		// Three choices; createProject only tests whether the selected index is 0 or not.
		optionSelector = new OffsetSelector(LinearLayoutWidget.Direction.Horizontal, strings[1], strings[17], strings[20]);
		entire.addComponent(optionSelector, 0);              
		
		LinearLayoutWidget horizontal = entire.createHorizontal(0, null, 0);
		okButton = horizontal.createButton(strings[13], this, 0);
		cancelButton = horizontal.createButton(strings[10], this, 0);		
		horizontal.addComponent(statusLabel, 10);
			
		// Assemble.
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(entire, strings[4]);
								
		// Layout.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		// Widens the packed size by 200 pixels and keeps its height, so a packed width of 300
		// becomes 500.
		setSize(getSize().width + 200, getSize().height); // Width + Height.
		setLocationRelativeTo(null);
		
		// Attempt default values.
		firstInput.textField.setText(strings[11]);
		secondInput.textField.setText(strings[14]);
		thirdInput.textField.setText(strings[9]);
		
		} catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end constructor
	
	/**
	 * Starts from the disabled, red state and checks the name, then each input in order; the first
	 * failure sets its message and returns, so only one problem is shown at a time. Only when all
	 * four checks pass is OK enabled and the text shown in blue.
	 */
	protected void updateOkState()
	{
		try {
		statusLabel.setForeground(Color.RED);  
		okButton.setEnabled(false);
		
		// Project name?
		if (!nameWidget.hasValidName())
		{
			statusLabel.setText(strings[12]);
			return;
		}

		// Labels entered?
		if (!firstInput.hasText())
		{
			statusLabel.setText(strings[2]);
			return;
		}
		if (!secondInput.hasText())
		{
			statusLabel.setText(strings[7]);
			return;
		}
		if (!thirdInput.hasText())
		{
			statusLabel.setText(strings[0]);
			return;
		}
		
		statusLabel.setText(strings[19]);
		statusLabel.setForeground(Color.BLUE);
		okButton.setEnabled(true);
		} catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end updateOkState()
	
	public void showDialog()
	{
		try {
		// Runs before setVisible because the modal call blocks, so the button state must be
		// correct before the dialog appears.
		updateOkState();	    
		this.setVisible(true);
		this.requestFocus();
		} catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end showDialog()

	@Override
	public void handleGenericObjectListener(Object broadcaster, Object value)
	{
		try {
		updateOkState(); 
	    } catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end handleGenericObjectListener()
	
	public void onItemStateChanged(ItemEvent trigger)
	{
		try {
		updateOkState();
        } catch (Exception e) { ExceptionMonitor.add(e); } 		
	} //end onItemStateChanged()	

	protected void createProject()
	{
		try {       
		
		// Name.
		projectName = nameWidget.getProjectName();
		
		// Open data file.
		GeometryDocument data = new GeometryDocument(projectName);
		
		// Settings.
		data.settings().string_put(strings[6], Pecos.G);
		
		// Stored as Date.toString text in local time, not as a numeric timestamp.
		Date dateobj = new Date();
		data.settings().string_put(strings[15], dateobj.toString());
		
		// Create traces.
		data.createTrace(GeometryDocument.FIRST_TRACE, firstInput.textField.getText());
		data.createTrace(GeometryDocument.SECOND_TRACE, secondInput.textField.getText());
		data.createTrace(GeometryDocument.THIRD_TRACE, thirdInput.textField.getText());

		// Selected option.
		int offset = optionSelector.selectedIndex();
		// The two conditions are opposites, so exactly one branch runs; in each, the third trace
		// gets the ToLast form of the option.
		if (offset == 0)
		{
		  data.trace(GeometryDocument.FIRST_TRACE).applyFirstOption();
		  data.trace(GeometryDocument.SECOND_TRACE).applyFirstOption();
		  data.trace(GeometryDocument.THIRD_TRACE).applyFirstOptionToLast();
		} //end if

		if (offset != 0)
		{
		  data.trace(GeometryDocument.FIRST_TRACE).applySecondOption();
		  data.trace(GeometryDocument.SECOND_TRACE).applySecondOption();
		  data.trace(GeometryDocument.THIRD_TRACE).applySecondOptionToLast();		  
		} //end if

		// Done.
		data.commit();
		data.close();
	    } catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end createProject()
	
	@Override
	public void actionPerformed(ActionEvent trigger)
	{		
		try {
		// Re-validates on every action event, so OK can only have been pressed while it was
		// enabled and all checks passed.
		updateOkState();
		
		// Ok.
		if (trigger.getSource() == okButton)
		{
			createProject();
			accepted = true;
			
			// Disposing ends the blocking setVisible call in showDialog, so the caller resumes and
			// can read accepted and projectName.
			this.dispose();
			return;
		}
		
		// Cancel.
		if (trigger.getSource() == cancelButton)
		{
			accepted = false;
			
			this.dispose();
			return;
		}
	    } catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end actionPerformed()
} //end class
