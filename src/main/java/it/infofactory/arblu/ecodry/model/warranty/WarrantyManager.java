/*
 * Keeps warranty records for each device address in memory and mirrors them as one JSON list in
 * private shared preferences. getInstance reloads that list on every call, and every write goes
 * through addWarranty, which replaces the entry for the address and saves the whole map. When the
 * app connects to an unregistered device, a background task asks the backend by serial number and
 * stores the answer, reporting progress through the caller's callbacks. notifyWarrantyRegistered
 * records the outcome of a completed registration.
 */
package it.infofactory.arblu.ecodry.model.warranty;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.infofactory.core.ble.DeviceInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mappa di informazioni riguardanti la garanzia di un dispositivo
 */
public class WarrantyManager {
    private static WarrantyManager s_instance=null;
    private static final String WARRANTIES_PREFS="warranties.prefs";
    private static final String WARRANTIES_LIST="warranties.list";
    private static final String TAG=WarrantyManager.class.getSimpleName();
    private Map<String, Warranty> mWarrantyMap=new HashMap<>();
    /**
     * Field names are written with underscores (dateRegistered becomes date_registered), and dates
     * keep only the day, so stored dates read back at midnight. WarrantyNetworkManager builds its
     * Gson with the same settings.
     */
    private Gson m_gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).setDateFormat("yyyy-MM-dd").create();

    private WarrantyManager() {
    }

    /**
     * @return un'istanza singleton di WarrantyManager
     */
    public static WarrantyManager getInstance(Context ctx) {
        if (s_instance==null) {
            s_instance=new WarrantyManager();
        }
        // Reloads on every call, so the map reflects the stored list. Edits made directly to the
        // map from getWarranties and never saved are lost on the next getInstance.
        s_instance.loadWarranties(ctx);

        return s_instance;
    }

    /**
     * @param warranty
     * @return true se la garanzia e' scaduta
     */
    public static boolean isExpired(Warranty warranty) {
        // A missing warranty, response, registration date or expiry counts as not expired, so an
        // unregistered device is never reported as expired.
        if (warranty==null || warranty.getResponse()==null || warranty.getResponse().getDateRegistered()==null || warranty.getResponse().getExpiry()==null) {
            // se null, lo dichiaro "non scaduto"
            return false;
        }
        else {
            Date now=new Date();
            // An expiry parsed from a day-only date falls at midnight, so the warranty already
            // counts as expired during its expiry day.
            if (warranty.getResponse().getExpiry().before(now)) {
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param warranty
     * @return true se la garanzia e' registrata
     */
    public static boolean isRegistered(Warranty warranty) {
        // Registered means the response carries both a registration date and an expiry. A
        // placeholder with no response counts as unregistered.
        return (!(warranty==null ||
                warranty.getResponse()==null ||
                warranty.getResponse().getDateRegistered()==null ||
                warranty.getResponse().getExpiry()==null));
    }


    /**
     * carica le informazioni sulle garanzie dalle shared preferences
     */
    private void loadWarranties(Context ctx) {
        // Cleared first so that entries no longer in storage do not linger from an earlier load.
        mWarrantyMap.clear();
        SharedPreferences prefs = ctx.getSharedPreferences(WARRANTIES_PREFS, Context.MODE_PRIVATE);

        String json = prefs.getString(WARRANTIES_LIST, null);
        if (json==null) {
            return;
        }

        Type listType = new TypeToken<List<Warranty>>(){}.getType();
        // Entries are keyed by address, so if the stored list holds the same address twice, the
        // later one wins.
        List<Warranty> warranties= m_gson.fromJson(json, listType);

        for (int i = 0; i < warranties.size(); i++) {
            Warranty warranty=warranties.get(i);
            mWarrantyMap.put(warranty.getAddress(), warranty);
        }

        Log.d(TAG, "elenco delle garanzie "+mWarrantyMap);

    }

    /**
     * salva la lista delle warranty
     */
    private void saveWarranties(Context ctx) {

        // Serializes the whole map as a list and overwrites the stored list. Map order is not
        // kept.
        ArrayList<Warranty> list=new ArrayList<Warranty>(mWarrantyMap.values());
        String json=m_gson.toJson(list);
        Log.d(TAG, "Saving warranties: [" + json + "]");

        SharedPreferences prefs=ctx.getSharedPreferences(WARRANTIES_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit=prefs.edit();
        edit.putString(WARRANTIES_LIST, json);
        edit.commit();
    }

    /**
     * Replaces any entry with the same address, then saves, so memory and storage stay in step.
     */
    public void addWarranty(Context ctx, Warranty warranty) {
        mWarrantyMap.put(warranty.getAddress(), warranty);
        saveWarranties(ctx);
    }

    /**
     * @return la mappa delle warranty in-memory
     */
    public Map<String, Warranty> getWarranties() {
        // Returns the live map, not a copy. Changes made through it are stored only when a later
        // addWarranty saves the map.
        return mWarrantyMap;
    }

    public boolean isExpired(String address) {
        Warranty w = WarrantyManager.this.mWarrantyMap.get(address);
        return isExpired(w);
    }

    /**
     *
     * @param address
     * @return  true se la garanzia e' registrata
     */
    public boolean isRegistered(String address) {
        Warranty w = WarrantyManager.this.mWarrantyMap.get(address);
        return isRegistered(w);
    }

    /**
     * segnalazione di connessione al dispositivo in modo da attivare le relative procedure
     * @param info
     */
    public void notifyConnectedToAddress(Context ctx, DeviceInfo info, IWarrantyRegistrationActions actions) {
        // Runs on every connection until the device is registered, so each connection starts a new
        // check.
        if (!isRegistered(info.getAddress())) {
            // controllo se la garanzia e' registrata
            new SendCheckSerial(ctx, info.getAddress(), actions).execute(info.getSerialNumber());
        }
    }

    /**
     * segnalo la registrazione della garanzia
     * @param ctx
     * @param address
     * @param request
     * @param response
     */
    public void notifyWarrantyRegistered(Context ctx, String address, WarrantyRequest request, WarrantyResponse response) {
        // Reuses the existing record for the address, or creates one. Request and response are
        // both replaced.
        Warranty warranty = mWarrantyMap.get(address);
        if (warranty==null) {
            warranty = new Warranty();
            warranty.setAddress(address);
        }
        warranty.setRequest(request);
        warranty.setResponse(response);

        addWarranty(ctx, warranty);
    }

    /**
     * Task asyncrono per la comunicazione con il server
     */
    private class SendCheckSerial extends AsyncTask<Long,Integer,WarrantyRequest> {
        private String mAddress=null;
        private Context mContext=null;
        private IWarrantyRegistrationActions mActions=null;

        public SendCheckSerial(Context ctx, String address, IWarrantyRegistrationActions actions) {
            mAddress=address;
            mContext=ctx;
            mActions=actions;
        }

        @Override
        protected WarrantyRequest doInBackground(Long... params) {
            WarrantyNetworkManager wktm = new WarrantyNetworkManager();
            mActions.serverConnectionStart();
            WarrantyRequest response = wktm.check(params[0]);
            return response;
        }

        @Override
        protected void onPostExecute(WarrantyRequest response) {
            // check returns null for a non-200 status, a network failure or an unparsable body,
            // not only when there is no connection.
            if (response==null) {
                Log.d(TAG, "NULL request, maybe no internet connection available");
                // listed as not registered, so that it can be registered from the warranty list
                if (!mWarrantyMap.containsKey(mAddress)) {
                    Warranty warranty=new Warranty();
                    warranty.setAddress(mAddress);
                    addWarranty(mContext, warranty);
                }
                mActions.notRegistered();
            }
            else {
                // The check answer is a request-shaped object carrying the registration and expiry
                // dates. They are copied into a new response so that isRegistered can judge it.
                WarrantyResponse wktresponse=new WarrantyResponse();
                wktresponse.setDateRegistered(response.getDateRegistered());
                wktresponse.setExpiry(response.getExpiry());

                Warranty warranty=new Warranty();
                warranty.setAddress(mAddress);
                warranty.setResponse(wktresponse);
                warranty.setRequest(response);
                // Replaces any record for the address. If the answer lacks either date, the device
                // still reads as unregistered, and notRegistered is not called on this path.
                addWarranty(mContext, warranty);
            }
            // Called after both branches, on the main thread.
            mActions.serverConnectionEnd();
        }
    }
}
