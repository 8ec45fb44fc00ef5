// Stand-in for the in-app billing helper and the store behind it (no real Play store here):
// the outcome of a billing operation, response 0 meaning success.
package ru.bravevan.advancestickers.iab_utils;

public class IabResult {
    private final int _response;
    private final String _message;

    IabResult(int response, String message) {
        _response = response;
        _message = message;
    }

    public int getResponse() {
        return _response;
    }

    public boolean isSuccess() {
        return _response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + _message + " (response: " + _response + ")";
    }
}
