/*
 * Writes an Atom XML feed in pieces. The first call to writeItem, writeFooter or writeError emits
 * the XML declaration and the opening feed element, and headerWritten ensures this happens once.
 * Every namespace prefix declared on the root is recorded in prefixDeclarations, and XmlWriter
 * reuses that table when rendering the feed metadata and each entry. currentOperation is set only
 * by the public writeHeader(RequestContext), so that method must run before the first write for
 * the operation's info XML to appear. Each write is flushed to the output stream at once.
 */
package LanveZa;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

public class AtomFeedWriter implements JsonSink
{
	/**
	 * Text not yet written out; flushBuffer replaces it with an empty buffer after every flush.
	 */
	private StringBuffer buffer;
	private boolean headerWritten;
	private PropertyBag feedProps;
	private NamespaceInfo nsMap;
	private Operation currentOperation;
	/**
	 * Maps each prefix already declared on the root to its full xmlns declaration text; a present
	 * key tells writeHeader and writeNamespaces not to declare that prefix again.
	 */
	private Hashtable prefixDeclarations;
	
	/**
	 * When null, flushBuffer falls back to the request's output stream; if both are null the
	 * buffered text is dropped.
	 */
	public OutputStream output;

	public boolean autoFlush;
	
	public static final int ERROR_STATUS = 501;
	public static final String GENERATOR_NAME = "Vendor - http://www.vendor.example";	
	public static final String ATOM_CONTENT_TYPE = "application/atom+xml";

	public AtomFeedWriter ()
	{
		this.buffer =  new StringBuffer();
		this.headerWritten = false;
		this.feedProps = null;
		this.output = null;
		this.autoFlush = true;
		this.nsMap = new NamespaceInfo();
		this.prefixDeclarations = new Hashtable();
		this.currentOperation = null;
	}

	/**
	 * Builds the root start tag with the fixed declarations, adds declarations for feedProps' own
	 * namespaces and for prefixes used in the keys of feedProps and props, closes the tag, then
	 * appends operation info and either the feed properties or a default generator element.
	 */
	private void writeHeader( RequestContext request, PropertyBag props )	
	{
		headerWritten = true;

		buffer.append( ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") );
		buffer.append( ("<feed xmlns=\"http://www.w3.org/2005/Atom\" ") );
		buffer.append( ("xmlns:rsb=\"http://www.vendor.example/ns?RsbOps/v2/\" ") );
		buffer.append( ("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ") );
		prefixDeclarations.put( "rsb", "xmlns:rsb=\"http://www.vendor.example/ns?RsbOps/v2/\"" );
		buffer.append( ("xmlns:x=\"http://www.vendor.example/ns?RsbOps/v2/anonymous/\" ") );
		prefixDeclarations.put( "x", "xmlns:x=\"http://www.vendor.example/ns?RsbOps/v2/anonymous/\"" );
		
		// rsb, x and dc are all recorded before the property bags are scanned, so a bag that uses
		// one of these prefixes does not add a duplicate attribute to feed.
		prefixDeclarations.put( "dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"" );
		
		// Once feedProps is set it is kept across calls, so only the first request's input item is
		// ever used.
		if ( request != null && feedProps == null )
			feedProps = request.getInputItem();

		if ( feedProps != null )
		{
			feedProps.trySetAttribute( "rss:generator", RsbUtils.xmlEscape( GENERATOR_NAME ));

			Hashtable atts = feedProps.getNamespaces();
			Enumeration e = atts.keys();
	
			while ( e.hasMoreElements() )
			{
				String prefix = (String) e.nextElement();
				String uri = (String) atts.get( prefix );
				nsMap.addNamespace( prefix, uri );
	
				if ( prefixDeclarations.get( prefix ) == null )
				{
					// The declaration text is read from nsMap right after addNamespace, so these
					// two calls must stay in this order.
					String nsDecl = nsMap.declaration;
					prefixDeclarations.put( prefix, nsDecl );
					buffer.append( " " + nsDecl );
				}
			}
			
			writeNamespaces( feedProps );
		}

		if ( props != null )
		{
			writeNamespaces( props );
		}
		
		// Closes the feed start tag; every namespace declaration must be appended before this
		// point.
		buffer.append( ( ">" ) );		
		if ( currentOperation != null )
			buffer.append( ( currentOperation.getInfoXml() ) );

		if ( feedProps != null )
		{
            XmlWriter feedPropsWriter = new XmlWriter( prefixDeclarations, true, feedProps );	
			feedPropsWriter.atomStyle = true;
			feedPropsWriter.wrapElement = false;
			buffer.append( ( feedPropsWriter.render() ) );
		}//end if
		else
		{
            buffer.append( ( "<generator uri=\"http://www.vendor.example\" version=\"v2\">"+ RsbUtils.xmlEscape( GENERATOR_NAME ) + "</generator>" ) );	
		}
	}

	/**
	 * Declares on the root each prefix found in props' keys (the text before the first colon) that
	 * is not yet declared. It uses the bag's URI for the prefix, or the anonymous default URI when
	 * there is none. Keys with no colon only make sure x is declared. For example, "dc:title" adds
	 * nothing because dc is already declared, while "foo:bar" with no URI adds xmlns:foo with the
	 * default URI.
	 */
	private void writeNamespaces( PropertyBag props )
	{
		Vector keys = props.matchKeys( null, false );

		for ( int i = 0; i < keys.size(); i++ )
		{
			String fullName = (String) keys.elementAt( i );
			int sep;
			if ( ( sep = fullName.indexOf( ":" ) ) != -1 )
			{
				String prefix = fullName.substring( 0, sep );

				// Keys with the rss prefix never produce a declaration.
				if ( prefix.equals( "rss" ) )
					continue;

				if ( prefixDeclarations.get( prefix ) == null )
				{
					String uri = props.getNamespaceUri( prefix );
					if ( uri != null )
					{
						nsMap.addNamespace( prefix, uri );
						String nsDecl = nsMap.declaration;
						prefixDeclarations.put( prefix, nsDecl );
						buffer.append( " " + nsDecl );
					}
					else
					{
						final String defaultUri = "http://www.vendor.example/ns?RsbOps/v2/anonymous/";
						String nsDecl = "xmlns:" + prefix + "=\"" + defaultUri + "\"";
						prefixDeclarations.put( prefix, nsDecl );
						buffer.append( " " + nsDecl );
					}
				}
			}
			else
			{
				// anonymous namespace
				if ( prefixDeclarations.get( "x" ) == null )
				{
					final String defaultUri = "http://www.vendor.example/ns?RsbOps/v2/anonymous/";
					String nsDecl = "xmlns:x=\"" + defaultUri + "\"";
					prefixDeclarations.put( "x", nsDecl );
					buffer.append( " " + nsDecl );
				}// end if
			}// end if
		}// end for loop
	}// end method

	/**
	 * On the first call the entry itself takes part in namespace discovery for the root. Each
	 * entry is then rendered and flushed at once, so output grows by one entry per call.
	 */
	public void writeItem( RequestContext request, PropertyBag entry ) throws RSBException
	{
		if ( !headerWritten )
		{
			writeHeader( request, entry );
			headerWritten = true;
		}
		
		buffer.append( renderEntry( entry ) );
		
		flushBuffer( request );
	}

	/**
	 * Entries share prefixDeclarations with the header, so XmlWriter sees the same prefixes that
	 * the root declares.
	 */
	protected String renderEntry( PropertyBag entry )
	{
		XmlWriter entryWriter = new XmlWriter( prefixDeclarations, false, entry );
		entryWriter.atomStyle = true;
		return entryWriter.render();
	}


	/**
	 * If nothing has been written yet, this emits the header alone, so an empty feed still opens
	 * and closes.
	 */
	public void writeFooter( RequestContext request ) throws RSBException
	{
		if ( !headerWritten ) 
		{
			writeHeader( request, (PropertyBag) null );
			headerWritten = true;
		}
		
		buffer.append( ("</feed>\n") );
	
		flushBuffer( request );
	}

	/**
	 * Converts the buffer to bytes with Base64.toBytes, writes and flushes them to output or the
	 * request's stream, and then starts a new buffer. Any failure is rethrown as an RSBException
	 * that carries the cause's message.
	 */
	private void flushBuffer( RequestContext request ) throws RSBException
	{
		try
		{
            OutputStream osw = this.output;
			byte[] output = Base64.toBytes(buffer.toString());

			if ( osw == null && request.outputStream != null ) 
				osw = request.outputStream;

			if ( osw != null )
			{
				osw.write( output );				
				osw.flush();
			}
			
			buffer = new StringBuffer();
		}
		catch( Exception error ) 
		{
			throw new RSBException( "rsb:atom_repsonse", "Unable to write an ATOM feed to the response stream." +
							 "The write failed because of the following error." + CodedException.messageOf( error ) );
		}
	}

	/**
	 * Before any header, the error message is copied into the feed title and description so it
	 * appears as feed metadata. The code and message elements are then appended, and the feed
	 * element is left open for writeFooter to close.
	 */
	public void writeError( RequestContext request, RSBException error ) throws RSBException
	{
		// Concatenating with "" turns a null message into the text "null", so xmlEscape always
		// gets a string.
		String errorMessage = "" + error.getMessage();

		if ( !headerWritten ) 
		{
			final boolean setStatusCode = false;

			ServiceContext ctx = ContextHolder.current();
			if ( ctx != null && setStatusCode ) 
			{
				try 
				{
					ctx.getResponse().sendError( ERROR_STATUS, errorMessage );
				} 
				catch ( Exception e ) 
				{
					// best effort
				}
			}

			if (request != null && feedProps == null)
				feedProps = request.getInputItem();
				
			if ( feedProps != null ) 
			{
				// These are set on the bag taken from the request, before writeHeader renders it.
				feedProps.setAttribute( "rss:title", "Error code: " + error.getMessage() );
				feedProps.setAttribute( "rss:description", "Error : " + error.getMessage() );
			}
			writeHeader( request, (PropertyBag) null );
			headerWritten = true;
		}

		buffer.append( ("<rsb:ecode>" + RsbUtils.xmlEscape( error.getCode() ) + "</rsb:ecode>") );
		buffer.append( ("<rsb:emessage>" + RsbUtils.xmlEscape( errorMessage ) + "</rsb:emessage>") );

		flushBuffer( request );
	}

	/**
	 * Writes nothing; it only chooses feedProps and currentOperation. The operation comes from the
	 * top of the scope stack when the stack is non-empty, and otherwise from the _opname value
	 * looked up in the settings. request must be non-null, and in the else branch feedProps must
	 * be non-null.
	 */
	public void writeHeader( RequestContext request ) throws RSBException
	{
		if ( feedProps == null )
			feedProps = request.getInputItem();

		if ( request.scope.stack.size() > 0 )
		{
			ScriptNode scope = (ScriptNode) request.scope.stack.peek();
			if ( scope != null )
				currentOperation = scope.getOperation();
		}
		else
		{
			String opName = feedProps.getFirstValue( "_opname", false );
			if ( opName != null )
				currentOperation = (Operation) request.settings.operations.get( opName );
		}
	}

};
