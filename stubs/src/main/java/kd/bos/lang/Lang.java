// Stand-in for the host platform (kd.bos): the language of the current request (always Chinese
// here: the module's texts are Chinese).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always returns zh_CN, whatever the request; the platform's Lang.get() returns the current
     * request's language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
