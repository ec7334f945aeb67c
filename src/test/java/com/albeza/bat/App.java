package com.albeza.bat;

import android.app.Application;

import com.android.vending.billing.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the launcher activity as Android does, and reads what a stand-in logged. */
final class App {
    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates, starts and resumes the launcher activity with the store installed. */
    static ActivityController<Activity> start() {
        BillingService.install(application());
        return Robolectric.buildActivity(Activity.class).setup();
    }

    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }
}
