package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;

/**
 * User input mouse input captured.
 */
public class Java2D_UserEventDataWrapper
{
    /**
     * Type of mouse input event. 
     */
    public Java2D_UserEventOrigin UserEventOrigin = Java2D_UserEventOrigin.NotValid;
    /**
     * Location of mouse, X pixels. 
     */
    public int PixelX;
    /**
     * Location of mouse, Y pixels. 
     */
    public int PixelY;
    /**
     * Location on window X, model X. 
     */
    public double WorldX;
    /**
     * Location on window Y, model Y. 
     */
    public double WorldY;
    /**
     * Key is down
     */
    public boolean IsShiftDown = false;
    /**
     * Key is down
     */
    public boolean IsControlDown = false;
    /**
     * Key is down
     */
    public boolean IsAltDown = false;
    /**
     * The raw mouse input data.
     */
    public MouseEvent InputMouseEvent = null;
    /**
     * The raw mouse wheel data, if user rotated mouse wheel.
     */
    public MouseWheelEvent InputMouseWheelEvent = null;
    /**
     * The raw key event, if relevant (KeyTyped, KeyReleased, KeyPressed).
     */
    public KeyEvent InputKeyEvent = null;
    /**
     * Reference to the transform used to convert pixel to world.
     */
    public Java2D_Transform Transform = null;
    /**
     * Reference to the component that generate the event, if applicable.
     */
    public JComponent m_component;
}
