/*
 * Opens a memcached client at init only when the provider is "MEM", and closes it at shutdown.
 */
package tool.cache;

import java.io.IOException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

public class SandCacheFlue {
	public static String CACHE_PROVIDER = "MEM";
	public static String mem_ip;
	private static MemcachedClient client;

	public static void init() {
		if (!"MEM".equals(CACHE_PROVIDER))
			return;
		try {
			client = new MemcachedClient(AddrUtil.getAddresses(mem_ip));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void shutdown() {
		if (client != null)
			client.shutdown();
	}
}
