/*
 * Routes application events through one shared Guava EventBus and tracks which modal dialogs and
 * popup window are open. Posts run either on a new background thread or on the caller's thread.
 * Overloads taking Event deliver only events whose account matches the logged-in session. The
 * dialog methods share two static slots. A proxy panel stacks over the main dialog and hides it,
 * and closing the proxy panel reshows that dialog. logout and login(false) hide dialogs and later
 * show them again, while a click routed through closePopupOnClick hides and forgets the single
 * popup.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.events.Event;
import com.peldenia.keeperdesktop.util.Logger;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class GlobalEventBus {
	/**
	 * Guava delivers each post synchronously on the posting thread, so the thread that posts is
	 * the thread the handlers run on.
	 */
	private static final EventBus eventBus;
	/**
	 * Main dialog slot; while a proxy panel is on top it is only hidden, not disposed, so it can
	 * be shown again afterwards.
	 */
	private static JDialog currentDialog;
	/**
	 * Proxy configuration dialog slot, shown over currentDialog.
	 */
	private static JDialog currentProxyDialog;
	/**
	 * Single popup window; any click through a closePopupOnClick listener hides it and sets this
	 * to null.
	 */
	private static JWindow popup;

	static {
		eventBus = new EventBus();
		setupEventBus();

		popup = null;
	}

	private GlobalEventBus() {

	}

	/**
	 * Posts each object in order on one new background thread, so handlers run off the caller's
	 * thread; an exception from one post is logged and the remaining objects are still posted.
	 */
	@SuppressWarnings("rawtypes")
	public static void sendEvent(Object... newEvents) {
		try {
			Thread task = new Thread() {
				@Override
				public void run() {
					for (Object newEvent : newEvents) {

						try {
							eventBus.post(newEvent);
						} catch (Throwable e) {
							Logger.log(GlobalEventBus.class, e);
						}
					}
				}
			};
			task.setName("send_object_event");
			task.start();
		} catch (Throwable ex) {
			Logger.log(GlobalEventBus.class, "Error posting to even bus", ex);
		}
	}

	/**
	 * Chosen when every argument is an Event. Events whose accountId differs from the session's
	 * are dropped without a log, and a null accountId throws inside the loop and is logged for
	 * that event alone. With no arguments, reading newEvents[0] throws, the outer catch logs it
	 * and no thread starts.
	 */
	@SuppressWarnings("rawtypes")
	public static void sendEvent(final Event... newEvents) {
		try {
			Logger.log(GlobalEventBus.class, newEvents[0]);
			Thread task = new Thread() {
				@Override
				public void run() {
					for (Event newEvent : newEvents) {

						try {
							if (newEvent.accountId.equals(LoginLogic.getSession().getAccountId()))
								eventBus.post(newEvent);
						} catch (Throwable e) {
							Logger.log(GlobalEventBus.class, e);
						}
					}
				}
			};
			task.setName("send_event");
			task.start();
		} catch (Throwable ex) {
			Logger.log(GlobalEventBus.class, "Error posting to even bus", ex);
		}
	}

	/**
	 * Handlers have run by the time this returns; one try wraps the whole loop, so an exception
	 * out of post ends it and skips the remaining objects.
	 */
	public static void sendEventOnCurrentThread(Object... newEvents) {
		try {
			for (Object newEvent : newEvents) {
				eventBus.post(newEvent);
			}
		} catch (Throwable ex) {
			Logger.log(GlobalEventBus.class, "Error posting to even bus", ex);
		}
	}

	/**
	 * Same account filter as the threaded Event overload, but each delivered event is logged first
	 * and handled on this thread.
	 */
	@SuppressWarnings("rawtypes")
	public static void sendEventOnCurrentThread(Event... newEvents) {
		try {
			for (Event newEvent : newEvents) {
				if (newEvent.accountId.equals(LoginLogic.getSession().getAccountId())) {
					Logger.log(GlobalEventBus.class, newEvent);
					eventBus.post(newEvent);
				}
			}
		} catch (Throwable ex) {
			Logger.log(GlobalEventBus.class, "Error posting to even bus", ex);
		}
	}

	private static void setupEventBus() {
		// Guava posts a DeadEvent for any event with no subscriber, and this is the only
		// subscriber that logs those.
		eventBus.register(new Object() {
			@Subscribe
			public void logDeadEvent(DeadEvent e) {
				Logger.log(GlobalEventBus.class, "No current listener for: " + e.getEvent());
			}
		});
	}

	public static void register(Object newClass) {
		Logger.log(GlobalEventBus.class, "Registering: ", newClass.getClass());
		eventBus.register(newClass);
	}

	public static void unregister(Object newClass) {
		Logger.log(GlobalEventBus.class, "UnRegistering: ", newClass.getClass());
		eventBus.unregister(newClass);
	}

	/**
	 * Passing null closes the top dialog: a proxy panel is disposed and the dialog it hid is shown
	 * again, otherwise the main dialog is disposed. Each dialog passed in gets a closing listener
	 * and an Escape binding, and is centred on the main frame.
	 */
	public static void showPanel(final JDialog panel) {

		final JFrame parent = MainFrame.getInstance();

		if (panel != null) {
			panel.addWindowListener(new WindowListener() {

				public void windowOpened(WindowEvent e) {

				}

				public void windowIconified(WindowEvent e) {

				}

				public void windowDeiconified(WindowEvent e) {

				}

				public void windowDeactivated(WindowEvent e) {

				}

				// Clears a slot only if it still points at this panel, so a newer dialog in the
				// same slot is left alone; closing the proxy panel shows the dialog it hid.
				public void windowClosing(WindowEvent e) {
					if (currentDialog == panel) {
						currentDialog = null;
					}
					if (currentProxyDialog == panel) {
						showPanel(null);
					}
				}

				public void windowClosed(WindowEvent e) {

				}

				public void windowActivated(WindowEvent e) {

				}
			});
		}

		Logger.log(GlobalEventBus.class, "ShowPanelEvent received: ", (panel == null) ? "close" : panel.getClass(), " old panel: ", (currentDialog == null) ? "none" : currentDialog.getClass());
		if (panel == null) {
			if (currentProxyDialog != null) {
				currentProxyDialog.setVisible(false);
				currentProxyDialog.dispose();
				currentProxyDialog = null;

				if (currentDialog != null) {
					// Binding Escape again on the same keystroke replaces the earlier binding
					// rather than adding a second one.
					addEscapeListener(currentDialog);
					currentDialog.setVisible(true);
				}
			} else if (currentDialog != null) {
				currentDialog.setVisible(false);
				currentDialog.dispose();
				currentDialog = null;
			}
		} else {
			addEscapeListener(panel);
			panel.setLocationRelativeTo(parent);

			// A proxy panel stacks over the main dialog, which is only hidden and keeps its slot.
			// Example: with SettingsPanel open, opening ProxyConfigPanel hides it, and a later
			// showPanel(null) disposes the proxy panel and shows SettingsPanel again.
			if (panel instanceof ProxyConfigPanel) {
				if (currentProxyDialog != null) {
					currentProxyDialog.setVisible(false);
					currentProxyDialog.dispose();
				}
				if (currentDialog != null) {
					currentDialog.setVisible(false);
				}

				currentProxyDialog = panel;
				currentProxyDialog.setVisible(true);

			} else {
				if (currentProxyDialog != null) {
					currentProxyDialog.setVisible(false);
					currentProxyDialog.dispose();
					currentProxyDialog = null;
				}
				if (currentDialog != null) {
					currentDialog.setVisible(false);
					currentDialog.dispose();
				}

				currentDialog = panel;
				currentDialog.setVisible(true);
			}
		}
	}

	/**
	 * WHEN_IN_FOCUSED_WINDOW fires on Escape whichever component in the dialog has focus.
	 */
	private static void addEscapeListener(final JDialog dialog) {
		dialog.getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Escape disposes the dialog directly, without going through windowClosing, so the
				// slots are cleared here; escaping the proxy panel shows the dialog it hid.
				if (currentDialog == dialog) {
					currentDialog = null;
				}
				if (currentProxyDialog == dialog) {
					showPanel(null);
				}
				dialog.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW
		);
	}

	/**
	 * Visible dialogs are only hidden and stay in their slots so login(false) can show them again;
	 * dialogs already hidden are disposed and cleared. The main dialog is skipped while a proxy
	 * panel is visible, because it is already hidden behind it.
	 */
	public static void logout() {
		if (currentDialog != null && (currentProxyDialog == null || !currentProxyDialog.isVisible())) {
			if (currentDialog.isVisible()) {
				currentDialog.setVisible(false);
			} else {
				currentDialog.dispose();
				currentDialog = null;
			}
		}

		if (currentProxyDialog != null) {
			if (currentProxyDialog.isVisible()) {
				currentProxyDialog.setVisible(false);
			} else {
				currentProxyDialog.dispose();
				currentProxyDialog = null;
			}
		}
	}
	/**
	 * With isCancel true both slots are disposed and cleared. With false, the proxy panel is shown
	 * again on the event thread if there is one, otherwise the main dialog.
	 */
	public static void login(boolean isCancel) {
		if(isCancel){
			if(currentDialog !=null){
				currentDialog.dispose();
				currentDialog = null;

			}

			if(currentProxyDialog != null){
				currentProxyDialog.dispose();
				currentProxyDialog=null;
			}
		}else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try{
						if(currentProxyDialog !=null){
							currentProxyDialog.setVisible(true);
						}else if (currentDialog != null){
							currentDialog.setVisible(true);
						}
					}catch (Exception e){
						Logger.log(GlobalEventBus.class,e);
					}

				}
			});
		}

	}

	/**
	 * A different visible popup is hidden first so only one shows at a time; passing the current
	 * popup again just keeps it visible.
	 */
	public static void showPopup(JWindow newPopup) {
		if (newPopup != null && newPopup != popup && popup != null && popup.isVisible()) {
			popup.setVisible(false);
		}
		popup = newPopup;
		popup.setVisible(true);
	}

	/**
	 * Each call adds a new listener to the frame, and any click on it hides and forgets the popup.
	 */
	public static void closePopupOnClick(JFrame parent) {
		parent.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (popup != null && popup.isVisible()) {
					popup.setVisible(false);
				}
				popup = null;
			}
		});
	}

	/**
	 * Every component passed here shares the one static listener below.
	 */
	public static void closePopupOnClick(Component comp) {
		comp.addMouseListener(closePopupListener);
	}

	private static MouseListener closePopupListener = new MouseListener() {
		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (popup != null && popup.isVisible()) {
				popup.setVisible(false);
			}
			popup = null;
		}
	};

}
