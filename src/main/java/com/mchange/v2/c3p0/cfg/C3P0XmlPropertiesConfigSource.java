/*
 * Reads c3p0 XML configuration named by a 'c3p0-xml:' identifier and flattens it into a Properties
 * object, which is returned in a Parse together with deferred log items. propertiesFromSource
 * chooses one of three locators: a file URL, a 'prop:${var}' indirection through sealed System
 * properties, or a classloader resource path. Each locator ends in parse, which builds a DOM with
 * a restricted parser unless permissive parsing has been switched on. parse checks the root
 * element and warns about misplaced elements, then hands each default-config and named-config
 * element to readScope, which writes keys under 'c3p0.' or 'c3p0.named-configs.<name>.', with
 * user-overrides and extensions segments. A single logItems list is threaded through every call,
 * so warnings build up and travel with the result or with the thrown exception.
 */
package com.mchange.v2.c3p0.cfg;

import com.mchange.v1.xml.DomParseUtils;
import com.mchange.v2.cfg.ConfigParseException;
import com.mchange.v2.cfg.DelayedLogItem;
import com.mchange.v2.cfg.FileUrlPropertiesConfigSource;
import com.mchange.v2.cfg.MultiPropertiesConfig;
import com.mchange.v2.cfg.OwnLogCarryingMissingFileException;
import com.mchange.v2.cfg.PropertiesConfigSource;
import com.mchange.v2.cfg.SealedSystemProperties;
import com.mchange.v2.cfg.VetoableConfig;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The class has no instance fields; every method works only on its arguments and the logItems list
 * it is given.
 */
public final class C3P0XmlPropertiesConfigSource implements PropertiesConfigSource, VetoableConfig
{
    /**
     * isC3P0XmlIdentifier matches this prefix case-insensitively, and the prefix is later stripped
     * by length, so 'C3P0-XML:/a.xml' also yields the body '/a.xml'.
     */
    private static final String      C3P0_XML_SCHEME = "c3p0-xml:";

    /**
     * Both keys are read from sealed System properties in usePermissiveParser. Only the first one
     * changes how parsing is done; the second only triggers a warning.
     */
    private static final String      PERMISSIVE_PARSER_KEY = "com.mchange.v2.c3p0.cfg.xml.usePermissiveParser";
    private static final String   EXPAND_ENTITY_REFS_KEY = "com.mchange.v2.c3p0.cfg.xml.expandEntityReferences";

    private static final String ROOT_TAG           = "c3p0-config";
    private static final String DEFAULT_CONFIG_TAG = "default-config";
    private static final String NAMED_CONFIG_TAG   = "named-config";
    private static final String USER_OVERRIDES_TAG = "user-overrides";
    private static final String EXTENSIONS_TAG     = "extensions";
    private static final String PROPERTY_TAG       = "property";

    /**
     * This is the key prefix for the default scope, and readScope builds every other scope's keys
     * on top of it, e.g. 'c3p0.named-configs.<name>.'.
     */
    private static final String C3P0_PART = "c3p0";
    private static final String C3P0_PFX  = C3P0_PART + '.';

    private static final String PROP_SUBSCHEME = "prop:";

    private static final String PROPERTY_REF_OPEN    = "${";
    private static final String PROPERTY_REF_CLOSE   = "}";

    /**
     * A prop: variable's value is tested against this prefix case-insensitively, to send it to the
     * classloader instead of the file system.
     */
    private static final String CLASSLOADER_PFX = "classloader:";

    /**
     * toLowerCase is called directly on the argument, so a null identifier throws
     * NullPointerException here.
     */
    public static boolean isC3P0XmlIdentifier( String identifier )
    { return identifier.toLowerCase().startsWith( C3P0_XML_SCHEME ); }

    /**
     * Dispatches on what follows the scheme. File URLs are tested first, then 'prop:'
     * (case-insensitively), then a leading '/'. For example, 'c3p0-xml:/c3p0-config.xml' gives the
     * body '/c3p0-config.xml' and goes down the classloader path. Anything else is a parse
     * failure.
     */
    public Parse propertiesFromSource( String identifier ) throws FileNotFoundException, Exception
    {
	if ( !isC3P0XmlIdentifier( identifier ) )
	    throw new IllegalArgumentException( "C3P0XmlPropertiesConfigSource accepts only identifiers beginning with 'c3p0-xml:', found " + identifier );

	// Warnings are not logged here. They travel inside the returned Parse or inside the thrown
	// exception.
	List<DelayedLogItem> logItems = new ArrayList<>();

	// strip the c3p0-xml: scheme
	String idBody = identifier.substring( C3P0_XML_SCHEME.length() );

        // permissive parsing (doctypes, entity references, inclusions) is a hard opt-in via
        // System property com.mchange.v2.c3p0.cfg.xml.usePermissiveParser; otherwise the parser is hardened.
	 final boolean usePermissiveParser = usePermissiveParser( identifier, logItems );

	// The permissive flag is decided once per identifier, before dispatch, so every document read
	// for this identifier uses the same parser settings.
	if ( FileUrlPropertiesConfigSource.isFileUrlIdentifier( idBody ) )
	    return fromFileUrl( identifier, idBody, usePermissiveParser, logItems );
	else if ( idBody.toLowerCase().startsWith( PROP_SUBSCHEME ) )
	    return fromPropUrl( identifier, idBody, usePermissiveParser, logItems );
        else if ( idBody.startsWith( "/" ) )
            return fromClassloaderResources( identifier, idBody, usePermissiveParser, logItems );
	else
            throw parseFailure( identifier,
                                "what follows 'c3p0-xml:' must be either a classloader resource path beginning '/' or a file URL beginning 'file:', found '" + idBody + "'",
                                null,
                                logItems );
    }

    /**
     * Accepts only the exact form 'prop:${name}'. The variable's value then sends the read to the
     * classloader or to the file system, while the original identifier is kept for messages.
     */
    private Parse fromPropUrl( String identifier, String idBody, boolean usePermissiveParser, List<DelayedLogItem> logItems ) throws Exception
    {
	String propBody = idBody.substring( PROP_SUBSCHEME.length() );

	// startsWith and endsWith are applied to the untrimmed body, so any whitespace outside the
	// braces makes this test fail.
	if ( propBody.startsWith( PROPERTY_REF_OPEN ) && propBody.endsWith( PROPERTY_REF_CLOSE ) )
	{
	    // Whitespace inside the braces is trimmed, so 'prop:${ a.b }' looks up 'a.b'. For
	    // 'prop:${}' or 'prop:${  }' the name comes out empty and goes to the error branch.
	    String varName = propBody.substring( PROPERTY_REF_OPEN.length(), propBody.length() - PROPERTY_REF_CLOSE.length() ).trim();

	    if ( varName.length() > 0 )
	    {
		// Only sealed System properties are consulted to resolve the variable.
		MultiPropertiesConfig sysProps = SealedSystemProperties.initGet( logItems );
		String value = sysProps.getProperty( varName );

		if ( value != null )
		{
		    // A value such as 'classloader:cfg/c3p0.xml' becomes the resource path
		    // '/cfg/c3p0.xml'. The slash is added because fromClassloaderResources expects a
		    // leading slash and strips it.
		    if ( value.toLowerCase().startsWith( CLASSLOADER_PFX ) )
                    {
                        String rsrcPath = value.substring( CLASSLOADER_PFX.length() );
                        if (!rsrcPath.startsWith("/"))
                            rsrcPath = "/" + rsrcPath;
                        return fromClassloaderResources( identifier, rsrcPath, usePermissiveParser, logItems );
                    }
                    else
                    {
                        // Any other value is treated as a file path and prefixed, so
                        // '/etc/c3p0-config.xml' becomes 'file:/etc/c3p0-config.xml' before it is
                        // passed to fromFileUrl.
                        return fromFileUrl( identifier, "file:" + value, usePermissiveParser, logItems );
                    }
		}
		else
		{
		    // An unset variable counts as an absent source, not a malformed one. notFound logs at
		    // FINE and throws a missing-file exception, unlike the parseFailure branches.
		    throw notFound( "c3p0-xml:prop:${<some-var-name>} resource paths locate resources via the sealed System property value associated with the var. " +
			     "Found var '" + varName + "' which has no associated sealed System property value and so cannot be resolved, is treated as absent.",
                             null,
                             logItems );
		}
	    }
	    else
	    {
		throw parseFailure( identifier, "what follows 'c3p0-xml:prop:' must be ${<some-var-name>}, no <some-var-name> found", null, logItems );
	    }
	}
	else
	{
	    throw parseFailure( identifier, "what follows 'c3p0-xml:prop:' must be " +
				PROPERTY_REF_OPEN + "<some-var-name>" + PROPERTY_REF_CLOSE + ", with no whitespace before or after (although whitespace is tolerated before or after <some-var-name> within the curly braces)", null, logItems );
	}
    }

    /**
     * Resolving the file URL is delegated to FileUrlPropertiesConfigSource.resolve. This method
     * only reads and parses resolved.readPath, then applies the permission check the resolution
     * asks for.
     */
    private Parse fromFileUrl( String identifier, String idBody, boolean usePermissiveParser, List<DelayedLogItem> logItems ) throws Exception
    {
        final FileUrlPropertiesConfigSource.Resolved resolved = FileUrlPropertiesConfigSource.resolve( this, idBody, logItems );

	try
	{
	    Properties props;
	    // try-with-resources closes the stream before the permission check runs, whether parse
	    // returns or throws.
	    try ( InputStream is = new BufferedInputStream( new FileInputStream( resolved.readPath.toFile() ) ) )
	    {
		props = parse( is, identifier, resolved.readPath.toString(), usePermissiveParser, logItems );
	    }
            // The permission check runs only after a successful parse, and only when the resolved
            // form asks for user-only permissions.
            if (resolved.enforceUserOnlyPermissions)
                FileUrlPropertiesConfigSource.warnIfRemovableByOthers(identifier, resolved.readPath, resolved.requiredConfig, logItems);
	    return new Parse( props, logItems );
	}
        catch ( FileNotFoundException e )
        {
            // The exception built here depends on resolved.requiredConfig and is chosen by the
            // shared file-URL helper.
            throw FileUrlPropertiesConfigSource.exceptionIndicatingFileNotFound( this, idBody, resolved.requiredConfig, e, logItems );
        }
    }

    /**
     * Reads every resource visible at the path through this class's classloader and merges them
     * into one Properties, so several copies of the same resource name can each contribute keys.
     */
    private PropertiesConfigSource.Parse fromClassloaderResources( String identifier,
                                                                   String rsrcPath,
                                                                   boolean usePermissiveParser,
                                                                   List<DelayedLogItem> logItems ) throws Exception
    {
        // This is checked before the slash is stripped, because '/' would otherwise leave an empty
        // load path.
        if ("/".equals(rsrcPath))
            throw parseFailure( identifier, "'c3p0-xml:/' names no resource", null, logItems );

        // A '?' is rejected outright rather than passed on, because classloader lookup would treat
        // it as part of the name.
        if (rsrcPath.indexOf('?') >= 0)
            throw parseFailure( identifier,
                                "the classloader-resource form takes no query string. A '?' here would be read as part of the resource path, and the resource would simply not be found. Use the 'file:' form if you need 'required=' or 'permissions=' directives",
                                null,
                                logItems );

        // classLoader.getResources(...) requires a path relative to the classloader root; strip the leading '/'
        String loadPath = rsrcPath.substring(1);
        // getResources returns URLs in the classloader's search order, and that order sets the
        // priority used below.
        List<URL> urls = Collections.list( C3P0XmlPropertiesConfigSource.class.getClassLoader().getResources( loadPath ) );
	int sz = urls.size();
        // This is thrown directly rather than through notFound, so nothing is added to logItems in
        // this case.
        if (sz == 0)
            throw new FileNotFoundException( String.format( "No c3p0 XML configuration could be loaded from classloader resource path '%s'.", rsrcPath ) );

        // rather than using a single resource as sole config source, we fold all the resources together,
        // with lower-numbered (as ordered via getResources()) overriding higher.
        // if any particular resource fails to parse, we skip it, but log the failure.
        Properties props = new Properties();
        // Iterates from last to first so that earlier URLs are applied later and win. With three
        // URLs, index 2 is put first, then 1, then 0, and index 0's values survive any key
        // collision.
        for (int i = sz; --i >= 0; )
        {
            URL url = urls.get(i);
            try
            {
                Properties urlProps;
                try ( InputStream is = new BufferedInputStream( url.openStream() ) )
                {
                    // A failure inside parse has already logged its own WARNING through
                    // parseFailure before the catch below adds a second one.
                    urlProps = parse( is, identifier, url.toString(), usePermissiveParser, logItems );
                }
                // Keys already in props came from resources later in the list, so this
                // intersection is exactly the set of keys this resource is about to override.
                Set<String> overlap = new HashSet<>( urlProps.stringPropertyNames() );
                overlap.retainAll( props.keySet() );
                if (overlap.size() > 0)
                {
                    logItems.add( new DelayedLogItem ( DelayedLogItem.Level.WARNING,
                                                       "Resource '" + url + "' overrides the following keys " +
                                                       overlap + " defined in a resource later, and therefore lower priority, in list " +
                                                       urls + "." ) );
                }
                props.putAll( urlProps );
            }
            catch ( ConfigParseException e )
            {
                    // Only ConfigParseException is caught, so a malformed document is skipped. An
                    // IOException from openStream is not caught and ends the whole read.
                    logItems.add( new DelayedLogItem ( DelayedLogItem.Level.WARNING,
                                                       "Could not parse c3p0 XML configuration from '" + url + "'. It contributes nothing; any other resources at '" +
                                                       rsrcPath + "' are still read.",
                                                       e ) );
            }           
        }
        // If every resource failed to parse, the result is an empty Properties with the warnings
        // attached.
        return new Parse( props, logItems );
    }

    /**
     * A fresh factory is created on each call, so the hardening choice is applied anew for every
     * document and never carries over between documents.
     */
    private Properties parse( InputStream is, String identifier, String fileShortname, boolean usePermissiveParser, List<DelayedLogItem> logItems ) throws Exception
    {
	Properties out = new Properties();

	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Hardening must happen before newDocumentBuilder, because a builder takes the factory's
        // settings at the moment it is created.
        if ( ! usePermissiveParser )
           harden( dbf, identifier, logItems );
        
	Document doc;

	try									         //parse the xml document from the InputStream
	{
	    // Any exception from building or parsing, whether a configuration or an XML error, becomes
	    // a ConfigParseException with the original exception as its cause.
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    doc = db.parse( is );
	}
	catch ( Exception e )
	{ throw parseFailure( identifier, "'" + fileShortname + "' could not be parsed as XML", e, logItems ); }

	Element root = doc.getDocumentElement();

	String rootTag = root.getTagName();

	// The tag name is compared exactly, so a root element with a namespace prefix or different
	// letter case is rejected.
	if ( ! ROOT_TAG.equals( rootTag ) )
	{
            throw parseFailure( identifier, "the root element of '" + fileShortname + "' should be '" + ROOT_TAG + "', found '" + rootTag + "'", null, logItems );
	}

	// This only adds warnings. Misplaced elements are never read, because the lookups below take
	// immediate children only.
	warnOnMisplacedElements( root, fileShortname, logItems );

	NodeList defaultConfigNl = DomParseUtils.immediateChildElementsByTagName( root, DEFAULT_CONFIG_TAG );
	// Several default-config elements all write the same 'c3p0.' keys, so each later setProperty
	// overwrites the value from an earlier element.
	if (defaultConfigNl.getLength() > 1)
	{
	    logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
					      "'" + fileShortname + "' contains " + defaultConfigNl.getLength() + " '" + DEFAULT_CONFIG_TAG + "' elements. Expected at most one. They are merged in document order, later winning." ));
	}
	for ( int i = 0, len = defaultConfigNl.getLength(); i < len; ++i )
	    readScope( (Element) defaultConfigNl.item( i ), null, out, identifier, fileShortname, logItems );

	NodeList namedConfigNl = DomParseUtils.immediateChildElementsByTagName( root, NAMED_CONFIG_TAG );
	// Names already read are tracked only so that repeats can be warned about. A repeated name is
	// still read, and it overwrites any matching keys.
	Set<String> seen = new HashSet<>();
	for ( int i = 0, len = namedConfigNl.getLength(); i < len; ++i )
        {
	    Element e = (Element) namedConfigNl.item( i );
	    String name = attr( e, "name" );

            if ( name == null )
            {
                logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
                                                  "In '" + fileShortname + "', a '" + NAMED_CONFIG_TAG + "' element has no 'name' attribute. A named config without a name cannot be referred to, so it is ignored." ));
            }
            else if ( C3P0ConfigUtilsNoLogging.nameContainsMarkers( name ) )
            {
                logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
                                                  "In '" + fileShortname + "', a '" + NAMED_CONFIG_TAG + "' element whose 'name' attribute contains '" +
                                                  "named-configs', '" + USER_OVERRIDES_TAG + "', or '" + EXTENSIONS_TAG + "' as dot-separated elements. Names including these tokens are unsupported and will be ignored." ));
            }
            else
            {
                // we allow (overriding) repeats, but warn
                if ( !seen.add( name ) )
                {
                    logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
                                                      "In '" + fileShortname + "', '" + NAMED_CONFIG_TAG + "' name '" + name + "' appears more than once. They are merged in document order, later winning." ));
                }

                readScope( e, name, out, identifier, fileShortname, logItems );
            }
        }

	return out;
    }

    /**
     * Writes one scope's settings into out, processing property, user-overrides and extensions
     * children in that order. A name of 'pool1' gives the prefix 'c3p0.named-configs.pool1.', and
     * the marker 'c3p0.named-configs.pool1' stands for the scope itself.
     */
    private void readScope( Element scopeElem, String name, Properties out, String identifier, String fileShortname, List<DelayedLogItem> logItems )
    {
        // name == null implies this is the default scope
        String marker;
        String chunk;
        if ( name == null )
        {
            marker = C3P0_PART;
            chunk  = C3P0_PFX;
        }
        else
        {
            marker = C3P0_PFX + "named-configs" + '.' + name;
            chunk  = marker + '.';
        }
	
        // Only immediate children are read. Anything nested deeper is ignored here and is reported
        // by warnOnMisplacedElements.
        NodeList propertyNl      = DomParseUtils.immediateChildElementsByTagName( scopeElem, PROPERTY_TAG );
	NodeList userOverridesNl = DomParseUtils.immediateChildElementsByTagName( scopeElem, USER_OVERRIDES_TAG );
	NodeList extensionsNl    = DomParseUtils.immediateChildElementsByTagName( scopeElem, EXTENSIONS_TAG );
	int propertyNlLen      = propertyNl.getLength();
	int userOverridesNlLen = userOverridesNl.getLength();
	int extensionsNlLen    = extensionsNl.getLength();

        // tracks whether anything at all was written for this scope, so an empty named scope can still be marked
        boolean scopeApparentlyEmpty = true;
       
	// process direct property elements
	for ( int i = 0; i < propertyNlLen; ++i )
	{
	    Element pe = (Element) propertyNl.item( i );
	    String pname = attr( pe, "name" );
            if (pname != null)
            {
                String propName;
                if (name == null) // we are configuring the global scope
                {
                    // In the default scope a dotted name is stored unchanged. 'maxPoolSize'
                    // becomes 'c3p0.maxPoolSize', while 'c3p0.maxPoolSize' and 'com.example.flag'
                    // are kept exactly as written.
                    propName = pname.indexOf( '.' ) >= 0 ? pname : C3P0_PFX + pname;
                }
                else // we are configuring a named scope
                {
                    // In a named scope, both 'maxPoolSize' and 'c3p0.maxPoolSize' become
                    // 'c3p0.named-configs.<name>.maxPoolSize'.
                    String poolPropName = asPoolPropertyName( pname );
                    if ( poolPropName == null )
                    {
                        // a fully-qualified property has no meaning in a named scope, so warn and drop it
                        warnUnusableInScope( pname, "named config '" + name + "'", fileShortname, logItems );
                        continue;
                    }
                    else
                    {
                        propName = chunk + poolPropName;
                    }
                }

                // The element's text becomes the value. A repeated name within the same scope
                // overwrites the earlier value.
                out.setProperty( propName, DomParseUtils.allText(pe, true) );
                scopeApparentlyEmpty = false;
            }
            else
                warnNamelessProperty( fileShortname, logItems );
	}

	// process direct user override elements
	for ( int i = 0; i < userOverridesNlLen; ++i )
	{
	    Element uoe = (Element) userOverridesNl.item( i );
	    String user = attr( uoe, "user" );

            // we accept 'name' in place of 'user', but prefer user
            if (user == null)
            {
                user = attr( uoe, "name" );
                if (user != null)
                    logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
                                                      "In '" + fileShortname + "', a '" + USER_OVERRIDES_TAG + "' element identifies " +
                                                      "its user with a 'name' attribute. This is accepted, but 'user' is the documented and " +
                                                      "preferred spelling. (An error in c3p0's documentation, since corrected, showed 'name'.)" ) );
            }
           
	    if ( user == null )
		logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
						  "In '" + fileShortname + "', a '" + USER_OVERRIDES_TAG + "' element has neither a 'user' nor a 'name' attribute. There is no user for it to override, so it is ignored." ));
	    else
	    {
                // extensions are config-wide, not per-user, so they are not parsed beneath a user override
                if ( DomParseUtils.immediateChildElementsByTagName( uoe, EXTENSIONS_TAG ).getLength() > 0 )
                {
                    logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
                                                      "In '" + fileShortname + "', an '" + EXTENSIONS_TAG + "' element appears beneath a '" +
                                                      USER_OVERRIDES_TAG + "' for user '" + user + "'. Extensions are per-config, not per-user, so " +
                                                      "these are not parsed. Move them directly beneath the enclosing config element." ));
                }
                                
		// For user 'bob' this gives 'c3p0.user-overrides.bob.' in the default scope, and
		// 'c3p0.named-configs.pool1.user-overrides.bob.' in named scope 'pool1'.
		String userChunk = chunk + USER_OVERRIDES_TAG + '.' + user + '.';
		NodeList ueNl = DomParseUtils.immediateChildElementsByTagName( uoe, PROPERTY_TAG );
		for ( int j = 0, ueNlLen = ueNl.getLength(); j < ueNlLen; ++j )
		{
		    Element ue = (Element) ueNl.item( j );
		    String uename = attr( ue, "name" );
		    if (uename != null)
                    {
                        // The same qualification rule as for named-scope properties applies, so
                        // 'c3p0.a.b' is dropped here too, even inside the default scope.
                        String poolPropName = asPoolPropertyName( uename );
                        if ( poolPropName == null )
                        {
                            // a fully-qualified property has no meaning in a user override, so warn and drop it
                            warnUnusableInScope( uename, "a user override for '" + user + "'", fileShortname, logItems );
                        }
                        else
                        {
                            out.setProperty( userChunk + poolPropName, DomParseUtils.allText( ue, true ) );
                            scopeApparentlyEmpty = false;
                        }
                    }
                    else
                        warnNamelessProperty( fileShortname, logItems );
		}
	    }
	}

	// process extensions elements
	for ( int i = 0; i < extensionsNlLen; ++i )
	{
	    Element ee = (Element) extensionsNl.item( i );
	    NodeList extNl = DomParseUtils.immediateChildElementsByTagName( ee, PROPERTY_TAG );
	    for ( int j = 0, extNlLen = extNl.getLength(); j < extNlLen; ++j )
	    {
		Element ext = (Element) extNl.item( j );
		String extName = attr( ext, "name" );
                if (extName != null)
                {
                    // Extension names are not qualified or checked, so a name of 'a.b' gives the
                    // key '<chunk>extensions.a.b'.
                    out.setProperty( chunk + EXTENSIONS_TAG + '.' + extName, DomParseUtils.allText(ext, true) );
                    scopeApparentlyEmpty = false;
                }
                else
                    warnNamelessProperty( fileShortname, logItems );
	    }
	}

	// keep track of potentially empty named scopes
        if ( name != null && scopeApparentlyEmpty )
        {
            // Without this key, a named-config with no usable settings would add nothing at all to
            // out. The key is the scope prefix without its trailing dot, and the default scope
            // never gets one.
            out.setProperty( marker, "com.mchange.v2.c3p0.cfg.potentiallyEmptyNamedScopeMarkerValue" );
        }
    }

    // returns the pool property name for a property name appearing inside a named-config or user-override
    // scope, or null if the name cannot be used there. an unqualified name (no dot) is returned as is, and
    // a 'c3p0.'-prefixed name with no further dot is returned with that prefix stripped.
    private static String asPoolPropertyName( String pname )
    {
        // For example, 'maxPoolSize' is returned unchanged, 'c3p0.maxPoolSize' gives
        // 'maxPoolSize', and both 'c3p0.a.b' and 'com.example.x' give null.
        if ( pname.indexOf('.') < 0 )  //no qualifier... a pool propname directly
            return pname;

        // exactly one segment after 'c3p0.'
        if ( pname.startsWith( C3P0_PFX ) && pname.indexOf('.', C3P0_PFX.length()) < 0 )
            return pname.substring( C3P0_PFX.length() );

        // anything else with dots in it cannot be honored in this scope
        return null;
    }

    /**
     * scopeDesc is spliced into the message as it stands, so callers pass a phrase such as "named
     * config 'pool1'".
     */
    private static void warnUnusableInScope( String pname, String scopeDesc, String fileShortname, List<DelayedLogItem> logItems )
    {
        logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
                                          "In '" + fileShortname + "', property '" + pname + "' appears in " + scopeDesc +
                                          ", where only c3p0's own pool properties have meaning. A fully-qualified property " +
                                          "is read globally, with no DataSource in hand, so it cannot be scoped this way. It is ignored. " +
                                          "(To set it globally, move it to the '" + DEFAULT_CONFIG_TAG + "' element.)" ));
    }

    private static void warnNamelessProperty( String fileShortname, List<DelayedLogItem> logItems )
    {
        logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
                                          "In '" + fileShortname + "', a '" + PROPERTY_TAG + "' element has no 'name' attribute, and is ignored." ));
    }

    /**
     * Counts how many of each tag sit where they are allowed, then compares that with the tag's
     * total count under root. The difference is the number misplaced. user-overrides are allowed
     * beneath a config element, and extensions are counted there and also beneath user-overrides,
     * which readScope warns about on its own.
     */
    private static void warnOnMisplacedElements( Element root, String fileShortname, List<DelayedLogItem> logItems )
    {
	List<Element> directChildren = new ArrayList<>();

	addAll( directChildren, DomParseUtils.immediateChildElementsByTagName( root, DEFAULT_CONFIG_TAG ) );
	addAll( directChildren, DomParseUtils.immediateChildElementsByTagName( root, NAMED_CONFIG_TAG   ) );

        int userOverridesDeclared = 0;
        int extensionsDeclared = 0;
	for ( Element e : directChildren )
        {
            NodeList userOverridesNl = DomParseUtils.immediateChildElementsByTagName( e, USER_OVERRIDES_TAG );
            userOverridesDeclared += userOverridesNl.getLength();
            extensionsDeclared += DomParseUtils.immediateChildElementsByTagName( e, EXTENSIONS_TAG ).getLength();

            // extensions beneath a user override are counted here; they are warned about separately in readScope
            for (int i = 0, len = userOverridesNl.getLength(); i < len; ++i)
                extensionsDeclared += DomParseUtils.immediateChildElementsByTagName( (Element) userOverridesNl.item(i), EXTENSIONS_TAG ).getLength();
        }                
                
        String configLevelMsg = "directly beneath '" + ROOT_TAG + "'";
        String userOrExtensionsMsg = "directly beneath a '" + DEFAULT_CONFIG_TAG + "' or '" + NAMED_CONFIG_TAG + "' element";

	// For the two config tags, the allowed count is their immediate-child count under root. A
	// default-config nested inside a named-config therefore counts as misplaced.
	warnIfMisplaced( root, DEFAULT_CONFIG_TAG, DomParseUtils.immediateChildElementsByTagName( root, DEFAULT_CONFIG_TAG ).getLength(), configLevelMsg, fileShortname, logItems );
	warnIfMisplaced( root, NAMED_CONFIG_TAG,   DomParseUtils.immediateChildElementsByTagName( root, NAMED_CONFIG_TAG   ).getLength(), configLevelMsg, fileShortname, logItems );
	warnIfMisplaced( root, USER_OVERRIDES_TAG, userOverridesDeclared, userOrExtensionsMsg, fileShortname, logItems );	
	warnIfMisplaced( root, EXTENSIONS_TAG,     extensionsDeclared,    userOrExtensionsMsg, fileShortname, logItems );
    }
    private static void addAll( List<Element> list, NodeList nl )
    {
	for ( int i = 0, len = nl.getLength(); i < len; ++i )
	    list.add( (Element) nl.item(i) );
    }
    /**
     * getElementsByTagName searches all descendants of root. With 3 user-overrides in the tree but
     * only 2 beneath config elements, this reports '1 of 3'. Every allowed element is also a
     * descendant, so actual is never below expected.
     */
    private static void warnIfMisplaced( Element root, String tagName, int expected, String where, String fileShortname, List<DelayedLogItem> logItems )
    {
	int actual = root.getElementsByTagName( tagName ).getLength();
	if (actual > expected) // more in the whole tree than in the expected places
 	    logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
					      "In '" + fileShortname + "', " + (actual - expected) + " of " + actual + " '" + tagName + "' element(s) are not " + where + ", and so contribute no configuration. Check the nesting." ));
    }    

    // returns null for a missing or empty attribute
    private static String attr( Element e, String attrName )
    {
        // A DOM Element returns an empty string for an absent attribute, so this single length
        // test covers both cases.
        String out = e.getAttribute( attrName );
        if ( out == null || out.length() == 0 )
            return null;
        else
            return out;
    }


    /*
     * Parsing is restricted unless System property
     * com.mchange.v2.c3p0.cfg.xml.usePermissiveParser is set to true.
     * 
     * com.mchange.v2.c3p0.cfg.xml.expandEntityReferences is NOT honored for
     * parsing C3P0 XML documents; if set, a warning is logged.
     */
    private static boolean usePermissiveParser( String identifier, List<DelayedLogItem> logItems )
    {
	MultiPropertiesConfig sProps = SealedSystemProperties.initGet( logItems );

	// Only whether this property is present matters. Its value is echoed in the warning but never
	// affects the result.
	String expandEntityReferences = sProps.getProperty( EXPAND_ENTITY_REFS_KEY );
	if ( expandEntityReferences != null )
	{
	    logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
		 "System property '" + EXPAND_ENTITY_REFS_KEY + "' is set, to '" + expandEntityReferences + "'. " +
		 "It is NOT honored for '" + C3P0_XML_SCHEME + "' configuration sources, which parse with entity references disabled regardless. " +
		 "If you intend to permit them, set '" + PERMISSIVE_PARSER_KEY + "' to true instead -- and see CVE-2018-20433 for what that permits."
		      ) );
	}

	String val = sProps.getProperty( PERMISSIVE_PARSER_KEY );
	if ( val == null )
	    return false; // not set -> not permissive
	else
	{
            // The value is trimmed and compared case-insensitively, so ' TRUE ' means true. A
            // value like 'yes' or '1' is warned about and treated as false.
            String trimmed = val.trim();
            boolean out;
	    if ("true".equalsIgnoreCase(trimmed))
                out = true;
            else if ("false".equalsIgnoreCase( trimmed ))
                out = false;
            else
            {
                logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
                                                  "Found uninterpretable value for System property '" +
                                                  PERMISSIVE_PARSER_KEY + "', '" + val +
                                                  "'. Expected 'true' or 'false'. Treating it as false, so parsing remains " +
                                                  "restricted." ) );
                return false;
            }

            // This runs on each propertiesFromSource call, so the warning repeats for every
            // identifier read while the flag is on.
            if (out)
	    {
		logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
		      "System property '" + PERMISSIVE_PARSER_KEY + "' is set to 'true', so '" + identifier + "' will be parsed very permissively: " +
		      "entity references will be resolved, and doctypes and XML inclusions permitted. " +
		      "THIS MAY BE A SECURITY HAZARD. Be sure you understand your XML configuration, including the full transitive closure of entity references and inclusions. " +
		      "See CVE-2018-20433, https://nvd.nist.gov/vuln/detail/CVE-2018-20433 / " +
                      "See also https://github.com/OWASP/CheatSheetSeries/blob/master/cheatsheets/XML_External_Entity_Prevention_Cheat_Sheet.md" ) );
	    }

            return out;
	}
    }

    /*
     * Restricts the parser as far as the implementation supports: no doctypes, no external
     * entities or DTDs, no inclusions, no entity expansion. Unsupported features are logged at FINE.
     */
    private static void harden( DocumentBuilderFactory dbf, String identifier, List<DelayedLogItem> logItems )
    {
	// turn off DTDs (which also blocks entity refs and includes)
	String disallowFeature = "http://apache.org/xml/features/disallow-doctype-decl";
	// Only this feature's failure is raised to WARNING. Failures of the other settings below are
	// logged at FINE inside attemptSetFeature.
	if ( !attemptSetFeature( dbf, disallowFeature, true, logItems ) )
	{
	    logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING, "Could not disable DOCTYPE declarations " +
			  "in the XML parser while reading '" + identifier + "'. This is the restriction that prevents " +
			  "external entity and entity expansion attacks against XML configuration. " +
			  "Other restrictions remain in force, but if you do not control this file, treat it as untrusted."));
	}

	// no external entities or external DTDs
	attemptSetFeature( dbf, "http://xml.org/sax/features/external-general-entities", false, logItems );
	attemptSetFeature( dbf, "http://xml.org/sax/features/external-parameter-entities", false, logItems );
	attemptSetFeature( dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false, logItems );

	// Each attempt is independent: an unsupported feature is skipped and the remaining settings
	// are still applied.
	attemptSetFeature( dbf, "http://javax.xml.XMLConstants/feature/secure-processing", true, logItems );

	// no inclusions for insecure c3p0 XML
	dbf.setXIncludeAware( false );

	// no explicit expansions required
	dbf.setExpandEntityReferences( false );

	attemptSetAttribute( dbf, XMLConstants.ACCESS_EXTERNAL_DTD, "", logItems ); //empty string means no access to external DTD
	attemptSetAttribute( dbf, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "", logItems ); //empty string means no access to external Schema
    } 
    /**
     * Returns whether the factory accepted the feature. Only ParserConfigurationException, the one
     * exception setFeature declares, is caught.
     */
    private static boolean attemptSetFeature( DocumentBuilderFactory dbf, String featureId, boolean value, List<DelayedLogItem> logItems )
    {
	try
	{
	    dbf.setFeature( featureId, value );
	    return true;
	}
	catch ( ParserConfigurationException pce )
	{
	    logItems.add( new DelayedLogItem( DelayedLogItem.Level.FINE, "Attempted but failed to set presumably unsupported feature '" + featureId + "' to " + value + "." ));
	    return false;
	}
    }
    /**
     * Any exception is caught, because setAttribute signals an unsupported attribute with the
     * unchecked IllegalArgumentException.
     */
    private static boolean attemptSetAttribute( DocumentBuilderFactory dbf, String attributeId, Object value, List<DelayedLogItem> logItems )
    {
	try
	{
	    dbf.setAttribute( attributeId, value );
	    return true;
	}
	catch ( Exception e )
	{
	    logItems.add( new DelayedLogItem( DelayedLogItem.Level.FINE, "Attempted but failed to set presumably unsupported attribute '" + attributeId + "' to " + value + "." ));
	    return false;
	}
    }

    /**
     * Logs at WARNING and returns the exception rather than throwing it, so callers write 'throw
     * parseFailure(...)'. The exception carries the same logItems, this entry included. Messages
     * take the form "Could not read c3p0 XML configuration for identifier '<id>': <details>.".
     */
    private static ConfigParseException parseFailure( String identifier, String details, Throwable cause, List<DelayedLogItem> logItems )
    {
        final String msg = "Could not read c3p0 XML configuration for identifier '" + identifier + "': " + details + '.';
        logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING, msg, cause ) );
        return new ConfigParseException( msg, cause, logItems );
    }

    /**
     * A missing configuration source is ordinary, so it is logged only at FINE.
     */
    private static ConfigParseException notFound( String msg, Throwable cause, List<DelayedLogItem> logItems )
    {
        // The returned exception has a missing-file type, so it can be told apart from a parse
        // failure by its type. Its message gets no identifier prefix, unlike parseFailure.
        logItems.add( new DelayedLogItem( DelayedLogItem.Level.FINE, msg, cause ) );
        return new OwnLogCarryingMissingFileException( msg, cause, logItems );
    }
}
