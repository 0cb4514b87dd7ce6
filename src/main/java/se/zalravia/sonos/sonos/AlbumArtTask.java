/*
 * Fetches the current track's album art from a zone player over HTTP on a background thread and
 * scales it to fit the requested box. onPostExecute then hands the bitmap to the subclass's
 * onAlbumRetrived, or null after any failure or an empty response.
 */
package se.zalravia.sonos.sonos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AlbumArtTask extends AsyncTask<Void, Void, Bitmap> {

	private final ZonePlayer player;
	private final int width;

	private final int height;

	public AlbumArtTask(final ZonePlayer player, final int width, final int height) {
		this.player = player;
		this.width = width;
		this.height = height;
	}

	@Override
	protected Bitmap doInBackground(final Void... params) {
		final HttpClient client = new DefaultHttpClient();

		final HttpParams param = client.getParams();
		// Ten seconds to connect and five seconds of read inactivity; a timeout lands in the catch
		// block.
		HttpConnectionParams.setConnectionTimeout(param, 10000);
		HttpConnectionParams.setSoTimeout(param, 5000);

		// The track URI is appended straight after the port, so it is read as a path on port 1400.
		final HttpGet get = new HttpGet("http://" + player.getAdress() + ":1400" + player.getTrack().getTrackURI());
		Bitmap bitmap = null;
		try {
			final HttpResponse response = client.execute(get);
			final HttpEntity entity = response.getEntity();

			if (entity != null) {
				final InputStream input = entity.getContent();

				final BitmapFactory.Options decodeBitmapOptions = new BitmapFactory.Options();
				decodeBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

				// If the stream can't be decoded, temp is null and the next line throws, so the
				// result stays null.
				final Bitmap temp = BitmapFactory.decodeStream(input, null, decodeBitmapOptions);
				float width_ratio = temp.getWidth() / ((float) width);
				float height_ratio = temp.getHeight() / ((float) height);
				float width_to_height = ((float) temp.getWidth()) / ((float) temp.getHeight());

				// Scale to fit inside width x height while keeping the aspect ratio
				int scaled_width = width;
				int scaled_height = height;
				// The side with the larger ratio fills the box: for a 400x300 image in 200x200,
				// the ratios are 2.0 and 1.5, so the width stays 200 and the height becomes
				// round(200/1.333)=150.
				if (width_ratio < height_ratio) {
					scaled_width = Math.round(scaled_height * width_to_height);
				} else {
					scaled_height = Math.round(scaled_width / width_to_height);
				}

				bitmap = Bitmap.createScaledBitmap(temp, scaled_width, scaled_height, true);
				// The full-size bitmap is released at once because only the scaled copy is kept; a
				// bitmap that already has the scaled size comes back as it is and is kept.
				if (bitmap != temp) {
					temp.recycle();
				}
				input.close();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			get.abort();
		} finally {
			// Runs on every path, closing the connections of this call's own client.
			client.getConnectionManager().shutdown();
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(final Bitmap result) {
		onAlbumRetrived(result);
	}

	public abstract void onAlbumRetrived(Bitmap albumArt);

}
