// Stand-in for an unidentified outside class known only by its obfuscated name android.support.b.a.a.a_2
// (built with a tag, a() called once before the DB download starts): a tagged logger.
package android.support.b.a.a;

import android.util.Log;

public class a_2 {
    private final String tag;

    public a_2(String tag) {
        this.tag = tag;
    }

    public void a() {
        Log.d(tag, "a()");
    }
}
