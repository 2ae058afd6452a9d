package com.fenberen.util;

import java.util.HashMap;

/**
 * HTML 3.2 实体的反转义：&amp;amp; &amp;lt; &amp;gt; &amp;quot;、ISO-8859-1 的命名实体（&amp;nbsp; 到
 * &amp;yuml;）以及数字实体 &amp;#20320; / &amp;#x4F60;。不认识的实体原样保留。
 */
public class StringEscapeUtils {

	/** ISO-8859-1 的命名实体，依次对应字符 160..255 */
	private static final String[] ISO8859_1 = { "nbsp", "iexcl", "cent", "pound", "curren", "yen",
			"brvbar", "sect", "uml", "copy", "ordf", "laquo", "not", "shy", "reg", "macr", "deg",
			"plusmn", "sup2", "sup3", "acute", "micro", "para", "middot", "cedil", "sup1", "ordm",
			"raquo", "frac14", "frac12", "frac34", "iquest", "Agrave", "Aacute", "Acirc", "Atilde",
			"Auml", "Aring", "AElig", "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave",
			"Iacute", "Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml",
			"times", "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig",
			"agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave",
			"eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve",
			"oacute", "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc",
			"uuml", "yacute", "thorn", "yuml" };

	private static final HashMap<String, Integer> ENTITIES = new HashMap<String, Integer>();

	static {
		ENTITIES.put("quot", 34);
		ENTITIES.put("amp", 38);
		ENTITIES.put("lt", 60);
		ENTITIES.put("gt", 62);
		for (int i = 0; i < ISO8859_1.length; i++) {
			ENTITIES.put(ISO8859_1[i], 160 + i);
		}
	}

	public static String unescapeHtml3(String str) {
		if (str == null || str.indexOf('&') < 0) {
			return str;
		}
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			int semi = c == '&' ? str.indexOf(';', i + 1) : -1;
			if (semi > i + 1) {
				String name = str.substring(i + 1, semi);
				int code = -1;
				if (name.charAt(0) == '#') {
					try {
						if (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')) {
							code = Integer.parseInt(name.substring(2), 16);
						} else {
							code = Integer.parseInt(name.substring(1));
						}
					} catch (NumberFormatException e) {
						code = -1;
					}
				} else if (ENTITIES.containsKey(name)) {
					code = ENTITIES.get(name);
				}
				if (code >= 0 && code <= Character.MAX_CODE_POINT) {
					sb.appendCodePoint(code);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
