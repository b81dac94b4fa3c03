/*
 * Stand-in for the support library's Fragment, which is not served anywhere we can reach: Glide
 * 3.7's API names it beside the framework's types, so it must exist to compile and to be checked
 * against; the app uses no support fragments, so it has no members.
 */
package android.support.v4.app;

public class Fragment {
}
