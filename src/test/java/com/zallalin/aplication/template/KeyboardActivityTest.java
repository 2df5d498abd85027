/*
 * Drives the text screen as a user would. It opens the screen through the editor's text button,
 * types into the hidden field, picks a font, colour and opacity, starts the animation and
 * confirms. State shared with the app is checked directly: the static Constants.CURRENT_TEXT and
 * CURRENT_FONT, KeyboardActivity.tg and MainActivity.counter, plus the "FONT" and "Start"
 * preference files. After each action, idle() runs the main looper's posted work so that
 * assertions see its effects.
 */
package com.zallalin.aplication.template;

import static com.zallalin.aplication.template.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zallalin.aplication.template.Helpers.Constants;
import com.zallalin.aplication.template.MyComponents.MyTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {

    /**
     * Both fields are set again in open() before every test, from a freshly opened editor.
     */
    KeyboardActivity keys;
    MyTextView text;

    /** Opens the text screen from the editor's text button, as the user does. */
    static ActivityController<KeyboardActivity> openFromEditor(EditorActivity editor) {
        // Robolectric records the started intent instead of launching it. The activity is then
        // built from that same intent, so it receives whatever the editor put there. setup() takes
        // it through create, start and resume.
        editor.findViewById(R.id.text).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(KeyboardActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<KeyboardActivity> c = Robolectric.buildActivity(KeyboardActivity.class, intent).setup();
        idle();
        return c;
    }

    /**
     * Text goes into the hidden EditText (hidenEdit), not the visible MyTextView. The test then
     * expects the activity to mirror it into editText and Constants.CURRENT_TEXT.
     */
    static void type(KeyboardActivity keys, String s) {
        ((EditText) keys.findViewById(R.id.hidenEdit)).setText(s);
        idle();
    }

    @Before
    public void open() throws Exception {
        keys = openFromEditor(EditorActivityTest.openEditor()).get();
        text = keys.findViewById(R.id.editText);
    }

    /**
     * A RecyclerView only binds rows near the screen, and findViewHolderForAdapterPosition gives
     * null for unbound ones. Scrolling first keeps a far position such as 49 of 222 from failing.
     */
    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void typeStyleAnimateAndConfirm() {
        type(keys, "Hi there");
        assertEquals("Hi there", text.getText().toString());
        assertEquals("Hi there", Constants.CURRENT_TEXT);

        assertEquals(-1, keys.getSharedPreferences("FONT", Context.MODE_PRIVATE).getInt("CHECK_F", 0));
        Typeface before = text.getTypeface();
        keys.findViewById(R.id.textFont).performClick();
        RecyclerView list = keys.findViewById(R.id.textRecycler);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 1 of the three fonts is expected to be DejaVuSerif.ttf, and the typeface of the text
        // must change.
        item(list, 1).findViewById(R.id.fontTextView).performClick();
        idle();
        assertEquals("DejaVuSerif.ttf", Constants.CURRENT_FONT);
        assertNotEquals(before, text.getTypeface());
        assertEquals(1, keys.getSharedPreferences("FONT", Context.MODE_PRIVATE).getInt("CHECK_F", -1));

        // The same textRecycler list is reused for colours, now with 222 swatches. The expected
        // colour comes from generateColors() at the same index, 49.
        keys.findViewById(R.id.textColor).performClick();
        idle();
        assertEquals(222, list.getAdapter().getItemCount());
        int color = keys.generateColors().get(49);
        View swatch = item(list, 49);
        swatch.findViewById(R.id.imgQueue).performClick();
        idle();
        assertEquals(color, text.getCurrentTextColor());
        // The row is fetched again after the click, because the old holder may have been rebound.
        assertEquals(View.VISIBLE, item(list, 49).findViewById(R.id.imgCheckDialog).getVisibility());
        ((SeekBar) keys.findViewById(R.id.opacitySeek)).setProgress(50);
        // Opacity changes only the alpha. At progress 50 it is expected to be 127, with the
        // swatch's red, green and blue kept.
        assertEquals(Color.argb(127, Color.red(color), Color.green(color), Color.blue(color)), text.getCurrentTextColor());

        keys.findViewById(R.id.animate).performClick();
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) keys.findViewById(R.id.imageForGif)).getDrawable();
        assertEquals(EditorActivity.noGifs, anim.getNumberOfFrames());
        assertTrue(anim.isRunning());

        // Confirming must return RESULT_OK and render noGifs frames, each the size of the text
        // view. Frames 0 and 1 differing shows that the animation is baked into the output.
        keys.findViewById(R.id.newKey).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(keys).getResultCode());
        assertTrue(keys.isFinishing());
        assertEquals(EditorActivity.noGifs, KeyboardActivity.tg.getBitmaps().size());
        Bitmap f0 = KeyboardActivity.tg.getBitmaps().get(0), f1 = KeyboardActivity.tg.getBitmaps().get(1);
        assertEquals(text.getWidth(), f0.getWidth());
        assertEquals(text.getHeight(), f0.getHeight());
        assertFalse(f0.sameAs(f1));
    }

    @Test
    public void confirmWithNoTextCancelsAndRendersNothing() {
        // tg is static, so it is cleared first. That way the null at the end proves this test
        // rendered nothing, rather than showing what an earlier test left behind.
        KeyboardActivity.tg = null;
        keys.findViewById(R.id.newKey).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(keys).getResultCode());
        assertTrue(keys.isFinishing());
        assertNull(KeyboardActivity.tg);
    }

    @Test
    public void ratePromptOpensAtTheTopAndYesIsRemembered() {
        // Setting counter to countTop makes the next counted action, the font button, open the
        // rate dialog, after which the counter is back at 0.
        MainActivity.counter = MainActivity.countTop;
        keys.findViewById(R.id.textFont).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(0, MainActivity.counter);
        // Yes stores RATED_SP and shows a toast but leaves the dialog open. Only No closes it.
        dialog.findViewById(R.id.dialog_button_yes).performClick();
        assertTrue(keys.getSharedPreferences("Start", Context.MODE_PRIVATE).getBoolean("RATED_SP", false));
        assertEquals("Rate not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_button_no).performClick();
        assertFalse(dialog.isShowing());
    }
}
