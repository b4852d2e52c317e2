// Stand-in for the P5 archive server's nsdchat CLI: splits one command string into words, Tcl-style.
package telvabex.stubs.nsdchat;

import java.util.ArrayList;
import java.util.List;

final class Tcl {
	private Tcl() {
	}

	/**
	 * Words are separated by white space. A word may be braced {..} (nested braces count; the
	 * escapes \{ \} \\ written by the client are undone), double-quoted, or bare (\x gives x).
	 */
	static List<String> split(String command) throws NsdChat.Fail {
		List<String> words = new ArrayList<>();
		int i = 0;
		int n = command.length();
		while (true) {
			while (i < n && Character.isWhitespace(command.charAt(i))) {
				i++;
			}
			if (i >= n) {
				return words;
			}
			StringBuilder word = new StringBuilder();
			char c = command.charAt(i);
			if (c == '{') {
				int depth = 1;
				i++;
				while (true) {
					if (i >= n) {
						throw new NsdChat.Fail("missing close-brace in: " + command);
					}
					c = command.charAt(i++);
					if (c == '\\' && i < n) {
						word.append(command.charAt(i++));
						continue;
					}
					if (c == '{') {
						depth++;
					} else if (c == '}' && --depth == 0) {
						break;
					}
					word.append(c);
				}
			} else if (c == '"') {
				i++;
				while (true) {
					if (i >= n) {
						throw new NsdChat.Fail("missing \" in: " + command);
					}
					c = command.charAt(i++);
					if (c == '"') {
						break;
					}
					word.append(c == '\\' && i < n ? command.charAt(i++) : c);
				}
			} else {
				while (i < n && !Character.isWhitespace(command.charAt(i))) {
					c = command.charAt(i++);
					word.append(c == '\\' && i < n ? command.charAt(i++) : c);
				}
				words.add(word.toString());
				continue;
			}
			// a closing brace or quote must end the word
			if (i < n && !Character.isWhitespace(command.charAt(i))) {
				throw new NsdChat.Fail("extra characters after close-brace or quote in: " + command);
			}
			words.add(word.toString());
		}
	}
}
