/*
 * Callback that receives one boxed integer load result, which may be null.
 */
package atws.activity.melneno;

public interface ResultCallback {
    void onResult(Integer loadResult);

}
