// Stand-in for the Instamojo payment SDK's listener (the SDK is not served): only what InstamojoActivity calls.
package instamojo.library;

public interface InstapayListener {

    void onSuccess(String response);

    void onFailure(int code, String reason);
}
