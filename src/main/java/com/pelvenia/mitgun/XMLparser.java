/*
 * The two steps are used in sequence by the screens: getXmlFromUrl fetches a response body as a
 * UTF-8 string, and getDomElement parses that string into a DOM document.
 */
package com.pelvenia.mitgun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Fetches an XML document over HTTP and parses it.
 */
public class XMLparser {

	/**
	 * Returns the body of a GET of the url.
	 */
	public String getXmlFromUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		// Both timeouts are 20 seconds, so a stalled server fails the caller after at most about
		// 20 s to connect, or 20 s without data while reading.
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		try {
			int rc = conn.getResponseCode();
			// Any status other than 200 throws with the status code, for example "HTTP
			// Communication Error, XMLparser: 500", and no body is read.
			if (rc != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP Communication Error, XMLparser: "
						+ rc);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count = -1;
			InputStream is = conn.getInputStream();
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			is.close();
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			// Runs both on success and on any exception.
			conn.disconnect();
		}
	}

	public Document getDomElement(String xml)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder().parse(
				new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
}
