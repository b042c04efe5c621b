// Stand-in for Expo's error-recovery module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.errorrecovery;

public class ErrorRecoveryPackage implements org.unimodules.core.interfaces.Package {
}
