package se.zalravia.sonos.event;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import se.zalravia.sonos.sonos.ZonePlayer;

/**
 * Subscribes to upnp events from a sonos box.
 */
public class EventSubscriber {

    /**
     * ERROR_OK is negative, so it cannot collide with the positive error codes.
     */
    public static final int ERROR_OK = -654987;
    public static final int ERROR_NO_CONNECTION = 654988;

    private Handler mCallbackHandler;
    private ThreadFactory mSubscribeFactory;

    public EventSubscriber() {
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one. Results are posted to that thread.
        mCallbackHandler = new Handler();
        mSubscribeFactory = Executors.defaultThreadFactory();
    }

    /**
     * Subscribe to events from a device as described by the request
     *
     * @param request  the subscription request
     * @param callback invoked with the result of the subscription
     */
    public void subscribe(SubscriptionRequest request, OnSubscribeListener callback) {
        // Each call starts its own thread, so results may come back in a different order than the
        // calls were made.
        Runnable r = new SubscribeRunnable(request, callback, mCallbackHandler);
        mSubscribeFactory.newThread(r).start();
    }


    /**
     * Interface definition for a callback to be invoked when a subscription attempt has finished
     */
    public interface OnSubscribeListener {
        /**
         * <p/>
         * Handle the result of subscribing. Contained in the result is a value
         * indicating wheter you are subscribed or not (SubscriptionResult#didSubscribe()).
         * If you are not subscribed that means that you will not recive any events
         * from the given request.
         * The call is posted to the handler of the thread that created the {@link EventSubscriber}.
         *
         * @param request the request that was made to he subscribe method.
         * @param result  the result of the subscribe
         */
        void onSubscribed(SubscriptionRequest request, SubscriptionResult result);
    }

    public static class SubscriptionRequest {
        private final String callbackAdress;
        private final int callbackPort;
        private final String eventURL;
        private final int timeout;
        private final ZonePlayer player;

        public SubscriptionRequest(ZonePlayer player, String eventURL, String callbackAdress, int callbackPort, int timeoutInSeconds) {
            this.player = player;
            this.eventURL = eventURL;
            this.callbackAdress = callbackAdress;
            this.callbackPort = callbackPort;
            this.timeout = timeoutInSeconds;
        }

        public String getCallbackAdress() {
            return callbackAdress;
        }

        public int getCallbackPort() {
            return callbackPort;
        }

        public ZonePlayer getZonePlayer() {
            return player;
        }

        public String getEventURL() {
            return eventURL;
        }

        public int getTimeout() {
            return timeout;
        }
    }

    public static class SubscriptionResult {
        /**
         * The error stays ERROR_OK when the exchange completed even if the player refused. Only
         * didSubscribe tells whether the subscription succeeded.
         */
        private int error = ERROR_OK;
        private final String subscriptionID;
        private final boolean subscribed;

        public SubscriptionResult(String subscriptionID, boolean subscribed){
            this.subscriptionID = subscriptionID;
            this.subscribed = subscribed;
        }

        public SubscriptionResult(String subscriptionID, boolean subscribed, int error) {
            this.subscriptionID = subscriptionID;
            this.subscribed = subscribed;
            this.error = error;
        }

        /**
         * Use to determin wheter the given call for
         * {@link EventSubscriber#subscribe(SubscriptionRequest, OnSubscribeListener)} was a success, <b>ALWAYS</b>
         * check this
         *
         * @return true if there was no error in subscribe, false if there was.
         */
        public boolean didSubscribe(){
            return subscribed;
        }

        public String getSubscriptionID() {
            return subscriptionID;
        }

        public int getError() {
            return error;
        }
    }

    private class SubscribeRunnable implements Runnable {

        private static final String CRLF = "\r\n";
        private static final int CONNECT_TIMEOUT = 5000;
        private static final int READ_TIMEOUT = 10000;

        private final OnSubscribeListener callback;
        private final Handler callbackHandler;
        private final SubscriptionRequest request;

        public SubscribeRunnable(SubscriptionRequest request, OnSubscribeListener callback, Handler callbackHandler) {
            this.request = request;
            this.callback = callback;
            this.callbackHandler = callbackHandler;
        }

        @Override
        public void run() {
            final String adress = request.getZonePlayer().getAdress();

            String subscription_id = null;
            int error = ERROR_OK;
            boolean didSubscribe = false;

            // The socket is created outside the try so the catch can close it on any failure.
            Socket socket = new Socket();
            try {
                // Players are always contacted on port 1400, whatever the event URL says.
                SocketAddress sockaddr = new InetSocketAddress(adress, 1400);
                socket.connect(sockaddr, CONNECT_TIMEOUT);
                socket.setSoTimeout(READ_TIMEOUT);
                socket.setReuseAddress(true);

                OutputStreamWriter mOutputStreamWriter = new OutputStreamWriter(socket.getOutputStream());

                mOutputStreamWriter.write("SUBSCRIBE " + request.getEventURL() + " HTTP/1.1" + CRLF);
                mOutputStreamWriter.write("HOST: " + adress + ":1400" + CRLF);
                mOutputStreamWriter.write("CALLBACK: " + "<http://" + request.getCallbackAdress() + ":" + request.getCallbackPort() + ">" + CRLF);

                // Example: a timeout of 3600 sends "TIMEOUT: Second-3600". Zero sends "Second-0";
                // only negative values mean Infinite.
                if (request.getTimeout() < 0) {
                    mOutputStreamWriter.write("TIMEOUT: Infinite" + CRLF);
                } else {
                    mOutputStreamWriter.write("TIMEOUT: Second-" + request.getTimeout() + CRLF);
                }

                mOutputStreamWriter.write("NT: upnp:event" + CRLF);
                // The empty line ends the header block. Without it the player waits for more
                // headers.
                mOutputStreamWriter.write(CRLF);
                mOutputStreamWriter.flush();

                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // The response is read until the player closes the connection. If the connection
                // stays open past READ_TIMEOUT (10 s), the read throws and the attempt is reported
                // as ERROR_NO_CONNECTION, not subscribed, whatever arrived before.
                while (true) {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    builder.append(line).append("\n");
                }

                socket.close();
                String[] lines = builder.toString().split("\n");

                for (String l : lines) {
                    // Only an exact "HTTP/1.1 200 OK" status line counts. Any other status leaves
                    // didSubscribe false while the error stays ERROR_OK.
                    if (l.startsWith("HTTP/1.1 200 OK")) {
                        didSubscribe = true;
                    }
                    if (l.startsWith("SID:")) {
                        // This keeps everything after "uuid:", the same cut EventReciver makes
                        // from an event's SID header, so the two ids match as map keys.
                        subscription_id = l.substring(l.indexOf("uuid:") + "uuid:".length());
                    }
                }
            } catch (Exception e) {
                // Any exception, including a bad address or a timeout, maps to this one code.
                error = ERROR_NO_CONNECTION;
                try {
                    socket.close();
                } catch (IOException closeFailed) {
                    // nothing more to release
                }
            }

            final SubscriptionResult result = new SubscriptionResult(subscription_id, didSubscribe, error);

            // The result is built on this worker thread and only delivered through the handler, so
            // onSubscribed runs on the thread that created the EventSubscriber.
            callbackHandler.post(new Runnable() {
                public void run() {
                    callback.onSubscribed(request, result);
                }
            });
        }
    }
}
