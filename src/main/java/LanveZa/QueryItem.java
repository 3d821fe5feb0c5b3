package LanveZa;

import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBBasicItem;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/**
 * Read-only RSBBasicItem whose attributes are resolved through a
 * {@link QueryItemBase}.
 */
class QueryItem implements RSBBasicItem {
    private StringUtil query = null;
    private List<OptionEntry> parameters = null;
    private ConnectionContext context = null;
    private QueryItemBase resolver = null;
    /**
     * Expresses additional query parameters, if any.
     */
    private Hashtable extras = new Hashtable();
    public Hashtable<String, List<RSBItem>> rows = new Hashtable<String, List<RSBItem>>();
    public Hashtable<String, List<RSBItem>> aliasRows = new Hashtable<String, List<RSBItem>>();
    /**
     * This identifier is reported through the _hashcode attribute, and resetHashcode replaces it.
     */
    public String hashcode = IdGenerator.newId();

    /**
     * @param query The query this item is created for.
     * @param parameters Query parameters.
     * @param context Current connection context.
     */
    QueryItem(StringUtil query, List<OptionEntry> parameters, ConnectionContext context) throws Exception {
        this.parameters = parameters;
        this.query = query;
        this.context = context;
        // The resolver is taken from the shared ValueSource once, at construction, and is never
        // replaced.
        this.resolver = ValueSource.getInstance().getValue();
    }

    /**
     * @return The query this item was created for.
     */
    public StringUtil getQuery() {
        return this.query;
    }

    /**
     * @param attr Attribute to get value for.
     * @return Current attribute value.
     */
    public String getAttr(String attr) throws RSBException {
        // Attributes are resolved against the main query unless an inner select or a source query
        // replaces it below.
        StringUtil unionOrMain = this.query;
        String value = "";
        // _hashcode is answered locally and never reaches the resolver.
        if (attr.equals("_hashcode")) {
            return this.hashcode;
        }
        // An inner select is replaced by SELECT * over its source, keeping only its prefix and
        // where clause.
        if ((this.query != null) && (this.query.getInnerSelect() != null)) {
            // Wrap the inner select into a select-all statement.
            SelectParser main = new SelectParser();

            main.prefix = this.query.getInnerSelect().prefix;
            main.where = this.query.getInnerSelect().where;
            main.columns.add(new QueryExpr("*"));
            unionOrMain = StringUtil.fromStatement(main);
        }
        // A source query takes precedence over the inner select. If its SQL fails to parse, the
        // earlier choice stays.
        if ((this.query != null) && (this.query.getSourceQuery() != null)) {
            try {
                unionOrMain = StringUtil.parse(this.query.getSourceQuery().sql);
            } catch (Exception e) {
            }
        }
        // With no resolver, every attribute other than _hashcode reads as an empty string.
        if (this.resolver != null) {
            value = this.resolver.getAttr(attr, new QueryContext(
                    unionOrMain, this.aliasRows, this.rows,
                    this.parameters, this.extras, this.context));
        }
        return value;
    }

    /**
     * @return Current query results table.
     */
    public Hashtable<String, List<RSBItem>> getRows() {
        return this.rows;
    }

    /**
     * @param rows Result table to set for the current query.
     */
    public void setRows(Hashtable<String, List<RSBItem>> rows) {
        this.rows = rows;
    }

    /**
     * Stub implementation for RSBBasicItem.setAttr method, as all the
     * attributes are read-only.
     *
     * @param attr Attribute name to set value for.
     * @param value New attribute value.
     * @return Always null.
     */
    public String setAttr(String attr, String value) {
        return null;
    }

    /**
     * @return List of available attributes as a string array.
     */
    public String[] listAttrs() {
        List list = this.resolver.listAttrs();

        return (String[]) list.toArray(new String[list.size()]);
    }

    public String getName() {
        return "_query";
    }

    /**
     * @return Current alias query rows expression.
     */
    public Hashtable<String, List<RSBItem>> getAliasRows() {
        return this.aliasRows;
    }

    /**
     * Sets the query result rows for the corresponding alias expression.
     *
     * @param aliasRows New result rows to set.
     */
    public void setAliasRows(Hashtable<String, List<RSBItem>> aliasRows) {
        this.aliasRows = aliasRows;
    }

    /**
     * Spread additional query arguments to the callee.
     *
     * @param extras Additional query arguments.
     */
    public void setExtras(Hashtable extras) {
        // A null argument keeps the current table, so the resolver is always handed a non-null
        // extras table.
        if (extras != null) {
            this.extras = extras;
        }
    }

    /**
     * Assigns a new hash code to this item.
     */
    public void resetHashcode() {
        this.hashcode = IdGenerator.newId();
    }
}
