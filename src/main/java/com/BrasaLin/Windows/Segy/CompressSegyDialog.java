/*
 * Provides a modal batch dialog that reads an input and an output directory and a sample count.
 * For each SEG-Y file in the input directory it writes a compressed version or a
 * windowed-compressed version to the output directory. A second button sets a sample interval on
 * each valid input file instead. work checks the directories and loops over files, calling convert
 * for each one. Progress and errors are shown in a coloured label that is repainted at once,
 * because the loops run inside the button handler.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CompressSegyDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{	
	// members
	protected FileWidget m_inputWidget; 
	protected FileWidget m_outputWidget; 

	/**
	 * The initial text is the default sample count; convert reads and limits it per file via
	 * Tools_Widget.extractInteger.
	 */
	protected JTextField m_text =        new JTextField("300");
	protected JLabel m_label =           new JLabel("");
	protected JButton m_btnOK,m_btnCancel,m_btnConvertDigi;
	protected JCheckBox m_checkWindowed= new JCheckBox("Windowed compression format");
    
	/**
	 * Read from the RefractionStaticsProject singleton at construction; the value is not refreshed
	 * later.
	 */
	protected boolean m_dim3D;
        
	/** Constructor */
	public CompressSegyDialog()
	{
		super();
		
		try
		{
			// Both file widgets report to this dialog, whose handleGenericObjectListener takes no
			// action on their notifications.
			m_inputWidget =  new FileWidget(true,3,"Input directory", this);
			m_outputWidget = new FileWidget(true,3,"Output directory", this);

			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
				main.addComponent(m_inputWidget,0);
				main.addComponent(m_outputWidget,0);

				GridLayoutWidget grid = main.createGridLayoutWidget(3, "Number of output samples", 0);
					grid.addSimple(0, new JLabel("Number of samples"), m_text);

			m_dim3D = RefractionStaticsProject.singleton().dim3D();

			
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3, null);
				m_btnOK =          bottom.createButton("Convert files", this, 0);
				m_btnCancel =      bottom.createButton("Cancel", this, 0);
				m_btnConvertDigi = bottom.createButton("Convert Digi", this, 0);

			bottom.addComponent(m_label,10);	
				
			bottom.addComponent(m_checkWindowed, 0);

			// frame setup
			getContentPane().add(main, "Center");
			getContentPane().add(bottom, "South");

			// modal stuff so that we know when dialog exits
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			pack();
			// pack supplies the height the layout needs; only the width is then fixed at 850.
			setSize(850,getSize().height);
			setTitle("segy file conversion utility");			

			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();							
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}




	public void handleGenericObjectListener(Object sender, Object data)
	{
	}

	protected void convert(String fileName)
	{
		try
		{
			// The suffix test is case-sensitive and does not need a dot: "a.sgy" and "a.SEGY"
			// pass, "a.Sgy" is skipped, and so is any name ending in none of the four suffixes.
			boolean okay = fileName.endsWith("sgy")
						||fileName.endsWith("segy")
						||fileName.endsWith("SGY")
						||fileName.endsWith("SEGY");
			if(okay == false) return;

			// The count is read again for each file, so every file in one run uses the same value.
			int maxSamplesPerTrace = Tools_Widget.extractInteger(m_text,100,10,100000);


			String inputDir = m_inputWidget.getText();

			String outputDir = m_outputWidget.getText();


			// Paths are joined with "/": with input "/in", output "/out" and file "a.sgy" this
			// reads "/in/a.sgy" and writes "/out/a.sgy".
			String inputFileName =  inputDir+ "/"+ fileName;
			String outputFileName = outputDir+ "/"+ fileName;

			// set up segy object
			Segy segy = new Segy();
			segy.setFileName(inputFileName);
			// Files the Segy object reports as not OK are skipped without any message.
			if(!segy.isFileOK()) return;

			if(m_checkWindowed.isSelected())
			{
				String baseName = "";
				if(outputFileName.endsWith(".xtref"))
				{
					int endChar = outputFileName.length() - ".xtref".length();
					baseName = outputFileName.substring(0, endChar);
				}
				else
				{
					baseName = outputFileName;
				}
				// The windowed output keeps the full name and adds "_wcf", so "/out/a.sgy" is
				// written as "/out/a.sgy_wcf".
				outputFileName = outputFileName + "_wcf";
				segy.outputWindowedCompression(outputFileName,maxSamplesPerTrace);
			}
			else
				segy.outputCompressedVersion(outputFileName,maxSamplesPerTrace);			
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}

	/** Convert every segy file of the input directory into the output directory */
	public boolean work()
	{
		try
		{	
			String inputDir = m_inputWidget.getText();

			String outputDir = m_outputWidget.getText();

			// Red is set before the checks so that each early-return message shows in red; it
			// switches to blue once the checks pass.
			m_label.setForeground(Color.RED);
			if(!Tools_FileSystem.exists_path(inputDir))
			{
				m_label.setText("Input directory does not exist");
				return false;
			}

			if(!Tools_FileSystem.exists_path(outputDir))
			{
				m_label.setText("Output directory does not exist");
				return false;
			}

			// The comparison ignores case, so "/Data" and "/data" count as the same directory;
			// paths that differ only in form are not caught.
			if(outputDir.equalsIgnoreCase(inputDir))
			{
				m_label.setText("Same directories");
				return false;
			}


			m_label.setForeground(Color.BLUE);
			m_label.setText("");
			// The loop runs on the Swing event thread, so a normal repaint would wait until the
			// loop ends; painting immediately keeps the current file name visible.
			m_label.paintImmediately(0, 0, 1000, 30);
			ArrayList<String> files = Tools_FileSystem.files(inputDir, false,false);
			for(String fileName : files)
			{
				m_label.setText(fileName);
				m_label.paintImmediately(0, 0, 1000, 30);

				// convert catches its own exceptions, so a failure on one file does not stop the
				// loop over the rest.
				convert(fileName);
			}
			return true;
		}	
		catch(Exception error) {ExceptionMonitor.add(error); return false;}
	}

	/** Set the sample interval of every valid file of the input directory to 4000 */
	public boolean convertDigi()
	{
		try
		{	
			String inputDir = m_inputWidget.getText();
			m_label.setForeground(Color.RED);
			if(!Tools_FileSystem.exists_path(inputDir))
			{
				m_label.setText("Input directory does not exist");
				return false;
			}

			m_label.setForeground(Color.BLUE);
			m_label.setText("");
			m_label.paintImmediately(0, 0, 1000, 30);
			ArrayList<String> files = Tools_FileSystem.files(inputDir, false,false);
			for(String fileName : files)
			{
				// The name is prefixed with the directory before it is shown, so the label shows
				// the full path, unlike in work.
				fileName = inputDir+"/"+fileName;

				m_label.setText(fileName);
				m_label.paintImmediately(0, 0, 1000, 30);

				Segy segy = new Segy();
				segy.setFileName(fileName);
				if(!segy.isFileOK()) continue;

				// This runs on each file the Segy object accepts; no output directory is needed or
				// checked.
				segy.changeSampleInterval(4000);

			}
			return true;
		}	
		catch(Exception error) {ExceptionMonitor.add(error); return false;}
	}

	public void actionPerformed(ActionEvent e) 
	{    
		try
		{
			if (e.getSource() == m_btnConvertDigi) 
			{
				// Returns at once, leaving the dialog open whatever the outcome.
				convertDigi();
				return;
			}

			if (e.getSource() == m_btnOK) 
			{			
				// The dialog closes only when work returns true, so a directory error keeps it
				// open with the red message.
				if(!work()) return;
				dispose();
			}
			if (e.getSource() == m_btnCancel) 
			{	
				dispose();
			}
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}



}
