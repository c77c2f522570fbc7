/*
 * Shows a record's custom fields as a vertical list of name/value rows and turns them back into
 * JSON. loadData rebuilds the rows from the record's JSON array. In editable mode it also adds an
 * "add" button that inserts empty rows, and each row gets a delete listener. The fields list
 * mirrors the rows shown and is what getCustomFieldsAsJson reads. The name and value sets collect
 * suggestions, which are handed to each row. Loading an editable record adds its non-blank names
 * and values to these sets.
 */
package com.peldenia.keeperdesktop.gui;

import org.json.JSONArray;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.fields.NameAndTextField;
import com.peldenia.keeperdesktop.util.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;

import org.jsoup.helper.StringUtil;

public class CustomFieldPanel extends Box {
    /**
     * Names offered as suggestions. These sets may be replaced by setSuggestions, and every row
     * receives the current instances.
     */
    private Set<String> customFieldNameSet = new HashSet<>();
    private Set<String> customFieldValueSet = new HashSet<>();

    /**
     * Rows in display order of creation. This is the source of truth for serialization, so rows
     * must be added here and removed here to count.
     */
    private List<NameAndTextField> fields = new ArrayList<>();
    private boolean editable;
    private StandardButton addFieldButton;

    public CustomFieldPanel(boolean editable) {
        super(BoxLayout.Y_AXIS);
        this.editable=editable;
        this.setOpaque(false);
        this.setVisible(true);
    }

    public void refreshWindowColorsAndLanguage() {
        if (addFieldButton != null) {
            addFieldButton.refreshWindowColorsAndLanguage();
        }

        for (NameAndTextField f : fields) {
            f.refreshWindowColorsAndLanguage();
        }
    }

    public void loadData(Record urRecord) {
        ThreadUtilities.checkEdt(true);
        // Clearing both the components and the list first makes repeated loads replace the rows
        // rather than append to them.
        this.removeAll();
        this.fields.clear();

        if (this.editable) {
            addFieldButton = new StandardButton(Icons.getPlusicon(), "AddField", null, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    NameAndTextField textField = new NameAndTextField("", "", true);
                    textField.setBorder(UITools.createBorder(10, 0, 0, 0));

                    // In editable mode child 0 is the spacer and child 1 is the button row, so
                    // index 2 places a new row directly below the button, above the loaded rows.
                    add(UITools.box(textField), 2);//insert right after the add button

                    textField.setSuggestions(customFieldNameSet, customFieldValueSet);

                    textField.addDeleteButtonListener(customFieldDeleteListener);
                    fields.add(textField);
                    textField.grabFocus();

                    revalidate();
                }
            });
            addFieldButton.setFocusable(true);

            add(UITools.createRigid(1, 10));
            add(UITools.left(addFieldButton));
            addFieldButton.refreshWindowColorsAndLanguage();
        }

        // A null record or a missing array yields no rows, and only the add button remains when
        // the panel is editable.
        if (urRecord != null && urRecord.getCustomFields() != null) {
            int length = urRecord.getCustomFields().length();
            for (int i = 0; i < length; i++) {
                try {
                    createNameAndTextField(
                            urRecord.getCustomFields().getJSONObject(i),
                            this.editable
                    );
                } catch (Exception e) {
                    // A malformed entry is logged and skipped, and the remaining entries still
                    // load.
                    Logger.log(null, "Error readon custom field json", e);
                }
            }
        }

        revalidate();

        // The panel stays visible if it is editable or the record has at least one custom field. A
        // read-only record with none hides it entirely.
        this.setVisible(this.editable || (urRecord != null && urRecord.getCustomFields() != null && urRecord.getCustomFields().length() > 0));
    }

    private void createNameAndTextField(JSONObject object, boolean editable) {
        // optString gives an empty string for a missing key, so an entry without name or value
        // still produces a row with blank text.
        String name = object.optString("name");
        String value = object.optString("value");

        NameAndTextField field = new NameAndTextField(name, object.optString("value"), editable);
        field.setBorder(UITools.createBorder(10, 0, 0, 0));

        // Editable rows feed the suggestion sets and get a delete button. Read-only rows instead
        // get a copy listener on their text.
        if (editable) {
            if (!StringUtil.isBlank(name)) {
                customFieldNameSet.add(name);
            }
            if (!StringUtil.isBlank(value)) {
                customFieldValueSet.add(value);
            }

            field.addDeleteButtonListener(customFieldDeleteListener);
            field.setSuggestions(customFieldNameSet, customFieldValueSet);
        } else {
            field.addCopyListenerToTextField();
        }

        field.refreshWindowColorsAndLanguage();

        fields.add(field);
        Box hbox = Box.createHorizontalBox();
        hbox.add(field);
        add(hbox);
    }

    /**
     * The event source is expected to be the row itself. The row is hidden, detached and dropped
     * from fields, so later JSON output omits it.
     */
    private final ActionListener customFieldDeleteListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            NameAndTextField field = (NameAndTextField) e.getSource();
            field.setVisible(false);
            remove(field);
            fields.remove(field);
            Logger.log(null, "# of custom fields left: ", fields.size());
        }
    };

    public JSONArray getCustomFieldsAsJson() {
        JSONArray result = new JSONArray();

        // skip fields where both name and value are empty
        for (NameAndTextField field : fields) {
            // Example: name "PIN" with an empty value is kept as
            // {"name":"PIN","value":"","type":"text"}. A row with both parts empty is left out.
            if (field.getNameText().length() > 0 || field.getText().length() > 0) {
                JSONObject o = new JSONObject();
                // If a put fails, that row is silently dropped from the result.
                try {
                    o.put("name", field.getNameText());
                    o.put("value", field.getText());
                    o.put("type", "text");//default type
                    result.put(o);
                } catch (Exception ignored) {
                }
            }
        }
        Logger.log(null, "# of Custom fields in JSon: ", result.length());
        return result;
    }

    public List<NameAndTextField> getFields() {
        // This is the live list, not a copy, so callers that change it also change what gets
        // serialized.
        return fields;
    }

    public void setSuggestions(Set<String> customFieldNameSet, Set<String> customFieldValueSet) {
        // Rows created after this call also receive these sets.
        this.customFieldNameSet = customFieldNameSet;
        this.customFieldValueSet = customFieldValueSet;

        for (NameAndTextField field : fields) {
            field.setSuggestions(customFieldNameSet, customFieldValueSet);
        }
    }

    public void addSuggestion(JSONArray customFields) {
        // A null or empty array changes nothing. Otherwise every current row receives the array.
        if (customFields == null || customFields.length() == 0) {
            return;
        }
        for (NameAndTextField field : fields) {
            field.addSuggestion(customFields);
        }
    }
}
