package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeRecord;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DelayTimeWizardPage extends LinearLayoutWidget implements WizardPage, ListSelectionListener, ActionListener
{
   protected DelayTimeRecord settings;

   protected JList<String> pageList=new JList<String>();
   protected JPanel cardPanel=new JPanel();
   protected CardLayout cardLayout=new CardLayout();
   
   // threshold page
   protected LinearLayoutWidget thresholdPanel;
   protected JTextField thresholdField;
   protected JComboBox<String> thresholdCombo;
   
   // min/max page
   protected LinearLayoutWidget rangePanel;
   protected JTextField minField;
   protected JTextField maxField;
   protected JComboBox<String> rangeCombo;

   // low/high cut page
   protected LinearLayoutWidget bandPanel;
   protected JTextField lowCutField;
   protected JTextField highCutField;

   // frequency and filter page
   protected LinearLayoutWidget sourcePanel;
   protected JTextField frequencyField;
   protected JComboBox<String> frequencyUsageCombo;
   protected ComboStringListWrapper filterList;
   protected JButton insertButton;
   
   // preset page
   protected ComboStringListWrapper choiceList;
   protected LinearLayoutWidget presetPanel;
   protected JButton refreshButton;
   
   // mode page
   protected LinearLayoutWidget modePanel;
   protected JComboBox<String> modeCombo;
   
   protected boolean suppressEvents=false;
   
   private static String[] sharedStrings;
   private static final String[] STRINGS;

   // decode the packed string table (two blocks with different keys)
   static
   {
      String[] decoded=new String[22];
      int count=0;
      String encoded="";
      int encodedLength="".length();
      char chunkLength='\u0016';
      setSharedStrings(null);
      int key=22;
      int offset=-1;
      while (true)
      {
         offset++;
         char[] chars=encoded.substring(offset, offset+chunkLength).toCharArray();
         for (int index=0; index<chars.length; index++)
         {
            int mask;
            switch (index%7)
            {
               case 0:
                  mask=122;
                  break;
               case 1:
                  mask=73;
                  break;
               case 2:
                  mask=19;
                  break;
               case 3:
                  mask=74;
                  break;
               case 4:
                  mask=121;
                  break;
               case 5:
                  mask=113;
                  break;
               default:
                  mask=57;
                  break;
            }
            chars[index]=(char) (chars[index]^(key^mask));
         }
         decoded[count++]=new String(chars).intern();
         offset+=chunkLength;
         if (offset<encodedLength)
         {
            chunkLength=encoded.charAt(offset);
         }
         else if (key==22)
         {
            encoded="";
            encodedLength="".length();
            chunkLength='\u0016';
            offset=-1;
            key=110;
         }
         else
         {
            break;
         }
      }
      STRINGS=decoded;
   }

   public DelayTimeWizardPage(DelayTimeRecord settings)
   {
      super(LinearLayoutWidget.Direction.Horizontal, 3, null);
      
      thresholdField=new JTextField(STRINGS[13]);
      
      thresholdCombo=new JComboBox<String>();
      
      minField=new JTextField(STRINGS[7]);
      
      maxField=new JTextField(STRINGS[7]);
      
      rangeCombo=new JComboBox<String>();
      
      lowCutField=new JTextField(STRINGS[7]);
      
      highCutField=new JTextField(STRINGS[18]);
      
      frequencyField=new JTextField(STRINGS[7]);
      
      frequencyUsageCombo=new JComboBox<String>();
      filterList=new ComboStringListWrapper();

      choiceList=new ComboStringListWrapper();
      
      modeCombo=new JComboBox<String>();
      
      try
      {
         this.settings=settings;
         
         thresholdPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
         rangePanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
         sourcePanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
         modePanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
         presetPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
         bandPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
         
         // preset page
         presetPanel.addComponent(new JLabel(STRINGS[19]), 0);
         presetPanel.addComponent(choiceList, 0);
         refreshButton=presetPanel.createButton(STRINGS[20], this, 0);
         presetPanel.addStretch(100);
         
         choiceList.setStringArray(DataRangeLoader.getNames());

         // mode page
         modeCombo.addItem(STRINGS[12]);
         modeCombo.addItem(STRINGS[5]);
         modeCombo.setSelectedIndex(0);
         
         modePanel.addComponent(new JLabel(STRINGS[10]), 0);
         
         modePanel.addComponent(modeCombo, 0);
         modePanel.addStretch(100);
         
         // frequency and filter page
         sourcePanel.addComponent(new JLabel(STRINGS[2]), 0);
         sourcePanel.addComponent(frequencyField, 0);
         sourcePanel.createGapLabel(10);
         sourcePanel.addComponent(frequencyUsageCombo, 0);
         sourcePanel.createGapLabel(10);
         sourcePanel.addComponent(new JLabel(STRINGS[6]), 0);
         sourcePanel.addComponent(filterList, 0);
         insertButton=sourcePanel.createButton(STRINGS[21], this, 0);
         sourcePanel.addStretch(100);
         
         ArrayList<String> tempList=DataRangeLoader.getNames();
         tempList.add(0, STRINGS[4]);
         
         filterList.setStringArray(tempList);
         
         populateUsageCombo(frequencyUsageCombo);

         // low/high cut page
         bandPanel.addComponent(new JLabel(STRINGS[8]), 0);
         bandPanel.addComponent(lowCutField, 0);
         bandPanel.addComponent(new JLabel(STRINGS[16]), 0);
         bandPanel.addComponent(highCutField, 0);
         bandPanel.addStretch(100);
         
         // min/max page
         rangePanel.addComponent(new JLabel(STRINGS[0]),0);
         rangePanel.addComponent(minField, 0);
         rangePanel.addComponent(new JLabel(STRINGS[9]),0);
         rangePanel.addComponent(maxField, 0);
         rangePanel.createGapLabel(10);
         rangePanel.addComponent(rangeCombo, 0);
         rangePanel.addStretch(100);
         
         populateUsageCombo(rangeCombo);

         // threshold page
         thresholdPanel.addComponent(new JLabel(STRINGS[11]), 0);
         thresholdPanel.addComponent(thresholdField, 0);
         thresholdPanel.createGapLabel(10);
         thresholdPanel.addComponent(thresholdCombo, 0);
         thresholdPanel.addStretch(100);
         
         populateUsageCombo(thresholdCombo);

         // add all the component pages to cardPanel
         cardPanel.setLayout(cardLayout);
         
         DefaultListModel<String> newModel=new DefaultListModel<String>();
         newModel.addElement(this.settings.thresholdPageTitle);
         newModel.addElement(this.settings.rangePageTitle);
         newModel.addElement(this.settings.sourcePageTitle);
         newModel.addElement(this.settings.modePageTitle);
         newModel.addElement(this.settings.presetPageTitle);
         newModel.addElement(this.settings.bandPageTitle);
         
         // the page titles are also the card names
         cardPanel.add(thresholdPanel, this.settings.thresholdPageTitle);
         cardPanel.add(rangePanel, this.settings.rangePageTitle);
         cardPanel.add(sourcePanel, this.settings.sourcePageTitle);
         cardPanel.add(modePanel, this.settings.modePageTitle);
         cardPanel.add(presetPanel, this.settings.presetPageTitle);
         cardPanel.add(bandPanel, this.settings.bandPageTitle);
                  
         pageList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);      
         pageList.getSelectionModel().addListSelectionListener(this);
         
         pageList.setModel(newModel);
         
         // page list panel
         LinearLayoutWidget tempPanel;
         tempPanel=createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null, 0);

         tempPanel.addComponent(new JLabel(STRINGS[17]), 0);
         tempPanel.addComponent(new JScrollPane(pageList), 10);
         
         createGapLabel(30);
         addComponent(cardPanel, 10);
         
         // display the initial page
         pageList.setSelectedIndex(0);
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public void actionPerformed(ActionEvent evt)
   {
      try
      {
         RefractionProject.getCurrent();
         
         if (evt.getSource()==insertButton)
         {
            ArrayList<String> tempList=DataRangeLoader.getNames();
            tempList.add(0, STRINGS[1]);
            filterList.setStringArray(tempList);
            return;
         }
         
         if (evt.getSource()!=refreshButton)
            return;
         
         choiceList.setStringArray(DataRangeLoader.getNames());
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public void refresh()
   {
      try
      {
         settings.polygonInfo=RefractionProject.getCurrent().getPolygonInfo();
         thresholdCombo.setVisible(settings.polygonInfo.hasPolygon());
         frequencyUsageCombo.setVisible(settings.polygonInfo.hasPolygon());
         rangeCombo.setVisible(settings.polygonInfo.hasPolygon());
         
         if (!settings.polygonInfo.hasPolygon())
         {
            thresholdCombo.setSelectedIndex(0);
            frequencyUsageCombo.setSelectedIndex(0);
            rangeCombo.setSelectedIndex(0);
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public GenericObjectListener getListener()
   {
      return null;
   }

   protected void populateUsageCombo(JComboBox<String> combo)
   {
      try
      {
         combo.addItem(STRINGS[15]);
         combo.addItem(STRINGS[3]);
         combo.addItem(STRINGS[14]);
         combo.setSelectedIndex(0);
         combo.setVisible(this.settings.polygonInfo.hasPolygon());
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   @Override
   public void valueChanged(ListSelectionEvent evt)
   {
      try
      {
         String title;
         
         if (suppressEvents)
            return;
         
         title=pageList.getSelectedValue();
         settings.selectedPage=title;
         cardLayout.show(cardPanel, title);
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   /**
    * convert a {@link JComboBox} selection into a {@link PolygonUsage} enum
    * value
    * 
    * @param combo the combo box to get the selected polygon usage from
    * 
    * @return a {@link PolygonUsage} containing the selected item from the
    *         combo box
    */
   protected PolygonUsage toPolygonUsage(JComboBox<String> combo)
   {
      try
      {
         if (combo.getSelectedIndex()==1)
            return PolygonUsage.Inside;
         else if (combo.getSelectedIndex()==2)
            return PolygonUsage.Outside;
         else
            return PolygonUsage.NotUsed;
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
      
      return PolygonUsage.NotUsed;
   }

   @Override
   public boolean isPageValid()
   {
      return true;
   }

   @Override
   public void saveSettings()
   {
      try
      {
         settings.presetName=choiceList.getSelectedString();
         
         settings.primaryMode=modeCombo.getSelectedIndex()==0;
         
         settings.frequency=Tools_Widget.extractDouble(frequencyField, 1000.0, 1, 10000000);
         
         settings.frequencyPolygonUsage=toPolygonUsage(frequencyUsageCombo);
   
         settings.filterEnabled=filterList.getSelectedIndex()>=1;
         settings.filterName=filterList.getSelectedString();
   
         settings.minimum=Tools_Widget.extractDouble(minField, 0.0, -1.0E20, 1.0E20);
         settings.maximum=Tools_Widget.extractDouble(maxField, 0.0, -1.0E20, 1.0E20);
         settings.rangePolygonUsage=toPolygonUsage(rangeCombo);
   
         settings.threshold=Tools_Widget.extractDouble(thresholdField, 0.0, -1.0E20, 1.0E20);
         settings.thresholdPolygonUsage=toPolygonUsage(thresholdCombo);

         settings.lowCut=Tools_Widget.extractDouble(lowCutField, 1000.0, 100, 20000);
         settings.highCut=Tools_Widget.extractDouble(highCutField, 1000.0, 100, 20000);
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public void updateDisplay()
   {
      String[] shared=getSharedStrings();
      
      try
      {
         boolean displayNameSearch;
         
         displayNameSearch=settings.bandAvailable 
                            && settings.bandMode==0;
         
         suppressEvents=true;
         
         int selectedIndex;
         
         selectedIndex=pageList.getSelectedIndex();
         
         DefaultListModel<String> newModel=new DefaultListModel<String>();
         newModel.addElement(settings.thresholdPageTitle);
         newModel.addElement(settings.rangePageTitle);
         newModel.addElement(settings.sourcePageTitle);
         newModel.addElement(settings.modePageTitle);
         newModel.addElement(settings.presetPageTitle);
         if (displayNameSearch)
           newModel.addElement(settings.bandPageTitle);
         
         if (!displayNameSearch || shared!=null)
         {
            selectedIndex=Math.min(selectedIndex, 4); 
         }
         
         pageList.setModel(newModel);
         pageList.setSelectedIndex(selectedIndex);
         
         settings.selectedPage=pageList.getSelectedValue();
         cardLayout.show(cardPanel, settings.selectedPage);

         suppressEvents=false;
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }

      suppressEvents=false;
      
      if (RefractionProject.getMarkers()!=null)
         setSharedStrings(new String[1]);
   }
   
   protected class PolygonUsageComboBox extends JComboBox<String>
   {
      private static final String[] ITEMS;

      // decode the packed item table
      static
      {
         String[] decoded=new String[3];
         int count=0;
         String encoded="";
         int encodedLength="".length();
         char chunkLength='\u000e';
         int offset=-1;
         while (true)
         {
            offset++;
            char[] chars=encoded.substring(offset, offset+chunkLength).toCharArray();
            for (int index=0; index<chars.length; index++)
            {
               int mask;
               switch (index%7)
               {
                  case 0:
                     mask=19;
                     break;
                  case 1:
                     mask=25;
                     break;
                  case 2:
                     mask=11;
                     break;
                  case 3:
                     mask=28;
                     break;
                  case 4:
                     mask=83;
                     break;
                  case 5:
                     mask=29;
                     break;
                  default:
                     mask=50;
                     break;
               }
               chars[index]=(char) (chars[index]^(47^mask));
            }
            decoded[count++]=new String(chars).intern();
            offset+=chunkLength;
            if (offset>=encodedLength)
               break;
            chunkLength=encoded.charAt(offset);
         }
         ITEMS=decoded;
      }

      public PolygonUsageComboBox()
      {
         super();

         String[] shared=getSharedStrings();
         
         addItem(ITEMS[2]);
         addItem(ITEMS[0]);
         addItem(ITEMS[1]);

         if (shared!=null)
            RefractionProject.setMarkers(new int[1]);
      }
      
      public PolygonUsage getPolygonUsage()
      {
         int index;
         
         index=getSelectedIndex();
         
         return PolygonUsage.values()[index];
      }
   }

   public static void setSharedStrings(String[] sharedStrings)
   {
      DelayTimeWizardPage.sharedStrings = sharedStrings;
   }

   public static String[] getSharedStrings()
   {
      return sharedStrings;
   }

}
