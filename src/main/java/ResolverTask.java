/**
 * run sets resultCode to 4, then to resolve's result, which is 1 whatever the names.
 */
public final class ResolverTask implements Runnable {
	public static String sourceName;
	public static String targetName;
	public static byte resultCode = 0;
	private static byte resolve(String source, String target) {
		return 1;
	}
	public final void run() {
		resultCode = 4;
		resultCode = resolve(sourceName, targetName);
	}
}
