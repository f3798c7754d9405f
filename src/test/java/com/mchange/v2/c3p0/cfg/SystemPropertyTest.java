/*
 * Covers the prop form, c3p0-xml:prop:${name}, which reads whatever file or classloader resource a
 * System property names, and the switch that turns on the permissive parser. The static block runs
 * when the class loads, so the values are in place before any test reads configuration.
 */
package com.mchange.v2.c3p0.cfg;

import static com.mchange.v2.c3p0.cfg.SourceFormsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mchange.v2.cfg.OwnLogCarryingMissingFileException;
import com.mchange.v2.cfg.PropertiesConfigSource;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

// System properties are sealed at the first read, so they are set here before it, in a JVM of this class's own
class SystemPropertyTest
{
    static
    {
	// A bare path is read as a file and a classloader: value as a resource; only the latter is
	// expected to add minPoolSize=1.
	System.setProperty( "com.mchange.v2.c3p0.cfg.xml", "src/test/resources/c3p0-config.xml" );
	System.setProperty( "test.cfg.resource", "classloader:c3p0-config.xml" );
	// Needed so that entity-config.xml, broken under the default parser, reads with its entities
	// expanded.
	System.setProperty( "com.mchange.v2.c3p0.cfg.xml.usePermissiveParser", "true" );
    }

    @Test
    void propFormReadsTheFileOrResourceTheVarNames() throws Exception
    {
	String shared = Arrays.stream( MLogC3P0SharedResources.get() ).filter( r -> r.startsWith( "c3p0-xml:prop:" ) ).findFirst().orElseThrow();
	assertEquals( props( "c3p0.maxPoolSize=7", "c3p0.initialPoolSize=2" ), SOURCE.propertiesFromSource( shared ).getProperties() );
	// Spaces around the name inside ${ } are expected to be ignored.
	assertEquals( "1", SOURCE.propertiesFromSource( "c3p0-xml:prop:${ test.cfg.resource }" ).getProperties().getProperty( "c3p0.minPoolSize" ) );
	// A variable that is not set counts as absent, while a body without ${...}, or with an empty
	// name, counts as broken.
	assertThrows( OwnLogCarryingMissingFileException.class, () -> SOURCE.propertiesFromSource( "c3p0-xml:prop:${test.cfg.unset}" ) );
	assertParseFailure( "c3p0-xml:prop:x" );
	assertParseFailure( "c3p0-xml:prop:${ }" );
    }

    @Test
    void permissiveParserExpandsEntitiesWithAWarning() throws Exception
    {
	PropertiesConfigSource.Parse parse = SOURCE.propertiesFromSource( "c3p0-xml:file:src/test/resources/entity-config.xml" );
	assertEquals( "42", parse.getProperties().getProperty( "c3p0.maxPoolSize" ) );
	assertTrue( warns( parse.getDelayedLogItems(), "very permissively" ) );
    }
}
