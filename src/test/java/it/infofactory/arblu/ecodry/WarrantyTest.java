/*
 * Exercises warranty registration end to end against the warranty server that app.warranty
 * controls. It covers the check run when a machine connects, the registration form with its local
 * and server-side errors, and the warranty list and details screens. The tests steer the server by
 * registering serials, requiring consents, making it unavailable, garbled or stopped, and they
 * read back what it stored. WarrantyManager's shared instance holds what the app recorded per
 * machine address. toStepTwo connects and fills step one, fillStepTwo expects step two on screen,
 * and send expects a form already filled.
 */
package it.infofactory.arblu.ecodry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.fragments.deviceControl.DeviceHomeFragment;
import it.infofactory.arblu.ecodry.activities.fragments.warranty.WarrantyDetailsFragment;
import it.infofactory.arblu.ecodry.activities.fragments.warranty.WarrantyListFragment;
import it.infofactory.arblu.ecodry.activities.fragments.warranty.WarrantyStepThreeFragment;
import it.infofactory.arblu.ecodry.activities.fragments.warranty.WarrantyStepTwoFragment;
import it.infofactory.arblu.ecodry.model.warranty.Warranty;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyManager;
import it.infofactory.stubs.WarrantyServer;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarrantyTest {

    private AppDriver app = new AppDriver().start();

    /**
     * Messages are read from the app's resources, so the assertions follow whatever text the app
     * shows for that id.
     */
    private String text(int id) {
        return app.activity.getString(id);
    }

    private WarrantyManager warranties() {
        return WarrantyManager.getInstance(app.activity);
    }

    private Class<?> screen() {
        return app.activity.getCurrentFragment().getClass();
    }

    private void connect() {
        app.connect("Ecodry");
    }

    private void openWarrantyList() {
        app.tap("left_menu_btn").waitSeconds(1).tap("Warranty").waitSeconds(1);
    }

    @Test
    public void anUnregisteredMachineLeadsToTheWarrantyListOnlineAndToPeriodicChecksOffline() {
        connect();
        // No serial is registered on the server here, so connecting already shows the
        // not-registered message.
        assertTrue("the check on connect tells", app.screen().contains(text(R.string.warranty_not_registered)));
        // The timer button is refused with the same message, and dismissing it leads to the
        // warranty list.
        app.tap("group_button_open").tap("timer_button");
        assertTrue(app.screen().contains(text(R.string.warranty_not_registered)));
        app.tap("OK").waitSeconds(1);
        assertEquals(WarrantyListFragment.class, screen());

        openFromMenuDevices();
        ConnectivityManager network = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline part.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, tapping the machine reports the warranty as not verified.
        shadowOf(network).setActiveNetworkInfo(null);
        app.tap("Ecodry");
        assertTrue(app.screen().contains(text(R.string.warranty_not_verified)));
        app.warranty.register(AppDriver.SERIAL);
        // The serial is registered while the phone is still offline. Once the network is back, the
        // app marks the machine registered without further taps, waited for up to 10 s.
        app.waitSeconds(3);
        shadowOf(network).setActiveNetworkInfo(online);
        app.waitUntil(() -> warranties().isRegistered(app.machine.getAddress()), 10);
        assertTrue(warranties().isRegistered(app.machine.getAddress()));
    }

    private void openFromMenuDevices() {
        app.tap("left_menu_btn").waitSeconds(1).tap("Devices").waitSeconds(1);
    }

    @Test
    public void aSerialTheServerKnowsIsStoredAsRegisteredAndOpensTheDeviceHome() {
        // The serial is registered before connecting, so the connect-time check already stores the
        // machine as registered.
        app.warranty.register(AppDriver.SERIAL);
        connect();
        assertTrue(warranties().isRegistered(app.machine.getAddress()));
        app.tap("Ecodry").waitSeconds(1);
        assertEquals(DeviceHomeFragment.class, screen());
    }

    /** Connects, opens the own machine's registration and fills step one. */
    private void toStepTwo() {
        connect();
        openWarrantyList();
        app.tap("Ecodry").waitSeconds(0.5);
        // The confirmation differs from the e-mail in case and in a trailing space, yet the
        // refusal test still reaches the server through this path, so step one accepts it.
        app.type("warrantyCustomerName", "Ada").type("warrantyCustomerSurname", "Lovelace")
                .type("warrantyCustomerEmail", "ada@mail.it").type("warrantyConfirmCustomerEmail", "ADA@mail.it ");
        app.tap("warranty_go_to_step2").waitSeconds(0.5);
    }

    @Test
    public void registrationListsTheFormsErrorsThenRegistersAndTheListShowsIt() {
        connect();
        openWarrantyList();
        app.tap("Ecodry").waitSeconds(0.5);
        // The name is given, the surname is missing, the e-mail is incomplete and the confirmation
        // does not match; all failures appear together in one dialog.
        app.type("warrantyCustomerName", "Ada").type("warrantyCustomerEmail", "ada@mail")
                .type("warrantyConfirmCustomerEmail", "bob@mail.it").tap("warranty_go_to_step2");
        String errors = app.screen();
        assertFalse(errors.contains(text(R.string.warranty_error_name_missing)));
        assertTrue(errors.contains(text(R.string.warranty_error_surname_missing)));
        // The invalid e-mail text is trimmed so whitespace around the resource text cannot stop
        // the match.
        assertTrue(errors.contains(text(R.string.warranty_error_invalid_email).trim()));
        assertTrue(errors.contains(text(R.string.warranty_error_email_match)));
        app.tap("OK").waitSeconds(0.5);
        app.type("warrantyCustomerSurname", "Lovelace").type("warrantyCustomerEmail", "ada@mail.it")
                .type("warrantyConfirmCustomerEmail", "ada@mail.it").tap("warranty_go_to_step2").waitSeconds(0.5);
        assertEquals(WarrantyStepTwoFragment.class, screen());

        // An untouched step two reports both missing consents and the missing country in a single
        // dialog.
        app.tap("warranty_go_to_step2");
        errors = app.screen();
        assertTrue(errors.contains(text(R.string.warranty_error_warranty_remote_auth_required)));
        assertTrue(errors.contains(text(R.string.warranty_error_warranty_data_auth_required)));
        assertTrue(errors.contains(text(R.string.warranty_error_server_no_country)));
        app.tap("OK").waitSeconds(0.5);
        fillStepTwo();
        // With the city filled the server accepts the request; the country picked as Italy reaches
        // it as "IT".
        app.type("warrantyCity", "Milano").tap("warranty_go_to_step2");
        app.waitUntil(() -> screen() == WarrantyStepThreeFragment.class, 10);
        assertEquals("IT", app.warranty.getRegistration(AppDriver.SERIAL).get("country").getAsString());
        assertEquals("Ada", app.warranty.getRegistration(AppDriver.SERIAL).get("first_name").getAsString());

        app.tap("warranty_done_button").waitSeconds(1);
        assertEquals(WarrantyListFragment.class, screen());
        assertTrue(app.shows("warranty_status"));
        assertFalse(app.shows("activate_warranty"));
    }

    /**
     * Leaves the city empty; the refusal test sends this form and gets the invalid-request dialog
     * before adding the city.
     */
    private void fillStepTwo() {
        app.type("warrantyResellerName", "Shop").type("warrantyResellerEmail", "shop@mail.it");
        // The country field opens a list, tapping "Italy" picks it, and the field then shows the
        // name.
        app.tap("warrantyCountry").waitSeconds(0.5).tap("Italy").waitSeconds(0.5);
        assertEquals("Italy", ((TextView) app.find("warrantyCountry")).getText().toString());
        app.tap("warrantyRemoteAccessAuth").tap("warrantyDataAuth");
    }

    /** Sends the form, checks the title of the dialog that answers and closes it. */
    private void send(int title) {
        // Waits up to 10 s because the answer arrives from a network call; the assertion's message
        // is the expected title.
        app.tap("warranty_go_to_step2");
        app.waitUntil(() -> app.screen().contains(text(title)), 10);
        assertTrue(text(title), app.screen().contains(text(title)));
        app.tap("OK").waitSeconds(0.5);
    }

    @Test
    public void eachRefusalOfTheServerAndAnUnreachableServerShowTheirDialog() throws Exception {
        toStepTwo();
        fillStepTwo();
        send(R.string.warranty_error_server_invalid_request_title);
        app.type("warrantyCity", "Milano");
        // The server now also requires marketing consent, which fillStepTwo leaves unticked, so it
        // refuses for a missing agreement.
        app.warranty.requireConsents("data_processing", "remote_access", "marketing_authorization");
        send(R.string.warranty_error_server_no_agree_field_title);
        app.warranty.requireConsents("data_processing", "remote_access");
        // Back to the two consents the form gives; an unavailable server and a garbled answer both
        // end in the generic server error.
        app.warranty.setAvailable(false);
        send(R.string.warranty_error_server_error_title);
        app.warranty.setAvailable(true);
        app.warranty.setGarbled(true);
        send(R.string.warranty_error_server_error_title);
        app.warranty.setGarbled(false);
        app.warranty.register(AppDriver.SERIAL);
        send(R.string.warranty_error_server_already_registered_title);
        app.warranty.stop();
        send(R.string.warranty_error_server_no_response_title);
        // This second server accepts only serial 1. The https.proxyPort property is set to the
        // port its start returns, and the form's serial is refused as invalid.
        WarrantyServer strict = new WarrantyServer(Collections.singleton(1L));
        System.setProperty("https.proxyPort", String.valueOf(strict.start(0)));
        send(R.string.warranty_error_server_invalid_serialnumber_title);
        strict.stop();
        // After all these refusals the form is still on step two.
        assertEquals(WarrantyStepTwoFragment.class, screen());
    }

    @Test
    public void theListShowsEachWarrantyAndARegisteredOneOpensItsDetails() {
        // A warranty for another address, never registered, is stored before the list opens.
        Warranty other = new Warranty();
        other.setAddress("EC:0D:00:00:00:01");
        warranties().addWarranty(app.activity, other);
        // Registered three years ago; the details show an expiry one year ago, two years after
        // registration.
        app.warranty.register(AppDriver.SERIAL, LocalDate.now().minusYears(3));
        connect();
        openWarrantyList();
        // Two rows, one per stored warranty, counted by their name label's id.
        assertEquals(2, app.visibleViews().stream().filter(v -> "guidedCookingName".equals(AppDriver.idName(v))).count());
        assertTrue(app.shows("activate_warranty"));

        // The first visible activation button belongs to the unregistered warranty, and tapping it
        // shows the list's error message.
        View otherRow = app.visibleViews().stream().filter(v -> "activate_warranty".equals(AppDriver.idName(v))).findFirst().get();
        app.tapView(otherRow);
        assertTrue(app.screen().contains(text(R.string.warranty_list_error_msg)));
        app.back();

        app.tapView(app.find("warranty_status")).waitSeconds(0.5);
        assertEquals(WarrantyDetailsFragment.class, screen());
        Date expiry = Date.from(LocalDate.now().minusYears(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        TextView date = (TextView) app.find("expiration_date_value");
        // The expected expiry is local midnight a year ago, formatted day/month/year.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(expiry), date.getText().toString());
        assertEquals(app.activity.getResources().getColor(R.color.warranty_ko), date.getCurrentTextColor());
        assertTrue(app.shows(text(R.string.warranty_detail_expired_the)));
        assertTrue(app.shows("S/N " + AppDriver.SERIAL));
    }
}
