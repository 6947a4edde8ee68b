package com.BrasaLin.Windows.ApplicationFrames;

/**
 * A {@link TabDescriptor} is implemented to describe a tab component.
 */
public interface TabDescriptor {

    /**
     * Returns the title of the tab component.
     *
     * @return the title of the tab component
     */
    String getTitle();

    /**
     * Returns the subtitle of the tab component.
     *
     * @return the subtitle of the tab component
     */
    String getSubtitle();

    /**
     * Returns the tooltip of the tab component.
     *
     * @return the tooltip of the tab component
     */
    String getTooltip();

    /**
     * Returns whether or not the tab is closeable.
     *
     * @return <code>true</code> if closeable; <code>false</code> otherwise
     */
    boolean isCloseable();

}
