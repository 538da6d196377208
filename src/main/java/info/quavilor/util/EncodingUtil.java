/*
 * Percent-encodes and decodes URI components as UTF-8, and encodes paths through Jetty's URIUtil.
 */
package info.quavilor.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.URIUtil;

public class EncodingUtil {
    public static String decodeURIComponent(String s) {
        if (s == null) {
            return null;
        }

        // URLDecoder follows form encoding, so a '+' also decodes to a space.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }


    /**
     * These patterns rewrite URLEncoder's form-style output so that the result matches
     * JavaScript's encodeURIComponent: '+' becomes %20, and ! ' ( ) ~ stay literal.
     */
    private static Pattern PatternPlus = Pattern.compile("\\+");
    private static Pattern Pattern21 = Pattern.compile("%21");
    private static Pattern Pattern27 = Pattern.compile("%27");
    private static Pattern Pattern28 = Pattern.compile("%28");
    private static Pattern Pattern29 = Pattern.compile("%29");
    private static Pattern Pattern7E = Pattern.compile("%7E");

    public static String encodeURIComponent(String s) {

        // A literal '+' in the input has already become %2B at this point, so only the '+' signs
        // that came from spaces are replaced.
        String result = URLEncoder.encode(s, StandardCharsets.UTF_8);
        result = PatternPlus.matcher(result).replaceAll("%20");
        result = Pattern21.matcher(result).replaceAll("!");
        result = Pattern27.matcher(result).replaceAll("'");
        result = Pattern28.matcher(result).replaceAll("(");
        result = Pattern29.matcher(result).replaceAll(")");
        result = Pattern7E.matcher(result).replaceAll("~");

        return result;
    }

    public static String encodePath(String s) {


        return URIUtil.encodePath(s);


    }

    private EncodingUtil() {

    }
}
