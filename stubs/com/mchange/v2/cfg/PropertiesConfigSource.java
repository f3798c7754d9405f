package com.mchange.v2.cfg;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;

// Stand-in for the outside package com.mchange.v2.cfg: a source of flat configuration Properties.
public interface PropertiesConfigSource
{
    Parse propertiesFromSource( String identifier ) throws FileNotFoundException, Exception;

    public static class Parse
    {
	private final Properties           properties;
	private final List<DelayedLogItem> logItems;

	public Parse( Properties properties, List<DelayedLogItem> logItems )
	{
	    this.properties = properties;
	    this.logItems   = logItems;
	}

	public Properties getProperties()
	{ return properties; }

	public List<DelayedLogItem> getDelayedLogItems()
	{ return logItems; }
    }
}
