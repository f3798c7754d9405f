/*
 * Holds a fixed, ordered array of configuration source identifiers, covering properties resources,
 * a hocon: entry, both c3p0-xml: forms, the classpath root and sealed System properties; get()
 * returns a clone so the shared array is never handed out.
 */
package com.mchange.v2.c3p0.cfg;

// the shared, ordered list of configuration resources
final class MLogC3P0SharedResources
{
    private static final String[] RESOURCES = { 
	"/com/mchange/v2/log/default-mchange-log.properties",
	"/mchange-commons.properties",
	"/mchange-log.properties",
	"/c3p0-default.properties",
	"hocon:/reference,/application,/c3p0,/",
	"/c3p0.properties",
	"c3p0-xml:/c3p0-config.xml",
	"c3p0-xml:prop:${com.mchange.v2.c3p0.cfg.xml}",
	"/",
	"SEALED_SYSTEM_PROPERTIES"
    };

    public static String[] get()
    { return RESOURCES.clone(); }

    private MLogC3P0SharedResources()
    {}
}
