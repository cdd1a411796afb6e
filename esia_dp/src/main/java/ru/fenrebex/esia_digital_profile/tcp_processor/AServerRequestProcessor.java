/*
 * Maps message types to processor classes and builds a fresh processor for each message. Only
 * AUTH_CODE and EXCEPTION are registered, so any other type fails with SystemException. By default
 * the reply is STOP_SOCKET for the request's session, and post-processing does nothing.
 */
package ru.fenrebex.esia_digital_profile.tcp_processor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.dpo.exchange.MessageType;
import ru.fenrebex.exception.SystemException;

public abstract class AServerRequestProcessor implements IServerRequestProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(AServerRequestProcessor.class);

	private static final Map<MessageType, Class> PROCESSORS = new HashMap<>();

	static {
		PROCESSORS.put(MessageType.AUTH_CODE, AuthCodeProcessor.class);
		PROCESSORS.put(MessageType.EXCEPTION, ServerErrorProcessor.class);
	}

	final Message msgRequest;
	Message msgResponse;

	protected AServerRequestProcessor(Message msgRequest) {
		this.msgRequest = msgRequest;
	}

	public static AServerRequestProcessor getProcessor(MessageType type, Message msg) {
		final String errMsg = "Processor not found. Type:" + type;
		if (PROCESSORS.containsKey(type)) {
			try {
				// Uses the first declared constructor with the message as its argument, so each
				// registered class needs exactly one constructor taking a Message; reflection
				// failures are logged and wrapped.
				return (AServerRequestProcessor) PROCESSORS.get(type).getDeclaredConstructors()[0].newInstance(msg);
			} catch (Exception e) {
				LOG.error(errMsg, e);
				throw new SystemException(e);
			}
		} else {
			throw new SystemException(errMsg);
		}
	}

	public Message getClientResponse() {
		return new Message(MessageType.STOP_SOCKET, msgRequest.getSessionId(), true);
	}

	public void postProcessing() {
	}
}
