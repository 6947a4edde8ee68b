/*
 * Shows a modal form that edits the geometry of a Grid3D_Conversion grid: an angle, an origin X
 * and Y, and separate inline and crossline bin sizes. The constructor fills the five text fields
 * from its arguments and the grid, and places them beside their labels. It then attaches itself as
 * listener to both buttons and shows the dialog, which blocks the caller until the dialog is
 * disposed. On OK, actionPerformed reads each field back with a fallback and bounds and writes the
 * result into the shared grid, while Cancel closes without touching it. All button, label and
 * title text comes from a static string table built when the class loads.
 */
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
    /**
     * Captions are read from labels; this is safe because Java runs the static initializer below
     * when the class loads, before any instance field initializer.
     */
    protected JButton okButton = new JButton(labels[4]);
    protected JButton cancelButton = new JButton(labels[6]);
    protected JTextField inlineAngleField = new JTextField(""),
            originXField = new JTextField(""),
            originYField = new JTextField(""),
            inlineBinField = new JTextField(""),
            crosslineBinField = new JTextField("");

    /**
     * Held by reference, so changes made on OK reach the caller's own grid object.
     */
    protected Grid3D_Conversion grid;

    public GridGeometryDialog(Grid3D_Conversion i_grid, double maxOffset, double originX, double originY)
    {
        try
        {
            grid = i_grid;

            getContentPane().setLayout(new BorderLayout());

            GridLayoutWidget editPanel = new GridLayoutWidget(3, null);

            inlineAngleField.setText(Tools_Strings.getString(maxOffset, 2));
            // Origin values are shown with one decimal and bin sizes with two.
            originXField.setText(Tools_Strings.getString(originX, 1));
            originYField.setText(Tools_Strings.getString(originY, 1));
            inlineBinField.setText(Tools_Strings.getString(grid.inlineBinSize(), 2));
            crosslineBinField.setText(Tools_Strings.getString(grid.crosslineBinSize(), 2));

            // Each row puts a label in column 0 and its field in column 1, and row is advanced
            // after every pair.
            int row = 0;
            editPanel.createLabel(labels[8], row, 0);
            editPanel.addComponent(inlineAngleField, row, 1, 1.0, 10.0);
            row++;

            editPanel.createLabel(labels[5], row, 0);
            editPanel.addComponent(originXField, row, 1, 1.0, 10.0);
            row++;

            editPanel.createLabel(labels[3], row, 0);
            editPanel.addComponent(originYField, row, 1, 1.0, 10.0);
            row++;

            editPanel.createLabel(labels[0], row, 0);
            editPanel.addComponent(inlineBinField, row, 1, 1.0, 10.0);
            row++;

            editPanel.createLabel(labels[7], row, 0);
            editPanel.addComponent(crosslineBinField, row, 1, 1.0, 10.0);
            row++;

            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonPanel.addComponent(okButton, 0);
            buttonPanel.addComponent(cancelButton, 0);
            // Listeners must be attached before setVisible below, because setVisible(true) on a
            // modal dialog does not return until the dialog is hidden or disposed.
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            buttonPanel.addStretch(10);

            getContentPane().add(editPanel, labels[9]);
            getContentPane().add(buttonPanel, labels[1]);
            // APPLICATION_MODAL blocks input to the application's other windows, and
            // DISPOSE_ON_CLOSE makes the close box act like Cancel, leaving the grid unchanged.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // pack sizes the window first, because setLocationRelativeTo(null) centres it on
            // screen using its current size.
            pack();
            setTitle(labels[2]);
            setLocationRelativeTo(null);
            // Blocks here until OK, Cancel or the close box disposes the dialog, so requestFocus
            // runs only afterwards.
            setVisible(true);
            requestFocus();
        } catch (Exception e)
        {
            // Construction errors go to the monitor instead of propagating, so the caller still
            // receives an object even if the form was only partly built.
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object event)
    {
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if (event.getSource() == okButton)
            {
                // The grid keeps the angle in radians while the field holds degrees: 0.5236 rad ×
                // 180/π ≈ 30°, and 30 × π/180 ≈ 0.5236 on the way back. The current angle is the
                // fallback.
                double angle = grid.inlineAngle() * 180.0 / Math.PI;
                angle = Tools_Widget.extractDouble(inlineAngleField, angle, -360, 360);
                grid.setInlineAngle(angle * Math.PI / 180.0);

                // Both bin sizes fall back to the grid's current values, use bounds of 10 to 2000,
                // and are set together in one call.
                double inlineBinSize = Tools_Widget.extractDouble(inlineBinField, grid.inlineBinSize(), 10.0, 2000.0);
                double crosslineBinSize = Tools_Widget.extractDouble(crosslineBinField, grid.crosslineBinSize(), 10.0, 2000.0);
                grid.setBinSize(inlineBinSize, crosslineBinSize);

                // The bounds span the whole double range, so the only extra input is the current
                // origin, passed as the fallback.
                double originX = Tools_Widget.extractDouble(originXField, grid.originX(),
                        -Double.MAX_VALUE, Double.MAX_VALUE);
                double originY = Tools_Widget.extractDouble(originYField, grid.originY(),
                        -Double.MAX_VALUE, Double.MAX_VALUE);
                grid.setOrigin(originX, originY);

                // Reached only if all three updates succeed; an exception skips dispose and leaves
                // the dialog open, with any earlier updates already in the grid.
                dispose();
            }

            if (event.getSource() == cancelButton)
            {
                dispose();
            }
        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Captions, field labels, title and BorderLayout constraint strings, filled once by the static
     * block below and read by fixed index.
     */
    private static final String[] labels;

    static
    {
        // The labels are packed in two strings of length-prefixed chunks, each decoded with its own key
        String[] strings = new String[10];
        // Each decoded chunk fills the next slot, so the chunk count across both parts must equal
        // the array size of 10.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 15;
        int index = -1;
        int key = 68;
        boolean secondPart = false;
        while (true)
        {
            index++;
            // The pre-increment skips the length char, then chunkLength chars are decoded and
            // interned. Afterwards index points at the next chunk's length char. The first chunk
            // of each part has no prefix; its length is the preset chunkLength.
            strings[count++] = new String(crypt(packed.substring(index, index + chunkLength).toCharArray(), key)).intern();
            index += chunkLength;
            if (index < packedLength)
            {
                // The char itself is used as the numeric length of the next chunk.
                chunkLength = packed.charAt(index);
                continue;
            }
            // When the first part runs out, the loop resets for the second part with its own
            // first-chunk length and key; when the second runs out, it stops.
            if (secondPart)
            {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 12;
            index = -1;
            key = 25;
            secondPart = true;
        }
        labels = strings;
    }

    /**
     * XORs each char in place with key combined with one of seven constants chosen by position
     * modulo 7, then returns buf. Applying it twice with the same key restores the input.
     */
    private static char[] crypt(char[] buf, int key)
    {
        for (int i = 0; i < buf.length; i++)
            switch (i % 7)
            {
                case 0:
                    buf[i] = (char) (buf[i] ^ (key ^ 82));
                    break;
                case 1:
                    buf[i] = (char) (buf[i] ^ (key ^ 111));
                    break;
                case 2:
                    buf[i] = (char) (buf[i] ^ (key ^ 112));
                    break;
                case 3:
                    buf[i] = (char) (buf[i] ^ (key ^ 108));
                    break;
                case 4:
                    buf[i] = (char) (buf[i] ^ (key ^ 59));
                    break;
                case 5:
                    buf[i] = (char) (buf[i] ^ (key ^ 104));
                    break;
                default:
                    buf[i] = (char) (buf[i] ^ (key ^ 45));
                    break;
            }
        return buf;
    }
}
