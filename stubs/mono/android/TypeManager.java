// Stand-in for the Mono runtime's TypeManager (the host that builds the managed peer of a Java
// object; not rebuilt here). It only notes which peers were asked for.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TypeManager {
	/** Each activation as "managed type|constructor signature". */
	public static final List<String> activated = new CopyOnWriteArrayList<> ();

	public static void Activate (String typeName, String signature, Object instance, Object[] parameters)
	{
		activated.add (typeName + "|" + signature);
	}
}
