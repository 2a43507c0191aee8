package app.quanonex.church.main.churchmemberlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.quanonex.church.signin.confirmaccount.ConfirmAccountViewImpl;

import com.google.firebase.messaging.FirebaseMessaging;

import g4.g_2;

import java.util.Objects;

import k6.m_2;
import k6.o;

import q4.u_2;
import q4.z_2;

import v8.k0_2;
import v8.v_2;

/**
 * Runs one of six unrelated jobs on the stored target, picked by the selector. Cases 0 and 1 call
 * static app handlers. Case 2 counts down a shared counter under a lock, case 3 hands the target
 * to a callback unless a flag is set, and case 4 calls m(). Case 5 runs Firebase Messaging
 * notification-delegation setup while a stored flag is unset, and any other selector logs a slow
 * intent and calls b() on its holder.
 */
public final /* synthetic */ class ChurchMemberListRunnable implements Runnable {
    public final /* synthetic */ int selector;
    public final /* synthetic */ Object target;

    public /* synthetic */ ChurchMemberListRunnable(Object object, int s) {
        this.selector = s;
        this.target = object;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                UnapprovedChurchMemberListPageViewHolder.triggerRefreshCallback((UnapprovedChurchMemberListPageViewHolder)this.target);
                break;
            case 1:
                ConfirmAccountViewImpl.openMailAppFromDialog((ConfirmAccountViewImpl)this.target);
                break;
            case 2:
                g_2 countdown = (g_2)this.target;
                // All reads and writes of countdown's fields happen while holding the monitor of
                // countdown.a. If countdown.l is already true, this run changes nothing.
                synchronized (countdown.a) {
                    if (countdown.l) {
                        break;
                    } else {
                        // Each run decrements k once. From 1 it reaches 0 and countdown.a() is
                        // called; from 0 it reaches -1 and an IllegalStateException is stored in m
                        // instead; from above 1 nothing more happens.
                        long remaining = countdown.k - 1;
                        countdown.k = remaining;
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                Exception exception = new IllegalStateException();
                                // Taking the same monitor again does not block, because Java
                                // monitors are reentrant for the thread that already holds them.
                                synchronized (countdown.a) {
                                    countdown.m = exception;
                                }
                            } else {
                                countdown.a();
                            }
                        }
                    }
                }
                break;
            case 3:
                u_2 requester = (u_2)this.target;
                // When e0 is true the run does nothing. Otherwise J must be non-null, or
                // requireNonNull throws NullPointerException before the callback receives the
                // requester.
                if (requester.e0) {
                    break;
                } else {
                    z_2.a_2 callback = requester.J;
                    Objects.requireNonNull(callback);
                    callback.a(requester);
                    break;
                }
            case 4:
                com.google.android.exoplayer2.ui.b_2 uiView = (com.google.android.exoplayer2.ui.b_2)this.target;
                int ignored = com.google.android.exoplayer2.ui.b_2.y0;
                uiView.m();
                break;
            case 5:
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging)this.target;
                Context context = firebaseMessaging.d;
                Context applicationContext = context.getApplicationContext();
                if (applicationContext == null) {
                    applicationContext = context;
                }
                SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("com.google.firebase.messaging", 0);
                // The setup runs only while proxy_notification_initialized is false in the
                // com.google.firebase.messaging preferences; otherwise the case ends at once.
                if (!sharedPreferences.getBoolean("proxy_notification_initialized", false)) {
                    // The flag stays true unless the manifest meta-data holds the delegation key.
                    // A null package manager, null application info or a NameNotFoundException
                    // also leaves it true.
                    boolean booleanValue = true;
                    try {
                        Context applicationContext2 = context.getApplicationContext();
                        PackageManager packageManager = applicationContext2.getPackageManager();
                        if (packageManager != null) {
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationContext2.getPackageName(), PackageManager.GET_META_DATA);
                            if (applicationInfo != null) {
                                Bundle bundle = applicationInfo.metaData;
                                if (bundle != null && bundle.containsKey("firebase_messaging_notification_delegation_enabled")) {
                                    booleanValue = applicationInfo.metaData.getBoolean("firebase_messaging_notification_delegation_enabled");
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        booleanValue = true;
                    }
                    int sdkVersion = Build.VERSION.SDK_INT;
                    // Below API level 29 the case ends after o.e(null). From 29 on, a new m_2 is
                    // made and v_2 runs directly on this thread with the context, the flag and
                    // that object.
                    if (sdkVersion < 29) {
                        o.e(null);
                        break;
                    } else {
                        m_2 task = new m_2();
                        new v_2(context, booleanValue, task).run();
                        break;
                    }
                }
                break;
            default:
                k0_2.a_2 intentHolder = (k0_2.a_2)this.target;
                Objects.requireNonNull(intentHolder);
                // The warning includes the held intent's action, and b() is then called on the
                // holder.
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + intentHolder.a.getAction() + " Releasing WakeLock.");
                intentHolder.b();
                break;
        }
    }
}
