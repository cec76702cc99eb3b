// Stand-in for the host platform's ILocaleString: a text with a value for the current locale.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
