// Stand-in for the Odnoklassniki SDK's OkTokenRequestListener.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {

    void onSuccess(String token);

    void onCancel();

    void onError();
}
