/*
 * Subclasses supply the editor component and the update step, and may override the grid getters,
 * which here always throw. The constructor fixes the sub-tree, names and stretch values once.
 * broadcast tells every listener added with addListener, with the parameter itself as the sender.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JComponent;

/**
 * One named parameter of a ParameterManager. Its values live in the sub-tree of the manager's
 * tree that has the parameter's name, so two parameters may use the same keys. The editor is
 * shown on the manager's tab page of the given name.
 */
public abstract class ParameterBase
{
    protected ParameterTree m_parameterTree;
    protected String        m_parameterName;
    protected String        m_tabPageName;
    protected int           m_editorVerticalStretch;
    protected int           m_editorHorizontalStretch;

    /**
     * Each parameter has its own list; listeners are not shared between parameters.
     */
    protected ParameterWidgetListenerList m_listeners = new ParameterWidgetListenerList();


    //=========================================================================================


    public ParameterBase(ParameterTree pt, String parameterName, String tabPageName, int editorVerticalStretch, int editorHorizontalStretch) 
    throws Exception 
    {
        try
        {
            // A null tree is rejected before use. Like any failure below, it is reported to
            // ExceptionMonitor and then rethrown, so no half-built parameter reaches the caller.
            if (pt == null) {
                throw new Exception("pt == null");
            }

            // ParameterTree_get creates the sub-tree when the tree does not hold it yet.
            m_parameterTree           = pt.ParameterTree_get(parameterName);
            m_parameterName           = parameterName;
            m_tabPageName             = tabPageName;
            m_editorVerticalStretch   = editorVerticalStretch;
            m_editorHorizontalStretch = editorHorizontalStretch;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }


    //=========================================================================================


    public String parameterName()         { return m_parameterName; }
    public String tabPageName()           { return m_tabPageName; }
    public int    editorVerticalStretch() { return m_editorVerticalStretch; }


    //=========================================================================================


    public void addListener(IParameterWidgetListener listener) 
    {
        m_listeners.add(listener);
    }

    /**
     * Tells the listeners that this parameter changed; the parameter is the sender.
     */
    public void broadcast(Object data) 
    {
        // The data argument is not used; listeners always receive this parameter as the sender,
        // whatever is passed.
        m_listeners.send(this);
    }


    //=========================================================================================


    /**
     * The grid accessors throw unless the parameter is a grid.
     */
    public String getGridString(String gridKey) 
    throws Exception 
    {
        // The message names the parameter. A subclass must override these methods to serve grid
        // values, and callers must be ready for the exception.
        throw new Exception("Not a grid parameter: " + m_parameterName);
    }

    public double getGridDouble(String gridKey, double defValue, double min, double max) 
    throws Exception 
    {
        // defValue, min and max are ignored here; only an override can use them.
        throw new Exception("Not a grid parameter: " + m_parameterName);
    }

    public int getGridInt(String gridKey, int defvalue, int min, int max) 
    throws Exception 
    {
        throw new Exception("Not a grid parameter: " + m_parameterName);
    }


    //=========================================================================================


    public abstract JComponent editor();

    /**
     * Abstract, with no rule set here on when it is called; the base class never calls it.
     */
    public abstract void updateParametersFromEditor();


    //=========================================================================================


}
