/*
 * Recovers SQLite databases from the platform's MobileSync backup folder by reading every backup
 * file up to 5,000,000 bytes as ISO-8859-1 text and checking it for the "SQLite format 3" header
 * text. For each hit, the bytes from the first "SQLite" marker onward are written to a numbered
 * .sql file under the data path's itunes folder. Database.isDatabase then decides whether to keep
 * that file as a listed record or delete it. Callers should read getErrorMessage whenever
 * clickStartButton returns null.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class ITunesRestoreLogic {

	/**
	 * Display data for one recovered database; toString gives e.g. "keeper_restore_1.sql, account,
	 * short date,  Number of Records: 12".
	 */
	public class ITunesBackupRecord {
		private String email;
		private Date date;
		private int numberOfRecords;
		private String file;
		private String path;

		public ITunesBackupRecord(String email, int numberOfRecords, Date date, String file, String path) {
			this.email = email;
			this.date = date;
			this.numberOfRecords = numberOfRecords;
			this.file = file;
			this.path = path;
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(file);
			sb.append(", ");
			sb.append(email);
			sb.append(", ");
			sb.append(DateFormat.getDateInstance(DateFormat.SHORT).format(date));
			sb.append(",  Number of Records: ");
			sb.append(numberOfRecords);
			return sb.toString();
		}
		
		public String getName() {
			return file;
		}
		
		public String getPath() {
			return path;
		}
	}
	
	/**
	 * Set just before each null return of clickStartButton; it starts empty and is not cleared by
	 * a later successful call.
	 */
	private String errorMessage = "";
	
	/**
	 * Returns null for an unsupported platform, a missing backup folder or a failed listing or
	 * scan, and otherwise a list that may be empty. Per-file failures are logged and that file is
	 * skipped.
	 */
	public List<ITunesBackupRecord> clickStartButton() {
		
		List<ITunesBackupRecord> results = new ArrayList<ITunesBackupRecord>();
		
		String restoreFilePath = Global.getDataPath() + File.separator + "itunes";
		File restoreFilePathDir = new File(restoreFilePath);
		if (!restoreFilePathDir.exists()) {
			Logger.log(null, "Create path: ", restoreFilePath);
			restoreFilePathDir.mkdirs();
		}
		
		// Advances only when a candidate is accepted, so accepted files are numbered 1, 2, 3 and a
		// rejected candidate's name is reused by the next one.
		int fileIndex = 1;

		String userHome = System.getProperty("user.home");

		File root =  null;

		if(Global.MAC_OS_X ) {
			root = new File(userHome + "/Library/Application Support/MobileSync/Backup");
		} else if (Global.WINDOWS) {
			// Newer Windows versions keep the backups under AppData, older ones under Application Data
			String rootPath = System.getProperty("user.home") + "\\AppData\\Roaming\\Apple Computer\\MobileSync\\Backup";
			File tempRoot = new File(rootPath);
			if (tempRoot.exists()) {
				root = new File(rootPath);
			} else {
				rootPath = System.getProperty("user.home") + "\\Application Data\\Apple Computer\\MobileSync\\Backup";
				tempRoot = new File(rootPath);
				if (tempRoot.exists()) {
					root = new File(rootPath);
				}
			}
		} else {
			errorMessage = "Your platform does not support the Restore application";
			return null;
		}
		
		// On Windows root stays null when neither folder exists, which leads to the "unable to
		// find the location" error below.
		Logger.log(null, "Scanning: ", root != null ? root.getAbsolutePath() : null);
		
		if (root != null && root.exists()) {
	
			try {
				boolean recursive = true;
				
				Collection files = null;
				
				try {
					// A null extension filter lists every file, and recursive descends into all
					// subfolders of the backup root.
					files = FileUtils.listFiles(root, null, recursive);
				} catch (Exception exp) {
					Logger.log(null, "Error listing files", exp);
					errorMessage = "We were unable to find an iTunes installation.  Please contact support@vendor.example for help";
					return null;
				}
				// Only a quick test for the header text anywhere in the file; MULTILINE lets $
				// match at any line end, so binary content after the header does not stop the
				// match.
				Pattern p = Pattern.compile("SQLite format 3.*$", Pattern.MULTILINE);
				
				File fileName = null;
				
				CharBuffer cb = null;
				
				int numScans = 1;
				
				// ISO-8859-1 maps each byte to exactly one char, so the text can be encoded back
				// to the identical bytes later.
				Charset charset= Charset.forName("8859_1");
				CharsetDecoder decoder= charset.newDecoder();
				decoder.onMalformedInput(CodingErrorAction.IGNORE);
				decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
				
				String sqlFile = null;
				
				Logger.log(null, "Pre-iterator: " + files.size());
				
				for(Iterator iterator = files.iterator(); iterator.hasNext();) {
					
					numScans++;
					
					try {
											
						fileName = (File) iterator.next();

						try {
							if (cb != null) {
								cb.clear();
								cb.reset();
							}
						} catch (Exception exp3) {
						}
						
						try {
							

							FileChannel fc = null;
							
							try {
								FileInputStream fis = new FileInputStream(fileName);
								fc = fis.getChannel();
								
							} catch (Exception exp3) {
								Logger.log(null, "Exp3 in fis: ", exp3);
								continue;
							}
							
							if (fc == null) {
								Logger.log(null, "fc is null");
								continue;
							} else {
								
								ByteBuffer bb = null;
								
								try {
									// The whole file is memory-mapped read-only; the int cast
									// limits the mapped length.
									bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, (int)fc.size());
								} catch (Exception exp4) {
									Logger.log(null, "fc.map error: ", exp4);
									continue;
								} finally {
									// Closing the channel here does not invalidate the mapped
									// buffer, which stays readable after the close.
									fc.close();
								}
								
								if (bb == null) {
									Logger.log(null, "bb is null");
									continue;
								} else if (bb.capacity() > 5000000) {
									Logger.log(null, "Too big, prob not a keeper file");
									continue;
								} else {
									
									// Decode the bytes as ISO-8859-1 text.
									try {
										cb = decoder.decode(bb);
									} catch (Exception exp2) {
										Logger.log(null, "Exp3 in decode: ", exp2);
										continue;
									}
									
								}
							}
						} catch (Exception exp2) {
							Logger.log(null, "Excepion in file chec: ", exp2);
							continue;
						}
						
						
						if (cb == null) {
							//Not anything readable
							Logger.log(null ,"cb null, continue");
							continue;
						}

						Matcher m = p.matcher(cb);
						if (m.find()) {
							
							CharsetEncoder encoder = charset.newEncoder();
							
							// Re-encoding with the same charset rebuilds the file's original bytes
							// for the byte-level header search.
							ByteBuffer b = encoder.encode(cb);
							
							// Null means no "SQLite" byte sequence was found, so nothing is
							// written for this file.
							ByteBuffer newBuff = removeCrap(b);
							
							
							if (newBuff != null) {
								
								sqlFile = "keeper_restore_" + fileIndex + ".sql";
								String sqlFileName = restoreFilePath + File.separator + sqlFile;
								FileOutputStream fos = new FileOutputStream(sqlFileName);
								FileChannel fcOut = fos.getChannel();
								
								fcOut.write(newBuff);
								
								fcOut.close();
								
								Database.DatabaseValidationInfo info = new Database.DatabaseValidationInfo();
								
								// The candidate is validated by opening it as a database; info
								// then supplies the account and the password count for the record.
								if (Database.isDatabase(sqlFileName, info)) {
									
									// The record date is the backup file's last-modified time, not
									// the time of the restore.
									ITunesBackupRecord rec = new ITunesBackupRecord(info.getAccount(), info.getNumPasswords(), new Date(fileName.lastModified()), sqlFile, sqlFileName);
									results.add(rec);
									
									fileIndex++;
									
								} else {
									// A rejected candidate is deleted so that only valid databases
									// remain in the restore folder.
									File f = new File(sqlFileName);
									f.delete();
								}
							}
						}
							
					} catch (Exception exp) {
						Logger.log(null, "Exception: ", exp);					

					}
					
				} //for
				
				
			} catch (Exception exp) {
				Logger.log(null, "Got exception when searching the file system", exp);
				errorMessage = "Problem performing restore: " + exp.getMessage();
				return null;
			}	
			
		} else {
			errorMessage = "We were unable to find the location of your iTunes backups.  Did you sync your device with this computer?  Please contact support@vendor.example for help";
			return null;
		}

		
		return results;
	}
	
	
	/**
	 * Debug helper that prints the remaining bytes as signed decimals, 12 per line, and consumes
	 * the buffer up to its limit.
	 */
	void showBufferData(ByteBuffer bb) {
		int charNum = 0;
		while (bb.hasRemaining()) {
			byte i = bb.get();
			System.out.print(i + " ");
			charNum++;
			if ((charNum % 12) == 0) {
				System.out.println();
			}
		}
		System.out.println();
	}
	
	/**
	 * Finds the first byte sequence S,Q,L,i,t,e and returns a new flipped buffer holding
	 * everything from that S to the end of the input, or null if the sequence is absent. For
	 * example, with input "xxSQLite..." the S is read at index 2 and the copy starts at index 2.
	 */
	ByteBuffer removeCrap(ByteBuffer buf) {
		// Starts the scan at byte 0 whatever position the caller left.
		buf.rewind();
		
		byte b;
		
		ByteBuffer newBuf = ByteBuffer.allocate(buf.capacity());
		
		newBuf.rewind();
		
		while (buf.hasRemaining()) {
			
			b = buf.get();
			
			if (b == 83) { //S
	
				//SQLite databases start with the header "SQLite"
				int startPos = buf.position();

				byte test2 = buf.get();

				if (test2 == 81) { //Q
					byte test3 = buf.get();
					if (test3 == 76) { //L
						byte test4 = buf.get();
						if (test4 == 105) { //i
							byte test5 = buf.get();
							if (test5 == 116) { //t
								byte test6 = buf.get();
								if (test6 == 101) { //e
									//yes, it's a match!
									buf.position(startPos-1);
									while (buf.hasRemaining()) {
										newBuf.put(buf.get());
									}
									// The flip sets the limit to the number of bytes copied, so
									// only the copied bytes are written out.
									newBuf.flip();
									buf.rewind();
									return newBuf;
								}
							}
						}
					}
				}
			}
	 	}
	
		//no SQLite header found
		return null;
	}

	/**
	 * Meaningful only after clickStartButton has returned null.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
}
