/*
 * Moves password records between the database and files. Import reads a tab-delimited text file,
 * optionally decrypting it first with LegacyEncrypter, and saves each line as a new record through
 * the RecordDAO given to the constructor. The three export methods write a list of records as
 * tab-delimited text, as an HTML table saved with an xls extension, or as a PDF. Each public
 * operation returns a boolean and leaves a localized message or error in instance fields, which
 * the caller reads afterwards through the getters. Those fields are shared by every operation on
 * one instance, so they describe only the most recent call.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.encryption.LegacyEncrypter;
import org.json.JSONArray;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.dto.RecordDTO;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.util.CustomFieldUtil;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ImportExport {

    /**
     * Used only by the import path, where each parsed line is saved as a new record.
     */
    private RecordDAO recordDAO;
    /**
     * Set to a translated error text on most failure paths and to an empty string on success.
     */
    private String lastError;
    private boolean lastResult;
    /**
     * Set only on success, so after a failed call it may still hold the message from an earlier
     * successful call.
     */
    private String lastMessage;

    public ImportExport(RecordDAO recordDAO) {

        Logger.log(null, "Creating Import Export object.");

        this.recordDAO = recordDAO;
    }

    /**
     * Reads the whole file into one array sized from file.length(). The loop repeats because read
     * may return fewer bytes than requested. For a 10-byte file read as 4 and then 6 bytes, offset
     * goes from 0 to 4 to 10 and the loop ends.
     */
    public static byte[] getBytesFromFile(final File file) throws IOException {

        final InputStream is = new FileInputStream(file);

        final long length = file.length();
        final byte[] bytes = new byte[(int) length];

        int offset = 0;
        int numRead;

        // read returns -1 at end of stream, which ends the loop even if the array is not yet full.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // The stream ended before length bytes arrived, for example when the file shrank while
        // being read.
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file "
                    + file.getName());
        }

        is.close();
        return bytes;
    }

    /**
     * Returns true when at least one line was saved. A line that fails is only logged inside
     * importLineIntoDatabase and is not counted. Records saved before a failing line stay in the
     * database.
     */
    public boolean importFromTextFile(File importFile, boolean encrypted, String password) {

        int numImported = 0;

        Logger.log(null, "importFromTextFile function called");


        List<String> lines = null;

        if (encrypted) {

            // The password given by the caller keys the decryption. A wrong password or a damaged
            // file surfaces as an exception in the try block below.
            LegacyEncrypter e = new LegacyEncrypter(password);

            String decryptedData;
            try {

                // The whole encrypted file is held in memory before decryption.
                byte[] inputFileAsBytes = getBytesFromFile(importFile);

                decryptedData = e.decryptString(inputFileAsBytes);


            } catch (Exception exc) {

                Logger.log(null, "Import Error: ", exc);
                setLastError(Translation.get("File_import_encryption_error"));
                setLastResult(false);
                return false;
            }

            lines = new ArrayList<>();
            // Splits on "\n" only, so with "\r\n" line endings a carriage return stays on the last
            // field of each line. Java's split drops trailing empty strings, but a blank line in
            // the middle still reaches importLineIntoDatabase as an empty string.
            Collections.addAll(lines, decryptedData.split("\n"));

        } else {
            // FileUtils.readLines strips both "\n" and "\r\n" terminators, unlike the split on the
            // encrypted path.
            try {
                /* read in the lines */
                lines = FileUtils.readLines(importFile, "UTF-8");

            } catch (Exception exc) {

                Logger.log(null, "Import Error: ", exc);
                setLastError(Translation.get("File_import_error"));
                setLastResult(false);
                return false;
            }
        }

        // Each line is saved on its own, so a failing line does not stop the rest.
        for (String line : lines) {

            boolean result = importLineIntoDatabase(line);
            if (result) {
                numImported++;
            }
        }
        // For example, three lines with one failing give numImported 2, a return value of true and
        // a message reporting 2 records.
        if (numImported > 0) {
            Logger.log(null, "Import successful");
            setLastMessage(Translation.get("Import_successful") + ": " + numImported + " records");
            setLastError("");
            return true;
        } else {
            Logger.log(null, "No records imported");
            setLastError(Translation.get("No_records_imported"));
            setLastResult(false);
            return false;
        }
    }

    /**
     * Maps one tab-delimited line onto the record fields in the order that createTabDelimited
     * writes them. Any exception, whether from custom field parsing or from saving, is logged and
     * turned into false.
     */
    private boolean importLineIntoDatabase(String s) {

        try {
            final int ITUNES_MINIMUM = 6;

            // The limit of 7 yields at most seven pieces, so everything after the sixth tab stays
            // together in f[6] and the tabs inside the custom field text survive. "Bank\tMy
            // bank\tjoe\tpw" gives size 4, with link and notes empty and custom fields left as
            // "[]".
            String[] f = s.split("\t", ITUNES_MINIMUM + 1);

            int size = f.length;

            String folder = "";
            String title = "";
            String login = "";
            String secret2 = "";
            String link = "";
            String notes = "";
            // This default is used when the line has fewer than seven fields.
            String customFieldString = "[]";

            if (size >= 1) folder = f[0];

            if (size >= 2) title = f[1];

            if (size >= 3) login = f[2];

            if (size >= 4) secret2 = f[3];

            if (size >= 5) link = f[4];

            if (size >= 6) notes = f[5];

            if(size >= 7) customFieldString = f[6];

            // Each text field turns the two characters backslash and n back into a real line
            // break, reversing the escaping applied to notes on export.
            JSONObject data = new JSONObject()
                    .put("folder", folder.replaceAll("\\\\n", "\n"))
                    .put("title", title.replaceAll("\\\\n", "\n"))
                    .put("secret1", login.replaceAll("\\\\n", "\n"))
                    .put("secret2", secret2.replaceAll("\\\\n", "\n"))
                    .put("link", link.replaceAll("\\\\n", "\n"))
                    .put("notes", notes.replaceAll("\\\\n", "\n"))
                    .put("custom", CustomFieldUtil.getCustomFieldsFromTabDelimitedString(customFieldString));

            RecordDTO recordDTO = new RecordDTO(data);
            // Every line creates a new record, and no duplicate check is made here.
            recordDAO.saveNewRecord(recordDTO);

            return true;
        } catch (Exception e) {
            Logger.log(null, "Exception occurred while importing a text file", e);
            return false;
        }

    }

    /**
     * Writes one line per record with seven tab-separated columns, in the order
     * importLineIntoDatabase reads them back. export_location may name a file, which is
     * overwritten, or a directory, which receives a new dated file.
     */
    public boolean createTabDelimited(List<Record> records, File export_location) {

        if (records == null || records.size() == 0) {
            setLastError(Translation.get("Zero_records"));
            setLastResult(false);
            return false;
        }

        // If creating the file fails, the error is only logged, and the isFile check below then
        // picks the directory branch.
        if (!export_location.exists()) {
            try {
                export_location.createNewFile();
            } catch (Exception e) {
                Logger.log(null, "Error creating file");
            }
        }

        String filePath;

        // A path that is neither an existing file nor a creatable one is treated as a directory,
        // and Global.createDatedFilename builds the name inside it.
        if (export_location.isFile()) filePath = export_location.getAbsolutePath();
        else
            filePath = Global.createDatedFilename("export", "txt", export_location.getAbsolutePath());

        BufferedWriter out;

        try {

            if (records.size() <= 0) {
                setLastError(Translation.get("Zero_records"));
                setLastResult(false);
                return false;
            }

            // UTF-8 matches the charset used by the unencrypted import.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));

            for (Record record : records) {
                // Tabs are removed from each field so that no value can shift the columns when the
                // file is read back.
                out.write(record.getFolder().replaceAll("\t", ""));
                out.write("\t");

                out.write(record.getTitle().replaceAll("\t", ""));
                out.write("\t");

                out.write(record.getLogin().replaceAll("\t", ""));
                out.write("\t");

                out.write(record.getPassword().replaceAll("\t", ""));
                out.write("\t");

                out.write(record.getLink());
                out.write("\t");

                // Tabs are removed, and each real line break becomes backslash and n, so that a
                // record stays on one line. "a\nb" is written as the four characters a, backslash,
                // n, b.
                out.write(record.getNotes().replaceAll("\t", "").replaceAll("\n", "\\\\n"));
                out.write("\t");

                // Custom fields go last because the import's split limit keeps any tabs inside
                // them in one piece.
                out.write(CustomFieldUtil.getCustomFieldsAsTabDelimitedString(record.getCustomFields()));
                out.write("\n");
            }

            //close the file
            out.close();

        } catch (Exception exc) {

            Logger.log(null, "Txt Error: ", exc);
            setLastError(Translation.get("File_creation_error"));
            setLastResult(false);
            return false;
        }

        Logger.log(null, "Text file successful");
        // The message includes the resolved path, so the caller can show where the dated file
        // went.
        setLastMessage(Translation.get("Txt_File_Created_at") + "\n\n" + filePath);
        setLastError("");
        return true;
    }

    /**
     * Produces an HTML table with an xls name, which spreadsheet programs open as a sheet. It
     * writes three title rows spanning four columns, then a header row, then one row per record,
     * with custom fields spread across extra columns.
     */
    public boolean createExcel(List<Record> records, File export_location) {

        if (!export_location.exists()) {
            try {
                export_location.createNewFile();
            } catch (Exception e) {

                Logger.log(null, "Error creating file " + export_location, e);
            }
        }

        String filePath;

        if (export_location.isFile()) filePath = export_location.getAbsolutePath();
        else
            filePath = Global.createDatedFilename("export", "xls", export_location.getAbsolutePath());

        // hh gives hours on a 12-hour clock, and the pattern adds no AM/PM marker.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date currentDate = new Date();

        BufferedWriter out;

        try {
            // By this point the target file may already have been created above, even though
            // nothing is written to it.
            if (records.size() == 0) {
                setLastError(Translation.get("Zero_records"));
                setLastResult(false);
                return false;
            }

            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), Charset.forName("UTF-8")));

            // The meta charset declares the same UTF-8 encoding as the writer, so spreadsheet
            // programs decode non-ASCII text correctly.
            out.write("<HTML><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><TABLE>");
            out.write("<tr>");
            out.write("<td colspan=\"4\"><h4>** " + Translation.get("Confidential") + " **</h4></td>");
            out.write("</tr>");
            out.write("<tr>");
            out.write("<td colspan=\"4\"><h4>" + Translation.get("iTunesiPhoneTitle") + "</h4></td>");
            out.write("</tr>");
            out.write("<tr>");
            out.write("<td colspan=\"4\"><h4>" + sdf1.format(currentDate) + "</h4></td>");
            out.write("</tr>");
            out.write("<tr>");
            // Header texts are HTML-escaped the same way as the cell values.
            out.write("<th>" + StringUtil.htmlescape(Translation.get("folder_header")) + "</th>");
            out.write("<th>" + StringUtil.htmlescape(Translation.get("title_header")) + "</th>");
            out.write("<th>" + StringUtil.htmlescape(Translation.get("secret1_header")) + "</th>");
            out.write("<th>" + StringUtil.htmlescape(Translation.get("secret2_header")) + "</th>");
            out.write("<th>" + StringUtil.htmlescape(Translation.get("Login_Link")) + "</th>");
            out.write("<th>" + StringUtil.htmlescape(Translation.get("notes_header")) + "</th>");

            // Computed once and iterated for the header and again for every row, so each custom
            // field column lines up with its header. Each name gets as many columns as its count.
            // With "PIN" counted 2, there are two PIN headers, and a record with one PIN fills the
            // first cell and leaves the second empty.
            Set<Map.Entry<String, Integer>> names = CustomFieldUtil.getCustomFieldNameCountMap(records).entrySet();

            for (Map.Entry<String,Integer> entry : names) {
                String name = entry.getKey();
                int count = entry.getValue();
                for (int i = 0; i < count; i++) {
                    out.write("<th>" + StringUtil.htmlescape(name) + "</th>");
                }
            }

            out.write("</tr>");

            for (Record record : records) {

                out.write("<TR>");
                out.write("<TD>" + StringUtil.htmlescape(record.getFolder()) + "</TD>");
                out.write("<TD>" + StringUtil.htmlescape(record.getTitle()) + "</TD>");
                out.write("<TD>" + StringUtil.htmlescape(record.getLogin()) + "</TD>");
                out.write("<TD>" + StringUtil.htmlescape(record.getPassword()) + "</TD>");
                out.write("<TD>" + StringUtil.htmlescape(record.getLink()) + "</TD>");
                out.write("<TD>" + StringUtil.htmlescape(record.getNotes()) + "</TD>");

                Logger.log("excel: " + record.getFolder());

                // Groups this record's custom field values by name, in the order they come back
                // for each name.
                Map<String, List<String>> customFields = CustomFieldUtil.getCustomFieldsAsMap(record);

                for (Map.Entry<String,Integer> entry : names) {

                    String name = entry.getKey();
                    List<String> values = customFields.get(name);

                    // A record without this field name still writes count empty cells, which keeps
                    // the later columns aligned.
                    if (values == null) {
                        values = new ArrayList<>();
                    }

                    int count = entry.getValue();
                    for (int i = 0; i < count; i++) {
                        if (i < values.size()) out.write("<TD>" + StringUtil.htmlescape(values.get(i)) + "</TD>");
                        else out.write("<TD></TD>");
                    }
                }

                out.write("</TR>");

            }

            out.write("</TABLE></HTML>");

            out.close();

        } catch (Exception exc) {

            Logger.log(null, "Txt Error: ", exc);
            setLastError(Translation.get("File_creation_error"));
            setLastResult(false);
            return false;
        }

        Logger.log(null, "Excel file successful");
        setLastMessage(Translation.get("Excel_File_Created_at") + "\n\n" + filePath);
        setLastError("");
        return true;
    }

    /**
     * Lays out each record as a numbered heading followed by a single-column table of labelled
     * cells. Title, logo, date and a confidentiality line come first. It returns false when the
     * list is empty or null, or when fonts, the logo or the file cannot be handled.
     */
    public boolean createPDF(List<Record> records, File export_location) {

        Logger.log(null, "Exporting pdf files. ");

        if (records == null || records.size() == 0) {
            setLastError(Translation.get("Zero_records"));
            setLastResult(false);
            return false;
        }

        Document document = new Document();

        if (!export_location.exists()) {
            try {
                export_location.createNewFile();
            } catch (Exception e) {

                Logger.log(null, "Error creating file " + export_location, e);
            }
        }

        String filePath;

        if (export_location.isFile())
            filePath = export_location.getAbsolutePath();
        else
            filePath = Global.createDatedFilename("export", "pdf", export_location.getAbsolutePath());

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        Date currentDate = new Date();

        String folderHeader = Translation.get("folder_header");
        String titleHeader = Translation.get("title_header");
        String secret1Header = Translation.get("secret1_header");
        String secret2Header = Translation.get("secret2_header");
        String linkHeader = Translation.get("Login_Link");

        // Create a font selector to handle unicode.
        FontSelector headerFontSelector = new FontSelector();
        // A FontSelector tries its fonts in the order they were added, for each character. Text
        // covered by the Courier or default font uses those, and other characters fall back to the
        // Unicode font.
        FontSelector contentFontSelector = new FontSelector();

        try {

            Font headerFont = FontFactory.getFont(FontFactory.COURIER_BOLD, 12);
            Font defaultFont = new Font(BaseFont.createFont(), 11);
            // The font is loaded from the given resource path with Identity-H encoding, and the
            // true argument embeds it in the PDF. If this fails, the method returns false after
            // logging.
            BaseFont baseUnicodeFont = BaseFont.createFont("/font/unifont-5.1.20080907.ttf","Identity-H",true);

            headerFontSelector.addFont(headerFont);
            headerFontSelector.addFont(new Font(baseUnicodeFont, 12));

            contentFontSelector.addFont(defaultFont);
            contentFontSelector.addFont(new Font(baseUnicodeFont, 11));

        } catch (DocumentException e) {
            Logger.log(null, "Error creating font selector", e);
            return false;
        } catch (IOException e) {
            Logger.log(null, "Error creating font selector", e);
            return false;
        }

        try {
            // The writer must be attached before open, and content can only be added after open.
            PdfWriter.getInstance(document, new FileOutputStream(filePath));
            document.open();

            // Collects the centered title, date and confidentiality lines, which are added below
            // the logo.
            Paragraph para = new Paragraph("");
            para.setAlignment(Element.ALIGN_CENTER);

            // The logo image comes from Icons and is drawn at 67 percent of its size.
            Image image2 = Image.getInstance(Icons.createImage("keeper/logo-black"), null);
            image2.scalePercent(67);
            document.add(image2);

            Phrase p1;

            p1 = headerFontSelector.process(Translation.get("iTunesiPhoneTitle"));
            para.add(p1);
            para.add(Chunk.NEWLINE);

            p1 = headerFontSelector.process(sdf1.format(currentDate));
            para.add(p1);
            para.add(Chunk.NEWLINE);

            p1 = headerFontSelector.process("** " + Translation.get("Confidential") + " **");
            para.add(p1);
            para.add(Chunk.NEWLINE);

            document.add(para);

            // Numbers records from 1 in the headings.
            int count = 1;

            // Now that we have the headers done, let's do all the lines.
            for (Record record : records) {

                // Print the record number:
                Paragraph t = new Paragraph("");
                t.setLeading(15);
                t.setSpacingAfter(6);
                t.setSpacingBefore(1);
                Phrase h = headerFontSelector.process(Translation.get("record_header") + " " + count);
                t.add(h);
                document.add(t);

                // One column at 98 percent of the page width, so each field sits on its own row.
                PdfPTable table = new PdfPTable(1);
                table.setWidthPercentage(98);

                // The folder row appears only when the folder is not blank, while the title row is
                // always written, even when empty.
                if (!StringUtil.isBlank(record.getFolder())) {
                    PdfPCell cell = new PdfPCell(contentFontSelector.process(folderHeader + ": " + record.getFolder()));
                    cell.setColspan(1);
                    cell.setPaddingTop(0);
                    cell.setPaddingBottom(4);
                    cell.setBackgroundColor(new Color(224, 224, 224)); //Light Gray
                    table.addCell(cell);
                }

                PdfPCell cell = new PdfPCell(contentFontSelector.process(titleHeader + ": " + record.getTitle()));
                cell.setColspan(1);
                cell.setPaddingTop(0);
                cell.setPaddingBottom(4);
                cell.setBackgroundColor(new Color(224, 224, 224)); //Light Gray
                table.addCell(cell);

                cell = new PdfPCell(contentFontSelector.process(secret1Header + ": " + record.getLogin()));
                cell.setColspan(1);
                cell.setPaddingTop(0);
                cell.setPaddingBottom(4);
                cell.setBackgroundColor(Color.WHITE); //White
                table.addCell(cell);

                cell = new PdfPCell(contentFontSelector.process(secret2Header + ": " + record.getPassword()));
                cell.setColspan(1);
                cell.setPaddingTop(0);
                cell.setPaddingBottom(4);
                cell.setBackgroundColor(Color.WHITE); //White
                table.addCell(cell);

                cell = new PdfPCell(contentFontSelector.process(linkHeader + ": " + record.getLink()));
                cell.setColspan(1);
                cell.setPaddingTop(0);
                cell.setPaddingBottom(4);
                cell.setBackgroundColor(Color.WHITE); //White
                table.addCell(cell);

                JSONArray customFields = record.getCustomFields();
                // A null custom field array is treated as empty.
                int length = customFields == null ? 0 : customFields.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = customFields.optJSONObject(i);

                    // Only custom fields whose type is "text" are printed, and all others are
                    // skipped.
                    if ("text".equals(obj.optString("type"))) {
                        String name = obj.optString("name");
                        String value = obj.optString("value");
                        cell = new PdfPCell(contentFontSelector.process(name + ": " + value));
                        cell.setColspan(1);
                        cell.setPaddingTop(0);
                        cell.setPaddingBottom(4);
                        cell.setBackgroundColor(Color.WHITE); //White
                        table.addCell(cell);
                    }
                }

                // Notes are printed without a label, and only when non-empty.
                if (record.getNotes().length() > 0) {
                    cell = new PdfPCell(contentFontSelector.process(record.getNotes()));
                    cell.setColspan(1);
                    cell.setPaddingTop(0);
                    cell.setPaddingBottom(4);
                    cell.setBackgroundColor(Color.WHITE); //White
                    table.addCell(cell);
                }

                document.add(table);
                count++;
            }

        } catch (DocumentException de) {

            Logger.log(null, "PDF Error: ", de);
            setLastError(Translation.get("PDF_create_error"));
            setLastResult(false);
            return false;

        } catch (IOException ioe) {

            Logger.log(null, "PDF Error: ", ioe);
            setLastError(Translation.get("File_creation_error"));
            setLastResult(false);
            return false;
        }

        // Closing the document finishes the PDF output and releases the file.
        document.close();

        Logger.log(null, "PDF successful");
        setLastMessage(Translation.get("PDF_File_Created_at") + "\n\n" + filePath);
        setLastError("");
        return true;
    }

    /**
     * Holds an empty string after the last successful operation.
     */
    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * Reflects only what the last call recorded with setLastResult.
     */
    public boolean isLastResult() {
        return lastResult;
    }

    public void setLastResult(boolean lastResult) {
        this.lastResult = lastResult;
    }

    /**
     * Holds the success text, including the output path for exports.
     */
    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }
}
