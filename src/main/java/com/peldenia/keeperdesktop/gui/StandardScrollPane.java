/*
 * Scroll pane with a gray outline and inner padding that stores an error flag, set and read
 * through the error-showing interface.
 */
package com.peldenia.keeperdesktop.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public class StandardScrollPane extends JScrollPane implements ErrorShowingComponent {

  private static final Color ERROR_COLOR = Color.RED;
  private static final Color DEFAULT_COLOR = new Color(214,214,214);
  private boolean showingError = false;

  public StandardScrollPane(Component view) {
    super(view);

    // component painted in parent
    setOpaque(false);
    // The one-pixel gray outline sits outside and the four-pixel padding on every side sits inside
    // it.
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1 , 1 , 1 , 1 , Color.GRAY),
                                                 UITools.createBorder(4, 4, 4, 4)));
  }

  @Override
  public void setShowingError(boolean error) {
    showingError = error;
    // Queues a redraw so that a change of the flag can become visible.
    repaint();
  }

  @Override
  public boolean isShowingError() {
    return showingError;
  }

}
