/*
 * Declares one callback for refreshing a component's language and colors.
 */
package com.peldenia.keeperdesktop.gui;

public interface Refreshable
{
    void refreshLanguageAndColors();
}
