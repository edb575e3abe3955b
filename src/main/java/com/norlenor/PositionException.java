package com.norlenor;

public final class PositionException extends Exception
{

    private Throwable cause;

    /**
     * The message joins the text, the position and the cause, e.g. "bad token (position:5) caused
     * by: X". Each part is omitted when null.
     */
    public PositionException(String s, ParsePosition parseposition, Throwable throwable)
    {
        super((new StringBuffer()).append(s != null ? (new StringBuffer()).append(s).append(" ").toString() : "").append(parseposition == null ? "" : (new StringBuffer()).append("(position:").append(parseposition.getPosition()).append(") ").toString()).append(throwable == null ? "" : (new StringBuffer()).append("caused by: ").append(throwable).toString()).toString());
        cause = throwable;
    }

    public final void printStackTrace()
    {
        if(cause == null)
        {
            super.printStackTrace();
        } else
        {
            // Locking System.err keeps the header and the nested trace together for other code
            // that also locks it.
            synchronized(System.err)
            {
                System.err.println((new StringBuffer()).append(super.getMessage()).append("; nested exception is:").toString());
                cause.printStackTrace();
            }
            return;
        }
    }
}
