package com.peldenia.keeperdesktop.util;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/**
 * Text on the system clipboard.
 */
public class ClipboardUtil {

    /**
     * False when the clipboard is not available, for example while another application holds it.
     */
    public static boolean setClipboardContents(String text) {
        try {
            StringSelection selection = new StringSelection(text);
            // StringSelection is also the clipboard owner, so losing ownership needs no extra
            // object.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            return true;
        } catch (IllegalStateException e) {
            Logger.log(ClipboardUtil.class, "Clipboard not available: ", e);
            return false;
        }
    }

    /**
     * The clipboard's text, or an empty string when it holds no text or cannot be read.
     */
    public static String getClipboardContents() {
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // The cast holds because stringFlavor delivers a String.
            return data == null ? "" : (String) data;
        } catch (Exception e) {
            Logger.log(ClipboardUtil.class, "Clipboard text not available: ", e);
            return "";
        }
    }
}
