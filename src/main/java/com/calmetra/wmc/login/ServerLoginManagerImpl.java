/*
 * Authenticates by posting a JSON body with the user name and password to a server URL and
 * reporting the outcome to a listener. login checks its arguments, builds the body with
 * getLoginRequest, sends it with the private login overload and maps the response: status 200 is
 * success with the body, other statuses are failures with code and body, and local problems are
 * failure code -1. The request runs on the calling thread.
 */
package com.calmetra.wmc.login;

import android.app.Activity;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.login.cb.ILoginStateListener;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerLoginManagerImpl implements ILoginManager {

	@Override
	public void login(Activity activity, ILoginStateListener cb, String... data) {

		// Expects the server URL, user name and password
		if (data.length < 3) {
			if (cb != null) {
				cb.onLoginFailed(-1, null);
			}
		} else {
			// data[0] is the URL, data[1] the user name and data[2] the password; extra items are
			// ignored.
			String request = getLoginRequest(data[1], data[2]);
			// Empty means the user name or password was missing or building the JSON failed.
			if (TextUtils.isEmpty(request)) {
				if (cb != null) {
					cb.onLoginFailed(-1, null);
				}
			} else {
				// Null here means the request threw an exception.
				ServerResponse serverResponse = login(data[0], request);
				if (cb != null) {
					if (serverResponse == null) {
						cb.onLoginFailed(-1, null);
					} else if (serverResponse.getCode() == HttpStatus.SC_OK) {
						cb.onLoginSucceeded(serverResponse.getMessage());
					} else {
						cb.onLoginFailed(serverResponse.getCode(), serverResponse.getMessage());
					}
				}
			}
		}
	}

	private String getLoginRequest(String username, String password) {
		String request = null;
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			try {
				// Produces a body shaped like {"user":{"password":...,"authname":...}}.
				JSONObject jsonRequest = new JSONObject()
						.put("user", new JSONObject()
								.put("password", password)
								.put("authname", username));
				request = jsonRequest.toString();
			} catch (JSONException e) {
				ReportManagerAPI.warn("LoginManager", "Error creating the authentication JSON request: " + e.getLocalizedMessage());
			}
		}
		return request;
	}

	private ServerResponse login(String url, String json) {
		ReportManagerAPI.info("LoginManager", "login. Server URL: " + url);
		ServerResponse result = null;
		try {
			LoginHttpClient httpclient = new LoginHttpClient();
			// Expect-continue is off on both client and request, so the body is sent at once
			// without waiting for a 100 Continue reply.
			httpclient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpPost httppost = new HttpPost(url);
			httppost.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.FALSE);

			StringEntity se = new StringEntity(json, "UTF-8");
			se.setContentType("application/json");
			httppost.setEntity(se);

			HttpResponse httpresponse = httpclient.execute(httppost);
			HttpEntity resEntity = httpresponse.getEntity();
			int httpStatusCode = httpresponse.getStatusLine().getStatusCode();
			// The body is read as UTF-8 for any status, so error responses also reach the
			// listener.
			String body = EntityUtils.toString(resEntity, "UTF-8");
			result = new ServerResponse(httpStatusCode, body);
			ReportManagerAPI.info("LoginManager", "Server response: " + result);
		} catch (Exception e) {
			ReportManagerAPI.error("LoginManager", "Failed trying to authenticate: " + e.getLocalizedMessage());
		}
		return result;
	}

}
