package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class VelocityEntryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	// Encoded texts of the dialog.
	private static final String[] texts;
	
	static
	{
		String[] decoded = new String[11];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u001b';
		int key = 84;
		boolean lastChunk = false;
		int position = 0;
		while (true)
		{
			// Decode the next part.
			char[] chars = data.substring(position, position + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 3;
						break;
					case 1:
						mask = 106;
						break;
					case 2:
						mask = 39;
						break;
					case 3:
						mask = 22;
						break;
					case 4:
						mask = 46;
						break;
					case 5:
						mask = 110;
						break;
					default:
						mask = 89;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			// Move to the next part, or to the next chunk.
			position += partLength;
			if (position < dataLength)
			{
				partLength = data.charAt(position);
				position++;
				continue;
			}
			if (lastChunk)
				break;
			data = "";
			dataLength = data.length();
			partLength = '"';
			key = 41;
			position = 0;
			lastChunk = true;
		}
		texts = decoded;
	}
	
	// Controls.
	protected JButton closeButton = new JButton(texts[8]);
	
	// Edit variables.
	protected ArrayList<JButton> rowButtons = new ArrayList<JButton>();
	protected ArrayList<JTextField> valueFields = new ArrayList<JTextField>();
	
	//------------------------------------------------------------------------------
	
	/**
	* Presents the velocity entry dialog.
	*/
	public VelocityEntryDialog()
	{
		try 
		{
			// Create the layout.
			getContentPane().setLayout(new BorderLayout());
			
			// Get the sensor count.
			int sensorCount = RefractionProject.getInstance().getSurvey().getGeometry().getSensorCount();
			
			// Create the grid layout for the sensors.
			GridLayoutWidget mainWidget = new GridLayoutWidget(3); // Label, Field, and Button.
			
			// Loop for all sensors.
			for (int index = 1; index <= sensorCount; index++)
			{
				// Create the label, field, and button.
				String labelText = String.format(texts[7], index);
				JTextField valueField = new JTextField(texts[2]);
				JButton rowButton = new JButton(texts[3]);
				
				// Register the button and field.
				rowButton.addActionListener(this);
				rowButtons.add(rowButton);
				valueFields.add(valueField);
				
				// Add the label, field, and button.
				mainWidget.addComponent( new JLabel(labelText), index - 1, 0, 1.0, 0.0 );
				mainWidget.addComponent( valueField, index - 1, 1, 1.0, 2.0 );
				mainWidget.addComponent( rowButton, index - 1, 2, 1.0, 0.0 );
			}
			
			// Create the control panel with the close button.
			LinearLayoutWidget controlWidget = new LinearLayoutWidget(Direction.Horizontal, 3, null);
			controlWidget.addStretch(10);
			controlWidget.addComponent(closeButton, 0);
			controlWidget.addStretch(10);
			closeButton.addActionListener(this);
			
			// Add the widgets.
			getContentPane().add(mainWidget, texts[6]);
			getContentPane().add(controlWidget, texts[5]);
			
			// Set the actual settings.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			this.pack();
			this.setSize(this.getSize().width + 100, this.getSize().height);
			this.setTitle(texts[1]);
			this.setLocationRelativeTo(null); // center on screen
			this.setVisible(true);
			this.requestFocus();
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	* Method to handle generic object listener event.
	*/
	@Override
	public void handleGenericObjectListener(Object caller, Object property)
	{
	}
	
	/**
	* Method to process the actions.
	* @param e is the action event.
	*/
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Get the project.
			RefractionProject project = RefractionProject.getInstance();
			
			for (int i=0; i<this.rowButtons.size(); i++)
				if (e.getSource()==this.rowButtons.get(i))
				{
					// Get the velocity.
					double velocity = Tools_Widget.extractDouble(this.valueFields.get(i), 2000.0, 10.0, 50000.0);
					String columnName = Pecos.getColNameVel(i + 1);
					
					// Pass the velocity to the project.
					String text = String.format(texts[10], columnName, velocity);
					project.getLog().append(text);
					
					text = String.format(texts[0], columnName, velocity);
					project.getLog().append(text);
					
					// Refresh.
					project.refresh();
					
					// Append the velocity to the history.
					History history = project.getProjectData().getHistory();
					history.addWithTime(texts[9]);
					history.add(columnName + texts[4] + Double.toString(velocity));
				}
			
			// Process user input based on the source.
			if (e.getSource() == this.closeButton)
				this.dispose();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	} // actionPerformed
} // class VelocityEntryDialog
