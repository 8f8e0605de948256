/*
 * The launcher. With no officer logged in it shows the login form; once there is one, it loads
 * that officer's pilgrims into Hajj.localDataObject and opens MainActivity.
 */
package com.dalvetix.hajj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvetix.hajj.Hajj;
import com.dalvetix.hajj.R;
import com.dalvetix.hajj.helper.Data;
import com.dalvetix.hajj.helper.UIUtils;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

/**
 * Made visible only when there is no current user or a step has failed, so the officer can try
 * again. The same view is hidden while a login or a pilgrim load is running.
 */
public class SplashActivity extends AppCompatActivity {

    private View loginForm;
    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        loginForm = findViewById(R.id.loginForm);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);

        // A Parse session kept from an earlier login skips the form and goes straight to loading.
        // This is the same path a successful login takes.
        if (ParseUser.getCurrentUser() != null) {
            loadPilgrims();
        } else {
            loginForm.setVisibility(View.VISIBLE);
        }
    }

    public void onLoginClicked(View view) {
        // Hiding the form first keeps it from being submitted again while the background login
        // runs.
        loginForm.setVisibility(View.INVISIBLE);
        ParseUser.logInInBackground(username.getText().toString(), password.getText().toString(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // On failure the Parse message is toasted and the form comes back with what was
                // typed. On success control joins the cached-session path through loadPilgrims.
                if (e != null) {
                    Toast.makeText(SplashActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    loginForm.setVisibility(View.VISIBLE);
                } else {
                    loadPilgrims();
                }
            }
        });
    }

    /**
     * If loading fails, the form is shown even to an officer who is already logged in. They can
     * then log in again to retry.
     */
    private void loadPilgrims() {
        Data.initialize(new Data.DataCallback<List<ParseObject>>() {
            @Override
            public void done(ParseException e, List<ParseObject> result) {
                if (e != null) {
                    Toast.makeText(SplashActivity.this, "Error loading pilgrims, cause : " + e.getMessage(), Toast.LENGTH_LONG).show();
                    loginForm.setVisibility(View.VISIBLE);
                } else {
                    // Stored before MainActivity is opened, so the pilgrim list is already in
                    // place when the next screen reads it.
                    Hajj.localDataObject = result;
                    UIUtils.openNextAndCloseActivity(SplashActivity.this, new Intent(SplashActivity.this, MainActivity.class));
                }
            }
        });
    }
}
