/*
 * Talks to an eMule web server over HTTP: it logs in, keeps the session, and turns the server's
 * template pages into beans or strings. A caller must call login first. Login fetches the template
 * descriptor from the server root, posts the password, checks the reported application name and
 * version, and stores server, port, password, session and template in the single shared instance.
 * Every later call appends a "w" action to the session-bearing base URL, sends a GET, requires the
 * Server header "eMule", and reads the content either as raw text or from the template's emrc-info
 * divs, depending on the template type. When a reply shows an expired session or JSON that will
 * not parse, the execute methods log in again, which replaces the session and base URL, and the
 * public methods retry exactly once with a freshly built URL.
 */
package it.jalrarel.android;

import android.webkit.URLUtil;

import com.fasterxml.jackson.core.JsonParseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.IOUtils;

import it.jalrarel.android.bean.Search;
import it.jalrarel.android.bean.TemplateInfo;
import it.jalrarel.android.bean.emule.Graphs;
import it.jalrarel.android.bean.emule.Information;
import it.jalrarel.android.bean.emule.Preferences;
import it.jalrarel.android.bean.emule.Transfer;
import it.jalrarel.android.exception.AccessDeniedException;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.exception.WrongPasswordException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class HttpManager {

	/**
	 * Applied by the shared request factory to every request it builds, so each GET and the login
	 * POST carry a JSON parser over the shared JSON factory.
	 */
	private class EMuleHttpRequestInitializer implements HttpRequestInitializer {

		/**
		 * Initialize the HTTP request to set the JsonObjectParser
		 */
		@Override
		public void initialize(HttpRequest request) throws IOException {
			request.setParser(new JsonObjectParser(Utility.JSON_FACTORY));
		}
	}

	private static final boolean FORCE_PARSE_AS_STRING = true;
	/**
	 * Created lazily by getInstance and shared by all callers, so the login state below is global
	 * to the app.
	 */
	private static HttpManager sInstance = null;
	/**
	 * Assigned only in the constructor, so it is non-null once getInstance has run; every request
	 * in this class is built from it.
	 */
	private static HttpRequestFactory sRequestFactory = null;

	private String mServer;
	private String mPort;
	private String mPassword;
	/**
	 * Session id returned by a successful login; null until then, which keeps isLoggedIn false.
	 */
	private Long mSession;
	/**
	 * Cached session URL, rebuilt by every successful login, so a retry that calls getBaseUrl
	 * after a re-login gets the new session.
	 */
	private String mBaseUrl;
	/**
	 * Cleared whenever a reply shows an expired session, so isLoggedIn stays false if the re-login
	 * that follows fails.
	 */
	private TemplateInfo mTemplateInfo;

	/**
	 * Creates a java.net based transport and replaces the static factory with one that uses the
	 * JSON-parser initializer.
	 */
	private HttpManager() {
		HttpTransport httpTransport = new NetHttpTransport();
		sRequestFactory = httpTransport.createRequestFactory(new EMuleHttpRequestInitializer());
	}

	/**
	 * The first call creates the instance and later calls return the same one; the check is not
	 * synchronized.
	 */
	public static HttpManager getInstance() {
		if (sInstance == null) {
			sInstance = new HttpManager();
		}
		return sInstance;
	}

	/**
	 * Builds the URL on first use; throws HttpManagerNotInitializedException if login has not yet
	 * stored server, port and session.
	 */
	private String getBaseUrl() throws HttpManagerNotInitializedException {
		if (mBaseUrl == null)
			buildBaseUrl();
		return mBaseUrl;
	}

	/**
	 * Only login calls this, always just before buildBaseUrl, so the stored fields and mBaseUrl
	 * describe the same session.
	 */
	private void setParameters(String server, String port, String password, Long session, TemplateInfo ti) {
		mServer = server;
		mPort = port;
		mPassword = password;
		mSession = session;
		mTemplateInfo = ti;
	}

	private void buildBaseUrl() throws HttpManagerNotInitializedException {
		if (mServer == null || mPort == null || mSession == null)
			throw new HttpManagerNotInitializedException("Http manager not initialized");
		mBaseUrl = Constants.Configuration.PROTOCOL + mServer + ":" + mPort + "?ses=" + mSession;
	}

	/**
	 * True only after login stored both a session and a template; every execute variant checks
	 * this before sending anything.
	 */
	public synchronized boolean isLoggedIn() {
		return (mSession != null && mTemplateInfo != null);
	}

	/**
	 * Validates in three stages and reports every failure as MalformedURLException: Android's URL
	 * check, GenericUrl parsing, then host and port.
	 */
	private HttpRequest buildGetRequest(String url) throws IOException {
		if (!URLUtil.isValidUrl(url))
			throw new MalformedURLException("URL not valid: " + url);
		GenericUrl gUrl;
		try {
			gUrl = new GenericUrl(url);
		} catch (Exception e) {
			throw new MalformedURLException("URL not valid: " + url);
		}
		// GenericUrl reports -1 when no port is written, so the URL must name a port from 1 to
		// 65535; every URL built in this class appends one.
		if (gUrl.getHost() == null || gUrl.getPort() <= 0 || gUrl.getPort() > 65535) {
			throw new MalformedURLException("URL not valid: " + url);
		}
		return sRequestFactory.buildGetRequest(gUrl);
	}

	/**
	 * Sends the request, rejects replies whose Server header is not exactly "eMule", extracts the
	 * JSON text and parses it into dataClass.
	 */
	private <T> T execute(HttpRequest request, Class<T> dataClass) throws IOException, TimeoutExpiredException,
			TemplateNotValidException, VersionNotSupportedException, TemplateOutdatedException,
			SessionExpiredException, HttpManagerNotInitializedException {
		if (!isLoggedIn())
			throw new HttpManagerNotInitializedException("Not logged in");
		HttpResponse response;
		try {
			response = request.execute();
		} catch (IOException e) {
			throw e;
		}
		String serverHeader = response.getHeaders().getFirstHeaderStringValue("Server");
		if (serverHeader == null || !serverHeader.equals("eMule"))
			throw new VersionNotSupportedException("eMule server not recognized");
		T parsed;
		try {
			JsonObjectParser parser = new JsonObjectParser(Utility.JSON_FACTORY);
			String content;
			// Only TYPE_FULL templates are read through the emrc-info divs; any other type is read
			// as raw text. After that, each backslash not followed by n, b, t, f, r or a quote is
			// doubled, so the text a\x becomes a\\x before parsing.
			if (mTemplateInfo.getTmplType() != Constants.Template.TYPE_FULL) {
				content = parseAsString(response.getContent(), mTemplateInfo.getCharset());
			} else {
				content = getJsonInfo(response.getContent(), mTemplateInfo.getCharset(), false);
			}
			// escape the backslashes that don't start a known escape sequence
			content = content.replaceAll("\\\\(?![nbtfr\"']{1})", "\\\\\\\\");
			// the text is already decoded from the template's charset; the JSON parser reads UTF-8
			parsed = parser.parseAndClose(new ByteArrayInputStream(content.getBytes("UTF-8")),
					Charset.forName("UTF-8"), dataClass);
		} catch (JsonParseException e) {
			// A reply that is not valid JSON is treated as a timed-out session. The template is
			// cleared, login is redone with the stored credentials, and TimeoutExpiredException
			// tells the caller to retry. If the re-login throws, its exception propagates instead.
			mTemplateInfo = null;
			login(mServer, mPort, mPassword);
			throw new TimeoutExpiredException("Timeout occurred", e);
		} catch (SessionExpiredException e) {
			// getJsonInfo found the login form instead of data; the re-login installs a new
			// session, and rethrowing lets the caller retry with a rebuilt URL.
			mTemplateInfo = null;
			login(mServer, mPort, mPassword);
			throw e;
		}
		return parsed;
	}

	/**
	 * Same login and Server-header checks as the typed execute, but it returns the extracted text
	 * unparsed. Here only TYPE_LITE reads raw text; every other type goes through the emrc-info
	 * extraction.
	 */
	private String execute(HttpRequest request) throws IOException, TemplateNotValidException,
			VersionNotSupportedException, TemplateOutdatedException, SessionExpiredException,
			HttpManagerNotInitializedException {
		if (!isLoggedIn())
			throw new HttpManagerNotInitializedException("Not logged in");
		HttpResponse response;
		try {
			response = request.execute();
		} catch (IOException e) {
			throw e;
		}
		String serverHeader = response.getHeaders().getFirstHeaderStringValue("Server");
		if (serverHeader == null || !serverHeader.equals("eMule"))
			throw new VersionNotSupportedException("eMule server not recognized");
		String result;
		try {
			if (mTemplateInfo.getTmplType() == Constants.Template.TYPE_LITE) {
				result = parseAsString(response.getContent(), mTemplateInfo.getCharset());
			} else {
				result = getJsonInfo(response.getContent(), mTemplateInfo.getCharset(), false);
			}
		} catch (SessionExpiredException e) {
			// Same recovery as in the typed execute: drop the template, log in again with the
			// stored credentials, then rethrow so the caller can retry.
			mTemplateInfo = null;
			login(mServer, mPort, mPassword);
			throw e;
		}
		return result;
	}

	/**
	 * Sends the request and closes the connection at once without reading the body, so an expired
	 * session or a non-eMule server is not detected here.
	 */
	private void executeNoResult(HttpRequest request) throws IOException, HttpManagerNotInitializedException {
		if (!isLoggedIn())
			throw new HttpManagerNotInitializedException("Not logged in");
		request.execute().disconnect();
	}

	/**
	 * Reads the whole stream into memory and decodes it with the given charset; a null stream
	 * yields an empty string, and an unknown charset name raises an IOException.
	 */
	private String parseAsString(InputStream content, String charset) throws IOException {
		String result;
		if (content == null)
			result = "";
		else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copy(content, out);
			result = out.toString(charset);
		}
		return result;
	}

	/**
	 * Cleans the HTML, collects every div whose id is emrc-info, and concatenates their contents
	 * in document order into one JSON text. fromLogin is true during login, where the login div is
	 * expected and must not count as an expired session.
	 */
	private String getJsonInfo(InputStream content, String charset, boolean fromLogin)
			throws TemplateNotValidException, SessionExpiredException {
		Object[] idNodes;
		TagNode root;
		HtmlCleaner htmlCleaner;
		try {
			htmlCleaner = new HtmlCleaner();
			root = htmlCleaner.clean(content, charset);
			String XPATH_EMRC_TAG = "//div[@id='emrc-info']";
			// Any failure while cleaning or evaluating the XPath is reported as
			// TemplateNotValidException.
			idNodes = root.evaluateXPath(XPATH_EMRC_TAG);
		} catch (Exception e) {
			throw new TemplateNotValidException("Template info not found");
		}
		// With no emrc-info div, the page is either an access-denied message or not a supported
		// template.
		if (idNodes == null || idNodes.length == 0) {
			// check if access was denied
			if (root.hasChildren()) {
				List<TagNode> children = root.getChildTagList();
				if (children.size() > 1) {
					// Only the text of the root's second child tag is tested against the
					// access-denied message.
					CharSequence c = children.get(1).getText();
					if (c != null && c.toString().startsWith(Constants.Template.LOGIN_ACCESS_DENIED_MESSAGE)) {
						throw new AccessDeniedException(Constants.Template.LOGIN_ACCESS_DENIED_MESSAGE);
					}
				}
			}
			throw new TemplateNotValidException("emrc-info node not found");
		}
		// Each div's name attribute decides how its inner HTML joins the result.
		StringBuilder sb = new StringBuilder();
		for (Object o : idNodes) {
			TagNode node = (TagNode) o;
			// The category box value is HTML-unescaped, trimmed, stripped of every double quote
			// and wrapped in quotes, so  Music "A"  becomes "Music A".
			if (node.getAttributeByName("name").equals(Constants.Template.CATBOX_VALUE_NAME)) {
				String t = StringEscapeUtils.unescapeHtml(htmlCleaner.getInnerHtml(node));
				sb.append('"');
				sb.append(t.trim().replaceAll("\"", ""));
				sb.append('"');
			} else if (node.getAttributeByName("name").equals(Constants.Template.STATISTICS_NAME)) {
				// The statistics fragment is appended as-is, with no HTML unescaping.
				sb.append(htmlCleaner.getInnerHtml(node));
			} else if (node.getAttributeByName("name").equals(Constants.Template.EMRC_DIV_LOGIN_NAME) && !fromLogin) {
				throw new SessionExpiredException("Session expired");
			} else {
				sb.append(StringEscapeUtils.unescapeHtml(htmlCleaner.getInnerHtml(node)));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null before the first login and after an expired session cleared it.
	 */
	public TemplateInfo getTemplateInfo() {
		return mTemplateInfo;
	}

	/**
	 * Gets the template information for a specific server
	 * 
	 * @param server
	 *            IP of the server
	 * @param port
	 *            Port of the server
	 * @return TemplateInfo the compatible template information
	 * @throws IOException
	 * @throws TemplateNotValidException
	 * @throws TemplateOutdatedException
	 * @throws SessionExpiredException
	 * @throws VersionNotSupportedException
	 */
	private TemplateInfo getTemplateInfo(String server, String port) throws IOException, TemplateNotValidException,
			TemplateOutdatedException, SessionExpiredException, VersionNotSupportedException {
		StringBuilder builder = new StringBuilder();
		builder.append(Constants.Configuration.PROTOCOL).append(server).append(':').append(port);
		HttpRequest fakeRequest;
		TemplateInfo ti;
		HttpResponse response = null;
		try {
			// A plain GET to the server root with no session; the root page carries the template
			// descriptor.
			fakeRequest = buildGetRequest(builder.toString());
			response = fakeRequest.execute();
			String serverHeader = response.getHeaders().getFirstHeaderStringValue("Server");
			if (serverHeader == null || !serverHeader.equals("eMule"))
				throw new VersionNotSupportedException("eMule server not recognized");
			JsonObjectParser parser = new JsonObjectParser(Utility.JSON_FACTORY);
			// The charset comes from the response's content type, because the template, which
			// names its own charset, is not known yet. fromLogin is true so the login div this
			// page may carry is not treated as expiry.
			ti = parser.parseAndClose(new StringReader(
					getJsonInfo(response.getContent(), response.getContentCharset().displayName(), true)),
					TemplateInfo.class);
		} catch (IOException e) {
			throw e;
		} catch (NullPointerException e) {
			// A NullPointerException here, such as from a response without a content charset, is
			// reported as an IOException.
			throw new IOException(e.getMessage());
		} catch (TemplateNotValidException e) {
			throw e;
		} finally {
			if (response != null)
				response.disconnect();
		}

		// The template is accepted only if its version equals one of the supported versions;
		// otherwise it is reported as outdated.
		if (ti == null) {
			throw new TemplateNotValidException("Template not valid");
		} else {
			for (int version : Constants.Configuration.TEMPLATE_SUPPORTED_VERSIONS) {
				if (ti.getTmplVersion() == version) {
					return ti;
				}
			}
			throw new TemplateOutdatedException("Template outdated");
		}
	}

	/**
	 * This method is the first one to call before using the other. Gets a
	 * session from a server and sets all the info useful for future connections
	 * 
	 * @param server
	 *            IP of the server
	 * @param port
	 *            Port of the server
	 * @param password
	 *            Password of the server
	 * @return Information object
	 * @throws IOException
	 * @throws VersionNotSupportedException
	 * @throws TemplateNotValidException
	 * @throws TemplateOutdatedException
	 * @throws SessionExpiredException
	 */
	public Information login(String server, String port, String password) throws IOException,
			VersionNotSupportedException, TemplateNotValidException, TemplateOutdatedException,
			SessionExpiredException {
		// The template is fetched and validated before the password is sent, because its type
		// decides how the login reply is read.
		if (server == null || port == null)
			throw new IOException("Server or port null");
		// check template
		TemplateInfo ti = getTemplateInfo(server, port);

		// build the url
		StringBuilder builder = new StringBuilder();
		builder.append(Constants.Configuration.PROTOCOL).append(server).append(':').append(port);
		// Rechecked here because the POST below builds its GenericUrl directly instead of going
		// through buildGetRequest.
		if (!URLUtil.isValidUrl(builder.toString()))
			throw new IOException("URL not valid");
		GenericUrl url = new GenericUrl(builder.toString());
		Map<String, String> paramsMap = new HashMap<String, String>();
		// Sent as a URL-encoded form body: p holds the password and w=password selects the login
		// action.
		paramsMap.put("p", password);
		paramsMap.put("w", "password");
		UrlEncodedContent data = new UrlEncodedContent(paramsMap);
		HttpResponse response = null;
		Information information;
		try {
			response = sRequestFactory.buildPostRequest(url, data).execute();
			JsonObjectParser parser = new JsonObjectParser(Utility.JSON_FACTORY);
			// Lite templates answer with JSON text directly. An access-denied reply is detected by
			// its prefix before parsing, and a reply that does not parse is taken to mean a wrong
			// password.
			if (ti.getTmplType() == Constants.Template.TYPE_LITE) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				IOUtils.copy(response.getContent(), baos);
				String info = baos.toString(ti.getCharset());
				if (info.startsWith(Constants.Template.LOGIN_ACCESS_DENIED_MESSAGE))
					throw new AccessDeniedException(Constants.Template.LOGIN_ACCESS_DENIED_MESSAGE);
				try {
					information = parser.parseAndClose(new StringReader(info), Information.class);
				} catch (JsonParseException e) {
					throw new WrongPasswordException("Wrong password");
				}
			} else if (ti.getTmplType() == Constants.Template.TYPE_FULL) {
				// Full templates wrap the JSON in emrc-info divs; fromLogin lets the login div
				// through instead of raising SessionExpiredException.
				information = parser.parseAndClose(
						new StringReader(getJsonInfo(response.getContent(), ti.getCharset(), true)),
						Information.class);
			} else {
				throw new TemplateNotValidException("Template not valid");
			}
			// A reply that parsed but carries no session also counts as a wrong password.
			if (information.getSession() == null)
				throw new WrongPasswordException("Wrong password");
		} catch (IOException e) {
			throw e;
		} finally {
			if (response != null)
				response.disconnect();
		}

		// check version
		if (!checkVersion(information))
			throw new VersionNotSupportedException(information.getVersion() + " not supported");

		// save configuration and template
		setParameters(server, port, password, information.getSession(), ti);
		try {
			buildBaseUrl();
		} catch (HttpManagerNotInitializedException e) {
			// shouldn't happen
		}
		return information;
	}

	/**
	 * Accepts the server only if its application name matches one supported name and its version
	 * matches one supported version; both must hold.
	 */
	private boolean checkVersion(Information information) {
		if (information == null)
			return false;
		boolean appname = false;
		for (String eMuleAppName : Constants.Configuration.EMULE_APPNAME_SUPPORTED) {
			if (information.geteMuleAppName().equals(eMuleAppName)) {
				appname = true;
				break;
			}
		}
		if (!appname) {
			return false;
		}
		for (String eMuleVersion : Constants.Configuration.EMULE_VERSION_SUPPORTED) {
			if (information.getVersion().equals(eMuleVersion)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method gets the content of the myinfo page
	 * 
	 * @return the content of the myinfo page
	 * @throws IOException
	 * @throws VersionNotSupportedException
	 * @throws TemplateNotValidException
	 * @throws TemplateOutdatedException
	 * @throws SessionExpiredException
	 * @throws HttpManagerNotInitializedException
	 */
	public String getMyInfo() throws IOException, VersionNotSupportedException, TemplateNotValidException,
			TemplateOutdatedException, SessionExpiredException, HttpManagerNotInitializedException {
		// Example: base URL + "&w=myinfo". The reply is returned as extracted text, not parsed.
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append("&w=").append("myinfo");
		String stats;
		try {
			stats = execute(buildGetRequest(sb.toString()));
		} catch (IOException e) {
			throw e;
		} catch (SessionExpiredException e) {
			// execute already logged in again, so getBaseUrl now carries the new session; a second
			// expiry propagates to the caller.
			StringBuilder sb2 = new StringBuilder(getBaseUrl());
			sb2.append("&w=").append("myinfo");
			stats = execute(buildGetRequest(sb2.toString()));
		}
		return stats;
	}

	/**
	 * Web based API for Clearing Completed List
	 * 
	 * @return the Transfer parsed from the response
	 * @throws IOException
	 * @throws TimeoutExpiredException
	 * @throws TemplateNotValidException
	 * @throws VersionNotSupportedException
	 * @throws TemplateOutdatedException
	 * @throws SessionExpiredException
	 * @throws HttpManagerNotInitializedException
	 */
	public Transfer clearCompleted() throws IOException, TimeoutExpiredException, TemplateNotValidException,
			VersionNotSupportedException, TemplateOutdatedException, SessionExpiredException,
			HttpManagerNotInitializedException {
		// Asks the server to clear all completed transfers and returns the transfer list from the
		// reply.
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append("&w=").append("transfer").append("&clearcompleted=all");
		Transfer response;
		try {
			response = execute(buildGetRequest(sb.toString()), Transfer.class);
		} catch (IOException e) {
			throw e;
		} catch (TimeoutExpiredException e) {
			// Both retry paths rebuild the URL because the failed execute re-logged in and
			// replaced the session; a second failure propagates.
			StringBuilder sb2 = new StringBuilder(getBaseUrl());
			sb2.append("&w=").append("transfer").append("&clearcompleted=all");
			response = execute(buildGetRequest(sb2.toString()), Transfer.class);
		} catch (SessionExpiredException e) {
			StringBuilder sb2 = new StringBuilder(getBaseUrl());
			sb2.append("&w=").append("transfer").append("&clearcompleted=all");
			response = execute(buildGetRequest(sb2.toString()), Transfer.class);
		}
		return response;
	}

	/**
	 * Builds the request for a generic operation on a transfer
	 * 
	 * @param op
	 *            the number representing the operation
	 * @param fileHash
	 *            the hash of the file
	 * @return the GET request for the operation
	 * @throws IOException
	 * @throws HttpManagerNotInitializedException
	 */
	private HttpRequest buildDoOpRequest(String op, String fileHash) throws IOException,
			HttpManagerNotInitializedException {
		// For op "pause" and hash "ABC", this gives base URL + "&w=transfer&op=pause&file=ABC";
		// neither value is URL-encoded.
		return buildGetRequest(getBaseUrl() + "&w=transfer&op=" + op + "&file=" + fileHash);
	}

	/**
	 * Runs the operation and parses the reply as a Transfer. A retry builds a new request through
	 * getBaseUrl, so it uses the session installed by the re-login.
	 */
	public Transfer doOp(String op, String fileHash) throws IOException, TimeoutExpiredException,
			TemplateNotValidException, VersionNotSupportedException, TemplateOutdatedException,
			SessionExpiredException, HttpManagerNotInitializedException {
		Transfer transfer;
		try {
			transfer = execute(buildDoOpRequest(op, fileHash), Transfer.class);
		} catch (IOException e) {
			throw e;
		} catch (TimeoutExpiredException e) {
			transfer = execute(buildDoOpRequest(op, fileHash), Transfer.class);
		} catch (SessionExpiredException e) {
			transfer = execute(buildDoOpRequest(op, fileHash), Transfer.class);
		}
		return transfer;
	}

	/**
	 * Sends the operation without reading the reply, so there is no re-login or retry on an
	 * expired session.
	 */
	public void doOpNoResult(String op, String fileHash) throws IOException, HttpManagerNotInitializedException {
		try {
			executeNoResult(buildDoOpRequest(op, fileHash));
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Gets the transfers of a category.
	 * 
	 * @param category
	 *            the category of the desired transfer
	 * @return the Transfer parsed from the response
	 * @throws IOException
	 * @throws TemplateNotValidException
	 * @throws VersionNotSupportedException
	 * @throws TemplateOutdatedException
	 * @throws SessionExpiredException
	 * @throws TimeoutExpiredException
	 * @throws HttpManagerNotInitializedException
	 */
	public Transfer getTransfer(Integer category) throws IOException, TimeoutExpiredException,
			TemplateNotValidException, VersionNotSupportedException, TemplateOutdatedException,
			SessionExpiredException, HttpManagerNotInitializedException {
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append("&w=").append("transfer");
		// A null category becomes 0, so getTransfer(null) requests base URL + "&w=transfer&cat=0".
		if (category == null)
			category = 0;
		sb.append("&cat=").append(category);
		Transfer response;
		try {
			response = execute(buildGetRequest(sb.toString()), Transfer.class);
		} catch (IOException e) {
			throw e;
		} catch (TimeoutExpiredException e) {
			StringBuilder sb2 = new StringBuilder(getBaseUrl());
			sb2.append("&w=").append("transfer");
			sb2.append("&cat=").append(category);
			response = execute(buildGetRequest(sb2.toString()), Transfer.class);
		} catch (SessionExpiredException e) {
			StringBuilder sb2 = new StringBuilder(getBaseUrl());
			sb2.append("&w=").append("transfer");
			sb2.append("&cat=").append(category);
			response = execute(buildGetRequest(sb2.toString()), Transfer.class);
		}
		return response;
	}

	private String buildAddEd2kLinkUrl(String url, Integer categ) throws HttpManagerNotInitializedException {
		/*
		 * call /?w=transfer&cat=nn&ed2k=xxxxxx where nn is the destination
		 * category id (0 when not given) and xxxxxx is the link with the
		 * new-line characters removed.
		 */
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append("&w=").append("transfer");
		if (categ == null)
			categ = 0;
		sb.append("&cat=").append(categ);
		sb.append("&ed2k=").append(url.replace("\n", ""));
		return sb.toString();
	}

	/**
	 * Adds the link and returns the refreshed transfer list; the URL is rebuilt for the single
	 * retry so the new session is used.
	 */
	public Transfer addED2KLink(String ed2kLink, Integer category) throws IOException, TimeoutExpiredException,
			TemplateNotValidException, VersionNotSupportedException, TemplateOutdatedException,
			SessionExpiredException, HttpManagerNotInitializedException {
		Transfer response;
		try {
			response = execute(buildGetRequest(buildAddEd2kLinkUrl(ed2kLink, category)), Transfer.class);
		} catch (IOException e) {
			throw e;
		} catch (TimeoutExpiredException e) {
			response = execute(buildGetRequest(buildAddEd2kLinkUrl(ed2kLink, category)), Transfer.class);
		} catch (SessionExpiredException e) {
			response = execute(buildGetRequest(buildAddEd2kLinkUrl(ed2kLink, category)), Transfer.class);
		}
		return response;
	}

	/**
	 * Sends a system action to the server, ignoring the response
	 * 
	 * @param request
	 *            the value of the "w" parameter of the action
	 * 
	 * @throws IOException
	 * @throws HttpManagerNotInitializedException
	 * 
	 */
	public void doSysAct(String request) throws IOException, HttpManagerNotInitializedException {
		// The given value becomes the "w" parameter verbatim; the reply is discarded and session
		// expiry goes unnoticed.
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append("&w=").append(request);
		try {
			executeNoResult(buildGetRequest(sb.toString()));
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Gets the server options.
	 * 
	 * @return the options retrieved from the template
	 * @throws IOException
	 * @throws TimeoutExpiredException
	 * @throws TemplateNotValidException
	 * @throws VersionNotSupportedException
	 * @throws TemplateOutdatedException
	 * @throws SessionExpiredException
	 * @throws HttpManagerNotInitializedException
	 */
	public Preferences getPreferences() throws IOException, TimeoutExpiredException, TemplateNotValidException,
			VersionNotSupportedException, TemplateOutdatedException, SessionExpiredException,
			HttpManagerNotInitializedException {
		// Requests base URL + "&w=options" and parses the reply into Preferences, retrying once
		// after a timeout or expired session.
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append("&w=").append("options");
		Preferences opts;
		try {
			opts = execute(buildGetRequest(sb.toString()), Preferences.class);
		} catch (IOException e) {
			throw e;
		} catch (TimeoutExpiredException e) {
			StringBuilder sb2 = new StringBuilder(getBaseUrl());
			sb2.append("&w=").append("options");
			opts = execute(buildGetRequest(sb2.toString()), Preferences.class);
		} catch (SessionExpiredException e) {
			StringBuilder sb2 = new StringBuilder(getBaseUrl());
			sb2.append("&w=").append("options");
			opts = execute(buildGetRequest(sb2.toString()), Preferences.class);
		}
		return opts;
	}

	/**
	 * Only non-null values are sent, so a Preferences with just maxDown 50 gives base URL +
	 * "&w=options&saveprefs=true&maxdown=50".
	 */
	private String buildSetPreferencesUrl(Preferences p) throws HttpManagerNotInitializedException {
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append("&w=").append("options");
		sb.append("&saveprefs=true");
		if (p.getMaxCapDownVal() != null)
			sb.append("&maxcapdown=").append(p.getMaxCapDownVal());
		if (p.getMaxCapUpVal() != null)
			sb.append("&maxcapup=").append(p.getMaxCapUpVal());
		if (p.getMaxDownVal() != null)
			sb.append("&maxdown=").append(p.getMaxDownVal());
		if (p.getMaxUpVal() != null)
			sb.append("&maxup=").append(p.getMaxUpVal());
		if (p.getMaxSourcesVal() != null)
			sb.append("&maxsources=").append(p.getMaxSourcesVal());
		if (p.getMaxConnectionsVal() != null)
			sb.append("&maxconnections=").append(p.getMaxConnectionsVal());
		if (p.getMaxConnectionsPer5Val() != null)
			sb.append("&maxconnectionsperfive=").append(p.getMaxConnectionsPer5Val());
		return sb.toString();
	}

	/**
	 * The server answers the save with the current options, which are parsed and returned; the
	 * retry resends the same values with the new session.
	 */
	public Preferences setPreferences(Preferences p) throws IOException, TimeoutExpiredException,
			TemplateNotValidException, VersionNotSupportedException, TemplateOutdatedException,
			SessionExpiredException, HttpManagerNotInitializedException {
		Preferences opts;
		try {
			opts = execute(buildGetRequest(buildSetPreferencesUrl(p)), Preferences.class);
		} catch (IOException e) {
			throw e;
		} catch (TimeoutExpiredException e) {
			opts = execute(buildGetRequest(buildSetPreferencesUrl(p)), Preferences.class);
		} catch (SessionExpiredException e) {
			opts = execute(buildGetRequest(buildSetPreferencesUrl(p)), Preferences.class);
		}
		return opts;
	}

	private String buildSearchUrl(Search search) throws HttpManagerNotInitializedException {
		// only the parameters that are set are added; unicode defaults to "on"
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append("&w=").append("search");
		if (search.getDownloads() != null) {
			// Each download entry adds its own parameter, so entries "1" and "2" give
			// "&downloads=1&downloads=2".
			for (String str : search.getDownloads()) {
				sb.append("&downloads=").append(str);
			}
		}
		if (search.getCategory() != null)
			sb.append("&cat=").append(search.getCategory());
		if (search.getToSearch() != null)
			sb.append("&tosearch=").append(search.getToSearch());
		if (search.getAvailability() != null)
			sb.append("&avail=").append(search.getAvailability());
		if (search.getExt() != null)
			sb.append("&ext=").append(search.getExt());
		if (search.getMaxSize() != null)
			sb.append("&max=").append(search.getMaxSize());
		if (search.getMethod() != null)
			sb.append("&method=").append(search.getMethod());
		if (search.getMinSize() != null)
			sb.append("&min=").append(search.getMinSize());
		if (search.getType() != null)
			sb.append("&type=").append(search.getType());
		if (search.getUnicode() != null)
			sb.append("&unicode=").append(search.getUnicode());
		else
			sb.append("&unicode=on");
		return sb.toString();
	}

	public String search(Search search) throws IOException, TemplateNotValidException, VersionNotSupportedException,
			TemplateOutdatedException, SessionExpiredException, HttpManagerNotInitializedException {
		String result;
		try {
			result = execute(buildGetRequest(buildSearchUrl(search)));
			// The extracted text must split into at least three parts on the search-result section
			// marker. Otherwise it is treated as an expired session, and the catch below retries
			// once.
			String[] vetString = result.split(Constants.Template.SECTION_SEARCH_RESULT);
			if (vetString.length < 3)
				throw new SessionExpiredException("Session expired");
		} catch (IOException e) {
			throw e;
		} catch (SessionExpiredException e) {
			// If execute re-logged in, the rebuilt URL carries the new session; if the marker
			// check alone failed, the retry reuses the current session. A second failure
			// propagates.
			result = execute(buildGetRequest(buildSearchUrl(search)));
			String[] vetString = result.split(Constants.Template.SECTION_SEARCH_RESULT);
			if (vetString.length < 3)
				throw new SessionExpiredException("Session expired");
		}
		return result;
	}

	public Graphs getGraphsData() throws HttpManagerNotInitializedException, IOException, TemplateNotValidException,
			TemplateOutdatedException, TimeoutExpiredException, VersionNotSupportedException,
			SessionExpiredException {
		// Requests base URL + "&w=graphs" and parses the reply into Graphs, retrying once with a
		// rebuilt URL after a timeout or expired session.
		String request = getBaseUrl() + "&w=graphs";
		Graphs result;
		try {
			result = execute(buildGetRequest(request), Graphs.class);
		} catch (IOException e) {
			throw e;
		} catch (TimeoutExpiredException e) {
			request = getBaseUrl() + "&w=graphs";
			result = execute(buildGetRequest(request), Graphs.class);
		} catch (SessionExpiredException e) {
			request = getBaseUrl() + "&w=graphs";
			result = execute(buildGetRequest(request), Graphs.class);
		}
		return result;
	}

	public String getStatistics() throws HttpManagerNotInitializedException, IOException, TemplateNotValidException,
			TemplateOutdatedException, VersionNotSupportedException, SessionExpiredException {
		// Returns the extracted statistics text unparsed; only an expired session triggers the
		// single retry, since the untyped execute parses no JSON.
		String request = getBaseUrl() + "&w=stats";
		String result;
		try {
			result = execute(buildGetRequest(request));
		} catch (IOException e) {
			throw e;
		} catch (SessionExpiredException e) {
			request = getBaseUrl() + "&w=stats";
			result = execute(buildGetRequest(request));
		}
		return result;
	}

}
