/*
 * Stand-in for the zone-player device (a device is not rebuilt): a household of plain working
 * players on loopback addresses 127.0.0.2, 127.0.0.3, ... port 1400, and the wizard's discovery
 * paths (a datagram to UDP 6969, SSDP replies). Plain Java, JDK only; it sends to loopback only.
 */
package standin.player;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** The players of one household; every state change is guarded by this object's monitor. */
public final class StandInHousehold implements AutoCloseable {
    static final String ZONE_PLAYER = "urn:schemas-upnp-org:device:ZonePlayer:1";
    static final int WIZARD_PORT = 6969;

    private final List<StandInPlayer> players = new ArrayList<>();
    final ExecutorService workers = Executors.newCachedThreadPool(daemon("standin-http"));
    final ExecutorService notifier = Executors.newSingleThreadExecutor(daemon("standin-notify"));
    final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    private DatagramSocket ssdp;
    private Thread ssdpThread;

    private StandInHousehold() {
    }

    /** Starts one player per name, in order, on 127.0.0.2, 127.0.0.3, ... port 1400. */
    public static StandInHousehold start(String... names) {
        StandInHousehold h = new StandInHousehold();
        try {
            for (int i = 0; i < names.length; i++) {
                StandInPlayer p = new StandInPlayer(h, i, names[i]);
                h.players.add(p);
                p.setAnswering(true);
            }
        } catch (RuntimeException e) {
            h.close();
            throw e;
        }
        return h;
    }

    public List<StandInPlayer> players() {
        return Collections.unmodifiableList(players);
    }

    public StandInPlayer player(int index) {
        return players.get(index);
    }

    StandInPlayer byUuid(String uuid) {
        for (StandInPlayer p : players) {
            if (p.uuid().equals(uuid)) return p;
        }
        return null;
    }

    /** The wizard's broadcast path: one datagram to 127.0.0.1:6969, sent from player 0's address. */
    public void announce() {
        StandInPlayer p = player(0);
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(p.address(), 0))) {
            byte[] b = ("NOTIFY * HTTP/1.1\r\nLOCATION: " + p.location() + "\r\nNT: " + ZONE_PLAYER
                    + "\r\nUSN: uuid:" + p.uuid() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), WIZARD_PORT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Answers M-SEARCH for ZonePlayer:1 on 127.0.0.1; returns the port it listens on. */
    public synchronized int startSsdp() {
        if (ssdp == null) {
            try {
                ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            DatagramSocket s = ssdp;
            ssdpThread = daemon("standin-ssdp").newThread(() -> answerSearches(s));
            ssdpThread.start();
        }
        return ssdp.getLocalPort();
    }

    private void answerSearches(DatagramSocket s) {
        StandInPlayer p = player(0);
        byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\nLOCATION: " + p.location()
                + "\r\nSERVER: Linux UPnP/1.0 StandIn/1.0\r\nST: " + ZONE_PLAYER + "\r\nUSN: uuid:" + p.uuid()
                + "::" + ZONE_PLAYER + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        Pattern search = Pattern.compile("(?is)M-SEARCH .*^ST:\\s*" + ZONE_PLAYER + "\\s*$.*", Pattern.MULTILINE);
        try {
            while (true) {
                DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
                s.receive(in);
                String m = new String(in.getData(), 0, in.getLength(), StandardCharsets.ISO_8859_1);
                // This answers at once and ignores MAN and MX, and answers loopback senders only;
                // a UPnP device waits a random delay of up to MX seconds and answers any sender.
                if (search.matcher(m).matches() && in.getAddress().isLoopbackAddress()) {
                    s.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // the socket was closed: stop answering
        }
    }

    /** The ZoneGroupState document: one ZoneGroup per coordinator, coordinator listed first. */
    synchronized String zoneGroups() {
        StringBuilder x = new StringBuilder("<ZoneGroups>");
        for (StandInPlayer c : players) {
            if (c.group() != c) continue;
            x.append("<ZoneGroup Coordinator=\"").append(c.uuid()).append("\" ID=\"").append(c.uuid()).append(":1\">");
            x.append(c.member());
            for (StandInPlayer m : players) {
                if (m != c && m.group() == c) x.append(m.member());
            }
            x.append("</ZoneGroup>");
        }
        return x.append("</ZoneGroups>").toString();
    }

    /** Grouping changed: every player's transport and topology subscribers hear of it. */
    synchronized void groupingChanged() {
        for (StandInPlayer p : players) {
            p.publish(StandInPlayer.AV_EVENT);
            p.publish(StandInPlayer.TOPOLOGY_EVENT);
        }
        notifyAll();
    }

    /** The coordinator's transport changed: it and its group members tell their subscribers. */
    synchronized void transportChanged(StandInPlayer coordinator) {
        for (StandInPlayer p : players) {
            if (p.group() == coordinator) p.publish(StandInPlayer.AV_EVENT);
        }
        notifyAll();
    }

    /** Stops every server, socket and thread; the ports are free again at once. */
    @Override
    public void close() {
        for (StandInPlayer p : players) p.setAnswering(false);
        synchronized (this) {
            if (ssdp != null) ssdp.close();
        }
        workers.shutdownNow();
        notifier.shutdownNow();
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
        try {
            if (ssdpThread != null) ssdpThread.join(2000);
            workers.awaitTermination(2, TimeUnit.SECONDS);
            notifier.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
