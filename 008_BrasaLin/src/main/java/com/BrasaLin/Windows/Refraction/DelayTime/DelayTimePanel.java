package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.DelayTime.DelayTimeAction;
import com.BrasaLin.Refraction.DelayTimeData;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Refraction.Picking.SelectionDialog;
import com.BrasaLin.Windows.Shared.OptionField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DelayTimePanel extends LinearLayoutWidget implements ActionListener, Messenger.Listener,
    OptionField.OptionListener, GenericObjectListener.Listener, ItemListener,
    ApplicationFrame
{
    protected JButton newButton, refreshButton;
    @Override public String getDisplayName() { return(texts[6]); }
    @Override public String getTypeName() { return(texts[0]); }
    @Override public String getHelpText() { return(texts[4]); }
    @Override public boolean isEnabled() { return(true); }

    protected ArrayList<ResultRow> rows;
    protected SelectionDialog pickingPanel;
    /////////////////////////////////////////////////////////////////
    //
    //	CONSTRUCTOR & RELATED FUNCTIONS
    /////////////////////////////////////////////////////////////////
    public DelayTimePanel()
    {
        super(LinearLayoutWidget.Direction.Vertical,0,null);

        rows = new ArrayList<ResultRow>();

        try
        {
            //	CREATE THE HORIZONTAL MENU
            LinearLayoutWidget panel = createHorizontal(3,null,0);
            newButton = panel.createButton(texts[1],this,0);
            refreshButton = panel.createButton(texts[5],this,0);
            panel.addStretch(10);

            //	NOW ADD A COUPLE OF RESULT ROWS
            panel = createVertical(3,null,10);
            for (int i=0; i<2; i++)
            {
                Color color = new Color(255,255,245);
                if (i%2==0) color = new Color(245,255,255);
                ResultRow row = new ResultRow(color,this);
                panel.addComponent(row,10);
                row.sourceList.setPreferredSelected(texts[3]);
                for (int n=1; n<10; n++) row.countCombo.addItem(texts[2] + Integer.toString(n));
                row.countCombo.setSelectedIndex(0);
                rows.add(row);
                row.countCombo.addItemListener(this);
                row.sourceList.listener().addListener(this);
                row.chart.changeNotifier.addListener(this);
            }

            //	FINALIZE
            Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
            Messenger.singleton().addListener(this);
            refreshData();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /////////////////////////////////////////////////////////////////
    //
    //	GUI FUNCTIONS
    /////////////////////////////////////////////////////////////////
    protected void refreshData()
    {
        try
        {
            DelayTimeData table = RefractionProject.getInstance().getDelayTimeData();
            ArrayList<String> list = table.getNames();
            for (ResultRow row:rows)
            {
                row.sourceList.setStringArray(list);
            }
            applySelection();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    protected void applySelection()
    {
        try
        {
            DelayTimeData table = RefractionProject.getInstance().getDelayTimeData();
            for (ResultRow row:rows)
            {
                String dataName = row.sourceList.getSelectedString();
                int count = row.countCombo.getSelectedIndex() + 1;
                boolean useFirst = row.firstRadio.isSelected();
                row.chart.result = table.getHistogram(dataName,count,useFirst);
                row.chart.repaint();
                row.clearLabels();
            }
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /////////////////////////////////////////////////////////////////
    //
    //	SINGLE MESSAGE HANDLERS
    /////////////////////////////////////////////////////////////////
    /**
     * Called when a chart broadcasts a change of the bar under the mouse.
     *
     * @param sender the message sender.
     * @param object arbitrary information sent along with the message.
     */
    public void handleGenericObjectListener(Object sender, Object object)
    {
        try
        {
            int index = -9999;
            for (ResultRow row:rows)
            {
                if (sender == row.chart) index = row.chart.selectedIndex;
            }
            if (index < 0) { applySelection(); return; }
            for (ResultRow row:rows) row.showCounts(index);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override public void onSelectionChanged(OptionField field, String selection) { }

    /**
     * Handles the buttons of the menu and of the result rows.
     *
     * @param event the event generated.
     */
    @Override public void actionPerformed(ActionEvent event)
    {
        try
        {
            DelayTimeData table = RefractionProject.getInstance().getDelayTimeData();
            if (event.getSource() == newButton)
            {
                DelayTimeAction action;
                action = new DelayTimeAction();
                RefractionProject.getInstance().execute(action);
                return;
            }
            if (event.getSource() == refreshButton) { refreshData(); return; }
            for (ResultRow row:rows)
            {
                if (event.getSource() == row.calculateButton)
                {
                    String dataName = row.sourceList.getSelectedString();
                    int index = row.countCombo.getSelectedIndex() + 1;
                    boolean useFirst = row.firstRadio.isSelected();
                    DelayTimeData.Histogram result;
                    result = table.getHistogram(dataName,index,useFirst);
                    if (result == null) return;

                    float velocity = (float)(Tools_Widget.extractDouble(row.labelField,20.0,5.0,1000.0));
                    DelayTimeAction action;
                    action = new DelayTimeAction();
                    action.useFirst = useFirst;
                    action.count = index;
                    action.dataName = dataName;
                    action.velocity = velocity;
                    if (RefractionProject.getInstance().getPicks() != null)
                    {
                        action.picks = RefractionProject.getInstance().getPicks();
                        try
                        {
                            if (pickingPanel == null) pickingPanel = new SelectionDialog(true);
                            pickingPanel.showDialog();
                            action.fourthCheck = pickingPanel.fourthCheck.isSelected();
                            action.firstCheck = pickingPanel.firstCheck.isSelected();
                            action.secondCheck = pickingPanel.secondCheck.isSelected();
                            action.thirdCheck = pickingPanel.thirdCheck.isSelected();
                        }
                        catch (Exception ee) { ExceptionMonitor.add(ee); }
                    }
                    RefractionProject.getInstance().execute(action);
                    applySelection();
                    return;
                }
            }
            applySelection();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /**
     * Handles changes of the count selections.
     *
     * @param event the event generated.
     */
    @Override public void itemStateChanged(ItemEvent event)
    {
        try
        {
            applySelection();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override public void handleMessenger(Messenger.Message message, Object sender, Object object)
    {
    }

    /////////////////////////////////////////////////////////////////
    //
    //	HELPER OBJECT -- ResultRow
    /////////////////////////////////////////////////////////////////
    protected class ResultRow extends LinearLayoutWidget
    {
        public ResultChart chart;
        public ComboStringListWrapper sourceList;
        public JComboBox<String> countCombo;
        public JButton calculateButton;
        public JRadioButton firstRadio, secondRadio;
        public ButtonGroup radioGroup;
        public JTextField labelField;
        public JLabel indexLabel, sumLabel, otherLabel, percentLabel;

        public ResultRow(Color bg, ActionListener listener)
        {
            super(LinearLayoutWidget.Direction.Horizontal,0,null);
            chart = new ResultChart();
            sourceList =  new ComboStringListWrapper();
            countCombo =  new JComboBox<String>();
            radioGroup =  new ButtonGroup();
            firstRadio = new JRadioButton(rowTexts[9]);
            secondRadio = new JRadioButton(rowTexts[13]);
            labelField = new JTextField(rowTexts[3]);
            indexLabel = new JLabel(" ");
            sumLabel = new JLabel(" ");
            otherLabel = new JLabel(" ");
            percentLabel = new JLabel(" ");

            try
            {
                LinearLayoutWidget panel = createVertical(0,null,0);
                {
                    LinearLayoutWidget subPanel = panel.createVertical(0,rowTexts[4],0);
                    subPanel.addComponent(sourceList,0);
                    subPanel.addComponent(countCombo,0);
                }
                {
                    LinearLayoutWidget subPanel = panel.createVertical(0,rowTexts[5],0);
                    subPanel.addComponent(firstRadio,0);
                    subPanel.addComponent(secondRadio,0);
                    radioGroup.add(firstRadio);
                    radioGroup.add(secondRadio);
                    secondRadio.setSelected(true);
                    firstRadio.addActionListener(listener);
                    secondRadio.addActionListener(listener);
                }
                {
                    LinearLayoutWidget subPanel = panel.createVertical(0,rowTexts[12],0);
                    subPanel.addComponent(indexLabel,0);
                    subPanel.addComponent(sumLabel,0);
                    subPanel.addComponent(otherLabel,0);
                    subPanel.addComponent(percentLabel,0);
                }
                {
                    LinearLayoutWidget subPanel = panel.createVertical(0,rowTexts[1],0);
                    calculateButton = subPanel.createButton(rowTexts[8],listener,0);
                    subPanel.addComponent(new JLabel(rowTexts[7]),0);
                    subPanel.addComponent(labelField,0);
                }
                panel.addStretch(10);
                this.addComponent(chart,10);
                chart.background = bg;
            }
            catch (Exception e) { ExceptionMonitor.add(e); }
        }

        public void showCounts(int selectedIndex)
        {
            try
            {
                clearLabels();
                if (chart.result == null) return;
                int index = selectedIndex;

                index = Math.max(index,0);
                index = Math.min(index,chart.result.counts.length-1);

                int sum1 = 0, sum2 = 0;
                for (int i=0; i<=index; i++) sum1 += chart.result.counts[i];
                for (int i=index+1; i<chart.result.counts.length; i++) sum2 += chart.result.counts[i];
                double total = sum1 + sum2;
                double percent1 = 100.0 * (double)(sum1)/(0.001 + total);
                double percent2 = 100.0 * (double)(sum2)/(0.001 + total);
                String percentString1 = Tools_Strings.getString(percent1,3);
                indexLabel.setText(rowTexts[0] + Integer.toString(index+1));
                sumLabel.setText(rowTexts[14] + Integer.toString(sum1));
                otherLabel.setText(rowTexts[6] + Integer.toString(sum2));
                percentLabel.setText(rowTexts[11] + percentString1);
            }
            catch (Exception e) { ExceptionMonitor.add(e); }
        }

        public void clearLabels()
        {
            indexLabel.setText(rowTexts[2]);
            sumLabel.setText(rowTexts[10]);
            otherLabel.setText(rowTexts[10]);
            percentLabel.setText(rowTexts[10]);
        }

        private static final String[] rowTexts;
        static
        {
            int[] mask = {116,48,35,41,72,115,22};
            String[] decoded = new String[15];
            int count = decodeTexts("",'\u0013',103,mask,decoded,0);
            decodeTexts("",'\u0017',56,mask,decoded,count);
            rowTexts = decoded;
        }
    }

    /////////////////////////////////////////////////////////////////
    //
    //	HELPER OBJECT -- ResultChart
    /////////////////////////////////////////////////////////////////
    protected class ResultChart extends JPanel implements MouseMotionListener
    {
        public DelayTimeData.Histogram result;
        public boolean painted;
        public int[] xPositions;
        public Color background;
        public GenericObjectListener changeNotifier;
        public int selectedIndex;

        public ResultChart()
        {
            super();
            result = null;
            painted = false;
            xPositions = new int[100];
            changeNotifier = new GenericObjectListener();
            selectedIndex = 0;
            addMouseMotionListener(this);
            if (RefractionProject.getActive() == null) DelayTimeState.setState("");
        }

        /**
         * This function is invoked if the user has clicked and is moving the mouse with one of the buttons
         * held down.
         *
         * @param event the mouse event.
         */
        @Override public void mouseDragged(MouseEvent event)
        {
        }

        /**
         * This function is invoked if the user is moving the mouse with no buttons pressed.
         * Selects the bar nearest to the mouse and notifies the listeners.
         *
         * @param event the mouse event.
         */
        @Override public void mouseMoved(MouseEvent event)
        {
            try
            {
                if (painted == false) return;

                selectedIndex = 0;
                int minDistance = 100000;
                for (int i=0; i<xPositions.length; i++)
                {
                    if (Math.abs(event.getX()-xPositions[i]) < minDistance)
                    {
                        minDistance = Math.abs(event.getX()-xPositions[i]);
                        selectedIndex = i;
                    }
                }
                changeNotifier.broadcast(this,null);
            }
            catch (Exception e) { ExceptionMonitor.add(e); }
        }

        @Override public void paintComponent(Graphics g)
        {
            try
            {
                painted = false;
                int width, x, y, halfBar;
                double scale;
                Dimension size = getSize();

                int leftBorder = 90;
                int bottomBorder = 40;
                int topBorder = 7;
                Graphics2D g2 = (Graphics2D)g;
                g2.setColor(background);
                g2.fillRect(0,0,size.width,size.height);
                if (result == null) return;

                int spacing = (size.width-leftBorder)/result.counts.length;
                spacing = Math.max(spacing,5);
                width = spacing-3;
                if (width%2 == 0) width++;
                halfBar = width/2;

                int gap = spacing-width;

                int maxCount = result.getMaxCount();
                int maximumScale = 10;
                while (maxCount > maximumScale) maximumScale = 10*maximumScale;
                int maximumHeight = size.height-bottomBorder;
                int originHeight = maximumHeight-topBorder;
                int minimumHeight = topBorder;
                scale = (double)(minimumHeight-originHeight)/Math.log10(maximumScale);
                int fontHeight = g2.getFontMetrics().getHeight();
                int count = 1;
                while (count <= maximumScale)
                {
                    y = (int)(originHeight + scale*Math.log10(count));
                    g2.setColor(java.awt.Color.LIGHT_GRAY);
                    g2.drawLine(leftBorder,y,size.width,y);
                    String text = Integer.toString(count);
                    int textWidth = g2.getFontMetrics().stringWidth(text);
                    g2.setColor(java.awt.Color.black);
                    g2.drawString(text,leftBorder-textWidth-3,y+4);
                    count = 10*count;
                }
                g2.setColor(java.awt.Color.LIGHT_GRAY);
                g2.drawLine(leftBorder,0,leftBorder,maximumHeight);
                g2.drawLine(leftBorder,maximumHeight,size.width,maximumHeight);

                if (xPositions.length != result.counts.length) xPositions = new int[result.counts.length];
                int imageTextOffset = -9999;
                x = leftBorder+1 + spacing/2;
                for (int i=0; i<result.counts.length; i++, x+=spacing)
                {
                    xPositions[i] = x;
                    if (result.counts[i] >= 1)
                    {
                        y = (int)(originHeight + scale*Math.log10(result.counts[i]));
                        g2.setColor(Color.BLUE);
                        for (int offset=-halfBar; offset<=halfBar; offset++) g2.drawLine(x+offset,maximumHeight,x+offset,y);
                    }
                    String text = Integer.toString(i+1);
                    int textWidth = g2.getFontMetrics().stringWidth(text);
                    int offset = x-textWidth/2;
                    if (offset > imageTextOffset)
                    {
                        g2.setColor(java.awt.Color.black);
                        g2.drawString(text,offset,maximumHeight+2+fontHeight);
                        imageTextOffset = offset + textWidth + 12;
                    }
                }
                g2.setColor(java.awt.Color.black);
                String str = axisTitle;
                g2.drawString(str,size.width/2,size.height-3);
                painted = true;
            }
            catch (Exception e) { ExceptionMonitor.add(e); }
        }

        private static final String axisTitle;
        static
        {
            axisTitle = decodeText("",29,new int[] {72,5,20,5,85,33,4});
        }
    }

    /////////////////////////////////////////////////////////////////
    //
    //	TEXT TABLES
    /////////////////////////////////////////////////////////////////
    private static final String[] texts;
    static
    {
        int[] mask = {4,42,87,61,38,8,96};
        String[] decoded = new String[7];
        int count = decodeTexts("",'\u000e',66,mask,decoded,0);
        decodeTexts("",'\u0015',67,mask,decoded,count);
        texts = decoded;
    }

    // Unmasks one text: every char is xored with the key and the mask entry of its position.
    private static String decodeText(String text, int key, int[] mask)
    {
        char[] chars = text.toCharArray();
        for (int n=0; n<chars.length; n++) chars[n] = (char)(chars[n] ^ (key ^ mask[n%7]));
        return new String(chars).intern();
    }

    // Unmasks a run of texts; each text after the first is preceded by its length char.
    private static int decodeTexts(String data, int firstLength, int key, int[] mask, String[] target, int count)
    {
        int length = firstLength;
        int pos = 0;
        while (true)
        {
            target[count++] = decodeText(data.substring(pos,pos+length),key,mask);
            pos += length;
            if (pos >= data.length()) return count;
            length = data.charAt(pos);
            pos++;
        }
    }
}
