/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package am.ostre;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="am.ostre.permission.C2D_MESSAGE";
  }
}
