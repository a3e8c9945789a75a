// Stand-in replacement for the maker's wpcf socket library: what the client hands on to the app.
package com.selmelia.base.wpcf;

import org.apache.mina.core.session.IoSession;

public interface WpcfClientHandler {

    /** The server closed this login because the same user logged in elsewhere. */
    void kickedOutByServer();

    /** A message the server pushed. */
    void receivedMessage(IoSession session, String serverName, String messageId, int command, byte[] messageBody);

    /** The server's reply to a message this client sent under messageId. */
    void messageResponsed(String serverName, String messageId, int command, byte[] messageBody);
}
