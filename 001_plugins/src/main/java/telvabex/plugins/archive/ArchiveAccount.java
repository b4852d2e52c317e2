package telvabex.plugins.archive;

import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * One account of an archive service: where and as whom the archive is reached. Kept in the
 * service params as JSON under its identifier.
 */
public interface ArchiveAccount {

	public String getIdentifier();

	public JSONObject getAsJSONObject();

	/**
	 * Takes the account's settings from the fields of the manage command's account panel.
	 */
	public void updateFromCommandParams(Map<String, String> params);

	public boolean isMissingMandatoryValue();

	/**
	 * An account in use has been used for archiving, so changing it needs an unlock and a
	 * confirmation.
	 */
	public boolean isInUse();

	/**
	 * The account's rows for the status overview, as HTML table rows.
	 */
	public String getHTML();
}
