/*
 * Runs on an IntentService worker and answers action strings. It registers or unregisters the GCM
 * id with a web server, reports hashed device identifiers, shows notifications and fetches a list
 * of registered application names. Results go back only as broadcasts. Every server call first
 * derives a device identifier, cached in the subclass's preferences file, and sends only its MD5
 * hex digest. Base URL, debug flag and debug email are static, so they are shared by all instances
 * and should be set before intents are sent.
 */
package fr.obdelor.notifications;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GCMAbstractServerIntentService extends IntentService {
	
	/**
	 * Static, so the last constructor call or setDebug wins for every instance.
	 */
	protected static boolean mDebug = false;
	protected static String mBaseUrl = "http://manager.vendor.example";
	protected static String mDebugEmailAddress = null;
	
	/**
	 * Passes the current static value, so a default-constructed service keeps whatever setDebug
	 * chose instead of resetting it.
	 */
	public GCMAbstractServerIntentService() {
		this(mDebug);
	}
	
	public GCMAbstractServerIntentService(boolean debug) {
		super("GCMServerIntentService");
		mDebug = debug;
	}
	
	/**
	 * IntentService runs this off the main thread, one intent at a time, which is why the blocking
	 * HTTP calls below are allowed. A null or unknown action is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			
			if (action.equals("fr.obdelor.notifications.intent.REGISTER")) {
				String registrationId = intent.getStringExtra("fr.obdelor.notifications.extra.REGISTRATION_ID");
				registerOnServer(this, registrationId);
				// UPDATE is broadcast whether or not the server call succeeded; receivers must
				// read GCMRegistrar's registered-on-server flag for the outcome.
				Intent intentUpdate = new Intent("fr.obdelor.notifications.intent.UPDATE");
				sendBroadcast(intentUpdate);	
				
			} else if (action.equals("fr.obdelor.notifications.intent.UNREGISTER")) {
				String registrationId = intent.getStringExtra("fr.obdelor.notifications.extra.REGISTRATION_ID");
				unregisterFromServer(this, registrationId);
				Intent intentUpdate = new Intent("fr.obdelor.notifications.intent.UPDATE");
				sendBroadcast(intentUpdate);
				
			} else if (action.equals("fr.obdelor.notifications.intent.GET_INFORMATION")) {
				Intent informationIntent = new Intent("fr.obdelor.notifications.intent.GET_INFORMATION");
				// APPLICATION_UDID hashes the identifier joined with the bundle name, so it
				// differs per bundle name for the same device; MD5_DEVICE_ID is null when no
				// identifier could be found.
				String device_id = getDeviceIdentifier(this);
				informationIntent.putExtra("fr.obdelor.notifications.extra.DEVICE_ID", device_id);
				informationIntent.putExtra("fr.obdelor.notifications.extra.MD5_DEVICE_ID", MD5(device_id));
				informationIntent.putExtra("fr.obdelor.notifications.extra.APPLICATION_UDID", MD5(device_id + getApplicationBundleName()));
				sendBroadcast(informationIntent);
				
			} else if (action.equals("fr.obdelor.notifications.intent.DISPLAY_NOTIFICATION")) {
				displayNotification(this, intent);
				
			} else if (action.equals("fr.obdelor.notifications.intent.GET_REGISTERED_APPLICATIONS")) {
				Intent applicationsInformationIntent = new Intent("fr.obdelor.notifications.intent.GET_REGISTERED_APPLICATIONS");
				// Null when there is no device identifier, the reply is not 200, or a request or
				// parse error occurred.
				String[] applications = getRegisteredApplications(this);
				applicationsInformationIntent.putExtra("fr.obdelor.notifications.extra.REGISTERED_APPLICATIONS", applications);
				sendBroadcast(applicationsInformationIntent);
			}
			
		}
	}
	
	/**
	 * Returns silently without a device identifier or bundle name. The JSON goes out as one
	 * url-encoded form field named jsonMessage; date is in seconds, and the debug email is added
	 * only in debug mode when non-empty. Only a 200 reply sets the registered-on-server flag;
	 * other statuses and caught exceptions leave it unchanged and show only in debug logs.
	 */
	private void registerOnServer(Context context, String registrationId) {

		String deviceIdentifier = getDeviceIdentifier(context);
		if (deviceIdentifier == null || deviceIdentifier.length() == 0) {
			return;
		}
		String applicationBundleName = getApplicationBundleName();
		if (applicationBundleName == null || applicationBundleName.length() == 0) {
			return;
		}

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(getBaseUrl()+"/notifications/register");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("applicationBundleName", applicationBundleName);
			// macAddr and appUdid carry MD5 digests, the second combined with the bundle name as
			// in GET_INFORMATION, so the raw identifier is not sent.
			jsonObject.put("macAddr", MD5(deviceIdentifier));
			jsonObject.put("appUdid", MD5(deviceIdentifier + applicationBundleName));
			jsonObject.put("token", registrationId);
			jsonObject.put("target", "gcm");
			jsonObject.put("language", Locale.getDefault().getLanguage());
			jsonObject.put("deviceOs", "Android");
			jsonObject.put("osVersion", Build.VERSION.RELEASE);
			jsonObject.put("deviceModel", Build.MODEL);
			// Can throw NameNotFoundException, caught below, which abandons the request.
			jsonObject.put("applicationVersion", getApplicationVersion());
			jsonObject.put("date", System.currentTimeMillis()/1000);

			if (mDebug) {
				String debugEmail = getDebugEmailAddress();
				if (debugEmail != null && debugEmail.length() > 0) {
					jsonObject.put("debug", debugEmail);
				}
			}

			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("jsonMessage", jsonObject.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));

			if (mDebug) {
				Log.d(getClass().getName(), "Registering on server with message "+jsonObject.toString());
			}
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				if (mDebug) {
					Log.d(getClass().getName(), "Registration on server completed");
				}
			} else {
				if (mDebug) {
					Log.d(getClass().getName(), "Registration on server failed with status "+status);
				}
			}
			httpClient.getConnectionManager().shutdown();
		} catch (JSONException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		} catch (NullPointerException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		} catch (PackageManager.NameNotFoundException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends only the bundle name and hashed identifier; a 200 reply clears the
	 * registered-on-server flag, anything else leaves it as it was.
	 */
	private void unregisterFromServer(Context context, String registrationId) {
		String deviceIdentifier = getDeviceIdentifier(context);
		if (deviceIdentifier == null || deviceIdentifier.length() == 0) {
			return;
		}
		String applicationBundleName = getApplicationBundleName();
		if (applicationBundleName == null || applicationBundleName.length() == 0) {
			return;
		}
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(getBaseUrl()+"/notifications/unregister");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("applicationBundleName", applicationBundleName);
			jsonObject.put("macAddr", MD5(deviceIdentifier));

			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("jsonMessage", jsonObject.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
			
			if (mDebug) {
				Log.d(getClass().getName(), "Unregistering from server with message "+jsonObject.toString());
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status == 200) {
				GCMRegistrar.setRegisteredOnServer(context, false);
				if (mDebug) {
					Log.d(getClass().getName(), "Unregistration from server completed");
				}
			} else {
				if (mDebug) {
					Log.d(getClass().getName(), "Unregistration on server failed with status "+status);
				}
			}
			httpClient.getConnectionManager().shutdown();
		} catch (JSONException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		} catch (NullPointerException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (mDebug) {
				e.printStackTrace();
			}
		}
	}

	private String[] getRegisteredApplications(Context context) {
		String []registeredApplications = null;
		String deviceIdentifier = getDeviceIdentifier(context);
		if (deviceIdentifier != null && deviceIdentifier.length() > 0) {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// Both query values are MD5 hex strings, only 0-9 and a-f, so they need no URL
				// encoding.
				HttpGet httpGet = new HttpGet(getBaseUrl()+"/notifications/getRegisteredApps"+"?appUdid="+MD5(deviceIdentifier + getApplicationBundleName())+"&macAddr="+MD5(deviceIdentifier));
				if (mDebug) {
					Log.d(getClass().getName(), "Getting registered applications at "+httpGet.getURI());
				}
				HttpResponse response = httpClient.execute(httpGet);
				int status = response.getStatusLine().getStatusCode();
				if (mDebug) {
					Log.d(getClass().getName(), "Got registered applications with status "+status);
				}
				if (status == 200) {
					String responseString = EntityUtils.toString(response.getEntity());
					if (mDebug) {
						Log.d(getClass().getName(), "Got registered applications with response "+responseString);
					}
					// The body must be a JSON array; each element is converted to a string, and an
					// empty array yields a zero-length result rather than null.
					JSONArray jsonArray  = new JSONArray(responseString);
					int count = jsonArray.length();
					registeredApplications = new String[count];
					for (int i = 0; i < count; i++) {
						registeredApplications[i] = jsonArray.getString(i);
					}
				}
				httpClient.getConnectionManager().shutdown();
			} catch (ClientProtocolException e) {
				if (mDebug) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				if (mDebug) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				if (mDebug) {
					e.printStackTrace();
				}
			}
		}
		return registeredApplications;
	}

	/**
	 * Setters change configuration for every instance, including requests already queued but not
	 * yet handled, since the values are read when each request runs.
	 */
	public static void setDebug(boolean debug) {
		mDebug = debug;
	}
	
	public static void setBaseUrl(String baseUrl) {
		mBaseUrl = baseUrl;
	}
	
	public static void setDebugEmailAddress(String debugEmail) {
		mDebugEmailAddress = debugEmail;
	}
	
	public static boolean getDebug() {
		return mDebug;
	}
	
	public static String getBaseUrl() {
		return mBaseUrl;
	}
	
	public static String getDebugEmailAddress(){
		return mDebugEmailAddress;
	}

	private String getApplicationVersion() throws PackageManager.NameNotFoundException {
		PackageManager manager = getPackageManager();
		PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
		return info.versionName;
	}
	
	/**
	 * Reads the cached value first; otherwise tries ANDROID_ID unless a blacklist hook rejects it,
	 * then falls back to the Wi-Fi MAC address. Only a non-empty result is stored, so a failed
	 * lookup is retried on the next call and a stored value always wins over later system values.
	 */
	private String getDeviceIdentifier(Context context) {
		String deviceIdentifier = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences(getPreferencesFileName(), Context.MODE_PRIVATE);
		if (sharedPreferences.contains("fr.obdelor.notifications.preferences.DEVICE_ID")) {
			deviceIdentifier = sharedPreferences.getString("fr.obdelor.notifications.preferences.DEVICE_ID", "");
		} else {
			
			if (!isBlackListed()) {
				deviceIdentifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				if (isBlackListed(deviceIdentifier)) {
					deviceIdentifier = null;
				}
			}

			if (deviceIdentifier == null || deviceIdentifier.length() == 0) {
				deviceIdentifier = getMacAddress();
			}
			
			if (deviceIdentifier != null && deviceIdentifier.length() > 0) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("fr.obdelor.notifications.preferences.DEVICE_ID", deviceIdentifier);
				editor.commit();
			}
		}
		return deviceIdentifier;
	}
	
	/**
	 * Null when no WifiManager is available; otherwise whatever the current connection info
	 * reports.
	 */
	private String getMacAddress() {
		String macAddress = null;
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		}
		return macAddress;
	}
	
	/**
	 * Hooks that can veto ANDROID_ID for the whole device or for one value; both return false, so
	 * ANDROID_ID is always tried first.
	 */
	private boolean isBlackListed() {
        return false;
	}
	
	private boolean isBlackListed(String deviceIdentifier) {
        return false;
	}
	
    /**
     * Lowercase hex MD5 of the message bytes in the platform default charset, or null for null
     * input or when MD5 is unavailable.
     */
    private String MD5(String message){
    	String md5 = null;
    	if (message != null) {
    		try{
		        MessageDigest digest = MessageDigest.getInstance("MD5");
		        byte[] result = digest.digest(message.getBytes());
		        // BigInteger drops leading zero digits: a digest starting with byte 0x0a prints 31
		        // characters, so the loop pads back to 32.
		        md5 = new BigInteger(1, result).toString(16);
		        while(md5.length() < 32){ //40 for SHA-1
		            md5 = "0" + md5;
		        }
    		} catch(NoSuchAlgorithmException e){
		    	if (mDebug) {
		    		e.printStackTrace();
		    	}
		    	md5 = null;
		    }
    	}
        return md5;
    }
    
	/**
	 * Same scheme as GCMAbstractIntentService.displayNotification: the id comes from collapse_key
	 * relative to the start of the current year, is 0 when the key is absent or not numeric, and
	 * serves as both PendingIntent request code and notification id.
	 */
	@SuppressLint("NewApi")
	protected void displayNotification(Context context, Intent intent) {
		Bundle params = intent.getExtras();
		if (params != null) {
			String notificationMessage = params.getString("alert");
			String notificationTitle = params.getString("title");
			if (notificationTitle == null) {
				notificationTitle = getNotificationTitle();
			}
			int notificationId = 0;
			try {
				// Example: a key 172,800,000 ms past local 1 January gives 1,728,000; a key of 5
				// makes the difference negative, and the else branch yields 5 again.
				long notificationTimestamp = Long.parseLong(params.getString("collapse_key"));
				GregorianCalendar calendar = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), 0, 1);
				notificationTimestamp -= calendar.getTimeInMillis();
				if (notificationTimestamp > 0) {
					notificationId = (int) (notificationTimestamp / 100);
				} else {
					notificationId = (int) (calendar.getTimeInMillis() + notificationTimestamp);
				}
			} catch (NumberFormatException ne) {
				if (mDebug) {
					ne.printStackTrace();
				}
			} catch (Exception e) {
				if (mDebug) {
					e.printStackTrace();
				}
			}
			if (mDebug) {
				Log.d(getClass().getName(), "Displaying notification with identifier "+notificationId);
			}
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent targetIntent = new Intent(this, getNotificationActivityClass());
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			targetIntent.putExtra("alert", notificationMessage);
			targetIntent.putExtra("title", notificationTitle);
			targetIntent.putExtra("extras", params);
			PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification;
			// Builder is used only from API 11; older devices get the deprecated constructor,
			// which takes the message as ticker text.
			if (Build.VERSION.SDK_INT < 11) {
				notification = new Notification(getNotificationIconId(), notificationMessage, System.currentTimeMillis());
				notification.contentIntent = contentIntent;
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			} else {
				notification = new Notification.Builder(this)
		        .setAutoCancel(true)
		        .setContentTitle(notificationTitle)
		        .setContentText(notificationMessage)
		        .setContentIntent(contentIntent)
		        .setDefaults(Notification.DEFAULT_SOUND)
		        .setSmallIcon(getNotificationIconId())
		        .setWhen(System.currentTimeMillis())
		        .build();
			}
			
			notificationManager.notify(notificationId, notification);
		}
	}
    
	/**
	 * Subclass hooks: the preferences file caching the device identifier, the bundle name that
	 * must be non-empty for register and unregister and is mixed into appUdid, and the
	 * notification title, icon and tap target.
	 */
	protected abstract String getPreferencesFileName();
    protected abstract String getApplicationBundleName();
	protected abstract String getNotificationTitle();
	protected abstract int getNotificationIconId();
	protected abstract Class<?> getNotificationActivityClass();
}
