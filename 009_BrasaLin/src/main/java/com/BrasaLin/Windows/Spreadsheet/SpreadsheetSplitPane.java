package com.BrasaLin.Windows.Spreadsheet;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * A split pane with a control panel on the left and a side panel on the right.
 */
public class SpreadsheetSplitPane extends JSplitPane implements ActionListener, GenericObjectListener.Listener, FrameContent {

    /**
     * The sheet file selector.
     */
    protected FileSelectWidget sheet;

  /**
   * The action button.
   */
  protected JButton actionButton;

  static {
    setMode(0);
}
    
    /**
     * Returns the display name to use for this content.

     * @return The display name.
     */

    @Override
    public String getDisplayName() {
        return strings[3];
    }

    /**
     * Returns the icon to use with this content.

     * @return the icon name.
     */

    @Override
    public String getIconName() {
        return strings[0];
    }
    
    /**
     * Returns the help ID.

     * @return the help ID.
     */

    @Override
    public String getHelpId() {
        return strings[6];
    }

  /**
   * Returns true if this content should save.
   */
  @Override
  public boolean isSaveable() {
    return false;
  }

    /**
     * Constructor.

     */

    public SpreadsheetSplitPane() {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try {
      // construct panels
      setLeftComponent(createControlPanel());
      setRightComponent(createSidePanel());
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Constructs and returns the controls panel.
     */
    protected JComponent createControlPanel() {
        try {
            // construct main panel
            LinearLayoutWidget form = LinearLayoutWidget.vert(0, null);

            sheet = new FileSelectWidget(false, false, 0, strings[2], this);
            form.addComponent(sheet, 0);

      // add buttons
      actionButton = form.createButton(strings[5], this, 0);

      form.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(form, -2, null, true);
            return form;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Constructs and returns the side panel.
     */
    protected JComponent createSidePanel() {
        try {
            LinearLayoutWidget form = LinearLayoutWidget.vert(0, null);
            Tools_FontChanger.changeSizeOfFont(form, -2, null, true);
            return form;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

  /**
   * Returns the flag used for files with the first suffix.
   */
  public boolean isAutoRefresh() {

    return true;
  }

  /**
   * Returns the flag used for files with the second suffix.
   */
  public boolean isAutoFormat() {

    return true;
  }

    /**
     * Refreshes the state of all objects.
     */
    public void refreshState() {
        try {
            boolean doit = false;

      // check the suffix of the selected file
            String rightside = sheet.getFileName();
            if (rightside.endsWith(strings[4])) {
        doit = isAutoRefresh();
            }
            if (rightside.endsWith(strings[1])) {
        doit = isAutoFormat();
      }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handles callback messages from GenericObjectListeners.
     */
    public void handleGenericObjectListener(Object obj, Object data) {

        try {

      // if file select widget
            if (obj == sheet ) {
    
                // refresh
                refreshState();

                // done
                return;
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handles action events from AWT.
     */
    public void actionPerformed(ActionEvent evt) {
        try {

            // if action button
            if (evt.getSource() == actionButton) {

        // refresh
        refreshState();

        // done
                return;
            }

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Sets the mode for this class.
   * @param v the new mode.
   */
  public static void setMode(int v) {

    mode = v;
  }

  /**
   * Returns the mode for this class.
   */
  public static int getMode() {

    return mode;
  }
  
  /**
   * Returns the mode code.
   */
  public static int getModeCode() {
    
    return getMode() == 0 ? 46 : 0;
  }
  
  /**
   * The mode for this class.
   */
  private static int mode;

    private static final String[] strings;

    static {
        String[] array = new String[7];
        int index = 0;

        // each encoded block holds chunks, each followed by a char giving the next chunk's length
        String[] blocks = { "", "" };
        char[] firstLengths = { '\u000b', '\u0014' };
        int[] keys = { 110, 99 };
        for (int block = 0; block < blocks.length; block++) {
            String encoded = blocks[block];
            int chunkLength = firstLengths[block];
            int pos = 0;
            while (true) {
                char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int mask;
                    switch (n % 7) {
                        case 0:
                            mask = 2;
                            break;
                        case 1:
                            mask = 95;
                            break;
                        case 2:
                            mask = 122;
                            break;
                        case 3:
                            mask = 3;
                            break;
                        case 4:
                            mask = 52;
                            break;
                        case 5:
                            mask = 7;
                            break;
                        default:
                            mask = 91;
                            break;
                    }
                    chars[n] = (char) (chars[n] ^ (keys[block] ^ mask));
                }
                array[index++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= encoded.length()) {
                    break;
                }
                chunkLength = encoded.charAt(pos);
                pos++;
            }
        }
        strings = array;
    }
}
