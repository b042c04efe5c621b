// Stand-in for Expo's constants module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.constants;

public class ConstantsPackage implements org.unimodules.core.interfaces.Package {
}
