package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Grid2D_Conversion_Line;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * This dialog box allows the user to change grid parameters.
 *
 */
public class Grid2DDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	// Description:
	//   Constructor for the Grid2DDialog object.
	// Input:
	//   grid3D      The 3D grid object
	//   grid2DLine  The 2D grid line object
	//   angle       The angle
	//   ox          The x coordinate of the origin
	//   oy          The y coordinate of the origin
	// Output:
	//   None.
	public Grid2DDialog(Grid3D_Conversion grid3D, Grid2D_Conversion_Line grid2DLine, double angle, double ox, double oy)
	{
		// The angle field is read back as degrees when the changes are applied, so callers pass
		// the angle in degrees; both grid objects store radians. A failure during setup is only
		// logged, and the dialog is then never shown.
		try
		{
			// Save the objects.
			m_grid3D = grid3D;
			// The 2D line must not be null, because its bin size fills the size field below.
			m_grid2DLine = grid2DLine;

			// Layout the dialog.
			getContentPane().setLayout(new BorderLayout());

			// Create the grid layout.
			GridLayoutWidget grid = new GridLayoutWidget(3, null);

			// Fill the text fields.
			m_textAngle.setText(Tools_Strings.getString(angle, 2));
			m_textOriginX.setText(Tools_Strings.getString(ox, 1));
			m_textOriginY.setText(Tools_Strings.getString(oy, 1));
			m_textSize.setText(Tools_Strings.getString(m_grid2DLine.binSize(), 2));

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

			grid.createLabel("Bin size", row, 0);
			grid.addComponent(m_textSize, row, 1, 1.0, 10.0);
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
			setTitle("Define the 2D grid");
			setLocationRelativeTo(null);
			// The dialog is application-modal, so this call blocks until the dialog is disposed.
			// The constructor returns only after the user closes it.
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
// Protected functions
/////////////////////////////////////////////
	// Description:
	//   Set the 3D grid.
	// Input:
	//   None.
	// Output:
	//   None.
	protected void setGrid3D()
	{
		// This reads the same text fields as the 2D line, so the 3D grid gets the same angle, the
		// same origin and a square bin of the entered size.
		try
		{
			// Get the angle.
			double az = m_grid3D.inlineAngle()*180/Math.PI;
			az = Tools_Widget.extractDouble(m_textAngle, az, -360, 360);
			m_grid3D.setInlineAngle(az*Math.PI/180);

			// Get the bin size.
			double size = Tools_Widget.extractDouble(m_textSize, m_grid2DLine.binSize(), 10, 2000);
			// Here the size uses the same bounds of 10–2000 as the 2D line, with the 2D line's
			// size as the fallback.
			m_grid3D.setBinSize(size, size);

			// Get the origin.
			double ox = Tools_Widget.extractDouble(m_textOriginX, m_grid3D.originX(), -Double.MAX_VALUE, Double.MAX_VALUE);
			double oy = Tools_Widget.extractDouble(m_textOriginY, m_grid3D.originY(), -Double.MAX_VALUE, Double.MAX_VALUE);
			m_grid3D.setOrigin(ox, oy);
		}
		catch (Exception ex)
		{
			// A failure is only logged. Any setters already called keep their new values.
			ExceptionMonitor.add(ex);
		}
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
			// Update the 2D grid line using the user input.
			if (e.getSource() == m_btnOK)
			{
				// Get the angle.
				double az = m_grid2DLine.angle()*180/Math.PI;
				// The stored radians are converted to degrees for the fallback and back again
				// after reading. For example, 0.5236 rad is offered as 30 degrees, and an entry of
				// 90 is stored as 1.5708 rad.
				az = Tools_Widget.extractDouble(m_textAngle, az, -360, 360);
				m_grid2DLine.setAngle(az*Math.PI/180);

				// Get the size.
				double size = Tools_Widget.extractDouble(m_textSize, m_grid2DLine.binSize(), 10, 2000);
				m_grid2DLine.setBinSize(size);

				// Get the origin.
				double ox = Tools_Widget.extractDouble(m_textOriginX, m_grid2DLine.originX(), -Double.MAX_VALUE, Double.MAX_VALUE);
				// The origin has no bound, and the current origin is the only fallback.
				double oy = Tools_Widget.extractDouble(m_textOriginY, m_grid2DLine.originY(), -Double.MAX_VALUE, Double.MAX_VALUE);
				m_grid2DLine.setOrigin(ox, oy);

				// Ensure the 3D grid is accurate.
				setGrid3D();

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
	protected JTextField m_textSize = new JTextField("");
	protected Grid3D_Conversion m_grid3D;
	protected Grid2D_Conversion_Line m_grid2DLine;
};
