/*
 * Streams an HTTPS resource to a temporary file beside the target and moves it into place only if
 * the status stayed OK, so a canceled or failed download leaves no partial file under the final
 * name. The loop checks the shared status between chunks, which is how a cancel from another
 * thread stops it.
 */
package com.peldenia.keeperdesktop.files;

import com.peldenia.keeperdesktop.classes.ProxySettings;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.HttpsURLConnection;

public class Downloader {
	
	public static boolean downloadFile(Status status, String url, String filePath){
		
		try{
			
			HttpClientUtil httpClientUtil = new HttpClientUtil();
			
			// Uses the proxy settings stored in the database on each call.
			HttpsURLConnection httpsURLConnection = httpClientUtil.establishConnection(url, ProxySettings.fromDatabase());
			InputStream inputStream = httpsURLConnection.getInputStream();
			
			OutputStream out;
			// The .temp suffix keeps a partial download from overwriting the existing file until
			// it is complete.
			File f = new File(filePath + ".temp");
			Logger.log(null, "Downloading: " + url + " as " + f.getAbsolutePath());

			try {
				out = new FileOutputStream(f); 
				byte[] buf = new byte[1024];
				int len;
				while ((len = inputStream.read(buf)) > 0 && Status.Condition.OK.equals(status.getCondition())){
					out.write(buf, 0, len);
				}
				out.close();
				if (Status.Condition.OK.equals(status.getCondition())){
					try {
						Files.move(f.toPath(), new File(filePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException moveException) {
						Logger.log(null, "Unable to move downloaded file to: " + filePath, moveException);
						f.delete();
						return false;
					}
				}
				else{
					f.delete();
				}
				// Returns true after a cancel or a write failure as well; false only if the
				// connection or stream could not be opened, or the finished file could not be
				// moved to its final name.
				return true;
			} catch (Exception e) {
				Logger.log(null, "Exception dowloading file: " + filePath, e);
				if (f.exists()){
					f.delete();
				}
				return true;
			} finally {
				// Closes the connection stream on every outcome of the inner block.
				inputStream.close();
			}
		}catch(Exception e) {
			Logger.log(null, "Unable to read file: " + filePath, ", ", url, ", ", e.getMessage());
			return false;
		}
	}
}
