/*
 * Asks a remote server whether the running app's installed version must or may be updated, then
 * shows an update dialog or moves on. setOnForceUpdateListener starts the check. It builds a check
 * URL from the package name and version name, uses a cached reply while that reply is still fresh,
 * and otherwise fetches one on an AsyncTask whose result comes back on the main thread. Both paths
 * end in showAlertForceUpdate, which sends the user to the store, to the activity class given at
 * construction, or to the listener.
 */
package com.elvetor.android.forceupdatesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Http;
import unnamed.Network;

public class ForceUpdateSdk {
    private Activity mActivity;
    private OnUpdateCallback mListener;
    private String appPackageName;
    private String mURL;
    private Class mClass;

    /**
     * Holds fetched replies as JSON strings keyed by the full check URL, so each package and
     * version pair has its own entry.
     */
    private SharedPreferences CACHE;

    /**
     * mClass may be null, in which case outcomes that would open that activity go to the listener
     * instead.
     */
    public ForceUpdateSdk(Activity activity, Class<?> mClass) {
        this.mClass = mClass;
        this.mActivity = activity;
        this.CACHE = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Setting the listener also runs the whole check, and the listener is stored first because
     * every path below may call it.
     */
    public void setOnForceUpdateListener(OnUpdateCallback listener) {
        this.mListener = listener;
        this.appPackageName = this.mActivity.getPackageName();

        if (Network.isConnected(this.mActivity)) {
            try {
                // If this lookup or anything else in the try block throws, the exception is only
                // printed and the listener is not called.
                PackageInfo packageInfo = this.mActivity.getPackageManager().getPackageInfo(this.appPackageName, 0);

                // The server base comes from the forceupdatesdk.server system property and falls
                // back to the default shown.
                this.mURL = System.getProperty("forceupdatesdk.server", "https://updates.example") + "/accessblocking/check.php?id=" +
                        this.appPackageName + "&version=" + packageInfo.versionName + "&os=android";

                // Check if data is already in cache
                JSONObject cachedData = this.getDataFromCache(this.mURL);
                // A cache hit skips the network and builds the dialog synchronously on the calling
                // thread.
                if (cachedData != null) {
                    this.showAlertForceUpdate(cachedData);
                } else {
                    // Data is not in cache, fetch it
                    new VersionCheckTask().execute(this.mURL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When Network.isConnected returns false, no request is made and the listener gets a
            // failure. The listener must be non-null.
            this.mListener.onCallbackFailure("Error : No internet connection.");
        }
    }

    /**
     * Returns the stored reply only while its timestamp field has not passed, and null otherwise.
     * The empty-string default means no entry exists for the key.
     */
    public JSONObject getDataFromCache(String cacheKey) {
        JSONObject cachedData = null;
        String cachedDataString = this.CACHE.getString(cacheKey, "");

        if (!cachedDataString.equals("")) {
            try {
                cachedData = new JSONObject(cachedDataString);

                // Lets see if cache is expired
                long cacheTimestamp = Long.parseLong(cachedData.getString("timestamp"));
                // The timestamp is read in seconds. With a stored value of 1700 and a current
                // value of 1701, the entry counts as expired.
                long currentTimestamp = System.currentTimeMillis() / 1000;

                // Cache has expired, set it to null
                if (cacheTimestamp < currentTimestamp) {
                    cachedData = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cachedData;
    }


    /**
     * Picks the outcome from the forceUpdate field: yes, optional, or anything else.
     */
    private void showAlertForceUpdate(JSONObject jsonObject) {
        String forceUpdate = "";
        String alertMessage = "Version Update Available";

        try {
            // A status other than 200, or a JSON error, leaves forceUpdate empty, which falls
            // through to the default branch.
            int statusCode = jsonObject.getInt("statusCode");
            if (statusCode == 200) {
                forceUpdate = jsonObject.getString("forceUpdate");
                alertMessage = "Version: " + jsonObject.getString("softwareVersion")
                        + "\n\nWhat's new:\n" + jsonObject.getString("recentChange")
                        + "\nPublished: " + jsonObject.getString("datePublished");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (forceUpdate) {
            case "yes":
            case "optional":
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("Update Available");
                builder.setMessage(alertMessage);
                // The dialog is not cancelable, so the back key or a tap outside cannot dismiss
                // it. A button must be chosen.
                builder.setCancelable(false);
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Launch Google Play on the device
                        if (mActivity.getPackageManager().getLaunchIntentForPackage(appPackageName) == null)
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        else
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        // The current activity is closed after the store page is opened.
                        mActivity.finish();
                    }
                });

                // Display update only
                if (forceUpdate.equals("yes")) {
                    // With yes, only the Update button exists, so the user cannot continue in the
                    // app.
                    builder.show();
                } else {
                    // Optional. Display update later button
                    builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mClass != null) {
                                // Continue to the given activity
                                mActivity.startActivity(new Intent(mActivity, mClass));
                                mActivity.finish();
                            } else {
                                mListener.onCallbackLater();
                            }
                        }
                    }).show();
                }
                break;
            // Covers no update, unrecognised values, and replies that failed to parse.
            default:
                if (mClass != null) {
                    // Continue to the given activity
                    mActivity.startActivity(new Intent(mActivity, mClass));
                    mActivity.finish();
                } else {
                    mListener.onCallbackUpdateAlready();
                }
        }
    }

    /**
     * Inner, non-static task that reads the outer instance's mURL, CACHE and mListener.
     */
    class VersionCheckTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... urls) {
            // Fetch data from the URL
            return Http.getJson(urls[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Handle the result
            if (result != null) {
                try {
                    int status = result.getInt("statusCode");
                    // Only replies with status 200 are cached, so a failed check is fetched again
                    // next time.
                    if (status == 200) {
                        // Store the fetched data into cache
                        CACHE.edit().putString(mURL, result.toString()).apply();
                        showAlertForceUpdate(result);
                    } else {
                        mListener.onCallbackFailure(result.getString("statusDescription"));
                    }
                } catch (JSONException e) {
                    // On a JSON error, no listener method is called.
                    e.printStackTrace();
                }
            } else {
                mListener.onCallbackFailure("Error : No response from server.");
            }
        }
    }

    /**
     * Failure covers no connection, an empty response, and a non-200 status. UpdateAlready and
     * Later are used only when no target class was given.
     */
    public interface OnUpdateCallback {
        void onCallbackFailure(String message);

        void onCallbackUpdateAlready();

        void onCallbackLater();
    }
}
