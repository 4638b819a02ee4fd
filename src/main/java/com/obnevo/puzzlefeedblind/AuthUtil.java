/*
 * Keeps the signed-in user's login type, id, display name, token and picture URL in static fields
 * that the whole app reads, and mirrors them in the game activity's private preferences under
 * "login", "display_name", "token", "uid" and "userpic". When a login type is already stored,
 * login() compares it with the requested type: a match restores the saved fields and reports
 * success at once, and a mismatch wipes the saved session before the provider routine for the
 * requested type runs. loginDone() writes a finished login to both memory and preferences, and
 * cleanLogin() clears both and reports a disconnect. The remaining helpers check for a phone
 * radio, read the SIM operator, and open SMS or dialer screens through Game.Instance.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AuthUtil {
    /**
     * Cache for hasTelephony(): -1 means not yet queried, 1 means a phone radio was found, 0 means
     * none.
     */
    private static int hasTelephony = -1;
    private static final String VK_API_ID = "YOUR_VK_API_ID";
    public static final int LOGIN_NONE = 0;
    public static final int LOGIN_GOOGLE = 1;
    public static final int LOGIN_FB = 2;
    public  static final int LOGIN_VK = 3;
    public static final int LOGIN_OK = 4;

    public static final int ERROR=-1;
    public static final int SUCCESS=0;

    /**
     * Zero means signed out; isLogged() also requires a display name, so a positive type alone is
     * not enough.
     */
    public static int mLoginType = LOGIN_NONE;
    public static String mUserId;
    public static String mUserName;
    public static String mUserToken;
    public static String mUserPictureUrl;
    /**
     * Receives onLoginDone and onDisconnect; every login() call replaces it, and while it is null
     * those notifications are dropped.
     */
    private static IAuthDone mAuthListener;
    public static void setLoginListener(IAuthDone l)
    {
        mAuthListener = l;
    }

    /**
     * Copies a saved session into the static fields without notifying anyone; if the "login" key
     * is absent the fields are left as they are, and any other missing key comes back as null.
     */
    public static void restore_login()
    {
        SharedPreferences preferences = Game.Instance.getPreferences(Game.MODE_PRIVATE);
        if( preferences.contains("login") ){
            mLoginType = preferences.getInt("login", 0);
            mUserName = preferences.getString("display_name",null);
            mUserToken = preferences.getString("token",null);
            mUserId = preferences.getString("uid",null);
            mUserPictureUrl = preferences.getString("userpic",null);
        }
    }

    public static boolean isLogged()
    {
        // Example: type 2 with a null name gives false.
        return mLoginType > 0 && mUserName != null;
    }

    public static String getUserName()
    {
        return mUserName;
    }
    public static String getUserPictureUrl()
    {
        return mUserPictureUrl;
    }
    public static String getUserToken()
    {
        return mUserToken;
    }
    public static String getUserId()
    {
        return mUserId;
    }

    private static void okLogin()
    {

    }

    private static WebView vkwebview;


    /**
     * Hands each URL to parseUrl as soon as the WebView starts loading it, before the page content
     * arrives.
     */
    public static class VkontakteWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            parseUrl(url);
        }
    }

    /**
     * All five keys are removed in one commit, and commit() writes synchronously, so storage is
     * already empty when onDisconnect runs; the doFbLogin flag is reset as well.
     */
    private static void cleanLogin()
    {
        doFbLogin = false;
        mLoginType = LOGIN_NONE;
        mUserName = null;
        mUserToken = null;
        mUserId = null;

        mUserPictureUrl = null;
        SharedPreferences.Editor editor = Game.Instance.getPreferences(Game.MODE_PRIVATE).edit();
        editor.remove("login");
        editor.remove("display_name");
        editor.remove("token");
        editor.remove("uid");
        editor.remove("userpic");
        editor.commit();

        if( mAuthListener != null) mAuthListener.onDisconnect();
    }

    public static void logout()
    {
        if( mLoginType == LOGIN_GOOGLE )
        {
            System.out.println();
        }

        cleanLogin();
    }

    /**
     * The listener is installed first so that both the restored-session path and later provider
     * results reach it. Example: saved type 2 with t = 2 restores the fields, fires SUCCESS and
     * returns; saved type 2 with t = 3 clears the session and then calls vkLogin. A t outside 1 to
     * 4 calls no provider and fires nothing.
     */
    public static void login(int t, IAuthDone l)
    {
        mAuthListener = l;
        SharedPreferences preferences = Game.Instance.getPreferences(Game.MODE_PRIVATE);
        if( preferences.contains("login") ){
            int type = preferences.getInt("login", 0);
            if( type == t )
            {
                mLoginType = type;
                mUserName = preferences.getString("display_name",null);
                mUserToken = preferences.getString("token",null);
                mUserId = preferences.getString("uid",null);
                mUserPictureUrl = preferences.getString("userpic",null);
                fireDone(AuthUtil.SUCCESS);
                return;
            }
            else
            {
                // The listener was just replaced, so the new caller gets onDisconnect before its
                // own provider login starts.
                cleanLogin();
            }
        }

        if( t == LOGIN_GOOGLE)
        {
            googleLogin();
        }
        else if( t == LOGIN_FB)
        {
            fbLogin();
        }
        else if( t == LOGIN_VK)
        {
            vkLogin();
        }
        else if( t == LOGIN_OK){
            okLogin();
        }
    }

    private static void parseUrl(String url) {


    }

    private static void vkLogin()
    {

    }

    private static void vkLoginComplete(String access_token, String user_id)
    {

    }

    /**
     * The system service is queried only on the first call; the answer is then kept as 1 or 0 in
     * the static field.
     */
    public static boolean hasTelephony()
    {
        if(hasTelephony!=-1)
        {
            return hasTelephony==1;
        }
        TelephonyManager telephonyManager = (TelephonyManager)Game.Instance.getSystemService(Context.TELEPHONY_SERVICE);
        boolean d = telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
        hasTelephony = d?1:0;
        return d;
    }

    public static void sendSMS(String to, String message)
    {
        // An sms: URI carries the recipient and the sms_body extra carries the text; this opens a
        // messaging screen, and the user still has to send the message.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", to, null));
        sendIntent.putExtra("sms_body", message);
        Game.Instance.startActivity(sendIntent);
    }

    public static void dialPhone(String number)
    {
        // ACTION_DIAL fills the number into the dialer without placing the call.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + number));
        Game.Instance.startActivity(dialIntent);
    }

    public static String getSimOperator()
    {
        TelephonyManager tm = (TelephonyManager) Game.Instance.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager returns the SIM provider's MCC+MNC code as a string.
        return tm.getSimOperator();
    }

    private static void googleLogin()
    {
        System.out.println();
    }

    private static boolean doFbLogin = false;
    private static void fbLogin()
    {

    }

    public static void activityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * Starts fetching the picture into user/pic.jpg, then commits all five values before firing
     * SUCCESS, so a listener that reads preferences sees the new session.
     */
    private static void loginDone(int t, String display_name, String uid, String token, String userpic_url)
    {

        mLoginType = t;
        mUserName = display_name;
        mUserToken = token;
        mUserId = uid;
        mUserPictureUrl = userpic_url;

        DBUtil.downloadBitmap(userpic_url, "user/pic.jpg", Game.Instance);

        SharedPreferences.Editor editor = Game.Instance.getPreferences(Game.MODE_PRIVATE).edit();
        editor.putInt("login", mLoginType);
        editor.putString("display_name",mUserName);
        editor.putString("token",mUserToken);
        editor.putString("uid",mUserId);
        editor.putString("userpic",mUserPictureUrl);
        editor.commit();
        fireDone(AuthUtil.SUCCESS);
    }

    /**
     * r is SUCCESS (0) or ERROR (-1).
     */
    private static void fireDone(int r)
    {
        if(mAuthListener!=null)
            mAuthListener.onLoginDone(r);
    }
}
