/*
 * Builds Swing forms by placing child components in a single row or column of a GridBagLayout.
 * Every create and add helper funnels into addComponent, which puts the child in the next cell
 * along the chosen direction and turns the caller's stretch into a GridBag weight, so children
 * appear in call order. Nested rows, columns and labelled sub-fields are added the same way, so
 * forms can be built as trees. The panel listens to its own resize events and re-runs the layout
 * each time. Errors go to ExceptionMonitor; the plain control creators then return null, while
 * container and pair helpers rethrow.
 */
package com.SoldeBex.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Registers itself as its own ComponentListener in the constructor, so every resize of this panel
 * triggers a relayout.
 */
public class LinearLayoutWidget extends JPanel implements ComponentListener {
protected Direction m_direction;
protected int m_inset;
/**
 * Next free cell index along the direction; addComponent bumps it once per child and nothing
 * resets it.
 */
protected int m_nextRowColumn = 0;
protected GridBagLayout m_gridBagLayout = new GridBagLayout();

/**
 * When true, each resize prints the current height to standard output.
 */
public boolean Verbose = false;
/**
 * Checked only when a child is added, so it affects labels added after it is set to true, not
 * earlier ones.
 */
public boolean RecolorLabels = false;

/**
 * A null borderLabel leaves the panel without a border; any non-null text gets a titled border.
 */
public LinearLayoutWidget(Direction dir, int insets, String borderLabel) {
    try {
        m_direction = dir;
        m_inset = Math.max(0, insets);
        m_inset = Math.min(9, insets);
        if (borderLabel != null) {
            this.setBorder(
                    BorderFactory.createTitledBorder(borderLabel));
        }
        // addComponent registers constraints on m_gridBagLayout, so that same instance must be the
        // container's layout for them to take effect.
        this.setLayout(m_gridBagLayout);
        this.addComponentListener(this);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

public static LinearLayoutWidget horz(int insets, String borderLabel) {
    return new LinearLayoutWidget(Direction.Horizontal, insets, borderLabel);
}

public static LinearLayoutWidget vert(int insets, String borderLabel) {
    return  new LinearLayoutWidget(Direction.Vertical, insets, borderLabel);
}

/**
 * Stretch 0 keeps the gap at its set size along the direction, while fill BOTH with cross weight 1
 * still lets it widen across.
 */
public JLabel createGapLabel(int w, int h) {
	try {
        final JLabel lbl = new JLabel("");
        final Dimension d = new Dimension(w,h);
        lbl.setPreferredSize(d);
        lbl.setMinimumSize(d);
        
        this.addComponent(lbl, 0);
	    return lbl;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

/**
 * Square gap: gapSize is used for both width and height.
 */
public JLabel createGapLabel(int gapSize) {
	try {
        final JLabel lbl = new JLabel("");
        final Dimension d = new Dimension(gapSize,gapSize);
        lbl.setPreferredSize(d);
        lbl.setMinimumSize(d);
        
        this.addComponent(lbl, 0);
	    return lbl;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

/**
 * The empty panel absorbs extra space in proportion to stretch; for example, buttons at stretch 0
 * followed by addStretch(1) get no extra space, so they pack toward the start.
 */
public void addStretch(int stretch) {
	try {
		final JPanel panel = new JPanel();
		// Background is copied once, so later background changes on this widget are not passed on.
		panel.setBackground(this.getBackground());
		this.addComponent(panel, stretch);
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); }
}

public JLabel createLabel(String txt, int position, int stretch) {
	try {
	    JLabel lbl = new JLabel(txt, position);
	    this.addComponent(lbl, stretch);
	    return lbl;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

/**
 * Builds a nested row with no insets: label at weight 0, combo at weight 10, so the combo takes
 * all extra width of the row. Only the combo is returned; the row itself sits at stretch 0 here.
 */
public JComboBox<String> createSubComboBox(String label, ItemListener listener) {
	try {
	    LinearLayoutWidget sub = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
	    sub.addComponent(new JLabel(label), 0);
	    
	    JComboBox<String> combo = new JComboBox<String>();
	    if (listener != null) {
	    	combo.addItemListener(listener);
	    }
	    sub.addComponent(combo, 10);
	    return combo;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

/**
 * Same row shape as createSubComboBox; the listener is an ActionListener, which JTextField fires
 * when Enter is pressed.
 */
public JTextField createSubTextField(String label, String txt, ActionListener listener) {
	try {
	    LinearLayoutWidget sub = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
        sub.addComponent(new JLabel(label), 0);

        JTextField tf = new JTextField(txt);
        if (listener != null) { tf.addActionListener(listener); }
	    sub.addComponent(tf, 10);
	    return tf;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

public JTextField createTextField(String txt, ActionListener listener, int stretch) {
	try {
	    JTextField tf = new JTextField(txt);
	    if (listener != null) {
	    	tf.addActionListener(listener);
	    }
	    this.addComponent(tf, stretch);
	    return tf;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

/**
 * Always added with stretch 0, so it keeps its preferred length along the direction.
 */
public JComboBox createComboBox(ActionListener listener) {
	try {
		JComboBox box = new JComboBox();
		if (listener != null) {
	        box.addActionListener(listener);
		}
		this.addComponent(box, 0);
	    return box;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

/**
 * The button is added to this panel before it joins the group, so group must be non-null for the
 * button to end up grouped.
 */
public JRadioButton createRadioButton(String txt, ButtonGroup group, ActionListener listener, int stretch) {
	try {
        final JRadioButton btn = new JRadioButton(txt);
        if (listener != null) {
            btn.addActionListener(listener);
        }
        this.addComponent(btn, stretch);
        group.add(btn);
        return btn;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

public JCheckBox createCheckBox(String txt, int stretch, ActionListener listener) {
	try {
        final JCheckBox btn = new JCheckBox(txt);
        if (listener != null) { btn.addActionListener(listener); }
        addComponent(btn, stretch);
        return btn;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

public JButton createButton(String txt, ActionListener listener, int stretch) {
	try {
        final JButton btn = new JButton(txt);
        if (listener != null) {
            btn.addActionListener(listener);
        }
        this.addComponent(btn, stretch);
        return btn;
	}
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
}

/**
 * Unlike the control creators, container helpers log and then rethrow, so callers see the failure.
 */
public GridLayoutWidget createGridLayoutWidget(int insets, int stretch) throws Exception {
	try {
		GridLayoutWidget fw = new GridLayoutWidget(insets);
		addComponent(fw, stretch);
		return fw;
	} catch(Exception ex) { 
		ExceptionMonitor.add(ex); throw ex; 
	}
}

public GridLayoutWidget createGridLayoutWidget(int insets, String borderLabel, int stretch) throws Exception {
	try {
		GridLayoutWidget fw = new GridLayoutWidget(insets, borderLabel);
		addComponent(fw, stretch);
		return fw;
	} catch(Exception ex) { 
		ExceptionMonitor.add(ex); throw ex; 
	}
}

public LinearLayoutWidget createHorizontal(int insets, String borderLabel, int stretch) throws Exception {
	try {
		LinearLayoutWidget fw = new LinearLayoutWidget(Direction.Horizontal, insets, borderLabel);
		addComponent(fw, stretch);
		return fw;
	} catch(Exception ex) { 
		ExceptionMonitor.add(ex); throw ex; 
	}
}

public LinearLayoutWidget createVertical(int insets, String borderLabel, int stretch) throws Exception {
	try {
		LinearLayoutWidget fw = new LinearLayoutWidget(Direction.Vertical, insets, borderLabel);
		addComponent(fw, stretch);
		return fw;
	} catch(Exception ex) { 
		ExceptionMonitor.add(ex); throw ex; 
	}
}

public LinearLayoutWidget createLinearLayoutWidget(Direction dir, int insets, String borderLabel, int stretch) throws Exception {
	try {
		LinearLayoutWidget fw = new LinearLayoutWidget(dir, insets, borderLabel);
		addComponent(fw, stretch);
		return fw;
	} catch(Exception ex) { 
		ExceptionMonitor.add(ex); throw ex; 
	}
}

public JPanel createPanel(int stretch) throws Exception {
	try {
		JPanel panel = new JPanel();
		addComponent(panel, stretch);
		return panel;
	} catch(Exception ex) { 
		ExceptionMonitor.add(ex); throw ex; 
	}
}

/**
 * Wraps both children in a zero-inset row at stretch 0; stretch1 and stretch2 only divide the
 * row's own extra width.
 */
public void addHorzPair(Component child1, int stretch1, Component child2, int stretch2) throws Exception {
	try {
		LinearLayoutWidget sub = createHorizontal(0, null, 0);
		sub.addComponent(child1, stretch1);
		sub.addComponent(child2, stretch2);
	}
	catch(Exception ex) { 
		ExceptionMonitor.add(ex); throw ex; 
	}
}

/**
 * The titled column holds only the child at weight 0, so the child keeps its preferred length
 * inside the box while the box itself grows by stretch.
 */
public void addComponentInBox(Component child, int stretch, String title) throws Exception {
	try {
		LinearLayoutWidget w = createVertical(0, title, stretch);
		w.addComponent(child, 0);
	}
	catch(Exception ex) { 
		ExceptionMonitor.add(ex); throw ex; 
	}
}

/**
 * Example, horizontal with stretches 0, 1, 2: the children land at gridx 0, 1, 2 with weightx 0,
 * 1, 2, so the first gets no extra width and the others share it one third to two thirds. If every
 * weight is 0, GridBagLayout centers the group instead.
 */
public void addComponent(Component child, int stretch) throws Exception {
    try
    {
        GridBagConstraints gbcon = new GridBagConstraints();
        if (m_direction == Direction.Horizontal) {
            gbcon.gridx = m_nextRowColumn;
            gbcon.gridy = 0;
            // Negative stretch is clamped to 0, since GridBag weights must not be negative.
            gbcon.weightx = Math.max(stretch, 0);
            // The cross axis always has weight 1, so every child spans the full height of a row or
            // width of a column.
            gbcon.weighty = 1;
        }
        else {
            gbcon.gridx = 0;
            gbcon.gridy = m_nextRowColumn;
            gbcon.weightx = 1;
            gbcon.weighty = Math.max(stretch, 0);
        }
        gbcon.anchor = GridBagConstraints.CENTER;
        gbcon.fill = GridBagConstraints.BOTH;
        gbcon.gridheight = 1;
        gbcon.gridwidth = 1;
        // Clamps to zero so a negative inset never reaches the Insets, which applies the same
        // padding on all four sides.
        int inset = Math.max(m_inset, 0);
        gbcon.insets = new Insets(inset, inset, inset, inset);
        m_gridBagLayout.setConstraints(child, gbcon);

        this.add(child);
        // Incremented only after a successful add, so a failing add does not leave an empty cell.
        m_nextRowColumn += 1;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  
    // Kept in a separate try so a recolor failure is only logged and does not undo or rethrow the
    // completed add.
    try {
        if ((child instanceof JLabel) && RecolorLabels) {
            child.setBackground(this.getBackground());            	
        }
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
}

/**
 * The cast assumes the layout is still a GridBagLayout; if it was replaced, the ClassCastException
 * is logged and no layout runs.
 */
public void callLayoutContainer() {
    try {
        GridBagLayout gbl = (GridBagLayout)this.getLayout();
        gbl.layoutContainer(this);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

@Override
public void componentHidden(ComponentEvent e) { }
@Override
public void componentMoved(ComponentEvent e) { }
@Override
public void componentResized(ComponentEvent e) {
    try {
            if (Verbose) { System.out.println("layout widget componentResized height = " + Integer.toString(this.getSize().height)); }
            m_gridBagLayout.invalidateLayout(this);
            this.callLayoutContainer();
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}
@Override
public void componentShown(ComponentEvent e) { }

/**
 * Chooses whether addComponent advances gridx (Horizontal) or gridy (Vertical).
 */
public static enum Direction {
    Vertical,
    Horizontal
}
}
