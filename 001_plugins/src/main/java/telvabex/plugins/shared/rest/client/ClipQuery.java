package telvabex.plugins.shared.rest.client;

/**
 * Clip query whose terms are all ANDed. toString gives the query text that RestAPI sends (URL-encoded)
 * in the query parameter of GET /clips:
 *
 *   query = term { " AND " term }
 *   term  = field " " operator " " '"' value '"'
 *
 * field and operator contain no spaces (e.g. clip.id isOneOf, media.filePath eq, name eq). In value
 * each '\' is written as "\\" and each '"' as "\"", so terms split unambiguously outside quotes.
 * Example: clip.id isOneOf "103,104" AND name eq "a \"b\" c:\\d"
 */
public class ClipQuery {
	private StringBuilder text = new StringBuilder();

	public ClipQuery addAndTerm(String field, String operator, String value) {
		if(text.length() > 0) {
			text.append(" AND ");
		}
		text.append(field).append(' ').append(operator).append(" \"");
		text.append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return this;
	}

	public String toString() {
		return text.toString();
	}
}
