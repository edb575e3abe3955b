/*
 * Callback contract that receives a request id, a status code and a result value.
 */
package com.norlenor;

public interface CallbackListener {
    void onResult(int requestId, int statusCode, Object value);
}
