/*
 * A modal dialog in which the user chooses how to modify one layer's data and enters a minimum
 * layer thickness. The method page writes into a DelayTimeModel_ModInfo. On Ok, actionPerformed
 * has the page fill that object, reads the thickness and sets the result to true before disposing.
 * That disposal returns control from showDialog, after which the caller reads the getters.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_ModInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * Modal dialog for modifying the elevation or velocity data of one model layer. The modification
 * method page fills a DelayTimeModel_ModInfo; the caller reads it, and the minimum layer thickness,
 * after showDialog returns and getDialogResult is true.
 */
public class ModifyDataDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	ModelData				_md;
	InteractiveModel		_model;
	DelayTimeModel_ModInfo	_modInfo;
	Page_IMB_ModMethod		_methodPage;
	JTextField				_txtMinThickness;
	JButton					_btnOk;
	JButton					_btnCancel;
	LinearLayoutWidget		_topWidget;
	LinearLayoutWidget		_bottomWidget;
	/**
	 * Stays 0 unless Ok is pressed.
	 */
	double					_dMinimumThickness = 0;
	/**
	 * False until Ok is pressed; Cancel and closing the window both leave it false.
	 */
	Boolean					_bDialogResult = false;

	public ModifyDataDialog(ModelData md, InteractiveModel model)
	{
		try
		{
			_md = md;
			_model = model;

			getContentPane().setLayout(new BorderLayout());
			// Application modal, so setVisible(true) in showDialog blocks until Ok or Cancel.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing from the window frame only hides the dialog, so the result stays false.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			setSize(850, 500);
			// A null argument centers the dialog on the screen.
			setLocationRelativeTo(null);
			// The title names the layer and the kind of data being modified.
			setTitle("Modify " + _md.getLayer().getLayerName() + " : " + _md.getLayerDataType().toString());

			_modInfo = new DelayTimeModel_ModInfo();
			// The page writes into this same instance, so the object returned by getModInfo
			// reflects the page after Ok.
			_methodPage = new Page_IMB_ModMethod(_modInfo, _model);

			_topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			_topWidget.createLabel("Minimum layer thickness", 0, 3);
			// The field starts at "0", which matches the default used for the thickness.
			_txtMinThickness = _topWidget.createTextField("0", this, 3);

			_bottomWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			_btnOk = _bottomWidget.createButton("Ok", this, 3);
			_btnCancel = _bottomWidget.createButton("Cancel", this, 3);

			getContentPane().add(_topWidget, BorderLayout.NORTH);
			getContentPane().add(_methodPage, BorderLayout.CENTER);
			getContentPane().add(_bottomWidget, BorderLayout.SOUTH);
		}
		catch (Exception error)
		{
			// A failure here is only reported, so the dialog may be shown only partly built.
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * The page re-reads the project polygon before the dialog is shown.
	 */
	public void showDialog()
	{
		try
		{
			// Both page calls must come before setVisible, which blocks until the modal dialog is
			// disposed.
			_methodPage.dialogJustOpened();
			_methodPage.activatePage();
			setVisible(true);
			// Because the dialog is modal, this runs only after it has been closed.
			requestFocus();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public Boolean getDialogResult()
	{
		return _bDialogResult;
	}

	/**
	 * Read from the text field on Ok and 0 until then. Text that is not a number gives 0, and a
	 * negative value is raised to 0.
	 */
	public double getMinimumThickness()
	{
		return _dMinimumThickness;
	}

	/**
	 * Filled from the method page on Ok.
	 */
	public DelayTimeModel_ModInfo getModInfo()
	{
		return _modInfo;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == _btnOk)
			{
				// The page must hand its settings to _modInfo before the dialog is disposed, so
				// the caller finds them filled in.
				_methodPage.leavingPage();
				_dMinimumThickness = Tools_Widget.extractDouble(_txtMinThickness, 0, 0, 1.0E20);
				_bDialogResult = true;
				// Disposing ends the blocking setVisible call in showDialog.
				dispose();
			}
			// Ok and Cancel are tested separately; an event matches at most one of the buttons.
			if (e.getSource() == _btnCancel)
			{
				_bDialogResult = false;
				dispose();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void handleGenericObjectListener(Object caller, Object reason)
	{
	}
}
