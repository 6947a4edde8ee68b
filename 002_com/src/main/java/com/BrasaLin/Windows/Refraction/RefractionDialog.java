package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.RotatedGrid;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

public class RefractionDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
  protected JButton okButton = new JButton(strings[5]);
  protected JButton cancelButton = new JButton(strings[7]);

  protected JTextField angleField = new JTextField("");
  protected JTextField originXField = new JTextField("");
  protected JTextField originYField = new JTextField("");
  protected JTextField binSizeField = new JTextField("");

  protected Grid3D_Conversion grid;
  protected RotatedGrid model;

  private static final String[] strings;

  // Decodes the string table: two encoded blocks, each a run of length-prefixed chunks.
  static
  {
    String[] decoded = new String[9];
    int count = 0;
    String[] blocks = { "", "" };
    int[] firstLengths = { '\u0006', '\u0006' };
    int[] keys = { 96, 12 };
    int[] mask = { 54, 93, 80, 49, 53, 70, 79 };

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

  public RefractionDialog(
      Grid3D_Conversion grid,
      RotatedGrid model, double angleRad, double originX, double originY)
  {
    try
    {
      this.grid = grid;
      this.model = model;

      getContentPane().setLayout(new BorderLayout());

      GridLayoutWidget mainLayout = new GridLayoutWidget(3, null);

      angleField.setText(Tools_Strings.getString(angleRad, 2));
      originXField.setText(Tools_Strings.getString(originX, 1));
      originYField.setText(Tools_Strings.getString(originY, 1));
      binSizeField.setText(Tools_Strings.getString(model.getSpacing(), 2));

      int y = 0;

      mainLayout.createLabel(strings[3], y, 0);
      mainLayout.addComponent(angleField, y++, 1, 1, 10);

      mainLayout.createLabel(strings[2], y, 0);
      mainLayout.addComponent(originXField, y++, 1, 1, 10);

      mainLayout.createLabel(strings[1], y, 0);
      mainLayout.addComponent(originYField, y++, 1, 1, 10);

      mainLayout.createLabel(strings[6], y, 0);
      mainLayout.addComponent(binSizeField, y++, 1, 1, 10);

      LinearLayoutWidget horizontalLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

      horizontalLayout.addComponent(okButton, 0);
      horizontalLayout.addComponent(cancelButton, 0);

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      horizontalLayout.addStretch(10);

      getContentPane().add(mainLayout, strings[0]);
      getContentPane().add(horizontalLayout, strings[8]);

      this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(
          JDialog.DISPOSE_ON_CLOSE);
      pack();

      setTitle(strings[4]);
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

  protected void applyChanges()
  {
    try
    {
      double angle = grid.inlineAngle() * 180 / Math.PI;

      angle = Tools_Widget.extractDouble(angleField, angle, -360, 360);
      this.grid.setInlineAngle(angle * Math.PI / 180);

      double binSize = Tools_Widget.extractDouble(binSizeField, 100, 10, 1000);
      grid.setBinSize(binSize, binSize);

      double originX = Tools_Widget.extractDouble(originXField, grid.originX(), -Double.MAX_VALUE, Double.MAX_VALUE);
      double originY = Tools_Widget.extractDouble(originYField, grid.originY(), -Double.MAX_VALUE, Double.MAX_VALUE);
      this.grid.setOrigin(originX, originY);
    } catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }


  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      if (event.getSource() == okButton)
      {
        double angle = model.getAngle() * 180 / Math.PI;
        angle = Tools_Widget.extractDouble(angleField, angle, -360, 360);
        this.model.setAngle(angle * Math.PI / 180);

        double binSize = Tools_Widget.extractDouble(binSizeField, model.getSpacing(), 10, 2000);
        this.model.setSpacing(binSize);

        double originX = Tools_Widget.extractDouble(originXField, model.getOriginX(), -Double.MAX_VALUE, Double.MAX_VALUE);
        double originY = Tools_Widget.extractDouble(originYField, model.getOriginY(), -Double.MAX_VALUE, Double.MAX_VALUE);
        this.model.setOrigin(originX, originY);

        applyChanges();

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
