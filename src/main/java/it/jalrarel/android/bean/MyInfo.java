/*
 * Groups the server's status strings into four holder objects that are created with each MyInfo,
 * filled through their setters and read through the getters. Because the holders are final,
 * callers always change the same instances. Parceling flattens the holders into sixteen strings in
 * one fixed order, shared by writeToParcel and the Parcel constructor. The network helpers serve
 * Kad as well, because KadNetwork extends Ed2kNetwork.
 */
package it.jalrarel.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "my info" page of the server: the ed2k network and server, the Kad network and the web
 * interface. The four parts are never null.
 */
public class MyInfo implements Parcelable {

	public static final Parcelable.Creator<MyInfo> CREATOR = new Parcelable.Creator<MyInfo>() {
		public MyInfo createFromParcel(Parcel in) {
			return new MyInfo(in);
		}

		public MyInfo[] newArray(int size) {
			return new MyInfo[size];
		}
	};

	/**
	 * The holders are created eagerly, so the getters never return null and the Parcel constructor
	 * can write straight into them.
	 */
	private final Ed2kNetwork ed2kNetwork = new Ed2kNetwork();
	private final Ed2kServer ed2kServer = new Ed2kServer();
	private final KadNetwork kadNetwork = new KadNetwork();
	private final WebInterface webInterface = new WebInterface();

	public MyInfo() {
	}

	/**
	 * Reads the strings in exactly the order writeToParcel writes them.
	 */
	protected MyInfo(Parcel in) {
		// The sixteen strings are three ed2k network strings, seven server strings, three Kad
		// network strings plus the UDP status, and two web interface strings.
		readNetwork(in, ed2kNetwork);
		ed2kServer.name = in.readString();
		ed2kServer.description = in.readString();
		ed2kServer.ip = in.readString();
		ed2kServer.version = in.readString();
		ed2kServer.users = in.readString();
		ed2kServer.files = in.readString();
		ed2kServer.connection = in.readString();
		readNetwork(in, kadNetwork);
		kadNetwork.udpStatus = in.readString();
		webInterface.status = in.readString();
		webInterface.url = in.readString();
	}

	/**
	 * Both networks share this helper. It handles status, IP and ID in that order and leaves
	 * KadNetwork's udpStatus to the caller.
	 */
	private static void readNetwork(Parcel in, Ed2kNetwork network) {
		network.status = in.readString();
		network.ip = in.readString();
		network.id = in.readString();
	}

	/**
	 * This mirrors readNetwork. A field added to Ed2kNetwork needs matching lines in both helpers,
	 * or every later string shifts by one.
	 */
	private static void writeNetwork(Parcel dest, Ed2kNetwork network) {
		dest.writeString(network.status);
		dest.writeString(network.ip);
		dest.writeString(network.id);
	}

	public Ed2kNetwork getEd2kNetwork() {
		return ed2kNetwork;
	}

	public Ed2kServer getEd2kServer() {
		return ed2kServer;
	}

	public KadNetwork getKadNetwork() {
		return kadNetwork;
	}

	public WebInterface getWebInterface() {
		return webInterface;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeNetwork(dest, ed2kNetwork);
		dest.writeString(ed2kServer.name);
		dest.writeString(ed2kServer.description);
		dest.writeString(ed2kServer.ip);
		dest.writeString(ed2kServer.version);
		dest.writeString(ed2kServer.users);
		dest.writeString(ed2kServer.files);
		dest.writeString(ed2kServer.connection);
		// udpStatus must come right after the three Kad network strings, in the same place as on
		// the read side.
		writeNetwork(dest, kadNetwork);
		dest.writeString(kadNetwork.udpStatus);
		dest.writeString(webInterface.status);
		dest.writeString(webInterface.url);
	}

	/**
	 * The fields are private, but the outer class reads and writes them directly when parceling,
	 * as Java allows for nested classes.
	 */
	public static class Ed2kNetwork {
		private String status;
		private String ip;
		private String id;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setIP(String ip) {
			this.ip = ip;
		}

		public String getID() {
			return id;
		}

		public void setID(String id) {
			this.id = id;
		}
	}

	/**
	 * Users and files are kept as strings, so no number parsing happens here.
	 */
	public static class Ed2kServer {
		private String name;
		private String description;
		private String ip;
		private String version;
		private String users;
		private String files;
		private String connection;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setIP(String ip) {
			this.ip = ip;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public void setUsers(String users) {
			this.users = users;
		}

		public void setFiles(String files) {
			this.files = files;
		}

		public String getConnection() {
			return connection;
		}

		public void setConnection(String connection) {
			this.connection = connection;
		}
	}

	/**
	 * The Kad network: the ed2k network's status, IP and ID, and the UDP status.
	 */
	public static class KadNetwork extends Ed2kNetwork {
		private String udpStatus;

		public void setUdpStatus(String udpStatus) {
			this.udpStatus = udpStatus;
		}
	}

	public static class WebInterface {
		private String status;
		private String url;

		public void setStatus(String status) {
			this.status = status;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
