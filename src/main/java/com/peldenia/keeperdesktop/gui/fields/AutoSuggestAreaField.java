/*
 * Provides a multi-line text field with a floating, non-focusable suggestion list below it,
 * filtered from a sorted suggestion collection by the current text. Text inserts and removals made
 * while the field is focused and editable refill the list model in updatePopupContents and then
 * place the window in showPopup. Losing focus hides it. Key bindings take over the arrow keys,
 * Escape, Enter and Tab so the user can move through the list and copy a choice into the text
 * through selectCurrent. The constructor creates the popup window, list and model once, and every
 * listener and action below reads them.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.util.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The popup is a separate window that is placed again on each show, so it follows the field only
 * through the hierarchy listener below.
 */
public class AutoSuggestAreaField extends JTextArea {
    private JWindow popup;
    private DefaultListModel listModel;

    /**
     * Starts as an empty immutable list, so filtering adds nothing until setSuggestions replaces
     * it with a sorted copy.
     */
    private List<Object> suggestions = Collections.emptyList();
    private JList list;
    private JScrollPane scroll;
    private MatchMethod matchMethod;

    public enum MatchMethod {
        STARTS_WITH,
        CONTAINS
    }

    public AutoSuggestAreaField() {
        this(MatchMethod.STARTS_WITH);
    }

    public AutoSuggestAreaField(MatchMethod matchMethod) {
        // Rejecting null keeps the switch in updatePopupContents safe, since switching on a null
        // enum throws NullPointerException.
        if (matchMethod == null) {
            throw new IllegalArgumentException("matchMethod cannot be null");
        }
        this.matchMethod = matchMethod;

        // listen to text
        setupDocumentListener();

        constructPopup();
        addKeyBindings();
        setupFocusListener();
        setupComponentListeners();
    }

    /**
     * Replaces the whole text with the selected item's toString and does nothing while the popup
     * is hidden. setText fires remove and insert events, which may show the popup again through
     * textChanged, so hidePopup runs after it to leave the popup closed.
     */
    protected void selectCurrent() {
        if (popup.isVisible()) {
            Object selection = list.getSelectedValue();
            if (selection != null) {
                setText(selection.toString());
            }
            hidePopup();
        }
    }

    private void setupComponentListeners() {
        addHierarchyBoundsListener(new HierarchyBoundsListener() {
            @Override
            public void ancestorResized(HierarchyEvent e) {
                // Re-runs showPopup while the popup is open so that its screen position is worked
                // out again below the moved or resized field.
                if (popup.isVisible() && isEditable()) {
                    showPopup();
                }
            }

            @Override
            public void ancestorMoved(HierarchyEvent e) {
                if (popup.isVisible() && isEditable()) {
                    showPopup();
                }
            }
        });
    }

    private void setupFocusListener() {
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                //Try to show suggestion popup, if there is values in text area
                if (getText().length() > 0 && isEditable()) {
                    updatePopupContents();
                    showPopup();
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                hidePopup();
            }
        });
    }

    private void setupDocumentListener() {
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            // Attribute changes do not alter the text, so no filtering is needed here.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    private void textChanged() {
        // text has changed
        if (isEditable() && hasFocus()) {
            // update list
            updatePopupContents();
            // show suggestions
            showPopup();
        }
    }

    private void addKeyBindings() {
        // With traversal keys disabled, Tab and Shift+Tab reach the input map instead of moving
        // focus at once. The select,next and select,back actions then move focus themselves.
        setFocusTraversalKeysEnabled(false);
        // hijack keystrokes ...
        InputMap im = getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "select");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "select,next");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), "select,back");

        // and provide custom implementations ...
        ActionMap am = getActionMap();
        Action downAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!popup.isVisible()) {
                    showPopup();
                }
                // With no selection the index is -1, so the first Down selects row 0. Selection
                // stops at the last row; for example, with size 3 and row 2 selected nothing
                // changes. An empty list (size 0) is left alone.
                int size = listModel.getSize();
                int currentIndex = list.getSelectedIndex();
                if (currentIndex < size - 1) {
                    list.setSelectedIndex(currentIndex + 1);
                    list.ensureIndexIsVisible(currentIndex + 1);
                }
            }
        };
        Action upAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!popup.isVisible()) {
                    showPopup();
                }
                // Up stops at row 0 and does nothing when there is no selection (-1).
                int currentIndex = list.getSelectedIndex();
                if (currentIndex > 0) {
                    list.setSelectedIndex(currentIndex - 1);
                    list.ensureIndexIsVisible(currentIndex - 1);
                }
            }
        };
        Action closeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                hidePopup();
            }
        };
        Action selectAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectCurrent();
            }
        };
        Action selectAndTabAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Selection must come before the focus transfer, because losing focus hides the
                // popup and selectCurrent only acts while it is visible.
                selectCurrent();
                transferFocus();
            }
        };
        Action selectAndShiftTabAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectCurrent();
                transferFocusBackward();
            }
        };
        am.put("down", downAction);
        am.put("up", upAction);
        am.put("close", closeAction);
        am.put("select", selectAction);
        am.put("select,next", selectAndTabAction);
        am.put("select,back", selectAndShiftTabAction);
    }

    private void constructPopup() {
        // construct it
        popup = new JWindow();
        //Ensure, that the popup menu doesn't steel focus from the field
        popup.setFocusable(false);
        // Keeping the window unfocusable leaves keyboard focus in the text area, so typing and the
        // key bindings keep working while the list is shown.
        popup.setFocusableWindowState(false);
        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setFont(Fonts.getAutoSuggest());
        list.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // Releasing the mouse over the list commits whatever item the list has selected
                // and closes the popup.
                selectCurrent();
            }

        });

        // now the scroll panel ...
        scroll = new JScrollPane(list) {
            @Override
            public Dimension getPreferredSize() {
                final Dimension preferredSize = super.getPreferredSize();
                // Forces the popup to the field's current width. The height still follows the
                // list's visible row count set during filtering.
                preferredSize.width = AutoSuggestAreaField.this.getWidth();
                return preferredSize;
            }
        };
        scroll.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(214, 214, 214)));
        scroll.getVerticalScrollBar().setFocusable(false);
        scroll.getHorizontalScrollBar().setFocusable(false);
        popup.add(scroll);
    }

    private void showPopup() {
        try {
            int size = listModel.size();
            // An empty model hides the window instead of showing an empty box.
            if (size == 0) {
                popup.setVisible(false);
            } else {
                scroll.invalidate();
                popup.pack();
                // getLocationOnScreen throws IllegalComponentStateException when the field is not
                // on screen. That exception is caught below and logged instead of shown.
                if (isVisible()) {
                    Point p = getLocationOnScreen();
                    p.y += getHeight();
                    popup.setLocation(p);
                    popup.setVisible(true);
                    popup.toFront();
                }
            }
        } catch (IllegalComponentStateException e) {
            Logger.log(AutoSuggestAreaField.class, e.getMessage());
        }
    }

    private void updatePopupContents() {
        String currentText = getText();
        String normalizedText = currentText.toLowerCase();
        listModel.clear();

        switch (matchMethod) {
            case STARTS_WITH:
                for (Object o : suggestions) {
                    // Matching ignores case. Entries the same length as the typed text are left
                    // out, which excludes an exact match. For example, typing "app" drops "App"
                    // but keeps "Apple". Empty text matches every non-empty entry.
                    if (o.toString().toLowerCase().startsWith(normalizedText) && o.toString().length() != currentText.length()) {
                        listModel.addElement(o);
                    }
                }
                break;
            case CONTAINS:
                for (Object o : suggestions) {
                    // Same rule as above. Under contains, an entry of equal length can only be the
                    // typed text itself, ignoring case.
                    if (o.toString().toLowerCase().contains(normalizedText) && o.toString().length() != currentText.length()) {
                        listModel.addElement(o);
                    }
                }
                break;
            default:
                break; //won't happen
        }

        // show at most 10 rows
        int size = listModel.getSize();
        // The visible height is capped at ten rows. For example, 25 matches show 10 rows with a
        // scroll bar, and 3 matches show 3.
        list.setVisibleRowCount(size < 10 ? size : 10);
    }

    /**
     * Loads every suggestion in sorted order, ignoring the typed text. The row cap is the same as
     * in filtering.
     */
    private void updatePopupContentsWithAllSuggestions() {
        listModel.clear();

        for (Object o : suggestions) {
            listModel.addElement(o);
        }

        // show at most 10 rows
        int size = listModel.getSize();
        list.setVisibleRowCount(size < 10 ? size : 10);
    }

    private void hidePopup() {
        popup.setVisible(false);
    }

    public void setSuggestions(Collection<?> words) {
        // Copies the given collection into a new list and sorts it case-insensitively by toString,
        // so "apple" comes before "Banana".
        this.suggestions = new ArrayList<>(words);
        Collections.sort(suggestions, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                String ss1 = o1.toString().toLowerCase();
                String ss2 = o2.toString().toLowerCase();
                return ss1.compareTo(ss2);
            }
        });
        // Refilters against the current text but does not show the popup.
        updatePopupContents();
    }

    public void toggleShowAllSuggestions() {
        // Compares the model size with the suggestion count to tell whether the full list is
        // loaded. For example, with 5 suggestions and 2 filtered rows it loads all 5 and shows
        // them. A filter that happens to keep every entry counts as already full, so that case
        // just toggles visibility.
        if (listModel.getSize() != suggestions.size()) {
            updatePopupContentsWithAllSuggestions();
            showPopup();
        } else {
            if (popup.isVisible()) {
                hidePopup();
            } else {
                showPopup();
            }
        }
    }
}
