/*
 * Runs the one static lexer through Lexing and checks kinds and images, token positions, error
 * reasons and messages, and that the lexer can be pointed at new input after an error or in the
 * middle of a tag.
 */
package com.valleren.real.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DSyntSParserTokenManagerTest
{
    @Test
    public void dsyntsStructure()
    {
        // Both comments and all whitespace yield no token, and the quoted "Mary Ann" comes out as
        // one kind-34 token.
        String text = "DSYNTS:\n// the verb\nsee [ class:verb ]\n/* its actants */ ( I \"Mary Ann\" II dog ATTR COORD )\nEND:\n";
        assertEquals(Arrays.asList("18 DSYNTS:", "35 see", "32 [", "35 class", "28 :", "35 verb", "33 ]", "30 (",
                "6 I", "34 \"Mary Ann\"", "7 II", "35 dog", "12 ATTR", "17 COORD", "31 )", "19 END:", "0 "),
                Lexing.tokens(text));

        Lexing.start(text);
        Token token;
        do
            token = DSyntSParserTokenManager.getNextToken();
        while (token.kind != 34);
        // The string begins at its opening quote, column 23, after the 17-char comment and " ( I
        // ". It ends on its closing quote, 23 + 10 - 1 = 32.
        assertEquals(Arrays.asList(4, 23, 4, 32),
                Arrays.asList(token.beginLine, token.beginColumn, token.endLine, token.endColumn));
        do
            token = DSyntSParserTokenManager.getNextToken();
        while (token.kind != DSyntSParserConstants.EOF);
        // The EOF token stands on the last char read, the final "\n".
        assertEquals(Arrays.asList(5, 5, 5, 5),
                Arrays.asList(token.beginLine, token.beginColumn, token.endLine, token.endColumn));
    }

    @Test
    public void outputBlockIsOneToken()
    {
        // Longer than the char stream's first buffer, which must grow to hold the whole block.
        String block = "OUTPUT: Mary saw\n" + "the dog END \n".repeat(400) + "END:";
        // Inside the block, END without a colon is plain text; only END: closes it, so all 400
        // lines form one kind-26 image.
        assertEquals(Arrays.asList("26 " + block, "35 next", "0 "), Lexing.tokens(block + " next"));
    }

    @Test
    public void markup()
    {
        // The "-- note --" inside the tag yields no token. A value that is bare, double-quoted or
        // single-quoted is kind 51 every time.
        assertEquals(Arrays.asList("40 <", "41 tag", "49 a", "45 =", "51 1", "49 b", "45 =", "51 \"two words\"",
                "49 c", "45 =", "51 'x'", "49 d", "45 =", "51 e", "44 >", "35 name", "0 "),
                Lexing.tokens("<tag a=1 b=\"two words\" c='x' -- note -- d=e> name"));
    }

    @Test
    public void lexicalErrors()
    {
        // "@" at column 5 has no rule, so the lexer raises reason 0 and gives that char's
        // position.
        TokenMgrError error = assertThrows(TokenMgrError.class, () -> Lexing.tokens("see @ x"));
        assertTrue(error.getMessage(), error.getMessage().contains("line 1, column 5"));
        assertEquals(0, error.reason);
        // Both texts end inside an unclosed block or quote, so the error reports <EOF> instead of
        // a char.
        for (String text : new String[] {"OUTPUT: Mary\nsaw", "see \"Mary"})
        {
            error = assertThrows(TokenMgrError.class, () -> Lexing.tokens(text));
            assertTrue(error.getMessage(), error.getMessage().contains("<EOF>"));
        }
    }

    @Test
    public void lifecycle()
    {
        Lexing.start("x");
        // The lexer is already constructed at this point, so constructing it again raises reason
        // 1.
        assertEquals(1, assertThrows(TokenMgrError.class,
                () -> new DSyntSParserTokenManager(Lexing.stream("x"))).reason);
        // States run from 0 to 5, so 6 and -1 both raise reason 2.
        assertEquals(2, assertThrows(TokenMgrError.class, () -> DSyntSParserTokenManager.SwitchTo(6)).reason);
        assertEquals(2, assertThrows(TokenMgrError.class, () -> DSyntSParserTokenManager.SwitchTo(-1)).reason);

        // Started in TAG, "name" lexes as kind 41 rather than 35.
        DSyntSParserTokenManager.ReInit(Lexing.stream("name"), DSyntSParserConstants.TAG);
        assertEquals(41, DSyntSParserTokenManager.getNextToken().kind);

        // After an error, and after stopping right after "=" inside a tag, a fresh start still
        // reads "name" in the default state.
        assertThrows(TokenMgrError.class, () -> Lexing.tokens("see @"));
        assertEquals("35 0", Lexing.kinds("name"));
        Lexing.start("<tag a=");
        for (int i = 0; i < 4; i++)
            DSyntSParserTokenManager.getNextToken();
        assertEquals("35 0", Lexing.kinds("name"));
    }
}
