/*
 * Base class for actions run under a progress monitor: it holds their public status fields (state,
 * percent done, failure and status messages, sub-task progress) and a ParameterTree of settings.
 * Subclasses supply runAction. writeToElement and readFromElement move the parameters to and from
 * an XML element, and readFromElement calls the onReadComplete hook once the tree is refilled.
 * Element tag names and the default action name come from a static string table, filled by the
 * static initializer before any constructor runs.
 */
package com.BrasaLin.Action;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Worker.IAction_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.lang.ref.WeakReference;

import org.w3c.dom.Element;

public abstract class AbstractAction implements IAction_Base
{
    
    public String name;
    
    /**
     * Lifecycle state; the constructor starts it at PickingMenu.Pending.
     */
    public PickingMenu state;
    public double percentDone;
    public boolean failed;
    public String failureReason;
    public String finishMessage;
    public String statusMessage;
    
    public double subTaskPercentDone;
    public String subTaskStatusMessage;
    
    /**
     * Set to 128 by the constructor; nothing in this class reads it.
     */
    public int limit;
    
    public ParameterTree parameters;
    
    public boolean paused;
    
    /**
     * A weak reference, so this field alone does not keep the monitor from being garbage
     * collected; it starts as null.
     */
    public WeakReference<ActionMonitor> monitorRef;
    
    public boolean reportEnabled;
    public boolean dirty;
    public boolean checked;
    public boolean enabled;
    public ActionListener listener;
    public String tag;
    public boolean closed;
    public boolean aborted;
    public boolean visible;
    
    public AbstractAction()
    {
        
        // The default name is taken from the decoded string table, so it depends on the static
        // initializer having filled strings.
        this.name = strings[2];
        this.state = PickingMenu.Pending;
        this.percentDone = 0.0;
        this.failed = false;
        this.failureReason = "";
        this.finishMessage = "";
        // Read early; when the shared key table is non-null, the constructor ends by toggling the
        // RefractionContext flag, so each new instance flips it once.
        String[] table = getKeyTable();
        this.statusMessage = "";
        
        this.subTaskPercentDone = 0.0;
        this.subTaskStatusMessage = "";
        
        this.limit = 128;
        
        this.parameters = new ParameterTree();
        
        this.paused = false;
        
        this.monitorRef = null;
        
        this.reportEnabled = false;
        this.dirty = false;
        this.checked = false;
        // New actions start enabled and visible, while the other boolean flags start false.
        this.enabled = true;
        this.tag = "";
        this.closed = false;
        this.aborted = false;
        this.visible = true;
        
        if (table != null)
            RefractionContext.setFlag(!RefractionContext.isFlag());
    }
    
    // Getters and Setters
    public boolean getFailed()
    {
        return failed;
    }
    
    public void setFailed(boolean failed)
    {
        this.failed = failed;
    }
    
    public double getPercentDone()
    {
        return percentDone;
    }
    
    public void setPercentDone(double percentDone)
    {
        this.percentDone = percentDone;
    }
    
    public String getStatusMessage()
    {
        return statusMessage;
    }
    
    public void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }
    
    public String getFailureReason()
    {
        return failureReason;
    }
    
    public void setFailureReason(String failureReason)
    {
        this.failureReason = failureReason;
    }
    
    public String getFinishMessage()
    {
        return finishMessage;
    }
    
    public void setFinishMessage(String finishMessage)
    {
        this.finishMessage = finishMessage;
    }
    
    public double getSubTaskPercentDone()
    {
        return subTaskPercentDone;
    }
    
    public void setSubTaskPercentDone(double subTaskPercentDone)
    {
        this.subTaskPercentDone = subTaskPercentDone;
    }
    
    public String getSubTaskStatusMessage()
    {
        return subTaskStatusMessage;
    }
    
    public void setSubTaskStatusMessage(String subTaskStatusMessage)
    {
        this.subTaskStatusMessage = subTaskStatusMessage;
    }
    
    /**
     * Subclasses implement the work here, with the given monitor as the channel for progress.
     */
    public abstract boolean runAction(IProgressMonitor progressMonitor);
    
    public void writeToElement(Element element) throws Exception
    {
        try
        {
            // Parameters go under a new child element created from the same owning document with
            // tag strings[0]; the two false flags are passed straight to
            // ParameterTree.writeToNode.
            Element nodeParameters = element.getOwnerDocument().createElement(strings[0]);
            parameters.writeToNode(nodeParameters, false, false);
            element.appendChild(nodeParameters);
        }
        catch (Exception exc)
        {
            // The exception is recorded with ExceptionMonitor and then rethrown, so callers still
            // see the failure.
            ExceptionMonitor.add(exc);
            throw exc;
        }
    }
    
    public void readFromElement(Element element) throws Exception
    {
        try
        {
            // Clearing first means settings absent from the element do not survive from an earlier
            // read; if no child tagged strings[1] exists, the tree stays empty.
            parameters.clear();
            Element nd = Tools_XML.getChildWithTagName(element, strings[1], false);
            if (nd != null)
                parameters.readFromNode(nd);
            // Runs only after a read that did not throw, including when no parameter node was
            // found.
            onReadComplete();
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
            throw exc;
        }
    }
    
    /**
     * Empty hook; subclasses override it to react to freshly read parameters.
     */
    protected void onReadComplete()
    {
        // Called after the parameters have been read
    }
    
    /**
     * Shared by all instances through the static setter and getter; the static initializer resets
     * it to null.
     */
    private static String[] keyTable;
    private static final String[] strings;
    
    // Decodes the string table
    static
    {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        setKeyTable(null);
        // The first chunk length is the char value of '\n', which is ten. After each chunk, the
        // next char of packed gives the length of the following chunk, so the loop walks
        // length-prefixed segments.
        int chunkLength = '\n';
        int offset = -1;
        while (true)
        {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++)
            {
                int key;
                // Each char is XORed with 56 XOR one of seven keys chosen by its position modulo
                // 7; for example, position 8 uses key 18.
                switch (pos % 7)
                {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 18;
                        break;
                    case 2:
                        key = 63;
                        break;
                    case 3:
                        key = 109;
                        break;
                    case 4:
                        key = 111;
                        break;
                    case 5:
                        key = 84;
                        break;
                    default:
                        key = 43;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (56 ^ key));
            }
            // Decoded segments are interned and stored in order at indices 0 to 2.
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        strings = decoded;
    }
	
    public static void setKeyTable(String[] val)
    {
        keyTable = val;
    }
    
    public static String[] getKeyTable()
    {
        return keyTable;
    }
}
