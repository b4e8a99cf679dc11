// Stands in for the platform's language: the request runs in simplified Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
