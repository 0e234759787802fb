/*
 * Routes an ad click to an installed app via deep link, an app market, a DownloadManager download
 * or an in-app web view. onClick drops overlapping clicks using mIsClicking, then, inside a
 * TPTaskManager task, tries the deep link and otherwise calls openClickUrl. openClickUrl
 * classifies the URL and passes a type code to handleClickResult, which dispatches to the openers
 * and clears mIsClicking. The market path falls back to the web view when no market app can be
 * started, and the download path does so when the China handler is absent.
 */
package com.tp.adx.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.tp.adx.sdk.ui.InnerWebViewActivity;
import com.tp.adx.sdk.util.InnerLog;
import com.tradplus.ads.base.TradPlus;
import com.tradplus.ads.base.common.TPDataManager;
import com.tradplus.ads.base.common.TPTaskManager;

public class HandleClick {
    /**
     * This holds the application context, so every activity start below adds
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting from outside an Activity.
     */
    Context mContext;
    /**
     * When true, handleClickResult returns before opening anything; onClick resets it to false.
     */
    boolean mIsCancel;
    /**
     * Set by onClick and cleared after a deep link opens or at the end of handleClickResult; while
     * it is true, onClick ignores new clicks.
     */
    boolean mIsClicking;
    private final int MAX_JUMP_COUNT = 10;
    /**
     * These type codes pass from openClickUrl to handleClickResult; an unknown code takes the
     * browser path.
     */
    private final int MARKET_TYPE = 1;
    private final int BROWSER_TYPE = 2;
    private final int APK_TYPE = 3;

    private static final String TAG = "ADX";
    public final static String SCHEME_MARKET = "market";
    public final static String PROTOCOL_MARKET = SCHEME_MARKET + "://";
    public final static String HOST_GOOGLE_PLAY = "play.google.com";
    public final static String HOST_ANDROID_MARKET = "market.android.com";
    /**
     * convertToMarketUrl keeps everything from this marker onward.
     */
    public static final String PATH_DETAILS = "details?";

    private void downloadApkOrOpenBrowser(String url) {
        InnerLog.i(TAG, "downloadApkOrOpenBrowser: " + TradPlus.invoker().getChinaHandler());
        // A download starts only when the China handler is present and the URL ends in ".apk";
        // every other case opens the web view.
        if(TradPlus.invoker().getChinaHandler() != null){
            if(!TextUtils.isEmpty(url) && url.endsWith(".apk")){
                realStartDownloadApp(url);
                return;
            }
        }
        openBrowserUrl(url);
    }

    public void realStartDownloadApp(String url) {
        InnerLog.i("servicedownload", "realStartDownloadApp: ");
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // This enqueues a default request with no title or destination; the Request constructor
        // throws IllegalArgumentException for non-http(s) URIs, and nothing here catches it.
        downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url)));
    }

    private void handleClickResult(int type, String destinationUrl) {

        if(mIsCancel){
            return;
        }
        // A null or empty destination becomes "", so the startsWith checks below cannot throw.
        String url = "";
        if(!TextUtils.isEmpty(destinationUrl)){
            url = destinationUrl;
        }

        switch (type) {
            case MARKET_TYPE:
                if(!url.startsWith("http")){
                    if(!openMarketApp(url)){
                        openBrowserUrl(url);
                    }
                }else {
                    String googleMarketUrl = convertToMarketUrl(url);
                    if(!TextUtils.isEmpty(googleMarketUrl)){
                        if(!openMarketApp(googleMarketUrl)){
                            openBrowserUrl(url);
                        }
                    }else {
                        openBrowserUrl(url);
                    }
                }
                break;
            case APK_TYPE:
                downloadApkOrOpenBrowser(url);
                break;
            case BROWSER_TYPE:
                openBrowserUrl(url);
                break;
            default:
                openBrowserUrl(url);
                break;
        }
        mIsClicking = false;

    }

    private String convertToMarketUrl(String storeUrl) {
        try{
            if(isGooglePlayUrl(storeUrl)){
                // A Play URL without "details?" makes indexOf return -1 and substring throw; the
                // catch then leads to the null return.
                String detailsURLPart = storeUrl.substring(storeUrl.indexOf(PATH_DETAILS));
                return PROTOCOL_MARKET + detailsURLPart;
            }
        }catch (Throwable e){
            if(TPDataManager.getInstance().isDebugMode()){
                e.printStackTrace();
            }
        }


        return  null;

    }

    /**
     * If startActivity throws, for example ActivityNotFoundException when nothing handles the URI,
     * it posts a toast on the main thread and returns false so the caller can fall back to the
     * browser.
     */
    private boolean openMarketApp(final String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } catch (Throwable e) {
            TPTaskManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Detect that the App Market is not installed and cannot be opened through the App Market.", Toast.LENGTH_LONG).show();

                }
            });
            return  false;
        }
    }

    /**
     * Errors are printed and swallowed, so handleClickResult still clears mIsClicking afterwards.
     */
    private void openBrowserUrl(final String url) {

        try {
            Intent inte = new Intent(mContext, InnerWebViewActivity.class);
            inte.putExtra("inner_adx_url", url);
            inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(inte);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the URL is non-empty and startActivity did not throw; a thrown error is
     * logged at verbose level.
     */
    private boolean openDeepLink(Context context, String deepLinkUrl) {
        boolean success = false;
        try {
            if (!TextUtils.isEmpty(deepLinkUrl)) {
                Uri deepLinkUri = Uri.parse(deepLinkUrl);
                Intent intentDeepLink = new Intent(Intent.ACTION_VIEW, deepLinkUri);
                intentDeepLink.setData(deepLinkUri);
                intentDeepLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentDeepLink);
                success = true;
            }
        } catch (Throwable throwable) {
            InnerLog.v(throwable.getMessage());
        }

        return success;
    }

    private boolean isGooglePlayUrl(String url){
        boolean result = false;
        try{
            if(TextUtils.isEmpty(url)){
                return result;
            }
            Uri uri = Uri.parse(url);
            if(uri != null && uri.getHost() != null){
                if(uri.getHost().equals(HOST_GOOGLE_PLAY) || uri.getHost().equals(HOST_ANDROID_MARKET)){
                    result = true;
                }
            }

        }catch (Throwable throwable){

        }
        return result;
    }

    public HandleClick(Context context) {
        // Only the application context is kept, so the Activity passed in is not retained.
        this.mContext = context.getApplicationContext();
    }

    public boolean isApkInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data;
            // a package that is not found throws NameNotFoundException.
            packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onClick(final String url) {
        if(mIsClicking){
            return;
        }
        mIsClicking = true;
        mIsCancel = false;

        TPTaskManager.getInstance().runNormalTask(new Runnable() {
            @Override
            public void run() {
                InnerLog.i(TAG, "run: deepLinkUrl ： "+url);
                if(!TextUtils.isEmpty(url)){
                    // The click URL is used as a package name here; only if a package with exactly
                    // that name exists is the same string tried as a deep link URI.
                    if (isApkInstalled(mContext, url)) {
                        InnerLog.i(TAG, "run: replace url ： "+url);
                        boolean isSuccess = openDeepLink(mContext, url);
                        if (isSuccess) {
                            InnerLog.i(TAG, "run: openDeepLink ：");
                            mIsClicking =  false;
                            return;
                        }else{
                            InnerLog.i(TAG, "run: openDeepLink else ：");
                        }
                    }
                }
                // This runs when the URL is empty, no package matches or the deep link fails;
                // mIsClicking stays set until handleClickResult clears it.
                openClickUrl(url);
            }
        });

    }

    /**
     * Order matters here. Anything containing "mark" takes the market branch even if it ends in
     * ".apk". Any URL that matches neither rule, or none at all, opens in the web view.
     */
    private void openClickUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("mark")) {
            handleClickResult(MARKET_TYPE, url);
        } else if (!TextUtils.isEmpty(url) && url.endsWith(".apk")) {
            handleClickResult(APK_TYPE, url);
        } else {
            handleClickResult(BROWSER_TYPE, url);
        }
    }
}
