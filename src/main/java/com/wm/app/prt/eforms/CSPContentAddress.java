/*
 * Describes a content server by its resolved IP address and port, with a friendly name built from
 * the host as given.
 */
package com.wm.app.prt.eforms;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CSPContentAddress {
	private String host = "";
	private String port = "";
	private String serverFriendlyName = "";
	private static final String SEPERATOR = "_";
	private static final String BT = "BT";

	public CSPContentAddress(String host, String port) {
		InetAddress address;
		try {
			// For "srv" and port "80" the friendly name is "BTsrv_80"; if the host can't be
			// resolved, the trace is printed and all three fields stay empty strings.
			address = InetAddress.getByName(host);
			this.host = address.getHostAddress();
			this.serverFriendlyName = BT + host + SEPERATOR + port;
			this.port = port;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}
	
	public String getServerFriendlyName(){
		return this.serverFriendlyName; 
		
	}
	public String getHost(){
		return host == null ? "" : host;
	}
	public String getPort(){
		return port == null ? "" : port;		
	}
	/**
	 * Two addresses are equal when their resolved host and port match
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (this == other) {
			result = true;
		} else if (!(other instanceof CSPContentAddress)) {
			result = false;
		} else {
			CSPContentAddress check = (CSPContentAddress) other;
			// Compares resolved addresses, so two host names resolving to one address with the
			// same port are equal.
			if (this.host.equals(check.getHost()) && this.port.equals(check.getPort())) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * overriding hashCode of the Object
	 */
	@Override
	public int hashCode() {
		// Built from the same two fields equals compares, so equal addresses hash alike.
		return (this.host + this.port).hashCode();
	}

}
