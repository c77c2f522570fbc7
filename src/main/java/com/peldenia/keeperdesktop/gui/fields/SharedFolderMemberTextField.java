/*
 * Text area that lets a user type comma-separated shared-folder members and pick them from a
 * suggestion popup. Every document change starts an AutoSuggestionTask on another thread with the
 * current text and suggestion list, then refreshes the popup; setSuggestions swaps in a new list
 * and refreshes again. The popup is a non-focusable window under the parent field. It lists the
 * suggestions whose label contains the comma-delimited section around the caret. Enter, Tab or a
 * click on the list adds each selected selectable record to the member table, fires an
 * AddMemberEvent and clears the field.
 */
package com.peldenia.keeperdesktop.gui.fields;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.dto.typesafe.Id;
import com.peldenia.keeperdesktop.events.Event;
import com.peldenia.keeperdesktop.files.threads.AutoSuggestionTask;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.SharedFolderMemberTable;
import com.peldenia.keeperdesktop.gui.Theme;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.gui.event.AddMemberEvent;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SharedFolderMemberTextField extends JTextArea {

  /**
   * Owning field; it supplies the text and the screen position for the popup, and is cleared after
   * a pick.
   */
  private final SharedFolderMemberField parent;
  private final SharedFolderMemberTable sharedFolderMemberTable;
  private JWindow popup;
  /**
   * Rows currently shown in the popup, rebuilt from suggestions by updatePopupContents.
   */
  private final DefaultListModel listModel;
  /**
   * Full candidate list; the popup shows a filtered view of it, and each text change hands it to
   * the suggestion task.
   */
  private List<SharedFolderMemberSuggestRecord> suggestions = new ArrayList<SharedFolderMemberSuggestRecord>();
  private final JList list;
  private JScrollPane scroll;

  public SharedFolderMemberTextField(final SharedFolderMemberField parent, SharedFolderMemberTable sharedFolderMemberTable) {
    this.sharedFolderMemberTable = sharedFolderMemberTable;

    setFont(Fonts.getDEFAULT());
    this.parent = parent;
    setWrapStyleWord(true);
    setLineWrap(true);

    listModel = new DefaultListModel();
    list = new JList(listModel);

    // constructPopup has to run before any listener is added, since the listeners and key actions
    // all dereference popup.
    constructPopup();
    addKeyBindings();
    setupFocusListener();

    // disable drag and drop into this field
    this.setDragEnabled(false);

    // Keeps an open popup anchored below the field when an enclosing window or panel moves or
    // resizes.
    addHierarchyBoundsListener(new HierarchyBoundsListener() {
      public void ancestorResized(HierarchyEvent e) {
        if (popup.isVisible() && isEditable()) {
          showPopup(UpdateMode.UPDATE);
        }
      }

      public void ancestorMoved(HierarchyEvent e) {
        if (popup.isVisible() && isEditable()) {
          showPopup(UpdateMode.UPDATE);
        }
      }
    });
    getDocument().addDocumentListener(new DocumentListener() {
      private void textChanged(UpdateMode mode) {

        // suggestion task
        AutoSuggestionTask autoSuggestedTask = new AutoSuggestionTask(LoginLogic.getSession(), SharedFolderMemberTextField.this, parent.getText(), suggestions);
        // The task runs off the event thread, while the popup is refreshed right away from the
        // suggestions already held.
        ThreadUtilities.execute(autoSuggestedTask);

        showPopup(mode);
      }

      public void removeUpdate(DocumentEvent docEvent) {
        textChanged(UpdateMode.REMOVE);
      }

      public void insertUpdate(DocumentEvent docEvent) {
        textChanged(UpdateMode.INSERT);
      }

      public void changedUpdate(DocumentEvent docEvent) {
        textChanged(UpdateMode.UPDATE);
      }
    });

    // A click on the field toggles the popup.
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent me) {
        if (popup.isVisible()) {
          popup.setVisible(false);
        } else {
          showPopup(UpdateMode.UPDATE);
        }
      }
    });
  }

  public List<SharedFolderMemberSuggestRecord> getSuggestions() {
    return suggestions;
  }

  /**
   * Replaces the list, then re-filters and shows the popup.
   */
  public void setSuggestions(List<SharedFolderMemberSuggestRecord> suggestions) {
    this.suggestions = suggestions;
    showPopup(UpdateMode.UPDATE);
  }

  /**
   * Kind of document change; it decides how far getStartOfSection steps back from the selection
   * start.
   */
  private enum UpdateMode { REMOVE, INSERT, UPDATE }

  /**
   * Finds where the comma-separated section being edited begins. A start of 0 is read as the end
   * of the text. UPDATE steps back one, REMOVE steps back two and INSERT does not step back. The
   * index is then clamped into the text, walked back to the previous comma and moved past it. For
   * example, text "ann,bo" with start 6 in INSERT mode clamps to 5, walks back to the comma at 3
   * and returns 4. Empty text returns the selection start unchanged.
   */
  private static int getStartOfSection(SharedFolderMemberTextField shareSuggestTextField, UpdateMode mode) {
    int start = shareSuggestTextField.getSelectionStart();
    String searchString = shareSuggestTextField.getText();
    if (searchString.length() != 0) {
      if(start == 0) {
        start = searchString.length();
      }
      if(!UpdateMode.INSERT.equals(mode)) {
        start--;
      }
      if(UpdateMode.REMOVE.equals(mode)) {
        start--;
      }
      if (start >= searchString.length()) {
        start = searchString.length() -1;
      }
      while (start > 0 && searchString.charAt(start) != ',') {
        start--;
      }
      // REMOVE can leave start at -1, for example with text "a" and start 1.
      if(start < 0) {
        start = 0;
      }
      if (searchString.charAt(start) == ',') {
        start++;
      }
    }
    return start;
  }

  /**
   * Returns the index of the next comma at or after start, or the text length if there is none, so
   * start..end spans one section.
   */
  private static int getEndOfSection(SharedFolderMemberTextField shareSuggestTextField, int start) {
    int end = start;
    String searchString = shareSuggestTextField.getText();
    while (end < searchString.length() && searchString.charAt(end) != ',') {
      end++;
    }
    return end;
  }

  private int updatePopupContents(UpdateMode mode) {

    listModel.clear();
    int firstSelectableItem = -1;
    String searchString = getText();
    if (searchString.length() != 0) {
      int start = getStartOfSection(this, mode);
      int end = getEndOfSection(this, start);
      // A section that is empty or starts past the text becomes an empty search.
      if (start < end && start < searchString.length()) {
        searchString = searchString.substring(start, end);
      }else{
        searchString = "";
      }
    }
    // Matching is case-insensitive and ignores spaces around the section.
    searchString = searchString.trim().toLowerCase();
    // An empty section lists every suggestion unfiltered.
    if (searchString.length() == 0) {
      int i = 0;
      for (SharedFolderMemberSuggestRecord suggestion : suggestions) {
        listModel.addElement(suggestion);
        if (suggestion.isSelectable() && firstSelectableItem == -1) {
          firstSelectableItem = i;
        }
        i++;
      }
    } else {
      for (SharedFolderMemberSuggestRecord suggestion : suggestions) {
        // Keeps suggestions whose label contains the section; for example, "bo" matches "Bob
        // Smith".
        if (suggestion.label.toLowerCase().contains(searchString) ) {
          listModel.addElement(suggestion);
          // Filtered matches also preselect the first selectable row.
          if (suggestion.isSelectable() && firstSelectableItem == -1) {
            firstSelectableItem = listModel.getSize() - 1;
          }
        }
      }
    }
    int size = listModel.getSize();
    // Shows as many rows as there are entries, up to 10, and at least one row so the packed window
    // keeps a height.
    list.setVisibleRowCount(size < 10 ? (size == 0 ? 1 : size) : 10);
    popup.pack();
    // Preselects the first selectable row. With none, the popup is hidden, and the -1 returned
    // tells showPopup not to open it.
    if (firstSelectableItem != -1) {
      list.setSelectedIndex(firstSelectableItem);
    } else if (popup.isVisible()) {
      popup.setVisible(false);
    }
    return firstSelectableItem;
  }

  /**
   * Acts only while the popup is open. Each selected selectable record is removed from the list,
   * added to the member table and announced with an AddMemberEvent; non-selectable rows are
   * skipped.
   */
  protected void selectedMembers() {
    if (popup.isVisible()) {
      Object[] selections = list.getSelectedValues();
      for(int i=0;i<selections.length;i++) {
        if(selections[i] instanceof SharedFolderMemberSuggestRecord) {
          SharedFolderMemberTextField.SharedFolderMemberSuggestRecord selection = (SharedFolderMemberSuggestRecord) selections[i];
          Logger.log(SharedFolderMemberTextField.class, "selected member ",selection.label);
          if (selection.isSelectable()) {
            listModel.removeElement(selection);
            sharedFolderMemberTable.addMember(selection.id, selection.label);
            AddMemberEvent addMemberEvent = new AddMemberEvent(LoginLogic.getSession().getAccountId(), selection);
            GlobalEventBus.sendEvent(new Event[]{addMemberEvent});
          }
        }
      }
    }
  }

  private void setupFocusListener() {
    addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
      }

      // The popup cannot take focus itself, so it is hidden whenever the field loses focus.
      public void focusLost(FocusEvent e) {
        popup.setVisible(false);
      }
    });
  }

  /**
   * Binds Down, Up, Esc, Enter and Tab on the field's own input map so they drive the popup
   * instead of editing text or moving focus.
   */
  private void addKeyBindings() {
    // disable focus traversal keys so tab can be bound below
    setFocusTraversalKeysEnabled(false);

    // adds key bindings for tab, up, down, enter/return and esc
    InputMap inputMap = getInputMap();
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "select");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tab");

    // create the actions for each of the above key stroke defined above
    ActionMap actionMap = getActionMap();
    Action downAction = new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        // With the popup closed, Down moves the caret to the end so the last section is searched,
        // then opens the popup.
        if (!popup.isVisible()) {
          setCaretPosition( getText().length());
          showPopup(UpdateMode.UPDATE);
        } else {
          int size = listModel.getSize();
          int currentIndex = list.getSelectedIndex();
          // Stops at the last row; with nothing selected (-1), it selects row 0.
          if (currentIndex < size - 1) {
            list.setSelectedIndex(currentIndex + 1);
            list.ensureIndexIsVisible(currentIndex + 1);
          }
        }
      }
    };
    Action upAction = new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        if (!popup.isVisible()) {
          // With the popup closed, Up only moves the caret to the start.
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
      public void actionPerformed(ActionEvent ae) {
        // Esc toggles the popup.
        if (popup.isVisible()) {
          popup.setVisible(false);
        }else{
          showPopup(UpdateMode.UPDATE);
        }
      }
    };

    Action selectAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        Logger.log(SharedFolderMemberTextField.class, "select action entered");
        // Clearing the field fires a document change that starts a new suggestion task; the popup
        // is then hidden.
        selectedMembers();
        parent.setText("");
        popup.setVisible(false);
      }
    };

    // Tab does the same as Enter.
    Action tabAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        Logger.log(SharedFolderMemberTextField.class, "Tab action entered");
        selectedMembers();
        parent.setText("");
        popup.setVisible(false);
      }
    };

    actionMap.put("down", downAction);
    actionMap.put("up", upAction);
    actionMap.put("close", closeAction);
    actionMap.put("select", selectAction);
    actionMap.put("tab", tabAction);
  }

  private void constructPopup() {
    popup = new JWindow();

    // setup popup
    popup.setFocusable(false);
    // A window that cannot be focused keeps keyboard focus in the text field, so typing and the
    // key bindings keep working while the list is shown.
    popup.setFocusableWindowState(false);
    popup.setAlwaysOnTop(true);

    // setup list
    list.setFont(Fonts.getSmall());
    list.setBorder(UITools.createBorder(3, 3, 3, 3));
    // Multiple selection lets one Enter, Tab or click add several members.
    list.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent me) {
        // add the selected members and clear the parent field
        selectedMembers();
        parent.setText("");
        popup.setVisible(false);
      }
    });
    list.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index, final boolean isSelected, boolean cellHasFocus) {
        // Non-selectable records are drawn bold and never highlighted, even when the list holds
        // them as selected.
        Component panel = super.getListCellRendererComponent(list, value, index, ((SharedFolderMemberSuggestRecord)value).isSelectable() ? isSelected : false, cellHasFocus);
        if (!((SharedFolderMemberSuggestRecord) value).isSelectable()) {
          panel.setFont(Fonts.getBold11());
        }
        return panel;
      }
    });

    // setup scroll pane containing list
    scroll = new JScrollPane(list) {

      @Override
      public Dimension getPreferredSize() {
        final Dimension preferredSize = super.getPreferredSize();

        // this makes it match the width of the text field the popup is anchored to
        preferredSize.width = SharedFolderMemberTextField.this.getWidth();

        return preferredSize;
      }
    };

    scroll.setBorder(BorderFactory.createLineBorder(Theme.getBorderColor()));

    // remove the scroll bar focus
    scroll.getVerticalScrollBar().setFocusable(false);
    scroll.getHorizontalScrollBar().setFocusable(false);

    scroll.setOpaque(true);

    popup.add(scroll);
  }



  /**
   * Refreshes the popup contents. If a selectable row exists, it places the popup under the parent
   * field on screen and shows it through the event bus. The popup is hidden when the field is
   * invisible.
   */
  private void showPopup(UpdateMode mode) {
    // if is document visible then show popup else close popup
    if (this.isVisible()) {
      int firstSelectableItem = updatePopupContents(mode);
      if (firstSelectableItem != -1) {
        scroll.invalidate();
        try {
          Point p = parent.getLocationOnScreen();
          // Offset by the parent's height so the popup sits just below the whole field rather than
          // over it.
          p.y += parent.getHeight();

          // place the popup just below the parent field
          popup.setLocation(p);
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
   * Immutable suggestion entry: an id, a display label and whether it can be added.
   */
  public static class SharedFolderMemberSuggestRecord {

    public final Id id;
    public final String label;
    public final boolean selectable;

    public SharedFolderMemberSuggestRecord(final Id id, final String label, final boolean selectable) {
      this.id = id;
      this.label = label;
      this.selectable = selectable;
    }

    /**
     * The list's default renderer shows this label.
     */
    public String toString() {
      return label;
    }

    public boolean isSelectable() {
      return selectable;
    }

  }
}
