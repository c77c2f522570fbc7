package com.peldenia.keeperdesktop.util;

import com.peldenia.keeperdesktop.classes.ProxySettings;
import com.peldenia.keeperdesktop.server.HttpClientUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * DownloadUtil - downloads files over the configured connection
 */
public class DownloadUtil
{

    /**
     * Downloads a file
     * @param url of the file
     * @param filePath destination of the file
     */
    public static boolean downloadFile(String url, String filePath){
        // Data is written to "<path>.temp" and renamed only after the whole stream is written, so
        // a partial download never sits at the final path.
        InputStream inputStream;

        try {
            HttpClientUtil httpClientUtil = new HttpClientUtil();
            //Opening the connection
            HttpsURLConnection httpsURLConnection = httpClientUtil.establishConnection(url, ProxySettings.fromDatabase());
            inputStream = httpsURLConnection.getInputStream();

            // Using a temp file with .temp suffix to store the downloaded file
            File f = new File(filePath + ".temp");
            Logger.log(DownloadUtil.class, "Downloading: " + url + " as " + filePath + ", temp file: ", f.getAbsolutePath());

            try {
                OutputStream out = new FileOutputStream(f);
                byte buf[] = new byte[1024];
                int len;
                // read returns -1 at end of stream; a zero-length read would also end the loop.
                while ((len = inputStream.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();

                // Renaming the temp file once it has been written
                return f.renameTo(new File(filePath));
            } catch (Exception e) {
                Logger.log(DownloadUtil.class,"Exception dowloading file: " + filePath, e);

                // deleting the temp file if something breaks while writing it.
                if(f.exists()){
                    f.delete();
                }
                return false;
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Logger.log(DownloadUtil.class, "Unable to read file: " + filePath, e);
            return false;
        }
    }

    /**
     * Returns true as soon as establishConnection succeeds; the timeout is set after that call, so
     * it does not bound the connect done inside it.
     */
    public static boolean validNetConfig(String url) {
        try {
            HttpClientUtil httpClientUtil = new HttpClientUtil();
            HttpsURLConnection httpsURLConnection = httpClientUtil.establishConnection(url, ProxySettings.fromDatabase());
            httpsURLConnection.setConnectTimeout(3000);
            return true;
        } catch (Exception e) {
            Logger.log(DownloadUtil.class, "Connection could not be established for URL: " + url, e);
            return false;
        }
    }
}
