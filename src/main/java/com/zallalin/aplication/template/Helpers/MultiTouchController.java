/*
 * Drives drag, pinch-scale and twist gestures for an object of a generic type through the
 * MultiTouchObjectCanvas callbacks. On the first finger down it asks the canvas for the object at
 * that point. Whenever the set of fingers changes, it re-anchors, saving the touch state and the
 * object's position and scale. Each move then computes the new position, scale and angle from that
 * anchor plus the change since, and hands them back to the canvas. Between events it holds only
 * the selected object and the anchor.
 */
package com.zallalin.aplication.template.Helpers;

import android.view.MotionEvent;

/**
 * Turns touches into moves of the object under the first finger: one finger drags it, two fingers
 * also scale it by their change of distance and turn it by their change of angle.
 */
public class MultiTouchController<T> {

    private MultiTouchObjectCanvas<T> canvas;
    /**
     * current is rewritten from every event; start is its copy at the last anchor.
     */
    private PointInfo current = new PointInfo();
    private PointInfo start = new PointInfo();
    /**
     * startPos is the object's state at the anchor; newPos is refilled on each move.
     */
    private PositionAndScale startPos = new PositionAndScale();
    private PositionAndScale newPos = new PositionAndScale();
    private T selected;

    public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
        this.canvas = canvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        current.set(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected = canvas.getDraggableObjectAtPoint(current);
                if (selected == null) {
                    // The stream is still claimed, but with selected null every later event is
                    // ignored until the next down.
                    canvas.nothingSelected();
                    return true;
                }
                canvas.selectObject(selected, current);
                anchor();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (selected != null) {
                    // A finger that lifts still counts in this event, so the anchor is taken from
                    // the fingers that stay.
                    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                        // Re-read without the lifting finger's index so the anchor uses only the
                        // fingers that stay down.
                        current.set(event, event.getActionIndex());
                    }
                    // Re-anchoring when the finger count changes keeps the object from jumping,
                    // since the distance and centre of the new finger set differ from the old
                    // ones.
                    anchor();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected != null) {
                    float scale = startPos.scale, scaleX = startPos.scaleX, scaleY = startPos.scaleY, angle = startPos.angle;
                    // Both ends must have two fingers and a non-zero start distance, which also
                    // keeps the ratio from dividing by zero.
                    if (current.multiTouch && start.multiTouch && start.diameter > 0) {
                        // Fingers that go from 100 to 150 pixels apart give 1.5, so a start scale
                        // of 2 becomes 3.
                        float ratio = current.diameter / start.diameter;
                        if (startPos.updateScale) {
                            scale *= ratio;
                        }
                        if (startPos.updateScaleXY) {
                            scaleX *= ratio;
                            scaleY *= ratio;
                        }
                        if (startPos.updateAngle) {
                            // The turn since the anchor is added: a start angle of 0.2 with
                            // fingers turning from 0 to 0.5 gives 0.7.
                            angle += current.angle - start.angle;
                        }
                    }
                    // The object moves by the centre's shift: xOff 200 with the centre moving from
                    // 300 to 340 gives 240.
                    newPos.set(startPos.xOff + current.x - start.x, startPos.yOff + current.y - start.y,
                            startPos.updateScale, scale, startPos.updateScaleXY, scaleX, scaleY, startPos.updateAngle, angle);
                    canvas.setPositionAndScale(selected, newPos, current);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the stream drops the selection, so moves are ignored until the next down
                // picks an object.
                selected = null;
                break;
        }
        return true;
    }

    private void anchor() {
        start.set(current);
        canvas.getPositionAndScale(selected, startPos);
    }

    public interface MultiTouchObjectCanvas<T> {
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        void selectObject(T obj, PointInfo touchPoint);

        void nothingSelected();
    }

    /**
     * The touch centre, and with two fingers their distance and angle in radians.
     */
    public static class PointInfo {
        private float x, y, diameter, angle;
        private boolean multiTouch;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void set(PointInfo other) {
            x = other.x;
            y = other.y;
            diameter = other.diameter;
            angle = other.angle;
            multiTouch = other.multiTouch;
        }

        void set(MotionEvent event) {
            set(event, -1);
        }

        /** Reads the first two fingers other than the one at index skip. */
        void set(MotionEvent event, int skip) {
            // Skip -1 gives fingers 0 and 1, skip 0 gives 1 and 2, skip 1 gives 0 and 2, and skip
            // 2 gives 0 and 1.
            int first = skip == 0 ? 1 : 0;
            int second = first + 1 == skip ? first + 2 : first + 1;
            // With two pointers and skip 0, second is 2, so only one finger remains and multiTouch
            // is false.
            multiTouch = event.getPointerCount() > second;
            x = event.getX(first);
            y = event.getY(first);
            // With one finger, diameter and angle keep their last values; ACTION_MOVE checks
            // multiTouch before using them.
            if (multiTouch) {
                float dx = event.getX(second) - x, dy = event.getY(second) - y;
                // The centre becomes the midpoint between the two fingers.
                x += dx / 2;
                y += dy / 2;
                diameter = (float) Math.hypot(dx, dy);
                // atan2 gives the angle from the first finger to the second, in radians between -π
                // and π.
                angle = (float) Math.atan2(dy, dx);
            }
        }
    }

    /**
     * An object's centre, scale and angle in radians, with flags for which of them a gesture may
     * change.
     */
    public static class PositionAndScale {
        private float xOff, yOff, scale, scaleX, scaleY, angle;
        /**
         * The flags come from the canvas in getPositionAndScale and are passed through unchanged
         * into newPos.
         */
        private boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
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
    }
}
