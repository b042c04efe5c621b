/*
 * Supplies the set of module packages to register as a single list, built anew on each call.
 * Callers read the list and cannot grow it.
 */
package host.exp.exponent.generated;

import expo.modules.constants.ConstantsPackage;
import expo.modules.errorrecovery.ErrorRecoveryPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.font.FontLoaderPackage;
import expo.modules.keepawake.KeepAwakePackage;
import expo.modules.lineargradient.LinearGradientPackage;
import expo.modules.localization.LocalizationPackage;
import expo.modules.location.LocationPackage;
import expo.modules.permissions.PermissionsPackage;
import expo.modules.sqlite.SQLitePackage;
import expo.modules.webbrowser.WebBrowserPackage;

import org.unimodules.core.interfaces.Package;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
    /**
     * Each call constructs fresh package instances, so separate calls never share package objects.
     */
    public List<Package> getPackageList() {
        // Arrays.asList gives a fixed-size list backed by its array: add or remove throws
        // UnsupportedOperationException, while set is allowed. The order here is the order callers
        // see.
        return Arrays.<Package>asList(
                new ConstantsPackage(),
                new ErrorRecoveryPackage(),
                new FileSystemPackage(),
                new FontLoaderPackage(),
                new KeepAwakePackage(),
                new LinearGradientPackage(),
                new LocalizationPackage(),
                new LocationPackage(),
                new PermissionsPackage(),
                new SQLitePackage(),
                new WebBrowserPackage()
        );
    }
}
