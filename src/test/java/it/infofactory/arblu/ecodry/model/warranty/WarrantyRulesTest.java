/*
 * Checks warranty rules below the screens. It tests when a stored warranty counts as registered or
 * expired, and that a registration is kept per machine address and drives a list row's buttons. It
 * also tests that request tokens are a SHA-256 digest of "verify" followed by the sorted key-value
 * pairs.
 */
package it.infofactory.arblu.ecodry.model.warranty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.fragments.warranty.WarrantyAdapter;

import java.net.URLEncoder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs Robolectric for android.util.Base64, Log and SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class WarrantyRulesTest {
    /**
     * One day in milliseconds; past and future sit 30 days on either side of when the test object
     * is created.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Date past = new Date(System.currentTimeMillis() - 30 * DAY);
    private final Date future = new Date(System.currentTimeMillis() + 30 * DAY);

    private static WarrantyResponse response(Date registered, Date expiry) {
        WarrantyResponse response = new WarrantyResponse();
        response.setDateRegistered(registered);
        response.setExpiry(expiry);
        return response;
    }

    private static Warranty warranty(Date registered, Date expiry) {
        Warranty warranty = new Warranty();
        warranty.setResponse(response(registered, expiry));
        return warranty;
    }

    /** SHA-256 of the UTF-8 text, Base64 with the trailing newline of android.util.Base64.DEFAULT. */
    private static String digest(String text) throws Exception {
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sha) + "\n";
    }

    @Test
    public void registeredNeedsBothDatesAndOnlyARegisteredPastExpiryIsExpired() {
        // Registered needs a response with both a registration date and an expiry; a null warranty
        // or one without a response is not registered.
        assertFalse(WarrantyManager.isRegistered((Warranty) null));
        assertFalse(WarrantyManager.isRegistered(new Warranty()));
        assertFalse(WarrantyManager.isRegistered(warranty(null, future)));
        assertFalse(WarrantyManager.isRegistered(warranty(past, null)));
        assertTrue(WarrantyManager.isRegistered(warranty(past, future)));

        // Expired needs a registration date as well as a past expiry, so an unregistered warranty
        // with a past expiry is not expired.
        assertFalse(WarrantyManager.isExpired(warranty(null, past)));
        assertTrue(WarrantyManager.isExpired(warranty(past, past)));
        assertFalse(WarrantyManager.isExpired(warranty(past, future)));
    }

    @Test
    public void registrationIsKeptPerAddressAcrossReloads() {
        Context ctx = RuntimeEnvironment.getApplication();
        // AA:BB is recorded with both dates in the past, so it is both registered and expired.
        WarrantyManager.getInstance(ctx).notifyWarrantyRegistered(ctx, "AA:BB", new WarrantyRequest(), response(past, past));
        // A further getInstance call still reports AA:BB and knows nothing of CC:DD.
        WarrantyManager reloaded = WarrantyManager.getInstance(ctx);
        assertTrue(reloaded.isRegistered("AA:BB"));
        assertTrue(reloaded.isExpired("AA:BB"));
        assertFalse(reloaded.isRegistered("CC:DD"));

        // A row view that showed the registered warranty, reused for the unregistered one.
        Warranty unregistered = new Warranty();
        unregistered.setAddress("CC:DD");
        WarrantyAdapter adapter = new WarrantyAdapter(ctx, R.layout.warranty_item,
                Arrays.asList(reloaded.getWarranties().get("AA:BB"), unregistered));
        View row = adapter.getView(0, null, new FrameLayout(ctx));
        assertEquals(View.VISIBLE, row.findViewById(R.id.warranty_status).getVisibility());
        // The first row is passed back in as the recycled view, so the adapter must hide the
        // status again and show the activation button.
        row = adapter.getView(1, row, new FrameLayout(ctx));
        assertEquals(View.GONE, row.findViewById(R.id.warranty_status).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.activate_warranty).getVisibility());
    }

    @Test
    public void tokenIsBase64Sha256OfVerifyAndTheSortedKeyValuePairs() throws Exception {
        Map<String, String> unsorted = new LinkedHashMap<>();
        unsorted.put("serial_number", "42");
        unsorted.put("email", "a@b.c");
        unsorted.put("city", "");
        // Keys are sorted, each pair is written key:value, and the pairs are joined with "-" after
        // "verify". Here serial_number, email and city sort to city, email, serial_number, and the
        // empty city still gives "city:".
        assertEquals(digest("verify-city:-email:a@b.c-serial_number:42"), WarrantyNetworkManager.createToken(unsorted));

        // The request's fields under their wire names; missing retailer e-mail, city and country become "".
        WarrantyRequest request = new WarrantyRequest();
        request.setSerialNumber(42);
        request.setFirstName("Ann");
        request.setLastName("Lee");
        request.setEmail("a@b.c");
        request.setRetailer("Shop");
        request.setDataProcessing(true);
        request.setRemoteAccess(false);
        request.setMarketingAuthorization(true);
        // The request form prefixes "token=" to the URL-encoded digest, since Base64's +, /, = and
        // the trailing newline are not safe in a form body.
        assertEquals("token=" + URLEncoder.encode(digest("verify-city:-country:-data_processing:true-email:a@b.c-first_name:Ann"
                        + "-last_name:Lee-marketing_authorization:true-remote_access:false-retailer:Shop-retailer_email:"
                        + "-serial_number:42"), StandardCharsets.UTF_8),
                new WarrantyNetworkManager().createToken(request));
    }
}
