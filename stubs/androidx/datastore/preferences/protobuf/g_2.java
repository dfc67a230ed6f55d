/* Stand-in for a library's internal protobuf byte-string type: only the members the project calls. */
package androidx.datastore.preferences.protobuf;

public class g_2 {
    private final byte[] bytes;

    public g_2(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public int size() {
        return bytes.length;
    }

    public byte a(int index) {
        return bytes[index];
    }
}
