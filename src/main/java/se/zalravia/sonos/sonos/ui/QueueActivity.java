package se.zalravia.sonos.sonos.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarobex.android.utils.cache.FileCache;
import com.brarobex.android.utils.loader.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.SonosApplication.OnNewPlayerEventListener;
import se.zalravia.sonos.event.Event;
import se.zalravia.sonos.event.types.avtransport.AVTransportEvent;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.soap.ActionInvoker;
import se.zalravia.sonos.soap.ActionInvoker.OnActionResultListener;
import se.zalravia.sonos.soap.actions.avtransport.GetPositionInfo;
import se.zalravia.sonos.soap.actions.avtransport.RemoveTrackFromQueue;
import se.zalravia.sonos.soap.actions.avtransport.Seek;
import se.zalravia.sonos.soap.actions.contentdirectory.GetQueue;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.sonos.ZonePlayer.Track;

/**
 * {@link Activity} showing the {@link Track}s currently in the queue.
 */
public class QueueActivity extends Activity implements OnNewPlayerEventListener, OnScrollListener {

	public static final String EXTRA_COORDINATOR = "EXTRA_COORDINATOR";
	public static final String ACTION_VIEW_QUEUE = "se.zalravia.sonos_VIEW_QUEUE";

	/**
	 * Used to invoke the actions for this {@link Activity}.
	 */
	private ActionInvoker invoker;

	/** The {@link ZonePlayer} to act as Coordinator for queue display. */
	private ZonePlayer coordinator;

	/** {@link ListView} which holds the {@link TrackAdapter}. */
	private ListView list;

	/** View shown when there are no {@link Track}s in queue. */
	private TextView empty;

	/**
	 * {@link ImageLoader} used to load albumArts asynchronous
	 */
	private ImageLoader imageLoader;

	/**
	 * {@link List} of {@link Track}s that is the source for the queue
	 * display
	 */
	List<Track> trackList = new ArrayList<Track>();

	/**
	 * {@link OnItemClickListener} which starts playing the {@link Track}
	 * that was clicked by sending a {@link Seek} to the
	 * {@link ZonePlayer}.
	 */
	private final OnItemClickListener trackChangeListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list position is 0-based while the Sonos track number is 1-based, so position 0
			// seeks to track "1". The scroll position is saved so the reload triggered by the
			// resulting transport event keeps the list where the user left it.
			invoker.invokeAction(new Seek(Seek.Unit.TRACK_NR, String.valueOf(position + 1)), coordinator);
			saveScrolledPosition();
		}
	};

	private int top = 0;
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String extra = getIntent().getStringExtra(EXTRA_COORDINATOR);
		if (extra == null) {
			finish();
		} else {
			setContentView(R.layout.activity_queue);
			// "hack" to have the Activity behave like a dialog and get
			// notified of touches outside it
			getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
			getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

			// Initialize invoker
			invoker = new ActionInvoker();

			coordinator = ZoneManager.getInstance().getZonePlayerById(extra);

			empty = (TextView) findViewById(android.R.id.empty);
			// Bind the Adapter and Click-listener to the list and save
			// reference
			list = (ListView) findViewById(R.id.list);
			list.setEmptyView(empty);
			list.setOnItemClickListener(trackChangeListener);
			list.setOnScrollListener(this);
			registerForContextMenu(list);

			boolean overrideCacheSettings = true;
			imageLoader = new ImageLoader(new FileCache(this, overrideCacheSettings), false);
			imageLoader.getOptions().bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			imageLoader.setBitmapMemoryCache(true);
			((SonosApplication) getApplicationContext()).registerOnNewPlayerEventListener(this);

			// -1 shows the bare player name until the track count is known. Any count of 0 or
			// below leaves out the " / n tracks" suffix.
			setTitleWithTrackData(-1);

			loadQueue();
		}
	}

	private void setTitleWithTrackData(int tracks) {
		setTitle(coordinator.getName() + (tracks > 0 ? " / " + tracks + " tracks" : ""));
	}

	@Override
	protected void onPause() {
		super.onPause();
		((SonosApplication) getApplicationContext()).unregisterOnNewPlayerEventListener(this);
		// Any pause that is not already a finish closes the activity, so it never lingers hidden.
		// The album-art file cache is then wiped each time.
		if (isFinishing() == false) {
			// Close this Activity if it is running in the background
			// without being visible
			finish();
		}
		if (imageLoader != null) {
			imageLoader.getFileCache().clearCache();
		}
	}

	@Override
	public void onNewEvent(String UUID, Class<? extends Event> eventClass) {
		// Only the AVTransport events of the coordinator shown reload the queue; a group's members
		// send their own along with it. The reload gets a new list because fetchQueue appends to it,
		// using its size as the offset; a load still under way keeps the old one and stops.
		if (eventClass.equals(AVTransportEvent.class) && coordinator.getUUID().equals(UUID)) {
			// Reload queue
			trackList = new ArrayList<Track>();
			loadQueue();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		saveScrolledPosition();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Initiates removal of the {@link Track} from the queue
	 * 
	 * @param position
	 *            The position of the {@link Track} to remove
	 */
	private void removeTrackFromQueue(int position) {
		invoker.invokeAction(new RemoveTrackFromQueue(position), coordinator);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Close activity if user touched outside the dialog
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.context_remove:
				AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
				// This number is passed on as-is, so menu position 0 removes queue entry 1.
				removeTrackFromQueue(menuInfo.position + 1); // The Sonos
																// queue list is
																// index from 1
																// in the API
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		Track track = (Track) list.getAdapter().getItem(info.position);
		menu.setHeaderTitle(track.getArtist() + "\n" + track.getTrackName());

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_queue, menu);
	}

	/**
	 * Fetches the next part of the {@link Track}-queue from the
	 * {@link ZonePlayer}, starting after the tracks already loaded, until
	 * the whole queue is loaded
	 */
	private void fetchQueue(final int currentTrack) {
		// GetQueue is given the number of tracks already held as its start offset, so each call
		// continues where the previous one stopped. Example: after 100 of 250 tracks, the next
		// request starts at 100.
		final List<Track> loading = trackList;
		invoker.invokeAction(new GetQueue(loading.size()), coordinator, new OnActionResultListener() {
			@Override
			public void onResultRecived(String result) {
				if (loading != trackList) {
					// A newer load has taken over
					return;
				}
				if (result == null) {
					QueueActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							empty.setText(R.string.queue_failed);
						}
					});
				} else {
					try {
						// Hand off queue to parser
						QueueParser parser = new QueueParser(result);
						List<Track> tracks = parser.getQueue();
						trackList.addAll(tracks);

						// TotalMatches is the size of the whole queue, not of this chunk, so
						// loading stops only once the collected list reaches it. If the tag is
						// missing, the parse throws a runtime exception that the catch blocks
						// below do not handle.
						int numberTotal = Integer.valueOf(StringUtils.substringBetween(result, "<TotalMatches>",
								"</TotalMatches>"));

						// The scroll position is reset when the playing track lies outside the
						// saved visible range. setQueue then falls back to selecting the current
						// track instead of restoring the old offset.
						if (trackList.size() == numberTotal) {
							// Fetch finished
							if (currentTrack < index || currentTrack > list.getLastVisiblePosition()) {
								// Current track is out of view - reset
								// positions
								index = 0;
								top = 0;
							}
							setQueue(currentTrack);
						} else {
							// Not finished, fetch again
							fetchQueue(currentTrack);
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						empty.setText(R.string.queue_failed);
					} catch (IOException e) {
						e.printStackTrace();
						empty.setText(R.string.queue_failed);
					}
				}
			}
		});
	}

	/**
	 * Loads the current {@link Track}-queue from {@link ZonePlayer}
	 */
	private void loadQueue() {
		final List<Track> loading = trackList;
		invoker.invokeAction(new GetPositionInfo(), coordinator, new OnActionResultListener() {
			@Override
			public void onResultRecived(String result) {
				if (loading != trackList) {
					// A newer load has taken over
					return;
				}
				if (result == null) {
					QueueActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							empty.setText(R.string.queue_failed);
						}
					});
				} else {
					// The result arrives with its XML escaped, so it is unescaped before the
					// <Track> tag can be found as plain text.
					result = StringEscapeUtils.unescapeHtml(result);
					String trackString = StringUtils.substringBetween(result, "<Track>", "</Track>");
					if (trackString != null) {
						// The player reports a 1-based track number, and the adapter compares it
						// with 0-based positions. Example: "<Track>3</Track>" marks list position
						// 2.
						int currentTrack = Integer.valueOf(trackString) - 1;
						fetchQueue(currentTrack);
					} else {
						// Something went wrong
						empty.setText(R.string.queue_failed);
					}
				}
			}
		});
	}

	/**
	 * Remembers the current scrolled position of the queue-{@link ListView}
	 * and stores it for later use
	 */
	private void saveScrolledPosition() {
		index = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
	}

	/**
	 * Sets the queue-{@link ListView}'s {@link TrackAdapter} to the loaded
	 * {@link List} of {@link Track}s
	 * 
	 * @param currentTrack
	 *            Position of the {@link Track} currently playing
	 */
	private void setQueue(final int currentTrack) {
		// Title and empty text are posted to the UI thread because setQueue is reached from an
		// action result callback.
		if (trackList.size() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setTitleWithTrackData(-1);
					QueueActivity.this.empty.setText(R.string.empty_queue);
				}
			});
		} else {
			setTitleWithTrackData(trackList.size());
		}
		// Sets new Adapter
		list.setAdapter(new TrackAdapter(trackList, currentTrack));
		// The saved offset is restored only when both index and top are non-zero. A list scrolled
		// exactly to an item edge, or still at the very top, therefore jumps to the current track.
		if (index != 0 && top != 0) {
			// Restore position to before setAdapter
			list.setSelectionFromTop(index, top);
		} else {
			list.setSelection(currentTrack);
		}
	}

	/**
	 * Parser used to parse the Queue-XML-result into
	 * {@link Track}-instances
	 */
	private class QueueParser {
		private final String TAG_ITEM = "item";
		private final String TAG_ALBUM_ART = "upnp:albumArtURI";
		private final String TAG_TITLE = "dc:title";
		private final String TAG_CREATOR = "dc:creator";
		private final String TAG_ALBUM = "upnp:album";

		/** {@link Map} used to map albumUri:s to albums */
		private final Map<String, String> albumArtMap = new HashMap<String, String>();

		private final XmlPullParserFactory mXmlPullParserFactory;
		private final String queue;

		public QueueParser(String queue) throws XmlPullParserException {
			mXmlPullParserFactory = XmlPullParserFactory.newInstance();
			this.queue = queue;
		}

		/**
		 * Parses the queue into {@link Track}s.
		 * 
		 * @return The {@link Track}s found in the queue
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		public List<Track> getQueue() throws XmlPullParserException, IOException {
			XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();

			mXmlPullParser.setInput(new ByteArrayInputStream(queue.getBytes()), "UTF-8");

			List<Track> tracks = new ArrayList<Track>();
			// These values carry over from one item to the next, because they are never reset at
			// an item's end tag. An item missing a tag reuses the previous item's value.
			String artist = null, title = null, albumUri = null, album = null, tempAlbumUri = null;
			int eventType = mXmlPullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = mXmlPullParser.getName();

				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (name.equals(TAG_TITLE)) {
							title = safeNextText(mXmlPullParser);
						} else if (name.equals(TAG_CREATOR)) {
							artist = safeNextText(mXmlPullParser);
						} else if (name.equals(TAG_ALBUM_ART)) {
							// We cannot trust, tempAlbumUri to be the album
							// art -
							// we must confirm startTag album
							tempAlbumUri = safeNextText(mXmlPullParser);
						} else if (name.equals(TAG_ALBUM)) {
							String newAlbum = safeNextText(mXmlPullParser);

							// Check if we already mapped this album
							if (!newAlbum.equals(album)) {
								// Mark current album
								album = newAlbum;

								// Check if albumArtMap contains this album
								String albumArt = albumArtMap.get(newAlbum);

								if (albumArt != null) {
									albumUri = albumArt;
								} else {
									// We got an album which is not known in
									// map, confirmed that tempAlbumUri
									// belongs to
									// this album
									albumUri = tempAlbumUri;

									// Map this albumUri and album for later use
									albumArtMap.put(newAlbum, tempAlbumUri);
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if (name.equals(TAG_ITEM)) {
							// Create and add Track
							tracks.add(new Track(artist, title, albumUri));
						}
						break;
				}
				eventType = mXmlPullParser.next();
			}
			return tracks;
		}

		/**
		 * Reads the text of the current element and moves on to the next
		 * tag if the parser was not left on an end tag.
		 * 
		 * @param parser
		 *            {@link XmlPullParser} to fetch tag-value from
		 * @return The tag-value
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		private String safeNextText(XmlPullParser parser) throws XmlPullParserException, IOException {
			// nextText can leave the parser on the end tag. If it does not, the parser is moved to
			// the next tag so the main loop's next() does not skip an element.
			String result = parser.nextText();
			if (parser.getEventType() != XmlPullParser.END_TAG) {
				parser.nextTag();
			}
			return result;
		}
	}

	private class TrackAdapter extends BaseAdapter {
		private List<Track> list = new ArrayList<Track>();
		private int currentTrack;

		/**
		 * Source for the {@link Track}-{@link ListView}
		 * 
		 * @param list
		 *            {@link Track}-{@link List} holding the {@link Track}s
		 *            in queue.
		 * @param track
		 *            Position of the {@link Track} currently playing
		 */
		public TrackAdapter(List<Track> list, int track) {
			this.list.addAll(list);
			currentTrack = track;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Track getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : View.inflate(QueueActivity.this, R.layout.list_item_track,
					null);
			Track track = getItem(position);
			TextView text1 = (TextView) row.findViewById(R.id.text1);
			text1.setText(track.getArtist());
			TextView text2 = (TextView) row.findViewById(R.id.text2);
			text2.setText(track.getTrackName());
			ImageView albumArt = (ImageView) row.findViewById(R.id.image1);
			int size = (int) getResources().getDimension(R.dimen.albumArtList);
			// Track URIs are paths on the player, so they are joined with the coordinator's
			// address on port 1400. A false return means no image could be shown, and a
			// placeholder is used instead.
			boolean display = imageLoader.setScaledImage(albumArt, null,
					"http://" + coordinator.getAdress() + ":1400" + track.getTrackURI(), true, size, size);
			if (!display) {
				albumArt.setImageResource(R.drawable.albumart_empty);
			}
			// Mark the current track
			ImageView active = (ImageView) row.findViewById(R.id.image2);
			// The playing row hides its album art behind the active marker and uses bold text.
			// Every branch resets all four properties, because rows are recycled.
			if (position == currentTrack) {
				active.setVisibility(View.VISIBLE);
				albumArt.setVisibility(View.INVISIBLE);
				text1.setTypeface(Typeface.DEFAULT_BOLD);
				text2.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				active.setVisibility(View.INVISIBLE);
				albumArt.setVisibility(View.VISIBLE);
				text1.setTypeface(Typeface.DEFAULT);
				text2.setTypeface(Typeface.DEFAULT);
			}
			return row;
		}
	}
}
