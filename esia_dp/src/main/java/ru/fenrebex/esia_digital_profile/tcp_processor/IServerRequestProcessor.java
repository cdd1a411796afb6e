/*
 * Contract for handling a peer request and supplying the reply to send back.
 */
package ru.fenrebex.esia_digital_profile.tcp_processor;

import ru.fenrebex.dpo.exchange.Message;

public interface IServerRequestProcessor {
    void processServerRequest();

    Message getClientResponse();
}
