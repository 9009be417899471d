/*
 * Starts as succeeded with code 0 and an empty message; setError switches it to failed, and these
 * three fields are what the game's JSON shows.
 */
package com.calmebex.iapnative.core.templates;

/**
 * A success, or an error with its code and message.
 */
public class SA_Result {
    private boolean m_IsSucceeded = true;
    private int m_ErrorCode;
    private String m_ErrorMessage = "";

    public SA_Result() {
    }

    public SA_Result(int errorCode, String errorMessage) {
        setError(errorCode, errorMessage);
    }

    protected void setError(int errorCode, String errorMessage) {
        m_IsSucceeded = false;
        m_ErrorCode = errorCode;
        m_ErrorMessage = errorMessage;
    }
}
