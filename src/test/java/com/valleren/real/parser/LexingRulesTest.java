/*
 * Checks how the lexer picks between rules: longest match, fixed words against identifiers, case,
 * line breaks and quoted strings.
 */
package com.valleren.real.parser;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LexingRulesTest
{
    @Test
    public void longestMatchWinsAndTieGoesToFixedWord()
    {
        // II and DESC-ATTR tie with an identifier and take the fixed kinds 7 and 13. A trailing x
        // makes the identifier match longer, so those words give 35.
        assertEquals("7 35 35 11 35 13 0", Lexing.kinds("II IIx DESC-ATTRx VI VIII DESC-ATTR"));
    }

    @Test
    public void wordsInAnyCaseBesideEndColon()
    {
        // Fixed words match in any case, while END: keeps its colon as kind 19 and Endx is an
        // identifier.
        assertEquals("20 21 22 23 24 19 35 0", Lexing.kinds("between LeftMost RIGHTMOST End BEGIN END: Endx"));
    }

    @Test
    public void nameValueIsOneToken()
    {
        assertEquals(Arrays.asList("39 a=b", "35 a", "29 =", "35 b", "0 "), Lexing.tokens("a=b a = b"));
    }

    @Test
    public void crLfIsOneLineBreak()
    {
        Lexing.start("x\r\ny\rz");
        DSyntSParserTokenManager.getNextToken();
        Token y = DSyntSParserTokenManager.getNextToken();
        Token z = DSyntSParserTokenManager.getNextToken();
        assertEquals(Arrays.asList(2, 1, 3, 1), Arrays.asList(y.beginLine, y.beginColumn, z.beginLine, z.beginColumn));
    }

    @Test
    public void quotedStringWithEscapesAndHighByte()
    {
        // The escaped quotes, the \n escape and the byte above 127 all stay inside one kind-34
        // string.
        String string = "\"say \\\"hi\\\"\\n caf\u00e9\"";
        assertEquals(Arrays.asList("34 " + string, "0 "), Lexing.tokens(string));
    }
}
