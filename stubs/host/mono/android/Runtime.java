// Stand-in for the Xamarin.Android runtime's mono.android.Runtime, which cannot be had here.
// register() does the Java side of the runtime's registration: each "n_name:signature:handler"
// entry of a peer's method table must name a native method of the class with that JNI
// signature; the table is kept by managed type name. Nothing is bound past that: the managed app
// is not part of this tree, so a native call still throws UnsatisfiedLinkError.
package mono.android;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class Runtime {
    private static final Map<String, Class<?>> sTypes = new LinkedHashMap<>();
    private static final Map<String, String> sMethods = new LinkedHashMap<>();

    public static synchronized void register(String managedType, Class<?> cls, String methods) {
        for (String entry : methods.split("\n")) {
            if (entry.isEmpty()) {
                continue;
            }
            // Only the name and signature fields are read; the third, the handler, is ignored,
            // while the real native register resolves it in managed code to bind each method.
            String[] parts = entry.split(":");
            if (findNative(cls, parts[0], parts[1]) == null) {
                throw new IllegalArgumentException(managedType + ": no native " + parts[0] + parts[1]);
            }
        }
        sTypes.put(managedType, cls);
        sMethods.put(managedType, methods);
    }

    public static synchronized Class<?> getRegisteredClass(String managedType) {
        return sTypes.get(managedType);
    }

    public static synchronized String getRegisteredMethods(String managedType) {
        return sMethods.get(managedType);
    }

    private static Method findNative(Class<?> cls, String name, String signature) {
        for (Method method : cls.getDeclaredMethods()) {
            if (Modifier.isNative(method.getModifiers()) && method.getName().equals(name)
                    && signature.equals(signatureOf(method))) {
                return method;
            }
        }
        return null;
    }

    static String signatureOf(Method method) {
        StringBuilder sb = new StringBuilder("(");
        for (Class<?> type : method.getParameterTypes()) {
            sb.append(descriptorOf(type));
        }
        return sb.append(')').append(descriptorOf(method.getReturnType())).toString();
    }

    private static String descriptorOf(Class<?> type) {
        if (type.isArray()) {
            return type.getName().replace('.', '/');
        }
        if (!type.isPrimitive()) {
            return "L" + type.getName().replace('.', '/') + ";";
        }
        if (type == void.class) return "V";
        if (type == boolean.class) return "Z";
        if (type == byte.class) return "B";
        if (type == char.class) return "C";
        if (type == short.class) return "S";
        if (type == int.class) return "I";
        if (type == long.class) return "J";
        if (type == float.class) return "F";
        return "D";
    }
}
