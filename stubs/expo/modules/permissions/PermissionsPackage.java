// Stand-in for Expo's permissions module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.permissions;

public class PermissionsPackage implements org.unimodules.core.interfaces.Package {
}
