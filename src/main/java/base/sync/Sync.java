/*
 * Makes each table of a target MySQL schema match the same-named table of a source schema: it
 * inserts rows missing from the target, deletes target rows absent from the source, and updates
 * rows whose non-key columns differ. sync opens both connections, turns off foreign key checks on
 * the target session and calls syncTable for each source table not in the skip list. syncTable
 * describes the table in a QueryBuilder, taking the columns from source metadata and the key from
 * a hint or from metadata. compareAndUpdateTable then loads both sides into memory, keyed by their
 * joined primary key values, and merges them in sorted key order. SQL for the target goes through
 * prepare, which caches statements per connection and SQL text.
 */
package base.sync;

import base.json.Json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Sync
{
	private final String sourceHostname;
	private final String sourceSchema;
	private final String sourceUser;
	private final String sourcePassword;

	private final String targetHostname;
	private final String targetSchema;
	private final String targetUser;
	private final String targetPassword;
	
	/**
	 * Table names are matched against these entries ignoring case.
	 */
	private final String[] skip;
	private final Map < String, String > tableFilter;
	/**
	 * Maps a table name to the key columns used in place of the key reported by source metadata,
	 * in the listed order.
	 */
	private final Map < String, List < String > > primaryKeyHints;
	
	public Sync ( 	String sourceHostname, String sourceSchema, String sourceUser, String sourcePassword,
					String targetHostname, String targetSchema, String targetUser, String targetPassword,
					String[] skip, Map < String, List < String > > primaryKeyHints,
					Map < String, String > tableFilter
				)
	{
		this.sourceHostname = sourceHostname;
		this.sourceSchema = sourceSchema;
		this.sourceUser = sourceUser;
		this.sourcePassword = sourcePassword;
		
		this.targetHostname = targetHostname;
		this.targetSchema = targetSchema;
		this.targetUser = targetUser;
		this.targetPassword = targetPassword;
		
		this.skip = skip;
		this.tableFilter = tableFilter;
		this.primaryKeyHints = primaryKeyHints;
	}
	
	public void sync() throws ClassNotFoundException, SQLException
	{
		Connection source = null;
		Connection target = null;
		
		Class.forName ( "com.mysql.jdbc.Driver" );

		MysqlDataSource ds = new MysqlDataSource();
		
		// The zeroDateTimeBehavior=convertToNull option makes zero dates come back as null, so
		// they count as absent values when rows are compared.
		ds.setUrl ( "jdbc:mysql://"+sourceHostname+"/"+sourceSchema+"?useUnicode=true&characterEncoding=utf8&autoReconnect=true&zeroDateTimeBehavior=convertToNull" );
		ds.setUser ( sourceUser );
		ds.setPassword ( sourcePassword );
		
		try
		{
			source = ds.getConnection ( );
		
			ds = new MysqlDataSource();
		
			ds.setUrl ( "jdbc:mysql://"+targetHostname+"/"+targetSchema+"?useUnicode=true&characterEncoding=utf8&autoReconnect=true&zeroDateTimeBehavior=convertToNull" );
			ds.setUser ( targetUser );
			ds.setPassword ( targetPassword );
		
			target = ds.getConnection();
		
			// This applies only to the target session, so inserts and deletes can run table by
			// table in any order without foreign key failures.
			target.prepareStatement ( "SET foreign_key_checks = 0" ).execute();
				
			DatabaseMetaData m = source.getMetaData();
			// Null catalog and schema with pattern "%" list every table the source connection can
			// see; column 3 of each row is the table name.
			ResultSet tables = m.getTables ( null, null, "%", null );
			while ( tables.next() )
			{			
				boolean shouldSkip = false;
			
				for ( String s : skip )
				{
					if ( tables.getString ( 3 ).equalsIgnoreCase ( s ) )
					{
						shouldSkip = true;
						break;
					}
				}
			
				if ( ! shouldSkip )
				{
					try
					{
						// A failure in one table is printed and the loop goes on with the next
						// table.
						syncTable ( source, target, tables.getString ( 3 ) );
					}
					catch ( Exception e )
					{
						e.printStackTrace ( System.out );
					}
				
					// Each table's rows are fully held in memory during its comparison, so
					// collection is requested after each table.
					System.gc();
					System.gc();
				}
			}
			
			tables.close();
		}
		finally
		{
			if ( source != null )
			{
				source.close();
			}
			
			if ( target != null )
			{
				target.close();
			}
		}
	}
	
	public void syncTable ( Connection source, Connection target, String table ) throws SQLException
	{
		QueryBuilder q = new QueryBuilder ( table );

		DatabaseMetaData m = source.getMetaData();
		
		// Only source columns are read, so the target table must have columns of the same names;
		// column 4 is the column name.
		ResultSet cols = m.getColumns ( null, null, table, null );
		
		while ( cols.next() )
		{
			q.addColumn ( cols.getString ( 4 ) );
		}
		
		cols.close();
		
		if ( primaryKeyHints.containsKey ( table ) )
		{
			System.out.print ( "  overriding primary key: " );
			
			// Hint columns form the key string in the order they are listed, so both sides are
			// keyed the same way.
			for ( String k : primaryKeyHints.get ( table ) )
			{
				System.out.print ( k + " " );
				q.addPrimaryKeyColumn ( k );
			}

			System.out.println();
		}
		else
		{
			ResultSet pk = m.getPrimaryKeys ( null, null, table );
			
			while ( pk.next() )
			{
				// Column 4 is the key column name.
				q.addPrimaryKeyColumn ( pk.getString ( 4 ) );
			}
			
			pk.close();
		}
		
		if ( tableFilter.containsKey ( table ) )
		{
			q.setFilter ( tableFilter.get ( table ) );
		}
				
		// Rows can only be paired by key, so a table with neither a hint nor a metadata key is
		// skipped.
		if ( q.hasPrimaryKey() )
		{
			compareAndUpdateTable ( source, target, q );
		}
		else
		{
			System.out.println ( "Skipping table with no primary key: " + table );
			System.out.println();
		}
	}
	
	public void compareAndUpdateTable ( Connection source, Connection target, QueryBuilder q ) throws SQLException
	{
		System.out.println ( "Running sync on: " + q.getTableName() );
		
		if ( q.getColumns() == null || q.getColumns().length == 0 )
		{
			System.err.println ( "Skipping table which has no columns: " + q.getTableName() );
			return;
		}
		
		Map < String, Map < String, Object > > src = loadRowsFromTable ( source, q );
		Map < String, Map < String, Object > > dst = loadRowsFromTable ( target, q );
		
		List < String > srcKeys = new LinkedList < String > ( src.keySet() );
		List < String > dstKeys = new LinkedList < String > ( dst.keySet() );
		
		// Keys are compared as strings, not in SQL order; for example "10" sorts before "9". The
		// merge only needs both sides sorted the same way, because rows are looked up by key in
		// the maps.
		Collections.sort ( srcKeys );
		Collections.sort ( dstKeys );
		
		Iterator < String > srcIterator = srcKeys.iterator();
		Iterator < String > dstIterator = dstKeys.iterator();
		
		String srcKey = null;
		String dstKey = null;
		
		JsonParser parser = new JsonParser();		
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		
		// srcKey and dstKey hold the current unconsumed key from each side. A null value means the
		// next key must be pulled from the iterator.
		while ( ( srcKey != null || srcIterator.hasNext() ) && ( dstKey != null || dstIterator.hasNext() ) )
		{
			if ( srcKey == null )
			{
				srcKey = srcIterator.next();
			}
			
			if ( dstKey == null )
			{
				dstKey = dstIterator.next();
			}
			
			// Matching keys mean the row exists on both sides; an empty statement from
			// buildUpdateStatement means there is nothing to write.
			if ( srcKey.equals ( dstKey ) )
			{
				Map < String, Object > srcEntity = src.get ( srcKey );
				Map < String, Object > dstEntity = dst.get ( dstKey );
				
				String sql = q.buildUpdateStatement ( srcEntity, dstEntity );
				
				if ( sql.length() > 0 )
				{
					System.out.println ( gson.toJson ( parser.parse ( Json.toJson ( srcEntity ) ) ) );
					System.out.println ( gson.toJson ( parser.parse ( Json.toJson ( dstEntity ) ) ) );
					System.out.println ( sql );
					
					PreparedStatement p = prepare ( target, sql );
					
					// Placeholders are bound in build order: first the changed column values, then
					// the key values appended by matchClause.
					int i = 1;
					
					for ( Object o : q.lastBuiltUpdateStatementItems() )
					{
						p.setObject ( i, o );
						System.out.println ( "    " + o );
						i++;
					}
					
					p.execute();
					p.clearParameters();
				}
								
				srcKey = null;
				dstKey = null;
				continue;
			}
			else
			{
				int compare = srcKey.compareTo ( dstKey );
				
				if ( compare == 0 )
				{
					System.err.println ( srcKey + " == " + dstKey + ". this should not happen here." );
					srcKey = null;
					dstKey = null;
					continue;
				}
				
				// The target key is smaller, so the source has already passed it without a match.
				// For example, srcKey "5" against dstKey "3" deletes row 3 and advances only the
				// target side.
				if ( compare > 0 )
				{
					// remove this row from target
					
					System.out.println ( "remove from target:" );
					System.out.println ( gson.toJson ( parser.parse ( Json.toJson ( dst.get ( dstKey ) ) ) ) );
					
					List < Object > keyItems = new LinkedList < Object > ();
					String sql = "delete from " + q.getTableName() + " where " + q.matchClause ( dst.get ( dstKey ), keyItems );
					
					System.out.println ( sql );
					
					PreparedStatement p = prepare ( target, sql );
					
					int k = 1;
					
					for ( Object o : keyItems )
					{
						p.setObject ( k, o );
						k++;
					}
					
					p.executeUpdate();
					p.clearParameters();				
					
					System.out.println();
					
					dstKey = null;
					continue;
				}
				
				// The source key is smaller, so the target has no such row; it is inserted, and
				// only the source side advances.
				if ( compare < 0 )
				{
					// add this row to target
					
					System.out.println ( "add to target:" );
					
					Map < String, Object > entity = src.get ( srcKey );					
					System.out.println ( gson.toJson ( parser.parse ( Json.toJson ( entity ) ) ) );

					String sql = q.buildInsertStatement ( entity );
					System.out.println ( sql );
					
					PreparedStatement p = prepare ( target, sql );
					q.prepareBuiltInsertStatement ( p, entity );
					p.executeUpdate();
					p.clearParameters();
					
					System.out.println();

					srcKey = null;
					continue;
				}
			}			
		}
		
		// Once the target side runs out, every remaining source key, including one already pulled
		// but not yet handled, is inserted.
		while ( srcKey != null || srcIterator.hasNext() )
		{
			if ( srcKey == null )
			{
				srcKey = srcIterator.next();
			}
			Map < String, Object > entity = src.get ( srcKey );
			
			System.out.println ( "add to target: " + srcKey );
			System.out.println ( gson.toJson ( parser.parse ( Json.toJson ( entity ) ) ) );
			
			String sql = q.buildInsertStatement ( entity );
			System.out.println ( sql );
			PreparedStatement p = prepare ( target, sql );
			q.prepareBuiltInsertStatement ( p, entity );
			p.executeUpdate();
			p.clearParameters();
			System.out.println();

			srcKey = null;
		}
		
		// Once the source side runs out, every remaining target key is deleted.
		while ( dstKey != null || dstIterator.hasNext() )
		{
			if ( dstKey == null )
			{
				dstKey = dstIterator.next();
			}

			System.out.println ( "remove from target: " + dstKey );
			System.out.println ( gson.toJson ( parser.parse ( Json.toJson ( dst.get ( dstKey ) ) ) ) );

			List < Object > keyItems = new LinkedList < Object > ();
			String sql = "delete from " + q.getTableName() + " where " + q.matchClause ( dst.get ( dstKey ), keyItems );
			System.out.println ( sql );

			PreparedStatement p = prepare ( target, sql );
			
			int k = 1;
			
			for ( Object o : keyItems )
			{
				p.setObject ( k, o );
				k++;
			}
			
			p.executeUpdate();
			p.clearParameters();
			
			System.out.println();

			dstKey = null;
		}
		
		
		System.out.println();
		
		// The references are dropped so both row maps can be collected by the requests below.
		src = null;
		dst = null;
		
		System.gc();
		System.gc();
	}	
	
	/**
	 * Cache of prepared statements per connection, then per SQL text; an identical statement text
	 * is prepared only once per connection.
	 */
	private Map < Connection, Map < String, PreparedStatement > > prepared = new Hashtable < Connection, Map < String, PreparedStatement > > ();
	
	public PreparedStatement prepare ( Connection c, String query ) throws SQLException
	{
		if ( prepared.get ( c ) == null )
		{
			prepared.put ( c, new Hashtable < String, PreparedStatement > () );
		}
		
		// A cached statement is reused, so callers clear its parameters after running it.
		PreparedStatement p = prepared.get ( c ).get ( query );
		
		if ( p == null )
		{
			p = c.prepareStatement ( query );
			
			prepared.get ( c ).put ( query, p );
		}		
				
		return p;
	}
	
	/**
	 * Reads every row matching the builder's query into a map keyed by the key columns' string
	 * values, joined with "|". For example, a key (id, lang) with values 7 and "en" gives "7|en".
	 * Null column values are left out of the row map. If a key appears twice, a delete statement
	 * for it is printed to standard error and the later row replaces the earlier one.
	 */
	public Map < String, Map < String, Object > > loadRowsFromTable ( Connection c, QueryBuilder q ) throws SQLException
	{
		Map < String, Map < String, Object > > items = new Hashtable < String, Map < String, Object > > ();
		
		PreparedStatement p = c.prepareStatement ( q.toQuery(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
		// Rows are fetched 50 at a time, as a hint to the driver.
		p.setFetchSize ( 50 );
		
		try
		{
			ResultSet r = p.executeQuery();
		
			while ( r.next() )
			{
				Map < String, Object > item = new Hashtable < String, Object > ();
			
				// pk is rebuilt for each row from the key columns in getPrimaryKey order.
				String pk = "";
			
				for ( String i : q.getPrimaryKey() )
				{
					if ( pk.length() > 0 )
					{
						pk += "|";
					}
				
					pk += r.getString ( i );
				}
			
				for ( String i : q.getColumns() )
				{
					Object o = r.getObject ( i );
							
					if ( o != null )
					{
						item.put ( i, o );
					}				
				
					// update_date_time drives the update skipping rules in buildUpdateStatement,
					// so a null value there is reported.
					if ( o == null && i.equals ( "update_date_time" ) )
					{
						System.err.println ( "    null update date time, pk=" + pk );
					}
				}
			
				if ( items.containsKey ( pk ) )
				{
					System.err.println ( "delete from " + q.getTableName() + " where " + q.sqlMatch ( item ) + " limit 1;" );

				}
			
				items.put ( pk, item );
			}
		
			r.close();
		}
		finally
		{
			// closing the statement closes its result set too
			p.close();
		}
		
		return items;
	}

	/**
	 * Holds one table's name, its ordered column list, its key columns and an optional filter. The
	 * column order sets the order of the select list, the insert columns and the update
	 * assignments.
	 */
	public class QueryBuilder
	{
		private String table;
		private String filter;
		private List < String > columns = new LinkedList < String > ();
		private List < String > primaryKey = new LinkedList < String > ();
		
		/**
		 * Bound values of the most recent buildUpdateStatement call; they must be read through
		 * lastBuiltUpdateStatementItems before the next build replaces them.
		 */
		private List < Object > updateItems;
		
		public QueryBuilder ( String table )
		{
			this.table = table;
		}
		
		public String getTableName()
		{
			return table;
		}
		
		public void addColumn ( String column )
		{
			columns.add ( column );
		}
		
		public void addPrimaryKeyColumn ( String key )
		{
			primaryKey.add ( key );
		}
		
		public void setFilter ( String filter )
		{
			this.filter = filter;
		}
		public String[] getPrimaryKey()
		{
			return primaryKey.toArray ( new String[0] );
		}
		
		public String[] getColumns()
		{
			return columns.toArray ( new String[0] );
		}
		
		public boolean hasPrimaryKey()
		{
			return primaryKey.size() > 0;
		}
		
		// builds a primary key match with placeholders, adding the bound values to items
		private String matchClause ( Map < String, Object > entity, List < Object > items )
		{
			StringBuffer b = new StringBuffer();
			
			// A null key value becomes "is null" with no placeholder, so items always gets one
			// value per "?". For example, key (id, lang) with lang absent gives "id=? and lang is
			// null" and items [id].
			for ( String i : primaryKey )
			{
				if ( b.length() > 0 )
				{
					b.append ( " and " );
				}
				
				b.append ( i );
				
				if ( entity.get ( i ) == null )
				{
					b.append ( " is null" );
				}
				else
				{
					b.append ( "=?" );
					items.add ( entity.get ( i ) );
				}
			}
			
			return b.toString();
		}
		
		// escapes a value for use inside a double-quoted SQL literal
		private String escape ( Object value )
		{
			// Backslashes are doubled before quotes are escaped, so the backslash added before a
			// quote is not doubled again.
			return String.valueOf ( value ).replace ( "\\", "\\\\" ).replace ( "\"", "\\\"" );
		}
		
		/**
		 * Builds the key match with literal values instead of placeholders; it is only used for
		 * the printed delete of duplicate keys. Integer, Long and BigDecimal values are written
		 * bare, and every other value is quoted and escaped; for example id=7 and lang "en" give
		 * id=7 and lang="en".
		 */
		public String sqlMatch ( Map < String, Object > entity )
		{
			StringBuffer b = new StringBuffer();
			
			for ( String i : primaryKey )
			{
				if ( b.length() > 0 )
				{
					b.append ( " and " );
				}
				
				b.append ( i );
				
				if ( entity.get ( i ) == null )
				{
					b.append ( " is null" );
				}
				else
				{
					b.append ( "=" );
					
					if ( entity.get ( i ) instanceof String )
					{
						b.append ( "\"" );
						b.append ( escape ( entity.get ( i ) ) );
						b.append ( "\"" );
					}
					else if ( entity.get ( i ) instanceof Integer || entity.get ( i ) instanceof Long || entity.get ( i ) instanceof BigDecimal )
					{
						b.append ( entity.get ( i ) );
					}
					else
					{
						b.append ( "\"" );
						b.append ( escape ( entity.get ( i ) ) );
						b.append ( "\"" );
					}
				}				
			}
			
			return b.toString();
		}
		
		/**
		 * Lists only the columns whose value in entity is not null and adds one placeholder per
		 * listed column. For example, columns a, b and c with b null give "insert into t (a,c)
		 * values(?,?)". prepareBuiltInsertStatement binds with the same null test in the same
		 * order, so both must be given the same entity.
		 */
		public String buildInsertStatement ( Map < String, Object > entity )
		{
			StringBuffer b = new StringBuffer();
			
			b.append ( "insert into " );
			b.append ( table );
			b.append ( " (" );
			
			int count = 0;
			
			for ( String c : columns )
			{
				if ( entity.get ( c ) != null )
				{
					if ( count > 0 )
					{
						b.append ( "," );
					}
					
					b.append ( c );
					
					count++;
				}
			}
			
			b.append ( ") values(" );
			
			for ( int i = 0; i < count; i++ )
			{
				if ( i == 0 )
				{
					b.append ( "?" );
				}
				else
				{
					b.append ( ",?" );
				}
			}
			
			b.append ( ")" );
			
			return b.toString();
		}
		
		public List < Object > lastBuiltUpdateStatementItems()
		{
			return updateItems;
		}
		
		public String buildUpdateStatement ( Map < String, Object > src, Map < String, Object > dst )
		{
			StringBuffer b = new StringBuffer();
			
			boolean timeUpdated = false;
			boolean usernameUpdated = false;
			
			updateItems  = new LinkedList < Object > ();
			
			b.append ( "update " );
			b.append ( table );
			b.append ( " set " );
			
			int count = 0;
			
			for ( String c : columns )
			{
				Object o1 = src.get ( c );
				Object o2 = dst.get ( c );
				
				// A column is skipped when both values are null, or both are non-null and equal;
				// it is written when exactly one side is null or when equals fails. The equals
				// check is type-sensitive, so an Integer 1 and a Long 1 count as different.
				if ( ( o1 == null && o2 == null ) ||
					 ( ( o1 != null || o2 == null ) &&
					   ( o1 == null || o2 != null ) && o1.equals ( o2 ) )
					)
				{
					continue;
				}
								
				if ( c.equals ( "update_date_time" ) )
				{
					timeUpdated = true;
				}
				
				if ( c.equals ( "update_username" ) )
				{
					usernameUpdated = true;
				}
				
				if ( count > 0 )
				{
					b.append ( ", " );
				}
										
				b.append ( c );				
				b.append ( "=?" );
				
				// For these named date columns, a null source value is written as a zero date
				// string instead of null.
				if ( ( c.equals ( "archive_date" ) || c.equals ( "commence_from" ) || c.equals ( "commence_to" ) || c.equals ( "attention_date" ) ||
					   c.equals ( "opening_date" ) || c.equals ( "closing_date" ) ) && src.get ( c ) == null )
				{
					updateItems.add ( "0000-00-00 00:00:00" );
				}
				else
				{
					updateItems.add ( src.get ( c ) );
				}
				
				count++;				
			}
			
			b.append ( " where " );
			// The key values come from src; because the keys matched, they produce the same key
			// string as dst.
			b.append ( matchClause ( src, updateItems ) );
			
			// A row is left alone when nothing changed, when only update_date_time changed, or
			// when only update_date_time and update_username changed. The key values already
			// appended to updateItems are then ignored, because the caller checks for the empty
			// string first.
			if ( count == 0 )
			{
				return "";
			}
			else if ( count == 1 && timeUpdated )
			{
				return "";
			}
			else if ( count == 2 && timeUpdated && usernameUpdated )
			{
				return "";
			}
			else
			{
				return b.toString();
			}	
		}
		
		public void prepareBuiltInsertStatement ( PreparedStatement p, Map < String, Object > entity ) throws SQLException
		{
			int count = 1;
			
			for ( String c : columns )
			{
				if ( entity.get ( c ) != null )
				{
					p.setObject ( count, entity.get ( c ) );
					count++;
				}
			}
		}
		
		/**
		 * Builds the select query. A comma is added only when the last character is not a space,
		 * so the first column follows "select " directly. For example, columns id and name in
		 * table t with key id give "select id,name\nfrom t\norder by id". The filter text is
		 * placed after "where" as given.
		 */
		public String toQuery()
		{
			StringBuffer b = new StringBuffer();
			
			b.append("select ");
			
			for ( String column : columns )
			{
				if ( b.charAt(b.length()-1) != ' ' )
				{
					b.append(',');
				}
						
				b.append(column);
			}
			
			b.append("\n");
			b.append("from ");
			b.append(table);
			
			if ( filter != null )
			{
				b.append("\n");
				b.append("where ");
				b.append(filter);
			}
			
			if ( primaryKey.size() == 0 )
			{
				b.append("  --  HUH!!!");
			}
			else
			{							
				b.append("\n");
				b.append("order by ");
				
				for ( String column : primaryKey )
				{
					if ( b.charAt(b.length()-1) != ' ' )
					{
						b.append(',');
					}
					b.append(column);
					
				}
			}
			
			if ( filter != null )
			{
				System.out.println ( "Filtered query: " + b.toString() );
			}
			
			return b.toString();			
		}
	}

}
