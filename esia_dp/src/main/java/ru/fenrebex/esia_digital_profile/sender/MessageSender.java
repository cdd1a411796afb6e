/*
 * Sends one HTTP request with an optional byte body and hands a 200 response to a caller-supplied
 * AnswerProcessor. sendMessage sets the method, keep-alive and timeout, lets an optional
 * HttpRequestProcessor adjust the connection, and writes the body. It then branches on the status:
 * 200 goes to the processor, 301, 302 and 303 repoint the URL field and recurse, and anything else
 * becomes an EsiaException.
 */
package ru.fenrebex.esia_digital_profile.sender;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.exception.EsiaException;

public class MessageSender {
	public static final String HTTP_ACCEPT_CHARSET = "utf-8";
	public static final String HTTP_CONTENT_TYPE = "Content-Type";
	public static final String HTTP_CONTENT_LENGTH = "Content-Length";
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageSender.class);
	private final byte[] reqDataBytes;
	/**
	 * Not final because a redirect overwrites it, so later calls on the same instance start at the
	 * last redirect target.
	 */
	private String urlStr;
	private HttpRequestProcessor requestProcessor = null;
	private final String reqMethod;

	public MessageSender(byte[] reqDataBytes, String urlStr, String reqMethod) {
		this.reqDataBytes = reqDataBytes;
		this.urlStr = urlStr;
		this.reqMethod = reqMethod;
	}

	public MessageSender(byte[] reqDataBytes, String urlStr, String reqMethod, HttpRequestProcessor requestProcessor) {
		this.reqDataBytes = reqDataBytes;
		this.urlStr = urlStr;
		this.requestProcessor = requestProcessor;
		this.reqMethod = reqMethod;
	}

	/**
	 * Each stream is read in its own try, so a failure in one does not stop the other:
	 * getInputStream throws for error statuses, and getErrorStream may return null. A stream that
	 * fails adds nothing.
	 */
	private static void appendDataFromIS(StringBuilder sb, HttpURLConnection httpConn) {
		try (InputStreamReader isr = new InputStreamReader(httpConn.getInputStream(), "UTF-8");
			 BufferedReader br = new BufferedReader(isr)) {
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(String.format("%s%n", line));
			}

		} catch (IOException e) {
		} catch (Exception e) {
		}

		try (InputStreamReader isr = new InputStreamReader(httpConn.getErrorStream(), "UTF-8");
			 BufferedReader br = new BufferedReader(isr)) {
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(String.format("%s%n", line));
			}

		} catch (IOException e) {
		} catch (Exception e) {
		}
	}

	public Response sendMessage(AnswerProcessor processor) throws IOException {
		LOGGER.debug("Send request esia");
		AppProperties properties = AppProperties.getInstance();
		String urlAddress = urlStr;
		try {
			LOGGER.debug("URL Address: " + urlAddress);

			URL url = new URL(urlAddress);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			try {
				httpConn.setInstanceFollowRedirects(true);
				// This static call turns on redirect following for every HttpURLConnection in the
				// JVM.
				HttpURLConnection.setFollowRedirects(true);

				httpConn.setDoOutput(true);
				httpConn.setRequestProperty("Connection", "Keep-Alive");
				httpConn.setRequestMethod(reqMethod);
				// The value is in milliseconds and bounds both connecting and reading; a missing,
				// zero or negative value keeps the defaults.
				Integer timeout = properties.getIntProperty("timeout");
				if (timeout != null && timeout > 0) {
					httpConn.setConnectTimeout(timeout);
					httpConn.setReadTimeout(timeout);
				}

				// This runs after the defaults so it can override them, and before the body is
				// opened, since request properties cannot change after that.
				if (requestProcessor != null)
					requestProcessor.prepareRequest(httpConn);

				if (reqDataBytes != null) {
					LOGGER.debug("req data: " + Base64.getEncoder().encodeToString(reqDataBytes));
					httpConn.setRequestProperty("Content-Length", Integer.toString(reqDataBytes.length));
					httpConn.setUseCaches(false);
					try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
						wr.write(reqDataBytes);
						wr.flush();
					}
				}

				// response
				Integer httpResult = httpConn.getResponseCode();
				if (httpResult == HttpURLConnection.HTTP_OK) {
					return processor.processMessage(httpConn);

				} else if (httpResult == HttpURLConnection.HTTP_MOVED_TEMP || httpResult == HttpURLConnection.HTTP_MOVED_PERM
						|| httpResult == HttpURLConnection.HTTP_SEE_OTHER) {
					// нужно изменить url - рекурсия
					urlStr = httpConn.getHeaderField("Location");
					return sendMessage(processor);

				} else {
					StringBuilder sb = new StringBuilder();
					appendDataFromIS(sb, httpConn);
					String errMsg = null;
					// The server's body text is preferred; if it is empty, the message falls back
					// to the status code and reason phrase, such as 500 Internal Server Error.
					if (sb.length() > 0) {
						errMsg = sb.toString();
					} else {

						errMsg = "Некорректный ответ от сервера: " + httpResult
								+ (httpConn.getResponseMessage() != null ? " " + httpConn.getResponseMessage() : "");
					}

					LOGGER.error(errMsg);
					throw new EsiaException(errMsg, httpResult.toString());
				}

			} finally {
				try {
					httpConn.disconnect();
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			// Every failure, including the EsiaException above, is logged here and rethrown
			// unchanged.
			LOGGER.error("Непредвиденная ошибка отправки", e);
			throw e;
		}
	}

}
