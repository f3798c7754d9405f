package com.mchange.v2.cfg;

import java.util.List;

// Stand-in for the outside package com.mchange.v2.cfg: marks a configuration source that is
// absent, not broken.
public class OwnLogCarryingMissingFileException extends ConfigParseException
{
    public OwnLogCarryingMissingFileException( String message, Throwable cause, List<DelayedLogItem> logItems )
    { super( message, cause, logItems ); }
}
