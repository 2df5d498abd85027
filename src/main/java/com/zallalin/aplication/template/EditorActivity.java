/*
 * Runs the editing screen: a picture of stacked layers in ImageArea with an animated face drawn
 * over it, and tab buttons that each give one shared horizontal RecyclerView a new adapter.
 * Gallery and camera photos go through loadPhoto, which parks the existing layers in aside so only
 * the new photo is fitted, and onSelectImage later restores them above it. openText sets the
 * static text style in Constants and a preview before KeyboardActivity opens, and addText records
 * the returned text layer in the static options list. next renders the picture without texts into
 * finishBitmap, places each text's ImageView over its layer and opens FinishActivity.
 */
package com.zallalin.aplication.template;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallalin.aplication.template.Adapters.FilterAdapter;
import com.zallalin.aplication.template.Adapters.FrameAdapter;
import com.zallalin.aplication.template.Adapters.GalleryAdapter;
import com.zallalin.aplication.template.Adapters.GifAdapter;
import com.zallalin.aplication.template.Adapters.StickerAdapter;
import com.zallalin.aplication.template.Helpers.Constants;
import com.zallalin.aplication.template.Helpers.TextOptions;
import com.zallalin.aplication.template.MyComponents.BaseAlbumDirFactory;
import com.zallalin.aplication.template.MyComponents.ImageArea;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import pl.droidsonroids.gif.GifImageView;

/**
 * The editor: a photo with filters, a frame, stickers and texts in ImageArea, under the chosen
 * face. The tools share one RecyclerView, switched by the tab buttons.
 */
public class EditorActivity extends AppCompatActivity implements View.OnClickListener, ImageArea.OnSelectInterface {

    /** The face: drawable rage_resIDmain. */
    public static int resIDmain;
    /** One entry per text layer: the layer's id and the layer, which holds its ImageView and TextOptions. */
    public static ArrayList<Pair<Integer, ImageArea.Img>> options = new ArrayList<>();
    /** Milliseconds per GIF frame, and frames per GIF. */
    public static int durationGif = 100;
    public static int noGifs = 10;
    /** The picture without the texts, for the text screen's preview and the finish screen. */
    public static Bitmap finishBitmap;
    /**
     * Cleared each time this screen resumes.
     */
    public static boolean fromFinish;
    /**
     * True when openText went to KeyboardActivity to edit a selected text layer; addText reads it
     * to decide whether that layer is removed before the new one is added.
     */
    public static boolean textEdit;
    /** While true, ImageArea draws no selection frame. */
    public static boolean SAVE;
    public static int currentID;

    /**
     * Text and camera results come back through onActivityResult, and the read-images request
     * through onRequestPermissionsResult.
     */
    static final int REQUEST_TEXT = 1;
    static final int REQUEST_CAMERA = 2;
    static final int REQUEST_READ_IMAGES = 3;
    /**
     * These are item counts handed to StickerAdapter and FrameAdapter, not request codes, so
     * sharing the value 3 with REQUEST_READ_IMAGES has no effect.
     */
    static final int STICKERS = 3;
    static final int FRAMES = 3;

    ImageArea imageArea;
    GifImageView face;
    RecyclerView recV;
    ImageView[] tabs;
    /**
     * Holds the source image for filters; showFilters sets it only from a photo that still has its
     * path.
     */
    GPUImage gpuImage;
    /**
     * Target file of the latest camera intent; onActivityResult loads it when the capture
     * succeeds.
     */
    File cameraFile;
    /**
     * Text layer ids count up from 1000, so each text added while this activity lives gets an id
     * that removeOption can match.
     */
    int nextTextID = 1000;
    /** Layers set aside while a new photo loads, since InitTask fits only the first layer. */
    ArrayList<ImageArea.Img> aside = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // options is static, so without this, text layers from an earlier editor session would
        // remain.
        options.clear();

        // The picture, and the face over it, is 16:9 across the screen, as the finish screen shows it.
        imageArea = findViewById(R.id.imageArea);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Integer division: a 1080-pixel-wide screen gives 1080 * 9 / 16 = 607.
        int height = width * 9 / 16;
        imageArea.getLayoutParams().width = width;
        imageArea.getLayoutParams().height = height;
        imageArea.setWidth(width);
        imageArea.setHeight(height);
        imageArea.setListener(this);

        face = findViewById(R.id.faceEditor);
        face.getLayoutParams().width = width;
        face.getLayoutParams().height = height;
        // resIDmain is static, so the face chosen before this screen opened is shown at once.
        showFace();

        recV = findViewById(R.id.editorRecycler);
        recV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        gpuImage = new GPUImage(this);

        // Only these five buttons are tabs that take the highlight; camera, text, delete, next and
        // back act without changing it.
        tabs = new ImageView[]{findViewById(R.id.gallery), findViewById(R.id.filters), findViewById(R.id.frames),
                findViewById(R.id.stickers), findViewById(R.id.faces)};
        for (int id : new int[]{R.id.gallery, R.id.camera, R.id.filters, R.id.frames, R.id.stickers, R.id.faces,
                R.id.text, R.id.delete, R.id.next, R.id.backEditor}) {
            findViewById(id).setOnClickListener(this);
        }
        // Calling onClick directly highlights the gallery tab and fills the list, or first asks
        // for the read permission.
        onClick(tabs[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fromFinish = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gallery:
                tab(view);
                showGallery();
                break;
            case R.id.camera:
                takePhoto();
                break;
            case R.id.filters:
                tab(view);
                showFilters();
                break;
            case R.id.frames:
                tab(view);
                recV.setAdapter(new FrameAdapter(this, FRAMES, new FrameAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        setFrame(position);
                    }
                }));
                break;
            case R.id.stickers:
                tab(view);
                recV.setAdapter(new StickerAdapter(this, STICKERS, new StickerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        addSticker(position);
                    }
                }));
                break;
            case R.id.faces:
                tab(view);
                recV.setAdapter(new GifAdapter(this, MainActivity.FACES, false, new GifAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The adapter position is the face number itself, so position 4 shows
                        // drawable rage_4.
                        resIDmain = position;
                        showFace();
                    }
                }));
                break;
            case R.id.text:
                openText();
                break;
            case R.id.delete:
                // The options entry goes with the layer, so makeFinishBitmap and next no longer
                // touch a removed text.
                if (imageArea.isImageSelected()) {
                    removeOption(ImageArea.currentImageId);
                    imageArea.removeSelected();
                }
                break;
            case R.id.next:
                next();
                break;
            case R.id.backEditor:
                onBackPressed();
                break;
        }
    }

    private void tab(View selected) {
        for (ImageView tab : tabs) {
            // Only the tapped tab gets the tint colour; all others are reset on each tap.
            tab.setBackgroundColor(getResources().getColor(tab == selected ? R.color.backgroundTint : R.color.backgroundNoTint));
        }
    }

    private int drawable(String name) {
        // The lookup is by name at run time and gives 0 when no drawable has that name.
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    private void showFace() {
        face.setImageResource(drawable("rage_" + resIDmain));
    }

    /** The device's images, newest first, once reading them is allowed. */
    private void showGallery() {
        // Without permission the request is made and the list left as it is;
        // onRequestPermissionsResult calls back here once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_IMAGES);
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        // Only the file path column is read, newest addition first; a null cursor leaves the list
        // empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        recV.setAdapter(new GalleryAdapter(this, paths, new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String path) {
                loadPhoto(path);
            }
        }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as from a dismissed dialog, counts as refused and changes nothing.
        if (requestCode == REQUEST_READ_IMAGES && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showGallery();
        }
    }

    /** Replaces the photo layer; ImageArea decodes and fits it. */
    private void loadPhoto(String path) {
        // The old photo is dropped first, so it is not among the layers set aside.
        imageArea.removeLastImageByType(ImageArea.TYPE_PHOTO);
        // The remaining layers, such as stickers and texts, wait in aside until onSelectImage
        // returns them.
        aside.addAll(imageArea.images);
        imageArea.images.clear();
        // The new photo becomes the only layer while ImageArea fits it.
        imageArea.init(new ArrayList<>(Collections.singletonList(path)), new int[]{1, 1});
    }

    /**
     * A loaded photo is selected and then moved last; afterwards it goes back first, under the
     * other layers' touches and where filters replace it, and the layers set aside return. With
     * none set aside the photo is already the only, first layer.
     */
    @Override
    public void onSelectImage(int id) {
        if (aside.isEmpty()) {
            return;
        }
        // Posted so the reordering runs after ImageArea has finished the selection that triggered
        // this call.
        imageArea.post(new Runnable() {
            @Override
            public void run() {
                ImageArea.Img photo = imageArea.getLastImageByType(ImageArea.TYPE_PHOTO);
                // A photo with no drawable yet is left alone and aside is kept, so the next
                // selection tries again.
                if (photo != null && photo.getDrawable() != null) {
                    imageArea.images.remove(photo);
                    imageArea.images.addAll(aside);
                    imageArea.images.add(0, photo);
                    aside.clear();
                    imageArea.invalidate();
                }
            }
        });
    }

    private void takePhoto() {
        File dir = new BaseAlbumDirFactory().getAlbumStorageDir(getString(R.string.album));
        // createTempFile then makes a new empty file named IMG_ plus a unique part plus .jpg; if
        // that fails, no camera is started.
        dir.mkdirs();
        try {
            cameraFile = File.createTempFile("IMG_", ".jpg", dir);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must be the one declared for the app's FileProvider, or getUriForFile
        // throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With no app to handle the capture, nothing is started.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /**
     * Filters always start from the photo as loaded, which keeps its path; a filtered photo has
     * none.
     */
    private void showFilters() {
        ImageArea.Img photo = imageArea.getLastImageByType(ImageArea.TYPE_PHOTO);
        // With no photo, or one without a bitmap, the tool list stays as it was.
        if (photo == null || photo.b == null) {
            return;
        }
        if (photo.path != null) {
            gpuImage.setImage(photo.b);
        }
        ArrayList<GPUImageFilter> list = new ArrayList<>();
        // The plain GPUImageFilter leaves the image unchanged, so choosing it undoes an earlier
        // filter.
        list.add(new GPUImageFilter());
        list.add(new GPUImageGrayscaleFilter());
        list.add(new GPUImageSepiaToneFilter());
        list.add(new GPUImageColorInvertFilter());
        recV.setAdapter(new FilterAdapter(this, gpuImage, list, new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, GPUImageFilter filter) {
                gpuImage.setFilter(filter);
                imageArea.addImage2(gpuImage.getBitmapWithFilterApplied(), ImageArea.TYPE_PHOTO, null, 0);
            }
        }));
    }

    /** Frame 0 is the opaque filter_0, which keeps the whole picture. */
    private void setFrame(int position) {
        // Position 2, for example, gives drawable small_frame_2.
        String name = position == 0 ? "filter_0" : "small_frame_" + position;
        imageArea.setMask(getResources().getDrawable(drawable(name)));
    }

    private void addSticker(int position) {
        // Position 1 decodes small_sticker_1 at the resource's full decoded size.
        imageArea.addImage(BitmapFactory.decodeResource(getResources(), drawable("small_sticker_" + position)), ImageArea.TYPE_STICKER, null);
    }

    /** A selected text is edited; otherwise a new text starts white in the default font. */
    private void openText() {
        ImageArea.Img selected = imageArea.getSelectedImage();
        // Only a selected text layer counts; a selected sticker or photo starts a new text.
        textEdit = imageArea.isImageSelected() && selected != null && selected.resourceType == ImageArea.TYPE_TEXT;
        if (textEdit) {
            Constants.CURRENT_TEXT = selected.getTo().text;
            Constants.CURRENT_FONT = selected.getTo().font;
            Constants.CURRENT_FONT_COLOR = selected.getTo().color;
        } else {
            Constants.CURRENT_FONT = null;
            Constants.CURRENT_FONT_COLOR = Color.WHITE;
        }
        // Rendered before leaving, so the text screen's preview shows the current layers with
        // every text hidden.
        finishBitmap = makeFinishBitmap();
        startActivityForResult(new Intent(this, KeyboardActivity.class), REQUEST_TEXT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or keyboard screen changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_TEXT) {
            addText();
        } else if (requestCode == REQUEST_CAMERA) {
            loadPhoto(cameraFile.getAbsolutePath());
        }
    }

    /** An edited text takes the place, scale and angle of the one it replaces. */
    private void addText() {
        TextOptions to = new TextOptions();
        // The frames come from the TextGif that KeyboardActivity keeps in tg.
        to.bits = KeyboardActivity.tg.getBitmaps();
        to.text = Constants.CURRENT_TEXT;
        to.font = Constants.CURRENT_FONT;
        to.color = Constants.CURRENT_FONT_COLOR;
        if (textEdit) {
            // The old text is dropped while it is still the selection, and lookAtLastValues is set
            // before addImageText runs.
            removeOption(ImageArea.currentImageId);
            imageArea.removeSelected();
            ImageArea.lookAtLastValues = true;
        }
        // Post-increment: the first text gets 1000 and the next 1001.
        int id = nextTextID++;
        imageArea.addImageText(id, KeyboardActivity.tg, ImageArea.TYPE_TEXT, to);
        // The entry takes the layer that addImageText has just appended, read back as the last
        // image.
        options.add(new Pair<>(id, imageArea.getLastImage()));
    }

    private void removeOption(int id) {
        // Ids are unique per text, so the loop stops at the first match.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).first == id) {
                options.remove(i);
                return;
            }
        }
    }

    /** Draws ImageArea with SAVE set and the texts hidden, since the finish screen animates them. */
    private Bitmap makeFinishBitmap() {
        SAVE = true;
        for (Pair<Integer, ImageArea.Img> option : options) {
            // Alpha 0 keeps every text layer out of the capture without removing it.
            option.second.getDrawable().setAlpha(0);
        }
        // Sized to ImageArea's laid-out size, 1080x607 on a 1080-pixel-wide screen.
        Bitmap bitmap = Bitmap.createBitmap(imageArea.getWidth(), imageArea.getHeight(), Bitmap.Config.ARGB_8888);
        imageArea.draw(new Canvas(bitmap));
        for (Pair<Integer, ImageArea.Img> option : options) {
            // Restored to full opacity, 255, whatever alpha a text had before the capture.
            option.second.getDrawable().setAlpha(255);
        }
        // Reset so the on-screen selection frame is drawn again.
        SAVE = false;
        return bitmap;
    }

    /** Places each text's view where its layer stands, then opens the finish screen. */
    private void next() {
        finishBitmap = makeFinishBitmap();
        for (Pair<Integer, ImageArea.Img> option : options) {
            ImageArea.Img img = option.second;
            ImageView iv = img.getIv();
            // The view takes the layer's bounding box: a layer spanning x 100 to 400 and y 50 to
            // 150 gets a 300x100 view placed at (100, 50).
            iv.setLayoutParams(new RelativeLayout.LayoutParams((int) (img.getMaxX() - img.getMinX()), (int) (img.getMaxY() - img.getMinY())));
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setX(img.getMinX());
            iv.setY(img.getMinY());
            // getAngle is in radians, while setRotation takes degrees: 0.5236 radians becomes 30
            // degrees.
            iv.setRotation((float) Math.toDegrees(img.getAngle()));
        }
        startActivity(new Intent(this, FinishActivity.class));
    }
}
