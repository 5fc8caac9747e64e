/*
 * Lets the user rename a Marker received under the "marker" intent extra and hands it back to the
 * caller. A non-empty saved language preference replaces the base context before anything else
 * runs. The name field starts with the marker's name. Pressing Enter or the save button writes the
 * field text into the marker, returns it as a RESULT_OK result under the same "marker" key and
 * closes the screen. The clear icon only empties the field, and the home arrow closes the screen
 * without setting a result.
 */
package com.beldario.appid1849.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.MyContextWrapper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.objects.Marker;
import com.beldario.appid1849.theme.BackgroundColorProvider;

public class EditPointActivity extends AppCompatActivity {

    /**
     * Read in onCreate before applyActionBarStyle runs, which paints the toolbar background with
     * it.
     */
    private int themeColor;
    private EditText nameField;

    /**
     * Stays null when no intent or no "marker" extra arrives; saveMarker then returns a null
     * extra.
     */
    private Marker marker = null;

    @Override
    protected void attachBaseContext(Context base) {
        String lang = new MyPreferencesManager(base).loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            // MyContextWrapper.wrap gets the stored language and supplies the context the
            // framework attaches.
            super.attachBaseContext(MyContextWrapper.wrap(base, lang));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_point);
        themeColor = new BackgroundColorProvider(this).getColor();
        setSupportActionBar((Toolbar) findViewById(R.id.edit_point_toolbar));

        Intent intent = getIntent();
        if (intent != null) {
            // Casting back from Serializable requires the caller to have put a Marker under this
            // key.
            marker = (Marker) intent.getSerializableExtra("marker");
        }
        nameField = (EditText) findViewById(R.id.edit_point_name);
        nameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Enter event saves and is consumed, so the field never receives
                // that Enter. The matching key-up and all other keys return false and keep their
                // default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            saveMarker();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        if (marker != null) {
            // This is set before the cursor is moved, so the cursor lands at the end of the
            // existing name.
            nameField.setText(marker.getName());
        }
        // The cursor is placed at the end of the marker name.
        nameField.setSelection(nameField.getText().length());
        ImageView clearButton = (ImageView) findViewById(R.id.edit_point_close);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameField.setText("");
            }
        });
        Button saveButton = (Button) findViewById(R.id.edit_point_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMarker();
            }
        });

        showBackButton();
        applyActionBarStyle();
    }

    /**
     * The marker object is renamed in place and then attached to the result. With no marker, the
     * text is discarded and null is attached instead.
     */
    private void saveMarker() {
        Intent resultIntent = new Intent();
        if (marker != null) {
            marker.setName(nameField.getText().toString());
        }
        resultIntent.putExtra("marker", marker);
        // The result must be set before finish() so the caller receives it.
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void showBackButton() {
        ActionBar actionBar = getSupportActionBar();
        // The arrow icon is only set when the action bar reports a non-null getThemedContext().
        if (actionBar != null && actionBar.getThemedContext() != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    private void applyActionBarStyle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // This shows the up arrow that onOptionsItemSelected handles as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(themeColor));
            actionBar.setTitle("");
            actionBar.setElevation(0.0f);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // No result is set here, so the caller gets the default cancelled result and the
            // marker keeps its name.
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
