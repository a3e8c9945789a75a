// Stand-in replacement for the maker's wpcf socket library: the client on Apache MINA. It connects, logs in with
// the user id, token and extended information, sends messages, hands replies and pushes to its WpcfClientHandler,
// keeps the connection alive with a heartbeat and reports a lost login to its DisconnectedListener.
package com.selmelia.base.wpcf;

import com.selmelia.base.wpcf.WpcfCodec.Frame;
import com.selmelia.base.wpcf.exception.EntryServerConnectionException;
import com.selmelia.base.wpcf.exception.EntryServerException;
import com.selmelia.base.wpcf.listener.DisconnectedListener;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.DefaultWriteFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WpcfClient {

    private static final String LOGIN_ANSWER = "wpcf.login.answer";

    private final String serverName;
    private final String host;
    private final int port;
    private final String userId;
    private final String password;
    private final WpcfClientHandler handler;
    /** Seconds without a read before a heartbeat, and before the connection counts as dead. */
    private final int heartbeatSeconds;
    private final int timeoutSeconds;
    private String token;
    private byte[] extendedInformation;
    private DisconnectedListener disconnectedListener;
    private NioSocketConnector connector;
    private volatile IoSession session;
    private volatile boolean logined;
    private volatile boolean kickedOut;
    private volatile boolean networkDown;
    private volatile boolean destroyed;
    /** Pushes reach the handler in order on their own thread: a handler may wait for a reply, read on the I/O thread. */
    private final ExecutorService pushes = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "wpcf-push");
        thread.setDaemon(true);
        return thread;
    });

    public WpcfClient(String serverName, String host, int port, String userId, String password,
                      WpcfClientHandler handler, int heartbeatSeconds, int timeoutSeconds, String endPointAddress) {
        this.serverName = serverName;
        this.host = host;
        this.port = port;
        this.userId = userId;
        this.password = password;
        this.handler = handler;
        this.heartbeatSeconds = heartbeatSeconds;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExtendedInformation(byte[] extendedInformation) {
        this.extendedInformation = extendedInformation;
    }

    public void setDisconnectedListener(DisconnectedListener disconnectedListener) {
        this.disconnectedListener = disconnectedListener;
    }

    /** Connects and logs in; true once the server accepted the login. */
    public synchronized boolean connect() throws WpcfException, EntryServerException, EntryServerConnectionException {
        if (logined) {
            return true;
        }
        if (destroyed || networkDown) {
            throw new WpcfException(destroyed ? "destroyed" : "no network");
        }
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved()) {
            throw new EntryServerException("unknown host " + host);
        }
        if (connector == null) {
            connector = new NioSocketConnector();
            connector.setConnectTimeoutMillis(timeoutSeconds * 1000L);
            connector.getSessionConfig().setReaderIdleTime(heartbeatSeconds);
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new WpcfCodec()));
            connector.setHandler(new FrameHandler());
        }
        final BlockingQueue<Frame> answer = new LinkedBlockingQueue<Frame>();
        ConnectFuture future = connector.connect(address, (s, f) -> s.setAttribute(LOGIN_ANSWER, answer));
        if (!future.awaitUninterruptibly().isConnected()) {
            throw new EntryServerConnectionException("cannot connect to " + host + ":" + port, future.getException());
        }
        IoSession s = future.getSession();
        kickedOut = false;
        s.write(new Frame(WpcfCodec.LOGIN, null, 0, userId, token == null ? password : token, extendedInformation));
        Frame reply;
        try {
            reply = answer.poll(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply = null;
        }
        if (reply == null || reply.command != 1) {
            s.closeNow();
            throw new WpcfException(reply == null ? "no answer to the login" : "login refused: " + reply.text);
        }
        session = s;
        logined = true;
        return true;
    }

    public boolean isLogined() {
        return logined;
    }

    public boolean isKickedOutByServer() {
        return kickedOut;
    }

    /** Sends one message; toUserName names the user it is for, or is null for the server. */
    public WriteFuture sendMessage(String messageId, int command, byte[] body, String toUserName) {
        IoSession s = session;
        if (!logined || s == null) {
            return DefaultWriteFuture.newNotWrittenFuture(s, new WpcfException("not logged in"));
        }
        return s.write(new Frame(WpcfCodec.MESSAGE, messageId, command, toUserName, null, body));
    }

    /** false: the network is down, the connection is closed; true: it is back, and a lost login is reported. */
    public void setSystemNetworkStatus(boolean available) {
        networkDown = !available;
        IoSession s = session;
        if (!available && s != null) {
            s.closeNow();
        } else if (available && !logined && !kickedOut && !destroyed && disconnectedListener != null) {
            disconnectedListener.onDisconnected();
        }
    }

    public void destroy() {
        destroyed = true;
        pushes.shutdown();
        logined = false;
        IoSession s = session;
        if (s != null) {
            s.closeNow();
        }
        if (connector != null) {
            connector.dispose();
        }
    }

    private class FrameHandler extends IoHandlerAdapter {

        @Override
        @SuppressWarnings("unchecked")
        public void messageReceived(IoSession s, Object message) {
            Frame f = (Frame) message;
            switch (f.type) {
                case WpcfCodec.LOGIN_RESP:
                    ((BlockingQueue<Frame>) s.getAttribute(LOGIN_ANSWER)).offer(f);
                    break;
                case WpcfCodec.REPLY:
                    handler.messageResponsed(serverName, f.messageId, f.command, f.body);
                    break;
                case WpcfCodec.PUSH:
                    pushes.execute(() -> handler.receivedMessage(s, serverName, f.messageId, f.command, f.body));
                    break;
                case WpcfCodec.KICK:
                    kickedOut = true;
                    handler.kickedOutByServer();
                    s.closeNow();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void sessionIdle(IoSession s, IdleStatus status) {
            if (s.getIdleCount(status) * heartbeatSeconds >= timeoutSeconds) {
                s.closeNow();
            } else {
                s.write(new Frame(WpcfCodec.PING, null, 0, null, null, null));
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void sessionClosed(IoSession s) {
            Frame refused = new Frame(WpcfCodec.LOGIN_RESP, null, 0, null, "closed", null);
            ((BlockingQueue<Frame>) s.getAttribute(LOGIN_ANSWER)).offer(refused);
            if (s != session) {
                return;
            }
            session = null;
            logined = false;
            if (!destroyed && disconnectedListener != null) {
                disconnectedListener.onDisconnected();
            }
        }
    }
}
