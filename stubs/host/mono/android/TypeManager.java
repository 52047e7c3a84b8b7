// Stand-in for the Xamarin.Android runtime's mono.android.TypeManager, which cannot be had here.
// Activate() records which managed type a Java peer activates; no managed object is created.
package mono.android;

import java.util.ArrayList;
import java.util.List;

public class TypeManager {
    private static final List<String> sActivated = new ArrayList<>();

    public static synchronized void Activate(String typeName, String signature, Object instance, Object[] args) {
        sActivated.add(typeName + " <- " + instance.getClass().getName());
    }

    public static synchronized List<String> getActivated() {
        return new ArrayList<>(sActivated);
    }
}
