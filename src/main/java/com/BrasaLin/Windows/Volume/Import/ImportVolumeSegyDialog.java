/*
 * Modal Swing dialog that collects a stack name, a dimension choice, a SEG-Y dictionary file and a
 * SEG-Y stack file, then hands them as string parameters to an import action run through the
 * volume project singleton. Name edits, dimension changes and dictionary selection all funnel into
 * dataOK. dataOK re-runs every validation and enables the launch button only when the name, the
 * dictionary and the SEG-Y file all pass. checkDict writes its verdict into a status label under
 * the dictionary field, while the name widget shows its own status.
 */
package com.BrasaLin.Windows.Volume.Import;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.Action_ImportSegyStack;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Volume.VolumeProject;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImportVolumeSegyDialog extends JDialog implements ActionListener , GenericObjectListener.Listener
{

    protected JButton                             m_btnOK = new JButton("Launch import");
    protected JButton                             m_btnCancel = new JButton("Cancel");
    /**
     * Validates the name itself and broadcasts after each text change; the 3 is the insets value
     * handed to its grid layout.
     */
    protected VolumeStackNameSelectionWidget      m_nameWidget = new VolumeStackNameSelectionWidget(3);
    protected FileWidget                          m_segyFileWidget;
    protected DimensionSelectionWidget            m_dimWidget = new DimensionSelectionWidget(3, "Project dimension");
    /**
     * Made read-only in createDictWidget, so its text is either empty or a path returned by the
     * file chooser.
     */
    protected JTextField                          m_dictText;
    protected JButton                             m_dictButton;
    /**
     * Status line written by checkDict: red with the failure reason, or blue when the dictionary
     * passes.
     */
    protected JLabel                              m_dictLabel = new JLabel(" ");

    public ImportVolumeSegyDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);


            middle.addComponent(m_nameWidget, 0);
            middle.addComponent(m_dimWidget, 0);
            // The post-stack check in checkDict depends on whether the dimension is 3D, so a
            // dimension change must trigger revalidation.
            m_dimWidget.listener().addListener(this);
            middle.addComponent(createDictWidget(),0);
            // dataOK reads this widget, so it must exist before the first dataOK call below.
            m_segyFileWidget = new FileWidget(false, 3, "Select SEG-Y stack file", this);
            middle.addComponent(this.m_segyFileWidget, 10);
            m_nameWidget.getListenerController().addListener(this);
            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK,0);
            bottom.addComponent(m_btnCancel,0);
            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);
            bottom.addStretch(10);
            this.getContentPane().add(middle, BorderLayout.CENTER);
            this.getContentPane().add(bottom, BorderLayout.SOUTH);
            // With the dictionary text still empty, checkDict fails here, so the launch button
            // starts disabled.
            dataOK();
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            pack();
            // Keeps the packed height but fixes the width at 650 pixels.
            setSize(650, getSize().height);
            setTitle("Create a refraction project using SEG-Y files");
            setLocationRelativeTo(null); // center of screen
            dataOK();
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected JComponent createDictWidget()
    {
        try
        {
            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Select SEG-Y dictionary");
            LinearLayoutWidget sub = w.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null,0);
            m_dictText = sub.createTextField("", null ,10);
            m_dictText.setEditable(false);
            m_dictButton = Tools_Bitmap.makeButton(sub, BitmapEnum.FileOpen,"" ,  this);
            sub = w.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null,0);
            sub.addComponent(this.m_dictLabel, 10);
            return w;
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Runs the checks in order (non-empty path, file exists, readable dictionary, valid post-stack
     * for the chosen dimension). The first failure shows a red reason and returns false; an
     * exception is logged and also yields false.
     */
    protected boolean checkDict()
    {
        try
        {

            String fileName = this.m_dictText.getText();
            m_dictLabel.setText(" ");
            if (fileName.isEmpty())
            {
                m_dictLabel.setForeground(Color.red);
                m_dictLabel.setText("Please select a  SEG-Y dictionary file");
                return false;
            }
            if (!Tools_FileSystem.exists_file(fileName))
            {
                m_dictLabel.setForeground(Color.red);
                m_dictLabel.setText("File does not exist");
                return false;
            }
            Segy_Dictionary dict = new Segy_Dictionary();
            dict.setOpenFileName(fileName);
            if (!dict.isFileNameValid())
            {
                m_dictLabel.setForeground(Color.red);
                m_dictLabel.setText("Not a valid dictionary file");
                return false;
            }
            // Compared case-insensitively; any value other than "3D" is checked as non-3D.
            boolean is3D = (m_dimWidget.dimension().equalsIgnoreCase("3D"));
            if (!dict.isValidPostStack(is3D))
            {
                m_dictLabel.setForeground(Color.red);
                m_dictLabel.setText(dict.ReasonNotValidPostStack);
                return false;
            }
            m_dictLabel.setForeground(Color.blue);
            m_dictLabel.setText("Dictionary appears to be okay");
            return true;
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    /**
     * Because the dialog is application-modal, setVisible(true) blocks until the dialog is hidden
     * or disposed, so the two calls after it only run once it has closed.
     */
    public void showDialog()
    {
        try
        {
            setVisible(true);
            requestFocus();
            dataOK();
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * The button is disabled first, so an exception part-way through leaves it disabled. Failures
     * set a flag instead of returning early, so all three checks always run and each status label
     * is refreshed.
     */
    protected boolean dataOK()
    {
        try
        {
            m_dictLabel.setText(" ");
            m_btnOK.setEnabled(false);
            boolean groovy = true;
            if (!m_nameWidget.checkName()) groovy = false;
            if (!checkDict()) groovy = false;
            // The SEG-Y stack file is checked only through isFileOK on the widget's current text;
            // nothing shows a separate status for it here.
            Segy segy = new Segy();
            String fileName = m_segyFileWidget.getText();
            segy.setFileName(fileName);
            if (!segy.isFileOK()) groovy = false;
            m_btnOK.setEnabled(groovy);
            return groovy;
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            dataOK();
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == m_dictButton)
            {

                FileNameExtensionFilter filter = new FileNameExtensionFilter(" Segy dictionary", Segy_Dictionary.FileSuffix);
                String fileName = Tools_Chooser.getFileName("Select Segy dictionary file", filter);
                // A cancelled chooser returns null; the previous selection and button state are
                // then kept unchanged.
                if (fileName == null) return;
                this.m_dictText.setText(fileName);
                dataOK();
            }
            if (e.getSource() == this.m_btnOK)
            {
                // Validates again at launch time, since files or the stack path may have changed
                // after the button was enabled. On failure the dialog stays open.
                if (!dataOK()) return;
                Action_ImportSegyStack action = new Action_ImportSegyStack();
                // Same container path the name widget used when checking that the stack folder
                // does not exist yet.
                String parentPath = VolumeProject.singleton().stackContainerPath();
                // Parameters are passed to the action as string entries under fixed keys.
                action.Hasher.string_put("Dimension", m_dimWidget.dimension());
                action.Hasher.string_put("ParentPath", parentPath);
                action.Hasher.string_put("StackName", m_nameWidget.name());
                action.Hasher.string_put("DictionaryFile", m_dictText.getText());
                action.Hasher.string_put("SEGY", m_segyFileWidget.getText());
                VolumeProject.singleton().executeSingleAction(action);
                dispose();
            }

            // After the dictionary or OK branches the source is not Cancel, so control returns
            // here; only Cancel reaches the dispose below.
            if (e.getSource() != m_btnCancel) return;
            dispose();
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }

    }
}
