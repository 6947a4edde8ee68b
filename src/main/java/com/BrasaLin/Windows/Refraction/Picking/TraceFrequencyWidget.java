/*
 * A side panel that chooses when a trace spectrum is shown, with a three-way radio group and two
 * areas labelled for the full trace and for part of it. Callers ask mouseMoves or mouseClicks for
 * the mode and hand over a trace with setTrace, which only stores it. The two SpectrumPanel areas
 * add nothing to JPanel and are laid out with stretch weight 10.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TraceFrequencyWidget extends LinearLayoutWidget {
  protected class SpectrumPanel extends JPanel {

  }//class SpectrumPanel

  protected SpectrumPanel m_fullTracePanel = new SpectrumPanel();
  protected SpectrumPanel m_partialTracePanel = new SpectrumPanel();
  protected RadioPanel m_radPanel;

  /**
   * Radio indices follow the constructor's order: 0 shows nothing, 1 tracks mouse moves and 2
   * tracks left-clicks.
   */
  public boolean mouseMoves() {
    return (m_radPanel.getSelectedIndex() == 1);
  }// mouseMoves

  public boolean mouseClicks() {
    return (m_radPanel.getSelectedIndex() == 2);
  }// mouseClicks

  /**
   * Holds the last trace handed in, and stays null until setTrace is called.
   */
  protected EnsembleTrace m_trace;
  public void setTrace(EnsembleTrace trace) { try {

    m_trace = trace;


   } catch (Exception ex) {
     ExceptionMonitor.add(ex);
  }//try

  }//setTrace

  public TraceFrequencyWidget() {
    super(Direction.Vertical, 0, null);

   try {
     m_radPanel = new RadioPanel(Direction.Vertical, "Mouse tracking mode", "Do not display trace spectrum", "Show spectrum on mouse moves", "Show spectrum on mouse left-click");

     addComponent(m_radPanel, 0);

     JLabel lbl = new JLabel("Spectrum for complete trace");
     Tools_FontChanger.changeSizeOfFont(lbl, 3);
     lbl.setForeground(Color.blue);
     addComponent(lbl, 0);
     addComponent(m_fullTracePanel, 10);

      lbl = new JLabel("Spectrum for part of trace trace");
     Tools_FontChanger.changeSizeOfFont(lbl, 3);
     lbl.setForeground(Color.blue);
     addComponent(lbl, 0);
     addComponent(m_partialTracePanel, 10);


   } catch (Exception ex) {
     ExceptionMonitor.add(ex);
   }//try

  }// Constructor

}//class TraceFrequencyWidget
