package telvabex.plugins.service;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Status of a service as stored by the server: a code, its name, details and extra data such as
 * {"Error": msg}. Codes: 10 configured, 20 running with the default account offline, 30 running
 * with it online, 35 pausing, 36 paused, 40 stopped, 45 stopping.
 */
public class ServiceStatus {
	private final int code;
	private final String name;
	private final String details;
	private final JSONObject data;

	public ServiceStatus(int code, String name) {
		this(code, name, "", new JSONObject());
	}

	/**
	 * A null code gives 0 and null data gives an empty object, so getData is never null.
	 */
	public ServiceStatus(Integer code, String name, String details, JSONObject data) {
		this.code = code != null ? code : 0;
		this.name = name;
		this.details = details;
		this.data = data != null ? data : new JSONObject();
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDetails() {
		return details;
	}

	public JSONObject getData() {
		return data;
	}

	/**
	 * The standard status for a code, with details naming the service. Returns null for a null or
	 * unknown code.
	 */
	public static ServiceStatus getStatus(Integer code, JSONObject statusData, String serviceName) {
		if (code == null) {
			return null;
		}
		switch (code) {
			case 10:
				return new ServiceStatus(code, "Configured", "Service configured, " + serviceName + " not started", statusData);
			case 20:
				return new ServiceStatus(code, "Running (default account offline)", "Service alive, " + serviceName + " NOT accessible", statusData);
			case 30:
				return new ServiceStatus(code, "Running (default account online)", "Service alive, " + serviceName + " accessible", statusData);
			case 35:
				return new ServiceStatus(code, "Pausing", "Service " + serviceName + " is pausing", statusData);
			case 36:
				return new ServiceStatus(code, "Paused", "Service " + serviceName + " is paused", statusData);
			case 40:
				return new ServiceStatus(code, "Stopped", "Service " + serviceName + " is stopped", statusData);
			case 45:
				return new ServiceStatus(code, "Stopping", "Service " + serviceName + " is stopping", statusData);
			default:
				return null;
		}
	}
}
