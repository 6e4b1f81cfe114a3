/*
 * Tests HioposApiClient against a real HTTP back office, started as a separate Java process on
 * port 8090 with one account and a customer CSV. One test checks that a login token carries over
 * to a new instance, which then finds a customer. The other checks each path that yields null: no
 * token, an unknown phone, an unreachable server and a refused old token.
 */
package com.norteto.dask.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class HioposApiClientTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the back-office stand-in as the README does, at the manifest's address. */
    static Process startHiopos() throws Exception {
        // Runs the single-file source with this JVM's own java launcher, passing the port, the
        // account and the customer file.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/hiopos/HioposBackOffice.java", "8090", "shop@example.com", "secret",
                "stubs/hiopos/customers.csv").redirectErrorStream(true).start();
        // readLine blocks until the process prints its first line, so the test waits for the
        // server to listen, and merged stderr puts any startup error in the assertion message.
        String started = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertTrue(started, started.startsWith("Hiopos stand-in on port 8090"));
        return process;
    }

    static void stop(Process process) throws Exception {
        process.destroy();
        // Waiting for the process to exit frees port 8090 before the next start.
        process.waitFor();
    }

    @Test
    public void loginKeepsTheTokenForLaterInstancesThatFindTheCustomer() throws Exception {
        Process hiopos = startHiopos();
        try {
            assertTrue(new HioposApiClient(app).login("shop@example.com", "secret"));
            HioposApiClient later = new HioposApiClient(app);
            assertTrue(later.isTokenValid());
            HioposApiClient.CustomerInfo info = later.getCustomerByPhone("2101234567");
            assertEquals("Γιώργος Παπαδόπουλος", info.name);
            assertEquals("Ερμού 10, Αθήνα", info.address);
        } finally {
            stop(hiopos);
        }
    }

    @Test
    public void lookupIsNullWhenRefusedUnknownOrUnreachable() throws Exception {
        HioposApiClient client = new HioposApiClient(app);
        Process hiopos = startHiopos();
        try {
            // There is no login yet, so the lookup is refused and returns null.
            assertNull(client.getCustomerByPhone("2101234567"));
            assertFalse(client.login("shop@example.com", "wrong"));
            assertFalse(client.isTokenValid());
            assertTrue(client.login("shop@example.com", "secret"));
            assertNull(client.getCustomerByPhone("2100000000"));
        } finally {
            stop(hiopos);
        }
        // The process is stopped, so the connection fails, but the token stays because only a 401
        // removes it.
        assertNull(client.getCustomerByPhone("2101234567"));

        // A restarted back office refuses the old token, which is then dropped.
        hiopos = startHiopos();
        try {
            assertNull(client.getCustomerByPhone("2101234567"));
            assertFalse(client.isTokenValid());
        } finally {
            stop(hiopos);
        }
    }
}
