/*
 * Turns a list of RSBItem rows into column definitions and a cursor over those rows. The
 * constructor tries to load procedure metadata for the table, then scans every row's attributes.
 * Each distinct attribute becomes a string column, and multi-valued attributes also produce
 * numbered name# columns. Column sizes come from matching metadata or CacheUtils.DEFAULT_LENGTH.
 * next, hasCurrentRow and getValue move through the rows by rowIndex, and getResult wraps the same
 * items and columns in a ConfiguredResult.
 */
package LanveZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

public class ResultBuilder {
    /*
     * Fields
     */
    private List<RSBItem> columns = new ArrayList<RSBItem>();
    /**
     * Holds the caller's list itself; reset sets it to null.
     */
    private List<RSBItem> items = null;
    private List<RSBItem> metaItems = new ArrayList<RSBItem>();
    /**
     * -1 means before the first row, so next must be called before getValue.
     */
    private int rowIndex = -1;
    private String separator = ";";
    private Hashtable<Integer, Integer> columnIndexMap = new Hashtable<Integer, Integer>();
    private ConnectionContext context;

    /*
     * Constructors
     */
    public ResultBuilder(String tableName, List<String> columnNames,
            List<RSBItem> items, ConnectionContext context) throws RSBException {
        this.items = items;
        this.context = context;

        try {
            // If loading throws, metaItems stays the empty list, so every column falls back to the
            // default size.
            metaItems = context.getProcedureDefinition(tableName);
        } catch (Exception ex) {

        }

        buildColumns(tableName, columnNames, context.isFlatProcedureResults());
    }

    public ResultSetBase getResult() throws RSBException {
        return new ConfiguredResult(items, columns, context);
    }

    private void buildColumns(String tableName, List<String> columnNames,
            boolean flatProcedureResults) throws RSBException {
        boolean useSelected = false;

        columns.clear();

        // The names are only validated here. An empty list or "*" means all attributes, "*"
        // combined with other names throws, and in every accepted case columns come from all
        // attributes.
        if (columnNames.size() == 0 || columnNames.indexOf("*") >= 0) {
            useSelected = true;
        }

        if (useSelected && columnNames.size() > 1) {
            throw new RSBException("",
                    "'*' must be the only column in the query when used.");
        } else {
            addColumns(tableName, flatProcedureResults);
        }
    }

    private void addColumns(String tableName, boolean flatProcedureResults)
            throws RSBException {

        // With no rows no columns are built.
        if (items.size() == 0)
            return;

        int colNum = 0;
        List<String> previousAttributeKeys = new ArrayList<String>();

        for (int irow = 0; irow < items.size(); irow++) {
            RSBItem row = items.get(irow);
            String[] attrKeys = row.listAttrs();

            for (int iattr = 0; iattr < attrKeys.length; iattr++) {
                String attrName = attrKeys[iattr];

                int numInstances = row.getAttrCount(attrName);

                // Flat results cap the count at 1, so no numbered columns are made.
                if (flatProcedureResults) {
                    numInstances = numInstances > 0 ? 1 : 0;
                }

                // if there is more than one value, add the multi-value column
                // (attrName#)
                if (numInstances > 1) {
                    // A row whose "tag" has 3 values adds "tag#", "tag#1", "tag#2" and "tag#3". A
                    // later row with one value adds a separate "tag" column. previousAttributeKeys
                    // prevents duplicates, and colNum gives ordinals in first-seen order.
                    String multiColumnName = attrName + "#";

                    if (previousAttributeKeys.contains(multiColumnName) == false) {
                        RSBItem colItem = createColumn(tableName,
                                multiColumnName, colNum);
                        colNum++;

                        columns.add(colItem);

                        previousAttributeKeys.add(multiColumnName);
                    }
                }

                // for each value, process the column
                for (int inst = 0; inst < numInstances; inst++) {
                    String columnName = "";

                    if (numInstances > 1) {
                        columnName = attrName + "#"
                                + StringUtils.intToString(inst + 1);
                    } else {
                        columnName = attrName;
                    }

                    // if this is the first time we've seen this column,
                    // add the column

                    if (previousAttributeKeys.contains(columnName) == false) {
                        RSBItem colItem = createColumn(tableName, columnName,
                                colNum);
                        colNum++;

                        columns.add(colItem);

                        previousAttributeKeys.add(columnName);
                    }
                }
            }
        }
    }

    private RSBItem createColumn(String tableName, String columnName,
            int ordinalPosition) throws RSBException {
        RSBItem metaItem = findMetaItem(columnName);

        String columnSize = null;

        if (metaItem != null) {
            columnSize = metaItem.getAttr("info:columnsize");
        }

        // A missing or empty size falls back to the default.
        if (columnSize == null || columnSize.length() <= 0) {
            columnSize = CacheUtils.DEFAULT_LENGTH;
        }

        // Every column is created with type "string".
        return CacheUtils.buildColumnItem(tableName, columnName,
                columnSize, ordinalPosition, "string", false, true, null, "", "", "", false, null);
    }

    private RSBItem findMetaItem(String columnName) throws RSBException {
        for (RSBItem metaItem : metaItems) {
            String metaColumnName = metaItem.getAttr("info:name");

            // The first metadata item whose info:name matches case-insensitively wins.
            if (columnName.equalsIgnoreCase(metaColumnName)) {
                return metaItem;
            }
        }

        return null;
    }

    public boolean next() {
        if (items == null) {
            return false;
        }

        // After the last row, next keeps returning false; after reset it returns false at once.
        rowIndex++;

        return rowIndex < items.size();
    }

    public boolean hasCurrentRow() {
        if (items == null) {
            return false;
        }

        if (rowIndex < 0) {
            return false;
        }

        if (rowIndex < items.size()) {
            return true;
        }

        return false;
    }

    public Object getValue(int columnOrdinal) throws Exception {
        if (columnOrdinal < 0 || columnOrdinal >= columns.size()) {
            throw new Exception("IndexOutOfRangeException");
        }

        Object obj = null;

        String columnName = columns.get(columnOrdinal).getAttr("ColumnName", 0);
        // Reads from the current row. Calling this before next leaves rowIndex at -1, and
        // items.get throws.
        RSBItem row = items.get(rowIndex);
        int instances = row.getAttrCount(columnName);

        // No values gives null, one gives the value, and several are joined with the separator
        // after each, e.g. "a;b;".
        if (instances == 0) {
            obj = null;
        } else if (instances == 1) {
            obj = row.getAttr(columnName);
        } else {
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < instances; i++) {
                str.append(row.getAttr(columnName, i));
                str.append(separator);
            }
            obj = str.toString();
        }

        return obj;
    }

    public void reset() {
        items = null;
        rowIndex = -1;
    }

    public boolean hasRows() {
        return items.size() > 0;
    }
}
