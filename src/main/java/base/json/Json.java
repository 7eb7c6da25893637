/*
 * Turns a string-keyed map into JSON text with one shared Gson instance.
 */
package base.json;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Writes values as JSON text.
 */
public class Json
{
	private static final Gson gson = new Gson();
	
	public static String toJson ( Map < String, Object > map )
	{
		return gson.toJson ( map );
	}
}
