package se.zalravia.sonos.event;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import se.zalravia.sonos.event.listener.OnEventListener;

/**
 * This class is responsible for open ports and listening for upnp events
 * from a sonos box (or any subscribed service). It accepts any event and
 * will parse it via an {@link EventParser} to an java object witch in turn will
 * be returned via an {@link OnEventListener}. If there is no EventParser
 * registered with an subscription (this should not really happen) the event
 * will be dropped.
 */
public class EventReciver {

    /**
     * These are the message "what" codes. Error messages carry the error code in arg1 and a String
     * in obj.
     */
    private static final int EVENT_RECIVED = 0;
    private static final int EVENT_ERROR = 1;

    public static final int ERROR_RECIVER_FAILED = 653211;
    public static final int ERROR_EVENT_HAD_NO_RECIVER = 653212;
    public static final int ERROR_PARSE_FAILED = 653213;

    private ListenerThread mListenerThread;
    private boolean isReciving = false;

    /**
     * The handler is created with the field, so it binds to the Looper of the thread that
     * constructs the EventReciver. Listeners run on that thread, not on the socket threads.
     */
    private Handler mEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (EVENT_RECIVED):
                    Event e = (Event) msg.obj;
                    final OnEventListener listener = mListenerMap.get(e.getSubscriptionId());

                    //There may be no listener registered for this subscription
                    if (listener != null) {
                        listener.onNewEvent(e);
                    }

                    break;
                case (EVENT_ERROR):
                    // obj is the exception text for receiver failures, but the player id for parse
                    // and no-receiver errors.
                    if (mOnEventErrorListener != null)
                        mOnEventErrorListener.onEventError(msg.arg1, (String) msg.obj);
                    break;
            }
        }
    };

    private OnEventErrorListener mOnEventErrorListener;

    /**
     * A map over alla parsers key: subscriptionID
     */
    private Map<String, EventParser<?>> mParserMap = Collections.synchronizedMap(new HashMap<String, EventParser<?>>());

    /**
     * A map over all listeners that listen for events. Which one that is listened between
     * is chosen by the subscriptionID. The same subscriptionID that the event has
     * key: subscriptionID value: the listener
     */
    private Map<String, OnEventListener<?>> mListenerMap = Collections.synchronizedMap(new HashMap<String, OnEventListener<?>>());

    public EventReciver() {

    }

    public EventReciver(OnEventErrorListener listener) {
        this.mOnEventErrorListener = listener;
    }

    public void registerOnEventErrorListener(OnEventErrorListener listener) {
        this.mOnEventErrorListener = listener;
    }

    public void unregisterOnEventErrorListener() {
        this.mOnEventErrorListener = null;
    }

    /**
     * Adds an event listener to the reciver. Must be called before reciving any events! <br/>
     * If this method is called and there is already an listener registered to the given subscription id
     * the already registered listener will be overwritten.
     *
     * @param subscriptionID the subscription id
     * @param parser         the parser to be used for prasing the event
     * @param l              the event listener
     * @param <E>            event type
     */
    public <E extends Event> void recive(String subscriptionID, EventParser<E> parser, OnEventListener<E> l) {
        // Registration is only allowed while receiving. stopReciving clears both maps, so
        // registrations must be repeated after each restart.
        if (!isReciving)
            throw new IllegalStateException("Can't recive if not reciving!");

        // Both maps are keyed by the full id taken from the SID header, "_sub" suffix included. A
        // second call with the same id replaces both entries.
        mParserMap.put(subscriptionID, parser);
        mListenerMap.put(subscriptionID, l);
    }

    /**
     * Start to listen on the network and recive events.
     *
     * @throws IOException on connection errors
     */
    public void startReciving() throws IOException {
        // A restart opens a new server socket on a new port. Subscriptions made to the old port no
        // longer reach this receiver.
        if (mListenerThread != null) {
            mListenerThread.interrupt();
        }

        mListenerThread = null;

        mListenerThread = new ListenerThread();
        mListenerThread.start();
        isReciving = true;
    }

    /**
     * Stop the execuction of the reciver thread and releases any registered resourecs
     */
    public void stopReciving() {
        if (mListenerThread != null)
            mListenerThread.interrupt();
        mListenerThread = null;
        isReciving = false;
        mListenerMap.clear();
        mParserMap.clear();
    }

    /**
     * @return true if there is an ListenerThread running. false if there is no.
     */
    public boolean isReciving() {
        return isReciving;
    }

    /**
     * Returns the open port that can be used to subscribe to events on
     *
     * @return the port
     */
    public int getSubscriptionPort() {
        // Returns INVALID_PORT (-1) before startReciving and after stopReciving.
        return mListenerThread != null ? mListenerThread.getSubscriptionPort() : ListenerThread.INVALID_PORT;
    }

    private class ListenerThread extends Thread implements Runnable {

        private static final String CRLF = "\r\n";
        public static final int INVALID_PORT = -1;

        private final ServerSocket mServerSocket;
        private final ThreadFactory mThreadFactory;

        public ListenerThread() throws IOException {
            // Port 0 lets the system pick a free port, which getSubscriptionPort reads back.
            mServerSocket = new ServerSocket(0 /* auto port */);
            mServerSocket.setReuseAddress(true);

            mThreadFactory = Executors.defaultThreadFactory();
        }

        @Override
        public void run() {
            try {
                // interrupted() clears the flag only when the check sees it here. An interrupt
                // that arrives during accept stays set, so the catch below still sees it through
                // isInterrupted().
                while (!Thread.interrupted()) {
                    Socket socket = mServerSocket.accept();
                    EventRunnable runnable = new EventRunnable(socket);
                    // Each connection gets its own thread, so reading one sender does not hold up
                    // accept.
                    mThreadFactory.newThread(runnable).start();
                }
                mServerSocket.close();
            } catch (IOException e) {
                // A stop closes the socket to end accept; that is no failure.
                if (!isInterrupted())
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, EVENT_ERROR, ERROR_RECIVER_FAILED, INVALID_PORT, e.getMessage()));
            }
        }

        /**
         * Also closes the server socket, since accept does not return on an interrupt.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public int getSubscriptionPort() {
            return mServerSocket != null ? mServerSocket.getLocalPort() : INVALID_PORT;
        }

        private class EventRunnable implements Runnable {
            private Socket socket;

            public EventRunnable(Socket s) {
                this.socket = s;
            }

            public void run() {
                String player_id = null;
                String subscription_id = null;
                String event = null;

                try {
                    OutputStreamWriter oos = new OutputStreamWriter(socket.getOutputStream());

                    // The blank line ends the answer; "Connection: close" has the player close its end,
                    // which ends the read below.
                    oos.write("HTTP/1.1 200 OK" + CRLF + "Content-Length: 0" + CRLF + "Connection: close" + CRLF + CRLF);

                    oos.flush();

                    StringBuilder builder = new StringBuilder();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    while (true) {
                        String line = reader.readLine();
                        if (line == null)
                            break;
                        builder.append(line).append("\n");
                    }
                    socket.close();

                    String[] lines = builder.toString().split("\n");
                    for (String l : lines) {
                        // Example: "SID: uuid:abc_sub0001" gives subscription id "abc_sub0001" and
                        // player id "abc". Without "uuid:", indexOf gives -1 and the cut starts at
                        // index 4, just after "SID:". Without "_sub", the player id stays null.
                        if (l.startsWith("SID:")) {
                            int uuidStart = l.indexOf("uuid:") + "uuid:".length();
                            subscription_id = l.substring(uuidStart);
                            int subIndex = l.indexOf("_sub", uuidStart);
                            if (subIndex >= 0) {
                                player_id = l.substring(uuidStart, subIndex);
                            }
                        }
                        // The body is taken only from a line starting with "<e:propertyset", so it
                        // must arrive on one line. If several lines match, the last one wins; if
                        // none match, the event is null.
                        if (l.startsWith("<e:propertyset")) {
                            event = l;
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        socket.close();
                    } catch (IOException closeFailed) {
                        // nothing more to release
                    }
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, EVENT_ERROR, ERROR_RECIVER_FAILED, INVALID_PORT, e.getMessage()));
                    return;
                }

                //Try to get the parser
                EventParser<?> parser = mParserMap.get(subscription_id);

                //If we cant find the parser wait a little and try again...
                if (parser == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        //we do nothing cause we are going to recheck if there is an parser.
                        e.printStackTrace();
                    }
                    parser = mParserMap.get(subscription_id);
                }

                if (parser != null) {
                    try {
                        // player_id or event may be null here, and the parser's handling decides
                        // whether that fails.
                        Event base = new Event(subscription_id, player_id, event);
                        Event result = parser.getParsedEvent(base);
                        // arg1 and arg2 are unused for received events.
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, EVENT_RECIVED, -1, -1, result));
                    } catch (EventParser.EventParserException e) {
                        e.printStackTrace();
                        mEventHandler.sendMessage(Message.obtain(mEventHandler, EVENT_ERROR, ERROR_PARSE_FAILED, INVALID_PORT, player_id));
                    }
                } else {
                    mEventHandler.sendMessage(Message.obtain(mEventHandler, EVENT_ERROR, ERROR_EVENT_HAD_NO_RECIVER, INVALID_PORT, player_id));
                }
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when an event error occurs.
     */
    public interface OnEventErrorListener {

        /**
         * Invoked when the reciver error occurs.
         *
         * @param error the error code
         * @param msg   an error message
         */
        public void onEventError(int error, String msg);

    }

}
