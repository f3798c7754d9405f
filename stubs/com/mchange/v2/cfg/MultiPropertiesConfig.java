package com.mchange.v2.cfg;

// Stand-in for the outside package com.mchange.v2.cfg: read access to a set of configuration properties.
public interface MultiPropertiesConfig
{
    String getProperty( String key );
}
