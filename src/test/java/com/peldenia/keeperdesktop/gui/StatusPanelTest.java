/*
 * Checks that a Status event in the PROCESSING state makes StatusPanel's small bar visible, with
 * the task's name as its message. It also checks that a click on that bar shows the StatusPanel
 * window. The event is sent on the test thread, and the click is delivered by calling the bar's
 * own mouse listeners on the event thread.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.files.Status;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A running task shows in the bar under the list; a click on the bar opens the task-status window. Needs a display. */
class StatusPanelTest {

	@Test
	void runningTaskShowsUnderTheListAndItsBarOpensTheStatusWindow() throws Exception {
		StandInAccounts.server();
		Status status = new Status("Import_and_Export", true);
		status.setState(Status.State.PROCESSING);
		GlobalEventBus.sendEventOnCurrentThread(status);
		StatusPanel window = StatusPanel.getInstance();
		JPanel bar = window.getSmallStatus();
		WindowJobs.waitFor(bar::isVisible);
		assertEquals("Import_and_Export", ((JLabel) WindowJobs.get(window, StatusPanel.class, "smallStatusMessage")).getText());

		SwingUtilities.invokeAndWait(() -> {
			for (MouseListener listener : bar.getMouseListeners()) {
				// Calling the listeners directly needs no real mouse; the event is a single click
				// at (5, 5) inside the bar.
				listener.mouseClicked(new MouseEvent(bar, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			}
		});
		WindowJobs.waitFor(window::isShowing);
		SwingUtilities.invokeAndWait(() -> window.setVisible(false));
	}
}
