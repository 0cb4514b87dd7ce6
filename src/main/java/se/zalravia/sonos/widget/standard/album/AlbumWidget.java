/*
 * Draws the album widget by adding two things to the standard widget view: cover art for the zone
 * player's current track and a tap action on the widget root. An inner task loads the art at a
 * size taken from the albumSize dimension. The track URI it was loaded for and the resulting
 * bitmap are kept in fields, so later redraws reuse the bitmap. When the task delivers a bitmap,
 * it asks the application to redraw this widget id. That runs getRemoteView again and lands in the
 * cached-bitmap case.
 */
package se.zalravia.sonos.widget.standard.album;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.RemoteViews;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.sonos.AlbumArtTask;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.standard.StandardWidget;
import se.zalravia.sonos.widget.standard.WidgetTheme;
import se.zalravia.sonos.widget.standard.WidgetThemeFactory;

public class AlbumWidget extends StandardWidget {
    /**
     * Track URI whose art was last requested, or null after a reset, which makes the next track
     * load again.
     */
    private String      albumUri;
    /**
     * Art for albumUri, or null while loading, after an empty result, or after being recycled.
     */
    private Bitmap      albumBitmap;

    public AlbumWidget(int appWidgetId, ZonePlayer zp) {
        // The default theme is looked up from the factory, keyed by this class.
        super(appWidgetId, zp, WidgetThemeFactory.getWidgetTheme(AlbumWidget.class, WidgetThemeFactory.Themes.DEFAULT));
    }

    public AlbumWidget(int appWidgetId, ZonePlayer zp, WidgetTheme theme) {
        super(appWidgetId, zp, theme);
    }

    @Override
    public RemoteViews getRemoteView(Context context, String infoMessage) {
        // The base layout is built first, then the album image is set on top of it.
        RemoteViews views = super.getRemoteView(context, infoMessage);
        setupAlbumArt(context, views, infoMessage);
        return views;
    }

    /**
     * Shows the cached album art, loads it for a new track, or falls back to the
     * empty image when there is no track or the given error text is set.
     */
    private void setupAlbumArt(Context context, RemoteViews views, String infoMessage) {
        String trackUri =  getZonePlayer().getTrack().getTrackURI();
        // The result serves as both width and height, so the art is requested square.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.albumSize), context.getResources().getDisplayMetrics());

        // Same track as before and no info text: reuse the bitmap, or request it again if none has
        // arrived yet. A null albumUri never matches, so the first draw goes to the next branch.
        if (trackUri != null && trackUri.equalsIgnoreCase(albumUri) && infoMessage == null) {
            if (albumBitmap != null) {
                views.setImageViewBitmap(R.id.widget_album_view, albumBitmap);
            } else {
                albumUri = trackUri;
                AlbumTask albumTask = new AlbumTask(context, getZonePlayer(), px, px);
                albumTask.execute();
            }
        } else if (trackUri != null && !trackUri.equalsIgnoreCase(albumUri) && infoMessage == null) {
            // The last track's art is dropped, so no refresh shows it while the new one loads.
            views.setImageViewResource(R.id.widget_album_view, R.drawable.albumart_empty);
            // Recycling frees the old pixels at once, and the field is nulled so no later draw
            // uses a recycled bitmap.
            if (albumBitmap != null) {
                albumBitmap.recycle();
                albumBitmap = null;
            }
            albumUri = trackUri;
            AlbumTask albumTask = new AlbumTask(context, getZonePlayer(), px, px);
            albumTask.execute();
        } else {
            // Either there is no track URI or an info text is shown, so the art and albumUri are
            // cleared. Once the text goes away, the same track then counts as new and reloads.
            views.setImageViewResource(R.id.widget_album_view, R.drawable.albumart_empty);
            albumUri = null;
            if (albumBitmap != null) {
                albumBitmap.recycle();
                albumBitmap = null;
            }
        }
    }


    @Override
    protected void setupPendingIntents(Context context, RemoteViews views) {
        super.setupPendingIntents(context, views);
        Intent album = context.getPackageManager().getLaunchIntentForPackage("com.sonos.acr");
        // Null when the package has no launch activity, in which case no click action is set.
        if (album != null) {
            // Putting the widget id in the data makes each widget's intent differ, so
            // PendingIntents with request code 0 are not merged across widgets.
            album.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
            PendingIntent pending = PendingIntent.getActivity(context, 0, album, 0);
            views.setOnClickPendingIntent(R.id.widget_album_album_root, pending);
        }
    }

    /**
     * Loads art at the given size and writes the result back into the outer widget's fields.
     */
    private class AlbumTask extends AlbumArtTask {
        private Context context;
        public AlbumTask(Context context, ZonePlayer zonePlayer, int width, int height) {
            super(zonePlayer, width, height);
            this.context = context;
        }

        @Override
        public void onAlbumRetrived(Bitmap album) {
            albumBitmap = album;
            // A null result leaves the empty image, and the next redraw for the same track
            // requests it again.
            if (albumBitmap != null) {
                ((SonosApplication) context.getApplicationContext()).notifyAppWidgetChanged(getAppWidgetId());
            }
        }
    }

    @Override
    protected Class<AlbumAppWidgetProvider> getAppWidgetProvider() {
        return AlbumAppWidgetProvider.class;
    }

}
