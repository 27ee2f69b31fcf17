/**
 * Stand-in for the outside CG animation library's key source. It holds no key.
 */
public final class CgKeyProvider {

	public static byte[] key() {
		return null;
	}
}
