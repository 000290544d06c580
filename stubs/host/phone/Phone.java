/*
 * Stand-in for the parts of the phone that Robolectric leaves out, for the launcher and the tests:
 * - the manifest's providers, which the phone starts with the process (Firebase's init provider);
 * - the virtual machine's name. Retrofit reads it once, when its Platform class loads, and on
 *   Dalvik hands call results to the main thread, as the app's callbacks expect. Robolectric runs
 *   on a JVM whose name can't be set, so the name is Dalvik's while Retrofit looks, and the JVM's
 *   again afterwards.
 */
package phone;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

public final class Phone {

    private Phone() {
    }

    public static void boot() throws ClassNotFoundException {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zallemex.android.firebaseinitprovider");

        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Phone.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }
}
