/*
 * Runs once when the app process starts: it sets up the session store, turns on beacon SDK debug
 * logging, starts the SDK and then Parse, and holds a shared static list of Parse objects.
 */
package com.dalvetix.hajj;

import android.app.Application;

import com.dalvetix.hajj.helper.SessionManager;
import com.dalvetix.sdk.CBManager;
import com.dalvetix.sdk.Logger;
import com.parse.Parse;
import com.parse.ParseObject;

import java.util.List;

public class Hajj extends Application {

    /**
     * MainActivity.onCreate builds its pilgrim map from this list, so it must be filled before
     * that activity starts.
     */
    public static List<ParseObject> localDataObject;
    @Override
    public void onCreate() {
        super.onCreate();

        SessionManager.initialize(this);

        Logger.enableDebugLogging();
        CBManager.initialize(this);

        Parse.initialize(this);
    }
}
