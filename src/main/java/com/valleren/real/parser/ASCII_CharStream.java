package com.valleren.real.parser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The char stream DSyntSParserTokenManager reads. Its state is static, like the token manager's:
 * constructing one sets it to read the new input. Each byte is one char, 0 to 255. Lines and
 * columns count from the start line and column; "\n", "\r" and "\r\n" each end one line.
 */
public class ASCII_CharStream
{
    private static InputStream inputStream;
    // Chars from the one before the current token through the last one taken from the input, each
    // with its line and column.
    private static char[] buffer;
    private static int[] bufLine;
    private static int[] bufColumn;
    /**
     * count is the number of chars held, bufpos the index of the current char and tokenBegin that
     * of the token's first; both are -1 before any char is read.
     */
    private static int count;
    private static int bufpos;
    private static int tokenBegin;

    private static int line;
    private static int column;
    private static boolean prevCharIsCR;
    private static boolean prevCharIsLF;

    public ASCII_CharStream(InputStream stream, int startline, int startcolumn)
    {
        inputStream = new BufferedInputStream(stream);
        buffer = new char[4096];
        bufLine = new int[4096];
        bufColumn = new int[4096];
        count = 0;
        bufpos = tokenBegin = -1;
        line = startline;
        // One before startcolumn, because readChar adds one before storing, so the first char gets
        // startcolumn.
        column = startcolumn - 1;
        prevCharIsCR = prevCharIsLF = false;
    }

    public static char BeginToken() throws IOException
    {
        // Backup goes back at most to the char before a token's start, so only that one need stay:
        // at end of input the EOF token takes its position.
        if (bufpos > 0)
        {
            // With bufpos 5 and count 8, the chars at 5 to 7 move to 0 to 2 and count becomes 3.
            count -= bufpos;
            System.arraycopy(buffer, bufpos, buffer, 0, count);
            System.arraycopy(bufLine, bufpos, bufLine, 0, count);
            System.arraycopy(bufColumn, bufpos, bufColumn, 0, count);
            bufpos = 0;
        }
        try
        {
            return readChar();
        }
        finally
        {
            // In finally so that, when readChar throws at end of input, tokenBegin still lands on
            // the kept char.
            tokenBegin = bufpos;
        }
    }

    public static char readChar() throws IOException
    {
        // Chars given back by backup come again from buffer, keeping the line and column they were
        // first read with.
        if (bufpos + 1 < count)
            return buffer[++bufpos];
        int c = inputStream.read();
        // End of input leaves count and bufpos unchanged.
        if (c == -1)
            throw new IOException("end of input");
        // Doubles only when full, as every char since the token's start must stay for GetImage and
        // backup.
        if (count == buffer.length)
        {
            buffer = Arrays.copyOf(buffer, 2 * count);
            bufLine = Arrays.copyOf(bufLine, 2 * count);
            bufColumn = Arrays.copyOf(bufColumn, 2 * count);
        }
        // A line ends after "\n", or after "\r" not followed by "\n".
        if (prevCharIsLF || prevCharIsCR && c != '\n')
        {
            line++;
            column = 0;
        }
        column++;
        // The flags defer the line break to the next char, so the "\n" of "\r\n" counts no second
        // break.
        prevCharIsCR = c == '\r';
        prevCharIsLF = c == '\n';
        buffer[count] = (char) c;
        bufLine[count] = line;
        bufColumn[count] = column;
        bufpos = count++;
        return (char) c;
    }

    public static void backup(int amount)
    {
        // The next readChar returns the char after the new bufpos again.
        bufpos -= amount;
    }

    public static String GetImage()
    {
        // From tokenBegin through bufpos, both included.
        return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
    }

    public static int getBeginLine()
    {
        // Before any char is read, this is the position set by the constructor.
        return tokenBegin < 0 ? line : bufLine[tokenBegin];
    }

    public static int getBeginColumn()
    {
        return tokenBegin < 0 ? column : bufColumn[tokenBegin];
    }

    public static int getEndLine()
    {
        return bufpos < 0 ? line : bufLine[bufpos];
    }

    public static int getEndColumn()
    {
        return bufpos < 0 ? column : bufColumn[bufpos];
    }
}
