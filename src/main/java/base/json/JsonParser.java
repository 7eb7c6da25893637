package base.json;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads JSON text into plain values: an object becomes a Map < String, Object >, an array a List,
 * a string a String and a number a Double.
 */
public class JsonParser
{
	private final String text;
	
	public JsonParser ( String text )
	{
		this.text = text;
	}
	
	/**
	 * The reader is strict, so text that is not JSON ends in an exception that names the line and
	 * column where it went wrong.
	 */
	public Object parse() throws IOException
	{
		// Empty or blank text fails here with an EOFException, which is an IOException.
		JsonReader reader = new JsonReader ( new StringReader ( text ) );
		reader.setLenient ( false );
		
		// Whole numbers come back as Double, so 3 reads as 3.0; objects keep their key order.
		Object value = new Gson().getAdapter ( Object.class ).read ( reader );
		
		// Looking past the value makes the strict reader refuse anything but white space after it.
		reader.peek();
		
		return value;
	}
}
