// Stand-in for Expo's file-system module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.filesystem;

public class FileSystemPackage implements org.unimodules.core.interfaces.Package {
}
