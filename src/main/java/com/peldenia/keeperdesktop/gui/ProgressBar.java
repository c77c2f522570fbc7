/*
 * Swing progress bar whose constructors replace the current look-and-feel's delegate with the
 * Metal one.
 */
package com.peldenia.keeperdesktop.gui;

import javax.swing.JProgressBar;
import javax.swing.plaf.metal.MetalProgressBarUI;

public class ProgressBar extends JProgressBar {
  public ProgressBar() {
    setUI(new MetalProgressBarUI());
  }
  
  /**
   * Passes the range bounds on before installing the Metal delegate.
   */
  public ProgressBar(int min, int max) {
    super(min,max);
    setUI(new MetalProgressBarUI());
  }
}
