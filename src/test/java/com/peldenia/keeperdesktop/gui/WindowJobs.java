/*
 * Helpers shared by the window tests: reading private fields of panels by reflection, finding a
 * button by its text, polling a condition, and closing option-pane dialogs from a background
 * thread.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** What the window-job tests share: reaching into panels, pressing their buttons, waiting. */
public final class WindowJobs {

	private WindowJobs() {
	}

	/** Closes the JOptionPane boxes the jobs raise (as if dismissed) until the JVM ends. */
	static void closeMessageBoxes() {
		// Every 200 ms this daemon thread disposes, on the event thread, each showing JDialog
		// whose first content component is a JOptionPane. It stops only when interrupted or when
		// the JVM exits.
		Thread closer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						SwingUtilities.invokeLater(w::dispose);
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	public static Object get(Object owner, Class<?> type, String name) {
		try {
			// The field must be declared on type itself, not inherited; a missing field or a
			// failed read is rethrown as IllegalStateException.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			// Button text is trimmed before it is compared; the search is depth-first, the first
			// match wins, and null means no button has that text.
			AbstractButton found = c instanceof AbstractButton && text.equals(((AbstractButton) c).getText().trim()) ? (AbstractButton) c
					: c instanceof Container ? button((Container) c, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
