/*
 * Callback that adjusts an HTTP connection before its request body is sent.
 */
package ru.fenrebex.esia_digital_profile.sender;

import java.net.HttpURLConnection;

public interface HttpRequestProcessor {
	void prepareRequest(HttpURLConnection httpConn);
}
