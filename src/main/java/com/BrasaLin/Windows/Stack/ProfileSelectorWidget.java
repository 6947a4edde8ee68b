/*
 * A Swing panel that draws a basemap of shot and receiver geometry with every known profile, and
 * lets the user pick or draw seismic profiles on it. The mode is fixed at construction. Single
 * mode tracks one profile, chosen by left-click or created by dragging. Multi-panel mode fills
 * numbered slots with keys 1 to 9 and adds tabs for plot count and azimuth plus an offset-bin
 * selector. Mouse and key input comes from user event consumers through
 * handleGenericObjectListener, and loadUEC decides which consumers the plot holds. Results go out
 * through m_listener.broadcast: single mode sends the profile, multi-panel mode sets MultiMessage
 * and sends null.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Lines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ParallelLines;
import com.BrasaLin.Windows.Refraction.Picking.AzimuthSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as its own listener for buttons, combos, the spacing text, the event consumers and project
 * messages, so every handler tells sources apart by comparing the event source or sender against
 * its fields.
 */
public class ProfileSelectorWidget extends LinearLayoutWidget implements
            ActionListener, GenericObjectListener.Listener ,
            DocumentListener, ItemListener, Messenger.Listener
   {

   //=====================================================================================================
   //
   // Listeners
   //
   //=====================================================================================================

   protected GenericObjectListener m_listener = new GenericObjectListener();
   /**
    * Callers register here to be told of selection changes; the constructor also adds the listener
    * it is given.
    */
   public GenericObjectListener listener() {
      return m_listener;
   }

   //=====================================================================================================
   //
   // Controls for the top half of the form
   //
   //=====================================================================================================

   protected ButtonGroup m_group = new ButtonGroup();
   /**
    * The visible mode buttons share m_group, so only one mouse mode is selected at a time; loadUEC
    * reads them to choose the active event consumers.
    */
   protected JRadioButton m_addSingleProfileButton;
   protected JRadioButton m_selectProfileButton;
   protected JRadioButton m_addMultipleProfileButton;
   protected JButton m_btnReloadProfiles;

   /**
    * Parsed as a double in loadUEC on every edit; a value that does not parse turns the text red
    * and disables multi-profile creation.
    */
   protected JTextField m_txtLineSpacing = new JTextField("5000");
   /**
    * Holds "3", "5", up to "23"; loadUEC turns the selected index i into 3+2i lines instead of
    * parsing the text.
    */
   protected JComboBox <String> m_comboLineCount = new JComboBox<String>();
   protected Java2D_SimpleComposite m_stackWidget = new Java2D_SimpleComposite(false);
   /**
    * Each event consumer below reports back through handleGenericObjectListener, but only once
    * loadUEC has attached it to the plot widget.
    */
   protected Java2D_UserEventConsumer_Line m_lineUEC = new Java2D_UserEventConsumer_Line();
   protected Java2D_UserEventConsumer_ButtonPressed m_clickUEC = new Java2D_UserEventConsumer_ButtonPressed(1);
   protected Java2D_UserEventConsumer_ParallelLines m_parallelUEC = new Java2D_UserEventConsumer_ParallelLines();
   protected Java2D_UserEventConsumer_KeyPressed m_keyUEC = new Java2D_UserEventConsumer_KeyPressed();
   /**
    * Chosen once in the constructor; it decides which controls are built and which of the two
    * behaviours every handler follows.
    */
   protected boolean m_multiPanelPicker;

   //===================================================================================================
   //
   // Progress bar
   //
   //===================================================================================================

   protected JProgressBar m_progress = new JProgressBar();

   //===================================================================================================
   //
   // Offset binning
   //
   //===================================================================================================

   protected JComboBox <String> m_combo_OffsetBin = new JComboBox <String>();
   /**
    * Created only in multi-panel mode; in single mode they stay null, so the source comparisons in
    * actionPerformed never match them.
    */
   protected JButton m_btnNextOffsetBin = null;
   protected JButton m_btnPrevOffsetBin = null;
   /**
    * Exists only in multi-panel mode; in single mode getMultiPanelLoadTwoOffsetBins logs the
    * resulting exception and reports false.
    */
   protected JCheckBox m_chkLoadTwoOffsetBins;

   //===================================================================================================
   //
   // Access methods
   //
   //===================================================================================================

   protected SeismicProfile m_selectedProfile = null;
   /**
    * Valid only in single mode, where it is null until a profile is clicked or created; in
    * multi-panel mode the selection lives in slots read through getMultiPanelProfile.
    */
   public SeismicProfile selectedProfile() throws Exception
      {
      if (m_multiPanelPicker) throw new Exception("m_multiPanelPicker");
      return m_selectedProfile;
      }

   /**
    * Built only for the multi-panel tabs, so it is null in single mode, as are the three
    * plot-count combos below.
    */
   protected AzimuthSelectorWidget m_azimuthSelectorWidget;
   public AzimuthSelectorWidget azimuthSelectorWidget() { return m_azimuthSelectorWidget; }

   protected JComboBox<String> m_comboNumPlots;
   public JComboBox<String> comboNumPlots() { return m_comboNumPlots; }

   protected JComboBox<String> m_comboNumHeaders;
   public JComboBox<String> comboNumHeaders() { return m_comboNumHeaders; }

   protected JComboBox<String> m_comboNumHeaderPlot;
   public JComboBox<String> comboNumHeaderPlot() { return m_comboNumHeaderPlot; }

   //=====================================================================================================
   //
   // For multi-profile picking
   //
   //=====================================================================================================

   protected JTabbedPane m_tabs = new JTabbedPane();

   /**
    * Tells broadcast receivers what changed, since multi-panel broadcasts carry null data and
    * receivers read the state through the getters.
    */
   public enum MultiPanelMessage
      {
      ProfileSelected,
      AllProfilesChanged
      }
   /**
    * Set just before each multi-panel broadcast; every broadcast shown here sets
    * AllProfilesChanged.
    */
   public MultiPanelMessage MultiMessage = MultiPanelMessage.AllProfilesChanged;
   public int MultiPanelIndex = 0;

   /**
    * One slot per panel; ProfileColor is the line colour reloadPlot uses for that slot's profile.
    */
   protected class SelectedProfileData
      {
      public SeismicProfile Profile = null;
      public Color ProfileColor = Color.red;
      }
   /**
    * Null until setNumberOfProfiles runs; performOffsetBinning and reloadPlot skip slot handling
    * while it is null.
    */
   protected SelectedProfileData[] m_selectedProfileData;

   /**
    * Upper bound for the "Number of plots" combo, stored by the constructor before createPlotCount
    * uses it.
    */
   protected int m_maxPlots;

   /**
    * Replaces every slot with an empty one, dropping earlier picks, and does not redraw or rebin.
    * A negative count throws, is logged, and leaves the old slots in place.
    */
   public void setNumberOfProfiles(int num)
      {
      try
         {
         m_selectedProfileData = new SelectedProfileData[num];
         for(int n = 0; n < m_selectedProfileData.length; n++)
            {
            m_selectedProfileData[n] = new SelectedProfileData();
            }
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   /**
    * Gives null for an empty slot, and also when the index is out of range or no slots exist; in
    * those cases the exception is logged.
    */
   public SeismicProfile getMultiPanelProfile(int index)
      {
      try
         { return m_selectedProfileData[index].Profile; }
      catch(Exception ex)
         {
         ExceptionMonitor.add(ex);
         return null;
         }
      }

   /**
    * The new colour shows only after the next reloadPlot.
    */
   public void setProfileColor(int index, Color c)
      {
      try
         { m_selectedProfileData[index].ProfileColor = c; }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   /**
    * False in single mode, where the checkbox was never created.
    */
   public boolean getMultiPanelLoadTwoOffsetBins()
      {
      try
         { return m_chkLoadTwoOffsetBins.isSelected(); }
      catch(Exception ex)
         {
         ExceptionMonitor.add(ex);
         return false;
         }
      }

   /**
    * Bin index n covers offsets n*bin to (n+1)*bin, as listed by reloadOffsetCombo; the result is
    * -1 if the combo is empty and 0 after a logged failure.
    */
   public int getMultiPanelOffsetBinIndex()
      {
      try
         { return m_combo_OffsetBin.getSelectedIndex(); }
      catch(Exception ex)
         {
         ExceptionMonitor.add(ex);
         return 0;
         }
      }

   //===================================================================================================
   //
   // Create the top crap (control buttons)
   //
   //===================================================================================================

   protected void createSingleTopCrap()
      {
      // Builds the single-mode mouse-mode radio buttons and the multi-profile options directly
      // into this panel.
      try
         {
         LinearLayoutWidget sub = createVertical(0, "Mouse mode", 0);
         m_selectProfileButton = sub.createRadioButton("Select a profile: left-click",                m_group, this, 0);
         m_addSingleProfileButton = sub.createRadioButton("Create one new profile: left-click and drag", m_group, this, 0);
         m_addMultipleProfileButton = sub.createRadioButton("Create multiple new profiles: left-click and drag", m_group, this, 0);
         // Selection by left-click is the starting mouse mode in single mode.
         m_selectProfileButton.setSelected(true);

         // n takes the values 3, 5, ... 23, which gives 11 entries; loadUEC depends on this 3+2i
         // pattern.
         for(int n = 3; n < 25; n += 2)
            m_comboLineCount.addItem(String.format("%d",n));

         GridLayoutWidget grid = createGridLayoutWidget(0, "Multiple new profiles options", 0);
         grid.addSimple(0, new JLabel("Number of profiles"),    m_comboLineCount);
         grid.addSimple(1, new JLabel("Profile spacing (ft/m)"), m_txtLineSpacing);

         // The count and spacing are editable only while multiple-profile mode is selected;
         // actionPerformed keeps this in step when the mode changes.
         m_comboLineCount.setEnabled(m_addMultipleProfileButton.isSelected());
         m_txtLineSpacing.setEnabled(m_addMultipleProfileButton.isSelected());
         // Typing in the spacing field or changing the count calls loadUEC, so the parallel-line
         // consumer picks up the new values.
         m_txtLineSpacing.getDocument().addDocumentListener(this);
         m_comboLineCount.addItemListener(this);
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   /**
    * Multi-panel version of the mouse-mode controls; it returns its container so the constructor
    * can put it in a tab, or null after a logged failure.
    */
   protected JComponent createMultiTopCrap()
      {
      try
         {
         LinearLayoutWidget main = createVertical(0, null, 0);

         LinearLayoutWidget sub = main.createVertical(0, "Mouse mode", 0);
         // A bare button kept outside the group and the form, so it stays unselected and loadUEC
         // never attaches the click-select consumer in this mode.
         m_selectProfileButton = new JRadioButton("");
         m_addSingleProfileButton = sub.createRadioButton("Create one new profile: left-click and drag", m_group, this, 0);
         m_addMultipleProfileButton = sub.createRadioButton("Create multiple new profiles: left-click and drag", m_group, this, 0);
         // Creating one profile is the starting mouse mode in multi-panel mode.
         m_addSingleProfileButton.setSelected(true);

         for(int n = 3; n < 25; n += 2)
            m_comboLineCount.addItem(String.format("%d",n));

         GridLayoutWidget grid = main.createGridLayoutWidget(0, "Multiple new profiles options", 0);
         grid.addSimple(0, new JLabel("Number of profiles"),    m_comboLineCount);
         grid.addSimple(1, new JLabel("Profile spacing (ft/m)"), m_txtLineSpacing);

         m_comboLineCount.setEnabled(m_addMultipleProfileButton.isSelected());
         m_txtLineSpacing.setEnabled(m_addMultipleProfileButton.isSelected());
         m_txtLineSpacing.getDocument().addDocumentListener(this);
         m_comboLineCount.addItemListener(this);

         return main;
         }
      catch(Exception ex)
         {
         ExceptionMonitor.add(ex);
         return null;
         }
      }

   protected JComponent createPlotCount()
      {
      try
         {
         // Entries run from "1" to m_maxPlots, and index 2 ("3") is preselected. That needs
         // m_maxPlots of at least 3; otherwise setSelectedIndex throws, the error is logged, and
         // the tab gets null.
         m_comboNumPlots = new JComboBox<>();
         for(int n = 1; n <= m_maxPlots; n++) m_comboNumPlots.addItem(Integer.toString(n));
         m_comboNumPlots.setSelectedIndex(2);
         m_comboNumPlots.addItemListener(this);

         m_comboNumHeaders = new JComboBox<>();
         // "None" sits at index 0, so the selected index equals the header count; index 1 means
         // one header.
         m_comboNumHeaders.addItem("None");
         for(int n = 1; n < 5; n++) m_comboNumHeaders.addItem(Integer.toString(n));
         m_comboNumHeaders.setSelectedIndex(1);
         m_comboNumHeaders.addItemListener(this);

         m_comboNumHeaderPlot = new JComboBox<>();
         m_comboNumHeaderPlot.addItem("None");
         for(int n = 1; n <= 4; ++n) m_comboNumHeaderPlot.addItem(String.format("%d", n));
         m_comboNumHeaderPlot.setSelectedIndex(1);
         m_comboNumHeaderPlot.addItemListener(this);

         GridLayoutWidget headerGrid = new GridLayoutWidget(0, null);
         headerGrid.addSimple(0, new JLabel("Number of plots"), m_comboNumPlots);
         headerGrid.addSimple(1, new JLabel("# text headers"), m_comboNumHeaders);
         headerGrid.addSimple(2, new JLabel("# plot headers"), m_comboNumHeaderPlot);

         return headerGrid;
         }

      catch(Exception ex)
         {
         ExceptionMonitor.add(ex);
         return null;
         }
      }

   //===================================================================================================
   //
   // Constructor
   //
   //===================================================================================================

   public ProfileSelectorWidget(boolean multiPanelPicker, GenericObjectListener.Listener listener, int maxPlots)
      {
      // Builds the controls for the chosen mode, then the reload button, progress bar, multi-panel
      // bin row and hint, and finally the plot itself.
      super(Direction.Vertical, 3, null);

      try
         {
         // Must be stored before createPlotCount reads it.
         m_maxPlots = maxPlots;
         m_multiPanelPicker = multiPanelPicker;
         LinearLayoutWidget sub;

         if(listener != null) m_listener.addListener(listener);

         // Single mode lays its controls directly in the panel; multi-panel mode groups them in
         // three tabs.
         if(!m_multiPanelPicker)
            { createSingleTopCrap(); }
         else
            {
            m_tabs.addTab("Profile creation options", createMultiTopCrap());
            m_tabs.addTab("Plot count", createPlotCount());
            m_azimuthSelectorWidget = new AzimuthSelectorWidget();
            m_tabs.addTab("Azimuth selection", m_azimuthSelectorWidget);
            addComponent(m_tabs, 0);
            }

         m_btnReloadProfiles = createButton("Reload list of profiles", this, 0);

         ///////////////////////
         // PROGRESS BAR      //
         ///////////////////////

         sub = createVertical(0, "Binning progress", 0);
         sub.addComponent(m_progress, 10);

         if(m_multiPanelPicker)
            {
            // Only multi-panel mode gets the offset-bin combo, the step buttons and the two-bin
            // checkbox.
            m_chkLoadTwoOffsetBins = new JCheckBox("Load two offset bins (allows overlap)");

            sub = createHorizontal(0, "Offset bin selection", 0);
            sub.addComponent(m_combo_OffsetBin, 5);
            m_combo_OffsetBin.addItemListener(this);
            m_btnPrevOffsetBin = sub.createButton("<<", this, 0);
            m_btnNextOffsetBin = sub.createButton(">>", this, 0);
            sub.addComponent(m_chkLoadTwoOffsetBins, 0);
            m_chkLoadTwoOffsetBins.addActionListener(this);

            JLabel lbl = new JLabel("Press 1 to select first profile, 2 to select second, etc", JLabel.CENTER);
            lbl.setForeground(Color.blue);
            addComponent(lbl, 0);
            }

         // The basemap shows no axes or colour scale.
         m_stackWidget.setAxesVisible(false,false);
         m_stackWidget.setColorScaleVisible(false);
         addComponent(m_stackWidget, 10);

         Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

         // The key consumer reports only in multi-panel mode, where slots are filled by keys 1 to
         // 9.
         m_lineUEC.addListener(this);
         m_clickUEC.addListener(this);
         m_parallelUEC.addListener(this);
         if(m_multiPanelPicker) m_keyUEC.addListener(this);

         // reloadPlot draws the map and attaches consumers, and reloadOffsetCombo fills the bin
         // list. performOffsetBinning returns at once here, because no slots exist until
         // setNumberOfProfiles. Messenger registration comes last, once the panel is fully built.
         reloadPlot();
         loadUEC();
         reloadOffsetCombo();
         performOffsetBinning();
         Messenger.singleton().addListener(this);
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   //===================================================================================================
   //
   // Messengers
   //
   //===================================================================================================

   @Override
   public void handleMessenger(Messenger.Message message, Object sender, Object data)
      {
      // Reacts only to offset bin size changes from the shared Messenger.
      try
         {
         if(message == Messenger.Message.OffsetBinSizeChanged)
            {
            // Multi-panel mode relists the bins for the new size, rebuilds gathers for every slot,
            // then tells receivers all profiles changed. Single mode only rebuilds the selected
            // profile's gathers and does not broadcast.
            if(m_multiPanelPicker)
               {
               reloadOffsetCombo();
               performOffsetBinning();
               MultiMessage = MultiPanelMessage.AllProfilesChanged;
               listener().broadcast(this, null);
               }
            else
               {
               if(m_selectedProfile != null)
                  {
                  int bin = RefractionStaticsProject.singleton().offsetBinSize();
                  if(m_selectedProfile.needToCreateGathers(bin))
                     m_selectedProfile.createOffsetGathers(bin, m_progress);
                  }
               }
            }
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   //===================================================================================================
   //
   // Offset binning
   //
   //===================================================================================================

   protected boolean m_binningChanged = false;

   /**
    * Builds offset gathers at the project's current bin size for each filled slot that needs them;
    * m_binningChanged ends up true if any slot was rebuilt.
    */
   protected void performOffsetBinning()
      {
      try
         {
         m_binningChanged = false;
         if(m_selectedProfileData == null) return;

         RefractionStaticsProject p = RefractionStaticsProject.singleton();
         int maxOffset = 40000;
         if(!p.units_feet()) maxOffset = 15000;

         int bin = RefractionStaticsProject.singleton().offsetBinSize();
         for(int n = 0; n < m_selectedProfileData.length; n++)
            {
            if(m_selectedProfileData[n].Profile != null)
               {
               if(m_selectedProfileData[n].Profile.needToCreateGathers(bin))
                  {
                  m_selectedProfileData[n].Profile.createOffsetGathers(bin, m_progress);
                  m_binningChanged = true;
                  }
               }
            }
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   /**
    * Lists the offset ranges from 0 up to 40000 in feet or 15000 otherwise, in steps of the
    * project bin size.
    */
   protected void reloadOffsetCombo()
      {
      try
         {
         // Keeps the item events fired by removeAllItems, addItem and setSelectedIndex from being
         // broadcast as user bin changes.
         m_ignoreOffsetCombo = true;
         RefractionStaticsProject p = RefractionStaticsProject.singleton();
         int maxOffset = 40000;
         if(!p.units_feet()) maxOffset = 15000;

         int bin = RefractionStaticsProject.singleton().offsetBinSize();
         m_combo_OffsetBin.removeAllItems();
         // Integer division drops any partial last bin. Feet with bin 500 gives 80 entries, "0 -
         // 500" to "39500 - 40000". Metres with bin 400 gives 37 entries, ending "14400 - 14800".
         int num = maxOffset / bin;
         for(int n = 0; n < num; n++)
            {
            int min = n * bin;
            int max = min + bin;
            String s = String.format("%d - %d", min, max);
            m_combo_OffsetBin.addItem(s);
            }
         // With a zero bin the division throws; with no entries this call throws. Either way the
         // error is logged and the flag stays true, so later combo changes are not broadcast.
         m_combo_OffsetBin.setSelectedIndex(0);
         m_ignoreOffsetCombo = false;
         }
      catch (Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   //===================================================================================================
   //
   // Load the plot
   //
   //===================================================================================================

   public void reloadPlot()
      {
      // Rebuilds the basemap from scratch: shot and receiver geometry in light gray, all project
      // profiles, then the selected profile or slot lines. The paintables and consumers are
      // cleared first, so loadUEC must run again at the end.
      try
         {
         RefractionStaticsProject p = RefractionStaticsProject.singleton();
         Java2D_Widget w = m_stackWidget.mainWidget();
         w.clearPaintableList();
         w.clearEventConsumerList();

         Java2D_Paintable_Table painter = Tools_RefractionStaticsProject.loadGeomPO("Shot");
         painter.FixedColor = Color.LIGHT_GRAY;
         w.addPaintable(painter, -9999);

         painter = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
         painter.FixedColor = Color.LIGHT_GRAY;
         w.addPaintable(painter, -9999);

         w.addPaintable(p.getProfileManager(), -999);

         Java2D_Paintable_Lines line;
         // Single mode draws the selected profile as a line from its start to its end point.
         if(!m_multiPanelPicker && m_selectedProfile != null)
            {
            line = new Java2D_Paintable_Lines();
            line.addLine(m_selectedProfile.startX(), m_selectedProfile.startY(), m_selectedProfile.endX(), m_selectedProfile.endY());
            w.addPaintable(line, -999);
            }

         // Multi-panel mode draws each filled slot in that slot's colour.
         if(m_multiPanelPicker && m_selectedProfileData != null)
            {
            for(int n = 0; n < m_selectedProfileData.length; n++)
               {
               SeismicProfile profile = m_selectedProfileData[n].Profile;
               if(profile != null)
                  {
                  line = new Java2D_Paintable_Lines();
                  line.addLine(profile.startX(), profile.startY(), profile.endX(), profile.endY());
                  line.LineColor = m_selectedProfileData[n].ProfileColor;
                  w.addPaintable(line, -999);
                  }
               }
            }

         w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
         w.mooz();
         loadUEC();
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   //===================================================================================================
   //
   // Load UECs
   //
   //===================================================================================================

   protected boolean m_ignoreOffsetCombo = true;

   /**
    * Handles the offset-bin combo and the line-count and plot-count combos.
    */
   @Override
   public void itemStateChanged(ItemEvent e)
      {
      try
         {
         // A selection change also fires a DESELECTED event, so only SELECTED is handled, once per
         // change.
         if(e.getStateChange() != ItemEvent.SELECTED)
            return;

         // A bin chosen by the user notifies receivers; changes made during reloadOffsetCombo are
         // suppressed by m_ignoreOffsetCombo.
         if(e.getSource() == m_combo_OffsetBin)
            {
            System.out.println("ProfileSelectorWidget --> m_combo_OffsetBin itemStateChanged");
            if(m_ignoreOffsetCombo) return;
            MultiMessage = MultiPanelMessage.AllProfilesChanged;
            listener().broadcast(this, null);
            return;
            }

         // Any other combo, such as the line count, changes consumer settings, so the consumers
         // are rebuilt.
         loadUEC();
         }
      catch(Exception error)
         { ExceptionMonitor.add(error); }
      }

   /**
    * Swaps the plot's event consumers to match the current mouse mode and the multi-profile
    * settings. It runs after any mode, count or spacing change and at the end of each reloadPlot.
    */
   protected void loadUEC()
      {
      try
         {
         Java2D_Widget w = m_stackWidget.mainWidget();
         w.clearEventConsumerList();

         if(m_multiPanelPicker) w.addEventConsumer(m_keyUEC);
         if(m_addSingleProfileButton.isSelected()) w.addEventConsumer(m_lineUEC);
         if(m_selectProfileButton.isSelected())    w.addEventConsumer(m_clickUEC);

         // An empty or non-numeric spacing throws here, so okay tracks whether the parallel
         // consumer can be used.
         boolean okay = true;
         try
            {
            String s = m_txtLineSpacing.getText();
            m_parallelUEC.LineSpacing = Double.parseDouble(s);
            // Index 0 gives 3 lines and index 2 gives 3+2*2 = 7, matching the combo text.
            m_parallelUEC.TotalLines = 3+2*m_comboLineCount.getSelectedIndex();
            m_txtLineSpacing.setForeground(Color.black);
            }
         catch(Exception err)
            {
            okay = false;
            m_txtLineSpacing.setForeground(Color.red);
            }

         // The parallel consumer is attached only when the spacing parsed and multiple-profile
         // mode is selected.
         if(okay && m_addMultipleProfileButton.isSelected()) w.addEventConsumer(m_parallelUEC);
         // The zoomer is added after the mode consumers on every rebuild, so zooming stays
         // available in every mode.
         w.addZoomer();
         }
      catch(Exception error)
         { ExceptionMonitor.add(error); }
      }

   //===================================================================================================
   //
   // Handle plot clicks
   //
   //===================================================================================================

   protected void handleClick()
      {
      // Single-mode left-click selection; multi-panel mode ignores it.
      try
         {
         if(m_multiPanelPicker) return;

         RefractionStaticsProject p = RefractionStaticsProject.singleton();

         // Asks the profile manager which profile lies at the clicked world point; the result may
         // be null.
         SeismicProfile sp = p.getProfileManager().selectProfile(m_clickUEC.WorldX, m_clickUEC.WorldY);
         // Nothing happens when the same profile is clicked again. A click on empty space clears
         // the selection and broadcasts null.
         if(sp != m_selectedProfile)
            {
            m_selectedProfile = sp;

            // Gathers for the current bin size are built before the broadcast, so receivers get a
            // profile that is ready to use.
            if(m_selectedProfile != null)
               {
               int bin = RefractionStaticsProject.singleton().offsetBinSize();
               if(m_selectedProfile.needToCreateGathers(bin))
                  m_selectedProfile.createOffsetGathers(bin, m_progress);
               }

            reloadPlot();
            m_listener.broadcast(this, sp);
            }
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   /**
    * Puts the profile under the pointer into the slot named by the pressed key, then rebins,
    * redraws and notifies.
    */
   protected void handleKeyUEC()
      {
      try
         {
         RefractionStaticsProject p = RefractionStaticsProject.singleton();

         SeismicProfile sp = p.getProfileManager().selectProfile(m_keyUEC.WorldX, m_keyUEC.WorldY);
         if(sp == null) return;

         // Keys '1' to '9' choose the profile slot
         int index = -9999;
         // Key codes 49 to 57 are the characters '1' to '9', so '1' maps to slot 0 and '9' to slot
         // 8. Other keys leave index negative and the method returns.
         if(m_keyUEC.KeyCode >= 49 && m_keyUEC.KeyCode <= 57) index = m_keyUEC.KeyCode - 49;

         // Keys past the slot count are ignored: with 3 slots, '5' gives index 4 and nothing
         // changes.
         if(index < 0 || index >= m_selectedProfileData.length) return;
         // A profile occupies at most one slot, so assigning it to a new slot empties its old one.
         // For example, pressing '2' on the profile in slot 0 moves it to slot 1.
         for(int n = 0; n < m_selectedProfileData.length; n++)
            {
            if(m_selectedProfileData[n].Profile == sp)
               m_selectedProfileData[n].Profile = null;
            }
         m_selectedProfileData[index].Profile = sp;
         performOffsetBinning();

         reloadPlot();
         MultiMessage = MultiPanelMessage.AllProfilesChanged;
         listener().broadcast(this, null);
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   @Override
   public void handleGenericObjectListener(Object sender, Object data)
      {
      try
         {
         // Dispatches on which event consumer sent the event.
         if(sender == m_keyUEC)
            {
            handleKeyUEC();
            return;
            }

         if(sender == m_clickUEC)
            {
            handleClick();
            return;
            }

         if(sender == m_parallelUEC)
            {
            // Acts only when the drag has finished and the line is not marked tiny.
            if(m_parallelUEC.Dragging) return;

            if(m_parallelUEC.TinyLine)
               {
               return;
               }

            // Passes the drawn line with the parallel flag set, plus the spacing and line count
            // that loadUEC copied into the consumer.
            ProfileCreationDialog dlg = new ProfileCreationDialog(
                     m_parallelUEC.StartWorldX,
                     m_parallelUEC.StartWorldY,
                     m_parallelUEC.EndWorldX,
                     m_parallelUEC.EndWorldY,
                     true,
                     m_parallelUEC.LineSpacing,
                     m_parallelUEC.TotalLines);

            // In single mode a newly created profile becomes the selection and is broadcast;
            // multi-panel slots are filled only by key presses.
            if(!m_multiPanelPicker && dlg.NewProfile != null)
               {
               m_selectedProfile = dlg.NewProfile;
               m_listener.broadcast(this, m_selectedProfile);
               }
            // Redraws so new profiles appear; control then reaches the m_lineUEC check below,
            // which returns for this sender.
            reloadPlot();
            }

         if(sender != m_lineUEC) return;
         if(m_lineUEC.Dragging) return;
         if(m_lineUEC.TinyLine) return;

         // The single-line dialog gets the parallel flag off, zero spacing and zero lines.
         ProfileCreationDialog dlg = new ProfileCreationDialog(
                  m_lineUEC.StartWorldX,
                  m_lineUEC.StartWorldY,
                  m_lineUEC.EndWorldX,
                  m_lineUEC.EndWorldY,
                  false,
                  0.0,
                  0);

         if(!m_multiPanelPicker && dlg.NewProfile != null)
            {
            m_selectedProfile = dlg.NewProfile;
            m_listener.broadcast(this, m_selectedProfile);
            }
         reloadPlot();
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   //===================================================================================================
   //
   // Next and prior offset bin
   //
   //===================================================================================================

   public void priorOffsetBin()
      {
      // Steps back one bin in multi-panel mode only; at the first bin nothing changes. Changing
      // the index fires itemStateChanged, which broadcasts the change.
      try
         {
         if(m_multiPanelPicker)
            {
            int index = m_combo_OffsetBin.getSelectedIndex();
            if(index >= 1) m_combo_OffsetBin.setSelectedIndex(index-1);
            }
         }
      catch (Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   /**
    * Steps forward one bin in multi-panel mode, stopping at the last entry; the combo's item event
    * does the broadcast.
    */
   public void nextOffsetBin()
      {
      try
         {
         if(m_multiPanelPicker)
            {
            int index = m_combo_OffsetBin.getSelectedIndex();
            if(index < m_combo_OffsetBin.getItemCount()-1) m_combo_OffsetBin.setSelectedIndex(index+1);
            }
         }
      catch (Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   //===================================================================================================
   //
   // Implement the listeners
   //
   //===================================================================================================

   @Override
   public void actionPerformed(ActionEvent e)
      {
      // Every action first updates whether the multi-profile options are editable, then is
      // dispatched by source.
      try
         {
         // Handle radio buttons
         m_comboLineCount.setEnabled(m_addMultipleProfileButton.isSelected());
         m_txtLineSpacing.setEnabled(m_addMultipleProfileButton.isSelected());

         // Toggling two-bin loading changes what receivers should load, so all profiles are
         // reported as changed.
         if(e.getSource() == m_chkLoadTwoOffsetBins)
            {
            MultiMessage = MultiPanelMessage.AllProfilesChanged;
            listener().broadcast(this, null);
            return;
            }

         if(e.getSource() == m_btnNextOffsetBin)
            {
            nextOffsetBin();
            return;
            }

         if(e.getSource() == m_btnPrevOffsetBin)
            {
            priorOffsetBin();
            return;
            }

         if(e.getSource() == m_btnReloadProfiles)
            {
            reloadPlot();
            return;
            }

         // The remaining sources are the mouse-mode radio buttons, so the consumers are swapped to
         // the new mode.
         loadUEC();
         }
      catch(Exception ex)
         { ExceptionMonitor.add(ex); }
      }

   /**
    * Each edit of the spacing text re-parses it through loadUEC, so the consumer spacing and the
    * red highlight follow the typing.
    */
   @Override
   public void insertUpdate(DocumentEvent e)
      {
      try
         { loadUEC(); }
      catch(Exception error)
         { ExceptionMonitor.add(error); }
      }

   /**
    * Deleting text re-parses the spacing the same way as inserting it.
    */
   @Override
   public void removeUpdate(DocumentEvent e)
      {
      try
         { loadUEC(); }
      catch(Exception error)
         { ExceptionMonitor.add(error); }
      }

   /**
    * Attribute changes also rebuild the consumers, keeping all three document callbacks
    * consistent.
    */
   @Override
   public void changedUpdate(DocumentEvent e)
      {
      try
         { loadUEC(); }
      catch(Exception error)
         { ExceptionMonitor.add(error); }
      }
   }
