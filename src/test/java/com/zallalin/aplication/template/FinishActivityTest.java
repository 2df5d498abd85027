/*
 * Checks FinishActivity, reached from an editor that holds the blue photo and the text "Hi",
 * through EditorActivityTest's helpers. The tests cover the picture, face and text shown; saving a
 * GIF with and without the write permission, and when its file cannot be opened; sharing to an
 * installed app; the rate prompt counter on MainActivity; store links; and the new and back
 * buttons. Saving runs as SaveTask, and clickOnSaveOrShare is true while a save is pending. The
 * tests poll that flag and then count the files in the public Pictures folder.
 */
package com.zallalin.aplication.template;

import static com.zallalin.aplication.template.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallalin.aplication.template.Helpers.GifImage;
import com.zallalin.aplication.template.MyComponents.ImageArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Each test gets a new editor and finish screen from open(), so no state carries over between
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishActivityTest {

    EditorActivity editor;
    FinishActivity finish;

    @Before
    public void open() throws Exception {
        editor = EditorActivityTest.openEditor();
        EditorActivityTest.click((RecyclerView) editor.findViewById(R.id.editorRecycler), 1, R.id.imgQueue);
        EditorActivityTest.waitForPhoto((ImageArea) editor.findViewById(R.id.imageArea), EditorActivityTest.paths[1]);
        EditorActivityTest.addText(editor, "Hi");
        editor.findViewById(R.id.next).performClick();
        // The finish screen is built from the intent the editor's next button started, which
        // carries whatever the editor hands on.
        ActivityController<FinishActivity> c = Robolectric.buildActivity(FinishActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        idle();
        finish = c.get();
    }

    File[] gifs() {
        // listFiles returns null when the Pictures folder does not exist yet; that counts as no
        // GIFs.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        return files == null ? new File[0] : files;
    }

    /** Clicks save and waits for the task to write the GIF and hide the progress. */
    File save(Runnable afterClick) throws InterruptedException {
        // afterClick runs between the click and the wait, so a test can answer the permission
        // request while the save is still pending.
        finish.findViewById(R.id.save).performClick();
        afterClick.run();
        // Polls until clickOnSaveOrShare drops back to false, up to 500 rounds of 20 ms each.
        for (int i = 0; i < 500 && finish.clickOnSaveOrShare; i++) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(finish.clickOnSaveOrShare);
        assertEquals(View.GONE, finish.findViewById(R.id.progressLayout).getVisibility());
        assertEquals(1, gifs().length);
        // Exactly one file, named GIF_ followed by an eight-digit date, an underscore, a six-digit
        // time and .gif.
        assertTrue(gifs()[0].getName().matches("GIF_\\d{8}_\\d{6}\\.gif"));
        return gifs()[0];
    }

    @Test
    public void showsThePictureTheFaceAndTheText() {
        // The shown image is the same Bitmap object the editor left in finishBitmap.
        assertEquals(EditorActivity.finishBitmap, ((BitmapDrawable) ((ImageView) finish.findViewById(R.id.imageFinish)).getDrawable()).getBitmap());
        ViewGroup face = finish.findViewById(R.id.GifFinish);
        assertTrue(face.getChildAt(0) instanceof GifImage);
        assertEquals(finish.displayWidth, face.getChildAt(0).getWidth());
        ViewGroup texts = finish.findViewById(R.id.textGifLayoutFinish);
        assertEquals(1, texts.getChildCount());
        // One text view holds a running AnimationDrawable, and the banner view group has one
        // child.
        assertTrue(((AnimationDrawable) ((ImageView) texts.getChildAt(0)).getDrawable()).isRunning());
        assertTrue(finish.findViewById(R.id.banner) instanceof ViewGroup);
        assertEquals(1, ((ViewGroup) finish.findViewById(R.id.banner)).getChildCount());
    }

    @Test
    public void saveWritesAGifOfNoGifsFramesWhereTheFaceMoves() throws Exception {
        shadowOf(finish.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File gif = save(() -> { });
        ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        // The GIF has EditorActivity.noGifs frames, each the size of the root view.
        assertEquals(EditorActivity.noGifs, reader.getNumImages(true));
        BufferedImage f0 = reader.read(0), f1 = reader.read(1);
        View root = finish.findViewById(R.id.rootFinish);
        assertEquals(root.getWidth(), f0.getWidth());
        assertEquals(root.getHeight(), f0.getHeight());
        int differ = 0;
        for (int x = 0; x < f0.getWidth(); x++) {
            for (int y = 0; y < f0.getHeight(); y++) {
                if (f0.getRGB(x, y) != f1.getRGB(x, y)) {
                    differ++;
                }
            }
        }
        // More than 100 pixels differ between frames 0 and 1, which shows the face is animated in
        // the saved file.
        assertTrue(differ > 100);
    }

    @Test
    public void saveAsksForThePermissionAndSavesWhenGranted() throws Exception {
        save(() -> {
            // Until the permission is granted, save only records a request with
            // REQUEST_EXTERNAL_STORAGE_CODE and writes nothing.
            assertEquals(FinishActivity.REQUEST_EXTERNAL_STORAGE_CODE, shadowOf(finish).getLastRequestedPermission().requestCode);
            assertEquals(0, gifs().length);
            shadowOf(finish.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            finish.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        });
    }

    @Test
    public void aSaveThatCannotOpenItsFileReportsAFailure() throws Exception {
        // A folder stands where the GIF of each coming second would go.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Uses the same stamp pattern that save() expects in GIF names.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Creates a folder for each of the next 60 seconds, so whichever second the task stamps
        // its name with, that path is already a directory.
        for (int s = 0; s < 60; s++) {
            assertTrue(new File(pictures, "GIF_" + stamp.format(new Date(System.currentTimeMillis() + s * 1000L)) + ".gif").mkdir());
        }
        FinishActivity.SaveTask task = finish.new SaveTask();
        // Runnable::run makes the task run its work on the calling thread, so get() returns
        // without waiting for another thread; false reports that the save failed.
        task.executeOnExecutor(Runnable::run);
        assertFalse(task.get());
    }

    @Test
    public void aRefusedPermissionUnblocksSave() {
        finish.findViewById(R.id.save).performClick();
        assertTrue(finish.clickOnSaveOrShare);
        // A denied result clears the pending flag, so save can be clicked again, and no file is
        // written.
        finish.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(finish.clickOnSaveOrShare);
        assertEquals(0, gifs().length);
    }

    @Test
    public void shareSendsThePictureToAnInstalledAppOnly() throws Exception {
        finish.findViewById(R.id.fb).performClick();
        // With no matching app installed, the share button starts nothing.
        assertNull(shadowOf(finish).getNextStartedActivity());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Once the package is installed, the ACTION_SEND intent targets it and carries the title,
        // the link and a content uri.
        shadowOf(finish.getPackageManager()).installPackage(facebook);
        finish.findViewById(R.id.fb).performClick();
        Intent send = shadowOf(finish).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals(finish.getString(R.string.title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(finish.getString(R.string.link)));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = finish.getContentResolver().openInputStream(stream)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            // The shared stream decodes to a bitmap with the same pixels as finishBitmap.
            assertTrue(shared.sameAs(EditorActivity.finishBitmap));
        }
    }

    @Test
    public void ratePromptOpensAtTheTopOfTheCount() {
        // Starting from countTop - 1, the first click shows no dialog and the second one does.
        MainActivity.counter = MainActivity.countTop - 1;
        finish.findViewById(R.id.twi).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        finish.findViewById(R.id.twi).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void moreAndRateOpenTheStoreLinksWhenAnAppCan() {
        // Nothing is started until an activity that can view each store link is registered.
        finish.findViewById(R.id.more).performClick();
        assertNull(shadowOf(finish).getNextStartedActivity());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        for (int link : new int[]{R.string.link_to_store, R.string.link_to_app}) {
            shadowOf(finish.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(finish.getString(link))), store);
        }
        finish.findViewById(R.id.more).performClick();
        assertEquals(finish.getString(R.string.link_to_store), shadowOf(finish).getNextStartedActivity().getDataString());
        finish.findViewById(R.id.rate).performClick();
        assertEquals(finish.getString(R.string.link_to_app), shadowOf(finish).getNextStartedActivity().getDataString());
    }

    @Test
    public void newReturnsToTheFaceGridAndBackToTheEditor() {
        finish.findViewById(R.id.newFinish).performClick();
        Intent start = shadowOf(finish).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // New starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the finish screen.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(finish.isFinishing());
    }

    @Test
    public void backReturnsToTheEditorWithTheTextsDetached() {
        // The text's ImageView is captured before back is pressed; back sets fromFinish and
        // removes that view from its parent.
        ImageView text = EditorActivity.options.get(0).second.getIv();
        finish.findViewById(R.id.backFinish).performClick();
        assertTrue(finish.isFinishing());
        assertTrue(EditorActivity.fromFinish);
        assertNull(text.getParent());
    }

    @Test
    public void everyButtonShowsItsWholeWordInItsNarrowCell() {
        for (int id : new int[]{R.id.backFinish, R.id.newFinish, R.id.save, R.id.fb, R.id.insta, R.id.twi, R.id.more, R.id.rate}) {
            ImageView button = finish.findViewById(id);
            // Each button's drawable fits within its cell's width and is strictly shorter than the
            // cell's height.
            assertTrue(button.getDrawable().getIntrinsicWidth() <= button.getWidth());
            assertTrue(button.getDrawable().getIntrinsicHeight() < button.getHeight());
        }
    }
}
