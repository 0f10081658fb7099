package zodiac.net;

public interface Worker {
	/**
	 * Implementations act on the given TcpNet connection and return a boolean result.
	 */
	public abstract boolean process(TcpNet conn);
}
