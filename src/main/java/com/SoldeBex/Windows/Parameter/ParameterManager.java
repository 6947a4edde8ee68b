/*
 * Keeps the parameters that share one ParameterTree and builds a single Swing editor for all of
 * them. New parameters are checked by checkNewName and appended to m_parameters; reads such as
 * getGridDouble find a parameter by name through parameter(). editor() builds once and caches the
 * result in m_editor, so it shows only the parameters created before its first call. Creation and
 * reads record any exception with ExceptionMonitor and then rethrow it, while editor() records it
 * and returns null.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Holds named parameters over one ParameterTree and builds their editor: the parameters' editors
 * stacked in creation order, one tab per tab page name when there is more than one page.
 */
public class ParameterManager
{
    /**
     * Every parameter this manager creates is built over this same tree.
     */
    protected ParameterTree            m_parameterTree;
    /**
     * Kept in creation order, which sets both the stacking order inside a page and the order in
     * which tab pages first appear.
     */
    protected ArrayList<ParameterBase> m_parameters = new ArrayList<ParameterBase>();

    /**
     * Stays null until editor() is first called; parameters created later are not shown.
     */
    protected JComponent m_editor = null;


    //=========================================================================================


    /**
     * A null tree gives the manager a new empty tree of its own.
     */
    public ParameterManager(ParameterTree pt) 
    {
        m_parameterTree = (pt != null) ? pt : new ParameterTree();
    }


    //=========================================================================================


    public Parameter_Grid create_Parameter_Grid(String parameterName, String tabPageName) 
    throws Exception 
    {
        try
        {
            // The name is checked before construction, so an empty or duplicate name creates
            // nothing and leaves the list unchanged.
            checkNewName(parameterName);
            Parameter_Grid p = new Parameter_Grid(m_parameterTree, parameterName, tabPageName, 0, 1);
            m_parameters.add(p);
            return p;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            // The error is recorded and then rethrown, so the caller still sees the failure.
            throw error;
        }
    }


    //=========================================================================================


    public double getGridDouble(String parameterName, String gridKey, double defValue, double min, double max) 
    throws Exception 
    {
        try
        {
            // An unknown name throws "Parameter not found" from parameter() before any grid value
            // is read; defValue, min and max are passed on unchanged.
            return parameter(parameterName).getGridDouble(gridKey, defValue, min, max);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }


    //=========================================================================================


    public JComponent editor() 
    {
        try
        {
            // Later calls return the cached editor, even if parameters were added since the first
            // call.
            if (m_editor != null) {
                return m_editor;
            }

            // Tab page names in order of first use.
            ArrayList<String> pages = new ArrayList<String>();
            for (ParameterBase p : m_parameters) {
                if (!pages.contains(p.tabPageName())) {
                    pages.add(p.tabPageName());
                }
            }

            // With zero or one page no tabs are shown, and pageEditor(null) stacks every
            // parameter. For example, page names A, B, A give the list [A, B] and two tabs.
            if (pages.size() <= 1) {
                m_editor = pageEditor(null);
            }
            else {
                JTabbedPane tabs = new JTabbedPane();
                for (String page : pages) {
                    tabs.addTab(page, pageEditor(page));
                }
                // m_editor is set only after the whole editor has been built, so a failed build
                // leaves it null and the next call tries again.
                m_editor = tabs;
            }
            return m_editor;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return null;
    }


    //=========================================================================================


    /**
     * The editors of the parameters on the page; a null page takes every parameter.
     */
    protected LinearLayoutWidget pageEditor(String page) 
    throws Exception 
    {
        LinearLayoutWidget w = LinearLayoutWidget.vert(0, null);
        for (ParameterBase p : m_parameters) {
            // A null page selects every parameter; otherwise the page name must match exactly.
            if (page == null || page.equals(p.tabPageName())) {
                w.addComponent(p.editor(), p.editorVerticalStretch());
            }
        }
        return w;
    }

    protected ParameterBase parameter(String parameterName) 
    throws Exception 
    {
        // Names are unique because of checkNewName, so the first exact, case-sensitive match is
        // the only one.
        for (ParameterBase p : m_parameters) {
            if (p.parameterName().equals(parameterName)) {
                return p;
            }
        }
        throw new Exception("Parameter not found: " + parameterName);
    }

    protected void checkNewName(String parameterName) 
    throws Exception 
    {
        // Both null and "" are rejected, and both give the same message.
        if (parameterName == null || parameterName.isEmpty()) {
            throw new Exception("parameterName.isEmpty()");
        }
        for (ParameterBase p : m_parameters) {
            if (p.parameterName().equals(parameterName)) {
                throw new Exception("Parameter already exists: " + parameterName);
            }
        }
    }


    //=========================================================================================


}
