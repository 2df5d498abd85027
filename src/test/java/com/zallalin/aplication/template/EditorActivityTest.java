package com.zallalin.aplication.template;

import static com.zallalin.aplication.template.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.zallalin.aplication.template.MyComponents.ImageArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * Reference colours for the written PNGs; the tests compare decoded pixels against them
     * exactly.
     */
    static final int GREEN = Color.rgb(0, 200, 0), BLUE = Color.rgb(0, 0, 255), RED = Color.rgb(255, 0, 0);
    /**
     * Set by openEditor before the provider is registered; Media.query reads it on every query.
     */
    static String[] paths;

    /** The device's MediaStore, holding the two images the test wrote. */
    public static class Media extends ContentProvider {
        /**
         * Ignores the uri, projection, selection and sort, and returns a single DATA column with
         * one row per path in array order, so green is row 0 and blue is row 1 whenever the editor
         * lists the gallery.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The PNG is lossless and the bitmap is filled with one opaque colour, so any pixel of the
     * decoded image equals the colour passed in. The stream is closed here, so callers need not
     * close it.
     */
    static void writePicture(OutputStream out, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Coordinates come in x, y pairs, one pair per pointer, with pointer ids 0, 1, ... in order.
     * For example, touch(ACTION_MOVE, 90, 50, 110, 50) gives two pointers at (90, 50) and (110,
     * 50). Down time and event time are both set to now.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A down and an up at the same point with no move in between, so the area treats it as a
     * selection tap rather than a drag.
     */
    static void tap(ImageArea area, float x, float y) {
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    /** Waits until ImageArea's InitTask has loaded and selected the photo. */
    static ImageArea.Img waitForPhoto(ImageArea area, String path) throws InterruptedException {
        // Up to 500 rounds with a 20 ms sleep each, so the load gets roughly ten seconds plus the
        // time spent in idle() before the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            ImageArea.Img photo = area.getLastImageByType(ImageArea.TYPE_PHOTO);
            // All four conditions are needed: the loaded layer may belong to an earlier photo, its
            // drawable may not be set yet, and the selection flag may still be false even when the
            // layer exists.
            if (photo != null && path.equals(photo.path) && photo.getDrawable() != null && ImageArea.isImageSelected) {
                return photo;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("photo not loaded: " + path);
    }

    /**
     * Calls idle() on both sides of the click, so the list has view holders to find and whatever
     * the click starts has run before the caller asserts.
     */
    static void click(RecyclerView list, int position, int id) {
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        idle();
    }

    /** Adds a text through the text screen and hands its result back to the editor. */
    static void addText(EditorActivity editor, String s) {
        // The text screen is opened from the editor, given the characters, and confirmed with
        // newKey. Its own intent is then passed back as the editor's activity result with
        // RESULT_OK.
        KeyboardActivity keys = KeyboardActivityTest.openFromEditor(editor).get();
        KeyboardActivityTest.type(keys, s);
        keys.findViewById(R.id.newKey).performClick();
        shadowOf(editor).receiveResult(keys.getIntent(), Activity.RESULT_OK, null);
        idle();
    }

    /**
     * Set fresh by open() before every test.
     */
    EditorActivity editor;
    ImageArea area;
    RecyclerView list;

    /** The editor opened by a tap on face 0 of the start screen, with two images in the device's MediaStore. */
    static EditorActivity openEditor() throws Exception {
        // FileProvider keeps its roots in a static cache, but every test has new storage folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection has to open it before the static map can be read and
        // emptied.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(null);
        // Both files go under the application's external files folder. Their order here fixes
        // their order in the gallery list.
        paths = new String[]{new File(dir, "green.png").getPath(), new File(dir, "blue.png").getPath()};
        writePicture(new FileOutputStream(paths[0]), GREEN);
        writePicture(new FileOutputStream(paths[1]), BLUE);
        // Registers Media under the MediaStore authority, so the editor's image queries reach it
        // instead of the real store.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // The permission is granted before the editor is created, so the gallery fills at once.
        // theGalleryAsksToReadImagesFirst denies it to exercise the other path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Per MainActivity's click listener, tapping face 0 sets EditorActivity.resIDmain to 0 and
        // starts EditorActivity.
        click((RecyclerView) main.findViewById(R.id.recyclerMain), 0, R.id.gifItem);
        // The editor is built from the very intent MainActivity started, so it sees the same
        // extras a real launch would.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return editor;
    }

    /**
     * Every test starts from a freshly opened editor.
     */
    @Before
    public void open() throws Exception {
        editor = openEditor();
        area = editor.findViewById(R.id.imageArea);
        list = editor.findViewById(R.id.editorRecycler);
    }

    @Test
    public void photoFilterFrameStickerTextDeleteNext() throws Exception {
        // Two gallery rows, one for each path served by Media.
        assertEquals(2, list.getAdapter().getItemCount());
        click(list, 1, R.id.imgQueue);
        ImageArea.Img photo = waitForPhoto(area, paths[1]);
        // Checks that the blue file, not the green one, became the photo layer.
        assertEquals(BLUE, photo.b.getPixel(10, 10));

        editor.findViewById(R.id.filters).performClick();
        idle();
        ImageView thumb = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pictureItem);
        // Waits for the first filter thumbnail to get a drawable, trying up to 500 times.
        for (int i = 0; i < 500 && thumb.getDrawable() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        // Pixel (0, 0) of that thumbnail is fully transparent.
        assertEquals(0, Color.alpha(((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0)));
        click(list, 2, R.id.pictureItem);
        ImageArea.Img filtered = area.getLastImageByType(ImageArea.TYPE_PHOTO);
        int sepia = filtered.b.getPixel(10, 10);
        assertNotEquals(BLUE, sepia);
        // Applying filter 2 changes the photo's colour but leaves a single layer, so a filter
        // replaces the photo instead of stacking a new one.
        assertEquals(1, area.getNumOfImages());

        editor.findViewById(R.id.frames).performClick();
        click(list, 1, R.id.pictureItem);
        editor.findViewById(R.id.stickers).performClick();
        click(list, 0, R.id.pictureItem2);
        ImageArea.Img sticker = area.getLastImageByType(ImageArea.TYPE_STICKER);
        float x = sticker.getCenterX(), y = sticker.getCenterY();

        // A 100 px drag to the right from the sticker's centre moves its centre by exactly 100 px
        // in x and not at all in y.
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 100, y));
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 100, y));
        assertEquals(x + 100, sticker.getCenterX(), 0.01);
        assertEquals(y, sticker.getCenterY(), 0.01);
        x += 100;
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 10, y));
        // Pointer index 1 goes down 20 px apart from pointer 0. The index is packed into the
        // action above ACTION_POINTER_INDEX_SHIFT.
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, y, x + 10, y));
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 15, y, x + 15, y));
        // Spreading the two pointers from 20 px apart to 30 px apart scales the sticker by 30 / 20
        // = 1.5.
        assertEquals(1.5f, sticker.getScaleX(), 0.01);
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - 15, x, y + 15));
        // Turning the pointer pair from horizontal to vertical turns the sticker by a quarter
        // turn, PI / 2 radians.
        assertEquals(Math.PI / 2, sticker.getAngle(), 0.01);
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 15, x, y + 15));
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y - 15));

        // The text goes into EditorActivity.options rather than among the area's layers. Its
        // single entry is of TYPE_TEXT.
        addText(editor, "Hello");
        assertEquals(1, EditorActivity.options.size());
        assertEquals(ImageArea.TYPE_TEXT, EditorActivity.options.get(0).second.resourceType);

        // Taps where the sticker now sits, after the drag.
        tap(area, x, y);
        assertEquals(KeyboardActivity.tg.getAnimation(), EditorActivity.options.get(0).second.getDrawable());
        // Delete takes away the sticker, but the text entry in options stays.
        editor.findViewById(R.id.delete).performClick();
        assertEquals(null, area.getLastImageByType(ImageArea.TYPE_STICKER));
        assertEquals(1, EditorActivity.options.size());

        editor.findViewById(R.id.next).performClick();
        Intent finish = shadowOf(editor).getNextStartedActivity();
        // Next starts FinishActivity and leaves the combined picture in
        // EditorActivity.finishBitmap.
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        Bitmap picture = EditorActivity.finishBitmap;
        // With the sticker deleted, the picture shows the filtered photo at the sticker's last
        // spot and also at its centre.
        assertEquals(sepia, picture.getPixel((int) x, (int) y));
        assertEquals(sepia, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        // Pixel (1, 1) of the finished picture is fully transparent.
        assertEquals(0, Color.alpha(picture.getPixel(1, 1)));
    }

    @Test
    public void theGalleryAsksToReadImagesFirst() throws Exception {
        // Denying the read permission before the editor is built means no gallery can be listed
        // when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        list = editor.findViewById(R.id.editorRecycler);
        // No adapter until the permission is granted; the editor asks for it with
        // REQUEST_READ_IMAGES.
        assertNull(list.getAdapter());
        assertEquals(EditorActivity.REQUEST_READ_IMAGES, shadowOf(editor).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting it and delivering the result is enough to fill the gallery with both Media
        // rows.
        editor.onRequestPermissionsResult(EditorActivity.REQUEST_READ_IMAGES, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aPhotoPickedAfterAStickerGoesUnderIt() throws Exception {
        editor.findViewById(R.id.stickers).performClick();
        click(list, 0, R.id.pictureItem2);
        ImageArea.Img sticker = area.getLastImageByType(ImageArea.TYPE_STICKER);
        for (String path : new String[]{paths[1], paths[0]}) {
            editor.findViewById(R.id.gallery).performClick();
            // The loop's strings are the very elements of paths, so the identity check picks row 1
            // for blue and row 0 for green.
            click(list, path == paths[1] ? 1 : 0, R.id.imgQueue);
            ImageArea.Img photo = waitForPhoto(area, path);
            idle();
            // Two layers after each pick, with the photo at index 0: a newly picked photo replaces
            // the old one and goes beneath the sticker that was added first.
            assertEquals(2, area.getNumOfImages());
            assertEquals(photo, area.getImage(0));
        }
        // The sticker can still be selected after the photo change.
        tap(area, sticker.getCenterX(), sticker.getCenterY());
        assertEquals(sticker.id, ImageArea.currentImageId);
    }

    @Test
    public void photosLoadOnTheUiThreadAndAZeroGridCountCountsAsOne() throws Exception {
        // onDraw and touches read the layers on the UI thread, so the layers are added there too.
        final ArrayList<Thread> threads = new ArrayList<>();
        // The replacement list records the thread behind every add, so the test can check where
        // each layer was inserted.
        area.images = new ArrayList<ImageArea.Img>() {
            @Override
            public boolean add(ImageArea.Img img) {
                threads.add(Thread.currentThread());
                return super.add(img);
            }
        };
        // With the second argument {0, 2}, the photo that ends up loaded and selected is paths[1].
        area.init(new ArrayList<>(Arrays.asList(paths)), new int[]{0, 2});
        waitForPhoto(area, paths[1]);
        assertNotNull(area.getImage(0).getDrawable());
        for (Thread thread : threads) {
            // Every insertion happened on the main looper's thread.
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void stickersAddedByResourceOrPathAreSelectedAndRemoveAllClearsEveryLayer() {
        // Adds a sticker once from a drawable resource and once from a file path. A tap at the
        // centre of either one makes it the current image.
        area.addImage(R.drawable.small_sticker_0, ImageArea.TYPE_STICKER, null);
        tap(area, area.getLastImage().getCenterX(), area.getLastImage().getCenterY());
        assertEquals(area.getLastImage().id, ImageArea.currentImageId);
        area.addImage(paths[0], ImageArea.TYPE_STICKER, null);
        tap(area, area.getLastImage().getCenterX(), area.getLastImage().getCenterY());
        assertEquals(area.getLastImage().id, ImageArea.currentImageId);
        area.removeAllImages();
        assertTrue(area.noImages());
    }

    /** Waits for Glide to decode the face into the editor's face view. */
    static GifDrawable face(EditorActivity editor) throws InterruptedException {
        ImageView face = editor.findViewById(R.id.faceEditor);
        // Polls until Glide sets a drawable, up to 500 tries with a 20 ms sleep each.
        for (int i = 0; i < 500 && face.getDrawable() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        // The face view is laid out as wide as the image area.
        assertEquals(editor.findViewById(R.id.imageArea).getWidth(), face.getWidth());
        return (GifDrawable) face.getDrawable();
    }

    @Test
    public void theFaceTabChangesTheFaceShown() throws Exception {
        assertTrue(face(editor).isRunning());
        // The sampled pixel of the first frame gives one colour for face 0 and another after face
        // 3 is picked.
        assertEquals(0xFFFDD835, face(editor).getFirstFrame().getPixel(125, 55));
        editor.findViewById(R.id.faces).performClick();
        // The faces tab lists as many faces as MainActivity.FACES.
        assertEquals(MainActivity.FACES, list.getAdapter().getItemCount());
        click(list, 3, R.id.gifItem);
        assertEquals(3, EditorActivity.resIDmain);
        assertEquals(0xFFD81B60, face(editor).getFirstFrame().getPixel(125, 55));
    }

    @Test
    public void aSelectedTextIsEditedInPlace() {
        addText(editor, "Hello");
        ImageArea.Img text = EditorActivity.options.get(0).second;
        // Drags the text 30 px so that its position differs from where it was placed; the edit
        // must keep this moved position.
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, text.getCenterX(), text.getCenterY()));
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, text.getCenterX() + 30, text.getCenterY()));
        area.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, text.getCenterX() + 30, text.getCenterY()));
        float x = text.getCenterX();

        KeyboardActivity keys = KeyboardActivityTest.openFromEditor(editor).get();
        // Opening the text screen while a text is selected puts the editor in edit mode and fills
        // in the current text.
        assertTrue(EditorActivity.textEdit);
        assertEquals("Hello", ((EditText) keys.findViewById(R.id.hidenEdit)).getText().toString());
        KeyboardActivityTest.type(keys, "Hello again");
        keys.findViewById(R.id.newKey).performClick();
        shadowOf(editor).receiveResult(keys.getIntent(), Activity.RESULT_OK, null);

        assertEquals(1, EditorActivity.options.size());
        ImageArea.Img edited = EditorActivity.options.get(0).second;
        // The edit puts a new Img in the single options entry with the new text and the same
        // centre x. The area still holds only the photo layer.
        assertNotEquals(text, edited);
        assertEquals("Hello again", edited.getTo().text);
        assertEquals(x, edited.getCenterX(), 0.01);
        assertEquals(1, area.getNumOfImages());
    }

    @Test
    public void aCameraPhotoBecomesThePhotoAndCancelChangesNothing() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Without an activity that resolves ACTION_IMAGE_CAPTURE, the camera button could not
        // start a capture, so a placeholder camera is registered first.
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        editor.findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A cancelled capture adds no layer.
        shadowOf(editor).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertFalse(area.getNumOfImages() > 0);

        editor.findViewById(R.id.camera).performClick();
        capture = shadowOf(editor).getNextStartedActivity();
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a red PNG into the uri the editor put in EXTRA_OUTPUT, standing in for the camera
        // app.
        writePicture(editor.getContentResolver().openOutputStream(out), RED);
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        // Waits up to 500 rounds for the photo layer to appear, then waits for its drawable to
        // load.
        for (int i = 0; i < 500 && area.getLastImageByType(ImageArea.TYPE_PHOTO) == null; i++) {
            idle();
            Thread.sleep(20);
        }
        ImageArea.Img photo = area.getLastImageByType(ImageArea.TYPE_PHOTO);
        assertNotNull(photo);
        waitForPhoto(area, photo.path);
        // The saved photo's path contains a dcim folder and its pixels are red.
        assertTrue(photo.path.contains("/dcim/"));
        assertEquals(RED, photo.b.getPixel(5, 5));
    }
}
