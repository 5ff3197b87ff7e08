package com.dalrinor.koleksilagubugis;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the adapter's click and context-menu listener, which is why refreshList
 * passes this activity three times to the PlaylistAdapter constructor.
 */
public class Audio364980 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//------------------------------------------------------------------------------------------------------------------
	// Static data members
	//------------------------------------------------------------------------------------------------------------------

	private static boolean enabled = true;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();	// Determines if the parent activity (if any) is reachable

	//------------------------------------------------------------------------------------------------------------------
	// Events
	//------------------------------------------------------------------------------------------------------------------

	private static String getEventName() {
		// Lower-casing the fixed prefix yields "audio_event".
		final String prefix = "Audio";
		return prefix.toLowerCase() + "_event";
	}

	//------------------------------------------------------------------------------------------------------------------
	// Activity title for analytics
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio364980_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	//------------------------------------------------------------------------------------------------------------------
	// Private data members
	//------------------------------------------------------------------------------------------------------------------

	int accentColor = -1;
	/**
	 * Permission request code (1, 2 or 3) and track index stored while a write-settings or storage
	 * permission prompt is open, because the answer arrives later in a dialog callback,
	 * onActivityResult or onRequestPermissionsResult. The value -1 in both means nothing is
	 * pending; every decline, cancel or completed attempt resets them to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	private int toolbarColor;	// main color from the album artwork palette

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it
	 * only when the field is null, and onStop unregisters it and sets it back to null, so
	 * start/stop cycles never register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Started when the cache service connects and cancelled and dropped in onStop, so at most one
	 * sync runs per started period.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is kept and reused by showToast, so a new shuffle or repeat message replaces the
	 * visible one instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * -1 has all 32 bits set; 0x20 << 24 is 0x20000000, and clearing that bit gives 0xDFFFFFFF,
	 * white with alpha 0xDF. applyToolbarTheme replaces both colours once the theme or toolbar
	 * swatch is known.
	 */
	private int activeColor = -1 & ~(0x20 << 24);	// color for enabled buttons
	private int inactiveColor = activeColor;		// color for disabled buttons

	/**
	 * serviceBound turns true only in onServiceConnected; bindRequested is set as soon as
	 * bindService is issued so onStart does not bind a second time while the connection is still
	 * pending. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Assigned in onCreate; several receivers and click handlers call getAdapter on it without a
	 * null check, so it must be set before any broadcast or click is handled.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These flags are only read in this class; each gates one context-menu entry or the share
	 * toolbar action, and each is also re-checked when the matching menu item is selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; startRefreshProgress uses it to
	 * expand the item's action view as a progress indicator.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Other methods
	 * compare it with the no_track string to decide whether the shown title may be replaced, and
	 * it survives recreation through instance state.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * The activity's own playlist; after onServiceConnected or a playlist broadcast it may be the
	 * very object the service holds, so changes made here can be seen by the service.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;

	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0; onCreate sets it
	 * false.
	 */
	private boolean autoPlayPending;

	/**
	 * Set true when a configuration-change instance is retained and false again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Toggled on each blink tick to alternate the current-time label between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that created the activity;
	 * dialog changes from loader callbacks are routed through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * needRefreshAction decides whether the refresh action stays in the options menu;
	 * refreshProgressActive remembers a spinner request made before that menu item existed,
	 * replayed in onCreateOptionsMenu.
	 */
	private boolean needRefreshAction;
	private boolean refreshProgressActive;

	/**
	 * Track index from the launching intent extra, -1 when none; it is consumed once by
	 * refreshList or onServiceConnected and reset to -1.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	/**
	 * These views are looked up lazily on first use; onStop clears trackTitleView and seekBar so
	 * the next use finds them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Track-info state: trackInfoTask is the running loader, trackInfoItem the item it is loading
	 * for, and the string fields hold the dialog content so it can be rebuilt after recreation.
	 * lastBadHtml is volatile because it is written in a loader listener and read by hasNewHtml.
	 */
	TrackInfoLoader trackInfoTask;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	volatile String lastBadHtml;
	int trackInfoScrollY;

	/**
	 * Root view of the track-info dialog, inflated once in onCreateDialog and reused by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Builds share text for a track. With a title, non-empty album, artist and year are added in
	 * brackets in that order, for example title "Song", album "LP", no artist, year "1990" gives
	 * "Song (LP, 1990)"; a shareable item then gets a space and its uri appended. Without a title
	 * the uri alone is used, and a null item gives an empty body.
	 */
	private String describeTrack(AudioItem item) {
		String body = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// The bracket is only added when at least one of album, artist or year is
				// non-empty, so a bare title stays as it is.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += item.album;
						if (hasArtist) {
							title += ", " + item.artist;
						}
						if (hasYear) {
							title += ", " + item.year;
						}
					} else if (hasArtist) {
						title += item.artist;
						if (hasYear) {
							title += ", " + item.year;
						}
					} else if (hasYear) {
						title += item.year;
					}
					title += ")";
				}
				body = title;
				if (item.isShareable()) {
					if (body.length() > 0) {
						body += " ";
					}
					body += item.uri;
				}
			} else {
				// With no title the uri is used whether or not the item is shareable.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					body = item.uri;
				}
			}
		}
		// The body, possibly empty, is passed as the format argument of the listening_to string.
		return getString(R.string.listening_to, body);
	}

	/**
	 * Sets a track as ringtone, notification or alarm once external-storage write permission is
	 * held. The type is one of the PERMISSION_REQUEST_SET_* codes and is also used as the
	 * permission request code, so onRequestPermissionsResult can tell which sound to set. Pending
	 * fields are stored first because the rationale dialog and the permission result arrive later.
	 */
	private void setAsSoundWithPermission(int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user first confirms in a
			// yes/no dialog; only "yes" issues the actual permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {

									case DialogInterface.BUTTON_POSITIVE:
										// pendingRingtoneType is still the type stored above, so
										// the request code matches the direct request in the other
										// branch.
										ActivityCompat.requestPermissions(
												Audio364980.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No rationale needed, so the permission is requested straight away with the type
				// as request code.
				ActivityCompat.requestPermissions(
						Audio364980.this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type);
			}
		} else {
			// Permission already held: request codes 1, 2 and 3 map to TYPE_RINGTONE,
			// TYPE_NOTIFICATION and TYPE_ALARM; any other code sets nothing.
			switch (type) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The work finished synchronously here, so nothing is left pending.
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// onCreateOptionsMenu
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the list menu, then trims it: the share item is shown as a toolbar icon or
		// removed, and the refresh item is kept only for an expandable playlist.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeping a handle on the refresh item lets startRefreshProgress show its progress view; a
		// spinner requested earlier, while the menu did not exist yet, is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A named preferences file, separate from the activity's own getPreferences file that
	 * saveListState and refreshList use for the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is read with OFF as default and turned back into the enum with valueOf,
	 * which throws IllegalArgumentException for an unknown name. The playlist, service and OFF
	 * fallbacks are only reached when no preferences object is returned, because valueOf never
	 * yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String savedMode = prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedMode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default for a missing key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String savedMode = prefs.getString(PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and tints it with the inactive colour, SHUFFLE keeps
	 * the drawable and tints it with the active colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		ImageButton button =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {

				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, the service playlist, the icon and stored
	 * preferences, then shows an optional message. The local list is reshuffled whenever SHUFFLE
	 * is chosen.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when it is absent from the comparison or
				// hasSameItems reports it differs from the local one that was just shuffled.
				boolean differentPlaylist = playlist == null || servicePlaylist.hasSameItems(playlist) == false;
				if (differentPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right after
				// this call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; OFF
	 * is tinted inactive and the other two active, so the tint alone tells whether repeat is on.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView repeatImageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int color;
			switch (repeatMode) {

				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
	 * mode name in preferences and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared Toast is created once with empty
	 * text, then given the new text and shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio364980.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Items that set handled return true at once; for the others the answer from the parent class
	 * is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = false;
		switch (item.getItemId()) {

			case R.id.share:
				// Share text is built in order of preference: the service's track title (unless it
				// is the no_track placeholder) plus the uri of a shareable current item; else the
				// description of the local playlist's current track; else the organisation name in
				// the listening_to string.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String status = audioService.getTrackTitle();
					if (status != null && status.length() > 0 && status.equals(getString(R.string.no_track)) == false) {
						message = getString(R.string.listening_to, status);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = describeTrack(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getOrganizationName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;

			// The shuffle choices leave handled false, so after the mode change the item is also
			// passed to the parent class.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			// Repeat choices are handled only when a playlist exists; without one they fall
			// through to the parent class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// Scrolls the current track to the top of the list, with offset 0; without a valid
				// current index a toast is shown instead.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(Audio364980.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.refresh:
				// Refresh stores the list position, then re-expands the playlist from resources;
				// expandPlaylist also starts the refresh spinner.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				// The stop request goes to the service as a started-service intent with its stop
				// action, not as a direct method call.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio364980.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Prepares the two track-info dialogs: DIALOG_TRACK_INFO fills the view from the trackInfo
	 * fields, DIALOG_TRACK_INFO_WAIT starts the loader that later fills those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// A missing or empty title shows the track_has_no_title placeholder
						// instead of leaving the field blank.
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream status, description) has a
					// heading, a divider line and a text view; all three are shown when the value
					// is non-empty and hidden with GONE otherwise, so empty sections take no
					// space.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after the dialog has laid
							// out the description text; scrolling earlier would be clamped to the
							// old content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Chooses a loader by item kind: live streams use StreamMetadataTask unless the last
			// metadata lookup for the same uri failed, assets use AssetInfoLoader on an asset file
			// descriptor, and other items use LocalInfoLoader on the uri. Each path ends in
			// showTrackInfo, which swaps the wait dialog for the info dialog.
			case DIALOG_TRACK_INFO_WAIT: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (hasNewHtml(item.uri)) {
							trackInfoItem = item;
							TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
								@Override
								public void onTrackInfoLoaded(LoadResult loadResult) {
									// A failed lookup is recorded, so the next request for this
									// stream skips the network (see hasNewHtml).
									if (loadResult == LoadResult.none()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, loadResult);
								}
							};
							StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
							trackInfoTask = streamMetadataTask;
							streamMetadataTask.execute(new String[]{item.uri});
						} else {
							// A stream whose last lookup failed gets the info dialog at once with
							// no metadata, without another network attempt.
							showTrackInfo(item, LoadResult.none());
						}
					} else {
						this.trackInfoItem = item;

						if (item.isAsset()) {
							AssetInfoLoader assetInfoLoader = new AssetInfoLoader(new Audio364980_TrackInfoReadyCallback(this, item));
							trackInfoTask = assetInfoLoader;
							try {
								String fileUri = item.uri;
								// Assets are opened relative to the playlist folder when one is
								// set, for example folder "music" and uri "a.mp3" open
								// "music/a.mp3". This path reads playlist.folder, so it needs a
								// loaded playlist.
								String folderName = playlist.folder;
								if (folderName != null && !"".equals(folderName)) {
									fileUri = folderName + "/" + fileUri;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileUri);
								assetInfoLoader.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, LoadResult.none());
										}
									});
								}
							}
						} else {
							LocalInfoLoader localInfoLoader = new LocalInfoLoader(new Audio364980_TrackInfoReadyCallback(this, item));
							trackInfoTask = localInfoLoader;
							localInfoLoader.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to load, the wait dialog is removed in a posted runnable so the
					// removal happens after the framework has finished preparing and showing it.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_WAIT);
							}
						});
					}
				}
				break;
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// onPrepareOptionsMenu
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode and, below, the stored
		// repeat mode, so the radio groups reflect preferences each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is preselected so an unlisted repeat mode still checks the "off" entry.
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Overridables to change default behavior on the parent class
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static helper decides whether the parent activity can be reached.
		return activityHelper.isReachable(this, "material");
	}

	//------------------------------------------------------------------------------------------------------------------
	// Private utility methods
	//------------------------------------------------------------------------------------------------------------------

	private void startRefreshProgress() {
		// Expanding the refresh item's action view shows its progress view; when the menu has not
		// been built yet the request is only remembered, and onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
	 * restart a finished spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	/**
	 * These setters look their view up only when the cached field is null, so they keep working
	 * after onStop has dropped the cached references.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated before the view lookup, so the title survives even if the view is
		// missing and can be saved in instance state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while the service is playing and holds
	 * this playlist, play in every other case, including when another playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isThisPlaying = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Puts the seek bar back to 0 and the elapsed-time label to "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and its playlist isSameAs the local one; whether it
		// is actually playing is not checked here.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	// True if the cache service knows a cached file for the given name and that file exists
	boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	// True unless the uri is the one for which the last metadata lookup failed
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void setTrackInfo(AudioItem item, LoadResult loadResult) {
		String shoutcastInfo;
		// The result is compared by reference with LoadResult.none(). With now-playing text, the
		// title becomes the track title, a blank line, then that text. Artist, album and year are
		// always cleared.
		if (loadResult != null && loadResult != LoadResult.none()) {
			// With now-playing text, a title "Song" becomes "Song", a blank line, then that text.
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = loadResult.getNowPlaying().length() > 0
					? item.title + lineSeparator + lineSeparator + loadResult.getNowPlaying()
					: item.title;
			// Builds five status lines joined by the platform line separator: online or offline,
			// current and unique listeners, peak listeners, maximum listeners and bitrate, each
			// formatted from a string resource with the numbers from the load result.
			shoutcastInfo = new StringBuilder()
					.append(getString(loadResult.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(loadResult.currentListeners),
							Integer.valueOf(loadResult.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(loadResult.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(loadResult.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(loadResult.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description always comes from the playlist item, not from the load result.
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the loader fields at once so the wait dialog's cancel handler finds nothing left to
	 * cancel, then posts the dialog swap. Resetting the scroll position to 0 makes new information
	 * open at its top.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_WAIT);
					setTrackInfo(item, loadResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item and that the item is not a live stream; then hands item, folder and sound type
	 * to SetRingtoneService as a started-service intent. Each failed check shows its own error
	 * toast instead.
	 */
	private void setItemAsSound(int itemIndex, int ringtoneType) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(Audio364980.this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are only set on devices with a phone radio; notification and
						// alarm sounds are allowed on any device.
						if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio364980.this, SetRingtoneService.class);
							intent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Audio364980.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Audio364980.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio364980.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio364980.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResId);
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE marks the device
	 * as not a phone.
	 */
	private boolean isPhoneDevice() {
		boolean result = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// The write-settings permission is checked at runtime only from Android 6.0 (API 23);
		// older versions always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(Audio364980.this);
		}
		return result;
	}

	/**
	 * Asks the user to open the system write-settings screen for this package. The result comes
	 * back to onActivityResult with code PERMISSION_REQUEST_WRITE_SETTINGS, which re-checks the
	 * permission and continues with the stored pending type and index.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalrinor.koleksilagubugis"));
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The same click listener serves both buttons and switches on the button id; dismissing with
	 * back or by touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String confirmMessage,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {

		new android.support.v7.app.AlertDialog.Builder(Audio364980.this)
				.setMessage(confirmMessage)
				.setPositiveButton(android.R.string.yes, onClickListener)
				.setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Rebuilds the playlist from the four track resource arrays through the playlist manager
	 * service. The expander carries the key, automatic expansion and the stored modes and is
	 * stored as the manager's current playlist before the intent starts; the manager saves the
	 * result and reports PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
	 */
	private void expandPlaylist() {
        final Intent intent = new Intent("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio364980_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(Audio364980.this);
        playlistExpander.key = PLAYLIST_PATH;
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerName = getClass().getName();
        Audio364980_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364980_track_files);
        intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364980_track_titles);
		intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio364980_track_descriptions);
		intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364980_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge through as an
	 * extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent = new Intent("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.action.LOAD", null,
				Audio364980.this, Audio364980_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is passed through the manager's static current-playlist slot, not through the
	 * intent, so it must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.action.SAVE", null,
				Audio364980.this, Audio364980_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio364980_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; when none is fully visible (NO_POSITION, -1)
			// position 0 is saved instead. Player state and current track are stored too, but
			// refreshList reads back only the list index.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Marks the track as current, then hands the playlist to the service and starts it with the
	 * play action and the track index. Without a bound service reference only the local current
	 * index changes. trackTitleView is cleared so the next title update looks the view up again.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem audioItem = (adapter != null ?
				(AudioItem)adapter.getItem(trackIndex) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio364980.this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			trackTitleView = null;
			// When the reference exists but the connection has dropped, the same intent is used to
			// bind again and the UI refresh happens in onServiceConnected; otherwise the UI is
			// refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Refresh the list to incorporate any changes
	//------------------------------------------------------------------------------------------------------------------

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(
					Audio364980.this,
					Audio364980.this,
					Audio364980.this,
					playlist,
					R.layout.audio_list_row_audio364980);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Apply the colors for the toolbar theme
	//------------------------------------------------------------------------------------------------------------------

	private void applyToolbarTheme(int color) {
		// -1 means no colour was supplied: the primary colour of the toolbar theme style becomes
		// the active colour, and if the theme attribute is missing activeColor keeps its previous
		// value.
		if (color == -1) {
			int themeAttributeId = ThemeUtils.getAttrResourceId(Audio364980.this, R.attr.toolbar_theme);
			if (themeAttributeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(Audio364980.this, themeAttributeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// The inactive colour starts equal to the active one and is replaced by the theme's
		// derived inactive colour only when the toolbar theme attribute resolves.
		inactiveColor = activeColor;
		int themeAttributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeAttributeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getStyle(Audio364980.this, themeAttributeId), activeColor);
		}

		// Transport buttons and text get the active colour; the shuffle and repeat indicators get
		// the inactive colour here and are re-tinted by mode in updateShuffleIcon and
		// updateRepeatIcon.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// onDelayedAdLoad
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void onDelayedAdLoad() {
		// Attaches ads to the content ad layout once the delayed ad load fires.
		super.onDelayedAdLoad();

		AdHelper.attach(Audio364980.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//------------------------------------------------------------------------------------------------------------------
	// PlaylistAdapter.ItemClickListener methods
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public final void onItemClick(final int itemIndex) {
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	//------------------------------------------------------------------------------------------------------------------
	// PlaylistAdapter.ContextMenuListener methods
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int itemIndex) {
		if (playlist == null || playlist.isValidIndex(itemIndex) == false) {
			return;
		}

		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(ContextMenuId.TRACK_INFO,
					itemIndex,
					0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && isPhoneDevice()) {
			menu.add(ContextMenuId.SET_AS_RINGTONE,
					itemIndex,
					0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(ContextMenuId.SET_AS_NOTIFICATION,
					itemIndex,
					0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(ContextMenuId.SET_AS_ALARM,
					itemIndex,
					0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(ContextMenuId.SHARE,
					itemIndex,
					0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * The menu item id carries the track index and the group id carries the action.
	 * onCreateContextMenu sets them up that way. An item id of -1 and unknown groups go to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		Intent intent = null;
		String message;
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int contextMenuId = menuItem.getGroupId();
		switch (contextMenuId) {

			// Sound-setting entries first need write-settings access (Android 6.0 and later) and
			// then storage permission; either prompt keeps the type and index pending until the
			// user answers.
			case ContextMenuId.SET_AS_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
					}
					return true;
				}
				break;

			case ContextMenuId.SET_AS_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemIndex);
					}
					return true;
				}
				break;

			case ContextMenuId.SET_AS_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(PERMISSION_REQUEST_SET_ALARM, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemIndex);
					}
					return true;
				}
				break;

			// Only records the item and opens the wait dialog; onPrepareDialog then starts the
			// loader for trackInfoItem.
			case ContextMenuId.TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						item.source.isLive();
						trackInfoItem = item;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				return true;

			case ContextMenuId.SHARE:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							// describeTrack always wraps its body in the listening_to string.
							message = describeTrack(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getOrganizationName(Audio364980.this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio364980.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio364980.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			// Downloads a non-live, downloadable track and plays it when done. The play intent
			// carries track index, player type 0, playlist id, manager prefix and title, plus a
			// PendingIntent that reloads the saved playlist; it is wrapped in a PendingIntent
			// handed to the cache service, directly when bound or through a DOWNLOAD intent
			// otherwise.
			case ContextMenuId.DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && !item.source.isLive()) {
						// Each PendingIntent gets its own code from IdGenerator.next().
						// PendingIntents that differ only in extras would otherwise be matched as
						// the same one.
						int playRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.dalrinor.koleksilagubugis.audio.action.PLAY",
								null, Audio364980.this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_MANAGER_PREFIX",
								Audio364980_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.TITLE", title);
						}
						Intent loadIntent = Audio364980_PlaylistManager.createLoadIntent(Audio364980.this,
								PLAYLIST_FILENAME);
						playIntent.putExtra("com.dalrinor.koleksilagubugis.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio364980.this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(Audio364980.this, playRequestCode,
								playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								downloadIntent.putExtra("com.dalrinor.koleksilagubugis.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(Audio364980.this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			// Same download without auto-play: a direct call when the cache service is bound, else
			// a started-service DOWNLOAD intent with autoplay false.
			case ContextMenuId.DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && !item.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
							return true;
						}
						intent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, item.uri);
						intent.putExtra(EXTRA_AUTOPLAY, false);
						startService(intent);
						return true;
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the selection just falls
			// through to the final return.
			case ContextMenuId.CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;

			case ContextMenuId.PLAY_NOW:
			case ContextMenuId.VIEW_PLAYLIST_ITEM:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the service holds this playlist and the index is
			// playable; they reset the service's start index and auto-play before sending the
			// action.
			case ContextMenuId.PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, Audio364980.this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case ContextMenuId.STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, Audio364980.this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// When the service holds this playlist the player seeks to 0 and the cached progress
			// for the track's uri is reset; otherwise only the cached progress is reset, which
			// needs the cache service. The list is redrawn so progress indicators update.
			case ContextMenuId.RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Deletes the cached file directly when bound, else through a started-service DELETE
			// intent with the uri.
			case ContextMenuId.DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
							return true;
						}
						intent = new Intent("com.dalrinor.koleksilagubugis.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, item.uri);
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Known groups whose conditions fail still report the selection as consumed.
		return true;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Service connections
	//------------------------------------------------------------------------------------------------------------------

	private ServiceConnection playbackConnection = new ServiceConnection() {
		// On connection the service reference is taken from the binder and the UI refreshed. If
		// the service already has a non-empty playlist that isSameAs ours, that object is adopted
		// so both share state; otherwise ours is handed over. Then a pending auto-play starts, and
		// the shuffle and repeat icons are synced.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service already paused on this playlist makes the elapsed time blink, as the
			// Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Unlike refreshList, auto-play here starts regardless of the service's current
				// state.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Once the service is bound, set the repeat and shuffle modes to match the current settings

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache service is pointed at its data file and cache map before the sync task starts,
		// because the task reads cache entries through it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Point the cache service at its cache file and cache map file.

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Audio364980_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio364980.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Dropping the session with the connection keeps stale cache state from being used
			// while unbound.
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Sync up the cache with all the files in the current playlist

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground and onPostExecute read the playlist, services
		 * and list through it.
		 */
		Audio364980 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Reconciles each track's cache entry with the files on disk and, when the playback
		 * service is bound, with its playback state; the loop stops early once the task is
		 * cancelled. Returns a Boolean that tells onPostExecute whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean somethingChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isQueueEnabled();	// automatically download queued items
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item, and the samePlaylist checks below keep non-current tracks from
					// being marked as playing.
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							boolean thisTrackIsCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								// A file-backed entry loses its downloaded flag when caching is
								// off or its file is gone.
								if (cacheItem.fileBacked) {
									if (!(cacheEnabled && activity.hasCachedFile(cacheItem.path))) {
										activity.audioCacheService.setDownloadedFlag(trackUri, false);
										somethingChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean reallyDownloaded = cacheEnabled && activity.hasCachedFile(cacheItem.path);
									if (reallyDownloaded) {
										activity.audioCacheService.setDownloadedFlag(trackUri, true);
									} else {
										activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With queueing enabled, a queued downloadable, non-live track
								// starts downloading now.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !thisTrackIsCurrent)) {
									// A PLAYING or STREAMING state on a track that is not the
									// service's current one is left over from earlier playback and
									// becomes STOPPED.
									activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									somethingChanged = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; when stopped, continue leaves
							// the entry untouched and changes nothing.
							if (samePlaylist && thisTrackIsCurrent) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									state = (activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setStatus(trackUri, state);
								somethingChanged = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; entries whose state
					// already matches the disk are skipped with continue, so somethingChanged is
					// set only for real changes.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.fileBacked) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setDownloadedFlag(trackUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean reallyDownloaded = cacheEnabled && activity.hasCachedFile(cacheItem.path);
									if (reallyDownloaded) {
										activity.audioCacheService.setDownloadedFlag(trackUri, true);
									} else {
										activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								somethingChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(somethingChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the UI thread, so notifying the adapter here is allowed; a
			// cancelled task or an unchanged cache leaves the list alone.
			Boolean somethingChanged = (Boolean)result;
			if (!isCancelled() && somethingChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The BroadcastReceivers that tell us what our services are doing.

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles playlist manager broadcasts. LOADED and EXPANDED replace the local playlist with
		 * the manager's current one, apply the stored modes, give it to the service and refresh
		 * the list; LOADED also saves it back and restores the paused blink. NOT_LOADED falls back
		 * to expanding from resources, and an expanding error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// After loading a saved playlist, replace the expanded playlist with the saved playlist and activate it.

				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The updateService decision on the line above compares the service playlist with
				// the previous local playlist, before it is replaced below.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio364980_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// If we didn't load a saved playlist then expand the master playlist.

				expandPlaylist();

			} else if ("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// After expanding a playlist, activate the expanded playlist.

				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio364980_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();

			} else if ("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalrinor.koleksilagubugis.PlaylistManager.extra.STATUS");
				if ((statusString != null)) {
					// valueOf throws IllegalArgumentException if the status extra names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dalrinor.koleksilagubugis.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Every playback broadcast is ignored unless the service holds this activity's playlist, so
	 * another playlist's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dalrinor.koleksilagubugis.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateStr = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerStateStr);
				switch (state) {

					// Preparing shows the new title and the pause button early, stops the paused
					// blink and resets the elapsed time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused swaps in the play button and starts blinking the elapsed-time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Stopped resets the seek bar and buttons; the title is blanked unless it is
					// null or already the no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the rows so per-track playing markers match the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.dalrinor.koleksilagubugis.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the seek bar and rewrite the elapsed time; without a
					// seek bar they are dropped.
					int newPosition = intent.getIntExtra("com.dalrinor.koleksilagubugis.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}

			} else if ("com.dalrinor.koleksilagubugis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text shows the no_track placeholder; a non-empty one is
				// blanked while the service is stopped and the title is not already the
				// placeholder.
				String status = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.NOW_PLAYING_TEXT");
				if (status != null && status.length() != 0) {
					if (audioService != null &&
							audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							(statusText != null && statusText.equals(getString(R.string.no_track)) == false)) {
						status = "";
					}
				} else {
					status = getString(R.string.no_track);
				}
				setTrackTitle(status);

			} else if ("com.dalrinor.koleksilagubugis.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.dalrinor.koleksilagubugis.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalrinor.koleksilagubugis.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// onActivityResult
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

		// Returning from the system write-settings screen: with access granted, the pending sound
		// request continues to the storage permission step; otherwise it is dropped.
		if (requestCode == Audio364980.PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setAsSoundWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//------------------------------------------------------------------------------------------------------------------
	// onBackPressed
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//------------------------------------------------------------------------------------------------------------------
	// onBlinkTimer
	//------------------------------------------------------------------------------------------------------------------

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows or hides the elapsed-time label and flips blinkVisible, so the label
		// blinks while paused; without a cached label nothing happens.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlinking() {
		// Stops the timer and leaves the label visible so a stop never strands it hidden; with no
		// cached label the timer keeps running.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// progressUpdater
	//------------------------------------------------------------------------------------------------------------------

	private Runnable progressUpdater = new Runnable() {
		// Pushes the service position to the seek bar and elapsed-time label; a position of -1
		// shows "0:00". It reposts itself every 1000 ms only while playing, so the loop ends when
		// playback stops.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int audioPosition = audioService.getPosition();
					if (audioPosition != -1) {
						seekBar.setProgress(audioPosition);
						setCurrentTimeText(TimeFormatter.format(audioPosition));
					} else {
						seekBar.setProgress(audioPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Re-finds the seek bar each call, then either shows the service's track (enabled bar, max =
	 * duration, position, both times, title, progress loop, seek listener) when the service holds
	 * this playlist, or resets everything to the idle no_track state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int totalDuration = audioService.getDuration();
					seekBar.setMax(totalDuration);
					// The title is written only when none is shown yet or it is the placeholder,
					// so now-playing text from broadcasts is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					totalDuration = audioService.getPosition();
					String timeString = "0:00";
					// getPosition and getDuration return -1 when unknown; both labels then show
					// "0:00".
					if (totalDuration != -1) {
						seekBar.setProgress(totalDuration);
						timeString = TimeFormatter.format(totalDuration);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeString);

					totalDuration = audioService.getDuration();
					timeString = "0:00";
					if (totalDuration != -1) {
						timeString = TimeFormatter.format(totalDuration);
					}
					setTotalTimeText(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek only while the service holds this playlist, but the elapsed-time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// onClick
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		// Transport clicks go to the service as started-service intents. Play hands over the local
		// playlist and its current index (0 without one). Prev and next act on the service only
		// when it holds this playlist; otherwise they move the local playlist's current track and
		// redraw the list.
		if (view == null) {
			return;
		}
		Intent intent;
	
		int viewId = view.getId();
		switch (viewId) {

			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(),
							null, Audio364980.this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, Audio364980.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, Audio364980.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, Audio364980.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio364980.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, Audio364980.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio364980.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
				// mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			case R.id.indicator_repeat:
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
				// announcing each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
			}
		}
	}

	// Hand a freshly loaded or expanded playlist to the audio service, keeping its current track where possible
	private void applyLoadedPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service list does not match the previous local one, the new list must at
				// least be the same playlist, otherwise the method returns and the service keeps
				// its list. The service's current track is then carried over: its index when the
				// item there is the service's current item, else a search of the new list by item
				// and then by uri; an index that is not valid in the new list is ignored.
				if (servicePlaylist.matches(this.playlist) == false) {
					if (servicePlaylist.isSameAs(playlist) == false) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()) == false) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackIndex = playlist.indexOf(audioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = playlist.indexOf(audioItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentTrackIndex)) {
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes the service's player state, so rows show the right playing
				// state.
				playlist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// onCreate
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order: inflate the control bar stub, wire click listeners, create the list,
		// restore saved state, read the auto-play extra, then choose a playlist source. If the
		// playlist manager is idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built from resources at once; if the manager is busy, its broadcast
		// delivers the playlist later.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(Audio364980.this);
		setToolbarTitle(R.string.Audio364980_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View mainView = stub.inflate();
			if (mainView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Set up the recycler view

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio364980.this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(Audio364980.this);
		}

		// If we were saved before then restore state

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// A track-info dialog that was showing, or a lookup that was running, marks this start
			// as a restore.
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshProgressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// While the playlist manager is still loading or expanding, the playlist is activated once it finishes.

		if (Audio364980_PlaylistManager.isLoadingOrExpanding(Audio364980.this) == false) {
			playlistExpandable = Playlist.isExpandable(Audio364980.this,
					R.array.Audio364980_track_types,
					R.array.Audio364980_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While a track-info dialog is showing or being restored, maxAge 0 is passed
				// instead of one day.
				boolean reloadSavedPlaylist = (!showingTrackInfo && !restoringTrackInfo);
				loadPlaylist(reloadSavedPlaylist ? DAY_IN_MILLISECS : 0);
			} else {
				// A playlist that cannot be expanded is built directly from the four resource
				// arrays with the stored modes and shown at once, without the manager.
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(Audio364980.this);
				playlistExpander.key = PLAYLIST_PATH;
				Playlist.PlaylistExpander tracksExpander = playlistExpander
						.withResources(Audio364980.this,
								R.array.Audio364980_track_files,
								R.array.Audio364980_track_titles,
								R.array.Audio364980_track_descriptions,
								R.array.Audio364980_track_types);
				tracksExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerName = getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the chained assignment sets
				// needRefreshAction and playlistExpandable from the same expandability check;
				// after recreation both come from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio364980.this,
						R.array.Audio364980_track_types,
						R.array.Audio364980_track_files);
			}
			// If the manager is expanding, the spinner starts now; its EXPANDED or ERROR broadcast
			// stops it.
			if (Audio364980_PlaylistManager.isExpanding(Audio364980.this)) {
				startRefreshProgress();
			}
		}

		// Let the volume keys control the music stream

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add some ads

		AdHelper.attach(Audio364980.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Controls start with theme colours; onToolbarSwatchReady re-applies them once the artwork
		// palette is known.
		applyToolbarTheme(-1);
	}

	//------------------------------------------------------------------------------------------------------------------
	// onCreateDialog
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog inflates its view once and keeps it in trackInfoView for onPrepareDialog
		// and onSaveInstanceState; OK and cancel both clear showingTrackInfo so it is not reopened
		// after recreation.
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio364980.this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_TRACK_INFO_WAIT:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running loader and forgets its item; when
				// showTrackInfo has already cleared the task, nothing is done.
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (Audio364980.this.trackInfoTask != null) {
									Audio364980.this.trackInfoTask.cancel(true);
									Audio364980.this.trackInfoTask = null;
									Audio364980.this.trackInfoItem = null;
									Audio364980.this.removeDialog(DIALOG_TRACK_INFO_WAIT);
								}
							}
						});
				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	//------------------------------------------------------------------------------------------------------------------
	// onDestroy
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		// Cancelling the loader keeps its callback from opening dialogs on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	//------------------------------------------------------------------------------------------------------------------
	// onPause
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so it is current even if the process ends
		// afterwards.
		saveListState();
		retainingInstance = false;
	}

	//------------------------------------------------------------------------------------------------------------------
	// onResume
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
	}

	//------------------------------------------------------------------------------------------------------------------
	// onStart
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onStart() {
		// Binds the playback service with the START action and player type 0, binds the cache
		// service, and registers the three local receivers. updatePlaybackUi runs before the
		// connection completes, so the controls start idle and are refreshed in
		// onServiceConnected.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalrinor.koleksilagubugis.audio.action.START", null,
					Audio364980.this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(Audio364980.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrinor.koleksilagubugis.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalrinor.koleksilagubugis.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalrinor.koleksilagubugis.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalrinor.koleksilagubugis.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalrinor.koleksilagubugis.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrinor.koleksilagubugis.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalrinor.koleksilagubugis.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalrinor.koleksilagubugis.Audio364980.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	//------------------------------------------------------------------------------------------------------------------
	// onRestoreInstanceState
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//------------------------------------------------------------------------------------------------------------------
	// onRestart
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the background, an expandable playlist is brought up to date: re-expanded when
		// the manager's last status is EXPANDED, or reloaded with a one-day limit when it is
		// SAVED.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio364980_PlaylistManager.readStatus(Audio364980.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DAY_IN_MILLISECS);
			}
		}
	}

	//--------------------------------------------------------------------------
	// onRetainCustomNonConfigurationInstance
	//--------------------------------------------------------------------------

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//------------------------------------------------------------------------------------------------------------------
	// onSaveInstanceState
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll offset of the info dialog is read from the live view here, so the restored
		// dialog reopens at the same place.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressActive);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
	}

	//------------------------------------------------------------------------------------------------------------------
	// onStop
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds both services, unregisters the receivers and drops cached view
		// references. The spinner is stopped last so a restarted screen does not show stale
		// progress.
		super.onStop();

		if (playlistExpandable && Audio364980_PlaylistManager.isSavingOrExpanding(Audio364980.this) == false) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	//------------------------------------------------------------------------------------------------------------------
	// onToolbarSwatchReady
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int colorForContrast) {
		// -1 means the palette gave no primary colour, so the control bar background stays as it
		// is; the contrast colour goes to applyToolbarTheme, where -1 falls back to the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(colorForContrast);
	}

	//------------------------------------------------------------------------------------------------------------------
	// onUserLeaveHint
	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onUserLeaveHint() {
	}

	//------------------------------------------------------------------------------------------------------------------
	// Constants
	//------------------------------------------------------------------------------------------------------------------

	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO_WAIT = 3;

	/**
	 * Keys in the activity's own preferences file used by saveListState and refreshList.
	 */
	private static final String SAVED_LIST_INDEX = "listIndex";

	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_CURRENT_TRACK = "currentTrack";

	/**
	 * Instance-state keys; onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String SAVED_STATUS_TEXT = "StatusText";

	/**
	 * Name of the shared preferences file and its two keys. The shuffle mode is stored under
	 * "PLAYLIST_MODE", so renaming a key loses the modes users have already saved.
	 */
	private static final String AUDIO_ACTIVITY_PREFERENCES = "com.dalrinor.koleksilagubugis.AudioActivity";
	private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";

	private static final String EXTRA_TRACK_INDEX = "com.dalrinor.koleksilagubugis.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.dalrinor.koleksilagubugis.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.dalrinor.koleksilagubugis.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.dalrinor.koleksilagubugis.extra.AUTOPLAY";

	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_FILENAME = "Audio364980_playlist.json";
	private static final String PLAYLIST_PATH = "Audio364980/playlist_831715_495624_364980";

	/**
	 * Codes 1 to 3 double as the permission request codes and select which sound type is set; 50
	 * marks the write-settings screen result in onActivityResult and must stay different from
	 * them.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the int product fits below 2^31 before it is
	 * widened to long.
	 */
	private static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

	// Group ids of the track context menu items
	private static final class ContextMenuId {
		/**
		 * These values only need to be distinct from each other, since onContextItemSelected
		 * switches on them as group ids.
		 */
		static final int SET_AS_RINGTONE = 1;
		static final int SET_AS_NOTIFICATION = 2;
		static final int SET_AS_ALARM = 3;
		static final int SHARE = 4;
		static final int TRACK_INFO = 6;
		static final int DOWNLOAD_AND_PLAY = 11;
		static final int DOWNLOAD = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int PLAY_NOW = 14;
		static final int VIEW_PLAYLIST_ITEM = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int RESET_POSITION = 18;
		static final int DELETE_DOWNLOAD = 19;
	}

	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode,
											  String permissions[], int[] grantResults) {

		// The stored pending index picks the track, and the request code picks the sound type; an
		// empty result array means the request was cancelled and nothing is set. The pending
		// fields are cleared afterwards for every code, including ones handed to the parent class.
		switch (requestCode) {

			case PERMISSION_REQUEST_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
}
