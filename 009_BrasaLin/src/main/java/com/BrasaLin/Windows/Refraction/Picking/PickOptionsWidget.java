package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.HybridGLI.HybridGliAnalysis;
import com.BrasaLin.Windows.Ensemble.EnsembleSession;
import com.BrasaLin.Windows.Shared.WidgetSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickOptionsWidget extends LinearLayoutWidget
   implements ActionListener,
	              GenericObjectListener.Listener, ItemListener, MouseListener
	{
   private static final String[] STRINGS;
   
   // decodes the packed string table
   static
   {
      String[] decoded = new String[30];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char partLength = '\r';
      int position = -1;
      int key = 63;
      boolean lastBlock = false;
      
      while (true)
      {
         ++position;
         char[] chars = packed.substring(position, position + partLength).toCharArray();
         
         for (int ii = 0; ii < chars.length; ++ii)
         {
            int mask;
            switch (ii % 7)
            {
               case 0:  mask = 59;  break;
               case 1:  mask = 44;  break;
               case 2:  mask = 7;   break;
               case 3:  mask = 72;  break;
               case 4:  mask = 14;  break;
               case 5:  mask = 121; break;
               default: mask = 91;  break;
            }
            chars[ii] = (char) (chars[ii] ^ (key ^ mask));
         }
         
         decoded[count++] = new String(chars).intern();
         position += partLength;
         
         if (position < packedLength)
         {
            partLength = packed.charAt(position);
            continue;
         }
         
         if (lastBlock)
            break;
         
         packed = "";
         packedLength = "".length();
         partLength = '\u0006';
         position = -1;
         key = 12;
         lastBlock = true;
      }
      
      STRINGS = decoded;
   }
   
   protected JRadioButton allRadio    = new JRadioButton(STRINGS[23]);
   protected JRadioButton rangeRadio  = new JRadioButton(STRINGS[2]);
   protected JRadioButton headerRadio = new JRadioButton(STRINGS[9]);
   protected JRadioButton pickRadio   = new JRadioButton(STRINGS[1]);
   protected ButtonGroup buttonGroup = new ButtonGroup();
   protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
   
   protected LinearLayoutWidget headerRow;
   protected JComboBox<String> headerCombo = new JComboBox<>();
   
   protected LinearLayoutWidget pickRow;
   protected JComboBox<String> pickCombo = new JComboBox<>();
   
   protected LinearLayoutWidget rangeRow;
   protected EnsembleSession ensembleSelector;
   protected JTextField minField = new JTextField("");
   protected JTextField maxField = new JTextField(STRINGS[21]);
   
   protected WidgetSettings labelBinder = new WidgetSettings();
   protected GenericObjectListener changeBroadcaster = new GenericObjectListener();
   
   protected boolean updating = false;
   
   public PickOptionsWidget(String label)
   {
      super(Direction.Vertical, 3, label);
      
			try
			{
				this.ensembleSelector = new EnsembleSession(3, STRINGS[29]);
				this.ensembleSelector.getChangeBroadcaster().addListener(this);
				
				this.buttonGroup.add(this.allRadio);
				this.buttonGroup.add(this.rangeRadio);
				this.buttonGroup.add(this.headerRadio);
				this.buttonGroup.add(this.pickRadio);
				
				this.minField.addActionListener(this);
				this.maxField.addActionListener(this);
				this.allRadio.addActionListener(this);
				this.rangeRadio.addActionListener(this);
				this.headerRadio.addActionListener(this);
				this.pickRadio.addActionListener(this);
	      
	      this.addComponent(this.allRadio, 0);
	      this.allRadio.setSelected(true);
	      
	      this.createGapLabel(20);
	      
	      this.addComponent(this.headerRadio, 0);
	      
	      this.headerRow = this.createHorizontal(0, null, 0);
	      this.headerRow.addComponent(new JLabel(STRINGS[3]),         0);
	      this.headerRow.addComponent(this.headerCombo,              10);
	      
	      this.headerCombo.addItem(STRINGS[8]);
	      
	      for (int ii = 1; ii < 10; ++ii)
					this.headerCombo.addItem(String.format(STRINGS[10], ii));
	      
	      this.headerCombo.setSelectedIndex(0);
	      this.headerCombo.addItemListener(this);
	      
	      this.createGapLabel(20);
	      
	      this.addComponent(this.pickRadio, 0);
	      
	      this.pickRow = this.createHorizontal(0, null, 0);
	      this.pickRow.addComponent(new JLabel(STRINGS[19]), 0);
	      this.pickRow.addComponent(this.pickCombo,         10);
	      
	      this.pickCombo.addItem(STRINGS[12]);
	      
	      for (int ii = 1; ii < 10; ++ii)
					this.pickCombo.addItem(String.format(STRINGS[20], ii));
	      
	      this.pickCombo.setSelectedIndex(0);
	      this.pickCombo.addItemListener(this);
	      
	      this.createGapLabel(20);
	      
	      this.addComponent(this.rangeRadio, 0);
	      
	      this.rangeRow = this.createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
	      this.rangeRow.addComponent(this.ensembleSelector, 0);
	      
	      LinearLayoutWidget r2 = this.rangeRow.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
	      r2.addComponent(new JLabel(STRINGS[7]), 0);
	      r2.addComponent(this.minField,          10);
	      r2.addComponent(new JLabel(STRINGS[27]), 0);
	      r2.addComponent(this.maxField,          10);
	      
	      this.rangeRow.setEnabled(this.rangeRadio.isSelected());
	      
	      this.addStretch(10);
	      
	      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);  
	      
	      this.labelBinder.add(STRINGS[14], this.headerCombo, 0);
	      this.labelBinder.add(STRINGS[24], this.pickCombo,   0);
	      this.labelBinder.addValue(STRINGS[28],              0);
	      this.labelBinder.add(STRINGS[11], this.allRadio);
	      this.labelBinder.add(STRINGS[11], this.headerRadio);
	      this.labelBinder.add(STRINGS[11], this.pickRadio);
	      this.labelBinder.add(STRINGS[11], this.rangeRadio);
	      this.labelBinder.add(STRINGS[15], this.ensembleSelector, STRINGS[25], STRINGS[5]);
	      this.labelBinder.add(STRINGS[6],  this.minField, "");
	      this.labelBinder.add(STRINGS[16], this.maxField, STRINGS[22]);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
   }
   
   public boolean isHeaderSelected()
   {
      return this.headerRadio.isSelected();
   }
   
   public void loadParameters(ParameterTree pt)
   {
      try
      {
         this.labelBinder.load(pt.ParameterTree_get(STRINGS[0]));
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   public void reset()
   {
      try
      {
         this.labelBinder.restoreDefaults();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   public int countSelectedTraces(Ensemble ensemble)
   {
			try
			{
				if (ensemble == null)
					return 0;
				
				else if (this.allRadio.isSelected())
					return ensemble.traceCount();
				
				else if (this.pickRadio.isSelected())
				{
					HybridGliAnalysis gli = RefractionProject.getInstance().getHybridGliAnalysis();
					
					if (gli.getDelayTimeConfig().getCount() < 1)
						return 0;
					
	   			gli.getDelayTimeConfig().applyToEnsemble(ensemble, STRINGS[26]);
					
					if (!ensemble.dictionary().containsEntry(STRINGS[17], STRINGS[18]))
						return 0;
					
					// selectedPick is either 0 for "all", or NN+1 for the NNth index + 1
					int selectedPick = this.pickCombo.getSelectedIndex();
					int dictPickEntryIndex = ensemble.dictionary().getEntryIndex(STRINGS[17], STRINGS[18]);
					int count = 0;
					int nt = ensemble.traceCount();
					
					for (int ii = 0; ii < nt; ++ii)
					{
						EnsembleTrace trace = ensemble.trace(ii);
						int traceValue = trace.header().getInt(dictPickEntryIndex);
						trace.h.i = false;
						
						if (traceValue >= 1 && (traceValue == selectedPick || selectedPick == 0))
							++count;
					}
					
					return count;
				}
				
				else if (this.headerRadio.isSelected())
				{
					DelayTimeModel dt = RefractionProject.getDelayTimeModel();
					
					if (dt.getDelayTimes().getCount() < 1)
						return 0;
					
					if (!ensemble.dictionary().containsEntry(STRINGS[17], STRINGS[13]))
						return 0;
					
					// selectedHeader is either 0 for "all", or NN+1 for the NNth index + 1
					int selectedHeader = this.headerCombo.getSelectedIndex();
					int dictHeaderEntryIndex = ensemble.dictionary().getEntryIndex(STRINGS[17], STRINGS[4]);
					int count = 0;
					int nt = ensemble.traceCount();
					
					for (int ii = 0; ii < nt; ++ii)
					{
						EnsembleTrace trace = ensemble.trace(ii);
						int traceValue = trace.header().getInt(dictHeaderEntryIndex);
						trace.h.i = false;
						trace.h.h = false;
						
						if (traceValue >= 1 && (traceValue == selectedHeader || selectedHeader == 0))
						{
							++count;
							trace.h.h = true;
						}
					}
					
					return count;
				}
				
				else if (this.rangeRadio.isSelected())
				{
					String nameGroup = this.ensembleSelector.getSelectedGroup();
					String headerName = this.ensembleSelector.getSelectedHeader();
					
					if (!ensemble.dictionary().containsEntry(nameGroup, headerName))
						return 0;
					
					int dictionaryEntryIndex = ensemble.dictionary().getEntryIndex(nameGroup, headerName);
					
					double minValue = Tools_Widget.extractDouble(this.minField, 0.0, -1e30, 1e30);
					double maxValue = Tools_Widget.extractDouble(this.maxField, 0.0, -1e30, 1e30);
					
					int count = 0;
					int nt = ensemble.traceCount();
					
					for (int ii = 0; ii < nt; ++ii)
					{
						EnsembleTrace trace = ensemble.trace(ii);
						double traceValue = trace.header().getDouble(dictionaryEntryIndex);
						
						if (traceValue >= minValue && traceValue <= maxValue)
							++count;
					}
					
					return count;
				}
				
				else
					return 0;
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
				
				return 0;
			}
   }
   
   public void applySelection(Ensemble ensemble)
   {
			try
			{
				if (ensemble == null)
					return;
				
				for (int ii = 0; ii < ensemble.traceCount(); ++ii)
				{
					EnsembleTrace t = ensemble.trace(ii);
					t.h.i = true;
					t.h.h = true;
				}
      
				if (this.pickRadio.isSelected())
				{
					HybridGliAnalysis gli = RefractionProject.getInstance().getHybridGliAnalysis();
					
					if (gli.getDelayTimeConfig().getCount() < 1)
					{
						this.allRadio.setSelected(true);
						return;
					}
					
	   			gli.getDelayTimeConfig().applyToEnsemble(ensemble, STRINGS[18]);
					
					if (!ensemble.dictionary().containsEntry(STRINGS[17], STRINGS[18]))
						return;
					
					// selectedPick is either 0 for "all", or NN+1 for the NNth index + 1
					int selectedPick = this.pickCombo.getSelectedIndex();
					int dictPickEntryIndex = ensemble.dictionary().getEntryIndex(STRINGS[17], STRINGS[18]);
					
					for (int ii = 0; ii < ensemble.traceCount(); ++ii)
					{
						EnsembleTrace trace = ensemble.trace(ii);
						int traceValue = trace.header().getInt(dictPickEntryIndex);
						trace.h.i = false;
						
						if (traceValue >= 1 && (traceValue == selectedPick || selectedPick == 0))
							trace.h.i = true;
					}
				}
				
				else if (this.headerRadio.isSelected())
				{
					DelayTimeModel dt = RefractionProject.getDelayTimeModel();
					
					if (dt.getDelayTimes().getCount() < 1)
					{
						this.allRadio.setSelected(true);
						return;
					}
					
					if (!ensemble.dictionary().containsEntry(STRINGS[17], STRINGS[4]))
						return;
					
					// selectedHeader is either 0 for "all", or NN+1 for the NNth index + 1
					int selectedHeader = this.headerCombo.getSelectedIndex();
					int dictHeaderEntryIndex = ensemble.dictionary().getEntryIndex(STRINGS[17], STRINGS[4]);
					
					for (int ii = 0; ii < ensemble.traceCount(); ++ii)
					{
						EnsembleTrace trace = ensemble.trace(ii);
						int traceValue = trace.header().getInt(dictHeaderEntryIndex);
						trace.h.i = false;
						trace.h.h = false;
						
						if (traceValue >= 1 && (traceValue == selectedHeader || selectedHeader == 0))
						{
							trace.h.i = true;
							trace.h.h = true;
						}
					}
				}
				
				else if (this.rangeRadio.isSelected())
				{
					String nameGroup = this.ensembleSelector.getSelectedGroup();
					String headerName = this.ensembleSelector.getSelectedHeader();
					
					if (!ensemble.dictionary().containsEntry(nameGroup, headerName))
						return;
					
					int dictionaryEntryIndex = ensemble.dictionary().getEntryIndex(nameGroup, headerName);
					
					double minValue = Tools_Widget.extractDouble(this.minField, 0.0, -1e30, 1e30);
					double maxValue = Tools_Widget.extractDouble(this.maxField, 0.0, -1e30, 1e30);
					
					for (int ii = 0; ii < ensemble.traceCount(); ++ii)
					{
						EnsembleTrace trace = ensemble.trace(ii);
						double traceValue = trace.header().getDouble(dictionaryEntryIndex);
						
						trace.h.i = traceValue >= minValue && traceValue <= maxValue;
					}
				}
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
   }
   
   @Override
	public void mouseClicked(MouseEvent e)
	{
		// nothing
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		// nothing
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		// nothing
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// nothing
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// nothing
	}
	
	public void updateDictionary(EnsembleHeaderDictionary dict)
	{
		try
		{
			this.ensembleSelector.setDictionary(dict);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public GenericObjectListener getChangeBroadcaster()
	{
		return this.changeBroadcaster;
	}
	
	public void selectIndex(int headerIndex)
	{
		try
		{
			if (headerIndex < 0 || headerIndex >= this.headerCombo.getItemCount())
				return;
			
			this.headerCombo.setSelectedIndex(headerIndex);
			this.pickCombo.setSelectedIndex(headerIndex);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setPickPlane(PickPlaneEnum plane)
	{
		try
		{
			this.pickPlane = plane;
			this.ensembleSelector.setPickPlane(plane);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setPickRange(String nameGroup, String headerName,
													double minValue, double maxValue,
													boolean broadcast)
	{
		try
		{
			this.updating = true;
			
			this.ensembleSelector.setSelection(nameGroup, headerName);
			this.minField.setText(Double.toString(minValue));
			this.maxField.setText(Double.toString(maxValue));
			this.rangeRadio.setSelected(true);
			
			if (broadcast)
				this.changeBroadcaster.broadcast(this, null);
			
			this.updating = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			
			this.updating = false;
		}
	}
	
	public void selectAllTraces(boolean broadcast)
	{
		try
		{
			this.updating = true;
			
			this.allRadio.setSelected(true);
			
			if (broadcast)
				this.changeBroadcaster.broadcast(this, null);
			
			this.updating = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			
			this.updating = false;
		}
	}
	
	public void selectHeaderMode(boolean broadcast)
	{
		try
		{
			this.updating = true;
			
			this.headerRadio.setSelected(true);
			this.headerCombo.setSelectedIndex(0);
			
			if (broadcast)
				this.changeBroadcaster.broadcast(this, null);
			
			this.updating = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			
			this.updating = false;
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			this.rangeRow.setEnabled(this.rangeRadio.isSelected());
			
			this.changeBroadcaster.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if (this.updating)
				return;
			
			this.changeBroadcaster.broadcast(this, null);
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object data)
	{
		try
		{
			this.changeBroadcaster.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
