/*
 * Exception whose message joins an optional text, a parse position and the cause's text.
 * printStackTrace prints that message and then the cause's trace as a nested exception.
 */
package com.norlenor;

public final class PositionException extends Exception
{

    private Throwable cause;

    public PositionException(String s, ParsePosition parseposition, Throwable throwable)
    {
        super((s != null ? s + " " : "") + (parseposition == null ? "" : "(position:" + parseposition.getPosition() + ") ") + (throwable == null ? "" : "caused by: " + throwable));
        cause = throwable;
    }

    public final void printStackTrace()
    {
        if(cause == null)
        {
            super.printStackTrace();
        } else
        {
            // Holding System.err's lock keeps the two parts together when other threads print.
            synchronized(System.err)
            {
                System.err.println(super.getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
            return;
        }
    }
}
