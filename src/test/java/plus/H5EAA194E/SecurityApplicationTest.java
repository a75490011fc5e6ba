/*
 * Checks that a start with the package signed by the example's own certificate is refused, and
 * that the refusal leaves nothing behind.
 */
package plus.H5EAA194E;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import plus.H5EAA194E.example.BridgeExample;

@RunWith(RobolectricTestRunner.class)
public class SecurityApplicationTest {
    @Test
    public void startRefusesABuildSignedByAnotherCertificate() {
        SecurityException refused = assertThrows(SecurityException.class, BridgeExample::start);
        assertEquals("Application integrity verification failed.", refused.getMessage());
        assertEquals("", SecurityApplication.getResourceManifestDigest());
        assertTrue(ShadowLog.getLogsForTag("DCloudApplication").isEmpty());
    }
}
