/*
 * Stand-in for the support library's ArraySet, which is not served anywhere we can reach: a plain
 * java.util set.
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
