/*
 * Swing helpers that set the cursor on the shared application frame, push an enabled state or
 * background color down a component tree, and parse integers or doubles from text, clamping them
 * into the range from minimum to maximum. The tree walkers descend into Container children only
 * when recursive is true. The text-field variants also write the clamped or fallback value back
 * into the field, so the user sees the value that was actually used. Every method catches its own
 * exceptions, so callers get a fallback result instead of a thrown error.
 */
package com.SoldeBex.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JTextField;

public class Tools_Widget {
    public static void setCursor(int cursor) {
        // set a predefined cursor type on the application frame
        try {
            // The frame comes from the application-wide singleton; if it returns null, the call
            // does nothing.
            JFrame frame = SharedApplicationData.singleton().appFrame();
            if (frame == null) { return; }
            frame.setCursor(Cursor.getPredefinedCursor(cursor));
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    public static void setEnabled(Component component, boolean enabled, boolean recursive) {
        // enable (or disable) a button or container and all its contents
        try {
            if (component == null) { return; }
            component.setEnabled(enabled);
            if (!recursive) { return; }
            // Only Containers have children, so a plain component stops after its own state is
            // set.
            if (!(component instanceof Container)) { return; }
            Container container = (Container) component;
            Component[] childArray = container.getComponents();
            if (childArray != null) {
                for (Component child:childArray) {
                    // The recursive call always passes true, so the whole subtree is reached; for
                    // example, disabling a panel also disables buttons inside its nested panels.
                    setEnabled(child,enabled,true);
                }
            }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    public static void changeBackground(Component component, Color c, boolean recursive) {
        // change background color for widget component
        // if recursive == true, change background color for all children of container component
        try {
            if (component == null) { return; }
            component.setBackground(c);
            if (!recursive) { return; }
            if (!(component instanceof Container)) { return; }
            Container container = (Container) component;
            Component[] childArray = container.getComponents();
            if (childArray != null) {
                for (Component comp:childArray) {
                    changeBackground(comp,c,true);
                }
            }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    public static int extractInteger(String text, int failureValue, int minimum, int maximum) {
        // extract integer value from string
        // check range on extracted value
        try {
            // Null or non-numeric text throws here and falls through to failureValue;
            // Integer.parseInt also rejects surrounding spaces, so " 5" fails.
            int v = Integer.parseInt(text);
            // The maximum test runs before the minimum test. For the range 1..10, "15" gives 10,
            // "7" gives 7, "-3" gives 1 and "abc" gives failureValue.
            if (v > maximum) {
                return maximum;
            }
            if (v >= minimum) {
                return v;
            }
            return minimum;
        }
        catch (Exception error) {
        }
        return failureValue;
    }
    public static int extractInteger(JTextField textField, int failureValue, int minimum, int maximum) {
        // extract integer value from JTextField
        // check range on extracted value
        try {
            int v = Integer.parseInt(textField.getText());
            if (v > maximum) {
                textField.setText(Integer.toString(maximum));
                return maximum;
            }
            if (v >= minimum) {
                return v;
            }
            textField.setText(Integer.toString(minimum));
            return minimum;
        }
        catch (Exception error) {
            // On a parse failure the stack trace is printed and the field is reset to
            // failureValue; the inner try keeps a second failure from escaping.
            error.printStackTrace();
            try {
                textField.setText(Integer.toString(failureValue));
            }
            catch (Exception error2) {
            }
        }
        return failureValue;
    }
    public static double extractDouble(JTextField textField, double failureValue, double minimum, double maximum) {
        // check range on extracted value
        try {
            // The text "NaN" parses, fails both comparisons and is returned unchanged.
            double v = Double.parseDouble(textField.getText());
            if (v > maximum) {
                textField.setText(Double.toString(maximum));
                return maximum;
            }
            if (v < minimum) {
                textField.setText(Double.toString(minimum));
                return minimum;
            }
            return v;
        }
        catch (Exception error) {
            try {
                textField.setText(Double.toString(failureValue));
            }
            catch (Exception error2) {
            }
        }
        return failureValue;
    }
    public static double extractDouble(String text, double failureValue, double minimum, double maximum) {
        // check range on extracted value
        try {
            // Double.parseDouble trims surrounding whitespace, so " 2.5" parses here even though
            // the integer variants reject " 5".
            double v = Double.parseDouble(text);
            if (v > maximum) { return maximum; }
            if (v < minimum) { return minimum; }
            return v;
        }
        catch (Exception error) {
        }
        return failureValue;
    }
}
