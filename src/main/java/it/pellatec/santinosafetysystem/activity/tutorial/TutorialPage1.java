/*
 * Shows the first tutorial screen full-screen, hides the status bar again each time the screen
 * returns, and has an options menu whose settings item is consumed without further action.
 */
package it.pellatec.santinosafetysystem.activity.tutorial;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.utils.Helper;

public class TutorialPage1 extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_page1);
        // The flag is set after the layout is attached and applies to this window only, so the
        // content is laid out over the space the status bar used.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just on creation, so the status bar is
        // hidden again after the activity resumes.
        Helper.hideStatusBar(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tutorial_page1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true marks the settings item as handled, so the superclass is not asked
            // and nothing else happens for it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
