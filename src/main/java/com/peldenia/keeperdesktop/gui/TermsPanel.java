package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.Terms;
import com.peldenia.keeperdesktop.util.Logger;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown in the middle of the main frame when Terms.check finds terms of use or a privacy policy
 * newer than the ones accepted. Accept records the shown versions where Terms.check reads them
 * (the global settings and the InstallVersion file beside the jar) and goes on to the login
 * panel; Decline quits.
 */
public class TermsPanel extends JPanel {

	private final boolean needTerms;
	private final boolean needPrivacy;
	private final String jarPath;
	private final Properties installVersionProps;
	private final String termsVersion;
	private final String privacyVersion;

	public TermsPanel(boolean needTerms, boolean needPrivacy, String jarPath, Properties installVersionProps, String termsVersion, String privacyVersion) {
		this.needTerms = needTerms;
		this.needPrivacy = needPrivacy;
		this.jarPath = jarPath;
		this.installVersionProps = installVersionProps;
		this.termsVersion = termsVersion;
		this.privacyVersion = privacyVersion;
		setupUI();
	}

	/**
	 * A new panel for the same versions, built with the texts of the current language.
	 */
	public TermsPanel(TermsPanel old) {
		// Shares the same Properties object as the old panel instead of copying it.
		this(old.needTerms, old.needPrivacy, old.jarPath, old.installVersionProps, old.termsVersion, old.privacyVersion);
	}

	private void setupUI() {
		JLabel title = UITools.newJLabel(UITools.html("review_msg"));
		title.setFont(Fonts.getHEADER_BOLD());

		JPanel content = UITools.getPopUpPanel();
		content.add(UITools.hcenter(title));
		content.add(UITools.createVerticalStrut(20));
		// Only the documents that changed are listed.
		if (needTerms) {
			content.add(UITools.hcenter(newLink("user_license_agreement", new Runnable() {
				@Override
				public void run() {
					Global.openTermsPage();
				}
			})));
			content.add(UITools.createVerticalStrut(10));
		}
		if (needPrivacy) {
			content.add(UITools.hcenter(newLink("privacy", new Runnable() {
				@Override
				public void run() {
					Global.openPrivacyPage();
				}
			})));
			content.add(UITools.createVerticalStrut(10));
		}

		StandardButton acceptButton = UITools.getStandardLongButton("Accept", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stored before the login panel opens, so the next Terms.check finds these
				// versions accepted.
				storeAcceptedVersions();
				MainFrame.logoutAndShowLoginPanel(true);
			}
		});
		StandardButton declineButton = UITools.getStandardLongButton("decline", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MainFrame.getInstance().quit();
			}
		});

		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(acceptButton);
		buttonBox.add(UITools.createHorizontalStrut(20));
		buttonBox.add(declineButton);
		buttonBox.add(Box.createHorizontalGlue());
		content.add(UITools.createVerticalStrut(10));
		content.add(buttonBox);
		// Capped at its preferred size so that BoxLayout does not stretch the card; the two glues
		// keep it vertically centred.
		content.setMaximumSize(content.getPreferredSize());

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createVerticalGlue());
		add(UITools.hcenter(content));
		add(Box.createVerticalGlue());
	}

	private JLabel newLink(String untranslatedText, final Runnable open) {
		JLabel link = UITools.newJLabel(UITools.html(untranslatedText, "<u>", "</u>"));
		link.setFont(Fonts.getLinkFont());
		link.setForeground(Theme.getSelectionColor());
		link.setCursor(Global.handCursor);
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				open.run();
			}
		});
		return link;
	}

	/**
	 * Only the versions that were shown are recorded. The settings database is enough for
	 * Terms.check; InstallVersion may sit in a folder the user can't write to, so failing to write
	 * it is only logged.
	 */
	void storeAcceptedVersions() {
		// Properties rejects null values, so a needed version must not be null, or setProperty
		// throws NullPointerException.
		if (needTerms) {
			Global.globalSettings.setStringSettingPlaintext(Terms.TERMSVERSION, termsVersion);
			installVersionProps.setProperty(Terms.TERMSVERSION, termsVersion);
		}
		if (needPrivacy) {
			Global.globalSettings.setStringSettingPlaintext(Terms.PRIVACYVERSION, privacyVersion);
			installVersionProps.setProperty(Terms.PRIVACYVERSION, privacyVersion);
		}
		OutputStream out = null;
		try {
			// Overwrites the whole file with everything in installVersionProps, not just the two
			// versions; store still writes a date line even with a null comment.
			out = new FileOutputStream(new File(jarPath + "/InstallVersion"));
			installVersionProps.store(out, null);
		} catch (Exception e) {
			Logger.log(TermsPanel.class, "Could not write InstallVersion", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Logger.log(TermsPanel.class, e);
				}
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Painted over the default fill; children are painted afterwards, so they stay on top.
		Theme.drawBackground(this, g, getWidth(), getHeight());
	}
}
