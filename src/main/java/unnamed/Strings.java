/*
 * Loads the language table once, on the first lookup, and answers later lookups from it. A key
 * with no text returns itself.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/** The texts of the keys, from the "key=text" lines of /lang.txt (UTF-8). */
public final class Strings {

	private static Hashtable texts;

	public static String get(String key) {
		if (texts == null) {
			texts = new Hashtable();
			// If reading fails, including a missing resource, the table stays as far as it got and
			// is never reloaded.
			try {
				InputStream in = Strings.class.getResourceAsStream("/lang.txt");
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				for (int c; (c = in.read()) != -1;) {
					all.write(c);
				}
				in.close();
				byte[] bytes = all.toByteArray();
				String[] lines = ByteWriter.split(ByteWriter.fromBytes(bytes, 0, bytes.length), '\n');
				for (int i = 0; i < lines.length; i++) {
					int eq = lines[i].indexOf('=');
					// Lines without '=' or starting with it are skipped. The text is trimmed, so a
					// trailing carriage return goes, but the key is not. A later line for the same
					// key replaces the earlier one.
					if (eq > 0) {
						texts.put(lines[i].substring(0, eq), lines[i].substring(eq + 1).trim());
					}
				}
			} catch (Exception e) {
			}
		}
		String text = (String) texts.get(key);
		return text == null ? key : text;
	}
}
