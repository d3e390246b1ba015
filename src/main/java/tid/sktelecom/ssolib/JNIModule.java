/*
 * Holds only the native entry point for the per-package key. Calling it before its library is
 * loaded throws UnsatisfiedLinkError.
 */
package tid.sktelecom.ssolib;

/**
 * Native part of the SDK: derives the AES key for a package name. The native library is not
 * part of this build.
 */
public class JNIModule {
	public static native byte[] getEncKey(String name);
}
