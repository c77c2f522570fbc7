/*
 * Modal dialog offering two ways to sync, over the internet or over Wi-Fi, each allowed only with
 * an active subscription. The constructor builds the header labels and the two buttons, lays them
 * out in a popup panel, then fills in every text through refreshWindowColorsAndLanguage before
 * sizing. Each button handler starts a new thread that calls checkLicense. On success the dialog
 * hides and the matching sync panel is shown through GlobalEventBus; otherwise a popup message
 * appears and the dialog stays open. The greeting uses the account id of the current
 * MasterPasswordLogic session.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.MasterPasswordLogic;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class MasterSyncPanel extends JDialog {
	
	private StandardButton wifiSyncButton;
	private StandardButton internetSyncButton;
	private JLabel emailLabel = UITools.newJLabel();
	private JLabel wifiLabel;
	private JLabel internetSyncLabel;
	public static JLabel indexImage;

    /**
     * Shared by both headers so they get the same font and a 30-pixel gap between icon and text.
     */
    private JLabel makeLabel(Icon icon) {
        JLabel result = UITools.newJLabel(icon);
        result.setFont(Fonts.getMASTER_SYNC_LABEL());
        result.setIconTextGap(30);
        return result;
    }

    private Border buttonBorder() {
        return UITools.createBorder(5,10, 5, 10);
    }

    public MasterSyncPanel() {
		// Modal and owned by the main frame; the empty title is set later by
		// refreshWindowColorsAndLanguage.
		super(MainFrame.getInstance(), "", true);
        emailLabel.setFont( Fonts.getMASTER_SYNC_LABEL());
        internetSyncLabel = makeLabel(Icons.getInternetsyncicon());
        wifiLabel = makeLabel(Icons.getWifiwyncicon());

		internetSyncButton = new StandardButton(true, "Backup1.Proceed", "Backup.InternetSyncText",
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						// The license check and the panel switch run on a separate thread rather
						// than inside the click handler.
						new Thread(){
							@Override
							public void run(){
								if(MasterSyncPanel.this.checkLicense()){
									MasterSyncPanel.this.setVisible(false);
                                    GlobalEventBus.showPanel(new InternetSyncPanel());
								}
							};
						}.start();
					}
				});
        internetSyncButton.setBorder(buttonBorder());

		wifiSyncButton = new StandardButton(true, "Backup1.Proceed", "Backup.WiFiSyncText",
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						new Thread() {
							@Override
							public void run() {
								if(MasterSyncPanel.this.checkLicense()){
									MasterSyncPanel.this.setVisible(false);
                                    GlobalEventBus.showPanel(new WiFiSyncPanel());
								}
							};
						}.start();
					}
				});
        wifiSyncButton.setBorder(buttonBorder());

		JPanel panel = UITools.getPopUpPanel();
		panel.setBorder(UITools.createBorder(30,30,30,30));
		panel.add(UITools.hcenter(emailLabel));
		panel.add(UITools.createVerticalStrut(40));
		UITools.addHLine(	panel, internetSyncLabel, internetSyncButton, 20, 300 );
		panel.add(UITools.createVerticalStrut(20));
		UITools.addHLine(	panel, wifiLabel, wifiSyncButton, 20, 300 );

		// Must run before pack, so the dialog is sized to the translated texts rather than to
		// empty labels.
		refreshWindowColorsAndLanguage();

		add(panel);
		pack();
		setLocationRelativeTo(MainFrame.getInstance());
		setResizable(false);
	}

	/**
	 * Returns true only when the session license reports an active subscription; otherwise shows
	 * the in-app popup and returns false, so callers keep the dialog open.
	 */
	private boolean checkLicense(){
		if(!MasterPasswordLogic.getSession().getLicense().isSubscriptionActive()){
			SimpleDialog.showInAppPopupMessage();
            return false;
		}
        return true;
	}

	public void refreshWindowColorsAndLanguage() {
		setBackground(Theme.getEditBackground());

		// The translation carries the placeholder XXX, which is replaced by the account id, e.g.
		// "Hello XXX" with id "user1" becomes "Hello user1".
		emailLabel.setText(Translation.get("HelloEmail").replace("XXX", MasterPasswordLogic.getSession().getAccountId()));
		wifiLabel.setText(Translation.get("Backup.WiFiSyncHeader"));
		internetSyncLabel.setText(Translation.get("Backup.InternetSyncHeader"));
        setTitle(Translation.get("Sync"));
		// Each button refreshes its own colors and translated text.
		wifiSyncButton.refreshWindowColorsAndLanguage();
		internetSyncButton.refreshWindowColorsAndLanguage();
        Logger.log(null, "Hello Text:",emailLabel.getText(),":");
	}
}
