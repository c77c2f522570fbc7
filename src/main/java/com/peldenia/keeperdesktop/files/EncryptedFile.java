/*
 * Models one attachment kept on disk in encrypted form, together with its small thumbnail images.
 * An instance is built either from a server JSON record, reading its id, key and thumbnail ids and
 * checking whether a thumbnail is already on disk, or from a local file. The local-file path
 * generates a fresh key, encrypts the content into a temp file in the session's encrypted data
 * folder, and writes encrypted 48-pixel and sometimes 96-pixel PNG thumbnails. Later calls rename
 * those files to server-assigned ids, decrypt content into the unencrypted folder, build the JSON
 * record back with getJson, and send files as multipart HTTPS POSTs.
 */
package com.peldenia.keeperdesktop.files;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.KeeperCipherInputStream;
import com.peldenia.encryption.KeeperCipherOutputStream;
import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.ProxySettings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;
import org.jsoup.helper.StringUtil;

public class EncryptedFile {

	private static final String CHARSET = "UTF-8";
    private static final String CRLF = "\r\n";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	
	/**
	 * Name of the encrypted content file inside the encrypted data folder; for a local file it
	 * starts as the temp file name, and it becomes null if encryption fails.
	 */
	private String fileId;
	private String title;
	private String name;
	private String mimeType;
	/**
	 * Plaintext size in bytes, from the record's "size" or from the local file's length.
	 */
	private long bytes;
	/**
	 * Key for both the content and the thumbnails; each read or write builds a BCStrongEncrypter
	 * from it.
	 */
	private byte[] fileKey;
	/**
	 * Record this object was built from; stays null for local-file instances, in which case
	 * getJson starts from an empty object.
	 */
	private JSONObject json;
	
	/**
	 * Id, which is also the file name, of the 48-pixel thumbnail.
	 */
	private String thumb;
    /**
     * Id of the largest thumbnail in the record, or the name of the 96-pixel thumbnail made
     * locally.
     */
    private String highResThumb;
	
	/**
	 * Set only by the JSON constructor; false for local-file instances.
	 */
	private boolean thumbDownloaded;
	
	/**
	 * Set only by the local-file constructor; encrypt and setFileId(id, true) need them non-null.
	 */
	private File inFile;
	private File outFile;
	
	private final KeeperSession session;
	
	public EncryptedFile(JSONObject object, KeeperSession session) {
		this.session = session;
		
		// optString and optLong give an empty string or 0 for missing keys instead of throwing.
		fileId = object.optString("id");
		title = object.optString("title");
		mimeType = object.optString("type");
		name = object.optString("name");
		bytes = object.optLong("size");
		fileKey = URLSafeBase64.decode(object.optString("key"));
		json = object;

		JSONArray thumbs = object.optJSONArray("thumbs");
		int maxsize = 0;

		JSONObject maxThumb = null;
        
        if(thumbs != null) {
	        // Keeps the entry with the strictly largest size (the first one wins a tie) and any
	        // entry of size 48 (the last one wins); for sizes [48, 256, 96] thumb gets the 48 id
	        // and highResThumb the 256 id.
	        for(int i=0; i<thumbs.length(); i++) {
	            JSONObject th = thumbs.optJSONObject(i);
	            if(th != null) {
	                int size = th.optInt("size");
	                if (size > maxsize) {
	                	maxThumb = th;
	                	maxsize = size; 
	                }
                    if(size == 48) {
                        this.thumb = th.optString("id");
                    }
	            }
	        }
        }

		if(maxThumb != null) {
            highResThumb = maxThumb.optString("id");

            // With no 48-pixel entry, the largest thumbnail also serves as the small one.
            if(StringUtil.isBlank(thumb)) thumb = maxThumb.optString("id");
		}

        if (!StringUtil.isBlank(getThumbName())) {
	        try {
		        // pathInside throws IllegalArgumentException when the id resolves outside the data
		        // folder; that case counts as not downloaded.
		        File f = new File(pathInside(session.getEncryptedDataPath(), getThumbName()));
		        thumbDownloaded = f.exists();
	        } catch(IllegalArgumentException e) {
		        Logger.log(EncryptedFile.class, e);
		        thumbDownloaded = false;
	        }
        }
	}
	
	public EncryptedFile(File f, KeeperSession session) {
		this.session = session;
		inFile = f;
		name = f.getName();
		title = name;
		// A new key is generated for each local file, so a file cannot be decrypted without the
		// key recorded by getJson.
		fileKey = BCEncryptionUtil.generateKey();
		mimeType = MimeTypeResolver.INSRTANCE.getMimeType(f);
		Logger.log(EncryptedFile.class, "Mime type for file ", f.getName(), " = ", mimeType);
		
	
		try {
			bytes = f.length();
			// createTempFile gives a name that is unique in the encrypted folder, and it serves as
			// the file id until setFileId replaces it.
			outFile = File.createTempFile("Temp", ".tmp", new File(session.getEncryptedDataPath()));
			fileId = outFile.getName();
			encrypt();
		}catch(Exception e) {
			// Failures are only logged, so the object is still built; fileId may be null
			// afterwards.
			Logger.log(EncryptedFile.class, e);
		}
		
		// Runs even when encryption failed, since it reads inFile rather than the encrypted
		// output.
		createThumbnail();
	}		
	
	/**
	 * The base is joined to the name without a separator, so the encrypted data path must end with
	 * one; with both fileId and outFile null, the result is the folder path itself.
	 */
	public String filePath() {
		StringBuilder filePath = new StringBuilder(session.getEncryptedDataPath());
		if(fileId==null) {
            if(outFile != null) {
                // This fallback branch is not checked by pathInside.
                filePath.append(outFile.getName());
            }
		}else {
			return pathInside(session.getEncryptedDataPath(), fileId);
		}

		return filePath.toString();
	}

	/**
	 * The returned path is the plain concatenation, but it is first checked against the base
	 * folder. The folder is found by canonicalising base + "_" and taking its parent: for
	 * "/data/enc/", "/data/enc/_" gives "/data/enc". A child of "../x" resolves to "/data/x",
	 * which does not start with "/data/enc/", so the call throws. IOException is wrapped in
	 * IllegalArgumentException, so callers only catch that one type.
	 */
	private static String pathInside(String base, String child) {
		String path = base + child;
		try {
			File dir = new File(base + "_").getCanonicalFile().getParentFile();
			String dirPath = dir == null ? "" : dir.getPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			String target = new File(path).getCanonicalPath();
			if (!target.equals(dirPath) && !target.startsWith(prefix)) {
				throw new IllegalArgumentException("Path outside data folder: " + child);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return path;
	}
	
	/**
	 * Returns true when there is no file to delete; it returns false only when the delete itself
	 * fails.
	 */
	public boolean removeLocally() {
		Logger.log(EncryptedFile.class, "remove from local storage");
		boolean res = true;
		String filePath = filePath();
		File f = new File(filePath);
		if( f.exists() ) {
			
			res = f.delete();
			if (!res)
				Logger.log(EncryptedFile.class, "error deleting local storage file: ", filePath);
		}
		return res;
	}

	/**
	 * The decrypted copy is named after the display name, so two files with the same name write to
	 * the same cache path.
	 */
	public String cachePath() {
		return pathInside(session.getUnencryptedDataPath(), name);
	}
	
	/**
	 * Only usable after the local-file constructor sets inFile and outFile. On IOException the
	 * partial output is deleted and fileId is cleared, so filePath then points at the missing temp
	 * name and exists() returns false.
	 */
	public void encrypt() {
		Logger.log(EncryptedFile.class, "Encrypting: ", outFile.toString());
		BCStrongEncrypter enc = new BCStrongEncrypter(fileKey);
		
		InputStream in = null;
		KeeperCipherOutputStream out = null;
		try {
			in = new FileInputStream(inFile);
			out = new KeeperCipherOutputStream(new FileOutputStream(outFile), enc.getCipher(), enc.getSecretKeySpec());
            
			IOUtils.copy(in, out);
	
			in.close();
			out.close();
		} catch (IOException e) {
			Logger.log(EncryptedFile.class, e);
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			outFile.delete();
			fileId = null;
		}
	}

	//  decrypt a file
	public String unencrypt() {
		BCStrongEncrypter enc = new BCStrongEncrypter(fileKey);
		String fileName = null;
		
		try {
			InputStream in = new FileInputStream(filePath());
			KeeperCipherInputStream encryptedInputStream = new KeeperCipherInputStream(in, enc.getCipher(), enc.getSecretKeySpec());
			
			fileName = cachePath();

			FileOutputStream out = new FileOutputStream(fileName);

			IOUtils.copy(encryptedInputStream, out);

			in.close();
			out.close();
			
		}catch(IOException e) {
			Logger.log(EncryptedFile.class, e.getMessage());
			fileName = null;
		}catch(IllegalArgumentException e) {
			Logger.log(EncryptedFile.class, e.getMessage());
			fileName = null;
		}
		return fileName;
		
	}
	
	/**
	 * Not implemented; always returns null.
	 * @return
	 */
	public String getHighRes() {
		return null;
	}
	
	/**
	 * 
	 * @return the high-res thumbnail, or the normal thumbnail if no high-res thumbnail is present.
	 * 
	 */
	public Icon readThumbnail() {
		Image image = null;
		Icon retIcon = null;
		
		BCStrongEncrypter enc = new BCStrongEncrypter(fileKey);

		Logger.log(EncryptedFile.class, json.optString("id"));

		try {
			InputStream in = null;
			
			// The high-resolution file is used whenever its id is non-blank; the 48-pixel one is
			// only a fallback.
			if( StringUtil.isBlank(highResThumb) ) {
				in = new FileInputStream(pathInside(session.getEncryptedDataPath(), thumb));
			}else {
				in = new FileInputStream(pathInside(session.getEncryptedDataPath(), highResThumb));
			}
			
            KeeperCipherInputStream encryptedInputStream = new KeeperCipherInputStream(in, enc.getCipher(), enc.getSecretKeySpec());

            InputStream is = new BufferedInputStream(encryptedInputStream);
            
            image = ImageIO.read(is);
            
            // The icon edge is 48 pixels times the display scaling; with scaling 2.0 it is 96, and
            // the image is stretched to that square.
            int width = (int) (48.0F * Global.getScaling());
            
            // ImageIO.read returns null for data it cannot decode; no icon is made in that case.
            if (image != null) {
                retIcon = new ImageIcon(image.getScaledInstance( width, width, Image.SCALE_SMOOTH ));
                image.flush();
            }
            
            is.close();
			encryptedInputStream.close();
			in.close();
			
		}catch(IOException e) {
			Logger.log(EncryptedFile.class, e);
		}catch(IllegalArgumentException e) {
			Logger.log(EncryptedFile.class, e);
		}
		
		return retIcon;
	}
	    

	/**
	 * Only MIME types that contain "image" and not "iso" are processed, and ImageIO returning null
	 * ends the method quietly. Both thumbnails are encrypted with this file's key and named after
	 * the display name, not the file id.
	 */
	private void createThumbnail() {
		if(StringUtil.isBlank(mimeType) || !mimeType.contains("image") || mimeType.contains("iso")) {
			return;
		}
		
	    try {
            BufferedImage src = ImageIO.read(inFile);

            if(src == null) {
                return;
            }

            // The image is only shrunk, never enlarged. For a 200x100 source, scale = min(0.48,
            // 0.24) = 0.24, giving 48x24; a 30x20 source keeps its own size.
            double scale = Math.min(
                    48.0 / src.getHeight(),
                    48.0 / src.getWidth());

            int destHeight = src.getHeight();
            int destWidth = src.getWidth();
            if(scale < 1.0d) {
                destHeight = (int) ((double)destHeight * scale);
                destWidth = (int) ((double)destWidth * scale);

                // Clamps very thin images so no side rounds down to zero pixels.
                if(destHeight < 1) destHeight = 1;
                if(destWidth < 1) destWidth = 1;
            }

            int startx, starty;
            // The canvas is a transparent 48x48 square, and the image is centred on it; 48x24 is
            // drawn at (0, 12) and 30x20 at (9, 14).
            BufferedImage iicon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = iicon.createGraphics();

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            startx = 0;
            if(destWidth < 48) {
                startx+= (48 - destWidth) / 2;
            }

            starty = 0;
            if(destHeight < 48) {
                starty+= (48 - destHeight) / 2;
            }

            g.drawImage(src, startx, starty, destWidth, destHeight, null);

            // Written with plain concatenation rather than pathInside; setThumbnail later renames
            // it to the server id.
            thumb = name + ".tmp_icon";
            FileOutputStream outStream = new FileOutputStream(session.getEncryptedDataPath() + thumb);
            BCStrongEncrypter enc = new BCStrongEncrypter(fileKey);
            KeeperCipherOutputStream out = new KeeperCipherOutputStream(outStream, enc.getCipher(), enc.getSecretKeySpec());

            ImageIO.write(iicon, "PNG", out);

            out.close();
            outStream.close();
            iicon.flush();
            
			BufferedImage retImage = null;
			
	        // The same fit is repeated for a 96-pixel square; 200x100 becomes 96x48 drawn at (0,
	        // 24).
	        scale = Math.min(
	                96.0 / src.getHeight(),
	                96.0 / src.getWidth());
	
	        destHeight = src.getHeight();
	        destWidth = src.getWidth();
	        // The 96-pixel thumbnail is only made when the source exceeds 96 in some dimension;
	        // otherwise highResThumb keeps its earlier value, which is null for a new local file.
	        if(scale < 1.0d) {
	            destHeight = (int) ((double)destHeight * scale);
	            destWidth = (int) ((double)destWidth * scale);
	
	            if(destHeight < 1) destHeight = 1;
	            if(destWidth < 1) destWidth = 1;
	            startx = 0;
	            if(destWidth < 96 ) {
	                startx+= (96 - destWidth) / 2;
	            }
	
	            starty = 0;
	            if(destHeight < 96 ) {
	                starty+= (96 - destHeight) / 2;
	            }
	
	            retImage = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
	            g = retImage.createGraphics();

	            g.drawImage(src, startx, starty, destWidth, destHeight, null);
	
	            highResThumb = name + ".tmp_ret";
	            outStream = new FileOutputStream(session.getEncryptedDataPath() + highResThumb);
	            out = new KeeperCipherOutputStream(outStream, enc.getCipher(), enc.getSecretKeySpec());
	
	            ImageIO.write(retImage, "PNG", out);
	
	            out.close();
	            outStream.close();
	            retImage.flush();
	            
	        }
	
	        src.flush();
        } catch(IOException e) {
            Logger.log(EncryptedFile.class, e);
        }
	}
	//  update the thumbnail filename.
	public void setThumbnail(String fileId) {
	    if(StringUtil.isBlank(fileId)) {
	        if(hasThumbnail()) {
                try {
                    File iconFile = new File(pathInside(session.getEncryptedDataPath(), thumb));
                    iconFile.delete();
                }catch(Exception e) {
                	Logger.log(EncryptedFile.class, e);
                }
            }
	        thumb = null;
        } else {
	        try {
                if(hasThumbnail()) {

                    File iconFile = new File(pathInside(session.getEncryptedDataPath(), thumb));
					File newIcon = new File(pathInside(session.getEncryptedDataPath(), fileId));
                    iconFile.renameTo(newIcon);
					thumb = fileId;
                }
            }catch(Exception e) {
            	Logger.log(EncryptedFile.class, e);
            }
        }
		
	}
	
	//  update the high res thumbnail filename.
	public void setHighResThumbnail(String fileId) {
        if(StringUtil.isBlank(fileId)) {
            if(hasHighResThumbnail()) {
                try {
                    File iconFile = new File(pathInside(session.getEncryptedDataPath(), highResThumb));
                    iconFile.delete();
                }catch(Exception e) {
                    Logger.log(EncryptedFile.class, e);
                }
            }
            highResThumb = null;
        } else {
            try {
                if(hasHighResThumbnail()) {

                    File iconFile = new File(pathInside(session.getEncryptedDataPath(), highResThumb));
                    File newIcon = new File(pathInside(session.getEncryptedDataPath(), fileId));
                    iconFile.renameTo(newIcon);
                    highResThumb = fileId;
                }
            }catch(Exception e) {
            	Logger.log(EncryptedFile.class, e);
            }
        }
	}
	
	public boolean isThumbDownloaded() {
		return thumbDownloaded;
	}

	
	public boolean hasThumbnail() {
		return !StringUtil.isBlank(thumb);
	}
	
	public boolean hasHighResThumbnail() {
		return !StringUtil.isBlank(highResThumb);
	}
	
	public String getName() {
		return name;
	}

	public String getFileId() {
		return fileId;
	}

	public String getTitle() {
		return title;
	}

	public long getBytes() {
		return bytes;
	}
	
	public byte[] getFileKey() {
		return fileKey;
	}

	public void setFileKey(byte[] fileKey) {
		this.fileKey = fileKey;
	}

	/**
	 * fileId is assigned first so that filePath() yields the new target for the rename. fileCopied
	 * true requires outFile, which only the local-file constructor sets. The result is renameTo's
	 * outcome, but fileId stays changed even when the rename fails.
	 */
	public boolean setFileId(String fileId, boolean fileCopied) {
        boolean result = true;
		this.fileId = fileId;

        if(fileCopied) {
            result = outFile.renameTo(new File(filePath()));
        }
		return result;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * Works on a copy made by re-parsing the stored record, so the original record is left
	 * untouched. newFileName, when non-null, replaces the title. Thumbnail entries are added only
	 * when the record has no "thumbs" array; an existing array is kept as it is. The 96-pixel
	 * entry is added only when highResThumb is non-blank.
	 */
	public JSONObject getJson(String newFileName) {
		JSONObject obj = null;
		try {
			obj = (json == null) ? new JSONObject() : new JSONObject(json.toString());
			obj.put("id", fileId);
			obj.put("title", newFileName==null ? title : newFileName);
			obj.put("name", name);
			obj.put("size", bytes);
			obj.put("key", URLSafeBase64.encode(fileKey));
			obj.put("type", mimeType==null ? "application/octet-stream" : mimeType);
				
			if(hasThumbnail()) {
				JSONArray thumbs = obj.optJSONArray("thumbs");
				
				if(thumbs == null) {
					thumbs = new JSONArray();
					JSONObject thumbObj = new JSONObject();
						
						
					thumbObj.put("type", "image/png");
					thumbObj.put("id", thumb);
					thumbObj.put("size", 48);
					thumbs.put(thumbObj);
					
					if(!StringUtil.isBlank(highResThumb)) {
						thumbObj = new JSONObject();
						thumbObj.put("type", "image/png");
						thumbObj.put("id", highResThumb);
						thumbObj.put("size", 96 );
						thumbs.put(thumbObj);
					}
					obj.put("thumbs", thumbs);
				}
			}
		}catch(JSONException e) {
			Logger.log(EncryptedFile.class, e);
		}

		return obj;
	}

	
	@Override
	public String toString() {
		return title;
	}

    /**
     * Expects "file_id", "max_size", "url" and the "parameters" object in params. The size limit
     * is compared with the encrypted file's length. Each text parameter goes out as its own part,
     * then the file part follows. Success means status 200 or 201. Missing keys map to
     * BAD_SERVER_RESPONSE, I/O failures to ERROR_COPYING_FILE, and anything else to ERROR_OTHER.
     */
    public CommandResult uploadFile(JSONObject params) {
        CommandResult result = new CommandResult(false);
        try {

            String path = pathInside(session.getEncryptedDataPath(), params.getString("file_id"));
            Logger.log(EncryptedFile.class, "uploading: ", path);

            String charset = "UTF-8";
            File uploadFile = new File(path.toString());
            Logger.log(EncryptedFile.class, "uploading: ", path);
            File binaryFile = new File(path.toString());

            if(uploadFile.length() <= params.getLong("max_size")) {
                String requestURL = params.getString("url");
                // The boundary is the current time in hex, such as "18c2f3a9b10".
                String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.
                String CRLF = "\r\n"; // Line separator required by multipart/form-data.
                int CHUNK_LEN = 1024;

                HttpClientUtil client = new HttpClientUtil();
                HttpsURLConnection httpsURLConnection = client.establishConnection(requestURL, ProxySettings.fromDatabase());
                httpsURLConnection.setUseCaches(false);

                // set size of each chunk and send content within chunks.
                httpsURLConnection.setChunkedStreamingMode(CHUNK_LEN);
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setDoInput(true);

                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpsURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                httpsURLConnection.setRequestProperty("User-Agent", Global.HTTP_USER_AGENT);

                OutputStream output = null;
				PrintWriter writer = null;
                FileInputStream inputStream = null;

                try {
                    output = httpsURLConnection.getOutputStream();
                    writer = new PrintWriter(new OutputStreamWriter(output, charset), true);

                    // Uses the default charset of the writer set up above, not the local charset
                    // variable name repeated in the header of each part.
                    JSONObject postParams = params.getJSONObject("parameters");
                    Iterator<String> keys = postParams.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        addFormField(key, postParams.getString(key), writer, boundary);
                    }

                    // Send binary file.
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + binaryFile.getName() + "\"").append(CRLF);
                    writer.append("Content-Type: " + APPLICATION_OCTET_STREAM).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    // The flush puts the part headers on the wire before the raw bytes below are
                    // written straight to output, bypassing the writer.
                    writer.append(CRLF).flush();

                    inputStream = new FileInputStream(binaryFile);
                    int bytesAvailable = inputStream.available();
                    int maxBufferSize = 1024;
                    // available() may be 0 for an empty file; the full buffer size is used then so
                    // read can return -1 and the loop ends.
                    int bufferSize = bytesAvailable > 0 ? Math.min(bytesAvailable, maxBufferSize) : maxBufferSize;
                    byte[] buffer = new byte[bufferSize];
                    // read file and write it into form...
                    int bytesRead = -1;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                      output.write(buffer, 0, bytesRead);
                      output.flush();
                    }
                    inputStream.close();

                    // finish throws for a status other than 200 or 201; the inner catch only logs
                    // it, and the status is read again below to build the result.
                    List<String> responseLines = finish(writer, boundary, httpsURLConnection);
                    for (String s : responseLines) {
                        Logger.log(EncryptedFile.class, s);
                    }
                }catch(Exception e) {
                    Logger.log(EncryptedFile.class, "Error upoading file to KeeperApp: ", e);
                }finally {
					if(output!=null) output.close();
					if(writer!=null) writer.close();
					
				}
                int responseCode = httpsURLConnection.getResponseCode();
                Logger.log(EncryptedFile.class, "File Upload responseCode: ", responseCode);
                result = new CommandResult(responseCode == 201 || responseCode == 200);

            } else {
                Logger.log(EncryptedFile.class, "File too large.");
                result = new CommandResult(false, CommandResultCode.OVER_SIZE_LIMIT);
                // The over-size message has its "XXX" placeholder replaced with 100.
                result.setMessage(result.getMessage().replace("XXX","100"));
            }
        } catch(JSONException e) {
            Logger.log(EncryptedFile.class, e);
            result = new CommandResult(CommandResultCode.BAD_SERVER_RESPONSE, e);
        } catch(FileNotFoundException e) {
            Logger.log(EncryptedFile.class, e);
            result = new CommandResult(CommandResultCode.ERROR_COPYING_FILE, e);
        } catch (IOException e) {
	        Logger.log(EncryptedFile.class, e);
	        result = new CommandResult(CommandResultCode.ERROR_COPYING_FILE, e);
        } catch(Exception e) {
            Logger.log(EncryptedFile.class, e);
            result = new CommandResult(CommandResultCode.ERROR_OTHER, e);
        }

        return result;
    }
    
    /**
     * The main file is sent first, then each icon; the list has one result per upload in that
     * order, and the icon order follows the Set's iteration order.
     */
    public List<CommandResult> upload(JSONObject params, Set<JSONObject> iconUploadParams) {
        List<CommandResult> results = new ArrayList<CommandResult>();
        results.add(uploadFile(params));
        for(JSONObject o : iconUploadParams) {
            results.add(uploadFile(o));
        }
        return results;
    }

    public boolean exists() {
        File f = new File(filePath());
        if(f!=null && f.exists()) {
            return true;
        }
        return false;
    }

	public File getInFile() {
		return inFile;
	}


	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Prefers the high-resolution id unless it consists only of digits, in which case the 48-pixel
	 * id is returned.
	 */
	public String getThumbName() {
		if(!StringUtil.isNumeric(highResThumb)) {
			return highResThumb;
		}
		return thumb;
	}
	
	
    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    private void addFormField(String name, String value, PrintWriter writer, String boundary) {
        writer.append("--" + boundary).append(CRLF);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(CRLF);
        writer.append("Content-Type: text/plain; charset=" + CHARSET).append(CRLF);
        writer.append(CRLF);
        writer.append(value).append(CRLF);
        writer.flush();
    }

    /**
     * Ends the body with a blank line and the closing "--boundary--" delimiter. Closing the writer
     * also closes the connection's output stream, which completes the request. Only a 200 or 201
     * status causes the body lines to be read and returned.
     */
    private List<String> finish(PrintWriter writer, String boundary, HttpsURLConnection httpsURLConnection) throws IOException {
        List<String> response = new ArrayList<String>();

        writer.append(CRLF).flush();
        writer.append("--" + boundary + "--").append(CRLF);
        writer.close();

        // checks server's status code first
        int status = httpsURLConnection.getResponseCode();
        if (status == HttpsURLConnection.HTTP_OK || status== 201) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
            
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
			reader.close();
			httpsURLConnection.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }
        return response;
    }
    
    
}
