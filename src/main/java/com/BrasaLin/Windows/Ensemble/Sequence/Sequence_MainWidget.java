package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Tools_EnsembleWorker;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

@SuppressWarnings("serial")
/**
 * This widget shows a full sequence with its file controls, and keeps the
 * sequence saved to its file
 * 
 *
 */
public class Sequence_MainWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	// Fields
	protected EnsembleWorker_Sequence m_sequence = null;
	/**
	 * While this is false, save() does nothing, whether it is called by the buttons, the timer or
	 * sequence().
	 */
	protected boolean m_saveOkay = true;
	/**
	 * createFileWidget replaces this instance with the field it builds.
	 */
	protected JTextField m_fileNameTextField = new JTextField();
	
	protected JButton m_openButton;
	protected JButton m_saveButton;
	protected JButton m_saveAsButton;
	protected JButton m_newButton;
	
	protected Sequence_SplitterWidget m_splitter;
	/**
	 * This fires actionPerformed every 2000 ms once started. Ticks only save when the sequence is
	 * dirty.
	 */
	protected Timer m_timer = new Timer(2000, this);
	
	
	/*
	 * Constructor
	 */
	public Sequence_MainWidget(String sequenceName, EnsembleWorker_Sequence.SequenceType type)
	{
		// The sequence must exist before the file widget, the splitter and setFileName use it.
		super(Direction.Vertical, 0, null);
		try
		{
			// Allocate the sequence
			m_sequence = new EnsembleWorker_Sequence(type);
			
			// Create the file name widget
			createFileWidget();
			
			// The splitter
			m_splitter = new Sequence_SplitterWidget(m_sequence);
			addComponent(m_splitter, 10);
			
			// Default sequence name?
			if(sequenceName == null ) sequenceName = "Default";
			// A null or empty name becomes "Default", so the file is
			// "<home>/Sequences/Default.SequenceXML".
			if(sequenceName.length() < 1) sequenceName= "Default";
			
			// The sequence file is always in homeSubDirectory("Sequences")
			String path = SharedApplicationData.singleton().homeSubDirectory("Sequences");
			String name = path + "/" + sequenceName + ".SequenceXML";
			// This also reads the file into the sequence.
			setFileName(name);
			
			// Check every 2 seconds and save the sequence if it is dirty
			m_timer.start();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Toggle the active process on/off call through to the splitter call
	 */
	public void toggle_active_process()
	{
		try
		{
			this.m_splitter.toggle_active_process();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Toggle all unlocked on off
	 */
	public void toggle_unlocked_processes()
	{
		try
		{
			this.m_splitter.toggle_unlocked_processes();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Return the filename presently active
	 * @return
	 */
	public String getFileName()
	{
		try
		{
			return m_fileNameTextField.getText();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		return "Error";
	}
	
	/**
	 * Read a new project into the sequence object
	 * @param fileName
	 */
	public void setFileName(String fileName)
	{
		try
		{
			this.m_fileNameTextField.setText(fileName);
			Tools_EnsembleWorker.read(m_sequence, fileName);
			// The shared statics project is attached after each read. save() attaches it again
			// before writing.
			m_sequence.setRefractionStaticsProject(RefractionStaticsProject.singleton());
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/*
	 * Create the sub widget for sequence modification
	 */
	protected void createModWidget()
	{
		try
		{
			this.createLinearLayoutWidget(Direction.Horizontal, 0, "Sequence modification", 0);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/*
	 * Widget for the file name and the file buttons
	 */
	protected JComponent createFileWidget()
	{
		try
		{
			LinearLayoutWidget top = this.createLinearLayoutWidget(Direction.Vertical, 0, "", 0);
			
			m_fileNameTextField = top.createTextField("", null, 0);
			// The name is not editable here. It changes only through the open, save as and new
			// buttons or setFileName.
			m_fileNameTextField.setEditable(false);
			Tools_FontChanger.changeSizeOfFont(m_fileNameTextField, -2);
			
			LinearLayoutWidget w = top.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
			m_openButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileOpen, "Open existing sequence", this);
			m_saveButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileSave, "Save sequence", this);
			m_saveAsButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileSaveAs, "Save to new file", this);
			m_newButton = Tools_Bitmap.makeButton(w, BitmapEnum.FileNew, "New sequence", this);
			w.addStretch(10);
			
			return top;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return null;
	}
	
	/**
	 * Save the sequence and return it
	 * @return
	 */
	public EnsembleWorker_Sequence sequence()
	{
		try
		{
			// Saving first means the returned sequence matches both the widgets and the file.
			save();
			return m_sequence;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return null;
	}

	
	/*
	 * Generic listener broadcast
	 * @see com.SoldeBex.Shared.GenericObjectListener.Listener#handleGenericObjectListener(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if(sender instanceof EnsembleWorker_Base)
			{
				if(data != null && data instanceof String s)
				{
					// Incoming general messages are not handled
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Synchronize from the sub-widgets to the sequence and then save
	 */
	public void save()
	{
		try
		{
			if(! m_saveOkay) return;
			
			// Push sub widgets into the sequence
			m_sequence.setRefractionStaticsProject(RefractionStaticsProject.singleton());
			// Widget values are pushed into the sequence before writing. Otherwise the file would
			// keep older parameters.
			m_sequence.getParametersFromWidgets();
			
			// Save to the file
			Tools_EnsembleWorker.save(m_sequence, m_fileNameTextField.getText());
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/*
	 * Master listener to actions
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == m_timer)
			{
				if(m_sequence.isDirty())
				{
					save();
				}
				return;
			}
			
			if(e.getSource() == m_saveButton)
			{
				save();
				return;
			}
			
			if(e.getSource() == m_saveAsButton)
			{
				// Save the current sequence under a new filename
				String fileName = Tools_Chooser.getSaveFileName("SequenceXML");
				// A cancelled chooser leaves the sequence and the file name unchanged.
				if(fileName == null) return;
				fileName = Tools_Strings.confirmSuffix(fileName, "SequenceXML");
				
				m_fileNameTextField.setText(fileName);
				save();
				return;
			}
			
			if(e.getSource() == m_newButton)
			{
				// New sequence, requires getting a new filename
				String fileName = Tools_Chooser.getSaveFileName("SequenceXML");
				if(fileName == null) return;
				fileName = Tools_Strings.confirmSuffix(fileName, "SequenceXML");
				
				// The sequence is cleared before the name is switched and saved, so the new file
				// starts empty.
				m_sequence.clear();
				m_fileNameTextField.setText(fileName);
				save();
				return;
			}
			
			// Events from any other source are ignored.
			if(e.getSource() != m_openButton) return;
			
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Sequence", "SequenceXML");
			String fileName = Tools_Chooser.getFileName("Select sequence", filter);
			if(fileName == null) return;
			
			m_fileNameTextField.setText(fileName);
			Tools_EnsembleWorker.read(m_sequence, fileName);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
