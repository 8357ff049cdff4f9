/*
 * Runs a two-factor login and SMS receiver setup over HTTP with JSON bodies, and reports each
 * outcome through a callback instead of a return value. initiate asks whether a code is needed. A
 * NEEDS_SETUP result hands the caller a user id for setupStep1, which registers the phone number
 * as a TEMPORARY SMS receiver. setupStep2 then PATCHes a receiver to VALIDATED, sending the code
 * the user received. Every request sends the shared authHeader, so setAuthHeader must come first,
 * and both setup steps send the shared phoneNumber from setPhoneNumber.
 */
package nl.melranex.apps.base.communications;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwoFactorAuthentication {
	/**
	 * Every endpoint, and the related user link in the initiation body, is built by appending a
	 * path to this base.
	 */
	private static String TFA_BASE_URL= "https://www.healthmeter.example/app/api/auth";
	/**
	 * Until setPhoneNumber is called this is null, and org.json's put drops a key whose value is
	 * null, so the setup bodies then carry no phoneNumber attribute.
	 */
	private String phoneNumber;
	/**
	 * Null until setAuthHeader runs; it is sent unchanged as the Authorization header of all three
	 * requests.
	 */
	private String authHeader;
	private final TwoFactorAuthenticationCallback callback;

	/**
	 * Most requests end in exactly one of these calls. A response whose errors array has several
	 * entries triggers one call per entry, and an empty array triggers none.
	 */
	public interface TwoFactorAuthenticationCallback {
		void invalidCredentials();
		/**
		 * Arrives just before codeSent when the receiver is SMS, because the COOLDOWN case falls
		 * through into SENT.
		 */
		void coolingDown(int seconds);
		void codeSent(ReceiverType receiverType, String phoneNumberHint);
		void notNeeded();
		void needsSetup(String userId);
		void setupStep1Completed(String userId);
		void setupAlreadyDone();
		void invalidPhoneNumber();
		void invalidCode();
		void nonMatchingPhoneNumber();
		void setupStep2Completed();
		void clientError();
		void unspecifiedResponse(JSONObject response, int responseCode);
	}

	public TwoFactorAuthentication(TwoFactorAuthenticationCallback callback) {
		this.callback = callback;
	}

	/**
	 * Builds a custom scheme with two quoted parameters, each being the value passed through
	 * Hash.encodeUTF8 and then Hash.encodeBase64. Credentials are not checked here; a wrong pair
	 * surfaces only as invalidCredentials after a request.
	 */
	public void setAuthHeader(String username, String password) {
		this.authHeader= "GZM-USERNAME-AND-PASSWORD "
              + "username=\"" + Hash.encodeBase64(Hash.encodeUTF8(username)) + "\", "
              + "password=\"" + Hash.encodeBase64(Hash.encodeUTF8(password)) + "\"";
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber= phoneNumber;
	}


	/**
	 * A 403 is reported before the body is parsed, so that body need not be JSON. Any other
	 * non-JSON body raises JSONException and is reported as clientError, as is a result, receiver
	 * type or error code that no enum below names.
	 */
	public void initiate() {
		HttpURLConnection conn= null;
		try {
			conn= CommunicationsUtil.createRequest(TFA_BASE_URL + "/2fa/initiation");
			conn.setRequestProperty("Authorization", authHeader);
			CommunicationsUtil.doPost(conn, generateInitiateContent());
			StringBuilder sb= new StringBuilder();
			int code= CommunicationsUtil.getResponse(conn, sb);
			if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				callback.invalidCredentials();
			} else {
				handleInitiateResponse(new JSONObject(sb.toString()), code);
			}
		} catch(IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			callback.clientError();
		} finally {
			if (conn != null) {
				// Sits in finally so the connection is released on the exception paths too.
				conn.disconnect();
			}
		}
	}


	/**
	 * Produces
	 * {"data":{"type":"2fa_initiation","relationships":{"user":{"links":{"related":BASE/user/current}}}}},
	 * with no attributes.
	 */
	private JSONObject generateInitiateContent() throws JSONException {
		JSONObject links= new JSONObject();
		links.put("related", TFA_BASE_URL + "/user/current");
		JSONObject user= new JSONObject();
		user.put("links", links);
		JSONObject relationships= new JSONObject();
		relationships.put("user", user);
		JSONObject data= new JSONObject();
		data.put("type", "2fa_initiation");
		data.put("relationships", relationships);
		JSONObject ret= new JSONObject();
		ret.put("data", data);
		return ret;
	}


	private void handleInitiateResponse(JSONObject json, int code) throws JSONException {
		if (code == HttpURLConnection.HTTP_OK) {
			JSONObject data= json.getJSONObject("data");
			JSONObject attributes= data.getJSONObject("attributes");
			// valueOf is case-sensitive, so a result of "sent" throws IllegalArgumentException,
			// which initiate turns into clientError.
			TwoFactorAuthenticationState state= TwoFactorAuthenticationState.valueOf(attributes.getString("result"));
			switch (state) {
				case COOLDOWN:
					// getInt throws JSONException when cooldownSecondsLeft is absent, so a
					// COOLDOWN result without it ends in clientError and coolingDown is never
					// called.
					int cooldownSecondsLeft= attributes.getInt("cooldownSecondsLeft");
					callback.coolingDown(cooldownSecondsLeft);
					// falls through: the receiver is reported as well
				case SENT:
					ReceiverType receiverType= ReceiverType.valueOf(attributes.getString("receiverType"));
					if (receiverType == ReceiverType.SMS) {
						String phoneNumberHint= attributes.getString("phoneNumberHint");
						callback.codeSent(receiverType, phoneNumberHint);
					}
					return;
				case NOT_NEEDED:
					callback.notNeeded();
					return;
				case NEEDS_SETUP:
					// The user id is read from data.relationships.user.data.id. A missing level
					// throws JSONException and becomes clientError.
					JSONObject userData= data.getJSONObject("relationships").getJSONObject("user").getJSONObject("data");
					String userId= userData.getString("id");
					callback.needsSetup(userId);
					return;
			}
		} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			JSONArray errors= json.getJSONArray("errors");
			for (int i= 0; i < errors.length(); i++) {
				// Errors are handled in order. If the first entry is INVALID_CREDENTIALS and the
				// second is an unlisted code, invalidCredentials fires, then valueOf throws and
				// clientError fires as well.
				ErrorCode error= ErrorCode.valueOf(errors.getJSONObject(i).getString("code"));
				switch (error) {
					case INVALID_CREDENTIALS:
						callback.invalidCredentials();
						break;
					case BAD_AUTHENTICATION:
						callback.clientError();
						break;
					default:
						callback.unspecifiedResponse(json, code);
						break;
				}
			}
		} else {
			callback.unspecifiedResponse(json, code);
		}
	}



	public void setupStep1(String userId) {
		HttpURLConnection conn= null;
		try {
			conn= CommunicationsUtil.createRequest(TFA_BASE_URL + "/2fa/tokenreceiver");
			conn.setRequestProperty("Authorization", authHeader);
			CommunicationsUtil.doPost(conn, generateSetupStep1Content(userId));
			StringBuilder sb= new StringBuilder();
			int code= CommunicationsUtil.getResponse(conn, sb);
			if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				callback.invalidCredentials();
			} else {
				handleSetupStep1Response(new JSONObject(sb.toString()), code);
			}
		} catch(IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			callback.clientError();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}



	/**
	 * Body shape: data.type "2fa_tokenreceiver", attributes {receiverType "SMS", phoneNumber,
	 * status "TEMPORARY"} and relationships.user.data {type "user", id}.
	 */
	private JSONObject generateSetupStep1Content(String userId) throws JSONException {
		JSONObject attributes= new JSONObject();
		attributes.put("receiverType", "SMS");
		attributes.put("phoneNumber", phoneNumber);
		attributes.put("status", "TEMPORARY");
		JSONObject userid= new JSONObject();
		userid.put("type", "user");
		userid.put("id", userId);
		JSONObject user= new JSONObject();
		user.put("data", userid);
		JSONObject relationships= new JSONObject();
		relationships.put("user", user);
		JSONObject data= new JSONObject();
		data.put("type", "2fa_tokenreceiver");
		data.put("attributes", attributes);
		data.put("relationships", relationships);
		JSONObject ret= new JSONObject();
		ret.put("data", data);
		return ret;
	}


	private void handleSetupStep1Response(JSONObject json, int code) throws JSONException {
		// Only 201 Created counts as success here. The id passed on is the user id echoed in the
		// response's relationships, not an id taken from the request.
		if (code == HttpURLConnection.HTTP_CREATED) {
			JSONObject data= json.getJSONObject("data");
			JSONObject relationships= data.getJSONObject("relationships");
			JSONObject user= relationships.getJSONObject("user");
			JSONObject userid= user.getJSONObject("data");
			String userId= userid.getString("id");
			callback.setupStep1Completed(userId);
		} else if (code == HttpURLConnection.HTTP_CONFLICT) {
			JSONArray errors= json.getJSONArray("errors");
			for (int i= 0; i < errors.length(); i++) {
				ErrorCode error= ErrorCode.valueOf(errors.getJSONObject(i).getString("code"));
				switch (error) {
				case SETUP_ALREADY_DONE:
					callback.setupAlreadyDone();
					break;
				default:
					callback.unspecifiedResponse(json, code);
					break;
				}
			}
		} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
			JSONArray errors= json.getJSONArray("errors");
			for (int i= 0; i < errors.length(); i++) {
				ErrorCode error= ErrorCode.valueOf(errors.getJSONObject(i).getString("code"));
				switch (error) {
				case PHONE_NUMBER_INVALID:
					callback.invalidPhoneNumber();
					break;
				default:
					callback.unspecifiedResponse(json, code);
					break;
				}
			}
		} else {
			callback.unspecifiedResponse(json, code);
		}
	}


	public void setupStep2(String receiverId, String token) {
		try {
		    // Passed to RequestBody.create, so the request is sent with this JSON content type.
		    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			String content= generateSetupStep2Content(receiverId, token).toString();
            Log.d("TFA setup2", "doing PATCH");
			// HttpURLConnection has no PATCH, so OkHttp is used here
			OkHttpClient client= new OkHttpClient();
			RequestBody body= RequestBody.create(JSON, content);
			Request request= new Request.Builder()
					.url(TFA_BASE_URL + "/2fa/tokenreceiver/" + receiverId)
					.addHeader("Authorization", authHeader)
					.patch(body)
					.build();
			StringBuilder sb= new StringBuilder();
			// execute blocks until the server answers. getResponse then reads the whole body into
			// sb and returns the status code.
			int code= getResponse(client.newCall(request).execute(), sb);
			if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				callback.invalidCredentials();
			} else {
				// A 204 carries no body.
				handleSetupStep2Response(sb.length() == 0 ? new JSONObject() : new JSONObject(sb.toString()), code, receiverId);
			}
		} catch(IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			callback.clientError();
		}
	}



	/**
	 * The receiver id appears both in the URL path and as data.id. The token goes under top-level
	 * meta, while the status change to VALIDATED goes under attributes.
	 */
	private JSONObject generateSetupStep2Content(String receiverId, String token) throws JSONException {
		JSONObject attributes= new JSONObject();
		attributes.put("phoneNumber", phoneNumber);
		attributes.put("status", "VALIDATED");
		JSONObject data= new JSONObject();
		data.put("type", "2fa_tokenreceiver");
		data.put("id", receiverId);
		data.put("attributes", attributes);
		JSONObject meta= new JSONObject();
		meta.put("token", token);
		JSONObject ret= new JSONObject();
		ret.put("data", data);
		ret.put("meta", meta);
		return ret;
	}



	private void handleSetupStep2Response(JSONObject json, int code, String receiverId) throws JSONException {
		// Any body returned with the 204 is ignored.
		if (code == HttpURLConnection.HTTP_NO_CONTENT) {
			callback.setupStep2Completed();
		} else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
			JSONArray errors= json.getJSONArray("errors");
			for (int i= 0; i < errors.length(); i++) {
				ErrorCode error= ErrorCode.valueOf(errors.getJSONObject(i).getString("code"));
				switch (error) {
				case NEEDS_SETUP:
					// Here needsSetup receives the receiver id given to setupStep2, whereas
					// initiate passes a user id through the same callback.
					callback.needsSetup(receiverId);
					break;
				default:
					callback.unspecifiedResponse(json, code);
					break;
				}
			}
		} else if (code == HttpURLConnection.HTTP_CONFLICT) {
			JSONArray errors= json.getJSONArray("errors");
			for (int i= 0; i < errors.length(); i++) {
				ErrorCode error= ErrorCode.valueOf(errors.getJSONObject(i).getString("code"));
				switch (error) {
				case SETUP_ALREADY_DONE:
					callback.setupAlreadyDone();
					break;
				default:
					callback.unspecifiedResponse(json, code);
					break;
				}
			}
		} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
			JSONArray errors= json.getJSONArray("errors");
			for (int i= 0; i < errors.length(); i++) {
				// error codes starting with a digit ("2FA_...") are mapped onto valid enum names
				ErrorCode error= ErrorCode.valueOf(errors.getJSONObject(i).getString("code").replace('2', 'T'));
				switch (error) {
				case PHONE_NUMBER_WRONG:
					callback.nonMatchingPhoneNumber();
					break;
				case PHONE_NUMBER_INVALID:
					callback.invalidPhoneNumber();
					break;
				case TFA_TOKEN_INVALID:
					callback.invalidCode();
					break;
                case TOKEN_INVALID:
                    callback.invalidCode();
                    break;
				default:
					callback.unspecifiedResponse(json, code);
					break;
				}
			}
		} else {
			callback.unspecifiedResponse(json, code);
		}
	}

    /**
     * The body is read line by line, with "\n" added after each line, so a one-line body "{}"
     * yields "{}\n" and an empty body leaves sb untouched. The full body text is written to the
     * debug log. Closing the reader in finally also closes the body stream.
     */
    public int getResponse(Response response, StringBuilder sb) throws IOException {
        Log.d("TFA setup2", "Received response");
        int code=response.code();
        Log.d("TFA setup2", "Response code="+code);
        BufferedReader br= null;
        try {
            br= new BufferedReader(new InputStreamReader(response.body().byteStream(), "utf-8"));
            String line;
            while ((line=br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            Log.d("TFA setup2", "Response=" + sb.toString());
            return code;
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

	/**
	 * valueOf matches exact constant names, so each server code must equal one of these after the
	 * '2' to 'T' mapping used in setupStep2. Any other code throws and is reported as clientError.
	 */
	private enum ErrorCode {
		BAD_AUTHENTICATION, INVALID_CREDENTIALS, SETUP_ALREADY_DONE, PHONE_NUMBER_INVALID, NEEDS_SETUP, TFA_TOKEN_INVALID, PHONE_NUMBER_WRONG, TOKEN_INVALID;
	}

	public enum ReceiverType {
		SMS;
	}

	/**
	 * These are the accepted values of attributes.result in a 200 initiation response; any other
	 * value becomes clientError.
	 */
	private enum TwoFactorAuthenticationState {
		COOLDOWN, SENT, NOT_NEEDED, NEEDS_SETUP;
	}
}
