package host.exp.exponent;

import android.app.Activity;
import android.os.Bundle;

import host.exp.exponent.generated.BasePackageList;
import host.exp.exponent.generated.DetachBuildConstants;

/**
 * The app's launcher: hands the module packages and the development URL to the runtime.
 */
public class MainActivity extends Activity {
    ExpoRuntime runtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = new ExpoRuntime(this, DetachBuildConstants.DEVELOPMENT_URL, new BasePackageList().getPackageList());
    }
}
