package com.BrasaLin.Windows.Java2D.UserEventHandler;

/**
 * Type of user data event.
 */
public enum Java2D_UserEventOrigin
{
    /**
     * event is not valid (not assigned).
     */
    NotValid,
    
    /**
     * Key was typed.
     */
    KeyTyped,

    /**
     * Key was released.
     */
    KeyReleased,

    /**
     * Key was pressed.
     */
    KeyPressed,

    /**
     * Mouse wheel rotation.
     */
    MouseWheelMoved,
    
    /**
     * Mouse button is release.
     */
    MouseReleased,
    
    /**
     * Mouse button is pressed.
     */
    MousePressed,
    
    /**
     * Mouse was clicked and released.
     */
    MouseClicked,

    /**
     * Mouse motion has exited display area.
     */
    MouseExited,
    
    /**
     * Mouse motion has entered display area.
     */
    MouseEntered,
    
    /**
     * Mouse motion with no buttons pressed.
     */
    MouseMoved,
    
    /**
     * Mouse motion with 1 or more buttons pressed.
     */
    MouseDragged,    
}
