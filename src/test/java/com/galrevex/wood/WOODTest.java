/*
 * Robolectric tests that drive WOOD end to end against a local feed server on port 8765. Each test
 * taps lists, sends keys and picks menu items, then checks the rendered text, cached bitmaps,
 * started intents and server hits. Network work runs on NetworkHandler's single worker thread, so
 * the helpers alternately drain that thread and the main looper (settle) so that fetched data and
 * its broadcasts reach the UI before an assertion.
 */
package com.galrevex.wood;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.Resources;
import android.database.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.windows.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import stubs.FeedServer;

/** WOOD's jobs; start() is the README's start too. */
@RunWith(RobolectricTestRunner.class)
public class WOODTest {
	/**
	 * The feed server's base URL. shows() compares against bitmaps cached under FEED plus a file
	 * name.
	 */
	static final String FEED = "http://localhost:8765/";
	ActivityController<WOOD> controller;
	WOOD wood;

	@BeforeClass
	public static void serve() throws Exception { FeedServer.start(); }

	/** a user's start */
	@Before
	public void launch() {
		// Drains work left over from an earlier test before hits are cleared, so those requests
		// are not counted.
		settle();
		FeedServer.hits.clear();
		WOOD.stoppedTime = 0;
		controller = create();
		wood = controller.get();
		// Lets the startup requests finish so the first page is drawn.
		settle();
	}

	/** holds the requests' thread until WOOD's receiver is there (onStart) */
	static ActivityController<WOOD> create() {
		// The worker runs tasks in order, so this blocked task holds back the startup requests
		// until setup() has taken the activity through onStart; completing the future then
		// releases them.
		CompletableFuture<Void> held = new CompletableFuture<>();
		NetworkHandler.worker.execute(held::join);
		ActivityController<WOOD> created = Robolectric.buildActivity(WOOD.class).setup();
		held.complete(null);
		return created;
	}

	@Test
	public void start() {
		System.out.print(shown());
		// Expected output: the station logo, then the five story titles, each on its own line in
		// screen()'s format.
		assertEquals("[picture]\nTop story\nPhoto of the day\nRadar\nNewscast\nMy Report\n", shown());
		assertTrue(shows(R.id.station_logo, "logo.png"));
		assertEquals(3, Collections.frequency(FeedServer.hits, "/stats"));
	}

	@Test
	public void backShowsThePageBelowThenCloses() {
		// Each back from the story returns to the menu. The last back, with one page left, is not
		// consumed, so the activity finishes.
		tap(R.id.story_list, 0);
		back();
		tap(R.id.story_list, 0);
		back();
		back();
		assertTrue(wood.isFinishing());
	}

	@Test
	public void relaunchKeepsThePageForThreeMinutes() {
		tap(R.id.story_list, 0);
		controller.pause().stop();
		controller = create();
		assertNotNull(controller.get().findViewById(R.id.story_webview));
		controller.pause().stop();
		// Moving stoppedTime back by STOPPED_THRESHOLD makes the next start drop back to a single
		// page instead of restoring the story.
		WOOD.stoppedTime -= WOOD.STOPPED_THRESHOLD;
		create();
		settle();
		assertEquals(1, PageManager.getStackSize());
	}

	@Test
	public void progressWhileLoadingThenTheError() {
		// The first dialog shown is the progress dialog, already hidden because startup has
		// settled.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
		// The server has no such file and answers 404, so the request fails and the error text
		// names the URL.
		NetworkHandler.getInstance().makeRequest(3, FEED + "missing.xml");
		settle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("missing.xml"));
	}

	@Test
	public void optionsMenuAboutAndQuit() {
		menu(2);
		// The feed text, version and provider name, each followed by the newline screen() adds.
		assertEquals("Local news, weather and sports.\n1.0\nWOOD News\n", shown());
		menu(3);
		assertTrue(wood.isFinishing());
	}

	@Test
	public void storyAtTheTextSizeChosenInSettings() {
		menu(1);
		Spinner sizes = wood.findViewById(R.id.settingspage_spinner_layout);
		// Calls the listener directly, as the spinner would, storing index 2 (Large).
		sizes.getOnItemSelectedListener().onItemSelected(sizes, null, 2, 2);
		back();
		tap(R.id.story_list, 0);
		back();
		wood.sendBroadcast(new Intent("RELOAD_STORY"));
		settle();
		WebView story = wood.findViewById(R.id.story_webview);
		assertTrue(shadowOf(story).getLastLoadDataWithBaseURL().data.contains("Snow on the way</h3><p>December 12, 2026"));
		// Index 2 gives a font size of 12 + 4 × 2 = 20.
		assertEquals(20, story.getSettings().getDefaultFontSize());
		// A fresh launch reads the stored index back, so the spinner opens on Large.
		launch();
		menu(1);
		assertEquals(2, ((Spinner) wood.findViewById(R.id.settingspage_spinner_layout)).getSelectedItemPosition());
	}

	@Test
	public void imageShownLargerUntilTapped() {
		tap(R.id.story_list, 1);
		assertEquals("Photo of the day\n[picture]\nSunset over the lake\n", shown());
		assertTrue(shows(R.id.image_imageview, "picture.png"));
		wood.findViewById(R.id.image_imageview).performClick();
		settle();
		Dialog larger = ShadowDialog.getLatestDialog();
		// Tapping the enlarged picture hides the dialog. The next tap on the page image builds a
		// new dialog rather than reshowing the old one.
		assertTrue(larger.isShowing());
		((ViewGroup) larger.findViewById(android.R.id.content)).getChildAt(0).performClick();
		settle();
		wood.findViewById(R.id.image_imageview).performClick();
		settle();
		assertNotSame(larger, ShadowDialog.getLatestDialog());
	}

	@Test
	public void animationCyclesAndPauses() {
		tap(R.id.story_list, 2);
		assertTrue(shows(R.id.animation_container, "frame1.png"));
		// 250 ms is one frame period here, advancing frame1 to frame2. After pausing, another 500
		// ms still shows frame2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(shows(R.id.animation_container, "frame2.png"));
		wood.findViewById(R.id.animation_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shows(R.id.animation_container, "frame2.png"));
	}

	@Test
	public void videoPlaysTheFeedsUrl() {
		tap(R.id.story_list, 3);
		// Builds the video page from the intent WOOD started, so its extras choose the layout and
		// the view.
		Activity page = Robolectric.buildActivity(VideoPage.class, shadowOf(wood).getNextStartedActivity()).setup().get();
		ShadowVideoView video = shadowOf((VideoView) page.findViewById(R.id.video_view));
		assertTrue(video.getVideoURIString().equals(FEED + "newscast.mp4") && video.getCurrentVideoState() == ShadowVideoView.START);
	}

	@Test
	public void myReportEmailsAPickedOrTakenPhoto() {
		Robolectric.setupContentProvider(Media.class, "media");
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Media returns "/sdcard" plus the URI path, so .../media/7 becomes
		// /sdcard/external/images/media/7.
		assertEquals("/sdcard/external/images/media/7", wood.getRealPathFromURI(picked));
		tap(R.id.story_list, 4);
		Intent pick = button(1);
		// A cancelled pick starts nothing; an OK pick starts the email chooser.
		shadowOf(wood).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(wood).getNextStartedActivity());
		shadowOf(wood).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent send = sent();
		// The subject is the email prefix followed by the configured subject line, and the
		// attachment is the picked URI.
		assertEquals("newsroom@example.com WOOD News: My Report " + picked,
				send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The camera result carries no data, so the attachment is the file MyReportPage created,
		// in a WOOD folder with a wood_ prefix.
		shadowOf(wood).receiveResult(button(3), Activity.RESULT_OK, null);
		assertTrue(MyReportPage.getFilePath().contains("/WOOD/wood_") && MyReportPage.getContentUri().equals(sent().getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	@Config(shadows = Providers.class)
	public void providersFirstStartSearchesTheMarkets() {
		// With Enable_MNP set, the first start lists three cities.
		assertEquals(3, count(R.id.citylist));
		TextView search = wood.findViewById(R.id.search_edittext);
		FeedServer.hits.clear();
		// Enter on an empty field shakes it and sends no request.
		key(search, KeyEvent.KEYCODE_ENTER);
		assertTrue(search.getAnimation() != null && FeedServer.hits.isEmpty());
		// "kal" matches one market by name or zip in FeedServer.lookup.
		search.setText("kal");
		key(search, KeyEvent.KEYCODE_ENTER);
		settle();
		assertEquals(1, count(R.id.citylist));
		// No location has been simulated yet, so the GPS error shows.
		wood.findViewById(R.id.compass_button).performClick();
		assertEquals(View.VISIBLE, wood.findViewById(R.id.gps_error).getVisibility());
		// At latitude 42.9 and longitude -85.6, two markets lie within one degree.
		locate(42.9);
		wood.findViewById(R.id.compass_button).performClick();
		settle();
		assertEquals(2, count(R.id.citylist));
	}

	@Test
	@Config(shadows = Providers.class)
	public void aStationBecomesTheProviderAtTheNextStartUnlessMoved() {
		// Picking a city lists stations with their icons, and picking a station loads its
		// five-story menu.
		tap(R.id.citylist, 0);
		assertTrue(shows(R.id.icon, "station.png"));
		tap(R.id.station_list, 0);
		assertEquals(5, count(R.id.story_list));
		locate(-42.9);
		// Two later launches still open on the saved provider's stories.
		launch();
		launch();
		assertEquals(5, count(R.id.story_list));
		// With these saved coordinates the next start shows the prompt; Yes requests Market_URL
		// and lists three cities again.
		SelectProviderPage.saveLatitude("40");
		SelectProviderPage.saveLongitude("80");
		launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(3, count(R.id.citylist));
	}

	/** Enable_MNP set */
	@Implements(Resources.class)
	public static class Providers {
		@RealObject Resources real;

		@Implementation
		protected String getString(int id) { return id == R.string.Enable_MNP ? "true" : real.getText(id).toString(); }
	}

	/** the host's media provider: a uri's file path */
	public static class Media extends SearchRecentSuggestionsProvider {
		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// One row is added whatever is asked, so the query must request exactly one column or
			// MatrixCursor rejects the row.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { "/sdcard" + uri.getPath() });
			return cursor;
		}

		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }

		public String getType(Uri uri) { return null; }
	}

	/** runs the requests' thread and the main looper until all is done */
	static void settle() {
		// Each of the eight rounds waits for all queued worker tasks, then runs the pending
		// main-looper messages, so work each side queues for the other gets carried through.
		for (int i = 0; i < 8; i++) {
			CompletableFuture.runAsync(() -> { }, NetworkHandler.worker).join();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String screen(View view) {
		// Hidden views add nothing. Text views give their text and image views give "[picture]",
		// each followed by a newline, and children are visited depth-first in order.
		String shown = !view.isShown() ? "" : view instanceof TextView ? ((TextView) view).getText() + "\n" : view instanceof ImageView ? "[picture]\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			shown += screen(((ViewGroup) view).getChildAt(i));
		return shown;
	}

	String shown() { return screen(wood.getWindow().getDecorView()); }

	int count(int list) { return ((ListView) wood.findViewById(list)).getCount(); }

	boolean shows(int image, String picture) {
		// An identity check: the drawable must hold the exact Bitmap object from NetworkHandler's
		// cache.
		return ((BitmapDrawable) ((ImageView) wood.findViewById(image)).getDrawable()).getBitmap() == NetworkHandler.getImage(FEED + picture);
	}

	/**
	 * Passes a null view, which the list listeners here never read.
	 */
	void tap(int list, int position) {
		((ListView) wood.findViewById(list)).performItemClick(null, position, 0);
		settle();
	}

	void key(View view, int code) {
		// Sends both halves of a press, because some handlers act on key-down and others on
		// key-up.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	void back() { key(wood.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK); }

	void menu(int item) {
		// Item ids match those added in ScreenManager.setupMenu: 1 is Settings, 2 is About, 3 is
		// Quit.
		Menu menu = new RoboMenu(wood);
		wood.onPrepareOptionsMenu(menu);
		wood.onOptionsItemSelected(menu.findItem(item));
		settle();
	}

	/**
	 * Clicks the report layout's child at index (1 images, 2 video, 3 camera) and returns the
	 * intent it started.
	 */
	Intent button(int index) {
		((ViewGroup) wood.findViewById(R.id.myreportpagelayout)).getChildAt(index).performClick();
		return shadowOf(wood).getNextStartedActivity();
	}

	/**
	 * Unwraps the chooser: its EXTRA_INTENT is the send intent.
	 */
	Intent sent() { return shadowOf(wood).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT); }

	void locate(double latitude) {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(-85.6);
		// Sets the network provider's last known location, which SelectProviderPage reads; the
		// longitude is always -85.6.
		shadowOf((LocationManager) wood.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}
}
