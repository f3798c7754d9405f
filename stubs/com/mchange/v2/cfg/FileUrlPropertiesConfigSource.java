package com.mchange.v2.cfg;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;

// Stand-in for the outside package com.mchange.v2.cfg: reads "file:<path>[?<directive>&<directive>]"
// identifiers, with directives required=true|false and permissions=user-only.
public final class FileUrlPropertiesConfigSource
{
    private static final String FILE_PFX = "file:";

    public static final class Resolved
    {
	public final Path    readPath;
	public final boolean requiredConfig;
	public final boolean enforceUserOnlyPermissions;

	Resolved( Path readPath, boolean requiredConfig, boolean enforceUserOnlyPermissions )
	{
	    this.readPath                   = readPath;
	    this.requiredConfig             = requiredConfig;
	    this.enforceUserOnlyPermissions = enforceUserOnlyPermissions;
	}
    }

    public static boolean isFileUrlIdentifier( String identifier )
    { return identifier.toLowerCase().startsWith( FILE_PFX ); }

    public static Resolved resolve( PropertiesConfigSource source, String fileUrl, List<DelayedLogItem> logItems )
    {
	String body = fileUrl.substring( FILE_PFX.length() );
	String query = null;
	int q = body.indexOf( '?' );
	if ( q >= 0 )
	{
	    query = body.substring( q + 1 );
	    body  = body.substring( 0, q );
	}
	// an empty authority, as in "file:///a.xml", names no host and is dropped
	if ( body.startsWith( "///" ) )
	    body = body.substring( 2 );

	boolean required = false;
	boolean userOnly = false;
	if ( query != null )
	{
	    for ( String directive : query.split( "&" ) )
	    {
		String d = directive.trim();
		if ( "required=true".equalsIgnoreCase( d ) )
		    required = true;
		else if ( "required=false".equalsIgnoreCase( d ) )
		    required = false;
		else if ( "permissions=user-only".equalsIgnoreCase( d ) )
		    userOnly = true;
		else if ( d.length() > 0 )
		    logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
						      sourceName( source ) + ": unknown directive '" + d + "' in '" + fileUrl + "' is ignored. " +
						      "Known are 'required=true|false' and 'permissions=user-only'." ) );
	    }
	}
	return new Resolved( Paths.get( body ), required, userOnly );
    }

    public static void warnIfRemovableByOthers( String identifier, Path readPath, boolean requiredConfig, List<DelayedLogItem> logItems )
    {
	Path abs = readPath.toAbsolutePath();
	try
	{
	    if ( writableByOthers( abs ) || ( abs.getParent() != null && writableByOthers( abs.getParent() ) ) )
		logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING,
						  "'" + identifier + "' asks for user-only permissions, but '" + abs + "' or its directory can be changed or removed by " +
						  "users other than its owner. This configuration is " + ( requiredConfig ? "required." : "not required." ) ) );
	}
	catch ( UnsupportedOperationException | IOException e )
	{
	    // no POSIX permissions on this file system, so there is nothing to check
	}
    }

    private static boolean writableByOthers( Path p ) throws IOException
    {
	Set<PosixFilePermission> perms = Files.getPosixFilePermissions( p );
	return perms.contains( PosixFilePermission.GROUP_WRITE ) || perms.contains( PosixFilePermission.OTHERS_WRITE );
    }

    public static ConfigParseException exceptionIndicatingFileNotFound( PropertiesConfigSource source, String fileUrl, boolean requiredConfig,
									FileNotFoundException cause, List<DelayedLogItem> logItems )
    {
	if ( requiredConfig )
	{
	    String msg = sourceName( source ) + ": required configuration file '" + fileUrl + "' was not found.";
	    logItems.add( new DelayedLogItem( DelayedLogItem.Level.WARNING, msg, cause ) );
	    return new ConfigParseException( msg, cause, logItems );
	}
	else
	{
	    String msg = sourceName( source ) + ": configuration file '" + fileUrl + "' was not found, and is treated as absent.";
	    logItems.add( new DelayedLogItem( DelayedLogItem.Level.FINE, msg, cause ) );
	    return new OwnLogCarryingMissingFileException( msg, cause, logItems );
	}
    }

    private static String sourceName( PropertiesConfigSource source )
    { return source.getClass().getSimpleName(); }

    private FileUrlPropertiesConfigSource()
    {}
}
