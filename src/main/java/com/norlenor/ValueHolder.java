/*
 * Holds a single CallbackListener in a public field that callers may replace.
 */
package com.norlenor;

public final class ValueHolder
{

    public CallbackListener value;

    public ValueHolder(CallbackListener listener)
    {
        value = listener;
    }

}
