/*
 * Robolectric tests that drive MainActivity through its sticker grid, checking the grid layout,
 * saving a tapped sticker to Pictures/cuteFood, sharing it, the storage permission round trip and
 * returning a pick to a calling app. Static helpers launch the activity, find grid children, wait
 * for images, tap, and compare saved bytes, logs and started intents; Start reuses several of
 * them. Permission grants go to the shared application shadow, and Glide is torn down after each
 * test.
 */
package com.jalnefen.cutefoodstickers;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import com.bumptech.glide.Glide;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so the grid is laid out before
     * any child is read.
     */
    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity launch() {
        // Uses the manifest's own launcher intent, so the test fails if the launcher entry no
        // longer points at MainActivity.
        return launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalnefen.cutefoodstickers"));
    }

    static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    static void awaitSticker(MainActivity activity, int position) throws InterruptedException {
        // position indexes laid-out child views, not adapter items.
        ImageView image = grid(activity).getChildAt(position).findViewById(R.id.stickerImage);
        // Polls up to 100 times with 50 ms sleeps, about five seconds, idling the main looper each
        // round so posted image loads can run.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
    }

    @After
    public void tearDownGlide() { // Glide would outlive the test's application
        Glide.tearDown();
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    static File tap(MainActivity activity, int position, String name) {
        grid(activity).getChildAt(position).performClick();
        // Only builds the expected path Pictures/cuteFood/<name>.gif; whether the file exists is
        // left to the caller.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cuteFood/" + name + ".gif");
    }

    static void assertSaved(File file) throws Exception {
        // Compares with the drawable of the same file name, read relative to the working
        // directory.
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/drawable", file.getName()).toPath()), Files.readAllBytes(file.toPath()));
    }

    static void assertShared(MainActivity activity, File file) throws Exception {
        assertSaved(file);
        // The first analytics event's name plus ".gif" must match the file, e.g. "avocado ..."
        // gives avocado.gif.
        assertEquals(file.getName(), ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.split(" ")[0] + ".gif");
        // The started activity is a chooser whose EXTRA_INTENT carries the actual send intent.
        var chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.share_text), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/gif", send.getAction() + " " + send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void launcherShowsStickerGridInThreeOrSixColumns() throws Exception {
        var activity = launch();
        var grid = grid(activity);
        assertEquals(18, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("loadAd", ShadowLog.getLogsForTag("AdView").get(0).msg);
        awaitSticker(activity, 0);
        // The new qualifier affects only activities launched afterwards, hence the second launch.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(6, ((GridLayoutManager) grid(launch()).getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapWithPermissionSharesStickerReplacingAnEarlierFile() throws Exception {
        grant();
        var activity = launch();
        // Fills the target path with 4096 zero bytes so the second tap must overwrite it
        // completely for assertSaved to pass.
        Files.write(tap(activity, 1, "avocado").toPath(), new byte[4096]);
        assertShared(activity, tap(activity, 1, "avocado"));
    }

    @Test
    public void tapWithoutPermissionAsksThenDenialOrCancelShowsToastAndGrantSends() throws Exception {
        var controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        var activity = controller.get();
        var file = tap(activity, 2, "brokkoli");
        var request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // An explicit denial and an empty result array, as for a cancelled request, must both give
        // the toast and write no file.
        for (int[] results : new int[][] {{PERMISSION_DENIED}, {}}) {
            ShadowToast.reset();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            assertEquals(activity.getString(R.string.permission_text), ShadowToast.getTextOfLatestToast());
            assertFalse(file.exists());
        }
        grant();
        // The grant reaches a recreated instance, so sharing succeeds only if the tapped sticker
        // survives recreation.
        activity = controller.recreate().get(); // rotated before the grant
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertShared(activity, file);
    }

    @Test
    public void pickForAnotherAppReturnsStickerAndCloses() throws Exception {
        var request = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        // Confirms the manifest routes an openable image GET_CONTENT request to MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0).activityInfo.name);
        grant();
        var activity = launch(request);
        var file = tap(activity, 5, "donut");
        assertSaved(file);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(file), shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
        // In pick mode no chooser may be started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
