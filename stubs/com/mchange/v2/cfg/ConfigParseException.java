package com.mchange.v2.cfg;

import java.util.List;

// Stand-in for the outside package com.mchange.v2.cfg: a failed configuration source, carrying
// the messages logged while it was read.
public class ConfigParseException extends Exception
{
    private final List<DelayedLogItem> logItems;

    public ConfigParseException( String message, Throwable cause, List<DelayedLogItem> logItems )
    {
	super( message, cause );
	this.logItems = logItems;
    }

    public List<DelayedLogItem> getDelayedLogItems()
    { return logItems; }
}
