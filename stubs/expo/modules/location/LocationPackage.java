// Stand-in for Expo's location module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.location;

public class LocationPackage implements org.unimodules.core.interfaces.Package {
}
