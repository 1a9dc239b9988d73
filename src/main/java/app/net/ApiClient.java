/*
 * Sends HTTP requests through the legacy Apache client and returns the response body as text, or
 * as decoded bytes for fetchScreenshot. Each call builds a new DefaultHttpClient and shuts its
 * connection manager down in finally, so no connection is reused between calls. Apart from
 * fetchScreenshot, requests to URLs containing ApiUrls.baseUrl get platform and app-version
 * headers, and an active session adds its id as the accessToken header. Caught errors are printed.
 * After that, the POST, PUT and DELETE methods return an empty string, and the GET methods and
 * fetchScreenshot return null. The session field is reassigned from SessionState.getInstance() in
 * every call.
 */
package app.net;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import app.util.SessionState;
import com.tordenex.main.api.ApiUrls;

@SuppressWarnings("deprecation")
public class ApiClient {
    private SessionState session;
    /**
     * Extra headers are applied after the defaults and the session token. setHeader replaces a
     * header of the same name, so a caller can override them: passing {"Content-Type":
     * "text/plain"} wins over the JSON default.
     */
    public String postWithHeaders(String url, String postBody, String contentType, Map<String,String> extraHeaders) {
        String servRsp = "";
        HttpClient httpclient = null;
        try {
            session=SessionState.getInstance();
            httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type",contentType!=null?contentType:"application/json");
            // This is a substring match, so any URL with the base URL anywhere in it, including
            // its query string, gets these headers.
            if(url.contains(ApiUrls.baseUrl)){
                httpPost.setHeader("platform", "ar");
                httpPost.setHeader("app-version", "2.0.198.1");
            }
            if(session.isActive())
                httpPost.setHeader("accessToken",session.getSessionId());
            addPostHeaders(httpPost,extraHeaders);
            if(postBody != null)
                httpPost.setEntity(new ByteArrayEntity(postBody.getBytes("UTF8")));
            HttpResponse response = httpclient.execute(httpPost);
            // The entity is not checked for null here. A response without one makes EntityUtils
            // throw, the catch-all below takes it, and the empty string is returned.
            servRsp = EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch(Exception ex){
            ex.printStackTrace();
        } finally {
            // httpclient stays null if construction failed, so shutdown runs only for a client
            // that exists.
            if(httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        return servRsp;
    }

    /**
     * Works like postWithHeaders without caller headers. Only I/O and encoding errors are caught,
     * so a runtime failure such as a null url propagates after finally has shut the client down.
     */
    public String postBody(String url, String postBody, String contentType) {
        String servRsp = "";
        HttpClient httpclient = null;
        try {
            session=SessionState.getInstance();
            httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type",contentType!=null?contentType:"application/json");
            if(url.contains(ApiUrls.baseUrl)){
                httpPost.setHeader("platform", "ar");
                httpPost.setHeader("app-version", "2.0.198.1");
            }
            if(session.isActive())
                httpPost.setHeader("accessToken",session.getSessionId());
            if(postBody != null)
                httpPost.setEntity(new ByteArrayEntity(postBody.getBytes("UTF8")));
            HttpResponse response = httpclient.execute(httpPost);
            // A response without an entity leaves servRsp empty instead of failing.
            if(response.getEntity() != null)
                servRsp = EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        return servRsp;
    }

    /**
     * Headers and body are handled as in postWithHeaders. Only the method name on the request line
     * differs, and a missing response entity yields the empty string.
     */
    public String deleteWithBody(String url, String postBody, String contentType,Map<String,String> extraHeaders) {
        String servRsp = "";
        HttpClient httpclient = null;
        try {
            session=SessionState.getInstance();
            httpclient = new DefaultHttpClient();
            // A POST request reported as DELETE, so that a body can be sent with it
            HttpPost httpPost = new HttpPost(url) {
                @Override
                public String getMethod() {
                    return "DELETE";
                }
            };
            httpPost.setHeader("Content-Type",contentType!=null?contentType:"application/json");
            if(url.contains(ApiUrls.baseUrl)){
                httpPost.setHeader("platform", "ar");
                httpPost.setHeader("app-version", "2.0.198.1");
            }
            if(session.isActive())
                httpPost.setHeader("accessToken",session.getSessionId());
            addPostHeaders(httpPost,extraHeaders);
            if(postBody != null)
                httpPost.setEntity(new ByteArrayEntity(postBody.getBytes("UTF8")));
            HttpResponse response = httpclient.execute(httpPost);
            if(response.getEntity() != null)
                servRsp = EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        return servRsp;
    }

    /**
     * The content type defaults to form encoding. The pairs are URL-encoded as UTF-8, so
     * [(a,1),(b,2)] is sent as a=1&b=2, and repeated names are sent as repeated pairs.
     */
    public String postForm(String url, List<NameValuePair> postBody, String contentType, Map<String, String> extraHeaders) {
        String servRsp = "";
        HttpClient httpclient = null;
        try {
            session=SessionState.getInstance();
            httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type",contentType!=null?contentType:"application/x-www-form-urlencoded");
            if(url.contains(ApiUrls.baseUrl)){
                httpPost.setHeader("platform", "ar");
                httpPost.setHeader("app-version", "2.0.198.1");
            }
            if(session.isActive())
                httpPost.setHeader("accessToken",session.getSessionId());
            addPostHeaders(httpPost,extraHeaders);
            if(postBody != null)
                httpPost.setEntity(new UrlEncodedFormEntity(postBody, "utf-8"));
            HttpResponse response = httpclient.execute(httpPost);
            if(response.getEntity() != null)
                servRsp = EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        return servRsp;
    }

    /**
     * A null map adds nothing. setHeader replaces an existing header with the same name instead of
     * adding a second one, which is what lets callers override the defaults.
     */
    private void addPostHeaders(HttpPost httpPost,Map<String, String> extraHeaders){
        if(extraHeaders!=null){
            for (Map.Entry<String, String> set :
                    extraHeaders.entrySet()) {
                httpPost.setHeader(set.getKey(), set.getValue());
            }
        }
    }

    /**
     * Same rule as addPostHeaders, for GET requests.
     */
    private void addGetHeaders(HttpGet httpGet,Map<String, String> extraHeaders){
        if(extraHeaders!=null){
            for (Map.Entry<String, String> set :
                    extraHeaders.entrySet()) {
                httpGet.setHeader(set.getKey(), set.getValue());
            }
        }
    }
    /**
     * Fetches a JSON report and returns the decoded bytes of the base64 JPEG held in the data
     * field several objects deep. If an object on that path is missing, getJSONObject throws a
     * JSONException, which is caught, so null is returned. No app headers or session token are
     * sent.
     */
    public byte[] fetchScreenshot ( String serverUri) {
        byte[] responseBytes = null;
        HttpClient client = null;
        try
        {
            session=SessionState.getInstance();
            HttpParams httpParams = new BasicHttpParams();
            // Sets 10,000 ms limits both on connecting and on waiting for data, so a stalled
            // server fails after 10 seconds instead of blocking the caller.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            client = new DefaultHttpClient(httpParams);
            HttpGet httpPost=new HttpGet(serverUri);
            String response=EntityUtils.toString(client.execute(httpPost).getEntity());
            JSONObject jsonObject=new JSONObject(response);
            String screenshotUrl=jsonObject.getJSONObject("lighthouseResult").getJSONObject("audits")
                    .getJSONObject("final-screenshot").getJSONObject("details").optString("data");
            // Strip the data URI prefix and turn URL-safe Base64 into standard Base64
            responseBytes= Base64.decode(screenshotUrl.replace("data:image/jpeg;base64,","").replace("-", "+").replace("_", "/"),Base64.DEFAULT);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(client != null)
                client.getConnectionManager().shutdown();
        }
        return responseBytes;
    }

    /**
     * Sends no body, but Content-Type is still set and defaults to JSON.
     */
    public String delete(String url,String contentType) {
        String servRsp = "";
        HttpClient httpclient = null;
        try {
            session=SessionState.getInstance();
            httpclient = new DefaultHttpClient();
            HttpDelete httpDelete = new HttpDelete(url);
            httpDelete.setHeader("Content-Type",contentType!=null?contentType:"application/json");
            if(url.contains(ApiUrls.baseUrl)){
                httpDelete.setHeader("platform", "ar");
                httpDelete.setHeader("app-version", "2.0.198.1");
            }
            if(session.isActive())
                httpDelete.setHeader("accessToken",session.getSessionId());
            HttpResponse response = httpclient.execute(httpDelete);
            if(response.getEntity() != null)
                servRsp = EntityUtils.toString(response.getEntity());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        return servRsp;
    }

    /**
     * Caller headers are applied before the session token here, so an active session's accessToken
     * replaces any accessToken in headers.
     */
    public String getWithHeaders( String serverUri,HashMap<String,String> headers) {
        String responseString = null;
        HttpClient client = null;
        try
        {
            session=SessionState.getInstance();
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            client = new DefaultHttpClient(httpParams);
            HttpGet httpPost=new HttpGet(serverUri);
            if(serverUri.contains(ApiUrls.baseUrl)){
                httpPost.setHeader("platform", "ar");
                httpPost.setHeader("app-version", "2.0.198.1");
            }
            if(headers!=null)
                addGetHeaders(httpPost,headers);
            if(session.isActive())
                httpPost.setHeader("accessToken",session.getSessionId());
            // UTF-8 is used only when the response names no charset.
            responseString=EntityUtils.toString(client.execute(httpPost).getEntity(),HTTP.UTF_8);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(client != null)
                client.getConnectionManager().shutdown();
        }
        return responseString;
    }

    public String get( String serverUri) {
        String responseString = null;
        HttpClient client = null;
        try
        {
            session=SessionState.getInstance();
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            client = new DefaultHttpClient(httpParams);
            HttpGet httpPost=new HttpGet(serverUri);
            if(serverUri.contains(ApiUrls.baseUrl)){
                httpPost.setHeader("platform", "ar");
                httpPost.setHeader("app-version", "2.0.198.1");
            }
            // The token goes only to URLs containing ApiUrls.baseUrl or ApiUrls.quizUrl, so
            // requests to any other URL carry no session id.
            if(session.isActive() && (serverUri.contains(ApiUrls.baseUrl) || serverUri.contains(ApiUrls.quizUrl)))
                httpPost.setHeader("accessToken",session.getSessionId());
            // With no charset in the response, EntityUtils decodes as ISO-8859-1, unlike
            // getWithHeaders, which falls back to UTF-8.
            responseString=EntityUtils.toString(client.execute(httpPost).getEntity());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(client != null)
                client.getConnectionManager().shutdown();
        }
        return responseString;
    }

    /**
     * Unlike getWithHeaders, caller headers are applied after the session token, so a
     * caller-supplied accessToken wins. A null map adds nothing.
     */
    public String getWithHeaderMap( String serverUri,Map<String,String> extraHeaders) {
        String responseString = null;
        HttpClient client = null;
        try
        {
            session=SessionState.getInstance();
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            client = new DefaultHttpClient(httpParams);
            HttpGet httpPost=new HttpGet(serverUri);
            if(serverUri.contains(ApiUrls.baseUrl)){
                httpPost.setHeader("platform", "ar");
                httpPost.setHeader("app-version", "2.0.198.1");
            }
            if(session.isActive())
                httpPost.setHeader("accessToken",session.getSessionId());
            addGetHeaders(httpPost,extraHeaders);
            responseString=EntityUtils.toString(client.execute(httpPost).getEntity());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(client != null)
                client.getConnectionManager().shutdown();
        }
        return responseString;
    }

    /**
     * A PUT counterpart of postBody, with the same headers and UTF-8 body. It returns an empty
     * string for a response without a body or after a caught error, and it takes no caller
     * headers.
     */
    public String put(String url, String postBody, String contentType) {
        String servRsp = "";
        HttpClient httpclient = null;
        try {
            session=SessionState.getInstance();
            httpclient = new DefaultHttpClient();
            HttpPut httpPut = new HttpPut(url);
            httpPut.setHeader("Content-Type",contentType!=null?contentType:"application/json");
            if(url.contains(ApiUrls.baseUrl)){
                httpPut.setHeader("platform", "ar");
                httpPut.setHeader("app-version", "2.0.198.1");
            }
            if(session.isActive())
                httpPut.setHeader("accessToken",session.getSessionId());
            if(postBody != null)
                httpPut.setEntity(new ByteArrayEntity(postBody.getBytes("UTF8")));
            HttpResponse response = httpclient.execute(httpPut);
            if(response.getEntity() != null)
                servRsp = EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        return servRsp;
    }
}
