package cn.drarefen.LivableTownCPS.tools;

/**
 * Turns the \\uXXXX escapes of a server answer back into characters.
 */
public class UnicodeUtil {
	public static String decodeUnicode(String text) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			if (text.startsWith("\\u", i) && i + 6 <= text.length()) {
				out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				out.append(text.charAt(i++));
			}
		}
		return out.toString();
	}
}
