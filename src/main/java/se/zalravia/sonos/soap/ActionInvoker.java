/*
 * Sends SOAP actions to a zone player over HTTP on background threads and, when asked, hands the
 * reply back on the main thread. Each invokeAction call wraps the action and player in an
 * ActionRunnable and queues it on one shared cached pool. The runnable posts the action's body to
 * the player's control URL. It reads the reply only when a listener was given, and then posts
 * either the unescaped reply text or null through a main-looper Handler. Calls do not wait on each
 * other, so two actions sent in a row can reach the player in either order.
 */
package se.zalravia.sonos.soap;

import android.os.Handler;
import android.os.Looper;

import com.brarobex.android.utils.string.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import se.zalravia.sonos.sonos.ZonePlayer;

public final class ActionInvoker {
    /**
     * A cached pool reuses idle threads and creates new ones when none are free, so any number of
     * actions can be in flight at once.
     */
    private ExecutorService actionExecutorService = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper so listener callbacks always run on the UI thread, whatever thread
     * called invokeAction.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fire-and-forget form: with no listener the reply body is never read, failures are silent and
     * both timeouts are the short 2000 ms.
     */
    public final void invokeAction(Action action, ZonePlayer player) {
        actionExecutorService.execute(new ActionRunnable(action, player));
    }

    public final void invokeAction(Action action, ZonePlayer player, OnActionResultListener listener) {
        actionExecutorService.execute(new ActionRunnable(action, player, listener));
    }

    public interface OnActionResultListener {
        /**
         * Receives the reply body with HTML entities unescaped, or null when the request threw for
         * any reason.
         */
        public void onResultRecived(String result);
    }

    /**
     * Carries one request; listener stays null when built by the two-argument constructor, and
     * that null switches off reading and callbacks in run.
     */
    private final class ActionRunnable implements Runnable {
        private Action action;
        private ZonePlayer player;
        private OnActionResultListener listener;

        public ActionRunnable(Action action, ZonePlayer player) {
            this.action = action;
            this.player = player;
        }

        public ActionRunnable(Action action, ZonePlayer player, OnActionResultListener listener) {
            this.action = action;
            this.player = player;
            this.listener = listener;
        }

        @Override
        public void run() {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpParams params = httpClient.getParams();
                // Both timeouts are 10000 ms when a caller waits for a result and 2000 ms
                // otherwise, so invokeAction(play, player) gives up after 2 s without a
                // connection.
                int connectTimeout = (listener != null) ? 10000 : 2000;
                int readTimeout = (listener == null) ? 2000 : 10000;
                HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
                HttpConnectionParams.setSoTimeout(params, readTimeout);

                HttpPost httpPost = new HttpPost("http://" + player.getAdress() + ":1400" + action.getControlUrl());
                // The header is serviceType#action, e.g.
                // urn:schemas-upnp-org:service:AVTransport:1#Play for Play.
                httpPost.setHeader("SOAPAction", action.getServiceType() + "#" + action.getAction());

                StringEntity requestBody = new StringEntity(action.buildAction(), "UTF-8");
                httpPost.setEntity(requestBody);

                HttpResponse response = httpClient.execute(httpPost);

                if (listener != null) {
                    // Do something with the response if we have
                    // a listener for result
                    final String result = StringUtils.getString(response.getEntity().getContent(), null);
                    // The body is read here on the pool thread and only handed over to the main
                    // thread, so the listener never does network I/O.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResultRecived(StringEscapeUtils.unescapeHtml(result));
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception from connecting, timing out or reading still notifies a waiting
                // caller, with null as the result.
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResultRecived(null);
                        }
                    });
                }
            } finally {
                // Releases this action's connection, read or not, and after a failure too.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

}
