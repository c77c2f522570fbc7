/*
 * Runs a background updater that fetches a version properties file from the server, compares the
 * server version with the running one, downloads any missing library files and the new jar next to
 * the running jar, then swaps the jars and relaunches. update() starts a thread that calls
 * checkUpdate() until it sets updateNeeded. The thread then waits until MainFrame allows updating,
 * may ask the user, and either opens a downloaded macOS disk image or replaces the jar, calls
 * startSecondJVM() and exits. checkUpdate and the thread share state through fields such as
 * updateNeeded, promptNeeded, runDmg, updateCmd and updateName. checkLibraries() separately
 * fetches a fixed library list and relaunches when it downloaded any library except cacerts.
 */
package com.peldenia.keeperdesktop.classes;

import org.json.JSONArray;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.server.HttpClientUtil;
import com.peldenia.keeperdesktop.util.DownloadUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JOptionPane;

public class Updater {

	/**
	 * Created eagerly, so the constructor and the URL field initialisers, which read LoginLogic's
	 * session, run the first time this class is used.
	 */
	private static Updater instance = new Updater();

	/**
	 * Settings key that asks the next start to delete the downloaded disk image once the new
	 * launcher exists.
	 */
	private static final String REMOVEDMG = "removedmg";
	private static final String DMGFILENAME = "KeeperDesktop.dmg";
	/**
	 * A directory with this name next to the jar turns off update() and the downloads in
	 * checkLibraries and checkUpdate.
	 */
	private static final String SOURCEDIRECTORY = "src";

	/**
	 * Key in versionProperties that holds the server's version, set to "version2" in the
	 * constructor.
	 */
	private String versionProperty;

	boolean updateNeeded = false;
	/**
	 * Base URL for the new jar, for the libraries under lib/, for the disk image and for the
	 * update file list.
	 */
	private String DOWNLOAD_URL = "https://" + LoginLogic.getSession().getpaymentSite() + "/en_US/static/apps/";
	private String VERSION_URL  = "https://" + LoginLogic.getSession().getpaymentSite() + "/desktop/";
	/**
	 * checkUpdate adds "_" plus Global.versionType when that is not blank, then ".txt"; for
	 * example, type "beta" fetches desktop_version_beta.txt.
	 */
	private String VERSION_FILE = "desktop_version";
	
	private String KEEPER_BASE_NAME = "KeeperDesktop-";
	private String FILE_LIST_BASE_NAME = "update-";
	
	/**
	 * Filled again on each check; Properties.load adds or overwrites keys but never removes keys
	 * from earlier loads.
	 */
	private Properties versionProperties = new Properties();

	/**
	 * Directory of the running jar with a trailing separator; it stays empty if the constructor
	 * fails.
	 */
	private String jarPath = "";

	/**
	 * True when a helper jar for the current version exists, so startSecondJVM launches updateName
	 * instead of the main jar.
	 */
	private boolean updateCmd;
	private String updateName;
	private boolean respawn = true;
	private boolean promptNeeded;
	/**
	 * Keeps the thread's second loop running; cleared when the user declines or just before the
	 * relaunch.
	 */
	private boolean notDone = true;

	private boolean runDmg = false;
	
	private String dmgTempFileName;
	private String macOSXJavaLauncher;

	public Properties getVersionProperties() {
		return versionProperties;
	}

	/**
	 * Finds the directory of the code source through the protection domain; any failure is only
	 * logged, and macOSXJavaLauncher and dmgTempFileName then stay null.
	 */
	private Updater() {
		try {
			File parent = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
			jarPath = parent.getAbsolutePath() + File.separator;
			// If this launcher file exists, the code takes it that the disk image was installed;
			// it is checked both at startup and in checkUpdate.
			macOSXJavaLauncher = jarPath + "../MacOS/JavaAppLauncher";
			dmgTempFileName = Global.getDataPath() + File.separator + "temp_" + DMGFILENAME;
			this.versionProperty = "version2";
			Logger.log(null, "jarPath: " + jarPath);
		} catch (Exception e) {
			Logger.log(null, "error in jar path");
		}
	}

	public static Updater getInstance() {
		return instance;
	}

	public void setRespawn(boolean respawn) {
		this.respawn = respawn;
	}

	public void update() {

		if (( new File(jarPath + SOURCEDIRECTORY).exists() ) || (new File(jarPath + File.separator + "noupdate").exists())) {
			Logger.log(null, "Noupdate requested.  Not starting update thread.");
		} else {

			/*
			 * Because OSX can't always delete the correct file the old way (new jvm), we need to do it here.
			 * This assumes that the user downloaded and ran the new dmg file.
			 */
			if( Global.MAC_OS_X && Global.globalSettings.getBooleanSetting(REMOVEDMG) ) {
				// A missing image file or launcher keeps the setting, so the same check runs again
				// at the next start.
				File f = new File( dmgTempFileName );
				Logger.log( Updater.class, "looking for: ", f.getAbsolutePath() );
				Logger.log( Updater.class, "looking for: ", f.getAbsolutePath() );
				if( f.exists() && new File(macOSXJavaLauncher).exists()) {
					if( f.delete() ) {
						Global.globalSettings.deleteSetting(REMOVEDMG);
					} else {
						Logger.log( Updater.class, "Error - couldn't delete file." );
					}
				}
			}
			
			Logger.log(null, "Starting update thread.");

			Thread thread = new Thread() {
				@Override
				public void run() {

					// The first loop only polls; any exception, an interrupt included, ends the
					// thread without updating.
					while (!updateNeeded) {
						try {
							checkUpdate();
							if (updateNeeded) {
								// ok, don't sleep....
							} else {
								// Sleeps 100,000 ms, which is 100 s, between calls, but
								// checkUpdate returns at once until 20 hours have passed, so the
								// server is contacted at most once per 20 hours.
								sleep(100000);
							}

						} catch (Exception e) {
							return;
						}
					}

					// Tries again every 10 s until MainFrame.isOkayToUpdate() returns true.
					while (notDone) {

						Logger.log(null, "Check if okay to update. ", updateNeeded, ", ", MainFrame.isOkayToUpdate());
						if (updateNeeded && MainFrame.isOkayToUpdate()) {
							if (promptNeeded) {
								UpdateNotice notice = new UpdateNotice();
								notice.initialize(null);

								// Waits up to 1000 × 100 ms, which is 100 s, for the main window
								// to be visible before asking, and asks anyway once that time is
								// up.
								for (int i = 0; i < 1000; ++i) {
								       if(  MainFrame.getInstance().isVisible()  ) break;
								       try {
								        Thread.sleep(100); // avoid busy waiting
								       } catch (InterruptedException ie) {
								       }
								     }

								// Declining ends the thread, so no further check runs until the
								// application starts again.
								if (!notice.ask()) {
									updateNeeded = false;
									notDone = false;
									return;
								}
							}

							if( runDmg ) {
								try {
									Logger.log( Updater.class, "Opening Dmg file: ", dmgTempFileName );
									// The flag is saved before the image is opened, so the next
									// start deletes the image once the launcher is installed.
									Global.globalSettings.setBooleanSetting(REMOVEDMG, true);
							        Desktop.getDesktop().open( new File(dmgTempFileName) );
							    } catch (IOException e) {
							    	Logger.log( Updater.class, e );
							    }
							} else {
								Logger.log(null, "upating to: " + getNewName());
								File oldFile = new File(jarPath + "KeeperDesktop.jar");
								if (Global.WINDOWS) {
									//
									// windows, replace jar directly
									//
									File newFile = new File(jarPath + getNewName());
	
									String runme = "";
									try {
										// Runs cmd /C copy /Y to overwrite the fixed-name jar; a
										// nonzero exit code or an exception ends the thread, and
										// the application keeps running on the old jar.
										runme = getCmdPath() + " /C copy /Y \"" + newFile.getAbsolutePath() + "\" \"" + oldFile.getAbsolutePath() + "\"";
										Logger.log(null, "Copy: " + runme);
										Process p = Runtime.getRuntime().exec(runme);
										p.waitFor();
										if (p.exitValue() != 0) {
											Logger.log(null, "Error copying file.");
											return;
										}
									} catch (Exception e) {
										Logger.log(null, "Unable to run copy command: " + runme, e);
										return;
									}
									// The helper jar name uses the current version; for example,
									// 5.1 looks for updateWindows-5.1.jar.
									updateName = jarPath + "updateWindows-" + Global.versionNumber + ".jar";
									if( new File( updateName ).exists() ) {
										updateCmd = true;
									}
								} else {
									//
									// linux or mac, rename old, rename new, start new jvm by hand, die
									//
									updateName = jarPath + "updateUnix-" + Global.versionNumber + ".jar";
									if( new File( updateName ).exists() ) {
										updateCmd = true;
									}
									
									// replace jar directly
									File dest = new File( jarPath + KEEPER_BASE_NAME + Global.versionNumber + ".jar");
									// The backup name is KEEPER_BASE_NAME plus the current
									// version; any old file with that name is removed so that the
									// rename does not run into it.
									if( dest.exists() ) {
										dest.delete();
									}
		
									// A failed rename is only logged, and the new jar is still
									// moved in.
									if( !oldFile.renameTo(dest) ) {
										Logger.log(null, "Error moving " + oldFile.getAbsolutePath() + " to " + dest.getAbsolutePath() );
									}
		
									// replace original with new jar
									File newFile = new File(jarPath + getNewName());
									dest = new File(jarPath + "KeeperDesktop.jar");
		
									Logger.log(null, "moving: " + newFile.getAbsolutePath() + " to " + dest.getAbsolutePath() );
									
									//move new jar to KeeperDesktop.jar
									if (newFile.renameTo(dest)) {
										// The swap worked, so the backup copy of the old jar is
										// deleted.
										try {
											File tempfile = new File( jarPath + KEEPER_BASE_NAME + Global.versionNumber + ".jar");
											tempfile.delete();
										} catch (Exception e) {
										}
									} else {
										Logger.log(null, "Error moving new file");
										new File( jarPath + KEEPER_BASE_NAME + Global.versionNumber + ".jar").renameTo(oldFile); // reverse our steps if rename fails!
										// When a helper jar exists the thread stops without
										// relaunching; otherwise it goes on to relaunch whatever
										// jar is in place.
										if( updateCmd ) {
											return;
										}
									}
								}
	
								notDone = false;
								startSecondJVM();
							}

							// Both branches end the process; on the disk image path it exits right
							// after asking the desktop to open the image.
							System.exit(0);
						}
						try {
							sleep(10000);
						} catch (Exception e) {
						}
					}
				}

			};
			thread.setName("Updater");
			thread.start();
		}
	}

	/**
	 * Tries %windir%\system32\cmd.exe, then the fixed system path, then a bare "cmd" that the
	 * system looks up; an unset windir yields a path starting with "null" that does not exist, so
	 * the next choice is used.
	 */
	private String getCmdPath() {
		String cmdPath = System.getenv("windir") + "\\system32\\cmd.exe";
		File tmp = new File(cmdPath);
		if (tmp.exists() == false) {
			cmdPath = "c:\\windows\\system32\\cmd.exe";
			tmp = new File(cmdPath);
			if (tmp.exists() == false) {
				cmdPath = "cmd";
			}
		}
		return cmdPath;
	}

	/**
	 * Starts at zero, so the first call always checks the server.
	 */
	private long lastChecked = 0;
	private void checkUpdate() {
		
		//only check for update every 20 hours
		if( (lastChecked + 20*60*60*1000) > System.currentTimeMillis() ) return;
		// The time is stored before any network call, so a failed check also waits 72,000,000 ms,
		// which is 20 hours.
		lastChecked = System.currentTimeMillis();
	
		Logger.log(null, "Checking for update");
		
		boolean isUpdateNeeded = false;
		
		//download version file
		StringBuilder versionName = new StringBuilder(VERSION_FILE);
		if( !StringUtil.isBlank(Global.versionType) ) {
			versionName.append('_').append(Global.versionType);
		}
		
		versionName.append(".txt");
		String versionContents = new HttpClientUtil().readFileAsString(VERSION_URL, versionName.toString() );

		try {
			// A parse failure is ignored, and the properties from earlier loads stay in use.
			versionProperties.load(new ByteArrayInputStream(versionContents.getBytes("UTF-8")));
		} catch (Exception e) {
		}
		
		//check for any new terms
		Terms t = new Terms();
		t.check(jarPath, versionProperties);

		//update to current jre on mac OS X
		if( Global.MAC_OS_X ) {
			String macOSVersion = System.getProperty("os.version");
			Logger.log(Updater.class, "Checking MAC OS X for JRE compatibility: ", macOSVersion);
		
			// download new dmg
			String[] versionParts = macOSVersion.split("\\.");
			boolean updatedmg = false;
			if (versionParts.length > 1) {
				if (10 < Integer.valueOf(versionParts[0])) {
					updatedmg = true;
					Logger.log(Updater.class, "Setting update dmg flag to true.");
				} else if (10 == Integer.valueOf(versionParts[0]) && 7 < Integer.valueOf(versionParts[1])) {
					updatedmg = true;
					Logger.log(Updater.class, "Setting update dmg flag to true.");
				} else {
					Logger.log(Updater.class, "OS is not compatible with new jre.  OS version: ", macOSVersion);
				}
			} else {
				Logger.log(Updater.class, "Error os version is not 2 or more digits.");
			}
		
			if( updatedmg ) {
				File f = new File(macOSXJavaLauncher);
				Logger.log(Updater.class, "Check if new launcher exists.  ", f.getAbsolutePath() );
				// The disk image is only needed while the new launcher is absent.
				if (!f.exists()) {
					Logger.log(Updater.class, "Launcher doesn't exist: " , f.getAbsolutePath() , ", check for dmg." );
					File dmgFile = new File( dmgTempFileName );
		
					if( dmgFile.exists() ) {
						//already downloaded
						Logger.log(Updater.class, "dmg already downloaded." );
						//sleep a little so we don't collide with a download that is still finishing up
						try {
							// An image that already exists is used after a 1 s pause, and it is
							// not downloaded again.
							Thread.sleep( 1000 );
						} catch (InterruptedException e) {
						}
					} else {
						DownloadUtil.downloadFile(DOWNLOAD_URL + DMGFILENAME, dmgTempFileName);
					}
					//if the file is there, the updater thread will open it
					if( dmgFile.exists() ) {
						// Sets the flags so the thread asks the user, then opens the image; the
						// return skips the jar version check.
						updateNeeded = true;
						runDmg = true;
						promptNeeded = true;
						isUpdateNeeded = true;
						return;
					} else {
						Logger.log(Updater.class, "Error downloading dmg file." );
					}
				}
			}
		}
		
		//check for version update
		if( !StringUtil.isBlank( Global.versionNumber ) &&
				!StringUtil.isBlank( versionProperties.getProperty( versionProperty ) ) &&
				!Global.versionNumber.equalsIgnoreCase( versionProperties.getProperty( versionProperty ) ) ) {
			
			// check for ignore_versions property
			String ignoreVersions = versionProperties.getProperty("ignore_versions");
			// ignore_versions is a regular expression that must match the whole current version
			// string.
			if (!StringUtil.isBlank(ignoreVersions) && (Global.versionNumber.matches(ignoreVersions))) {
				Logger.log(Updater.class, "ignoring version: ", Global.versionNumber, ", current version: ", Global.versionNumber, ", ignore: ", ignoreVersions);
			} else {
				try {
					Logger.log(Updater.class, "Current Version: ", Global.versionNumber, ", Server Version: ", versionProperties.getProperty(versionProperty));
					// The -1 limit keeps trailing empty parts; for example, "1.0." gives three
					// parts, and the empty one fails parseInt and is caught below.
					String[] currentVersionParts = Global.versionNumber.split("\\.", -1); //pass in -1 so we count empty strings
					String[] serverVersionParts = versionProperties.getProperty(versionProperty).split("\\.", -1);
		
					// For example, current "1.0.2" with server "1.0" counts as needing an update,
					// so the client moves to the server's version.
					if( Global.versionNumber.startsWith(versionProperties.getProperty(versionProperty) + "." ) &&
							!Global.versionNumber.equals(versionProperties.getProperty(versionProperty) )) {
						//currenVersion is longer (1.0.2 versus 1.0)
						isUpdateNeeded = true;
					} else {
						// Parts are compared as numbers: current 1.2 against server 1.10 gives 2 <
						// 10, an update; 1.0 against 1.0.1 reaches i == 2, an update; 2.0 against
						// 1.9 stops with no update.
						for (int i = 0; i < serverVersionParts.length; i++) {
							if (i == currentVersionParts.length) {
								// the current version has fewer numbers (1.0 versus 1.0.1)
								isUpdateNeeded = true;
								break;
							} else if (Integer.parseInt(currentVersionParts[i]) < Integer.parseInt(serverVersionParts[i])) {
								isUpdateNeeded = true;
								// check if this particular version prompts the user
								promptNeeded = Global.versionNumber.matches(getVersionProperties().getProperty("prompt"));
								break;
							} else if (Integer.parseInt(currentVersionParts[i]) > Integer.parseInt(serverVersionParts[i])) {
								// current version is more recent
								break;
							}
						}
					}
				} catch (Exception e) {
					Logger.log(null, "Error checking version!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", e);
				}
			}
		}
				
		//get files and create lib, etc... then download those files.
		//set needs update to true.
		if (isUpdateNeeded) {
			Logger.log(null, "Update Needed: running version: " + Global.versionNumber + ", upgrade to version: " + versionProperties.getProperty(versionProperty));

			// The list name comes from the library_list property; for example, "7" fetches
			// update-7.txt from DOWNLOAD_URL.
			String updateJSON = new HttpClientUtil().readFileAsString(DOWNLOAD_URL, FILE_LIST_BASE_NAME + versionProperties.getProperty("library_list") + ".txt");
			
			if( updateJSON != null && updateJSON.length() > 0 ) {
				try {
					JSONObject updateObject = new JSONObject(updateJSON);
					JSONArray libs = updateObject.getJSONArray("lib");
					if (!new File(jarPath + SOURCEDIRECTORY).exists()) {
						// The loop condition stops at the first rejected name or failed download.
						for (int i = 0; isUpdateNeeded && i < libs.length(); ++i) {
							JSONObject fileObject = libs.getJSONObject(i);
							String name = fileObject.getString("fn");
							if (StringUtil.isBlank(name)) {
								continue;
							}
							// Rejects names that resolve to the jar directory itself or outside
							// it, such as "../x.jar".
							if (!isInsideJarPath(name)) {
								Logger.log(null, "invalid file name: " + name);
								isUpdateNeeded = false;
								continue;
							}
							//only download files that are missing
							File f = new File(jarPath + name);
							// A file that already exists is kept and not downloaded again.
							if (!f.exists()) {
								if (!DownloadUtil.downloadFile( DOWNLOAD_URL + "lib/" + name, jarPath + name ) ) {
									Logger.log(null, "error downloading file: " + name);
									isUpdateNeeded = false;
								}
							}
						}
					}
	
					if( isUpdateNeeded ) {
						// The new jar is fetched only after all libraries succeeded, and only if
						// it is not already present.
						String jarName = getNewName();
						if (!isInsideJarPath(jarName)) {
							Logger.log(null, "invalid file name: " + jarName);
							isUpdateNeeded = false;
						} else if (!new File(jarPath + jarName).exists()) {
							if (!DownloadUtil.downloadFile(DOWNLOAD_URL + jarName, jarPath + jarName)) {
								isUpdateNeeded = false;
							}
						}
					}
					
					Logger.log(null, "done downloading udpate files.");
				} catch (Exception e) {
					isUpdateNeeded = false;
					Logger.log(null, "Error reading filelist.", e);
				}
			} else {
				Logger.log(null, "Update is supposed to be needed, but no files to update.");
				isUpdateNeeded = false;
			}
		} else {
			Logger.log(null, "no update needed at this time.");
		}
		
		// The shared flag is set from the local result here, and only the disk image path returns
		// before this point.
		updateNeeded = isUpdateNeeded;

		if( updateNeeded ) {
			Logger.log(null, "Check for udpate finished. Update needed.");
		} else {
			Logger.log(null, "Check for udpate finished. No update needed.");
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test; the equality test
	 * rejects an empty name, and an I/O error counts as outside.
	 */
	private boolean isInsideJarPath(String name) {
		try {
			File base = new File(jarPath).getCanonicalFile();
			File target = new File(jarPath + name).getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * For example, server version "5.2" with type "beta" gives KEEPER_BASE_NAME + "5.2_beta.jar";
	 * with no type, KEEPER_BASE_NAME + "5.2.jar".
	 */
	private String getNewName() {
		StringBuilder jarName = new StringBuilder();
		jarName.append(KEEPER_BASE_NAME).append(versionProperties.getProperty(versionProperty));
		if( !StringUtil.isBlank(Global.versionType) ) {
			jarName.append('_').append(Global.versionType);
		}
		jarName.append(".jar");
		return jarName.toString();
	}

	public void checkLibraries() {
		Logger.log( Updater.class, "check libraries" );
		// This local only decides whether to relaunch here; startSecondJVM still checks the
		// respawn field.
		boolean respawn = false;

		String libraries[] = { "bcprov-jdk15on-1.48.jar",
							"cacerts", 
							"commons-io-1.4.jar", 
							"commons-logging-1.1.3.jar",
							"log4j-1.2.17.jar", 
							"guava-18.0.jar",
							"guice-4.0-no_aop.jar",
							"sqlite-jdbc-3.8.11.2.jar",
							"tyrus-standalone-client-1.11.1.jar",
							"tika-core-1.6.jar",
							"javax.inject-1.jar",
							"aopalliance-1.0.jar",
							"proxy-vole-1.0.2.jar",
							"ini4j-0.5.4.jar",
							"jna-4.2.2.jar",
							"jna-platform-4.2.2.jar"
							};

		if( !( new File(jarPath + SOURCEDIRECTORY).exists() ) ) {
			for (String library : libraries) {
				File lib = new File(jarPath + library);
				if (!lib.exists()) {
					if( !DownloadUtil.downloadFile(DOWNLOAD_URL + "lib/" + library, jarPath + library) ) {
						// One failed download stops the loop and turns off the relaunch, even if
						// earlier libraries were downloaded.
						respawn = false;
						break;
					} else {
						//if it's cacerts, no need to respawn....
						if( !"cacerts".equals( library ) ) {
							// A newly downloaded cacerts alone does not cause a relaunch.
							respawn = true;
						}
					}
				}
			}
		}
		
		if (respawn) {
			startSecondJVM();
			System.exit(0);
		}
	}
	
	/**
	 * Appends java.home/bin/java; the Windows caller adds ".exe".
	 */
	private void defaultJavaPath( String separator, StringBuilder javaPath ) {
		javaPath.append( System.getProperty("java.home") );
		javaPath.append( separator );
		javaPath.append("bin");
		javaPath.append( separator );
		javaPath.append("java");
	}
	
	/**
	 * Returns true when a process was started or the user was told to restart, and false when
	 * respawn is off or the launch throws.
	 */
	private boolean startSecondJVM() {
		if (!respawn) return false;

		String separator = System.getProperty("file.separator");
		StringBuilder javaPath = new StringBuilder();
		ArrayList<String> cmd = new ArrayList<String>();

		// The launcher path is made by replacing "Java" in jarPath with "MacOs/JavaAppLauncher".
		File f = new File(jarPath.replace("Java", "MacOs/JavaAppLauncher"));
		
		// With that launcher present, no process is started; the user sees a restart message, and
		// the caller then exits.
		if( Global.MAC_OS_X && f.exists() ) {
			final String msg = Translation.get("UpdateRestart");
			ThreadUtilities.requiresSwingThread(true, new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(MainFrame.getInstance(), msg, "", JOptionPane.PLAIN_MESSAGE, Icons.getLogo40() );
				}
			});
			return true;
		}

		if (Global.WINDOWS) {

			// A jre bundled beside the jar is used before the one running now.
			File javaExe = new File(jarPath + "jre\\bin\\java.exe");
			if (javaExe.exists()) {
				javaPath.append(javaExe.getAbsolutePath());
			} else {
				defaultJavaPath(separator, javaPath);
				javaPath.append(".exe");
			}
		} else {
			defaultJavaPath(separator, javaPath);
		}
		cmd.add(javaPath.toString());
		cmd.add("-Xms256m");
		cmd.add("-Xmx1g");
		cmd.add("-jar");
		// With a helper jar it is launched alone; otherwise the main jar is started with a
		// "noupdate" argument.
		if (updateCmd) {
			cmd.add(updateName);
		} else {
			cmd.add(jarPath + "KeeperDesktop.jar");
			cmd.add("noupdate");
		}

		try {
			Logger.log( null, "Respawn: " + cmd.toString() );
			String[] array = cmd.toArray(new String[cmd.size()]);
			ProcessBuilder processBuilder = new ProcessBuilder(array);
			// The child process is not waited on, since each caller calls System.exit right after.
			processBuilder.start();
			return true;
		} catch (Exception e) {
			Logger.log( Updater.class, e );
		}
		return false;
	}
}
