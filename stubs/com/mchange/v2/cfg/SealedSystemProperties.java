package com.mchange.v2.cfg;

import java.util.List;
import java.util.Properties;

// Stand-in for the outside package com.mchange.v2.cfg: the System properties as they stood at
// the first read in this JVM, so later changes to them are not seen.
public final class SealedSystemProperties
{
    private static MultiPropertiesConfig sealed;

    public static synchronized MultiPropertiesConfig initGet( List<DelayedLogItem> logItems )
    {
	if ( sealed == null )
	{
	    Properties snapshot = new Properties();
	    snapshot.putAll( System.getProperties() );
	    sealed = snapshot::getProperty;
	    logItems.add( new DelayedLogItem( DelayedLogItem.Level.FINE, "System properties sealed; later changes to them are not seen by configuration." ) );
	}
	return sealed;
    }

    private SealedSystemProperties()
    {}
}
