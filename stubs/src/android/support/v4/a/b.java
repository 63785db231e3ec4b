/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat under its obfuscated
 * name: it inherits the real static members (getColor ...).
 */
package android.support.v4.a;

import android.support.v4.content.ContextCompat;

public class b extends ContextCompat {

    protected b() {
    }
}
