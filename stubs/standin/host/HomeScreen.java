/*
 * The start: a stand-in for Android's home screen (a host program, not the app's own code), run under
 * Robolectric with `mvn test -Dtest=HomeScreen`. It starts a stand-in household of two zone players,
 * creates SonosApplication with EventService bound as Android does, places a controller, a normal and
 * an album widget through their configuration screens (the first one runs the wizard, which finds the
 * household), taps only where a screen waits for the user's choice, and prints what each widget shows
 * once the players' first events have arrived.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.ssdp.SSDPService;
import se.zalravia.sonos.widget.controller.ControlAppWidgetProvider;
import se.zalravia.sonos.widget.controller.ControlConfigurationActivity;
import se.zalravia.sonos.widget.controller.ControlService;
import se.zalravia.sonos.widget.standard.album.AlbumAppWidgetProvider;
import se.zalravia.sonos.widget.standard.album.AlbumConfigurationActivity;
import se.zalravia.sonos.widget.standard.normal.NormalAppWidgetProvider;
import se.zalravia.sonos.widget.standard.normal.NormalConfigurationActivity;
import se.zalravia.sonos.wizard.WizardActivity;
import standin.player.StandInHousehold;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HomeScreen {
    private static final long WAIT = 30000;

    @Test
    public void start() throws Exception {
        try (StandInHousehold household = StandInHousehold.start("Kitchen", "Living Room")) {
            // The SSDP search goes to the household on this machine, never to the multicast group.
            SSDPService.SDDP_ADDRESS = "127.0.0.1";
            SSDPService.SDDP_PORT = household.startSsdp();

            int controller = Host.placeWidget(ControlAppWidgetProvider.class, ControlConfigurationActivity.class);
            runWizard(household, Host.lastConfiguration().get());
            int normal = Host.placeWidget(NormalAppWidgetProvider.class, NormalConfigurationActivity.class);
            chooseFirstPlayer(Host.lastConfiguration().get());
            int album = Host.placeWidget(AlbumAppWidgetProvider.class, AlbumConfigurationActivity.class);
            chooseFirstPlayer(Host.lastConfiguration().get());

            String track = "Track 1 - Artist 1";
            boolean shown = Host.idleUntil(() -> Host.texts(Host.widgetView(normal)).contains(track)
                    && Host.texts(Host.widgetView(album)).contains(track)
                    && controllerTexts(controller).contains(track), WAIT);

            System.out.println("Controller widget: " + controllerTexts(controller));
            System.out.println("Normal widget:     " + Host.texts(Host.widgetView(normal)));
            System.out.println("Album widget:      " + Host.texts(Host.widgetView(album)));
            if (!shown) {
                throw new AssertionError("The widgets did not show the players' tracks in time");
            }
        }
    }

    /** The rows of the controller widget's zone list. */
    private static String controllerTexts(int widgetId) {
        StringBuilder builder = new StringBuilder();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.widget.FrameLayout parent = new android.widget.FrameLayout(app);
        for (android.widget.RemoteViews row : Host.listRows(widgetId, ControlService.class)) {
            builder.append(builder.length() > 0 ? " | " : "").append(Host.texts(row.apply(app, parent)));
        }
        return builder.toString();
    }

    /**
     * The configuration screen started the wizard for a result: the household's first player
     * announces itself until the wizard connects, the user taps the connected state's button, and the
     * result goes back to the configuration screen.
     */
    private static void runWizard(StandInHousehold household, Activity configuration) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(configuration).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class, started.intent).setup();
        long end = System.currentTimeMillis() + WAIT;
        while (wizard.get().findViewById(R.id.button1) == null || !wizard.get().findViewById(R.id.button1).isShown()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The wizard found no player");
            }
            household.announce();
            Host.idleUntil(() -> false, 300);
        }
        Host.click(wizard.get().findViewById(R.id.button1));
        ShadowActivity finished = shadowOf(wizard.get());
        // Robolectric does not pass a finished activity's result back by itself, as Android does,
        // so it is delivered by hand.
        shadowOf(configuration).receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
        Host.idle();
    }

    /** The user picks the first player that the configuration screen lists. */
    private static void chooseFirstPlayer(Activity configuration) {
        ListView list = findList(configuration.getWindow().getDecorView());
        if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
            View row = list.getAdapter().getView(0, null, list);
            list.performItemClick(row, 0, list.getAdapter().getItemId(0));
            Host.idle();
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
