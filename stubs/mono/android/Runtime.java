// Stand-in for the Mono runtime's Runtime class (the host that runs the app's managed code; not
// rebuilt here). It only keeps each peer's registration so the Java peers build and load.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {
	/** Managed type name to the method list its Java peer registered. */
	public static final Map<String, String> registered = new ConcurrentHashMap<> ();

	public static void register (String managedType, Class<?> javaType, String methods)
	{
		registered.put (managedType, methods);
	}
}
