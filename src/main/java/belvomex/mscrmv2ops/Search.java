package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import java.util.Hashtable;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Search an entity in MSCRM.
 */
public class Search extends Core implements RSBOperation {
	
	// The xml path which are used to parse response and get value.
	private static String resultPath = "/envelope/body/retrievemultipleresponse/retrievemultipleresult";
	/**
	 * All paths are lowercase because every comparison is made against the lowercased element
	 * path.
	 */
	private static String totalRecordCountPath 	= resultPath + "/totalrecordcount";
	private static String moreRecordsPath 		= resultPath + "/morerecords";
	private static String pagingCookiePath 		= resultPath + "/pagingcookie";
	private static String entitiesPath 			= resultPath + "/entities";
	private static String entityPath 			= entitiesPath + "/entity";
	private static String attributePath 		= entityPath + "/attributes/keyvaluepairofstringanytype";	
	private static String keyPath 				= attributePath + "/key";
	
	private static String valuePath 			= attributePath + "/value";
	private static String valueValuePath 		= attributePath + "/value/value";
	private static String valueIdPath 			= attributePath + "/value/id";
	private static String valueLogicalNamePath 	= attributePath + "/value/logicalname";
	private static String valueNamePath 		= attributePath + "/value/name";
	private static String linkedAttributesPath  = attributePath + "/value/entities/entity/attributes/keyvaluepairofstringanytype";
	private static String linkedAttributeKeyPath = attributePath + "/value/entities/entity/attributes/keyvaluepairofstringanytype/key";
	private static String linkedValueIdPath 	= attributePath + "/value/entities/entity/attributes/keyvaluepairofstringanytype/value/id";
	private static String linkedValueLogicalNamePath = attributePath + "/value/entities/entity/attributes/keyvaluepairofstringanytype/value/logicalname";
	private static String linkedValueNamePath 	= attributePath + "/value/entities/entity/attributes/keyvaluepairofstringanytype/value/name";
	
	private static String entityLogicalNamePath = attributePath + "/value/entitylogicalname";
	private static String attributeLogicalNamePath = attributePath + "/value/attributelogicalname";
	/**
	 * This is the same string as valueValuePath, so which branch reads it depends on currentType.
	 * The nested aliased value sits one level deeper, at /value/value/value.
	 */
	private static String aliasedValuePath 		= attributePath + "/value/value";
	private static String aliasedValueValuePath = aliasedValuePath + "/value";
	private static String aliasedIdPath 		= aliasedValuePath + "/id";
	private static String aliasedLogicalNamePath = aliasedValuePath + "/logicalname";
	private static String aliasedNamePath 		= aliasedValuePath + "/name";	
	
	// Picklist values - i.e. strings - are shifted to the section <formattedvalues> in the response of the multiple retrieve. We provide below utilities from parsing them.
	private static String formattedValuesPath    = entityPath + "/formattedvalues";
	private static String formattedKeyPath       = formattedValuesPath + "/keyvaluepairofstringstring/key";	
	private static String formattedValuePath     = formattedValuesPath + "/keyvaluepairofstringstring/value";		

	// The xml path of V4.
	private static String resultBasePath = "/envelope/body/retrievemultipleresponse/retrievemultipleresult";
	private static String businessEntityPath = resultBasePath + "/businessentities/businessentity";
	
	private RSBContext context;
	private boolean inEntities = false;
	/**
	 * A 2011 entity is pushed at the start of the following entity or of totalrecordcount. The
	 * start of the first entity must therefore push nothing; this flag clears when the first
	 * entity ends.
	 */
	private boolean firstEntityPending = true;

	// The outputs used to support paging feature.
	private String moreRecords = "false";
	/**
	 * Seeded from the cookiestring input, then replaced by the cookie parsed from the response.
	 */
	private String pagingCookie = "";

	// The current attribute name and type.
	private String currentAttrName = "";
	private String currentType = "";
	private String aliasedType = "";

	// The record index and max record number requested.
	private int recordCount = 0;
	/**
	 * -1 means no top limit. Any other value caps recordCount.
	 */
	private int maxRecords = 0;
	
	// The page number in the whole result.
	private int pageNumber = 1;
	
	// The entity set name.
	private String entitySetName = "";	
	
	// The partylist values.
	private String partyIds = "";
	private String partyNames = "";
	private String partyTypes = "";
	
	// The linked entity attribute key.
	private String linkedAttrKey = "";
	
	// The lookup value in V4.
	private String partyType = "";
	private String partyName = "";
	
	// The entity logical name of an aliased value, used in linked query.
	private String aliasEntityName = "";
	
	// The attribute logical name in linked query.
	private String aliasAttributeName = "";
	
	private boolean isActivityParty = false;
	private boolean isLookupParty = false;
	
	private Hashtable metadataCache = null;
	
	// Pick list map for the CRM version 2011.
	// Pick list values (aliased or not) are listed here
	// just to be able to pickup the associated "formatted values" from the
	// "FormattedValues" part of the response

	private Hashtable pickListMap = new Hashtable();

	// Boolean to indicate whether the user wants the results with value or name.
	private boolean usePickList = false;
	
	// Input name.
	private static String pickListInputName = "UsePickListValue";

	
	/**
	 * Get information about inputs and outputs.
	 */	
	public String info()
	{
		StringBuffer info = new StringBuffer();

		info.append( "<rsb:info                      desc='Returns information about all entities and their columns in MSCRM.'>" );
		info.append( CrmNamespaceXml );
		info.append( OnlineInputsDeclaration );
		info.append( "<input name='entityset'        desc='The entity set to search.' required='true' />" );
		info.append( "<input name='select'           desc='Specifies a sub set of properties to return.' default='*' />" );
		info.append( "<input name='orderby'          desc='Determines what values are used to order a collection of records.' />" );
		info.append( "<input name='pagesize'         desc='Determines what the return number of entity per page.' default='50'/>" );
		info.append( "<input name='pagecount'        desc='The page number of results currently being read.' />" );
		info.append( "<input name='resultsreturned'  desc='Number of results already returned.' />" );
		info.append( "<input name='cookiestring'     desc='A cookie string pertaining to the next set of results.' />" );
		info.append( "<input name='query'            desc='Query XML that specifies the object to query, the fields to return, and any conditions.' />" );
		info.append( "<input name='top'              desc='Determines the maximum number of records to return.' />" );
		info.append( "<input name='cache:*'          desc='The metedata of each columns.' />" );
		info.append( InputNames.BaseInputs );
		info.append( InputNames.StandardInputs );
		info.append( InputNames.DefaultInputs );
		info.append( InputNames.ExtraInputs );
		info.append( "" );
		info.append( "<output name='*'             desc='Output varies depending on the type of entity.' />" );
		info.append( "</rsb:info>" );
		return info.toString();
	}
	
	/**
	 * Execute request and parse response.
	 */	
	public void exec( RSBContext context ) throws RSBException
	{
		this.context = context;
		setupCommon( context );
		setupAuthentication( context );
		
		// recordCount starts at resultsreturned, so top counts across pages. For example, top=100
		// with 50 already returned allows 50 more pushes.
		recordCount = 0;
		// Get the record which already be returned.
		if( !StringUtils.isEmpty( this.context.getInput( ResultsReturnedKey ) ) )
			recordCount = StringUtils.parseInteger( this.context.getInput( ResultsReturnedKey ) );
		if( !StringUtils.isEmpty( this.context.getInput( CookieStringKey ) ) )
			pagingCookie = this.context.getInput( CookieStringKey );
		if( !StringUtils.isEmpty( this.context.getInput( PageCountKey ) ) )
			pageNumber = StringUtils.parseInteger( this.context.getInput( PageCountKey ) );		

		// Get max record number requested.
		String top = this.context.getInput( TopKey );
		if( !StringUtils.isEmpty( top ) )
			maxRecords = StringUtils.parseInteger( top );
		else
			maxRecords = -1;
			
		// Get pagesize value.
		String pageSize = context.getInput( PageSizeKey );
		if( StringUtils.isEmpty( pageSize ) )
			pageSize = DefaultPageSize + "";
			
		// Falls back to false. When true, option set values are output as their formatted text
		// instead of their raw value.
		usePickList = StringUtils.parseBooleanOr( context.getInput( pickListInputName ), false );
			
		// Execute request based on the 'query'.
		String fetchXml = context.getInput( FetchXmlSettingKey );		
		firstEntityPending = true;
		// A non-empty query input takes precedence, and entityset is read only when no fetch XML
		// is given. A parse error message is raised after parsing, so items pushed before it stay
		// in the output.
		if( StringUtils.isEmpty( fetchXml ) )
		{	
			// Get EntitySet name.
			entitySetName = getEntitySetName( context );
			
			// Execute request.
			executeSearch( context, entitySetName, pageSize, pageNumber + "", pagingCookie );
		} else {
			executeFetch( context, pageSize, pageNumber + "", pagingCookie );
		}
		
		// Throw an exception.
		if( !StringUtils.isEmpty( parseErrorMessage ) )
			throw new QueryException( parseErrorMessage );
	}
	
	/**
	 * Invoked at the end of each element.
	 * 
	 *@param localName Element path.
	 *@param name Element name.
	 *@param text Contained text
	 *@throws RSBException
	 */
	@Override
	protected void getElementEnd( String localName, String name, String text ) throws RSBException 
	{		
		if( isCrm4 )
			getElementEndCRMV4( localName, name, text );
		else
			getElementEndCRM2011( localName, name, text );
	}
	
	/**
	 * Invoked at the start of each element.
	 * 
	 *@param localName Element path.
	 *@param name Element name.
	 *@throws RSBException
	 */
	@Override
	protected void getElementStart( String localName, String name ) throws RSBException
	{
		// Process CRMv4 version.
		if( isCrm4 )
			getElementStartCRMV4( localName, name );
		else
			// Process CRM version 2011.
			getElementStartCRM2011( localName, name );
	}
	
	// Get end element for CRM version 2011.
	private void getElementEndCRM2011( String localName, String name, String text ) throws RSBException 
	{
		// An empty type, meaning a value element without a type attribute, is handled like the
		// simple types and takes its text directly from value.
		String elementName = localName.toLowerCase();
		
		// Get output for column
		if( currentType.equals("") || currentType.equals("bigint") ||
			currentType.equals("boolean") || currentType.equals("calendarrules") ||
			currentType.equals("datetime") || currentType.equals("decimal") ||
			currentType.equals("double") || currentType.equals("int") ||
			currentType.equals("managedproperty") || currentType.equals("memo") ||
			currentType.equals("partylist") || currentType.equals("string") || 
			currentType.equals("guid") || currentType.equals("virtual" )) 
		{
			// These types attribute value node store in 'value'.
			if( elementName.equals( valuePath ) )
			{
				context.setOutput( currentAttrName, text );
			}
		}
		else if( currentType.equals("money") ) 
		{
			if( elementName.equals( valueValuePath ) )
			{
				context.setOutput( currentAttrName, text );
			}	
		}
		else if( currentType.equals("optionsetvalue") )
		{
			// The map value is the output name. The formatted text is written under that name when
			// formattedvalues is parsed.
			if( elementName.equals( valueValuePath ) )
			{
				// The attribute name is stored to pick up its formatted value later.
				if( usePickList )
					pickListMap.put( currentAttrName, currentAttrName );
				else
					context.setOutput( currentAttrName, text );
			}	
		}
		else if( currentType.equals("entityreference") )
		{
			if( elementName.equals( valueIdPath ) )
			{
				context.setOutput( currentAttrName + IdSuffixKey, text );
			}
			else if( elementName.equals( valueLogicalNamePath ) )
			{
				context.setOutput( currentAttrName + LogicalNameSuffixKey, text );
			}
			else if( elementName.equals( valueNamePath ) )
			{
				context.setOutput( currentAttrName + NameSuffixKey, text );
			}
		}
		else if( currentType.equals( "entitycollection" ) )
		{
			// Get linked attribute key.
			if( elementName.equals( linkedAttributeKeyPath ) )
				linkedAttrKey = text.toLowerCase();	
						
			// linkedAttrKey is lowercased when read so that it compares against PartyIdKey.
			if( linkedAttrKey.equals( PartyIdKey ) && elementName.equals( linkedValueIdPath ) )
			{
				// Each party adds its text plus ValueSeparator, so every list ends with a
				// separator: ids A and B give "A" + sep + "B" + sep. The id, type and name lists
				// stay in step only if every party supplies all three.
				partyIds += text + ValueSeparator;
			}
			else if( linkedAttrKey.equals( PartyIdKey ) && elementName.equals( linkedValueLogicalNamePath ) )
			{
				partyTypes += text + ValueSeparator;
			}
			else if( linkedAttrKey.equals( PartyIdKey ) && elementName.equals( linkedValueNamePath ) )
			{
				partyNames += text + ValueSeparator;
			}
		}
		// Get linked attribute output value.
		else if( currentType.equals("aliasedvalue") )
		{
			// Each aliased value gets two output names. Entity "account" with attribute "name"
			// gives "account_name", and the key "a.name" gives "a-name".
			String aliasedAttrName = aliasEntityName + "_" + aliasAttributeName;
			String aliasedAttrNameDotted = StringUtils.replaceAllLiteral( currentAttrName, ".", "-" );
		
			// Both the direct value text and the nested value/value text are accepted. Empty text
			// writes nothing, so an outer element with empty text leaves an inner value in place.
			if( elementName.equals( aliasedValuePath ) || elementName.equals( aliasedValueValuePath ) )
			{
				if( !StringUtils.isEmpty( text ) ) 
				{					
					context.setOutput( aliasedAttrName, text );
					context.setOutput( aliasedAttrNameDotted, text );
				}
				
				// If this aliasedvalue is a picklist value and user want to get pick list value.
				if( aliasedType.equals( "optionsetvalue" ) && usePickList )
				{
			    	// Keyed by the hyphenated name so it matches the formatted key after that
			    	// key's dots are replaced below.
			    	pickListMap.put( aliasedAttrNameDotted, aliasedAttrName ); // The output name is stored to pick up the formatted value later
			    															   // when we encounter it in the "FormattedValues" part of the response
				}
			}
			else if( elementName.equals( entityLogicalNamePath ) )
			{
				aliasEntityName = text;
			}
			else if( elementName.equals( attributeLogicalNamePath ) )
			{
				aliasAttributeName = text;
			}
			else if( aliasedType.equals( "entityreference" ) )
			{
				if( elementName.equals( aliasedIdPath ) )
				{
					context.setOutput( aliasedAttrName + IdSuffixKey, text );
				}
				else if( elementName.equals( aliasedLogicalNamePath ) )
				{
					context.setOutput( aliasedAttrName + LogicalNameSuffixKey, text );
				}
				else if( elementName.equals( aliasedNamePath ) )
				{
					context.setOutput( aliasedAttrName + NameSuffixKey, text );
				}
			}								
		}
	
		// This runs after the type branches above. It relies on the key preceding the value in
		// each pair, so currentAttrName is set before the value is read.
		if( elementName.equals( keyPath ) ) 
		{
			// keep attribute name
			currentAttrName = text;
		}
		else if( elementName.equals( linkedAttributesPath ) )
		{
			linkedAttrKey = "";
		}
		else if( elementName.equals( attributePath ) ) 
		{
			// At attribute end, party lists are written for entitycollection. All per-attribute
			// state is then reset so nothing carries into the next attribute.
			if( currentType.equals( "entitycollection" ) )
			{
				context.setOutput( currentAttrName + IdsSuffixKey, partyIds );
				context.setOutput( currentAttrName + LogicalNamesSuffixKey, partyTypes );
				context.setOutput( currentAttrName + NamesSuffixKey, partyNames );
			}
			// Reset
			currentAttrName = "";
			currentType = "";
			partyIds = "";
			partyTypes = "";
			partyNames = "";
		}
		else if( elementName.equals ( entityPath ) ) 
		{
			// Formatted values are children of the entity and are consumed before this point. The
			// pick list map therefore lives for exactly one entity.
			firstEntityPending = false;			
			
			// Clear the pick list entries for the next item
			pickListMap.clear();
		}
		else if( elementName.equals( moreRecordsPath ) )
		{
			moreRecords = text.toLowerCase();
		}
		else if( elementName.equals( pagingCookiePath ) )
		{
			// Lowercased and XML-escaped before it is embedded in rows@next.
			pagingCookie = StringUtils.escapeXml( text.toLowerCase() );
		}
		else if( elementName.equals( EnvelopePathKey ) && !inEntities )
		{
			// Reaching the envelope end without an entities section means no usable result. An
			// error message set earlier is kept.
			if( StringUtils.isEmpty( parseErrorMessage ) )
				parseErrorMessage = "Cannot get the result from response xml.";
		}
		else if(    usePickList
		         && elementName.equals( formattedKeyPath ) 	// The formatted key is stored first, the formatted value follows
		       ) 
		{
			// keep attribute name
			currentAttrName = text;
		}
		else if(    usePickList
		         && elementName.equals( formattedValuePath ) 	// Then the formatted value is output for a stored pick list attribute
		   	   ) 
		{
			// The formatted key and value arrive as a pair. The key reuses currentAttrName, which
			// attribute end has already cleared. Dots are replaced by hyphens to match the keys
			// stored in pickListMap.
			String pickListKey = currentAttrName;
			pickListKey = StringUtils.replaceAllLiteral(pickListKey, ".", "-");
			if(   pickListMap.size() > 0
		         && pickListMap.containsKey( pickListKey )
		      ) 
		   {
				// The stored value is the output name: the attribute name for a plain option set,
				// or entity_attribute for an aliased one.
				String value = pickListMap.get(pickListKey).toString();
					if (!StringUtils.isEmpty( value )) {
						context.setOutput(value, text);
					}
			}
		}
	}
	
	// Get start element for CRM version 2011.
	private void getElementStartCRM2011( String localName, String name ) throws RSBException
	{
		String elementName = localName.toLowerCase();				
		
		//
		// Entered the entities section
		//
		if ( elementName.equals( entitiesPath ) )
		{
			inEntities = true;

		}
		else if( elementName.equals( valuePath ) )
		{
			// Get type
			int n = xmlParser.getAttributeCount();
			// The type comes from the element's type attribute. It is lowercased and passed
			// through removePrefix before the string comparisons made at element end.
			if( n > 0 )
			{					
				for( int j=0; j < n; j++ )
				{
					//
					// Get value type
					//
					if( xmlParser.getAttributeName( j ).toLowerCase().equals( "type" ) )
					{
						currentType = xmlParser.getAttributeValue( j ).toLowerCase();
						currentType = removePrefix( currentType );
					}
				}
			}
		}
		else if( elementName.equals( aliasedValuePath ) )
		{
			// Get type
			int n = xmlParser.getAttributeCount();
			if( n > 0 )
			{					
				for( int j=0; j < n; j++ )
				{
					//
					// Get value type
					//
					if( xmlParser.getAttributeName( j ).toLowerCase().equals( "type" ) )
					{
						aliasedType = xmlParser.getAttributeValue( j ).toLowerCase();
						aliasedType = removePrefix( aliasedType );
					}
				}
			}
		} 
		else if ( !firstEntityPending ) 
		{
			// This pushes the entity whose end was already seen. It happens only while no top is
			// set or fewer than top records have been counted.
			if (    ( elementName.equals( entityPath ) || elementName.equals(totalRecordCountPath) )
			     && ( maxRecords == -1 || maxRecords > recordCount ) 
			   ) 
			{
				recordCount = recordCount + 1;
	
				// recordCount is already incremented here. With top=3 and this the third record, 3
				// > 3 fails and no next-page value is set. moreRecords holds the last parsed
				// morerecords text, so only pushes after that element can carry rows@next.
				if (    moreRecords.equals("true" ) 
				     && ( ( maxRecords > recordCount ) || ( maxRecords == -1 ) ) ) 
				{
					// The format is records returned, next page number and cookie, separated by
					// CRLF. 50 records on page 1 with cookie C give "50\r\n2\r\nC".
					context.setOutput( "rows@next", recordCount + "\r\n" + ( pageNumber + 1 ) + "\r\n" + pagingCookie );
				}
	
				context.pushItem();
			}
		}
	}
	
	// Get end element for CRMV4.
	private void getElementEndCRMV4( String localName, String name, String text ) throws RSBException
	{
		// V4 works on the path below businessentity, and paging state comes from attributes of the
		// result element.
		if( localName.toLowerCase().startsWith( businessEntityPath ) )
		{				
			// Get value between <BusinessEntity> and </BusinessEntity>.
			if( localName.length() > businessEntityPath.length() )
			{
				// Skips the slash after businessentity:
				// ".../businessentity/to/activityparty/partyid" gives "to/activityparty/partyid".
				String subElementName = localName.substring( businessEntityPath.length() + 1, localName.length() );
				String[] s = null;
				// Append the special logical value.
				if( subElementName.contains( "/" ) )
				{
					s = subElementName.split( "/" );
					// Only field/activityparty/partyid collects ids; other nested elements are
					// ignored.
					if( s.length == 3 && s[1].toLowerCase().equals( "activityparty" ) && s[2].toLowerCase().equals( "partyid" ) )			
					{
						partyIds += text + ValueSeparator;
					}
				}
				else
				{
					// At the end of a direct child field, the output is written in party, lookup
					// or plain form. The flags and party values are then reset for the next field.
					if( isActivityParty )
					{
						context.setOutput( name + IdsSuffixKey, partyIds );
						context.setOutput( name + LogicalNamesSuffixKey, partyTypes );
						context.setOutput( name + NamesSuffixKey, partyNames );						
					}
					else if( isLookupParty )
					{
						context.setOutput( name + IdSuffixKey, text );
						context.setOutput( name + NameSuffixKey, partyName );
						context.setOutput( name + LogicalNameSuffixKey, partyType );
					}
					else
					{
						context.setOutput( name, text );
					}					
					
					isActivityParty = false;
					isLookupParty = false;
 					partyIds = "";
					partyTypes = "";
					partyNames = "";
					partyName = "";
					partyType = "";					
				}
			}
			else if( localName.length() == businessEntityPath.length() )
			{
				// V4 pushes at the end of each businessentity, unlike 2011, which pushes at the
				// start of the next entity.
				if( maxRecords == -1 || maxRecords > recordCount ) 
				{
					recordCount = recordCount + 1;
					
					if( moreRecords.equals("true" ) && ( ( maxRecords > recordCount ) || ( maxRecords == -1 ) ) ) 
					{
						context.setOutput( "rows@next", recordCount + "\r\n" + ( pageNumber + 1 ) + "\r\n" + pagingCookie );
					}
					
					context.pushItem();			
				}	
			}
		}		
	}
	
	// Get start element for CRMV4.
	private void getElementStartCRMV4( String localName, String name ) throws RSBException
	{
		String elementName = localName.toLowerCase();
		// Get more records and paging cookie.
		if( elementName.equals( resultBasePath ) )
		{		
			int n = xmlParser.getAttributeCount();
			for( int j=0; j < n; j++ )
			{
				// A morerecords value of "1" maps to "true"; any other value maps to "false".
				if( xmlParser.getAttributeName( j ).toLowerCase().equals( "morerecords" ) )
					moreRecords = xmlParser.getAttributeValue( j ).equals( "1" ) ? "true" : "false";
				else if( xmlParser.getAttributeName( j ).equals( "PagingCookie" ) )
					pagingCookie = xmlParser.getAttributeValue( j );
			}
		}
		else if( elementName.startsWith( businessEntityPath ) && localName.length() > businessEntityPath.length() )
		{
			// Check if is other sub-element.
			String subElementName = localName.substring( businessEntityPath.length() + 1, localName.length() );
			String[] s = null;
			if( subElementName.contains( "/" ) )
			{
				s = subElementName.split( "/" );

				
				// Get attribute of activity party.
				if( s.length == 3 && s[1].toLowerCase().equals( "activityparty" ) && s[2].toLowerCase().equals( "partyid" ) )
				{
					// The type and name attributes of each partyid are appended with a separator,
					// in step with the ids appended at element end.
					isActivityParty = true;
					int n = xmlParser.getAttributeCount();
					if( n > 0 )			
						for( int j=0; j < n; j++ )
						{
							if( xmlParser.getAttributeName( j ).toLowerCase().equals( "type" ) )
								partyTypes += xmlParser.getAttributeValue( j ) + ValueSeparator;
							else if( xmlParser.getAttributeName( j ).toLowerCase().equals( "name" ) )
								partyNames += xmlParser.getAttributeValue( j ) + ValueSeparator;
						}
				}
			}
			else
			{
				// Get metadata information for verify lookup field.
				String isLookUpType = "";
				// Lookup order is cache:<name>, then cache:<name> with the Id or Ids suffix, then
				// DescribeEntity. Once metadataCache is loaded it serves every later field, and
				// the cache inputs are no longer read.
				if( metadataCache == null )
				{
					// If any one input metadata as feed, use it without describe request.
					String metadata = context.getInput( "cache:" + name );
					if( StringUtils.isEmpty( metadata ) )
					{
						String metadataId = context.getInput( "cache:" + name + IdSuffixKey );
						String metadataIds = context.getInput( "cache:" + name + IdsSuffixKey );
						if( !StringUtils.isEmpty( metadataId ) )
							isLookUpType = metadataId;
						else if( !StringUtils.isEmpty( metadataIds ) )
							isLookUpType = metadataIds;
						else
						{						
							metadataCache = new DescribeEntity().getMetadataFromHashTable( context );
							isLookUpType = ( String ) metadataCache.get( name.toLowerCase() );
						}
					}
					else
						isLookUpType = metadata.toLowerCase();
				}
				else
					isLookUpType = ( String ) metadataCache.get( name.toLowerCase() );
				
				// If it is lookup control, get Id of party.
				if( !StringUtils.isEmpty( isLookUpType ) && 
					( isLookUpType.equals( "lookup" ) || isLookUpType.equals( "customer" ) || isLookUpType.equals( "owner" ) ) )
				{
					// Lookup, customer and owner fields output their id from the element text, and
					// their name and type from the attributes read below.
					isLookupParty = true;
				}
				
				int n = xmlParser.getAttributeCount();			
				if( n > 0 )			
					for( int j=0; j < n; j++ )
					{
						if( xmlParser.getAttributeName( j ).toLowerCase().equals( "type" ) )
						{
							partyType = xmlParser.getAttributeValue( j );
						}
						else if( xmlParser.getAttributeName( j ).toLowerCase().equals( "name" ) )
						{
							partyName = xmlParser.getAttributeValue( j );
						}
					}
			}
		}
	}
}
