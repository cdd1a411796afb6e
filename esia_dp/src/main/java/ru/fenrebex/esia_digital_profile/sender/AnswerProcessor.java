/*
 * Callback that turns a successful HTTP connection into a JAX-RS Response.
 */
package ru.fenrebex.esia_digital_profile.sender;

import java.net.HttpURLConnection;

import javax.ws.rs.core.Response;

public interface AnswerProcessor {
	Response processMessage(HttpURLConnection httpConn);
}
