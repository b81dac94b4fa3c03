package com.jalrorex.eltohamy;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The options menu of the launcher and the player screens: the settings and the app's store page.
 */
public abstract class MenuActivity extends Activity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_rate) {
            new Googleplay_1612735722_ed6052935f().runIntent(this);
            return true;
        }
        // Other items go to Activity's default handling.
        return super.onOptionsItemSelected(item);
    }
}
