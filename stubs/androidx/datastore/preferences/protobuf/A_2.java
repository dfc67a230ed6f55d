/* Stand-in for a library's internal protobuf parse-failure exception: only the members the project calls. */
package androidx.datastore.preferences.protobuf;

import java.io.IOException;

public class A_2 extends IOException {
    public A_2(String message) {
        super(message);
    }
}
