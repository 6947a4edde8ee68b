package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryRunner;
import com.BrasaLin.Geometry.SettingsStore;
import com.BrasaLin.Windows.Refraction.ExecutionFlags;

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
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// Dialog to configure the Geometry calculator
public class GeometryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    // ---------------- Variables ----------------

    protected ExecutionFlags refractionWidget = new ExecutionFlags(
            3,
            ExecutionFlags.ProjectKind.Geometry);

    // Buttons
    protected JButton okButton;
    protected JButton cancelButton;

    // Seismic file rows
    protected FileRow firstFileRow;
    protected FileRow secondFileRow;

    // Label to show status
    protected JLabel statusLabel = new JLabel(strings[0], SwingConstants.CENTER);

    // Was the dialog accepted?
    public boolean accepted = false;

    // Name of the refraction project
    public String refractionName;


    // ---------------- Public methods ----------------

    // Constructor
    public GeometryDialog(Frame parent) {

        super (parent,strings[2],true);

        try {

            // Main vertical layout
            LinearLayoutWidget mainVert = LinearLayoutWidget.vert(0,null);

            // Project selector
            mainVert.addComponent(refractionWidget,0);
            refractionWidget.projectKind = ExecutionFlags.ProjectKind.Geometry;
            refractionWidget.getListeners().addListener(this);

            // Make table for inputs
            GridLayoutWidget gridLayoutWidget = mainVert.createGridLayoutWidget(
                    3,strings[11],0);

            // File rows
            firstFileRow = new FileRow(gridLayoutWidget,0,strings[8],this);
            secondFileRow = new FileRow(gridLayoutWidget,1,strings[1],this);

            // Button row
            LinearLayoutWidget hori = mainVert.createHorizontal(0,null, 0);
            okButton = hori.createButton(strings[3],this, 0);
            cancelButton = hori.createButton(strings[6],this, 0);
            hori.addComponent(statusLabel, 10);

            // Finalize dialog settings
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(mainVert, strings[12]);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setSize(getSize().width + 200, getSize().height);
            setLocationRelativeTo(null);

        } catch (Exception e) {

            // Capture unhandled exceptions
            ExceptionMonitor.add(e);
        }

    }

    // Refresh the state of this window
    protected void refreshState()
    {
        try
        {
            // Normal status, may be changed in the steps below
            statusLabel.setForeground(Color.red);

            // Make sure the project selector is ready
            okButton.setEnabled(false);
            if (!refractionWidget.isReady())
            {
                statusLabel.setText(strings[5]);
                return;
            }

            // Check that both input files exist
            if (!firstFileRow.fileExists()) {
                statusLabel.setText(strings[7]);
                return;
            }

            if (!secondFileRow.fileExists()) {
                statusLabel.setText(strings[13]);
                return;
            }

            statusLabel.setText(strings[10]);
            statusLabel.setForeground(Color.blue);
            okButton.setEnabled(true);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }



    // Show the dialog
    public void showDialog()
    {
        try
        {


            // Refresh status
            refreshState();

            // Show dialog
            setVisible(true);
            requestFocus();


        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    // Receive status updates from listeners
    @Override
    public void handleGenericObjectListener(Object source, Object target)
    {
        try
        {
            refreshState();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    // Item state changed
    public void onItemChanged(ItemEvent itemEvent)
    {
        try
        {


            refreshState();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    // Create and start the geometry run
    protected void runGeometry()
    {
        try
        {
            // Pull fields
            refractionName = refractionWidget.getProjectName();

            // Create geometry runner for the selected project
            GeometryRunner runner = new GeometryRunner(refractionName);

            // Setup parameters
            runner.getParameters ().string_put(strings[9], Pecos.E);
            runner.getParameters().string_put(strings[4], new Date().toString());

            // Input files
            runner.setFileName(SettingsStore.fileExtension,firstFileRow.pathField.getText());
            runner.setFileName(SettingsStore.fileNameSuffix,secondFileRow.pathField.getText());

            // Prepare inputs
            runner.getFileData(SettingsStore.fileExtension).load();
            runner.getFileData(SettingsStore.fileNameSuffix).scan();

            runner.update();

            // Start run
            runner.start();

        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    // Callback for buttons
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        try
        {
            // Just refresh status
            refreshState();
            if (actionEvent.getSource() == okButton)
            {
                // Create and start geometry run
                runGeometry();

                // Hide dialog
                accepted = true;
                dispose();
            }
            else if (actionEvent.getSource() == cancelButton)
            {
                accepted = false;
                dispose();
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    // Single file row of dialog
    protected class FileRow implements DocumentListener, ActionListener
    {
        // ---------------- Variables ----------------

        // Text containing file path
        public JTextField pathField = new JTextField();

        // Listeners for when file path changes
        protected GenericObjectListener listeners = new GenericObjectListener();

        // Label for this row
        public JLabel label = new JLabel();

        // Browse button
        public JButton browseButton = new JButton(defaultText);

        // Should the text be highlighted red if the file doesn't exist?
        public boolean validate = true;

        // Color for invalid text
        protected Color invalidColor = new Color(255, 200, 200);


        // ---------------- Public methods ----------------

        // Constructor
        public FileRow(GridLayoutWidget gridLayoutWidget, int row, String caption, GenericObjectListener.Listener statusListener)
        {
            try
            {
                // Setup label for this field
                label.setText(caption);

                // Add to table
                gridLayoutWidget.addSimple(row, label, pathField, browseButton, 0, 10, 0);

                // Listen to text changes and browse button
                pathField.getDocument().addDocumentListener(this);
                browseButton.addActionListener(this);

                // Add global listener
                listeners.addListener(statusListener);

                // Initialize
                updateBackground();

            } catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        // Listeners for path changes
        public GenericObjectListener getListeners()
        {
            return listeners;
        }

        // Does the file exist?
        public boolean fileExists()
        {
            try
            {
                // Does the file exist?
                return Tools_FileSystem.exists_file(pathField.getText());
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }

            return false;
        }


        // Browse clicked
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
            try
            {

                if (actionEvent.getSource() == browseButton) {

                    // Browse for a file
                    String fileName = Tools_Chooser.getFileName();

                    // Got one?
                    if (fileName != null)
                    {
                        // Set box text
                        pathField.setText(fileName);
                    }

                }
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        // Update path field color
        protected void updateBackground()
        {
            try
            {
                // Is validation disabled?
                if (!validate)
                {
                    pathField.setBackground(Color.white);
                    return;
                }

                // Does the file exist?
                if (!fileExists())
                    pathField.setBackground(invalidColor);
                else
                    pathField.setBackground(Color.white);
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        // Text inserted in pathField
        @Override
        public void insertUpdate(DocumentEvent documentEvent)
        {
            try
            {
                // Update color
                updateBackground();

                // Call status listeners
                listeners.broadcast(this, null);
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        // Part of pathField deleted
        @Override
        public void removeUpdate(DocumentEvent documentEvent)
        {
            try
            {
                // Update color
                updateBackground();

                // Call status listeners
                listeners.broadcast(this, null);
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public void changedUpdate(DocumentEvent documentEvent)
        {
            try
            {
                // Update color
                updateBackground();

                // Call status listeners
                listeners.broadcast(this, null);
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }
        private static final String defaultText;
        static {
	String result;
	int key = 16;
	char[] data = "".toCharArray();
	for (int value = 0, length = data.length; value < length; value++)
		data[value] ^= key ^ (value % 7 == 5 ? 111 : value % 7 == 6 ? 37 : value % 7 == 4 ? 43 : value % 7 == 3 ? 20 : value % 7 == 2 ? 18 : value % 7 == 1 ? 69 : 22);
	result = new String(data).intern();
	defaultText = result;
}
    }

	private static final String[] strings;
	static {
		String[] result = new String[14];
		int count = 0;
		String data = "";
		int length = data.length();
		int chunkLength = 6;
		int offset = -1;
		int key = 124;
		boolean lastPart = false;
		while (true)
		{
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
				chars[index] ^= key ^ (index % 7 == 0 ? 109 : index % 7 == 1 ? 86 : index % 7 == 2 ? 125 : index % 7 == 3 ? 126 : index % 7 == 4 ? 68 : index % 7 == 5 ? 74 : 34);
			result[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < length)
			{
				chunkLength = data.charAt(offset);
				continue;
			}
			if (lastPart)
				break;

			// Switch to the second encoded part
			data = "";
			length = data.length();
			chunkLength = 6;
			offset = -1;
			key = 127;
			lastPart = true;
		}
		strings = result;
	}
}
