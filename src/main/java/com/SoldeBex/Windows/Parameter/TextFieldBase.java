/*
 * Base for text fields that validate their own text as it changes and report to weakly held
 * listeners. Each document edit runs the subclass's checkText, unless m_ignoreDoc is set, and then
 * tells listeners the field was modified, passing m_ok. Enter also runs checkText, but listeners
 * are told only when the text is valid.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class TextFieldBase extends JTextField implements ActionListener, DocumentListener
{

    /**
     * Both callbacks receive the field and its m_ok value at the time of the event.
     */
    public interface Listener {
        void handleTextFieldEnter(TextFieldBase textField, boolean result);
        void handleTextFieldModified(TextFieldBase textField, boolean result);
    }

    /**
     * Weak references, so registering does not keep a listener alive; listeners that have been
     * collected are skipped when broadcasting.
     */
    protected ArrayList<WeakReference<Listener>> m_listeners = new ArrayList<WeakReference<Listener>>();
    public void clearListeners() { m_listeners.clear(); }
    public void addListener(Listener listener) {
        try {
            if (listener != null) { m_listeners.add(new WeakReference<Listener>(listener)); }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    protected void broadcastModified() {
        try {
            for (WeakReference<Listener> wr : m_listeners) {
                Listener listener = wr.get();
                if (listener != null) { listener.handleTextFieldModified(this, m_ok); }
            }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    protected void broadcastEnterPressed() {
        try {
            for (WeakReference<Listener> wr : m_listeners) {
                Listener listener = wr.get();
                if (listener != null) { listener.handleTextFieldEnter(this, m_ok); }
            }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }


    /**
     * The handlers read this flag after calling checkText and ignore checkText's return value, so
     * implementations must set it for the broadcasts to reflect the check.
     */
    protected boolean m_ok               =  false;
    protected String  m_badnessReason    = "";
    /**
     * While true, document edits neither validate nor broadcast, which lets code change the text
     * without notifying listeners.
     */
    protected boolean m_ignoreDoc        =  false;

    protected DataType m_type;


    public TextFieldBase(DataType type) {

        try
        {
            addActionListener(this);
            getDocument().addDocumentListener(this);
            m_type = type;
            // Float and Short are folded into Double and Int, so subclasses see fewer types.
            if (m_type == DataType.Float) { m_type = DataType.Double; }
            if (m_type == DataType.Short) { m_type = DataType.Int; }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }

    }


    public boolean ok() {
        return m_ok;
    }


    public String badnessReason() {
        // A null reason is replaced by and reported as an empty string.
        if (m_badnessReason == null) { m_badnessReason = ""; }
        return m_badnessReason;
    }


    public abstract boolean checkText();


    @Override
    public void actionPerformed(ActionEvent e) 
    {
        try
        {

            checkText();

            // Invalid text on Enter is dropped without notice; listeners only hear Enter presses
            // on valid text.
            if (!m_ok) {
                return;
            }

            broadcastEnterPressed();

        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }



    @Override
    public void insertUpdate(DocumentEvent e) 
    {
        try
        {
            if (m_ignoreDoc) {
                return;
            }

            // Listeners hear every edit, valid or not, together with the updated m_ok.
            checkText();
            broadcastModified();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }



    @Override
    public void removeUpdate(DocumentEvent e) 
    {
        try
        {
            if (m_ignoreDoc) {
                return;
            }

            checkText();
            broadcastModified();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }



    @Override
    public void changedUpdate(DocumentEvent e) 
    {
        try
        {
            if (m_ignoreDoc) {
                return;
            }

            checkText();
            broadcastModified();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

}
