package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

public class GridGeometryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
  protected JButton okButton = new JButton(strings[8]);
  protected JButton cancelButton = new JButton(strings[9]);

  protected JTextField angleField = new JTextField("");
  protected JTextField originXField = new JTextField("");
  protected JTextField originYField = new JTextField("");
  protected JTextField inlineBinSizeField = new JTextField("");
  protected JTextField crosslineBinSizeField = new JTextField("");

  protected Grid3D_Conversion grid;

  private static final String[] strings;

  // Decodes the string table: two encoded blocks, each a run of length-prefixed chunks.
  static
  {
    String[] decoded = new String[10];
    int count = 0;
    String[] blocks = { "", "" };
    int[] firstLengths = { '\u000f', '\r' };
    int[] keys = { 86, 44 };
    int[] mask = { 32, 39, 49, 5, 4, 110, 95 };

    for (int block = 0; block < blocks.length; block++)
    {
      String data = blocks[block];
      int length = data.length();
      int chunkLength = firstLengths[block];
      int key = keys[block];
      int pos = -1;
      while (true)
      {
        pos++;
        char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
        for (int k = 0; k < chars.length; k++)
        {
          chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
        }
        decoded[count++] = new String(chars).intern();
        pos += chunkLength;
        if (pos >= length)
        {
          break;
        }
        chunkLength = data.charAt(pos);
      }
    }
    strings = decoded;
  }

  public GridGeometryDialog(
      Grid3D_Conversion grid, double angleRad, double originX, double originY)
  {
    try
    {
      this.grid = grid;

      getContentPane().setLayout(new BorderLayout());

      GridLayoutWidget mainLayout = new GridLayoutWidget(3, null);

      angleField.setText(Tools_Strings.getString(angleRad, 2));
      originXField.setText(Tools_Strings.getString(originX, 1));
      originYField.setText(Tools_Strings.getString(originY, 1));
      inlineBinSizeField.setText(Tools_Strings.getString(grid.inlineBinSize(), 2));
      crosslineBinSizeField.setText(Tools_Strings.getString(grid.crosslineBinSize(), 2));

      int y = 0;

      mainLayout.createLabel(strings[1], y, 0);
      mainLayout.addComponent(angleField, y++, 1, 1, 10);

      mainLayout.createLabel(strings[4], y, 0);
      mainLayout.addComponent(originXField, y++, 1, 1, 10);

      mainLayout.createLabel(strings[2], y, 0);
      mainLayout.addComponent(originYField, y++, 1, 1, 10);

      mainLayout.createLabel(strings[0], y, 0);
      mainLayout.addComponent(inlineBinSizeField, y++, 1, 1, 10);

      mainLayout.createLabel(strings[6], y, 0);
      mainLayout.addComponent(crosslineBinSizeField, y++, 1, 1, 10);

      LinearLayoutWidget horizontalLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

      horizontalLayout.addComponent(okButton, 0);
      horizontalLayout.addComponent(cancelButton, 0);

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      horizontalLayout.addStretch(10);

      getContentPane().add(mainLayout, strings[5]);
      getContentPane().add(horizontalLayout, strings[7]);

      this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(
          JDialog.DISPOSE_ON_CLOSE);
      pack();

      setTitle(strings[3]);
      this.setLocationRelativeTo(null);
      this.setVisible(true);
      requestFocus();
    } catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void handleGenericObjectListener(Object sender, Object key)
  {
  }


  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      if (event.getSource() == okButton)
      {
        double angle = grid.inlineAngle() * 180 / Math.PI;

        angle = Tools_Widget.extractDouble(angleField, angle, -360, 360);
        this.grid.setInlineAngle(angle * Math.PI / 180);

        double inlineBinSize = Tools_Widget.extractDouble(inlineBinSizeField, grid.inlineBinSize(), 10, 2000);
        double crosslineBinSize = Tools_Widget.extractDouble(crosslineBinSizeField, grid.crosslineBinSize(), 10, 2000);
        this.grid.setBinSize(inlineBinSize, crosslineBinSize);

        double originX = Tools_Widget.extractDouble(originXField, grid.originX(), -Double.MAX_VALUE, Double.MAX_VALUE);
        double originY = Tools_Widget.extractDouble(originYField, grid.originY(), -Double.MAX_VALUE, Double.MAX_VALUE);
        this.grid.setOrigin(originX, originY);

        this.dispose();
      }

      if (event.getSource() == cancelButton)
      {
        this.dispose();
      }
    } catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
}
