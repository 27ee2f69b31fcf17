/**
 * Stand-in for the outside CG animation library's file class. The intro animation /cg/cg.anu is
 * encrypted and the library that reads it can't be had, so this stand-in decodes nothing: load
 * always fails, and the game hands the null file on to CgPlayer.
 */
public final class CgFile {

	private CgFile() {
	}

	public static CgFile load(String path, boolean cached, byte[] key) throws java.io.IOException {
		throw new java.io.IOException("CG animation not supported by the stand-in: " + path);
	}
}
