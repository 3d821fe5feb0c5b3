package LanveZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

public class SelectBuilder
{
	protected SelectBuilder()
	{
	}
		
	/**
	 * These are names, not aliases, in select-list order.
	 */
	public ArrayList<String> getColumnNames()
	{
		ArrayList<String> fields = new ArrayList<String>();
	
		for (QueryExpr tkn : columns)
		{
			fields.add(tkn.name);
		}
		return fields;
	}
	
	public void addColumn(QueryExpr colToAdd)
	{
		// Skip columns whose name or alias is already present; a matching name takes the new alias.
		boolean colFound = false;
		for (QueryExpr colExisting : this.columns)
		{
			String name = colExisting.name;
			String alias = colExisting.alias;
			
			if (name.equalsIgnoreCase(colToAdd.name))
			{
				colFound=true;
				// The new alias replaces the old one even when it is empty.
				colExisting.alias = colToAdd.alias;
				break;
			}
			// A clashing alias under a different name drops the new column and leaves the existing
			// one unchanged.
			if (alias.equalsIgnoreCase(colToAdd.alias))
			{
				colFound=true;
				break;
			}				
		}
		if (!colFound)
		{
			this.columns.add(colToAdd);
		}
	}
	/**
	 * Constants from constant columns come first, then those on the right side of WHERE
	 * comparisons, left to right. HAVING is not searched.
	 */
	public ArrayList<GroupByItem> getConstantTokens()
	{
		ArrayList<GroupByItem> result = new ArrayList<GroupByItem>();
		for (QueryExpr qe : columns)
		{
			if ((qe.value != null) && qe.value.isConstant())
			{
				result.add(qe.value);
			}
		}
		collectConstants(result, where);
		return result;
	}
	
	private void collectConstants(
			ArrayList<GroupByItem> result, Criteria criteria)
	{
		if (criteria == null) { return; }
		
		if (criteria instanceof ComparisonCriteria)
		{
			ComparisonCriteria cc = (ComparisonCriteria)criteria;
			if ((cc.right != null) && cc.right.isConstant())
			{
				result.add(cc.right);
			}
		}
		else
		{
			// Any criteria that is not a comparison must be a LogicalCriteria here.
			LogicalCriteria lc = (LogicalCriteria)criteria;
			collectConstants(result, lc.left);
			collectConstants(result, lc.right);
		}
	}
	
	/**
	 * Columns, criteria, order-by items and the alias map are copied, but group-by items and joins
	 * are the same objects in both. comments, paramCounter and currentTable are not carried over.
	 */
	public SelectBuilder copy()
	{
		SelectBuilder result = this.newInstance();
		result.columns = new ArrayList<QueryExpr>();

		for ( QueryExpr qe : this.columns)
		{
			result.columns.add(qe.copy());
		}
		result.prefix = prefix;
		result.table = table;
		
		if (this.where != null)
			result.where = where.copy();

		if (this.having != null)
			result.having = having.copy();

		// The map is new, but its GroupByItem values are shared with the original.
		if (tableAliases != null)
			result.tableAliases = new Hashtable<String, GroupByItem>(tableAliases);

		result.orderBy = new ArrayList<OrderByItem>();
		for (OrderByItem order : this.orderBy)
		{
			result.orderBy.add(new OrderByItem(order.column, order.order));
		}

		// The lists are separate, but the elements are shared, so changing an item affects both
		// builders.
		for (GroupByItem temp : groupBy)
		{
			result.groupBy.add(temp);
		}

		for (Join join : joins)
		{
			result.joins.add(join);
		}

		if (aliases != null)
		{
			result.aliases = new Hashtable<String, String>();
			for(Enumeration<String> e = aliases.keys(); e.hasMoreElements();)
			{
				String key = e.nextElement();
				result.aliases.put(key, aliases.get(key));
			}
		}

		result.distinct = distinct;
		result.forUpdate = forUpdate;
		result.hasFormula = hasFormula;
		result.limit = limit;
		result.offset = offset;

		return result;
	}


	/**
	* Formats the SELECT statement as SQL.
	*/
	public String toSql()
	{
		return toSql(NameQuoter.DEFAULT);
	}

	/**
	* Formats the SELECT statement as SQL quoting field names using the specified quoter.
	*/
	public String toSql(NameQuoter quoter)
	{
		return "";
	}
	
	
	
	
	protected SelectBuilder newInstance()
	{
		return null;
	}


	protected void appendColumns(StringBuilder sb, NameQuoter quoter)
	{
		boolean hasCols = false;
		for (QueryExpr qe : this.columns)
		{
			if (hasCols) sb.append(", ");

			if  (qe.kind == ExpressionKind.Column )
			{
				if (qe.name.equals("*"))
					sb.append(qe.name);
				else
					sb.append(quoter.quote(qe.name));

				// Alias only when it differs from the column name.
				if (qe.alias != null && !qe.alias.equals("") && !qe.alias.equals(qe.name))
				{
					sb.append(" AS ").append(quoter.quote(qe.alias));
				}
			}
			else if  (qe.kind == ExpressionKind.Formula )
			{
				// Formula columns must be AggregateExpr instances.
				AggregateExpr aqe = (AggregateExpr) qe;
				sb.append(aqe.getExpression());
				if (qe.alias != null && !qe.alias.equals(""))
				{
					sb.append(" AS ").append(quoter.quote(qe.alias));
				}
			}
			else if  (qe.kind == ExpressionKind.Constant )
			{
				// Constant columns always carry an alias, set to ColumnN by parseColumnName and
				// possibly renamed by assignAlias, so AS is written unconditionally.
				sb.append(qe.value.toSql(quoter) ).append(" AS ").append(quoter.quote(qe.alias));
			}
			hasCols = true;
		}
	}

	/**
	* Writes out the WHERE clause using the specified quoter.
	*/
	protected void appendWhere(StringBuilder sb, NameQuoter quoter)
	{
		where.appendTo(sb, quoter);
	}

	
	/**
	 * This records the current token if it is a comment, then consumes the comments that follow
	 * it. The first non-comment token is left unread.
	 */
	protected void parseComments(TokenStream toks) throws Exception
	{
		GroupByItem tkn = toks.current();
		if(tkn.type == TokenType.Comment)
			comments.add(tkn.text);
		
		while(toks.peek().type == TokenType.Comment)
		{
			tkn = toks.next();
			comments.add(tkn.text);
		}
	}

	public List<String> comments = new ArrayList<String>();


	/**
	 * The current token must be SELECT. Parsing stops at termChar or end of text, which is left as
	 * the current token.
	 */
	protected void parseColumns(TokenStream toks, String termChar) throws Exception
	{
		// This local table hides the aliases field, so uniqueness is checked only within this
		// select list and the field is left untouched.
		Hashtable<String, String> aliases = new Hashtable<String, String>();
		
		// Eat "SELECT" word.
		toks.next();			

		for(;;)
		{
			QueryExpr newExp = parseColumn(toks);					
			assignAlias(aliases,newExp);
		
			if (newExp instanceof AggregateExpr) 
				hasFormula = true;

			columns.add(newExp);

			GroupByItem tkn = toks.current();
			if (tkn.equals(termChar) || tkn.isEnd())
				break;
			if (tkn.equals(","))
				toks.next();		// eat comma
			else
				throw toks.error("Expected column name, ',', or '" + termChar + "', found '" + tkn + "' instead.");
		}
	}
	
	private void assignAlias(Hashtable<String, String> aliases, QueryExpr newExp)
	{
		// Preferrably use whatever alias they have already assigned.
		if (newExp.alias != null &&!newExp.alias.equals(""))
		{
			newExp.alias = uniqueAlias(aliases, newExp.alias, false);
		}
		else
		{
			// Without an explicit alias, the name is used. A quoted name is kept whole; otherwise
			// only the part after the last '.' is kept, so t.col gives col.
			newExp.alias = uniqueAlias(aliases, newExp.name, newExp.token.quoted);
		}
	}
	
	private String uniqueAlias(Hashtable<String, String> aliases, String value, boolean useOrig)
	{
		// For example, with col and col1 taken, col becomes col2. Comparison ignores case.
		String baseAlias = useOrig ? value : value.substring(value.lastIndexOf('.') + 1);
		String alias = baseAlias;
		int i = 1;
		while (aliasExists(aliases, alias))
		{
			alias = baseAlias + i;
			i++;
		}
		aliases.put(alias, alias);
		return alias;			
	
	}
	
	/**
	 * The scan is linear because the comparison must ignore case, which a Hashtable key lookup
	 * would not.
	 */
	private boolean aliasExists(Hashtable<String, String> aliases, String alias)
	{
		boolean exists = false;
		for (Enumeration<String> e = aliases.keys(); e.hasMoreElements();)
		{
			String elem = e.nextElement();
			if (sameWord(elem, alias))
			{
				exists = true;
				break;
			}
		}
		return exists;
	}
	
	
	/**
	 * On return, the current token is the one after the column and its optional alias.
	 */
	protected QueryExpr parseColumn(TokenStream toks) throws Exception
	{
		// This one-element array serves as an out parameter for the parsed expression.
		QueryExpr[] qerr = new QueryExpr[1];
		GroupByItem tkn = parseColumnName(toks, true, this.currentTable, qerr);
		QueryExpr result = qerr[0];
		result.prefix = this.currentTable;

		tkn = toks.next();							// Read "," or next token

		// Only an identifier that is not "," or "FROM" can be an alias.
		if (	tkn.equals(",")
			||		tkn.equals("FROM")
			||		tkn.isEnd()
			||		tkn.type != TokenType.Identifier)
			return result;

		if (tkn.equals("as"))					// eat "as" keyword
			tkn = toks.next();

		result.alias = tkn.text;
		toks.next();								// advance past the alias

		return result;
	}


	/**
	 * This fills qerr[0] with a column, constant or aggregate and returns its token; useCurrent
	 * starts at the current token instead of reading the next. For table.column, the returned
	 * token is the column part.
	 */
	protected GroupByItem parseColumnName(TokenStream toks, boolean useCurrent, String prefix, QueryExpr[] qerr) throws Exception
	{		
		qerr[0] = new QueryExpr("");
		GroupByItem tkn = useCurrent ? toks.current() : toks.next();
		if(tkn.type == TokenType.Comment)	// Collect a leading comment
		{
			comments.add(tkn.text);
			tkn = toks.next();
		}
		if (tkn.isEnd())
			throw toks.error("Unexpected end of statement found while parsing column name.");

		GroupByItem nextTkn = toks.peek();
		
		if (nextTkn.equals("."))
		{
			toks.next();						// eat "."
			tkn = toks.next();					// col name
			if (tkn.isEnd())
				throw toks.error("Unexpected end of statement found; expected column name after table name.");
		}
		else if (nextTkn.equals("("))		// Function name
		{
			qerr[0] = parseAggregate(toks, prefix, qerr);
		}
		
		QueryExpr qe = qerr[0];			// could be column or aggregate
		if (qe instanceof AggregateExpr)
		{
			if (qe.alias == null || qe.alias.length() <= 0)
				qe.alias = AggregateExpr.defaultAlias((AggregateExpr) qe);
		}
		else if (tkn.type != TokenType.Identifier )
		{
			// A non-identifier token, such as a number or string, becomes a constant column named
			// ColumnN, where N is the number of columns already parsed. The third column gives
			// Column2.
			qe.token = new GroupByItem("Column" + columns.size(), TokenType.Identifier);
			qe.name = qe.alias = qe.token.text;
			qe.value = tkn;
			qe.kind = ExpressionKind.Constant;
		}
		else
		{
			qe.token = tkn;
			qe.name = tkn.text;
		}
		return tkn;
	}


	public void parseWhere(TokenStream toks, boolean required) throws Exception
	{
		this.parseWhereClause(toks, required, false);
	}


	public void parseWhereClause(TokenStream toks, boolean required, boolean default2AND) throws Exception
	{
		GroupByItem tkn = toks.next(); 		// Read "WHERE"

		if (tkn.isEnd())
		{
			where = null;
			return;
		}

		// When WHERE is not required and another token appears, that token has still been consumed
		// and where keeps its earlier value.
		if (!tkn.equals("WHERE"))
		{
			if (required)
				throw toks.error("Expected WHERE but found: " + toks.current());
		}
		else
		{
			where = parseCriteria(toks, default2AND);
			tkn = toks.next();		// advance past the criteria
		}
	}


	protected Criteria parseCriteria(TokenStream toks) throws Exception
	{
		return parseCriteria(toks, false);
	}
	
	/**
	 * Two stacks drive the parse: comparisons go on crit, and boolean operators and '(' go on op.
	 * Two comparisons in a row with no operator between them end the criteria, and the second
	 * comparison's token is left unread for the caller.
	 */
	protected Criteria parseCriteria(TokenStream toks, boolean default2AND) throws Exception
	{
		if (toks.peek().isEnd())
			throw toks.error("Unexpected end of statement found; expected criteria after 'WHERE'.");

		Stack<Criteria> crit = new Stack<Criteria>();
		Stack<BooleanOperator> op = new Stack<BooleanOperator>();
		boolean critFound = false;				// True if it found at least one criteria
		// This is an array so that parseComparison can adjust the count when it eats a parenthesis
		// pair.
		int[] parens = new int[1];						// Keeps track of open/close parens
		parens[0] = 0;
		
		
		

		while (true)
		{
			GroupByItem tkn = toks.peek();
			
			if (tkn.isEnd())
			{
				break;
			}

			BooleanOperator f = toOperator(tkn.text);

			if (f != BooleanOperator.Unknown)
			{
				// critFound is reset so the next non-operator token starts a new comparison.
				critFound = false;
				tkn = toks.next();			// Read next token

				if (f == BooleanOperator.OpenParens)
				{
					parens[0]++;	
					op.push(f);
				}
				else if (f == BooleanOperator.Not)
				{
					op.push(f);
				}
				else if (f == BooleanOperator.CloseParens)
				{
					parens[0]--;
					boolean foundParen = false;

					// Pop ()'s and	operators off stack up to opening parens.
					while (op.size() > 0)
					{
						BooleanOperator tmp = op.pop();
						if (tmp == BooleanOperator.OpenParens) {
							foundParen = true;
							break;
						}
						
						applyOperator( crit, tmp);
					}
					if (!foundParen)
					{
						// An unmatched ')' ends the criteria when allowed; otherwise it is an error.
						if (toks.statementCount > 0 || default2AND)
						{
							toks.back();	// Backup to last token read.
							break;
						}
						else
						{
							throw toks.error("Found ')' with no matching '('.");
						}
					}

					// Only at the outermost ')' does parsing stop, unless AND, OR or an operator
					// token follows.
					if (parens[0] == 0)	// If this is the outer parenthesis
					{
						// If there was a "NOT" keyword preceeding the open parenthesis, negate this criteria.
						if (op.size() > 0 && op.peek()== BooleanOperator.Not )
						{
							op.pop();				// throw away operator.
							negate(crit.peek());	// negate criteria.
						}
						GroupByItem nextToken = toks.peek();
						// If this is the last closing parenthesis and there are other criteria following it,	keep reading criteria...
						if (
							nextToken.equals("AND")	|| nextToken.equals("OR")
							|| nextToken.type == TokenType.Operator )
						{
							continue;		// critFound = false
						}
						break;
					}
				}
				else
				{
					// Stacked operators with a lower ordinal than f are applied first, so a lower
					// ordinal in BooleanOperator binds tighter and the enum's declaration order
					// sets precedence. Equal ordinals are left stacked, so a chain of one operator
					// groups to the right: a OR b OR c becomes a OR (b OR c).
					while (op.size() > 0)
					{
						BooleanOperator tmp = op.peek();

						if (f.ordinal() <= tmp.ordinal())
						{
							break;
						}
						else
						{
							tmp = op.pop();
							applyOperator(crit, tmp);
						}
					}
					op.push(f);
				}
			}
			else if (!critFound)
			{
				// parseComparison may consume a ')' itself and pop its matching '('.
				crit.push(parseComparison(toks,  op, parens));
				critFound = true;
			}
			else
				break;
		}

		while (op.size() > 0)
		{
			BooleanOperator tmp =  op.pop();
			if (tmp == BooleanOperator.CloseParens || tmp == BooleanOperator.OpenParens)
				throw toks.error("Found '(' with no matching ')'.");
			applyOperator(crit, tmp);
		}

		return crit.pop();					// Return evaluated result
	}

	/**
	 * This follows De Morgan's rules in place: AND and OR swap and both sides are negated.
	 * Comparison operators flip to their complement, and LIKE, IN, BETWEEN and their NOT forms
	 * throw.
	 */
	protected void negate(Criteria criteria) throws Exception
	{
		if (criteria instanceof LogicalCriteria)
		{
			LogicalCriteria lcrit = (LogicalCriteria) criteria;
			switch(lcrit.operator)
			{
				case And:	lcrit.operator = BooleanOperator.Or; negate(lcrit.left); negate(lcrit.right);
					break;
				case Or:	lcrit.operator = BooleanOperator.And; negate(lcrit.left); negate(lcrit.right);
					break;
			}
		}
		else
		{
			ComparisonCriteria ccrit = (ComparisonCriteria) criteria;

			if(ccrit.operator.equals("="))
				ccrit.operator = "!=";
			else if(ccrit.operator.equals("!="))
				ccrit.operator = "=";
			else if(ccrit.operator.equals("<"))
				ccrit.operator = ">=";
			else if(ccrit.operator.equals(">"))
				ccrit.operator = "<=";
			else if(ccrit.operator.equals(">="))
				ccrit.operator = "<";
			else if(ccrit.operator.equals("<="))
				ccrit.operator = ">";
			else if(ccrit.operator.equals("IS"))
				ccrit.operator = "IS NOT";
			else if(ccrit.operator.equals("IS NOT"))
				ccrit.operator = "IS";
			else
				throw new Exception("Unable to negate the operator "+ccrit.operator);
		}
	}
	
	protected void applyOperator(Stack<Criteria> crit, BooleanOperator operator) throws Exception
	{
		// Apply NOT operator to previous criteria. No need to pop and push.
		if (operator == BooleanOperator.Not)
		{
			negate(crit.peek());
		}
		// Pop last criteria and create a new LogicalCriteria (AND or OR) with the last criteria until this point.
		// Push the new LogicalCriteria in its place for the next operator to be evaluated.
		else
		{
			// The right operand is on top of the stack, so it is popped first; this keeps source
			// order in the new node.
			Criteria right = crit.pop();
			Criteria left = crit.pop();
			
			LogicalCriteria cn = new LogicalCriteria(operator, left, right);
			crit.push(cn);
		}
	}

	/**
	 * Keywords ignore case, but parentheses must match exactly. Anything else is Unknown and
	 * starts a comparison.
	 */
	protected BooleanOperator toOperator(String word)
	{
		if (word.equalsIgnoreCase("and"))
		{
			return BooleanOperator.And;
		}
		if (word.equalsIgnoreCase("not"))
		{
			return BooleanOperator.Not;
		}
		if (word.equalsIgnoreCase("or"))
		{
			return BooleanOperator.Or;
		}
		if (word.equals("("))
		{
			return BooleanOperator.OpenParens;
		}
		if (word.equals(")"))
		{
			return BooleanOperator.CloseParens;
		}
		
		return BooleanOperator.Unknown;
		
	}

	protected Criteria parseComparison(TokenStream toks, Stack<BooleanOperator> operator, int[] parens) throws Exception
	{
		Criteria crit;
		QueryExpr[] qerr = new QueryExpr[1];
				
		GroupByItem left = parseColumnName(toks, false, this.currentTable, qerr);
		GroupByItem op = toks.peek();	// Assume all aggregate functions here will be left operands
									// "SUM(vis...) = 6"
		
		// This will happen if there was a parenthesis around this comparison
		// and the entire criteria was enclosed in parenthesis.
		boolean bLeftIsAggregate = (qerr[0] instanceof AggregateExpr);
		if (op.equals(")") && parens[0] > 0 && operator.size() > 0 && operator.peek() == BooleanOperator.OpenParens)
		{
			operator.pop();		// Eat Open Parenthesis
			parens[0]--;
			// Eat Close Parenthesis
			toks.next();
			// Read next operator.
			op = toks.peek();
		}
		// Aggregate expression used as a boolean value ("IF(isactive,1,0) AND FALSE")
		if ((op.equals("AND") || op.equals("OR")) && (bLeftIsAggregate))
		{
			// The aggregate stands alone as a boolean value. The empty operator and empty right
			// token mark this case.
			return new ComparisonCriteria((AggregateExpr) qerr[0], "", new GroupByItem("",TokenType.UnquotedStr));

		}
		
		toks.next();								// Read operator
		
		// Support for IS NOT 
		if (sameWord("IS",op.text) && sameWord("NOT",toks.peek().text))
		{
			toks.next();					// eat "NOT"
			op = new GroupByItem("IS NOT",TokenType.Operator);
		}
		
		// Support for NOT LIKE
		if (sameWord("NOT",op.text))
		{
			GroupByItem temp = toks.peek();
			// "NOT LIKE" or "NOT IN...):
			if (sameWord("LIKE",temp.text))
			{
				toks.next();
				op = new GroupByItem("NOT LIKE",TokenType.Operator);
			}
			else if (sameWord("IN", temp.text))
			{
				toks.next();
				op = new GroupByItem("NOT IN",TokenType.Operator);
			}
			else if (sameWord("BETWEEN", temp.text))
			{
				toks.next();
				op = new GroupByItem("NOT BETWEEN",TokenType.Operator);
			}
		}
		
		GroupByItem right = toks.next();

		// BETWEEN / NOT BETWEEN: both bounds as the right side
		if (op.text.toUpperCase().endsWith("BETWEEN"))
		{
			toks.expect("AND");
			// The bounds are rendered with default quoting and folded into one unquoted token, for
			// example 1 AND 10.
			right = new GroupByItem(right.toSql(NameQuoter.DEFAULT) + " AND " + toks.next().toSql(NameQuoter.DEFAULT), TokenType.UnquotedStr);
		}
		
		// Support for IN / NOT IN
		if (sameWord("IN",op.text) || sameWord("NOT IN",op.text))
		{
			if (!right.equals("("))
				throw new Exception("The [" + op.text +"] must be followed by a list of items enclosed in a parenthesis.");
			
			GroupByItem temp = toks.next();		// First item
			GroupByItem rTemp = null;
			TokenList rList = null;
			StringBuilder sbRight = null;
			
			// Subquery?
			if (temp.equals("SELECT"))
				sbRight = new StringBuilder();
			else
				rList = new TokenList();

			
			while ( ! (temp.isEnd() || temp.equals(")")) )
			{
				// Allow comma separated list or simply space separated list
				// Allow for replacement of constants
				if (rList != null)
				{
					if (temp.equals(GroupByItem.PARAMETER))
					{
						// Markers get the next number in turn, so a list holding two markers
						// becomes @1 and @2 when the counter starts at 1.
						rTemp = new GroupByItem("@" + this.paramCounter++,TokenType.Identifier);
						rList.add(rTemp);
					}
					else if (!temp.equals(","))
					{
						rList.add(temp);
					}
				}
				else
				{
					rTemp = temp;
					if (sbRight.length() > 0) 
						sbRight.append(" ");			// For subqueries, where we are writing out SQL input stream
					if (rTemp.quoted)
						sbRight.append(rTemp.toSql(NameQuoter.DEFAULT));	// Encode character strings and quoted names
					else
						sbRight.append(rTemp.text);
				}
				
				temp = toks.next();				// next item
			}

			if (rList != null)
			{
				right = rList;
				right.text = rList.toString();
			}
			else
			{
				// Use the intermediate token type
				right = new GroupByItem("(" + sbRight.toString() + ")",TokenType.UnquotedStr);
			}
		}

		// Criteria can be on aggregate functions like this: IF(x,y) >= 6
		if ((left.isEnd() == true || op.isEnd() == true || right.isEnd() == true) && !bLeftIsAggregate)
			throw toks.error("Unexpected end of statement found while parsing criteria.");

		// Default to column/aggregate on left and constant on right,
		if (right.equals(GroupByItem.PARAMETER))	// A parameter marker becomes a numbered parameter
		{
			// This counter is shared with IN lists, so numbering continues across every comparison
			// this builder parses.
			right = new GroupByItem("@" + this.paramCounter++,TokenType.Identifier);
		}

		// Take care of aggregate functions after the operator...
		GroupByItem t = toks.peek();
		AggregateExpr aFunc = null;
		// A '(' after the right token means that token was a function name. parseAggregate starts
		// from the current token, which is that name, and its result replaces right.
		if (t.equals("("))	// Function name
		{
			aFunc = parseAggregate(toks, (String)null, new QueryExpr[1]);
		}
		
		if (bLeftIsAggregate)
		{
			if (aFunc != null)
				crit = new ComparisonCriteria((AggregateExpr)qerr[0], op.text, aFunc);
			else
				crit = new ComparisonCriteria((AggregateExpr)qerr[0], op.text, right);

		}
		else
		{
			if (aFunc != null)
				crit = new ComparisonCriteria(left, op.text, aFunc);
			else
				crit = new ComparisonCriteria(left, op.text, right);
		}			

				
		return crit;
	}


	private static boolean sameWord(String a, String b)
	{
		return a.equalsIgnoreCase(b);
	}


	/**
	 * The current token must be the function name with '(' next, and on return the current token
	 * is the closing ')'. A leading or doubled comma, a missing comma, FROM, or end of text
	 * throws.
	 */
	private AggregateExpr parseAggregate(TokenStream toks, String prefix, QueryExpr[] qerr) throws Exception
	{
		AggregateExpr func = new AggregateExpr("");
		func.token = toks.current();			// function name
		func.name = func.token.text;
		boolean expectingParam = false;
		toks.next();							// eat "("

		for (GroupByItem tkn = toks.next(); !tkn.equals(")"); tkn = toks.next())
		{
			if (tkn.isEnd())
			{
				if (expectingParam)
					throw toks.error("Unexpected end of statement found; expected parameter.");
				throw toks.error("Unexpected end of statement found; expected end parenthesis.");
			}
			if (tkn.isKeyword("FROM"))
				throw toks.error("Expected end parenthesis. Found '" + tkn.text + "'.");

			if (tkn.type == TokenType.Identifier && !tkn.isConstant())
			{
				// The identifier is parsed again as a column or a nested function. qerr[0] is
				// overwritten for each argument.
				parseColumnName(toks, true, prefix, qerr);
				func.args.add(qerr[0]);
				expectingParam = false;

				// CAST(x AS type[(length[, scale])])
				if (func.name.toUpperCase().equals("CAST"))
				{
					toks.expect("AS");
					GroupByItem dataType = toks.next();
					if (dataType.type != TokenType.Identifier)
						throw toks.error("Syntax error near [" + dataType + "]. Expected datatype.");

					// -1 marks length or scale as absent. For example, CAST(x AS VARCHAR(20))
					// gives length 20 and scale -1.
					GroupByItem length = new GroupByItem("-1", TokenType.Number);
					GroupByItem scale = new GroupByItem("-1", TokenType.Number);
					if (toks.peek().equals("("))
					{
						toks.next();
						length = toks.next();
						if (length.type != TokenType.Number)
							throw toks.error("Syntax error near [" + length + "]. Expected length.");
						if (toks.peek().equals(","))
						{
							toks.next();
							scale = toks.next();
							if (scale.type != TokenType.Number)
								throw toks.error("Syntax error near [" + scale + "]. Expected scale.");
						}
						toks.expect(")");
					}
					func.args.add(dataType);
					func.args.add(length);
					func.args.add(scale);
				}
			}
			else if (tkn.isSymbol(","))
			{
				if (func.args.size() == 0 || expectingParam)
					throw toks.error("Unexpected delimiter '" + tkn.text + "' found.");
				expectingParam = true;
			}
			else
			{
				if (func.args.size() > 0 && !expectingParam)
					throw toks.error("Expected ',', found '" + tkn.text + "'.");
				func.args.add(tkn);
				// After an operator argument, such as a leading sign in f(-5) or f(1, -5), the
				// next token may follow without a comma.
				expectingParam = tkn.type == TokenType.Operator;
			}
		}
		return func;
	}


	/**
	* Checks that the statement ends after the current token (or at it): end of text, ';',
	* or the ')' closing a nested statement.
	*/
	protected void parseEnd(TokenStream toks) throws Exception
	{
		GroupByItem tkn = toks.current();
		// The stream advances only when the current token is not already a terminator, so a ')'
		// closing a nested statement stays current.
		if (!tkn.isEnd() && tkn.type != TokenType.Comment && !(tkn.equals(")") && toks.statementCount > 0))
			tkn = toks.next();
		while (tkn.type == TokenType.Comment)
		{
			comments.add(tkn.text);
			tkn = toks.next();
		}
		if (tkn.equals(")") && toks.statementCount > 0)
			toks.statementCount--;
		else if (!tkn.isEnd())
			throw toks.error("Syntax error near: " + tkn);
	}

	/**
	* Reads a comma separated list of column names up to termChar as the statement's columns.
	*/
	protected void parseNames(TokenStream toks, String termChar) throws Exception
	{
		// termChar is consumed. End of text or an operator in name position throws.
		for (GroupByItem tkn = toks.next(); ; tkn = toks.next())
		{
			if (tkn.isEnd() || tkn.type == TokenType.Operator)
				throw toks.error("Expected column name but found: " + (tkn.isEnd() ? "end of statement" : tkn.text));
			QueryExpr qe = new QueryExpr(tkn.text);
			qe.token = tkn;
			columns.add(qe);
			tkn = toks.next();
			if (tkn.equals(termChar))
				return;
			if (!tkn.equals(","))
				throw toks.error("Expected ',' or '" + termChar + "' but found: " + (tkn.isEnd() ? "end of statement" : tkn.text));
		}
	}

	/**
	* A SELECT over this statement's table, columns and criteria (a copy when this is a SELECT).
	*/
	public SelectParser toSelect()
	{
		// A SelectParser goes through copy(), so all its parts carry over. Other builders pass on
		// only table, prefix, columns and WHERE.
		if (this instanceof SelectParser)
			return (SelectParser) copy();
		SelectParser select = new SelectParser();
		select.table = table;
		select.prefix = prefix;
		select.where = where == null ? null : where.copy();
		for (QueryExpr qe : columns)
			select.columns.add(qe.copy());
		// An empty column list selects everything with *.
		if (columns.isEmpty())
			select.columns.add(new QueryExpr("*"));
		return select;
	}

	public ArrayList<QueryExpr> columns = new ArrayList<QueryExpr>();
	public GroupByItem table = GroupByItem.EMPTY;	         // table we are selecting from
	public String prefix = "";
	public Criteria where = null;
	public Criteria having = null;
	public ArrayList<OrderByItem> orderBy = new ArrayList<OrderByItem>();
	public ArrayList<GroupByItem> groupBy = new ArrayList<GroupByItem>();
	public ArrayList<Join> joins = new ArrayList<Join>();

	public Hashtable<String, String> aliases = new Hashtable<String, String>();
	public Hashtable<String, GroupByItem> tableAliases = new Hashtable<String, GroupByItem>();
	public boolean distinct = false;
	public boolean forUpdate = false;
	public boolean hasFormula = false;
	public int limit = -1;
	public int offset = -1;
	protected int paramCounter = 1;
	private String currentTable;
	
}
