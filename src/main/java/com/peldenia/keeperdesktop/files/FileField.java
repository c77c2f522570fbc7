/*
 * Shows one encrypted file as a Swing row: an icon (a downloaded thumbnail or the system icon for
 * the file's extension), a title line and a size line, plus an action button. The button's type
 * (DELETE, OPEN, DOWNLOAD or CANCELDOWNLOAD) is the field's state. Clicks and the title's popup
 * menu read that type to decide whether to decrypt and open or save, to post download or cancel
 * events on GlobalEventBus, or to ask the parent FilesPanel to delete. afterDownload moves the
 * type on once a download ends. Decrypted copies are opened on a worker thread that keeps deleting
 * the copy until it is gone.
 */
package com.peldenia.keeperdesktop.files;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.FilesPanel;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.gui.event.DownloadCancelEvent;
import com.peldenia.keeperdesktop.gui.event.DownloadRequestEvent;
import com.peldenia.keeperdesktop.gui.fields.FileActionButton;
import com.peldenia.keeperdesktop.gui.fields.TextField;
import com.peldenia.keeperdesktop.server.License;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import org.jsoup.helper.StringUtil;

public class FileField extends Box {
	/**
	 * Its current type is read at click time by every handler, so changing it with setType is how
	 * the field switches between open, download, cancel and delete behaviour.
	 */
	private FileActionButton actionButton;
	private FileTextField titleField;
	/**
	 * Shows the summarized byte count; getText, setText and getCopyValue work on this field, not
	 * on the title.
	 */
	private TextField sizeField;
	private JLabel icon;
	private Box labelBox;
	private EncryptedFile encryptedFile;
	
	/**
	 * createButtons must run before FileTextField is built, because that constructor is given
	 * actionButton. The editable flag selects the DELETE button, makes the title editable and adds
	 * scroll-into-view on focus; it cannot be changed later.
	 */
	public FileField(EncryptedFile file, boolean editable) {
		super(BoxLayout.X_AXIS);
		this.encryptedFile=file;
		createButtons(editable);
		titleField=new FileTextField(actionButton,editable);
		titleField.setFont(Fonts.getFIELD_TEXT());
		titleField.setText(encryptedFile.getTitle());
		// The tooltip shows the stored file name only when it is not blank.
		if (StringUtil.isBlank(encryptedFile.getName()) == false) {
			titleField.setToolTipText(encryptedFile.getName());
		}
		if (editable) {
			titleField.setEditable(true);
		}
		titleField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.getBorderColor()),UITools.createBorder(0, 10, 0, 10)));
		titleField.getTextField().setBorder(BorderFactory.createEmptyBorder());
		titleField.getValueBox().setBorder(BorderFactory.createEmptyBorder());
		titleField.setOpaque(true);
		if (editable) {
			addScrollFocusListener(titleField);
		}

		UITools.setHeight(titleField, 37,0);
		// No text is set here; the size appears once refreshWindowColorsAndLanguage is called.
		sizeField=new TextField(null,false,null,null,false);
		sizeField.setFont(Fonts.getFIELD_TEXT());

		sizeField.getValueBox().setBorder(UITools.createBorder(0, 10, 0, 10));
		UITools.setHeight(sizeField.getValueBox(), 35, 0);
		sizeField.getTextField().setCursor(Global.normalCursor);
		sizeField.getTextField().setBorder(BorderFactory.createEmptyBorder());
		sizeField.getValueBox().setBorder(BorderFactory.createEmptyBorder());
		sizeField.setBorder(UITools.createBorder(0,10,0,10));
		sizeField.setFocusable(false);
		labelBox=Box.createVerticalBox();
		labelBox.add(titleField);
		labelBox.add(sizeField);
		Box iconPlusFields=Box.createHorizontalBox();
		this.icon = createIcon();
		if (icon != null) {
			Box iconBox=Box.createVerticalBox();
			iconBox.add(icon);
			
			iconBox.setBorder(BorderFactory.createMatteBorder(0,0,0,1,Theme.getBorderColor()));
			iconPlusFields.add(iconBox);
		}
		iconPlusFields.add(labelBox);

		iconPlusFields.setBackground(Theme.getNonEditBackground());
		iconPlusFields.setOpaque(true);
		iconPlusFields.setBorder(BorderFactory.createLineBorder(Theme.getBorderColor()));
		setOpaque(false);
		add(iconPlusFields);

		setBorder(UITools.createBorder(10,0,0,0));
	}
	
	/**
	 * Recomputes the size text from the file's byte count on each call, so a language or format
	 * change shows up without rebuilding the field.
	 */
	public void refreshWindowColorsAndLanguage() {
		if (titleField != null) {
			titleField.refreshWindowColorsAndLanguage();
		}
		sizeField.setText(UITools.summarizeByteCount(encryptedFile.getBytes()));
		sizeField.refreshWindowColorsAndLanguage();
		actionButton.refreshWindowColorsAndLanguage();
		if (icon != null) {
			icon.setForeground(Theme.getLabelColor());
		}
	}
	
	/**
	 * A thumbnail is used only when the file has one and it has already been downloaded. Otherwise
	 * an empty temp file with the same extension is created so FileSystemView can return the
	 * system icon, which is then centred in the square. For example, with scale(58) returning 58
	 * and a 32x32 icon, the margin is (58-32)/2 = 13 on each side. An icon of 58 or more in either
	 * direction gets no border. Any failure on that path falls back to the account icon.
	 */
	private JLabel createIcon() {
		JLabel icon = UITools.newJLabel();
		try {
			if (encryptedFile.hasThumbnail() == true && encryptedFile.isThumbDownloaded() == true) {
				icon.setVisible(false);
				icon.setIcon(encryptedFile.readThumbnail());
				icon.setVisible(true);
				icon.setBorder(UITools.createBorder(5,5,5,5));
			} else {
				try {
					// A name without a dot gives one part, so the whole name is used as the
					// extension, for example "readme" becomes "temp.readme". A null name throws,
					// which leads to the account icon.
					String[] parts = encryptedFile.getName().split("\\.");
					if (parts.length > 0) {
						// Create an empty file with the same extension so the system icon for that type can be used.
						File tempFile = new File(LoginLogic.getSession().getEncryptedDataPath() + "temp." + parts[parts.length - 1]);
						tempFile.createNewFile();
						FileSystemView view = FileSystemView.getFileSystemView();
						Icon icon2 = view.getSystemIcon(tempFile);
						icon.setIcon(icon2);
						int marginx = Global.scale(58);
						int marginy = (marginx - icon2.getIconHeight()) / 2;
						marginx = (marginx - icon2.getIconWidth()) / 2;
						if (marginx > 0 && marginy > 0) {
							icon.setBorder(BorderFactory.createEmptyBorder(marginy, marginx, marginy, marginx));
						}
						tempFile.delete();
					}
				} catch (Exception e) {
					icon.setIcon(Icons.getAccounticon());
				}
			}
		} catch (Exception e) {
			Logger.log(null, e);
		}
		UITools.setSize(icon, 58, 58);
		return icon;
	}
	
	/**
	 * Sets the starting type. An editable field gets DELETE. A read-only one gets OPEN if a local
	 * copy exists, CANCELDOWNLOAD if DownloadRequestProcessor reports the id is still downloading,
	 * and DOWNLOAD otherwise.
	 */
	private void createButtons(boolean editable) {
		FileActionButton.Type type=FileActionButton.Type.DOWNLOAD;
		if (editable) {
			type=FileActionButton.Type.DELETE;
		} else {
			if (encryptedFile.exists()) {
				type=FileActionButton.Type.OPEN;
			} else {
				if (DownloadRequestProcessor.isFileDownloading(encryptedFile.getFileId())) {
					type=FileActionButton.Type.CANCELDOWNLOAD;
				} else {
					type=FileActionButton.Type.DOWNLOAD;
				}
			}
		}
		actionButton=new FileActionButton(Icons.getExportIcon(),new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				// The licence is checked as LOCAL when a local copy exists and as DOWNLOAD
				// otherwise. If the check fails, the click does nothing here.
				boolean auth=false;
				if (encryptedFile.exists()) {
					auth=LoginLogic.getSession().getLicense().checkFileStorageActive(License.Type.LOCAL, null);
				} else {
					auth=LoginLogic.getSession().getLicense().checkFileStorageActive(License.Type.DOWNLOAD, null);
				}
				if (auth) {
					if (FileActionButton.Type.OPEN.equals(actionButton.getType())) {
						Logger.log(null,"unencrypt and export file");
						// unencrypt returns the path of a decrypted copy; null skips both open and
						// save.
						String filename=encryptedFile.unencrypt();
						try {
							if (filename != null) {
								// With Desktop support the user chooses between open, save and
								// cancel; without it the save dialog is shown directly.
								if (Desktop.isDesktopSupported()) {
									openWithQuestion(filename);
								} else {
									saveFile(filename);
								}
							}
						} catch (Error ex) {
							Logger.log(FileField.class, "Older JVM does not support class Desktop.");
							// Older JVM.
						}
					} else if (FileActionButton.Type.CANCELDOWNLOAD.equals(actionButton.getType())) {
						Logger.log(null,"download cancel");
						// The type is switched before the event is sent, so a second click acts on
						// the new state.
						actionButton.setType(FileActionButton.Type.DOWNLOAD);
						GlobalEventBus.sendEvent(new DownloadCancelEvent(encryptedFile,LoginLogic.getSession()));
					} else if (FileActionButton.Type.DOWNLOAD.equals(actionButton.getType())) {
						Logger.log(null,"download file");
						actionButton.setType(FileActionButton.Type.CANCELDOWNLOAD);
						// The field itself goes with the request. This button passes true as the
						// last argument, while the popup's download item passes false.
						GlobalEventBus.sendEvent(new DownloadRequestEvent(encryptedFile,FileField.this,LoginLogic.getSession(),getUpdateRecordDTO(),true));
					} else if (FileActionButton.Type.DELETE.equals(actionButton.getType())) {
						
						// Deletion is left to the parent FilesPanel, so this branch needs the
						// field to sit directly inside one.
						FilesPanel panel=((FilesPanel)getParent());
						panel.deleteFile(FileField.this);
					} else {
						Logger.log(null,"error - button set to an undefined type");
					}
				}
			}
			
		},type);
	}



	/**
	 * Returns the parent FilesPanel's record, or null when the field has no parent.
	 */
	private Record getUpdateRecordDTO() {
		FilesPanel filesPanel=((FilesPanel)getParent());
		if (filesPanel != null) {
			return filesPanel.getRecord();
		}
		return null;
	}
	

	/**
	 * The choice index follows the order of options: 0 opens, 1 saves, and any other value deletes
	 * the decrypted copy so it is not left on disk.
	 */
	private void openWithQuestion(String filename) {
		String[] options={Translation.get("file_open"),Translation.get("Save"),Translation.get("Cancel")};
		StringBuilder msg=new StringBuilder();
		msg.append("<html>");
		msg.append(encryptedFile.getTitle());
		msg.append("</html>");
		int choice=SimpleDialog.showMultipleChoiceInfoDialog(Translation.get("Export"),msg.toString(),options);
		if (choice == 0) {
			// Runs on a worker because OpenTask blocks in a sleep loop.
			ThreadUtilities.execute(new OpenTask(LoginLogic.getSession(),new File(filename)));
		} else if (choice == 1) {
			saveFile(filename);
		} else {
			new File(filename).delete();
		}
	}
	
	/**
	 * Hands the decrypted file to the operating system, then waits until the copy has been
	 * removed.
	 */
	private class OpenTask extends Worker {

		private File fileToOpen;
		public void dowork() {
			try {
				// On Windows the file URI goes to rundll32's FileProtocolHandler; on other systems
				// Desktop.open is used.
				if (Global.WINDOWS) {
					try {
						Logger.log(OpenTask.class,"Opening file: rundll32 url.dll,FileProtocolHandler ",fileToOpen.getAbsolutePath());
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + fileToOpen.toURI());
					} catch (Exception ex) {
						Logger.log(null, ex);
					}
				} else {
					try {
						Logger.log(OpenTask.class,"Opening file: ",fileToOpen.getAbsolutePath());
						Desktop.getDesktop().open(fileToOpen);
						Logger.log(null,"Sleeping then trying to delete file.");
					} catch (IOException e) {
						Logger.log(null, e);
					} catch (Error e) {
						Logger.log(FileField.class, "Older JVM does not support Desktop class.");
						//Older JVM.
					}
				}
				// Keep trying to remove the decrypted copy once a minute until it is gone.
				while (fileToOpen.exists()) {
					// Sleeping before each delete gives the opened application a minute to read
					// the file. An interruption ends the loop through the outer catch.
					Thread.sleep(60*1000);
					
					fileToOpen.delete();
				}
			} catch (Exception e) {
				Logger.log(null, e);
			}
			
		}
		
		public OpenTask(KeeperSession session,File fileToOpen) {
			super(session, false, "OpenFile", new Status("file_open",false));
			this.fileToOpen=fileToOpen;
		}
		
	}

	
	/**
	 * Shows an AWT save dialog prefilled with the original name. A null result from getFile means
	 * the dialog was cancelled, and the decrypted copy is deleted. Otherwise the copy is moved to
	 * the chosen path.
	 */
	private void saveFile(String unencryptedFilePath) {
		try {
			Logger.log(null,"save file: ",unencryptedFilePath);
			FileDialog fd = new FileDialog(MainFrame.getInstance(), Translation.get("Choose_File"), FileDialog.SAVE);
			fd.setFile(encryptedFile.getName());
			fd.setVisible(true);
			String filename = fd.getFile();
			if (filename == null) {
				Logger.log(null, "Save canceled");
				new File(unencryptedFilePath).delete();
			} else {
				File target = new File(fd.getDirectory() + fd.getFile());
				// The save dialog has already confirmed replacing an existing file.
				if (target.exists()) {
					target.delete();
				}
				// Commons IO moveFile refuses an existing destination, which is why the target is
				// deleted first.
				org.apache.commons.io.FileUtils.moveFile(new File(unencryptedFilePath), target);
			}
		} catch (Exception e) {
			Logger.log(null, e);
		}
	}
	
	
	/**
	 * Returns an empty string rather than null when there is no title field.
	 */
	public String getNameText() {
		return titleField == null ? "" : titleField.getText();
	}
	
	public String getText() {
		return this.sizeField.getText();
	}
	
	/**
	 * Always throws, because editability is fixed by the constructor.
	 */
	public void setEditable(boolean editable) {
		throw new IllegalAccessError("Invalid use, for a file field, editable is set at construction.");
	}

	public void setText(String text) {
		this.sizeField.setText(text);
	}
	
	
	/**
	 * Returns the selected text of the size field, or its whole text when getCopyValue returns
	 * null.
	 */
	public String getCopyValue() {
		String selectedText=this.sizeField.getCopyValue();
		return selectedText==null?this.sizeField.getText():selectedText;
	}



	/**
	 * A title field that reacts to mouse clicks. A left or middle click on a read-only field
	 * triggers the action button; a right click opens a menu built for the current button type.
	 */
	public class FileTextField extends TextField {
		public FileTextField(final FileActionButton button,final boolean editable) {
			super(null,false,"",button,false);
			MouseListener listener = new MouseAdapter() {


				public void mouseClicked(MouseEvent e) {

						Logger.log(null, "clicked on file field.");
						// On an editable field a plain click does nothing, so the text can be
						// edited normally.
						if (SwingUtilities.isRightMouseButton(e) == false) {
							if (editable == false) {
								actionButton.doClick();
							}
							return;
						}
						
					// The popup appears only when the DOWNLOAD licence check passes.
					if (LoginLogic.getSession().getLicense().checkFileStorageActive(License.Type.DOWNLOAD, null)) {
						JPopupMenu popup=new JPopupMenu();
							
						// Menu choice: an editable field offers Delete; otherwise CANCELDOWNLOAD
						// offers Cancel and DOWNLOAD offers Download. Any other type gets Open,
						// Export and delete-local-copy, which is the OPEN case in read-only mode.
						if (editable == true) {
							JMenuItem pasteItem=new JMenuItem(Translation.get("Delete"));
							pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,Global.getActionKey()));
							pasteItem.addActionListener(new ActionListener(){
	
								public void actionPerformed(ActionEvent e) {
									FilesPanel panel=((FilesPanel)FileField.this.getParent());
									panel.deleteFile(FileField.this);
								}
								
							});
							popup.add(pasteItem);
						} else if (FileActionButton.Type.CANCELDOWNLOAD.equals(actionButton.getType())) {
							JMenuItem cancelDownloadItem=new JMenuItem(Translation.get("Cancel"));
							cancelDownloadItem.addActionListener(new ActionListener() {

								public void actionPerformed(ActionEvent e) {
									GlobalEventBus.sendEvent(new DownloadCancelEvent(encryptedFile,LoginLogic.getSession()));
									actionButton.setType(FileActionButton.Type.DOWNLOAD);
								}
								
							});
							popup.add(cancelDownloadItem);
						} else if (FileActionButton.Type.DOWNLOAD.equals(actionButton.getType())) {
							JMenuItem downloadItem=new JMenuItem(Translation.get("files_download"));
							downloadItem.addActionListener(new ActionListener() {

								public void actionPerformed(ActionEvent e) {
									Logger.log(null,"download file");
									actionButton.setType(FileActionButton.Type.CANCELDOWNLOAD);
									GlobalEventBus.sendEvent(new DownloadRequestEvent(encryptedFile,FileField.this,LoginLogic.getSession(),getUpdateRecordDTO(),false));
								}
								
							});
							popup.add(downloadItem);
						} else {
							JMenuItem openItem=new JMenuItem(Translation.get("file_open"));
							openItem.addActionListener(new ActionListener() {

								public void actionPerformed(ActionEvent e) {
									FileTextField.this.open();
								}
								
							});
							openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,Global.getActionKey()));
							popup.add(openItem);
							JMenuItem saveItem=new JMenuItem(Translation.get("Export"));
							saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,Global.getActionKey()));
							saveItem.addActionListener(new ActionListener() {
	
								public void actionPerformed(ActionEvent e) {
									// Export decrypts first and then goes through the same save
									// dialog as the button.
									String unencryptedFilePath=encryptedFile.unencrypt();
									saveFile(unencryptedFilePath);
								}
								
							});
							popup.add(saveItem);
							
							JMenuItem cloudOnlyItem=new JMenuItem(Translation.get("delete_local_copy"));
							cloudOnlyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,Global.getActionKey()));
							cloudOnlyItem.addActionListener(new ActionListener() {
	
								public void actionPerformed(ActionEvent e) {
									// The button goes back to DOWNLOAD only if the local copy was
									// actually removed.
									if (encryptedFile.removeLocally()) {
										actionButton.setType(FileActionButton.Type.DOWNLOAD);
									}
								}
								
							});
							popup.add(cloudOnlyItem);
						} 
						popup.show(FileField.this,e.getPoint().x,e.getPoint().y);
					}
				}
	
				
			};
			// The listener is attached to the inherited textField component, so clicks on the
			// surrounding borders are ignored.
			textField.addMouseListener(listener);
		}
		

		/**
		 * Decrypts and opens the file on a worker thread without asking; a blank path does
		 * nothing.
		 */
		private void open() {
			String filename=encryptedFile.unencrypt();
			if (StringUtil.isBlank(filename) == false) {
				ThreadUtilities.execute(new OpenTask(LoginLogic.getSession(),new File(filename)));
			}
		}

	}


	/**
	 * Name suggestions go to the title and value suggestions go to the size line.
	 */
	public void setSuggestions(Collection<String> nameSuggestions,
			Collection<String> valueSuggestions) {
		
		titleField.setSuggestions(nameSuggestions);
		sizeField.setSuggestions(valueSuggestions);
		
	}

	public void grabFocus() {
		titleField.grabFocus();
		
	}
	
	/**
	 * With a local copy present the button becomes OPEN. When autoOpen is true, doClick then runs
	 * the full open path, including the licence check and the open/save question. Without a copy
	 * the button reverts to DOWNLOAD.
	 */
	public void afterDownload(boolean autoOpen) {
		if (encryptedFile.exists()) {
			this.actionButton.setType(FileActionButton.Type.OPEN);
			if (autoOpen) {
				this.actionButton.doClick();
			}
		} else {
			this.actionButton.setType(FileActionButton.Type.DOWNLOAD);
		}
	}
	
	public String getFileId() {
		return encryptedFile.getFileId();
	}
	
	public EncryptedFile getEncryptedFile() {
		return this.encryptedFile;
	}

	/**
	 * Only editable fields install this, so tabbing through a long list scrolls each focused title
	 * into view.
	 */
	private void addScrollFocusListener(Component comp) {
		comp.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				JScrollPane scrollPane = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, FileField.this);
				scrollIfOutOfView(scrollPane, e.getComponent());
			}

			public void focusLost(FocusEvent e) {
				// We don't care.
			}
		});
	}

	/**
	 * The field's top in view coordinates is taken as the FilesPanel parent's Y plus the
	 * FileField's Y. Example: panel 200, field 300, height 50, viewport at 100 with height 300.
	 * The bottom is 550-100 = 450, which exceeds 300, so the view moves to (450-300)+100 = 250 and
	 * the field's bottom sits flush with the viewport's bottom. With the viewport at 600, the top
	 * 500 is above it, so the view moves to 500.
	 */
	private void scrollIfOutOfView(JScrollPane scrollPane, Component component) {
		int viewportYPos = (int)scrollPane.getViewport().getViewPosition().getY();
		int viewportHeight = scrollPane.getViewport().getHeight();
		Container fileFieldAncestor = (Container)SwingUtilities.getAncestorOfClass(FileField.class, component);
		int fileFieldYPos = fileFieldAncestor.getY();

		Container filesPanelAncestor = (Container)SwingUtilities.getAncestorOfClass(FilesPanel.class, component);
		Container filesPanelBoxAncestor = filesPanelAncestor.getParent();
		int filesPanelBoxYPos = filesPanelBoxAncestor.getY();

		int fieldHeight =  fileFieldAncestor.getHeight();
		int currentViewportYPos = (int)scrollPane.getViewport().getViewPosition().getY();

		boolean hiddenAtTop = ((filesPanelBoxYPos + fileFieldYPos) < viewportYPos);
		boolean hiddenAtBottom = ((filesPanelBoxYPos + fileFieldYPos + fieldHeight) - viewportYPos) > viewportHeight;

		Logger.log(FileField.class, String.format("filesPanelBoxYPos %d, fileFieldYPos %d, viewportYPos %d, viewportHeight %d, currentViewportYPos %d, fieldHeight %d, hiddenAtTop %b, hiddenAtBottom %b",
				filesPanelBoxYPos, fileFieldYPos, viewportYPos, viewportHeight, currentViewportYPos, fieldHeight, hiddenAtTop, hiddenAtBottom));

		Point scrollToPoint = null;
		if (hiddenAtTop) {
			scrollToPoint = new Point(0, filesPanelBoxYPos + fileFieldYPos);
		} else if (hiddenAtBottom) {
			int amountBelowViewport = (filesPanelBoxYPos + fileFieldYPos + fieldHeight - viewportYPos) - viewportHeight;
			scrollToPoint = new Point(0, amountBelowViewport + currentViewportYPos);
		}
		if (scrollToPoint != null) {
			scrollPane.getViewport().setViewPosition(scrollToPoint);
			Logger.log(FileField.class, "Scrolling to ", scrollToPoint.getY());
		}
	}

	/**
	 * Uses the current title text, so an edited title is included in the JSON.
	 */
	public JSONObject getJson() {
		return encryptedFile.getJson(titleField.getText());
	}

}
