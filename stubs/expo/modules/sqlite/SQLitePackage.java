// Stand-in for Expo's SQLite module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.sqlite;

public class SQLitePackage implements org.unimodules.core.interfaces.Package {
}
