/*
 * Runs an ActionWorker inside an application-modal dialog and polls it once a second with a Swing
 * timer until the work ends. Each constructor lays out a ProgressPanel over a centred cancel
 * button and falls back to the project's handler when none is given. It then starts the timer,
 * sizes the window by sub-action count and shows the dialog, which blocks until dispose. Timer
 * ticks start the worker, refresh the panel while it runs, and close the dialog once it has
 * finished. The visible texts come from a static table filled by the static initializer.
 */
package com.BrasaLin.Windows.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionHandler;
import com.BrasaLin.Action.ActionWorker;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;

public class ProgressDialog extends JDialog implements ActionListener
{
  /**
   * Calls actionPerformed every 1000 ms; the cancel button shares that listener, so the event
   * source decides which branch runs.
   */
  protected Timer timer = new Timer(1000, this);
  /**
   * started and tickCount make up the start-up sequence in actionPerformed: one idle tick, then
   * the worker start.
   */
  protected boolean started = false;
  protected int tickCount = 0;
  protected ProgressPanel progressPanel;
  protected JButton cancelButton;
  protected ActionWorker worker;

  public ProgressDialog(ActionHandler subActionHandler)
  {
    cancelButton = new JButton(strings[5]);
    try
    {
      getContentPane().setLayout(new BorderLayout());
      worker = new ActionWorker();

      progressPanel = new ProgressPanel(worker);
      getContentPane().add(progressPanel, strings[8]);

      LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      buttonPanel.addStretch(10);
      buttonPanel.addComponent(cancelButton, 0);
      buttonPanel.addStretch(10);
      cancelButton.setEnabled(false);
      cancelButton.addActionListener(this);
      getContentPane().add(buttonPanel, strings[2]);
      // A null handler is replaced by the project-wide one, and that replacement is also the
      // handler whose sub-action count sets the height below.
      if (subActionHandler == null)
        subActionHandler = RefractionProject.getInstance().getActionHandler();
      worker.setActionHandler(subActionHandler);
      // The timer has to run before setVisible, because an application-modal dialog blocks this
      // constructor inside setVisible until dispose; the ticks delivered while it is shown are
      // what finally close it.
      timer.start();

      // Compute a display window size based on the sub-action handler count.
      int minWindowHeight = 450;
      int optimalExtraPerHandler = 14;
      int extraHeight = optimalExtraPerHandler * subActionHandler.getSubActionCount();
      int windowWidth = 700;
      // Height grows 14 pixels per sub-action over a 450 base: with 10 sub-actions it is 450 + 140
      // = 590, and the width stays at 700.
      int optimalWindowHeight = minWindowHeight + extraHeight;
      setSize(windowWidth, optimalWindowHeight);
      setLocationRelativeTo(null);
      setTitle(strings[6] + RefractionProject.getInstance().getProjectName());
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setVisible(true);
      requestFocus();
    }
    catch (Exception err)
    {
      ExceptionMonitor.add(err);
    }
  }

  /**
   * Built the same way as the other constructor, except that the title ends with the given text
   * instead of the project name.
   */
  public ProgressDialog(ActionHandler subActionHandler, String title)
  {
    cancelButton = new JButton(strings[1]);
    try
    {
      getContentPane().setLayout(new BorderLayout());
      worker = new ActionWorker();

      progressPanel = new ProgressPanel(worker);
      getContentPane().add(progressPanel, strings[4]);

      LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      buttonPanel.addStretch(10);
      buttonPanel.addComponent(cancelButton, 0);
      buttonPanel.addStretch(10);
      cancelButton.setEnabled(false);
      cancelButton.addActionListener(this);
      getContentPane().add(buttonPanel, strings[0]);
      if (subActionHandler == null)
        subActionHandler = RefractionProject.getInstance().getActionHandler();
      worker.setActionHandler(subActionHandler);
      timer.start();

      // Compute a display window size based on the sub-action handler count.
      int minWindowHeight = 450;
      int optimalExtraPerHandler = 14;
      int extraHeight = optimalExtraPerHandler * subActionHandler.getSubActionCount();
      int windowWidth = 700;
      int optimalWindowHeight = minWindowHeight + extraHeight;
      setSize(windowWidth, optimalWindowHeight);
      setLocationRelativeTo(null);
      setTitle(strings[7] + title);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setVisible(true);
      requestFocus();
    }
    catch (Exception err)
    {
      ExceptionMonitor.add(err);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == timer)
      {
        // Tick 1 only counts and returns, tick 2 starts the worker, and later ticks refresh while
        // the worker is alive; a tick where the worker is neither alive nor finished does nothing,
        // and the next tick checks again.
        tickCount++;

        int tickDelay = 1;
        if (tickCount <= tickDelay)
          return;

        if (!started)
        {
          System.out.println(strings[3]);
          started = true;
          worker.startAction();
          return;
        }

        if (worker.isAlive())
        {
          progressPanel.refresh();
          return;
        }

        if (worker.isFinished())
        {
          System.out.println(strings[9]);
          // One last refresh lets the panel run its finish handling before the timer stops and the
          // dialog is disposed.
          progressPanel.refresh();
          timer.stop();
          cancelButton.setEnabled(true);
          dispose();
          return;
        }
      }

      if (e.getSource() == cancelButton)
      {
        // Cancel only disposes the dialog and makes no call on the worker.
        dispose();
        return;
      }
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
      return;
    }
  }

  /**
   * mode is static, so it is shared by every instance; the static initializer sets it to 0.
   */
  public static void setMode(int aMode)
  {
    mode = aMode;
  }

  public static int getMode()
  {
    return mode;
  }

  private static int mode;
  private static final String strings[];

  /**
   * Returns 61 while the mode is 0 and 0 for any other mode.
   */
  public static int getFlagValue()
  {
    if (getMode() == 0)
      return 61;
    else
      return 0;
  }

  // Decodes the dialog's texts from two encoded parts, each split into length-prefixed segments.
  static
  {
    setMode(0);

    // Ten texts are stored in the order they are decoded, and the rest of the class picks them by
    // index.
    String[] decoded = new String[10];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int segmentLength = 5;
    int key = 5;
    boolean lastPart = false;

    int position = -1;
    while (true)
    {
      // position starts at -1 and is moved on once per pass, so after each segment it skips the
      // length character that the previous pass read.
      position++;
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();

      for (int index = 0; index < chars.length; index++)
      {
        int mask;

        switch (index % 7)
        {
          case 0:
            mask = 16;
            break;
          case 1:
            mask = 76;
            break;
          case 2:
            mask = 8;
            break;
          case 3:
            mask = 73;
            break;
          case 4:
            mask = 117;
            break;
          case 5:
            mask = 86;
            break;
          default:
            mask = 84;
            break;
        }

        // Each character is XORed with the part's key combined with a mask that repeats every
        // seven characters.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
      }

      decoded[count++] = new String(chars).intern();

      position += segmentLength;
      // The character right after a segment gives the next segment's length; when a part runs out,
      // the first part gives way to the second and the second ends the loop.
      if (position < encodedLength)
      {
        segmentLength = encoded.charAt(position);
        continue;
      }

      if (lastPart)
        break;

      // The second part uses its own key and first segment length.
      encoded = "";
      encodedLength = encoded.length();
      segmentLength = 6;
      key = 58;
      position = -1;
      lastPart = true;
    }

    strings = decoded;
  }
}
