// Stand-in for a request callback: a value on success, a code on failure.
package d0;

public interface i {
    void onRetrieved(Object value);

    void onFailed(int code);
}
