/*
 * Parses an INSERT statement from a token stream into the inherited table, prefix and columns
 * fields, and renders it back as SQL text with toSql. The parsing constructor works in a fixed
 * order: first INTO and the table, then either DEFAULT VALUES or a column list, then either a
 * nested SELECT or a VALUES list followed by parseEnd. The inherited distinct flag is reused to
 * record DEFAULT VALUES. toSql checks selectQuery first and distinct second to decide which tail
 * to write.
 */
package LanveZa;

/**
*
* Parses and builds INSERT SQL statements.
*
*/
public class InsertStatement extends SelectBuilder {

  /**
   * Set only for INSERT-SELECT; when it is null, toSql writes DEFAULT VALUES or a VALUES list
   * instead.
   */
  private SelectParser selectQuery;

  /**
  * Creates an empty INSERT statement, to be filled programmatically.
  */
  public InsertStatement() {}

  /**
  * Parses an INSERT statement from the given token stream.
  */
  public InsertStatement(TokenStream st) throws Exception {
    //INTO
    parseTable(st);
    if ( ! parseDefaultValues(st) ) { //(c1,...,cn)
      parseColumnList(st);
    }
    if ( st.peek().equals("SELECT") ) {
      st.next();
      selectQuery = new SelectParser(st);
      // Columns are paired by position, so both lists must have equal length; e.g. INSERT INTO t
      // (a, b) SELECT x FROM s fails here.
      if (selectQuery.columns.size() != columns.size())
        throw st.error("SQL column count does not match.");
      for (int i = 0; i!= columns.size(); i++ ) {
        if (columns.get(i).name.equals("*") || selectQuery.columns.get(i).name.equals("*"))
          throw new Exception("Column name '*' cannot be used for INSERT-SELECT query.");
        // Aliasing each selected column with its target column name makes the rendered SELECT
        // carry the INSERT column names.
        selectQuery.columns.get(i).alias = columns.get(i).name;
      }
    } else {
      // With DEFAULT VALUES there is no VALUES clause to read, so only the end of the statement is
      // checked.
      if (!distinct) parseValues(st); // VALUES (e1,...,en)
      parseEnd(st);
    }
  }

  @Override
  protected SelectBuilder newInstance() {
    return new InsertStatement();
  }

  /**
  * Builds the SQL text of this statement.
  */
  @Override
  public String toSql(NameQuoter nq) {
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ");
    // The table text that parseTable stored in prefix is written here as the target name.
    sb.append(nq.quote(prefix));
    // The parenthesized column list is left out entirely when no columns were parsed, as with
    // DEFAULT VALUES.
    if (columns.size() > 0) {
      sb.append(" (");
    }
    for (int i = 0; i != columns.size(); i++) {
      if (i > 0)
        sb.append(", ");
      sb.append(nq.quote(columns.get(i).name));
    }
    if (columns.size() > 0) {
      sb.append(")");
    }
    if (selectQuery != null) {
      sb.append(" ").append(selectQuery.toSql(nq));
    } else if (distinct) {
      sb.append(" DEFAULT VALUES");
    } else {
      if (columns.size() > 0) {
        sb.append(" VALUES (");
      }
      // e.g. columns a and b holding 1 and @0 render as VALUES (1, @0) after the column list.
      for (int i = 0; i != columns.size(); i++) {
        if (i > 0)
          sb.append(", ");
        if (columns.get(i).value.isConstant()){
          sb.append(columns.get(i).value.toSql(nq));
        } else { 
          sb.append(columns.get(i).value.toSql(nq));
        }
      }
      if (columns.size() > 0) {
        sb.append(")");
      }
    }
    return sb.toString();
  }

  /**
  * Parses "INTO table".
  */
  public void parseTable(TokenStream st) throws Exception {
    st.expect("INTO");
    GroupByItem table = st.next();
    if (table.isEnd())
      throw st.error("Expected table name but statement ended prematurely.");
    this.table = table;
    this.prefix = table.text;
  }
  
  /**
  * Parses an optional "DEFAULT VALUES" clause and returns whether it was present.
  */
  public boolean parseDefaultValues(TokenStream st) throws Exception {
    if (st.peek().equals("DEFAULT")) {
      st.next();
      st.expect("VALUES");
      // Recorded in distinct, which the constructor and toSql read to skip the VALUES clause.
      distinct = true;
      return true;
    }
    return false;
  }
  
  /**
  * Parses the parenthesized column list.
  */
  public void parseColumnList(TokenStream st) throws Exception {
    if (!st.next().equals("("))
      throw st.error("Expected '(' but found: " + st.current());
    parseNames(st, ")");
  }

  /**
  * Parses "VALUES (...)" and assigns each value to the column at the same position.
  */
  public void parseValues(TokenStream st) throws Exception {
    if (!st.next().equals("VALUES"))
      throw st.error("Expected 'VALUES' but found: " + st.current());

    if (!st.next().equals("("))
      throw st.error("Expected '(' but found: " + st.current());

    int idx = 0;
    while (true) {
      GroupByItem t = st.next();
      if (t.isEnd())
        throw st.error("Expected value but statement ended prematurely.");
      // Checked before assigning, so a surplus value is rejected instead of indexing past the
      // column list.
      if (idx >= columns.size())
        throw st.error("VALUE clause has more values than the column list.");
      // Each positional placeholder becomes a named identifier taken from the running counter;
      // with the counter at 0, two placeholders become @0 and @1, and the counter keeps rising
      // across calls.
      if (t.equals(GroupByItem.PARAMETER)) {
        t = new GroupByItem("@" + paramCounter++, TokenType.Identifier);
      }
      columns.get(idx).value = t;
      idx++;
      t = st.next();
      if (t == null)
        throw st.error("Expected ')' but statement ended prematurely.");
      if (t.equals(")")) {
        // A short list such as (1) for columns (a, b) reaches ')' with idx at 1 and is rejected.
        if (idx < columns.size())
          throw st.error("VALUES clause has fewer values than the column list.");
        return;
      }
      if (!t.equals(","))
        throw st.error("Expected ',' but found: " + t);
    }
  }

  /**
  * Returns the SELECT query of an INSERT-SELECT statement, or null.
  */
  public SelectParser getSelectQuery() {
    return selectQuery;
  }
  
}
