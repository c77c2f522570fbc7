/*
 * Lets a component switch into and out of an error-display state.
 */
package com.peldenia.keeperdesktop.gui;

public interface ErrorShowingComponent {

    void setShowingError(boolean showingError);

    boolean isShowingError();
}
