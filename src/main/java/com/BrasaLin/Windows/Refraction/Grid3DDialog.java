package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * This dialog box allows the user to change 3D grid parameters.
 *
 */
public class Grid3DDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	// Description:
	//   Constructor for the Grid3DDialog object.
	// Input:
	//   grid3D      The 3D grid object
	//   angle       The angle
	//   ox          The x coordinate of the origin
	//   oy          The y coordinate of the origin
	// Output:
	//   None.
	public Grid3DDialog(Grid3D_Conversion grid3D, double angle, double ox, double oy)
	{
		// The angle field is read back as degrees when the changes are applied, so callers pass
		// the angle in degrees; the grid stores radians. A failure during setup is only logged,
		// and the dialog is then never shown.
		try
		{
			// Save the objects.
			m_grid = grid3D;

			// Layout the dialog.
			getContentPane().setLayout(new BorderLayout());

			// Create the grid layout.
			GridLayoutWidget grid = new GridLayoutWidget(3, null);

			// Fill the text fields.
			m_textAngle.setText(Tools_Strings.getString(angle, 2));
			m_textOriginX.setText(Tools_Strings.getString(ox, 1));
			m_textOriginY.setText(Tools_Strings.getString(oy, 1));
			// The bin sizes come from the grid itself, while the angle and origin come from the
			// arguments.
			m_textSizeInline.setText(Tools_Strings.getString(m_grid.inlineBinSize(), 2));
			m_textSizeCrossline.setText(Tools_Strings.getString(m_grid.crosslineBinSize(), 2));

			// Create the labels and editable fields.
			int row = 0;
			grid.createLabel("Inline angle", row, 0);
			grid.addComponent(m_textAngle, row, 1, 1.0, 10.0);
			row++;

			grid.createLabel("X Origin", row, 0);
			grid.addComponent(m_textOriginX, row, 1, 1.0, 10.0);
			row++;

			grid.createLabel("Y Origin", row, 0);
			grid.addComponent(m_textOriginY, row, 1, 1.0, 10.0);
			row++;

			grid.createLabel("Inline bin size", row, 0);
			grid.addComponent(m_textSizeInline, row, 1, 1.0, 10.0);
			row++;

			grid.createLabel("Crossline bin size", row, 0);
			grid.addComponent(m_textSizeCrossline, row, 1, 1.0, 10.0);
			row++;

			// Create the buttons.
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addComponent(m_btnOK, 0);
			bottom.addComponent(m_btnCancel, 0);
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
			bottom.addStretch(10);

			// Place the grid and the button panel on the dialog.
			getContentPane().add(grid, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			// Format the dialog.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing from the window frame disposes the dialog without applying anything, the
			// same as Cancel.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			setTitle("Define the 3D grid");
			setLocationRelativeTo(null);
			// The dialog is application-modal, so this call blocks until the dialog is disposed.
			setVisible(true);
			requestFocus();

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

/////////////////////////////////////////////
// Virtual functions inherited from GenericObjectListener.Listener interface.
/////////////////////////////////////////////
	// Description:
	//   This is a place for derived classes to handle any broadcaster messages.
	// Input:
	//   sender The broadcaster.
	//   data   The data associated with the message.
	// Output:
	//   None.
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		// Nothing done here.
	}
/////////////////////////////////////////////
// Overridden functions inherited from ActionListener interface.
/////////////////////////////////////////////
	// Description:
	//   Update on button actions.
	// Input:
	//   e The event
	// Output:
	//   None.
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Update the 3D grid using the user input.
			if (e.getSource() == m_btnOK)
			{
				// Get the angle.
				double az = m_grid.inlineAngle()*180/Math.PI;
				// The stored radians are converted to degrees for the fallback and back again
				// after reading. For example, an entry of 45 is stored as 0.7854 rad.
				az = Tools_Widget.extractDouble(m_textAngle, az, -360, 360);
				m_grid.setInlineAngle(az*Math.PI/180);

				// Get the size.
				double sx = Tools_Widget.extractDouble(m_textSizeInline, m_grid.inlineBinSize(), 10, 2000);
				// Each size is bounded to 10–2000 and falls back to its own current value. The
				// inline and crossline sizes can therefore differ.
				double sy = Tools_Widget.extractDouble(m_textSizeCrossline, m_grid.crosslineBinSize(), 10, 2000);
				m_grid.setBinSize(sx, sy);

				// Get the origin.
				double ox = Tools_Widget.extractDouble(m_textOriginX, m_grid.originX(), -Double.MAX_VALUE, Double.MAX_VALUE);
				// The origin has no bound, and the current origin is the only fallback.
				double oy = Tools_Widget.extractDouble(m_textOriginY, m_grid.originY(), -Double.MAX_VALUE, Double.MAX_VALUE);
				m_grid.setOrigin(ox, oy);

				// Close the dialog box.
				dispose();
			}

			// Cancel.
			if (e.getSource() == m_btnCancel)
			{
				dispose();
				return;
			}
		}
		catch (Exception ex)
		{
			// If an exception is thrown before dispose, the dialog stays open and the updates
			// already made remain.
			ExceptionMonitor.add(ex);
		}
	}

/////////////////////////////////////////////
// m_variables
/////////////////////////////////////////////
	protected JButton m_btnOK = new JButton("Apply changes");
	protected JButton m_btnCancel = new JButton("Cancel");
	/**
	 * Field initializers run before the constructor body, so these fields exist when the
	 * constructor fills them.
	 */
	protected JTextField m_textAngle = new JTextField("");
	protected JTextField m_textOriginX = new JTextField("");
	protected JTextField m_textOriginY = new JTextField("");
	protected JTextField m_textSizeInline = new JTextField("");
	protected JTextField m_textSizeCrossline = new JTextField("");
	protected Grid3D_Conversion m_grid;
};
