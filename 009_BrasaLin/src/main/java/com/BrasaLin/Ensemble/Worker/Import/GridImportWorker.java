package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.StackSampler;
import com.BrasaLin.Stack.StackSamplerList;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Worker to import Inline / CrossLine from Stacked data
 * 
 *
 */
public class GridImportWorker extends EnsembleWorker_Base implements ItemListener {

	@Override
	public String uniqueID() {
		return stringTable[18];
		}

	protected Ensemble inputEnsemble=null;
	protected long ensemblesDone=0;
	protected long totalEnsembles=0;
	protected long[]sampleBuffer=new long[1000];	
	protected Ensemble outputEnsemble=new Ensemble();

	// Ensemble range
	protected int minLine=Integer.MAX_VALUE;
	protected int maxLine=Integer.MIN_VALUE;
	protected int currentLine=0;
	
	protected int minInline=Integer.MAX_VALUE;
	protected int maxInline=Integer.MIN_VALUE;
	
	protected int minCrossline=Integer.MAX_VALUE;
	protected int maxCrossline=Integer.MIN_VALUE;
	
	protected int currentInline=0;
	protected int currentCrossline=0;
	
	// Application Specific
	protected RefractionSession dataSource;
	protected StackSampler sampler;
	protected float sampleInterval=4.0f;
	protected int sampleCount=500;
	
	protected LinearLayoutWidget editorPanel=null;

	protected JTextField intervalField;		
	protected JTextField countField;

	public GridImportWorker()
	{
		super();		
		try
		{
			this.settingName=stringTable[9];
			this.consoleName=stringTable[13];
			this.name=stringTable[17];
			this.helpText=false;

			this.isInputWorker=true;
			this.includeName=true;
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	protected boolean prepareLineRange()
	{
		try
		{
			this.minLine=Integer.MAX_VALUE;
			this.maxLine=Integer.MIN_VALUE;

			ITraceTable table=this.dataSource.dataset().traceTable();

			int fldLine=table.column_indexOfColumn(stringTable[1]);
			
			for (long i1=0;i1<table.rowCount();i1++)
			{
				int line=table.getInt(i1, fldLine);

				this.maxLine=Math.max(this.maxLine, line);
				this.minLine=Math.min(this.minLine, line);
			}
			
			this.currentLine=this.minLine;
			this.totalEnsembles=this.maxLine-this.minLine+1;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
		
		return this.minLine<this.maxLine;
	}
	
	
	
	protected boolean prepareGridRange()
	{
		try
		{
			this.minInline=Integer.MAX_VALUE;
			this.maxInline=Integer.MIN_VALUE;
			this.minCrossline=Integer.MAX_VALUE;
			this.maxCrossline=Integer.MIN_VALUE;

			ITraceTable table=this.dataSource.dataset().traceTable();

			String[] s=stringTable;
			int fldInline=table.column_indexOfColumn(s[3]);
			int fldCrossline=table.column_indexOfColumn(s[19]);
			
			for (long i1=0;i1<table.rowCount();i1++)
			{
				int inline=table.getInt(i1, fldInline);
				int crossline=table.getInt(i1, fldCrossline);

				this.maxInline=Math.max(this.maxInline, inline);
				this.minInline=Math.min(this.minInline, inline);
				this.maxCrossline=Math.max(this.maxCrossline, crossline);
				this.minCrossline=Math.min(this.minCrossline, crossline);
			}
			
			this.currentInline=this.minInline-1;
			this.currentCrossline=this.minCrossline;
			this.totalEnsembles=(long)(this.maxInline-this.minInline+1)*(this.maxCrossline-this.minCrossline+1);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
		
		return this.minInline<this.maxInline;
	}
	
	
	@Override
	public boolean hasMoreEnsembles()
	{	
		try
		{
			boolean readIso=topStatusPanel.bool_get(stringTable[10], false);
			this.dataSource.setReadIso(readIso);
			this.outputEnsemble.clearTraces(false);
			
			RefractionSession app=RefractionSession.getInstance();
			if (this.sampler==null)
			{
				this.sampleCount=topStatusPanel.int_get(stringTable[20],500);
				this.sampleInterval=(float)topStatusPanel.double_get(stringTable[11], 4.0);
				StackSamplerList list=app.samplers();
				String filterType=(String)list.names().get(0);
				this.sampler=list.create(filterType);
				this.sampler.setup(0,this.sampleInterval,sampleCount);
			}

			if (this.dataSource.isGridMode())
			{
				// Walk the grid inline by inline, one crossline after the other
				if (this.currentInline>=this.maxInline)
				{
					this.currentInline=this.minInline-1;
					this.currentCrossline++;
				}
				
				if (this.currentCrossline>this.maxCrossline) return false;

				this.currentInline++;
				
				app.geometry().setInlineCrossline(this.currentInline,this.currentCrossline);
				double easting=app.geometry().easting;
				double northing=app.geometry().northing;
				
				float[] data=this.sampler.sample(easting,northing);

				this.outputEnsemble.clearTraces(false);								
				EnsembleHeaderDictionary dict=this.outputEnsemble.dictionary();
				
				String[] s=stringTable;
				int fldInline=dict.addEntry(s[12], s[5], DataType.Int);
				int fldCrossline=this.outputEnsemble.dictionary().addEntry(s[6], s[14], DataType.Int);
				int fldX=this.outputEnsemble.dictionary().addEntry(s[6], s[16], DataType.Double);
				int fldY=this.outputEnsemble.dictionary().addEntry(s[6], s[22], DataType.Double);
				
				EnsembleTrace trace=this.outputEnsemble.addTrace();								
				trace.data().insertArray(data,this.sampleCount);
				trace.data().setFirstSampleCoord(0);
				trace.data().setSampleInterval(this.sampleInterval);
				trace.header().putInt(fldInline, this.currentInline);
				trace.header().putInt(fldCrossline, this.currentCrossline);
				trace.header().putDouble(fldX, easting);
				trace.header().putDouble(fldY, northing);
			}
			else
			{
				if (this.currentLine>=this.maxLine) return false;
				this.currentLine++;
			}

			this.dataSource.setReadIso(false);			
			this.ensemblesDone++;
			return true;
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
		return false;
	}	
	
	public long getTotalEnsembles() {return this.totalEnsembles;}
	
	public long getEnsemblesDone() {return this.ensemblesDone;}
	
	@Override
	public double percentDone()
	{
		if (this.totalEnsembles>0) return 100.0d*this.ensemblesDone/this.totalEnsembles;
		else return 0.0d;
	}	
	
	@Override
	public Ensemble nextEnsemble()
	{
		return this.outputEnsemble;
	}
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (this.editorPanel==null) return;

			double interval= Tools_Widget.extractDouble(this.intervalField, 4, 4*0.25,4*0.0);
			int count=Tools_Widget.extractInteger(this.countField, 500,5,5000);
			topStatusPanel.double_put(stringTable[11], interval);
			topStatusPanel.int_put(stringTable[20], count);						
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}	
	
	@Override
	public boolean hasEditorWidget() 
	{return true;}
	
	@Override
	public void reloadEditorWidgetFromParams()
	{
		
	}	
	
	@Override
	public JComponent editorWidget()
	throws Exception
	{
		try
		{
			if (this.editorPanel==null)
			{
				this.editorPanel=LinearLayoutWidget.vert(3,null);
				this.countField=new JTextField(this.topStatusPanel.string_get(stringTable[21], stringTable[15]));
				this.intervalField=new JTextField(this.topStatusPanel.string_get(stringTable[8], ""));
				
				GridLayoutWidget grid=this.editorPanel.createGridLayoutWidget(0, 0);
				grid.addSimple(0,new JLabel(stringTable[4]),this.intervalField);
				grid.addSimple(0,new JLabel(stringTable[7]),this.countField);
				this.editorPanel.addStretch(10);
				this.getParametersFromWidget();
			}
			
			return this.editorPanel;
		}
		catch(Exception e) {ExceptionMonitor.add(e);throw e;}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		try
		{
			this.getParametersFromWidget();
		}
		catch(Exception e2) {ExceptionMonitor.add(e2);}
	}
	
	
	protected void work(Ensemble inputData)
	throws Exception
	{
		try
		{
			this.inputEnsemble=inputData;
		}
		catch(Exception e) 
		{
			ExceptionMonitor.add(e);
			this.done=false;
			this.consoleText=e.getMessage();
		}
	}	

	
	
	@Override
	public int outputCount() {return 1;}
	
	@Override
	public boolean outputValid(int index)
	throws Exception
	{
		try
		{
			if (index!=0) return false;
			else return this.inputEnsemble!=null;
		}
		catch(Exception e) {throw rethrow(e);}
	}

	@Override
	public String outputName(int index)
	throws Exception
	{
		try
		{
			if (index==0) return stringTable[0];
			else return stringTable[2];							
		}
		catch(Exception e){throw rethrow(e);}
	}
	
	@Override
	public Ensemble output(int index)
	throws Exception
	{
		try
		{
			if (index==0) return this.inputEnsemble;
			else return null;
		}
		catch(Exception e){throw rethrow(e);}
	}
	
private static Exception rethrow(Exception e) {
  return e;
}

private static final String[] stringTable;

// Decodes the packed string table
static {
  String[] table = new String[23];
  int count = 0;
  String packed = "";
  int packedLength = "".length();
  char chunkLength = '\u0007';
  int pos = -1;
  outer: while (true) {
    int key = 127;
    pos++;
    String chunk = packed.substring(pos, pos + chunkLength);
    int phase = -1;
    while (true) {
      char[] chars = chunk.toCharArray();
      int length = chars.length;
      int index = 0;
      while (true) {
        if (length <= index) {
          String decoded = new String(chars).intern();
          switch (phase) {
            case 0:
              table[count++] = decoded;
              if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                break;
              }
              stringTable = table;
              break outer;
            default:
              table[count++] = decoded;
              if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue outer;
              }
              packed = "";
              packedLength = "".length();
              chunkLength = '\u0005';
              pos = -1;
              break;
          }
          key = 71;
          pos++;
          chunk = packed.substring(pos, pos + chunkLength);
          phase = 0;
          break;
        }
        char current = chars[index];
        int mask;
        switch (index % 7) {
          case 0:
            mask = 57;
            break;
          case 1:
            mask = 86;
            break;
          case 2:
            mask = 37;
            break;
          case 3:
            mask = 60;
            break;
          case 4:
            mask = 30;
            break;
          case 5:
            mask = 47;
            break;
          default:
            mask = 41;
            break;
        }
        chars[index] = (char) (current ^ (key ^ mask));
        index++;
      }
    }
  }
}

}
