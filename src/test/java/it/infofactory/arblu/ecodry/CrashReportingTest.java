/*
 * Starts the app through AppDriver and checks that the crash reporter exists with toast reporting,
 * the app's crash toast text and the expected mail recipient.
 */
package it.infofactory.arblu.ecodry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import it.arblu.ecodry.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    @Test
    public void theAppStartsAcraWithItsConfiguration() {
        // Starting the app is the only setup; the driver itself is not needed afterwards.
        new AppDriver().start();
        assertNotNull(ACRA.getErrorReporter());
        assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
        assertEquals(R.string.crash_toast_text, ACRA.getConfig().resToastText());
        assertEquals("crashes@mail.example", ACRA.getConfig().mailTo());
    }
}
