/*
 * Stand-in for the part of Android that hosts this app (not the app's own code): under Robolectric it
 * creates SonosApplication as a fresh process would have it, on a Wi-Fi network of this machine, with
 * EventService bound as Android binds it. Tests and the start name it in @Config(application = ...).
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import se.zalravia.sonos.EventService;
import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.sonos.ZoneManager;

public class HostApplication extends SonosApplication {
    /** The Wi-Fi network the stand-in device is on. */
    public static final String SSID = "standin";
    /** The device's own address on that network: this machine. */
    public static final String DEVICE_ADDRESS = "127.0.0.1";

    /** The event service of the app that runs now; the one of an earlier test goes with its process. */
    private static EventService running;

    @Override
    public void onCreate() {
        resetProcessState();
        setWifiConnected(this, true);
        EventService service = Robolectric.buildService(EventService.class).create().get();
        running = service;
        // Android creates a bound service when it is first bound; here one instance is created
        // before SonosApplication.onCreate, and every bind gets its binder.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, EventService.class),
                service.onBind(new Intent(this, EventService.class)));
        super.onCreate();
    }

    /**
     * Puts the device on (or off) the stand-in Wi-Fi network, as WifiManager and ConnectivityManager
     * report it. It only changes what the system reports; the broadcast that Android sends on a change
     * is the caller's to send.
     */
    public static void setWifiConnected(Context context, boolean connected) {
        try {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(DEVICE_ADDRESS));
            shadowOf(info).setSSID(SSID);
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * Robolectric runs every test in one JVM, while Android starts each process anew: the earlier
     * test's event service stops as its process would, and the process-wide singletons start out
     * empty here as they would in a new process.
     */
    private static void resetProcessState() {
        if (running != null) {
            running.unregisterListener();
            running.stop();
        }
        setStatic(ZoneManager.class, "mInstance", null);
        setStatic(WiFiManager.class, "mWiFiLock", null);
        setStatic(WiFiManager.class, "mMulticastLock", null);
    }

    private static void setStatic(Class<?> clazz, String name, Object value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
