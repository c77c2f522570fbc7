/*
 * Builds an HTML update message from a JSON list of notices and asks the user whether to update.
 * initialize must run before ask: it uses the given JSON or downloads it from the session's
 * payment site. It then appends the localized text of each notice whose version pattern matches
 * this build and whose OS, if given, matches the running platform. ask returns the decision, which
 * starts true and is cleared by a parse failure, a non-yes answer or a dialog error.
 */
package com.peldenia.keeperdesktop.classes;

import org.json.JSONArray;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import javax.swing.JOptionPane;

public class UpdateNotice{
	
	private boolean updateNeeded = true;
	private StringBuilder notice = new StringBuilder();
	
	public UpdateNotice(){}
	
	public void initialize(String jsonString){
		if(StringUtil.isBlank(jsonString)){
			// With no JSON supplied, the file is fetched over HTTPS, e.g. versionType beta gives
			// /desktop/updatenotice_beta.txt; an empty reply becomes an empty object, which yields
			// a notice with no entries.
			StringBuilder host = new StringBuilder("https://");
			host.append(LoginLogic.getSession().getpaymentSite());
			host.append("/desktop/");

			StringBuilder url = new StringBuilder();
			url.append("updatenotice");
			if(!StringUtil.isBlank(Global.versionType)){
				url.append('_').append(Global.versionType);
			}
			url.append(".txt");
			jsonString = new HttpClientUtil().readFileAsString(host.toString(), url.toString());
			if(StringUtil.isBlank(jsonString)){
				jsonString = "{}";
			}
		}
		try{
			JSONObject o = new JSONObject(jsonString);
			JSONArray notices = o.optJSONArray("notices");
			notice.append("<html>");
			if(notices != null){
				for(int i=0; i < notices.length(); i++){
					String noticeVersion = notices.getJSONObject(i).optString("version");
					if(!StringUtil.isBlank(noticeVersion)){
						boolean matched = false;
						// The notice version is used as a regular expression that must match the
						// whole version number, so 1\.2\..* covers every 1.2 build.
						if(Global.versionNumber.matches(notices.getJSONObject(i).optString("version"))){
							matched = true;
							String os = notices.getJSONObject(i).optString("OS");
							if(!StringUtil.isBlank(os)){
								if(("Mac".equals(os) && !Global.MAC_OS_X) || ("Widows".equals(os) && !Global.WINDOWS) || ("Linux".equals(os) && !Global.LINUX)){
									matched = false;
								}
							}
						}
						if(matched){
							// Text is looked up under the locale string, such as en_US; a missing
							// key appends an empty string followed by the line breaks.
							notice.append(notices.getJSONObject(i).optString(Global.getLocale().toString()));
							notice.append("<br><br>");
						}
					}
				}
			}
			notice.append("</html>");
			
		}catch(Exception e){
			// A parse error leaves the notice partly built and turns the update off.
			Logger.log(UpdateNotice.class, e);
			updateNeeded = false;
		}
	}
	
	public boolean ask(){
		try {
			int result = SimpleDialog.showYesNoConfirmDialog(Translation.get("update_available_title"),  notice.toString());
		
			if(result != JOptionPane.YES_OPTION){
				updateNeeded = false;
			}
		} catch (Exception e) {
			Logger.log(UpdateNotice.class, e);
			updateNeeded = false;
		}
		return updateNeeded;
	}
	
	public String getNotice(){
		return notice.toString();
	}
}
