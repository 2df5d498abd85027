/*
 * Keeps an ordered list of picture layers (photos, stickers and animated texts), draws them, and
 * lets the user move, scale and rotate them by touch, optionally masking the whole view with a
 * bitmap. Layers enter through init, which lays out photo paths on a grid, or through the addImage
 * variants; each Img then gets its bitmap in one of its load methods and places itself with
 * setPos. MultiTouchController calls back into getDraggableObjectAtPoint, selectObject,
 * getPositionAndScale and setPositionAndScale. Selecting a layer moves it to the end of the list
 * and copies its geometry into the static last* fields, which the next load reuses when
 * lookAtLastValues is set. onDraw paints photos, then stickers, then texts, and dispatchDraw then
 * cuts the result with the mask using DST_IN.
 */
package com.zallalin.aplication.template.MyComponents;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zallalin.aplication.template.EditorActivity;
import com.zallalin.aplication.template.Helpers.ExifUtil;
import com.zallalin.aplication.template.Helpers.ImageHelper;
import com.zallalin.aplication.template.Helpers.MultiTouchController;
import com.zallalin.aplication.template.Helpers.TextGif;
import com.zallalin.aplication.template.Helpers.TextOptions;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The controller is built with this view as its callback target, so touch handling always works on
 * the Img entries of the images list.
 */
public class ImageArea extends View
    implements MultiTouchController.MultiTouchObjectCanvas<ImageArea.Img> {

    public static final int TYPE_STICKER = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_TEXT =2;
    Context context;
    private static final int UI_MODE_ROTATE = 1;
    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
    /**
     * Target size of the area, set through setWidth and setHeight; load centres new layers on it
     * and makeBitmapMask sizes the mask from it, so both need these set first.
     */
    public float myWidth, myHeight;
    public boolean firstInit;
    /**
     * The selection state is static, so every ImageArea instance in the process shares one
     * selected id and one selected flag.
     */
    public static int currentImageId = -1;
    public static boolean isImageSelected = false;
    private Bitmap bmpForText;

    /**
     * List order is the selection order: a selected layer is moved to the end, and hit testing
     * searches from the end.
     */
    public ArrayList<Img> images = new ArrayList<Img>();
    int nextImageID = 0;

    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);

    private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();

    /**
     * Bit field read by getPositionAndScale and Img.setPos: bit 1 enables rotation and bit 2
     * switches from uniform to separate x and y scaling.
     */
    private int UIMode = UI_MODE_ROTATE;

    private Paint
        linePaintTouchPointCircle = new Paint();

    private static final float TOUCH_TOLERANCE = 8;

    /**
     * Device factor used by Img.load to size decoded bitmaps; it stays 0 until setScale runs.
     */
    float scale = 0;
    public int realWidth = 0;
    public int realHeight = 0;
    private Bitmap bitmap;
    public Canvas mCanvas;
    private static float SCREEN_MARGIN = 100;

    /**
     * Derives the screen diagonal in inches from pixels and dpi, then scales the density by it,
     * e.g. 1080x1920 at 420 dpi gives 2.57 by 4.57 inches, about 5.2 inches diagonal, so scale
     * stays equal to density.
     */
    public void setScale()
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        double wi = (double) metrics.widthPixels / metrics.densityDpi;
        double hi = (double) metrics.heightPixels / metrics.densityDpi;
        double screenDiagonal = Math.sqrt((wi * wi) + (hi * hi));
        scale = metrics.density;

        // Diagonals over 9 inches double the factor and those over 6 inches multiply it by 1.5, so
        // bitmaps are decoded larger on tablets.
        if(screenDiagonal > 9){
            scale*=2;
        }else if(screenDiagonal > 6){
            scale *= 1.5;
        }


        int width = metrics.widthPixels;

        // Integer division: a width of 1080 gives 1080/10 - 10 = 98.
        SCREEN_MARGIN = width/10 - 10;




    }

    /**
     * Delegates to the three-argument constructor, which already sets context, scale and paint;
     * those steps then run again here.
     */
    public ImageArea(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        setScale();
        mPaint = createPaint(false);
    }

    public ImageArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setScale();
        mPaint = createPaint(false);
    }

    /**
     * Goes through the two-argument constructor, so setScale has already run.
     */
    public ImageArea(Context context) {
        this(context, null);
        this.context = context;
        mPaint = createPaint(false);
    }

    /**
     * After this call images is null, so the methods that read the list without a null check must
     * not be called until it is set again.
     */
    public void clearWorkArea(){
        unloadImages();
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        images.clear();
        images = null;
        System.gc();
    }

    public void setWidth(float width){
        myWidth = width;
    }

    public void setHeight(float height){
        myHeight = height;
    }

    /**
     * Loads and lays out photos, then selects the last photo and redraws. init runs both steps on
     * the UI thread, as they change the images list and the static last values that onDraw and
     * touches read.
     */
    public class InitTask extends AsyncTask<Void, Void, Boolean> {
        ArrayList<String> imagesPath;
        int[] rez;
        public InitTask( ArrayList<String> imagePath, int[] rez) {
            imagesPath = imagePath;
            this.rez = rez;
        }
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Appends one photo Img per path, then loads all entries of the list, including those
         * already present before this call.
         */
        protected Boolean doInBackground(Void...params) {
            Resources res = context.getResources();
           if (imagesPath != null) {
                // The counter is bumped before the loop, e.g. from 0 to 1, so three photos get ids
                // 1, 2 and 3 and the counter ends at 4.
                nextImageID++;

                if (rez != null)
                {
                    firstInit = true;
                }
                for (int i = 0; i < imagesPath.size(); i++) {
                    images.add(new Img(nextImageID, imagesPath.get(i), -1, res, TYPE_PHOTO, imagesPath.get(i)));
                    nextImageID++;
                }

            }

            int num = images.size();

            ArrayList<Pair<Integer, Integer>> points = new ArrayList<Pair<Integer, Integer>>();
            if (firstInit && rez != null) {
                // split the area into a rez[0] x rez[1] grid and place one photo in the center of each cell
                imageWidth = rez[0] > 0 ? (getWidth() > 0 ? getWidth() : myWidth) / rez[0] : (getWidth() > 0 ? getWidth() : myWidth);
                imageHeight = rez[1] > 0 ? (getHeight() > 0 ? getHeight() : myHeight) / rez[1] : (getHeight() > 0 ? getHeight() : myHeight);
                // Points are added column by column: for a 1000x600 area and rez {2,3}, cells are
                // 500x200 and centres run (250,100), (250,300), (250,500), (750,100) and so on.
                for (int i = 0; i < (rez[0] > 0 ? rez[0] : 1); i++) {
                    for (int j = 0; j < (rez[1] > 0 ? rez[1] : 1); j++) {
                        points.add(new Pair<Integer, Integer>((int) ((imageWidth / 2) + i * imageWidth), (int) ((imageHeight / 2) + j * imageHeight)));
                    }
                }
                // Each grid photo takes lastX and lastY as its centre; Img.load consumes and
                // clears the flag, so it is set again before every photo.
                lookAtLastValues = true;
                for (int i = 0; i < num; i++) {
                    // Only the photos that get a grid cell are loaded; any further photos keep no
                    // bitmap.
                    if (points.size() > i) {
                        lookAtLastValues = true;
                        lastX = points.get(i).first;
                        lastY = points.get(i).second;
                        images.get(i).load(res);
                    }
                }
            }
            else {
                for (int i = 0; i < num; i++) {
                    images.get(i).load(res);
                }
            }

            // Clearing firstInit stops later loads from fitting themselves to the grid cell size.
            firstInit = false;
            return true;
        }
        protected void onPostExecute(Boolean result) {
            // Nothing is selected when the list is empty, but the view is still redrawn.
            if(images.size() > 0) {
                selectLastImageByType(TYPE_PHOTO);
            }
             invalidate();
        }
        protected void onCancelled() {

        }
    }

    public void init( ArrayList<String> imagePath, int[] rez) {
       InitTask task = new InitTask(imagePath, rez);
       // The task's steps are called directly rather than through execute, so all photos are
       // loaded and one is selected before init returns.
       task.onPostExecute(task.doInBackground());

    }

    public int getNumOfImages () {
        return images.size();
    }

    public boolean noImages() {
        return images.size() == 0;
    }

    public Img getImage(int index) {
        return images.get(index);
    }

    /**
     * The replaced Img is returned without being unloaded, so the caller decides what happens to
     * its bitmaps.
     */
    public Img changeImageAt(int pos, Img img) {
        Img oldImg = images.get(pos);
        images.set(pos, img);
        return oldImg;
    }

    public void unloadImages() {
        if (images != null) {
            int num = images.size();
            for (int i = 0; i < num; i++) {
                images.get(i).unload();
            }
        }
    }


    Paint mPaint;
    Bitmap mFinalMask, mask;
    Drawable mDrawableMask;
    int[] pixels;

    /**
     * Keeps a mutable copy of the given bitmap as the mask and reads all its ARGB pixels into
     * pixels, row by row.
     */
    public void setFinalMask(Bitmap bitmap){
        mFinalMask = bitmap.copy(bitmap.getConfig(), true);
        pixels = new int[mFinalMask.getWidth() * mFinalMask.getHeight()];
        mFinalMask.getPixels(pixels, 0, mFinalMask.getWidth(), 0, 0, mFinalMask.getWidth(), mFinalMask.getHeight());
    }

    /**
     * A null drawable leaves mDrawableMask as it was, so the mask is rebuilt from the previous
     * drawable, or set to null if there never was one.
     */
    public void setMask(@Nullable Drawable drawable) {
        initMask(drawable);
        mFinalMask = makeBitmapMask(mDrawableMask);
        invalidate();
    }


    /**
     * An AnimationDrawable gets this view as its callback so that its frame changes can reach the
     * view.
     */
    private void initMask(@Nullable Drawable drawable) {
        if (drawable != null) {
            mDrawableMask = drawable;
            if (mDrawableMask instanceof AnimationDrawable) {
                mDrawableMask.setCallback(this);
            }
        }
    }

    /**
     * Renders the drawable into a new ARGB bitmap of myWidth by myHeight; with either size
     * truncating to 0, Bitmap.createBitmap throws.
     */
    private Bitmap makeBitmapMask(@Nullable Drawable drawable) {
        if (drawable != null) {
            mask = Bitmap.createBitmap((int)myWidth, (int)myHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            drawable.setBounds(0, 0, (int)myWidth, (int)myHeight);
            drawable.draw(canvas);
            return mask;
        }
        return null;
    }

    /**
     * The flag given to the Paint constructor is overridden by setAntiAlias, so only the argument
     * decides anti-aliasing.
     */
    private Paint createPaint(boolean antiAlias) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(antiAlias);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        return paint;
    }


    /**
     * Static size of one grid cell, written by InitTask and read by Img.load when firstInit is
     * set.
     */
    static float imageWidth, imageHeight;


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (images != null) {
            int num = images.size();


            // While EditorActivity.SAVE is set, sticker bitmaps are rebuilt from nativeBitmap
            // first, so the selection frame is not drawn.
            if(EditorActivity.SAVE)
                resetStickerStroke();

            // Three passes make the layer order fixed by type, photos below stickers below texts,
            // whatever the list order.
            for (int i = 0; i < num; i++) {
                if(images.get(i).resourceType == TYPE_PHOTO)
                    images.get(i).draw(canvas);
            }
            for (int i = 0; i < num; i++) {
                if(images.get(i).resourceType == TYPE_STICKER)
                    images.get(i).draw(canvas);
            }
            for (int i = 0; i < num; i++) {
                if(images.get(i).resourceType == TYPE_TEXT)
                    images.get(i).drawText(canvas);
            }
        }
    }

    /**
     * Replaces each sticker's shown bitmap with a fresh copy of its plain nativeBitmap, which
     * drops a frame drawn by drawSelectObj.
     */
    public void resetStickerStroke(){
        int size = images.size();
        for(int i=0; i<size; i++){
            if(images.get(i).resourceType == TYPE_STICKER) {
                Bitmap b = images.get(i).nativeBitmap;
                images.get(i).b = Bitmap.createBitmap(b);
                images.get(i).drawable = new BitmapDrawable(getResources(), images.get(i).b);
            }
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The view renders into its own offscreen layer, so the DST_IN pass below acts only on
        // this view's pixels.
        setLayerType(View.LAYER_TYPE_HARDWARE, mPaint);
        super.dispatchDraw(canvas);
        if (mFinalMask != null && mPaint != null) {
            // DST_IN keeps the drawn pixels only where the mask has alpha, so the area outside the
            // mask shape turns transparent.
            mPaint.setXfermode(mPorterDuffXferMode);
            canvas.drawBitmap(mFinalMask, 0, 0, mPaint);
            mPaint.setXfermode(null);
        }
    }

    /**
     * Cycles UIMode 1, 2, 0, 1: rotate with uniform scale, then separate x and y scaling without
     * rotation, then uniform scale only.
     */
    public void trackballClicked() {
        UIMode = (UIMode + 1) % 3;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return multiTouchController.onTouchEvent(event);
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The flag is static, so only the first instance to get a size creates bitmap and mCanvas,
        // unless the flag is set back to true.
        if(firstCanvasInit) {

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            firstCanvasInit = false;
        }
    }

    /**
     * Geometry of the most recent setPos or selection, kept in radians for lastAngle; a load reads
     * it only while lookAtLastValues is true.
     */
    public static float lastX, lastY, lastScaleX = 1, lastScaleY = 1, lastAngle;
    public static boolean lookAtLastValues = false;
    public static boolean firstCanvasInit = true;

    /**
     * Searches from the end of the list, so the most recently selected or added layer under the
     * point wins, though onDraw stacks layers by type rather than by list position.
     */
    public Img getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
        int n = images.size();
        float x = touchPoint.getX();
        float y= touchPoint.getY();
        for(int i = n - 1; i >= 0; i--) {
            Img im = images.get(i);
            if(im.containsPoint(x, y)) {
                return im;
            }
        }
        return null;
    }

    public boolean isImageSelected(){
        return isImageSelected;
    }

    /**
     * Returns null when no layer has currentImageId, e.g. after the selected layer was removed.
     */
    public Img getSelectedImage(){
        for(Img img : images){
            if(img.id == currentImageId)
                return img;
        }
        return null;
    }

    public interface OnSelectInterface{
        void onSelectImage(int id);
    }

    OnSelectInterface listener;

    public void setListener(OnSelectInterface listener){
        this.listener = listener;
    }


    /**
     * Picks the last entry whatever its type; removing and re-adding it keeps it at the end.
     */
    public Img selectLastImage(){
        int pos = images.size() - 1;
        if (pos >= 0) {
            Img img = images.get(pos);
                currentImageId = img.id;
                if(listener != null)
                    listener.onSelectImage(currentImageId);
                this.images.remove(img);
                this.images.add(img);
            lastX = img.getCenterX();
            lastY = img.getCenterY();
            lastScaleX = img.getScaleX();
            lastScaleY = img.getScaleY();
            lastAngle = img.getAngle();
            isImageSelected = true;
            return img;
        }
        return null;
    }

    /**
     * Walks from the end for the first layer of the given type, moves it to the end and records
     * its geometry; returns null when no layer has that type.
     */
    public Img selectLastImageByType(int type){
        int pos = images.size() - 1;
        for(int i=pos; i>=0; i--){
            Img img = images.get(i);
            if(img.resourceType == type){
                currentImageId = img.id;
                if(listener != null)
                    listener.onSelectImage(currentImageId);
                this.images.remove(img);
                this.images.add(img);
                lastX = img.getCenterX();
                lastY = img.getCenterY();
                lastScaleX = img.getScaleX();
                lastScaleY = img.getScaleY();
                lastAngle = img.getAngle();
                isImageSelected = true;
                return img;
            }
        }
        return null;
    }

    /**
     * Photos are never selected by touch; for them, and for null, only the touch point is
     * recorded.
     */
    @Override
    public void selectObject(Img img, MultiTouchController.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        if (img != null && img.resourceType != TYPE_PHOTO) {
            currentImageId = img.id;
            if(listener != null)
                listener.onSelectImage(currentImageId);
            // drawSelectObj puts the red frame on this layer and clears it from all others before
            // the layer moves to the end.
            img = drawSelectObj(img);
            this.images.remove(img);
            this.images.add(img);
            lastX = img.getCenterX();
            lastY = img.getCenterY();
            lastScaleX = img.getScaleX();
            lastScaleY = img.getScaleY();
            lastAngle = img.getAngle();
            isImageSelected = true;
            invalidate();
        }
    }

    // restores the plain bitmaps of all stickers and texts, and the animations texts draw, then
    // draws a red frame around the selected one
    private Img drawSelectObj(Img img){
        // Every sticker and text gets its bitmap back from nativeBitmap; texts get their drawable
        // from the animation again rather than from that bitmap.
        int size = images.size();
        for(int i=0; i<size; i++){
            if(images.get(i).resourceType == TYPE_STICKER || images.get(i).resourceType == TYPE_TEXT) {
                Bitmap b = images.get(i).nativeBitmap;
                images.get(i).b = Bitmap.createBitmap(b);
                images.get(i).drawable = images.get(i).resourceType == TYPE_TEXT ? images.get(i).tg.getAnimation() : new BitmapDrawable(getResources(), images.get(i).b);
            }
        }

        // The frame is drawn on a mutable copy so nativeBitmap stays plain and can later restore
        // the layer.
        Bitmap alterBitmap = img.b.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(alterBitmap);

        Paint paint = new Paint();
        paint.setColor( Color.RED );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( 2 );
        // A 2 pixel stroke centred on the bitmap edge, so about half of it falls inside the
        // bitmap.
        canvas.drawRect(0, 0, alterBitmap.getWidth(), alterBitmap.getHeight(), paint);
        img.b = Bitmap.createBitmap(alterBitmap);


        // For texts the framed bitmap is not shown; the drawable is the restarted animation, also
        // set on the layer's ImageView.
        if(img.resourceType != TYPE_TEXT) {
            img.drawable = new BitmapDrawable(getResources(), img.b);
        }else{
            img.drawable = img.tg.getAnimation();
            img.iv.setImageDrawable(img.drawable);
            ((AnimationDrawable)img.drawable).start();
        }
        EditorActivity.currentID = img.id;
        return img;
    }

    public Img getLastImage(){
        if(images.size() > 0){
            return images.get(images.size() - 1);
        }
        return null;
    }

    public Img getLastImageByType(int type){
        int pos = images.size() - 1;
        for(int i=pos; i>=0; i--){
            if(images.get(i).resourceType == type)
                return images.get(i);
        }
        return null;
    }

    /**
     * Removes whatever entry is last, which after a selection is the selected layer.
     */
    public void removeLastImage(){
        if (images != null && images.size() > 0) {
            images.get(images.size()-1).unload();
            images.remove(images.size()-1);
            invalidate();
        }
    }

    /**
     * Matches by reference, not by id, and does not redraw.
     */
    public void removeImage(Img img){
        int pos = images.size() - 1;
        for(int i=pos; i>=0; i--){
            if(images.get(i) == img) {
                images.get(i).unload();
                images.remove(i);
                return;
            }
        }
    }

    /**
     * Removing from the end unloads each layer before it leaves the list.
     */
    public void removeAllImages(){
        if (images != null ) {
            int pos = images.size() - 1;
            while(pos >= 0) {
                images.get(pos).unload();
                images.remove(pos--);
            }
            images.clear();
        }
    }

    public void removeLastImageByType(int type){
        int pos = images.size() - 1;
        for(int i=pos; i>=0; i--){
            if(images.get(i).resourceType == type) {
                // For type 4 the entry is only taken out of the list and its bitmaps are left
                // alone.
                if(type!=4)
                        images.get(i).unload();
                images.remove(i);
                invalidate();
                return;
            }
        }
    }

    @Override
    public void getPositionAndScale(Img img, MultiTouchController.PositionAndScale objPosAndScaleOut) {
        // Flags tell the controller what it may change: with UIMode 1 it gets a uniform scale that
        // is the mean of scaleX and scaleY plus rotation, e.g. 1.0 and 2.0 give 1.5.
        objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(), (UIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
            (img.getScaleX() + img.getScaleY()) / 2, (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
            img.getScaleX(), img.getScaleY(), (UIMode & UI_MODE_ROTATE) != 0,
            img.getAngle());
    }

    @Override
    public boolean setPositionAndScale(Img img, MultiTouchController.PositionAndScale newImgPosAndScale, MultiTouchController.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        // Img.setPos always returns true, so each move redraws the view.
        boolean ok = img.setPos(newImgPosAndScale);
        if (ok)
            invalidate();
        return ok;
    }

    public void loadImages(int[] rez) {
    }

    /**
     * The new layer gets the next id and is loaded from the resource id right away; the empty path
     * sends load to the resource branch when id is above 0.
     */
    public void addImage(int id, int type, Object characteristic) {
        nextImageID++;
        images.add(new Img(nextImageID, "", id, context.getResources(), type, characteristic));
        images.get(images.size()-1).load(context.getResources());
        invalidate();
    }

    /**
     * Uses the caller's id as is, so duplicate ids are possible and getSelectedImage then returns
     * the first match.
     */
    public boolean addImage(int id, Bitmap bmp, int type, Object characteristic) {
        images.add(new Img(id, bmp, 0, context.getResources(), type, characteristic));
        images.get(images.size() - 1).load(bmp);
        invalidate();
        return true;
    }

    public boolean addImage(Bitmap bmp, int type, Object characteristic) {
        nextImageID++;
        images.add(new Img(nextImageID, bmp, 0, context.getResources(), type, characteristic));
        images.get(images.size()-1).load(bmp);
        invalidate();
        return true;
    }

    /**
     * The caller supplies the id; the text's size comes from the animation, not from the blank
     * bitmaps load makes.
     */
    public boolean addImageText(int id, TextGif tg, int type, TextOptions characteristic){
        images.add(new Img(id, tg, context.getResources(), type, characteristic));
        images.get(images.size()-1).load(tg);
        invalidate();
        return true;
    }

    /**
     * With position 0 the new photo replaces the first entry: it is inserted at 0, the old first
     * entry shifts to 1 and is dropped, and the new one is loaded.
     */
    public boolean addImage2(Bitmap bmp, int type, Object characteristic, int position) {
        nextImageID++;
        images.add(position, new Img(nextImageID, bmp, 0, context.getResources(), type, characteristic));
        images.remove(1);
        images.get(0).load(bmp);
        invalidate();
        return true;
    }

    /**
     * Decodes the file at full size through load(String) rather than sampling it down.
     */
    public void addImage(String imageString, int type, Object characteristic) {
        nextImageID++;
        images.add(new Img(nextImageID, imageString, -1, context.getResources(), type, characteristic));
        images.get(images.size() - 1).load(imageString);
        invalidate();
    }

     /**
      * Removes only the first entry with the selected id and then reports the deselection.
      */
     public void removeSelected() {
        for (int i = 0; i < images.size(); i++) {
            if (currentImageId == images.get(i).id) {
                images.get(i).unload();
                images.remove(i);
                nothingSelected();
                break;
            }
        }
    }
    /**
     * The listener gets the previous id again while isImageSelected turns false, so listeners must
     * check the flag to tell a deselection apart.
     */
    @Override
    public void nothingSelected() {
        if(listener != null)
            listener.onSelectImage(currentImageId);
        isImageSelected = false;
        invalidate();
    }

    /**
     * DST_IN keeps destination pixels scaled by the mask's alpha.
     */
    private PorterDuffXfermode mPorterDuffXferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    boolean canTouch = true;

    boolean toast = true;

    /**
     * One layer on the canvas: its bitmaps, drawable and its geometry, kept as centre, scale,
     * angle in radians and the unrotated bounds derived from them.
     */
    public class Img {

        public int filterPosition = 38;

        public Object characteristic = null;

        /**
         * b is what is shown and may carry the selection frame; nativeBitmap is the plain copy
         * used to restore it.
         */
        public Bitmap b, nativeBitmap;

        public TextGif tg;

        public ImageView iv;

        public Drawable drawable;

        /**
         * Capped at 4 by setPos.
         */
        public float scaleX, scaleY;

        public float centerX, centerY;

        public float angle;

        /**
         * Axis-aligned bounds before rotation; draw rotates the canvas around their centre
         * instead.
         */
        public float minX, minY, maxX, maxY;

        private int resourceId;

        public String path;

        public boolean flipX;

        public boolean flipY;

        public int resourceType;

        public int width;

        public int height;

        public int id;

        public int displayWidth;

        public int displayHeight;

        /**
         * Each load method does its work only once; later calls do nothing while this is false.
         */
        private boolean firstLoad = true;

        /**
         * nativeBitmap starts as the same object as b, so unload recycles it through both fields.
         */
        public Img(int id, Bitmap bmp, int resourceId, Resources res, int type, Object characteristic) {
            this.id = id;
            b = bmp;
            this.resourceId = resourceId;
            this.resourceType = type;
            this.firstLoad = true;
            this.characteristic = characteristic;
            flipX = flipY = false;
            nativeBitmap = bmp;
            filterPosition = 38;
            getMetrics(res);
        }

        /**
         * The ImageView exists only for text layers and shows their frame animation.
         */
        public Img(int id, TextGif tg, Resources res, int type, Object characteristic) {
            this.id = id;
            this.tg = tg;
             this.iv = new ImageView(context);
             this.iv.setImageDrawable(tg.getAnimation());
            this.resourceType = type;
            this.firstLoad = true;
            this.characteristic = characteristic;
            flipX = flipY = false;
            filterPosition = 38;
            getMetrics(res);
        }

        /**
         * No bitmap yet; load(Resources) or load(String) decodes it from the resource id or the
         * path.
         */
        public Img(int id, String path, int resourceId,
                   Resources res, int type, Object characteristic) {
            this.id = id;
            this.path = path;
            this.resourceId = resourceId;
            this.resourceType = type;
            this.characteristic = characteristic;
            flipX = flipY = false;
            nativeBitmap = null;
            filterPosition = 38;
            getMetrics(res);
        }

        public boolean isFlipY() {
            return flipY;
        }

        public boolean isFlipX() {
            return flipX;
        }

        /**
         * Fits a 1080:1920 box inside the screen in its current orientation, e.g. portrait
         * 1080x2340 gives 1080x1920, and 1200x1920 gives height 1920 and width 1080.
         */
        private void getMetrics(Resources res) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            this.displayWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    Math.max(metrics.widthPixels, metrics.heightPixels): Math.min(metrics.widthPixels, metrics.heightPixels);
            this.displayHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);
            int height = (int)(displayWidth * (1920f / 1080f));
            if (displayHeight > height) {
                displayHeight = height;
            } else {
                displayWidth = (int)(displayHeight * (1080f / 1920f));
            }
        }

        /**
         * Decodes a sampled bitmap, with the target size rounded from the device factor, e.g.
         * scale 2.625 gives 657 pixels for resources and 328 for paths.
         */
        public void load(Resources res) {
            if (firstLoad) {
                getMetrics(res);
                if (resourceId > 0) {
                    b = ImageHelper.decodeSampledBitmapFromResource(res, resourceId, (int)(250 * scale + 0.5f),(int)(250 * scale + 0.5f));
                    if (path != null) b = ExifUtil.rotateBitmap(path, b);

                } else {
                    b = ImageHelper.decodeSampledBitmapFromResource(path, (int) (125 * scale + 0.5f), (int) (125 * scale + 0.5f), context);
                    if (path != null) b = ExifUtil.rotateBitmap(path, b);
                }
                nativeBitmap = b;

                drawable = new BitmapDrawable(getResources(), b);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                float x = myWidth / 2;
                float y = myHeight / 2;
                float scale = 1;

                if (firstInit) {
                    // grow until the image covers its grid cell, then shrink until it just fits
                    while (width * scale < imageWidth || height * scale < imageHeight) {
                        scale*=1.1;
                    }
                    // Example: a 400x300 photo for a 500x200 cell grows to 1.331 (532x399), then
                    // shrinks by 0.5% per step to about 1.248, ending near 499 wide and 374 high.
                    while (width * scale > imageWidth && height * scale >imageHeight) {
                        scale-=(scale * 0.005);
                    }
                }

                firstLoad = false;
                // Grid photos take the cell centre from lastX and lastY with the fitted scale and
                // no rotation; otherwise the stored last geometry or the area centre at scale 1 is
                // used.
                if (firstInit && lookAtLastValues)
                {
                    setPos(lastX, lastY, scale, scale, 0);
                    lookAtLastValues = false;
                }
                else if(lookAtLastValues){
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                }else {
                    setPos(x, y, scale, scale, 0);
                }
            }

        }

        /**
         * b and nativeBitmap are blank bitmaps the size of the first frame; the visible content is
         * the started AnimationDrawable.
         */
        public void load(TextGif tgGif) {

            if (firstLoad) {
                b=Bitmap.createBitmap(
                        tgGif.getBitmaps().get(0).getWidth(), tgGif.getBitmaps().get(0).getHeight(), Bitmap.Config.ARGB_8888
                );
                nativeBitmap=Bitmap.createBitmap(
                        tgGif.getBitmaps().get(0).getWidth(), tgGif.getBitmaps().get(0).getHeight(), Bitmap.Config.ARGB_8888
                );

                drawable = tgGif.getAnimation();
                iv.setImageDrawable(drawable);

                ((AnimationDrawable )drawable).start();

                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                float x = myWidth / 2;
                float y = myHeight / 2;
                float scale = 1;

                firstLoad = false;
                if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {
                    setPos(x, y, scale, scale, 0);
                }
            }
        }

        /**
         * For photos b is replaced and nativeBitmap keeps the bitmap given to the constructor.
         */
        public void load(Bitmap bmp) {
            if (firstLoad) {
                if(resourceType==TYPE_PHOTO) {
                    b = bmp;
                    // Portrait bitmaps are turned by 270 degrees so every photo ends up landscape.
                    if (b.getWidth() < b.getHeight()) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(270);
                        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                    }

                    drawable = new BitmapDrawable(getResources(), b);
                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();

                    float x = myWidth / 2;
                    float y = myHeight/ 2;
                    // Takes the larger of the two ratios so the photo covers the area, e.g.
                    // 800x600 on 1000x600 gives 1.25, drawn at 1000x750; setPos caps it at 4.
                    float scale = myWidth / width;
                    if (myHeight / height > scale)
                        scale = myHeight / height;

                    firstLoad = false;
                    if (lookAtLastValues) {
                        setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                        lookAtLastValues = false;
                    } else {
                        setPos(x, y, scale, scale, 0);
                    }
                }else{
                    b = bmp;
                    drawable = new BitmapDrawable(getResources(), b);
                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();

                    float x = myWidth / 2;
                    float y = myHeight / 2;
                    float scale = 1;

                    firstLoad = false;
                    if (lookAtLastValues) {
                        setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                        lookAtLastValues = false;
                    } else {
                        setPos(x, y, scale, scale, 0);
                    }
                }
            }
        }

        /**
         * Same rotation and cover scaling as the photo branch of load(Bitmap), but from a
         * full-size decode of the file.
         */
        public void load(String imagePath) {
            if (firstLoad) {
                b = BitmapFactory.decodeFile(imagePath);
                    if (b.getWidth() < b.getHeight()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(270);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
                nativeBitmap = b;
                drawable = new BitmapDrawable(getResources(), b);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
                float x = myWidth / 2;
                float y = myHeight / 2;
                float scale = myWidth / width;
                if (myHeight / height > scale)
                    scale = myHeight / height;
                firstLoad = false;
                if(lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues=false;
                }else{
                    setPos(x, y, scale, scale, 0);
                }
            }
        }

        /**
         * Recycles both bitmaps; the layer cannot be drawn again, and draw only logs while
         * drawable is null.
         */
        public void unload() {
            drawable = null;
            if (b != null) {
                b.recycle();
                b = null;
            }
            if (nativeBitmap != null) {
                nativeBitmap.recycle();
                nativeBitmap = null;
            }
            characteristic = null;
            System.gc();
        }

        /**
         * Drops the selection frame by showing a fresh copy of nativeBitmap.
         */
        public void hideSquere(){
            if (resourceType==TYPE_STICKER || resourceType==TYPE_TEXT) {
                b = Bitmap.createBitmap(nativeBitmap);
                drawable = new BitmapDrawable(getResources(), b);
            }
        }

        /**
         * In uniform mode the single scale is used for both axes.
         */
        public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) {
            float scaleX = (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale();
            float scaleY = (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale();
            return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(), scaleX, scaleY, newImgPosAndScale.getAngle());
        }

        /**
         * Half sizes use integer halving of width and height, e.g. width 200 at scale 5 is capped
         * to 4 and gives 400, so centre 500 spans 100 to 900.
         */
        public boolean setPos(float centerX, float centerY, float scaleX,float scaleY, float angle) {

            float w2 = width / 2 * (scaleX>4? 4 : scaleX);
            float h2 = height / 2 * (scaleY>4? 4 : scaleY);
            float newMinX = centerX - w2;
            float newMaxX = centerX + w2;
            float newMinY = centerY - h2;
            float newMaxY = centerY + h2;

            // Each placement also overwrites the shared last* values that the next load may reuse.
            lastX =  centerX;
            lastY = centerY;
            lastScaleX = scaleX;
            lastScaleY = scaleY;
            lastAngle = angle;

            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX>4? 4 : scaleX;
            this.scaleY = scaleY>4? 4 : scaleY;
            this.angle = angle;
            this.minX = newMinX;
            this.minY = newMinY;
            this.maxX = newMaxX;
            this.maxY = newMaxY;
            return true;
        }

        /**
         * Rotates the point back around the rectangle centre by the inverse of the layer's
         * rotation, so an unrotated bounds test is enough.
         */
        public boolean pointInRotatedRect(float[] point, RectF rect, float rotation) {
            Matrix hitMatrix = new Matrix();
            float[] p = Arrays.copyOf(point, 2);
            hitMatrix.setRotate(rotation, rect.centerX(), rect.centerY());
            Matrix mInverse = new Matrix();
            if (!hitMatrix.invert(mInverse)) //should never happen
                return false;
            mInverse.mapPoints(p);
            return inclusiveContains(rect, p[0], p[1]);
        }

        /**
         * Edges count as inside, unlike RectF.contains, which excludes the right and bottom edges.
         */
        public boolean inclusiveContains(RectF rect, float x, float y) {
            if (x > rect.right) return false;
            if (x < rect.left) return false;
            if (y > rect.bottom) return false;
            if (y < rect.top)   return false;
            return true;
        }


        /**
         * angle is kept in radians and turned into degrees for Matrix.
         */
        public boolean containsPoint(float x, float y) {
            float[] point = new float[]{x, y};
            return pointInRotatedRect(point, new RectF(minX, minY, maxX, maxY), (float)((angle * 180) / Math.PI));
        }

        /**
         * Any RuntimeException while drawing is swallowed, so that layer is skipped for this frame
         * and the others still draw.
         */
        public void draw(Canvas canvas) {
            if(drawable != null) {

                try {
                    canvas.save();
                    float cx= (maxX+minX)/2;
                    float cy= (maxY+minY)/2;
                    drawable.setBounds((int) minX, (int)minY, (int) maxX, (int) maxY);
                    canvas.translate(cx,cy);
                    canvas.rotate(angle * 180 / (float)Math.PI);
                    canvas.translate(-cx,-cy);
                    drawable.draw(canvas);
                    canvas.restore();
                } catch (RuntimeException e) {
                }
            }else{
                Log.v("testLog", "drawable null");
            }
        }

        /**
         * Same steps as draw; it is the pass onDraw uses for text layers.
         */
        public void drawText(Canvas canvas) {
            if(drawable != null) {

                try {
                    canvas.save();
                    float cx= (maxX+minX)/2;
                    float cy= (maxY+minY)/2;

                    drawable.setBounds((int) minX, (int)minY, (int) maxX, (int) maxY);
                    canvas.translate(cx,cy);
                    canvas.rotate(angle * 180 / (float)Math.PI);
                    canvas.translate(-cx,-cy);
                    drawable.draw(canvas);
                    canvas.restore();
                } catch (RuntimeException e) {
                }
            }else{
                Log.v("testLog", "drawable null");
            }
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }

        public float getMinX() {
            return minX;
        }

        public float getMaxX() {
            return maxX;
        }

        public float getMinY() {
            return minY;
        }

        public float getMaxY() {
            return maxY;
        }

        public void setImageDrawble(AnimationDrawable animationDrawable) {
        }

        public ImageView getIv() {
            return iv;
        }

        /**
         * Throws ClassCastException if characteristic holds anything but TextOptions.
         */
        public TextOptions getTo() {
            return (TextOptions) characteristic;
        }
    }

}
