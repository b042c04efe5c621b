// Stand-in for Expo's localization module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.localization;

public class LocalizationPackage implements org.unimodules.core.interfaces.Package {
}
