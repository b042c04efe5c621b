// Stand-in for Expo's keep-awake module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.keepawake;

public class KeepAwakePackage implements org.unimodules.core.interfaces.Package {
}
