// Stand-in for the Mono runtime's IGCUserPeer interface (the host's link between a Java peer and
// its managed object; not rebuilt here).
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
