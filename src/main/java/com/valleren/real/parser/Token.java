package com.valleren.real.parser;

/**
 * A token returned by DSyntSParserTokenManager: its kind (an index into the token manager's tables),
 * its image and the position of its first and last character.
 */
public class Token
{
    public int kind;
    public String image;
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    /**
     * ofKind is not stored: every field of the returned token keeps its default.
     */
    public static Token newToken(int ofKind)
    {
        return new Token();
    }
}
