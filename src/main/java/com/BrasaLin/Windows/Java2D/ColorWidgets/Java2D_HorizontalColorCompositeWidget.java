/*
 * Builds a vertical panel with a color scale widget on top and a control row beneath it: a
 * clear-dead button, a "Global" popup menu, a Lock checkbox and min/max text fields. Edits from
 * the controls and the popup go into the scale widget's color array wrapper, and the scale widget
 * is then repainted. After each paint of the scale widget, the min and max fields are refreshed
 * from the wrapper's range. Every change ends in sendChange, which tells a single weakly held
 * listener. The global options copy a range to or from the shared fields of the project singleton.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Shared.PopupMenuButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Java2D_HorizontalColorCompositeWidget extends LinearLayoutWidget implements Java2D_HorizontalColorWidget.Listener, PopupMenuButton.Listener, ActionListener {
  public static interface Listener{
    public void horizontalColorMapCompositeChanged(Object sender);
  }

  /**
   * Held weakly, so this panel does not keep its listener alive; it stays null when the
   * constructor gets a null listener.
   */
  protected WeakReference<Listener> m_listener;
  protected Java2D_HorizontalColorWidget m_widget;
  protected JButton m_clearKillZonesButton;
  protected PopupMenuButton m_sharedColorButton;
  /**
   * These strings are both the menu labels and the keys matched case-insensitively in
   * handlePopupMenuButton, so changing one changes both.
   */
  protected  String m_str_to_global = "Copy current color scale range to global (shared) range";
  protected  String m_str_from_global = "Copy global color scale range to current range";

  /**
   * The min and max fields start disabled and are enabled only while Lock is checked.
   */
  protected JTextField m_scaleMaxTextField = new JTextField(" ");
  protected JTextField m_scaleMinTextField = new JTextField(" ");
  protected JCheckBox m_scaleLockCheckBox  = new JCheckBox("Lock");

  public Java2D_HorizontalColorCompositeWidget(Listener listener) {
    super(LinearLayoutWidget.Direction.Vertical, 0, null);
    try {
      if(listener != null)
        m_listener = new WeakReference<>(listener);
      // The scale widget gets this panel as its listener, so its paint and modify callbacks come
      // back to this class.
      m_widget = new Java2D_HorizontalColorWidget(this);
      addComponent(m_widget, 10);

      LinearLayoutWidget bottom = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
      m_clearKillZonesButton = Tools_Bitmap.makeButton(bottom, BitmapEnum.ClearDead, this);

      m_sharedColorButton = new PopupMenuButton( null, "Global", this );
      m_sharedColorButton.setToolTipText("Global color scale options");
      m_sharedColorButton.addOption(m_str_to_global );
      m_sharedColorButton.addOption(m_str_from_global );

      bottom.addComponent(m_clearKillZonesButton,  0);
      bottom.addComponent(m_sharedColorButton,     0);

      bottom.addComponent(m_scaleLockCheckBox,     0);
      bottom.addComponent(m_scaleMinTextField,    10);
      bottom.addComponent(m_scaleMaxTextField,    10);

      m_scaleLockCheckBox.setSelected(false);
      m_scaleMinTextField.setEnabled(false);
      m_scaleMaxTextField.setEnabled(false);

      m_scaleMinTextField.addActionListener(this);
      m_scaleMaxTextField.addActionListener(this);
      m_scaleLockCheckBox.addActionListener(this);

      // Runs after all children are added, so the font change can reach the controls created
      // above.
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

    } catch(Exception error) { ExceptionMonitor.add(error);
    }
  }

  public void handlePopupMenuButton( PopupMenuButton button, String text ) {
    try {
      RefractionStaticsProject p = RefractionStaticsProject.singleton();
      if(button == m_sharedColorButton ) {
        if(text.equalsIgnoreCase( m_str_to_global)) {
          p.ColorScaleRangeMin = Tools_Widget.extractDouble( m_scaleMinTextField, getColorArrayWrapper().rangeMin(), -1.0E20, 1.0E20);
          // The max is read with min + 0.01 as its lower argument, so it is tied to the min just
          // read into the project.
          p.ColorScaleRangeMax = Tools_Widget.extractDouble( m_scaleMaxTextField, getColorArrayWrapper().rangeMax(), p.ColorScaleRangeMin + 0.01, 1.0E20);
          p.ColorScaleRangeValid = true;
        } else if(text.equalsIgnoreCase( m_str_from_global)) {
          // Loading a global range that was never stored shows an error and leaves the current
          // range and controls as they are.
          if(p.ColorScaleRangeValid == false) {
            JOptionPane.showMessageDialog(null, "Shared color range not valid", "Scale error", JOptionPane.ERROR_MESSAGE);
            return;
          }
          double min = p.ColorScaleRangeMin;
          double max = p.ColorScaleRangeMax;
          m_scaleMinTextField.setText(Tools_Strings.doubleToString(min, max - min));
          m_scaleMaxTextField.setText(Tools_Strings.doubleToString(max, max - min));
          // setSelected does not fire an ActionEvent, so the fields are enabled here directly
          // rather than through actionPerformed.
          m_scaleLockCheckBox.setSelected(true);
          m_scaleMinTextField.setEnabled(true);
          m_scaleMaxTextField.setEnabled(true);
          // The range is set between an unlock and a lock, which leaves the wrapper locked on the
          // new range, as the checkbox now shows.
          getColorArrayWrapper().setRangeLocked(false);
          getColorArrayWrapper().setColorScaleRange(min, max);
          getColorArrayWrapper().setRangeLocked(true);
          m_widget.repaint();
          sendChange();
        }
      }
    } catch(Exception ex) { ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void horizontalColorWidgetJustPainted(Object sender) {
    try{
      double min = getColorArrayWrapper().rangeMin();
      double max = getColorArrayWrapper().rangeMax();
      m_scaleMinTextField.setText(Tools_Strings.doubleToString(min,max-min));
      m_scaleMaxTextField.setText(Tools_Strings.doubleToString(max,max-min));
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void horizontalColorWidgetModified(Object sender) {
    try{
      sendChange();
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  public void repaintScale() {
    m_widget.repaint();
  }

  public void setLabel( String lbl ) {
    try {
      m_widget.setTitle(lbl);
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Does nothing when no listener was given or when the listener has been garbage collected.
   */
  protected void sendChange() {
    try {
      if(m_listener != null) {
        Listener listener = m_listener.get();
        if(listener != null)
          listener.horizontalColorMapCompositeChanged(this);
      }
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  public Java2D_ColorArrayWrapper getColorArrayWrapper() {
    return m_widget.getColorArrayWrapper();
  }

  @Override
  public void actionPerformed( ActionEvent e) {
    try {
      // Checking Lock only freezes the current range, with no repaint. Unchecking it unlocks the
      // wrapper, repaints and notifies the listener.
      if(e.getSource() == m_scaleLockCheckBox) {
        boolean selected = m_scaleLockCheckBox.isSelected();
        m_scaleMinTextField.setEnabled(selected);
        m_scaleMaxTextField.setEnabled(selected);
        m_widget.getColorArrayWrapper().setRangeLocked(selected);
        if(selected == false){
          m_widget.repaint();
          sendChange();
        }
      } else if(e.getSource() == m_scaleMinTextField) {
        // For an edit to the min field, the min is read first and the max is then read with min +
        // 0.01 as its lower argument.
        double min = Tools_Widget.extractDouble( m_scaleMinTextField, getColorArrayWrapper().rangeMin(), -1.0E20, 1.0E20);
        double max = Tools_Widget.extractDouble( m_scaleMaxTextField, getColorArrayWrapper().rangeMax(), min + 0.01, 1.0E20);
        getColorArrayWrapper().setRangeLocked(false);
        getColorArrayWrapper().setColorScaleRange(min, max);
        getColorArrayWrapper().setRangeLocked(true);
        m_widget.repaint();
        sendChange();
      } else if (e.getSource() == m_scaleMinTextField || e.getSource() == m_scaleMaxTextField) {
        double max = Tools_Widget.extractDouble( m_scaleMaxTextField, getColorArrayWrapper().rangeMax(), -1.0E20, 1.0E20);
        double min = Tools_Widget.extractDouble( m_scaleMinTextField, getColorArrayWrapper().rangeMin(), -1.0E20, max - 0.01);
        getColorArrayWrapper().setRangeLocked(false);
        getColorArrayWrapper().setColorScaleRange(min, max);
        getColorArrayWrapper().setRangeLocked(true);
        m_widget.repaint();
        sendChange();
      } else if(e.getSource() == m_clearKillZonesButton) {
        // Clears the wrapper's dead zones, then repaints and notifies the listener as the range
        // edits do.
        getColorArrayWrapper().clearDead();
        m_widget.repaint();
        sendChange();
      }
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }



}
