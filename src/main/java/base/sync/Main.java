/*
 * Reads a JSON configuration, given inline or as a path to a file, and takes from it the source
 * and target connection settings plus the optional skip list, per-table filters and primary key
 * hints. It hands them all to Sync and then runs the sync. Missing optional sections become empty
 * collections, so Sync can look up tables without null checks.
 */
package base.sync;

import base.json.JsonParser;
import base.text.StringHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Main
{
	public static void main ( String[] args ) throws ClassNotFoundException, SQLException, IOException
	{
		if ( args.length == 0 )
		{
			System.err.println ( "Please specify JSON config string, or path to json config file." );
			return;
		}
		
		String config = args [ 0 ];
		
		// An argument that does not start with a brace after chomping is treated as a file path;
		// if no such file exists, the raw string goes to the parser unchanged.
		if ( ! StringHelper.chomp ( config ).startsWith ( "{" ) )
		{
			if ( new File ( config ).exists() )
			{
				// The file bytes are decoded with the platform default charset.
				config = new String ( Files.readAllBytes ( Paths.get ( config ) ) );
			}
		}
		
		JsonParser parser = new JsonParser ( config );
		
		@SuppressWarnings("unchecked")
		Map < String, Object > conf = (Map < String, Object >)parser.parse();
		
		// Only the presence of both sections is checked here; a missing host, schema, user or
		// password inside them is passed on as null.
		if ( ! conf.containsKey ( "source" ) || ! conf.containsKey ( "target" ) )
		{
			System.err.println ( "Please specify valid config file." );
			return;
		}
		

		String[] skip = new String[0];
		
		Map < String, String > tableFilter;
		
		if ( conf.containsKey ( "skip" ) )
		{			
			skip = ( ( List < String > )conf.get ( "skip" ) ).toArray ( new String[0] );			
			System.out.println ( "Tables to skip: " + StringHelper.join ( skip, "," ) );
		}
		if ( conf.containsKey ( "table_filter" ) )
		{			
			// Each entry maps a table name to raw SQL text, which Sync places after "where" in
			// that table's select query.
			tableFilter = (Map < String, String >)conf.get ( "table_filter" );			
		}
		else
		{
			tableFilter = new Hashtable < String, String > ();
		}

		Map < String, List < String > > primaryKeyHints;
		
		if ( conf.containsKey ( "primary_key_hints" ) )
		{			
			System.out.println ( "Using primary key hints." );
			primaryKeyHints = (Map < String, List < String > >)conf.get ( "primary_key_hints" );
		}
		else
		{
			primaryKeyHints = new Hashtable < String, List < String > > ();			
		}
		
		System.out.println();

		Sync sync = new Sync	(	
									(String)( ( Map < String, Object > )conf.get ( "source" ) ).get ( "host" ),			
									(String)( ( Map < String, Object > )conf.get ( "source" ) ).get ( "schema" ),			
									(String)( ( Map < String, Object > )conf.get ( "source" ) ).get ( "user" ),			
									(String)( ( Map < String, Object > )conf.get ( "source" ) ).get ( "password" ),
									
									(String)( ( Map < String, Object > )conf.get ( "target" ) ).get ( "host" ),			
									(String)( ( Map < String, Object > )conf.get ( "target" ) ).get ( "schema" ),			
									(String)( ( Map < String, Object > )conf.get ( "target" ) ).get ( "user" ),			
									(String)( ( Map < String, Object > )conf.get ( "target" ) ).get ( "password" ),
									skip,
									primaryKeyHints,
									tableFilter
								);
		
		sync.sync();
	}

}
