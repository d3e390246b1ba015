/*
 * Appends a tag for an object: its simple class name, '{', then its identity hash in hex, such as
 * "Foo{1b6d3586", with no closing brace.
 */
package app.util3;

public class ObjectTags {

    public static void buildShortClassTag(Object cls, StringBuilder out) {
        if (cls == null) {
            out.append("null");
            return;
        }
        String simpleName = cls.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the text after the last '.' of the full
        // name is used instead, for example "app.Foo$1" gives "Foo$1".
        if (simpleName.length() <= 0) {
            String strName = cls.getClass().getName();
            int end = strName.lastIndexOf('.');
            if (end > 0) {
                simpleName = strName.substring(end + 1);
            } else {
                simpleName = strName;
            }
        }
        out.append(simpleName);
        out.append('{');
        out.append(Integer.toHexString(System.identityHashCode(cls)));
    }
}
