package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Export is refused where the vault's "exportable" setting or the enterprise's disallowExport forbids it. Needs a display. */
class BackupPanelTest {

	@Test
	void exportIsRefusedWhereTheSettingsOrTheEnterpriseForbid() throws Exception {
		KeeperSession session = StandInAccounts.register("backup6@example.com", "Backup-6-pass".toCharArray());
		// The result reads "<button enabled> <allowExport>". A new account has both true.
		assertEquals("true true", exportState());

		// "exportable" off greys the button but leaves allowExport true.
		session.getDatabase().setBooleanSetting("exportable", false);
		assertEquals("false true", exportState());

		// Restored first, so only the enterprise setting forbids export in the next check.
		session.getDatabase().setBooleanSetting("exportable", true);
		session.setAccountInfo(new JSONObject().put("settings", new JSONObject().put("disallowExport", true)));
		// disallowExport leaves the button enabled, but a click would not export.
		assertEquals("true false", exportState());
	}

	/** Whether the PDF export button is enabled, and whether a click on it would export. */
	private static String exportState() throws Exception {
		BackupPanel[] panel = new BackupPanel[1];
		// A new panel is built on the event thread each time, because the settings are read when
		// the panel is made.
		SwingUtilities.invokeAndWait(() -> panel[0] = new BackupPanel());
		StandardButton pdf = (StandardButton) WindowJobs.get(panel[0], BackupPanel.class, "exportToPdfButton");
		return pdf.isEnabled() + " " + WindowJobs.get(panel[0], BackupPanel.class, "allowExport");
	}
}
