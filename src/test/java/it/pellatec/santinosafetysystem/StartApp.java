/*
 * Launches MainActivity under native graphics, so its views draw real pixels, and saves its decor
 * view as a PNG. It then builds the tutorial activity from the very intent MainActivity started,
 * so the tutorial gets the same extras, and saves that screen too.
 */
package it.pellatec.santinosafetysystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import it.pellatec.santinosafetysystem.activity.MainActivity;
import it.pellatec.santinosafetysystem.activity.tutorial.TutorialActivityFragment;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric, as the launcher does, and writes what it shows to
 * target/main.png and, as at first use, the tutorial to target/tutorial.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // The launcher action and category give the activity the same start intent as a tap on its
        // home-screen icon.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        write(main, "target/main.png");
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        write(Robolectric.buildActivity(TutorialActivityFragment.class, tutorial).setup().get(), "target/tutorial.png");
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void write(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a view that has not been laid out has
        // zero width or height, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
