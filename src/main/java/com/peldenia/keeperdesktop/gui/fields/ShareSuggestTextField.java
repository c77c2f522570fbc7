/*
 * Provides a wrapping text area for comma-separated recipients, with a suggestion list in a
 * separate non-focusable window under the owning ShareField. Each document edit, click or arrow
 * key re-filters the suggestions against the comma section at the caret, hiding entries already
 * typed. Picking an entry rewrites the whole text through resolveSuggestText and then asks the
 * parent field to resize. Group records and the shared ShareGroup list tie member records to group
 * headers, so group entries can show member counts.
 */
package com.peldenia.keeperdesktop.gui.fields;

import org.json.JSONArray;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.StandardButton;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jsoup.helper.StringUtil;

public class ShareSuggestTextField extends JTextArea {
    private JWindow popup;
    private DefaultListModel listModel;
    private List<ShareSuggestRecord> suggestions;
    private JList list;
    private JScrollPane scroll;
    /**
     * Rebuilt on every popup update from the typed text; ShareRecord equality makes lookups ignore
     * case, spacing, display names and trailing "(n)" counts.
     */
    private LinkedHashSet<ShareRecord> uniqueEmails = new LinkedHashSet<>();
    private ShareField parent;
    private StandardButton sendButton;

    /**
     * Finds where the comma section being edited starts. Caret 0 is treated as the end of the
     * text; UPDATE and REMOVE step back one character, and REMOVE steps back one more. For
     * example, in "a@x, bo" with the caret at 7 in INSERT mode, start is clamped to 6, walks back
     * to the comma at 3, and returns 4.
     */
    private static int getStartOfSection(ShareSuggestTextField shareSuggestTextField, UpdateMode mode) {
        int start = shareSuggestTextField.getSelectionStart();
        String searchString = shareSuggestTextField.getText();
        if (searchString.length() != 0) {
            if (start == 0)
                start = searchString.length();
            if (!UpdateMode.INSERT.equals(mode))
                start--;
            if (UpdateMode.REMOVE.equals(mode))
                start--;
            if (start >= searchString.length())
                start = searchString.length() - 1;
            while (start > 0 && searchString.charAt(start) != ',')
                start--;
            // Guards the case where REMOVE steps back past the start of a one-character text.
            if (start < 0)
                start = 0;
            if (searchString.charAt(start) == ',')
                start++;
        }
        return start;
    }

    /**
     * Returns the index of the next comma at or after start, or the text length if none follows.
     */
    private static int getEndOfSection(ShareSuggestTextField shareSuggestTextField, int start) {
        int end = start;
        String searchString = shareSuggestTextField.getText();
        while (end < searchString.length() && searchString.charAt(end) != ',')
            end++;
        return end;
    }

    /**
     * Rebuilds the list model for the current text and returns the index to preselect, or -1 when
     * nothing is selectable. When -1 is returned, the popup is hidden.
     */
    private int updatePopupContents(UpdateMode mode) {
        listModel.clear();
        int firstSelectableItem = -1;

        //build the set of already entered email.
        uniqueEmails.clear();
        for (String email : getText().split(",")) {
            ShareSuggestTextField.ShareRecord r = new ShareSuggestTextField.ShareRecord(email);
            if (!StringUtil.isBlank(r.uniqueEmail)) uniqueEmails.add(r);
            // A display name such as "bob" from "Bob <b@x>" is also stored as its own record, so a
            // suggestion whose label is that name counts as already entered.
            if (!StringUtil.isBlank(r.uniqueName)) uniqueEmails.add(new ShareSuggestTextField.ShareRecord(r.uniqueName));
        }

        //get search string
        String searchString = getText();
        if (searchString.length() != 0) {
            int start = getStartOfSection(this, mode);
            int end = getEndOfSection(this, start);
            if (start < end && start < searchString.length())
                searchString = searchString.substring(start, end);
            else
                searchString = "";
        }
        searchString = searchString.trim().toLowerCase();

        // An empty section shows the full list. Non-selectable header rows are always kept, and
        // selectable rows are dropped if their label, or a group member's email, is already
        // entered.
        if (searchString.length() == 0) {
            int i = 0;
            if (suggestions != null) {
                for (Object item : suggestions) {
                    ShareSuggestTextField.ShareSuggestRecord suggestion = (ShareSuggestTextField.ShareSuggestRecord) item;
                    if (suggestion.isSelectable() && (uniqueEmails.contains(new ShareSuggestTextField.ShareRecord(suggestion.label))
                            || (suggestion.groupMember && uniqueEmails.contains(new ShareSuggestTextField.ShareRecord(suggestion.email)))))
                        continue;
                    listModel.addElement(suggestion);
                    if (suggestion.isSelectable() && firstSelectableItem == -1) {
                        firstSelectableItem = i;
                    }
                    // i counts only the rows actually added, so firstSelectableItem is a valid
                    // index into the filtered model.
                    i++;
                }
            }
        } else {
            if (suggestions != null) {
                for (Object item : suggestions) {
                    ShareSuggestTextField.ShareSuggestRecord suggestion = (ShareSuggestTextField.ShareSuggestRecord) item;
                    // With search text, only selectable, not-yet-entered entries are listed,
                    // matched as a case-insensitive substring of the label, or of the email for
                    // group members.
                    if (suggestion.isSelectable() &&
                            !uniqueEmails.contains(new ShareSuggestTextField.ShareRecord(suggestion.label))
                            && (!suggestion.groupMember || !uniqueEmails.contains(new ShareSuggestTextField.ShareRecord(suggestion.email)))

                            && (suggestion.label.toLowerCase().contains(searchString)
                            || (suggestion.groupMember && suggestion.email.toLowerCase().contains(searchString)))) {
                        listModel.addElement(suggestion);
                        firstSelectableItem = 0;
                    }
                }
            }
        }
        int size = listModel.getSize();
        // Shows between 1 and 10 rows; longer lists scroll.
        list.setVisibleRowCount(size < 10 ? (size == 0 ? 1 : size) : 10);
        popup.pack();

        if (firstSelectableItem != -1) {
            list.setSelectedIndex(firstSelectableItem);
        } else {
            if (popup.isVisible()) {
                popup.setVisible(false);
            }
        }

        return firstSelectableItem;
    }

    /**
     * Does nothing unless the popup is open. Each selected selectable entry rewrites the text and
     * puts the caret at the end, so a later entry in a multiple selection is appended after the
     * earlier one.
     */
    protected void selectCurrent() {
        if (popup.isVisible()) {
            Object[] selections = list.getSelectedValues();
            for (Object item : selections) {
                ShareSuggestTextField.ShareSuggestRecord selection = (ShareSuggestTextField.ShareSuggestRecord) item;

                if (selection != null && selection.isSelectable()) {
                    if (sendButton != null)
                        setText(selection.resolveSuggestText(this));
                    else {
                        String str = selection.resolveSuggestText(this);
                        // Without a send button, the trailing ", " separator is not left behind.
                        if (str.endsWith(", "))
                            str = str.substring(0, str.length() - 2);
                        setText(str);
                    }
                    setCaretPosition(getText().length());
                }
            }
            // Re-filters the list so the entries just added disappear, then lets the parent field
            // grow to the new text.
            updatePopupContents(UpdateMode.UPDATE);
            parent.resize();
        }
    }

    private void setupFocusListener() {
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                popup.setVisible(false);
            }
        });
    }

    private void addKeyBindings() {
        // Turns off focus traversal so Tab reaches the "tab" binding instead of moving focus.
        setFocusTraversalKeysEnabled(false);

        // Add bindings
        InputMap inputMap = getInputMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "select");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tab");
        ActionMap actionMap = getActionMap();

        // Add action
        Action downAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // When the popup is closed, Down puts the caret at the end and opens the popup for
                // the last section.
                if (!popup.isVisible()) {
                    setCaretPosition(getText().length());
                    showPopup(UpdateMode.UPDATE);
                } else {
                    int size = listModel.getSize();
                    int currentIndex = list.getSelectedIndex();
                    if (currentIndex < size - 1) {
                        list.setSelectedIndex(currentIndex + 1);
                        list.ensureIndexIsVisible(currentIndex + 1);
                    }
                }
            }
        };
        Action upAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!popup.isVisible()) {
                    // When the popup is closed, Up only moves the caret to the start.
                    setCaretPosition(0);

                } else {
                    int currentIndex = list.getSelectedIndex();
                    if (currentIndex > 0) {
                        list.setSelectedIndex(currentIndex - 1);
                        list.ensureIndexIsVisible(currentIndex - 1);
                    }
                }
            }
        };
        Action closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (popup.isVisible()) {
                    popup.setVisible(false);
                } else {
                    showPopup(UpdateMode.UPDATE);
                }
            }
        };
        // Enter and Tab both pick the highlighted entries. When the popup is closed, they click
        // the send button if there is one.
        Action selectAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (popup.isVisible()) {
                    selectCurrent();
                } else if (sendButton != null) {
                    sendButton.doClick();
                }
            }
        };
        actionMap.put("down", downAction);
        actionMap.put("up", upAction);
        actionMap.put("close", closeAction);
        actionMap.put("select", selectAction);
        actionMap.put("tab", selectAction);
    }

    private void constructPopup() {
        popup = new JWindow();
        // The popup window never takes focus, so typing continues in the text area while the list
        // is shown.
        popup.setFocusable(false);
        popup.setFocusableWindowState(false);
        popup.setAlwaysOnTop(true);

        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setFont(Fonts.getSmall());
        list.setBorder(UITools.createBorder(3, 3, 3, 3));
        // Multiple selection lets modified clicks build a set of entries, which selectCurrent then
        // inserts one after another.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        list.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent ev) {
                // only plain clicks without shift, ctrl, meta or alt pick the entry
                if (((ev.getModifiers() & (MouseEvent.SHIFT_MASK | MouseEvent.CTRL_MASK | MouseEvent.META_MASK | MouseEvent.ALT_MASK)) == 0)) {
                    selectCurrent();
                }
            }
        });

        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                // Non-selectable rows are header rows; they are never drawn highlighted and use a
                // bold font.
                Component panel = super.getListCellRendererComponent(list, value, index, ((ShareSuggestRecord) value).isSelectable() ? isSelected : false, cellHasFocus);
                if (!((ShareSuggestRecord) value).isSelectable()) {
                    panel.setFont(Fonts.getBold11());
                }
                return panel;
            }
        });

        scroll = new JScrollPane(list) {
            @Override
            public Dimension getPreferredSize() {
                Dimension dimension = super.getPreferredSize();
                // Keeps the popup exactly as wide as the text area.
                dimension.width = ShareSuggestTextField.this.getWidth();
                return dimension;
            }
        };

        scroll.setBorder(BorderFactory.createLineBorder(Theme.getBorderColor()));
        scroll.getVerticalScrollBar().setFocusable(false);
        scroll.getHorizontalScrollBar().setFocusable(false);
        scroll.setOpaque(true);
        popup.add(scroll);
    }

    private void showPopup(UpdateMode mode) {
        // Refreshes the contents and opens the popup only while this component is visible, and
        // only if some entry can be selected.
        if (isVisible()) {
            int selection = updatePopupContents(mode);
            if (selection != -1) {
                scroll.invalidate();
                try {
                    // Places the popup directly below the parent field. getLocationOnScreen throws
                    // if the field is not on screen, and in that case the popup is hidden instead.
                    Point locationOnScreen = parent.getLocationOnScreen();
                    locationOnScreen.y += parent.getHeight();
                    popup.setLocation(locationOnScreen);
                    GlobalEventBus.showPopup(popup);
                    popup.toFront();
                } catch (Exception e) {
                    popup.setVisible(false);
                }
            }
        } else {
            popup.setVisible(false);
        }
    }

    /**
     * button may be null; it decides whether edits resize the parent field and whether Enter can
     * send.
     */
    public ShareSuggestTextField(ShareField parent, StandardButton button) {
        setFont(Fonts.getDEFAULT());
        this.parent = parent;
        this.sendButton = button;
        setWrapStyleWord(true);
        setLineWrap(true);
        constructPopup();
        addKeyBindings();
        setupFocusListener();
        this.setDragEnabled(false);
        // Moves the open popup along with the field when an ancestor moves or resizes.
        this.addHierarchyBoundsListener(new HierarchyBoundsListener() {
            public void ancestorResized(HierarchyEvent e) {
                if (popup.isVisible()) {
                    if (isEditable())
                        showPopup(UpdateMode.UPDATE);
                }
            }

            public void ancestorMoved(HierarchyEvent e) {
                if (popup.isVisible()) {
                    if (isEditable())
                        showPopup(UpdateMode.UPDATE);
                }
            }
        });

        getDocument().addDocumentListener(new DocumentListener() {
            private void textChanged(UpdateMode mode) {
                // Only fields with a send button resize the parent on every edit.
                if (button != null) {
                    parent.resize();
                }
                showPopup(mode);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // Without a send button, a removal that leaves the text empty does not reopen the
                // popup.
                if (button != null || !getText().isEmpty())
                    textChanged(UpdateMode.REMOVE);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged(UpdateMode.INSERT);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                textChanged(UpdateMode.UPDATE);
            }
        });
        this.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking in the text toggles the suggestion list.
                if (popup.isVisible()) {
                    popup.setVisible(false);
                } else {
                    showPopup(UpdateMode.UPDATE);
                }
            }
        });
    }

    public void setSuggestions(List<ShareSuggestTextField.ShareSuggestRecord> suggestions) {
        this.suggestions = suggestions;
    }

    /**
     * Tells getStartOfSection which edit triggered the lookup, so it can step back from the caret
     * accordingly.
     */
    private enum UpdateMode {REMOVE, INSERT, UPDATE}

    /**
     * One row of the suggestion list: a group header when group >= 0, a group member, or a plain
     * entry. Records register themselves in the shared groups list.
     */
    public static class ShareSuggestRecord {
        private String label;
        private boolean selectable;
        private boolean groupMember;
        public int group;
        public String email;
        private List<ShareGroup> groups;

        public ShareSuggestRecord(String label, boolean isSelectable, int groupNumber, List<ShareGroup> groups) {
            this.label = label;
            this.email = label;
            this.selectable = isSelectable;
            this.group = groupNumber;
            this.groups = groups;
            // Appends groups until index groupNumber exists, then names that group after this
            // record's label.
            while (groupNumber >= groups.size()) {
                groups.add(new ShareGroup(groups.size()));
            }
            if (groupNumber >= 0) {
                groups.get(groupNumber).name = label;
            }
        }

        /**
         * Index 0 of groups collects every member. Each subgroup id i is stored at i + 1, and a
         * record joins a group only the first time its label is added to that group's emails set.
         */
        public ShareSuggestRecord(String label, boolean isSelectable, String email, JSONArray subGroups, List<ShareGroup> groups, boolean isGroupMember) {
            this(label, isSelectable, -1, groups);
            this.email = email;
            this.groupMember = isGroupMember;
            if (subGroups != null) {
                for (int i = 0; i < subGroups.length(); i++) {
                    try {
                        ShareGroup g = groups.get(subGroups.optInt(i) + 1);
                        if ((g != null) && (g.emails.add(label))) {
                            g.members.add(this);
                        }
                    } catch (Exception e) {
                        // A bad subgroup entry is logged and skipped, so the rest are still read.
                        Logger.log(ShareSuggestTextField.class,"Error reading subgroups: ",subGroups,", ",e);
                    }
                }
            }
            if ((groups != null) && (groups.size() > 0))
                if (groups.get(0).emails.add(label)) groups.get(0).members.add(this);
        }

        /**
         * The list renders group headers as "label (member count)".
         */
        public String toString() {
            if (group >= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(label);
                sb.append(" (");
                sb.append(groups.get(group).members.size());
                sb.append(")");
                return sb.toString();
            } else {
                return label;
            }
        }

        public boolean isSelectable() {
            return selectable;
        }

        public String resolveSuggestText(ShareSuggestTextField component) {
            StringBuilder sb = new StringBuilder();
            int beginIndex = getStartOfSection(component, UpdateMode.UPDATE);
            if (beginIndex > 0) {
                String startString = component.getText().substring(0, beginIndex).trim();
                // A prefix of a single character, such as a lone comma, is dropped.
                if (startString.length() > 1) {
                    sb.append(startString);
                    sb.append(' ');
                }
            }
            if (group >= 0) {
                sb.append(label);
                sb.append(" (");
                sb.append(groups.get(group).members.size());
                sb.append(")");
            } else if (groupMember) {
                sb.append(label);
                sb.append(" <");
                sb.append(email);
                sb.append(">");

            } else {
                sb.append(email);
            }
            sb.append(", ");

            int endIndex = getEndOfSection(component, beginIndex);
            String text = component.getText();
            // Skips the commas and spaces after the replaced section, so separators are not
            // doubled.
            while (endIndex < text.length() &&
                    (text.charAt(endIndex) == ',' || text.charAt(endIndex) == ' ')) endIndex++;
            if (endIndex < text.length())
                sb.append(text.substring(endIndex));
            return sb.toString();
        }
    }

    /**
     * A named group with its member records and the labels already added, which prevents the same
     * label from being counted twice.
     */
    public static class ShareGroup {
        public String name;
        public Set<ShareSuggestRecord> members = new HashSet<>();
        public Set<String> emails = new HashSet<>();
        public ShareSuggestRecord shareSuggestRecord;
        protected int id;
        protected int index;

        public ShareGroup(int index) {
            this.index = index;
        }
    }

    /**
     * Parses one typed entry such as "Name <mail>" or "Team (3)" into a lowercase key. Equality
     * and hashing use only that key.
     */
    public static class ShareRecord {
        String originalValue;
        String uniqueEmail;
        String uniqueName;

        public ShareRecord(String originalValue) {
            this.originalValue = originalValue.trim();

            String[] parts = originalValue.split("<");
            if (parts.length > 1) {
                uniqueName = parts[0].trim().toLowerCase();
                parts = parts[1].split(">");
                uniqueEmail = parts[0].trim();
            } else {
                uniqueEmail = originalValue;
            }
            // Strips any "(n)" member count, so "Team (3)" keys as "team", the same as the plain
            // label "Team".
            parts = uniqueEmail.split("\\(");
            uniqueEmail = parts[0].trim().toLowerCase();
        }

        public int hashCode() {
            return uniqueEmail.hashCode();
        }

        /**
         * Two records are equal when their lowercase keys match, whatever their display names.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof ShareRecord))
                return false;
            return uniqueEmail.equals(((ShareRecord) obj).uniqueEmail);
        }

        public String toString() {
            return uniqueEmail;
        }
    }
}
