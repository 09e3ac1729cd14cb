/*
 * Holds the list of earlier server and port pairs in @Key fields, so the Google HTTP client JSON
 * parser can read and write it. ServerConf shows each entry through toString.
 */
package it.jalrarel.android.bean;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers logged in to before, kept in history.json.
 */
public class History {

	@Key
	private List<ServerConf> serverConfs;

	/**
	 * Never returns null: an empty list is created and stored on first access, so the caller's
	 * additions persist.
	 */
	public List<ServerConf> getServerConfs() {
		if (serverConfs == null)
			serverConfs = new ArrayList<ServerConf>();
		return serverConfs;
	}

	public static class ServerConf {
		@Key
		private String server;
		@Key
		private int port;

		public ServerConf() {
		}

		public ServerConf(String server, int port) {
			this.server = server;
			this.port = port;
		}

		public String getServer() {
			return server;
		}

		public int getPort() {
			return port;
		}

		@Override
		public String toString() {
			// For example, a server named box with port 4711 shows as box:4711, and a null server
			// shows as null:4711.
			return server + ":" + port;
		}
	}
}
