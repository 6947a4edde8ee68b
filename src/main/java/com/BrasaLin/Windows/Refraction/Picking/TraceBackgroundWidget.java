/*
 * A horizontal strip of controls that sets how trace ensembles are backgrounded: a branch-colors
 * check box, a background check box and a color swatch button. The two check boxes are bound to
 * the "Back" and "Branch" keys of a parameter subtree through m_paramManager, while the color is
 * loaded and saved by hand as "BackColor". setParentParameterTree must run before saveParameters
 * has a tree to write to. Any control change is broadcast through m_listener, and setBackground
 * pushes the current settings onto an ensemble.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;

public class TraceBackgroundWidget extends LinearLayoutWidget implements ActionListener {

  protected JCheckBox m_chkBranch = new JCheckBox("Branch colors");
  protected JCheckBox m_chk = new JCheckBox("Background color");
  protected JButton m_btnColor;
  /**
   * This is the swatch color until setParentParameterTree reads a stored one; that read falls back
   * to (255, 255, 200) instead.
   */
  protected Color m_color = new Color(255, 255, 210);

  public TraceBackgroundWidget(String label) {
    super(Direction.Horizontal, 0, label);

    try {

      addComponent(m_chkBranch, 1);
      m_chkBranch.addActionListener(this);

      addComponent(m_chk, 1);
      m_chk.addActionListener(this);

      // Blank text leaves the button showing only m_color, and with its border off it reads as a
      // swatch.
      m_btnColor = createButton("   ", this, 10);
      m_btnColor.setBackground(m_color);
      m_btnColor.setBorderPainted(false);

      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

      // m_paramManager is set by a field initializer, so it already exists here even though it is
      // declared below the constructor.
      m_paramManager.addCheckBoxConnector("Back", m_chk, false);
      m_paramManager.addCheckBoxConnector("Branch", m_chkBranch, false);


    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }//try

  }//Constructor

  protected ParameterTreeWidgetManager m_paramManager = new ParameterTreeWidgetManager();
  public void setParentParameterTree(ParameterTree parentTree) {
    try {

      // Points the manager at the TraceColorOptions child, so Back, Branch and BackColor live
      // there and not in parentTree itself.
      m_paramManager.setTree(parentTree.ParameterTree_get("TraceColorOptions"));
      m_color = m_paramManager.tree().color_get("BackColor", new Color(255, 255, 200));

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }//try

  }//setParentParameterTree

  public void saveParameters() {
    try {

      m_paramManager.saveParameters();
      // With no tree set by setParentParameterTree there is nowhere to put BackColor, so only the
      // manager's own save runs.
      if (m_paramManager.tree() == null)
        return;

      m_paramManager.tree().color_put("BackColor", m_color);

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }//try

  }

  public void setBackground(Ensemble ensemble) {
    try {

      if (ensemble == null)
        return;

      // The branch flag goes onto every trace, whatever kind of ensemble this is.
      for (int n = 0; n<ensemble.traceCount(); n++) {
        EnsembleTrace trace = ensemble.trace(n);
        trace.PlotData.ShowBranch = m_chkBranch.isSelected();
      }//for n...

      // The Tools_Ensemble checks return an int, and a value of 0 or more counts as a match.
      boolean isShot = (Tools_Ensemble.isShotEnsemble(ensemble) >= 0);
      boolean isRec = (Tools_Ensemble.isReceiverEnsemble(ensemble) >= 0);

      ensemble.BackColor = m_color;

      // Other ensembles still receive BackColor, but ColorBackground stays false for them.
      ensemble.ColorBackground = (isShot || isRec) && m_chk.isSelected();
      // receiver ensembles are colored by shot, shot ensembles by receiver
      if(isRec) {
        ensemble.BackColorTable = "Shot";
      }
      // This runs after the receiver case, so an ensemble matching both ends with "Receiver".
      if(isShot) {
        ensemble.BackColorTable = "Receiver";
      }

    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }//try

  }//setBackground

  protected GenericObjectListener m_listener = new GenericObjectListener();
  public GenericObjectListener listener() { return m_listener; }

  @Override
  public void actionPerformed(ActionEvent e) { try {

    if (e.getSource() == m_btnColor) {
      // A cancelled chooser returns null, which leaves the color, the swatch and the listeners
      // untouched.
      Color c = JColorChooser.showDialog(this, "Select background color", m_color);
      if (c != null) {
        m_color = c;
        m_btnColor.setBackground(m_color);
        m_listener.broadcast(this, null);

      }//if (c != null)

    }//if (e.getSource() == m_btnColor)

    if (e.getSource() == m_chk) {
      m_listener.broadcast(this, null);
    }//if

    if (e.getSource() == m_chkBranch) {
      m_listener.broadcast(this, null);
    }//if

   } catch (Exception error) {
     ExceptionMonitor.add(error);
   }//try
  }//actionPerformed



}//class TraceBackgroundWidget
