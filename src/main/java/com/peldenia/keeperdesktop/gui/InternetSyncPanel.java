/*
 * Builds a modal dialog where the user names this device and starts an internet sync for the
 * logged-in account. The name field is prefilled from the "sync_name" database setting. If that is
 * blank, it falls back to the local host name and then to a translated default. The sync button
 * stops unpaid devices first, then saves a non-blank name and either shows the purchase popup or
 * starts InternetSyncTask. Disposing the dialog unregisters it from GlobalEventBus.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class InternetSyncPanel extends JDialog{
    
    private StandardButton syncButton;
    private JTextField deviceName;
    protected MainFrame mainFrame;
    
    public InternetSyncPanel(){
        super(MainFrame.getInstance(), "", true);
        JLabel deviceNameLabel = new JLabel(Translation.get("InternetSyncDeviceName"), SwingConstants.CENTER);
        deviceNameLabel.setFont(Fonts.getDEFAULT_BOLD());
        deviceName = new JTextField("");
        deviceName.setToolTipText("<html><p style=\"width:300px;\">" + Translation.get("InternetSyncDeviceNameAlert2") + "</p></html>");
        deviceName.setFont(Fonts.getDEFAULT());

        String deviceNameText = LoginLogic.getSession().getDatabase().getStringSetting("sync_name");

        // Fallback chain, for example: an empty setting plus a failed host lookup leaves the text
        // blank, so the translated default is used below.
        if (StringUtil.isBlank(deviceNameText)) {
            try {
                deviceNameText = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e1) {
                //not much we can do here
            }
        }

        if (StringUtil.isBlank(deviceNameText)) {
            deviceNameText = Translation.get("InternetSyncDeviceNameOverride3");
        }
        
        deviceName.setText(deviceNameText);
        
        syncButton = new StandardButton(true, "Sync_Now", null, 
        	new ActionListener(){
			public void actionPerformed(ActionEvent e) {

                // The unpaid-device check comes first, so in that case the typed name is not saved
                // and no sync runs.
                if(LoginLogic.getSession().getLicense().isUnpaidDevice()){
                    SimpleDialog.showPopUp();
                    // Hands over a task that clears the displayed panel by showing null through
                    // GlobalEventBus.
                    ThreadUtilities.requiresSwingThread(false, new Runnable() {
                        public void run() {
                            GlobalEventBus.showPanel(null);
                        }
                    });
                } else if(!StringUtil.isBlank(deviceName.getText()))  {
                    KeeperSession currentSession = LoginLogic.getSession();
                    // The name is saved before the subscription check, so it persists even when
                    // the popup blocks the sync.
                    currentSession.getDatabase().setStringSetting("sync_name", deviceName.getText());
                    if(!currentSession.getLicense().isSubscriptionActive()) {
                        SimpleDialog.showPopUp();
                    } else {
                        InternetSyncTask.sync(true, true, LoginLogic.getSession(), true);
                    }
                } else {
                    // Reached only when the name field is blank or whitespace, for a paid device.
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("DeviceName.missingError"));
                }
   	}
	});
        

        
        syncButton.refreshWindowColorsAndLanguage();
		UITools.setSize(syncButton, 152, 30);
        UITools.setSize(deviceName, 300, 30);
        // Shows the session's account id centered above the device-name field.
        JLabel accountLabel = new JLabel(LoginLogic.getSession().getAccountId(), SwingConstants.CENTER);
        
		JPanel panel = UITools.getPopUpPanel();
		
		panel.add(UITools.hcenter(accountLabel));
		panel.add(UITools.createVerticalStrut(10));
		panel.add(UITools.hcenter(deviceNameLabel));
		panel.add(UITools.createVerticalStrut(10));
		panel.add(UITools.hcenter(deviceName));
		panel.add(UITools.createVerticalStrut(10));
		panel.add(UITools.hcenter(syncButton));
        panel.add(UITools.createVerticalStrut(10));
		panel.setBackground(new Color(236, 236, 236));
        
		add(panel);
		
		pack();
		
		this.setLocationRelativeTo(MainFrame.getInstance()); 
		this.setBackground(Theme.getEditBackground());
		this.setTitle(Translation.get("Backup.InternetSyncHeader"));
	}
	
	/**
	 * Unregisters from the event bus before the window itself is released.
	 */
	public void dispose() {
		GlobalEventBus.unregister(this);
		super.dispose();
	}
	
	/**
	 * Runs the same unregistration if the dialog is finalized without having been disposed.
	 */
	protected void finalize() throws Throwable {
		dispose();
		super.finalize(); 
	}

}
