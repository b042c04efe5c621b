/*
 * Starts MainActivity under Robolectric and checks that the runtime it builds got all 11 module
 * packages in list order, from ConstantsPackage first to WebBrowserPackage last, and the build's
 * development URL.
 */
package host.exp.exponent;

import static org.junit.Assert.assertEquals;

import host.exp.exponent.generated.DetachBuildConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startingTheAppHandsTheRuntimeEveryPackageAndTheDevelopmentUrl() {
        ExpoRuntime runtime = Robolectric.setupActivity(MainActivity.class).runtime;
        assertEquals(11, runtime.packages.size());
        assertEquals("ConstantsPackage", runtime.packages.get(0).getClass().getSimpleName());
        assertEquals("WebBrowserPackage", runtime.packages.get(10).getClass().getSimpleName());
        assertEquals(DetachBuildConstants.DEVELOPMENT_URL, runtime.url);
    }
}
