/*
 * Launches MainActivity through ReadingPage and checks the shell around the reading screen. It
 * checks that the ReadingSpeech plugin is registered and answers an "available" call with a
 * success flag and an available field. It checks that the window keeps the screen on and uses
 * light status bars. It checks that the content view takes its padding from applied system bar and
 * display cutout insets.
 */
package es.calmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
    @Test
    public void startsWithTheReadingSpeechPluginAndAFullScreenReadingView() {
        ReadingPage page = new ReadingPage();
        MainActivity activity = page.activity;

        assertNotNull(activity.getBridge().getPlugin("ReadingSpeech"));
        JSONObject answer = page.answer(page.send("available", "{}"));
        assertTrue(answer.optBoolean("success"));
        assertTrue(answer.optJSONObject("data").has("available"));

        // FLAG_KEEP_SCREEN_ON is one bit of the window's flags mask, so any nonzero AND means it
        // is set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Masking keeps only the light status bar bit, so other appearance bits such as light
        // navigation bars do not change the result.
        assertEquals(
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            activity.getWindow().getInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        );

        View content = activity.findViewById(android.R.id.content);
        // Bars give top 24 and bottom 48, and the cutout gives left 32. The expected padding of
        // 32, 24, 0, 48 takes each side from whichever inset type is nonzero there.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(32, 0, 0, 0))
            .build());
        assertEquals(32, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(0, content.getPaddingRight());
        assertEquals(48, content.getPaddingBottom());
    }
}
