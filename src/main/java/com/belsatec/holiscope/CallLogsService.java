package com.belsatec.holiscope;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import io.realm.Realm;

public class CallLogsService extends IntentService {

    Realm realm;

    /**
     * IntentService handles queued intents one at a time on a worker thread named after this
     * class.
     */
    public CallLogsService(){
        super(CallLogsService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
    }
}
