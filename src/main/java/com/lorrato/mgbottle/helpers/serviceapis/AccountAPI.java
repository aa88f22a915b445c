/*
 * Wraps the account endpoints of the backend. Each static method fills a RequestParams and hands
 * it to ApiRequest.request with an HTTP method and a relative path, and the outcome comes back
 * only through a callback. The login and register methods also attach device identifiers from
 * CommonUtil and the UsageStateUtil singleton. They turn the JSON reply into a LoginUser with
 * LoginUser.parse and report a null parse as a failure. The other methods pass the caller's
 * ApiRequest.RequestCallback straight through and leave reading the reply to it. Every password
 * field that is sent is first hashed with CommonUtil.MD5, except an empty or null old_password in
 * updatePassword.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import android.text.TextUtils;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.helpers.UsageStateUtil;
import com.lorrato.mgbottle.models.LoginUser;
import com.lorrato.mgbottle.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class AccountAPI {
    // Auth by email
    public static void loginByEmail(String email,final String password, final ResultCallback<LoginUser> loginCallback) {
        // The hash is computed once, up front, and only the hash goes into the params; the plain
        // password is not put into the request.
        final String MD5Password = CommonUtil.MD5(password);

        RequestParams params = new RequestParams();
        params.put("email",email);
        params.put("password",MD5Password);
        // The uuid, installation id and device token are read at call time, so a device token
        // stored after an earlier login is picked up on the next one.
        params.put("uuid",CommonUtil.getUUID(MyApplication.getContext()));
        params.put("installation_id", UsageStateUtil.getInstance().getInstallationID());
        params.put("device_token", UsageStateUtil.getInstance().getString(UsageStateUtil.keyDeviceToken));
        // The anonymous RequestCallback adapts the raw JSON reply to the ResultCallback<LoginUser>
        // contract, so callers never see the JSONObject.
        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/auth", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                // A null loginCallback is allowed: the request is still sent, and its outcome is
                // simply dropped.
                if(loginCallback != null) { loginCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject result) {
                // LoginUser.parse returning null means the reply had no usable user. That case is
                // reported through onFailure with a locally built RequestError whose code is 0, so
                // callers handle both network errors and unparseable replies on one path.
                LoginUser loginUser = LoginUser.parse(result);
                if(loginUser == null) {
                    if(loginCallback != null) { loginCallback.onFailure(new RequestError(0,"","")); }
                } else {
                    if(loginCallback != null) { loginCallback.onCompletion(loginUser); }
                }
            }
        });
    }
    // Auth by mobile
    public static void loginByMobile(String mobile,final String password, final ResultCallback<LoginUser> loginCallback) {
        // Same flow and endpoint as loginByEmail. The only difference is that the identifier goes
        // in the mobile field instead of the email field.
        final String MD5Password = CommonUtil.MD5(password);

        RequestParams params = new RequestParams();
        params.put("mobile",mobile);
        params.put("password",MD5Password);
        params.put("uuid", CommonUtil.getUUID(MyApplication.getContext()));
        params.put("installation_id", UsageStateUtil.getInstance().getInstallationID());
        params.put("device_token", UsageStateUtil.getInstance().getString(UsageStateUtil.keyDeviceToken));
        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/auth", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(loginCallback != null) { loginCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject result) {
                LoginUser loginUser = LoginUser.parse(result);
                if(loginUser == null) {
                    if(loginCallback != null) { loginCallback.onFailure(new RequestError(0,"","")); }
                } else {
                    if(loginCallback != null) { loginCallback.onCompletion(loginUser); }
                }
            }
        });
    }

    // Auth by UUID
    public static void loginByUUID(String uuid,final ResultCallback<LoginUser> loginCallback) {
        // uuid_code: MD5(uuid.substring(3, 14) + "account/uuid/auth")
        String macAddress = uuid.substring(3,14);
        // The uuid must be at least 14 characters long, or substring throws
        // StringIndexOutOfBoundsException before any request is sent. For a 36-character uuid,
        // only the 11 characters at indexes 3 to 13 feed the hash.
        String UUIDCode = CommonUtil.MD5(macAddress+"account/uuid/auth");

        RequestParams params = new RequestParams();
        params.put("uuid", uuid);
        params.put("uuid_code", UUIDCode);
        params.put("installation_id", UsageStateUtil.getInstance().getInstallationID());
        params.put("device_token", UsageStateUtil.getInstance().getString(UsageStateUtil.keyDeviceToken));
        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/uuid/auth", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(loginCallback != null) { loginCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject result) {
                LoginUser loginUser = LoginUser.parse(result);
                if(loginUser == null) {
                    if(loginCallback != null) { loginCallback.onFailure(new RequestError(0,"","")); }
                    // The early return has the same effect as the else branch used in the email
                    // and mobile logins: onCompletion is reached only with a non-null LoginUser.
                    return;
                }

                if(loginCallback != null) { loginCallback.onCompletion(loginUser); }
            }
        });
    }
    // Logout
    public static void logout(ApiRequest.RequestCallback requestCallback) {
        // Logout is a DELETE on the same path that the logins POST to, with no params. The
        // caller's callback receives the raw reply.
        ApiRequest.request(ApiRequest.Method.DELETE,"/v1/account/auth",null,requestCallback);
    }

    /**
     * Each constant's value is the string sent as the type param in thirdPartyAuthLogin. The wire
     * value can differ from the constant name, as with Weibo, which sends "sina".
     */
    public enum ThirdPartyType {
        QQ("qq"),
        Weibo("sina");
        public String value;
        ThirdPartyType(String value) { this.value = value; }
    }

    // Create account by mobile
    public static void registerByMobile(String mobile, String verificationCode, final String password, HashMap<String,Object> otherInfo,final ResultCallback<LoginUser> loginCallback) {
        // Unlike registerByEmail, this path needs an SMS verify_code alongside the hashed
        // password.
        String MD5Password = CommonUtil.MD5(password);

        RequestParams params = new RequestParams();
        params.put("mobile",mobile);
        params.put("verify_code",verificationCode);
        params.put("password", MD5Password);
        params.put("uuid",CommonUtil.getUUID(MyApplication.getContext()));
        params.put("installation_id", UsageStateUtil.getInstance().getInstallationID());
        params.put("device_token", UsageStateUtil.getInstance().getString(UsageStateUtil.keyDeviceToken));
        // A null otherInfo is skipped. Otherwise each entry is copied into the params under its
        // own key, after the fixed fields.
        if(otherInfo != null) {
            for(Map.Entry<String, Object> e : otherInfo.entrySet()) {
                params.put(e.getKey(),e.getValue());
            }
        }
        // timezone_id is the device's default zone ID at registration time, for example
        // "Asia/Shanghai", added after any otherInfo entries.
        params.put("timezone_id", java.util.TimeZone.getDefault().getID());

        // The POST to /v1/account returns a user that is parsed the same way as in the login
        // calls, so a successful registration hands the caller a LoginUser directly.
        ApiRequest.request(ApiRequest.Method.POST, "/v1/account", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(loginCallback != null) { loginCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject result) {
                LoginUser loginUser = LoginUser.parse(result);
                if(loginUser == null) {
                    if(loginCallback != null) { loginCallback.onFailure(new RequestError(0,"","")); }
                } else {
                    if(loginCallback != null) { loginCallback.onCompletion(loginUser); }
                }
            }
        });
    }
    // Create account by email
    public static void registerByEmail(String email, final String password, HashMap<String,Object> otherInfo, final ResultCallback<LoginUser> loginCallback) {
        // Email registration sends no verify_code. Apart from that, it builds the same params as
        // registerByMobile.
        String MD5Password = CommonUtil.MD5(password);

        RequestParams params = new RequestParams();
        params.put("email",email);
        params.put("password", MD5Password);
        params.put("uuid",CommonUtil.getUUID(MyApplication.getContext()));
        params.put("installation_id", UsageStateUtil.getInstance().getInstallationID());
        params.put("device_token", UsageStateUtil.getInstance().getString(UsageStateUtil.keyDeviceToken));
        if(otherInfo != null) {
            for(Map.Entry<String, Object> e : otherInfo.entrySet()) {
                params.put(e.getKey(),e.getValue());
            }
        }
        params.put("timezone_id", java.util.TimeZone.getDefault().getID());

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(loginCallback != null) { loginCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject result) {
                LoginUser loginUser = LoginUser.parse(result);
                if(loginUser == null) {
                    if(loginCallback != null) { loginCallback.onFailure(new RequestError(0,"","")); }
                } else {
                    if(loginCallback != null) { loginCallback.onCompletion(loginUser); }
                }
            }
        });
    }
    // 创建一个新的用户
    // Create account by UUID
    public static void registerByUUID(String uuid,HashMap<String,String> otherInfo,final ResultCallback<LoginUser> loginCallback) {
        // uuid_code: MD5(uuid.substring(3, 14) + "account/uuid")
        String macAddress = uuid.substring(3,14);
        // The hashed suffix differs from loginByUUID's, so the same uuid yields a different
        // uuid_code for registration than for login. The same 14-character minimum length applies
        // to uuid.
        String UUIDCode = CommonUtil.MD5(macAddress+"account/uuid");

        RequestParams params = new RequestParams();
        params.put("uuid", uuid);
        params.put("uuid_code", UUIDCode);
        params.put("installation_id", UsageStateUtil.getInstance().getInstallationID());
        params.put("device_token", UsageStateUtil.getInstance().getString(UsageStateUtil.keyDeviceToken));
        if(otherInfo != null) {
            for(Map.Entry<String, String> e : otherInfo.entrySet()) {
                params.put(e.getKey(),e.getValue());
            }
        }
        params.put("timezone_id", java.util.TimeZone.getDefault().getID());

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/uuid", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(loginCallback != null) { loginCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject result) {
                LoginUser loginUser = LoginUser.parse(result);
                if(loginUser == null) {
                    if(loginCallback != null) { loginCallback.onFailure(new RequestError(0,"","")); }
                    return;
                }
                if(loginCallback != null) { loginCallback.onCompletion(loginUser); }
            }
        });
    }

    // [第三方登录]
    public static void thirdPartyAuthLogin(ThirdPartyType thirdPartyType,String nickname,String gender,String intro,String avatar,String thirdPartyId,String accessToken,String tokenExpiredTime,String refreshToken,final ResultCallback<LoginUser> loginCallback) {
        // Third-party login sends no password and no device identifiers. The profile fields and
        // the provider's token values are passed through exactly as given.
        RequestParams params = new RequestParams();
        params.put("nickname",nickname);
        params.put("gender",gender);
        params.put("intro",intro);
        params.put("avatar",avatar);
        // thirdPartyType must be non-null, because its value field is read here.
        params.put("type",thirdPartyType.value);
        params.put("keyid",thirdPartyId);
        params.put("access_token",accessToken);
        // The expiry is forwarded as the string the caller supplied, with no conversion.
        params.put("expires_in",tokenExpiredTime);
        params.put("refresh_token",refreshToken);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/auth_login", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(loginCallback != null) { loginCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject result) {
                LoginUser loginUser = LoginUser.parse(result);
                if(loginUser == null) {
                    if(loginCallback != null) { loginCallback.onFailure(new RequestError(0,"","")); }
                    return;
                }

                if(loginCallback != null) { loginCallback.onCompletion(loginUser); }
            }
        });
    }

    // Update password
    public static void updatePassword(String password,String oldPassword,ApiRequest.RequestCallback requestCallback) {
        String MD5NewPassword = CommonUtil.MD5(password);

        // A null or empty old password is put into the params unchanged instead of being hashed.
        // Any other value is hashed like the new password.
        String MD5OldPassword = !TextUtils.isEmpty(oldPassword) ? CommonUtil.MD5(oldPassword) : oldPassword;

        RequestParams params = new RequestParams();
        params.put("password", MD5NewPassword);
        params.put("old_password", MD5OldPassword);

        // PATCH /v1/user/account is shared with bindMobile and bindEmail. Which change is made
        // depends only on the fields sent.
        ApiRequest.request(ApiRequest.Method.PATCH,"/v1/user/account",params,requestCallback);
    }
    // [忘记密码] Reset password by email
    public static void resetPasswordByEmail(String email,String verifyCode,String newPassword,ApiRequest.RequestCallback requestCallback) {
        String relativePath = "/v1/account/emails/" + email;
        String MD5NewPassword = CommonUtil.MD5(newPassword);

        RequestParams params = new RequestParams();
        params.put("verify_code", verifyCode);
        params.put("password", MD5NewPassword);

        ApiRequest.request(ApiRequest.Method.PATCH,relativePath,params,requestCallback);
    }
    // [忘记密码] Reset password by mobile
    public static void resetPasswordByMobile(String mobile,String verifyCode,String newPassword,ApiRequest.RequestCallback requestCallback) {
        // The mobile number appears both in the path and, below, as a param.
        String relativePath = "/v1/account/mobiles/" + mobile;
        String MD5NewPassword = CommonUtil.MD5(newPassword);

        RequestParams params = new RequestParams();
        params.put("mobile",mobile);
        params.put("verify_code", verifyCode);
        params.put("password", MD5NewPassword);

        ApiRequest.request(ApiRequest.Method.PATCH,relativePath,params,requestCallback);
    }

    // Bind mobile
    public static void bindMobile(String mobile,String verifyCode,String password,ApiRequest.RequestCallback requestCallback) {
        RequestParams params = new RequestParams();
        params.put("mobile",mobile);
        params.put("verify_code",verifyCode);
        // 传则修改，不传按原样
        if(!TextUtils.isEmpty(password))  {
            // The password is hashed only when it is actually sent. A null or empty value leaves
            // the field out entirely.
            params.put("password",CommonUtil.MD5(password));
        }
        ApiRequest.request(ApiRequest.Method.PATCH,"/v1/user/account",params,requestCallback);
    }

    // Bind email
    public static void bindEmail(String email,String verifyCode,String password,ApiRequest.RequestCallback requestCallback) {
        RequestParams params = new RequestParams();
        params.put("email",email);
        params.put("verify_code",verifyCode);
        // 传则修改，不传按原样
        if(!TextUtils.isEmpty(password))  {
            params.put("password",CommonUtil.MD5(password));
        }
        ApiRequest.request(ApiRequest.Method.PATCH,"/v1/user/account",params,requestCallback);
    }

    // Delete account
    public static void delete(String mobile,String verifyCode,String password,ApiRequest.RequestCallback requestCallback) {
        // Deleting the account requires the mobile, an SMS verify code and the hashed password
        // together.
        String MD5Password = CommonUtil.MD5(password);

        RequestParams params = new RequestParams();
        params.put("mobile",mobile);
        params.put("verify_code",verifyCode);
        params.put("password", MD5Password);

        // DELETE on /v1/account carries params, unlike logout's DELETE, which sends none.
        ApiRequest.request(ApiRequest.Method.DELETE,"/v1/account",params,requestCallback);
    }

    // Check email exists
    public static void checkEmailExist(String email, ApiRequest.RequestCallback requestCallback) {
        String relativePath = "/v1/account/emails/" + email;
        // No params are sent. The answer to whether the email exists is in the reply passed to the
        // caller's callback.
        ApiRequest.request(ApiRequest.Method.GET,relativePath,null,requestCallback);
    }
    // Check mobile exists
    public static void checkMobileExist(String mobile,ApiRequest.RequestCallback requestCallback) {
        // Same resource path as resetPasswordByMobile. Here it is read with GET instead of changed
        // with PATCH.
        String relativePath = "/v1/account/mobiles/" + mobile;
        ApiRequest.request(ApiRequest.Method.GET,relativePath,null,requestCallback);
    }
}
