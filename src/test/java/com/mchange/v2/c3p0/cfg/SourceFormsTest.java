/*
 * Runs one shared C3P0XmlPropertiesConfigSource against each identifier form and compares the
 * returned Properties with an expected set built by props. Log text is checked with warns.
 * Failures are sorted into absent sources, which throw FileNotFoundException or
 * OwnLogCarryingMissingFileException, and broken ones, which must throw a plain
 * ConfigParseException. The helpers are static so that SystemPropertyTest can import and reuse
 * them.
 */
package com.mchange.v2.c3p0.cfg;

import static com.mchange.v2.cfg.DelayedLogItem.Level.WARNING;
import static org.junit.jupiter.api.Assertions.*;

import com.mchange.v2.cfg.ConfigParseException;
import com.mchange.v2.cfg.DelayedLogItem;
import com.mchange.v2.cfg.OwnLogCarryingMissingFileException;
import com.mchange.v2.cfg.PropertiesConfigSource;

import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// the source forms, the XML mapping and the identifier checks, read with no System properties set
class SourceFormsTest
{
    static final C3P0XmlPropertiesConfigSource SOURCE = new C3P0XmlPropertiesConfigSource();

    /**
     * Only WARNING items count, and an empty fragment matches every warning, so warns(items, "")
     * asks whether any warning was logged at all.
     */
    static boolean warns( List<DelayedLogItem> items, String fragment )
    { return items.stream().anyMatch( i -> i.getLevel() == WARNING && i.getText().contains( fragment ) ); }

    static Properties props( String... lines ) throws Exception
    {
	Properties out = new Properties();
	// The lines are read in Properties format, so "c3p0.maxPoolSize=7" becomes key
	// c3p0.maxPoolSize with value 7, and assertEquals on two Properties then demands the exact
	// same key set with no extras.
	out.load( new StringReader( String.join( "\n", lines ) ) );
	return out;
    }

    // a broken source, not an absent one
    static void assertParseFailure( String identifier )
    {
	ConfigParseException e = assertThrows( ConfigParseException.class, () -> SOURCE.propertiesFromSource( identifier ) );
	// assertThrows also accepts subclasses, so an absent-source exception would pass the line
	// above; this rules it out.
	assertFalse( e instanceof OwnLogCarryingMissingFileException, identifier );
    }

    @Test
    void classloaderFormFoldsResourcesEarlierWinning() throws Exception
    {
	// The expected set has minPoolSize=1, which the file form of the same file does not give, so
	// more than one resource is read; maxPoolSize=7 is expected to win the clash, with a warning
	// naming the key in brackets.
	PropertiesConfigSource.Parse parse = SOURCE.propertiesFromSource( "c3p0-xml:/c3p0-config.xml" );
	assertEquals( props( "c3p0.maxPoolSize=7", "c3p0.initialPoolSize=2", "c3p0.minPoolSize=1" ), parse.getProperties() );
	assertTrue( warns( parse.getDelayedLogItems(), "[c3p0.maxPoolSize]" ) );

	// A resource that fails to parse is expected to be skipped with a warning naming it, giving
	// empty properties rather than an exception.
	parse = SOURCE.propertiesFromSource( "c3p0-xml:/broken-config.xml" );
	assertTrue( parse.getProperties().isEmpty() );
	assertTrue( warns( parse.getDelayedLogItems(), "broken-config.xml" ) );

	// A missing resource counts as absent, while an empty resource path, or a required= directive
	// on the classloader form, counts as broken.
	assertThrows( FileNotFoundException.class, () -> SOURCE.propertiesFromSource( "c3p0-xml:/no-such-config.xml" ) );
	assertParseFailure( "c3p0-xml:/" );
	assertParseFailure( "c3p0-xml:/c3p0-config.xml?required=true" );
    }

    @Test
    void fileFormReadsAFileAndTellsAbsentFromRequired( @TempDir Path dir ) throws Exception
    {
	Path file = Files.copy( Path.of( "src/test/resources/c3p0-config.xml" ), dir.resolve( "c.xml" ) );
	// rw-rw---- grants group write, so the user-only read below is expected to warn while the
	// plain read is not; setPosixFilePermissions throws UnsupportedOperationException on a file
	// system without POSIX permissions.
	Files.setPosixFilePermissions( file, PosixFilePermissions.fromString( "rw-rw----" ) );
	PropertiesConfigSource.Parse parse = SOURCE.propertiesFromSource( "c3p0-xml:file:" + file );
	assertEquals( props( "c3p0.maxPoolSize=7", "c3p0.initialPoolSize=2" ), parse.getProperties() );
	assertFalse( warns( parse.getDelayedLogItems(), "" ) );
	assertTrue( warns( SOURCE.propertiesFromSource( "c3p0-xml:file:" + file + "?permissions=user-only" ).getDelayedLogItems(), "" ) );

	// A missing file is absent by default and becomes broken once required=true is appended.
	String missing = "c3p0-xml:file:" + dir.resolve( "none.xml" );
	assertThrows( OwnLogCarryingMissingFileException.class, () -> SOURCE.propertiesFromSource( missing ) );
	assertParseFailure( missing + "?required=true" );
    }

    @Test
    void xmlScopesBecomeFlatKeys() throws Exception
    {
	PropertiesConfigSource.Parse parse = SOURCE.propertiesFromSource( "c3p0-xml:file:src/test/resources/mapping-config.xml" );
	// Expected mapping: top-level entries get the c3p0. prefix, named configs and user overrides
	// become nested c3p0.named-configs.<name>. and user-overrides.<user>. keys, and the named
	// config empty, which has no entries, still yields one key with a fixed value.
	assertEquals( props( "c3p0.maxPoolSize=10", "com.example.flag=on", "c3p0.user-overrides.bob.minPoolSize=1", "c3p0.extensions.a.b=x",
			     "c3p0.named-configs.app.minPoolSize=3", "c3p0.named-configs.app.maxPoolSize=9",
			     "c3p0.named-configs.app.user-overrides.alice.maxPoolSize=4",
			     "c3p0.named-configs.empty=com.mchange.v2.c3p0.cfg.potentiallyEmptyNamedScopeMarkerValue" ),
		      parse.getProperties() );
	List<DelayedLogItem> items = parse.getDelayedLogItems();
	assertTrue( warns( items, "'com.example.flag' appears in named config 'app'" ) );
	assertTrue( warns( items, "identifies its user with a 'name' attribute" ) );
	assertTrue( warns( items, "whose 'name' attribute contains" ) );
	assertTrue( warns( items, "1 of 3 'user-overrides'" ) );
    }

    /**
     * With no System property set, a DOCTYPE is expected to make the document broken;
     * SystemPropertyTest reads this same file with the permissive parser on.
     */
    @Test
    void doctypeIsRefusedByDefault()
    { assertParseFailure( "c3p0-xml:file:src/test/resources/entity-config.xml" ); }

    @Test
    void badIdentifiersAndDocumentsFail( @TempDir Path dir ) throws Exception
    {
	// The c3p0-xml prefix is expected to match regardless of case.
	assertEquals( "7", SOURCE.propertiesFromSource( "C3P0-XML:/c3p0-config.xml" ).getProperties().getProperty( "c3p0.maxPoolSize" ) );
	// An identifier without the prefix is rejected outright with IllegalArgumentException rather
	// than ConfigParseException.
	assertThrows( IllegalArgumentException.class, () -> SOURCE.propertiesFromSource( "file:src/test/resources/c3p0-config.xml" ) );
	assertParseFailure( "c3p0-xml:foo" );
	// Even a well-formed document, here just an empty <config/> root, is expected to be broken.
	assertParseFailure( "c3p0-xml:file:" + Files.writeString( dir.resolve( "root.xml" ), "<config/>" ) );
	// Unlike the classloader form, which only warned about a broken resource, the file form is
	// expected to throw for one.
	assertParseFailure( "c3p0-xml:file:src/test/second/broken-config.xml" );
    }

    @Test
    void sharedResourcesAreACopyWhoseXmlEntryReads() throws Exception
    {
	String[] resources = MLogC3P0SharedResources.get();
	String xml = Arrays.stream( resources ).filter( r -> r.startsWith( "c3p0-xml:/" ) ).findFirst().orElseThrow();
	// get() is expected to hand out a new array each call, so writing into one result must leave
	// the next unchanged.
	resources[0] = null;
	assertNotNull( MLogC3P0SharedResources.get()[0] );
	assertEquals( "7", SOURCE.propertiesFromSource( xml ).getProperties().getProperty( "c3p0.maxPoolSize" ) );
    }
}
