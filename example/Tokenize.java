/*
 * Constructs the static token manager over a char stream of the file, then calls getNextToken
 * statically until the EOF token comes back. A TokenMgrError prints its message and exits with
 * status 1.
 */
import com.valleren.real.parser.ASCII_CharStream;
import com.valleren.real.parser.DSyntSParserTokenManager;
import com.valleren.real.parser.Token;
import com.valleren.real.parser.TokenMgrError;

import java.io.FileInputStream;
import java.io.IOException;

// Prints the tokens of the file named on the command line, one a line: line:column, kind, image.
public class Tokenize
{
    public static void main(String[] args) throws IOException
    {
        try (FileInputStream in = new FileInputStream(args[0]))
        {
            // The new instance is dropped, because construction only sets the static lexer and
            // char stream state that getNextToken reads.
            new DSyntSParserTokenManager(new ASCII_CharStream(in, 1, 1));
            Token token;
            do
            {
                token = DSyntSParserTokenManager.getNextToken();
                System.out.println(token.beginLine + ":" + token.beginColumn + " " + token.kind + " " + token.image);
            }
            while (token.kind != DSyntSParserTokenManager.EOF);
        }
        catch (TokenMgrError e)
        {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
