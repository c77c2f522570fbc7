/*
 * Builds the top bar of the main window: a lock icon on the left and a right-aligned row of
 * toolbar icons, each bound to an action. Most actions open a dialog through
 * GlobalEventBus.showPanel, which keeps one dialog open at a time. The bar registers itself on the
 * global bus, so a ToolBarEvent toggles its visibility and stores the new state as a database
 * setting.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.gui.ToolBarIcon.ActionMethod;
import com.peldenia.keeperdesktop.gui.event.ToolBarEvent;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.google.common.eventbus.Subscribe;

import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IconMenuBar extends JPanel {

	private ToolBarIcon settingPanelIcon;
	private ToolBarIcon logoutIcon;
	private ToolBarIcon accountVauleIcon;
	private ToolBarIcon importPanelIcon;
	private ToolBarIcon backupPanelIcon;
	private ToolBarIcon syncPanelIcon;
	private JLabel encryptionOnLabel;
	/**
	 * Passed to every icon at construction, so changing it afterwards does not affect icons
	 * already built.
	 */
	private boolean showToolTitles = true;

	public IconMenuBar() {
		// Registration lets setShowToolbar receive ToolBarEvent posts from the global bus.
		GlobalEventBus.register(this);
		createToolBar();
	}

	private void createToolBar() {
		// Each ActionMethod receives the mouse button that was clicked, and only the sync icon
		// looks at it.
		settingPanelIcon = new ToolBarIcon(Icons.getSettingicon(), "Settings",showToolTitles,new ActionMethod() {
			@Override
			public void execute(int mouseButton) {
				GlobalEventBus.showPanel(new SettingsPanel(MainFrame.getInstance()));
			}
		});

		accountVauleIcon = new ToolBarIcon(Icons.getAccounticon(), "Account",showToolTitles,new ActionMethod() {
			@Override
			public void execute(int mouseButton) {
			}
		});

		logoutIcon = new ToolBarIcon(Icons.getLogouticon(), "Logout",showToolTitles,new ActionMethod() {
			@Override
			public void execute(int mouseButton) {
				// Logout, import and backup act only when the tree panel reports it is saved;
				// otherwise the click does nothing.
				if (MainFrame.getInstance().getTreePanel().isSaved()) {
					MainFrame.logoutAndShowLoginPanel(true);
				}
			}
		});

		importPanelIcon = new ToolBarIcon(Icons.getImporticon(), "Import_and_Export",showToolTitles,new ActionMethod() {
			@Override
			public void execute(int mouseButton) {
				if (MainFrame.getInstance().getTreePanel().isSaved()) {
					GlobalEventBus.showPanel(new ImportExportPanel());
				}
			}
		});

		backupPanelIcon = new ToolBarIcon(Icons.getBackupIcon(),"Backup",showToolTitles,new ActionMethod() {
			@Override
			public void execute(int mouseButton) {
				if (MainFrame.getInstance().getTreePanel().isSaved()) {
					GlobalEventBus.showPanel(new BackupPanel());
				}
			}
		});

		syncPanelIcon = new ToolBarIcon(Icons.getCloudsyncicon(),"Sync",showToolTitles,new ActionMethod() {
			@Override
			public void execute(int mouseButton) {
				// The primary button opens the sync panel; any other button starts a sync right
				// away with the current session, without opening a panel.
				if (mouseButton == MouseEvent.BUTTON1) {
					GlobalEventBus.showPanel(new InternetSyncPanel());
				} else {
					InternetSyncTask.sync(false, false, LoginLogic.getSession(), true);
				}
			}
		});

		encryptionOnLabel = new JLabel(Icons.getEncryptionOnIcon());
		encryptionOnLabel.setBorder(UITools.createBorder(0,0,0,0));
		Box encryptionOnBox = Box.createVerticalBox();
		encryptionOnBox.add(encryptionOnLabel);
		encryptionOnBox.setBorder(UITools.createBorder(0,0,0,0));

		// Each icon but the last is followed by glue, which shares out spare width, and a 7-pixel
		// strut, which keeps a minimum gap; the row ends with a 10-pixel strut.
		int strutWidth = 7;

		Box icons = Box.createHorizontalBox();

		icons.add(syncPanelIcon);
		icons.add(Box.createHorizontalGlue());
		icons.add(Box.createHorizontalStrut(strutWidth));

		icons.add(settingPanelIcon);
		icons.add(Box.createHorizontalGlue());
		icons.add(Box.createHorizontalStrut(strutWidth));

		icons.add(importPanelIcon);
		icons.add(Box.createHorizontalGlue());
		icons.add(Box.createHorizontalStrut(strutWidth));

		icons.add(backupPanelIcon);
		icons.add(Box.createHorizontalGlue());
		icons.add(Box.createHorizontalStrut(strutWidth));

		icons.add(logoutIcon);

		icons.add(UITools.createHorizontalStrut(10));
		icons.setOpaque(false);
		// The row stays between 250 and 500 wide at 30 high, so the glue can spread the icons only
		// until the row reaches 500.
		icons.setMinimumSize(UITools.dimension(250, 30));
		icons.setMaximumSize(UITools.dimension(500, 30));
		icons.setBorder(UITools.createBorder(6,0,0,0));
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setOpaque(false);
		this.setBackground(null);
		add(UITools.createVerticalStrut(10));
		add(encryptionOnBox);
		// A fixed 40 by 1 gap follows the lock icon, then glue pushes the icon row to the right
		// edge.
		add(UITools.createRigid(40,1));
		add(Box.createHorizontalGlue());
		add(icons);
		setBorder(UITools.createBorder(10,0,0,0));
		this.setVisible(true);
		this.revalidate();

	}

	/**
	 * Each icon refreshes itself, the encryption label takes whatever icon Icons returns now, and
	 * invalidate marks the bar for the next layout pass.
	 */
	public void refreshWindowColorsAndLanguage() {
		Logger.log(null, "Setting icon colors to: ", Theme.getCurrentTheme().name());
		settingPanelIcon.refreshWindowColorsAndLanguage();
		logoutIcon.refreshWindowColorsAndLanguage();
		accountVauleIcon.refreshWindowColorsAndLanguage();
		importPanelIcon.refreshWindowColorsAndLanguage();
		backupPanelIcon.refreshWindowColorsAndLanguage();
		syncPanelIcon.refreshWindowColorsAndLanguage();
		encryptionOnLabel.setIcon(Icons.getEncryptionOnIcon());
		invalidate();
	}

	/**
	 * Toggles visibility and saves the new state under show_toolbar; the saved value is
	 * !isVisible() read before the toggle. Example: a visible bar stores false and then hides.
	 */
	@Subscribe
	public void setShowToolbar(ToolBarEvent e) {
		LoginLogic.getSession().getDatabase().setBooleanSetting("show_toolbar", !isVisible());
		setVisible(!isVisible());
	}
}
