/*
 * Stores a user-chosen name for each device address in the private "name.prefs" preferences, under
 * the key "addr." plus the address. loadName reads it back, or returns the caller's default when
 * none was saved.
 */
package it.infofactory.arblu.ecodry.model;

import android.content.Context;
import android.content.SharedPreferences;

public class NameManager {
    private static final String ADDR_PREFS="addr.";
    private static final String NAMES_PREFS="name.prefs";

    public static String loadName(Context ctx, String address, String def) {
        SharedPreferences prefs=ctx.getSharedPreferences(NAMES_PREFS, Context.MODE_PRIVATE);
        String name=prefs.getString(ADDR_PREFS+address, def);
        return name;

    }

    public static void saveName(Context ctx, String address, String name) {
        SharedPreferences prefs=ctx.getSharedPreferences(NAMES_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ADDR_PREFS + address, name);
        // commit writes to storage before returning, unlike apply.
        editor.commit();
    }
}
