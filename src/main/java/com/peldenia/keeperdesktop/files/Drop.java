package com.peldenia.keeperdesktop.files;

import com.peldenia.keeperdesktop.util.Logger;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.plaf.UIResource;

/**
 * Makes a component a drop target for files from the desktop. The listener gets the dropped
 * files and the drop action (DnDConstants.ACTION_COPY, ACTION_MOVE, ...). Drags that carry no
 * files are refused.
 */
public class Drop {

    public interface Listener {
        void filesDropped(File[] files, int dndAction);
    }

    /**
     * @param recursive when true, every child of c (at the time of the call) becomes a drop
     *                  target too, in place of any drop target it had; a component whose own
     *                  transfer handler takes dropped text (the shared folder edit card) keeps its
     *                  drops, and so do its children
     */
    public Drop(Component c, boolean recursive, final Listener listener) {
        makeDropTarget(c, recursive, new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                // Rejecting at enter shows the no-drop cursor for text or anything else that
                // carries no files.
                if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dtde.rejectDrag();
                }
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dtde.rejectDrop();
                    return;
                }
                // The drop has to be accepted before getTransferData is called. The listener gets
                // the same action that was accepted.
                dtde.acceptDrop(dtde.getDropAction());
                try {
                    List<?> files = (List<?>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    listener.filesDropped(files.toArray(new File[0]), dtde.getDropAction());
                    dtde.dropComplete(true);
                } catch (Exception e) {
                    // Any failure while reading the files or inside the listener ends here, and
                    // the drag source is told the drop failed.
                    Logger.log(Drop.class, "Error reading dropped files", e);
                    dtde.dropComplete(false);
                }
            }
        });
    }

    private static void makeDropTarget(Component c, boolean recursive, DropTargetAdapter adapter) {
        TransferHandler own = c instanceof JComponent ? ((JComponent) c).getTransferHandler() : null;
        // Only a handler set on the component itself counts. The look-and-feel's default handlers
        // are UIResources, and those components get a drop target anyway.
        if (own != null && !(own instanceof UIResource) && own.canImport((JComponent) c, new DataFlavor[] {DataFlavor.stringFlavor})) {
            return;
        }
        // The DropTarget constructor installs itself on c, replacing any earlier drop target.
        new DropTarget(c, adapter);
        if (recursive && c instanceof Container) {
            // Only the children present now are covered. Components added later get no drop
            // target.
            for (Component child : ((Container) c).getComponents()) {
                makeDropTarget(child, true, adapter);
            }
        }
    }
}
