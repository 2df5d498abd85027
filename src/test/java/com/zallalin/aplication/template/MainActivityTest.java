/*
 * Checks the start screen's grid of faces and its opening of the editor, and the privacy screen's
 * text, link and back behaviour. It also holds idle(), which KeyboardActivityTest imports.
 */
package com.zallalin.aplication.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.zallalin.aplication.template.Helpers.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Five passes over the main looper give work posted by earlier tasks a chance to run before
     * assertions.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startShowsEveryFaceAndOpensTheEditorWithTheTappedOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Three fonts are expected in Constants as soon as the start screen is set up.
        assertEquals(3, Constants.getInstance().getFonts().size());
        RecyclerView grid = main.findViewById(R.id.recyclerMain);
        assertEquals(MainActivity.FACES, grid.getAdapter().getItemCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertNotNull(((GifImageView) grid.getChildAt(i).findViewById(R.id.gifItem)).getDrawable());
        }
        // The number of laid-out children must equal FACES, so every face is on screen at once.
        // Because nothing scrolled, child index 2 is also adapter position 2.
        assertEquals(MainActivity.FACES, grid.getChildCount());

        grid.getChildAt(2).findViewById(R.id.gifItem).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        // The tapped face's position is handed over through the static EditorActivity.resIDmain,
        // not through the intent.
        assertEquals(2, EditorActivity.resIDmain);
    }

    @Test
    public void privacyShowsTheTextAndLinkAndClosesOnBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.privacy).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The privacy screen is built from the intent the button started, as the user would reach
        // it.
        ActivityController<PrivacyPolicyActivity> c = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup();
        TextView body = c.get().findViewById(R.id.txtPrivacyPolicyBody);
        TextView link = c.get().findViewById(R.id.txtPrivacyPolicyLink);
        assertTrue(body.getText().length() > 0);
        // The link text must hold exactly one URLSpan, so it is clickable.
        assertEquals(1, ((Spannable) link.getText()).getSpans(0, link.length(), URLSpan.class).length);
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }
}
