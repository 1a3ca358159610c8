/*
 * Exercises DroidBridge's static calls and the Android-backed runtime classes beside it under
 * Robolectric. It covers the order of resource lookup, images backed by bitmaps, suite state
 * across destroy, pause and resume, the views put around the MIDlet, the push service, data SMS
 * delivery, gallery images, the style setters and crash logging from a game thread. Tests that
 * need a running suite start the tiny MIDlet through Droid, and the Before method resets its
 * statics. Gallery and PushService are registered with Robolectric so that the bridge's calls
 * reach code the test can inspect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lannonia.droidbridge.app.DroidBridge;
import com.lannonia.droidbridge.device.android.file.AndroidImageMediaConnection;
import com.lannonia.droidbridge.wma.AndroidSMSReceiver;
import com.minotra.lovepairs.LovePairs_Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** DroidBridge's calls and the runtime classes it offers, under Robolectric (tiny MIDlet where a suite must run). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi")
public class DroidBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noTinyMidletYet() {
        Droid.Tiny.last = null;
        Droid.Tiny.showAtStart = true;
    }

    /**
     * A null stream reads as null, so a lookup that found nothing can be checked with assertNull;
     * the stream is closed once it has been copied.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void resourcesAreLookedUpInAssetsBeforeThenTheApkThenTheClassPathThenAssetsAfter() throws Exception {
        // the app's apk: MIDlet resources at its root, and assets
        File apk = new File(app.getCacheDir(), "app.apk");
        // Each name is put in several places, so every lookup below shows which place wins.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            String[][] entries = {{"assets/first/a.txt", "before"}, {"a.txt", "apk"}, {"b.txt", "apk"},
                    {"assets/last/a.txt", "after"}, {"assets/last/b.txt", "after"}, {"assets/last/CONFIG.txt", "after"},
                    {"assets/last/c.txt", "after"}, {"com/lannonia/droidbridge/app/rel.txt", "rel"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes("UTF-8"));
            }
        }
        // sourceDir is the apk path that the package reports, and addAssetPath adds the zip's
        // assets/ entries to the app's assets, so both the apk and the asset lookups read this
        // file.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
        AssetManager assets = app.getAssets();
        assets.addAssetPath(apk.getPath());
        // "none" has no entries in the zip, so the after list starts with a folder that never
        // matches, and "last" is reached only after it.
        DroidBridge.addResourcesAssetsPathBefore("first");
        DroidBridge.addResourcesAssetsPathAfter("none");
        DroidBridge.addResourcesAssetsPathAfter("last");
        Droid.start("/tiny.jad");
        // a.txt is in "first", in the apk root and in "last"; the assets before win. b.txt has no
        // leading slash, but relative to this default-package class it still names the root.
        assertEquals("before", read(DroidBridge.getResourceAsStream(getClass(), "/a.txt")));
        assertEquals("apk", read(DroidBridge.getResourceAsStream(getClass(), "b.txt")));
        // "last" holds a CONFIG.txt, but the game's own copy on the class path is returned first;
        // that copy starts with ENGLISH.
        assertTrue(read(DroidBridge.getResourceAsStream(getClass(), "/CONFIG.txt")).startsWith("ENGLISH"));
        // c.txt exists only in "last", so the lookup falls through to the assets after.
        assertEquals("after", read(DroidBridge.getResourceAsStream(getClass(), "/c.txt")));
        // Relative to DroidBridge's class, the name resolves under com/lannonia/droidbridge/app,
        // where the apk holds it.
        assertEquals("rel", read(DroidBridge.getResourceAsStream(DroidBridge.class, "rel.txt")));
        // A name found nowhere, an empty name and null each give null instead of throwing.
        assertNull(DroidBridge.getResourceAsStream(getClass(), "/d.txt"));
        assertNull(DroidBridge.getResourceAsStream(getClass(), ""));
        assertNull(DroidBridge.getResourceAsStream(getClass(), null));
    }

    @Test
    public void bitmapsBecomeImagesThatMIDletsDrawAndDrawOn() {
        Droid.start("/tiny.jad");
        // Six opaque pixels in rows of 3, making a 3 by 2 picture.
        int[] pixels = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF808080};
        Image picture = DroidBridge.createImageFromBitmap(Bitmap.createBitmap(pixels, 3, 2, Bitmap.Config.ARGB_8888));
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Image board = DroidBridge.createImageFromBitmap(bitmap);
        // Android makes a bitmap built from an array immutable and a blank createBitmap mutable,
        // and each image keeps its bitmap's mutability.
        assertFalse(picture.isMutable());
        assertTrue(board.isMutable());
        Graphics g = board.getGraphics();
        g.drawImage(picture, 1, 1, Graphics.TOP | Graphics.LEFT);
        int[] read = new int[12];
        // The 4 by 3 board is read with a scan length of 4, so pixel (x, y) is read[y * 4 + x];
        // drawn at (1, 1), the picture covers indices 5, 6, 7 and 9, 10, 11.
        board.getRGB(read, 0, 4, 0, 0, 4, 3);
        assertArrayEquals(pixels, new int[] {read[5], read[6], read[7], read[9], read[10], read[11]});
        g.setColor(0x0000FF);
        g.drawLine(0, 0, 3, 0);
        // The image hands back the very Bitmap it was made from, so drawing on the image writes
        // into that bitmap.
        assertSame(bitmap, DroidBridge.extractBitmapFromImage(board));
        assertEquals(0xFF0000FF, bitmap.getPixel(3, 0));
        // Board (2, 1) is picture (1, 0), the second pixel in the array.
        assertEquals(0xFF00FF00, bitmap.getPixel(2, 1));
    }

    @Test
    public void suiteStateFollowsTheSuiteAndTheActivity() {
        LovePairs_Activity activity = Droid.start("/tiny.jad");
        Droid.waitFor("the tiny MIDlet", () -> Droid.Tiny.last != null);
        // The MIDlet ending itself must finish the activity and clear all suite state; the short
        // idle lets the main looper run the finish.
        Droid.Tiny.last.notifyDestroyed();
        Droid.idle(50);
        assertTrue(activity.isFinishing());
        assertSuite(false, false, null);
        // A new start after the destroy must bring the suite back up with the new activity.
        activity = Droid.start("/tiny.jad");
        assertSuite(true, true, activity);
        Droid.controller.pause();
        assertSuite(true, false, null);
        Droid.controller.resume();
        assertSuite(true, true, activity);
    }

    private static void assertSuite(boolean started, boolean foreground, Object activity) {
        assertEquals(started, DroidBridge.isMIDletSuiteStarted());
        assertEquals(foreground, DroidBridge.isMIDletSuiteForeground());
        assertSame(activity, DroidBridge.getActivity());
    }

    private static View midletPlace(LovePairs_Activity activity) {
        // The content frame's first child is where the runtime puts the MIDlet's view, or a
        // LinearLayout wrapping it once an external view is set.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void viewsGoInTheMidletsPlaceAboveAndBelow() {
        View splash = new View(app);
        View other = new View(app);
        View banner = new View(app);
        DroidBridge.setSplashView(splash);
        // With no displayable set at start, the splash fills the MIDlet's place until the MIDlet
        // calls setCurrent.
        Droid.Tiny.showAtStart = false;
        LovePairs_Activity activity = Droid.start("/tiny.jad");
        Droid.waitFor("the tiny MIDlet", () -> Droid.Tiny.last != null);
        // The pause lets any pending layout happen before the test checks that the splash is still
        // shown.
        Droid.idle(300);
        assertSame(splash, midletPlace(activity));
        Display.getDisplay(Droid.Tiny.last).setCurrent(Droid.Tiny.last.canvas);
        Droid.waitFor("the display in place of the splash", () -> midletPlace(activity) != splash);
        View display = midletPlace(activity);
        DroidBridge.setMIDletDisplayable(other);
        // The change is posted to the main looper: the old view stays in place until idle(0) runs
        // the post.
        assertSame(display, midletPlace(activity));
        Droid.idle(0);
        assertSame(other, midletPlace(activity));
        // An external view turns the place into a LinearLayout of the displayable and the banner;
        // true puts the banner after the displayable and false before it, with the given height
        // set in its layout params.
        DroidBridge.setExternalView(banner, 40, true);
        Droid.idle(0);
        LinearLayout box = (LinearLayout) midletPlace(activity);
        assertSame(other, box.getChildAt(0));
        assertSame(banner, box.getChildAt(1));
        assertEquals(40, banner.getLayoutParams().height);
        DroidBridge.setExternalView(banner, 30, false);
        Droid.idle(0);
        box = (LinearLayout) midletPlace(activity);
        assertSame(banner, box.getChildAt(0));
        assertEquals(30, banner.getLayoutParams().height);
        // Clears the static views so later tests in the same process don't see them.
        DroidBridge.setExternalView(null, 0, false);
        DroidBridge.setSplashView(null);
    }

    public static class PushService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void thePushRegistryServiceIsStartedWithTheIntent() {
        DroidBridge.setPushRegistryServiceClass(PushService.class);
        // The registered class is started with the given intent; Robolectric records the start
        // instead of running the service, and the port extra survives.
        DroidBridge.startPushRegistryService(app, new Intent("push").putExtra("port", 5000), 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        assertEquals(5000, started.getIntExtra("port", 0));
    }

    /** A data SMS to a port, as the phone's DATA_SMS_RECEIVED broadcast carries it: one SMS-DELIVER PDU. */
    private static Intent dataSms(int port) {
        byte[] pdu = {0, 4, 11, (byte) 0x91, 0x21, 0x43, 0x65, (byte) 0x87, 0x09, (byte) 0xF1, 0, 4,
                0x52, 0x10, 0x21, 0x21, 0x43, 0, 0, 2, 'h', 'i'};
        // The port goes in the data URI's authority, and the PDU array and its format go in the
        // "pdus" and "format" extras.
        return new Intent(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, Uri.parse("sms://localhost:" + port))
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
    }

    @Test
    public void aDataSmsToARegisteredPortIsKeptForTheMidlet() {
        // Only port 5000 is registered, so the message sent to 6000 is not kept.
        DroidBridge.registerExternalSMSReceiver(app, (short) 5000);
        DroidBridge.reportSMSReceived(app, dataSms(5000));
        DroidBridge.reportSMSReceived(app, dataSms(6000));
        AndroidSMSReceiver receiver = AndroidSMSReceiver.getInstance(app);
        assertEquals("hi", new String(receiver.receive((short) 5000).getUserData()));
        // receive hands a message over once: a second call on the same port gives null.
        assertNull(receiver.receive((short) 5000));
        assertNull(receiver.receive((short) 6000));
    }

    /** The phone's gallery: rows of title and MIME type (the bytes: streams registered with the resolver). */
    public static class Gallery extends ContentProvider {
        /**
         * Each insert appends a row, and the row's id is its 1-based position in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "mime_type"});
            for (int id = 1; id <= rows.size(); id++) {
                // Only the title in the first selection argument is matched; the projection,
                // selection string and order are ignored.
                if (rows.get(id - 1).getAsString("title").equals(args[0])) {
                    cursor.addRow(new Object[] {id, args[0], rows.get(id - 1).getAsString("mime_type")});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void imagesAreWrittenToAndReadFromTheGallery() throws Exception {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Uri root = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Row 1's URI gets an output stream that fills bytes and an input supplier that reads
        // those bytes back, so what the connection writes is what it later reads.
        shadowOf(app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(root, 1), bytes);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(ContentUris.withAppendedId(root, 1),
                () -> new ByteArrayInputStream(bytes.toByteArray()));
        // Opening for write inserts a gallery row first, whose title is the name without its
        // extension and whose MIME type follows the extension, as the asserts below check.
        try (OutputStream out = new AndroidImageMediaConnection(app, root, "photo.png", Connector.WRITE).openOutputStream()) {
            out.write("PNG".getBytes("UTF-8"));
        }
        assertEquals(1, gallery.rows.size());
        assertEquals("photo", gallery.rows.get(0).getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("image/png", gallery.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("PNG", read(new AndroidImageMediaConnection(app, root, "photo.png", Connector.READ).openInputStream()));
        // A closed connection, a name with no matching row and a write-only connection must each
        // fail to read with an IOException.
        AndroidImageMediaConnection closed = new AndroidImageMediaConnection(app, root, "photo.png", Connector.READ_WRITE);
        closed.close();
        for (AndroidImageMediaConnection c : new AndroidImageMediaConnection[] {closed,
                new AndroidImageMediaConnection(app, root, "photo.jpg", Connector.READ),
                new AndroidImageMediaConnection(app, root, "photo.png", Connector.WRITE)}) {
            try {
                c.openInputStream();
                fail("read from " + c);
            } catch (IOException expected) {
                // the image is missing, or the connection can't read
            }
        }
        try {
            // Opening an output stream on a READ connection must fail before any row is inserted.
            new AndroidImageMediaConnection(app, root, "other.png", Connector.READ).openOutputStream();
            fail("wrote through a read-only connection");
        } catch (IOException expected) {
            assertEquals("no entry made", 1, gallery.rows.size());
        }
    }

    @Test
    public void styleAndSoftKeySettersKeepTheLastValue() {
        DroidBridge.setFormLabelTextStyle(1);
        DroidBridge.setFormListViewStyle(2);
        DroidBridge.setTickerStyle(3);
        DroidBridge.setStringItemPlainStyle(4);
        DroidBridge.setLeftRightSKLabels("A", "B");
        DroidBridge.setControlAreaLayoutId(5, 6, 7);
        // Each setter called twice keeps its second value, and setControlAreaLayoutId's third
        // argument is the one read back as mControlAreaRsk.
        DroidBridge.setLeftRightSKLabels("OK", "BACK");
        DroidBridge.setTickerStyle(8);
        assertEquals(1, DroidBridge.mFormLabelTextStyleId);
        assertEquals(2, DroidBridge.mFormListViewStyleId);
        assertEquals(8, DroidBridge.mTickerStyleId);
        assertEquals(4, DroidBridge.mStringItemPlainStyleId);
        assertEquals("OK", DroidBridge.mLeftSKLabel);
        assertEquals("BACK", DroidBridge.mRightSKLabel);
        assertEquals(7, DroidBridge.mControlAreaRsk);
    }

    @Test
    public void aCrashInAGameThreadIsLoggedWithItsStackTrace() throws Exception {
        Droid.startGame();
        MainMidlet.instance.showMenu(false);
        // a score table built before any language is loaded: its checking page has no text
        Thread check = new CheckMatchThread(MainMidlet.menu);
        check.start();
        // join returns only after the thread has died of its exception and the uncaught handler
        // has run, so the log can be read at once.
        check.join();
        // Stopped before the log is read, so the game's thread and music don't outlive the test.
        Droid.stopGame();
        // The first CrashReporter entry must name the failed thread and carry a throwable whose
        // stack passes through CheckMatchThread.
        ShadowLog.LogItem crash = ShadowLog.getLogsForTag("CrashReporter").get(0);
        assertTrue(crash.msg, crash.msg.contains(check.getName()));
        assertTrue(Arrays.stream(crash.throwable.getStackTrace()).anyMatch(e -> e.getClassName().equals("CheckMatchThread")));
    }
}
