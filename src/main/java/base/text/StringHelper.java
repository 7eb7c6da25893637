package base.text;

/**
 * Small text helpers.
 */
public class StringHelper
{
	// the text without the white space at its ends
	public static String chomp ( String text )
	{
		// trim removes only characters up to U+0020, not other Unicode spaces.
		return text.trim();
	}
	
	// the items with the separator between them
	public static String join ( String[] items, String separator )
	{
		// A null item is written as "null".
		return String.join ( separator, items );
	}
}
