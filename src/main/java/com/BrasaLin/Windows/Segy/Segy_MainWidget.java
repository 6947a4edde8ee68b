/*
 * Lays out the SEG-Y viewer as a vertical split. The top left holds the file name entry with the
 * file header and EBCDIC tabs, the top right holds the trace header view, and the dictionary
 * editor sits below, built without its Editor button. The widget listens to the trace header
 * widget and the file widget: a trace header notification passes the first trace to the dictionary
 * as test data, and a file widget notification either writes a sample file or sets the Segy file
 * name from the entered text.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class Segy_MainWidget extends JSplitPane implements ActionListener,GenericObjectListener.Listener
{
	protected Segy m_segy;
	protected Segy_Dictionary m_dict;
	protected JSplitPane m_topSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	protected Segy_TraceHeaderWidget m_traceHeaderWidget;
	protected FileWidget m_fileWidget;
	protected Segy_DictionaryEditorWidget m_dictWidget;

	public Segy_MainWidget(Segy segy,Segy_Dictionary dict)
	{
		super(JSplitPane.VERTICAL_SPLIT);

		try
		{
			m_segy = segy;
			m_dict = dict;
			
			m_topSplitter.setLeftComponent(createTopLeftWidgets());
			m_topSplitter.setRightComponent(createTopRightWidgets());			
			setTopComponent(m_topSplitter);
			
			m_dictWidget = new Segy_DictionaryEditorWidget(segy,dict,false);
			setBottomComponent(m_dictWidget);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected JComponent createTopRightWidgets()
	{
		try
		{
			m_traceHeaderWidget = new Segy_TraceHeaderWidget(m_segy);
			m_traceHeaderWidget.getListenerController().addListener(this);
			return m_traceHeaderWidget;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createTopLeftWidgets()
	{
		try
		{
			LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);

			m_fileWidget = new FileWidget(false,true,3,"SEG-Y file name",this);
			w.addComponent(m_fileWidget,0);
			
			JTabbedPane tabs = new JTabbedPane();
			w.addComponent(tabs,10);
			
			tabs.addTab("File header",new Segy_FileHeaderWidget(m_segy));
			tabs.addTab("EBCDIC",new Segy_EbcdicWidget(m_segy));

			return w;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}				
	}
	
	public void actionPerformed(ActionEvent e)
	{
	}
	
	/**
	 * Copies the text header, the 400-byte binary header and up to the first 20000 traces into the
	 * source name plus "_first". With blank set, the 3200 text header bytes are zeroed in the copy
	 * only. For example, 1000 bytes per trace gives at most 3600 + 20,000,000 = 20,003,600 bytes.
	 */
	public void createChunks(boolean blank)
	{
		try
		{
			if (!m_segy.isFileOK())
			{
				JOptionPane.showMessageDialog(null,"SEG-Y file not valid","SEG-Y file not valid",JOptionPane.ERROR_MESSAGE);
				return;
			}
			String fileName = m_segy.fileName() + "_first";	
			int numBytes = 3200 + 400 + 20000*m_segy.bytesPerTrace();
			RandomAccessFile reader = new RandomAccessFile(m_segy.fileName(),"r");
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0,numBytes + 1000000);
			// read returns the count it actually read, so a file shorter than the request gives a
			// smaller numBytes, and only that many bytes are written.
			numBytes = reader.read(buffer.array(),0,numBytes);
			reader.close();

			// The zeroing happens in the buffer only, after the source has been closed; the source
			// was opened read-only and is never changed.
			if (blank)
				for (int n = 0;n < 3200;++n)
					buffer.array()[n] = 0;
			
			RandomAccessFile writer = new RandomAccessFile(fileName,"rw");			
			// Truncates any existing output file, so no bytes from an earlier, longer copy remain
			// after the write.
			writer.setLength(0);
			writer.write(buffer.array(),0,numBytes);
			writer.close();

			JOptionPane.showMessageDialog(null,fileName,"SEG-Y sample file created",JOptionPane.INFORMATION_MESSAGE);			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void handleGenericObjectListener(Object sender,Object data)
	{
		try
		{
			if (sender == m_traceHeaderWidget)
			{
				// The first trace's raw bytes and the trace itself are passed together with the
				// byte order taken from the binary header, so the test data carries the file's own
				// byte order.
				m_dict.setTestData(m_traceHeaderWidget.firstTraceBytes(),m_traceHeaderWidget.firstTrace(),m_segy.binaryHeader().FileByteOrder);
				return;
			}
			
			if (sender == m_fileWidget)
			{
				// Only the two chunk strings trigger a sample file; any other notification,
				// including one with null data, is treated as a file name change read from the
				// widget's text.
				if (data != null)
					if (data instanceof String)
					{
						String s = (String)data;

						if (s.equalsIgnoreCase(FileWidget.SegyChunksNE))
						{
							createChunks(true);
							return;
						}

						if (s.equalsIgnoreCase(FileWidget.SegyChunks))
						{
							createChunks(false);
							return;
						}
					}
				
				m_segy.setFileName(m_fileWidget.getText());
				return;
			}			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return;
		}
	}
	
}
