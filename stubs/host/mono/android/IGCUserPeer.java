// Stand-in for the Xamarin.Android runtime's mono.android.IGCUserPeer, which cannot be had here:
// the interface every Java peer implements so the Mono GC can hand it references.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
