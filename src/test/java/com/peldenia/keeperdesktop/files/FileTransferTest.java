/*
 * Runs an attachment round trip between two sessions of one account. Session a saves and syncs a
 * record, then uploads a generated PNG onto it through a DropPanel and syncs again once the upload
 * is done. Session b logs in elsewhere and syncs. It reads the attachment's JSON from the record's
 * "files" array and posts a DownloadRequestEvent on the global bus. The test checks that the
 * stored copy is encrypted and that the decrypted copy matches the original bytes. It then logs
 * out and removes the attachment from b, syncing until a's record has no files left.
 */
package com.peldenia.keeperdesktop.files;

import static com.peldenia.keeperdesktop.sync.InternetSyncTest.PASSWORD;
import static com.peldenia.keeperdesktop.sync.InternetSyncTest.newRecord;
import static com.peldenia.keeperdesktop.sync.InternetSyncTest.on;
import static com.peldenia.keeperdesktop.sync.InternetSyncTest.save;
import static com.peldenia.keeperdesktop.sync.InternetSyncTest.sync;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.DropPanel;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.event.DownloadRequestEvent;

import java.awt.dnd.DnDConstants;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Attachments between two devices of one account, begun behind the file-plan check (which the
 * stand-in refuses): the drop panel and the upload and download processors are used directly.
 */
public class FileTransferTest {

	/**
	 * Polls every 100 ms, at most 300 times (about 30 seconds). It then checks the condition once
	 * more, so a condition that never turns true fails with "timed out" instead of passing
	 * silently.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean(), "timed out");
	}

	@Test
	public void droppedFileDownloadsByteForByteOnTheOtherDevice() throws Exception {
		KeeperSession a = StandInAccounts.register("files1@example.com", PASSWORD);
		a.getEncryptedDataPath();
		RecordUID uid = save(a, newRecord("Scan")).getRecordUID();
		assertTrue(sync(a));

		// An image, so the two thumbnails go up with it.
		File image = Files.createTempDirectory("drop").resolve("scan.png").toFile();
		BufferedImage picture = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(10, 10, 0xff0000);
		ImageIO.write(picture, "png", image);
		byte[] content = Files.readAllBytes(image.toPath());
		new DropPanel(MainFrame.getInstance(), new File[] {image}, DnDConstants.ACTION_COPY, new Status("files_start_upload", true), uid, a).go();
		// The upload counts as done only when the record shows attachments and the upload
		// processor reports nothing still uploading. The sync that follows then carries the record
		// together with its file entry.
		await(() -> a.getRecordDAO().getRecord(uid).hasAttachments() && !UploadRequestProcessor.areFilesBeingUploaded());
		assertTrue(sync(a));

		KeeperSession b = StandInAccounts.logInElsewhere("files1@example.com", PASSWORD);
		assertTrue(sync(b));
		Record record = b.getAllRecords().get(uid);
		JSONObject attachment = record.getExtra().getJSONArray("files").getJSONObject(0);
		assertEquals("scan.png", attachment.getString("title"));
		assertEquals(2, attachment.getJSONArray("thumbs").length());
		EncryptedFile file = new EncryptedFile(attachment, b);
		GlobalEventBus.sendEvent(new DownloadRequestEvent(file, new FileField(file, false), b, record, false));
		await(file::exists);
		// Decoding as ISO-8859-1 maps each byte to one character. The PNG header chunk name IHDR
		// would appear in a plain PNG file, so its absence shows that the copy on disk is stored
		// encrypted.
		assertFalse(Files.readString(new File(file.filePath()).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("IHDR"), "stored encrypted");
		File plain = new File(file.unencrypt());
		assertArrayEquals(content, Files.readAllBytes(plain.toPath()));

		// Logging out cleans the decrypted copies; a removed attachment leaves the other device too.
		LoginLogic.logout();
		assertFalse(plain.exists());
		record.removeAttachment(file);
		save(b, record);
		assertTrue(sync(b));
		assertTrue(sync(on(a, b)));
		// After a's sync, the "files" array is gone from a's copy of the record, so optJSONArray
		// returns null instead of throwing.
		assertNull(a.getRecordDAO().getRecord(uid).getExtra().optJSONArray("files"));
	}
}
