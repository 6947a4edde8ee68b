package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryProjectLoader;
import com.BrasaLin.Windows.Refraction.ControlFlags;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;
import com.BrasaLin.Windows.Shared.LabeledFieldWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class NewProjectDialog
    extends JDialog
    implements ActionListener,GenericObjectListener.Listener
{
    protected ControlFlags projectPathSelector = new ControlFlags(3,ControlFlags.Counter.Geometry);
    protected JButton okButton;
    protected JButton cancelButton;
    protected LabeledFieldWidget nameField;
    protected LabeledFieldWidget valueField;
    protected LabeledFieldWidget unitsField;
    protected JLabel messageLabel = new JLabel(strings[20],0);
    protected ChoiceGroupWidget choiceGroup;
    public boolean confirmed = false;
    public String projectPath;

    private static final String[] strings;

    static
    {
        // Decode the string table from its two encoded sources.
        String[] decoded = new String[22];
        int count = 0;
        String[] sources = {"",""};
        char[] firstLengths = {'\u0011','\u0006'};
        int[] keys = {80,89};

        for(int pass = 0; pass < sources.length; pass++)
        {
            String source = sources[pass];
            int length = source.length();
            char partLength = firstLengths[pass];
            int index = -1;

            while(true)
            {
                index++;
                char[] chars = source.substring(index,index+partLength).toCharArray();

                for(int pos = 0; pos < chars.length; pos++)
                {
                    int mask;

                    switch(pos % 7)
                    {
                        case 0: mask = 108; break;
                        case 1: mask = 16; break;
                        case 2: mask = 97; break;
                        case 3: mask = 19; break;
                        case 4: mask = 79; break;
                        case 5: mask = 10; break;
                        default: mask = 37; break;
                    }

                    chars[pos] = (char)(chars[pos] ^ (keys[pass] ^ mask));
                }

                decoded[count++] = new String(chars).intern();
                index += partLength;

                if(index >= length) {
                    break;
                }

                partLength = source.charAt(index);
            }
        }

        strings = decoded;
    }


    public NewProjectDialog(Frame parent) {
        super(parent,strings[18],true);

        try
        {
            LinearLayoutWidget p = LinearLayoutWidget.vert(0,null);
            // Project path selector.
            p.addComponent(projectPathSelector,0);
            projectPathSelector.type = ControlFlags.Counter.Geometry;
            projectPathSelector.getListeners().addListener(this);
            // Fields.
            GridLayoutWidget gridPanel = p.createGridLayoutWidget(3,strings[2],0);
            // Name.
            nameField = new LabeledFieldWidget(gridPanel,0,strings[16],this);
            // Value.
            valueField = new LabeledFieldWidget(gridPanel,1,strings[1],this);
            // Units.
            unitsField = new LabeledFieldWidget(gridPanel,2,strings[3],this);
            // Choices.
            choiceGroup = new ChoiceGroupWidget(LinearLayoutWidget.Direction.Horizontal,strings[11],strings[7],strings[5]);
            p.addComponent(choiceGroup,0);
            // Bottom buttons.
            LinearLayoutWidget h = p.createHorizontal(0,null,0);
            okButton = h.createButton(strings[14],this,0);
            cancelButton = h.createButton(strings[10],this,0);
            h.addComponent(messageLabel,10);
            // Window.
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(p,strings[9]);
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            pack();
            setSize(getSize().width+200,getSize().height);
            setLocationRelativeTo(null);
            // Values.
            nameField.input.setText(strings[19]);
            valueField.input.setText(strings[12]);
            unitsField.input.setText(strings[4]);
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void updateState()
    {
        try
        {
            messageLabel.setForeground(Color.red);
            okButton.setEnabled(false);

            if(!projectPathSelector.hasValidPath()) {
                messageLabel.setText(strings[15]);
                return;
            }
            if(!nameField.isValid()) {
                messageLabel.setText(strings[17]);
                return;
            }
            if(!valueField.isValid()) {
                messageLabel.setText(strings[6]);
                return;
            }
            if(!unitsField.isValid()) {
                messageLabel.setText(strings[8]);
                return;
            }

            messageLabel.setText(strings[0]);
            messageLabel.setForeground(Color.blue);
            okButton.setEnabled(true);
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void showDialog()
    {
        try
        {
            updateState();
            setVisible(true);
            requestFocus();
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object sender,Object reason) {
        try { updateState(); }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void onItemChanged(ItemEvent event)
    {
        try { updateState(); }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void createProject()
    {
        try
        {
            // Paths.
            projectPath = projectPathSelector.getPath();
            // Load the project.
            GeometryProjectLoader loader = new GeometryProjectLoader(projectPath);
            // Set the parameters.
            loader.getHeader().string_put(strings[13],Pecos.F);
            loader.getHeader().string_put(strings[21],new Date().toString());
            loader.setValue(GeometryProjectLoader.NAME_FIELD,nameField.input.getText());
            loader.setValue(GeometryProjectLoader.VALUE_FIELD,valueField.input.getText());
            loader.setValue(GeometryProjectLoader.UNITS_FIELD,unitsField.input.getText());
            // Handle the tables according to the selected choice.
            if(choiceGroup.getSelectedIndex() == 0)
            {
                loader.getTable(GeometryProjectLoader.NAME_FIELD).prepare();
                loader.getTable(GeometryProjectLoader.VALUE_FIELD).prepare();
                loader.getTable(GeometryProjectLoader.UNITS_FIELD).commit();
            }
            else
            {
                loader.getTable(GeometryProjectLoader.NAME_FIELD).revert();
                loader.getTable(GeometryProjectLoader.VALUE_FIELD).revert();
                loader.getTable(GeometryProjectLoader.UNITS_FIELD).rollback();
            }
            // Save and close.
            loader.save();
            loader.close();
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            updateState();

            if(event.getSource() == okButton) {
                createProject();
                confirmed = true;
                dispose();
            }
            else if(event.getSource() == cancelButton) {
                confirmed = false;
                dispose();
            }
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
