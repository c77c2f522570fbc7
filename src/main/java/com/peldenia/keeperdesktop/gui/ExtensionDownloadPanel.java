/*
 * Shows a modal prompt to install the browser extension, with one clickable icon per browser. Most
 * icons open an extension store page. On Windows, one extra icon downloads an installer into the
 * data path and runs it from a Worker while the dialog is disabled. The optional "don't ask"
 * checkbox stores its state in a global setting on every toggle. OK hides the dialog and releases
 * its icon images.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;
import com.peldenia.keeperdesktop.util.DownloadUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExtensionDownloadPanel extends JDialog{
	private static final long serialVersionUID = 1L;

	private Icon beFastfillImg = Icons.getBeDownloadImage();
	private Icon beChromeImg = Icons.getBeChromeImage();
	private Icon beSafariImg = Icons.getBeSafariImage();
	private Icon beIEImg = Icons.getBeIEImage();
	private Icon beFireFoxImg = Icons.getBeFireFoxImage();

	private JLabel titleLabel = UITools.newJLabel();
	private JLabel description;
	private JLabel imageLabel;
	private JLabel preferredBrowserPromptLabel;
	private CheckBox dontAskCheckbox;
	private StandardButton okButton;

	/**
	 * Builds the installer URL from the session's payment site, the same URL installIeExt
	 * downloads from, and asks DownloadUtil whether it is reachable under the current network
	 * configuration.
	 */
	public static boolean validNetConfig(){
		String IE_URL = "https://" + LoginLogic.getSession().getpaymentSite() + "/en_US/static/apps/SetupKeeperIE.exe";
		return DownloadUtil.validNetConfig(IE_URL);
	}

	@SuppressWarnings({ "unused", "static-access" })
	public ExtensionDownloadPanel(boolean showReminder){

		// The dialog is modal and owned by the main frame, with an empty window title.
		super(MainFrame.getInstance(), "", true);

		titleLabel.setFont(Fonts.getDEFAULT_BOLD());
		description = UITools.newJLabel();
		imageLabel = UITools.newJLabel(beFastfillImg);
		preferredBrowserPromptLabel =UITools.newJLabel();

		dontAskCheckbox = new CheckBox(Translation.get("two_factor_dontask"));
		dontAskCheckbox.setFont(Fonts.getSmall());
		dontAskCheckbox.setOpaque(false);

		okButton = new StandardButton(true);
		// Two spaces on each side of the label pad the button wider than its bare text.
		okButton.setText("  "+Translation.get("OK")+"  ");

		JPanel panel = UITools.getPopUpPanel();
		panel.setBorder(UITools.createBorder(20, 10, 20, 10));

		panel.add(UITools.hcenter(titleLabel));
		panel.add(UITools.createVerticalStrut(20));
		panel.add(UITools.box(description));
		panel.add(UITools.createVerticalStrut(5));
		panel.add(UITools.hcenter(imageLabel));
		panel.add(UITools.createVerticalStrut(5));
		panel.add(UITools.hcenter(preferredBrowserPromptLabel));
		panel.add(UITools.createVerticalStrut(10));
		panel.add(UITools.hcenter(browserIconBox()));
		panel.add(UITools.createVerticalStrut(10));
		panel.add(UITools.hcenter(okButton));
		panel.add(UITools.createVerticalStrut(5));

		// The checkbox is only shown when showReminder is true. Its listener is attached either
		// way.
		if(showReminder){
			panel.add(UITools.hcenter(dontAskCheckbox));
		}

		// This action command is the string CheckboxListener compares against.
		dontAskCheckbox.setActionCommand("clicked");
		dontAskCheckbox.addActionListener(new CheckboxListener());

		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				ExtensionDownloadPanel.this.setVisible(false);
				ExtensionDownloadPanel.this.dispose();
			}
		});

		titleLabel.setText(StringUtil.wrapWithHtml(Translation.get("newsite_fastfill_download")));
		titleLabel.setHorizontalAlignment(JLabel.CENTER);

		// The HTML body width is scaled from 400 pixels, so the description wraps at a
		// DPI-adjusted width and stays centered.
		description.setText(StringUtil.wrapWithHtml("<body style='width: " + Global.scale(400) + "px; text-align:center'>"+Translation.get("newsite_download_fastfill_safari_desc")+"</body>"));
		description.setHorizontalAlignment(JLabel.CENTER);
		description.setFont(Fonts.getNormal14());
		description.setBorder(UITools.createBorder(0, 10, 0, 10));

		preferredBrowserPromptLabel.setText(Translation.get("emailsystem_ext_line2"));

		add(panel);
		pack();
		setLocationRelativeTo(MainFrame.getInstance());
		// Set each time the dialog is constructed, whether or not it is ever shown.
		Global.extensionDownload = true;
		setResizable(false);
	}

	/**
	 * Releases the five per-instance icon images. The OK handler calls this right after hiding the
	 * dialog.
	 */
	public void dispose(){
		disposeIcon(beFastfillImg);
		disposeIcon(beChromeImg);
		disposeIcon(beSafariImg);
		disposeIcon(beIEImg);
		disposeIcon(beFireFoxImg);
	}

	public void disposeIcon(Icon icon){
		if(icon != null){
			((Icons.ImageIconHandlesRetina)icon).dispose();
		}
	}

	private JPanel browserIconBox(){

		JPanel panel = new JPanel();

		Box box = Box.createHorizontalBox();
		// A null background makes the panel take its parent's background.
		panel.setBackground(null);

		ToolBarIcon chromeIcon = new ToolBarIcon(beChromeImg, "chrome", false, new ToolBarIcon.ActionMethod(){
			public void execute(int mouseButton){ Global.openURL("https://chrome.google.com/webstore/detail/keeper-browser-extension/bfogiafebfohielmmehodmfbbebbbpei"); }
		});

		ToolBarIcon safariIcon = new ToolBarIcon(beSafariImg, "safari", false, new ToolBarIcon.ActionMethod(){
			public void execute(int mouseButton){ Global.openURL("https://safari-extensions.apple.com/details/?id=com.keepersecurity.safari.KeeperExtension-234QNB7GCA"); }
		});

		ToolBarIcon ieIcon = null;
		// The installer icon exists only on Windows; elsewhere ieIcon stays null and is never
		// added to the box.
		if (Global.WINDOWS) {
			ieIcon = new ToolBarIcon(beIEImg, "ie", false, new ToolBarIcon.ActionMethod(){
				public void execute(int mouseButton){
					// Saves the current cursor and shows a wait cursor with the dialog disabled;
					// updateUI restores both after installIeExt returns.
					final Cursor oldcursor = getCursor();
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					setEnabled(false);
					ThreadUtilities.execute(new Worker(LoginLogic.getSession(), true, "Install_IE_extension", null)
					{
						public void dowork()
						{
							installIeExt();
						}

						public void updateUI()
						{
							ExtensionDownloadPanel.this.setCursor(oldcursor);
							ExtensionDownloadPanel.this.setEnabled(true);
						}
					});
				}
			});
		}

		ToolBarIcon firefoxIcon = new ToolBarIcon(beFireFoxImg, "firefox", false, new ToolBarIcon.ActionMethod(){
			public void execute(int mouseButton){ Global.openURL("https://addons.mozilla.org/en-US/firefox/addon/keeper-password-manager-digita/?src=search"); }
		});

		// On Windows the row holds four icons separated by three 50-pixel struts; elsewhere it
		// holds three icons with two struts.
		int strutWidth = 50;

		box.add(chromeIcon);
		box.add(Box.createHorizontalStrut(strutWidth));
		box.add(safariIcon);
		if (Global.WINDOWS) {
			box.add(Box.createHorizontalStrut(strutWidth));
			box.add(ieIcon);
		}
		box.add(Box.createHorizontalStrut(strutWidth));
		box.add(firefoxIcon);
		panel.add(box);

		return panel;
	}

	private void installIeExt(){
		String dir = Global.getDataPath()+ File.separator;
		String filePath = dir+"SetupKeeperIE.exe";
		// delete the existing file before download
		try {
			// Removes any earlier copy so an old installer is never run. If the deletion throws,
			// it is logged and the download still goes ahead.
			File f = new File(filePath);
			if(f.exists()) {
				f.delete();
			}
		}catch(Exception e) {
			Logger.log(null, "Unable to read file: "+filePath, e);
		}
		// If the download fails, the method returns without running anything and without telling
		// the user.
		if(!DownloadUtil.downloadFile("https://"+LoginLogic.getSession().getpaymentSite()+"/en_US/static/apps/SetupKeeperIE.exe",filePath)) {
			return;
		}

		try {
			// Runs the installer through "cmd /c"; waitFor blocks this worker until the installer
			// exits, so the dialog stays disabled until then.
			Process p = Runtime.getRuntime().exec(new String[]{"cmd", "/c", filePath});
			p.waitFor();
			Logger.log(ExtensionDownloadPanel.class, "done with installing IE");
		} catch (Exception e) {
			Logger.log(ExtensionDownloadPanel.class, "Error during installing IE "+e);
		}
	}

	private class CheckboxListener implements ActionListener{
		public void actionPerformed(ActionEvent e){

			if(e.getActionCommand().equals("clicked")){
				Logger.log(null, "Reminder Checkbox state: "+ (dontAskCheckbox.isChecked() ? "checked" : "NOT checked" ));
				// Each toggle writes the current checked state, so unchecking stores false again.
				Global.globalSettings.setBooleanSetting("dont_ask_download_extension", dontAskCheckbox.isChecked());
			}
		}
	}
}
