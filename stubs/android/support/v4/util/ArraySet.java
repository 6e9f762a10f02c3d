// Stand-in for the Android support library's ArraySet (not served by any reachable registry): a plain working set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
