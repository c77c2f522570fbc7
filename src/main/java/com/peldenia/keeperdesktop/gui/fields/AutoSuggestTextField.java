package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.gui.CustomFieldPanel;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.StandardInputField;
import com.peldenia.keeperdesktop.util.Logger;

import java.awt.Color;
import java.awt.Container;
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
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jsoup.helper.StringUtil;

/**
 * An auto-suggesting text field. After each character, it shows a popup with possible matches. Auto-suggestions are
 * provided as a {@link Collection} which is sorted and converted into a {@link List}. Matching is case-insensitive
 * and based on the {@link Object#toString()} value of each suggestion.
 * <p/>
 * ENTER accepts the highlighted suggestion, TAB and SHIFT+TAB accept it and move the focus forward or backward.
 */
public class AutoSuggestTextField extends StandardInputField {

    /**
     * Delegate {@link JWindow} holding the {@link JList}.
     */
    private JWindow popup;
    /**
     * Delegate {@link JList} model. Used to show matches.
     */
    private DefaultListModel listModel;
    /**
     * Possible suggestions. These are used to search the matches.
     */
    private List<Object> suggestions = new ArrayList<>();
    /**
     * The list component holding the actual matches for display.
     */
    private JList list;
    /**
     * List scroller.
     */
    private JScrollPane scroll;
    /**
     * Kind of match to find.
     */
    private MatchMethod matchMethod;

    /**
     * Flag used to automatically display the popup when this component is on the same viewport as its container.
     */
    private boolean displayPopupWhenInViewport = false;

    /**
     * Default constructor for the auto-suggestProvider field.
     */
    public AutoSuggestTextField() {
        // Prefix matching is the default.
        this(MatchMethod.STARTS_WITH);
    }

    /**
     * Constructor for the auto-suggestProvider field.
     */
    public AutoSuggestTextField(MatchMethod matchMethod) {
        // Checked up front because updatePopupContents switches on matchMethod, and a null value
        // there would throw on every keystroke.
        if (matchMethod == null) {
            throw new IllegalArgumentException("matchMethod cannot be null");
        }
        this.matchMethod = matchMethod;
        // The popup must exist before any listener fires, and textChanged only acts with focus, so
        // this order is safe during construction.
        setupDocumentListener();
        constructPopup();
        addKeyBindings();
        setupFocusListener();
        setupComponentListeners();
    }

    /*
     * Selects the current element in the list and updates the text field.
     */
    protected void selectCurrent() {
        // Does nothing when the popup is hidden, so ENTER and TAB keep their plain meaning when no
        // suggestions are shown.
        if (popup.isVisible()) {
            Object selection = list.getSelectedValue();
            if (selection != null) {
                setText(selection.toString());
            }
            // Hides the popup even when nothing is highlighted.
            hidePopup();
        }
    }

    private void setupComponentListeners() {
        // Re-shows the popup when an ancestor scrolls or resizes, so it follows the field or hides
        // once the field leaves the viewport.
        this.addHierarchyBoundsListener(new HierarchyBoundsListener() {
            @Override
            public void ancestorResized(HierarchyEvent e) {
                if (AutoSuggestTextField.this.isDisplayPopupWhenInViewport() && AutoSuggestTextField.this.isEditable()) {
                    AutoSuggestTextField.this.showPopup();
                }
            }

            @Override
            public void ancestorMoved(HierarchyEvent e) {
                if (AutoSuggestTextField.this.isDisplayPopupWhenInViewport() && AutoSuggestTextField.this.isEditable()) {
                    AutoSuggestTextField.this.showPopup();
                }
            }
        });
    }

    private void setupFocusListener() {
        this.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                // Only reopens on focus when there is text; an empty field gets no popup until
                // typing starts.
                if (AutoSuggestTextField.this.getText().length() > 0 && AutoSuggestTextField.this.isEditable()) {
                    updatePopupContents();
                    showPopup();
                }

            }

            @Override
            public void focusLost(FocusEvent e) {
                // The popup window cannot take focus, so losing focus always closes it.
                hidePopup();
            }

        });
    }

    /*
     * Sets up a document listener to monitor changes to the text field value.
     */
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

            // Attribute changes do not alter the text, so they do not affect matches.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    /*
     * Invoked when our text field changes, updates the list contents and shows the popup.
     */
    private void textChanged() {
        // ignore changes for which we do not have focus (one way of knowing it is a real change caused by user)
        if (isEditable() && hasFocus()) {
            // The list is rebuilt before showPopup because showPopup hides the window when the
            // list is empty.
            updatePopupContents();
            showPopup();
        }
    }

    /*
     * Adds input and action maps to react to various key combinations.
     */
    private void addKeyBindings() {
        // Turned off so TAB and SHIFT+TAB reach the bindings below instead of moving focus
        // directly.
        setFocusTraversalKeysEnabled(false);
        InputMap inputMap = getInputMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "select");
        // TAB accepts the highlighted item and then moves focus, because focus traversal keys are
        // disabled.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "select,next");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), "select,back"); // Shift+Tab
        ActionMap actionMap = getActionMap();
        Action downAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!popup.isVisible()) {
                    // show popup
                    showPopup();
                }
                // With no selection, the index is -1, so the first DOWN selects row 0.
                int size = listModel.getSize();
                int currentIndex = list.getSelectedIndex();
                // advance list one item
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
                    // show popup
                    showPopup();
                }
                int currentIndex = list.getSelectedIndex();
                // back list up one item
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

        /**
         * Created a new action to accept the currently highlighted item on 'TAB'.
         */
        Action selectAndTabAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Selection is applied before focus moves, so the next component sees the
                // completed text.
                selectCurrent();
                transferFocus();
            }
        };

        /**
         * Created a new action to accept the currently highlighted item on ' BACK TAB'.
         */
        final Action selectAndShiftTabAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                selectCurrent();
                transferFocusBackward();
            }
        };

        actionMap.put("down", downAction);
        actionMap.put("up", upAction);
        actionMap.put("close", closeAction);
        actionMap.put("select", selectAction);
        actionMap.put("select,next", selectAndTabAction);
        actionMap.put("select,back", selectAndShiftTabAction);
    }

    /*
     * Helper method that creates the popup list for auto-suggestions.
     */
    private void constructPopup() {
        popup = new JWindow();
        // The popup must never steal focus, or focusLost would fire and close it immediately.
        popup.setFocusable(false);
        popup.setFocusableWindowState(false);
        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setFont(Fonts.getAutoSuggest());
        list.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                selectCurrent();
            }
        });
        scroll = new JScrollPane(list) {

            @Override
            public Dimension getPreferredSize() {
                // preferred width equals that of the underlying text field
                Dimension preferredSize = super.getPreferredSize();
                // Matches the field's width so the popup lines up under it.
                preferredSize.width = AutoSuggestTextField.this.getWidth();
                return preferredSize;
            }
        };
        scroll.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(214, 214, 214)));
        // Non-focusable scroll bars keep clicks on them from taking focus away from the field.
        scroll.getVerticalScrollBar().setFocusable(false);
        scroll.getHorizontalScrollBar().setFocusable(false);
        popup.add(scroll);
    }

    /**
     * Displays the auto-suggestion popup below the field, or hides it when there are no matches or the field is
     * scrolled out of view.
     */
    private void showPopup() {
        try {
            // An empty list hides the popup and clears the viewport flag, so hierarchy events stop
            // reopening it.
            final int size = listModel.size();
            // hide popup if list is empty
            if (size == 0) {
                popup.setVisible(false);
                setDisplayPopupWhenInViewport(false);
            } else {
                // Invalidate and pack let the window resize to the new row count before it is
                // positioned.
                scroll.invalidate();

                popup.pack();

                // Set even when the popup ends up off screen, so a later scroll back into view can
                // show it again.
                setDisplayPopupWhenInViewport(true);

                if (isPopupOffScreen()) {
                    popup.setVisible(false);
                } else {
                    if (isVisible()) {
                        Point locationOnScreen = getLocationOnScreen();
                        // Puts the popup's top edge right under the field, in screen coordinates.
                        locationOnScreen.y += getHeight();
                        popup.setLocation(locationOnScreen);
                        popup.setVisible(true);
                        popup.toFront();
                    }
                }
            }
        } catch (IllegalComponentStateException e) {
            Logger.log(AutoSuggestTextField.class, e.getMessage());
        }
    }

    /*
     * Updates the list model and its height to match the list of matches to the current value in the text field.
     */
    private void updatePopupContents() {
        String text = getText();
        // Lowercasing both sides makes matching case-insensitive; an empty text matches every
        // suggestion.
        String lowercaseText = text.toLowerCase();

        listModel.clear();
        switch (matchMethod) {
            case STARTS_WITH:
                for (Object suggestion : suggestions) {
                    if (suggestion.toString().toLowerCase().startsWith(lowercaseText)) {
                        listModel.addElement(suggestion);
                    }
                }
                break;
            case CONTAINS:
                for (Object suggestion : suggestions) {
                    if (suggestion.toString().toLowerCase().contains(lowercaseText)) {
                        listModel.addElement(suggestion);
                    }
                }
                break;
            default:
                break;
        }
        // show at most 10 rows
        int size = listModel.getSize();
        // Caps the visible height at 10 rows; with 25 matches the list shows 10 and scrolls.
        list.setVisibleRowCount(size < 10 ? size : 10);
    }

    /**
     * Load the auto-suggestProvider field popup list with all the suggestions read through the list.
     */
    private void updatePopupContentsWithAllSuggestions() {
        // Lists every suggestion regardless of the typed text.
        listModel.clear();
        for (Object suggestion : suggestions) {
            listModel.addElement(suggestion);
        }

        int size = listModel.getSize();
        list.setVisibleRowCount(size < 10 ? size : 10);
    }

    /**
     * Closes the auto-suggestion popup.
     */
    public void hidePopup() {
        popup.setVisible(false);
        setDisplayPopupWhenInViewport(false);
    }

    /**
     * Sets possible auto-suggestProvider field options. Will be sorted. Any prior suggestions are overwritten.
     */
    public void setSuggestions(Collection<?> collection) {
        // Copied so later changes to the caller's collection do not affect suggestions.
        suggestions = new ArrayList<>(collection);
        // Compare the items based on their toString() value.
        Collections.sort(suggestions, new Comparator<Object>() {

            @Override
            public int compare(Object o1, Object o2) {
                return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
            }
        });

        updatePopupContents();
    }

    /**
     * Add a suggestion at the proper index in the suggestions list. Iterates through the list of suggestions and
     * compares the strings alphabetically at /checking the toLowerCase() makes sure that all caps 'folder' and lower
     * case 'folder' are not listed separately/.
     */
    public void addSuggestion(Object value) {
        // Not add suggestions from blank text fields!
        if (StringUtil.isBlank(value.toString())) {
            return;
        }

        int index = 0;
        // Linear scan for the first entry greater than value, keeping the case-insensitive order
        // from setSuggestions.
        for (Object o : suggestions) {
            int compare = o.toString().toLowerCase().compareTo(value.toString().toLowerCase());
            // A case-insensitive duplicate is dropped, so "Folder" and "folder" appear once.
            if (compare == 0) { // matches so don't add it
                return;
            } else if (compare > 0) { // passed the index where the value should be placed
                break;
            }
            index++;
        }
        // With suggestions a, c, inserting b stops at c, so index 1 gives a, b, c.
        suggestions.add(index, value);

        updatePopupContents();
    }

    /**
     * Kind of matching to use.
     */
    public enum MatchMethod {
        /**
         * Matches if the item starts with the query string.
         */
        STARTS_WITH,
        /**
         * Matches if the item contains the query string.
         */
        CONTAINS
    }

    /**
     * Display all the auto-suggestion options associated with this field.
     */
    public void toggleShowAllSuggestions() {
        // A size differing from the full list means a filtered view is showing, so it switches to
        // all suggestions instead of toggling.
        if (listModel.getSize() != suggestions.size()) {
            updatePopupContentsWithAllSuggestions();
            showPopup();
        } else {
            // When all suggestions are already listed, this acts as a show/hide toggle.
            if (popup.isVisible()) {
                hidePopup();
            } else {
                showPopup();
            }
        }
    }

    private boolean isDisplayPopupWhenInViewport() {
        return this.displayPopupWhenInViewport;
    }

    private void setDisplayPopupWhenInViewport(boolean displayPopupWhenInViewport) {
        this.displayPopupWhenInViewport = displayPopupWhenInViewport;
    }

    private boolean isPopupOffScreen() {
        // Outside a scroll pane the field cannot scroll away, so the popup is never treated as off
        // screen.
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (scrollPane == null) {
            return false;
        }

        final Container nameAndTextFieldAncestor = SwingUtilities.getAncestorOfClass(NameAndTextField.class, this);
        final Container linkFieldAncestor = SwingUtilities.getAncestorOfClass(LinkField.class, this);
        // Assumes a JPanel ancestor exists whenever there is a scroll pane; the layout relies on
        // this.
        final Container jpanelAncestor = SwingUtilities.getAncestorOfClass(JPanel.class, this);

        // The viewport's scroll offset and height define the visible band in view coordinates.
        int viewportYPos = (int) scrollPane.getViewport().getViewPosition().getY();
        int viewportHeight = scrollPane.getViewport().getHeight();
        int jpanelYPos = jpanelAncestor.getY();

        // Link fields are checked first, then name-and-text fields, then the plain boxed layout.
        if (linkFieldAncestor != null) {
            return isLinkFieldOffScreen(viewportYPos, viewportHeight, jpanelYPos, scrollPane, linkFieldAncestor);
        } else if (nameAndTextFieldAncestor != null) {
            return isNameAndTextFieldOffScreen(viewportYPos, viewportHeight, jpanelYPos, scrollPane, nameAndTextFieldAncestor);
        } else { // Box field.
            return isStandardInputFieldOffSCreen(viewportYPos, viewportHeight, jpanelYPos, scrollPane);
        }
    }

    private boolean isLinkFieldOffScreen(int viewportYPos, int viewportHeight, int jpanelYPos, JScrollPane scrollPane, Container linkFieldAncestor) {
        final Container boxAncestor1 = SwingUtilities.getAncestorOfClass(Box.class, this);
        // Needs a Box ancestor with a parent; positions are measured from that outer container.
        final Container boxAncestor2 = boxAncestor1.getParent();
        final int height = linkFieldAncestor.getHeight();
        final int boxYPos = boxAncestor2.getY();

        // Hidden at top when the field's bottom edge is above the viewport's top.
        boolean hiddenAtTop = (jpanelYPos + boxYPos + getHeight()) < viewportYPos;
        // Hidden at bottom when the field plus the popup would run past the viewport's bottom
        // edge.
        boolean hiddenAtBottom = (boxYPos + height + popup.getHeight()) - viewportYPos > viewportHeight;
        return hiddenAtTop || hiddenAtBottom;
    }

    private boolean isNameAndTextFieldOffScreen(int viewportYPos, int viewportHeight, int jpanelYPos, JScrollPane scrollPane, Container nameAndTextFieldAncestor) {
        final Container customFieldPanelAncestor = SwingUtilities.getAncestorOfClass(CustomFieldPanel.class, this);
        final Container textfieldAncestor = SwingUtilities.getAncestorOfClass(TextField.class, this);
        final int customFieldPanelYPos = customFieldPanelAncestor.getParent().getY();
        final int nameAndTextFieldYPos = nameAndTextFieldAncestor.getParent().getY();

        // Adds the nested ancestors' offsets to get the field's position inside the scrolled view.
        boolean hiddenAtTop = (customFieldPanelYPos + nameAndTextFieldYPos + getHeight() + textfieldAncestor.getY()) < viewportYPos;
        boolean hiddenAtBottom = (customFieldPanelYPos + nameAndTextFieldYPos + textfieldAncestor.getY() + getHeight() + popup.getHeight()) - viewportYPos > viewportHeight;
        return hiddenAtTop || hiddenAtBottom;
    }

    private boolean isStandardInputFieldOffSCreen(int viewportYPos, int viewportHeight, int jpanelYPos, JScrollPane scrollPane) {
        final Container boxAncestor1 = SwingUtilities.getAncestorOfClass(Box.class, this);
        // Uses the height of the outer box, not the field, for the bottom test.
        final Container boxAncestor2 = boxAncestor1.getParent();
        final int height = boxAncestor2.getHeight();
        final int boxYPos = boxAncestor2.getY();
        boolean hiddenAtTop = (jpanelYPos + boxYPos + getHeight()) < viewportYPos;
        boolean hiddenAtBottom = (boxYPos + height + popup.getHeight()) - viewportYPos > viewportHeight;
        return hiddenAtTop || hiddenAtBottom;
    }
}
