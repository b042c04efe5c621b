// Stand-in for Expo's web-browser module package, part of the Expo / React Native runtime (not rebuilt here).
package expo.modules.webbrowser;

public class WebBrowserPackage implements org.unimodules.core.interfaces.Package {
}
