/*
 * Stand-in for one zone-player device (a device is not rebuilt): a plain working player on its own
 * loopback address, port 1400, with real state: SOAP control, SUBSCRIBE and NOTIFY events to
 * loopback callbacks, Browse of its queue, a PNG as cover art. Plain Java, JDK only.
 */
package standin.player;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public final class StandInPlayer {
    static final String AV_EVENT = "/MediaRenderer/AVTransport/Event";
    static final String RC_EVENT = "/MediaRenderer/RenderingControl/Event";
    static final String TOPOLOGY_EVENT = "/ZoneGroupTopology/Event";
    private static final Map<String, String> CONTROL = Map.of(
            "urn:schemas-upnp-org:service:AVTransport:1", "/MediaRenderer/AVTransport/Control",
            "urn:schemas-upnp-org:service:RenderingControl:1", "/MediaRenderer/RenderingControl/Control",
            "urn:schemas-upnp-org:service:ContentDirectory:1", "/MediaServer/ContentDirectory/Control");
    private static final List<String> PLAY_MODES = List.of("NORMAL", "REPEAT_ALL", "SHUFFLE_NOREPEAT", "SHUFFLE");
    private static final int PAGE = 10;
    private static final int[] ART_COLOURS = {0xC0392B, 0x2E86C1, 0x27AE60, 0x8E44AD, 0xD68910};

    private final StandInHousehold h;
    private final String uuid;
    private final String name;
    private final String address;
    private final Random random = new Random();
    private final List<String> actions = new ArrayList<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final List<Integer> queue = new ArrayList<>();
    private StandInPlayer coordinator = this;
    private String transportState = "STOPPED";
    private String playMode = "NORMAL";
    private boolean crossfade;
    private int currentTrack = 1;
    private int queueUpdate = 1;
    private int volume = 20;
    private boolean muted;
    private int subscriptionCount;
    private volatile ServerSocket server;
    private Thread acceptor;

    StandInPlayer(StandInHousehold h, int index, String name) {
        this.h = h;
        this.name = name;
        uuid = String.format(Locale.ROOT, "RINCON_000E58STANDIN%02d", index + 1);
        address = "127.0.0." + (index + 2);
        for (int n = 1; n <= 25; n++) queue.add(n);
        if (index == 0) {
            transportState = "PLAYING";
            volume = 30;
        }
    }

    // ---- test side -------------------------------------------------------------------------

    public String uuid() { return uuid; }

    public String address() { return address; }

    public String name() { return name; }

    /** Transport values are those of the group this player plays in: its coordinator's. */
    public String transportState() { synchronized (h) { return coordinator.transportState; } }

    public String playMode() { synchronized (h) { return coordinator.playMode; } }

    public boolean crossfade() { synchronized (h) { return coordinator.crossfade; } }

    public int currentTrack() { synchronized (h) { return coordinator.currentTrack; } }

    /** The size of this player's own queue. */
    public int queueSize() { synchronized (h) { return queue.size(); } }

    public int volume() { synchronized (h) { return volume; } }

    public boolean muted() { synchronized (h) { return muted; } }

    public String coordinatorUuid() { synchronized (h) { return coordinator.uuid; } }

    /** The names of the SOAP actions received, in order. */
    public List<String> actions() { synchronized (h) { return new ArrayList<>(actions); } }

    public void next() { testSide("Next", ""); }

    public void pause() { testSide("Pause", ""); }

    public void play() { testSide("Play", ""); }

    public void setVolume(int volume) {
        testSide("SetVolume", "<Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>");
    }

    /** Changes state as the action does, without recording it; subscribers are told. */
    private void testSide(String action, String args) {
        try {
            perform(action, args, false);
        } catch (Fault f) {
            throw new IllegalStateException(action + ": UPnP error " + f.code + " " + f.getMessage());
        }
    }

    /** Waits until cond holds for this player (every state change wakes it), or the time is up. */
    public boolean awaitState(Predicate<StandInPlayer> cond, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (h) {
            for (long left = timeoutMillis; !cond.test(this); left = end - System.currentTimeMillis()) {
                if (left <= 0) return false;
                try {
                    h.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Off closes the listening socket: connections are refused and no events are sent. On binds port
     * 1400 again, waiting up to a minute while another process (a parallel test run) holds it.
     */
    public void setAnswering(boolean on) {
        ServerSocket old;
        synchronized (h) {
            if (on == (server != null)) return;
            old = server;
            server = null;
        }
        try {
            if (!on) {
                old.close();
                acceptor.join(2000);
                return;
            }
            for (long giveUp = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
                ServerSocket s = new ServerSocket();
                try {
                    s.setReuseAddress(true);
                    s.bind(new InetSocketAddress(address, 1400), 50);
                } catch (IOException e) {
                    s.close();
                    if (!(e instanceof BindException) || System.currentTimeMillis() > giveUp) throw e;
                    continue;
                }
                synchronized (h) {
                    server = s;
                    acceptor = StandInHousehold.daemon("standin-" + address).newThread(() -> accept(s));
                    acceptor.start();
                }
                return;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(address + ":1400", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- state, under the household's monitor ----------------------------------------------

    StandInPlayer group() {
        return coordinator;
    }

    String location() {
        return "http://" + address + ":1400/xml/device_description.xml";
    }

    String member() {
        return "<ZoneGroupMember UUID=\"" + uuid + "\" Location=\"" + location() + "\" ZoneName=\"" + esc(name) + "\"/>";
    }

    /** Runs one control action (recorded if it was received), then wakes whoever awaits a state. */
    private String perform(String action, String args, boolean received) throws Fault {
        synchronized (h) {
            if (received) actions.add(action);
            try {
                return apply(action, args);
            } finally {
                h.notifyAll();
            }
        }
    }

    /** Transport actions act on the group's coordinator; null args: not an action of this service. */
    private String apply(String action, String args) throws Fault {
        if (args == null) throw new Fault(401, "Invalid Action");
        StandInPlayer c = coordinator;
        switch (action) {
            case "Play":
                if (c.queue.isEmpty()) throw new Fault(701, "Transition not available");
                c.currentTrack = Math.max(1, c.currentTrack);
                c.transportState = "PLAYING";
                break;
            case "Pause":
                if (!c.transportState.equals("PLAYING")) throw new Fault(701, "Transition not available");
                c.transportState = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                c.transportState = "STOPPED";
                break;
            case "Next":
            case "Previous":
                c.skip(action.equals("Next") ? 1 : -1);
                break;
            case "Seek":
                int target = number(args, "Target");
                if (!arg(args, "Unit").equals("TRACK_NR")) throw new Fault(710, "Seek mode not supported");
                if (target < 1 || target > c.queue.size()) throw new Fault(711, "Illegal seek target");
                c.currentTrack = target;
                break;
            case "SetPlayMode":
                String mode = arg(args, "NewPlayMode");
                if (!PLAY_MODES.contains(mode)) throw new Fault(712, "Play mode not supported");
                c.playMode = mode;
                break;
            case "SetCrossfadeMode":
                c.crossfade = flag(args, "CrossfadeMode");
                break;
            case "RemoveTrackFromQueue":
                String id = arg(args, "ObjectID");
                int n = id.startsWith("Q:0:") ? parse(id.substring(4)) : 0;
                if (n < 1 || n > c.queue.size()) throw new Fault(701, "No such object");
                c.queue.remove(n - 1);
                if (n < c.currentTrack || c.currentTrack > c.queue.size()) c.currentTrack--;
                if (c.queue.isEmpty()) c.transportState = "STOPPED";
                c.queueUpdate++;
                break;
            case "RemoveAllTracksFromQueue":
                c.queue.clear();
                c.currentTrack = 0;
                c.transportState = "STOPPED";
                c.queueUpdate++;
                break;
            case "GetPositionInfo":
                return "<Track>" + c.currentTrack + "</Track>";
            case "Browse":
                return browse(args);
            case "SetVolume":
            case "SetRelativeVolume":
                if (!arg(args, "Channel").equals("Master")) throw new Fault(402, "Invalid Args");
                boolean absolute = action.equals("SetVolume");
                volume = Math.max(0, Math.min(100, absolute ? number(args, "DesiredVolume") : volume + number(args, "Adjustment")));
                publish(RC_EVENT);
                return absolute ? "" : "<NewVolume>" + volume + "</NewVolume>";
            case "SetMute":
                if (!arg(args, "Channel").equals("Master")) throw new Fault(402, "Invalid Args");
                muted = flag(args, "DesiredMute");
                publish(RC_EVENT);
                return "";
            case "SetAVTransportURI":
                String uri = arg(args, "CurrentURI");
                StandInPlayer source = uri.startsWith("x-rincon:") ? h.byUuid(uri.substring(9)) : null;
                if (uri.equals("x-rincon-queue:" + uuid + "#0")) {
                    if (coordinator != this) leave();
                } else if (source != null && source.coordinator != this) {
                    leave();
                    coordinator = source.coordinator;
                } else {
                    throw new Fault(402, "Invalid Args");
                }
                h.groupingChanged();
                return "";
            case "BecomeCoordinatorOfStandaloneGroup":
                leave();
                h.groupingChanged();
                return "";
            default:
                throw new Fault(401, "Invalid Action");
        }
        h.transportChanged(c);
        return "";
    }

    private void skip(int step) throws Fault {
        int n = queue.size();
        int t = currentTrack + step;
        if (n == 0) throw new Fault(701, "Transition not available");
        if (playMode.startsWith("SHUFFLE") && n > 1) {
            do {
                t = 1 + random.nextInt(n);
            } while (t == currentTrack);
        } else if (t < 1 || t > n) {
            if (!playMode.equals("REPEAT_ALL")) throw new Fault(711, "Illegal seek target");
            t = t < 1 ? n : 1;
        }
        currentTrack = t;
    }

    /** Leaves its group; a coordinator hands the group and what it plays to its first member. */
    private void leave() {
        if (coordinator != this) {
            coordinator = this;
        } else {
            StandInPlayer heir = null;
            for (StandInPlayer p : h.players()) {
                if (p == this || p.coordinator != this) continue;
                if (heir == null) {
                    heir = p;
                    p.queue.clear();
                    p.queue.addAll(queue);
                    p.queueUpdate++;
                    p.currentTrack = currentTrack;
                    p.transportState = transportState;
                    p.playMode = playMode;
                    p.crossfade = crossfade;
                }
                p.coordinator = heir;
            }
            if (heir == null) return;
        }
        transportState = "STOPPED";
    }

    /** Browse of Q:0: the queue from StartingIndex, at most PAGE items (RequestedCount 0: all). */
    private String browse(String args) throws Fault {
        int start = number(args, "StartingIndex");
        int count = number(args, "RequestedCount");
        if (!arg(args, "ObjectID").equals("Q:0")) throw new Fault(701, "No such object");
        if (start < 0 || count < 0) throw new Fault(402, "Invalid Args");
        int from = Math.min(start, queue.size());
        int to = Math.min(queue.size(), from + (count == 0 ? PAGE : Math.min(count, PAGE)));
        StringBuilder didl = new StringBuilder(DIDL);
        for (int i = from; i < to; i++) didl.append(item("Q:0:" + (i + 1), "Q:0", queue.get(i)));
        return "<Result>" + esc(didl + "</DIDL-Lite>") + "</Result><NumberReturned>" + (to - from) + "</NumberReturned>"
                + "<TotalMatches>" + queue.size() + "</TotalMatches><UpdateID>" + queueUpdate + "</UpdateID>";
    }

    private String trackUri() {
        if (coordinator != this) return "x-rincon:" + coordinator.uuid;
        return currentTrack == 0 ? "" : "x-file-cifs://standin/track-" + queue.get(currentTrack - 1) + ".mp3";
    }

    private static final String DIDL = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\""
            + "urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";

    private static String item(String id, String parent, int n) {
        return "<item id=\"" + id + "\" parentID=\"" + parent + "\" restricted=\"true\"><res protocolInfo=\"x-file-cifs:*:audio/mpeg:*\">"
                + "x-file-cifs://standin/track-" + n + ".mp3</res><upnp:albumArtURI>" + esc("/getaa?s=1&u=track-" + n)
                + "</upnp:albumArtURI><dc:title>Track " + n + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<dc:creator>Artist " + n + "</dc:creator><upnp:album>Album " + n + "</upnp:album></item>";
    }

    // ---- events -----------------------------------------------------------------------------

    /** The current state of one event source, as the one-line body of a NOTIFY. */
    private String eventBody(String path) {
        String property;
        StandInPlayer c = coordinator;
        if (path.equals(TOPOLOGY_EVENT)) {
            property = "<ZoneGroupState>" + esc(h.zoneGroups()) + "</ZoneGroupState>";
        } else if (path.equals(RC_EVENT)) {
            property = lastChange("RCS", "<Volume channel=\"Master\" val=\"" + volume + "\"/><Mute channel=\"Master\" val=\""
                    + (muted ? 1 : 0) + "\"/>");
        } else {
            String meta = c.currentTrack == 0 ? "" : DIDL + item("-1", "-1", c.queue.get(c.currentTrack - 1)) + "</DIDL-Lite>";
            property = lastChange("AVT", "<TransportState val=\"" + c.transportState + "\"/><CurrentPlayMode val=\"" + c.playMode
                    + "\"/><CurrentCrossfadeMode val=\"" + (c.crossfade ? 1 : 0) + "\"/><NumberOfTracks val=\"" + c.queue.size()
                    + "\"/><CurrentTrack val=\"" + c.currentTrack + "\"/><CurrentTrackURI val=\"" + esc(trackUri())
                    + "\"/><CurrentTrackMetaData val=\"" + esc(meta) + "\"/><AVTransportURI val=\""
                    + esc(c == this ? "x-rincon-queue:" + uuid + "#0" : trackUri()) + "\"/>");
        }
        return "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property>" + property + "</e:property></e:propertyset>";
    }

    private static String lastChange(String service, String values) {
        return "<LastChange>" + esc("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/" + service + "/\"><InstanceID val=\"0\">"
                + values + "</InstanceID></Event>") + "</LastChange>";
    }

    /** Sends the current state of path to each live subscription of it (none while not answering). */
    void publish(String path) {
        for (Subscription s : new ArrayList<>(subscriptions)) {
            if (s.path.equals(path) && server != null) send(s);
        }
    }

    private void send(Subscription s) {
        if (System.currentTimeMillis() > s.expires) {
            subscriptions.remove(s);
            return;
        }
        byte[] body = eventBody(s.path).getBytes(StandardCharsets.UTF_8);
        String head = "NOTIFY " + s.target + " HTTP/1.1\r\nHOST: " + s.host + ":" + s.port + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\""
                + "\r\nCONTENT-LENGTH: " + body.length + "\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: uuid:" + s.sid
                + "\r\nSEQ: " + s.seq++ + "\r\n\r\n";
        h.notifier.execute(() -> deliver(s, head, body));
    }

    /** One NOTIFY on its own connection; a callback that can't be reached loses its subscription. */
    private void deliver(Subscription sub, String head, byte[] body) {
        Socket s = new Socket();
        h.open.add(s);
        try (s) {
            try {
                s.connect(new InetSocketAddress(sub.host, sub.port), 2000);
            } catch (IOException unreachable) {
                synchronized (h) {
                    subscriptions.remove(sub);
                }
                return;
            }
            s.setSoTimeout(3000);
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            s.shutdownOutput();
            s.getInputStream().readAllBytes();
        } catch (IOException ignored) {
            // delivered as far as the subscriber took it
        } finally {
            h.open.remove(s);
        }
    }

    // ---- HTTP on port 1400 ------------------------------------------------------------------

    private void accept(ServerSocket ss) {
        try {
            while (true) {
                Socket s = ss.accept();
                h.open.add(s);
                h.workers.execute(() -> serve(s));
            }
        } catch (IOException | RuntimeException closed) {
            // the listening socket or the household was closed
        }
    }

    /** One request per connection; every answer has a Content-Length and then the socket closes. */
    private void serve(Socket s) {
        Subscription subscribed = null;
        try (s) {
            s.setSoTimeout(5000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int c = l.indexOf(':');
                if (c > 0) headers.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            String body = new String(in.readNBytes(parse(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            String path = request.length == 3 ? request[1] : "";
            if (request[0].equals("POST") && CONTROL.containsValue(path)) {
                control(out, path, headers.getOrDefault("soapaction", "").replace("\"", ""), body);
            } else if (request[0].equals("SUBSCRIBE") && List.of(AV_EVENT, RC_EVENT, TOPOLOGY_EVENT).contains(path)) {
                subscribed = subscribe(out, path, headers);
            } else if (request[0].equals("GET") && path.startsWith("/getaa?")) {
                reply(out, "200 OK", "Content-Type: image/png\r\n", png(ART_COLOURS[Math.floorMod(path.hashCode(), ART_COLOURS.length)]));
            } else {
                reply(out, "404 Not Found", "", new byte[0]);
            }
        } catch (IOException | RuntimeException | Fault dropped) {
            // a broken request gets no answer
        } finally {
            h.open.remove(s);
        }
        if (subscribed != null) {
            synchronized (h) {
                send(subscribed);
            }
        }
    }

    /** SOAPAction is "service type#action"; the arguments are read from the envelope. */
    private void control(OutputStream out, String path, String soapAction, String body) throws IOException {
        String service = soapAction.substring(0, Math.max(0, soapAction.indexOf('#')));
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        String inner;
        String status = "200 OK";
        try {
            String result = perform(action, path.equals(CONTROL.get(service)) ? body : null, true);
            inner = "<u:" + action + "Response xmlns:u=\"" + service + "\">" + result + "</u:" + action + "Response>";
        } catch (Fault f) {
            status = "500 Internal Server Error";
            inner = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\""
                    + "urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code + "</errorCode><errorDescription>" + f.getMessage()
                    + "</errorDescription></UPnPError></detail></s:Fault>";
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner + "</s:Body></s:Envelope>";
        reply(out, status, "Content-Type: text/xml; charset=\"utf-8\"\r\n", envelope.getBytes(StandardCharsets.UTF_8));
    }

    /** SUBSCRIBE with CALLBACK: <http://host:port/path> (loopback only), NT: upnp:event, TIMEOUT. */
    private Subscription subscribe(OutputStream out, String path, Map<String, String> headers) throws IOException, Fault {
        // A renewal, which is a SUBSCRIBE with an SID header and no CALLBACK or NT, gets 412 here
        // and no new expiry, while UPnP eventing renews the subscription. An UNSUBSCRIBE falls
        // through serve to 404, while UPnP eventing cancels the subscription. Here a subscription
        // lasts until send finds it expired or deliver cannot reach its callback.
        String callback = headers.getOrDefault("callback", "");
        int lt = callback.indexOf('<');
        int gt = callback.indexOf('>');
        URI uri = lt >= 0 && gt > lt ? URI.create(callback.substring(lt + 1, gt)) : null;
        if (uri == null || uri.getHost() == null || uri.getPort() < 0 || !"upnp:event".equals(headers.get("nt"))
                || !InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
            reply(out, "412 Precondition Failed", "", new byte[0]);
            return null;
        }
        String timeout = headers.getOrDefault("timeout", "Second-1800");
        long seconds = timeout.startsWith("Second-") ? parse(timeout.substring(7)) : -1;
        Subscription s = new Subscription();
        s.path = path;
        s.host = uri.getHost();
        s.port = uri.getPort();
        s.target = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        s.expires = seconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
        synchronized (h) {
            s.sid = uuid + "_sub" + ++subscriptionCount;
            subscriptions.add(s);
        }
        reply(out, "200 OK", "SID: uuid:" + s.sid + "\r\nTIMEOUT: " + (seconds < 0 ? "Infinite" : timeout) + "\r\n", new byte[0]);
        return s;
    }

    private static void reply(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The text of the argument element NAME in a SOAP body, XML-unescaped. */
    private static String arg(String body, String name) throws Fault {
        int a = body.indexOf("<" + name + ">");
        int b = body.indexOf("</" + name + ">", a);
        if (a < 0 || b < 0) throw new Fault(402, "Invalid Args");
        return body.substring(a + name.length() + 2, b).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static int number(String body, String name) throws Fault {
        return parse(arg(body, name));
    }

    private static boolean flag(String body, String name) throws Fault {
        String v = arg(body, name);
        if (!v.equals("0") && !v.equals("1")) throw new Fault(402, "Invalid Args");
        return v.equals("1");
    }

    private static int parse(String s) throws Fault {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fault(402, "Invalid Args");
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 32 by 32 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32 * 32; i++) image.setRGB(i % 32, i / 32, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A UPnP error, answered as a SOAP fault. */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private static final class Subscription {
        String sid;
        String path;
        String host;
        int port;
        String target;
        long expires;
        int seq;
    }
}
