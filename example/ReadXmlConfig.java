/*
 * Parses the identifier given as the first argument with a fresh C3P0XmlPropertiesConfigSource,
 * prints keys in sorted order, then the collected log items. On failure, any log items a
 * ConfigParseException carries are printed first; an absent source then prints one line and
 * returns normally, while anything else prints the exception and exits with status 1.
 */
import com.mchange.v2.c3p0.cfg.C3P0XmlPropertiesConfigSource;
import com.mchange.v2.cfg.ConfigParseException;
import com.mchange.v2.cfg.DelayedLogItem;
import com.mchange.v2.cfg.OwnLogCarryingMissingFileException;
import com.mchange.v2.cfg.PropertiesConfigSource;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

// Reads one c3p0-xml: identifier and prints its keys and log items.
public class ReadXmlConfig
{
    public static void main( String[] args )
    {
	try
	{
	    // With no argument, args[0] throws ArrayIndexOutOfBoundsException, which the catch below
	    // reports as failed with exit status 1.
	    PropertiesConfigSource.Parse parse = new C3P0XmlPropertiesConfigSource().propertiesFromSource( args[0] );
	    Properties props = parse.getProperties();
	    // Properties keeps no order, so the keys are copied into a TreeSet to print them
	    // alphabetically.
	    for ( String key : new TreeSet<>( props.stringPropertyNames() ) )
		System.out.println( key + "=" + props.getProperty( key ) );
	    print( parse.getDelayedLogItems() );
	}
	catch ( Exception e )
	{
	    if ( e instanceof ConfigParseException )
		print( ( (ConfigParseException) e ).getDelayedLogItems() );
	    if ( e instanceof FileNotFoundException || e instanceof OwnLogCarryingMissingFileException )
		System.out.println( "absent: " + e.getMessage() );
	    else
	    {
		System.out.println( "failed: " + e );
		System.exit( 1 );
	    }
	}
    }

    private static void print( List<DelayedLogItem> logItems )
    {
	for ( DelayedLogItem item : logItems )
	    System.out.println( item.getLevel() + ": " + item.getText() );
    }
}
