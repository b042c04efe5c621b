// Stand-in for the module-package interface of the Expo / React Native runtime (not rebuilt here):
// BasePackageList only needs the type.
package org.unimodules.core.interfaces;

public interface Package {
}
