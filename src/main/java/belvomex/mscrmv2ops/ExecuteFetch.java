/*
 * Runs a FetchXML query and turns each returned row into an output item. exec reads the paging and
 * limit inputs and calls executeFetch, then parses the XML string captured in lastResult with this
 * same object as handler. So getElementStart and getElementEnd serve two documents: the response
 * envelope, from which only the embedded result set is kept, and the result set itself, whose
 * result elements become items. Paging state (cookie, page number, more-records flag and running
 * row count) lives in fields shared by both parses and is echoed back in the rows@next output.
 */
package belvomex.mscrmv2ops;

import LanveZa.XmlParserFacade;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import java.util.Hashtable;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Implements the RSBOperation interface for running a FetchXML query. On a call to exec
 * a call to core.executeFetch is performed, the returned result set is parsed again and
 * every result is pushed as an item, together with the paging information.
 */
public class ExecuteFetch extends Core implements RSBOperation {
	
	/**
	 * These paths are lower case because the incoming path is lower-cased before comparison;
	 * fetchResultPath applies to CRM 4 responses and executeResultValuePath to later versions.
	 */
	private static String fetchResultPath = "/envelope/body/fetchresponse/fetchresult";	
	private static String executeResultValuePath = "/envelope/body/executeresponse/executeresult/results/keyvaluepairofstringanytype/value";
	private static String resultSetPath = "/resultset";
	private static String resultPath = resultSetPath + "/result";
	private RSBContext context;
	/**
	 * Holds the result-set XML found in the envelope; if neither response path is seen it stays
	 * empty and exec skips the second parse.
	 */
	private String lastResult = "";
	private String pagingCookie = "";
	/**
	 * Counts rows across all pages and is seeded from the resultsreturned input, so the top limit
	 * applies to the whole paged read rather than to one page.
	 */
	private int rowsReturned = 0;
	private int maxResults = 0;
	private int pageNumber = 1;
	private boolean moreRecords = false;
	/**
	 * Maps column names to types, loaded from DescribeEntity the first time a column has no cache:
	 * input type; once it is set, cache: inputs are no longer consulted.
	 */
	private Hashtable metadataCache = null;
	
	public String info() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<rsb:info                      desc='Returns information about all entities and their columns in MSCRM.'>");
		buffer.append(crmNamespaceXml);
		buffer.append(onlineInputsDeclaration);
		
		buffer.append("<input name='fetchXML'         desc='The XML to fetch.' required='true' />");
		buffer.append("<input name='pagesize'         desc='Determines what the return number of entity per page.' default='50'/>");
		buffer.append("<input name='pagecount'        desc='The page number of results currently being read.' />");
		buffer.append("<input name='resultsreturned'  desc='Number of results already returned.' />");
		buffer.append("<input name='cookiestring'     desc='A cookie string pertaining to the next set of results.' />");
		buffer.append(InputNames.baseInputsDeclaration);
		buffer.append(InputNames.sharedInputsDeclaration);
		buffer.append(InputNames.commonOptionsDeclaration);
		buffer.append(InputNames.queryOptionsDeclaration);
		buffer.append("");
		buffer.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
		buffer.append("</rsb:info>");
		return buffer.toString();
	}
	
	public void exec(RSBContext context) throws RSBException { 
		this.context = context;
		setupCommon(context);
		setupAuthentication(context);
		
		// Each paging input is applied only when present, so a first call keeps the defaults of
		// row count 0, an empty cookie and page 1.
		if (!StringUtils.isEmpty(this.context.getInput(ResultsReturnedKey)))
			this.rowsReturned = StringUtils.parseInteger(this.context.getInput(ResultsReturnedKey));
		if (!StringUtils.isEmpty(this.context.getInput(CookieStringKey)))
			this.pagingCookie = this.context.getInput(CookieStringKey);
		if (!StringUtils.isEmpty(this.context.getInput(PageCountKey)))
			this.pageNumber = StringUtils.parseInteger(this.context.getInput(PageCountKey));

        String pageSize = context.getInput(PageSizeKey);
        if (StringUtils.isEmpty(pageSize)) 
            pageSize = "" + Core.DefaultPageSize;

        String top = this.context.getInput(TopKey);
        if (!StringUtils.isEmpty(top)){
			this.maxResults = StringUtils.parseInteger(top);
        } 
        else {
		// -1 turns off the row limit checked in getElementEnd.
		this.maxResults = -1;
	 }
		
		executeFetch(context, pageSize, Integer.toString(pageNumber), pagingCookie);
		
		// The fetch result is itself an XML document, parse it with this operation as handler.
		if(!StringUtils.isEmpty(lastResult)){
			this.xmlParser = new XmlParserFacade(this);
			this.xmlParser.setValidating(false);
			this.xmlParser.input(lastResult);
		}
	}

	@Override
	protected void getElementEnd(String pathUri, String path, String value) throws RSBException {
		pathUri = pathUri.toLowerCase();
		if (this.isCrm4) {
			if (pathUri.equals(ExecuteFetch.fetchResultPath))
				lastResult = value;
		}
		else {
			if (pathUri.equals(ExecuteFetch.executeResultValuePath)) 
				lastResult = value;
		}
		if (pathUri.equals(ExecuteFetch.resultPath)) {
			// Example: top=10 with resultsreturned=8 lets two more rows through; later rows are
			// still parsed but never pushed.
			if (this.maxResults == -1 || this.maxResults > this.rowsReturned) {
				rowsReturned++;
				if (this.moreRecords) {
					// Packs the count so far, the next page number and the cookie, separated by
					// CRLF, e.g. 51, 2 and the cookie after row 51 of page 1; it is rewritten on
					// every row, so the last pushed row carries the final values.
					this.context.setOutput("rows@next", rowsReturned + "\r\n" +(pageNumber + 1) +"\r\n"+  this.pagingCookie);
				}
				this.context.pushItem();
			}
		}
		else if (pathUri.startsWith(resultPath)) {
			String type = ""; 

			// Names without a dot get a type lookup; dotted names are only rewritten, e.g. a.name
			// becomes a_name, and keep an empty type.
			if (path.indexOf(".") == -1 ) {
				// Lookup order is the cache: input for the column, then its IdSuffixKey and
				// IdsSuffixKey variants, then entity metadata, whose failure leaves the type
				// empty.
				if(metadataCache == null) {
					type = context.getInput("cache:"+path );
					if (StringUtils.isEmpty(type)) {
						type = context.getInput("cache:"+path+ Core.IdSuffixKey);
						String otherType = context.getInput("cache:"+path+ Core.IdsSuffixKey);
						if (!StringUtils.isEmpty(type))
							type=type.toLowerCase();
						else if (!StringUtils.isEmpty(otherType))
							type = otherType.toLowerCase();
						else {
							DescribeEntity de = new DescribeEntity();
							try {
								metadataCache = de.getMetadataFromHashTable(context);
								type = (String)metadataCache.get(path.toLowerCase());
							}
							catch (Exception ex) {
								type = "";
							}
						}
					}
					else
						type=type.toLowerCase();
				}
				else {
					type = (String)metadataCache.get(path.toLowerCase());
				}
			}
			else {
				path = StringUtils.replaceAllLiteral(path,".","_");
			}

			// Columns typed lookup, customer or owner are output under the column name plus
			// IdSuffixKey; all others use the plain name.
			if (!StringUtils.isEmpty(type) && (type.equals("lookup") || type.equals("customer") || type.equals("owner"))) {
				this.context.setOutput(path + Core.IdSuffixKey, value);
			}
			else 
				this.context.setOutput(path, value);
		}	
	}

	@Override
	protected void getElementStart(String pathUri, String path) throws RSBException {
		pathUri = pathUri.toLowerCase();
		if (pathUri.equals(ExecuteFetch.resultSetPath)) {
			int attCount = this.xmlParser.getAttributeCount();
            for (int i=0; i<attCount; i++){
            	// morerecords is true only for the exact value 1, and the cookie read here
            	// replaces the input cookie used in rows@next.
            	if(this.xmlParser.getAttributeName(i).equals("morerecords"))
            		this.moreRecords = this.xmlParser.getAttributeValue(i).equals("1");
            	else if(this.xmlParser.getAttributeName(i).equals("paging-cookie"))
            		this.pagingCookie = this.xmlParser.getAttributeValue(i);
            }
		}
		else if (pathUri.startsWith(resultPath) ) {
			// Only elements below result, that is columns, copy their attributes as outputs named
			// column_attribute.
			if (pathUri.length() > resultPath.length()) {
				int attCount = this.xmlParser.getAttributeCount();
				for (int i=0; i<attCount; i++)
					this.context.setOutput(path + "_" + this.xmlParser.getAttributeName(i), this.xmlParser.getAttributeValue(i));
			}
		}
	}
	
}
