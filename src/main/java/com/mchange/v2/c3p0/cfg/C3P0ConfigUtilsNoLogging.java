/*
 * Offers one static, non-logging test of whether any dot-separated part of a key name is exactly a
 * scope marker; the private constructor prevents instances.
 */
package com.mchange.v2.c3p0.cfg;

// configuration helpers that log nothing, so they can run before logging is set up
final class C3P0ConfigUtilsNoLogging
{
    private static final String[] MARKERS = { "named-configs", "user-overrides", "extensions" };

    /**
     * True when one of the dot-separated parts of the name is a marker that flat keys use to
     * mark scopes, so "a.extensions" is true and "my-extensions" is false.
     */
    public static boolean nameContainsMarkers( String name )
    {
	// The limit -1 keeps empty parts, so "a..extensions." gives a, empty, extensions, empty and is
	// true; an empty name gives one empty part and false.
	for ( String part : name.split( "\\.", -1 ) )
	{
	    for ( String marker : MARKERS )
	    {
		if ( marker.equals( part ) )
		    return true;
	    }
	}
	return false;
    }

    private C3P0ConfigUtilsNoLogging()
    {}
}
