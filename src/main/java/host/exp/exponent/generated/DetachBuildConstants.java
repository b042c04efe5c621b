/*
 * Holds the development server URL as one compile-time string constant.
 */
package host.exp.exponent.generated;

public class DetachBuildConstants {
  public static final String DEVELOPMENT_URL = "exp0d77010f62364437a95d406417efc84f://192.168.0.17:80";
}
