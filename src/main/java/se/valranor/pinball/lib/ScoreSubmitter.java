/*
 * Talks to a score server over HTTP POST for one game and client name: submit sends a player's
 * score signed with HMAC-SHA1 and reads back an identifier, and toplist fetches ranked entries as
 * XML. Each call builds a fresh HttpClient and shuts its connection manager down in finally,
 * whether the request succeeded or not. Responses with status 200 are parsed by a SAX reader with
 * external entities turned off; for other statuses the body is read as text and reported. submit
 * returns failures inside SubmitResult, while toplist throws ToplistException.
 */
package se.valranor.pinball.lib;

import android.content.Context;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import se.valranor.config.PinballConfig;

public class ScoreSubmitter {
	/**
	 * game and client go with every request; toplist sends client as the "list" field.
	 */
	private String game;
	private String client;
	
	public ScoreSubmitter(String gameName, String clientName)
	{
		game = gameName;
		client = clientName;
	}
	
	/** Keep the parser from resolving external entities in server responses */
	private static void disableExternalEntities(XMLReader reader) {
		// A parser that rejects a feature is tolerated, and parsing then goes ahead with that
		// parser's own settings.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features
		}
	}
	
	/**
	 * Exactly one field is set: identifier after a parsed 200 response, error for a non-200 body
	 * or any exception.
	 */
	public static class SubmitResult {
		public SubmitResult(Integer value) { identifier = value; }
		public SubmitResult(String message) { error = message; }
		public Integer identifier;
		public String error;
	}
	/** Submit player name and score using HttpClient */
	public SubmitResult submit(Context context, String playerName, String score) {
		SubmitResult result;
		HttpParams params = new BasicHttpParams();
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(PinballConfig.nena_submit_uri);
		try {
			String name = URLEncoder.encode(playerName, "utf-8");
			// URLEncoder writes spaces as "+", so they are changed to "%20"; for example "Ann Lee"
			// becomes "Ann%20Lee" in the signed string.
			name = name.replace("+", "%20");
			// The signed text uses this fixed field order and the encoded name, while the form
			// below carries the raw name.
			String s = "score=" + score + "&name=" + name + "&game=" + game + "&client=" + client;
			Mac mac = Mac.getInstance("HMAC-SHA1");
			mac.init(PinballConfig.nenaSigKey);
			byte[] sig = mac.doFinal(s.getBytes("utf-8"));
			
			List<NameValuePair> submitter = new ArrayList<NameValuePair>();
			StringBuffer sigString = new StringBuffer();
			for (int i = 0; i < sig.length; i++) {
				// Each byte becomes two lowercase hex digits, negatives included (byte -1 gives
				// "ff"), so the 20-byte SHA-1 MAC yields 40 characters.
				sigString.append(String.format(Locale.US, "%02x", sig[i]));
			}
			submitter.add(new BasicNameValuePair("sig", sigString.toString()));
			submitter.add(new BasicNameValuePair("name", playerName));
			submitter.add(new BasicNameValuePair("score", score));
			submitter.add(new BasicNameValuePair("game", game));
			submitter.add(new BasicNameValuePair("client", client));
			
			UrlEncodedFormEntity post = new UrlEncodedFormEntity(submitter, "utf-8");
			httppost.setEntity(post);
			HttpResponse resp = httpclient.execute(httppost);
			
			boolean ret = resp.getStatusLine().getStatusCode() == 200;
			if (!ret) {
				// Each byte is appended as one char, so the error text is built byte by byte with
				// no charset decoding.
				InputStream str = resp.getEntity().getContent();
				StringBuffer sb = new StringBuffer();
				while (true) {
					int c = str.read();
					if (c == -1)
						break;
					sb.append((char)c);
				}
				result = new SubmitResult(sb.toString());
			} else {
				// A one-element array lets the anonymous handler write the result; it stays -1 if
				// no element carries an identifier attribute, and the last element that has one
				// wins.
				final int[] identifier = { -1 };
				InputStream str = resp.getEntity().getContent();
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				XMLReader reader = parser.getXMLReader();
				disableExternalEntities(reader);
				DefaultHandler handler = new DefaultHandler() {
					@Override  
					public void startElement(String uri,String localName,String name,Attributes attributes) throws SAXException {
						String id = attributes.getValue("identifier");
						if (id != null) {
							// A non-numeric identifier throws NumberFormatException, which the
							// outer catch turns into an error result.
							identifier[0] = Integer.parseInt(id);
						}
					}
				};
				reader.setContentHandler(handler);
				reader.parse(new InputSource(str));
				result = new SubmitResult(identifier[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including network, MAC setup or parse errors, becomes an error result
			// holding the exception text rather than being thrown.
			result = new SubmitResult(e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}
	
	public static class ToplistEntry {
		public ToplistEntry(String name, String score, String identifier) {
			this.name = name;
			// Throws NumberFormatException if score or identifier is missing or not numeric;
			// inside the toplist parser that aborts the whole request.
			this.score = Long.parseLong(score);
			this.identifier = Integer.parseInt(identifier);
		}
		public String name;
		public long score;
		public int identifier;
	}
	
	public static class Toplist {
		public int maxSize;
		public String error;
		public ArrayList<ToplistEntry> entries = new ArrayList<ToplistEntry>();
	}
	
	/** Get toplist using HttpClient */
	public Toplist toplist(Context context) throws ToplistException {
		HttpParams params = new BasicHttpParams();
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(PinballConfig.nena_toplist_uri);
		try {
			List<NameValuePair> submitter = new ArrayList<NameValuePair>();
			submitter.add(new BasicNameValuePair("format", "xml"));
			submitter.add(new BasicNameValuePair("game", game));
			submitter.add(new BasicNameValuePair("list", client));
			UrlEncodedFormEntity post = new UrlEncodedFormEntity(submitter, "utf-8");
			httppost.setEntity(post);
			HttpResponse resp = httpclient.execute(httppost);
			boolean ret = resp.getStatusLine().getStatusCode() == 200;
			if (ret) {
				final Toplist topList = new Toplist();
				// -1 means no toplist element with a size attribute was seen.
				topList.maxSize = -1;
				InputStream str = resp.getEntity().getContent();
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				XMLReader reader = parser.getXMLReader();
				disableExternalEntities(reader);
				DefaultHandler handler = new DefaultHandler() {
					public void startElement(String uri,String localName,String name,Attributes attributes) throws SAXException {
						// An "invalid" element only sets error; entries parsed so far are kept and
						// the list is still returned.
						if (name.equals("invalid"))
							topList.error = "<server error>";
						if (name.equals("toplist")) {
							topList.maxSize = Integer.parseInt(attributes.getValue("size"));
						} else if (name.equals("entry")) {
							topList.entries.add(new ToplistEntry(attributes.getValue("name"), attributes.getValue("score"), attributes.getValue("identifier")));
						}
					}
				};
				reader.setContentHandler(handler);
				reader.parse(new InputSource(str));
				return topList;
			} else {
				InputStream str = resp.getEntity().getContent();
				StringBuffer sb = new StringBuffer();
				while (true) {
					int c = str.read();
					if (c == -1)
						break;
					sb.append((char)c);
				}
				// This exception is caught by the catch below and wrapped again, so callers get
				// the server text as the message of the cause.
				throw new ToplistException(sb.toString());
			}
		} catch (Exception e) {
			// Every failure, including parse and number errors, reaches the caller as this one
			// checked exception type.
			throw new ToplistException(e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	public static class ToplistException extends Exception {
		private static final long serialVersionUID = 1L;
		public ToplistException(Exception e) { super(e); }
		public ToplistException(String msg) { super(msg); }
	}

}
