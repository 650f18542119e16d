/*
 * Static helpers over java.lang.String and java.util.regex that keep no state beyond one compiled
 * pattern. format scans the text for "{n}" placeholders and puts the n-th argument in each one.
 * concat skips null parts. split cuts at any of a set of characters and keeps empty pieces.
 * substring takes a start and a length rather than an end index.
 */
package fm;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// String helpers; format fills "{0}", "{1}", ... with its arguments.
public class StringExtensions
{
    public static final String empty = "";
    /**
     * Matches a brace, one or more digits captured as group 1, and a closing brace; text such as
     * "{x}" or "{ 0 }" does not match and stays as written.
     */
    private static final Pattern _placeholder = Pattern.compile("\\{(\\d+)\\}");

    public static String format(String format, Object... args)
    {
        Matcher m = _placeholder.matcher(format);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            // quoteReplacement keeps a "$" or "\" in an argument literal, and String.valueOf turns
            // a null argument into "null". An index past the end of args throws
            // ArrayIndexOutOfBoundsException. Example: format("{1}-{0}", "a", "b") gives "b-a".
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(args[Integer.parseInt(m.group(1))])));
        }
        // Copies the text after the last placeholder, or the whole input when nothing matched.
        m.appendTail(sb);
        return sb.toString();
    }

    // Null parts count as empty.
    public static String concat(String... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (String s : parts)
        {
            if (s != null)
            {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static int getLength(String s)
    {
        return s.length();
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static String join(String separator, String[] values)
    {
        return String.join(separator, values);
    }

    // Splits at any of the separators, keeping empty parts.
    public static String[] split(String s, char[] separators)
    {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++)
        {
            // Example: "a,,b" with separators {','} gives "a", "", "b", and a trailing separator
            // adds a final empty part.
            if (new String(separators).indexOf(s.charAt(i)) >= 0)
            {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // Adds the text after the last separator, so an empty s yields one empty part rather than
        // none.
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    // The given number of characters from startIndex on.
    public static String substring(String s, int startIndex, int length)
    {
        // Example: substring("hello", 1, 3) gives "ell"; a range past the end throws.
        return s.substring(startIndex, startIndex + length);
    }

    public static String toLower(String s)
    {
        // Locale.ROOT keeps the result independent of the default locale.
        return s.toLowerCase(java.util.Locale.ROOT);
    }
}
