// Stand-in for the QQ SDK (com.tencent.tauth, not served by the registries here). A sign-in
// service is not rebuilt: login() asks QQ's authorization screen for a result (request code
// 11101), and onActivityResultData() turns the result that screen hands back into one listener
// call. The result's extras: EXTRA_RESPONSE (JSON with openid, access_token, expires_in),
// EXTRA_ERROR_MSG, or EXTRA_WARNING.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String EXTRA_RESPONSE = "key_response";
    public static final String EXTRA_ERROR_MSG = "key_error_msg";
    public static final String EXTRA_WARNING = "key_warning";

    private static boolean permissionGranted;

    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAtMillis;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAtMillis;
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
        expiresAtMillis = 0;
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra("app_id", appId)
                .putExtra("scope", scope)
                .putExtra("permission_granted", permissionGranted);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String token, String expiresInSeconds) {
        accessToken = token;
        expiresAtMillis = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000L;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR_MSG);
        String response = data == null ? null : data.getStringExtra(EXTRA_RESPONSE);
        if (error != null) {
            listener.onError(new UiError(-1, error, null));
        } else if (data != null && data.hasExtra(EXTRA_WARNING)) {
            listener.onWarning(data.getIntExtra(EXTRA_WARNING, 0));
        } else if (resultCode == Activity.RESULT_OK && response != null) {
            try {
                listener.onComplete(new JSONObject(response));
            } catch (Exception e) {
                listener.onError(new UiError(-4, "bad response: " + e.getMessage(), response));
            }
        } else {
            listener.onCancel();
        }
        return true;
    }
}
