package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

public class TabCloseHeader extends JPanel
{
    public TabCloseHeader(JTabbedPane tab)
    {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));

        try
        {
            if(tab==null)
                throw new NullPointerException(NULL_MESSAGE);

            // Store a weak reference to the JTabbedPane.
            this.tabRef=new WeakReference<JTabbedPane>(tab);

            // Make the panel transparent.
            this.setOpaque(false);

            // Create a JLabel for the title of the tab, and create a JButton for the close button of the tab.
            JLabel label = new JLabel()
            {
                // Override the getText method so it returns the tab title.
                public String getText()
                {
                    int i=tab.indexOfTabComponent(TabCloseHeader.this);
                    if(i!=-1)
                        return tab.getTitleAt(i);
                    return null;
                }
            };
            this.add(label);
            label.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
            JButton button = new CloseTabButton();
            this.add(button);
            this.setBorder(BorderFactory.createEmptyBorder(2,0,0,0));
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Create a mouse listener for hovering over a button.
     */
    private static final MouseListener HOVER_LISTENER = new MouseAdapter()
    {
        public void mouseEntered(MouseEvent e)
        {
            try
            {
                Component component = e.getComponent();
                if(component instanceof AbstractButton)
                {
                    AbstractButton button = (AbstractButton) component;
                    button.setBorderPainted(true);
                }
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        public void mouseExited(MouseEvent e)
        {
            try
            {
                Component component = e.getComponent();
                if(component instanceof AbstractButton)
                {
                    AbstractButton button = (AbstractButton) component;
                    button.setBorderPainted(false);
                }
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }
    };

    private class CloseTabButton extends JButton implements ActionListener
    {
        public CloseTabButton()
        {
            try
            {
                // Set the size for the close button.
                int size = 17;
                this.setPreferredSize(new Dimension(size, size));

                // Use a plain BasicButtonUI for the button.
                this.setUI(new BasicButtonUI());

                // Disable the content from having a filled background.
                this.setContentAreaFilled(false);

                // Disable the ability to focus on the button.
                this.setFocusable(false);

                // Set the border to an EtchedBorder.
                this.setBorder(BorderFactory.createEtchedBorder());

                // Disable the border from being painted.
                this.setBorderPainted(false);

                // Set the event capturing methods to the hover listener.
                this.addMouseListener(HOVER_LISTENER);

                // Enable a rollover for the mouse hovering over the button.
                this.setRolloverEnabled(true);

                // Add the current instance as the action listener of this button.
                this.addActionListener(this);
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                JTabbedPane tab = tabRef.get();
                if(tab==null)
                    return;
                int i=tab.indexOfTabComponent(TabCloseHeader.this);
                if(i!=-1)
                    tab.remove(i);
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        // Overriding this method will disable UI updates.
        public void updateUI()
        {
        }

        // Paint the cross, highlighted while the mouse is over the button.
        protected void paintComponent(Graphics g)
        {
            try
            {
                super.paintComponent(g);

                // Create a new graphics object and cast it to a Graphics 2D.
                Graphics2D g2d=(Graphics2D) g.create();

                if(this.getModel().isPressed())
                    g2d.translate(1,1);

                // Set up the stroke and the default color.
                g2d.setStroke(stroke);
                g2d.setColor(Color.BLACK);

                // If the button is rolled over set it to magenta.
                if(this.getModel().isRollover())
                    g2d.setColor(Color.MAGENTA);

                // Inset of the cross from the button edges.
                int delta=6;

                // Paint two lines, one going downward and one upward.
                //   Sort of like this:          \/
                //                              /\
                g2d.drawLine(delta,delta,this.getWidth()-delta-1,this.getHeight()-delta-1);
                g2d.drawLine(this.getWidth()-delta-1,delta,delta,this.getHeight()-delta-1);

                // Dispose the graphics copy.
                g2d.dispose();
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        private BasicStroke stroke=new BasicStroke(2.0f);
    }

    protected WeakReference<JTabbedPane> tabRef;

    private static final String NULL_MESSAGE;
    static
    {
        // Decode the stored exception message.
        char[] chars="".toCharArray();
        int[] keys={45,56,31,108,110,34,100};
        for(int x=0;x<chars.length;x++)
            chars[x]^=(char)(33^keys[x%7]);
        NULL_MESSAGE=new String(chars).intern();
    }
}
