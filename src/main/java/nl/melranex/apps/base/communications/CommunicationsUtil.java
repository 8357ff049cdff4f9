/*
 * Static helpers for talking HTTP and JSON to a server, plus a connectivity check and a login link
 * builder. Each request method attaches the shared Session's JSESSIONID cookie when that session
 * is valid, sends the request and then refreshes the session with its own token. doGet and the
 * URL-taking doPost read the reply themselves through getResponse and return the status code. The
 * connection-taking doPost and doPatch only send, so the caller must read the reply with a
 * getResponse overload afterwards, on a connection such as one from createRequest.
 */
package nl.melranex.apps.base.communications;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.melranex.apps.base.model.security.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util with communication help methods.
 */
public abstract class CommunicationsUtil
{

   static private final String TAG = "CommUtil";

   /**
    * Returns true as soon as any network known to the ConnectivityManager is in the CONNECTED
    * state; without that service, or with no connected network, it returns false.
    */
   static public boolean hasInternet(Activity context)
   {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null)
      {
         return false;
      }
      for (NetworkInfo networkInfo : cm.getAllNetworkInfo())
      {
         if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
         {
            return true;
         }
      }

      return false;
   }


   /**
    * Puts the username and password in the query string, with Uri.encode escaping reserved
    * characters, so a password such as "a&b" becomes "a%26b" and cannot split into a second
    * parameter.
    */
   static public String getInlogLink(String username, String password)
   {
      StringBuilder sb = new StringBuilder("https://www.portal.example/gzm/appreg/app_reg?")
         .append("_username=").append(Uri.encode(username))
         .append("&_passwd=").append(Uri.encode(password));
      return sb.toString();
   }


   /**
    * Returns an unconnected connection with caching off, a 10 second connect timeout and a 60
    * second read timeout; the method, headers and body are set later by doPost or doPatch.
    */
   public static HttpURLConnection createRequest(String link) throws IOException
   {
      URL url = new URL(link);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setUseCaches(false);
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(60000);

      return conn;
   }


   /**
    * Shared by all request methods here: its validity decides whether the cookie is sent, and its
    * token is passed back to refresh after each exchange.
    */
   private static Session session = Session.getInstance();

   /**
    * Fills responseValue with the reply body and returns the HTTP status; the connection is
    * disconnected in every case, and the refresh at the end runs only once a response was read, so
    * an exception skips it.
    */
   public static int doGet(String urlstr, final StringBuilder responseValue) throws IOException
   {
      Log.d(TAG, "Doing HttpGet on url=" + urlstr);
      HttpURLConnection conn = null;
      try
      {
         URL url = new URL(urlstr);
         conn = (HttpURLConnection) url.openConnection();
         conn.setRequestMethod("GET");
         conn.setUseCaches(false);
         conn.setConnectTimeout(10000);
         conn.setReadTimeout(60000);
         if (session.isValid())
         {
            conn.setRequestProperty("Cookie", "JSESSIONID=" + session.getToken());
         }

         conn.connect();
         int result = getResponse(conn, responseValue);
         if (session.isValid())
         {
            session.refresh(session.getToken());
         }
         return result;
      }
      finally
      {
         if (conn != null)
         {
            conn.disconnect();
         }
      }
   }


   /**
    * Posts the content as JSON on the given connection.
    * The JSESSIONID cookie is sent when the session is valid.
    *
    * @param connection the connection.
    * @param content the content object.
    * @throws IOException
    */
   public static void doPost(HttpURLConnection connection, JSONObject content) throws IOException
   {
      // This sets the method and headers, so the connection must not be connected yet; the reply
      // is not read here, so call getResponse on the same connection afterwards.
      Log.d(TAG, "Doing HttpPost on url=" + connection.getURL().toString());
      Log.d(TAG, "Headers: " + connection.getRequestProperties());
      Log.d(TAG, "Content=" + content.toString());

      OutputStreamWriter out = null;
      try
      {
         connection.setDoOutput(true);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", "application/json");
         if (session.isValid())
         {
            connection.setRequestProperty("Cookie", "JSESSIONID=" + session.getToken());
         }

         connection.connect();
         out = new OutputStreamWriter(connection.getOutputStream());

         out.write(content.toString());
         out.flush();
      }
      finally
      {
         if (out != null)
         {
            out.close();
         }
         // Being in finally, this refresh also runs when writing the body threw.
         if (session.isValid())
         {
            session.refresh(session.getToken()); // update the ping datetime
         }
      }
   }

   /**
    * Follows the same cookie, send, read and refresh order as doGet, but with a 10 second read
    * timeout and an Accept header asking for JSON.
    */
   public static int doPost(String urlstr, JSONObject content, final StringBuilder responseValue) throws IOException
   {
      Log.d(TAG, "Doing HttpPost on url=" + urlstr + " with content=" + content.toString());
      HttpURLConnection conn = null;
      OutputStreamWriter out = null;
      try
      {
         URL url = new URL(urlstr);
         conn = (HttpURLConnection) url.openConnection();
         conn.setDoOutput(true);
         conn.setRequestMethod("POST");
         conn.setUseCaches(false);
         conn.setConnectTimeout(10000);
         conn.setReadTimeout(10000);
         conn.setRequestProperty("Content-Type", "application/json");
         conn.setRequestProperty("Accept", "application/json");
         if (session.isValid())
         {
            conn.setRequestProperty("Cookie", "JSESSIONID=" + session.getToken());
         }

         conn.connect();
         out = new OutputStreamWriter(conn.getOutputStream());

         out.write(content.toString());
         out.flush();

         int result = getResponse(conn, responseValue);

         if (session.isValid())
         {
            session.refresh(session.getToken()); // update the ping datetime
         }
         return result;
      }
      finally
      {
         if (conn != null)
         {
            conn.disconnect();
         }
         if (out != null)
         {
            out.close();
         }
      }
   }


   /**
    * Works like the connection-taking doPost with the PATCH method instead; the reply is likewise
    * left for the caller to read.
    */
   @Deprecated
   public static void doPatch(HttpURLConnection connection, JSONObject content) throws IOException
   {
      Log.d(TAG, "Doing HttpPatch on url=" + connection.getURL().toString() + " with content=" + content.toString());

      OutputStreamWriter out = null;
      try
      {
         connection.setDoOutput(true);
         connection.setRequestMethod("PATCH");
         connection.setRequestProperty("Content-Type", "application/json");
         if (session.isValid())
         {
            connection.setRequestProperty("Cookie", "JSESSIONID=" + session.getToken());
         }

         connection.connect();
         out = new OutputStreamWriter(connection.getOutputStream());

         out.write(content.toString());
         out.flush();
      }
      finally
      {
         if (out != null)
         {
            out.close();
         }
         if (session.isValid())
         {
            session.refresh(session.getToken()); // update the ping datetime
         }
      }
   }


   /**
    * Discards the status code and parses the whole body as one JSON object; an empty body yields
    * an empty object, while text that is not a JSON object throws JSONException.
    */
   public static JSONObject getResponse(HttpURLConnection conn) throws IOException, JSONException
   {
      final StringBuilder responseValue = new StringBuilder();
      getResponse(conn, responseValue);
      if (!responseValue.toString().isEmpty())
      {
         return new JSONObject(responseValue.toString());
      }
      else
      {
         return new JSONObject();
      }
   }

   /**
    * getInputStream throws for error statuses such as 404, so the catch falls back to the error
    * stream; each line gets a trailing newline, so a body with lines "a" and "b" becomes "a\nb\n".
    */
   public static int getResponse(HttpURLConnection conn, final StringBuilder responseValue) throws IOException
   {
      Log.d(TAG, "Received response");
      int responseCode = conn.getResponseCode();
      Log.d(TAG, "Response code=" + responseCode);

      BufferedReader reader;
      try
      {
         reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
      }
      catch (Exception e)
      {
         Log.d(TAG, "Caught exception '" + e + "' while reading inputstream, trying to read errorstream.");
         if (conn.getErrorStream() == null)
         {
            // no body to read, as with an error status that sends none
            return responseCode;
         }
         reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "utf-8"));
      }
      String response;
      while ((response = reader.readLine()) != null)
      {
         responseValue.append(response);
         responseValue.append("\n");
      }
      reader.close();
      // The body is left out: a login's carries the session token.
      Log.d(TAG, "Response read, " + responseValue.length() + " characters");
      return responseCode;
   }

}
