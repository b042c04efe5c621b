// Stand-in for Expo's font module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.font;

public class FontLoaderPackage implements org.unimodules.core.interfaces.Package {
}
