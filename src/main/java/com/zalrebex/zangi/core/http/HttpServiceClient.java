/*
 * Sends requests to the backend's service endpoints and turns their JSON replies into
 * ServiceResult objects, using one of two transports picked per call by the rtmp flag. The HTTP
 * path posts url-encoded form fields, or a raw JSON body, through one shared Apache HTTP client
 * whose cookie store storeCookie and clearCookies manage. The rtmp path turns the fields into a
 * JSON string, hands it to the wrapper's httpRequest under a fresh id, and blocks until
 * RequestCallBack fills the matching PendingResponse or 20 s pass; the id-keyed static map is the
 * only state the two threads share. Each endpoint method builds a field map and a target
 * TypeReference and calls requestJson or fetchJson, which log failures and return null rather than
 * throw. The constructor registers the callback, so rtmp replies can only be routed after
 * getInstance has created the client.
 */
package com.zalrebex.zangi.core.http;

import android.util.Base64;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.services.HttpService;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.StringUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.wrapper.HttpRequestCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Realization of client to get data from the server via different
 * transports: HTTP and RTMP.
 */
public class HttpServiceClient implements HttpService {
    /**
     * One client and one context serve every HTTP call, so the cookie set by storeCookie is sent
     * with all later requests until clearCookies or stopService empties the store.
     */
    DefaultHttpClient httpClient;
    HttpContext httpContext;
    /**
     * Static so the static callback class can reach it; requestJson puts an entry just before
     * sending, and the entry leaves either through the callback's remove or through requestJson's
     * finally block, so finished requests leave nothing behind.
     */
    static Map<String, PendingResponse> pendingResponses = Collections.synchronizedMap(new HashMap<String, PendingResponse>());
    /**
     * An AtomicLong lets concurrent rtmp requests on different threads draw distinct ids without a
     * lock; a seed of 1000 gives the ids 1001, 1002 and so on.
     */
    private static final AtomicLong requestIds = new AtomicLong(System.currentTimeMillis());
    private static final String TAG = HttpServiceClient.class.getCanonicalName();

    /**
     * Sets 20,000 ms connect and socket-read timeouts and registers the reply callback with the
     * wrapper; because the registration happens only here, replies reach pendingResponses only
     * once an instance exists.
     */
    protected HttpServiceClient() {
        HttpParams myParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(myParams, 20000);
        HttpConnectionParams.setSoTimeout(myParams, 20000);

        this.httpClient = new DefaultHttpClient(myParams);
        this.httpContext = new BasicHttpContext();
        ZangiWrapper.setRequestCallBack(new RequestCallBack());
    }
    /**
     * volatile so a thread that skips the lock in getInstance sees a fully built client rather
     * than a partly initialised one.
     */
    private static volatile HttpServiceClient instance = null;


    /**
     * Double-checked locking: the outer check avoids the lock after creation, and the inner check
     * stops two threads that both saw null from each building a client and registering a second
     * callback.
     */
    public static HttpServiceClient getInstance() {
        if (instance == null) {
            synchronized (HttpServiceClient.class) {
                if (instance == null) {
                    instance = new HttpServiceClient();
                }
            }
        }
        return instance;
    }

    /**
     * Receives rtmp replies from the wrapper on its own thread and wakes the thread blocked in
     * requestJson on the matching PendingResponse.
     */
    static class RequestCallBack implements HttpRequestCallback {
        @Override
        public void onHttpResponse(String requestId, String body) {
            // remove both finds and unregisters the waiter in one step, so a second reply with the
            // same id, or a reply after requestJson gave up and removed the entry, finds nothing
            // and is dropped.
            PendingResponse pr = pendingResponses.remove(requestId);
            if (null != pr) {
                pr.body = body;
                // notifyAll must hold the monitor of pr, the same object requestJson waits on; the
                // waiter then reads body after it regains that monitor.
                synchronized (pr) {
                    pr.notifyAll();
                }
            }
        }
    }

    /**
     * Reports false unconditionally; requestJson asks the signaling service for connection state
     * instead.
     */
    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Store Http cookie
     *
     * @param cookie
     */
    public void storeCookie(String cookie) {
        // Removes all whitespace and backslashes, then splits on quote-colon-quote, so an input
        // shaped like {"c":"A=1; Path=/"} yields the two pieces {"c and A=1;Path=/"}.
        final String regexp = "\\s+";
        String stripped = cookie.replaceAll(regexp, "").replace("\\", "");
        String[] splt = stripped.split("\":\"");
        // With fewer than two pieces there is no cookie text; the stored username and stored
        // password (or the default password) are used to log in again, the login result is
        // discarded, and no cookie is stored by this call.
        if (splt.length < 2) {
            login(CoreEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""),
                    CoreEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", Constants.DEFAULT_PASSWORD), "4.3.3");
        } else {
            // Taking the second piece and dropping its last two characters, the closing quote and
            // brace in the example, leaves A=1;Path=/; a piece shorter than two characters makes
            // substring throw StringIndexOutOfBoundsException.
            String pcc = splt[1];
            String rcc = pcc.substring(0, pcc.length() - 2);
            String[] splr = rcc.split(";");
            // The first segment must be name=value. If it lacks "=", nameValue[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] nameValue = splr[0].split("=", 2);

            String name = nameValue[0].trim();
            String value = nameValue[1].trim();

            BasicClientCookie cook = new BasicClientCookie(name, value);

            // Walks the attributes after the name=value segment; whitespace is already gone, so
            // names compare without spaces and case-insensitively, for example Max-Age=60 or
            // secure.
            for (int ii = 1; ii < splr.length; ii++) {
                String attribute = splr[ii].trim();
                // split without a limit means a value that itself holds "=", such as Path=/a=b,
                // gives three parts, fails the length test below and is ignored.
                String[] attributeParts = attribute.split("=");
                String nm = attributeParts[0].trim();

                if (nm.equalsIgnoreCase("httponly")) {
                    // HttpOnly flag is ignored
                } else if (nm.equalsIgnoreCase("secure")) {
                    cook.setSecure(true);
                } else if (attributeParts.length == 2) {
                    // with value
                    String val = attributeParts[1].trim();
                    if (nm.equalsIgnoreCase("max-age")) {
                        // Long.parseLong throws NumberFormatException on a non-numeric value, and
                        // it is not caught here. The age is in seconds, added to the current time.
                        long maxAge = Long.parseLong(val);
                        // Max-Age=3600 gives an expiry one hour after this call; a negative age
                        // gives a date in the past.
                        Date dt = new Date(System.currentTimeMillis() + maxAge * 1000);
                        cook.setExpiryDate(dt);
                    } else if (nm.equalsIgnoreCase("domain")) {
                        cook.setDomain(val);
                    } else if (nm.equalsIgnoreCase("path")) {
                        cook.setPath(val);
                    } else if (nm.equalsIgnoreCase("comment")) {
                        cook.setComment(val);
                    }

                }
            }

            // Any domain an attribute set is overwritten here by the fixed backend host, taken up
            // to its first colon so a host:port literal would keep only the host.
            String[] tmpUrl = "rns.backend.example".split(":");
            if (tmpUrl.length > 0) {
                cook.setDomain(tmpUrl[0]);
            } else {
                cook.setDomain("rns.backend.example");
            }

            // Clearing first leaves this cookie as the only one in the store.
            clearCookies();
            this.httpClient.getCookieStore().addCookie(cook);
            Logger.info(TAG, "Http cookie set");
        }
    }

    /**
     * Adds authorization header acquiring credentials from cache
     *
     * @param req request to add header
     */
    private static void addAuthHeader(HttpRequestBase req) {
        // Reads the stored credentials with null defaults, unlike storeCookie's fallback to the
        // default password, so a missing or empty setting returns before any header is added.
        final String username = CoreEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        final String password = CoreEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);

        if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
            return;
        }

        try {
            // Standard Basic scheme over the UTF-8 bytes of username:password; for u and p the
            // header is Basic dTpw, and NO_WRAP keeps it on one line. Only postFormData calls
            // this.
            req.addHeader("Authorization",
                    "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean stopService() {
        // Empties the cookie store so the next request carries no session cookie, and returns
        // false in every case.
        this.clearCookies();
        Logger.debug(TAG, "stop");
        return false;
    }

    /**
     * Clear Http cookies
     */
    public void clearCookies() {
        // Clears the store of the shared client, which affects every later request from any
        // caller.
        this.httpClient.getCookieStore().clear();
    }

    /**
     * Sends HTTP POST request to server
     *
     * @param url      request url
     * @param postData request body
     * @return response body or null
     * @throws IOException
     */
    protected synchronized byte[] postBody(String url, String postData) throws IOException {

        // The policy is set on every call because getLocation replaces the client's params with a
        // fresh BasicHttpParams, which drops earlier settings.
        this.httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.RFC_2109);
        // Posts postData as the raw body with the fixed browser-style headers below; unlike
        // postFormData this path adds no Authorization header and relies on the stored cookie.
        HttpPost hp = new HttpPost(SignalingService.toServerUrl(url));

        hp.setHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        hp.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        hp.setHeader("Accept-Charset", "utf-8");

        // getBytes without a charset encodes with the platform's default charset.
        byte[] data = postData.getBytes();
        ByteArrayEntity ent = new ByteArrayEntity(data);
        hp.setEntity(ent);

        // Blocks the calling thread for up to the client's timeouts; since this method and
        // postFormData are synchronized on the instance, only one request at a time runs through
        // the shared client.
        HttpResponse hr = this.httpClient.execute(hp, this.httpContext);
        byte[] body = null;
        if (null != hr) {
            body = EntityUtils.toByteArray(hr.getEntity());
        }

        return body;
    }

    /**
     * Sends HTTP POST request to server
     *
     * @param url      request url
     * @param postData request body
     * @return response body or null
     * @throws IOException
     */
    protected synchronized byte[] postFormData(String url, Map<String, String> postData) throws IOException {
        // Same steps as postBody, except the body is url-encoded form fields and the Authorization
        // header is added when credentials are stored.
        this.httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.RFC_2109);
        HttpPost hp = new HttpPost(SignalingService.toServerUrl(url));
        hp.setHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        hp.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        hp.setHeader("Accept-Charset", "utf-8");
        addAuthHeader(hp);

        // One form field per map entry in HashMap iteration order; UrlEncodedFormEntity
        // percent-encodes in UTF-8, so {a=1, b=x y} becomes a body like a=1&b=x+y.
        List<BasicNameValuePair> lst = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, String> item : postData.entrySet()) {
            lst.add(new BasicNameValuePair(item.getKey(), item.getValue()));
        }

        hp.setEntity(new UrlEncodedFormEntity(lst, "utf-8"));
        HttpResponse hr = this.httpClient.execute(hp, this.httpContext);
        byte[] body = null;
        if (null != hr) {
            body = EntityUtils.toByteArray(hr.getEntity());
        }
        return body;
    }

    /**
     * class for synchronization on RTMP response
     */
    static class PendingResponse {
        /**
         * Null means no reply yet; the callback sets it, and the object also serves as the monitor
         * requestJson waits on and the callback notifies.
         */
        public String body = null;
    }

    /**
     * Fetch and deserialize data from specified URL
     *
     * @param url     data source
     * @param data    request body
     * @param typeRef {@link TypeReference} specifying target data type
     * @return Deserialized data
     */
    protected <T> T fetchJson(String url, String data, TypeReference typeRef) {
        // Posts data as a raw body through postBody and maps the reply to the type in typeRef with
        // unknown JSON properties ignored; every failure is logged and yields null, so callers
        // cannot tell a network error from a bad reply.
        T retValue = null;
        try {
            ObjectMapper om = new ObjectMapper();
            om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Logger.debug(TAG, "!!!!!getResponse HTTP start URL=" + url);
            byte[] resp = postBody(url, data);
            // If postBody returns null, new String throws NullPointerException, which the final
            // catch logs before null is returned.
            String tmpResult = new String(resp);
            Logger.debug(TAG, "!!!!!getResponse HTTP end =" + tmpResult);
            retValue = (T) om.readValue(resp, typeRef);
        } catch (JsonParseException e) {
            String errorMsg = e.getMessage();
            if (errorMsg == null) {
                // getMessage can be null, so a fixed placeholder text is logged in its place.
                errorMsg = "NullPointerException";
            }
            Logger.error(TAG, errorMsg);
            Logger.error(TAG, errorMsg, e);
        } catch (JsonMappingException e) {
            String errorMsg = e.getMessage();
            if (errorMsg == null) {
                errorMsg = "NullPointerException";
            }
            Logger.error(TAG, errorMsg);
            Logger.error(TAG, errorMsg, e);
        } catch (IOException e) {
            String errorMsg = e.getMessage();
            if (errorMsg == null) {
                errorMsg = "NullPointerException";
            }
            Logger.error(TAG, errorMsg);
            Logger.error(TAG, errorMsg, e);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            if (errorMsg == null) {
                errorMsg = "NullPointerException";
            }
            Logger.error(TAG, errorMsg);
            Logger.error(TAG, errorMsg, e);
        }
        return retValue;
    }

    /**
     * Fetch and deserialize data from specified URL.
     *
     * @param url     data source
     * @param data    request body
     * @param typeRef {@link TypeReference} specifying target data type
     * @param rtmp    specifies RTMP or HTTP transport must be used
     * @return Deserialized data
     */
    protected <T> T requestJson(String url, Map<String, String> data, TypeReference typeRef, boolean rtmp) {
        // rtmp true goes through the wrapper and waits for the callback; false posts form fields
        // through postFormData. Both branches return null on disconnection, timeout, transport
        // error or a reply that does not map to the target type.
        String reqHash = null;
        T retValue = null;
        if (rtmp) {
            // The id counts up from the client's start time in milliseconds, so two requests never
            // share one; it is passed to the wrapper and echoed back to RequestCallBack.onHttpResponse.
            reqHash = String.valueOf(requestIds.incrementAndGet());
            try {

                // Checked before any map entry exists, so a disconnected signaling service yields
                // null at once with no 20 s wait; the finally block then removes an id that was
                // never added.
                if (!CoreEngine.getInstance().getSignalingService().isConnected()) {
                    Logger.debug(TAG, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                    return null;
                }

                PendingResponse pr = new PendingResponse();
                ObjectMapper mapper = new ObjectMapper();
                // The whole field map becomes one JSON object string, for example
                // {"number":"123"}, passed to the wrapper as the request body.
                String postDataS = mapper.writeValueAsString(data);

                // The entry is registered before the request is sent, so a fast reply finds it in
                // pendingResponses. The callback matches replies only by this id.
                pendingResponses.put(reqHash, pr);
                Logger.debug(TAG, "!!!!!getResponse RTMP start URL=" + url);
                ZangiWrapper.httpRequest(reqHash, url, postDataS);

                // the response arrives through RequestCallBack
                synchronized (pr) {
                    // The wait is capped at 20 s; a reply that arrived before it is not waited for.
                    // A timeout leaves body null, so the method returns null.
                    if (pr.body == null) {
                        pr.wait(20 * 1000);
                    }
                }

                Logger.debug(TAG, "!!!!!getResponse RTMP end");
                // This mapper keeps Jackson's default of failing on unknown properties, unlike the
                // HTTP branch, so a reply with an unexpected field throws during mapping and the
                // catch returns null.
                mapper = new ObjectMapper();
                if (pr.body == null) {
                    return null;
                }

                // The cast to T is unchecked; a caller whose T does not match typeRef gets a
                // ClassCastException later at its own use site, not here.
                retValue = (T) mapper.readValue(pr.body, typeRef);
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                if (errorMsg == null) {
                    errorMsg = "NullPointerException";
                }
                Logger.error(TAG, errorMsg);
                Logger.error(TAG, errorMsg, e);
            } finally {
                // Runs on every exit, including timeout and exceptions, so a reply arriving later
                // finds no entry and the map does not grow with abandoned ids.
                pendingResponses.remove(reqHash);
            }
        } else {
            try {
                // Unknown JSON properties are ignored on this branch, so extra fields in a reply
                // do not fail mapping.
                ObjectMapper om = new ObjectMapper();
                om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                Logger.debug(TAG, "!!!!!getResponse HTTP start URL=" + url);
                byte[] resp = postFormData(url, data);
                String tmpResult = new String(resp);
                Logger.debug(TAG, "!!!!!getResponse HTTP end =" + tmpResult);
                // When the reply text contains this phrase, a fresh login runs with the stored
                // credentials; the current reply is still mapped and returned, and the request
                // itself is not repeated.
                if(tmpResult.contains("User is not logged in")){
                    login(CoreEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null),
                            CoreEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null), "4.3.3");
                }
                retValue = (T) om.readValue(resp, typeRef);
            } catch (JsonParseException e) {
                String errorMsg = e.getMessage();
                if (errorMsg == null) {
                    errorMsg = "NullPointerException";
                }
                Logger.error(TAG, errorMsg);
                Logger.error(TAG, errorMsg, e);
            } catch (JsonMappingException e) {
                String errorMsg = e.getMessage();
                if (errorMsg == null) {
                    errorMsg = "NullPointerException";
                }
                Logger.error(TAG, errorMsg);
                Logger.error(TAG, errorMsg, e);
            } catch (IOException e) {
                String errorMsg = e.getMessage();
                if (errorMsg == null) {
                    errorMsg = "NullPointerException";
                }
                Logger.error(TAG, errorMsg);
                Logger.error(TAG, errorMsg, e);
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                if (errorMsg == null) {
                    errorMsg = "NullPointerException";
                }
                Logger.error(TAG, errorMsg);
                Logger.error(TAG, errorMsg, e);
            }
        }
        return retValue;
    }

    /**
     * Always sent as HTTP form fields, never through the wrapper; the endpoint depends on
     * AppConfig.useNewRegistration, and only the newer one also receives an empty reseller field.
     * The result is returned as received.
     */
    public ServiceResult<LoginResultItem> login(String username, String password, String version) {
        ServiceResult<LoginResultItem> ret;
        Map<String, String> data = new HashMap<String, String>();
        data.put("password", password);
        data.put("version", version);
        data.put("username", username);
        data.put("android", "1");
        if (AppConfig.useNewRegistration == true) {
            data.put("reseller", "");
            ret = this.requestJson("https://rns.backend.example/services/v2/register3", data, new TypeReference<ServiceResult<LoginResultItem>>() {
            }, false);
        } else {
            ret = this.requestJson("https://rns.backend.example/services/v2/register/rn", data, new TypeReference<ServiceResult<LoginResultItem>>() {
            }, false);
        }

        return ret;
    }

    /**
     * The list is sent as one JSON array string in the contacts field, for example ["1","2"]; a
     * serialisation failure propagates as IOException before any request is made.
     */
    public ServiceResult<Boolean> blockContacts(List<String> contacts, String action, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        String con = mapper.writeValueAsString(contacts);
        data.put("contacts", con);
        data.put("action", action);
        ServiceResult<Integer> iRes = this.requestJson("https://rns.backend.example/services/v2/blockcontacts", data, new TypeReference<ServiceResult<Integer>>() {
        }, rtmp);
        ServiceResult<Boolean> ret = null;
        // A null reply from requestJson, for instance after a timeout, is passed on as null.
        if (iRes != null) {
            ret = new ServiceResult<Boolean>();
            ret.setMessage(iRes.getMessage());
            ret.setStatus(iRes.getStatus());
            // The server's integer is turned into a Boolean: 1 gives true, 0 or 2 give false, and
            // a null integer leaves the Boolean body unset.
            if (iRes.getBody() != null) {
                ret.setBody(iRes.getBody() == 1);
            }
        }

        return ret;
    }

    public ServiceResult<String> addReseller(String resellerName, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        data.put("reseller", resellerName);

        // Sends only the reseller name; the reply body is passed back as a string.
        return this.requestJson("https://rns.backend.example/services/v2/addReseller", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
    }

    public ServiceResult<Boolean> chargeCard(String card, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        data.put("card", card);

        // Sends the card value under card and returns the server's Boolean result as is.
        return this.requestJson("https://rns.backend.example/services/v2/chargingCard", data, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmp);
    }

    /**
     * Sends the same fields to the same endpoint as blockContacts but reads the reply body as a
     * list of strings instead of an integer.
     */
    public ServiceResult<List<String>> blockContactsWithList(List<String> contacts, String action, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        String con = mapper.writeValueAsString(contacts);
        data.put("contacts", con);
        data.put("action", action);
        return this.requestJson("https://rns.backend.example/services/v2/blockcontacts", data, new TypeReference<ServiceResult<List<String>>>() {
        }, rtmp);
    }

    public ServiceResult<RateRequestItem> getCallRates(String tmpPhone, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        // The phone is appended to the URL path as given and the field map stays empty, so the
        // number travels only in the URL.
        return this.requestJson("https://www.app.example/rates/getPrices_Phone/" + tmpPhone, data, new TypeReference<ServiceResult<RateRequestItem>>() {
        }, rtmp);
    }

    public ServiceResult<CallBackCallOutPriceName> getCallPrice(String phone, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        // Here the number goes in the number form field, not the URL path.
        data.put("number", phone);

        return this.requestJson("https://rns.backend.example/services/v2/getCallPrice", data, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {
        }, rtmp);
    }

    public ServiceResult<CountryPriceItem> getCountryPrices(String countryName, String tmpPhone, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();

        // The phone is appended to the URL path while the country name travels as a form field.
        data.put("country", countryName);
        return this.requestJson("https://www.app.example/rates/getPrices_PhoneCountry/" + tmpPhone, data, new TypeReference<ServiceResult<CountryPriceItem>>() {
        }, rtmp);
    }

    public ServiceResult<Boolean> shareSticker(String number, String action, String userName, String packageId, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        // Parameters map to fields as written: number goes under username, userName under stId and
        // packageId under fbId.
        data.put("username", number);
        data.put("action", action);
        data.put("stId", userName);
        data.put("fbId", packageId);
        return this.requestJson("https://rns.backend.example/services/fb/stshare", data, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmp);
    }

    public ServiceResult<Boolean> shareWithFriends(List<ListItem> friends, ListItem user, String promotionId, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        // friends and user are each serialised to a JSON string and sent as separate form fields;
        // this call goes to a different host from most others in the class.
        String friendsList = mapper.writeValueAsString(friends);
        String usr = mapper.writeValueAsString(user);
        data.put("friends", friendsList);
        data.put("user", usr);
        data.put("promotionId", promotionId);
        return this.requestJson("https://backend.example/services/fb/share", data, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmp);
    }

    public ServiceResult<Boolean> isUserRegistered(String number, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        // Sends the number under number and reads a Boolean back.
        data.put("number", number);

        return this.requestJson("https://rns.backend.example/services/v2/isuserregistered", data, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmp);
    }

    public ServiceResult<String> checkNumber(String number, String hashedNumbers, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        // hashedNumbers is sent under countryCode and number under username.
        data.put("countryCode", hashedNumbers);
        ServiceResult<String> retVal = null;

        if (AppConfig.useNewRegistration == true) {
            data.put("username", number);
            retVal = this.requestJson("https://rns.backend.example/services/v2/checknumber/rn", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        } else {
            data.put("username", number);
            retVal = this.requestJson("https://rns.backend.example/services/v2/checknumber/rn", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        }

        return retVal;
    }

    public ServiceResult<List<String>> checkNumbers(List<String> numsList, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            // contacts holds the list as a JSON array and list holds the JSON text 1; if the first
            // serialisation fails neither field is set, if the second fails only contacts is, and
            // the request is sent either way.
            data.put("contacts", mapper.writeValueAsString(numsList));
            data.put("list", mapper.writeValueAsString(1));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return this.requestJson("https://rns.backend.example/services/v2/checkNumbers/rn", data, new TypeReference<ServiceResult<List<String>>>() {
        }, rtmp);
    }

    public ServiceResult<String> setVerifyCode(String number, String pin, String code, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        ServiceResult<String> retVal = null;
        data.put("username", number);
        // pin must be non-null; an empty pin leaves out the password field entirely rather than
        // sending an empty value.
        if (pin.length() != 0) {
            data.put("password", pin);
        }
        data.put("verifycode", code);

        if (AppConfig.useNewRegistration == true) {
            retVal = this.requestJson("https://rns.backend.example/services/v2/setverify/rn", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        } else {
            retVal = this.requestJson("https://rns.backend.example/services/v2/setverify/rn", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        }

        return retVal;
    }

    public ServiceResult<String> setVerifyCall(String number, String pin, String code, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        ServiceResult<String> retVal = null;
        data.put("username", number);
        // Same field rules as setVerifyCode: a non-null pin is required and an empty one omits
        // password.
        if (pin.length() != 0) {
            data.put("password", pin);
        }
        data.put("verifycode", code);

        if (AppConfig.useNewRegistration == true) {
            retVal = this.requestJson("https://rns.backend.example/services/v2/setverifycall", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        } else {
            retVal = this.requestJson("https://rns.backend.example/services/v2/setverifycall", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        }

        return retVal;
    }

    public ServiceResult<List<Integer>> getMyStickers(boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();

        // The field map is empty; on the form path the caller is identified only by the
        // Authorization header and the stored cookie.
        return this.requestJson("https://rns.backend.example/services/v2/getmystickers", data, new TypeReference<ServiceResult<List<Integer>>>() {
        }, rtmp);
    }

    public ServiceResult<StickersServiceResultItem> getPackageByTab(String tab, String os, String language, String country, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("language", language);
        data.put("country", country);
        // Same endpoint as getPackageByCountry; the only difference is the extra tab field.
        data.put("tab", tab);
        data.put("os", os);

        return this.requestJson("https://rns.backend.example/services/v2/packagebycountryvirus", data, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, rtmp);
    }

    public ServiceResult<StickersServiceResultItem> getPackageByCountry(String language, String country, String os, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("language", language);
        data.put("country", country);
        // Sends no tab field, which is what sets this request apart from getPackageByTab.
        data.put("os", os);

        return this.requestJson("https://rns.backend.example/services/v2/packagebycountryvirus", data, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, rtmp);
    }

    public ServiceResult<List<String>> getStickerCountries(boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();

        // Empty field map; the reply is a list of strings.
        return this.requestJson("https://rns.backend.example/services/v2/getStickersCountry", data, new TypeReference<ServiceResult<List<String>>>() {
        }, rtmp);
    }

    public ServiceResult<StickerListItem> getStickerPackage(String packageId, String lan, boolean rtmp, String os) {
        Map<String, String> data = new HashMap<String, String>();
        // Note that rtmp comes before os in this method's parameter list, unlike most methods
        // here.
        data.put("stickerPackageId", packageId);
        data.put("language", lan);
        data.put("os", os);

        return this.requestJson("https://rns.backend.example/services/v2/getpackage", data, new TypeReference<ServiceResult<StickerListItem>>() {
        }, rtmp);
    }

    public ServiceResult<Boolean> getPaymentStatus(String sku, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        // The sku value travels under bucketId.
        data.put("bucketId", sku);

        return this.requestJson("https://rns.backend.example/services/v2/androidpayments", data, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmp);
    }

    public ServiceResult<String> sendSms(String to, String body, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        // The recipient goes under to and the text under message.
        data.put("to", to);
        data.put("message", body);

        return this.requestJson("https://rns.backend.example/services/v2/sendsms", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
    }

    public ServiceResult<Boolean> editProfile(String fname, String lname, String base64Image, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("fName", fname);
        data.put("lName", lname);
        // The image is sent as a base64 string in the img field; on the form path
        // UrlEncodedFormEntity percent-encodes it again, so characters such as + and / grow in
        // size.
        data.put("img", base64Image);

        return this.requestJson("https://rns.backend.example/services/v2/profileEdit", data, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmp);
    }

    public ServiceResult<UserProfileObject> getUserProfile(String phone, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        // Sends the phone under username and maps the reply to UserProfileObject.
        data.put("username", phone);

        return this.requestJson("https://rns.backend.example/services/v2/profileGet", data, new TypeReference<ServiceResult<UserProfileObject>>() {
        }, rtmp);
    }

    public ServiceResult<Boolean> rateUser(boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();

        // Empty field map; only the reply status and Boolean body carry information.
        return this.requestJson("https://rns.backend.example/services/v2/rateuser", data, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmp);
    }

    public ServiceResult<String> getUserMining(boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();

        // Empty field map; the reply body is passed back as a string.
        return this.requestJson("https://rns.backend.example/services/v2/getUserMining", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
    }

    public ServiceResult<String> deleteRoamingNumber(String phone, boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        // The phone argument is sent under country.
        data.put("country", phone);

        return this.requestJson("https://rns.backend.example/services/v2/deleteroamingnumberiso", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
    }

    public ServiceResult<String> editRoamingNumber(ZangiRoamingNumber number, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        // The whole roaming number object is serialised to one JSON string in the roamingNumber
        // field.
        String roamNum = mapper.writeValueAsString(number);
        data.put("roamingNumber", roamNum);

        return this.requestJson("https://rns.backend.example/services/v2/editroamingnumberiso", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
    }

    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingList(boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();

        // The reply body is mapped to a Set of roaming numbers.
        return this.requestJson("https://rns.backend.example/services/v2/getroaminglistiso", data, new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
        }, rtmp);
    }

    public ServiceResult<String> setRoamingActive(String number, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        // The number argument is sent under country, as in deleteRoamingNumber.
        data.put("country", number);

        return this.requestJson("https://rns.backend.example/services/v2/setroamingactiveiso", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
    }

    public ServiceResult<ZangiContactsSet> importContacts(Collection<ZangiContact> contacts) throws IOException {

        ObjectMapper mapper = new ObjectMapper();
        // Goes through fetchJson, so the contacts travel as a raw JSON array body rather than form
        // fields, always over HTTP and without an Authorization header.
        String jsonStr = mapper.writeValueAsString(contacts);
        HttpParams parameters = this.httpClient.getParams();
        this.httpClient.setParams(parameters);
        ServiceResult<ZangiContactsSet> retVal = this.fetchJson("https://rns.backend.example/services/v2/importcontacts", jsonStr, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        });
        this.httpClient.setParams(parameters);

        return retVal;
    }

    public ServiceResult<List<ZangiContact>> addContacts(Collection<ZangiContact> contacts) throws IOException {

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = mapper.writeValueAsString(contacts);
        HttpParams parameters = this.httpClient.getParams();
        this.httpClient.setParams(parameters);
        // Same raw JSON body path as importContacts, with a list of contacts as the expected
        // reply.
        ServiceResult<List<ZangiContact>> retVal = this.fetchJson("https://rns.backend.example/services/v2/addcontacts", jsonStr, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });
        this.httpClient.setParams(parameters);

        return retVal;
    }

    public ServiceResult<Boolean> deleteContacts(Collection<Long> contactIds, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();
        // The ids become one JSON array string, for example [5,7], in the contacts form field.
        String contLine = mapper.writeValueAsString(contactIds);
        data.put("contacts", contLine);

        HttpParams parameters = this.httpClient.getParams();
        this.httpClient.setParams(parameters);

        ServiceResult<Boolean> retVal = this.requestJson("https://rns.backend.example/services/v2/deletecontacts", data, new TypeReference<ServiceResult<Boolean>>() {
        }, rtmp);
        this.httpClient.setParams(parameters);

        return retVal;
    }

    public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        String con = mapper.writeValueAsString(contacts);

        HttpParams parameters = this.httpClient.getParams();
        this.httpClient.setParams(parameters);
        // Raw JSON body through fetchJson, like importContacts and addContacts.
        ServiceResult<List<ZangiContact>> retVal = this.fetchJson("https://rns.backend.example/services/v2/updatecontacts", con, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });
        this.httpClient.setParams(parameters);
        return retVal;
    }

    public ServiceResult<ZangiContactsSet> getContactsDiff(long lastUploadTimestamp, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        // The field name comes from AppConfig.lastSyncTime and the value is the decimal timestamp,
        // so 12345 is sent as "12345".
        data.put(AppConfig.lastSyncTime, String.valueOf(lastUploadTimestamp));

        return this.requestJson("https://rns.backend.example/services/v2/diffcontacts2", data, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        }, rtmp);
    }

    public ServiceResult<String> addToFavorite(ZangiContact contact, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        // The contact is serialised to one JSON string under contact.
        String con = mapper.writeValueAsString(contact);
        data.put("contact", con);

        return this.requestJson("https://rns.backend.example/services/v2/addtofavorite2", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
    }

    public ServiceResult<ZangiUserBalance> getUserBalance(boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        // Passes false as the transport, so this request goes through postFormData.
        return this.requestJson("https://rns.backend.example/services/v2/getuserbalance", data, new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, false);
    }

    public ServiceResult<String> getVerifyCode(String number, String lang, boolean rtmp) {

        Map<String, String> data = new HashMap<String, String>();
        ServiceResult<String> retVal = null;
        data.put("username", number);
        data.put("language", lang);
        // The field set is the same for both registration modes; only the endpoint differs with
        // AppConfig.useNewRegistration.
        data.put("android", "1");

        if (AppConfig.useNewRegistration == true) {
            retVal = this.requestJson("https://rns.backend.example/services/v2/getverify2", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        } else {
            retVal = this.requestJson("https://rns.backend.example/services/v2/getverify/rn", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        }

        return retVal;
    }

    public ServiceResult<String> getVerifyCodeAudio(String number, String lang, String verificationType, boolean rtmp) {

        Map<String, String> data = new HashMap<String, String>();
        ServiceResult<String> retVal = null;
        data.put("username", number);
        data.put("language", lang);
        // Adds verificationType under audio; otherwise identical to getVerifyCode.
        data.put("audio", verificationType);
        data.put("android", "1");

        if (AppConfig.useNewRegistration == true) {
            retVal = this.requestJson("https://rns.backend.example/services/v2/getverify2", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        } else {
            retVal = this.requestJson("https://rns.backend.example/services/v2/getverify/rn", data, new TypeReference<ServiceResult<String>>() {
            }, rtmp);
        }

        return retVal;
    }


    public ServiceResult<String> requestCallback(String number, boolean rtmp) throws IOException {

        Map<String, String> data = new HashMap<String, String>();
        // The number to call goes under callee.
        data.put("callee", number);

        return this.requestJson("https://rns.backend.example/services/v2/callback", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
    }

    public ServiceResult<Map<String, String>> getSettings(String version, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        // Sends the client version and reads back a map of string settings.
        data.put("version", version);

        return this.requestJson("https://rns.backend.example/services/v2/settings", data, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, rtmp);
    }

    public ServiceResult<Map<String, String>> getLocation(boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        // Installs a new params object holding only 20 s connect and read timeouts before the
        // request; the client keeps it after this method returns.
        HttpParams myParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(myParams, 20000);
        HttpConnectionParams.setSoTimeout(myParams, 20000);

        this.httpClient.setParams(myParams);
        // With rtmp false, postFormData sets the cookie policy on this new params object before
        // sending.
        ServiceResult<Map<String, String>> retVal = this.requestJson("https://rns.backend.example/services/v2/location2", data, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, rtmp);
        HttpConnectionParams.setConnectionTimeout(myParams, 20000);
        HttpConnectionParams.setSoTimeout(myParams, 20000);

        this.httpClient.setParams(myParams);

        return retVal;
    }

    public ServiceResult<Map<String, String>> getText(String key, String lang, boolean rtmp) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        // Sends the text id and language and reads back a map of strings.
        data.put("textId", key);
        data.put("language", lang);

        ServiceResult<Map<String, String>> retVal = this.requestJson("https://rns.backend.example/services/v2/text", data, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, rtmp);

        return retVal;
    }

    public ServiceResult<String> loginWithQrCode(String qRCodeResult, String accessToken, String id, boolean rtmp) throws IOException {

        HttpParams parameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(parameters, 10000);
        HttpConnectionParams.setSoTimeout(parameters, 10000);

        Map<String, String> data = new HashMap<String, String>();
        // The scanned code goes under qrcode, the access token under username and the id under
        // password.
        data.put("qrcode", qRCodeResult);
        data.put("username", accessToken);
        data.put("password", id);

        ServiceResult<String> retVal = this.requestJson("https://rns.backend.example/services/v2/qr", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);

        HttpConnectionParams.setConnectionTimeout(parameters, 20000);
        HttpConnectionParams.setSoTimeout(parameters, 20000);

        return retVal;
    }

    public ServiceResult<String> registerPushNotification(String token, String version, String osVersion) throws IOException {
        Logger.debug(TAG, "registerPushNotification");
        Map<String, String> data = new HashMap<String, String>();
        data.put("deviceID", token);
        // Sent as HTTP form fields, with android set to the string true rather than the 1 used by
        // login and getVerifyCode.
        data.put("android", "true");
        data.put("version", version);
        data.put("osVersion", osVersion);

         ServiceResult<String> ret = this.requestJson("https://rns.backend.example/services/v2/registerpushnotification", data, new TypeReference<ServiceResult<String>>() {
        }, false);

        return ret;
    }

    public ServiceResult<String> unregisterPushNotification(String token, boolean rtmp) {
        Logger.debug(TAG, "unRegisterPushNotification");
        Map<String, String> data = new HashMap<String, String>();
        // Sends only the device token and the android flag to unregister it.
        data.put("deviceID", token);
        data.put("android", "true");

        ServiceResult<String> ret = this.requestJson("https://rns.backend.example/services/v2/unregistrpushnotification", data, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
        return ret;
    }

    public ServiceResult<Boolean> setJoinSetting(boolean join) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        // The flag is sent as 1 or 0; the request always takes the wrapper path, so it returns
        // null at once when signaling is disconnected.
        data.put("join", join ? "1" : "0");

        ServiceResult<Boolean> retVal = this.requestJson("https://rns.backend.example/services/v2/setusersettings", data, new TypeReference<ServiceResult<Boolean>>() {
        }, true);

        return retVal;
    }

    public ServiceResult<Boolean> validateAndroidPurchase(String packageName, String productId, String purchaseToken, String price, String currency) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        data.put("packageName", packageName);
        data.put("productId", productId);
        data.put("token", purchaseToken);

        // amount and currency are sent together or not at all; if either is null both are left
        // out.
        if (null != price && null != currency) {
            data.put("amount", price);
            data.put("currency", currency);
        }

        // Always uses the wrapper path, so a disconnected signaling service gives null without
        // contacting the server.
        ServiceResult<Boolean> retVal = this.requestJson("https://rns.backend.example/services/v2/androidPurchases", data, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
        return retVal;
    }

    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        Map<String, String> data = new HashMap<String, String>();

        // Empty field map, sent as HTTP form data.
        ServiceResult<Boolean> retVal = this.requestJson("https://rns.backend.example/services/v2/checkPurchasesLimit", data, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
        return retVal;
    }

    public ServiceResult<ZangiUserBalance> getBonusCredit(boolean rtmp) {
        Map<String, String> data = new HashMap<String, String>();
        // Same result type as getUserBalance but honours the rtmp flag.
        return this.requestJson("https://rns.backend.example/services/v2/getUserBonusCredit", data, new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, rtmp);
    }

    /**
     * Get Stripe key
     *
     * @return Stripe key
     */
    public ServiceResult<String> getStripeKey() {
        // Always sent over HTTP with an empty field map; the key arrives as the string body of the
        // result.
        Logger.debug(TAG, "getStripeKey");
        Map<String, String> data = new HashMap<String, String>();
        return this.requestJson("https://rns.backend.example/services/v2/stripeKey", data, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Validate Stripe payment
     *
     * @param tokenId
     * @param amount
     * @return Payment status
     */
    public ServiceResult<String> makeStripePayment(String tokenId, long amount) {
        Logger.debug(TAG, "makeStripePayment");
        Map<String, String> data = new HashMap<String, String>();
        data.put("token", tokenId);
        // amount is sent as its decimal text, for example 499 becomes "499"; this code applies no
        // unit conversion.
        data.put("amount", String.valueOf(amount));
        return this.requestJson("https://rns.backend.example/services/v2/stripePayment", data, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Delete account
     *
     * @param username user phone
     * @return service result
     */
    public ServiceResult<String> deleteAccount(String username) {
        // Sends the username under user over HTTP; the reply body is a string status.
        Logger.debug(TAG, "deleteAccount");
        Map<String, String> data = new HashMap<String, String>();
        data.put("user", username);
        return this.requestJson("https://rns.backend.example/services/v2/deleteUser", data, new TypeReference<ServiceResult<String>>() {
        }, false);

    }

}
