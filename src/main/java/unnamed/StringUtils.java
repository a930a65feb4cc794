/*
 * Stateless text helpers: font-width line wrapping, substring replacement, m:ss formatting,
 * lenient parsing, percent-encoding of writeUTF bytes, and simple URL splitting and query
 * building. wrapText splits on newlines and hands any segment too wide for its line to
 * wrapLineInto, which appends lines to the caller's ObjectList.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class StringUtils {
	/**
	 * Переносит текст по ширине
	 * 
	 * @param text текст
	 * @param font шрифт
	 * @param w1 ширина первой строки
	 * @param w2 ширина остальных строк
	 * @return массив строк
	 */
	public static String[] wrapText(String text, Font font, int w1, int w2) {
		// checking to invalid data
		if (w1 <= 0 || w2 <= 0) {
			// Non-positive widths turn wrapping off: the text comes back as a single line.
			return new String[] {
					text
			};
		}

		// performing wrapping
		boolean isTxtWithBreaks = (text.indexOf('\n') != -1);
		int textWidth = font.stringWidth(text), lineWidth;
		// Wrapping runs only if the text is wider than the first line or holds a newline.
		if (textWidth > w1 || isTxtWithBreaks) { // wrapping
			ObjectList strings = new ObjectList();
			if (!isTxtWithBreaks) {
				wrapLineInto(text, font, w1, w2, strings); // one line
			}
			else {
				// многострочный текст
				char[] chs = text.toCharArray();
				int i, j = 0, maxWidth = w1;
				char ch = ' ';
				for (i = 0; i < chs.length; i++) {
					ch = chs[i];
					if (ch == '\n' || i == chs.length - 1) {
						String s1;
						// A segment ends before its newline; only a last character that is not a
						// newline is included. "ab\ncd" gives "ab" at index 2 and "cd" at index 4.
						if (i == chs.length - 1 && ch != '\n') {
							s1 = new String(chs, j, i + 1 - j);
						}
						else {
							s1 = new String(chs, j, i - j);
						}
						lineWidth = font.stringWidth(s1);
						if (lineWidth <= maxWidth) {
							strings.add(s1);
						}
						else {
							// One string
							wrapLineInto(s1, font, maxWidth, w2, strings); // one line
						}
						j = i + 1;
						// Only the first segment gets w1; every later segment uses w2.
						maxWidth = w2;
					}
				}
				// A trailing newline adds a final empty line: "ab\n" gives "ab" and "".
				if(isTxtWithBreaks && ch == '\n') {
					strings.add("");
				}
			}

			final String[] arr = new String[strings.size()];
			return (String[]) strings.toArray(arr);
		}
		else {
			// одна строка
			return new String[] {
					text
			};
		}
	}

	/**
	 * Greedy wrap: glyph widths add up, and once a line reaches maxWidth it breaks at the last
	 * space, dropping the space and keeping only the width after it, or, with no space, before the
	 * current character, which i-- measures again. i > j keeps at least one character per line.
	 * With 5-pixel glyphs and w1 20, "ab cd" reaches 20 at 'c' and yields "ab" then "cd". The
	 * remainder is always added, even when empty.
	 */
	public static void wrapLineInto(String text, Font font, int w1, int w2, ObjectList arr) {
		int lastSpace = -1, widthAtSpace = 0, maxWidth = w1;
		char[] chs = text.toCharArray();
		int i, j = 0, lineWidth = 0;
		for (i = 0; i < chs.length; i++) {
			char ch = chs[i];
			int charWidth = font.charWidth(ch);
			lineWidth += charWidth;
			if (ch == '\n') {
				arr.add(new String(chs, j, i - j));
				lastSpace = -1;
				j = i + 1;
				lineWidth = 0;
				maxWidth = w2;
			}
			else if (lineWidth >= maxWidth && i > j) {
				if (lastSpace == -1) {
					arr.add(new String(chs, j, i - j));
					j = i;
					lineWidth = 0;
					i--;
				}
				else {
					lineWidth -= widthAtSpace;
					arr.add(new String(chs, j, lastSpace - j));
					j = lastSpace + 1;
					lastSpace = -1;
				}
				maxWidth = w2;
			}
			else if (ch == ' ') {
				lastSpace = i;
				widthAtSpace = lineWidth;
			}
		}
		arr.add(new String(chs, j, chs.length - j));		
	}

	public static String replaceAll(String orig, String find, String replace) {
		// Matches are replaced left to right without overlap: "aaa" with find "aa" and replace "b"
		// gives "ba". Without a match the input instance is returned.
		int pos = orig.indexOf(find);
		if (pos != -1)
		{
			StringBuffer buffer = new StringBuffer();
			int start = 0;

			do
			{
				buffer.append(orig.substring(start, pos))
					.append(replace);

				start = (pos + find.length());
			} 
			while (((pos = orig.indexOf(find, start)) != -1));

			buffer.append(orig.substring(start));
			orig = buffer.toString();
		}
		return orig;
	}

	public static String formatTime(int sec) {
		// Minutes are neither padded nor capped: 125 gives "2:05" and 3600 gives "60:00".
		int minutes = sec / 60;
		int seconds = sec % 60;

		StringBuffer sb = new StringBuffer();
		sb.append(minutes);
		sb.append(":");
		if (seconds < 10) {
			sb.append(0);
		}
		sb.append(seconds);
		return sb.toString();
	}

	public static int parseInt(String s) {
		if (s == null) {
			return 0;
		}

		// null and unparsable text both give 0, so they cannot be told from a real zero.
		int res = 0;
		try {
			res = Integer.parseInt(s);
		}
		catch (Exception e) {
		}

		return res;
	}

	public final static boolean parseBoolean(String s) {
		boolean res = false;
		if (s == null) {
			return false;
		}
		if (s.equals("true")) {
			return true;
		}
		if (s.equals("false")) {
			return false;
		}
		s = s.toLowerCase();
		if (s.equals("true")) {
			return true;
		}
		return res;
	}

	public final static String urlEncode(String preUrlStr) {
		try {
			// writeUTF adds two length bytes, skipped by starting at index 2, and throws an
			// IOException past 65535 encoded bytes, giving null. Bytes of 0x80 and up are
			// negative, so toHexString yields eight digits and the last two are kept: 'é' becomes
			// %C3%A9. Spaces become %20; other ASCII bytes pass unchanged.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(preUrlStr);
			byte[] buf = bytes.toByteArray();
			StringBuffer result = new StringBuffer();
			for (int i = 2; i < buf.length; ++i) {
				if (Integer.toHexString(buf[i]).length() > 2) {
					result.append('%');
					result.append(Integer.toHexString(buf[i]).substring(6,
							Integer.toHexString(buf[i]).length()).toUpperCase());
				}
				else if (buf[i] == ' ') {
					result.append("%20");
				}
				else {
					result.append((char) buf[i]);
				}
			}
			return result.toString();
		} catch (IOException e) {
			return null;
		}
	}

	public final static String encodeUnicodeEntities(String preUrlStr) {
		try {
			StringBuffer sb = new StringBuffer();
			int pos = 0, start = 0;
			while ((pos = preUrlStr.indexOf('&', pos)) != -1) {
				++pos;
				if (preUrlStr.indexOf(';', pos) != -1) {
					if (preUrlStr.charAt(pos) == '#') {
						sb.append(preUrlStr.substring(start, pos - 1));
						sb.append("\\u");
						sb.append(preUrlStr.substring(pos + 1, preUrlStr.indexOf(';', pos+1)));
						start = preUrlStr.indexOf(';', pos + 1) + 1;
					}
					else {
						break;
					}
				}
				else {
					break;
				}
			}

			if (!sb.toString().equals("")) {
				preUrlStr = sb.append(preUrlStr.substring(start)).toString();
				sb.delete(0, sb.length());
				
			}
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(preUrlStr);
			byte[] buf = bytes.toByteArray();
			
			// Same byte encoding as urlEncode, except spaces are kept as they are.
			for (int i = 2; i < buf.length; ++i) {
				if (Integer.toHexString(buf[i]).length() > 2) {
					sb.append('%');
					sb.append(Integer.toHexString(buf[i]).substring(6, Integer.toHexString(buf[i]).length()).toUpperCase());
				}
				else {
					sb.append((char) buf[i]);
				}
			}
			
			return sb.toString();
		} catch (IOException e) {
			return null;
		}
	}

	public final static String replaceMacro(String src, String macro) {
		StringBuffer result = new StringBuffer();
		// src must contain '$', or substring throws. Text from the first $ through the next ) is
		// replaced: "a$(x)b" with "Y" gives "aYb"; with no ), everything after $ is dropped.
		int k = src.indexOf('$', 0);
		result.append(src.substring(0, k));
		result.append(macro);
		int closePos = src.indexOf(')', k + 1);
		if (closePos != -1) {
			result.append(src.substring(closePos + 1, src.length()));
		}
		return result.toString();
	}

	public final static String appendParam(String paramName, String paramValue, String url) {
		if (url == null || paramName == null) {
			return url; 
		}
		StringBuffer result = new StringBuffer(url);
		result.append(paramName).append('=');
		if (paramValue != null) {
			result.append(paramValue);
		}
		result.append('&');
		return result.toString();
	}

	public static String getHostUrl(String url) {
		if (url == null) {
			return ""; 
		}
		if (url.startsWith("http://")) {
			url = url.substring(7); 
		}
		final int length = url.length();
		if (length <= 0) {
			return "";
		}
		int i = 0;
		while (i < length && url.charAt(i) != '/' && url.charAt(i) != '\\') {
			i++;
		}
		if (i < length) {
			url = url.substring(0, i+1);
		}
		else {
			url = new StringBuffer().append(url).append('/').toString();
		}
		return new StringBuffer().append("http://").append(url).toString();
	}

	public static String getBaseUrl(String url) {
		if (url == null) {
			return "";
		}
		final String original = url;
		
		int queryPos = url.indexOf("?");
		if (queryPos != -1) {
			url = url.substring(0, queryPos);
		}
		if (!url.startsWith("http://")) {
			url = new StringBuffer().append("http://").append(url).toString();
		}
		int i = url.length() - 1;
		while (i >= 0 && url.charAt(i) != '/' && url.charAt(i) != '\\') {
			i--;
		}
		url = url.substring(0, i + 1);
		if (url.equals("http://")) {
			// no path separator after the scheme: fall back to the original input
			url = new StringBuffer().append(original).append('/').toString();
		}
		return url;
	}
}
