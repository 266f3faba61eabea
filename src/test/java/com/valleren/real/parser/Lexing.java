package com.valleren.real.parser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Points the one static lexer at a text: the first call constructs it, later calls ReInit, as all
 * test classes share one JVM.
 */
final class Lexing
{
    /**
     * A second construction throws with reason 1, so every later start uses ReInit.
     */
    private static boolean constructed;

    static ASCII_CharStream stream(String text)
    {
        // ISO-8859-1 maps each char 0 to 255 to the one byte the char stream reads back as that
        // char; chars above 255 become '?'.
        return new ASCII_CharStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), 1, 1);
    }

    static void start(String text)
    {
        if (constructed)
            DSyntSParserTokenManager.ReInit(stream(text));
        else
            new DSyntSParserTokenManager(stream(text));
        // Not reached if construction throws, so the next start tries to construct again.
        constructed = true;
    }

    /**
     * The tokens of text up to and including EOF, each as its kind and image.
     */
    static List<String> tokens(String text)
    {
        // The EOF token is included, with an empty image, shown as "0 ".
        start(text);
        List<String> tokens = new ArrayList<>();
        Token token;
        do
        {
            token = DSyntSParserTokenManager.getNextToken();
            tokens.add(token.kind + " " + token.image);
        }
        while (token.kind != DSyntSParserConstants.EOF);
        return tokens;
    }

    static String kinds(String text)
    {
        StringBuilder kinds = new StringBuilder();
        for (String token : tokens(text))
            kinds.append(kinds.length() == 0 ? "" : " ").append(token.substring(0, token.indexOf(' ')));
        return kinds.toString();
    }
}
