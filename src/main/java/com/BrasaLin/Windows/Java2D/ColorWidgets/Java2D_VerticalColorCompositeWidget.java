/*
 * Stacks a lock checkbox, min and max fields, a Global menu button, a vertical color widget and a
 * Clear dead button into one vertical panel that reports all changes through one listener
 * callback. The inner widget's modify events are forwarded unchanged, and after each of its paints
 * the min and max fields are refreshed from the shared color wrapper. Checking the lock enables
 * the fields and locks the wrapper's range; entering a value in a field applies both fields as the
 * new range. The Global menu copies the range to or from fields on the project singleton.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Shared.PopupMenuButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Java2D_VerticalColorCompositeWidget extends LinearLayoutWidget
                                        implements Java2D_VerticalColorWidget.Listener,
                                                   PopupMenuButton.Listener,
                                                   ActionListener
  {
  /**
   * Called for every change: inner widget edits, lock released, range typed, range read from
   * global, dead zones cleared.
   */
  public interface Listener
    {
    void verticalColorMapCompositeChanged(Object sender);
    }
  protected WeakReference<Listener>     m_listener;
  protected Java2D_VerticalColorWidget  m_widget;
  protected JLabel                      m_colorScaleLabel;
  protected JButton                     m_clearKillZonesButton;
  protected PopupMenuButton             m_sharedColorButton;
  /**
   * The same strings label the menu options and identify the choice in handlePopupMenuButton, so
   * editing the text keeps both in step.
   */
  protected String                      m_str_to_global = "Copy current color scale range to global (shared) range";
  protected String                      m_str_from_global = "Copy global color scale range to current range";
  /**
   * Both fields start disabled and are enabled only while the scale is locked.
   */
  protected JTextField                  m_scaleMaxTextField = new JTextField(" "), m_scaleMinTextField = new JTextField(" ");
  protected JCheckBox                   m_scaleLockCheckBox = new JCheckBox("Scale locked");

  public Java2D_VerticalColorCompositeWidget(Listener theListener)
    {
    super(LinearLayoutWidget.Direction.Vertical, 0, null);
    try
      {
      // Held weakly; sendChange checks for a collected or absent listener.
      if (theListener != null) m_listener = new WeakReference<Listener>(theListener);
      m_colorScaleLabel = createLabel("", 0, 0);
      m_colorScaleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
      m_colorScaleLabel.setForeground(Color.blue);
      addComponent(m_scaleLockCheckBox, 0);
      GridLayoutWidget grid = createGridLayoutWidget(0, 0);

      grid.addSimple(0, new JLabel("Min"), m_scaleMinTextField);
      grid.addSimple(1, new JLabel("Max"), m_scaleMaxTextField);
      m_scaleLockCheckBox.setSelected(false);
      m_scaleMinTextField.setEnabled(false);
      m_scaleMaxTextField.setEnabled(false);

      m_scaleMinTextField.addActionListener(this);
      m_scaleMaxTextField.addActionListener(this);
      m_scaleLockCheckBox.addActionListener(this);

      m_sharedColorButton = new PopupMenuButton(null, "Global", this);
      m_sharedColorButton.setToolTipText("Global color scale options");
      m_sharedColorButton.addOption(m_str_to_global);
      m_sharedColorButton.addOption(m_str_from_global);
      addComponent(m_sharedColorButton, 0);

      m_widget = new Java2D_VerticalColorWidget(this);
      addComponent(m_widget, 10);
      m_clearKillZonesButton = createButton("Clear dead", this, 0);
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  /**
   * Keeps the fields showing the wrapper's current range; max - min is passed as the range for
   * formatting both numbers.
   */
  public void verticalColorWidgetJustPainted(Object sender)
    {
    try
      {
      double min = getColorArrayWrapper().rangeMin();
      double max = getColorArrayWrapper().rangeMax();
      m_scaleMinTextField.setText(Tools_Strings.doubleToString(min, max - min));
      m_scaleMaxTextField.setText(Tools_Strings.doubleToString(max, max - min));
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); };
    }

  public void handlePopupMenuButton(PopupMenuButton sender, String theSelection)
    {
    try
      {
      RefractionStaticsProject p = RefractionStaticsProject.singleton();

      if ((sender == m_sharedColorButton) && (theSelection.equalsIgnoreCase(m_str_to_global)))
        {
        // Write the current color range to the global color range. Replacing
        // what was previously stored at the global location.
        p.ColorScaleRangeMin = Tools_Widget.extractDouble(m_scaleMinTextField, getColorArrayWrapper().rangeMin(), -1e20, 1e20);
        p.ColorScaleRangeMax = Tools_Widget.extractDouble(m_scaleMaxTextField, getColorArrayWrapper().rangeMax(), p.ColorScaleRangeMin + 0.01, 1e20);
        // Marks the stored pair as usable, which the copy-from-global branch checks before reading
        // it.
        p.ColorScaleRangeValid = true;
        }

      else if ((sender == m_sharedColorButton) && (theSelection.equalsIgnoreCase(m_str_from_global)))
        {
        // Read the global color range to the current color widget range and locks and repaint
        if (p.ColorScaleRangeValid == false)
          {
          JOptionPane.showMessageDialog(null, "Shared color range not valid", "Scale error", JOptionPane.ERROR_MESSAGE);
          return;
          }

        double min = p.ColorScaleRangeMin;
        double max = p.ColorScaleRangeMax;
        m_scaleMinTextField.setText(Tools_Strings.doubleToString(min, max - min));
        m_scaleMaxTextField.setText(Tools_Strings.doubleToString(max, max - min));
        m_scaleLockCheckBox.setSelected(true);
        m_scaleMinTextField.setEnabled(true);
        m_scaleMaxTextField.setEnabled(true);
        // Unlocks around setColorScaleRange and relocks afterwards, matching the lock box that was
        // just checked.
        getColorArrayWrapper().setRangeLocked(false);
        getColorArrayWrapper().setColorScaleRange(min, max);
        getColorArrayWrapper().setRangeLocked(true);
        m_widget.repaint();
        sendChange();
        }
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  public void verticalColorWidgetModified(Object sender)
    {
    try
      {
      // Forwards inner widget edits as a composite change.
      sendChange();
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  public void repaintScale() { m_widget.repaint(); }

  public void setLabel(String theLabel)
    {
    try
      {
      // A null label shows as empty text.
      if (theLabel == null) { m_colorScaleLabel.setText(""); return; }
      m_colorScaleLabel.setText(theLabel);
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  protected void sendChange()
    {
    try
      {
      if (m_listener != null)
        {
        Listener l = m_listener.get();
        if (l != null) l.verticalColorMapCompositeChanged(this);
        }
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  /**
   * Delegates to the inner widget, so the composite and its widget always share one wrapper.
   */
  public Java2D_ColorArrayWrapper getColorArrayWrapper() { return m_widget.getColorArrayWrapper(); }

  public void actionPerformed(ActionEvent e)
    {
    try
      {
      if (e.getSource() == m_scaleLockCheckBox)
        {
        // Locking only locks the current range and sends nothing; unlocking repaints and notifies
        // so the scale can adopt its automatic range.
        boolean selected = m_scaleLockCheckBox.isSelected();
        m_scaleMinTextField.setEnabled(selected);
        m_scaleMaxTextField.setEnabled(selected);
        m_widget.getColorArrayWrapper().setRangeLocked(selected);
        if (selected == false) { m_widget.repaint(); sendChange(); }
        return;
        }

      if (e.getSource() == m_scaleMinTextField)
        {
        // Min is read first with wide bounds, then max is bounded below by min + 0.01, so an
        // edited min can push max up.
        double min = Tools_Widget.extractDouble(m_scaleMinTextField, getColorArrayWrapper().rangeMin(), -1e20, 1e20);
        double max = Tools_Widget.extractDouble(m_scaleMaxTextField, getColorArrayWrapper().rangeMax(), min + 0.01, 1e20);
        getColorArrayWrapper().setRangeLocked(false);
        getColorArrayWrapper().setColorScaleRange(min, max);
        getColorArrayWrapper().setRangeLocked(true);
        m_widget.repaint();
        sendChange();
        }
      else if ((e.getSource() == m_scaleMinTextField) || (e.getSource() == m_scaleMaxTextField))
        {
        // Max is read first, then min is bounded above by max - 0.01, so an edited max can push
        // min down.
        double max = Tools_Widget.extractDouble(m_scaleMaxTextField, getColorArrayWrapper().rangeMax(), -1e20, 1e20);
        double min = Tools_Widget.extractDouble(m_scaleMinTextField, getColorArrayWrapper().rangeMin(), -1e20, max - 0.01);
        getColorArrayWrapper().setRangeLocked(false);
        getColorArrayWrapper().setColorScaleRange(min, max);
        getColorArrayWrapper().setRangeLocked(true);
        m_widget.repaint();
        sendChange();
        }

      else if (e.getSource() == m_clearKillZonesButton)
        {
        // Removes all dead zones, then repaints and notifies like any other edit.
        getColorArrayWrapper().clearDead();
        m_widget.repaint();
        sendChange();
        }
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }
  }
