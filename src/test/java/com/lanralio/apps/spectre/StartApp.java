/*
 * Drives the app from its launcher intent to the first screen that stays open, then reports on
 * that screen. Each activity is built and set up from its intent, and while the shown one is
 * finishing, the next intent it started is built in its place. The final screen's view tree is
 * walked for texts that are shown, and its decor view is drawn into a bitmap written as a PNG. The
 * test then passes only when that screen is AccountActivity.
 */
package com.lanralio.apps.spectre;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanralio.apps.spectre.activities.AccountActivity;
import com.lanralio.apps.spectre.standin.StandInWatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: launches the manifest's launcher activity as a phone's launcher
 * does, with the stand-in watch in range, follows the screens it opens, prints the activity that
 * shows and its visible texts, and saves the screen to target/start.png. On a fresh install that
 * is the first-run profile screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void launcherShowsTheFirstRunProfileScreen() throws Exception {
        // Installed before any activity is built, so the watch is already in range when the
        // launcher activity is set up.
        StandInWatch.install("MEC-StandIn", "C0:FF:EE:00:00:01");
        // The start comes from the package manager, so it is whichever activity the manifest marks
        // as launcher, not a class named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = start(launch);
        // The next intent is popped before isFinishing is checked, so the loop ends at the first
        // screen that stays open or starts nothing. For example, MainActivity finishing and
        // starting AccountActivity leaves AccountActivity shown.
        for (Intent next; (next = shadowOf(shown).getNextStartedActivity()) != null && shown.isFinishing(); ) {
            shown = start(next);
        }
        System.out.println("Showing: " + shown.getClass().getName());
        List<String> texts = new ArrayList<>();
        visibleTexts(shown.getWindow().getDecorView(), texts);
        for (String text : texts) System.out.println("  " + text);
        View screen = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. With the w360dp-h640dp-xhdpi qualifier
        // at 2x density, a decor view filling the screen gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening the file throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
        // The assertion comes last, so the texts and the picture are produced even when another
        // screen shows.
        assertEquals(AccountActivity.class, shown.getClass());
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        // The class is loaded by name from the intent's explicit component; an intent without a
        // component throws a NullPointerException here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume, so redirects made in those callbacks are recorded
        // before the loop checks them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void visibleTexts(View view, List<String> texts) {
        // A view that is not shown ends the walk of its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Non-empty text is added as it is. An empty field adds its hint in brackets, so an
            // empty field hinted Name gives [Name], and one with no hint adds nothing.
            if (text.getText().length() > 0) texts.add(text.getText().toString());
            else if (text.getHint() != null) texts.add("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
