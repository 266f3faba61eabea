package com.valleren.real.parser;

/**
 * Thrown by DSyntSParserTokenManager. The reason is 0 for a lexical error, 1 for a second
 * construction of the static lexer and 2 for an invalid lexical state.
 */
public class TokenMgrError extends Error
{
    public final int reason;

    public TokenMgrError(String message, int reason)
    {
        super(message);
        this.reason = reason;
    }

    public TokenMgrError(boolean EOFSeen, int lexState, int errorLine, int errorColumn, String errorAfter,
            char curChar, int reason)
    {
        // Line and column, then the char met with its code, or "<EOF>" at end of input, then
        // errorAfter; lexState does not appear.
        this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: " +
                (EOFSeen ? "<EOF>" : "\"" + curChar + "\" (" + (int) curChar + ")") +
                " after \"" + errorAfter + "\"", reason);
    }
}
