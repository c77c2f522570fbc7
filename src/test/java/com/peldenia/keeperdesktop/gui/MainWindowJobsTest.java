package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.Terms;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.events.SearchTaskFinishedEvent;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.SearchTask;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;
import com.peldenia.keeperdesktop.util.CustomFieldUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Search, settings, proxy, toolbar, extension prompt and terms, from the main window. Needs a display. */
class MainWindowJobsTest {

	private static KeeperSession session;
	private static TreePanel treePanel;

	@BeforeAll
	static void logIn() throws Exception {
		session = StandInAccounts.register("window6@example.com", "Window-6-pass".toCharArray());
		treePanel = MainFrame.getInstance().getTreePanel();
		treePanel.login(session);
		WindowJobs.closeMessageBoxes();
	}

	/** Every term must be found in some field (folder, notes, custom field...), in any case. */
	@Test
	void searchKeepsRecordsMatchingEveryTerm() throws Exception {
		RecordDAO dao = session.getRecordDAO();
		dao.saveNewRecord(new Record(new JSONObject().put("folder", "Zeta").put("title", "Alpha one")));
		dao.saveNewRecord(new Record(new JSONObject().put("title", "Alpha two").put("notes", "has zeta")
				.put("custom", new JSONArray().put(CustomFieldUtil.textFieldJson("PIN", "9876")))));
		dao.saveNewRecord(new Record(new JSONObject().put("title", "Beta zeta")));
		assertEquals("[Alpha one, Alpha two]", search("ZETA  alpha"));
		assertEquals("[Alpha two]", search("9876"));
	}

	private static String search(String text) throws InterruptedException {
		BlockingQueue<SearchTaskFinishedEvent> done = new LinkedBlockingQueue<>();
		Object listener = new Object() {
			@Subscribe
			public void finished(SearchTaskFinishedEvent e) {
				done.add(e);
			}
		};
		GlobalEventBus.register(listener);
		session.setAllRecords(new HashMap<>()); // read from the vault again, as after login
		SearchTask.beginSearch(session, text, treePanel.getRecordEditPanel(), treePanel.getRecordDetailPanel(), null);
		SearchTaskFinishedEvent finished = done.poll(10, TimeUnit.SECONDS);
		GlobalEventBus.unregister(listener);
		TreeSet<String> titles = new TreeSet<>();
		finished.filteredRecords.values().forEach(r -> titles.add(r.getTitle()));
		return titles.toString();
	}

	/** Saved settings take effect, are stored, and show again; the proxy panel opened from them closes back to them. */
	@Test
	void settingsAreKeptAndTheProxyPanelReturnsToThem() throws Exception {
		SettingsPanel settings = settings();
		SwingUtilities.invokeAndWait(() -> {
			((JSpinner) WindowJobs.get(settings, SettingsPanel.class, "timeoutSpinner")).setValue(5);
			((CheckBox) WindowJobs.get(settings, SettingsPanel.class, "hidePasswordsCheckBox")).setChecked(false);
			WindowJobs.button(settings.getContentPane(), "Save").doClick();
		});
		assertEquals(300, session.getDatabase().getIntSetting("timeout_secs"));
		assertEquals(300, LoginLogic.getTimeoutInSeconds());
		assertFalse(session.getDatabase().getBooleanSetting("hide_passwords") || Global.hidePasswords);
		assertEquals(5, ((JSpinner) WindowJobs.get(settings(), SettingsPanel.class, "timeoutSpinner")).getValue());

		SwingUtilities.invokeLater(() -> GlobalEventBus.showPanel(settings));
		WindowJobs.waitFor(settings::isShowing);
		ProxyConfigPanel proxy = new ProxyConfigPanel();
		assertTrue(SwingUtilities.isDescendingFrom((CheckBox) WindowJobs.get(proxy, ProxyConfigPanel.class, "autodectectCheckBox"), proxy));
		SwingUtilities.invokeLater(() -> GlobalEventBus.showPanel(proxy));
		WindowJobs.waitFor(() -> proxy.isShowing() && !settings.isShowing());
		SwingUtilities.invokeLater(() -> GlobalEventBus.showPanel(null)); // the proxy panel's Back
		WindowJobs.waitFor(() -> !proxy.isShowing() && settings.isShowing());
		SwingUtilities.invokeLater(() -> GlobalEventBus.showPanel(null)); // the settings' Close
		WindowJobs.waitFor(() -> !settings.isShowing());
	}

	/**
	 * Escape or the close button on the proxy panel shows again the dialog it hid; a dialog that was
	 * closed, or that opened over the proxy panel, stays closed when the proxy panel closes.
	 */
	@Test
	void theProxyPanelHandsBackOnlyTheDialogItHid() throws Exception {
		SettingsPanel settings = settings();
		assertTrue(showsAfter(() -> GlobalEventBus.showPanel(settings), settings));
		ProxyConfigPanel proxy = new ProxyConfigPanel();
		assertFalse(showsAfter(() -> GlobalEventBus.showPanel(proxy), settings));
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		assertTrue(showsAfter(() -> proxy.getRootPane().getActionForKeyStroke(escape).actionPerformed(null), settings));
		ProxyConfigPanel closed = new ProxyConfigPanel();
		assertFalse(showsAfter(() -> GlobalEventBus.showPanel(closed), settings));
		assertTrue(showsAfter(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)), settings));
		assertFalse(showsAfter(() -> GlobalEventBus.showPanel(null), settings)); // the settings' Close

		ProxyConfigPanel later = new ProxyConfigPanel();
		assertTrue(showsAfter(() -> GlobalEventBus.showPanel(later), later));
		assertFalse(showsAfter(() -> GlobalEventBus.showPanel(null), settings)); // the proxy panel's Back
		ProxyConfigPanel under = new ProxyConfigPanel();
		assertTrue(showsAfter(() -> GlobalEventBus.showPanel(under), under));
		assertTrue(showsAfter(() -> GlobalEventBus.showPanel(settings), settings));
		assertFalse(showsAfter(() -> GlobalEventBus.showPanel(null), settings)); // the settings' Close
	}

	/** Whether the window shows once the step has run on the Swing thread (or opened a modal dialog there). */
	private static boolean showsAfter(Runnable step, Window window) throws Exception {
		SwingUtilities.invokeLater(step);
		boolean[] shows = new boolean[1];
		SwingUtilities.invokeAndWait(() -> shows[0] = window.isShowing());
		return shows[0];
	}

	/** The proxy panel's Test, logged in and with no proxy set: the ping and the push websocket reach the server directly. */
	@Test
	void proxyTestWithoutProxyReachesTheServer() throws Exception {
		ProxyConfigPanel proxy = new ProxyConfigPanel();
		JLabel result = (JLabel) WindowJobs.get(proxy, ProxyConfigPanel.class, "resultLabel");
		SwingUtilities.invokeAndWait(((AbstractButton) WindowJobs.get(proxy, ProxyConfigPanel.class, "testButton"))::doClick);
		WindowJobs.waitFor(() -> !result.getText().isBlank());
		assertEquals(Translation.get("ProxyTestSuccess"), result.getText());
	}

	private static SettingsPanel settings() throws Exception {
		SettingsPanel[] panel = new SettingsPanel[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new SettingsPanel(MainFrame.getInstance()));
		return panel[0];
	}

	/** View > List and View > Hide toolbar take effect and are kept; so is the extension prompt's "don't ask". */
	@Test
	void viewMenuAndExtensionPromptChoicesAreKept() throws Exception {
		IconMenuBar toolbar = (IconMenuBar) WindowJobs.get(treePanel, TreePanel.class, "iconBar");
		boolean shown = toolbar.isVisible();
		menu("hideToolbarItem");
		WindowJobs.waitFor(() -> toolbar.isVisible() != shown);
		assertEquals(!shown, session.getDatabase().getBooleanSetting("show_toolbar"));
		menu("listMenuItem");
		assertEquals("list", session.getDatabase().getStringSetting("folderView"));

		ExtensionDownloadPanel[] prompt = new ExtensionDownloadPanel[1];
		SwingUtilities.invokeAndWait(() -> prompt[0] = new ExtensionDownloadPanel(true));
		SwingUtilities.invokeAndWait(((CheckBox) WindowJobs.get(prompt[0], ExtensionDownloadPanel.class, "dontAskCheckbox"))::doClick);
		assertTrue(Global.globalSettings.getBooleanSetting("dont_ask_download_extension"));
	}

	/** Runs a View menu item as the menu does; its items are greyed until MainFrame.login, which the fixture leaves out. */
	private static void menu(String item) throws Exception {
		JMenuItem source = (JMenuItem) WindowJobs.get(MainFrame.getInstance(), MainFrame.class, item);
		SwingUtilities.invokeAndWait(() -> MainFrame.getInstance().actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "")));
	}

	/** Only versions newer than the accepted ones bring up the terms panel, for that document alone. */
	@Test
	void newerTermsInTheVersionFileShowTheTermsPanel(@TempDir Path jar) throws Exception {
		Global.globalSettings.setStringSettingPlaintext(Terms.TERMSVERSION, "20141001");
		Global.globalSettings.setStringSettingPlaintext(Terms.PRIVACYVERSION, "20141001");
		new Terms().check(jar + "/", new Properties());
		assertNull(WindowJobs.get(MainFrame.getInstance(), MainFrame.class, "termsPanel"));

		Properties versionFile = new Properties();
		versionFile.setProperty("terms2", "20990101");
		new Terms().check(jar + "/", versionFile);
		TermsPanel terms = (TermsPanel) WindowJobs.get(MainFrame.getInstance(), MainFrame.class, "termsPanel");
		assertEquals("true false 20990101", WindowJobs.get(terms, TermsPanel.class, "needTerms") + " "
				+ WindowJobs.get(terms, TermsPanel.class, "needPrivacy") + " " + WindowJobs.get(terms, TermsPanel.class, "termsVersion"));
	}
}
