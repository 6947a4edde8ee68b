/*
 * Shows a modal dialog that asks for a name plus offset and scale values, seeding the fields from
 * a parameter file in the model's data directory. The constructor builds the layout, reads the
 * stored values and registers itself to listen to text edits and both buttons. It then shows
 * itself, and the call blocks until the dialog is disposed. Afterwards callers read m_canceled,
 * getWaveName, getOffset and getScale. Each edit of the name field reruns updateStatus, which
 * checks the name and shows either a red error or a blue preview.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NameInputDialog extends JDialog implements GenericObjectListener.Listener,ActionListener,DocumentListener{
protected RefractionModel2 m_context;
protected JButton m_buttonConfirm,m_buttonCancel;
protected JTextField m_text,m_textOffset,m_textScale;
protected JLabel m_status;
protected String m_configPath;
protected ParameterTree m_tree;
/**
 * Both getters read the text fields at call time, so they return whatever was typed before the
 * dialog closed rather than the stored defaults.
 */
public double getOffset() {return Tools_Widget.extractDouble(m_textOffset,-20000.0,-20000.0,100000.0);}
public double getScale() {return Tools_Widget.extractDouble(m_textScale,1000.0,100.0,20000.0);}
/**
 * Any exception is passed to ExceptionMonitor and gives an empty string instead of a prefixed
 * name.
 */
public String getWaveName(){try{
    String name=m_text.getText();return Strings[17]+name;
    }catch(Exception e) {ExceptionMonitor.add(e); return "";}
    }
/**
 * This is set only by the Cancel button; closing the window or pressing Confirm leaves it false.
 */
public boolean m_canceled;
/**
 * The widgets are created before the try block, so the getters never meet null fields even if
 * reading the configuration fails.
 */
public NameInputDialog() {
    super();
    m_buttonConfirm=new JButton(Strings[7]);
    m_buttonCancel=new JButton(Strings[4]);
    m_text=new JTextField(Strings[19]);
    m_status=new JLabel(" ");
    m_textOffset=new JTextField(Strings[15]);
    m_textScale=new JTextField(Strings[9]);
    m_tree=new ParameterTree();
    m_canceled=false;
    // If the instance lookup or the file read throws, the rest of the layout and setVisible are
    // skipped, so the constructor returns without showing anything and m_canceled stays false.
    try{m_context=RefractionModel2.getInstance();
    m_configPath=m_context.getDataDirectory()+Strings[14];
    m_tree.read(m_configPath);
    getContentPane().setLayout(new BorderLayout());
    LinearLayoutWidget layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
    GridLayoutWidget layoutGrid=layout.createGridLayoutWidget(3,0);
    // The row counter puts the four label/field pairs in rows 0 to 3.
    int n=0;
    layoutGrid.addSimple(n++,new JLabel(Strings[10]),m_text);
    layoutGrid.addSimple(n++,new JLabel(Strings[0]),m_status);
    layoutGrid.addSimple(n++,new JLabel(Strings[1]),m_textOffset);
    layoutGrid.addSimple(n++,new JLabel(Strings[16]),m_textScale);
    // The stored values overwrite the placeholder texts given when the fields were constructed.
    m_text.setText(m_tree.string_get(Strings[13],Strings[11]));
    m_textOffset.setText(Double.toString(m_tree.double_get(Strings[20],1000.0)));
    m_textScale.setText(Double.toString(m_tree.double_get(Strings[18],1000.0)));
    // The listener is attached after the seeding setText calls, so seeding fires no update;
    // updateStatus is called explicitly further down instead.
    m_text.getDocument().addDocumentListener(this);
    LinearLayoutWidget layoutButtons=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
    layoutButtons.addStretch(10);
    layoutButtons.addComponent(m_buttonCancel,0);
    layoutButtons.addComponent(m_buttonConfirm,0);
    layoutButtons.addStretch(10);
    m_buttonCancel.addActionListener(this);
    m_buttonConfirm.addActionListener(this);
    getContentPane().add(layout,Strings[2]);
    getContentPane().add(layoutButtons,Strings[5]);
    // Because the dialog is application-modal, setVisible(true) below does not return until
    // dispose runs, so the constructor itself waits for the user.
    setModalityType(ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);pack();
    // The packed width is widened by 200 pixels and the packed height is kept.
    setSize(getSize().width+200,getSize().height);
    setTitle(Strings[12]);
    setLocationRelativeTo(null);
    // This runs once before showing so the status label matches the seeded name.
    updateStatus();
    setVisible(true);requestFocus();
    }catch(Exception e) {ExceptionMonitor.add(e);}
    }
/**
 * Checks run in order: length, character set, then leading digit. The first failure shows a red
 * message and returns, leaving m_buttonCancel disabled. For example, "ab" has length 2 < 3 and
 * stops at the first check.
 */
protected void updateStatus(){try{
	m_buttonCancel.setEnabled(false);
	String tn=m_text.getText();
	m_status.setText("");
	if(tn.length()<3) {m_status.setForeground(Color.red);m_status.setText(Strings[21]);return;}
	if(!Tools_Strings.isAlphaNumeric(tn,true,false)) {m_status.setForeground(Color.red);m_status.setText(Strings[6]);return;}
	if(Tools_Strings.startsWithNumber(tn)) {m_status.setForeground(Color.red);m_status.setText(Strings[8]);return;}
	String ntn=Strings[3]+tn;
    // m_buttonCancel is re-enabled only after all three checks pass.
    m_buttonCancel.setEnabled(true);
    m_status.setForeground(Color.blue);m_status.setText(ntn);
	}catch(Exception e) {ExceptionMonitor.add(e);}}
/**
 * All three DocumentListener callbacks revalidate, so inserts, removals and attribute changes all
 * refresh the status.
 */
public void insertUpdate(DocumentEvent e) {try{updateStatus();}catch(Exception ex) {ExceptionMonitor.add(ex);}}
public void removeUpdate(DocumentEvent e) {try{updateStatus();}catch(Exception ex) {ExceptionMonitor.add(ex);}}
public void changedUpdate(DocumentEvent e) {try{updateStatus();}catch(Exception ex) {ExceptionMonitor.add(ex);}}
/**
 * Returns null when the instance lookup throws.
 */
protected DatabaseConnection getConnection() {try{return RefractionModel2.getInstance().getDatabaseConnection();}catch(Exception e) {ExceptionMonitor.add(e);return null;}}
public void handleGenericObjectListener(Object oSender,Object oData) {}
@Override
public void actionPerformed(ActionEvent e) {try{
    // The flag is set before dispose so that it is already true when the blocked setVisible call
    // returns.
    if(e.getSource()==m_buttonCancel) {m_canceled=true;dispose();return;}
    else if(e.getSource()==m_buttonConfirm) {dispose();return;}
    }catch(Exception x) {ExceptionMonitor.add(x);}}
private static final String Strings[]=decode();
// Decodes the string table: two blobs of length-prefixed, XOR-masked segments.
private static String[] decode(){
    int strcount=22,strIndex=0;
    final String strs[]=new String[strcount];
    String instring="";
    int origstrlen=instring.length();
    int segLen=20;
    int key=101;
    boolean lastBlob=false;
    int numChar;
    for(int index=-1;;){
        index++;
        final char[] ca=instring.substring(index,index+segLen).toCharArray();
        int caLen=ca.length;
        for(int i=0;i<caLen;i++){
            switch(i%7){
            case 0:numChar=68;break;
            case 1:numChar=123;break;
            case 2:numChar=30;break;
            case 3:numChar=45;break;
            case 4:numChar=38;break;
            case 5:numChar=115;break;
            default:numChar=13;break;}
            ca[i]=(char)(ca[i]^(key^numChar));}
        strs[strIndex++]=new String(ca).intern();
        index+=segLen;
        if(index<origstrlen) {segLen=instring.charAt(index);continue;}
        if(lastBlob) break;
        lastBlob=true;
        instring="";
        origstrlen=instring.length();
        segLen=5;
        key=98;
        index=-1;}
    return strs;}
}
