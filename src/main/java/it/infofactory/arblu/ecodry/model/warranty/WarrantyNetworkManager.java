/*
 * Talks to the warranty backend over HTTP with OkHttp: check looks up a serial number with a GET,
 * and send posts a registration as JSON. Each send carries a token query parameter built from
 * selected request fields, which become a sorted key:value string that is hashed and Base64
 * encoded, as the remote web service defines. Both calls block, so they must run off the Android
 * main thread. Gson uses underscore field names and day-only dates, matching WarrantyManager.
 */
package it.infofactory.arblu.ecodry.model.warranty;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Gestisce l'invio di richieste di garanzia al backend
 */
public class WarrantyNetworkManager {
    public static final String WS_CHECK="https://warranty.example/warranty/warranty-details/?serial_number=";
    public static final String WS_ACTIVATE="https://warranty.example/warranty/activate/";
    /**
     * Content type of the body that send posts.
     */
    public static final MediaType JSON_METATYPE = MediaType.parse("application/json; charset=utf-8");
    private Gson m_gson;

    public WarrantyNetworkManager() {
        m_gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).setDateFormat("yyyy-MM-dd").create();
    }

    /**
     * Creo un token a partire dalla mappa passata, secondo lo standard del webservice remoto
     * @param stringMap
     */
    public static String createToken(Map<String, String> stringMap) {
        // Keys are sorted in String order, so the string depends only on the map's content. For
        // example, {serial_number=5, city=X} builds "verify-city:X-serial_number:5". A null value
        // is appended as the text null.
        StringBuffer toTokenBuff=new StringBuffer();
        toTokenBuff.append("verify");
        ArrayList<String> keys = new ArrayList<String>(stringMap.keySet());
        Collections.sort(keys);
        for(String key:keys) {
            toTokenBuff.append("-");
            toTokenBuff.append(key);
            toTokenBuff.append(":");
            toTokenBuff.append(stringMap.get(key));
        }

        Log.d("WarrantyNetworkManager", toTokenBuff.toString());

        String digestedToken="";
        try {
            byte[] toTokenBytes = toTokenBuff.toString().getBytes("UTF-8");

            // costruisco l'algoritmo per la codifica
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            // Digests the UTF-8 bytes of the joined string. The result is Base64 encoded, and
            // Base64.DEFAULT ends it with a line break.
            byte[] digested = digest.digest(toTokenBytes);

            // codifico il digest in stringa base64
            digestedToken = Base64.encodeToString(digested, Base64.DEFAULT);
        }
        catch(Exception e) {
            // On any failure, such as an algorithm name the platform does not know, the error is
            // logged and the initial value of digestedToken is returned.
            Log.e("WarrantyNetworkManager", e.getMessage(), e);
        }

        return digestedToken;
    }

    /**
     * Posts an empty request and prints the resulting response as JSON. It calls Android classes,
     * so it needs their runtime.
     */
    public static void main(String[] args) {
        WarrantyRequest wkt=new WarrantyRequest();

        WarrantyNetworkManager wktm = new WarrantyNetworkManager();
        WarrantyResponse response=wktm.send(wkt);

        System.out.println(wktm.getSerializer().toJson(response));
    }

    /**
     * Controllo il serial number
     *
     * @param serialNumber
     */
    public WarrantyRequest check(long serialNumber) {
        WarrantyRequest request=null;
        try {
            // The serial number is appended in decimal to the query string.
            URL url = new URL(WS_CHECK + serialNumber);

            OkHttpClient client = new OkHttpClient();

            Log.d("WarrantyNetworkManager", "checking serial number: "+serialNumber);
            Request req = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(req).execute();
            // The body is read before the status is tested, so it is consumed whatever the status.
            String str=response.body().string();
            // Any other status leaves request null, as do the caught errors. An empty body also
            // makes Gson return null.
            if (response.code()==200) {
                // presente nel backend
                request = m_gson.fromJson(str, WarrantyRequest.class);
            }

        } catch (MalformedURLException e) {
            Log.e("WarrantyNetworkManager", "Invalid Server URI", e);
        } catch (IOException e) {
            Log.e("WarrantyNetworkManager", "Unable to connect to server", e);
        } catch (JsonParseException e) {
            Log.e("WarrantyNetworkManager", "Invalid server response", e);
        }

        return request;
    }

    public String createToken(WarrantyRequest request) {
        HashMap<String, String> map=new HashMap<>();

        // Values are formatted as the server must reproduce them. Numbers and Booleans go through
        // string concatenation, so a null Boolean becomes the text null.
        map.put("serial_number", ""+request.getSerialNumber());
        map.put("first_name", request.getFirstName());
        map.put("last_name", request.getLastName());
        map.put("email", request.getEmail());
        // Only retailer email, city and country fall back to an empty string when null. First
        // name, last name, email and retailer are put as they are.
        map.put("retailer_email", request.getRetailerEmail()==null?"":request.getRetailerEmail());
        map.put("retailer", request.getRetailer());

        map.put("data_processing", ""+request.getDataProcessing());
        map.put("remote_access", ""+request.getRemoteAccess());
        map.put("marketing_authorization", ""+request.getMarketingAuthorization());

        map.put("city", request.getCity()==null?"":request.getCity());
        map.put("country", request.getCountry()==null?"":request.getCountry());

        // Base64 holds '+', '/', '=' and a line end, which the query must carry encoded.
        String token="token="+Uri.encode(createToken(map));

        Log.d("WarrantyNetworkManager", token);

        return token;
    }

    public Gson getSerializer() {
        return m_gson;
    }

    public WarrantyResponse send(WarrantyRequest request) {
        WarrantyResponse result=null;

        try {
            // The token goes in the query string, while the request itself travels in the JSON
            // body.
            URL url = new URL(WS_ACTIVATE+"?"+createToken(request));
            Log.d("WarrantyNetworkManager", "activating url " + url.toString());

            OkHttpClient client = new OkHttpClient();

            // Gson skips null fields by default, so unset strings and Booleans are absent from the
            // body.
            String serialized_request=m_gson.toJson(request);
            Log.d("WarrantyNetworkManager", "Sending request: "+serialized_request);
            RequestBody reqbody = RequestBody.create(JSON_METATYPE, serialized_request);
            Request req = new Request.Builder()
                    .url(url)
                    .post(reqbody)
                    .build();

            Response response = client.newCall(req).execute();
            String resdata=response.body().string();
            int http_code=response.code();
            if (http_code==200) {
                result = m_gson.fromJson(resdata, WarrantyResponse.class);
                // An empty 200 body makes Gson return null. Throwing here sends it to the
                // JsonParseException handler, which reports SERVER_ERROR and leaves the HTTP code
                // unset.
                if (result==null) throw new JsonParseException("empty response");
            }
            else {
                // For a non-200 status, the body text becomes the server message.
                result = new WarrantyResponse();
                result.setBackendResponseCode(BackendResponseCode.SERVER_ERROR);
                result.setServerMessage(resdata);
            }

            // Reached only when no exception occurred, so every handler below leaves the HTTP code
            // at 0.
            result.setHttpResponseCode(http_code);
        } catch (MalformedURLException e) {
            // The backend code stays at its default, NO_RESPONSE.
            result = new WarrantyResponse();
            result.setServerMessage(e.getMessage());
            Log.e("WarrantyNetworkManager", "Invalid Server URI", e);
        } catch (IOException e) {
            result = new WarrantyResponse();
            result.setServerMessage(e.getMessage());
            // The expiry is set to the current time while the registration date stays null, so
            // isRegistered still treats this response as unregistered.
            result.setExpiry(new Date());
            Log.e("WarrantyNetworkManager", "Unable to connect to server", e);
        } catch (JsonParseException e) {
            result = new WarrantyResponse();
            result.setBackendResponseCode(BackendResponseCode.SERVER_ERROR);
            result.setServerMessage(e.getMessage());
            Log.e("WarrantyNetworkManager", "Invalid server response", e);
        }

        // Each caught failure builds a response, so these paths never return null.
        return result;
    }
}
