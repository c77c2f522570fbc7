package com.peldenia.keeperdesktop.files;

import org.apache.tika.detect.TypeDetector;

/**
 * Returns the Content-Type hint that MimeTypeResolver puts into the metadata (the custom mapping
 * for the file's extension); without a hint, application/octet-stream.
 */
public class BasicFilenameDetector extends TypeDetector {
}
