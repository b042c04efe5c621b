// Stand-in for the Expo / React Native runtime that runs the app's JavaScript (not rebuilt here).
// It loads and contacts nothing: it only shows a plain screen that names the module packages it
// was given and the address it would load the app from.
package host.exp.exponent;

import android.app.Activity;
import android.widget.TextView;

import org.unimodules.core.interfaces.Package;

import java.util.List;

public class ExpoRuntime {
    public final String url;
    public final List<Package> packages;

    public ExpoRuntime(Activity activity, String url, List<Package> packages) {
        this.url = url;
        this.packages = packages;
        StringBuilder text = new StringBuilder("Would load " + url + " with:");
        for (Package modulePackage : packages) {
            text.append('\n').append(modulePackage.getClass().getSimpleName());
        }
        TextView view = new TextView(activity);
        view.setText(text);
        activity.setContentView(view);
    }
}
