/*
 * Decides whether the user must accept newer terms or privacy versions and, if so, shows the
 * acceptance panel. check compares the current versions from the given properties with accepted
 * versions recorded in global settings and in an InstallVersion properties file under jarPath. A
 * document needs acceptance only when its current version is greater than both recorded values,
 * and a blank record counts as not accepted. The properties loaded from the file are passed to the
 * panel along with the versions.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.TermsPanel;
import com.peldenia.keeperdesktop.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Terms{

	private boolean needToAcceptTerms;
	private boolean needToAcceptPrivacy;
	private String termsVersion;
	private String privacyVersion;
	
	public static final String TERMSVERSION = "terms_version";
	public static final String PRIVACYVERSION = "privacy_version";
	
	public void check(String jarPath, Properties versionProperties){

		// The keys terms2 and privacy2 supply the current versions; a blank value falls back to a
		// fixed default, so both are non-blank from here on.
		termsVersion = versionProperties.getProperty("terms2");
		if(StringUtil.isBlank(termsVersion)){
			termsVersion = "20141001";
		}

		privacyVersion = versionProperties.getProperty("privacy2");
		if(StringUtil.isBlank(privacyVersion)){
			privacyVersion = "20141001";
		}
		
		// Reset on every call so that an earlier result does not carry over.
		needToAcceptTerms = false;
		needToAcceptPrivacy = false;

		Properties termPropertiesFromFile = new Properties();
		
		if(!StringUtil.isBlank(termsVersion) && !StringUtil.isBlank(privacyVersion)){
			String dbAcceptedTerms = Global.globalSettings.getStringSetting(TERMSVERSION);
			String dbAcceptedPrivacy = Global.globalSettings.getStringSetting(PRIVACYVERSION);
			
			String fileAcceptedTerms = null;
			String fileAcceptedPrivacy = null;
			File installVersionFile = new File(jarPath+"/InstallVersion");
			// A missing or unreadable file leaves both file values null, which count as not
			// accepted, so only the settings values decide.
			if(installVersionFile.exists()){
				FileInputStream input = null;
				try {
					input = new FileInputStream(installVersionFile);
					termPropertiesFromFile.load(input);
					fileAcceptedTerms = termPropertiesFromFile.getProperty(TERMSVERSION);
					fileAcceptedPrivacy = termPropertiesFromFile.getProperty(PRIVACYVERSION);
				} catch (Exception e1) {
					//ignored; the accepted versions from the db are used instead
				}finally{
					if(input != null){
						try {
							input.close();
						} catch (IOException ioe) {
							Logger.log(Updater.class, ioe);
						}
					}
				}
			}
			
			try{
				// Versions are compared as strings, which orders fixed-width digit strings
				// correctly: with current 20150101 and db 20141001, compareTo is positive, so
				// acceptance is needed unless the file records 20150101 or later.
				if(!StringUtil.isBlank(termsVersion) && (StringUtil.isBlank(dbAcceptedTerms) || termsVersion.compareTo(dbAcceptedTerms) > 0) && (StringUtil.isBlank(fileAcceptedTerms) || termsVersion.compareTo(fileAcceptedTerms) > 0)){
					needToAcceptTerms = true;
				}
				
				if(!StringUtil.isBlank(privacyVersion) && (StringUtil.isBlank(dbAcceptedPrivacy) || privacyVersion.compareTo(dbAcceptedPrivacy) > 0) && (StringUtil.isBlank(fileAcceptedPrivacy) || privacyVersion.compareTo(fileAcceptedPrivacy) > 0)){
					needToAcceptPrivacy = true;
				}
				
					if(needToAcceptTerms){
						Logger.log(Updater.class, "Terms version doesn't match.  Curent Version: ",  termsVersion, ", DB Accepted Version: ", dbAcceptedTerms, ", File Accepted Version: ", fileAcceptedTerms);
					}
					
					if(needToAcceptPrivacy){
						Logger.log(Updater.class, "Privacy version doesn't match.  Current Version: ", privacyVersion, ", Accepted Version: ", dbAcceptedPrivacy, ", File Accepted Version: ", fileAcceptedPrivacy);
					}
					
					if(needToAcceptTerms || needToAcceptPrivacy){
						TermsPanel panel = new TermsPanel(needToAcceptTerms, needToAcceptPrivacy, jarPath, termPropertiesFromFile, termsVersion, privacyVersion);
						MainFrame.showTermsPanel(panel);
					}
			}catch(Exception e){
				Logger.log(Terms.class, e);
			}
		}
	}
}
