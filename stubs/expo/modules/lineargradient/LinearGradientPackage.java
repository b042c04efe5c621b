// Stand-in for Expo's linear-gradient module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.lineargradient;

public class LinearGradientPackage implements org.unimodules.core.interfaces.Package {
}
