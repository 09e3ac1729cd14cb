/*
 * Stand-in for eMule's web server (eMule is a Windows program and is not here), with the web
 * template that the app reads. It keeps real state: sessions, downloads seeded from
 * downloads.txt that progress with time, uploads, limits, graphs samples and the search
 * catalogue of catalogue.txt. It listens on loopback only.
 *
 * Start: java stubs/emule/EMuleWebServer.java PORT PASSWORD [TEMPLATE_TYPE 1 full | 0 lite] [TEMPLATE_VERSION 5]
 * The data files are read from the folder given by -Demule.data (default stubs/emule).
 */
package emule;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EMuleWebServer {

	/** The LCID of the language asset the app ships (lcid.properties), and its words. */
	static final String LCID = "1033";
	static final String CONNECTED = "Connected";
	static final String UNLIMITED = "Unlimited";

	static final String UNCATEGORIZED = "Uncategorized";
	/** Built-in categories, as the web template lists them: id and name. */
	static final Object[][] CATEGORIES = { { 0, "All" }, { -1, UNCATEGORIZED }, { -2, "Incomplete" },
			{ -3, "Completed" }, { -4, "Waiting" }, { -5, "Downloading" }, { -6, "Erroneous" },
			{ -7, "Paused" }, { -8, "Ever seen complete" }, { -9, "Video" }, { -10, "Audio" },
			{ -11, "Archive" }, { -12, "CD image" }, { -13, "Document" }, { -14, "Picture" },
			{ -15, "Program" }, { 1, "Movies" }, { 2, "Music" } };
	/** Search types of the app and the file type of the catalogue that each one selects. */
	static final Map<String, String> SEARCH_TYPES = Map.of("Archive", "Archive", "Audio", "Audio", "Iso",
			"CD image", "Doc", "Document", "Image", "Picture", "Pro", "Program", "Video", "Video");
	static final Pattern ED2K = Pattern.compile("ed2k://\\|file\\|([^|]+)\\|(\\d+)\\|([0-9A-Fa-f]{32})\\|/?");
	static final int GRAPH_SAMPLES = 100;
	/** The ed2k server that the stand-in is connected to: its users, most users and files. */
	static final long SERVER_USERS = 2500000, SERVER_MAX_USERS = 4000000, SERVER_FILES = 180000000;

	static class Download {
		String name, state, prio, category, type, hash, sources;
		long size;
		double completed;
		float speed;
		boolean seenComplete;
	}

	static class Result {
		String name, hash, sources, type;
		long size;
	}

	private final HttpServer server;
	private final String password;
	private final int templateType;
	private final int templateVersion;
	private final Set<Long> sessions = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private final List<Download> downloads = new ArrayList<>();
	private final List<Result> catalogue = new ArrayList<>();
	private List<Result> searchResults = new ArrayList<>();
	private final Map<String, Integer> limits = new LinkedHashMap<>();
	private final List<float[]> samples = new ArrayList<>();
	private long lastUpdate = System.currentTimeMillis();
	private double uploaded;

	public EMuleWebServer(int port, String password, int templateType, int templateVersion) throws IOException {
		this.password = password;
		this.templateType = templateType;
		this.templateVersion = templateVersion;
		String data = System.getProperty("emule.data", "stubs/emule");
		for (String line : Files.readAllLines(Paths.get(data, "downloads.txt"))) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 11)
				continue;
			Download d = new Download();
			d.name = f[0];
			d.size = Long.parseLong(f[1]);
			d.completed = Long.parseLong(f[2]);
			d.state = f[3];
			d.speed = Float.parseFloat(f[4]);
			d.sources = f[5];
			d.prio = f[6];
			d.category = f[7];
			d.type = f[8];
			d.hash = f[9];
			d.seenComplete = f[10].equals("1");
			downloads.add(d);
		}
		for (String line : Files.readAllLines(Paths.get(data, "catalogue.txt"))) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 5)
				continue;
			Result r = new Result();
			r.name = f[0];
			r.size = Long.parseLong(f[1]);
			r.hash = f[2];
			r.sources = f[3];
			r.type = f[4];
			catalogue.add(r);
		}
		limits.put("MaxCapDownVal", 500);
		limits.put("MaxCapUpVal", 100);
		limits.put("MaxDownVal", 0);
		limits.put("MaxUpVal", 50);
		limits.put("MaxSourcesVal", 400);
		limits.put("MaxConnectionsVal", 500);
		limits.put("MaxConnectionsPer5Val", 20);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public EMuleWebServer start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java stubs/emule/EMuleWebServer.java PORT PASSWORD [TEMPLATE_TYPE] [TEMPLATE_VERSION]");
			System.exit(2);
		}
		EMuleWebServer s = new EMuleWebServer(Integer.parseInt(args[0]), args[1],
				args.length > 2 ? Integer.parseInt(args[2]) : 1, args.length > 3 ? Integer.parseInt(args[3]) : 5);
		s.start();
		System.out.println("eMule web server stand-in on http://127.0.0.1:" + s.getPort() + "/");
	}

	// ---- HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = new LinkedHashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		try (InputStream in = ex.getRequestBody()) {
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
		}
		String w = first(p, "w");
		String page;
		boolean stop = false;
		if ("password".equals(w)) {
			if (password.equals(first(p, "p"))) {
				long session = random.nextLong() & Long.MAX_VALUE;
				// Sessions are added here and removed only on logout. eMule's own web server also
				// drops sessions that stay idle too long, but this stub never expires one.
				sessions.add(session);
				page = data("info", json(information(session)));
			} else {
				page = loginPage();
			}
		} else if (!isSession(first(p, "ses"))) {
			page = loginPage();
		} else {
			update();
			switch (w == null ? "" : w) {
			case "transfer":
				page = transfer(p);
				break;
			case "myinfo":
				page = data("myinfo", myInfo());
				break;
			case "stats":
				page = raw("stats2", "#NOJSON#Stats#" + stats() + "#ENDNOJSON#");
				break;
			case "graphs":
				page = data("graphs", json(graphs()));
				break;
			case "options":
				page = options(p);
				break;
			case "search":
				page = search(p);
				break;
			case "logout":
				sessions.remove(Long.parseLong(first(p, "ses")));
				page = loginPage();
				break;
			case "close":
				System.out.println("eMule: closing");
				page = loginPage();
				stop = true;
				break;
			// On this request eMule shuts the computer down. This stub only prints a line and
			// returns the login page, and the process keeps running.
			case "shutdown":
				System.out.println("eMule: shutting the computer down");
				page = loginPage();
				break;
			// On this request eMule reboots the computer. This stub only prints a line and returns
			// the login page, and nothing restarts.
			case "reboot":
				System.out.println("eMule: rebooting the computer");
				page = loginPage();
				break;
			default:
				page = data("info", json(information(null)));
			}
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Server", "eMule");
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		if (stop)
			new Thread(this::stop).start();
	}

	private static void parse(String query, Map<String, List<String>> p) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	private static String first(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		return v == null ? null : v.get(0);
	}

	private boolean isSession(String ses) {
		try {
			return ses != null && sessions.contains(Long.parseLong(ses));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// ---- pages of the template

	private String loginPage() {
		String info = "{\"tmplType\":" + templateType + ",\"tmplVersion\":" + templateVersion + ",\"charset\":\"UTF-8\"}";
		return "<html><head><title>eMule</title></head><body><div id=\"emrc-info\" name=\"login\">" + escape(info)
				+ "</div><form method=\"post\"><input type=\"password\" name=\"p\"><input type=\"hidden\" name=\"w\" value=\"password\"></form></body></html>";
	}

	/** A data page: the full template escapes it into emrc-info divs, the lite one sends it raw. */
	private String data(String name, String content) {
		if (templateType != 1)
			return content;
		return "<html><body><div id=\"emrc-info\" name=\"" + name + "\">" + escape(content) + "</div></body></html>";
	}

	private String raw(String name, String content) {
		if (templateType != 1)
			return content;
		return "<html><body><div id=\"emrc-info\" name=\"" + name + "\">" + content + "</div></body></html>";
	}

	private String transfer(Map<String, List<String>> p) {
		String cat = first(p, "cat");
		int catId = cat == null || cat.isEmpty() ? 0 : Integer.parseInt(cat);
		String op = first(p, "op");
		Download file = find(first(p, "file"));
		if (op != null && file != null)
			operate(op, file);
		if (p.containsKey("ed2k")) {
			for (String link : first(p, "ed2k").split("[\\r\\n]+"))
				addLink(link.trim(), catId);
		}
		if ("all".equals(first(p, "clearcompleted")))
			downloads.removeIf(d -> d.state.equals("complete"));
		// with an ed2k link cat is the destination of the link, not a filter
		int filter = p.containsKey("ed2k") ? 0 : catId;
		Map<String, Object> t = information(null);
		List<Object> down = new ArrayList<>();
		long totalSize = 0, totalDone = 0;
		for (Download d : downloads) {
			if (!matches(d, filter))
				continue;
			totalSize += d.size;
			totalDone += (long) d.completed;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("fname", escape(d.name));
			m.put("DownState", d.state);
			m.put("FileType", d.type);
			m.put("filehash", d.hash);
			m.put("Size", size(d.size));
			m.put("Completed", size((long) d.completed));
			m.put("Speed", d.state.equals("downloading") ? format(effectiveSpeed(d)) : "");
			m.put("Sources", d.state.equals("downloading") || d.state.equals("waiting") ? d.sources : "0(0)");
			m.put("PrioVal", d.prio);
			m.put("Category", d.category);
			m.put("FileInfo", escape("File name: " + d.name + "<br_head>\nHash: " + d.hash + "\nSize: " + size(d.size)
					+ "\nCompleted: " + size((long) d.completed) + "\nState: " + d.state));
			m.put("ed2k", link(d.name, d.size, d.hash));
			down.add(m);
		}
		t.put("TransferDown", down);
		Map<String, Object> downStats = new LinkedHashMap<>();
		downStats.put("TotalDownSize", size(totalSize));
		downStats.put("TotalDownTransferred", size(totalDone));
		downStats.put("TotalDownSpeed", downloadSpeed());
		downStats.put("TotalFiles", String.valueOf(down.size()));
		t.put("TransferDownStats", downStats);
		List<Object> up = new ArrayList<>();
		int peer = 0;
		for (Download d : uploading()) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("ClientState", "uploading");
			// eMule lists the peers it is really uploading to. Here one row is built for each
			// partly or fully downloaded file, with a fixed client version and numbered user
			// names.
			m.put("ClientSoftV", "eMule v0.50a");
			m.put("Username", "peer" + (++peer));
			m.put("FileName", escape(d.name));
			m.put("SessionRatio", format((float) (uploaded / Math.max(1, d.completed))));
			m.put("Speed", format(uploadSpeedPerSlot()));
			up.add(m);
		}
		t.put("TransferUp", up);
		Map<String, Object> upStats = new LinkedHashMap<>();
		upStats.put("TotalUp", String.valueOf(up.size()));
		upStats.put("TotalUpTransferred", size((long) uploaded));
		upStats.put("TotalUpSpeed", format(uploadSpeed()));
		t.put("TransferUpStats", upStats);
		if (templateType != 1) {
			t.put("CatBox", catBox());
			return json(t);
		}
		// the full template puts the category box in a div of its own, between the JSON's parts
		String s = json(t);
		return "<html><body><div id=\"emrc-info\" name=\"transfer\">" + escape(s.substring(0, s.length() - 1) + ",\"CatBox\":")
				+ "</div><div id=\"emrc-info\" name=\"transfer_down_header_catbox_value\">" + escape(catBox())
				+ "</div><div id=\"emrc-info\" name=\"transfer_end\">}</div></body></html>";
	}

	/** HtmlCleaner moves a div out of an anchor, so the name is held in a span that it keeps. */
	private String catBox() {
		StringBuilder sb = new StringBuilder();
		for (Object[] c : CATEGORIES)
			sb.append("<a href=\"?w=transfer&amp;cat=").append(c[0]).append("\"><span><img src=\"category.gif\">")
					.append(escape((String) c[1])).append("</span></a>");
		return sb.toString();
	}

	private String myInfo() {
		// eMule reports its live ed2k and Kad connections here. This stub always returns the same
		// loopback host, IDs and server description, and reads only the web port from the running
		// server.
		String host = "127.0.0.1";
		return "#NOJSON#MyInfoLog#\neD2K Network\nStatus: " + CONNECTED + "\nIP:Port: " + host + ":4662\nID: 16777343\n"
				+ "Name: Loopback Server\nDescription: Local test server\nIP:Port: " + host + ":4661\nVersion: 17.15\n"
				+ String.format(Locale.US, "Users: %,d\nFiles: %,d\nConnection: ", SERVER_USERS, SERVER_FILES) + CONNECTED + "\n"
				+ "Kad Network\nStatus: " + CONNECTED + "\nUDP Status: Open\nIP:Port: " + host + ":4672\nID: 1234567890\n"
				+ "Web Interface\nStatus: Enabled\nURL: http://" + host + ":" + getPort() + "/\n#ENDNOJSON#";
	}

	private String stats() {
		long done = 0;
		for (Download d : downloads)
			done += (long) d.completed;
		return "<ul><li><span>Transfer</span><ul><li>Downloaded: " + size(done) + "</li><li>Uploaded: "
				+ size((long) uploaded) + "</li><li>Download speed: " + format(downloadSpeed()) + " KB/s</li><li>Upload speed: "
				+ format(uploadSpeed()) + " KB/s</li></ul></li><li><span>Connection</span><ul><li>Active connections: "
				+ connections() + "</li><li>Max connections: " + limits.get("MaxConnectionsVal")
				+ "</li></ul></li><li><span>Shared files</span><ul><li>Files: " + downloads.size() + "</li></ul></li></ul>";
	}

	private Map<String, Object> graphs() {
		StringBuilder down = new StringBuilder(), up = new StringBuilder(), conn = new StringBuilder();
		for (float[] s : samples) {
			String sep = down.length() > 0 ? "," : "";
			down.append(sep).append(Math.round(s[0] * 1024));
			up.append(sep).append(Math.round(s[1] * 1024));
			conn.append(sep).append(Math.round(s[2]));
		}
		Map<String, Object> g = information(null);
		g.put("GraphDownload", down.toString());
		g.put("GraphUpload", up.toString());
		g.put("GraphConnections", conn.toString());
		return g;
	}

	private String options(Map<String, List<String>> p) {
		if ("true".equals(first(p, "saveprefs"))) {
			String[][] names = { { "maxcapdown", "MaxCapDownVal" }, { "maxcapup", "MaxCapUpVal" }, { "maxdown", "MaxDownVal" },
					{ "maxup", "MaxUpVal" }, { "maxsources", "MaxSourcesVal" }, { "maxconnections", "MaxConnectionsVal" },
					{ "maxconnectionsperfive", "MaxConnectionsPer5Val" } };
			for (String[] n : names)
				if (first(p, n[0]) != null)
					limits.put(n[1], Integer.parseInt(first(p, n[0])));
		}
		Map<String, Object> o = information(null);
		o.putAll(limits);
		return data("options", json(o));
	}

	private String search(Map<String, List<String>> p) {
		String toSearch = first(p, "tosearch");
		if (toSearch != null) {
			String type = p.containsKey("type") ? SEARCH_TYPES.get(first(p, "type")) : null;
			long min = mb(first(p, "min")), max = mb(first(p, "max"));
			searchResults = new ArrayList<>();
			for (Result r : catalogue) {
				if (r.name.toLowerCase(Locale.ROOT).contains(toSearch.toLowerCase(Locale.ROOT).trim())
						&& (type == null || type.equals(r.type)) && r.size >= min && (max == 0 || r.size <= max))
					searchResults.add(r);
			}
		}
		if (p.containsKey("downloads")) {
			String cat = first(p, "cat");
			for (String hash : p.get("downloads"))
				for (Result r : searchResults)
					if (r.hash.equals(hash))
						addLink(link(r.name, r.size, r.hash), cat == null ? 0 : Integer.parseInt(cat));
		}
		StringBuilder sb = new StringBuilder("Search results#SearchResult#<table>");
		for (Result r : searchResults) {
			sb.append("<tr name=\"emrc-search-result\"><td><font>").append(escape(r.name))
					.append("</font><img name=\"emrc-search-result-file-type\" src=\"filetype_")
					.append(r.type.toLowerCase(Locale.ROOT).replace(' ', '-')).append(".gif\"></td><td><font>")
					.append(size(r.size)).append("</font></td><td><font>").append(r.hash).append("</font></td><td><font>")
					.append(r.sources).append("</font></td><td><a href=\"").append(escape(link(r.name, r.size, r.hash)))
					.append("\">ed2k</a></td></tr>");
		}
		sb.append("</table>#SearchResult#").append(searchResults.size()).append(" results");
		return templateType == 1 ? data("search", sb.toString()) : "<html><body>" + sb + "</body></html>";
	}

	// ---- state

	private Map<String, Object> information(Long session) {
		Map<String, Object> i = new LinkedHashMap<>();
		i.put("eMuleAppName", "eMule");
		i.put("version", "0.50a");
		i.put("VersionCheck", "0.50a?lcid=" + LCID);
		if (session != null)
			i.put("Session", session);
		i.put("CurFiles", String.valueOf(downloads.size()));
		i.put("CurDownload", downloadSpeed());
		i.put("MaxDownload", limit("MaxDownVal"));
		i.put("CurUpload", uploadSpeed());
		i.put("MaxUpload", limit("MaxUpVal"));
		i.put("CurConnection", connections());
		i.put("MaxConnection", limits.get("MaxConnectionsVal"));
		i.put("CurUsers", String.format(Locale.US, "%.1f M", SERVER_USERS / 1e6));
		i.put("MaxUsers", String.format(Locale.US, "%.1f M", SERVER_MAX_USERS / 1e6));
		return i;
	}

	private String limit(String key) {
		int v = limits.get(key);
		return v == 0 ? UNLIMITED : String.valueOf(v);
	}

	/** Advances the downloads by the time passed, at their speeds, and takes a graphs sample. */
	private void update() {
		long now = System.currentTimeMillis();
		double seconds = (now - lastUpdate) / 1000.0;
		lastUpdate = now;
		for (Download d : downloads) {
			if (d.state.equals("downloading")) {
				d.completed = Math.min(d.size, d.completed + effectiveSpeed(d) * 1024 * seconds);
				if (d.completed >= d.size) {
					d.state = "complete";
					d.seenComplete = true;
				}
			}
		}
		uploaded += uploadSpeed() * 1024 * seconds;
		samples.add(new float[] { downloadSpeed(), uploadSpeed(), connections() });
		if (samples.size() > GRAPH_SAMPLES)
			samples.remove(0);
	}

	/** The speed of a download, scaled down so that all of them keep under the download limit. */
	private float effectiveSpeed(Download d) {
		float total = 0;
		for (Download o : downloads)
			if (o.state.equals("downloading"))
				total += o.speed;
		int max = limits.get("MaxDownVal");
		return max > 0 && total > max ? d.speed * max / total : d.speed;
	}

	private float downloadSpeed() {
		float total = 0;
		for (Download d : downloads)
			if (d.state.equals("downloading"))
				total += effectiveSpeed(d);
		return Math.round(total * 10) / 10f;
	}

	private List<Download> uploading() {
		List<Download> up = new ArrayList<>();
		for (Download d : downloads)
			if ((d.state.equals("complete") || d.state.equals("downloading")) && d.completed > 0)
				up.add(d);
		return up;
	}

	private float uploadSpeedPerSlot() {
		int max = limits.get("MaxUpVal");
		return Math.min(10f, max > 0 ? (float) max / Math.max(1, uploading().size()) : 10f);
	}

	private float uploadSpeed() {
		return uploadSpeedPerSlot() * uploading().size();
	}

	private long connections() {
		long n = uploading().size();
		for (Download d : downloads)
			if (d.state.equals("downloading"))
				n += Long.parseLong(d.sources.split("\\(")[0]);
		return Math.min(n, limits.get("MaxConnectionsVal"));
	}

	private Download find(String hash) {
		for (Download d : downloads)
			if (d.hash.equalsIgnoreCase(String.valueOf(hash)))
				return d;
		return null;
	}

	private void operate(String op, Download d) {
		boolean done = d.state.equals("complete");
		switch (op) {
		case "pause":
			if (!done)
				d.state = "paused";
			break;
		case "stop":
			if (!done)
				d.state = "stopped";
			break;
		case "resume":
			if (d.state.equals("paused") || d.state.equals("stopped"))
				d.state = d.speed > 0 ? "downloading" : "waiting";
			break;
		case "cancel":
			downloads.remove(d);
			break;
		case "priolow":
			d.prio = "Low";
			break;
		case "prionormal":
			d.prio = "Normal";
			break;
		case "priohigh":
			d.prio = "High";
			break;
		case "prioauto":
			d.prio = "Auto";
			break;
		}
	}

	private void addLink(String link, int catId) {
		Matcher m = ED2K.matcher(link);
		if (!m.find() || find(m.group(3)) != null)
			return;
		Download d = new Download();
		d.name = m.group(1);
		d.size = Long.parseLong(m.group(2));
		d.hash = m.group(3).toUpperCase(Locale.ROOT);
		d.state = "downloading";
		d.speed = 500;
		d.sources = "5(0)";
		d.prio = "Normal";
		d.category = UNCATEGORIZED;
		for (Object[] c : CATEGORIES)
			if ((int) c[0] == catId && catId > 0)
				d.category = (String) c[1];
		d.type = typeOf(d.name);
		downloads.add(d);
	}

	private static String typeOf(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.matches(".*\\.(avi|mkv|mp4|mpg)$"))
			return "Video";
		if (n.matches(".*\\.(mp3|ogg|flac|wav)$"))
			return "Audio";
		if (n.matches(".*\\.(zip|rar|7z|gz)$"))
			return "Archive";
		if (n.matches(".*\\.(iso|bin|nrg)$"))
			return "CD image";
		if (n.matches(".*\\.(pdf|txt|doc|odt)$"))
			return "Document";
		if (n.matches(".*\\.(jpg|png|gif)$"))
			return "Picture";
		if (n.matches(".*\\.(exe|msi)$"))
			return "Program";
		return "";
	}

	/** eMule's categories: the built-in ones by state or file type, the others by name. */
	private static boolean matches(Download d, int cat) {
		switch (cat) {
		case 0:
			return true;
		case -2:
			return !d.state.equals("complete");
		case -3:
			return d.state.equals("complete");
		case -4:
			return d.state.equals("waiting");
		case -5:
			return d.state.equals("downloading");
		case -6:
			return d.state.equals("error");
		case -7:
			return d.state.equals("paused") || d.state.equals("stopped");
		case -8:
			return d.seenComplete;
		}
		for (Object[] c : CATEGORIES)
			if ((int) c[0] == cat)
				return cat < -8 ? d.type.equals(c[1]) : d.category.equals(c[1]);
		return false;
	}

	// ---- formats

	private static long mb(String value) {
		return value == null || value.trim().isEmpty() ? 0 : Long.parseLong(value.trim()) * 1024 * 1024;
	}

	static String size(long bytes) {
		if (bytes >= 1L << 30)
			return String.format(Locale.US, "%.2f GB", bytes / (double) (1L << 30));
		if (bytes >= 1L << 20)
			return String.format(Locale.US, "%.2f MB", bytes / (double) (1L << 20));
		return String.format(Locale.US, "%.2f KB", bytes / 1024.0);
	}

	static String format(float value) {
		return String.format(Locale.US, "%.1f", value);
	}

	static String link(String name, long size, String hash) {
		return "ed2k://|file|" + name + "|" + size + "|" + hash + "|/";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@SuppressWarnings("unchecked")
	static String json(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) o).entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> e = it.next();
				sb.append(json(e.getKey())).append(':').append(json(e.getValue())).append(it.hasNext() ? "," : "");
			}
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Iterator<Object> it = ((List<Object>) o).iterator(); it.hasNext();)
				sb.append(json(it.next())).append(it.hasNext() ? "," : "");
			return sb.append(']').toString();
		}
		return "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
