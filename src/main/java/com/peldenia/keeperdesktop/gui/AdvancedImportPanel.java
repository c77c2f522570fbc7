package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONArray;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.events.Event;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.event.FullSyncEvent;
import com.peldenia.keeperdesktop.gui.fields.ComboBox;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.jsoup.helper.StringUtil;

/**
 * This is the panel that is opened to import a file
 * into the user's KeeperDesktop account.
 * The user is able to determine what type of information each
 * column represents, and import the data into the user's vault to be formatted into
 * records.
 */
public class AdvancedImportPanel extends JDialog {
    /** The table that will hold the data that will be converted into records upon import. */
    private JTable dataTable = new JTable();
    /** The file path to a txt or CSV file to import. */
    private String filePath = "";
    /** The container that the dataTable and columnTitles will reside in. */
    private Container dataContainer;
    /** The combo boxes that hold information about what information each column is. */
    private ArrayList<ComboBox> columnBoxes = new ArrayList<>();
    /** The container that a combo box can be selected from and column information can be set. */
    private Box columnTitles = Box.createHorizontalBox();

    /**
     * Constructor that takes a String path to a .txt or .CSV file.
     *
     * @param initialFileName String that is the path to a .txt or .csv file.
     */
    public AdvancedImportPanel(String initialFileName) {
        // The dialog is modal and has the main frame as owner, so showing it blocks input to the
        // main window until it is hidden.
        super(MainFrame.getInstance(),
              "",
              true); // Modal dialog.
        this.filePath = initialFileName;
        // initUI ends by loading filePath, so the path must be assigned before it is called.
        initUI();
    } // public AdvancedImportPanel(String) closes

    /** Method to initialize the GUI components of this form */
    private void initUI() {
        // Button to choose the file to import.
        final StandardButton fileButton = UITools.getStandardLongButton("Choose_File", "");
        // Hidden, so the dialog shows only the file given to the constructor; the listener below
        // still works if the button is made visible.
        fileButton.setVisible(false);
        fileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FileDialog fileDialog = new FileDialog(AdvancedImportPanel.this, Translation.get("Choose_File"), FileDialog.LOAD);
                fileDialog.setDirectory(Global.getDataDir().getAbsolutePath());
                fileDialog.setFilenameFilter(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".csv") || name.toLowerCase().endsWith(".txt");
                    }
                });
                fileDialog.setVisible(true);
                final String importFile = fileDialog.getFile();
                final String importDir = fileDialog.getDirectory();

                // getFile returns null when the user cancels the dialog; the table is then left as
                // it was.
                if (importFile == null) {
                    Logger.log(null, "import cancelled by user");
                } else {
                    // populateTable picks the delimiter from the extension and returns false for
                    // anything other than .csv or .txt.
                    populateTable(importDir + File.separator + importFile);
                } // if(importFile == null) closes
            } // public void actionPerformed(ActionEvent e) closes
        }); // fileButton.addActionListener(new ActionListener() closes

        // A label that has a help icon on it that gives the user
        // information on how to format their information for importing
        // into the Keeper program.
        final JLabel helpIconLabel = UITools.newJLabel(Icons.getHelpIcon());
        helpIconLabel.setToolTipText(Translation.get("Help"));
        // The text is shown through SimpleDialog, so the leading html tag is stripped from the
        // translated help text.
        final String importHelp = Translation.get("Import_Help").replaceAll("<html>", "");
        helpIconLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent arg0) {
                SimpleDialog.showSuccessDialog(Translation.get("Help"), importHelp);
            } // public void mouseClicked(MouseEvent arg0) closes
        }); // helpIconLabel.addMouseListener(new MouseAdapter() closes

        // The button that imports the information that is on the screen.
        final StandardButton importButton = UITools.getStandardLongButton("FtpVC.ImportNow", "");
        importButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Both buttons stay disabled until the worker's updateUI enables them again.
                importButton.setEnabled(false);
                fileButton.setEnabled(false);

                // Each column type (e.g. Title, Username, etc.) is stored as the key with
                // the numerical value being the column of the table that it represents.
                Map<ColumnType, Integer> columnMap = new EnumMap<>(ColumnType.class);

                // Box i describes table column i. If two boxes pick the same type, the later
                // column wins because put replaces the earlier entry.
                for(int i = 0, length = columnBoxes.size(); i < length; ++i) {
                    final ComboBox box = columnBoxes.get(i);
                    final ColumnType type = (ColumnType)box.getSelectedItem();
                    Integer oldValue = columnMap.put(type, i);
                }
                // IGNORE is put into the map like any other type, but the worker has no case for
                // it, so ignored columns never reach a record.
                Integer titleColumn = columnMap.get(ColumnType.TITLE);

                // With no Title column, the user is warned. Choosing OK still starts the import,
                // but the worker skips every row whose title is blank, so nothing is saved.
                if (titleColumn == null) {
                    String[] buttonOptions  = {Translation.get(Translation.get("OK"))};
                    int choice = SimpleDialog.showMultipleChoiceInfoDialog(Translation.get("titleError"), Translation.get("Import_Need_Title"), buttonOptions);
                    if(choice == 0) {
                        ThreadUtilities.execute(new AdvancedImportWorker(LoginLogic.getSession().getRecordDAO(),
                                                                         columnMap,
                                                                         Arrays.asList(new JComponent[] { importButton, fileButton, helpIconLabel})));
                        return;
                    }
                }
                // Spawn a thread to start loading the import.
                ThreadUtilities.execute(new AdvancedImportWorker(LoginLogic.getSession().getRecordDAO(),
                                                                 columnMap,
                                                                 Arrays.asList(new JComponent[] { importButton, fileButton, helpIconLabel})));
            } // public void actionPerformed(ActionEvent e) closes
        });
        importButton.refreshWindowColorsAndLanguage();
        
        // Container that the dataTable and columnTitles will reside in.
        dataContainer = UITools.getVerticalPanel();
        dataContainer.add(columnTitles);
        dataContainer.add(dataTable);

        final JScrollPane sp = new JScrollPane(dataContainer);

        final Box fileHelpBox = UITools.leftRightBox(fileButton, helpIconLabel, 20, 20, 60);
        UITools.setHeight(fileHelpBox, 36, 100);

        final JPanel panel = UITools.getPopUpPanel();
        panel.add(fileHelpBox);
        panel.add(UITools.createVerticalStrut(20));
        panel.add(sp);
        panel.add(UITools.createVerticalStrut(20));
        panel.add(UITools.hcenter(importButton));
        panel.add(Box.createVerticalGlue());
        add(panel);

        setPreferredSize(UITools.dimension(700, 500));
        pack();
        setLocationRelativeTo(MainFrame.getInstance());
        setBackground(Color.WHITE);
        setTitle(Translation.get("Import_and_Export"));

        populateTable(filePath);
    } // private void initUI() closes

    /**
     * Sets the path to the imported file.
     *
     * @param filename The file path to the file to import.
     */
    public void setFile(String filename) {
        filePath = filename;
    } // public void setFile(String filename) closes

    /**
     * Loads the data from the selected file into the dataTable.
     *
     * @param filename The file path to a txt or CSV file.
     * @return The success of the data load.
     */
    private boolean populateTable(final String filename) {
        // A name such as "DATA.CSV" is matched case-insensitively.
        final String lowercaseFile = filename.toLowerCase();
        final String delimiter;

        // Determine what kind of file was loaded.
        if(lowercaseFile.endsWith(".csv")) {
            delimiter = ",";
        } else if(!filename.toLowerCase().endsWith(".txt")) {
            return false;
        } else { // Assumes file is a .txt file.
            delimiter = "\t";
        } // if(lowercaseFile.endsWith(".csv")) closes
        // If the file cannot be read, this is an empty model with zero columns, so no combo boxes
        // are added below.
        final DefaultTableModel model = readDelimitedFile(filename, delimiter);

        final int columnCount = model.getColumnCount();
        // Every box gets the same option list, sized from the column count, so each column can
        // take any type in it.
        final ColumnType[] comboBoxOptions = getComboBoxOptions(columnCount);

        for(int i = 0; i < columnCount; ++i) {
            final ComboBox cb = new ComboBox(comboBoxOptions);
            UITools.setSize(cb, 200, 20);

            // Initial selections
            if(i + 1 < comboBoxOptions.length) {
                cb.setSelectedIndex(i + 1);
            }

            // columnTitles shows the box and columnBoxes is read on import, so both must stay in
            // the same order as the table columns.
            columnTitles.add(cb);
            columnBoxes.add(cb);
        } // for(int i = 0; i < columnCount; ++i) closes
        dataTable.setModel(model);

        // Each column is fixed at 200 pixels, the same width as its combo box, so each box lines
        // up over its column.
        for (int i = 0; i < columnCount; i++) {
            final TableColumn col = dataTable.getColumnModel().getColumn(i);
            col.setMaxWidth(200);
            col.setMinWidth(200);
            col.setPreferredWidth(200);
        } // for (int i = 0; i < columnCount; i++) closes

        // The boxes and model are changed after the dialog is laid out, so the container has to
        // validate and repaint to show them.
        dataContainer.validate();
        dataContainer.repaint();

        return true;
    } // private boolean populateTable(String filename) closes

    /**
     * Provides the subset of column types offered in each combo box.
     *
     * @param columnCount The amount of columns to be used to determine selects
     * @return The array of information types to be used in that ComboBox
     */
    private ColumnType[] getComboBoxOptions(int columnCount) {
        final ColumnType[] types = ColumnType.values();
        final int optionCount;

        // The option list is always a prefix of ColumnType.values(). MIN_DROP_DOWN_COUNT is 9
        // (everything up to CUSTOM_FIELD_VALUE_1) and MAX_DROP_DOWN_COUNT is 27. For example, 3
        // columns give 9 options, 8 columns give 11 (matching parity), 9 columns give 13 instead
        // of 12, and 24 or more columns give 27.
        if((columnCount + 3) <= ColumnType.MIN_DROP_DOWN_COUNT) {
            optionCount = ColumnType.MIN_DROP_DOWN_COUNT;
        } else if ((columnCount + 3) >= ColumnType.MAX_DROP_DOWN_COUNT) {
            optionCount = ColumnType.MAX_DROP_DOWN_COUNT;
        } else if((columnCount + 3) % 2 == (ColumnType.MIN_DROP_DOWN_COUNT % 2)) {
            // Same oddness/evenness, can just use the count number.
            optionCount = columnCount + 3;
        } else {
            // An odd count always ends on a CUSTOM_FIELD_VALUE entry, so every name offered also
            // has its value.
            optionCount = columnCount + 4; // Keeps the same oddness/evenness as MIN_DROP_DOWN_COUNT.
        } // if((columnCount + 3) <= ColumnType.MIN_DROP_DOWN_COUNT) closes

        final ColumnType[] options = new ColumnType[optionCount];

        // Copying a prefix relies on the enum's declaration order. Reordering the constants
        // changes what every menu offers.
        System.arraycopy(types, 0, options, 0, optionCount);

        return options;
    } // private ColumnType[] getComboBoxOptions(int columnCount) closes

    /**
     * Reads and loads all the data from a Delimited file into a {@link DefaultTableModel}
     *
     * @param filename Name of the file that is to be read.
     * @param delim String that will be used to define what separates information fields in the file.
     * @return TableModel that contains all the information from the file loaded.
     */
    private DefaultTableModel readDelimitedFile(final String filename, final String delim) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
            DefaultTableModel model = new DefaultTableModel();
            String line;
            int columnCount = 0;

            // The model is given as many columns as the widest line. Shorter rows have nulls in
            // the cells they lack.
            while ((line = in.readLine()) != null) {
                // Blank or whitespace-only lines are dropped, so table row numbers do not match
                // file line numbers.
                if(!isStringEmpty(line)) {
                    // The delimiter is used as a regex. "," and "\t" match literally. Quotes are
                    // not treated specially, and split drops trailing empty fields, so "a,b,,"
                    // gives two cells.
                    final String splits[] = line.split(delim);

                    for(; columnCount < splits.length; ++columnCount) {
                        model.addColumn(null);
                    } // for(; columnCount < splits.length; ++columnCount) closes

                    model.addRow(splits);
                } // if(!isStringEmpty(line)) closes
            } // while ((line = in.readLine()) != null) closes

            return model;
        } catch (Exception e) {
            // Any failure, including a missing file or bad encoding, yields an empty model instead
            // of an exception.
            Logger.log(null, "Exception reading file \"" + filename + "\"", e);
            return new DefaultTableModel();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.log(null, "Error closing file \"" + filename + "\"", e);
                } // try catch(IOException e) closes
            } // if (in != null) closes
        } // try catch finally closes
    } // private DefaultTableModel readDelimitedFile(String filename, String delim) closes

    /**
     * Method to determine if a String is empty.  A string is considered empty
     * if all of its elements are a form of white space.  If all of the information in a Strings are white space,
     * then that String will be considered empty.
     *
     * @param str String that is tested.
     * @return boolean The result of the test that determines if the String is empty or not.
     */
    private boolean isStringEmpty(String str) {
        // An empty string matches as well, so "" counts as empty.
        return str.matches("\\s*");
    } // private boolean isStringEmpty(String str) closes

    /**
     * A Thread that will be used to perform the background work that goes on in the panel
     * when a user attempts to import information.  It creates records
     * and adds them to the account that is in use at this time.
     */
    class AdvancedImportWorker extends Worker {
        /** The record dao object that is used to access the database. */
        private RecordDAO recordDAO;
        /** The Map of column types to the table columns they are read from. */
        private final Map<ColumnType, Integer> columnMap;
        /** The model to get the information from. */
        private final DefaultTableModel model;
        /** List to keep track of any components that should be enabled when the worker is finished doing its work. */
        private final List<JComponent> enableOnFinish;
        /** If an exception occur during the actual work.*/
        private Throwable error;

        /** Variable to keep track of how many records were imported. */
        private int numImported = 0;

        /**
         * Constructor that takes various objects to be used to transfer information between the window and the thread.
         *
         * @param recordDAO DAO object used to save records to the database.
         * @param columnMap The Map that maps each column type to the table column it is read from.
         * @param enableOnFinish Components to enable when the import is finished.
         */
        AdvancedImportWorker(RecordDAO recordDAO,
                             final Map<ColumnType, Integer> columnMap,
                             final List<JComponent> enableOnFinish) {
            // The worker is tied to the current session and reports through a Status labelled
            // Import_and_Export.
            super(LoginLogic.getSession(), true, "Import", new Status("Import_and_Export", true));
            this.recordDAO = recordDAO;
            this.columnMap = columnMap;
            // The model is captured when the worker is built on the event thread, so a table
            // loaded later is not imported by this worker.
            this.model = (DefaultTableModel) dataTable.getModel();
            this.enableOnFinish = enableOnFinish;
        } // AdvancedImportWorker(RecordDAO recordDAO, Map<ColumnType, Integer> columnMap, List<JComponent> enableOnFinish) closes

        /**
         * Worker method invoked on the background thread; imports each table row that has a title as a new record.
         */
        public void dowork() {
            // Each row is handled on its own. A failure in one row marks the status as ERROR and
            // the loop goes on with the next row.
            numImported = 0;
            for(int i = 0; i < model.getRowCount(); ++i) {
                try {
                    final JSONObject data = new JSONObject();
                    final JSONArray customFields = new JSONArray();

                    // An EnumMap iterates in declaration order, so CUSTOM_FIELD_NAME_n is always
                    // visited just before CUSTOM_FIELD_VALUE_n. This lets the value below attach
                    // to the last custom object added.
                    for(Map.Entry<ColumnType, Integer> entry : columnMap.entrySet()) {
                        switch(entry.getKey()) {
                            case CUSTOM_FIELD_NAME_1:
                            case CUSTOM_FIELD_NAME_10:
                            case CUSTOM_FIELD_NAME_2:
                            case CUSTOM_FIELD_NAME_3:
                            case CUSTOM_FIELD_NAME_4:
                            case CUSTOM_FIELD_NAME_5:
                            case CUSTOM_FIELD_NAME_6:
                            case CUSTOM_FIELD_NAME_7:
                            case CUSTOM_FIELD_NAME_8:
                            case CUSTOM_FIELD_NAME_9:
                                // A row shorter than the widest one has no cell here (null):
                                // no field is made for it, nor for its value below.
                                if (dataTable.getValueAt(i, entry.getValue()) != null) {
                                    customFields.put(
                                            new JSONObject()
                                                .put("name", dataTable.getValueAt(i, entry.getValue()))
                                                .put("type", "text")
                                    );
                                }
                                break;

                            case CUSTOM_FIELD_VALUE_1:
                            case CUSTOM_FIELD_VALUE_10:
                            case CUSTOM_FIELD_VALUE_2:
                            case CUSTOM_FIELD_VALUE_3:
                            case CUSTOM_FIELD_VALUE_4:
                            case CUSTOM_FIELD_VALUE_5:
                            case CUSTOM_FIELD_VALUE_6:
                            case CUSTOM_FIELD_VALUE_7:
                            case CUSTOM_FIELD_VALUE_8:
                            case CUSTOM_FIELD_VALUE_9:
                                // A value with no name column selected for the same row has no
                                // object to attach to, which throws and sends the row to the catch
                                // below.
                                if (dataTable.getValueAt(i, entry.getValue()) != null) {
                                    customFields.getJSONObject(customFields.length()-1).put("value", dataTable.getValueAt(i, entry.getValue()));
                                }
                                break;

                            case FOLDER:
                                data.put("folder", dataTable.getValueAt(i, entry.getValue()));
                                break;

                            case LINK:
                                data.put("link", dataTable.getValueAt(i, entry.getValue()));
                                break;

                            case NOTES:
                                data.put("notes", dataTable.getValueAt(i, entry.getValue()));
                                break;

                            case SECRET1:
                                data.put("secret1", dataTable.getValueAt(i, entry.getValue()));
                                break;

                            case SECRET2:
                                data.put("secret2", dataTable.getValueAt(i, entry.getValue()));
                                break;

                            case TITLE:
                                data.put("title", dataTable.getValueAt(i, entry.getValue()));
                                break;
                        } // switch(entry.getKey()) closes
                    } // for(Map.Entry<ColumnType, Integer> entry : columnMap.entrySet()) closes

                    if(customFields.length() > 0) {
                        data.put("custom", customFields);
                    }

                    // Rows with a blank or missing title are skipped without counting toward
                    // numImported and without setting an error.
                    if(!StringUtil.isBlank(data.optString("title"))) {
                        final Record record = new Record(data);

                        recordDAO.saveNewRecord(record);
                        // The record is also added to the session's in-memory record map, so it
                        // appears without reloading from the database.
                        LoginLogic.getSession().getAllRecords().put(record.getRecordUID(), record);
                        ++numImported;
                    }
                } catch(Exception e) {
                    // Only the row index is logged, not the cell data.
                    Logger.log(AdvancedImportPanel.class, "error: ", i);
                    this.getStatus().setCondition(Status.Condition.ERROR);
                } // try catch(Exception e) closes
            } // for(int i = 0; i < model.getRowCount(); ++i) closes
            
            // One full-sync event and one server sync run after all rows, not once per row.
            GlobalEventBus.sendEvent(new Event[]{new FullSyncEvent(LoginLogic.getSession().getAccountId())});
            InternetSyncTask.sync(false, false, LoginLogic.getSession());
        } // public void dowork() closes

        /** Method that will be used to provide GUI feedback based on the result of the work done in the background. */
        public void updateUI() {
            // Nothing went wrong during the import.
            if(Status.Condition.OK.equals(this.getStatus().getCondition())) {
                // When no rows were imported, no dialog is shown, but the dialog is still hidden
                // below.
                if(numImported > 0) {
                    SimpleDialog.showSuccessDialog(Translation.get("Success"), Translation.get("Import_successful") + ": " + numImported + " " + Translation.get("records"));
                } // if(numImported > 0) closes
            } else { // Something went wrong during the import!
                Logger.log(null, "Error importing records", error);

                if (error instanceof EmptyTitleException) {
                    int row = ((EmptyTitleException)error).getRow();
                    // Rows are shown 1-based to the user, so stored row 0 is displayed as 1.
                    SimpleDialog.showSuccessDialog(Translation.get("titleError"), Translation.get("Import.titleRequiredError1") + " (" + (row + 1) + ")");
                } else {
                    SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("ErrorImportingRecords"));
                } // if-else chain closes
            } //if(Status.Condition.OK.equals(this.getStatus().getCondition())) closes

            // Enable the components that were disabled during import processing.
            for(JComponent comp : enableOnFinish) {
                comp.setEnabled(true);
            } // for(JComponent comp : enableOnFinish) closes

            // The dialog stays open after an error, so the user can change the column choices and
            // import again.
            if (error == null) {
                // There were no errors so this dialog is hidden.
                AdvancedImportPanel.this.setVisible(false);
            } // if (error == null) closes
            // COMPLETED is set only when there is no error. Otherwise the state is FINISHED.
            getStatus().setState(error == null ? Status.State.COMPLETED : Status.State.FINISHED);
        } // public void updateUI() closes
    } // class AdvancedImportWorker extends Worker closes

    /**
     * An Enumeration that will represent the types of information that can be contained in a column.
     * The string in the constructor is the terminology that will be displayed to the user so that
     * they will be able to determine what information is being used in their import.
     */
    private enum ColumnType {
        /**
         * Declaration order is part of the behaviour. IGNORE must stay first, the seven record
         * fields come next, and custom fields must alternate name then value. The option lists and
         * initial selections depend on this.
         */
        IGNORE(Translation.get("Import_Ignore")),
        FOLDER(Translation.get("folder_header")),
        TITLE(Translation.get("title_header")),
        SECRET1(Translation.get("secret1_header")),
        SECRET2(Translation.get("secret2_header")),
        LINK(Translation.get("Login_Link")),
        NOTES(Translation.get("notes_header")),
        CUSTOM_FIELD_NAME_1(Translation.get("CustomFieldName") + " 1"),
        CUSTOM_FIELD_VALUE_1(Translation.get("CustomFieldValue") + " 1"),
        CUSTOM_FIELD_NAME_2(Translation.get("CustomFieldName") + " 2"),
        CUSTOM_FIELD_VALUE_2(Translation.get("CustomFieldValue") + " 2"),
        CUSTOM_FIELD_NAME_3(Translation.get("CustomFieldName") + " 3"),
        CUSTOM_FIELD_VALUE_3(Translation.get("CustomFieldValue") + " 3"),
        CUSTOM_FIELD_NAME_4(Translation.get("CustomFieldName") + " 4"),
        CUSTOM_FIELD_VALUE_4(Translation.get("CustomFieldValue") + " 4"),
        CUSTOM_FIELD_NAME_5(Translation.get("CustomFieldName") + " 5"),
        CUSTOM_FIELD_VALUE_5(Translation.get("CustomFieldValue") + " 5"),
        CUSTOM_FIELD_NAME_6(Translation.get("CustomFieldName") + " 6"),
        CUSTOM_FIELD_VALUE_6(Translation.get("CustomFieldValue") + " 6"),
        CUSTOM_FIELD_NAME_7(Translation.get("CustomFieldName") + " 7"),
        CUSTOM_FIELD_VALUE_7(Translation.get("CustomFieldValue") + " 7"),
        CUSTOM_FIELD_NAME_8(Translation.get("CustomFieldName") + " 8"),
        CUSTOM_FIELD_VALUE_8(Translation.get("CustomFieldValue") + " 8"),
        CUSTOM_FIELD_NAME_9(Translation.get("CustomFieldName") + " 9"),
        CUSTOM_FIELD_VALUE_9(Translation.get("CustomFieldValue") + " 9"),
        CUSTOM_FIELD_NAME_10(Translation.get("CustomFieldName") + " 10"),
        CUSTOM_FIELD_VALUE_10(Translation.get("CustomFieldValue") + " 10");

        /** The String that will be used when defining what the column represents. */
        private final String toStringOutput;

        private final static int MAX_CUSTOM_FIELDS;
        private final static int MIN_DROP_DOWN_COUNT;
        private final static int MAX_DROP_DOWN_COUNT;

        static {
            int max = 0;
            final ColumnType[] types = values();

            for(final ColumnType type : types) {
                if(type.name().startsWith("CUSTOM_FIELD_VALUE_")) {
                    // 19 is the length of "CUSTOM_FIELD_VALUE_", so the rest is the field number.
                    // With the constants as declared, the result is 10.
                    max = Math.max(max, Integer.parseInt(type.name().substring(19)));
                } // if(type.name().startsWith("CUSTOM_FIELD_VALUE_")) closes
            } // for(final ColumnType type : types) closes
            
            MAX_CUSTOM_FIELDS = max;

            // This is 9: the ordinals run from IGNORE at 0 through CUSTOM_FIELD_VALUE_1 at 8.
            MIN_DROP_DOWN_COUNT = CUSTOM_FIELD_VALUE_1.ordinal() + 1;
            MAX_DROP_DOWN_COUNT = types.length;
        } // static closes

        /**
         * Constructor that takes a String and sets that to the String to be returned when
         * this constant attempts to be represented as a String.
         *
         * @param toStringOutput The text shown to the user for this column type.
         */
        ColumnType(final String toStringOutput) {
            // The combo boxes display this text. It is translated once, when the enum class is
            // loaded, so a later language change does not update it.
            this.toStringOutput = toStringOutput;
        } // ColumnType(String toStringOutput) closes

        /**
         * Method to return the user legible information of the column.
         *
         * @return String The terminology to define what information of the column is being used.
         */
        public String toString() {
            return toStringOutput;
        } // public String toString() closes
    } // private enum ColumnType closes

    /**
     * An exception to be thrown if a title is not properly defined for the row.
     */
    private static class EmptyTitleException extends RuntimeException {
        /** The specific row of the table that there is no title for. */
        private final int row;

        /**
         * Constructor that takes a number to define the row on the table that the error took place.
         *
         * @param row The row number that represents the data of the import table that the error took place.
         */
        public EmptyTitleException(final int row) {
            this.row = row;
        } // public EmptyTitleException(final int row) closes

        /**
         * Method to return the row on the table that the error took place
         *
         * @return The row that the error took place.
         */
        public int getRow() {
            return row;
        } // public int getRow() closes
    } // private static class EmptyTitleException extends RuntimeException closes
} // public class AdvancedImportPanel extends JDialog closes
