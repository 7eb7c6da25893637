/*
 * Checks Main end to end against a MySQL server: each test defines tables in both schemas, fills
 * rows, runs Main.main with a JSON config, then reads the target schema back and inspects the
 * captured output. createSchemas drops and recreates both schemas through the connection in c
 * before each test, and dropSchemas clears them again afterwards. config builds the JSON from the
 * login that setting supplies, run captures System.out and System.err into out and err, and rows
 * flattens a query result for exact comparison.
 */
package base.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Runs Main as its command line does, against two schemas on the local server, sync_test_src and
 * sync_test_dst, made afresh for each test.
 */
public class SyncTest
{
	private static final String host = setting ( "host", "localhost" );
	private static final String user = setting ( "user", "sync" );
	private static final String password = setting ( "password", "sync" );
	
	/**
	 * Opened with no default schema, so every statement in the tests names its schema.
	 */
	private Connection c;
	private String out;
	private String err;
	
	// a system property such as sync.test.host, else an environment variable such as SYNC_TEST_HOST
	private static String setting ( String name, String fallback )
	{
		String env = System.getenv ( "SYNC_TEST_" + name.toUpperCase() );
		
		return System.getProperty ( "sync.test." + name, env != null ? env : fallback );
	}
	
	@Before
	public void createSchemas() throws Exception
	{
		c = DriverManager.getConnection ( "jdbc:mysql://" + host + "/", user, password );
		// Dropping first clears schemas left behind when an earlier run stopped before its After
		// step.
		dropSchemas();
		c.createStatement().execute ( "create database sync_test_src" );
		c.createStatement().execute ( "create database sync_test_dst" );
	}
	
	@After
	public void dropSchemas() throws Exception
	{
		c.createStatement().execute ( "drop database if exists sync_test_src" );
		c.createStatement().execute ( "drop database if exists sync_test_dst" );
	}
	
	// creates the same table in both schemas
	private void create ( String table ) throws Exception
	{
		// table is the rest of a create statement, e.g. "item ( id int primary key )", so both
		// schemas get identical columns.
		c.createStatement().execute ( "create table sync_test_src." + table );
		c.createStatement().execute ( "create table sync_test_dst." + table );
	}
	
	private void insert ( String table, Object... values ) throws Exception
	{
		// One placeholder per value, e.g. three values give values(?,?,?); table must name its
		// schema, since the connection has none.
		PreparedStatement p = c.prepareStatement ( "insert into " + table + " values(?" + ",?".repeat ( values.length - 1 ) + ")" );
		
		for ( int i = 0; i < values.length; i++ )
		{
			p.setObject ( i + 1, values [ i ] );
		}
		
		p.execute();
	}
	
	// each row as its values joined with "|", one row a line
	private String rows ( String sql ) throws Exception
	{
		ResultSet r = c.createStatement().executeQuery ( sql );
		StringBuilder b = new StringBuilder();
		
		while ( r.next() )
		{
			for ( int i = 1; i <= r.getMetaData().getColumnCount(); i++ )
			{
				// getString gives null for SQL NULL, and append writes it as "null", which the
				// expected strings match.
				b.append ( i > 1 ? "|" : "" ).append ( r.getString ( i ) );
			}
			
			// Every row ends in a newline, so one row holding 1 reads "1\n" and no rows read as
			// the empty string.
			b.append ( "\n" );
		}
		
		return b.toString();
	}
	
	private String config ( String rest )
	{
		String login = "\"host\": \"" + host + "\", \"user\": \"" + user + "\", \"password\": \"" + password + "\"";
		
		// rest goes after the target object, so it must start with a comma; an empty rest leaves
		// just the two connections.
		return "{ \"source\": { \"schema\": \"sync_test_src\", " + login + " }, \"target\": { \"schema\": \"sync_test_dst\", " + login + " }" + rest + " }";
	}
	
	private void run ( String... args ) throws Exception
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		
		System.setOut ( new PrintStream ( o, true ) );
		System.setErr ( new PrintStream ( e, true ) );
		
		// The finally block restores the real streams and keeps the captured text even when main
		// throws, as with a missing config file.
		try
		{
			Main.main ( args );
		}
		finally
		{
			System.setOut ( stdout );
			System.setErr ( stderr );
			out = o.toString();
			err = e.toString();
		}
	}
	
	@Test
	public void syncInsertsUpdatesAndDeletesByKey() throws Exception
	{
		create ( "item ( id int primary key, name varchar(50), closing_date datetime, update_date_time datetime, update_username varchar(20) )" );
		
		String t1 = "2020-01-01 10:00:00";
		String t2 = "2021-01-01 10:00:00";
		
		// Against the target, row 1 differs only in update_date_time, row 2 also in
		// update_username, row 3 in name and closing_date; row 4 is source-only, row 5
		// target-only.
		insert ( "sync_test_src.item", 1, "same", null, t1, "u" );
		insert ( "sync_test_src.item", 2, "same", null, t1, "u" );
		insert ( "sync_test_src.item", 3, "it's \"q\" \\", null, t1, "u" );
		insert ( "sync_test_src.item", 4, "new", null, t1, "u" );
		insert ( "sync_test_dst.item", 1, "same", null, t2, "u" );
		insert ( "sync_test_dst.item", 2, "same", null, t2, "v" );
		insert ( "sync_test_dst.item", 3, "old", t1, t1, "u" );
		insert ( "sync_test_dst.item", 5, "gone", null, t1, "u" );
		
		// This test passes the config as a file path; the others pass the JSON text itself.
		File file = File.createTempFile ( "sync", ".json" );
		file.deleteOnExit();
		Files.writeString ( file.toPath(), config ( "" ) + "\n" );
		
		run ( file.getPath() );
		
		// only update_date_time, or it and update_username, differ in rows 1 and 2: they stay
		assertEquals ( "1|same|null|" + t2 + "|u\n2|same|null|" + t2 + "|v\n3|it's \"q\" \\|0000-00-00 00:00:00|" + t1 + "|u\n4|new|null|" + t1 + "|u\n",
			rows ( "select id, name, cast(closing_date as char), cast(update_date_time as char), update_username from sync_test_dst.item order by id" ) );
		assertTrue ( out, out.contains ( "update item set name=?, closing_date=? where id=?" ) );
		assertTrue ( out, out.contains ( "delete from item where id=?" ) );
	}
	
	@Test
	public void skipLeavesTableUntouchedWhateverItsCase() throws Exception
	{
		create ( "skipped ( id int primary key )" );
		create ( "synced ( id int primary key )" );
		insert ( "sync_test_src.skipped", 1 );
		insert ( "sync_test_src.synced", 1 );
		
		run ( config ( ", \"skip\": [ \"other\", \"SKIPPED\" ]" ) );
		
		assertTrue ( out, out.contains ( "Tables to skip: other,SKIPPED" ) );
		assertEquals ( "", rows ( "select id from sync_test_dst.skipped" ) );
		assertEquals ( "1\n", rows ( "select id from sync_test_dst.synced" ) );
	}
	
	@Test
	public void tableFilterLimitsRowsOnBothSides() throws Exception
	{
		create ( "item ( id int primary key, name varchar(10) )" );
		insert ( "sync_test_src.item", 1, "a" );
		insert ( "sync_test_src.item", 11, "b" );
		insert ( "sync_test_src.item", 12, "c" );
		insert ( "sync_test_dst.item", 2, "d" );
		insert ( "sync_test_dst.item", 12, "e" );
		insert ( "sync_test_dst.item", 13, "f" );
		
		run ( config ( ", \"table_filter\": { \"item\": \"id < 10\" }" ) );
		
		// With id < 10 the source offers only row 1, so target row 2 is deleted, while rows 12 and
		// 13 lie outside the filter and keep their values, e.g. 12 stays "e" not "c".
		assertEquals ( "1|a\n12|e\n13|f\n", rows ( "select id, name from sync_test_dst.item order by id" ) );
	}
	
	@Test
	public void primaryKeyHintsKeyTablesWithoutOneAndReportRepeats() throws Exception
	{
		create ( "hinted ( code varchar(10), val int )" );
		create ( "bare ( val int )" );
		insert ( "sync_test_src.hinted", "a", 1 );
		insert ( "sync_test_src.hinted", "b", 2 );
		// A repeated row: with code as key, target a becomes 1, c goes, and the second b shows on
		// error output as a delete with limit 1.
		insert ( "sync_test_src.hinted", "b", 2 );
		insert ( "sync_test_dst.hinted", "a", 0 );
		insert ( "sync_test_dst.hinted", "c", 3 );
		insert ( "sync_test_src.bare", 1 );
		
		run ( config ( ", \"primary_key_hints\": { \"hinted\": [ \"code\" ] }" ) );
		
		assertEquals ( "a|1\nb|2\n", rows ( "select code, val from sync_test_dst.hinted order by code" ) );
		assertTrue ( err, err.contains ( "delete from hinted where code=\"b\" limit 1;" ) );
		// bare has no key and no hint, so it stays empty and is named in the output.
		assertEquals ( "", rows ( "select val from sync_test_dst.bare" ) );
		assertTrue ( out, out.contains ( "Skipping table with no primary key: bare" ) );
	}
	
	@Test
	public void aFailingTableDoesNotStopTheOthers() throws Exception
	{
		// Table a exists only in the source, so its target query fails; the test expects the
		// server's error in the output and b still copied.
		c.createStatement().execute ( "create table sync_test_src.a ( id int primary key )" );
		create ( "b ( id int primary key )" );
		insert ( "sync_test_src.b", 1 );
		
		run ( config ( "" ) );
		
		assertTrue ( out, out.contains ( "sync_test_dst.a' doesn't exist" ) );
		assertEquals ( "1\n", rows ( "select id from sync_test_dst.b" ) );
	}
	
	@Test
	public void badArgumentsTouchNothing() throws Exception
	{
		create ( "item ( id int primary key )" );
		insert ( "sync_test_src.item", 1 );
		
		run();
		assertEquals ( "Please specify JSON config string, or path to json config file.\n", err );
		
		// Renaming source or target to another key counts as an invalid config.
		run ( config ( "" ).replace ( "\"source\"", "\"from\"" ) );
		assertEquals ( "Please specify valid config file.\n", err );
		
		run ( config ( "" ).replace ( "\"target\"", "\"to\"" ) );
		assertEquals ( "Please specify valid config file.\n", err );
		assertEquals ( "", rows ( "select id from sync_test_dst.item" ) );
		
		// A path to no file lets an IOException escape main and run.
		assertThrows ( IOException.class, () -> run ( "no-such-config.json" ) );
	}
}
