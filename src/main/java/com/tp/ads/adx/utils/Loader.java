/*
 * Fetches a text body from a configurable address and hands it to a listener.
 * getVerificationScript reads the address and passes it to downloadUrlToString. That method does
 * the read inside a task submitted to TPTaskManager. It reports onSuccess with the body, or
 * onFailed when the body is empty or any Throwable is caught. With a null listener the read still
 * happens, but nothing is reported or logged.
 */
package com.tp.ads.adx.utils;

import android.util.Log;

import com.tradplus.ads.base.common.TPTaskManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class Loader {

    private void downloadUrlToString(final String urlToDownload, final OnVerificationScriptListener onVerificationScriptListener) {
        TPTaskManager.getInstance().runNormalTask(new Runnable() {
            @Override
            public void run() {
                // The stream is closed when the task ends, whether it read the body or failed.
                try (InputStream inputStream = new URL(urlToDownload).openStream()) {
                    // No charset is passed to the reader, so bytes are decoded with the platform
                    // default charset.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuffer stringBuffer = new StringBuffer();
                    String line;
                    // readLine strips each line terminator and the loop adds "\n" back, so
                    // "a\r\nb" becomes "a\nb\n" and any non-empty body ends with a newline.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuffer.append(line + "\n");
                    }
                     // Only a stream with no lines at all counts as failure; a body of one blank
                     // line becomes "\n", length 1, and succeeds.
                     if(stringBuffer.length() == 0){
                         if (onVerificationScriptListener != null) {
                             Log.i("getVerificationScript", "failed");
                             onVerificationScriptListener.onFailed();
                         }
                         return;
                    }
                    if (onVerificationScriptListener != null) {
                        final String body = stringBuffer.toString();
                        Log.i("getVerificationScript", "body = " + body);
                        onVerificationScriptListener.onSuccess(body);
                    }
                } catch (Throwable th) {
                    if (onVerificationScriptListener != null) {
                        Log.i("getVerificationScript", "failed");
                        onVerificationScriptListener.onFailed();
                    }
                }
            }
        });
    }

    /**
     * Downloads from the address in the system property "adx.verification.url", or the default
     * below. Callbacks come from inside the task, not from the calling thread.
     */
    public void getVerificationScript(final OnVerificationScriptListener onVerificationScriptListener) {
        // The property is read on every call, so changing it affects the next download.
        downloadUrlToString(System.getProperty("adx.verification.url", "https://www.baidu.com"), onVerificationScriptListener);
    }

    public interface OnVerificationScriptListener {
        void onFailed();
        void onSuccess(String responseString);
    }
}
