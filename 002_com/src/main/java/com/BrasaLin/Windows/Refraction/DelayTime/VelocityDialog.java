package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/*
 * Dialog for overriding the velocity values of the velocity columns.
 * A close button closes the dialog, while the button next to each text
 * field applies the contents of the text field to the velocity column.
 * Velocities must be in the range: [10,50000].
 */
public class VelocityDialog extends JDialog implements ActionListener, GenericObjectListener.Listener 
{	
	/* Variables */
	protected JButton closeButton;
	protected ArrayList<JTextField> valueFields;
	protected ArrayList<JButton> rowButtons;
	
	/* Constructor */
	public VelocityDialog()
	{
		super();
		
		this.closeButton = new JButton(strings[8]);
		this.rowButtons = new ArrayList<>();
		
		this.valueFields = new ArrayList<JTextField>();
		try {
			this.getContentPane().setLayout(new BorderLayout());		
			RefractionSession app = RefractionSession.getInstance();
			int rowCount = app.getModel().getTable().getRowCount();
						
			// Fill the grid layout
			GridLayoutWidget grid = new GridLayoutWidget(3);
			for (int i=1; i<=rowCount; ++i) {
				
				int row = i-1;
				String labelString = String.format(strings[2], i);
		
				JTextField valueField = new JTextField(strings[6]);
				JButton rowButton = new JButton(strings[9]);
				rowButton.addActionListener(this);
							
				this.rowButtons.add(rowButton);
				this.valueFields.add(valueField);
				
				// Add widgets to the grid
				grid.addComponent(new JLabel(labelString), row, 0, 1.0, 0.0);
				grid.addComponent(valueField, row, 1, 1.0, 2.0);
				grid.addComponent(rowButton, row, 2, 1.0, 0.0);				
			}
			
			// Add close button	
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addStretch(10);
			buttonLayout.addComponent(closeButton, 0);
			buttonLayout.addStretch(10);
			closeButton.addActionListener(this);
			
			// Add to main dialog
			this.getContentPane().add(grid, strings[1]);
			this.getContentPane().add(buttonLayout, strings[10]);
			
			// Finalize dialog
			this.setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);				
			this.pack();
			this.setSize(this.getSize().width+100, this.getSize().height);
			this.setTitle(strings[4]);
			this.setLocationRelativeTo(null);				
			this.setVisible(true);				
			this.requestFocus();						
		} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
    }
    
	@Override
	public void handleGenericObjectListener(Object sender, Object msg) {          	   
    }
	
	/** Handle the close and row button pushes. */
	@Override
    public void actionPerformed(ActionEvent e)
    {    	 
        try {
        	RefractionSession app = RefractionSession.getInstance();
        										
			for ( int i=0; i<rowButtons.size(); ++i ) {					
				if (e.getSource() != rowButtons.get(i))
					continue;
				// If here, row <i> was the row that the button was pushed on
				
				// Extract the velocity and report it to the status log
				double velocity = Tools_Widget.extractDouble(this.valueFields.get(i), 2000., 10., 50000.);
				String colName = Pecos.getColNameVel(i+1);
				String s1 = String.format(strings[5], colName, velocity);
				app.getStatusLog().add(s1);
				String s2 = String.format(strings[3], colName, velocity);
				app.getStatusLog().add(s2);
									
				// Recalculate
				app.recalculate();
				
				// Record the velocity change in the history
				History History = app.getWorkspace().getHistory();
				History.addWithTime(strings[0]);
				History.add(colName + strings[7] + Double.toString(velocity));
			}				
							
			// If the close button was pushed, close dialog
	        if (e.getSource() == closeButton) this.dispose();
   		} 
   		catch (Exception ex) {
   			ExceptionMonitor.add(ex);
   		}
	}
	
	private static final String[] strings;
	static {
		String[] decoded = new String[11];
		int count = decodeBlock("", '"', 98, decoded, 0);
		decodeBlock("", '\u0005', 33, decoded, count);
		strings = decoded;
	}

	/* Decodes a packed block of strings into target, starting at index.
	 * Every entry after the first is preceded by a character holding its length. */
	private static int decodeBlock(String packed, int length, int key, String[] target, int index)
	{
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] ^= (char) (key ^ mask(i % 7));
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length())
				return index;
			length = packed.charAt(pos++);
		}
	}

	private static int mask(int position)
	{
		switch (position) {
			case 0: return 113;
			case 1: return 48;
			case 2: return 125;
			case 3: return 103;
			case 4: return 54;
			case 5: return 95;
			default: return 95;
		}
	}
}
