/*
 * A wizard page for checking the SEG-Y files listed in the shared settings. It shows file
 * information, previews the headers of one file picked from a combo box, and on request reads the
 * trace headers of every listed file in blocks through two table parsers. It then shows the raw
 * tables, their summaries and a map of both tables. The trace and header tables, their parsers and
 * the progress counters are rebuilt on each load. Completion depends only on the settings
 * dictionary and is checked again whenever that dictionary notifies this page or the wizard
 * reports changed data.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Segy.SegyFileInfoPanel;
import com.BrasaLin.Windows.Segy.SegyHeaderPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SegyImportPanel2 extends com.SoldeBex.Windows.Shared.LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener, ItemListener 
{
	/**
	 * Shared wizard settings; its dictionary decodes headers and judges completion, and its
	 * fileNames list drives both the preview combo and loading.
	 */
	protected SegyWizardSettings state;
	
	protected GenericObjectListener listener = new GenericObjectListener();
	protected SegyFileInfoPanel segyInfoPanel;
	/**
	 * Segy given to the file-info tab; previews use separate Segy objects.
	 */
	protected Segy segy = new Segy();
	protected JLabel messageLabel = new JLabel(" ",SwingConstants.CENTER);
	protected JLabel statusLabel = new JLabel(" ");
	protected JButton loadButton;
	protected JProgressBar progressBar = new JProgressBar();
	protected JLabel countLabel = new JLabel("",SwingConstants.CENTER);
	
	protected JRadioButton fullRadio = new JRadioButton(strings[32]);
	protected JRadioButton limitedRadio = new JRadioButton(strings[25]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField limitField = new JTextField(strings[9]);
	protected JTable traceView = new JTable();
	protected JTable headerView = new JTable();

	
	/**
	 * Trace and header tables are replaced by loadFiles on every load; each parser wraps one of
	 * them, and every block of traces is passed to both parsers.
	 */
	protected Table_Abstract traceData;
	protected TableParser traceParser;
	protected Table_Abstract headerData;
	protected TableParser headerParser;
	/**
	 * Counts over all files of one load, so the progress bar spans the whole set; loadFiles resets
	 * it to zero before reading.
	 */
	protected long tracesDone = 0;  // approximate progress
	/**
	 * Sum of traceCount over the files that passed validation; used as the progress denominator.
	 */
	protected long totalTraces = 0;
	
	protected JTable traceSummaryView = new JTable();
	protected JTable headerSummaryView = new JTable();
	
	protected CanvasHolder mapPanel;
	
	protected SegyHeaderPanel segyPreview;  // preview of current fileName's Segy headers
	
	protected JButton refreshButton;
	protected JComboBox<String> fileCombo = new JComboBox<String>();
	
	/**
	 * The cap is checked only at block starts, so it works in whole blocks. With a cap of 5000 and
	 * a 12000-trace file, blocks start at 0, 2000 and 4000, and the last one reads 4000–5999, so
	 * 6000 headers load.
	 */
	protected int traceLimit = 1000000000;  // truncate # of traces loaded in each file
	
	/**
	 * Registers with the dictionary's listener controller so that dictionary changes reach
	 * handleGenericObjectListener. Exceptions go to ExceptionMonitor and can leave the panel
	 * partly built.
	 */
	public SegyImportPanel2(SegyWizardSettings state) 
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		try
		{
			this.state = state;
			// Sets the shared dictionary's autoUpdate flag to false; this class never sets it
			// back.
			state.dictionary.autoUpdate=false;
			this.state.dictionary.getListenerController().addListener(this);
			
			segyInfoPanel = new SegyFileInfoPanel(segy,this.state.dictionary,true);
			
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(strings[14],segyInfoPanel);
			tabs.addTab(strings[19],buildTablesPanel());
			
			LinearLayoutWidget previewPanel = com.SoldeBex.Windows.Shared.LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget control2Horz = previewPanel.createHorizontal(3, null, 0);
			refreshButton = control2Horz.createButton(strings[7], this, 0);
			control2Horz.addComponent(fileCombo, 10);
			// Selection changes, including the one populateFileList makes, reach itemStateChanged
			// and update the preview.
			fileCombo.addItemListener(this);
			// The preview shows an empty Segy until a file is selected.
			segyPreview = new SegyHeaderPanel(new Segy(),this.state.dictionary);
			previewPanel.addComponent(segyPreview, 10);
					
			tabs.addTab(strings[10],previewPanel);
			
			addComponent(tabs,10);
			
			LinearLayoutWidget messagePanel = createHorizontal(0, null, 0);
			messagePanel.addComponent(messageLabel,10);
			Tools_FontChanger.changeSizeOfFont(messageLabel, 3);
			messageLabel.setForeground(Color.red);
			messageLabel.setText(strings[4]);
			
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
	}
	
	/**
	 * Returns null if building fails, and the constructor adds that result as a tab as it is.
	 */
	protected JComponent buildTablesPanel()
	{
		try
		{
			com.SoldeBex.Windows.Shared.LinearLayoutWidget retval = com.SoldeBex.Windows.Shared.LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget controlPanel = retval.createHorizontal(3, null, 0);
			radioGroup.add(fullRadio);
			radioGroup.add(limitedRadio);
			controlPanel.addComponent(fullRadio,0);
			controlPanel.addComponent(limitedRadio,0);
			controlPanel.addComponent(limitField,2);
			// Limited mode is the default, so loads are capped unless the user picks the full
			// option.
			limitedRadio.setSelected(true);
			
			loadButton = controlPanel.createButton(strings[20], this, 0);
			controlPanel.addComponent(progressBar,4);
			controlPanel.addComponent(countLabel,12);
			// A range of 0..1000 matches the per-mille value that loadTraceBlock computes.
			progressBar.setMaximum(1000);
			progressBar.setMinimum(0);
			
			JTabbedPane tabs = new JTabbedPane();
			
			tabs.addTab(strings[29], new JScrollPane(traceView));
			traceView.setGridColor(Color.black);
			traceView.setShowGrid(true);
			tabs.addTab(strings[28], new JScrollPane(headerView));
			headerView.setGridColor(Color.black);
			headerView.setShowGrid(true);
			
			tabs.addTab(strings[18], new JScrollPane(traceSummaryView));
			traceSummaryView.setGridColor(Color.black);
			traceSummaryView.setShowGrid(true);
			tabs.addTab(strings[12], new JScrollPane(headerSummaryView));
			headerSummaryView.setGridColor(Color.black);
			headerSummaryView.setShowGrid(true);
			
			mapPanel = new CanvasHolder(false);
			mapPanel.configure(true, true);
			tabs.addTab(strings[26], mapPanel);
			
			retval.addComponent(tabs,10);
			
			return retval;
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
		
		return null;
	}
	
	/**
	 * Rebuilds the combo from state.fileNames. With no names, no selection event follows, so the
	 * preview is reset to a blank Segy here.
	 */
	protected void populateFileList()
	{
		try
		{
			fileCombo.removeAllItems();
			if(state.fileNames.size() < 1) 
			{
				segyPreview.setSegy(new Segy());
				return;
			}
			for(String name : state.fileNames)
			{
				fileCombo.addItem(name);
			}
			// Selecting the first item fires itemStateChanged, which previews that file.
			fileCombo.setSelectedIndex(0);
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
	}
	
	// load Segy file headers into associated TableParser objects
	protected void loadFiles()
	{
		try
		{
			// Models are cleared first so that an early return, such as on an invalid file, leaves
			// no stale tables on screen.
			traceView.setModel(new javax.swing.table.DefaultTableModel());
			headerView.setModel(new javax.swing.table.DefaultTableModel());
			traceSummaryView.setModel(new javax.swing.table.DefaultTableModel());
			headerSummaryView.setModel(new javax.swing.table.DefaultTableModel());
			progressBar.setValue(0);
			
													// construct TableParser objects fresh
			traceData = new Table_Memory();
			traceData.setName(strings[13]);
			traceParser = new TableParser(traceData);
			
			headerData = new Table_Memory();
			headerData.setName(strings[0]);
			headerParser = new TableParser(headerData);
			
													// loop through file names and accumulate valid files; stop at the first invalid one
			java.util.ArrayList<Segy> fileList = new java.util.ArrayList<Segy>();
			totalTraces = 0; tracesDone=0;
			countLabel.setForeground(Color.red);
			for(String name : state.fileNames)
			{
				Segy file = new Segy();
				file.setFileName(name);
				// Every file is validated before any is read, so totalTraces is known for
				// progress. One invalid file stops the whole load and leaves its name shown in
				// red.
				if(file.isFileOK())
				{
					fileList.add(file);
					totalTraces += file.traceCount();
				}
				else
				{
					countLabel.setText(name + strings[27]);
					return;
				}
			}
			
			traceLimit = 1000000000; // hard limit when all traces are requested
			boolean limited = limitedRadio.isSelected();

			if(limited)
			{
				traceLimit = Tools_Widget.extractInteger(limitField, 100000, 1000, 1000000000);
			}

			for(Segy file : fileList)
			{
				// The limit of 100000 counts conflicts from both parsers together. Once it is
				// reached the remaining files are skipped, and loadTraceBlock checks the same
				// limit between blocks.
				if(headerParser.totalConflicts()+traceParser.totalConflicts() < 100000)
				{
					loadTraceBlock(file);
				}
			}
			progressBar.setValue(0);
			
			// Row counts appear in blue only when there are no conflicts at all. The arguments are
			// trace rows, header rows and the total traces of all validated files.
			if(headerParser.totalConflicts()+traceParser.totalConflicts() < 1)
			{
				countLabel.setForeground(Color.blue);
				countLabel.setText(String.format(strings[16],	
				traceData.row_count(), headerData.row_count(), (int)totalTraces));
			}
			else 
			{
				countLabel.setForeground(Color.red);
				countLabel.setText(strings[15]);
			}
			
			traceView.setModel(new TableModelAdapter(traceData));
			headerView.setModel(new TableModelAdapter(headerData));
			
			// Summary tabs show each parser's createSimpleTable output rather than the raw rows.
			traceSummaryView.setModel(new com.BrasaLin.Data.TableModelAdapter(traceParser.createSimpleTable()));
			headerSummaryView.setModel(new com.BrasaLin.Data.TableModelAdapter(headerParser.createSimpleTable()));
			
			showMap();
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
	}

											  // add trace locations and header locations to area map
	protected void showMap()
	{
		try
		{
			mapPanel.getController().clearLayers();
			
			PaintableLayer layer;
			mapPanel.setTitle(strings[6]);

			layer = new PaintableLayer();
			layer.setTable(headerData);
			layer.setName(strings[11]);
			layer.visible = true;
			layer.symbolSize = 3;
			layer.symbol = Java2D_PointSymbol.Plus;
			layer.setLabel(strings[8]);
			layer.setDescription(strings[30]);
			mapPanel.getController().addLayer(layer,-9999);

			layer = new PaintableLayer();
			layer.setTable(traceData);
			layer.setName(strings[11]);
			layer.visible = true;
			layer.symbolSize = 3;
			layer.symbol = Java2D_PointSymbol.X;
			layer.setLabel(strings[22]);
			layer.setDescription(strings[21]);
			mapPanel.getController().addLayer(layer,-9999);
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
		
		// Kept in its own try so the axis direction and refresh still run if building a layer
		// fails.
		try
		{
			mapPanel.getController().getAxisSettings().setDirection(com.BrasaLin.Windows.Java2D.AxisSettings.AxisDirection.Basemap);
			mapPanel.getController().refresh();
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
	}
	
								// load the trace headers of a Segy file block by block into the parsers
	protected void loadTraceBlock(Segy file)
	{
		try
		{
			Ensemble ensemble = new Ensemble();
			state.dictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			int trace_ID_begin = 0;
			final int tracesPerTask = 2000;				// traces read per block
			final int bytesPerTrace = file.bytesPerTrace();
			final int bufferLength  = bytesPerTrace * tracesPerTask;
			// SEG-Y files begin with a 3200-byte textual header and a 400-byte binary header, so
			// trace data starts at byte 3600.
			final int SegyHeaderLength = 3600;
			
			java.nio.ByteBuffer bufferWindow = com.SoldeBex.Data.ByteBuffer_Shared.buffer(0,bufferLength);
			// The buffer uses the binary header's byte order so that fillTraceHeader decodes
			// values the way the file stores them.
			bufferWindow.order(file.binaryHeader().byteOrder);
			java.io.RandomAccessFile filePointer = new java.io.RandomAccessFile(file.fileName(),"");
			long locator;
			
			long conflicts = headerParser.totalConflicts()+traceParser.totalConflicts();
			int traceCount = java.lang.Math.min((int)file.traceCount(), traceLimit);
			
			while(trace_ID_begin < traceCount && conflicts < 100000)
			{
				int trace_ID_end  = trace_ID_begin+tracesPerTask-1;
				// Clamps the last block to the file's end. With 4500 traces the blocks are 0–1999,
				// 2000–3999 and 4000–4499, the last of size 500.
				trace_ID_end = java.lang.Math.min(trace_ID_end, (int)file.traceCount()-1); // prevent range overflow
				int blockSize = trace_ID_end - trace_ID_begin + 1;
				
				// Empties the ensemble so each block handed to the parsers holds only its own
				// traces.
				ensemble.clearTraces(false);
										// accumulate array of segy traces
				if(blockSize >=1)
				{
					// The long cast keeps the offset from overflowing int on large files. With
					// 4240 bytes per trace and a block starting at 2000, the seek lands at 3600 +
					// 2000×4240 = 8483600.
					locator = SegyHeaderLength + (trace_ID_begin * (long)bytesPerTrace);
					filePointer.seek(locator);
					int count = blockSize*file.bytesPerTrace();
					filePointer.read(bufferWindow.array(),0,count);
					for(int I=0; I<blockSize; I++)
					{
						EnsembleTrace trace = ensemble.addTrace();
						// Trace I's header starts at I×bytesPerTrace within the buffer.
						state.dictionary.fillTraceHeader(bufferWindow,I*file.bytesPerTrace(),trace.header());
					}
					
					// Both named header fields are set on the ensemble before either parser sees
					// it, so both parsers read the same values.
					Tools_Ensemble.setHeaderValue(ensemble, strings[3], strings[31], 0, 1,0);
					Tools_Ensemble.setHeaderLong (ensemble, strings[23], strings[17], 0, 1L,1L);
					
					traceParser.handleEnsemble(ensemble);
					headerParser.handleEnsemble(ensemble);
					
					conflicts = headerParser.totalConflicts()+traceParser.totalConflicts();
				}
				
				// Progress is per mille over all files. After 3000 of 12000 traces the bar shows
				// 250. Under a cap the count may never reach the total, and loadFiles resets the
				// bar afterwards.
				tracesDone += ensemble.traceCount();
				double pct = (double)1000 * (tracesDone) / (double)totalTraces;
				progressBar.setValue((int)pct);
				// The load runs inside the button's action handler on the event thread, so the bar
				// is repainted directly to show progress during the loop.
				progressBar.paintImmediately(0,0,1000,40);
				
				trace_ID_begin += tracesPerTask;
			}
			
			filePointer.close();
			java.lang.System.gc();
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
	}
	
	/**
	 * Ignores other sources and an empty combo, as happens while removeAllItems runs, then
	 * previews the selected file name.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		try
		{
			if(e.getSource() != fileCombo) { return; }
			if(fileCombo.getItemCount()<1) { return; }
			
			String key = (String)fileCombo.getSelectedItem();
			
			Segy file = new Segy();
			file.setFileName(key);
			
			segyPreview.setSegy(file);
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}	

	/**
	 * Dictionary notifications only refresh the completion messages.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object args) 
	{
		try
		{
			isComplete();
			
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
	}
	
	@Override
	public void onShow()
	{
	}
	
	@Override
	public GenericObjectListener getListener()
	{
		return listener;
	}
	
	/**
	 * Has three outcomes: an invalid file name gives red and false, a valid pre-stack setup gives
	 * blue and true, anything else gives red and false. An exception also yields false.
	 */
	@Override
	public boolean isComplete()
	{
		try
		{
			messageLabel.setText("");
			if(!state.dictionary.isFileNameValid())
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[5]);
				messageLabel.setForeground(Color.red);
				messageLabel.setText(strings[24]);
				return false;
			}

			statusLabel.setText(" ");
			if(state.dictionary.isValidPreStack()) 
			{
				messageLabel.setForeground(Color.blue);
				messageLabel.setText(strings[1]);
				return true;
			}
			
			messageLabel.setForeground(Color.red);
			messageLabel.setText(strings[2]);
			
			return false;
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
		
		return false;
	}
	
	@Override
	public void onHide()
	{
	}
	
	@Override
	public void onDataChanged()
	{
		try
		{
			isComplete();
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
	}
	
	/**
	 * Refresh rebuilds the file list and load reads all files; other sources are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent event) 
	{
		try
		{
			if(event.getSource() == refreshButton) 
			{
				populateFileList();
				return;
			}
			
			if(event.getSource() != loadButton) { return; }
			
			loadFiles();
		}
		catch(Exception e){ ExceptionMonitor.add(e); }
	}
	
	/**
	 * Filled once by the static block below; indexes into it are used throughout this class.
	 */
	private static final String [] strings;
	
	// decode the string table: two chains of length-prefixed entries, each with its own key
	static
	{
		String [] flat=new String[33];
		int index=0;
		String chain="";
		int count=chain.length();
		char step=8;
		int key=8;
		boolean lastChain=false;
		// h starts at -1, and ++h runs before h+step is read, so each fragment is the step
		// characters after the current length character.
		for(int h=-1;;)
		{
			String frag=chain.substring(++h,h+step);
			char [] work=frag.toCharArray();
			for(int A=0; A<work.length; ++A)
			{
				// Each character is XORed with the chain key mixed with one of seven constants
				// chosen by the character's position modulo 7.
				switch(A%7)
				{
				case 0:	work[A]^=key^59; break;
				case 1:	work[A]^=key^106; break;
				case 2:	work[A]^=key^92; break;
				case 3:	work[A]^=key^32; break;
				case 4:	work[A]^=key^20; break;
				case 5:	work[A]^=key^51; break;
				default:
					work[A]^=key^120;
				}
			}
					
			String result=new String(work).intern();
			flat[index++]=result;
			
			// After an entry, the next character of the chain gives the length of the entry that
			// follows.
			if((h+=step)<count) 
			{ 
				step=chain.charAt(h);
				continue;
			}
			if(lastChain)
			{
				break;
			}
			// When the first chain is used up, decoding restarts on the second chain with a first
			// length of 6 and key 120; the end of that chain ends the loop.
			chain="";
			count=chain.length();
			step=6;
			h=-1;
			key=120;
			lastChain=true;
		}
		strings=flat;
	}

}
