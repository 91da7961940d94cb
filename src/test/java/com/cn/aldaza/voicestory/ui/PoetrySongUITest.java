/*
 * Drives the song activity under Robolectric, checking the online list, the exit dialog, playback
 * controls, buffered seeking, the XML handler, downloads, and local deletion. setUp fakes the
 * media duration, storage, and executor before building the activity, so the activity starts
 * against them. The helpers click a view or dialog button and then idle the main looper, so posted
 * work finishes before any assert. Each test starts and ends with an empty music directory, and
 * the download tests serve the current body field from a local HTTP server.
 */
package com.cn.aldaza.voicestory.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cn.aldaza.voicestory.R;
import com.cn.aldaza.voicestory.bean.PoetrySong;
import com.cn.aldaza.voicestory.utils.PoetrySong_Handler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class PoetrySongUITest {

	/**
	 * This is the fixed download target; the first online song is expected to be saved here as
	 * jingyesi.mp3.
	 */
	private static final File MUSIC_DIR = new File("/sdcard/PoetrySongmusic");
	private static final File SONG = new File(MUSIC_DIR, "jingyesi.mp3");

	private PoetrySongUI activity;
	private ListView list;
	private SeekBar seek;
	private TextView tv;
	private HttpServer server;
	/**
	 * Served on every request; a test may replace it between downloads so the second file's
	 * content can be told apart from the first.
	 */
	private byte[] body = "first song bytes".getBytes(StandardCharsets.UTF_8);

	@Before
	public void setUp() {
		// The phone's decoder would find the duration; here every song lasts a minute.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The SD card: /sdcard, mounted, with 4M free; the download runs on the calling thread.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/sdcard", 1000, 1000, 1000);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Cleared before the activity is built so a file left by an earlier run cannot show up.
		deleteMusicDir();
		// setup() runs create, start and resume, so the online list is already loaded when the
		// views are looked up.
		activity = Robolectric.buildActivity(PoetrySongUI.class).setup().get();
		list = activity.findViewById(R.id.poetrysongui_listView);
		seek = activity.findViewById(R.id.web_seekbar);
		tv = activity.findViewById(R.id.tv);
	}

	@After
	public void tearDown() {
		// Only the download tests start the server; stopping it frees the port for the next test.
		if (server != null) {
			server.stop(0);
		}
		deleteMusicDir();
	}

	@Test
	public void startShowsTheOnlineList() {
		// Names are compared in adapter order, so both the content and the order of the online
		// list are checked.
		assertArrayEquals(new String[] { "静夜思", "春晓", "登鹳雀楼" }, names());
	}

	@Test
	public void backKeyAsksBeforeExit() {
		// The first back press only opens the confirm dialog, so the activity is still running.
		pressBack();
		assertFalse(activity.isFinishing());
		// Negative keeps the activity, so a second press must open a new dialog before positive
		// finishes it.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		pressBack();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playSetsDurationAndShowsLyric() {
		// Positive on the row dialog plays the song, and the seek bar max takes the faked 60000 ms
		// duration.
		tap(0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(60000, seek.getMax());
		assertTrue(tv.getText().toString().contains("床前明月光"));
		assertTrue(player().isPlaying());
	}

	@Test
	public void pauseThenPlayResumesTheSameSong() {
		tap(0, DialogInterface.BUTTON_POSITIVE);
		// Held so the test can prove that resuming reuses this player rather than building a new
		// one.
		MediaPlayer mp = player();
		press(R.id.pauseButton);
		assertFalse(mp.isPlaying());
		press(R.id.playButton);
		assertSame(mp, player());
		assertTrue(mp.isPlaying());
	}

	@Test
	public void previousAndNextStopAtTheEnds() {
		tap(0, DialogInterface.BUTTON_POSITIVE);
		MediaPlayer first = player();
		// On the first song, back only shows a toast and keeps the current player.
		press(R.id.backButton);
		assertEquals("当前已经是第一首歌曲", ShadowToast.getTextOfLatestToast());
		assertSame(first, player());
		press(R.id.nextButton);
		assertTrue(tv.getText().toString().contains("春眠不觉晓"));
		// The second next reaches the third and last online song.
		press(R.id.nextButton);
		MediaPlayer last = player();
		press(R.id.nextButton);
		assertEquals("当前已经是最后一首歌曲", ShadowToast.getTextOfLatestToast());
		assertSame(last, player());
		press(R.id.backButton);
		assertTrue(tv.getText().toString().contains("春眠不觉晓"));

		// The local list is empty: both ends are reached at once.
		press(R.id.poetrySongui_head_leftbutton);
		press(R.id.nextButton);
		assertEquals("当前已经是最后一首歌曲", ShadowToast.getTextOfLatestToast());
		press(R.id.backButton);
		assertEquals("当前已经是第一首歌曲", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seekIsRefusedPastTheBufferedPart() {
		tap(0, DialogInterface.BUTTON_POSITIVE);
		MediaPlayer mp = player();
		// Nothing really buffers in the test, so the registered listener is pulled from the player
		// by reflection and told that 50 percent is loaded.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mp, "mOnBufferingUpdateListener")
				.onBufferingUpdate(mp, 50);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		// 20000 of 60000 ms is a third, which is under the 50 percent buffered, so the seek is
		// accepted.
		drag.onProgressChanged(seek, 20000, true);
		idle();
		assertEquals(20000, mp.getCurrentPosition());
		// 40000 ms is past the 30000 ms buffered, so the player stays at 20000 and the bar is set
		// back to 20000.
		drag.onProgressChanged(seek, 40000, true);
		idle();
		assertEquals(20000, mp.getCurrentPosition());
		assertEquals(20000, seek.getProgress());
	}

	@Test
	public void handlerKeepsOnlyTheNamedDir() throws Exception {
		// Two dirs hold one song each; only dir b's song should pass the filter.
		String xml = "<r><dir name='a'><song name='x' filename='x' url='u1'/></dir>"
				+ "<dir name='b'><song name='y' filename='y' url='u2'/></dir></r>";
		List<PoetrySong> info = new ArrayList<PoetrySong>();
		SAXParserFactory.newInstance().newSAXParser().parse(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new PoetrySong_Handler(info, "b"));
		assertEquals(1, info.size());
		assertEquals("y", info.get(0).getName());
		// The url attribute ends up in path.
		assertEquals("u2", info.get(0).getPath());
	}

	@Test
	public void downloadSavesTheSongAndListsItLocally() throws Exception {
		startServer();
		// Neutral on an online row downloads; the synchronous executor means the file is complete
		// when click returns.
		tap(0, DialogInterface.BUTTON_NEUTRAL);
		assertArrayEquals(body, Files.readAllBytes(SONG.toPath()));
		assertFalse(new File(MUSIC_DIR, "jingyesi.temp").exists());
		assertEquals("下载成功", ShadowToast.getTextOfLatestToast());

		// The left header button shows the local list, and the right one switches back to the
		// online list.
		press(R.id.poetrySongui_head_leftbutton);
		assertArrayEquals(new String[] { "静夜思" }, names());
		press(R.id.poetrySongui_head_rightbutton);
		assertEquals(3, names().length);
	}

	@Test
	public void downloadingAgainAsksAndDownloadsAnew() throws Exception {
		startServer();
		tap(0, DialogInterface.BUTTON_NEUTRAL);
		// The new bytes let the re-downloaded file be told apart from the first one.
		body = "second song bytes".getBytes(StandardCharsets.UTF_8);
		tap(0, DialogInterface.BUTTON_NEUTRAL);
		// The second download asks before overwriting; positive replaces the file, and the local
		// list still holds one entry.
		click(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(body, Files.readAllBytes(SONG.toPath()));
		press(R.id.poetrySongui_head_leftbutton);
		assertArrayEquals(new String[] { "静夜思" }, names());
	}

	@Test
	public void failedDownloadsAreNotRecorded() {
		startServer();
		// At the block size that made 1000 blocks give 4M, ten blocks leave about 40K, which
		// triggers the low-space toast.
		ShadowStatFs.registerStats("/sdcard", 1000, 10, 10);
		tap(0, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("剩余空间不足", ShadowToast.getTextOfLatestToast());

		ShadowStatFs.registerStats("/sdcard", 1000, 1000, 1000);
		// With the server gone the connection fails, which gives the network-failure toast.
		server.stop(0);
		server = null;
		tap(0, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("下载失败，请检查网络情况", ShadowToast.getTextOfLatestToast());
		press(R.id.poetrySongui_head_leftbutton);
		// Neither failed download left a row in the local list.
		assertEquals(0, names().length);
	}

	@Test
	public void localSongShowsSizePlaysAndDeletes() {
		startServer();
		tap(0, DialogInterface.BUTTON_NEUTRAL);
		press(R.id.poetrySongui_head_leftbutton);

		// Positive on a local row shows a dialog whose message ends with the size formatted by the
		// activity, and plays the file.
		tap(0, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith("文件大小: " + activity.FormetFileSize(body.length)));
		assertTrue(tv.getText().toString().contains("床前明月光"));
		assertTrue(player().isPlaying());

		// Neutral on a local row deletes both the file and its list entry.
		tap(0, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(SONG.exists());
		assertEquals(0, names().length);
	}

	@Test
	public void formetFileSizeScalesByUnit() {
		// Each unit step divides by 1024: 1536/1024 gives 1.50K, 1572864/1048576 gives 1.50M, and
		// 2147483648/1073741824 gives 2.00G, while values under 1024 stay in bytes.
		assertEquals("100.00B", activity.FormetFileSize(100));
		assertEquals("1.50K", activity.FormetFileSize(1536));
		assertEquals("1.50M", activity.FormetFileSize(1572864));
		assertEquals("2.00G", activity.FormetFileSize(2147483648L));
	}

	private String[] names() {
		// Reads the names straight from the adapter rather than from rendered rows, so no layout
		// pass is needed.
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((PoetrySong) list.getAdapter().getItem(i)).getName();
		}
		return names;
	}

	/** Taps a row of the list and one button of the dialog that it opens. */
	private void tap(int position, int button) {
		// The listener receives a null view and id 0, so only the position identifies the row.
		list.performItemClick(null, position, 0);
		click(button);
	}

	private void pressBack() {
		// Sends a full down-and-up pair so the key is seen whichever of the two events the
		// activity handles.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void click(int button) {
		// Takes the newest dialog, so a call made right after a row tap acts on the dialog that
		// tap opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	private void idle() {
		// Runs everything posted to the main looper before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MediaPlayer player() {
		// Reads the activity's private mp field so tests can compare player instances.
		return ReflectionHelpers.getField(activity, "mp");
	}

	/** The music server on localhost:8000, serving body for every song. */
	private void startServer() {
		try {
			// A backlog of 0 uses the system default.
			server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		server.createContext("/", exchange -> {
			// The length is read on each request, so reassigning body changes what the next
			// download gets.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private static void deleteMusicDir() {
		// listFiles returns null when the directory is missing, as on a clean run.
		File[] files = MUSIC_DIR.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		// A directory can be deleted only when it is empty, which is why its files are removed
		// first.
		MUSIC_DIR.delete();
	}
}
