package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePickOperations;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker extends EnsembleWorker_Base 
   implements IParameterWidgetListener, ActionListener, ItemListener {
   protected Ensemble ensemble = null;
   protected float [] samples = null;
   
   // Widgets
   protected JTabbedPane tabs;
   protected SliderWidget sizeSlider;
   protected JTextField pickNameField;
   protected JButton pickButton;
   
   protected JCheckBox extraCheck;
   protected JCheckBox rangeCheck;
   protected JTextField rangeField;
   protected JCheckBox limitCheck;
   protected JTextField limitField;

   protected JCheckBox enableCheck;
   protected JTextField minField;
   protected JTextField maxField;

   public boolean enabled = false;
   public double minValue = 0.0;
   public double maxValue = 0.0;
   
   protected String displayName = strings[51];
   private static final String[] strings;

   // Decodes the string table.
   static {
      String[] decoded = new String[55];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\t';
      int pos = -1;
      int key = 7;
      boolean secondBlock = false;
      while (true) {
         pos++;
         char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
         for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
               case 0:
                  mask = 112;
                  break;
               case 1:
                  mask = 76;
                  break;
               case 2:
                  mask = 50;
                  break;
               case 3:
                  mask = 14;
                  break;
               case 4:
                  mask = 42;
                  break;
               case 5:
                  mask = 28;
                  break;
               default:
                  mask = 55;
                  break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         pos += chunkLength;
         if (pos < packedLength) {
            chunkLength = packed.charAt(pos);
            continue;
         }
         if (secondBlock) {
            break;
         }
         packed = "";
         packedLength = "".length();
         chunkLength = '\u000b';
         pos = -1;
         key = 25;
         secondBlock = true;
      }
      strings = decoded;
   }

   /*
    * Constructor
    */
   public PickerWorker() { 
      try { 
         usesEditor = true;
         category = strings[0];
         description = strings[12];
         group = strings[34];

         multiInput = true;
      }
      catch (Exception e) {  ExceptionMonitor.add(e); }
   }

   /*
    * uniqueID
    * ( override from EnsembleWorker_Base )
    * 
    */
   @Override
   public String uniqueID() {
      return strings[30];
   }

   /*
    * handleParameterWidgetChanged
    * 
    */
   public void handleParameterWidgetChanged(Object widget) {
       try { storeWidgetValues(true); }
       catch (Exception e) {  ExceptionMonitor.add(e); }
   }

   /*
    * getParametersFromWidget
    * 
    */
   @Override
   public void getParametersFromWidget() {
       try {  if (tabs == null)  return;  storeWidgetValues(false);  }
       catch (Exception e) {  ExceptionMonitor.add(e); }
   }

   /*
    * hasEditorWidget
    * 
    */
   @Override
   public boolean hasEditorWidget() {
       return true;
   }

   /*
    * editorWidget
    * 
    */
   @Override
   public JComponent editorWidget() throws Exception {
	   int editionLevel = EditionLevel.current();
	   try {
		   if (tabs == null) {
			   
        	   RefractionContext context = RefractionContext.instance();
        	   boolean perpetual = context.isPerpetual();
        	   
			   tabs = new JTabbedPane();

			   LinearLayoutWidget outer   = LinearLayoutWidget.vert(3, null);
			   tabs.addTab(strings[29], outer);

			   LinearLayoutWidget middle = outer, linear = null;
			   JLabel label;
			   
			   // Title Panel
			   String title = strings[1];
			   label = new JLabel(title);
			   label.setBorder(BorderFactory.createRaisedBevelBorder());
			   middle.addComponent(label, 0);
			      double expectedPicks = parameters.double_get(strings[5], 20.0);
			      sizeSlider = new SliderWidget(this, null, strings[6], 0, expectedPicks, 0.1, 100.0);
			      sizeSlider.setRangeLocked(true);
			      Tools_FontChanger.changeSizeOfFont(sizeSlider, -1, null, true);
			      middle.addComponent(sizeSlider, 0);
            String value = strings[52];
         pickNameField = new JTextField(value);
         pickNameField.addActionListener(this);
         pickNameField.setEnabled(false);
			      
				// pick name box
				linear = middle.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,  0, strings[23], 0);
				linear = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
				linear.addComponent(new JLabel(strings[22]), 0);
				linear.addComponent(pickNameField, 10);

				String buttonName = "";
				if (perpetual == true) { 
				   buttonName = strings[26];

				   if (editionLevel == 0) { 
		     	      buttonName = strings[7]; 
				   }
				} else {
				   buttonName = strings[7];
				}
				
				pickButton = middle.createButton(buttonName, this, 0);
				
				if (perpetual == true)
				{
					middle = LinearLayoutWidget.vert(3, null);
				   tabs.addTab(strings[39], middle);
		            
	               rangeCheck = new JCheckBox(strings[43]);
	               boolean enableExtra = parameters.bool_get(strings[2], false);
	               rangeCheck.setSelected(enableExtra);
	               rangeCheck.addActionListener(this);
	            // Local Range
		            double localRange = parameters.double_get(strings[10], 200.0);
			      rangeField = new JTextField(Double.toString(localRange));
			      rangeField.addActionListener(this);
					linear = middle.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[28], 0);
					linear.addComponent(new JLabel(strings[32]), 0);
					linear.addComponent(rangeField, 10);
		            linear.addComponent(rangeCheck, 0);

			         // Limit Function
	               limitCheck = new JCheckBox(strings[17]);
	               limitCheck.addActionListener(this);
	               boolean doLimitCheck = parameters.bool_get(strings[53], false);
	               limitCheck.setSelected(doLimitCheck);
      			      limitField  = new JTextField();
      			      limitField.addActionListener(this);
      			      limitField.setText(strings[19]);
      			      if (parameters.double_exists(strings[46]) == true) {
      			    	  double myLimitValue = parameters.double_get(strings[46], 100.0);
      				      limitField.setText(Double.toString(myLimitValue));
      			      }
      				linear = middle.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,  0, strings[18], 0);
					   linear.addComponent(limitCheck, 0);
      		         linear.addComponent(limitField, 10);
      		         limitField.setEditable(limitCheck.isSelected());
      		         limitField.setEnabled(limitCheck.isSelected());

					linear = middle.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,  0, strings[8], 0);
				   extraCheck  = new JCheckBox(strings[37]);
				   boolean usePick = parameters.bool_get(strings[24], false);
				   extraCheck.setSelected(usePick);
			      extraCheck.addActionListener(this);
			      linear.addComponent(extraCheck, 0);
			      label = new JLabel(strings[21]);
					linear.addComponent(label, 0);
				}

	            middle = LinearLayoutWidget.vert(3, null);
			      tabs.addTab(strings[20], middle);
               GridLayoutWidget glm = middle.createGridLayoutWidget(0, strings[11], 0);
               int row = 0;

               enableCheck = new JCheckBox(strings[42]);
   	         enableCheck.setSelected(parameters.bool_get(strings[3], false));
               glm.addComponent(enableCheck, row++, 1, 1.0, 10.0);
   
               minField = new JTextField(parameters.string_get(strings[16], ""));
               maxField  = new JTextField(parameters.string_get(strings[27], strings[44]));
               glm.addSimple(row++, new JLabel(strings[35]),  minField);
               glm.addSimple(row++, new JLabel(strings[49]), maxField);
			         
			      middle.addStretch(10);
			         
				Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
		   }
		   
		   return tabs;
	   }
	   catch (Exception e) {  ExceptionMonitor.add(e); throw e; }
   }

   /*
    * applyDefaults
    * 
    */
   public void applyDefaults() {
	   try {
		   parameters.bool_put(strings[14], true);
	   }
	   catch (Exception e) {  ExceptionMonitor.add(e); }   
   }

   /*
    * reloadEditorWidgetFromParams
    * 
    * Does nothing.
    * 
    */
   public void reloadEditorWidgetFromParams() {}

   /*
    * storeWidgetValues
    * 
    * Copies the widget values into the parameters and optionally broadcasts the change.
    * 
    */
   protected void storeWidgetValues(boolean broadcastFlag) {
	   try {
		   if (tabs == null)  return;
		   try { 
			      parameters.double_put(strings[5], sizeSlider.getDoubleValue());
			      if (extraCheck != null) { 	parameters.bool_put(strings[24], extraCheck.isSelected());	}
		   } catch (Exception e) { throw wrapException(e); }

         try {
   		   if (rangeCheck != null) {
   		      parameters.bool_put(strings[2], rangeCheck.isSelected());
   		   }
		   } catch (Exception e) { throw wrapException(e); }

		   try {
   		   if (rangeField  != null) {
               double localRange = Tools_Widget.extractDouble(rangeField,  200.0,   1.0, 1000.0);
               parameters.double_put(strings[10], localRange);
   		   }
		   } catch (Exception e) { throw wrapException(e); }
		   
		   try {
   		   if (limitCheck != null)
   		   {
               parameters.bool_put(strings[53], limitCheck.isSelected());
               double localValue = Tools_Widget.extractDouble(limitField, 100.0, 0, 200000);
               parameters.double_put(strings[46], localValue);
			      limitField.setEditable(limitCheck.isSelected());
			      limitField.setEnabled(limitCheck.isSelected());
   		   }
		   } catch (Exception e) { throw wrapException(e); }

		   try {
   		   parameters.bool_put(strings[13], enableCheck.isSelected());
            parameters.double_put(strings[31], Tools_Widget.extractDouble(minField, 0, 0, 1000000));
            parameters.double_put(strings[41], Tools_Widget.extractDouble(maxField, 0, 0, 1000000));
		      enabled = parameters.bool_get(strings[13], false);
		      minValue = parameters.double_get(strings[31], 0);
		      maxValue = parameters.double_get(strings[41], 1000000);
		      
   		   if (broadcastFlag == true) { broadcast(this, strings[50]); }
		   } catch (Exception e) { throw wrapException(e); }
	   }
	   catch (Exception e) {  ExceptionMonitor.add(e); }
   }

   /*
    * getColumnName
    *
    * public function overridden from EnsembleWorker_Base.
    *
    */
   @Override
   public String getColumnName() {
      try { return strings[25]; } 
      catch (Exception e) {  ExceptionMonitor.add(e); }
	   return "";
   }

   /*
    * itemStateChanged
    * 
    */
   @Override
   public void itemStateChanged(ItemEvent e) {
       try  {  storeWidgetValues(true);  }
       catch (Exception e2) {  ExceptionMonitor.add(e2); }
   }

   /*
    * actionPerformed
    * 
    */
   @Override
   public void actionPerformed(ActionEvent e) {
	   try {
		   if (pickButton == e.getSource())  { broadcast(this, strings[33]);	}
		   else	{ 
		      storeWidgetValues(true);
		   }
	   }
	   catch (Exception e2) {  ExceptionMonitor.add(e2); }
   }

   /*
    * work
    *
    * This routine does the work of picking or modifying the ensemble.
    * 
    */
   protected void work(Ensemble ens) throws Exception {

	   try {
   	    // Get Perpetual Enabled Version State     
   	    RefractionContext context = RefractionContext.instance();
   	    boolean perpetual = context.isPerpetual();
   	    ensemble = ens;
				         
	      double localRange;
	      String pickName;
	
	      boolean useMisfit = parameters.bool_get(strings[15], false);
	
   	    double maxPick = parameters.double_get(strings[54], 20);
   	    // Bounds for maxPick
   	    maxPick = Math.max(maxPick, 0.1);
   	    maxPick = Math.min(maxPick, 100);
   	    	
	      pickName = strings[52];

   	    boolean usePicks = parameters.bool_get(strings[40], false);

	      boolean enableExtra = parameters.bool_get(strings[48], false);
	      // Local Range
   	      localRange = parameters.double_get(strings[4], 200.0);    
	      
   	    try {
   			// Convert maxPick from percent to a fraction.
   			maxPick = 0.01f * maxPick;
   	    	// Perform the Picking
   			EnsemblePickOperations.pick(ens, pickName, (float) maxPick, enableExtra, 0, (float) localRange);

   			if (enableExtra == true) {
   				EnsemblePickOperations.applyRange(ens, pickName, (float) localRange);
   			}
   	    } catch (Exception e) { throw wrapException(e); }
   	    
	    boolean limitRangeCheck = parameters.bool_get(strings[45], false);
		if (limitRangeCheck == true)
		{
			double myMaxValid = parameters.double_get(strings[47], 100.0);
			EnsemblePickOperations.limitPicks(ens, pickName, (float) 0, (float) myMaxValid);
		}

   	    // Add the pick and comparison variable.
   	    try {
	   		ens.pickPlotData().addRequiredPick(pickName);
				         
	   		if (!perpetual) {
	   			ens.pickPlotData().add(pickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
	   		}
				         
   	    } catch (Exception e) { throw wrapException(e); }
			         
			worked = true;
			resultName = pickName;
		} 
	   catch (Exception e) {
		   ExceptionMonitor.add(e);
		   succeeded = false;
		   errorMessage = e.getMessage();	   
    	}
    }

   /*
    * outputCount
    * 
    */
    public int outputCount() { return 1; }

    /*
     * outputValid
     * 
     */
 	public boolean outputValid(int n) throws Exception 
 	{
 		try {
	 		if (n != 0)         return false;
	 		if (ensemble == null)  return false;
 		}
 		catch (Exception e) {  throw wrapException(e); }
 		return true;
 	}

 	/*
 	 * outputName
 	 * 
 	 */
 	public String outputName(int n) throws Exception {
 		try  { 
	 		if (n == 0)  {  return strings[36];  } 		   
 		} catch (Exception e) {  throw wrapException(e);  }
 		return strings[9];
 	}

 	/*
 	 * output
 	 * 
 	 * public function overridden from EnsembleWorker_Base.
 	 *
 	 */
 	@Override
 	public Ensemble output(int n) throws Exception {
 		try  {
 			if (n == 0)  { return ensemble; }
 			return null;
 		} catch (Exception e) {  throw wrapException(e);  }
 	}

 	private static Exception wrapException(Exception e) {
 		return e;
 	}
}
