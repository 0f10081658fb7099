/*
 * Holds a shared registry of managers keyed by context string, where weak keys let entries vanish
 * once the key is unreferenced elsewhere.
 */
package zodiac.cluster.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import zodiac.cluster.ZodiacBaseManager;

public class ManagerControl
{
	public static WeakHashMap<String,ZodiacBaseManager> managers = new WeakHashMap<String,ZodiacBaseManager>();
	
	public static void put(String key, ZodiacBaseManager mgr) {
		managers.put( key, mgr );
	}

	public static Set<ZodiacBaseManager> getManagers()
	{
		// Copies the values into a set, so callers get a snapshot and a manager stored under two
		// keys appears once.
		return new HashSet<ZodiacBaseManager>(managers.values() ) ;
	}
	
	public static ZodiacBaseManager getManager(String context) {
		return managers.get(context);
	}

	public static int size(){
		return managers.size() ;
	}
	
	public static Iterator<ZodiacBaseManager> iterator() {
		// Unlike getManagers, this iterates the live map, so changes during iteration can throw
		// ConcurrentModificationException.
		return managers.values().iterator();
	}

}
