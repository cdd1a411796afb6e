/*
 * Holds a shared, concurrent registry of TCP clients keyed by session id and closes them all on
 * request.
 */
package ru.fenrebex.esia_digital_profile.tcp_client_exchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPExchange {
    private static final Logger LOG = LoggerFactory.getLogger(TCPExchange.class);

    public static Map<String, TCPClient> TCP_CLIENTS = new ConcurrentHashMap<>();

    public static void closeClients() {

        for (TCPClient tcpClient : TCP_CLIENTS.values()) {
            try {
                // Each reader removes its own entry while this loop runs, which the concurrent map
                // allows; a failed close is logged and the loop goes on.
                tcpClient.close();
            } catch (IOException e) {
                LOG.debug("Error closing tcpClient", e);
            }
        }
    }

}
