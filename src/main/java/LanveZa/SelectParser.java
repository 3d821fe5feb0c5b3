/*
 * Parses a SELECT statement from a TokenStream into the builder state inherited from
 * SelectBuilder, and renders that state back to SQL text. parse moves through the clauses in
 * order: options, columns, FROM with its joins, WHERE, then GROUP BY and ORDER BY in either order,
 * then HAVING, LIMIT and the end check. The FROM helpers share a Stack of table tokens and a
 * one-element boolean array. parseColumn pushes each table and records its alias; parseFromItem
 * and parseJoins pop tables into Join entries, and parseFrom pops the first table that remains as
 * the main table. toSql reads the same fields to rebuild the statement, and chooses TOP or LIMIT
 * according to what the NameQuoter supports.
 */
package LanveZa;

import java.util.Stack;

/**
 * Parser implementation enabling parsing of SELECT statements into SelectBuilder objects.
 */
public class SelectParser extends SelectBuilder 
{	
	/**
	 * Set by a DISTINCT option in parseOptions, and read by toSql to emit DISTINCT after SELECT.
	 */
	public boolean distinct2 = false;

	/**
	 * Holds the parsed inner query when the FROM list opens with "( SELECT"; in that case it is
	 * built with builder set to true.
	 */
	public SelectParser subquery;
	public boolean useCache;
	
	/**
	 * Initializes an empty instance of SelectParser
	 */

	public SelectParser() {}
	
	/**
	 * Parses and creates a SelectParser instance from TokenStream object
	 * @param stream - TokenStream containing SQL string to parse
	 * @throws Exception - if the SQL string is not valid
	 */

	public SelectParser(TokenStream stream) throws Exception
	{
		parse(stream, false);
	}
	
	/**
	 * Parses and creates a SelectParser instance from TokenStream object
	 * @param stream - TokenStream containing SQL string to parse
	 * @throws Exception - if the SQL string is not valid
	 */

	public SelectParser(TokenStream stream, boolean builder) throws Exception
	{
		// The builder flag is passed only to parseWhereClause.
		parse(stream, builder);
	}
	
	protected void parse(TokenStream stream, boolean builder) throws Exception
	{
		parseOptions(stream); 

		parseColumns(stream, "FROM");

		// A statement with no FROM ends here, so it keeps just its options and columns.
		if ( stream.current().isEnd()) return;
		
		boolean ordered = false;
		boolean grouped = false;

		parseFrom(stream);

		parseWhereClause(stream, false, builder);

		boolean more = true;

		// ORDER and GROUP may come in either order, and each is accepted at most once. For "GROUP
		// BY a ORDER BY b", both clauses are parsed; a second ORDER stops the loop and is left for
		// the checks below.
		while (more) 
		{
			GroupByItem tkn = stream.current();
	
	        if (tkn.equals("ORDER") && !ordered) 
	        {
	            parseOrderBy(stream);
	            ordered = true;
	        }
	        else if (tkn.equals("GROUP") && !grouped) 
	        {
	            parseGroupBy(stream);
	            grouped = true;
	        }
	        else
	        {
	        	more = false;
	        }
		}

		// HAVING and LIMIT are only looked for after the ORDER/GROUP loop has finished.
		if (stream.current().equals("HAVING")) 
		{
			parseHaving(stream);
		}
		if (stream.current().equals("LIMIT")) 
		{
			parseLimit(stream);
		}
		parseEnd(stream);
	}

	/**
	 * Makes SelectBuilder's newInstance calls produce a SelectParser.
	 */
	@Override protected SelectBuilder newInstance() 
	{
		return new SelectParser();
	}

	@Override public String toSql(NameQuoter quoter) 
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SELECT ");

		if( this.forUpdate ) sb.append("_LAST_ ");

		if( this.distinct2 ) sb.append("DISTINCT ");

		// A negative limit means no limit was parsed. If the quoter supports TOP, the limit is
		// written as TOP and bLimit is cleared, so the LIMIT clause at the end is not emitted as
		// well.
		boolean bLimit = ( limit >= 0);

		if( bLimit && quoter.isTopSupported()) 
		{
			sb.append(" TOP ").append(limit).append(" ");
			bLimit = false;
		}

		appendColumns(sb, quoter);

		// Without a main table, the output stops after the column list.
		if ( prefix == null || prefix.length() == 0) 
		{
			return sb.toString();
		}

		sb.append(" FROM ").append(quoter.quote(prefix));
		
		// An empty alias string means the table had no alias (see parseColumn), so AS is skipped.
		if (aliases.get(prefix) != null && !aliases.get(prefix).equals("")) 
		{
			sb.append(" AS ").append(quoter.quote(aliases.get(prefix)));	
		}
		
		if (joins != null) 
		{
			int length = joins.size();
			
			for (int i = 0; i < length; i++) 
			{
				// NATURAL is the type parseFromItem gives to comma-separated tables, so they are
				// written back as a comma list, for example "FROM a, b".
				if (joins.get(i).type.equals("NATURAL")) 
				{
					sb.append(", ");
				}
				else
				{
					sb.append(" ").append(joins.get(i).type).append(" JOIN ");
				}
				
				sb.append(quoter.quote(joins.get(i).tableName));
				
				if (aliases.get(joins.get(i).tableName) != null && !aliases.get(joins.get(i).tableName).equals("")) 
				{
					sb.append(" AS ").append(quoter.quote(aliases.get(joins.get(i).tableName)));
				}
				
				// An ON part is written only when the join criteria is a ComparisonCriteria; for
				// any other criteria type, the join is emitted without ON.
				if (joins.get(i).criteria != null && joins.get(i).criteria instanceof ComparisonCriteria) 
				{
					ComparisonCriteria crit = (ComparisonCriteria) joins.get(i).criteria;
				
					sb.append(" ON ").append(quoter.quote(crit.left.text)).append(" ").append(crit.operator).append(" ").append(quoter.quote(crit.right.text));
				}
			}
		}

		if (where != null) 
		{
			sb.append(" WHERE ");
			appendWhere(sb, quoter);
		}

		if ( groupBy.size() > 0) 
		{
			sb.append(" GROUP BY "); 
			int length = groupBy.size();
			
			for (int i = 0; i < length; i++) 
			{
				if (i > 0) sb.append(", ");
				sb.append(quoter.quote(groupBy.get(i).text));
			}
		}

		if (having != null) 
		{
			sb.append(" HAVING ");
			having.appendTo(sb, quoter);
		}

		if (orderBy.size() > 0) 
		{
			sb.append(" ORDER BY ");
			int length = orderBy.size();
			
			for (int i = 0; i < length; i++) 
			{
				if (i > 0) sb.append(", ");
				sb.append(quoter.quote(orderBy.get(i).column)).append(" ").append(orderDirection(orderBy.get(i).order));
			}
		}

		if( bLimit && quoter.isLimitSupported()) 
		{
			sb.append(" LIMIT ");
			// With offset 20 and limit 10, and offset supported, this produces " LIMIT 20,10". An
			// offset of -1 means none was given.
			if( offset != -1 && quoter.isLimitOffsetSupported() ) sb.append((offset) + ",");
			sb.append(limit);
		}

		return sb.toString();
	}

	/**
	 * Every value other than Desc maps to ASC.
	 */
	private String orderDirection(SortOrder direction) 
	{
		if (direction.equals(SortOrder.Desc)) return "DESC";
		return "ASC";
	}
	
	/**
	 * Looks one token ahead and consumes at most one option. Because these are else-if branches,
	 * only one of _LAST_, TOP or DISTINCT is taken per call. TOP is moved to the current token
	 * first, because parseCountClause expects the keyword there.
	 */
	public void parseOptions(TokenStream stream) throws Exception
	{
		GroupByItem tkn  = stream.peek();
		
		if( tkn.isKeyword("_LAST_") )
		{
			stream.next();
			forUpdate = true;
		}
		else if( tkn.isKeyword("TOP") )
		{
			stream.next();
			parseTop(stream);
		}
		else if( tkn.isKeyword("DISTINCT") )
		{
			stream.next();
			distinct2 = true;
		}
	}
	
	
    /**
     * Parses a run of joins. Each join is an optional FULL, LEFT or RIGHT, then an optional INNER
     * or OUTER, then JOIN, a table, ON and criteria. For example, "LEFT OUTER JOIN b ON ..." gives
     * type "LEFT OUTER", and a bare JOIN gives "INNER". The loop stops at the first token that
     * starts no join.
     */
    public void parseJoins(TokenStream stream, Stack<GroupByItem> stack, boolean[] it ) throws Exception  
    {
        while (true) 
        {
            boolean hasModifier = false;
            
            GroupByItem tkn = stream.peek();
            String modifier = "";
            
            if (tkn.equals("FULL") || tkn.equals("LEFT") || tkn.equals("RIGHT")) 
            {
            	hasModifier = true;
            	modifier += tkn.text.toUpperCase();
            	stream.next(); 
            	tkn = stream.peek();
            }
            
            if (tkn.equals("INNER") || tkn.equals("OUTER")) 
            {
            	if( hasModifier ) modifier += " ";
            	modifier += tkn.text.toUpperCase();
            	hasModifier = true;
            	stream.next();
        		tkn = stream.peek();
            }

            // Once a modifier has been read, JOIN is required; without a modifier, a token other
            // than JOIN ends the run.
            if (!hasModifier)
            {
            	if( !tkn.equals("JOIN") ) break;
            	modifier = "INNER";
            	stream.next();
            }
            else
            {
	            stream.expect("JOIN"); 
            }
            
            parseFromItem(stream, stack, it); 

            Join join = new Join();
            join.type = modifier;
            // parseFromItem has just pushed the joined table, so popping here takes that table and
            // leaves the earlier tables on the stack.
            join.table = stack.size() > 0 ? stack.pop() : GroupByItem.EMPTY;
            join.tableName = join.table.equals(GroupByItem.EMPTY) ? "" : join.table.text;

            // The table's parseColumn returns at ON because isClauseKeyword counts ON, which
            // leaves ON as the next token.
            stream.expect( "ON" ); 
            
            join.criteria = parseCriteria(stream);
            
            joins.add(join);
        }
    }

    public void parseFrom(TokenStream stream) throws Exception  
    {
        if (!stream.current().equals("FROM")) 
        {
            throw stream.error("Expected FROM but found: " + stream.current());
        }

        // The stack collects table tokens; the array carries the comma flag between parseFromItem
        // and parseColumn.
        Stack<GroupByItem> stack = new Stack<GroupByItem>();
        boolean[] other = new boolean[1];
        
        parseFromItem(stream, stack, other); 
        
        // For "FROM a JOIN b ON ...", b was popped into its Join, so a is the last table left and
        // becomes the main table and prefix.
        if (stack.size() > 0) 
        {
            table = stack.pop();
            prefix = table.text;
        }

        if (aliases.size() <= 0) 
        {
            stream.error("Syntax error near: " + stream.current());
        }
    }

    /**
     * An opening parenthesis leads either to a subquery or to a nested table list; after that,
     * tables are read until parseColumn reports a clause keyword.
     */
    public void parseFromItem(TokenStream stream, Stack<GroupByItem> stack, boolean[] coma) throws Exception  
    {
        if (stream.peek().equals("("))
        { 
            stream.next(); 
            if (stream.peek().equals("SELECT")) 
            { 
            	stream.next(); 
            	subquery = new SelectParser(stream, true);
            } 
            else 
            {
                parseParenthesized(stream, stack, coma);
            }
        }

        while (parseColumn(stream, stack, coma)) 
        { 
        	// A table reached after a comma is popped into a NATURAL join. The first table is not
        	// preceded by a comma, so it stays on the stack for parseFrom.
        	if( coma[0] ) 
            {           
        		Join join = new Join();
                join.type = "NATURAL";
                join.table = stack.size() > 0 ? stack.pop() : GroupByItem.EMPTY;
                join.tableName = join.table.equals(GroupByItem.EMPTY) ? "" : join.table.text;
                joins.add(join);
            }

        	// The flag is reset so that the next table counts as comma-joined only if another
        	// comma comes before it.
        	coma[0] = false;
        } 
    }

    /**
     * Runs parseFromItem inside the parentheses, then requires ")". Each pass either breaks or
     * throws. The depth increment and decrement are paired around the consumed ")".
     */
    private void parseParenthesized(TokenStream stream, Stack<GroupByItem> stack, boolean[] coma) throws Exception  
    {
		stream.depth++;

        while (true) 
        {
            parseFromItem(stream, stack, coma); 
            
            GroupByItem tkn = stream.peek();
            
            if (tkn.isEnd()) 
            {
                throw stream.error("Missing closing parenthesis.");
            }
            
            if (tkn.equals(")")) break;

            throw stream.error("Syntax error near: " + tkn);
        }

        stream.next();
		stream.depth--;
    }

    /**
     * Reads one table with an optional alias, pushes it and returns true. It returns false on a
     * clause keyword. A leading join keyword hands control to parseJoins first, and a leading
     * comma sets flag[0].
     */
    public boolean parseColumn(TokenStream stream, Stack<GroupByItem> stack, boolean[] flag) throws Exception  
    {
        String alias = "";
        
        GroupByItem tkn = stream.peek();
        GroupByItem value;

        if (isJoinKeyword(tkn)) 
        {
            parseJoins(stream, stack, flag); 
            tkn = stream.peek();
        }

        // A comma must be followed by another table; a comma at the end or before a clause keyword
        // is an error.
        if (tkn.equals(",")) 
        {
            stream.next();
            tkn = stream.peek();
            flag[0] = true;
            if( tkn.isEnd() || isClauseKeyword(tkn) ) throw stream.error("Syntax error near: " + tkn);
        }
        
        if( isClauseKeyword(tkn) ) return false;
        
        value = tkn;
        stream.next();

        tkn = stream.peek();
        
        if( tkn.equals("AS") )
        {
        	stream.next();
        	tkn = stream.peek();
        }
        
        // Any token that cannot end the table is taken as its alias and must be an identifier or a
        // string; for example, in "a x", x becomes the alias.
        if( !tkn.equals(",") && !isClauseKeyword(tkn) && !isJoinKeyword(tkn) )
        {
            if( !isNameToken(tkn)) 
            {
            	throw stream.error("Syntax error near: " + stream.current()); 
            }
            alias = tkn.text; // alias name
            stream.next(); 
        }
        
        // If AS is still the current token, no alias followed it, as in "a AS WHERE", and that is
        // rejected.
        if( stream.current().equals("AS")) throw stream.error("Syntax error near: " + stream.current());

        tkn = stream.peek();
        // After the table and its alias, only a comma, a clause keyword or a join keyword may
        // follow, so "a x y" fails here.
        if( !tkn.equals(",") && !isClauseKeyword(tkn) && !isJoinKeyword(tkn) )
        {
            throw stream.error("Syntax error near: " + tkn);
        }

        // Tables without an alias are stored with "" as the alias, which toSql treats as no alias.
        aliases.put(value.text, alias);
        tableAliases.put(value.text, value);
        stack.push(value);

        return true;
    }

    private boolean isJoinKeyword(GroupByItem s) 
    {
        return s.isKeyword("JOIN") ||
               s.isKeyword("INNER") ||
               s.isKeyword("OUTER") ||
               s.isKeyword("LEFT") ||
               s.isKeyword("RIGHT") ||
               s.isKeyword("FULL");
    }
    
    /**
     * Includes ON and ")" so that a join's table and a parenthesized list stop before them.
     * Comment tokens also end a table list.
     */
    private boolean isClauseKeyword(GroupByItem s) 
    {
        return s.isEnd() ||
               s.isKeyword("WHERE") ||
               s.isKeyword("LIMIT") ||
               s.type == TokenType.Comment ||
               s.isKeyword("GROUP") ||
               s.isKeyword("ORDER") ||
               s.isKeyword("HAVING") ||
               s.equals("ON") ||
               s.equals(")");
    }
    
    private boolean isNameToken(GroupByItem s) 
    {
        return s.type == TokenType.Identifier || s.type == TokenType.Str;
    }

    /**
     * Expects the current token to be ORDER. nextIdentifier moves to the first column, so each
     * parseOrderItem call starts with a column as the current token.
     */
    public void parseOrderBy(TokenStream stream) throws Exception  
    {
    	GroupByItem tkn = stream.current();
        String str;

        if (tkn.isEnd()) return;

        if (!tkn.equals("ORDER")) 
        {
            throw stream.error("Expected ORDER but found: " + tkn);
        }

        stream.expect("BY");
        stream.nextIdentifier(); 

        while (true) 
        {
        	OrderByItem order = parseOrderItem(stream);
            orderBy.add(order);

            tkn = stream.current();

            if (tkn.isEnd()) return;

            str = tkn.text;

            // Anything other than a comma ends the list. Only an unquoted GROUP or LIMIT, or a
            // comment, may follow; HAVING, for example, is rejected here.
            if (!( str.equalsIgnoreCase(",")) ) 
            {
                if (!( str.equalsIgnoreCase("GROUP")) || tkn.quoted) 
                {
                    if (!(str.equalsIgnoreCase("LIMIT")) || tkn.quoted) 
                    {
                        if (tkn.type != TokenType.Comment) 
                        {
                            throw stream.error("Expected column name or ',', found '" + tkn + "' instead.");
                        }
                    }
                }
                break;
            }

            stream.next(); 
        }
    }

    /**
     * Reads the current column, then moves past it. A following ASC or DESC is consumed, and the
     * default is Asc.
     */
    private OrderByItem parseOrderItem(TokenStream stream) throws Exception  
    {
    	GroupByItem col = stream.current();
    	SortOrder order = SortOrder.Asc;

    	GroupByItem tkn = stream.next();

    	if( tkn.equals("ASC") )
        {
    		order = SortOrder.Asc;
    		stream.next(); 
        }
    	else if( tkn.equals("DESC") )
    	{
    		order = SortOrder.Desc;
    		stream.next(); 
    	}
    	
    	return new OrderByItem( col.text, order );
    }
    
    private void parseTop(TokenStream stream) throws Exception  
    {
        parseCountClause(stream, "TOP");
    }
    
    private void parseLimit(TokenStream stream) throws Exception 
    {
    	parseCountClause(stream, "LIMIT");
    }
    
    /**
     * Shared by TOP and LIMIT. One number sets limit; two numbers "m, n" set offset to m and limit
     * to n. For example, "LIMIT 20, 10" gives offset 20 and limit 10, and this also applies to a
     * TOP with two numbers.
     */
    private void parseCountClause(TokenStream stream, String keyword) throws Exception 
    {
    	boolean[] it = new boolean[1];
    	
    	int seconds;

        GroupByItem tkn = stream.current();
        if (tkn.isEnd()) return;

        if( !tkn.equals(keyword) )
        {
            throw stream.error("Expected " + keyword + " but found: " + tkn.text);
        }

        tkn = stream.next();

        int firsttok = parseNumber(tkn, it);
        
        if (!it[0])
        {
            throw stream.error("Expecting number ',', found '" + tkn.text + "' instead.");
        }

        // Peeking here leaves the token after a single number unconsumed, so the next clause is
        // not skipped.
        tkn = stream.peek();
        if (tkn.equals(",")) 
        {
            stream.next();
            tkn = stream.next();
            int secondtok = parseNumber(tkn, it);
            if (!it[0])
            {
                throw stream.error("Expecting number ',', found '" + tkn.text + "' instead.");
            }

            seconds = secondtok;
            offset = firsttok;
        }
        else
        {
        	seconds = firsttok;
        }
        
        limit = seconds;
    }
    
    /**
     * Returns -1 with bNumber[0] false when the token is not a Number, or when its text does not
     * fit in an int and Integer.parseInt throws.
     */
    private int parseNumber(GroupByItem col, boolean[] bNumber) 
    {
        int value = -1;
        bNumber[0] = false;
        
        try 
        {
            if (col.type == TokenType.Number) 
            {
                value = Integer.parseInt(col.text);
                bNumber[0] = true;
            }
        }
		catch(NumberFormatException exc) 
		{
			;
		}
        
        return value;
    }
    
    /**
     * Expects HAVING as the current token and reports a mismatch with a plain Exception instead of
     * stream.error.
     */
    private void parseHaving(TokenStream stream) throws Exception  
    {
    	GroupByItem tkn = stream.current();

        if( !tkn.equals("HAVING") )
        {
            throw new Exception("Expected HAVING but found: " + tkn);
        }

        having = parseCriteria(stream);
        stream.next();		// advance past the criteria
    }

    
    private void parseGroupBy(TokenStream stream) throws Exception 
    {
        GroupByItem item = stream.current();
        
        if (item.isEnd())return;

        if (!item.equals("GROUP")) 
        {
            throw stream.error("Expected GROUP but found: " + item);
        }

        stream.expect("BY");

        // Each pass reads one column and then moves to the token after it, so the current token is
        // either a comma or the token that ends the list.
        while (true)
        {
        	GroupByItem col = stream.nextIdentifier();
        	groupBy.add(col);

            item = stream.next();

            if (item.isEnd()) return;
            
            if ( !item.equals(",") ) 
            {
                // Only an unquoted LIMIT, HAVING or ORDER, or a comment, may end the list; a
                // quoted keyword is treated like any other token and is an error.
                if (!( item.equals("LIMIT") || item.equals("HAVING") || item.equals("ORDER") ) || item.quoted) 
                {
                    if (item.type != TokenType.Comment) 
                    {
                        throw stream.error("Expected column name or ',', found '" + 
                                                              item + "' instead.");
                    }
                }
                
                break; // leave the loop
            }
        }
	}

}
