/*
 * Resolves a file's MIME type by first checking a per-extension mapping loaded once at class
 * initialisation, then falling back to Tika's detection. When the extension is in the mapping, the
 * mapped type is handed to a filename-based detector through the metadata. Tika detects from the
 * stream bytes together with the file name whenever that override gives no result. Each call opens
 * its own TikaInputStream and closes it in the finally block. An IOException makes the call return
 * application/octet-stream.
 */
package com.peldenia.keeperdesktop.files;

import com.peldenia.keeperdesktop.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public enum MimeTypeResolver {

    INSRTANCE;

    private final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    /**
     * Replaced in the static block by the loader's result, which may be null.
     */
    private static Map<String, String> customMimeTypeMappings = new HashMap<>();
    private static final List<String> overrideFileExtensions = new ArrayList<>();

    static {
        customMimeTypeMappings = CustomMimeTypeXmlLoader.loadXml();
        if (customMimeTypeMappings != null) {
            for (Map.Entry<String, String> entry : customMimeTypeMappings.entrySet()) {
                // The keys become the override list; if the loader returned null the list stays
                // empty.
                overrideFileExtensions.add(entry.getKey());
            }
        }
    }

    /**
     * Guesses the MIME type of a file. Falls back to "application/octet-stream",
     * the subtype used to indicate that a body contains arbitrary binary data,
     * when the file cannot be read.
     * 
     * @return guessed MimeType as a string
     */
    public String getMimeType(File file) {
        String mimeType = null;
        TikaInputStream is = null;
        try {
            String fileName = file.getName();
            String extension = FileUtils.getFileExtension(fileName);
            Metadata metadata = new Metadata();
            metadata.add(Metadata.RESOURCE_NAME_KEY, fileName);
            //detect must be .detect(InputStream input, Metadata metadata)
            is = TikaInputStream.get(file);

            // Only extensions in the loaded mapping take this path, so a null mapping is never
            // iterated here.
            if (overrideFileExtensions.contains(extension)) {
                for (Map.Entry<String, String> entry : customMimeTypeMappings.entrySet()) {
                    if (entry.getKey().equals(extension)) {
                        // The mapped type reaches the detector only as a Content-Type entry in the
                        // metadata.
                        metadata.add(HttpHeaders.CONTENT_TYPE, entry.getValue());
                    }
                }
                BasicFilenameDetector detector = new BasicFilenameDetector();
                MediaType mediaType = detector.detect(is, metadata);
                if (mediaType != null) {
                    // Joining type and subtype drops any parameters, so "text/plain;
                    // charset=UTF-8" becomes "text/plain".
                    mimeType = mediaType.getType() + '/' + mediaType.getSubtype();
                }
            }

            // Reached when the extension has no override or the detector returned null.
            if (mimeType == null) {
                Tika tika = new Tika();
                mimeType = tika.detect(is, metadata);
            }

        } catch (IOException e) {// hope we did our best guees to detect the file
            Logger.log(MimeTypeResolver.class, e);
            mimeType = APPLICATION_OCTET_STREAM;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.log(MimeTypeResolver.class, e);
                }
            }
        }
        return mimeType;
    }

}
